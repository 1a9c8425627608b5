/*
 * Call button click handler. With a non-blank number it first asks for call-phone permission and
 * forwards the click to the CallButton only if PermissionUtils reports it granted. With a blank
 * number it forwards the click directly.
 */
package app.addressbook;

import android.view.View;

import app.ui.PermissionUtils;

public class DialerCallClickListener implements View.OnClickListener {
	public final DialerFragment dialerFragment;

	public DialerCallClickListener(DialerFragment dialerFragment) {
		this.dialerFragment = dialerFragment;
	}

	@Override
	public void onClick(View v) {
		if (dialerFragment.addressText.getText().toString().trim().length() > 0) {
			if (PermissionUtils.requestCallPhone(dialerFragment.getActivity())) {
				dialerFragment.callButton.onClick(v);
			}
		} else {
			dialerFragment.callButton.onClick(v);
		}
	}
}
