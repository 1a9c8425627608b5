/*
 * Runnable form of NetworkAlertPanel.hide, so a hide can be posted or scheduled.
 */
package app.ui;

public class PanelHideTask implements Runnable {
    public final NetworkAlertPanel panel;

    public PanelHideTask(NetworkAlertPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.hide();
    }
}
