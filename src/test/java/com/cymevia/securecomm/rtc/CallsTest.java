/*
 * Exercises calls end to end against StandInServer. A FriendPhone plays the other party over the
 * Socket.IO signalling with its own WebRTC peer connection, and deliverLastPush hands the latest
 * push queued for the account to FcmMessagingService. Outgoing tests press the chat room's call
 * buttons and follow RtcPhoneManager's state. Incoming tests invite through callerSends, deliver
 * the push and drive the ringing service, notification actions and call screen. After each call
 * the test checks the stored call rows by status, plus the quality report, missed-call control,
 * rating or group-call messages where the case produces them.
 */
package com.cymevia.securecomm.rtc;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsService;

import com.cymevia.securecomm.R;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.gcm.DispatchPushMessageModel;
import com.cymevia.securecomm.gcm.FcmMessagingService;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.service.NotificationIntentService;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jitsi.meet.sdk.JitsiMeetView;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import io.socket.client.IO;
import io.socket.client.Socket;

import javax.net.ssl.HttpsURLConnection;

import server.CallsArea;
import server.PushArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls out from the room's call buttons, incoming calls (the caller's phone invites through the stand-in;
 *  the app rings, denies, misses, answers) and the end of a call with its report and rating. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * One server object shared by every test in the class; its areas hold rooms, reports, pushes
     * and tokens.
     */
    private final StandInServer server = StandInServer.get();
    /**
     * Set by signIn; invite, calls and deliverLastPush all read it, so signIn must run first in
     * each test.
     */
    private Users.User me;
    /**
     * Only the incoming-call tests set this; deliverLastPush fails on null without it.
     */
    private FcmMessagingService fcm;

    /** What the caller's phone sends: an invite or a hang-up on the call REST. */
    private static JSONObject callerSends(Users.User caller, String method, String path, JSONObject body) throws Exception {
        // The bearer token is the caller's token in UTF-8, Base64-encoded, so the server sees the
        // request as coming from that account.
        HttpsURLConnection http = (HttpsURLConnection) new URL(StandInServer.get().url() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + Base64.getEncoder().encodeToString(caller.token.getBytes(StandardCharsets.UTF_8)));
        // Output is enabled only when there is a body; GET and DELETE calls pass null and send
        // none.
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The whole response is parsed as a JSON object. getInputStream throws on an HTTP error
        // status, so a refused request fails the test here.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject invite(Users.User caller, String callType) throws Exception {
        // The invite path names the caller; isAgora is 1 for an audio call and 0 for any other
        // call type.
        JSONObject room = callerSends(caller, "POST", "/signaling/Call/V3/invite/" + caller.name,
                new JSONObject().put("callee", me.name).put("callType", callType).put("isAgora", "audio".equals(callType) ? 1 : 0));
        // Code 1 is the accepted invite; its msg field is the room id that later hangups and
        // FriendPhone use.
        assertEquals(1, room.getInt("code"));
        return room;
    }

    /** The phone's side of a call: the screen is locked, as when a call comes in, it is on Wi-Fi and has a front
     *  camera. */
    static void phone(Application app) {
        // A locked keyguard puts the device in the state it is in when a call comes in on a phone.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // A connected Wi-Fi network is reported as the active one.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns this field, so it is set by reflection to report WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // A front camera with one 720x480 output size, a 15 to 30 fps range, continuous-video
        // autofocus, no stabilisation and a sensor orientation of 270.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(front);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        camera.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF});
        camera.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(720, 480)).build());
        // Registering the characteristics under camera id 1 makes the camera manager list this one
        // camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
    }

    /** The main screen's start-up has registered the device's push token (the one Firebase holds for this install). */
    private void pushRegistered(PushArea push) throws InterruptedException {
        // The token Firebase reports for this install is the value the app should have sent to the
        // server.
        String device = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Polls the push area for up to 15 seconds until it records that token under fcmToken.
        assertTrue("the device's push token is registered", StartApp.waitFor(() -> device.equals(push.tokens(me).get("fcmToken")), 15000));
    }

    private void deliverLastPush() {
        // Takes the newest push queued for this account; with none queued, get fails with an index
        // error.
        List<String> sent = server.area(PushArea.class).pushes(me);
        // The push text goes under the fcmData data key, and the service's onMessageReceived is
        // called directly, as a delivered message would be.
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("fcmData", sent.get(sent.size() - 1)).build());
    }

    private List<ChatMessage> calls(Contact contact) {
        // Reads up to 50 messages from offset 0 of the contact's one-to-one room; the call records
        // are rows of that room.
        List<ChatMessage> messages = new ArrayList<>();
        SecureCommDBManager.getInstance(me.name).getMessages(contact, 0, 50, messages);
        return messages;
    }

    private Application signIn(String phone, String nickname) throws Exception {
        // Clearing the static instance by reflection makes the next use build a new dispatch
        // model. Together with clearAllInstances, this stops objects made for an earlier test's
        // account from handling this one.
        Field instance = DispatchPushMessageModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RetainMessageHandler.clearAllInstances();
        me = SignIn.signIn(phone, nickname);
        Application app = RuntimeEnvironment.getApplication();
        // The phone state is applied after sign-in, on the application the calls will run in.
        phone(app);
        return app;
    }

    /** The friend's phone on the call signalling, joined as the caller (character 0) or the callee (1), with its own
     *  media engine (WebRTC's, the stand-in the app runs too): it answers an offer, offers when it takes a video call,
     *  and passes its candidates, each to the app's account. */
    private static final class FriendPhone implements SdpObserver, PeerConnection.Observer {
        /**
         * Socket callbacks add entries on the socket's thread while the test thread reads them,
         * hence a copy-on-write list.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        private final Socket socket;
        private final String friend;
        private final String app;
        private PeerConnection connection;
        /**
         * The highest sn seen on incoming signalling; send echoes it back.
         */
        private int sn;

        FriendPhone(String room, Users.User friend, int character, String app) throws Exception {
            this.friend = friend.name;
            this.app = app;
            IO.Options options = new IO.Options();
            // The query joins the given room as the given user and character; websocket is the
            // only transport allowed.
            options.query = "roomId=" + room + "&userId=" + friend.name + "&character=" + character;
            options.transports = new String[]{"websocket"};
            socket = IO.socket(ServerConstant.SIGNALING_ADDRESS, options);
            // Listeners are registered before connect so events that arrive at once are not lost.
            socket.on("hangup", args -> heard.add("hangup"));
            socket.on("remoteRtcData", args -> heard((JSONObject) args[0]));
            socket.connect();
        }

        /** Takes the call the app placed: an audio call moves to Agora; on a video call this phone's offer goes out
         *  first, then its answer of the call (the other way round, the app's screen may take the answer while the
         *  offer replaces its peer on the signalling thread, and WebRtcPresenterImpl shares its peers unguarded). */
        void accept(boolean video) throws Exception {
            if (video) {
                // For video, createOffer leads to onCreateSuccess, which sends the offer and then
                // the acceptance.
                engine().createOffer(this, new MediaConstraints());
            } else {
                // For audio no offer is made: the acceptance goes out at once with isAgora 1.
                accepted(false);
            }
        }

        private void accepted(boolean video) {
            try {
                // The acceptance is sent as a msg event of type calleeAcceptCall; isAgora is 0 for
                // video and 1 for audio.
                socket.emit("msg", new JSONObject().put("type", "calleeAcceptCall").put("uuid", "friend-phone").put("isAgora", video ? 0 : 1));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        void hangUp() {
            // Emits hangup with the friend's account name, which ends the call on the app's side.
            socket.emit("hangup", friend);
        }

        boolean connected() {
            // True only once a peer connection exists and ICE reports CONNECTED; before any offer
            // or answer there is no connection.
            return connection != null && connection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
        }

        /**
         * Closes the socket, then disposes the peer connection if one was made.
         */
        void close() {
            socket.close();
            if (connection != null) {
                connection.dispose();
            }
        }

        /**
         * Built lazily, on the first offer, answer or candidate, so an audio-only call never
         * creates one.
         */
        private PeerConnection engine() {
            if (connection == null) {
                PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                // No ICE servers are given, so only local host candidates are gathered, which is
                // enough while both ends run in the same process.
                connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
                // One audio and one video track on stream friend, so an offer or answer from this
                // side has both media sections.
                connection.addTrack(factory.createAudioTrack("friend-a0", factory.createAudioSource(new MediaConstraints())), List.of("friend"));
                connection.addTrack(factory.createVideoTrack("friend-v0", factory.createVideoSource(false)), List.of("friend"));
            }
            return connection;
        }

        private void heard(JSONObject data) {
            try {
                // Keeps the largest serial seen; messages without sn count as 0 and leave it
                // unchanged.
                sn = Math.max(sn, data.optInt("sn"));
                String type = data.getString("type");
                // Candidate messages add a remote candidate. sdpMLineIndex is read through
                // toString so either a number or a string parses.
                if (type.equals("candidate")) {
                    engine().addIceCandidate(new IceCandidate(data.getString("sdpMid"),
                            Integer.parseInt(data.get("sdpMLineIndex").toString()), data.getString("candidate")));
                } else {
                    // Any other type is taken as an SDP type name; an unknown name makes
                    // fromCanonicalForm throw, which is caught below.
                    engine().setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp")));
                    if (type.equals("offer")) {
                        // Only an incoming offer is answered; for an answer, setting it as the
                        // remote description is all that is needed.
                        engine().createAnswer(this, new MediaConstraints());
                    }
                }
            } catch (Exception e) {
                // Anything that could not be applied is recorded, so a failing wait prints it
                // through heard.
                heard.add("unreadable " + data);
            }
        }

        /** Sends the app a signalling message of these keys and values, with the serial of the offer. */
        private void send(String event, Object... pairs) {
            try {
                // The sn is never below 1. With no offer seen yet, sn is 0 and 1 is sent; after an
                // offer with sn 3, 3 is sent.
                JSONObject message = new JSONObject().put("to", app).put("sender", friend).put("sn", Math.max(sn, 1));
                // Pairs alternate key and value, so an odd count runs past the array's end.
                for (int i = 0; i < pairs.length; i += 2) {
                    message.put((String) pairs[i], pairs[i + 1]);
                }
                socket.emit(event, message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            // The description is sent first. For an offer, accepted(true) follows, so the offer
            // goes out before the acceptance.
            send("sdp", "type", description.type.canonicalForm(), "sdp", description.description);
            if (description.type == SessionDescription.Type.OFFER) {
                accepted(true);
            }
            // Setting the local description starts ICE gathering, so the candidates sent from
            // onIceCandidate follow the description already sent.
            connection.setLocalDescription(this, description);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each gathered candidate goes out under event candidate with the fields that heard
            // reads on the other side.
            send("candidate", "type", "candidate", "candidate", candidate.sdp, "sdpMid", candidate.sdpMid,
                    "sdpMLineIndex", candidate.sdpMLineIndex);
        }

        @Override public void onSetSuccess() { }
        /**
         * Create and set failures are recorded in heard, where the connection wait's message shows
         * them.
         */
        @Override public void onCreateFailure(String error) { heard.add(error); }
        @Override public void onSetFailure(String error) { heard.add(error); }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(org.webrtc.MediaStream stream) { }
        @Override public void onRemoveStream(org.webrtc.MediaStream stream) { }
        @Override public void onDataChannel(org.webrtc.DataChannel channel) { }
        @Override public void onRenegotiationNeeded() { }
    }

    /** The one-to-one room with the contact, as the chat list opens it (on a device without Chrome, which refuses
     *  the room's custom-tabs bind). */
    private static ActivityController<DefaultChatRoomActivity> room(Application app, Contact contact) {
        // Declaring the custom-tabs connection action unbindable makes the room's bind attempt
        // fail, as on a device without a handler for it.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // The contact goes under KEY_CONTACT, and setup runs the room through create, start and
        // resume.
        return Robolectric.buildActivity(DefaultChatRoomActivity.class,
                new Intent(app, DefaultChatRoomActivity.class).putExtra("KEY_CONTACT", contact)).setup();
    }

    /** The room's call button, then the audio or video call of the menu it opens: the call screen the room starts
     *  (the room goes to the background). */
    private static ActivityController<RtcCallActivity> callFrom(ActivityController<DefaultChatRoomActivity> room, boolean video) throws Exception {
        // The call button must first open the menu, checked through the mask frame's visibility,
        // before the audio or video entry can be pressed.
        room.get().findViewById(R.id.btnRtcCall).performClick();
        assertEquals("the call menu", View.VISIBLE, room.get().findViewById(R.id.callMaskFrame).getVisibility());
        room.get().findViewById(video ? R.id.videoCallLayout : R.id.audioCallLayout).performClick();
        // The intent the room started for the call screen is captured and used below to build that
        // screen.
        Intent screen = StartApp.started(room.get(), RtcCallActivity.class);
        // The room is paused and stopped as it would be when covered by the call screen; callers
        // bring it back with start and resume.
        room.pause().stop();
        return Robolectric.buildActivity(RtcCallActivity.class, screen).setup();
    }

    /** The date header the room shows above the message's row (null when none shows). */
    private static String dateAbove(DefaultChatRoomActivity room, ChatMessage message) {
        // Walks the adapter to find the row for the message's id. getView with no recycled view
        // builds a fresh row to read.
        ListView list = room.findViewById(R.id.listMessage);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatMessage) list.getAdapter().getItem(i)).getId() == message.getId()) {
                View row = list.getAdapter().getView(i, null, list);
                // Returns the header text only when the date frame is visible; the method also
                // returns null when the message is not in the list.
                return row.findViewById(R.id.dateFrame).getVisibility() == View.VISIBLE
                        ? ((TextView) row.findViewById(R.id.textDate)).getText().toString() : null;
            }
        }
        return null;
    }

    /** The call the app placed, once the app has joined its room on the signalling. */
    private CallsArea.Room joined() throws InterruptedException {
        // Waits until the server holds exactly one room and the caller has joined it, so the room
        // read below is this call's.
        CallsArea calls = server.area(CallsArea.class);
        assertTrue("the app joined its room", StartApp.waitFor(() -> calls.rooms.size() == 1
                && calls.rooms.values().iterator().next().callerJoined, 15000));
        // The single room; its msg field is the room id the FriendPhone joins.
        return calls.rooms.values().iterator().next();
    }

    @Test
    public void callOut() throws Exception {
        Application app = signIn("+886955018201", "Caller Lin");
        // Camera and microphone permissions are granted so the call screen does not stop to
        // request them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CallsArea calls = server.area(CallsArea.class);
        Users.User friend = server.users.create("+886955018202");
        // The friend's server account becomes a stored contact, so the chat room and the call
        // records belong to it.
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(friend.name, "Friend Wu", "", friend.id, false, true);
        ActivityController<DefaultChatRoomActivity> room = room(app, contact);

        // 1. the friend is on another call: the app's busy message
        Users.User other = server.users.create("+886955018203");
        // Another account calls the friend first, so the app's call finds the friend busy.
        JSONObject otherCall = callerSends(other, "POST", "/signaling/Call/V3/invite/" + other.name,
                new JSONObject().put("callee", friend.name).put("callType", "audio"));
        ActivityController<RtcCallActivity> call = callFrom(room, false);
        // The busy dialog is the latest dialog; its message must be the callout_busy string.
        assertTrue("busy", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals(app.getString(R.string.callout_busy), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The wait's result is ignored; the screen is torn down either way before the next call.
        StartApp.waitFor(() -> call.get().isFinishing(), 5000);
        call.pause().stop().destroy();
        // Hangs up the other call as its caller (character 0), so the friend is free for the next
        // part.
        callerSends(other, "DELETE", "/signaling/hangup?roomId=" + otherCall.getString("msg") + "&userId=" + other.name + "&character=0", null);
        room.start().resume();

        // 2. an audio call: the friend's phone joins, rings, answers; the app moves to the Agora channel; hang up
        ActivityController<RtcCallActivity> second = callFrom(room, false);
        // The room id is the caller's account name, a hyphen and the callee's.
        assertEquals(me.name + "-" + friend.name, joined().msg);
        // The friend joins the app's room as callee (character 1) and addresses its signalling to
        // the app's account.
        FriendPhone phone = new FriendPhone(joined().msg, friend, 1, me.name);
        // The app must reach outgoing ringing before the friend accepts.
        assertTrue("ringing", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        phone.accept(false);
        assertTrue("talking", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        // Ending from the app must send the friend a hangup and finish the call screen.
        second.get().findViewById(R.id.text_audio_call_end).performClick();
        assertTrue("hung up for both", StartApp.waitFor(() -> phone.heard.contains("hangup") && second.get().isFinishing(), 15000));
        second.pause().stop().destroy();
        phone.close();
        // The hangup also removes the room on the server.
        assertTrue(calls.rooms.isEmpty());
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 1, 5000));
        // The single call record of the contact is stored with status 4 for this answered call.
        assertEquals(4, calls(contact).get(0).getStatus());
        room.start().resume();
        String[] header = new String[1];
        // header keeps the last value read so the failure message can show it.
        boolean today = StartApp.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);          // the room's delayed reload
            return app.getString(R.string.text_today).equals(header[0] = dateAbove(room.get(), calls(contact).get(0)));
        }, 5000);
        assertTrue("the record under today's date header, not " + header[0] + " (rows: "
                + ((ListView) room.get().findViewById(R.id.listMessage)).getAdapter().getCount() + ")", today);

        // 3. a video call: the friend's phone takes it with its offer; the app answers it, the candidates cross and
        //    both ends connect; the picture shows; the friend hangs up
        ActivityController<RtcCallActivity> video = callFrom(room, true);
        // A new FriendPhone joins the video call's room; the earlier one has been closed.
        FriendPhone camera = new FriendPhone(joined().msg, friend, 1, me.name);
        assertTrue("ringing", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        // Taking a video call sends the offer and then the acceptance.
        camera.accept(true);
        // Both conditions must hold together: the friend's ICE is connected and the app's state is
        // stream running; the message includes what the friend heard.
        assertTrue("connected: " + camera.heard, StartApp.waitFor(() -> camera.connected()
                && RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        assertTrue("the picture", StartApp.waitFor(() -> video.get().findViewById(R.id.video_call_layout).getVisibility() == View.VISIBLE, 5000));
        // The hangup now comes from the friend, covering the end of a call from the other side.
        camera.hangUp();
        assertTrue("the friend's hang-up ends the call", StartApp.waitFor(() -> video.get().isFinishing(), 15000));
        video.pause().stop().destroy();
        camera.close();
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 2, 5000));
        // The video call adds a second record, also with status 4.
        assertEquals(4, calls(contact).get(1).getStatus());
    }

    @Test
    public void hangUpAndReport() throws Exception {
        Application app = signIn("+886955018301", "Caller Hsu");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CallsArea calls = server.area(CallsArea.class);
        Users.User friend = server.users.create("+886955018302");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(friend.name, "Friend Kao", "", friend.id, false, true);
        ActivityController<DefaultChatRoomActivity> chat = room(app, contact);
        // Reports already on the server are counted first, so the checks below count only new
        // ones.
        int reports = calls.reports.size();

        // 1. the caller gives up while the friend's phone rings: the call report goes up, the friend has a missed call
        ActivityController<RtcCallActivity> call = callFrom(chat, false);
        // The room is kept so the report's fields can be checked against its id and start time.
        CallsArea.Room room = joined();
        FriendPhone phone = new FriendPhone(room.msg, friend, 1, me.name);
        assertTrue("ringing", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        call.get().findViewById(R.id.text_audio_call_end).performClick();
        assertTrue(StartApp.waitFor(() -> phone.heard.contains("hangup") && call.get().isFinishing(), 15000));
        call.pause().stop().destroy();
        phone.close();
        // The cancelled call produces one quality report.
        assertTrue("the quality report", StartApp.waitFor(() -> calls.reports.size() == reports + 1, 10000));
        JSONObject report = calls.reports.get(reports);
        // The report's room is the room id and its start time joined by an underscore.
        assertEquals(room.msg + "_" + room.startTime, report.getString("room"));
        assertEquals(me.id, report.getLong("userId"));
        // The friend reads its remote controls from id 0; the first must be type 200 naming this
        // room in its content's room_id.
        JSONObject controls = callerSends(friend, "GET", "/letstalk/remoteControl/personal?id=0&user=" + friend.name, null);
        JSONObject missed = controls.getJSONArray("remoteControls").getJSONObject(0);
        assertEquals(200, missed.getInt("type"));
        assertEquals(room.msg, new JSONObject(missed.getString("content")).getString("room_id"));
        // The app's record of the call it cancelled while ringing has status 0.
        assertEquals(0, calls(contact).get(0).getStatus());
        chat.start().resume();

        // 2. the friend answers, then hangs up: the app's call ends too
        ActivityController<RtcCallActivity> second = callFrom(chat, false);
        FriendPhone answering = new FriendPhone(joined().msg, friend, 1, me.name);
        assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
        // The friend answers an audio call, so the call runs with isAgora 1.
        answering.accept(false);
        assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        answering.hangUp();
        assertTrue("the friend's hang-up ends the call", StartApp.waitFor(() -> second.get().isFinishing(), 15000));
        second.pause().stop().destroy();
        answering.close();
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 2, 5000));
        assertEquals(4, calls(contact).get(1).getStatus());
        // The report count is unchanged after this answered call.
        assertEquals("an answered (Agora) call sends no report", reports + 1, calls.reports.size());
        chat.start().resume();

        // 3. calls of more than five seconds that the user ends: back in the room the app asks for a rating (on about
        //    four calls in ten, so the user calls until it asks); the third star lights three stars and the rating
        //    goes up for that call
        AlertDialog rating = null;
        CallsArea.Room rated = null;
        // Up to 20 calls are made, stopping once a rating dialog appears.
        for (int tries = 0; rating == null && tries < 20; tries++) {
            ActivityController<RtcCallActivity> talk = callFrom(chat, false);
            rated = joined();
            FriendPhone talker = new FriendPhone(rated.msg, friend, 1, me.name);
            assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingRinging, 15000));
            talker.accept(false);
            assertTrue(StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
            long talking = System.currentTimeMillis();
            // Waits until 5.5 seconds have passed, half a second past the five-second threshold;
            // the wait's 10-second limit is never reached.
            StartApp.waitFor(() -> System.currentTimeMillis() - talking > 5500, 10000);      // the call runs past five seconds
            talk.get().findViewById(R.id.text_audio_call_end).performClick();
            assertTrue(StartApp.waitFor(() -> talker.heard.contains("hangup") && talk.get().isFinishing(), 15000));
            talk.pause().stop().destroy();
            talker.close();
            // The number of dialogs shown before the room resumes lets the check below detect a
            // new one.
            int shown = ShadowDialog.getShownDialogs().size();
            chat.start().resume();
            // A new dialog that has the btn1 star is taken to be the rating dialog.
            if (ShadowDialog.getShownDialogs().size() > shown && ShadowDialog.getLatestDialog().findViewById(R.id.btn1) != null) {
                rating = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        assertNotNull("the app asks for a rating", rating);
        // Pressing the third star should light stars one to three.
        rating.findViewById(R.id.btn3).performClick();
        // Stars 1 to 3 must use the on drawable and 4 to 5 the plain one; star 3 is on, star 4 is
        // off.
        for (int star = 1; star <= 5; star++) {
            ImageButton button = rating.findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5}[star - 1]);
            assertEquals("star " + star, star <= 3 ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite,
                    shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        // Confirming sends the rating.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String ratedCall = rated.msg + "_" + rated.startTime;
        // A report for this call's room id and start time must carry userRating 3.
        assertTrue("the rating went up", StartApp.waitFor(() -> calls.reports.stream().anyMatch(
                sent -> ratedCall.equals(sent.optString("room")) && sent.optInt("userRating") == 3), 10000));
    }

    /**
     * Collects the bodies of the group room's type 130 messages, the group-call entries, from up
     * to 50 stored messages.
     */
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
        // A fixed group id that is used both for the stored group and for the screen's extras.
        long room = 884401;
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        // The group is stored locally with this account as its owner; its GroupInfo is then read
        // back for the screen's extra.
        db.createNewGroup(room, me.name, "", "Night shift", "", "", 1, 0);
        GroupInfo group = db.getGroupInfoById(room);

        // without the group the screen closes at once
        ActivityController<GroupCallActivity> none = Robolectric.buildActivity(GroupCallActivity.class,
                new Intent(app, GroupCallActivity.class).putExtra("PARAM_GROUP_ID", room)).setup();
        // With only an id under PARAM_GROUP_ID and no GroupInfo under GROUP_ID, the screen
        // finishes during setup.
        assertTrue(none.get().isFinishing());
        none.pause().stop().destroy();

        // Counts the send_message requests so far, so the two sends of this call can be counted.
        int sendsBefore = server.count(0, "/message/send_message/");
        // as the group room starts it: the conference joins, the room hears of it, the user hangs up in the conference
        ActivityController<GroupCallActivity> call = Robolectric.buildActivity(GroupCallActivity.class,
                new Intent(app, GroupCallActivity.class).putExtra("GROUP_ID", group)).setup();
        // The group-call state leaves idle once the conference is joined.
        assertTrue("joined", StartApp.waitFor(() -> !GroupCallActivity.isGroupCallStateIdle(), 10000));
        assertTrue(StartApp.waitFor(() -> groupCallMessages(room).size() == 1, 10000));
        // Joining writes a group-call entry with conference_call_attendance 1; leaving writes one
        // with 2.
        assertEquals(1, new JSONObject(groupCallMessages(room).get(0)).getInt("conference_call_attendance"));
        // The conference view is the first child of the group call layout; leave acts as the user
        // hanging up in the conference.
        JitsiMeetView conference = (JitsiMeetView) ((ViewGroup) call.get().findViewById(R.id.groupCallLayout)).getChildAt(0);
        conference.leave();
        assertTrue("left", StartApp.waitFor(() -> call.get().isFinishing(), 10000));
        assertEquals(2, new JSONObject(groupCallMessages(room).get(1)).getInt("conference_call_attendance"));
        call.pause().stop().destroy();
        // After teardown the group-call state is idle again, so a later call can start.
        assertTrue(GroupCallActivity.isGroupCallStateIdle());
        // Both entries are also sent to the server, making at least two new send_message requests.
        assertTrue("both went to the room", StartApp.waitFor(() -> server.count(0, "/message/send_message/") >= sendsBefore + 2, 10000));
    }

    @Test
    public void incomingCall() throws Exception {
        Application app = signIn("+886955018101", "Callee");
        // Sets up the push service that deliverLastPush calls.
        fcm = Robolectric.setupService(FcmMessagingService.class);
        PushArea push = server.area(PushArea.class);
        pushRegistered(push);
        push.control(me, 4, me.name, -1, null);          // the app takes the server's remote-control position
        // Delivers the remote-control push the server just queued.
        deliverLastPush();
        // The app must store a remote-control id above 0 for this account before calls arrive.
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(me.name) > 0, 15000));
        Users.User caller = server.users.create("+886955018102");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(caller.name, "Caller Chen", "", caller.id, false, true);
        // Pulls every started service off the queue, so the checks below see only services the
        // call pushes start.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }

        // 1. a call rings: the push starts the ringing service and the call screen; the user denies it
        JSONObject room = invite(caller, "audio");
        // The invite queues a push; delivering it must start the ringing service and then the call
        // screen.
        deliverLastPush();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RtcCallService.class.getName(), ring.getComponent().getClassName());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RtcCallActivity.class.getName(), screen.getComponent().getClassName());
        // paramIsCallOut must be false for an incoming call; the default of true makes a missing
        // extra fail.
        assertEquals(false, screen.getBooleanExtra("paramIsCallOut", true));
        // Runs the ringing service with flags 0 and start id 1, so it posts its foreground
        // notification.
        ServiceController<RtcCallService> ringing = Robolectric.buildService(RtcCallService.class, ring).create().startCommand(0, 1);
        Notification shown = shadowOf(ringing.get()).getLastForegroundNotification();
        assertNotNull("the ringing notification", shown);
        // The notification must be in the call category.
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        // The deny action runs synchronously through handleIntent, as the notification's Deny
        // button would run it.
        Robolectric.buildIntentService(NotificationIntentService.class, new Intent(app, NotificationIntentService.class)
                .setAction("ACTION_DENY_CALL")).create().handleIntent();
        // Denying hangs the call up on the server, which removes its room.
        assertTrue("deny hangs the call up", StartApp.waitFor(() -> server.area(CallsArea.class).rooms.isEmpty(), 10000));
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 1, 5000));
        // The denied call is stored with status 0.
        assertEquals(0, calls(contact).get(0).getStatus());
        ringing.destroy();

        // 2. the caller gives up while it rings: the service's next query finds no call and keeps a missed call
        room = invite(caller, "audio");
        deliverLastPush();
        // A second run of the ringing service, with start id 2, for the new call.
        ringing = Robolectric.buildService(RtcCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        // The caller hangs up while it still rings; the service's next query finds no call.
        callerSends(caller, "DELETE", "/signaling/hangup?roomId=" + room.getString("msg") + "&userId=" + caller.name + "&character=0", null);
        assertTrue("a missed call", StartApp.waitFor(() -> calls(contact).size() == 2, 15000));
        // That call is stored as the second record with status 2.
        assertEquals(2, calls(contact).get(1).getStatus());
        ringing.destroy();

        // 3. busy on a phone call: no ringing; the server's missed-call control leaves the message
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        room = invite(caller, "audio");
        deliverLastPush();
        // No ringing service is started.
        assertNull(shadowOf(app).getNextStartedService());
        callerSends(caller, "DELETE", "/signaling/hangup?roomId=" + room.getString("msg") + "&userId=" + caller.name + "&character=0", null);
        // The caller's hangup queues a missed-call control; delivering it must add the third
        // record.
        deliverLastPush();
        assertTrue("the missed call arrives as a message", StartApp.waitFor(() -> calls(contact).size() == 3, 15000));
    }

    @Test
    public void unknownCallerDenied() throws Exception {
        Application app = signIn("+886955018701", "Stranger Callee");
        fcm = Robolectric.setupService(FcmMessagingService.class);
        pushRegistered(server.area(PushArea.class));
        Users.User caller = server.users.create("+886955018702");
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }

        // a call from an account that is not in the contacts rings; the user denies it: the call is kept
        invite(caller, "audio");
        deliverLastPush();
        ServiceController<RtcCallService> ringing = Robolectric.buildService(RtcCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildIntentService(NotificationIntentService.class, new Intent(app, NotificationIntentService.class)
                .setAction("ACTION_DENY_CALL")).create().handleIntent();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        // The app creates a contact for the unknown caller and stores the denied call under it.
        assertTrue("the denied call is kept", StartApp.waitFor(() -> db.getContactByAccountName(caller.name) != null
                && calls(db.getContactByAccountName(caller.name)).size() == 1, 10000));
        // As with a known caller, the denied call has status 0.
        assertEquals(0, calls(db.getContactByAccountName(caller.name)).get(0).getStatus());
        ringing.destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void answerCall() throws Exception {
        Application app = signIn("+886955018601", "Answerer");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        fcm = Robolectric.setupService(FcmMessagingService.class);
        CallsArea calls = server.area(CallsArea.class);
        pushRegistered(server.area(PushArea.class));
        Users.User caller = server.users.create("+886955018602");
        Contact contact = SecureCommDBManager.getInstance(me.name).addContact(caller.name, "Caller Tsai", "", caller.id, false, true);
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }

        // 1. an audio call rings; the user touches Accept on the call screen (inside a phone's window): the call moves
        //    to Agora and runs until the caller hangs up
        String room = invite(caller, "audio").getString("msg");
        // The caller's side joins as character 0, the caller, addressing the app's account.
        FriendPhone phone = new FriendPhone(room, caller, 0, me.name);
        deliverLastPush();
        // The push starts the ringing service first; the call screen is built from the activity it
        // starts next.
        assertEquals(RtcCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityController<RtcCallActivity> call = Robolectric.buildActivity(RtcCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        View accept = call.get().findViewById(R.id.text_audio_call_accept);
        // The accept button appears only after the call screen has loaded the call, hence the
        // wait.
        assertTrue("the answer button", StartApp.waitFor(() -> accept.getVisibility() == View.VISIBLE, 15000));
        // Runs pending main-thread work so the button is laid out before it is checked and tapped.
        ShadowLooper.idleMainLooper();
        LanguageTest.assertReachable(accept);
        KanbanTest.tap(call.get(), accept);
        assertTrue("talking", StartApp.waitFor(() -> RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        // The server room's accepted flag shows the app reported the answer.
        assertTrue("the server knows it answered", calls.rooms.get(room).accepted);
        // The accept button hides once the call is answered.
        assertEquals(View.GONE, accept.getVisibility());
        phone.hangUp();
        assertTrue("the caller's hang-up ends the call", StartApp.waitFor(() -> call.get().isFinishing(), 15000));
        // The query count is taken before teardown, because the closing screen makes one more
        // incomingCallQuery request.
        int queries = server.count(0, "/incomingCallQuery/");
        call.pause().stop().destroy();
        phone.close();
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 1, 5000));
        assertEquals(4, calls(contact).get(0).getStatus());
        // the closed call screen asks whether a call waits (one that does is handed to the call service): the next
        // call rings after that question, as a later call does
        assertTrue(StartApp.waitFor(() -> server.count(0, "/incomingCallQuery/") > queries, 5000));

        // 2. a video call rings; the user takes it with the ringing notification's Accept: the app offers, the
        //    caller's phone answers, the candidates cross and the picture shows; the user hangs up
        room = invite(caller, "video").getString("msg");
        FriendPhone camera = new FriendPhone(room, caller, 0, me.name);
        deliverLastPush();
        shadowOf(app).getNextStartedActivity();          // the call screen the push opens; the user answers from the notification
        ServiceController<RtcCallService> ringing = Robolectric.buildService(RtcCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(ringing.get()).getLastForegroundNotification();
        // The notification's custom view is inflated into a FrameLayout, and its accept button is
        // clicked, which must start the notification service.
        shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.acceptCallBtn).performClick();
        Intent accepted = shadowOf(app).getNextStartedService();
        // The started service intent carries ACTION_ACCEPT_CALL.
        assertEquals("ACTION_ACCEPT_CALL", accepted.getAction());
        // Handling the accept action synchronously starts the call screen, which the looper run
        // below lets through.
        Robolectric.buildIntentService(NotificationIntentService.class, accepted).create().handleIntent();
        ShadowLooper.idleMainLooper();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The screen is opened to answer: its accecptCall extra is true, with false as the default
        // when it is missing.
        assertTrue("the call screen, answering", screen.getBooleanExtra("accecptCall", false));
        ActivityController<RtcCallActivity> video = Robolectric.buildActivity(RtcCallActivity.class, screen).setup();
        // This time the app makes the offer and the caller's phone answers; both ends must
        // connect.
        assertTrue("connected: " + camera.heard, StartApp.waitFor(() -> camera.connected()
                && RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning, 15000));
        assertTrue("the picture", StartApp.waitFor(() -> video.get().findViewById(R.id.video_call_layout).getVisibility() == View.VISIBLE, 5000));
        // The user ends the video call from the call screen, so the caller's phone must hear the
        // hangup.
        video.get().findViewById(R.id.text_video_call_end).performClick();
        assertTrue("hung up for both", StartApp.waitFor(() -> camera.heard.contains("hangup") && video.get().isFinishing(), 15000));
        video.pause().stop().destroy();
        camera.close();
        // The ringing service is destroyed only after the call screen has finished.
        ringing.destroy();
        assertTrue(StartApp.waitFor(() -> calls(contact).size() == 2, 5000));
        assertEquals(4, calls(contact).get(1).getStatus());
    }
}
