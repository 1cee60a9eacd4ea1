package com.cymevia.securecomm.rtc;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymevia.securecomm.R;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.gcm.DispatchPushMessageModel;
import com.cymevia.securecomm.gcm.FcmMessagingService;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.service.NotificationIntentService;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jitsi.meet.sdk.JitsiMeetView;

import io.socket.client.IO;
import io.socket.client.Socket;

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

    /** The phone's side of a call: its ringtone plays (the media player knows the sound), the screen is
     *  locked, as when a call comes in, and it is on Wi-Fi. */
    static void phone(Application app) {
        for (String sound : new String[]{"call_ringing", "m_hangup"}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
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

    private Application signIn(String phone, String nickname) throws Exception {
        Field instance = DispatchPushMessageModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RetainMessageHandler.clearAllInstances();
        me = SignIn.signIn(phone, nickname);
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        return app;
    }

    /** The friend's phone on the call signalling: joins the room as the callee. */
    private static Socket friendPhone(String room, Users.User friend, List<String> heard) throws Exception {
        IO.Options options = new IO.Options();
        options.query = "roomId=" + room + "&userId=" + friend.name + "&character=1";
        options.transports = new String[]{"websocket"};
        Socket phone = IO.socket(ServerConstant.SIGNALING_ADDRESS, options);
        phone.on("hangup", args -> heard.add("hangup"));
        phone.connect();
        return phone;
    }

    @Test
    public void callOut() throws Exception {
        Application app = signIn("+886955018201", "Caller Lin");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CallsArea calls = server.area(CallsArea.class);
        Users.User friend = server.users.create("+886955018202");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(friend.name, "Friend Wu", "", friend.id, false, true);

        // 1. the friend is on another call: the app's busy message
        Users.User other = server.users.create("+886955018203");
        JSONObject otherCall = callerSends(other, "POST", "/signaling/Call/V3/invite/" + other.name,
                new JSONObject().put("callee", friend.name).put("callType", "audio"));
        ActivityController<RtcCallActivity> call = Robolectric.buildActivity(RtcCallActivity.class,
                IntentUtil.getRtcCallOutIntent(app, contact, "audio")).setup();
        assertTrue("busy", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals(app.getString(R.string.callout_busy), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        StartApp.waitFor(() -> call.get().isFinishing(), 5000);
        call.pause().stop().destroy();
        callerSends(other, "DELETE", "/signaling/hangup?roomId=" + otherCall.getString("msg") + "&userId=" + other.name + "&character=0", null);

        // 2. an audio call: the friend's phone joins, rings, answers; the app moves to the Agora channel; hang up
        ActivityController<RtcCallActivity> second = Robolectric.buildActivity(RtcCallActivity.class,
                IntentUtil.getRtcCallOutIntent(app, contact, "audio")).setup();
        assertTrue("the app joined its room", StartApp.waitFor(() -> calls.rooms.size() == 1
                && calls.rooms.values().iterator().next().callerJoined, 15000));
        String room = calls.rooms.keySet().iterator().next();
        assertEquals(me.name + "-" + friend.name, room);
        List<String> heard = new CopyOnWriteArrayList<>();
        Socket phone = friendPhone(room, friend, heard);
        assertTrue("ringing", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        phone.emit("msg", new JSONObject().put("type", "calleeAcceptCall").put("uuid", "friend-phone").put("isAgora", 1));
        assertTrue("talking", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        second.get().findViewById(R.id.text_audio_call_end).performClick();
        assertTrue("hung up for both", StartApp.waitFor(() -> heard.contains("hangup") && second.get().isFinishing(), 15000));
        second.pause().stop().destroy();
        phone.close();
        assertTrue(calls.rooms.isEmpty());
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 1, 5000));
        assertEquals(4, calls(contact).get(0).getStatus());
    }

    @Test
    public void hangUpAndReport() throws Exception {
        Application app = signIn("+886955018301", "Caller Hsu");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CallsArea calls = server.area(CallsArea.class);
        Users.User friend = server.users.create("+886955018302");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(friend.name, "Friend Kao", "", friend.id, false, true);
        int reports = calls.reports.size();

        // 1. the caller gives up while the friend's phone rings: the call report goes up, the friend has a missed call
        ActivityController<RtcCallActivity> call = Robolectric.buildActivity(RtcCallActivity.class,
                IntentUtil.getRtcCallOutIntent(app, contact, "audio")).setup();
        assertTrue(StartApp.waitFor(() -> calls.rooms.size() == 1 && calls.rooms.values().iterator().next().callerJoined, 15000));
        CallsArea.Room room = calls.rooms.values().iterator().next();
        List<String> heard = new CopyOnWriteArrayList<>();
        Socket phone = friendPhone(room.msg, friend, heard);
        assertTrue("ringing", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        call.get().findViewById(R.id.text_audio_call_end).performClick();
        assertTrue(StartApp.waitFor(() -> heard.contains("hangup") && call.get().isFinishing(), 15000));
        call.pause().stop().destroy();
        phone.close();
        assertTrue("the quality report", StartApp.waitFor(() -> calls.reports.size() == reports + 1, 10000));
        JSONObject report = calls.reports.get(reports);
        assertEquals(room.msg + "_" + room.startTime, report.getString("room"));
        assertEquals(me.id, report.getLong("userId"));
        JSONObject controls = callerSends(friend, "GET", "/letstalk/remoteControl/personal?id=0&user=" + friend.name, null);
        JSONObject missed = controls.getJSONArray("remoteControls").getJSONObject(0);
        assertEquals(200, missed.getInt("type"));
        assertEquals(room.msg, new JSONObject(missed.getString("content")).getString("room_id"));
        assertEquals(0, calls(contact).get(0).getStatus());

        // 2. the friend answers, then hangs up: the app's call ends too; a short call brings no rating prompt
        ActivityController<RtcCallActivity> second = Robolectric.buildActivity(RtcCallActivity.class,
                IntentUtil.getRtcCallOutIntent(app, contact, "audio")).setup();
        assertTrue(StartApp.waitFor(() -> calls.rooms.size() == 1 && calls.rooms.values().iterator().next().callerJoined, 15000));
        heard.clear();
        phone = friendPhone(calls.rooms.keySet().iterator().next(), friend, heard);
        assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        phone.emit("msg", new JSONObject().put("type", "calleeAcceptCall").put("uuid", "friend-phone").put("isAgora", 1));
        assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        phone.emit("hangup", friend.name);
        assertTrue("the friend's hang-up ends the call", StartApp.waitFor(() -> second.get().isFinishing(), 15000));
        second.pause().stop().destroy();
        phone.close();
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 2, 5000));
        assertEquals(4, calls(contact).get(1).getStatus());
        assertEquals("", GlobalData.getInstance(me.name).checkCallScore());
        assertEquals("an answered (Agora) call sends no report", reports + 1, calls.reports.size());
    }

    private List<String> groupCallMessages(long room) {
        ArrayList<GroupChatMessage> messages = new ArrayList<>();
        SecureCommDBManager.getInstance(me.name).getGroupMessages(room, 50, messages);
        List<String> calls = new ArrayList<>();
        for (GroupChatMessage message : messages) {
            if (message.getMsgType() == 130) {
                calls.add(message.getMsg());
            }
        }
        return calls;
    }

    @Test
    public void groupCall() throws Exception {
        Application app = signIn("+886955018401", "Group Caller");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long room = 884401;
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        db.createNewGroup(room, me.name, "", "Night shift", "", "", 1, 0);
        GroupInfo group = db.getGroupInfoById(room);

        // without the group the screen closes at once
        ActivityController<GroupCallActivity> none = Robolectric.buildActivity(GroupCallActivity.class,
                new Intent(app, GroupCallActivity.class).putExtra("PARAM_GROUP_ID", room)).setup();
        assertTrue(none.get().isFinishing());
        none.pause().stop().destroy();

        int sendsBefore = server.count(0, "/message/send_message/");
        // as the group room starts it: the conference joins, the room hears of it, the user hangs up in the conference
        ActivityController<GroupCallActivity> call = Robolectric.buildActivity(GroupCallActivity.class,
                new Intent(app, GroupCallActivity.class).putExtra("GROUP_ID", group)).setup();
        assertTrue("joined", StartApp.waitFor(() -> !GroupCallActivity.isGroupCallStateIdle(), 10000));
        assertTrue(StartApp.waitFor(() -> groupCallMessages(room).size() == 1, 10000));
        assertEquals(1, new JSONObject(groupCallMessages(room).get(0)).getInt("conference_call_attendance"));
        JitsiMeetView conference = (JitsiMeetView) ((ViewGroup) call.get().findViewById(R.id.groupCallLayout)).getChildAt(0);
        conference.leave();
        assertTrue("left", StartApp.waitFor(() -> call.get().isFinishing(), 10000));
        assertEquals(2, new JSONObject(groupCallMessages(room).get(1)).getInt("conference_call_attendance"));
        call.pause().stop().destroy();
        assertTrue(GroupCallActivity.isGroupCallStateIdle());
        assertTrue("both went to the room", StartApp.waitFor(() -> server.count(0, "/message/send_message/") >= sendsBefore + 2, 10000));
    }

    @Test
    public void incomingCall() throws Exception {
        Application app = signIn("+886955018101", "Callee");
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
