/*
 * Checks that a newly registered user lands on the home page and that the menu lists the tabs,
 * then switches to Index and back to Home.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReaderMenuTest extends AppTestCase {

	@Test
	public void afterLoginTheHomePageShowsAndTheMenuOffersTheTabs() throws Exception {
		launchRegistered();
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<h1>Demo Drug Reference</h1>"));
		List<String> menu = phone.menu();
		assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Home", "Index", "Bookmarks", "History", "My Account",
				"Messages", "Push Settings", "Check for Updates")));

		// The index screen is known by one of its entries and by its Go button, whose label has
		// spaces around it.
		phone.menu("Index");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Amoxicillin") && screen.contains("[button]  Go "));
		phone.menu("Home");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<h1>Demo Drug Reference</h1>"));
	}
}
