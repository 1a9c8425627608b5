/*
 * Reads and writes two boolean push flags in the preferences inherited from UserPreferences; each
 * setter commits at once and returns the result of that commit.
 */
package app.push2;

import app.ui.UserPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences extends UserPreferences {

    public PushPreferences(Context context) {
        super(context);
    }

    public boolean isCallDnd() {
        // Returns false if the key was never written.
        return preferences.getBoolean("prefcalldnd", false);
    }

    public boolean setNeedToGetInboxUnreadCount(boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("needtogetinboxunreadcount", value);
        // commit() writes synchronously and returns false when the write fails.
        return editor.commit();
    }

    public boolean setCallDnd(boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("prefcalldnd", value);
        return editor.commit();
    }

}
