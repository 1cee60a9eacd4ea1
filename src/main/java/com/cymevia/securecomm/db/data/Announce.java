/*
 * Holds one announcement's data and lets it travel between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and the private Parcel constructor reads them
 * back in that same order. CREATOR is the entry point Android uses to rebuild instances.
 * owner_name is outside both the public constructor and the parcel, so it starts as an empty
 * string and only setOwnerName changes it.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Announce implements Parcelable {
    private long id;
    private String owner;
    /**
     * Defaults to empty rather than null. It is not parceled, so a copy rebuilt from a Parcel has
     * it empty again.
     */
    private String owner_name = "";
    private String subject;
    private String content;
    private long chat_room_id;
    private long start_date;
    private long end_date;
    private long announce_id;
    private int announce_type;
    private int status;
    private int read_count;
    private int msg_type;

    public Announce(long id, String owner, String subject, String content,
                    long chat_room_id, long start_date, long end_date,
                    long announce_id, int announce_type, int status, int read_count, int msg_type) {
        this.id = id;
        this.owner = owner;
        this.subject = subject;
        this.content = content;
        this.chat_room_id = chat_room_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.announce_id = announce_id;
        this.announce_type = announce_type;
        this.status = status;
        this.read_count = read_count;
        this.msg_type = msg_type;
    }

    /**
     * Must read in exactly the order and types writeToParcel writes: one long, three strings, four
     * longs, four ints. Any change on one side must be mirrored on the other, or every later field
     * shifts.
     */
    private Announce(Parcel in) {
        this.id = in.readLong();
        this.owner = in.readString();
        this.subject = in.readString();
        this.content = in.readString();
        this.chat_room_id = in.readLong();
        this.start_date = in.readLong();
        this.end_date = in.readLong();
        this.announce_id = in.readLong();
        this.announce_type = in.readInt();
        this.status = in.readInt();
        this.read_count = in.readInt();
        this.msg_type = in.readInt();
    }

    /**
     * Parcel readers use this to rebuild Announce objects; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<Announce> CREATOR = new Creator<Announce>() {
        @Override
        public Announce createFromParcel(Parcel in) {
            return new Announce(in);
        }

        @Override
        public Announce[] newArray(int size) {
            return new Announce[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return owner_name;
    }

    public void setOwnerName(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getChatRoomId() {
        return chat_room_id;
    }

    public void setChatRoomId(long chat_room_id) {
        this.chat_room_id = chat_room_id;
    }

    public long getStartDate() {
        return start_date;
    }

    public void setStartDate(long start_date) {
        this.start_date = start_date;
    }

    public long getEndDate() {
        return end_date;
    }

    public void setEndDate(long end_date) {
        this.end_date = end_date;
    }

    public long getAnnounceId() {
        return announce_id;
    }

    public void setAnnounceId(long announce_id) {
        this.announce_id = announce_id;
    }

    public int getAnnounceType() {
        return announce_type;
    }

    public void setAnnounceType(int announce_type) {
        this.announce_type = announce_type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReadCount() {
        return read_count;
    }

    public void setReadCount(int read_count) {
        this.read_count = read_count;
    }

    public int getMsgType() {
        return msg_type;
    }

    public void setMsgType(int msg_type) {
        this.msg_type = msg_type;
    }

    /**
     * Debug text lists every field except owner_name.
     */
    @Override
    public String toString() {
        return "Announce{" +
                "id=" + id +
                ", owner='" + owner + '\'' +
                ", subject='" + subject + '\'' +
                ", content='" + content + '\'' +
                ", chat_room_id=" + chat_room_id +
                ", start_date=" + start_date +
                ", end_date=" + end_date +
                ", announce_id=" + announce_id +
                ", announce_type=" + announce_type +
                ", status=" + status +
                ", read_count=" + read_count +
                ", msg_type=" + msg_type +
                '}';
    }

    /**
     * No file descriptors are written, so the flags value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the layout read by the Parcel constructor; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(owner);
        dest.writeString(subject);
        dest.writeString(content);
        dest.writeLong(chat_room_id);
        dest.writeLong(start_date);
        dest.writeLong(end_date);
        dest.writeLong(announce_id);
        dest.writeInt(announce_type);
        dest.writeInt(status);
        dest.writeInt(read_count);
        dest.writeInt(msg_type);
    }
}
