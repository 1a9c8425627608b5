/*
 * Overlays a NetworkAlertPanel on a FragmentActivity subclass and shows it while connectivity is
 * lost, tracked in networkState. Instances of CMPMainFragmentActivity skip all of it in both
 * onStart and onStop. The panel is added once as extra content, and the receiver is reused but
 * registered on every start and unregistered on every stop. Its onReceive updates state directly,
 * calling the onConnected hook only on a change to connected.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.ui.NetworkAlertPanel;

import com.syriza.cmp.app.CMPMainFragmentActivity;

public class NetworkAlertFragmentActivity extends FragmentActivity
{
  public State networkState;
  public NetworkAlertPanel alertPanel;
  public FragmentConnectivityReceiver networkReceiver;

  public void onStart() {
    super.onStart();
    if (!(this instanceof CMPMainFragmentActivity)) {
      if (this.alertPanel == null) {
        this.alertPanel = new NetworkAlertPanel(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, the panel's own height.
        ViewGroup.LayoutParams localLayoutParams = new ViewGroup.LayoutParams(-1, -2);
        addContentView(this.alertPanel.v, localLayoutParams);
      }
      // Reset to UNKNOWN so the first broadcast after each start always sets the panel.
      this.networkState = State.UNKNOWN;
      if (this.networkReceiver == null) {
        this.networkReceiver = new FragmentConnectivityReceiver();
      }
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      registerReceiver(this.networkReceiver, localIntentFilter);
    }
  }

  public void onStop()
  {
    // Same check as onStart, so unregistering pairs only with a registration.
    if (!(this instanceof CMPMainFragmentActivity)) {
      unregisterReceiver(this.networkReceiver);
    }
    super.onStop();
  }

  public void onConnected()
  {
  }

  public class FragmentConnectivityReceiver extends BroadcastReceiver
  {
    public FragmentConnectivityReceiver()
    {
    }

    public void onReceive(Context paramContext, Intent paramIntent) {
      if ("android.net.conn.CONNECTIVITY_CHANGE".equals(paramIntent.getAction()))
        if (paramIntent.getBooleanExtra("noConnectivity", false))
        {
          // Repeated broadcasts for the same state are ignored.
          if (NetworkAlertFragmentActivity.this.networkState != State.DISCONNECTED)
          {
            NetworkAlertFragmentActivity.this.networkState = State.DISCONNECTED;
            NetworkAlertFragmentActivity.this.alertPanel.show();
          }
        }
        else
        {
          // The "connectivity" name is the value of Context.CONNECTIVITY_SERVICE.
          NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();

          if ((localNetworkInfo != null) && (localNetworkInfo.isConnected()))
          {
            if (NetworkAlertFragmentActivity.this.networkState != State.CONNECTED)
            {
              NetworkAlertFragmentActivity.this.networkState = State.CONNECTED;
              NetworkAlertFragmentActivity.this.alertPanel.hide();
              // This class has no matching hook for the disconnected transition.
              NetworkAlertFragmentActivity.this.onConnected();
            }

          }
          else if (NetworkAlertFragmentActivity.this.networkState != State.DISCONNECTED)
          {
            NetworkAlertFragmentActivity.this.networkState = State.DISCONNECTED;
            NetworkAlertFragmentActivity.this.alertPanel.show();
          }
        }
    }
  }
}
