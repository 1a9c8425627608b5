/*
 * Exercises the sticker screens against the running StandInServer. The shop lists packs and opens
 * their detail. A download maps an unmapped pack first, then unpacks its zip and moves its tab
 * icons. A pack that is not bought is refused until it is marked bought. "My stickers" shows packs
 * in use, a header and deleted packs, and edit mode deletes. setUp gives each test a fresh Host
 * and clears StickerPack's static folder and download state. Each test signs in a different user
 * id, so mapping rows in the shared server never mix between tests. paths() returns the server's
 * request log, which the tests slice from a saved index to see only their own calls.
 */
package com.syriza.cmp.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.sticker.StickerPack;
import standin.StandInServer;
import standin.StickerEndpoints;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    /**
     * A fresh Host for each test, so activity stacks never carry over.
     */
    Host host;
    Context app;

    @Before
    public void setUp() {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // The sticker folder is kept in statics; each test has a files folder of its own.
        StickerPack.cachePath = null;
        // Both statics are reset so StickerPack resolves the folder again from this test's files
        // directory and starts with no downloads pending.
        StickerPack.downloadingUrls = null;
    }

    /** Signs the given user in as far as the sticker screens read it (each test its own user). */
    void user(String userId) {
        // commit writes synchronously, so the screens started right after read this user.
        app.getSharedPreferences("com.syriza.cmp.preference.system", Context.MODE_PRIVATE).edit()
                .putString("current_user", userId).commit();
    }

    /**
     * Starts an activity with at most one extra under key. A Parcelable value wins over text, and
     * when both are null the intent carries no extra, so key may then be null.
     */
    Activity start(Class<? extends Activity> cls, String key, android.os.Parcelable value, String text) {
        Intent intent = new Intent(app, cls);
        if (value != null) {
            intent.putExtra(key, value);
        } else if (text != null) {
            intent.putExtra(key, text);
        }
        return host.start(intent);
    }

    static void clickRow(ListView list, int position) {
        // Builds the row's view from the adapter and passes the position as both position and id,
        // as a real tap would deliver it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String dialogText() {
        // Assumes the latest dialog is an AlertDialog and reads its message view, so it throws if
        // another kind of dialog was shown last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static ArrayList<String> paths() {
        ArrayList<String> out = new ArrayList<>();
        // Iterates a copy, so requests the server records during the loop cannot break the
        // iteration.
        for (StandInServer.Request r : new ArrayList<>(StandInServer.running.received)) {
            out.add(r.path);
        }
        return out;
    }

    File stickerDir() {
        return StickerPack.getStickerDir(app);
    }

    /** J25: the shop lists the packs; a pack opens its detail grid; a folder name alone opens one too. */
    @Test
    public void shopListsPacksAndOpensTheirDetail() {
        user("SU1");
        StickerShopActivity shop = (StickerShopActivity) start(StickerShopActivity.class, null, null, null);
        // The server offers three packs, listed in its order with Cats first.
        assertEquals(3, shop.shopAdapter.getCount());
        assertEquals("Cats", shop.shopAdapter.items.get(0).info.name);
        // The shop icons were fetched into "_shop".
        assertTrue(new File(stickerDir(), "_shop/shop_cats.png").exists());

        clickRow(shop.getListView(), 0);
        StickerDetailActivity detail = (StickerDetailActivity) host.settle();
        assertEquals("Cats", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(3, detail.adapter.getCount());
        // An enabled download button shows that Cats is not yet installed for this user.
        assertTrue(detail.downloadButton.isEnabled());

        // Only the folder name is given; the detail must look up the pack by it and show Birds
        // with two stickers.
        StickerDetailActivity byFolder = (StickerDetailActivity) start(StickerDetailActivity.class, "categoryFolderName", null, "birds");
        assertEquals("Birds", ((TextView) byFolder.findViewById(R.id.title)).getText().toString());
        assertEquals(2, byFolder.adapter.getCount());
    }

    /**
     * J25: download and install a pack from its detail: a pack the user has not mapped is mapped
     * first, then its zip is unpacked into its folder with its tab icons; a mapped pack ("Y") goes
     * straight to the download.
     */
    @Test
    public void installsAPackMappingItFirst() {
        user("SU2");
        StickerDetailActivity detail = (StickerDetailActivity) start(StickerDetailActivity.class, "categoryFolderName", null, "cats");
        // Requests are numbered from here, so the slice below holds only those the download
        // caused.
        int before = StandInServer.running.received.size();
        detail.downloadButton.performClick();
        Activity download = host.settle();
        assertTrue(download instanceof StickerDownloadActivity);
        assertEquals(app.getString(R.string.download_completed), dialogText());

        // The slice is copied because paths() rebuilds the list on each call.
        ArrayList<String> sent = new ArrayList<>(paths().subList(before, paths().size()));
        int mapped = sent.indexOf("/sticker/Sticker/SetCategoryMappingMobile");
        // indexOf gives -1 when the zip was never fetched, so mapped < -1 fails; the check proves
        // both that the mapping happened and that it came first.
        assertTrue(mapped >= 0 && mapped < sent.indexOf("/sticker/zip/cats.zip"));
        assertEquals("Y", StandInServer.running.find("sticker_mappings", "UserId", "SU2").optString("Status"));
        assertTrue(new File(stickerDir(), "cats/cat1.png").exists());
        assertTrue(new File(stickerDir(), "_tab/tab_cats.png").exists());
        assertTrue(new File(stickerDir(), "_tab/tab_cats_unactive.png").exists());
        // The inactive tab icon is moved out of the pack folder into "_tab" rather than copied.
        assertFalse(new File(stickerDir(), "cats/tab_cats_unactive.png").exists());
        // The zip itself is not left in the sticker folder after unpacking.
        assertFalse(new File(stickerDir(), "cats.zip").exists());
        assertEquals("SC01", StickerPack.loadSavedPacks(app).get(0).info.categoryId);

        download.finish();
        host.settle();
        assertEquals(app.getString(R.string.downloaded), detail.downloadButton.getText().toString());
        // Once the download screen closes, the detail shows the pack as downloaded and cannot
        // start it again.
        assertFalse(detail.downloadButton.isEnabled());

        // The pack now comes back marked "Y": no second mapping.
        before = StandInServer.running.received.size();
        // Starting the download again with the detail's category object, which is now marked "Y",
        // must skip the mapping call.
        start(StickerDownloadActivity.class, "category", detail.category, null);
        sent = new ArrayList<>(paths().subList(before, paths().size()));
        assertFalse(sent.contains("/sticker/Sticker/SetCategoryMappingMobile"));
        assertTrue(sent.contains("/sticker/zip/cats.zip"));
    }

    /** A pack that costs and is not bought: the mapping is refused and nothing is downloaded, until bought. */
    @Test
    public void aPackNotBoughtIsNeitherMappedNorDownloaded() throws Exception {
        user("SU3");
        StickerDetailActivity detail = (StickerDetailActivity) start(StickerDetailActivity.class, "categoryFolderName", null, "dogs");
        // isBuy "N" marks the pack as not bought, yet the button stays enabled, so the refusal
        // must come from the server.
        assertEquals("N", detail.category.isBuy);
        assertTrue(detail.downloadButton.isEnabled());
        int before = StandInServer.running.received.size();
        detail.downloadButton.performClick();
        Activity download = host.settle();
        assertEquals(app.getString(R.string.downloadfailed), dialogText());
        assertFalse(paths().subList(before, paths().size()).contains("/sticker/zip/dogs.zip"));
        // A null row shows that no mapping was stored for this user after the refusal.
        assertNull(StandInServer.running.find("sticker_mappings", "UserId", "SU3"));
        assertFalse(new File(stickerDir(), "dogs").exists());
        download.finish();
        host.settle();
        // After the failure the button is enabled again, so the user can retry.
        assertTrue(detail.downloadButton.isEnabled());

        // Marks the pack bought for this user on the server; the same button then succeeds.
        StickerEndpoints.markBought(StandInServer.running, "SU3", "SC02");
        detail.downloadButton.performClick();
        host.settle();
        assertEquals(app.getString(R.string.download_completed), dialogText());
        assertTrue(new File(stickerDir(), "dogs/dog1.png").exists());
    }

    /** J25: my stickers lists the packs in use, then a header and the deleted ones; edit mode deletes. */
    @Test
    public void myStickersListsDeletedPacksAfterTheHeaderAndDeletes() throws Exception {
        user("SU4");
        // Seeds one pack in use ("Y") and one deleted ("D") for this user before the screen loads.
        StandInServer.running.table("sticker_mappings")
                .put(new JSONObject().put("UserId", "SU4").put("CategoryId", "SC01").put("Status", "Y"))
                .put(new JSONObject().put("UserId", "SU4").put("CategoryId", "SC03").put("Status", "D"));
        MyStickerActivity mine = (MyStickerActivity) start(MyStickerActivity.class, null, null, null);
        MyStickerActivity.StickerListAdapter list = mine.adapter;
        // Three rows: one pack in use, the deleted-section header, and one deleted pack.
        assertEquals(3, list.getCount());
        assertEquals("Cats", ((StickerPack) list.getItem(0)).info.name);
        // The header row has no item and is disabled, so it cannot be tapped.
        assertNull(list.getItem(1));
        assertFalse(list.isEnabled(1));
        assertEquals(app.getString(R.string.title_sticker_deleted),
                ((TextView) list.getView(1, null, mine.getListView())).getText().toString());
        assertEquals("Birds", ((StickerPack) list.getItem(2)).info.name);

        // Edit mode shows a delete button on each pack row.
        shadowOf(mine).clickMenuItem(R.id.action_edit);
        Button delete = (Button) list.getView(0, null, mine.getListView()).findViewById(R.id.delete);
        assertEquals(android.view.View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the deletion's server call finish before the list is checked.
        host.settle();

        // Cats moves to the deleted list, so the count is still 3: no pack in use, the header, and
        // two deleted packs.
        assertEquals(0, list.stickers.size());
        assertEquals("Cats", list.deletedStickers.get(0).info.name);
        assertEquals(3, list.getCount());
        assertFalse(mine.editing);
        // RESULT_OK tells the caller that the set of packs changed.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        JSONObject cats = null;
        // The table is searched for this user's row for SC01; if none is found, cats stays null
        // and the final check fails with a NullPointerException.
        for (int i = 0; i < StandInServer.running.table("sticker_mappings").length(); i++) {
            JSONObject m = StandInServer.running.table("sticker_mappings").getJSONObject(i);
            if ("SU4".equals(m.optString("UserId")) && "SC01".equals(m.optString("CategoryId"))) {
                cats = m;
            }
        }
        assertEquals("D", cats.optString("Status"));
    }
}
