/*
 * Adds three drugs and checks that the result page groups the pairs under severity headings in
 * order and leaves out the pair that has no interaction.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class InteractionsHtmlMediatorTest extends AppTestCase {

	@Test
	public void viewInteractionsGroupsThreeDrugsBySeverityAndLeavesOutAPairThatDoesNotInteract() throws Exception {
		launchRegistered();
		phone.link("reader://interactions");
		for (String drug : new String[] {"Warfarin", "Aspirin", "Paracetamol"}) {
			phone.tap("Add");
			phone.type(null, drug);
			phone.tap(drug);
		}
		phone.tap("View Interactions");
		assertTrue(phone.screen().contains("Interaction Search Result"));
		String page = phone.pageHtml();
		int level2 = page.indexOf("Class 2: usually avoid");
		int aspirin = page.indexOf(">Warfarin vs. Aspirin</A>");
		int level3 = page.indexOf("Class 3: minor");
		int paracetamol = page.indexOf(">Warfarin vs. Paracetamol</A>");
		// The positions must rise in this order: class 2 heading, Warfarin vs. Aspirin, class 3
		// heading, Warfarin vs. Paracetamol. Any missing text gives -1 and breaks the chain.
		assertTrue(page, 0 <= level2 && level2 < aspirin && aspirin < level3 && level3 < paracetamol);
		assertFalse(page, page.contains("Aspirin vs. Paracetamol") || page.contains("Paracetamol vs. Aspirin"));
	}
}
