// Stand-in for the old Urban Airship SDK's com.urbanairship.Logger (writes to android.util.Log).
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static void info(String message) {
		Log.i("Airship", message);
	}
}
