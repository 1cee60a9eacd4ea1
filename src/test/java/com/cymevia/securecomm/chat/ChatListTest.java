/*
 * Drives the main screen's chat tab. Bob sends two texts and Carol one; the test reads each row's
 * last message and unread count, then mutes and favourites Bob through the row's context menu. It
 * checks that Bob's next message raises his count without a new notification. It then opens
 * Carol's room, whose quick-chat strip opens Bob's. The helpers find rows by the text in
 * textContact, build rows straight from the adapter, and fill the context menu by hand instead of
 * with a real long press; chatTab, names, open and pick are public for other tests.
 */
package com.cymevia.securecomm.chat;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.ChatListFragment;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list shows each room with its last message and unread count; a room is muted (its new message
 *  no longer notifies) and pinned to the favourites from its menu; a tap opens the room, whose quick-chat strip lists
 *  the search entry and the list's rooms, and a touch there opens another room. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Test
    public void listsRoomsWithUnreadCountsMutesPinsAndOpens() throws Exception {
        Users.User me = Chat.signedIn("0911250001", "Alice");
        ChatPeer bob = new ChatPeer("0911250002", "Bob");
        ChatPeer carol = new ChatPeer("0911250003", "Carol");
        bob.sendText(me.name, "hi");
        bob.sendText(me.name, "lunch?");
        carol.sendText(me.name, "meeting at 3");
        // These message counts are the unread counts checked below: 2 for Bob and 1 for Carol.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 2
                && Chat.messages(me, carol.user.name).size() == 1, 10000));

        // setup() brings the main screen to resumed before its chat tab is opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = chatTab(main);
        // Exactly two rows: one room per peer.
        assertTrue("both rooms listed", StartApp.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getCount() == 2, 10000));
        View carolRow = row(list, "Carol");
        View bobRow = row(list, "Bob");
        assertEquals("meeting at 3", ((TextView) carolRow.findViewById(R.id.textMessage)).getText().toString());
        assertEquals("1", ((TextView) carolRow.findViewById(R.id.unreadCount)).getText().toString());
        assertEquals("lunch?", ((TextView) bobRow.findViewById(R.id.textMessage)).getText().toString());
        assertEquals("2", ((TextView) bobRow.findViewById(R.id.unreadCount)).getText().toString());

        // Choosing mute opens a sheet of durations; the until-turned-back-on choice is tapped in
        // the latest dialog.
        pick(main, list, "Bob", main.getString(R.string.btn_mute));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.lytUntilTurnBackOn).performClick();
        pick(main, list, "Bob", main.getString(R.string.btn_add_favorite));
        // Both flags are read back from Alice's database, so they reflect what the menu actions
        // saved.
        Contact bobContact = SecureCommDBManager.getInstance(me.name).getContactByAccountName(bob.user.name);
        assertTrue("muted", bobContact.isMute());
        assertTrue("pinned to the favourites", bobContact.getFavorite());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification count before Bob's next message; the muted room must leave it unchanged.
        int shown = shadowOf(notifications).getAllNotifications().size();
        bob.sendText(me.name, "still there?");
        // Bob's third unread message raises his count from 2 to 3, which shows the message arrived
        // before notifications are compared.
        assertTrue(StartApp.waitFor(() -> "3".equals(((TextView) row(list, "Bob").findViewById(R.id.unreadCount))
                .getText().toString()), 10000));
        // A one-second pause gives any late notification time to be posted before the count is
        // compared.
        StartApp.waitFor(() -> false, 1000);
        assertEquals("a muted room does not notify", shown, shadowOf(notifications).getAllNotifications().size());

        open(list, "Carol");
        // The started intent carries the contact as a Parcelable under KEY_CONTACT, read back to
        // check that it names Carol.
        Intent opened = StartApp.started(main, DefaultChatRoomActivity.class);
        assertNotNull("the room opens", opened);
        assertEquals(carol.user.name, ((Contact) opened.getParcelableExtra("KEY_CONTACT")).getAccountName());

        // In Carol's room the quick-chat button shows the strip: its search entry and the list's rooms; a touch on
        // Bob's opens his room.
        DefaultChatRoomActivity room = Robolectric.buildActivity(DefaultChatRoomActivity.class, opened).setup().get();
        // KanbanTest.tap delivers a touch to the quick-chat button; idling the looper for 100 ms
        // then lets the strip show and lay out.
        KanbanTest.tap(room, room.findViewById(R.id.feature2Layout));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView strip = room.findViewById(R.id.quickChatRecyclerView);
        View search = strip.findViewById(R.id.quickChatSearchImg);
        View bobEntry = null;
        // Keeps the last child whose text includes Bob, or null if none does.
        for (int i = 0; i < strip.getChildCount(); i++) {
            bobEntry = Chat.hasText(strip.getChildAt(i), "Bob") ? strip.getChildAt(i) : bobEntry;
        }
        // inWindow gives on-screen rectangles; Bob's entry must lie inside the strip's, so it is
        // visible and not merely created.
        assertTrue("the strip shows its search entry and Bob's room", search != null && bobEntry != null
                && ChatSendTextTest.inWindow(strip).contains(ChatSendTextTest.inWindow(bobEntry)));
        KanbanTest.tap(room, bobEntry);
        ShadowLooper.idleMainLooper();
        // The intent started from Carol's room must carry Bob's contact.
        opened = StartApp.started(room, DefaultChatRoomActivity.class);
        assertNotNull("Bob's room opens", opened);
        assertEquals(bob.user.name, ((Contact) opened.getParcelableExtra("KEY_CONTACT")).getAccountName());
    }

    /** The main screen's chat tab, opened from its button: its list. */
    public static ListView chatTab(MainActivity main) throws Exception {
        main.findViewById(R.id.navigation_chat).performClick();
        // The tab's list may appear later, so it is looked up until it exists.
        assertTrue("the chat tab shows", StartApp.waitFor(() -> main.findViewById(R.id.listChat) != null, 10000));
        return main.findViewById(R.id.listChat);
    }

    /** The names of the list's rows, in order. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so rows off screen count
        // too; with no adapter the result is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textContact)).getText().toString());
        }
        return names;
    }

    /** Taps the row of this name. */
    public static void open(ListView list, String name) {
        // performItemClick runs the list's item-click listener with the built row and its
        // position, opening the room without a real touch.
        list.performItemClick(row(list, name), position(list, name), 0);
    }

    /** The row the list's adapter makes for this name (the rows sit below the main screen's fold here). */
    private static View row(ListView list, String name) {
        // Built from the adapter instead of taken from the list's children, because rows below the
        // fold have no child view.
        return list.getAdapter().getView(position(list, name), null, list);
    }

    private static int position(ListView list, String name) {
        // Matches the whole name; if two rows share a name, the first one wins.
        int position = names(list).indexOf(name);
        if (position < 0) {
            // A missing name fails the test at once rather than passing -1 to the adapter.
            throw new AssertionError("no row for " + name);
        }
        return position;
    }

    /** Long-presses the row: the list's context menu (the chat list fragment fills it) and the main screen's answer
     *  to the picked item. */
    public static void pick(MainActivity main, ListView list, String name, String item) throws Exception {
        // ContextMenuBuilder is an internal Android class reached by reflection, giving the test a
        // menu for the fragment to fill.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(main);
        int position = position(list, name);
        // The fragment is found with its class name as tag and fills the menu as on a long press;
        // the row's position is given as both position and id.
        main.getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getName())
                .onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(list, name), position, position));
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the given label, such as the mute or favourite string; the
            // first match goes to the main screen's onContextItemSelected.
            if (menu.getItem(i).getTitle().toString().equals(item)) {
                main.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // No item with that title fails the test.
        throw new AssertionError("no menu item " + item);
    }
}
