/*
 * Opens the generic and trade bookmark and checks that the tab bar sits above the title bar on
 * screen. It then taps entries in both lists and switches between the Generic and Trade tabs.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.GenericAndTradeBar;

public class GenericAndTradeMediatorTest extends AppTestCase {

	@Test
	public void bothListsToggleAndAnEntryShowsItsText() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/GENERIC_TRADE");
		assertTrue(phone.screen().contains("[button] Generic\n[button] Trade\n"));
		// two views of one slot and order lie in the order they came in: the tabs, then the title
		int tabs = -1, title = -1;
		// Each view's top is kept only when the view has the matching type, so a later match in
		// the loop overwrites an earlier one. Both values start at -1, so a missing bar fails the
		// check below.
		ViewGroup shown = Manager.getInstance().getViewManager().getControlledScreen();
		for (int i = 0; i < shown.getChildCount(); i++) {
			View v = shown.getChildAt(i);
			tabs = v instanceof GenericAndTradeBar ? v.getTop() : tabs;
			title = v instanceof ContextBarView ? v.getTop() : title;
		}
		assertTrue(tabs + " " + title, 0 < tabs && tabs < title);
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
