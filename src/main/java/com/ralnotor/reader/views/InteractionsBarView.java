/*
 * A horizontal bar of three lazily created buttons: "Clear All" and "View Interactions" packed
 * from the left edge, and a gray-tinted "Add" pinned to the right edge. Every button click goes to
 * the listener passed to the constructor. The bar is as wide as its parent allows and as tall as
 * its tallest button.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnotor.reader.ui.components.Manager;

public class InteractionsBarView extends ViewGroup implements View.OnClickListener{
	
	/**
	 * Receives the clicks of all three buttons; it is wired up once, in the constructor.
	 */
	private final OnClickListener listener;
	private Button clearAll;
	private Button interaction;
	private Button add;
	
	/**
	 * Each getter creates its button on first call, so the add order here sets the child order.
	 */
	public InteractionsBarView(Context context, OnClickListener l) {
		super(context);
		listener = l;
		getClearAllButton().setOnClickListener(listener); 
		getInteractionButton().setOnClickListener(listener); 
		getAddButton().setOnClickListener(listener);
		addView(getClearAllButton());
		addView(getInteractionButton());
		addView(getAddButton());
	} 
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each button gets its wrap-content width, limited by the bar's width spec, and the bar's
		// own height spec.
		getClearAllButton().measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
		getInteractionButton().measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
		getAddButton().measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
		int height = getClearAllButton().getMeasuredHeight();
		
		if(getClearAllButton().getMeasuredHeight()>height){
			height = getClearAllButton().getMeasuredHeight();
		}
		
		if(getInteractionButton().getMeasuredHeight()>height){
			height = getInteractionButton().getMeasuredHeight();
		}
		if(getAddButton().getMeasuredHeight()>height){
			height = getAddButton().getMeasuredHeight();
		}
		// The width is taken from the spec, and the height is that of the tallest button.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		int left, top, right, bottom;
		
		int clearWidth = getClearAllButton().getMeasuredWidth();
		int interactionWidth = getInteractionButton().getMeasuredWidth();	
		left = 	0; 
		int height = getClearAllButton().getMeasuredHeight();
		// Subtraction binds tighter than the shift, so this is half the spare height: in a
		// 60-pixel bar a 48-pixel button gets top 6, and its bottom stays at the bar's bottom
		// edge.
		top = (b-t) - height  >> 1;
		right = clearWidth ;
		bottom = (b-t);
		getClearAllButton().layout(left, top, right, bottom);
		
		height = getInteractionButton().getMeasuredHeight();
		left = clearWidth ;
		top = (b-t) - height  >> 1;
		right = clearWidth + interactionWidth;
		bottom = (b-t);
		getInteractionButton().layout(left, top, right, bottom);
		
		height = getAddButton().getMeasuredHeight();
		// The Add button is right-aligned: its right edge is the bar's width, and it extends left
		// by its measured width.
		right = r - l;
		left = right-getAddButton().getMeasuredWidth();
		top = (b-t) - height>>1;
		bottom = (b-t);
		getAddButton().layout(left, top, right, bottom);
		
	}

	
	public void onClick(View v) {
		
		
	} 
	/**
	 * The button is created with the Manager's context, not the context passed to the constructor.
	 */
	public Button getClearAllButton(){
		if(clearAll==null){
			clearAll = new Button(Manager.getInstance().getContext());
			clearAll.setText("Clear All");
		}
		return clearAll;
	}
	
	public Button getInteractionButton(){
		if(interaction==null){
			interaction = new Button(Manager.getInstance().getContext());
			interaction.setText("View Interactions");
		}
		return interaction;
	}
	
	public Button getAddButton(){
		if(add==null){
			add = new Button(Manager.getInstance().getContext());
			add.setText("Add");
			
			// SRC_ATOP draws the color over the drawable's opaque pixels only, which tints the
			// default background gray.
			Drawable d = add.getBackground();
			PorterDuffColorFilter filter = new PorterDuffColorFilter(0xffaaaaaa, PorterDuff.Mode.SRC_ATOP);
			d.setColorFilter(filter);
		}
		return add;
	}
	
}
