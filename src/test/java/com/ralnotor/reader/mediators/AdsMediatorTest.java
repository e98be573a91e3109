package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.host.Phone;

import java.util.Map;

import org.junit.Test;

public class AdsMediatorTest extends AppTestCase {

	@Test
	public void eachScreenRequestsItsOwnBannerWithTargeting() throws Exception {
		launchRegistered();

		phone.link("cgdb://bookmark/INDEX");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Index\nAd\n"));
		AdView ad = shownAd();
		assertEquals("splint_index", ad.getAdUnitId());
		Map<String, Object> extras = extras(ad);
		assertEquals("index", extras.get("lbl"));
		assertEquals("150", extras.get("uid"));
		assertEquals("demo", extras.get("segment"));
		// a row tapped within half a second of typing: its page keeps its own banner request
		phone.type(null, "");
		((EditText) phone.activity().getCurrentFocus()).setText("ibu");
		phone.tap("Ibuprofen");
		assertEquals("ibuprofen", extras(shownAd()).get("lbl"));
		phone.back();

		phone.back();
		phone.link("cgdb://uid/300");
		screen = phone.screen();
		assertTrue(screen, screen.indexOf("\nAd\n") > screen.indexOf("[page]"));
		ad = shownAd();
		assertEquals("splint_internal_html", ad.getAdUnitId());
		extras = extras(ad);
		assertEquals("warfarin", extras.get("lbl"));
		assertEquals("300", extras.get("uid"));
		assertEquals("demo", extras.get("segment"));

		phone.back();
		phone.link("cgdb://bookmark/MONOGRAPHS");
		phone.tap("Analgesics");
		phone.tap("Aspirin");
		ad = shownAd();
		assertEquals("splint_monographs", ad.getAdUnitId());
		assertEquals("monographs,analgesics,aspirin", extras(ad).get("h"));

		phone.link("reader://debug/advertising");
		String page = phone.pageHtml();
		assertTrue(page, page.contains("<td>k</td><td>splint_index</td>"));
		assertTrue(page, page.contains("<td>k</td><td>splint_internal_html</td><tr><tr><td>uid</td><td>300</td>"));
		assertTrue(page, page.contains("<td>h</td><td>monographs,analgesics,aspirin</td>"));
	}

	private static Map<String, Object> extras(AdView ad) {
		return ((AdMobAdapterExtras) ad.getLastRequest().getNetworkExtras()).getExtras();
	}

	private static AdView shownAd() {
		for (View root : Phone.windows()) {
			AdView ad = find(root);
			if (ad != null)
				return ad;
		}
		return null;
	}

	private static AdView find(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof AdView)
			return (AdView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdView ad = find(((ViewGroup) v).getChildAt(i));
				if (ad != null)
					return ad;
			}
		return null;
	}
}
