/*
 * Models one broadcast message with delivery, read, hash, timing and read-to-delete fields, and
 * carries it between Android components as a Parcelable. It extends BaseMessageBean, so code that
 * needs only id, sender, text and server time can treat it like other message beans. The large
 * constructor fills every field except owner_name and progress. writeToParcel and the private
 * Parcel constructor mirror one fixed field order, and those two fields are left out of it.
 * getReadToDeleteCountString derives the remaining lifetime of a read-to-delete message from
 * read_to_delete_millisecond and burn_time.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui2.view.util.Tools;

public class BroadcastMessage extends BaseMessageBean implements Parcelable {
    private long id;
    private int status;
    private int read_count;
    private String owner;
    /**
     * Not a constructor argument and not parceled, so it is empty on new and unparceled objects
     * until setOwnerName is called.
     */
    private String owner_name = "";
    private String receiver;
    /**
     * These defaults are overwritten by the constructor and the Parcel constructor, so null can
     * still arrive through either.
     */
    private String received_member = "";
    private String read_member = "";
    private String msg;
    /**
     * Kept beside msg. setMsg overwrites both, while the constructor and the Parcel set them
     * separately, so they can differ.
     */
    private String oriMsg;
    private long group_id;
    private long time;
    private int msg_type;
    private long duedate;
    private long tr_id;
    private long tr_time;
    private int hash_type;
    /**
     * Boxed and may be null in memory; after a Parcel round trip it always holds a value.
     */
    private Long hash_id;
    private String hash_content_key;
    private int edit;
    private int from_device;
    private long send_time;
    /**
     * Exposed through getServerTime for code that handles any BaseMessageBean.
     */
    private long server_time;
    private long global_id;
    /**
     * Non-zero marks a read-to-delete message and is the countdown used while burn_time is not
     * positive.
     */
    private long read_to_delete_millisecond;
    /**
     * When positive, the point the countdown is measured against; zero or negative falls back to
     * read_to_delete_millisecond.
     */
    private long burn_time;
    private String from_uuid;
    private int play_status;
    private String feedback_record;
    private int note_type;

    /**
     * Kept only in memory: it is left out of the constructor, the parcel and toString, so it
     * starts at 0.
     */
    private int progress;
    public int getProgress() {return progress;};
    public void setProgress(int progress) { this.progress = progress; }

    /**
     * Lists every field except owner_name and progress.
     */
    @Override
    public String toString() {
        return "BroadcastMessage{" +
                "id=" + id +
                ", status=" + status +
                ", read_count=" + read_count +
                ", owner='" + owner + '\'' +
                ", receiver='" + receiver + '\'' +
                ", received_member='" + received_member + '\'' +
                ", read_member='" + read_member + '\'' +
                ", msg='" + msg + '\'' +
                ", oriMsg='" + oriMsg + '\'' +
                ", group_id=" + group_id +
                ", time=" + time +
                ", msg_type=" + msg_type +
                ", duedate=" + duedate +
                ", tr_time=" + tr_time +
                ", tr_id=" + tr_id +
                ", hash_type=" + hash_type +
                ", hash_id=" + hash_id +
                ", hash_content_key='" + hash_content_key + '\'' +
                ", edit=" + edit +
                ", from_device=" + from_device +
                ", send_time=" + send_time +
                ", server_time=" + server_time +
                ", global_id=" + global_id +
                ", read_to_delete_millisecond=" + read_to_delete_millisecond +
                ", burn_time=" + burn_time +
                ", from_uuid=" + from_uuid +
                ", play_status=" + play_status +
                ", feedback_record=" + feedback_record +
                ", note_type=" + note_type +

                '}';
    }

    /**
     * Argument order differs from the parcel order (read_member comes right after received_member
     * here), so callers must follow this signature, not writeToParcel.
     */
    public BroadcastMessage(long id, long group_id, String msg, String oriMsg, String owner, String receiver, String received_member, String read_member,
                            long time, int status, int read_count, int msg_type, long duedate, long tr_id, long tr_time,
                            int hash_type, Long hash_id, String hash_content_key, int edit, int from_device, long send_time,
                            long server_time, long global_id, long read_to_delete_millisecond, long burn_time, String from_uuid,
                            int play_status,String feedback_record, int note_type) {
        this.id = id;
        this.group_id = group_id;
        this.msg = msg;
        this.oriMsg = oriMsg;
        this.owner = owner;
        this.receiver = receiver;
        this.received_member = received_member;
        this.time = time;
        this.status = status;
        this.read_count = read_count;
        this.msg_type = msg_type;
        this.duedate = duedate;
        this.tr_id = tr_id;
        this.tr_time = tr_time;
        this.hash_type = hash_type;
        this.hash_id = hash_id;
        this.read_member = read_member;
        this.hash_content_key = hash_content_key;
        this.edit = edit;
        this.from_device = from_device;
        this.send_time = send_time;
        this.server_time = server_time;
        this.global_id = global_id;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.burn_time = burn_time;
        this.from_uuid = from_uuid;
        this.play_status = play_status;
        this.feedback_record = feedback_record;
        this.note_type = note_type;
    }

    /**
     * Reads in exactly writeToParcel's order and types; for example, read_member is the string
     * after hash_id, and moving a field on either side shifts every later field.
     */
    private BroadcastMessage(Parcel in) {
        this.id = in.readLong();
        this.status = in.readInt();
        this.read_count = in.readInt();
        this.owner = in.readString();
        this.receiver = in.readString();
        this.received_member = in.readString();
        this.msg = in.readString();
        this.oriMsg = in.readString();
        this.group_id = in.readLong();
        this.time = in.readLong();
        this.msg_type = in.readInt();
        this.duedate = in.readLong();
        this.tr_id = in.readLong();
        this.tr_time = in.readLong();
        this.hash_type = in.readInt();
        this.hash_id = in.readLong();
        this.read_member = in.readString();
        this.hash_content_key = in.readString();
        this.edit = in.readInt();
        this.from_device = in.readInt();
        this.send_time = in.readLong();
        this.server_time = in.readLong();
        this.global_id = in.readLong();
        this.read_to_delete_millisecond = in.readLong();
        this.burn_time = in.readLong();
        this.from_uuid = in.readString();
        this.play_status = in.readInt();
        this.feedback_record = in.readString();
        this.note_type = in.readInt();
    }

    public static final Creator<BroadcastMessage> CREATOR = new Creator<BroadcastMessage>() {
        @Override
        public BroadcastMessage createFromParcel(Parcel in) {
            return new BroadcastMessage(in);
        }

        @Override
        public BroadcastMessage[] newArray(int size) {
            return new BroadcastMessage[size];
        }
    };

    @Override
    public long getId() {
        return id;
    }

    /**
     * Takes an int and widens it into the long id, so ids above Integer.MAX_VALUE cannot be set
     * through this method.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReadCount() {
        return read_count;
    }

    public void setReadCount(int read_count) {
        this.read_count = read_count;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String getOwnerName() {
        return owner_name;
    }

    public void setOwnerName(String owner_name) {
        this.owner_name = owner_name;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public String getOriMsg(){
        return oriMsg;
    }

    /**
     * Sets oriMsg too, so after this call getOriMsg and getMsg return the same text.
     */
    public void setMsg(String msg) {
        this.msg = msg;
        this.oriMsg = msg;
    }

    public long getGroupId() {
        return group_id;
    }

    /**
     * The int parameter is widened into the long group_id.
     */
    public void setGroupId(int group_id) {
        this.group_id = group_id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMsgType() {
        return msg_type;
    }

    public void setMsgType(int msg_type) {
        this.msg_type = msg_type;
    }

    public long getDuedate() {
        return duedate;
    }

    public void setDuedate(long duedate) {
        this.duedate = duedate;
    }

    public long getTrTime() {
        return tr_time;
    }

    public void setTrTime(long tr_time) {
        this.tr_time = tr_time;
    }

    public long getTrId() {
        return tr_id;
    }

    public void setTrId(long tr_id) {
        this.tr_id = tr_id;
    }

    public int getHashType() {
        return hash_type;
    }

    public void setHashType(int hash_type) {
        this.hash_type = hash_type;
    }

    public Long getHashId() {
        return hash_id;
    }

    public void setHashId(Long hash_id) {
        this.hash_id = hash_id;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceivedMember() {
        return received_member;
    }

    public void setReceivedMember(String received_member) {
        this.received_member = received_member;
    }

    public String getReadMember() {
        return read_member;
    }

    public void setReadMember(String read_member) {
        this.read_member = read_member;
    }

    public int getEdit() {
        return edit;
    }

    public void setEdit(int edit) {
        this.edit = edit;
    }

    public String getHashContentKey() {
        return hash_content_key;
    }

    public void setHashContentKey(String hash_content_key) {
        this.hash_content_key = hash_content_key;
    }

    public int getFromDevice() {
        return from_device;
    }

    public void setFromDevice(int from_device) {
        this.from_device = from_device;
    }

    public long getSendTime() {
        return send_time;
    }

    public void setSendTime(long send_time) {
        this.send_time = send_time;
    }

    /**
     * Implements the BaseMessageBean contract together with getId, getOwner, getOwnerName and
     * getMsg.
     */
    @Override
    public long getServerTime() {
        return server_time;
    }

    public void setServerTime(long server_time) {
        this.server_time = server_time;
    }

    public long getGlobalId() {
        return global_id;
    }

    public void setGlobalId(long global_id) {
        this.global_id = global_id;
    }

    public void setRead_to_delete_millisecond(long read_to_delete_millisecond) {
        this.read_to_delete_millisecond = read_to_delete_millisecond;
    }

    public long getRead_to_delete_millisecond() {
        return read_to_delete_millisecond;
    }

    public void setBurn_time(long burn_time) {
        this.burn_time = burn_time;
    }

    public long getBurn_time() {
        return burn_time;
    }


    public void setFrom_uuid(String from_uuid) {
        this.from_uuid = from_uuid;
    }

    public String getFrom_uuid() {
        return from_uuid;
    }

    public int getPlay_status() {
        return play_status;
    }

    public void setPlay_status(int play_status) {
        this.play_status = play_status;
    }

    public String getFeedbackRecord() {
        return feedback_record;
    }

    public void setFeedbackRecord(String feedback_record) {
        this.feedback_record = feedback_record;
    }

    /**
     * True for any non-zero countdown, including a negative one.
     */
    public boolean isReadToDeleteMsg() {
        return read_to_delete_millisecond != 0;
    }


    public int getNoteType() {
        return note_type;
    }

    public void setNoteType(int note_type) {
        this.note_type = note_type;
    }




    /**
     * Returns an empty string for messages that are not read-to-delete; otherwise it returns the
     * formatted remaining time.
     */
    public String getReadToDeleteCountString(long currentTime) {
        String readToDeleteCountString = "";
        if(isReadToDeleteMsg()) {
            // Example: a 30000 countdown with burn_time 0 is formatted as is.
            long timeTillDelete = read_to_delete_millisecond;
            if (getBurn_time()>0) {
                // Example: burn_time 10500 at currentTime 10000 leaves 500.
                timeTillDelete = getBurn_time() - currentTime;
            }
            // Once burn_time has passed, e.g. currentTime 11000 against 10500 gives -500, the
            // value is clamped to 0 so the formatter never sees a negative.
            if(timeTillDelete < 0) {
                timeTillDelete = 0;
            }
            // Tools.convertReadToDeleteTime turns the millisecond count into the returned string.
            readToDeleteCountString = Tools.convertReadToDeleteTime(timeTillDelete);
        }
        return readToDeleteCountString;
    }

    /**
     * No file descriptors are written, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel layout; owner_name and progress are skipped, and flags is
     * ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(status);
        dest.writeInt(read_count);
        dest.writeString(owner);
        dest.writeString(receiver);
        dest.writeString(received_member);
        dest.writeString(msg);
        dest.writeString(oriMsg);
        dest.writeLong(group_id);
        dest.writeLong(time);
        dest.writeInt(msg_type);
        dest.writeLong(duedate);
        dest.writeLong(tr_id);
        dest.writeLong(tr_time);
        dest.writeInt(hash_type);
        // writeLong unboxes hash_id, so parceling a message whose hash_id is null throws
        // NullPointerException.
        dest.writeLong(hash_id);
        dest.writeString(read_member);
        dest.writeString(hash_content_key);
        dest.writeInt(edit);
        dest.writeInt(from_device);
        dest.writeLong(send_time);
        dest.writeLong(server_time);
        dest.writeLong(global_id);
        dest.writeLong(read_to_delete_millisecond);
        dest.writeLong(burn_time);
        dest.writeString(from_uuid);
        dest.writeInt(play_status);
        dest.writeString(feedback_record);
        dest.writeInt(note_type);
    }
}
