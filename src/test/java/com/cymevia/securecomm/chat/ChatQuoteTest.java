/*
 * Drives a reply that quotes a peer's message, end to end. A peer sends two texts, and the room is
 * opened once both are stored. Reply is then picked on the earlier text, and the quote bar must
 * show it inside the window. The test sends, then parses what the peer received: the reply has to
 * carry "msg" and "quote.content". A second send has to lack the "quote" key.
 */
package com.cymevia.securecomm.chat;

import android.graphics.Rect;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A reply quoting one of the peer's messages (its long-press menu's Reply) shows the quoted text above the input
 *  at a phone's size and carries the quoted text and its owner; the next text goes out plain again (the quote is used
 *  once). */
@RunWith(RobolectricTestRunner.class)
public class ChatQuoteTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void repliesWithAQuote() throws Exception {
        Users.User me = Chat.signedIn("0911270001", "Alice");
        ChatPeer bob = new ChatPeer("0911270002", "Bob");
        bob.sendText(me.name, "dinner at 8?");
        bob.sendText(me.name, "or 9?");
        // Both texts must be stored before the room opens, so that its list holds the earlier text
        // to long-press.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 2, 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue(Chat.shows(room, "or 9?"));
        Chat.pick(room, "dinner at 8?", room.getString(R.string.btn_reply));
        // Runs the queued main-looper work so the quote bar is shown and laid out before its size
        // and place are read.
        ShadowLooper.idleMainLooper();
        TextView quoted = room.findViewById(R.id.textQuoteContent);
        // The window rectangle starts at the origin and spans the decor view: 720 by 1280 px at
        // 360x640 dp xhdpi. So contains() fails if the quote text's box crosses any edge.
        Rect window = new Rect(0, 0, room.getWindow().getDecorView().getWidth(), room.getWindow().getDecorView().getHeight());
        assertTrue("the quote bar shows the quoted text inside the window: " + ChatSendTextTest.inWindow(quoted),
                quoted.isShown() && quoted.getText().toString().equals("dinner at 8?")
                        && quoted.getHeight() > 0 && window.contains(ChatSendTextTest.inWindow(quoted)));
        Chat.typeAndSend(room, "8 works");
        assertTrue(StartApp.waitFor(() -> bob.last(0) != null, 10000));
        JSONObject reply = new JSONObject(bob.read(bob.last(0)));
        assertEquals("8 works", reply.getString("msg"));
        assertEquals("dinner at 8?", reply.getJSONObject("quote").getString("content"));

        Chat.typeAndSend(room, "see you");
        // The previous reply is still the peer's last message, so this polls until that message's
        // "msg" becomes "see you". A read or parse failure counts as not yet.
        assertTrue(StartApp.waitFor(() -> {
            try {
                return new JSONObject(bob.read(bob.last(0))).getString("msg").equals("see you");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertTrue("no quote on the next text", !new JSONObject(bob.read(bob.last(0))).has("quote"));
    }
}
