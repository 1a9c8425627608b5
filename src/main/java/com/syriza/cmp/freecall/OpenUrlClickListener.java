/*
 * Dialog button handler that opens the stored URL through a view intent, so whichever app handles
 * that URI shows it.
 */
package com.syriza.cmp.freecall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class OpenUrlClickListener implements DialogInterface.OnClickListener {
	
	public final String url;
	public final Context context;
	
	public OpenUrlClickListener(MainActivity.ShowUrlDialogHost host, String urlString, Context linkContext) {
		url = urlString;
		context = linkContext;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(url));
		// Required because the stored context may not be an activity, and starting an activity
		// from one without this flag fails.
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(webIntent);
	}
	
}
