/*
 * Describes one scheduled message and sends it between Android components as a Parcel: its task
 * id, room, type, text, creation time and the time it is due. The constructor sets all seven
 * fields, and createTime is the only one with a setter. The Parcel constructor reads the fields
 * back in the order writeToParcel writes them.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleMessageBean implements Parcelable {

    private String taskId;
    private long chatroomId;
    private int msgType;
    private String msg;
    private long createTime;
    private long taskTime;
    private boolean isGroup;

    public ScheduleMessageBean(String taskId, long chatroomId, int msgType, String msg, long createTime, long taskTime, boolean isGroup) {
        this.taskId = taskId;
        this.chatroomId = chatroomId;
        this.msgType = msgType;
        this.msg = msg;
        this.createTime = createTime;
        this.taskTime = taskTime;
        this.isGroup = isGroup;
    }

    /**
     * taskId is a String and comes first; a null taskId survives the round trip as null.
     */
    private ScheduleMessageBean(Parcel in) {
        taskId = in.readString();
        chatroomId = in.readLong();
        msgType = in.readInt();
        msg = in.readString();
        createTime = in.readLong();
        taskTime = in.readLong();
        // Only a byte of 1 reads back as true.
        isGroup = (in.readByte() == 1);
    }

    public static final Creator<ScheduleMessageBean> CREATOR = new Creator<ScheduleMessageBean>() {
        public ScheduleMessageBean createFromParcel(Parcel in) {
            return new ScheduleMessageBean(in);
        }

        public ScheduleMessageBean[] newArray(int size) {
            return new ScheduleMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with ScheduleMessageBean(Parcel). In this class the wire order starts
        // with the String taskId, not a long.
        dest.writeString(taskId);
        dest.writeLong(chatroomId);
        dest.writeInt(msgType);
        dest.writeString(msg);
        dest.writeLong(createTime);
        dest.writeLong(taskTime);
        dest.writeByte((byte) (isGroup ? 1 : 0));
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMsg() {
        return msg;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getTaskTime() {
        return taskTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "ScheduleMessageBean{" +
                "taskId='" + taskId + '\'' +
                ", chatroomId=" + chatroomId +
                ", msgType=" + msgType +
                ", msg='" + msg + '\'' +
                ", createTime=" + createTime +
                ", taskTime=" + taskTime +
                ", isGroup=" + isGroup +
                '}';
    }
}
