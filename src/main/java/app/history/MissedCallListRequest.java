/*
 * A BannerRequest with fixed settings for missed calls, which passes what it loads to one listener
 * along with the caller's context.
 */
package app.history;

import android.content.Context;

import java.util.ArrayList;

import app.model.Banner;
import banner.BannerRequest;

/** The missed-call notices the main screen syncs when it opens; see BannerRequest. */
public class MissedCallListRequest extends BannerRequest {
    public interface Callback {
        void onResult(Context context, ArrayList<Banner> list);
    }

    public Callback listener;

    public MissedCallListRequest(Context context, String userId, boolean grayLoading) {
        // Only the context, user id and grayLoading vary per caller. All other BannerRequest
        // arguments are fixed here.
        super(context, userId, "", true, 20, 0L, "FreeCall", null, null, grayLoading);
    }

    @Override
    public void deliver(ArrayList<Banner> banners) {
        // With no listener set the banners are dropped, so the listener must be set before results
        // are delivered.
        if (listener != null) {
            listener.onResult(callerContext, banners);
        }
    }
}
