/*
 * Handles jumps to the bookmarks link. Without a parameter it shows the bookmark list as HTML in a
 * web view, or an alert when there are none. "add" opens the bookmark dialog for the page held in
 * the manager's storage, and "edit" opens it for an existing uid. The list, model, dialog and
 * dialog view are built lazily by getters and dropped by contextReset. Clicks in the list are
 * matched by regex to jump, edit or delete by uid. updateList and updateDialog record what is on
 * screen so resize callbacks update only that.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.models.BookmarksModel;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.BookmarkDialog;
import com.ralnotor.reader.views.Dialog;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarksMediator extends Mediator implements SizeChangeListener {

	public static final String BOOKMARKS = "bookmarks";
	/**
	 * Values of a bookmarks link's first string parameter; with no parameter the list is shown.
	 */
	public static final String PARAM_ADD = "add";
	public static final String PARAM_EDIT = "edit";
	private final Manager manager;
	private final CGDB database;
	private final Hashtable<String, Integer> linksMap;
	private WebView bookmarkList;
	private BookmarksModel model;
	private ViewPosition position;
	private Dialog dialog;
	private BookmarkDialog bookmarkDialog;
	private boolean updateList;
	private boolean updateDialog;
	
	public BookmarksMediator(Manager mngr, CGDB db, Hashtable<String, Integer> linksMap) {
		this.manager = mngr;
		this.manager.addSizeChangeListener(this);
		this.database = db;
		this.linksMap = linksMap;
	}

	@Override
	public void init() {
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		// Cleared on every jump, including ones not for this mediator, so resizes stop updating
		// views that are no longer shown.
		updateList = false;
		updateDialog = false;
		if (!checkLink(link))
			return false;

		jumpState.handled = true;

		String param = link.getStringAt(0);

		if (param == null) {
			AnalyticsQueue.put("bookmarks.view", null);
			// With no bookmarks, an alert replaces the list and its OK button clears the manager's
			// last jump.
			if (getBookmarksModel().isEmpty()) {

				AlertDialog.Builder builder = AlertFactory.getFactory(manager
						.getContext());

				builder.setMessage("No bookmarks have been created yet.")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										manager.setLastJump(null);
									}
								});
				builder.create().show();
				jumpState.exclusive = true;

			} else {
				updateList = true;
				getList().loadDataWithBaseURL("",
						getBookmarksModel().getHTML(getList().getScale()),
						"text/html", "UTF-8", "");
				manager.setView(getViewPosition());
				manager.setHistoryName("Bookmarks");
			}
		} else if (param.equals(PARAM_ADD)) {
			updateDialog = true;
			// The bookmark targets the page link in the manager's storage. A bookmark already
			// saved under that vertex's unique id is reused. Otherwise a new one gets the uid, the
			// default title and the serialized link.
			JumpLink storageLink = manager.getLinkFromStorage();
			CGVertex vertex = new CGVertex(database, storageLink.getId());
			Bookmark bookmark = getBookmarksModel().getBookmark(vertex.unique_id);
			String label = getBookmarkDefaultTitle();
			if (bookmark == null) {
				bookmark = new Bookmark();
				bookmark.uid = vertex.unique_id;
				bookmark.title = label;
				bookmark.data = storageLink.getSerialized();
			}
			Dialog d = getDialog();
			BookmarkDialog bd = getBookmarkDialog(d);
			bd.addBookmark(bookmark);
			// The label is the default title even when an existing bookmark was found.
			bd.setLabel(label);
			d.setContentView(bd);
			d.show();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("label", label);
			AnalyticsQueue.put("context_bar.add_bookmark", params);
			jumpState.exclusive = true;
		} else if (param.equals(PARAM_EDIT)) {
			AnalyticsQueue.put("bookmarks.edit", null);
			updateDialog = true;
			updateList = true;
			// The uid comes from the second link parameter, appended by edit().
			int uid = link.getIntegerAt(1);
			Bookmark bookmark = getBookmarksModel().getBookmark(uid);
			Dialog d = getDialog();
			BookmarkDialog bd = getBookmarkDialog(d);
			bd.editBookmark(bookmark);
			d.setContentView(bd);
			d.show();
			jumpState.exclusive = true;
		}

		return true;
	}

	@Override
	public void postLowLevelJump() {
	}

	/**
	 * Drops all cached views and the model so the getters rebuild them against the new context;
	 * the list and the dialog no longer show, so resize callbacks leave them alone.
	 */
	@Override
	public void contextReset() {
		updateList = false;
		updateDialog = false;
		position = null;
		bookmarkList = null;
		model = null;
		bookmarkDialog = null;
		dialog = null;
	}

	/**
	 * Takes a string vertex's text, or a reference vertex's target text, and strips tags;
	 * "<b>Dose</b>" becomes "Dose". Other value types give "".
	 */
	private String getBookmarkDefaultTitle() {
		String title = "";
		CGVertex vertex = new CGVertex(database,
				manager.getLinkFromStorage().getId());
		if (vertex.getValueType().equals("string")) {
			title = vertex.toString();
		} else if (vertex.getValueType().equals("reference")) {
			CGVertex vx = new CGVertex(database, vertex.value);
			title = vx.toString();
		}
		if (title != null) {
			title = title.replaceAll("<.+?>", "");
		}
		return title;
	}

	private boolean checkLink(JumpLink link) {

		int id = link.getId();

		return id == linksMap.get(BOOKMARKS);

	}

	private ViewPosition getViewPosition() {

		if (position == null) {
			position = new ViewPosition(getList(), ViewPosition.EXPAND);
		}

		return position;

	}

	private WebView getList() {

		if (bookmarkList == null) {
			bookmarkList = new RALNOTORWebView(manager.getContext());
			bookmarkList.getSettings().setJavaScriptEnabled(true);
			bookmarkList.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			bookmarkList.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps the WebView from loading the URL even when no pattern
					// matches. An exception, such as a number too large for Integer, returns false
					// and lets the WebView load the URL.
					boolean opened = true;
					if (url.startsWith("id://reader.example/"))
						url = url.substring("id://reader.example/"
								.length());

						try {
							Pattern pattern = Pattern
									.compile("jump_uid_(\\d+)");
							Matcher matcher = pattern.matcher(url);
							if (matcher.matches()) {
								jump(Integer.valueOf(matcher.group(1)));
							}
							matcher = Pattern.compile("edit_uid_(\\d+)")
									.matcher(url);
							if (matcher.matches()) {
								edit(Integer.valueOf(matcher.group(1)));
							}
							matcher = Pattern.compile("delete_uid_(\\d+)")
									.matcher(url);
							if (matcher.matches()) {
								delete(Integer.valueOf((matcher.group(1))));
							}
								
						} catch (Exception e) {
							opened = false;

						}
					
					return opened;
				}
			});
		}
		return bookmarkList;
	}
	
	private BookmarksModel getBookmarksModel() {
		if (model == null) {
			model = new BookmarksModel();
			model.initModel();
		}
		return model;
	}
	
	private Dialog getDialog() {
		if (dialog == null)
			dialog = new Dialog(manager.getContext());
		return dialog;
	}

	private BookmarkDialog getBookmarkDialog(Dialog d) {
		if (bookmarkDialog == null) {
			bookmarkDialog = new BookmarkDialog(manager.getContext(), getBookmarksModel(), d);
			bookmarkDialog.addChangeListener(this);
		}
		return bookmarkDialog;
	}

	private void jump(int uid) {
		// model is used directly; the list that calls this is only built after getBookmarksModel
		// created it.
		Bookmark bookmark = model.getBookmark(uid);
		JumpLink link = new JumpLink(database, bookmark.data);
		// The target id is recomputed from the uid; the serialized data supplies the rest of the
		// link.
		link.setId(database.convertUidToId(uid));
		manager.jump(link);
	}

	private void edit(int uid) {
		// Goes through a jump so lowLevelJump handles the uid as a PARAM_EDIT link.
		JumpLink link = HTMLMediator.HTMLController.getLink("reader://bookmarks/edit");
		link.append(uid);
		manager.jump(link, false);
	}

	/**
	 * Asks for confirmation. On yes it deletes the bookmark, logs its label if one is returned and
	 * reloads the list. If that emptied the model, the same builder shows a notice.
	 */
	private void delete(final int uid) {
		final AlertDialog.Builder builder = AlertFactory.getFactory(manager.getContext());
		builder.setMessage("Delete the bookmark?")
				.setCancelable(false)
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String label = getBookmarksModel().delete(uid);
								if(label != null) {
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("bookmark_label", label);									
									AnalyticsQueue.put("bookmarks.delete", params);
								}
								refresh();
								if (getBookmarksModel().isEmpty()) {

									// The builder is reused, so the negative button is cleared to
									// leave only OK.
									builder.setMessage(
											"No bookmarks have been created yet.")
											.setCancelable(false)
											.setPositiveButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
														}
													})
											.setNegativeButton(null, null);

									builder.create().show();

								}
							}
						});
		builder.create().show();
	}	
	
	/**
	 * Reloads the whole list HTML at the current scale, for example after a delete.
	 */
	public void refresh() {
		getList().loadDataWithBaseURL("",
				getBookmarksModel().getHTML(getList().getScale()),
				"text/html", "UTF-8", "");

	}

	@Override
	public void sizeChanged(int newWidth, int newHeight) {
		if (updateList) {
			// model is read directly; updateList is only set after getBookmarksModel has created
			// it, and contextReset clears it when it drops the model.
			getList().loadUrl(
					"javascript:changeSize('ellipse',"
							+ model.getDivWidth(getList().getScale()) + ")");
		}
		if (updateDialog) {
			// Reached only while the dialog is shown, so the getters return the existing dialog.
			getBookmarkDialog(getDialog()).refreshLayoutParams();
		}
	}

	@Override
	public void buttonSizeChanged(int newWidth) {
		if (updateList) {
			// Converts the pixel width to page units. Example: 120 px at scale 1.5 gives 80.
			int width = (int)(newWidth / getList().getScale());
			getList().loadUrl(
					"javascript:changeSize('bookmar_image_button',"
							+ width + ")");
		}
	}
}
