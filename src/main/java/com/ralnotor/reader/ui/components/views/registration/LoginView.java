/*
 * Shows a login form prefilled from the shared RegistrationInfo and, on login, sends the e-mail
 * and password as URL-encoded query parameters of a GET request on a new thread. The answer is
 * handled on the UI thread through the handler of the Manager's context. There it goes to one of
 * the static helpers of RegisterView, or to the login-retry or no-subscription view of
 * RegistrationView. Register and cancel only switch or close the view. Only one login request can
 * be in flight, because the login button stays disabled until its answer has been handled.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Login form: e-mail and password, checked with the account service's login request on a
 * background thread.
 */
class LoginView extends LinearLayout implements View.OnClickListener {

    /**
     * Shared with RegistrationView. A login click writes the typed e-mail and password here before
     * the request, so the prefilled values come back on the next view.
     */
    private final RegistrationInfo regInfo;
    private final RegistrationView registrationView;

    private final EditText emailField;
    private final EditText passwordField;
    /**
     * Disabled while a request is in flight and re-enabled by the posted handler whatever the
     * outcome, so repeated taps cannot start parallel logins.
     */
    private final Button loginButton;
    /**
     * Null when registration is off. onClick compares by reference, and a clicked view is never
     * null, so its branch is then never taken.
     */
    private final Button registerButton;
    private final Button cancelButton;

    LoginView(Context context, RegistrationInfo registrationInfo, RegistrationView registrationView) {
        super(context);
        this.regInfo = registrationInfo;
        this.registrationView = registrationView;

        setOrientation(LinearLayout.VERTICAL);

        emailField = new EditText(context);
        // The configured label is parsed as HTML, so entities or markup in it are rendered rather
        // than shown literally.
        emailField.setHint(Html.fromHtml(Config.getString(Defines.LANG, "label.email_address")));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(regInfo.email);
        addView(emailField);

        passwordField = new EditText(context);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setText(regInfo.password);
        addView(passwordField);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        loginButton = new Button(context);
        loginButton.setText(Config.getString(Defines.LANG, "label.login"));
        loginButton.setOnClickListener(this);
        buttonLayout.addView(loginButton);

        // As in LoginRetryView, the register button exists only when registration is on.
        if (Config.isRegistration()) {
            registerButton = new Button(context);
            registerButton.setText(Config.getString(Defines.LANG, "label.register"));
            registerButton.setOnClickListener(this);
            buttonLayout.addView(registerButton);
        } else {
            registerButton = null;
        }

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonLayout.addView(cancelButton);

        buttonLayout.setGravity(Gravity.CENTER);
        addView(buttonLayout);
    }

    @Override
    public void onClick(View source) {
        if (source == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        } else if (source == cancelButton) {
            registrationView.popScreen(false);
        } else if (source == loginButton) {
            // Only the e-mail is trimmed; spaces in the password are kept and sent as typed.
            regInfo.email = emailField.getText().toString().trim();
            regInfo.password = passwordField.getText().toString();
            loginButton.setEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    final RegistrationConnection connection = new RegistrationConnection();
                    JSONObject answer = null;
                    // Any failure, whether encoding, network or parsing inside the connection, is
                    // swallowed and leaves answer null, which the UI thread reports as no answer.
                    try {
                        // The same request as CDSUtil.getSubscription sends.
                        String request = Config.getString("reader", "account.login_ws")
                                + "?platform_id=" + URLEncoder.encode(Integer.toString(Defines.PLATFORM_ID), "UTF-8")
                                + "&email=" + URLEncoder.encode(regInfo.email, "UTF-8")
                                + "&password=" + URLEncoder.encode(regInfo.password, "UTF-8")
                                + "&product_type=" + URLEncoder.encode(Config.getString("reader", "type"), "UTF-8")
                                + "&product_distribution=" + URLEncoder.encode(Config.getString("reader", "distribution"), "UTF-8")
                                + "&device_identifier=" + URLEncoder.encode(Utils.getDeviceIdentifier(), "UTF-8")
                                + "&product_id=" + URLEncoder.encode(Integer.toString(Config.getInt("reader", "product_id")), "UTF-8");
                        answer = connection.get(request);
                    } catch (Exception e) {
                    }
                    // A final copy is needed so the Runnable can read it; answer itself is
                    // reassigned and cannot be captured.
                    final JSONObject response = answer;
                    // View changes must run on the UI thread, so the whole result handling is
                    // posted rather than done on this worker thread.
                    Manager.getInstance().getContext().handler.post(new Runnable() {
                        public void run() {
                            loginButton.setEnabled(true);
                            // errorCode gives null when the answer has no "error" object, and an
                            // empty string when that object has no code. Either way, none of the
                            // code branches below matches, and the answer falls through to
                            // showMessage.
                            String code = response != null ? RegisterView.errorCode(response) : null;
                            if (response == null) {
                                RegisterView.noAnswer(registrationView);
                            } else if (connection.getResponseCode() == 200 && response.has("response")) {
                                RegisterView.accountReceived(regInfo, registrationView, response);
                            } else if ("AuthenticationError".equals(code)) {
                                // The failed status is saved before switching views, so it is
                                // stored before the retry screen appears.
                                regInfo.status = RegistrationInfo.STATUS_LOGIN_FAILED;
                                regInfo.save();
                                registrationView.setView(RegistrationView.VIEW_LOGIN_RETRY);
                            } else if ("SubscriptionNotFoundError".equals(code)) {
                                registrationView.setView(RegistrationView.VIEW_NO_SUBSCRIPTION);
                            } else {
                                RegisterView.showMessage(registrationView, response);
                            }
                        }
                    });
                }
            }.start();
        }
    }
}
