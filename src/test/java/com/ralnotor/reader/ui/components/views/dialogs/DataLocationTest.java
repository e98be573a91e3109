/*
 * Places a file under the app's update folder on mounted external storage before launch, waits for
 * the binaries download, then moves the data to internal memory through the Data Location dialog.
 * It waits for the card copy to vanish, checks the file now sits under the internal files dir,
 * that the dialog shows the new choice and that content still opens. Once the card is removed, the
 * menu must no longer offer Data Location.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.ralnotor.reader.AppTestCase;

public class DataLocationTest extends AppTestCase {

	/** An SD card holds an earlier update; the user moves the data to internal memory, then takes the card out. */
	@Test
	public void movingTheDataToInternalMemory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File onCard = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/files/update/style.css");
		onCard.getParentFile().mkdirs();
		Files.write(onCard.toPath(), "h1 { color: red; }".getBytes());
		launchRegistered();
		// Waiting for this request lets the launch finish its start-up downloads before the dialog
		// is opened.
		waitForRequest("GET /cds/splint_binaries.pdb");

		phone.menu("Data Location");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[ ] File system\n[x] SDCard"));
		phone.tap("File system");
		phone.tap("Ok");
		// Up to 30 rounds of settle(1000), ending early once the card copy is gone; the assertions
		// after the loop still fail if the move never completes.
		for (int i = 0; i < 30 && onCard.exists(); i++) {
			phone.settle(1000);
		}
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/style.css").isFile());
		assertFalse(onCard.exists());

		phone.menu("Data Location");
		screen = phone.screen();
		assertTrue(screen, screen.contains("[x] File system\n[ ] SDCard"));
		phone.tap("Cancel");
		phone.link("cgdb://bookmark/INDEX");
		assertTrue(phone.screen().contains("Amoxicillin"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(phone.menu().contains("Data Location"));
	}
}
