/*
 * Checks two main-screen notices against their stored state. The dark-mode hint flag must already
 * be set after sign-in. The scam notice must show again only when its stored time is more than two
 * weeks old. Instead of moving the clock, the test rewinds the stored time and then pauses and
 * resumes the main screen, because the notice is checked on resume.
 */
package com.cymevia.securecomm.account;

import android.app.Dialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** In-app notices and seasonal UI on the main screen: the dark-mode hint once, the scam notice again only
 *  after two weeks (not after 13 days), and OK closes it. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * One day in milliseconds is 86,400,000. The long suffix keeps 13 × DAY and 15 × DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The scam notice the main screen shows on resume, or null. */
    private static Dialog scamNoticeAfterResume(ActivityController<MainActivity> main) {
        // Clears the record of earlier dialogs, so only a dialog shown by this resume can be
        // returned.
        ShadowDialog.reset();
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Both the scam notice and another dialog carry an OK frame. Only the scam notice
            // lacks frameTryNow, so that is what tells them apart.
            if (dialog.isShowing() && dialog.findViewById(R.id.frameOk) != null && dialog.findViewById(R.id.frameTryNow) == null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void noticesKeepTheirIntervals() throws Exception {
        SignIn.signIn("+886900000231", "Nora");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertTrue("the first main screen showed the dark-mode hint", preferences.getHasHintDarkMode());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        long shown = preferences.getShowScamNoticeTime();
        assertTrue("the scam notice was shown at sign-in", shown > 0);
        assertEquals("not again the same day", null, scamNoticeAfterResume(main));

        // Rewinding the stored time by 13 days looks to the app like 13 days have passed, which is
        // not yet past the two-week limit.
        preferences.setShowScamNoticeTime(shown - 13 * DAY);
        assertEquals("not again after 13 days", null, scamNoticeAfterResume(main));

        preferences.setShowScamNoticeTime(shown - 15 * DAY);
        Dialog notice = scamNoticeAfterResume(main);
        assertNotNull("again after two weeks", notice);
        // Showing the notice again stamps the current time, so the stored value moves well past
        // shown − DAY.
        assertTrue(preferences.getShowScamNoticeTime() > shown - DAY);
        notice.findViewById(R.id.frameOk).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(notice.isShowing());
        // Right after OK the fresh time is less than a day old, so a further resume shows nothing.
        assertEquals(null, scamNoticeAfterResume(main));
    }
}
