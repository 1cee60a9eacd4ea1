/*
 * Runs the searches behind a chat or group search screen and hands each result to a typed
 * callback. Message searches go to the database manager for the signed-in account,
 * `SecureCommDBManager.getInstance(fromAccount)`. Member searches filter a list in memory by
 * display name. Every method calls its callback exactly once, on the calling thread, before it
 * returns, and always with status 0. No search result is carried from one call to the next.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class SearchResultDataModel {

    private final static String TAG = SearchResultDataModel.class.getSimpleName();

    private ArrayList<SummaryBean> summaryBeans;

    /**
     * Receives message hits from the group and chat room searches; every caller in this class
     * passes status 0.
     */
    public interface onDataReadyCallback {

        void onDataReady(ArrayList<SearchMessage> searchMessages, int status);

    }

    /**
     * Receives matching members; the list may be empty but is never null when built here.
     */
    public interface onContactReadyCallback {

        void onDataReady(ArrayList<Contact> searchContact, int status);

    }

    public interface onDefaultMessageReadyCallback {

        void onDataReady(ArrayList<ChatMessage> publicPersonChatMessages, int status);

    }

    public interface onGroupMessageReadyCallback {

        void onDataReady(ArrayList<GroupChatMessage> publicPersonChatMessages, int status);

    }


    /**
     * Looks up messages matching key inside one group, using the database of fromAccount, and
     * returns them through the callback before this method returns.
     */
    public void getSearchMessageByGroupId(String fromAccount, String key, long groupId, onDataReadyCallback callback) {

        ArrayList<SearchMessage> searchMessageArrayList = SecureCommDBManager.getInstance(fromAccount).getSearchMessageByGroupId(key, groupId);

        // Logging the whole list calls toString on it, so the database query must return a
        // non-null list.
        Log.d(TAG, "getSearchMessageByGroupId, searchMessages: " + searchMessageArrayList.toString());

        // No error path exists here, so status is always 0 and callers cannot tell an empty result
        // from a failed one.
        int status = 0;
        callback.onDataReady(searchMessageArrayList, status);

    }

    /**
     * Same flow as the group search, but scoped to one chat room id.
     */
    public void getSearchMessageByChatRoomId(String fromAccount, String key, long chatroomId, onDataReadyCallback callback) {

        ArrayList<SearchMessage> searchMessageArrayList = SecureCommDBManager.getInstance(fromAccount).getSearchMessageByChatRoomId(key, chatroomId);

        Log.d(TAG, "getSearchMessageByChatRoomId, searchMessages: " + searchMessageArrayList.toString());

        int status = 0;
        callback.onDataReady(searchMessageArrayList, status);

    }


    /**
     * Keeps only those group members whose display name contains key as a case-sensitive
     * substring. For example, key "an" matches "Dana" but not "Anna". An empty key matches every
     * member, because contains("") is true.
     */
    public void getSearchContactByGroupInfo(String fromAccount, String key, GroupInfo groupInfo, onContactReadyCallback callback) {

        ArrayList<Contact> memberList = Tools.getGroupMemberList(groupInfo, fromAccount);

        ArrayList<Contact> SearchMembers = new ArrayList<>();
        // Matches keep the order of the member list, and each contact's display name must be
        // non-null.
        for (Contact contact : memberList) {
            if (contact.getDisplayName().contains(key)) {
                SearchMembers.add(contact);
            }
        }

        int status = 0;
        callback.onDataReady(SearchMembers, status);

    }

    /**
     * Searches the two people in a one-to-one room: the signed-in user, then the other party. The
     * result therefore holds zero, one or two contacts, with the user first when both match.
     */
    public void getSearchContactChatroom(String fromAccount, String key, Contact targetAccount, onContactReadyCallback callback) {

        ArrayList<Contact> SearchMember = new ArrayList<>();

        // The user's own Contact is built from stored preferences before the match test, so it is
        // created even when it is not added.
        Contact own =  new Contact(PreferenceUtil.getInstance().getAccountId(fromAccount),
                PreferenceUtil.getInstance().getMainAccount(), PreferenceUtil.getInstance().getNickName(fromAccount), PreferenceUtil.getInstance().getThumbKey(fromAccount));

        // The nickname is read from preferences a second time here; it must be non-null or
        // contains throws.
        if (PreferenceUtil.getInstance().getNickName(fromAccount).contains(key)) {
            SearchMember.add(own);
        }

        // The other party is matched on display name, the same case-sensitive test used for the
        // user's own nickname.
        if (targetAccount.getDisplayName().contains(key)) {
            SearchMember.add(targetAccount);
        }

        int status = 0;
        callback.onDataReady(SearchMember, status);

    }

    /**
     * Fetches text messages in one chat room for the contact's account that match key. The room
     * id, the contact account, the signed-in account and key are passed in that order.
     */
    public void getSearchUserChatMessages(String fromAccount, ChatRoom chatroom, Contact contact, String key, onDefaultMessageReadyCallback callback) {

        String toAccount = contact.getAccountName();

        ArrayList<ChatMessage> chatMessageArrayList = SecureCommDBManager.getInstance(fromAccount).
                getChatTextMessagesByAccount(chatroom.getId(), toAccount, fromAccount, key);

        int status = 0;

        callback.onDataReady(chatMessageArrayList, status);

    }

    /**
     * Group counterpart of the chat message search.
     */
    public void getSearchUserGroupMessages(String fromAccount, GroupInfo groupInfo, Contact contact, String key, onGroupMessageReadyCallback callback) {

        // The group's address comes from Tools.getGroupUserName rather than from fromAccount, and
        // it takes the place of the signed-in account in the query.
        String groupAddress = Tools.getGroupUserName(groupInfo, fromAccount);

        String toAccount = contact.getAccountName();

        ArrayList<GroupChatMessage> publicPersonChatMessages = SecureCommDBManager.getInstance(fromAccount).
                getGroupTextMessagesByAccount(groupInfo.getId(), toAccount, groupAddress, key);

        int status = 0;

        callback.onDataReady(publicPersonChatMessages, status);

    }


}
