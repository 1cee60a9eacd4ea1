/*
 * Holds one message fetched from the server for a topic: its global and sequence ids, server time,
 * sender and raw payload string, plus the id of the temporary table row it is kept under. It
 * converts to and from JSON and Parcel. getPayload does not return the stored string as is but
 * adds the server time and both ids into it, so whoever reads the payload sees them inside the
 * message body.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageBean implements Parcelable {

    private static final String TAG = GetMessageBean.class.getName();

    private String topic;
    private long globalId;
    private long sequenceId;
    private long serverTime;
    private String sender;
    private String payload;
    /**
     * Not read from or written to JSON; it travels only in the Parcel and is set through
     * setTempMessageTableId.
     */
    private long tempMessageTableId;

    public GetMessageBean() {
    }

    public long getTempMessageTableId() {
        return tempMessageTableId;
    }

    public void setTempMessageTableId(long tempMessageTableId) {
        this.tempMessageTableId = tempMessageTableId;
    }

    /**
     * Field order must match writeToParcel exactly, starting with tempMessageTableId.
     */
    private GetMessageBean(Parcel in) {
        this.tempMessageTableId = in.readLong();
        this.topic = in.readString();
        this.globalId = in.readLong();
        this.sequenceId = in.readLong();
        this.serverTime = in.readLong();
        this.sender = in.readString();
        this.payload = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.tempMessageTableId);
        dest.writeString(this.topic);
        dest.writeLong(globalId);
        dest.writeLong(sequenceId);
        dest.writeLong(serverTime);
        dest.writeString(sender);
        dest.writeString(payload);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getPayload() {

        return getPayloadWithServerTime(payload);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }


    /**
     * Keys that are absent leave the field at its current value, so a bean can be filled from
     * partial JSON. Returns false only when a present key has the wrong type, such as a
     * non-numeric global_id; fields read before that key keep their new values.
     */
    public boolean parseFromJsonObject(JSONObject jObject) {
        try {
            if (jObject.has("topic")) {
                this.topic = jObject.getString("topic");
            }

            if (jObject.has("global_id")) {
                this.globalId = jObject.getLong("global_id");
            }

            if (jObject.has("sequence_id")) {
                this.sequenceId = jObject.getLong("sequence_id");
            }

            if (jObject.has("server_time")) {
                this.serverTime = jObject.getLong("server_time");
            }

            if (jObject.has("sender")) {
                this.sender = jObject.getString("sender");
            }

            if (jObject.has("payload")) {
                this.payload = jObject.getString("payload");
            }

            return true;

        } catch (JSONException e) {
            Log.i(TAG, "parseFromJsonObject json error:" + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * tempMessageTableId is left out. A null topic, sender or payload leaves its key out too,
     * since JSONObject.put removes a key when given null.
     */
    public JSONObject parseToJsonObject() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("topic", topic);
            jObject.put("global_id", globalId);
            jObject.put("sequence_id", sequenceId);
            jObject.put("server_time", serverTime);
            jObject.put("sender", sender);
            jObject.put("payload", payload);
        } catch (JSONException e) {
            Log.i(TAG, "parseToJsonObject json error:" + e);
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Parses the payload as a JSON object and adds or overwrites its server_time, global_id and
     * sequence_id keys with this bean's values. Example: payload {"a":1} with serverTime 900,
     * globalId 7 and sequenceId 12 gives {"a":1,"server_time":900,"global_id":7,"sequence_id":12},
     * key order aside. If the payload is not JSON object text, the error is logged and the
     * original string is returned.
     */
    private String getPayloadWithServerTime(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            jsonObject.put("server_time", this.serverTime);
            jsonObject.put("global_id", this.globalId);
            jsonObject.put("sequence_id", this.sequenceId);
            payload = jsonObject.toString();
        } catch (Exception e) {
            Log.i(TAG, "getPayloadWithServerTime error:" + e);
        }
        return payload;
    }

    @Override
    public String toString() {
        return "SendMessageBean{" +
                "topic=" + topic +
                ", tempMessageTableId='" + tempMessageTableId + '\'' +
                ", globalId='" + globalId + '\'' +
                ", sequenceId='" + sequenceId + '\'' +
                ", serverTime='" + serverTime + '\'' +
                ", sender='" + sender + '\'' +
                ", payload=" + payload + '\'' +
                '}';
    }

    public static final Creator<GetMessageBean> CREATOR = new Creator<GetMessageBean>() {
        @Override
        public GetMessageBean createFromParcel(Parcel in) {
            return new GetMessageBean(in);
        }

        @Override
        public GetMessageBean[] newArray(int size) {
            return new GetMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
