/*
 * Main activity of the reader, covering the splash screen, registration, content-database checks,
 * prestitials, navigation keys and the options menu. On first launch it shows a splash; after
 * registration, checkRequiredUpdate runs on a worker thread and, while the content databases are
 * missing, parks that thread on a monitor or semaphore while the UI thread shows a dialog whose
 * dismissal wakes it. Once the databases are present, checkOptionalUpdate calls init(), which
 * builds the link table and the mediators subscribed to the shared Manager, then jumps to a start
 * link or the configured default. Much of the state is static and outlives one instance, and
 * finish() clears it so the next onCreate shows the splash again.
 */
package com.ralnotor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.cds.dialogs.UpdateNotifierDialog;
import com.ralnotor.reader.mediators.AbbreviationsMediator;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.mediators.BookmarksMediator;
import com.ralnotor.reader.mediators.CRTMediator;
import com.ralnotor.reader.mediators.CalculatorsMediator;
import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.mediators.ExternalMediator;
import com.ralnotor.reader.mediators.GenericAndTradeMediator;
import com.ralnotor.reader.mediators.GridMediator;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.mediators.HTMLMediator.HTMLController;
import com.ralnotor.reader.mediators.HistoryMediator;
import com.ralnotor.reader.mediators.IndexMediator;
import com.ralnotor.reader.mediators.InteractionsHtmlMediator;
import com.ralnotor.reader.mediators.InteractionsMediator;
import com.ralnotor.reader.mediators.PictureMediator;
import com.ralnotor.reader.mediators.PopupMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.mediators.QuestionMediator;
import com.ralnotor.reader.mediators.ToolbarMediator;
import com.ralnotor.reader.mediators.TreeMediator;
import com.ralnotor.reader.mediators.UpdateMediator;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.DialogManager;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.ui.components.views.dialogs.NoAccessibleLocationDialog;
import com.ralnotor.reader.ui.components.views.dialogs.NoRequiredConnectionDialog;
import com.ralnotor.reader.ui.components.views.dialogs.UpdateLocationDialog;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView.RegistrationListener;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.SplashView;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

public class Reader extends Activity implements OnDismissListener{

	private final static String TAG="Reader";
	public static String PACKAGE_NAME;
	/**
	 * Fixed id for the data_location link; onMenuItemSelected compares a resolved link's id with
	 * it to open the update-location dialog instead of jumping.
	 */
	private static final int MENU_ITEM_UPDATE_LOCATION = -5;
	/**
	 * Registration dialog currently shown, if any; onStop dismisses it quietly and keeps its view
	 * index so that the registration() posted from onStart can reopen the same view.
	 */
	private static RegistrationView registrationView=null;
	/**
	 * Set at the end of init() and cleared by finish(); onCreate uses it to choose between the
	 * splash and the content screen, and start() jumps only while it is true.
	 */
	private static boolean initialized=false;
	/**
	 * True while registration or an update check is in progress; while set, the data_location menu
	 * item is jumped to like any other link instead of opening the update-location dialog.
	 */
	private static boolean blockMenuUpdateLocation=false;
	/**
	 * Taken from the jump_url query parameter of the launch URI or from the "<package>.startLink"
	 * extra; start() jumps to it instead of the configured default link.
	 */
	private static String startLink;
	private Menu menu;
	public Handler handler;
	/**
	 * Static handle used by showPrestitialMessage to start the push-message activity; finish()
	 * sets it to null.
	 */
	public static Activity activity=null;
	/**
	 * Set by onActivityResult when the push-message activity (request code 888) returns RESULT_OK,
	 * so the next onStart skips the environment refresh, launch event and registration once.
	 */
	public static boolean afterResultIntent=false;
	private static CGDB cgdb=null;
	/**
	 * Built once by init(); maps link keys to ids and is shared with the mediators and the
	 * optional update notifier dialog.
	 */
	private static Hashtable<String, Integer> linksMap;
	private  UpdateLocationDialog updateLocationDialog;
	private  NoAccessibleLocationDialog noAccessibleLocationDialog;
	private  NoRequiredConnectionDialog noRequiredConnectionDialog;
	private  UpdateNotifierDialog updateNotifierDialog;
	/**
	 * Each of these monitors belongs to one dialog: a worker thread waits on it after posting the
	 * dialog, and onDismiss or the posting runnable notifies it.
	 */
	private Object updateLocationSync;
	private Object noAccessibleLocationSync;
	private Object noRequiredConnectionSync;
	/**
	 * True from onStart until onStop, and set again by onDismiss after a valid registration; the
	 * optional update notifier is only shown while it is true.
	 */
	private static boolean foreground;
	/**
	 * View index returned by quietDismiss in onStop; registration() passes it on and resets it to
	 * -1, and a value above 0 forces the registration dialog to reopen.
	 */
	private int lastRegistrationView;
	/**
	 * Stamp from updatePauseTime; onStart clears the registration error when more than 300000 ms
	 * (five minutes) have passed since it, then sets it to 0. With 0 the difference is the whole
	 * clock value, so the error is cleared on every such start.
	 */
	private long pauseTime;
	private Context context;
	/**
	 * Cleared by startActivityForResult so that onStop logs no exit event while a child activity
	 * is opened for a result; onStart sets it back to true.
	 */
	private boolean trackLaunchAndExitEvents = true;
	private SplashView splashView;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the UI thread, so runnables posted from the worker threads below run there
		// and may show dialogs.
		handler = new Handler();
		context = this;
		activity = this;
		registrationView = null;
		RegistrationView.setRegistrationError(false);

		Bundle b = getIntent().getExtras();
		Uri uri = getIntent().getData();
		// A jump_url in the launch URI wins over the extra; both are removed from the intent so
		// that later reads of it, such as in onStart, do not pick the same link up again.
		if(uri!=null && uri.getQueryParameter("jump_url")!=null) {
			// started from a link carrying jump_url
			startLink = uri.getQueryParameter("jump_url");
			getIntent().setData(null);
		}
		else if (b != null) {
			startLink = b.getString(getPackageName()+".startLink");
			getIntent().removeExtra(getPackageName()+".startLink");
		}

		PACKAGE_NAME=getPackageName();
		Manager manager = Manager.getInstance();
		manager.setContext(this);
		CDS.getInstance();
		Config.reset();
		AnalyticsQueue.init(getApplication());

		updateLocationSync = new Object();
		noAccessibleLocationSync = new Object();
		noRequiredConnectionSync = new Object();

		// Three paths: not yet initialized shows a fullscreen splash and content follows init();
		// initialized with a start link jumps to it at once; otherwise the content screen is shown
		// again and reJump is asked to redisplay it.
		if(!initialized){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			splashView = new SplashView(context);
			splashView.setBackgroundColor(Color.BLACK);
			setContentView(splashView);
		}
		else if (startLink != null) {
			start();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(Manager.getInstance().getViewManager().getControlledScreen());
			if(splashView != null) {
				splashView.clear();
				splashView = null;
			}
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(Manager.getInstance().getViewManager().getControlledScreen());
			manager.reJump(true);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();

		// For Push Messaging
		PushMessageConnection.getInstance().startDownload();

		// Ads and prestitial messages are only considered when registration is not needed at
		// startup, or has failed, and the content databases are present.
		if((!RegistrationView.isRegistrationRequiredForStartup() || RegistrationView.isRegistrationError()) && isUpdated()) {

			// The stored flag is read and then set back to true: starting another activity or
			// showing an ad clears it, so the start that follows returning from there shows no
			// prestitial, and the one after may.
			boolean showPrestitials = isPrestitialAllowed();

			setPrestitialAllowed(true);

			prestitial: if(showPrestitials && Config.getBoolean("reader", "google_ads.prestitial.enabled")) {

				// No ad over a push message that shows; the rest of onStart still runs.
				if(PushMessagingActivity.isShowing())
					break prestitial;

				// Ad unit id is the configured prefix followed by "prestitial".
				String adUnitId = Config.getString("reader", "google_ads.ad_unit_prefix")+"prestitial";

				final InterstitialAd adView = new InterstitialAd(this, adUnitId);

				// AdMob Targeting
				HashMap<String,Object> userAttrs = new HashMap<String,Object>();
				AdsMediator.getUserAtrributes(userAttrs);

				AdRequest adRequest = new AdRequest();
				// Targeting extras are attached only when there are user attributes; their tags
				// are escaped first.
				if(!userAttrs.isEmpty()) {

					AdMobAdapterExtras extras = new AdMobAdapterExtras();

					AdsMediator.escapeTags(userAttrs);
					extras.setExtras(userAttrs);
					adRequest.setNetworkExtras(extras);
				}

				adView.setAdListener(new AdListener() {
					@Override
					public void onReceiveAd(Ad a) {
						// The ad is shown only once ready, and the flag is cleared first so the
						// next onStart does not show another.
						if(a.isReady()) {
							setPrestitialAllowed(false);
							adView.show();
						}
					}

					@Override
					public void onPresentScreen(Ad ad) {
						setPrestitialAllowed(false);
					}

					@Override
					public void onLeaveApplication(Ad ad) {
					}

					@Override
					public void onFailedToReceiveAd(Ad a, ErrorCode error) {
						// When no ad arrives, a prestitial push message is offered in its place.
						showPrestitialMessage();
					}

					@Override
					public void onDismissScreen(Ad ad) {
					}
				});

				adView.loadAd(adRequest);
			} else if(showPrestitials) {
				showPrestitialMessage();
			}
		}

		trackLaunchAndExitEvents = true;
		foreground = true;
		Manager.getInstance().getViewManager().layoutViews();
		// When initialized and onCreate already jumped to a start link, the link is cleared and
		// the method returns, skipping registration; otherwise a start link newly found in the
		// extras is jumped to.
		if(initialized){
			// notification click, jump url
			if(startLink!=null){
				afterResultIntent = false;
				startLink = null;
				super.onResume();
				return;
			}
			else{
				Bundle b = getIntent().getExtras();
				if(b != null){
					startLink = b.getString(getPackageName()+".startLink");
					if(startLink!=null){
						start();
						getIntent().removeExtra(getPackageName()+".startLink");
					}
				}
			}
		}
		// Returning from the push-message activity with RESULT_OK skips the refresh and
		// registration once.
		if(afterResultIntent){
			afterResultIntent = false;
			super.onResume();
		}
		else{
			ReaderEnvironment.refresh(true, initialized, System.currentTimeMillis());
			
			if(trackLaunchAndExitEvents) {
				AnalyticsQueue.put("application.launch", null);
			}

			if(System.currentTimeMillis() - pauseTime > 300000) {
				RegistrationView.setRegistrationError(false);
			}

			pauseTime = 0;
			// Dialogs are dropped so the lazy getters below build fresh ones for this start.
			noAccessibleLocationDialog = null;
			noRequiredConnectionDialog = null;
			updateLocationDialog = null;
			updateNotifierDialog = null;
			registrationView = null;
			// Posted rather than called, so registration runs on a later pass of the UI loop after
			// the current lifecycle callback returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					registration();
				}
			});
		}
	}
	
	/**
	 * Starts the push-message activity for the stored prestitial message with request code 888,
	 * which onActivityResult checks; nothing starts while the time block is on, when no message id
	 * is stored or when no activity is set.
	 */
	private void showPrestitialMessage() {
		// starting new activity and firing prestitial message
		if(!PushMessagingActivity.isTimeBlock()) {
			String uid = PushMessagingSQLiteHelper.getInstance().getPrestitialMessageId();
			if(uid != null) {
				Intent i = new Intent(Manager.getInstance().getContext(), PushMessagingActivity.class);
				i.putExtra("UID for Push Messages", uid);
				
				if(activity != null)
					activity.startActivityForResult(i, 888);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean isForeground(){
		return foreground;
	}
	
	public void updatePauseTime(){
		pauseTime = System.currentTimeMillis();
	}
	
	/**
	 * Clears the static state so that a later onCreate shows the splash and init() runs again,
	 * pauses any registration dialog and closes the Manager before the activity finishes.
	 */
	public void finish(){

		if(registrationView != null)
			registrationView.pause();

		initialized = false;
		context = null;
		activity = null;
		registrationView = null;
		Manager.getInstance().close();
		if(splashView != null) {
			splashView.clear();
			splashView = null;
		}
		super.finish();
		// Releases a worker still waiting for a location dialog dismissed quietly in onStop; it
		// sees the activity finishing and ends.
		synchronized (updateLocationSync) {
			updateLocationSync.notifyAll();
		}
	}

	/**
	 * Any activity started from here clears the prestitial flag, so coming back to this one shows
	 * no prestitial.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		setPrestitialAllowed(false);
	}

	@Override
	protected void onStop(){
		foreground = false;
		
		if(registrationView != null){
			// quietDismiss returns the view being shown, kept so the next registration() reopens
			// it.
			lastRegistrationView = registrationView.quietDismiss();
			registrationView = null;
		}
		
		if(updateLocationDialog != null)
			updateLocationDialog.quietDismiss();

		DialogManager.hideDialogs();
		
		if(trackLaunchAndExitEvents) {
			AnalyticsQueue.put("application.exit", null);
		}
		super.onStop();
		
		// Stopping while registration is still required ends the activity, so the next launch
		// starts from the splash.
		if(!isFinishing() && RegistrationView.isRegistrationRequired())
			finish();
	}
	
	/**
	 * Only an initialized activity acts on a new intent, jumping to its jump_url; intents without
	 * one are ignored here.
	 */
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		
		if(initialized)
		{
			Uri uri = i.getData();
			if(uri!=null){
				String s = uri.getQueryParameter("jump_url");
				if(s!=null)
				{
					JumpLink link = HTMLController.getLink(s);
					Manager.getInstance().jump(link, true, true, false);
				}
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the push-message request (888) returning RESULT_OK sets the flag read by onStart.
		if(resultCode == RESULT_OK && requestCode == 888) {
			afterResultIntent = true;
		}
    }
	
	/**
	 * Clearing the tracking flag before leaving keeps onStop from logging an application exit for
	 * this child activity.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		trackLaunchAndExitEvents = false;
		super.startActivityForResult(intent, requestCode);
		setPrestitialAllowed(false);
	}
	
	/**
	 * Shows the registration view with the caller's listeners, optionally with extra info; the
	 * menu data_location dialog stays blocked.
	 */
	public void optionalRegistration(OnDismissListener listener, RegistrationListener registrationListener, boolean addInfo) {
		blockMenuUpdateLocation=true;
		registrationView = new RegistrationView(this, listener);
		if(addInfo) {
			registrationView.addInfo();
		}
		registrationView.show(registrationListener);
	}
	
	public void registration(){
		registration(false, lastRegistrationView);
	}

	/**
	 * The dialog is shown when forced, when the config requires login, or when a previous view
	 * index is pending, but only if no registration info is stored; its dismissal reaches
	 * onDismiss, which goes on to checkRequiredUpdate. In every other case the update check starts
	 * here.
	 */
	public void registration(boolean forced, int view){
		lastRegistrationView=-1;
		if(forced || Config.isLogin() || view > 0){
			if(!isRegistrationInfo()){
				blockMenuUpdateLocation=true;
				registrationView = new RegistrationView(this, this);
				registrationView.setView(view);
				if(!isFinishing()) {
					registrationView.show();
				}
				return;
			}
		}
		checkRequiredUpdate();
	}

	/**
	 * Registration counts as present whenever the helper returns a stored record.
	 */
	public boolean isRegistrationInfo(){
		return (RegistrationDBHelper.getRegistrationInfo() != null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// For the registration dialog: with no valid info, login required and no registration
		// error, a toast is shown and the activity ends; otherwise the activity counts as
		// foreground again and the required-update check starts.
		if(registrationView != null && registrationView.isRegisterDialog(dialog)){
			// validate registration info
			boolean info = registrationView.isValidationInfo();
			if(!info && Config.isLogin() && !RegistrationView.isRegistrationError()){
				Toast.makeText(this, Config.getString(Defines.LANG, "error.registration_required"), Toast.LENGTH_LONG).show();
				registrationView = null;
				finish();
			}
			else {
				foreground = true;
				checkRequiredUpdate();
			}
			return;
		}

		if (dialog == getUpdateNotifierDialog()) {
		}
		else if(dialog == getNoRequiredConnectionDialog()){
			synchronized(noRequiredConnectionSync){
				noRequiredConnectionSync.notify();
			}
		}
		else if(dialog == getUpdateLocationDialog()){
			synchronized (updateLocationSync) {
				updateLocationSync.notify();
			}
		}
		else if(dialog == getNoAccessibleLocationDialog()){
			synchronized (noAccessibleLocationSync) {
				noAccessibleLocationSync.notify();
			}
		}
	}
	
	/**
	 * Compares the stored dbVersion with the database header's creation time; when they differ,
	 * the new time is stored and history is cleared, so links into an older database are dropped.
	 * On first run the stored default 0 differs and the still-empty history is cleared.
	 */
	public static void manageHistory(){
		if(CGDB.getInstance()!=null){
			SharedPreferences prefs = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Activity.MODE_PRIVATE);
			long id = prefs.getLong("dbVersion", 0);
			long newId = CGDB.getInstance().getHeader().getCreationDate().getTime();
			if(id != newId){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("dbVersion", newId);
				editor.commit();
				History.getInstance().clear();
			}
		}
	}
	
	/**
	 * Synchronized, and the CDS updating flag keeps a second check from starting while one runs;
	 * otherwise the flag is set, init() runs on first use, and the check goes to a worker thread.
	 */
	public synchronized void checkOptionalUpdate(final boolean silent)
	{
		if(CDS.getInstance().isUpdating())  
		{
			RALNOTORLogger.d(TAG, "Already updating");
		}
		else 
		{
			CDS.getInstance().setUpdating(true);
			// The notifier appears after 1 ms when already initialized, or after 3000 ms on the
			// first run.
			final int dialogDelay = initialized ? 1 : 3000;
			init();
			if(!Config.isError())
			{
				getUpdateNotifierDialog().setLinksMap(linksMap);
				getUpdateNotifierDialog().setQuitOnCancel(false);
				new Thread(new Runnable() {
					public void run() {
						blockMenuUpdateLocation = true;
						// Stays 0 when isUpdated() is false, so the second branch shows the notice
						// unless silent; status -11 shows the update notifier, and status -13
						// shows nothing.
						int updateStatus = 0;
						RALNOTORLogger.d(TAG, "Checking for update");
						if(isUpdated() && (updateStatus = CDS.getInstance().isUpdateAvailable()) == -11)
						{
							// Polls once a second until any push message closes, so the notifier
							// is not shown over it.
							try {
								while(PushMessagingActivity.isShowing()) {
									Thread.sleep(1000);
								}
							} catch (InterruptedException e) {
							}
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The notifier is shown only when registration does not block,
									// and only on a foreground activity that is not finishing;
									// jumps are disabled while it is open.
									if(!Config.isLogin() || isRegistrationInfo() || !RegistrationView.isRegistrationRequired() || RegistrationView.isRegistrationError()) {
										if(!isFinishing() && isForeground()) {
											Manager.getInstance().enableJump(false);
											getUpdateNotifierDialog().show();
										}
									}
								}
							}, dialogDelay);
						}
						else if(updateStatus != -13 && !silent)
						{
							CDS.getInstance().setUpdating(true);
			    			handler.post(new Runnable(){
								@Override
								public void run() {
									TextView title = new TextView(Reader.this);
									title.setSingleLine(false);
									title.setGravity(Gravity.CENTER);
									title.setTextColor(Color.WHITE);
									title.setBackgroundColor(Color.BLACK);
									title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

									AlertDialog dialog = AlertFactory.getFactory(Reader.this)
											.setCustomTitle(title).create();

									// The message says no update is available when the internet is
									// reachable, and no connection otherwise; with an empty or
									// missing message no dialog appears.
									String message = Config.getString(Defines.LANG, Utils.isInternetAvailable()?"text.update_not_available":"text.no_internet_connection");

									if(message != null && message.length() != 0 ){
										title.setText(message);
										dialog.setButton("OK",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Tapping OK is what clears the updating flag for
												// this notice.
												CDS.getInstance().setUpdating(false);
											}
										});
										dialog.setCancelable(false);

										if(!isFinishing()) {
											dialog.show();
										}
										else {
											// No notice shows to clear the flag, so it is cleared here.
											CDS.getInstance().setUpdating(false);
										}
									}
								}         			
			        		});
			    		}
						// Cleanup and unblocking of the data_location menu item happen on every
						// path through the thread.
						CDS.getInstance().clean();
						blockMenuUpdateLocation=false;
					}
				}).start();
			}
		}
	}
	
	/**
	 * Runs on a new thread so the dialogs and waits in update() do not block the UI thread; once
	 * the databases exist, checkOptionalUpdate(true) is posted silently, so no "no update" notice
	 * appears at launch.
	 */
	private void checkRequiredUpdate(){
		AnalyticsQueue.put("content_update.check_at_launch", null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				blockMenuUpdateLocation=true;
				boolean isUpdated = isUpdated();
				if (!isUpdated) {
					update();
					// finish() has closed the Manager that isUpdated() reads, so a finishing
					// activity checks no more.
					isUpdated = !isFinishing() && isUpdated();
				}
				if(isUpdated)
				{
					blockMenuUpdateLocation=false;
					handler.post(new Runnable(){
						@Override
						public void run() {
							checkOptionalUpdate(true);
						}        			
					});
				}
				else if(!isFinishing() && !CDS.getInstance().isUpdating())
				{
					// If the databases are still missing after update(), a new thread starts and
					// the check repeats until isUpdated() turns true or the activity finishes. While
					// another update runs, update() returns at once, and the thread that runs it
					// goes on checking instead of this one.
					checkRequiredUpdate();
				}
			}        	
		}).start();
	}
	
	/**
	 * Returns at once while another update runs. Otherwise it walks through dialogs in turn, each
	 * shown on the UI thread while this worker thread waits for it: storage location, inaccessible
	 * location, then either missing connection, a fatal error, or the required update notifier.
	 */
	private void update() {
		if(CDS.getInstance().isUpdating()) 
		{
			return;
		}

		try {
			// Read before the location dialog, so a change made there does not decide whether the
			// accessibility check below runs.
			boolean showUpdateLocation = UpdateTab.isUpdateLocationSettings();
			if ((UpdateTab.isSDCardAvailable()) && !CDS.getInstance().isUpdating()) {
				handler.post(new Runnable() {
					public void run() {
						if(!isFinishing())
						getUpdateLocationDialog().show();
						else synchronized (updateLocationSync) { updateLocationSync.notify(); }
					}
				});
				// The worker thread parks here until onDismiss sees the update-location dialog
				// close and calls notify, or until the dialog is not shown because the activity is
				// finishing. One dismissed quietly in onStop is released by finish().
				synchronized (updateLocationSync) {
					updateLocationSync.wait();
				}
			}

			if(showUpdateLocation && !UpdateTab.isUpdateLocationAccessible())
			{
				handler.post(new Runnable() {
					public void run() {
						if(!isFinishing())
						getNoAccessibleLocationDialog().show();
						else synchronized (noAccessibleLocationSync) { noAccessibleLocationSync.notify(); }
					}
				});

				synchronized (noAccessibleLocationSync) {
					noAccessibleLocationSync.wait();
				}
			}
		} catch (Exception e) {
			RALNOTORLogger.e(TAG, "Error", e);
		}

		// A finishing activity has closed the Manager the steps below need.
		if(isFinishing()) {
			return;
		}

		// The purge runs before availability is queried, and only status -11 counts as an update
		// being available.
		CDS.getInstance().purge(true);
		final boolean isUpdateAvailable = (CDS.getInstance().isUpdateAvailable() == -11);

		if(!isUpdateAvailable) {

			// With no connection the thread waits for the dialog to close and returns;
			// checkRequiredUpdate then checks again.
			if(!CDS.getInstance().isConnectionAvailable())
			{
				try {
					handler.post(new Runnable() {
						public void run() {
							if(!isFinishing())
							getNoRequiredConnectionDialog().show();
							else synchronized (noRequiredConnectionSync) { noRequiredConnectionSync.notify(); }
						}
					});

					synchronized (noRequiredConnectionSync) {
						noRequiredConnectionSync.wait();
					}
				} catch (Exception e) {
					RALNOTORLogger.e(TAG, "Error", e);
				}
			}
			else
			{
				RALNOTORLogger.i(TAG, "Application doesn't have databases");

				final Semaphore s = new Semaphore(0);

				handler.post(new Runnable() {
					public void run() {
						AlertDialog dialog = AlertFactory.getFactory(Reader.this)
								.setTitle("Error").setMessage("Could not complete installation due to a server error. Please close the application and try again. If the problem persists, please contact support@vendor.example for assistance.")
								.setPositiveButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										s.release();
									}
								}).create();

						if(!isFinishing())
						dialog.show();
						else s.release();
					}
				});

				try {
					// Blocks the worker thread until the user taps OK, or until the dialog is not
					// shown because the activity is already finishing. Only after that does
					// finish() run, so the error message is always seen before the activity
					// closes.
					s.acquire(); // block the working thread
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}

		else if(!Config.isError())
		{
			try {
				// The notifier quits the application on cancel and has no link table; it is handed
				// updateSync as its sync object, and this thread waits on that monitor.
				handler.post(new Runnable() {
					public void run() {
						getUpdateNotifierDialog().setLinksMap(null);
						getUpdateNotifierDialog().setQuitOnCancel(true);
						
						if(!isFinishing()) {
							getUpdateNotifierDialog().setSyncObject(updateSync);
							getUpdateNotifierDialog().show();
						}
						else synchronized (updateSync) { updateSync.notify(); }
					}
				});

				synchronized (updateSync) {
					updateSync.wait();
				}
			} catch (Exception e) {
				RALNOTORLogger.e(TAG, "Error", e);
			}
		}
	}
	
	/**
	 * Monitor shared with the required update notifier; the worker thread in update() waits on it
	 * until it is notified.
	 */
	private final Object updateSync = new Object();

	/**
	 * Static and synchronized on the class, so worker threads and the UI thread never run
	 * moveOldDb at once through this method. Databases bundled as raw resources count as present
	 * at once; otherwise both .pdb files must exist under the update directory, possibly after
	 * moving old ones, and any exception counts as absent.
	 */
	public static synchronized boolean isUpdated() {
		String databaseFilename=Defines.DATABASE_NAME+"_0";
		String stringsFilename=Defines.DATABASE_NAME+"_strings_0";
		int rawId = Manager.getInstance().getContext().getResources().getIdentifier(databaseFilename, "raw", PACKAGE_NAME);
		int srawId = Manager.getInstance().getContext().getResources().getIdentifier(stringsFilename, "raw", PACKAGE_NAME);

		if(rawId <= 0 || srawId <=0)
		{
			String workingPath = IOUtil.getDirPath("update/");
			String databaseFullPath=workingPath+Defines.DATABASE_NAME+"_0.pdb";
			String stringsFullPath=workingPath+Defines.DATABASE_NAME+"_strings_0.pdb";
			try {
				File db = new File(databaseFullPath);
				File sdb = new File(stringsFullPath);
				if(!(db.exists() && sdb.exists())){ 
					if(!IOUtil.moveOldDb()){
						return false;
					}
					else{
						db = new File(databaseFullPath);
						sdb = new File(stringsFullPath);
						if(!(db.exists() && sdb.exists()))
							return false;
					}
				}
			} catch (Exception e) {
				RALNOTORLogger.e(TAG, "Error", e);
				return false;
			}
		}
		return true;
	}

	public Hashtable<String, Integer> getLinksMap() {
		return linksMap;
	}

	/**
	 * Runs its body only once while initialized; an exception or error while opening the database
	 * ends the process with status 1.
	 */
	private synchronized  void init(){
	
		if(initialized)
			return;

		linksMap = new Hashtable<String,Integer> ();
		// Ids count down from Integer.MAX_VALUE, so that they cannot clash with the content ids of
		// menu items: TC is MAX_VALUE, bookmarks is MAX_VALUE-1, and so on. data_location
		// gets the fixed value -5 instead, and the next key does not use up an id.
		int linkId = Integer.MAX_VALUE;
		linksMap.put("TC", linkId--);
		linksMap.put("bookmarks", linkId--);
		linksMap.put("history", linkId--);
		linksMap.put("check_for_updates", linkId--);
		linksMap.put("account", linkId--);
		linksMap.put("internal_url", linkId--);
		linksMap.put("interactions_html", linkId--);
		linksMap.put("interactions", linkId--);
		linksMap.put("data_location", MENU_ITEM_UPDATE_LOCATION);
		linksMap.put("push", linkId--);
		linksMap.put("debug", linkId--);
		linksMap.put("index_search", linkId--);

		try {
			cgdb = new CGDB(this);
		} catch (Throwable t) {
			System.exit(1);
		}

		Manager manager = Manager.getInstance();
		// Old subscriptions are cleared so a repeat init after finish() does not subscribe two
		// mediators of one kind.
		manager.getMediators().clear();

		AdsMediator adsMediator = 						new AdsMediator(manager, cgdb, linksMap);
		ToolbarMediator toolbarMediator = 				new ToolbarMediator(manager, cgdb, linksMap);
		IndexMediator indexMediator = 					new IndexMediator(manager, cgdb, linksMap);
		HTMLMediator htmlMediator = 					new HTMLMediator(manager, cgdb, linksMap);
		TreeMediator treeMediator = 					new TreeMediator(manager, cgdb);
		QuestionMediator questionsMediator = 			new QuestionMediator(manager, cgdb);
		CRTMediator crtMediator = 						new CRTMediator(manager, cgdb, linksMap);
		GridMediator gridMediator = 					new GridMediator(manager, cgdb);
		BookmarksMediator bookmarksMediator = 			new BookmarksMediator(manager, cgdb,linksMap);
		PictureMediator pictureMediator = 				new PictureMediator(manager,cgdb,true);
		AbbreviationsMediator abbreviationsMediator = 	new AbbreviationsMediator(manager, cgdb);
		GenericAndTradeMediator genericMediator = 		new GenericAndTradeMediator(manager, cgdb);
		CalculatorsMediator calculatorsMediator = 		new CalculatorsMediator(manager, cgdb);
		ExternalMediator externalMediator = 			new ExternalMediator(manager,linksMap);
		HistoryMediator historyMediator = 				new HistoryMediator(manager,linksMap);
		UpdateMediator updateMediator = 				new UpdateMediator(manager,linksMap);
		AccountMediator accountMediator = 				new AccountMediator(manager, linksMap);
		PopupMediator popupMediator =					new PopupMediator(cgdb);
		InteractionsHtmlMediator interactionsHtmlMediator =		new InteractionsHtmlMediator(manager, cgdb,linksMap);
		InteractionsMediator interactionsMediator =		new InteractionsMediator(manager, cgdb,linksMap);
		PushMessagingMediator pushMessagingMediator =	null;

		if(PushMessagingMediator.isEnabled()) {
			pushMessagingMediator = new PushMessagingMediator(manager, linksMap);
		}


		// Ads and push mediators are subscribed first, and only when enabled; the debug mediator
		// comes last and gets the id reserved for "debug".
		if(AdsMediator.isEnabled()) {
			manager.subscribeMediator(adsMediator);
		}
		if(pushMessagingMediator != null) {
			manager.subscribeMediator(pushMessagingMediator);
		}
		manager.subscribeMediator(interactionsMediator);
		manager.subscribeMediator(interactionsHtmlMediator);
		manager.subscribeMediator(indexMediator);
		manager.subscribeMediator(toolbarMediator);
		manager.subscribeMediator(htmlMediator);
		manager.subscribeMediator(treeMediator);
		manager.subscribeMediator(questionsMediator);
		manager.subscribeMediator(crtMediator);
		manager.subscribeMediator(gridMediator);
		manager.subscribeMediator(bookmarksMediator);
		manager.subscribeMediator(pictureMediator);
		manager.subscribeMediator(abbreviationsMediator);
		manager.subscribeMediator(genericMediator);
		manager.subscribeMediator(calculatorsMediator);
		manager.subscribeMediator(externalMediator);
		manager.subscribeMediator(historyMediator);
		manager.subscribeMediator(updateMediator);
		manager.subscribeMediator(accountMediator);
		manager.subscribeMediator(popupMediator);
		
		if (Config.isDebugEnabled()) {
			DebugMediator debugMediator = DebugMediator.getInstance();
			debugMediator.setDebugId(linksMap.get("debug"));
			manager.subscribeMediator(debugMediator);
		}
		
		// Set before start(), which only jumps when initialized is true.
		initialized = true;

		start();
	}

	/**
	 * Jumps to the start link if one is set, else to the configured default, and records the jump
	 * in history under "home".
	 */
	private static void start() {
		RALNOTORLogger.d("START", "STARTLINK=" + startLink + ", ARI="+afterResultIntent+", INIT="+initialized);
		if(initialized) {

			JumpLink link = null;
			if (startLink!=null) {
				link = HTMLController.getLink(startLink);
			}
			else {
				link = Config.getDefaultLink();
			}
			Manager.getInstance().jump(link, true, true, false);
			History.getInstance().jumped(link,"home");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed without effect while jumps are disabled or an animation runs; when
		// history can go back, it jumps back with a left animation; otherwise the default handling
		// takes over.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Manager manager = Manager.getInstance();
			if(!manager.isJumpEnabled() || manager.getViewManager().getControlledScreen().getAnimationStatus()){
				return true;
			}
			History history = History.getInstance();
			if(history.canBack()){
				AnalyticsQueue.put("navigation_bar.back", null);
				manager.hidePopup();
				manager.enableAnimFromLeftOnce();
				manager.jump(history.back(),true);
				return true;
			}
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// Search key jumps to the configured search URL when it resolves to a valid id, and is
			// always consumed.
			String link = Config.getString("content","hardware.search.url");
			JumpLink l = HTMLController.getLink(link);
			if(l != null && l.getId() != -1){
				Manager.getInstance().hidePopup();
				Manager.getInstance().jump(l);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the menu so reset() can rebuild it when the configuration changes.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		reset();
		return true;
	}
	
	public boolean onSearchRequested() {
		int id=CGDB.getInstance().getBookmark(Defines.SEARCH_BOOKMARK);
		JumpLink link = new JumpLink(CGDB.getInstance(),id);
		Manager.getInstance().jump(link);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item){
		Manager.getInstance().hidePopup();
		final JumpLink link;
		String url;

		int linkId = item.getItemId();
		if(linkId == 1020977501){
			url = "reader://debug";
		}else{
			// Item ids are tab indexes set by reset(). Index 5 logs the view-more event only when
			// the menu holds more than 6 items: with 8 items it is logged, with exactly 6 it is
			// not. Indexes above 5 always log it.
			if(linkId > 5 || (linkId == 5 && menu.size() > 6))
				AnalyticsQueue.put("tab_bar.view_more", null);
			url = Config.getString("content", "tab_bar.tabs["+linkId+"].url");
		}

		link = HTMLController.getLink(url);

		if(link!=null){
			// The data_location link opens the location dialog on a worker thread that waits for
			// its dismissal; blocked, or for any other id, the link is jumped to on the UI thread.
			if(link.getId() == MENU_ITEM_UPDATE_LOCATION && !blockMenuUpdateLocation){
				new Thread(new Runnable() {
					public void run() {
						try {
							if (UpdateTab.isSDCardAvailable()) {
								handler.post(new Runnable() {
									public void run() {
										if(!isFinishing())
										getUpdateLocationDialog().show();
										else synchronized (updateLocationSync) { updateLocationSync.notify(); }
									}
								});
								synchronized (updateLocationSync) {
									updateLocationSync.wait();
								}
							}
						} catch (Exception e) {
							RALNOTORLogger.d(TAG, "Menu " + e.toString());
						}
					}
				}).start();
			}else{
				handler.post(new Runnable() {
					public void run() {
						Manager.getInstance().jump(link);
					}
				});
			}
		}
		else{
			// A URL that resolves to no link jumps to id -1 instead.
			handler.post(new Runnable() {
				public void run() {
					JumpLink link= new JumpLink(cgdb, -1);
					Manager.getInstance().jump(link);
				}
			});
		}
		return true;
	}
	
	/**
	 * Each getter builds its dialog on first use; onStart sets the fields to null so the next use
	 * builds a new one.
	 */
	private UpdateLocationDialog getUpdateLocationDialog(){
		if(updateLocationDialog == null)
			updateLocationDialog = new UpdateLocationDialog(this, new UpdateTab(this,handler));
			
		return updateLocationDialog;
	}
	
	private NoAccessibleLocationDialog getNoAccessibleLocationDialog(){
		if(noAccessibleLocationDialog == null)
			noAccessibleLocationDialog = new NoAccessibleLocationDialog(this);
			
		return noAccessibleLocationDialog;
	}
	
	private NoRequiredConnectionDialog getNoRequiredConnectionDialog(){
		if(noRequiredConnectionDialog == null)
			noRequiredConnectionDialog = new NoRequiredConnectionDialog(this);
			
		return noRequiredConnectionDialog;
	}
	
	private UpdateNotifierDialog getUpdateNotifierDialog(){
		if(updateNotifierDialog == null)
			updateNotifierDialog = new UpdateNotifierDialog(this);
		
		return updateNotifierDialog;
	}
	
	/**
	 * Rebuilds menu group 0 from the tab_bar.tabs config, using the tab index as item id so
	 * onMenuItemSelected can read the tab's URL back. Push settings tabs are skipped below SDK 8,
	 * tabs whose link has no valid id are skipped, and data_location is skipped without an SD
	 * card.
	 */
	public void reset(){
		if(menu!=null){
			menu.removeGroup(0);

			String menuId="tab_bar.tabs";
			int n = Config.getArray("content",menuId).length();
			for(int i=0;i<n;i++){
				
				String url = Config.getString("content", menuId+"["+i+"].url");
				
				if (url.contains("push/settings")) {
					if (Build.VERSION.SDK_INT < 8)
						continue;
				}
				
				JumpLink jlink = HTMLController.getLink(url);
				if (jlink != null && jlink.getId() != -1) {
					String itemTitle = Config.getString("content",menuId+"["+i+"].label");
					String name = Config.getString("content",menuId+"["+i+"].name");
					if(!url.equals("reader://data_location") || UpdateTab.isSDCardAvailable()){
						MenuItem item = menu.add(0, i, 0, Html.fromHtml(itemTitle));
						item.setIcon(Utils.getIcon(name));
					}
				}
			}
			if(Config.isDebugEnabled()){
				MenuItem item = menu.add(0, 1020977501, 0,"Debug");
				item.setIcon(Utils.getIcon("debug"));
			}
		}
	}

	@Override
	public void onLowMemory() {
		CGDB cgdb = CGDB.getInstance();

		if(cgdb != null) {
			cgdb.releaseMemory();
		}

		super.onLowMemory();
	}

	public static boolean isInitialized() {
		return initialized;
	}


	/**
	 * Stored in this activity's private preferences, defaulting to true when never set; commit
	 * writes synchronously.
	 */
	public boolean isPrestitialAllowed() {
		return getPreferences(MODE_PRIVATE).getBoolean("prestitials_enabled", true);
	}

	public void setPrestitialAllowed(boolean prestitialsEnabled) {
		getPreferences(MODE_PRIVATE).edit().putBoolean("prestitials_enabled", prestitialsEnabled).commit();
	}
}
