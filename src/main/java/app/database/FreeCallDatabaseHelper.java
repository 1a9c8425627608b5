/*
 * Defines the SQLite schema of a call database: onCreate builds every table in its current shape,
 * while onUpgrade moves an existing file forward one version step at a time. Each step is guarded
 * by oldVersion < N, so an upgrade from any older version runs every later step in ascending order
 * inside a single transaction. Later steps rely on tables and columns that earlier steps made.
 * onDowngrade goes through onUpgrade, which sends any call whose new version is not above the old
 * one to onCreate. The version and name constants go to the UserDatabaseHelper constructor.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.contacts.UserDatabaseHelper;

public class FreeCallDatabaseHelper extends UserDatabaseHelper {
    /**
     * Schema version passed to the superclass. The last guard in onUpgrade is oldVersion < 17, so
     * raising this to 18 needs a new oldVersion < 18 block plus the same change in onCreate, or
     * created and upgraded files would end with different schemas.
     */
    private static final int DATABASE_VERSION = 17;
    /**
     * File name of the database, passed to the superclass along with the version.
     */
    private static final String DATABASE_NAME = "syriza_cmp_freecall";

    public FreeCallDatabaseHelper(Context context) {
        super(context, DATABASE_VERSION, DATABASE_NAME);
    }

    /**
     * Creates fourteen tables, each with _id INTEGER PRIMARY KEY, which SQLite uses as the rowid
     * and fills in on insert when no value is given. Twelve statements use IF NOT EXISTS and leave
     * an existing table and its rows alone. employee and employeeOffline use plain CREATE TABLE,
     * so those two statements throw if the table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        // No onUpgrade step creates or alters pictureUrl or personalInfo, so their columns here
        // must already match what any older file holds. Changing either table needs a new upgrade
        // step as well.
        db.execSQL("CREATE TABLE IF NOT EXISTS pictureUrl (_id INTEGER PRIMARY KEY," +
                "type TEXT," +
                "id TEXT," +
                "url TEXT " +
                ")");
        // dialtype through costtype, receiverid and receivercompanyid, and displayName are the
        // columns that the oldVersion < 2, < 3 and < 13 steps append, in that order. dialledDate
        // is declared DATETIME, which SQLite gives NUMERIC affinity rather than TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS callHistory (_id INTEGER PRIMARY KEY," +
                "userCampId TEXT,companyId TEXT,companyCode TEXT,employeeId TEXT," +
                "chineseName TEXT,englishName TEXT," +
                "dialNumber TEXT,dialledDate DATETIME," +
                "dataType TEXT," +
                "dialtype TEXT,directiontype TEXT,receivetype TEXT,costtype TEXT," +
                "receiverid TEXT,receivercompanyid TEXT," +
                "displayName TEXT" +
                " )");
        // photo is the only BLOB column in the whole schema; every other non-key column in this
        // table is TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS personalInfo (_id INTEGER PRIMARY KEY," +
                "cymeRixId TEXT," +
                "email TEXT," +
                "name TEXT," +
                "sexName TEXT,sexValue TEXT," +
                "companyId TEXT,companyName TEXT," +
                "nickName TEXT," +
                "description TEXT," +
                "phone1 TEXT,phone2 TEXT," +
                "fax TEXT," +
                "country TEXT,countryValue TEXT," +
                "postCode TEXT," +
                "address TEXT," +
                "modifyDate TEXT," +
                "photoUrl TEXT," +
                "photo BLOB," +
                "pwdNeedChange TEXT," +
                "siteCode TEXT," +
                "authenticateType TEXT" +
                " )");
        // Apart from parentLevel, which only employeeOffline has, these columns must stay
        // identical to employeeOffline. The oldVersion < 4, < 6 and < 10 steps append the same
        // flag, agent and extension columns to both tables, in the same order as listed here.
        db.execSQL("CREATE TABLE employee (_id INTEGER PRIMARY KEY," +
                "companyId TEXT," +
                "companyName TEXT," +
                "siteCode TEXT," +
                "accountId TEXT, " +
                "employeeId TEXT, " +
                "chineseName TEXT, " +
                "englishName TEXT, " +
                "entGroupName TEXT, " +
                "groupCod TEXT, " +
                "groupName TEXT, " +
                "email TEXT, " +
                "extensionNo TEXT, " +
                "mvpn TEXT, " +
                "phone TEXT, " +
                "other1 TEXT," +
                "other2 TEXT," +
                "other3 TEXT," +
                "personalImageUrl TEXT," +
                "personalImageDir TEXT," +
                "inContactList TEXT," +
                "searchName TEXT," +
                "JobName TEXT," +
                "DataType TEXT," +
                "contactInfoString TEXT," +
                "scmOpenFlag TEXT," +
                "designOpenFlag TEXT," +
                "sipAlias TEXT," +
                "dScmOpenFlag TEXT," +
                "dDesignOpenFlag TEXT," +
                "companyPhone TEXT," +
                "agentCymeRixId TEXT," +
                "agentName TEXT," +
                "extensionNoInfo TEXT," +
                "departmentCombineData TEXT" +
                ")");

        // companyId and companyPhone are the columns the oldVersion < 4 step appends. longitude
        // and latitude are stored as TEXT like the rest of the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS locationBase (_id INTEGER PRIMARY KEY," +
                "companyId TEXT," +
                "companyCode TEXT," +
                "companyName TEXT," +
                "siteCode TEXT," +
                "country TEXT," +
                "area TEXT," +
                "inCompany TEXT," +
                "longitude TEXT," +
                "latitude TEXT," +
                "scope TEXT," +
                "companyPhone TEXT" +
                " )");
        // The oldVersion < 4 step appends companyid, s_sipCode, s_sipLocation, t_sipCode and
        // t_sipLocation. SQLite matches column names case-insensitively, so companyid here and
        // companyId in other tables are named the same way in queries.
        db.execSQL("CREATE TABLE IF NOT EXISTS ruleBase (_id INTEGER PRIMARY KEY," +
                "companyid TEXT," +
                "s_companyCode TEXT," +
                "s_inCompany TEXT," +
                "s_sipCode TEXT," +
                "s_sipLocation TEXT," +
                "t_phoneType TEXT," +
                "t_companyCode TEXT," +
                "t_prefix TEXT," +
                "t_sipCode TEXT," +
                "t_sipLocation TEXT" +
                " )");
        // Same definition as the oldVersion < 11 step, so created and upgraded files get identical
        // columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS secretaryresume (_id INTEGER PRIMARY KEY," +
                "helperId TEXT," +
                "helperName TEXT," +
                "helperNickName TEXT," +
                "helperPic TEXT," +
                "helperDescription TEXT," +
                "ModifyDate TEXT," +
                "treeId TEXT," +
                "eventStatus TEXT," +
                "treeTypeId TEXT," +
                "treeTypeName TEXT," +
                "treeGroupId TEXT," +
                "treeGroupName TEXT," +
                "treeDescription TEXT" +
                " )");
        // The oldVersion < 3 step creates this table with columns up to parentLevel. The < 4, < 6
        // and < 10 steps then append the rest in the order listed here, so column positions match
        // in created and upgraded files.
        db.execSQL("CREATE TABLE employeeOffline (_id INTEGER PRIMARY KEY," +
                "companyId TEXT," +
                "companyName TEXT," +
                "siteCode TEXT," +
                "accountId TEXT, " +
                "employeeId TEXT, " +
                "chineseName TEXT, " +
                "englishName TEXT, " +
                "entGroupName TEXT, " +
                "groupCod TEXT, " +
                "groupName TEXT, " +
                "email TEXT, " +
                "extensionNo TEXT, " +
                "mvpn TEXT, " +
                "phone TEXT, " +
                "other1 TEXT," +
                "other2 TEXT," +
                "other3 TEXT," +
                "personalImageUrl TEXT," +
                "personalImageDir TEXT," +
                "inContactList TEXT," +
                "searchName TEXT," +
                "JobName TEXT," +
                "DataType TEXT," +
                "contactInfoString TEXT," +
                "parentLevel TEXT," +
                "scmOpenFlag TEXT," +
                "designOpenFlag TEXT," +
                "sipAlias TEXT," +
                "dScmOpenFlag TEXT," +
                "dDesignOpenFlag TEXT," +
                "companyPhone TEXT," +
                "agentCymeRixId TEXT," +
                "agentName TEXT," +
                "extensionNoInfo TEXT," +
                "departmentCombineData TEXT" +
                ")");
        // Same definition as the oldVersion < 4 step.
        db.execSQL("CREATE TABLE IF NOT EXISTS companyRuleBase (_id INTEGER PRIMARY KEY," +
                "s_companyId TEXT," +
                "s_companyCode TEXT," +
                "t_companyId TEXT," +
                "t_companyCode TEXT," +
                "t_companyPhone TEXT" +
                " )");
        // The oldVersion < 4 step creates this table without PartnerGroupId, and the < 6 step
        // appends it, which gives the same column list as here.
        db.execSQL("CREATE TABLE IF NOT EXISTS MyContact (_id INTEGER PRIMARY KEY," +
                "CompanyId TEXT," +
                "ComName TEXT," +
                "PhonebookId TEXT," +
                "CampId TEXT," +
                "NameCh TEXT," +
                "NameEng TEXT," +
                "DataType TEXT," +
                "Email TEXT," +
                "PartnerGroupId TEXT" +
                " )");
        // In an upgraded file, sideCodeMVPN is appended last by the oldVersion < 15 step, after
        // canUseVOIP, isRegisterApp and isEffectiveAccount. Here it comes right after sideCode, so
        // rows must be read by column name, not by column index.
        db.execSQL("CREATE TABLE IF NOT EXISTS sipInfo (_id INTEGER PRIMARY KEY," +
                "accountId TEXT," +
                "aliasAccount TEXT," +
                "canReceiveExtFree TEXT," +
                "companyId TEXT," +
                "companypbxcode TEXT," +
                "freeCallAccount TEXT," +
                "isCanCallFromPBX TEXT," +
                "isHaveSettingPBX TEXT," +
                "sideCode TEXT," +
                "sideCodeMVPN TEXT," +
                "canUseVOIP TEXT," +
                "isRegisterApp TEXT," +
                "isEffectiveAccount TEXT" +
                " )");
        // The oldVersion < 9 step creates the first five columns, and the < 14 step appends
        // replaceData, outLinePrefixCode and globalLinePrefixCode in this order.
        db.execSQL("CREATE TABLE IF NOT EXISTS sideInfo (_id INTEGER PRIMARY KEY," +
                "companyId TEXT," +
                "plant TEXT," +
                "sideCode TEXT, " +
                "mvpnCode TEXT, " +
                "extensionLength TEXT, " +
                "replaceData TEXT, " +
                "outLinePrefixCode TEXT, " +
                "globalLinePrefixCode TEXT" +
                " )");
        // Same definition as the oldVersion < 12 step.
        db.execSQL("CREATE TABLE IF NOT EXISTS pushId (_id INTEGER PRIMARY KEY," +
                "accountId TEXT," +
                "createDate TEXT" +
                " )");
        // Same definition as the oldVersion < 16 and < 17 steps.
        db.execSQL("CREATE TABLE IF NOT EXISTS whoBlackList (_id INTEGER PRIMARY KEY," +
                "companyId TEXT," +
                "accountId TEXT," +
                "extensionNo TEXT" +
                " )");
    }

    /**
     * Steps are cumulative. An upgrade from 5 to 17 skips the < 2 through < 5 blocks and runs < 6
     * through < 17 in order, each adding only what its version introduced. ALTER TABLE ADD COLUMN
     * fails on a column that already exists, so each block must run at most once per file, which
     * the guards ensure. callHistory, employee, ruleBase and locationBase are only altered here,
     * never created, so they must already exist in the old file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a real upgrade replays steps. Equal versions, and downgrades that arrive through
        // onDowngrade, fall through to the else branch.
        if (newVersion > oldVersion) {
            // Records whether any step ran. For an upgrade to 17, oldVersion is at most 16, so the
            // < 17 block always runs and sets it.
            boolean transaction = false;
            // All steps share one transaction, so their schema changes are committed together or
            // rolled back together at endTransaction.
            db.beginTransaction();
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE callHistory ADD COLUMN dialtype TEXT");
                db.execSQL("ALTER TABLE callHistory ADD COLUMN directiontype TEXT");
                db.execSQL("ALTER TABLE callHistory ADD COLUMN receivetype TEXT");
                db.execSQL("ALTER TABLE callHistory ADD COLUMN costtype TEXT");
                transaction = true;
            }
            if (oldVersion < 3) {
                // employeeOffline starts here without the columns that the < 4, < 6 and < 10 steps
                // append, so this block must stay before them. It uses plain CREATE TABLE, so the
                // table must not exist yet in a file below version 3.
                db.execSQL("CREATE TABLE employeeOffline (_id INTEGER PRIMARY KEY," +
                        "companyId TEXT," +
                        "companyName TEXT," +
                        "siteCode TEXT," +
                        "accountId TEXT, " +
                        "employeeId TEXT, " +
                        "chineseName TEXT, " +
                        "englishName TEXT, " +
                        "entGroupName TEXT, " +
                        "groupCod TEXT, " +
                        "groupName TEXT, " +
                        "email TEXT, " +
                        "extensionNo TEXT, " +
                        "mvpn TEXT, " +
                        "phone TEXT, " +
                        "other1 TEXT," +
                        "other2 TEXT," +
                        "other3 TEXT," +
                        "personalImageUrl TEXT," +
                        "personalImageDir TEXT," +
                        "inContactList TEXT," +
                        "searchName TEXT," +
                        "JobName TEXT," +
                        "DataType TEXT," +
                        "contactInfoString TEXT," +
                        "parentLevel TEXT" +
                        ")");

                db.execSQL("ALTER TABLE callHistory ADD COLUMN receiverid TEXT");
                db.execSQL("ALTER TABLE callHistory ADD COLUMN receivercompanyid TEXT");
                transaction = true;
            }
            // The employeeOffline ALTERs in this block rely on the < 3 block having created that
            // table, either in an earlier upgrade or earlier in this same run.
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE ruleBase ADD COLUMN companyid TEXT");
                db.execSQL("ALTER TABLE ruleBase ADD COLUMN s_sipCode TEXT");
                db.execSQL("ALTER TABLE ruleBase ADD COLUMN s_sipLocation TEXT");
                db.execSQL("ALTER TABLE ruleBase ADD COLUMN t_sipCode TEXT");
                db.execSQL("ALTER TABLE ruleBase ADD COLUMN t_sipLocation TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN scmOpenFlag TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN designOpenFlag TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN sipAlias TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN dScmOpenFlag TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN dDesignOpenFlag TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN companyPhone TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN scmOpenFlag TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN designOpenFlag TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN sipAlias TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN dScmOpenFlag TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN dDesignOpenFlag TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN companyPhone TEXT");
                db.execSQL("ALTER TABLE locationBase ADD COLUMN companyId TEXT");
                db.execSQL("ALTER TABLE locationBase ADD COLUMN companyPhone TEXT");
                // With IF NOT EXISTS, these creations do nothing if the table is already present
                // in the old file.
                db.execSQL("CREATE TABLE IF NOT EXISTS companyRuleBase (_id INTEGER PRIMARY KEY," +
                        "s_companyId TEXT," +
                        "s_companyCode TEXT," +
                        "t_companyId TEXT," +
                        "t_companyCode TEXT," +
                        "t_companyPhone TEXT" +
                        " )");
                // MyContact starts without PartnerGroupId, which the < 6 step appends.
                db.execSQL("CREATE TABLE IF NOT EXISTS MyContact (_id INTEGER PRIMARY KEY," +
                        "CompanyId TEXT," +
                        "ComName TEXT," +
                        "PhonebookId TEXT," +
                        "CampId TEXT," +
                        "NameCh TEXT," +
                        "NameEng TEXT," +
                        "DataType TEXT," +
                        "Email TEXT" +
                        " )");
                // sipInfo starts with sideCode as its last column. Later steps append canUseVOIP
                // at < 5, isRegisterApp at < 7, isEffectiveAccount at < 8 and sideCodeMVPN at <
                // 15.
                db.execSQL("CREATE TABLE IF NOT EXISTS sipInfo (_id INTEGER PRIMARY KEY," +
                        "accountId TEXT," +
                        "aliasAccount TEXT," +
                        "canReceiveExtFree TEXT," +
                        "companyId TEXT," +
                        "companypbxcode TEXT," +
                        "freeCallAccount TEXT," +
                        "isCanCallFromPBX TEXT," +
                        "isHaveSettingPBX TEXT," +
                        "sideCode TEXT" +
                        " )");
                // Removes Favorite from older files; no statement in this class creates that
                // table.
                db.execSQL("DROP TABLE IF EXISTS Favorite");
                transaction = true;
            }
            // Depends on sipInfo, which the < 4 step creates.
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE sipInfo ADD COLUMN canUseVOIP TEXT");
                transaction = true;
            }
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE MyContact ADD COLUMN PartnerGroupId TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN agentCymeRixId TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN agentName TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN agentCymeRixId TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN agentName TEXT");
                transaction = true;
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE sipInfo ADD COLUMN isRegisterApp TEXT");
                transaction = true;
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE sipInfo ADD COLUMN isEffectiveAccount TEXT");
                transaction = true;
            }
            if (oldVersion < 9) {
                // Creates sideInfo with its first five columns; the < 14 step appends the
                // remaining three.
                db.execSQL("CREATE TABLE IF NOT EXISTS sideInfo (_id INTEGER PRIMARY KEY," +
                        "companyId TEXT," +
                        "plant TEXT," +
                        "sideCode TEXT, " +
                        "mvpnCode TEXT, " +
                        "extensionLength TEXT" +
                        " )");

                transaction = true;
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE employee ADD COLUMN extensionNoInfo TEXT");
                db.execSQL("ALTER TABLE employee ADD COLUMN departmentCombineData TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN extensionNoInfo TEXT");
                db.execSQL("ALTER TABLE employeeOffline ADD COLUMN departmentCombineData TEXT");
                transaction = true;
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE IF NOT EXISTS secretaryresume (_id INTEGER PRIMARY KEY," +
                        "helperId TEXT," +
                        "helperName TEXT," +
                        "helperNickName TEXT," +
                        "helperPic TEXT," +
                        "helperDescription TEXT," +
                        "ModifyDate TEXT," +
                        "treeId TEXT," +
                        "eventStatus TEXT," +
                        "treeTypeId TEXT," +
                        "treeTypeName TEXT," +
                        "treeGroupId TEXT," +
                        "treeGroupName TEXT," +
                        "treeDescription TEXT" +
                        " )");
                transaction = true;
            }
            if (oldVersion < 12) {
                db.execSQL("CREATE TABLE IF NOT EXISTS pushId (_id INTEGER PRIMARY KEY," +
                        "accountId TEXT," +
                        "createDate TEXT" +
                        " )");
                transaction = true;
            }
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE callHistory ADD COLUMN displayName TEXT");
                transaction = true;
            }
            if (oldVersion < 14) {
                // These ALTERs need sideInfo from the < 9 step, which runs earlier in the same
                // pass when oldVersion is below 9.
                db.execSQL("ALTER TABLE sideInfo ADD COLUMN replaceData TEXT");
                db.execSQL("ALTER TABLE sideInfo ADD COLUMN outLinePrefixCode TEXT");
                db.execSQL("ALTER TABLE sideInfo ADD COLUMN globalLinePrefixCode TEXT");
                transaction = true;
            }
            if (oldVersion < 15) {
                db.execSQL("ALTER TABLE sipInfo ADD COLUMN sideCodeMVPN TEXT");
                transaction = true;
            }
            if (oldVersion < 16) {
                // The < 16 and < 17 blocks issue the same IF NOT EXISTS statement. From version 15
                // or lower both run and the second does nothing; from version 16 only the second
                // runs.
                db.execSQL("CREATE TABLE IF NOT EXISTS whoBlackList (_id INTEGER PRIMARY KEY," +
                        "companyId TEXT," +
                        "accountId TEXT," +
                        "extensionNo TEXT" +
                        " )");
                transaction = true;
            }
            if (oldVersion < 17) {
                db.execSQL("CREATE TABLE IF NOT EXISTS whoBlackList (_id INTEGER PRIMARY KEY," +
                        "companyId TEXT," +
                        "accountId TEXT," +
                        "extensionNo TEXT" +
                        " )");
                transaction = true;
            }
            // Marks success only when some step ran. Without the mark, endTransaction rolls back,
            // which changes nothing when no statement was executed.
            if (transaction) {
                db.setTransactionSuccessful();
            }
            // Commits or rolls back depending on the mark above, and closes the transaction opened
            // before the steps.
            db.endTransaction();
        } else {
            // Reached when the new version is equal to or below the old one. It runs onCreate on
            // the open database, where tables that use IF NOT EXISTS keep their existing columns
            // and rows.
            onCreate(db);
        }
    }

    /**
     * o and n are the old and new versions. On a downgrade o exceeds n, so the newVersion >
     * oldVersion test in onUpgrade fails and control goes straight to onCreate. For example, going
     * from 18 to 17 calls onUpgrade(db, 18, 17) and then onCreate(db).
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int o, int n) {
        onUpgrade(db, o, n);
    }



}
