package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class AbbreviationsMediatorTest extends AppTestCase {

	@Test
	public void searchFindsTheAbbreviationInTheSortedListAndShowsItsDefinition() throws Exception {
		launchRegistered();
		phone.link(phone.pageHtml().replaceAll("(?s).*href='([^']*)'>Abbreviations<.*", "$1"));
		String screen = phone.screen();
		assertTrue(screen, screen.contains("bid\nINR\n"));
		assertTrue(screen, screen.contains("[page] <body>twice a day</body>"));

		// binary search, case-insensitive
		phone.type(null, "nsaid");
		assertTrue(phone.screen().contains("[page] <body>non-steroidal anti-inflammatory drug</body>"));
		phone.type(null, "I");
		assertTrue(phone.screen().contains("[page] <body>international normalised ratio</body>"));
		phone.type(null, "tid");
		assertTrue(phone.screen().contains("[page] <body>three times a day</body>"));
	}
}
