/*
 * Trims one tracker log table. The constructor maps logType 1 to historylog, 2 to openapplog and
 * any other value to errorlog, and passes that name to ChatTable. In cleanOldLogs, the switch
 * chooses the table for deletion: case 0 uses errorlog, case 1 uses historylog, and any other
 * value uses openapplog. If more than size rows match sendstate 'Y', it deletes every such row.
 * Otherwise, when count2() is above 60000, it removes the oldest rows by createdate.
 */
package app.tracker.log;

import android.content.Context;
import android.database.Cursor;

import app.chat.db.ChatTable;

public class LogCleaner extends ChatTable
{
	public final int logType;
	
	public LogCleaner(Context context, int logType)
	{
		super(context, logType==1?"historylog":(logType==2?"openapplog":"errorlog"));
		this.logType = logType;
	}
	
	public void cleanOldLogs(int size) 
	{
        Cursor cur;
        long min_loops;
        String lastDate;
        
        switch (logType)
        {
        	case 0:
        		// This purge goes straight to helper's writable database, so helper must be a
        		// TrackerDbHelper or the cast throws.
        		if (countWhere("sendstate = 'Y'", null) > size)
                {
                    ((TrackerDbHelper) helper).getWritableDatabase().execSQL("Delete from errorlog where  sendstate = 'Y'");
                }
                else
                {
                    lastDate = null;
                    min_loops = count2();
                    // Nothing is trimmed at 60000 or fewer. Above that, min_loops becomes the
                    // number of oldest rows to drop, so count2() of 65000 gives a limit of 15000.
                    if (min_loops <= 60000) {
                        return;
                    }
                    min_loops -= 50000;
                    cur = rawQueryWrite("select createdate from errorlog order by createdate limit " + min_loops, null);
                    if (cur != null) {
                    	// The last row of the ascending query holds the newest date among those
                    	// oldest rows, and it becomes the cutoff. Rows sharing that exact date are
                    	// deleted too, so slightly more than min_loops rows can go.
                    	if (cur.moveToLast()) {
                    		lastDate = cur.getString(0);
                    	}
                    	cur.close();
                    }
                    // With no row or an empty date, no cutoff exists and nothing is deleted.
                    if (lastDate != null && lastDate.length() > 0) {
                    	execSqlWritable("Delete from errorlog where createdate <= '" + lastDate + "'");
                    }
                }
        		break;
        	case 1:
        		if (countWhere("sendstate = 'Y'", null) > size)
                {
                    ((TrackerDbHelper) helper).getWritableDatabase().execSQL("Delete from historylog where  sendstate = 'Y'");
                }
                else
                {
                	lastDate = null;
                    min_loops = count2();
                    if (min_loops <= 60000) {
                        return;
                    }
                    min_loops -= 50000;
                    cur = rawQueryWrite("select createdate from historylog order by createdate limit " + min_loops, null);
                    if (cur != null) 
                    {
                    	if (cur.moveToLast()) 
                    	{
                    		lastDate = cur.getString(0);
                    	}
                    	cur.close();
                    }
                    if (lastDate != null && lastDate.length() > 0) {
                    	execSqlWritable("Delete from historylog where createdate <= '" + lastDate + "'");
                    }
                }
        		break;
        	default:
        		if (countWhere("sendstate = 'Y'", null) > size)
                {
                    ((TrackerDbHelper) helper).getWritableDatabase().execSQL("Delete from openapplog where  sendstate = 'Y'");
                }
                else
                {
                	lastDate = null;
                    min_loops = count2();
                    if (min_loops <= 60000) {
                        return;
                    }
                    min_loops -= 50000;
                    cur = rawQueryWrite("select createdate from openapplog order by createdate limit " + min_loops, null);
                    if (cur != null) 
                    {
                    	if (cur.moveToLast()) 
                    	{
                    		lastDate = cur.getString(0);
                    	}
                    	cur.close();
                    }
                    if (lastDate != null && lastDate.length() > 0) {
                    	execSqlWritable("Delete from openapplog where createdate <= '" + lastDate + "'");
                    }
                }
        		break;
        }
    }
}
