/*
 * A mutable holder for one item in a summary list, with the same conversation, message-list and
 * display fields as SummaryBean. It also owns a list of SummaryBean entries grouped under this
 * item. Message lists here are typed as ArrayList rather than List, so callers must pass ArrayList
 * instances. Setters store references without copying, so the bean and its callers share every
 * list. No method checks that dataType agrees with which message lists are filled.
 */
package com.cymevia.securecomm.db.data;

import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

public class SummaryItemBean {
    /**
     * Expected values for dataType; nothing in this class enforces them.
     */
    public static final int TYPE_CHATMESSAGE = 1;
    public static final int TYPE_GROUPMESSAGE = 2;

    /**
     * Not read inside this class; exposed for callers.
     */
    public static final int CHAT_LIST_ITEM_HEIGHT = 20;     //chat list item height

    private Contact contact;
    private ChatRoom chatRoom;
    private GroupInfo groupInfo;
    private long selectedTime;

    /**
     * Null until set; unlike summaryBeans these lists have no default.
     */
    private ArrayList<ChatMessage> chatMessages;
    private ArrayList<ChatMessage> originChatMessageList;

    private ArrayList<GroupChatMessage> groupChatMessages;
    private ArrayList<GroupChatMessage> originGroupChatMessageList;

    /**
     * Starts as an empty list, so getSummaryBeans returns a non-null list that callers can add to
     * directly, until setSummaryBeans is given null.
     */
    private ArrayList<SummaryBean> summaryBeans=new ArrayList<>();

    private SimpleAdapter simpleAdapter;
    private Bitmap avatar;
    private String name;
    /**
     * Any int is accepted; for example 3 is stored without complaint.
     */
    private int dataType;   //data type : 1:chatmessage, 2:groupchatmessage,
    private long lastUpdateTime;

    public SummaryItemBean() {
    }

    /**
     * Other references stay null and the times stay 0, apart from summaryBeans, which is already
     * an empty list.
     */
    public SummaryItemBean(Bitmap avatar, String name) {
        this.avatar = avatar;
        this.name = name;
    }

    public SummaryItemBean(Bitmap avatar, String name, SimpleAdapter simpleAdapter) {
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

    public ArrayList<GroupChatMessage> getGroupChatMessages() {
        return groupChatMessages;
    }

    /**
     * Takes the list by reference; changes the caller makes later are visible here.
     */
    public void setGroupChatMessages(ArrayList<GroupChatMessage> groupChatMessages) {
        this.groupChatMessages = groupChatMessages;
    }

    public ArrayList<GroupChatMessage> getOriginGroupChatMessageList() {
        return originGroupChatMessageList;
    }

    public void setOriginGroupChatMessageList(ArrayList<GroupChatMessage> originGroupChatMessageList) {
        this.originGroupChatMessageList = originGroupChatMessageList;
    }

    public ArrayList<ChatMessage> getOriginChatMessageList() {
        return originChatMessageList;
    }

    public void setOriginChatMessageList(ArrayList<ChatMessage> originChatMessageList) {
        this.originChatMessageList = originChatMessageList;
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(ArrayList<ChatMessage> chatMessages) {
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

    /**
     * Returns the live list, so adding to it changes this bean's contents.
     */
    public ArrayList<SummaryBean> getSummaryBeans() {
        return summaryBeans;
    }

    /**
     * Replaces the default list; passing null makes later getSummaryBeans calls return null.
     */
    public void setSummaryBeans(ArrayList<SummaryBean> summaryBeans) {
        this.summaryBeans = summaryBeans;
    }

    /**
     * Includes summaryBeans, so each nested SummaryBean prints all of its own fields as well;
     * output grows with list sizes.
     */
    @Override
    public String toString() {
        return "SummaryItemBean{" +
                "contact=" + contact +
                ", chatRoom=" + chatRoom +
                ", groupInfo=" + groupInfo +
                ", selectedTime=" + selectedTime +
                ", summaryBeans=" + summaryBeans +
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
