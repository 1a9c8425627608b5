/*
 * A horizontal strip of round avatars for a chat room's members other than the current user. The
 * constructor inflates the layout, gives the RecyclerView a horizontal LinearLayoutManager and
 * creates one PanelClickListener. That listener is shared by the container and every avatar, and
 * the adapter starts empty. setData fills or empties the adapter, and hide slides the panel up out
 * of view.
 */
package com.syriza.cmp.chat;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.UserSession;
import app.model.Conversation2;
import app.model.Member;
import app.model.UserImageCache;
import app.chat.ui.MemberPanelTouchListener;
import app.chat.ui.PanelClickListener;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberPanel extends FrameLayout {

	public PanelAdapter adapter;
	/**
	 * Set only through the overridden setOnClickListener, which never calls super, so this panel
	 * view itself gets no click handler from it.
	 */
	public OnClickListener clickListener;
	
	public boolean shown = false;
	
	public ChatMemberPanel(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.panel_chatmember, this, true);
		
		RecyclerView container = (RecyclerView) view.findViewById(R.id.container);
		container.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		
		OnClickListener memberListener = new PanelClickListener(this);
		// Goes through the override below, so it only stores the listener in clickListener.
		setOnClickListener(memberListener);
		container.setOnClickListener(memberListener);

		adapter = new PanelAdapter(context, null, memberListener);
		container.setAdapter(adapter);
		
		container.setOnTouchListener(new MemberPanelTouchListener(this));
	}
	
	public void hide() {
		// Runs only while visible, so repeated calls do nothing. The panel moves up by its
		// measured height over 100 ms, and visibility turns GONE as soon as the animation starts.
		if (getVisibility() == View.VISIBLE) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -getMeasuredHeight());
			anim.setDuration(100);
			startAnimation(anim);
			setVisibility(View.GONE);
		}
	}

	/**
	 * A null roomId empties the strip; getItemCount then returns 0.
	 */
	public void setData(String roomId) {
		if (roomId != null) {
			String uid = UserSession.userId;
			ArrayList<Member> members = Conversation2.getMembersExcept(roomId, uid);
			adapter.members = members;
			adapter.notifyDataSetChanged();
		} else {
			adapter.members = null;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	public class PanelAdapter extends RecyclerView.Adapter {
		
		public class PanelViewHolder extends RecyclerView.ViewHolder {

			public PanelViewHolder(View itemView) {
				super(itemView);
			}
		}
		
		public Context context;
		public List<Member> members;
		public OnClickListener itemClickListener;
		public int itemSize;
		public int itemMargin;
		
		public PanelAdapter(Context context, List<Member> members, OnClickListener clickListener) {
			this.context = context;
			// The members argument is ignored: the list always starts null until setData fills it.
			this.members = null;
			itemClickListener = clickListener;
			// Converts 36dp items and 4dp margins to pixels, e.g. density 2.0 gives 72px items
			// with 8px side margins.
			itemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
			itemMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.context.getResources().getDisplayMetrics());
		}

		@Override
		public int getItemCount() {
			if (members == null)
				return 0;
			return members.size();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Each avatar is tagged with its member's user id and gets the same shared click listener.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			PanelViewHolder pvh = (PanelViewHolder) holder;
			if (members != null) {
				Member member = members.get(position);
				Bitmap userImage = UserImageCache.getBitmap(member.userId);
				if (userImage == null) {
					((ImageView) pvh.itemView).setImageResource(R.drawable.img_userdefaultimage_list);
				} else {
					RoundedBitmapDrawable roundPic = RoundedBitmapDrawableFactory.create(context.getResources(), userImage);
					roundPic.setCircular(true);
					((ImageView) pvh.itemView).setImageDrawable(roundPic);
				}
				pvh.itemView.setTag(member.userId);
				pvh.itemView.setOnClickListener(itemClickListener);
			}
		}

		/**
		 * Every item is a bare ImageView, which onBindViewHolder relies on when casting itemView.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			ImageView img = new ImageView(context);
			MarginLayoutParams lparams = new MarginLayoutParams(itemSize, itemSize);
			lparams.setMargins(itemMargin, 0, itemMargin, 0);
			img.setLayoutParams(lparams);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			return new PanelViewHolder(img);
		}
	}
}
