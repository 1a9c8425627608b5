/*
 * Stores and reads contact, employee, account, call, phonebook and rule rows in one SQLite table
 * per instance, picked by the numeric type given to the constructor (1 to 10; any other value
 * falls back to callHistory). Writers copy model objects field by field into ContentValues and
 * pass them to the inherited insert, bulkInsert, update and delete. Most readers run the inherited
 * query and copy each cursor column back into a model object. The caller must match each method to
 * the table type: insertList switches on m_nTableType and casts its elements to that type's model,
 * and the employee readers expect the employee columns. Employee rows reuse four columns for
 * nickname, status, extension list and SIP account, and every method that touches those columns
 * uses the same mapping.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.addressbook.ui.ContentValuesFactory;
import app.addressbook.ui.CursorHelper;
import app.chat.db.ContentValuesUtil;
import app.database.DatabaseOpener;
import app.model.AddressBookContact;
import app.model.CallRecord;
import app.model.CompanyInfo;
import app.model.CompanyPhoneRule;
import app.model.PhoneRule;
import app.model.UserProfile2;
import app.model.CompanySide;
import app.model.ContactRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Access to the contact related tables; the table is chosen by the type given to the constructor.
 */
public class ContactTable extends DatabaseOpener
{

	/**
	 * Maps the type code to its table name. Zero, negative numbers and anything above 10 all go to
	 * callHistory. The first assignment is always replaced inside the switch, so only the cases
	 * decide the result. For example, type 7 gives pushId and type 11 gives callHistory.
	 */
	private static String tableNameFor(int type)
	{
		String tableName = "callHistory";
		switch (type) {
		case 1:
			tableName = "companyRuleBase";
			break;
		case 2:
			tableName = "sideInfo";
			break;
		case 3:
			tableName = "employee";
			break;
		case 4:
			tableName = "employeeOffline";
			break;
		case 5:
			tableName = "locationBase";
			break;
		case 6:
			tableName = "MyContact";
			break;
		case 7:
			tableName = "pushId";
			break;
		case 8:
			tableName = "ruleBase";
			break;
		case 9:
			tableName = "sipInfo";
			break;
		case 10:
			tableName = "whoBlackList";
			break;
		default:
			tableName = "callHistory";
			break;
		}

		return tableName;
	}

	/**
	 * The type code passed to the constructor. insertList and updateContactInfo branch on it, so
	 * it always matches the table name handed to the superclass.
	 */
	public final int m_nTableType;

	public ContactTable(Context context,int type)
	{
		// The name comes from a static helper because no instance method can run before the super
		// call. The same type is then kept for later branching.
		super(context, tableNameFor(type));
		m_nTableType = type;
	}

	

	/**
	 * Copies the cursor's current row into a new CallRecord. The caller must have moved the cursor
	 * onto a row and keeps ownership of it; this method neither moves nor closes it. Each column
	 * is found with getColumnIndexOrThrow, so a cursor missing any of the sixteen call columns
	 * throws IllegalArgumentException instead of returning a partly filled record.
	 */
	public static CallRecord cursorToCallRecord(Cursor cursor)
	{
		CallRecord record = new CallRecord();

		int colIndex;
		String userCampId;
		String companyId;
		String sideCode;
		String employeeId;
		String chineseName;
		String englishName;
		String dialNumber;
		String dialledDate;
		String dataType;
		
		String dialType;
		String directionType;
		String receiveType;
		String costType;
		String receiverId;
		String receiverCompanyId;
		String displayName;

		colIndex = cursor.getColumnIndexOrThrow("userCampId");
		userCampId = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("companyId");
		companyId = cursor.getString(colIndex);

		// The companyCode column is read into sideCode and ends up in record.companyCode.
		colIndex = cursor.getColumnIndexOrThrow("companyCode");
		sideCode = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("employeeId");
		employeeId = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("chineseName");
		chineseName = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("englishName");
		englishName = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("dialNumber");
		dialNumber = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("dialledDate");
		dialledDate = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("dataType");
		dataType = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("dialtype");
		dialType = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("directiontype");
		directionType = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("receivetype");
		receiveType = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("costtype");
		costType = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("receiverid");
		receiverId = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("receivercompanyid");
		receiverCompanyId = cursor.getString(colIndex);
		
		colIndex = cursor.getColumnIndexOrThrow("displayName");
		displayName = cursor.getString(colIndex);
		
		record.userCampId = userCampId;
		record.companyId = companyId;
		record.companyCode = sideCode;
		record.employeeId = employeeId;
		record.chineseName = chineseName;
		record.englishName = englishName;
		record.dialNumber = dialNumber;
		record.dialledDate = dialledDate;
		record.dataType = dataType;
		
		record.dialType = dialType;
		
		// Direction, receive and cost types go through the record's setters instead of direct
		// assignment. insertCallRecord later reads the same three values from the directionType,
		// receiveType and costType fields.
		record.setDirectionType(directionType);
		record.setReceiveType(receiveType);
		record.setCostType(costType);
		record.receiverId = receiverId;
		record.receiverCompanyId = receiverCompanyId;
		
		record.displayName = displayName;

		return record;
	}

	/**
	 * Writes one call row with the same sixteen columns that cursorToCallRecord reads, so a record
	 * can be written and read back column for column. Returns whatever the inherited insert
	 * returns.
	 */
	public int insertCallRecord(CallRecord item)
	{

		ContentValues values = new ContentValues();
		values.put("userCampId", item.userCampId);
		values.put("companyId", item.companyId);
		values.put("companyCode", item.companyCode);
		values.put("employeeId", item.employeeId);
		values.put("chineseName", item.chineseName);
		values.put("englishName", item.englishName);
		values.put("dialNumber", item.dialNumber);
		values.put("dialledDate", item.dialledDate);
		values.put("dataType", item.dataType);
		
		values.put("dialtype", item.dialType);
		
		values.put("directiontype", item.directionType);
		values.put("receivetype", item.receiveType);
		values.put("costtype", item.costType);
		values.put("receiverid", item.receiverId);
		values.put("receivercompanyid", item.receiverCompanyId);
		values.put("displayName", item.displayName);

		return insert(values);
	}

	/**
	 * Rewrites the profile columns of each row whose accountId equals user.accountId and returns
	 * the update result. A null user or a null accountId returns 0 without touching the table.
	 * accountId and parentLevel are not among the values, so the key and the tree position of the
	 * matched rows stay as they were.
	 */
	public int updateByAccountId(UserProfile2 user)
	{
		if (user != null) {
			if (user.accountId != null) {
				ContentValues values = new ContentValues();
				values.put("companyId", user.companyId);
				values.put("companyName", user.companyName);
				values.put("siteCode", user.siteCode);
				values.put("employeeId", user.employeeId);

				values.put("chineseName", user.chineseName);
				values.put("englishName", user.englishName);

				values.put("entGroupName", user.entGroupName);

				values.put("groupCod", user.groupCod);
				values.put("groupName", user.groupName);

				values.put("email", user.email);
				values.put("extensionNo", user.extensionNo);
				values.put("mvpn", user.mvpn);
				values.put("phone", user.phone);
				values.put("other1", user.other1);
				values.put("other2", user.other2);
				values.put("other3", user.other3);
				values.put("personalImageUrl", user.personalImageUrl);
				values.put("inContactList", user.inContactList);
				values.put("searchName", user.searchName);
				values.put("JobName", user.jobName);
				values.put("DataType", user.dataType);
				values.put("contactInfoString", user.contactInfoString);

				values.put("scmOpenFlag", user.scmOpenFlag);
				values.put("designOpenFlag", user.designOpenFlag);
				values.put("sipAlias", user.sipAlias);
				values.put("dScmOpenFlag", user.dScmOpenFlag);
				values.put("dDesignOpenFlag", user.dDesignOpenFlag);
				values.put("companyPhone", user.companyPhone);
				
				// These four columns are reused for profile fields: agentCymeRixId holds the
				// nickname, agentName the status, extensionNoInfo the extension list and
				// departmentCombineData sipAccount. The readers rely on this mapping.
				values.put("agentCymeRixId", user.getNicknameOrEmpty()); 
				values.put("agentName", user.getStatusOrEmpty());
				values.put("extensionNoInfo", user.extensionNosJson);
				values.put("departmentCombineData", user.sipAccount);

				// accountId is compared here as stored, without the LOWER() that getAccount and
				// updateAccountInfo apply.
				return update(values, "accountId=?", new String[] { user.accountId });
			}
		}

		return 0;
	}

	/**
	 * Replaces only contactInfoString on rows whose accountId matches. Returns the update result,
	 * or 0 when accountId is null. Type 3 and every other type run the same steps, so the table
	 * type does not change the outcome.
	 */
	public int updateContactInfo(String accountId, String contactInfo)
	{
		int result = 0;
		switch (m_nTableType) {
		case 3:
			if (accountId != null) {
				ContentValues values = ContentValuesUtil.createValues(
						"contactInfoString",
						contactInfo);

				result = update(values, "accountId=?", new String[] { accountId });
			}

			break;
		default:
			if (accountId != null) {
				ContentValues values = ContentValuesUtil.createValues(
						"contactInfoString",
						contactInfo);

				result = update(values, "accountId=?", new String[] { accountId });
			}

			break;
		}
		return result;
	}

	public int updateByEmployeeAndParentLevel(UserProfile2 user, String level)
	{
		if (user != null) {

			// level is written into the caller's object before the employeeId check, so the object
			// changes even when the method returns 0 without updating.
			user.parentLevel = level;

			// Rows are keyed by employeeId plus parentLevel, so an employee listed under several
			// parents is changed only under the given level. A null user or a null employeeId
			// returns 0.
			if (user.employeeId != null) {
				ContentValues values = new ContentValues();
				values.put("companyId", user.companyId);
				values.put("companyName", user.companyName);
				values.put("siteCode", user.siteCode);
				values.put("accountId", user.accountId);

				values.put("chineseName", user.chineseName);
				values.put("englishName", user.englishName);

				values.put("entGroupName", user.entGroupName);

				values.put("groupCod", user.groupCod);
				values.put("groupName", user.groupName);

				values.put("email", user.email);
				values.put("extensionNo", user.extensionNo);
				values.put("mvpn", user.mvpn);
				values.put("phone", user.phone);
				values.put("other1", user.other1);
				values.put("other2", user.other2);
				values.put("other3", user.other3);
				values.put("personalImageUrl", user.personalImageUrl);
				values.put("inContactList", user.inContactList);
				values.put("searchName", user.searchName);
				values.put("JobName", user.jobName);
				values.put("DataType", user.dataType);
				values.put("contactInfoString", user.contactInfoString);
				values.put("parentLevel", user.parentLevel);

				values.put("scmOpenFlag", user.scmOpenFlag);
				values.put("designOpenFlag", user.designOpenFlag);
				values.put("sipAlias", user.sipAlias);
				values.put("dScmOpenFlag", user.dScmOpenFlag);
				values.put("dDesignOpenFlag", user.dDesignOpenFlag);
				values.put("companyPhone", user.companyPhone);
				
				values.put("agentCymeRixId", user.getNicknameOrEmpty()); 
				values.put("agentName", user.getStatusOrEmpty());
				values.put("extensionNoInfo", user.extensionNosJson);
				values.put("departmentCombineData", user.sipAccount);

				// Both key values come from user. parentLevel is also among the new values, so the
				// row keeps the level it was matched on.
				return update(values, "employeeId=? AND parentLevel=?",
						new String[] { user.employeeId, user.parentLevel });
			}
		}

		return 0;
	}

	/**
	 * Builds one ContentValues per employee and writes them all with a single bulkInsert,
	 * returning its result. An empty list returns 0 without touching the table. A null list throws
	 * NullPointerException at size(). Nothing is deleted first, so the rows are added to whatever
	 * the table already holds.
	 */
	public int insertEmployees(ArrayList<UserProfile2> employees, String parentLevel)
	{

		int count = employees.size();

		if (count > 0) {
			ContentValues[] values = new ContentValues[count];

			for (int i = 0; i < count; i++) {
				ContentValues value = new ContentValues();

				UserProfile2 user = employees.get(i);

				// A non-null parentLevel overwrites each user's own level, in the caller's objects
				// as well. Passing null keeps the level each user already has.
				if (parentLevel != null) {
					user.parentLevel = parentLevel;
				}

				value.put("companyId", user.companyId);
				value.put("companyName", user.companyName);
				value.put("siteCode", user.siteCode);
				value.put("accountId", user.accountId);
				value.put("employeeId", user.employeeId);

				value.put("chineseName", user.chineseName);
				value.put("englishName", user.englishName);

				value.put("entGroupName", user.entGroupName);

				value.put("groupCod", user.groupCod);
				value.put("groupName", user.groupName);

				value.put("email", user.email);
				value.put("extensionNo", user.extensionNo);
				value.put("mvpn", user.mvpn);
				value.put("phone", user.phone);
				value.put("other1", user.other1);
				value.put("other2", user.other2);
				value.put("other3", user.other3);
				value.put("personalImageUrl", user.personalImageUrl);
				value.put("inContactList", user.inContactList);
				value.put("searchName", user.searchName);
				value.put("JobName", user.jobName);
				value.put("DataType", user.dataType);
				value.put("contactInfoString", user.contactInfoString);
				value.put("parentLevel", user.parentLevel);

				value.put("scmOpenFlag", user.scmOpenFlag);
				value.put("designOpenFlag", user.designOpenFlag);
				value.put("sipAlias", user.sipAlias);
				value.put("dScmOpenFlag", user.dScmOpenFlag);
				value.put("dDesignOpenFlag", user.dDesignOpenFlag);
				value.put("companyPhone", user.companyPhone);
				
				value.put("agentCymeRixId", user.getNicknameOrEmpty()); 
				value.put("agentName", user.getStatusOrEmpty());
				value.put("extensionNoInfo", user.extensionNosJson);
				value.put("departmentCombineData", user.sipAccount);

				values[i] = value;
			}

			// insert a series of employee to db
			int result = bulkInsert(values);
			return result;
		}

		return 0;
	}

	/**
	 * Single-row version of insertEmployees, with one difference: parentLevel is always assigned.
	 * A null argument therefore stores a null level instead of keeping the user's own. Returns 0
	 * for a null user, otherwise the insert result.
	 */
	public int insertEmployee(UserProfile2 user, String parentLevel)
	{

		if (user != null) {
			user.parentLevel = parentLevel;

			ContentValues value = new ContentValues();
			value.put("companyId", user.companyId);
			value.put("companyName", user.companyName);
			value.put("siteCode", user.siteCode);
			value.put("accountId", user.accountId);
			value.put("employeeId", user.employeeId);

			value.put("chineseName", user.chineseName);
			value.put("englishName", user.englishName);

			value.put("entGroupName", user.entGroupName);

			value.put("groupCod", user.groupCod);
			value.put("groupName", user.groupName);

			value.put("email", user.email);
			value.put("extensionNo", user.extensionNo);
			value.put("mvpn", user.mvpn);
			value.put("phone", user.phone);
			value.put("other1", user.other1);
			value.put("other2", user.other2);
			value.put("other3", user.other3);
			value.put("personalImageUrl", user.personalImageUrl);
			value.put("inContactList", user.inContactList);
			value.put("searchName", user.searchName);
			value.put("JobName", user.jobName);
			value.put("DataType", user.dataType);
			value.put("contactInfoString", user.contactInfoString);
			value.put("parentLevel", user.parentLevel);

			value.put("scmOpenFlag", user.scmOpenFlag);
			value.put("designOpenFlag", user.designOpenFlag);
			value.put("sipAlias", user.sipAlias);
			value.put("dScmOpenFlag", user.dScmOpenFlag);
			value.put("dDesignOpenFlag", user.dDesignOpenFlag);
			value.put("companyPhone", user.companyPhone);
			
			value.put("agentCymeRixId", user.getNicknameOrEmpty()); 
			value.put("agentName", user.getStatusOrEmpty());
			value.put("extensionNoInfo", user.extensionNosJson);
			value.put("departmentCombineData", user.sipAccount);

			// insert a single employee to db
			return insert(value);
		}

		return 0;
	}

	/**
	 * Wraps one account in a list and sends it through insertList, so the account columns are
	 * written only when the table type is 9, whose branch casts elements to ContactRecord. Under
	 * any other type the element is cast to that type's model class instead. Returns 0 for a null
	 * item.
	 */
	public int insertAccount(ContactRecord item)
	{
		int result = 0;
		if (item == null) {
			return result;
		}
		ArrayList<ContactRecord> list = new ArrayList<ContactRecord>();
		list.add(item);
		result = insertList(list);
		return result;
	}
	
	/**
	 * Writes a whole list with one bulkInsert; m_nTableType picks the element class and columns.
	 * Type 5 takes CompanyInfo, 8 PhoneRule, 1 CompanyPhoneRule, 2 CompanySide, 9 ContactRecord,
	 * and every other type UserProfile2. The list is raw, so each branch casts its elements, and
	 * one element of the wrong class throws ClassCastException. Type 2 and the default branch
	 * delete every row first; the other branches only append. Returns the bulkInsert result, or 0
	 * when nothing was written.
	 */
	public int insertList(ArrayList list)
	{
		int result = 0;
        int count = 0;
		ContentValues[] values;
		switch (m_nTableType) {
		// Company rows, one per CompanyInfo. A null or empty list leaves result at 0 and the table
		// unchanged.
		case 5:
			
			count = list == null ? 0 : list.size();
            if (0 < count) {
				values = new ContentValues[count];
                for (int i = 0; i < count; i++) {
					ContentValues item = new ContentValues();
					CompanyInfo info = (CompanyInfo)list.get(i);
					item.put("companyId", info.companyId);
					item.put("companyCode", info.companyCode);
					item.put("companyName", info.companyName);
					item.put("siteCode", info.siteCode);
					item.put("country", info.country);
					item.put("area", info.area);
					item.put("inCompany", info.inCompany);
					item.put("longitude", info.longitude);
					item.put("latitude", info.latitude);
					item.put("scope", info.scope);
					item.put("companyPhone", info.companyPhone);
                    values[i] = item;
				}

				result = bulkInsert(values);
			}
           
			break;
		// Phone rule rows. Columns with the s_ prefix take the fields that start with s, and
		// columns with the t_ prefix take the fields that start with t.
		case 8:

			count = list == null ? 0 : list.size();
			if (count > 0) {
				values = new ContentValues[count];
				for (int i = 0; i < count; i++) {
					ContentValues value = new ContentValues();
					PhoneRule phoneRule = (PhoneRule)list.get(i);
					value.put("companyid", phoneRule.companyId);
					value.put("s_companyCode", phoneRule.sCompanyCode);
					value.put("s_inCompany", phoneRule.sInCompany);
					value.put("s_sipCode", phoneRule.sSipCode);
					value.put("s_sipLocation", phoneRule.sSipLocation);
					value.put("t_phoneType", phoneRule.tPhoneType);
					value.put("t_companyCode", phoneRule.tCompanyCode);
					value.put("t_prefix", phoneRule.tPrefix);
					value.put("t_sipCode", phoneRule.tSipCode);
					value.put("t_sipLocation", phoneRule.tSipLocation);

					values[i] = value;
				}

				// insert a series of phone rules to db
				result = bulkInsert(values);
			}

		    break;
		// Company phone rule rows. Like types 5 and 8, this branch appends without clearing the
		// table.
		case 1:

			count = list == null ? 0 : list.size();

			if (count > 0) {
				values = new ContentValues[count];

				for (int i = 0; i < count; i++) {
					ContentValues value = new ContentValues();
					CompanyPhoneRule item = (CompanyPhoneRule) list.get(i);

					value.put("s_companyId", item.sCompanyId);
					value.put("s_companyCode", item.sCompanyCode);
					value.put("t_companyId", item.tCompanyId);
					value.put("t_companyCode", item.tCompanyCode);
					value.put("t_companyPhone", item.tCompanyPhone);

					values[i] = value;
				}

				// insert a series of company phone rules to db
				result = bulkInsert(values);
			}

			break;
		case 2:

			// A null list leaves the table untouched. An empty but non-null list still wipes it,
			// inserts nothing and returns 0.
			if (list != null) {
				// The table is cleared before the values are built, so if the loop below throws,
				// the table is left empty.
				delete(null, null);
				count = list.size();

				if (count > 0) {
					values = new ContentValues[count];
					for (int i = 0; i < count; i++) {
						ContentValues value = new ContentValues();
						CompanySide side = (CompanySide) list.get(i);
						value.put("companyId", side.companyId);
						value.put("plant", side.plant);
						value.put("sideCode", side.sideCode);
						value.put("mvpnCode", side.mvpnCode);
						value.put("extensionLength", side.extensionLength);
						value.put("replaceData", side.replaceData);
						value.put("outLinePrefixCode", side.outLinePrefixCode);
						value.put("globalLinePrefixCode", side.globalLinePrefixCode);

						values[i] = value;
					}

					result = bulkInsert(values);
				}
			}

			break;
		// Account rows. The list is appended without clearing, so an account already stored gets a
		// second row unless the schema prevents it.
		case 9:
			
			count = list == null ? 0 : list.size();
            if (count > 0) {
				values = new ContentValues[count];
                for (int i = 0; i < count; i++) {
					ContentValues value = new ContentValues();
					ContactRecord contactRec = (ContactRecord) list.get(i);

					value.put("accountId", contactRec.accountId);
					value.put("aliasAccount", contactRec.aliasAccount);
					// Booleans are stored as text flags. canReceiveExtFree, canUseVOIP,
					// isRegisterApp and isEffectiveAccount use "1" and "0"; the two PBX columns
					// use "Y" and "N". cursorToAccount and updateAccountInfo use exactly these
					// strings. For example, canCallFromPbx true and canUseVoip false store "Y" and
					// "0".
					value.put("canReceiveExtFree",
							contactRec.canReceiveExtFree ? "1" : "0");
					value.put("companyId", contactRec.companyId);
					value.put("companypbxcode", contactRec.companyPbxCode);
					value.put("freeCallAccount", contactRec.freeCallAccount);
					value.put("isCanCallFromPBX", contactRec.canCallFromPbx ? "Y" : "N");
					value.put("isHaveSettingPBX", contactRec.haveSettingPbx ? "Y" : "N");
					value.put("sideCode", contactRec.sideCode);
					value.put("sideCodeMVPN", contactRec.sideCodeMvpn);
					value.put("canUseVOIP", contactRec.canUseVoip ? "1" : "0");
					value.put("isRegisterApp", contactRec.registeredApp ? "1" : "0");
					value.put("isEffectiveAccount", contactRec.effectiveAccount ? "1" : "0");

					values[i] = value;
				}

				// insert a series of accounts to db
				result = bulkInsert(values);
			}
			
				break;
		// Types 0, 3, 4, 6, 7 and 10, and any code not listed above, land here. After clearing the
		// table, only companyId, accountId and extensionNo are stored from each UserProfile2.
		default:
			
			if (list != null) {
				delete(null, null);
				count = list.size();
				if (count > 0) {
					values = new ContentValues[count];
					for (int i = 0; i < count; i++) {
						ContentValues value = new ContentValues();
						UserProfile2 user = (UserProfile2) list.get(i);
						value.put("companyId", user.companyId);
						value.put("accountId", user.accountId);

						value.put("extensionNo", user.extensionNo);

						values[i] = value;
					}

					result = bulkInsert(values);
				}
			}

		break;
		}
		return result;
		
	}

	/**
	 * Updates every employee that has an account id and returns how many were updated.
	 */
	public int updateEmployeeList(ArrayList<UserProfile2> employees)
	{

		// Issues one update per user, keyed on accountId, and skips null users and users with a
		// null or empty accountId. result counts the updates issued, not the rows changed, so a
		// user whose accountId matches no row still adds 1. For example, [u1 with an id, null, u3
		// with ""] returns 1. A null list returns 0.
		int result = 0;
		if (employees == null) {
			return result;
		}
		int count = employees.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				UserProfile2 user = employees.get(i);
				if (user != null) {
					if (user.accountId != null && user.accountId.length() > 0) {
						ContentValues values = new ContentValues();
						values.put("companyId", user.companyId);
						values.put("companyName", user.companyName);
						values.put("siteCode", user.siteCode);
						values.put("employeeId", user.employeeId);

						values.put("chineseName", user.chineseName);
						values.put("englishName", user.englishName);

						values.put("entGroupName", user.entGroupName);

						values.put("groupCod", user.groupCod);
						values.put("groupName", user.groupName);

						values.put("email", user.email);
						values.put("extensionNo", user.extensionNo);
						values.put("mvpn", user.mvpn);
						values.put("phone", user.phone);
						values.put("other1", user.other1);
						values.put("other2", user.other2);
						values.put("other3", user.other3);
						values.put("personalImageUrl", user.personalImageUrl);
						values.put("inContactList", user.inContactList);
						values.put("searchName", user.searchName);
						values.put("JobName", user.jobName);
						values.put("DataType", user.dataType);
						values.put("contactInfoString", user.contactInfoString);

						values.put("scmOpenFlag", user.scmOpenFlag);
						values.put("designOpenFlag", user.designOpenFlag);
						values.put("sipAlias", user.sipAlias);
						values.put("dScmOpenFlag", user.dScmOpenFlag);
						values.put("dDesignOpenFlag", user.dDesignOpenFlag);
						values.put("companyPhone", user.companyPhone);
						
						values.put("agentCymeRixId", user.getNicknameOrEmpty()); 
						values.put("agentName", user.getStatusOrEmpty());
						values.put("extensionNoInfo", user.extensionNosJson);
						values.put("departmentCombineData", user.sipAccount);

						update(values, "accountId=?", new String[] { user.accountId });
						result++;
					}
				}
			}

		}

		return result;
	}

	/**
	 * Counts the matching rows with DatabaseUtils.queryNumEntries on a readable database and calls
	 * delete only when at least one row matches; otherwise it returns 0. The same selection and
	 * arguments go to both calls. dbHelper and tableName are inherited, and the cast requires
	 * dbHelper to be a UserDatabaseHelper.
	 */
	public int deleteWhenPresent(String selection, String[] selectionArgs)
	{
		SQLiteDatabase db;
		long count;
		int result = 0;
	
		db = ((UserDatabaseHelper) dbHelper).getReadableDatabase();
	
		count = DatabaseUtils.queryNumEntries(db, tableName,
				selection, selectionArgs);
		
		if (count > 0) {
			result = delete(selection, selectionArgs);
		}

		return result;
	}

	/**
	 * Returns the profile from the first row whose employeeId equals the argument, or null when
	 * the id is null or no row matches. The cursor is closed here after reading. This row's
	 * parentLevel column is not read, and the constructor form used takes no level.
	 */
	public UserProfile2 getEmployeeById(String employeeId)
	{
		UserProfile2 user = null;

		if (employeeId != null) {
			String selection = "employeeId =?";
			String[] selectionArgs = new String[] { employeeId };
			Cursor cursor = query(null, selection, selectionArgs, null);

			if (cursor != null) {
				int count = cursor.getCount();

				if (count > 0) {
					cursor.moveToFirst();
					String companyId;
					String companyName;
					String siteCode;
					String accountId;
					String employeeId1;
					String chineseName;
					String englishName;
					String entGroupName;
					String groupCod;
					String groupName;
					String email;
					String extensionNo;
					String mvpn;
					String phone;
					String other1;
					String other2;
					String other3;
					String personalImageUrl;
					String personalImageDir;
					String inContactList;
					String searchName;
					String jobName;
					String dataType;
					String contactInfoString;
					String scmOpenFlag;
					String designOpenFlag;
					String sipAlias;
					String dScmOpenFlag;
					String dDesignOpenFlag;
					String companyPhone;
					String agentCymeRixId; 
			        String agentName;
			        String extensionNoInfo;
			        String departmentCombineData;
					int colIndex;

					colIndex = cursor.getColumnIndexOrThrow("companyId");
					// companyId is read through CursorHelper.getStringColumn; every other column
					// is read directly with getString.
					companyId = CursorHelper.getStringColumn(cursor,"companyId");

					colIndex = cursor.getColumnIndexOrThrow("companyName");
					companyName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("siteCode");
					siteCode = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("accountId");
					accountId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("employeeId");
					employeeId1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("chineseName");
					chineseName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("englishName");
					englishName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("entGroupName");
					entGroupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupCod");
					groupCod = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupName");
					groupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("email");
					email = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("extensionNo");
					extensionNo = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("mvpn");
					mvpn = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("phone");
					phone = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other1");
					other1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other2");
					other2 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other3");
					other3 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("personalImageUrl");
					personalImageUrl = cursor.getString(colIndex);

					// None of the writers in this class set personalImageDir, so its value here
					// depends only on what the row already holds.
					colIndex = cursor.getColumnIndexOrThrow("personalImageDir");
					personalImageDir = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("inContactList");
					inContactList = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("searchName");
					searchName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("JobName");
					jobName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("DataType");
					dataType = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("contactInfoString");
					contactInfoString = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("scmOpenFlag");
					scmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("designOpenFlag");
					designOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("sipAlias");
					sipAlias = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dScmOpenFlag");
					dScmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dDesignOpenFlag");
					dDesignOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("companyPhone");
					companyPhone = cursor.getString(colIndex);
					
					colIndex = cursor.getColumnIndexOrThrow("agentCymeRixId");
					agentCymeRixId = cursor.getString(colIndex);
					colIndex = cursor.getColumnIndexOrThrow("agentName");
                    agentName = cursor.getString(colIndex);
              	  	colIndex = cursor.getColumnIndexOrThrow("extensionNoInfo");
              	  	extensionNoInfo = cursor.getString(colIndex);
              	  	colIndex = cursor.getColumnIndexOrThrow("departmentCombineData");
              	  	departmentCombineData = cursor.getString(colIndex);
              	  	
              	  	user = new UserProfile2(companyId, companyName, siteCode,
              	  	                        accountId, employeeId1, chineseName, 
              	  	                        englishName, entGroupName, groupCod, 
              	  	                        groupName, email, extensionNo, mvpn, 
              	  	                        phone, other1, other2, other3, 
              	  	                        personalImageUrl, personalImageDir, 
              	  	                        inContactList, searchName, jobName, 
              	  	                        dataType, contactInfoString, scmOpenFlag, 
              	  	                        designOpenFlag, sipAlias, dScmOpenFlag, 
              	  	                        dDesignOpenFlag, companyPhone);
              	  	
              	  	// The four extra columns map back as agentCymeRixId to nickname, agentName to
              	  	// statusMessage, extensionNoInfo to extensionNosJson and departmentCombineData
              	  	// to sipAccount. The writers use the same mapping.
              	  	user.nickname = agentCymeRixId;
                    user.statusMessage = agentName;
                    user.extensionNosJson = extensionNoInfo;
                    user.sipAccount = departmentCombineData;
				}
				cursor.close();
			}
		}
		return user;
	}

	/**
	 * Returns the profile from the row matching an employeeId and a parentLevel, or null when the
	 * first argument is null or no row matches. The first argument is compared with the employeeId
	 * column, not with accountId.
	 */
	public UserProfile2 getEmployee(String accountId, String parentLevel)
	{
		UserProfile2 user = null;

		if (accountId != null) {
			String selection = "employeeId = ? AND parentLevel = ? ";
			String[] selectionArgs = new String[] { accountId, parentLevel };
			Cursor cursor = query(null, selection, selectionArgs, null);

			if (cursor != null) {
				int count = cursor.getCount();

				if (count > 0) {
					cursor.moveToFirst();
					String companyId;
					String companyName;
					String siteCode;
					String accountId1;
					String employeeId;
					String chineseName;
					String englishName;
					String entGroupName;
					String groupCod;
					String groupName;
					String email;
					String extensionNo;
					String mvpn;
					String phone;
					String other1;
					String other2;
					String other3;
					String personalImageUrl;
					String personalImageDir;
					String inContactList;
					String searchName;
					String jobName;
					String dataType;
					String contactInfoString;
					String parentLevel1;
					String scmOpenFlag;
					String designOpenFlag;
					String sipAlias;
					String dScmOpenFlag;
					String dDesignOpenFlag;
					String companyPhone;
					String agentCymeRixId; 
			        String agentName;
			        String extensionNoInfo;
			        String departmentCombineData;
					int colIndex;

					colIndex = cursor.getColumnIndexOrThrow("companyId");
					companyId = CursorHelper.getStringColumn(cursor,"companyId");

					colIndex = cursor.getColumnIndexOrThrow("companyName");
					companyName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("siteCode");
					siteCode = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("accountId");
					accountId1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("employeeId");
					employeeId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("chineseName");
					chineseName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("englishName");
					englishName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("entGroupName");
					entGroupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupCod");
					groupCod = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupName");
					groupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("email");
					email = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("extensionNo");
					extensionNo = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("mvpn");
					mvpn = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("phone");
					phone = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other1");
					other1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other2");
					other2 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other3");
					other3 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("personalImageUrl");
					personalImageUrl = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("personalImageDir");
					personalImageDir = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("inContactList");
					inContactList = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("searchName");
					searchName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("JobName");
					jobName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("DataType");
					dataType = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("contactInfoString");
					contactInfoString = cursor.getString(colIndex);

					// Unlike getEmployeeById, this method reads parentLevel and passes it to the
					// constructor form that also takes the level.
					colIndex = cursor.getColumnIndexOrThrow("parentLevel");
					parentLevel1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("scmOpenFlag");
					scmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("designOpenFlag");
					designOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("sipAlias");
					sipAlias = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dScmOpenFlag");
					dScmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dDesignOpenFlag");
					dDesignOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("companyPhone");
					companyPhone = cursor.getString(colIndex);
					
					colIndex = cursor.getColumnIndexOrThrow("agentCymeRixId");
					agentCymeRixId = cursor.getString(colIndex);
					colIndex = cursor.getColumnIndexOrThrow("agentName");
                    agentName = cursor.getString(colIndex);
              	  	colIndex = cursor.getColumnIndexOrThrow("extensionNoInfo");
              	  	extensionNoInfo = cursor.getString(colIndex);
              	  	colIndex = cursor.getColumnIndexOrThrow("departmentCombineData");
              	  	departmentCombineData = cursor.getString(colIndex);
              	  	
              	  	user = new UserProfile2(companyId, companyName, siteCode,
              	  	                        accountId1, employeeId, chineseName, 
              	  	                        englishName, entGroupName, groupCod, 
              	  	                        groupName, email, extensionNo, mvpn, 
              	  	                        phone, other1, other2, other3, 
              	  	                        personalImageUrl, personalImageDir, 
              	  	                        inContactList, searchName, jobName, 
              	  	                        dataType, contactInfoString, parentLevel1, scmOpenFlag, 
              	  	                        designOpenFlag, sipAlias, dScmOpenFlag, 
              	  	                        dDesignOpenFlag, companyPhone);
              	  	
              	  	user.nickname = agentCymeRixId;
                    user.statusMessage = agentName;
                    user.extensionNosJson = extensionNoInfo;
                    user.sipAccount = departmentCombineData;
				}
				cursor.close();
			}
		}
		return user;
	}

	/**
	 * Finds employees whose search name, account id, names or employee id contain the keyword.
	 */
	public ArrayList<UserProfile2> searchEmployees(String keyword)
	{
		// Matches the keyword as a substring of five columns. For example, "li" becomes %li% and
		// finds rows where searchName, accountId, englishName, chineseName or employeeId contains
		// li. SQLite's LIKE ignores case for ASCII letters by default, and any % or _ inside the
		// keyword keeps its LIKE meaning. A null keyword returns an empty list, never null.
		ArrayList<UserProfile2> users = new ArrayList<UserProfile2>();

		if (keyword != null) {
			String pattern = "%" + keyword + "%";
			String selection = "searchName LIKE ? OR accountId LIKE ? OR englishName LIKE ? OR chineseName LIKE ? OR employeeId LIKE ?";
			String[] selectionArgs = new String[] { pattern, pattern, pattern, pattern, pattern };
			Cursor cursor = query(null, selection, selectionArgs, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int colIndex;

					do {
						colIndex = cursor.getColumnIndexOrThrow("companyId");
						String companyId = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("companyName");
						String companyName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("siteCode");
						String siteCode = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("accountId");
						String accountId = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("employeeId");
						String employeeId = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("chineseName");
						String chineseName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("englishName");
						String englishName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("entGroupName");
						String entGroupName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("groupCod");
						String groupCod = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("groupName");
						String groupName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("email");
						String email = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("extensionNo");
						String extensionNo = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("mvpn");
						String mvpn = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("phone");
						String phone = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("other1");
						String other1 = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("other2");
						String other2 = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("other3");
						String other3 = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("personalImageUrl");
						String personalImageUrl = cursor.getString(colIndex);

						// parentLevel is not read here, so search results carry no level from the
						// row.
						colIndex = cursor.getColumnIndexOrThrow("personalImageDir");
						String personalImageDir = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("inContactList");
						String inContactList = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("searchName");
						String searchName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("JobName");
						String jobName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("DataType");
						String dataType = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("contactInfoString");
						String contactInfoString = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("scmOpenFlag");
						String scmOpenFlag = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("designOpenFlag");
						String designOpenFlag = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("sipAlias");
						String sipAlias = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("dScmOpenFlag");
						String dScmOpenFlag = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("dDesignOpenFlag");
						String dDesignOpenFlag = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("companyPhone");
						String companyPhone = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("agentCymeRixId");
						String agentCymeRixId = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("agentName");
						String agentName = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("extensionNoInfo");
						String extensionNoInfo = cursor.getString(colIndex);

						colIndex = cursor.getColumnIndexOrThrow("departmentCombineData");
						String departmentCombineData = cursor.getString(colIndex);

						UserProfile2 user = new UserProfile2(companyId, companyName, siteCode,
						                        accountId, employeeId, chineseName,
						                        englishName, entGroupName, groupCod,
						                        groupName, email, extensionNo, mvpn,
						                        phone, other1, other2, other3,
						                        personalImageUrl, personalImageDir,
						                        inContactList, searchName, jobName,
						                        dataType, contactInfoString, scmOpenFlag,
						                        designOpenFlag, sipAlias, dScmOpenFlag,
						                        dDesignOpenFlag, companyPhone);

						user.nickname = agentCymeRixId;
						user.statusMessage = agentName;
						user.extensionNosJson = extensionNoInfo;
						user.sipAccount = departmentCombineData;

						users.add(user);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * Returns the employees that have an empty parent level.
	 */
	public ArrayList<UserProfile2> getTopLevelEmployees()
	{
		// The comparison is with an empty string, so rows whose parentLevel is NULL are not
		// returned. insertEmployee called with a null level produces such rows.
		return queryEmployees("parentLevel = '' ", null);
	}

	public ContactRecord getAccount(String companyId, String agentId)
	{
		ContactRecord item = null;
		if (companyId == null || agentId == null) {
			return item;
		}
		// Ids are compared case-insensitively: the argument is lowercased with Locale.US, which
		// avoids locale-specific case rules, and the column is lowercased with SQLite LOWER. For
		// example, "ABC" becomes "abc" and matches a stored "Abc".
		String key = agentId.toLowerCase(Locale.US);
		String selection = "companyId=? and LOWER(accountId) =?";
		String[] selectionArgs = new String[] {companyId, key};
		Cursor cursor = query(null, selection, selectionArgs, null);
		if (cursor != null)
		{
			// The result of moveToFirst is not checked; cursorToAccount tests the count itself and
			// returns null for an empty cursor. A null companyId or agentId returns null earlier.
			cursor.moveToFirst();
			item = cursorToAccount(cursor);
			cursor.close();
		}
		return item;
	}

	/**
	 * Runs the caller's selection and maps every row, including parentLevel, into a list. A null
	 * selection returns all rows, and no match gives an empty list, never null. selection is
	 * passed through unchanged, so any value placed in it directly, instead of through
	 * selectionArgs, is read as SQL text.
	 */
	public ArrayList<UserProfile2> queryEmployees(String selection, String[] selectionArgs)
	{
		ArrayList<UserProfile2> users = new ArrayList<UserProfile2>();

		Cursor cursor = query(null, selection, selectionArgs, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int colIndex;

				do {
					colIndex = cursor.getColumnIndexOrThrow("companyId");
					String companyId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("companyName");
					String companyName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("siteCode");
					String siteCode = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("accountId");
					String accountId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("employeeId");
					String employeeId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("chineseName");
					String chineseName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("englishName");
					String englishName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("entGroupName");
					String entGroupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupCod");
					String groupCod = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("groupName");
					String groupName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("email");
					String email = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("extensionNo");
					String extensionNo = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("mvpn");
					String mvpn = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("phone");
					String phone = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other1");
					String other1 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other2");
					String other2 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("other3");
					String other3 = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("personalImageUrl");
					String personalImageUrl = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("personalImageDir");
					String personalImageDir = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("inContactList");
					String inContactList = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("searchName");
					String searchName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("JobName");
					String jobName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("DataType");
					String dataType = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("contactInfoString");
					String contactInfoString = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("parentLevel");
					String parentLevel = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("scmOpenFlag");
					String scmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("designOpenFlag");
					String designOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("sipAlias");
					String sipAlias = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dScmOpenFlag");
					String dScmOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("dDesignOpenFlag");
					String dDesignOpenFlag = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("companyPhone");
					String companyPhone = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("agentCymeRixId");
					String agentCymeRixId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("agentName");
					String agentName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("extensionNoInfo");
					String extensionNoInfo = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("departmentCombineData");
					String departmentCombineData = cursor.getString(colIndex);

					UserProfile2 user = new UserProfile2(companyId, companyName, siteCode,
					                        accountId, employeeId, chineseName,
					                        englishName, entGroupName, groupCod,
					                        groupName, email, extensionNo, mvpn,
					                        phone, other1, other2, other3,
					                        personalImageUrl, personalImageDir,
					                        inContactList, searchName, jobName,
					                        dataType, contactInfoString, parentLevel, scmOpenFlag,
					                        designOpenFlag, sipAlias, dScmOpenFlag,
					                        dDesignOpenFlag, companyPhone);

					user.nickname = agentCymeRixId;
					user.statusMessage = agentName;
					user.extensionNosJson = extensionNoInfo;
					user.sipAccount = departmentCombineData;

					users.add(user);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return users;
	}

	/**
	 * Rewrites the account columns of the row found with the same case-insensitive key that
	 * getAccount uses, and stores the same text flags as insertList type 9. Returns 0 without
	 * writing when item, its accountId or its companyId is null. accountId and companyId are not
	 * among the values, so the stored id keeps its original case.
	 */
	public int updateAccountInfo(ContactRecord item)
	{
		int result = 0;
		if (item == null) {
			return result;
		}
		String accountId = item.accountId;
		if (accountId == null || item.companyId == null) {
			return result;
		}
		String key = accountId.toLowerCase(Locale.US);
		String selection = "companyId=? and LOWER(accountId) = ?";
		String[] selectionArgs = new String[] { item.companyId, key };
		ContentValues values = new ContentValues();
		values.put("aliasAccount", item.aliasAccount);
		values.put("canReceiveExtFree", item.canReceiveExtFree ? "1" : "0");
		values.put("companypbxcode", item.companyPbxCode);
		values.put("freeCallAccount", item.freeCallAccount);
		values.put("isCanCallFromPBX", item.canCallFromPbx ? "Y" : "N");
		values.put("isHaveSettingPBX", item.haveSettingPbx ? "Y" : "N");
		values.put("sideCode", item.sideCode);
		values.put("sideCodeMVPN", item.sideCodeMvpn);
		values.put("canUseVOIP", item.canUseVoip ? "1" : "0");
		values.put("isRegisterApp", item.registeredApp ? "1" : "0");
		values.put("isEffectiveAccount", item.effectiveAccount ? "1" : "0");
		
		result = update(values, selection, selectionArgs);
		return result;
	}
	
	public int updateNamesByDialNumber(String dialNumber, String chinese, String english)
	{
		// Renames only call rows whose costtype is '2' and whose dialNumber equals the argument.
		// String.valueOf turns a null dialNumber into the text "null", which is then matched
		// literally. Returns the update result.
		String whereClause = "dialNumber = ? and costtype = '2'";
		return update(ContentValuesFactory.buildContentValues("chineseName", chinese, "englishName", english), whereClause, new String[] { String.valueOf(dialNumber) });
	}

	/**
	 * Reads the account fields from the cursor's current row; the caller positions the cursor and
	 * closes it afterwards. Returns null for an empty cursor. Flags decode with exact comparisons:
	 * "1" or "Y" becomes true, and anything else, null included, becomes false. For example, a
	 * stored "y" in isCanCallFromPBX decodes as false.
	 */
	public ContactRecord cursorToAccount(Cursor cursor)
	{
		ContactRecord item = null;
		if (cursor.getCount() > 0) {
		
		String agentId = CursorHelper.getStringColumn(cursor,"accountId"); 
				
		int colIndex = cursor.getColumnIndexOrThrow("companyId");
		String companyId = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("aliasAccount");
		String aliasAccount = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("canReceiveExtFree");
		String canReceiveExtFree = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("companypbxcode");
		String companyPbxCode = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("freeCallAccount");
		String freeCallAccount = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("isCanCallFromPBX");
		String canCallFromPbx = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("isHaveSettingPBX");
		String haveSettingPbx = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("sideCode");
		String sideCode = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("sideCodeMVPN");
		String sideCodeMVPN = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("canUseVOIP");
		String canCallOnPCMirror = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("isRegisterApp");
		String registerapp = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndexOrThrow("isEffectiveAccount");
		String effectiveaccount = cursor.getString(colIndex);

		item = new ContactRecord();
		item.accountId = agentId;
		item.canReceiveExtFree = "1".equals(canReceiveExtFree) ? true : false;
		item.freeCallAccount = freeCallAccount;
		item.companyId = companyId;
		item.companyPbxCode = companyPbxCode;
		item.aliasAccount = aliasAccount;
		item.canCallFromPbx = "Y".equals(canCallFromPbx) ? true : false;
		item.haveSettingPbx = "Y".equals(haveSettingPbx) ? true : false;
		item.sideCode = sideCode;
		item.sideCodeMvpn = sideCodeMVPN;
		item.canUseVoip = "1".equals(canCallOnPCMirror) ? true : false;
		item.registeredApp = "1".equals(registerapp) ? true : false;
		item.effectiveAccount = "1".equals(effectiveaccount) ? true : false;
		}
		return item;
	}

	/**
	 * Replaces the whole table with the given contacts: existing rows are deleted first, then the
	 * new rows go in through one bulkInsert, whose result is returned. If delete reports a
	 * negative result, nothing is inserted and 0 is returned. An empty list clears the table and
	 * returns 0. A null list throws NullPointerException at size().
	 */
	public int insertPhonebookList(ArrayList<AddressBookContact> phonebooks)
	{
		int count = 0;
		int result = 0;
		count = (int) count();
		if (count > 0 ) {
			result = delete(null, null);
		}
		if (result >= 0) {
			count = phonebooks.size();

			if (count > 0) {

				ContentValues[] values = new ContentValues[count];

				for (int i = 0; i < count; i++) {

					ContentValues value = new ContentValues();

					AddressBookContact item = phonebooks.get(i);

					value.put("CompanyId", item.companyId);
					value.put("ComName", item.comName);
					value.put("PhonebookId", item.phonebookId);
					value.put("CampId", item.campId);
					value.put("NameCh", item.nameCh);
					value.put("NameEng", item.nameEng);
					value.put("DataType", item.dataType);

					// Emails are joined with ";". For example, ["a@x", "b@y"] becomes "a@x;b@y;",
					// and the trailing separator is cut to give "a@x;b@y". A null or empty list
					// stores an empty string. getPhonebookList and hasCampaignEntry depend on this
					// separator.
					String emailStr = "";
					ArrayList<String> emails = item.emails;

					if (emails != null && emails.size() > 0) {
						for (String email : item.emails) {
							emailStr += email + ";";
						}

						if (emailStr.lastIndexOf(";") == (emailStr.length() - 1)) {
							emailStr = emailStr.substring(0, emailStr.length() - 1);
						}
					}

					value.put("Email", emailStr);
					value.put("PartnerGroupId", item.partnerGroupId);

					values[i] = value;
				}

				// insert a series of phonebook to db
				count = bulkInsert(values);
			}
			return count;
		}

		return 0;
	}

	/**
	 * Reads every row back into AddressBookContact objects. Returns null, not an empty list, when
	 * the table has no rows or the cursor is null, so callers must check for null. The constructor
	 * takes its arguments in a different order from the columns: comName and campId come after the
	 * two names.
	 */
	public ArrayList<AddressBookContact> getPhonebookList()
	{
		ArrayList<AddressBookContact> items = null;

		Cursor cursor = query(null, null, null, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				items = new ArrayList<AddressBookContact>();

				int colIndex;

				do {

					colIndex = cursor.getColumnIndexOrThrow("CompanyId");
					String companyId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("ComName");
					String comName = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("PhonebookId");
					String phonebookId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("CampId");
					String campId = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("NameCh");
					String nameCh = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("NameEng");
					String nameEng = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("DataType");
					String dataType = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("Email");
					String email = cursor.getString(colIndex);

					colIndex = cursor.getColumnIndexOrThrow("PartnerGroupId");
					String partnerGroupId = cursor.getString(colIndex);

					ArrayList<String> emails = null;

					// Splitting reverses the join in insertPhonebookList: "a@x;b@y" gives [a@x,
					// b@y]. A trailing ";" is dropped first, an inner empty entry such as the one
					// in "a;;b" is kept, and a null or empty value gives an empty list.
					if (email != null && email.length() > 0) {
						if (email.lastIndexOf(";") == (email.length() - 1)) {
							email = email.substring(0, email.length() - 1);
						}
						emails = new ArrayList<String>(Arrays.asList(email.split(";")));
					} else {
						emails = new ArrayList<String>();
					}

					items.add(new AddressBookContact(companyId, phonebookId, nameCh, nameEng, comName, campId, dataType, emails, partnerGroupId));

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return items;
	}

	/**
	 * Deletes the rows matching any (employeeId, parentLevel) pair in the list, joined with OR
	 * into one WHERE clause. Values are quoted with DatabaseUtils.sqlEscapeString instead of
	 * passed as selection arguments. With isRoot true, each user whose parentLevel is null or
	 * empty also removes every row whose parentLevel equals that user's employeeId. An empty list
	 * returns 0; a null list throws NullPointerException.
	 */
	public int deleteEmployees(ArrayList<UserProfile2> newUsers, boolean isRoot)
	{
		if (newUsers.size() > 0) {
			StringBuilder strBld = new StringBuilder();

			UserProfile2 user = newUsers.get(0);
			// Example with isRoot true, user A at level "" and user B at level "A": (employeeId =
			// 'A' AND parentLevel = '') OR (parentLevel = 'A') OR (employeeId = 'B' AND
			// parentLevel = 'A'). String.valueOf turns a null id or level into the text 'null',
			// which never matches a NULL column.
			strBld.append("(employeeId = ")
					.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.employeeId)))
					.append(" AND parentLevel = ")
					.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.parentLevel)))
					.append(")");

			if (isRoot) {
				if (user.parentLevel == null || user.parentLevel.equals("")) {
					strBld.append(" OR (parentLevel = ")
							.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.employeeId))).append(")");
				}
			}

			// The loop starts at 1 because the first user was appended above without a leading OR.
			for (int i = 1; i < newUsers.size(); i++) {

				user = newUsers.get(i);
				strBld.append(" OR (employeeId = ")
						.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.employeeId)))
						.append(" AND parentLevel = ")
						.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.parentLevel)))
						.append(")");
				
				if (isRoot) {
					if (user.parentLevel == null || user.parentLevel.equals("")) {
						strBld.append(" OR (parentLevel = ")
								.append(DatabaseUtils.sqlEscapeString(String.valueOf(user.employeeId))).append(")");
					}
				}
			}

			String selection = strBld.toString();

			return delete(selection, null);
		}

		return 0;
	}
	
	/**
	 * Deletes old push id records; the more rows the table holds, the shorter the time kept.
	 */
	public void trimOldRecords()
	{
		// count() is compared with three thresholds. Above 6000 or above 3000, the oldest excess
		// rows are deleted, but only if they are also older than 3 or 15 days. Above 300, every
		// row older than one month is deleted, and at 300 or fewer nothing happens. The raw query
		// names pushId while count() and delete act on this instance's table, so the instance must
		// be built with type 7 for all three to refer to the same rows.
		long calllogCount = count();
		if (calllogCount > 6000) {
			long diff = calllogCount - 6000;
			// Example: 6500 rows gives a diff of 500. Ordering createDate ascending with a limit
			// of 500 leaves the 500th oldest date as the last row, date2. Deleting rows at or
			// before date2 that are also older than three days removes roughly those 500 rows:
			// more when several share date2, fewer when some are recent.
			String sql = "select createDate from pushId order by createDate limit " + diff;
			SQLiteDatabase db = ((UserDatabaseHelper) dbHelper).getWritableDatabase();
			String date2 = null;
			Cursor cursor = db.rawQuery(sql, null);
			if (null != cursor) {
				if (cursor.moveToLast())
					date2 = cursor.getString(0);
				cursor.close();
			}
			Calendar c = new GregorianCalendar();
			c.setTime(new Date());
			c.add(Calendar.DAY_OF_YEAR, -3);
			// createDate is compared as text, which sorts correctly only when the stored values
			// use this same fixed-width yyyy-MM-dd HH:mm:ss form. Locale.US keeps the digits
			// ASCII.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String date1 = sdf.format(c.getTime());
			String whereClause = "createDate < '" + date1 + "'";
			// If the limited query returns no row, date2 stays null and only the age limit
			// applies.
			if (null != date2 && date2.length() > 0)
				whereClause += " and createDate <= '" + date2 + "'";
			delete(whereClause, null);
		} else if (calllogCount > 3000) {
			// Same steps as the branch above, with a 3000 threshold and a 15-day age limit. For
			// example, 4000 rows gives a diff of 1000.
			long diff = calllogCount - 3000;
			String sql = "select createDate from pushId order by createDate limit " + diff;
			SQLiteDatabase db = ((UserDatabaseHelper) dbHelper).getWritableDatabase();
			String date2 = null;
			Cursor cursor = db.rawQuery(sql, null);
			if (null != cursor) {
				if (cursor.moveToLast())
					date2 = cursor.getString(0);
				cursor.close();
			}
			Calendar c = new GregorianCalendar();
			c.setTime(new Date());
			c.add(Calendar.DAY_OF_YEAR, -15);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String date1 = sdf.format(c.getTime());
			String whereClause = "createDate < '" + date1 + "'";
			if (null != date2 && date2.length() > 0)
				whereClause += " and createDate <= '" + date2 + "'";
			delete(whereClause, null);
		} else if (calllogCount > 300) {
			Calendar c = new GregorianCalendar();
			c.setTime(new Date());
			c.add(Calendar.MONTH, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String date1 = sdf.format(c.getTime());
			String whereClause = "createDate < '" + date1 + "'";
			delete(whereClause, null);
		}
	}
	
	/**
	 * Checks for a phonebook row with the same company and DataType that matches the user,
	 * comparing accountId with CampId first and falling back to the email. Returns false when
	 * companyId is null or empty, when dataType is null, or when both accountId and email are
	 * empty. A null contactUser throws NullPointerException.
	 */
	public boolean hasCampaignEntry(UserProfile2 contactUser)
	{
		boolean result = false;

		String companyId = contactUser.companyId;
		if (companyId == null || companyId.length() <= 0)
			return result;

		String accountId = contactUser.accountId;
		String emailId = contactUser.email;
		String selection = null;
		String[] selectionArgs = null;

		if (accountId != null && accountId.length() > 0 && contactUser.dataType != null) {
			selection = "CompanyId = ? AND CampId = ? AND DataType =?";
			selectionArgs = new String[] { contactUser.companyId, contactUser.accountId, contactUser.dataType};
		} else if (emailId != null && emailId.length() > 0 && contactUser.dataType != null) {
			// Email is matched with LIKE %email% because the column holds several addresses joined
			// by ";", so "b@y" is found inside "a@x;b@y". Any stored address that contains the
			// text also matches, such as "ab@y".
			selection = "CompanyId = ? AND Email LIKE ? AND DataType =?";
			
			selectionArgs = new String[] { contactUser.companyId, "%" + contactUser.email + "%", contactUser.dataType};
		}

		if (selection != null) {
			Cursor cursor = query(null, selection, selectionArgs, null);
			if (cursor != null) {
				// Only whether a row exists matters here. The cursor is closed after the count is
				// read, whatever the result.
				int count = cursor.getCount();
				if (count > 0)
					result = true;
				cursor.close();
			}
		}

		return result;
	}

}
