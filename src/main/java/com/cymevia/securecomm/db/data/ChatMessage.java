/*
 * Holds one chat message as the data layer stores it, extending BaseMessageBean and overriding the
 * id, owner, owner name, text and server time getters it inherits. It implements Parcelable:
 * writeToParcel writes the fields in a fixed order, and the private Parcel constructor reads them
 * back in that same order, with CREATOR linking the two for Android. A full constructor fills
 * every stored field and a short one sets only text and type. getReadToDeleteCountString turns the
 * read-to-delete timing into display text through Tools.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui2.view.util.Tools;

public class ChatMessage extends BaseMessageBean implements Parcelable, Comparable<ChatMessage> {
	
	private long id;
	private int status;
	private int read_count;
	private String owner;
	private String msg;
	/**
	 * A second copy of the text. setMsg writes both msg and oriMsg, while the constructors and the
	 * Parcel path can set the two to different values.
	 */
	private String oriMsg;
	private long chat_room_id;
	private long time;
	private int msg_type;
	private long duedate;
	private long tr_id;
	private long tr_time;
	private int hash_type;
	private String hash_content_key;
	private long hash_id;
	private int edit;
	private int from_device;
	private long send_time;
	//聊天室裡的名字
	private String owner_name = "";
	private long server_time;
	private long global_id;
	private long read_to_delete_millisecond;
	private long burn_time;
	private String from_uuid;
	private int play_status;
	private String feedback_record;
	private int note_type;
	private String date;
	private int needCheckedKeyword;
	/**
	 * Set only by setProgress and not written to the Parcel, so a rebuilt copy has 0.
	 */
	private int progress;

	/**
	 * The arguments come in a different order from the field declarations, with chat_room_id
	 * second and msg before owner, so callers must follow this signature rather than the field
	 * list. owner_name and progress keep their defaults.
	 */
	public ChatMessage(long id, long chat_room_id, String msg, String oriMsg, String owner, long time, int status, int read_count,
					   int msg_type, long duedate, long tr_id, long tr_time,
					   int hash_type, String hash_content_key, long hash_id, int edit, int from_device, long send_time,
					   long server_time, long global_id, long read_to_delete_millisecond, long burn_time, String from_uuid,
					   int play_status, String feedback_record, int note_type, String date, int needCheckedKeyword) {
		super();
		this.id = id;
		this.chat_room_id = chat_room_id;
		this.msg = msg;
		this.oriMsg = oriMsg;
		this.owner = owner;
		this.time = time;
		this.status = status;
		this.read_count = read_count;
		this.msg_type = msg_type;
		this.duedate = duedate;
		this.tr_id = tr_id;
		this.tr_time = tr_time;
		this.hash_type = hash_type;
		this.hash_content_key = hash_content_key;
		this.hash_id = hash_id;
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
		this.date = date;
		this.needCheckedKeyword = needCheckedKeyword;
	}

	/**
	 * Reads exactly the 28 values that writeToParcel writes, with the same types in the same
	 * order. A read out of step shifts every later field, so a new field must be added at the same
	 * position in both methods.
	 */
	private ChatMessage(Parcel parcel) {
		super();
		id = parcel.readLong();
		status = parcel.readInt();
		read_count = parcel.readInt();
		owner = parcel.readString();
		msg = parcel.readString();
		oriMsg = parcel.readString();
		chat_room_id = parcel.readLong();
		time = parcel.readLong();
		msg_type = parcel.readInt();
		duedate = parcel.readLong();
		tr_id = parcel.readLong();
		tr_time = parcel.readLong();
		hash_type = parcel.readInt();
		hash_content_key = parcel.readString();
		hash_id = parcel.readLong();
		edit = parcel.readInt();
		from_device = parcel.readInt();
		send_time = parcel.readLong();
		server_time = parcel.readLong();
		global_id = parcel.readLong();
		read_to_delete_millisecond = parcel.readLong();
		burn_time = parcel.readLong();
		from_uuid = parcel.readString();
		play_status = parcel.readInt();
		feedback_record = parcel.readString();
		note_type = parcel.readInt();
		date = parcel.readString();
		needCheckedKeyword = parcel.readInt();
	}

	/**
	 * Sets only the text and type. oriMsg stays null rather than copying msg, and every number is
	 * 0, which makes isReadToDeleteMsg false.
	 */
	public ChatMessage(String msg, int msg_type) {
		this.msg = msg;
		this.msg_type = msg_type;
	}

	/**
	 * Android rebuilds parcelled messages through this static field: createFromParcel hands the
	 * Parcel to the private constructor, and newArray supplies typed arrays.
	 */
	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public String toString() {
		return "ChatMessage{" +
				"id=" + id +
				", status=" + status +
				", read_count=" + read_count +
				", owner='" + owner + '\'' +
				", msg='" + msg + '\'' +
				", oriMsg='" + oriMsg + '\'' +
				", chat_room_id=" + chat_room_id +
				", time=" + time +
				", msg_type=" + msg_type +
				", duedate=" + duedate +
				", tr_time=" + tr_time +
				", tr_id=" + tr_id +
				", hash_type=" + hash_type +
				", hash_content_key='" + hash_content_key + '\'' +
				", hash_id=" + hash_id +
				", edit=" + edit +
				", from_device=" + from_device +
				", send_time=" + send_time +
				", owner_name='" + owner_name + '\'' +
				", server_time=" + server_time +
				", global_id=" + global_id +
				", read_to_delete_millisecond=" + read_to_delete_millisecond +
				", burn_time=" + burn_time +
				", from_uuid='" + from_uuid + '\'' +
				", play_status=" + play_status +
				", feedback_record='" + feedback_record + '\'' +
				", note_type=" + note_type +
				", progress=" + progress +
				", date='" + date + '\'' +
				", needCheckedKeyword=" + needCheckedKeyword +
				'}';
	}

	public int getNeedCheckedKeyword() {
		return needCheckedKeyword;
	}

	public void setNeedCheckedKeyword(int needCheckedKeyword) {
		this.needCheckedKeyword = needCheckedKeyword;
	}

	@Override
	public long getId() {
		return id;
	}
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
	public String getOriMsg() {
		return oriMsg;
	}
	/**
	 * Writes the same text to oriMsg as well, so after this call getOriMsg no longer returns an
	 * earlier original.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
		this.oriMsg = msg;
	}
	public long getChatRoomId() {
		return chat_room_id;
	}
	public void setChatRoomId(int chat_room_id) {
		this.chat_room_id = chat_room_id;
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

	public String getHashContentKey() {
		return hash_content_key;
	}

	public void setHashContentKey(String hash_content_key) {
		this.hash_content_key = hash_content_key;
	}

	public long getHashID() {
		return hash_id;
	}

	public void setHashID(long hash_id) {
		this.hash_id = hash_id;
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

	public int getEdit() {
		return edit;
	}
	public void setEdit(int edit) {
		this.edit = edit;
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

	public long getRead_to_delete_millisecond() {
		return read_to_delete_millisecond;
	}

	public void setRead_to_delete_millisecond(long read_to_delete_millisecond) {
		this.read_to_delete_millisecond = read_to_delete_millisecond;
	}

	public long getBurn_time() {
		return burn_time;
	}

	public void setBurn_time(long burn_time) {
		this.burn_time = burn_time;
	}

	public String getFrom_uuid() {
		return from_uuid;
	}

	public void setFrom_uuid(String from_uuid) {
		this.from_uuid = from_uuid;
	}

	public int getPlay_status() {
		return play_status;
	}
	public void setPlay_status(int play_status) {
		this.play_status = play_status;
	}

	public String getFeedbackRecord() { return this.feedback_record; }
	public void setFeedbackRecord(String record) {
		this.feedback_record = record;
	}
	/**
	 * Any nonzero read_to_delete_millisecond, including a negative one, marks the message as
	 * read-to-delete.
	 */
	public boolean isReadToDeleteMsg() { return read_to_delete_millisecond != 0; }

    public int getNoteType() {
        return note_type;
    }

    public void setNoteType(int note_type) {
        this.note_type = note_type;
    }

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns the empty string unless the message is read-to-delete. When burn_time is positive,
	 * the remaining time is burn_time minus serverTime, so burn_time 10000 and serverTime 7000
	 * give 3000. When burn_time is 0 or less, the full read_to_delete_millisecond value is used
	 * instead. The chosen value goes to Tools.convertReadToDeleteTime for formatting.
	 */
	public String getReadToDeleteCountString(long serverTime) {
		String countStype = "";
		if(isReadToDeleteMsg()) {
			long countTime = (getBurn_time() > 0 ? (getBurn_time() - serverTime) : getRead_to_delete_millisecond());
			// A burn time already passed, such as 7000 against serverTime 9000, gives -2000 and is
			// clamped to 0.
			countTime = countTime < 0 ? 0 : countTime;
			countStype = Tools.convertReadToDeleteTime(countTime);
		}
		return countStype;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(id);
		parcel.writeInt(status);
		parcel.writeInt(read_count);
		parcel.writeString(owner);
		parcel.writeString(msg);
		parcel.writeString(oriMsg);
		parcel.writeLong(chat_room_id);
		parcel.writeLong(time);
		parcel.writeInt(msg_type);
		parcel.writeLong(duedate);
		parcel.writeLong(tr_id);
		parcel.writeLong(tr_time);
		parcel.writeInt(hash_type);
		parcel.writeString(hash_content_key);
		parcel.writeLong(hash_id);
		parcel.writeInt(edit);
		parcel.writeInt(from_device);
		parcel.writeLong(send_time);
		parcel.writeLong(server_time);
		parcel.writeLong(global_id);
		parcel.writeLong(read_to_delete_millisecond);
		parcel.writeLong(burn_time);
		parcel.writeString(from_uuid);
		parcel.writeInt(play_status);
		parcel.writeString(feedback_record);
		parcel.writeInt(note_type);
		parcel.writeString(date);
		parcel.writeInt(needCheckedKeyword);
	}

	@Override
	public int compareTo(ChatMessage chatMessage) {
		return 0;
	}
}
