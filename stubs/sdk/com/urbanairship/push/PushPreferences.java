// Stand-in for the old Urban Airship SDK's com.urbanairship.push.PushPreferences (local SharedPreferences "ua_push_prefs").
package com.urbanairship.push;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {

	private final SharedPreferences prefs;

	/** Creates the push id (a random UUID) the first time. */
	PushPreferences(Context context) {
		prefs = context.getSharedPreferences("ua_push_prefs", Context.MODE_PRIVATE);
		if (!prefs.contains("push_id"))
			prefs.edit().putString("push_id", UUID.randomUUID().toString()).commit();
	}

	public String getPushId() {
		return prefs.getString("push_id", null);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean("push_enabled", false);
	}

	void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean("push_enabled", enabled).commit();
	}

	public boolean isSoundEnabled() {
		return prefs.getBoolean("sound_enabled", false);
	}

	public void setSoundEnabled(boolean enabled) {
		prefs.edit().putBoolean("sound_enabled", enabled).commit();
	}

	public boolean isVibrateEnabled() {
		return prefs.getBoolean("vibrate_enabled", false);
	}

	public void setVibrateEnabled(boolean enabled) {
		prefs.edit().putBoolean("vibrate_enabled", enabled).commit();
	}

	public boolean isQuietTimeEnabled() {
		return prefs.getBoolean("quiet_time_enabled", false);
	}

	public void setQuietTimeEnabled(boolean enabled) {
		prefs.edit().putBoolean("quiet_time_enabled", enabled).commit();
	}

	/** {start, end}, or null when never set. */
	public Date[] getQuietTimeInterval() {
		if (!prefs.contains("quiet_time_start"))
			return null;
		return new Date[] { new Date(prefs.getLong("quiet_time_start", 0)),
				new Date(prefs.getLong("quiet_time_end", 0)) };
	}

	public void setQuietTimeInterval(Date start, Date end) {
		prefs.edit().putLong("quiet_time_start", start.getTime())
				.putLong("quiet_time_end", end.getTime()).commit();
	}

	Set<String> getTags() {
		return new HashSet<String>(prefs.getStringSet("tags", new HashSet<String>()));
	}

	void setTags(Set<String> tags) {
		prefs.edit().putStringSet("tags", new HashSet<String>(tags)).commit();
	}
}
