/*
 * Checks the context bar's jump-to button on the monograph with uid 300. The Monitoring heading's
 * anchor number is read from the page HTML, and the bar, found in the first window's view tree,
 * must be measured to its own width. After a click the screen must list a link to that anchor, and
 * following it must make the page run a script that sets window.location.hash to it.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.host.Phone;
import com.ralnotor.reader.views.ContextBar;

public class ToolbarMediatorTest extends AppTestCase {

	@Test
	public void jumpToHeadingScrollsThePageToItsAnchor() throws Exception {
		launchRegistered();
		phone.link("cgdb://uid/300");
		Matcher anchor = Pattern.compile("<a name='(\\d+)'></a><div class='field_head field_head_monitoring_class'>Monitoring").matcher(phone.pageHtml());
		assertTrue(anchor.find());
		assertMeasuredToTheirWidths();
		ContextBar bar = contextBar(Phone.windows().get(0));
		assertEquals(bar.getWidth(), bar.getMeasuredWidthAndState());

		bar.getJumpToButton().performClick();
		phone.settle();
		String screen = phone.screen();
		assertTrue(screen, screen.contains("<a href='" + anchor.group(1) + "'"));
		// the heading's link as the web view gives it, resolved against the page's base
		phone.link("id://reader.example/" + anchor.group(1));
		screen = phone.screen();
		assertTrue(screen, screen.contains("[script] window.location.hash=" + anchor.group(1) + "\n"));
	}

	/**
	 * Depth-first search: returns the view itself when it is a ContextBar, otherwise the first bar
	 * found among its children in order, or null if there is none; a view that is not a ViewGroup
	 * skips the loop.
	 */
	private static ContextBar contextBar(View v) {
		if (v instanceof ContextBar) {
			return (ContextBar) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ContextBar bar = contextBar(((ViewGroup) v).getChildAt(i));
			if (bar != null) {
				return bar;
			}
		}
		return null;
	}
}
