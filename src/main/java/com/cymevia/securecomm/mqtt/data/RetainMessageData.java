/*
 * Immutable pair of a topic and a payload string.
 */
package com.cymevia.securecomm.mqtt.data;

import com.google.gson.annotations.SerializedName;

public class RetainMessageData {
    @SerializedName("topic")
    private String topic;
    /**
     * Gson reads and writes this field under the JSON key "payload", not its Java field name.
     */
    @SerializedName("payload")
    private String payloadString;

    public RetainMessageData(String topic, String payloadString) {
        this.topic = topic;
        this.payloadString = payloadString;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayloadString() {
        return payloadString;
    }
}
