/*
 * Passes every argument unchanged to BannerRequest, so it sends the same request and handles the
 * answer the same way; only the type differs.
 */
package app.call;

import android.content.Context;

import banner.BannerRequest;

/** The missed-call notices the call history asks for when it is refreshed; see BannerRequest. */
public class MissedCallCountRequest extends BannerRequest {
    public MissedCallCountRequest(Context context, String userId, String messageId, boolean markRead, int pageSize,
                                  long since, String appName, String category, String keyword, boolean grayLoading) {
        super(context, userId, messageId, markRead, pageSize, since, appName, category, keyword, grayLoading);
    }
}
