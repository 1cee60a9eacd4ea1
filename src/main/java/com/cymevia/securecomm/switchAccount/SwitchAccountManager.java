/*
 * Moves the app between signed-in accounts, or logs one out. switchAccount and switchToNextAccount
 * clear the MQTT message manager's messages and restart a screen in a fresh task. When no main
 * account is left, switchToNextAccount first resets the app-lock and anti-stress settings, then
 * opens LoginModeActivity instead of MainActivity. doLogout removes an account's tokens and web
 * socket, and calls switchToNextAccount only when that account was the main one.
 */
package com.cymevia.securecomm.switchAccount;

import android.content.Intent;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.mqtt.MqttMessageManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SwitchAccountManager {

    /**
     * The new main account is stored before gotoMainActivity, so any screen started afterwards
     * that reads the main account sees the new one.
     */
    public static void switchAccount(String oldAccount, String newAccount) {
        MqttMessageManager.getInstance(SecureCommApplication.getInstance()).clearAllMessages();
        MainActivity.cleartInstance();

        PreferenceUtil.getInstance().setMainAccount(newAccount);
        gotoMainActivity();
    }

    public static void switchToNextAccount() {
        MqttMessageManager.getInstance(SecureCommApplication.getInstance()).clearAllMessages();

        // isEmpty is called directly, so getMainAccount is expected to return a non-null string.
        // Empty means no account is left to show.
        if (PreferenceUtil.getInstance().getMainAccount().isEmpty()) {
            PreferenceUtil.getInstance().setAppLockType(0);
            PreferenceUtil.getInstance().setEnableAntiStress(false);

            PreferenceUtil.getInstance().setAntiStressPassword("");
            PreferenceUtil.getInstance().setAppLockPassword("");
            gotoLoginModeActivity();
        } else {
            gotoMainActivity();
        }
    }

    private static void gotoLoginModeActivity() {
        SecureCommApplication application = SecureCommApplication.getInstance();

        Intent intent = new Intent(application, LoginModeActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so the started screen
        // becomes the only activity. NEW_TASK is also needed because the start comes from the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    private static void gotoMainActivity() {
        MainActivity.cleartInstance();

        SecureCommApplication application = SecureCommApplication.getInstance();
        Intent intent = new Intent(application, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_SWITCH_ACCOUNT", true);
        application.startActivity(intent);
    }

    public static void doLogout(String account) {
        // This is read before logoutAccount, so the check reflects the main account as it was when
        // logout began.
        boolean isMainAccount = PreferenceUtil.getInstance().getMainAccount().equals(account);

        SecureCommApplication application = SecureCommApplication.getInstance();
        PreferenceUtil.getInstance().logoutAccount(account);

        // The token is read here for the server logout before the next lines blank it. Swapping
        // this order would send an empty token.
        AccountManager.getInstance().logout(account, PreferenceUtil.getInstance().getToken(account));

        PreferenceUtil.getInstance().setToken(account, "");
        PreferenceUtil.getInstance().setJwtToken(account, "");
        WebSocketManager.getInstance(account).remove();

        // Logging out any other account changes no screen.
        if (isMainAccount) {
            ShortcutBadger.removeCount(application);
            switchToNextAccount();
        }
    }
}
