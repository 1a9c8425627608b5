/*
 * Refreshes the ChatMemberListActivity member list when a result bundle names a "userid" that
 * matches one of its members, ignoring case.
 */
package com.syriza.cmp.chat;

import app.ui.ResultCallback;

import android.os.Bundle;

import app.model.Member;

public class ChatMemberRefreshListener implements ResultCallback {

    public final ChatMemberListActivity activity;

    public ChatMemberRefreshListener(ChatMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Bundle data, String action) {
        String userId = data.getString("userid");
        final ChatMemberListActivity.MemberAdapter adapter = activity.adapter;
        // A null member list or a missing or empty id means no refresh.
        if (adapter.members != null && userId != null && userId.length() != 0) {

            // 检查userid是否在列表中
            boolean matchUser = false;
            for (Member m : adapter.members) {
                // 跳过没有userId的成员
                if (m.userId == null || m.userId.length() <= 0) {
                    continue;
                }

                if (userId.equalsIgnoreCase(m.userId)) {
                    matchUser = true;
                    break;
                }
            }

            if (matchUser) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
