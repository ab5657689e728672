package ng.simplepay.gateway.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import ng.simplepay.gateway.R;
import ng.simplepay.gateway.communication.Payments;
import ng.simplepay.gateway.fields.CardCVCEditText;
import ng.simplepay.gateway.fields.CardDateEditText;
import ng.simplepay.gateway.fields.CreditCardEditText;
import ng.simplepay.gateway.fields.PhoneEditText;
import ng.simplepay.gateway.utils.CreditCardPayment;
import ng.simplepay.gateway.utils.Money;
import ng.simplepay.gateway.utils.Texts;

/**
 * A simple {@link Fragment} subclass.
 */
public class CreditCardPaymentFragment extends Fragment{

    /**
     * Collects card, contact and cardholder details and combines them with the merchant values
     * from the arguments into a CreditCardPayment, which is passed to Payments. An email or phone
     * given in the arguments is hidden and not asked for.
     */
    private OnPaymentInteractionListener paymentListener;
    private Activity fragmentActivity;
    private Button paymentButton;
    private TextView descriptionText;
    private EditText emailEditText;
    private PhoneEditText phoneEditText;
    private boolean phoneInputStarted = false;
    private CreditCardEditText creditCardEditText;
    private CardDateEditText cardDateEditText;
    private CardCVCEditText cardCVCEditText;
    private EditText cardNameEditText;
    private boolean emailFromIntent = false;
    private boolean phoneFromIntent = false;
    private String apiKey;
    private String paymentType;
    private Integer amount;
    private String amountCurrency;
    private String address;
    private String postal_code;
    private String state;
    private String country;
    private TextView errorOutput = null;

    /**
     * Derives the dialling code from the SIM country. Each R.array.CountryCodes entry has the form
     * "code,ISO", so SIM ISO "ng" with an entry "234,NG" returns "234". Returns an empty string
     * when no entry matches. It also sets the phone field's country and flag as a side effect.
     */
    private String GetCountryMobileCode(PhoneEditText phone) {
        String CountryCodeNumber = "";

        // Get telephone manager instance
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // Get country id
        String CountryID = manager.getSimCountryIso().toUpperCase();

        // Set country id to phone field
        phone.setCurrentCountryCode(CountryID.trim());

        // Change flag image to match country id
        phone.changeFlagImage();

        // Extract list of country codes
        String[] countryCodesRes = getResources().getStringArray(R.array.CountryCodes);

        // Find corresponding country code for sim card
        for(String countryCode : countryCodesRes)
        {
            // Every entry must contain a comma. An entry without one makes index 1 throw
            // ArrayIndexOutOfBoundsException.
            String[] countryCodeSplit = countryCode.split(",");
            if(countryCodeSplit[1].trim().equals(CountryID.trim()))
            {
                CountryCodeNumber = countryCodeSplit[0];
                break;
            }
        }

        return CountryCodeNumber;
    }

    /**
     * Validates input fields
     *
     * @return boolean to indicate if all the fields are valid or not
     */
    private boolean ValidateFields(){
        // There is no early return, so every check runs and one tap can flag several fields at
        // once.
        boolean allFieldsValid = true;

        //
        // Credit card validation
        //

        // Get credit card
        boolean validCreditCard = creditCardEditText.isValid();
        if (!validCreditCard) allFieldsValid = false;

        //
        // Card CVC Validation
        //

        // Get CVC
        boolean validCvc = cardCVCEditText.isValid();
        if (!validCvc) allFieldsValid = false;

        //
        // Card date Validation
        //

        // Get card date
        boolean validCardDate = cardDateEditText.isValid();
        if (!validCardDate) allFieldsValid = false;

        //
        // Phone number Validation
        //

        if (!phoneFromIntent){
            // Check if phone number is valid
            boolean validPhone = phoneEditText.isValid();
            // A phone number supplied through the arguments sits in a hidden field and is not
            // re-checked.
            if (!validPhone) allFieldsValid = false;
        }

        //
        // Card name validation
        //

        // Get value of card name and remove new line and white spaces
        String cardName = cardNameEditText.getText().toString().trim();

        // Validate presence of card name
        if(cardName.length() == 0){
            cardNameEditText.setError("This field can not be blank");
            allFieldsValid = false;
        }

        //
        // Email validation
        //

        // Check if email address is from intent
        if (!emailFromIntent){

            // Get value of email and remove new line and white spaces
            String emailAddress = emailEditText.getText().toString().trim();

            // Validate presence of email address
            if(emailAddress.length() == 0){
                emailEditText.setError("This field can not be blank");
                allFieldsValid = false;
            }

            // Validate if email address is in the correct format
            else if(!Texts.isValidEmail(emailAddress)){
                emailEditText.setError("Please fill out a valid email address");
                allFieldsValid = false;
            }
        }

        return allFieldsValid;
    }

    /**
     * Shows server-side errors. Known keys go to their fields, and email and phone are made
     * visible again because they may have been hidden when supplied through the arguments. Other
     * keys are appended to errorOutput, one per line. An object value contributes each of its
     * nested values, while arrays and nulls are ignored. Messages build up until the next valid
     * submit clears errorOutput.
     */
    public void setErrors(JsonObject json) {
        Set<Map.Entry<String,JsonElement>> entries = json.entrySet();
        for(Map.Entry<String, JsonElement> entry : entries ){
            if(entry.getKey().equals("email")){
                emailEditText.setError(entry.getValue().getAsString());
                emailEditText.setVisibility(View.VISIBLE);
            } else if(entry.getKey().equals("phone")){
                phoneEditText.setError(entry.getValue().getAsString());
                phoneEditText.setVisibility(View.VISIBLE);
            } else if(entry.getKey().equals("date_expire")){
                cardDateEditText.setError(entry.getValue().getAsString());
            } else if(entry.getKey().equals("cvv")) {
                cardCVCEditText.setError(entry.getValue().getAsString());
            } else if(entry.getKey().equals("number")){
                creditCardEditText.setError(entry.getValue().getAsString());
            } else if(entry.getKey().equals("name")){
                cardNameEditText.setError(entry.getValue().getAsString());
            } else{
                if (entry.getValue().isJsonPrimitive()){
                    errorOutput.setText(errorOutput.getText() + "\n" + entry.getValue().getAsString());
                } else if (entry.getValue().isJsonObject()){
                    Set<Map.Entry<String,JsonElement>> nestedSetEntries = entry.getValue().getAsJsonObject().entrySet();
                    for(Map.Entry<String, JsonElement> nestedEntry : nestedSetEntries ){
                        // Nested values must be primitives, because getAsString on an object value
                        // throws.
                        errorOutput.setText(errorOutput.getText() + "\n" + nestedEntry.getValue().getAsString());
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole error text, unlike setErrors, which appends.
     */
    public void setErrorMessage(String error){
        errorOutput.setText(error);
    }

    public CreditCardPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Unpack arguments
        Bundle args = getArguments();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credit_card_payment, container, false);

        // Extract api key
        apiKey = args.getString("apiKey");

        // Extract payment type
        paymentType = args.getString("paymentType");

        // Extract payment amount
        amount = args.getInt("amount");
        // A missing "amount" key reads as 0. The converted value only labels the button; the
        // payment itself carries the amount in the units it arrived in.
        String nominatedAmount = Float.toString(Money.toNormalDenomination(amount));

        // Extract currency of payment amount
        amountCurrency = args.getString("amountCurrency");

        // Initiate payment button and set price
        paymentButton = view.findViewById(R.id.payment_button);
        // Appends to the layout's button text as label + " " + converted amount + " " + currency.
        paymentButton.setText(paymentButton.getText() + " " +nominatedAmount + " " + amountCurrency);

        // Initiate text view for description display
        descriptionText = view.findViewById(R.id.descriptionText);

        // Insert description to description text view
        descriptionText.setText(args.getString("description"));

        // Extract additional information
        address = args.getString("address");
        postal_code = args.getString("postal_code");
        state = args.getString("state");
        country = args.getString("country");

        // Initialise EditText field
        emailEditText = view.findViewById(R.id.email);

        // Initialise EditText field
        phoneEditText = view.findViewById(R.id.phoneNumber);

        // Extract and update email
        if (args.containsKey("email")){
            // The given email is written into the hidden field so the payment reads it from the
            // same place as typed input.
            emailFromIntent = true;
            emailEditText.setText(args.getString("email"));
            emailEditText.setVisibility(View.GONE);
        }

        // Extract and update phone
        if (args.containsKey("phone")){
            phoneFromIntent = true;
            phoneEditText.setText(args.getString("phone"));
            phoneEditText.setVisibility(View.GONE);
        } else {
            // On the first touch the field is filled with the composed dialling prefix for the SIM
            // country.
            phoneEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The flag is set once, so later touches do not overwrite digits already
                    // typed.
                    if (!phoneInputStarted){
                        // Set default prefix to phone field
                        phoneEditText.setText(String.format(getString(R.string.phone_plus_sign_compose), GetCountryMobileCode(phoneEditText)));

                        // Set this setting to prevent future changes to the phone edit text
                        phoneInputStarted = true;
                    }
                    // Returning false leaves the touch to the EditText itself, so focus and cursor
                    // placement still work.
                    return false;
                }
            });
        }

        // Initialise EditText field
        creditCardEditText = view.findViewById(R.id.cardNumber);

        // Initialise card date
        cardDateEditText = view.findViewById(R.id.date);

        // Initialise CVC
        cardCVCEditText = view.findViewById(R.id.cvc);

        // Initialise EditText field
        cardNameEditText = view.findViewById(R.id.cardName);

        // Initialize error output text view field
        errorOutput = view.findViewById(R.id.errorOutput);

        // Add payment button on click listener
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(paymentButton.getWindowToken(),0);

                // Validate fields
                boolean allFieldsValid = ValidateFields();

                // Commence process if all the fields are valid
                if (allFieldsValid){

                    // Clears messages from an earlier attempt, since setErrors only appends.
                    errorOutput.setText("");

                    // Inform activity that function is running
                    paymentListener.OnPaymentInteraction();

                    // Create credit card object
                    CreditCardPayment ccPayment = new CreditCardPayment(
                            apiKey,
                            creditCardEditText.getFinalValue(),
                            cardCVCEditText.getFinalValue(),
                            cardDateEditText.getFinalValue(),
                            cardNameEditText.getText().toString().trim(),
                            emailEditText.getText().toString().trim(),
                            phoneEditText.getFinalValue(),
                            paymentType,
                            descriptionText.getText().toString(),
                            amount.toString(),
                            amountCurrency,
                            address,
                            state,
                            country,
                            postal_code
                    );

                    // Create payment object
                    Payments checkoutPayment = new Payments(getActivity());

                    // Call payment creation method
                    checkoutPayment.createCreditCardPayment(ccPayment);

                }
            }
        });

        return view;
    }

    /**
     * Runs before onCreateView. The host must implement OnPaymentInteractionListener or attaching
     * fails with a RuntimeException.
     */
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Retrieve parent activity
        fragmentActivity = context;

        // Add interaction listener methods
        if (context instanceof OnPaymentInteractionListener) {
            paymentListener = (OnPaymentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference held through the listener.
        paymentListener = null;
    }

    public interface OnPaymentInteractionListener {
        /**
         * Called once validation passes, just before the payment request is created.
         */
        void OnPaymentInteraction();
    }
}
