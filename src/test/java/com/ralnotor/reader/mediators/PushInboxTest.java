/*
 * Checks the push inbox after launch. It covers the message request sent at the start, the
 * Messages menu's summary and titles, the inbox opened by link, the category overview with its
 * counts, and a single category's exclusive list.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushInboxTest extends AppTestCase {

	@Test
	public void inboxListsTheDownloadedMessagesAllAndByCategory() throws Exception {
		launchRegistered();
		// The recorded requests are matched as one string, so any GET of the message list that has
		// a limit parameter passes.
		assertTrue(servers().getRequests().toString(), servers().getRequests().toString().matches(".*GET /push/messages/\\d+\\?limit=.*"));

		phone.menu("Messages");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("5 new messages downloaded."));
		assertTrue(screen, screen.contains("Welcome") && screen.contains("Content update") && screen.contains("Safety alert"));

		phone.back();
		phone.link("reader://push");
		assertTrue(phone.screen(), phone.screen().contains("Inbox\n[button] Mark all read") && phone.pageHtml().contains("Welcome"));

		phone.back();
		phone.link("reader://push/inbox/category");
		String categories = phone.pageHtml();
		assertTrue(categories, categories.contains("inbox_categories"));
		assertTrue(categories, categories.contains("Clinical news</div><div class='inbox_category_count'>3<"));
		assertTrue(categories, categories.contains("App news</div><div class='inbox_category_count'>2<"));

		// The exclusive list of category 1 must hold only its own messages, so Welcome may not
		// appear in it.
		phone.link("reader://push/category/1/exclusive");
		String clinical = phone.screen();
		assertTrue(clinical, clinical.contains("Clinical news") && clinical.contains("Seasonal reminder") && clinical.contains("New dosing guidance"));
		assertFalse(clinical, clinical.contains("Welcome"));
	}
}
