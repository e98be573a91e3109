/*
 * Visits two bookmarks, then checks the History list. It also checks that tapping an entry opens
 * its page without adding a new entry, and how taps in a tree rewrite the tree's entry.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class HistoryTest extends AppTestCase {

	@Test
	public void historyListsTheVisitedPagesAndATapGoesBackThereWithoutANewEntry() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/WARFARIN");
		phone.link("cgdb://bookmark/FIGURE1");
		phone.tap("@topbar_icon");
		phone.menu("History");
		// Oldest first: the launch page, the two visited pages, then the page the top bar icon
		// opened.
		String visited = "History\nDemo Drug Reference\nWarfarin\nFigure 1. Warfarin tablet strengths\nDemo Drug Reference\n";
		String screen = phone.screen();
		assertTrue(screen, screen.endsWith(visited));
		phone.tap("Warfarin");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));
		phone.menu("History");
		screen = phone.screen();
		assertTrue(screen, screen.endsWith(visited));
		phone.back();
		// a tree row tap rewrites the tree's entry in place, also when an earlier entry has its name
		for (int i = 0; i < 2; i++) {
			phone.tap("@topbar_icon");
			phone.link("cgdb://bookmark/MONOGRAPHS");
			phone.tap("Analgesics");
		}
		phone.menu("History");
		screen = phone.screen();
		assertTrue(screen, screen.contains("History\nDemo Drug Reference\nWarfarin\nDemo Drug Reference\nMonographs\nAnalgesics\nDemo Drug Reference\nMonographs\n"));
	}
}
