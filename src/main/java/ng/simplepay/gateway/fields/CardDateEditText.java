/*
 * Expiry field. isValid checks the MM/YY shape, then counts both the expiry and the current month
 * in months and compares the two counts. If either check fails, it sets an error on the field.
 */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;

public class CardDateEditText extends EditText {

    public CardDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The expiry is MM/YY, with a month from 01 to 12, and not before this month.
     */
    public boolean isValid() {
        String date = getFinalValue();
        // A single-digit month such as "1/40", month 00 or 13, or a "-" separator fails here
        // before any number is parsed.
        if (date.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            Calendar now = Calendar.getInstance();
            // YY is taken as 20YY. "12/99" gives 2099*12 + 12 = 25200 months.
            int expiry = (2000 + Integer.parseInt(date.substring(3))) * 12 + Integer.parseInt(date.substring(0, 2));
            // Calendar.MONTH counts from 0, hence the +1. Equal counts pass, so a card stays valid
            // through its whole expiry month.
            if (expiry >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) return true;
        }
        setError("Please fill out a valid expiry date");
        return false;
    }

    public String getFinalValue() {
        return getText().toString().trim();
    }
}
