/*
 * Shows a team's members as a horizontal strip of circular avatars, dimmed when inactive, with
 * total, online and offline counts. A non-null team passed to setTeam loads the members once and
 * creates a refresh runnable. onVisibilityChanged schedules that runnable 10 s out while the panel
 * is visible, and it reschedules itself after each query. Every loaded list goes through setData,
 * which refreshes the strip and counts and, when a baseline and listener are set, reports changed
 * membership. The panel, the strip and every avatar share one click listener.
 */
package com.syriza.cmp.freecall.pelronia;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.freecall.pelronia.QueryFsRoomMembersTask;
import app.model.UserImageCache;
import app.pelronia.ui.OpenMemberListClickListener;
import app.pelronia.ui.PanelTouchListener;
import parcel.MeetingRoom;
import parcel.ParcelData;

public class TeamMemberPanel extends FrameLayout {
    public MemberPanelAdapter adapter;
    public OnMemberDifferenceListener memberListener;
    /**
     * Stays null until the first setTeam with a non-null team; while it is set, getTeamMemberList
     * neither loads nor rebuilds.
     */
    public Runnable refreshRunnable;
    /**
     * Baseline for setData's membership comparison; while it or memberListener is null, no
     * comparison runs.
     */
    public ArrayList<ParcelData> previousMembers;
    public TextView totalCountView;

    public class MemberPanelAdapter extends RecyclerView.Adapter {
        public Context context;
        public View.OnClickListener clickListener;
        public int itemSize, itemSpacing;
        public ArrayList<ParcelData> members;

        public class MemberViewHolder extends RecyclerView.ViewHolder {
            public MemberViewHolder(View view) {
                super(view);
            }
        }

        public MemberPanelAdapter(Context context, ArrayList<ParcelData> members, View.OnClickListener clickListener) {
            this.context = context;
            // The strip starts with no list, so getItemCount reports 0 until setData assigns one.
            this.members = null;
            this.clickListener = clickListener;

            Resources res = context.getResources();
            // Converts 36 dp and 8 dp to pixels, truncated by the int cast; at density 2.0 that
            // gives 72 px per avatar and 16 px of spacing.
            this.itemSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, res.getDisplayMetrics());
            this.itemSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is a bare square ImageView with the spacing as its right margin, stretched
            // with FIT_XY.
            ImageView imageView = new ImageView(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(itemSize, itemSize);
            params.setMargins(0, 0, itemSpacing, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return new MemberViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (members != null) {
                ParcelData item = members.get(position);
                ImageView imageView = (ImageView)holder.itemView;

                Bitmap bm = UserImageCache.getBitmap(item.name);
                if (bm == null) {
                    imageView.setImageResource(R.drawable.img_userdefaultimage_list);
                } else {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), bm);
                    dr.setCircular(true);
                    imageView.setImageDrawable(dr);
                }

                // Inactive members are drawn at alpha 127, about half opacity, and active ones
                // fully opaque.
                if (item.isActive()) {
                    imageView.setImageAlpha(255);
                } else {
                    imageView.setImageAlpha(127);
                }

                // A tap on an avatar is handled by the same listener as a tap on the panel.
                holder.itemView.setOnClickListener(clickListener);
            }
        }

        @Override
        public int getItemCount() {
            if (members == null) return 0;
            return members.size();
        }
    }
    public TextView onlineCountView;
    public TextView offlineCountView;
    public boolean loading = false;

    public String companyId;
    public String teamId;
    public MeetingRoom team;

    public TeamMemberPanel(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout is added to this panel and v is the panel itself, so
        // the lookups search the inflated children.
        View v = inflater.inflate(R.layout.panel_teammember, this, true);

        totalCountView = (TextView)v.findViewById(R.id.tvMemberCount);
        onlineCountView = (TextView)v.findViewById(R.id.tvMemberCountOnline);
        offlineCountView = (TextView)v.findViewById(R.id.tvMemberCountOffline);

        RecyclerView container = (RecyclerView)v.findViewById(R.id.container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        container.setLayoutManager(layoutManager);

        OpenMemberListClickListener clickListener = new OpenMemberListClickListener(this);
        this.setOnClickListener(clickListener);
        container.setOnClickListener(clickListener);
        container.setAdapter(this.adapter = new MemberPanelAdapter(context, null, clickListener));
        container.setOnTouchListener(new PanelTouchListener(this));
    }

    public static void updateData(TeamMemberPanel panel, ArrayList list) {
        panel.setData(list);
    }

    private void getTeamMemberList() {
        // Only the first call does anything; later calls find the runnable set, so a new team is
        // picked up by the next scheduled run, which reads this.team afresh.
        if (this.refreshRunnable == null) {
            this.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // A run while the panel is not visible posts nothing, so the chain stops until
                    // onVisibilityChanged posts it again.
                    if (TeamMemberPanel.this.getVisibility() == View.VISIBLE) {
                        if (TeamMemberPanel.this.team == null) {
                            // With no team set, the run just retries in 10 s.
                            TeamMemberPanel.this.postDelayed(this, 10000);
                            return;
                        }
                        QueryFsRoomMembersTask task = new QueryFsRoomMembersTask(TeamMemberPanel.this.getContext(), TeamMemberPanel.this.team.roomId, false);
                        task.callback = new QueryFsRoomMembersTask.Callback() {
                            @Override
                            public void onResult(Context context, ArrayList<ParcelData> members) {
                                // A null result keeps the shown list, yet the next run is still
                                // scheduled while the panel is visible and the runnable exists.
                                if (members != null) {
                                    TeamMemberPanel.updateData(TeamMemberPanel.this, members);
                                }
                                if (TeamMemberPanel.this.getVisibility() == View.VISIBLE && TeamMemberPanel.this.refreshRunnable != null) {
                                    TeamMemberPanel.this.postDelayed(TeamMemberPanel.this.refreshRunnable, 10000);
                                }
                            }
                        };
                        task.sendQueryFsRoomMembersRequest();
                    }
                }
            };
            // The runnable is only created here; this immediate load fills the strip, and the
            // first delayed run waits for onVisibilityChanged.
            loadMembers();
        }
    }

    private void setData(ArrayList<ParcelData> data) {
        this.adapter.members = data;
        this.adapter.notifyDataSetChanged();

        // A null list shows 0 for all three counts and empties the strip.
        if (data == null) {
            totalCountView.setText("0");
            onlineCountView.setText("0");
            offlineCountView.setText("0");
        } else {
            int totalSize = data.size();
            totalCountView.setText(String.valueOf(totalSize));
            if (totalSize <= 0) {
                onlineCountView.setText("0");
                offlineCountView.setText("0");
            } else {
                // For example, five members with three active show 5 total, 3 online and 2
                // offline.
                int onlineCount = 0;
                for (ParcelData item : data) {
                    if (item.isActive()) {
                        onlineCount++;
                    }
                }
                onlineCountView.setText(String.valueOf(onlineCount));
                offlineCountView.setText(String.valueOf(totalSize - onlineCount));
            }

            // The comparison runs after the strip and counts are updated, so the listener is
            // notified with the new data already shown; a size change alone reports a difference.
            if (this.previousMembers != null && this.memberListener != null) {
                if (totalSize != this.previousMembers.size()) {
                    this.memberListener.onMemberIsDifferent();
                    return;
                }

                // Otherwise every old name must match some new name, ignoring case; the first
                // missing one reports a difference and stops, so the listener fires at most once
                // per call.
                for (ParcelData oldItem : previousMembers) {
                    boolean found = false;
                    Iterator it = data.iterator();
                    while (it.hasNext()) {
                        ParcelData newItem = (ParcelData) it.next();
                        if (oldItem.name.equalsIgnoreCase(newItem.name)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        memberListener.onMemberIsDifferent();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends a single query with no rescheduling and needs a non-null team, since it reads
     * team.roomId directly; a null result leaves the current list.
     */
    public void loadMembers() {
        QueryFsRoomMembersTask task = new QueryFsRoomMembersTask(this.getContext(), this.team.roomId, false);
        task.callback = new QueryFsRoomMembersTask.Callback() {
            @Override
            public void onResult(Context context, ArrayList<ParcelData> members) {
                if (members != null) {
                    TeamMemberPanel.updateData(TeamMemberPanel.this, members);
                }
            }
        };
        task.sendQueryFsRoomMembersRequest();
    }

    public void setTeam(String companyId, String teamId, MeetingRoom team) {
        this.companyId = companyId;
        this.teamId = teamId;
        this.team = team;

        // A null team clears the strip and counts; an existing refresh runnable keeps running and
        // retries every 10 s until a team is set again.
        if (team != null) {
            getTeamMemberList();
        } else {
            setData(null);
        }
    }

    /**
     * Appends a comma after each member name, so names a and b give "a,b,"; with no adapter or no
     * members the result is an empty string.
     */
    public String getPelroNiaMemberString() {
        if (this.adapter == null) {
            return "";
        }

        ArrayList<ParcelData> members = this.adapter.members;
        if (members == null || members.size() <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (ParcelData item : members) {
            builder.append(item.name);
            builder.append(",");
        }
        return builder.toString();
    }

    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Any pending run is cleared before reposting, so visibility changes do not pile up posts;
        // visibility 0 is View.VISIBLE.
        if (this.refreshRunnable != null) {
            removeCallbacks(this.refreshRunnable);
            if (visibility == 0 && this.refreshRunnable != null) {
                postDelayed(this.refreshRunnable, 10000);
            }
        }
    }

    /**
     * Implemented by whoever sets memberListener, to learn that a loaded member set no longer
     * matches previousMembers.
     */
    public interface OnMemberDifferenceListener {
        void onMemberIsDifferent();
    }
}
