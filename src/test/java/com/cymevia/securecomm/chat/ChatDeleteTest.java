/*
 * Runs one test through the whole sequence: Bob sends three texts and recalls the second, Alice's
 * recall of Bob's third is refused, Alice then deletes it for herself, and finally sends and
 * recalls her own "oops". Every assertion on the remaining texts depends on the removals before
 * it, so the steps cannot be reordered.
 */
package com.cymevia.securecomm.chat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The peer's recall removes its message; the app deletes a message for itself (recorded on the stand-in
 *  for its other devices) and recalls its own for everyone; another account's message cannot be recalled. */
@RunWith(RobolectricTestRunner.class)
public class ChatDeleteTest {

    @Test
    public void deletesAndRecallsWithOtherDevicesInStep() throws Exception {
        Users.User me = Chat.signedIn("0911390001", "Alice");
        ChatPeer bob = new ChatPeer("0911390002", "Bob");
        // Lets the test see which global ids are recorded as removed for Alice, which is how her
        // other devices are told.
        MessagesArea messages = StandInServer.get().area(MessagesArea.class);
        bob.sendText(me.name, "one");
        // The ids returned here are what Bob's recall and the removed-for-me check refer to.
        long two = bob.sendText(me.name, "two");
        long three = bob.sendText(me.name, "three");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3, 10000));

        bob.recall(me.name, two);
        assertTrue("Bob's recall removes his message", StartApp.waitFor(
                () -> Chat.texts(me, bob.user.name).toString().equals("[{\"msg\":\"one\"}, {\"msg\":\"three\"}]"), 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue(Chat.shows(room, "three"));
        // Unsending a message that Bob sent must leave both rows in place, and after a one-second
        // pause no type 70 message has reached Bob.
        room.onUnsendClick(Chat.message(me, bob.user.name, "three"));
        StartApp.waitFor(() -> false, 1000);
        assertEquals("Bob's message is not recalled by Alice", 2, Chat.messages(me, bob.user.name).size());
        assertEquals(null, bob.last(70));

        // Selects "three" for the delete action; the more-function button then opens the delete
        // choice.
        Chat.pick(room, "three", room.getString(R.string.btn_delete));
        room.findViewById(R.id.btnMoreFunction).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice in the list must be delete-for-me, and it is the one clicked.
        assertEquals(room.getString(R.string.text_delete_for_me_1), choice.getListView().getAdapter().getItem(0));
        choice.getListView().performItemClick(null, 0, 0);
        assertTrue("deleted for me, recorded for my other devices", StartApp.waitFor(
                () -> messages.removed(me).contains(three), 10000));
        assertEquals("[{\"msg\":\"one\"}]", Chat.texts(me, bob.user.name).toString());

        Chat.typeAndSend(room, "oops");
        // Waits until Alice's stored "oops" has the global id Bob received, so the later recall
        // names the same message.
        assertTrue(StartApp.waitFor(() -> bob.last(0) != null && Chat.message(me, bob.user.name, "oops") != null
                && Chat.message(me, bob.user.name, "oops").getGlobalId() == bob.last(0).globalId, 10000));
        room.onUnsendClick(Chat.message(me, bob.user.name, "oops"));
        assertTrue("the recall reaches Bob", StartApp.waitFor(() -> bob.last(70) != null, 10000));
        // The payload's delete_msgs field holds a JSON array encoded as a string, so it is parsed
        // a second time.
        JSONArray recalled = new JSONArray(new JSONObject(bob.last(70).payload).getString("delete_msgs"));
        assertEquals(bob.last(0).globalId, recalled.getJSONObject(0).getLong("global_id"));
        // Recalling "oops" removes it locally as well, leaving only "one".
        assertEquals("[{\"msg\":\"one\"}]", Chat.texts(me, bob.user.name).toString());
    }
}
