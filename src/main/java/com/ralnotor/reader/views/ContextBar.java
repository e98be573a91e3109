/*
 * Draws a bar with a jump-to image button at the left edge, a bookmark image button at the right
 * edge, and a single-line white title centred between them. The children are created lazily by
 * their getters, which the constructor calls so the fields are set before any measure or layout
 * pass. onMeasure sizes the buttons first and gives the title the width left after both buttons
 * and the margins. The bar's height is that of the tallest child, and never less than MIN_HEIGHT.
 * onLayout then centres each child vertically.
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
import com.ralnotor.reader.utils.TypeFaceHelper;

public class ContextBar extends ViewGroup
{
	private static final int		MARGIN		= 5;

	private static final int		MIN_HEIGHT	= 33;

	private ImageButton				bookmarkButton;

	private TextView				titleView;

	private ImageButton				jumpToButton;

	ContextBar( Context context )
	{
		super( context );
		// Kept when reading or parsing the configured colour throws, since the catch swallows any
		// exception; for "#336699" the digits after '#' parse to 0x336699, and adding 0xFF000000
		// gives 0xFF336699.
		int color = 0x000000;
		try
		{
			// configured as "#RRGGBB"; force full opacity
			String strColor = Config.getString( "content", "context_bar.background_color" );
			color = 0xFF000000 + Integer.parseInt( strColor.substring( 1, strColor.length() ), 16 );
		}
		catch ( Exception e )
		{

		}
		this.setBackgroundColor( color );
		this.addView(this.getBookmarkButton());
		this.addView(this.getTitleView());
		this.addView(this.getJumpToButton());
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// Buttons are measured at wrap-content width within the bar's width spec, using the bar's
		// height spec.
		this.jumpToButton.measure( getChildMeasureSpec( widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT ), heightMeasureSpec );
		this.bookmarkButton.measure( getChildMeasureSpec( widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT ), heightMeasureSpec );

		int maxHeight = 0;
		if ( this.jumpToButton.getMeasuredHeight() > maxHeight )
		{
			maxHeight = this.jumpToButton.getMeasuredHeight();
		}
		int spaceLeft = Manager.getInstance().getViewManager().getWidth();
		spaceLeft -= this.jumpToButton.getMeasuredWidth();
		if ( this.jumpToButton.getMeasuredHeight() > maxHeight )
		{
			maxHeight = this.jumpToButton.getMeasuredHeight();
		}

		spaceLeft -= this.bookmarkButton.getMeasuredWidth();
		if ( this.bookmarkButton.getMeasuredHeight() > maxHeight )
		{
			maxHeight = this.bookmarkButton.getMeasuredHeight();
		}
		maxHeight = Math.max( maxHeight, MIN_HEIGHT );

		// Caps the title's width at what remains, e.g. a 480 px view width with two 40 px buttons
		// leaves 400, and subtracting 2 * MARGIN gives AT_MOST 390.
		int mspec = View.MeasureSpec.makeMeasureSpec( spaceLeft - 2 * MARGIN, View.MeasureSpec.AT_MOST );

		this.titleView.measure( mspec, heightMeasureSpec );

		if ( this.titleView.getMeasuredHeight() > maxHeight )
		{
			maxHeight = this.titleView.getMeasuredHeight();
		}

		// Width is the full size from the spec, whatever its mode.
		this.setMeasuredDimension( View.MeasureSpec.getSize( widthMeasureSpec ), maxHeight );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		int width = r - l;
		int height = b - t;

		int jumpToWidth = this.jumpToButton.getMeasuredWidth();
		int bookmarkWidth = this.bookmarkButton.getMeasuredWidth();

		int measuredHeight = this.jumpToButton.getMeasuredHeight();

		int cl = MARGIN;
		// Shifting right by one halves the spare height to centre the button, e.g. a bar height of
		// 40 with a 30 px button gives a top of 5.
		int ct = ( height - measuredHeight ) >> 1;
		int cr = MARGIN + jumpToWidth;
		int cb = ct + measuredHeight;
		this.jumpToButton.layout( cl, ct, cr, cb );

		measuredHeight = this.bookmarkButton.getMeasuredHeight();

		// Measured from the right edge using local width, as the jump button is from the left.
		cl = width - ( bookmarkWidth + MARGIN );
		cr = cl + bookmarkWidth;
		ct = ( height - measuredHeight ) >> 1;
		cb = ct + measuredHeight;
		this.bookmarkButton.layout( cl, ct, cr, cb );

		// center the title, kept between the jump-to and bookmark buttons
		int textLeft = ( r - l - this.titleView.getMeasuredWidth() ) >> 1;
		// With a 480 px width and a 390 px title, textLeft is 45, which matches the minimum of a
		// 40 px jump button plus MARGIN.
		if ( textLeft < jumpToWidth + MARGIN )
		{
			textLeft = jumpToWidth + MARGIN;
		}
		cr = textLeft + this.titleView.getMeasuredWidth();
		// Clips the title's right edge at the bookmark button's left edge, so an overlong title is
		// narrowed rather than drawn under the button; in the example, 45 + 390 = 435 equals cl =
		// 480 - (40 + 5).
		if ( cr > cl )
		{
			cr = cl;
		}
		measuredHeight = this.titleView.getMeasuredHeight();
		ct = ( height - measuredHeight ) >> 1;
		cb = ct + measuredHeight;
		this.titleView.layout( textLeft, ct, cr, cb );
	}

	public void setTitle( String title )
	{
		if ( title != null )
		{
			// Wraps sub- and superscript content in small tags so it renders smaller, e.g.
			// H<sub>2</sub>O becomes H<sub><small>2</small></sub>O; the non-greedy group stops at
			// the first closing tag.
			title = title.replaceAll( "<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>" );
			this.titleView.setText( Html.fromHtml( title ) );
		}
		else
		{
			// A null title clears the text instead of being parsed.
			this.titleView.setText( "" );
		}

	}

	public void setJumpToButtonEnabled( boolean enabled )
	{
		// INVISIBLE keeps the button measured and laid out, so the title's bounds do not change
		// when a button is hidden.
		this.jumpToButton.setVisibility( enabled ? View.VISIBLE : View.INVISIBLE );
	}

	public void setBookmarkButtonEnabled( boolean enabled )
	{
		this.bookmarkButton.setVisibility( enabled ? View.VISIBLE : View.INVISIBLE );
	}

	public ImageButton getBookmarkButton()
	{
		if ( this.bookmarkButton == null )
		{
			Context context = Manager.getInstance().getContext();
			this.bookmarkButton = new ImageButton( context );
			// This drawable comes from this view's own resources, while the jump-to button's comes
			// from the manager's context.
			this.bookmarkButton.setBackgroundDrawable( this.getResources().getDrawable( R.drawable.contextbar_bookmark ) );
		}
		return this.bookmarkButton;
	}

	public TextView getTitleView()
	{
		if ( this.titleView == null )
		{
			Context context = Manager.getInstance().getContext();
			this.titleView = new TextView( context );
			this.titleView.setTextColor( Color.WHITE );
			this.titleView.setGravity( Gravity.CENTER );
			// The size is in scaled pixels, the default unit of setTextSize.
			this.titleView.setTextSize( 18 );
			this.titleView.setSingleLine();
			this.titleView.setEllipsize( TextUtils.TruncateAt.END );
			// A helper typeface, if present, replaces the bold default.
			this.titleView.setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.BOLD ) );
			this.titleView.setPadding( 0, 5, 0, 3 );
			// Adds 2 pixels of extra line spacing, with a multiplier of 1.
			this.titleView.setLineSpacing( 2.0f, 1.0f );
			Typeface tf = TypeFaceHelper.getTypeFace();
			if ( tf != null )
			{
				this.titleView.setTypeface( tf );
			}
		}
		return this.titleView;
	}

	public ImageButton getJumpToButton()
	{
		if ( this.jumpToButton == null )
		{
			Context context = Manager.getInstance().getContext();
			this.jumpToButton = new ImageButton( context );
			this.jumpToButton.setBackgroundDrawable( context.getResources().getDrawable( R.drawable.contextbar_jumpto ) );

		}
		return this.jumpToButton;
	}
}
