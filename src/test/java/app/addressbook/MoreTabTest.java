/*
 * Checks the last tab of a signed-in main screen. It shows the user's name and department, an edit
 * action and a five-item menu, and the final menu item logs out through a confirmation dialog back
 * to the login screen. Host.signedIn provides the session, and settle runs pending work after each
 * step so the checked activity is the current one.
 */
package app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.LoginNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    @Test
    public void theMoreTabShowsTheUserAndItsMenuAndLogoutReturnsToTheLoginScreen() {
        Host host = new Host();
        MainActivity main = Host.signedIn(host, false);
        int more = main.tabKeys.indexOf("more");
        // The "more" key is expected to be the last entry in tabKeys.
        assertEquals(main.tabKeys.size() - 1, more);
        main.pager.setCurrentItem(more, false);
        host.settle();

        View page = main.pages.get(more).getView();
        assertEquals("Alice  Alice Chen", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Sales", ((TextView) page.findViewById(R.id.departmentName)).getText().toString());
        assertTrue(page.findViewById(R.id.action_edit_contact).isShown());
        ListView menu = page.findViewById(android.R.id.list);
        assertEquals(5, menu.getAdapter().getCount());

        // Position 4 is the last of the five menu items. Only confirming the dialog's positive
        // button carries out the logout.
        menu.performItemClick(null, 4, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(host.settle() instanceof LoginNewActivity);
    }
}
