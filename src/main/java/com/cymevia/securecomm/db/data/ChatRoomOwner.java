/*
 * Pairs an id with a contact id and carries the pair through Android Parcels as two longs, written
 * and read in the same order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRoomOwner implements Parcelable {
    private long id;
    private long contact_id;

    public ChatRoomOwner(long id, long contact_id) {
        this.id = id;
        this.contact_id = contact_id;
    }


    /**
     * Reads id first and contact_id second, matching the write order in writeToParcel.
     */
    private ChatRoomOwner(Parcel in) {
        id = in.readLong();
        contact_id = in.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContactId() {
        return contact_id;
    }

    public void setContactId(long contact_id) {
        this.contact_id = contact_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(contact_id);
    }

    /**
     * Android looks up this static field by name to rebuild ChatRoomOwner objects from a Parcel.
     */
    public static final Parcelable.Creator<ChatRoomOwner> CREATOR = new Parcelable.Creator<ChatRoomOwner>() {
        @Override
        public ChatRoomOwner createFromParcel(Parcel in) {
            return new ChatRoomOwner(in);
        }

        @Override
        public ChatRoomOwner[] newArray(int size) {
            return new ChatRoomOwner[size];
        }
    };
}
