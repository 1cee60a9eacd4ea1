/*
 * Groups a numeric message id, an event tag and a payload into one unit. The constructor sets all
 * three fields, and setters can change them later.
 */
package com.cymevia.securecomm.rtc.model;

import org.json.JSONObject;

/**
 * 通过socket发送信息的数据类型
 */

public class EmitMsgBean {
    /**
     * No default or uniqueness rule is applied; the value is whatever the constructor or setter
     * received.
     */
    private int messageId;
    private String eventTag;
    private Object message;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getEventTag() {
        return eventTag;
    }

    public void setEventTag(String eventTag) {
        this.eventTag = eventTag;
    }

    public Object getMessage() {
        return message;
    }

    /**
     * Accepts only a JSONObject, while the constructor accepts any Object, so a non-JSON payload
     * can only be set at construction.
     */
    public void setMessage(JSONObject message) {
        this.message = message;
    }

    public EmitMsgBean(int messageId, String eventTag, Object message) {
        this.messageId = messageId;
        this.eventTag = eventTag;
        this.message = message;
    }
}
