package app.addressbook;

import com.syriza.cmp.freecall.MainActivity;

import app.api.LastModifyDateRequest;

/**
 * Holds the main activity. No listener method is overridden in this class.
 */
public class MainCallbackHandler implements LastModifyDateRequest.LastModifyDateListener {
	public final MainActivity activity;

	public MainCallbackHandler(MainActivity activity) {
		this.activity = activity;
	}
}
