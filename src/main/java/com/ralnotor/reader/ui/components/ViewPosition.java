/*
 * Pairs a non-null view with a placement constant and an order number; ViewManager groups these by
 * placement, sorts each group by ascending order and lays the views out in that sequence.
 */
package com.ralnotor.reader.ui.components;

import android.view.View;

/**
 * ViewPosition is a struct that allows view positioning
 */
public class ViewPosition {
	private View _field;
	private int _pos;
	/**
	 * Tiebreak within one placement: lower values are laid out first, and equal values keep the
	 * order they were added in.
	 */
	private int _order;
	final static int LEFT = 0;
	final static int RIGHT = 1;
	public final static int TOP = 2;
	public final static int BOTTOM = 4;
	public final static int TOP_NO_TRANSITION = 3;
	public final static int EXPAND = 6;
	/**
	 * Tag key under which an EXPAND view may hold an Integer padding applied on each side.
	 */
	public final static int PADDING = -842301841;
	private final static String[] types = new String[] {"LEFT", "RIGHT", "TOP", "TOP_NO_TRANSITION", "BOTTOM", "BOTTOM_NO_TRANSITION", "EXPAND"};

	public ViewPosition(final View field, final int position) {
		// Order defaults to 0.
		this(field, position, 0);
	}
	
	public ViewPosition(final View field, final int position, final int  order) {
		setField(field);
		setPosition(position);
		setOrder(order);
	}

	public View getView() {
		return _field;
	}

	public void setField(final View field) {
		if (field == null) {
			throw new IllegalArgumentException("View cannot be null!");
		}
		_field = field;
	}

	public int getPosition() {
		return _pos;
	}

	public void setPosition(final int position) {
		_pos = position;
	}
	
	
	public int getOrder() {
		return _order;
	}

	public void setOrder(final int order) {
		_order = order;
	}

	@Override
	public String toString() {
		// The position indexes types directly, so it must lie between 0 and 6.
		return "(" + _field + " " + types[getPosition()] + " " + getOrder() + ")";
	}
}
