// Stand-in for the old Urban Airship SDK's com.urbanairship.AirshipConfigOptions (local, no network).
package com.urbanairship;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;

public class AirshipConfigOptions {

	public String c2dmSender;
	public boolean iapEnabled;

	/**
	 * Reads the asset "airshipconfig.properties" (keys c2dmSender, iapEnabled); without the file
	 * the sender is empty.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		AirshipConfigOptions options = new AirshipConfigOptions();
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open("airshipconfig.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
		options.c2dmSender = properties.getProperty("c2dmSender", "");
		options.iapEnabled = Boolean.parseBoolean(properties.getProperty("iapEnabled"));
		return options;
	}
}
