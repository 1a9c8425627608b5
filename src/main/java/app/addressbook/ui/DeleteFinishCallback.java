/*
 * Finishes a group detail screen after a group delete request completes. On success it shows a
 * toast, returns RESULT_OK with an "update" flag to the caller and closes the activity. On failure
 * it shows an error toast and stays open.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.contact.api.DeleteGroupRequest;

import com.syriza.cmp.addressbook.GroupDetailFragment;
import com.syriza.cmp.freecall.R;

public class DeleteFinishCallback implements DeleteGroupRequest.DeleteGroupListener {

    /**
     * The fragment argument is not stored; all work uses the Context passed to onComplete.
     */
    public DeleteFinishCallback(GroupDetailFragment groupDetail){
        super();
    }

    @Override
    public void onComplete(Context context, boolean success) {
        if(success){
            Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();

            // The caller can read the boolean extra "update" as true to learn that its list needs
            // refreshing.
            Intent retIntent = new Intent();
            retIntent.putExtra("update", true);
            ((Activity)context).setResult(Activity.RESULT_OK, retIntent);

            ((Activity)context).finish();

        }else{
            Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
