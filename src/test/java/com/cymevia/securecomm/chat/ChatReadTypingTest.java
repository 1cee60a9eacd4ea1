package com.cymevia.securecomm.chat;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackItemBean;
import com.cymevia.securecomm.ui2.messageInfo.MessageInfoAdapter;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.MessageDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import server.LiveChannel;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Opening a room marks the peer's messages read on the stand-in and tells the peer; "read info" of a received
 *  message, from its long-press menu, lists both of the room as readers; the peer's read mark marks the app's
 *  message read, and its "read info" shows its text and readers at a phone's size; typing notices go both ways,
 *  and one from an account not in the room is not shown. At a phone's size (720×1280 px) a one-line text's row is
 *  under 150 dp high and the read info's message text lies inside the window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatReadTypingTest {

    @Test
    public void readMarksAndTypingGoBothWays() throws Exception {
        Users.User me = Chat.signedIn("0911360001", "Alice");
        ChatPeer bob = new ChatPeer("0911360002", "Bob");
        ChatPeer carol = new ChatPeer("0911360003", "Carol");
        MessagesArea messages = StandInServer.get().area(MessagesArea.class);
        bob.sendText(me.name, "are you there?");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 10000));
        // The room keeps the contact it is opened with, and the typing check compares its user id, which the
        // profile fetch for a new sender stores after the message: open the room once the app knows it.
        assertTrue(StartApp.waitFor(() -> SecureCommDBManager.getInstance(me.name)
                .getContactByAccountName(bob.user.name).getUserId() == bob.user.id, 10000));

        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue(Chat.shows(room, "are you there?"));
        // "Read info" of the received text from its long-press menu: its readers' list names both of the room.
        ExpandableListView readers = readInfo(room, "are you there?");
        readers.performItemClick(readers.getExpandableListAdapter().getGroupView(1, false, null, readers),
                readers.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        ShadowLooper.idleMainLooper();
        List<String> read = new ArrayList<>();
        for (int i = 0; i < readers.getExpandableListAdapter().getChildrenCount(1); i++) {
            View row = readers.getExpandableListAdapter().getChildView(1, i, false, null, readers);
            read.add(((TextView) row.findViewById(R.id.textContact)).getText().toString());
        }
        java.util.Collections.sort(read);
        assertEquals("[Alice, Bob]", read.toString());
        assertTrue("the read mark reaches the stand-in", StartApp.waitFor(
                () -> messages.readTime(me.name, "user/" + bob.user.name + "/MessageBox") > 0, 10000));
        assertTrue("and Bob is told", StartApp.waitFor(() -> LiveChannel.get().sent.stream().anyMatch(
                f -> f.startsWith(bob.user.id + " ") && f.contains("\\/user\\/read")), 5000));

        Chat.typeAndSend(room, "yes");
        assertTrue("sent, with the stand-in's answer stored", StartApp.waitFor(() -> bob.last(0) != null
                && Chat.messages(me, bob.user.name).size() == 2
                && Chat.messages(me, bob.user.name).get(1).getGlobalId() == bob.last(0).globalId, 10000));
        long now = System.currentTimeMillis();
        messages.setRead(bob.user, "user/" + me.name + "/MessageBox", me.name, now, new JSONObject()
                .put("user_id", bob.user.name).put("type", 11).put("from", 0).put("time", now)
                .put("receiver", me.name).put("send_time", now).toString());
        assertTrue("Bob's read mark marks the sent message read", StartApp.waitFor(
                () -> Chat.messages(me, bob.user.name).size() == 2
                        && Chat.messages(me, bob.user.name).get(1).getReadCount() == 1, 10000));
        View row = Chat.messageRow(room, "yes");
        while (row.getParent() != room.findViewById(R.id.listMessage)) {
            row = (View) row.getParent();
        }
        assertTrue("the row of \"yes\" is " + row.getHeight() + " px high", row.getHeight() < 300);
        // its "Read info" shows the sent text (not its stored content) above the readers
        ExpandableListView sent = readInfo(room, "yes");
        assertEquals("yes", ((TextView) sent.getExpandableListAdapter().getChildView(0, 0, false, null, sent)
                .findViewById(R.id.messageText)).getText().toString());
        // laid out at a phone's size, the screen shows the message, then, scrolled down to them, its readers
        List<String> rows = shownAtPhoneSize(sent);
        assertTrue("list height " + sent.getHeight() + ", rows " + rows, rows.contains("yes"));
        int[] at = new int[2];
        for (int i = 0; i < sent.getChildCount(); i++) {
            View text = sent.getChildAt(i).findViewById(R.id.messageText);
            if (text != null && text.isShown()) {
                text.getLocationInWindow(at);
                assertTrue("the message text lies at y " + at[1] + " of a 1280 px window",
                        at[1] >= 0 && at[1] + text.getHeight() <= 1280);
            }
        }
        sent.setSelectedChild(1, 0, true);
        String reader = ((TextView) sent.getExpandableListAdapter().getChildView(1, 0, false, null, sent)
                .findViewById(R.id.textContact)).getText().toString();
        rows = shownAtPhoneSize(sent);
        assertTrue(reader + " in " + rows, rows.contains(reader));

        TextView typing = room.findViewById(R.id.textIsTyping);
        LiveChannel.get().typing(me.id, "user", me.id, carol.user.id);
        StartApp.waitFor(() -> false, 500);
        assertEquals("", typing.getText().toString());
        LiveChannel.get().typing(me.id, "user", me.id, bob.user.id);
        assertTrue("Bob's typing shows", StartApp.waitFor(() -> typing.getText().length() > 0, 5000));

        room.findViewById(R.id.inputMessageEdt).performClick();
        assertTrue("the app's typing reaches Bob", StartApp.waitFor(() -> LiveChannel.get().sent.stream().anyMatch(
                f -> f.startsWith(bob.user.id + " ") && f.contains("\\/user\\/typing") && f.contains("\"from\":" + me.id)), 5000));
    }

    /** In the message info list, a reader who left no feedback shows no feedback status. */
    @Test
    public void readerWithoutFeedbackShowsNoFeedbackStatus() {
        FeedbackItemBean reader = new FeedbackItemBean();
        reader.setContact(new Contact(2L, "bob", "Bob", ""));
        MessageInfoAdapter adapter = new MessageInfoAdapter(java.util.Collections.singletonList(reader),
                new ArrayList<>(), true, "alice");
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertNotEquals(View.VISIBLE, row.itemView.findViewById(R.id.gifStatus).getVisibility());
    }

    /** Lays the list's window out at 720×1280 px and gives the message and reader names its rows show. */
    private static List<String> shownAtPhoneSize(ExpandableListView list) {
        View screen = list.getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.messageText, R.id.textContact}) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (list.getChildAt(i).getHeight() > 0 && text != null && text.isShown() && text.length() > 0) {
                    shown.add(text.getText().toString());
                }
            }
        }
        return shown;
    }

    /** Long-presses the shown message, picks Read info and opens the screen it starts: its list. */
    private static ExpandableListView readInfo(DefaultChatRoomActivity room, String text) throws Exception {
        Chat.pick(room, text, room.getString(R.string.item_read_info));
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                StartApp.started(room, MessageDetailActivity.class)).setup().get();
        ExpandableListView list = detail.findViewById(R.id.listContact);
        assertTrue(StartApp.waitFor(() -> list.getExpandableListAdapter() != null, 5000));
        return list;
    }
}
