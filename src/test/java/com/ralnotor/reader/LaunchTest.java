/*
 * Checks the first screen a new user sees, and that Cancel on it stops the activity.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import android.app.Application.ActivityLifecycleCallbacks;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestCase {

	/** A new user is asked to log in or register; Cancel closes the app, stopping it as Android's own stop does. */
	@Test
	public void newUserIsAskedToLogInOrRegister() throws Exception {
		String screen = launch().screen();
		assertTrue(screen, screen.contains("Please log in or register to continue."));
		assertTrue(screen, screen.contains("[button] Log in") && screen.contains("[button] Register"));

		List<Object> stopped = new ArrayList<Object>();
		// A dynamic proxy implements the lifecycle callbacks interface so that only
		// onActivityStopped needs handling. Every other callback returns null, which fits their
		// void returns.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("onActivityStopped")) stopped.add(args[0]);
					return null;
				}));
		phone.tap("Cancel");
		// The check uses the activity the phone still holds, so that very instance must have been
		// stopped.
		assertTrue(stopped.contains(phone.activity()));
	}
}
