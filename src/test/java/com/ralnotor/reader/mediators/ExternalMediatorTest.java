/*
 * Follows a web link to the local test server, which the app shows in its own page view. It then
 * follows an outside web link, which must leave the shown page alone and instead be handed out as
 * a single VIEW intent.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class ExternalMediatorTest extends AppTestCase {

	@Test
	public void remoteContentOpensInTheAppAndOtherWebLinksGoToTheBrowser() throws Exception {
		launchRegistered();
		phone.link("http://127.0.0.1:18765/web/guide.html");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Web resources\n[page url] http://127.0.0.1:18765/web/guide.html"));

		// Once the page has loaded, its own links are followed by the app.
		phone.link("cgdb://bookmark/HOME");
		screen = phone.screen();
		assertTrue(screen, screen.contains("<h1>Demo Drug Reference</h1>"));

		phone.link("http://www.example.org/");
		assertEquals(Arrays.asList("android.intent.action.VIEW http://www.example.org/"), phone.outsideIntents());
		// The outside link must not replace the page that was showing.
		screen = phone.screen();
		assertTrue(screen, screen.contains("<h1>Demo Drug Reference</h1>"));
	}
}
