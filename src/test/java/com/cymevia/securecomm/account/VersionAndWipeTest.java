/*
 * Drives the version check and remote wipe that MainActivity runs on resume, changing the server's
 * AccountSettingsArea between resumes to choose the check's answer. The check runs at most once a
 * minute, tracked in CheckVersionHandler's static lastCheckTime; minutePassed() zeroes it so the
 * next resume checks again. A client floor above the app's version gives an update dialog that can
 * be put off; an auth floor above it gives one with no way out, which opens the store and finishes
 * the activity. A remote delete order for one of two signed-in accounts logs out only that account
 * and switches the app to the other.
 */
package com.cymevia.securecomm.account;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cymevia.securecomm.BuildConfig;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.AddAccount;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.ui.handler.CheckVersionHandler;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.cymevia.securecomm.ui.util.PreferenceUtil;
import org.robolectric.RuntimeEnvironment;

import server.AccountSettingsArea;
import server.Users;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Version check and forced update, remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndWipeTest {

    /** A minute has passed since the last check (the check runs at most once a minute). */
    private static void minutePassed() throws Exception {
        // The field is static, so it is set with a null instance; 0 puts the last check far enough
        // back that the once-a-minute limit no longer holds.
        java.lang.reflect.Field last = CheckVersionHandler.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /** Resumes the main screen a minute after the last check and waits for the update dialog it shows. */
    private static AlertDialog updateDialogAfterResume(ActivityController<MainActivity> main) throws Exception {
        // Clears the shown dialogs so waitForDialog can only find the dialog this resume produces,
        // not one left from an earlier check.
        ShadowDialog.reset();
        minutePassed();
        // The pause and resume make MainActivity run its version check.
        main.pause().resume();
        Dialog dialog = Screens.waitForDialog(main.get().getString(R.string.info_update), 10000);
        assertNotNull("the version check answers with an update dialog", dialog);
        return (AlertDialog) dialog;
    }

    @Test
    public void versionFloorAsksForUpdateAndForcesIt() throws Exception {
        SignIn.signIn("+886900000131", "Vera");
        AccountSettingsArea area = StandInServer.get().area(AccountSettingsArea.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();                // back from the permission request the main screen makes

        area.clientVersionFloor = "2.9.12";   // a newer app is out: the user may update later
        AlertDialog optional = updateDialogAfterResume(main);
        // The optional update dialog carries a negative button with text, which puts the update
        // off.
        assertNotNull("the optional update can be put off", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // AccountSettingsArea records the version the app sent with the check.
        assertEquals("the check sends the app's version", BuildConfig.VERSION_NAME, area.clientVersionSent);
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Putting the update off leaves the main screen running.
        assertFalse(main.get().isFinishing());

        area.authVersionFloor = "1.0.54";     // the app's auth version 1.0.53 is no longer accepted
        AlertDialog forced = updateDialogAfterResume(main);
        // The forced update hides its negative button, so the user cannot put it off.
        assertEquals(android.view.View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store;
        // Skips started activities whose intents carry no data Uri until the store link is
        // reached.
        do {
            store = shadowOf(main.get()).getNextStartedActivity();
        } while (store != null && store.getData() == null);
        assertTrue("Upgrade opens the store", store.getData().toString().startsWith("https://play.google.com/store/apps/details"));
        assertTrue("the app does not go on without the update", main.get().isFinishing());
        // Lowers both floors again, so later version checks on this server area find the app up to
        // date.
        area.authVersionFloor = "0.0.0";
        area.clientVersionFloor = "0.0.0";
    }

    @Test
    public void remoteDeleteWipesOnlyThatAccount() throws Exception {
        Users.User kept = SignIn.signIn("+886900000132", "Keith");
        Users.User lost = AddAccount.add(Robolectric.buildActivity(MainActivity.class).setup().get(), "+886900000133", "Lost phone");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(lost.name, preferences.getMainAccount());
        AccountSettingsArea area = StandInServer.get().area(AccountSettingsArea.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();                // back from the permission request the main screen makes
        // The token is kept because the server replaces lost.token when the app logs the account
        // out there.
        String lostToken = lost.token;

        area.remoteDelete.add(lost.name);   // the owner asked the server to wipe the lost phone's account
        minutePassed();
        // A minute past the last check, the resume runs the check that carries out the delete
        // order.
        main.pause().resume();
        assertTrue("the wipe logs the account out", StartApp.waitFor(() -> !preferences.getAccountList().contains(lost.name), 10000));
        assertTrue("the app logs it out on the server", StartApp.waitFor(() -> !lostToken.equals(lost.token), 5000));
        assertEquals("the other account goes on", kept.name, preferences.getMainAccount());
        assertEquals("", preferences.getToken(lost.name));
        assertEquals("its data is gone", "", preferences.getNickName(lost.name));
        assertEquals("Keith", preferences.getNickName(kept.name));
        // The server removes the name from remoteDelete once the app has acted on it.
        assertTrue("the order was carried out", area.remoteDelete.isEmpty());
        Intent next;
        // Skips started activities until the one carrying PARAM_SWITCH_ACCOUNT, the switch to the
        // remaining account.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !next.hasExtra("PARAM_SWITCH_ACCOUNT"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
