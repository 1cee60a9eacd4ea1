/*
 * Checks that picking videos in a chat room uploads a thumbnail and a video for each, and sends
 * Bob a message that names both stored keys and the clip's length. It also checks that a file with
 * no video metadata is refused in the preview. `file` writes bytes to the cache directory and, for
 * a video, registers metadata and a frame with ShadowMediaMetadataRetriever and adds the file to
 * VIDEOS. CopiesKeepMetadata maps any byte-identical copy of a registered file back to its path,
 * so copies made later still read as that video. Each pick waits for its message to arrive before
 * the next pick starts.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.activity.VideoPreviewActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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

/** Videos picked in the gallery the room opens are uploaded (thumbnail and video) and sent as video messages
 *  that name the stored thumbnail and video; a broken video is refused by the preview with the app's own message. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ChatVideoTest.CopiesKeepMetadata.class, RetrofitOnMainThread.class})
public class ChatVideoTest {

    /** The videos of the gallery (the files the media stand-in knows). */
    private static final List<File> VIDEOS = new ArrayList<>();

    /** The picker and the transcoder stand-in copy a video unchanged (the picked copy, "<name>_transcode_<time>.mp4"):
     *  the media stand-in reads a copy as it reads the gallery's video. */
    @org.robolectric.annotation.Implements(MediaMetadataRetriever.class)
    public static class CopiesKeepMetadata extends ShadowMediaMetadataRetriever {
        /**
         * Swaps the path for that of the VIDEOS entry whose bytes equal the file's (Files.mismatch
         * returns -1 only for identical contents), so metadata registered under the gallery name
         * is found for a copy under another name. A path matching no entry passes through
         * unchanged; if several entries matched, the last one would win.
         */
        @org.robolectric.annotation.Implementation
        @Override
        protected void setDataSource(String path) {
            File copy = new File(path);
            for (File video : VIDEOS) {
                try {
                    // isFile comes first so a path that does not exist never reaches
                    // Files.mismatch, which would throw on it.
                    if (copy.isFile() && Files.mismatch(video.toPath(), copy.toPath()) == -1) {
                        path = video.getPath();
                    }
                } catch (java.io.IOException e) {
                    // Any read failure during the comparison surfaces as IllegalArgumentException,
                    // failing the test at the read.
                    throw new IllegalArgumentException(e);
                }
            }
            super.setDataSource(path);
        }
    }

    @Test
    public void sendsPickedVideos() throws Exception {
        Users.User me = Chat.signedIn("0911290001", "Alice");
        ChatPeer bob = new ChatPeer("0911290002", "Bob");
        bob.says(me, "show me the clips");
        Chat.grantStorage();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        // Counted before sending so the end can require exactly four new files: two thumbnails
        // plus two videos.
        int stored = StandInServer.get().files.size();

        // The broken file gets no registered metadata, so the preview finds no video in it.
        VideoPreviewActivity broken = preview(file("broken.mp4", "not a video".getBytes(StandardCharsets.UTF_8), false));
        List<String> shown = new ArrayList<>();
        // Collects the message of every dialog still showing, so the check does not depend on
        // which dialog is the latest.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                shown.add(message.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains(room.getString(R.string.text_video_broken)));
        assertEquals(View.GONE, broken.findViewById(R.id.send_button).getVisibility());
        String[] names = {"party.mp4", "beach.mp4"};
        for (int sent = 0; sent < names.length; sent++) {
            // A video is far larger than its thumbnail (the two are uploaded side by side).
            byte[] frames = new byte[512 * 1024];
            // Seeding with the loop index gives the two videos different bytes, so each copy
            // matches only its own original in CopiesKeepMetadata.
            new java.util.Random(sent).nextBytes(frames);
            room.findViewById(R.id.inputBtnPhoto).performClick();
            Gallery.pick(room, 3, Gallery.add(file(names[sent], frames, true), "video/mp4"));
            int count = sent + 1;
            // count is a fresh variable per pass so the lambda can capture it; the wait ends once
            // Bob holds that many messages other than types 0, 90 and 11.
            assertTrue("video " + count + " reaches Bob", StartApp.waitFor(
                    () -> bob.got(t -> t != 0 && t != 90 && t != 11).size() == count, 20000));
        }

        // A condition that never holds just waits one second, so a late extra message would still
        // be counted below.
        StartApp.waitFor(() -> false, 1000);
        assertEquals(2, bob.got(t -> t != 0 && t != 90 && t != 11).size());
        assertEquals(stored + 4, StandInServer.get().files.size());
        for (MessagesArea.Stored message : bob.got(t -> t != 0 && t != 90 && t != 11)) {
            JSONObject content = new JSONObject(bob.read(message));
            for (String field : new String[]{"thumb_key", "video_key"}) {
                String key = content.getString(field);
                // A key must hold an '@', and the part before it must be a file the server stored.
                assertTrue("the message names the stored " + field + ": " + content, key.contains("@")
                        && StandInServer.get().files.containsKey(key.substring(0, key.indexOf('@'))));
            }
            // 3000 is the METADATA_KEY_DURATION that `file` registered for each video.
            assertEquals(3000, content.getLong("video_duration"));
        }
        // Three messages: Bob's opening line plus the two videos.
        assertEquals(3, Chat.messages(me, bob.user.name).size());
    }

    /** The preview the gallery opens for a picked video. */
    private static VideoPreviewActivity preview(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class)
                .putExtra("EXTRA_VIDEO_PREVIEW_OUTPUT", video.getPath())
                .putExtra("EXTRA_VIDEO_PREVIEW_FROM", "CustomVideoGalleryActivity");
        // setup() drives the activity through create, start and resume, so the preview has already
        // checked the file when it returns.
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    /** A file the media stand-in reads as a 64x48 video (or as no video). */
    private static File file(String name, byte[] bytes, boolean video) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        if (video) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            // A frame at time 0 gives the app a bitmap to make the thumbnail from.
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            // Only files registered as videos join VIDEOS, so the broken file is never matched to
            // one.
            VIDEOS.add(file);
        }
        return file;
    }
}
