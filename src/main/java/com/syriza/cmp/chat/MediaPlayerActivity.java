/*
 * Plays an audio attachment of a chat message, or shows a placeholder icon for a video one, with
 * share and save menu actions. For audio, onCreate looks first for the sending media file and then
 * for the received media file. If neither exists it starts a download, and MediaDownloadListener
 * prepares the player when the download completes. preparePlayer builds a MediaPlayer and a
 * BackKeyMediaController driven through MediaPlayerWrapper, and it can write the clip duration
 * back to the chatmessage row. The ready and isLocal flags control saving and sharing and choose
 * which file is used. onDestroy releases the player and cancels any download.
 */
package com.syriza.cmp.chat;

import app.chat.db.ChatDbHelper;
import app.chat.ui.BackKeyMediaController;
import app.chat.ui.MediaCompletionListener;
import app.chat.ui.MediaPreparedListener;
import app.ui.PermissionUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.syriza.cmp.BaseFileProvider;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.ChatFileHelper.TransferListener;
import com.syriza.cmp.library.FileUtils;
import com.syriza.cmp.library.HttpRequestTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaPlayerActivity extends Activity {
	public MediaPlayer mediaPlayer;
	public HttpRequestTask loadTask;
	public String windowId;
	public String messageId;
	public String fileName;
	public ShareActionProvider shareActionProvider;
	/**
	 * Read from the extras in onCreate; for video, none of the file lookup, download or player
	 * setup runs.
	 */
	public boolean isAudioOnly = true;
	public boolean ready = false;
	/**
	 * True when the playable file is the sending media file rather than the received one, so
	 * sharing uses the same file.
	 */
	public boolean isLocal = false;
	public FrameLayout contentFrame;
	public MediaController mediaController;
	
	/**
	 * Adapts MediaPlayer to the MediaController interface. Each call swallows exceptions, so the
	 * controller polling a player that is unprepared or already released gets a default value
	 * instead of crashing.
	 */
	public class MediaPlayerWrapper implements MediaController.MediaPlayerControl {
		public MediaPlayer player;
		
		public MediaPlayerWrapper(MediaPlayer player) {
			this.player = player;
		}
		
		@Override
		public void pause() {
			try {
				player.pause();
			} catch (Exception e) {
			}
		}
		
		@Override
		public void start() {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
		
		@Override
		public boolean isPlaying() {
			boolean playing = false;
			try {
				playing = player.isPlaying();
			} catch (Exception e) {
			}
			return playing;
		}
		
		@Override
		public int getDuration() {
			// Returns -1 when the player throws, so the controller gets a duration of -1 rather
			// than an exception.
			int duration = -1;
			try {
				duration = player.getDuration();
			} catch (Exception e) {
			}
			return duration;
		}
		
		@Override
		public int getCurrentPosition() {
			int position = 0;
			try {
				position = player.getCurrentPosition();
			} catch (Exception e) {
			}
			return position;
		}
		
		@Override
		public void seekTo(int pos) {
			try {
				player.seekTo(pos);
			} catch (Exception e) {
			}
		}
		
		@Override
		public boolean canPause() {
			return true;
		}
		
		/**
		 * With both seek checks false, the controller disables its rewind and fast-forward
		 * buttons; dragging the progress bar still calls seekTo.
		 */
		@Override
		public boolean canSeekBackward() {
			return false;
		}
		
		@Override
		public boolean canSeekForward() {
			return false;
		}
		
		@Override
		public int getBufferPercentage() {
			int per = 0;
			try {
				// Reports the played fraction, not buffered data. For example, at 30000 ms of
				// 120000 ms it returns 30000 * 100 / 120000 = 25. A zero duration throws
				// ArithmeticException, which is caught and gives 0.
				per = (player.getCurrentPosition() * 100) / player.getDuration();
			} catch (Exception e) {
			}
			return per;
		}
		
		@Override
		public int getAudioSessionId() {
			return 0;
		}
		
	}
	
	public class MediaDownloadListener implements TransferListener {
		public Context context;
		public Bundle extras;
		public View view;
		public ProgressBar progressBar;
		
		public MediaDownloadListener(Context context, Bundle extras, View view, ProgressBar progressBar) {
			this.context = context;
			this.extras = extras;
			this.view = view;
			this.progressBar = progressBar;
		}
		
		@Override
		public void onProgressPercent(int percent) {
			if (progressBar != null)
				progressBar.setProgress(percent);
		}
		
		@Override
		public void onFinished(boolean success) {
			// A null loadTask means onDestroy cancelled the download or the result was already
			// handled, so the callback stops here.
			if (loadTask == null)
				return;
			loadTask = null;
			if (view != null) {
				if (success) {
					String windowId = extras.getString("windowId");
					String messageId = extras.getString("messageId");
					boolean audioOnly = extras.getBoolean("isAudioOnly");
					
					if (progressBar != null)
						progressBar.setProgress(100);
					// A freshly downloaded audio file gets updateFileSize set to true, so its
					// duration is written to the database.
					if (audioOnly)
						preparePlayer(ChatFileHelper.getMediaFile(context, windowId, messageId), true);
					
					// The downloaded copy is the received media file, so sharing must not look for
					// the sending file.
					isLocal = false;
					ready = true;
					updateShareIntent();
				} else
					Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_LONG).show();
			}
			
			if (progressBar != null) {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A translucent pixel format for the window, set before the content view is created.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_mediaplayer_chat);
		contentFrame = (FrameLayout) findViewById(R.id.content);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the layout stays empty and the action bar is not set up.
		if (extras == null)
			return;
		
		windowId = extras.getString("windowId");
		messageId = extras.getString("messageId");
		fileName = extras.getString("fileName");
		isAudioOnly = extras.getBoolean("isAudioOnly");
		String url = extras.getString("url");
		boolean updateFileSize = extras.getBoolean("updateFileSize");
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ImageView iconView = (ImageView) findViewById(R.id.imageView);
		
		if (isAudioOnly) {
			iconView.setImageResource(R.drawable.upload_icon_music);
			
			// A local outgoing copy takes priority; the received copy is checked only when it is
			// missing, and file is set to null when neither exists.
			File file = ChatFileHelper.getSendingMediaFile(this, windowId, messageId);
			if (file.exists())
				isLocal = true;
			else {
				file = ChatFileHelper.getMediaFile(this, windowId, messageId);
				if (!file.exists())
					file = null;
			}
			
			if (file == null)
				loadTask = ChatFileHelper.startDownload(this, url, windowId, messageId, false, false, 5, null, null, new MediaDownloadListener(this, extras, iconView, progressBar), false);
			else {
				progressBar.setVisibility(View.GONE);
				
				// For an existing file, the updateFileSize extra decides whether the duration is
				// written back.
				preparePlayer(file, updateFileSize);
				
				ready = true;
			}
		} else
			iconView.setImageResource(R.drawable.upload_icon_movie);
		
		// As in the image viewer, the action bar starts hidden and a tap on the content frame
		// toggles it.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		contentFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionBar.isShowing())
					actionBar.hide();
				else
					actionBar.show();
			}
		});
		
		contentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		actionBar.hide();
	}
	
	public final void preparePlayer(File file, boolean updateFileSize) {
		// Each call creates a new player and controller, and the fields point to the newest ones.
		mediaPlayer = new MediaPlayer();
		
		mediaController = new BackKeyMediaController(this, this, false);
		mediaController.setMediaPlayer(new MediaPlayerWrapper(mediaPlayer));
		// The controller is anchored to the content frame, so it appears over the activity's main
		// area.
		mediaController.setAnchorView(contentFrame);
		
		mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this));
		mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this));
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			// prepare() is synchronous and blocks the calling thread until the player can report
			// its duration.
			mediaPlayer.prepare();
			
			if (updateFileSize) {
				// the "filesize" column holds the duration in seconds for audio messages
				int duration = mediaPlayer.getDuration() / 1000;
				
				String msgId = messageId;
				String cId = windowId;
				SQLiteOpenHelper dbHelper = ChatDbHelper.instance;
				
				if (msgId != null && cId != null) {
					ContentValues entity = new ContentValues();
					entity.put("filesize", duration);
					String whereClause = "messageid = ? and conversationid = ?";
					String[] whereArgs = new String[] { msgId, cId };
					
					// The row is matched on both message id and conversation id; no update runs if
					// either id or the database helper is null.
					if (dbHelper != null)
						dbHelper.getWritableDatabase().update("chatmessage", entity, whereClause, whereArgs);
				}
				
				// RESULT_OK is set whenever updateFileSize is true and prepare succeeded, even if
				// no row was updated.
				setResult(RESULT_OK);
			}
		} catch (IOException e) {
		}
	}
	
	public final void updateShareIntent() {
		// ready is only set on audio paths, so video never builds a share intent. Before the menu
		// is made there is no share button (onCreateOptionsMenu calls this again then).
		if (!ready || shareActionProvider == null)
			return;
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File file = null;
		if (isAudioOnly) {
			shareIntent.setType("audio/*");
			// The shared audio file follows isLocal, matching the file that was found or
			// downloaded in onCreate.
			file = isLocal ? ChatFileHelper.getSendingMediaFile(this, windowId, messageId) : ChatFileHelper.getMediaFile(this, windowId, messageId);
		} else
			shareIntent.setType("video/*");
		
		shareIntent.putExtra(Intent.EXTRA_STREAM, BaseFileProvider.getUriForFile(this, file, fileName));
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareActionProvider.setShareIntent(shareIntent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imagedetail, menu);
		Object actionItem = menu.findItem(R.id.action_share);
		shareActionProvider = (ShareActionProvider) ((MenuItem) actionItem).getActionProvider();
		updateShareIntent();
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 6: result of the "save as" document picker
		if (6 == requestCode) {
			Uri uri = data != null ? data.getData() : null;
			if (uri != null) {
				String win = windowId;
				String msg = messageId;
				// Unlike sharing, saving tries the received media file first and falls back to the
				// sending file.
				File file = ChatFileHelper.getMediaFile(this, win, msg);
				if (!file.exists())
					file = ChatFileHelper.getSendingMediaFile(this, win, msg);
				
				ParcelFileDescriptor pfd = null;
				try {
					// The picked document is opened for writing; if it cannot be opened, a failure
					// toast is shown and nothing is copied.
					pfd = getContentResolver().openFileDescriptor(uri, "w");
				} catch (FileNotFoundException e) {
					Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (file.exists()) {
					try {
						FileUtils.copyToDescriptor(file, pfd.getFileDescriptor());
						Toast.makeText(this, R.string.save_file_success, Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
				
				try {
					// The descriptor is closed whether or not the copy succeeded.
					pfd.close();
				} catch (IOException e) {
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 160: storage permission request
		if (160 == requestCode) {
			if (PermissionUtils.allGranted(grantResults)) {
				ChatFileHelper.exportFileToDownloads(this, windowId, messageId, fileName);
			} else
				Toast.makeText(this, R.string.alert_no_permission_storage, Toast.LENGTH_SHORT).show();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onDestroy() {
		if (mediaController != null) {
			// The controller is hidden before the player it drives is stopped and released.
			mediaController.hide();
		}
		
		if (mediaPlayer != null) {
			try {
				// Exceptions from stop or release are ignored so that cleanup continues with the
				// download cancel below.
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) {
			}
		}
		
		if (loadTask != null) {
			loadTask.cancelTask();
			loadTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.imagedetail_save:
			if (!ready)
				return false;
			// Only audio can be saved. For video the handler still returns true and does nothing.
			if (isAudioOnly) {
				String name = fileName;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					String type = FileUtils.getMimeType(name);
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// When getMimeType gives an empty string, no type is set on the
					// create-document intent.
					if (type.length() > 0)
						intent.setType(type);
					intent.putExtra(Intent.EXTRA_TITLE, name);
					startActivityForResult(intent, 6);
				} else if (PermissionUtils.requestWriteStorage(this))
			        ChatFileHelper.exportFileToDownloads(this, windowId, messageId, name);
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.imagedetail_save).setEnabled(ready);
		return true;
	}
}
