/*
 * Carries one row of search results: a message, a member or a section header, with optional chat,
 * contact, group, adapter and avatar data. dataType tells which kind the row is, using the
 * TYPE_SEARCH constants. Callers build it through the constructors and setters, and every getter
 * returns the stored value unchanged.
 */
package com.cymevia.securecomm.db.data;

import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

public class SearchResultBean {
    /**
     * Values meant for dataType. The field defaults to 0, which matches none of them until
     * setDataType is called.
     */
    public static final int TYPE_SEARCH_MESSAGE = 1;
    public static final int TYPE_SEARCH_MEMBER = 2;
    public static final int TYPE_SEARCH_SECTION = 3;

    /**
     * Null by default; only kept and returned, never inspected here.
     */
    private Object messageObj = null;
    private SearchMessage searchMessage;
    private Contact contact;
    private ChatRoom chatRoom;
    private GroupInfo groupInfo;
    private GroupChatMessage groupChatMessage;
    private SimpleAdapter simpleAdapter;
    private Bitmap avatar;
    private String name;
    private int dataType;
    private long selectedTime;
    private long lastUpdateTime;

    private String queryText;
    private int msgType;
    /**
     * Public, so it can be set directly or through setSectionContent; this text is the only
     * content of a section row.
     */
    public String sectionContent;

    /**
     * Leaves every field at its default: null references, 0 for numbers, so dataType is 0.
     */
    public SearchResultBean(){

    }

    /**
     * Shortcut for a row that only needs an avatar and a name; all other fields stay at their
     * defaults.
     */
    public SearchResultBean (Bitmap avatar, String name) {
        this.avatar = avatar;
        this.name = name;
    }

    /**
     * As the two-argument form, and also stores an adapter for the row.
     */
    public SearchResultBean (Bitmap avatar, String name, SimpleAdapter simpleAdapter) {
        this.avatar = avatar;
        this.name = name;
        this.simpleAdapter = simpleAdapter;
    }

    public String getSectionContent() {
        return sectionContent;
    }

    public void setSectionContent(String sectionContent) {
        this.sectionContent = sectionContent;
    }

    public SearchMessage getSearchMessage() {
        return searchMessage;
    }

    public void setSearchMessage(SearchMessage searchMessage) {
        this.searchMessage = searchMessage;
    }

    public GroupChatMessage getGroupChatMessage() {
        return groupChatMessage;
    }

    public void setGroupChatMessage(GroupChatMessage groupChatMessage) {
        this.groupChatMessage = groupChatMessage;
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

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    /**
     * Prints most fields, including the Bitmap's and adapter's own toString; searchMessage and
     * messageObj appear as "null" when unset, and groupChatMessage is not printed.
     */
    @Override
    public String toString() {
        return "SearchResultBean{" +
                "sectionContent='" + sectionContent + '\'' +
                ", searchMessage=" + searchMessage +
                ", contact=" + contact +
                ", chatRoom=" + chatRoom +
                ", groupInfo=" + groupInfo +
                ", selectedTime=" + selectedTime +
                ", queryText='" + queryText + '\'' +
                ", msgType=" + msgType +
                ", messageObj=" + messageObj +
                ", simpleAdapter=" + simpleAdapter +
                ", avatar=" + avatar +
                ", name='" + name + '\'' +
                ", dataType=" + dataType +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
