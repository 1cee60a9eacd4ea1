/*
 * Represents one hit of a message search as a BaseMessageBean that can also travel in a Parcel.
 * The shorter constructor sets msg_type to 0 and passes everything to the full one. Getters expose
 * the row, and the owner methods return empty strings rather than null. writeToParcel and the
 * private Parcel constructor must agree on field order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Search result row. getId, getMsg, getServerTime, getOwner and getOwnerName override
 * BaseMessageBean. The parcel carries only the nine fields declared here.
 */
public class SearchMessage extends BaseMessageBean implements Parcelable, Comparable<SearchMessage> {

    private long id;
    private long msg_id;
    private String msg;
    private long chat_room_id;
    private long group_id;
    private long duedate;
    private long server_time;
    private long tr_time;
    private int msg_type;

    /**
     * Rows of the search table, which indexes text messages only, so their type is 0 (text).
     */
    public SearchMessage(long id, long msg_id, String msg, long chat_room_id, long group_id, long duedate, long server_time, long tr_time) {
        this(id, msg_id, msg, 0, chat_room_id, group_id, duedate, server_time, tr_time);
    }

    public SearchMessage(long id, long msg_id, String msg, int msg_type, long chat_room_id, long group_id, long duedate, long server_time, long tr_time) {
        // msg_type is stored as given, with no check against known types.
        this.msg_type = msg_type;
        this.id = id;
        this.msg_id = msg_id;
        this.msg = msg;
        this.chat_room_id = chat_room_id;
        this.group_id = group_id;
        this.duedate = duedate;
        this.server_time = server_time;
        this.tr_time = tr_time;
    }

    /**
     * Reads the nine fields in the order writeToParcel writes them. Nothing from BaseMessageBean
     * is restored.
     */
    private SearchMessage(Parcel in) {
        id = in.readLong();
        msg_id = in.readLong();
        msg = in.readString();
        chat_room_id = in.readLong();
        group_id = in.readLong();
        duedate = in.readLong();
        server_time = in.readLong();
        tr_time = in.readLong();
        msg_type = in.readInt();
    }

    @Override
    public String toString() {
        // The text is labelled ChatMessage and leaves out msg_type.
        return "ChatMessage{" +
                "id=" + id +
                ", msg_id=" + msg_id +
                ", msg='" + msg + '\'' +
                ", chat_room_id=" + chat_room_id +
                ", group_id=" + group_id +
                ", duedate=" + duedate +
                ", server_time=" + server_time +
                ", tr_time=" + tr_time +
                '}';
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * This setter and the other int setters below widen their argument to the long field. Ids
     * outside the int range can only arrive through a constructor or the parcel.
     */
    public void setId(int id) {
        this.id = id;
    }

    public long getMsgId() {
        return msg_id;
    }

    public void setMsgId(int msg_id) {
        this.msg_id = msg_id;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getChatRoomId() {
        return chat_room_id;
    }

    public void setChatRoomId(int chat_room_id) {
        this.chat_room_id = chat_room_id;
    }

    public long getGroupId() {
        return group_id;
    }

    public void setGroupId(int group_id) {
        this.group_id = group_id;
    }

    public long getDuedate() {
        return duedate;
    }

    public void setDuedate(long duedate) {
        this.duedate = duedate;
    }

    @Override
    public long getServerTime() {
        return server_time;
    }

    public void setServerTime(long server_time) {
        this.server_time = server_time;
    }

    public int getMsgType() {
        return msg_type;
    }

    public long getTrTime() {
        return tr_time;
    }

    public void setTrTime(long tr_time) {
        this.tr_time = tr_time;
    }

    public static final Creator<SearchMessage> CREATOR = new Creator<SearchMessage>() {
        public SearchMessage createFromParcel(Parcel in) {
            return new SearchMessage(in);
        }

        public SearchMessage[] newArray(int size) {
            return new SearchMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(msg_id);
        dest.writeString(msg);
        dest.writeLong(chat_room_id);
        dest.writeLong(group_id);
        dest.writeLong(duedate);
        dest.writeLong(server_time);
        dest.writeLong(tr_time);
        // msg_type is written last here and read last in SearchMessage(Parcel), so a new field
        // must be appended in both places.
        dest.writeInt(msg_type);
    }

    @Override
    public String getOwner() {
        // Returns an empty string, never null, for every instance.
        return "";
    }

    @Override
    public String getOwnerName() {
        return "";
    }

    @Override
    public int compareTo(SearchMessage o) {
        // Every pair compares as equal. A sort using this ordering keeps the list's existing
        // order, because Collections.sort is stable. A sorted set or map would keep only one
        // SearchMessage.
        return 0;
    }
}
