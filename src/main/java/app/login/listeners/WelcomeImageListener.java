/*
 * Receives the company logo download for WelcomeNew2Activity. On HTTP 200 with a non-empty body,
 * it decodes a bitmap and shows it if the activity is not destroyed and its logo view exists. In
 * every such case it also passes the bitmap to saveCompanyLogo, even after the activity is
 * destroyed.
 */
package app.login.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.library.HttpRequestTask;
import com.syriza.cmp.login.WelcomeNew2Activity;

import java.net.HttpURLConnection;

/**
 * WelcomeNew2Activity 公司 logo 下載結果 listener:
 * 下載成功時顯示 logo (activity 未 destroyed 時) 並存下 bitmap。
 */
public class WelcomeImageListener implements HttpRequestTask.ResultListener {

    public final WelcomeNew2Activity activity;

    public WelcomeImageListener(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Pair<Integer, Pair<String, byte[]>> response, Bundle requestData) {
        if (null != response.second) {
            WelcomeNew2Activity activity = this.activity;
            int statusCode = response.first;
            byte[] companyLogo = response.second.second;
            int LOADING_LOGO = 0;
            {
                if (null != companyLogo
                        && statusCode == HttpURLConnection.HTTP_OK
                        && companyLogo.length > 0) {
                    // Decoding runs before the destroyed check, so the bitmap can still be saved
                    // after the screen is gone. A failed decode passes null to both setImageBitmap
                    // and saveCompanyLogo.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(companyLogo, 0, companyLogo.length);
                    if (!activity.destroyed
                            && null != activity.companyLogo) {

                        activity.companyLogo.setImageBitmap(bitmap);
                    }

                    activity.saveCompanyLogo(bitmap);
                }
            }
        }
    }
}
