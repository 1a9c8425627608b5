/*
 * Lists the sticker packs offered for download. On create it sizes the banner, installs the list
 * adapter and starts GetStickerCategoryTask, passing this activity through CategoryCallback so the
 * task can fill the list. Tapping a row opens that pack's detail screen, and the menu opens the
 * user's own packs; a RESULT_OK from either screen becomes this activity's result. Icon downloads
 * refresh the list through StickerShopDownloadListener until onDestroy sets destroyed.
 */
package com.syriza.cmp.sticker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import java.util.ArrayList;

import message.MessageTextFormatter;
import message.StickerShopScrollListener;
import message.SwipeActionHandler;
import app.sticker.StickerPack;
import app.sticker.net.GetStickerCategoryTask;
import network.NetworkAlertListActivity;

public class StickerShopActivity extends NetworkAlertListActivity
{
    public StickerShopAdapter shopAdapter;
    public ProgressBar loadingBar;
    public boolean destroyed;
    public boolean active = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1003 is the detail screen opened from a row and 1002 is the user's packs screen. OK from
        // either is passed up, other result codes set nothing, and any other request code goes to
        // the superclass.
        if (1003 == requestCode || 1002 == requestCode)
        {
            if (RESULT_OK == resultCode)
            {
                setResult(RESULT_OK);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_sticker_shop);

        // Keeps a 414:120 width-to-height banner ratio plus one pixel. Example: 1080 px wide gives
        // 1080 * 120 / 414 = 313 by integer division, so 314.
        int imageHeight = getResources().getDisplayMetrics().widthPixels * 120 / 414 + 1;
        View container = findViewById(R.id.container);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = imageHeight;
        container.setLayoutParams(lp);

        // Must be found before startDownload, which makes the bar visible.
        loadingBar = (ProgressBar)findViewById(R.id.progressBar);

        shopAdapter = new StickerShopAdapter(this);
        // The adapter is in place before the download starts, and it shows no rows until items is
        // set.
        setListAdapter(shopAdapter);

        startDownload();

        ListView list = getListView();
        SwipeTouchListener listener = new SwipeTouchListener();
        listener.listener = new SwipeActionHandler(this);
        list.setOnTouchListener(listener);

        list.setOnScrollListener(new StickerShopScrollListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting, menu);

        // The shared settings menu is reused, with its item retitled to open the user's packs.
        MenuItem myStk = menu.findItem(R.id.action_setting);
        myStk.setTitle(R.string.sticker_my);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The download listeners read this flag, so they stop refreshing the adapter once the
        // screen is gone.
        destroyed = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Object item = l.getItemAtPosition(position);
        // Each row holds a StickerPack, as served by the adapter.
        StickerPack.PackInfo pInfo = ((StickerPack)item).info;
        MessageTextFormatter.openStickerDetail(StickerShopActivity.this, pInfo, 1003);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_setting:
                Intent myStk = new Intent(this, MyStickerActivity.class);
                startActivityForResult(myStk, 1002);
                return true;
        }
        return false;
    }

    /**
     * Shows the loading bar and requests the pack list.
     */
    public final void startDownload()
    {
        loadingBar.setVisibility(View.VISIBLE);
        GetStickerCategoryTask task = new GetStickerCategoryTask(this, false);
        // The task fills the list and hides the bar itself, through the callback's activity.
        task.listener = new CategoryCallback(this);
        task.showProgress = true;
        task.sendRequest(task.context.getString(R.string.process_message_download), null);
    }

    /**
     * The shop's answer to GetStickerCategoryTask, which reads the activity from it.
     */
    public static class CategoryCallback implements GetStickerCategoryTask.CategoryListener
    {
        public final StickerShopActivity activity;

        public CategoryCallback(StickerShopActivity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Builds rows for the packs in items; the list stays empty while items is null.
     */
    public class StickerShopAdapter extends BaseAdapter
    {
        public Context context;
        public ArrayList<StickerPack> items;
        public StickerPack.DownloadCallback listener;

        public StickerShopAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() { return null != items ? items.size() : 0; }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (null == v)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.list_item_sticker, parent, false);
            }

            ImageView image = (ImageView)v.findViewById(R.id.image);
            TextView title = (TextView)v.findViewById(com.google.firebase.R.id.title);
            TextView description = (TextView)v.findViewById(com.google.firebase.R.id.text);
            ImageView newMark = (ImageView)v.findViewById(com.google.firebase.R.id.icon);

            StickerPack.PackInfo info = items.get(position).info;
            // When the icon cannot be loaded, it is downloaded. One StickerShopDownloadListener is
            // made lazily and shared by all rows, and its refresh calls getView again to load the
            // icon.
            if (!StickerPack.loadIconInto(context, info, image))
            {
                if (null == listener)
                {
                    listener = new StickerShopDownloadListener(this);
                }
                StickerPack.downloadIcon(context, info, listener);
            }

            title.setText(info.name);
            description.setText(info.designerId);

            // Both branches set the visibility because recycled rows keep their last value.
            if ("Y".equalsIgnoreCase(info.isNew))
            {
                newMark.setVisibility(View.VISIBLE);
            }
            else
            {
                newMark.setVisibility(View.GONE);
            }

            return v;
        }
    }
}
