/*
 * Auto-complete field that offers its suggestion list even when no text has been typed. Filtering
 * is always allowed, and an empty field filters and opens the drop down on focus and on touch.
 * Item clicks are wrapped so the view knows a pick just happened, which lets dismissDropDown keep
 * the list open after a pick when dismissal on completion is off. Picking an item does not write
 * its text into the field, and the latest input connection is kept so composing text can be
 * committed on demand.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;

public class InstantAutoCompleteTextView extends AutoCompleteTextView {
	public OnItemClickListener itemClickListener;
	public android.view.inputmethod.InputConnection inputConnection;
	public boolean dismissOnCompletion = true;
	public boolean itemSelected = false;

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing until the input method has asked for a connection.
	 */
	public void finishComposing() {
		if (inputConnection != null)
			inputConnection.finishComposingText();
	}

	@Override
	public void dismissDropDown() {
		if(itemSelected) {
			// Right after an item click the drop down is only dismissed
			// when dismiss-on-completion is enabled.
			this.itemSelected = false;
			if (!this.dismissOnCompletion)
				return;
		}
		super.dismissDropDown();
	}

	@Override
	public OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	@Override
	public OnItemClickListener getOnItemClickListener() {
		return itemClickListener;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return inputConnection = super.onCreateInputConnection(outAttrs);
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (getWindowVisibility() == View.GONE) {
			// Window is not visible, no point in trying to display the dropdown
			return;
		}

		// Only filter with empty text while the view is focused
		if (focused && getText().length() == 0) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getText().length() == 0) {
			performFiltering(getText(), 0);
			showDropDown();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void replaceText(CharSequence text) {
		// Only clears composing text, so a chosen suggestion leaves the field's text unchanged;
		// any text must be set by the item click listener.
		clearComposingText();
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	public void setDropDownDismissedOnCompletion(boolean dropDownDismissedOnCompletion) {
		dismissOnCompletion = dropDownDismissedOnCompletion;
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener l) {
		// The wrapper reads the field at click time, so assigning itemClickListener after the
		// super call still takes effect; the flag is raised after the listener has run.
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != itemClickListener) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
				itemSelected = true;
			}
		});
		itemClickListener = l;
	}
}
