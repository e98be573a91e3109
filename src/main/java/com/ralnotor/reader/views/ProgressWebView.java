package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;

import java.io.InputStream;

/**
 * Web view for remote pages. It draws the msgload.gif animation in its centre until
 * cancelProgressBar(), and keeps the load progress (0-100) as an Integer tag, which
 * HTMLMediator.HTMLController reads to let links through while a page is loading.
 */
public class ProgressWebView extends RALNOTORWebView implements TheTimerListener {

	/** Null if the animation could not be loaded; the view then works without it. */
	private Movie movie;
	private long movieStart;
	private boolean loading = true;

	public ProgressWebView(Context context) {
		super(context);
		try {
			InputStream is = context.getAssets().open("msgload.gif");
			movie = Movie.decodeStream(is);
		} catch (Exception e) {
		}
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress is kept as an Integer tag for HTMLMediator.HTMLController.
				view.setTag(newProgress);
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (loading && movie != null) {
			long now = SystemClock.uptimeMillis();
			// The first frame drawn starts the animation clock.
			if (movieStart == 0) {
				movieStart = now;
			}
			int dur = movie.duration();
			// An animation that reports no duration loops over 10 s, which also avoids a modulo by
			// zero.
			if (dur == 0) {
				dur = 10000;
			}
			// The time within the loop: 2500 ms elapsed with a 1000 ms duration gives 500.
			movie.setTime((int) ((now - movieStart) % dur));
			// The canvas is in page coordinates, so the scroll offset keeps the animation centred.
			movie.draw(canvas, getScrollX() + (getWidth() - movie.width()) / 2,
					getScrollY() + (getHeight() - movie.height()) / 2);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// The timer runs only while the animation shows; after cancelProgressBar a new attach does
		// not register it again.
		if (loading && movie != null) {
			TheTimer.getInstance().registerListener(this, 100l);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		TheTimer.getInstance().unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void theTimeHasCome(TheTimerInfo timer) {
		// postInvalidate can be called from any thread, so the timer's thread does not matter.
		postInvalidate();
		timer.setInterval(100l);
	}

	public void cancelProgressBar() {
		loading = false;
		TheTimer.getInstance().unregisterListener(this);
		// One more redraw clears the last animation frame.
		postInvalidate();
	}
}
