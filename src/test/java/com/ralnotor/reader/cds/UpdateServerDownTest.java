package com.ralnotor.reader.cds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ralnotor.reader.AppTestCase;

public class UpdateServerDownTest extends AppTestCase {

	/**
	 * The update check cannot tell a server that is down from one with nothing newer, so it says
	 * the content is up to date; without a network it says there is none. Before that, a file the
	 * server sends gzipped, so without Content-Length, downloads whole.
	 */
	@Test
	public void checkWithoutServerOrNetwork() throws Exception {
		launchRegistered();
		// Waits for the start's check to finish, so it does not race this download or the server
		// stop.
		waitForRequest("GET /cds/splint_binaries.pdb");
		IOUtil.createDir("tmp_test/");
		ConnectionManager downloader = new ConnectionManager(new CDSSettingsOpenHelper(), null);
		ProgressDialog progress = new ProgressDialog(phone.activity());
		// Runs off the test thread. get() fails the test after 20 s, or if the download throws.
		Executors.newSingleThreadExecutor().submit(() -> downloader.get("http://127.0.0.1:18765/cds/splint_strings.pdb",
				IOUtil.getDirPath("tmp_test/"), progress)).get(20, TimeUnit.SECONDS);
		// A non-empty file shows the gzipped answer was read to its end.
		assertTrue(new File(IOUtil.getDirPath("tmp_test/") + "splint_strings_0.pdb").length() > 0);
		// Stopped for good in this JVM, since servers() will not start it again.
		servers().stop();
		phone.menu("Check for Updates");
		String screen = waitForScreen("Your content is up to date.");
		assertTrue(screen, screen.contains("Your content is up to date."));
		phone.tap("OK");

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both are cleared so the app finds no active network.
		shadowOf(network).clearAllNetworks();
		shadowOf(network).setActiveNetworkInfo(null);
		phone.menu("Check for Updates");
		screen = waitForScreen("No Internet connection is available. Please try again later.");
		assertTrue(screen, screen.contains("No Internet connection is available. Please try again later."));
	}
}
