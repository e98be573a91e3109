/*
 * Shows a content-update prompt with an update button and a cancel button stacked vertically, and
 * logs analytics events for the prompt, the update and the cancel. Pressing update in quit mode
 * runs CDS.getInstance().update(true) on a background thread and then wakes the object given to
 * setSyncObject. Without quit mode, if a links map is set, it jumps to the link stored under
 * "check_for_updates". The click, cancel and dismiss paths each re-enable jumping in Manager. A
 * cancel in quit mode ends the whole process.
 */
package com.ralnotor.reader.cds.dialogs;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.DialogManager;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.Dialog;

import java.util.Hashtable;

public class UpdateNotifierDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener{
	private final LinearLayout layout;
	private final Button updateButton;
	private final Button cancelButton;
	private Hashtable<String,Integer> linksMap = null;
	private boolean quitOnCancel;
	private Object sync;

	public UpdateNotifierDialog(Reader con) {
		super(con);
		setOnDismissListener(con);
		quitOnCancel = false;
		layout = new LinearLayout(con);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		setTitle(Config.getString(Defines.LANG, "text.update_available"));
		
		updateButton = new Button(con);
		updateButton.setText(Config.getString(Defines.LANG, "label.update_now"));
		updateButton.setOnClickListener(this);
		cancelButton = new Button(con);
		// quitOnCancel was set false just above, so the cancel label is used here; setQuitOnCancel
		// later removes the button rather than relabelling it.
		if (quitOnCancel) {
			cancelButton.setText(Config.getString(Defines.LANG, "label.quit"));
		} else {
			cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
		}
		cancelButton.setOnClickListener(this);
		layout.addView(updateButton);
		layout.addView(cancelButton);
		// Back cancels the dialog and reaches onCancel through the listener set below, but touches
		// outside the dialog do not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		setOnCancelListener(this);
		// If the platform title view exists, it may wrap and is centred, so a long localized title
		// shows in full.
		TextView v = (TextView)findViewById(android.R.id.title);
		if (v != null) {
			v.setSingleLine(false);
			v.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * A caller can wait on this object, and the update thread notifies it once CDS.update returns.
	 */
	synchronized public void setSyncObject(Object sync) {
		this.sync = sync;
	}

	public void setLinksMap(Hashtable<String,Integer> linksMap) {
		this.linksMap = linksMap;
	}

	/**
	 * The parent checks stop the button being removed or added twice; Android's addView throws if
	 * the view already has a parent. Re-adding puts it after the update button.
	 */
	public void setQuitOnCancel(boolean quit) {
		quitOnCancel = quit;
		LinearLayout parent = (LinearLayout)cancelButton.getParent();
		if (quitOnCancel) {
			if (parent != null) {
				layout.removeView(cancelButton);
			}
		} else {
			if (parent == null) {
				layout.addView(cancelButton);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Runs for either button before the branch.
		Manager.getInstance().enableJump(true);
		CDS.getInstance().setUpdating(false);
		if(v == updateButton) {
			AnalyticsQueue.put("content_update.update_now", null);
			if (quitOnCancel) {
				// The update runs off the UI thread. Clearing sync after notify means waiters are
				// woken only once.
				Thread backgroundThread = new Thread(new Runnable() {
					public void run() {
						CDS.getInstance().update(true);
						if (sync != null) {
							synchronized(sync) {
								sync.notify();
							}
							sync = null;
						}
					}
				});
				backgroundThread.start();
			} else if (linksMap != null) {
				// The map must hold "check_for_updates", because intValue on a missing entry
				// throws.
				JumpLink l = new JumpLink(null,linksMap.get("check_for_updates").intValue());		
				l.append(1);
				Manager.getInstance().jump(l, false);
			}
		} else if (v == cancelButton) {
			AnalyticsQueue.put("content_update.cancel", null);
		}
		// This calls the superclass dismiss directly, because enableJump already ran at the top.
		super.dismiss();
	}

	@Override public void dismiss() {
		Manager.getInstance().enableJump(true);
		super.dismiss();
	}

	@Override
	public void show() {
		// When the activity is finishing, nothing is logged or registered and the dialog is not
		// shown.
		if (!Manager.getInstance().getContext().isFinishing()) {
			AnalyticsQueue.put("content_update.prompt", null);
			DialogManager.registerDialog(this);
			super.show();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		AnalyticsQueue.put("content_update.cancel", null);
		CDS.getInstance().setUpdating(false);
		// System.exit does not return, so enableJump below runs only outside quit mode.
		if (quitOnCancel) {
			System.exit( 0 );
		}
		Manager.getInstance().enableJump(true);
	}
}
