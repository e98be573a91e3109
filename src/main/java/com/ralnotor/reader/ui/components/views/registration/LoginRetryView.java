/*
 * Vertical screen shown after a failed login, with buttons to try again, register, reset the
 * password or cancel, all driven through the owning RegistrationView. The register button exists
 * only when Config allows registration. Reset password leaves the app and opens the configured
 * reset address in whatever app the system picks.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

class LoginRetryView extends LinearLayout implements OnClickListener {

    private final Button tryAgainButton;
    private final Button resetPasswordButton;
    private final Button registerButton;
    private final Button cancelButton;

    private final Context context;

    private final RegistrationView registrationView;

    LoginRetryView(Context context, RegistrationView registrationView) {
        super(context);
        this.context = context;

        this.registrationView = registrationView;

        setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(Html.fromHtml("<b>" + Config.getString(Defines.LANG, "error.login") + "</b>"));
        title.setTextColor(Color.WHITE);

        addView(title);

        resetPasswordButton = new Button(context);
        resetPasswordButton.setText(Config.getString(Defines.LANG, "label.reset_password"));
        // UNSPECIFIED mode ignores the size argument, so the button reports the natural width its
        // label needs.
        int widthSpec = MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED);
        resetPasswordButton.measure(widthSpec, heightSpec);
        int buttonWidth = resetPasswordButton.getMeasuredWidth();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // One shared LayoutParams fixes every button to the reset-password button's natural width,
        // giving the column equal widths. A button whose label needs more room still gets only
        // this width.
        LayoutParams params = new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        layout.addView(tryAgainButton, params);

        // Without registration the field is set to null, so the register branch in onClick can
        // never match a clicked view.
        if (Config.isRegistration()) {
            registerButton = new Button(context);
            registerButton.setText(Config.getString(Defines.LANG, "label.register"));
            registerButton.setOnClickListener(this);

            layout.addView(registerButton, params);
        } else {
            registerButton = null;
        }

        resetPasswordButton.setOnClickListener(this);
        layout.addView(resetPasswordButton, params);
        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        layout.addView(cancelButton, params);

        addView(layout);
    }

    @Override
    public void onClick(View source) {
        if (source == tryAgainButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        } else if (source == resetPasswordButton) {
            // ACTION_VIEW with the configured URI lets the system choose the app that opens it.
            // updatePauseTime is called on the shared Reader before the new activity is started.
            Uri uri = Uri.parse(Config.getString("reader", "account.password_reset_url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Manager.getInstance().getContext().updatePauseTime();
            context.startActivity(intent);
        } else if (source == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        } else if (source == cancelButton) {
            registrationView.popScreen(false);
        }

    }

}
