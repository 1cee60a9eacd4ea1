/*
 * Signs in, waits for the main screen to store the bound phone in PreferenceUtil, then removes
 * that binding through PhoneSettingActivity and binds a new number through VerifyPhoneActivity.
 * Each step is checked on two sides: the app's preferences for the account and the server's
 * Users.User record, whose phone field and data map (where the sent code is read) the server
 * updates. A code with its first digit changed goes in before the real one, so the invalid-code
 * dialog appears and the phone stays unbound. The steps must run in this order, since each screen
 * starts from the binding state the previous one left.
 */
package com.cymevia.securecomm.account;

import android.app.Dialog;
import android.widget.EditText;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.PhoneSettingActivity;
import com.cymevia.securecomm.ui2.view.VerifyPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Unbind the phone the account signed up with, bind another one by its SMS code (a wrong code first). */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest {

    @Test
    public void unbindThenBindAnotherPhone() throws Exception {
        Users.User user = SignIn.signIn("+886900000151", "Phoebe");
        String account = user.name;
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        // StartApp.waitFor polls the condition for up to the given milliseconds and returns
        // whether it came true, so a timeout fails the assertion instead of hanging.
        assertTrue("the main screen learns the bound phone", StartApp.waitFor(() -> !preferences.getBindPhone(account).isEmpty(), 10000));

        // a bound phone: the account page opens the phone settings
        PhoneSettingActivity settings = Robolectric.buildActivity(PhoneSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnRemoveBinding).performClick();
        // The removal only happens after the confirmation dialog's positive button, found by the
        // dialog's text.
        Screens.pressPositive(Screens.waitForDialog(settings.getString(R.string.phone_remove_binding_confirm), 5000));
        assertTrue("the binding is removed", StartApp.waitFor(() -> preferences.getBindPhone(account).isEmpty(), 10000));
        // The server clears the account's phone to an empty string, not null, when the binding is
        // removed.
        assertEquals("", user.phone);

        // no bound phone: the account page opens the verification
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        ((EditText) verify.findViewById(R.id.editPhone)).setText("2025550143");
        verify.findViewById(R.id.btnVerify).performClick();
        // The confirmation dialog is matched on the typed area code alone, so it is found whatever
        // formatting the dialog gives the rest of the number.
        Dialog confirm = Screens.waitForDialog("202", 10000);
        assertNotNull("the number is shown for confirmation", confirm);
        Screens.pressPositive(confirm);
        assertTrue("the stand-in sends a code", StartApp.waitFor(() -> user.data.containsKey("bindCode"), 10000));
        // The code is read from the server's record of the user, as the phone would receive it by
        // SMS.
        String code = (String) user.data.get("bindCode");

        EditText codeField = verify.findViewById(R.id.editRealVerifyCode);
        // Replaces only the first digit so the wrong code keeps the real one's length: "4821"
        // becomes "9821" and "9821" becomes "0821", so the two never match.
        codeField.setText((code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        verify.findViewById(R.id.btnSubmit).performClick();
        Screens.pressPositive(Screens.waitForDialog(verify.getString(R.string.text_invalid_validation_code), 10000));
        // The rejected code must leave the account unbound on the server.
        assertEquals("", user.phone);

        codeField.setText(code);
        verify.findViewById(R.id.btnSubmit).performClick();
        Dialog bound = Screens.waitForDialog("(202) 555-0143", 10000);
        assertNotNull("the bound number is shown", bound);
        assertEquals("+12025550143", user.phone);
        assertEquals("as the field shows it", "(202)-555-0143", preferences.getBindPhone(account));
        Screens.pressPositive(bound);
        // Confirming the success dialog closes the verification screen.
        assertTrue(verify.isFinishing());
    }
}
