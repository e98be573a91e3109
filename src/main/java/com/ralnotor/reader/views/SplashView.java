/*
 * Shows a full-screen splash image on black while a background thread waits for startup. When
 * startup is done, it swaps the activity's content to the controlled screen and leaves fullscreen
 * mode. The thread polls every 500 ms until registration is no longer required or has failed and
 * the reader is updated, and then until the reader is initialized. It pads the wait so the splash
 * shows for at least two seconds. The content swap is posted to the main handler because views may
 * only be changed on the UI thread.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;

/**
 * Splash View is shown at the start of the application
 *
 */
public class SplashView extends LinearLayout {
    /**
     * Poll interval in milliseconds for both waiting loops.
     */
    private static final int WAIT_FOR_REGISTRATION_TIME = 500;
    private ImageView splash;

    public SplashView(Context context) {
        super(context);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        setOrientation(VERTICAL);
        params.gravity = Gravity.CENTER;

        splash = new ImageView(context);
        splash.setImageResource(R.drawable.splash);
        addView(splash, params);

        setBackgroundColor(Color.BLACK);

        final long startSplash = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps waiting while registration is still required with no error, or while the
                // reader is not updated yet.
                while ((RegistrationView.isRegistrationRequiredForStartup() && !RegistrationView.isRegistrationError())
                        || !Reader.isUpdated()) {
                    try {
                        Thread.sleep(WAIT_FOR_REGISTRATION_TIME);
                    } catch (InterruptedException e) {
                    }
                }

                while (!Reader.isInitialized()) {
                    try {
                        Thread.sleep(WAIT_FOR_REGISTRATION_TIME);
                    } catch (InterruptedException e) {
                    }
                }

                // Display loading screen for a minimum of 2 seconds.
                long splashTime = 2000L - (System.currentTimeMillis() - startSplash);
                // Example: if 700 ms have passed, the thread sleeps 1300 ms more; after 2000 ms or
                // more it does not sleep.
                if (splashTime > 0) {
                    try {
                        Thread.sleep(splashTime);
                    } catch (InterruptedException e) {
                    }
                }

                Manager.getInstance().getContext().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Manager manager = Manager.getInstance();
                        // Replaces the splash with the screen from the view manager.
                        manager.getContext().setContentView(manager.getViewManager().getControlledScreen());
                        manager.getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        manager.getContext().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (splash != null) {
            // Clearing to 0 first makes the next call load the drawable again, instead of being
            // treated as unchanged.
            splash.setImageResource(0);
            splash.setImageResource(R.drawable.splash);
        }
    }

    /**
     * Drops the image; after this, onSizeChanged no longer reloads it because splash is null.
     */
    public void clear() {
        splash.setImageDrawable(null);
        splash = null;
    }
}
