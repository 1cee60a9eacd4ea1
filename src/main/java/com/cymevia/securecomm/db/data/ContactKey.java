/*
 * Holds one key record tied to a contact through contact_id, with its hash type, hash id, send
 * count and creation time. Android can pass it between components as a Parcelable. writeToParcel
 * and the private Parcel constructor handle the seven fields in one fixed order, and CREATOR joins
 * the two for unparceling.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactKey implements Parcelable {

    private long id;
    private int hash_type;
    private String key;
    private long hash_id;
    private long contact_id;
    /**
     * No code in this class changes this count. Callers must update it themselves with
     * setSendCount.
     */
    private int send_count;
    private long create_time;

    public ContactKey(long id, int hash_type, String key, long hash_id, long contact_id, int send_count, long create_time) {
        this.id = id;
        this.hash_type = hash_type;
        this.key = key;
        this.hash_id = hash_id;
        this.contact_id = contact_id;
        this.send_count = send_count;
        this.create_time = create_time;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHashType() {
        return this.hash_type;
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
        return this.hash_id;
    }

    public void setHashId(long hash_id) {
        this.hash_id = hash_id;
    }

    public long getContactId() {
        return this.contact_id;
    }

    public void setContactId(long contact_id) {
        this.contact_id = contact_id;
    }

    public int getSendCount() {
        return this.send_count;
    }

    public void setSendCount(int count) {
        this.send_count = count;
    }

    public long getCreateTime() {
        return this.create_time;
    }

    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the private Parcel constructor exactly: long, int,
        // string, long, long, int, long.
        out.writeLong(this.id);
        out.writeInt(this.hash_type);
        out.writeString(this.key);
        out.writeLong(this.hash_id);
        out.writeLong(this.contact_id);
        out.writeInt(this.send_count);
        out.writeLong(this.create_time);
    }

    @Override
    public String toString() {
        // Unlike Contact.toString, this prints the key string in full.
        return "ContactKey{" +
                "id=" + id +
                ", hash_type=" + hash_type +
                ", key='" + key + '\'' +
                ", hash_id=" + hash_id +
                ", contact_id=" + contact_id +
                ", send_count=" + send_count +
                ", create_time=" + create_time +
                '}';
    }

    /**
     * Android finds this through the field name CREATOR when it unparcels a ContactKey, so the
     * name and its public static modifiers must stay.
     */
    public static final Parcelable.Creator<ContactKey> CREATOR = new Parcelable.Creator<ContactKey>() {
        @Override
        public ContactKey createFromParcel(Parcel in) {
            return new ContactKey(in);
        }

        @Override
        public ContactKey[] newArray(int size) {
            return new ContactKey[size];
        }
    };

    /**
     * Reads the seven fields in the order writeToParcel wrote them. A mismatch would put values
     * into the wrong fields.
     */
    private ContactKey(Parcel in) {
        this.id = in.readLong();
        this.hash_type = in.readInt();
        this.key = in.readString();
        this.hash_id = in.readLong();
        this.contact_id = in.readLong();
        this.send_count = in.readInt();
        this.create_time = in.readLong();
    }
}
