/*
 * A single Robolectric test walks through the call settings a VoIP-signed-in user can change and
 * checks where each one lands. The dialer's rule list sets the prefix and the dial type on the
 * dialer. The home-tab and do-not-disturb choices are written to PushPreferences, and
 * do-not-disturb also goes to the server account. The tab order takes effect once the main
 * activity is recreated. Preference listeners are called directly instead of through the
 * preference screen, and host.settle() runs after each step that starts or finishes an activity.
 */
package com.syriza.cmp.freecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syriza.cmp.library.ReorderableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.addressbook.DialerFragment;
import app.push2.PushPreferences;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    @Test
    public void dialRulesHomeTabDoNotDisturbAndTabOrderAreSet() throws Exception {
        Host host = new Host();
        MainActivity main = CallSteps.signedInWithVoip(host, false);

        // The dialer's rule list (FreeCall/QueryPhoneRuleHelp_V4): picking Kaohsiung's MVPN rule
        // puts its prefix before the number.
        int tab = main.tabKeys.indexOf("dialer");
        main.tabViews.get(tab).performClick();
        host.settle();
        DialerFragment dialer = (DialerFragment) main.pages.get(tab);
        dialer.onOptionsItemSelected(new RoboMenuItem(R.id.action_dial_rule));
        Activity rules = host.settle();
        assertTrue(rules instanceof FreeCallPhoneRuleActivity);
        ListView list = ((FreeCallPhoneRuleActivity) rules).getListView();
        // The rule list has 8 rows; clicking position 7, the last, closes the list and returns to
        // main.
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 7, 7);
        assertEquals(main, host.settle());
        assertEquals("KHH7", dialer.addressText.getPreFixNumber());
        assertEquals("3", dialer.addressText.getDialType());
        // The chosen rule also leaves the header's third child activated.
        assertTrue(dialer.headerContainer.getChildAt(2).isActivated());

        // Settings: the home tab, then do-not-disturb, confirmed and sent to the server.
        main.startActivityForResult(new Intent(main, FreeCallPreferenceActivity.class), 169);
        FreeCallPreferenceActivity settings = (FreeCallPreferenceActivity) host.settle();
        Preference home = settings.findPreference("key_pref_menu_home");
        home.getOnPreferenceClickListener().onPreferenceClick(home);
        FreeCallMenuHomeListActivity homeList = (FreeCallMenuHomeListActivity) host.settle();
        // The row to check is found by the dialer key's position in menuKeys, and save writes it
        // to prefmenuhome before the list is finished.
        homeList.getListView().setItemChecked(homeList.menuKeys.indexOf("dialer"), true);
        MenuItem save = new RoboMenuItem(R.id.action_save);
        homeList.onOptionsItemSelected(save);
        homeList.finish();
        assertEquals(settings, host.settle());
        assertEquals("dialer", new PushPreferences(main).preferences.getString("prefmenuhome", ""));

        SwitchPreference dnd = (SwitchPreference) settings.findPreference("key_pref_call_dnd");
        dnd.setChecked(true);
        // setChecked does not call the change listener, so the test calls it with true. The
        // listener opens a confirm dialog, and its positive button applies the change.
        dnd.getOnPreferenceChangeListener().onPreferenceChange(dnd, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(new PushPreferences(main).isCallDnd());
        assertEquals("1", StandInServer.running.find("accounts", "UserID", "U1001@corp.example").getJSONObject("Voip").getString("DoNotDisturb"));

        // The tab order: its rows name the tabs; chat moved first and saved, the main screen
        // started again shows it first.
        Preference sort = settings.findPreference("key_pref_menu_sort");
        sort.getOnPreferenceClickListener().onPreferenceClick(sort);
        FreeCallMenuSortListActivity sortList = (FreeCallMenuSortListActivity) host.settle();
        ReorderableListAdapter<?> order = (ReorderableListAdapter<?>) sortList.getListAdapter();
        View row = order.getView(3, null, sortList.getListView());
        assertEquals(main.getString(R.string.menu_chat), ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Row 3 holds chat, and drop(3, 0) moves it to the top. The order after recreate (chat,
        // contacts, dialer, history, more) shows that the other four kept their relative order.
        order.drop(3, 0);
        sortList.onOptionsItemSelected(save);
        sortList.finish();
        settings.finish();
        assertEquals(main, host.settle());
        // The top controller is recreated and main is read from it again, because recreate builds
        // a new activity instance.
        main = (MainActivity) host.stack.get(host.stack.size() - 1).recreate().get();
        assertEquals(Arrays.asList("chat", "contacts", "dialer", "history", "more"), main.tabKeys);
    }
}
