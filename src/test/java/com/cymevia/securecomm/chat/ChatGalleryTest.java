package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.ChatGalleryActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J42: the room's gallery lists the pictures sent in it, and not its text messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryTest {

    @Test
    public void galleryListsTheRoomsPictures() throws Exception {
        Users.User me = Chat.signedIn("0911420001", "Alice");
        ChatPeer bob = new ChatPeer("0911420002", "Bob");
        bob.says(me, "send the pictures");
        Chat.grantStorage();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        for (String name : new String[]{"one.png", "two.png"}) {
            room.findViewById(R.id.inputBtnPhoto).performClick();
            Gallery.pick(room, 3, Gallery.add(ChatImageTest.image(name, Color.RED), "image/png"));
        }
        assertTrue(StartApp.waitFor(() -> bob.got(t -> t != 0 && t != 90).size() == 2, 20000));

        Intent intent = new Intent(room, ChatGalleryActivity.class).putExtra("PARAM_CONTACT",
                com.cymevia.securecomm.db.SecureCommDBManager.getInstance(me.name).getContactByAccountName(bob.user.name))
                .putExtra("PARAM_TEXT_TITLE", "Bob");
        ChatGalleryActivity gallery = Robolectric.buildActivity(ChatGalleryActivity.class, intent).setup().get();
        assertTrue("the pictures show", StartApp.waitFor(() -> {
            RecyclerView media = gallery.findViewById(R.id.mediaRecyclerView);
            return media != null && media.getAdapter() != null && media.getAdapter().getItemCount() > 0;
        }, 10000));
        RecyclerView media = gallery.findViewById(R.id.mediaRecyclerView);
        assertEquals("both pictures, no text", 2, media.getAdapter().getItemCount());
    }
}
