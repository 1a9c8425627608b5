/*
 * Parses a list of company group members into FileRecord objects and passes them to the
 * partner-employee screen's handler. The caller supplies the endpoint name, so the same parsing
 * serves any endpoint with this reply shape. The base request delivers the status and body to
 * onResponse. A zero code gives a list, which may be empty. Any other status, a non-zero code or a
 * parse error gives null.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.addressbook.AddressBookPartnerEmployeeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.FileRecord;
import freecall.api.FreeCallBaseRequest;

public class GroupEmployeeRequest extends FreeCallBaseRequest {


	public Context context;
	public String companyId;
	public String employeeId;
	public String companyGroupId;
	public String companyGroupName;
	public String searchName;

	/**
	 * GroupEmployeeCallback declares no methods. onResponse casts this field to
	 * AddressBookPartnerEmployeeActivity.EmployeeListHandler, so any other implementation throws
	 * ClassCastException when a response arrives.
	 */
	public GroupEmployeeCallback callback;

	public static interface GroupEmployeeCallback {
	}

	public GroupEmployeeRequest(Context context, String apiName, String companyId, String employeeId, String companyGroupId, String companyGroupName, String searchName, boolean showErrors) {
		super(context, getAddressBookApiUrl(context), apiName, showErrors);
		this.context = context;

		this.companyId = companyId;
		this.employeeId = employeeId;
		this.companyGroupId = companyGroupId;
		this.companyGroupName = companyGroupName;
		this.searchName = searchName;
	}

	@Override
	public void onResponse(Pair<Integer, String> objResponse) {

		if (callback != null) {

			ArrayList<FileRecord> data = null;

			if (objResponse != null && objResponse.first == 200) {
				try {

					String jsonString = objResponse.second;
					JSONObject jsonObject = new JSONObject(jsonString);

					String code = jsonObject.getString("code");
					// required field; throws when missing
					jsonObject.getString("message");
					String strData = jsonObject.getString("data");
					// An empty "data" string leaves jsonData null, which code "0" reads as an empty
					// list.
					JSONArray jsonData = strData != null && strData.length() > 0 ? new JSONArray(strData) : null;

					// success
					if (code.equals("0")) {
						data = new ArrayList<FileRecord>();
						if (jsonData != null && jsonData.length() > 0) {
							for (int i = 0; i < jsonData.length(); i++) {
								JSONObject info = jsonData.getJSONObject(i);

								// Each FileRecord takes ten member fields, all read with
								// getString. One missing key discards the whole list through the
								// catch.
								FileRecord record = new FileRecord(info.getString("CompanyGroupId"),
										info.getString("CompanyId"),
										info.getString("EmployeeId"),
										info.getString("EmployeeChineseName"),
										info.getString("EmployeeEnglishName"),
										info.getString("ExtensionNumber"),
										info.getString("Email"),
										info.getString("CymeRixId"),
										info.getString("DeptCode"),
										info.getString("DeptChineseName"));
								data.add(record);
							}
						}
					}

				} catch (Exception ex) {
					// A partly built list is reset, so the handler gets either a complete list or
					// null.
					data = null;
					Log.e("API_QueryCompanyGroupEmployee", ex.getLocalizedMessage(), ex);
				}
			}

			// raise the result for return
			((AddressBookPartnerEmployeeActivity.EmployeeListHandler) callback).onGroupEmployeesLoaded(context, data);
		}
	}

}
