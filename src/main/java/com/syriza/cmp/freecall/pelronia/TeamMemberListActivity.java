/*
 * Shows a team's member list with avatars, names, ids and presence, and puts the member count in
 * the title. onCreate takes the members from the launching intent, or queries the server when they
 * are absent, and registers for removal updates. updateMembers then swaps the list in and keeps a
 * delayed reload scheduled until onDestroy stops it. In editable mode a menu item opens the
 * add-member screen, and the list it returns replaces the shown one.
 */
package com.syriza.cmp.freecall.pelronia;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.event.CallbackRegistry;
import app.freecall.pelronia.QueryFsRoomMembersTask;
import app.model.UserImageCache;
import app.pelronia.ui.LoadMembersTask;
import app.pelronia.ui.MemberListLoadCallback;
import parcel.ParcelData;

/**
 * Lists a team's members. Each updateMembers call posts a LoadMembersTask runnable for 10 s
 * out, and a removal receiver stays registered under this activity's hashCode() until onDestroy.
 */
public class TeamMemberListActivity extends ListActivity {

    public static final int DEFAULT_FLAG = 0;

    public MemberListAdapter adapter;

    /**
     * Set in onDestroy; once true, updateMembers stops scheduling reloads.
     */
    public boolean destroyed;
    /**
     * Non-null only when a team_id extra was given, which is also the only case where the removal
     * receiver is registered, so onDestroy uses it to decide whether to unregister.
     */
    public String groupId;
    public Handler handler;
    /**
     * Taken from the readonly extra, defaulting to true when the key is missing; while true,
     * onCreateOptionsMenu inflates no menu.
     */
    public boolean isnChat;
    public Runnable refreshRunnable;

    public final void updateMembers(ArrayList<ParcelData> members) {
        int i = 0;
        if (members != null) {
            i = members.size();
        }

        // For example, three members give the title suffix "(3)", and a null list gives "(0)".
        setTitle(getString(R.string.title_team_meet_member_all) + "(" + i + ")");

        this.adapter.members = members;
        this.adapter.notifyDataSetChanged();

        // The first call creates the handler and runnable. Each call, unless destroyed, posts the
        // runnable once, 10000 ms out, so the list keeps following the server.
        if (!this.destroyed) {
            if (this.refreshRunnable == null) {
                this.handler = new Handler();
                this.refreshRunnable = new LoadMembersTask(this);
            }
            this.handler.postDelayed(this.refreshRunnable, 10000);
        }
    }

    /**
     * Each row shows member.value as the display name and member.name in the id field; member.name
     * also keys the avatar cache.
     */
    public class MemberListAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<ParcelData> members;

        public MemberListAdapter(Context context) {
            this.context = context;
            this.members = new ArrayList();
        }

        public int getCount() {
            return this.members.size();
        }

        public Object getItem(int position) {
            return this.members.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each bind, including clearing the
            // status text.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.chatmember_list_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.imgchatPeople);
            TextView name = (TextView) convertView.findViewById(R.id.txtChatMemberName);
            TextView id = (TextView) convertView.findViewById(R.id.txtChatMemberId);
            TextView state = (TextView) convertView.findViewById(R.id.txtChatMemberStatus);

            ParcelData member = this.members.get(position);
            // Without a cached bitmap the default avatar is shown; otherwise the bitmap is cropped
            // to a circle.
            Bitmap bm = UserImageCache.getBitmap(member.name);
            if (bm == null) {
                image.setImageResource(R.drawable.img_userdefaultimage_list);
            } else {
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.context.getResources(), bm);
                dr.setCircular(true);
                image.setImageDrawable(dr);
            }
            name.setText(member.value);
            id.setText(member.name);
            // The "not present" text appears only when a state exists and the member is inactive;
            // a member with no state shows a blank status.
            if (member.state != null) {
                if (member.isActive()) {
                    state.setText("");
                } else {
                    state.setText(R.string.status_team_meet_member_not_present);
                }
            } else {
                state.setText("");
            }

            return convertView;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras, or without a team_id, the activity gets no content view, no adapter and
        // no registration.
        if (extras == null) {
            return;
        }
        String username = extras.getString("CurrentUser");
        String companyId = extras.getString("CompanyId");
        String team_id = extras.getString("team_id");
        String team_name = extras.getString("team_name");
        this.isnChat = extras.getBoolean("readonly", true);
        if (team_id != null) {
            this.groupId = team_id;
            ArrayList<ParcelData> members = extras.getParcelableArrayList("members");

            setContentView(R.layout.chatmemberlist);
            this.adapter = new MemberListAdapter(this);
            setListAdapter(this.adapter);
            // Members passed in by the launcher are shown directly; otherwise a server query with
            // a progress indicator is sent, and MemberListLoadCallback receives its result.
            if (members != null) {
                updateMembers(members);
            } else {
                QueryFsRoomMembersTask task = new QueryFsRoomMembersTask(this, this.groupId, true);
                task.callback = new MemberListLoadCallback(this);
                task.task.showProgress = true;
                task.sendQueryFsRoomMembersRequest();
            }
            CallbackRegistry.getInstance().requestWithCallback(hashCode(), new TeamMemberRemovedReceiver(this));
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (!this.isnChat) {
            getMenuInflater().inflate(R.menu.activity_chatmemberlist, menu);
        }
        return true;
    }

    public void onDestroy() {
        if (this.groupId != null) {
            CallbackRegistry.getInstance().onError(hashCode());
        }
        // Setting the flag before removing callbacks keeps any later updateMembers call from
        // posting the runnable again; removeCallbacks drops every pending post of it.
        this.destroyed = true;
        if (this.handler != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
        }
        this.refreshRunnable = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is android.R.id.home, the up arrow enabled in onCreate, and it acts as Back.
        if (item.getItemId() == 16908332) {
            onBackPressed();
            return true;
        } else if (item.getItemId() != R.id.action_addchatmember) {
            return false;
        } else {
            Intent intent = new Intent(this, AddTeamMemberTabHostActivity.class);
            // The add screen gets all of this activity's extras, with members overridden by the
            // list currently shown; request code 1 matches onActivityResult.
            intent.putExtras(getIntent());
            intent.putParcelableArrayListExtra("members", this.adapter.members);
            startActivityForResult(intent, 1);
            return true;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // -1 is RESULT_OK; a cancelled or other result keeps the current list, and request
            // code 1 never reaches super.
            if (-1 == resultCode) {
                this.adapter.members = data.getParcelableArrayListExtra("members");
                this.adapter.notifyDataSetChanged();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
