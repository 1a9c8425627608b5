/*
 * Robolectric tests of the chat window's sticker panel and of sticker messages. setUp clears
 * StickerPack and EmoticonPanel3 static state so cache paths and download flags from an earlier
 * test do not carry over, then builds a fresh host and opens the chat tab. install drives a pack's
 * detail screen through its download. tabTags walks the panel's tabs to collect their tags, and
 * grid digs the first GridView out of a page. One test sends an installed sticker and reopens the
 * panel from the sent message; the other shows how a sticker from a pack that is not installed is
 * shown and tapped.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.sticker.EmoticonPanel3;
import com.syriza.cmp.sticker.EmoticonView;
import com.syriza.cmp.sticker.StickerDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.sticker.StickerPack;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatStickerPanelTest {
    Host host;
    ChatRoomFragment list;

    @Before
    public void setUp() throws Exception {
        // These statics persist across tests in one process, so they are reset before newHost
        // builds the app again.
        StickerPack.cachePath = null;
        StickerPack.downloadingUrls = null;
        EmoticonPanel3.downloadStarted = false;
        host = ChatSteps.newHost();
        list = ChatSteps.chatTab(host);
    }

    /** Alice installs a free pack the way the shop does: its detail's download button. */
    void install(String folder) {
        // The pack is chosen by its folder name, passed as the categoryFolderName extra.
        StickerDetailActivity detail = (StickerDetailActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                StickerDetailActivity.class).putExtra("categoryFolderName", folder));
        detail.downloadButton.performClick();
        // The first settle runs the download and returns whatever activity is then on top, which
        // is finished. The detail screen is finished next, so the chat tab is back on top.
        host.settle().finish();
        host.settle();
        detail.finish();
        host.settle();
    }

    static ArrayList<String> tabTags(EmoticonPanel3 panel) {
        ArrayList<String> tags = new ArrayList<>();
        TabWidget tabs = panel.tabHost.getTabWidget();
        // Each tab is made current in turn because the tag is read from the current tab. The panel
        // is left on its last tab afterwards.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            panel.tabHost.setCurrentTab(i);
            tags.add(panel.tabHost.getCurrentTabTag());
        }
        return tags;
    }

    /**
     * Depth-first search that returns the first GridView found, or null when the page holds none,
     * as for a pack that is in use but not downloaded.
     */
    static GridView grid(View page) {
        if (page instanceof GridView) {
            return (GridView) page;
        }
        if (page instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
                GridView g = grid(((ViewGroup) page).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * J25: the chat's sticker button shows the panel with a tab per pack in use (not deleted ones);
     * a tap on a sticker and on its preview sends it, it shows as its picture in the chat, and a
     * tap on it opens the panel on its pack.
     */
    @Test
    public void aStickerFromThePanelIsSentAndShown() throws Exception {
        // Birds is in use but not downloaded; Dogs was deleted.
        StandInServer.running.table("sticker_mappings").put(new JSONObject().put("UserId", "U1001@corp.example")
                .put("CategoryId", "SC02").put("Status", "D"));
        // Installing cats downloads its stickers, so its page gets a grid, unlike birds.
        install("cats");
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, list);
        EmoticonPanel3 panel = chat.emoticonPanel;
        assertEquals(View.GONE, panel.getVisibility());
        panel.emoticonButton.performClick();
        host.settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // "0" and "1" are the panel's first two tabs, followed by the packs in use by folder name;
        // the pack whose mapping has status D gets no tab.
        assertEquals(java.util.Arrays.asList("0", "1", "birds", "cats"), tabTags(panel));

        // The adapter's pages array is indexed like the tabs, so index 2 is birds and index 3 is
        // cats.
        EmoticonPanel3.EmoticonPagerAdapter pages = (EmoticonPanel3.EmoticonPagerAdapter) panel.pager.getAdapter();
        panel.tabHost.setCurrentTabByTag("birds");
        host.settle();
        // Birds is listed but was never downloaded, so its page has no grid.
        assertNull(grid(pages.pages[2]));
        panel.tabHost.setCurrentTabByTag("cats");
        host.settle();
        EmoticonView cats = pages.pages[3];
        GridView grid = grid(cats);
        assertEquals(3, grid.getAdapter().getCount());
        String code = (String) grid.getAdapter().getItem(0);
        assertTrue(code.startsWith("cats/"));
        // This first tap only opens the preview popup; the click on the popup's content view is
        // what sends.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        cats.popup.getContentView().performClick();
        host.settle();

        // The sent message's Text is the sticker code itself, which starts with "cats/", and
        // SharingType 4 marks it as a sticker.
        JSONObject sent = StandInServer.running.find("chat_messages", "Text", code);
        assertEquals("U1001@corp.example", sent.getString("FromUser"));
        assertEquals(4, sent.getInt("SharingType"));
        int last = chat.messageAdapter.getCount() - 1;
        TextView row = (TextView) chat.messageAdapter.getView(last, null, chat.messageList).findViewById(R.id.txtMessage);
        // With the pack installed, the row shows no text. The picture sits in the top compound
        // drawable, index 1 of left, top, right, bottom.
        assertEquals("", row.getText().toString());
        assertNotNull(row.getCompoundDrawables()[1]);

        // A tap on it opens the panel again on its pack.
        panel.emoticonButton.performClick();
        host.settle();
        // The button toggles, so this second click hides the panel.
        assertEquals(View.GONE, panel.getVisibility());
        // Moving the panel off the cats tab lets the next check prove that tapping the row selects
        // the sticker's pack.
        panel.tabHost.setCurrentTab(1);
        row.performClick();
        host.settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("cats", panel.tabHost.getCurrentTabTag());
    }

    /** A sticker of a pack not installed shows its code, and a tap opens the pack's detail. */
    @Test
    public void aStickerOfAPackNotInstalledOpensThePacksDetail() throws Exception {
        ChatWindowFragment chat = ChatWindowFragmentTest.openBobsRoom(host, list);
        ChatSteps.call("/chat/v3/SendMessage", "U1002@corp.example", new JSONObject().put("ConversationId", "R1001").put("FromUser", "U1002@corp.example")
                .put("FromUserName", "Bob").put("Text", "birds/bird1.png").put("SharingType", "4"));
        host.settle();
        int last = chat.messageAdapter.getCount() - 1;
        TextView row = (TextView) chat.messageAdapter.getView(last, null, chat.messageList).findViewById(R.id.txtMessage);
        // Without the pack installed, the row falls back to the raw code and has no top drawable.
        assertEquals("birds/bird1.png", row.getText().toString());
        assertNull(row.getCompoundDrawables()[1]);
        row.performClick();
        // settle returns the top activity, which should now be the pack's detail screen for the
        // code's folder.
        Activity top = host.settle();
        assertTrue(top instanceof StickerDetailActivity);
        assertEquals("birds", top.getIntent().getStringExtra("categoryFolderName"));
        // Opening the detail leaves the chat's panel hidden.
        assertFalse(chat.emoticonPanel.getVisibility() == View.VISIBLE);
    }
}
