/*
 * Checks the register form's e-mail check on both sides of the service. An empty address and
 * "taken@example" are both refused on the device, and no register POST is recorded. An address
 * already held by an account reaches the service, which answers that the account exists and offers
 * Try Again and Log in.
 */
package com.ralnotor.reader.ui.components.views.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class RegisterViewFormTest extends AppTestCase {

	@Test
	public void formRefusesBadEmailsAndServiceRefusesATakenOne() throws Exception {
		servers().addAccount("taken@example.org", "secret1", "1", new HashMap<String, Object>());
		launch();
		phone.tap("Register");
		phone.type("Password", "secret1");
		phone.tap("Register");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Please enter a valid e-mail address."));
		phone.type("E-mail address:", "taken@example");
		phone.tap("Register");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Please enter a valid e-mail address."));
		// The local check must stop both attempts before any register request is sent.
		assertFalse(servers().getRequests().toString(), servers().getRequests().contains("POST /account/register"));

		phone.type("E-mail address:", "taken@example.org");
		phone.tap("Register");
		screen = phone.screen();
		assertTrue(screen, screen.contains("An account with this e-mail address already exists."));
		assertTrue(screen, screen.contains("[button] Try Again") && screen.contains("[button] Log in"));
	}
}
