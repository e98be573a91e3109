/*
 * launchRegistered goes through registration, so the first start must end on the home page with a
 * register POST recorded. Restarting from the launcher intent must then skip the login prompt and
 * open the home page directly.
 */
package com.ralnotor.reader.ui.components.views.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.host.Phone;

public class RegisterViewTest extends AppTestCase {

	@Test
	public void newUserRegistersAndTheNextStartGoesStraightHome() throws Exception {
		String screen = launchRegistered().screen();
		assertTrue(screen, screen.contains("Demo Drug Reference"));
		assertFalse(screen, screen.contains("[button] Register"));
		assertTrue(servers().getRequests().toString(), servers().getRequests().contains("POST /account/register"));

		screen = restart(Phone.launcherIntent()).screen();
		assertFalse(screen, screen.contains("Please log in or register to continue."));
		assertTrue(screen, screen.contains("Demo Drug Reference"));
	}
}
