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

    /** J101: my points and their log; a gift above the balance is refused with the code's own text, one within
     *  it reaches a participant picked from the contacts; credits: an export before the personal data is approved
     *  is refused, after approval it is applied for, shown in its detail and cancelled. */
    @Test
    public void pointsGiftAndCreditExport() throws Exception {
        Users.User friend = StandInServer.get().users.create("+886900101002");
        MarketingArea.memberOf(friend).checkInDay = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        marketing().creditPerCheckIn = 100;
        MainActivity main = openMarketingTab("+886900101001", "Giver");
        marketing().creditPerCheckIn = 0;
        ShadowDialog.getLatestDialog().dismiss();
        String account = PreferenceUtil.getInstance().getMainAccount();
        MarketingArea.Member member = MarketingArea.memberOf(StandInServer.get().users.byName(account));
        TextView pointStatus = main.findViewById(R.id.myPointStatusTxt);
        assertTrue(StartApp.waitFor(() -> pointStatus.getText().toString().startsWith("5"), 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        MyPointActivity myPoint = open(main, MyPointActivity.class);
        assertTrue(StartApp.waitFor(() -> "5".equals(((TextView) myPoint.findViewById(R.id.pointTxt)).getText().toString()), 10000));
        RecyclerViewItems log = new RecyclerViewItems(myPoint.findViewById(R.id.myPointListRecyclerView));
        assertTrue(StartApp.waitFor(() -> log.count() == 1, 10000));

        myPoint.findViewById(R.id.giftBtn).performClick();
        GiftPointActivity gift = open(myPoint, GiftPointActivity.class);
        com.cymevia.securecomm.db.SecureCommDBManager db = com.cymevia.securecomm.db.SecureCommDBManager.getInstance(account);
        db.updateContactEncodeHashID(db.addContact(friend.name, "Friend", "", friend.id, false, true).getId(), 1);
        gift.findViewById(R.id.chooseTargetFrame).performClick();
        SelectContactActivity select = open(gift, SelectContactActivity.class);
        androidx.recyclerview.widget.RecyclerView contacts = select.findViewById(R.id.listContact);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        contacts.getChildAt(contacts.getChildCount() - 1).findViewById(R.id.itemFrame).performClick();   // below the header
        select.findViewById(R.id.completeBtn).performClick();
        assertTrue(StartApp.waitFor(select::isFinishing, 10000));
        shadowOf(gift).receiveResult(shadowOf(gift).getNextStartedActivityForResult().intent, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        assertEquals("Friend", ((TextView) gift.findViewById(R.id.targetContactTxt)).getText().toString());
        ((TextView) gift.findViewById(R.id.pointTxt)).setText("50");
        shadowOf(gift).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(Tools.getMarketingDrawText("marketing_transfer_error_insufficient_balance"), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) gift.findViewById(R.id.pointTxt)).setText("3");
        shadowOf(gift).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> member.points == 2 && MarketingArea.memberOf(friend).points == 3, 10000));

        TextView coinStatus = main.findViewById(R.id.myCoinStatusTxt);
        assertTrue(StartApp.waitFor(() -> coinStatus.getText().toString().startsWith("100"), 10000));
        main.findViewById(R.id.myCoinFrame).performClick();
        MyCreditInfoActivity credits = open(main, MyCreditInfoActivity.class);
        assertTrue(StartApp.waitFor(() -> "100".equals(((TextView) credits.findViewById(R.id.amountTxt)).getText().toString()), 10000));
        credits.findViewById(R.id.cashBtn).performClick();
        assertEquals(Tools.getMarketingDrawText("marketing_transfer_l_point_error_profile"), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        member.auth = new JSONObject().put("authId", 77).put("status", 0).put("bankCode", "012").put("bankAccount", "5566");
        marketing().review(StandInServer.get().users.byName(account), true);
        main.findViewById(R.id.navigation_chat).performClick();
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getMarketingAuthId(account) == 77, 10000));
        main.findViewById(R.id.myCoinFrame).performClick();
        MyCreditInfoActivity approved = open(main, MyCreditInfoActivity.class);
        StartApp.waitFor(() -> false, 1000);
        approved.findViewById(R.id.cashBtn).performClick();
        TransferCoinActivity transfer = open(approved, TransferCoinActivity.class);
        ((TextView) transfer.findViewById(R.id.coinTxt)).setText("40");
        shadowOf(transfer).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> member.credits == 60 && member.exports.size() == 1, 10000));
        long applyId = member.exports.keySet().iterator().next();
        MyCreditDetailActivity detail = Robolectric.buildActivity(MyCreditDetailActivity.class,
                new Intent().putExtra("PARAM_APPLY_ID", applyId)).setup().get();
        assertTrue(StartApp.waitFor(() -> ((TextView) detail.findViewById(R.id.transactionBankAccountDesTxt)).getText().toString().equals("5566"), 10000));
        detail.findViewById(R.id.cancelTrasactionBtn).performClick();
        assertTrue(StartApp.waitFor(() -> member.credits == 100, 10000));
    }

    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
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
