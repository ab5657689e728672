/*
 * Drives PaymentActivity through real HTTP to a StandInGateway started on gateway_url's port, with
 * a fresh server for each test. Helpers type into and click the activity's current views. await()
 * polls while running the main looper, because Payments posts each reply handler from a worker
 * thread. Each flow test follows one request path: charge, then PIN or BVN, then OTP, then
 * validate or resend, and checks the screen or result it ends on.
 */
package ng.simplepay.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ng.simplepay.stub.StandInGateway;

/**
 * Each payment flow from the start: PaymentActivity against the stand-in gateway, in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private StandInGateway gateway;
    private Activity activity;

    @Before
    public void startGateway() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the port from gateway_url, so the activity's requests reach this server without
        // changing the app's resources.
        gateway = new StandInGateway(URI.create(context.getString(R.string.gateway_url)).getPort());
    }

    @After
    public void stopGateway() {
        // Stopping after each test frees the port for the next test's server.
        gateway.stop();
    }

    private void start(String apiKey, String phone) {
        // The amount is an int extra in kobo. It is shown divided by 100.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("apiKey", apiKey).putExtra("paymentType", "card").putExtra("amount", 150050)
                .putExtra("amountCurrency", "NGN").putExtra("description", "Two tickets");
        if (phone != null) intent.putExtra("phone", phone);
        // setup() takes the activity through create, start and resume, so the card form's views
        // can be found at once.
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // This polls at most 500 times at 20 ms each, about 10 s, before the final assertion
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling runs the tasks queued on the main looper, including the reply handlers
            // Payments posts from its worker thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private boolean shown(int id) {
        // A view not in the current screen gives null and counts as not shown.
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void fillCard(String number) {
        type(R.id.email, "ada@example.com");
        // The phone field is hidden when the Intent already carries a phone, and then the extra's
        // phone is what gets sent.
        if (shown(R.id.phoneNumber)) type(R.id.phoneNumber, "+234 803 123 4567");
        type(R.id.cardNumber, number);
        // A year of 99 means 2099, so the card never counts as expired.
        type(R.id.date, "12/99");
        type(R.id.cvc, "123");
        type(R.id.cardName, "Ada Obi");
        click(R.id.payment_button);
    }

    private void payToAuth(String number) throws InterruptedException {
        // No phone extra, so fillCard types one. The gateway then sends the OTP to that number.
        start("key", null);
        fillCard(number);
        // authEditText exists only on the PIN or BVN screen, so this waits for the charge reply.
        await(() -> activity.findViewById(R.id.authEditText) != null);
    }

    private void payToOtp() throws InterruptedException {
        // A card starting with 5 makes StandInGateway ask for a PIN. The valid 4-digit PIN typed
        // next leads to "otp_required".
        payToAuth("5555 5555 5555 4444");
        type(R.id.authEditText, "1234");
        click(R.id.submitButton);
        await(() -> activity.findViewById(R.id.otpEditText) != null);
    }

    @Test
    public void startShowsDescriptionAmountAndHidesGivenPhone() {
        start("key", "+2348031234567");
        assertEquals("Two tickets", text(R.id.descriptionText));
        // 150050 kobo is 150050 / 100f = 1500.5.
        assertEquals("Pay 1500.5 NGN", text(R.id.payment_button));
        assertTrue(shown(R.id.email));
        // A phone passed in the Intent hides the phone field entirely.
        assertEquals(View.GONE, activity.findViewById(R.id.phoneNumber).getVisibility());
    }

    @Test
    public void badFieldsAreFlaggedAndNothingIsSent() {
        // cardName is left empty, so every field in the list below is flagged.
        start("key", null);
        type(R.id.email, "ada@");
        type(R.id.phoneNumber, "0803");
        type(R.id.cardNumber, "4111111111111112");
        type(R.id.date, "13/30");
        type(R.id.cvc, "12");
        click(R.id.payment_button);
        for (int id : new int[]{R.id.email, R.id.phoneNumber, R.id.cardNumber, R.id.date, R.id.cvc, R.id.cardName}) {
            assertNotNull(error(id));
        }
        assertEquals("Please fill out a valid email address", error(R.id.email).toString());
        // The request is never sent: the progress bar stays hidden and the pay button stays on
        // screen.
        assertTrue(!shown(R.id.progressBar) && shown(R.id.payment_button));
    }

    @Test
    public void firstTouchOnPhoneFillsSimCountryCodeAndFlag() {
        start("key", null);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The country code and flag come from the SIM's country, set here before the first touch.
        shadowOf(telephony).setSimCountryIso("ng");
        EditText phone = activity.findViewById(R.id.phoneNumber);
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("+234", phone.getText().toString());
        assertNotNull(phone.getCompoundDrawables()[0]);
        phone.setText("+2348031234567");
        // A second touch on a field that already holds a number leaves it unchanged.
        phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("+2348031234567", phone.getText().toString());
    }

    @Test
    public void cardStartingWithFiveAsksForPinOthersForBvn() throws InterruptedException {
        // A number not starting with 5 makes StandInGateway reply "bvn_required", so the auth
        // screen asks for a BVN.
        payToAuth("4111 1111 1111 1111");
        assertEquals("BVN", ((EditText) activity.findViewById(R.id.authEditText)).getHint().toString());
        assertTrue(shown(R.id.bvnHelpText) && !shown(R.id.progressBar));
    }

    @Test
    public void pinGoesOntoThePaymentAndOpensOtp() throws InterruptedException {
        payToAuth("5555555555554444");
        assertEquals("Card PIN", ((EditText) activity.findViewById(R.id.authEditText)).getHint().toString());
        // An empty PIN is flagged on the screen and nothing is sent.
        click(R.id.submitButton);
        assertNotNull(error(R.id.authEditText));
        type(R.id.authEditText, "1234");
        click(R.id.submitButton);
        await(() -> activity.findViewById(R.id.otpEditText) != null);
        // The message comes from the gateway's reply and names the phone fillCard typed, with its
        // spaces stripped.
        assertEquals("Enter the OTP sent to +2348031234567", text(R.id.otpMessageText));
    }

    @Test
    public void rightOtpOnApprovingGatewayReturnsToken() throws InterruptedException {
        payToOtp();
        // Only after approve() does StandInGateway answer a correct OTP with "success" instead of
        // a 402 decline.
        gateway.approve();
        click(R.id.confirmButton);
        // An empty OTP is flagged locally, and the button stays usable.
        assertNotNull(error(R.id.otpEditText));
        assertTrue(activity.findViewById(R.id.confirmButton).isEnabled());
        type(R.id.otpEditText, gateway.lastOtp());
        click(R.id.confirmButton);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // StandInGateway builds each success token as "REF-" plus a random UUID.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("token").startsWith("REF-"));
    }

    @Test
    public void unpaidGatewayDeclinesAndCardFormShowsWhy() throws InterruptedException {
        payToOtp();
        type(R.id.otpEditText, gateway.lastOtp());
        // Without approve(), the correct OTP gets a 402 with a "message". Payments.fail() then
        // pops back to the card form and shows it.
        click(R.id.confirmButton);
        await(() -> activity.findViewById(R.id.errorOutput) != null);
        assertEquals("The payment was declined", text(R.id.errorOutput).trim());
        // The restored form still holds the number exactly as it was typed, spaces included.
        assertEquals("5555 5555 5555 4444", text(R.id.cardNumber));
        assertTrue(!activity.isFinishing() && !shown(R.id.progressBar));
    }

    @Test
    public void resendShowsAfterTwentySecondsAndSendsNewOtp() throws InterruptedException {
        payToOtp();
        String first = gateway.lastOtp();
        assertTrue(!shown(R.id.resendOTPWrapper));
        // Advances the main looper's clock by 20 s without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shown(R.id.resendOTPWrapper));
        click(R.id.resendButton);
        await(() -> shown(R.id.resendOTPSuccess));
        // StandInGateway draws a new random OTP for the same token, and the OTP screen stays
        // usable.
        assertTrue(!first.equals(gateway.lastOtp()) && activity.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void failedResendShowsItsNote() throws InterruptedException {
        payToOtp();
        // With the server stopped, the resend gets no reply, so resendOTP shows the failure note.
        gateway.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        click(R.id.resendButton);
        await(() -> shown(R.id.resendOTPFail));
        assertTrue(activity.findViewById(R.id.resendButton).isEnabled());
    }

    @Test
    public void errorReplyGoesToFieldsAndErrorOutput() throws InterruptedException {
        // StandInGateway trims the " " key to empty. The 5-digit phone is hidden on the form but
        // is still sent, and both fail the gateway's checks.
        start(" ", "12345");
        fillCard("5555555555554444");
        // The phone field was hidden at the start. It comes into view once the gateway's error for
        // it is shown.
        await(() -> shown(R.id.phoneNumber));
        assertEquals("The phone number is invalid", error(R.id.phoneNumber).toString());
        // The reply's apiKey error has no field, so it appears in errorOutput.
        assertEquals("An api key is required", text(R.id.errorOutput).trim());
        assertTrue(!shown(R.id.progressBar));
    }

    @Test
    public void noReplyShowsMessage() throws InterruptedException {
        start("key", null);
        // The server is stopped before paying, so the connection fails and Payments.fail() gets a
        // null reply.
        gateway.stop();
        fillCard("5555555555554444");
        // The bar is shown as soon as the request goes out, before any reply.
        assertTrue(shown(R.id.progressBar));
        await(() -> !text(R.id.errorOutput).isEmpty());
        assertTrue(text(R.id.errorOutput).contains("could not be reached") && !shown(R.id.progressBar));
        // No reply means no auth screen was ever pushed.
        assertNull(activity.findViewById(R.id.authEditText));
    }
}
