/*
 * A plain mutable holder for one conversation summary entry. It links a contact, a chat room or a
 * group, and keeps two lists of either one-to-one or group messages. It also keeps display data
 * (avatar, name and an Android SimpleAdapter) and two timestamps. Every setter stores the given
 * reference as is, and every getter hands back the same reference, so callers share the lists and
 * objects with this bean. No method here checks the fields against each other; callers must keep
 * dataType and the filled lists consistent.
 */
package com.cymevia.securecomm.db.data;

import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

import java.util.List;

public class SummaryBean {
    /**
     * Values meant for dataType (or msgType); no setter in this class checks that a stored value
     * is one of them.
     */
    public static final int TYPE_CHATMESSAGE = 1;
    public static final int TYPE_GROUPMESSAGE = 2;

    /**
     * Not read anywhere in this class; it is a shared constant for callers.
     */
    public static final int CHAT_LIST_ITEM_HEIGHT = 20;     //chat list item height

    private Contact contact;
    private ChatRoom chatRoom;
    private GroupInfo groupInfo;
    private long selectedTime;
    /**
     * Kept apart from dataType; this class never compares or syncs the two.
     */
    private int msgType;
    /**
     * Untyped payload starting as null; callers must know its runtime type before casting what
     * getMessageObj returns.
     */
    private Object messageObj=null;

    /**
     * Message lists start as null, not empty, until a setter runs; callers must null-check before
     * iterating.
     */
    private List<ChatMessage> chatMessages;
    /**
     * Paired with chatMessages; this class never copies one list into the other, so callers fill
     * each list themselves.
     */
    private List<ChatMessage> originChatMessageList;

    private List<GroupChatMessage> groupChatMessages;
    private List<GroupChatMessage> originGroupChatMessageList;

    private SimpleAdapter simpleAdapter;
    private Bitmap avatar;
    private String name;
    private int dataType;   //data type : 1:chatmessage, 2:groupchatmessage,
    private long lastUpdateTime;

    public SummaryBean() {
    }

    /**
     * Leaves every other field at its default: null references, zero times and types.
     */
    public SummaryBean(Bitmap avatar, String name) {
        this.avatar = avatar;
        this.name = name;
    }

    public SummaryBean(Bitmap avatar, String name, SimpleAdapter simpleAdapter) {
        this.avatar = avatar;
        this.name = name;
        this.simpleAdapter = simpleAdapter;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public ChatRoom getChatRoom() {
        return chatRoom;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public List<GroupChatMessage> getGroupChatMessages() {
        return groupChatMessages;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through this
     * bean.
     */
    public void setGroupChatMessages(List<GroupChatMessage> groupChatMessages) {
        this.groupChatMessages = groupChatMessages;
    }

    public List<GroupChatMessage> getOriginGroupChatMessageList() {
        return originGroupChatMessageList;
    }

    public void setOriginGroupChatMessageList(List<GroupChatMessage> originGroupChatMessageList) {
        this.originGroupChatMessageList = originGroupChatMessageList;
    }

    public List<ChatMessage> getOriginChatMessageList() {
        return originChatMessageList;
    }

    public void setOriginChatMessageList(List<ChatMessage> originChatMessageList) {
        this.originChatMessageList = originChatMessageList;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public SimpleAdapter getSimpleAdapter() {
        return simpleAdapter;
    }

    public void setSimpleAdapter(SimpleAdapter simpleAdapter) {
        this.simpleAdapter = simpleAdapter;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSelectedTime() {
        return selectedTime;
    }

    public void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    public Object getMessageObj() {
        return messageObj;
    }

    public void setMessageObj(Object messageObj) {
        this.messageObj = messageObj;
    }
    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
    /**
     * Concatenates every field, so each message list and the adapter are rendered with their own
     * toString; long lists give long output.
     */
    @Override
    public String toString() {
        return "SummaryBean{" +
                "contact=" + contact +
                ", chatRoom=" + chatRoom +
                ", groupInfo=" + groupInfo +
                ", selectedTime=" + selectedTime +
                ", msgType=" + msgType +
                ", messageObj=" + messageObj +
                ", chatMessages=" + chatMessages +
                ", originChatMessageList=" + originChatMessageList +
                ", groupChatMessages=" + groupChatMessages +
                ", originGroupChatMessageList=" + originGroupChatMessageList +
                ", simpleAdapter=" + simpleAdapter +
                ", avatar=" + avatar +
                ", name='" + name + '\'' +
                ", dataType=" + dataType +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
