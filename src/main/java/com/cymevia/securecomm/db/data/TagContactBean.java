/*
 * Records one contact's membership in a tag (tag id, user name, user id, contact type and status)
 * and sends it through a Parcel, also as an element of TagBean's member list. contactType and
 * status go into the parcel as single bytes, so only values from -128 to 127 come back unchanged;
 * for example, 300 is written and read back as 44. tagId has no getter or setter; only the
 * constructor, the parcel code and toString reach it.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TagContactBean implements Parcelable{
    private long tagId;
    private String userName;
    private long userId;
    private int contactType;
    private int status;

    public TagContactBean(long tagId, String name, long userId, int contactType, int status) {
        this.tagId = tagId;
        this.userName = name;
        this.userId = userId;
        this.contactType = contactType;
        this.status = status;
    }

    /**
     * Reads long, string, long, byte, byte, the same order writeToParcel uses. Each byte is
     * widened back to an int with its sign kept.
     */
    private TagContactBean(Parcel in) {
        this.tagId = in.readLong();
        this.userName = in.readString();
        this.userId = in.readLong();
        this.contactType = in.readByte();
        this.status = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.tagId);
        parcel.writeString(this.userName);
        parcel.writeLong(this.userId);
        // The cast keeps only the low 8 bits of each int.
        parcel.writeByte((byte) this.contactType);
        parcel.writeByte((byte) this.status);

    }

    public static final Creator<TagContactBean> CREATOR = new Creator<TagContactBean>() {
        @Override
        public TagContactBean createFromParcel(Parcel in) {
            return new TagContactBean(in);
        }

        @Override
        public TagContactBean[] newArray(int size) {
            return new TagContactBean[size];
        }
    };
    @Override
    public String toString() {
        return "TagContactBean{" +
                " tagId=" + tagId +
                ", userName=" + userName +
                ", userId=" + userId +
                ", contactType=" + contactType +
                ", status=" + status +
                '}';
    }

}
