/*
 * Shows a bar that reports the state of push message downloads. While the connection runs, the bar
 * shows an "updating" text with an animated GIF beside it. Afterwards it shows how many messages
 * arrived, then slides down out of view. onMeasure polls PushMessageConnection on every pass to
 * pick the state. onLayout centres the label and places the GIF, and draw advances the GIF frame
 * from the uptime clock. While attached, a shared timer requests a repaint every 100 ms. A
 * one-shot java.util.Timer task starts the slide-out animation. When the animation ends, the count
 * is reset to -1 and a relayout is posted, so the bar measures to zero size once the connection
 * also reports no count.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implement Push Messaging Update Indicator. Behavior is configurable and is
 * controlled by 'reader->push_messaging' variables in {@link Config} class.
 */
class PushMessagingUpdatingBar extends ViewGroup implements TheTimerListener, Animation.AnimationListener {
    private final TextView label;
    /**
     * Last message count shown: -1 means there is nothing to show, and Integer.MAX_VALUE selects
     * the internet-unavailable text in startTimer.
     */
    private int added = -1;
    private TranslateAnimation scrollAnim;
    /**
     * GIF decoded from the msgload.gif asset; it stays null if the asset cannot be opened or
     * decoded, and the bar then shows text only.
     */
    private Movie movie;
    /**
     * Where draw paints the GIF; onLayout sets both offsets to -1 to hide it, and draw skips the
     * GIF on any negative value.
     */
    private int movieOffsetX;
    private int movieOffsetY;
    /**
     * Uptime of the first drawn GIF frame; 0 means animation has not started yet, and frame times
     * are counted from this value.
     */
    private long movieStart;
    private AlertDialog errorDialog;

    PushMessagingUpdatingBar(Context context) {
        super(context);
        this.label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(false);
        // The configured text colour replaces the white set above.
        label.setTextColor(Utils.parseColor(Config.getString("reader", "push_messaging.update_indicator.text_color")));
        label.setPadding(5, 5, 5, 5);
        addView(label);
        setBackgroundColor(Utils.parseColor(Config
                .getString("reader", "push_messaging.update_indicator.background_color")));
        init();
    }

    private void init() {

        try {
            Manager manager = Manager.getInstance();
            // Any failure to open or decode the asset is swallowed, leaving movie null.
            InputStream is = manager.getContext().getAssets().open("msgload.gif");
            try {
                movie = Movie.decodeStream(is);
            } finally {
                // The stream is closed whether or not decoding succeeds.
                is.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (movie != null && movieOffsetX >= 0 && movieOffsetY >= 0) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) { // first time
                movieStart = now;
            }
            int dur = movie.duration();
            // A GIF without timing reports a duration of 0; a 10000 ms cycle is used instead, so
            // the modulo below never divides by zero.
            if (dur == 0) {
                dur = 10000;
            }
            // Example: movieStart 1000, now 13500, duration 5000 gives (12500 % 5000) = frame time
            // 2500.
            int relTime = (int) ((now - movieStart) % dur);
            movie.setTime(relTime);
            movie.draw(canvas, movieOffsetX, movieOffsetY);
            // Asking for another draw straight away keeps the GIF moving on every frame for as
            // long as it is drawn.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The error check runs on every measure pass; the dialog is shown from the main handler
        // and reused once it has been built.
        displayErrorDialog();

        int newHeight;
        // The label may be as wide as the view manager, whatever width the parent spec allows.
        int newWidth = MeasureSpec.makeMeasureSpec(Manager.getInstance().getViewManager().getWidth(),
                MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        label.measure(newWidth, heightMeasureSpec);
        newHeight = label.getMeasuredHeight();

        // While downloading, the label shows the "updating" text and the bar takes the taller of
        // the label and the GIF.
        if (PushMessageConnection.getInstance().isRunning()) {

            label.setText(Config.getString(Defines.LANG, "text.updating"));
            label.measure(newWidth, heightMeasureSpec);
            newHeight = label.getMeasuredHeight();
            if (movie != null && movie.height() > newHeight) {
                newHeight = movie.height();
            }
        } else {
            // A non-negative count from the connection replaces the cached one, rebuilds the
            // result text and schedules the hide task.
            int local = PushMessageConnection.getInstance().getAdded();
            if (added >= 0 || local >= 0) {

                if (local >= 0) {
                    added = local;

                    startTimer();
                    label.measure(newWidth, heightMeasureSpec);
                    newHeight = label.getMeasuredHeight();
                }
            } else {

                // Nothing running and no count known: the bar takes no space at all.
                setMeasuredDimension(0, 0);
                return;
            }
        }
        // The bar takes the full width offered and only the height it needs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), newHeight);
    }

    /**
     * If push messaging service returned any errors - displays an alert dialog to the user
     */
    private void displayErrorDialog() {
        if (PushMessageConnection.getInstance().isError()) {
            Manager.getInstance().getContext().handler.post(new Runnable() {

                @Override
                public void run() {
                    String errorMessage = Config.getString(Defines.LANG, "error.push_updates"); //$NON-NLS-1$

                    // The dialog is built once and shown again on later errors.
                    if (errorDialog == null) {
                        errorDialog = AlertFactory.getFactory(Manager.getInstance().getContext()).setMessage(errorMessage)
                                .setPositiveButton(Config.getString(Defines.LANG, "label.ok"), null).create(); //$NON-NLS-1$
                    }
                    errorDialog.show();

                }

            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The label is placed only while there is something to show; otherwise it is laid out at
        // zero size.
        if (added >= 0 || PushMessageConnection.getInstance().isRunning()) {

            int barWidth = r - l;
            int barHeight = b - t;
            int width = label.getMeasuredWidth();
            int height = label.getMeasuredHeight();
            // Shift binds looser than minus, so this is (barWidth - width) / 2; e.g. 480 and 200
            // give 140.
            int left = barWidth - width >> 1;
            int top = barHeight - height >> 1;
            if (movie != null && PushMessageConnection.getInstance().isRunning()) {
                // The GIF starts half its width left of the centred label, and the label moves
                // right by the same half. For example, left 140 with a 40-wide GIF puts the GIF at
                // 120 and the label at 160.
                movieOffsetX = left - (movie.width() >> 1);
                movieOffsetY = barHeight - movie.height() >> 1;
                left += movie.width() >> 1;
            } else {
                // -1 tells draw not to paint the GIF.
                movieOffsetY = movieOffsetX = -1;
            }
            label.layout(left, top, left + width, top + height);
        } else {
            label.layout(0, 0, 0, 0);
        }
    }

    /**
     * HTML markup in the title is rendered; null clears the label.
     */
    public void setTitle(String title) {
        if (title != null) {
            label.setText(Html.fromHtml(title));
        } else {
            label.setText(""); //$NON-NLS-1$
        }
    }

    @Override
    protected void onAttachedToWindow() {
        if (movie != null) {
            // Repaint ticks are registered only when there is a GIF to animate.
            TheTimer.getInstance().registerListener(this, 100l);
        }
        // Re-layout if attached to the screen
        // during the download
        if (PushMessageConnection.getInstance().isRunning()) {
            // If the bar attaches mid-download, the screen is laid out again so the bar gets its
            // size.
            Manager.getInstance().getViewManager().layoutViews();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repaint ticks when the bar leaves the window.
        cancelProgressBar();
        super.onDetachedFromWindow();
    }

    @Override
    public void theTimeHasCome(TheTimerInfo timer) {
        postInvalidate();
        // Sets the next tick back to 100 ms after each repaint request.
        timer.setInterval(100l);
    }

    private void cancelProgressBar() {
        TheTimer.getInstance().unregisterListener(this);
        postInvalidate();
    }

    private void startTimer() {
        if (added >= 0) {
            String text;
            // Integer.MAX_VALUE is a marker for "no connection" rather than a real count.
            if (added == Integer.MAX_VALUE) {
                text = Config.getString(Defines.LANG, "text.push_message_internet_unavailable");
            } else {
                text = Config.getString(Defines.LANG, "text.push_messages_downloaded");
                if (added == 0) {
                    // NUM_MESSAGES in the template is replaced by the count plus a word; e.g. 3
                    // gives "3 " followed by the label.new_messages text, and only 1 uses the
                    // singular label.
                    text = text.replace("NUM_MESSAGES", "0 " + Config.getString(Defines.LANG, "label.new_messages"));
                } else if (added == 1) {
                    text = text.replace("NUM_MESSAGES", "1 " + Config.getString(Defines.LANG, "label.new_message"));
                } else {
                    text = text.replace("NUM_MESSAGES",
                            added + " " + Config.getString(Defines.LANG, "label.new_messages"));
                }
            }
            label.setText(text);
        }
        // Every call schedules a new one-shot task on its own Timer thread, which ends after it.
        new CancelLabelTask().start();
    }

    /**
     * Stops the GIF ticks and posts a relayout, so the next measure switches from the updating
     * text to the result.
     */
    void downloadFinished() {
        cancelProgressBar();
        Manager.getInstance().getContext().handler.post(new Runnable() {
            @Override
            public void run() {
                Manager.getInstance().getViewManager().layoutViews();
            }
        });
    }

    void downloadStarted() {
        // Relayout is requested only if the bar is currently shown.
        if (isShown()) {
            Manager.getInstance().getContext().handler.post(new Runnable() {
                @Override
                public void run() {
                    Manager.getInstance().getViewManager().layoutViews();
                }
            });
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing the count lets the posted relayout collapse the bar, unless the connection
        // still reports a count.
        added = -1;
        Manager.getInstance().getContext().handler.post(new Runnable() {
            @Override
            public void run() {
                Manager.getInstance().getViewManager().layoutViews();
            }
        });
        this.scrollAnim = null;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Hides the result text after a configured delay by sliding the bar down by its own height
     * over 250 ms; each task owns its Timer because a TimerTask can be scheduled only once.
     */
    private final class CancelLabelTask extends TimerTask {
        private java.util.Timer timer = new Timer();

        public void start() {
            // The config value is in seconds; e.g. 5 gives a delay of 5000 ms.
            timer.schedule(this, Config.getInt("reader", "push_messaging.indicator_timeout") * 1000); //$NON-NLS-1$
        }

        @Override
        public void run() {
            // One shot: ending the Timer here lets its thread end.
            timer.cancel();
            // The animation is built and started on the main handler, because run executes on the
            // Timer's thread.
            Manager.getInstance().getContext().handler.post(new Runnable() {
                @Override
                public void run() {
                    // Moves from y 0 to y equal to the bar's measured height, i.e. down out of its
                    // own area.
                    scrollAnim = new TranslateAnimation(0, 0, 0, getMeasuredHeight());
                    scrollAnim.setDuration(250);
                    scrollAnim.setAnimationListener(PushMessagingUpdatingBar.this);
                    postInvalidate();
                    startAnimation(scrollAnim);
                }
            });

        }

    }
}
