/*
 * Opens a chat room screen. If ChatStore has an inbox item for the room, it hosts a
 * ChatWindowFragment under the tag "ChatRoom". Otherwise it forwards the same room id, MIME type
 * and shared stream to ChatWindowLoadingActivity and finishes. Key presses go to the fragment
 * first, and onConnected asks ChatRoomManager to ensure the connection.
 */
package com.syriza.cmp.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.ChatRoomManager;
import app.model.ChatStore;
import network.NetworkAlertFragmentActivity;
import app.chat.ui.ChatWindowFragment;

public class ChatWindowActivity extends NetworkAlertFragmentActivity {

    public ChatWindowFragment chatFragment;

    @Override
    public void onConnected() {
        ChatRoomManager.ensureConnected(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance at each key; when handleBackKey returns true the
        // event is consumed here.
        if (chatFragment != null && chatFragment.handleBackKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String roomId = bundle.getString("ChatRoomID");
            if (roomId != null) {
                if (ChatStore.getInboxItem(roomId) != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    // After recreation the fragment manager restores the fragment, so looking it
                    // up by tag avoids adding a second copy.
                    Fragment f = fm.findFragmentByTag("ChatRoom");
                    if (f != null) {
                        chatFragment = (ChatWindowFragment) f;
                    } else {
                        Intent intent = getIntent();
                        ChatWindowFragment fragment = new ChatWindowFragment();
                        fragment.optionsEnabled = true;
                        Bundle chatFragmentBundle = new Bundle();
                        if (intent != null) {
                            // Copies the room id, MIME type and shared stream so content shared
                            // into this activity reaches the fragment.
                            chatFragmentBundle.putString("ChatRoomID", intent.getStringExtra("ChatRoomID"));
                            chatFragmentBundle.putString("Type", intent.getType());
                            chatFragmentBundle.putParcelable(Intent.EXTRA_STREAM, intent.getParcelableExtra(Intent.EXTRA_STREAM));
                        }
                        fragment.setArguments(chatFragmentBundle);
                        chatFragment = fragment;

                        FragmentTransaction ft = fm.beginTransaction();
                        // Added straight into android.R.id.content, since this activity sets no
                        // layout of its own.
                        ft.add(android.R.id.content, chatFragment, "ChatRoom");
                        ft.commit();
                    }
                } else {
                    Intent nextIntent = new Intent(this, ChatWindowLoadingActivity.class);
                    nextIntent.putExtra("ChatRoomID", roomId);
                    nextIntent.setType(getIntent().getType());
                    nextIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                    startActivity(nextIntent);
                    // Finishing here means the loading activity replaces this one instead of
                    // stacking on it.
                    finish();
                }
            }
        }
    }

    public static final int DEFAULT_FLAGS = 0;
}
