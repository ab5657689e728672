/*
 * Each public method posts one object as JSON to the gateway URL plus a path and acts on the
 * reply. A charge reply opens the OTP screen or the PIN/BVN screen, a validate reply finishes the
 * activity, and a resend reply updates the OTP screen. Charge or validate replies that match no
 * case go to fail(). post() does the network work on a new thread and hands the parsed reply to a
 * ReplyHandler on the main thread, so handlers can touch views and fragments. show() pushes
 * screens onto the back stack, and fail() pops every one of them.
 */
package ng.simplepay.gateway.communication;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ng.simplepay.gateway.R;
import ng.simplepay.gateway.fragments.AuthInputFragment;
import ng.simplepay.gateway.fragments.CreditCardPaymentFragment;
import ng.simplepay.gateway.fragments.OtpInputFragment;
import ng.simplepay.gateway.utils.CreditCardPayment;
import ng.simplepay.gateway.utils.OTPResend;
import ng.simplepay.gateway.utils.ValidatePayment;

/**
 * Sends requests to the gateway off the main thread and shows, on the main thread, the screen
 * that each reply asks for.
 */
public class Payments {
    /**
     * The one activity every call goes through: its string resources, FragmentManager, views,
     * result and UI thread.
     */
    private final Activity activity;

    public Payments(Activity activity) {
        this.activity = activity;
    }

    /**
     * Charges the card; the reply asks for a PIN, a BVN or an OTP, or gives errors.
     */
    public void createCreditCardPayment(final CreditCardPayment payment) {
        post("charge", payment, (reply, ok) -> {
            // When ok is false, status is "", which matches no branch. An error reply or no reply
            // therefore always reaches fail(reply).
            String status = ok ? reply.get("status").getAsString() : "";
            Bundle args = new Bundle();
            if (status.equals("otp_required")) {
                // These four arguments carry what a ValidatePayment (apiKey, token, otp,
                // paymentType) and an OTPResend (apiKey, token) need, apart from the OTP the user
                // types.
                args.putString("processedToken", reply.get("token").getAsString());
                args.putString("processedMessage", reply.get("message").getAsString());
                args.putString("payment_type", payment.getPaymentType());
                args.putString("apiKey", payment.getApiKey());
                show(new OtpInputFragment(), args);
            } else if (status.equals("pin_required") || status.equals("bvn_required")) {
                // The whole payment travels parcelled, with any PIN or BVN already set. pin_auth
                // is true only for "pin_required", so "bvn_required" gives false.
                args.putParcelable("initialPayment", payment);
                args.putBoolean("pin_auth", status.equals("pin_required"));
                show(new AuthInputFragment(), args);
            } else {
                fail(reply);
            }
        });
    }

    /**
     * Confirms the OTP: a paid reply finishes the activity with the gateway's token.
     */
    public void authorizePayment(ValidatePayment payment) {
        post("validate", payment, (reply, ok) -> {
            // Only a reply below 400 with status "success" finishes the activity. A 402 decline
            // arrives with ok false and goes to fail(), which returns to the card form with the
            // reply's message.
            if (ok && reply.get("status").getAsString().equals("success")) {
                // The result must be set before finish() for the caller to receive RESULT_OK and
                // the "token" extra.
                activity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra("token", reply.get("token").getAsString()));
                activity.finish();
            } else {
                fail(reply);
            }
        });
    }

    public void resendOTP(OTPResend otpResend) {
        post("resend", otpResend, (reply, ok) -> {
            // A failed resend, including no reply at all, only marks the OTP screen. It never
            // calls fail(), so the user stays where the OTP can still be typed.
            if (ok && reply.get("status").getAsString().equals("otp_sent")) {
                OtpInputFragment.clearResendOTP();
            } else {
                OtpInputFragment.displayResendOTPError();
            }
        });
    }

    private interface ReplyHandler {
        /**
         * reply is null when none came; ok is false for an error reply or none.
         */
        void handle(JsonObject reply, boolean ok);
    }

    private void post(final String path, final Object body, final ReplyHandler handler) {
        // The URL is read on the calling thread before the worker starts. The path is appended
        // with no separator, so gateway_url must end in "/" for "charge" to give ".../charge".
        final String url = activity.getString(R.string.gateway_url) + path;
        // Each request gets its own new thread. Nothing here limits or cancels them.
        new Thread(() -> {
            JsonObject reply = null;
            boolean ok = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Passing 15 s to connect or 30 s to read throws. The catch below turns that into
                // "no reply".
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // With doOutput set, HttpURLConnection sends the default GET as a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    // Gson writes the object's fields under their own names. By default it leaves
                    // out null fields, so an unset pin or bvn sends no key at all.
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode() sends the request and waits for the status. Codes 400 and up
                // are read from the error stream, so a JSON error body still reaches the handler,
                // with ok false.
                ok = connection.getResponseCode() < 400;
                reply = JsonParser.parseReader(new InputStreamReader(ok ? connection.getInputStream()
                        : connection.getErrorStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                // ok may already be true when parsing fails, so it is reset. reply is assigned
                // only after a successful parse, so it stays null on any failure, including a body
                // that is not a JSON object.
                ok = false;
            }
            // The lambda below needs effectively final copies of the two results.
            final JsonObject finalReply = reply;
            final boolean finalOk = ok;
            activity.runOnUiThread(() -> handler.handle(finalReply, finalOk));
        }).start();
    }

    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Each screen gets its own back-stack entry, so fail()'s inclusive pop of all entries
        // removes every screen pushed here.
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * Brings the card form back with the reply's errors, or a message when no reply came.
     */
    private void fail(JsonObject reply) {
        FragmentManager manager = activity.getFragmentManager();
        // This pops synchronously, so the card form is back in the container before the lookup
        // below. The form was added in onCreate without a back-stack entry, so it is what remains.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
        // After the pop the container holds the card form, which the cast relies on.
        CreditCardPaymentFragment form = (CreditCardPaymentFragment) manager.findFragmentById(R.id.container);
        if (reply == null) {
            form.setErrorMessage("The payment gateway could not be reached. Please try again.");
        } else {
            form.setErrors(reply);
        }
    }
}
