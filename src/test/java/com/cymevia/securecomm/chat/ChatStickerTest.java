/*
 * Stocks product 932 with two stickers on StandInServer and waits for it to appear in the
 * account's order list. It then opens the room's sticker panel on that product's page and sends
 * two stickers through the preview step. The peer's type-33 messages must name product and sticker
 * in send order, and the local room must hold the received text plus both stickers. The sticker
 * history must list the later sticker first.
 */
package com.cymevia.securecomm.chat;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.adapter.Pager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.MessagesArea;
import server.StandInServer;
import server.StickersArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stickers of an owned product, picked in the room's sticker panel, are sent as sticker messages (type 33)
 *  naming product and sticker and kept in the sticker history; with preview on, the first tap only previews. */
@RunWith(RobolectricTestRunner.class)
public class ChatStickerTest {

    @Test
    public void sendsPickedStickers() throws Exception {
        // A LinkedHashMap keeps the stickers in insertion order, smile then wink, each with
        // different bytes.
        Map<String, byte[]> faces = new LinkedHashMap<>();
        faces.put("smile", new byte[]{(byte) 0x89, 'P', 'N', 'G', 7});
        faces.put("wink", new byte[]{(byte) 0x89, 'P', 'N', 'G', 8});
        StandInServer.get().area(StickersArea.class).stock(932, "Faces", 0, faces);
        Users.User me = Chat.signedIn("0911320001", "Alice");
        ChatPeer bob = new ChatPeer("0911320002", "Bob");
        bob.says(me, "a sticker please");
        assertTrue("the free product is mine", StartApp.waitFor(
                () -> GlobalData.getInstance(me.name).getMyOrderList().contains(932), 10000));
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);

        room.findViewById(R.id.inputBtnSticker).performClick();
        ViewPager pager = room.findViewById(R.id.pager);
        // Two pages come before the owned products, so the product's page is its index in the
        // order list plus 2; at index 0 that is page 2.
        int page = 2 + GlobalData.getInstance(me.name).getMyOrderList().indexOf(932);
        pager.setCurrentItem(page);
        RecyclerView grid = (RecyclerView) ((Pager) pager.getAdapter()).getView(page);
        // Measuring and laying out the grid at 1080 by 600 makes it bind its cells, so getChildAt
        // below finds them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 600);
        // The panel's pages hold views of the same ids: take the room's own preview.
        View preview = Chat.field(room, "imgPreview");
        View previewFrame = Chat.field(room, "previewFrame");
        // Taps cell 1 and then cell 0, so wink is sent before smile, as the peer's list below
        // expects.
        for (int i : new int[]{1, 0}) {
            sticker(grid.getChildAt(i)).performClick();
            assertEquals("the first tap only previews", View.VISIBLE, previewFrame.getVisibility());
            // Tapping the shown preview sends the sticker and hides the frame.
            preview.performClick();
            assertEquals(View.GONE, previewFrame.getVisibility());
        }

        assertTrue("both stickers reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 33).size() == 2, 15000));
        List<String> sent = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t == 33)) {
            JSONObject content = new JSONObject(bob.read(message));
            sent.add(content.getInt("productId") + "/" + content.getString("stickerId"));
        }
        assertEquals("[932/wink, 932/smile]", sent.toString());
        // The peer's one text and the two stickers make three stored messages.
        assertTrue("Bob's text and both stickers kept", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3, 10000));
        String history = PreferenceUtil.getInstance().getHistoryStickers();
        // indexOf gives -1 for an absent name, so this holds only when both names are present and
        // smile, sent last, comes first.
        assertTrue(history, history.indexOf("smile") >= 0 && history.indexOf("smile") < history.indexOf("wink"));
    }

    private static View sticker(View cell) {
        // Searches depth-first for the first LottieAnimationView in the cell, which is the view
        // that takes the tap, and returns null if there is none.
        if (cell instanceof LottieAnimationView) {
            return cell;
        }
        for (int i = 0; cell instanceof ViewGroup && i < ((ViewGroup) cell).getChildCount(); i++) {
            View found = sticker(((ViewGroup) cell).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
