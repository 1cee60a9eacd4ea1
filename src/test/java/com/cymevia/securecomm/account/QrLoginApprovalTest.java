/*
 * Plays both sides of a QR login: device() makes the HTTP requests the other device would make to
 * StandInServer, while scan() feeds the phone's MainActivity a scanned text as the scanner screen
 * would. A plain text is refused first. A login ticket JSON is then scanned, and the test waits
 * until the phone uploads its key export (a zip) and shows the device name with a login button.
 * The device's /web/login poll answers status 3 until the button is pressed and status 1
 * afterwards. The JWT in that answer must verify as the signed-in user.
 */
package com.cymevia.securecomm.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in phone scans the QR code another device shows (its login ticket), uploads the key export and
 *  approves the login; a QR code that is neither a login nor a contact code is refused. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginApprovalTest {

    /** What the other device asks the stand-in (as ScanQrCodeToLoginDialogFragment does on that device). */
    private static JSONObject device(String method, String path, JSONObject body) throws Exception {
        // Joins the server's base URL with the path, so path must begin with "/".
        HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.get().url() + path).openConnection();
        http.setRequestMethod(method);
        // GET requests pass a null body and send nothing; a body switches the connection to output
        // and sends it as UTF-8 JSON.
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole response as one JSON object; HttpURLConnection throws from
        // getInputStream on an error status, so a refused request surfaces as an exception.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The scanner screen returns what it read, as zxing's capture activity does. */
    private static void scan(MainActivity main, String contents) {
        // The scan menu item starts the scanner activity, whose intent is taken next so a result
        // can be returned for it.
        shadowOf(main).clickMenuItem(R.id.action_scan_qrcode);
        Intent scanner = shadowOf(main).getNextStartedActivity();
        // The read text goes back under the "SCAN_RESULT" extra with RESULT_OK, which is what
        // MainActivity reads from the scanner.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void approveAnotherDevicesLogin() throws Exception {
        Users.User user = SignIn.signIn("+886900000221", "Quinn");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        scan(main, "just some text");
        // Text that is neither a login ticket nor a contact code ends in the invalid-contact
        // dialog.
        assertNotNull("a code that is no login ticket is refused", Screens.waitForDialog(main.getString(R.string.invalid_contact), 5000));

        // The device first gets an id, then a ticket for that id; both go into the QR payload.
        long deviceId = device("GET", "/web/deviceId", null).getLong("deviceId");
        String ticketId = device("POST", "/web/ticket/login", new JSONObject().put("deviceId", deviceId)).getString("ticketId");
        // A fresh AES key from the app's own SecureKeyUtil is the encodeKey, the password the
        // phone uses for the key export it uploads.
        String zipPassword = SecureKeyUtil.getInstance().createAesKey();
        String ticket = new JSONObject().put("ticketId", ticketId).put("uuid", deviceId).put("encodeKey", zipPassword)
                .put("deviceName", "Office laptop").toString();
        // SignIn.loginQrCode wraps the ticket JSON into the form the phone recognises as a login
        // QR code.
        scan(main, SignIn.loginQrCode(ticket));
        assertTrue("the key export reaches the stand-in", StartApp.waitFor(() -> user.data.containsKey("syncKey"), 15000));
        byte[] zip = (byte[]) user.data.get("syncKey");
        // Zip files begin with the bytes "PK"; ISO-8859-1 maps each byte to one character, so the
        // first two bytes compare directly.
        assertEquals("a zip", "PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));
        assertTrue("the phone asks to confirm the device", StartApp.waitFor(() ->
                main.findViewById(R.id.deviceNameTxt) != null && main.findViewById(R.id.btnLogin) != null, 5000));
        assertTrue(Screens.texts(main.findViewById(R.id.deviceNameTxt).getRootView()).contains("Office laptop"));
        // Before approval the device's poll must answer status 3, so the later status 1 can only
        // come from the button press.
        assertEquals("not yet approved", 3, device("POST", "/web/login", new JSONObject().put("ticketId", ticketId)
                .put("deviceId", deviceId)).getInt("status"));

        View login = main.findViewById(R.id.btnLogin);
        login.performClick();
        // A one-element array lets the lambda hand the last poll's answer out, since a lambda can
        // only capture effectively final locals.
        JSONObject[] polled = new JSONObject[1];
        assertTrue("the device's poll now gets its login", StartApp.waitFor(() -> {
            try {
                polled[0] = device("POST", "/web/login", new JSONObject().put("ticketId", ticketId).put("deviceId", deviceId));
                return polled[0].getInt("status") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // The login's data is a JWT that the server's Users maps back to the very same user
        // object.
        assertSame(user, StandInServer.get().users.verifyJwt(polled[0].getString("data")));
    }
}
