/*
 * Walks through the Warfarin monograph (uid 300): the top and context bar buttons, the footnotes
 * screen, the jump-to list, a linked definition page, an embedded image and the way home. The
 * Monitoring link number from the jump-to list must match an anchor in the HTML last loaded into
 * the web view, and following it must load a javascript URL that sets the hash. pngSize opens the
 * image's content URI through the application's content resolver and reads its size from the
 * header.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;
import android.webkit.WebView;

import com.ralnotor.reader.AppTestCase;

public class WarfarinPageTest extends AppTestCase {

	@Test
	public void monographShowsItsBarsFootnotesJumpToListPopupAndImage() throws Exception {
		launchRegistered();
		phone.link("cgdb://uid/300");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[button] @topbar_icon\nWarfarin\n[button] @topbar_footnotes\n"));
		assertTrue(screen, screen.contains("[button] @contextbar_bookmark\n[button] Warfarin\n[button] @contextbar_jumpto\n"));

		phone.tap("@topbar_footnotes");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Footnotes\n[page] [1] Target INR 2.0 to 3.0 for most indications.<br>[2] Includes aspirin"));
		phone.back();

		// The web view is captured while the monograph is shown, so the shadow checks below
		// inspect the view that loaded the monograph, not the jump-to list.
		WebView page = phone.page();
		phone.tap("@contextbar_jumpto");
		String list = phone.pageHtml();
		Matcher monitoring = Pattern.compile("href='(\\d+)'[^>]*>Monitoring<").matcher(list);
		assertTrue(list, list.contains(">Indications<") && list.contains(">Interactions<") && monitoring.find());
		assertTrue(page.toString(), shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<a name='" + monitoring.group(1) + "'>"));
		phone.link(monitoring.group(1));
		assertEquals("javascript:window.location.hash=" + monitoring.group(1), shadowOf(page).getLastLoadedUrl());

		phone.link("cgdb://uid/320");
		screen = phone.screen();
		assertTrue(screen, screen.contains("[page] <b>INR</b> (international normalised ratio)"));
		// Back returns to the monograph, whose HTML holds the image tag checked next.
		phone.back();

		String html = phone.pageHtml();
		assertTrue(html, html.contains("<img src='content://com.ralnotor.reader.splint/3' alt='Tablet'>"));
		assertEquals("60x40", pngSize("content://com.ralnotor.reader.splint/3"));

		phone.tap("@topbar_icon");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<h1>Demo Drug Reference</h1>"));
	}

	/** Width x height of the PNG that the content URI serves. */
	static String pngSize(String uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
			// Twenty-four bytes cover the first four, which must match the expected signature, and
			// the two header ints; ByteBuffer reads big-endian, so getInt(16) and getInt(20) give
			// the width and height, e.g. 60 and 40 give "60x40".
			ByteBuffer header = ByteBuffer.wrap(in.readNBytes(24));
			assertEquals(0x89504e47, header.getInt(0));
			return header.getInt(16) + "x" + header.getInt(20);
		}
	}
}
