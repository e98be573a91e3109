/*
 * Builds and shows a banner ad for each navigation jump. lowLevelJump asks getAdUnit to choose an
 * ad unit suffix from the link's table type or id. getAdUnit also collects targeting tags:
 * keyword, breadcrumb trail, unique id, label and user attributes. loadAd escapes those tags,
 * attaches them as network extras and requests an ad. The ad view is kept only across index-search
 * jumps; it sits at the top for index pages and at the bottom otherwise. It stays hidden until an
 * ad arrives and the view manager is at least requiredSize wide. A token counter shared with
 * CancelableAdListener makes callbacks from a dropped view do nothing.
 */
package com.ralnotor.reader.mediators;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.messaging.PushMessage;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsMediator extends Mediator implements SizeChangeListener {

	/**
	 * linksMap key of the index-search link; jumps to it keep the current ad view and are marked
	 * exclusive.
	 */
	public static final String INDEX_SEARCH = "index_search";
	private final Manager manager;
	private final CGDB database;
	private final Hashtable<String, Integer> linksMap;
	private final String adUnitPrefix;
	private AdView adView;
	private AdRequest adRequest;
	private boolean index;
	private boolean adLoaded;
	/**
	 * Incremented each time adView is dropped; each listener copies the value it was created
	 * under.
	 */
	private long token;
	/**
	 * Pixel width of the widest configured banner, set by getSizes; the ad is shown only when the
	 * view manager is at least this wide.
	 */
	private int requiredSize;
	private CancelableAdListener lastAdListener;

	/**
	 * Ties ad callbacks to the view and token current at creation so results for a replaced view
	 * are ignored.
	 */
	private class CancelableAdListener implements AdListener {

		private final long token;
		private boolean canceled;
		private final View adView;

		public CancelableAdListener(View adView) {
			this.adView = adView;
			this.token = AdsMediator.this.token;
		}

		@Override
		public void onPresentScreen(Ad ad) {
			// Once the ad opens a full screen or leaves the app, prestitials are disallowed in the
			// context.
			manager.getContext().setPrestitialAllowed(false);
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			manager.getContext().setPrestitialAllowed(false);

		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
			// adLoaded stays false after a failure, so sizeChanged will not bring the hidden view
			// back.
			adView.setVisibility(View.GONE);
		}

		@Override
		public void onDismissScreen(Ad ad) {

		}

		@Override
		public void onReceiveAd(Ad ad) {
			// Example: a listener created under token 3 gets its ad after a non-index-search jump
			// raised the token to 4, so it returns without touching the new view.
			if (canceled || token != AdsMediator.this.token)
				return;
			adLoaded = true;
			if (manager.getViewManager().getWidth() >= requiredSize) {
				adView.setVisibility(View.VISIBLE);
				manager.getViewManager().layoutViews();
			}
		}

	}

	public AdsMediator(Manager manager, CGDB database,
			Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		this.database = database;
		this.linksMap = linksMap;
		manager.addSizeChangeListener(this);
		// The ad unit id is this prefix followed by the suffix getAdUnit picks.
		adUnitPrefix = Config.getString("reader", "google_ads.ad_unit_prefix");
		init();
	}

	@Override
	public void init() {

	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state) {
		// An index-search jump keeps adView, so the new request reloads the same view in place.
		if (link.getId() == linksMap.get(INDEX_SEARCH)) {
			state.exclusive = true;
		} else {
			adView = null;
			// A new token makes the dropped view's listener ignore its late ad.
			token++;
		}

		// getAdUnit sets "index" and starts the ad request;
		// a null suffix means the link gets no ad
		return getAdUnit(link) != null;
	}

	/**
	 * Checks run in order and the first match picks the suffix: index, html, figure, calculator
	 * vertex, hierarchy, table, questionnaire, then push messages. Returns null, and requests
	 * nothing, when none match.
	 */
	private String getAdUnit(JumpLink link) {
		String tableType = link.getTableType();
		String suffix = null;
		String lbl = null;
		HashMap<String, Object> tags = new HashMap<String, Object>();
		// Stored for loadAd, which puts the view at the top for index pages.
		index = isIndex(link);
		if (index) {
			suffix = "index";
			tags.put("kw", getKeyword(link));
		} else if (tableType.equals("html")
				|| tableType.equals("extended html"))
			suffix = "internal_html";
		else if (tableType.equals("figure"))
			suffix = "figure";
		else if (link.getId() > 0
				&& link.getId() < database
						.getVertexCount()
				&& new CGVertex(database,
						link.getId()).getVertexType()
						.contains("calculator"))
			suffix = "calculator";
		else if (tableType.contains("hierarchy")) {
			// The suffix is the lowercased text of the nearest ancestor "table" vertex; for an
			// ancestor "Drugs" the ad unit becomes prefix + "drugs".
			CGCursor cursor = new CGCursor(
					database, link.getId());
			cursor.goUp("table");
			suffix = cursor.getVertex().toString()
					.toLowerCase();
		} else if (tableType.equals("table"))
			suffix = "grid";
		else if (tableType.equals("questionnaire")) {
			// Questionnaires label the ad with their enclosing table's text instead of the
			// vertex's own.
			suffix = "questionnaire";
			CGCursor cursor = new CGCursor(
					database, link.getId());
			cursor.goUp("table");
			lbl = cursor.getVertex().toString();
		} else if (link.getId() == linksMap
				.get("push")) {
			// Only a push link whose first parameter is "messages" gets an ad; the label comes
			// from the message title when the message is found.
			String param = link.getStringAt(0);
			if (param != null && param.equals("messages")) {
				suffix = "message";
				String messageId = link.getStringAt(1);
				tags.put("mid", messageId);
				PushMessage message = PushMessagingSQLiteHelper
						.getInstance().getMessage(
								messageId);
				if (message != null
						&& message.title != null)
					lbl = message.title;
				tags.put("prm", 0);
			}
		}

		// The range check keeps CGVertex and the cursor to ids that exist in the database, since
		// push and index-search links may not.
		if(link.getId() > 0 && link.getId() < database.getVertexCount()) {
			String trail = getBreadcrumbTrails(link);
			if(trail != null && trail.length() > 0)
				tags.put("h", trail);
			
			CGVertex v = new CGVertex(this.database, link.getId());
			if(v.unique_id > 0)
				tags.put("uid", v.unique_id);

			// Falls back to the vertex text unless a questionnaire or push message already
			// supplied a label.
			if(lbl == null)
				lbl = v.toString();
		}
		
		if(lbl != null)
			tags.put("lbl", lbl);
		
		if (suffix != null)
			loadAd(tags, suffix);
		return suffix;
	}

	private void loadAd(HashMap<String, Object> tags, String adUnitSuffix) {
		adRequest = new AdRequest();
		// User attributes go in after the page tags, so an attribute with the same key replaces
		// the page value.
		getUserAtrributes(tags);
		// With no tags the request carries no extras at all.
		if (!tags.isEmpty()) {
			escapeTags(tags);
			AdMobAdapterExtras extras = new AdMobAdapterExtras();
			extras.setExtras(tags);
			adRequest.setNetworkExtras(extras);
		}
		// Debug line such as "prefixgrid;lbl=dosage;uid=12;" built from the already escaped
		// values, URL-encoded once more.
		StringBuilder parameters = new StringBuilder(adUnitPrefix + adUnitSuffix).append(';');
		for (String key : tags.keySet())
			parameters.append(key).append('=').append(URLEncoder.encode(String.valueOf(tags.get(key)))).append(';');
		DebugMediator.getInstance().addAdRequests(parameters.toString());

		// getSizes also refreshes requiredSize for the width checks.
		AdSize[] list = getSizes("banner");

		// A view is built and placed only when none exists; otherwise the existing view gets the
		// new request with its old ad unit id and position.
		if (adView == null) {
			adView = new RALNOTORAdView(manager.getContext(), list, adUnitPrefix
					+ adUnitSuffix);

			adView.setBackgroundColor(Color.BLACK);
			adView.setGravity(Gravity.CENTER);
			// Hidden until onReceiveAd confirms an ad and a wide enough screen.
			adView.setVisibility(View.GONE);
			lastAdListener = new CancelableAdListener(
					adView);
			adView.setAdListener(lastAdListener);

			LinearLayout layout = new LinearLayout(manager.getContext());
			layout.setBackgroundColor(Color.BLACK);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(adView);
			layout.setGravity(Gravity.CENTER);

			manager.getViewManager().setView(
					new ViewPosition(layout, index ? ViewPosition.TOP : ViewPosition.BOTTOM, 3));
		}

		// Reset before loading so sizeChanged does not show the view until this request's ad
		// arrives.
		adLoaded = false;
		adView.loadAd(adRequest);
	}

	/**
	 * Rewrites each non-null value in place: HTML-decode, lowercase, trim, spaces to underscores,
	 * drop tags, then turn punctuation and whitespace into underscores. Example: "Heart (Left)"
	 * becomes "heart_(left)", then "heart__left_". Non-string values come back as strings.
	 */
	public static void escapeTags(HashMap<String, Object> tags) {
		for (String key : tags.keySet()) {
			Object value = tags.get(key);
			if (value != null) {
				String tag = value.toString();

				tag = Html.fromHtml(tag).toString().toLowerCase().trim()
						.replaceAll(" ", "_").replaceAll("<.*?>", "")
						.replace("&amp;", "&")
						.replaceAll("#|\\\"|\\\"|\\*|\\.|\\(|\\)|=|\\+|<|>|\\[|\\]|\\s|\\&|@|\\^|~|\\?|:|;|'|/", "_");
				tags.put(key, tag);
			}

		}
	}

	/**
	 * Reads "WxH" strings for the device type from config. Example: ["320x50","728x90"] gives two
	 * sizes and requiredSize = dp2px(728). An entry without a numeric "x" pair throws.
	 */
	public AdSize[] getSizes(String type) {
		JSONArray sizes = Config.getArray(
				"reader",
				String.format("google_ads.%s.sizes.%s", type,
						Utils.getDeviceType()));
		int sz = sizes.length();
		AdSize[] list = new AdSize[sz];
		int max = 0;
		for (int i = 0; i < sz; i++) {
			String[] dimension = sizes.optString(i).split("x");
			int width = Integer.parseInt(dimension[0]);
			max = max < width ? width : max;
			int height = Integer.parseInt(dimension[1]);

			list[i] = new AdSize(width, height);
		}

		requiredSize = Utils.dp2px(max);
		return list;
	}
	
	/**
	 * Returns the text of the vertex named by the first integer parameter, or null; escapeTags
	 * leaves null values alone.
	 */
	private String getKeyword(JumpLink link) {
		if(link.hasParameters()) {
			Integer parameter = link.getIntegerAt(0);
			if(parameter != null) {
				String s = new CGVertex(database, parameter).toString();
				if(s != null)
					return s;				
			}
		}
		return null;
	}

	/**
	 * Copies every key of response.user_attributes from the registration info into tags; a JSON
	 * error stops the copy silently, keeping the keys already added.
	 */
	public static void getUserAtrributes(HashMap<String, Object> tags) {
		// getting user profile's data
		JSONObject registrationInfo = AccountMediator.getRegistrationInfo();
		if (registrationInfo != null) {
			try {
				if (registrationInfo.has("response")) {
					JSONObject attributes = registrationInfo.getJSONObject(
							"response").optJSONObject("user_attributes");
					if (attributes != null) {
						Iterator<String> keys = attributes.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							tags.put(key, attributes.get(key));
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A link counts as index if its table type is "index", it is the index-search link, or it is a
	 * hierarchy whose first "view mode" child reads "index".
	 */
	private boolean isIndex(JumpLink link) {
		boolean result = false;
		if (link.getTableType().equals("index"))
			result = true;
		else if (link.getId() == linksMap.get(INDEX_SEARCH))
			result = true;
		else if (link.getTableType().contains("hierarchy")) {
			CGCursor cursor = new CGCursor(database, link.getId());
			if (cursor.goToFirstChild("view mode")) {
				String mode = cursor.getVertex().toString();
				result = mode.equals("index");
			}
		}
		return result;
	}
	
	/**
	 * Walks up from the link's vertex, prepending each text with a comma, and stops after a
	 * "table" vertex or at a null text. Example: table Drugs > Aspirin > Dose gives
	 * "Drugs,Aspirin,Dose".
	 */
	private String getBreadcrumbTrails(JumpLink link) {
		CGCursor cursor = new CGCursor(database, link.getId()); 
		StringBuilder trail = new StringBuilder();
		while(true) {
			String val = cursor.getVertex().toString(); 
			if(val != null) {
				trail.insert(0, val + (trail.length() > 0 ? "," : ""));
				if(cursor.getVertex().getVertexType().equals("table"))
					break;
			} else
				break;
			cursor.goUp();
		}
		return trail.toString();
	}

	@Override
	public void contextReset() {
		init();
	}

	/**
	 * Ads count as enabled when either the prestitial or the banner flag is on.
	 */
	public static boolean isEnabled() {
		return Config.getBoolean("reader", "google_ads.prestitial.enabled")
				|| Config.getBoolean("reader", "google_ads.banner.enabled");
	}

	@Override
	public void sizeChanged(int newWidth, int newHeight) {
		// Only a view with a loaded ad is toggled; each change is followed by a relayout.
		if (adLoaded && adView != null) {
			if (newWidth >= requiredSize) {
				adView.setVisibility(View.VISIBLE);
				manager.getViewManager().layoutViews();
			} else {
				adView.setVisibility(View.GONE);
				manager.getViewManager().layoutViews();
			}
		}

	}

	@Override
	public void buttonSizeChanged(int newWidth) {

	}

	/**
	 * Passes its arguments unchanged to AdView; loadAd creates banners as this type.
	 */
	public static class RALNOTORAdView extends AdView {

		public RALNOTORAdView(Activity activity, AdSize[] adSizes,
				String adUnitId) {
			super(activity, adSizes, adUnitId);
		}

	}
}
