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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;
import server.WalletArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet against the wallet service's stand-in: sign-up with two-factor authentication. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(android.app.Activity screen, int id) throws Exception {
        StartApp.waitFor(() -> screen.findViewById(id) != null && screen.findViewById(id).isEnabled(), 5000);
        screen.findViewById(id).performClick();
        StartApp.waitFor(() -> false, 100);
    }

    /** The wallet's entry: the account's wallet state from the service, handed to the sign-up screens as their
     *  caller hands it (the program has no starter for the wallet screens). */
    static PayLoginActivity openWalletLogin(Users.User user) throws Exception {
        PayViewModel model = SecureCommApplication.getInstance().appContainer.getPayViewModel(user.name);
        model.checkSelfState();
        assertTrue(StartApp.waitFor(() -> model.getResult().getValue() instanceof BaseCommand.Success, 10000));
        UserState state = model.getSelfState();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayLoginActivity.class)
                .putExtra(PayLoginActivity.ARG_USER_STATE, state);
        return Robolectric.buildActivity(PayLoginActivity.class, intent).setup().get();
    }

    /** J105: the policy is read to its end and agreed, the two-factor key is shown, a wrong authenticator code is
     *  refused with the screen's error, the right one activates the wallet and shows the backup codes the service
     *  issued, and the tutorial leads to the wallet. */
    @Test
    public void walletSignUpWithTwoFactorAuth() throws Exception {
        Users.User user = SignIn.signIn("+886900105001", "Payer");
        user.email = "payer@example.org";      // the account's security settings are complete
        user.password = "secret-pass";
        PayLoginActivity login = openWalletLogin(user);

        click(login, R.id.btnScrollToBottom);
        click(login, R.id.btnAgree);
        click(login, R.id.authNext);            // the two-factor hint
        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        assertTrue("signed up", StartApp.waitFor(() -> wallet.signedUp
                && text(login, R.id.authCode).equals(wallet.secret), 10000));
        click(login, R.id.authNext);            // the key, on to the code

        String code = WalletArea.totp(wallet.secret, System.currentTimeMillis());
        String wrong = code.equals("123456") ? "654321" : "123456";
        ((TextView) login.findViewById(R.id.editRealVerifyCode)).setText(wrong);
        View error = login.findViewById(R.id.error_hint);
        assertTrue("a wrong code is refused", StartApp.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertTrue(!wallet.active2fa);

        ((TextView) login.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.totp(wallet.secret, System.currentTimeMillis()));
        assertTrue("activated", StartApp.waitFor(() -> login.findViewById(R.id.backupCodes) != null, 10000));
        assertTrue(wallet.active2fa);
        assertEquals(wallet.accessToken, PreferenceUtil.getInstance().getPayAccessToken(user.name));
        String shown = text(login, R.id.backupCodes).replace(" ", "");
        for (String backup : wallet.backupCodes) {
            assertTrue(shown, shown.contains(backup));
        }
        assertEquals(8, shown.split("\n").length);

        click(login, R.id.authDone);
        click(login, R.id.btnStart);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PayWalletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotEquals("", wallet.accessToken);
    }
}
