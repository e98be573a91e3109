/*
 * Builds a Warfarin and Aspirin result, finds the link for their pair and follows it to the pair's
 * info page. The title button, the class and the effect text on that page are then checked.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class InteractionsInfoPageTest extends AppTestCase {

	@Test
	public void aResultLinkOpensItsInfoPageTitledAVsB() throws Exception {
		launchRegistered();
		phone.link("reader://interactions");
		for (String drug : new String[] {"Warfarin", "Aspirin"}) {
			phone.tap("Add");
			phone.type(null, drug);
			phone.tap(drug);
		}
		phone.tap("View Interactions");
		// Matches the upper-case HREF attribute of the pair's anchor and captures its relative
		// target.
		Matcher href = Pattern.compile("HREF='([^']*)'>Warfarin vs. Aspirin<").matcher(phone.pageHtml());
		assertTrue(phone.pageHtml(), href.find());
		// The page's base is id://reader.example/, so the WebView hands the link on resolved against it.
		assertTrue(phone.link("id://reader.example/" + href.group(1)));
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[button] Warfarin vs. Aspirin\n"));
		assertTrue(screen, screen.contains("Class 2: Use together possible") && screen.contains("<b>Effect:</b> Higher risk of bleeding."));
	}
}
