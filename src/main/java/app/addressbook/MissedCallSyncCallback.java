/*
 * Turns a fetched list of entries into notifications and counts how many were actually pushed. It
 * adds that number to a stored missed-call counter, then, if the main activity is running, asks
 * its SIP service to refresh the count.
 */
package app.addressbook;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.PrefsUtil;
import app.history.MissedCallListRequest;
import app.model.Banner;

import com.syriza.cmp.freecall.MainActivity;

import java.util.ArrayList;

public class MissedCallSyncCallback implements MissedCallListRequest.Callback {

    public final MainActivity activity;

    public MissedCallSyncCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Context context, ArrayList<Banner> list) {
        int missedCount = 0;
        if (null != list) {
            for (Banner banner : list) {
                // Entries whose message is "R", in any case, are skipped.
                if (!"R".equalsIgnoreCase(banner.message)) {
                    String name = banner.imageUrl;
                    // Falls back to the title when imageUrl is null or empty.
                    if (null == name || 0 == name.length()) {
                        name = banner.title;
                    }
                    boolean pushed = PushNotificationHelper.handleCampaignPush(context, activity.userInfo.currentUser, activity.userInfo.companyId, name, banner.link);
                    // Only entries for which the helper reports true add to the count.
                    if (pushed) {
                        ++missedCount;
                    }
                }
            }
            // An empty list, or one where nothing was pushed, leaves the stored counter untouched.
            // A null list does nothing at all.
            if (missedCount > 0) {
                String packageName = context.getPackageName();
                // One specific package name is replaced by another before the preference file is
                // opened.
                if ("com.syriza.cmp.freecall".equals(packageName)) {
                    packageName = "com.syriza.cmp";
                }
                SharedPreferences prefs = PrefsUtil.openPrefs(packageName, ".preference.system", context, 0);
                // The count is added to the stored value. For example, a stored 3 plus 2 pushed
                // writes 5. commit writes synchronously before the refresh runs.
                missedCount += prefs.getInt("miss_call_count", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("miss_call_count", missedCount);
                editor.commit();
                if (MainActivity.isRunning()) {
                    activity.sipService.refreshMissedCallCount();
                }
            }
        }
    }
}
