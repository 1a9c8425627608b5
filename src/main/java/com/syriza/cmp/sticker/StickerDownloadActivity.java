/*
 * Downloads and installs the sticker pack passed as the "category" extra, showing its icon, name
 * and percent progress. When isDownload is "Y", the zip download starts at once. Otherwise a
 * SetCategoryMappingTask with UserId and CategoryId is sent first, and its MappingCallback
 * receives this activity and the pack. The zip is fetched by StickerPack.startDownload and handed
 * to InstallCallback, along with the pack folder and icon targets. InstallCallback then reports
 * success or failure. Success sets RESULT_OK, and a dialog reports the outcome unless the activity
 * is gone. onDestroy cancels both the icon task and the zip task.
 */
package com.syriza.cmp.sticker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask;

import app.sticker.net.SetCategoryMappingTask;
import app.sticker.InstallCallback;
import app.sticker.StickerPack;
import download.MappingCallback;
import stickerui.StickerDownloadResultCallback;

import java.io.File;
import java.util.ArrayList;

public class StickerDownloadActivity extends Activity
{
  public ImageView imageView;
  public ProgressBar progressBar;
  public TextView statusText;

  public HttpRequestTask downloadTask;
  public HttpRequestTask detailTask;

  public boolean destroyed = false;

  public final void startDownload(StickerPack.PackInfo pack) {
      String zipUrl = pack.urlMobile;
      File outputDir = StickerPack.getStickerDir(this);

      String zipFilename = "temp.zip";
      if (zipUrl != null) {
          // The zip is named after the last segment of urlMobile: "files/pack7.zip" gives pos 6
          // and "pack7.zip". A null URL, a URL without "/" (pos 0) or a URL ending in "/" keeps
          // "temp.zip".
          int pos = zipUrl.lastIndexOf("/") + 1;
          if (pos > 0 && pos < zipUrl.length())  {
              zipFilename = zipUrl.substring(pos, zipUrl.length());
          }
      }

      final File zipFile = new File(outputDir, zipFilename);

      // The icons are written twice: into the pack folder and into the tab folder under the
      // sticker directory.
      File packDir = StickerPack.getPackDir(this, pack, false);
      File bigIconFile = new File(packDir, pack.smallIconFileName);
      String smallIconFileName = pack.unactiveIconFileName;
      // When no inactive icon name is given, one is derived from smallIconFileName.
      if (TextUtils.isEmpty(smallIconFileName))
          smallIconFileName = pack.getUnactiveFileName(pack.smallIconFileName);
      File smallIconFile = new File(packDir, smallIconFileName);

      File tabDir = StickerPack.getTabDir(outputDir);
      File bigIconFile2 = new File(tabDir, pack.smallIconFileName);
      File smallIconFile2 = new File(tabDir, smallIconFileName);

      InstallCallback installer = new InstallCallback(zipFile,
              packDir,
              bigIconFile,
              bigIconFile2,
              smallIconFile,
              smallIconFile2,
              new StickerPack.DownloadCallback() {
                  @Override
                  public void onComplete(boolean result) {
                      // Only success sets a result. It returns the launching intent, so the caller
                      // gets its own "category" extra back.
                      if (result) {
                          Intent data = getIntent();
                          setResult(RESULT_OK, data);
                      }

                      // No dialog is shown once the activity is destroyed.
                      if (destroyed == false) {
                          int resId = result ? R.string.download_completed : R.string.downloadfailed;
                          Dialog dialog = new AlertDialog.Builder(StickerDownloadActivity.this)
                                  .setMessage(resId)
                                  .setPositiveButton(R.string.ok, null)
                                  .show();
                          // The default dialog message view may be missing, so it is checked
                          // before being centered.
                          TextView message = (TextView)dialog.findViewById(android.R.id.message);
                          if (message != null)
                              message.setGravity(Gravity.CENTER);
                      }
                      // Cleared so onDestroy does not cancel a task that has already finished.
                      downloadTask = null;
                  }
              });
      HttpRequestTask.ProgressListener progressListener = new HttpRequestTask.ProgressListener() {
          @Override
          public void onProgress(int percent, long totalRead, long totalSize) {
              if (destroyed == false) {
                  // Values below 10 are raised to 10: a report of 3 shows the bar at 10 and "10 /
                  // 100%".
                  if (percent < 10)
                      percent = 10;
                  progressBar.setProgress(percent);
                  statusText.setText(percent + " / 100%");
              }
          }
      };
      // Kept so onDestroy can cancel the download.
      this.downloadTask = StickerPack.startDownload(this, zipUrl, zipFile.getPath(), installer, progressListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticker_download);
    
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) 
    {
      StickerPack.PackInfo pack = extras.getParcelable("category");
      if (pack != null)
      {
        this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
        this.imageView = (ImageView)findViewById(R.id.image);
        this.statusText = (TextView)findViewById(R.id.status);

        TextView textField = (TextView)findViewById(R.id.name);
        textField.setText(pack.name);
          
        // When the icon is not local, the big icon is fetched from url/folderName/bigIconFileName
        // by detailTask, with StickerDownloadResultCallback receiving the result.
        if (StickerPack.loadIconInto(this, pack, this.imageView) == false) {
            // download async task
            StickerDownloadResultCallback loadCallback = new StickerDownloadResultCallback(this);

            String url = pack.url + "/" + pack.folderName + "/" + pack.bigIconFileName;

            this.detailTask = new HttpRequestTask(this);
            this.detailTask.resultListener = loadCallback;
            this.detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }

        progressBar.setProgress(0);
        statusText.setText("0 / 100%");

        // Packs already marked "Y" skip the mapping request.
        if ("Y".equalsIgnoreCase(pack.isDownload)) {
            startDownload(pack);
        } else {
            String packageName = getPackageName();
            // the free call build reads the preferences of the base package
            if ("com.syriza.cmp.freecall".equals(packageName))
                packageName = "com.syriza.cmp";
            String prefName = packageName + ".preference.system";
            SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String currentUser = prefs.getString("current_user", "");

            SetCategoryMappingTask categoryMappingTask = new SetCategoryMappingTask(StickerDownloadActivity.this, currentUser, pack.categoryId, false);
            categoryMappingTask.listener = new MappingCallback(StickerDownloadActivity.this, pack);

            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(Pair.create("UserId", categoryMappingTask.userId));
            // The CategoryId parameter takes the task's folderName field.
            params.add(Pair.create("CategoryId", categoryMappingTask.folderName));

            categoryMappingTask.send(params, categoryMappingTask.context.getString(R.string.process_message_handle), null);
        }
      }
    }
        
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    // The only menu item is close, which acts like back.
    inflater.inflate(R.menu.close, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    int id = item.getItemId();
    if (id == R.id.action_close)
    {
        onBackPressed();
        result = true;
    }
    return result;
  }  

  @Override 
  public void onDestroy()
  {
    super.onDestroy();
    this.destroyed = true;

    // Both tasks are cancelled and dropped, so neither keeps running after the screen closes.
    if (this.detailTask != null) {
        this.detailTask.cancelTask();
        this.detailTask = null;
    }

    if (this.downloadTask != null) {
        this.downloadTask.cancelTask();
        this.downloadTask = null;
    }
  }
}
