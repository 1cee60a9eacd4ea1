/*
 * Drives the app's sign-in screens under Robolectric against StandInServer, checking both the
 * screen each step opens and the account state left in PreferenceUtil and on the server. Each test
 * opens activities with SignIn.open, fills fields with type, clicks buttons and follows
 * SignIn.next to the activity that screen would start. Network work finishes off the test's own
 * flow, so outcomes are polled with StartApp.waitFor for up to ten seconds. Codes sent by SMS are
 * read back from the server's AccountsArea, and the main looper's clock is advanced with idleFor
 * where a timer gates a step. Preferences, server users and received requests carry over between
 * the steps of a test, so the order of steps matters.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import server.AccountsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and routing, register by phone, log in by phone and SMS code, log a device in by QR. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Resolves the resource through the Robolectric application, so assertions compare against the
     * same localized text the screens put in toasts and labels.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * Setting the text fires the field's text watchers; on the code screens that alone submits the
     * code, since the tests never click after typing one. A missing id gives null, and setText on
     * it throws.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Every call reads the same server singleton, so codes sent by requests earlier in the test
     * are still there.
     */
    private static AccountsArea accounts() {
        return StandInServer.get().area(AccountsArea.class);
    }

    /** A signed-in launch goes to the main screen and purges day-old downloads; a user who kept the default
     *  nickname is asked for one again. */
    @Test
    public void launchAndRoute() throws Exception {
        Users.User user = SignIn.signIn("2025550101", "Ann");
        // ConstantUtil.getFilePath builds the per-user directory name, and getDir creates it as a
        // private directory in the app's data.
        File downloads = RuntimeEnvironment.getApplication().getDir(ConstantUtil.getFilePath(user.name, "download"), Context.MODE_PRIVATE);
        File old = new File(downloads, "old.pdf"), oldMark = new File(downloads, "old.pdf_folder");
        File fresh = new File(downloads, "new.pdf"), freshMark = new File(downloads, "new.pdf_folder");
        for (File file : new File[]{old, oldMark, fresh, freshMark}) {
            assertTrue(file.createNewFile());
        }
        // Only the old file's "_folder" mark is backdated, by 2 × 24 × 3600 × 1000 = 172,800,000
        // ms; the test then expects old.pdf gone and new.pdf kept, so the age that counts is the
        // mark's, not the document's.
        assertTrue(oldMark.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));

        assertEquals(MainActivity.class.getName(), route());
        // The purge runs after the route is chosen, so its result is polled rather than checked at
        // once.
        assertTrue(StartApp.waitFor(() -> !old.exists(), 10000));
        assertTrue(fresh.exists());

        // Putting back the default nickname and clearing the has-nickname flag together makes the
        // next launch route to SetNickNameActivity instead of the main screen.
        PreferenceUtil.getInstance().setNickName(user.name, text(R.string.default_nick_name));
        PreferenceUtil.getInstance().setHasNickName(false);
        assertEquals(SetNickNameActivity.class.getName(), route());
    }

    /**
     * setup runs create, start and resume on a fresh InitialActivity each call, and the class name
     * of the intent it would start is returned.
     */
    private static String route() throws Exception {
        return SignIn.next(Robolectric.buildActivity(InitialActivity.class).setup().get()).getComponent().getClassName();
    }

    /** RegisterActivity (as the login choice opens it) → code screen (a wrong code first) → the number changed on
     *  RegisterModifyActivity → the new number's code → nickname → main screen. */
    @Test
    public void registerByPhone() throws Exception {
        // The intent takes the login-choice activity as its context, the way that screen opens
        // registration.
        Activity register = SignIn.open(new Intent(SignIn.loginChoice(null), RegisterActivity.class), null);
        type(register, R.id.editPhoneNumber, "123");                 // too short: the server refuses it
        register.findViewById(R.id.btnSend).performClick();
        // The toast is the service-error text with the server's status, 8, appended in
        // parentheses.
        assertTrue(StartApp.waitFor(() -> (text(R.string.info_service_error) + "(8)").equals(ShadowToast.getTextOfLatestToast()), 10000));

        type(register, R.id.editPhoneNumber, "2025550201");
        register.findViewById(R.id.btnSend).performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity verify = SignIn.open(SignIn.next(register), null);
        String sent = accounts().lastCode("2025550201");
        assertTrue(sent != null);
        type(verify, R.id.editRealVerifyCode, sent.equals("000000") ? "111111" : "000000");   // a wrong code first
        assertTrue("shown: " + ShadowToast.getTextOfLatestToast(), StartApp.waitFor(() -> text(R.string.text_invalid_validation_code).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("the wrong code is cleared for another try", "", ((EditText) verify.findViewById(R.id.editRealVerifyCode)).getText().toString());

        // The change screen gets the code screen's extras plus the register mode and the default
        // display name, as the code screen would pass them.
        Intent modify = new Intent(verify, RegisterModifyActivity.class).putExtras(verify.getIntent())
                .putExtra("PARAM_REGISTER_MODE", ConstantUtil.RegisterMode.PHONE)
                .putExtra("PARAM_DISPLAY_NAME", text(R.string.default_nick_name));
        Activity change = SignIn.open(modify, null);
        type(change, R.id.editPhoneNumber, "2025550202");
        change.findViewById(R.id.btnVerify).performClick();
        assertTrue(StartApp.waitFor(change::isFinishing, 10000));
        // The two activities are driven separately, so the change screen's result is handed to the
        // code screen by hand, under request code 18.
        shadowOf(verify).callOnActivityResult(18, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        // The code sent to the replacement number, not the first one, is what completes
        // registration.
        type(verify, R.id.editRealVerifyCode, accounts().lastCode("2025550202"));
        Activity nickname = SignIn.open(SignIn.next(verify), null);
        type(nickname, R.id.editNickname, "Rita");
        nickname.findViewById(R.id.btnSend).performClick();
        assertEquals(MainActivity.class.getName(), SignIn.next(nickname).getComponent().getClassName());

        // The server keys users by the number with a +1 prefix; no user is left on the first
        // number, so the change replaced it rather than adding a second account.
        Users.User user = StandInServer.get().users.byPhone("+12025550202");
        assertEquals("Rita", user.nickname);
        assertNull(StandInServer.get().users.byPhone("+12025550201"));
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(user.name, preferences.getMainAccount());
        assertEquals(user.token, preferences.getToken(user.name));
        assertEquals(user.id, preferences.getAccountId(user.name));
        assertEquals("Rita", preferences.getNickName(user.name));
        // verifyJwt maps the stored JWT back to a server user, tying the device's JWT to this
        // account.
        assertEquals(user, StandInServer.get().users.verifyJwt(preferences.getJwtToken(user.name)));
    }

    /** A registered phone logs in again: phone login → SMS code (a wrong one first, then the one "resend" sent) →
     *  restore skipped → main. */
    @Test
    public void logInByPhoneAndSmsCode() throws Exception {
        Users.User user = SignIn.signIn("2025550301", "Leo");
        PreferenceUtil.getInstance().clearAll(user.name);              // signed out on this device
        // Kept to show that logging in again leaves the account's existing token in place rather
        // than a new one.
        String oldToken = user.token;

        Activity login = SignIn.open(new Intent(RuntimeEnvironment.getApplication(), LoginWithPhoneActivity.class), null);
        type(login, R.id.editPhoneNumber, "2025550301");
        login.findViewById(R.id.btnSend).performClick();
        Activity sms = SignIn.open(SignIn.next(login), null);
        String code = accounts().lastCode("2025550301");
        type(sms, R.id.editRealVerifyCode, code.equals("000000") ? "111111" : "000000");
        assertTrue(StartApp.waitFor(() -> text(R.string.text_invalid_validation_code).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A rejected code stores no main account.
        assertEquals("", PreferenceUtil.getInstance().getMainAccount());

        // No SMS came: "resend" opens after its minute, and the code it sends is taken.
        TextView resend = sms.findViewById(R.id.textResend);
        // The resend link starts disabled; idling the main looper for 61 seconds moves its clock
        // past the one-minute wait.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        // Counting requests from the current size means only the resend's own request is seen.
        int from = StandInServer.get().received.size();
        resend.performClick();
        // Exactly one new /login/phone request must arrive, so resend sends once per click.
        assertTrue("sent again", StartApp.waitFor(() -> StandInServer.get().count(from, "/login/phone") == 1, 10000));
        code = accounts().lastCode("2025550301");
        type(sms, R.id.editRealVerifyCode, code);
        Intent restore = SignIn.next(sms);
        assertEquals(ChatRestoreActivity.class.getName(), restore.getComponent().getClassName());
        Activity skip = SignIn.open(restore, null);
        skip.findViewById(R.id.textSkipRestore).performClick();
        // receiveResult delivers the skip screen's result as the answer to the restore intent,
        // which lets the code screen go on to the main screen.
        shadowOf(sms).receiveResult(restore, shadowOf(skip).getResultCode(), shadowOf(skip).getResultIntent());
        assertEquals(MainActivity.class.getName(), SignIn.next(sms).getComponent().getClassName());

        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(user.name, preferences.getMainAccount());
        assertEquals(oldToken, preferences.getToken(user.name));
        assertEquals(user.id, preferences.getAccountId(user.name));
        // The UUID stored on the device must equal the one the server saved in the user's data
        // during login.
        assertEquals(preferences.getUUID(user.name), user.data.get("uuid"));
        // The JWT is fetched after the login completes, hence the wait.
        assertTrue(StartApp.waitFor(() -> user.equals(StandInServer.get().users.verifyJwt(preferences.getJwtToken(user.name))), 10000));
    }

    /** A restore brings back the backup's preferences; the login is stored again after it, also when the code
     *  screen was recreated (as on a rotation) while the restore ran. */
    @Test
    public void restoreAfterRecreationKeepsLogin() throws Exception {
        Users.User user = SignIn.signIn("2025550311", "Max");
        PreferenceUtil.getInstance().clearAll(user.name);              // signed out on this device
        Activity login = SignIn.open(new Intent(RuntimeEnvironment.getApplication(), LoginWithPhoneActivity.class), null);
        type(login, R.id.editPhoneNumber, "2025550311");
        login.findViewById(R.id.btnSend).performClick();
        // The controller is kept so that the same code screen can be recreated while the restore
        // is pending.
        org.robolectric.android.controller.ActivityController<LoginSMSActivity> sms =
                Robolectric.buildActivity(LoginSMSActivity.class, SignIn.next(login)).setup();
        type(sms.get(), R.id.editRealVerifyCode, accounts().lastCode("2025550311"));
        Intent restore = SignIn.next(sms.get());
        assertEquals(ChatRestoreActivity.class.getName(), restore.getComponent().getClassName());
        // recreate destroys the screen and builds a new instance, as a rotation does.
        sms.recreate();
        PreferenceUtil.getInstance().setToken(user.name, "the backup's token");   // as the restored preferences
        // RESULT_OK with no data stands for a finished restore; the check below requires that the
        // new instance writes the login back over the restored token.
        shadowOf(sms.get()).receiveResult(restore, Activity.RESULT_OK, null);
        assertEquals(user.token, PreferenceUtil.getInstance().getToken(user.name));
    }

    /** Registering a phone that already has an account sends the user on to its SMS login (status 36). */
    @Test
    public void registeringAKnownPhoneLogsIn() throws Exception {
        Users.User user = SignIn.signIn("2025550501", "Kim");
        Activity register = SignIn.open(new Intent(SignIn.loginChoice(null), RegisterActivity.class), null);
        type(register, R.id.editPhoneNumber, "2025550501");
        register.findViewById(R.id.btnSend).performClick();
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity sms = SignIn.open(SignIn.next(register), null);
        // Registering this phone leads to the SMS login screen rather than to registration's own
        // code screen.
        assertEquals(LoginSMSActivity.class, sms.getClass());
        // The register screen keeps the duplicated-phone message in its error label.
        assertEquals(text(R.string.msg_phone_duplicated), ((TextView) register.findViewById(R.id.textErrorMessage)).getText().toString());
        type(sms, R.id.editRealVerifyCode, accounts().lastCode("2025550501"));
        assertEquals(ChatRestoreActivity.class.getName(), SignIn.next(sms).getComponent().getClassName());
        assertEquals(user.name, PreferenceUtil.getInstance().getMainAccount());
        // No second account is made for the number.
        assertEquals(1, StandInServer.get().users.all().stream().filter(u -> "+12025550501".equals(u.phone)).count());
    }

    /** The login choice's "log in with QR code" shows a code; the account's phone reads it, puts its key zip and
     *  confirms; the polled check-login then logs this device in as a sub-account of that account. */
    @Test
    public void logThisDeviceInByQr() throws Exception {
        Activity mode = SignIn.loginChoice(null);
        // The owner exists only on the server; this device has no preferences for it yet.
        Users.User owner = StandInServer.get().users.create("+12025550401");   // the account, on its phone
        mode.findViewById(R.id.loginWithQrCodeTxt).performClick();
        // The QR image is set once the ticket arrives, so both the view and its drawable are
        // polled for.
        assertTrue(StartApp.waitFor(() -> mode.findViewById(R.id.qrCodeImg) != null
                && ((ImageView) mode.findViewById(R.id.qrCodeImg)).getDrawable() != null, 10000));

        // The phone reads the code: ticket, device and the key its zip is locked with.
        Bitmap image = ((BitmapDrawable) ((ImageView) mode.findViewById(R.id.qrCodeImg)).getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource reads;
        // HybridBinarizer turns them into the bit matrix QRCodeReader decodes.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        SecureKeyUtil keys = SecureKeyUtil.getInstance();
        // The QR text is AES-encrypted with a key from SHA-256 of one string and an IV from MD5 of
        // another; decrypting and Base64-decoding it yields JSON holding ticketId and encodeKey.
        JSONObject ticket = new JSONObject(new String(Base64.decode(keys.decryptAESMessage(
                keys.byteToSHA256("YOUR_AUTH_ROOT_KEY".getBytes()), keys.getMD5("YOUR_AUTH_ROOT_IV"), code), Base64.NO_WRAP)));
        String ticketId = ticket.getString("ticketId");

        // Polled before the phone confirmed: the device stays on its code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(StartApp.waitFor(() -> StandInServer.get().received.stream()
                .filter(r -> r.startsWith("POST /web/login?ticketId=" + ticketId)).count() >= 2, 10000));
        assertNull(shadowOf(mode).getNextStartedActivity());
        assertEquals("", PreferenceUtil.getInstance().getMainAccount());

        // The sync payload is Base64 of a JSON with an empty user list, zipped with the ticket's
        // encodeKey so the device can open it.
        File sync = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sync");
        Files.write(sync.toPath(), Base64.encode("{\"user\":[]}".getBytes(), Base64.NO_WRAP));
        File zip = new File(sync.getParent(), "sync.zip");
        ZipUtil.zipFile(zip.getPath(), sync, ticket.getString("encodeKey"));
        String zipText = Base64.encodeToString(Files.readAllBytes(zip.toPath()), Base64.NO_WRAP);
        // The zip goes up as URL-encoded Base64 in a form body, signed with the owner's name and
        // token.
        phone(owner, "/AccountSystem/seccom/user_service/key_sync_put", "user_name=" + owner.name + "&token=" + owner.token
                + "&key=" + URLEncoder.encode(zipText, "UTF-8"), "application/x-www-form-urlencoded");
        // Confirming the ticket for the owner's id is what the next poll picks up.
        phone(owner, "/web/auth?ticketId=" + ticketId, "{\"userId\":" + owner.id + "}", "application/json");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent main = SignIn.next(mode);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The extra defaults to true here, so assertFalse proves the login set it to false
        // explicitly.
        assertFalse(main.getBooleanExtra(LoginModeActivity.PARAM_CHANGE_UUID, true));

        PreferenceUtil preferences = PreferenceUtil.getInstance();
        assertEquals(owner.name, preferences.getMainAccount());
        assertEquals(owner.token, preferences.getToken(owner.name));
        assertEquals(owner.id, preferences.getAccountId(owner.name));
        // A device logged in by QR is stored as a sub-account of the owner.
        assertTrue(Tools.isSubAccount(owner.name));
        assertEquals(ticket.getString("encodeKey"), preferences.getEncodeKey(owner.name));
        String checkLoginJwt = preferences.getCheckLoginJwtResult(owner.name);
        assertEquals(owner, StandInServer.get().users.verifyJwt(checkLoginJwt));
        SignIn.open(main, null);                                       // the main screen refreshes the device's JWT
        // The main screen replaces the check-login JWT, so the stored value is polled until it
        // differs from the one saved at login.
        assertTrue(StartApp.waitFor(() -> !checkLoginJwt.equals(preferences.getCheckLoginJwtResult(owner.name)), 10000));
        assertEquals(owner, StandInServer.get().users.verifyJwt(preferences.getCheckLoginJwtResult(owner.name)));
        // The server kept the exact zip bytes under syncKey.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), (byte[]) owner.data.get("syncKey"));
        assertTrue(StartApp.waitFor(() -> owner.equals(StandInServer.get().users.verifyJwt(preferences.getJwtToken(owner.name))), 10000));
    }

    /** What the account's phone sends the stand-in (its token as the app's requests carry it). */
    private static void phone(Users.User user, String path, String body, String type) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.get().url() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type);
        // The token is Base64-encoded inside the Bearer header.
        http.setRequestProperty("Authorization", "Bearer " + java.util.Base64.getEncoder().encodeToString(user.token.getBytes()));
        http.getOutputStream().write(body.getBytes("UTF-8"));
        // getInputStream throws on an HTTP error status, failing the test; otherwise the JSON
        // reply must carry status 1.
        assertEquals(1, new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getInt("status"));
    }
}
