/*
 * Robolectric tests that drive the app's group-related screens (notice inbox, chat-history export,
 * daily summary, anonymous room) and check views, started intents and the requests StandInServer
 * records. Each test first calls signIn with its own digit, which fills the shared alice, bob and
 * db fields. It then seeds Alice's local database directly through SecureCommDBManager, or has Bob
 * open a room via joinedRoom, before building activities. Robolectric does not launch started
 * activities, so a test reads each started intent and, where the next screen matters, builds that
 * activity from it itself.
 */
package com.cymevia.securecomm.ui2.groups;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.KanbanBoardActivity;
import com.cymevia.securecomm.ui2.view.KanbanCardEditActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.NotificationMessageActivity;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui2.progressPage.ProgressPageActivity;
import com.cymevia.securecomm.ui2.progressPage.ProgressPageFeature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.GroupsArea;
import server.LiveChannel;
import server.StandInServer;
import server.Users;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs run through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupExtrasTest {

    /**
     * Null until signIn runs; every test calls signIn before using them, and a different digit per
     * test gives each test its own pair of accounts.
     */
    private Users.User alice, bob;
    private SecureCommDBManager db;

    /** Signs in as Alice (phone 20255566<n>1) with Bob (…<n>2) as her contact. */
    private void signIn(int n) throws Exception {
        // The digit goes between the fixed prefix and the role digit, e.g. n = 2 gives Alice
        // "2025556621" and Bob "2025556622".
        alice = SignIn.signIn("20255566" + n + "1", "Alice");
        bob = StandInServer.get().users.create("20255566" + n + "2");
        // The store is keyed by Alice's name, so all seeding below lands in her local data, the
        // data the screens read.
        db = SecureCommDBManager.getInstance(alice.name);
        // Registers Bob locally under the display name "Bob", the text the inbox, export and
        // speaker checks look for.
        db.addContact(bob.name, "Bob", "", bob.id, false, true);
    }

    /**
     * RecyclerView only creates holders for positions it has laid out, so the list is measured
     * with unspecified specs and laid out in a fixed 1000 x 4000 box first; a position outside
     * that box gives a null holder and this call throws.
     */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A room Bob opens with Alice in it, once the app has stored it (the live channel brings the app's fetch). */
    static long joinedRoom(Users.User alice, Users.User bob, String title) throws Exception {
        // The room is created on the server side by Bob with Alice as member; her membership's
        // relation field is set before the app fetches it.
        GroupsArea.Room room = StandInServer.get().area(GroupsArea.class).open(bob, title, alice);
        room.members.get(alice.id).relation = 1;
        SecureCommDBManager db = SecureCommDBManager.getInstance(alice.name);
        boolean stored = false;
        // Up to 12 announces, each followed by a wait of up to 5 s for the room to appear locally,
        // so about a minute at worst; the announce is repeated in case one does not lead to the
        // room being stored.
        for (int i = 0; i < 12 && !stored; i++) {
            LiveChannel.get().announce(alice.id, "chatroom", room.id);
            stored = StartApp.waitFor(() -> db.getGroupInfoById(room.id) != null, 5000);
        }
        assertTrue(title + " stored", stored);
        // The server's room id is also the local group key, as the getGroupInfoById lookups show.
        return room.id;
    }

    /** The group room opened as the app opens it. Robolectric binds every service with a null binder; a device
     *  without Chrome refuses the room's bind to custom tabs. */
    static GroupChatRoomActivity openGroupRoom(long room) {
        // Must run before the activity is built, since the bind the room makes happens during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // setup() takes the activity through create, start and resume; the room id travels as a
        // long under KEY_GROUP_INFO.
        return Robolectric.buildActivity(GroupChatRoomActivity.class, new Intent().putExtra("KEY_GROUP_INFO", room)).setup().get();
    }

    /** The chat tab's bell opens the last 21 days' notices; a mention opens its chat, a kanban notice its card. */
    @Test
    public void notificationInbox() throws Exception {
        signIn(0);
        long now = SyncTimeUtil.getTime();
        // Bob's message gets id 7001 (the second-to-last argument), which the first notice below
        // points at; it expires a day from now.
        db.saveTextMessage(1L, 1, 1, -1L, bob.name, "Lunch at noon?", now, 0, "", 0, false, now, now + 86400000L,
                1, 0, now, 7001L, "", 0);
        // The notice the inbox shows as a mention, one second old.
        db.saveNotificationMessage(bob.name, 0, 7001L, 0, now - 1000, "");
        db.saveNotificationMessage(bob.name, 0, 7999L, 0, now - 2000, "");  // its message is gone: dropped
        db.saveNotificationMessage(bob.name, 0, 7000L, 0, now - 22 * 86400000L, ""); // older than 21 days
        // The notice with type 905 carries a JSON payload naming room, board 3 and card 9; it is
        // the newest, stamped now.
        db.saveNotificationMessage(bob.name, 0, 7002L, 905, now, new JSONObject().put("roomId", alice.name + "-" + bob.name)
                .put("kanbanId", 3).put("cardId", 9).put("cardTitle", "Book the hall").toString());

        MainActivity main = MainActivity.getInstance();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notification));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationMessageActivity.class.getName(), opened.getComponent().getClassName());
        // The inbox is built from the intent the bell started.
        NotificationMessageActivity inbox = Robolectric.buildActivity(NotificationMessageActivity.class, opened).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        // Two of the four notices remain: 7999 has no message and 7000 is 22 days old.
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the card notice (time now) and row 1 the mention (now - 1000), so the list is
        // newest first.
        String card = ((TextView) row(list, 0).findViewById(R.id.textMessage)).getText().toString();
        String mention = ((TextView) row(list, 1).findViewById(R.id.textMessage)).getText().toString();
        assertTrue(card, card.contains("Book the hall"));
        assertTrue(mention, mention.contains("Bob") && mention.contains("Lunch at noon?"));
        // The database call returns three of the four saved notices, while the screen shows two.
        assertEquals(3, db.getNotificationMessageList(0).size());

        // Each getNextStartedActivity consumes one intent, so the mention is clicked and checked
        // before the card.
        assertTrue(row(list, 1).performClick());
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(DefaultChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Lunch at noon?", ((ChatMessage) chat.getParcelableExtra("KEY_CHAT_MESSAGE")).getMsg());
        assertTrue(row(list, 0).performClick());
        Intent kanban = shadowOf(inbox).getNextStartedActivity();
        assertEquals(KanbanCardEditActivity.class.getName(), kanban.getComponent().getClassName());
        long aliceId = PreferenceUtil.getInstance().getAccountId(alice.name);
        // The expected room is the lower account id, a dash, then the higher one, e.g. ids 5 and 3
        // give "3-5", not the name-based roomId put in the JSON.
        assertEquals(Math.min(aliceId, bob.id) + "-" + Math.max(aliceId, bob.id),
                kanban.getStringExtra(KanbanBoardActivity.PARAM_ROOM_ID));
        assertEquals(9L, kanban.getLongExtra(KanbanCardEditActivity.PARAM_CARD_ID, 0));
        assertEquals(1, db.getNotificationMessageCount(0)); // only the old one is still unread
    }

    /** A group's chat history between two server times is written to a text file and offered to share. */
    @Test
    public void exportChatHistory() throws Exception {
        signIn(1);
        long climbers = joinedRoom(alice, bob, "Climbers");
        // Messages are stamped hourAgo + 0, + 1 and + 2 minutes.
        long hourAgo = System.currentTimeMillis() - 3600000L;
        String[][] said = {{bob.name, "Old news"}, {bob.name, "Rope at nine"}, {alice.name, "See you there"}};
        for (int i = 0; i < said.length; i++) {
            // Message ids run 52100 to 52102; send, server and local times are all the same stamp.
            db.saveGroupMessage(climbers, 0, i, said[i][0], "", MqttMessageUtil.createJsonMessage(said[i][1]), 6, -1L, "",
                    hourAgo + i * 60000L, false, 0, hourAgo + i * 60000L, hourAgo + 86400000L, 1, 0, hourAgo + i * 60000L, 52100L + i, "", 0, 0);
        }
        // The window runs from hourAgo + 60000 to hourAgo + 120000, so "Rope at nine" (+60000) and
        // "See you there" (+120000) fall inside and "Old news" (+0) does not, which the "2 / 2"
        // status confirms for both ends. "g" prefixes the group id in the room data.
        Intent export = new Intent().putExtra(ProgressPageActivity.EXTRA_CURRENT_FEATURE, ProgressPageFeature.ExportChatHistory)
                .putExtra("PARAM_ROOM_DATA", "g" + climbers).putExtra(ProgressPageActivity.EXTRA_MIN_SERVER_TIME, hourAgo + 60000L)
                .putExtra(ProgressPageActivity.EXTRA_MAX_SERVER_TIME, hourAgo + 120000L);
        ProgressPageActivity page = Robolectric.buildActivity(ProgressPageActivity.class, export).setup().get();
        // The page finishes itself once the export ends; up to 15 s is allowed.
        assertTrue("export done", StartApp.waitFor(page::isFinishing, 15000));
        assertEquals("2 / 2", ((TextView) page.findViewById(R.id.progressStatus)).getText().toString());
        assertEquals("100%", ((TextView) page.findViewById(R.id.progressPercentage)).getText().toString());
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // Intents are discarded until the chooser; a null ends the loop and fails the next
        // assertion.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(page).getNextStartedActivity(); // the start's permission request comes first
        }
        assertNotNull("share offered", chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        java.io.File file = null;
        // The loop leaves file as the last entry listed in the app's temp directory; with a single
        // export there, that is the export.
        for (java.io.File f : page.getDir("temp", 0).listFiles()) file = f;
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The expected line is formatted from the same string resource the app uses, with trim()
        // so surrounding spacing does not matter.
        assertTrue(text, text.contains("Climbers") && text.contains(page.getString(R.string.download_chat_history_text, "", "Bob", "Rope at nine").trim()) && text.contains("See you there"));
        assertTrue(text, !text.contains("Old news"));
        assertEquals("text/*", share.getType());

        // an unknown room starts no export: the page keeps its first state
        ProgressPageActivity none = Robolectric.buildActivity(ProgressPageActivity.class,
                new Intent(export).putExtra("PARAM_ROOM_DATA", "g" + (climbers + 999))).setup().get();
        // Room id + 999 is not stored locally; a condition that is never true turns waitFor into a
        // plain one-second pause.
        StartApp.waitFor(() -> false, 1000);
        // peek leaves the intent queued; either nothing was started or what was started is not a
        // chooser.
        Intent next = shadowOf(none).peekNextStartedActivity();
        assertTrue(!none.isFinishing() && (next == null || !Intent.ACTION_CHOOSER.equals(next.getAction())));
    }

    /** The Me tab's summary shows one card per group that talked on the picked day, newest first, each message's
     *  time and text inside its card; a touch on a card opens that day's messages, and from there the room. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void summaryByDate() throws Exception {
        signIn(2);
        // getStartTime minus a day plus an hour, which the test treats as one hour into yesterday;
        // the three messages then sit at +0, +1 and +2 minutes from that point.
        long yesterday = com.cymevia.securecomm.ui.util.ConstantUtil.getStartTime().getTime() - 86400000L + 3600000L;
        long hikers = joinedRoom(alice, bob, "Hikers"), cooks = joinedRoom(alice, bob, "Cooks");
        String[] said = {"Trail is dry", "Start at eight", "Soup tonight"};
        for (int i = 0; i < said.length; i++) {
            // Messages 0 and 1 go to Hikers, message 2 to Cooks.
            long group = i < 2 ? hikers : cooks;
            long time = yesterday + i * 60000L;
            db.saveGroupMessage(group, 0, i, bob.name, "", MqttMessageUtil.createJsonMessage(said[i]), 6, -1L, "",
                    time, false, 0, time, time + 7 * 86400000L, 1, 0, time, 50100L + i, "", 0, 0);
        }
        MainActivity main = MainActivity.getInstance();
        // The Me tab and then its summary tab are opened, each followed by a wait, because their
        // views appear only after the fragments load.
        main.findViewById(R.id.navigation_me).performClick();
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.meSummaryTabLayout) != null, 5000));
        main.findViewById(R.id.meSummaryTabLayout).performClick();
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.dateSixLayout) != null, 5000));

        main.findViewById(R.id.dateSixLayout).performClick();  // yesterday
        View summary = com.cymevia.securecomm.ui2.view.SummaryFragment.getInstance().getView();
        RecyclerView cards = summary.findViewById(R.id.chatMessageRecyclerView);
        // Waits up to 10 s for exactly two cards, one per group, with the list visible.
        assertTrue("cards shown", StartApp.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2
                && cards.getVisibility() == View.VISIBLE, 10000));
        // Runs pending main-thread work such as the layout pass before child views are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Cooks' only message (+2 min) is newer than Hikers' (+0, +1), so Hikers is at position 1
        // when the newest is first.
        View hikersCard = cards.findViewHolderForAdapterPosition(1).itemView;
        ListView lines = hikersCard.findViewById(R.id.chatMsgListView);
        // Each of Hikers' two lines must show its time and text unclipped and at least one text
        // line tall; the fixed screen qualifiers and native graphics give real sizes.
        for (int i = 0; i < 2; i++) {
            for (int id : new int[]{R.id.summaryTimeTxt, R.id.summaryMsgTxt}) {
                TextView line = lines.getChildAt(i).findViewById(id);
                Rect shown = new Rect();
                assertTrue(line.getText() + ": " + shown + " of its " + line.getHeight() + " px shown, a line is " + line.getLineHeight(),
                        line.getGlobalVisibleRect(shown) && shown.height() == line.getHeight() && shown.height() >= line.getLineHeight());
            }
        }
        assertEquals(said[1], ((TextView) lines.getChildAt(1).findViewById(R.id.summaryMsgTxt)).getText().toString());

        KanbanTest.tap(hikersCard);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The detail shows as a dialog, so it is fetched through ShadowDialog rather than as a
        // started activity.
        android.app.Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue("the card's detail opens", detail != null && detail.isShowing());
        RecyclerView day = detail.findViewById(R.id.chatMessageDetailRecyclerView);
        assertTrue("it lists the day's messages", day.getHeight() > 0 && day.getChildCount() == 2 && ((TextView) day.getChildAt(1)
                .findViewById(R.id.chatMessageTextView)).getText().toString().equals(said[1]));
        // StartApp.started returns the intent that started GroupChatRoomActivity, whose room id
        // must be Hikers'.
        KanbanTest.tap(detail.findViewById(R.id.goChatRoomBtn));
        assertEquals(hikers, StartApp.started(main, GroupChatRoomActivity.class).getLongExtra("KEY_GROUP_INFO", 0));
        // The card order is checked again by title, through row(), which lays the list out before
        // reading.
        assertEquals("Cooks", ((TextView) row(cards, 0).findViewById(R.id.summarySendToTxt)).getText().toString());
        assertEquals("Hikers", ((TextView) row(cards, 1).findViewById(R.id.summarySendToTxt)).getText().toString());

        main.findViewById(R.id.dateFiveLayout).performClick();  // two days ago: nothing was said
        assertTrue("no data", StartApp.waitFor(() -> summary.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE, 10000));
        // yesterday - 3600000 is the start of the picked day; the two groups' summary queries
        // together return all three messages.
        assertEquals(3, db.getSummaryGroupMessages(db.getGroupInfoById(hikers), yesterday - 3600000L).size()
                + db.getSummaryGroupMessages(db.getGroupInfoById(cooks), yesterday - 3600000L).size());
    }

    /** An anonymous room opened by its group id shows the room's speaker (its creator, then an admin) from the stand-in. */
    @Test
    public void anonymousRoomSpeaker() throws Exception {
        signIn(3);
        long room = joinedRoom(alice, bob, "Whispers");
        // The room's record on the server side, edited in place so the app's next fetch sees the
        // change.
        GroupsArea.Room whispers = StandInServer.get().area(GroupsArea.class).rooms.get(room);
        whispers.members.get(alice.id).position = GroupsArea.ADMIN;  // speakers: Bob (creator), then Alice
        // The same custom-tabs unbind as openGroupRoom, done before the activity is built.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .declareActionUnbindable(androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        com.cymevia.securecomm.ui2.view.AnonymousRoomActivity anon = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.AnonymousRoomActivity.class,
                new Intent().putExtra("KEY_GROUP_INFO", room)).setup().get();
        // Waits up to 15 s for the speaker bar to be visible and name Bob.
        assertTrue("speaker shown", StartApp.waitFor(() -> anon.findViewById(R.id.speakerLayout).getVisibility() == View.VISIBLE
                && ((TextView) anon.findViewById(R.id.textSpeaker)).getText().toString().equals("Bob"), 15000));
        // The speaker request names the room by id but the user by name, which the request log
        // must show.
        assertTrue(StandInServer.get().received.stream()
                .anyMatch(r -> r.startsWith("GET ") && r.endsWith("/letstalk/chatroom/speaker?room=" + room + "&user=" + alice.name)));

        // its management screen (as an admin): members may now invite by link or QR code
        com.cymevia.securecomm.ui2.view.AnonGroupManagementActivity manage = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.AnonGroupManagementActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + room)).setup().get();
        // The switch is read only after the admin-level request has gone out and half a second has
        // passed, so it reflects the server's answer.
        android.widget.Switch invite = manage.findViewById(R.id.switchInviteByLinkOrQRCode);
        // This request is addressed by Alice's account id, unlike the speaker request.
        assertTrue(StartApp.waitFor(() -> StandInServer.get().received.stream()
                .anyMatch(r -> r.startsWith("GET ") && r.contains("/chatroom/" + alice.id + "/" + room + "/adminlevel")), 10000));
        StartApp.waitFor(() -> false, 500);
        // The switch starts unchecked and a click must be accepted.
        assertTrue(!invite.isChecked());
        assertTrue(invite.performClick());
        // Both the server's room record and the local group must reach admin level 16 within 10 s.
        assertTrue("invite allowed", StartApp.waitFor(() -> whispers.adminLevel == 16
                && db.getGroupInfoById(room).getAdminLevel() == 16, 10000));
        assertTrue(invite.isChecked());

        // no extras: no room to show, the screen closes
        com.cymevia.securecomm.ui2.view.AnonymousRoomActivity none = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.AnonymousRoomActivity.class).setup().get();
        // With no extras there is no room to show; the main looper is run for 200 ms so the
        // activity can finish itself.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(none.isFinishing());
    }
}
