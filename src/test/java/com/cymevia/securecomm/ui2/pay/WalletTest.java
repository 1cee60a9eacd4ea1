/*
 * Robolectric tests that drive the wallet screens end to end against the server's WalletArea. The
 * flows covered are two-factor sign-up, transfers to an address and to a contact, the fee, the
 * home, receive, history and settings screens, and screen recreation. Each test signs in a user,
 * seeds balances with WalletArea.deposit and gets an active wallet through signedUpWallet, which
 * reuses openWalletLogin and click. Robolectric only records the activities a screen starts, so
 * each next screen is built by hand from the intent the previous one launched. Assertions read
 * both the views and the server's Wallet fields (secret, active2fa, balances, transactions), and
 * logout runs after every test.
 */
package com.cymevia.securecomm.ui2.pay;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.mvvm.BaseCommand;
import com.cymevia.securecomm.ui2.pay.data.UserState;
import com.cymevia.securecomm.ui2.pay.login.PayLoginActivity;
import com.cymevia.securecomm.ui2.pay.history.PayHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.Users;
import server.WalletArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet against the wallet service's stand-in: sign-up with two-factor authentication. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Runs after each test and wipes the preference store's global data, so the next test's
     * sign-in does not find what this one stored, such as the pay access token.
     */
    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    /**
     * Casts the view to TextView, so an id that is missing from the screen fails with a
     * NullPointerException and a non-text view fails with a ClassCastException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the control once it shows and is enabled; a control that stays disabled is not clicked. */
    private static void click(android.app.Activity screen, int id) throws Exception {
        // waitFor polls for up to 5000 ms, and the failure message names the resource entry (for
        // example "enabled: btnAgree"), so a control that never enables fails the test at this
        // point.
        assertTrue("enabled: " + screen.getResources().getResourceEntryName(id), StartApp.waitFor(() ->
                screen.findViewById(id) != null && screen.findViewById(id).isEnabled(), 5000));
        screen.findViewById(id).performClick();
        // The condition is never true, so this only spends the 100 ms timeout and gives the
        // click's work time to run before the caller's next step; the false result is ignored.
        StartApp.waitFor(() -> false, 100);
    }

    /** The wallet's entry: the account's wallet state from the service, handed to the sign-up screens as their
     *  caller hands it (the program has no starter for the wallet screens). */
    static org.robolectric.android.controller.ActivityController<PayLoginActivity> openWalletLogin(Users.User user) throws Exception {
        // The view model is looked up by the account's name.
        PayViewModel model = SecureCommApplication.getInstance().appContainer.getPayViewModel(user.name);
        model.checkSelfState();
        // checkSelfState answers asynchronously, so getSelfState is read only after the result
        // LiveData has turned into a BaseCommand.Success within 10 s.
        assertTrue(StartApp.waitFor(() -> model.getResult().getValue() instanceof BaseCommand.Success, 10000));
        UserState state = model.getSelfState();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayLoginActivity.class)
                .putExtra(PayLoginActivity.ARG_USER_STATE, state);
        // setup() runs create, start and resume, and the controller is returned so that callers
        // can later drive pause, stop and destroy.
        return Robolectric.buildActivity(PayLoginActivity.class, intent).setup();
    }

    /** The policy is read to its end and agreed, the two-factor key is shown, a wrong authenticator code is
     *  refused with the screen's error, the right one activates the wallet and shows the backup codes the service
     *  issued, and the tutorial leads to the wallet. */
    @Test
    public void walletSignUpWithTwoFactorAuth() throws Exception {
        Users.User user = SignIn.signIn("+886900105001", "Payer");
        user.email = "payer@example.org";      // the account's security settings are complete
        user.password = "secret-pass";
        PayLoginActivity login = openWalletLogin(user).get();

        assertTrue(StartApp.waitFor(() -> login.findViewById(R.id.btnAgree) != null, 5000));
        // The Agree button is present but disabled until the policy has been scrolled to its end.
        assertFalse("Agree waits for the policy read to its end", login.findViewById(R.id.btnAgree).isEnabled());
        // Scrolling to the bottom is what lets the next click on Agree pass click's enabled check.
        click(login, R.id.btnScrollToBottom);
        click(login, R.id.btnAgree);
        click(login, R.id.authNext);            // the two-factor hint
        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        // Waits for both things: the server has marked the wallet signed up, and the screen's key
        // text equals the server's secret exactly.
        assertTrue("signed up", StartApp.waitFor(() -> wallet.signedUp
                && text(login, R.id.authCode).equals(wallet.secret), 10000));
        click(login, R.id.authNext);            // the key, on to the code

        // The current TOTP comes from the server's secret and the clock. The wrong code is
        // whichever of 123456 and 654321 differs from it, so it can never match by chance.
        String code = WalletArea.totp(wallet.secret, System.currentTimeMillis());
        String wrong = code.equals("123456") ? "654321" : "123456";
        ((TextView) login.findViewById(R.id.editRealVerifyCode)).setText(wrong);
        View error = login.findViewById(R.id.error_hint);
        assertTrue("a wrong code is refused", StartApp.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        // The refused code must leave two-factor inactive on the server.
        assertTrue(!wallet.active2fa);

        ((TextView) login.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        // Typing a valid code is enough to submit it; the backup-code view appearing is the sign
        // that activation went through.
        assertTrue("activated", StartApp.waitFor(() -> login.findViewById(R.id.backupCodes) != null, 10000));
        assertTrue(wallet.active2fa);
        // The access token the server issued is stored in preferences under the account's name.
        assertEquals(wallet.accessToken, PreferenceUtil.getInstance().getPayAccessToken(user.name));
        // Spaces are stripped because the screen may group the code's digits, and each code the
        // server issued must then appear somewhere in the text.
        String shown = text(login, R.id.backupCodes).replace(" ", "");
        for (String backup : wallet.backupCodes) {
            assertTrue(shown, shown.contains(backup));
        }
        // The backup-code text must split into exactly 8 lines.
        assertEquals(8, shown.split("\n").length);

        click(login, R.id.authDone);
        click(login, R.id.btnStart);
        // Start must launch the wallet screen and finish the login screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PayWalletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotEquals("", wallet.accessToken);
    }

    /** The wallet signed up and activated through its screens (as in the test above, without the mistakes); the wallet
     *  screen it leads to, opened. */
    private static PayWalletActivity signedUpWallet(Users.User user) throws Exception {
        // Fills the email and password so the account's security settings are complete before
        // sign-up, as in the first test.
        user.email = user.name + "@example.org";
        user.password = "secret-pass";
        org.robolectric.android.controller.ActivityController<PayLoginActivity> controller = openWalletLogin(user);
        PayLoginActivity login = controller.get();
        click(login, R.id.btnScrollToBottom);
        click(login, R.id.btnAgree);
        click(login, R.id.authNext);
        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        // Unlike the first test, this waits only for the key to be shown and does not check
        // wallet.signedUp.
        assertTrue(StartApp.waitFor(() -> text(login, R.id.authCode).equals(wallet.secret), 10000));
        click(login, R.id.authNext);
        // Advancing the paused main looper's clock by one second lets delayed work on the code
        // screen run before the code is typed.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);  // the user reads the screen
        ((TextView) login.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        assertTrue(StartApp.waitFor(() -> login.findViewById(R.id.backupCodes) != null, 10000));
        click(login, R.id.authDone);
        click(login, R.id.btnStart);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The login screen is driven to destroyed before the wallet screen is built from the
        // intent that login started.
        controller.pause().stop().destroy();     // finished
        return Robolectric.buildActivity(PayWalletActivity.class, next).setup().get();
    }

    /** Confirms the transfer with this authenticator code, typed into the code screen the confirmation opens. */
    private static void confirmWithCode(PayTransferConfirmActivity confirm, String code) throws Exception {
        // Confirm opens the code screen. The test builds that screen itself and types the code,
        // which finishes it, then feeds its result code and intent back into the confirmation
        // through receiveResult, as the framework would.
        click(confirm, R.id.payTransferConfirmBtn);
        Intent ask = StartApp.started(confirm, com.cymevia.securecomm.ui2.pay.login.VerifyAuthCodeActivity.class);
        android.app.Activity verify = Robolectric.buildActivity(com.cymevia.securecomm.ui2.pay.login.VerifyAuthCodeActivity.class, ask).setup().get();
        ((TextView) verify.findViewById(R.id.editRealVerifyCode)).setText(code);
        assertTrue(verify.isFinishing());
        shadowOf(confirm).receiveResult(ask, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
    }

    /** The wallet shows what was deposited; a transfer to an address above the balance is held back with the
     *  screen's notice; the service refuses a wrong authenticator code with its message; with the right code the
     *  amount leaves the wallet (its fee taken from it) and the transfer is recorded; a transfer to a friend picked
     *  from the contacts reaches the friend's wallet. */
    @Test
    public void transferToAnAddress() throws Exception {
        Users.User user = SignIn.signIn("+886900107001", "Sender");
        // 50 USDT is deposited before the wallet opens, so the home screen's total must read "50".
        WalletArea.deposit(user, "USDT", "50", "TFundingAddress");
        PayWalletActivity home = signedUpWallet(user);
        assertTrue("balance shown", StartApp.waitFor(() -> text(home, R.id.payTotalAssetsAmount).equals("50"), 10000));

        click(home, R.id.payTransferLayout);
        // The transfer option opens a dialog, and transferLayout in it is the choice of sending to
        // an address.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.transferLayout).performClick();
        PayTransferActivity transfer = Robolectric.buildActivity(PayTransferActivity.class, StartApp.started(home, PayTransferActivity.class)).setup().get();
        ((TextView) transfer.findViewById(R.id.payTransferTokenContractAddressEdt)).setText("TExternalAddress01");
        ((TextView) transfer.findViewById(R.id.payTransferAmountEdt)).setText("80");
        View notEnough = transfer.findViewById(R.id.payTransferAssetsNotEnoughPromptTxt);
        // 80 exceeds the 50 balance, so the not-enough notice must show; retyping 20 must hide it
        // again.
        assertTrue("above the balance", StartApp.waitFor(() -> notEnough.getVisibility() == View.VISIBLE, 5000));
        ((TextView) transfer.findViewById(R.id.payTransferAmountEdt)).setText("20");
        assertTrue(StartApp.waitFor(() -> notEnough.getVisibility() != View.VISIBLE, 5000));
        StartApp.waitFor(() -> false, 500);     // the fee arrives
        // The confirm button opens PayTransferConfirmActivity, which is built from the recorded
        // intent.
        click(transfer, R.id.payTransferConfirmBtn);
        PayTransferConfirmActivity confirm = Robolectric.buildActivity(PayTransferConfirmActivity.class,
                StartApp.started(transfer, PayTransferConfirmActivity.class)).setup().get();

        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        String code = WalletArea.totp(wallet.secret, System.currentTimeMillis());
        // The wrong code is chosen as in the sign-up test, so it never equals the current one.
        confirmWithCode(confirm, code.equals("123456") ? "654321" : "123456");
        assertTrue("a wrong code is refused", StartApp.waitFor(() -> text(confirm, R.id.invalidLayoutTxt).equals("invalid verification code"), 10000));
        // After the refused code the server balance must still be exactly 50.
        assertEquals("50", wallet.balances.get("USDT").toPlainString());

        confirmWithCode(confirm, WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        assertTrue("sent", StartApp.waitFor(confirm::isFinishing, 10000));
        assertEquals("PAY_ACTION_TRANSFER_SUCCESS", shadowOf(confirm).getResultIntent().getStringExtra("PAY_ACTION"));
        // The fee comes out of the amount rather than on top of it: 50 − 20 = 30. The recorded
        // withdrawal then reads amount 20 and fee 1.
        assertEquals("30", wallet.balances.get("USDT").toPlainString());
        // Index 0 of the server's transaction list must be this withdrawal.
        org.json.JSONObject sent = wallet.transactions.get(0);
        assertEquals("withdrawal TExternalAddress01 20 1", sent.getString("type") + " " + sent.getString("address") + " "
                + sent.getString("amount") + " " + sent.getString("fee"));

        // To a friend picked from the contacts (the picker returns the contact), whose wallet is active.
        Users.User friend = server.StandInServer.get().users.create("+886900107002");
        // The friend's wallet is marked signed up and two-factor active directly on the server, so
        // it counts as an active wallet without going through the screens.
        WalletArea.walletOf(friend).signedUp = true;
        WalletArea.walletOf(friend).active2fa = true;
        click(home, R.id.payTransferLayout);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.transferToFriendLayout).performClick();
        // The contact picker's answer is delivered to home by hand, as a RESULT_OK intent carrying
        // a Contact built from the friend's id and name with the display name "Friend".
        shadowOf(home).receiveResult(StartApp.started(home, com.cymevia.securecomm.ui2.view.PickContactActivity.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra("PARAM_CONTACT", new com.cymevia.securecomm.db.data.Contact(friend.id, friend.name, "Friend", "")));
        PayTransferActivity toFriend = Robolectric.buildActivity(PayTransferActivity.class, StartApp.started(home, PayTransferActivity.class)).setup().get();
        // The transfer screen's title must show the contact's display name.
        assertEquals("Friend", text(toFriend, R.id.payTransferContactInfoTitleTxt));
        StartApp.waitFor(() -> false, 500);     // the balance and the fee arrive
        ((TextView) toFriend.findViewById(R.id.payTransferAmountEdt)).setText("12");
        click(toFriend, R.id.payTransferConfirmBtn);
        PayTransferConfirmActivity confirmFriend = Robolectric.buildActivity(PayTransferConfirmActivity.class,
                StartApp.started(toFriend, PayTransferConfirmActivity.class)).setup().get();
        // The code comes from the sender's secret, because the sender confirms the transfer.
        confirmWithCode(confirmFriend, WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        assertTrue("sent to the friend", StartApp.waitFor(confirmFriend::isFinishing, 10000));
        // The sender goes from 30 to 18 (30 − 12), and the friend's wallet holds the full 12.
        assertEquals("18", wallet.balances.get("USDT").toPlainString());
        assertEquals("12", WalletArea.walletOf(friend).balances.get("USDT").toPlainString());
    }

    /** An amount typed before the transfer fee has arrived: the fee that arrives then comes off what the payee
     *  receives, on the screen and in the confirmation. */
    @Test
    public void amountTypedBeforeTheFeeArrives() throws Exception {
        Users.User user = SignIn.signIn("+886900107101", "Quick");
        WalletArea.deposit(user, "USDT", "50", "TFundingAddress");
        PayWalletActivity home = signedUpWallet(user);
        assertTrue(StartApp.waitFor(() -> text(home, R.id.payTotalAssetsAmount).equals("50"), 10000));
        click(home, R.id.payTransferLayout);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.transferLayout).performClick();
        // Only create and start run here, so the amount is typed before postCreate, resume and
        // visible, which run below.
        org.robolectric.android.controller.ActivityController<PayTransferActivity> opening =
                Robolectric.buildActivity(PayTransferActivity.class, StartApp.started(home, PayTransferActivity.class)).create().start();
        PayTransferActivity transfer = opening.get();
        ((TextView) transfer.findViewById(R.id.payTransferTokenContractAddressEdt)).setText("TExternalAddress02");
        ((TextView) transfer.findViewById(R.id.payTransferAmountEdt)).setText("20");     // the fee is on its way
        opening.postCreate(null).resume().visible();
        // The fee line must come to show "1 USDT".
        assertTrue("the fee arrives", StartApp.waitFor(() -> text(transfer, R.id.payTransferConfirmInfoFeeTxt).contains("1 USDT"), 10000));
        // 20 − 1 = 19 is what the payee receives, as shown on the screen.
        assertEquals("19 USDT", text(transfer, R.id.payTransferConfirmInfoAmountTxt));
        click(transfer, R.id.payTransferConfirmBtn);
        PayTransferConfirmEntity.PayTransferConfirm confirm = StartApp.started(transfer, PayTransferConfirmActivity.class)
                .getParcelableExtra("PAY_TRANSFER_CONFIRM_DATA");
        // compareTo is used instead of equals, so "19" and "19.00" both pass, because
        // BigDecimal.equals also compares scale.
        assertEquals(0, new java.math.BigDecimal("19").compareTo(new java.math.BigDecimal(confirm.getReceivedAmount())));
    }

    /** The wallet home shows the sum of two deposits, receive shows the wallet's address, the history lists
     *  both deposits (none spent), and settings reset the two-factor key: a wrong code for the new key is refused,
     *  the right one activates it with new backup codes. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void walletHomeReceiveHistoryAndSettings() throws Exception {
        Users.User user = SignIn.signIn("+886900106001", "Holder");
        WalletArea.deposit(user, "USDT", "50", "TFundingAddress");
        WalletArea.deposit(user, "USDT", "25", "TSecondFunding");
        PayWalletActivity home = signedUpWallet(user);
        // The two deposits add up: 50 + 25 = 75.
        assertTrue(StartApp.waitFor(() -> text(home, R.id.payTotalAssetsAmount).equals("75"), 10000));
        View balance = home.findViewById(R.id.payTotalAssetsAmount);
        View appBar = home.findViewById(R.id.appBar);
        int[] at = new int[2];
        int[] bar = new int[2];
        balance.getLocationInWindow(at);
        appBar.getLocationInWindow(bar);
        // Window coordinates are used: the balance must have a height and its top must lie at or
        // below the app bar's bottom edge, on the 360x640dp xhdpi configuration.
        assertTrue("on a phone the balance shows under the app bar", balance.getHeight() > 0
                && at[1] >= bar[1] + appBar.getHeight());

        click(home, R.id.payReceiveLayout);
        android.app.Activity receive = Robolectric.buildActivity(PayReceiveActivity.class, StartApp.started(home, PayReceiveActivity.class)).setup().get();
        // The receive screen must show the address the server gives, which is the account's name
        // followed by "-TRC20".
        assertTrue(StartApp.waitFor(() -> text(receive, R.id.addressText).equals(user.name + "-TRC20"), 10000));

        click(home, R.id.payHistoryLayout);
        Robolectric.buildActivity(com.cymevia.securecomm.ui2.pay.history.PayHistoryActivity.class,
                StartApp.started(home, com.cymevia.securecomm.ui2.pay.history.PayHistoryActivity.class)).setup();
        PayViewModel model = SecureCommApplication.getInstance().appContainer.getPayViewModel(user.name);
        assertTrue(StartApp.waitFor(() -> model.getAllTransactionsResponse().getValue() != null
                && model.getAllTransactionsResponse().getValue().getTransactions().size() == 2, 10000));
        // The newest transaction comes first, so the second deposit of 25 is at index 0.
        assertEquals("25", model.getAllTransactionsResponse().getValue().getTransactions().get(0).getAmount());

        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        String oldSecret = wallet.secret;
        // The settings menu item is fed straight into onOptionsItemSelected through a
        // RoboMenuItem.
        home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_wallet_settings));
        android.app.Activity settings = Robolectric.buildActivity(com.cymevia.securecomm.ui2.pay.login.WalletSettingsActivity.class,
                StartApp.started(home, com.cymevia.securecomm.ui2.pay.login.WalletSettingsActivity.class)).setup().get();
        click(settings, R.id.resetAuthFrame);
        // btnAction1 in the dialog confirms the reset.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnAction1).performClick();
        // The reset must produce a secret different from the old one, show it, and turn two-factor
        // off on the server.
        assertTrue("new key", StartApp.waitFor(() -> !wallet.secret.equals(oldSecret) && settings.findViewById(R.id.authCode) != null
                && text(settings, R.id.authCode).equals(wallet.secret), 10000));
        assertTrue(!wallet.active2fa);
        click(settings, R.id.authNext);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ((TextView) settings.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.totp(oldSecret, System.currentTimeMillis()));
        View error = settings.findViewById(R.id.error_hint);
        // A code computed from the old secret must be refused with the error hint.
        assertTrue("the old key's code is refused", StartApp.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        ((TextView) settings.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        assertTrue(StartApp.waitFor(() -> settings.findViewById(R.id.backupCodes) != null, 10000));
        assertTrue(wallet.active2fa);
        // Only the first of the new backup codes is checked against the screen.
        assertTrue(text(settings, R.id.backupCodes).replace(" ", "").contains(wallet.backupCodes.get(0)));
        click(settings, R.id.authDone);
        // Done must close the settings screen.
        assertTrue(settings.isFinishing());
    }

    /** The receive screen's token sheet, open while the screen is recreated (as on a rotation), leaves no empty
     *  sheet behind. */
    @Test
    public void tokenSheetAfterRecreation() throws Exception {
        Users.User user = SignIn.signIn("+886900107202", "Turner");
        WalletArea.deposit(user, "USDT", "5", "TFundingAddress");
        PayWalletActivity home = signedUpWallet(user);
        click(home, R.id.payReceiveLayout);
        ActivityController<PayReceiveActivity> receive =
                Robolectric.buildActivity(PayReceiveActivity.class, StartApp.started(home, PayReceiveActivity.class)).setup();
        assertTrue(StartApp.waitFor(() -> text(receive.get(), R.id.addressText).equals(user.name + "-TRC20"), 10000));
        click(receive.get(), R.id.tokenFrame);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // After the main looper idles, the sheet fragment exists and lists at least one token.
        assertTrue("tokens listed", tokenSheets(receive.get()).get(0).getPayUnitListAdapter().getItemCount() > 0);
        // recreate() destroys the screen and rebuilds it, and the fragment manager restores the
        // fragments it held.
        receive.recreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Every restored sheet must list tokens; if none was restored, the loop checks nothing.
        for (PayUnitSheetDialog sheet : tokenSheets(receive.get())) {
            assertTrue("no empty sheet", sheet.getPayUnitListAdapter().getItemCount() > 0);
        }
    }

    /**
     * Scans only the fragments held by the activity's support fragment manager and keeps those
     * that are PayUnitSheetDialog; nested child fragments are not searched.
     */
    private static java.util.List<PayUnitSheetDialog> tokenSheets(androidx.fragment.app.FragmentActivity screen) {
        java.util.List<PayUnitSheetDialog> sheets = new java.util.ArrayList<>();
        for (androidx.fragment.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PayUnitSheetDialog) {
                sheets.add((PayUnitSheetDialog) fragment);
            }
        }
        return sheets;
    }

    /** The history screen survives being recreated, as on a rotation. */
    @Test
    public void historySurvivesRecreation() throws Exception {
        Users.User user = SignIn.signIn("+886900107201", "Rotator");
        PayWalletActivity home = signedUpWallet(user);
        click(home, R.id.payHistoryLayout);
        ActivityController<PayHistoryActivity> history =
                Robolectric.buildActivity(PayHistoryActivity.class, StartApp.started(home, PayHistoryActivity.class)).setup();
        // The history screen is recreated without any deposits and must still not be finishing.
        history.recreate();
        assertFalse(history.get().isFinishing());
    }
}
