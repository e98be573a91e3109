package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class TreeTest extends AppTestCase {

	@Test
	public void rowsOpenTheirChildListOrTheirPageAndTheBreadcrumbLeadsBack() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/MONOGRAPHS");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Analgesics") && screen.contains("Diabetes"));
		phone.tap("Analgesics");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Ibuprofen") && screen.contains("Paracetamol"));
		phone.tap("Ibuprofen");
		screen = phone.screen();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Pain, fever and inflammation."));
		// The context bar holds the trail Monographs, Analgesics, then the bookmark button and the
		// open row's own title as a button.
		assertTrue(screen, screen.contains("Monographs\nAnalgesics\n[button] @contextbar_bookmark\n[button] Ibuprofen"));

		// the context bar's title opens the breadcrumb trail; a crumb opens that list
		phone.tap("Ibuprofen");
		phone.tap("Analgesics");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Paracetamol"));
		// The crumb must open the list alone, with no page left showing under it.
		assertFalse(screen, screen.contains("[page]"));

		// a row with a link child opens the linked page
		phone.tap("@topbar_icon");
		phone.link("cgdb://bookmark/MONOGRAPHS");
		phone.tap("Cardiovascular");
		phone.tap("Warfarin");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));

		// a link marked "node" shows the index as a plain list, and Back from a row leads to that list again
		phone.link("cgdb://id/" + CGDB.getInstance().getBookmark("INDEX") + "#node");
		phone.tap("Aspirin");
		phone.back();
		screen = phone.screen();
		// Aspirin on a line of its own and no field rows means Back returned to the plain list,
		// not the page.
		assertTrue(screen, screen.contains("\nAspirin\n") && !screen.contains("[field]"));
	}
}
