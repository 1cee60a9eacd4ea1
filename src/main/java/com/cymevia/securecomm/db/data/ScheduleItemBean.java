/*
 * Groups a message and its topic, contact or group with a list of ScheduleBean entries, plus a
 * next send time and a pending-send flag. Callers fill and read it through accessors; several
 * scalar schedule fields are declared here, but no method in this class reads or writes them.
 */
package com.cymevia.securecomm.db.data;

import java.util.ArrayList;

public class ScheduleItemBean {
    private Object message;
    private ArrayList<ScheduleBean> scheduleBeans;
    private String topic;
    private Contact contact;
    private GroupInfo groupInfo;
    private static String TAG=ScheduleItemBean.class.getSimpleName();
    private String date;
    private long every;
    private long endDate;
    private String minutes;
    private String hour;
    private String dayOfWeek;
    private boolean isToBeSend;
    private long nextSendTime;

    /**
     * Starts the list empty rather than null and the pending flag false, so a fresh bean can take
     * entries at once.
     */
    public ScheduleItemBean(){
        scheduleBeans = new ArrayList<>();
        isToBeSend = false;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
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

    public ArrayList<ScheduleBean> getScheduleBeans() {
        return scheduleBeans;
    }

    /**
     * Replaces the list reference with the given one; a null passed here makes getScheduleBeans
     * return null.
     */
    public void setScheduleBeans(ArrayList<ScheduleBean> scheduleBeans) {
        this.scheduleBeans = scheduleBeans;
    }

    public long getNextSendTime() {
        return nextSendTime;
    }

    public void setNextSendTime(long nextSendTime) {
        this.nextSendTime = nextSendTime;
    }

    public boolean isToBeSend() {
        return isToBeSend;
    }

    public void setToBeSend(boolean toBeSend) {
        isToBeSend = toBeSend;
    }

    /**
     * Only message, scheduleBeans and topic are printed; times, flag, contact and group are left
     * out.
     */
    @Override
    public String toString() {
        return "ScheduleItemBean{" +
                "message=" + message +
                ", scheduleBeans=" + scheduleBeans +
                ", topic='" + topic + '\'' +'}';
    }
}
