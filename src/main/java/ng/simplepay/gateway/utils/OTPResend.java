package ng.simplepay.gateway.utils;

/**
 * The body of a request for a new OTP for the transaction in token.
 */
public class OTPResend {
    private final String apiKey;
    private final String token;

    public OTPResend(String apiKey, String token) {
        this.apiKey = apiKey;
        this.token = token;
    }
}
