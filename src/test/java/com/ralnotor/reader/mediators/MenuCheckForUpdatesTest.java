package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class MenuCheckForUpdatesTest extends AppTestCase {

	/** Nothing newer on the server: the start's check stays silent, the menu tab says so, every time it is asked. */
	@Test
	public void checkForUpdatesTabWithNothingNewer() throws Exception {
		launchRegistered();
		waitForRequest("GET /cds/splint_binaries.pdb");
		String screen = phone.screen();
		assertFalse(screen, screen.contains("[button] OK"));
		for (int i = 0; i < 2; i++) {
			phone.menu("Check for Updates");
			screen = waitForScreen("Your content is up to date.");
			assertTrue(screen, screen.contains("Your content is up to date."));
			phone.tap("OK");
		}
	}
}
