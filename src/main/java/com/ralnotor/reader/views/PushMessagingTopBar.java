/*
 * Draws the inbox's top bar: a centred single-line title and, in message mode, up and down buttons
 * at its right edge. Measuring sizes the bar to the taller of the buttons and the title, takes the
 * buttons' widths from the title's space only while they are visible, and then builds a glossy
 * background at the screen width. Layout puts down at the right edge and up to its left, and
 * centres the title on the whole bar unless that would run into the buttons. A new bar starts in
 * inbox mode with both buttons disabled.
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
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.ImageCache;
import com.ralnotor.reader.utils.TypeFaceHelper;

/**
 * Top bar of the push-message inbox: the title, and in message mode the up and down buttons.
 */
public class PushMessagingTopBar extends ViewGroup {

    /**
     * View mode showing one message, with the up and down buttons.
     */
    private static final int MODE_MESSAGE = 1;

    private final TextView titleView;
    private final ImageButton upButton;
    private final ImageButton downButton;

    /**
     * @param listener gets the clicks of the up (tag 1) and down (tag 0) buttons
     */
    public PushMessagingTopBar(Context context, View.OnClickListener listener) {
        super(context);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setShadowLayer(2, 1, 1, 0xFF333333);

        final Typeface tf = TypeFaceHelper.getTypeFace();
        if (tf != null) {
            titleView.setTypeface(tf);
        }

        upButton = new ImageButton(context);
        upButton.setTag(1);
        upButton.setContentDescription("Up"); //$NON-NLS-1$
        upButton.setOnClickListener(listener);

        downButton = new ImageButton(context);
        downButton.setTag(0);
        downButton.setContentDescription("Down"); //$NON-NLS-1$
        downButton.setOnClickListener(listener);

        // Both setters also set a drawable, so each button has a background before its first
        // measure.
        setUpEnabled(false);
        setDownEnabled(false);
        setViewMode(0);

        addView(titleView);
        addView(upButton);
        addView(downButton);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // This only sets a provisional size, which the setMeasuredDimension call below overwrites.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The buttons set the bar height in both modes, so the bar keeps its height in the inbox.
        upButton.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
        downButton.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
        // The buttons are measured even while invisible, so the bar keeps the same height in both
        // modes.
        int newHeight = Math.max(upButton.getMeasuredHeight(), downButton.getMeasuredHeight());

        // The title's room comes from the view manager's width, not from widthMeasureSpec. For
        // example, a width of 480 with two visible 60-pixel buttons leaves 360, given to the title
        // as AT_MOST.
        int horizontalSpaceAvaliable = Manager.getInstance().getViewManager().getWidth();
        if (upButton.getVisibility() == View.VISIBLE) {
            horizontalSpaceAvaliable -= upButton.getMeasuredWidth() + downButton.getMeasuredWidth();
        }

        int newWidth = MeasureSpec.makeMeasureSpec(horizontalSpaceAvaliable, MeasureSpec.AT_MOST);
        titleView.measure(newWidth, heightMeasureSpec);
        // A title taller than the buttons makes the bar grow to fit it.
        if (titleView.getMeasuredHeight() > newHeight) {
            newHeight = titleView.getMeasuredHeight();
        }

        // The width is the size from the spec in every spec mode; only the height is worked out
        // here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), newHeight);

        // The background is built only once both the height and the screen width are known to be
        // above zero. It spans the full screen width, not the bar's own width.
        if (newHeight > 0 && Manager.getInstance().getScreenWidth() > 0) {
            final int color = Config.getColor("content", "nav_bar.background_color"); //$NON-NLS-1$
            int width = Manager.getInstance().getScreenWidth();
            setBackgroundDrawable(ImageCache.getInstance().getGlossyBackground(color, width, newHeight));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        // Children are laid out in the bar's own coordinates, so only its width and height matter.
        final int barWidth = r - l;
        final int barHeight = b - t;

        // Down sits at the right edge and up to its left.
        int buttonsLeft = barWidth;
        if (upButton.getVisibility() == View.VISIBLE) {
            int width = downButton.getMeasuredWidth();
            int height = downButton.getMeasuredHeight();
            // Subtraction binds tighter than the shift, so this is (barHeight - height) / 2. A
            // 56-pixel bar with a 48-pixel button gives a top of 4.
            int top = barHeight - height >> 1;
            downButton.layout(buttonsLeft - width, top, buttonsLeft, top + height);
            buttonsLeft -= width;

            width = upButton.getMeasuredWidth();
            height = upButton.getMeasuredHeight();
            top = barHeight - height >> 1;
            upButton.layout(buttonsLeft - width, top, buttonsLeft, top + height);
            buttonsLeft -= width;
        } else {
            // Hidden buttons get an empty frame and buttonsLeft stays at barWidth, so the title
            // can use the whole bar.
            upButton.layout(0, 0, 0, 0);
            downButton.layout(0, 0, 0, 0);
        }

        // The title is centred on the whole bar and kept left of the buttons.
        int width = titleView.getMeasuredWidth();
        // Example: on a 480 bar, a 200-wide title starts at 140 and ends at 340. A 300-wide title
        // would start at 90 and end at 390; with the buttons at 360 it moves to max(0, 360 - 300)
        // = 60.
        int left = (barWidth - width) >> 1;
        if (left + width > buttonsLeft) {
            left = Math.max(0, buttonsLeft - width);
        }
        int height = titleView.getMeasuredHeight();
        int top = barHeight - height >> 1;
        // The right edge is cut at buttonsLeft for a title still wider than the space left of the
        // buttons.
        titleView.layout(left, top, Math.min(left + width, buttonsLeft), top + height);
    }

    /**
     * The text is parsed as HTML, so markup in the title is shown styled; null clears the title.
     */
    public void setTitle(String string) {
        if (string != null) {
            titleView.setText(Html.fromHtml(string));
        } else {
            titleView.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * @param mode MODE_MESSAGE (1) shows the up and down buttons, any other mode (0, the inbox)
     *            hides them
     */
    public void setViewMode(int mode) {
        // Only mode 1 shows the buttons. INVISIBLE keeps them measured, so they still set the bar
        // height, while measure and layout give them no width unless they are VISIBLE.
        int visibility = mode == MODE_MESSAGE ? View.VISIBLE : View.INVISIBLE;
        upButton.setVisibility(visibility);
        downButton.setVisibility(visibility);
    }

    /**
     * The enabled state and the drawable always change together, so a disabled button also looks
     * disabled.
     */
    public void setUpEnabled(boolean enabled) {
        upButton.setEnabled(enabled);
        upButton.setBackgroundDrawable(getResources().getDrawable(enabled ? R.drawable.up : R.drawable.up_disabled));
    }

    public void setDownEnabled(boolean enabled) {
        downButton.setEnabled(enabled);
        downButton.setBackgroundDrawable(getResources().getDrawable(enabled ? R.drawable.down : R.drawable.down_disabled));
    }
}
