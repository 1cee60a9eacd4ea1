/*
 * Runs the profile steps of a new account in order. Registration through SignIn sets the nickname,
 * and the test confirms that both the server record and the local preferences hold it. Each later
 * screen is built from the intent the previous one started, as the app chains them. The e-mail
 * screen first rejects a malformed address and then stores a valid one after the confirmation
 * dialog. The password screen enforces a minimum length, drops spaces, and saves a SHA-384 hash
 * before opening the main screen.
 */
package com.cymevia.securecomm.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.HashUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SetEmailActivity;
import com.cymevia.securecomm.ui2.view.SetNickNameActivity;
import com.cymevia.securecomm.ui2.view.SetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding profile: the nickname step of a new account (SignIn's registration passes it), then the e-mail
 *  step as SetNickNameActivity.goSetEmailActivity opens it (a malformed address first) and the password step. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void nicknameThenEmailThenPassword() throws Exception {
        // The returned server-side user record is read directly later to see what reached the
        // server.
        Users.User user = SignIn.signIn("+886900000211", "Olga");   // registers: the nickname step
        String account = user.name;
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals("Olga", user.nickname);
        assertEquals("Olga", preferences.getNickName(account));
        assertTrue(preferences.getHasNickName());

        SetNickNameActivity nickname = Robolectric.buildActivity(SetNickNameActivity.class).setup().get();
        EditText nick = nickname.findViewById(R.id.editNickname);
        // Checks the send button's enabled state right after each setText, so an empty field must
        // disable it and a non-empty one must enable it.
        nick.setText("");
        assertFalse("an empty nickname cannot be sent", nickname.findViewById(R.id.btnSend).isEnabled());
        nick.setText("Olga");
        assertTrue(nickname.findViewById(R.id.btnSend).isEnabled());

        SetEmailActivity email = Robolectric.buildActivity(SetEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SetEmailActivity.class)).setup().get();
        EditText address = email.findViewById(R.id.editEmail);
        // An address with no "@" shows the msg_mail_rule3 error and sends nothing, so the server
        // e-mail stays "".
        address.setText("olga.mail.example");
        email.findViewById(R.id.btnSend).performClick();
        assertEquals(email.getString(R.string.msg_mail_rule3), ((TextView) email.findViewById(R.id.textErrorMessage)).getText().toString());
        assertEquals("", user.email);
        address.setText("olga@mail.example");
        email.findViewById(R.id.btnSend).performClick();
        // Waits up to 10,000 ms for a dialog showing the check-your-mail text, which appears only
        // after the server has stored the address.
        Dialog check = Screens.waitForDialog(email.getString(R.string.info_check_email), 10000);
        assertNotNull("the app asks to confirm the mail", check);
        assertEquals("olga@mail.example", user.email);
        // Confirming the dialog is what starts the password step recorded below.
        Screens.pressPositive(check);
        Intent next = shadowOf(email).getNextStartedActivity();
        assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());

        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, next).setup().get();
        EditText secret = password.findViewById(R.id.editPassword);
        // Five characters is under the 8-character minimum, so send stays disabled.
        secret.setText("short");
        assertFalse("fewer than 8 characters cannot be sent", password.findViewById(R.id.btnSend).isEnabled());
        // "olga pass 2024" has 14 characters. With its two spaces removed it becomes the
        // 12-character "olgapass2024".
        secret.setText("olga pass 2024");                    // the field drops the spaces
        assertEquals("olgapass2024", secret.getText().toString());
        password.findViewById(R.id.btnSend).performClick();
        // waitFor polls the condition until it holds or 10,000 ms pass, and returns whether it
        // held.
        assertTrue(StartApp.waitFor(password::isFinishing, 10000));
        // The server holds the SHA-384 hash of the text without spaces, not of what was typed.
        assertEquals(HashUtil.getSHA384("olgapass2024"), user.password);
        assertEquals(1, preferences.getHasPassword(account));
        Intent main = shadowOf(password).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
