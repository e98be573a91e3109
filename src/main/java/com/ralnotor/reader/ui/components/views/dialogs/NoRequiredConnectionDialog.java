/*
 * Blocking notice shown when a required internet connection is missing, with a localized message
 * and Retry and Exit buttons stacked vertically. The Reader activity listens for dismissal, so
 * Retry only closes the dialog and leaves the next step to that listener. Exit terminates the
 * process, and nothing is shown while Config reports an error.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.utils.Config;

public class NoRequiredConnectionDialog extends Dialog implements View.OnClickListener {

    private final Button retryButton;
    private final Button exitButton;

    private static final String TITLE = "Connection";

    public NoRequiredConnectionDialog(Reader context) {
        super(context);
        this.setOnDismissListener(context);
        setTitle(TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(context);
        messageView.setText(Config.getString(Defines.LANG, "error.internet_unavailable"));
        messageView.setTextColor(Color.WHITE);
        layout.addView(messageView);

        retryButton = new Button(context);
        retryButton.setText("Retry");
        retryButton.setOnClickListener(this);
        layout.addView(retryButton);
        exitButton = new Button(context);
        exitButton.setText("Exit");
        exitButton.setOnClickListener(this);
        layout.addView(exitButton);

        setContentView(layout);
    }

    @Override
    public void show() {
        if (!Config.isError()) {
            super.show();
        }
    }

    @Override
    public void onClick(View source) {
        if (source == exitButton) {
            // Exit never reaches dismiss, so the Reader listener gets no callback; any other
            // button closes the dialog and notifies it.
            System.exit(0);
        }
        dismiss();
    }
}
