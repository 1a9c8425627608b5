/*
 * Handles the reply of FreeCall/CheckDialNumberIsTeamOwn and acts on the chat screen. On a yes it
 * logs a JoinMeeting event and starts the team call for the room held by the listener. On a no it
 * shows a failure toast, logs JoinMeetingFailed and reloads the fragment's data. The listener must
 * be an AgreementListenerHolder whose fragment and callback room are set, because onResponse casts
 * it and reads both.
 */
package app.freecall.pelronia;

import app.ui.PermissionUtils;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.chat.ui.ChatRoomFragment;
import app.chat.ui.AgreementListenerHolder;

import org.json.JSONObject;

import app.ralrivio.SipAccounts;

import freecall.api.FreeCallBaseRequest;

import app.pelronia.ui.PelroNiaHelper;

import app.config.UserSession;

import parcel.MeetingRoom;

public class CheckTeamOwnTask extends FreeCallBaseRequest {
    /**
     * Empty marker type; onResponse casts the instance to AgreementListenerHolder, so any other
     * implementation fails there.
     */
    public interface Listener {
    }

    /**
     * When null, the reply is ignored entirely.
     */
    public Listener listener;
    public Context context;
    public String accountId;
    public String dialNumber;

    public CheckTeamOwnTask(Context context, String accountId, String dialNumber, boolean bCachedOnly) {
        super(context, getFreeCallApiUrl(context), "FreeCall/CheckDialNumberIsTeamOwn", bCachedOnly);
        this.context = context;

        this.accountId = accountId;
        this.dialNumber = dialNumber;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            // Only a 200 reply with code "0" and data equal to "Y", in any letter case, counts as
            // a yes. Every other outcome, including parse failures, takes the failure branch.
            boolean bDialogState = false;
            String errmsg = null;
            if (result != null) {
                if (result.first == 200) {
                    try {
                        String strJson = result.second;
                        JSONObject jObj = new JSONObject(strJson);
                        String code = jObj.getString("code");
                        String message = jObj.getString("message");
                        String data = jObj.getString("data");

                        if (code.equals("0")) {
                            bDialogState = "Y".equalsIgnoreCase(data);
                        }
                        else {
                            // The server message is kept only for a non-zero code, so a bad status
                            // or a parse error shows the toast without a message.
                            errmsg = message;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }

            Listener listener = this.listener;
            Context context = this.context;
            AgreementListenerHolder holder = (AgreementListenerHolder)listener;
            ChatRoomFragment fragment = holder.fragment;

            String action = "";
            if (bDialogState) {
                action = "JoinMeeting";
                // The event type is "2" when the room's isActive() is true and "1" otherwise; the
                // failure logs use the same rule.
                String type = holder.callback.isActive() ? "2" : "1";
                PelroNiaHelper.logPelroNiaEvent(context, UserSession.userId, action, type, holder.callback.teamId, holder.callback.dialNumber, "");

                MeetingRoom room = holder.callback;
                // Video rooms need the camera permission; without it the room is kept until the permission is granted
                if ("2".equals(room.roomType)) {
                    // The CAMERA permission is requested with code 210, and the call starts here
                    // only when this returns true.
                    if (PermissionUtils.requestPermissionFromFragment(fragment.getContext(), fragment, "android.permission.CAMERA", 210)) {
                        SipAccounts.startTeamCall(room);
                    }
                    else {
                        fragment.pendingPelroNia = room;
                    }
                }
                else {
                    SipAccounts.startTeamCall(room);
                }
            }
            else {
                action = "JoinMeetingFailed";

                // With a server message, the toast text is the failure string followed directly by
                // the message, and the message is logged too; otherwise both go out without it.
                if (errmsg != null && errmsg.length() > 0) {
                    Toast toast = Toast.makeText(fragment.getContext(), fragment.getString(R.string.alert_message_team_meet_call_failed) + errmsg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Failure logs pass empty strings for the team id and dial number.
                    PelroNiaHelper.logPelroNiaEvent(context, UserSession.userId, action, holder.callback.isActive() ? "2" : "1", "", "", errmsg);
                }
                else {
                    Toast toast = Toast.makeText(fragment.getContext(), fragment.getString(R.string.alert_message_team_meet_call_failed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    PelroNiaHelper.logPelroNiaEvent(context, UserSession.userId, action, holder.callback.isActive() ? "2" : "1", "", "", "");
                }

                // The reload runs on every failure, with or without a message.
                holder.fragment.loadData(context, true);
            }
        }
    }
}
