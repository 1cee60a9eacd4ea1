package com.cymevia.securecomm.chat;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LiveChannel;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen opens the live channel with the account's headers and acts on its frames: a new-message
 *  notice makes it ask for new messages, a room announcement makes it fetch the room; a frame of an event it does
 *  not know, or without status 1, changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChatLiveChannelTest {

    @Test
    public void connectsWithItsHeadersAndActsOnFrames() throws Exception {
        Users.User me = Chat.signedIn("0911780001", "Alice");
        assertTrue("connected as the signed-in account", LiveChannel.get().connected(me.id));
        SignIn.startUpChecked(me);

        int before = StandInServer.get().received.size();
        LiveChannel.get().send(me.id, "/user/unknown", new JSONObject().put("type", 1).put("id", "x1"));
        LiveChannel.get().send(me.id, "/announcement", new JSONObject().put("type", "chatroom").put("target", 4242));
        assertTrue(StartApp.waitFor(() -> StandInServer.get().count(before, "/letstalk/chatroom/data?user=" + me.name + "&room=4242") > 0, 10000));
        LiveChannel.get().newMessage(me.id);
        assertTrue(StartApp.waitFor(
                () -> StandInServer.get().count(before, "/message/have_new_message/" + me.name + "/") > 0, 10000));
        StartApp.waitFor(() -> false, 1000);
        assertEquals("the frame of an unknown event asked for nothing", 1,
                StandInServer.get().count(before, "/message/have_new_message/"));
    }
}
