/*
 * Lays out a single-line search field with a Go button on its right, filling the width offered by
 * the parent. Typing is reported through the given TextWatcher and button taps through the given
 * click listener. When the field attaches, a zero-size focusable view is focused first, then the
 * field, and then the soft keyboard is asked to show for the field.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class SearchBarView extends ViewGroup {

    private final EditText editText;
    private final Button btn;
    private final FocusableView focusableView;
    /**
     * Kept for looking up the input method service when the field attaches.
     */
    private final Context context;

    public SearchBarView(Context context, TextWatcher textWatcher) {
        this(context, textWatcher, null);
    }

    public SearchBarView(Context context, TextWatcher textWatcher, OnClickListener onClickTextSearchCancelListener) {
        super(context);

        this.context = context;

        // Zero-sized view that takes focus before the edit text requests it
        focusableView = new FocusableView(context);

        // Focus and keyboard requests are posted so they run after the attach pass has finished.
        editText = new EditText(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The spare view takes focus before the field requests it.
                        focusableView.requestFocus();
                        requestFocus();

                        InputMethodManager imm = (InputMethodManager) SearchBarView.this.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    };
                });

            }

            @Override
            protected void onAnimationEnd() {
                super.onAnimationEnd();
            }
        };
        editText.setSingleLine();
        // Right padding is removed so the text runs up to the button.
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), 0, editText.getPaddingBottom());
        editText.addTextChangedListener(textWatcher);
        addView(editText);

        btn = new Button(context);
        btn.setText(" Go ");
        // The listener is null when built through the two-argument constructor.
        btn.setOnClickListener(onClickTextSearchCancelListener);
        addView(btn);

        addView(focusableView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h;

        // The edit text gets the parent's full specs and the button wraps its text; onLayout trims
        // the edit text to leave room for the button.
        editText.measure(widthMeasureSpec, heightMeasureSpec);
        // The button's width spec wraps its own text.
        btn.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);

        // The bar is as tall as the taller of the field and the button.
        h = editText.getMeasuredHeight();
        if (btn.getMeasuredHeight() > h) {
            h = btn.getMeasuredHeight();
        }
        // The bar takes the whole width it is offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int searchCancelBtnWidth = btn.getMeasuredWidth();

        int left, top, right, bottom;

        left = 0;
        top = 0;
        // Example: width 480 and a 100-wide button give the field 0 to 380 and the button 380 to
        // 480.
        right = r - l - searchCancelBtnWidth;
        bottom = getMeasuredHeight();
        editText.layout(left, top, right, bottom);

        btn.layout(r - l - searchCancelBtnWidth, 0, r - l, getMeasuredHeight());

    }

    public EditText getEditText() {
        return editText;
    }

    private static class FocusableView extends View {
        public FocusableView(Context context) {
            super(context);
            setFocusableInTouchMode(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always measures to zero, so it takes focus without taking space.
            setMeasuredDimension(0, 0);
        }
    }
}
