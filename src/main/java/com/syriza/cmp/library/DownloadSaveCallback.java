package com.syriza.cmp.library;

import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.io.File;

/**
 * Shares the downloaded file from where the file download put it, or shows a toast when the
 * download failed.
 */
public class DownloadSaveCallback implements ChatFileHelper.TransferListener {
	public final Context context;
	public final String chatId;
	public final String fileName;
	public final String mimeType;

	public DownloadSaveCallback(Context context, String chatId, String fileName, String mimeType) {
		this.context = context;
		this.chatId = chatId;
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	@Override
	public void onFinished(boolean success) {
		if(success) {
			File file = ChatFileHelper.getFileFile(context, chatId, fileName, mimeType);
			ChatFileHelper.shareFile(context, file, mimeType);
		} else {
			Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
    public void onProgressPercent(int percent) {
    }

}
