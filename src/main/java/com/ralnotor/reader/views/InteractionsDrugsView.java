/*
 * A vertical search panel: the top row holds a text field and a Cancel button, and below it sits a
 * list backed by the given model. Typing is reported to the text watcher. Pressing the keyboard's
 * Go action searches the model and reports the found position through the list's item-click
 * listener. When the field is attached to a window, it takes focus and asks for the soft keyboard.
 * Cancel hides the keyboard before it calls the click listener.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.reader.models.ListLevelModel;
import com.ralnotor.reader.ui.components.Manager;

public class InteractionsDrugsView extends LinearLayout {
	private final TextWatcher listener;
	private final AdapterView.OnItemClickListener itemListener;
	private final ListLevelModel model;
	private final OnClickListener clickListener;
	private EditText editText;
	private ListView list;
	private Button btn;
	private final Context context;

	public InteractionsDrugsView(Manager manager, TextWatcher textWatcher, AdapterView.OnItemClickListener onItemClickListener, OnClickListener onClickListener, ListLevelModel listModel) {
		super(manager.getContext());
		context = manager.getContext();
		listener = textWatcher;
		itemListener = onItemClickListener;
		clickListener = onClickListener;
		model = listModel;
		
		setOrientation(LinearLayout.VERTICAL);
		
		// The text field goes in before the button, so the field exists by the time the button's
		// click handler uses it.
		LinearLayout subLayout = new LinearLayout(context);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		subLayout.setPadding(5, 5, 5, 5);
		subLayout.addView(getEditText());
		subLayout.addView(getButton());
		
		addView(subLayout);
		addView(getListView());
		
	}

	public Button getButton() {
		if (btn == null) {
				btn = new Button(context);
				btn.setText(" Cancel ");
				// clickListener may be null, and the handler checks for that before it calls it.
				final OnClickListener finalListener = clickListener;
				btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
						// The keyboard is hidden through the text field's window token, because
						// the field is the view that opened it.
						imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						if(finalListener != null) finalListener.onClick(btn);
					}
				});
		}
		return btn;
	}

	/**
	 * Gets the editText for interaction list.
	 * OnAttachedToWindow, the editText will be focused.
	 * @return The editText for interaction list.
	 */
	public EditText getEditText() {
		if (editText == null) {
			editText = new EditText(context) {

				@Override
				protected void onAnimationEnd() {
					super.onAnimationEnd();

				}
				/** When the view attach to the window then, the text will 
				 * be focused and the key board will automatically show.*/
				@Override
				protected void onAttachedToWindow() {
					super.onAttachedToWindow();
					post(new Runnable() {
						public void run() {
							// Moving focus to the button first makes the next requestFocus a real
							// focus change onto the field, after which the soft keyboard is
							// requested for it.
							getButton().requestFocus();// Moves focus away from the EditText first.
							requestFocus();
							InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}

			};
			// A weight of 1 lets the field take the row's width that remains beside the Cancel
			// button.
			editText.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			editText.setSingleLine();
			editText.addTextChangedListener(listener);
			editText.setImeOptions(EditorInfo.IME_ACTION_GO);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_GO) {
						// A negative result means no match, so the first visible row is used
						// instead: if the list shows rows 12 onward, position 12 is reported.
						int index = model.search(v.getText().toString());
						if(index < 0){
							index = getListView().getFirstVisiblePosition();
						}
						// The parent and view are passed as null, so the item listener must work
						// from the position alone.
						itemListener.onItemClick(null, null, index, 0);
					}
					// Returning false leaves the action unconsumed, so the editor's default
					// handling still runs.
					return false;
				}
				
			});
		}
		return editText;
	}

	/** 
	* create the listview where all interaction  items will be listed.
	*/
	public ListView getListView() {
		if (list == null) {
				list = new ListView(context);
				// The same model serves as the list adapter and as the search target for the Go
				// action.
				list.setAdapter(model);
				list.setOnItemClickListener(itemListener);
				list.setFocusableInTouchMode(true);
				list.setBackgroundColor(Color.WHITE);
			
		}
		return list;
	}
	

}
