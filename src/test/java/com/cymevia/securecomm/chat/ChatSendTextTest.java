/*
 * Checks a one-to-one room end to end. A peer's text is stored before the room opens, a second
 * text arrives while it is open, and three sends are made, the last one empty. The sent texts are
 * read back from the peer's received type-0 messages and from the local store. The laid-out room
 * is then measured and touched through inWindow, shown and touchReaches, and the Send button's
 * drawable is rendered to a bitmap.
 */
package com.cymevia.securecomm.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.MessagesArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A one-to-one room opens with its history, shows a text that arrives while it is open, and sends text; an
 *  empty text is not sent. At a phone's size the app bar is at the top, the sent text below it and above the input
 *  field, both inside the window and reached by a touch at their centres; the Send button shows a picture. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTextTest {

    /**
     * The qualifiers give 360 by 640 dp at xhdpi, which is 720 by 1280 pixels; native graphics
     * mode lets the drawable below render real pixels.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roomOpensWithHistoryAndSendsText() throws Exception {
        Users.User me = Chat.signedIn("0911260001", "Alice");
        ChatPeer bob = new ChatPeer("0911260002", "Bob");
        bob.sendText(me.name, "hi Alice");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue("the history shows", Chat.shows(room, "hi Alice"));
        bob.sendText(me.name, "are you there?");
        assertTrue("a text that arrives while the room is open shows", Chat.shows(room, "are you there?"));
        Chat.typeAndSend(room, "hello Bob");
        Chat.typeAndSend(room, "how are you?");
        Chat.typeAndSend(room, "");
        // got keeps the peer's messages of type 0. After two arrive, a one-second pause and the
        // checks below make sure the empty send added no third.
        assertTrue("both texts reach Bob", StartApp.waitFor(() -> bob.got(t -> t == 0).size() == 2, 10000));
        StartApp.waitFor(() -> false, 1000);

        List<String> received = new ArrayList<>();
        for (MessagesArea.Stored message : bob.got(t -> t == 0)) {
            received.add(bob.read(message));
        }
        assertEquals("[{\"msg\":\"hello Bob\"}, {\"msg\":\"how are you?\"}]", received.toString());
        assertTrue("the room shows what was sent", Chat.shows(room, "how are you?"));
        // One text stored before opening, one received while open and the two sent make four.
        assertEquals(4, Chat.messages(me, bob.user.name).size());
        // Index 3 is the last stored message, the second text sent, and it is matched against the
        // second message the peer got.
        assertTrue("stored as sent, with the stand-in's global id",
                Chat.messages(me, bob.user.name).get(3).getGlobalId() == bob.got(t -> t == 0).get(1).globalId);

        // Runs pending main-looper work so layout is done before positions are read.
        ShadowLooper.idleMainLooper();
        Rect window = new Rect(0, 0, room.getWindow().getDecorView().getWidth(), room.getWindow().getDecorView().getHeight());
        Rect bar = inWindow(room.findViewById(R.id.chatRoomAppBar));
        View sent = shown(room.findViewById(R.id.listMessage), "how are you?");
        View input = room.findViewById(R.id.inputMessageEdt);
        assertNotNull("the sent text shows", sent);
        // All checks use window coordinates, and the app bar's top must be exactly 0.
        assertTrue("app bar " + bar + " at the top, above the text " + inWindow(sent) + " above the input " + inWindow(input),
                bar.top == 0 && bar.bottom <= inWindow(sent).top && inWindow(sent).bottom <= inWindow(input).top);
        for (View view : new View[]{sent, input}) {
            assertTrue(inWindow(view) + " inside the window " + window, inWindow(view).height() > 0 && window.contains(inWindow(view)));
            assertTrue("a touch at the centre of " + inWindow(view) + " reaches it", touchReaches(view));
        }
        Drawable picture = ((ImageButton) room.findViewById(R.id.btnSend)).getDrawable();
        assertNotNull("the Send button shows a picture", picture);
        // The drawable is drawn into a 96 by 96 ARGB bitmap; any pixel with nonzero alpha counts
        // as a picture.
        Bitmap drawn = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.setBounds(0, 0, 96, 96);
        picture.draw(new Canvas(drawn));
        int[] pixels = new int[96 * 96];
        drawn.getPixels(pixels, 0, 96, 0, 0, 96, 96);
        assertTrue("the Send button's picture is not blank", Arrays.stream(pixels).anyMatch(p -> Color.alpha(p) > 0));
    }

    /**
     * Turns the view's position in its window and its size into a rect; for example, a view at (0,
     * 120) of size 720 by 96 gives Rect(0, 120, 720, 216).
     */
    public static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The shown text view under this view that shows exactly this text. */
    private static View shown(View view, String text) {
        // isShown needs the view and all its ancestors to be visible, so a hidden copy of the text
        // does not count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Searches depth-first in child order; the first match wins, and null means none was
        // found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the window hands a finger put down at the view's centre to the view. */
    private static boolean touchReaches(View view) {
        boolean[] reached = new boolean[1];
        // The listener records the touch and returns true, which consumes it.
        view.setOnTouchListener((v, event) -> reached[0] = true);
        Rect at = inWindow(view);
        long now = SystemClock.uptimeMillis();
        // Sends DOWN at the centre, then CANCEL to end the gesture, both dispatched from the root
        // so the window's own hit testing picks the receiver; if another view takes the DOWN, the
        // flag stays false.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.centerX(), at.centerY(), 0));
        }
        return reached[0];
    }
}
