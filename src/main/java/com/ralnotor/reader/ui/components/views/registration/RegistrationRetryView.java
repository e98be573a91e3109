/*
 * Displays a centered message, read from Config in the current language for an email that is
 * already registered, with three buttons beneath it. Try again sends the owning RegistrationView
 * back to its register view and login switches it to the login view. Reset password opens the
 * configured reset URL in an outside viewer through an ACTION_VIEW intent. Config supplies every
 * label and the URL, and clicks are handled by the view itself.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

class RegistrationRetryView extends LinearLayout implements View.OnClickListener {

    private final RegistrationView registrationView;
    /**
     * Kept so that onClick can start the outside activity.
     */
    private final Context context;
    private final Button tryAgainButton;
    private final Button loginButton;
    private final Button resetPasswordButton;

    RegistrationRetryView(Context context, RegistrationView registrationView) {
        super(context);
        this.context = context;
        this.registrationView = registrationView;

        this.setOrientation(LinearLayout.VERTICAL);

        TextView errorMessage = new TextView(context);
        errorMessage.setText(Config.getString(Defines.LANG, "error.register_email_exists"));
        errorMessage.setTextColor(Color.WHITE);
        errorMessage.setGravity(Gravity.CENTER);
        this.addView(errorMessage);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);

        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        buttonLayout.addView(tryAgainButton);

        loginButton = new Button(context);
        loginButton.setText(Config.getString(Defines.LANG, "label.login"));
        loginButton.setOnClickListener(this);
        buttonLayout.addView(loginButton);

        resetPasswordButton = new Button(context);
        resetPasswordButton.setText(Config.getString(Defines.LANG, "label.reset_password"));
        resetPasswordButton.setOnClickListener(this);
        buttonLayout.addView(resetPasswordButton);

        this.addView(buttonLayout);

        LinearLayout reLayout = new LinearLayout(context);
        reLayout.setGravity(Gravity.CENTER);
        this.addView(reLayout);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity, so clicks from any other view do nothing.
        if (view == tryAgainButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        } else if (view == loginButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        } else if (view == resetPasswordButton) {
            // The URL is read from the reader config when the button is clicked, not when the view
            // is built, so a config change before the click is picked up.
            Uri uri = Uri.parse(Config.getString("reader", "account.password_reset_url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The manager's pause time is updated before startActivity hands control to the
            // outside viewer.
            Manager.getInstance().getContext().updatePauseTime();
            context.startActivity(intent);
        }
    }
}
