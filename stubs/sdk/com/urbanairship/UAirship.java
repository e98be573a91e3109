// Stand-in for the old Urban Airship SDK's com.urbanairship.UAirship (local, no network).
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

	private static UAirship instance;

	private final Context applicationContext;
	private final AirshipConfigOptions options;

	private UAirship(Context applicationContext, AirshipConfigOptions options) {
		this.applicationContext = applicationContext;
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		instance = new UAirship(application.getApplicationContext(), options);
	}

	/** The instance made by takeOff, or null before it. */
	public static UAirship shared() {
		return instance;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}
}
