package com.ralnotor.reader.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.urbanairship.push.PushManager;
import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushMessageConnection fetches messages and categories from web service.
 */
public class PushMessageConnection implements Runnable {

	/**
	 * LOG_TAG for Logcat.
	 */
	private static final String TAG = "PMC";

	/**
	 * Holder class, with static final connection.
	 */
	private static class PushMessageConnectionHolder {
		/**
		 * Private push connection. 
		 */
		public static final PushMessageConnection connection =
			new PushMessageConnection();
	}

	/**
	 * Preference name to store modification date in.
	 */
	private static final String MODIFICATION_DATE_PREFERENCE_NAME =
		"push_messaging_modification_date";
	/**
	 * Preference name to store error info in.
	 */
	private static final String ERROR_PREFERENCE_NAME =
		"push_messaging_error";

	/**
	 * Is push messages connection running now.
	 */
	private boolean running;
	/**
	 * Count of added messages.
	 */
	private int added;
	/**
	 * Last connection error.
	 */
	private Boolean error;
	/**
	 * Listener for downloads.
	 */
	private PushMessageConnectionListener listener;
	/**
	 * Message id, if one single request is fired.
	 */
	private String messageId;
	
	/**
	 * When getting all messages modification date is used to fetch only part.
	 * Get modificationDate string.
	 * @return modification date line that can be passed to web service or
	 * 		empty string, if there is no modification date.
	 */
	private String getModifiedSince() {
		String date = getModificationDate();
		// Gives "" when no date is stored, so the first request asks for every message up to the
		// limit.
		return (date == null) ? "" : "&modified_since=" + URLEncoder
				.encode(date);
	}
	
	/**
	 * Get modification date of last download.
	 * @return Modification date string or null, if no download has been made
	 */
	private String getModificationDate() {
		Context context = Manager.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(
				MODIFICATION_DATE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns null until saveModificationDate has stored a processed_at value.
		return (settings != null) ? settings.getString("date", null) : null;
	}
	
	/**
	 * Check, if connection ended with error. (Or it returns false,
	 * 		if connection has not been made yet). 
	 * Reads current error settings for application from Preferences.
	 * @return True, if connection ended with error, false otherwise.
	 * Or false, if this is called first time and no error can be read.
	 */
	public synchronized boolean isError() {
		boolean tmp;
		if (error != null) {
			tmp = error;
		} else {
			tmp = false;
			Context context = Manager.getInstance()
					.getApplicationContext();
			SharedPreferences settings =
				context.getSharedPreferences(
						ERROR_PREFERENCE_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				tmp = settings.getBoolean("error", false);
				// Immediately remove error condition, so when it is called
				// second time there is no error condition saved.
				if (tmp) {
					// The stored flag is removed once read, so a second call after a restart does
					// not report the same error again.
					settings.edit().remove("error").commit();
				}
			}
		}
		// After any read, the cached flag is false, so a reported error is returned only once per
		// process until saveError sets it again.
		error = false;
		return tmp;
	}

	/**
	 * If needed stores processed_at field to Preferences. It will be used as
	 * another request's modified_since parameter.
	 * @param mod Processed_at value.
	 */
	private void saveModificationDate(final String mod) {
		if (mod != null) {
			Context context = Manager.getInstance()
					.getApplicationContext();
			SharedPreferences settings =
				context.getSharedPreferences(
						MODIFICATION_DATE_PREFERENCE_NAME, Context.MODE_PRIVATE);
			settings.edit().putString("date", mod).commit();
		}
	}

	/**
	 * Store downloading error to preference's file. 
	 * @param isError Error value to be stored.
	 */
	private void saveError(final boolean isError) {
		boolean error = isError;
		// Integer.MAX_VALUE in added marks a run skipped for lack of connectivity (set in get()),
		// so it is not stored as an error even when the caller reports one.
		if (added == Integer.MAX_VALUE) {
			error = false;
		}
		this.error = error;
		// A failed run forces added to -1, which listeners read as an error; this replaces any
		// count set before the failure.
		if (error) {
			added = -1;
		}
		Context context = Manager.getInstance()
				.getApplicationContext();
		SharedPreferences settings =
			context.getSharedPreferences(
					ERROR_PREFERENCE_NAME, Context.MODE_PRIVATE);
		settings.edit().putBoolean("error", error).commit();
	}

	/**
	 * Get JSON from remote web service.
	 * @param requestUrl Url to get.
	 * @param skipProcessedAtHeader If this is true, response body is not
	 * 		read and null is returned.
	 * @return JSON object fetched as Json string, an empty one if status is
	 * 		Not Modified, or null if there is no Internet connection, status
	 * 		is not OK, or there is no content.
	 * @throws IOException If url cannot be get or parsed.
	 * @throws JSONException If response cannot be parsed as JSONObject.
	 */
	private JSONObject get(final String requestUrl,
			final boolean skipProcessedAtHeader)
			throws IOException, JSONException {
		HttpClient httpclient = null;
		HttpGet httpGet = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream content = null;
		try {
			// Simplified check for Internet connectivity.
			setAdded(-1);
			if (!Utils.isInternetAvailable()) {
				// Marks "no Internet" with Integer.MAX_VALUE rather than an error; saveError then
				// keeps the error flag false for this run.
				setAdded(Integer.MAX_VALUE);
				return null;
			}
			
			byte[] buffer = new byte[5000];
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			httpclient = new DefaultHttpClient(params);
			
			HttpContext context = new BasicHttpContext();
			httpGet = new HttpGet(requestUrl);
			HttpResponse response = httpclient.execute(httpGet, context);

			// get status code
			int statusCode = response.getStatusLine().getStatusCode();
			RALNOTORLogger.d(TAG, "get response code " + statusCode);
			if ((statusCode != HttpStatus.SC_OK) &&
					(statusCode != HttpStatus.SC_NOT_MODIFIED)) {
				DebugMediator.getInstance().
					addWSError(requestUrl, Integer.toString(statusCode));
			}
			// Not Modified: nothing changed since modified_since, so no messages and no error.
			if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
				setAdded(0);
				return new JSONObject();
			}
			if ((statusCode == HttpStatus.SC_OK) &&
					(!skipProcessedAtHeader)) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					content = entity.getContent();
					int length = -1;
					// Without a Content-Length header (a chunked response), length stays -1 and the
					// body is read to its end; only an empty body is skipped.
					if (response.containsHeader("Content-Length")) {
						length = Integer.parseInt(
								getHeader(response, "Content-Length"));
					}
					if (length != 0) {
						String encoding = getHeader(response, "Content-Encoding");
						// Only the exact value "gzip" is unwrapped; other encodings are read as
						// raw bytes.
						if ((encoding != null) && (encoding.equals("gzip"))) {
							content = new GZIPInputStream(content);
						}
						// Read until the end of the stream.
						while (true) {
							int read = content.read(buffer);
							if (read > 0) {
								baos.write(buffer, 0, read);
							}
							if (read < 0) {
								break;
							}
						}
						// Decodes with the platform default charset.
						return new JSONObject(new String(baos.toByteArray()));
					}
				}
			}
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					// ignore exception
				}
			}
			// Aborting the request releases its connection whether or not the body was read,
			// including on early returns and exceptions.
			if (httpGet != null) {
				try {
					httpGet.abort();
				} catch (Exception e) {
					// ignore
				}
			}
			if (httpclient != null) {
				try {
					// Each call builds its own client, so the connection manager is shut down here
					// to free its pooled connections.
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * Gets header from supplied response.
	 * @param response HttpResponse object
	 * @param headerName Name of header to get
	 * @return Value of header or null, of if there is no such header. 
	 */
	private String getHeader(final HttpResponse response,
			final String headerName) {
		String header = null;
		if (response.containsHeader(headerName)) {
			header = response.getFirstHeader(headerName).getValue();
		}
		return header;
	}

	/**
	 * Start downloading in new Thread.
	 */
	public void startDownload() {
		if (PushMessagingMediator.isEnabled()) {
			new Thread(this).start();
		}
	}
	
	/**
	 * Downloads new push messages and then sends category subscriptions.
	 */
	public void run() {
		try {
			setRunning(true);
			// Short delay before notifying the listener and starting the download.
			Thread.sleep(500);
			if (listener != null) {
				RALNOTORLogger.e(TAG, "NOTIFYING ABOUT START");
				listener.downloadStarted();
			}
			downloadMessages();
			saveError(false);
		} catch (Exception e) {
			RALNOTORLogger.e(TAG, "PMC ERROR", e);
			saveError(true);
		} finally {
			setRunning(false);
			if (listener != null) {
				// Reads added without synchronization; it is -1 on error, Integer.MAX_VALUE when
				// offline, otherwise the number of messages stored.
				listener.downloadFinished(added, false);
			}
			// Category subscription runs after every attempt, including a failed one, and only on
			// API level 8 and above.
			if (Build.VERSION.SDK_INT >= 8) {
				subscribeCategories();
			}
		}
		
	}

	/**
	 * Download messages for current subscription.
	 * @throws Exception If download or processing fails.
	 */
	private void downloadMessages()
			throws Exception {
			String requestUrl = Config.getString("reader",
					"push_messaging.messages_ws");
			int subscriptionId = RegistrationDBHelper.getSubscriptionId();
			// A subscription id of 0 or less means not registered; nothing is fetched and the run
			// counts as a success with added left unchanged.
			if (subscriptionId > 0) {
				requestUrl += "/" + subscriptionId +
						"?limit=" + Config.getInt("reader",
						"push_messaging.request_limit") +
						getModifiedSince();
				// When get() returns null (no Internet, a status other than 200 or 304, or an empty
				// body), the has() call throws; run() catches that and stores it as an error, but
				// saveError clears the error when added is Integer.MAX_VALUE.
				JSONObject json = get(requestUrl, false);
				if (json.has("response")) {
					JSONObject response = json.getJSONObject("response");
					processCategories(response);
					// Categories are processed before messages, and deletions before publications
					// within each group.
					setAdded(processMessages(response));
				}
				String processedAt = json.optString("processed_at");
				// optString returns "" when the key is missing, so the length check is what skips
				// cleanUp and saving.
				if ((processedAt != null) && (processedAt.length() > 0)) {
					PushMessagingSQLiteHelper.getInstance().
						cleanUp(processedAt);
					// The saved processed_at becomes the modified_since value of the next request,
					// so later runs fetch only changes.
					saveModificationDate(processedAt);
				}
			}
	}
	
	/**
	 * Download single message by message id.
	 * @throws Exception If download or processing fails.
	 */
	private void downloadSingleMessage() throws Exception {

		String requestUrl = Config.getString("reader",
				"push_messaging.message_ws");
		int subscriptionId = RegistrationDBHelper.getSubscriptionId();
		if (subscriptionId > 0) {
			// The single-message URL is keyed by product id, not subscription id, although a
			// positive subscription id is still required.
			requestUrl += "/" + Config.getInt("reader", "product_id") + "/" 
					+ messageId;

			JSONObject json = get(requestUrl, false);
			if (json != null && json.has("response")) {
				PushMessage message =  
					new PushMessage(json.getJSONObject("response"));
				PushMessage [] messages = new PushMessage[1];
				messages[0] = message;
				PushMessagingSQLiteHelper.getInstance().
					addPushMessages(messages);
				// The count is always 1 here, whatever addPushMessages reports.
				setAdded(1);
			}
		}
	}

	/**
	 * Set running status.
	 * @param running Is thread running at the moment.
	 */
	private synchronized void setRunning(final boolean running) {
		this.running = running;
	}
	
	/**
	 * Tells if push message connection is running at the moment.
	 * @return True, if connection is running.
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Processes JSON and removes categories from database, intended for
	 * deletion, and stores new ones.
	 * @param json JSON object.
	 * @throws Exception If processing fails.
	 */
	private void processCategories(final JSONObject json) throws Exception {
		if (json.has("categories")) {
			JSONObject categories = json.getJSONObject("categories");
			if (categories.has("deleted")) {
				JSONArray deleted = categories.getJSONArray("deleted");
				int length = deleted.length();
				String [] deletedIds = new String[length];
				for (int i = 0; i < length; i++) {
					deletedIds[i] = deleted.getString(i);
				}
				PushMessagingSQLiteHelper.getInstance().
					deletePushCategories(deletedIds);
			}
			if (categories.has("published")) {
				JSONArray published = categories.getJSONArray("published");
				int length = published.length();
				PushCategory [] pushCategories = new PushCategory[length];
				for (int i = 0; i < length; i++) {
					JSONObject categoryJson = published.getJSONObject(i);
					pushCategories[i] = new PushCategory(categoryJson);
				}
				PushMessagingSQLiteHelper.getInstance().
					addPushCategories(pushCategories);
			}
		}
	}

	/**
	 * Processes JSON and removes messages from database, intended for
	 * deletion, and stores new ones.
	 * @param json JSON object.
	 * @return Count of added messages.
	 * @throws Exception If processing fails.
	 */
	private int processMessages(final JSONObject json) throws Exception {
		int addedMsgs = 0;
		if (json.has("messages")) {
			JSONObject messages = json.getJSONObject("messages");
			if (messages.has("deleted")) {
				JSONArray deleted = messages.getJSONArray("deleted");
				int length = deleted.length();
				String [] deletedIds = new String[length];
				for (int i = 0; i < length; i++) {
					deletedIds[i] = deleted.getString(i);
				}
				PushMessagingSQLiteHelper.getInstance().
					deletePushMessages(deletedIds);
			}
			if (messages.has("published")) {
				JSONArray published = messages.getJSONArray("published");
				int length = published.length();
				PushMessage [] pushMessages = new PushMessage[length];
				for (int i = 0; i < length; i++) {
					JSONObject messageJson = published.getJSONObject(i);
					pushMessages[i] =  new PushMessage(messageJson);
				}
				addedMsgs = PushMessagingSQLiteHelper.getInstance()
						.addPushMessages(pushMessages);
			}
		}
		return addedMsgs;
	}

	/**
	 * Sets amount of messages added to database in latest or current push
	 * connection download.
	 * @param addedMessages Added messages.
	 */
	private synchronized void setAdded(final int addedMessages) {
		this.added = addedMessages;
	}

	/**
	 * Gets count of added messages.
	 * @return Added messages.
	 */
	public synchronized int getAdded() {
		// Reading resets the count to -1, so each result can be consumed only once.
		int tmp = this.added;
		added = -1;
		return tmp;
	}
	
	/**
	 * Set listener for downloads.
	 * @param l Listener
	 */
	public void setPushMessageConnectionListener(
			PushMessageConnectionListener l) {
		this.listener = l;
	}
	
	/**
	 * Gets instance of object.
	 * @return PMC instance
	 */
	public static PushMessageConnection getInstance() {
		return PushMessageConnectionHolder.connection;
	}

	/**
	 * Private constructor.
	 */
	private PushMessageConnection() {
	}
	
	/**
	 * Sends subscribed categories to the categories web service.
	 */
	void subscribeCategories() {
		if (PushMessagingMediator.isEnabled()) {
			try {
				String requestUrl = Config.getString("reader",
						"push_messaging.categories_ws");
				int subscriptionId = RegistrationDBHelper.getSubscriptionId();
				// The URL combines the subscription id with the push id from the push library; it
				// is built even if the id is not positive.
				final String settingsUrl =
					requestUrl + "/" + subscriptionId + "/settings/" +
					PushManager.shared().getPreferences().getPushId();
				final JSONObject body = new JSONObject();
				JSONArray categories = new JSONArray();
				ArrayList<PushCategory> allCategories =
					PushMessagingSQLiteHelper.getInstance().getAllCategories();
				for (PushCategory c: allCategories) {
					// Only subscribed categories are sent, so an empty array clears all
					// subscriptions on the server.
					if (c.subscribed) {
						categories.put(c.id);
					}
				}
				JSONObject request = new JSONObject();
				request.accumulate("categories", categories);
				body.accumulate("request", request);
				// The PUT runs on its own thread, so subscribeCategories returns before the
				// request completes and reports no result to its caller.
				new Thread() {
					public void run() {
						HttpPut httpPut = null;
						HttpClient httpclient = null;
						try {
							HttpParams params = new BasicHttpParams();
							ConnManagerParams.setMaxTotalConnections(params, 100);
							HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
							httpclient = new DefaultHttpClient(params);
							HttpContext context = new BasicHttpContext();
							httpPut = new HttpPut(settingsUrl);
							// toString(2) is indented JSON for the debug view; the body that is
							// sent uses the compact form.
							DebugMediator.getInstance().
								setPushRequest(body.toString(2));
							ByteArrayEntity entity = new ByteArrayEntity(
									body.toString().getBytes());
							entity.setContentType("application/json");
							httpPut.setEntity(entity);
							HttpResponse response = httpclient.execute(httpPut,
									context);
							int statusCode = response.getStatusLine().
								getStatusCode();
							DebugMediator.getInstance().setPushResponse(
									Integer.toString(statusCode));
							if ((statusCode != HttpStatus.SC_OK) &&
									(statusCode != HttpStatus.SC_NOT_MODIFIED)) {
								DebugMediator.getInstance()
									.addWSError(settingsUrl,
											Integer.toString(statusCode));
							}
						} catch (Exception e) {
							DebugMediator.getInstance()
								.setPushResponse(e.toString());
						} finally {
							try {
								if (httpPut != null) {
									httpPut.abort();
								}
								if (httpclient != null) {
									httpclient.getConnectionManager()
										.shutdown();
								}
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}.start();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Listener for download events.
	 */
	public interface PushMessageConnectionListener {
		/**
		 * Called when download is started.
		 */
		void downloadStarted();
		/**
		 * Called when download is finished.
		 * @param addedMessages Messages added in this run. If it is less than
		 * 		zero, there is some error getting messages.
		 * @param calledOnOrderClicked True, if a single message was
		 * 		downloaded.
		 */
		void downloadFinished(int addedMessages,
				boolean calledOnOrderClicked);
	}
	
	/**
	 * Set message id and fire single message downloading.
	 * @param messageIdString Message id
	 */
	synchronized void getMessage(String messageIdString) {
		// messageId is a shared field; a second call before the thread reads it replaces the id
		// used by the first.
		messageId = messageIdString;
		new SingleMessageThread().start();
		
	}

	/**
	 * Message thread class, that fetches a single message from web service.
	 */
	private final class SingleMessageThread extends Thread {
		/**
		 * Synchronizes on the thread object, not on the connection, so it does not serialize
		 * against run() or get().
		 */
		public synchronized void run() {
			try {
				setRunning(true);
				Thread.sleep(500);
				if (listener != null) {
					RALNOTORLogger.e(TAG, "NOTIFYING ABOUT START");
					listener.downloadStarted();
				}
				downloadSingleMessage();
				saveError(false);
			} catch (Exception e) {
				RALNOTORLogger.e(TAG, "PMC ERROR", e);
				saveError(true);
			} finally {
				setRunning(false);
				if (listener != null) {
					// True marks this as a single-message download for the listener.
					listener.downloadFinished(added, true);
				}
			}
		}
	}
}
