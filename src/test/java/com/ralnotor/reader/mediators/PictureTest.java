/*
 * Opens a figure from the Figures list and checks that the page shows its image from the content
 * provider URI. The image read from that URI must be 160 by 100 pixels.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PictureTest extends AppTestCase {

	@Test
	public void aFigureShowsItsImageFromTheImageProvider() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/FIGURES");
		phone.tap("Figure 2. INR over time");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[button] @topbar_icon\nFigures\n"));
		assertTrue(screen, screen.contains("[page] <body><img src='content://com.ralnotor.reader.splint/2' ></body>"));
		assertEquals("160x100", WarfarinPageTest.pngSize("content://com.ralnotor.reader.splint/2"));
	}
}
