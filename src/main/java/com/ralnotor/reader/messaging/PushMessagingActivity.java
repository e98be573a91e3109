/*
 * Shows one stored push message, looked up by the id passed in the launching intent, as a
 * full-screen page with a banner ad underneath. The message HTML goes into a WebView, and the ad
 * view stays hidden until an ad arrives. Back and Search are swallowed, so only a tap on the
 * message or on Done closes it, always with RESULT_OK. Each display time is saved in shared
 * preferences so isTimeBlock can throttle later messages, and a static flag shared by all
 * instances tells isShowing whether a message is on screen.
 */
package com.ralnotor.reader.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Shows a single prestitial push message
 *
 */
public class PushMessagingActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key holding the message id; without it the activity finishes at once.
     */
    public static final String UID_FOR_PUSH_MESSAGE = "UID for Push Messages";
    public static final int PRESENTATION_END = 888;
    /**
     * Serves as both the preferences file name and the key of the stored timestamp.
     */
    private static final String LAST_TIME_OPTION_NAME = "pmsg_last_time";
    /**
     * Shared by every instance and guarded by sync; set to true once the message view is built and
     * to false in disableActivity.
     */
    private static boolean showing = false;
    private static final Object sync = new Object();

    private String messageId;
    private View view = null;
    private String messageTitle;
    /**
     * Set when the activity is paused without finishing, so the next onResume logs a launch event
     * to pair with the exit event.
     */
    private boolean trackLaunchAndExitEvents = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getIntent().getStringExtra(UID_FOR_PUSH_MESSAGE);
        // With no id there is nothing to load, so the activity returns RESULT_OK and closes.
        if (messageId == null) {
            disableActivity();
        } else {
            setMessageView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming these keys keeps the message on screen until the user taps it or presses Done.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Show message
     */
    private void setMessageView() {
        view = getLayoutInflater().inflate(R.layout.prestitial_msg_layout, null);
        view.setOnClickListener(this);
        view.setBackgroundColor(Color.BLACK);
        // Loaded from the local database by the id from the intent; its title is also sent as an
        // ad targeting tag.
        PushMessage message = PushMessagingSQLiteHelper.getInstance().readPrestitialMessage(messageId);
        messageTitle = message.title;

        Button done = (Button) view.findViewById(R.id.done);
        done.setOnClickListener(this);
        done.setText(Config.getString(Defines.LANG, "label.done"));
        WebView html = (WebView) view.findViewById(R.id.pushMessageWebView);
        // The stored message HTML is rendered with an empty base URL and UTF-8 encoding.
        html.loadDataWithBaseURL("", message.getHtml(), "text/html", "UTF-8", null);

        synchronized (sync) {
            showing = true;
        }
        SharedPreferences prefs = Manager.getInstance().getApplicationContext().getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
        // commit writes the current time in milliseconds synchronously, so a later isTimeBlock
        // check already sees this display.
        prefs.edit().putLong(LAST_TIME_OPTION_NAME, System.currentTimeMillis()).commit();
        showAd();
        setContentView(view);
    }

    /**
     * Show ad banner, made visible once an ad is received
     */
    private void showAd() {
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.adLayout);
        // The ad unit is the configured prefix with "message" appended.
        String adUnit = Config.getString("reader", "google_ads.ad_unit_prefix") + "message";
        com.google.ads.AdSize sizes[] = getSizes("banner");
        final com.google.ads.AdView adView = new AdsMediator.RALNOTORAdView(this, sizes, adUnit);
        // Stays GONE unless onReceiveAd fires, so a failed load leaves no blank space in the
        // layout.
        adView.setVisibility(View.GONE);
        adView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        adLayout.addView(adView);
        HashMap<String, Object> tags = new HashMap<String, Object>();
        tags.put("mid", messageId);
        tags.put("lbl", messageTitle);
        // Targeting tags: message id, message title and prm=1; AdsMediator may add user attributes
        // to the same map.
        tags.put("prm", 1);
        AdsMediator.getUserAtrributes(tags);
        AdRequest request = new AdRequest();
        // Network extras are attached only when there is at least one tag to send.
        if (!tags.isEmpty()) {
            AdsMediator.escapeTags(tags);
            AdMobAdapterExtras extras = new AdMobAdapterExtras();
            extras.setExtras(tags);
            request.setNetworkExtras(extras);
        }
        adView.setAdListener(new AdListener() {
            public void onReceiveAd(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }
            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
            }
            public void onDismissScreen(Ad ad) {
            }
            public void onLeaveApplication(Ad ad) {
            }
            public void onPresentScreen(Ad ad) {
            }
        });
        adView.loadAd(request);
    }

    /**
     * Ad sizes for the current device type
     *
     * @param type - ad type, e.g. "banner"
     * @return array of possible ad sizes
     */
    private com.google.ads.AdSize[] getSizes(String type) {
        // Config key is "google_ads.<type>.sizes.<device type>", and each entry has the form
        // WIDTHxHEIGHT; for example "320x50" splits into 320 and 50 and becomes AdSize(320, 50).
        // An entry without an "x" or with non-numeric parts throws.
        JSONArray sizes = Config.getArray("reader", String.format("google_ads.%s.sizes.%s", type, Utils.getDeviceType()));
        int sz = sizes.length();
        com.google.ads.AdSize list[] = new com.google.ads.AdSize[sz];
        for (int i = 0; i < sz; i++) {
            String size[] = sizes.optString(i).split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            list[i] = new com.google.ads.AdSize(width, height);
        }
        return list;
    }

    /**
     * On click on the message or the "done" button
     * @param v - view
     */
    public void onClick(View v) {
        // Registered on both the whole message view and the Done button, so any tap dismisses the
        // message.
        disableActivity();
    }

    /**
     * Activity cleanup
     */
    private void disableActivity() {
        synchronized (sync) {
            showing = false;
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @return true if we are showing prestitial
     */
    public static synchronized boolean isShowing() {
        synchronized (sync) {
            return showing;
        }
    }

    /**
     * We are showing only one message per specified time interval
     * @return true if we should not show any prestitials
     */
    public static boolean isTimeBlock() {
        boolean result = false;
        // Interval in seconds; 0 turns throttling off. Example: an interval of 600 gives 600000
        // ms, so after a display at time T, prestitials are blocked while now < T + 600000. With
        // no stored time the default is 0, so there is no block.
        int blockTime = Config.getInt("reader", "push_messaging.prestitial_interval");
        if (blockTime != 0) {
            SharedPreferences prefs = Manager.getInstance().getApplicationContext().getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                long timeBlockValue = blockTime * 1000L;
                if (System.currentTimeMillis() - timeBlockValue < prefs.getLong(LAST_TIME_OPTION_NAME, 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Not finishing here means the activity is being left for another app or screen rather
        // than dismissed, so this counts as an application exit.
        if (!isFinishing()) {
            trackLaunchAndExitEvents = true;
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
