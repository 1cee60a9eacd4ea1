/*
 * Drives the push path from a signed-in start. Before each test the setup resets the push model's
 * singleton and the retained-message handlers, signs in, and builds FcmMessagingService so the
 * test can call onNewToken and onMessageReceived in Firebase's place. The PushArea of
 * StandInServer records the tokens the app registers and keeps the pushes the server sends.
 * deliverLastPush hands the newest of those pushes back to the service, so a server-side control
 * reaches the app by the same route as a real push. Effects are read from server request counts,
 * stored preferences, the account's database and the shadow NotificationManager, each polled with
 * StartApp.waitFor. Later tests cover moving off a server address that is down and the
 * notification settings screen, opened directly or through the main screen's settings tab.
 */
package com.cymevia.securecomm.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cymevia.securecomm.R;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.NotificationActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import server.PushArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, push dispatch, the server's remote controls, the app moving off a server
 *  address that is down and the notification settings, from a signed-in start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Users.User me;
    private String account;
    /**
     * The server's push area: it holds the tokens the app registered and the list of pushes sent,
     * which deliverLastPush reads.
     */
    private PushArea push;
    private StandInServer server;
    /**
     * The service on which the tests call Firebase's callbacks directly.
     */
    private FcmMessagingService fcm;

    @Before
    public void signIn() throws Exception {
        // a new process: the push model's singleton and the per-account handlers hold the previous application
        Field instance = DispatchPushMessageModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field (a null target is enough for a static field), so the model kept
        // from an earlier test is not reused.
        instance.set(null, null);
        // Clears the per-account handlers for the same reason, before signing in.
        RetainMessageHandler.clearAllInstances();
        me = SignIn.signIn("+886955018001", "Push Owner");
        // The stored main account name keys the per-account preferences and the database used
        // below.
        account = PreferenceUtil.getInstance().getMainAccount();
        server = StandInServer.get();
        push = server.area(PushArea.class);
        // setupService creates the service, so its callbacks can be called directly.
        fcm = Robolectric.setupService(FcmMessagingService.class);
        // the main screen's start-up registers the token Firebase holds for this install, before a test hands the
        // app another
        assertTrue("the start-up registers the device's push token", StartApp.waitFor(
                () -> deviceToken().equals(push.tokens(me).get("fcmToken")), 15000));
    }

    /** The token Firebase holds for this install. */
    private static String deviceToken() {
        // getResult is read at once, so this depends on the instance-id task having already
        // completed here.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** Firebase hands the service a new token; the app registers it for the signed-in account. */
    private void register(String token) throws Exception {
        fcm.onNewToken(token);
        // Registration is asynchronous, so the server's stored fcmToken is polled until it equals
        // the new token.
        assertTrue("the token reached the server", StartApp.waitFor(() -> token.equals(push.tokens(me).get("fcmToken")), 15000));
    }

    /** Hands the service what Firebase delivers for a push with this data. */
    private void deliver(String fcmData) {
        // The payload goes under the single data key fcmData; app@fcm is the recipient the builder
        // requires.
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("fcmData", fcmData).build());
    }

    /** Hands the service what Firebase delivers for the last push the server sent. */
    private void deliverLastPush() {
        // Takes the newest entry, so each call must follow the push.control call whose push it
        // delivers.
        List<String> sent = push.pushes(me);
        deliver(sent.get(sent.size() - 1));
    }

    /** First fetch: the app takes the server's position. */
    private void controlsFetched() throws Exception {
        push.control(me, 4, me.name, -1, null);
        deliverLastPush();
        // Once the app has fetched the controls, the stored remote-control id is positive; later
        // tests compare new fetches against it.
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(account) > 0, 15000));
    }

    @Test
    public void pushRegistration() throws Exception {
        // Registration also sends jpushId as the string 0 alongside the FCM token, and the token
        // Firebase holds is the one stored locally.
        assertEquals("0", push.tokens(me).get("jpushId"));
        assertEquals(deviceToken(), PreferenceUtil.getInstance().getFcmToken());
        // The success flag is only set after the registration round trip, so it is polled.
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getUpdateRegIdSuccess(), 5000));

        register("fcm-token-2");                      // Firebase rotated the token
        assertEquals("fcm-token-2", PreferenceUtil.getInstance().getFcmToken());

        // Takes the count of token publishes so far; after a null token and a one-second pause the
        // count and the server's token must be unchanged.
        int sent = server.count(0, "/publish/token");
        fcm.onNewToken(null);                         // no token: nothing goes out
        StartApp.waitFor(() -> false, 1000);
        assertEquals(sent, server.count(0, "/publish/token"));
        assertEquals("fcm-token-2", push.tokens(me).get("fcmToken"));
    }

    @Test
    public void pushDispatch() throws Exception {
        register("fcm-dispatch");
        // Brings the account through start-up before the count of have_new_message requests is
        // taken.
        SignIn.startUpChecked(me);
        String haveNew = "/message/have_new_message/" + me.name + "/";
        int before = server.count(0, haveNew);
        // The data field is itself a JSON string nested inside the fcmData JSON, holding type 1
        // and id msg-77.
        JSONObject message = new JSONObject().put("data", new JSONObject().put("type", 1).put("id", "msg-77").toString());
        deliver(message.toString());
        // The first delivery must add at least one have_new_message request.
        assertTrue("a message push asks for new messages", StartApp.waitFor(() -> server.count(0, haveNew) > before, 10000));
        deliver(message.toString());
        JSONObject noId = new JSONObject().put("data", new JSONObject().put("type", 1).toString());
        deliver(noId.toString());
        StartApp.waitFor(() -> false, 1500);
        // Exactly one more request in all: the repeat of msg-77 and the type-1 push with no id add
        // none, checked after a 1.5-second pause.
        assertEquals("the same push again and a push without an id are dropped", before + 1, server.count(0, haveNew));

        // Counts personal remote-control fetches, so the control push below must raise this count
        // and leave a positive remote-control id.
        int controls = server.count(0, "/letstalk/remoteControl/personal");
        push.control(me, 8, me.name, -1, null);       // another device edited display names
        deliverLastPush();
        assertTrue("a remote-control push fetches the controls", StartApp.waitFor(
                () -> server.count(0, "/letstalk/remoteControl/personal") > controls, 10000));
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(account) > 0, 10000));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = shadowOf(notifications).getAllNotifications().size();
        // Built by hand with the data keys FCM uses for a notification message: the gcm.n.e flag
        // plus a title and body. The service must add a shown notification for it.
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").setMessageId("n1")
                .addData("gcm.n.e", "1").addData("gcm.notification.title", "Maintenance").addData("gcm.notification.body", "Back at 02:00").build());
        assertTrue("a notification push is shown", StartApp.waitFor(
                () -> shadowOf(notifications).getAllNotifications().size() > shown, 10000));
    }

    @Test
    public void remoteControl() throws Exception {
        register("fcm-control");
        controlsFetched();
        SecureCommDBManager db = SecureCommDBManager.getInstance(account);

        // A second user, created only on the server, acts as the inviter.
        Users.User inviter = server.users.create("+886955018002");
        long room = 880801;
        // The control's content carries the room id, the inviter and a title; delivering it must
        // add a group with that title to the account's database.
        push.control(me, 11, inviter.name, room, new JSONObject().put("id", room).put("inviter", inviter.name).put("title", "Night shift"));
        deliverLastPush();
        assertTrue("an invite adds the group", StartApp.waitFor(() -> db.getGroupInfoById(room) != null, 15000));
        assertEquals("Night shift", db.getGroupInfoById(room).getTitle());

        // The remote-control id advances even for a control without content, which shows the
        // control was handled before the group is checked to be still there.
        long seen = PreferenceUtil.getInstance().getRemoteControlID(account);
        push.control(me, 12, inviter.name, room, null);   // no content: the code skips it
        deliverLastPush();
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(account) > seen, 15000));
        assertNotNull(db.getGroupInfoById(room));
        // The same control type, now with content holding the room id, must delete the group.
        push.control(me, 12, inviter.name, room, new JSONObject().put("id", room));
        deliverLastPush();
        assertTrue("a removal deletes it", StartApp.waitFor(() -> db.getGroupInfoById(room) == null, 15000));
        assertNull(db.getGroupInfoById(room));
    }

    @Test
    public void domainFailoverAndSpeedTest() throws Exception {
        register("fcm-failover");
        controlsFetched();
        String dead;
        // Binding port 0 gets a free port, and the socket closes when the try block ends, so
        // nothing listens at that address afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = "https://localhost:" + closed.getLocalPort();
        }
        // Writes the dead address into the first account-system entry and selects link 0, so the
        // app's next request goes there.
        ServerConstant.serverAccountSystem[0][0] = dead;       // the app's first address goes down while in use
        ServerConstant.switchLink(0);

        long seen = PreferenceUtil.getInstance().getRemoteControlID(account);
        push.control(me, 8, me.name, -1, null);
        deliverLastPush();
        // A failed fetch must move SERVER_ACCOUNT_SYSTEM off the dead address.
        assertTrue("a failed request moves the app on", StartApp.waitFor(() -> !ServerConstant.SERVER_ACCOUNT_SYSTEM.equals(dead), 15000));
        boolean reached = false;
        // Sends up to four fresh controls with a 5-second wait each, since a fetch soon after the
        // switch may still fail; the loop stops once the remote-control id passes the value seen
        // before.
        for (int attempt = 0; attempt < 4 && !reached; attempt++) {   // other requests' failures move it on too
            push.control(me, 8, me.name, -1, null);
            deliverLastPush();
            reached = StartApp.waitFor(() -> PreferenceUtil.getInstance().getRemoteControlID(account) > seen, 5000);
        }
        assertTrue("a later fetch reaches a live address", reached);

        // A zero timestamp makes the last speed test look long past, and link 0 points at the dead
        // address again.
        PreferenceUtil.getInstance().setSpeedTestTimeStamp(account, 0);   // the last speed test is long past
        ServerConstant.switchLink(0);
        int tests = server.count(0, "/user_service/v4/file/test");
        // Building the main screen runs its start-up, which must run the speed test here: a
        // positive timestamp, more file-test requests and a fetched test.txt show it ran.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("the speed test picks a live address", StartApp.waitFor(
                () -> PreferenceUtil.getInstance().getSpeedTestTimeStamp(account) > 0, 20000));
        assertTrue(server.count(0, "/user_service/v4/file/test") > tests);
        assertTrue(server.count(0, "/file/test.txt") > 0);
    }

    @Test
    public void notificationSettings() throws Exception {
        register("fcm-settings");
        controlsFetched();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        SecureCommDBManager db = SecureCommDBManager.getInstance(account);
        Users.User inviter = server.users.create("+886955018003");
        // Built without an intent; the switches and frames are driven directly.
        NotificationActivity settings = Robolectric.buildActivity(NotificationActivity.class).setup().get();

        ((CompoundButton) settings.findViewById(R.id.switchShowNotify)).setChecked(false);   // notifications off
        // Turning notifications off hides the sound settings frame at once, with no wait.
        assertEquals(View.GONE, settings.findViewById(R.id.soundBaseFrame).getVisibility());
        int shown = shadowOf(notifications).getAllNotifications().size();
        push.control(me, 11, inviter.name, 880901, new JSONObject().put("id", 880901).put("inviter", inviter.name).put("title", "Quiet room"));
        deliverLastPush();
        assertTrue(StartApp.waitFor(() -> db.getGroupInfoById(880901) != null, 15000));
        // The invite must still add the group; the one-second pause gives a late notification time
        // to appear before the count is compared.
        StartApp.waitFor(() -> false, 1000);
        assertEquals("no notification while they are off", shown, shadowOf(notifications).getAllNotifications().size());

        ((CompoundButton) settings.findViewById(R.id.switchShowNotify)).setChecked(true);
        // Turning notifications back on shows the sound frame again, and the next invite must be
        // notified.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.soundBaseFrame).getVisibility());
        push.control(me, 11, inviter.name, 880902, new JSONObject().put("id", 880902).put("inviter", inviter.name).put("title", "Loud room"));
        deliverLastPush();
        assertTrue("the invite is notified", StartApp.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > shown, 15000));
        Notification invite = shadowOf(notifications).getAllNotifications().get(shadowOf(notifications).getAllNotifications().size() - 1);
        // The newest notification's text must contain the inviter's account name.
        assertTrue(String.valueOf(invite.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(inviter.name));

        settings.findViewById(R.id.frameMode3).performClick();       // preview: the third mode
        // The third preview mode is stored as 2, so the modes count from 0, and the current-mode
        // label shows the mode-3 string.
        assertEquals(2, PreferenceUtil.getInstance().getNotifyMode(account));
        assertEquals(settings.getString(R.string.msg_notify_preview_mode_3),
                ((TextView) settings.findViewById(R.id.textCurrentMode)).getText().toString());
    }

    /** Settings → Notifications → "Tone 3": the message channel sounds that tone, one of the app's raw sounds. */
    @Test
    public void pickTone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        // Idles the main looper so the settings tab is on screen before notifyFrame is looked up.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.notifyFrame).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationActivity settings = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        settings.findViewById(R.id.frameTone3).performClick();

        // The third tone is stored as index 2, and the message channel read next has the id formed
        // from the last channel id plus the message-channel suffix.
        assertEquals(2, PreferenceUtil.getInstance().getPushTone());
        NotificationChannel channel = ((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(PreferenceUtil.getInstance().getLastChannelID() + NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE);
        Uri sound = channel.getSound();
        // The channel's sound URI must name the raw resource given by notify_tone_3.
        assertEquals("android.resource://" + settings.getPackageName() + "/raw/" + settings.getString(R.string.notify_tone_3),
                sound.toString());
        // getIdentifier returns 0 when no resource has that name, so a non-zero id and a stream
        // with bytes available show the tone file is packaged.
        int tone = settings.getResources().getIdentifier(sound.getLastPathSegment(), "raw", settings.getPackageName());
        assertTrue("no raw resource " + sound, tone != 0);
        assertTrue(settings.getResources().openRawResource(tone).available() > 0);
    }

    /** Settings → Notifications: notifications turned off there stay off on the next visit, with no sound row. */
    @Test
    public void notificationsOffOnReopening() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.notifyFrame).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationActivity settings = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        // A click turns the switch off from its starting state, and the stored enable flag must
        // then be false.
        settings.findViewById(R.id.switchShowNotify).performClick();
        assertEquals(false, PreferenceUtil.getInstance().getEnablePush(account));

        // Reopens the settings screen through the same frame on the main screen, so the new
        // activity must start from the stored flag.
        main.findViewById(R.id.notifyFrame).performClick();
        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(false, ((CompoundButton) again.findViewById(R.id.switchShowNotify)).isChecked());
        assertEquals("no sound row while notifications are off", View.GONE,
                again.findViewById(R.id.soundBaseFrame).getVisibility());
    }
}
