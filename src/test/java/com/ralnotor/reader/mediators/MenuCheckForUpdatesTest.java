package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.host.Phone;

public class MenuCheckForUpdatesTest extends AppTestCase {

	/**
	 * Nothing newer on the server: the start's check stays silent, the menu tab says so, every time
	 * it is asked, also after the app was left with Back while a check still asked the server.
	 */
	@Test
	public void checkForUpdatesTabWithNothingNewer() throws Exception {
		launchRegistered();
		// Waits until the start's check has asked the server for the binaries.
		waitForRequest("GET /cds/splint_binaries.pdb");
		String screen = phone.screen();
		// No dialog is shown when nothing is newer.
		assertFalse(screen, screen.contains("[button] OK"));
		for (int i = 0; i < 2; i++) {
			phone.menu("Check for Updates");
			screen = waitForScreen("Your content is up to date.");
			assertTrue(screen, screen.contains("Your content is up to date."));
			phone.tap("OK");
		}

		int requests = servers().getRequests().size();
		((Reader) phone.activity()).checkOptionalUpdate(false); // as the menu item does
		// Waits up to 500 × 10 ms = 5 s for that check to reach the server, so the restart happens
		// while it is still open.
		for (int i = 0; i < 500 && servers().getRequests().size() == requests; i++) {
			Thread.sleep(10);
		}
		restart(Phone.launcherIntent());
		phone.tap("Done"); // the start's push message
		phone.menu("Check for Updates");
		screen = waitForScreen("Your content is up to date.");
		// The check after the restart still answers, so the earlier check did not leave it stuck.
		assertTrue(screen, screen.contains("Your content is up to date."));
	}
}
