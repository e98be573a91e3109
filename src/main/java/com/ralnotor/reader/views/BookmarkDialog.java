/*
 * Builds the body of a bookmark title dialog: a single-line text field above save and cancel
 * buttons, shown inside the Dialog passed in. The caller picks a mode with addBookmark or
 * editBookmark, which set the dialog title and load the bookmark's title into the field. setLabel
 * and addChangeListener optionally supply an analytics label and a mediator. On save, a non-empty
 * title is written back to the bookmark, handed to the model, and the mediator refreshed. On
 * cancel only analytics are sent, and every click clears the manager's last jump.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.BookmarksMediator;
import com.ralnotor.reader.models.BookmarksModel;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.HashMap;

public class BookmarkDialog extends LinearLayout implements View.OnClickListener
{
	/**
	 * Optional; when null, saving skips the refresh.
	 */
	private BookmarksMediator	mediator;

	/**
	 * Set only through setBookmark and written by onClick, so addBookmark or editBookmark must run
	 * before the save button is pressed.
	 */
	private Bookmark			bookmark;

	private final BookmarksModel	model;

	private final EditText		textView;

	private final Button		done;

	private final Button		cancel;

	private final Dialog		dialog;

	/**
	 * Logged as the label for add-mode save and cancel events; null unless setLabel was called.
	 */
	private String				label;

	/**
	 * Holds TYPE_ADD or TYPE_EDIT; stays 0 until a mode is chosen, and then saving sends no
	 * analytics event.
	 */
	private int					type;

	private static final int	TYPE_ADD	= 1;

	private static final int	TYPE_EDIT	= 2;

	public BookmarkDialog( Context context, BookmarksModel model, Dialog dialog )
	{
		super( context );
		setOrientation( VERTICAL );

		this.model = model;
		this.dialog = dialog;

		this.dialog.setCancelable( false );

		done = new Button( context );
		done.setText( Config.getString( Defines.LANG, "label.save" ) );
		done.setOnClickListener( this );

		cancel = new Button( context );
		cancel.setText( Config.getString( Defines.LANG, "label.cancel" ) );
		cancel.setOnClickListener( this );

		textView = new EditText( context )
		{
			@Override
			protected void onAttachedToWindow()
			{
				super.onAttachedToWindow();
				// Posting defers the work until after the attach pass, so the field is in the
				// window when the cursor moves to the end of the text and the soft keyboard is
				// asked to show.
				this.post( new Runnable()
				{
					public void run()
					{
						textView.setSelection( textView.getText().length() );
						textView.requestFocus();
						InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
						inputManager.showSoftInput( textView, InputMethodManager.SHOW_IMPLICIT );
					}
				} );
			}

			@Override
			protected void onDetachedFromWindow()
			{
				super.onDetachedFromWindow();
				// Hides the keyboard as the field leaves the window, so it does not stay open
				// after the dialog closes.
				InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
				inputManager.hideSoftInputFromWindow( textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			}
		};

		textView.setSingleLine();

		// The field takes 75% of the view manager's width, e.g. 480 px gives 360 px;
		// refreshLayoutParams repeats this computation.
		textView.setLayoutParams( new LayoutParams( (int) ( Manager.getInstance().getViewManager().getWidth() * 0.75F ), LayoutParams.WRAP_CONTENT ) );
		addView( textView );

		LinearLayout horzontal = new LinearLayout( context );
		horzontal.setOrientation( HORIZONTAL );
		horzontal.setGravity( Gravity.CENTER_HORIZONTAL );
		horzontal.addView( done );
		horzontal.addView( cancel );
		LayoutParams hparams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );

		horzontal.setLayoutParams( hparams );
		int p = 10;
		setPadding( p, p, p, p );

		addView( horzontal );
	}

	private void setBookmark( Bookmark b )
	{
		this.bookmark = b;

		String title = this.bookmark.title;
		if ( title == null )
		{
			title = "";
		}
		// The stored title is parsed as HTML, so markup and entities show as styled text; onClick
		// turns it back into plain text on save.
		this.textView.setText( Html.fromHtml( title ) );
	}

	public void editBookmark( Bookmark b )
	{
		this.type = TYPE_EDIT;
		dialog.setTitle( "Edit bookmark" );
		this.setBookmark( b );
	}

	public void addBookmark( Bookmark b )
	{
		this.type = TYPE_ADD;
		dialog.setTitle( "Add bookmark" );
		this.setBookmark( b );
	}

	public void addChangeListener( BookmarksMediator mediator )
	{
		this.mediator = mediator;
	}

	public void onClick( View v )
	{
		boolean dismiss = true;
		if ( v == this.done )
		{

			Spanned text = textView.getText();
			// An empty title keeps the dialog open behind an alert whose OK button only closes the
			// alert.
			if ( text.toString().length() == 0 )
			{
				AlertDialog.Builder builder = AlertFactory.getFactory( this.getContext() );
				builder.setMessage( "Title cannot be empty." ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
					}
				} );
				AlertDialog alert = builder.create();
				alert.show();
				dismiss = false;
			}
			else
			{
				// Add mode logs the preset label, while edit mode logs the new text being saved.
				HashMap<String, String> params = new HashMap<String, String>();
				if ( this.type == TYPE_ADD )
				{
					params.put( "label", this.label );
					AnalyticsQueue.put( "context_bar.save_bookmark", params );
				}
				else if ( this.type == TYPE_EDIT )
				{
					params.put( "saved_bookmark_label", text.toString() );
					AnalyticsQueue.put( "bookmarks.save", params );
				}
				// store the title as plain text, stripping any markup
				this.bookmark.title = Html.toHtml( text ).replaceAll( "<.+?>", "" );
				// Both add and edit modes pass the bookmark to the model's addBookmark.
				model.addBookmark( bookmark );
				if ( mediator != null )
				{
					mediator.refresh();
				}
			}
		}
		else
		{
			// Any click that is not on the save button counts as cancel; only add mode logs it.
			if ( this.type == TYPE_ADD )
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put( "label", this.label );
				AnalyticsQueue.put( "context_bar.cancel_bookmark", params );
			}
		}
		// Runs on every click, including an empty-title save that leaves the dialog open.
		Manager.getInstance().setLastJump( null );
		if ( dismiss )
		{
			this.dialog.dismiss();
		}
	}

	/**
	 * Recomputes the 75% width from the current view manager width; call it when that width
	 * changes.
	 */
	public void refreshLayoutParams()
	{
		textView.setLayoutParams( new LayoutParams( (int) ( Manager.getInstance().getViewManager().getWidth() * 0.75F ), LayoutParams.WRAP_CONTENT ) );
	}

	public void setLabel( String label )
	{
		this.label = label;
	}
}
