package app.addressbook;

import android.content.Context;

import com.syriza.cmp.freecall.MainActivity;

import app.api.LastModifyDateRequest;

/**
 * Holds the main activity. The modify date it receives is not used.
 */
public class MainCallbackHandler implements LastModifyDateRequest.LastModifyDateListener {
	public final MainActivity activity;

	public MainCallbackHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLastModifyDate(Context context, String modifyDate) {
	}
}
