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

    /** J101: my points show the balance and its log; gifting more points than held is refused with the service's
     *  "not enough points" text, a gift within the balance moves the points to the picked contact. */
    @Test
    public void giftPointsToAContact() throws Exception {
        Users.User user = SignIn.signIn("+886900101001", "Giver");
        Users.User bob = StandInServer.get().users.create("+886900101002");
        MarketingArea.Member member = MarketingArea.memberOf(user);
        assertTrue("checked in", StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_marketing).performClick();
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.myPointStatusTxt) != null
                && text(main, R.id.myPointStatusTxt).startsWith("5"), 10000));
        main.findViewById(R.id.myPointFrame).performClick();
        MyPointActivity points = Robolectric.buildActivity(MyPointActivity.class, SafeBoxTest.started(main, MyPointActivity.class)).setup().get();
        assertTrue(StartApp.waitFor(() -> text(points, R.id.pointTxt).equals("5"), 10000));
        androidx.recyclerview.widget.RecyclerView log = points.findViewById(R.id.myPointListRecyclerView);
        assertTrue("the check-in is logged", StartApp.waitFor(() -> log.getAdapter() != null && log.getAdapter().getItemCount() >= 1, 10000));

        points.findViewById(R.id.giftBtn).performClick();
        GiftPointActivity gift = Robolectric.buildActivity(GiftPointActivity.class, SafeBoxTest.started(points, GiftPointActivity.class)).setup().get();
        gift.findViewById(R.id.chooseTargetFrame).performClick();
        Intent pick = SafeBoxTest.started(gift, SelectContactActivity.class);
        shadowOf(gift).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("PARAM_CONTACT_NAME", bob.name).putExtra("PARAM_DISPLAY_NAME", "Bob"));
        assertEquals("Bob", text(gift, R.id.targetContactTxt));

        ((TextView) gift.findViewById(R.id.pointTxt)).setText("50");
        gift.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertTrue("refused", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message().equals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_transfer_error_insufficient_balance")), 10000));
        assertEquals(5, member.points);
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) gift.findViewById(R.id.pointTxt)).setText("3");
        gift.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertTrue("sent", StartApp.waitFor(() -> member.points == 2, 10000));
        assertEquals(3, MarketingArea.memberOf(bob).points);
        assertTrue(StartApp.waitFor(() -> message().contains("Bob"), 5000));
    }

    /** J104: a friend's referral code from a shared link opens the code screen filled in; an unknown code is
     *  refused with the screen's text, the friend's code pays both, and entering a code a second time is refused as
     *  used. */
    @Test
    public void referralCodeFromAFriend() throws Exception {
        StartApp.startHost();
        Users.User friend = StandInServer.get().users.create("+886900104002");
        Users.User user = SignIn.signIn("+886900104001", "Newcomer");
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        MarketingArea.Member member = MarketingArea.memberOf(user);
        long before = member.points;

        EnterSerialActivity screen = Robolectric.buildActivity(EnterSerialActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EnterSerialActivity.class)
                        .putExtra("PARAM_REFERRAL_CODE", "R999999")).setup().get();
        assertEquals("R999999", text(screen, R.id.enterSerialEdTxt));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        String notFound = com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_not_find");
        assertTrue("unknown code", StartApp.waitFor(() -> screen.findViewById(R.id.serialNotExist).isShown()
                && text(screen, R.id.serialNotExist).equals(notFound), 10000));

        ((TextView) screen.findViewById(R.id.enterSerialEdTxt)).setText("R" + friend.id);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertTrue("both paid", StartApp.waitFor(() -> member.points == before + MarketingArea.REFERRAL_POINTS, 10000));
        assertEquals(MarketingArea.REFERRAL_POINTS, MarketingArea.memberOf(friend).points);
        assertTrue(StartApp.waitFor(() -> message().equals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_success")), 5000));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertTrue("used", StartApp.waitFor(() -> message().equals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_input_code_used")), 10000));
        assertEquals(before + MarketingArea.REFERRAL_POINTS, member.points);
    }

    private static android.view.View row(androidx.recyclerview.widget.RecyclerView list, String title) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.voucherTitle);
            if (name != null && name.getText().toString().startsWith(title)) {
                return list.getChildAt(i).findViewById(R.id.myVoucherItemFrame);
            }
        }
        return null;
    }

    /** J103: my vouchers list the two the account won; a voucher's page shows its code and expiry, and marking it
     *  redeemed is recorded by the service; marking an expired one is refused with the service's reason. */
    @Test
    public void vouchersAndPrizes() throws Exception {
        Users.User user = SignIn.signIn("+886900103001", "Winner");
        SafeBoxTest.validatedNetwork();
        long week = System.currentTimeMillis() + 7 * 86_400_000L;
        org.json.JSONObject coffee = MarketingArea.award(user, "Coffee voucher", "CF-1234", week);
        org.json.JSONObject cinema = MarketingArea.award(user, "Cinema ticket", "CN-5678", System.currentTimeMillis() - 86_400_000L);
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.myVoucherFrame) != null, 5000);
        main.findViewById(R.id.myVoucherFrame).performClick();
        MyVoucherActivity vouchers = Robolectric.buildActivity(MyVoucherActivity.class, SafeBoxTest.started(main, MyVoucherActivity.class)).setup().get();
        androidx.recyclerview.widget.RecyclerView list = vouchers.findViewById(R.id.myVoucherListRecyclerView);
        assertTrue("both listed", StartApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));

        row(list, "Coffee voucher").performClick();
        VoucherDetailActivity detail = Robolectric.buildActivity(VoucherDetailActivity.class,
                SafeBoxTest.started(vouchers, VoucherDetailActivity.class)).setup().get();
        assertEquals("CF-1234", text(detail, R.id.voucherDetailSerialTxt));
        assertTrue(text(detail, R.id.voucherDetailDescTxt).endsWith(com.cymevia.securecomm.ui2.view.util.Tools.getChineseDateTimeYMDStr(week)));
        detail.findViewById(R.id.markIsUsedBtn).performClick();
        assertTrue("redeemed", StartApp.waitFor(() -> coffee.optInt("status") == 2, 10000));
        assertTrue(StartApp.waitFor(() -> text(detail, R.id.voucherDetailTitleTxt).startsWith("Coffee voucher("), 5000));

        row(list, "Cinema ticket").performClick();
        VoucherDetailActivity expired = Robolectric.buildActivity(VoucherDetailActivity.class,
                SafeBoxTest.started(vouchers, VoucherDetailActivity.class)).setup().get();
        expired.findViewById(R.id.markIsUsedBtn).performClick();
        assertTrue("refused", StartApp.waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("EXPIRED"), 10000));
        assertEquals(1, cinema.getInt("status"));
    }

    /** J102: the personal data form refuses an ID number of the wrong form with its own text; filled in with the
     *  bank and branch picked, the birthday set and both ID-card photos taken, it uploads the photos by the
     *  service's presigned forms and sends the application, which the service then holds in review. */
    @Test
    public void personalDataVerification() throws Exception {
        Users.User user = SignIn.signIn("+886900102001", "Applicant");
        SafeBoxTest.validatedNetwork();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(StartApp.waitFor(() -> !PreferenceUtil.getInstance().getMarketingJWT(user.name).isEmpty(), 10000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_marketing).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.myInfoFrame) != null, 5000);
        main.findViewById(R.id.myInfoFrame).performClick();
        MyPersonalDataActivity form = Robolectric.buildActivity(MyPersonalDataActivity.class,
                SafeBoxTest.started(main, MyPersonalDataActivity.class)).setup().get();

        ((TextView) form.findViewById(R.id.textAccountName)).setText("Lin Mei");
        form.findViewById(R.id.textBankCode).performClick();
        shadowOf(form).receiveResult(SafeBoxTest.started(form, BankCodeActivity.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra("PARAM_BANK_RESULT", "004 Bank of Taiwan").putExtra("PARAM_BANK_CODE", "004"));
        form.findViewById(R.id.textBranchCode).performClick();
        shadowOf(form).receiveResult(SafeBoxTest.started(form, BankCodeActivity.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra("PARAM_BRANCH_RESULT", "0071 Main branch").putExtra("PARAM_BRANCH_CODE", "0071"));
        ((TextView) form.findViewById(R.id.textBankAccount)).setText("123456789012");
        ((TextView) form.findViewById(R.id.textAddress)).setText("1 Main Street");
        ((TextView) form.findViewById(R.id.textBirthDay)).setText("1990/01/02");   // as the date picker sets it
        // The photo screens (TakePhotoActivity, ConfirmPhotoActivity) leave both photos' paths and return OK.
        form.findViewById(R.id.btnTakePhoto).performClick();
        Intent camera = SafeBoxTest.started(form, TakePhotoActivity.class);
        java.io.File front = new java.io.File(form.getCacheDir(), "front.jpg");
        java.io.File back = new java.io.File(form.getCacheDir(), "back.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", front);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", back);
        com.cymevia.securecomm.mqtt.data.GlobalData.getInstance(user.name).setFrontPhotoPath(front.getPath());
        com.cymevia.securecomm.mqtt.data.GlobalData.getInstance(user.name).setBackPhotoPath(back.getPath());
        shadowOf(form).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());

        ((TextView) form.findViewById(R.id.textId)).setText("A12345678");
        form.findViewById(R.id.btnDone).performClick();
        assertEquals(com.cymevia.securecomm.ui2.view.util.Tools.getMarketingDrawText("marketing_my_profile_setting_error_id_card_number"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.textId)).setText("A123456789");
        form.findViewById(R.id.btnDone).performClick();
        MarketingArea.Member member = MarketingArea.memberOf(user);
        assertTrue("applied", StartApp.waitFor(() -> member.authApply != null, 15000));
        assertEquals("Lin Mei A123456789 004 Bank of Taiwan 0071 Main branch 1990/01/02", member.authApply.getString("realName") + " "
                + member.authApply.getString("idNumber") + " " + member.authApply.getString("bankCode") + " "
                + member.authApply.getString("bankDep") + " " + member.authApply.getString("birthday"));
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(back.toPath()),
                StandInServer.get().files.get(member.authApply.getString("idBack")));
        assertEquals(0, member.authApply.getInt("status"));    // in review
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
