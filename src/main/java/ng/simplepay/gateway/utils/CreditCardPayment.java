/*
 * Card and order details, fixed at construction, plus a PIN and a BVN that can be set later. The
 * object passes between screens as a Parcelable and goes to the gateway as Gson JSON.
 * writeToParcel and CREATOR must agree on one 17-slot string array: the 15 constructor values in
 * order, then pin, then bvn. A new field needs a slot in both places.
 */
package ng.simplepay.gateway.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card charge. Gson sends it as the charge body, so the field names are the gateway's keys.
 */
public class CreditCardPayment implements Parcelable {
    private final String apiKey;
    private final String number;
    private final String cvv;
    private final String date_expire;
    private final String name;
    private final String email;
    private final String phone;
    private final String paymentType;
    private final String description;
    private final String amount;
    private final String amountCurrency;
    private final String address;
    private final String state;
    private final String country;
    private final String postal_code;
    /**
     * pin and bvn stay null until set. Gson omits null fields, so the charge body has no "pin" or
     * "bvn" key until one is set.
     */
    private String pin;
    private String bvn;

    public CreditCardPayment(String apiKey, String number, String cvv, String date_expire,
                             String name, String email, String phone, String paymentType,
                             String description, String amount, String amountCurrency,
                             String address, String state, String country, String postal_code) {
        this.apiKey = apiKey;
        this.number = number;
        this.cvv = cvv;
        this.date_expire = date_expire;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.paymentType = paymentType;
        this.description = description;
        this.amount = amount;
        this.amountCurrency = amountCurrency;
        this.address = address;
        this.state = state;
        this.country = country;
        this.postal_code = postal_code;
    }

    /**
     * apiKey and paymentType are the only fields with getters. Payments reads them for the OTP
     * screen's arguments. The other fields are read only by Gson and the parcel code.
     */
    public String getApiKey() {
        return apiKey;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * createFromParcel builds a new object, so setting a PIN on a copy that came through a parcel
     * does not change the sender's copy.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setBvn(String bvn) {
        this.bvn = bvn;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeStringArray keeps null entries, so an unset pin or bvn comes back as null.
        dest.writeStringArray(new String[]{apiKey, number, cvv, date_expire, name, email, phone,
                paymentType, description, amount, amountCurrency, address, state, country,
                postal_code, pin, bvn});
    }

    public static final Creator<CreditCardPayment> CREATOR = new Creator<CreditCardPayment>() {
        @Override
        public CreditCardPayment createFromParcel(Parcel in) {
            // The indexes follow the write order above: 0 to 14 are the constructor's arguments.
            String[] v = in.createStringArray();
            CreditCardPayment payment = new CreditCardPayment(v[0], v[1], v[2], v[3], v[4], v[5],
                    v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14]);
            // The constructor takes no PIN or BVN, so these two are restored directly.
            payment.pin = v[15];
            payment.bvn = v[16];
            return payment;
        }

        @Override
        public CreditCardPayment[] newArray(int size) {
            return new CreditCardPayment[size];
        }
    };
}
