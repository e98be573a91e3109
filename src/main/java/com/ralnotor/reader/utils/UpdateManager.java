/*
 * Checks for a newer app build off the UI thread and offers it to the user. checkUpdates starts a
 * thread running run, which downloads a JSON document from Defines.APP_UPDATE_URL, compares its
 * "version" with the installed versionName, and checks that "app_url" can be fetched. If both
 * pass, an alert is posted to the reader's handler so the dialog is built on that handler's
 * thread; choosing update opens the URL through an ACTION_VIEW intent. Any exception is printed
 * and the check ends without a dialog.
 */
package com.ralnotor.reader.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.views.AlertFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class UpdateManager implements Runnable {

	public UpdateManager() {
	}

	@Override
	public void run() {
		try {
			if(Defines.APP_UPDATE_URL != null){
				String jsonString = read(Defines.APP_UPDATE_URL);
				JSONObject json = new JSONObject(jsonString);
				
				
				
				final Reader reader = Manager.getInstance().getContext();
				
				PackageInfo info = reader.getPackageManager().getPackageInfo(reader.getPackageName(), PackageManager.GET_ACTIVITIES);
				
				String version = info.versionName;
				
				String sv = json.getString("version");
				final String url = json.getString("app_url");
				
				// compareVersions runs first, so the network request in isDownloadValid is made
				// only when the server version is newer.
				if(compareVersions(version, sv) && isDownloadValid(url)){				
					
					// Dialog work is posted rather than done here because run executes on the
					// background thread.
					reader.handler.post(new Runnable(){
	
						@Override
						public void run() {
							AlertDialog dialog = AlertFactory.getFactory(reader).create();
							dialog.setTitle(Config.getString(Defines.LANG, "text.app_update"));
							dialog.setButton(Config.getString(Defines.LANG, "label.update_now"), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
									try{
										if(url != null && url.length() != 0){
											reader.updatePauseTime();
											
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));			
											reader.startActivity(intent);			
										}
									} catch(Exception e){
										e.printStackTrace();
									}
								}
							});
							dialog.setButton2("Cancel", (Message) null);
							dialog.show();	
						}
					});
				}
			}
			
		
		}catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Addresses starting with "market" are accepted without a request; any other needs
	 * UpdateTab.isSDCardAvailable() and a GET answered with 200 after redirects, and without an SD
	 * card the result is false.
	 */
	private boolean isDownloadValid(String address) throws IOException {
		boolean retVal=false;
		if(address!=null) {
			if(address.startsWith("market")) {
				retVal = true;
			} else if(UpdateTab.isSDCardAvailable()) {
				URL url = new URL(address); 

				URLConnection urlConn = url.openConnection(); 

				HttpURLConnection httpConn = (HttpURLConnection)urlConn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				int response = httpConn.getResponseCode();
				
				httpConn.disconnect();
				retVal = response == HttpURLConnection.HTTP_OK;

			}
		}
		return retVal;		
	}
	
	
	
	/**
	 * Compares dot-separated numeric parts left to right, treating missing parts as 0, and returns
	 * true only when external is higher at the first differing part: "1.2" against "1.2.1" gives
	 * true, "1.10" against "1.9" gives false, and equal versions give false. Non-numeric parts
	 * make parseInt throw, which run catches.
	 */
	private boolean compareVersions(String current, String external)
	{
		
		boolean updateReady = false;
		String[] cvComponents = current.split("\\.");
		String[] svComponents = external.split("\\.");
		
		int countParts = cvComponents.length;
		
		if(cvComponents.length < svComponents.length)
			countParts = svComponents.length;
		
		for (int i = 0; i < countParts; i++)
		{
			int svPart = 0;
			int cvPart = 0;

			if (i < svComponents.length)
			{
				svPart = Integer.parseInt(svComponents[i]);
			}
			
			if (i < cvComponents.length)
			{
				cvPart = Integer.parseInt(cvComponents[i]);
			}

			if (svPart > cvPart)
			{
				updateReady = true;
				break;
			}
			else if (cvPart > svPart)
				break;
		}
		
		return updateReady;
	}
	
	/**
	 * Returns the body with its line breaks removed, or null when the status is not 200; the
	 * stream is closed whenever it was opened.
	 */
	private String read(String address) throws IOException {
		String retVal = null;
		InputStream is = null;
		
		try {
			URL url = new URL(address); 

			URLConnection urlConn = url.openConnection(); 

			HttpURLConnection httpConn = (HttpURLConnection)urlConn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			int response = httpConn.getResponseCode();
			
			if (response == HttpURLConnection.HTTP_OK) {
				is = httpConn.getInputStream();

				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				StringBuilder value = new StringBuilder();

				for (String line = null; (line = in.readLine()) != null;) {
				    value.append(line);
				}
				
				retVal = value.toString();
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		
		return retVal;	
	}
	
	/**
	 * Each call starts a separate thread running one check.
	 */
	public static void checkUpdates(){
		Thread t = new Thread(new UpdateManager());
		t.start();
	}
}
