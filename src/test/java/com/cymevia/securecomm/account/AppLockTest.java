package com.cymevia.securecomm.account;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AppLockActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SecurityAndPrivacyActivity;
import com.cymevia.securecomm.ui2.view.SetAppLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: set a PIN app lock (a mistyped confirmation first), the lock on returning to the app (a wrong PIN first),
 *  turning the lock off with the PIN. */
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

    @Test
    public void setPinLockUnlockAndTurnItOff() throws Exception {
        SignIn.signIn("+886900000181", "Lou");
        PreferenceUtil preferences = PreferenceUtil.getInstance();

        SecurityAndPrivacyActivity security = Robolectric.buildActivity(SecurityAndPrivacyActivity.class).setup().get();
        security.findViewById(R.id.frameAppLock).performClick();
        Intent open = shadowOf(security).getNextStartedActivity();
        ActivityController<SetAppLockActivity> settings = Robolectric.buildActivity(SetAppLockActivity.class, open).setup();
        ListView types = settings.get().findViewById(R.id.listLockType);
        types.performItemClick(types.getChildAt(1), 1, 1);                  // PIN
        Intent setIntent = shadowOf(settings.get()).getNextStartedActivity();
        AppLockActivity set = Robolectric.buildActivity(AppLockActivity.class, setIntent).setup().get();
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
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();                 // back from the permission request
        main.pause().resume();                 // back from another app
        Intent lockIntent = StartApp.started(main.get(), AppLockActivity.class);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        type(lock, "1111");
        assertEquals(lock.getString(R.string.msg_invalid_code) + " (1)", info(lock));
        assertFalse(lock.isFinishing());
        type(lock, "2580");
        assertTrue("the right PIN lets the user in", lock.isFinishing());

        // turning the lock off asks for the PIN
        settings = Robolectric.buildActivity(SetAppLockActivity.class, open).setup();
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
}
