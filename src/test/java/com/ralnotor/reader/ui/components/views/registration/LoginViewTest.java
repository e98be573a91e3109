/*
 * Logs in to an existing account with a wrong password and expects the error text and a Try Again
 * button. Tapping Reset Password must send out a VIEW intent for the local server's password reset
 * URL.
 */
package com.ralnotor.reader.ui.components.views.registration;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class LoginViewTest extends AppTestCase {

	@Test
	public void wrongPasswordShowsTheRetryViewWhichOffersAPasswordReset() throws Exception {
		servers().addAccount("reader@example.org", "secret1", "1", new HashMap<String, Object>());
		launch();
		logIn("reader@example.org", "wrong1");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("The e-mail address or password is not correct."));
		assertTrue(screen, screen.contains("[button] Try Again"));

		phone.tap("Reset Password");
		screen = phone.screen();
		assertTrue(screen, screen.contains("== sent out: android.intent.action.VIEW http://127.0.0.1:18765/account/password_reset"));
	}
}
