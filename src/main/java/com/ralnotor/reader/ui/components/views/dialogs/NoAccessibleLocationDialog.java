/*
 * Modal notice shown when the stored data location can no longer be reached, offering to continue
 * or quit. The Reader activity is both the context and the dismiss listener, so closing the dialog
 * with OK hands control back to it. Exit ends the process before any dismiss happens. Nothing is
 * displayed while Config reports an error state.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.Dialog;

public class NoAccessibleLocationDialog extends Dialog implements View.OnClickListener {

    private final Button okButton;
    private final Button exitButton;

    /**
     * Built once when the class is first loaded, so the short name and the location path are read
     * from Config and UpdateTab at that moment and are not refreshed for dialogs created later.
     */
    private static final String MESSAGE = "The files for " + Config.getString("reader", "shortname")
            + " were previously stored at " + UpdateTab.getRealUpdateName() + ".  This location is no longer accessible."
            + "  Would you like to continue anyway?";

    public NoAccessibleLocationDialog(Reader context) {
        super(context);
        this.setOnDismissListener(context);
        setTitle("Information");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(context);

        messageView.setText(MESSAGE);
        messageView.setTextColor(Color.WHITE);
        layout.addView(messageView);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        okButton = new Button(context);
        okButton.setText("OK");
        okButton.setOnClickListener(this);
        buttonRow.addView(okButton);
        exitButton = new Button(context);
        exitButton.setText("Exit");
        exitButton.setOnClickListener(this);
        buttonRow.addView(exitButton);
        layout.addView(buttonRow);

        setContentView(layout);
    }

    @Override
    public void show() {
        // Skipping super.show() leaves the dialog hidden, and the Reader's dismiss listener is
        // never called for it.
        if (!Config.isError()) {
            super.show();
        }
    }

    @Override
    public void onClick(View source) {
        if (source == exitButton) {
            // System.exit stops the process here, so the dismiss below only runs for the OK
            // button.
            System.exit(0);
        }
        dismiss();
    }

}
