/*
 * Makes a LinearLayout act as a Checkable by forwarding isChecked, setChecked and toggle to the
 * first Checkable descendant found once inflation finishes; if none is found, isChecked returns
 * false and the other two do nothing.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	public Checkable checkable;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checkable == null ? false : checkable.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		if (checkable != null) {
			checkable.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		if (checkable != null) {
			checkable.toggle();
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0, n = getChildCount(); i < n; ++i) {
			if (findCheckable(getChildAt(i))) {
				break;
			}
		}
	}

	/**
	 * Depth-first search in child order that stores the first match and stops; a ViewGroup that is
	 * itself Checkable is taken before its children are searched.
	 */
	public final boolean findCheckable(View v) {
		if (v instanceof Checkable) {
			checkable = (Checkable) v;
			return true;
			
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0, n = group.getChildCount(); i < n; ++i) {
				if (findCheckable(group.getChildAt(i))) {
					return true;
				}
			}
		}
		
		return false;
	}
}
