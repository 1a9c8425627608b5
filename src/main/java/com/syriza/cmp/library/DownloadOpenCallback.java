/*
 * Download completion handler: on success it shares the chat's thumbnail file for the name as an
 * image; otherwise it shows a download-failed toast. Progress updates are ignored.
 */
package com.syriza.cmp.library;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.io.File;

public class DownloadOpenCallback implements ChatFileHelper.TransferListener {
	public final Context context;
	public final String chatId;
	public final String fileName;
	public final String mimeType;
	public final Dialog progressDialog;

	public DownloadOpenCallback(Context context, String chatId, String fileName, String mimeType, Dialog progressDialog) {
		this.context = context;
		this.chatId = chatId;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onFinished(boolean success) {
		if (success) {
			File file = ChatFileHelper.getThumbFile(context, chatId, fileName);
			ChatFileHelper.shareImage(context, file, mimeType);
		} else {
			Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
		}

		// Runs after success and failure alike, so the optional progress dialog is closed whatever
		// the download result.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
    public void onProgressPercent(int percent) {
    }
}
