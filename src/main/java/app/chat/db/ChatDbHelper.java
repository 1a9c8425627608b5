/*
 * Opens a per-user SQLite chat database and defines its schema at version 12. The file name is
 * built from a static cached user id, which is loaded from a preference when it is still null.
 * open() creates the shared static instance and closeDatabase() releases it, and ChatTable reads
 * that instance. onCreate builds all seven tables in their latest form. onUpgrade walks cumulative
 * version steps so an older file reaches the same layout, and downgrades go through the same path.
 */
package app.chat.db;

import app.ui.SessionStore;
import app.config.PrefsUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDbHelper extends SQLiteOpenHelper {
    public ChatDbHelper(Context context) {
        // Raising this version number makes the framework call onUpgrade, so each new version
        // needs a matching step there as well as the change in onCreate.
        super(context, databaseName(context), null, 12);
    }

    private static String databaseName(Context context) {
        String packageName = context.getPackageName();
        // This one package name is replaced by another so both variants pass the same name to
        // PrefsUtil.openPrefs and read the same stored user.
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences pref = PrefsUtil.openPrefs(packageName, ".preference.system", context, 0);
        // The preference is read only while the cached id is null, so a user already set in
        // SessionStore takes precedence over the stored one.
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = pref.getString("current_user", "");
        }
        String userId = SessionStore.currentUser;
        // currentUser can still be null here if it was null before and something reset it, so the
        // name falls back to having no user part.
        if (userId == null) {
            userId = "";
        } else {
            // Each run of characters not allowed in file names becomes one underscore, so "a//b:c"
            // gives "syriza_cmpchat_a_b_c.db".
            userId = userId.replaceAll("[\\\\/:\"*?<>|]+", "_");
        }
        return "syriza_cmpchat_" + userId + ".db";
    }

    /**
     * Null until open() runs. ChatTable(String) copies this value when it is constructed, so
     * tables created before open() keep a null helper and return 0 or null.
     */
    public static ChatDbHelper instance;

    static public void open(Context con) {
        Context ctex = con.getApplicationContext();
        // The helper is created only when none exists, so the database name is fixed at the first
        // open; closeDatabase() must run before a different user's database can be opened.
        if (instance == null)
            instance = new ChatDbHelper(ctex.getApplicationContext());

        // Opening here makes onCreate or onUpgrade run at once, instead of during the first query.
        instance.getReadableDatabase();
    }

    static public void closeDatabase() {
        if (instance != null) {
            instance.close();
            // Clearing the reference makes the next open() compute the file name again from the
            // current user.
            instance = null;
        }
    }

    /**
     * Fresh installs run only this method and never onUpgrade, so every column that an upgrade
     * step adds must also be listed here, or new and upgraded databases would differ.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //chatinbox
        String qry = "CREATE TABLE chatinbox (_id INTEGER PRIMARY KEY,"
                + "conversationid TEXT," + "groupname TEXT," + "roomname TEXT,"
                + "sentdate TEXT," + "isread TEXT," + "canchat TEXT,"
                + "text TEXT," + "singleuserid TEXT," + "sysmsgtype TEXT," + "roomtype TEXT," + "description TEXT )";
        db.execSQL(qry);
        //chatmembers
        qry = "CREATE TABLE chatmembers (_id INTEGER PRIMARY KEY,"
                + "conversationid TEXT," + "userid TEXT," + "username TEXT )";
        db.execSQL(qry);
        //chatmessage
        qry = "CREATE TABLE chatmessage (_id INTEGER PRIMARY KEY,"
                + "conversationid TEXT," + "fromuser TEXT,"
                + "fromusername TEXT," + "groupname TEXT,"
                + "members TEXT," + "sentdate TEXT,"
                + "systemmessagetype TEXT," + "text TEXT,"
                + "canchat TEXT," + "isread TEXT," + "sendstatus TEXT,"
                + "messageid TEXT," + "messagetype INTEGER," + "url TEXT,"
                + "imageurl TEXT," + "roomtype TEXT," + "description TEXT," + "filesize INTEGER," + "questionstring TEXT," +
                "isanswer TEXT," +
                "questionkey TEXT," +
                "filename TEXT )";
        db.execSQL(qry);
        qry = "CREATE TABLE chatmessagesend (_id INTEGER PRIMARY KEY,"
                + "conversationid TEXT," + "fromuser TEXT,"
                + "messageid TEXT," + "sentdate TEXT,"
                + "chatmessagekey INTEGER )";
        db.execSQL(qry);

        //push_state
        qry = "CREATE TABLE push_state (_id INTEGER PRIMARY KEY,"
                + "p_conversationid TEXT," + "pushstate TEXT," + "blockbyme TEXT," + "blockbyothers TEXT," + "blockbyme_members TEXT )";
        db.execSQL(qry);

        // read status
        qry = "CREATE TABLE read_status (_id INTEGER PRIMARY KEY,"
                + "r_conversationid TEXT," + "r_messageid TEXT,"
                + "r_fromuser TEXT,"
                + "whoreadlatestmodifydate TEXT," + "readcount INTEGER )";
        db.execSQL(qry);

        // conversationid is the primary key, so each conversation has at most one unread-count row
        // and a second insert for the same id fails.
        qry = "CREATE TABLE chatinboxunreadcount (conversationid TEXT PRIMARY KEY,"
                + "unread_count INTEGER )";
        db.execSQL(qry);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each upgrade step checks oldVersion <= n with n at most 11, so a downgrade from a higher
        // version runs no step and leaves the file unchanged instead of hitting the default
        // downgrade exception.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so they run cumulatively: from version 5, the
        // steps for 5 through 11 all run in order.
        String qry = "";
        // Only a version 1 database lacks sysmsgtype; it is also emptied first.
        if (oldVersion == 1) {
            db.execSQL("delete from chatinbox");
            db.execSQL("delete from chatmembers");
            db.execSQL("delete from chatmessage");
            db.execSQL("delete from chatmessagesend");


            qry = "ALTER TABLE chatinbox ADD COLUMN sysmsgtype TEXT";
            db.execSQL(qry);
        }
        if (oldVersion <= 2) {
            qry = "ALTER TABLE chatmessage ADD COLUMN messageid TEXT";
            db.execSQL(qry);
            // chatmessagesend is dropped and recreated rather than altered, so any rows it held
            // are lost.
            qry = "DROP TABLE IF EXISTS chatmessagesend";
            db.execSQL(qry);
            qry = "CREATE TABLE chatmessagesend (_id INTEGER PRIMARY KEY,"
                    + "conversationid TEXT," + "fromuser TEXT,"
                    + "messageid TEXT," + "sentdate TEXT,"
                    + "chatmessagekey INTEGER )";
            db.execSQL(qry);

        }
        if (oldVersion <= 3) {
            qry = "ALTER TABLE chatmessage ADD COLUMN messagetype INTEGER";
            db.execSQL(qry);
            //url
            qry = "ALTER TABLE chatmessage ADD COLUMN url TEXT";
            db.execSQL(qry);
            //imageurl
            qry = "ALTER TABLE chatmessage ADD COLUMN imageurl TEXT";
            db.execSQL(qry);
        }
        if (oldVersion <= 4) {
            // push_state starts with three columns here; the block columns are added by the
            // version 9 step, which runs later in the same upgrade.
            qry = "CREATE TABLE push_state (_id INTEGER PRIMARY KEY,"
                    + "p_conversationid TEXT," + "pushstate TEXT )";
            db.execSQL(qry);

        }
        if (oldVersion <= 5) {
            qry = "ALTER TABLE chatinbox ADD COLUMN roomtype TEXT";
            db.execSQL(qry);
            qry = "ALTER TABLE chatinbox ADD COLUMN description TEXT";
            db.execSQL(qry);

            qry = "ALTER TABLE chatmessage ADD COLUMN roomtype TEXT";
            db.execSQL(qry);
            qry = "ALTER TABLE chatmessage ADD COLUMN description TEXT";
            db.execSQL(qry);
        }

        // Any database at version 6 or older has these five tables emptied; the schema is kept but
        // stored chats are lost.
        if (oldVersion <= 6) {
            db.execSQL("delete from chatinbox");
            db.execSQL("delete from chatmembers");
            db.execSQL("delete from chatmessage");
            db.execSQL("delete from chatmessagesend");
            db.execSQL("delete from push_state");

        }

        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE chatmessage ADD COLUMN filesize INTEGER");


            db.execSQL("ALTER TABLE chatmessage ADD COLUMN questionstring TEXT");
            db.execSQL("ALTER TABLE chatmessage ADD COLUMN isanswer TEXT");
            db.execSQL("ALTER TABLE chatmessage ADD COLUMN questionkey TEXT");


        }

        // read_status appears only from version 9, so it is created for anything older.
        if (oldVersion <= 8) {


            qry = "CREATE TABLE read_status (_id INTEGER PRIMARY KEY,"
                    + "r_conversationid TEXT," + "r_messageid TEXT,"
                    + "r_fromuser TEXT,"
                    + "whoreadlatestmodifydate TEXT," + "readcount INTEGER )";
            db.execSQL(qry);

        }
        if (oldVersion <= 9) {


            qry = "ALTER TABLE push_state ADD COLUMN blockbyme TEXT";
            db.execSQL(qry);

            qry = "ALTER TABLE push_state ADD COLUMN blockbyothers TEXT";
            db.execSQL(qry);

            qry = "ALTER TABLE push_state ADD COLUMN blockbyme_members TEXT";
            db.execSQL(qry);


        }
        if (oldVersion <= 10) {
            qry = "ALTER TABLE chatmessage ADD COLUMN filename TEXT";
            db.execSQL(qry);
        }

        // The unread-count table is the last addition; it mirrors its definition in onCreate.
        if (oldVersion <= 11) {
            qry = "CREATE TABLE chatinboxunreadcount (conversationid TEXT PRIMARY KEY,"
                    + "unread_count INTEGER )";
            db.execSQL(qry);
        }
    }
}
