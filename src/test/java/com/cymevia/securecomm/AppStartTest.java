/*
 * Robolectric tests of app start: which screen InitialActivity routes to for each account and
 * app-lock state, and how MainActivity handles its network callbacks and network check across
 * recreation and destruction. Each test sets up its state through PreferenceUtil, with users
 * created on StandInServer, then builds activities with Robolectric. StartApp.launchAndRoute
 * reports the Intent the built screen started next. The tests share one process's preferences, so
 * the order of steps within a test matters.
 */
package com.cymevia.securecomm;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AppLockActivity;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;
import server.Users;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static String routeFromInitialScreen() throws Exception {
        // A new InitialActivity is built on each call, so the route reflects whatever preferences
        // are stored at that moment.
        Intent next = StartApp.launchAndRoute(Robolectric.buildActivity(InitialActivity.class).setup(), 10000);
        assertNotNull("InitialActivity started no screen", next);
        return next.getComponent().getClassName();
    }

    /** An account of the stand-in, signed in on this device (the server would log an unknown one out). */
    private static void signedInOnThisDevice(String phone) {
        // The user's name and token come from the server's own record, so the stored token matches
        // it.
        Users.User user = StandInServer.get().users.create(phone);
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        preferences.setMainAccount(user.name);
        preferences.setToken(user.name, user.token);
        preferences.setHasNickName(true);
    }

    @Test
    public void initialScreenRoutesByAccountState() throws Exception {
        // The host starts before the application class is checked and before any routing.
        StartApp.startHost();
        assertTrue(RuntimeEnvironment.getApplication() instanceof SecureCommApplication);
        // No main account is stored yet at this point, so this is the fresh-install case.
        assertEquals("a fresh install goes to the login choice", LoginModeActivity.class.getName(), routeFromInitialScreen());

        signedInOnThisDevice("+12025550990");
        assertEquals("a logged-in account goes to the main screen", MainActivity.class.getName(), routeFromInitialScreen());
        // The main screen is really started once, so the lock case below runs after a screen of
        // the app has been open.
        Robolectric.buildActivity(MainActivity.class).setup();

        // The account stays signed in; only the stored lock type changes, yet the route is
        // expected to change.
        PreferenceUtil.getInstance().setAppLockType(1);
        assertEquals("with an app lock set, its lock screen comes first", AppLockActivity.class.getName(), routeFromInitialScreen());
    }

    /** JUnit's fixed default order runs this case first, while no screen of the app has started in this process. */
    @Test
    public void launchFromOutsideCannotSkipTheAppLock() throws Exception {
        StartApp.startHost();
        signedInOnThisDevice("+12025550991");
        PreferenceUtil.getInstance().setAppLockType(1);
        // another app starts the launcher activity (no screen of the app is open) asking it to skip the lock
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class).putExtra(InitialActivity.KEY_IGNORE_APP_LOCK, true);
        // The launch Intent is passed to buildActivity so that its extra reaches InitialActivity.
        Intent next = StartApp.launchAndRoute(Robolectric.buildActivity(InitialActivity.class, launch).setup(), 10000);
        assertNotNull("InitialActivity started no screen", next);
        // The lock screen is expected even though the extra asked to skip it.
        assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The main screen, recreated by a switch to dark mode, leaves as many network callbacks registered as before. */
    @Test
    public void mainScreenRecreatedKeepsOneNetworkCallback() throws Exception {
        SignIn.signIn("+12025550992", "Dana");
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The baseline count is taken after setup, once the first instance has registered its
        // callbacks.
        int callbacks = shadowOf(network).getNetworkCallbacks().size();
        Configuration dark = new Configuration(main.get().getResources().getConfiguration());
        // Only the night bits are replaced; for example NIGHT_NO with TYPE_NORMAL becomes
        // NIGHT_YES with TYPE_NORMAL, and the type bits are kept.
        dark.uiMode = (dark.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        // Unless the activity handles the change itself, Robolectric recreates it here, so the old
        // instance must release what the new one registers for the count to stay equal.
        main.configurationChange(dark);
        assertEquals(callbacks, shadowOf(network).getNetworkCallbacks().size());
    }

    /** The main screen, once destroyed, checks the network no more: a flag set offline after it stays as it is. */
    @Test
    public void mainScreenDestroyedStopsItsNetworkCheck() throws Exception {
        StartApp.startHost();
        signedInOnThisDevice("+12025550993");
        // The screen goes through its full lifecycle before the flag is changed.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        SecureCommApplication.setNetworkConnected(false);
        // The main looper's clock moves 31 seconds ahead, past any delayed main-thread task due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        CountDownLatch queueRan = new CountDownLatch(1);
        // The latch waits up to 10 seconds until this runnable has run on Tools.globalQueue.
        Tools.globalQueue.postRunnable(queueRan::countDown);
        assertTrue(queueRan.await(10, TimeUnit.SECONDS));
        // The looper runs once more, so anything the queue posted to the main thread runs before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SecureCommApplication.isNetworkConnected());
    }
}
