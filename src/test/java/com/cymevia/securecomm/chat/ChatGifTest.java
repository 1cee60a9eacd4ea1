package com.cymevia.securecomm.chat;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GifSearchActivity;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.giphy.sdk.core.models.Media;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import server.GiphyArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GIFs searched on Giphy (its stand-in) from the room's GIF page are sent as GIF messages (type 7) naming the
 *  GIF, kept newest first in the GIF history that the room's GIF page then lists, and shown in the room from the
 *  GIF's own address; a blank search word asks nothing and leaves the results as they were. */
@RunWith(RobolectricTestRunner.class)
public class ChatGifTest {

    @Test
    public void sendsPickedGifs() throws Exception {
        GiphyArea giphy = StandInServer.get().area(GiphyArea.class);
        giphy.store("catNap", "cat nap", gif(120));
        giphy.store("dogRun", "dog run", gif(150));
        giphy.store("catJump", "jumping cat", gif(90));
        Users.User me = Chat.signedIn("0911321001", "Alice");
        ChatPeer bob = new ChatPeer("0911321002", "Bob");
        bob.says(me, "a gif please");
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        room.findViewById(R.id.inputBtnSticker).performClick();

        GifSearchActivity search = openSearch(room);
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        EditText word = search.findViewById(R.id.searchGifText);
        assertTrue("trending shows every stored GIF", StartApp.waitFor(() -> shown(grid) == 3, 10000));
        word.setText("cat");
        assertTrue("two GIFs of cats", StartApp.waitFor(() -> shown(grid) == 2, 10000));
        String searchPath = GiphyArea.PATH + "/v1/gifs/search";
        int searches = StandInServer.get().count(0, searchPath);
        word.setText("   ");
        StartApp.waitFor(() -> false, 500);
        assertEquals("a blank word asks nothing", searches, StandInServer.get().count(0, searchPath));
        assertEquals("and leaves the results", 2, shown(grid));
        assertEquals("catNap", pick(room, search, grid, 1));

        search = openSearch(room);
        RecyclerView dogs = search.findViewById(R.id.recyclerView);
        assertTrue(StartApp.waitFor(() -> shown(dogs) == 3, 10000));
        ((EditText) search.findViewById(R.id.searchGifText)).setText("dog");
        assertTrue(StartApp.waitFor(() -> shown(dogs) == 1, 10000));
        assertEquals("dogRun", pick(room, search, dogs, 0));

        assertTrue("both GIFs reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 7).size() == 2, 15000));
        List<String> sent = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t == 7)) {
            sent.add(new JSONObject(bob.read(message)).getString("gif_key"));
        }
        assertEquals("[catNap, dogRun]", sent.toString());
        assertEquals("newest first", "dogRun,catNap,", PreferenceUtil.getInstance().getGifIdList());
        RecyclerView recent = ((Pager) ((ViewPager) room.findViewById(R.id.pager)).getAdapter()).getView(1)
                .findViewById(R.id.recyclerView);
        assertTrue("the GIF page now lists the sent GIFs", StartApp.waitFor(() -> shown(recent) == 2, 10000));
        // The room's rows look each GIF up by its key and keep its address in the app's database.
        ListView list = room.findViewById(R.id.listMessage);
        String address = StandInServer.get().url() + GiphyArea.PATH + "/media/catNap.gif";
        long[] bound = {0};
        assertTrue("the row keeps the GIF's address", StartApp.waitFor(() -> {
            // Each bind asks Giphy again while the address is unknown: the rows are bound once a second, not on
            // every pass, so the asks don't pile up faster than the answers come.
            if (System.currentTimeMillis() - bound[0] >= 1000) {
                bound[0] = System.currentTimeMillis();
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    list.getAdapter().getView(i, null, list);
                }
            }
            for (ChatMessage message : Chat.messages(me, bob.user.name)) {
                if (message.getMsg().contains("\"gif_key\":\"catNap\"") && message.getMsg().contains(address)) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    /** Opens the GIF search as the room's GIF page does (its search box), with the request the room made. */
    private static GifSearchActivity openSearch(DefaultChatRoomActivity room) {
        ViewPager pager = room.findViewById(R.id.pager);
        ((Pager) pager.getAdapter()).getView(1).findViewById(R.id.searchGifFrame).performClick();
        ShadowActivity.IntentForResult request = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(54, request.requestCode);
        return Robolectric.buildActivity(GifSearchActivity.class, request.intent).setup().get();
    }

    /** Taps the GIF at this place of the grid and hands the search's result back to the room; the picked GIF's id. */
    private static String pick(DefaultChatRoomActivity room, GifSearchActivity search, RecyclerView grid, int at) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1800);
        grid.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.imgGif).performClick();
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        shadowOf(room).receiveResult(new Intent(room, GifSearchActivity.class), shadowOf(search).getResultCode(), result);
        return ((Media) result.getParcelableExtra(GifSearchActivity.PARAM_GIF_MEDIA)).getId();
    }

    private static int shown(RecyclerView grid) {
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    /** A GIF file of this width (100 px high). */
    private static byte[] gif(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 100, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }
}
