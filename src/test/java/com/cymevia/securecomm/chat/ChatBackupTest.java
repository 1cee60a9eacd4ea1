/*
 * Robolectric tests that drive chat backup to Google Drive, restore at a later login, and deletion
 * of the Drive backup through the app's own screens. Each screen is built from the intent the
 * previous screen started, and results from Google sign-in and from child screens are handed back
 * with shadowOf(...).receiveResult, so each step must run after the one before it. The signIn
 * helper taps a connect view and answers it with a signed-in result for the GOOGLE account. The
 * backups helper reads that account's app-data files from the server's DriveArea. The alert helper
 * polls for a showing AlertDialog, and positive taps that dialog's positive button.
 */
package com.cymevia.securecomm.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.GooglePlayServices;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BackupPasswordActivity;
import com.cymevia.securecomm.ui2.view.ChatBackupActivity;
import com.cymevia.securecomm.ui2.view.ChatRestoreActivity;
import com.cymevia.securecomm.ui2.view.ChatSettingActivity;
import com.cymevia.securecomm.ui2.view.ForgetBackupPasswordActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.RestorePasswordActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import server.DriveArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats backed up to Google Drive's app data behind a backup password (what to do when it is forgotten
 *  shown), restored from there at the next login after the messages went (a wrong password refused first), and the
 *  Drive backup deleted; a login without a backup on Drive reminds and signs out of Google. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GooglePlayServices.Installed.class, GooglePlayServices.Tokens.class})
public class ChatBackupTest {

    // Every Google sign-in result names this account, and backups() reads this account's Drive app
    // data, so both tests depend on it.
    private static final String GOOGLE = "alice.backup@gmail.com";

    @Test
    public void backsUpToDriveRestoresAndDeletes() throws Exception {
        Users.User me = Chat.signedIn("0911870001", "Alice");
        ChatPeer bob = new ChatPeer("0911870002", "Bob");
        // Bob's two messages are what the backup must carry and what the restore must bring back.
        bob.says(me, "first for the backup", "second for the backup");
        // Taken before any backup, so that after the restore both the current and the recover
        // sequence ids can be compared with it.
        long sequenceId = PreferenceUtil.getInstance().getCurrentSequenceId(me.name);

        // Settings → chat settings → chat backup, not yet connected to Google Drive: sign in
        Activity settings = Robolectric.buildActivity(ChatSettingActivity.class).setup().get();
        settings.findViewById(R.id.chatBackupFrame).performClick();
        // The cast holds only if the settings tap started ChatBackupActivity, since SignIn.open
        // builds the screen from that started intent.
        ChatBackupActivity backup = (ChatBackupActivity) SignIn.open(StartApp.started(settings, ChatBackupActivity.class), null);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.frameNoConnectedToGd).getVisibility());
        // Connecting must show the backup frame with the "none" last-backup text and must have
        // issued at least one Drive files listing, within 10 s.
        signIn(backup, R.id.frameNoConnectedToGd);
        assertTrue("no backup on Drive yet", StartApp.waitFor(() -> backup.findViewById(R.id.frameBackup).getVisibility() == View.VISIBLE
                && text(backup, R.id.textLastBackupDateTime).equals(backup.getString(R.string.item_last_backup_none))
                && StandInServer.get().count(0, "GET /drive/v3/files?") > 0, 10000));

        // back up now: first a backup password (too short, then not matching, then set)
        backup.findViewById(R.id.frameBackupNow).performClick();
        // The backup-now tap shows an alert first, and the password screen is only started after
        // it is accepted.
        positive();
        // The intent is kept because the password screen's result must later be delivered to the
        // backup screen with this same intent.
        Intent ask = StartApp.started(backup, BackupPasswordActivity.class);
        Activity password = SignIn.open(ask, null);
        // "short" fills both fields, so only the length rule can fail; the next call passes the
        // length rule but fails the match rule.
        setPassword(password, "short", "short");
        assertEquals(password.getString(R.string.item_backup_password_too_short), text(password, R.id.editTextNewPasswordHint));
        setPassword(password, "backup-pw-1", "backup-pw-2");
        assertEquals(password.getString(R.string.info_passcode_not_match), text(password, R.id.editTextRePasswordHint));
        setPassword(password, "backup-pw-1", "backup-pw-1");
        positive();
        assertTrue(StartApp.waitFor(password::isFinishing, 5000));
        // RESULT_OK from the password screen is what the backup screen receives next, and that
        // result starts the upload.
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        // while the backup runs, the preferences hold the database's passwords only encrypted
        List<String> passwords = Arrays.asList(PreferenceUtil.getInstance().getSqlPassword(me.name),
                new BigInteger(MessageDigest.getInstance("MD5").digest(me.name.getBytes())).toString(16));
        // Only the values in the preferences file named com.cymevia.securecomm are checked, not
        // its keys, against the two candidate strings built above.
        SharedPreferences global = backup.getSharedPreferences("com.cymevia.securecomm", Context.MODE_PRIVATE);
        // running stops the watcher, and plain latches to true once any candidate is seen; nothing
        // resets it.
        AtomicBoolean running = new AtomicBoolean(true), plain = new AtomicBoolean();
        // The watcher polls without sleeping for the whole upload, so a candidate that is present
        // only for a moment is still caught, not just the final state.
        Thread watch = new Thread(() -> {
            while (running.get()) {
                if (global.getAll().values().stream().anyMatch(passwords::contains)) {
                    plain.set(true);
                }
            }
        });
        watch.start();
        // The watcher is already running when this result arrives, because the upload begins here.
        shadowOf(backup).receiveResult(ask, Activity.RESULT_OK, null);
        // Waits up to 20 s for exactly one app-data file and for the screen to show that file's
        // time and size.
        assertTrue("the backup is on Drive", StartApp.waitFor(() -> backups().size() == 1
                && shows(backup, backups().get(0)), 20000));
        // The watcher is stopped and joined before plain is read, so its last write is visible.
        running.set(false);
        watch.join();
        assertFalse("a database password in plain text in the preferences", plain.get());
        DriveArea.DriveFile first = backups().get(0);
        assertEquals(ConstantUtil.getDriveDataName(me.name), first.name);
        assertEquals("application/zip", first.mimeType);
        // A zip archive starts with the bytes "PK", so this confirms the uploaded bytes are a zip
        // and not just labelled as one.
        assertEquals("PK", new String(first.bytes, 0, 2));
        assertEquals(backup.getString(R.string.item_protected), text(backup, R.id.textPasswordStatus));
        // The password confirmed on the password screen is stored for the account and read back in
        // full.
        assertEquals("backup-pw-1", PreferenceUtil.getInstance().getBackupPassword(me.name));
        backup.findViewById(R.id.frameForgotPassword).performClick();
        Activity forgot = SignIn.open(StartApp.started(backup, ForgetBackupPasswordActivity.class), null);
        assertTrue(text(forgot, R.id.textBackupTip1).contains(forgot.getString(R.string.back_up_tip_8_2)));
        // The local file with the same name as the Drive file is gone from the app's files
        // directory within 5 s of the upload.
        assertTrue("the local zip is gone", StartApp.waitFor(() -> !backup.getFileStreamPath(first.name).exists(), 5000));

        // backing up again replaces the Drive file: one backup is kept
        backup.findViewById(R.id.frameBackupNow).performClick();
        // The count stays at one while the id changes, so the second backup replaced the first
        // file rather than adding one beside it.
        assertTrue(StartApp.waitFor(() -> backups().size() == 1
                && !backups().get(0).id.equals(first.id)
                && shows(backup, backups().get(0)), 20000));
        DriveArea.DriveFile zip = backups().get(0);

        // the messages go and the account logs out; its next login (a known phone) offers the restore
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        // Only Bob's room is emptied, so the restore alone can bring its two messages back.
        db.deleteMessagesByChatRoomId(db.getChatRoomIdByAccountName(bob.user.name));
        assertEquals(0, Chat.messages(me, bob.user.name).size());
        // With global data cleared, the next code login is treated as a new login on a known
        // phone, and that login offers the restore.
        PreferenceUtil.getInstance().clearGlobalData();
        Activity login = SignIn.codeTyped(me.phone, null);
        Intent offer = StartApp.started(login, ChatRestoreActivity.class);
        ChatRestoreActivity restore = (ChatRestoreActivity) SignIn.open(offer, null);
        // The restore screen connects Google through its restore-now view, using the same sign-in
        // result as the backup screen.
        signIn(restore, R.id.frameRestoreNow);
        Intent enter = StartApp.started(restore, RestorePasswordActivity.class);
        Activity restorePassword = SignIn.open(enter, null);
        ((EditText) restorePassword.findViewById(R.id.editTextPassword)).setText("backup-pw-2");
        // The mismatched password from earlier is tried first, so the refusal path runs before the
        // correct password.
        restorePassword.findViewById(R.id.btnContinue).performClick();
        assertTrue("a wrong password is refused", Chat.hasText(alert(15000).getWindow().getDecorView(),
                restorePassword.getString(R.string.item_incorrect_password)));
        // The wrong-password count is kept per account and per Drive file id; here that id belongs
        // to the file from the second backup.
        assertEquals(1, PreferenceUtil.getInstance().getWrongPasswordCount(me.name, zip.id));
        positive();
        ((EditText) restorePassword.findViewById(R.id.editTextPassword)).setText("backup-pw-1");
        restorePassword.findViewById(R.id.btnContinue).performClick();
        assertTrue("restored", StartApp.waitFor(restorePassword::isFinishing, 20000));
        // The restored rows hold their stored content, a JSON object with a msg field, so the
        // texts are compared in that form.
        List<String> restored = Arrays.asList("{\"msg\":\"first for the backup\"}", "{\"msg\":\"second for the backup\"}");
        assertEquals(restored, Chat.texts(me, bob.user.name));
        // The sequence ids from before the backup come back, both the current one and the recover
        // one.
        assertEquals(sequenceId, PreferenceUtil.getInstance().getCurrentSequenceId(me.name));
        assertEquals(sequenceId, PreferenceUtil.getInstance().getRecoverSequenceId(me.name));
        // The password screen's own result code is passed on unchanged, so the restore screen's
        // RESULT_OK follows from a successful restore.
        shadowOf(restore).receiveResult(enter, shadowOf(restorePassword).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        // Only after the offer's result does the login screen start MainActivity, and this sets
        // the main account.
        shadowOf(login).receiveResult(offer, Activity.RESULT_OK, null);
        SignIn.open(StartApp.started(login, MainActivity.class), null);
        assertEquals(me.name, PreferenceUtil.getInstance().getMainAccount());

        // the Drive backup deleted from the backup screen: the backup password goes with it
        ChatBackupActivity again = (ChatBackupActivity) SignIn.open(
                new Intent(RuntimeEnvironment.getApplication(), ChatBackupActivity.class), null);
        assertTrue(StartApp.waitFor(() -> shows(again, zip), 10000));
        again.findViewById(R.id.frameClearGoogleDrive).performClick();
        // Deletion waits for the confirmation alert to be accepted.
        positive();
        assertTrue("Drive holds no backup", StartApp.waitFor(() -> backups().isEmpty()
                && text(again, R.id.textLastBackupDateTime).equals(again.getString(R.string.item_last_backup_none)), 10000));
        // Deleting the Drive backup also removes the stored backup password, and the status text
        // switches to no password.
        assertNull(PreferenceUtil.getInstance().getBackupPassword(me.name));
        assertEquals(again.getString(R.string.item_no_password), text(again, R.id.textPasswordStatus));
    }

    @Test
    public void restoreWithoutBackupReminds() throws Exception {
        // Carol has no chat history and no backup, so the restore screen finds nothing on Drive.
        Users.User me = SignIn.signIn("0911870003", "Carol");
        PreferenceUtil.getInstance().clearGlobalData();
        Activity login = SignIn.codeTyped(me.phone, null);
        Intent offer = StartApp.started(login, ChatRestoreActivity.class);
        ChatRestoreActivity restore = (ChatRestoreActivity) SignIn.open(offer, null);
        signIn(restore, R.id.frameRestoreNow);
        assertTrue("no backup: the reminder", Chat.hasText(alert(10000).getWindow().getDecorView(),
                restore.getString(R.string.restore_tip_1, "Carol")));
        assertEquals(restore.getString(R.string.item_last_backup_none), text(restore, R.id.textLastBackupDateTime));
        positive();
        // The condition never holds, so this call is used only to let time pass after the alert is
        // dismissed.
        StartApp.waitFor(() -> false, 200);
        restore.findViewById(R.id.frameRestoreNow).performClick();
        // A new started activity after the second tap means Google sign-in is requested again,
        // because the reminder signed the account out.
        assertTrue("signed out: Google sign-in again", shadowOf(restore).getNextStartedActivity() != null);
        restore.findViewById(R.id.textSkipRestore).performClick();
        // Skipping sets RESULT_CANCELED, yet the login still continues into MainActivity with
        // Carol as the main account.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restore).getResultCode());
        shadowOf(login).receiveResult(offer, Activity.RESULT_CANCELED, null);
        SignIn.open(StartApp.started(login, MainActivity.class), null);
        assertEquals(me.name, PreferenceUtil.getInstance().getMainAccount());
    }

    /** Taps the screen's connect button and hands in Google's sign-in screen's result for the account. */
    private static void signIn(Activity screen, int connect) throws Exception {
        screen.findViewById(connect).performClick();
        // The activity started by the connect tap is taken as Google's sign-in screen, and its
        // result is handed back with the same intent.
        Intent google = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(google, Activity.RESULT_OK, GooglePlayServices.signedIn(GOOGLE, ChatBackupActivity.SCOPE));
    }

    private static void setPassword(Activity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.editTextNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTextRePassword)).setText(again);
        screen.findViewById(R.id.btnChangePassword).performClick();
    }

    /** Whether the backup screen shows this Drive file's time and size. */
    private static boolean shows(Activity screen, DriveArea.DriveFile file) {
        // Both the expected and the shown values are formatted with the app's Tools methods, so
        // the check does not depend on how time or size is formatted.
        return text(screen, R.id.textLastBackupDateTime).equals(Tools.getDateTimeStr(file.modifiedTime))
                && text(screen, R.id.textTotalSizeValue).equals(Tools.getFileSizeDisplay(file.bytes.length));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the positive button of the alert the screen shows. */
    private static void positive() throws InterruptedException {
        // Fails the test if no alert shows within 5 s.
        alert(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The backups on Drive: the account's app data files. */
    private static List<DriveArea.DriveFile> backups() {
        // Only files in the APP_DATA space of the GOOGLE account count as backups.
        return StandInServer.get().area(DriveArea.class).files(GOOGLE, DriveArea.APP_DATA);
    }

    /** The alert the screen shows (other screens' progress dialogs passed over). */
    private static AlertDialog alert(long waitMs) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the dialog it found.
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue(StartApp.waitFor(() -> {
            // Dialogs that are not AlertDialogs, such as progress dialogs, are skipped; if several
            // alerts are showing, the last one in the list wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        }, waitMs));
        // The assertTrue above ensures this value is non-null, since the test fails if no alert
        // shows within waitMs.
        return shown[0];
    }
}
