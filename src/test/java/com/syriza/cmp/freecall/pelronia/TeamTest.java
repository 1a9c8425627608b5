/*
 * Exercises team rooms from the chat tab. newHost starts from ChatSteps' seeded chat with an empty
 * teams table, and sets posts a team's member list straight to the server as a given user. The
 * tests then open the team row's dialog, the member picker or the member list and compare what the
 * screen shows with the server's teams table. Picker pages are TeamMemberListFragment instances
 * found by searchMode, and the call test stores a VoIP account before dialling.
 */
package com.syriza.cmp.freecall.pelronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CallSteps;
import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.chat.ui.ChatRoomFragment;
import app.chat.ui.ChatSteps;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    /** The chat as seeded and no teams yet. */
    static Host newHost() throws Exception {
        Host host = ChatSteps.newHost();
        // The table is replaced under the server's lock, so a request handled at the same moment
        // never sees a half-set state.
        synchronized (StandInServer.running) {
            StandInServer.running.state.put("teams", new JSONArray());
        }
        return host;
    }

    /** A user sets a team's members (a new team without teamId) from their own app; the answer's data. */
    static JSONObject sets(String user, String teamId, String... members) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : members) {
            // Each member is sent with an empty AccountName; only the ids decide who is in the
            // team.
            list.put(new JSONObject().put("AccountID", id).put("AccountName", ""));
        }
        JSONObject q = new JSONObject().put("CompanyID", "C001").put("AccountID", user).put("TeamName", "Support desk")
                .put("RoomType", "1").put("Members", list);
        // Without TeamID the server makes a new team; with one it replaces that team's members,
        // which the refresh test relies on.
        if (teamId != null) {
            q.put("TeamID", teamId);
        }
        // The first four characters of the reply are dropped before JSON parsing. A code other
        // than "0" fails the test with the server's message, and the data field is itself a JSON
        // string that is parsed again.
        JSONObject answer = new JSONObject(ChatSteps.call("/freecall/FreeCall/AddNewMemberToPelroNia", user, q).substring(4));
        assertEquals(answer.getString("message"), "0", answer.getString("code"));
        return new JSONObject(answer.getString("data"));
    }

    /** Alice's chat tab with Bob's team open in its row's dialog, and the choice made. */
    static void chooseOnTeamRow(Host host, int choice) {
        ChatRoomFragment chat = ChatSteps.chatTab(host);
        // The team section opens when teams first appear: its header, then the team.
        chat.listView.performItemClick(null, 1, 1);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The choice indexes the row dialog's list: these tests use 0 to call the team, 1 for the
        // member list and 2 for the editing picker.
        items.performItemClick(null, choice, choice);
        host.settle();
    }

    /**
     * Fragments are scanned in manager order and the first one with the wanted searchMode is
     * returned; if none matches, an AssertionError names the mode.
     */
    static TeamMemberListFragment page(AddTeamMemberTabHostActivity picker, int searchMode) {
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamMemberListFragment && ((TeamMemberListFragment) f).searchMode == searchMode) {
                return (TeamMemberListFragment) f;
            }
        }
        throw new AssertionError("no page for search mode " + searchMode);
    }

    static JSONArray serverMembers(String teamId) throws Exception {
        return StandInServer.running.find("teams", "TeamID", teamId).getJSONArray("Members");
    }

    @Test
    public void aNewTeamIsMadeFromMembersPickedInTheCompanyTab() throws Exception {
        Host host = newHost();
        ChatRoomFragment chat = ChatSteps.chatTab(host);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_team));
        AddTeamMemberTabHostActivity picker = (AddTeamMemberTabHostActivity) host.settle();

        // The company tab searches the directory; Bob is picked from the suggestions.
        TeamMemberListFragment company = page(picker, 1);
        company.filterView.setText("Bob");
        company.getView().findViewById(R.id.btn_startSearch).performClick();
        host.settle();
        // A fresh ListView carries the suggestion adapter, so the filter view's click listener can
        // be called directly with the first suggestion at position 0.
        ListView suggestions = new ListView(picker);
        suggestions.setAdapter(company.suggestionAdapter);
        company.filterView.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("U1002@corp.example", picker.memberAdapter.members.get(0).name);

        // OK asks for the room type (audio), then the name.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // Row 1 of the room-type list is the audio type, which reaches the server as RoomType "1".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText(" Launch ");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue(picker.isFinishing());
        JSONObject team = StandInServer.running.find("teams", "TeamName", "Launch");
        assertEquals("1", team.getString("RoomType"));
        // The creating user is listed first, ahead of the picked member, and the chat adapter
        // counts both of them.
        assertEquals("U1001@corp.example", serverMembers(team.getString("TeamID")).getJSONObject(0).getString("AccountID"));
        assertEquals("U1002@corp.example", serverMembers(team.getString("TeamID")).getJSONObject(1).getString("AccountID"));
        assertEquals("Launch", chat.adapter.teams.get(0).teamName);
        assertEquals(2, chat.adapter.teams.get(0).teamPeopleCount);
    }

    @Test
    public void aTeamIdEditsThatTeamAndItsCreatorRemovesMembers() throws Exception {
        Host host = newHost();
        String teamId = sets("U1001@corp.example", null, "U1002@corp.example", "U1003@corp.example").getString("TeamID");
        chooseOnTeamRow(host, 2);
        AddTeamMemberTabHostActivity picker = (AddTeamMemberTabHostActivity) host.top();
        // Three rows: the creator plus the two members passed to sets.
        assertEquals(3, picker.memberAdapter.getCount());

        // Alice made the team, so every row has a remove button; she drops Dan and confirms.
        ListView rows = page(picker, 1).getListView();
        // Building row 2's view through the adapter exposes its remove button without the list
        // having to lay the row out.
        picker.memberAdapter.getView(2, null, rows).findViewById(R.id.btn_removeMember).performClick();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue(picker.isFinishing());
        // The table still holds a single team after the edit, so sending the TeamID updated the
        // team instead of adding another.
        assertEquals(1, StandInServer.running.table("teams").length());
        assertEquals(2, serverMembers(teamId).length());
        assertEquals("U1002@corp.example", serverMembers(teamId).getJSONObject(1).getString("AccountID"));
    }

    @Test
    public void theMemberListFollowsARemovalOnTheServer() throws Exception {
        Host host = newHost();
        String teamId = sets("U1002@corp.example", null, "U1001@corp.example", "U1003@corp.example").getString("TeamID");
        // This team is made by another account, so choice 1 opens the member list instead of the
        // picker.
        chooseOnTeamRow(host, 1);
        TeamMemberListActivity list = (TeamMemberListActivity) host.top();
        assertEquals(3, list.adapter.getCount());
        assertEquals("Dan", list.adapter.members.get(2).value);

        // Bob removes Dan; the list's next refresh (10 s) leaves him out.
        sets("U1002@corp.example", teamId, "U1001@corp.example");
        // Advancing the main looper's clock by 10 seconds fires the list's periodic refresh, which
        // fetches the member list changed by sets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertEquals(2, list.adapter.getCount());
        // The title is the string resource followed by the member count in parentheses, here
        // "(2)".
        assertEquals(list.getString(R.string.title_team_meet_member_all) + "(2)", list.getTitle().toString());
    }

    @Test
    public void aTeamCallDialsTheRoomTheServerAnswers() throws Exception {
        Host host = newHost();
        CallSteps.storeVoipAccount(RuntimeEnvironment.getApplication());
        JSONObject team = sets("U1002@corp.example", null, "U1001@corp.example");
        // Choice 0 starts the call. The dialled username and the x-PelroNiaID header must match
        // DialNumber and RoomID from the server's answer to sets.
        chooseOnTeamRow(host, 0);

        Call call = LinphoneManager.getCore().getCurrentCall();
        assertEquals(team.getString("DialNumber"), call.getRemoteAddress().getUsername());
        assertEquals(team.getString("RoomID"), call.getCurrentParams().getCustomHeader("x-PelroNiaID"));
    }
}
