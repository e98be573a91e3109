package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class GenericAndTradeMediatorTest extends AppTestCase {

	@Test
	public void bothListsToggleAndAnEntryShowsItsText() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/GENERIC_TRADE");
		assertTrue(phone.screen().contains("[button] Generic\n[button] Trade\n"));
		phone.tap("Paracetamol");
		assertTrue(phone.screen().contains("<p><b>Paracetamol</b>: trade name Paradem. Simple analgesic.</p>"));

		phone.tap("Trade");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Aspidem\nIbudem\n"));
		phone.tap("Ibudem");
		assertTrue(phone.screen().contains("<p><b>Ibuprofen</b>: trade name Ibudem. NSAID.</p>"));
		phone.tap("Generic");
		assertTrue(phone.screen().contains("Aspirin\nIbuprofen\n"));
	}
}
