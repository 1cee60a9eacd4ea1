/*
 * Lists recent notification messages for account and routes taps on them. Each onResume reloads
 * the list from the database, so returning from an opened screen shows current data. The adapter
 * reports clicks back through its EventListener, which this activity implements. OnMessageClick
 * opens a chat room or a message detail screen depending on type. OnCashOutClick opens a credit
 * screen or a kanban card, and rebuilds the card's room id when it is given as two account names.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.NotificationMessageAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationMessageActivity extends BaseActivity implements NotificationMessageAdapter.EventListener {
    private static final String TAG = "NotificationMessageActivity";
    /**
     * Extra key under which a message is passed to MessageDetailActivity.
     */
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    Toolbar toolbar;
    RecyclerView recyclerView;
    private NotificationMessageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_message);
        changeFontSize = false;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    private void refreshUI() {
        // Keeps messages newer than 21 days before SyncTimeUtil.getTime(). That span is 21 × 24 ×
        // 60 × 60 × 1000 = 1,814,400,000 ms, computed as a long because of 1000L.
        ArrayList<NotificationMessage> notificationMessages = SecureCommDBManager.getInstance(account).getNotificationMessageList(SyncTimeUtil.getTime() - 21 * 24 * 60 * 60 * 1000L);
        adapter.setData(notificationMessages);
    }

    /**
     * The adapter must exist before onResume calls refreshUI; onCreate guarantees this by calling
     * initView first.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new NotificationMessageAdapter(this, account);
        adapter.setEventListener(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void OnMessageClick(int type, Parcelable object) {
        if (object != null) {
            switch (type) {
                case 0:
                    if (object instanceof ChatMessage) {
                        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
                        intent.putExtra("KEY_CHAT_MESSAGE", object);
                        goActivity(intent);
                    } else if (object instanceof GroupChatMessage) {
                        Intent intent = new Intent(this, GroupChatRoomActivity.class);
                        intent.putExtra("KEY_GROUP_CHAT_MESSAGE", object);
                        goActivity(intent);
                    }
                    break;
                case 1:
                case 2:
                case 3: {
                    Intent intent = new Intent(this, MessageDetailActivity.class);
                    intent.putExtra(KEY_MESSAGE, object);
                    intent.putExtra("KEY_EXPEND_READ", true);
                    goActivity(intent);
                }
            }

        }
    }

    @Override
    public void OnCashOutClick(NotificationMessage message) {
        if (message.getType() == 801 || message.getType() == 802) {
            String cashOutHistory = PreferenceUtil.getInstance().getMarketingJWT(account);
            if (cashOutHistory.isEmpty())
                return;
            Intent intent = new Intent(this, MyCreditInfoActivity.class);
            intent.putExtra("PARAM_L_COIN_INFO_URL", "");
            goActivityForResult(intent, 0);
        } else if (message.getType() == 905) {
            try {
                JSONObject contentJson = new JSONObject(message.getContent());
                // Content without roomId opens nothing.
                if (contentJson.has("roomId")) {
                    long kanbanId = contentJson.getLong("kanbanId");
                    long cardId = contentJson.getLong("cardId");
                    String roomIdOrUserIds = contentJson.getString("roomId");
                    String roomId = roomIdOrUserIds;
                    // a room id of the form "accountA-accountB" is rebuilt from the two user ids
                    if (roomIdOrUserIds.contains("-")) {
                        String accA = roomIdOrUserIds.split("-")[0];
                        String accB = roomIdOrUserIds.split("-")[1];
                        // Each name resolves either to this account's stored id or to a contact's
                        // user id; -1 remains when neither applies.
                        long userAId = -1, userBId = -1;
                        if (accA.equals(account)) {
                            userAId = PreferenceUtil.getInstance().getAccountId(account);
                        } else {
                            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accA);
                            if (contact != null) {
                                userAId = contact.getUserId();
                            }
                        }
                        if (accB.equals(account)) {
                            userBId = PreferenceUtil.getInstance().getAccountId(account);
                        } else {
                            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accB);
                            if (contact != null) {
                                userBId = contact.getUserId();
                            }
                        }
                        // If either side is unresolved, the handler stops here, since no valid
                        // room id can be built.
                        if (userAId <= 0 || userBId <= 0) {
                            return;
                        }
                        roomId = getRoomIdByUserId(userAId, userBId);
                    }
                    Intent intent = new Intent(this, KanbanCardEditActivity.class);
                    intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
                    intent.putExtra(KanbanCardEditActivity.PARAM_CARD_ID, cardId);
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts the smaller id first, so a pair gives the same id in either order: ids 42 and 7 give
     * "7-42".
     */
    private String getRoomIdByUserId(long userId, long userId2) {
        if (userId < userId2) {
            return String.valueOf(userId) + "-" + String.valueOf(userId2);
        } else {
            return String.valueOf(userId2) + "-" + String.valueOf(userId);
        }
    }
}
