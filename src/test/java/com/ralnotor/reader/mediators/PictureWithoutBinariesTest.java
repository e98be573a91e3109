/*
 * Places an update without the binaries file, together with its settings record, after launch but
 * before Register. It then registers and opens a figure, which must show a notice and no image.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import android.content.res.Resources;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.IOUtil;

public class PictureWithoutBinariesTest extends AppTestCase {

	@Test
	public void contentInstalledWithoutTheImageDatabaseSaysSoForAFigure() throws Exception {
		launch();
		// Before login opens the content: an update is installed that brought no binaries file,
		// as the update leaves it (parts in update/, the list's server time in the CDS settings).
		Resources res = phone.activity().getResources();
		File dir = new File(IOUtil.getDirPath("update/"));
		dir.mkdirs();
		for (String name : new String[] { "splint", "splint_strings" }) {
			// Copies each numbered raw resource of the given name to a .pdb file of the same name,
			// starting at 0 and stopping at the first index that getIdentifier does not find,
			// where it returns 0.
			for (int n = 0; res.getIdentifier(name + "_" + n, "raw", "com.ralnotor.reader.splint") != 0; n++) {
				try (InputStream in = res.openRawResource(res.getIdentifier(name + "_" + n, "raw", "com.ralnotor.reader.splint"))) {
					Files.copy(in, new File(dir, name + "_" + n + ".pdb").toPath());
				}
			}
		}
		// The resources list URL and a server time are saved as the CDS settings of the installed
		// update.
		new CDSSettingsOpenHelper().saveSettings("http://127.0.0.1:18765/cds/resources.json", "Tue, 01 Jan 2030 00:00:00 GMT");
		phone.tap("Register");
		phone.type("E-mail address:", "nobinaries@example.org");
		phone.type("Password", "secret1");
		phone.tap("Register");

		phone.link("cgdb://bookmark/FIGURES");
		phone.tap("Figure 2. INR over time");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Image Database Not Installed."));
		assertFalse(screen, screen.contains("<img"));
	}
}
