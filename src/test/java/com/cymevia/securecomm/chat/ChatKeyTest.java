package com.cymevia.securecomm.chat;

import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.KeysArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app makes the chat key for a contact it writes to first (sealed with the contact's published key, kept
 *  for itself, announced by a key message) and the contact reads the message with it; a contact that published
 *  no key gets no chat key and no message. */
@RunWith(RobolectricTestRunner.class)
public class ChatKeyTest {

    @Test
    public void contactKeys() throws Exception {
        Users.User me = Chat.signedIn("0911730001", "Key Alice");
        ChatPeer bob = new ChatPeer("0911730002", "Key Bob");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        KeysArea keys = StandInServer.get().area(KeysArea.class);
        db.addContact(bob.user.name, "Key Bob", "", bob.user.id, false, true);

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);     // the room checks the contact's key
        assertTrue("a chat key for Bob", StartApp.waitFor(() -> {
            Contact contact = db.getContactByAccountName(bob.user.name);
            return contact.getEncodeHashID() != 0 && keys.chatKey(me.name, bob.user.name, contact.getEncodeHashID()) != null;
        }, 15000));
        long keyId = db.getContactByAccountName(bob.user.name).getEncodeHashID();
        assertNotNull("kept for the app's own devices", keys.chatKey(me.name, me.name, keyId));
        assertTrue("announced to Bob", StartApp.waitFor(() -> bob.last(90) != null, 10000));
        assertNotNull(db.getContactKey(db.getContactByAccountName(bob.user.name).getId(), 1, keyId));

        Chat.typeAndSend(room, "sealed with the new key");
        assertTrue(StartApp.waitFor(() -> bob.last(0) != null, 10000));
        assertEquals("{\"msg\":\"sealed with the new key\"}", bob.read(bob.last(0)));
        assertEquals(keyId, new org.json.JSONObject(bob.last(0).payload).getLong("hash_id"));

        Users.User carol = StandInServer.get().users.create("0911730003");     // never published a key
        db.addContact(carol.name, "Carol", "", carol.id, false, true);
        DefaultChatRoomActivity noKey = Chat.openRoom(me, carol.name);
        Chat.typeAndSend(noKey, "can you read this?");
        StartApp.waitFor(() -> false, 2000);
        assertEquals(0, db.getContactByAccountName(carol.name).getEncodeHashID());
        assertNull(keys.chatKey(me.name, carol.name, 0));
        assertTrue("nothing reaches Carol", StandInServer.get().area(MessagesArea.class).stream(carol.id).isEmpty());
    }
}
