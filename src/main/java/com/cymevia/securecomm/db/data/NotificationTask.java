/*
 * Holds seven values and moves them across a Parcel: a chat room id, a group flag, a task string,
 * a creation time, a title, message text and a tag. The public constructor takes all seven. The
 * protected Parcel constructor, reached through CREATOR, reads them back in the order
 * writeToParcel writes them, so both must change together.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationTask implements Parcelable {
    private long        chatroom_id;
    private boolean     is_group;
    private String      notify_task;
    private long        create_time;
    private String      title;
    private String      message;
    private String      notify_tag;

    public NotificationTask(long chatroom_id, boolean is_group, String notify_task, long create_time, String title, String message, String notify_tag) {
        this.chatroom_id = chatroom_id;
        this.is_group = is_group;
        this.notify_task = notify_task;
        this.create_time = create_time;
        this.title = title;
        this.message = message;
        this.notify_tag = notify_tag;
    }

    public long getChatroomId() {
        return chatroom_id;
    }

    public void setChatroomId(long chatroom_id) {
        this.chatroom_id = chatroom_id;
    }

    public boolean isGroup() {
        return is_group;
    }

    public void setIsGroup(boolean is_group) {
        this.is_group = is_group;
    }

    public String getNotifyTask() {
        return notify_task;
    }

    public void setNotifyTask(String notify_task) {
        this.notify_task = notify_task;
    }

    public long getCreateTime() {
        return create_time;
    }

    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNotifyTag() {
        return notify_tag;
    }

    public void setNotifyTag(String notify_tag) {
        this.notify_tag = notify_tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is long, byte, string, long, then three strings. The Parcel constructor reads exactly
     * this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(chatroom_id);
        // The boolean is stored as a single byte of 1 or 0. The reader turns any non-zero byte
        // back into true.
        dest.writeByte((byte) (is_group ? 1 : 0));
        dest.writeString(notify_task);
        dest.writeLong(create_time);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(notify_tag);
    }

    /**
     * Android calls createFromParcel to rebuild a task, and newArray to size arrays when reading a
     * list of tasks.
     */
    public static final Creator<NotificationTask> CREATOR = new Creator<NotificationTask>() {
        @Override
        public NotificationTask createFromParcel(Parcel in) {
            return new NotificationTask(in);
        }

        @Override
        public NotificationTask[] newArray(int size) {
            return new NotificationTask[size];
        }
    };

    /**
     * Protected rather than private, so a subclass can reuse the same Parcel layout. Strings
     * written as null come back as null.
     */
    protected NotificationTask(Parcel in) {
        chatroom_id = in.readLong();
        is_group = in.readByte() != 0;
        notify_task = in.readString();
        create_time = in.readLong();
        title = in.readString();
        message = in.readString();
        notify_tag = in.readString();
    }

    @Override
    public String toString() {
        // Each string is wrapped in single quotes, so an empty value shows as '' and a null one as
        // 'null'.
        return "NotificationTask{" +
                "chatroom_id=" + chatroom_id +
                ", is_group=" + is_group +
                ", notify_task='" + notify_task + '\'' +
                ", create_time=" + create_time +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", notify_tag='" + notify_tag + '\'' +
                '}';
    }
}
