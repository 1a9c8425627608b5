/*
 * Download completion handler that copies the downloaded file into an already opened output
 * descriptor and reports the outcome with a toast. A failed copy is reported through context, a
 * failed download through errorContext.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import java.io.File;
import java.io.IOException;

public class SaveFileCallback implements ChatFileHelper.TransferListener {
	public final File targetFile;
	public final ParcelFileDescriptor descriptor;
	public final Context context;
	public final Context errorContext;

	public SaveFileCallback(File targetFile, ParcelFileDescriptor descriptor, Context context, Context errorContext) {
		this.targetFile = targetFile;
		this.descriptor = descriptor;
		this.context = context;
		this.errorContext = errorContext;
	}

	@Override
	public void onFinished(boolean success) {
		if (success) {
			try {
				FileUtils.copyToDescriptor(targetFile, descriptor.getFileDescriptor());
				Toast.makeText(context, R.string.save_file_success, Toast.LENGTH_SHORT).show();

			} catch (IOException copyEx) {
				Toast.makeText(context, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(errorContext, R.string.save_fail, Toast.LENGTH_SHORT).show();
		}

		// Closed whether or not the copy ran, so this callback owns the descriptor once it is
		// constructed; a failure on close is ignored.
		try {
			descriptor.close();
		} catch (IOException e) {
			/* ignore */
		}
	}

	@Override
	public void onProgressPercent(int percent) {

	}
}
