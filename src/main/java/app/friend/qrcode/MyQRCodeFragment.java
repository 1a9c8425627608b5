/*
 * Shows the current user's identifier as a QR code. onCreate reads the "CurrentUser" argument and
 * onCreateView finds the progress bar and image view. onActivityCreated, which needs both,
 * encrypts the identifier with a key taken from a string resource with its dashes removed. It then
 * Base64-encodes the result, renders it as a square QR bitmap as wide as the screen, and shows it.
 * The bitmap is kept in a field so a later onActivityCreated on the same instance reuses it, and
 * onDestroy recycles it.
 */
package app.friend.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class MyQRCodeFragment extends Fragment 
{	
	public ProgressBar progressBar;
	public ImageView qrImage;
	public String currentUser;
	public Bitmap qrBitmap = null;
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The bitmap is built only once. If currentUser is null, or encoding fails, qrBitmap stays
		// null and setImageBitmap(null) leaves the image empty.
		if ( qrBitmap == null )
		{
			progressBar.setVisibility(View.VISIBLE);
			
			if (currentUser != null)
			{
				String key = getActivity().getString(R.string.cmplibrary_api_url_1_key).replaceAll("-","");
				byte[] result = FileUtils.encrypt(key, currentUser);
				String encodedHash = "";
				try
				{
					encodedHash = Base64.encodeToString(result, Base64.NO_WRAP);
				}
				catch (Exception e) {}
				
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int width = displayMetrics.widthPixels;
				
		        MultiFormatWriter writer = new MultiFormatWriter();
		        try 
		        {
		        	BitMatrix qrMatrix = null;
					
					try {
						// Requests a width x width matrix with no hints. An
						// IllegalArgumentException here, or a WriterException caught further out,
						// leaves qrMatrix null so no bitmap is made.
						qrMatrix = writer.encode(encodedHash, BarcodeFormat.QR_CODE, width, width, null);
					} catch (IllegalArgumentException iae) {}
	    			
					if (qrMatrix != null)
					{
			        	int qrWidth = qrMatrix.getWidth();
			        	int qrHeight = qrMatrix.getHeight();
			        	int[] qrPixels = new int[qrWidth*qrHeight];
			        	// Turns the matrix into ARGB pixels row by row at index y*qrWidth + x. For
			        	// example, with qrWidth 1080 the module at (5, 2) lands at 2165. Set
			        	// modules become black and the others white.
			        	for (int y = 0; y < qrHeight; y++)
			        	{
			        		int offset = y*qrWidth;
			        		for (int x = 0; x < qrWidth; x++)
			        		{
			        			qrPixels[offset+x] = qrMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
			        		}
			        	}
			        	qrBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
			        	qrBitmap.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
					}
		            
	        	} 
		        catch (WriterException e){}
			}
			// All of the work above runs synchronously on this thread, so the bar is hidden again
			// before it can be drawn, whether or not a bitmap came out.
			progressBar.setVisibility(View.GONE);
		}		
		
		qrImage.setImageBitmap(qrBitmap);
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
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_myqrcode, container, false);
		
		progressBar = rootView.findViewById(R.id.progressBar);
		qrImage = rootView.findViewById(R.id.imageView);
		
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// recycle frees the pixel memory, so the bitmap must not be drawn again after this.
		if ( qrBitmap != null )
		{
			qrBitmap.recycle();
		}
	}
}
