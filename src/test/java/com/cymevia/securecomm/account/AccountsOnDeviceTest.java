package com.cymevia.securecomm.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cymevia.securecomm.AddAccount;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.CountryCodeActivity;
import com.cymevia.securecomm.ui2.view.DeleteAccountActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Several accounts on the device: switch and log out; delete the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountsOnDeviceTest {

    /** The next screen the app started from outside an activity (SwitchAccountManager uses the application). */
    private static Intent nextFromApp() {
        // Returns null once the application's queue of started intents is empty, which is why
        // callers loop on it until null to drop screens queued earlier.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void switchAccountsAndLogOne() throws Exception {
        // Ann signs in first and AddAccount adds Ben from the main screen, so Ben must become the
        // main account while Ann stays in the account list.
        Users.User ann = SignIn.signIn("+886900000161", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Users.User ben = AddAccount.add(main, "+886900000162", "Ben");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(ben.name, preferences.getMainAccount());
        assertTrue(preferences.getAccountList().contains(ann.name));

        // A new main screen is built after both accounts exist, and its account title opens the
        // sheet listing the other account.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.accountTitleLayout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("the sheet offers the other account", Screens.texts(sheet.getWindow().getDecorView()).contains("Ann"));
        // Drains what was started earlier so that the nextFromApp after the switch returns the
        // intent the switch itself started.
        while (nextFromApp() != null) {
            // earlier screens
        }
        // The test expects itemAccount1 to be Ann's row; switching makes her the main account and
        // restarts MainActivity with PARAM_SWITCH_ACCOUNT set.
        sheet.findViewById(R.id.itemAccount1).performClick();
        assertEquals(ann.name, preferences.getMainAccount());
        Intent switched = nextFromApp();
        assertEquals(MainActivity.class.getName(), switched.getComponent().getClassName());
        assertTrue(switched.getBooleanExtra("PARAM_SWITCH_ACCOUNT", false));

        main = Robolectric.buildActivity(MainActivity.class, switched).setup().get();
        ProfileFragment profile = Screens.openProfile(main);
        String annToken = ann.token;
        profile.getView().findViewById(R.id.frameLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_logout).performClick();
        // Lets the main looper show the confirmation dialog before dialogWith searches for it by
        // its message.
        ShadowLooper.idleMainLooper();
        Dialog confirm = Screens.dialogWith(main.getString(R.string.confirm_logout));
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is No, so nothing may change.
        assertEquals("No keeps the account signed in", ann.name, preferences.getMainAccount());

        profile.getView().findViewById(R.id.frameLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_logout).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming logs Ann out: Ben takes over, Ann moves from the account list to the
        // non-login list, and her stored token becomes empty.
        Screens.pressPositive(Screens.dialogWith(main.getString(R.string.confirm_logout)));
        assertEquals("the other account takes over", ben.name, preferences.getMainAccount());
        assertFalse(preferences.getAccountList().contains(ann.name));
        assertTrue(preferences.getNonLoginAccountList().contains(ann.name));
        assertEquals("", preferences.getToken(ann.name));
        assertTrue("the server ends the session", StartApp.waitFor(() -> !annToken.equals(ann.token), 10000));
        assertEquals("Ben", preferences.getNickName(ben.name));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deleteTheAccount() throws Exception {
        Users.User dora = SignIn.signIn("+886900000163", "Dora");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileFragment profile = Screens.openProfile(main);
        // Each row must be reachable inside the 360x640 dp window that the Config qualifiers set.
        LanguageTest.assertReachable(profile.getView().findViewById(R.id.frameDisplayName));
        LanguageTest.assertReachable(profile.getView().findViewById(R.id.frameLogout));
        LanguageTest.assertReachable(main.findViewById(R.id.meSafeBoxTabLayout));
        View row = profile.getView().findViewById(R.id.frameDeleteAccount);
        LanguageTest.assertReachable(row);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeleteAccountActivity.class.getName(), open.getComponent().getClassName());
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, open).setup().get();
        EditText phone = delete.findViewById(R.id.editPhoneNumber);

        // A number that is not the account's must be refused: a toast appears, the user is not
        // deleted, and Dora stays the main account.
        phone.setText("900000999");                     // not the account's number
        delete.findViewById(R.id.deleteAccountBtn).performClick();
        Screens.pressPositive(Screens.dialogWith(delete.getString(R.string.delete_account_desc_dialog)));
        assertTrue("a wrong number is refused", StartApp.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 10000));
        assertFalse(dora.deleted);
        assertEquals(dora.name, PreferenceUtil.getInstance().getMainAccount());

        // the account's number is Taiwanese: pick the country first
        delete.findViewById(R.id.textCountryCode).performClick();
        Intent pick = shadowOf(delete).getNextStartedActivity();
        CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, pick).setup().get();
        // The picker fills its list asynchronously; the search text then filters it to Taiwan.
        StartApp.waitFor(() -> ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter() != null, 5000);
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("taiwan");
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        ShadowLooper.idleMainLooper();
        // The list is measured and laid out by hand at 1080x1920 px so that it creates child rows
        // to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Clicks the first row whose texts include Taiwan; if none matches, nothing is clicked and
        // the +886 assertion below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("Taiwan")) {
                list.getChildAt(i).findViewById(R.id.mainFrame).performClick();
                break;
            }
        }
        // Hands the picker's result back to the delete screen, which then shows +886 in its
        // country code.
        shadowOf(delete).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String shown = ((android.widget.TextView) delete.findViewById(R.id.textCountryCode)).getText().toString();
        assertTrue(shown, shown.contains("+886"));
        // The account's number +886900000163 without its country code, which the picker now
        // supplies.
        phone.setText("900000163");
        delete.findViewById(R.id.deleteAccountBtn).performClick();
        Screens.pressPositive(Screens.dialogWith(delete.getString(R.string.delete_account_desc_dialog)));
        assertTrue("the account is deleted", StartApp.waitFor(() -> dora.deleted, 10000));
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getMainAccount().isEmpty(), 10000));
        assertNull("the server no longer knows it", StandInServer.get().users.byName(dora.name));
        assertEquals("", PreferenceUtil.getInstance().getToken(dora.name));
        assertEquals("", PreferenceUtil.getInstance().getNickName(dora.name));
        Intent next = nextFromApp();
        // Skips MainActivity starts queued through the application; the first other screen must be
        // the login choice.
        while (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            next = nextFromApp();
        }
        assertNotNull(next);
        assertEquals("with no account left the login choice opens", "com.cymevia.securecomm.ui2.view.LoginModeActivity",
                next.getComponent().getClassName());
    }
}
