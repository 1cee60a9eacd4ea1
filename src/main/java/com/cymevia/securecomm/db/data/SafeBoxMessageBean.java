/*
 * Holds one message kept in the safe box and passes it between Android components as a Parcel: its
 * ids, type, text, room, sender, download status and times. The constructor fills every parcelled
 * field, and setters change them later. The public section flag marks list rows that serve as
 * headers and is set directly rather than through the constructor. writeToParcel and the Parcel
 * constructor must keep the thirteen parcelled fields in one order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeBoxMessageBean implements Parcelable {

    private long id;
    private long globalId;
    private long keepId;
    private long serverTime;
    private int messageType;
    private String msg;
    private long chatRoomId;
    private long time;
    private String sender;
    private int downLoadStatus;
    private boolean isGroup;
    private String objectId;
    private long createTime;
    // A section header row of SafeBoxGridSectionAdapter rather than a saved message.
    public boolean section;

    public SafeBoxMessageBean(long id, long globalId, long keepId, long serverTime, int messageType, String msg, long chatRoomId, long time, String sender, int downLoadStatus, boolean isGroup, String objectId, long createTime) {
        this.id = id;
        this.globalId = globalId;
        this.keepId = keepId;
        this.serverTime = serverTime;
        this.messageType = messageType;
        this.msg = msg;
        this.chatRoomId = chatRoomId;
        this.time = time;
        this.sender = sender;
        this.downLoadStatus = downLoadStatus;
        this.isGroup = isGroup;
        this.objectId = objectId;
        this.createTime = createTime;
    }

    public long getKeepId() {
        return keepId;
    }

    public void setKeepId(long keepId) {
        this.keepId = keepId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Reads the thirteen fields in the exact order writeToParcel writes them; section is not read
     * and stays false.
     */
    private SafeBoxMessageBean(Parcel in) {
        id = in.readLong();
        globalId = in.readLong();
        keepId = in.readLong();
        serverTime = in.readLong();
        messageType = in.readInt();
        msg = in.readString();
        chatRoomId = in.readLong();
        time = in.readLong();
        sender = in.readString();
        downLoadStatus = in.readInt();
        // Only a byte of 1 brings back true, matching the 1 or 0 written for isGroup.
        isGroup = (in.readByte() == 1);
        objectId = in.readString();
        createTime = in.readLong();
    }

    /**
     * Android finds this factory by the field name CREATOR.
     */
    public static final Creator<SafeBoxMessageBean> CREATOR = new Creator<SafeBoxMessageBean>() {
        public SafeBoxMessageBean createFromParcel(Parcel in) {
            return new SafeBoxMessageBean(in);
        }

        public SafeBoxMessageBean[] newArray(int size) {
            return new SafeBoxMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or adding a field needs the same change in
        // SafeBoxMessageBean(Parcel); a mismatch shifts every read that follows it.
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeLong(keepId);
        dest.writeLong(serverTime);
        dest.writeInt(messageType);
        dest.writeString(msg);
        dest.writeLong(chatRoomId);
        dest.writeLong(time);
        dest.writeString(sender);
        dest.writeInt(downLoadStatus);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(objectId);
        dest.writeLong(createTime);
    }

    @Override
    public String toString() {
        // The section flag is not included in this text.
        return "SafeBoxMessageBean{" +
                "id=" + id +
                ", globalId=" + globalId +
                ", keepId=" + keepId +
                ", serverTime=" + serverTime +
                ", messageType=" + messageType +
                ", msg='" + msg + '\'' +
                ", chatRoomId=" + chatRoomId +
                ", time=" + time +
                ", sender='" + sender + '\'' +
                ", downLoadStatus=" + downLoadStatus +
                ", isGroup=" + isGroup +
                ", objectId='" + objectId + '\'' +
                ", createTime=" + createTime +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(long chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getDownLoadStatus() {
        return downLoadStatus;
    }

    public void setDownLoadStatus(int downLoadStatus) {
        this.downLoadStatus = downLoadStatus;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Static accessor that returns the same instance held by the CREATOR field.
     */
    public static Creator<SafeBoxMessageBean> getCREATOR() {
        return CREATOR;
    }
}
