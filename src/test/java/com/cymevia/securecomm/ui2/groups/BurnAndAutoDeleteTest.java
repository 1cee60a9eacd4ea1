package com.cymevia.securecomm.ui2.groups;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.AutoDeleteSettingActivity;
import com.cymevia.securecomm.ui2.view.BurnMsgSettingActivity;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.GroupsArea;
import server.LiveChannel;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Burn-after-read and auto-delete times set from the app's screens, and the app's sweep that acts on them. */
@RunWith(RobolectricTestRunner.class)
public class BurnAndAutoDeleteTest {

    private static final long MIN = 60000L;

    private Users.User alice, bob;
    private SecureCommDBManager db;

    /** Signs in as Alice (phone 20255540<n>1) with Bob (…<n>2) as her contact. */
    private void signIn(int n) throws Exception {
        alice = SignIn.signIn("20255540" + n + "1", "Alice");
        bob = StandInServer.get().users.create("20255540" + n + "2");
        db = SecureCommDBManager.getInstance(alice.name);
        db.addContact(bob.name, "Bob", "", bob.id, false, true);
    }

    private static void click(View view) {
        assertTrue(view.performClick());
    }

    /** The row's frame, which takes its click. */
    private static View row(RecyclerView list, int position) {
        return GroupExtrasTest.row(list, position).findViewById(R.id.itemFrame);
    }

    /** The view of the room's feature bar that carries this feature. */
    private static View feature(View view, ConstantUtil.ChatroomFeature which) {
        if (view.getTag(R.id.tag_chat_feature) == which) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = feature(((ViewGroup) view).getChildAt(i), which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A text of Bob's in the room, stored as received (server time and global id), sent at the given time. */
    private long bobsText(long room, String text, long at, long globalId) {
        return db.saveGroupMessage(room, 0, globalId, bob.name, "", MqttMessageUtil.createJsonMessage(text), 6, -1L, "",
                at, false, 0, at, 0, 1, 0, at, globalId, "", 0, 0);
    }

    /** Bob's device's own row ids: the app sends each text with its row id, and a receiver takes a second text of
     *  the same sender, time and id for the first one again (two texts sent in one millisecond kept only the first). */
    private static long bobsRowId;

    /** Bob's device sends a text to the room as the app does (group key of the room, payload hash type 6), with its
     *  read-to-delete time (0: none). */
    public static void bobSays(Users.User bob, long roomId, String text, long readToDelete) throws Exception {
        String topic = "chatroom/" + roomId + "/MessageBox";
        SecureKeyUtil keys = SecureKeyUtil.getInstance();
        String hashKey = keys.createHashContentKey(topic, bob.name);
        String[] shuffled = keys.keyShuffle(DataManager.getInstance().getGroupAesKey(roomId), hashKey);
        String content = keys.encryptAESMessage(keys.convertHexStringToByte(shuffled[0]),
                keys.convertHexStringToByte(shuffled[1]), MqttMessageUtil.createJsonMessage(text));
        long now = System.currentTimeMillis();
        SendDataMessagePayload payload = new SendDataMessagePayload(bob.name, "Bob", ++bobsRowId, now, 0, "*", 6, 0L, content,
                hashKey, 0, 0, now, "bob-phone", readToDelete, now + 86400000L);
        StandInServer.get().area(MessagesArea.class).send(bob, topic, 0, payload.toString());
    }

    /** The app's clock (SyncTimeUtil: the device's time less the offset to the servers) moves on by ms. */
    private static void advanceAppClock(long ms) {
        PreferenceUtil.getInstance().setTimeDiff(PreferenceUtil.getInstance().getTimeDiff() - ms);
    }

    /**
     * Room limit: an admin opens the group's settings from its room (at a phone's size its rows are reached by
     * scrolling) → admin settings → auto-delete and sets the room's message
     * survival time (12 h, then 30 min); the stand-in holds it and tells Bob, the app's group holds the send-due time, older
     * messages go at once, and a newer one goes when the room is opened after its time has passed.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roomSurvivalLimit() throws Exception {
        signIn(0);
        long room = GroupExtrasTest.joinedRoom(alice, bob, "Walkers");
        GroupsArea.Room walkers = StandInServer.get().area(GroupsArea.class).rooms.get(room);
        walkers.members.get(alice.id).position = GroupsArea.ADMIN;
        long now = SyncTimeUtil.getTime();
        long old = bobsText(room, "Two hours ago", now - 120 * MIN, 40001L);
        long recent = bobsText(room, "Ten minutes ago", now - 10 * MIN, 40002L);

        GroupChatRoomActivity chat = GroupExtrasTest.openGroupRoom(room);
        click(chat.findViewById(R.id.settingLayout));
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                StartApp.started(chat, ChatroomSettingActivity.class)).setup().get();
        for (int row : new int[] {R.id.membersTitleTxt, R.id.chatWallpaperItem, R.id.frameReport,
                R.id.sendHaveReadNotifySwitch}) {
            LanguageTest.assertReachable(settings.findViewById(row));
        }
        click(settings.findViewById(R.id.frameAdminSettings));
        ActivityController<GroupManagementActivity> managing = Robolectric.buildActivity(GroupManagementActivity.class,
                StartApp.started(settings, GroupManagementActivity.class)).setup();
        GroupManagementActivity management = managing.get();
        // 12 hours keeps both texts; 30 minutes removes the older one
        String[] shown = {"12 " + management.getString(R.string.hour) + management.getString(R.string.plural),
                "30 " + management.getString(R.string.min) + management.getString(R.string.plural)};
        long[] limits = {12 * 60 * MIN, 30 * MIN};
        for (int i = 0; i < 2; i++) {
            click(management.findViewById(R.id.autoDeleteFrame));
            Intent open = StartApp.started(management, AutoDeleteSettingActivity.class);
            assertEquals("ADMIN_SETTING", open.getStringExtra("type"));
            AutoDeleteSettingActivity screen = Robolectric.buildActivity(AutoDeleteSettingActivity.class, open).setup().get();
            int sent = LiveChannel.get().sent.size();
            click(row(screen.findViewById(R.id.listDeleteTime), 2 - i));
            assertTrue(shadowOf(screen).clickMenuItem(R.id.done_action));
            assertTrue("set", StartApp.waitFor(screen::isFinishing, 10000));
            assertEquals(limits[i], walkers.survivalLimit);
            assertTrue("Bob is told", LiveChannel.get().sent.subList(sent, LiveChannel.get().sent.size()).stream()
                    .anyMatch(frame -> frame.startsWith(bob.id + " ") && frame.contains("\"target\":" + room)));
            Intent result = shadowOf(screen).getResultIntent();
            assertEquals(limits[i], result.getLongExtra("messageSurvivalTime", 0));
            assertEquals(limits[i], db.getGroupInfoById(room).getSendDueDate());
            // the management screen takes the result and shows the new time
            shadowOf(management).receiveResult(open, android.app.Activity.RESULT_OK, result);
            managing.pause().resume();
            assertEquals(shown[i], ((android.widget.TextView) management.findViewById(R.id.textCurrentDeleteTime)).getText().toString());
            assertEquals(i == 0, db.getGroupMessageById(old) != null);
        }
        assertNotNull(db.getGroupMessageById(recent));

        // 25 minutes on, the room's opening sweeps the recent message too
        advanceAppClock(25 * MIN);
        GroupExtrasTest.openGroupRoom(room);
        assertTrue("recent message swept", StartApp.waitFor(() -> db.getGroupMessageById(recent) == null, 10000));
    }

    /** Bob's text in the room's stored messages, or null. */
    private static com.cymevia.securecomm.db.data.GroupChatMessage stored(SecureCommDBManager db, long room, String text) {
        for (com.cymevia.securecomm.db.data.GroupChatMessage m : db.getGroupMessageByGroupIdForCalendar(room)) {
            if (m.getMsg().contains(text)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Burn after read: the room's burn button opens the burn time screen; 10 s is picked and the room turns burning
     * on (group's read-to-delete time and switch stored, the input's hint tells it). Bob's burning text is read in the
     * open room, which starts its clock; once 10 s have passed (the app's and the looper's clocks) the room's refresh
     * removes it while Bob's plain text stays. The room opened as an anonymous room turns it off, then its button opens
     * the burn time screen again.
     */
    @Test
    public void burnAfterRead() throws Exception {
        signIn(1);
        long room = GroupExtrasTest.joinedRoom(alice, bob, "Sparks");
        GroupChatRoomActivity chat = GroupExtrasTest.openGroupRoom(room);

        click(feature(chat.getWindow().getDecorView(), ConstantUtil.ChatroomFeature.Burn));
        Intent open = StartApp.started(chat, BurnMsgSettingActivity.class);
        assertEquals("g" + room, open.getStringExtra("PARAM_ROOM_DATA"));
        BurnMsgSettingActivity screen = Robolectric.buildActivity(BurnMsgSettingActivity.class, open).setup().get();
        click(row(screen.findViewById(R.id.listDeleteTime), 2));  // 10 s
        click(screen.findViewById(R.id.btnDone));
        assertTrue(screen.isFinishing());
        assertEquals(10000L, db.getGroupInfoById(room).getRead_to_delete_setting());
        shadowOf(chat).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(db.getGroupInfoById(room).getBurn_msg_switch());
        assertEquals(chat.getString(R.string.msg_place_holder_disappearing_tip_1, "10 " + chat.getString(R.string.sec)
                + chat.getString(R.string.plural)), ((android.widget.EditText) chat.findViewById(R.id.inputMessageEdt)).getHint().toString());

        bobSays(bob, room, "Plain note", 0);
        bobSays(bob, room, "Burn this", 10000L);
        // the room reads what its list lays out: its frames come as the display's clock moves on
        assertTrue("read: burning", StartApp.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            return stored(db, room, "Burn this") != null && stored(db, room, "Burn this").getBurn_time() > 0
                    && stored(db, room, "Plain note") != null;
        }, 15000));
        advanceAppClock(11000L);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("burnt", StartApp.waitFor(() -> stored(db, room, "Burn this") == null, 10000));
        assertNotNull(stored(db, room, "Plain note"));

        // the room opened as an anonymous room: its burn button turns burning off (the time goes back to 0), then
        // opens the burn time screen again
        com.cymevia.securecomm.ui2.view.AnonymousRoomActivity anon = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.AnonymousRoomActivity.class, new Intent().putExtra("KEY_GROUP_INFO", room))
                .setup().get();
        click(feature(anon.getWindow().getDecorView(), ConstantUtil.ChatroomFeature.Burn));
        assertEquals(0L, db.getGroupInfoById(room).getRead_to_delete_setting());
        assertTrue(!db.getGroupInfoById(room).getBurn_msg_switch());
        click(feature(anon.getWindow().getDecorView(), ConstantUtil.ChatroomFeature.Burn));
        assertEquals("g" + room, StartApp.started(anon, BurnMsgSettingActivity.class).getStringExtra("PARAM_ROOM_DATA"));
    }
    /**
     * One-to-one and account-wide: Bob's room's burn button opens the burn time screen (30 s stored on Bob's
     * contact); the room's settings open the auto-delete screen for Bob, where a custom time of zero is refused with the
     * screen's own text and 5 min is then stored on Bob's contact, removing the older of two texts; Settings → Chat
     * opens it for the whole account, where 1 hour is stored in the preferences. The app's next start sweeps the
     * newer text once its 5 min have passed.
     */
    @Test
    public void oneToOneAndAccountAutoDelete() throws Exception {
        signIn(2);
        assertTrue("burn read time on", ConstantUtil.ENABLE_BURN_READ_TIME);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        ActivityController<com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity> chatting = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity.class,
                new Intent().putExtra("KEY_CONTACT", db.getContactByAccountName(bob.name))).setup();
        com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity chat = chatting.get();

        click(feature(chat.getWindow().getDecorView(), ConstantUtil.ChatroomFeature.Burn));
        Intent burn = StartApp.started(chat, BurnMsgSettingActivity.class);
        BurnMsgSettingActivity burnScreen = Robolectric.buildActivity(BurnMsgSettingActivity.class, burn).setup().get();
        click(row(burnScreen.findViewById(R.id.listDeleteTime), 3));  // 30 s
        click(burnScreen.findViewById(R.id.btnDone));
        shadowOf(chat).receiveResult(burn, shadowOf(burnScreen).getResultCode(), shadowOf(burnScreen).getResultIntent());
        assertEquals(30000L, db.getContactByAccountName(bob.name).getRead_to_delete_millisecond());

        long room = db.getChatRoomIdByAccountName(bob.name);
        long now = SyncTimeUtil.getTime();
        long old = db.saveTextMessage(room, 0, 1, -1L, bob.name, MqttMessageUtil.createJsonMessage("Ten minutes ago"), now - 10 * MIN, 1, "", 0, false,
                now - 10 * MIN, 0, 1, 0, now - 10 * MIN, 40101L, "", 0);
        long recent = db.saveTextMessage(room, 0, 1, -1L, bob.name, MqttMessageUtil.createJsonMessage("Two minutes ago"), now - 2 * MIN, 2, "", 0, false,
                now - 2 * MIN, 0, 1, 0, now - 2 * MIN, 40102L, "", 0);
        click(chat.findViewById(R.id.btnTopFunction));
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                StartApp.started(chat, ChatroomSettingActivity.class)).setup().get();
        click(settings.findViewById(R.id.autoDeleteFrame));
        Intent open = StartApp.started(settings, AutoDeleteSettingActivity.class);
        assertEquals("c" + bob.name, open.getStringExtra("PARAM_ROOM_DATA"));
        AutoDeleteSettingActivity screen = Robolectric.buildActivity(AutoDeleteSettingActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.listDeleteTime);
        click(row(list, list.getAdapter().getItemCount() - 1));  // custom: the pickers stand at 0 d 0 h 0 min
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.auto_destruction_msg),
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(
                        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0L, db.getContactByAccountName(bob.name).getMsgDeleteMillisecond());
        click(row(list, 1));  // 5 min
        assertTrue(shadowOf(screen).clickMenuItem(R.id.done_action));
        assertTrue("set", StartApp.waitFor(screen::isFinishing, 10000));
        assertEquals(5 * MIN, db.getContactByAccountName(bob.name).getMsgDeleteMillisecond());
        assertTrue("older text removed", db.getMessageById(old) == null);
        assertNotNull(db.getMessageById(recent));

        com.cymevia.securecomm.ui2.view.ChatSettingActivity chatSettings = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.ChatSettingActivity.class, new Intent()).setup().get();
        click(chatSettings.findViewById(R.id.autoDeleteFrame));
        AutoDeleteSettingActivity all = Robolectric.buildActivity(AutoDeleteSettingActivity.class,
                StartApp.started(chatSettings, AutoDeleteSettingActivity.class)).setup().get();
        click(row(all.findViewById(R.id.listDeleteTime), 3));  // 1 hour
        assertTrue(shadowOf(all).clickMenuItem(R.id.done_action));
        assertTrue("set", StartApp.waitFor(all::isFinishing, 10000));
        assertEquals(60 * MIN, PreferenceUtil.getInstance().getMsgDeleteMillisecond(alice.name));
        assertNotNull("Bob's own time holds", db.getMessageById(recent));

        // 4 minutes on, the app's start (InitialActivity) sweeps Bob's recent text too
        advanceAppClock(4 * MIN);
        StartApp.launchAndRoute(Robolectric.buildActivity(com.cymevia.securecomm.ui2.view.InitialActivity.class).setup(), 10000);
        assertTrue("swept at the start", StartApp.waitFor(() -> db.getMessageById(recent) == null, 10000));
    }
    /**
     * Keep time of a room post: the post screen's keep row opens the day-time screen; a custom time of 2 days 3 hours
     * from its pickers comes back and shows, a preset (1 day) replaces it, and the post goes with that keep time.
     */
    @Test
    public void postKeepTime() throws Exception {
        signIn(3);
        long room = GroupExtrasTest.joinedRoom(alice, bob, "Readers");
        com.cymevia.securecomm.ui2.view.CreatePostActivity post = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.CreatePostActivity.class, new Intent().putExtra("EXTRA_ROOM_ID",
                        String.valueOf(room)).putExtra("EXTRA_POST_TARGET", "Readers")).setup().get();
        android.widget.TextView keep = post.findViewById(R.id.textKeepPostsTime);
        long[] picked = {(2 * 24 + 3) * 60 * MIN, 24 * 60 * MIN};
        for (long time : picked) {
            click(post.findViewById(R.id.keepPostsLayout));
            Intent open = StartApp.started(post, com.cymevia.securecomm.ui2.view.ChooseDayTimeActivity.class);
            com.cymevia.securecomm.ui2.view.ChooseDayTimeActivity screen = Robolectric.buildActivity(
                    com.cymevia.securecomm.ui2.view.ChooseDayTimeActivity.class, open).setup().get();
            RecyclerView list = screen.findViewById(R.id.listDayTime);
            if (time == picked[0]) {
                click(row(list, list.getAdapter().getItemCount() - 1));  // custom
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                ((android.widget.NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(2);
                ((android.widget.NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(3);
                click(dialog.findViewById(android.R.id.button1));
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            } else {
                click(row(list, 5));  // 1 day
                assertTrue(shadowOf(screen).clickMenuItem(R.id.done_action));
            }
            assertTrue(screen.isFinishing());
            assertEquals(time, shadowOf(screen).getResultIntent().getLongExtra("PARAM_CURRENT_CHOOSE_TIME", 0));
            shadowOf(post).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals(com.cymevia.securecomm.ui2.view.util.Tools.getCurrentTimeName(post, time), keep.getText().toString());
        }
        ((android.widget.EditText) post.findViewById(R.id.contentCreatePost)).setText("Chapter three by Friday");
        server.PostsArea notes = StandInServer.get().area(server.PostsArea.class);
        shadowOf(post).clickMenuItem(R.id.publish_action);
        assertTrue("posted", StartApp.waitFor(() -> !notes.notes.isEmpty(), 15000));
        server.PostsArea.Note note = notes.notes.values().iterator().next();
        assertEquals(24 * 60 * MIN, note.expireTime - note.createTime);
    }
    /**
     * The room limit's rules: set by another admin, it reaches a member through the live channel and the room's data
     * (send-due time stored, messages past it removed); a limit under 30 min from the servers is not taken; a plain
     * member's own setting is refused by the servers (31) and the screen says so and stays.
     */
    @Test
    public void roomLimitRules() throws Exception {
        signIn(4);
        // the main screen's start-up pass asks for all rooms, and stores a limit from that list without re-dating or
        // sweeping: it is over before the limit below is set
        SignIn.startUpChecked(alice);
        long room = GroupExtrasTest.joinedRoom(alice, bob, "Rowers");
        GroupsArea.Room rowers = StandInServer.get().area(GroupsArea.class).rooms.get(room);
        long now = SyncTimeUtil.getTime();
        long old = bobsText(room, "Two hours ago", now - 120 * MIN, 40201L);
        long recent = bobsText(room, "Ten minutes ago", now - 10 * MIN, 40202L);

        rowers.survivalLimit = 60 * MIN;  // Bob, the creator, sets 1 hour
        LiveChannel.get().announce(alice.id, "chatroom", room);
        assertTrue("limit taken", StartApp.waitFor(() -> db.getGroupInfoById(room).getSendDueDate() == 60 * MIN
                && db.getGroupMessageById(old) == null, 15000));
        assertNotNull(db.getGroupMessageById(recent));

        rowers.survivalLimit = 5 * MIN;
        int asked = StandInServer.get().received.size();
        LiveChannel.get().announce(alice.id, "chatroom", room);
        assertTrue(StartApp.waitFor(() -> StandInServer.get().count(asked, "room=" + room) > 0, 15000));
        StartApp.waitFor(() -> false, 1000);
        assertEquals(60 * MIN, db.getGroupInfoById(room).getSendDueDate());
        assertNotNull(db.getGroupMessageById(recent));

        AutoDeleteSettingActivity screen = Robolectric.buildActivity(AutoDeleteSettingActivity.class, new Intent()
                .putExtra("PARAM_ROOM_DATA", "g" + room).putExtra("type", "ADMIN_SETTING")).setup().get();
        click(row(screen.findViewById(R.id.listDeleteTime), 2));  // 12 hours
        assertTrue(shadowOf(screen).clickMenuItem(R.id.done_action));
        String refused = screen.getString(R.string.info_service_error) + "(31)";
        assertTrue("refused", StartApp.waitFor(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(!screen.isFinishing());
        assertEquals(5 * MIN, rowers.survivalLimit);
        assertEquals(60 * MIN, db.getGroupInfoById(room).getSendDueDate());
    }
}
