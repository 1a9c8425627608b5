/*
 * Processes a banner result for the address book fragment. Each entry whose message is not R
 * (ignoring case) goes to the campaign push handler together with the fragment's user and company
 * ids. The number of accepted entries is added to the stored miss_call_count. The progress bar is
 * hidden afterwards, also for a null list, as long as the fragment still has a view.
 */
package app.addressbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.syriza.cmp.freecall.MainActivity;

import app.config.PrefsUtil;
import app.model.Banner;

import banner.BannerRequest;

import java.util.ArrayList;

public class MissedCallCountCallback implements BannerRequest.BannerListener {
	public final AddressBookFragment fragment;

	public MissedCallCountCallback(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMissedCallsLoaded(Context context, ArrayList<Banner> result2) {
		if (result2 != null) {
			int handledCount = 0;
			for (Banner banner : result2) {
				if (!"R".equalsIgnoreCase(banner.message)) {
					String url = banner.imageUrl;
					// An empty or null imageUrl falls back to the banner title as the value passed
					// on.
					if (url == null || url.length() == 0) {
						url = banner.title;
					}
					if (PushNotificationHelper.handleCampaignPush(context, fragment.userCampId, fragment.companyId, url, banner.link)) {
						handledCount++;
					}
				}
			}
			if (handledCount > 0) {
				// Add the handled entries to the missed call count preference
				String packageName = context.getPackageName();
				// One specific package name is swapped for its shorter parent before the
				// .preference.system preferences are opened.
				if ("com.syriza.cmp.freecall".equals(packageName)) {
					packageName = "com.syriza.cmp";
				}
				SharedPreferences sp = PrefsUtil.openPrefs(packageName, ".preference.system", context, Context.MODE_PRIVATE);
				// For example, a stored count of 2 plus 3 accepted entries stores 5; a missing
				// value counts as 0.
				int count = sp.getInt("miss_call_count", 0) + handledCount;
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("miss_call_count", count);
				spe.commit();
				// The SIP service is asked to refresh only while MainActivity is running.
				if (MainActivity.isRunning()) {
					MainActivity.instance.sipService.refreshMissedCallCount();
				}
			}
		}
		if (fragment.getView() != null && fragment.progressBar != null) {
			fragment.progressBar.setVisibility(View.GONE);
		}
	}
}
