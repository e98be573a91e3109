/*
 * Handles internal_url jump links by either handing the URL to another app or showing it in an
 * embedded web view, depending on whether it matches a remote_content entry in Config. A matching
 * entry decides whether a web view is cached per URL and which history name is set, and init and
 * contextReset empty the cache.
 */
package com.ralnotor.reader.mediators;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.ProgressWebView;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalMediator extends Mediator {

	private final Manager manager;
	/**
	 * Looked up once from the links map; construction fails with a NullPointerException on
	 * unboxing if the map has no internal_url entry.
	 */
	private final int INTERNAL_URL_ID;
	/**
	 * Cached web views keyed by exact URL, filled only for entries whose save_state is true.
	 */
	private final Hashtable<String, WebView> views;

	public ExternalMediator(Manager mngr, Hashtable<String, Integer> linksMap) {
		this.manager = mngr;
		this.INTERNAL_URL_ID = linksMap.get("internal_url");
		views = new Hashtable<String, WebView>();
	}

	@Override
	public void init() {
		views.clear();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		boolean ret = link.getId() == INTERNAL_URL_ID;

		if (ret) {
			// it is external link to load in embedded web browser
			// it would render it's own html page
			String url = link.getStringAt(0);
			JSONObject matcher = getMatcherFor(url);

			if (matcher == null) {
				// by default all external links (which are not
				// declared as later used internal pages) should be opened
				// like in default web browser (like youtube)

				jumpState.exclusive = true;
				final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				manager.getContext().startActivity(i);

			} else {
				boolean saveState;
				WebView view = null;
				try {
					// A missing save_state or history_name key lands in the empty catch: with
					// save_state missing no view is created and the jump is not marked handled,
					// while with only history_name missing the view is still shown.
					saveState = matcher.getBoolean("save_state");
					if (saveState) { // keep state
						if (views.containsKey(url)) {
							view = views.get(url);
						} else {
							view = createWebView();
							view.loadUrl(url);
							views.put(url, view);
						}
					} else { // reload every time
						view = createWebView();
						view.loadUrl(url);
					}
					String historyName = matcher.getString("history_name");
					manager.setHistoryName(historyName);
				} catch (JSONException e) {
				}

				if (view != null) {
					jumpState.handled = true;
					manager.setView(view, ViewPosition.EXPAND);
				}
			}

			// Any internal_url link is reported as taken, even when it was opened externally or no
			// view could be made.
			ret = true;
		}

		return ret;
	}

	@Override
	public void contextReset() {
		views.clear();
	}

	/**
	 * Returns the first remote_content entry whose url_pattern is a prefix of url, or null;
	 * entries that fail to parse are skipped, so a bad earlier entry does not block later ones.
	 */
	private JSONObject getMatcherFor(final String url) {

		JSONObject ret = null;

		JSONArray matchers = Config.getArray("content", "remote_content");
		if (matchers != null && matchers.length() > 0) {
			int count = matchers.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject matcher = matchers.getJSONObject(i);
					String pattern = matcher.getString("url_pattern");

					if (url.startsWith(pattern)) {
						ret = matcher;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Builds a JavaScript-enabled, scrollable web view whose progress bar is cancelled once a page
	 * finishes loading.
	 */
	private WebView createWebView() {
		final ProgressWebView html = new ProgressWebView(manager.getContext());
		html.requestFocusFromTouch();
		html.setScrollContainer(true);
		html.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		html.setFocusableInTouchMode(true);
		WebSettings webSettings = html.getSettings();
		webSettings.setJavaScriptEnabled(true);
		html.setTag(0);
		html.setWebViewClient(new HTMLMediator.HTMLController() {

			@Override
			public void onPageFinished(WebView view, String url) {

				html.cancelProgressBar();
			}
		});

		return html;
	}
}
