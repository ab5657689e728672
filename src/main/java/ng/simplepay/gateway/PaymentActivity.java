/*
 * Runs the whole payment flow in one container view. onCreate adds the card form once, and
 * Payments later replaces the form with the PIN or BVN screen or the OTP screen. On failure
 * Payments pops back to the card form. The three listener callbacks let the fragments drive the
 * one progress bar they share.
 */
package ng.simplepay.gateway;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import ng.simplepay.gateway.fragments.AuthInputFragment;
import ng.simplepay.gateway.fragments.CreditCardPaymentFragment;
import ng.simplepay.gateway.fragments.OtpInputFragment;

/**
 * The start: shows the card form with the Intent's extras as its arguments. A paid payment
 * finishes it with RESULT_OK and the gateway's token as the "token" extra.
 */
public class PaymentActivity extends Activity implements
        CreditCardPaymentFragment.OnPaymentInteractionListener,
        AuthInputFragment.OnAuthInteractionListener,
        OtpInputFragment.OnOtpInteractionListener {
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Kept in a field so each listener callback can change its visibility. Payments.fail()
        // hides the same view again by its id.
        progressBar = findViewById(R.id.progressBar);
        // savedInstanceState is null only on a first start. After a recreation the FragmentManager
        // restores its fragments itself, so adding here again would stack a second card form in
        // the container.
        if (savedInstanceState == null) {
            Fragment cardForm = new CreditCardPaymentFragment();
            // The form reads the Intent's extras as its arguments (the tests pass apiKey,
            // paymentType, amount, amountCurrency, description and an optional phone). getExtras()
            // is null when the Intent has no extras.
            cardForm.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.container, cardForm).commit();
        }
    }

    @Override
    public void OnPaymentInteraction() {
        // Shows the bar while the charge request is out. Payments.fail() hides it if the reply is
        // an error or no reply comes.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void OnPinInteraction(boolean inProgress) {
        progressBar.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    @Override
    public void OnOtpInteraction(boolean inProgress) {
        progressBar.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }
}
