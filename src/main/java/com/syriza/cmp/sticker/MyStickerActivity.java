/*
 * Lists the current user's bought sticker packs, installed packs first, then a disabled header row
 * and the deleted packs. onCreate reads the user from the system preferences, installs the adapter
 * and starts GetUserBuyStickerCategoryTask, whose listener is a PurchasedCallback holding this
 * activity. The editing flag, switched from the options menu, decides whether rows show the "more"
 * icon or a delete button. A delete asks for confirmation and hands the pack to
 * DeleteStickerClickListener. Tapping a pack opens its detail with request code 1003. An OK result
 * carrying a category moves the matching deleted pack back to the top of the installed list.
 */
package com.syriza.cmp.sticker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import app.chat.ui.StringBuilderUtil;
import network.NetworkAlertListActivity;
import app.sticker.net.GetUserBuyStickerCategoryTask;
import app.sticker.StickerPack;
import message.MessageTextFormatter;
import stickerui.StickerScrollListener;
import stickerui.StickerSwipeCallback;

import java.util.ArrayList;

public class MyStickerActivity extends NetworkAlertListActivity
{
    public ProgressBar progressBar;
    public StickerListAdapter adapter;
	public String currentUser;
	public boolean firstLoad = true;

    /**
     * Becomes true in onDestroy and is never reset.
     */
    public boolean destroyed = false;
    /**
     * While true, rows show delete buttons and list taps are ignored.
     */
    public boolean editing = false;

    public final void setEditing(boolean edit) {
        // invalidateOptionsMenu makes onCreateOptionsMenu pick the done or edit menu again, and
        // notifyDataSetChanged rebinds every row so getView shows or hides the delete buttons.
        editing = edit;
        invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }



    public final void loadStickers() {
        // The bar stays visible until the request's listener acts.
        progressBar.setVisibility(View.VISIBLE);

        // currentUser must already be read; onCreate reads it before calling this method.
        GetUserBuyStickerCategoryTask task = new GetUserBuyStickerCategoryTask(this, currentUser, false);
        task.listener = new PurchasedCallback(this);
        task.showProgress = true;
        task.sendRequest(task.context.getString(R.string.process_message_download), null);
    }

    /**
     * The list's answer to GetUserBuyStickerCategoryTask, which fills the adapter through the
     * activity.
     */
    public static class PurchasedCallback implements GetUserBuyStickerCategoryTask.BuyStickerCategoryListener {
        public final MyStickerActivity activity;

        public PurchasedCallback(MyStickerActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1003 is the request code passed to openStickerDetail in onListItemClick. Other codes go
        // to the superclass.
        if (1003 == requestCode) {
            if (RESULT_OK == resultCode) {
                // Passes the OK on to whoever started this list, even when no deleted pack
                // matches.
                setResult(RESULT_OK);

                if (data != null && data.hasExtra("category")) {
                    StickerPack.PackInfo category = data.getParcelableExtra("category");
                    StickerListAdapter adapter = this.adapter;

                    // check deleted category
                    StickerPack found = null;
                    // Only deleted packs are searched, by categoryId. A category that is already
                    // installed or unknown changes nothing.
                    for (StickerPack pack : adapter.deletedStickers) {
                        if (pack.info.categoryId.equals(category.categoryId)) {
                            found = pack;
                            break;
                        }
                    }

                    if (found != null) {
                        // The restored pack is marked "Y" and placed at index 0, unless the
                        // installed list already holds it.
                        found.info.isDownload = "Y";
                        adapter.deletedStickers.remove(found);
                        if (adapter.stickers.contains(found) == false) {
                            adapter.stickers.add(0, found);
                        }

                        // A size of 1 means the installed list was empty, so the menu had been
                        // cleared. Editing is turned off and the menu is rebuilt so the edit item
                        // shows again.
                        if (adapter.stickers.size() == 1) {
                            editing = false;
                            invalidateOptionsMenu();
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
	
        setContentView(R.layout.activity_sticker_my);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
        // The adapter must be set before loadStickers and before the menu is built, since both
        // read this.adapter.
        StickerListAdapter adapter = new StickerListAdapter(this);
        setListAdapter(adapter);
        this.adapter = adapter;
		
		// The package name decides which preference file holds the current user.
		String packageName = getPackageName();
        // the free call build reads the preferences of the base package
        if ("com.syriza.cmp.freecall".equals(packageName))
            packageName = "com.syriza.cmp";
        // For example, "com.syriza.cmp.freecall" becomes the file
        // "com.syriza.cmp.preference.system".
        String prefName = packageName + ".preference.system";
        SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // With no stored user the request is sent with an empty string.
        currentUser = prefs.getString("current_user", "");

        loadStickers();
        ListView listView = getListView();
        SwipeTouchListener touchListener = new SwipeTouchListener();
        touchListener.listener = new StickerSwipeCallback(this);
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(new StickerScrollListener(this));
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only installed packs count. With none, the menu is cleared, so edit and done are offered
        // only while there is something to edit.
        int count = 0;
        StickerListAdapter a = this.adapter;
        if (a != null)
            if (a.stickers != null)
                count = a.stickers.size();
        // menus
        if (count > 0) {
            MenuInflater inflater = getMenuInflater();
            if (editing)
                inflater.inflate(R.menu.done, menu);
            else
                inflater.inflate(R.menu.edit, menu);
        } else if (menu != null) {
            menu.clear();
        }
        // Returning true even for an empty menu keeps it attached, so invalidateOptionsMenu can
        // fill it later.
        return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        destroyed = true;
	}

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Taps are dropped while editing, so a delete session never opens a detail screen.
        if (editing)
            return;
        // getItemAtPosition returns null for the header or a position past the end, so those taps
        // do nothing.
        StickerPack pack = (StickerPack)listView.getItemAtPosition(position);
        if (pack != null) {
            MessageTextFormatter.openStickerDetail(this, pack.info, 1003);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and done only switch the editing flag. Home acts like back. Any other item returns
        // false and is left to the system.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                setEditing(true);
                break;
            case R.id.action_done:
                setEditing(false);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Row layout, for n installed and m deleted packs: positions 0 to n-1 are installed packs,
     * position n is the header, and n+1 to n+m are deleted packs. For example, 3 installed and 2
     * deleted give 6 rows, with the header at 3, deleted[0] at 4 and deleted[1] at 5.
     */
    public class StickerListAdapter extends BaseAdapter
    {
        /**
         * Both lists are null until they are filled. getCount treats null as empty.
         */
        public ArrayList<StickerPack> stickers;
        public ArrayList<StickerPack> deletedStickers;

        public Context context;
        /**
         * The icon and delete listeners are created lazily on first use and shared by all rows.
         */
        public StickerPack.DownloadCallback iconCallback;
        public View.OnClickListener deleteListener;
        public int headerPadding;

        public StickerListAdapter(Context context) {
            this.context = context;
            float padding = 4;
            // Converts 4 dp to pixels. At density 2.0 this is 8 px, so the header gets 8 px
            // vertical and 32 px horizontal padding.
            this.headerPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        }

        @Override
        public int getCount() {
            int count = 0;
            if (stickers != null)
                count += stickers.size();
            if (deletedStickers != null) {
                int deleted = deletedStickers.size();
                if (deleted > 0) {
                    // The extra 1 is the header row. It is added only when at least one deleted
                    // pack exists, so the header never shows on its own.
                    count += deleted + 1;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            // the position right after the stickers is the header of the deleted ones
            if (i < stickers.size()) {
                return stickers.get(i);
            } else if (i > stickers.size()) {
                // Subtracts the installed packs and the header. With 3 installed, position 5 gives
                // index 1.
                int index = i - stickers.size() - 1;
                if (index >= 0 && index < deletedStickers.size())
                    return deletedStickers.get(index);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // Position n is the header. Disabling it makes it unclickable, and getView uses this
            // test to choose the header layout.
            if (position == stickers.size())
                return false;
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isEnabled(position) == false) {
                // The adapter reports one view type, so the ListView may hand back either a header
                // or a row. The tv_header id tells them apart, and a view of the wrong kind is
                // rebuilt instead of reused.
                if (convertView == null || convertView.getId() != R.id.tv_header) {
                    TextView textView = new TextView(context);
                    int padding = this.headerPadding;
                    textView.setPadding(padding * 4, padding, padding * 4, padding);
                    textView.setTextSize(16);
                    textView.setTextColor(0xFF808080);
                    textView.setBackgroundColor(0xFFE0E0E0);
                    textView.setText(R.string.title_sticker_deleted);
                    textView.setId(R.id.tv_header);
                    convertView = textView;
                }
                return convertView;
            }
            if (convertView == null || convertView.getId() == R.id.tv_header) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_sticker, parent, false);
            }

            ImageView image = (ImageView)convertView.findViewById(R.id.image);
            TextView name = (TextView) convertView.findViewById(R.id.title);
            TextView artist = (TextView) convertView.findViewById(R.id.text);
            ImageView more = (ImageView) convertView.findViewById(R.id.more);
            Button delete = (Button)convertView.findViewById(R.id.delete);

            StickerPack pack = (StickerPack)getItem(position);
            if (pack != null) {
                StickerPack.PackInfo info = pack.info;

                // When the icon cannot be loaded locally, it is fetched through the shared
                // MyStickerDownloadListener.
                if (StickerPack.loadIconInto(context, info, image) == false) {
                    if (iconCallback == null) {
                        iconCallback = new MyStickerDownloadListener(this);
                    }
                    StickerPack.downloadIcon(context, info, iconCallback);
                }
                name.setText(info.name);
                artist.setText(info.designerId);

                if (editing) {
                    more.setVisibility(View.GONE);
                    // Packs whose isDownload is "D", in any case, get no delete button even while
                    // editing.
                    if ("D".equalsIgnoreCase(pack.info.isDownload)) {
                        delete.setVisibility(View.GONE);
                    } else {
                        delete.setVisibility(View.VISIBLE);
                        // The tag records the row's position. The shared listener reads it at
                        // click time to find the pack bound to that row.
                        delete.setTag(position);
                        if (deleteListener == null) {
                            deleteListener = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    StickerListAdapter a = StickerListAdapter.this;
                                    StickerPack pack = (StickerPack) a.getItem((Integer) v.getTag());
                                    if (pack != null) {
                                        StringBuilder sb = new StringBuilder();
                                        // The dialog title is the delete string followed by the
                                        // pack name in quotes. Yes passes the pack to
                                        // DeleteStickerClickListener. Cancel only closes the
                                        // dialog.
                                        StringBuilderUtil.appendResourceString(context, R.string.action_bar_delete, sb, "\"");
                                        sb.append(pack.info.name).append("\"");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(a.context);
                                        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                                                .setTitle(sb.toString())
                                                .setMessage(R.string.delete_confirm)
                                                .setPositiveButton(android.R.string.yes, new DeleteStickerClickListener(a, pack))
                                                .setNegativeButton(android.R.string.cancel, null)
                                                .show();
                                    }
                                }
                            };
                        }
                        delete.setOnClickListener(deleteListener);
                    }
                } else {
                    more.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.GONE);
                }
            } else {
                // A position with no pack is shown as a blank row with both buttons hidden.
                image.setImageResource(0);
                name.setText("");
                artist.setText("");
                more.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
