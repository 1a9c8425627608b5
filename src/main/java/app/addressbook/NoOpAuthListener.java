/*
 * Listener for mail notice requests whose onSent callback ignores the result.
 */
package app.addressbook;

import android.content.Context;

import freecall.api.MailNoticeRequest;

public class NoOpAuthListener implements MailNoticeRequest.Listener {
	@Override
	public void onSent(Context context, boolean saved) {
	}
}
