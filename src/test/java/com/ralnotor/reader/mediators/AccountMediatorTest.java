/*
 * Registers, logs out from My Account and logs back in, with the account service answering
 * chunked.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class AccountMediatorTest extends AppTestCase {

	@Test
	public void logoutFromMyAccountBringsBackTheChoiceAndLoginGoesHome() throws Exception {
		// Uses launch rather than launchRegistered, so that chunked answers are on before the
		// registration request is sent.
		launch();
		// The account service answers chunked, without a Content-Length.
		servers().setChunked(true);
		phone.tap("Register");
		phone.type("E-mail address:", "reader@example.org");
		phone.type("Password", "secret1");
		phone.tap("Register");
		phone.menu("My Account");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("My Account") && screen.contains("reader@example.org"));

		phone.tap("Log out");
		// Log out asks first; Yes brings back the log-in-or-register choice.
		assertTrue(phone.screen().contains("Do you really want to log out?"));
		phone.tap("Yes");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Please log in or register to continue."));

		logIn("reader@example.org", "secret1");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Demo Drug Reference"));
		assertFalse(screen, screen.contains("[button] Log in"));
		// The login request carries platform id 14 and the e-mail address percent-encoded, with @
		// as %40, in its query.
		assertTrue(servers().getRequests().toString(), servers().getRequests().toString()
				.contains("GET /account/login?platform_id=14&email=reader%40example.org&password=secret1"));
	}
}
