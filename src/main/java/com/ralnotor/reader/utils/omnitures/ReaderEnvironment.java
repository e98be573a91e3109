package com.ralnotor.reader.utils.omnitures;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Global analytics variables that AnalyticsQueue adds to every event. The map is synchronized;
 * iterate it inside synchronized (variables).
 */
public class ReaderEnvironment {

	public static final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<String, Object>());

	/** Keys of the user attributes put by the last updateUserAttributes. */
	private static final Set<String> userAttributeKeys = new HashSet<String>();

	/**
	 * Records the launch time, the app version and, once the content is initialized, the content
	 * database version.
	 */
	public static void refresh(boolean launch, boolean initialized, long nowMillis) {
		// launch_time changes only on launch; later refreshes keep it.
		if (launch) {
			variables.put("launch_time", nowMillis);
		}
		Context ctx = AnalyticsQueue.context;
		if (ctx != null) {
			// If the package info is not found, the previous app_version stays.
			try {
				variables.put("app_version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		CGDB db = CGDB.getInstance();
		if (initialized && db != null) {
			// Example: major 2, minor 0 and build 17 give "2.0.17".
			variables.put("content_version", db.getMajorVersion() + "." + db.getMinorVersion() + "." + db.getBuildVersion());
		}
	}

	public static void updateVertexParams(int vertexId) {
		updateVertexParams(vertexId, false);
	}

	/**
	 * Records the shown vertex: its label, unique id and the name of its table (the vertex itself
	 * or its nearest table ancestor).
	 * @param html true for an HTML page, whose title comes from the parent when the vertex is a field
	 */
	public static void updateVertexParams(int vertexId, boolean html) {
		CGDB db = CGDB.getInstance();
		// Ids outside the content (menu links) leave the last values in place.
		if (db == null || vertexId <= 0 || vertexId >= db.getVertexCount()) {
			return;
		}
		CGCursor c = new CGCursor(db, vertexId);
		// For an HTML field the parent gives the label and the uid.
		if (html && c.getVertex().getVertexType().equals("field")) {
			c.goUp();
		}
		variables.put("label", c.getVertex().toString());
		variables.put("uid", c.getVertex().unique_id);
		if (c.getVertex().getVertexType().equals("table") || c.goUp("table")) {
			variables.put("table", c.getVertex().toString());
		} else {
			// Without a table ancestor the key is removed, so the table of an earlier vertex does
			// not stay next to the new label.
			variables.remove("table");
		}
	}

	/**
	 * Reloads the user attributes of the stored registration; after a logout they are removed.
	 */
	public static void updateUserAttributes() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		// The attributes are gathered outside the lock.
		AdsMediator.getUserAtrributes(attributes);
		// Removal and insertion happen under one lock, so an event never sees a half-updated set.
		// Keys missing from the new attributes are dropped, which clears them after a logout.
		synchronized (variables) {
			for (String key : userAttributeKeys) {
				variables.remove(key);
			}
			userAttributeKeys.clear();
			userAttributeKeys.addAll(attributes.keySet());
			variables.putAll(attributes);
		}
	}
}
