package network;

import android.app.Activity;

/**
 * Plain-activity base of com.syriza.cmp.app.CMPMainActivity.
 */
public class NetworkAlertBaseActivity extends Activity {
}
