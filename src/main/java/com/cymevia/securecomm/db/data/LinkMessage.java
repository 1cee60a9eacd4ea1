/*
 * Ties a URL found in a message to that message's id and to whether it belongs to a group chat,
 * with ChatMessage, GroupChatMessage and link-preview objects attached later through setters. Only
 * id, urlLink, messageId and isGroup go through the Parcel, in that order, so an instance rebuilt
 * by CREATOR has the three attached objects null. toString tries a full dump and falls back to the
 * four scalar fields.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkMessage implements Parcelable {
    private long id;
    private String urlLink;
    private long messageId;
    private boolean isGroup;

    /**
     * Neither constructor sets these three objects; they start null and change only through
     * setters.
     */
    private ChatMessage chatMessage;
    private GroupChatMessage groupChatMessage;

    private UrlPreviewLinksBean urlPreviewLinksBean;


    public LinkMessage(long id, String urlLink, long messageId, boolean isGroup) {
        this.id = id;
        this.urlLink = urlLink;
        this.messageId = messageId;
        this.isGroup = isGroup;
    }

    private LinkMessage(Parcel in) {
        this.id = in.readLong();
        this.urlLink = in.readString();
        this.messageId = in.readLong();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        this.isGroup = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.urlLink);
        dest.writeLong(this.messageId);
        dest.writeByte(this.isGroup ? (byte) 1 : (byte) 0);
    }

    public String getUrlLink() {
        return urlLink;
    }

    public void setUrlLink(String urlLink) {
        this.urlLink = urlLink;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public GroupChatMessage getGroupChatMessage() {
        return groupChatMessage;
    }

    public void setGroupChatMessage(GroupChatMessage groupChatMessage) {
        this.groupChatMessage = groupChatMessage;
    }

    public UrlPreviewLinksBean getUrlPreviewLinksBean() {
        return urlPreviewLinksBean;
    }

    public void setUrlPreviewLinksBean(UrlPreviewLinksBean urlPreviewLinksBean) {
        this.urlPreviewLinksBean = urlPreviewLinksBean;
    }

    public static final Creator<LinkMessage> CREATOR = new Creator<LinkMessage>() {
        @Override
        public LinkMessage createFromParcel(Parcel in) {
            return new LinkMessage(in);
        }

        @Override
        public LinkMessage[] newArray(int size) {
            return new LinkMessage[size];
        }
    };

    @Override
    public String toString() {
        String result;
        try {
            String head = "LinkMessage{" +
                    "id=" + id +
                    ", urlLink='" + urlLink + '\'' +
                    ", messageId=" + messageId +
                    ", isGroup=" + isGroup +
                    ", chatMessage=" + chatMessage;
            // head and the concatenation in the test are never null, so when nothing throws the
            // full form is produced.
            result = "";
            // a null chatMessage, groupChatMessage or urlPreviewLinksBean throws and falls back below
            if (head != null && (chatMessage.toString() + ", groupChatMessage=" + groupChatMessage) != null) {
                result = head + ", groupChatMessage=" + groupChatMessage.toString() + ", urlPreviewLinksBean=" + urlPreviewLinksBean.toString() + '}';
            }
        } catch (Exception e) {
            // The fallback omits the attached objects; a freshly unparceled instance always prints
            // this short form because chatMessage is null.
            result = "LinkMessage{" +
                    "id=" + id +
                    ", urlLink='" + urlLink + '\'' +
                    ", messageId=" + messageId +
                    ", isGroup=" + isGroup +
                    '}';
        }
        return result;
    }
}
