/*
 * Shows one sticker pack: its name, designer, description and icon, a grid of its stickers, and a
 * download button. Started with a "category" PackInfo, the activity builds the grid, binds the
 * texts and requests the details with GetUserStickerCategoryDetailTask, handing the result to
 * StickerDetailInstallListener. Started with only "categoryFolderName", it builds the grid and
 * uses GetStickerCategoryDetailTask with StickerDetailRemoveListener instead. Each grid image is
 * read from the pack folder on disk, or else fetched by its own HttpRequestTask, which is kept so
 * onDestroy can cancel it. A result for request code 1000 is passed back to this screen's caller
 * as RESULT_OK.
 */
package com.syriza.cmp.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask;

import app.sticker.net.GetStickerCategoryDetailTask;
import app.sticker.net.GetUserStickerCategoryDetailTask;
import app.sticker.StickerPack;
import stickerui.StickerDetailIconCallback;
import stickerui.StickerInstallClickListener;

import java.io.File;
import java.util.ArrayList;

public class StickerDetailActivity extends Activity
{
  public StickerGridAdapter adapter; 
  public StickerPack.PackInfo category;
  public Button downloadButton;
  public ProgressBar progressBar;
  public String currentUser;
  /**
   * Set in onDestroy and never cleared.
   */
  public boolean destroyed = false;

  /**
   * A pack counts as downloaded only when isBuy is "Y" and its folder exists under the sticker
   * directory. With isBuy "N", the button offers a download even if the folder is present.
   */
  public static void updateDownloadButton(StickerDetailActivity activity) {
      boolean found = false;

      // a bought pack counts as downloaded when its folder exists
      if ("Y".equalsIgnoreCase(activity.category.isBuy)) {
          File stickerDir = StickerPack.getStickerDir(activity);
          File file = new File(stickerDir, activity.category.folderName);
          found = file.exists();
      }

      if (found) {
          activity.downloadButton.setText(R.string.downloaded);
          activity.downloadButton.setEnabled(false);
      } else {
          activity.downloadButton.setText(R.string.download2);
          activity.downloadButton.setEnabled(true);
          activity.downloadButton.setOnClickListener(new StickerInstallClickListener(activity));
      }
  }

  public final void setupGrid() {
      // Sets the content view and finds the button and progress bar. It must run before
      // bindCategory and before any use of progressBar or downloadButton.
      setContentView(R.layout.activity_sticker_detail);
      this.downloadButton = (Button) findViewById(R.id.button1);
      this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

      // fix grid item size
      GridView gridView = (GridView)findViewById(R.id.gridView);
      DisplayMetrics display = getResources().getDisplayMetrics();
      // Spacing is 8% and columns are 19% of the grid's inner width. For example, 1080 px with no
      // padding gives spacing 86 and column width 205, which fits four columns (4×205 + 3×86 =
      // 1078). STRETCH_SPACING then widens the gaps to fill the rest.
      double gaps = 0.08;
      double itemWidth = 0.19;
      double gridWidth = (double)display.widthPixels - (double)gridView.getPaddingLeft() - (double)gridView.getPaddingRight();
      int horizontalSpacing = (int)(gridWidth * gaps);
      int columnWidth = (int)(gridWidth * itemWidth);

      gridView.setNumColumns(GridView.AUTO_FIT);
      gridView.setColumnWidth(columnWidth);
      gridView.setHorizontalSpacing(horizontalSpacing);
      gridView.setVerticalSpacing(horizontalSpacing);
      gridView.setStretchMode(GridView.STRETCH_SPACING);

      // Each image cell is a square of columnWidth pixels.
      this.adapter = new StickerGridAdapter(this, columnWidth);
      gridView.setAdapter(this.adapter);

      String packageName = getPackageName();
      // the free call build reads the preferences of the base package
      if ("com.syriza.cmp.freecall".equals(packageName))
          packageName = "com.syriza.cmp";
      String prefName = packageName + ".preference.system";
      SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
      // currentUser is read here because both detail requests in onCreate use it. It is empty when
      // no user is stored.
      currentUser = prefs.getString("current_user", "");
  }

  public final void bindCategory() {
      TextView value = (TextView)findViewById(R.id.title);
      value.setText(this.category.name);

      value = (TextView)findViewById(R.id.name);
      value.setText(this.category.designerId);

      value = (TextView)findViewById(R.id.id_text_desc);
      value.setText(this.category.description);

      ImageView image = (ImageView)findViewById(R.id.image);
      // When the icon is not available locally, StickerDetailIconCallback receives the downloaded
      // icon for this image view.
      if (StickerPack.loadIconInto(this, this.category, image) == false) {
          StickerDetailIconCallback iconCallback = new StickerDetailIconCallback(this, image);
          StickerPack.downloadIcon(this, this.category, iconCallback);
      }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Only request code 1000 is handled here; others go to the superclass.
	  if (1000 == requestCode) {
		  if (Activity.RESULT_OK == resultCode) {
              // A plain OK means the pack is now installed, so the button is locked as downloaded.
              this.downloadButton.setText(R.string.downloaded);
              this.downloadButton.setEnabled(false);
              if (data != null && data.hasExtra("category")) {
                  // The updated category replaces both the field and the launching intent's extra.
                  // The caller receives that intent with RESULT_OK.
                  this.category = (StickerPack.PackInfo) data.getParcelableExtra("category");
                  Intent intent = getIntent();
                  intent.putExtra("category", this.category);
                  setResult(Activity.RESULT_OK, intent);
              } else {
                  setResult(Activity.RESULT_OK, getIntent());
              }
          } else if (1 ==resultCode) {
              if (data != null && data.hasExtra("category")) {
                  this.category = (StickerPack.PackInfo) data.getParcelableExtra("category");
                  Intent intent = getIntent();
                  intent.putExtra("category", this.category);
                  setResult(Activity.RESULT_OK, intent);
              } else {
                  setResult(Activity.RESULT_OK, getIntent());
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

    Intent intent = getIntent();
    this.category = (StickerPack.PackInfo)intent.getParcelableExtra("category");
    // With neither extra present, no layout is set and no request is sent.
    if (this.category != null) 
    {
        setupGrid();
    	bindCategory();
    	
    	StickerDetailInstallListener installListener = new StickerDetailInstallListener(StickerDetailActivity.this);

    	this.progressBar.setVisibility(View.VISIBLE);
    	// The request is keyed by categoryId. The folder-name branch below keys its request by
    	// folder name instead.
    	GetUserStickerCategoryDetailTask categoryDetailTask = new GetUserStickerCategoryDetailTask(this, currentUser, category.categoryId, false);
    	categoryDetailTask.listener = installListener;
    	categoryDetailTask.showProgress = true;
    	categoryDetailTask.sendRequest(categoryDetailTask.context.getString(R.string.process_message_download), null);
    } else {
        String folderName = getIntent().getStringExtra("categoryFolderName");
        if (folderName != null) {
            setupGrid();

            this.progressBar.setVisibility(View.VISIBLE);
            GetStickerCategoryDetailTask categoryDetailTask = new GetStickerCategoryDetailTask(this, currentUser, folderName, false);
            categoryDetailTask.listener = new StickerDetailRemoveListener(StickerDetailActivity.this);
            categoryDetailTask.showProgress = true;
            categoryDetailTask.sendRequest(categoryDetailTask.context.getString(R.string.process_message_download), null);
        }
    }
  }
 
  @Override 
  public void onDestroy()
  {
    super.onDestroy();
    this.destroyed = true;

    // Cancels every icon download still recorded, so no task outlives the activity through the
    // adapter.
    if (this.adapter != null && this.adapter.loadTasks != null) {
        for (HttpRequestTask task : this.adapter.loadTasks)
            task.cancelTask();
        this.adapter.loadTasks.clear();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id) {
        case android.R.id.home:
            onBackPressed();
            return true;
    }
    return false;
  }

    public class StickerGridAdapter extends BaseAdapter 
    {
        /**
         * Null until the items are supplied; until then the grid is empty.
         */
        public ArrayList<StickerPack.StickerItem> items;
        public Context context;
        /**
         * A private object stored in an item's extra while its image downloads. Any other non-null
         * extra is treated as the decoded Bitmap.
         */
        public Object loadingMarker;
        /**
         * One result listener is created on first use and shared by all image tasks.
         */
        public HttpRequestTask.ResultListener iconCallback;
        public ArrayList<HttpRequestTask> loadTasks;
        public int columnWidth;
        
        public StickerGridAdapter(Context context, int columnWidth)
        {
            this.context = context;
            this.columnWidth = columnWidth;
            this.loadingMarker = new Object();
        }

        @Override
        public int getCount()
        {
            int count = 0;
            if(this.items != null)
                count = this.items.size();
            return count;
        }

        @Override
        public Object getItem(int paramInt)
        {
            Object result = null;
            if (this.items != null && paramInt < items.size())
                result = this.items.get(paramInt);
            return result;
        }

        @Override
        public long getItemId(int paramInt)
        {
            return paramInt;
        }

        @Override
        public View getView(int paramInt,
        		View paramView, ViewGroup paramViewGroup)
        {
            ImageView image;
            if(paramView == null)
            {
                image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int width = this.columnWidth;
                int height = width;
                image.setLayoutParams(new GridView.LayoutParams(width, height));
            }
            else
            {
                image = (ImageView)paramView;
            }
            StickerPack.StickerItem item = this.items.get(paramInt);
            Bitmap bitmap = null;
            // A cached bitmap in extra is used first. Otherwise the file
            // stickerDir/folderName/fileName is decoded if it exists.
            if (item.extra != null && item.extra != this.loadingMarker) {
                bitmap = (Bitmap)item.extra;
            } else {
                File stickerPacks = StickerPack.getStickerDir(this.context);
                File packDir = new File(stickerPacks, item.folderName);
                if (packDir.exists()) {
                    File file = new File(packDir, item.fileName);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    }
                }
            }

            boolean loaded = false;
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                loaded = true;
            } else {
                image.setImageResource(R.drawable.img_default_sticker);
            }

            // the marker keeps a second download of the same item from starting
            if (loaded == false && item.extra != this.loadingMarker) {
                item.extra = this.loadingMarker;

                //start async task
                if (this.iconCallback == null)
                {
                    this.iconCallback = new StickerImageLoadCallback(this);
                }


                Bundle extras = new Bundle();
                // The "index" extra records the item's position for the result listener.
                extras.putInt("index", paramInt);
                if (this.loadTasks == null)
                    this.loadTasks = new ArrayList<HttpRequestTask>();
                ArrayList<HttpRequestTask> tasks = this.loadTasks;
                Context context = this.context;
                HttpRequestTask.ResultListener resultListener = this.iconCallback;
                // The remote path joins url, folderName and fileName, the same folder and file
                // names used on disk.
                String path = item.url + "/" + item.folderName + "/" + item.fileName;
                HttpRequestTask task = new HttpRequestTask(context, extras);
                task.resultListener = resultListener;
                // The thread pool lets several images download in parallel instead of one after
                // another on AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path});
                tasks.add(task);
            }
            return image;
        }
    }
}
