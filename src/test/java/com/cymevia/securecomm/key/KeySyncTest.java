/*
 * Drives the desktop key-sync screen with simulated QR scan results and checks each outcome
 * against the server-side user record. A string the app cannot read leaves an invalid-contact
 * dialog and no syncKey. A code built by desktopCode leads to an encrypted zip upload whose
 * extracted entry, once Base64-decoded, holds the stored contact key. The second test prefixes the
 * session token and checks that the code screen shows the service-error toast, closes its wait
 * dialog and leaves the code text empty. Both tests sign in first, since the database manager and
 * screens are looked up by the signed-in account name.
 */
package com.cymevia.securecomm.key;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.CodeGeneratorActivity;
import com.cymevia.securecomm.ui2.view.DesktopAndWebActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Key sync for a desktop: the phone reads the desktop's code and puts its contact keys on the server in a zip
 *  sealed with the desktop's key; a code that is neither a desktop's nor a contact's is refused. */
@RunWith(RobolectricTestRunner.class)
public class KeySyncTest {

    /**
     * JUnit gives each test a fresh directory here and deletes it afterwards; the uploaded zip is
     * written and extracted inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the desktop shows: its sync request sealed as the app's desktop codes are. */
    private static String desktopCode(String zipKey) throws Exception {
        // The zip password travels under encodeKey, and the test later opens the uploaded zip with
        // the same value, so the two arguments must match.
        String request = new JSONObject().put("uuid", "desktop-1").put("encodeKey", zipKey).put("ticketId", "ticket-74")
                .put("deviceName", "Office PC").toString();
        // The request JSON is Base64-encoded and then AES-encrypted, with a key from the SHA-256
        // of one fixed string and a second argument from the MD5 of another, so the screen can
        // decrypt it as it does a real desktop code.
        SecureKeyUtil util = SecureKeyUtil.getInstance();
        return util.encryptAESMessage(util.byteToSHA256("bKXuEHiFLzucCkjmpUCBf".getBytes()), util.getMD5("BcHViwzKTenQvTkJUTFz"),
                Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Starting the SCAN intent with the integrator's request code registers a pending request;
     * receiveResult needs that matching request to hand the result to the screen's
     * onActivityResult.
     */
    private static void scanned(Activity screen, String contents) {
        screen.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), IntentIntegrator.REQUEST_CODE);
        // The result carries the text under SCAN_RESULT and the format under SCAN_RESULT_FORMAT,
        // the extras the scanner's result parsing reads.
        org.robolectric.Shadows.shadowOf(screen).receiveResult(new Intent("com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void keySyncForDesktop() throws Exception {
        // signIn returns the server-side user; its data map is where the upload lands under
        // syncKey.
        Users.User me = SignIn.signIn("+886955018901", "Sync Owner");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        Contact friend = db.addContact("u9741", "Desk Friend", "", 9741, false, true);
        // The key text stored here is what the test later searches for inside the decrypted
        // upload.
        db.saveContactKey(friend.getId(), 1, 7401, "key-of-desk-friend");
        DesktopAndWebActivity screen = Robolectric.buildActivity(DesktopAndWebActivity.class).setup().get();

        // A string that is neither a desktop code nor a contact code must be refused before
        // anything is uploaded.
        scanned(screen, "not a code of ours");
        // waitFor polls the condition for up to 5000 ms, because the dialog appears after
        // asynchronous decoding.
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.invalid_contact), refused.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The refused scan must not have produced an upload.
        assertTrue(me.data.get("syncKey") == null);

        scanned(screen, desktopCode("zip-secret-74"));
        // The upload runs in the background, so the test polls for up to 15 seconds before reading
        // the bytes.
        assertTrue("the keys reach the server", StartApp.waitFor(() -> me.data.get("syncKey") != null, 15000));
        File zip = folder.newFile("sync.zip");
        // The server keeps the upload as raw bytes, so they can be written straight to a file and
        // opened as a zip.
        Files.write(zip.toPath(), (byte[]) me.data.get("syncKey"));
        ZipFile sealed = new ZipFile(zip);
        // Checking isEncrypted before setting the password makes an unprotected zip fail the test
        // instead of opening silently.
        assertTrue(sealed.isEncrypted());
        sealed.setPassword("zip-secret-74");
        sealed.extractAll(folder.getRoot().getPath());
        // The archive is expected to hold an entry named sync whose content is Base64 text;
        // decoding it yields the key list as UTF-8.
        String keys = new String(Base64.getDecoder().decode(Files.readAllBytes(new File(folder.getRoot(), "sync").toPath())), StandardCharsets.UTF_8);
        assertTrue(keys, keys.contains("key-of-desk-friend"));
        // After the upload the screen shows a confirmation dialog fragment. It is matched by
        // simple class name, and the wait is up to 10 seconds.
        assertTrue("the phone asks to confirm the desktop", StartApp.waitFor(
                () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getClass().getSimpleName().equals("QrCodeLoginVerifyDialogFragment")), 10000));
    }

    /** The code screen, when the server refuses the keys (the session ended there): the wait gives way to an error
     *  and no code is shown. */
    @Test
    public void codeRefusedByServer() throws Exception {
        Users.User me = SignIn.signIn("+886955018902", "Code Owner");
        // With the prefixed token the server refuses the screen's key request, and the rest of the
        // test depends on that refusal.
        me.token = "ended-" + me.token;
        CodeGeneratorActivity screen = Robolectric.buildActivity(CodeGeneratorActivity.class).setup().get();
        // The toast text is compared with the info_service_error string, polled for up to 15
        // seconds.
        assertTrue("an error shows", StartApp.waitFor(() -> screen.getString(R.string.info_service_error).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The progress dialog shown while waiting must have been dismissed once the error arrives.
        assertFalse("no more waiting", ShadowDialog.getLatestDialog().isShowing());
        // The code view stays empty because no code was produced.
        assertEquals("", ((TextView) screen.findViewById(R.id.textCode)).getText().toString());
    }
}
