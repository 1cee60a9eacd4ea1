/*
 * Drives the linked-devices flow end to end under Robolectric. The test signs in and links two
 * desktops on the DevicesArea of StandInServer. It then opens DesktopAndWebActivity, renames one
 * device in ChangeDeviceNameActivity, and logs every device out through the confirmation dialog.
 * The app's requests change the server's device data, so each check polls through StartApp.waitFor
 * rather than reading once. The row helper walks the list's view tree to find a clickable row by
 * its shown name, and signOut clears the stored global data after each test.
 */
package com.cymevia.securecomm.devices;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.ChangeDeviceNameActivity;
import com.cymevia.securecomm.ui2.view.DesktopAndWebActivity;
import com.cymevia.securecomm.ui2.view.DeviceManagementInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.DevicesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The linked desktops on DesktopAndWebActivity, one's details, renaming it (ChangeDeviceNameActivity) and
 *  logging all of them out from the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Runs after each test, so the account signed in here is cleared from the preferences before
     * the next test signs in its own.
     */
    @After
    public void signOut() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    @Test
    public void listsRenamesAndLogsOutDevices() throws Exception {
        Users.User me = SignIn.signIn("2025555281", "Me108");
        DevicesArea area = StandInServer.get().area(DevicesArea.class);
        area.link(me, "71", "Office PC");
        area.link(me, "72", "Home Mac");
        // The Device entries read later through this map are how the test sees the rename and the
        // logouts reach the server; each lambda below reads them again on every poll.
        Map<String, DevicesArea.Device> devices = area.devices(me);

        // As SettingFragment's "desktop and web" row opens it.
        DesktopAndWebActivity screen = Robolectric.buildActivity(DesktopAndWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DesktopAndWebActivity.class)).setup().get();
        // The expected title is the linked-devices string formatted with 2, matching the two links
        // made above. The list fills asynchronously, so the check polls for up to 15 seconds.
        String title = screen.getString(R.string.device_management_linked_devices, 2);
        assertTrue(StartApp.waitFor(() -> title.contentEquals(((TextView) screen.findViewById(R.id.loginManagementTitle)).getText()), 15000));
        View office = row(screen.findViewById(R.id.connectedDeviceList), "Office PC");
        assertTrue(row(screen.findViewById(R.id.connectedDeviceList), "Home Mac") != null);

        // Under Robolectric a click only records the intent it starts, so the info screen is built
        // by hand from that intent to check it shows the Office PC name.
        office.performClick();
        Intent infoIntent = shadowOf(screen).getNextStartedActivity();
        DeviceManagementInfoActivity info = Robolectric.buildActivity(DeviceManagementInfoActivity.class, infoIntent).setup().get();
        assertEquals("Office PC", ((TextView) info.findViewById(R.id.deviceNameTxt)).getText().toString());

        // Renaming: an empty name is refused with the screen's own words, then "Work PC" is kept.
        Intent renameIntent = new Intent(screen, ChangeDeviceNameActivity.class).putExtra("deviceId", "71").putExtra("deviceName", "Office PC");
        // The rename screen takes device id 71 and the old name as extras, built here directly
        // rather than reached by a click.
        ChangeDeviceNameActivity rename = Robolectric.buildActivity(ChangeDeviceNameActivity.class, renameIntent).setup().get();
        EditText name = rename.findViewById(R.id.editDeviceName);
        name.setText("");
        rename.findViewById(R.id.btnSave).performClick();
        // Saving an empty name must show the info_enter_new_name toast; ShadowToast gives the text
        // of the latest toast shown.
        assertEquals(rename.getString(R.string.info_enter_new_name), ShadowToast.getTextOfLatestToast());
        name.setText("Work PC");
        rename.findViewById(R.id.btnSave).performClick();
        // The server-side Device name becoming Work PC shows the save reached the server; the
        // screen finishing is then checked with a shorter wait.
        assertTrue(StartApp.waitFor(() -> "Work PC".equals(devices.get("71").name), 15000));
        assertTrue(StartApp.waitFor(rename::isFinishing, 5000));

        // Log out from every device, confirmed.
        screen.findViewById(R.id.btnLogoutAllDevices).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the latest dialog confirms, after which both devices must reach
        // status 2 on the server.
        assertTrue(StartApp.waitFor(() -> devices.get("71").status == 2 && devices.get("72").status == 2, 15000));
        // The list must eventually show the name set on the other screen, and the logout-all
        // button must end up hidden.
        assertTrue("the list shows the new name", StartApp.waitFor(() -> row(screen.findViewById(R.id.connectedDeviceList), "Work PC") != null, 15000));
        assertTrue(StartApp.waitFor(() -> screen.findViewById(R.id.btnLogoutAllDevices).getVisibility() == View.GONE, 15000));
    }

    /** The device row that shows this name, or null. */
    private static View row(View list, String name) {
        // Depth-first search: a view that is not a group has no rows under it, so the search ends
        // there and returns null.
        if (list instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) list;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                TextView text = child.findViewById(R.id.deviceNameTxt);
                // A child matches when its deviceNameTxt shows exactly this name and has a parent,
                // and the child itself carries a click listener; a labelled child without a
                // listener is searched further down instead.
                if (text != null && text.getParent() != null && name.contentEquals(text.getText())
                        && child.findViewById(R.id.deviceNameTxt) == text && child.hasOnClickListeners()) {
                    return child;
                }
                // Descends into the child when it is not the row, so rows nested in wrapper
                // layouts are still found; the first match in child order wins.
                View inner = row(child, name);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
