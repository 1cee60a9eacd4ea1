package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void registerThenLogin() throws Exception {
        Users.User user = SignIn.signIn("2025550101", "Ann");
        assertEquals(user.name, PreferenceUtil.getInstance().getMainAccount());
        assertEquals("Ann", user.nickname);
        assertFalse(PreferenceUtil.getInstance().getJwtToken(user.name).isEmpty());
    }

    @Test
    public void loginAgain() throws Exception {
        Users.User first = SignIn.signIn("2025550102", "Bob");
        PreferenceUtil.getInstance().setMainAccount("");
        Users.User again = SignIn.signIn("2025550102", "ignored");
        assertEquals(first, again);
        assertEquals("Bob", again.nickname);
    }
}
