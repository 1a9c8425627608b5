/*
 * Click handler that holds CymeRixInfoActivity and reads its email field at click time, so the
 * address shown at that moment is used.
 */
package app.cymerix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.home.CymeRixInfoActivity;

/**
 * Opens an email app, through the chooser, with the shown user's address as the recipient.
 */
public class EmailClickListener implements View.OnClickListener {
    public final CymeRixInfoActivity activity;

    public EmailClickListener(CymeRixInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array of recipients; here it holds the single address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.email });
        // The message/rfc822 type limits the chooser to apps that take email messages instead of
        // every share target.
        intent.setType("message/rfc822");
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException e) {
            Log.e("CymeRixInfoActivity", "sendEmail failed");
        }
    }
}
