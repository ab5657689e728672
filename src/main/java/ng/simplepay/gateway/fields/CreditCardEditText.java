package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CreditCardEditText extends EditText {

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A card number has 12 to 19 digits and passes the Luhn check.
     */
    public boolean isValid() {
        String number = getFinalValue();
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        if (number.matches("\\d{12,19}") && sum % 10 == 0) return true;
        setError("Please fill out a valid card number");
        return false;
    }

    /**
     * The digits alone, without the spaces or dashes typed between them.
     */
    public String getFinalValue() {
        return getText().toString().replaceAll("[\\s-]", "");
    }
}
