package com.cymevia.securecomm.api.account.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote control entry. The same JSON arrives as an MQTT payload and inside RemoteControls;
 * toJson writes it back under the same keys so the payload can be parsed again.
 */
public class RemoteControl {
    private long id;
    private int type;
    private String sender;
    private String content;
    private long startDate;
    private long chatroomID;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    /**
     * The content is itself JSON text, parsed by the handler of each type.
     */
    public String getContent() {
        return content;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getChatroomID() {
        return chatroomID;
    }

    /**
     * A key whose put fails is left out; the keys put before it stay.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("type", type);
            jsonObject.put("sender", sender);
            jsonObject.put("content", content);
            jsonObject.put("startDate", startDate);
            jsonObject.put("chatroomID", chatroomID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "RemoteControl{" +
                "id=" + id +
                ", type=" + type +
                ", sender='" + sender + '\'' +
                ", content='" + content + '\'' +
                ", startDate=" + startDate +
                ", chatroomID=" + chatroomID +
                '}';
    }
}
