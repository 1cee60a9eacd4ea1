/*
 * Checks the self-chat reached from the main screen's Secret Base entry. The room opened for it
 * carries a contact whose account name is the own name prefixed with #secretbase_. Each note sent
 * there is stored on StandInServer under the account's own id, with topic user/<name>/SecretBase.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;

import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact list's Secret Base opens a room with the account itself; notes written there go to the
 *  account's own SecretBase topic on the stand-in (for its other devices); an empty note is not sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatSecretBaseTest {

    @Test
    public void keepsNotesToSelf() throws Exception {
        Users.User me = Chat.signedIn("0911440001", "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goSecretBase();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Other activities may be started first, so intents are taken until the one for the chat
        // room.
        while (!opened.getComponent().getClassName().equals(DefaultChatRoomActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        Contact self = opened.getParcelableExtra("KEY_CONTACT");
        assertEquals("#secretbase_" + me.name, self.getAccountName());
        DefaultChatRoomActivity room = Robolectric.buildActivity(DefaultChatRoomActivity.class, opened).setup().get();

        Chat.typeAndSend(room, "buy milk");
        Chat.typeAndSend(room, "");
        Chat.typeAndSend(room, "call mom");
        // The empty send between the two notes must not add a third one.
        assertTrue("both notes reach the stand-in", StartApp.waitFor(() -> notes(me).size() == 2, 10000));
        // A one-second pause on a condition that is never true, so a late third note would show up
        // in the count checked next.
        StartApp.waitFor(() -> false, 1000);
        assertEquals(2, notes(me).size());
        assertTrue(Chat.shows(room, "call mom"));
        assertEquals("[{\"msg\":\"buy milk\"}, {\"msg\":\"call mom\"}]", Chat.texts(me, self.getAccountName()).toString());
    }

    private static List<MessagesArea.Stored> notes(Users.User me) {
        List<MessagesArea.Stored> notes = new ArrayList<>();
        // Scans every message stored for the account's id and keeps those on the Secret Base
        // topic, in stream order.
        for (MessagesArea.Stored message : StandInServer.get().area(MessagesArea.class).stream(me.id)) {
            if (message.topic.equals("user/" + me.name + "/SecretBase")) {
                notes.add(message);
            }
        }
        return notes;
    }
}
