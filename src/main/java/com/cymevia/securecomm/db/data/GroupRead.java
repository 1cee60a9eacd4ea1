/*
 * Holds, for one group, a read-member string and a read time, and carries them between Android
 * components as a Parcelable.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 已讀狀態
 */

public class GroupRead implements Parcelable {

    /**
     * No setters exist, so these values change only through a constructor.
     */
    private long groupId;
    private String readMember;
    private long readTime;

    public GroupRead(long groupId, String readMember, long readTime) {
        this.groupId = groupId;
        this.readMember = readMember;
        this.readTime = readTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getReadMember() {
        return this.readMember;
    }

    public long getReadTime() {
        return this.readTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(groupId);
        dest.writeString(readMember);
        dest.writeLong(readTime);
    }

    /**
     * Reads group id, member string and time in the same order writeToParcel writes them.
     */
    private GroupRead(Parcel p) {
        groupId = p.readLong();
        readMember = p.readString();
        readTime = p.readLong();
    }

    /**
     * This public static CREATOR lets Android rebuild instances; it is the only caller of the
     * private Parcel constructor.
     */
    public static final Creator<GroupRead> CREATOR = new Creator<GroupRead>() {
        public GroupRead createFromParcel(Parcel p) {
            return new GroupRead(p);
        }

        public GroupRead[] newArray(int size) {
            return new GroupRead[size];
        }
    };

    public String toString() {
        return "{" + "groupId=" + groupId
                + "; readMember=" + readMember
                + "; readTime=" + readTime
                + ";";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
