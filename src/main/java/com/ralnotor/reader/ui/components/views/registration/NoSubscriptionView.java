/*
 * Shows a centered white message, read from Config in the current language, saying no subscription
 * was found, with a row of two buttons beneath it. The view listens to its own buttons: try again
 * sends the owning RegistrationView back to its login view, and cancel calls popScreen(false) on
 * it.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.utils.Config;

class NoSubscriptionView extends LinearLayout implements View.OnClickListener {

    /**
     * Owner that does the navigation; this view only forwards button clicks to its setView and
     * popScreen.
     */
    private final RegistrationView registrationView;
    private final Button tryAgainButton;
    private final Button cancelButton;

    NoSubscriptionView(Context context, RegistrationView registrationView) {
        super(context);
        this.registrationView = registrationView;

        this.setOrientation(LinearLayout.VERTICAL);

        TextView errorMessage = new TextView(context);
        errorMessage.setText(Config.getString(Defines.LANG, "error.subscription_not_found"));
        errorMessage.setTextColor(Color.WHITE);
        errorMessage.setGravity(Gravity.CENTER);
        this.addView(errorMessage);

        // The default horizontal orientation puts the two buttons side by side, centered under the
        // message.
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);

        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        buttonLayout.addView(tryAgainButton);

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonLayout.addView(cancelButton);

        this.addView(buttonLayout);
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by identity against the buttons kept in fields, so clicks from any
        // other view do nothing.
        if (view == tryAgainButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        } else if (view == cancelButton) {
            registrationView.popScreen(false);
        }
    }
}
