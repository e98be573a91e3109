package com.ralnotor.reader.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushDownloadErrorTest extends AppTestCase {

	@Test
	public void downloadWithTheServiceDownShowsTheError() throws Exception {
		launchRegistered();
		phone.menu("Messages");
		servers().stop();
		phone.push("101");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Messages could not be updated."));
	}
}
