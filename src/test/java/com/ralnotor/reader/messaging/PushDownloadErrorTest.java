package com.ralnotor.reader.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class PushDownloadErrorTest extends AppTestCase {

	@Test
	public void downloadWithTheServiceDownShowsTheError() throws Exception {
		launchRegistered();
		phone.menu("Messages");
		// Nothing new since the last download: the service answers Not Modified, which is no error.
		phone.push("101");
		String unchanged = phone.screen();
		assertTrue(unchanged, unchanged.contains("0 new messages downloaded.") && !unchanged.contains("could not be updated"));
		// While a download waits on a slow service, the screen can still ask whether one runs.
		servers().setDelay(4000);
		int requests = servers().getRequests().size();
		PushMessageConnection.getInstance().startDownload();
		// Waits at most 10 s (200 × 50 ms) for the download's request to reach the server, so
		// isRunning is asked while the reply is still held back.
		for (int i = 0; i < 200 && servers().getRequests().size() == requests; i++) {
			Thread.sleep(50);
		}
		long start = System.currentTimeMillis();
		assertTrue(PushMessageConnection.getInstance().isRunning());
		// isRunning must answer within 2 s although the server delays its reply by 4 s, so it must
		// not wait on the download.
		assertTrue(System.currentTimeMillis() - start < 2000);
		servers().setDelay(0);
		phone.settle();
		// With the server stopped, the next download fails and must show the error.
		servers().stop();
		phone.push("101");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Messages could not be updated."));
	}
}
