/*
 * Holds one scheduled message as plain mutable state. Each field starts at its Java default except
 * globalId and is filled one by one through setters, with no checks on values or on how fields
 * relate. The message is kept three ways: the content string, a JSONObject and a free-form
 * messageObj. toString prints all of them for logging.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

/**
 * One row of the schedule list, filled by ScheduleDataModel from the server's schedule data. The
 * topic ("user/&lt;account&gt;" or "chatroom/&lt;id&gt;") decides whether contact or groupInfo is set.
 */
public class ScheduleBean {
    private static String TAG = ScheduleBean.class.getSimpleName();
    private String id;
    private String topic;
    private long endDate;
    private long nextSendTime;
    /**
     * 0 while the message has not been sent yet.
     */
    private long sentTime;
    private String hour;
    private String minutes;
    /**
     * -1 until the server gives one; ScheduleDataModel only looks up the local message when it is
     * not -1.
     */
    private long globalId = -1;
    /**
     * The accessors are isRepeat() and setRepeat(), so JavaBean tools see this as a property named
     * repeat.
     */
    private boolean isRepeat;
    private int type;
    private String messageContent;
    private JSONObject message;
    /**
     * Typed as Object, so a reader must cast it back to whatever the caller stored.
     */
    private Object messageObj = null;
    private Contact contact;
    private GroupInfo groupInfo;

    /**
     * Leaves every field at its default, so a caller must set each field it later reads.
     */
    public ScheduleBean() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getNextSendTime() {
        return nextSendTime;
    }

    public void setNextSendTime(long nextSendTime) {
        this.nextSendTime = nextSendTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public long getGlobalId() {
        return globalId;
    }

    /**
     * Accepts any value, including -1, which puts the bean back into the state where
     * ScheduleDataModel skips the local lookup.
     */
    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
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

    /**
     * Does not clear groupInfo, so both can be non-null if both setters are called.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    @Override
    public String toString() {
        // Only topic and messageContent are quoted, so a null id prints as null. A null message or
        // messageObj prints as an empty string rather than null.
        return "ScheduleBean{" +
                "id=" + id +
                ", topic='" + topic + '\'' +
                ", type=" + type +
                ", globalId=" + globalId +
                ", endDate=" + endDate +
                ", nextSendTime=" + nextSendTime +
                ", sentTime=" + sentTime +
                ", hour=" + hour +
                ", minutes=" + minutes +
                ", isRepeat=" + isRepeat +
                ", messageContent='" + messageContent + '\'' +
                ", message: " + (null != message ? message.toString() : "") +
                ", messageObj: " + (null != messageObj ? messageObj.toString() : "") +
                '}';
    }
}
