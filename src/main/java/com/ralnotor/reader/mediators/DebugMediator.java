/*
 * Builds an in-app diagnostics screen as HTML pages shown in one lazily created web view. Other
 * components feed it through the add and set methods, which record web-service request/response
 * pairs, ad request strings, analytics events and the last push exchange; the add methods keep
 * nothing unless Config.isDebugEnabled() is true. When a jump link carries the id given to
 * setDebugId, lowLevelJump picks a page by the link's first string parameter, renders it and hands
 * the view to the Manager. The add methods and the list-rendering methods are synchronized on the
 * single instance returned by getInstance, so a list page is never built from a half-added entry.
 */
package com.ralnotor.reader.mediators;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue.DebugDataHolder;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugMediator extends Mediator {

	public final static String DEBUG_LINK = "debug";
	public final static int DEBUG_TAB_ID = 0x3CDAE15D;
	
	/**
	 * First-parameter values a debug jump link may carry; updateData compares them with equals, so
	 * matching is case-sensitive.
	 */
	private final static String DEBUG_PARAMETER_SUBSCRIPTION = "subscription";
	private final static String DEBUG_PARAMETER_PUSH_SETTINGS = "push_settings";
	private final static String DEBUG_PARAMETER_ERRORS = "errors";
	private final static String DEBUG_PARAMETER_ADVERTISING = "advertising";
	private final static String DEBUG_PARAMETER_ANALYTICS = "analytics";
	
	/**
	 * Last push registration exchange, replaced as a whole by the setters; a null value is
	 * rendered as an empty block.
	 */
	private String pushRequest;
	private String pushResponse;
	
	private RALNOTORWebView webView;
	/**
	 * Link id this mediator answers to; it stays 0 until setDebugId is called.
	 */
	private int debugId;
	
	/**
	 * requests and responses are parallel lists: addWSError appends to both under the instance
	 * lock, so index i of one pairs with index i of the other when the errors page is rendered.
	 */
	private final ArrayList<String> requests = new ArrayList<String>();	
	private final ArrayList<String> responses = new ArrayList<String>();
	/**
	 * Entries are kept in arrival order; the advertising and analytics pages walk them from the
	 * end, so the newest entry appears first.
	 */
	private final ArrayList<String> adRequests = new ArrayList<String>();
	private final ArrayList<DebugDataHolder> analytics = new ArrayList<DebugDataHolder>();

	/**
	 * Private, so the only instance is the one created by the holder class.
	 */
	private DebugMediator() {
	}

	@Override
	public void init() {
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		boolean ret = link.getId() == debugId;

		if (ret) {
			jumpState.handled = true;

			// The page is regenerated on every visit, so it reflects entries recorded since the
			// last time it was shown.
			updateData(link);
			Manager.getInstance()
					.setView(getWebView(), ViewPosition.EXPAND);
			Manager.getInstance().setHistoryName("DEBUG");
		}

		return ret;
	}

	/**
	 * With no parameters the menu page is shown; otherwise the first string parameter selects a
	 * sub-page, and a null or unrecognised parameter leaves data null.
	 */
	private void updateData(JumpLink link) {
		String data = null;
		if (link.getParamCount() == 0) {
			data = getDebugData();
		} else {
			String parameter = link.getStringAt(0);
			if (parameter != null) {
				if (parameter.equals(DEBUG_PARAMETER_SUBSCRIPTION)) {
					data = getSubscriptionData();
				} else if (parameter.equals(DEBUG_PARAMETER_PUSH_SETTINGS)) {
					data = getPushNotificationData();
				} else if (parameter.equals(DEBUG_PARAMETER_ERRORS)) {
					data = getWSErrorData();
				} else if (parameter.equals(DEBUG_PARAMETER_ADVERTISING)) {
					data = getAdvertisingData();
				} else if (parameter.equals(DEBUG_PARAMETER_ANALYTICS)) {
					data = getAnalyticsData();
				}
			}
		}
		// The same web view instance is reused for every debug page, so the previous page is
		// cleared before the new HTML is loaded.
		getWebView().clearView();
		getWebView().loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	/**
	 * Created on first use with the Manager's current context and reused until contextReset drops
	 * it.
	 */
	private WebView getWebView() {
		if (webView == null) {
			webView = new RALNOTORWebView(Manager.getInstance().getContext());
		}
		return webView;
	}

	@Override
	public void contextReset() {
		// Dropping the view makes getWebView build a fresh one bound to the new context on the
		// next jump.
		webView = null;
	}

	public void setDebugId(int id) {
		this.debugId = id;
	}
	
	private String getDebugData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("</head><body><div class='content'>");
		
		Reader context = Manager.getInstance().getContext();
		final PackageManager pm = context.getPackageManager();
		// Stays empty if the package lookup throws; otherwise versionName and versionCode are
		// joined with a dot, so "3.2" and 41 give "3.2.41".
		String version = "";
		try {
			final PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {
		}
		
		builder.append("<div class='debug_version'><div class='version_label'>").append(
				Config.getString(Defines.LANG, "label.app_version")).append(
				"</div><div class='version'>").append(version).append("</div></div>");
		
		builder.append("<menu class='debug_menu'>");
		builder.append("<li><div class='debug_label'><a href='reader://").append(DEBUG_LINK)
				.append('/').append(DEBUG_PARAMETER_SUBSCRIPTION).append("'>").append(
						Config.getString(Defines.LANG, "label.subscription")).append("</a></div></li>");
		builder.append("<li><div class='debug_label'><a href='reader://").append(DEBUG_LINK)
				.append('/').append(DEBUG_PARAMETER_PUSH_SETTINGS)
				.append("'>").append(Config.getString(Defines.LANG, "label.push_notifications")).append(
						"</a></div></li>");
		builder.append("<li><div class='debug_label'><a href='reader://").append(DEBUG_LINK)
				.append('/').append(DEBUG_PARAMETER_ERRORS).append("'>").append(
						Config.getString(Defines.LANG, "label.web_service_errors")).append("</a></div></li>");
		builder.append("<li><div class='debug_label'><a href='reader://").append(DEBUG_LINK)
				.append('/').append(DEBUG_PARAMETER_ANALYTICS).append("'>").append(
						Config.getString(Defines.LANG, "label.analytics")).append("</a></div></li>");
		builder.append("<li><div class='debug_label'><a href='reader://").append(DEBUG_LINK)
		.append('/').append(DEBUG_PARAMETER_ADVERTISING).append("'>").append(
				Config.getString(Defines.LANG, "label.advertising")).append("</a></div></li>");
		
		builder.append("</menu>");
		
		builder.append("</div></body></html>");
		return builder.toString();
	}

	/**
	 * Shows the stored registration JSON pretty-printed with an indent of four; text that does not
	 * parse as a JSON object is shown as stored.
	 */
	private String getSubscriptionData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("</head><body><div class='content'>");
		String registrationInfo = RegistrationDBHelper.getRegistrationInfo();
		if (registrationInfo != null && registrationInfo.length() > 0) {
			try {
				registrationInfo = new JSONObject(registrationInfo)
						.toString(4);
			} catch (JSONException e) {
				// do nothing
			}
		}
		builder.append("<pre class='debug_subscription'>")
				.append(registrationInfo).append("</pre>");
		builder.append("</div></body></html>");
		return builder.toString();
	}

	/**
	 * Shows the last push request and response only when push messaging is enabled; otherwise the
	 * page body is empty.
	 */
	private String getPushNotificationData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("</head><body><div class='content'>");
		if (PushMessagingMediator.isEnabled()) {
			builder.append("\n<pre class='debug_push_request'>").append(pushRequest == null ? "" : pushRequest)
					.append("</pre><pre class='debug_push_response'>")
					.append(pushResponse == null ? "" : pushResponse)
					.append("</pre>");
		}
		builder.append("\n</div></body></html>");
		return builder.toString();
	}
	
	/**
	 * Lists each recorded request with its paired response in recording order, oldest first.
	 */
	private synchronized String getWSErrorData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("</head><body><div class='content'>");
		if (PushMessagingMediator.isEnabled()) {
			builder.append("<menu class='debug_ws_errors'>");
			for (int i = 0; i < requests.size(); i++) {
				builder.append("<li><pre class='debug_request'>").append(requests.get(i))
						.append("</pre><pre class='debug_response'>")
						.append(responses.get(i)).append("</pre></li>");
			}
			builder.append("</menu>");
		}
		builder.append("</div></body></html>");
		return builder.toString();
	}
	
	/**
	 * Extracts a display label from an ad request string: the text between "lbl=" and the next
	 * ';', so "site;lbl=Home%20Page;sz=1" gives "Home%20Page". Without such an entry it falls back
	 * to the text before the first ';', so the string must contain a ';' or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getLabel(String url) {
		String ret;
		final Pattern pattern = Pattern.compile(".*?lbl=(.*?);.*");
		final Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			ret = matcher.group(1);
		} else {
			ret = url.substring(0, url.indexOf(';'));
		}
		return ret;
	}
	
	/**
	 * Renders each recorded ad request, newest first, as a clickable label that toggles a hidden
	 * table of its parameters through the inline changeVisibility script; table ids use the list
	 * index i, so each toggle targets its own table.
	 */
	private synchronized String getAdvertisingData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("<script type='text/javascript'>function changeVisibility(id){var element = document.getElementById(id);if(element.style.display=='none') element.style.display='block';else element.style.display='none';}</script>");
		builder.append("</head><body><div class='content'>");
		if (AdsMediator.isEnabled()) {
			builder.append("<menu class='debug_advertising'>");
			for (int i = adRequests.size() - 1; i >= 0; i--) {
				String adRequest = adRequests.get(i);
				builder.append("<li><a href='javascript:void(0)' onclick='changeVisibility(\"table_" + i + "\")'>")
						.append(java.net.URLDecoder.decode(getLabel(adRequest))).append("</a>");

				builder.append("<table id='table_").append(i).append("' class='ad_request_params' style='display:none'>");
				// Text before the first ';' becomes the "k" row; the rest is split on both ';' and
				// '&', and only pieces with exactly one '=' become rows, so "s1;a=1&b=2;c" yields
				// rows a=1 and b=2, with values URL-decoded.
				String site = adRequest.substring(0, adRequest.indexOf(';'));
				builder.append("<tr><td>k</td><td>").append(site).append("</td><tr>");
				String paramsString = adRequest.substring(adRequest.indexOf(';') + 1);
				String[] params = paramsString.split("[;&]");
				for (String param : params) {
					String[] tmp = param.split("=");
					if (tmp.length == 2) {
						builder.append("<tr><td>").append(tmp[0]).append("</td><td>")
								.append(java.net.URLDecoder.decode(tmp[1])).append("</td></tr>");
					}
				}
				adRequest.substring(site.length() + 1);
				builder.append("</table>");
				builder.append("</li>");
			}
			builder.append("</menu>");
		}
		builder.append("</div></body></html>");
		return builder.toString();
	}

	/**
	 * Same layout as the advertising page, one entry per analytics event, newest first, labelled
	 * by its template with one row per parameter; HashMap iteration gives no fixed row order.
	 */
	private synchronized String getAnalyticsData() {
		final StringBuilder builder = new StringBuilder("<html><head>");
		builder.append(HTMLMediator.getCSSPath());
		builder.append("<script type='text/javascript'>function changeVisibility(id){var element = document.getElementById(id);if(element.style.display=='none') element.style.display='block';else element.style.display='none';}</script>");
		builder.append("</head><body><div class='content'>");

		builder.append("<menu class='debug_advertising'>");
		for (int i = analytics.size() - 1; i >= 0; i--) {
			DebugDataHolder dh = analytics.get(i);
			builder.append("<li><a href='javascript:void(0)' onclick='changeVisibility(\"table_" + i + "\")'>")
					.append(dh.template).append("</a>");

			HashMap<String, Object> params = dh.params;
			Iterator<String> keys = params.keySet().iterator();

			builder.append("<table id='table_").append(i).append("' class='ad_request_params' style='display:none'>");

			while (keys.hasNext()) {
				String key = keys.next();
				builder.append("<tr><td>").append(key).append("</td><td>").append(params.get(key)).append("</td></tr>");
			}
			builder.append("</table>");

			builder.append("</li>");
		}
		builder.append("</menu></div></body></html>");

		return builder.toString();
	}

	/**
	 * Records a pair only when Config.isDebugEnabled() is true; both lists grow together to keep
	 * the index pairing that getWSErrorData relies on.
	 */
	public synchronized void addWSError(String requestLog, String responseLog) {
		if (Config.isDebugEnabled()) {
			requests.add(requestLog);
			responses.add(responseLog);
		}
	}

	/**
	 * Kept only when debug is enabled; getAdvertisingData expects the string in the site;key=value
	 * form it parses.
	 */
	public synchronized void addAdRequests(String parameters) {
		if (Config.isDebugEnabled()) {
			adRequests.add(parameters);
		}
	}

	public synchronized void addOmnitureStats(DebugDataHolder params) {
		if (Config.isDebugEnabled()) {
			analytics.add(params);
		}
	}
	
	/**
	 * Returns the single instance; the nested holder class is initialised on the first call, so
	 * construction is lazy and runs once under the JVM's class-initialisation rules.
	 */
	public static DebugMediator getInstance() {
		return DebugMediatorHolder.mediator;
	}

	private static final class DebugMediatorHolder {
		public static final DebugMediator mediator = new DebugMediator();
	}
	
	/**
	 * Not synchronized; each call simply replaces the text shown on the push settings page.
	 */
	public void setPushRequest(String data) {
		this.pushRequest = data;
	}
	
	public void setPushResponse(String data) {
		this.pushResponse = data;
	}
}
