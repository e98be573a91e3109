/*
 * Places child views at absolute rectangles stored per view and can slide them in from the right
 * or the left when a layout follows a transition request. addView records each view's top-left and
 * bottom-right points and its transition flag; onMeasure and onLayout read those maps, and clear
 * drops views that a given table does not name. The enable and direction flags last for a single
 * onLayout, which resets both at its end. A single popup view, when set, covers the area from the
 * ViewManager's expand-view top down and is kept in front.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.ViewManager;
import com.ralnotor.reader.ui.components.ViewPosition;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AppScreen extends ViewGroup implements Animation.AnimationListener {
    /**
     * Together with the two maps below this is keyed by view, holding the top-left corner, the
     * bottom-right corner and the transition flag; every add and remove touches all three, so they
     * hold the same keys.
     */
    private final Hashtable<View, Point> tlViews = new Hashtable<View, Point>();
    private final Hashtable<View, Point> brViews = new Hashtable<View, Point>();
    private final Hashtable<View, Boolean> useTransition = new Hashtable<View, Boolean>();

    private Animation animFromRight = null;
    private Animation animFromLeft = null;

    /**
     * True from an add made while transitions are enabled until a slide animation ends; callers
     * read it through getAnimationStatus.
     */
    private boolean animationStatus;
    private boolean isAnimFromLeft = false;
    private boolean isTransitionEnabled;

    private View popup = null;

    private final ViewManager manager;

    public AppScreen(Context context, ViewManager manager) {
        super(context);
        this.manager = manager;
    }

    public synchronized void addView(View view, Point tl, Point br,
                                     boolean transition) {
        tlViews.put(view, tl);
        brViews.put(view, br);
        useTransition.put(view, transition);

        // Turns the status on only when transitions are enabled now and requested for this view;
        // nothing here turns it off.
        animationStatus |= isTransitionEnabled & transition;

        // A view that is already attached is not added twice; re-adding it only replaces its
        // rectangle and flag.
        if (view.getParent() == null)
            super.addView(view);
    }

    public synchronized void addView(View view, Point tl, Point br, int width,
                                     int height, boolean transition) {
        tlViews.put(view, tl);
        brViews.put(view, br);
        useTransition.put(view, transition);

        animationStatus |= isTransitionEnabled & transition;

        LayoutParams params = new LayoutParams(width, height);

        view.setLayoutParams(params);

        // This resolves to ViewGroup.addView(View), which is not overridden, so the child is
        // attached without touching the maps again.
        if (view.getParent() == null)
            addView(view);
    }

    private Animation getAnimFromRight() {
        if (animFromRight == null) {
            // Starts one full own width to the right and slides into place in 250 ms; the instance
            // is created once and shared by every view.
            animFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0);

            animFromRight.setDuration(250);
            animFromRight.setAnimationListener(this);
        }

        return animFromRight;
    }

    private Animation getAnimFromLeft() {
        if (animFromLeft == null) {
            animFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0);

            animFromLeft.setDuration(250);
            animFromLeft.setAnimationListener(this);
        }

        return animFromLeft;
    }

    private void transition(boolean use, View view) {
        if (use && isTransitionEnabled) {
            if (isAnimFromLeft)
                view.startAnimation(getAnimFromLeft());
            else
                view.startAnimation(getAnimFromRight());
        }

        return;
    }

    /**
     * Lasts until the next onLayout finishes, which clears the flag.
     */
    public void enableTransitionOnce() {
        isTransitionEnabled = true;
    }

    public void enableAnimFromLeftOnce() {
        isAnimFromLeft = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children first get the parent's specs, then mapped views are measured again at most
        // their rectangle, so tl (0,100) and br (480,900) allow 480 by 800.
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Enumeration<View> keys = tlViews.keys();

        while (keys.hasMoreElements()) {
            View view = keys.nextElement();

            Point tl = tlViews.get(view);
            Point br = brViews.get(view);

            int ll = tl.x;
            int tt = tl.y;
            int rr = br.x;
            int bb = br.y;

            view.measure(MeasureSpec.makeMeasureSpec(rr - ll,
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(bb - tt,
                    MeasureSpec.AT_MOST));
        }

        if ((popup != null) && (popup.getParent() != null))
            popup.measure(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reports the new size to Manager, then has the ViewManager place the views again.
        Manager.getInstance().sizeChanged(w, h);
        manager.layoutViews();
    }

    public void clear(Hashtable<View, ViewPosition> animatedViews) {
        // Null clears everything, the popup child included; the popup field stays set, so the next
        // onLayout attaches it again.
        if (animatedViews == null) {
            tlViews.clear();
            brViews.clear();
            useTransition.clear();

            removeAllViews();
        } else {
            // Views missing from animatedViews are gathered first and removed afterwards, so the
            // maps are not changed while being enumerated.
            ArrayList<View> toDelete = new ArrayList<View>();

            Enumeration<View> keys = tlViews.keys();

            while (keys.hasMoreElements()) {
                View view = keys.nextElement();

                if (animatedViews.get(view) == null)
                    toDelete.add(view);
            }

            for (int i = 0, n = toDelete.size(); i < n; i++) {
                View view = toDelete.get(i);

                tlViews.remove(view);
                brViews.remove(view);
                useTransition.remove(view);

                removeView(view);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Enumeration<View> keys = tlViews.keys();

        while (keys.hasMoreElements()) {
            View view = keys.nextElement();

            Point tl = tlViews.get(view);
            Point br = brViews.get(view);

            int ll = tl.x;
            int tt = tl.y;
            int rr = br.x;
            int bb = br.y;

            boolean use = useTransition.get(view);
            transition(use, view);

            // Layout ignores the measured size and gives each view exactly its stored rectangle.
            view.layout(ll, tt, rr, bb);
        }

        if (popup != null) {
            if (popup.getParent() == null)
                addView(popup);

            // Laid out after the mapped views and brought to the front so it draws above them.
            popup.layout(0, manager.getExpandViewTopCoordinate(), getWidth(),
                    getHeight());
            popup.bringToFront();
        }

        // Clearing both flags here limits enableTransitionOnce and enableAnimFromLeftOnce to one
        // layout pass.
        isTransitionEnabled = false;
        isAnimFromLeft = false;
    }

    public synchronized void onAnimationEnd(Animation animation) {
        animationStatus = false;
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public boolean getAnimationStatus() {
        return animationStatus;
    }

    public void setEnableTransition(boolean enable) {
        this.isTransitionEnabled = enable;
    }

    public void setPopup(View view) {
        popup = view;

        if (popup.getParent() == null)
            addView(popup);
    }

    /**
     * Returns true when a popup was set and has now been detached; false leaves the screen
     * unchanged.
     */
    public boolean removePopup() {
        boolean result = false;

        if (popup != null) {
            removeView(popup);
            popup = null;
            result = true;
        }

        return result;
    }

    public boolean isPopup() {
        return popup != null;
    }
}
