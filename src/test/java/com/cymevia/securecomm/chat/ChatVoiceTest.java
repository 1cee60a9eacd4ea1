package com.cymevia.securecomm.chat;

import android.Manifest;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.RecordUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice clips recorded with a long press on the record button (locked, then sent) are uploaded and sent as
 *  voice messages that name the stored key and the clip's length; a take under a second is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {

    @Test
    public void sendsRecordedVoice() throws Exception {
        Users.User me = Chat.signedIn("0911300001", "Alice");
        ChatPeer bob = new ChatPeer("0911300002", "Bob");
        bob.says(me, "call me or say it");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        int stored = StandInServer.get().files.size();

        room.findViewById(R.id.btnRecord).performClick();
        assertEquals(room.getString(R.string.chatroom_record_feature_prompt), ShadowToast.getTextOfLatestToast());
        record(room, "x".getBytes(), 300);
        assertEquals(room.getString(R.string.msg_too_short), ShadowToast.getTextOfLatestToast());
        record(room, "first clip".getBytes(), 1500);
        record(room, "second clip".getBytes(), 2500);

        assertTrue("both clips reach Bob", StartApp.waitFor(() -> bob.got(t -> t != 0 && t != 90 && t != 11).size() == 2, 15000));
        StartApp.waitFor(() -> false, 1000);
        assertEquals(2, bob.got(t -> t != 0 && t != 90 && t != 11).size());
        assertEquals(stored + 2, StandInServer.get().files.size());
        List<Long> lengths = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t != 0 && t != 90 && t != 11)) {
            JSONObject content = new JSONObject(bob.read(message));
            lengths.add(content.getLong("voice_duration"));
            String key = content.getString("voice_key");
            assertTrue("the message names the stored clip", StandInServer.get().files
                    .containsKey(key.substring(0, key.indexOf('@'))));
        }
        java.util.Collections.sort(lengths);
        assertTrue(lengths.toString(), lengths.get(0) >= 1500 && lengths.get(0) < 2500 && lengths.get(1) >= 2500);
        assertEquals(3, Chat.messages(me, bob.user.name).size());
    }

    /** Long-presses the record button, lets the (stand-in) recorder's file hold the bytes for the given time, then
     *  taps send on the record panel. */
    private static void record(DefaultChatRoomActivity room, byte[] sound, long millis) throws Exception {
        room.findViewById(R.id.btnRecord).performLongClick();
        Files.write(Paths.get(Chat.<RecordUtil>field(room, "recordUtil").getAudioPath()), sound);
        StartApp.waitFor(() -> false, millis); // the clip's length is read from the wall clock
        room.findViewById(R.id.recordSendBtn).performClick();
    }
}
