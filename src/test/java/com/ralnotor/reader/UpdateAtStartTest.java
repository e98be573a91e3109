package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UpdateAtStartTest extends AppTestCase {

	/** Newer content on the update server: the check at start asks the account service, whose licence answer refuses. */
	@Test
	public void newerContentAtStartStopsAtTheExpiredSubscription() throws Exception {
		// Set before launch, so the check at start already sees newer content.
		servers().setContentTime(1766000000000L);
		launchRegistered();
		String screen = waitForScreen("A content update is available, but your subscription has expired.");
		assertTrue(screen, screen.contains("A content update is available, but your subscription has expired."));
		List<String> requests = servers().getRequests();
		// The login request shows the account service was asked.
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET /account/login?")));
		// Each database file was only probed for a change, never downloaded.
		assertEquals(1, Collections.frequency(requests, "GET /cds/splint.pdb"));
		assertEquals(1, Collections.frequency(requests, "GET /cds/splint_strings.pdb"));
		phone.tap("OK");
		assertTrue(phone.screen().contains("Demo Drug Reference"));
	}
}
