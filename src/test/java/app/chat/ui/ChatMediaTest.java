package app.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.syriza.cmp.BaseFileProvider;
import com.syriza.cmp.chat.ImageViewerActivity;
import com.syriza.cmp.chat.MediaPlayerActivity;
import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.TouchImageView;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import app.chat.db.ChatTable2;
import standin.StandInServer;

/** Pictures, audio and files in an open chat: viewed, played, saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    @Before
    public void players() {
        // The host plays no sound: every audio file is taken as 10 minutes long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @Test
    public void aPictureTappedInAChatIsDownloadedAndShownFullScreenWhereItZooms() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/upload_icon_music.png").toPath());
        String id = sendFile("Bob", "chart.png", 2, picture);
        host.settle();

        lastRow(chat).findViewById(R.id.txtMessage).performClick();
        ImageViewerActivity viewer = (ImageViewerActivity) host.settle();
        assertTrue(viewer.imageReady);
        assertArrayEquals(picture, Files.readAllBytes(ChatFileHelper.getThumbFile(viewer, "R1001", id).toPath()));

        // Two fingers moving from 100 to 200 px apart double the picture's size.
        TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imageView);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        float before = scale(image.getImageMatrix());
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
        assertEquals(2 * before, scale(image.getImageMatrix()), 0.001);
    }

    @Test
    public void aPictureSentToTheOpenChatShowsItsThumbnailOnceFetched() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        sendFile("Bob", "plan.png", 2, Files.readAllBytes(new File("src/main/res/drawable/upload_icon_music.png").toPath()));
        host.settle();

        // The row shown in the list, redrawn once its thumbnail came in.
        View row = chat.messageList.getChildAt(chat.messageList.getChildCount() - 1);
        assertEquals("plan.png", ChatSteps.text(row, R.id.txtMessage));
        assertNotNull(((android.widget.TextView) row.findViewById(R.id.txtMessage)).getCompoundDrawables()[1]);
    }

    @Test
    public void anAudioMessageWithoutALocalCopyIsDownloadedThenPlaysAndItsLengthIsKept() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        byte[] voice = "voice note bytes \u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);
        String id = sendFile("Bob", "voice.m4a", 5, voice);
        host.settle();

        lastRow(chat).findViewById(R.id.txtMessage).performClick();
        MediaPlayerActivity player = (MediaPlayerActivity) host.settle();
        assertArrayEquals(voice, Files.readAllBytes(ChatFileHelper.getMediaFile(player, "R1001", id).toPath()));
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(600, storedLength(id));
    }

    @Test
    public void aLocalAudioCopyPlaysWithoutADownloadAndOneThatCannotBeFetchedDoesNotPlay() throws Exception {
        Host host = ChatSteps.newHost();
        // A voice message whose file the server no longer has.
        StandInServer.running.table("chat_messages").put(new JSONObject().put("ConversationId", "R1001")
                .put("MessageId", "lost-1").put("FromUser", "U1002@corp.example").put("FromUserName", "Bob").put("Text", "lost.m4a")
                .put("SystemMessageType", "").put("SharingType", 5).put("SentDate", "2026-01-11T09:00:00.000")
                .put("ReadBy", new JSONArray().put("U1001@corp.example")).put("ImageFiles", new JSONObject().put("Title", "lost.m4a")
                        .put("Url", "http://127.0.0.1:" + StandInServer.PORT + "/chat/file/lost-1")));
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        String id = sendFile("Bob", "hello.m4a", 5, new byte[]{1, 2, 3});
        host.settle();
        Files.write(ChatFileHelper.getSendingMediaFile(chat.getActivity(), "R1001", id).toPath(), new byte[]{9});
        int asked = fileRequests();

        row(chat, "hello.m4a").performClick();
        MediaPlayerActivity player = (MediaPlayerActivity) host.settle();
        assertTrue(player.mediaPlayer.isPlaying());
        assertTrue(player.isLocal);
        assertEquals(asked, fileRequests());
        player.finish();
        host.settle();

        row(chat, "lost.m4a").performClick();
        player = (MediaPlayerActivity) host.settle();
        assertEquals(asked + 1, fileRequests());
        assertNull(player.mediaPlayer);
        assertFalse(player.ready);
        assertFalse(ChatFileHelper.getMediaFile(player, "R1001", "lost-1").exists());
    }

    @Test
    public void aFileIsSharedAndSavedThroughTheAppsFileProvider() throws Exception {
        Host host = ChatSteps.newHost();
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, ChatSteps.chatTab(host));
        byte[] minutes = "Agreed: ship on Friday.\n\u00e9".getBytes(StandardCharsets.UTF_8);
        sendFile("Bob", "minutes.pdf", 3, minutes);
        host.settle();

        // Share: the file is fetched and handed to another app as the provider's address.
        lastRow(chat).findViewById(R.id.txtMessage).performLongClick();
        menuItem(R.id.action_share);
        host.settle();
        Intent share = host.toOtherApps.get(host.toOtherApps.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(minutes, read(shared));
        Cursor name = RuntimeEnvironment.getApplication().getContentResolver().query(shared, null, null, null, null);
        name.moveToFirst();
        assertEquals("minutes.pdf", name.getString(name.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        name.close();

        // Save: the document picker's answer (here a place the provider serves) gets the file's bytes.
        lastRow(chat).findViewById(R.id.txtMessage).performLongClick();
        menuItem(R.id.imagedetail_save);
        Activity window = chat.getActivity();
        Intent picker = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File target = new File(window.getExternalFilesDir(null), "Saved minutes.pdf");
        shadowOf(window).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(BaseFileProvider.getUriForFile(window, target, null)));
        host.settle();
        assertArrayEquals(minutes, Files.readAllBytes(target.toPath()));
    }

    /** The text of the shown message with this text. */
    static View row(ChatWindowFragment chat, String text) {
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            View row = chat.messageAdapter.getView(i, null, chat.messageList);
            if (text.equals(ChatSteps.text(row, R.id.txtMessage))) {
                return row.findViewById(R.id.txtMessage);
            }
        }
        throw new AssertionError("no message " + text);
    }

    static View lastRow(ChatWindowFragment chat) {
        return chat.messageAdapter.getView(chat.messageAdapter.getCount() - 1, null, chat.messageList);
    }

    static void menuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** Bob's app sends a file message of this type (2 picture, 3 file, 5 audio) to his room with Alice. */
    static String sendFile(String name, String fileName, int type, byte[] bytes) throws Exception {
        String id = UUID.randomUUID().toString();
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        form.addTextBody("ConversationId", "R1001", text).addTextBody("FromUser", "U1002@corp.example", text)
                .addTextBody("FromUserName", name, text).addTextBody("MessageId", id, text)
                .addTextBody("SharingType", String.valueOf(type), text);
        form.addBinaryBody("file", bytes, ContentType.DEFAULT_BINARY,
                "=?utf-8?B?" + Base64.getEncoder().encodeToString(fileName.getBytes(StandardCharsets.UTF_8)) + "?=");
        org.apache.http.HttpEntity entity = form.build();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + "/chat/v3/SendFile").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("UserId", "U1002@corp.example");
        conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = conn.getOutputStream()) {
            entity.writeTo(out);
        }
        assertEquals(200, conn.getResponseCode());
        return id;
    }

    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static int fileRequests() {
        int n = 0;
        synchronized (StandInServer.running) {
            for (StandInServer.Request r : StandInServer.running.received) {
                n += r.path.startsWith("/chat/file/") ? 1 : 0;
            }
        }
        return n;
    }

    static int storedLength(String messageId) {
        Cursor c = new ChatTable2(3).rawQuery2("select filesize from chatmessage where messageid = ?", new String[]{messageId});
        c.moveToFirst();
        int seconds = c.getInt(0);
        c.close();
        return seconds;
    }

    /** A touch with one pointer per x, all at y 100. */
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
