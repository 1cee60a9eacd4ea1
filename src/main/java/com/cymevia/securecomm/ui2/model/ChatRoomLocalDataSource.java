/*
 * Wraps the per-account database manager for chat-room and group screens. Each method obtains the
 * SecureCommDBManager instance for selfName and forwards one call, so selfName selects which
 * account's data is read or written. The class holds no state. Several methods fix some arguments
 * rather than taking them from the caller: a true flag, -1L for last-message values, notification
 * type codes and the current sync time.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import java.util.ArrayList;

public class ChatRoomLocalDataSource {

    /**
     * Always passes true; there is no parameter to clear the friend flag here.
     */
    public void updateContactFriend(String selfName, String contactName){
        SecureCommDBManager.getInstance((selfName)).updateFriend(contactName, true);
    }

    /**
     * Fixed to true; updateNewFriend further down takes the flag explicitly.
     */
    public void updateContactNewFriend(String selfName, String contactName){
        SecureCommDBManager.getInstance((selfName)).updateNewFriend(contactName, true);
    }

    /**
     * Records the contact name with a 0L group id, -1L and 0L, type code 4, the current sync time
     * and empty text; the group variant below uses type 6 with a group id and an empty name
     * instead.
     */
    public void saveAddFriendNotificationMessage(String selfName, String contactName){
        SecureCommDBManager.getInstance(selfName).saveNotificationMessage(contactName, 0L
                , -1L, 0L, 4, SyncTimeUtil.getTime(), "");

    }

    public void createGroupLocal(String selfName, long groupId) {
        // Only the id is real; the five text fields are empty strings and both trailing ints are
        // 1.
        SecureCommDBManager.getInstance(selfName).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }

    public void saveDeleteMessage(String selfName, long messageSerial) {
        // Stamps the deleted serial with the current sync time and a fixed 1.
        SecureCommDBManager.getInstance(selfName).saveDeletedMessage(messageSerial, SyncTimeUtil.getTime(), 1);
    }

    public Long saveUnfinishedTask(String selfName, long groupId, String data) {
        // Returns the manager's Long unchanged; removeUnfinishedTask takes a row value to delete.
        return SecureCommDBManager.getInstance(selfName).saveUnfinishedTask(groupId, data);
    }

    public void removeUnfinishedTask(String selfName, long row) {
        SecureCommDBManager.getInstance(selfName).removeUnfinishedTask(row);
    }

    public void insertOrReplacePostCache(String selfName, String postId, String postData, long lastUpdate) {
        // Keyed by postId per account, so getPostCacheData with the same postId reads back the
        // stored data.
        SecureCommDBManager.getInstance(selfName).insertOrReplacePostCache(postId, postData, lastUpdate);
    }

    public String getPostCacheData(String selfName, String postId) {
        return  SecureCommDBManager.getInstance(selfName).getPostCacheData(postId);
    }

    public void updateContactStatusAndBlock(String selfName, String contactName, int status, boolean isBlock) {
        SecureCommDBManager.getInstance(selfName).updateContactStatusAndBlock(contactName, status, isBlock);
    }

    public void updateGroupRelation(String selfName, GroupInfo groupInfo) {
        // Uses only the group's id from groupInfo and always writes relation 1.
        SecureCommDBManager.getInstance(selfName).updateGroupRelation(groupInfo.getId(), 1);
    }

    public void saveJoinGroupNotificationMessage(String selfName, GroupInfo groupInfo) {

        SecureCommDBManager.getInstance(selfName)
                .saveNotificationMessage("", groupInfo.getId(), -1L, 0L, 6, SyncTimeUtil.getTime(), "");
    }

    public void deleteLocalGroup(String selfName, long groupId) {
        SecureCommDBManager.getInstance(selfName).deleteGroup(groupId);
    }

    public Contact getContactByAccountName(String selfName, String accountName) {
        return SecureCommDBManager.getInstance(selfName).getContactByAccountName(accountName);
    }

    public GroupInfo getGroupInfoById(String selfName, long groupId) {
        return SecureCommDBManager.getInstance(selfName).getGroupInfoById(groupId);
    }

    /**
     * Returns the manager's list directly for the given sender and group.
     */
    public ArrayList<NotificationMessage> setUnReadNotificationMessageByReminderSender(String selfName, String reminderSender, long targetGroupId) {
        return SecureCommDBManager.getInstance(selfName).setUnReadNotificationMessageByReminderSender(reminderSender, targetGroupId);
    }

    public void updateNewFriend(String selfName, String contactName, boolean isNew) {
        SecureCommDBManager.getInstance(selfName).updateNewFriend(contactName, isNew);
    }

    public ChatMessage getMessageByGlobalId(String selfName, long globalId, boolean includeNotification) {
        return SecureCommDBManager.getInstance(selfName).getMessageByGlobalId(globalId, includeNotification);
    }

    public void deleteMessages(String selfName, ArrayList<ChatMessage> deletedMessageList, int type) {
        SecureCommDBManager.getInstance(selfName).deleteMessage(deletedMessageList, type);
    }

    public int getMessages(String selfName, Contact contact, int msgCount, int dbCount, ArrayList<ChatMessage> chatMessageArrayList) {
        // Forwards msgCount, dbCount and the caller's list unchanged and returns the manager's
        // int.
        return SecureCommDBManager.getInstance(selfName).getMessages(contact, msgCount, dbCount, chatMessageArrayList);
    }

    public void removeChatRoomLastMessage(String selfName, long chatRoomId) {
        // Clears by writing -1L for both action time and serial through the same update used for
        // real values.
        SecureCommDBManager.getInstance(selfName).updateChatRoomLastMessage(chatRoomId, -1L, -1L);
    }

    public Long getChatRoomIdByAccountName(String selfName, String accountName) {
        return SecureCommDBManager.getInstance(selfName).getChatRoomIdByAccountName(accountName);
    }

    public void updateChatRoomLastMessageIfNewer(String selfName, long chatRoomId, long lastActionTime, long lastSerial, long lastMessageId) {
        // Unlike updateChatRoomLastMessage, this variant also takes lastMessageId, and the write
        // is delegated to the manager's own newer-than check.
        SecureCommDBManager.getInstance(selfName).updateChatRoomLastMessageIfNewer(chatRoomId,lastActionTime, lastSerial, lastMessageId);
    }

    public void updateChatRoomLastMessage(String selfName, long chatRoomId, long lastActionTime, long lastSerial) {
        SecureCommDBManager.getInstance(selfName).updateChatRoomLastMessage(chatRoomId, lastActionTime, lastSerial);
    }

    public void removeGroupLastMessage(String selfName, long groupId) {
        // Same -1L clearing as the chat-room version, applied to a group.
        SecureCommDBManager.getInstance(selfName).updateGroupLastMessage(groupId, -1L, -1L);
    }

    public void updateGroupLastMessageIfNewer(String selfName, long groupId, long lastActionTime, long lastSerial, long lastMessageId) {
        SecureCommDBManager.getInstance(selfName).updateGroupLastMessageIfNewer(groupId,lastActionTime, lastSerial, lastMessageId);
    }

    public void updateGroupLastMessage(String selfName, long groupId, long lastActionTime, long lastSerial) {
        SecureCommDBManager.getInstance(selfName).updateGroupLastMessage(groupId, lastActionTime, lastSerial);
    }

    /**
     * Saves a group message of type 100 carrying markReadGlobalId as text, with 500 in a later
     * field. Each SyncTimeUtil.getTime() call is separate, so the stored times can differ
     * slightly. One of them is offset by 600000: a sync time of 1000 stores 601000 there.
     */
    private void saveChangeReadToDeleteAnnounce(String selfName, long groupId, long markReadGlobalId) {

        SecureCommDBManager.getInstance(selfName).saveGroupMessage(groupId, 100
                , 0L, "", "", String.valueOf(markReadGlobalId), 0, 0L, ""
                , SyncTimeUtil.getTime(), false, 0
                , SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L, 1, 500
                , SyncTimeUtil.getTime(), 0L, "", 0L, 0);
    }
}
