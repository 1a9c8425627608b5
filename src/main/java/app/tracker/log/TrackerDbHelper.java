/*
 * Opens "apptracker.db" at version 1 and creates three tables: openapplog, historylog and
 * errorlog. Each has an integer _id key plus text createdate and sendstate columns, which
 * LogCleaner queries. Upgrade and downgrade open and close an empty transaction when the new
 * version is higher, and otherwise run onCreate again. Its IF NOT EXISTS clauses leave existing
 * tables and rows as they were.
 */
package app.tracker.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackerDbHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
    public static TrackerDbHelper instance;
	
	public TrackerDbHelper(Context context)
	{
		super(context, "apptracker.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS openapplog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT,"+
		"campuserid TEXT,appname TEXT,appplatform TEXT,appversion TEXT,appbuildversion TEXT,apposversion TEXT,phonebrand TEXT,phonemodel TEXT,"+
		"devicetoken TEXT,longitude TEXT,latitude TEXT )" );
		
		db.execSQL("CREATE TABLE IF NOT EXISTS historylog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT,campuserid TEXT,"+
		"appname TEXT,appplatform TEXT,event1 TEXT,event2 TEXT,event3 TEXT,event4 TEXT,event5 TEXT,action1 TEXT,action2 TEXT,action3 TEXT,"+
		"action4 TEXT,action5 TEXT,tag1 TEXT,tag2 TEXT,tag3 TEXT,tag4 TEXT,tag5 TEXT,otherdata TEXT )");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS errorlog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT,campuserid TEXT,"+
		"errortype TEXT,logmessage TEXT,appname TEXT,appplatform TEXT,appversion TEXT,appbuildversion TEXT,apposversion TEXT,phonebrand TEXT,"+
		"phonemodel TEXT,longitude TEXT,latitude TEXT )");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if (newVersion > oldVersion)
        {
			// No statement runs between begin and end, so the schema is unchanged.
			db.beginTransaction();
            db.endTransaction();
        }
		else
		{
			onCreate(db);
		}	
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// SQLiteOpenHelper calls onDowngrade only when the new version is lower, so the onCreate
		// branch is the one taken here.
		if (newVersion > oldVersion) // normal upgrade
        {
			db.beginTransaction();
            db.endTransaction();
        }
		else // downgrade
		{
			onCreate(db);
		}	
	}

}
