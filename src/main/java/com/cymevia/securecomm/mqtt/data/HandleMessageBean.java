/*
 * Carries one message record and lets Android pass it between components through a Parcel. The
 * public constructor fills 22 of the 24 fields, leaving msg_from and edit_global_id at their
 * defaults. writeToParcel and the Parcel constructor copy all 24 fields in one fixed order, and
 * CREATOR connects them. A few setters change fields after construction. getMsg turns a subset of
 * the fields into a JSON string, and toString dumps every field.
 */
package com.cymevia.securecomm.mqtt.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class HandleMessageBean implements Parcelable {
    private long chatroom_id;
    private int type;
    private long tr_id;
    private String receiver;
    private String hash_content;
    private long tr_time;
    private int from;
    private long send_time;
    private long dueDate;
    private String hash_content_key;
    private long hash_id;
    private String messageFrom;
    private long receiverId;
    private long tempId;
    private int hash_type;
    private String topic;
    /**
     * Not a constructor parameter, so it stays -1 after the public constructor until setMsgFrom is
     * called; a Parcel round trip keeps whatever value was written.
     */
    private int msg_from = -1;
    private long server_time;
    private long global_id;
    private String uuid = "";
    private long read_to_delete_millisceond = 0;
    /**
     * Like msg_from, this is left out of the public constructor and stays -1 until setEditGlobalId
     * is called.
     */
    private long edit_global_id = -1;
    private long sequence_id = 0;
    private int duplicateCheckMode;

    public HandleMessageBean(long chatroom_id, int type, long tr_id
            , String receiver, String hash_content, long tr_time
            , int from, long send_time, long dueDate, String hash_content_key
            , long hash_id, String messageFrom, long receiverId, long tempId
            , int hash_type, String topic, long server_time, long global_id
            , String uuid, long read_to_delete_millisceond, long sequence_id
            , int duplicateCheckMode){

        // Each argument is assigned directly, with no copying or checks, so a null String argument
        // stays null.
        this.chatroom_id = chatroom_id;
        this.type = type;
        this.tr_id = tr_id;
        this.receiver = receiver;
        this.hash_content = hash_content;
        this.tr_time = tr_time;
        this.from = from;
        this.send_time = send_time;
        this.dueDate = dueDate;
        this.hash_content_key = hash_content_key;
        this.hash_id = hash_id;
        this.messageFrom = messageFrom;
        this.receiverId = receiverId;
        this.tempId = tempId;
        this.hash_type = hash_type;
        this.topic = topic;
        this.server_time = server_time;
        this.global_id = global_id;
        this.uuid = uuid;
        this.read_to_delete_millisceond = read_to_delete_millisceond;
        this.sequence_id = sequence_id;
        this.duplicateCheckMode = duplicateCheckMode;
    }

    /**
     * Reads must follow exactly the type and order used in writeToParcel. If one field is added,
     * dropped or moved on only one side, every later field is read from the wrong position.
     * Android Parcel strings may be null, and they come back as null.
     */
    protected HandleMessageBean(Parcel in) {
        chatroom_id = in.readLong();
        type = in.readInt();
        tr_id = in.readLong();
        receiver = in.readString();
        hash_content = in.readString();
        tr_time = in.readLong();
        from = in.readInt();
        send_time = in.readLong();
        dueDate = in.readLong();
        hash_content_key = in.readString();
        hash_id = in.readLong();
        messageFrom = in.readString();
        receiverId = in.readLong();
        tempId = in.readLong();
        hash_type = in.readInt();
        topic = in.readString();
        msg_from = in.readInt();
        server_time = in.readLong();
        global_id = in.readLong();
        uuid = in.readString();
        read_to_delete_millisceond = in.readLong();
        edit_global_id = in.readLong();
        sequence_id = in.readLong();
        duplicateCheckMode = in.readInt();
    }

    /**
     * Android uses this to build instances from a Parcel through the protected constructor, and to
     * allocate typed arrays when a batch is unparcelled.
     */
    public static final Creator<HandleMessageBean> CREATOR = new Creator<HandleMessageBean>() {
        @Override
        public HandleMessageBean createFromParcel(Parcel in) {
            return new HandleMessageBean(in);
        }

        @Override
        public HandleMessageBean[] newArray(int size) {
            return new HandleMessageBean[size];
        }
    };

    public long getChatroomId() {
        return chatroom_id;
    }

    public int getType(){
        return type;
    }

    public long getTrId() {
        return tr_id;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getHashContent() {
        return hash_content;
    }

    public long getTrTime() {
        return tr_time;
    }

    public int getFrom() {
        return from;
    }

    public long getSendTime() {
        return send_time;
    }

    public long getDueDate() {
        return dueDate;
    }

    public String getHashContentKey() {
        return hash_content_key;
    }

    public long getHashId() {
        return hash_id;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public long getTempId() {
        return tempId;
    }

    public int getHashType() {
        return hash_type;
    }

    public String getTopic() {return topic;}

    public int getMsgFrom() {return msg_from;}

    public long getServerTime() {return server_time;}

    public long getGlobalId() {return global_id;}

    /**
     * This and the setters below change the record after construction, and later calls to
     * writeToParcel, getMsg and toString see the new values.
     */
    public void setHashContent(String hash_content){
        this.hash_content = hash_content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setHashType(int hash_type) {
        this.hash_type = hash_type;
    }

    public void setMsgFrom(int msg_from) {
        this.msg_from = msg_from;
    }

    public String getUuid() {return uuid;}

    public void setUuid(String uuid) {this.uuid = uuid;}

    public long getRead_to_delete_millisceond() {
        return read_to_delete_millisceond;
    }

    public void setRead_to_delete_millisceond(long read_to_delete_millisceond) {
        this.read_to_delete_millisceond = read_to_delete_millisceond;
    }

    public long getEditGlobalId() {return edit_global_id;}

    public void setEditGlobalId(long edit_global_id) {this.edit_global_id = edit_global_id;}

    public long getSequenceId() {return sequence_id;}

    public void setSequenceId(long sequence_id) {this.sequence_id = sequence_id;}

    public int getDuplicateCheckMode() {return duplicateCheckMode;}

    public void setDuplicateCheckMode(int duplicateCheckMode) {this.duplicateCheckMode = duplicateCheckMode;}

    /**
     * Builds a five-key JSON object in insertion order, and messageFrom goes out under the key
     * "user_id". With type 1, messageFrom "u7", receiver "r9", hash_content "abc" and from 0, the
     * result is {"type":1,"user_id":"u7","receiver":"r9","hash_content":"abc","from":0}.
     */
    public String getMsg() {
        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("type", type);
        msgObj.addProperty("user_id", messageFrom);
        msgObj.addProperty("receiver", receiver);
        msgObj.addProperty("hash_content", hash_content);
        msgObj.addProperty("from", from);
        return msgObj.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor one for one, including the
        // int/long/String type of each field.
        parcel.writeLong(chatroom_id);
        parcel.writeInt(type);
        parcel.writeLong(tr_id);
        parcel.writeString(receiver);
        parcel.writeString(hash_content);
        parcel.writeLong(tr_time);
        parcel.writeInt(from);
        parcel.writeLong(send_time);
        parcel.writeLong(dueDate);
        parcel.writeString(hash_content_key);
        parcel.writeLong(hash_id);
        parcel.writeString(messageFrom);
        parcel.writeLong(receiverId);
        parcel.writeLong(tempId);
        parcel.writeInt(hash_type);
        parcel.writeString(topic);
        parcel.writeInt(msg_from);
        parcel.writeLong(server_time);
        parcel.writeLong(global_id);
        parcel.writeString(uuid);
        parcel.writeLong(read_to_delete_millisceond);
        parcel.writeLong(edit_global_id);
        parcel.writeLong(sequence_id);
        parcel.writeInt(duplicateCheckMode);
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, including hash_content and hash_content_key in
        // full.
        return "HandleMessageBean{" +
                "chatroom_id=" + chatroom_id +
                ", type=" + type +
                ", tr_id=" + tr_id +
                ", receiver='" + receiver + '\'' +
                ", hash_content='" + hash_content + '\'' +
                ", tr_time=" + tr_time +
                ", from=" + from +
                ", send_time=" + send_time +
                ", dueDate=" + dueDate +
                ", hash_content_key='" + hash_content_key + '\'' +
                ", hash_id=" + hash_id +
                ", messageFrom='" + messageFrom + '\'' +
                ", receiverId=" + receiverId +
                ", tempId=" + tempId +
                ", hash_type=" + hash_type +
                ", topic='" + topic + '\'' +
                ", msg_from=" + msg_from +
                ", server_time=" + server_time +
                ", global_id=" + global_id +
                ", uuid='" + uuid + '\'' +
                ", read_to_delete_millisceond=" + read_to_delete_millisceond +
                ", edit_global_id=" + edit_global_id +
                ", sequence_id=" + sequence_id +
                ", duplicateCheckMode=" + duplicateCheckMode +
                '}';
    }
}
