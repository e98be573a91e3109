/*
 * Drives the Push Settings screen three times and checks that saved choices reach both the
 * servers' category settings for this device's push id and the push SDK's preferences and tags.
 * The first pass turns on three categories plus sound and vibrate. The second switches the last
 * category off and sets quiet time, after which the tags equal the remaining category ids. The
 * third opening must show the saved toggles and checkboxes.
 */
package com.ralnotor.reader.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class PushPreferencesTest extends AppTestCase {

	@Test
	public void categoriesSoundVibrateAndQuietTimeSavedReachTheStandInAndTheService() throws Exception {
		launchRegistered();
		String pushId = PushManager.shared().getPreferences().getPushId();

		phone.menu("Push Settings");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Push Notification Settings") && screen.contains("New Clinical news"));
		// Three taps on OFF end with categories 1, 2 and 3 enabled, as the assertion after Update
		// expects.
		phone.tap("OFF");
		phone.tap("OFF");
		phone.tap("OFF");
		phone.tap("Sound");
		phone.tap("Vibrate");
		phone.tap("Update");
		assertEquals(Arrays.asList("1", "2", "3"), servers().getCategorySettings().get(pushId));
		assertTrue(PushManager.shared().getPreferences().isSoundEnabled() && PushManager.shared().getPreferences().isVibrateEnabled());

		// App news, the last category, switched off; quiet time from 10 PM to 10 AM
		phone.menu("Push Settings");
		phone.tap("ON");
		phone.tap("PM");
		phone.tap("Update");
		assertEquals(Arrays.asList("1", "2"), servers().getCategorySettings().get(pushId));
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2")), PushManager.shared().getTags());
		PushPreferences prefs = PushManager.shared().getPreferences();
		assertTrue(prefs.isQuietTimeEnabled());
		// Quiet time was set to start at 10, so the interval's first entry must report hour 10.
		assertEquals(10, prefs.getQuietTimeInterval()[0].getHours());

		phone.menu("Push Settings");
		screen = phone.screen();
		assertTrue(screen, screen.contains("App news\n[ ] OFF") && screen.contains("Safety alerts\n[x] ON"));
		assertTrue(screen, screen.contains("[x] Sound\n[x] Vibrate\n"));
	}
}
