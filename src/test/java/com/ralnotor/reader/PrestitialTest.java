package com.ralnotor.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ralnotor.reader.host.Phone;
import com.ralnotor.reader.messaging.PushMessagingActivity;

public class PrestitialTest extends AppTestCase {

	/**
	 * The interstitial finds no ad, so a start shows the message marked prestitial, once per interval.
	 * Notifications opened over it start the app's screen, each time in the foreground.
	 */
	@Test
	public void startShowsPrestitialMessageOncePerInterval() throws Exception {
		launchRegistered();
		// Added after the first start, so only a later start can show it.
		servers().addPushMessage("106", "Second alert", "Another notice.", true, "2");

		restart(Phone.launcherIntent());
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Safety alert") && screen.contains("[button] Done"));
		phone.tap("Done");

		restart(Phone.launcherIntent());
		screen = phone.screen();
		// Within the interval, a start shows no further prestitial.
		assertFalse(screen, screen.contains("Second alert"));

		// an hour (reader.push_messaging.prestitial_interval) later
		RuntimeEnvironment.getApplication().getSharedPreferences("pmsg_last_time", Context.MODE_PRIVATE).edit()
				.putLong("pmsg_last_time", System.currentTimeMillis() - 3601 * 1000L).commit();
		restart(Phone.launcherIntent());
		screen = phone.screen();
		assertTrue(screen, screen.contains("Second alert"));

		phone.push("101");
		// Back, at most 10 times, until the push messaging activity is on top.
		for (int i = 0; i < 10 && !(phone.activity() instanceof PushMessagingActivity); i++) {
			phone.back();
		}
		phone.push("102");
		// The second notification, opened over the messages, brings Reader to the foreground.
		assertTrue(((Reader) phone.activity()).isForeground());
	}
}
