package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ShareContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.ContactsArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room's "share contact" opens the share-contact screen (send disabled until a friend is ticked); the
 *  cards of the ticked friends are sent (type 34) and the room shows them, and a card the peer sends, under the
 *  named account's name. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactCardTest {

    @Test
    public void sharesPickedContactCards() throws Exception {
        // a fresh account each attempt: surefire's rerun runs in this JVM, beside the first attempt's stand-in
        Users.User me = Chat.signedIn("0911330" + (100 + (int) (Math.random() * 800)), "Alice");
        ChatPeer bob = new ChatPeer("0911330002", "Bob");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        List<Users.User> friends = new ArrayList<>();
        for (String[] friend : new String[][]{{"0911330003", "Carol"}, {"0911330004", "Dave"}}) {
            Users.User user = StandInServer.get().users.create(friend[0]);
            user.nickname = friend[1];
            StandInServer.get().area(ContactsArea.class).addContact(me, user);
            db.addContact(user.name, user.nickname, "", user.id, false, true); // as the contact list sync stores them
            friends.add(user);
        }
        bob.says(me, "who should I call?");

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        room.findViewById(R.id.txtShareContact).performClick();
        Intent open = StartApp.started(room, ShareContactActivity.class);
        ShareContactActivity share = Robolectric.buildActivity(ShareContactActivity.class, open).setup().get();
        assertFalse("nothing ticked: send is disabled", share.findViewById(R.id.btnSend).isEnabled());
        RecyclerView list = share.findViewById(R.id.recyclerView);
        Chat.row(list, "Carol").findViewById(R.id.mainFrame).performClick();
        Chat.row(list, "Dave").findViewById(R.id.mainFrame).performClick();
        share.findViewById(R.id.btnSend).performClick();
        shadowOf(room).receiveResult(open, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());

        assertTrue("two cards reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 34).size() == 2, 10000));
        List<String> contents = new ArrayList<>();
        for (MessagesArea.Stored card : bob.got(t -> t == 34)) {
            contents.add(bob.read(card));
        }
        assertTrue(contents.toString(), contents.get(0).contains(friends.get(0).name) && contents.get(1).contains(friends.get(1).name));

        // Bob shares Dave's card back, built as the app builds it
        bob.send(me.name, 34, MqttMessageUtil.createContactInfoMessage(friends.get(1).name));
        assertTrue("Bob's card arrives", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 4, 30000));
        StartApp.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return cards(room, R.id.textMessageRight).size() == 2 && cards(room, R.id.textMessageLeft).size() == 1;
        }, 10000);
        assertEquals("Alice's cards", List.of("Carol", "Dave"), cards(room, R.id.textMessageRight));
        assertEquals("Bob's card", List.of("Dave"), cards(room, R.id.textMessageLeft));
    }

    /** The room's share-contact icon opens the share-contact screen as well. */
    @Test
    public void shareContactIconOpensSharing() throws Exception {
        Users.User me = Chat.signedIn("0911331" + (100 + (int) (Math.random() * 800)), "Alice");
        ChatPeer bob = new ChatPeer("0911331002", "Bob");
        bob.says(me, "send me a card");
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        room.findViewById(R.id.inputBtnShareContact).performClick();
        assertEquals(bob.user.name, StartApp.started(room, ShareContactActivity.class).getStringExtra("PARAM_ROOM_DATA_STR"));
    }

    /** The names the room's list shows on its contact cards on one side (sent: right, received: left). */
    private static List<String> cards(DefaultChatRoomActivity room, int side) {
        ListView list = room.findViewById(R.id.listMessage);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessage && ((ChatMessage) item).getMsgType() == 34) {
                View row = list.getAdapter().getView(i, null, list);
                TextView name = row.findViewById(side);
                if (name != null && shown(name, row) && name.getText().length() > 0) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    /** Whether the view and the row's views around it are visible. */
    private static boolean shown(View view, View row) {
        for (View at = view; at != null; at = at == row ? null : (View) at.getParent()) {
            if (at.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }
}
