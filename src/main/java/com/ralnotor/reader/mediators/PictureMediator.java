/*
 * Shows a picture from the data graph in a zoomable web view, or shows an error dialog when images
 * can't be displayed. checkLink accepts an id in range whose first parameter is not "node" and
 * whose vertex has a 'data' child. lowLevelJump then checks that the image database is installed
 * and that image support is on. If so, it builds a page whose img src is a content URI made from
 * the package name and the data child's value plus one.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.RALNOTORWebView;

public class PictureMediator extends Mediator{
	private final Manager manager;
	private final CGDB data_base;
	private final boolean supportImg;
	private AlertDialog alertDialog;
	private ViewPosition viewPosition;
	private WebView html;

	public PictureMediator(Manager manager, CGDB db, boolean supportImg) {
		this.manager = manager;
		this.data_base = db;
		this.supportImg = supportImg;
	}
	
	@Override
	public void init() {
		contextReset();
	}

	/**
	 * Error cases mark the jump handled and exclusive but return false; only a shown image returns
	 * true. For example, a data child with value 4 gives a URI ending in /5.
	 */
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		boolean handledInThisMediator = false;
		int id = link.getId();
		if(checkLink(link)){
			// The web view is dropped on each accepted jump, so getWebView builds a new one for
			// this picture.
			html = null;
			jumpState.handled = true;
			CGCursor c = null;
				if(!data_base.isImageDatabaseInstalled()){
					jumpState.exclusive = true;
					AlertDialog dialog = getAlertDialog();
					dialog.setTitle("Error");
					dialog.setMessage("Image Database Not Installed.");
					dialog.show();
				} else if (!supportImg) {
					jumpState.exclusive = true;
					AlertDialog dialog = getAlertDialog();
					dialog.setTitle("Error");
					dialog.setMessage("This application does not contain images. If you believe this message is being displayed in error, please visit www.app-support.example/support");
					dialog.show();
				}
				else{
					c = new CGCursor(data_base, id);
					c.goToFirstChild("data");
					String data="<html><body><img src='content://" + Reader.PACKAGE_NAME + "/" + (c.getVertex().value+1)+ "' ></body></html>";
					getWebView().loadDataWithBaseURL("", data, "text/html","utf-8",null);
					manager.setView(getViewPosition());
					manager.setHistoryName(new CGVertex(data_base, id).toString());
					handledInThisMediator = true;
				}
		}
		return handledInThisMediator;
	}

	@Override
	public void postLowLevelJump() {}

	@Override
	public void contextReset() {
		alertDialog     = null;
		viewPosition    = null;
		html      = null;
	}

	private boolean checkLink(JumpLink link) {
		boolean ok = false;
		int id = link.getId();
		// Ids outside 1..vertex count are rejected before any cursor is built.
		if(id>0 && id<=data_base.getVertexCount()){
			ok = ! ((link.hasParameters() && link.getStringAt(0)!=null 
							&& link.getStringAt(0).equals("node")))
					&& new CGCursor(data_base, id).goToFirstChild("data");
			
		}
		return ok;
	}
	
	private AlertDialog getAlertDialog(){
		if(alertDialog==null){
			alertDialog = AlertFactory.getFactory(manager.getContext()).create();
			alertDialog.setCanceledOnTouchOutside(true);
		}
		return alertDialog;
	}
	
	private ViewPosition getViewPosition() {
		if(viewPosition==null){
			viewPosition = new ViewPosition(getWebView(), ViewPosition.EXPAND);
		}
		// setField runs on every call because lowLevelJump nulls the web view, so the cached
		// position would otherwise still hold the old one.
		viewPosition.setField(getWebView());
		return viewPosition;
	}
	
	private WebView getWebView(){
		if(html==null){
			html = new RALNOTORWebView(manager.getContext());
			html.getSettings().setBuiltInZoomControls(true);
		}
		return html;
	}
}
