package com.cymevia.securecomm.rtc;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.gcm.DispatchPushMessageModel;
import com.cymevia.securecomm.gcm.FcmMessagingService;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.service.NotificationIntentService;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import server.CallsArea;
import server.PushArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming calls (J69): the caller's phone invites through the stand-in; the callee's app rings, denies, misses. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private final StandInServer server = StandInServer.get();
    private Users.User me;
    private FcmMessagingService fcm;

    /** What the caller's phone sends: an invite or a hang-up on the call REST. */
    private static JSONObject callerSends(Users.User caller, String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(StandInServer.get().url() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + Base64.getEncoder().encodeToString(caller.token.getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject invite(Users.User caller) throws Exception {
        JSONObject room = callerSends(caller, "POST", "/signaling/Call/V3/invite/" + caller.name,
                new JSONObject().put("callee", me.name).put("callType", "audio").put("isAgora", 1));
        assertEquals(1, room.getInt("code"));
        return room;
    }

    /** The phone's side of a call: its ringtone plays (the media player knows the sound) and the screen is
     *  locked, as when a call comes in. */
    static void phone(Application app) {
        Uri ring = Uri.parse("android.resource://" + app.getPackageName() + "/raw/call_ringing");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(30000, 0));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    private void deliverLastPush() {
        List<String> sent = server.area(PushArea.class).pushes(me);
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("fcmData", sent.get(sent.size() - 1)).build());
    }

    private List<ChatMessage> calls(Contact contact) {
        List<ChatMessage> messages = new ArrayList<>();
        SecureCommDBManager.getInstance(me.name).getMessages(contact, 0, 50, messages);
        return messages;
    }

    @Test
    public void incomingCall() throws Exception {
        Field instance = DispatchPushMessageModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RetainMessageHandler.clearAllInstances();
        me = SignIn.signIn("+886955018101", "Callee");
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        fcm = Robolectric.setupService(FcmMessagingService.class);
        fcm.onNewToken("fcm-callee");
        PushArea push = server.area(PushArea.class);
        assertTrue(StartApp.waitFor(() -> "fcm-callee".equals(push.tokens(me).get("fcmToken")), 15000));
        push.control(me, 4, me.name, -1, null);          // the app takes the server's remote-control position
        deliverLastPush();
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(me.name) > 0, 15000));
        Users.User caller = server.users.create("+886955018102");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(caller.name, "Caller Chen", "", caller.id, false, true);
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }

        // 1. a call rings: the push starts the ringing service and the call screen; the user denies it
        JSONObject room = invite(caller);
        deliverLastPush();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RtcCallService.class.getName(), ring.getComponent().getClassName());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RtcCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(false, screen.getBooleanExtra("paramIsCallOut", true));
        ServiceController<RtcCallService> ringing = Robolectric.buildService(RtcCallService.class, ring).create().startCommand(0, 1);
        Notification shown = shadowOf(ringing.get()).getLastForegroundNotification();
        assertNotNull("the ringing notification", shown);
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        Robolectric.buildIntentService(NotificationIntentService.class, new Intent(app, NotificationIntentService.class)
                .setAction("ACTION_DENY_CALL")).create().handleIntent();
        assertTrue("deny hangs the call up", StartApp.waitFor(() -> server.area(CallsArea.class).rooms.isEmpty(), 10000));
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 1, 5000));
        assertEquals(0, calls(contact).get(0).getStatus());
        ringing.destroy();

        // 2. the caller gives up while it rings: the service's next query finds no call and keeps a missed call
        room = invite(caller);
        deliverLastPush();
        ringing = Robolectric.buildService(RtcCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        callerSends(caller, "DELETE", "/signaling/hangup?roomId=" + room.getString("msg") + "&userId=" + caller.name + "&character=0", null);
        assertTrue("a missed call", StartApp.waitFor(() -> calls(contact).size() == 2, 15000));
        assertEquals(2, calls(contact).get(1).getStatus());
        ringing.destroy();

        // 3. busy on a phone call: no ringing; the server's missed-call control leaves the message
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        room = invite(caller);
        deliverLastPush();
        assertNull(shadowOf(app).getNextStartedService());
        callerSends(caller, "DELETE", "/signaling/hangup?roomId=" + room.getString("msg") + "&userId=" + caller.name + "&character=0", null);
        deliverLastPush();
        assertTrue("the missed call arrives as a message", StartApp.waitFor(() -> calls(contact).size() == 3, 15000));
    }
}
