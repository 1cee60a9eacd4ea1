package com.cymevia.securecomm.chat;

import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.MessagesArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J26: a one-to-one room opens with its history and sends text; an empty text is not sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTextTest {

    @Test
    public void roomOpensWithHistoryAndSendsText() throws Exception {
        Users.User me = Chat.signedIn("0911260001", "Alice");
        ChatPeer bob = new ChatPeer("0911260002", "Bob");
        bob.sendText(me.name, "hi Alice");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue("the history shows", Chat.shows(room, "hi Alice"));
        Chat.typeAndSend(room, "hello Bob");
        Chat.typeAndSend(room, "how are you?");
        Chat.typeAndSend(room, "");
        assertTrue("both texts reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 0).size() == 2, 10000));
        StartApp.waitFor(() -> false, 1000);

        List<String> received = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t == 0)) {
            received.add(bob.read(message));
        }
        assertEquals("[{\"msg\":\"hello Bob\"}, {\"msg\":\"how are you?\"}]", received.toString());
        assertTrue("the room shows what was sent", Chat.shows(room, "how are you?"));
        assertEquals(3, Chat.messages(me, bob.user.name).size());
        assertTrue("stored as sent, with the stand-in's global id",
                Chat.messages(me, bob.user.name).get(2).getGlobalId() == bob.got(t -> t == 0).get(1).globalId);
    }
}
