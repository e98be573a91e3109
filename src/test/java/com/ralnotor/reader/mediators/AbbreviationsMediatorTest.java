package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class AbbreviationsMediatorTest extends AppTestCase {

	@Test
	public void searchFindsTheAbbreviationInTheSortedListAndShowsItsDefinition() throws Exception {
		launchRegistered();
		// Takes the href of the Abbreviations link from the home page. (?s) lets the dots cross
		// lines.
		phone.link(phone.pageHtml().replaceAll("(?s).*href='([^']*)'>Abbreviations<.*", "$1"));
		String screen = phone.screen();
		// The list is shown in sorted order.
		assertTrue(screen, screen.contains("bid\nINR\n"));
		assertTrue(screen, screen.contains("[page] <body>twice a day</body>"));

		// binary search, case-insensitive
		phone.type(null, "nsaid");
		assertTrue(phone.screen().contains("[page] <body>non-steroidal anti-inflammatory drug</body>"));
		phone.type(null, "I");
		assertTrue(phone.screen().contains("[page] <body>international normalised ratio</body>"));
		phone.type(null, "tid");
		assertTrue(phone.screen().contains("[page] <body>three times a day</body>"));

		// a definitions list without the binary search hint is searched linearly, also ignoring case
		CGDB db = CGDB.getInstance();
		IndexSearchResultModel linear = new IndexSearchResultModel(db, db.getBookmark("ABBREVIATIONS"), "hierarchy item");
		linear.setSearchMode(IndexSearchResultModel.LINEAR_SEARCH);
		// One match for INR, found without the binary search.
		assertEquals(1, linear.search("INR"));

		// the system makes the screen anew (as on a change of the phone's language)
		phone.activity().recreate();
		phone.settle();
		if (!(phone.activity() instanceof Reader)) {
			phone.tap("Done"); // a start may first show a prestitial push message
		}
		phone.type(null, "nsaid");
		assertTrue(phone.screen(), phone.screen().contains("[page] <body>non-steroidal anti-inflammatory drug</body>"));
	}
}
