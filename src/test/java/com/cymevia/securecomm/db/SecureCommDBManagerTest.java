/*
 * Exercises SecureCommDBManager the way the send path uses it. Two helpers save an own text and an
 * own group message with the arguments the presenters pass, leaving them at status 0 until an
 * acknowledgement sets the server id and status 1. The tests then check storage and read-back, the
 * unsent and failed selections the resend relies on, the 15-minute rule for failed group messages,
 * the two delete modes, room search after an edit and a delete, and that managers for different
 * account names share no rows.
 */
package com.cymevia.securecomm.db;

import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The per-account database as the send path uses it: contacts, chat rooms, personal and group
 * messages, and the rules the resend, failure marks, deletion and account switching rest on.
 * Each test uses accounts of its own, because managers and loaders are kept per account name.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCommDBManagerTest {

    /**
     * This counter is shared across all tests in the class, so every newAccount call gets a new
     * suffix.
     */
    private static int seq = 0;

    /**
     * For example "alice" becomes "alice_1_" followed by the current nanoTime; the name never
     * repeats, so getInstance returns a fresh manager with empty tables.
     */
    private static String newAccount(String name) {
        return name + "_" + (++seq) + "_" + System.nanoTime();
    }

    /** As SendMessagePresenterImpl.saveUnencryptedTextMessage saves an own text before sending it. */
    private static long saveOwnText(SecureCommDBManager db, String self, Contact contact, String text) {
        // The same time value is used as both the send time and the local time.
        long now = SyncTimeUtil.getTime();
        // The room is looked up by account name, so the contact's chat room must exist first;
        // before that the lookup returns -1.
        return db.saveTextMessage(db.getChatRoomIdByAccountName(contact.getAccountName()), 0, self,
                MqttMessageUtil.createJsonMessage(text), now, 0L, "", 0, now, "uuid-" + self,
                contact.getRead_to_delete_millisecond());
    }

    /** As SendGroupMessagePresenterImpl.saveGroupMessage saves an own group message. */
    private static long saveOwnGroupMessage(SecureCommDBManager db, String self, long groupId, int type, String msg, long trTime) {
        // trTime appears twice, as the send time and the local time, so a test can backdate a
        // message by passing an older value.
        return db.saveGroupTextMessage(groupId, type, self, "*", msg, 1, 0L, "", trTime, 0, trTime, -1L, "uuid-" + self, 0L);
    }

    @Test
    public void textAndGroupMessagesAreStoredReadBackAndUpdated() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);

        // addContact returns the stored Contact; its local id is what createNewChatRoom takes.
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        assertNotNull(bob);
        // A contact starts with no room, which is reported as -1 rather than thrown.
        assertEquals(-1, db.getChatRoomIdByAccountName("bob"));
        long roomId = db.createNewChatRoom(bob.getId());
        assertEquals(roomId, db.getChatRoomIdByAccountName("bob"));

        long messageId = saveOwnText(db, self, bob, "hello bob");
        ChatMessage stored = db.getMessageById(messageId);
        assertNotNull(stored);
        assertEquals(roomId, stored.getChatRoomId());
        assertEquals(self, stored.getOwner());
        // The stored body is the JSON wrapper, so MsgContentBean is needed to unwrap the text
        // before comparing.
        assertEquals("hello bob", new com.cymevia.securecomm.mqtt.data.MsgContentBean(stored.getMsg(), 0).getMsg());
        assertEquals(0, stored.getStatus());
        ChatRoom room = db.getChatRoomByAccountName("bob");
        // Saving a message also moves the room's last-message pointer onto it.
        assertEquals(messageId, (long) room.getLastMsgId());

        // the server's acknowledgement, as SendMessageManager stores it
        db.updateMessageGlobalIdAndServerTimeById(messageId, 9001L, SyncTimeUtil.getTime());
        // The global id is set before the status is raised, in the same order as when the server
        // acknowledges.
        db.updateMessageStatusById(messageId, 1);
        assertEquals(1, db.getMessageById(messageId).getStatus());
        assertEquals(9001L, db.getMessageById(messageId).getGlobalId());

        long groupId = 777L;
        // createNewGroup returns the id it was given, 777.
        assertEquals(groupId, db.createNewGroup(groupId, "", "", "", "", "", 1, 1));
        long groupMessageId = saveOwnGroupMessage(db, self, groupId, 0,
                MqttMessageUtil.createJsonMessage("hello group"), SyncTimeUtil.getTime());
        GroupChatMessage groupMessage = db.getGroupMessageById(groupMessageId);
        assertNotNull(groupMessage);
        assertEquals(groupId, groupMessage.getGroupId());
        assertEquals(self, groupMessage.getOwner());
        assertEquals(0, groupMessage.getStatus());
        // As in personal rooms, the group's last-message id follows each saved message.
        assertEquals(groupMessageId, (long) db.getGroupInfoById(groupId).getLastMsgId());
        db.updateGroupMessageStatusById(groupMessageId, 1);
        assertEquals(1, db.getGroupMessageById(groupMessageId).getStatus());
    }

    @Test
    public void unsentSelectionHoldsOnlyOwnMessagesBelowTheirSentStatus() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        long roomId = db.createNewChatRoom(bob.getId());

        // Stays at status 0 and is never acknowledged, so it is the one text expected in the
        // unsent set.
        long pending = saveOwnText(db, self, bob, "pending");
        long sent = saveOwnText(db, self, bob, "sent");
        db.updateMessageGlobalIdAndServerTimeById(sent, 5L, SyncTimeUtil.getTime());
        db.updateMessageStatusById(sent, 1);
        long now = SyncTimeUtil.getTime();
        // This message is owned by bob, not self, so it is never counted as unsent, whatever its
        // status.
        db.saveTextMessage(roomId, 0, 1, 0L, "bob", MqttMessageUtil.createJsonMessage("from bob"), now, 1L, "", 0,
                true, now, -1L, 1, 0, now, 6L, "", 0L);
        // an image is unsent until status 3 (thumb and file uploaded, then sent)
        long image = db.saveTextMessage(roomId, 2, self, "{}", now, 0L, "", 0, now, "", 0L);
        // Status 2 takes a text out of the unsent set, but an image is still unsent at that
        // status.
        db.updateMessageStatusById(image, 2);

        HashMap<String, ArrayList<ChatMessage>> unsent = db.getUnsentMessage();
        // Results are keyed by contact account name; only bob has rows, so the key set is exactly
        // {"bob"}.
        assertEquals(Collections.singleton("bob"), unsent.keySet());
        // One entry: the pending text; the acknowledged text, bob's message and the image are all
        // left out.
        assertEquals(1, unsent.get("bob").size());
        assertEquals(pending, unsent.get("bob").get(0).getId());
        assertEquals(image, db.getUnsentImageMessage().get("bob").get(0).getId());
        // At status 3 the image drops out of the image selection, which is then empty.
        db.updateMessageStatusById(image, 3);
        assertTrue(db.getUnsentImageMessage().isEmpty());
    }

    @Test
    public void ownCallRecordIsNotAwaitingTheServerAsAnOwnTextIs() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        // Two own rows are saved: an unacknowledged text and a call record written straight to its
        // final state.
        long roomId = db.createNewChatRoom(bob.getId());
        long pending = saveOwnText(db, self, bob, "pending");
        long now = SyncTimeUtil.getTime();
        // as RtcCallActivity.saveCallRecord keeps the record of a call the user placed
        long record = db.saveTextMessage(roomId, 1, 1, -1, self, "6000", now, 0, "call-key", 0, true, now, "", 0);

        // The record's server time is set at save time, unlike an own text, which gets its server
        // time only when acknowledged.
        assertEquals("the record carries the call's time", now, db.getMessageById(record).getServerTime());
        ArrayList<ChatMessage> failed = new ArrayList<>();
        // The failed list for the room is filled in place; it holds the pending text but not the
        // call record.
        db.getFailedMessages(roomId, failed);
        assertEquals(1, failed.size());
        assertEquals(pending, failed.get(0).getId());
    }

    @Test
    public void ownGroupMessageCountsAsFailedOnlyWhenUnsentForFifteenMinutes() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        long groupId = 778L;
        db.createNewGroup(groupId, "", "", "", "", "", 1, 1);
        long now = SyncTimeUtil.getTime();
        String msg = MqttMessageUtil.createJsonMessage("x");
        long old = saveOwnGroupMessage(db, self, groupId, 0, msg, now - 20 * 60 * 1000L);
        saveOwnGroupMessage(db, self, groupId, 0, msg, now);
        // Just as old, but acknowledged with a global id and status 1, so it is not failed despite
        // its age.
        long oldSent = saveOwnGroupMessage(db, self, groupId, 0, msg, now - 20 * 60 * 1000L);
        db.updateGroupMessageGlobalUdAndServerTimeById(oldSent, 11L, now);
        db.updateGroupMessageStatusById(oldSent, 1);

        ArrayList<GroupChatMessage> failed = new ArrayList<>();
        db.getFailedGroupMessages(groupId, failed);
        assertEquals(1, failed.size());
        assertEquals(old, failed.get(0).getId());
        // The group list flags the group as failing while it holds at least one failed row.
        assertTrue(db.getGroupList().get(0).getFail());
        // the paged list leaves the failed row out, as the screens append it at the tail
        ArrayList<GroupChatMessage> page = new ArrayList<>();
        // The return value is the position to open at; with only own rows there is no unread one,
        // so it is -1.
        assertEquals(-1, db.getGroupMessages(groupId, 50, page)); // own rows only: no unread one to open at
        // The page holds the fresh unsent row and the acknowledged one; the failed row is left
        // out.
        assertEquals(2, page.size());
        assertFalse(page.get(0).getId() == old || page.get(1).getId() == old);
        // the resend picks up both unacknowledged rows, old or new
        assertEquals(2, db.getUnsentGroupMessage().get(groupId).size());
    }

    @Test
    public void groupDeleteForEveryoneLeavesPlaceholdersAndLocalDeleteRemovesRows() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        long groupId = 779L;
        db.createNewGroup(groupId, "", "", "", "", "", 1, 1);
        long now = SyncTimeUtil.getTime();
        long removed = saveOwnGroupMessage(db, self, groupId, 0, MqttMessageUtil.createJsonMessage("a"), now);
        long expired = saveOwnGroupMessage(db, self, groupId, 0, MqttMessageUtil.createJsonMessage("b"), now);
        long local = saveOwnGroupMessage(db, self, groupId, 0, MqttMessageUtil.createJsonMessage("c"), now);

        // The mode argument 1 keeps the row as a placeholder, and the last flag picks the
        // placeholder type, as the checks below show.
        db.deleteGroupMessage(new ArrayList<>(Collections.singletonList(db.getGroupMessageById(removed))), 1, false);
        db.deleteGroupMessage(new ArrayList<>(Collections.singletonList(db.getGroupMessageById(expired))), 1, true);
        db.deleteGroupMessage(new ArrayList<>(Collections.singletonList(db.getGroupMessageById(local))), 0, false);

        // With the flag false the row keeps its id, gets type 400 and an empty body.
        assertEquals(400, db.getGroupMessageById(removed).getMsgType());
        assertEquals("", db.getGroupMessageById(removed).getMsg());
        // With the flag true the placeholder type is 401 instead.
        assertEquals(401, db.getGroupMessageById(expired).getMsgType());
        // Mode 0 removes the row, so the lookup returns null.
        assertNull(db.getGroupMessageById(local));
    }

    /** The room search finds a text by its edited words, and no longer once the text is deleted. */
    @Test
    public void roomSearchFollowsAnEditedTextAndDropsADeletedOne() {
        String self = newAccount("alice");
        SecureCommDBManager db = SecureCommDBManager.getInstance(self);
        Contact bob = db.addContact("bob", "Bob", "", 42L, false, true);
        long roomId = db.createNewChatRoom(bob.getId());
        long messageId = saveOwnText(db, self, bob, "see you at the crag");
        // The search matches words inside the stored text of this room; "crag" hits once.
        assertEquals(1, db.getSearchMessageByChatRoomId("crag", roomId).size());

        // Editing replaces the stored body, so the old word no longer matches and the new one
        // does.
        db.updateMessageById(messageId, MqttMessageUtil.createJsonMessage("see you at the gym"));
        assertEquals(0, db.getSearchMessageByChatRoomId("crag", roomId).size());
        assertEquals(1, db.getSearchMessageByChatRoomId("gym", roomId).size());

        // deleteMessage takes a list of messages; once the text is deleted the room search no
        // longer finds it.
        db.deleteMessage(new ArrayList<>(Collections.singletonList(db.getMessageById(messageId))));
        assertEquals(0, db.getSearchMessageByChatRoomId("gym", roomId).size());
    }

    @Test
    public void twoAccountsDoNotSeeEachOthersRows() {
        String alice = newAccount("alice");
        String carol = newAccount("carol");
        SecureCommDBManager aliceDb = SecureCommDBManager.getInstance(alice);
        SecureCommDBManager carolDb = SecureCommDBManager.getInstance(carol);

        Contact bob = aliceDb.addContact("bob", "Bob", "", 42L, false, true);
        aliceDb.createNewChatRoom(bob.getId());
        long messageId = saveOwnText(aliceDb, alice, bob, "only alice");

        // Carol never added bob, so every lookup for him fails on her manager, including a lookup
        // by Alice's message id.
        assertFalse(carolDb.checkContact("bob", false));
        assertEquals(-1, carolDb.getChatRoomIdByAccountName("bob"));
        assertNull(carolDb.getMessageById(messageId));
        assertTrue(carolDb.getUnsentMessage().isEmpty());
        assertTrue(aliceDb.checkContact("bob", false));
    }
}
