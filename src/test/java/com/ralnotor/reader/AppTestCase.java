package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnotor.reader.host.Phone;
import com.ralnotor.reader.ui.components.Manager;

import stubs.server.StubServers;

/**
 * Runs the app in Robolectric as the start program does, with the stub servers up. Each test class
 * runs in a JVM of its own (surefire reuseForks=false), as each start of the app is a process of
 * its own: the app keeps its state in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Started once per JVM and never restarted once set, even after stop(). All tests of a class
	 * share it.
	 */
	private static StubServers servers;
	protected Phone phone;

	protected static StubServers servers() throws Exception {
		if (servers == null) {
			servers = StubServers.start(StubServers.PORT, new File("stubs/server/data"));
		}
		return servers;
	}

	protected Phone launch() throws Exception {
		servers();
		phone = Phone.launch(Phone.launcherIntent());
		return phone;
	}

	/** Launches the app and registers a new account through the registration form, as a new user does. */
	protected Phone launchRegistered() throws Exception {
		launch();
		phone.tap("Register");
		// nanoTime makes every call register a different address.
		phone.type("E-mail address:", "reader" + System.nanoTime() + "@example.org");
		phone.type("Password", "secret1");
		phone.tap("Register");
		return phone;
	}

	/** Logs in through the login form, as a user with an account does. */
	protected void logIn(String email, String password) {
		phone.tap("Log in");
		phone.type("E-mail address:", email);
		phone.type("Password", password);
		phone.tap("Log in");
	}

	/** Leaves the app with Back, as a user does, until its activity finishes. */
	protected void leave() {
		// At most 10 Backs. The assertion then fails if a screen keeps swallowing Back, instead of
		// the loop going on forever.
		for (int i = 0; i < 10 && !phone.activity().isFinishing(); i++) {
			phone.back();
		}
		assertTrue(phone.activity().isFinishing());
	}

	/** Leaves the app with Back, then starts it again with that intent, as the person or a link does. */
	protected Phone restart(Intent intent) {
		leave();
		phone.start(intent);
		return phone;
	}

	/** Each view laid out on the app's screen is measured to the width it is given, a plain size. */
	protected static void assertMeasuredToTheirWidths() {
		ViewGroup screen = Manager.getInstance().getViewManager().getControlledScreen();
		for (int i = 0; i < screen.getChildCount(); i++) {
			View v = screen.getChildAt(i);
			// getMeasuredWidthAndState also carries MEASURED_STATE_TOO_SMALL, so a view measured
			// too small fails this even when its size matches.
			assertEquals(v.toString(), v.getWidth(), v.getMeasuredWidthAndState());
		}
	}

	/** Lets the app's threads run until the screen shows that text (at most 30 s); returns the screen. */
	protected String waitForScreen(String text) {
		String screen = phone.screen();
		// The screen is returned even if the text never shows; callers assert on it.
		for (int i = 0; i < 30 && !screen.contains(text); i++) {
			phone.settle(1000);
			screen = phone.screen();
		}
		return screen;
	}

	/** Lets the app's threads run until the servers have had that request (at most 30 s), then settles. */
	protected void waitForRequest(String request) throws Exception {
		for (int i = 0; i < 30 && !servers().getRequests().contains(request); i++) {
			phone.settle(1000);
		}
		// The last settle lets the work that follows the request finish.
		phone.settle();
	}
}
