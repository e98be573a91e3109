package com.ralnotor.reader.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnotor.reader.ui.components.Manager;

/**
 * A container for two buttons side by side. One of them for the generic link,
 * and the other for the trade name link.
 */
public class GenericAndTradeBar extends ViewGroup {

	private final Button firstButton;
	private final Button secondButton;

	//construct GenericAndTradeBar
	public GenericAndTradeBar(Context context, View.OnClickListener listener) {
		super(context);
		firstButton = new Button(context); 
		firstButton.setOnClickListener(listener);
		firstButton.setGravity(Gravity.CENTER);
		addView(firstButton);
		secondButton = new Button(context); 
		secondButton.setOnClickListener(listener);
		secondButton.setGravity(Gravity.CENTER);
		addView(secondButton);        
		setBackgroundColor(0xff0000); 
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each button is exactly half the screen width. The bar's height is the taller of the two
		// buttons.
		int wMS = MeasureSpec.makeMeasureSpec(
				Manager.getInstance().getScreenWidth()>>1, MeasureSpec.EXACTLY);
		firstButton.measure(wMS, heightMeasureSpec); 
		int h = firstButton.getMeasuredHeight(); 
		secondButton.measure(wMS, heightMeasureSpec);
		h = (secondButton.getMeasuredHeight() > h)? secondButton.getMeasuredHeight() : h;
		setMeasuredDimension(Manager.getInstance().getScreenWidth(), h);
	}    

	/**
	 * Sets buttons' links, stored as the buttons' tags.
	 * @param firstLink link for one button.
	 * @param secondLink  link for the other button.
	 */
	public void setLinks(int firstLink,int secondLink){
		// The ints are stored as boxed Integer tags, so a click listener has to read them back
		// from the view's tag.
		firstButton.setTag(firstLink);
		secondButton.setTag(secondLink);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l; 
		int h = b - t;
		int left, top, right, bottom;
		left = getPaddingLeft();
		top = getPaddingTop();
		// The first button runs from the padding to the midpoint and the second from the midpoint
		// to the right edge. The left and top padding affect only the first button.
		right = w>>1;
		bottom = h;
		firstButton.layout(left, top, right, bottom );
		left = w>>1;
		right = w;
		secondButton.layout(left, top, right, bottom );
	}

	/**
	 * Sets the labels of the two buttons.
	 */
	public void setButtonLabels(String firstLabel, String secondLabel){
		firstButton.setText(firstLabel);
		secondButton.setText(secondLabel);
	}
}
