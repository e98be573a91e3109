/*
 * Supports the content-update flow. A singleton builds and holds the alert and progress dialogs on
 * Manager's UI handler. Static helpers record the time of a successful update and check the user's
 * subscription against the account web service, and a bad-subscription alert can be posted.
 * Network and wait work runs on the calling thread, while dialog work is posted to the handler.
 * The progress dialog subclass ignores plain dismiss calls, so its owner closes it explicitly.
 */
package com.ralnotor.reader.cds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.registration.RegistrationConnection;
import com.ralnotor.reader.ui.components.views.registration.RegistrationInfo;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.views.AlertFactory;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CDSUtil
{
	private static final String TAG = "CDSUtil";
	/**
	 * Both dialogs stay null until createGUI has run on the UI handler.
	 */
	private AlertDialog          alertDialog;
	private ForcedProgressDialog progressDialog;

	/**
	 * Result codes returned by getSubscription; all of them are negative.
	 */
	final static int            SUBSCRIPTION_BAD_PASSWORD = -102;
	final static int            SUBSCRIPTION_EXPIRED = -101;	
	private final static int    SUBSCRIPTION_NO_INTERNET = -103;
	private final static int    SUBSCRIPTION_OK = -100;
	
	private CDSUtil() {}
	
	/**
	 * Only STATUS_SUCCESS stores anything: it saves the current time in milliseconds under
	 * CDS.UPDATE_DATE. Any other status leaves the last update date unchanged.
	 */
	static void saveState(int status)
	{
		RALNOTORLogger.d(TAG, "Saving status");
		
		if (status == CDSProcessor.STATUS_SUCCESS)
		{
			final SharedPreferences settings = Manager.getInstance()
					.getApplicationContext()
					.getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = settings.edit();
			
			final long date = new Date().getTime();
			editor.putLong(CDS.UPDATE_DATE, date);
			editor.commit();
			
			RALNOTORLogger.d(TAG, "Status saved");
		}
	}
	
	/**
	 * Blocks the calling thread until the dialogs are built on the UI handler; it must not be
	 * called from that handler's own thread, or it deadlocks. The progress dialog shows only if show.
	 */
	void createGUI(final DialogInterface.OnClickListener listener, final boolean show) throws InterruptedException
	{
		// Starts with zero permits, so acquire below waits until the posted runnable releases one
		// after building both dialogs.
		final Semaphore sm = new Semaphore(0);
		Handler handler = Manager.getInstance().getContext().handler;
		handler.post(new Runnable() {

			@Override
			public void run() 
			{
				final AlertDialog.Builder builder = AlertFactory.getFactory(Manager.getInstance().getContext());
				builder.setPositiveButton("Ok", listener);
				alertDialog = builder.create();
				alertDialog.setCancelable(false);
				progressDialog = new ForcedProgressDialog(Manager.getInstance().getContext());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Downloading updates...");
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Config.getString(Defines.LANG, "label.cancel"), listener);
				progressDialog.setCancelable(false);
				
				// The dialogs are built even when they are not shown, so the getters return
				// non-null values once this method returns.
				if (show && !Manager.getInstance().getContext().isFinishing())
				{
					progressDialog.show();
				}
				sm.release();
			}});
		
		sm.acquire();
	}
	
	////// SINGLETON 
	private static class CDSUtilHolder
	{
        /**
         * The holder class defers creating the singleton until the first getInstance call, and JVM
         * class initialization makes that creation thread-safe.
         */
        public static final CDSUtil util = new CDSUtil();
    }
	
	static CDSUtil getInstance()
	{
		return CDSUtilHolder.util;
	}
	
	//// GETTERS AND SETTERS
	public ForcedProgressDialog getProgressDialog() 
	{
		return progressDialog;
	}

	public AlertDialog getAlertDialog() 
	{
		return alertDialog;
	}	
	
	// RESET functions.
	void resetProgressDialog()
	{
		// Requires createGUI to have run first, since the progress dialog is created there.
		progressDialog.setProgress(0);
	}
	
	//// UTILITIES
	static int getSubscription()
	{  
		int result = SUBSCRIPTION_OK;
		
		if (RegistrationView.isRegistrationError())
		{
			result = SUBSCRIPTION_OK;
		}
		else if(RegistrationView.isRegistrationRequired())
		{
			result = SUBSCRIPTION_OK;
		}
		else if (!Reader.isUpdated())
		{
			result = SUBSCRIPTION_OK;
		}
		else
		{
			final String productType = Config.getString("reader", "type");

			if (productType.equals("Free"))
			{
				result = SUBSCRIPTION_OK;
			}
			else
			{
				try
				{
					Manager.getInstance().getContext();
					RegistrationInfo info = new RegistrationInfo();
					info.load();

					int platformId = Defines.PLATFORM_ID;
					
					if (info.password == null || info.email == null)
					{
						if (productType.equals("Paid") && Config.getString("reader", "distribution").equals("Store"))
						{
							result = SUBSCRIPTION_OK;
						}
						else
						{
							result = SUBSCRIPTION_BAD_PASSWORD;
						}
					}
					else
					{
						String request = Config.getString("reader", "account.login_ws") + 
										"?platform_id=" + URLEncoder.encode(Integer.toString(platformId), "UTF-8");
						request += "&email=" + URLEncoder.encode(info.email, "UTF-8");
						request += "&password=" + URLEncoder.encode(info.password, "UTF-8");
						request += "&product_type=" + URLEncoder.encode(Config.getString("reader", "type"), "UTF-8");
						request += "&product_distribution=" + URLEncoder.encode(Config.getString("reader", "distribution"), "UTF-8");

						String device_uid = Utils.getDeviceIdentifier();
						int product_id = Config.getInt("reader", "product_id");
						request += "&device_identifier=" + URLEncoder.encode(device_uid, "UTF-8");
						request += "&product_id=" + URLEncoder.encode(Integer.toString(product_id), "UTF-8");

						RegistrationConnection connection = new RegistrationConnection();
						
						if (Utils.isInternetAvailable())
						{
							StringBuilder date = new StringBuilder();
							final JSONObject response = connection.get(request, date);
							
							// if we have no problem with account info
							if (response != null && response.has("error") == false)
							{
								if (productType.equals("Paid"))
								{
									result = SUBSCRIPTION_OK;
								}
								else
								{
									if (!(response.has("response") && response.getJSONObject("response").optBoolean("is_expired")))
									{
										result = SUBSCRIPTION_OK;
									}
									else
									{
										result = SUBSCRIPTION_EXPIRED;
									}
								}								
							}

							// This check is separate from the one above and only applies to an
							// error reply. An HTTP 400 whose error code is AuthenticationError
							// clears the stored registration on the UI thread, reopens
							// registration, and returns BAD_PASSWORD.
							if (connection.getResponseCode() == 400 && response != null && response.has("error"))
							{
								String type  = response.getJSONObject("error").getString("code");
							
								if (type != null && type.equals("AuthenticationError"))
								{
									Manager.getInstance().getContext().handler.post(new Runnable() {
										public void run()
								        {
											AccountMediator.clearRegistrationData();
											Manager.getInstance().jump(Config.getDefaultLink());
											Manager.getInstance().getContext().registration(true, 4);
								        }
									});
									
									result = SUBSCRIPTION_BAD_PASSWORD;
								}
							}
						}
						else
						{
							result = SUBSCRIPTION_NO_INTERNET;
						}
					}
				}
				catch (Exception exc)
				{
					RALNOTORLogger.e("CDS", "", exc);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Posts a one-button alert with the expired-subscription text to the UI handler and returns
	 * right away, without waiting for it to appear.
	 */
	void showBadSubscriptionDialog()
	{
		Handler handler = Manager.getInstance().getContext().handler;
		handler.post(new Runnable() {

			@Override
			public void run() 
			{
				final AlertDialog.Builder builder = AlertFactory.getFactory(Manager.getInstance().getContext());
				AlertDialog alertDialogg = builder.create();
				alertDialogg.setMessage(Config.getString(Defines.LANG, "text.update_available_subscription_expired"));
				alertDialogg.setButton("OK", (Message)null);
				alertDialogg.show();
			}});
	}
	
	/**
	 * Android dialog buttons call dismiss() after a click, so overriding it keeps this dialog open
	 * when the Cancel button is pressed. cancel() still closes it, because cancel() calls
	 * forceDismiss() afterwards.
	 */
	static class ForcedProgressDialog extends ProgressDialog
	{
		private ForcedProgressDialog(Context context) 
		{
			super(context);
		}

		@Override
		public void cancel() 
		{
			super.cancel();
			forceDismiss();
		}
		
		@Override
		public void dismiss() 
		{
			// Blocked; the dialog closes only through forceDismiss() or cancel()
		}
		
		void forceDismiss()
		{
			super.dismiss();
		}
	}
}
