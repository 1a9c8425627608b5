package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Used to request permissions in a platform independent manner
 */
public class PermissionUtils {

	/**
	 * Check whether a permission is granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Check if the permission is granted. If targeting API 23 or later, this will use that specific method.
	 * Otherwise the older check is used.
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		if(isTargetSdkAtLeastM(context)) {
			return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
		}
		else {
			return hasPermission(context, permission);
		}
	}
	
	/**
	 * Request permision from activity
	 */
	public static boolean requestPermission(Activity activity, String permission, int requestCode) {
		// Returns true only if the permission is already granted. When it returns false, a request
		// is in flight or a denial has been reported.
		if(isTargetSdkAtLeastM(activity)) {
			if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
				return false;
			}
			return true;
		}
		else {
			// Apps targeting below 23 never show a prompt here. A missing permission is reported
			// as a denial straight away, before this method returns.
			if(hasPermission(activity, permission)) {
				return true;
			}
			if(Build.VERSION.SDK_INT >= 23) {
				activity.onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { PackageManager.PERMISSION_DENIED });
			}
			else {
				// Below API 23 the denial reaches the activity only if it implements
				// PermissionResultListener. Otherwise no callback is made at all.
				if(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
					((ActivityCompat.OnRequestPermissionsResultCallback)activity).onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { PackageManager.PERMISSION_DENIED });
				}
			}
			return false;
		}
	}
	
	/**
	 * Request permission from fragment
	 */
	public static boolean requestPermissionFromFragment(Context context, Fragment fragment, String permission, int requestCode) {
		if(isTargetSdkAtLeastM(context)) {
			if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				/*
				 * Request permission via fragment
				 */
				fragment.requestPermissions(new String[] { permission }, requestCode);
				return false;
			}
			return true;
		}
		else {
			if(hasPermission(context, permission)) {
				return true;
			}
			// The fragment's callback runs synchronously with a denial, so it fires before this
			// method returns false.
			fragment.onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { PackageManager.PERMISSION_DENIED });
			return false;
		}
	}

	/**
	 * Request permission to make calls
	 */
	public static boolean requestCallPhone(Activity activity) {
		// Request codes are 160 for storage, 180 for calls and 200 for audio. Result handlers
		// match on these values.
		return requestPermission(activity, Manifest.permission.CALL_PHONE, 180);
	}
	
	/**
	 * Request permission to make calls using fragment
	 */
	public static boolean requestCallPhoneFromFragment(Context context, Fragment fragment) {
		return requestPermissionFromFragment(context, fragment, Manifest.permission.CALL_PHONE, 180);
	}
	
	/**
	 * Request permission to write to external storage
	 */
	public static boolean requestWriteStorage(Activity activity) {
		return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 160);
	}
	
	/**
	 * Request permission to write to external storage
	 */
	public static boolean requestWriteStorageFromFragment(Context context, Fragment fragment, int requestCodeUID) {
		// The code is 160 plus requestCodeUID. A uid of 3 gives 163, but a uid of 20 gives 180,
		// which is the call-phone code.
		return requestPermissionFromFragment(context, fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, 160+requestCodeUID);
	}

	/**
	 * Request permission to record audio
	 */
	public static boolean requestRecordAudio(Activity activity) {
		return requestPermission(activity, Manifest.permission.RECORD_AUDIO, 200);
	}

	/** 
	 * Check if the target SDK version is 23 or higher
	 */
	public static boolean isTargetSdkAtLeastM(Context context) {
		// If the package lookup fails, the app is treated as targeting below 23.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(info.applicationInfo.targetSdkVersion >= 23) {
				return true;
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Check if all permissions are granted
	 */
	public static boolean allGranted(int[] grantResults) {
		boolean allGranted = true;
		// An empty result array, as delivered when a request is interrupted, counts as not
		// granted.
		if(grantResults.length > 0) {
			for(int result : grantResults) {
				allGranted &= (result == PackageManager.PERMISSION_GRANTED);
			}
		}
		else {
			allGranted = false;
		}
		return allGranted;
	}
}
