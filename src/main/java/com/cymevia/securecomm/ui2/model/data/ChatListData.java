/*
 * Groups three lists: chats and last messages as untyped objects, and unread counts as integers.
 * Each list starts null and is only replaced through its setter, which keeps the given reference
 * rather than copying it.
 */
package com.cymevia.securecomm.ui2.model.data;

import java.util.ArrayList;

public class ChatListData {
    private ArrayList<Object> chatList;
    private ArrayList<Object> lastChatMessageList;
    private ArrayList<Integer> unreadCount;

    public ArrayList<Object> getChatList() {
        return chatList;
    }

    public void setChatList(ArrayList<Object> chatList) {
        this.chatList = chatList;
    }

    public ArrayList<Integer> getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(ArrayList<Integer> unreadCount) {
        this.unreadCount = unreadCount;
    }

    public ArrayList<Object> getLastChatMessageList() {
        return lastChatMessageList;
    }

    public void setLastChatMessageList(ArrayList<Object> lastChatMessageList) {
        this.lastChatMessageList = lastChatMessageList;
    }
}
