/*
 * Checks the banners of the index, an internal page and a monograph. Each screen's banner must use
 * its own ad unit and targeting extras, and the advertising debug page must list them. The two
 * helpers find the first visible view of a type by a depth-first search through every window.
 */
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
		// The banner's line comes right after the Index title on the screen.
		assertTrue(screen, screen.contains("Index\nAd\n"));
		AdView ad = shown(AdView.class);
		assertEquals("splint_index", ad.getAdUnitId());
		Map<String, Object> extras = extras(ad);
		assertEquals("index", extras.get("lbl"));
		assertEquals("150", extras.get("uid"));
		assertEquals("demo", extras.get("segment"));
		// a row tapped within half a second of typing: its page keeps its own banner request
		shown(EditText.class).setText("ibu");
		phone.tap("Ibuprofen");
		assertEquals("ibuprofen", extras(shown(AdView.class)).get("lbl"));
		phone.back();

		// Leaves the index, after the Back above left the ibuprofen page.
		phone.back();
		phone.link("cgdb://uid/300");
		screen = phone.screen();
		// On an internal page the banner comes after the page content.
		assertTrue(screen, screen.indexOf("\nAd\n") > screen.indexOf("[page]"));
		ad = shown(AdView.class);
		assertEquals("splint_internal_html", ad.getAdUnitId());
		extras = extras(ad);
		assertEquals("warfarin", extras.get("lbl"));
		assertEquals("300", extras.get("uid"));
		assertEquals("demo", extras.get("segment"));

		phone.back();
		phone.link("cgdb://bookmark/MONOGRAPHS");
		phone.tap("Analgesics");
		phone.tap("Aspirin");
		ad = shown(AdView.class);
		assertEquals("splint_monographs", ad.getAdUnitId());
		// The hierarchy extra h joins the path of taps with commas.
		assertEquals("monographs,analgesics,aspirin", extras(ad).get("h"));

		phone.link("reader://debug/advertising");
		String page = phone.pageHtml();
		assertTrue(page, page.contains("<td>k</td><td>splint_index</td>"));
		// The debug page lists each request's ad unit under k, with the internal page's uid after
		// it.
		assertTrue(page, page.contains("<td>k</td><td>splint_internal_html</td><tr><tr><td>uid</td><td>300</td>"));
		assertTrue(page, page.contains("<td>h</td><td>monographs,analgesics,aspirin</td>"));
	}

	private static Map<String, Object> extras(AdView ad) {
		// Reads the extras of the banner's last request, cast to the AdMob adapter's extras type.
		return ((AdMobAdapterExtras) ad.getLastRequest().getNetworkExtras()).getExtras();
	}

	/** The first shown view of that type in the windows, e.g. the banner. */
	private static <T extends View> T shown(Class<T> type) {
		for (View root : Phone.windows()) {
			T found = find(root, type);
			if (found != null)
				return found;
		}
		// Returns null when no window holds a visible view of that type.
		return null;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// An invisible view cuts off its whole subtree, so no view under a hidden parent is ever
		// returned.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
