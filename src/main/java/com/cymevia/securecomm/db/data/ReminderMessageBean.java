/*
 * Carries one reminder for a chat message between Android components as a Parcel: its ids, target
 * room, content, type, owner, creation time and the time it fires. Values come from the
 * constructor or the setters. writeToParcel and the Parcel constructor keep the nine fields in the
 * same order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能描述：提醒数据实体类：<br/>
 */
public class ReminderMessageBean implements Parcelable {
    private long id;
    //聊天ID
    private long chatroomId;
    private long globalId;
    //消息内容
    private String msg;
    //消息类型
    private int messageType;
    //所有者
    private String owner;
    //创建时间
    private long createTime;
    //触发时间
    private long triggerTime;
    // 是否群聊
    private boolean isGroup;

    public ReminderMessageBean(long id, long chatroomId, long globalId, String msg, int messageType, String owner, long createTime, long triggerTime, boolean isGroup) {
        this.id = id;
        this.chatroomId = chatroomId;
        this.globalId = globalId;
        this.msg = msg;
        this.messageType = messageType;
        this.owner = owner;
        this.createTime = createTime;
        this.triggerTime = triggerTime;
        this.isGroup = isGroup;
    }

    /**
     * Reads in the order writeToParcel writes. A boolean takes one byte, and only the value 1
     * reads back as true.
     */
    private ReminderMessageBean(Parcel in) {
        id = in.readLong();
        chatroomId = in.readLong();
        globalId = in.readLong();
        msg = in.readString();
        messageType = in.readInt();
        owner = in.readString();
        createTime = in.readLong();
        triggerTime = in.readLong();
        isGroup = (in.readByte() == 1);
    }

    /**
     * Android looks this factory up by name when it recreates the object from a Parcel.
     */
    public static final Creator<ReminderMessageBean> CREATOR = new Creator<ReminderMessageBean>() {
        public ReminderMessageBean createFromParcel(Parcel in) {
            return new ReminderMessageBean(in);
        }

        public ReminderMessageBean[] newArray(int size) {
            return new ReminderMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be appended both here and in ReminderMessageBean(Parcel), or every
        // later read is shifted.
        dest.writeLong(id);
        dest.writeLong(chatroomId);
        dest.writeLong(globalId);
        dest.writeString(msg);
        dest.writeInt(messageType);
        dest.writeString(owner);
        dest.writeLong(createTime);
        dest.writeLong(triggerTime);
        // Writes 1 or 0, matching the == 1 test when reading.
        dest.writeByte((byte) (isGroup ? 1 : 0));
    }

    @Override
    public String toString() {
        return "ReminderMessageBean{" +
                "id=" + id +
                ", chatroomId=" + chatroomId +
                ", globalId=" + globalId +
                ", msg='" + msg + '\'' +
                ", messageType='" + messageType + '\'' +
                ", owner=" + owner +
                ", createTime=" + createTime +
                ", triggerTime=" + triggerTime +
                ", isGroup=" + isGroup +
                '}';
    }

    public long getId() {
        return id;
    }

    /**
     * Overload for int callers. The value is widened to long, so both setters store into the same
     * field.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChatroomId() {
        return chatroomId;
    }

    public void setChatroomId(long chatroomId) {
        this.chatroomId = chatroomId;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    /**
     * An int argument is widened to long. Values beyond the int range need the long overload
     * below.
     */
    public void setTriggerTime(int triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean group) {
        isGroup = group;
    }
}
