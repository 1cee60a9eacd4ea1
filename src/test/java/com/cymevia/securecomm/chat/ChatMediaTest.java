/*
 * Checks how the chat room opens media another account sent: a picture whose hosted file was
 * removed, a picture that is viewed, saved and shared, and a video that is refused while storage
 * stats are absent and then fetched, played and saved. A second test checks that the picture pager
 * still fills its pages after the viewer is stopped and resumed. Each tap opens the room afresh
 * through tapOnly, finds the message's bubble by the ChatMessage tag, clicks it and collects the
 * started intent. Files are checked through the paths the app writes into the stored message JSON,
 * read by pathOf. The peer's files are created in one temporary folder kept in a static field.
 */
package com.cymevia.securecomm.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.cymevia.securecomm.JobWork;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ImageFullScreenActivity;
import com.cymevia.securecomm.ui2.view.VideoPlayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media another account sent (packed as the app's sender packs them) are opened from the chat: a picture in
 *  the full-screen viewer (downloaded from the file host, unpacked), saved to the gallery folder and shared by a
 *  content URI; a video downloaded by the download job, handed to the player and saved (not fetched while free
 *  storage is short); a picture the file host no longer holds shows the app's expiry message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, ChatMediaTest.DownloadedVideo.class})
public class ChatMediaTest {

    /** The media stand-in reads the downloaded copy ("<time>_clip.mp4") as the video the peer recorded. */
    @Implements(MediaMetadataRetriever.class)
    public static class DownloadedVideo extends ShadowMediaMetadataRetriever {
        /**
         * ShadowMediaMetadataRetriever returns frames by data-source string, so any downloaded
         * path ending in "clip.mp4" is mapped to the plain "clip.mp4" key. That is the key under
         * which the test registers the video's frame with addFrame, so the downloaded copy yields
         * that frame.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path.endsWith("clip.mp4") ? "clip.mp4" : path);
        }
    }

    @Test
    public void viewsSavesAndSharesReceivedMedia() throws Exception {
        Users.User me = Chat.signedIn("0911370001", "Alice");
        ChatPeer bob = new ChatPeer("0911370002", "Bob");
        Chat.grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The message store is opened by account name, so it is the same store the room reads and
        // writes for this account.
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);

        // A picture whose file the host has dropped (expired): the viewer says so and marks the message.
        String gone = bob.sendImage(me.name, image("forest_t.png", Color.GREEN, 16), image("forest.png", Color.GREEN, 64), 64, 48, "");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 20000));
        StandInServer.get().files.remove(gone.substring(0, gone.indexOf('@')));
        // The expired picture is the first message in the room, at index 0.
        long forest = Chat.messages(me, bob.user.name).get(0).getId();
        ImageFullScreenActivity expired = open(tap(me, bob, forest, R.id.imageFrameLeft), ImageFullScreenActivity.class);
        assertTrue(StartApp.waitFor(() -> ShadowToast.showedToast(expired.getString(R.string.text_file_expire_content)), 10000));
        // The viewer records the expiry in the stored message body as "expired": 1.
        assertEquals(1, new JSONObject(db.getMessageById(forest).getMsg()).getInt("expired"));
        expired.finish();

        // A picture: viewed, saved, shared.
        File sent = image("beach.png", Color.BLUE, 64);
        // The bytes are read before sending because upload deletes the source file after zipping
        // it.
        byte[] beachBytes = Files.readAllBytes(sent.toPath());
        bob.sendImage(me.name, image("beach_t.png", Color.BLUE, 16), sent, 64, 48, "the beach");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 2, 20000));
        long beach = Chat.messages(me, bob.user.name).get(1).getId();
        ImageFullScreenActivity viewer = open(tap(me, bob, beach, R.id.imageFrameLeft), ImageFullScreenActivity.class);
        // pathOf falls back to "/nothing" while the body has no image_path, so this waits until
        // the viewer has both written the path and created the file.
        assertTrue("the picture is fetched and unpacked", StartApp.waitFor(() -> pathOf(db, beach, "image_path").exists(), 10000));
        File picture = pathOf(db, beach, "image_path");
        // The unpacked file must equal the original PNG byte for byte, which shows the zip
        // password round trip.
        assertArrayEquals(beachBytes, Files.readAllBytes(picture.toPath()));
        // reduce((a, b) -> b) keeps the last showing dialog that has the download button, which is
        // the viewer's most recent dialog.
        Dialog shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .filter(d -> d.findViewById(R.id.posterOverlayDownloadButton) != null).reduce((a, b) -> b).get();
        assertTrue("the viewer shows it", StartApp.waitFor(() -> showsBitmap(shown.getWindow().getDecorView()), 10000));

        shown.findViewById(R.id.posterOverlayDownloadButton).performClick();
        // The expected copy is Pictures/<app name>/<unpacked file name>.jpg in public external
        // storage.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.app_name)), picture.getName() + ".jpg");
        assertArrayEquals(beachBytes, Files.readAllBytes(saved.toPath()));
        // The saved copy must also be announced to the media scanner, and the broadcast's data
        // path must match the saved file.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.getPath().equals(i.getData().getPath())));

        shown.findViewById(R.id.posterOverlayShareButton).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share intent must carry the FileProvider URI of the unpacked picture, not a file
        // path.
        assertEquals("the picture's content URI", provided(picture), shared);

        // A video: fetched by the download job, unpacked, then played from a content URI.
        byte[] clip = new byte[256 * 1024];
        // A fixed seed gives the same 256 KiB (262,144 bytes) on every run, so the later byte
        // comparison is repeatable.
        new java.util.Random(37).nextBytes(clip);
        File video = new File(peerDir(), "clip.mp4");
        Files.write(video.toPath(), clip);
        ShadowMediaMetadataRetriever.addFrame("clip.mp4", 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        String videoKey = bob.sendVideo(me.name, image("clip_t.jpg", Color.RED, 16), video, 3000);
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3, 20000));
        long movie = Chat.messages(me, bob.user.name).get(2).getId();
        // With too little free storage the room says so and fetches nothing.
        DefaultChatRoomActivity full = tapOnly(me, bob, movie, R.id.videoFrameLeft);
        String noRoom = full.getString(R.string.info_insufficient_storage_receive);
        assertTrue(noRoom, StartApp.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) != null && Chat.hasText(d.findViewById(android.R.id.message), noRoom)), 5000));
        // Downloads are logged as "GET /file/<key>", with the key stripped of its "@v2" tag.
        String videoGet = "GET /file/" + videoKey.substring(0, videoKey.indexOf('@'));
        assertEquals(0, StandInServer.get().count(0, videoGet));
        // This registers 1<<20 (1,048,576) blocks for the total, free and available counts, which
        // gives the 256 KiB clip enough room on the next tap.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        tapOnly(me, bob, movie, R.id.videoFrameLeft);
        assertTrue("the video is fetched and unpacked", StartApp.waitFor(() -> pathOf(db, movie, "video_path").exists(), 15000));
        assertArrayEquals(clip, Files.readAllBytes(pathOf(db, movie, "video_path").toPath()));
        // The test expects play_status 4 once the download job has finished.
        assertEquals(4, db.getMessageById(movie).getPlay_status());
        assertTrue(StandInServer.get().count(0, videoGet) > 0);
        // Once the file exists, a third tap on the same bubble starts the player instead of a
        // download.
        Intent play = tap(me, bob, movie, R.id.videoFrameLeft);
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the location as a string extra, so it is parsed back into a Uri
        // before being compared.
        Uri played = Uri.parse(play.getStringExtra("VIDEO_PATH"));
        assertEquals("the video's content URI", provided(pathOf(db, movie, "video_path")), played);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        com.google.android.exoplayer2.Player exo = ((com.google.android.exoplayer2.ui.PlayerView)
                player.findViewById(R.id.video_view)).getPlayer();
        assertEquals("the player is given the video", played, exo.getCurrentMediaItem().playbackProperties.uri);
        player.findViewById(R.id.posterOverlayDownloadButton).performClick();
        // The video is saved in the same gallery folder as the picture, under its own unpacked
        // file name, with no ".jpg" added.
        assertArrayEquals("saved to the gallery folder", clip, Files.readAllBytes(new File(saved.getParentFile(),
                pathOf(db, movie, "video_path").getName()).toPath()));
    }

    /** The viewer sent to the background and back (another app in front meanwhile) still shows the pictures swiped to. */
    @Test
    public void swipedPicturesShowOnceTheViewerIsBack() throws Exception {
        Users.User me = Chat.signedIn("0911370003", "Alice");
        ChatPeer bob = new ChatPeer("0911370004", "Bob");
        Chat.grantStorage();
        for (String name : new String[]{"hill", "lake", "road"}) {
            bob.sendImage(me.name, image(name + "_t.png", Color.GREEN, 16), image(name + ".png", Color.GREEN, 64), 64, 48, "");
        }
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3, 20000));
        long hill = Chat.messages(me, bob.user.name).get(0).getId();
        // The controller is kept so that the viewer's lifecycle can be driven again after setup.
        org.robolectric.android.controller.ActivityController<ImageFullScreenActivity> viewer = Robolectric.buildActivity(
                ImageFullScreenActivity.class, tap(me, bob, hill, R.id.imageFrameLeft)).setup();
        Dialog shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .filter(d -> d.findViewById(R.id.posterOverlayDownloadButton) != null).reduce((a, b) -> b).get();
        // The pager is found by walking the dialog's view tree, because the test holds no id for
        // it.
        androidx.viewpager.widget.ViewPager pages = pager(shown.getWindow().getDecorView());
        assertTrue("the first pictures show", StartApp.waitFor(() -> allShow(pages), 10000));
        // Pausing, stopping, starting and resuming stands for the app going to the background and
        // coming back.
        viewer.pause().stop().start().resume();
        pages.setCurrentItem(1);
        // Idling between the two swipes lets the first page change settle before the second.
        ShadowLooper.idleMainLooper();
        pages.setCurrentItem(2);
        assertTrue("the pictures swiped to show", StartApp.waitFor(() -> allShow(pages), 10000));
    }

    // Searches the tree depth-first and returns the first ViewPager found, or null if there is
    // none; the loop condition also stops at views that are not groups.
    private static androidx.viewpager.widget.ViewPager pager(View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager) {
            return (androidx.viewpager.widget.ViewPager) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            androidx.viewpager.widget.ViewPager found = pager(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // An empty pager counts as not showing, so a wait cannot pass before any page has been
    // attached.
    private static boolean allShow(android.view.ViewGroup pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (!showsBitmap(pages.getChildAt(i))) {
                return false;
            }
        }
        return pages.getChildCount() > 0;
    }

    /** Opens the room afresh and taps the message's bubble; returns what the room started. */
    private static Intent tap(Users.User me, ChatPeer bob, long id, int bubble) throws Exception {
        DefaultChatRoomActivity room = tapOnly(me, bob, id, bubble);
        // A one-element array lets the polling lambda hand the started intent back to this method.
        Intent[] started = new Intent[1];
        assertTrue("the tap opens something", StartApp.waitFor(() ->
                (started[0] = shadowOf(room).getNextStartedActivity()) != null, 10000));
        return started[0];
    }

    // The room is reopened on every call, so each tap acts on a freshly loaded message list.
    private static DefaultChatRoomActivity tapOnly(Users.User me, ChatPeer bob, long id, int bubble) throws Exception {
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        ListView list = room.findViewById(R.id.listMessage);
        View[] found = new View[1];
        assertTrue("the message shows", StartApp.waitFor(() -> {
            // Each poll runs up to 100 ms of main-looper work, so the list adapter can load the
            // messages.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // getView is called with a null convertView, so it builds a separate view for each
                // row; the click goes to that view's listener, and the row on screen is not
                // touched.
                View frame = list.getAdapter().getView(i, null, list).findViewById(bubble);
                if (frame != null && frame.getTag() instanceof ChatMessage && ((ChatMessage) frame.getTag()).getId() == id) {
                    found[0] = frame;
                    return true;
                }
            }
            return false;
        }, 10000));
        // Earlier started intents are discarded, so the next one tap reads can only come from this
        // click.
        while (shadowOf(room).getNextStartedActivity() != null) {
            // dropped
        }
        found[0].performClick();
        return room;
    }

    // The intent must target the expected activity before that activity is built from it.
    private static <T extends android.app.Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static File pathOf(SecureCommDBManager db, long id, String field) {
        // The stored message body is parsed as JSON to read the file path the app wrote into it.
        com.google.gson.JsonObject content = new com.google.gson.JsonParser().parse(db.getMessageById(id).getMsg()).getAsJsonObject();
        // "/nothing" stands in for a missing field, so exists() is false for it.
        return new File(content.has(field) ? content.get(field).getAsString() : "/nothing");
    }

    // A view counts as showing a picture if it, or any view below it, is an ImageView holding a
    // BitmapDrawable.
    private static boolean showsBitmap(View view) {
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsBitmap(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Uri provided(File file) {
        // The authority must match the one the app uses when it creates URIs, or the expected and
        // actual URIs differ.
        return androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.cymevia.securecomm.fileprovider", file);
    }

    /** Where the peer's device keeps what it sends (not this device's app folders). */
    private static File peerDir() throws Exception {
        // The folder is created on the first call and reused afterwards, so every file made by
        // image and every video file share one directory.
        if (peerDir == null) {
            peerDir = Files.createTempDirectory("peer").toFile();
        }
        return peerDir;
    }

    private static File peerDir;

    private static File image(String name, int color, int width) throws Exception {
        // The height is three quarters of the width: 64 gives 48, matching the size passed to
        // sendImage, and 16 gives 12 for thumbnails.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(peerDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
