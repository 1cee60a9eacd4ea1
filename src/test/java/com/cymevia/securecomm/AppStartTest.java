package com.cymevia.securecomm;

import android.content.Intent;

import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallRoutesFromInitialScreenToLoginChoice() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SecureCommApplication);
        Intent next = StartApp.launchAndRoute(Robolectric.buildActivity(InitialActivity.class).setup(), 10000);
        assertNotNull("InitialActivity started no screen", next);
        assertEquals(LoginModeActivity.class.getName(), next.getComponent().getClassName());
    }
}
