/*
 * Adds push message 106 on the local servers, which then reply chunked without a Content-Length,
 * and waits until its body shows on screen. The recorded requests must also carry a modified_since
 * query parameter.
 */
package com.ralnotor.reader.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushNotificationTest extends AppTestCase {

	@Test
	public void openedNotificationOpensItsNewMessage() throws Exception {
		launchRegistered();
		// The push service answers chunked, without a Content-Length.
		servers().setChunked(true);
		servers().addPushMessage("106", "Recall notice", "A demo product was recalled.", false, "2");
		phone.push("106");
		String screen = waitForScreen("A demo product was recalled.");
		assertTrue(screen, screen.contains("Recall notice") && screen.contains("A demo product was recalled."));
		assertTrue(servers().getRequests().toString(), servers().getRequests().toString().contains("&modified_since="));
	}
}
