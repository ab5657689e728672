package ng.simplepay.gateway.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ng.simplepay.gateway.R;
import ng.simplepay.gateway.communication.Payments;
import ng.simplepay.gateway.utils.OTPResend;
import ng.simplepay.gateway.utils.ValidatePayment;

/**
 * A simple {@link Fragment} subclass.
 */
public class OtpInputFragment extends Fragment {

    /**
     * Collects the OTP for the transaction in "processedToken" and submits it as a
     * ValidatePayment. After a delay it also offers to send the OTP again.
     */
    private OnOtpInteractionListener otpListener;
    private String processedToken;
    private String processedMessage = "";
    private String payment_type;
    private String apiKey;
    /**
     * These views are static so clearResendOTP and displayResendOTPError can reach them without an
     * instance. They refer to the views of the shown OTP screen; onDestroyView clears them, and
     * while none is shown either method does nothing.
     */
    private static Button confirmButton;
    private static Button resendOTPButton;
    private Activity fragmentActivity;
    private EditText otpEditText;
    private static LinearLayout resendOTPWrapper;
    private static TextView resendOTPFail;
    private static TextView resendOTPSuccess;

    /**
     * Call after a successful resend. It shows the success note, hides the resend option and
     * re-enables both buttons; 30 s (30000 ms) later the note is swapped back for the resend
     * option. Must run on the main thread, since new Handler() binds to the calling thread's
     * Looper and views may only be touched there.
     */
    public static void clearResendOTP(){
        if (confirmButton == null) return;
        resendOTPFail.setVisibility(View.INVISIBLE);
        resendOTPSuccess.setVisibility(View.VISIBLE);
        resendOTPWrapper.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(true);
        resendOTPButton.setEnabled(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resendOTPWrapper == null) return;
                resendOTPSuccess.setVisibility(View.INVISIBLE);
                resendOTPWrapper.setVisibility(View.VISIBLE);
            }
        }, 30000);
    }

    /**
     * Call after a failed resend. It re-enables both buttons and shows the failure note, leaving
     * the resend option as it is.
     */
    public static void displayResendOTPError(){
        if (confirmButton == null) return;
        confirmButton.setEnabled(true);
        resendOTPButton.setEnabled(true);
        resendOTPFail.setVisibility(View.VISIBLE);
    }

    /**
     * Validates otp field
     *
     * @return boolean to indicate if all the fields are valid or not
     */
    private boolean ValidateFields(){
        // Only presence is checked. Whitespace-only input counts as blank.
        boolean allFieldsValid = true;

        // Get value of otp field
        String otpInput = otpEditText.getText().toString().trim();

        // Validate presence of otp
        if(otpInput.length() == 0){
            otpEditText.setError("This field can not be blank");
            allFieldsValid = false;
        }

        return allFieldsValid;
    }

    public OtpInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inform activity that input is awaited
        otpListener.OnOtpInteraction(true);

        // Unpack arguments
        Bundle args = getArguments();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_otp_input, container, false);

        // Get confirm button object
        confirmButton = view.findViewById(R.id.confirmButton);

        // Get resend otp button object
        resendOTPButton = view.findViewById(R.id.resendButton);

        // Get otp editext object
        otpEditText = view.findViewById(R.id.otpEditText);

        // Get otp message text object
        TextView otpMessageText = view.findViewById(R.id.otpMessageText);

        // Gets option to resend otp
        resendOTPWrapper = view.findViewById(R.id.resendOTPWrapper);

        // Gets resend otp failure message
        resendOTPFail = view.findViewById(R.id.resendOTPFail);

        // Gets resend otp success message
        resendOTPSuccess = view.findViewById(R.id.resendOTPSuccess);

        // Extract processed token
        processedToken = args.getString("processedToken");

        // Extract payment type
        payment_type = args.getString("payment_type");

        // Extract api key
        apiKey = args.getString("apiKey");

        // Extract processed message
        if (args.containsKey("processedMessage")){
            // Without the key the message stays "", so the text view shows nothing rather than
            // null.
            processedMessage = args.getString("processedMessage");
        }

        // Set processed message
        otpMessageText.setText(processedMessage);

        // Declare handler and wait some time before showing resend otp wrapper
        Handler handler = new Handler();
        // The first resend offer appears 20 s (20000 ms) after the view is created. Later offers
        // wait 30 s, as set in clearResendOTP.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resendOTPWrapper != null) resendOTPWrapper.setVisibility(View.VISIBLE);
            }
        }, 20000);

        // Confirm button onclick listener
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // Both buttons are disabled before validation so repeated taps cannot send a second
            // request. Invalid input turns them back on; after a valid submit nothing here
            // re-enables them.
            public void onClick(View v) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(confirmButton.getWindowToken(),0);

                // Disable confirm button
                confirmButton.setEnabled(false);

                // Disable resend button
                resendOTPButton.setEnabled(false);

                // Validate fields
                boolean allFieldsValid = ValidateFields();

                // Commence process if all the fields are valid
                if (allFieldsValid){

                    // Inform activity that processing has started
                    otpListener.OnOtpInteraction(false);

                    // Create Validate payment object
                    ValidatePayment authPayment = new ValidatePayment(
                            apiKey,
                            processedToken,
                            otpEditText.getText().toString().trim(),
                            payment_type);

                    // Create payment object
                    Payments gatewayPaymentAuthorize = new Payments(fragmentActivity);

                    // Call payment authorization method
                    gatewayPaymentAuthorize.authorizePayment(authPayment);
                } else {
                    // Re-enable buttons so the user can correct the input
                    confirmButton.setEnabled(true);
                    resendOTPButton.setEnabled(true);
                }
            }
        });

        // Resend OTP button onclick listener
        resendOTPButton.setOnClickListener(new View.OnClickListener() {
            // Both buttons stay disabled until clearResendOTP or displayResendOTPError runs.
            public void onClick(View v) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(resendOTPButton.getWindowToken(),0);

                // Disable confirm button
                confirmButton.setEnabled(false);

                // Disable resend button
                resendOTPButton.setEnabled(false);

                // Create OTP resend payment object
                OTPResend otpResend = new OTPResend(
                        apiKey,
                        processedToken
                );

                // Create payment object
                Payments gatewayOTPResend = new Payments(fragmentActivity);

                // Call OTP resend method
                gatewayOTPResend.resendOTP(otpResend);
            }
        });

        return view;
    }

    /**
     * Runs before onCreateView. The host must implement OnOtpInteractionListener or attaching
     * fails with a RuntimeException.
     */
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Retrieve parent activity
        fragmentActivity = context;

        // Add interaction listener methods
        if (context instanceof OnOtpInteractionListener) {
            otpListener = (OnOtpInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Let go of the static views, so the closed screen and its activity can be freed
        confirmButton = resendOTPButton = null;
        resendOTPWrapper = null;
        resendOTPFail = resendOTPSuccess = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference, so listener calls after detach would throw
        // NullPointerException.
        otpListener = null;
    }

    public interface OnOtpInteractionListener {
        /**
         * inProgress is true while an OTP is awaited and false once authorization has been sent.
         */
        void OnOtpInteraction(boolean inProgress);
    }
}
