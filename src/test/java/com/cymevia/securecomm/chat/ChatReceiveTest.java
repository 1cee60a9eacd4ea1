/*
 * Checks the receiving path and the sequence-id bookkeeping. The first case has a peer send a
 * message of an unknown type and then two texts. Once two messages and a notification exist, it
 * waits one more second so extra messages or notifications would show up. It then checks the
 * stored texts, the single notification, the chat-key request the app sent for the sender, and the
 * saved topic sequence id. The second case checks that a reset makes finishJob keep the sequence
 * id already saved.
 */
package com.cymevia.securecomm.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages another account sends arrive through the live channel, are fetched by sequence id, decrypted
 *  with the chat key it announced, stored and notified; a message of a type the app does not know is dropped. */
@RunWith(RobolectricTestRunner.class)
public class ChatReceiveTest {

    @Test
    public void receivesDecryptsStoresAndNotifies() throws Exception {
        Users.User me = Chat.signedIn("0911350001", "Alice");
        ChatPeer bob = new ChatPeer("0911350002", "Bob");
        // The unknown type goes first; the exact texts assert below shows it was not stored and
        // did not stop the two texts after it.
        bob.send(me.name, 9999, MqttMessageUtil.createJsonMessage("from a newer app"));
        bob.sendText(me.name, "hello Alice");
        bob.sendText(me.name, "second line");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() >= 2
                && !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        // An idle second after the wait, so a late extra message or notification would be caught
        // by the exact counts below.
        StartApp.waitFor(() -> false, 1000);

        assertEquals("[{\"msg\":\"hello Alice\"}, {\"msg\":\"second line\"}]", Chat.texts(me, bob.user.name).toString());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Two texts from one sender leave a single notification, titled with the sender and
        // showing the latest text.
        assertEquals(1, shown.size());
        assertEquals("Bob", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second line", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The request path carries the account's id, and the query names the sender the key is
        // fetched for.
        assertTrue(StandInServer.get().received.stream().anyMatch(r -> r.contains("/letstalk/user/" + me.id
                + "/chatkey?target=" + bob.user.name)));
        // Highest sequence id in the account's stream on StandInServer; getAsLong throws on an
        // empty stream.
        long last = StandInServer.get().area(server.MessagesArea.class).stream(me.id).stream()
                .mapToLong(m -> m.sequenceId).max().getAsLong();
        assertEquals("the stream is read up to its last sequence id", last,
                PreferenceUtil.getInstance().getLocalTopicSequenceId(me.name, "user/" + me.name + "/MessageBox"));
    }

    /** The sequence id reset drops an id set since the last save, so the next save keeps the stored one. */
    @Test
    public void resetSequenceIdDropsTheUnsavedId() throws Exception {
        Users.User me = Chat.signedIn("0911350003", "Alice");
        // Gives sign-in work a second to run before the saved id is read.
        StartApp.waitFor(() -> false, 1000);
        long stored = PreferenceUtil.getInstance().getCurrentSequenceId(me.name);
        HaveNewMessageHandler handler = HaveNewMessageHandler.getInstance(me.name);
        // Sets an id that differs from the saved one but is not saved: with 40 stored the handler
        // holds 140. After the reset, finishJob must leave 40 in preferences.
        handler.setCurrentSequenceId(stored + 100);
        HaveNewMessageHandler.resetSequenceId();
        handler.finishJob();
        assertEquals(stored, PreferenceUtil.getInstance().getCurrentSequenceId(me.name));
    }
}
