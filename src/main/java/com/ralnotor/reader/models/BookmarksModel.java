/*
 * Keeps bookmarks both in a SQLite table and in memory, and renders them as an HTML list with
 * jump, edit and delete links. initModel must run before any other method, because items and
 * bookmarks stay null until it loads every row. After that, delete and addBookmark write to the
 * database first and then update the hashtable (lookup by uid) and the list (display order). Each
 * call opens its own OpenHelper and database and closes both in a finally block, ignoring any
 * exception thrown while closing.
 */
package com.ralnotor.reader.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class BookmarksModel {
	private Hashtable<Integer, Bookmark> items;
	private ArrayList<Bookmark> bookmarks;
	private final String dbName = Defines.DATABASE_NAME + "-Bookmarks";

	/**
	 * Version 1 helper: onCreate creates the bookmarks table when the file is first created, and
	 * onUpgrade does nothing.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		 
	    OpenHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	public BookmarksModel() {
	}
	public void initModel() {
		items = new Hashtable<Integer, Bookmark>();
		bookmarks = new ArrayList<Bookmark>();
		String query = "SELECT id, title, value FROM bookmarks";
		OpenHelper openHelper = null;
		SQLiteDatabase readableDatabase = null;
		Cursor cursor = null;
		try {
			openHelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
			// getWritableDatabase creates the file and runs onCreate when it doesn't exist yet, so
			// the first load on a fresh install yields empty collections.
			readableDatabase = openHelper.getWritableDatabase();
			cursor = readableDatabase.rawQuery(query, null);			
			while (cursor.moveToNext()) {
				Bookmark b = new Bookmark();
				b.uid = cursor.getInt(0);			
				b.title = cursor.getString(1);
				b.data = cursor.getBlob(2);
				items.put(b.uid, b);
				bookmarks.add(b);
			}
		} finally {
			if (null != cursor) {
				 try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			if (null != readableDatabase) {
				 try {
					readableDatabase.close();
				} catch (Exception e) {
				}
			}
			
			if (null != openHelper) {
				try {
					openHelper.close();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Returns the removed bookmark's title, or null when uid was never loaded, in which case the
	 * database is not touched. The in-memory entries are removed only after the transaction ends,
	 * so if the delete throws, both collections keep the bookmark.
	 */
	public String delete(int uid) {
		Bookmark b = items.get(uid);
		String res = null;
		if (b != null) {
			res = b.title;
			OpenHelper openHelper = null;
			SQLiteDatabase writableDatabase = null;
			try {
				openHelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
				writableDatabase = openHelper.getWritableDatabase();
				writableDatabase.beginTransaction();
				writableDatabase.delete("bookmarks", "id=" + uid, null);
				writableDatabase.setTransactionSuccessful();
				writableDatabase.endTransaction();
				items.remove(uid);
				bookmarks.remove(b);
			} finally {
				if (null != writableDatabase) {
					 try {
						 writableDatabase.close();
					} catch (Exception e) {
					}
				}
				
				if (null != openHelper) {
					try {
						openHelper.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return res;
	}
	
	public Bookmark getBookmark(int nodeid) {		
		return items.get(nodeid);
	}
	
	/**
	 * A uid already loaded counts as an edit: only the title column is written, while the stored
	 * object takes both title and data from b and stays the one held in the collections. A new uid
	 * inserts id, title and data and adds b itself to both collections. A null b does nothing.
	 */
	public void addBookmark(Bookmark b) {
		if (b != null) {
		    int uid = b.uid;
			OpenHelper openHelper = null;
			SQLiteDatabase writableDatabase = null;
			try {
				openHelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
				writableDatabase = openHelper.getWritableDatabase();
				writableDatabase.beginTransaction();
				if (items.containsKey(uid)) {
					ContentValues values = new ContentValues();
					values.put("title", b.title);
					writableDatabase.update("bookmarks", values,"id=" + uid, null);	
					
					Bookmark book = items.get(uid);
					book.data = b.data;
					book.title = b.title;
				} else {
					ContentValues values = new ContentValues();
					values.put("id", uid);
					values.put("title", b.title);
					values.put("value", b.data);
					writableDatabase.insert("bookmarks", null, values);				
					items.put(uid, b);
					bookmarks.add(b);
				}				
				writableDatabase.setTransactionSuccessful();
				writableDatabase.endTransaction();
			} finally {
				if (null != writableDatabase) {
					 try {
						 writableDatabase.close();
					} catch (Exception e) {
					}
				}
				
				if (null != openHelper) {
					try {
						openHelper.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	private final String CREATE_TABLE = "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY,title TEXT,value BLOB)";
	
	/**
	 * Title div width: the view width minus two icon widths (def << 1), divided by baseFont, minus
	 * a 25 * baseFont margin. Example: a 1080 px view, def 54 and baseFont 2 give (1080 - 108) / 2
	 * - 50 = 436.
	 */
	public int getDivWidth(float baseFont) {
		 int def = Utils.dp2px(36f / baseFont);
		 return (int)((Manager.getInstance().getViewManager().getWidth() - (def << 1))/ baseFont - 25 * baseFont);
	}

	/**
	 * Returns an empty string when there are no bookmarks. Each row links the title to
	 * jump_uid_<uid> and the two icons to edit_uid_<uid> and delete_uid_<uid>, so the action and
	 * uid are carried in the href; icons use the same def width as getDivWidth. The page defines
	 * changeSize, which sets the width of every element with a given name, such as the 'ellipse'
	 * title divs.
	 */
	public String getHTML(float baseFont) {
		StringBuilder text = new StringBuilder();
		int size = bookmarks.size();
		int def = Utils.dp2px(36f / baseFont);
		int width = getDivWidth(baseFont);
		if (size > 0) {
			text.append("<html><head>" + HTMLMediator.getCSSPath() + 
					"<script type=\"text/javascript\" language=\"JavaScript\">function changeSize(name, size){var elements = document.getElementsByName(name);for (var i = 0; i < elements.length; i++)elements[i].style.width=size;}</script>" +
			"</head><body class='bookmarkbody' width='100%'>");
			text.append("<table class='bookmarks'>");
			Bookmark b;
			for (int i = 0; i < size; ++i) {
				b = bookmarks.get(i);
				text.append("<tr><td class='bookmarks'>");
				text.append("<div class='ellipse' name='ellipse' style='width:" + width + "'>");		
				
				text.append("<a href='jump_uid_")
				.append(b.uid)
				.append("'>")
				.append(b.title)
				.append("</a></div>");
				
				text.append("</td><td class='bookmark_icons'>");
				text.append("<a class='image_link' href='edit_uid_")
				.append(b.uid)
				.append("'><img name='bookmar_image_button' src='file:///android_asset/bookmark_edit.png' width='" + def + "'></a>");
				text.append("<a class='image_link' href='delete_uid_")
				.append(b.uid)
				.append("'><img class='bookmar_image_button' src='file:///android_asset/bookmark_delete.png' width='" + def + "'></a>");
				text.append("</td></tr>");
			}
			text.append("</table></body></html>");
		}
		return text.toString();
	}
	
	public boolean isEmpty() {
		return bookmarks.isEmpty();
	}
}
