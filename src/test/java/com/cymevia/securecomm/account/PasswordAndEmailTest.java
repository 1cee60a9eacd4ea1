/*
 * Changes the password twice, then the e-mail, then asks for a password reset, checking the server
 * user after each step. The first password is set with an empty old password. A wrong old password
 * leaves the stored hash unchanged and shows an error under the old-password field. The e-mail
 * change is read back into preferences on the next visit. The forgotten-password screen refuses an
 * unregistered address and records where a reset mail goes for a known one.
 */
package com.cymevia.securecomm.account;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.HashUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.ChangeEmailActivity;
import com.cymevia.securecomm.ui2.view.ChangePasswordActivity;
import com.cymevia.securecomm.ui2.view.ForgetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Change the password (first one, then with the old one), change the e-mail, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndEmailTest {

    /** The "password changed" dialog: OK closes the screen. */
    private static void passwordChanged(ChangePasswordActivity screen) throws InterruptedException {
        // Waits up to 10,000 ms for the confirmation dialog; pressing its positive button must
        // finish the screen.
        android.app.Dialog done = Screens.waitForDialog(screen.getString(R.string.msg_passwd_changed), 10000);
        assertNotNull("the password is changed", done);
        Screens.pressPositive(done);
        assertTrue(screen.isFinishing());
    }

    /**
     * Fills all three fields and clicks at once, then returns without waiting, so each caller
     * waits for the outcome it expects. The repeat field always gets the new password, so a
     * mismatch is never tested here.
     */
    private static ChangePasswordActivity changePassword(String oldPassword, String newPassword) {
        // as the Me page's "change password" row opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class).putExtra("PARAM_FROM_ME_PROFILE", 1);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editTextOldPassword)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.editTextNewPassword)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.editTextRePassword)).setText(newPassword);
        screen.findViewById(R.id.btnChangePassword).performClick();
        return screen;
    }

    @Test
    public void changePasswordAndEmailThenAskForAReset() throws Exception {
        Users.User user = SignIn.signIn("+886900000141", "Paula");
        String account = user.name;
        PreferenceUtil preferences = PreferenceUtil.getInstance();

        // With no password set yet, an empty old password is accepted.
        passwordChanged(changePassword("", "first-pass-1"));
        assertEquals(HashUtil.getSHA384("first-pass-1"), user.password);
        assertEquals(1, preferences.getHasPassword(account));

        ChangePasswordActivity wrong = changePassword("not-my-pass", "second-pass-2");
        String wrongText = wrong.getString(R.string.msg_wrong_passwd);
        TextView oldHint = wrong.findViewById(R.id.editTextOldPasswordHint);
        // The hint is a CharSequence, so contentEquals compares its text; the test polls until the
        // server's answer arrives.
        assertTrue("a wrong old password is named", StartApp.waitFor(() -> wrongText.contentEquals(oldHint.getText()), 10000));
        // After the refusal the stored hash is still that of the first password.
        assertEquals(HashUtil.getSHA384("first-pass-1"), user.password);

        passwordChanged(changePassword("first-pass-1", "second-pass-2"));
        assertEquals(HashUtil.getSHA384("second-pass-2"), user.password);

        ChangeEmailActivity email = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.editEmail)).setText("paula@mail.example");
        email.findViewById(R.id.btnEdit).performClick();
        assertNotNull("the app asks to confirm the mail", Screens.waitForDialog(email.getString(R.string.info_check_email), 10000));
        assertEquals("paula@mail.example", user.email);
        // Building the screen again makes it read the address from the server, which is what
        // finally fills the local preference checked below.
        Robolectric.buildActivity(ChangeEmailActivity.class).setup();   // the next visit reads the address back
        assertTrue(StartApp.waitFor(() -> "paula@mail.example".equals(preferences.getMail(account)), 10000));

        // Opened with the same PARAM_FROM_ME_PROFILE extra of 1 that the change-password screen
        // gets.
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class).putExtra("PARAM_FROM_ME_PROFILE", 1)).setup().get();
        EditText mail = forgot.findViewById(R.id.editEmail);
        mail.setText("nobody@mail.example");
        forgot.findViewById(R.id.btnSend).performClick();
        // An address that belongs to no account gets the err_not_register toast.
        assertTrue("an unknown address is refused", Screens.waitForToast(forgot.getString(R.string.err_not_register), 10000));
        mail.setText("paula@mail.example");
        forgot.findViewById(R.id.btnSend).performClick();
        assertNotNull(Screens.waitForDialog(forgot.getString(R.string.info_check_email3), 10000));
        // The server records a known address under "resetMailTo" in the user's data map when a
        // reset mail is requested.
        assertEquals("paula@mail.example", user.data.get("resetMailTo"));
    }
}
