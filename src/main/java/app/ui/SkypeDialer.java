/*
 * Starts a call in an external calling app for a given id, or offers to open its store page when
 * the app is missing. dialSkype turns the id into a call URI, openSkype checks that the package is
 * installed and either launches it directly or shows a yes/no dialog, and isAppAvailable performs
 * the installed check.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.syriza.cmp.freecall.R;

public class SkypeDialer
{

    public Context context;


    public SkypeDialer(Context context)
    {
        this.context = context;

    }

    public void dialSkype(String skypeId)
    {
        // Null or empty ids do nothing.
        if (skypeId != null && skypeId.length() > 0)
        {
            int at = skypeId.indexOf('@');
            if (at > 0)
            {
                openSkype("skype:live:" + skypeId.substring(0, at) + "?call=true");
            }
            else
            {
                openSkype("skype:" + skypeId + "?call=true");
            }
        }
    }

    public final void openSkype(String uri)
    {

        final String skypePackName = "com.skype.raider";
        boolean isAppInstalled = isAppAvailable(context, skypePackName);

        if (!isAppInstalled)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            try
                            {
                                Uri mkt = Uri.parse("market://details?id=" + skypePackName);
                                Intent mktInt = new Intent(Intent.ACTION_VIEW, mkt);
                                // NEW_TASK lets the intent start from a non-Activity context.
                                mktInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mktInt);
                            }
                            catch (ActivityNotFoundException anfe)
                            {
                                // When no activity handles market: URIs, the web store page is
                                // opened instead.
                                Uri market = Uri.parse("https://play.google.com/store/apps/details?id=" + skypePackName);
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, market);
                                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(marketIntent);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setIconAttribute(android.R.attr.alertDialogIcon);
            b.setMessage(R.string.dial_skype_confirm).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, null).show();
        }
        else
        {
            Uri skype = Uri.parse(uri);
            Intent skypeIntent = new Intent(Intent.ACTION_VIEW, skype);
            // The explicit component sends the URI to that app's main activity rather than letting
            // the system choose a handler.
            skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(skypeIntent);
        }
    }

    private static boolean isAppAvailable(Context context, String appName)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is mapped to false.
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

}
