/*
 * Opens the comparison bookmark and checks the side-by-side table two ways: Drugs gives one column
 * per drug with a row per property, and Compare all gives one row per drug with every property.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class CRTMediatorTest extends AppTestCase {

	@Test
	public void itemsAreComparedSideBySide() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/COMPARISON");
		assertTrue(phone.screen().contains("Compare all\nDrugs\nProperties\n"));

		phone.tap("Drugs");
		String page = phone.pageHtml();
		assertTrue(page, page.contains("<tr><td></td><td bgcolor=\"#40A0FF\">Aspirin</td><td bgcolor=\"#40A0FF\">Ibuprofen</td><td bgcolor=\"#40A0FF\">Paracetamol</td></tr>"));
		assertTrue(page, page.contains("<tr><td bgcolor=\"#FFB050\">Maximum daily dose</td><td>4 g</td><td>1.2 g</td><td>4 g</td></tr>"));

		// Back returns to the list of comparison choices so that Compare all can be tapped there.
		phone.back();
		phone.tap("Compare all");
		page = phone.pageHtml();
		assertTrue(page, page.contains("<tr><td bgcolor=\"#40A0FF\">Ibuprofen</td><td>NSAID</td><td>200 to 400 mg three times a day</td><td>1.2 g</td><td>Stomach ulcers</td></tr>"));
	}
}
