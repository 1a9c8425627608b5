/*
 * Robolectric tests of sharing into a chat room. Each test starts ShareToChatRoomActivity with an
 * ACTION_SEND intent as another app would, presses ok, and reads the message the app stored on the
 * StandInServer, keyed by the shared file's name. A share with a stream, given either as a file
 * address or as a content address from the app's file provider, opens a chat window. A share that
 * carries only EXTRA_TEXT leaves the main screen on top. The share helper closes each chat window
 * so that the next share starts from the main screen.
 */
package com.syriza.cmp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.chat.ui.ChatSteps;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareToChatRoomActivityTest {

    @Test
    public void aFileSharedFromAnotherAppIsSentToThePickedRoom() throws Exception {
        // ChatSteps prepares the signed-in host and the chat tab, so the rooms exist when the
        // share screen lists them.
        Host host = ChatSteps.newHost();
        ChatSteps.chatTab(host);
        // Another app's file lies in shared storage; the app's own data folder is not shared.
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt");
        // mkdirs is needed because the public Downloads folder need not exist in the test's file
        // system.
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "Agreed: ship on Friday.".getBytes(StandardCharsets.UTF_8));

        // Another app shares the file; the chat rooms are offered and the one chosen opens with it.
        Activity share = host.start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareToChatRoomActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        // The share screen shows the file's name, taken from the stream address.
        assertEquals("minutes.txt", ((android.widget.TextView) share.findViewById(R.id.tvName)).getText().toString());
        share.findViewById(R.id.ok).performClick();
        Activity top = host.settle();

        assertTrue(top instanceof ChatWindowActivity);
        JSONObject sent = StandInServer.running.find("chat_messages", "Text", "minutes.txt");
        // The message went to R1001 with SharingType 3 and carries the file's text as FileContent.
        assertEquals("R1001", sent.getString("ConversationId"));
        assertEquals(3, sent.getInt("SharingType"));
        assertEquals("Agreed: ship on Friday.", sent.getString("FileContent"));
    }

    @Test
    public void aShareWithoutAFileClosesWhileADocumentAndAnImageGoToThePickedRoom() throws Exception {
        Host host = ChatSteps.newHost();
        ChatSteps.chatTab(host);
        // Plain text, no file: the share screen closes, back to the main screen.
        Activity top = host.start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareToChatRoomActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Agreed: ship on Friday."));
        // start returns whatever is on top after settling; here the share activity has already
        // closed, leaving the main screen.
        assertTrue(top instanceof com.syriza.cmp.freecall.MainActivity);

        // A downloaded document through the file provider (a content address), then an image.
        File report = new File(app.ui.AppUtil.getCampDownloadDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        // The PDF lies in getCampDownloadDir and is shared as a content address from
        // BaseFileProvider. It is stored with the same SharingType 3 as the text file.
        share(host, "application/pdf", com.syriza.cmp.BaseFileProvider.getUriForFile(top, report, null));
        assertEquals(3, StandInServer.running.find("chat_messages", "Text", "report.pdf").getInt("SharingType"));

        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "whiteboard.png");
        photo.getParentFile().mkdirs();
        // A PNG from the app's own drawables is copied so that the image share carries real image
        // bytes; it is stored with SharingType 2.
        Files.copy(new File("src/main/res/drawable/upload_icon_music.png").toPath(), photo.toPath());
        share(host, "image/png", Uri.fromFile(photo));
        assertEquals(2, StandInServer.running.find("chat_messages", "Text", "whiteboard.png").getInt("SharingType"));
    }

    /** Another app shares the stream; the first room is picked, and its chat window closed again. */
    static void share(Host host, String type, Uri stream) {
        Activity share = host.start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareToChatRoomActivity.class)
                .setType(type).putExtra(Intent.EXTRA_STREAM, stream));
        share.findViewById(R.id.ok).performClick();
        Activity top = host.settle();
        // The check fails if the share screen closed instead of opening the chat window.
        assertTrue(top instanceof ChatWindowActivity);
        // Closing the chat window and settling returns to the screen below, so each share call
        // starts from the same stack.
        top.finish();
        host.settle();
    }
}
