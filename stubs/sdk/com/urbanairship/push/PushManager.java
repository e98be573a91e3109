// Stand-in for the old Urban Airship SDK's com.urbanairship.push.PushManager: local preferences, and
// pushes that the host/tests deliver to the registered intent receiver as the service would.
package com.urbanairship.push;

import java.util.Map;
import java.util.Set;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.UAirship;

public class PushManager {

	/** A push arrived. Extras: EXTRA_PUSH_ID, EXTRA_ALERT, then the push's own extras under their keys. */
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	/** The user opened a push's notification. Extras as for ACTION_PUSH_RECEIVED. */
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	/** Registration with the service finished. Extras: EXTRA_APID, EXTRA_REGISTRATION_VALID. */
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	/** String: the push's alert text. */
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	/** String: the push's message id, as given to deliverPush/openNotification. */
	public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
	/** String: the device's push id (PushPreferences.getPushId()). */
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	/** boolean: whether the registration is valid (always true here). */
	public static final String EXTRA_REGISTRATION_VALID = "com.urbanairship.push.REGISTRATION_VALID";

	private static final PushManager instance = new PushManager();

	private Class<? extends BroadcastReceiver> receiverClass;

	/** Turns push on in the preferences (after UAirship.takeOff). */
	public static void enablePush() {
		instance.getPreferences().setPushEnabled(true);
	}

	public static PushManager shared() {
		return instance;
	}

	/** Preferences in the context given to UAirship.takeOff (needs takeOff first). */
	public PushPreferences getPreferences() {
		return new PushPreferences(context());
	}

	/** Once push is on, the service answers the device's registration to the receiver handed here. */
	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiverClass) {
		this.receiverClass = receiverClass;
		if (getPreferences().isPushEnabled())
			new Handler(Looper.getMainLooper()).post(this::finishRegistration);
	}

	public void setTags(Set<String> tags) {
		getPreferences().setTags(tags);
	}

	public Set<String> getTags() {
		return getPreferences().getTags();
	}

	/** Sends ACTION_PUSH_RECEIVED to the intent receiver; call on the main thread. */
	public void deliverPush(String pushId, String alert, Map<String, String> extras) {
		send(pushIntent(ACTION_PUSH_RECEIVED, pushId, alert, extras));
	}

	/** Sends ACTION_NOTIFICATION_OPENED to the intent receiver; call on the main thread. */
	public void openNotification(String pushId, String alert, Map<String, String> extras) {
		send(pushIntent(ACTION_NOTIFICATION_OPENED, pushId, alert, extras));
	}

	/** Sends ACTION_REGISTRATION_FINISHED (valid, with the push id) to the intent receiver. */
	public void finishRegistration() {
		Intent intent = new Intent(ACTION_REGISTRATION_FINISHED);
		intent.putExtra(EXTRA_APID, getPreferences().getPushId());
		intent.putExtra(EXTRA_REGISTRATION_VALID, true);
		send(intent);
	}

	private static Intent pushIntent(String action, String pushId, String alert,
			Map<String, String> extras) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_PUSH_ID, pushId);
		intent.putExtra(EXTRA_ALERT, alert);
		if (extras != null)
			for (Map.Entry<String, String> e : extras.entrySet())
				intent.putExtra(e.getKey(), e.getValue());
		return intent;
	}

	/** Does nothing while no intent receiver is set. */
	private void send(Intent intent) {
		if (receiverClass == null)
			return;
		try {
			receiverClass.newInstance().onReceive(context(), intent);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Context context() {
		return UAirship.shared().getApplicationContext();
	}
}
