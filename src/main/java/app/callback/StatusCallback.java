/*
 * Abstract handler receiving a connected flag and a status description.
 */
package app.callback;

public abstract class StatusCallback
{
	public abstract void onStatus(boolean connected, String description);
}
