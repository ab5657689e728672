package ng.simplepay.gateway.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ng.simplepay.gateway.R;
import ng.simplepay.gateway.communication.Payments;
import ng.simplepay.gateway.utils.CreditCardPayment;

/**
 * A simple {@link Fragment} subclass.
 */
public class AuthInputFragment extends Fragment {

    /**
     * Collects either a card PIN or a BVN for a payment that was already started. The value is
     * written into the CreditCardPayment passed as "initialPayment", and that payment is submitted
     * again.
     */
    private OnAuthInteractionListener authListener;
    private Button submitButton;
    private Activity fragmentActivity;
    private EditText authEditText;
    private TextView bvnHelpText;
    private CreditCardPayment initialPayment;
    private boolean is_pin = false;

    /**
     * Validates input fields
     *
     * @return boolean to indicate if all the fields are valid or not
     */
    private boolean ValidateFields(){
        // Only presence is checked. Input made only of whitespace trims to empty and counts as
        // blank.
        boolean allFieldsValid = true;

        // Get value of auth field
        String pinInput = authEditText.getText().toString().trim();

        // Validate presence of auth value
        if(pinInput.length() == 0){
            authEditText.setError("This field can not be blank");
            allFieldsValid = false;
        }

        return allFieldsValid;
    }

    /**
     * Configures the field for bvn authorization
     */
    private void addBVNHandlers(){
        // Set hint to BVN text
        authEditText.setHint(getResources().getString(R.string.bvnEditText));

        // Show BVN help text
        bvnHelpText.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the field for pin authorization
     */
    private void addPinHandlers(){
        // Set hint to Pin text
        authEditText.setHint(getResources().getString(R.string.pinEditText));

        // Hide BVN help text
        bvnHelpText.setVisibility(View.INVISIBLE);
    }

    public AuthInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // authListener is set in onAttach, which runs before onCreateView, so the call below
        // reaches the host activity. An activity without the interface never gets here, because
        // onAttach throws.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inform activity that input is awaited
        authListener.OnPinInteraction(true);

        // Unpack arguments
        Bundle args = getArguments();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_auth_input, container, false);

        // Get submit button object
        submitButton = view.findViewById(R.id.submitButton);

        // Get auth editext object
        authEditText = view.findViewById(R.id.authEditText);

        // get bvn helper text
        bvnHelpText = view.findViewById(R.id.bvnHelpText);

        // Extract initial payment data
        initialPayment = args.getParcelable("initialPayment");
        // A missing "pin_auth" key yields false, so the screen falls back to BVN mode.
        is_pin = args.getBoolean("pin_auth");

        // Configure page based on authorization type
        if (is_pin){
            addPinHandlers();
        } else{
            addBVNHandlers();
        }


        // Submit button onclick listener
        submitButton.setOnClickListener(new View.OnClickListener() {
            // The "processing" signal is sent only after validation passes. Blank input leaves the
            // activity in the awaiting-input state.
            public void onClick(View v) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(submitButton.getWindowToken(),0);

                // Validate fields
                boolean allFieldsValid = ValidateFields();

                // Commence process if all the fields are valid
                if (allFieldsValid){

                    // Inform activity that processing has started
                    authListener.OnPinInteraction(false);

                    // Insert card pin or bvn
                    if (is_pin){
                        // Each submit overwrites the pin or bvn stored on initialPayment. Only
                        // the field for the current mode is set.
                        initialPayment.setPin(authEditText.getText().toString().trim());
                    } else{
                        initialPayment.setBvn(authEditText.getText().toString().trim());
                    }

                    // Create payment object
                    Payments checkoutPayment = new Payments(fragmentActivity);

                    // Call payment creation method
                    checkoutPayment.createCreditCardPayment(initialPayment);
                }
            }
        });

        return view;
    }

    /**
     * Runs before onCreateView. The host must implement OnAuthInteractionListener, otherwise
     * attaching fails with a RuntimeException.
     */
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Retrieve parent activity
        fragmentActivity = context;

        // Add interaction listener methods
        if (context instanceof OnAuthInteractionListener) {
            authListener = (OnAuthInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity. Any
        // listener call after this point would throw NullPointerException.
        authListener = null;
    }

    public interface OnAuthInteractionListener {
        /**
         * inProgress is true while the fragment waits for input and false once a submission has
         * started.
         */
        void OnPinInteraction(boolean inProgress);
    }
}
