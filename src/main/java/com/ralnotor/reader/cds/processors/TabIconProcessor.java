/*
 * Handles the "tab_icon" type, keeping only the JSON entries whose key matches the one icon size
 * chosen from the screen density.
 */
package com.ralnotor.reader.cds.processors;

import android.util.DisplayMetrics;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class TabIconProcessor extends FileProcessor{
	private static final String TAG = "TIP";
	private final String name;

	public TabIconProcessor(){
		super("tab_icon");
		// pick the icon size matching the screen density
		DisplayMetrics metrics = new DisplayMetrics();
		Manager.getInstance().getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		// The thresholds are the Android density constants. For example, 240 dpi or more gives
		// 72x72, 160 to 239 gives 48x48, and lower values give 36x36.
		if(densityDpi >= DisplayMetrics.DENSITY_HIGH){
			name = "android_72x72";
		} else if(densityDpi >= DisplayMetrics.DENSITY_MEDIUM){
			name = "android_48x48";
		} else {
			name = "android_36x36";
		}
	}// END TabIconProcessor()

	@Override
	ArrayList<String> getSupportedFiles(JSONObject jo){
		Object o = jo.optJSONObject(type);
		ArrayList<String> ret = null;
		if(o != null && o instanceof JSONObject){
			JSONObject object = (JSONObject) o;
			ret = new ArrayList<String>();
			crawl(object, ret);
			if(ret.size() == 0){
				supported = false;
			}
		} else {
			// Unlike the base class, a plain string under the type key is not accepted; only an
			// object is.
			supported = false;
		}
		return ret;
	}// END getSupportedFiles(JSONObject)

	private void crawl(JSONObject jo, ArrayList<String> retList){
		final Iterator<String> keys = jo.keys();
		if(keys == null) return;
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject sub = jo.optJSONObject(key);
			if(sub != null){
				crawl(sub, retList);
			} else {
				String sf = jo.optString(key);
				// The key is matched at every nesting level, so each nested group can add its own
				// entry for the chosen size.
				if(sf != null && sf.length() > 0
						&& key.equals(name)){
					retList.add(sf);
					RALNOTORLogger.d(TAG, type + " sf: " + sf);
				}
			}
		}
	}// END crawl(JSONObject,ArrayList<String>)
}// END TabIconProcessor CLASS
