package com.cymevia.securecomm.ui2.model;

import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;

import java.util.List;

/**
 * Mutable holder with fields for both one-to-one and group chats. Getters return stored references
 * and setters keep what they are given without copying.
 */
public class SummaryDataModel {

    public static final int CHAT_LIST_ITEM_HEIGHT = 20;

    /**
     * Values for dataType; a new instance starts at 0, which matches neither.
     */
    public static final int TYPE_CHATMESSAGE = 1;

    public static final int TYPE_GROUPMESSAGE = 2;

    private List<GroupChatMessage> mGroupChatMessages;

    /**
     * Origin and working lists are separate fields; setting one never changes the other.
     */
    private List<GroupChatMessage> mOriginGroupChatMessageList;

    private List<ChatMessage> mOriginChatMessageList;

    private List<ChatMessage> mChatMessages;

    private SimpleAdapter mSimpleAdapter;

    private Bitmap mAvatar;

    private String mName;

    private long selectedTime;

    private int dataType;

    private Contact mContact;

    private ChatRoom mChatRoom;

    private GroupInfo mGroupInfo;

    private long lastUpdateTime;

    public Contact getmContact() {
        return mContact;
    }

    public void setmContact(Contact mContact) {
        this.mContact = mContact;
    }

    public ChatRoom getmChatRoom() {
        return mChatRoom;
    }

    public void setmChatRoom(ChatRoom mChatRoom) {
        this.mChatRoom = mChatRoom;
    }

    public GroupInfo getmGroupInfo() {
        return mGroupInfo;
    }

    public void setmGroupInfo(GroupInfo mGroupInfo) {
        this.mGroupInfo = mGroupInfo;
    }

    /**
     * Leaves every field null or 0.
     */
    public SummaryDataModel() {

    }

    /**
     * Sets only avatar, name and adapter; lists, chat objects, times and dataType stay unset.
     */
    public SummaryDataModel(Bitmap avatar, String name, SimpleAdapter simpleAdapter) {
        mAvatar = avatar;
        mName = name;
        mSimpleAdapter = simpleAdapter;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int mType) {
        dataType = mType;
    }

    public List<GroupChatMessage> getmGroupChatMessages() {
        return mGroupChatMessages;
    }

    public void setmGroupChatMessages(List<GroupChatMessage> mGroupChatMessages) {
        this.mGroupChatMessages = mGroupChatMessages;
    }

    public List<GroupChatMessage> getmOriginGroupChatMessageList() {
        return mOriginGroupChatMessageList;
    }

    public void setmOriginGroupChatMessageList(List<GroupChatMessage> mOriginGroupChatMessageList) {
        this.mOriginGroupChatMessageList = mOriginGroupChatMessageList;
    }

    public List<ChatMessage> getmOriginChatMessageList() {
        return mOriginChatMessageList;
    }

    public void setmOriginChatMessageList(List<ChatMessage> orgchatrmessageList) {
        this.mOriginChatMessageList = orgchatrmessageList;
    }

    public List<ChatMessage> getmChatMessages() {
        return mChatMessages;
    }

    public void setmChatMessages(List<ChatMessage> mChatMessages) {
        this.mChatMessages = mChatMessages;
    }


    public SimpleAdapter getmSimpleAdapter() {
        return mSimpleAdapter;
    }

    public void setmSimpleAdapter(SimpleAdapter mSimpleAdapter) {
        this.mSimpleAdapter = mSimpleAdapter;
    }

    public Bitmap getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(Bitmap mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public long getSelectedTime() {
        return selectedTime;
    }

    public void setSelectedTime(long time) {
        this.selectedTime = time;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
