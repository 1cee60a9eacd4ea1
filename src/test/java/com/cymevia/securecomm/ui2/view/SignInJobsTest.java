package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01–J04: launch and routing, register by phone, log in by phone and SMS code, log a device in by QR. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static AccountsArea accounts() {
        return StandInServer.get().area(AccountsArea.class);
    }

    /** J02: RegisterActivity (as the login choice opens it) → code screen → the number changed on RegisterModifyActivity
     *  → the new number's code → nickname → main screen. */
    @Test
    public void registerByPhone() throws Exception {
        StartApp.startHost();
        Activity register = SignIn.open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class), null);
        type(register, R.id.editPhoneNumber, "123");                 // too short: the server refuses it
        register.findViewById(R.id.btnSend).performClick();
        assertTrue(StartApp.waitFor(() -> (text(R.string.info_service_error) + "(8)").equals(ShadowToast.getTextOfLatestToast()), 10000));

        type(register, R.id.editPhoneNumber, "2025550201");
        register.findViewById(R.id.btnSend).performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity verify = SignIn.open(SignIn.next(register), null);
        assertTrue(accounts().lastCode("2025550201") != null);

        Intent modify = new Intent(verify, RegisterModifyActivity.class).putExtras(verify.getIntent())
                .putExtra("PARAM_REGISTER_MODE", ConstantUtil.RegisterMode.PHONE)
                .putExtra("PARAM_DISPLAY_NAME", text(R.string.default_nick_name));
        Activity change = SignIn.open(modify, null);
        type(change, R.id.editPhoneNumber, "2025550202");
        change.findViewById(R.id.btnVerify).performClick();
        assertTrue(StartApp.waitFor(change::isFinishing, 10000));
        shadowOf(verify).callOnActivityResult(18, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        type(verify, R.id.editRealVerifyCode, accounts().lastCode("2025550202"));
        Activity nickname = SignIn.open(SignIn.next(verify), null);
        type(nickname, R.id.editNickname, "Rita");
        nickname.findViewById(R.id.btnSend).performClick();
        assertEquals(MainActivity.class.getName(), SignIn.next(nickname).getComponent().getClassName());

        Users.User user = StandInServer.get().users.byPhone("+12025550202");
        assertEquals("Rita", user.nickname);
        assertNull(StandInServer.get().users.byPhone("+12025550201"));
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(user.name, preferences.getMainAccount());
        assertEquals(user.token, preferences.getToken(user.name));
        assertEquals(user.id, preferences.getAccountId(user.name));
        assertEquals("Rita", preferences.getNickName(user.name));
        assertEquals(user, StandInServer.get().users.verifyJwt(preferences.getJwtToken(user.name)));
    }

    /** J03: a registered phone logs in again: phone login → SMS code (a wrong one first) → restore skipped → main. */
    @Test
    public void logInByPhoneAndSmsCode() throws Exception {
        Users.User user = SignIn.signIn("2025550301", "Leo");
        PreferenceUtil.getInstance().clearAll(user.name);              // signed out on this device
        String oldToken = user.token;

        Activity login = SignIn.open(new Intent(RuntimeEnvironment.getApplication(), LoginWithPhoneActivity.class), null);
        type(login, R.id.editPhoneNumber, "2025550301");
        login.findViewById(R.id.btnSend).performClick();
        Activity sms = SignIn.open(SignIn.next(login), null);
        String code = accounts().lastCode("2025550301");
        type(sms, R.id.editRealVerifyCode, code.equals("000000") ? "111111" : "000000");
        assertTrue(StartApp.waitFor(() -> text(R.string.text_invalid_validation_code).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("", PreferenceUtil.getInstance().getMainAccount());

        type(sms, R.id.editRealVerifyCode, code);
        Intent restore = SignIn.next(sms);
        assertEquals(ChatRestoreActivity.class.getName(), restore.getComponent().getClassName());
        Activity skip = SignIn.open(restore, null);
        skip.findViewById(R.id.textSkipRestore).performClick();
        shadowOf(sms).receiveResult(restore, shadowOf(skip).getResultCode(), shadowOf(skip).getResultIntent());
        assertEquals(MainActivity.class.getName(), SignIn.next(sms).getComponent().getClassName());

        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(user.name, preferences.getMainAccount());
        assertEquals(oldToken, preferences.getToken(user.name));
        assertEquals(user.id, preferences.getAccountId(user.name));
        assertEquals(preferences.getUUID(user.name), user.data.get("uuid"));
        assertTrue(StartApp.waitFor(() -> user.equals(StandInServer.get().users.verifyJwt(preferences.getJwtToken(user.name))), 10000));
    }
}
