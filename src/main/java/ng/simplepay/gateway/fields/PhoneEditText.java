package ng.simplepay.gateway.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Locale;

public class PhoneEditText extends EditText {
    private String currentCountryCode = "";

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An international number: "+" and 7 to 15 digits.
     */
    public boolean isValid() {
        if (getFinalValue().matches("\\+\\d{7,15}")) return true;
        setError("Please fill out a valid phone number");
        return false;
    }

    /**
     * The number without the spaces, dashes and brackets typed in it.
     */
    public String getFinalValue() {
        return getText().toString().replaceAll("[\\s()-]", "");
    }

    /**
     * Sets the ISO code of the country whose flag the field shows.
     */
    public void setCurrentCountryCode(String countryCode) {
        currentCountryCode = countryCode;
    }

    /**
     * Shows the flag_<iso> drawable of the current country at the start, or none without one.
     */
    public void changeFlagImage() {
        int flag = getResources().getIdentifier("flag_" + currentCountryCode.toLowerCase(Locale.ROOT),
                "drawable", getContext().getPackageName());
        setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0);
    }
}
