/*
 * A contact detail screen that shows one person's phone numbers, extensions, email, chat and
 * attachment entries as tappable rows, plus a call-history tab. The contact comes from the
 * activity's intent, or from a directory search when the intent only carries a search keyword.
 * loadQcallInfo then finds the contact's VoIP account record in a local table, or queries it
 * remotely when none is cached. populateDetails turns contact and record into actionItems, which
 * the adapter and click listener share by index. A click picks a VoIP-or-GSM chooser by the row's
 * icon. callNumber handles the phone permission, keeps a pending call in fields until
 * onRequestPermissionsResult replays it, and records GSM calls in call history.
 */
package com.syriza.cmp.addressbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;

import app.model.AccountInfo;
import app.model.ContactRecord;
import app.contact.api.AddContactApi;
import app.contact.api.PartnerDirectoryRequest;
import app.addressbook.CallHelper;
import database.CallDatabaseHelper;
import app.chat.ChatHelper;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.SkypeDialer;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import freecall.api.QueryPersonRequest;
import app.addressbook.ui.AddContactResultHandler;
import app.addressbook.ui.AddressActionListener;
import app.addressbook.ui.AddressDialogListener;
import app.addressbook.ui.CallConfirmListener;
import app.addressbook.ui.CallHistoryFragment;
import app.addressbook.ui.ContentValuesFactory;
import app.addressbook.ui.CursorHelper;
import app.addressbook.ui.DeferredRefreshTask;
import app.addressbook.ui.DialogChoiceListener;
import app.addressbook.ui.PhoneNumberCallback;
import app.addressbook.ui.TabPageChangeListener2;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tab selection and pager swipes stay in step: onTabChanged moves the pager, and
 * TabPageChangeListener2, set in populateDetails, handles the other direction.
 */
public class AddressBookDetailFragment2 extends Fragment implements TabHost.OnTabChangeListener {

    /**
     * The contact's VoIP account record. It is null until loadQcallInfo finds one, and it is set
     * back to null when a remote query fails. Its canUseVoip, canCallFromPbx, haveSettingPbx,
     * registeredApp and effectiveAccount flags decide which rows and call choices appear.
     */
    public ContactRecord qcallInfo;

    public HorizontalScrollView scrollView;

    public ViewPager pager;

    /**
     * Built in populateDetails with the details page and, except on the user's own card, a
     * call-history page.
     */
    public AddressBookDetailFragment.DetailPagerAdapter pagerAdapter;

    public TabHost tabHost;

    // login info
    public String userCampId;
    /**
     * Either taken from the intent or replaced by the current user's values in loadIds.
     */
    public String companyId;
    /**
     * Always read from AddressBookTabHostActivity.getCurrentUserName in loadIds. getCompanyPhone
     * uses it as the s_companyCode lookup key.
     */
    public String companyCode;

    // main contact info
    public UserProfile2 contact;

    /**
     * Rows of the details list, rebuilt on each populateDetails. Keys are "image", "actionHead"
     * and "actionItem", with optional "phoneNumber", "textColor", "isSiteExtension", "AttCode",
     * "AttImHere" and "AttSite". The adapter and the click listener both index this same list by
     * row position.
     */
    public ArrayList<HashMap<String, Object>> actionItems;

    // whether changes are allowed
    public boolean readOnly;

    /**
     * -1 when the intent has no "Position" extra.
     */
    public int position;

    /**
     * Eight slots that line up index by index with actionHeads and actionItems_strings in
     * populateDetails. In the click listener the icon also selects the action, so slots 0 and 2 to
     * 5 share the phone icon and are dialled through the same path.
     */
    public final static int[] iconResIds = {
            R.drawable.img_icon_phone, R.drawable.img_icon_ext, R.drawable.img_icon_phone,
            R.drawable.img_icon_phone, R.drawable.img_icon_phone, R.drawable.img_icon_phone,
            R.drawable.img_icon_mail, R.drawable.img_icon_chat };
    public AddressBookDetailAdapter adapter;
    /**
     * Set from contact.email in populateDetails. The mail click reads contact.email again rather
     * than this field.
     */
    public String email;
    /**
     * Created in loadQcallInfo before a remote query and dismissed in that query's callback.
     */
    public Dialog progressDialog;
    /**
     * Computed once in onCreate. It decides whether the choosers offer a GSM option, whether the
     * GSM fallback dials at all, and whether a failed click shows call_alert.
     */
    public boolean gsmEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        gsmEnabled = AppUtil.isPhoneAvailable(getActivity());

        // The contact may be absent from the intent. onActivityCreated then loads it through a
        // directory search.
        Intent intent = getActivity().getIntent();
        contact = (UserProfile2) intent.getSerializableExtra(UserProfile2.class.getName());
        userCampId = intent.getStringExtra("UserCampId");
        companyId = intent.getStringExtra("CompanyId");

        // A missing or empty UserCampId or CompanyId replaces both ids with the current user's.
        // For example, UserCampId "u1" with no CompanyId still ends with both values taken from
        // the activity. companyCode is loaded in either case.
        if (userCampId == null || userCampId.length() == 0 || companyId == null || companyId.length() == 0) {
            loadIds(true);
        } else {
            loadIds(false);
        }

        readOnly = intent.getBooleanExtra("ReadOnly", false);

        this.position = intent.getIntExtra("Position", -1);
    }

    /**
     * When includeUserId is false, only companyCode changes, and the ids from the intent are kept.
     */
    public final void loadIds(boolean includeUserId) {
        if (includeUserId) {
            userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
            companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
        }

        companyCode = AddressBookTabHostActivity.getCurrentUserName(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain tvName, tvEnterpriseName, the horizontal scroll view, the pager
        // and android.R.id.tabhost, because populateDetails looks each of them up.
        View view = inflater.inflate(R.layout.fragment_addressbook_detail2, container, false);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the add-favourite item appears only when the checks below pass on
        // this pass. populateDetails calls invalidateOptionsMenu once a contact is shown, which
        // runs this again.
        menu.clear();

        boolean hasContact = contact != null;

        // Adding is offered only when edits are allowed, a contact is loaded, the contact is not
        // the user and the contact is not already flagged as visible.
        if (!readOnly && hasContact && !isOwnCard() && !isAlreadyFavorite()) {
            inflater.inflate(R.menu.addressbook_favorite_add, menu);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a contact already in the intent, the VoIP record is loaded straight away. Otherwise
        // only the "loadEmployee" action can supply one.
        if (contact != null) {
            loadQcallInfo(getActivity());

            trackPersonalDetail(getActivity(), userCampId, "Partner", userCampId, contact.accountId);
        } else {

            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String CMD = bundle.getString("Action");

                if ("loadEmployee".equals(CMD)) {

                    String UserCampId = bundle.getString("UserCampId");
                    String CompanyId = bundle.getString("CompanyId");
                    String EmpID = bundle.getString("SearchKeyWord");
                    // Searches the directory for SearchKeyWord with the ids from the extras. The
                    // response arrives in onPartnersLoaded below.
                    PartnerDirectoryRequest directoryRequest = new PartnerDirectoryRequest(getActivity(), CompanyId,
                            UserCampId, EmpID, "1", "1", AppUtil.getDefaultLocale(), true);
                    directoryRequest.task.showProgress = true;
                    directoryRequest.listener = new PartnerDirectoryRequest.PartnerDirectoryListener() {
                        @Override
                        public void onPartnersLoaded(Context context, ArrayList<UserProfile2> contacts) {

                            // Only the first match is used. An empty or null list leaves contact
                            // null, so loadQcallInfo skips the lookup and the later refresh shows
                            // no_info.
                            if (contacts != null && contacts.size() > 0) {
                                contact = contacts.get(0);
                            }

                            // getActivity() is null once the fragment has been detached while the
                            // request ran, and the screen is then not refreshed. The tracking
                            // event below is still logged, with an empty findWho when no contact
                            // was found.
                            if (getActivity() != null) {
                                loadQcallInfo(context);
                            }

                            if (contact != null)
                                trackPersonalDetail(context, userCampId, "Partner", userCampId, contact.accountId);
                            else
                                trackPersonalDetail(context, userCampId, "Partner", userCampId, "");
                        }
                    };

                    directoryRequest.buildParams();
                }
            }
        }
    }

    /**
     * True only when the contact's accountId matches the current user id, ignoring case. A null
     * accountId never counts as the user's own card.
     */
    public final boolean isOwnCard() {
        if (contact != null) {
            String mobile = contact.accountId;

            if (mobile == null) {
                return false;
            }

            if (userCampId.equalsIgnoreCase(mobile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Being a favourite is read from contact.isVisible(). Without a contact the answer is false.
     */
    public final boolean isAlreadyFavorite() {
        if (contact != null) {
            return contact.isVisible();
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuItemAdd) {
            // The menu item can remain visible after a successful add until the menu is rebuilt,
            // so this check runs again at click time.
            if (isAlreadyFavorite()) {
                Toast.makeText(getActivity(), R.string.already_exists, Toast.LENGTH_LONG).show();

            } else {
                FragmentActivity activity = getActivity();
                ArrayList<UserProfile2> itemsAfterExecute = new ArrayList<>();

                // The contact object is marked as in the contact list before the request is sent.
                // It keeps this mark whatever AddContactResultHandler later receives.
                contact.inContactList = "Y";
                itemsAfterExecute.add(contact);

                AddContactApi addContact = new AddContactApi(activity, companyId, userCampId, itemsAfterExecute);
                addContact.listener = new AddContactResultHandler(this, activity);

                addContact.addContacts();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true only when the VoIP chooser is shown. The GSM fallback returns false even when
     * it dials, and the click listener shows call_alert only if the result is false and GSM is
     * unavailable.
     */
    public static boolean showPhoneDialog(AddressBookDetailFragment2 detailFragment, String head, String number) {
        AccountInfo voip = CallHelper.getVoipSettings(detailFragment.getActivity());
        boolean supported = false;

        // Only the user's own VoIP settings are checked here: useVoip, callOutLine and outbound
        // dialling must all be on. The contact's qcallInfo plays no part, unlike the extension and
        // MVPN choosers.
        if (voip != null && voip.useVoip && voip.callOutLine && voip.isOutboundEnabled()) {
            // 如果本地用户有权使用vos，其他用户也有权使用vos，提示用户选择vos还是GSM外呼，
            // 如果手机不支持GSM外呼，取消单选框，默认 vos 外呼
            String[] items;
            // The VoIP choice is always index 0 and GSM, when present, is index 1.
            // AddressActionListener receives that index together with the number.
            if (detailFragment.gsmEnabled) {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall),
                        detailFragment.getString(R.string.freecalll_call_gsm) };
            } else {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall) };
            }

            new AlertDialog.Builder(detailFragment.getActivity()).setIcon(R.drawable.img_icon_phone).setTitle(head).setItems(
                    items, new AddressActionListener(detailFragment, number)).setNegativeButton(R.string.cancel, null).show();

            supported = true;

        } else {
            // 否则，默认 GSM 外呼。
            if (detailFragment.gsmEnabled) {
                // Goes through callNumber's own GSM confirmation dialog, with dial type "5".
                detailFragment.callNumber(false, number, "5", true);
            }
        }

        return supported;
    }

    /**
     * Same decision as showPhoneDialog for rows with the img_phone icon. It differs in its icon,
     * in CallConfirmListener and in GSM dial type "4".
     */
    public static boolean showOtherPhoneDialog(AddressBookDetailFragment2 detailFragment, String head, String number) {
        AccountInfo voip = CallHelper.getVoipSettings(detailFragment.getActivity());
        boolean supported = false;

        if (voip != null && voip.useVoip && voip.callOutLine && voip.isOutboundEnabled()) {
            // 如果本地用户有权使用vos，其他用户也有权使用vos，提示用户选择vos还是GSM外呼，
            // 如果手机不支持GSM外呼，取消单选框，默认 vos 外呼
            String[] items;
            if (detailFragment.gsmEnabled) {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall),
                        detailFragment.getString(R.string.freecalll_call_gsm) };
            } else {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall) };
            }

            new AlertDialog.Builder(detailFragment.getActivity()).setIcon(R.drawable.img_phone).setTitle(head).setItems(items,
                    new CallConfirmListener(detailFragment, number)).setNegativeButton(R.string.cancel, null).show();

            supported = true;

        } else {
            // 否则，默认 GSM 外呼。
            if (detailFragment.gsmEnabled) {
                detailFragment.callNumber(false, number, "4", true);
            }
        }

        return supported;
    }

    public static boolean showExtCallChoice(AddressBookDetailFragment2 detailFragment, String head, String number, String extension) {
        AccountInfo voip = CallHelper.getVoipSettings(detailFragment.getActivity());
        boolean supported = false;
        // This needs a VoIP account with PBX settings, which is stricter than showPhoneDialog.
        // For example, side code "6" and extension "1234" produce "61234"
        // for the VoIP choice, while the GSM choice keeps `number`.
        ContactRecord qcallInfo = detailFragment.qcallInfo;
        // The local VoIP flag alone is not enough here. The contact's qcallInfo must also allow
        // VoIP and PBX calling and must have PBX settings.
        if (voip != null && voip.useVoip && qcallInfo != null && qcallInfo.canUseVoip && qcallInfo.canCallFromPbx
                && qcallInfo.haveSettingPbx) {
            // 如果本地用户有权使用vos，其他用户也有权使用vos，提示用户选择vos还是GSM外呼，
            // 如果手机不支持GSM外呼，取消单选框，默认 vos 外呼
            if (qcallInfo != null && qcallInfo.sideCode != null) {
                extension = qcallInfo.sideCode + extension;
            }

            String[] items;
            if (detailFragment.gsmEnabled) {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall),
                        detailFragment.getString(R.string.freecalll_call_gsm) };
            } else {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall) };
            }

            new AlertDialog.Builder(detailFragment.getActivity()).setIcon(R.drawable.img_icon_ext).setTitle(head).setItems(items,
                    new DialogChoiceListener(detailFragment, extension, number)).setNegativeButton(R.string.cancel, null).show();

            return true;

        } else {
            // 如果手机支持GSM外呼，默认 GSM 外呼。
            if (detailFragment.gsmEnabled) {
                // Without the VoIP conditions the unprefixed number is dialled over GSM with type
                // "2", and the method returns false.
                detailFragment.callNumber(false, number, "2", true);
            }
        }

        return supported;
    }

    /**
     * Same gate as showExtCallChoice, but the VoIP number comes from contact.mvpn, which must be
     * non-null here, prefixed by sideCodeMvpn when that is set. AddressDialogListener gets both
     * the MVPN number and the plain number.
     */
    public static boolean showMvpnCallChoice(AddressBookDetailFragment2 detailFragment, String head, String number) {
        AccountInfo voip = CallHelper.getVoipSettings(detailFragment.getActivity());
        boolean supported = false;
        ContactRecord qcallInfo = detailFragment.qcallInfo;
        if (voip != null && voip.useVoip && qcallInfo != null && qcallInfo.canUseVoip && qcallInfo.canCallFromPbx
                && qcallInfo.haveSettingPbx) {
            // 如果本地用户有权使用vos，其他用户也有权使用vos，提示用户选择vos还是GSM外呼，
            // 如果手机不支持GSM外呼，取消单选框，默认 vos 外呼
            String mvpnNumber = detailFragment.contact.mvpn.trim();
            if (qcallInfo != null && qcallInfo.sideCodeMvpn != null) {
                mvpnNumber = qcallInfo.sideCodeMvpn + mvpnNumber;
            }

            String[] items;
            if (detailFragment.gsmEnabled) {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall),
                        detailFragment.getString(R.string.freecalll_call_gsm) };
            } else {
                items = new String[] { detailFragment.getString(R.string.freecalll_call_qcall) };
            }

            new AlertDialog.Builder(detailFragment.getActivity()).setIcon(R.drawable.img_icon_mvpn).setTitle(head).setItems(items,
                    new AddressDialogListener(detailFragment, mvpnNumber, number)).setNegativeButton(R.string.cancel, null).show();

            return true;

        } else {
            // 否则，默认 GSM 外呼。
            if (detailFragment.gsmEnabled) {

                // The GSM fallback dials the passed number, not the MVPN, with type "3".
                detailFragment.callNumber(false, number, "3", true);

            }
        }

        return supported;
    }

    /**
     * Always returns true, so the click listener never shows call_alert for these rows. A call is
     * placed only through VoIP. For example, site prefix "8" and number "200" arrive as "8200",
     * and companyPbxCode "9" makes the dialled number "98200".
     */
    public static boolean sendSiteExtensionCall(AddressBookDetailFragment2 detailFragment, String head, String number) {
        AccountInfo voip = CallHelper.getVoipSettings(detailFragment.getActivity());
        ContactRecord qcallInfo = detailFragment.qcallInfo;
        if (voip != null && voip.useVoip && qcallInfo != null && qcallInfo.canUseVoip && qcallInfo.canCallFromPbx
                && qcallInfo.haveSettingPbx) {
            // 如果本地用户有权使用vos，其他用户也有权使用vos，默认vos 外呼
            number = detailFragment.qcallInfo.companyPbxCode + number;

            detailFragment.callNumber(true, number, "2", true);
        }

        return true;
    }

    /**
     * Writes one outgoing-call row for the current contact. contact and callType must be non-null.
     */
    public static void saveCallHistory(AddressBookDetailFragment2 detailFragment, String number, String typeString,
                                       String callType, String receiverId, String receiverCompanyId) {
        // record in call history
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        String user = detailFragment.userCampId;

        UserProfile2 contact = detailFragment.contact;
        String companyId = contact.companyId;
        String empCampId = contact.siteCode;
        String empId = contact.employeeId;
        String enterprise = null;
        // dpt starts as the Chinese name and ends as the English-name column, and enterprise ends
        // as the Chinese-name column. For example, Chinese "王" with English "Wang" stores both as
        // given. An empty Chinese name with English "Wang" stores that empty Chinese name and
        // "Wang".
        String dpt = contact.chineseName;

        // When neither Chinese nor English name is set, the dialled number is stored as the name so the
        // history row still has a label.
        if (dpt != null && dpt.length() > 0) {
            enterprise = dpt;
            dpt = contact.englishName;
        } else {
            dpt = contact.englishName;

            if (dpt != null && dpt.length() > 0) {
                enterprise = contact.chineseName;
                dpt = contact.englishName;
            } else {
                enterprise = number;
                dpt = null;
            }
        }

        String date2 = date;

        String remark = contact.dataType;

        // if callType is omitted, default to GSM
        if (callType.length() == 0) {
            callType = "1";
        }

        // The table is used through CallDatabaseHelper, and insert writes the single row built
        // below.
        CallDatabaseHelper helper = new ContactTable(detailFragment.getActivity(), 0);
        // The ids go in through ContentValuesFactory and the rest are put one by one.
        // directiontype "1" and receivetype "0" are fixed for every row written here, and
        // displayName is stored as an explicit null.
        ContentValues contentValues = ContentValuesFactory.buildContentValues("userCampId", user,
                "companyId", companyId);
        contentValues.put("companyCode", empCampId);
        contentValues.put("employeeId", empId);
        contentValues.put("chineseName", enterprise);
        contentValues.put("englishName", dpt);
        contentValues.put("dialNumber", number);
        contentValues.put("dialledDate", date2);
        contentValues.put("dataType", remark);
        contentValues.put("dialtype", typeString);
        contentValues.put("directiontype", "1");
        contentValues.put("receivetype", "0");
        contentValues.put("costtype", callType);
        contentValues.put("receiverid", receiverId);
        contentValues.put("receivercompanyid", receiverCompanyId);
        contentValues.put("displayName", (String) null);

        helper.insert(contentValues);
    }

    public final void callNumber(boolean vosCall, String number, String typeString, boolean showSelect) {

        // With showSelect true, the phone permission is requested first, and a false result sends
        // the call to the pending fields. onRequestPermissionsResult replays it with showSelect
        // false, so permission is not requested a second time.
        if (!showSelect || PermissionUtils.requestCallPhoneFromFragment(getActivity(), this)) {

            if (vosCall) {

                // A VoIP call without a dial type ends quietly, with no toast.
                if (typeString == null) {
                    return;
                }

                // check network
                if (!AppUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.error_message_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The last argument is "2" for VoIP here and "1" on the GSM path below. No
                // call-history row is written on this path.
                CallHelper.reportDialType(getActivity(), userCampId, typeString, number, null, null, "2");

                // Without a nickname, the call screen gets the accountId, Chinese and English name. With
                // one, it gets the nickname and status.
                if (contact.getNicknameOrEmpty().isEmpty()) {

                    CallHelper.startCallSimple(getActivity(), number, contact.accountId, contact.companyId, contact.chineseName,
                            contact.englishName, typeString);
                } else {

                    CallHelper.startCallSimple(getActivity(), number, contact.getNicknameOrEmpty(), contact.companyId,
                            contact.getStatusOrEmpty(), "", typeString);
                }

            } else {
                // GSM calls need both a number and a type. Nothing is reported, dialled or saved
                // until the user confirms in a dialog that shows the number.
                if (number == null || typeString == null) {
                    return;
                }

                final String TYPESTRING = typeString;
                final String NUMBER = number;

                new AlertDialog.Builder(getActivity()).setMessage(number).setPositiveButton(R.string.title_call, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // If dialNumber throws ActivityNotFoundException, the dial type has
                        // already been reported but saveCallHistory is skipped, and only the toast
                        // appears.
                        try {

                            CallHelper.reportDialType(getActivity(), userCampId, TYPESTRING, NUMBER, null, null, "1");
                            FileUtils.dialNumber(getActivity(), NUMBER);
                            saveCallHistory(AddressBookDetailFragment2.this, NUMBER, TYPESTRING, "1",
                                    contact.accountId, contact.companyId);

                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getActivity(), getString(R.string.call_alert), Toast.LENGTH_SHORT).show();

                        }
                    }

                }).setNegativeButton(R.string.cancel, null).show();

            }
        } else {
            // remember the call until the permission result arrives
            pendingCall = vosCall;
            pendingNumber = number;
            pendingCallType = typeString;
        }
    }

    /**
     * A null input gives "", while "" or the text "null" in any case gives the no_info string. Any
     * other text is returned unchanged. populateDetails relies on this split: only a null Chinese
     * name falls through to the English name.
     */
    public final String textOrNoInfo(String s) {
        String result;

        if (s == null) {
            result = "";
        } else if (s.equals("")) {
            result = (String) getResources().getText(R.string.no_info);
        } else if (s.equalsIgnoreCase("null")) {
            result = (String) getResources().getText(R.string.no_info);
        } else {
            result = s;
        }

        return result;
    }

    /**
     * Returns the prefix of the first SiteInfo whose code matches the name, ignoring case, as
     * stored. It returns "" when there are no site infos or no match. A null name matches nothing.
     */
    public String findAttributeValue(String name) {
        String answer = "";

        if (contact.getSiteInfos() == null || contact.getSiteInfos().length == 0) {
            return "";
        } else {
            for (UserProfile2.SiteInfo info : contact.getSiteInfos()) {
                if (info.code.equalsIgnoreCase(name)) {
                    answer = info.prefix;
                    break;
                }
            }
        }

        return answer;
    }

    public final void loadQcallInfo(final Context context) {
        View view = getView();

        AccountInfo voip = CallHelper.getVoipSettings(context);
        // A locally cached account is used first, and the remote query runs only when none is
        // found. Without VoIP support or an accountId, qcallInfo stays unchanged and the screen
        // is refreshed as is.
        if (voip != null && voip.useVoip && contact != null && contact.accountId != null && contact.accountId.length() > 0) {
            // The account is looked up by the contact's company and accountId.
            ContactTable helper = new ContactTable(context, 9);
            ContactRecord info = helper.getAccount(contact.companyId, contact.accountId);
            if (info != null) {
                qcallInfo = info;
                if (view != null) {
                    // When a cached record is found it is used at once, and the refresh is posted
                    // to the view's message queue. If the view does not exist yet, nothing is
                    // posted.
                    view.post(new DeferredRefreshTask(this));
                }

            } else {

                // Kept in progressDialog so the query callback below can dismiss it.
                progressDialog = LoadingDialog.createSpinnerDialog(context);

                QueryPersonRequest query = new QueryPersonRequest(context, contact.accountId, companyId, userCampId, false);
                // The response is handled in onPersonFailed, which receives the record or null,
                // plus an optional error message. The record is stored and shown even when it is
                // null, and it is cached locally only for favourites.
                query.listener = new QueryPersonRequest.PersonWithErrorListener() {
                    @Override
                    public void onPersonFailed(Context context, ContactRecord contactInfo, String errorMessage) {
                        // A null record clears any earlier qcallInfo, so populateDetails then
                        // builds no VoIP row.
                        qcallInfo = contactInfo;
                        populateDetails();

                        if (isAlreadyFavorite()) {
                            new ContactTable(context, 9).insertAccount(contactInfo);
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The toast appears only when no record came back. A server error message
                        // picks the server-error wording, and its absence picks the connection
                        // wording. Both end with the reopen-page hint.
                        if (contactInfo == null) {
                            if (errorMessage != null) {
                                Toast.makeText(context, context.getString(R.string.error_message_server_error) + errorMessage
                                        + context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, context.getString(R.string.error_message_connect_failed)
                                        + context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
                            }
                        }

                    }

                    @Override
                    public void onPerson(Context context, ContactRecord contactInfo) {
                    }
                };
                query.queryPerson();
            }

        } else {

            if (view != null) {
                view.post(new DeferredRefreshTask(this));
            }
        }
    }

    /**
     * Looks up the company phone prefix for dialling the contact's numbers. The query matches the
     * user's company pair and the contact's companyId and siteCode pair, and the first result's
     * t_companyPhone is read through CursorHelper.
     */
    public final String getCompanyPhone(ContactTable helper) {
        String result = null;

        // If any of the four keys is null the query is skipped, and the fallback below is used.
        if (companyId != null && companyCode != null && contact.companyId != null && contact.siteCode != null) {
            Cursor cursor = helper.query(null, "s_companyId=? and s_companyCode=? and t_companyId=? and t_companyCode=?",
                    new String[] { companyId, companyCode, contact.companyId, contact.siteCode }, null);

            if (cursor != null && cursor.getCount() > 0) {
                result = CursorHelper.getStringColumn(cursor, "t_companyPhone");
            }

            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        // When the lookup gives nothing, the contact's own companyPhone is used with its separators
        // normalised to ",". The result is never null, so callers can put it in front of a number.
        if (result == null || result.length() == 0) {

            result = contact.companyPhone;

            if (result == null) {
                result = "";

            } else if (result.length() > 0) {
                result = StringUtils.normalizeSeparators(result, ",");
            }
        }

        return result;
    }

    /**
     * keys, values and vals line up index by index, so OpenView goes with "PersonalDetail" and
     * whoTap, WhoTap with "" and whoTapId, and FindWho with "" and findWho. The callers here pass
     * userCampId as both userId and whoTapId.
     */
    public final void trackPersonalDetail(Context context, String userId, String whoTap, String whoTapId, String findWho) {

        String[] keys = { "OpenView", "WhoTap", "FindWho" };
        String[] values = { "PersonalDetail", "", "" };
        String[] vals = { whoTap, whoTapId, findWho };
        AnalyticsLogger.logEvents(context, userId, keys, values, vals);
    }

    /**
     * Adds two things to the base row binding: a location marker and the site prefix on
     * site-extension rows. It reads the outer actionItems by position, so it must be built on that
     * same list, as populateDetails does.
     */
    public class AddressBookDetailAdapter extends AdapterListFragment.ActionItemAdapter {

        public AddressBookDetailAdapter(Context context, List<? extends Map<String, ?>> data, View.OnClickListener clicker) {
            super(context, data, clicker);
        }

        @Override
        public void onBindViewHolder(AdapterListFragment.ActionItemAdapter.ActionItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            Map<String, Object> item = actionItems.get(position);
            TextView headText = holder.headText;

            // "Y" in any case puts the location icon at the end of the head text. Otherwise the
            // drawables are cleared, so a reused holder does not keep an earlier row's icon.
            Object code = item.get("AttImHere"); // 在场

            if (code != null && ((String) code).equalsIgnoreCase("Y")) {
                headText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_location_big, 0);
            } else {
                headText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            Object isSiteExtension = item.get("isSiteExtension");
            boolean isSiteExt = false;

            if (isSiteExtension != null) {
                isSiteExt = (Boolean) isSiteExtension;
            }

            // Site-extension rows show the site prefix in front of the stored number. For example,
            // prefix "8" and item "200" display "8200", which is also the number the click
            // listener hands to sendSiteExtensionCall.
            if (isSiteExt) {
                String siteCode = findAttributeValue((String) item.get("AttSite"));
                holder.itemText.setText(siteCode + item.get("actionItem"));
            }

        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab ids are "0" and "1" in populateDetails, so the parsed id is the page index. false
        // switches pages without a smooth scroll.
        int column = Integer.parseInt(tabId);
        pager.setCurrentItem(column, false);
    }

    public final void populateDetails() {

        View view = getView();

        // Runs only once the view exists. It is also called from the remote query callback, which
        // may arrive after the view is gone.
        if (view == null) {
            return;
        }

        if (contact == null) {

            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvEnterpriseName = (TextView) view.findViewById(R.id.tvEnterpriseName);

            tvName.setText(R.string.no_info);
            tvEnterpriseName.setText(R.string.no_info);

            return;

        } else {

            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvEnterpriseName = (TextView) view.findViewById(R.id.tvEnterpriseName);

            String enterpriseName = textOrNoInfo(contact.chineseName);
            // The English name is used only when the Chinese name is null. An empty Chinese name
            // already reads as no_info here and is kept.
            if (enterpriseName.length() == 0) {
                enterpriseName = textOrNoInfo(contact.englishName);
            }
            tvName.setText(enterpriseName);
            // The second text field shows the contact's sipAccount, not a company name.
            tvEnterpriseName.setText(textOrNoInfo(contact.sipAccount));

            // update other values
            getActivity().invalidateOptionsMenu();
        }

        // Each of these fields is trimmed, so each must be non-null on the contact.
        String extensionNumber = contact.extensionNo.trim();
        String phone = contact.companyPhone.trim(); // companyPhone
        String other = contact.phone.trim(); // phone
        String otherType = contact.other1.trim(); // otherType
        String otherType2 = contact.other2.trim(); // otherType2
        String otherType3 = contact.other3.trim(); // otherType3
        String mobile;
        // mobile is the nickname when there is one and the accountId otherwise. Both the message
        // row and the VoIP call use it.
        if (contact.getNicknameOrEmpty().isEmpty()) {

            mobile = contact.accountId;
        } else {
            mobile = contact.getNicknameOrEmpty();
        }
        email = contact.email;

        // Index-aligned with iconResIds: 0 company phone, 1 extension, 2 phone, 3 to 5 other
        // numbers, 6 email and 7 the message target.
        final String[] actionHeads = new String[] { getString(R.string.call_company_phone), getString(R.string.call_extnumber),
                getString(R.string.call_phone), getString(R.string.call_other1), getString(R.string.call_other2),
                getString(R.string.call_other3), getString(R.string.send_mail), getString(R.string.send_message) };

        final String[] actionItems_strings = new String[] { phone, extensionNumber, other, otherType, otherType2, otherType3, email, mobile };

        actionItems = new ArrayList<>();
        AccountInfo voip = CallHelper.getVoipSettings(getActivity());

        // Starts as the contact's company phone but is replaced by getCompanyPhone's result
        // wherever a dialling prefix is needed.
        String companyPhone = phone;

        // show qcall
        if (voip != null && voip.useVoip && qcallInfo != null && qcallInfo.canUseVoip) {
            String qcallPhone = qcallInfo.accountId;

            if (qcallPhone != null && qcallPhone.length() > 0) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("image", R.drawable.img_icon_qcall);
                item.put("actionHead", getString(R.string.app_name_freecall));

                if (contact.getNicknameOrEmpty().isEmpty()) {
                    if (qcallInfo.aliasAccount != null && qcallInfo.aliasAccount.length() > 0) {
                        item.put("actionItem", qcallInfo.aliasAccount);
                    } else {
                        item.put("actionItem", mobile);
                    }
                } else {

                    item.put("actionItem", mobile);
                }

                if (!qcallInfo.registeredApp) {
                    // This is an opaque grey in ARGB, used when the person has not registered the app.
                    item.put("textColor", new Integer(0xffacacac));
                }

                actionItems.add(item);
            }
        }

        // 这里根据分机号，拿公司所有的电话信息，
        ContactTable cm = new ContactTable(getActivity(), 1);

        for (int i = 0; i < iconResIds.length; i++) {
            UserProfile2.ExtensionNo[] extensions;

            // the extension slot lists every extension number when the contact has any
            if (i == 1 && (extensions = contact.getExtensionNos()) != null && extensions.length > 0) {
                // Each extension gets its own row, headed by the extension's name. Its phoneNumber
                // is the company prefix plus the extension, so prefix "021555" and extension "12"
                // dial "02155512". Extensions with an empty number are skipped.
                companyPhone = getCompanyPhone(cm);

                for (UserProfile2.ExtensionNo extension : extensions) {
                    if (extension.number != null && extension.number.length() > 0) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("phoneNumber", companyPhone + extension.number);
                        item.put("image", iconResIds[i]);
                        item.put("actionHead", extension.name);
                        item.put("actionItem", extension.number);

                        actionItems.add(item);
                    }
                }
            } else {
                // Empty or null slots produce no row. When slot 1 has no extension list,
                // extensionNo is handled here like the other numbers.
                if (actionItems_strings[i] == null || "".equals(actionItems_strings[i])) {
                    continue;
                }

                HashMap<String, Object> item = new HashMap<String, Object>();

                // The condition holds exactly for slots 1 to 5. These get a dialled number of
                // company prefix plus value, for example "021" and "8800" give "0218800". Slot 0
                // already is the company phone, and slots 6 and 7 are not dialled.
                if (i >= 0 && i <= 5 && i != 0) {
                    // 这里根据分机号，拿公司所有的电话信息，算出电话
                    companyPhone = getCompanyPhone(cm);

                    item.put("phoneNumber", companyPhone + actionItems_strings[i]);
                }

                item.put("image", iconResIds[i]);
                item.put("actionHead", actionHeads[i]);
                item.put("actionItem", actionItems_strings[i]);

                actionItems.add(item);
            }

        }

        // Attachment rows with empty content are dropped. The type chooses the icon, and the icon
        // later chooses the action: Skype, description, site extension, Phone (the otherinfo icon
        // when changeName is "Y", img_phone otherwise), or the plain phone icon for any other
        // type.
        UserProfile2.Attachment[] attachments = contact.getAttachments();

        if (attachments != null) {

            for (UserProfile2.Attachment attach : attachments) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                if (attach.content != null && attach.content.length() > 0) {
                    item.put("actionItem", attach.content.trim());

                    if ("Skype".equalsIgnoreCase(attach.type)) {
                        item.put("image", R.drawable.img_skype);
                    } else if (attach.isDescription()) {
                        item.put("image", R.drawable.img_others);
                    } else if ("SiteExtension".equalsIgnoreCase(attach.type)) {
                        item.put("image", R.drawable.img_businesstrip);
                        item.put("isSiteExtension", Boolean.TRUE);
                    } else if ("Phone".equalsIgnoreCase(attach.type)) {
                        if ("Y".equalsIgnoreCase(attach.changeName)) {
                            item.put("image", R.drawable.img_otherinfo);
                        } else {
                            item.put("image", R.drawable.img_phone);
                        }
                    } else {
                        item.put("image", R.drawable.img_icon_phone);
                    }

                    item.put("actionHead", attach.name);
                    item.put("AttCode", attach.code);
                    item.put("AttImHere", attach.imHere);
                    item.put("AttSite", attach.site);

                    actionItems.add(item);
                }
            }
        }

        // A final copy, so the click listener below can capture the mobile value.
        final String MOBILE = mobile;

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                // The clicked view's tag must hold an Integer index into actionItems.
                int index = ((Integer) view.getTag()).intValue();
                Map<String, Object> item = actionItems.get(index);

                String head = (String) item.get("actionHead");
                String number = (String) item.get("actionItem");

                // Every row built above sets "image". The icon id, not the text, decides what a
                // click does.
                int id = (Integer) item.get("image");

                if (R.drawable.img_skype == id) {
                    SkypeDialer skype = new SkypeDialer(activity);
                    skype.dialSkype(number);
                    AnalyticsLogger.logEvent(activity, userCampId, "DialType", "Skype", number);

                } else if (R.drawable.img_icon_mail == id) {
                    try {
                        String email = contact.email;
                        // Nothing happens when the contact has no email. The usage report is sent
                        // only after the chooser has started, and a missing mail app is only
                        // logged.
                        if (email != null && !email.isEmpty()) {

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                            emailIntent.setType("message/rfc822");
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));

                            CallHelper.reportEmailDial(activity, userCampId, email);
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.e("AddressBookDetailFragment", "sendEmail failed");
                    }
                } else if (R.drawable.img_icon_chat == id) {

                    String attCode = (String) item.get("AttCode");

                    // Only the message row, slot 7, uses the chat icon, and it never carries
                    // AttCode, so the chat starts with the contact's accountId.
                    if (attCode == null) {
                        ChatHelper chat = new ChatHelper(activity);

                        chat.startChat(contact.accountId, contact.chineseName);
                        CallHelper.reportChatDial(activity, userCampId, contact.accountId);
                    }

                } else if (R.drawable.img_icon_qcall == id) {
                    // The VoIP row dials the nickname or the mobile number, not the QCall account.
                    // Nothing happens while qcallInfo is null.
                    final String qcallNumber = MOBILE;

                    if (qcallInfo != null) {
                        // A registered, effective account gets a VoIP call with type "1". A
                        // registered account that is not effective gets the not-effective dialog
                        // with a PhoneNumberCallback. An unregistered one gets the not-in-use
                        // dialog.
                        if (qcallInfo.registeredApp) {

                            if (qcallInfo.effectiveAccount) {
                                callNumber(true, qcallNumber, "1", true);
                            } else {
                                CallHelper.showNotEffectiveDialog(activity, qcallNumber, userCampId, new PhoneNumberCallback(
                                        AddressBookDetailFragment2.this), false);
                            }
                        } else {
                            CallHelper.showNotInUseDialog(activity, qcallNumber, userCampId, null);
                        }
                    }

                } else {
                    // When a row has a derived phoneNumber, it replaces the displayed text as the
                    // number to dial, so the company prefix is included.
                    if (item.containsKey("phoneNumber")) {
                        number = (String) item.get("phoneNumber");
                    }

                    // Starts as true, so an empty number, or an icon with no branch below, shows
                    // no call_alert toast.
                    boolean dialerLaunched = true;

                    try {
                        if (number != null && number.length() > 0) {
                            if (R.drawable.img_phone == id) {
                                dialerLaunched = showOtherPhoneDialog(AddressBookDetailFragment2.this, head, number);
                            } else if (R.drawable.img_icon_ext == id) {
                                // The chooser gets the prefixed number for GSM and the row's
                                // displayed actionItem as the extension for VoIP.
                                String sortOrder = (String) item.get("actionItem");
                                dialerLaunched = showExtCallChoice(AddressBookDetailFragment2.this, head, number, sortOrder);
                            } else if (R.drawable.img_icon_mvpn == id) {
                                dialerLaunched = showMvpnCallChoice(AddressBookDetailFragment2.this, head, number);
                            } else if (R.drawable.img_businesstrip == id) {
                                boolean siteExt = false;

                                if (item.containsKey("isSiteExtension")) {
                                    siteExt = (Boolean) item.get("isSiteExtension");
                                }

                                // Site-extension attachments get their site prefix here and then
                                // go VoIP-only through sendSiteExtensionCall. Other business-trip
                                // rows use the ordinary phone chooser.
                                if (siteExt) {

                                    String site = (String) item.get("AttSite");

                                    String siteCode = AddressBookDetailFragment2.this.findAttributeValue(site);

                                    number = siteCode + number;
                                    dialerLaunched = sendSiteExtensionCall(AddressBookDetailFragment2.this, head, number);
                                } else {
                                    dialerLaunched = showPhoneDialog(AddressBookDetailFragment2.this, head, number);
                                }
                            } else if (R.drawable.img_icon_phone == id || R.drawable.img_otherinfo == id) {
                                dialerLaunched = showPhoneDialog(AddressBookDetailFragment2.this, head, number);
                            }
                        }

                    } catch (ActivityNotFoundException e) {
                        Log.e("AddressBookDetailFragment", "Call failed");
                    }

                    // call_alert appears only when the phone has no GSM and no VoIP chooser was
                    // shown.
                    if (!gsmEnabled && !dialerLaunched) {
                        Toast.makeText(getActivity(), getString(R.string.call_alert), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        View contentView = this.getView();

        scrollView = (HorizontalScrollView) contentView.findViewById(R.id.horizontalScrollView);

        pager = (ViewPager) contentView.findViewById(R.id.pager);
        // A limit of 2 keeps both pages, details and history, alive while switching tabs.
        pager.setOffscreenPageLimit(2);
        tabHost = (TabHost) contentView.findViewById(android.R.id.tabhost);

        View context = getActivity().findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // The pager is sized to the height the activity's content view has at this moment.
        params.height = context.getHeight();
        pager.setLayoutParams(params);

        Resources resources = getResources();
        // Every tab uses the same content factory, because the visible pages come from the pager,
        // not from the tab host.
        ContactTabHostFragment.DummyTabFactory tabContent = new ContactTabHostFragment.DummyTabFactory(getActivity());

        // setup() must run before addTab on a TabHost that was found by id.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(resources.getString(R.string.addressbook_personal_info_basic)).setContent(tabContent));

        // The adapter gets the same actionItems list that the click listener and onBindViewHolder
        // index.
        adapter = new AddressBookDetailAdapter(getActivity(), actionItems, itemClickListener);

        AdapterListFragment detailFragment = new AdapterListFragment();
        detailFragment.adapter = adapter;
        // The user's own card gets only the details tab and no history fragment.
        if (isOwnCard()) {
            pagerAdapter = new AddressBookDetailFragment.DetailPagerAdapter(getChildFragmentManager(), detailFragment, null);
        } else {
            tabHost.addTab(tabHost.newTabSpec("1").setIndicator(resources.getString(R.string.addressbook_personal_info_call_history)).setContent(
                    tabContent));

            Fragment logFragment = new CallHistoryFragment();
            Bundle args = new Bundle();
            // The history page is queried for the current user and the contact's accountId.
            args.putString("CurrentUser", userCampId);
            args.putString("CAMPIdToQuery", contact.accountId);
            logFragment.setArguments(args);

            pagerAdapter = new AddressBookDetailFragment.DetailPagerAdapter(getChildFragmentManager(), detailFragment, logFragment);
        }

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new TabPageChangeListener2(this));

        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Set by callNumber while the phone permission is being requested. Cleared after the result
     * has been handled.
     */
    public boolean pendingCall = false;
    public String pendingNumber;
    public String pendingCallType;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 181 is handled here. A full grant replays the saved call with
        // showSelect false. A denial shows a toast. The pending fields are cleared in both cases,
        // so an old call is not replayed later.
        if (requestCode == 181) {
            if (PermissionUtils.allGranted(grantResults)) {
                callNumber(pendingCall, pendingNumber, pendingCallType, false);
            } else {
                Toast.makeText(getActivity(), R.string.alert_no_permission_phone, Toast.LENGTH_SHORT).show();
            }

            pendingCall = false;
            pendingNumber = null;
            pendingCallType = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
