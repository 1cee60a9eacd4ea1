package com.cymevia.securecomm.chat;

import android.net.ConnectivityManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import server.FilesArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Interrupted transfers, as the app records and takes them up again: an own file message whose upload is
 *  broken off stays unsent in the room's database (status 0, no global id); a received clip whose file is not
 *  fetched stays hidden (show 0). No transfer resumes at a byte offset: each try sends or fetches the whole file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RetrofitOnMainThread.class)
public class ChatTransferTest {

    /** Within 15 minutes the redo pass (the network coming back) uploads the unsent file again and sends it; after
     *  that the pass leaves it, the row's menu offers Resend, and the user's Resend sends it. */
    @Test
    public void brokenUploadGoesAgainOnTheRedoPassOrTheUsersResend() throws Exception {
        Users.User me = Chat.signedIn("0911880001", "Alice");
        ChatPeer bob = new ChatPeer("0911880002", "Bob");
        bob.says(me, "send me the file");
        Chat.grantStorage();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        long uploads = uploads(me);
        MessagesArea.Stored before = bob.last(8);
        byte[] bytes = pickBrokenUpload(me, bob, room, "report.bin");
        // Still sending for the user: the row's menu offers no Resend within 15 minutes.
        assertEquals("[" + room.getString(R.string.btn_delete) + "]", Chat.menu(room, "report.bin").toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        networkReturns();
        before = assertSentWhole(me, bob, before, bytes, "report.bin");
        assertEquals("uploaded again from the start, once", uploads + 2, uploads(me));

        bytes = pickBrokenUpload(me, bob, room, "minutes.pdf");
        PreferenceUtil.getInstance().setTimeDiff(-16 * 60 * 1000L);    // the app's clock: 16 minutes later
        networkReturns();
        StartApp.waitFor(() -> false, 3000);
        assertEquals("the redo pass leaves a message older than 15 minutes", uploads + 3, uploads(me));
        assertEquals(0, unsent(me, bob).getStatus());
        List<String> items = Chat.menu(room, "minutes.pdf");
        assertEquals("[" + room.getString(R.string.btn_delete) + ", " + room.getString(R.string.btn_resent) + "]", items.toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(room.getString(R.string.btn_resent)));
        assertSentWhole(me, bob, before, bytes, "minutes.pdf");
        assertEquals(uploads + 4, uploads(me));
    }

    /** Downloads: a received voice clip is stored hidden until its file is fetched. A fetch broken off is made
     *  again at once, from the start, and the clip shows with the very bytes sent; a file gone from the server is
     *  not asked again then (the message stays hidden), only at the next redo pass, and stays hidden. */
    @Test
    public void brokenDownloadIsFetchedAgainAndAGoneFileStaysHidden() throws Exception {
        Users.User me = Chat.signedIn("0911880021", "Erin");
        ChatPeer bob = new ChatPeer("0911880022", "Frank");
        bob.says(me, "listen");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        byte[] clip = new byte[12000];
        new Random(8).nextBytes(clip);

        String key = sendVoice(bob, me, clip, true);
        assertTrue("the clip shows", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 2, 15000));
        ChatMessage shown = Chat.messages(me, bob.user.name).get(1);
        assertEquals(3, shown.getMsgType());
        assertArrayEquals(clip, Files.readAllBytes(new File(new JSONObject(shown.getMsg()).getString("voice_path")).toPath()));
        assertEquals("broken off once, then fetched whole", 2, fetches(key));

        String gone = sendVoice(bob, me, clip, false);
        assertTrue(StartApp.waitFor(() -> fetches(gone) == 1 && db.getUnfinishedMessages().size() == 1, 15000));
        StartApp.waitFor(() -> false, 2000);
        assertEquals("not asked again after a missing file", 1, fetches(gone));
        assertEquals(2, Chat.messages(me, bob.user.name).size());
        networkReturns();
        assertTrue("the redo pass asks again", StartApp.waitFor(() -> fetches(gone) == 2, 10000));
        StartApp.waitFor(() -> false, 2000);
        assertEquals(1, db.getUnfinishedMessages().size());
        assertEquals(2, Chat.messages(me, bob.user.name).size());
    }

    /** The peer sends a voice clip zipped with a password, as the app's own upload stores it (kept on the stand-in
     *  or, for a file gone from the server, removed); the stand-in breaks the first download of a kept one off. */
    private static String sendVoice(ChatPeer bob, Users.User me, byte[] clip, boolean stored) throws Exception {
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.m4a");
        Files.write(voice.toPath(), clip);
        String password = "pw-" + System.nanoTime();
        String tagged = ChatPeer.upload(voice, password);
        String key = tagged.substring(0, tagged.indexOf('@'));
        if (stored) {
            StandInServer.get().area(FilesArea.class).cutDownloads.add(key);
        } else {
            StandInServer.get().files.remove(key);
        }
        bob.send(me.name, 5, new JSONObject().put("voice_key", tagged).put("voice_url", "")
                .put("voice_duration", 2000).put("zip_password", password).toString());
        return key;
    }

    /** The downloads of this key (a fresh UUID: no other key starts with it). */
    private static int fetches(String key) {
        return StandInServer.get().count(0, "GET /file/" + key);
    }

    /** Picks a new file in the room while the stand-in breaks the next upload off: the app says so and keeps the
     *  message unsent; the stand-in stored nothing. */
    private static byte[] pickBrokenUpload(Users.User me, ChatPeer bob, DefaultChatRoomActivity room, String name) throws Exception {
        byte[] bytes = new byte[30000];
        new Random(name.hashCode()).nextBytes(bytes);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(picked.toPath(), bytes);
        int stored = StandInServer.get().files.size();
        StandInServer.get().area(FilesArea.class).cutNextUpload.set(true);
        ShadowToast.reset();
        Chat.pickFile(room, picked);
        assertTrue("the upload was broken off", StartApp.waitFor(() ->
                room.getString(R.string.info_service_error).equals(ShadowToast.getTextOfLatestToast()), 15000));
        ChatMessage unsent = unsent(me, bob);
        assertEquals(0, unsent.getStatus());
        assertEquals(name, new JSONObject(unsent.getMsg()).getString("file_name"));
        assertEquals(stored, StandInServer.get().files.size());
        return bytes;
    }

    /** The one unsent file message of the room, as the redo pass reads it. */
    private static ChatMessage unsent(Users.User me, ChatPeer bob) {
        List<ChatMessage> unsent = SecureCommDBManager.getInstance(me.name).getUnsentFileMessage().get(bob.user.name);
        assertEquals(1, unsent.size());
        return unsent.get(0);
    }

    private static long uploads(Users.User me) {
        return StandInServer.get().received.stream().filter(("POST /user_service/v3/file/" + me.id)::equals).count();
    }

    /** The platform tells the main screen's network callback that a network is there again. */
    private static void networkReturns() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** The file reaches the peer (a file message after the one before, returned), the stored zip opens with the
     *  message's password to the very bytes picked, and the room's row is no longer unsent. */
    private static MessagesArea.Stored assertSentWhole(Users.User me, ChatPeer bob, MessagesArea.Stored before, byte[] bytes, String name) throws Exception {
        assertTrue("the file reaches the peer", StartApp.waitFor(() -> bob.last(8) != before, 15000));
        JSONObject content = new JSONObject(bob.read(bob.last(8)));
        assertEquals(name, content.getString("file_name"));
        String key = content.getString("file_key");
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got.zip");
        Files.write(zip.toPath(), StandInServer.get().files.get(key.substring(0, key.indexOf('@'))));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got");
        ZipUtil.extractAll(zip.getPath(), out.getPath(), content.getString("zip_password"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(out, name).toPath()));
        assertTrue(StartApp.waitFor(() -> SecureCommDBManager.getInstance(me.name).getUnsentFileMessage().get(bob.user.name) == null, 10000));
        return bob.last(8);
    }
}
