/*
 * Types into the Index search and checks which row the list marks, then what Go opens. With no
 * match nothing is marked and Go keeps the index showing the typed text; with a match Go opens
 * that entry's page.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.host.Phone;

public class IndexSearchTest extends AppTestCase {

	@Test
	public void typingMarksTheFirstMatchGoOpensItAndNoMatchMarksNothing() throws Exception {
		launchRegistered();
		phone.menu("Index");
		assertMeasuredToTheirWidths();
		phone.type(null, "xq");
		assertNull(marked());
		phone.tap("Go");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[field] xq") && screen.contains("Amoxicillin"));

		phone.type(null, "ibu");
		assertEquals("Ibuprofen", marked());
		phone.tap("Go");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("Pain, fever and inflammation."));
	}

	/** The text of the index row shown with a background, or null. */
	private static String marked() {
		// Searches each window's view tree in turn and returns the first marked row found.
		for (View root : Phone.windows()) {
			String text = marked(root, false);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/**
	 * Searches depth first. A TextView counts only below a ListView, and only when its background
	 * is a ColorDrawable with a non-zero color, so a fully transparent color counts as unmarked.
	 */
	private static String marked(View v, boolean inList) {
		if (inList && v instanceof TextView && v.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) v.getBackground()).getColor() != 0) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String text = marked(((ViewGroup) v).getChildAt(i), inList || v instanceof ListView);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
