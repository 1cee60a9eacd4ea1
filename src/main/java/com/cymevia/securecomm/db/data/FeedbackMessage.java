/*
 * Models one piece of feedback about a chat message: its type, value, comment and target id, plus
 * the id, chat room, time, owner and due date of the carrying message. An instance comes from one
 * of four sources: explicit values, the JSON body of a one-to-one ChatMessage, the JSON body of a
 * GroupChatMessage, or a JSON string from getJsonString. isValid records whether parsing
 * succeeded. getIsValid also requires feedback_type 1. getJsonString and the String constructor
 * use the same key names, so an object can round-trip through JSON. It can also round-trip through
 * a Parcel, which carries isValid as well.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FeedbackMessage implements Parcelable {
    private long global_id;
    private long chatroom_id;
    private int feedback_type;
    private int feedback_value;
    private String feedback_comment;
    private long feedback_global_id;
    private long server_time;
    private String owner;
    private long duedate;
    private boolean isGroup;
    private boolean isValid;

    /**
     * Builds from known values with no parsing, so the object is always marked valid. getIsValid
     * still returns false unless feedback_type is 1.
     */
    public FeedbackMessage(long global_id, long chatroom_id, int feedback_type, int feedback_value, String feedback_comment,
                           long feedback_global_id, long server_time, String owner, long duedate, boolean isGroup) {
        this.global_id = global_id;
        this.chatroom_id = chatroom_id;

        this.feedback_type = feedback_type;
        this.feedback_value = feedback_value;
        this.feedback_comment = feedback_comment;
        this.feedback_global_id = feedback_global_id;

        this.server_time = server_time;
        this.owner = owner;
        this.duedate = duedate;

        this.isGroup = isGroup;

        isValid = true;
    }

    /**
     * Takes the four feedback fields from the message body and the rest from the message itself,
     * with isGroup false. If the body is not JSON or a key is missing, the constructor returns
     * early. The message fields then stay 0 or null, and any feedback field read before the
     * failing key keeps its value.
     */
    public FeedbackMessage(ChatMessage msg) {
        // default value
        isValid = false;

        try {
            // parse from msg content
            JSONObject jsonObject = new JSONObject(msg.getMsg());

            // A missing key makes get... throw a JSONException, which the catch below turns into
            // an invalid object.
            this.feedback_type = jsonObject.getInt("feedback_type");
            this.feedback_value = jsonObject.getInt("feedback_value");
            this.feedback_comment = jsonObject.getString("feedback_comment");
            this.feedback_global_id = jsonObject.getLong("feedback_global_id");
        } catch (Exception ex) {
            // failed to parse, return now
            return;
        }

        // get other data
        this.global_id = msg.getGlobalId();
        // For a one-to-one message the chat room id fills chatroom_id. The group constructor puts
        // the group id in the same field instead.
        this.chatroom_id = msg.getChatRoomId();

        this.server_time = msg.getServerTime();
        this.owner = msg.getOwner();
        this.duedate = msg.getDuedate();

        this.isGroup = false;

        isValid = true;
    }

    /**
     * Same parsing as the ChatMessage constructor, except that isGroup is true and chatroom_id
     * holds the group id.
     */
    public FeedbackMessage(GroupChatMessage msg) {
        // default value
        isValid = false;

        try {
            // parse from msg content
            JSONObject jsonObject = new JSONObject(msg.getMsg());

            this.feedback_type = jsonObject.getInt("feedback_type");
            this.feedback_value = jsonObject.getInt("feedback_value");
            this.feedback_comment = jsonObject.getString("feedback_comment");
            this.feedback_global_id = jsonObject.getLong("feedback_global_id");
        } catch (Exception ex) {
            // failed to parse, return now
            return;
        }

        // get other data
        this.global_id = msg.getGlobalId();
        // A group id is stored in chatroom_id, so readers must check isGroup to know which kind of
        // id it is.
        this.chatroom_id = msg.getGroupId();

        this.server_time = msg.getServerTime();
        this.owner = msg.getOwner();
        this.duedate = msg.getDuedate();

        this.isGroup = true;

        isValid = true;
    }

    /**
     * Expects the keys that getJsonString writes. isValid is not among them, so a successful parse
     * marks the object valid regardless of the flag on the object that was serialized. A failure
     * leaves isValid false, and any fields read before the failing key keep their values.
     */
    public FeedbackMessage(String json) {
        // default value
        isValid = false;

        try {
            // parse data from json string
            JSONObject jsonObject = new JSONObject(json);

            this.feedback_type = jsonObject.getInt("feedback_type");
            this.feedback_value = jsonObject.getInt("feedback_value");
            this.feedback_comment = jsonObject.getString("feedback_comment");
            this.feedback_global_id = jsonObject.getLong("feedback_global_id");

            this.global_id = jsonObject.getLong("global_id");
            this.chatroom_id = jsonObject.getLong("chatroom_id");

            this.server_time = jsonObject.getLong("server_time");
            this.owner = jsonObject.getString("owner");
            this.duedate = jsonObject.getLong("duedate");

            this.isGroup = jsonObject.getBoolean("isGroup");

            // parse success, mark it as valid
            isValid = true;
        } catch (Exception ex) {}
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two booleans arrive as
     * bytes, where 1 means true.
     */
    private FeedbackMessage(Parcel in) {
        global_id = in.readLong();
        chatroom_id = in.readLong();

        feedback_type = in.readInt();
        feedback_value = in.readInt();
        feedback_comment = in.readString();
        feedback_global_id = in.readLong();

        server_time = in.readLong();
        owner = in.readString();
        duedate = in.readLong();

        // Any byte other than 1 decodes as false.
        isGroup = (in.readByte() == 1);
        isValid = (in.readByte() == 1);
    }

    public long getGlobalId() {
        return global_id;
    }

    public void setGlobalId(long globalId) {
        this.global_id = globalId;
    }

    public long getChatroomId() {
        return chatroom_id;
    }

    public void setChatroomId(long chatroomId) {
        this.chatroom_id = chatroomId;
    }

    public int getFeedbackType() {
        return feedback_type;
    }

    public void setFeedbackType(int type) {
        this.feedback_type = type;
    }

    public int getFeedbackValue() {
        return feedback_value;
    }

    public void setFeedbackValue(int value) {
        this.feedback_value = value;
    }

    public String getFeedbackComment() {
        return feedback_comment;
    }

    public void setFeedbackComment(String comment) {
        this.feedback_comment = comment;
    }

    public long getFeedbackGlobalId() {
        return feedback_global_id;
    }

    public void setFeedbackGlobalId(long globalId) {
        this.feedback_global_id = globalId;
    }

    public long getServerTime() {
        return server_time;
    }

    public void setServerTime(long server_time) {
        this.server_time = server_time;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getDuedate() {
        return duedate;
    }

    public void setDuedate(long duedate) {
        this.duedate = duedate;
    }

    public boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Requires both a successful parse and feedback_type 1. For example, a body with feedback_type
     * 2 parses (isValid true), but this returns false.
     */
    public boolean getIsValid() {
        return isValid && feedback_type == 1;
    }

    /**
     * Android finds this public static field by its name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FeedbackMessage> CREATOR =
            new Parcelable.Creator<FeedbackMessage>() {
                public FeedbackMessage createFromParcel(Parcel in) {
                    return new FeedbackMessage(in);
                }

                public FeedbackMessage[] newArray(int size) {
                    return new FeedbackMessage[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the read order of the Parcel constructor; adding or reordering a
        // field means changing both.
        out.writeLong(global_id);
        out.writeLong(chatroom_id);

        out.writeInt(feedback_type);
        out.writeInt(feedback_value);
        out.writeString(feedback_comment);
        out.writeLong(feedback_global_id);

        out.writeLong(server_time);
        out.writeString(owner);
        out.writeLong(duedate);

        // Booleans are sent as a byte 1 or 0, matching the comparison with 1 on read.
        out.writeByte((byte) (isGroup ? 1 : 0));
        out.writeByte((byte) (isValid ? 1 : 0));
    }

    /**
     * Writes the same keys that the String constructor reads, minus isValid. Any exception from
     * put is swallowed, and whatever was added before it is still returned.
     */
    public String getJsonString() {
        // format data
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("global_id", global_id);
            jsonObject.put("chatroom_id", chatroom_id);

            jsonObject.put("feedback_type", feedback_type);
            jsonObject.put("feedback_value", feedback_value);
            jsonObject.put("feedback_comment", feedback_comment);
            jsonObject.put("feedback_global_id", feedback_global_id);

            jsonObject.put("server_time", server_time);
            jsonObject.put("owner", owner);
            jsonObject.put("duedate", duedate);

            jsonObject.put("isGroup", isGroup);
        } catch (Exception ex) {}

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Debug text only. It leaves out isValid and is not the format that the String constructor
        // parses.
        return "{global_id=" + global_id + "; chatroom_id=" + chatroom_id +
                "; feedback_type=" + feedback_type + "; feedback_value=" + feedback_value +
                "; feedback_comment=" + feedback_comment + "; feedback_global_id=" + feedback_global_id +
                "; server_time=" + server_time + "; owner=" + owner + "; duedate=" + duedate +
                "; isGroup=" + isGroup + ";}";
    }
}
