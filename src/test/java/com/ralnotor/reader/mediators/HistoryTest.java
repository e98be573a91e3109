package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class HistoryTest extends AppTestCase {

	@Test
	public void historyListsTheVisitedPagesAndATapGoesBackThereWithoutANewEntry() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/WARFARIN");
		phone.link("cgdb://bookmark/FIGURE1");
		phone.tap("@topbar_icon");
		phone.menu("History");
		String visited = "History\nDemo Drug Reference\nWarfarin\nFigure 1. Warfarin tablet strengths\nDemo Drug Reference\n";
		String screen = phone.screen();
		assertTrue(screen, screen.endsWith(visited));
		phone.tap("Warfarin");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));
		phone.menu("History");
		screen = phone.screen();
		assertTrue(screen, screen.endsWith(visited));
	}
}
