/*
 * Gives a ListActivity the same connectivity panel as the fragment-activity variant. The panel is
 * added once, networkState resets to UNKNOWN, and the receiver is registered on each start and
 * unregistered on each stop, all skipped for CMPMainListActivity instances. Unlike that variant,
 * state changes only show or hide the panel and call no hook.
 */
package network;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.view.ViewGroup;

import app.ui.NetworkAlertPanel;

import com.syriza.cmp.app.CMPMainListActivity;

public class NetworkAlertListActivity extends ListActivity
{
  public State networkState;
  public NetworkAlertPanel alertPanel;
  public ListConnectivityReceiver networkReceiver;

  public void onStart()
  {
    super.onStart();
    if (!(this instanceof CMPMainListActivity)) {
      if (this.alertPanel == null) {
        this.alertPanel = new NetworkAlertPanel(this);
        // Width matches the parent, height wraps the panel.
        ViewGroup.LayoutParams localLayoutParams = new ViewGroup.LayoutParams(-1, -2);
        addContentView(this.alertPanel.v, localLayoutParams);
      }
      this.networkState = State.UNKNOWN;
      if (this.networkReceiver == null) {
        this.networkReceiver = new ListConnectivityReceiver();
      }
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      registerReceiver(this.networkReceiver, localIntentFilter);
    }
  }

  public void onStop()
  {
    // Mirrors the onStart check, so unregisterReceiver only sees a registered receiver.
    if (!(this instanceof CMPMainListActivity)) {
      unregisterReceiver(this.networkReceiver);
    }
    super.onStop();
  }

  public class ListConnectivityReceiver extends BroadcastReceiver
  {
    public ListConnectivityReceiver()
    {
    }

    public void onReceive(Context paramContext, Intent paramIntent) {
      if ("android.net.conn.CONNECTIVITY_CHANGE".equals(paramIntent.getAction()))
        if (paramIntent.getBooleanExtra("noConnectivity", false))
        {
          // Acts only on a change, so repeated disconnect broadcasts leave the panel alone.
          if (NetworkAlertListActivity.this.networkState != State.DISCONNECTED)
          {
            NetworkAlertListActivity.this.networkState = State.DISCONNECTED;
            NetworkAlertListActivity.this.alertPanel.show();
          }
        }
        else
        {
          // Without the noConnectivity extra the active network decides; a null result counts as
          // disconnected.
          NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();

          if ((localNetworkInfo != null) && (localNetworkInfo.isConnected()))
          {
            if (NetworkAlertListActivity.this.networkState != State.CONNECTED)
            {
              NetworkAlertListActivity.this.networkState = State.CONNECTED;
              // The panel exists here because onStart creates it before registering the receiver.
              NetworkAlertListActivity.this.alertPanel.hide();
            }

          }
          else if (NetworkAlertListActivity.this.networkState != State.DISCONNECTED)
          {
            NetworkAlertListActivity.this.networkState = State.DISCONNECTED;
            NetworkAlertListActivity.this.alertPanel.show();
          }
        }
    }
  }
}
