/*
 * Opens each debug page after launch and checks the data it shows: the app version, the
 * subscription state as JSON, the last push settings request with its 200 response, the failed
 * request log and the advertising menu.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class DebugMediatorTest extends AppTestCase {

	@Test
	public void debugPagesShowTheirData() throws Exception {
		launchRegistered();
		// A notification for a message the server no longer has: its fetch fails with 404.
		phone.push("999");
		phone.menu("Debug");
		String page = phone.pageHtml();
		assertTrue(page, page.matches("(?s).*App version</div><div class='version'>[^<]+</div>.*"));

		phone.link("reader://debug/subscription");
		page = phone.pageHtml();
		assertTrue(page, page.contains("\"subscription_id\": 1") && page.contains("\"is_expired\": true"));

		phone.link("reader://debug/push_settings");
		page = phone.pageHtml();
		assertTrue(page, page.contains("<pre class='debug_push_request'>{\n  \"request\": {\n    \"categories\": [")
				&& page.contains("<pre class='debug_push_response'>200</pre>"));

		// The failed fetch set off by the notification at the start must appear here as the logged
		// request for message 999, together with its 404 response.
		phone.link("reader://debug/errors");
		page = phone.pageHtml();
		assertTrue(page, page.contains("<pre class='debug_request'>http://127.0.0.1:18765/push/message/1/999</pre>"
				+ "<pre class='debug_response'>404</pre>"));

		phone.link("reader://debug/advertising");
		page = phone.pageHtml();
		assertTrue(page, page.contains("<menu class='debug_advertising'>"));
	}
}
