/*
 * Download completion handler: on success it locates the downloaded file by chat id, name and MIME
 * type and opens it with the given extras; on failure it shows a download-failed toast. Progress
 * updates are ignored.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.io.File;

public class DownloadBundleCallback implements ChatFileHelper.TransferListener {
	public final Context context;
	public final String chatId;
	public final String fileName;
	public final String mimeType;
	/**
	 * Handed unchanged to the open call.
	 */
	public final Bundle extras;

	public DownloadBundleCallback(Context context, String chatId, String fileName, String mimeType, Bundle extras) {
		this.context = context;
		this.chatId = chatId;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.extras = extras;
	}

	@Override
	public void onFinished(boolean success) {
		if (success) {
			File file = ChatFileHelper.getFileFile(context, chatId, fileName, mimeType);
			ChatFileHelper.openFile(context, file, mimeType, extras);
		} else {
			Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
    public void onProgressPercent(int percent) {
    }
}
