package com.cymevia.securecomm.account;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AppLockActivity;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SecurityAndPrivacyActivity;
import com.cymevia.securecomm.ui2.view.SetAppLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set a PIN app lock (a mistyped confirmation first, all ten keys inside a phone's window), the lock on
 *  returning to the app (a wrong PIN first), turning the lock off with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
            R.id.btn7, R.id.btn8, R.id.btn9};

    private static void type(AppLockActivity lock, String pin) {
        for (char digit : pin.toCharArray()) {
            lock.findViewById(DIGITS[digit - '0']).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String info(AppLockActivity lock) {
        return ((TextView) lock.findViewById(R.id.textInfo)).getText().toString();
    }

    /** The lock screen the main screen opens when the user comes back to the app. */
    private static AppLockActivity lockOnReturn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();                 // back from the permission request
        main.pause().resume();                 // back from another app
        Intent lockIntent = StartApp.started(main.get(), AppLockActivity.class);
        return Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
    }

    /** The app lock settings that the security screen's app lock row opens. */
    private static ActivityController<SetAppLockActivity> lockSettings() {
        SecurityAndPrivacyActivity security = Robolectric.buildActivity(SecurityAndPrivacyActivity.class).setup().get();
        security.findViewById(R.id.frameAppLock).performClick();
        return Robolectric.buildActivity(SetAppLockActivity.class, shadowOf(security).getNextStartedActivity()).setup();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setPinLockUnlockAndTurnItOff() throws Exception {
        SignIn.signIn("+886900000181", "Lou");
        PreferenceUtil preferences = PreferenceUtil.getInstance();

        ActivityController<SetAppLockActivity> settings = lockSettings();
        ListView types = settings.get().findViewById(R.id.listLockType);
        types.performItemClick(types.getChildAt(1), 1, 1);                  // PIN
        Intent setIntent = shadowOf(settings.get()).getNextStartedActivity();
        AppLockActivity set = Robolectric.buildActivity(AppLockActivity.class, setIntent).setup().get();
        for (int key : DIGITS) {                                             // a phone's window holds the whole pad
            View digit = set.findViewById(key);
            Rect shown = new Rect();
            assertTrue("key " + ((TextView) digit).getText() + " inside the window", digit.getGlobalVisibleRect(shown)
                    && shown.height() == digit.getHeight() && digit.getHeight() > 0);
        }
        type(set, "2580");
        type(set, "2581");
        assertEquals(set.getString(R.string.info_passcode_not_match), info(set));
        assertEquals("no lock yet", 0, preferences.getAppLockType());
        type(set, "2580");
        type(set, "2580");
        assertTrue(set.isFinishing());
        assertEquals(1, preferences.getAppLockType());
        assertEquals("2580", preferences.getAppLockPassword());
        shadowOf(settings.get()).receiveResult(setIntent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());

        // back in the app later: the screen asks for the PIN first
        AppLockActivity lock = lockOnReturn();
        type(lock, "1111");
        assertEquals(lock.getString(R.string.msg_invalid_code) + " (1)", info(lock));
        assertFalse(lock.isFinishing());
        type(lock, "2580");
        assertTrue("the right PIN lets the user in", lock.isFinishing());

        // turning the lock off asks for the PIN
        settings = lockSettings();
        types = settings.get().findViewById(R.id.listLockType);
        types.performItemClick(types.getChildAt(0), 0, 0);                  // none
        Intent check = shadowOf(settings.get()).getNextStartedActivity();
        AppLockActivity confirm = Robolectric.buildActivity(AppLockActivity.class, check).setup().get();
        type(confirm, "2580");
        assertTrue(confirm.isFinishing());
        shadowOf(settings.get()).receiveResult(check, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(0, preferences.getAppLockType());
        assertEquals("", preferences.getAppLockPassword());
    }

    /** Anti-stress: while a PIN lock is on, the app lock settings set a second code; typed on the lock screen it
     *  wipes the account from the device and logs it out, and the app shows the login choice. */
    @Test
    public void antiStressCodeWipesTheAccount() throws Exception {
        Users.User me = SignIn.signIn("+886900000182", "Stella");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        db.addContact("friend182", "Friend", "", 182L, false, true);
        View antiStress = lockSettings().get().findViewById(R.id.textAntiStress);
        assertEquals("no lock, no anti-stress code", View.GONE, antiStress.getVisibility());
        preferences.setAppLockType(1);         // a PIN lock, as setPinLockUnlockAndTurnItOff sets it
        preferences.setAppLockPassword("2580");

        SetAppLockActivity settings = lockSettings().get();
        antiStress = settings.findViewById(R.id.textAntiStress);
        assertEquals(View.VISIBLE, antiStress.getVisibility());
        antiStress.performClick();
        AppLockActivity set = Robolectric.buildActivity(AppLockActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        type(set, "1379");
        type(set, "1379");
        assertTrue(set.isFinishing());
        assertTrue(preferences.getEnableAntiStress());
        assertEquals("1379", preferences.getAntiStressPassword());
        assertEquals("the PIN stays", "2580", preferences.getAppLockPassword());

        AppLockActivity lock = lockOnReturn();
        type(lock, "1379");
        assertTrue(lock.isFinishing());
        StartApp.started(lock, LoginModeActivity.class);   // the login choice, as on a fresh install
        assertEquals("", preferences.getMainAccount());
        assertEquals("", preferences.getToken(me.name));
        assertNull("the device's data is gone", db.getContactByAccountName("friend182"));
        assertEquals("the lock is off", 0, preferences.getAppLockType());
        assertTrue("logged out on the stand-in", StartApp.waitFor(() -> StandInServer.get().received.stream()
                .anyMatch(r -> r.startsWith("POST ") && r.endsWith("/user_service/logout")), 10000));
    }

    /** Six wrong PINs lock the pad for three minutes; once the wait is over, the right PIN lets the user in. */
    @Test
    public void rightPinUnlocksAfterTheLockout() throws Exception {
        SignIn.signIn("+886900000183", "Lena");
        PreferenceUtil.getInstance().setAppLockType(1);         // a PIN lock, as setPinLockUnlockAndTurnItOff sets it
        PreferenceUtil.getInstance().setAppLockPassword("2580");

        AppLockActivity lock = lockOnReturn();
        for (int wrong = 0; wrong < 6; wrong++) {
            type(lock, "1111");
        }
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);   // the three minutes' wait
        type(lock, "2580");
        assertTrue("the right PIN lets the user in after the wait", lock.isFinishing());
    }
}
