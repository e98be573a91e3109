/*
 * Sets up the app process at startup. Config gets the application context first. Push messaging
 * starts only when three conditions hold: the OS level is 8 or higher, the push mediator reports
 * push as enabled, and a sender id is configured. After takeoff, push is enabled, push intents are
 * routed to IntentReceiver, the push id is logged and quiet time is applied.
 */
package com.ralnotor.reader;

import android.app.Application;
import android.os.Build;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.messaging.IntentReceiver;
import com.ralnotor.reader.messaging.PushPreferencesActivity;
import com.ralnotor.reader.utils.Config;

public class ReaderApplication extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
		Config.setContext(this);
        if (Build.VERSION.SDK_INT >= 8 && PushMessagingMediator.isEnabled())
        {
	        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
	        // In-app purchase support is turned off before takeoff, so Airship starts with only
	        // push.
	        options.iapEnabled = false;
	        // Without a non-empty sender id, Airship never takes off and no push call below is
	        // made.
	        if (options.c2dmSender != null && options.c2dmSender.length() > 0)
	        {
		        UAirship.takeOff(this, options);
		        PushManager.enablePush();
		        PushPreferences prefs = PushManager.shared().getPreferences();
	
		        PushManager.shared().setIntentReceiver(IntentReceiver.class);
		        Logger.info("My Application onCreate - App APID: " + prefs.getPushId() + "\t" + prefs.isPushEnabled());
		        // Config is reset and then given the context again, in that order, before quiet
		        // time is applied.
		        Config.reset();
		        Config.setContext(this);   
		        PushPreferencesActivity.updateQuietTime(this);
	        }
        }
	}
}
