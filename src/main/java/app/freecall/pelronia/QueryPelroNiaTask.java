/*
 * Fetches the company's team meeting rooms, optionally keeps only those flagged MeetingNow, and
 * hands the result to the fragment's adapter. If the list is non-null and the fragment is not
 * destroyed, onResponse swaps it in, adjusts the team section's expanded flag, reapplies any
 * filter text, refreshes the adapter and updates the main chat badge. The listener must be a
 * MeetingFragmentListener, since onResponse casts it to reach the fragment.
 */
package app.freecall.pelronia;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.MainActivity;

import app.chat.ui.ChatRoomFragment;
import app.chat.ui.ChatRoomFragment.ChatListAdapter;
import app.chat.ui.ChatRoomFragment.MeetingFragmentListener;

import java.util.ArrayList;

import app.model.Conversation2;

import org.json.JSONArray;
import org.json.JSONObject;

import freecall.api.FreeCallBaseRequest;

import parcel.MeetingRoom;

/**
 * Loads the company's team meetings from FreeCall/QueryPelroNia and writes them straight into the
 * chat fragment's adapter.
 */
public class QueryPelroNiaTask extends FreeCallBaseRequest {
    /**
     * Marker type; only MeetingFragmentListener instances work, because onResponse casts to it.
     */
    public interface Listener {
    }

    public Listener listener;
    public Context context;
    public String companyId;
    /**
     * When true, rooms whose MeetingNow is not "Y" (in any letter case) are skipped.
     */
    public boolean meetingNowOnly;

    public QueryPelroNiaTask(Context context, String companyId, boolean bMeetingNowOnly, boolean bCachedOnly) {
        super(context, getFreeCallApiUrl(context), "FreeCall/QueryPelroNia", bCachedOnly);
        this.context = context;
        this.companyId = companyId;
        this.meetingNowOnly = bMeetingNowOnly;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            // Stays null on a non-200 status, a non-zero code or any parse error, and in that case
            // the adapter is left as it was.
            ArrayList<MeetingRoom> list = null;
            if (result != null) {
                if (result.first == 200) {
                    try {
                        String strJson = result.second;
                        JSONObject jObj = new JSONObject(strJson);
                        String code = jObj.getString("code");
                        jObj.getString("message");
                        String data = jObj.getString("data");
                        JSONArray jData = null;

                        if (data != null && data.length() > 0) {
                            jData = new JSONArray(data);
                        }

                        if (code.equals("0")) {
                            ArrayList<MeetingRoom> rooms = new ArrayList<MeetingRoom>();
                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject jItem = jData.getJSONObject(i);
                                MeetingRoom item = new MeetingRoom();
                                // MeetingNow is read for every item before the filter, so an item
                                // missing it drops the whole list even if that item would have
                                // been skipped.
                                item.meetingNow = jItem.getString("MeetingNow");

                                if (!this.meetingNowOnly || "Y".equalsIgnoreCase(item.meetingNow)) {
                                    item.accountId = jItem.getString("AccountID");
                                    item.createDate = jItem.getString("CreateDate");
                                    item.createName = jItem.getString("CreateName");
                                    item.dialNumber = jItem.getString("DialNumber");
                                    item.roomId = jItem.getString("RoomID");
                                    item.roomType = jItem.getString("RoomType");
                                    item.teamId = jItem.getString("TeamID");
                                    item.teamName = jItem.getString("TeamName");
                                    // TeamPeopleCount is read as an int; a value that cannot be
                                    // converted aborts the whole list.
                                    item.teamPeopleCount = jItem.getInt("TeamPeopleCount");
                                    item.isTempTeam = jItem.getString("isTempTeam");
                                    item.conversationId = jItem.getString("ConversationID");
                                    rooms.add(item);
                                }
                            }
                            list = rooms;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }

            Listener listener2 = this.listener;
            MeetingFragmentListener listener3 = (MeetingFragmentListener)listener2;
            ArrayList<MeetingRoom> list2 = list;
            ChatRoomFragment fragment = listener3.fragment;

            // A list of zero rooms still passes this check and empties the adapter; only a null
            // list leaves it untouched.
            if (list2 != null && !fragment.isDestroyed) {
                ChatListAdapter adapter = fragment.adapter;

                // Emptiness is judged on the old teams list before it is replaced, and that result
                // decides the expansion below.
                boolean wasEmpty = false;
                ArrayList<MeetingRoom> items;
                items = adapter.teams;
                if (items == null || items.size() == 0) {
                    wasEmpty = true;
                }

                // Both fields are set to the same new list, so with no filter text the visible
                // teams equal the full result.
                adapter.filteredTeams = list2;
                adapter.teams = list2;

                // Collapse an empty team section, expand it when teams appear for the first time
                if (list2.size() == 0) {
                    adapter.teamExpanded = false;
                }
                else if (wasEmpty) {
                    adapter.teamExpanded = true;
                }

                // A non-empty filterText is passed to filter after the swap, since filteredTeams
                // was just set to the unfiltered list.
                if (adapter.filterText != null && adapter.filterText.length() > 0) {
                    adapter.filter(adapter.filterText);
                }

                adapter.notifyDataSetChanged();

                if (MainActivity.isRunning()) {
                    ChatRoomFragment fragment2 = listener3.fragment;
                    
                    // The badge total adds the fragment's unread count and the two Conversation2
                    // counts, and it is only pushed while MainActivity.isRunning() returns true.
                    int unreadCount = fragment2.getTotalUnreadMessages() + Conversation2.getUnreadMessageCount() + Conversation2.getUnreadCount();
                    MainActivity.instance.setChatBadge(unreadCount);
                }
            }
        }
    }
}
