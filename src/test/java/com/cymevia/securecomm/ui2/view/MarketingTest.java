/*
 * Drives the marketing screens under Robolectric against StandInServer's MarketingArea, and reads
 * its member records directly (points, credits, mission counts, exports, vouchers, applications)
 * to confirm what the app sent. Each test signs in, waits for the marketing JWT to be stored in
 * PreferenceUtil and opens MainActivity's marketing tab. It then follows the intents each screen
 * starts: open() pops the next started intent, checks its class and builds that activity.
 * StartApp.waitFor is called with a timeout in milliseconds, both to wait for a condition and,
 * with a condition that is never true, as a fixed pause. Before each test the instances MeFragment
 * and MarketingFragment keep are cleared, and afterwards the global preference data is reset.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cymevia.securecomm.JobWork;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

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

/** The marketing tab and what it opens against the stand-in's marketing service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, RetrofitOnMainThread.class})
public class MarketingTest {

    // Clearing the kept fragment instances means a test's MainActivity does not reuse fragments
    // set up for an earlier test's account.
    @Before
    public void freshProcess() {
        MeFragment.clearInstance();
        MarketingFragment.clearInstance();
    }

    // Runs after every test, so the next test's sign-in starts with empty global data and no
    // stored JWT.
    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    // Casting the result of findViewById throws when the id is not in the current layout, which is
    // why waits that may run before the tab is inflated first check the view for null.
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A note saved to the safe box from the Me tab (its "+" → note), which logs mission 12. */
    private static void saveNote(MainActivity main, String note) {
        // The menu action is delivered straight to onOptionsItemSelected with a RoboMenuItem
        // instead of through a toolbar. It opens a chooser dialog.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        // Choosing the plain-text item replaces the chooser with the note editor, so the latest
        // dialog is fetched again before its fields are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.itemPureText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.addToSafeboxEditTxt)).setText(note);
        dialog.findViewById(R.id.addToSafeboxBtn).performClick();
    }

    private static TaskOfDaysActivity openTaskOfDays(MainActivity main) throws Exception {
        // The tab is clicked on every call, and isShown also requires the parents to be visible,
        // so the frame is clicked only once the marketing tab is actually displayed.
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.taskOfDaysFrame) != null
                && main.findViewById(R.id.taskOfDaysFrame).isShown(), 10000);
        main.findViewById(R.id.taskOfDaysFrame).performClick();
        // StartApp.started returns the intent MainActivity started, and a new TaskOfDaysActivity
        // is built from it each time, so each call loads the missions as they stand at that
        // moment.
        Intent next = StartApp.started(main, TaskOfDaysActivity.class);
        return Robolectric.buildActivity(TaskOfDaysActivity.class, next).setup().get();
    }

    /** The day's check-in gives points and turns on the marketing tab, which shows them and today's open
     *  mission; notes saved to the safe box count towards it; its points can't be collected while it is open
     *  (the button stays off), and once both notes are saved they are paid and the tab shows the new balance; the
     *  tab's activity opens its game (whose "remind me" is confirmed in words) and the help its rules page, both with
     *  the marketing token. */
    @Test
    public void checkInAndTodaysMissionEarnPoints() throws Exception {
        StartApp.startHost();
        // Today's mission 7001 pays 20 points; its part is mission 12, done after a count of 2.
        // The two saveNote calls below bring that count to 2.
        StandInServer.get().area(MarketingArea.class).today(7001, "Keep it safe", 20, new Object[]{12L, "Save 2 notes to the safe box", 2});
        // The returned JSON is kept because its "website" field is the start of the URL the game
        // page must load.
        JSONObject game = marketing().addActivity("Lucky wheel", 3, "Coffee voucher");
        Users.User user = SignIn.signIn("+886900100001", "Marketer");
        MarketingArea.Member member = MarketingArea.memberOf(user);
        // The JWT becomes non-empty once the sign-in has checked in, and the check-in alone has
        // paid CHECK_IN_POINTS.
        assertTrue("checked in", StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        assertEquals(MarketingArea.CHECK_IN_POINTS, member.points);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();   // now with the marketing tab
        assertNotNull(main.findViewById(R.id.navigation_marketing));
        main.findViewById(R.id.navigation_marketing).performClick();
        // startsWith is used because the status text begins with the number and may carry more
        // after it.
        assertTrue("points shown", StartApp.waitFor(() -> main.findViewById(R.id.myPointStatusTxt) != null
                && text(main, R.id.myPointStatusTxt).startsWith(String.valueOf(MarketingArea.CHECK_IN_POINTS)), 10000));
        // "1" is the count of today's missions still open, mission 7001.
        assertTrue("one mission open", StartApp.waitFor(() -> "1".equals(text(main, R.id.taskOfDaysStatusTxt)), 10000));

        main.findViewById(R.id.navigation_me).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.meSafeBoxTabLayout) != null, 5000);
        // Opening the safe box shows an AlertDialog. After a 300 ms pause its negative button is
        // clicked to close it, so the note menu works on the Me tab.
        main.findViewById(R.id.meSafeBoxTabLayout).performClick();
        StartApp.waitFor(() -> false, 300);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        saveNote(main, "first note");
        // getOrDefault gives 0 until the service has recorded the first log of mission 12.
        assertTrue(StartApp.waitFor(() -> member.missionCounts.getOrDefault(12L, 0) == 1, 10000));

        TaskOfDaysActivity task = openTaskOfDays(main);
        assertTrue(StartApp.waitFor(() -> text(task, R.id.taskPointTxt).equals("20"), 10000));
        assertTrue("not collectable while a mission is open", !task.findViewById(R.id.btnGetPoint).isEnabled());

        // The Me tab is shown again because saveNote's menu action belongs to it.
        main.findViewById(R.id.navigation_me).performClick();
        saveNote(main, "second note");
        assertTrue(StartApp.waitFor(() -> member.missionCounts.getOrDefault(12L, 0) == 2, 10000));
        TaskOfDaysActivity done = openTaskOfDays(main);
        assertTrue(StartApp.waitFor(() -> done.findViewById(R.id.btnGetPoint).isEnabled(), 10000));
        done.findViewById(R.id.btnGetPoint).performClick();
        // The balance goes from CHECK_IN_POINTS to CHECK_IN_POINTS + 20 only after the click, not
        // when the second note is logged.
        assertTrue("paid", StartApp.waitFor(() -> member.points == MarketingArea.CHECK_IN_POINTS + 20, 10000));
        // The button turns off again after payment, so the same mission is not offered for
        // collection twice.
        assertTrue(StartApp.waitFor(() -> !done.findViewById(R.id.btnGetPoint).isEnabled(), 5000));

        main.findViewById(R.id.navigation_me).performClick();
        // Leaving the tab and returning makes it show the balance again. With the 5-point check-in
        // seen elsewhere, 5 + 20 gives the "25" checked here.
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue("new balance shown", StartApp.waitFor(() -> text(main, R.id.myPointStatusTxt).startsWith("25"), 10000));

        android.view.ViewGroup activities = main.findViewById(R.id.activityPanel);
        assertTrue("the activity shown", StartApp.waitFor(() -> activities.getChildCount() == 1, 10000));
        // The game and rules URLs must both end with the stored JWT as a token query parameter.
        String token = "?token=" + PreferenceUtil.getInstance().getMarketingJWT(user.name);
        activities.getChildAt(0).performClick();
        PlayGameActivity play = open(main, PlayGameActivity.class);
        assertEquals(game.getString("website") + token,
                shadowOf((android.webkit.WebView) play.findViewById(R.id.webViewLayout)).getLastLoadedUrl());
        ((MarketingJsInterface) shadowOf((android.webkit.WebView) play.findViewById(R.id.webViewLayout)).getJavascriptInterface("androidFunction"))
                .remindMe(new JSONObject().put("time", System.currentTimeMillis() + 60_000).toString());   // the game's "remind me"
        assertEquals("Reminder set. We will let you know when it is time to play.", message());
        main.findViewById(R.id.helpFrame).performClick();
        GameRulesActivity rules = open(main, GameRulesActivity.class);
        // Only the end of the rules URL is checked: the fixed path followed by the same token.
        assertTrue(shadowOf((android.webkit.WebView) rules.findViewById(R.id.webViewLayout)).getLastLoadedUrl()
                .endsWith("/Marketing/info/1" + token));
    }

    /** The marketing tab's event task: the tab's floating picture (the service's) shows, and on a phone a touch at its centre opens
     *  it; its prize can't be claimed while its mission is open; once the mission is logged the claim pays its points. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void eventTask() throws Exception {
        StartApp.startHost();
        // Today's mission and the event both use mission 33 with a count of 1, so one log
        // completes the event's mission.
        marketing().today(7101, "Daily", 5, new Object[]{33L, "Edit a display name", 1});
        marketing().event(8101, "Name week", 30, new Object[]{33L, "Edit a display name", 1});
        MainActivity main = openMarketingTab("+886900100101", "Eventful");
        // The tab's latest dialog is dismissed before the floating picture is touched.
        ShadowDialog.getLatestDialog().dismiss();
        String account = PreferenceUtil.getInstance().getMainAccount();
        // The account name stored as main account is looked up among the server's users to reach
        // its marketing member record.
        MarketingArea.Member member = MarketingArea.memberOf(StandInServer.get().users.byName(account));
        View picture = main.findViewById(R.id.movableFloatingImg);
        assertTrue(StartApp.waitFor(() -> picture.getVisibility() == View.VISIBLE, 10000));
        // Visibility alone does not prove the image arrived, so the wait also requires the
        // ImageView to hold a drawable.
        assertTrue("the event picture shows", StartApp.waitFor(() -> ((android.widget.ImageView) picture).getDrawable() != null, 10000));
        KanbanTest.tap(main, picture);
        EventTaskActivity event = open(main, EventTaskActivity.class);
        // RecyclerViewItems counts the adapter's items, so this needs no layout pass.
        assertTrue(StartApp.waitFor(() -> new RecyclerViewItems(event.findViewById(R.id.eventTaskRecyclerView)).count() == 1, 10000));
        assertTrue("not claimable while its mission is open", !event.findViewById(R.id.btnGetGift).isEnabled());
        // The mission log for 33 is sent for the account directly, in place of editing a display
        // name through the UI.
        Tools.setMarketingMissionLog(33, account);
        assertTrue(StartApp.waitFor(() -> member.missionCounts.getOrDefault(33L, 0) == 1, 10000));
        // The first EventTaskActivity is finished and a new one opened, because it loaded the
        // mission while it was still open.
        event.finish();
        picture.performClick();
        EventTaskActivity done = open(main, EventTaskActivity.class);
        assertTrue(StartApp.waitFor(() -> done.findViewById(R.id.btnGetGift).isEnabled(), 10000));
        done.findViewById(R.id.btnGetGift).performClick();
        // The claim pays 30 on top of the check-in, and the button must also be off again
        // afterwards.
        assertTrue("paid", StartApp.waitFor(() -> member.points == MarketingArea.CHECK_IN_POINTS + 30
                && !done.findViewById(R.id.btnGetGift).isEnabled(), 10000));
    }

    /** The game page's script shows its message in an alert, called from the WebView's bridge thread. */
    @Test
    public void gamePageAlertShowsItsMessage() throws Exception {
        // Each test signs in with its own phone number, so the member records of different tests
        // stay apart.
        MarketingJsInterface page = gameScript("+886900105001");
        // The argument is a JSON object whose "msg" field is the text the alert must show.
        fromPageScript(() -> page.showAlert("{\"msg\":\"You won a coffee\"}"));
        // The dialog is awaited rather than checked at once, so it may appear after the bridge
        // thread's call has returned.
        assertTrue(StartApp.waitFor(() -> message().equals("You won a coffee"), 5000));
    }

    /** The game's "remind me", called from the WebView's bridge thread, is confirmed in words. */
    @Test
    public void gameReminderFromThePageIsConfirmed() throws Exception {
        MarketingJsInterface page = gameScript("+886900105002");
        // "time" is epoch milliseconds one minute ahead.
        String time = new JSONObject().put("time", System.currentTimeMillis() + 60_000).toString();
        fromPageScript(() -> page.remindMe(time));
        assertTrue(StartApp.waitFor(() -> message().equals("Reminder set. We will let you know when it is time to play."), 5000));
    }

    /** Signs in, opens an activity of the tab as its game and returns what its page's script calls. */
    private static MarketingJsInterface gameScript(String phone) throws Exception {
        // An activity is added so the panel has at least one child to open.
        marketing().addActivity("Lucky wheel", 3, "Coffee voucher");
        MainActivity main = openMarketingTab(phone, "Player");
        android.view.ViewGroup activities = main.findViewById(R.id.activityPanel);
        // The removal on the next line waits until the panel has shown the activity, so it is
        // still open-able here.
        assertTrue(StartApp.waitFor(() -> activities.getChildCount() > 0, 10000));
        marketing().activities.remove(marketing().activities.length() - 1);   // the service's offer as the other cases find it
        activities.getChildAt(0).performClick();
        PlayGameActivity play = open(main, PlayGameActivity.class);
        // The interface object is what the page's script would call; the tests invoke its methods
        // directly.
        return (MarketingJsInterface) shadowOf((android.webkit.WebView) play.findViewById(R.id.webViewLayout)).getJavascriptInterface("androidFunction");
    }

    /** A call of the page's script, made as the WebView makes it: on its bridge thread, not the UI thread. */
    private static void fromPageScript(Runnable call) throws InterruptedException {
        // The call runs on a plain thread and join waits for it to end. An exception thrown there
        // goes to that thread's uncaught handler, not to the test.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    // Shorthand for the server's marketing area, the object whose fields the tests both set up and
    // inspect.
    static MarketingArea marketing() {
        return StandInServer.get().area(MarketingArea.class);
    }

    /** Signs in (the main screen checks in and stores the marketing JWT) and opens the marketing tab. */
    static MainActivity openMarketingTab(String phone, String nickname) throws Exception {
        SignIn.signIn(phone, nickname);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String account = PreferenceUtil.getInstance().getMainAccount();
        // The JWT is stored only once the main screen's check-in has gone through; the tab is
        // opened only after that.
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(account).isEmpty(), 10000));
        main.findViewById(R.id.navigation_marketing).performClick();
        // myPointStatusTxt existing shows the marketing tab's layout has been inflated into the
        // activity.
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.myPointStatusTxt) != null, 5000));
        return main;
    }

    static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it pops.
        Intent[] next = new Intent[1];
        // Every poll pops one intent from the queue, so started intents with no component are
        // dropped and the wait goes on to the next one.
        assertTrue(StartApp.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // setup() takes the new activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** My points and their log (each row's kind and amount in words: the check-in, then the gift too); a gift
     *  above the balance is refused with the code's own text, one within it reaches a participant picked from the
     *  contacts; credits (the check-in's row in words): an export before the personal data is approved
     *  is refused, after approval it is applied for; at a phone's size a touch on its row in the credits log opens its
     *  detail, whose Cancel lies inside the window and, touched, cancels it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pointsGiftAndCreditExport() throws Exception {
        // The friend exists only on the server and is given today's check-in date before the giver
        // signs in.
        Users.User friend = StandInServer.get().users.create("+886900101002");
        MarketingArea.memberOf(friend).checkedIn = java.time.LocalDate.now();
        // creditPerCheckIn is 100 only while the giver signs in, so the giver's check-in gives 100
        // credits. It is set back to 0 at once.
        marketing().creditPerCheckIn = 100;
        MainActivity main = openMarketingTab("+886900101001", "Giver");
        marketing().creditPerCheckIn = 0;
        ShadowDialog.getLatestDialog().dismiss();
        String account = PreferenceUtil.getInstance().getMainAccount();
        MarketingArea.Member member = MarketingArea.memberOf(StandInServer.get().users.byName(account));
        TextView pointStatus = main.findViewById(R.id.myPointStatusTxt);
        // "5" is the check-in's points, the balance the gift checks below are measured against.
        assertTrue(StartApp.waitFor(() -> pointStatus.getText().toString().startsWith("5"), 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        MyPointActivity myPoint = open(main, MyPointActivity.class);
        assertTrue(StartApp.waitFor(() -> "5".equals(((TextView) myPoint.findViewById(R.id.pointTxt)).getText().toString()), 10000));
        // One row is expected, the check-in, read as "title: amount".
        assertEquals(java.util.List.of("Daily check-in: 5 points"), pointRows(myPoint, 1));

        myPoint.findViewById(R.id.giftBtn).performClick();
        GiftPointActivity gift = open(myPoint, GiftPointActivity.class);
        com.cymevia.securecomm.db.SecureCommDBManager db = com.cymevia.securecomm.db.SecureCommDBManager.getInstance(account);
        // The friend is added to the giver's local contacts with the friend's server id, and the
        // contact's encode hash id is set to 1, before the picker opens.
        db.updateContactEncodeHashID(db.addContact(friend.name, "Friend", "", friend.id, false, true).getId(), 1);
        gift.findViewById(R.id.chooseTargetFrame).performClick();
        SelectContactActivity select = open(gift, SelectContactActivity.class);
        androidx.recyclerview.widget.RecyclerView contacts = select.findViewById(R.id.listContact);
        // The list is measured and laid out by hand at 480x800 so its rows exist as child views;
        // before layout getChildCount is 0.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        // The friend is the only contact, so the last child is its row.
        contacts.getChildAt(contacts.getChildCount() - 1).findViewById(R.id.itemFrame).performClick();   // below the header
        select.findViewById(R.id.completeBtn).performClick();
        assertTrue(StartApp.waitFor(select::isFinishing, 10000));
        // Robolectric does not pass results between activities built separately, so the picker's
        // result code and intent are handed to GiftPointActivity with the intent it started for
        // result.
        shadowOf(gift).receiveResult(shadowOf(gift).getNextStartedActivityForResult().intent, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        assertEquals("Friend", ((TextView) gift.findViewById(R.id.targetContactTxt)).getText().toString());
        ((TextView) gift.findViewById(R.id.pointTxt)).setText("50");
        shadowOf(gift).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(Tools.getMarketingDrawText("marketing_transfer_error_insufficient_balance"), message());
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) gift.findViewById(R.id.pointTxt)).setText("3");
        shadowOf(gift).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> member.points == 2 && MarketingArea.memberOf(friend).points == 3, 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        // A fresh MyPointActivity lists the gift first, with a negative amount, then the check-in.
        assertEquals(java.util.List.of("Points given: -3 points", "Daily check-in: 5 points"), pointRows(open(main, MyPointActivity.class), 2));

        TextView coinStatus = main.findViewById(R.id.myCoinStatusTxt);
        // The 100 credits come from the check-in made while creditPerCheckIn was 100.
        assertTrue(StartApp.waitFor(() -> coinStatus.getText().toString().startsWith("100"), 10000));
        main.findViewById(R.id.myCoinFrame).performClick();
        MyCreditInfoActivity credits = open(main, MyCreditInfoActivity.class);
        assertTrue(StartApp.waitFor(() -> "100".equals(((TextView) credits.findViewById(R.id.amountTxt)).getText().toString()), 10000));
        assertEquals(java.util.List.of("Daily check-in: 100 credits"), logRows(credits.findViewById(R.id.recyclerView), R.id.myCoinTitle, R.id.amountTxt, 1));
        // Before any personal data is approved, the cash-out button gives the profile error text
        // instead of opening the transfer screen.
        credits.findViewById(R.id.cashBtn).performClick();
        assertEquals(Tools.getMarketingDrawText("marketing_transfer_l_point_error_profile"), message());
        ShadowDialog.getLatestDialog().dismiss();
        // An application with status 0 and bank details is set on the member, then approved by
        // review. Its bankAccount "5566" is what the detail screen must show later.
        member.authApply = new JSONObject().put("authId", 77).put("status", 0).put("bankCode", "012").put("bankAccount", "5566");
        marketing().review(StandInServer.get().users.byName(account), true);
        // Leaving the tab and coming back makes it fetch the approved application, whose authId 77
        // is then stored in preferences.
        main.findViewById(R.id.navigation_chat).performClick();
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getMarketingAuthId(account) == 77, 10000));
        main.findViewById(R.id.myCoinFrame).performClick();
        MyCreditInfoActivity approved = open(main, MyCreditInfoActivity.class);
        // A fixed one-second pause before the cash button is pressed.
        StartApp.waitFor(() -> false, 1000);
        approved.findViewById(R.id.cashBtn).performClick();
        TransferCoinActivity transfer = open(approved, TransferCoinActivity.class);
        ((TextView) transfer.findViewById(R.id.coinTxt)).setText("40");
        shadowOf(transfer).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> member.credits == 60 && member.exports.size() == 1, 10000));
        // The id of the only export, used to check its status after cancelling.
        long applyId = member.exports.keySet().iterator().next();
        main.findViewById(R.id.myCoinFrame).performClick();
        MyCreditInfoActivity exported = open(main, MyCreditInfoActivity.class);
        androidx.recyclerview.widget.RecyclerView log = exported.findViewById(R.id.recyclerView);
        // Two rows: the cash-out first, then the check-in.
        assertTrue(StartApp.waitFor(() -> log.getChildCount() == 2, 10000));
        assertEquals("Cash-out", ((TextView) log.getChildAt(0).findViewById(R.id.myCoinTitle)).getText().toString());
        // A touch is sent to the row at phone size to open its detail, as the method doc
        // describes.
        KanbanTest.tap(exported, log.getChildAt(0));
        MyCreditDetailActivity detail = Robolectric.buildActivity(MyCreditDetailActivity.class,
                StartApp.started(exported, MyCreditDetailActivity.class)).setup().get();
        assertTrue(StartApp.waitFor(() -> ((TextView) detail.findViewById(R.id.transactionBankAccountDesTxt)).getText().toString().equals("5566"), 10000));
        // The Cancel button must lie inside the window at this screen size before it is touched.
        LanguageTest.assertReachable(detail.findViewById(R.id.cancelTrasactionBtn));
        KanbanTest.tap(detail, detail.findViewById(R.id.cancelTrasactionBtn));
        // Cancelling returns the 40 credits to 100 and sets the export's applyKey to the cancelled
        // status text key.
        assertTrue("cancelled", StartApp.waitFor(() -> member.credits == 100
                && member.exports.get(applyId).optString("applyKey").equals("marketing_apply_status_cancelled"), 10000));
    }

    /** A second tap on Done while a gift is on its way gives nothing more. */
    @Test
    public void aSecondTapOnDoneGivesOnce() throws Exception {
        Users.User friend = StandInServer.get().users.create("+886900101022");
        MarketingArea.memberOf(friend).checkedIn = java.time.LocalDate.now();
        MainActivity main = openMarketingTab("+886900101021", "Giver Twice");
        ShadowDialog.getLatestDialog().dismiss();
        String account = PreferenceUtil.getInstance().getMainAccount();
        TextView pointStatus = main.findViewById(R.id.myPointStatusTxt);
        assertTrue(StartApp.waitFor(() -> pointStatus.getText().toString().startsWith("5"), 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        MyPointActivity myPoint = open(main, MyPointActivity.class);
        myPoint.findViewById(R.id.giftBtn).performClick();
        GiftPointActivity gift = open(myPoint, GiftPointActivity.class);
        com.cymevia.securecomm.db.SecureCommDBManager db = com.cymevia.securecomm.db.SecureCommDBManager.getInstance(account);
        // The same contact setup as in pointsGiftAndCreditExport, so the picker has the friend to
        // choose.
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
        ((TextView) gift.findViewById(R.id.pointTxt)).setText("2");
        shadowOf(gift).clickMenuItem(R.id.done_action);
        // The second click comes right after the first, before the first gift's reply.
        shadowOf(gift).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // An extra second lets a second transfer, if one were sent, reach the server before the
        // check.
        StartApp.waitFor(() -> false, 1000);
        // The friend's points must be 2, not 4.
        assertEquals("given once", 2, MarketingArea.memberOf(friend).points);
    }

    /** The camera app's part: it writes its picture where TakePhotoActivity asked and returns RESULT_OK. */
    private static Activity photograph(TakePhotoActivity take) throws Exception {
        // The camera intent TakePhotoActivity started for result carries the output Uri in
        // EXTRA_OUTPUT.
        Intent camera = shadowOf(take).getNextStartedActivityForResult().intent;
        android.net.Uri uri = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The file is taken as the Uri's last path segment inside the app's external pictures
        // directory, the place the photo screen is expected to read.
        java.io.File file = new java.io.File(take.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // A blank 40x25 bitmap compressed as JPEG at quality 90 gives a non-empty file, which
            // the upload checks later need.
            android.graphics.Bitmap.createBitmap(40, 25, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent; the photo screen only learns that the capture
        // succeeded.
        shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
        return open(take, ConfirmPhotoActivity.class);
    }

    /** Hands an activity's result back to the one that started it for a result. */
    private static void returnTo(Activity caller, Activity done) {
        // The intent the caller started for result is popped and paired with the finished
        // activity's result code and intent.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The personal data with both sides of the ID card photographed and confirmed; an ID number of the
     *  wrong form is refused with the screen's text; sent, both photos go up by the presigned links and the
     *  application is in review with the service. */
    @Test
    public void personalDataVerification() throws Exception {
        // One bank and one branch are set, so the first row of each picker is the one chosen.
        marketing().banks = new JSONArray().put(new JSONObject().put("num", "012").put("name", "Harbour Bank"));
        marketing().branches = new JSONArray().put(new JSONObject().put("num", "012").put("branch", new JSONArray()
                .put(new JSONObject().put("sNum", "0012").put("sName", "Main branch"))));
        MainActivity main = openMarketingTab("+886900102001", "Verifier");
        ShadowDialog.getLatestDialog().dismiss();
        String account = PreferenceUtil.getInstance().getMainAccount();
        MarketingArea.Member member = MarketingArea.memberOf(StandInServer.get().users.byName(account));
        // The permissions are granted up front so the photo flow does not stop at a permission
        // request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.myInfoFrame).performClick();
        MyPersonalDataActivity data = open(main, MyPersonalDataActivity.class);
        StartApp.forgetFileProviderRoots();
        data.findViewById(R.id.btnTakePhoto).performClick();
        TakePhotoActivity front = open(data, TakePhotoActivity.class);
        Activity confirmFront = photograph(front);
        confirmFront.findViewById(R.id.btnDone).performClick();
        TakePhotoActivity back = open(confirmFront, TakePhotoActivity.class);
        Activity confirmBack = photograph(back);
        confirmBack.findViewById(R.id.btnDone).performClick();
        // Results go back innermost first, the reverse of the order the screens were started:
        // back's confirm to back, back to the front's confirm, that to front, and front to the
        // data screen.
        returnTo(back, confirmBack);
        returnTo(confirmFront, back);
        returnTo(front, confirmFront);
        returnTo(data, front);
        // The photo frame becomes visible only after the chain of results reaches the data screen.
        assertEquals(View.VISIBLE, data.findViewById(R.id.framePhoto).getVisibility());

        // The same pick-and-return steps fill the bank code and then the branch code.
        for (int picker : new int[]{R.id.textBankCode, R.id.textBranchCode}) {      // banks and branches from the service
            data.findViewById(picker).performClick();
            BankCodeActivity banks = open(data, BankCodeActivity.class);
            androidx.recyclerview.widget.RecyclerView list = banks.findViewById(R.id.recyclerView);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            list.getChildAt(0).findViewById(R.id.mainFrame).performClick();
            returnTo(data, banks);
        }
        assertEquals("012 Harbour Bank", text(data, R.id.textBankCode));
        assertEquals("0012 Main branch", text(data, R.id.textBranchCode));
        ((TextView) data.findViewById(R.id.textAccountName)).setText("Vera Fier");
        ((TextView) data.findViewById(R.id.textBankAccount)).setText("5566778899");
        ((TextView) data.findViewById(R.id.textAddress)).setText("1 Harbour Road");
        ((TextView) data.findViewById(R.id.textBirthDay)).setText("1990-05-17");
        ((TextView) data.findViewById(R.id.textId)).setText("12345");
        data.findViewById(R.id.btnDone).performClick();
        assertEquals(Tools.getMarketingDrawText("marketing_my_profile_setting_error_id_card_number"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Nothing was sent: the member still has no application.
        assertEquals(null, member.authApply);
        ((TextView) data.findViewById(R.id.textId)).setText("a123456789");
        data.findViewById(R.id.btnDone).performClick();
        // The longer wait allows for the two photo uploads before the application arrives.
        assertTrue(StartApp.waitFor(() -> member.authApply != null, 15000));
        assertEquals("Vera Fier", member.authApply.getString("realName"));
        // bankCode and bankDep are each stored as number and name.
        assertEquals("012 Harbour Bank 0012 Main branch", member.authApply.getString("bankCode") + " " + member.authApply.getString("bankDep"));
        assertEquals("A123456789", member.authApply.getString("idNumber"));
        assertEquals(0, member.authApply.getInt("status"));
        // The idFront and idBack fields name files the server received, and both must be
        // non-empty.
        assertTrue(StandInServer.get().files.get(member.authApply.getString("idFront")).length > 0);
        assertTrue(StandInServer.get().files.get(member.authApply.getString("idBack")).length > 0);
        assertTrue(StartApp.waitFor(() -> text(data, R.id.textUploadStatusSuccess)
                .equals(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review")), 5000));
    }

    /** Counts a RecyclerView's items. */
    static final class RecyclerViewItems {
        final androidx.recyclerview.widget.RecyclerView view;

        RecyclerViewItems(androidx.recyclerview.widget.RecyclerView view) {
            this.view = view;
        }

        int count() {
            // Counts the adapter's items, which exist before layout. Gives 0 while no adapter is
            // set.
            return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
        }
    }

    /** A newcomer whom the service offers the sign-up coupon redeems it on the nickname screen; the account's
     *  own code is shown and shared as a link carrying it; my points list the coupon and the check-in in words; a
     *  friend's shared link, opened, starts the app, which opens the code screen with the friend's code; an unknown
     *  code is refused with the screen's text, the friend's code pays both, and entering a code a second time is
     *  refused as used. */
    @Test
    public void referralCodeFromAFriend() throws Exception {
        StartApp.startHost();
        MarketingArea marketing = StandInServer.get().area(MarketingArea.class);
        // couponAtSignUp is on only during this sign-up and turned off again right after it.
        marketing.couponAtSignUp = true;
        // Coupon WELCOME7 is worth 7 points.
        marketing.coupons.put("WELCOME7", 7L);
        Users.User friend = StandInServer.get().users.create("+886900104002");
        // Types the phone number and moves on to the nickname screen, where the coupon field is
        // offered.
        Activity nickname = SignIn.open(SignIn.next(SignIn.codeTyped("+886900104001", null)), null);
        ((TextView) nickname.findViewById(R.id.editNickname)).setText("Newcomer");
        ((TextView) nickname.findViewById(R.id.textCouponCode)).setText("WELCOME7");
        nickname.findViewById(R.id.btnSend).performClick();
        // Continues past the nickname screen to finish the sign-up.
        SignIn.open(SignIn.next(nickname), null);
        marketing.couponAtSignUp = false;
        Users.User user = StandInServer.get().users.byName(PreferenceUtil.getInstance().getMainAccount());
        MarketingArea.Member member = MarketingArea.memberOf(user);
        // Both the coupon's record and a point log entry of the coupon type must be present.
        assertTrue("the sign-up coupon pays", member.coupons.contains("WELCOME7")
                && member.pointLog.stream().anyMatch(e -> e.optString("typeKey").equals("marketing_point_type_coupon")));
        assertTrue(StartApp.waitFor(() -> member.checkedIn != null && !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        // before holds the balance after the coupon and the check-in, the base for the referral
        // check.
        long before = member.points;

        // The tab's "promotions and share" shows the account's own code and shares it as a link that carries it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.discountAndShareFrame) != null, 5000);
        main.findViewById(R.id.discountAndShareFrame).performClick();
        DiscountShareActivity share = open(main, DiscountShareActivity.class);
        // The account's own code is "R" followed by its user id.
        assertEquals("R" + user.id, text(share, R.id.textCouponCode));
        share.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser; the actual share intent is inside it as EXTRA_INTENT,
        // and its EXTRA_TEXT is the link.
        Intent link = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("R" + user.id, com.cymevia.securecomm.ui2.view.util.QRCodeUtil.getReferralCode(link.getStringExtra(Intent.EXTRA_TEXT)));
        assertTrue(StartApp.waitFor(() -> text(main, R.id.myPointStatusTxt).startsWith(String.valueOf(before)), 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        // Two rows: the check-in first, then the coupon.
        assertEquals(java.util.List.of("Daily check-in: 5 points", "Coupon: 7 points"), pointRows(open(main, MyPointActivity.class), 2));

        // The link the friend's share screen makes, opened on this phone: it starts the app, which opens the code screen.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(com.cymevia.securecomm.ui2.view.util.QRCodeUtil
                .getShareDiscountUrl(String.valueOf(friend.id), "R" + friend.id))).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the browsable VIEW intent against the manifest's filters, so
        // this proves the link opens InitialActivity.
        android.content.pm.ResolveInfo opens = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("the shared link opens the app", opens);
        assertEquals(InitialActivity.class.getName(), opens.activityInfo.name);
        // setClassName makes the intent explicit so Robolectric builds that activity with the
        // link's data.
        Activity start = Robolectric.buildActivity(InitialActivity.class, view.setClassName(opens.activityInfo.packageName, opens.activityInfo.name)).setup().get();
        MainActivity linked = (MainActivity) SignIn.open(SignIn.next(start), null);
        // MainActivity starts EnterSerialActivity, whose field is pre-filled with the friend's
        // code taken from the link.
        EnterSerialActivity screen = Robolectric.buildActivity(EnterSerialActivity.class, StartApp.started(linked, EnterSerialActivity.class)).setup().get();
        assertEquals("R" + friend.id, text(screen, R.id.enterSerialEdTxt));

        ((TextView) screen.findViewById(R.id.enterSerialEdTxt)).setText("R999999");
        // The Done action is delivered straight to onOptionsItemSelected.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        String notFound = com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_not_find");
        // The not-found text must be shown on the screen's own label, not in a dialog.
        assertTrue("unknown code", StartApp.waitFor(() -> screen.findViewById(R.id.serialNotExist).isShown()
                && text(screen, R.id.serialNotExist).equals(notFound), 10000));

        ((TextView) screen.findViewById(R.id.enterSerialEdTxt)).setText("R" + friend.id);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        // The friend's code pays REFERRAL_POINTS to both: the newcomer on top of before, and the
        // friend from 0.
        assertTrue("both paid", StartApp.waitFor(() -> member.points == before + MarketingArea.REFERRAL_POINTS, 10000));
        assertEquals(MarketingArea.REFERRAL_POINTS, MarketingArea.memberOf(friend).points);
        assertTrue(StartApp.waitFor(() -> message().equals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_success")), 5000));

        // Submitting the same code again gives the used text and leaves the points unchanged.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertTrue("used", StartApp.waitFor(() -> message().equals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_used")), 10000));
        assertEquals(before + MarketingArea.REFERRAL_POINTS, member.points);
    }

    /** The voucher row (as the window lays it out) whose title starts with this. */
    private static android.view.View row(androidx.recyclerview.widget.RecyclerView list, String title) {
        // Only rows currently laid out as children are searched; null comes back when none has a
        // title starting with the given text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.voucherTitle);
            if (name != null && name.getText().toString().startsWith(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** My vouchers list the two the account won; a touch on a voucher's row (at a phone's size) opens its page,
     *  which shows its code and expiry, and marking it redeemed is recorded by the service; marking an expired one is
     *  refused with the service's reason. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void vouchersAndPrizes() throws Exception {
        Users.User user = SignIn.signIn("+886900103001", "Winner");
        SafeBoxTest.validatedNetwork();
        // Seven days ahead in epoch milliseconds: 7 × 86,400,000 = 604,800,000 ms after now.
        long week = System.currentTimeMillis() + 7 * 86_400_000L;
        org.json.JSONObject coffee = MarketingArea.award(user, "Coffee voucher", "CF-1234", week);
        // The cinema ticket expired a day ago, so marking it redeemed is refused.
        org.json.JSONObject cinema = MarketingArea.award(user, "Cinema ticket", "CN-5678", System.currentTimeMillis() - 86_400_000L);
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.myVoucherFrame) != null, 5000);
        main.findViewById(R.id.myVoucherFrame).performClick();
        MyVoucherActivity vouchers = Robolectric.buildActivity(MyVoucherActivity.class, StartApp.started(main, MyVoucherActivity.class)).setup().get();
        androidx.recyclerview.widget.RecyclerView list = vouchers.findViewById(R.id.myVoucherListRecyclerView);
        // The adapter holding two items shows both vouchers were loaded.
        assertTrue("both listed", StartApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));

        // row() needs laid-out children, so this also waits for both rows to exist as views.
        assertTrue(StartApp.waitFor(() -> list.getChildCount() == 2, 10000));
        KanbanTest.tap(vouchers, row(list, "Coffee voucher"));
        VoucherDetailActivity detail = Robolectric.buildActivity(VoucherDetailActivity.class,
                StartApp.started(vouchers, VoucherDetailActivity.class)).setup().get();
        assertEquals("CF-1234", text(detail, R.id.voucherDetailSerialTxt));
        // The description must end with the expiry date formatted by Tools.
        assertTrue(text(detail, R.id.voucherDetailDescTxt).endsWith(com.cymevia.securecomm.ui2.view.util.Tools.getChineseDateTimeYMDStr(week)));
        detail.findViewById(R.id.markIsUsedBtn).performClick();
        // Status 2 means the service recorded the redemption.
        assertTrue("redeemed", StartApp.waitFor(() -> coffee.optInt("status") == 2, 10000));
        // After redeeming, the title gains a bracketed suffix after the voucher name.
        assertTrue(StartApp.waitFor(() -> text(detail, R.id.voucherDetailTitleTxt).startsWith("Coffee voucher("), 5000));

        KanbanTest.tap(vouchers, row(list, "Cinema ticket"));
        VoucherDetailActivity expired = Robolectric.buildActivity(VoucherDetailActivity.class,
                StartApp.started(vouchers, VoucherDetailActivity.class)).setup().get();
        expired.findViewById(R.id.markIsUsedBtn).performClick();
        // String.valueOf avoids a null toast text before any toast is shown.
        assertTrue("refused", StartApp.waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("EXPIRED"), 10000));
        // The expired voucher's status stays 1: the refusal changed nothing on the server.
        assertEquals(1, cinema.getInt("status"));
    }

    private static java.util.List<String> pointRows(MyPointActivity screen, int count) throws InterruptedException {
        // The points log, read with its title and amount views.
        return logRows(screen.findViewById(R.id.myPointListRecyclerView), R.id.myPointTitle, R.id.pointTxt, count);
    }

    /** A points or credits log as the user reads it, once it holds count rows: each row's title and amount. */
    private static java.util.List<String> logRows(androidx.recyclerview.widget.RecyclerView list, int title, int amount, int count)
            throws InterruptedException {
        // Waits for the adapter to hold count items, then lays the list out at 1080x1920 so the
        // rows exist as children to read.
        assertTrue(StartApp.waitFor(() -> new RecyclerViewItems(list).count() == count, 10000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes "title: amount", top to bottom, as the assertions write it, e.g.
            // "Daily check-in: 5 points".
            rows.add(((TextView) list.getChildAt(i).findViewById(title)).getText() + ": " + ((TextView) list.getChildAt(i).findViewById(amount)).getText());
        }
        return rows;
    }

    private static String message() {
        // A dialog must have been shown; the standard message view is read from the latest one.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives "" when the latest dialog has no standard message view, so waits comparing with
        // equals keep waiting instead of failing.
        return message == null ? "" : message.getText().toString();
    }
}
