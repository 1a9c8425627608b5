package com.syriza.cmp.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImagePreViewerActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagepreviewer);
		
		Button sendBtn = (Button) findViewById(R.id.send);
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		TextView errTV = (TextView) findViewById(R.id.errorTextView);
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		Bitmap bitmap = null;
		
		if (uri != null) {
			if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
				String filePath = uri.getPath();
				bitmap = ChatFileHelper.decodeSampledFromPath(filePath);
			} else {
				ParcelFileDescriptor pfd = null;
				
				try {
					// A FileNotFoundException leaves pfd null, so bitmap stays null and the error
					// layout below is shown instead of an exception escaping.
					pfd = getContentResolver().openFileDescriptor(uri, "r");
				} catch (FileNotFoundException e) {
				}
				
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bitmap = ChatFileHelper.decodeSampledFromDescriptor(fd);
					try {
						// The descriptor is closed only after decoding has finished with it; a
						// failure to close is ignored because the bitmap is already in hand.
						pfd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		// A null bitmap covers three cases: no data URI, an unopenable content URI, and a decode
		// that returned null.
		if (bitmap == null) {
			sendBtn.setEnabled(false);
			errTV.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageBitmap(bitmap);
		}
		
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller gets back its own intent, so the URI it sent is still in the result
				// data.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		});
		
		// Sets the default result, so leaving by the back key reports RESULT_CANCELED; either
		// button replaces it before finishing.
		setResult(RESULT_CANCELED, getIntent());
	}
}
