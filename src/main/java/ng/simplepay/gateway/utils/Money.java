package ng.simplepay.gateway.utils;

public class Money {

    /**
     * Converts an amount in the smallest unit (kobo) to the normal one (naira).
     */
    public static float toNormalDenomination(int amount) {
        return amount / 100f;
    }
}
