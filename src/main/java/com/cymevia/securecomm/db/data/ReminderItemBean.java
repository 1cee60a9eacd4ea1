/*
 * Groups a reminder's own fields with a list of ReminderBean entries under it, using the same
 * scalar fields and section constants as ReminderBean. Callers fill it through setters, and they
 * can mutate the nested list through getReminderBeans. The Parcelable part writes and reads only
 * the eight scalar fields in a fixed order. The nested list, section data and linked objects are
 * rebuilt from field defaults on the receiving side.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReminderItemBean implements Parcelable {
    private static String TAG=ReminderItemBean.class.getSimpleName();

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
     * Null until set; toString prints it as "null" in that case.
     */
    private Object messageObj = null;
    private Contact contact;
    private GroupInfo groupInfo;
    /**
     * Starts as an empty list, so callers can add to it without a null check. The getter returns
     * this same list, so changes made through it change the bean.
     */
    private ArrayList<ReminderBean> reminderBeans = new ArrayList<>();

    /**
     * Public, with accessors as well; the default 0 equals SectionType.ReminderDefaultContent.
     */
    public int sectionType = 0;
    /**
     * Values for sectionType: 0 default content, 1 image content, 2 end-time entry, the same
     * numbers ReminderBean uses.
     */
    public interface SectionType{
        int ReminderDefaultContent = 0;
        int ReminderImageContent = 1;
        int ReminderEndTime = 2;
    }

    public ReminderItemBean(){}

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

    public ArrayList<ReminderBean> getReminderBeans() {
        return reminderBeans;
    }

    /**
     * Stores the given reference as is, null included, and replaces the initial empty list.
     */
    public void setReminderBeans(ArrayList<ReminderBean> reminderBeans) {
        this.reminderBeans = reminderBeans;
    }

    /**
     * Prints every field; the nested reminders come out through ArrayList's toString, which calls
     * each ReminderBean's toString.
     */
    @Override
    public String toString() {
        return "ReminderItemBean{" +
                "id='" + id + '\'' +
                ", messageId=" + messageId +
                ", topic='" + topic + '\'' +
                ", every=" + every +
                ", limit=" + limit +
                ", createTime=" + createTime +
                ", endTime=" + endTime +
                ", self=" + self +
                ", endTimeTitle='" + endTimeTitle + '\'' +
                ", messageObj=" + messageObj +
                ", contact=" + contact +
                ", groupInfo=" + groupInfo +
                ", reminderBeans=" + reminderBeans +
                ", sectionType=" + sectionType +
                '}';
    }

    /* Parcelable */
    protected ReminderItemBean(Parcel in){
        // Same order and types as writeToParcel. reminderBeans is not carried, so after
        // unparceling it is a fresh empty list; endTimeTitle is "", sectionType is 0, and the
        // object fields are null.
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
     * Required by Parcelable; it rebuilds each instance through the protected Parcel constructor.
     */
    public static final Creator<ReminderItemBean> CREATOR = new Creator<ReminderItemBean>() {
        @Override
        public ReminderItemBean createFromParcel(Parcel in) {
            return new ReminderItemBean(in);
        }

        @Override
        public ReminderItemBean[] newArray(int size) {
            return new ReminderItemBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 reports that the flattened content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Flags are ignored; keep this sequence in step with the Parcel constructor.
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
