/*
 * Shows a static welcome layout, then after 888 ms sets up the HTTP user agent, reports RESULT_OK
 * to the caller and closes itself.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask2;

public class WelcomeNewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_new);

        View imageView = this.findViewById(R.id.image);
        // Posted on the image view, so the callback runs on the UI thread.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpRequestTask2.initUserAgent(WelcomeNewActivity.this);
                WelcomeNewActivity.this.setResult(RESULT_OK);
                WelcomeNewActivity.this.finish();
            }
        }, 888);
    }
}
