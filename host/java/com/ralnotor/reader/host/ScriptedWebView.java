// The phone's part of the host: Robolectric's WebView runs no script. This shadow keeps, in order,
// the scripts the app has run in the page shown since it was loaded (javascript: URLs), so the
// screen can tell what they would have changed on the page.
package com.ralnotor.reader.host;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {

	final List<String> scripts = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The script is kept without its "javascript:" prefix. Every URL still goes to super, so
		// getLastLoadedUrl sees it.
		if (url.startsWith("javascript:")) {
			scripts.add(url.substring("javascript:".length()));
		}
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// A newly loaded page starts with no scripts.
		scripts.clear();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
