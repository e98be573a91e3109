/*
 * Asks to mark all inbox messages read and declines once to check that nothing changes. It then
 * confirms and checks that no unread class is left while read ones exist.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushMarkAllReadTest extends AppTestCase {

	@Test
	public void markAllReadAsksThenMarksEveryMessage() throws Exception {
		launchRegistered();
		phone.menu("Messages");
		phone.tap("Mark all read");
		assertTrue(phone.screen(), phone.screen().contains("Mark all messages as read?"));
		phone.tap("No");
		// No must leave at least one message unread.
		assertTrue(phone.pageHtml().contains("inbox_message_unread"));

		phone.tap("Mark all read");
		phone.tap("Yes");
		String inbox = phone.pageHtml();
		assertFalse(inbox, inbox.contains("inbox_message_unread"));
		assertTrue(inbox, inbox.contains("inbox_message_read"));
	}
}
