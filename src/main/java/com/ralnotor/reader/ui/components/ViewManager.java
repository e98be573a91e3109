package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.google.ads.AdView;
import com.ralnotor.reader.views.AppScreen;
import com.ralnotor.reader.views.SearchBarView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ui manager object designated to
 * manage all the views on the screen
 */
public class ViewManager {
	/**
	 * The views for the current layout. layoutViews reorders this list in place by position group
	 * and then by order.
	 */
	private Vector<ViewPosition> _viewList;
	private Vector<ViewPosition> _backupList;

	private View expandView;
	private View topView;

	private Hashtable<View, ViewPosition> _positions;

	private Vector<ViewPosition> _specialList;
	private Hashtable<View, ViewPosition> _backupPositions;

	private Hashtable<View, ViewPosition> _specialPositions = new Hashtable<View, ViewPosition> ();
	private final Vector<View> _modals = new Vector<View> ();
	private final AppScreen _screen;
	/**
	 * When true, backupViews moves the current views aside so a new set can be built and later
	 * restored by rollbackBackupViews.
	 */
	private boolean _doBackup;
	private int expandHeight;
	private int expandTop;

	private static final class BottomViewHolder {
		public View view;
		public Point p1, p2;
		public boolean transition;
	}


	private WebView currentHtmlView;

	{
		_viewList = new Vector<ViewPosition> ();
		_specialList = new Vector<ViewPosition> ();
		_positions = new Hashtable<View, ViewPosition> ();
	}

	ViewManager(final Context context) {
		_screen = new AppScreen(context, this);
		_screen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		_doBackup = false;
	}

	/**
	 * sets a view that is layed on the screen ordered by Position
	 * in the case of 2 views with the same position, the one recieved first will be 
	 * layed out first
	 * @param field
	 */
	public void setView(final ViewPosition field) {
		// The view is the key in _positions, so setting the same view twice keeps only the latest
		// ViewPosition for lookup, while both entries stay in the list.
		_viewList.addElement(field);
		_positions.put(field.getView(), field);
	}

	/**
	 * a view that will be set on top of the current view set wiewhen it is 
	 * shown and dissapear when the current view changes
	 * Currently not working. conceptually needs to be changed...
	 * @param field
	 */
	public void setModal(final View field) {
		_modals.addElement(field);
	}

	/**
	 * adds a view as a special view. a special view will be set to the list of the current views
	 * the first time settextequest new text will be called. when set view is called - it will remain in 
	 * the special list.
	 * @param field - the view
	 */
	public void setSpecial(final ViewPosition field) {
		_specialList.addElement(field);
		_specialPositions.put(field.getView(), field);
	}


	void clearSpecials() {
		// Clearing specials also arms the backup, so the next backupViews call stashes the current
		// views instead of discarding specials.
		_doBackup = true;
		_specialList = new Vector<ViewPosition> ();
		_specialPositions = new Hashtable<View, ViewPosition> ();
	}

	void showModals() {
		final int size = _modals.size();
		if(size > 0) {
			for(int i = 0 ; i < size ; i++) {
			}
			_modals.removeAllElements();
		}
	}


	private void copyTo(final Vector<ViewPosition> to, final Vector<ViewPosition> from) {
		final int iSize = from.size();
		for(int i = 0 ; i < iSize ; i++) {
			to.addElement(from.elementAt(i));
		}
	}

	/**
	 * Keeps the list in ascending order. A new element goes after any existing ones with an equal
	 * order.
	 */
	private void insertToList(final Vector<ViewPosition> list, final ViewPosition elem) {
		final int size = list.size();
		for (int i = 0; i < size; i++) {
			final ViewPosition before = list.elementAt(i);
			if (before.getOrder() > elem.getOrder()) {
				list.insertElementAt(elem, i);
				return;
			}
		}
		list.addElement(elem);
	}

	private void addToHash(final Hashtable<Integer, Vector<ViewPosition>> hash, final ViewPosition elem) {
		final int pos = elem.getPosition();
		if (!hash.containsKey(pos)) {
			hash.put(pos, new Vector<ViewPosition> ());
		}
		final Vector<ViewPosition> vector = hash.get(pos);
		insertToList(vector, elem);
	}
	
	private void consolidate(final Vector<ViewPosition> list, final Hashtable<Integer, Vector<ViewPosition>> hash, final int pos) {
		if (hash.containsKey(pos)) {
			copyTo(list, hash.get(pos));
		}
	}

	/**
	 * Rebuilds the list grouped by position in the order below, then by order within each group.
	 * Entries whose position is not one of these six constants are dropped from the list.
	 */
	private void sortLists(final Vector<ViewPosition> list) {
		final int iViews = list.size();

		final Hashtable<Integer, Vector<ViewPosition>> hash = new Hashtable<Integer, Vector<ViewPosition>> ();
		for (int i = 0; i < iViews; i++) {
			final ViewPosition _position = list.elementAt(i);
			addToHash(hash, _position);
		}
		list.removeAllElements();

		// This order decides layout: top bars claim height first, then bottom, then left and right
		// take width, and the expand view gets whatever is left.
		consolidate(list, hash, ViewPosition.TOP_NO_TRANSITION);
		consolidate(list, hash, ViewPosition.TOP);
		consolidate(list, hash, ViewPosition.BOTTOM);
		consolidate(list, hash, ViewPosition.LEFT);
		consolidate(list, hash, ViewPosition.RIGHT);
		consolidate(list, hash, ViewPosition.EXPAND);
	}
	
	public int getWidth() {
		return _screen.getWidth();
		
	}
	
	public int getHeight() {
		return _screen.getHeight();
		
	}

	/**
	 * after all the views were set to the display manager. the views can be layed on the screen.
	 * the layout is done according to relative views order. not by pixels. pixels should be considered
	 * through the screen of the app.
	 */
	public synchronized void layoutViews() {
		int remainWidth = _screen.getWidth();
		int remainHeight = _screen.getHeight();
		int top = 0, bottom = remainHeight, left = 0, right = remainWidth;

		final Vector<ViewPosition> _list = _viewList;
		final Hashtable<View, ViewPosition> _viewPositions = _positions;
		sortLists(_list);
		boolean end = false;
		expandView = null;
		topView = null;
		currentHtmlView = null;

		// The screen is cleared before re-adding, so every call lays out the whole set from
		// scratch.
		_screen.clear(_positions);

		final int iViews = _list.size();

		ArrayList<BottomViewHolder> bottomViews = new ArrayList<BottomViewHolder>();

		for (int i = 0; i < iViews; i++) {
			final ViewPosition _position = _list.elementAt(i);

			final View cur = _position.getView();
			if(cur instanceof SearchBarView) {
				cur.requestFocus();
			}
			final ViewPosition pos = _viewPositions.get(cur);
			final int posVal = pos.getPosition();
			if(posVal == ViewPosition.EXPAND) {
				// available size packed as height in the high and width in the low 32 bits
				final long curSize = (((long)remainHeight) << 32) + remainWidth ;
				cur.setTag(curSize);
				if (cur instanceof WebView) {
					expandView = cur;
					currentHtmlView = (WebView) cur;
					final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							remainWidth, remainHeight);
					cur.setLayoutParams(layoutParams);
					expandTop = top;
					expandHeight = remainHeight;
					_screen.addView(cur, new Point(left, top),
							new Point(left + remainWidth, top + remainHeight), remainWidth, remainHeight, true);
					// A WebView in the expand slot takes all remaining space and ends the layout.
					// Views sorted after it are not placed.
					break;
				}
			}
			// An AdView with no parent is attached only for the measure call and removed at once;
			// it is placed later with the other views.
			if(cur instanceof AdView && cur.getParent() == null) {
				_screen.addView(cur);
				cur.measure(remainWidth, remainHeight);
				_screen.removeView(cur);
			} else {
				cur.measure(remainWidth, remainHeight);
			}

			final int viewprefh = cur.getMeasuredHeight();
			final int viewprefw = cur.getMeasuredWidth();

			// Sizes are clamped to the remaining space, so the remaining width and height never go
			// negative.
			final int prefheight = Math.min(viewprefh, remainHeight);
			final int prefwidth = Math.min(viewprefw, remainWidth);

			switch (posVal) {
			case ViewPosition.LEFT:
				_screen.addView(cur, new Point(left, top), new Point(left + prefwidth, top + remainHeight), true);
				left += prefwidth;
				remainWidth -= prefwidth;
				break;
			case ViewPosition.RIGHT:
				right -= prefwidth;
				_screen.addView(cur, new Point(right, top), new Point(right + prefwidth, bottom), true);
				remainWidth -= prefwidth;
				break;
			case ViewPosition.BOTTOM:
				// Bottom views reserve their height now, but they are added to the screen only
				// after the loop. Their horizontal bounds use left and right as they stand at this
				// point.
				bottom -= prefheight;
				remainHeight -= prefheight;
				cur.setVisibility(View.VISIBLE);
				BottomViewHolder holder = new BottomViewHolder();
				holder.view = cur;
				holder.p1 = new Point(left, bottom);
				holder.p2 = new Point(right, bottom + prefheight);
				holder.transition = true;
				bottomViews.add(holder);
				break;
			case ViewPosition.TOP:
				topView = cur;
				_screen.addView(cur, new Point(left, top), new Point(right, top + prefheight), true);
				top += prefheight;
				remainHeight -= prefheight;
				break;
			case ViewPosition.TOP_NO_TRANSITION:
				_screen.addView(cur, new Point(left, top), new Point(right, top + prefheight), false);
				top += prefheight;
				remainHeight -= prefheight;
				break;
			case ViewPosition.EXPAND:
				expandView = cur;
				expandTop = top;
				expandHeight = remainHeight;
				int padding = 0;
				// Optional padding read from the view tag under the PADDING key. It must be an
				// Integer, otherwise the cast throws.
				Object tag = cur.getTag(ViewPosition.PADDING);
				if (tag != null) {
					padding = ((Integer)tag).intValue();
				}
				_screen.addView(cur, new Point(left + padding, top + padding),
						new Point(left - padding * 2 + remainWidth, top + remainHeight - padding * 2), true);
				// The expand view is the last one placed; it fills the remaining area inside the
				// padding.
				end = true;
				break;
			}
			if (end) {
				break;
			}

		}

		// Deferred so bottom views are added after every other view placed in the loop.
		for (BottomViewHolder holder : bottomViews) {
			_screen.addView(holder.view, holder.p1, holder.p2, holder.transition);
		}
	}


	public AppScreen getControlledScreen() {
		return _screen;
	}

	boolean backupViews() {
		if (_doBackup) {
			// The current list and map move to the backup; new views then start from empty
			// collections.
			_backupList = _viewList;
			_viewList = new Vector<ViewPosition> ();
			_backupPositions = _positions;
			_positions = new Hashtable<View, ViewPosition> ();
		}
		else {
			// Without an armed backup, only the special views are discarded.
			_specialList = new Vector<ViewPosition> ();
			_specialPositions = new Hashtable<View, ViewPosition> ();
		}
		return _doBackup;
	}

	void secureBackupList() {
		// Disarms the backup, so the next backupViews call keeps the current views and drops
		// specials instead.
		_doBackup = false; 
	}
	
	void unsecureBackupList() {
		_doBackup = true; 
	}

	void rollbackBackupViews() {
		// Restores the set saved by the last armed backupViews. Without one, both fields may be
		// null.
		_viewList = _backupList;
		_positions = _backupPositions;
	}

	void enableTransitionOnce() {
		_screen.enableTransitionOnce();
	}

	void enableAnimFromLeftOnce() {
		_screen.enableAnimFromLeftOnce();
	}

	public void startAnimationExpandView(Animation animation) {
		if(expandView != null) {
			expandView.startAnimation(animation);
		}
	}

	public void startAnimationTopView(Animation animation) {
		if(topView != null) {
			topView.startAnimation(animation);
		}
	}

	public View getTopView() {
		return topView;
	}

	void showPopup(View v) {
		_screen.setPopup(v);
		// A new layout pass runs so the popup appears on screen.
		layoutViews();
	}

	void hidePopup() {
		// A layout pass runs only if removePopup reports that a popup was actually removed.
		if (_screen.removePopup()) {
			layoutViews();
		}
	}

	public boolean isPopup() {
		return _screen.isPopup();
	}

	public int getExpandViewTopCoordinate() {
		return expandTop;
	}

	public int getExpandViewHeight() {
		return expandHeight;
	}

	void scrollCurrentHtmlViewToAnchor(String anchor) {
		if(currentHtmlView != null) {
			// The anchor is appended unquoted into the script and assigned to the page's location
			// hash.
			currentHtmlView.loadUrl("javascript:window.location.hash=" + anchor);
		}
	}
	
	public boolean isScrollInCurrentHtml() {
		boolean scroll = false;
		// True only when the current html view's content is taller than the view itself; false
		// when there is no html view.
		if(currentHtmlView != null && currentHtmlView.getContentHeight() > currentHtmlView.getHeight()) {
			scroll = true;
		}
		return scroll;
	}
	
	
}
