/*
 * Scans a QR code in an embedded barcode view and, when its text decrypts, offers to add the
 * decoded identifier as a friend. onCreateView wraps the zxing capture layout in a padded frame.
 * onActivityCreated creates a CaptureManager whose returnResult Base64-decodes the scan and
 * decrypts it with the same string-resource key MyQRCodeFragment encrypts with. It then shows
 * either an invalid-code dialog that finishes the activity or a confirm dialog. Confirming sends
 * an add-friend request through doAddFriend, and cancelling resumes scanning. The lifecycle
 * callbacks forward to captureManager, so it must exist before they run.
 */
package app.friend.qrcode;

import app.ui.CmpSignatureHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.ListPairUtil;
import app.addressbook.ui.NamedJsonPairUtil;
import app.model.KeyValuePair;
import friend.AddFriendTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRScanFragment extends Fragment 
{
	public static final int defaultCode = 0;
	public CaptureManager captureManager;
	public DecoratedBarcodeView barcodeView;
	public String currentUser;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Creates the manager and its overriding subclass once per fragment instance.
		if (captureManager == null)
		{
			// The integrator only builds a scan intent limited to QR codes, which
			// initializeFromIntent reads below.
			IntentIntegrator integrator = new IntentIntegrator(getActivity());
			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
			
			captureManager = new CaptureManager(getActivity(), barcodeView)
			{
				@Override
				public void returnResult(com.journeyapps.barcodescanner.BarcodeResult rawResult)
				{
					// getActivity() is null if the fragment has been detached when a result
					// arrives, and then the result is ignored.
					Context context = getActivity();
					if (context != null)
					{
						String scanResult = rawResult.toString();
						String decodedScanResult = null;
						
						if (scanResult.length() > 0)
						{
							try
							{
								// A decode or charset exception, or a null from decrypt, leaves
								// decodedScanResult null, so the scan is reported as invalid
								// content.
								byte[] decodedBytes = Base64.decode(scanResult, Base64.NO_WRAP);
								String key = context.getString(R.string.cmplibrary_api_url_1_key).replaceAll("-","");
								byte[] result = FileUtils.decrypt(key, decodedBytes);
								if (result!=null) 
								{
									decodedScanResult = new String(result, "UTF-8");
								}
							}
							catch (Exception e){}
						}
						
						if (decodedScanResult == null)
						{
							new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.invalid_qrcode_content)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Pressing OK on invalid content closes the whole host
									// activity rather than resuming the scan.
									getActivity().finish();
								}
							}).show();	
						}
						else
						{
							// The decrypted text is stored as the SCAN_RESULT extra, which
							// doAddFriend reads back. The same intent is also handed to the
							// callback.
							final Intent intent = CaptureManager.resultIntent(rawResult, null);
							intent.putExtra("SCAN_RESULT", decodedScanResult);
							
							new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.addressbook_personal_add_from_qrcode_confirm)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									doAddFriend(intent);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
							{	
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Cancelling restarts the preview and decoding through the
									// barcode view's post, so another code can be scanned.
									barcodeView.post(new Runnable() 
									{
	
										@Override
										public void run() 
										{
											barcodeView.resume();
											captureManager.decode();
										}
									});
								}
							}).show();
						}
					}
				}
			};
			// The manager must be initialized from the scan intent, with any saved state, before
			// decode starts listening for a result.
			captureManager.initializeFromIntent(integrator.createScanIntent(), savedInstanceState);
			
			captureManager.decode();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
        	currentUser = args.getString("CurrentUser");
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// set the padding of outer fragment layout
		FrameLayout baseLayout = new FrameLayout(getActivity());
		// Converts 16 dp to pixels for the padding; at a density of 2.0 that is 32 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		baseLayout.setPadding(padding, padding, padding, padding);
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.zxing_capture, baseLayout, true);
		
		// Because inflate attached the layout to baseLayout, rootView is the frame itself and the
		// lookup searches inside it.
		barcodeView = rootView.findViewById(R.id.zxing_barcode_scanner);
		return rootView;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		captureManager.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		captureManager.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		captureManager.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Permission results go to the capture manager so it can respond to the camera permission
		// request.
		captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    
    /**
     * Sends one add-friend request for the scanned identifier. The request parameters are
     * ContainerName, AuthenticationCode from CmpSignatureHolder, Roles "CMP", UserId from
     * task.friendId, and a "Friends" array holding one FriendUserId object per task.friendIds
     * entry. ScanAddFriendCallback receives the task's result.
     */
    private void doAddFriend(Intent intent)
    {
    	// Get new friend ID
		String newFriendId = intent.getStringExtra("SCAN_RESULT");
		
		ArrayList<String> newFriendIds = new ArrayList<>();
		newFriendIds.add(newFriendId);
		
		// Create add new friend task object
		AddFriendTask task = new AddFriendTask(getActivity(), currentUser, newFriendIds, true);
		task.task.showProgress = true;
		task.listener = new ScanAddFriendCallback(this, intent);
		
		// Prepare for the web service method
		ArrayList<KeyValuePair> params = new ArrayList<>();
		params.add(new KeyValuePair("ContainerName", "0004"));
		ArrayList<Pair<String, ?>> requestParams = ListPairUtil.addEntryPair(params, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
		
		JSONArray array = JsonArrayUtil.collectPair(requestParams, new Pair<>("UserId", task.friendId));
		for (String freinedId : task.friendIds)
		{
			try
			{
				// If building an entry throws, only that entry is left out of the array.
				array.put(new JSONObject().put("FriendUserId", freinedId));
			}
			catch (Exception e){}
		}
		NamedJsonPairUtil.addNamedArray("Friends", array, requestParams);
		
		// Both the full request pairs and the original params list are passed, and the message
		// from process_message_handle is used for the request.
		task.sendJsonRequest(requestParams, task.context.getString(R.string.process_message_handle), params);
    }

}
