/*
 * Frame that inflates the emoticon panel layout into itself on construction and declares the
 * item-click listener type used to hook into it.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.syriza.cmp.freecall.R;

public class EmoticonPanel2 extends FrameLayout implements TabHost.OnTabChangeListener {

    public EmoticonPanel2(Context context, AttributeSet attrs) {
    	super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.panel_emoticon2, this, true);

	}

    public void setOnEmoticonCPViewItemClickListener(OnEmoticonItemClickListener listener) {
    	
    }

	@Override
	public void onTabChanged(String arg0) {
		Integer.parseInt(arg0);
		throw null;
    }

    public int getCurrentImageId() {
    	return 0;
    }

    public interface OnEmoticonItemClickListener {
    }
}
