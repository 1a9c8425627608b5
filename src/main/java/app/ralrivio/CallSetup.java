/*
 * Connects MainActivity's sipService handler to the Linphone core through static entry points that
 * the screen calls during its lifecycle. start installs the helper and the service manager and
 * sends the company-rule and missed-call requests. ServiceStarter then calls onReady, which
 * attaches one CoreEventListener and seeds the registration state, and stop detaches that listener
 * again. The calls share state through the handler's coreListener, registrationState and
 * callIntent fields, so start must run before onReady. handleIntent parks a call intent in
 * callIntent until isRegistered holds.
 */
package app.ralrivio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.linphone.LinphoneManager;
import org.linphone.activities.LinphoneActivity;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.service.ServiceManager;

import app.addressbook.CallHelper;
import app.addressbook.MissedCallSyncCallback;
import app.addressbook.NoOpActionListener;
import app.addressbook.NoOpStatusListener;
import app.addressbook.VoipCheckCallback;
import app.history.MissedCallListRequest;
import app.model.KeyValuePair;
import app.model.UserInfo2;
import freecall.api.CheckAuthorizationRequest;
import freecall.api.CompanySideRequest;
import freecall.api.QueryPbxIpRequest;

/**
 * Joins the main screen to the SIP service: the call handler becomes LinphoneActivity's helper,
 * the service is started (the account registers) and, once it is ready, the handler listens to
 * the core. It also brings the company's dialing rules, the PBX addresses and the missed-call
 * notices up to date, and checks the account's VoIP authorization when the screen shows.
 */
public class CallSetup implements ServiceStarter.ReadyCallback {
    /** What shows the SIP registration state (the call history tab's notice bar). */
    public interface ConnectionView {
        void updateConnectionState(RegistrationState state);
    }

    /**
     * The screen whose sipService, callFragment and finishing state onReady reads when the service
     * reports ready.
     */
    public final MainActivity activity;

    public CallSetup(MainActivity activity) {
        this.activity = activity;
    }

    public static void start(MainActivity activity) {
        // The shared LinphoneActivity instance is set, with this activity's handler as its helper,
        // before the service is started below.
        LinphoneActivity.setInstance(new LinphoneActivity(), activity.sipService);
        activity.serviceManager = new ServiceManager(activity);
        // startWhenReady later calls onReady on a new CallSetup bound to this same activity.
        new ServiceStarter().startWhenReady(activity, new CallSetup(activity));
        // The rule requests and the missed-call request go out at once, without waiting for the
        // service; MissedCallSyncCallback receives the missed-call reply.
        loadCompanyRules(activity);
        MissedCallListRequest missed = new MissedCallListRequest(activity, activity.userInfo.currentUser, false);
        missed.listener = new MissedCallSyncCallback(activity);
        missed.sendRequest();
    }

    @Override
    public void onReady() {
        Core core = LinphoneManager.getCore();
        // The core may be missing or the screen may be closing by the time the service is ready;
        // in either case nothing is attached, so no listener is added for a finishing activity.
        if (core == null || activity.isFinishing()) {
            return;
        }
        IncomingCallHandler handler = activity.sipService;
        // The null check keeps repeated onReady calls from adding a second listener to the core;
        // stop clears the field so that a later onReady attaches a fresh one.
        if (handler.coreListener == null) {
            handler.coreListener = new CoreEventListener(handler);
            core.addListener(handler.coreListener);
        }
        ProxyConfig cfg = core.getDefaultProxyConfig();
        // The state is seeded only while the handler has none, so a state already recorded is not
        // overwritten by this snapshot; callFragment may not exist yet, so it is updated only when
        // present.
        if (cfg != null && handler.registrationState == null) {
            handler.registrationState = cfg.getState();
            if (activity.callFragment != null) {
                activity.callFragment.updateConnectionState(cfg.getState());
            }
        }
        // Runs on every ready call, even when the listener and the state were already in place.
        handler.refreshMissedCallCount();
    }

    public static void stop(MainActivity activity) {
        Core core = LinphoneManager.getCore();
        // The listener is removed only when both the core and the listener exist, but the field is
        // cleared either way so that the next onReady attaches again.
        if (core != null && activity.sipService.coreListener != null) {
            core.removeListener(activity.sipService.coreListener);
        }
        activity.sipService.coreListener = null;
        // The helper is cleared only when no main screen is current or this one is current, so an
        // older screen that stops late leaves a newer screen's helper in place.
        if (MainActivity.instance == null || MainActivity.instance == activity) {
            LinphoneActivity.clearInstance();
        }
    }

    /** Whether the SIP account is registered, so a call can be placed now. */
    public static boolean isRegistered() {
        Core core = LinphoneManager.getCore();
        // A missing core or default proxy counts as not registered, and so does any state other
        // than Ok.
        ProxyConfig cfg = core == null ? null : core.getDefaultProxyConfig();
        return cfg != null && cfg.getState() == RegistrationState.Ok;
    }

    /**
     * A call the app asked for (CallHelper.launchCallActivity: a sip: address with the "action"
     * extra CALL) is dialed once the account is registered. Until then it waits in the handler's
     * callIntent, which the registration's success hands back here without waiting.
     */
    public static void handleIntent(MainActivity activity, Intent intent, boolean waitForRegistration) {
        // Only intents that carry data and the action extra CALL are handled; any other intent
        // returns without touching callIntent.
        if (intent == null || intent.getData() == null || !Intent.ACTION_CALL.equals(intent.getStringExtra("action"))) {
            return;
        }
        IncomingCallHandler handler = activity.sipService;
        // A new waiting intent replaces any earlier one, so only the latest call request is kept;
        // with waitForRegistration false the call is dialed even while unregistered.
        if (waitForRegistration && !isRegistered()) {
            handler.callIntent = intent;
            return;
        }
        // Clearing callIntent first means a waiting copy cannot be handed back and dialed a second
        // time.
        handler.callIntent = null;
        // Dialed once: the same intent is not dialed again when the screen is recreated.
        intent.removeExtra("action");
        // The scheme-specific part is the address after "sip:", e.g. sip:1001@host gives
        // 1001@host.
        handler.authorizeAndDial(intent, intent.getData().getSchemeSpecificPart());
    }

    /** The company's side codes and prefix rules, and the PBX addresses calls may come from. */
    public static void loadCompanyRules(MainActivity activity) {
        ArrayList<KeyValuePair> roles = new ArrayList<>();
        // Both requests below share this single Roles=QCall list and the same loading text.
        roles.add(new KeyValuePair("Roles", "QCall"));
        String loading = activity.getString(R.string.loading_data);

        CompanySideRequest sides = new CompanySideRequest(activity, activity.userInfo.currentUser, false);
        // The side-code reply goes to a listener that does nothing, and so does the PBX reply
        // below.
        sides.listener = new NoOpActionListener();
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("AccountID", sides.accountId));
        sides.sendJsonRequest(params, loading, roles);

        QueryPbxIpRequest pbx = new QueryPbxIpRequest(activity, activity.userInfo.currentUser, activity.userInfo.companyId, false);
        pbx.listener = new NoOpStatusListener();
        ArrayList<Pair<String, String>> pbxParams = new ArrayList<>();
        pbxParams.add(new Pair<>("AccountID", pbx.accountId));
        pbxParams.add(new Pair<>("CompanyID", pbx.companyId));
        // Version carries the string that CallHelper.loadPbxIps returns for this activity.
        pbxParams.add(new Pair<>("Version", CallHelper.loadPbxIps(activity)));
        pbx.sendJsonRequest(pbxParams, loading, roles);
    }

    /** The account's VoIP authorization and do-not-disturb setting, checked each time the screen shows. */
    public static void checkVoip(MainActivity activity) {
        CheckAuthorizationRequest request = new CheckAuthorizationRequest(activity, activity.userInfo.currentUser, false);
        request.listener = new VoipCheckCallback(activity);
        request.queryAuthorization();
    }

    /** The fragment with the arguments the call tabs read: CurrentUser and CompanyId. */
    public static <T extends Fragment> T withUser(T fragment, UserInfo2 userInfo) {
        // A new Bundle replaces any earlier arguments, and the same fragment is returned so the
        // call can be chained.
        Bundle args = new Bundle();
        args.putString("CurrentUser", userInfo.currentUser);
        args.putString("CompanyId", userInfo.companyId);
        fragment.setArguments(args);
        return fragment;
    }
}
