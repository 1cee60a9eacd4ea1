/*
 * Holds one reminder tied to a message: its topic, repeat interval, limit, creation and end times
 * and a self flag, plus display data such as the section type, end-time title and the linked
 * message, contact or group. Fields are set and read only through plain accessors. The Parcel
 * constructor and writeToParcel carry eight scalar fields in one fixed order, so the bean can be
 * passed between Android components. The display data does not travel in the parcel.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ReminderBean implements Parcelable{
    private static String TAG=ReminderBean.class.getSimpleName();
    private String id;
    private long messageId;
    private String topic;
    private long every;
    private int limit;
    private long createTime;
    private long endTime;
    private String endTimeTitle = "";  // label used as the item section title
    private int self;
    /**
     * Starts as null; toString then prints an empty string in its place.
     */
    private Object messageObj = null;
    private Contact contact;
    private GroupInfo groupInfo;

    /**
     * Public, and also reachable through getSectionType and setSectionType; the default 0 equals
     * SectionType.ReminderDefaultContent.
     */
    public int sectionType = 0;
    /**
     * The values sectionType takes: 0 for default content, 1 for image content, 2 for an end-time
     * entry.
     */
    public interface SectionType{
        int ReminderDefaultContent = 0;
        int ReminderImageContent = 1;
        int ReminderEndTime = 2;
    }


    public ReminderBean(){}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getEvery() {
        return every;
    }

    public void setEvery(long every) {
        this.every = every;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getSelf() {
        return self;
    }

    public void setSelf(int self) {
        this.self = self;
    }

    public Object getMessageObj() {
        return messageObj;
    }

    public void setMessageObj(Object messageObj) {
        this.messageObj = messageObj;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getSectionType() {
        return sectionType;
    }

    public void setSectionType(int sectionType) {
        this.sectionType = sectionType;
    }

    public String getEndTimeTitle() {
        return endTimeTitle;
    }

    public void setEndTimeTitle(String endTimeTitle) {
        this.endTimeTitle = endTimeTitle;
    }

    /**
     * Prints the scalar fields and the message's own toString, but leaves out contact and
     * groupInfo.
     */
    @Override
    public String toString() {
        return "ReminderBean{" +
                "id=" + id +
                ", messageId=" + messageId +
                ", sectionType=" + sectionType +
                ", topic='" + topic + '\'' +
                ", every=" + every +
                ", limit=" + limit +
                ", createTime=" + createTime +
                ", endTime=" + endTime +
                ", endTimeTitle=" + endTimeTitle +
                ", self=" + self +
                ", message: "+(null != messageObj ? messageObj.toString() : "") +
                '}';
    }

    /* Parcelable */
    protected ReminderBean(Parcel in){
        // Reads must match writeToParcel in order and type (string, long, string, long, int, long,
        // long, int); one change on a single side shifts every later value. Fields not read here
        // keep their initializers: endTimeTitle "", sectionType 0, and null for messageObj,
        // contact and groupInfo.
        this.id = in.readString();
        this.messageId = in.readLong();
        this.topic = in.readString();
        this.every = in.readLong();
        this.limit = in.readInt();
        this.createTime = in.readLong();
        this.endTime = in.readLong();
        this.self = in.readInt();
    }
    /**
     * Android looks up this public static CREATOR to rebuild instances; it hands each Parcel to
     * the protected constructor above.
     */
    public static final Creator<ReminderBean> CREATOR = new Creator<ReminderBean>() {
        @Override
        public ReminderBean createFromParcel(Parcel in) {
            return new ReminderBean(in);
        }

        @Override
        public ReminderBean[] newArray(int size) {
            return new ReminderBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 reports that the flattened content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored; this write order is the contract the Parcel constructor
        // reads back.
        parcel.writeString(this.id);
        parcel.writeLong(this.messageId);
        parcel.writeString(this.topic);
        parcel.writeLong(this.every);
        parcel.writeInt(this.limit);
        parcel.writeLong(this.createTime);
        parcel.writeLong(this.endTime);
        parcel.writeInt(this.self);
    }
}
