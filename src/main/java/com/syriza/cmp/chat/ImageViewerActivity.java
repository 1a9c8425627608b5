/*
 * Full-screen viewer for an image attached to a chat message, identified by the windowId and
 * messageId extras. If the full image is already cached it is shown at once with touch handling
 * on. Otherwise a download starts, and the thumbnail is shown until ImageDownloadListener swaps in
 * the cached full image. The imageReady flag ties the parts together. The download callback sets
 * it, and the share intent and the save menu item both check it. Saving uses a document picker on
 * Android R and later, and a storage-permission path on older versions.
 */
package com.syriza.cmp.chat;

import app.ui.PermissionUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.syriza.cmp.BaseFileProvider;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.ChatFileHelper.TransferListener;
import com.syriza.cmp.library.HttpRequestTask;
import com.syriza.cmp.library.TouchImageView;

import java.io.File;

public class ImageViewerActivity extends Activity {
	/**
	 * Non-null only while a download is running; the listener and onDestroy both clear it, so
	 * whichever of them runs first handles the task.
	 */
	public HttpRequestTask imageLoadTask;
	public String windowId;
	public String messageId;
	public String fileName;
	/**
	 * True once the full-size image is displayed. The save item is disabled and the share intent
	 * is not built until then.
	 */
	public boolean imageReady = false;
	/**
	 * Chooses which file is shared: the sending thumb file when true, the regular thumb file when
	 * false. The download callback resets it to false.
	 */
	public boolean encrypted = false;
	public ShareActionProvider shareActionProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the activity keeps its empty layout, and the action bar setup below is
		// skipped as well.
		if (extras == null)
			return;
		
		windowId = extras.getString("windowId");
		messageId = extras.getString("messageId");
		String url = extras.getString("url");
		fileName = extras.getString("fileName");
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		TouchImageView imageView = (TouchImageView) findViewById(R.id.imageView);
		// The extras bundle is stored on the view as its tag.
		imageView.setTag(extras);
		
		Bitmap bitmap = ChatFileHelper.loadCachedImage(this, windowId, messageId);
		if (bitmap == null) {
			// While the download runs, the thumbnail is shown fitted to the view and touch is off,
			// so it cannot be zoomed or panned before the full image arrives.
			imageLoadTask = ChatFileHelper.startImageDownload(this, url, windowId, messageId, false, null, new ImageDownloadListener(this, extras, imageView, progressBar));
			bitmap = ChatFileHelper.loadThumbnail(this, windowId, messageId);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(bitmap);
			imageView.setCanHandleTouch(false);
		} else {
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);
			imageView.setCanHandleTouch(true);
			imageReady = true;
		}
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		// Tapping the image toggles the hidden action bar, which holds the share and save items.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionBar.isShowing())
					actionBar.hide();
				else
					actionBar.show();
			}
		});
		
		// Starts in a dimmed system-UI, bar-hidden state to match the full-screen window flag.
		imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		actionBar.hide();
	}
	
	public final void updateShareIntent() {
		// There is nothing to share until the full image is in place, and no share button until
		// the menu is made (onCreateOptionsMenu calls this again then).
		if (!imageReady || shareActionProvider == null)
			return;
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		// The image is shared from the thumb file and named with fileName when the URI is built.
		// The read-grant flag lets the receiving app open that URI.
		File fileThumb = encrypted ? ChatFileHelper.getSendingThumbFile(this, windowId, messageId) : ChatFileHelper.getThumbFile(this, windowId, messageId);
		shareIntent.putExtra(Intent.EXTRA_STREAM, BaseFileProvider.getUriForFile(this, fileThumb, fileName));
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		shareActionProvider.setShareIntent(shareIntent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imagedetail, menu);
		// The share item's action provider is kept so that updateShareIntent can refresh it later,
		// for example after a download finishes.
		Object actionItem = menu.findItem(R.id.action_share);
		shareActionProvider = (ShareActionProvider) ((MenuItem) actionItem).getActionProvider();
		updateShareIntent();
		return true;
	}
	
	public class ImageDownloadListener implements TransferListener {
		public Context context;
		public Bundle extras;
		public TouchImageView imageView;
		public ProgressBar progressBar;
		
		public ImageDownloadListener(Context context, Bundle extras, TouchImageView imageView, ProgressBar progressBar) {
			this.context = context;
			this.extras = extras;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}
		
		@Override
		public void onProgressPercent(int percent) {
			if (progressBar != null)
				progressBar.setProgress(percent);
		}
		
		@Override
		public void onFinished(boolean success) {
			// A null task means onDestroy already cancelled it or the result was already handled,
			// so a late callback does nothing.
			if (imageLoadTask == null)
				return;
			imageLoadTask = null;
			if (imageView != null) {
				if (success) {
					String windowId = extras.getString("windowId");
					String messageId = extras.getString("messageId");
					if (progressBar != null)
						progressBar.setProgress(100);
					
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// The image is read back from the cache, not passed in, so the view shows what
					// the download wrote for this window and message.
					imageView.setImageBitmap(ChatFileHelper.loadCachedImage(context, windowId, messageId));
					imageView.setCanHandleTouch(true);
					encrypted = false;
					imageReady = true;
					updateShareIntent();
				} else
					Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_LONG).show();
			}
			
			if (progressBar != null) {
				// Hiding the progress bar 300 ms later leaves the 100% state visible for a moment
				// after success.
				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				}, 300);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 6: result of the "save as" document picker
		if (6 == requestCode) {
			Uri uri = data != null ? data.getData() : null;
			if (uri != null) {
				// A cancelled picker gives null data or a null URI, and then nothing is saved.
				ChatFileHelper.saveToUri(this, windowId, messageId, null, uri, null);
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 160: storage permission request
		if (160 == requestCode) {
			if (PermissionUtils.allGranted(grantResults)) {
				ChatFileHelper.exportFileWithDialog(this, windowId, messageId, null, fileName, null);
			} else
				Toast.makeText(this, R.string.alert_no_permission_storage, Toast.LENGTH_SHORT).show();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.imagedetail_save:
			if (!imageReady)
				return false;
			// On Android R and later the user picks the destination, and the result comes back to
			// onActivityResult under the same request code. On older versions only a true return
			// from requestWriteStorage exports here; otherwise the permission callback exports
			// after a grant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				String name = fileName;
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_TITLE, name);
				startActivityForResult(intent, 6);
			} else if (PermissionUtils.requestWriteStorage(this))
				ChatFileHelper.exportFileWithDialog(this, windowId, messageId, null, fileName, null);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before the menu is shown, so the save item stays disabled until imageReady is
		// true.
		menu.findItem(R.id.imagedetail_save).setEnabled(imageReady);
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (imageLoadTask != null) {
			// Cancels an unfinished download so its listener no longer updates this activity's
			// views.
			imageLoadTask.cancelTask();
			imageLoadTask = null;
		}
		super.onDestroy();
	}
}
