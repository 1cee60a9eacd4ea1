/*
 * Sends a text/plain share into InitialActivity and follows it through the screens it starts.
 * InitialActivity routes it to MainActivity, which starts ProcessShareDataActivity, where two of
 * three chats are picked and forwarded. Each peer first sends one text so that its chat exists.
 * The shared text must then arrive as a type-0 message at the two picked peers and not at the
 * third.
 */
package com.cymevia.securecomm.chat;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.ProcessShareDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text shared into the app (ACTION_SEND through InitialActivity) is sent to the chats picked on the share
 *  screen; a chat left unpicked gets nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChatShareInTest {

    @Test
    public void sharedTextGoesToPickedChats() throws Exception {
        Users.User me = Chat.signedIn("0911450001", "Alice");
        ChatPeer bob = new ChatPeer("0911450002", "Bob");
        ChatPeer carol = new ChatPeer("0911450003", "Carol");
        ChatPeer dave = new ChatPeer("0911450004", "Dave");
        bob.sendText(me.name, "hi");
        carol.sendText(me.name, "hello");
        dave.sendText(me.name, "hey");
        // All three chats must be stored before the share so the picker can list them.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, dave.user.name).size() == 1
                && Chat.messages(me, carol.user.name).size() == 1 && Chat.messages(me, bob.user.name).size() == 1, 10000));

        Intent share = new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/story");
        InitialActivity start = Robolectric.buildActivity(InitialActivity.class, share).setup().get();
        Intent[] routed = new Intent[1];
        assertTrue("the start routes the share to the main screen", StartApp.waitFor(() -> {
            // Each poll drains every intent started so far and keeps the last one aimed at
            // MainActivity; the null check skips intents with no component.
            for (Intent started; (started = shadowOf(start).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    routed[0] = started;
                }
            }
            return routed[0] != null;
        }, 10000));
        Intent main = routed[0];
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent next;
        // MainActivity may start other activities first, so intents are taken until the one for
        // ProcessShareDataActivity.
        do {
            next = shadowOf(mainScreen).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ProcessShareDataActivity.class.getName()));
        ProcessShareDataActivity picker = Robolectric.buildActivity(ProcessShareDataActivity.class, next).setup().get();
        RecyclerView list = picker.findViewById(R.id.listContact);
        assertTrue(StartApp.waitFor(() -> Chat.row(list, "Bob") != null && Chat.row(list, "Carol") != null, 10000));
        // A click on a row's itemFrame picks that chat; the forward button then sends to all
        // picked chats.
        Chat.row(list, "Bob").findViewById(R.id.itemFrame).performClick();
        Chat.row(list, "Carol").findViewById(R.id.itemFrame).performClick();
        picker.findViewById(R.id.btnForward).performClick();

        assertTrue("the text reaches both picked chats", StartApp.waitFor(() -> bob.last(0) != null && carol.last(0) != null, 15000));
        // The JSON text may escape the slash as \/, so the replace restores plain slashes before
        // the URL is compared.
        assertEquals("{\"msg\":\"https://news.example/story\"}", bob.read(bob.last(0)).replace("\\/", "/"));
        assertEquals("{\"msg\":\"https://news.example/story\"}", carol.read(carol.last(0)).replace("\\/", "/"));
        assertEquals("the unpicked chat gets nothing", null, dave.last(0));
    }
}
