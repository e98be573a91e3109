/*
 * Lays out three buttons, range, info and calculate, side by side in equal-width slots. Each
 * button is tagged with a BUTTON_ constant, so one shared click listener can tell them apart
 * through getTag. The setters enable or disable each button on its own.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CalculatorBar extends ViewGroup {

	/**
	 * Tag values the shared listener reads back through View.getTag, boxed as Integer.
	 */
	public static final int BUTTON_CALCULATE = 1;
	public static final int BUTTON_INFO = 2;
	public static final int BUTTON_RANGE = 3;
	
	private final Button calculate;
	private final Button info;
	private final Button range;
	
	public CalculatorBar(Context context, OnClickListener clickListener) {
		super(context);
		range = new Button(context);
		range.setText("Ref. range");
		range.setOnClickListener(clickListener);
		range.setTag(BUTTON_RANGE);
		addView(range);
		
		info = new Button(context);
		info.setText("Info");
		info.setOnClickListener(clickListener);
		info.setTag(BUTTON_INFO);
		addView(info);

		calculate = new Button(context);
		calculate.setText("Calculate");
		calculate.setOnClickListener(clickListener);
		calculate.setTag(BUTTON_CALCULATE);
		addView(calculate);
		
		setBackgroundColor(0xFF0000);
	}
	public void setCalculateEnabled(boolean enabled)
	{
		calculate.setEnabled(enabled);
	}
	
	public void setRangeEnabled(boolean enabled)
	{
		range.setEnabled(enabled);
	}

	public void setInfoEnabled(boolean enabled)
	{
		info.setEnabled(enabled);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each child is measured with the bar's own specs; the bar takes the full width and the
		// calculate button's measured height.
		calculate.measure(widthMeasureSpec, heightMeasureSpec);
		info.measure(widthMeasureSpec, heightMeasureSpec);
		range.measure(widthMeasureSpec, heightMeasureSpec);
		
		int height = calculate.getMeasuredHeight(); 
		
		setMeasuredDimension(width, height);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// three equal-width slots: range, info, calculate
		int boxWidth = (r - l)/3;
		int left = getPaddingLeft();
		int right = boxWidth;
		int top = getPaddingTop();
		// With no padding, a 300 px wide bar gives slots 0–100, 100–200 and 200–300; integer
		// division leaves any remainder pixels unused.
		int bottom = getMeasuredHeight();
		// A GONE range or info button is skipped but its slot stays empty, so the other buttons do
		// not shift.
		if (range.getVisibility()!= View.GONE)
			range.layout(left, top, right, bottom);
		left = right; right += boxWidth;
		if (info.getVisibility()!= View.GONE)
			info.layout(left, top, right, bottom);
		left = right; right += boxWidth;
		calculate.layout(left, top, right, bottom);
	}
}
