/*
 * Factory methods that build, show and return progress dialogs, plus a dismiss that swallows
 * exceptions. Each factory needs an Activity context and returns null for any other context or
 * when showing fails, so callers must check the result for null. The dialog comes back already
 * showing, and the indeterminate ones have their spinner tinted with the primary color.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.syriza.cmp.freecall.R;

import androidx.core.content.ContextCompat;

public class LoadingDialog extends ProgressDialog
{
    public LoadingDialog(Context context)
    {
        super(context);
    }

    public static final int DEFAULT_STYLE = 0;

    public static LoadingDialog showIndeterminate(Context context, String message, boolean cancelable)
    {
        LoadingDialog dlg = null;
        // Non-Activity contexts get null, since a dialog needs an activity window to show in.
        if (context instanceof Activity)
        {
            dlg = new LoadingDialog(context);
            if (message != null)
            {
                dlg.setMessage(message);
            }
            dlg.setIndeterminate(true);
            dlg.setCancelable(cancelable);
            dlg.setCanceledOnTouchOutside(cancelable);
            try
            {
                // The tint is applied after show because the progress bar lives in the dialog's
                // own layout, which is built on first show; before that findViewById can return
                // null.
                dlg.show();
                ProgressBar v = (ProgressBar) dlg.findViewById(android.R.id.progress);
                if (v != null)
                {
                    v.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                }
            }
            catch (Exception e)
            {
                // After any failure in show or tinting, a dialog that did appear is dismissed and
                // null is returned; errors from dismiss itself are ignored.
                if (dlg.isShowing())
                {
                    try
                    {
                        dlg.dismiss();
                    }
                    catch (Exception e2)
                    {

                    }
                }
                dlg = null;
            }
        }
        return dlg;
    }

    /**
     * Like showIndeterminate, but the caller picks indeterminate mode and supplies a cancel
     * listener; a null message leaves the default.
     */
    public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener)
    {
        if (context instanceof Activity)
        {
            LoadingDialog dialog = new LoadingDialog(context);

            if (message != null)
            {
                dialog.setMessage(message);
            }
            dialog.setIndeterminate(indeterminate);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnCancelListener(cancelListener);

            try
            {
                dialog.show();
                ProgressBar v = (ProgressBar) dialog.findViewById(android.R.id.progress);
                if (v != null)
                {
                    v.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                }
                return dialog;
            }
            catch (Exception e)
            {
                if (dialog.isShowing())
                {
                    try
                    {
                        dialog.dismiss();
                    }
                    catch (Exception e2)
                    {

                    }
                }
            }
        }
        return null;
    }
    /**
     * Failures from the platform dismiss are ignored; the cleanup paths in the factory methods go
     * through this override too.
     */
    public void dismiss(){
        try {
            super.dismiss();
        }catch (Exception e){ }
    }

    public static LoadingDialog showSimple(Context context, String message)
    {
        // Non-cancelable: neither back nor a touch outside closes it.
        return showIndeterminate(context, message, false);
    }

    /**
     * Builds a frameless spinner with a transparent background, no dimming, no title and a large
     * indeterminate bar sized to its content. Returns a plain Dialog, not a LoadingDialog, and on
     * a failed show it only returns null without dismissing.
     */
    public static Dialog createSpinnerDialog(Context context)
    {
        Dialog dialog = null;
        if (context instanceof Activity)
        {
            dialog = new SpinnerDialog(context);
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // requestFeature must run before setContentView; the platform rejects it once content
            // has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            bar.setIndeterminate(true);
            dialog.setContentView(bar, params);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

            try
            {
                dialog.show();
            }
            catch (Exception e)
            {
                dialog = null;
            }
        }
        return dialog;
    }

    public static LoadingDialog showHorizontalProgress(Context context, String title, String message, boolean cancelable, OnCancelListener cancelListener)
    {
        if (context instanceof Activity)
        {
            LoadingDialog dialog = new LoadingDialog(context);

            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);

            // Horizontal determinate bar; progress is set through the returned dialog.
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            // The Cancel button calls cancel(), which works even when cancelable is false and so
            // still reaches cancelListener.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            dialog.setOnCancelListener(cancelListener);

            try
            {
                dialog.show();
                return dialog;
            }
            catch (Exception e)
            {

            }
        }
        return null;
    }


}
