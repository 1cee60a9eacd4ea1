/*
 * Represents a message search hit together with a count. It is built either field by field or from
 * a SearchMessage plus a count. All nine fields round-trip through Android Parcels. addCount lets
 * a caller raise the count in place as more matches fold into one entry. Owner and owner name are
 * returned as empty strings.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CombinedSearchMessage extends BaseMessageBean implements Parcelable, Comparable<CombinedSearchMessage> {

    private long id;
    private long msg_id;
    private String msg;
    private long chat_room_id;
    private long group_id;
    private long duedate;
    private long server_time;
    private long tr_time;
    /**
     * The only field not copied from a SearchMessage: the caller supplies it and can raise it
     * later with addCount.
     */
    private int count;

    public CombinedSearchMessage(long id, long msg_id, String msg, long chat_room_id, long group_id,
                                 long duedate, long server_time, long tr_time, int count) {
        this.id = id;
        this.msg_id = msg_id;
        this.msg = msg;
        this.chat_room_id = chat_room_id;
        this.group_id = group_id;
        this.duedate = duedate;
        this.server_time = server_time;
        this.tr_time = tr_time;
        this.count = count;
    }

    /**
     * Copies the eight message fields from searchMessage; a null searchMessage throws
     * NullPointerException at the first getter call.
     */
    public CombinedSearchMessage(SearchMessage searchMessage, int count) {
        this.id = searchMessage.getId();
        this.msg_id = searchMessage.getMsgId();
        this.msg = searchMessage.getMsg();
        this.chat_room_id = searchMessage.getChatRoomId();
        this.group_id = searchMessage.getGroupId();
        this.duedate = searchMessage.getDuedate();
        this.server_time = searchMessage.getServerTime();
        this.tr_time = searchMessage.getTrTime();
        this.count = count;
    }

    /**
     * Reads in the same order writeToParcel writes, with count last as an int.
     */
    private CombinedSearchMessage(Parcel in) {
        this.id = in.readLong();
        this.msg_id = in.readLong();
        this.msg = in.readString();
        this.chat_room_id = in.readLong();
        this.group_id = in.readLong();
        this.duedate = in.readLong();
        this.server_time = in.readLong();
        this.tr_time = in.readLong();
        this.count = in.readInt();
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", msg_id=" + msg_id +
                ", msg='" + msg + '\'' +
                ", chat_room_id=" + chat_room_id +
                ", group_id=" + group_id +
                ", duedate=" + duedate +
                ", server_time=" + server_time +
                ", tr_time=" + tr_time +
                ", count=" + count +
                '}';
    }

    /**
     * Returns an empty string rather than null, as getOwner does.
     */
    @Override
    public String getOwnerName() {
        return "";
    }

    @Override
    public long getId() {
        return id;
    }
    @Override
    public String getOwner() {
        return "";
    }
    /**
     * Takes an int and widens it into the long field, so ids beyond the int range can only be set
     * through a constructor; setMsgId, setChatRoomId and setGroupId have the same limit.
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

    public long getTrTime() {
        return tr_time;
    }

    public void setTrTime(long tr_time) {
        this.tr_time = tr_time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * No bound check: past Integer.MAX_VALUE the count wraps to Integer.MIN_VALUE.
     */
    public void addCount() {
        count++;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field, count included, is written, so a copy rebuilt by CREATOR carries the same
        // values as the original.
        dest.writeLong(this.id);
        dest.writeLong(this.msg_id);
        dest.writeString(this.msg);
        dest.writeLong(this.chat_room_id);
        dest.writeLong(this.group_id);
        dest.writeLong(this.duedate);
        dest.writeLong(this.server_time);
        dest.writeLong(this.tr_time);
        dest.writeInt(this.count);
    }
    /**
     * Because each comparison returns 0, a stable sort such as Collections.sort leaves entries in
     * their original order.
     */
    @Override
    public int compareTo(CombinedSearchMessage compareMsg) {
        // No ordering: all entries compare as equal
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild CombinedSearchMessage objects from a
     * Parcel.
     */
    public static final Parcelable.Creator<CombinedSearchMessage> CREATOR = new Parcelable.Creator<CombinedSearchMessage>() {
        @Override
        public CombinedSearchMessage createFromParcel(Parcel in) {
            return new CombinedSearchMessage(in);
        }

        @Override
        public CombinedSearchMessage[] newArray(int size) {
            return new CombinedSearchMessage[size];
        }
    };
}
