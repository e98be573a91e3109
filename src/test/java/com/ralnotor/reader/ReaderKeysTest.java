/*
 * Walks the reader through key and system events on a monograph page. The search key and
 * onSearchRequested each open the index, and Back returns to the page. A low-memory call does not
 * lose the page, and a link to a missing uid shows a toast.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReaderKeysTest extends AppTestCase {

	@Test
	public void searchKeyOpensTheIndexBackWalksHistoryLowMemoryKeepsReadingAndALinkToNothingGoesHome() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/WARFARIN");
		phone.search();
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Amoxicillin") && screen.contains("[button]  Go "));
		phone.back();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));
		// Called directly here, so settle lets the posted work run before the screen is read.
		phone.activity().onSearchRequested();
		phone.settle();
		screen = phone.screen();
		assertTrue(screen, screen.contains("Amoxicillin") && screen.contains("[button]  Go "));
		phone.back();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));

		// After onLowMemory, opening another bookmark and going back must still find the warfarin
		// table.
		phone.activity().onLowMemory();
		phone.link("cgdb://bookmark/MONOGRAPHS");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Analgesics") && screen.contains("Diabetes"));
		phone.back();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));

		// The missing uid shows a toast and the home page. Back then shows the table again, and a
		// second Back returns to the home page the test started from.
		phone.link("cgdb://uid/99999");
		screen = phone.screen();
		assertTrue(screen, screen.contains("== toast: This content could not be opened."));
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<h1>Demo Drug Reference</h1>"));
		phone.back();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));
		phone.back();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<h1>Demo Drug Reference</h1>"));
	}
}
