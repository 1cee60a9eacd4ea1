package com.cymevia.securecomm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import server.AccountsArea;
import server.StandInServer;
import server.Users;

/**
 * Adds a further account as a user does from the main screen: the account title opens the account sheet, "add
 * account" the login choice, then the phone login or registration with the code the stand-in sent (SignIn's path
 * from the login choice on). Returns the new account, now the main one, and its main screen.
 */
public final class AddAccount {

    private AddAccount() {
    }

    public static Users.User add(MainActivity main, String phone, String nickname) throws Exception {
        main.findViewById(R.id.accountTitleLayout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.itemAddAccount).performClick();
        Activity screen = SignIn.open(SignIn.next(main), null);
        if (!(screen instanceof LoginModeActivity)) {
            throw new AssertionError("add account did not lead to the login choice: " + screen);
        }
        screen.findViewById(R.id.btnLogin).performClick();
        screen = SignIn.open(SignIn.next(screen), null);
        ((EditText) screen.findViewById(R.id.editPhoneNumber)).setText(phone);
        screen.findViewById(R.id.btnSend).performClick();
        screen = SignIn.open(SignIn.next(screen), null);
        ((EditText) screen.findViewById(R.id.editRealVerifyCode)).setText(StandInServer.get().area(AccountsArea.class).lastCode(phone));
        screen = SignIn.open(SignIn.next(screen), null);
        ((EditText) screen.findViewById(R.id.editNickname)).setText(nickname);
        screen.findViewById(R.id.btnSend).performClick();
        Intent after = SignIn.next(screen);
        if (!after.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("adding the account did not reach the main screen: " + after);
        }
        SignIn.open(after, null);
        return StandInServer.get().users.byName(PreferenceUtil.getInstance().getMainAccount());
    }
}
