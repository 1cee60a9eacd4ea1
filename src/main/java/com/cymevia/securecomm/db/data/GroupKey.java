/*
 * Bundles a key string with its hash type, hash id, owning group id, send count and creation time
 * as a mutable bean that crosses Android component boundaries as a Parcelable. writeToParcel and
 * the private Parcel constructor must keep the same field order, and CREATOR is the only caller of
 * that constructor.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key for group chat.
 */

public class GroupKey implements Parcelable {

    private long id;
    private int hash_type;
    private String key;
    private long hash_id;
    private long group_id;
    private int send_count;
    private long create_time;

    /**
     * Copies all seven values as given, with no validation or defaults.
     */
    public GroupKey(long id, int hash_type, String key, long hash_id, long group_id, int send_count, long create_time) {
        this.id = id;
        this.hash_type = hash_type;
        this.key = key;
        this.hash_id = hash_id;
        this.group_id = group_id;
        this.send_count = send_count;
        this.create_time = create_time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHashType() {
        return hash_type;
    }

    public void setHashType(int hash_type) {
        this.hash_type = hash_type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getHashId() {
        return hash_id;
    }

    public void setHashId(long hash_id) {
        this.hash_id = hash_id;
    }

    public long getGroupId() {
        return group_id;
    }

    public void setGroupId(long group_id) {
        this.group_id = group_id;
    }

    public int getSendCount() {
        return send_count;
    }

    public void setSendCount(int send_count) {
        this.send_count = send_count;
    }

    public long getCreateTime() {
        return create_time;
    }

    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: id, hash type, key, hash id, group id, send count,
        // creation time.
        dest.writeLong(id);
        dest.writeInt(hash_type);
        dest.writeString(key);
        dest.writeLong(hash_id);
        dest.writeLong(group_id);
        dest.writeInt(send_count);
        dest.writeLong(create_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Private, so CREATOR is the only way to build from a Parcel; it mirrors writeToParcel's
     * order, and moving a field in only one of them misreads every later value.
     */
    private GroupKey(Parcel p) {
        id = p.readLong();
        hash_type = p.readInt();
        key = p.readString();
        hash_id = p.readLong();
        group_id = p.readLong();
        send_count = p.readInt();
        create_time = p.readLong();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild GroupKey instances and typed
     * arrays.
     */
    public static final Creator<GroupKey> CREATOR = new Creator<GroupKey>() {
        public GroupKey createFromParcel(Parcel p) {
            return new GroupKey(p);
        }

        public GroupKey[] newArray(int size) {
            return new GroupKey[size];
        }
    };

    public String toString() {
        return "GroupKey{" + "id=" + id
                + ", hash_type=" + hash_type
                + ", key='" + key + '\''
                + ", hash_id=" + hash_id
                + ", group_id=" + group_id
                + ", send_count=" + send_count
                + ", create_time=" + create_time
                + '}';
    }
}
