/*
 * Base for the FreeCall API requests: it caches endpoint base URLs and API keys in static fields
 * read lazily from string resources, and attaches the matching x-api-key header. The caches are
 * shared by every request object and filled on first use. applyApiKey compares URLs by reference,
 * so a key is added only when the URL given is the very String object cached here; any other
 * string falls back to ApiRequest's own handling.
 */
package freecall.api;

import android.content.Context;

import com.syriza.cmp.freecall.R;

import app.addressbook.NameValueListUtil;
import app.report.ApiRequest;

public abstract class FreeCallBaseRequest extends ApiRequest {

	public static String addressBookApiUrl, freeCallApiUrl, empApiUrl, smartHelperApiUrl;
	public static String addressBookApiKey, freeCallApiKey, empApiKey, smartHelperApiKey;
	
	public FreeCallBaseRequest(Context context, String endpointUrl, String endpointAction, boolean grayLoading) {
		super(context, endpointUrl, endpointAction);
		// Set after super returns, since the task is created by ApiRequest.
		task.grayLoading = grayLoading;
	}
	
	public FreeCallBaseRequest(Context context, String endpointUrl, String endpointAction) {
		super(context, endpointUrl, endpointAction);
	}
	
	public static String getFreeCallApiUrl(Context context) {
		// Read only while the cache is null; later calls return the cached value whatever context
		// they pass.
		if(freeCallApiUrl == null)
			freeCallApiUrl = context.getString(R.string.freecall_api_url_FREECALL);
		return freeCallApiUrl;
	}
	
	public static String getAddressBookApiUrl(Context context) {
		if(addressBookApiUrl == null)
			addressBookApiUrl = context.getString(R.string.addressbook_api_url_SCMADDRESSBOOK);
		return addressBookApiUrl;
	}
	
	public static String getEmpApiUrl(Context context) {
		if(empApiUrl == null)
			empApiUrl = context.getString(R.string.freecall_api_url_EMP);
		return empApiUrl;
	}
	
	@Override
	public void applyApiKey(String endpointUrl) {// adds the x-api-key header that belongs to the endpoint's base URL
		// Uses == rather than equals: an equal URL built elsewhere would not match and would get
		// no key from these branches.
		if(addressBookApiUrl == endpointUrl) {
			if(addressBookApiKey == null)
				addressBookApiKey = context.getString(R.string.addressbook_api_url_SCMADDRESSBOOK_key);
			NameValueListUtil.addNameValuePair("x-api-key", addressBookApiKey, task.headers);
		} else if(freeCallApiUrl == endpointUrl) {
			if(freeCallApiKey == null)
				freeCallApiKey = context.getString(R.string.freecall_api_url_FREECALL_key);
			NameValueListUtil.addNameValuePair("x-api-key", freeCallApiKey, task.headers);
		} else if(smartHelperApiUrl == endpointUrl) {
			if(smartHelperApiKey == null)
				smartHelperApiKey = context.getString(R.string.smarthelper_api_url_SMARTHELPER_key);
			NameValueListUtil.addNameValuePair("x-api-key", smartHelperApiKey, task.headers);
		} else if(empApiUrl == endpointUrl) {
			if(empApiKey == null)
				empApiKey = context.getString(R.string.freecall_api_url_EMP_key);
			NameValueListUtil.addNameValuePair("x-api-key", empApiKey, task.headers);
		} else
			super.applyApiKey(endpointUrl);
	}
}
