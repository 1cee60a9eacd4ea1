/*
 * Exercises the older desktop-session list on DeviceManagementActivity against the DevicesArea of
 * StandInServer. The first test queues two desktop requests and approves one through its btnAuth
 * button. It then logs that desktop out with the remote-delete box checked, and turns the allow
 * switch off twice, answering the confirmation No and then Yes. The second test checks that
 * answering No turns the switch back on. Rows come from the row helper, which inflates them afresh
 * from the list's adapter on each lookup; the desktop's flags and the allow flag on the server are
 * polled with StartApp.waitFor, and signOut clears stored data after every test.
 */
package com.cymevia.securecomm.devices;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.DeviceManagementActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.DevicesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The legacy desktop sessions on DeviceManagementActivity — approve one of two waiting desktops, log it out
 *  with a remote wipe, and turn desktop login off. */
@RunWith(RobolectricTestRunner.class)
public class LegacyDesktopTest {

    /**
     * Clears the preferences written by sign-in so the next test starts without this account.
     */
    @After
    public void signOut() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    @Test
    public void approvesLogsOutAndForbidsDesktops() throws Exception {
        Users.User me = SignIn.signIn("2025555301", "Me110");
        DevicesArea area = StandInServer.get().area(DevicesArea.class);
        // Only the Lab PC handle is kept, since its loggedIn and remoteDeleted flags are what the
        // test reads; Den PC is checked through the list alone.
        DevicesArea.Desktop lab = area.requestDesktop(me, "Lab PC", "4711");
        area.requestDesktop(me, "Den PC", "4712");

        // As the new-desktop notice opens it.
        DeviceManagementActivity screen = Robolectric.buildActivity(DeviceManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceManagementActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listDevice);
        // Both waiting desktops must have a row with a visible btnAuth and their name before
        // anything is clicked.
        assertTrue(StartApp.waitFor(() -> row(list, R.id.btnAuth, "Lab PC") != null && row(list, R.id.btnAuth, "Den PC") != null, 15000));

        row(list, R.id.btnAuth, "Lab PC").findViewById(R.id.btnAuth).performClick();
        assertTrue("Lab PC logged in", StartApp.waitFor(() -> lab.loggedIn, 15000));
        // Approval also puts a syncKey entry in the user's server data; the test only checks that
        // it is present.
        assertNotNull("the key zip was put", me.data.get("syncKey"));
        // After approval the same desktop must have a visible btnLogout, while Den PC still has a
        // visible approve button.
        assertTrue(StartApp.waitFor(() -> row(list, R.id.btnLogout, "Lab PC") != null, 15000));
        assertTrue("Den PC still waits", row(list, R.id.btnAuth, "Den PC") != null);

        View logged = row(list, R.id.btnLogout, "Lab PC");
        ((CheckBox) logged.findViewById(R.id.checkRemoteDelete)).setChecked(true);
        // The remote-delete box is checked on the same inflated row before its logout button is
        // clicked, so the server must see loggedIn cleared and remoteDeleted set.
        logged.findViewById(R.id.btnLogout).performClick();
        assertTrue(StartApp.waitFor(() -> !lab.loggedIn && lab.remoteDeleted, 15000));
        // Once logged out, no row pairs Lab PC with a visible logout button.
        assertTrue(StartApp.waitFor(() -> row(list, R.id.btnLogout, "Lab PC") == null, 15000));

        // Turning desktop login off asks first: "No" keeps it on, "Yes" turns it off.
        ((Switch) row(list, R.id.switchAllow, null).findViewById(R.id.switchAllow)).setChecked(false);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is never true makes this call serve only as a short pause, giving any
        // request from the No answer time to reach the server before the allow flag is read.
        StartApp.waitFor(() -> false, 300);
        // Answering No must leave desktop login allowed on the server.
        assertTrue(area.desktopAllowed(me));
        ((Switch) row(list, R.id.switchAllow, null).findViewById(R.id.switchAllow)).setChecked(false);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch row is looked up again with a null name, matching any row whose switchAllow
        // is visible; the Yes answer must turn the server's flag off.
        assertTrue(StartApp.waitFor(() -> !area.desktopAllowed(me), 15000));
    }

    /** Turning desktop login off and answering "No" leaves its switch on. */
    @Test
    public void noKeepsTheSwitchOn() throws Exception {
        Users.User me = SignIn.signIn("2025555302", "Me110b");
        DeviceManagementActivity screen = Robolectric.buildActivity(DeviceManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceManagementActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listDevice);
        assertTrue(StartApp.waitFor(() -> row(list, R.id.switchAllow, null) != null, 15000));
        // The switch row is found by view id alone; it must start checked, so desktop login starts
        // allowed for a new account.
        Switch allow = row(list, R.id.switchAllow, null).findViewById(R.id.switchAllow);
        assertTrue(allow.isChecked());
        // The click turns the switch off and brings up the confirmation dialog, whose negative
        // button is pressed next.
        allow.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The switch must be checked again within 5 seconds, and the server must still allow
        // desktop login.
        assertTrue("\"No\" turns the switch back on", StartApp.waitFor(allow::isChecked, 5000));
        assertTrue(StandInServer.get().area(DevicesArea.class).desktopAllowed(me));
    }

    /** The row of the list that has this view and (when given) shows this desktop name. */
    private static View row(ListView list, int viewId, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row from its current data each
            // time, rather than reading a row the ListView already laid out.
            View row = list.getAdapter().getView(i, null, list);
            View wanted = row.findViewById(viewId);
            TextView pcName = row.findViewById(R.id.textPCName);
            // A row matches when the wanted view exists and is VISIBLE and, if a name is given,
            // its textPCName shows exactly that name; the first match in adapter order is
            // returned, or null when there is none.
            if (wanted != null && wanted.getVisibility() == View.VISIBLE
                    && (name == null || (pcName != null && name.contentEquals(pcName.getText())))) {
                return row;
            }
        }
        return null;
    }
}
