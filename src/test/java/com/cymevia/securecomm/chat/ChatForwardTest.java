/*
 * Signs Alice in with three peers who each send her one text, then forwards Bob's message out of
 * Bob's room. The forward flow runs through the room's more-functions button, then the
 * ForwardActivity it starts, then taps on Carol's and Dave's rows. The assertions read what each
 * peer received from the server. Bob, whose chat holds the message, is left unpicked and must
 * receive no new text.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ForwardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A received message forwarded from its room reaches each chat picked on the forward screen, marked as
 *  forwarded; a chat left unpicked gets nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest {

    @Test
    public void forwardsToPickedChats() throws Exception {
        Users.User me = Chat.signedIn("0911380001", "Alice");
        ChatPeer bob = new ChatPeer("0911380002", "Bob");
        ChatPeer carol = new ChatPeer("0911380003", "Carol");
        ChatPeer dave = new ChatPeer("0911380004", "Dave");
        bob.sendText(me.name, "meet at noon");
        carol.sendText(me.name, "hi");
        dave.sendText(me.name, "hey");
        // Waits up to ten seconds for exactly one stored message per peer in Alice's database, so
        // the message to forward exists before the room is opened.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1
                && Chat.messages(me, carol.user.name).size() == 1 && Chat.messages(me, dave.user.name).size() == 1, 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        ChatMessage message = Chat.messages(me, bob.user.name).get(0);
        // onForwardClick is called directly with the stored message rather than through a row's
        // menu; the button click after it leads to the forward screen being started.
        room.onForwardClick(message);
        room.findViewById(R.id.btnMoreFunction).performClick();
        Intent next;
        // The room may start other activities first, so started intents are taken one by one until
        // ForwardActivity's; if the queue runs dry, getNextStartedActivity returns null and the
        // test fails.
        do {
            next = shadowOf(room).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ForwardActivity.class.getName()));
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, next).setup().get();
        RecyclerView list = forward.findViewById(R.id.listContact);
        // The contact list fills asynchronously, so rows are looked up only after both names
        // appear in it.
        assertTrue(StartApp.waitFor(() -> Chat.row(list, "Carol") != null && Chat.row(list, "Dave") != null, 10000));
        Chat.row(list, "Carol").findViewById(R.id.itemFrame).performClick();
        Chat.row(list, "Dave").findViewById(R.id.itemFrame).performClick();
        forward.findViewById(R.id.btnForward).performClick();

        // last(0) gives each peer's newest received message of type 0; both must be non-null
        // within fifteen seconds.
        assertTrue("the message reaches both picked chats", StartApp.waitFor(
                () -> carol.last(0) != null && dave.last(0) != null, 15000));
        JSONObject forwarded = new JSONObject(carol.read(carol.last(0)));
        assertEquals("meet at noon", forwarded.getString("msg"));
        assertTrue("marked as forwarded", forwarded.has("forward_from"));
        assertEquals("meet at noon", new JSONObject(dave.read(dave.last(0))).getString("msg"));
        // Bob receives no type-0 message, so the forward did not go back to the chat it came from.
        assertEquals("the unpicked chat gets nothing", null, bob.last(0));
    }
}
