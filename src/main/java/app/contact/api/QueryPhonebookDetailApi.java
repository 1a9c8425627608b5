/*
 * Loads one address-book entry by phonebook id from Phonebook/QueryPhonebookDetail and passes it
 * to a listener as an AddressBookContact. fetchPhonebookDetail posts company id, language and
 * phonebook id. onResponse reads the contact fields, the two group lists and the tagged attribute
 * groups from the data object, then builds the contact. A parse failure, a non-200 status or a
 * non-"0" code gives the listener null, and it is called once per reply when set.
 */
package app.contact.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.model.AddressBookContact;
import app.model.TagGroup;
import freecall.api.FreeCallBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryPhonebookDetailApi extends FreeCallBaseRequest {
    public static interface PhonebookDetailListener {
        public void onPhonebookDetailReceived(Context context, AddressBookContact result);
    }
    public PhonebookDetailListener listener;
    public Context context;

    public String companyId;
    /**
     * Sent as the Language part exactly as the caller gave it, not taken from the default locale.
     */
    public String language;
    public String phonebookId;

    public QueryPhonebookDetailApi(Context context, String companyId, String language, String phonebookId, boolean showError) {
        super(context, getAddressBookApiUrl(context), "Phonebook/QueryPhonebookDetail", showError);

        this.context = context;
        this.companyId = companyId;
        this.language = language;
        this.phonebookId = phonebookId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if(listener != null){
            AddressBookContact result = null;

            if(response != null) {
                // success=200
                if (response.first == 200) {
                    String rawJson = response.second;

                    try {
                        JSONObject json = new JSONObject(rawJson);
                        String code = json.getString("code");
                        json.getString("message");
                        // message is discarded but still required by getString. data must be the
                        // text of a JSON object.
                        String rawData = json.getString("data");

                        JSONObject jsonData = null;
                        // Empty data leaves jsonData null, so code "0" throws at the first field
                        // read and the catch reports null.
                        if (rawData != null && rawData.length() > 0)
                            jsonData = new JSONObject(rawData);

                        if (code.equals("0")) {
                            // The leading underscore keeps this apart from the companyId field,
                            // which holds the id that was sent. All seventeen keys read here are
                            // required, and one absent key drops the whole contact.
                            String _companyId = jsonData.getString("CompanyId");
                            String _phonebookId = jsonData.getString("PhonebookId");
                            String ownerCampId = jsonData.getString("OwnerCampId");
                            String nameCh = jsonData.getString("NameCh");
                            String nameEn = jsonData.getString("NameEng");
                            String company = jsonData.getString("ComName");
                            String departmentTel = jsonData.getString("ComPhone");
                            String extension = jsonData.getString("ComExtension");
                            String fax = jsonData.getString("ComFax");
                            String mobile = jsonData.getString("ComMobile");
                            String email = jsonData.getString("ComEmail");
                            String address = jsonData.getString("ComAddress");
                            String image = jsonData.getString("Photo");
                            String position = jsonData.getString("JobPosition");
                            String campId = jsonData.getString("CampId");
                            String creator = jsonData.getString("Creator");
                            String modifier = jsonData.getString("Modifier");

                            // BelongGroupId and BelongGroupName are read as two separate string
                            // arrays and kept as two lists in reply order, with no check that
                            // their lengths match.
                            JSONArray jsonGroupId = jsonData.getJSONArray("BelongGroupId");
                            ArrayList<String> groupId = null;
                            if(jsonGroupId != null){
                                groupId = new ArrayList<String>();
                                for(int i=0; i<jsonGroupId.length(); i++){
                                    groupId.add(jsonGroupId.getString(i));
                                }
                            }

                            JSONArray jsonGroupName = jsonData.getJSONArray("BelongGroupName");
                            ArrayList<String> groupName = null;
                            if(jsonGroupName != null){
                                groupName = new ArrayList<String>();
                                for(int i=0; i<jsonGroupName.length(); i++){
                                    groupName.add(jsonGroupName.getString(i));
                                }
                            }

                            // Each OtherAttribute element becomes a TagGroup built from AttCode,
                            // AttName, AttType and its AttContent strings. For example, an element
                            // with three AttContent values gives a TagGroup whose content list
                            // holds those three strings in order.
                            JSONArray jsonOtherAtt = jsonData.getJSONArray("OtherAttribute");
                            ArrayList<TagGroup> otherAtt = null;
                            if(jsonOtherAtt != null){
                                otherAtt = new ArrayList<TagGroup>();
                                for(int i=0; i<jsonOtherAtt.length(); i++){
                                    JSONObject obj = jsonOtherAtt.getJSONObject(i);
                                    // AttContent is required on every element; a missing one
                                    // aborts the whole contact, not just that attribute.
                                    JSONArray array = obj.getJSONArray("AttContent");

                                    ArrayList<String> content = new ArrayList<String>();
                                    for(int i2=0; i2<array.length(); i2++){
                                        content.add(array.getString(i2));
                                    }

                                    TagGroup item = new TagGroup(
                                            obj.getString("AttCode"),
                                            obj.getString("AttName"),
                                            obj.getString("AttType"),
                                            content
                                    );

                                    otherAtt.add(item);
                                }
                            }

                            // Built only after every list has been parsed, so result is either
                            // complete or still null.
                            result = new AddressBookContact(_companyId, _phonebookId, ownerCampId, nameCh, nameEn, company, departmentTel, extension, fax, mobile, email, address,
                                    image, position, campId, creator, modifier, groupId, groupName, otherAtt);
                        }
                    }catch(Exception e) {
                        // Reports null and returns here, so the final call below is not made a
                        // second time.
                        listener.onPhonebookDetailReceived(context, null);
                        Log.e("API_AddressBookContactDetail", e.getLocalizedMessage(), e);
                        return;
                    }
                }
            }

            listener.onPhonebookDetailReceived(context, result);
        }
    }

    public void fetchPhonebookDetail(){
        ArrayList<Pair<String,Object>> multiParts = new ArrayList<Pair<String, Object>>();
        multiParts.add(new Pair<String,Object>("CompanyId", companyId));
        multiParts.add(new Pair<String,Object>("Language", language));
        multiParts.add(new Pair<String,Object>("PhonebookId", phonebookId));

        // The loading message comes from R.string.loading_data; the reply arrives through
        // onResponse.
        sendJsonRequest(multiParts, context.getResources().getString(R.string.loading_data), null);
    }
}
