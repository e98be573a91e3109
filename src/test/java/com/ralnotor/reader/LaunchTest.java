package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

	@Test
	public void newUserIsAskedToLogInOrRegister() throws Exception {
		String screen = launch().screen();
		assertTrue(screen, screen.contains("Please log in or register to continue."));
		assertTrue(screen, screen.contains("[button] Log in") && screen.contains("[button] Register"));
	}
}
