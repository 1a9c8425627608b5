/*
 * Do-not-disturb request listener that holds the activity, an enabled flag, a key and a
 * Preference, all final and set once in the constructor.
 */
package app.addressbook;

import android.preference.Preference;

import com.syriza.cmp.freecall.FreeCallPreferenceActivity;

import freecall.api.DoNotDisturbRequest;

public class PreferenceHolder implements DoNotDisturbRequest.Listener
{
    public final FreeCallPreferenceActivity activity;
    /**
     * Fixed at construction, so each request needs a new holder for each enabled value.
     */
    public final boolean enabled;
    public final String key;
    public final Preference preference;

    public PreferenceHolder(FreeCallPreferenceActivity activity, boolean enabled, String key, Preference preference)
    {
        this.activity = activity;
        this.enabled = enabled;
        this.key = key;
        this.preference = preference;
    }
}
