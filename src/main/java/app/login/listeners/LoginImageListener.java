/*
 * Receives the company logo download for LoginNewActivity. On HTTP 200 with a non-null body, and
 * while the activity is not destroyed, it keeps the raw bytes on the activity. If the logo view
 * exists and the body is non-empty, it also decodes the bytes and shows the image.
 */
package app.login.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.library.HttpRequestTask;
import com.syriza.cmp.login.LoginNewActivity;

import java.net.HttpURLConnection;

/**
 * LoginNewActivity 公司 logo 下載結果 listener:
 * 下載成功且 activity 尚未 destroyed 時存下 logo 資料並顯示。
 */
public class LoginImageListener implements HttpRequestTask.ResultListener {

    public final LoginNewActivity activity;

    public LoginImageListener(LoginNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Pair<Integer, Pair<String, byte[]>> response, Bundle requestData) {
        // A null inner pair means there is no body to inspect, and the status code is then
        // ignored.
        if (null != response.second) {
            LoginNewActivity activity = this.activity;
            int statusCode = response.first;
            byte[] companyLogo = response.second.second;
            int LOADING_LOGO = LoginNewActivity.ZERO;
            {
                if (null != companyLogo
                        && statusCode == HttpURLConnection.HTTP_OK
                        && !activity.destroyed) {

                    // The bytes are kept even when empty or when the logo view is missing.
                    activity.logoBytes = companyLogo;

                    if (null != activity.companyLogoView
                            && companyLogo.length > 0) {

                        // decodeByteArray returns null for data it cannot decode, and
                        // setImageBitmap then shows no image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(companyLogo, 0, companyLogo.length);
                        activity.companyLogoView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}
