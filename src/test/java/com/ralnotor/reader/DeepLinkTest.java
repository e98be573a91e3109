package com.ralnotor.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.net.Uri;

import com.ralnotor.reader.host.Phone;

public class DeepLinkTest extends AppTestCase {

	@Test
	public void aStartWithJumpUrlOrAStartLinkExtraOpensThatLink() throws Exception {
		// Started by hand because this launch uses its own intent instead of launch().
		servers();
		Intent intent = Phone.launcherIntent();
		// jump_url is encoded so the link's "://" and "/" survive as one query value.
		intent.setData(Uri.parse("reader://open?jump_url=" + Uri.encode("cgdb://bookmark/WARFARIN")));
		phone = Phone.launch(intent);
		phone.tap("Register");
		phone.type("E-mail address:", "deeplink@example.org");
		phone.type("Password", "secret1");
		phone.tap("Register");
		assertTrue(phone.pageHtml(), phone.pageHtml().contains("<div id='table_300'>"));

		// the app is left, then started again from a link given as the start link extra
		intent = Phone.launcherIntent();
		// The start link travels as an extra here, not as the intent's data.
		intent.putExtra("com.ralnotor.reader.splint.startLink", "cgdb://bookmark/FIGURES");
		restart(intent);
		if (!(phone.activity() instanceof Reader)) {
			// a start may first show a prestitial push message (no ad to show), closed by Done
			phone.tap("Done");
		}
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Figure 2. INR over time"));
	}
}
