/*
 * Dialog click listeners that send the user to the app's store listing and can finish the
 * activity. MarketRedirectListener both shows an OK-only message dialog and, as a click listener,
 * opens the store; ExitOnClickListener finishes the activity when its button is pressed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.net.RetryPolicy;

public class UpdatePrompt
{
    public static MarketRedirectListener marketListener;

    public static class ExitOnClickListener implements DialogInterface.OnClickListener
    {
        public Activity activity;

        public ExitOnClickListener(Activity activity)
        {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // The reference is dropped after finish so the listener no longer holds the activity.
            activity.finish();
            activity = null;
        }
    }

    public static class MarketRedirectListener implements DialogInterface.OnClickListener
    {
        public Activity activity;
        public RetryPolicy config;
        public boolean finishOnClick = false;

        public MarketRedirectListener(Activity activity, String message, boolean finishOnClick, RetryPolicy config)
        {
            this.activity = activity;
            this.finishOnClick = finishOnClick;
            this.config = config;
        }

        public final void showMessage(int msgId)
        {
            ExitOnClickListener exitClickListener = null;
            // Without finishOnClick the OK button gets no listener and only closes the dialog.
            if (finishOnClick)
            {
                exitClickListener = new ExitOnClickListener(activity);
            }
            try
            {
                androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);
                b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ").setMessage(msgId).setPositiveButton(android.R.string.ok, exitClickListener).show();
            }
            catch (Exception e)
            {
                // If the AppCompat builder throws, for instance under a non-AppCompat theme, the
                // same dialog is built with the platform builder.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ").setMessage(msgId).setPositiveButton(android.R.string.ok, exitClickListener).show();

            }
        }

        public void onClick(DialogInterface dialog, int whichButton)
        {
            try
            {
                Uri mkt = Uri.parse("market://details?id=com.syriza.cmp.freecall");
                Intent mktInt = new Intent(Intent.ACTION_VIEW, mkt);
                mktInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Restricting the intent to the store package keeps other market: handlers from
                // taking it; if no activity is found, the web page is opened.
                mktInt.setPackage("com.android.vending");
                activity.startActivity(mktInt);
            }
            catch (ActivityNotFoundException anfe)
            {
                Uri market = Uri.parse("https://play.google.com/store/apps/details?id=com.syriza.cmp.freecall");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, market);
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(marketIntent);
            }
            // The activity is finished after the store is launched, whichever intent was used.
            if (finishOnClick)
            {
                activity.finish();
            }
        }
    }

}
