/*
 * Loads every JSON file from the app assets, then any .json files in the update folder, into a map
 * keyed by file name without its extension, so an update file with the same name replaces the
 * asset. A lazily created singleton holds that map and the login and register flags derived from
 * the reader config; reset drops it so the next access reloads everything. Static getters resolve
 * dotted keys with optional [n] indexes and return "", -1, 0, false or null when the value has
 * another type. Parse or lookup failures show an alert whose button finishes the Reader, and
 * record an error code that isError reports.
 */
package com.ralnotor.reader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.Html;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.views.AlertFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config
{
	private static Context context;
	private static Config instance;
	/**
	 * Last error code passed to exitApp; 0 until the first call, and 10 stays once set.
	 */
	private int error;
	private boolean login;
	private boolean register;
	
	private final HashMap<String, JSONObject> map;
	
	private Config() {
		map = new HashMap<String, JSONObject>();
		// A context given through setContext is used first; otherwise the one from Manager is
		// taken.
		if (Config.context == null) {
			Config.context = Manager.getInstance().getContext();
		}
		AssetManager am = Config.context.getResources().getAssets();
		
		try {
			String[] assets = am.list("");
			for(int i = 0; i < assets.length; i++)
			{
				// Only the suffix json is checked; parse strips the last five characters, so
				// reader.json becomes the alias reader.
				if(assets[i].endsWith("json"))
					parse(am, assets[i]);
			}
			if (Manager.getInstance().getContext() != null) {
	            String path = UpdateTab.getUpdatePath();
	            path += "update/";
	            File f = new File(path);
	            
	            // Update files are parsed after the assets, so map.put replaces any asset of the
	            // same name.
	            if (f.exists() == true) {
	                File[] files = f.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".json");
						}
					});
	                if (files == null) {
	                    // Leaves the constructor early; the assets already parsed stay in the map.
	                    return;
	                }
	                for (File file: files) {
	                	parse(file);
	                }
	            }
	        }
		} catch (Exception e) {
			RALNOTORLogger.e("CFG", "10", e);
			// Any failure while listing, reading or parsing shows the parse error alert and
			// records error 10.
			exitApp(10, null);
		}
	}
	
	private static synchronized Config getInstance()
	{
		if(instance == null)
		{
			// instance is assigned before getRegistrationData runs, so its getString calls reuse
			// this object instead of building another one.
			instance = new Config();
			instance.getRegistrationData();
		}
		return instance;
	}
	
	private void getRegistrationData()
	{
		String type = getString("reader", "type");
		String distribution = getString("reader", "distribution");
		// Worked cases: Free gives neither login nor register; Paid Subscription from Store gives
		// register only; Free Subscription gives both; Paid with Direct distribution gives login
		// only.
		if(type.equals("Free"))
			login = false;
		else if((type.equals("Paid") || type.equals("Paid Subscription"))
				&& distribution.equals("Store"))
			login = false;
		else
			login = true;
		if(type.equals("Free Subscription"))
			register = true;
		else if(type.equals("Paid Subscription") && distribution.equals("Store"))
			register = true;
		else
			register = false;
	}
	
	private void parse(AssetManager am, String assetname) throws JSONException, IOException
	{
        InputStream in = am.open(assetname);
        String file = getJSONAsString(in);
        JSONObject jsonobject = new JSONObject(file);
        String name = assetname.substring(0, assetname.length() - 5);
        map.put(name, jsonobject);
	}
	
	private void parse(File f) throws JSONException, IOException
	{
        InputStream in = new FileInputStream(f);
        String file = getJSONAsString(in);
        JSONObject jsonobject = new JSONObject(file);
        String name = f.getName();
        name = name.substring(0, name.length() - 5);
        map.put(name, jsonobject);
	}
	
	public static String getString(String alias, String key)
	{
		Object obj = getObject(alias, key);
		// A missing key or a non-string value becomes an empty string, so callers can call equals
		// on the result without a null check.
		if(obj != null && obj instanceof String)
			obj = (String)obj;
		else
			obj = "";
		return (String)obj;
	}
	
	public static int getColor(String alias, String key)
	{
		String strColor = getString(alias, key);
		if (strColor.length() == 0) 
		{
			return 0;
		}
		// Expects one leading character before the hex digits, as in #336699: the digits parse to
		// 0x336699, and adding 0xFF000000 makes it fully opaque, 0xFF336699. An empty string
		// returns 0.
		return Integer.parseInt(strColor.substring(1, strColor.length()), 16) + 0xFF000000;
	}
	
	public static JSONArray getArray(String alias, String key)
	{
		Object obj = getObject(alias, key);
		if(obj != null && obj instanceof JSONArray)
			obj = (JSONArray)obj;
		else
			obj = null;
		return (JSONArray)obj;
	}
	
	public static JSONObject getJSONObject(String alias, String key)
	{
		Object obj = getObject(alias, key);
		if(obj != null && obj instanceof JSONObject)
			obj = (JSONObject)obj;
		else
			obj = null;
		return (JSONObject)obj;
	}
	
	public static int getInt(String alias, String key)
	{
		Object obj = getObject(alias, key);
		// Only Integer values count; any other value or a missing key gives -1.
		if(obj != null && obj instanceof Integer)
			return (Integer) obj;
		else
			return -1;
	}
	
	public static double getDouble(String alias, String key)
	{
		Object obj = getObject(alias, key);
		if(obj != null && obj instanceof Double)
			return (Double) obj;
		else
			return 0;
	}
	
	public static boolean getBoolean(String alias, String key)
	{
		Object obj = getObject(alias, key);
		if(obj != null && obj instanceof Boolean)
			return (Boolean) obj;
		else
			return false;
	}
	
	private static Object getObject(String alias, String key)
	{
		return getInstance().getLocalObject(alias, key);
	}
	
	private Object getLocalObject(String alias, String key)
	{
		Object retVal = null;
		try{
			// Walks dotted paths such as menu.items[1].title: the alias file, then object menu,
			// then element 1 of array items, then key title. When the last segment has an index,
			// the array element itself is returned.
			String[] keys = key.split("\\.");
			JSONObject jsonobject = map.get(alias);
			if(jsonobject == null)
			{
				// An unknown alias shows error 12 with the key and returns null.
				exitApp(12, key);
				retVal = null;
			} else {
				Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
				for(int i = 0; i < keys.length; i++)
				{
					String tempkey = keys[i];
					Matcher matcher = pattern.matcher(tempkey);
					if(matcher.matches())
					{
						tempkey = matcher.group(1);
						int id = Integer.parseInt(matcher.group(2));
						if(i == keys.length - 1)
							retVal = jsonobject.getJSONArray(tempkey).get(id);
						else
							jsonobject = jsonobject.getJSONArray(tempkey).getJSONObject(id);
					} else {
						if(i == keys.length - 1) {
							retVal = jsonobject.get(tempkey);
							break;
						} else {
							jsonobject = jsonobject.getJSONObject(tempkey);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// A missing key or a wrong type anywhere on the path throws, which also shows error 12
			// and leaves the result null.
			exitApp(12, key);
		}
		return retVal;
	}
	
	/**
	 * Same path walk as getLocalObject, but it answers false instead of calling exitApp, so
	 * exitApp and isDebugEnabled can probe keys without raising another error.
	 */
	private static boolean containsKey(String alias, String key)
	{
		try{
			Object retVal = null;
			String[] keys = key.split("\\.");
			JSONObject jsonobject = getInstance().map.get(alias);
			if(jsonobject == null)
				return false;
			Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
			for(int i = 0; i < keys.length; i++)
			{
				String tempkey = keys[i];
				Matcher matcher = pattern.matcher(tempkey);
				if(matcher.matches())
				{
					tempkey = matcher.group(1);
					int id = Integer.parseInt(matcher.group(2));
					if(i == keys.length - 1)
						retVal = jsonobject.getJSONArray(tempkey).get(id);
					else
						jsonobject = jsonobject.getJSONArray(tempkey).getJSONObject(id);
				} else {
					if(i == keys.length - 1) {
						retVal = jsonobject.get(tempkey);
						break;
					} else
						jsonobject = jsonobject.getJSONObject(tempkey);
				}
			}
			return retVal != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	private synchronized void exitApp(int errorid, String key)
	{
		final Reader reader = Manager.getInstance().getContext();
		AlertDialog alert = AlertFactory.getFactory(reader).create();
		final String ok = "OK";
		// Once error 10 is recorded, every later call shows the parse message again.
		if (errorid == 10 || error == 10) {
			error = 10;
			alert.setMessage(Html.fromHtml("Exception: 10" + "<br>" + "The product config could not be parsed."));
			alert.setButton(ok, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					reader.finish();
				}
				
			});
			alert.show();
		} else {
			String txtout = "OK";
			CharSequence message = "Exception: " + errorid;
			// Debug builds show the code, the localized exception text and, for 12, the failing
			// key; release builds put a localized release message before the code. When that text
			// is absent the bare code is shown.
			if(isDebugEnabled()) {
				switch(errorid)
				{
					case 11 :
					case 12 :
						if(containsKey(Defines.LANG, "label.ok"))
							txtout = getString(Defines.LANG, "label.ok");
						if(Config.containsKey(Defines.LANG, "exception."+errorid)) {
							message = Html.fromHtml((String)message 
									+ "<br>" 
									+ Config.getString(Defines.LANG,"exception."+errorid) 
									+ ((errorid == 12) ? "<br>" + key : ""));
						}
						alert.setMessage(message);
						break;
				}
			} else {
				switch(errorid)
				{
					case 11 :
					case 12 :
						if(containsKey(Defines.LANG, "label.ok"))
							txtout = getString(Defines.LANG, "label.ok");
						if(Config.containsKey(Defines.LANG, "exception.release_message")) {
							message = Html.fromHtml(Config.getString(Defines.LANG, "exception.release_message") 
									+ "<br>" 
									+ (String)message);
						}
						alert.setMessage(message);
						break;
				}
			}
			alert.setButton(txtout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					reader.finish();
				}
			});
			alert.show();
			// Recorded after the alert is shown, so isError becomes true and RegistrationView.show
			// stops opening.
			error = errorid;
		}
	}
	
	private String getJSONAsString(InputStream in) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so one newline is added back after each line.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} catch (IOException e) {
			// A read failure returns null instead of throwing.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore.
				}
			}
			
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore.
				}
			}
		}
	}
	
	public static boolean isLogin()
	{
		return getInstance().login;
	}
	
	public static boolean isRegistration()
	{
		return getInstance().register;
	}
	
	public static boolean isDebugEnabled()
	{
		// containsKey is checked first, so a config without build_target does not raise error 12.
		if(containsKey("reader", "build_target")){
			return getString("reader", "build_target").equals("Debug");
		} else{
			return false;
		}	
	}
	
	public static boolean isError()
	{
		// True after any exitApp call with a positive code.
		return getInstance().error > 0;
	}
	
	public static void reset()
	{
		// The next getter builds a new singleton, which reads all files again and starts with
		// error code 0.
		instance = null;
	}
	
	public static JumpLink getDefaultLink()
	{
		String urlString = Config.getString("content", "default_url");
		return HTMLMediator.HTMLController.getLink(urlString);
	}
	
	public static void setContext(Context context) {
		Config.context = context;
	}
}
