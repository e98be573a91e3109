/*
 * Checks that content published after the start is found from My Account, where the subscription
 * check refuses it.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class AccountCheckForUpdatesTest extends AppTestCase {

	/** Content published after the start: My Account's "Check for Updates" finds it and the subscription check refuses. */
	@Test
	public void checkForUpdatesInMyAccount() throws Exception {
		launchRegistered();
		// Waits until the start's own update probing has reached the binaries file, so only the
		// manual check sees the newer content time set next.
		waitForRequest("GET /cds/splint_binaries.pdb");
		assertFalse(phone.screen().contains("subscription has expired"));
		servers().setContentTime(1766000000000L);
		phone.menu("My Account");
		phone.tap("Check for Updates");
		String screen = waitForScreen("A content update is available, but your subscription has expired.");
		assertTrue(screen, screen.contains("A content update is available, but your subscription has expired."));
		// The account form stays on screen under the message.
		assertTrue(screen, screen.contains("E-mail address:"));
	}
}
