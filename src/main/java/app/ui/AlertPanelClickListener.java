/*
 * Click listener that hides the given NetworkAlertPanel whenever the view it is set on is clicked.
 */
package app.ui;

import android.view.View;

public class AlertPanelClickListener implements View.OnClickListener {
    public final NetworkAlertPanel panel;

    public AlertPanelClickListener(NetworkAlertPanel panel) {
        this.panel = panel;
    }

    public void onClick(View v) {
        panel.hide();
    }
}
