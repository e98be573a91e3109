/*
 * Shows footnote and popup vertices in a dialog. checkLink accepts an id in 1..vertex count whose
 * vertex type is "footnote" or "popup", and makeFootnotes loads that vertex's text as HTML into a
 * web view wrapped in a scroll view. lowLevelJump returns false even when it shows the dialog and
 * marks the jump exclusive instead. The dialog, scroll view and web view are built lazily and
 * dropped together by contextReset.
 */
package com.ralnotor.reader.mediators;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.Dialog;
import com.ralnotor.reader.views.RALNOTORWebView;

public class PopupMediator extends Mediator {
	private final CGDB database;
	private WebView webView;
	private Dialog dialog;
	private ScrollView scrollView;

	public PopupMediator(CGDB database){
		this.database = database;
	}

	@Override
	public void contextReset() {
		webView    = null;
		dialog     = null;
		scrollView = null;
	}

	@Override
	public void init() {
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		if(checkLink(link.getId())){
			jumpState.exclusive = true;
			// Loading first creates the web view, which getDialog then places inside the scroll
			// view on first use.
			makeFootnotes(link.getId());
			getDialog().show();
		}
		return false;
	}

	private boolean checkLink(int id) {
		boolean ok = false;

		if(id>0 && id<=database.getVertexCount()){
			CGVertex v = new CGVertex(database, id);
			String type = v.getVertexType();
			if(type.equals("footnote") || type.equals("popup")){
				ok = true;
			}
		}
		return ok;
	}

	private WebView getFootnoteView(){
		if(webView==null){
			Context c = Manager.getInstance().getContext();
			// The height is wrap_content, so the scroll view is laid out again whenever loaded
			// content changes the web view's size.
			webView = new RALNOTORWebView(c){
				@Override
				protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
					super.onSizeChanged(width, height, oldWidth, oldHeight);
					if(scrollView!=null){
						scrollView.requestLayout();
					}
				}
			};
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return webView;
	}

	private Dialog getDialog(){
		if(dialog==null){
			dialog = new Dialog(Manager.getInstance().getContext());
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Footnotes");
			scrollView = new ScrollView(Manager.getInstance().getContext());
			scrollView.addView(getFootnoteView());
			dialog.setContentView(scrollView);

			// webView is non-null here because getFootnoteView ran just above; links inside the
			// popup go through HTMLMediator's controller, which is given this dialog.
			HTMLMediator.HTMLController controller = new HTMLMediator.HTMLController();
			controller.setDialog(dialog);
			webView.setWebViewClient(controller);
		}
		return dialog;
	}

	private void makeFootnotes(int id) {
		String footnotes = new CGVertex(database, id).toString();
		getFootnoteView().loadDataWithBaseURL("", footnotes, "text/html", "UTF-8", null);
	}
}
