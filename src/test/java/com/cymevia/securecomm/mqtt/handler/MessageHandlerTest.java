/*
 * Feeds JSON payloads shaped like the server's message-box pushes into MessageHandler, then checks
 * what the account's database holds after the background queue empties. The cases are storage in
 * the sender's room, Base64 decoding for hash type 7, no second copy for a repeated global id or
 * for this device's own echo, a contact card that survives the redo pass, and read receipts that
 * mark only messages within the receipt's time. Each test uses a fresh account name so handlers
 * and databases from other tests are not reused. await and drain poll the main looper and
 * temp_message until the expected row exists.
 */
package com.cymevia.securecomm.mqtt.handler;

import android.util.Base64;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The live receive path: a pushed payload goes through MessageHandler.addMessage into temp_message
 * and is handled on the handler's background queue. Senders are stored contacts, so no profile is
 * fetched, and hash types 1 (plain) and 7 (Base64) need no key, so no key is fetched either.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

    /**
     * Shared across tests in the class, so each call to newAccount yields a new number.
     */
    private static int seq = 0;

    private static String newAccount() {
        // The counter keeps names distinct within a run, and nanoTime keeps them distinct when a
        // new JVM restarts the counter at 1.
        return "alice_" + (++seq) + "_" + System.nanoTime();
    }

    private static JSONObject payload(String owner, String receiver, int type, long globalId) throws Exception {
        // The same timestamp fills time, send_time and server_time, so ordering between these
        // fields plays no part.
        long now = SyncTimeUtil.getTime();
        // hash_type 1 means the content is taken as plain text; type 0 is a text message, and uuid
        // names the sending device.
        return new JSONObject()
                .put("user_id", owner).put("receiver", receiver).put("display_name", owner)
                .put("type", type).put("hash_type", 1).put("id", 3).put("time", now).put("from", 0)
                .put("send_time", now).put("server_time", now).put("global_id", globalId).put("uuid", "device-of-" + owner);
    }

    private static JSONObject text(String owner, String receiver, long globalId, String text) throws Exception {
        // hash_content holds the body string that createJsonMessage builds, the same form
        // MsgContentBean reads back.
        return payload(owner, receiver, 0, globalId).put("hash_content", MqttMessageUtil.createJsonMessage(text));
    }

    private static void push(String account, JSONObject payload) {
        MqttMessage message = new MqttMessage();
        message.setPayload(payload.toString().getBytes());
        // The topic has the form user/<account>/MessageBox, and addMessage first writes the
        // payload into temp_message for the handler's queue.
        MessageHandler.getInstance(account).addMessage(new TempMessage("user/" + account + "/MessageBox", message));
    }

    /** Waits, running the main looper, until the handler's queue has emptied temp_message and the condition holds. */
    private static void await(SecureCommDBManager db, BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline for the whole receive path.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs main-thread work the handler posted, so callbacks that finish storing a message
            // can complete.
            ShadowLooper.idleMainLooper();
            // Requiring an empty temp_message as well keeps the wait from returning while later
            // payloads are still queued after the condition already holds.
            if (db.getTempMessages(1).isEmpty() && condition.getAsBoolean()) {
                return;
            }
            // Short pause between polls so the background queue gets time to run.
            Thread.sleep(20);
        }
        throw new AssertionError("receive path did not finish in time");
    }

    /** Pushes a marker message last, so that once it is stored every earlier payload was handled. */
    private static void drain(String account, SecureCommDBManager db, String from) throws Exception {
        // Global id 999999 is kept apart from the ids the tests use, so finding it means the
        // marker itself was stored.
        push(account, text(from, account, 999999L, "marker"));
        await(db, () -> db.getMessageByGlobalId(999999L) != null);
    }

    @Test
    public void plainTextFromContactIsStoredInItsChatRoom() throws Exception {
        String self = newAccount();
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);

        push(self, text("bob", self, 501L, "hi alice"));
        // The payload is already in temp_message when the handler starts, so this case covers a
        // queued row being picked up at start.
        MessageHandler.getInstance(self).startMessageHandler();
        await(db, () -> db.getMessageByGlobalId(501L) != null);

        ChatMessage stored = db.getMessageByGlobalId(501L);
        long roomId = db.getChatRoomIdByAccountName("bob");
        assertEquals(roomId, stored.getChatRoomId());
        assertEquals("bob", stored.getOwner());
        assertEquals("hi alice", new MsgContentBean(stored.getMsg(), 0).getMsg());
        assertEquals(1, stored.getStatus());   // a text needs nothing fetched: stored complete
        // The chat room's last message id must point to the new row, so the chat list shows it as
        // the latest.
        assertEquals(stored.getId(), (long) db.getChatRoomByAccountName("bob").getLastMsgId());
        ArrayList<ChatMessage> shown = new ArrayList<>();
        // The room list for the contact then holds exactly the one stored message.
        assertEquals(0, db.getMessages(bob, 0, 20, shown));
        assertEquals(1, shown.size());
    }

    @Test
    public void contactCardFinishedByRedoPassIsKept() throws Exception {
        String self = newAccount();
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        db.addContact("bob", "Bob", "", 42L, false, true);
        // carol is unknown when the card arrives, so the card is stored hidden until the redo pass
        push(self, payload("bob", self, 34, 505L).put("hash_content", "{\"user_name\":\"carol\",\"display_name\":\"Carol\"}"));
        // Waits until the card is stored, even though it is still hidden, before the unknown user
        // becomes a contact.
        await(db, () -> db.getMessageByGlobalId(505L) != null);
        // Adding the contact only now means only the redo pass can complete the card.
        db.addContact("carol", "Carol", "", 43L, false, true);

        // The assertion runs straight after this call without waiting, so it relies on the redo
        // pass finishing within the call.
        RedoHandler.getInstance(self).getUnfinishedFiles();

        assertNotNull("the card is shown, not deleted", db.getMessageByGlobalId(505L, false));
    }

    @Test
    public void base64ContentIsDecodedBeforeStoring() throws Exception {
        String self = newAccount();
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        db.addContact("bob", "Bob", "", 42L, false, true);
        String body = MqttMessageUtil.createJsonMessage("encoded hi");

        push(self, payload("bob", self, 0, 502L).put("hash_type", 7)
                .put("hash_content", Base64.encodeToString(body.getBytes(), Base64.NO_WRAP)));
        // The stored body must be the decoded JSON, not the Base64 text that arrived.
        await(db, () -> db.getMessageByGlobalId(502L) != null);

        assertEquals("encoded hi", new MsgContentBean(db.getMessageByGlobalId(502L).getMsg(), 0).getMsg());
    }

    @Test
    public void duplicatesAndOwnEchoesAreNotStoredTwice() throws Exception {
        String self = newAccount();
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        // The room must exist so the own message below has a room id to be saved under.
        db.createNewChatRoom(bob.getId());
        // Setting this device's UUID lets the echo, whose uuid is this-device, be recognised as
        // this device's own message.
        PreferenceUtil.getInstance().setUUID(self, "this-device");
        long now = SyncTimeUtil.getTime();
        // saveTextMessage returns the row id, which the echo carries as its id so the handler can
        // match it to the existing row.
        long ownId = db.saveTextMessage(db.getChatRoomIdByAccountName("bob"), 0, self,
                MqttMessageUtil.createJsonMessage("mine"), now, 0L, "", 0, now, "this-device", 0L);

        push(self, text("bob", self, 503L, "once"));
        push(self, text("bob", self, 503L, "once"));
        // the server's copy of this device's own message, as it comes back on the account's box
        push(self, text(self, "bob", 504L, "mine").put("uuid", "this-device").put("id", ownId));
        // The marker is pushed last, so when it is stored the duplicate and the echo have been
        // handled too.
        drain(self, db, "bob");

        ArrayList<ChatMessage> shown = new ArrayList<>();
        db.getMessages(bob, 0, 20, shown);
        assertEquals(3, shown.size()); // own message, "once", marker
        // The echo must not become a new row under its server global id.
        assertNull(db.getMessageByGlobalId(504L));
    }

    @Test
    public void readReceiptFromPeerMarksOwnAcknowledgedMessagesRead() throws Exception {
        String self = newAccount();
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        long roomId = db.createNewChatRoom(bob.getId());
        long now = SyncTimeUtil.getTime();
        // First own message, acknowledged with a server time one second before the receipt's time.
        long read = db.saveTextMessage(roomId, 0, self, MqttMessageUtil.createJsonMessage("a"), now, 0L, "", 0, now, "", 0L);
        db.updateMessageGlobalIdAndServerTimeById(read, 601L, now - 1000);
        // Second own message, with a server time sixty seconds after the receipt's time.
        long later = db.saveTextMessage(roomId, 0, self, MqttMessageUtil.createJsonMessage("b"), now, 0L, "", 0, now, "", 0L);
        db.updateMessageGlobalIdAndServerTimeById(later, 602L, now + 60000);

        // A type 11 payload timed at now is the peer's read receipt. With the server time at or
        // before now, message 601 (now minus 1000) counts as read, while 602 (now plus 60000) does
        // not.
        push(self, payload("bob", self, 11, 603L).put("time", now));
        // Waiting on the first message's read count also means the receipt has been fully handled
        // before the second is checked.
        await(db, () -> db.getMessageById(read).getReadCount() == 1);

        assertEquals(0, db.getMessageById(later).getReadCount());
    }
}
