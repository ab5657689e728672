/*
 * Card security code field. isValid accepts 3 or 4 digits once spaces at the ends are trimmed, and
 * otherwise sets an error message on the field.
 */
package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CardCVCEditText extends EditText {

    public CardCVCEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isValid() {
        // "12a", "12345" and an empty field all fail.
        if (getFinalValue().matches("\\d{3,4}")) return true;
        setError("Please fill out a valid CVC");
        return false;
    }

    public String getFinalValue() {
        return getText().toString().trim();
    }
}
