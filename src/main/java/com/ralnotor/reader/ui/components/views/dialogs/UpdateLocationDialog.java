/*
 * Lets the user pick where update data is kept, using form fields supplied by UpdateTab plus an
 * Ok/Cancel bar. On Ok, a changed choice is saved on a background thread through
 * UpdateTab.saveOptions, which is handed a progress dialog. When that progress dialog is
 * dismissed, this dialog dismisses itself, which in turn notifies the Reader activity.
 * quietDismiss closes the dialog without that notification, and every button click ends by asking
 * UpdateTab to create the required directories.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.Dialog;

public class UpdateLocationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * The Reader, kept so quietDismiss can restore it after detaching it.
     */
    private final DialogInterface.OnDismissListener listener;
    private final UpdateTab tab;
    /**
     * Horizontal, non-cancelable progress passed to saveOptions; its own dismissal is routed to
     * onDismiss below.
     */
    private final ProgressDialog dialog;

    private Button okBtn;
    private Button cancelBtn;
    private LinearLayout optionsBar;

    public UpdateLocationDialog(Reader context, UpdateTab tab) {
        super(context);
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this);

        listener = context;
        this.setOnDismissListener(listener);

        setTitle("Data Location");
        this.tab = tab;
        makeView(context);
    }

    /**
     * Detaches the listener for the duration of dismiss so the Reader gets no callback, then
     * reattaches it so later dismissals are reported again.
     */
    public void quietDismiss() {
        setOnDismissListener(null);
        dismiss();
        setOnDismissListener(listener);
    }

    @Override
    protected void onStart() {
        tab.checkUpdateField();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dismiss();
    }

    @Override
    public void show() {
        if (!Config.isError()) {
            super.show();
        }
    }

    @Override
    public void onClick(View source) {
        try {
            if (source == okBtn) {
                final int checked = tab.getCheckedRadioButton();

                // When data already lives on storage, moving it to a new location runs saveOptions
                // off the UI thread, and picking the current location again just closes. Otherwise
                // the choice is only recorded.
                if (UpdateTab.isUpdateOnStorage()) {
                    int currentOption = UpdateTab.getUpdateLocation();
                    if (checked != currentOption) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                tab.saveOptions(checked, dialog);
                            }
                        }).start();
                    } else {
                        dismiss();
                    }
                } else {
                    UpdateTab.setUpdateLocation(checked);
                    dismiss();
                }
            } else if (source == cancelBtn) {
                dismiss();
            }
        } finally {
            // Runs for every click, Ok or Cancel, on the UI thread right after the save thread is
            // started rather than after it finishes.
            UpdateTab.createRequiredDirectories();
        }
    }

    private void makeView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        tab.getFields(context, layout);
        getOptionsBar(context);
        // getOptionsBar has just filled optionsBar, so this check always passes here.
        if (optionsBar != null) {
            layout.addView(optionsBar);
        }
        this.setContentView(layout);
    }

    private LinearLayout getOptionsBar(Context context) {
        if (optionsBar != null) {
            return optionsBar;
        }
        optionsBar = new LinearLayout(context);
        optionsBar.setOrientation(LinearLayout.HORIZONTAL);
        optionsBar.setGravity(Gravity.CENTER);

        okBtn = new Button(context);
        okBtn.setText("Ok");
        okBtn.setOnClickListener(this);
        optionsBar.addView(okBtn);

        cancelBtn = new Button(context);
        cancelBtn.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelBtn.setOnClickListener(this);
        optionsBar.addView(cancelBtn);

        return optionsBar;
    }

}
