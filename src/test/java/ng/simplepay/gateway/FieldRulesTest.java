/*
 * Runs under Robolectric, which supplies a working Android Context, so the field classes can be
 * built without a layout (attrs null) and their text and error read back. Each test sets text,
 * calls isValid or getFinalValue, and checks the result along with the error the field keeps.
 */
package ng.simplepay.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ng.simplepay.gateway.fields.CardCVCEditText;
import ng.simplepay.gateway.fields.CardDateEditText;
import ng.simplepay.gateway.fields.CreditCardEditText;
import ng.simplepay.gateway.fields.PhoneEditText;
import ng.simplepay.gateway.utils.CreditCardPayment;

/**
 * The card form's field rules, and the payment as it is parcelled to the PIN or BVN screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldRulesTest {
    /**
     * The Robolectric application, used only as the views' Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cardNumberNeedsTwelveToNineteenDigitsPassingLuhn() {
        CreditCardEditText card = new CreditCardEditText(context, null);
        // The dashes and spaces are stripped by getFinalValue, leaving the 16 Luhn-valid digits
        // checked below.
        card.setText("4111-1111 1111-1111");
        assertTrue(card.isValid());
        assertEquals("4111111111111111", card.getFinalValue());
        // No error has been set yet, since only a failing isValid sets one.
        assertNull(card.getError());
        // Each input breaks one rule. "...21" raises the Luhn sum by 2, so the sum is no longer a
        // multiple of 10. "42" is too short. "0000000000" passes Luhn (sum 0) but has only 10
        // digits. "x" is not a digit.
        for (String bad : new String[]{"4111111111111121", "42", "0000000000", "41111111111111x1"}) {
            card.setText(bad);
            assertFalse(bad, card.isValid());
        }
        // The field keeps the error from the last failing check.
        assertEquals("Please fill out a valid card number", card.getError().toString());
    }

    @Test
    public void expiryIsMonthSlashYearNotBeforeThisMonth() {
        CardDateEditText date = new CardDateEditText(context, null);
        Calendar now = Calendar.getInstance();
        // Builds the current month as MM/YY. Calendar.MONTH counts from 0, as isValid expects,
        // hence the +1.
        date.setText(String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100));
        assertTrue(date.isValid());
        // In January this also moves the year back, so lastMonth is always the month before the
        // current one.
        now.add(Calendar.MONTH, -1);
        String lastMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        // lastMonth fails the month comparison. The others fail the shape: month 00, month 13, a
        // single-digit month and a "-" separator.
        for (String bad : new String[]{lastMonth, "00/40", "13/40", "1/40", "12-40"}) {
            date.setText(bad);
            assertFalse(bad, date.isValid());
        }
    }

    @Test
    public void cvcAndPhoneFormats() {
        CardCVCEditText cvc = new CardCVCEditText(context, null);
        // Four digits is the upper bound of the accepted 3 to 4.
        cvc.setText("1234");
        assertTrue(cvc.isValid());
        cvc.setText("12a");
        assertFalse(cvc.isValid());
        PhoneEditText phone = new PhoneEditText(context, null);
        // Spaces, brackets and the dash are stripped, leaving "+" and 13 digits, inside the 7 to
        // 15 allowed.
        phone.setText("+234 (803) 123-4567");
        assertTrue(phone.isValid());
        assertEquals("+2348031234567", phone.getFinalValue());
        // Without the leading "+" the number fails, even though it has 11 digits.
        phone.setText("08031234567");
        assertFalse(phone.isValid());
    }

    @Test
    public void paymentKeepsEveryValueThroughAParcel() {
        CreditCardPayment payment = new CreditCardPayment("key", "4111111111111111", "123", "12/30",
                "Ada", "a@b.ng", "+2348031234567", "card", "Tickets", "5000", "NGN", "1 Road",
                "Lagos", "NG", "100001");
        // Only bvn is set, so the round trip covers both a set and a null optional value.
        payment.setBvn("12345678901");
        Parcel parcel = Parcel.obtain();
        payment.writeToParcel(parcel, 0);
        // The parcel's position must be reset to the start, or reading would begin after the
        // written data.
        parcel.setDataPosition(0);
        Gson gson = new Gson();
        // Both objects are compared through their Gson JSON, which covers every non-null field,
        // including bvn.
        assertEquals(gson.toJson(payment), gson.toJson(CreditCardPayment.CREATOR.createFromParcel(parcel)));
    }
}
