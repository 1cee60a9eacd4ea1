/*
 * Picks three documents in Bob's room: a name of 144 characters (140 "n" plus ".txt") is refused
 * with the app's alert, and the other two reach Bob as messages. For each message the test checks
 * the file_name, and checks that the part of file_key before '@' is a key stored on the server. It
 * also checks that the server's file count grew by exactly two.
 */
package com.cymevia.securecomm.chat;

import android.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents picked in the room (content Uris of the device's documents) are uploaded to the stand-in and sent
 *  as file messages under their own names that name the stored key; a document whose name is too long is refused
 *  with the app's own message. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileTest {

    @Test
    public void sendsPickedFiles() throws Exception {
        Users.User me = Chat.signedIn("0911310001", "Alice");
        ChatPeer bob = new ChatPeer("0911310002", "Bob");
        bob.says(me, "send me the files");
        Chat.grantStorage();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        // The server's file map may already hold entries, so the growth is measured from this
        // count.
        int stored = StandInServer.get().files.size();

        Chat.pickFile(room, file(new String(new char[140]).replace('\0', 'n') + ".txt", "too long"));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(room.getString(R.string.file_name_is_too_long), shadowOf(refused).getMessage().toString());
        Chat.pickFile(room, file("notes.txt", "first file"));
        Chat.pickFile(room, file("report.csv", "a,b\n1,2\n"));

        // Types 0, 90 and 11 are filtered out, so only the file messages are counted.
        assertTrue("both files reach Bob", StartApp.waitFor(() -> bob.got(t -> t != 0 && t != 90 && t != 11).size() == 2, 15000));
        // After a one-second pause the count is taken again, so an extra message arriving late
        // would fail the test.
        StartApp.waitFor(() -> false, 1000);
        assertEquals(2, bob.got(t -> t != 0 && t != 90 && t != 11).size());
        assertEquals(stored + 2, StandInServer.get().files.size());
        List<String> names = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t != 0 && t != 90 && t != 11)) {
            JSONObject content = new JSONObject(bob.read(message));
            names.add(content.getString("file_name"));
            String key = content.getString("file_key");
            // Only the part of file_key before '@' is looked up in the server's stored files.
            assertTrue("the message names the stored file", StandInServer.get().files
                    .containsKey(key.substring(0, key.indexOf('@'))));
        }
        // Sorted so the check does not depend on the order in which the messages arrived.
        java.util.Collections.sort(names);
        assertEquals("[notes.txt, report.csv]", names.toString());
    }

    private static File file(String name, String text) throws Exception {
        // The documents are written to the application's cache directory before being picked.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
