/*
 * Opens one message, moves down to the next and back up, then checks the inbox. Both visited
 * messages must now be marked read while another stays unread.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushMessageTest extends AppTestCase {

	@Test
	public void messageOpensPagesUpAndDownAndShowsAsRead() throws Exception {
		launchRegistered();
		phone.menu("Messages");
		// Before any message is opened none may carry the read class, so the read marks checked
		// later can only come from these visits.
		assertFalse(phone.pageHtml().contains("inbox_message_read"));

		phone.link("reader://push/messages/104");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Vaccination season starts next month."));
		phone.tap("Down");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("A safety notice was issued"));
		phone.tap("Up");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Vaccination season starts next month."));

		// Message 103 was reached only with Down, yet it must count as read too.
		phone.back();
		String inbox = phone.pageHtml();
		assertTrue(inbox, inbox.contains("inbox_message_read'><a class='inbox_message_link' href='reader://push/messages/104'"));
		assertTrue(inbox, inbox.contains("inbox_message_read'><a class='inbox_message_link' href='reader://push/messages/103'"));
		assertTrue(inbox, inbox.contains("inbox_message_unread'><a class='inbox_message_link' href='reader://push/messages/105'"));
	}
}
