/*
 * Click listener that asks the given NetworkAlertPanel to hide, set by the panel's inflating
 * constructor.
 */
package app.ui;

import android.view.View;

public class NetworkPanelClickListener implements View.OnClickListener {
    public final NetworkAlertPanel panel;

    public NetworkPanelClickListener(NetworkAlertPanel panel) {
        this.panel = panel;
    }

    public void onClick(View v) {
        panel.hide();
    }
}
