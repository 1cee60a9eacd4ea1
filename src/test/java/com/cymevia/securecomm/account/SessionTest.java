package com.cymevia.securecomm.account;

import android.app.Application;
import android.content.Intent;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session upkeep: the main screen keeps the day's JWT and fetches a new one once the day has turned; an ended
 *  session logs the app out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void jwtIsRenewedOncePerDay() throws Exception {
        Users.User user = SignIn.signIn("+886900000171", "Sam");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        String account = user.name;
        String first = preferences.getJwtToken(account);
        assertSame("the gateway's JWT names the account", user, StandInServer.get().users.verifyJwt(first));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();
        StartApp.waitFor(() -> false, 1000);
        assertEquals("the same day keeps the JWT", first, preferences.getJwtToken(account));

        long yesterday = preferences.getJwtTokenTimeStamp(account) - 24 * 3600 * 1000L;
        preferences.setJwtTokenTimeStamp(account, yesterday);
        main.pause().resume();
        assertTrue("a new day fetches a new JWT", StartApp.waitFor(() -> !first.equals(preferences.getJwtToken(account)), 10000));
        assertSame(user, StandInServer.get().users.verifyJwt(preferences.getJwtToken(account)));
        assertNotEquals(yesterday, preferences.getJwtTokenTimeStamp(account));

        // The app asks for the next one only on a later day: the JWT lasts until the day after its fetch is over.
        java.util.Calendar renewal = java.util.Calendar.getInstance();
        renewal.setTimeInMillis(preferences.getJwtTokenTimeStamp(account));
        renewal.add(java.util.Calendar.DAY_OF_MONTH, 2);
        for (int field : new int[]{java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE, java.util.Calendar.SECOND,
                java.util.Calendar.MILLISECOND}) {
            renewal.set(field, 0);
        }
        String claims = new String(java.util.Base64.getUrlDecoder().decode(preferences.getJwtToken(account).split("\\.")[1]),
                java.nio.charset.StandardCharsets.UTF_8);
        long expires = new org.json.JSONObject(claims).getLong("exp") * 1000;
        assertTrue("the JWT expires " + new java.util.Date(expires) + ", before " + renewal.getTime(),
                expires >= renewal.getTimeInMillis());
    }

    /** Session end: once the account's session has ended on the server (logged out elsewhere), the requests of
     *  the app's next start are answered as the app reads an ended session, and the app logs out to the login
     *  choice. */
    @Test
    public void endedSessionLogsOut() throws Exception {
        Users.User user = SignIn.signIn("+886900000172", "Tess");
        SignIn.startUpChecked(user);
        user.token = "ended-" + user.token;   // the session ended on the server (the account logged out elsewhere)

        Application app = RuntimeEnvironment.getApplication();
        Intent start = SignIn.next(Robolectric.buildActivity(InitialActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        SignIn.open(start, null);
        // doLogout clears the main account, then (after asking the server) the token
        assertTrue("logged out", StartApp.waitFor(() -> PreferenceUtil.getInstance().getMainAccount().isEmpty()
                && PreferenceUtil.getInstance().getToken(user.name).isEmpty(), 20000));
        assertTrue("the login choice opens", StartApp.waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && LoginModeActivity.class.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }
}
