/*
 * Sends a company group setup to PartnerDirectory/UpdateCompanyGroupSetupByEmployee and reports
 * whether the server accepted it. onResponse reads a result flag from the reply data and shows the
 * server's message as a long toast when the code is not "0".
 */
package app.contact.api;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import org.json.JSONObject;

import app.model.CompanyGroupSetupInfo;
import app.ui.AppUtil;
import freecall.api.FreeCallBaseRequest;

/**
 * This class handles API "PartnerDirectory/UpdateCompanyGroupSetupByEmployee"
 */
public class UpdateCompanyGroupSetupRequest extends FreeCallBaseRequest {
	public Context context;
	public CompanyGroupSetupInfo setup;
	
	/**
	 * Receives whether the server stored the setup.
	 */
	public interface CompanyGroupSetupCallback {
		public void onSetupUpdated(Context context, boolean success);
	}
	public CompanyGroupSetupCallback listener;
	
	public UpdateCompanyGroupSetupRequest(Context ctx, CompanyGroupSetupInfo setup, 
			boolean showProgress) {
		super(ctx, getAddressBookApiUrl(ctx), "PartnerDirectory/UpdateCompanyGroupSetupByEmployee", 
				showProgress);
		this.context = ctx;
		this.setup = setup;
	}

	@Override
	public void onResponse(Pair<Integer, String> result) {
		if (null != listener) {
			boolean updated = false;
			
			// The body is parsed whatever the HTTP status is; a null result reports false.
			if (null != result) {
				try {
					String response = result.second;
					JSONObject json = new JSONObject(response);
					String code = json.getString("code");
					String message = json.getString("message");
					String data = json.getString("data");
					JSONObject jsonResult = null;
					if (data != null && data.length() > 0)
						jsonResult = new JSONObject(data);
					
					if (code.equals("0")) {
						// AppUtil.parseBool turns the result field into a boolean. A missing
						// field, or empty data that leaves jsonResult null, throws, and the
						// listener gets false.
						updated = AppUtil.parseBool(jsonResult.getString("result"));
					} else {
						if (null != message)
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// The early return keeps the listener from being called a second time.
					listener.onSetupUpdated(context, false);
					return;
				}
			}
			
			listener.onSetupUpdated(context, updated);
		}
	}
}
