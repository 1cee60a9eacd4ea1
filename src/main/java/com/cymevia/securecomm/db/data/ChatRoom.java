/*
 * Holds one chat room's stored fields plus in-memory extras (own contact, unread count, failure
 * flag) and lets a room travel through Android Parcels. The nine constructor arguments are the
 * nine values that writeToParcel writes and the private Parcel constructor reads back in the same
 * order. The extras are not parcelled, so a copy rebuilt by CREATOR starts with has_fail false,
 * ownContact null and unreadCount zero.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRoom implements Parcelable, IChatRoomSortable {
    private long id;
    private long last_update_time;
    private String input_text;
    private long last_msg_id;
    private long contact_id;
    /**
     * type is parcelled as a single byte, so only values from -128 to 127 survive a round trip;
     * for example 200 is written as the byte -56 and comes back as -56.
     */
    private int type;
    /**
     * Both constructors start this at false and it is never parcelled; only setFail changes it.
     */
    private boolean has_fail;

    /**
     * Set only through setOwnContact and not parcelled, so it stays null until a caller fills it
     * in.
     */
    private Contact ownContact;
    private String background_file_name;
    private String account_name;
    private boolean favorite;

    /**
     * Starts at zero and is not parcelled; only setUnreadCount changes it.
     */
    private int unreadCount = 0;

    public ChatRoom(long id, long last_update_time, String input_text, long last_msg_id, long contact_id, int type, String background_file_name, String account_name, boolean favorite) {
        this.id = id;
        this.last_update_time = last_update_time;
        this.input_text = input_text;
        this.last_msg_id = last_msg_id;
        this.contact_id = contact_id;
        this.type = type;
        this.has_fail = false;
        this.background_file_name = background_file_name;
        this.account_name = account_name;
        this.favorite = favorite;

    }

    /**
     * Each read must match the order and type of the matching write in writeToParcel; a read out
     * of place would shift every later value into the wrong field.
     */
    private ChatRoom(Parcel in) {
        id = in.readLong();
        last_update_time = in.readLong();
        input_text = in.readString();
        last_msg_id = in.readLong();
        contact_id = in.readLong();
        // readByte yields a signed byte, which widens to int here.
        type = in.readByte();
        has_fail = false;
        background_file_name = in.readString();
        account_name = in.readString();
        // Any nonzero byte reads back as true, though writeToParcel only writes 1 or 0.
        this.favorite = (in.readByte() != 0);
    }

    public long getContactId() {
        return contact_id;
    }

    public void setContactId(long contact_id) {
        this.contact_id = contact_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The long field is boxed on return; setId takes a Long, so passing null throws
     * NullPointerException when it is unboxed into the field.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getLastUpdateTime() {
        return last_update_time;
    }

    /**
     * As with setId, a null argument throws NullPointerException on unboxing; the same holds for
     * setLastMsgId.
     */
    public void setLastUpdateTime(Long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public String getInputText() {
        return input_text;
    }

    public void setInputText(String input_text) {
        this.input_text = input_text;
    }

    public Long getLastMsgId() {
        return last_msg_id;
    }

    public void setLastMsgId(Long last_msg_id) {
        this.last_msg_id = last_msg_id;
    }

    public void setFail(boolean has_fail) {
        this.has_fail = has_fail;
    }

    public boolean getFail() {
        return has_fail;
    }

    public String getBackgroundFileName() {
        return background_file_name;
    }

    public void setBackgroundFileName(String background_file_name) {
        this.background_file_name = background_file_name;
    }

    public String getAccountName() {
        return account_name;
    }

    public void setAccountName(String account_name) {
        this.account_name = account_name;
    }

    public void setOwnContact(Contact ownContact) {
        this.ownContact = ownContact;
    }

    public Contact getOwnContact() {
        return ownContact;
    }

    @Override
    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout the private constructor depends on; adding a field
        // means adding it at the same position in both places.
        dest.writeLong(id);
        dest.writeLong(last_update_time);
        dest.writeString(input_text);
        dest.writeLong(last_msg_id);
        dest.writeLong(contact_id);
        dest.writeByte((byte) type);
        dest.writeString(background_file_name);
        dest.writeString(account_name);
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    /**
     * Android looks up this static field by name to rebuild ChatRoom objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ChatRoom> CREATOR = new Parcelable.Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    @Override
    public String toString() {
        // ownContact is printed through its own toString, or as null when it has not been set.
        return "ChatRoom{" +
                "id=" + id +
                ", last_update_time=" + last_update_time +
                ", input_text='" + input_text + '\'' +
                ", last_msg_id=" + last_msg_id +
                ", contact_id=" + contact_id +
                ", type=" + type +
                ", has_fail=" + has_fail +
                ", ownContact=" + ownContact +
                ", background_file_name='" + background_file_name + '\'' +
                ", account_name='" + account_name + '\'' +
                ", favorite=" + favorite +
                '}';
    }
}
