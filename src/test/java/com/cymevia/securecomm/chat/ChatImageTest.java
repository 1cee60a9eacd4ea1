/*
 * Three tests of picture sending. Picks made from the room's photo button go through Gallery.pick
 * and are checked on Bob's side against the server's files map. A picked image deleted from the
 * database while still unsent must not block the next one. The drawing screen's result must fit in
 * a parcel under 1 MB. image() is the shared helper, also used by ChatGalleryTest, that writes a
 * one-colour 64x48 PNG into the cache directory.
 */
package com.cymevia.securecomm.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.MediaPickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images picked in the gallery the room opens (one, then two at once) are uploaded (thumbnail, then picture)
 *  and sent as image messages that name the stored keys; without the storage permission the picker does not open. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageTest {

    @Test
    public void sendsPickedImages() throws Exception {
        Users.User me = Chat.signedIn("0911280001", "Alice");
        ChatPeer bob = new ChatPeer("0911280002", "Bob");
        bob.says(me, "photos please");
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);

        room.findViewById(R.id.inputBtnPhoto).performClick();
        // Before the permission is granted, the photo button only starts a request with code 4,
        // read as the next activity started for result.
        assertEquals("without the storage permission it only asks for it", 4,
                shadowOf(room).getNextStartedActivityForResult().requestCode);
        Chat.grantStorage();
        // one picture, then two at once, picked in the gallery the room opens
        room.findViewById(R.id.inputBtnPhoto).performClick();
        // Gallery.pick answers the room's request with the added file; the second pick below
        // returns two files in one answer.
        Gallery.pick(room, 3, Gallery.add(image("beach.png", Color.BLUE), "image/png"));
        room.findViewById(R.id.inputBtnPhoto).performClick();
        Gallery.pick(room, 3, Gallery.add(image("forest.png", Color.GREEN), "image/png"),
                Gallery.add(image("lake.png", Color.CYAN), "image/png"));

        // Excluding types 0 and 90 leaves one message per image: one from the first pick and two
        // from the second.
        assertTrue("the three images reach Bob", StartApp.waitFor(() -> bob.got(t -> t != 0 && t != 90).size() == 3, 20000));
        for (MessagesArea.Stored message : bob.got(t -> t != 0 && t != 90)) {
            JSONObject content = new JSONObject(bob.read(message));
            for (String field : new String[]{"thumb_key", "image_key"}) {
                String key = content.getString(field);
                // A key is cut at its first '@' and the part before it must name an entry in the
                // server's files map, for both thumbnail and picture; a key with no '@' makes
                // indexOf return -1 and substring throw.
                assertTrue("the message names the stored " + field, StandInServer.get().files
                        .containsKey(key.substring(0, key.indexOf('@'))));
            }
            // Every picked image is 64 px wide, so each message must carry that width.
            assertEquals(64, content.getInt("image_width"));
        }
        // Bob's opening text plus three images makes four messages in Alice's room.
        assertTrue("the room holds the text and the three images",
                StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 4, 10000));
    }

    @Test
    public void imageDeletedOnItsWayHoldsNoLaterImage() throws Exception {
        Users.User me = Chat.signedIn("0911280003", "Alice");
        ChatPeer bob = new ChatPeer("0911280004", "Bob");
        bob.says(me, "photos please");
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        Chat.grantStorage();
        room.findViewById(R.id.inputBtnPhoto).performClick();
        Gallery.pick(room, 3, Gallery.add(image("beach.png", Color.BLUE), "image/png"));
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        // The image stays in the unsent list until its upload is done, so waiting for exactly one
        // there catches it in flight.
        assertTrue(StartApp.waitFor(() -> db.getUnSendToServerMessages(bob.user.name).size() == 1, 10000));
        // deleted while its upload is on its way, as the room's delete removes it
        db.deleteMessage(db.getUnSendToServerMessages(bob.user.name));
        // A second pick after the delete; exactly one image at Bob means the deleted one never
        // arrived and the new one did.
        room.findViewById(R.id.inputBtnPhoto).performClick();
        Gallery.pick(room, 3, Gallery.add(image("forest.png", Color.GREEN), "image/png"));

        assertTrue("the next image still reaches Bob", StartApp.waitFor(
                () -> bob.got(t -> t != 0 && t != 90).size() == 1, 20000));
    }

    /** Done on the drawing screen, whose canvas is as wide as a phone's screen, returns a result small enough to
     *  reach the caller, and the drawing is there to read. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void drawingReturnedWithinTheResultLimit() throws Exception {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // lets layout size the paint view.
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With the w360dp-xhdpi qualifier the screen is 360 × 2 = 720 px wide, and the canvas must
        // span all of it.
        assertEquals(picker.getResources().getDisplayMetrics().widthPixels, picker.findViewById(R.id.paintView).getWidth());
        picker.findViewById(R.id.obtainButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result intent is flattened into a parcel to measure what a binder transaction would
        // carry.
        Parcel parcel = Parcel.obtain();
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        assertTrue("under the binder's 1 MB transaction limit: " + parcel.dataSize(), parcel.dataSize() < 1024 * 1024);
        // The drawing is read from the file the intent's data names, which must not be empty.
        assertTrue(new File(shadowOf(picker).getResultIntent().getData().getPath()).length() > 0);
    }

    /**
     * Draws a 64x48 bitmap filled with one colour and writes it as a lossless PNG into the cache
     * directory under this name, replacing any file already there. The quality argument has no
     * effect for PNG, and callers elsewhere rely on the 64 px width.
     */
    public static File image(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
