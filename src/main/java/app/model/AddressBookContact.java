/*
 * Holds one address book entry so it can be passed between Android components as a Parcelable and
 * shown in the group member pickers through the ContactItem getters. The two constructors fill
 * different subsets of the fields. The short one sets the list-row fields plus data type, emails
 * and partner group, and the long one sets the full detail; any field a constructor leaves out
 * stays null. getBelongGroupId and getOtherAttribute turn the list fields back into JSON text. The
 * parcel constructor only works if it reads the fields in exactly the order writeToParcel writes
 * them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.ContactItem;

/**
 * A personal address book entry: a row of the MyContact table / MyFriendList response, or the
 * full phonebook detail from QueryPhonebookDetail. Fields are named after the JSON keys.
 */
public class AddressBookContact implements Parcelable, ContactItem {
    /**
     * Fields are public and may be set directly, so any of them can be null, including the lists.
     */
    public String companyId;
    public String phonebookId;
    public String ownerCampId;
    public String nameCh;
    public String nameEng;
    public String comName;
    public String comPhone;
    public String comExtension;
    public String comFax;
    public String comMobile;
    public String comEmail;
    public String comAddress;
    public String photo;
    /** JobPosition */
    public String jobName;
    /** CampId: the CymeRix account of the contact. */
    public String campId;
    public String creator;
    public String modifier;
    /** BelongGroupId */
    public ArrayList<String> groupIds;
    /** BelongGroupName: names of the groups the entry belongs to. */
    public ArrayList<String> groups;
    /** OtherAttribute */
    public ArrayList<TagGroup> otherAttributes;
    /** DataType: "E" employee, "F" friend, "P" personal phonebook entry. */
    public String dataType;
    /**
     * Of the constructors, only the short one and the parcel constructor set emails and
     * partnerGroupId; the long one leaves them null.
     */
    public ArrayList<String> emails;
    public String partnerGroupId;

    public AddressBookContact() {
    }

    /**
     * Short form for list rows: ownerCampId, the phone fields, photo, groups and attributes stay
     * null. The emails list is stored by reference, not copied.
     */
    public AddressBookContact(String companyId, String phonebookId, String nameCh, String nameEng,
                              String comName, String campId, String dataType, ArrayList<String> emails,
                              String partnerGroupId) {
        this.companyId = companyId;
        this.phonebookId = phonebookId;
        this.nameCh = nameCh;
        this.nameEng = nameEng;
        this.comName = comName;
        this.campId = campId;
        this.dataType = dataType;
        this.emails = emails;
        this.partnerGroupId = partnerGroupId;
    }

    /**
     * Full detail form: dataType, emails and partnerGroupId stay null. The three lists are kept by
     * reference, so later changes to them by the caller show here.
     */
    public AddressBookContact(String companyId, String phonebookId, String ownerCampId, String nameCh,
                              String nameEng, String comName, String comPhone, String comExtension,
                              String comFax, String comMobile, String comEmail, String comAddress,
                              String photo, String jobName, String campId, String creator,
                              String modifier, ArrayList<String> groupIds, ArrayList<String> groups,
                              ArrayList<TagGroup> otherAttributes) {
        this.companyId = companyId;
        this.phonebookId = phonebookId;
        this.ownerCampId = ownerCampId;
        this.nameCh = nameCh;
        this.nameEng = nameEng;
        this.comName = comName;
        this.comPhone = comPhone;
        this.comExtension = comExtension;
        this.comFax = comFax;
        this.comMobile = comMobile;
        this.comEmail = comEmail;
        this.comAddress = comAddress;
        this.photo = photo;
        this.jobName = jobName;
        this.campId = campId;
        this.creator = creator;
        this.modifier = modifier;
        this.groupIds = groupIds;
        this.groups = groups;
        this.otherAttributes = otherAttributes;
    }

    /**
     * The group ids as a JSON array text, "[]" when there are none.
     */
    public String getBelongGroupId() {
        JSONArray array = new JSONArray();
        // A null list gives "[]", the same as an empty one. Otherwise ids keep their list order,
        // so ["g1","g2"] gives the text ["g1","g2"].
        if (groupIds != null) {
            for (String id : groupIds) {
                array.put(id);
            }
        }
        return array.toString();
    }

    /**
     * The other attributes in the OtherAttribute JSON form that QueryPhonebookDetailApi reads:
     * AttCode, AttType, AttName and the AttContent array.
     */
    public String getOtherAttribute() {
        JSONArray array = new JSONArray();
        if (otherAttributes != null) {
            for (TagGroup group : otherAttributes) {
                JSONObject item = new JSONObject();
                try {
                    item.put("AttCode", group.groupId);
                    item.put("AttType", group.groupType);
                    item.put("AttName", group.groupName);
                    // Null tags become an empty array, so every item has an AttContent array and
                    // readers need not check for a missing key.
                    item.put("AttContent", new JSONArray(group.tags == null ? new ArrayList<String>() : group.tags));
                } catch (JSONException e) {
                    // An attribute that fails to build is left out and the rest are still
                    // returned, so one bad entry never loses the whole list.
                    continue;
                }
                array.put(item);
            }
        }
        return array.toString();
    }

    /**
     * Reads each value in the same position writeToParcel wrote it. A new field must be added at
     * the same place in both methods, or every later value shifts into the wrong field.
     */
    protected AddressBookContact(Parcel in) {
        companyId = in.readString();
        phonebookId = in.readString();
        ownerCampId = in.readString();
        nameCh = in.readString();
        nameEng = in.readString();
        comName = in.readString();
        comPhone = in.readString();
        comExtension = in.readString();
        comFax = in.readString();
        comMobile = in.readString();
        comEmail = in.readString();
        comAddress = in.readString();
        photo = in.readString();
        jobName = in.readString();
        campId = in.readString();
        creator = in.readString();
        modifier = in.readString();
        // createStringArrayList gives null back for a list written as null, so null lists stay
        // null after the round trip.
        groupIds = in.createStringArrayList();
        groups = in.createStringArrayList();
        // TagGroup must supply its own CREATOR; this pairs with writeTypedList below, and the two
        // must stay matched.
        otherAttributes = in.createTypedArrayList(TagGroup.CREATOR);
        dataType = in.readString();
        emails = in.createStringArrayList();
        partnerGroupId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companyId);
        dest.writeString(phonebookId);
        dest.writeString(ownerCampId);
        dest.writeString(nameCh);
        dest.writeString(nameEng);
        dest.writeString(comName);
        dest.writeString(comPhone);
        dest.writeString(comExtension);
        dest.writeString(comFax);
        dest.writeString(comMobile);
        dest.writeString(comEmail);
        dest.writeString(comAddress);
        dest.writeString(photo);
        dest.writeString(jobName);
        dest.writeString(campId);
        dest.writeString(creator);
        dest.writeString(modifier);
        dest.writeStringList(groupIds);
        dest.writeStringList(groups);
        // Written in the same position the parcel constructor reads it with TagGroup.CREATOR.
        dest.writeTypedList(otherAttributes);
        dest.writeString(dataType);
        dest.writeStringList(emails);
        dest.writeString(partnerGroupId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild entries from a parcel; newArray backs
     * typed array reads.
     */
    public static final Creator<AddressBookContact> CREATOR = new Creator<AddressBookContact>() {
        @Override
        public AddressBookContact createFromParcel(Parcel in) {
            return new AddressBookContact(in);
        }

        @Override
        public AddressBookContact[] newArray(int size) {
            return new AddressBookContact[size];
        }
    };

    /*
     * ContactItem, for the group member pickers: laid out as UserProfile2 does, so a member made
     * from either (UserInfo(ContactItem)) carries the same fields: title the data type, mobile the
     * company id, city the CAMP account, fax the partner group, id the phonebook id.
     */

    @Override
    public String getId() {
        return phonebookId;
    }

    @Override
    public String getSurname() {
        // Surname carries the Chinese name and display name the English one; getDisplayInfo below
        // also returns the Chinese name.
        return nameCh;
    }

    @Override
    public String getDisplayName() {
        return nameEng;
    }

    @Override
    public String getNickname() {
        // Address book entries have no nickname and are never marked verified (see isVerified), so
        // pickers get null and false.
        return null;
    }

    @Override
    public String getAddress() {
        return comAddress;
    }

    @Override
    public String getCity() {
        return campId;
    }

    @Override
    public String getTitle() {
        return dataType;
    }

    @Override
    public String getMobile() {
        return companyId;
    }

    @Override
    public String getEmail() {
        return comEmail;
    }

    @Override
    public String getFax() {
        return partnerGroupId;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public String getDepartment() {
        // The company name is reported as the department.
        return comName;
    }

    @Override
    public String getDisplayInfo() {
        return nameCh;
    }
}
