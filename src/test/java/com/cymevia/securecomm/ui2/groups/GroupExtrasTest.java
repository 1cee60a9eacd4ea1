package com.cymevia.securecomm.ui2.groups;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.KanbanBoardActivity;
import com.cymevia.securecomm.ui2.view.KanbanCardEditActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.NotificationMessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs J66, J52, J50, J55 run through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupExtrasTest {

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** J66: the chat tab's bell opens the last 21 days' notices; a mention opens its chat, a kanban notice its card. */
    @Test
    public void notificationInbox() throws Exception {
        Users.User alice = SignIn.signIn("2025556601", "Alice");
        Users.User bob = StandInServer.get().users.create("2025556602");
        SecureCommDBManager db = SecureCommDBManager.getInstance(alice.name);
        db.addContact(bob.name, "Bob", "", bob.id, false, true);
        long now = SyncTimeUtil.getTime();
        db.saveTextMessage(1L, 1, 1, -1L, bob.name, "Lunch at noon?", now, 0, "", 0, false, now, now + 86400000L,
                1, 0, now, 7001L, "", 0);
        db.saveNotificationMessage(bob.name, 0, 7001L, 0, now - 1000, "");
        db.saveNotificationMessage(bob.name, 0, 7999L, 0, now - 2000, "");  // its message is gone: dropped
        db.saveNotificationMessage(bob.name, 0, 7000L, 0, now - 22 * 86400000L, ""); // older than 21 days
        db.saveNotificationMessage(bob.name, 0, 7002L, 905, now, new JSONObject().put("roomId", alice.name + "-" + bob.name)
                .put("kanbanId", 3).put("cardId", 9).put("cardTitle", "Book the hall").toString());

        MainActivity main = MainActivity.getInstance();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notification));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationMessageActivity.class.getName(), opened.getComponent().getClassName());
        NotificationMessageActivity inbox = Robolectric.buildActivity(NotificationMessageActivity.class, opened).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        String card = ((TextView) row(list, 0).findViewById(R.id.textMessage)).getText().toString();
        String mention = ((TextView) row(list, 1).findViewById(R.id.textMessage)).getText().toString();
        assertTrue(card, card.contains("Book the hall"));
        assertTrue(mention, mention.contains("Bob") && mention.contains("Lunch at noon?"));
        assertEquals(3, db.getNotificationMessageList(0).size());

        assertTrue(row(list, 1).performClick());
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(DefaultChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Lunch at noon?", ((ChatMessage) chat.getParcelableExtra("KEY_CHAT_MESSAGE")).getMsg());
        assertTrue(row(list, 0).performClick());
        Intent kanban = shadowOf(inbox).getNextStartedActivity();
        assertEquals(KanbanCardEditActivity.class.getName(), kanban.getComponent().getClassName());
        long aliceId = PreferenceUtil.getInstance().getAccountId(alice.name);
        assertEquals(Math.min(aliceId, bob.id) + "-" + Math.max(aliceId, bob.id),
                kanban.getStringExtra(KanbanBoardActivity.PARAM_ROOM_ID));
        assertEquals(9L, kanban.getLongExtra(KanbanCardEditActivity.PARAM_CARD_ID, 0));
        assertEquals(1, db.getNotificationMessageCount(0)); // only the old one is still unread
    }
}
