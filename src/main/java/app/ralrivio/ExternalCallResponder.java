/*
 * Handles a call request from another app once a lookup by side code returns a contact. It reads
 * the dial details from the Intent stored in the bundle, reports the call event, and then branches
 * on the dial type and the contact's flags. The outcome is a wrong-number dialog, a not-in-use or
 * not-effective dialog, a no-authorization toast, or the Intent rewritten as a SIP call and handed
 * to the presenter to authorize and dial. When LinphoneActivity is not instantiated, nothing is
 * reported or shown.
 */
package app.ralrivio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.addressbook.CallHelper;

import org.linphone.activities.LinphoneActivity;

import freecall.api.PersonBySideCodeRequest;

import app.model.UserInfo2;

import app.model.ContactRecord;

public class ExternalCallResponder implements PersonBySideCodeRequest.ResponseHandler {
	public final IncomingCallHandler presenter;
	public final UserInfo2 account;

	public ExternalCallResponder(IncomingCallHandler presenter, UserInfo2 account) {
		this.presenter = presenter;
		this.account = account;
	}

	@Override
	public void handleResponse(Context context, String s, ContactRecord contact, Bundle bundle) {
		if (LinphoneActivity.isInstanciated()) {
			// parse payload
			final Intent intent = (Intent) bundle.getParcelable("Intent");
			// P1 is never dialed; it is only passed through to each reportCallEvent call.
			final String p1 = intent.getStringExtra("P1");
			final String dialNumber = intent.getStringExtra("P2");
			final String dialType = intent.getStringExtra("P3");
			final String chineseName = intent.getStringExtra("P4");

			// A missing contact, or one with no accountId, counts as a wrong number, and the event
			// is reported with empty target fields.
			if (contact == null || contact.accountId == null) {
				presenter.showWrongNumberDialog();
				CallHelper.reportCallEvent(context, account.currentUser, "", dialNumber, "", "", p1, intent.getExtras().toString());
				return;
			}

			// Type 1 dials the contact's accountId, and type 2 dials the formatted original number.
			// Any other value, null included, is treated as a wrong number.
			if ("1".equals(dialType)) {
				// Type 1 calls the account itself, so the contact's accountId fills both target
				// fields of the report.
				CallHelper.reportCallEvent(context, account.currentUser, "", dialNumber, contact.accountId, contact.accountId, p1, intent.getExtras().toString());
				if (!contact.registeredApp) {
					CallHelper.showNotInUseDialog(context, contact.accountId, account.currentUser, null);
				} else {
					// For a registered but not effective account, the Intent is filled only when
					// the user confirms another number in the dialog.
					if (!contact.effectiveAccount) {
						final String companyId = contact.companyId;
						// the user picks another number to call instead
						CallHelper.showNotEffectiveDialog(context, contact.accountId, account.currentUser, new CallHelper.ConfirmCallback() {
							@Override
							public void onConfirm(Context context, String newdialNumber) {
								// Here the SIP URI and receiverId both use the confirmed number,
								// while receiverCompanyId still comes from the looked-up contact.
								intent.setData(Uri.parse("sip:" + newdialNumber));
								intent.putExtra("ori_dialNumber", newdialNumber);
								intent.putExtra("dialType", "1");
								intent.putExtra("chineseName", chineseName);
								intent.putExtra("receiverId", newdialNumber);
								intent.putExtra("receiverCompanyId", companyId);
								CallHelper.reportDialType(context, account.currentUser, "1", newdialNumber, "OtherApp", dialNumber, "2");
								presenter.authorizeAndDial(intent, newdialNumber);
							}
						}, false);
					} else {
						if (!contact.canUseVoip) { // 无权限
							Toast.makeText(context, R.string.freecalll_call_no_authorized_another, Toast.LENGTH_SHORT).show();
						} else {
							// For an effective account with VoIP rights, the accountId becomes
							// both the SIP target and ori_dialNumber.
							final String newdialNumber = contact.accountId;
							intent.setData(Uri.parse("sip:" + newdialNumber));
							intent.putExtra("ori_dialNumber", newdialNumber);
							intent.putExtra("dialType", "1");

							intent.putExtra("chineseName", chineseName);
							intent.putExtra("receiverId", contact.accountId);
							intent.putExtra("receiverCompanyId", contact.companyId);
							CallHelper.reportDialType(context, account.currentUser, "1", newdialNumber, "OtherApp", dialNumber, "2");
							presenter.authorizeAndDial(intent, newdialNumber);
						}
					}
				}

			} else if ("2".equals(dialType)) {
				// Type 2 ignores the contact's account flags and dials the formatted original
				// number; the contact only supplies the receiver fields and the reported account.
				String finalNumber = CallHelper.formatDialNumber(context, "2", dialNumber);
				CallHelper.reportCallEvent(context, account.currentUser, "", dialNumber, finalNumber, contact.accountId, p1, intent.getExtras().toString());
				intent.setData(Uri.parse("sip:" + finalNumber));
				// Unlike type 1, ori_dialNumber keeps the unformatted number while the SIP URI
				// uses the formatted one.
				intent.putExtra("ori_dialNumber", dialNumber);
				intent.putExtra("dialType", "2");

				intent.putExtra("chineseName", chineseName);
				intent.putExtra("receiverId", contact.accountId);
				intent.putExtra("receiverCompanyId", contact.companyId);

				CallHelper.reportDialType(context, account.currentUser, "2", finalNumber, "OtherApp", dialNumber, "2");
				presenter.authorizeAndDial(intent, finalNumber);
			} else {
				// An unrecognised type is reported with the contact's accountId, unlike the
				// missing-contact case, which reports an empty one.
				presenter.showWrongNumberDialog();
				CallHelper.reportCallEvent(context, account.currentUser, "", dialNumber, "", contact.accountId, p1, intent.getExtras().toString());
			}
		}
	}
}
