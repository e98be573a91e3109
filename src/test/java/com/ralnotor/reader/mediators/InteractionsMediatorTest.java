/*
 * Exercises the drug list on the interactions page: Add opens a searchable dialog of drug names, a
 * tapped name is added, tapping a listed drug removes it, and Clear All empties the list. It then
 * builds a serialized jump link that carries two preset drugs and checks that a drug added later
 * is placed after them.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class InteractionsMediatorTest extends AppTestCase {

	@Test
	public void addSearchesTheDrugListATapRemovesAndClearAllEmpties() throws Exception {
		launchRegistered();
		phone.link("reader://interactions");
		assertMeasuredToTheirWidths();
		phone.tap("Add");
		String dialog = phone.screen();
		assertTrue(dialog, dialog.contains("Drug(s) Interactions\n") && dialog.contains("\nAspidem\n") && dialog.contains("\nAspirin\n"));
		phone.type(null, "war");
		assertTrue(phone.tap("Warfarin"));
		phone.tap("Add");
		phone.tap("Aspirin");
		String list = phone.screen();
		assertTrue(list, list.contains("\nWarfarin\nAspirin\n[button] Clear All"));
		phone.tap("Aspirin");
		list = phone.screen();
		assertTrue(list, list.contains("\nWarfarin\n[button] Clear All"));
		phone.tap("Clear All");
		list = phone.screen();
		assertTrue(list, list.contains("Tap on the 'Add' button to search for a drug"));
		assertFalse(list, list.contains("Warfarin"));

		// a page's link that brings its own list of drugs (Aspirin, Clarithromycin): they stay when one is added
		CGDB db = CGDB.getInstance();
		// Takes the first two drug children of the interactions bookmark's node. Their ids are
		// appended to the jump link, which is serialized and Base64-encoded to form the link that
		// is followed.
		CGCursor drug = new CGCursor(db, db.getBookmark("INTERACTIONS"));
		Vector<Integer> preset = new Vector<Integer>();
		drug.goToFirstChild("drug");
		preset.add(drug.getVertex().id);
		drug.goNext("drug");
		preset.add(drug.getVertex().id);
		JumpLink link = new JumpLink(db, db.getBookmark("INTERACTIONS"));
		link.append(preset);
		// Leaves the interactions page through the top bar icon before following the built link.
		phone.tap("@topbar_icon");
		phone.link(Base64.encode(link.getSerialized()));
		phone.tap("Add");
		phone.type(null, "Warfarin");
		phone.tap("Warfarin");
		list = phone.screen();
		assertTrue(list, list.contains("\nAspirin\nClarithromycin\nWarfarin\n[button] Clear All"));
	}
}
