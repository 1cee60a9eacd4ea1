/*
 * Request body that is filled only through setters and has no getters, so its fields are read only
 * by whatever serializes it. The setters take camelCase names but store into snake_case fields.
 */
package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Request body for adding a do-not-disturb schedule to a topic.
 */
public class AddNoDisturbData {
    private String user_name;
    private String token;
    private String topic;
    private String auto_reply;
    /**
     * Stores the caller's list reference as given, so changes the caller makes to the list before
     * sending also change this body.
     */
    private List<NoDisturbScheduleBean> no_disturb_schedule;

    public void setUserName(String userName) {
        this.user_name = userName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setAutoReply(String autoReply) {
        this.auto_reply = autoReply;
    }

    public void setNoDisturbSchedule(List<NoDisturbScheduleBean> noDisturbSchedule) {
        this.no_disturb_schedule = noDisturbSchedule;
    }

    /**
     * One window, in milliseconds from the start of the week.
     */
    public static class NoDisturbScheduleBean {
        /**
         * A one-hour window that begins at the start of the week has start_time 0 and end_time
         * 3600000.
         */
        private long start_time;
        private long end_time;

        public void setStartTime(long startTime) {
            this.start_time = startTime;
        }

        public void setEndTime(long endTime) {
            this.end_time = endTime;
        }
    }
}
