/*
 * Parcelable record with user, keep, global and sender ids, a type, a group flag, a chat room id,
 * two times, an object id, a sender, a message, a mime type and a create time. Plain getters and
 * setters give access to the fields, but getType also rewrites a stored 4. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order, and CREATOR lets Android
 * rebuild instances from a Parcel.
 */
package com.cymevia.securecomm.api.account.data;

import android.os.Parcel;
import android.os.Parcelable;

public class KeepServerData implements Parcelable {
    private long user_id;
    private long keep_id;
    private long global_id;
    private long sender_id;
    private int type;
    /**
     * is_group is an int and is read through both isIs_group and getIs_group, which return the
     * same value.
     */
    private int is_group;
    /**
     * chatroom_id is a String here, while the other ids are longs.
     */
    private String chatroom_id;
    private long time_ms;
    private long server_time;
    private String object_id;
    private long create_time;
    private String sender;
    private String msg;
    private String mimetype;

    public long getKeep_id() {
        return keep_id;
    }

    public void setKeep_id(long keep_id) {
        this.keep_id = keep_id;
    }


    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }


    public long getGlobal_id() {
        return global_id;
    }

    public void setGlobal_id(long global_id) {
        this.global_id = global_id;
    }

    public long getSender_id() {
        return sender_id;
    }

    public void setSender_id(long sender_id) {
        this.sender_id = sender_id;
    }


    public int getType() {
        // Type 4 is treated as type 2
        if(type == 4){
            // The field itself is overwritten, so toString and writeToParcel show 2 after any
            // getType call but still show 4 before one.
            type = 2;
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int isIs_group() {
        return is_group;
    }

    public void setIs_group(int is_group) {
        this.is_group = is_group;
    }


    public String getChatroom_id() {
        return chatroom_id;
    }

    public void setChatroom_id(String chatroom_id) {
        this.chatroom_id = chatroom_id;
    }


    public long getTime_ms() {
        return time_ms;
    }

    public void setTime_ms(long time_ms) {
        this.time_ms = time_ms;
    }

    public long getServer_time() {
        return server_time;
    }

    public void setServer_time(long server_time) {
        this.server_time = server_time;
    }


    public int getIs_group() {
        return is_group;
    }

    public String getObject_id() {
        return object_id;
    }

    public void setObject_id(String object_id) {
        this.object_id = object_id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }


    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    /**
     * Prints every field, with create_time last; the strings other than chatroom_id appear in
     * quotes.
     */
    @Override
    public String toString() {
        return "KeepServerData{" +
                "user_id=" + user_id +
                ", keep_id=" + keep_id +
                ", global_id=" + global_id +
                ", sender_id=" + sender_id +
                ", type=" + type +
                ", is_group=" + is_group +
                ", chatroom_id=" + chatroom_id +
                ", time_ms=" + time_ms +
                ", server_time=" + server_time +
                ", object_id='" + object_id + '\'' +
                ", sender='" + sender + '\'' +
                ", msg='" + msg + '\'' +
                ", mimetype='" + mimetype + '\'' +
                ", create_time=" + create_time +
                '}';
    }

    /**
     * Reads in the order writeToParcel writes: four longs, two ints, chatroom_id, the two times,
     * four strings, and create_time last. Moving or adding a field on one side only shifts every
     * later value.
     */
    protected KeepServerData(Parcel in) {
        this.user_id = in.readLong();
        this.keep_id = in.readLong();
        this.global_id = in.readLong();
        this.sender_id = in.readLong();
        this.type = in.readInt();
        this.is_group = in.readInt();
        this.chatroom_id = in.readString();
        this.time_ms = in.readLong();
        this.server_time = in.readLong();
        this.object_id = in.readString();
        this.sender = in.readString();
        this.msg = in.readString();
        this.mimetype = in.readString();
        this.create_time = in.readLong();
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray returns an array of nulls of the
     * given size.
     */
    public static final Creator<KeepServerData> CREATOR = new Creator<KeepServerData>() {
        @Override
        public KeepServerData createFromParcel(Parcel in) {
            return new KeepServerData(in);
        }

        @Override
        public KeepServerData[] newArray(int size) {
            return new KeepServerData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(user_id);
        dest.writeLong(keep_id);
        dest.writeLong(global_id);
        dest.writeLong(sender_id);
        // Writes the raw field, so a stored 4 is sent as 4 unless getType ran first.
        dest.writeInt(type);
        dest.writeInt(is_group);
        dest.writeString(chatroom_id);
        dest.writeLong(time_ms);
        dest.writeLong(server_time);
        dest.writeString(object_id);
        dest.writeString(sender);
        dest.writeString(msg);
        dest.writeString(mimetype);
        dest.writeLong(create_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
