/*
 * Adds an account on the local servers, logs in with its correct password and expects the
 * no-subscription message followed by Try Again and Cancel buttons.
 */
package com.ralnotor.reader.ui.components.views.registration;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class LoginNoSubscriptionTest extends AppTestCase {

	@Test
	public void anAccountWithoutASubscriptionForThisProductIsToldSo() throws Exception {
		servers().addAccount("other@example.org", "secret1", "2", new HashMap<String, Object>());
		launch();
		logIn("other@example.org", "secret1");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("No subscription was found for this account.\n[button] Try Again\n[button] Cancel"));
	}
}
