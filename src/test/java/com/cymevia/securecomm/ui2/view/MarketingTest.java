package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cymevia.securecomm.JobWork;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.MarketingArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marketing tab against the stand-in's marketing service: check-in points and today's missions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, RetrofitOnMainThread.class})
public class MarketingTest {

    @Before
    public void freshProcess() {
        MeFragment.clearInstance();
        MarketingFragment.clearInstance();
    }

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A note saved to the safe box from the Me tab (its "+" → note), which logs mission 12. */
    private static void saveNote(MainActivity main, String note) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.itemPureText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.addToSafeboxEditTxt)).setText(note);
        dialog.findViewById(R.id.addToSafeboxBtn).performClick();
    }

    private static TaskOfDaysActivity openTaskOfDays(MainActivity main) throws Exception {
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.taskOfDaysFrame) != null
                && main.findViewById(R.id.taskOfDaysFrame).isShown(), 10000);
        main.findViewById(R.id.taskOfDaysFrame).performClick();
        Intent next = SafeBoxTest.started(main, TaskOfDaysActivity.class);
        return Robolectric.buildActivity(TaskOfDaysActivity.class, next).setup().get();
    }

    /** J100: the day's check-in gives points and turns on the marketing tab, which shows them and today's open
     *  mission; notes saved to the safe box count towards it; its points can't be collected while it is open
     *  (the button stays off), and once both notes are saved they are paid and the tab shows the new balance. */
    @Test
    public void checkInAndTodaysMissionEarnPoints() throws Exception {
        StartApp.startHost();
        StandInServer.get().area(MarketingArea.class).today(7001, "Keep it safe", 20, new Object[]{12L, "Save 2 notes to the safe box", 2});
        Users.User user = SignIn.signIn("+886900100001", "Marketer");
        MarketingArea.Member member = MarketingArea.memberOf(user);
        assertTrue("checked in", StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        assertEquals(MarketingArea.CHECK_IN_POINTS, member.points);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();   // now with the marketing tab
        assertNotNull(main.findViewById(R.id.navigation_marketing));
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue("points shown", StartApp.waitFor(() -> main.findViewById(R.id.myPointStatusTxt) != null
                && text(main, R.id.myPointStatusTxt).startsWith(String.valueOf(MarketingArea.CHECK_IN_POINTS)), 10000));
        assertEquals("one mission open", "1", text(main, R.id.taskOfDaysStatusTxt));

        main.findViewById(R.id.navigation_me).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.meSafeBoxTabLayout) != null, 5000);
        main.findViewById(R.id.meSafeBoxTabLayout).performClick();
        StartApp.waitFor(() -> false, 300);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        saveNote(main, "first note");
        assertTrue(StartApp.waitFor(() -> member.missionCounts.getOrDefault(12L, 0) == 1, 10000));

        TaskOfDaysActivity task = openTaskOfDays(main);
        assertTrue(StartApp.waitFor(() -> text(task, R.id.taskPointTxt).equals("20"), 10000));
        assertTrue("not collectable while a mission is open", !task.findViewById(R.id.btnGetPoint).isEnabled());

        main.findViewById(R.id.navigation_me).performClick();
        saveNote(main, "second note");
        assertTrue(StartApp.waitFor(() -> member.missionCounts.getOrDefault(12L, 0) == 2, 10000));
        TaskOfDaysActivity done = openTaskOfDays(main);
        assertTrue(StartApp.waitFor(() -> done.findViewById(R.id.btnGetPoint).isEnabled(), 10000));
        done.findViewById(R.id.btnGetPoint).performClick();
        assertTrue("paid", StartApp.waitFor(() -> member.points == MarketingArea.CHECK_IN_POINTS + 20, 10000));
        assertTrue(StartApp.waitFor(() -> !done.findViewById(R.id.btnGetPoint).isEnabled(), 5000));

        main.findViewById(R.id.navigation_me).performClick();
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue("new balance shown", StartApp.waitFor(() -> text(main, R.id.myPointStatusTxt).startsWith("25"), 10000));
    }
}
