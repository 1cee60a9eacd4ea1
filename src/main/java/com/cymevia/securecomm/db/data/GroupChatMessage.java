/*
 * Stores one group chat message: content and its earlier text, sender and receiver, received and
 * read member strings, timings, hash data, burn-after-reading settings, the feedback record and a
 * date. The public constructor and the Parcel constructor both fill the same set of persisted
 * fields, and writeToParcel writes exactly that set. progress and owner_name are set only through
 * setters and are never parceled. FeedbackMessage parses getMsg as JSON and uses getGroupId as its
 * chat room id. getReadToDeleteCountString combines burn_time or read_to_delete_millisecond with a
 * caller-supplied time to produce display text.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui2.view.util.Tools;

public class GroupChatMessage extends BaseMessageBean implements Parcelable {
	/**
	 * Arguments are matched by position, and the parameter order differs from the parcel order.
	 * For example, read_member is the eighth parameter but is written after hash_id. hash_id is
	 * boxed, so callers may pass null.
	 */
	public GroupChatMessage(long id, long group_id, String msg, String oriMsg, String owner, String receiver, String received_member,
							String read_member, long time, int status, int read_count, int msg_type, long duedate, long tr_id,
							long tr_time, int hash_type, Long hash_id, String hash_content_key, int edit, int from_device, long send_time,
                            long server_time,long global_id,long read_to_delete_millisecond,long burn_time,String from_uuid,int play_status,
                            String feedback_record, int note_type, String date, int needCheckedKeyword) {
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
		this.burn_time=burn_time;
		this.from_uuid=from_uuid;
		this.play_status=play_status;
		this.feedback_record=feedback_record;
		this.note_type=note_type;
		this.date=date;
		this.needCheckedKeyword=needCheckedKeyword;
	}

    /**
     * progress is not set by any constructor. It starts at 0, and a copy rebuilt from a Parcel has
     * 0 again.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
    private int progress;

	@Override
	public String toString() {
		// Unlike the parcel, this includes owner_name and progress, and it prints the full msg
		// text.
		return "GroupChatMessage{" +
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

	private long id;

	/**
	 * Overrides the base class accessor and returns the long id set by the constructors.
	 */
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

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Defaults to "" and is not parceled, so a copy rebuilt from a Parcel has "" even if the
	 * original had a name.
	 */
	private String owner_name = "";

	public String getOwnerName() {
		return owner_name;
	}

	public void setOwnerName(String owner_name) {
		this.owner_name = owner_name;
	}

	public String getMsg() {
		return msg;
	}

	public String getOriMsg(){
		return oriMsg;
	}

	/**
	 * Overwrites oriMsg too, so after this call getOriMsg equals getMsg. Only the constructors can
	 * hold the two apart.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
		this.oriMsg=msg;

	}

	public long getGroupId() {
		return group_id;
	}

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

	public void setHashType(int hashType) {
		this.hash_type = hashType;
	}

	public Long getHashId() {
		return hash_id;
	}

	public void setHashId(Long hashId) {
		this.hash_id = hashId;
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
	
	public void setRead_to_delete_millisecond(long read_to_delete_millisecond){
		this.read_to_delete_millisecond=read_to_delete_millisecond;
	}
	
	public long getRead_to_delete_millisecond(){
		return read_to_delete_millisecond;
	}
	
	public void setBurn_time(long burn_time){
		this.burn_time=burn_time;
	}
	
	public long getBurn_time(){
		return burn_time;
	}
	
	public void setFrom_uuid(String from_uuid){
		this.from_uuid=from_uuid;
	}
	
	public String getFrom_uuid(){
		return from_uuid;
	}
	
	public int getPlay_status(){
		return play_status;
	}
	
	public void setPlay_status(int play_status){
		this.play_status=play_status;
	}
	
	public String getFeedbackRecord() {
		return feedback_record;
	}
	
	public void setFeedbackRecord(String record) {
		this.feedback_record = record;
	}
	
	/**
	 * Any nonzero value, negative included, marks the message as read-to-delete.
	 */
	public boolean isReadToDeleteMsg(){
		return read_to_delete_millisecond!=0;
	}
	
	public int getNoteType(){
		return note_type;
	}
	
	public void setNoteType(int note_type){
		this.note_type=note_type;
	}
	
	/**
	 * 阅后即焚消息返回剩余时间的string，正常消息返回空string
     */
	public String getReadToDeleteCountString(long connectTime){
		String readToDeleteMsg="";
		if(this.isReadToDeleteMsg()){
				long readToDeleteCount=0;
				// When a burn time is set, the remaining time is measured from connectTime. For
				// example, a burn_time of 10000 with a connectTime of 4000 gives 6000. Otherwise
				// the full configured duration is used.
				if(getBurn_time()>0){
					readToDeleteCount = getBurn_time() - connectTime;
				}else{
					readToDeleteCount = getRead_to_delete_millisecond();
				}
				// A burn time already passed goes negative; for example, a connectTime of 12000
				// against 10000 gives -2000, which is clamped to 0 here.
				if(readToDeleteCount<0){
					readToDeleteCount=0;
				}
				// Formatting of the count is left to Tools.convertReadToDeleteTime. Messages that
				// are not read-to-delete skip this and return "".
				readToDeleteMsg = Tools.convertReadToDeleteTime(readToDeleteCount);
		}
		return readToDeleteMsg;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order and types here must mirror the Parcel constructor one for one; a mismatch
		// shifts every later read.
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
		// hash_id is a boxed Long and is unboxed here for writeLong.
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
		dest.writeString(date);
		dest.writeInt(needCheckedKeyword);
	}



    /**
     * Android locates this public static field by its name when unparceling GroupChatMessage.
     */
    public static final Parcelable.Creator<GroupChatMessage> CREATOR = new Parcelable.Creator<GroupChatMessage>() {

        @Override
		public GroupChatMessage[] newArray(int size) {
			return new GroupChatMessage[size];
		}

		@Override
        public GroupChatMessage createFromParcel(Parcel source) {
			return new GroupChatMessage(source);
		}

	};


	/**
	 * Field initializers run before this body, so owner_name is "" and progress is 0. The initial
	 * values of received_member and read_member are replaced by the parcel's strings.
	 */
	private GroupChatMessage(Parcel in) {
		id = in.readLong();
		status = in.readInt();
		read_count = in.readInt();
		owner = in.readString();
		receiver=in.readString();
		received_member=in.readString();
		msg = in.readString();
		oriMsg = in.readString();
		group_id=in.readLong();
		time=in.readLong();
		msg_type=in.readInt();
		duedate=in.readLong();
		tr_id=in.readLong();
		tr_time=in.readLong();
		hash_type=in.readInt();
		// readLong is autoboxed into the Long field.
		hash_id=in.readLong();
		read_member=in.readString();
		hash_content_key=in.readString();
		edit=in.readInt();
		from_device=in.readInt();
		send_time=in.readLong();
		server_time=in.readLong();
		global_id=in.readLong();
		read_to_delete_millisecond=in.readLong();
		burn_time=in.readLong();
		from_uuid=in.readString();
		play_status=in.readInt();
		feedback_record=in.readString();
		note_type=in.readInt();
		date=in.readString();
		needCheckedKeyword=in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	private long group_id;
	/**
	 * These initial values apply only until a constructor runs; both constructors assign these
	 * fields.
	 */
	private String received_member="";
	private String read_member="";
    private String msg;
	private String oriMsg;
	private long time;
	private int msg_type;
	private long duedate;
	private long tr_time;
	private long tr_id;
	private int hash_type;
	private int status;
	private int read_count;
	private String owner;
	private String receiver;
	/**
	 * Boxed, so getHashId can return null when a null was passed to the constructor.
	 */
	private Long hash_id;
	private int edit;//可否编辑
	private String hash_content_key;
	private int from_device;//发送设备
	private long send_time;
	private long server_time;//服务器时间
	private long global_id;
	private long read_to_delete_millisecond;//阅读后即焚
	private long burn_time;//毫秒
	private String from_uuid;
	private int play_status;
	/**
	 * Kept as an opaque string; this class passes it through the constructor, the parcel and the
	 * accessors without parsing it.
	 */
	private String feedback_record;
	private int note_type;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	private String date;//记录消息发送日期


	/**
	 * A plain int flag, carried through the constructor and the parcel; nothing in this class
	 * reads it.
	 */
	private int needCheckedKeyword;
}
