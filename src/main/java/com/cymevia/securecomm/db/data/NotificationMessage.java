/*
 * Holds one notification entry: ids for the message, its group and a global id, plus the sender,
 * type, time, an unread flag, content and comment text, an optional GroupInfo, any Parcelable
 * payload and a room id. Only the first eight are constructor arguments. The comment starts as ""
 * and the other three are set afterwards through setters. writeToParcel and the protected Parcel
 * constructor pass all twelve fields in one fixed order, so the two must be changed together.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMessage implements Parcelable {

    private long id;
    private String sender;
    private long group_id;
    private long global_id;
    private int type;
    private long time;
    private boolean unread;
    private String content;
    private String comment;

    private GroupInfo groupInfo;

    /**
     * Can hold any Parcelable, so its concrete type depends only on what the caller sets.
     * writeParcelable records the class name so the object can be recreated on read.
     */
    private Parcelable objectMessage;
    private String roomId;

    public NotificationMessage(long id, String sender, long group_id, long global_id, int type, long time, boolean unread, String content) {
        this.id = id;
        this.sender = sender;
        this.group_id = group_id;
        this.global_id = global_id;
        this.type = type;
        this.time = time;
        this.unread = unread;
        this.content = content;
        // Set to "" rather than left null, so reading the comment of a freshly built message gives
        // an empty string.
        this.comment = "";
    }

    protected NotificationMessage(Parcel in) {
        id = in.readLong();
        sender = in.readString();
        group_id = in.readLong();
        global_id = in.readLong();
        type = in.readInt();
        time = in.readLong();
        // The boolean travels as one byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        unread = in.readByte() != 0;
        content = in.readString();
        comment = in.readString();
        // readParcelable returns null when null was written, so a message with no group info or
        // payload comes back with those fields null.
        groupInfo = in.readParcelable(GroupInfo.class.getClassLoader());
        objectMessage = in.readParcelable(NotificationMessage.class.getClassLoader());
        roomId = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getGroupId() {
        return group_id;
    }

    public void setGroupId(long group_id) {
        this.group_id = group_id;
    }

    public long getGlobalId() {
        return global_id;
    }

    public void setGlobalId(long global_id) {
        this.global_id = global_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Parcelable getObjectMessage() {
        return objectMessage;
    }

    public void setObjectMessage(Parcelable objectMessage) {
        this.objectMessage = objectMessage;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * The room of the post a comment or mention notification is about.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same order as the Parcel constructor. The two nested Parcelables are written with
     * the caller's flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(this.sender);
        dest.writeLong(group_id);
        dest.writeLong(global_id);
        dest.writeInt(type);
        dest.writeLong(time);
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeString(content);
        dest.writeString(comment);
        dest.writeParcelable(groupInfo, flags);
        dest.writeParcelable(objectMessage, flags);
        dest.writeString(roomId);
    }

    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel in) {
            return new NotificationMessage(in);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };

    @Override
    public String toString() {
        // Nested objects and strings go through string concatenation, so null fields print as the
        // word null.
        return "NotificationMessage{" +
                "id=" + id +
                ", sender='" + sender + '\'' +
                ", group_id=" + group_id +
                ", global_id=" + global_id +
                ", type=" + type +
                ", time=" + time +
                ", unread=" + unread +
                ", content='" + content + '\'' +
                ", comment='" + comment + '\'' +
                ", groupInfo=" + groupInfo +
                ", objectMessage=" + objectMessage +
                '}';
    }
}
