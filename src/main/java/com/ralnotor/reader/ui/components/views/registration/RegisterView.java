/*
 * Builds a registration form whose fields come from createView, followed by an error line and
 * register and cancel buttons. A register click validates in a fixed order: e-mail pattern, then
 * checkPassword, then isValid. It stops at the first failure and shows its message. A valid form
 * copies its fields into RegistrationInfo and builds the JSON body {"request":
 * regInfo.toJSON(...)}, which accumulateData may extend. It then posts the body on a new thread
 * and handles the answer on the UI thread. The static helpers store a successful account, report a
 * missing answer, show a service message and extract error codes; LoginView uses them too.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form: e-mail, password, first and last name; subclasses add fields through
 * createView, accumulateData, checkPassword and isValid. The request is posted on a background
 * thread and its answer handled on the UI thread.
 */
class RegisterView extends LinearLayout implements View.OnClickListener {

    /**
     * Not final because the one-argument constructor leaves these and every field below null.
     */
    private RegistrationInfo regInfo;
    private RegistrationView registrationView;

    private EditText emailField;
    /**
     * Protected so a subclass's checkPassword can read the typed password.
     */
    protected EditText passwordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private TextView errorText;
    private Button registerButton;
    private Button cancelButton;

    RegisterView(Context context, RegistrationInfo registrationInfo, RegistrationView registrationView) {
        super(context);
        this.regInfo = registrationInfo;
        this.registrationView = registrationView;

        setOrientation(LinearLayout.VERTICAL);
        // createView runs inside this constructor, before any subclass constructor body. An
        // override therefore sees the subclass's own fields still at their default values.
        createView();

        // Added after createView, so the buttons stay below the fields a subclass appends.
        errorText = new TextView(context);
        errorText.setTextColor(Color.RED);
        errorText.setVisibility(View.GONE);
        addView(errorText);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        registerButton = new Button(context);
        registerButton.setText(Config.getString(Defines.LANG, "label.register"));
        registerButton.setOnClickListener(this);
        buttonLayout.addView(registerButton);
        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonLayout.addView(cancelButton);
        buttonLayout.setGravity(Gravity.CENTER);
        addView(buttonLayout);
    }

    /**
     * Builds only an empty vertical-less layout: no fields, buttons, regInfo or registrationView
     * are set.
     */
    RegisterView(Context context) {
        super(context);
    }

    protected void createView() {
        // The HTML-parsed label is flattened with toString, because addField takes a plain String
        // hint; any styling is dropped.
        emailField = addField(Html.fromHtml(Config.getString(Defines.LANG, "label.email_address")).toString(),
                regInfo.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = addField("Password", regInfo.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        firstNameField = addField("First name", regInfo.firstName, InputType.TYPE_CLASS_TEXT);
        lastNameField = addField("Last name", regInfo.lastName, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Each call appends to this layout, so fields appear in the order createView calls addField.
     */
    private EditText addField(String hint, String value, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(value);
        addView(field);
        return field;
    }

    /**
     * Hook for subclasses. It receives the outer object that already holds "request", so extra
     * data can go at the top level. The default adds nothing.
     */
    public void accumulateData(JSONObject registrationData) throws JSONException {
    }

    protected boolean checkPassword() {
        // Any non-empty text passes; nothing is trimmed, so a single space counts as a password.
        return passwordField.getText().length() > 0;
    }

    public boolean isValid() {
        return true;
    }

    @Override
    public void onClick(View source) {
        if (source == cancelButton) {
            registrationView.popScreen(false);
            return;
        }
        String error = null;
        String email = emailField.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = "Please enter a valid e-mail address.";
        } else if (!checkPassword()) {
            error = "Please enter a valid password.";
        } else if (!isValid()) {
            error = "Please fill in all required fields.";
        }
        // Only the first failing check's message is shown; later checks are not run.
        if (error != null) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        errorText.setVisibility(View.GONE);
        regInfo.email = email;
        regInfo.password = passwordField.getText().toString();
        regInfo.firstName = firstNameField.getText().toString();
        regInfo.lastName = lastNameField.getText().toString();
        final String request;
        try {
            // toJSON runs after regInfo was updated above, so the body carries the values just
            // typed.
            JSONObject json = new JSONObject();
            json.put("request", regInfo.toJSON(new JSONObject()));
            accumulateData(json);
            request = json.toString();
        } catch (JSONException e) {
            return;
        }
        registerButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                final RegistrationConnection connection = new RegistrationConnection();
                JSONObject answer = null;
                try {
                    // The JSON text is the POST body. Any exception leaves answer null and is
                    // reported as no answer.
                    answer = connection.post(Config.getString("reader", "account.register_ws"), request);
                } catch (Exception e) {
                }
                final JSONObject response = answer;
                Manager.getInstance().getContext().handler.post(new Runnable() {
                    public void run() {
                        registerButton.setEnabled(true);
                        if (response == null) {
                            noAnswer(registrationView);
                        } else if (connection.getResponseCode() == 200 && response.has("response")) {
                            accountReceived(regInfo, registrationView, response);
                        } else if ("EmailExistsError".equals(errorCode(response))) {
                            regInfo.status = RegistrationInfo.STATUS_REGISTRATION_FAILED;
                            regInfo.save();
                            registrationView.setView(RegistrationView.VIEW_REGISTER_RETRY);
                        } else {
                            showMessage(registrationView, response);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Stores the account answer and the registration info, then closes the dialog as validated.
     */
    static void accountReceived(RegistrationInfo info, RegistrationView view, JSONObject response) {
        // All earlier rows are deleted first, so the table ends up holding exactly one row: the
        // raw answer JSON.
        RegistrationDBHelper.delete(Defines.REGISTRATION_INFO_LOCATION, null, null);
        RegistrationDBHelper.execSQL("INSERT INTO " + Defines.REGISTRATION_INFO_LOCATION + " VALUES (?)",
                new Object[] { response.toString() });
        // The status goes back to none and is saved, replacing a stored login or registration
        // failure.
        info.status = RegistrationInfo.STATUS_NONE;
        info.save();
        // The listener hears of success before popScreen closes the dialog as validated.
        view.notifyRegistrationListener(true);
        view.popScreen(RegistrationView.VALIDATION_VALID);
    }

    /**
     * No answer from the account service: startup may go on, and closing the information dialog
     * closes the registration dialog.
     */
    static void noAnswer(RegistrationView view) {
        // Sets a static flag on RegistrationView rather than state on this instance.
        RegistrationView.setRegistrationError(true);
        view.setNotifyErrorListener(true);
        RegistrationView.RegistrationInformationDialog dialog = view.getRegInformation();
        // This dialog is marked as an error; showMessage marks its dialog as not an error.
        dialog.setError(true);
        dialog.setText(Config.getString(Defines.LANG, "text.no_internet_connection"));
        dialog.show();
    }

    /**
     * Shows the service's message for an error the form has no view for; the form stays open.
     */
    static void showMessage(RegistrationView view, JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        RegistrationView.RegistrationInformationDialog dialog = view.getRegInformation();
        dialog.setError(false);
        // optString gives an empty string when "message" is absent. No "error" object at all shows
        // empty text too.
        dialog.setText(error != null ? error.optString("message") : "");
        dialog.show();
    }

    /**
     * Returns null without an "error" object, or an empty string when that object lacks "code".
     * Callers compare with equals on a constant, so both cases simply match nothing.
     */
    static String errorCode(JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        return error != null ? error.optString("code") : null;
    }
}
