/*
 * Opens the children's paracetamol dose table from the home page and checks its header row and one
 * data row.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class GridMediatorTest extends AppTestCase {

	@Test
	public void tableShowsItsHeaderRowAndRows() throws Exception {
		launchRegistered();
		// Pulls the link target out of the page by its anchor text, then puts the page's base in
		// front of it, as the web view would.
		String href = phone.pageHtml().replaceAll("(?s).*href='([^']*)'>Paracetamol doses for children<.*", "$1");
		phone.link("id://reader.example/" + href);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("<tr><td class='header'>Age</td><td class='header'>Dose</td><td class='header'>How often</td></tr>"));
		assertTrue(screen, screen.contains("<tr><td class='cell'>2 to 3 years</td><td class='cell'>180 mg</td><td class='cell'>Every 4 to 6 hours, at most 4 doses a day</td></tr>"));
	}
}
