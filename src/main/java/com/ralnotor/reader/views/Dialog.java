package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

/**
 * This class is a subclass of android.app.Dialog.
 */
public class Dialog extends android.app.Dialog {

	/**
	 * This Dialog's constructor.
	 * @param context the application's environment.
	 */
	public Dialog(Context context) {
		super(context);
	}

	/**
	 * This method is called when the Search button is pressed. If a database is open,
	 * jumps to its "INDEX" bookmark and dismisses this Dialog.
	 *  @return true
	 */
	@Override
	public boolean onSearchRequested() {
		// When no database is open, nothing happens, but the search key is still reported as
		// handled.
		if (CGDB.getInstance() != null) {
			int bkm = CGDB.getInstance().getBookmark("INDEX");
			JumpLink jl = new JumpLink(CGDB.getInstance(), bkm);
			Manager.getInstance().jump(jl);
			dismiss();
		}
		return true;
	}
	
	/**
	 * Set the screen content to an explicit view. This view is placed directly into the window's view hierarchy. It can itself be a complex view hierarchy.
	 * @param view	The desired content to display.
	 */
	@Override
	public void setContentView(View view) {
		// Every content view gets 10 px padding on all sides, replacing any padding it had.
		view.setPadding(10, 10, 10, 10);
		super.setContentView(view);
	}
	
	/**
	 * Set the screen content to an explicit view. This view is placed directly into the window's view hierarchy. It can itself be a complex view hierarchy.
	 * @param view	The desired content to display.
	 * @param params	Layout parameters for the view.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setPadding(10, 10, 10, 10);
		super.setContentView(view, params);
	}
}
