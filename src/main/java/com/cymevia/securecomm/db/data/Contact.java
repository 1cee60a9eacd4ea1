/*
 * Holds one contact's profile, key strings and per-chat settings as a mutable bean that Android
 * can pass between components as a Parcelable. An instance comes from the full constructor, from
 * the short constructor for a user known only by id, names and photo key, or from CREATOR, which
 * rebuilds it from a Parcel in the order writeToParcel writes. Some getters work something out
 * rather than return a field. The display name falls back through three names, the read-to-delete
 * time depends on the burn switch, and the photo and background key getters turn null into an
 * empty string. Equality and hashing use only the account name.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Every field has a public setter, so holders of one instance share its state. Because equals and
 * hashCode use account_name, calling setAccountName on an instance already stored in a HashSet, or
 * used as a HashMap key, leaves it filed under its old hash.
 */
public class Contact implements Parcelable {

    /**
     * The four-argument constructor sets this to -1 but keeps the userId it was given, so id and
     * userId are separate values and not interchangeable.
     */
    private long id;
    private String account_name;
    private String display_name;
    private String email;
    private boolean favorite;
    private boolean friend;
    private String pub_key;
    private String pri_key;
    private boolean mute;
    /**
     * Both constructors overwrite these initial "" values, so null can still be stored.
     * getEditDisplayName and getPhotoKey turn null back into "", but getKeySerial returns it as
     * is.
     */
    private String key_serial = "";
    private String edit_display_name = "";
    private String photo_key = "";
    private long encode_hash_id;
    private boolean no_read;
    private boolean have_key;
    private long msg_delete_millisecond;
    private long confirm_date;
    private boolean new_friend;
    private long botAccountID;
    private long defaultKeyCreateDate;
    /**
     * getRead_to_delete_millisecond reports this value only while burn_msg_switch is on.
     */
    private long read_to_delete_millisecond;
    private boolean burn_msg_switch;
    private int status;
    private boolean block;
    private String status_message;
    /**
     * No constructor parameter sets this. It starts at 0, and only setGroupPrivileges or a Parcel
     * restore changes it.
     */
    private int groupPrivileges;
    private long userId;
    private String website;
    private boolean showWebsite;
    private int websiteDefaultHeight;
    private long keep_mute_millisecond;
    private int textBubbleColor;
    private boolean illegal_alert;

    private String bg_key;          // background image key for light mode
    private String dark_bg_key;     // background image key for dark mode
    private boolean isDelete;

    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getTextBubbleColor() {
        return textBubbleColor;
    }

    public void setTextBubbleColor(int textBubbleColor) {
        this.textBubbleColor = textBubbleColor;
    }

    public boolean isShowWebsite() {
        return showWebsite;
    }


    public void setShowWebsite(boolean showWebsite) {
        this.showWebsite = showWebsite;
    }

    public int getWebsiteDefaultHeight() {
        return websiteDefaultHeight;
    }

    public void setWebsiteDefaultHeight(int websiteDefaultHeight) {
        this.websiteDefaultHeight = websiteDefaultHeight;
    }

    /**
     * The 36 parameters follow the Parcel order, not the field declaration order: new_friend comes
     * right after no_read, and have_key comes after confirm_date. Positional callers must follow
     * this signature exactly, because neighbouring booleans and longs can be swapped without a
     * compile error.
     */
    public Contact(long id, String account_name, String display_name, String email, boolean favorite, boolean friend, String pub_key, String pri_key, boolean mute,
                   String key_serial, String edit_display_name, String photo_key,
                   long encode_hash_id, boolean no_read, boolean new_friend, long msg_delete_millisecond, long confirm_date, boolean have_key,
                   long botAccountID,
                   long defaultKeyCreateDate,
                   long read_to_delete_millisecond, boolean burn_msg_switch, int status, boolean block,
                   String status_message,
                   long userId,
                   String website,
                   boolean showWebsite,
                   int websiteDefaultHeight,
                   long keep_mute_millisecond,
                   int textBubbleColor,
                   boolean illegal_alert,
                   String bg_key,
                   String dark_bg_key,
                   boolean isDelete,
                   String remark) {

        this.id = id;
        this.account_name = account_name;
        this.display_name = display_name;
        this.email = email;
        this.favorite = favorite;
        this.friend = friend;
        this.pub_key = pub_key;
        this.pri_key = pri_key;
        this.mute = mute;
        this.key_serial = key_serial;
        this.edit_display_name = edit_display_name;
        this.photo_key = photo_key;
        this.encode_hash_id = encode_hash_id;
        this.no_read = no_read;
        this.new_friend = new_friend;
        this.msg_delete_millisecond = msg_delete_millisecond;
        this.confirm_date = confirm_date;
        this.have_key = have_key;
        this.botAccountID = botAccountID;
        this.defaultKeyCreateDate = defaultKeyCreateDate;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.burn_msg_switch = burn_msg_switch;
        this.status = status;
        this.block = block;
        // Only this constructor turns a null status message into "". setStatus_message and the
        // Parcel constructor can still leave it null.
        this.status_message = status_message != null ? status_message : "";
        this.groupPrivileges = 0;
        this.userId = userId;
        this.website = website;
        this.showWebsite = showWebsite;
        this.websiteDefaultHeight = websiteDefaultHeight;
        this.keep_mute_millisecond = keep_mute_millisecond;
        this.textBubbleColor = textBubbleColor;
        this.illegal_alert = illegal_alert;
        this.bg_key = bg_key;
        this.dark_bg_key = dark_bg_key;
        this.isDelete = isDelete;
        this.remark = remark;
    }

    /**
     * A user known only by id, account name, display name and photo key, such as a post reply's
     * creator or the own account; every other field takes the empty-contact value.
     */
    public Contact(long userId, String account_name, String display_name, String photo_key) {
        // Example: (42, "acct", "Name", "p1") gives id -1, userId 42, mute and have_key true,
        // status -1, "" for the key, website and background strings, and 0 for the other numbers.
        // getNameForDisplay then returns "Name".
        this(-1L, account_name, display_name, "", false, false, "", "", true, "", "", photo_key, 0L, false, false,
                0L, 0L, true, 0L, 0L, 0L, false, -1, false, "", userId, "", false, 0, 0L, 0, false, "", "", false, "");
    }

    public void setHaveKey(boolean have_key) {
        this.have_key = have_key;
    }

    public long getConfirmDate() {
        return this.confirm_date;
    }

    public void setConfirmDate(long confirm_date) {
        this.confirm_date = confirm_date;
    }

    public boolean isNewFriend() {
        return new_friend;
    }

    public void setNewFriend(boolean new_friend) {
        this.new_friend = new_friend;
    }

    public String getEditDisplayName() {
        return null == this.edit_display_name ? "" : this.edit_display_name;
    }

    public void setEditDiplayname(String edit_display_name) {
        this.edit_display_name = edit_display_name;
    }

    public String getPhotoKey() {
        return null == this.photo_key ? "" : this.photo_key;
    }

    public void setPhotoKey(String photo_key) {
        this.photo_key = photo_key;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public String getPubKey() {
        return pub_key;
    }

    public void setPubKey(String pub_key) {
        this.pub_key = pub_key;
    }

    public String getPriKey() {
        return pri_key;
    }

    public void setPriKey(String pri_key) {
        this.pri_key = pri_key;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccountName() {
        return account_name;
    }

    public void setAccountName(String account_name) {
        this.account_name = account_name;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getKeySerial() {
        return this.key_serial;
    }

    public void setKeySerial(String key_serial) {
        this.key_serial = key_serial;
    }

    public long getEncodeHashID() {
        return this.encode_hash_id;
    }

    public void setEncodeHashID(long encode_hash_id) {
        this.encode_hash_id = encode_hash_id;
    }

    public boolean noRead() {
        return this.no_read;
    }

    public void setNoRead(boolean no_read) {
        this.no_read = no_read;
    }

    public long getMsgDeleteMillisecond() {
        return msg_delete_millisecond;
    }

    public void setMsgDeleteMillisecond(long msg_delete_millisecond) {
        this.msg_delete_millisecond = msg_delete_millisecond;
    }

    public void setBotAccountID(long botAccountID) {
        this.botAccountID = botAccountID;
    }

    public long getBotAccountID() {
        return botAccountID;
    }

    public boolean isBotAccount() {
        return account_name.startsWith("@");
    }

    public long getDefaultKeyCreateDate() {
        return defaultKeyCreateDate;
    }

    public void setDefaultKeyCreateDate(long values) {
        defaultKeyCreateDate = values;
    }

    /**
     * The result depends on burn_msg_switch. With a stored 30000, it returns 30000 when the switch
     * is on and 0 when it is off, so callers read 0 as "no read-to-delete".
     */
    public long getRead_to_delete_millisecond() {
        if (burn_msg_switch) {
            return this.read_to_delete_millisecond;
        } else {
            return 0;
        }
    }

    // Ignores the burn switch and returns the stored setting directly
    public long getRead_to_delete_setting() {
        return read_to_delete_millisecond;
    }

    public void setRead_to_delete_millisecond(long read_to_delete_millisecond) {
        this.read_to_delete_millisecond = read_to_delete_millisecond;
    }

    public boolean getBurn_msg_switch() {
        return burn_msg_switch;
    }

    public void setBurn_msg_switch(boolean burn_msg_switch) {
        this.burn_msg_switch = burn_msg_switch;
    }

    public boolean haveKey() {
        return true;
    }

    public int getStaus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    /**
     * Returns the first name that is neither null nor "", in this order: edited name, display
     * name, account name. For example, with edit_display_name "" and display_name "Bo", it returns
     * "Bo". When both are empty it returns account_name, even if that is null.
     */
    public String getNameForDisplay() {
        if (edit_display_name != null && !edit_display_name.equals("")) {
            return edit_display_name;
        } else if (display_name != null && !display_name.equals("")) {
            return display_name;
        } else {
            return account_name;
        }
    }

    public String getStatusMessage() {
        return status_message;
    }

    public void setStatus_message(String status_message) {
        this.status_message = status_message;
    }

    public int getGroupPrivileges() {

        return groupPrivileges;
    }

    public void setGroupPrivileges(int privileges) {

        groupPrivileges = privileges;
    }

    public long getUserId() {

        return userId;
    }

    public void setUserId(long userId) {

        this.userId = userId;
    }

    public String getWebsite() {

        return website;
    }

    public void setWebsite(String website) {

        this.website = website;
    }

    public long getKeepMuteMillisecond() {

        return keep_mute_millisecond;
    }

    public void setKeepMuteMillisecond(long keep_mute_millisecond) {

        this.keep_mute_millisecond = keep_mute_millisecond;
    }

    public boolean isIllegalAlert() {
        return illegal_alert;
    }

    public void setIllegalAlert(boolean illegal_alert) {
        this.illegal_alert = illegal_alert;
    }

    public String getBgKey() {
        return null == this.bg_key ? "" : this.bg_key;
    }

    public void setBgKey(String bg_key) {
        this.bg_key = bg_key;
    }

    public String getDarkBgKey() {
        return null == this.dark_bg_key ? "" : this.dark_bg_key;
    }

    public void setDarkBgKey(String dark_bg_key) {
        this.dark_bg_key = dark_bg_key;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    /**
     * Returns 0 because the written content holds only primitives and strings, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes every field in the exact order the Parcel constructor reads them, so a new field
        // must go at the same position in both places. pri_key is written in full here, unlike
        // toString. Each boolean is written as 1 or 0.
        out.writeLong(this.id);
        out.writeString(this.account_name);
        out.writeString(this.display_name);
        out.writeString(this.email);
        out.writeByte((byte) (this.favorite ? 1 : 0));
        out.writeByte((byte) (this.friend ? 1 : 0));
        out.writeString(this.pub_key);
        out.writeString(this.pri_key);
        out.writeByte((byte) (this.mute ? 1 : 0));
        out.writeString(this.key_serial);
        out.writeString(this.edit_display_name);
        out.writeString(this.photo_key);
        out.writeLong(this.encode_hash_id);
        out.writeByte((byte) (this.no_read ? 1 : 0));
        out.writeByte((byte) (this.new_friend ? 1 : 0));
        out.writeLong(this.msg_delete_millisecond);
        out.writeLong(this.confirm_date);
        out.writeByte((byte) (this.have_key ? 1 : 0));
        out.writeLong(this.botAccountID);
        out.writeLong(this.defaultKeyCreateDate);
        out.writeLong(this.read_to_delete_millisecond);
        out.writeByte((byte) (this.burn_msg_switch ? 1 : 0));
        out.writeInt(this.status);
        out.writeByte((byte) (this.block ? 1 : 0));
        out.writeString(this.status_message); // may be NULL
        out.writeInt(this.groupPrivileges);
        out.writeLong(this.userId);
        out.writeString(this.website);
        out.writeByte((byte) (this.showWebsite ? 1 : 0));
        out.writeInt(this.websiteDefaultHeight);
        out.writeLong(this.keep_mute_millisecond);
        out.writeInt(this.textBubbleColor);
        out.writeByte((byte) (this.illegal_alert ? 1 : 0));
        out.writeString(this.bg_key);
        out.writeString(this.dark_bg_key);
        out.writeByte((byte) (this.isDelete ? 1 : 0));
        out.writeString(this.remark);
    }

    @Override
    public String toString() {
        // pri_key is printed as '***', or null when absent, so log output never carries its value.
        // pub_key and the other strings are printed in full.
        return "Contact{" +
                "id=" + id +
                ", account_name='" + account_name + '\'' +
                ", display_name='" + display_name + '\'' +
                ", email='" + email + '\'' +
                ", favorite=" + favorite +
                ", friend=" + friend +
                ", pub_key='" + pub_key + '\'' +
                ", pri_key=" + (pri_key == null ? "null" : "'***'") +
                ", mute=" + mute +
                ", key_serial='" + key_serial + '\'' +
                ", edit_display_name='" + edit_display_name + '\'' +
                ", photo_key='" + photo_key + '\'' +
                ", encode_hash_id=" + encode_hash_id +
                ", no_read=" + no_read +
                ", msg_delete_millisecond=" + msg_delete_millisecond +
                ", confirm_date=" + confirm_date +
                ", have_key=" + have_key +
                ", new_friend=" + new_friend +
                ", botAccountID=" + botAccountID +
                ", defaultKeyCreateDate=" + defaultKeyCreateDate +
                ", read_to_delete_millisecond=" + read_to_delete_millisecond +
                ", burn_msg_switch=" + burn_msg_switch +
                ", status=" + status +
                ", block=" + block +
                ", status_message='" + status_message + '\'' +
                ", groupPrivileges=" + groupPrivileges +
                ", userId=" + userId +
                ", website='" + website + '\'' +
                ", showWebsite=" + showWebsite +
                ", websiteDefaultHeight=" + websiteDefaultHeight +
                ", keep_mute_millisecond=" + keep_mute_millisecond +
                ", textBubbleColor=" + textBubbleColor +
                ", illegal_alert=" + illegal_alert +
                ", bg_key='" + bg_key + '\'' +
                ", dark_bg_key='" + dark_bg_key + '\'' +
                ", isDelete=" + isDelete +
                ", remark='" + remark + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof Contact))
            return false;
        Contact other = (Contact) object;
        // Two contacts with the same account name are equal even if their ids, keys or settings
        // differ. Two contacts whose account names are both null are also equal.
        return Objects.equals(account_name, other.account_name);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal contacts always get equal
        // hashes.
        return Objects.hash(account_name);
    }

    /**
     * Android finds this through the field name CREATOR when it unparcels a Contact, so the name
     * and its public static modifiers must stay.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them. One field out of place shifts every
     * later read onto the wrong value.
     */
    private Contact(Parcel in) {
        this.id = in.readLong();
        this.account_name = in.readString();
        this.display_name = in.readString();
        this.email = in.readString();
        // Any non-zero value reads back as true. Every boolean below follows the same pattern
        // opposite a writeByte at the same position.
        this.favorite = in.readInt() != 0;
        this.friend = in.readInt() != 0;
        this.pub_key = in.readString();
        this.pri_key = in.readString();
        this.mute = in.readInt() != 0;
        this.key_serial = in.readString();
        this.edit_display_name = in.readString();
        this.photo_key = in.readString();
        this.encode_hash_id = in.readLong();
        this.no_read = in.readInt() != 0;
        this.new_friend = in.readInt() != 0;
        this.msg_delete_millisecond = in.readLong();
        this.confirm_date = in.readLong();
        this.have_key = in.readInt() != 0;
        this.botAccountID = in.readLong();
        this.defaultKeyCreateDate = in.readLong();
        this.read_to_delete_millisecond = in.readLong();
        this.burn_msg_switch = in.readInt() != 0;
        this.status = in.readInt();
        this.block = in.readInt() != 0;
        // Unlike the full constructor, this keeps a null status message as null.
        this.status_message = in.readString();
        this.groupPrivileges = in.readInt();
        this.userId = in.readLong();
        this.website = in.readString();
        this.showWebsite = in.readInt() != 0;
        this.websiteDefaultHeight = in.readInt();
        this.keep_mute_millisecond = in.readLong();
        this.textBubbleColor = in.readInt();
        this.illegal_alert = in.readInt() != 0;
        this.bg_key = in.readString();
        this.dark_bg_key = in.readString();
        this.isDelete = in.readInt() != 0;
        this.remark = in.readString();
    }

}
