package com.cymevia.securecomm.account;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J12 session upkeep: the main screen keeps the day's JWT and fetches a new one once the day has turned. */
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
    }
}
