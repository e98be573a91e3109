package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class InteractionsMediatorTest extends AppTestCase {

	@Test
	public void addSearchesTheDrugListATapRemovesAndClearAllEmpties() throws Exception {
		launchRegistered();
		phone.link("reader://interactions");
		assertMeasuredToTheirWidths();
		phone.tap("Add");
		String dialog = phone.screen();
		assertTrue(dialog, dialog.contains("Drug(s) Interactions\n") && dialog.contains("\nAspidem\n") && dialog.contains("\nAspirin\n"));
		phone.type(null, "war");
		assertTrue(phone.tap("Warfarin"));
		phone.tap("Add");
		phone.tap("Aspirin");
		String list = phone.screen();
		assertTrue(list, list.contains("\nWarfarin\nAspirin\n[button] Clear All"));
		phone.tap("Aspirin");
		list = phone.screen();
		assertTrue(list, list.contains("\nWarfarin\n[button] Clear All"));
		phone.tap("Clear All");
		list = phone.screen();
		assertTrue(list, list.contains("Tap on the 'Add' button to search for a drug"));
		assertFalse(list, list.contains("Warfarin"));
	}
}
