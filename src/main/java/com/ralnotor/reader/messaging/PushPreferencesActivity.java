/*
 * Shows a settings screen for push notifications: sound, vibration, a daily quiet-time window and
 * one on/off toggle per message category read from PushMessagingSQLiteHelper. init builds the
 * views from an inflated layout, fills labels from Config strings and loads the controls from the
 * PushPreferences held in prefs. onStart rebuilds the category rows each time the screen becomes
 * visible. The OK button calls save and then disableActivity, while Cancel and Back only call
 * disableActivity, which clears the static showing flag, sets the result and finishes. The static
 * updateQuietTime applies a quiet window from the reader config and records in shared preferences
 * that it did so.
 */
package com.ralnotor.reader.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.urbanairship.analytics.InstrumentedActivity;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.ImageCache;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushPreferencesActivity extends InstrumentedActivity implements
		OnClickListener {
	/**
	 * The launching intent must carry an extras bundle, because init reads this key and
	 * UID_FOR_UPDATED from getExtras() without a null check.
	 */
	public static final String UID_FOR_SHOWED = "push_preferences_extra_showed";
	public static final String UID_FOR_UPDATED = "push_preferences_extra_updated";
	public static final int PRESENTATION_END = -1121368691;
	/**
	 * Name of the private SharedPreferences file in which updateQuietTime keeps its "updated"
	 * flag.
	 */
	private static final String PUSH_MESSAGING_SLEEP_TIME_PREFERENCE_NAME = "push_sleep_time";
	/**
	 * Set by onPause when the screen goes to the background without finishing; disableActivity
	 * then calls startDownload once and clears it.
	 */
	private boolean paused;
	/**
	 * False selects the registration message, the Register button text and the "register"
	 * analytics event; true selects the "update" variants.
	 */
	private boolean wasShowed;
	private RelativeLayout layout;
	/**
	 * One button per category, in the order returned by getAllCategories, each tagged with its
	 * category id; null until a non-empty category list has been loaded, and subscribe does
	 * nothing while it is null.
	 */
	private ToggleButton[] subscriptionButtons;
	private LinearLayout categoryLayout;
	private TimePicker startTime;
	private TimePicker endTime;
	private CheckBox quietTimeEnabled;
	private CheckBox soundEnabled;
	private CheckBox vibrateEnabled;

	private View quietTimeLayout;
	private TextView messageView;
	private Button ok;

	/**
	 * Shows or hides the start and end time pickers; nothing is written to prefs until save runs.
	 */
	private void quietTimeSettingsActive(boolean state) {
		quietTimeLayout.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fetched when the activity object is constructed, before onCreate runs.
	 */
	private final PushPreferences prefs = PushManager.shared()
			.getPreferences();

	@SuppressWarnings("deprecation")
	private RelativeLayout init() {
		layout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.push_preferences_layout, null);

		LinearLayout titleLayout = (LinearLayout) layout
				.findViewById(R.id.push_settings_title_parent);
		// Width uses the larger screen side times the density so that one background fits either
		// orientation; for 800 by 480 pixels at density 1.5 this gives 1200 by 60.
		int color = Config.getColor("content", "nav_bar.background_color");

		Reader context = Manager.getInstance().getContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		int width = (int) (Math.max(metrics.widthPixels, metrics.heightPixels) * density);
		int height = (int) (40 * density);

		titleLayout.setBackgroundDrawable(ImageCache.getInstance()
				.getGlossyBackground(color, width, height));

		TextView title = (TextView) layout
				.findViewById(R.id.push_settings_title);
		title.setText(Config.getString(Defines.LANG,
				"label.push_notification_settings"));

		TextView categoriesTitle = (TextView) layout
				.findViewById(R.id.push_categories);
		categoriesTitle.setText(Config.getString(Defines.LANG,
				"label.push_categories"));

		TextView categoriesDescription = (TextView) layout
				.findViewById(R.id.push_categories_description);
		categoriesDescription.setText(Config.getString(Defines.LANG,
				"text.push_categories_description"));

		TextView quietTimeTitle = (TextView) layout
				.findViewById(R.id.push_quiet_time);
		quietTimeTitle.setText(Config.getString(Defines.LANG,
				"label.push_quiet_time"));

		TextView quietTimeDescription = (TextView) layout
				.findViewById(R.id.push_quiet_time_description);
		quietTimeDescription.setText(Config.getString(Defines.LANG,
				"text.push_quiet_time_description"));

		TextView notificationTypeTitle = (TextView) layout
				.findViewById(R.id.push_notification_type);
		notificationTypeTitle.setText(Config.getString(Defines.LANG,
				"label.push_notification_type"));

		TextView notificationTypeDescription = (TextView) layout
				.findViewById(R.id.push_notification_type_description);
		notificationTypeDescription.setText(Config.getString(Defines.LANG,
				"text.push_notification_type_description"));

		soundEnabled = (CheckBox) layout.findViewById(R.id.sound_enable);
		vibrateEnabled = (CheckBox) layout.findViewById(R.id.vibrate_enabled);
		quietTimeEnabled = (CheckBox) layout
				.findViewById(R.id.quiet_time_enabled);
		messageView = (TextView) layout
				.findViewById(R.id.push_preferences_message);
		startTime = (TimePicker) layout.findViewById(R.id.start_time);
		endTime = (TimePicker) layout.findViewById(R.id.end_time);

		((TextView) layout.findViewById(R.id.sound_enable_text))
				.setText(Config.getString(Defines.LANG, "label.push_sound"));

		((TextView) layout.findViewById(R.id.vibrate_enable_text))
				.setText(Config.getString(Defines.LANG, "label.push_vibrate"));

		((TextView) layout.findViewById(R.id.quiet_time_enabled_text))
				.setText(Config.getString(Defines.LANG, "label.push_quiet_time"));

		((TextView) layout.findViewById(R.id.quiet_time_from)).setText(Config
				.getString(Defines.LANG, "label.from"));

		((TextView) layout.findViewById(R.id.quiet_time_to)).setText(Config
				.getString(Defines.LANG, "label.to"));

		// Both pickers follow the device's 12/24-hour setting.
		startTime.setIs24HourView(DateFormat.is24HourFormat(this));
		endTime.setIs24HourView(DateFormat.is24HourFormat(this));

		quietTimeEnabled.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				quietTimeSettingsActive(((CheckBox) v).isChecked());
			}
		});

		quietTimeLayout = layout.findViewById(R.id.quiet_time_layout);

		// Controls start from the stored preferences; if no interval is stored the pickers keep
		// their default time.
		soundEnabled.setChecked(prefs.isSoundEnabled());
		vibrateEnabled.setChecked(prefs.isVibrateEnabled());
		boolean isQuietTimeEnabled = prefs.isQuietTimeEnabled();
		quietTimeEnabled.setChecked(isQuietTimeEnabled);
		quietTimeSettingsActive(isQuietTimeEnabled);
		Date[] interval = prefs.getQuietTimeInterval();
		if (interval != null) {
			startTime.setCurrentHour(interval[0].getHours());
			startTime.setCurrentMinute(interval[0].getMinutes());
			endTime.setCurrentHour(interval[1].getHours());
			endTime.setCurrentMinute(interval[1].getMinutes());
		}
		// Must exist before updateCategories runs, since that method starts by clearing this
		// layout's children.
		categoryLayout = new LinearLayout(this);
		categoryLayout.setBackgroundColor(Color.WHITE);
		updateCategories();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		categoryLayout.setLayoutParams(params);
		categoryLayout.setOrientation(LinearLayout.VERTICAL);

		ok = (Button) layout.findViewById(R.id.push_preferences_ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) layout
				.findViewById(R.id.push_preferences_cancel);
		cancel.setOnClickListener(this);
		cancel.setText(Config.getString(Defines.LANG, "label.cancel"));

		wasShowed = this.getIntent().getExtras()
				.getBoolean(UID_FOR_SHOWED);

		boolean update = this.getIntent().getExtras()
				.getBoolean(UID_FOR_UPDATED);

		// Runs after ok and messageView have been found, since setText writes to both.
		setText(wasShowed, update);

		LinearLayout categoriesLayout = (LinearLayout) layout
				.findViewById(R.id.push_layout_categories);
		categoriesLayout.addView(categoryLayout);

		params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		return layout;
	}

	/**
	 * Pairs an "application.exit" event on leaving the foreground with an "application.launch"
	 * event on the next resume.
	 */
	private boolean trackLaunchAndExitEvents = false;

	@Override
	protected void onPause() {
		super.onPause();

		// Finishing through OK, Cancel or Back is not counted as leaving the application.
		if (!this.isFinishing()) {
			trackLaunchAndExitEvents = true;
			paused = true;
			AnalyticsQueue.put("application.exit", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (trackLaunchAndExitEvents) {
			AnalyticsQueue.put("application.launch", null);
			trackLaunchAndExitEvents = false;
		}
	}

	/**
	 * Writes the sound, vibrate and quiet-time flags; the interval is written only while quiet
	 * time is checked, so unchecking it leaves the stored interval unchanged.
	 */
	private void save() {
		AnalyticsQueue.put(
					wasShowed ? "notifications_settings.update" : "notifications_settings.register", null);
		boolean isQuietTimeEnabledInActivity = quietTimeEnabled.isChecked();
		prefs.setSoundEnabled(soundEnabled.isChecked());
		prefs.setVibrateEnabled(vibrateEnabled.isChecked());
		prefs.setQuietTimeEnabled(isQuietTimeEnabledInActivity);

		if (isQuietTimeEnabledInActivity) {
			// Builds today's date with the picked hour and minute, leaving seconds and
			// milliseconds from now; picking 22:30 at 14:05:17 yields today at 22:30:17.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, startTime.getCurrentHour());
			cal.set(Calendar.MINUTE, startTime.getCurrentMinute());
			Date startDate = cal.getTime();
			cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, endTime.getCurrentHour());
			cal.set(Calendar.MINUTE, endTime.getCurrentMinute());
			Date endDate = cal.getTime();
			prefs.setQuietTimeInterval(startDate, endDate);
		}
		subscribe();
	}

	/**
	 * Collects the ids of checked toggles into a sorted set and sends the same set to PushManager
	 * tags, the local database and the message connection, in that order; with nothing checked an
	 * empty set is still sent.
	 */
	private void subscribe() {
		if (subscriptionButtons != null) {
			TreeSet<String> tags = new TreeSet<String>();
			for (ToggleButton categoryButton : subscriptionButtons)
				if (categoryButton.isChecked())
					tags.add((String) categoryButton.getTag());

			PushManager.shared().setTags(tags);

			PushMessagingSQLiteHelper.getInstance().subscribeCategories(tags);

			PushMessageConnection.getInstance().subscribeCategories();
		}
	}

	/**
	 * Three states: never shown gives the registration text and a Register button; shown with an
	 * update gives the "categories updated" text and an Update button; otherwise the message is
	 * hidden and the button reads Update.
	 */
	private void setText(boolean wasShowed, boolean update) {
		messageView.setVisibility(View.VISIBLE);
		ok.setText(Config.getString(Defines.LANG, "label.update"));
		if (!wasShowed) {
			messageView
					.setText(Config.getString(Defines.LANG,
							"text.push_notification_registration"));
			ok.setText(Config.getString(Defines.LANG, "label.register"));
		} else if (update) {
			messageView.setText(Config.getString(Defines.LANG,
					"text.push_categories_updated"));
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * update parameters of application quiet time
	 * 
	 * from <number>:<number> to <number>:<number>
	 * 
	 * @param context
	 *            {@link Context} application context
	 */
	public static synchronized void updateQuietTime(Context context) {
		// Applies the configured window only until the "updated" flag is stored; the flag is
		// written only after both times parse, so a missing or malformed value is tried again on
		// the next call, and any exception is printed and ignored.
		SharedPreferences settings = context.getSharedPreferences(
				PUSH_MESSAGING_SLEEP_TIME_PREFERENCE_NAME, Context.MODE_PRIVATE);

		boolean updated = settings.getBoolean("updated", false);

		if (!updated) {
			try {
				String from = Config.getString("reader",
						"push_messaging.notifications.quiet_from");
				String to = Config.getString("reader",
						"push_messaging.notifications.quiet_to");

				// matches() requires the whole string to be digits, a colon and digits, so "22:00"
				// and "7:30" pass while "22:00 " or "22h00" do not.
				Pattern pattern = Pattern.compile("(\\d+):(\\d+)");

				Matcher matcher = pattern.matcher(from);
				if (matcher.matches()) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY,
							Integer.parseInt(matcher.group(1)));
					cal.set(Calendar.MINUTE,
							Integer.parseInt(matcher.group(2)));
					Date startDate = cal.getTime();
					matcher = pattern.matcher(to);
					if (matcher.matches()) {
						cal = Calendar.getInstance();
						cal.setTime(new Date());
						cal.set(Calendar.HOUR_OF_DAY,
								Integer.parseInt(matcher.group(1)));
						cal.set(Calendar.MINUTE,
								Integer.parseInt(matcher.group(2)));
						Date endDate = cal.getTime();
						PushPreferences prefs = PushManager.shared()
								.getPreferences();
						prefs.setQuietTimeEnabled(true);
						prefs.setQuietTimeInterval(startDate, endDate);
						// Recorded only here, so later calls leave the quiet time a user has
						// chosen untouched.
						settings.edit().putBoolean("updated", true).commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set under the shared lock so that isShowing sees the screen as open from creation until
		// disableActivity.
		synchronized (sync) {
			showing = true;
		}
		// Window features have to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// init also assigns layout itself; the returned value is the same view.
		layout = init();
		setContentView(layout);
		AnalyticsQueue.put("notifications_settings.view", null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rows are rebuilt before clearNewFlag runs, so the isNew values shown here are those read
		// before that call.
		updateCategories();
		PushMessagingSQLiteHelper.getInstance().clearNewFlag();
		// Posted with a 50 ms delay so the scroll happens after this callback returns and the rows
		// just added have been placed.
		layout.postDelayed(new Runnable() {
			public void run() {
				ScrollView scrollView = (ScrollView) layout
						.findViewById(R.id.push_scrollview);
				scrollView.scrollTo(0, 0);
			}
		}, 50);
	}

	/**
	 * Replaces all rows: for three categories it adds a row, a 1-pixel black divider, a row, a
	 * divider and a row, five children in total; a null or empty list clears the rows and leaves
	 * subscriptionButtons as it was.
	 */
	private void updateCategories() {
		categoryLayout.removeAllViews();
		ArrayList<PushCategory> categories = PushMessagingSQLiteHelper
				.getInstance().getAllCategories();
		if (categories != null && !categories.isEmpty()) {
			int n = categories.size();
			subscriptionButtons = new ToggleButton[n];
			for (int i = 0; i < n; i++) {

				if (i > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.weight = 1.0F;

					View horizontalSplitter = new View(this);
					horizontalSplitter.setBackgroundColor(Color.BLACK);

					params.height = 1;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;

					categoryLayout
							.addView(horizontalSplitter,
									params);
				}

				LinearLayout categoryLayoutItem = new LinearLayout(this);
				categoryLayoutItem.setOrientation(LinearLayout.HORIZONTAL);
				PushCategory category = categories.get(i);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0F;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;

				TextView labelTextView = new TextView(this);
				labelTextView.setTextColor(Color.BLACK);
				labelTextView.setSingleLine(false);

				// New categories get the localized "new" word in green in front of their label.
				if (category.isNew){
					labelTextView
						.setText(Html
								.fromHtml("<font color='#00ff00'>"
										+ Config.getString(Defines.LANG,
												"label.new")
										+ "</font> "
										+ category.label));
				}else{
					labelTextView
					.setText(category.label);
				}

				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

				categoryLayoutItem.addView(labelTextView, params);
				ToggleButton categoryButton = new ToggleButton(this);
				this.subscriptionButtons[i] = categoryButton;
				// subscribe casts this tag back to String when building the subscription set.
				categoryButton.setTag(category.id);
				categoryButton.setTextOff("OFF");
				categoryButton.setTextOn("ON");
				categoryButton.setChecked(category.subscribed);

				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				// Weight 0 keeps the toggle at its natural width while the label, with weight 1,
				// takes the remaining space.
				params.weight = 0F;

				categoryLayoutItem.addView(categoryButton, params);
				categoryLayout.addView(categoryLayoutItem);
			}

			categoryLayout.postInvalidate();
		}
	}

	/**
	 * Static, so it reflects any instance of this screen; always read and written under sync.
	 */
	private static boolean showing = false;
	private static final Object sync = new Object();

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shared exit path for OK, Cancel and Back; it sets Reader.afterResultIntent before finish.
	 */
	private void disableActivity() {
		synchronized (sync) {
			showing = false;
		}
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		Reader.afterResultIntent = true;
		// True only if the screen was sent to the background while open, in which case the message
		// download is started again on close.
		if (paused) {
			PushMessageConnection.getInstance().startDownload();
			paused = false;
		}
		finish();
	}

	public synchronized static boolean isShowing() {
		synchronized (sync) {
			return showing;
		}
	}

	@Override
	public void onClick(View v) {
		// Only OK saves; Cancel, the other button with this listener, closes without saving.
		if (v.getId() == R.id.push_preferences_ok)
			save();
		disableActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// The search key is consumed and does nothing.
		case KeyEvent.KEYCODE_SEARCH: {
			break;
		}
		// Back records a cancel event and closes without saving; returning true keeps the default
		// back handling from running.
		case KeyEvent.KEYCODE_BACK: {
			AnalyticsQueue.put("notifications_settings.cancel", null);
			disableActivity();
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		return;
	}
}
