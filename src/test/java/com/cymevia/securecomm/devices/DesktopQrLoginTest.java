/*
 * Signs a phone in, then drives the main screen's QR scan with a non-login text and with a desktop
 * login code. The desktop side is plain HTTP calls to the test server. Two desktops each take a
 * login ticket, the phone scans the second one's code, the verify dialog names that desktop, and
 * confirming it puts the key zip and approves the login. The second desktop's polled login then
 * returns a JWT for the phone's user, while the first still waits. Screen and dialog text are
 * checked by rendering the view tree with StartApp.printScreen, and the global preferences are
 * cleared after the test.
 */
package com.cymevia.securecomm.devices;

import android.app.Activity;
import android.content.Intent;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.QRCodeScannerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone scans a desktop's login QR on the main screen, puts its key zip, confirms on the verify
 *  dialog, and the desktop's polled login then hands it the account. */
@RunWith(RobolectricTestRunner.class)
public class DesktopQrLoginTest {

    /**
     * Clearing global preferences after each test drops the signed-in account's data, pass or
     * fail.
     */
    @After
    public void signOut() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    @Test
    public void phoneLogsDesktopInByItsQr() throws Exception {
        Users.User me = SignIn.signIn("2025555291", "Me109");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Something that is no login code: the main screen says the code is not a valid contact.
        scan(main, "hello desktop");
        // dialog() returns "" while nothing is showing, so the wait keeps polling until the error
        // dialog is up.
        assertTrue(StartApp.waitFor(() -> dialog().contains(main.getString(R.string.invalid_contact)), 10000));
        // Dismissed, so the later dialog checks can't match text left over from this one.
        ShadowDialog.getLatestDialog().dismiss();

        // Two desktops wait with their codes; the phone scans the second one's.
        String firstTicket = ticket(desktop("POST", "/web/ticket/login", new JSONObject().put("deviceId", deviceId())));
        // Each desktop asks the server for its own device id before requesting a ticket.
        long deviceId = deviceId();
        // The ticket is bound to this desktop's device id; the login poll must send the same pair.
        String ticketId = ticket(desktop("POST", "/web/ticket/login", new JSONObject().put("deviceId", deviceId)));
        JSONObject content = new JSONObject().put("uuid", "desk-2").put("encodeKey", "zip-pass-2").put("ticketId", ticketId)
                .put("deviceName", "Studio iMac");
        // The JSON is wrapped by SignIn.loginQrCode into the text a desktop's QR code would carry.
        scan(main, SignIn.loginQrCode(content.toString()));

        // Both conditions are needed: the login button shows the dialog is inflated, and the
        // device name shows it was filled from the scanned code.
        assertTrue("the verify dialog names the desktop", StartApp.waitFor(() -> main.findViewById(R.id.btnLogin) != null
                && shows(main.getWindow().getDecorView(), "Studio iMac"), 15000));
        // The phone uploads the key zip under "syncKey" before the user has confirmed.
        assertNotNull("the key zip was put", me.data.get("syncKey"));
        main.findViewById(R.id.btnLogin).performClick();
        // Confirming reports success through the qrcode_login_scccess text in a dialog.
        assertTrue(StartApp.waitFor(() -> dialog().contains(main.getString(R.string.qrcode_login_scccess)), 15000));

        JSONObject login = desktop("POST", "/web/login?ticketId=" + ticketId + "&deviceId=" + deviceId + "&deviceName=Studio", null);
        // Status 1 means the ticket was approved, and data carries a JWT that verifies to the
        // phone's user.
        assertEquals(1, login.getInt("status"));
        assertEquals(me, StandInServer.get().users.verifyJwt(login.getString("data")));
        JSONObject other = desktop("POST", "/web/login?ticketId=" + firstTicket + "&deviceId=" + (deviceId - 1), null);
        // The first ticket was never scanned, so its poll returns status 3 instead of a login.
        assertEquals("the other desktop still waits", 3, other.getInt("status"));
    }

    /** The scanner hands its result back as it does for MainActivity's scan action. */
    private static void scan(MainActivity main, String text) throws Exception {
        // Selecting the scan action must start QRCodeScannerActivity; the scanned text is then
        // returned as a RESULT_OK result with a SCAN_RESULT extra.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_qrcode));
        Intent scan = StartApp.started(main, QRCodeScannerActivity.class);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private static boolean shows(android.view.View view, String text) {
        // Matches on everything printScreen writes for the view tree, so the text may sit in any
        // descendant.
        StringBuilder out = new StringBuilder();
        StartApp.printScreen("screen", view, out);
        return out.toString().contains(text);
    }

    private static String dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" for no dialog or a dismissed one, so callers can poll with contains.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        StartApp.printScreen("dialog", dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static long deviceId() throws Exception {
        return desktop("GET", "/web/deviceId", null).getLong("deviceId");
    }

    private static String ticket(JSONObject reply) throws Exception {
        // A ticket reply must have status 1 before its ticketId is used.
        assertEquals(1, reply.getInt("status"));
        return reply.getString("ticketId");
    }

    /** What the desktop sends the stand-in. */
    private static JSONObject desktop(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.get().url() + path).openConnection();
        http.setRequestMethod(method);
        // A body is written only when one is given; GET calls and the query-string login calls
        // send none.
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8 JSON; HttpURLConnection throws from getInputStream on
        // an error status, which fails the test.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
