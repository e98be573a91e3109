/*
 * Registration screen that asks the user to log in, register or cancel, and forwards each choice
 * to the owning RegistrationView. Login and Register switch it to the matching view, while Cancel
 * records an analytics event and pops the screen. All labels come from Config's language strings.
 * Its measure pass gives the three horizontal buttons a common width, and addInfo can append an
 * explanatory section below the buttons.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

class ChooseView extends LinearLayout implements OnClickListener {
    private final RegistrationView registrationView;

    private final Button loginButton;
    private final Button registerButton;
    private final Button cancelButton;

    ChooseView(Context context, RegistrationView registrationView) {
        super(context);
        this.registrationView = registrationView;

        setOrientation(LinearLayout.VERTICAL);

        TextView richTextField = new TextView(context);
        richTextField.setText(Config.getString(Defines.LANG, "text.login_or_register"));
        richTextField.setTextColor(Color.WHITE);

        addView(richTextField);
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        loginButton = new Button(context);
        loginButton.setText(Config.getString(Defines.LANG, "label.login"));
        loginButton.setOnClickListener(this);
        buttonLayout.addView(loginButton);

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
     * Appends a bold heading and a body text, both parsed as HTML, after the button row; each call
     * adds another copy.
     */
    void addInfo() {
        TextView info = new TextView(getContext());
        info.setText(Html.fromHtml("<b>" + Config.getString(Defines.LANG, "text.account_why") + "</b>"));
        info.setTextColor(Color.WHITE);

        addView(info);
        TextView updateInfo = new TextView(getContext());
        updateInfo.setText(Html.fromHtml(Config.getString(Defines.LANG, "text.account_why_update")));
        updateInfo.setTextColor(Color.WHITE);

        addView(updateInfo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
        setButtonWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes the largest of the login button's current width and the other two buttons' measured
     * widths, then applies it to all three. For example, widths of 80, 120 and 100 give all three
     * buttons 120.
     */
    private void setButtonWidth() {
        loginButton.getMeasuredWidth();
        int maxWidth = loginButton.getWidth();
        if (cancelButton.getMeasuredWidth() > maxWidth) {
            maxWidth = cancelButton.getMeasuredWidth();
        }
        if (registerButton.getMeasuredWidth() > maxWidth) {
            maxWidth = registerButton.getMeasuredWidth();
        }
        loginButton.setWidth(maxWidth);
        cancelButton.setWidth(maxWidth);
        registerButton.setWidth(maxWidth);

    }

    @Override
    public void onClick(View source) {
        if (source == loginButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        } else if (source == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        } else if (source == cancelButton) {
            // The event is queued before the screen is popped; popScreen gets false here, the same
            // as in LoginRetryView's cancel.
            AnalyticsQueue.put("login_or_register.cancel", null);

            registrationView.popScreen(false);

        }
    }

}
