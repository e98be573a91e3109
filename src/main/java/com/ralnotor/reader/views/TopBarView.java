/*
 * Builds the navigation bar: a logo button on the left, a centred single-line title, and a
 * footnotes button on the right, over a glossy background sized to the bar. onMeasure wraps the
 * buttons to their content and gives the title the view manager width they leave. It also records
 * the footnotes button width in Manager. onLayout then centres the title and clips it between the
 * buttons. Tapping the logo logs a home event and jumps to the configured default link. The
 * footnotes button uses whatever listener the caller sets.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnotor.reader.R;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.ImageCache;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

/**
 * Implements Custom Top Bar View used on every screen
 */
public class TopBarView extends ViewGroup implements View.OnClickListener {

    private final ImageButton logoView;
    private final TextView titleView;
    private final ImageButton footnotesButton;

    public TopBarView(Context context) {
        super(context);

        logoView = new ImageButton(context);
        // The logo image is set as the button's background.
        logoView.setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar_icon));
        logoView.setOnClickListener(this);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Dark shadow offset one pixel right and down under the white title text.
        titleView.setShadowLayer(2, 1, 1, 0xFF333333);

        final Typeface tf = TypeFaceHelper.getTypeFace();
        if (tf != null) {
            titleView.setTypeface(tf);
        }

        footnotesButton = new ImageButton(context);
        footnotesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.topbar_footnotes));

        addView(logoView);
        addView(titleView);
        addView(footnotesButton);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The size set here is overwritten by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newHeight = 0;

        logoView.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
        footnotesButton.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);

        // The bar height is the taller of the two buttons; the footnotes button counts only when
        // it is visible.
        if (logoView.getMeasuredHeight() > newHeight) {
            newHeight = logoView.getMeasuredHeight();
        }

        // Publishes the footnotes button width to Manager.
        Manager.getInstance().setButtonSize(footnotesButton.getMeasuredWidth());

        int horizontalSpaceAvaliable = Manager.getInstance().getViewManager().getWidth();
        // The title's room is the view manager width minus the buttons; e.g. 480 - 60 - 60 leaves
        // at most 360.
        horizontalSpaceAvaliable -= logoView.getMeasuredWidth();

        // An invisible footnotes button frees its width for the title.
        if (footnotesButton.getVisibility() == View.VISIBLE) {
            horizontalSpaceAvaliable -= footnotesButton.getMeasuredWidth();
            if (footnotesButton.getMeasuredHeight() > newHeight) {
                newHeight = footnotesButton.getMeasuredHeight();
            }
        }

        int newWidth = MeasureSpec.makeMeasureSpec(horizontalSpaceAvaliable, MeasureSpec.AT_MOST);
        titleView.measure(newWidth, heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), newHeight);

        // The background is rebuilt on each measure once the height and screen width are known; it
        // uses the screen width, not the bar's.
        if (newHeight > 0 && Manager.getInstance().getScreenWidth() > 0) {
            final int color = Config.getColor("content", "nav_bar.background_color"); //$NON-NLS-1$
            int width = Manager.getInstance().getScreenWidth();
            setBackgroundDrawable(ImageCache.getInstance().getGlossyBackground(color, width, newHeight));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        final int barWidth = r - l;
        final int barHeight = b - t;

        int logoViewWidth = logoView.getMeasuredWidth();
        int footnotesButtonWidth = footnotesButton.getMeasuredWidth();
        int height = logoView.getMeasuredHeight();
        // center vertically
        int right = logoViewWidth;
        int bottom = barHeight;
        // Shift binds looser than minus, so the top is (barHeight - height) / 2 and the bottom
        // is the full bar height.
        logoView.layout(0, barHeight - height >> 1, right, bottom);

        // Only a visible footnotes button is placed, right-aligned inside the right padding and
        // centred vertically.
        if (footnotesButton.getVisibility() == View.VISIBLE) {
            height = footnotesButton.getMeasuredHeight();
            right = barWidth - getPaddingRight();
            final int left = right - footnotesButtonWidth;
            final int top = barHeight - height >> 1;
            bottom = top + height;
            footnotesButton.layout(left, top, right, bottom);
        } else {
            // A zero width lets the title run to the right edge.
            footnotesButtonWidth = 0;
            footnotesButton.layout(0, 0, 0, 0);
        }

        // Example: bar 480, title 300 gives left 90, raised to 100 behind a 100-wide logo, and
        // right 400.
        int left = (barWidth - titleView.getMeasuredWidth()) >> 1;
        if (left < logoViewWidth) {
            left = logoViewWidth;
        }
        right = left + titleView.getMeasuredWidth();
        height = titleView.getMeasuredHeight();

        // The right edge is clipped at the footnotes button; e.g. with a 60-wide button, a right
        // edge of 480 becomes 420.
        right = right < (barWidth - footnotesButtonWidth) ? right : barWidth - footnotesButtonWidth;
        // The bottom reuses bottom, which is the footnotes button's bottom when it is visible and
        // the bar height otherwise.
        titleView.layout(left, barHeight - height >> 1, right, bottom);

    }

    public void setTitle(String string) {
        if (string != null) {
            titleView.setText(Html.fromHtml(string));
        } else {
            titleView.setText(""); //$NON-NLS-1$
        }
    }

    public void setFootnotesButtonEnabled(boolean enabled) {
        // INVISIBLE keeps the button as a child, but measure and layout treat it as absent.
        footnotesButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFootnotesButtonListener(OnClickListener listener) {
        footnotesButton.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        // Handles logo taps only, since this listener is set on the logo alone.
        final JumpLink defaultLink = Config.getDefaultLink();
        AnalyticsQueue.put("navigation_bar.home", null); //$NON-NLS-1$
        Manager.getInstance().jump(defaultLink);
    }
}
