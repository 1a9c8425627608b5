/*
 * Builds the chat tab's list from stored rooms and server-fetched team meetings, and keeps it
 * current while the tab is in front. onCreateView wires the list, the search box and the new-chat
 * buttons to one ChatListAdapter. onResume registers one reload callback for every name in EVENTS
 * with ChatRoomManager, and onPause removes them, so updates only land while resumed. loadData is
 * the single path that refills the adapter: stored rooms, their unread counts, sorting, the
 * current filter and the badge, then on a full refresh the meeting and unread-date requests whose
 * listeners answer later. The adapter puts a collapsible team header and its teams above the
 * rooms.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.chat.AddChatMemberTabHostActivity;
import com.syriza.cmp.chat.OpenChatTabHostActivity;
import com.syriza.cmp.chat.ChatWindowActivity;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import api.InboxUnreadDateRequest;
import app.chat.ChatRoomManager;
import app.chat.UnreadListener;
import app.chat.db.ChatDbHelper;
import app.chat.db.ChatTable2;
import app.config.UserSession;
import app.freecall.pelronia.QueryPelroNiaTask;
import app.pelronia.ui.TeamActions;
import app.model.ContactItem;
import app.ui.ResultCallback;
import message.MessageTextFormatter;
import parcel.MeetingRoom;

/**
 * The chat tab: the user's rooms with their last message, time and unread count, unread rooms
 * first and then the newest (ChatRoomTimeComparator), under the team meetings. Tapping a room
 * opens it; a long press offers to delete it. The list follows the chat events while shown.
 */
public class ChatRoomFragment extends Fragment {
    /**
     * Every name here gets the same reload callback in onResume and is removed in onPause, so a
     * name added here is both followed and dropped without other changes.
     */
    public static final String[] EVENTS = {"receiveMessage", "fillMessageContainer", "updateRead",
            "openSingleChatWindow", "openGroupChatWindow", "pushStateChange", "blockStatusChanged", "deleteResult"};

    public ChatListAdapter adapter;
    public ListView listView;
    public EditText searchText;
    public View deleteButton;
    /** The spinner shown while a room is being deleted. */
    public Dialog dialog;
    /**
     * Set in onDestroy; loadData returns at once when it is set, so late callbacks do not refill a
     * destroyed list.
     */
    public boolean isDestroyed;
    /** A video meeting waiting for the camera permission before it is joined. */
    public MeetingRoom pendingPelroNia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chatroom, container, false);
        adapter = new ChatListAdapter(this);
        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps through getItem: the adapter object itself for the team
                // header, a MeetingRoom for a team row, a ContactItem for a room.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof ContactItem) {
                    Intent intent = new Intent(getActivity(), ChatWindowActivity.class);
                    intent.putExtra("ChatRoomID", ((ContactItem) item).groupId);
                    startActivity(intent);
                } else if (item == adapter) {
                    adapter.teamExpanded = !adapter.teamExpanded;
                    adapter.notifyDataSetChanged();
                } else if (item instanceof MeetingRoom) {
                    TeamActions.showTeam(getActivity(), (MeetingRoom) item);
                }
            }
        });
        listView.setOnItemLongClickListener(new ChatRoomLongClickListener(this));
        searchText = (EditText) root.findViewById(R.id.search_edit_text);
        deleteButton = root.findViewById(R.id.delete_button);
        // The clear button starts hidden until the search text changes it.
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the text watcher just as typing does, so clearing also resets the
                // filter.
                searchText.setText("");
            }
        });
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        setHasOptionsMenu(true);
        // A new chat with a person, department or room picked in one tap, or with a group of people
        // picked together: the room opened comes back to onActivityResult (request 1), which opens it.
        root.findViewById(R.id.action_newchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), OpenChatTabHostActivity.class), 1);
            }
        });
        root.findViewById(R.id.action_newgroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), AddChatMemberTabHostActivity.class), 1);
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.team_new, menu);
    }

    /** "New team" opens the team member picker. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_team) {
            TeamActions.newTeam(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read before the checks, so a cancelled picker that returns no data just yields null.
        String roomId = data == null ? null : data.getStringExtra("ChatRoomID");
        // Both new-chat pickers use request 1; only an OK result that named a room opens a chat
        // window.
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && roomId != null) {
            startActivity(new Intent(getActivity(), ChatWindowActivity.class).putExtra("ChatRoomID", roomId));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        // The database is opened before ChatRoomManager and loadData read from it.
        ChatDbHelper.open(context);
        ChatRoomManager manager = ChatRoomManager.getInstance(context);
        // One callback serves every event; it reloads from stored rows only (refresh false), and a
        // null activity makes loadData return.
        ResultCallback reload = new ResultCallback() {
            @Override
            public void onResult(Bundle data, String error) {
                loadData(getActivity(), false);
            }
        };
        for (String event : EVENTS) {
            manager.addFragmentListener(event, this, reload);
        }
        // A connection is attempted on every resume so events can arrive while the tab shows.
        ChatRoomManager.ensureConnected(context);
        // The full load here also asks the server for team meetings and unread dates.
        loadData(context, true);
    }

    @Override
    public void onPause() {
        // Listeners come off on pause, mirroring onResume, so a hidden tab does not reload on each
        // event.
        ChatRoomManager manager = ChatRoomManager.getInstance(getActivity());
        for (String event : EVENTS) {
            manager.removeFragmentListener(event, this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Shows the stored rooms (deleted ones left out) and the chat badge. refresh also asks the
     * server for the team meetings and for the rooms' first unread dates.
     */
    public void loadData(Context context, boolean refresh) {
        // Nothing is filled before onCreateView made the adapter, after destroy, or with no
        // context.
        if (context == null || adapter == null || isDestroyed) {
            return;
        }
        ChatTable2 messages = new ChatTable2(3);
        // The null test is needed because in SQL a null sysmsgtype never satisfies <>, so rooms
        // without a system type would otherwise drop out.
        ArrayList<ContactItem> rooms = new ChatTable2(0).loadConversations("sysmsgtype is null or sysmsgtype <> 'deleted'");
        // Counts are rebuilt from scratch so removed rooms leave no stale entry, and they are in
        // place before the sort, which is handed the adapter.
        adapter.unreadCounts.clear();
        for (ContactItem room : rooms) {
            adapter.unreadCounts.put(room.groupId, messages.countUnreadMessages(room.groupId));
        }
        Collections.sort(rooms, new ChatRoomTimeComparator(adapter));
        adapter.rooms = rooms;
        // Reapplying the last search text keeps the user's filter across reloads; filter replaces
        // filteredRooms, which getCount reads.
        adapter.filter(adapter.filterText);
        adapter.notifyDataSetChanged();
        // MainActivity.instance is only touched while isRunning reports it.
        if (MainActivity.isRunning()) {
            MainActivity.instance.refreshChatBadge();
        }
        if (refresh) {
            // The team meetings come back through MeetingFragmentListener, which is given this
            // fragment.
            QueryPelroNiaTask teams = new QueryPelroNiaTask(context, UserSession.companyId, false, true);
            teams.listener = new MeetingFragmentListener(this);
            ArrayList<Pair<String, Object>> params = new ArrayList<>();
            params.add(new Pair<String, Object>("CompanyId", UserSession.companyId));
            params.add(new Pair<String, Object>("UserId", UserSession.userId));
            teams.sendJsonRequest(params, null, null);
            // refreshing keeps one unread-dates request at a time: while it is set, later
            // refreshes skip the request, and an empty room list sends none.
            if (!adapter.refreshing && rooms.size() > 0) {
                adapter.refreshing = true;
                InboxUnreadDateRequest unread = new InboxUnreadDateRequest(context, UserSession.userId, rooms);
                unread.callback = new UnreadListener(this);
                unread.sendRequest(null, null);
            }
        }
    }

    /** The team meetings in progress; each counts toward the chat badge beside unread messages. */
    public int getTotalUnreadMessages() {
        // Counts only teams whose isActive is true; 0 while the adapter or the teams are not
        // loaded.
        int count = 0;
        if (adapter != null && adapter.teams != null) {
            for (MeetingRoom team : adapter.teams) {
                if (team.isActive()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Hears the team meetings loaded for this list (QueryPelroNiaTask fills the adapter). */
    public static class MeetingFragmentListener implements QueryPelroNiaTask.Listener {
        public final ChatRoomFragment fragment;

        public MeetingFragmentListener(ChatRoomFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Rows: when there are teams, a header (the adapter itself stands for it) and, while
     * expanded, the teams; then the rooms. filter keeps the teams and rooms whose names or last
     * message hold the text.
     */
    public static class ChatListAdapter extends BaseAdapter {
        public final ChatRoomFragment fragment;
        /**
         * rooms holds every loaded room in sort order; filteredRooms is the subset the list shows,
         * rebuilt by filter.
         */
        public ArrayList<ContactItem> rooms = new ArrayList<>();
        public ArrayList<ContactItem> filteredRooms = new ArrayList<>();
        /**
         * teams stays null until the meetings arrive; teamRows treats a null and an empty
         * filteredTeams alike as no header.
         */
        public ArrayList<MeetingRoom> teams;
        public ArrayList<MeetingRoom> filteredTeams;
        public boolean teamExpanded;
        public String filterText;
        /** While the server's unread dates are being fetched. */
        public boolean refreshing;
        /**
         * Room id to stored unread count, filled by loadData before the rows are drawn.
         */
        public final HashMap<String, Integer> unreadCounts = new HashMap<>();
        public final SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);

        public ChatListAdapter(ChatRoomFragment fragment) {
            this.fragment = fragment;
        }

        public void filter(String text) {
            // Both sides are lowercased with the default locale, so matching ignores case; a null
            // text shows everything.
            String key = text == null ? "" : text.toLowerCase(Locale.getDefault());
            filteredRooms = new ArrayList<>();
            for (ContactItem room : rooms) {
                if (contains(room.getDisplayName(), key) || contains(room.subtitle, key)) {
                    filteredRooms.add(room);
                }
            }
            // With no teams loaded, filteredTeams is left as it was.
            if (teams != null) {
                filteredTeams = new ArrayList<>();
                for (MeetingRoom team : teams) {
                    if (contains(team.teamName, key)) {
                        filteredTeams.add(team);
                    }
                }
            }
        }

        /**
         * An empty key matches anything, even a null value; a non-empty key never matches null.
         */
        static boolean contains(String value, String key) {
            return key.length() == 0 || (value != null && value.toLowerCase(Locale.getDefault()).contains(key));
        }

        /**
         * Example: three matching teams give 1 row collapsed and 4 expanded; no matching team
         * gives 0, so the header also disappears while searching.
         */
        public int teamRows() {
            if (filteredTeams == null || filteredTeams.size() == 0) {
                return 0;
            }
            return 1 + (teamExpanded ? filteredTeams.size() : 0);
        }

        @Override
        public int getCount() {
            return teamRows() + filteredRooms.size();
        }

        @Override
        public Object getItem(int position) {
            int teamRows = teamRows();
            // With 4 team rows, position 0 is the header, 1 to 3 are filteredTeams 0 to 2, and
            // position 4 is filteredRooms 0.
            if (position < teamRows) {
                return position == 0 ? this : filteredTeams.get(position - 1);
            }
            return filteredRooms.get(position - teamRows);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatroom_list_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.imgchatPeople);
            TextView name = (TextView) convertView.findViewById(R.id.txtChatMember);
            TextView count = (TextView) convertView.findViewById(R.id.txtChatMemberCount);
            TextView message = (TextView) convertView.findViewById(R.id.txtChatMessage);
            TextView time = (TextView) convertView.findViewById(R.id.txtChatMessageTime);
            TextView unread = (TextView) convertView.findViewById(R.id.txtUnreadCount);
            Object item = getItem(position);
            // Rows are recycled, so the badge is hidden and the typeface set on every kind of row
            // before it is filled.
            unread.setVisibility(View.GONE);
            if (item == this) {
                icon.setImageResource(R.drawable.img_group_new);
                name.setText(R.string.chat_teams);
                name.setTypeface(null, Typeface.BOLD);
                // The header shows how many teams match the filter, not how many exist.
                count.setText("(" + filteredTeams.size() + ")");
                message.setText("");
                time.setText("");
            } else if (item instanceof MeetingRoom) {
                MeetingRoom team = (MeetingRoom) item;
                icon.setImageResource(R.drawable.img_group_new);
                name.setText(team.teamName);
                name.setTypeface(null, Typeface.NORMAL);
                count.setText("(" + team.teamPeopleCount + ")");
                message.setText(team.isActive() ? fragment.getString(R.string.chat_meeting_now) : "");
                time.setText("");
            } else {
                ContactItem room = (ContactItem) item;
                room.loadAvatar(parent.getContext(), icon);
                name.setText(room.getDisplayName());
                count.setText(room.countLabel);
                message.setText(MessageTextFormatter.formatMessage(parent.getContext(), room.subtitle, message.getTextSize(), 0));
                // A room with no createdDate shows no time.
                time.setText(room.createdDate == null ? "" : timeFormat.format(room.createdDate));
                Integer n = unreadCounts.get(room.groupId);
                // isFavorite is the room's read flag.
                name.setTypeface(null, room.isFavorite ? Typeface.NORMAL : Typeface.BOLD);
                if (n != null && n > 0) {
                    // Counts above 99 are capped: 120 shows 99+, 7 shows 7.
                    unread.setText(n > 99 ? "99+" : String.valueOf(n));
                    unread.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }
}
