/*
 * Static helpers around the Linphone core, read through the LinphoneManager and
 * LinphonePreferences singletons. They register a SIP account through the shared account creator
 * and check whether the video device is the static-picture source. They also place a team-room
 * call with custom SIP headers and delete the first stored account.
 */
package app.ralrivio;

import android.util.Pair;

import com.syriza.cmp.freecall.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.addressbook.CallHelper;
import parcel.MeetingRoom;

import org.linphone.LinphoneManager;
import org.linphone.core.AVPFMode;
import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.linphone.settings.LinphonePreferences;

public class SipAccounts {

    /**
     * Has no methods; the echo-calibration listener casts it to the preference screen's callback
     * type.
     */
    public interface PreferenceCallback {

    }

    public static void registerAccount(String username, String domain, String password, String displayName, TransportType mTransportType, boolean isAvpfEnabled) {
        // With a core present, the default dynamic config is reloaded and the creator reset before
        // its fields are filled below.
        if (LinphoneManager.getCore() != null) {
            String xmlConfigFilename = LinphonePreferences.instance().getDefaultDynamicConfigFile();
            Core core = LinphoneManager.getCore();
            if (core != null) {
                AccountCreator accountCreator = LinphoneManager.getInstance().getAccountCreator();
                core.loadConfigFromXml(xmlConfigFilename);
                accountCreator.reset();
                accountCreator.setLanguage(Locale.getDefault().getLanguage());
            }
        }

        AccountCreator accountCreator = LinphoneManager.getInstance().getAccountCreator();
        accountCreator.setUsername(username);
        accountCreator.setDomain(domain);
        accountCreator.setPassword(password);
        accountCreator.setDisplayName(displayName);
        accountCreator.setTransport(mTransportType);
        ProxyConfig proxyConfig = accountCreator.createProxyConfig();
        // Settings between edit() and done() are applied as one change: register is enabled and
        // push notifications are turned off for this account.
        proxyConfig.edit();
        proxyConfig.setAvpfMode(isAvpfEnabled ? AVPFMode.Enabled : AVPFMode.Disabled);
        proxyConfig.setPushNotificationAllowed(false);
        proxyConfig.enableRegister(true);
        proxyConfig.done();
    }

    public static boolean isStaticImageVideo() {
        Core core = LinphoneManager.getCore();
        // True only when the selected video device is the static-picture source; false when there
        // is no core.
        return core != null && "StaticImage: Static picture".equals(core.getVideoDevice());
    }

    public static void startTeamCall(MeetingRoom room) {
        // Per-call fields on the handler are cleared only when MainActivity is running; the call
        // is placed either way.
        if (MainActivity.isRunning()) {
            IncomingCallHandler handler = MainActivity.instance.sipService;
            IncomingCallHandler.dialType = "";
            handler.originalDialNumber = null;
            handler.receiverId = null;
            handler.receiverCompanyId = null;
            handler.isVideo = false;

            // When SRTP is off in the VoIP settings, media encryption is set to none before
            // dialing.
            if (!CallHelper.getVoipSettings(MainActivity.instance).sipSrtpEnable) {
                Core lc = LinphoneManager.getCore();
                if (lc != null) {
                    lc.setMediaEncryption(MediaEncryption.None);
                }
            }
        }
        // The room's dial number is joined with a fixed SIP domain.
        String remoteNumber = room.dialNumber + "@callcenter.example";
        List<Pair<String, String>> headerList = new ArrayList<>();
        headerList.add(new Pair<>("x-PelroNiaID", room.roomId));
        headerList.add(new Pair<>("x-PelroNiaRoomType", room.roomType));
        headerList.add(new Pair<>("x-PelroNiaTeamName", room.teamName));
        headerList.add(new Pair<>("x-PelroNiaCreateName", room.createName));
        // A null conversation ID is replaced on the room object itself, so the header is always
        // sent, possibly empty.
        if (room.conversationId == null) {
            room.conversationId = "";
        }
        headerList.add(new Pair<>("x-ConversationID", room.conversationId));
        // The team name is used as the display name; the video flag comes from the room.
        LinphoneManager.getCallManager().newOutgoingCall_CustomHeader(remoteNumber, room.teamName, room.isVideo(), true, headerList);
    }

    public static void deleteFirstAccount() {
        LinphonePreferences mPrefs = LinphonePreferences.instance();
        // Does nothing when no accounts are stored; otherwise removes the account at index 0.
        if (mPrefs.getAccountCount() > 0) {
            mPrefs.deleteAccount(0);
        }
    }

}
