/*
 * Shows the user's chat rooms and groups that have a last message, newest first, and lets the user
 * either delete the checked ones or send read receipts for them. initComponent loads both kinds
 * from the database into one mixed list. It builds a parallel list of last messages and a parallel
 * list of unread counts, and hands all three to the adapter. The adapter reports checkbox changes
 * through onChatListChange, which updates the delete button, the read menu title and the isReadAll
 * flag. readChat and deleteChat act on either the whole list or the checked items, then finish the
 * screen with RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SetReadBean;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.DeleteChatListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Acts as the adapter's selection listener, so every checkbox change comes back here to refresh
 * the button and menu state.
 */
public class EditChatActivity extends BaseActivity implements DeleteChatListAdapter.OnChatListChangeListener {

    private static final String TAG = EditChatActivity.class.getSimpleName();
    /**
     * Holds both ChatRoom and GroupInfo objects, so every consumer branches on instanceof; its
     * index order must match the last-message and unread-count lists given to the adapter.
     */
    private ArrayList<Object> chatList;
    Button btnDelete;

    private SecureCommDBManager dbManager;

    private DeleteChatListAdapter deleteChatListAdapter;
    private SendMessageManager sendMessageManager;
    /**
     * Unread count per chat room id, filled once in initComponent and never refreshed; readChat
     * and onChatListChange read it to skip rooms with nothing unread.
     */
    private HashMap<Long, Integer> chatRoomCountMap = new HashMap<>();
    /**
     * Same as chatRoomCountMap but keyed by group id; ids live in a separate map so a room and a
     * group with equal ids cannot collide.
     */
    private HashMap<Long, Integer> groupCountMap = new HashMap<>();
    private MenuItem menuReadItem;
    /**
     * Sum of all unread counts at load time; it decides whether the read action starts enabled.
     */
    private int totalUnReadCount;
    /**
     * True means the read action covers the whole list behind a confirmation dialog; false means
     * it covers only the checked chats that have unread messages.
     */
    private boolean isReadAll = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_member2);

        dbManager = SecureCommDBManager.getInstance(account);
        chatList = new ArrayList<>();

        initToolbar();
        initComponent();
        // Called before the options menu exists, so it returns at once on the null menuReadItem
        // guard; the real first refresh happens in onCreateOptionsMenu.
        onChatListChange();
    }

    private void initComponent() {
        sendMessageManager = SendMessageManager.getInstance(account);
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(v -> {
            deleteChat();
        });

        ListView listContact = findViewById(R.id.listContact);
        // Rooms go in first and groups after, but the sort below reorders them together.
        chatList.addAll(dbManager.getChatRoomList());
        chatList.addAll(dbManager.getHaveMessageGroupList());

        // Sorts descending by last update time across both types, so a room updated at 200 comes
        // before a group updated at 100 (compare returns -1). A pair where either object is
        // neither type compares as 0.
        Collections.sort(chatList, (o1, o2) -> {
            if (o1 instanceof ChatRoom) {
                ChatRoom c1 = (ChatRoom) o1;
                if (o2 instanceof ChatRoom) {
                    ChatRoom c2 = (ChatRoom) o2;
                    if (c1.getLastUpdateTime() > c2.getLastUpdateTime()) {
                        return -1;
                    } else if (c1.getLastUpdateTime() < c2.getLastUpdateTime()) {
                        return 1;
                    }
                } else if (o2 instanceof GroupInfo) {
                    GroupInfo c2 = (GroupInfo) o2;
                    if (c1.getLastUpdateTime() > c2.getLastUpdateTime()) {
                        return -1;
                    } else if (c1.getLastUpdateTime() < c2.getLastUpdateTime()) {
                        return 1;
                    }
                }
            } else if (o1 instanceof GroupInfo) {
                GroupInfo c1 = (GroupInfo) o1;
                if (o2 instanceof ChatRoom) {
                    ChatRoom c2 = (ChatRoom) o2;
                    if (c1.getLastUpdateTime() > c2.getLastUpdateTime()) {
                        return -1;
                    } else if (c1.getLastUpdateTime() < c2.getLastUpdateTime()) {
                        return 1;
                    }
                } else if (o2 instanceof GroupInfo) {
                    GroupInfo c2 = (GroupInfo) o2;
                    if (c1.getLastUpdateTime() > c2.getLastUpdateTime()) {
                        return -1;
                    } else if (c1.getLastUpdateTime() < c2.getLastUpdateTime()) {
                        return 1;
                    }
                }
            }
            return 0;
        });

        // Returns one entry per chatList element in the same order, with null where a chat has no
        // last message.
        ArrayList<Object> lastMessageList = dbManager.getLastMessages(chatList);

        // Walks backwards so that removing index i does not shift the entries not yet visited. It
        // removes from both lists at once so they stay index-aligned.
        for (int i = lastMessageList.size() - 1; i >= 0; i--) {
            Object last = lastMessageList.get(i);
            if (last == null) {
                chatList.remove(i);
                lastMessageList.remove(i);
            }
        }

        int count;
        ArrayList<Integer> readCountList = new ArrayList<>();
        // Builds readCountList in chatList order for the adapter and fills the id maps used later
        // for lookups by object.
        for (int i = 0; i < chatList.size(); i++) {
            count = 0;
            if (chatList.get(i) instanceof ChatRoom) {
                count = dbManager.getUnreadMessageCount((ChatRoom) chatList.get(i));
                readCountList.add(count);
                chatRoomCountMap.put(((ChatRoom) chatList.get(i)).getId(), count);

            } else if (chatList.get(i) instanceof GroupInfo) {
                count = dbManager.getUnreadMessageCount((GroupInfo) chatList.get(i));
                readCountList.add(count);
                groupCountMap.put(((GroupInfo) chatList.get(i)).getId(), count);
            }
            // count is reset each pass, so an element of another type adds 0 to the total.
            totalUnReadCount += count;
        }

        deleteChatListAdapter = new DeleteChatListAdapter(this, chatList, readCountList, lastMessageList, account);
        deleteChatListAdapter.setOnChatListChangListener(this);
        listContact.setAdapter(deleteChatListAdapter);
    }

    private void initToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_edit_chat);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs the receipt publishing for either every chat (after a confirm dialog) or only the
     * checked chats (without one). When isReadAll is false and nothing is checked, it does
     * nothing.
     */
    private void readChat() {
        if (isReadAll) {
            new AlertDialog.Builder(EditChatActivity.this, Tools.getResourceId(EditChatActivity.this, R.attr.customDialogStyleMoreWidth))
                    .setMessage(R.string.alert_all_read)
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        showProgressDialog();

                        // observeOn moves each publish onto RxJava's single shared worker thread,
                        // so database updates and sends run one after another off the UI thread.
                        Observable.fromIterable(chatList)
                                .observeOn(Schedulers.single())
                                .doFinally(() -> {
                                    hideProgressDialog();
                                    setResult(RESULT_OK);
                                    finishWithAnimate();
                                })
                                .subscribe(v -> {
                                    if (v instanceof ChatRoom) {
                                        ChatRoom chatRoom = (ChatRoom) v;
                                        // Only chats that had unread messages at load time get a
                                        // receipt; the map value is unboxed, so the id must be
                                        // present.
                                        if (chatRoomCountMap.get(chatRoom.getId()) > 0) {
                                            publishReadCountMessage(chatRoom);
                                        }
                                    } else if (v instanceof GroupInfo) {
                                        GroupInfo groupInfo = (GroupInfo) v;
                                        if (groupCountMap.get(groupInfo.getId()) > 0) {
                                            publishReadCountMessage(groupInfo);
                                        }
                                    }
                                }, throwable -> {
                                    throwable.printStackTrace();
                                });
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        } else {
            // This branch has no confirmation dialog, because onChatListChange only sets isReadAll
            // false when at least one checked chat has unread messages.
            if (deleteChatListAdapter.getCheckedChatList().size() > 0) {
                showProgressDialog();
                Observable.fromIterable(deleteChatListAdapter.getCheckedChatList())
                        .observeOn(Schedulers.single())
                        .doFinally(() -> {
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        })
                        .subscribe(v -> {
                            if (v instanceof ChatRoom) {
                                ChatRoom chatRoom = (ChatRoom) v;
                                if (chatRoomCountMap.get(chatRoom.getId()) > 0) {
                                    publishReadCountMessage(chatRoom);
                                }
                            } else if (v instanceof GroupInfo) {
                                GroupInfo groupInfo = (GroupInfo) v;
                                if (groupCountMap.get(groupInfo.getId()) > 0) {
                                    publishReadCountMessage(groupInfo);
                                }
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                        });
            }
        }
    }

    /**
     * Marks a one-to-one chat read locally, then queues a read receipt to the peer's message box.
     * Any exception is only logged, so the caller's stream keeps going.
     */
    private void publishReadCountMessage(ChatRoom chatRoom) {
        try {
            // A single timestamp is used for the local burn time, the local read mark and the
            // bean. This keeps the local state and the receipt consistent; send_time below is read
            // again and may be slightly later.
            long current = SyncTimeUtil.getTime();
            // The same account name is passed as both arguments to updateBurnTime.
            dbManager.updateBurnTime(chatRoom.getAccountName(), chatRoom.getAccountName(), current);
            dbManager.updateSelfMessageRead(chatRoom.getAccountName(), current, true);

            Contact contact = dbManager.getContactByAccountName(chatRoom.getAccountName());
            JsonObject jsonPayloadRead = new JsonObject();
            jsonPayloadRead.addProperty("user_id", account);
            jsonPayloadRead.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
            jsonPayloadRead.addProperty("type", 11);
            jsonPayloadRead.addProperty("from", 0);
            jsonPayloadRead.addProperty("time", current);
            jsonPayloadRead.addProperty("receiver", chatRoom.getAccountName());
            jsonPayloadRead.addProperty("send_time", SyncTimeUtil.getTime());

            // The topic is the peer's box, for example "user/alice/MessageBox" for a room whose
            // account name is alice.
            SetReadBean bean = new SetReadBean(String.format("user/%s/MessageBox", chatRoom.getAccountName()), chatRoom.getAccountName(), current, jsonPayloadRead.toString());
            // As in the room, a receipt that is off (setting, contact, bot, stranger) goes with disable 1.
            sendMessageManager.sendReadTime(bean, contact == null || getSendRead(contact) ? 1 : 0);
        } catch (Exception e) {
            Log.d(TAG, "publish error");
        }
    }

    /**
     * Returns true when receipts should be suppressed: the global no-read preference equals 1, the
     * contact has no-read set, the contact is a bot, or the contact is not a friend. The caller
     * maps true to the value 1.
     */
    private boolean getSendRead(Contact contact) {
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || contact.noRead() || contact.isBotAccount() || !contact.isFriend();
    }

    /**
     * The group variant differs from the room variant in three ways: it keys by group id,
     * addresses the receiver as "*" on the group's box, and leaves out display_name.
     */
    private void publishReadCountMessage(GroupInfo groupInfo){
        try {
            long current = SyncTimeUtil.getTime();
            dbManager.updateGroupBurnTime(groupInfo.getId(), current, true);
            dbManager.updateSelfGroupMessageRead(groupInfo.getId(), current, true);

            JsonObject jsonPayloadRead = new JsonObject();
            jsonPayloadRead.addProperty("user_id", account);
            jsonPayloadRead.addProperty("type", 11);
            jsonPayloadRead.addProperty("from", 0);
            jsonPayloadRead.addProperty("time", current);
            jsonPayloadRead.addProperty("receiver", "*");
            jsonPayloadRead.addProperty("send_time", SyncTimeUtil.getTime());

            SetReadBean bean = new SetReadBean(String.format("chatroom/%s/MessageBox", groupInfo.getId()), "*", current, jsonPayloadRead.toString());
            // For groups only the global preference and the group's own no-read flag decide
            // suppression; there is no contact lookup.
            sendMessageManager.sendReadTime(bean, getSendRead(groupInfo) ? 1 : 0);
        } catch (Exception e) {
            Log.d(TAG, "publish error");
        }
    }

    /**
     * Same meaning as the Contact overload: true means receipts are off.
     */
    private boolean getSendRead(GroupInfo groupInfo) {
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || groupInfo.noRead();
    }

    /**
     * The selection is captured before the dialog opens, so the confirm button deletes exactly
     * what was checked when Delete was tapped.
     */
    private void deleteChat() {
        String message;
        ArrayList<Object> objects = deleteChatListAdapter.getCheckedChatList();

        if (objects.size() == 1) {
            message = getString(R.string.confirm_delete_chat);
        } else if (objects.size() > 1) {
            message = getString(R.string.confirm_delete_chats);
        } else {
            // With nothing checked the dialog still opens, with an empty message.
            message = "";
        }

        new AlertDialog.Builder(EditChatActivity.this, Tools.getResourceId(EditChatActivity.this, R.attr.customDialogStyleMoreWidth))
                .setTitle(R.string.btn_delete)
                .setMessage(message)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                    ArrayList<ChatRoom> deleteChatRoomList = new ArrayList<>();
                    ArrayList<Long> deleteGroupList = new ArrayList<>();
                    ArrayList<String> deleteChatRoomNameList = new ArrayList<>();

                    for (Object object : objects) {
                        if (object instanceof ChatRoom) {
                            deleteChatRoomList.add((ChatRoom) object);
                            String name = ((ChatRoom) object).getAccountName();
                            // The prefix test is case-insensitive, but substring(12) keeps the
                            // original case. The length of "#secretbase_" is 12, so
                            // "#SecretBase_x7" becomes "sb-x7".
                            if (name != null && name.toLowerCase().startsWith("#secretbase_")) {
                                deleteChatRoomNameList.add("sb-" + name.substring(12));
                            } else if (name != null && !name.trim().isEmpty()) {
                                deleteChatRoomNameList.add("p-" + name);
                            }

                        } else if (object instanceof GroupInfo) {
                            deleteGroupList.add(((GroupInfo) object).getId());
                            deleteChatRoomNameList.add("g-" + ((GroupInfo) object).getId());
                        }
                    }

                    // The size guards skip database calls for an empty type, for example when only
                    // groups were checked.
                    if (deleteChatRoomList.size() > 0) {
                        dbManager.deleteChatRoomMessage(deleteChatRoomList);
                    }

                    if (deleteGroupList.size() > 0) {
                        dbManager.deleteGroupMessageByGroupId(deleteGroupList);
                    }

                    // The sync notice goes out only when sync-delete is on for this account, and
                    // it is sent after the local deletes.
                    if (Tools.getSyncDelete(account)) {
                        RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteChatRoomNameList, SyncTimeUtil.getTime());
                    }

                    setResult(RESULT_OK);
                    finishWithAnimate();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.read_action) {
            readChat();
        }
        // Falls through to the base handler for every item, including the read action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_action, menu);
        menuReadItem = menu.findItem(R.id.read_action);


        // The initial state depends only on the load-time total: disabled and grey when nothing is
        // unread, otherwise enabled and highlighted.
        if (totalUnReadCount == 0) {
            SpannableString ss = new SpannableString(getString(R.string.title_all_read));
            ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_btn_disable)), 0, ss.length(), 0);
            menuReadItem.setTitle(ss);
            menuReadItem.setEnabled(false);
        } else {
            SpannableString ss = new SpannableString(getString(R.string.title_all_read));
            ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_text_highlight)), 0, ss.length(), 0);
            menuReadItem.setTitle(ss);
            menuReadItem.setEnabled(true);
        }

        // By the time this runs menuReadItem is set, so later onChatListChange calls pass their
        // guard.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onChatListChange() {
        if (menuReadItem == null) {
            return;
        }

        // Each call reads the adapter's current checked list and recomputes everything from it.
        int selectedCount = deleteChatListAdapter.getCheckedChatList().size();

        if(selectedCount > 0) {
            btnDelete.setEnabled(true);
            btnDelete.setBackgroundResource(R.drawable.square_button_selector);
            // A local String shadows the field here, hence the explicit this.btnDelete on the next
            // line. Three checked chats give the delete label followed by "(3)".
            String btnDelete = getString(R.string.btn_delete) + "(" + selectedCount + ")";
            this.btnDelete.setText(btnDelete);
        } else {
            btnDelete.setEnabled(false);
            btnDelete.setBackgroundResource(R.drawable.disable_square_button_selector);
            btnDelete.setText(R.string.btn_delete);
        }

        // Reset on every change; only the branch that finds checked unread chats clears it.
        isReadAll = true;

        if (totalUnReadCount > 0) {
            if (selectedCount > 0) {
                int selectedUnreadCount = 0;

                // Counts checked chats that have unread messages, not the messages themselves.
                // With 3 checked chats of which 2 have unread, the title is formatted with 2 and
                // isReadAll becomes false.
                for (Object object : deleteChatListAdapter.getCheckedChatList()) {
                    if (object instanceof ChatRoom) {
                        ChatRoom room = (ChatRoom) object;
                        if (chatRoomCountMap.get(room.getId()) > 0) {
                            selectedUnreadCount++;
                        }
                    } else if (object instanceof GroupInfo) {
                        GroupInfo groupInfo = (GroupInfo) object;
                        if (groupCountMap.get(groupInfo.getId()) > 0) {
                            selectedUnreadCount++;
                        }
                    }
                }

                if (selectedUnreadCount > 0) {
                    String title = getString(R.string.title_read_member, selectedUnreadCount);
                    SpannableString ss = new SpannableString(title);
                    ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_text_highlight)), 0, ss.length(), 0);
                    menuReadItem.setTitle(ss);
                    isReadAll = false;
                } else {
                    // Checked chats with no unread messages leave isReadAll true, so tapping the
                    // action marks every chat as read.
                    SpannableString ss = new SpannableString(getString(R.string.title_all_read));
                    ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_text_highlight)), 0, ss.length(), 0);
                    menuReadItem.setTitle(ss);
                }

            } else {
                SpannableString ss = new SpannableString(getString(R.string.title_all_read));
                ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_text_highlight)), 0, ss.length(), 0);
                menuReadItem.setTitle(ss);
            }
            menuReadItem.setEnabled(true);
        } else {
            SpannableString ss = new SpannableString(getString(R.string.title_all_read));
            ss.setSpan(new ForegroundColorSpan(Tools.getAttrColor(EditChatActivity.this,R.attr.color_btn_disable)), 0, ss.length(), 0);
            menuReadItem.setTitle(ss);
            menuReadItem.setEnabled(false);
        }
    }
}
