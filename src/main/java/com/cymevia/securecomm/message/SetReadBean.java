package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** The type Set read bean. */
public class SetReadBean implements Parcelable {

    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = SetReadBean.class.getName();
    /**The Topic.*/
    private String topic;

   /** The Receiver.*/
    private String receiver;
    /**The Server time.*/
    private long serverTime;
   /**The Payload.*/
    private String payload;

    /**
     * Instantiates a new Set read bean.
     */
    SetReadBean() {
    }

    /**
     * Instantiates a new Set read bean.
     * @param topic the topic
     * @param receiver the receiver
     * @param serverTime the server time
     * @param payload the payload
     */
    public SetReadBean(String topic, String receiver, long serverTime, String payload) {
        this.topic = topic;
        this.receiver = receiver;
        this.serverTime = serverTime;
        this.payload = payload;
    }

    // reads in the order written by writeToParcel
    private SetReadBean(Parcel in) {
        topic = in.readString();
        receiver = in.readString();
        payload = in.readString();
        serverTime = in.readLong();
    }

    /**
     * Gets server time.
     * @return the server time
     */
    public long getServerTime() {
        return serverTime;
    }

    /**
     * Sets server time.
     * @param serverTime the server time
     */
    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Gets payload.
     * @return the payload
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Sets payload.
     * @param payload the payload
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Gets receiver.
     * @return the receiver
     */
    public String getReceiver() {
        return receiver;
    }

    /**
     * Sets receiver.
     * @param receiver the receiver
     */
    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * Gets topic.
     * @return the topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * Sets topic.
     * @param topic the topic
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order fixes the parcel layout: topic, receiver, payload, serverTime. A new field
        // must be written here and read in Parcel constructor at the same position.
        dest.writeString(topic);
        dest.writeString(receiver);
        dest.writeString(payload);
        dest.writeLong(serverTime);
    }

    /**
     * Parse from json object.
     * @param object the object
     */
    public void parseFromJsonObject(JSONObject object) {
        try {
            // Only keys that are present overwrite fields, and absent ones keep their current
            // values. "receiver" is never read here, so the receiver written by parseToJsonObject
            // does not round-trip.
            if (object.has("topic")) {
                this.topic = object.getString("topic");
            }

            if (object.has("server_time")) {
                // getLong also accepts a numeric string. A non-numeric value throws, which leaves
                // payload unread while topic stays assigned.
                this.serverTime = object.getLong("server_time");
            }

            if (object.has("payload")) {
                this.payload = object.getString("payload");
            }

        } catch (JSONException e) {
            Log.e(TAG, "parseFromJsonObject json error :" + e);
            e.printStackTrace();
        }
    }

    /**
     * Parse to json object json object.
     * @return the json object
     */
    public JSONObject parseToJsonObject() {
        // A null field is left out of the result, since JSONObject.put with a null value removes
        // the key.
        JSONObject object = new JSONObject();
        try {
            object.put("topic", topic);
            object.put("receiver", receiver);
            object.put("server_time", serverTime);
            object.put("payload", payload);

        } catch (JSONException e) {
            Log.e(TAG, "parseToJsonObject json error :" + e);
            e.printStackTrace();
        }
        return object;
    }


    @Override
    public String toString() {
        return "SetReadBean{" +
                "payload='" + payload + '\'' +
                ", topic='" + topic + '\'' +
                ", serverTime=" + serverTime +
                ", receiver='" + receiver + '\'' +
                '}';
    }

    /** The constant CREATOR.*/
    public static final Parcelable.Creator<SetReadBean> CREATOR = new Parcelable.Creator<SetReadBean>() {
        @Override
        public SetReadBean createFromParcel(Parcel in) {
            return new SetReadBean(in);
        }

        @Override
        public SetReadBean[] newArray(int size) {
            // Required by Parcelable.Creator, and the array entries start as null.
            return new SetReadBean[size];
        }
    };
}
