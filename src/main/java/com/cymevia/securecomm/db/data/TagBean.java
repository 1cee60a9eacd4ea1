/*
 * Holds a contact tag (id, name, member count, status, new-tag value) and, optionally, its member
 * list, and passes it between Android components as a Parcelable. memberCount is set separately
 * from tagMembers, and nothing here keeps it equal to the list size. The parcel layout is long,
 * string, int, int, typed list of TagContactBean, int. The Parcel constructor must read in exactly
 * that order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TagBean implements Parcelable{
    private long tagId;
    private String tagName;
    private int memberCount;
    private int status;
    /**
     * Null after the public constructor until setTagMembers is called; the list is stored as
     * given, not copied.
     */
    private ArrayList<TagContactBean> tagMembers;
    private int newTag;

    /**
     * The memberSize argument becomes memberCount; tagMembers is left null.
     */
    public TagBean(long tagId, String tagName, int memberSize, int status, int newTag) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.memberCount = memberSize;
        this.status = status;
        this.newTag = newTag;
    }

    public ArrayList<TagContactBean> getTagMembers() {
        return tagMembers;
    }

    public void setTagMembers(ArrayList<TagContactBean> tagMembers) {
        this.tagMembers = tagMembers;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberSize) {
        this.memberCount = memberSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNewTag() {
        return newTag;
    }

    public void setNewTag(int newTag) {
        this.newTag = newTag;
    }

    @Override
    public String toString() {
        return "TagBean{" +
                "tagId=" + tagId +
                ", tagName='" + tagName + '\'' +
                ", memberCount=" + memberCount +
                ", status=" + status +
                ", tagMembers=" + tagMembers +
                ", newTag=" + newTag +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.tagId);
        parcel.writeString(this.tagName);
        parcel.writeInt(this.memberCount);
        parcel.writeInt(this.status);
        // Each member is written through TagContactBean.writeToParcel, so that class's layout must
        // stay in step with its own Parcel constructor.
        parcel.writeTypedList(this.tagMembers);
        parcel.writeInt(this.newTag);

    }

    public static final Creator<TagBean> CREATOR = new Creator<TagBean>() {
        @Override
        public TagBean createFromParcel(Parcel in) {
            return new TagBean(in);
        }

        @Override
        public TagBean[] newArray(int size) {
            return new TagBean[size];
        }
    };

    /**
     * createTypedArrayList rebuilds each member through TagContactBean.CREATOR. newTag is read
     * last because writeToParcel writes it after the list.
     */
    protected TagBean(Parcel in) {
        this.tagId = in.readLong();
        this.tagName = in.readString();
        this.memberCount = in.readInt();
        this.status = in.readInt();
        this.tagMembers = in.createTypedArrayList(TagContactBean.CREATOR);
        this.newTag = in.readInt();

    }
}
