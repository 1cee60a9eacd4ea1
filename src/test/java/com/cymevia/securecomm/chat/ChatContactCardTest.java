package com.cymevia.securecomm.chat;

import android.app.Activity;
import android.content.Intent;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ShareContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: the room's "share contact" opens the contact picker; the cards of the picked contacts are sent (type 34),
 *  an empty pick is skipped. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactCardTest {

    @Test
    public void sharesPickedContactCards() throws Exception {
        Users.User me = Chat.signedIn("0911330001", "Alice");
        ChatPeer bob = new ChatPeer("0911330002", "Bob");
        Users.User carol = StandInServer.get().users.create("0911330003");
        Users.User dave = StandInServer.get().users.create("0911330004");
        bob.says(me, "who should I call?");

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        room.findViewById(R.id.txtShareContact).performClick();
        Intent picker = shadowOf(room).getNextStartedActivity();
        assertEquals(ShareContactActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("SHARED_CONTACTS", carol.name + ",," + dave.name));

        assertTrue("two cards reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 34).size() == 2, 10000));
        StartApp.waitFor(() -> false, 1000);
        List<String> contents = new ArrayList<>();
        for (MessagesArea.Stored card : bob.got(t -> t == 34)) {
            contents.add(bob.read(card));
        }
        assertEquals(2, bob.got(t -> t == 34).size());
        assertTrue(contents.toString(), contents.get(0).contains(carol.name) && contents.get(1).contains(dave.name));
        assertEquals(3, Chat.messages(me, bob.user.name).size());
    }
}
