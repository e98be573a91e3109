/*
 * Builds alert dialog builders that treat the search key as a shortcut: it jumps to the JumpLink
 * built from the "INDEX" bookmark and then dismisses the dialog.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class AlertFactory {

	public static synchronized AlertDialog.Builder getFactory(Context context) {
		return new AlertDialog.Builder(context)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							int index = CGDB.getInstance().getBookmark("INDEX");
							JumpLink link = new JumpLink(CGDB.getInstance(),
									index);
							Manager.getInstance().jump(link);

							dialog.dismiss();
							return true;
						}

						// Other keys return false so the dialog handles them as usual.
						return false;
					}
				});
	}
}
