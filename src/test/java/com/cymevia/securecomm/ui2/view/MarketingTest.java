package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.MarketingArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marketing tab and what it opens (J100–J104) against the marketing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketingTest {

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    static MarketingArea marketing() {
        return StandInServer.get().area(MarketingArea.class);
    }

    /** Signs in (the main screen checks in and stores the marketing JWT) and opens the marketing tab. */
    static MainActivity openMarketingTab(String phone, String nickname) throws Exception {
        SignIn.signIn(phone, nickname);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String account = PreferenceUtil.getInstance().getMainAccount();
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(account).isEmpty(), 10000));
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.myPointStatusTxt) != null, 5000));
        return main;
    }

    static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(StartApp.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** J100: the tab shows the check-in's points, today's missions still open and the activity; a claim before
     *  the missions are done stays disabled; the missions logged, the claim adds the task's points; the activity
     *  opens its game with the marketing token, the help its rules page. */
    @Test
    public void marketingTabCheckInMissionsAndGame() throws Exception {
        marketing().task = new JSONObject().put("taskId", 1).put("title", "Daily").put("prizeAmount", 10)
                .put("prizeUnit", 0).put("missions", new JSONArray()
                        .put(new JSONObject().put("missionId", 27).put("content", "Change the theme color").put("goalNumber", 1))
                        .put(new JSONObject().put("missionId", 33).put("content", "Edit a display name").put("goalNumber", 2)));
        JSONObject game = marketing().addActivity("Lucky wheel", 3, "Coffee voucher");
        MainActivity main = openMarketingTab("+886900100001", "Marketer");
        String account = PreferenceUtil.getInstance().getMainAccount();
        Users.User user = StandInServer.get().users.byName(account);
        MarketingArea.Member member = MarketingArea.memberOf(user);
        assertEquals(5, member.points);
        Dialog pointDialog = ShadowDialog.getLatestDialog();
        assertNotNull(pointDialog);
        pointDialog.findViewById(R.id.iKnowLayout).performClick();
        TextView points = main.findViewById(R.id.myPointStatusTxt);
        assertTrue(StartApp.waitFor(() -> points.getText().toString().startsWith("5"), 10000));
        TextView open = main.findViewById(R.id.taskOfDaysStatusTxt);
        assertTrue(StartApp.waitFor(() -> "2".equals(open.getText().toString()), 10000));
        ViewGroup activities = main.findViewById(R.id.activityPanel);
        assertTrue(StartApp.waitFor(() -> activities.getChildCount() == 1, 10000));

        Tools.setMarketingMissionLog(27, account);
        assertTrue(StartApp.waitFor(() -> member.progress.getOrDefault(27L, 0) == 1, 10000));
        main.findViewById(R.id.taskOfDaysFrame).performClick();
        TaskOfDaysActivity tasks = open(main, TaskOfDaysActivity.class);
        RecyclerViewItems items = new RecyclerViewItems(tasks.findViewById(R.id.taskOfDaysRecyclerView));
        assertTrue(StartApp.waitFor(() -> items.count() == 2, 10000));
        assertFalse(tasks.findViewById(R.id.btnGetPoint).isEnabled());
        Tools.setMarketingMissionLog(33, account);
        assertTrue(StartApp.waitFor(() -> member.progress.getOrDefault(33L, 0) == 1, 10000));
        Tools.setMarketingMissionLog(33, account);
        assertTrue(StartApp.waitFor(() -> member.progress.getOrDefault(33L, 0) == 2, 10000));
        tasks.finish();
        main.findViewById(R.id.taskOfDaysFrame).performClick();
        tasks = open(main, TaskOfDaysActivity.class);
        Button claim = tasks.findViewById(R.id.btnGetPoint);
        assertTrue(StartApp.waitFor(claim::isEnabled, 10000));
        assertEquals("10", ((TextView) tasks.findViewById(R.id.taskPointTxt)).getText().toString());
        claim.performClick();
        assertTrue(StartApp.waitFor(() -> member.points == 15 && !claim.isEnabled(), 10000));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString().contains("10"));

        activities.getChildAt(0).performClick();
        PlayGameActivity play = open(main, PlayGameActivity.class);
        String loaded = shadowOf((WebView) play.findViewById(R.id.webViewLayout)).getLastLoadedUrl();
        assertEquals(game.getString("website") + "?token=" + PreferenceUtil.getInstance().getMarketingJWT(account), loaded);
        main.findViewById(R.id.helpFrame).performClick();
        GameRulesActivity rules = open(main, GameRulesActivity.class);
        assertTrue(shadowOf((WebView) rules.findViewById(R.id.webViewLayout)).getLastLoadedUrl()
                .endsWith("/Marketing/info/1?token=" + PreferenceUtil.getInstance().getMarketingJWT(account)));
    }

    /** Counts a RecyclerView's items. */
    static final class RecyclerViewItems {
        final androidx.recyclerview.widget.RecyclerView view;

        RecyclerViewItems(androidx.recyclerview.widget.RecyclerView view) {
            this.view = view;
        }

        int count() {
            return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
        }
    }
}
