package com.ralnotor.reader.utils.data.cgdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

import android.content.res.Resources;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.IOUtil;

public class CGDBTest extends AppTestCase {

	/** The INDEX bookmark's table, its name and its first and last entries, as the index shows them. */
	private static void assertIndex(CGDB db) {
		CGCursor index = new CGCursor(db, db.getBookmark("INDEX"));
		assertEquals("Index", index.getVertex().toString());
		Vector<CGVertex> items = new Vector<CGVertex>();
		index.getVertices(items, "hierarchy item");
		assertEquals(10, items.size());
		assertEquals("Amoxicillin", items.firstElement().toString());
		assertEquals("Warfarin", items.lastElement().toString());
		// a count one past the items still reads just the items
		items.clear();
		db.getVertices(index.getVertex().id, items, "hierarchy item", 11);
		assertEquals(10, items.size());
		CGCursor item = new CGCursor(db, items.firstElement().id);
		// An index entry reaches its page through a link child, and that vertex carries the same
		// name.
		assertTrue(item.goToFirstChild("link"));
		assertEquals("Amoxicillin", new CGVertex(db, item.getVertex().getLink().getId()).toString());
	}

	@Test
	public void bundledAndDownloadedPartsOfAnySizeReadAsOneDatabaseAndNoBinariesLeaveImagesOff() throws Exception {
		CGDB bundled = new CGDB(launch().activity());
		assertIndex(bundled);
		// The bundled data includes the binaries, so images are on.
		assertTrue(bundled.isImageDatabaseInstalled());

		Resources res = phone.activity().getResources();
		File dir = new File(IOUtil.getDirPath("update/"));
		dir.mkdirs();
		// Parts of 100, 0 and 1000 bytes plus the rest. An empty part and boundaries that fall
		// inside records must still read as one file.
		writeParts(res, "splint", dir, 100, 0, 1000);
		writeParts(res, "splint_strings", dir, 7, 3000);
		// a server time for resources.json after the bundle time makes the downloaded files current
		new CDSSettingsOpenHelper().saveSettings("http://127.0.0.1:18765/cds/resources.json", "Tue, 01 Jan 2030 00:00:00 GMT");
		CGDB db = new CGDB(phone.activity());
		assertIndex(db);
		// No binaries file was written to the update folder, so images must be off.
		assertFalse(db.isImageDatabaseInstalled());
	}

	/** Writes the bundled file as update parts of the given sizes, then one part with the rest. */
	private static void writeParts(Resources res, String name, File dir, int... sizes) throws Exception {
		InputStream in = res.openRawResource(res.getIdentifier(name + "_0", "raw", "com.ralnotor.reader.splint"));
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		in.transferTo(whole);
		byte[] bytes = whole.toByteArray();
		int at = 0;
		for (int i = 0; i <= sizes.length; i++) {
			int size = i < sizes.length ? sizes[i] : bytes.length - at;
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + "_" + i + ".pdb"))) {
				out.write(bytes, at, size);
			}
			at += size;
		}
	}
}
