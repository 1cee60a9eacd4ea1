package com.cymevia.securecomm.ui2.pay;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.pay.login.PayLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.Users;
import server.WalletArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet (J105–J107) against the wallet service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    private static WalletArea wallets() {
        return StandInServer.get().area(WalletArea.class);
    }

    /** J105: policy → two-factor hint → the TOTP secret and its QR code → a wrong code is refused with the screen's
     *  error hint → the authenticator's code activates the wallet → the backup codes → tutorial → wallet home. */
    @Test
    public void signUpWithTwoFactorAuth() throws Exception {
        Users.User user = SignIn.signIn("+886900105001", "Payer");
        user.email = "payer@mail.test";
        user.password = "secret-1";
        PayViewModel model = SecureCommApplication.getInstance().appContainer.getPayViewModel(user.name);
        model.checkSelfState();
        StartApp.waitFor(() -> model.getSelfState() != null, 10000);
        assertFalse(model.getSelfState().getHasAlreadySignup());
        PayLoginActivity login = Robolectric.buildActivity(PayLoginActivity.class, new Intent(SecureCommApplication.getContext(),
                PayLoginActivity.class).putExtra(PayLoginActivity.ARG_USER_STATE, model.getSelfState())).setup().get();
        NavController nav = Navigation.findNavController(login, R.id.nav_host_fragment_content_pay);
        assertEquals(R.id.walletPolicyFragment, nav.getCurrentDestination().getId());
        login.findViewById(R.id.btnScrollToBottom).performClick();
        assertTrue(login.findViewById(R.id.btnAgree).isEnabled());
        login.findViewById(R.id.btnAgree).performClick();
        StartApp.waitFor(() -> nav.getCurrentDestination().getId() == R.id.TwoFactorHintFragment, 5000);
        login.findViewById(R.id.authNext).performClick();
        WalletArea.Wallet wallet = WalletArea.walletOf(user);
        StartApp.waitFor(() -> login.findViewById(R.id.authCode) != null
                && ((TextView) login.findViewById(R.id.authCode)).getText().length() > 0, 10000);
        String secret = ((TextView) login.findViewById(R.id.authCode)).getText().toString();
        assertEquals(wallet.secret, secret);
        assertTrue(wallet.signedUp);

        login.findViewById(R.id.authNext).performClick();
        StartApp.waitFor(() -> nav.getCurrentDestination().getId() == R.id.verifyAuth, 5000);
        String code = WalletArea.code(secret);
        ((EditText) login.findViewById(R.id.editRealVerifyCode)).setText(String.format("%06d", (Integer.parseInt(code) + 500000) % 1000000));
        StartApp.waitFor(() -> login.findViewById(R.id.error_hint).getVisibility() == View.VISIBLE, 10000);
        assertFalse(wallet.active2fa);
        ((EditText) login.findViewById(R.id.editRealVerifyCode)).setText(WalletArea.code(secret));
        StartApp.waitFor(() -> nav.getCurrentDestination().getId() == R.id.backupCodesFragment
                && login.findViewById(R.id.backupCodes) != null
                && ((TextView) login.findViewById(R.id.backupCodes)).getText().length() > 0, 10000);
        assertTrue(wallet.active2fa);
        String first = wallet.backupCodes.get(0);
        assertTrue(((TextView) login.findViewById(R.id.backupCodes)).getText().toString()
                .startsWith(first.substring(0, 3) + " " + first.substring(3) + "\n"));
        assertEquals(wallet.accessToken, PreferenceUtil.getInstance().getPayAccessToken(user.name));

        login.findViewById(R.id.authDone).performClick();
        StartApp.waitFor(() -> nav.getCurrentDestination().getId() == R.id.walletTutorialFragment, 5000);
        ((ViewPager2) login.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        StartApp.waitFor(() -> login.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE, 5000);
        login.findViewById(R.id.btnStart).performClick();
        assertEquals(PayWalletActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
