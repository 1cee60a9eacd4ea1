/*
 * Two gallery tests share two helpers. The first sends two pictures from Alice's room and receives
 * one from Bob, opens the gallery from the room's button, and checks the media count and each
 * card's sender name. The second stores a group video message with an empty thumbnail straight in
 * the database, opens the gallery for that group, and checks that binding its card wrote a
 * thumbnail file path back into the stored message. allTab waits for the "all" tab to hold a given
 * card count; card makes and binds one card as the adapter would, so cards are read without laying
 * the list out.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui2.view.ChatGalleryActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.GroupsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The room's gallery, opened with the room's gallery button, lists the pictures sent in it and not its text
 *  messages; each card names its sender: one's own pictures the account's own name, the peer's the peer's. */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryTest {

    @Test
    public void galleryListsTheRoomsPictures() throws Exception {
        Users.User me = Chat.signedIn("0911420001", "Alice");
        ChatPeer bob = new ChatPeer("0911420002", "Bob");
        // Bob's text puts a message that is not a picture in the room, which the count of three
        // below must leave out.
        bob.says(me, "send the pictures");
        // Granted before the photo button is pressed; without it the button only asks for the
        // permission, as ChatImageTest checks.
        Chat.grantStorage();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        for (String name : new String[]{"one.png", "two.png"}) {
            room.findViewById(R.id.inputBtnPhoto).performClick();
            // ChatImageTest.image writes a 64x48 red PNG to the cache directory; Gallery.add
            // registers it as image/png and Gallery.pick answers the room's request with it.
            Gallery.pick(room, 3, Gallery.add(ChatImageTest.image(name, Color.RED), "image/png"));
        }
        // Counts Bob's received messages whose type is neither 0 nor 90; two means both picks were
        // sent.
        assertTrue(StartApp.waitFor(() -> bob.got(t -> t != 0 && t != 90).size() == 2, 20000));
        // Bob sends a picture back: a thumbnail file, the full file, the numbers 64 and 48
        // matching the bitmaps' size, and an empty last argument.
        bob.sendImage(me.name, ChatImageTest.image("three_t.png", Color.BLUE),
                ChatImageTest.image("three.png", Color.BLUE), 64, 48, "");
        // Waits until Alice's room stores a type-2 message owned by Bob, so the gallery opens with
        // all three pictures present.
        assertTrue("Bob's picture is stored", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).stream()
                .anyMatch(m -> m.getOwner().equals(bob.user.name) && m.getMsgType() == 2), 20000));

        View galleryButton = room.findViewById(R.id.chatGalleryLayout);
        assertTrue(galleryButton.isEnabled());
        // performClick returns true only when the view has a click listener, so this also checks
        // that the button is wired.
        assertTrue(galleryButton.performClick());
        // StartApp.started returns the intent the room started for ChatGalleryActivity; building
        // from it hands the gallery the room's extras.
        ChatGalleryActivity gallery = Robolectric.buildActivity(ChatGalleryActivity.class,
                StartApp.started(room, ChatGalleryActivity.class)).setup().get();
        assertTrue("the pictures show", StartApp.waitFor(() -> {
            RecyclerView media = gallery.findViewById(R.id.mediaRecyclerView);
            return media != null && media.getAdapter() != null && media.getAdapter().getItemCount() > 0;
        }, 10000));
        RecyclerView media = gallery.findViewById(R.id.mediaRecyclerView);
        // Two pictures from Alice plus one from Bob; Bob's opening text must not add a fourth
        // item.
        assertEquals("the three pictures, no text", 3, media.getAdapter().getItemCount());

        // The "all" tab's cards, each with its sender's name.
        RecyclerView all = allTab(gallery, 3);
        // Each card is made and bound through card(), so the names come from the adapter's binding
        // even for cards that are not laid out.
        List<String> senders = new ArrayList<>();
        for (int i = 0; i < all.getAdapter().getItemCount(); i++) {
            senders.add(((TextView) card(all, i).itemView.findViewById(R.id.postCreatorTxt)).getText().toString());
        }
        // Sorted so the check does not depend on card order; the expected list is Alice's two
        // cards and Bob's one.
        Collections.sort(senders);
        assertEquals("[Alice, Alice, Bob]", senders.toString());
    }

    /** A group video without a thumbnail, shown in the group's gallery, keeps its first frame as its thumbnail. */
    @Test
    public void groupVideoKeepsItsThumbnail() throws Exception {
        Users.User me = Chat.signedIn("0911420011", "Alice");
        SignIn.startUpChecked(me);   // the start-up pass's all-rooms reply must not land after the group is made here
        // The group is opened on the server first so that its id can be stored locally through
        // createNewGroup.
        GroupsArea.Room group = StandInServer.get().area(GroupsArea.class).open(me, "Clips");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        db.createNewGroup(group.id, me.name, me.name, "Clips", "", "", 1, 1);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The file only has to exist, and its three bytes are not a playable video. The frame
        // comes from ShadowMediaMetadataRetriever, which hands back the 64x48 bitmap registered
        // for this path at time 0.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        long now = System.currentTimeMillis();
        // Stored with an empty thumb_path so the gallery has to produce one; the returned id is
        // used later to read the row back.
        long id = db.saveGroupMessage(group.id, 6, 0, me.name, "", new JSONObject().put("video_path", clip.getPath())
                .put("thumb_path", "").put("video_duration", 3000).toString(), 0, 0, "", now, false, 1, now, 0, "", 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatGalleryActivity.class)
                .putExtra("PARAM_GROUP_ID", group.id).putExtra("PARAM_TEXT_TITLE", "Clips");
        ChatGalleryActivity gallery = Robolectric.buildActivity(ChatGalleryActivity.class, intent).setup().get();
        // Binding the only card is the step under test; the lines below read the message back to
        // see what path it left.
        card(allTab(gallery, 1), 0);
        String thumb = new JSONObject(db.getGroupMessageById(id).getMsg()).optString("thumb_path");
        assertTrue("the group message keeps its thumbnail: " + thumb, !thumb.isEmpty() && new File(thumb).isFile());
    }

    /** The gallery's "all" tab once it holds this many cards. */
    private static RecyclerView allTab(ChatGalleryActivity gallery, int cards) throws InterruptedException {
        // Polls up to ten seconds until the adapter holds exactly this many cards; any other count
        // makes the assertion fail rather than return early.
        assertTrue(StartApp.waitFor(() -> {
            RecyclerView all = gallery.findViewById(R.id.safeBoxRecyclerView);
            return all != null && all.getAdapter() != null && all.getAdapter().getItemCount() == cards;
        }, 10000));
        return gallery.findViewById(R.id.safeBoxRecyclerView);
    }

    /** The card at this position, made and bound as the list makes and binds it. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder card(RecyclerView all, int position) {
        // Unchecked cast: the adapter's holder type is unknown here, but createViewHolder and
        // bindViewHolder need only a ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> cards = (RecyclerView.Adapter<RecyclerView.ViewHolder>) all.getAdapter();
        // The view type is taken from the position, so the holder matches the layout the adapter
        // uses for that card.
        RecyclerView.ViewHolder holder = cards.createViewHolder(all, cards.getItemViewType(position));
        cards.bindViewHolder(holder, position);
        return holder;
    }
}
