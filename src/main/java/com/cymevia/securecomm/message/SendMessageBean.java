/*
 * Wraps one message for publishing on a topic: a topic string, a type code, an echo tag naming the
 * message and whether it is for a group, and the payload text. It travels between components as a
 * Parcel and converts to and from JSON, where parseToJsonObject adds a duedate read from inside
 * the payload and bounded by getServerDueDate. messageId, sendTime and taskId go into the Parcel
 * but not the JSON, and parseFromJsonObject recovers isGroup only from the echo prefix.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageBean implements Parcelable {
    private static final String TAG = SendMessageBean.class.getName();

    private String topic;
    private int type;
    private String echo;
    private String payload;
    private long messageId;
    private boolean isGroup;
    private long sendTime;
    private long taskId;

    /**
     * An empty topic and echo with type -1 and taskId -1 mark an unfilled bean. payload stays
     * null, so parseToJsonObject omits it.
     */
    public SendMessageBean() {
        topic = "";
        type = -1;
        echo = "";
        taskId = -1;
    }

    /**
     * payload stays null here, so the JSON carries a duedate of 0 and no payload key.
     */
    SendMessageBean(String topic, int type, String echo) {
        this.topic = topic;
        this.type = type;
        this.echo = echo;
        taskId = -1;
    }

    public SendMessageBean(String topic, int type, String echo, String payload) {
        this.topic = topic;
        this.type = type;
        this.echo = echo;
        this.payload = payload;
        taskId = -1;
    }

    /**
     * Builds topic and echo from the target and message id. For message 15 and target abc, a group
     * bean gets topic chatroom/abc/MessageBox and echo g#15, and a private bean gets
     * user/abc/MessageBox and p#15.
     */
    SendMessageBean(long messageId, int type, String quresid, boolean isGroup) {
        this.type = type;
        this.isGroup = isGroup;
        if (isGroup) {
            topic = String.format("chatroom/%s/MessageBox", quresid);
            echo = "g#" + messageId;
        } else {
            topic = String.format("user/%s/MessageBox", quresid);
            echo = "p#" + messageId;
        }
        // A messageId of 0 replaces the echo with k# followed by the current milliseconds, while
        // the topic still follows isGroup. parseFromJsonObject would read such an echo as not a
        // group.
        if (messageId == 0) {
            echo = "k#" + System.currentTimeMillis();
        }
        this.messageId = messageId;
        // Only this constructor stamps sendTime. The others leave it at 0 until setSendTime or a
        // Parcel sets it.
        sendTime = System.currentTimeMillis();
        taskId = -1;
    }

    /**
     * Reads fields in the order writeToParcel writes them. isGroup travels as a byte, and any
     * non-zero value counts as true.
     */
    SendMessageBean(Parcel in) {
        topic = in.readString();
        type = in.readInt();
        echo = in.readString();
        payload = in.readString();
        messageId = in.readLong();
        isGroup = in.readByte() != 0;
        sendTime = in.readLong();
        taskId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic);
        dest.writeInt(type);
        dest.writeString(echo);
        dest.writeString(payload);
        dest.writeLong(messageId);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeLong(sendTime);
        dest.writeLong(taskId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEcho() {
        return echo;
    }

    public void setEcho(String echo) {
        this.echo = echo;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public boolean isGroup() {
        return isGroup;
    }


    public void setGroup(boolean group) {
        isGroup = group;
    }


    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public static final Creator<SendMessageBean> CREATOR = new Creator<SendMessageBean>() {
        @Override
        public SendMessageBean createFromParcel(Parcel in) {
            return new SendMessageBean(in);
        }

        @Override
        public SendMessageBean[] newArray(int size) {
            return new SendMessageBean[size];
        }
    };

    public void parseFromJsonObject(JSONObject jsonObject){
        try {
            if(jsonObject.has("topic")){
                topic = jsonObject.getString("topic");
            }
            if(jsonObject.has("type")){
                type = jsonObject.getInt("type");
            }
            if(jsonObject.has("echo")){
                echo = jsonObject.getString("echo");
                // Compares the part before the first #. g#15 gives true, while p#15 and k#… give
                // false. An echo without # is compared whole, so only exactly g counts, and an
                // empty echo gives false.
                isGroup = echo.split("#")[0].equals("g");
            }
            if(jsonObject.has("payload")){
                payload = jsonObject.getString("payload");
            }
        } catch (JSONException e) {
            Log.i(TAG,"parseFromJsonObject json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Puts a duedate on every call, 0 when the payload has none. The payload is inserted as a
     * string even when it holds JSON text, so it appears quoted in the output.
     */
    public JSONObject parseToJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topic",topic);
            jsonObject.put("type",type);
            jsonObject.put("echo",echo);
            jsonObject.put("duedate",getServerDueDate());
            if(payload != null) {
                jsonObject.put("payload", payload);
            }
        } catch (Exception e) {
            Log.i(TAG,"parseToJsonObject json error:" + e);
        }
        return jsonObject;
    }

    /**
     * Stores the argument as this bean's payload before building, so getServerDueDate reads the
     * new text and getPayload returns it afterwards.
     */
    public JSONObject parseToJsonObject(String payload) {
        this.payload = payload;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topic",topic);
            jsonObject.put("type",type);
            jsonObject.put("echo",echo);
            jsonObject.put("duedate",getServerDueDate());
            if(payload != null) {
                jsonObject.put("payload", payload.toString());
            }
        } catch (Exception e) {
            Log.i(TAG,"parseToJsonObject json error:" + e);
        }
        return jsonObject;
    }

    /**
     * Parses payload as JSON and reads its duedate. A null or non-JSON payload, or a missing or
     * non-numeric key, gives 0. Values at or below 0, or more than 29 days (2,505,600,000 ms) past
     * now, also become 0, so now plus 30 days yields 0 and now plus one day passes through.
     */
    private long getServerDueDate(){
        long duedate = 0L;
        try{
            JSONObject payloadObject = new JSONObject(payload);
            duedate = payloadObject.getLong("duedate");
            if(duedate <= 0L || duedate > (System.currentTimeMillis() + 29L*24*3600*1000)){
                duedate = 0L;
            }
        }catch (Exception e){
            duedate = 0L;
        }
        return duedate;
    }

    /**
     * payload is left out.
     */
    @Override
    public String toString() {
        return "SendMessageBean{" +
                "topic=" + topic +
                ", echo='" + echo + '\'' +
                ", type='" + type + '\'' +
                ", messageId='" + messageId + '\'' +
                ", isGroup=" + isGroup + '\'' +
                ", sendTime=" + sendTime + '\'' +
                ", taskId=" + taskId + '\'' +
                '}';
    }
}
