package ng.simplepay.gateway.utils;

/**
 * The body that confirms the transaction in token with the OTP the user received.
 */
public class ValidatePayment {
    private final String apiKey;
    private final String token;
    private final String otp;
    private final String paymentType;

    public ValidatePayment(String apiKey, String token, String otp, String paymentType) {
        this.apiKey = apiKey;
        this.token = token;
        this.otp = otp;
        this.paymentType = paymentType;
    }
}
