/*
 * Opens the Warfarin monograph after launch, then the debug analytics page. It checks that the
 * html_page.view events appear newest first, each followed by its vertex label, and that an
 * application.launch event is also listed.
 */
package com.ralnotor.reader.utils.omnitures;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class AnalyticsQueueTest extends AppTestCase {

	@Test
	public void debugAnalyticsPageListsTheVisitedPagesWithTheirLabels() throws Exception {
		launchRegistered();
		phone.link("cgdb://uid/300");
		phone.menu("Debug");
		phone.link("reader://debug/analytics");
		String page = phone.pageHtml();
		// Newest first: the monograph, then the home page, each with the shown vertex's label.
		int warfarin = page.indexOf("html_page.view</a>");
		// Each label is searched from its own event's position onward, so it is tied to that event
		// and not to an earlier one.
		assertTrue(page, warfarin >= 0 && page.indexOf("<td>label</td><td>Warfarin</td>", warfarin) > warfarin);
		int home = page.indexOf("html_page.view</a>", warfarin + 1);
		assertTrue(page, home > 0 && page.indexOf("<td>label</td><td>Demo Drug Reference</td>", home) > home);
		assertTrue(page, page.contains(">application.launch</a>"));
	}
}
