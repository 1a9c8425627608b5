/*
 * Dialing and call-support helpers for a VoIP client, built entirely from static methods and
 * static caches. PBX hosts, company prefix rules, saved accounts and VoIP settings are read from
 * shared preferences or database tables into static fields the first time a getter finds them
 * null, and every caller in the process then shares them. formatDialNumber and splitDialNumber
 * combine the prefix rules with the VoIP settings to rewrite or split a dialed number. The launch
 * path runs dialFromHistory or startCallSimple, then startCall, then launchCallActivity, which
 * sends an explicit intent to MainActivity. The remaining methods save and update call-record
 * rows, forward analytics events, show dialogs that send mail notices, and export the Linphone
 * log.
 */
package app.addressbook;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;

import app.addressbook.ui.ContentValuesFactory;
import app.config.PrefsUtil;
import app.contacts.ContactTable;
import database.CallDatabaseHelper;
import app.model.AccountInfo;
import app.model.CompanySide;
import app.model.UserProfile2;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.util.StringUtils;
import freecall.api.MailNoticeRequest;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.linphone.LinphoneManager;
import org.linphone.core.Core;

/**
 * Nothing here is instance state: every field and method is static, so each cache below is shared
 * across all screens that use the helper.
 */
public class CallHelper {

	/**
	 * Process-wide caches filled lazily. A null list or settings object means either not loaded
	 * yet or nothing found, so each getter reloads until data exists.
	 */
	public static HashMap<String, Pair<String, String>> pairCache;
	/**
	 * Written by loadAccounts and read by hasAccount; each profile carries only companyId,
	 * accountId and extensionNo.
	 */
	public static ArrayList<UserProfile2> accounts;
	/**
	 * Written by loadPrefixRules, and its list order decides which rule wins in formatDialNumber
	 * and splitDialNumber.
	 */
	public static ArrayList<CompanySide> prefixRules;
	/**
	 * Written by loadVoipSettings; stays null when the VoIP flag key is absent from the system
	 * preferences.
	 */
	public static AccountInfo voipSettings;
	/**
	 * Written by loadPbxIps; while null or empty, isCompanyHost uses its built-in host list
	 * instead.
	 */
	public static ArrayList<String> pbxIps;

	/**
	 * Load company prefix rules from database.
	 */
	public static void loadPrefixRules(Context context) {
		// The same helper class is built with 2 here, with 0 for call records and with 10 for
		// accounts; the rows returned depend on that argument.
		CallDatabaseHelper dbHelper = new ContactTable(context, 2);
		// All arguments are null, so every row comes back in the order the database returns them,
		// and that order carries through to rule matching.
		Cursor cursor = dbHelper.query(null, null, null, null);
		ArrayList<CompanySide> results = null;
		if (cursor != null) {
			// An empty table leaves prefixRules null, so getPrefixRules queries again on the next
			// call.
			if (cursor.getCount() > 0) {
				results = new ArrayList<CompanySide>();
				// The count check above guarantees a row, and the do-while reads that first row
				// before moving on.
				cursor.moveToFirst();
				// The column indexes are looked up once before the loop. A missing column makes
				// getColumnIndexOrThrow throw IllegalArgumentException out of this method.
				int i_co_id = cursor.getColumnIndexOrThrow("companyId");
				int i_plant = cursor.getColumnIndexOrThrow("plant");
				int i_side_code = cursor.getColumnIndexOrThrow("sideCode");
				int i_mvpn_code = cursor.getColumnIndexOrThrow("mvpnCode");
				int i_ext_len = cursor.getColumnIndexOrThrow("extensionLength");
				int i_replace_data = cursor.getColumnIndexOrThrow("replaceData");
				int i_line_prefix = cursor.getColumnIndexOrThrow("outLinePrefixCode");
				int i_g_line_prefix = cursor.getColumnIndexOrThrow("globalLinePrefixCode");
				do {
					CompanySide item = new CompanySide();
					item.companyId = cursor.getString(i_co_id);
					item.plant = cursor.getString(i_plant);
					item.sideCode = cursor.getString(i_side_code);
					item.mvpnCode = cursor.getString(i_mvpn_code);
					// The extension length is read as an int, and the dial-number methods compare
					// number lengths against it.
					item.extensionLength = cursor.getInt(i_ext_len);
					item.replaceData = cursor.getString(i_replace_data);
					item.outLinePrefixCode = cursor.getString(i_line_prefix);
					item.globalLinePrefixCode = cursor.getString(i_g_line_prefix);
					results.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Parsing runs only after the cursor is closed, so any failure in a rule does not hold the
		// cursor open.
		if (results != null) {
			for (CompanySide item : results) {
				try {
					// A JSON error is ignored and the rule is kept with whatever parsing produced.
					// The raw fields are cleared only after parsing, so later readers of them see
					// null.
					item.parseReplaceData(item.replaceData, item.outLinePrefixCode, item.globalLinePrefixCode);
				} catch (JSONException e) {
					;
				}
				item.replaceData = null; // release memory
				item.outLinePrefixCode = null; // release memory
				item.globalLinePrefixCode = null; // release memory
			}
		}
		// The cache is replaced wholesale, with null when nothing was read, so calling this again
		// refreshes the rules.
		prefixRules = results;
	}

	/**
	 * Reads the PBX address list into pbxIps and returns the stored list version, or "0" when none
	 * is stored. A missing set leaves pbxIps null. List order follows the stored set's iteration
	 * and is not sorted.
	 */
	public static String loadPbxIps(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.syriza.cmp.freecall.preference.pbxip", Context.MODE_PRIVATE);
		Set<String> ips = sp.getStringSet("pbxip", null);
		// The stored set is copied into a new list, so pbxIps does not share the set object handed
		// back by getStringSet.
		if (ips != null)
			pbxIps = new ArrayList<>(ips);
		else
			pbxIps = null;
		// The version is only returned, not cached; isCompanyHost ignores it.
		String version = sp.getString("version", "0");
		return version;
	}

	/**
	 * Show a dialog for the callee whose account is not effective.
	 */
	public static void showNotEffectiveDialog(final Context context, String api, final String userId, final ConfirmCallback callback,
	                                          final boolean showLockMsg) {
		// A null context shows nothing and invokes neither the callback nor the mail notice.
		if (context == null) {
			return;
		}
		// The lock variant is informational only: it has one OK button and never invokes the
		// callback.
		if (showLockMsg) {
			new AlertDialog.Builder(context)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.alert_title_not_effective_account)
					.setMessage(R.string.alert_message_not_effective_account2)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		}
		new AlertDialog.Builder(context)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.alert_title_not_effective_account)
				.setMessage(R.string.alert_message_not_effective_account)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a null callback, OK only closes the dialog.
						if (callback != null) {
							// The callback receives api as its second argument.
							callback.onConfirm(context, api);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel sends a missed-call mail notice to userId instead of calling.
						MailNoticeRequest mailRequest = new MailNoticeRequest(context, api, "QCall未接來電 / QCall missed call",
								"您有一通QCall未接來電，請開啟APP查詢 / You have a QCall missed call, please open the APP to see details",
								true, userId, false);
						// The listener is set before sendMailNotice is called, so it is in place
						// when the request reports back.
						mailRequest.listener = new NoOpAuthListener();
						mailRequest.sendMailNotice();
					}
				})
				.show();
	}

	/**
	 * Show a dialog for the callee who is not in use.
	 *
	 * @param context
	 * @param userId
	 */
	public static void showNotInUseDialog(final Context context, final String api, final String userId, final String profilePath) {
		// A null context returns before any preference is read or any dialog is shown.
		if (context == null) {
			return;
		}
		// new name (chinese + english)
		final String packageName = context.getPackageName();
		// The main app package reads preferences under a shorter base name; any other package uses
		// its own name.
		String basePkgName = "com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName;
		// These are the same system preferences that loadVoipSettings opens, resolved through the
		// same base-name rule.
		SharedPreferences sp = PrefsUtil.openPrefs(basePkgName, ".preference.system", context, Context.MODE_PRIVATE);
		// The name is built from the names stored in the system preferences: Chinese first, then
		// English, joined with a space when both exist. With neither, userId is used.
		String chinese = sp.getString("chinese_name", "");
		String english = sp.getString("english_name", "");
		String name;
		// This mirrors buildDisplayName, except that there is no profileId step; an empty result
		// falls back to userId just below.
		if (chinese == null || chinese.isEmpty()) {
			if (english == null || english.isEmpty())
				name = "";
			else
				name = english;
		} else {
			if (english == null || english.isEmpty())
				name = chinese;
			else
				name = chinese + " " + english;
		}
		if (name.length() == 0) {
			name = userId;
		}
		// The anonymous listeners need an effectively final variable, so the computed name is
		// copied here.
		final String displayName = name;
		new AlertDialog.Builder(context)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.alert_title_notinuse_freecall)
				.setMessage(R.string.alert_message_notinuse_freecall)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons send an invitation. OK passes true and Cancel passes false
						// as isToUserExisted.
						showInviteDialog(context, true, api, userId, displayName);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showInviteDialog(context, false, api, userId, displayName);
					}
				})
				.show();
	}

	/**
	 * Launch the UI of QCALL.
	 *
	 * @param context
	 * @param number
	 */
	public static void startCallSimple(Context context, String number, String mHisReceiverId, String mHisReceiverCompID,
	                                   String chineseName, String englishName, String dialtype) {
		// sipNumber and dialNumber are the same number here, with no prefix rewrite.
		startCall(context, number, number, mHisReceiverCompID, mHisReceiverId, chineseName, englishName, dialtype);
	}

	/**
	 * category is passed as reportDialType's api argument, and the literal History as dialFrom, so
	 * these events are always logged with the DialFrom key.
	 */
	public static void dialFromHistory(Context context, String category, String number, String receiverId,
	                                   String receiverCompId, String chineseName, String englishName, String dialTypeCode) {
		// A null number does nothing. Numbers containing '@' skip the prefix rewrite. For other
		// numbers the rewritten form is dialed, while the original goes along as the dial number.
		if (number != null) {
			boolean isCompanyUserPhoneNo = number.contains("@");
			if (!isCompanyUserPhoneNo) {
				// The result can equal number when settings, rules or a matching length are
				// missing, in which case both calls below receive the same value.
				String sipNumber = formatDialNumber(context, dialTypeCode, number);
				// Cost type "2" is the value saveCallRecord stores and updateCallRecords filters
				// on.
				CallHelper.reportDialType(context, category, dialTypeCode, sipNumber, "History", number, "2");
				startCall(context, sipNumber, number, receiverCompId, receiverId, chineseName, englishName, dialTypeCode);
			} else {
				CallHelper.reportDialType(context, category, dialTypeCode, number, "History", number, "2");
				startCall(context, number, number, receiverCompId, receiverId, chineseName, englishName, dialTypeCode);
			}
		}
	}

	/**
	 * Launch the UI of QCALL.
	 *
	 * @param context
	 * @param sipNumber
	 * @param dialNumber
	 */
	public static void startCall(Context context, String sipNumber, String dialNumber,
	                             String mHisReceiverCompID, String mHisReceiverId,
	                             String chineseName, String englishName, String dialtype) {
		// Plain calls go through with an empty display name, audio only, and no conversation id.
		launchCallActivity(context, sipNumber, dialNumber, mHisReceiverCompID, mHisReceiverId,
				chineseName, englishName, dialtype, "", false,null);
	}

	public static void launchCallActivity(Context context, String sipNumber, String dialNumber,
	                                      String mHisReceiverCompID, String mHisReceiverId,
	                                      String chineseName, String englishName, String dialtype,
	                                      String displayName, boolean isVideo, String chatGroupId) {
		Intent intent = new Intent();
		// The explicit class means the intent always goes to MainActivity, whatever other
		// activities handle sip: URIs.
		intent.setClass(context, MainActivity.class);
		// The dialed target travels as a sip: URI; the other call details go as extras.
		intent.setData(Uri.parse("sip:" + sipNumber));
		// The call action travels as an extra named action; the intent's own action is left unset.
		intent.putExtra("action", "android.intent.action.CALL");
		intent.putExtra("ori_dialNumber", dialNumber);
		intent.putExtra("dialType", dialtype);
		intent.putExtra("chineseName", chineseName);
		intent.putExtra("englishName", englishName);
		intent.putExtra("receiverId", mHisReceiverId);
		intent.putExtra("receiverCompanyId", mHisReceiverCompID);
		// This flag is always true for launches built here.
		intent.putExtra("fromInternal", true);
		intent.putExtra("displayName", displayName);
		intent.putExtra("isVideo", isVideo);
		intent.putExtra("conversationId", chatGroupId);
		// A failed launch is swallowed, so callers get no signal that no call screen opened.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			String message = e.getMessage();
		}
	}

	/**
	 * Fills in receiver ids on every call-record row with this dialed number and cost type "2".
	 */
	public static void updateCallRecords(Context context, String sipNumber, String mHisReceiverId, String mHisReceiverCompID) {
		// This is the same helper argument that saveCallRecord uses, so both touch the same rows.
		CallDatabaseHelper dbHelper = new ContactTable(context, 0);
		// escape quotes so the number stays inside the SQL string literal
		String where = new StringBuilder()
				.append("dialNumber").append(" = '")
				.append(sipNumber == null ? null : sipNumber.replace("'", "''")).append("' and ")
				.append("costtype").append(" = '").append("2").append("'").toString();
		// The factory takes alternating key and value arguments, so the receiver id goes to
		// receiverid and the company id to receivercompanyid.
		ContentValues values = ContentValuesFactory.buildContentValues(
				"receiverid", mHisReceiverId,
				"receivercompanyid", mHisReceiverCompID
		);
		// A null number appends the text null, so the clause then matches only rows storing that
		// text.
		dbHelper.update(values, where, null);
	}

	/**
	 * isToUserExisted is passed in two argument positions and also goes to the result listener.
	 */
	public static void showInviteDialog(Context context, boolean isToUserExisted, final String api, final String userId, final String receiverDisplayName) {
		// invite him to use free call
		final String content = StringUtils.concat(receiverDisplayName,
				" 嘗試使用QCall與您連繫並邀請您使用QCall ! \n" +
						" 安裝路徑：http://mobileapp.intranet.example/cmpapp/appdetail.html?APPName=QCall");
		// The subject is fixed, and the body starts with receiverDisplayName, followed by the
		// fixed invitation text.
		MailNoticeRequest mailRequest = new MailNoticeRequest(context, api,
				"QCall邀請通知",
				content,
				isToUserExisted, userId, isToUserExisted);
		// The send result goes to a SendResultToaster built with the same isToUserExisted flag.
		mailRequest.listener = new SendResultToaster(isToUserExisted);
		mailRequest.sendMailNotice();
	}

	/**
	 * Check if the given host is the PBX server.
	 *
	 * @param context
	 * @param host
	 * @return a boolean, {@code true} if the given host is the PBX server,
	 * {@code false} otherwise.
	 */
	public static boolean isCompanyHost(Context context, String host) {
		// Loads lazily. When no list is stored, a fixed set of built-in hosts is used instead: the
		// hostname is compared ignoring case, the addresses exactly.
		if (pbxIps == null) {
			// The version string that loadPbxIps returns is discarded; only the pbxIps side effect
			// matters here.
			loadPbxIps(context);
		}
		if (pbxIps == null || pbxIps.size() <= 0) {
			return "callcenter.intranet.example".equalsIgnoreCase(host) ||
					"203.0.113.89".equals(host) ||
					"203.0.113.81".equals(host) ||
					"203.0.113.82".equals(host) ||
					"203.0.113.179".equals(host);
		}
		// A null host never matches a stored entry. Entries are compared ignoring case.
		if (host == null || pbxIps == null || pbxIps.size() <= 0) {
			return false;
		}
		// The scan is linear and stops at the first match; duplicate entries change nothing.
		for (String ip : pbxIps) {
			if (host.equalsIgnoreCase(ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns an underscore-encoded address into an '@' address. secretary must not be null. 22 is
	 * the length of the fixed value compared below; a longer value keeps its tail after the
	 * replaced prefix.
	 */
	public static String normalizeSecretaryAddress(String secretary) {
		// A string without an underscore comes back as it is, and nothing below touches it.
		if (secretary.contains("_")) {
			int _len = secretary.length();
			// The length check runs before equals, so only an exact 22-character match takes this
			// branch.
			if (_len == 22 && "secretary_corp.example".equals(secretary)) {
				secretary = "secretary@corp.example";
			} else if (_len > 22 && secretary.startsWith("secretary_corp.example")) {
				// The tail from position 22 onward is kept as it is. Any underscore in it is still
				// subject to the last-underscore step below.
				secretary = new StringBuilder("secretary@corp.example").append(secretary.substring(22)).toString();
			}
			// Next, the last remaining underscore, if any, becomes '@', so "name_host" gives
			// "name@host". Earlier underscores stay.
			int _idx = secretary.lastIndexOf('_');
			if (_idx > -1) {
				// Only the last underscore is replaced. For example, a_b_c becomes a_b@c.
				secretary = new StringBuilder(secretary.substring(0, _idx)).append('@').append(secretary.substring(_idx + 1)).toString();
			}
		}
		return secretary;
	}

	/**
	 * This never loads anything. It returns null when cachePair has never run or the id was never
	 * cached.
	 */
	public static Pair<String, String> getCachedPair(String messageId) {
		if (pairCache == null) {
			return null;
		}
		return pairCache.get(messageId);
	}

	public static ArrayList<CompanySide> getPrefixRules(Context context) {
		// A null result, whether from no rows or not yet loaded, triggers a fresh query on every
		// call.
		if (prefixRules == null) {
			loadPrefixRules(context);
		}
		return prefixRules;
	}

	/**
	 * Rewrites a dialed number into the form the VoIP server routes. The number comes back
	 * unchanged when there are no VoIP settings, VoIP is off, the number is null or empty, no
	 * prefix rules exist, or the dial type is not 1, 2, 3, 5, 6 or 7.
	 */
	public static String formatDialNumber(Context context, String dialType, String number) {
		String dialNumber = number;
		// This may load the settings from preferences on first use; a null result means no VoIP
		// flag is stored.
		AccountInfo setting = getVoipSettings(context);
		if (setting == null || number == null || !setting.useVoip) {
			return dialNumber;
		}
		// prefix rules
		ArrayList<CompanySide> prefixRules = getPrefixRules(context);
		if (prefixRules == null || prefixRules.size() <= 0) {
			return number;
		}
		// The empty-number check comes after the rules lookup, so an empty number still causes the
		// rules to load.
		int length = number.length();
		if (length <= 0) {
			return dialNumber;
		}
		// Both lookups use side codes. site identifies the account's own site, and prefix is the
		// rule whose side code leads the dialed number.
		CompanySide site = null;
		CompanySide prefix = null;
		// Two lookups happen in one pass. site is the first rule whose side code equals the
		// account's own site code, ignoring case. prefix is the first rule whose side code starts
		// the number. Rules with an empty side code are never chosen, and the loop stops once both
		// are found, so rule order decides ties.
		for (CompanySide prefixRule : prefixRules) {
			if (prefixRule.sideCode == null || prefixRule.sideCode.length() <= 0) {
				continue;
			}
			if (site == null && prefixRule.sideCode.equalsIgnoreCase(setting.comSiteCode)) {
				site = prefixRule;
			}
			if (prefix == null && number.startsWith(prefixRule.sideCode)) {
				prefix = prefixRule;
			}
			if (site != null && prefix != null) {
				break;
			}
		}
		// No side code leads the number, so it is handled as a local extension. The extension
		// length comes from the own-site rule, or from the account setting when that rule is
		// absent.
		if (prefix == null) {
			// Example with extension length 4: as type 1, 5678 becomes compBxCodeFc + comSiteCode
			// + 5678. A 5-digit number fails the length check and comes back unchanged.
			int extLen = site == null ? setting.comExtLen : site.extensionLength;
			int mvpnlen = site == null || site.mvpnCode == null ? 0 : site.mvpnCode.length();
			int extLenMvpn = extLen + mvpnlen;
			// Type 1 is rewritten even when outbound calling is off. Types 2, 3, 5, 6 and 7 need
			// outbound enabled.
			if ("1".equals(dialType)) {
				// Type 1 is the only type built from compBxCodeFc; every other type uses
				// compBxCode.
				if (length == extLen) {
					dialNumber = new StringBuilder().append(setting.compBxCodeFc)
							.append(setting.comSiteCode).append(number).toString();
				}
			} else if (setting.isOutboundEnabled()) {
				if ("2".equals(dialType)) {
					if (length == extLen) {
						dialNumber = new StringBuilder().append(setting.compBxCode)
								.append(setting.comSiteCode).append(number).toString();
					}
				} else if ("3".equals(dialType)) {
					// The number must be exactly the MVPN code followed by an extension. With MVPN
					// code "6" and extension length 4, "65678" is accepted and becomes compBxCode
					// + site code + "65678".
					if (mvpnlen > 0 && length == extLenMvpn && number.startsWith(site.mvpnCode)) {
						dialNumber = new StringBuilder().append(setting.compBxCode)
								.append(setting.comSiteCode).append(number).toString();
					}
				} else if ("7".equals(dialType) ||
						"6".equals(dialType) ||
						"5".equals(dialType)) {
					// Types 5, 6 and 7 have no length check, so any number that does not already
					// carry compBxCode is rewritten. Type 4 matches no branch and stays unchanged.
					String prefixCode = setting.callOutPrefixCode;
					int prefixLen = prefixCode == null ? 0 : prefixCode.length();
					boolean hasLinePrefix = setting.isOutLineEnabled();
					// Numbers that already start with compBxCode are left as they are, so this
					// branch does not add the code twice.
					if (!number.startsWith(setting.compBxCode)) {
						if (hasLinePrefix) {
							dialNumber = new StringBuilder().append(setting.compBxCode)
									.append(setting.comSiteCode).append(number).toString();
						} else {
							if (prefixLen == 0) {
								dialNumber = new StringBuilder().append(setting.compBxCode
								).append(setting.comSiteCode).append(number).toString();
							} else {
								// The call-out prefix code goes between the site code and the
								// number only when out-line is disabled and the code is non-empty.
								dialNumber = new StringBuilder().append(setting.compBxCode)
										.append(setting.comSiteCode)
										.append(setting.callOutPrefixCode).append(number)
										.toString();
							}
						}
					}
				}
			}
			// This returns without entering the side-code branch below, even if no dial type
			// matched.
			return dialNumber;
		}
		// With a side code in front, every dial type needs outbound enabled, type 1 included.
		// Example: side code "12", extension length 4 and MVPN code "6" give extLenFull 6 and
		// mvpnLenFull 7. As type 2, "125678" becomes compBxCode + "125678", and a bare "5678"
		// becomes compBxCode + own site code + "5678".
		if (setting.isOutboundEnabled()) {
			// Lengths now come from the rule that matched the leading side code, not from the
			// own-site rule or the account setting.
			int extLen = prefix.extensionLength;
			int sideLen = prefix.sideCode.length();
			int mvpnlen = prefix.mvpnCode == null ? 0 : prefix.mvpnCode.length();
			int extLenFull = sideLen + extLen;
			int mvpnLenFull = sideLen + mvpnlen + extLen;
			if ("1".equals(dialType)) {
				if (length == extLenFull) {
					dialNumber = new StringBuilder().append(setting.compBxCodeFc).append(number).toString();
				} else if (length == extLen) {
					dialNumber = new StringBuilder().append(setting.compBxCodeFc)
							.append(setting.comSiteCode).append(number).toString();
				}
			} else if ("2".equals(dialType)) {
				if (length == extLenFull) {
					dialNumber = new StringBuilder().append(setting.compBxCode).append(number).toString();
				} else if (length == extLen) {
					dialNumber = new StringBuilder().append(setting.compBxCode)
							.append(setting.comSiteCode).append(number).toString();
				}
			} else if ("3".equals(dialType)) {
				// The MVPN code must sit right after the side code. With side code 12, MVPN code 6
				// and length 4, the number 1265678 has length 7 and becomes compBxCode + 1265678.
				if (mvpnlen > 0 && length == mvpnLenFull &&
						number.startsWith(prefix.mvpnCode, sideLen)) {
					dialNumber = new StringBuilder().append(setting.compBxCode).append(number).toString();
				}
			} else if ("7".equals(dialType) ||
					"6".equals(dialType) ||
					"5".equals(dialType)) {
				String prefixCode = setting.callOutPrefixCode;
				int prefixLen = prefixCode == null ? 0 : prefixCode.length();
				boolean hasLinePrefix = setting.isOutLineEnabled();
				// Without an own-site rule, the number counts as same-site.
				boolean isIntranetSide = true;
				if (site != null) {
					// Same-site is decided by comparing side codes ignoring case, so a number
					// whose leading side code is the account's own counts as intranet.
					String currCode = prefix.sideCode;
					String intraCode = site.sideCode;
					isIntranetSide = currCode.equalsIgnoreCase(intraCode);
				}
				if (!number.startsWith(setting.compBxCode)) {
					// A number for another site only gets compBxCode in front. The call-out prefix
					// code is applied only within the own site.
					if (!isIntranetSide) {
						dialNumber = new StringBuilder().append(setting.compBxCode)
								.append(number).toString();
					} else if (hasLinePrefix) {
						dialNumber = new StringBuilder().append(setting.compBxCode).append(number).toString();
					} else {
						if (prefixLen == 0) {
							dialNumber = new StringBuilder().append(setting.compBxCode).append(number).toString();
						} else {
							// The call-out prefix code is inserted after the side code. With side
							// code "12" and prefix code "9", "125678" becomes compBxCode +
							// "1295678".
							dialNumber = new StringBuilder().append(setting.compBxCode)
									.append(prefix.sideCode)
									.append(setting.callOutPrefixCode)
									.append(number.substring(prefix.sideCode.length()))
									.toString();
						}
					}
				}
			}
		}
		// When outbound is disabled, a number with a leading side code always falls through to
		// here unchanged.
		return dialNumber;
	}

	/**
	 * Fallback order: Chinese and English joined with a space, then either one alone, then userId,
	 * then profileId when userId is null or empty. The result is null when all are missing.
	 */
	public static String buildDisplayName(String chinese, String english, String userId, String profileId) {
		String name;
		if (chinese == null || chinese.isEmpty()) {
			if (english == null || english.isEmpty()) {
				// Unlike the name logic in showNotInUseDialog, an empty userId falls back to
				// profileId, which may itself be null or empty.
				name = (userId == null || userId.isEmpty()) ? profileId : userId;
			} else {
				name = english;
			}
		} else {
			if (english == null || english.isEmpty()) {
				name = chinese;
			} else {
				name = chinese + " " + english;
			}
		}
		return name;
	}

	/**
	 * Return the VOIP settings according to the current account.
	 *
	 * @param context
	 **/
	public static AccountInfo getVoipSettings(Context context) {
		// While no VoIP flag is stored, each call reads the preferences again.
		if (voipSettings == null) {
			loadVoipSettings(context);
		}
		return voipSettings;
	}

	/**
	 * Try to split company site code and extension number from the given
	 * string.
	 *
	 * @param dialNumber
	 * @return an array of string with two elements,
	 * the first one is the company site code;
	 * the second element is the extension number.
	 */
	public static String[] splitDialNumber(Context context, String dialType, String dialNumber) {
		// default array: empty string with zero-length
		String[] EMPTY_STRING_ARRAY = new String[]{"", ""};
		// Uses the same rule lookup as formatDialNumber but ignores whether outbound calling is
		// enabled, and only types 1, 2 and 3 are split. The array is created per call, so filling
		// it in place stays local. When nothing matches, both elements stay "".
		AccountInfo setting = getVoipSettings(context);
		if (setting == null || dialNumber == null) {
			return EMPTY_STRING_ARRAY;
		}
		// prefix rules
		ArrayList<CompanySide> prefixRules = getPrefixRules(context);
		if (prefixRules == null || prefixRules.size() <= 0) {
			return EMPTY_STRING_ARRAY;
		}
		int length = dialNumber.length();
		if (length <= 0) {
			return EMPTY_STRING_ARRAY;
		}
		CompanySide site = null;
		CompanySide prefix = null;
		for (CompanySide prefixRule : prefixRules) {
			if (prefixRule.sideCode == null || prefixRule.sideCode.length() <= 0) {
				continue;
			}
			// The rule lookup matches formatDialNumber, so both methods pick the same site and
			// prefix rules for the same input.
			if (site == null && prefixRule.sideCode.equalsIgnoreCase(setting.comSiteCode)) {
				site = prefixRule;
			}
			if (prefix == null && dialNumber.startsWith(prefixRule.sideCode)) {
				prefix = prefixRule;
			}
			if (site != null && prefix != null) {
				break;
			}
		}
		if (prefix == null) {
			// Without a leading side code, the own site code is reported. For type 3 the MVPN code
			// is cut off, so "65678" gives {own site code, "5678"}.
			int extLen = site == null ? setting.comExtLen : site.extensionLength;
			int mvpnlen = site == null || site.mvpnCode == null ? 0 : site.mvpnCode.length();
			int extLenMvpn = extLen + mvpnlen;
			if ("1".equals(dialType)) {
				if (length == extLen) {
					// comSiteCode defaults to an empty string when none is stored, so the first
					// element can be empty even after a match.
					EMPTY_STRING_ARRAY[0] = setting.comSiteCode;
					EMPTY_STRING_ARRAY[1] = dialNumber;
				}
			} else if ("2".equals(dialType)) {
				// Types 1 and 2 split in the same way here; only formatDialNumber treats them
				// differently.
				if (length == extLen) {
					EMPTY_STRING_ARRAY[0] = setting.comSiteCode;
					EMPTY_STRING_ARRAY[1] = dialNumber;
				}
			} else if ("3".equals(dialType)) {
				if (mvpnlen > 0 && length == extLenMvpn && dialNumber.startsWith(site.mvpnCode)) {
					EMPTY_STRING_ARRAY[0] = setting.comSiteCode;
					// The MVPN code is cut off by its length. With MVPN code 6, the number 65678
					// gives 5678.
					EMPTY_STRING_ARRAY[1] = dialNumber.substring(mvpnlen);
				}
			}
			return EMPTY_STRING_ARRAY;
		}
		int extLen = prefix.extensionLength;
		int sideLen = prefix.sideCode.length();
		int mvpnlen = prefix.mvpnCode == null ? 0 : prefix.mvpnCode.length();
		int extLenFull = sideLen + extLen;
		int mvpnLenFull = sideLen + mvpnlen + extLen;
		if ("1".equals(dialType)) {
			// With side code 12 and length 4, the number 125678 splits into 12 and 5678.
			if (length == extLenFull) {
				EMPTY_STRING_ARRAY[0] = prefix.sideCode;
				EMPTY_STRING_ARRAY[1] = dialNumber.substring(sideLen);
			} else if (length == extLen) {
				EMPTY_STRING_ARRAY[0] = setting.comSiteCode;
				EMPTY_STRING_ARRAY[1] = dialNumber;
			}
		} else if ("2".equals(dialType)) {
			if (length == extLenFull) {
				EMPTY_STRING_ARRAY[0] = prefix.sideCode;
				EMPTY_STRING_ARRAY[1] = dialNumber.substring(sideLen);
			} else if (length == extLen) {
				EMPTY_STRING_ARRAY[0] = setting.comSiteCode;
				EMPTY_STRING_ARRAY[1] = dialNumber;
			}
		} else if ("3".equals(dialType)) {
			if (mvpnlen > 0 && length == mvpnLenFull && dialNumber.startsWith(prefix.mvpnCode, sideLen)) {
				EMPTY_STRING_ARRAY[0] = prefix.sideCode;
				// Taking the last extLen characters drops both the side code and the MVPN code:
				// "1265678" gives {"12", "5678"}.
				EMPTY_STRING_ARRAY[1] = dialNumber.substring(length - extLen);
			}
		}
		// Any other dial type, or a length that matches nothing, returns both elements as empty
		// strings.
		return EMPTY_STRING_ARRAY;
	}

	/**
	 * api is stored in the userCampId column and userId in the companyId column, so readers of
	 * those columns get these two values.
	 */
	public static void saveCallRecord(Context context, String api, final String userId,
	                                  long callbackTime, String mDialNumber,
	                                  String chineseName, String englishName, String displayName,
	                                  String dialLineType,
	                                  String mHisReceiverCompID, String mHisReceiverId,
	                                  String directiontype, String receivetype) {
		// A callbackTime of zero or less means the current time. The date is formatted in the
		// device's default time zone, and Locale.US keeps the digits ASCII. directiontype and
		// receivetype must not be null.
		Date date = new Date();
		// A callbackTime of zero or below leaves the date at the moment new Date() was built.
		if (callbackTime > 0) {
			date.setTime(callbackTime);
		}
		// format date-time string
		String dialtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(date);
		// Empty direction and receive types fall back to "1" and "0".
		if (directiontype.length() == 0) {
			directiontype = "1";
		}
		if (receivetype.length() == 0) {
			receivetype = "0";
		}
		// convert it into our database record
		CallDatabaseHelper dbHelper = new ContactTable(context, 0);
		// The same factory as in updateCallRecords builds the first two columns; the remaining
		// columns are added one by one.
		ContentValues values = ContentValuesFactory.buildContentValues(
				"userCampId", api,
				"companyId", userId
		);
		// companyCode, employeeId and dataType are always stored as empty strings.
		values.put("companyCode", "");
		values.put("employeeId", "");
		values.put("chineseName", chineseName);
		values.put("englishName", englishName);
		values.put("dialNumber", mDialNumber);
		values.put("dialledDate", dialtime);
		values.put("dataType", "");
		values.put("dialtype", dialLineType);
		values.put("directiontype", directiontype);
		values.put("receivetype", receivetype);
		// Cost type "2" marks these records; updateCallRecords only touches rows with it.
		values.put("costtype", "2");
		values.put("receiverid", mHisReceiverId);
		values.put("receivercompanyid", mHisReceiverCompID);
		values.put("displayName", displayName);

		// Each call inserts a new row; nothing checks for an existing row with the same number or
		// time.
		dbHelper.insert(values);
	}

	/**
	 * A later call with the same messageId replaces the earlier pair.
	 */
	public static void cachePair(String messageId, String sipId, String secret) {
		// The map is created on the first put, which is why getCachedPair must handle null.
		if (pairCache == null) {
			pairCache = new HashMap<>();
		}
		pairCache.put(messageId, new Pair<>(sipId, secret));
	}

	/**
	 * Matches api against each account's accountId and extension against its extensionNo, both
	 * ignoring case. Either match is enough. With both empty, the result is false.
	 */
	public static boolean hasAccount(Context context, String api, String extension) {
		// An empty account table leaves accounts null, so every call queries the database again.
		if (accounts == null) {
			loadAccounts(context);
		}
		if (accounts == null || accounts.size() <= 0) {
			return false;
		}
		boolean noPhone = TextUtils.isEmpty(api);
		boolean noExt = TextUtils.isEmpty(extension);
		if (noPhone && noExt) {
			return false;
		}
		for (UserProfile2 account : accounts) {
			// Example: with api empty and extension 1234, a profile whose extensionNo is 1234
			// matches whatever its accountId holds.
			if ((!noPhone && api.equalsIgnoreCase(account.accountId)) ||
					(!noExt && extension.equalsIgnoreCase(account.extensionNo))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The three arrays are matched by position: CallStatus goes with callType and userId, and
	 * CallId goes with callId and an empty string.
	 */
	public static void reportCallStatus(Context context, String api, String callType, String userId, String callId) {
		AnalyticsLogger.logEvents(context, api,
				new String[]{"CallStatus", "CallId"},
				new String[]{callType, callId},
				new String[]{userId, ""});
	}

	public static void reportCallEvent(Context context, String api, String callType, String userId,
	                                   String componentName, String accessId, String phoneNo, String events) {
		// events is passed as the tag argument, and the third key slot is left empty while phoneNo
		// fills its third-array position.
		AnalyticsLogger.logEventsWithTag(context, api,
				new String[]{"CallStatus", "CallId", ""},
				new String[]{callType, componentName, ""},
				new String[]{userId, accessId, phoneNo},
				events);
	}

	public static void reportDeclineCall(Context context, String api, String userId, String callId, String profileId) {
		// profileId is placed in the Reason slot, and the status is always DeclineCall.
		AnalyticsLogger.logEvents(context, api,
				new String[]{"CallStatus", "CallId", "Reason"},
				new String[]{"DeclineCall", callId, profileId},
				new String[]{userId, "", ""}
		);
	}

	/**
	 * Every dial-type code outside 1, 2, 3, 4, 6 and 7 is logged as Others, including null.
	 */
	public static void reportDialType(Context context, String api, String dialType, String dialNumber,
	                                  String dialFrom, String dialFromNumber, String costtype) {
		String typeAnalyticMsg;

		// Type "5" has no label of its own and is logged as "Others".
		if ("1".equals(dialType)) {
			typeAnalyticMsg = "QCall";

		} else if ("2".equals(dialType)) {
			typeAnalyticMsg = "Ext";
		} else if ("3".equals(dialType)) {
			typeAnalyticMsg = "MVPN";
		} else if ("4".equals(dialType)) {
			typeAnalyticMsg = "Mobile";
		} else if ("6".equals(dialType)) {
			typeAnalyticMsg = "OutLine";
		} else if ("7".equals(dialType)) {
			typeAnalyticMsg = "GlobalLine";
		} else {
			typeAnalyticMsg = "Others";
		}
		// When dialFrom is null, the DialFrom key and dialFromNumber are dropped. costtype sits in
		// the third array in both branches.
		if (dialFrom == null) {
			AnalyticsLogger.logEvents(context, api,
					new String[]{"DialType", "", "CostType"},
					new String[]{typeAnalyticMsg, "", ""},
					new String[]{dialNumber, "", costtype}
			);
		} else {
			AnalyticsLogger.logEvents(context, api,
					new String[]{"DialType", "DialFrom", "CostType"},
					new String[]{typeAnalyticMsg, dialFrom, ""},
					new String[]{dialNumber, dialFromNumber, costtype}
			);
		}
	}

	public static void reportChatDial(Context context, String api, String userId) {
		// Chat and email dials each log a single DialType event with the userId value.
		AnalyticsLogger.logEvent(context, api, "DialType", "Chat", userId);
	}

	public static void reportEmailDial(Context context, String api, String userId) {
		AnalyticsLogger.logEvent(context, api, "DialType", "EMail", userId);
	}

	public static void reportLinkOpen(Context context, String api, String dialType, String dialNumber,
	                                  String message, String authId, String ipAddress, String from, String messageId) {
		// Here dialType fills the first key slot, with the literal APPID as its value. message,
		// ipAddress and from fill the other value slots, and messageId is the tag.
		AnalyticsLogger.logEventsWithTag(context, api,
				new String[]{dialType, "DialNumber", "ToUser", "AuthCode"},
				new String[]{"APPID", message, ipAddress, from},
				new String[]{dialNumber, authId, "", ""},
				messageId);
	}

	public static void reportLinkOpenFromOther(Context context, String api, String dialNumber,
	                                           String message, String authId, String ipAddress, String from, String messageId) {
		// The fixed key LinkOpenFromOther takes the place that reportLinkOpen gives to dialType.
		CallHelper.reportLinkOpen(context, api, "LinkOpenFromOther", dialNumber,
				message, authId, ipAddress, from, messageId);
	}

	public static void reportPushResult(Context context, String api, String userId, String remoteId, boolean isSend, boolean isSuccess) {
		String typeAnalyticMsg;
		// isSuccess matters only for sends; a receive is always logged as Receive.
		if (isSend) {
			if (isSuccess) {
				typeAnalyticMsg = "SendSuccess";
			} else {
				typeAnalyticMsg = "SendFailed";
			}
		} else {
			typeAnalyticMsg = "Receive";
		}
		AnalyticsLogger.logEventsWithTag(context, api,
				new String[]{"Push"},
				new String[]{typeAnalyticMsg},
				new String[]{userId},
				remoteId
		);
	}

	public static void reportPushRegistration(Context context, String api, boolean isSuccess, String remoteId) {
		String typeAnalyticMsg;
		// A single Push event is logged, with remoteId as its extra value.
		if (isSuccess) {
			typeAnalyticMsg = "RegisterSuccess";
		} else {
			typeAnalyticMsg = "RegisterFailed";
		}
		AnalyticsLogger.logEvent(context, api,
				"Push",
				typeAnalyticMsg,
				remoteId
		);
	}

	/**
	 * Copies the compressed Linphone log collection to the download folder, then deletes the
	 * compressed source. Nothing is shown when there is no core or no log. An IOException shows
	 * the failure toast.
	 */
	public static void exportLogFile(final Context context) {
		// The target file name is fixed, so each export writes to the same path in the download
		// folder.
		File dirPath = AppUtil.getCampDownloadDir();
		File file = new File(dirPath, "QCall_log.gz");
		try {
			// A null core or an empty path skips both the copy and the toast, so the user sees no
			// message.
			Core core = LinphoneManager.getCore();
			String log = core != null ? core.compressLogCollection() : null;
			if (log != null && log.length() > 0) {
				File logFile = new File(log);
				FileUtils.copyFile(logFile, file);
				boolean isDeleted = logFile.delete(); // delete original log file.
				// Both toasts need a thread with a Looper, so this method is called from the UI
				// thread.
				Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
			}
		} catch (IOException ex) {
			Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This follows the same flow as exportLogFile, but the compressed log is copied into the
	 * caller's descriptor instead of the download folder.
	 */
	public static void exportLogToDescriptor(Context context, FileDescriptor fd) {
		try {
			Core core = LinphoneManager.getCore();
			String log = core != null ? core.compressLogCollection() : null;
			if (log != null && log.length() > 0) {
				File logFile = new File(log);
				FileUtils.copyToDescriptor(logFile, fd);
				boolean isDeleted = logFile.delete(); // delete original log file.
				Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();
			}
		} catch (IOException ex) {
			Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Load accounts from database.
	 */
	public static void loadAccounts(Context context) {
		// Each column fills the profile field of the same name, so hasAccount compares api with
		// the accountId column.
		CallDatabaseHelper dbHelper = new ContactTable(context, 10);
		Cursor cursor = dbHelper.query(null, null, null, null);
		ArrayList<UserProfile2> results = null;
		if (cursor != null) {
			// An empty table leaves accounts null, so hasAccount reloads on each call.
			if (cursor.getCount() > 0) {
				results = new ArrayList<UserProfile2>();
				// The count check above guarantees a first row for the do-while.
				cursor.moveToFirst();
				int i_co_id = cursor.getColumnIndexOrThrow("companyId");
				int i_user = cursor.getColumnIndexOrThrow("accountId");
				int i_ext = cursor.getColumnIndexOrThrow("extensionNo");
				do {
					UserProfile2 account = new UserProfile2();
					account.companyId = cursor.getString(i_co_id);
					account.accountId = cursor.getString(i_user);
					account.extensionNo = cursor.getString(i_ext);
					results.add(account);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// cache the accounts into memory
		accounts = results;
	}

	/**
	 * Load VOIP settings from shared preferences.
	 *
	 * @param context
	 */
	public static void loadVoipSettings(Context context) {
		// The main package maps to a shorter base name, the same rule that showNotInUseDialog
		// uses, so both read the same preference file.
		String packageName = context.getPackageName();
		String basePkgName = "com.syriza.cmp.freecall".equals(packageName) ? "com.syriza.cmp" : packageName;
		SharedPreferences sp = PrefsUtil.openPrefs(basePkgName, ".preference.system", context, Context.MODE_PRIVATE);
		AccountInfo setting = null;
		// Settings exist only when the VoIP flag key is stored. Otherwise voipSettings stays null,
		// getVoipSettings reloads on every call, and dial numbers are left unchanged. ICE and SRTP
		// default to on; the other flags default to off.
		if (sp.contains("fc_a_usevoip")) {
			// companyId and accountId default to empty strings when they are absent.
			String companyId = sp.getString("fc_a_companyid", "");
			String accountId = sp.getString("fc_a_accountid", "");
			setting = new AccountInfo();
			setting.useVoip = sp.getBoolean("fc_a_usevoip", false);
			setting.callOutLine = sp.getBoolean("fc_a_calloutline", false);
			setting.callGlobalLine = sp.getBoolean("fc_a_callgloballine", false);
			setting.companyId = companyId;
			setting.accountId = accountId;
			setting.compBxCode = sp.getString("fc_a_compbxcode", "");
			setting.compBxCodeFc = sp.getString("fc_a_compbxcode_fc", "");
			// A missing extension length defaults to 0. No number ever matches that length in the
			// dial-number methods, because empty numbers return early.
			setting.comExtLen = sp.getInt("fc_a_comextlen", 0);
			setting.comSiteCode = sp.getString("fc_a_comsitecode", "");
			setting.callOutPrefixCode = sp.getString("fc_a_calloutprefixcode", "");
			setting.canUseVoipContent = sp.getString("fc_a_canusevoipcontent", "");
			setting.callOutPrefixCodeFlag =
					sp.getString("fc_a_calloutprefixcodeflag", "");
			setting.dialPadDefaultType = sp.getString("fc_a_dialpaddefaulttype", "");
			setting.plant = sp.getString("fc_a_plant", "");
			setting.sipIceEnable = sp.getBoolean("fc_a_sipiceenable", true);
			setting.sipSrtpEnable = sp.getBoolean("fc_a_sipsrtpenable", true);
		}
		// Replacing the field with null when the flag is absent clears any settings that were
		// cached earlier.
		voipSettings = setting;
	}

	/**
	 * In showNotEffectiveDialog the second argument is the api value.
	 */
	public interface ConfirmCallback {
		void onConfirm(Context context, String userId);
	}
}
