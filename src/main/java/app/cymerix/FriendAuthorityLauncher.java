/*
 * Checks with the server whether a user's profile may be opened, then opens the matching profile
 * screen. checkAuthority shows a cancellable progress dialog and sends a UserProfileRequest with
 * this object as its listener. onUserProfile receives the answer, closes the dialog and picks the
 * screen. openProfile launches the full profile from whichever of fragment, activity or context is
 * set. The cancelled flag, task and progressDialog are shared by the request, the dialog's cancel
 * listener and the answer callback.
 */
package app.cymerix;

import app.api.UserProfileRequest;
import app.model.CymeRixInfo;
import app.model.KeyValuePair;
import app.addressbook.ui.ListPairUtil;
import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.home.CymeRixInfo2Activity;
import com.syriza.cmp.home.CymeRixInfoActivity;

import java.util.ArrayList;

public class FriendAuthorityLauncher implements UserProfileRequest.UserProfileListener {
    public Context context;
    public Activity activity;
    public Fragment fragment;
    public UserProfileRequest task = null;
    public ProgressDialog progressDialog;
    public boolean cancelled;
    /**
     * -1 means no result is wanted; checkAuthority replaces it with the navigation id.
     */
    public int requestCode = -1;
    /**
     * Null args give an intent without extras. The launch goes through the fragment first, then
     * the activity, then the plain context, and nothing opens when all three are null.
     */
    public final void openProfile(final Context context, final Bundle args) {
        Intent intent = new Intent(context, CymeRixInfo2Activity.class);

        if (args != null) {
            intent.putExtras(args);
        }

        // A result is requested only after checkAuthority set requestCode. A context-only launcher
        // cannot start for result and then opens the profile without a result.
        if (requestCode > -1) {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            }
            else if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            }
            else if (context != null) {
                context.startActivity(intent);
            }
        }
        else {
            if (fragment != null) {
                fragment.startActivity(intent);
            }
            else if (activity != null) {
                activity.startActivity(intent);
            }
            else {
                if (context != null) {
                    context.startActivity(intent);
                }
            }
        }
    }
    /**
     * Does nothing without a context. A null or empty password skips the server and opens the full
     * profile at once with no extras; otherwise the check runs asynchronously and ends in
     * onUserProfile or a cancel.
     */
    public final void checkAuthority(String userId, String password, int navigationId) {
        if (context == null) {
            return;
        }

        if ((password == null) || (password.length() == 0)) {
            openProfile(context, null);
            return;
        }

        // Set before the request so that the profile opened from onUserProfile is started for a
        // result with this code.
        requestCode = navigationId;

        // Reset so that cancelling the new dialog aborts this request; onUserProfile sets it back
        // to true, so a late cancel leaves a finished request alone.
        cancelled = false;
        progressDialog = LoadingDialog.showProgress(context,
                null, context.getResources().getString(R.string.member_check_authority),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((task != null) && !cancelled) {
                            task.cancelRequest(); task = null;
                        }
                    }
                });

        task = new UserProfileRequest(context, userId, password, false);

        task.showErrors = true;
        task.listener = this;

        // The request carries a container list with ContainerName 0004, plus a parameter list
        // built from it with cmpSignature as AuthenticationCode and Roles set to CMP.
        ArrayList<KeyValuePair> containers = new ArrayList<>();
        containers.add(new KeyValuePair("ContainerName", "0004"));
        ArrayList params = ListPairUtil.addEntryPair(containers,
                new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
        // The value passed to checkAuthority as password goes out as FriendUserId, read back from
        // the task.
        params.add(new Pair("UserId", task.userId));
        params.add(new Pair("FriendUserId", task.password));
        task.sendJsonRequest(params, null, containers);
    }
    /**
     * The authority check answered: the dialog closes and, when the profile may be seen, a
     * profile screen opens with it: a friend ("Y") or one's own account ("M") gets the full
     * profile with calls and history (CymeRixInfo2Activity), anyone else the profile card that
     * shows the relation (CymeRixInfoActivity). A null profile opens nothing.
     */
    @Override
    public void onUserProfile(Context context, CymeRixInfo info) {
        // Marked before the dialog closes, so its cancel listener finds nothing to cancel if it
        // still fires.
        cancelled = true;
        task = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (info != null) {
            Bundle args = new Bundle();
            args.putString("UserId", info.userId);
            args.putString("Email", info.email);
            args.putString("UserName", info.name);
            args.putString("CompanyName", info.companyName);
            args.putString("UserPhoto", info.photo);
            if ("Y".equals(info.friendStatus) || "M".equals(info.friendStatus)) {
                openProfile(context, args);
            } else {
                args.putString("UserDescription", info.description);
                args.putString("FriendStatus", info.friendStatus);
                // This screen is started with startActivity from the callback's context, never for
                // a result and never through the fragment or activity.
                context.startActivity(new Intent(context, CymeRixInfoActivity.class).putExtras(args));
            }
        }
    }

    public FriendAuthorityLauncher(Activity activity) {
        this.context = this.activity = activity;
    }

    public FriendAuthorityLauncher(Context context) {
        this.context = context;
    }

    public FriendAuthorityLauncher(Fragment fragment) {
        // getActivity is null for a fragment that is not attached, which leaves context null so
        // checkAuthority returns without doing anything.
        this.context = this.activity = (this.fragment = fragment).getActivity();
    }
}
