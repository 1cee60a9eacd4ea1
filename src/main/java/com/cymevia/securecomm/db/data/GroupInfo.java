/*
 * Holds one group chat's stored settings and display state as a mutable bean and carries it
 * between Android components as a Parcelable. A few getters work out their result instead of
 * returning the field. The burn-after-reading deadline drops to 0 when the switch is off, and the
 * send due date falls back to a fixed value when it is too small. The title, introduction and
 * anonymous type are parsed from group_name when it holds a JSON object. The Parcel constructor
 * and writeToParcel must keep one shared field order, and tag and unreadCount live only in memory,
 * never crossing a Parcel.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * getLastUpdateTime must return Long to satisfy IChatRoomSortable, so it boxes its primitive
 * field; getFavorite is the interface's other method.
 */
public class GroupInfo implements Parcelable, IChatRoomSortable {

    private long id;
    private String member_list;
    /**
     * Either plain text or a JSON object string; getTitle, isAnonymousGroup, getType and
     * getIntroduction all parse it, while getGroupName returns it raw.
     */
    private String group_name;
    private long last_update_time;
    private String input_text;
    private long last_msg_id;
    private boolean favorite;
    private long last_announce_id;
    private boolean mute;
    private String inviter;
    private int status;
    /**
     * Both keys start as empty strings, but the full constructor overwrites them with its
     * arguments, null included; the four-argument constructor overwrites only photo_key, leaving
     * background_key empty.
     */
    private String photo_key = "";
    private String background_key = "";
    private long hash_id;
    private boolean no_read;
    private long receive_invite_time;
    private long sub_topic_time;
    private int new_invite;
    private boolean check_instant_message; // 是否需要確認 instant message
    private long msg_delete_millisecond;
    private long confirm_date;
    private boolean has_fail; // 是否有訊息發送失敗
    private long read_to_delete_millisecond; // 多長時間後刪除訊息
    private boolean burn_msg_switch; // 阅后即焚 开关
    private long send_due_date;
    private String background_file_name;
    private String search_tag;
    /**
     * Keeps this empty-string default only when built by the four-argument constructor; the full
     * constructor and the Parcel constructor replace it.
     */
    private String qr_code_token = "";

    private long keep_mute_millisecond;
    private String bot_ids;
    private boolean private_message_permission;
    private int adminLevel;
    private boolean illegal_alert;
    private long chatroom_function_control;
    private long memberModifyTime; // 成员变化时间
    private int memberCount; // 群成员数量
    private int relation;

    /**
     * Held only in memory: it is neither parceled nor printed by toString, so a copy rebuilt from
     * a Parcel has a null tag.
     */
    private Object tag; // 自定义tag
    /**
     * Not parceled either, so a rebuilt copy reads 0 until setUnreadCount is called; unlike tag,
     * toString does print it.
     */
    private int unreadCount = 0;

    /**
     * Takes every persisted field as an argument except has_fail, forced to false, and search_tag,
     * forced to an empty string; tag and unreadCount keep their defaults.
     */
    public GroupInfo(long id, String inviter, String member_list, String group_name, long last_update_time, String input_text, long last_msg_id, boolean favorite, long last_announce_id, boolean mute, int status, String photo_key, long hash_id, boolean no_read, long receive_invite_time, long sub_topic_time, int new_invite, boolean check_instant_message, long msg_delete_millisecond, long confirm_date, long read_to_delete_millisecond, boolean burn_msg_switch, long send_due_date, String background_file_name, String qr_code_token, long keep_mute_millisecond, String bot_ids, boolean private_message_permission, int adminLevel, boolean illegal_alert, String background_key, long chatroom_function_control, long memberModifyTime, int memberCount, int relation) {
        this.id = id;
        this.inviter = inviter;
        this.member_list = member_list;
        this.group_name = group_name;
        this.last_update_time = last_update_time;
        this.input_text = input_text;
        this.last_msg_id = last_msg_id;
        this.favorite = favorite;
        this.last_announce_id = last_announce_id;
        this.mute = mute;
        this.status = status;
        this.photo_key = photo_key;
        this.hash_id = hash_id;
        this.no_read = no_read;
        this.receive_invite_time = receive_invite_time;
        this.sub_topic_time = sub_topic_time;
        this.new_invite = new_invite;
        this.check_instant_message = check_instant_message;
        this.msg_delete_millisecond = msg_delete_millisecond;
        this.confirm_date = confirm_date;
        this.has_fail = false;
        this.read_to_delete_millisecond = read_to_delete_millisecond;
        this.burn_msg_switch = burn_msg_switch;
        this.send_due_date = send_due_date;
        this.background_file_name = background_file_name;
        this.qr_code_token = qr_code_token;
        this.keep_mute_millisecond = keep_mute_millisecond;
        this.bot_ids = bot_ids;
        this.private_message_permission = private_message_permission;
        this.adminLevel = adminLevel;
        this.illegal_alert = illegal_alert;
        this.search_tag= "";
        this.background_key = background_key;
        this.chatroom_function_control = chatroom_function_control;
        this.memberModifyTime = memberModifyTime;
        this.memberCount = memberCount;
        this.relation = relation;
    }

    /**
     * Sets only id, name, photo key and member count; every other field keeps its Java default of
     * 0, false or null, except background_key and qr_code_token, which keep their empty-string
     * initialisers, and search_tag, set to empty.
     */
    public GroupInfo(long id, String group_name, String photo_key, int memberCount) {
        this.id = id;
        this.group_name = group_name;
        this.photo_key = photo_key;
        this.has_fail = false;
        this.search_tag = "";
        this.memberCount = memberCount;
    }

    public long getConfirmDate() { return confirm_date; }

    public void setConfirmDate(long confirm_date) { this.confirm_date = confirm_date; }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastAnnounceId() {
        return last_announce_id;
    }

    public void setLastAnnounceId(long last_announce_id) {
        this.last_announce_id = last_announce_id;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Satisfies IChatRoomSortable alongside getLastUpdateTime.
     */
    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getMemberList() {
        return member_list;
    }

    public void setMemberList(String member_list) {
        this.member_list = member_list;
    }

    public String getGroupName() {
        return group_name;
    }

    public void setGroupName(String group_name) {
        this.group_name = group_name;
    }

    public String getPhotoKey() {
        return photo_key;
    }

    public void setPhotoKey(String photo_key) {
        this.photo_key = photo_key;
    }

    public String getBackgroundKey() {
        return background_key;
    }

    public void setBackgroundKey(String background_key) {
        this.background_key = background_key;
    }

    /**
     * Boxes the primitive field on each call, so the result is never null.
     */
    public Long getId() {
        return id;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws a
     * NullPointerException; the same holds for setLastUpdateTime and setLastMsgId.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Satisfies IChatRoomSortable; boxed from the primitive field, so never null.
     */
    public Long getLastUpdateTime() {
        return last_update_time;
    }

    public void setLastUpdateTime(Long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public String getInputText() {
        return input_text;
    }

    public void setInputText(String input_text) {
        this.input_text = input_text;
    }

    /**
     * Also boxed from a primitive, so never null; when no message id was ever set it returns 0.
     */
    public Long getLastMsgId() {
        return last_msg_id;
    }

    public void setLastMsgId(Long last_msg_id) {
        this.last_msg_id = last_msg_id;
    }

    public long getHashId() {
        return hash_id;
    }

    public void setHashId(long hash_id) {
        this.hash_id = hash_id;
    }

    public boolean noRead() {
        return no_read;
    }

    public void setNoRead(boolean no_read) {
        this.no_read = no_read;
    }

    public long getReceiveInviteTime() {
        return receive_invite_time;
    }

    public void setReceiveInviteTime(long receive_invite_time) {
        this.receive_invite_time = receive_invite_time;
    }

    public long getSubTopicTime() {
        return sub_topic_time;
    }

    public void setSubTopicTime(long sub_topic_time) {
        this.sub_topic_time = sub_topic_time;
    }

    public int getNewInvite() {
        return new_invite;
    }

    public void setNewInvite(int new_invite) {
        this.new_invite = new_invite;
    }

    public boolean checkInstantMessage() {
        return check_instant_message;
    }

    /**
     * Both constructors start has_fail at false, so it becomes true only through this setter or
     * when read back from a Parcel that carried true.
     */
    public void setFail(boolean has_fail) {
        this.has_fail = has_fail;
    }

    public boolean getFail() {
        return has_fail;
    }

    public void setCheckInstantMessage(boolean check_instant_message) {
        this.check_instant_message = check_instant_message;
    }

    public void setMsgDeleteMillisecond(long msg_delete_millisecond) {
        this.msg_delete_millisecond = msg_delete_millisecond;
    }

    public long getMsgDeleteMillisecond() {
        return this.msg_delete_millisecond;
    }

    // 已開啟 阅后即焚 開關時，期限是 read_to_delete_millisecond
    // 未開啟 阅后即焚 開關時，期限是0
    public long getRead_to_delete_millisecond() {
        return this.burn_msg_switch ? this.read_to_delete_millisecond : 0;
    }

    public void setRead_to_delete_millisecond(long read_to_delete_millisecond) {
        this.read_to_delete_millisecond = read_to_delete_millisecond;
    }

    // 不管是否開啟 阅后即焚 開關，都回傳對應設定的期限
    public long getRead_to_delete_setting() {
        // Example: with the switch off and a setting of 60000, this returns 60000 while
        // getRead_to_delete_millisecond returns 0.
        return this.read_to_delete_millisecond;
    }

    public String getBackgroundFileName() {
        return background_file_name;
    }

    public void setBackgroundFileName(String background_file_name) {
        this.background_file_name = background_file_name;
    }

    public boolean getBurn_msg_switch() {
        return this.burn_msg_switch;
    }

    /**
     * Toggling the switch leaves read_to_delete_millisecond untouched, so turning it back on
     * restores the earlier deadline through getRead_to_delete_millisecond.
     */
    public void setBurn_msg_switch(boolean burn_msg_switch) {
        this.burn_msg_switch = burn_msg_switch;
    }

    // values below 300000 ms fall back to a fixed default due date
    public long getSendDueDate() {
        // Example: a stored 0 or 299999 returns 1261440000000L, while 300000 or more comes back
        // unchanged; the field itself is not altered, so writeToParcel and toString still see the
        // raw value.
        if (this.send_due_date < 300000L) {
            return 1261440000000L;
        }
        return this.send_due_date;
    }

    /**
     * Stores the raw value with no check; the fallback applies only when reading through
     * getSendDueDate.
     */
    public void setSendDueDate(long send_due_date) {
        this.send_due_date = send_due_date;
    }

    public String getSearchTag() {
        return search_tag;
    }

    public void setSearchTag(String search_tag) {
        this.search_tag = search_tag;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public long getMemberModifyTime() {
        return memberModifyTime;
    }

    public void setMemberModifyTime(long memberModifyTime) {
        this.memberModifyTime = memberModifyTime;
    }

    /**
     * Starts from the raw name and replaces it only when the name parses as a JSON object with a
     * title: {"title":"Team A"} yields Team A, {"introduction":"x"} yields the raw JSON text, and
     * a plain Team A comes back unchanged.
     */
    public String getTitle() {
        String title = group_name;
        try {
            JSONObject jsonObject = new JSONObject(group_name);
            // isNull is true for a missing key and for an explicit JSON null alike, so either
            // keeps the raw name.
            if (!jsonObject.isNull("title")) {
                title = jsonObject.getString("title");
            }
        }catch(Exception e) {
            // Any parse failure, such as a plain-text name, ends here with the raw name; title
            // never changed before the exception, so the reassignment keeps the same value.
            title = group_name;
        }
        return title;
    }

    /**
     * An anonymous group keeps its name as a JSON object (title, introduction, ...); an ordinary
     * group's name is plain text.
     */
    public boolean isAnonymousGroup() {
        try {
            // Only whether parsing succeeds matters and the object is discarded, so {} counts as
            // anonymous, while a name that is a JSON array or a bare number fails the object
            // constructor and counts as ordinary.
            new JSONObject(group_name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 1 for an anonymous group, 0 for an ordinary one.
     */
    public int getType() {
        // Reparses group_name on every call rather than caching the result.
        return isAnonymousGroup() ? 1 : 0;
    }

    /**
     * The "introduction" of an anonymous group's JSON name; null for an ordinary group or a name
     * without one.
     */
    public String getIntroduction() {
        try {
            JSONObject jsonObject = new JSONObject(group_name);
            // isNull covers a missing key and JSON null alike, returning null in both cases
            // instead of letting getString throw.
            return jsonObject.isNull("introduction") ? null : jsonObject.getString("introduction");
        } catch (Exception e) {
            // A plain-text name fails to parse and ends here.
            return null;
        }
    }

    public String getQRCodeToken() {
        return this.qr_code_token;
    }

    public void setQRCodeToken(String qr_code_token) {
        this.qr_code_token = qr_code_token;
    }

    public long getKeepMuteMillisecond() {
        return this.keep_mute_millisecond;
    }

    public void setKeepMuteMillisecond(long keep_mute_millisecond) {
        this.keep_mute_millisecond = keep_mute_millisecond;
    }

    public String getBotIds() {
        return this.bot_ids;
    }

    public void setBotIds(String bot_ids) {
        this.bot_ids = bot_ids;
    }

    public boolean isPrivateMessagePermission() {
        return this.private_message_permission;
    }

    public void setPrivateMessagePermission(boolean private_message_permission) {
        this.private_message_permission = private_message_permission;
    }

    public int getAdminLevel() {
        return this.adminLevel;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public boolean isIllegalAlert() {
        return this.illegal_alert;
    }

    public void setIllegalAlert(boolean illegal_alert) {
        this.illegal_alert = illegal_alert;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
    public long getChatroomFunctionControl() {
        return this.chatroom_function_control;
    }

    public void setChatroomFunctionControl(long chatroom_function_control) {
        this.chatroom_function_control = chatroom_function_control;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public  Object getTag() {
        return tag;
    }

    public  void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Lists every field except tag using raw stored values, so send_due_date and
        // read_to_delete_millisecond appear without the adjustments their getters apply.
        return "GroupInfo{" +
                "id=" + id +
                ", member_list='" + member_list + '\'' +
                ", group_name='" + group_name + '\'' +
                ", last_update_time=" + last_update_time +
                ", input_text='" + input_text + '\'' +
                ", last_msg_id=" + last_msg_id +
                ", favorite=" + favorite +
                ", last_announce_id=" + last_announce_id +
                ", mute=" + mute +
                ", inviter='" + inviter + '\'' +
                ", status=" + status +
                ", photo_key='" + photo_key + '\'' +
                ", hash_id=" + hash_id +
                ", no_read=" + no_read +
                ", receive_invite_time=" + receive_invite_time +
                ", sub_topic_time=" + sub_topic_time +
                ", new_invite=" + new_invite +
                ", check_instant_message=" + check_instant_message +
                ", msg_delete_millisecond=" + msg_delete_millisecond +
                ", confirm_date=" + confirm_date +
                ", has_fail=" + has_fail +
                ", read_to_delete_millisecond=" + read_to_delete_millisecond +
                ", burn_msg_switch=" + burn_msg_switch +
                ", send_due_date=" + send_due_date +
                ", background_file_name='" + background_file_name + '\'' +
                ", search_tag='" + search_tag + '\'' +
                ", qr_code_token='" + qr_code_token + '\'' +
                ", keep_mute_millisecond=" + keep_mute_millisecond +
                ", bot_ids='" + bot_ids + '\'' +
                ", private_message_permission=" + private_message_permission +
                ", adminLevel=" + adminLevel +
                ", illegal_alert=" + illegal_alert +
                ", background_key='" + background_key + '\'' +
                ", chatroom_function_control=" + chatroom_function_control +
                ", memberModifyTime=" + memberModifyTime +
                ", memberCount=" + memberCount +
                ", relation=" + relation +
                ", unreadCount=" + unreadCount +
                '}';
    }

    /*------------------------------------Parcelable-----------------------------------*/
    protected GroupInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a field added, removed or moved in only
        // one of the two shifts every later value onto the wrong one. tag and unreadCount are not
        // read and stay null and 0.
        id = in.readLong();
        member_list = in.readString();
        group_name = in.readString();
        last_update_time = in.readLong();
        input_text = in.readString();
        last_msg_id = in.readLong();
        // Each boolean travels as one byte: writeToParcel stores 1 or 0 and any nonzero byte reads
        // back as true.
        favorite = in.readByte() != 0;
        last_announce_id = in.readLong();
        mute = in.readByte() != 0;
        inviter = in.readString();
        status = in.readInt();
        photo_key = in.readString();
        hash_id = in.readLong();
        no_read = in.readByte() != 0;
        receive_invite_time = in.readLong();
        sub_topic_time = in.readLong();
        new_invite = in.readInt();
        check_instant_message = in.readByte() != 0;
        msg_delete_millisecond = in.readLong();
        confirm_date = in.readLong();
        has_fail = in.readByte() != 0;
        read_to_delete_millisecond = in.readLong();
        burn_msg_switch = in.readByte() != 0;
        send_due_date = in.readLong();
        background_file_name = in.readString();
        search_tag = in.readString();
        qr_code_token = in.readString();
        keep_mute_millisecond = in.readLong();
        bot_ids = in.readString();
        private_message_permission = in.readByte() != 0;
        adminLevel = in.readInt();
        illegal_alert = in.readByte() != 0;
        background_key = in.readString();
        chatroom_function_control = in.readLong();
        memberModifyTime = in.readLong();
        memberCount = in.readInt();
        relation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes raw fields rather than getter results, so a send_due_date below 300000 and a
        // read_to_delete_millisecond hidden by a disabled switch both round-trip unchanged.
        dest.writeLong(id);
        dest.writeString(member_list);
        dest.writeString(group_name);
        dest.writeLong(last_update_time);
        dest.writeString(input_text);
        dest.writeLong(last_msg_id);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(last_announce_id);
        dest.writeByte((byte) (mute ? 1 : 0));
        dest.writeString(inviter);
        dest.writeInt(status);
        dest.writeString(photo_key);
        dest.writeLong(hash_id);
        dest.writeByte((byte) (no_read ? 1 : 0));
        dest.writeLong(receive_invite_time);
        dest.writeLong(sub_topic_time);
        dest.writeInt(new_invite);
        dest.writeByte((byte) (check_instant_message ? 1 : 0));
        dest.writeLong(msg_delete_millisecond);
        dest.writeLong(confirm_date);
        dest.writeByte((byte) (has_fail ? 1 : 0));
        dest.writeLong(read_to_delete_millisecond);
        dest.writeByte((byte) (burn_msg_switch ? 1 : 0));
        dest.writeLong(send_due_date);
        dest.writeString(background_file_name);
        dest.writeString(search_tag);
        dest.writeString(qr_code_token);
        dest.writeLong(keep_mute_millisecond);
        dest.writeString(bot_ids);
        dest.writeByte((byte) (private_message_permission ? 1 : 0));
        dest.writeInt(adminLevel);
        dest.writeByte((byte) (illegal_alert ? 1 : 0));
        dest.writeString(background_key);
        dest.writeLong(chatroom_function_control);
        dest.writeLong(memberModifyTime);
        dest.writeInt(memberCount);
        // relation is last in both write and read order, so a new field appended after it must be
        // added at the same place in both methods.
        dest.writeInt(relation);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android finds this public static CREATOR field to rebuild GroupInfo instances from a Parcel
     * and to allocate typed arrays for parceled lists.
     */
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new GroupInfo[size];
        }
    };
}
