/*
 * Describes one topic the server reports as having new messages: the topic, the server's sequence
 * id for it, the locally stored sequence id, and whether it is the last topic in its batch. Only
 * the topic and server sequence id come from JSON; GetMessageManager fills in the local id and the
 * final flag before handing the list to its callback.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HaveNewMessageBean implements Parcelable {

    private static final String TAG = HaveNewMessageBean.class.getName();
    private String topic;
    private long serverSequenceId;
    private long localSequenceId;
    private boolean finalTopic;

    /**
     * Package-private, so outside this package instances come only from the Parcel CREATOR.
     */
    HaveNewMessageBean() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; finalTopic travels as a byte,
     * where any nonzero value means true.
     */
    private HaveNewMessageBean(Parcel in) {
        this.topic = in.readString();
        this.serverSequenceId = in.readLong();
        this.localSequenceId = in.readLong();
        this.finalTopic = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.topic);
        dest.writeLong(serverSequenceId);
        dest.writeLong(localSequenceId);
        dest.writeByte((byte) (this.finalTopic ? 1 : 0));
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getServerSequenceId() {
        return serverSequenceId;
    }

    public void setServerSequenceId(long serverSequenceId) {
        this.serverSequenceId = serverSequenceId;
    }

    public long getLocalSequenceId() {
        return localSequenceId;
    }

    public void setLocalSequenceId(long localSequenceId) {
        this.localSequenceId = localSequenceId;
    }

    public boolean isFinalTopic() {
        return finalTopic;
    }

    public void setFinalTopic(boolean finalTopic) {
        this.finalTopic = finalTopic;
    }

    /**
     * Missing keys leave fields unchanged. A mistyped sequence_id is logged and stops parsing, so
     * topic may already be set while serverSequenceId keeps its old value.
     */
    public void parseFromJsonObject(JSONObject jObject) {
        try {
            if (jObject.has("topic")) {
                this.topic = jObject.getString("topic");
            }

            if (jObject.has("sequence_id")) {
                this.serverSequenceId = jObject.getLong("sequence_id");
            }
        } catch (JSONException e) {
            Log.i(TAG, "parseFromJsonObject json error :" + e);
            e.printStackTrace();
        }

    }

    /**
     * Writes only topic and serverSequenceId, under the keys parseFromJsonObject reads;
     * localSequenceId and finalTopic are not part of the JSON.
     */
    public JSONObject parseToJsonObejct() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("topic", topic);
            jObject.put("sequence_id", serverSequenceId);

        } catch (JSONException e) {
            Log.i(TAG, "parseToJsonObejct json error :" + e);
            e.printStackTrace();
        }
        return jObject;
    }

    @Override
    public String toString() {
        return "SendMessageBean{" +
                "topic=" + topic +
                ", serverSequenceId='" + serverSequenceId + '\'' +
                ", localSequenceId='" + localSequenceId + '\'' +
                ", finalTopic='" + finalTopic + '\'' +
                '}';
    }

    public static final Creator<HaveNewMessageBean> CREATOR = new Creator<HaveNewMessageBean>() {
        @Override
        public HaveNewMessageBean createFromParcel(Parcel in) {
            return new HaveNewMessageBean(in);
        }

        @Override
        public HaveNewMessageBean[] newArray(int size) {
            return new HaveNewMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
