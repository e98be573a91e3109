/*
 * Drives one bookmark through its whole life on the simulated phone. It is created from a page's
 * context bar with a typed title and listed on the Bookmarks page. It is then renamed through its
 * edit link, found again after the app is started anew, and removed through a confirmation dialog.
 * Each step finds the bookmark by the 300 that appears in its jump, edit and delete links, so
 * every later step depends on that id staying the same across the restart.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.host.Phone;

public class BookmarksTest extends AppTestCase {

	@Test
	public void bookmarkAddedFromAPageIsListedEditedKeptOverARestartAndDeletedAfterAsking() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/WARFARIN");
		phone.tap("@contextbar_bookmark");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Add bookmark") && screen.contains("[field] Warfarin"));
		phone.type(null, "Warfarin notes");
		phone.tap("Save");
		phone.menu("Bookmarks");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<a href='jump_uid_300'>Warfarin notes"));

		phone.link("edit_uid_300");
		// An empty title must be refused with an error dialog while the edit form stays open,
		// which is why OK leads back to the form for the second try.
		phone.type(null, "");
		phone.tap("Save");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Title cannot be empty.") && screen.contains("Edit bookmark"));
		phone.tap("OK");
		phone.type(null, "Warfarin doses");
		phone.tap("Save");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Warfarin doses"));

		// Back to the first page, then once more: the activity finishes; the app is started again
		restart(Phone.launcherIntent());
		if (!(phone.activity() instanceof Reader)) {
			// a start may first show a prestitial push message (no ad to show), closed by Done
			phone.tap("Done");
		}
		phone.menu("Bookmarks");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Warfarin doses"));
		phone.link("jump_uid_300");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));

		phone.menu("Bookmarks");
		phone.link("delete_uid_300");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Delete the bookmark?"));
		phone.tap("Yes");
		screen = phone.screen();
		assertTrue(screen, screen.contains("No bookmarks have been created yet."));
		assertFalse(phone.pageHtml(), phone.pageHtml().contains("Warfarin doses"));
	}
}
