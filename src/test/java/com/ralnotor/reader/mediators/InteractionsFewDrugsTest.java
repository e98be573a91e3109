/*
 * Checks View Interactions on the interactions page with no drug, where it only repeats the hint.
 * It then checks it with Warfarin alone, where it lists Warfarin against each drug it interacts
 * with.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class InteractionsFewDrugsTest extends AppTestCase {

	@Test
	public void withNoDrugViewInteractionsIsOffAndWithOneItListsThatDrugsInteractions() throws Exception {
		launchRegistered();
		phone.link("reader://interactions");
		phone.tap("View Interactions");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Tap on the 'View Interactions' button"));
		assertFalse(screen, screen.contains("Interaction Search Result"));
		phone.tap("Add");
		phone.type(null, "Warfarin");
		phone.tap("Warfarin");
		phone.tap("View Interactions");
		String page = phone.pageHtml();
		assertTrue(page, page.contains("<div class='inx_vs'>Warfarin VS. </div>"));
		// Each partner must appear as link text; their order is not checked.
		for (String other : new String[] {"Aspirin", "Clarithromycin", "Ibuprofen", "Paracetamol", "Simvastatin"}) {
			assertTrue(page, page.contains("'>" + other + "</A>"));
		}
	}
}
