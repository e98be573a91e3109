// Stand-in for the old AdMob SDK's com.google.ads.AdView: a plain grey box with the word "Ad".
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {

	private final AdSize[] adSizes;
	private final String adUnitId;
	private AdListener adListener;
	private AdRequest lastRequest;

	public AdView(Activity activity, AdSize[] adSizes, String adUnitId) {
		super(activity);
		this.adSizes = adSizes;
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** Shows a box of the first size (dp scaled by density) and posts onReceiveAd to the main looper. */
	public void loadAd(AdRequest request) {
		lastRequest = request;
		float density = getResources().getDisplayMetrics().density;
		TextView box = new TextView(getContext());
		box.setText("Ad");
		box.setTextColor(Color.WHITE);
		box.setBackgroundColor(Color.DKGRAY);
		box.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(Math.round(adSizes[0].getWidth() * density),
				Math.round(adSizes[0].getHeight() * density));
		params.addRule(CENTER_IN_PARENT);
		removeAllViews();
		addView(box, params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null)
					adListener.onReceiveAd(AdView.this);
			}
		});
	}

	/**
	 * True as soon as a load is asked for, unlike the SDK, which waits for an ad to arrive.
	 */
	public boolean isReady() {
		return lastRequest != null;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/** The request last given to {@link #loadAd}, or null. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}
}
