/*
 * Listener given to AddFriendTask by QRScanFragment.doAddFriend, holding that fragment and its
 * scan result intent.
 */
package app.friend.qrcode;

import android.content.Intent;

import friend.AddFriendTask;

public class ScanAddFriendCallback implements AddFriendTask.AddFriendListener 
{
	public final QRScanFragment scanFragment;
	public final Intent scanIntent;
	
	public ScanAddFriendCallback(QRScanFragment scanFragment, Intent scanIntent)
	{
		this.scanFragment = scanFragment;
		this.scanIntent = scanIntent;
	}
}
