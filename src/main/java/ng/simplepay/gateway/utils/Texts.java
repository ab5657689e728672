/*
 * Email check: the whole text must match Android's Patterns.EMAIL_ADDRESS.
 */
package ng.simplepay.gateway.utils;

import android.util.Patterns;

public class Texts {

    public static boolean isValidEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
