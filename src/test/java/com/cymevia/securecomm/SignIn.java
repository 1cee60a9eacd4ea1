package com.cymevia.securecomm;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.ChatRestoreActivity;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.LoginModeActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.robolectric.Robolectric;

import server.AccountsArea;
import server.StandInServer;
import server.Users;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in through the app's own screens as a user does: InitialActivity → login choice → phone login → (a new
 * phone: registration, code, nickname | a known phone: SMS code, restore skipped) → main screen, with the code the
 * stand-in sent. Leaves the app signed in (PreferenceUtil main account, token, JWT) and returns the stand-in's
 * account.
 */
public final class SignIn {

    /** Where the stand-in's request log stood when the last sign-in began. */
    private static int signedInFrom;

    private SignIn() {
    }

    public static Users.User signIn(String phone, String nickname) throws Exception {
        return signIn(phone, nickname, null);
    }

    /** As signIn; prints each screen into screens when it is not null. */
    public static Users.User signIn(String phone, String nickname, StringBuilder screens) throws Exception {
        signedInFrom = StandInServer.get().received.size();
        Activity screen = codeTyped(phone, screens);
        Intent after = next(screen);
        if (after.getComponent().getClassName().equals(ChatRestoreActivity.class.getName())) {
            Activity restore = open(after, screens);
            restore.findViewById(R.id.textSkipRestore).performClick();
            shadowOf(screen).receiveResult(after, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
            after = next(screen);
        } else {
            screen = open(after, screens);                           // nickname
            ((EditText) screen.findViewById(R.id.editNickname)).setText(nickname);
            screen.findViewById(R.id.btnSend).performClick();
            after = next(screen);
        }
        if (!after.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("sign-in did not reach the main screen: " + after);
        }
        open(after, screens);
        String account = PreferenceUtil.getInstance().getMainAccount();
        StartApp.waitFor(() -> !PreferenceUtil.getInstance().getJwtToken(account).isEmpty(), 10000);
        return StandInServer.get().users.byName(account);
    }

    /** Waits for the main screen's start-up pass since the last sign-in to be over: MainPresenter.doneInit checks
     *  for new messages and asks for all rooms once the account's key, contacts and id are in, and again for each of
     *  those replies that comes after (a resume asks them again), at times of its own. Over when its requests are in
     *  and no check has come for 2 s; later checks are the caller's. */
    public static void startUpChecked(Users.User user) throws InterruptedException {
        StandInServer server = StandInServer.get();
        String haveNew = "/message/have_new_message/" + user.name + "/";
        String allRooms = "/letstalk/chatroom/data?user=" + user.name;
        java.util.function.IntSupplier checks = () -> server.count(signedInFrom, haveNew);
        if (!StartApp.waitFor(() -> checks.getAsInt() > 0 && server.received.stream().skip(signedInFrom).anyMatch(line -> line.endsWith(allRooms)), 15000)) {
            throw new AssertionError("the main screen's start-up pass did not run");
        }
        for (int seen = -1, round = 0; seen != checks.getAsInt() && round < 10; round++) {
            seen = checks.getAsInt();
            StartApp.waitFor(() -> false, 2000);
        }
    }

    /** From the start to the code screen (register or login) with the code the stand-in sent typed in (returned). */
    public static Activity codeTyped(String phone, StringBuilder screens) throws Exception {
        Activity screen = loginChoice(screens);
        screen.findViewById(R.id.btnLogin).performClick();
        screen = open(next(screen), screens);                        // phone login
        ((EditText) screen.findViewById(R.id.editPhoneNumber)).setText(phone);
        screen.findViewById(R.id.btnSend).performClick();
        screen = open(next(screen), screens);                        // the code screen (register or login)
        ((EditText) screen.findViewById(R.id.editRealVerifyCode))
                .setText(StandInServer.get().area(AccountsArea.class).lastCode(phone));
        return screen;
    }

    /** Starts the host and launches the app as a fresh install, which leads to the login choice (returned). */
    public static Activity loginChoice(StringBuilder screens) throws Exception {
        StartApp.startHost();
        Activity screen = show(Robolectric.buildActivity(InitialActivity.class).setup().get(), screens);
        screen = open(next(screen), screens);
        if (!(screen instanceof LoginModeActivity)) {
            throw new AssertionError("the start did not lead to the login choice but to " + screen);
        }
        return screen;
    }

    /** The next screen the activity starts, waiting for the stand-in's replies; fails with what it shows. */
    public static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        if (!StartApp.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 15000)) {
            StringBuilder shown = new StringBuilder();
            StartApp.printScreen(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), shown);
            java.util.List<String> received = StandInServer.get().received;
            throw new AssertionError("no next screen after:\n" + shown + "last requests: "
                    + received.subList(Math.max(0, received.size() - 8), received.size()));
        }
        return next[0];
    }

    public static Activity open(Intent intent, StringBuilder screens) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(type, intent).setup().get(), screens);
    }

    /** The login QR code another device shows for this ticket (its id, uuid, key zip's password and name), sealed
     *  as ScanQrCodeToLoginDialogFragment opens it: AES with its root key and IV over the ticket's Base64. */
    public static String loginQrCode(String ticketJson) throws Exception {
        SecureKeyUtil keys = SecureKeyUtil.getInstance();
        return keys.encryptAESMessage(keys.byteToSHA256("YOUR_AUTH_ROOT_KEY".getBytes()), keys.getMD5("YOUR_AUTH_ROOT_IV"),
                keys.encodeStringToBase64(ticketJson));
    }

    private static Activity show(Activity screen, StringBuilder screens) {
        if (screens != null) {
            StartApp.printScreen(screen.getClass().getSimpleName(), screen.getWindow().getDecorView(), screens);
        }
        return screen;
    }
}
