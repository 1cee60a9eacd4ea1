/*
 * Describes a quoted message: its id, text, owner, owner name, message type, hash type, server
 * time and global id. It overrides BaseMessageBean's getters and adds setters. As a Parcelable it
 * writes its eight fields in a fixed order that the Parcel constructor reads back in the same
 * order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class QuoteMessage extends BaseMessageBean implements Parcelable {
    private long id;
    private String msg;
    private String owner;
    /**
     * Starts as "" because the main constructor does not set it. It stays "" until setOwnerName is
     * called or a Parcel supplies a value.
     */
    private String owner_name = "";
    private int msg_type;
    private long server_time;
    private long global_id;
    private int hash_type;


    /**
     * Parameters arrive in a different order from the fields they fill, so callers must match
     * hash_type and server_time by position.
     */
    public QuoteMessage(long id, String msg, String owner, int msg_type, int hash_type, long server_time, long global_id) {
        this.id = id;
        this.msg = msg;
        this.msg_type = msg_type;
        this.global_id = global_id;
        this.owner = owner;
        this.server_time = server_time;
        this.hash_type = hash_type;
    }


    @Override
    public long getId() {
        return id;
    }

    /**
     * Takes an int that widens into the long id, so ids outside the int range cannot be set here.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String getOwnerName() {
        return owner_name;
    }

    public void setOwnerName(String owner_name) {
        this.owner_name = owner_name;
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

    public void setMsgType(int msg_type) {
        this.msg_type = msg_type;
    }

    public long getGlobalId() {
        return global_id;
    }

    public void setGlobalId(long global_id) {
        this.global_id = global_id;
    }

    public int getHashType() {
        return hash_type;
    }

    public void setHashType(int hash_type) {
        this.hash_type = hash_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order (id, msg, msg_type, global_id, owner, owner_name, server_time, hash_type)
     * differs from the declaration order. The Parcel constructor must follow the write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.msg);
        dest.writeInt(this.msg_type);
        dest.writeLong(this.global_id);
        dest.writeString(this.owner);
        dest.writeString(this.owner_name);
        dest.writeLong(this.server_time);
        dest.writeInt(this.hash_type);
    }

    /**
     * Reading owner_name from the Parcel keeps a name set before parceling, which the main
     * constructor would not.
     */
    protected QuoteMessage(Parcel in) {
        this.id = in.readLong();
        this.msg = in.readString();
        this.msg_type = in.readInt();
        this.global_id = in.readLong();
        this.owner = in.readString();
        this.owner_name = in.readString();
        this.server_time = in.readLong();
        this.hash_type = in.readInt();
    }

    /**
     * Parcel unpacking goes through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<QuoteMessage> CREATOR = new Parcelable.Creator<QuoteMessage>() {
        @Override
        public QuoteMessage createFromParcel(Parcel source) {
            return new QuoteMessage(source);
        }

        @Override
        public QuoteMessage[] newArray(int size) {
            return new QuoteMessage[size];
        }
    };
}
