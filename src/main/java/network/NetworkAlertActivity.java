/*
 * Shows a NetworkAlertPanel while the device has no connection, as a base for screens built on
 * CreateTeamCallback. onStart creates and attaches the panel once, resets mState to UNKNOWN and
 * registers the inner receiver for connectivity broadcasts; onStop unregisters it. Each broadcast
 * is reduced to connected() or disconnected(). Those act only when mState changes, toggle the
 * panel and call the onConnected or onDisconnected hook.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import app.ui.NetworkAlertPanel;

import base.CreateTeamCallback;

public class NetworkAlertActivity extends CreateTeamCallback
{
    private NetworkAlertPanel mAlertPanel;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private State mState;

    public void hideAlertPanel()
    {
        if (this.mAlertPanel != null)
        {
            this.mAlertPanel.hide();
        }
    }

    public void onStart()
    {
        super.onStart();
        if (isNetworkAlertEnable())
        {
            if (this.mAlertPanel == null)
            {
                this.mAlertPanel = new NetworkAlertPanel(this);
                this.mAlertPanel.attachTo(this);
            }
            // UNKNOWN matches neither state, so the first broadcast after every start always
            // updates the panel and fires a hook.
            this.mState = State.UNKNOWN;
            registerNetworkChangeReceiver();
        }
    }

    public void onStop()
    {
        // Must agree with the check in onStart, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (isNetworkAlertEnable()) {
            unRegisterNetworkChangeReceiver();
        }
        super.onStop();
    }

    public boolean isNetworkAlertEnable() {
        return true;
    }

    public void showAlertPanel(int message)
    {
        if (this.mAlertPanel != null)
        {
            this.mAlertPanel.textView.setText(message);
            this.mAlertPanel.show();
        }
    }
    public class NetworkChangeReceiver extends BroadcastReceiver {
        public NetworkChangeReceiver() {

        }


        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                if (intent.getBooleanExtra("noConnectivity", false)) {
                    NetworkAlertActivity.this.disconnected();
                }

                else {
                    // Without the noConnectivity extra, the active network decides, so a broadcast
                    // about one network dropping while another is up still counts as connected.
                    NetworkInfo activeNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if ((activeNetwork != null) && (activeNetwork.isConnected())) {
                        NetworkAlertActivity.this.connected();
                    } else {
                        NetworkAlertActivity.this.disconnected();
                    }
                }
            }
        }
    }

    private void connected()
    {
        if (this.mState != State.CONNECTED)
        {
            this.mState = State.CONNECTED;
            // mAlertPanel is set in onStart before the receiver is registered, so it is non-null
            // here.
            this.mAlertPanel.hide();
            onConnected();
        }
    }

    private void disconnected()
    {
        if (this.mState != State.DISCONNECTED)
        {
            this.mState = State.DISCONNECTED;
            this.mAlertPanel.show();
            onDisconnected();
        }
    }

    private void registerNetworkChangeReceiver()
    {
        if (this.mNetworkChangeReceiver == null) {
            this.mNetworkChangeReceiver = new NetworkChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.mNetworkChangeReceiver, intentFilter);
    }

    private void unRegisterNetworkChangeReceiver() {
        unregisterReceiver(this.mNetworkChangeReceiver);
    }

    /**
     * Empty hooks for subclasses, run on the main thread since the receiver is registered without
     * a handler.
     */
    public void onConnected() {}

    public void onDisconnected() {}
}
