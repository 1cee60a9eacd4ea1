package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Request body for changing (action 1) or deleting (action 2) the do-not-disturb schedule with the
 * given id.
 */
public class ModifyNoDisturbData {
    private String user_name;
    private String token;
    private long id;
    private int action;
    private String auto_reply;
    private List<NoDisturbScheduleBean> no_disturb_schedule;

    public void setUserName(String userName) {
        this.user_name = userName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAction(int action) {
        this.action = action;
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
