/*
 * Holds the SQLite table and column names for the messaging store as string constants, and builds
 * from them the DDL text that creates each table and its indexes. Every getter only joins
 * constants into a CREATE TABLE IF NOT EXISTS or CREATE INDEX IF NOT EXISTS string and returns it.
 * None of them opens a database or runs SQL, so the caller decides when each statement is
 * executed. The fields never change, so the constants are the only state the methods share. The
 * index statements name columns of tables that the other getters create, so the table statements
 * have to run first.
 */
package com.cymevia.securecomm.db;

/**
 * Every member is static and every constant is a compile-time String literal. Java copies such
 * values into other classes when those classes are compiled, so a changed value reaches them only
 * after they are recompiled too.
 */
public class SecureCommDBSchemaHelper {
    /**
     * Table and column strings for one-to-one messages, read by getCreateMessageTable and by
     * several index statements in getSetIndexSQL. Constant names and their strings differ in
     * places (the global id constant holds msg_id), so raw SQL must use the string.
     */
    public static final String MESSAGE_TABLE_NAME = "message";
    public static final String MESSAGE_GLOBAL_ID = "msg_id";
    public static final String MESSAGE_STATUS = "status";
    public static final String MESSAGE_READ_COUNT = "read_count";
    public static final String MESSAGE_OWNER = "owner";
    public static final String MESSAGE_RECEIVER = "receiver";
    public static final String MESSAGE_MSG = "msg";
    public static final String MESSAGE_CHAT_ROOM_ID = "chat_room_id";
    public static final String MESSAGE_TIME = "time";
    public static final String MESSAGE_TYPE = "msg_type";
    public static final String MESSAGE_SHOW = "show";
    public static final String MESSAGE_TR_ID = "tr_id";
    public static final String MESSAGE_TR_TIME = "tr_time";
    public static final String MESSAGE_SEND_TIME = "send_time";
    public static final String MESSAGE_DUEDATE = "duedate";
    public static final String MESSAGE_HASH_TYPE = "hash_type";
    public static final String MESSAGE_HASH_ID = "hash_id";
    public static final String MESSAGE_HASH_CONTENT_KEY = "hash_content_key";
    public static final String MESSAGE_DATE = "date";
    public static final String MESSAGE_EDIT = "edit";
    public static final String MESSAGE_FROM = "from_device";
    public static final String MESSAGE_READ_TO_DELETE_MILLISEC = "read_to_delete_millisecond";
    public static final String MESSAGE_BURN_TIME = "burn_time";
    public static final String MESSAGE_SERVER_TIME = "server_time";
    public static final String MESSAGE_PLAY_STATUS = "play_status";
    public static final String MESSAGE_FROM_UUID = "from_uuid";
    public static final String MESSAGE_NOTE_TYPE = "note_type";
    public static final String MESSAGE_FEEDBACK_RECORD = "feedback_record";
    public static final String MESSAGE_NEED_CHECKED_KEYWORD = "need_checked_keyword";

    /**
     * Chat room table; its key column is COMMON_ID rather than a table-specific constant.
     */
    public static final String CHATROOM_TABLE_NAME = "chatroom";
    /**
     * Shared key column name used by most create getters, including message, chatroom, contact,
     * group_info, no_disturb and the AUTOINCREMENT tables. Changing it changes the key column in
     * newly created databases only, because CREATE TABLE IF NOT EXISTS leaves any table that
     * already exists untouched.
     */
    public static final String COMMON_ID = "id";
    public static final String CHATROOM_LAST_UPDATE_TIME = "last_update_time";
    public static final String CHATROOM_INPUT_TEXT = "input_text";
    public static final String CHATROOM_LAST_MESSAGE_ID = "last_msg_id";
    public static final String CHATROOM_CONTACT_ID = "contact_id";
    public static final String CHATROOM_TYPE = "type";
    public static final String CHATROOM_BACKGROUND_FILE_NAME = "background_file_name";

    public static final String CHATROOM_OWNER_TABLE_NAME = "chatroom_owner";

    /**
     * Broadcast message columns reuse the group message strings. The tag id constant holds
     * group_id, and that is the column the broadcast DDL declares NOT NULL.
     */
    public static final String BROADCAST_MESSAGE_TABLE_NAME = "BroadcastMessage";
    public static final String BROADCAST_MESSAGE_GLOBAL_ID = "msg_id";
    public static final String BROADCAST_MESSAGE_STATUS = "status";
    public static final String BROADCAST_MESSAGE_READ_COUNT = "read_count";
    public static final String BROADCAST_MESSAGE_OWNER = "owner";
    public static final String BROADCAST_MESSAGE_RECEIVER = "receiver";
    public static final String BROADCAST_MESSAGE_RECEIVED_MEMBER = "received_member";
    public static final String BROADCAST_MESSAGE_READ_MEMBER = "read_member";
    public static final String BROADCAST_MESSAGE_MSG = "msg";
    public static final String BROADCAST_MESSAGE_TIME = "time";
    public static final String BROADCAST_MESSAGE_TYPE = "msg_type";
    public static final String BROADCAST_MESSAGE_SHOW = "show";
    public static final String BROADCAST_MESSAGE_TR_ID = "tr_id";
    public static final String BROADCAST_MESSAGE_TR_TIME = "tr_time";
    public static final String BROADCAST_MESSAGE_SEND_TIME = "send_time";
    public static final String BROADCAST_MESSAGE_DUEDATE = "duedate";
    public static final String BROADCAST_MESSAGE_HASH_TYPE = "hash_type";
    public static final String BROADCAST_MESSAGE_HASH_ID = "hash_id";
    public static final String BROADCAST_MESSAGE_HASH_CONTENT_KEY = "hash_content_key";
    public static final String BROADCAST_MESSAGE_EDIT = "edit";
    public static final String BROADCAST_MESSAGE_FROM = "from_device";
    public static final String BROADCAST_MESSAGE_READ_TO_DELETE_MILLISEC = "read_to_delete_millisecond";
    public static final String BROADCAST_MESSAGE_TAG_ID = "group_id";
    public static final String BROADCAST_MESSAGE_BURN_TIME = "burn_time";
    public static final String BROADCAST_MESSAGE_SERVER_TIME = "server_time";
    public static final String BROADCAST_MESSAGE_FROM_UUID = "from_uuid";
    public static final String BROADCAST_MESSAGE_PLAY_STATUS = "play_status";
    public static final String BROADCAST_MESSAGE_FEEDBACK_RECORD = "feedback_record";
    public static final String BROADCAST_MESSAGE_NOTE_TYPE = "note_type";

    /**
     * The two feedback table names are used exactly as spelled here, so SQL written by hand
     * elsewhere must use the same strings. Their key column is global_id, not COMMON_ID.
     */
    public static final String FEEDBACK_MESSAGE_TABLE_NAME = "FeedbackMessge";
    public static final String FEEDBACK_MESSAGE_GLOBAL_ID = "global_id";
    public static final String FEEDBACK_MESSAGE_CHATROOM_ID = "chat_room_id";
    public static final String FEEDBACK_MESSAGE_TYPE = "feedback_type";
    public static final String FEEDBACK_MESSAGE_VALUE = "feedback_value";
    public static final String FEEDBACK_MESSAGE_COMMENT = "feedback_comment";
    public static final String FEEDBACK_MESSAGE_FEEDBACK_ID = "feedback_global_id";
    public static final String FEEDBACK_MESSAGE_SERVER_TIME = "server_time";
    public static final String FEEDBACK_MESSAGE_OWNER = "owner";
    public static final String FEEDBACK_MESSAGE_DUEDATE = "duedate";

    public static final String FEEDBACK_GROUP_MESSAGE_TABLE_NAME = "FeedbackGroupMessge";
    public static final String FEEDBACK_GROUP_MESSAGE_GLOBAL_ID = "global_id";
    public static final String FEEDBACK_GROUP_MESSAGE_GROUP_ID = "group_id";
    public static final String FEEDBACK_GROUP_MESSAGE_TYPE = "feedback_type";
    public static final String FEEDBACK_GROUP_MESSAGE_VALUE = "feedback_value";
    public static final String FEEDBACK_GROUP_MESSAGE_COMMENT = "feedback_comment";
    public static final String FEEDBACK_GROUP_MESSAGE_FEEDBACK_ID = "feedback_global_id";
    public static final String FEEDBACK_GROUP_MESSAGE_SERVER_TIME = "server_time";
    public static final String FEEDBACK_GROUP_MESSAGE_OWNER = "owner";
    public static final String FEEDBACK_GROUP_MESSAGE_DUEDATE = "duedate";

    /**
     * Group message columns share their strings with the message table, except that group_id
     * replaces chat_room_id and received_member and read_member are added.
     */
    public static final String GROUP_MESSAGE_TABLE_NAME = "group_message";
    public static final String GROUP_MESSAGE_GLOBAL_ID = "msg_id";
    public static final String GROUP_MESSAGE_STATUS = "status";
    public static final String GROUP_MESSAGE_READ_COUNT = "read_count";
    public static final String GROUP_MESSAGE_OWNER = "owner";
    public static final String GROUP_MESSAGE_RECEIVER = "receiver";
    public static final String GROUP_MESSAGE_RECEIVED_MEMBER = "received_member";
    public static final String GROUP_MESSAGE_READ_MEMBER = "read_member";
    public static final String GROUP_MESSAGE_MSG = "msg";
    public static final String GROUP_MESSAGE_GROUP_ID = "group_id";
    public static final String GROUP_MESSAGE_TIME = "time";
    public static final String GROUP_MESSAGE_TYPE = "msg_type";
    public static final String GROUP_MESSAGE_SHOW = "show";
    public static final String GROUP_MESSAGE_TR_ID = "tr_id";
    public static final String GROUP_MESSAGE_TR_TIME = "tr_time";
    public static final String GROUP_MESSAGE_SEND_TIME = "send_time";
    public static final String GROUP_MESSAGE_DUEDATE = "duedate";
    public static final String GROUP_MESSAGE_HASH_TYPE = "hash_type";
    public static final String GROUP_MESSAGE_HASH_ID = "hash_id";
    public static final String GROUP_MESSAGE_HASH_CONTENT_KEY = "hash_content_key";
    public static final String GROUP_MESSAGE_DATE = "date";
    public static final String GROUP_MESSAGE_EDIT = "edit";
    public static final String GROUP_MESSAGE_FROM = "from_device";
    public static final String GROUP_MESSAGE_READ_TO_DELETE_MILLISEC = "read_to_delete_millisecond";
    public static final String GROUP_MESSAGE_BURN_TIME = "burn_time";
    public static final String GROUP_MESSAGE_SERVER_TIME = "server_time";
    public static final String GROUP_MESSAGE_FROM_UUID = "from_uuid";
    public static final String GROUP_MESSAGE_PLAY_STATUS = "play_status";
    public static final String GROUP_MESSAGE_NOTE_TYPE = "note_type";
    public static final String GROUP_MESSAGE_FEEDBACK_RECORD = "feedback_record";
    public static final String GROUP_MESSAGE_NEED_CHECKED_KEYWORD = "need_checked_keyword";

    /**
     * Group table columns. Its id column (COMMON_ID) is created without AUTOINCREMENT, unlike the
     * message tables.
     */
    public static final String GROUP_INFO_TABLE_NAME = "group_info";
    public static final String GROUP_INFO_GROUP_NAME = "group_name";
    public static final String GROUP_INFO_LAST_UPDATE_TIME = "last_update_time";
    public static final String GROUP_INFO_MEMBER_LIST = "member_list";
    public static final String GROUP_INFO_MEMBER_COUNT = "member_count";
    public static final String GROUP_INFO_INVITER = "inviter";
    public static final String GROUP_INFO_INPUT_TEXT = "input_text";
    public static final String GROUP_INFO_LAST_MESSAGE_ID = "last_msg_id";
    public static final String GROUP_INFO_MUTE = "mute";
    public static final String GROUP_INFO_FAVORITE = "favorite";
    public static final String GROUP_INFO_NO_READ = "no_read";
    public static final String GROUP_INFO_RECEIVE_INVITE_TIME = "receive_invite_time";
    public static final String GROUP_INFO_LAST_ANNOUNCE = "last_announce_id";
    public static final String GROUP_INFO_SUB_TOPIC_TIME = "sub_topic_time";
    public static final String GROUP_INFO_STATUS = "status";
    public static final String GROUP_INFO_NEW_INVITE = "new_invite";
    public static final String GROUP_INFO_CHECK_INSTANT_MESSAGE = "check_instant_message";
    public static final String GROUP_INFO_PHOTO_KEY = "photo_key";
    public static final String GROUP_INFO_DELETE_MILLISEC = "msg_delete_millisecond";
    public static final String GROUP_INFO_CONFIRM_DATE = "confirm_date";
    public static final String GROUP_INFO_READ_TO_DELETE_MILLISEC = "read_to_delete_millisecond";
    public static final String GROUP_INFO_HASH_ID = "hash_id";
    public static final String GROUP_INFO_BURN_MSG_SWITCH = "burn_msg_switch";
    public static final String GROUP_INFO_SEND_DELETE_MILLISEC = "send_due_date";
    public static final String GROUP_INFO_BACKGROUND_FILE_NAME = "background_file_name";
    public static final String GROUP_INFO_QR_CODE_TOKEN = "qr_code_token";
    public static final String GROUP_INFO_KEEP_MUTE_MILLISEC = "keep_mute_millisecond";
    public static final String GROUP_INFO_BOT_IDS = "bot_ids";
    public static final String GROUP_INFO_PRIVATE_MESSAGE_PERMISSION = "private_message_permission";
    public static final String GROUP_INFO_MEMBER_ADMIN_LEVEL = "member_admin_level";
    public static final String GROUP_INFO_ILLEGAL_ALERT = "illegal_alert";
    public static final String GROUP_INFO_BACKGROUND_KEY = "background_key";
    public static final String GROUP_INFO_CHATROOM_FUNCTION_CONTROL = "chatroom_function_control";
    public static final String GROUP_INFO_MEMBER_MODIFY_TIME = "member_modify_time";
    public static final String GROUP_INFO_RELATION = "relation";

    /**
     * Announcement columns. The content constant holds the string contact, so the announcement
     * body is stored in a column named contact; it has nothing to do with the contact table.
     */
    public static final String ANNOUNCE_TABLE_NAME = "announce";
    public static final String ANNOUNCE_STATUS = "status";
    public static final String ANNOUNCE_READ_COUNT = "read_count";
    public static final String ANNOUNCE_OWNER = "owner";
    public static final String ANNOUNCE_SUBJECT = "subject";
    public static final String ANNOUNCE_START_DATE = "start_date";
    public static final String ANNOUNCE_END_DATE = "end_date";
    public static final String ANNOUNCE_CONTENT = "contact";
    public static final String ANNOUNCE_CHATROOM_ID = "chat_room_id";
    public static final String ANNOUNCE_ID = "announce_id";
    public static final String ANNOUNCE_MSG_TYPE = "msg_type";
    public static final String ANNOUNCE_TYPE = "announce_type";

    /**
     * Contact columns. Several strings here, such as mute, no_read, favorite and status, also name
     * columns of group_info.
     */
    public static final String CONTACT_TABLE_NAME = "contact";
    public static final String CONTACT_ACCOUNT_NAME = "account_name";
    public static final String CONTACT_DISPLAY_NAME = "display_name";
    public static final String CONTACT_EMAIL = "email";
    public static final String CONTACT_FAVORITE = "favorite";
    public static final String CONTACT_FRIEND = "friend";
    public static final String CONTACT_PUB_KEY = "pub_key";
    public static final String CONTACT_PRI_KEY = "pri_key";
    public static final String CONTACT_EDIT_NAME = "edit_display_name";
    public static final String CONTACT_KEY_SERIAL = "key_serial";
    public static final String CONTACT_PHOTO_KEY = "photo_key";
    public static final String CONTACT_MUTE = "mute";
    public static final String CONTACT_NO_READ = "no_read";
    public static final String CONTACT_NEW_FRIEND = "new_friend";
    public static final String CONTACT_BOT_ACCOUNT_ID = "server_business_account_id";
    public static final String CONTACT_HAVE_KEY = "have_key";
    public static final String CONTACT_DELETE_MILLISEC = "msg_delete_millisecond";
    public static final String CONTACT_CONFIRM_DATE = "confirm_date";
    public static final String CONTACT_DEFAULT_KEY_CREATE_DATE = "default_key_create_date";
    public static final String CONTACT_ENCODE_HASH_ID = "encode_hash_id";
    public static final String CONTACT_READ_TO_DELETE_MILLISEC = "read_to_delete_millisecond";
    public static final String CONTACT_BURN_MSG_SWITCH = "burn_msg_switch";
    public static final String CONTACT_STATUS = "status";
    public static final String CONTACT_BLOCK = "block";
    public static final String CONTACT_STATUS_MESSAGE = "status_message";
    public static final String CONTACT_USER_ID = "user_id";
    public static final String CONTACT_WEBSITE = "website";
    public static final String CONTACT_SHOW_WEBSITE = "show_website";
    public static final String CONTACT_WEBSITE_DEFAULT_HEIGHT = "website_default_height";
    public static final String CONTACT_KEEP_MUTE_MILLISEC = "keep_mute_millisecond";
    public static final String CONTACT_TEXT_BUBBLE_COLOR = "text_bubble_color";
    public static final String CONTACT_ILLEGAL_ALERT = "illegal_alert";
    public static final String CONTACT_BG_KEY = "bg_key";
    public static final String CONTACT_DARK_BG_KEY = "dark_bg_key";
    public static final String CONTACT_IS_DELETED = "is_deleted";
    public static final String CONTACT_REMARK = "remark";

    /**
     * Per-contact key rows; getCreateContactKey turns these into the contact_key table.
     */
    public static final String CONTACT_KEY_TABLE_NAME = "contact_key";
    public static final String CONTACT_KEY_HASH_TYPE = "hash_type";
    public static final String CONTACT_KEY_KEY = "key";
    public static final String CONTACT_KEY_HASH_ID = "hash_id";
    public static final String CONTACT_KEY_CONTACT_ID = "contact_id";
    public static final String CONTACT_KEY_CREATE_TIME = "create_time";
    public static final String CONTACT_KEY_SEND_COUNT = "send_count";

    /**
     * Per-group key rows, column for column like contact_key except that group_id replaces
     * contact_id.
     */
    public static final String GROUP_KEY_TABLE_NAME = "group_key";
    public static final String GROUP_KEY_HASH_TYPE = "hash_type";
    public static final String GROUP_KEY_KEY = "key";
    public static final String GROUP_KEY_HASH_ID = "hash_id";
    public static final String GROUP_KEY_GROUP_ID = "group_id";
    public static final String GROUP_KEY_CREATE_TIME = "create_time";
    public static final String GROUP_KEY_SEND_COUNT = "send_count";

    /**
     * AskKey columns. This table has no COMMON_ID column; its key is the pair account and hash_id.
     */
    public static final String ASK_KEY_TABLE_NAME = "AskKey";
    public static final String ASK_KEY_ACCOUNT = "account";
    public static final String ASK_KEY_HASH_ID = "hash_id";
    public static final String ASK_KEY_HASH_TYPE = "hash_type";
    public static final String ASK_KEY_SEND_TIME = "send_time";

    /**
     * One row per topic, holding the last sequence id and server time seen for it.
     */
    public static final String LAST_SEQUENCE_TABLE_NAME = "LastSequence";
    public static final String LAST_SEQUENCE_TOPIC = "topic";
    public static final String LAST_SEQUENCE_ID = "last_sequence_id";
    public static final String LAST_SEQUENCE_SERVER_TIME = "last_server_time";

    /**
     * Queue-like table of control entries: an integer type plus a text payload.
     */
    public static final String UNFINISHED_TASK_TABLE_NAME = "UnFinishedControl";
    public static final String UNFINISHED_TASK_CONTROL_TYPE = "control_type";
    public static final String UNFINISHED_TASK_PAYLOAD = "payload";

    /**
     * Transfer task columns. The type and status columns are integers, and TransTaskType and
     * TransTaskStatus below are the enums declared beside them.
     */
    public static final String TRANS_TASK_TABLE_NAME = "transfer_task";
    public static final String TRANS_TASK_TYPE = "task_type";
    public static final String TRANS_TASK_TEMP_NAME = "temp_filename";
    public static final String TRANS_TASK_NAME = "filename";
    public static final String TRANS_TASK_FILE_LENGTH = "filelength";
    public static final String TRANS_TASK_TR_TIME = "tr_time";
    public static final String TRANS_TASK_TR_ID = "tr_id";
    public static final String TRANS_TASK_STATUS = "status";
    public static final String TRANS_TASK_OWNER = "owner";

    /**
     * Notification task columns. The primary key is the pair notify_task and is_group, and
     * chatroom_id is indexed together with is_group.
     */
    public static final String NOTIFICATION_TASK_TABLE_NAME = "NotificationTask";
    public static final String NOTIFICATION_TASK_NOTIFY_TASK = "notify_task";
    public static final String NOTIFICATION_TASK_IS_GROUP = "is_group";
    public static final String NOTIFICATION_TASK_CHATROOM_ID = "chatroom_id";
    public static final String NOTIFICATION_TASK_CREATE_TIME = "create_time";
    public static final String NOTIFICATION_TASK_TITLE = "title";
    public static final String NOTIFICATION_TASK_MESSAGE = "message";
    public static final String NOTIFICATION_TASK_NOTIFY_TAG = "notify_tag";

    /**
     * Generic key-value settings table with text keys and text values.
     */
    public static final String SETTING_TABLE_NAME = "Setting";
    public static final String SETTING_KEY = "setting_key";
    public static final String SETTING_VALUE = "setting_value";

    /**
     * Do-not-disturb entries. Its COMMON_ID key is a plain INTEGER PRIMARY KEY without
     * AUTOINCREMENT.
     */
    public static final String NO_DISTURB_TABLE_NAME = "no_disturb";
    public static final String NO_DISTURB_TYPE = "type";
    public static final String NO_DISTURB_TARGET = "target";
    public static final String NO_DISTURB_FROM = "time_from";
    public static final String NO_DISTURB_TO = "time_to";
    public static final String NO_DISTURB_REPEAT = "repeat";
    public static final String NO_DISTURB_AUTO_REPLY = "auto_reply";

    /**
     * Safe box columns. The download status string is downloadStatus, the one camel-case column
     * name in this class.
     */
    public static final String SAFE_BOX_MESSAGE_TABLE_NAME = "SafeBoxMessage";
    public static final String SAFE_BOX_MESSAGE_GLOBAL_ID = "global_id";
    public static final String SAFE_BOX_MESSAGE_KEEP_ID = "keep_id";
    public static final String SAFE_BOX_MESSAGE_SERVER_TIME = "server_time";
    public static final String SAFE_BOX_MESSAGE_TYPE = "message_type";
    public static final String SAFE_BOX_MESSAGE_MSG = "msg";
    public static final String SAFE_BOX_MESSAGE_CHATROOM_ID = "chatroom_id";
    public static final String SAFE_BOX_MESSAGE_TIME = "time";
    public static final String SAFE_BOX_MESSAGE_SENDER = "sender";
    public static final String SAFE_BOX_MESSAGE_OBJECT_ID = "object_id";
    public static final String SAFE_BOX_MESSAGE_ISGROUP = "is_group";
    public static final String SAFE_BOX_MESSAGE_CREATE_TIME = "create_time";
    public static final String SAFE_BOX_MESSAGE_DOWNLOAD_STATUS = "downloadStatus";

    /**
     * Notification message columns, indexed on time and global_id by getSetIndexSQL.
     */
    public static final String NOTIFICATION_MESSAGE_TABLE_NAME = "NotificationMessage";
    public static final String NOTIFICATION_MESSAGE_SENDER = "sender";
    public static final String NOTIFICATION_MESSAGE_GROUP_ID = "group_id";
    public static final String NOTIFICATION_MESSAGE_GLOBAL_ID = "global_id";
    public static final String NOTIFICATION_MESSAGE_TIME = "time";
    public static final String NOTIFICATION_MESSAGE_TYPE = "type";
    public static final String NOTIFICATION_MESSAGE_UNREAD = "unread";
    public static final String NOTIFICATION_MESSAGE_CONTENT = "content";

    /**
     * Deleted message and deleted chat room records, each with an is_deleted flag that defaults to
     * 0.
     */
    public static final String DELETED_MESSAGE_TABLE_NAME = "DeletedMessage";
    public static final String DELETED_MESSAGE_GLOBAL_ID = "global_id";
    public static final String DELETED_MESSAGE_SERVER_TIME = "server_time";
    public static final String DELETED_MESSAGE_IS_DELETED = "is_deleted";

    public static final String DELETED_CHATROOM_TABLE_NAME = "DeletedChatroom";
    public static final String DELETED_CHATROOM_NAME = "chatroom_name";
    public static final String DELETED_CHATROOM_DELETE_TIME = "delete_time";
    public static final String DELETED_CHATROOM_IS_DELETED = "is_deleted";

    /**
     * Link rows that point at a message by message_id plus an is_group flag.
     */
    public static final String LINK_MESSAGE_TABLE_NAME = "LinkMessage";
    public static final String LINK_MESSAGE_MSGID = "message_id";
    public static final String LINK_MESSAGE_IS_GROUP = "is_group";
    public static final String LINK_MESSAGE_LINK = "url_link";

    /**
     * Tag and TagContact columns. TagContact is keyed by tag_id, user_id and contact_type
     * together.
     */
    public static final String TAG_TABLE_NAME = "Tag";
    public static final String TAG_TAG_ID = "tag_id";
    public static final String TAG_TAG_NAME = "tag_name";
    public static final String TAG_MEMBER_COUNT = "member_count";
    public static final String TAG_STATUS = "status";
    public static final String TAG_NEW_TAG = "new_tag";

    public static final String TAG_CONTACT_TABLE_NAME = "TagContact";
    public static final String TAG_CONTACT_TAG_ID = "tag_id";
    public static final String TAG_CONTACT_USER_NAME = "user_name";
    public static final String TAG_CONTACT_USER_ID = "user_id";
    public static final String TAG_CONTACT_CONTACT_TYPE = "contact_type";
    public static final String TAG_CONTACT_STATUS = "status";

    /**
     * Call key table; the key string itself is the primary key.
     */
    public static final String RTC_CALL_TABLE_NAME = "rtc_call_key";
    public static final String RTC_CALL_KEY = "call_key";
    public static final String RTC_CALL_SAVE_TIME = "save_time";

    /**
     * Reminder columns. The room column string is chatroom_id, not the chat_room_id used by the
     * message table.
     */
    public static final String REMINDER_MESSAGE_TABLE_NAME = "ReminderMessage";
    public static final String REMINDER_MESSAGE_CHATROOM_ID = "chatroom_id";
    public static final String REMINDER_MESSAGE_GLOBAL_ID = "global_id";
    public static final String REMINDER_MESSAGE_MSG = "msg";
    public static final String REMINDER_MESSAGE_TYPE = "message_type";
    public static final String REMINDER_MESSAGE_OWNER = "owner";
    public static final String REMINDER_MESSAGE_CREATE_TIME = "create_time";
    public static final String REMINDER_MESSAGE_TRIGGER_TIME = "trigger_time";
    public static final String REMINDER_MESSAGE_ISGROUP = "is_group";
    public static final String REMINDER_MESSAGE_UNREAD = "unread";
    public static final String REMINDER_MESSAGE_UPDATE_TIME = "update_time";

    /**
     * Scheduled one-to-one messages, keyed by a text task_id. The trigger time constant holds
     * trigger_time, the same string ReminderMessage uses.
     */
    public static final String SCHEDULE_MESSAGE_TABLE_NAME = "ScheduleMessage";
    public static final String SCHEDULE_MESSAGE_TASK_ID = "task_id";
    public static final String SCHEDULE_MESSAGE_CHATROOM_ID = "chat_room_id";
    public static final String SCHEDULE_MESSAGE_TYPE = "message_type";
    public static final String SCHEDULE_MESSAGE_MSG = "msg";
    public static final String SCHEDULE_MESSAGE_CREATE_TIME = "create_time";
    public static final String SCHEDULE_MESSAGE_TASK_TIME = "trigger_time";

    /**
     * URL preview cache columns. Every text column defaults to an empty string.
     */
    public static final String URL_PREVIEW_TABLE_NAME = "UrlPreviewLinks";
    public static final String URL_PREVIEW_LINK = "url_link";
    public static final String URL_PREVIEW_TITLE = "url_title";
    public static final String URL_PREVIEW_DESCRIPTION = "url_description";
    public static final String URL_PREVIEW_IMAGE_URL = "url_imageUrl";

    /**
     * Scheduled group message columns, which mirror ScheduleMessage with group_id in place of
     * chat_room_id. This group is followed directly by the search, temp and processed-sequence
     * constants.
     */
    public static final String SCHEDULE_GROUP_MESSAGE_GROUP_ID = "group_id";
    public static final String SCHEDULE_GROUP_MESSAGE_TABLE_NAME = "ScheduleGroupMessage";
    public static final String SCHEDULE_GROUP_MESSAGE_TASK_ID = "task_id";
    public static final String SCHEDULE_GROUP_MESSAGE_TYPE = "message_type";
    public static final String SCHEDULE_GROUP_MESSAGE_MSG = "msg";
    public static final String SCHEDULE_GROUP_MESSAGE_CREATE_TIME = "create_time";
    public static final String SCHEDULE_GROUP_MESSAGE_TASK_TIME = "trigger_time";
    /**
     * Search rows carry both a chat_room_id and a group_id column, each defaulting to -1.
     */
    public static final String SEARCH_MESSAGE_TABLE_NAME = "search_message";
    public static final String SEARCH_MESSAGE_GROUP_ID = "group_id";
    public static final String SEARCH_MESSAGE_CHAT_ROOM_ID = "chat_room_id";
    public static final String SEARCH_MESSAGE_MSG = "msg";
    public static final String SEARCH_MESSAGE_MSG_ID = "msg_id";
    public static final String SEARCH_MESSAGE_DUEDATE = "duedate";
    public static final String SEARCH_MESSAGE_SERVER_TIME = "server_time";
    public static final String SEARCH_MESSAGE_TR_TIME = "tr_time";
    /**
     * Temporary message rows by topic. Their time column shares the string server_time with many
     * other tables.
     */
    public static final String TEMP_MESSAGE_TABLE_NAME = "temp_message";
    public static final String TEMP_MESSAGE_TOPIC = "temp_message_topic";
    public static final String TEMP_MESSAGE_MESSAGE = "temp_message_message";
    public static final String TEMP_MESSAGE_MESSAGE_SERVER_TIME = "server_time";
    /**
     * Processed sequence ids; the id value itself is the primary key.
     */
    public static final String PROCESSED_SEQ_ID_TABLE_NAME = "ProcessedSequenceId";
    public static final String PROCESSED_SEQ_ID_PK = "sequence_id";
    public static final String PROCESSED_SEQ_ID_CREATE_TIME = "create_time";

    /**
     * Per-note read time, keyed by note_id.
     */
    public static final String POST_READ_TABLE_NAME = "PostRead";
    public static final String POST_READ_NOTE_ID = "note_id";
    public static final String POST_READ_READ_TIME = "read_time";

    /**
     * TurnSpeed rows keyed by url, holding a delay and a test time.
     */
    public static final String TURN_SPEED_TABLE_NAME = "TurnSpeed";
    public static final String TURN_SPEED_URL = "url";
    public static final String TURN_SPEED_DELAY_TIME = "delay_time";
    public static final String TURN_SPEED_TEST_TIME = "test_time";


    /**
     * Post cache keyed by room_id, followed by the ApiCount url and save_time columns.
     */
    public static final String POST_CACHE_TABLE_NAME = "PostCache";
    public static final String POST_CACHE_ROOM_ID = "room_id";
    public static final String POST_CACHE_POST_DATA = "post_data";
    public static final String POST_CACHE_UPDATE_TIME = "update_time";
    public static final String API_COUNT_TABLE_NAME = "ApiCount";
    public static final String API_COUNT_URL = "url";
    public static final String API_COUNT_TIME = "save_time";

    /**
     * Group read times, keyed by group_id and account_name together.
     */
    public static final String GROUP_READ_TABLE_NAME = "GroupRead";
    public static final String GROUP_READ_ID = "group_id";
    public static final String GROUP_READ_ACCOUNT_NAME = "account_name";
    public static final String GROUP_READ_TIME = "read_time";

    /**
     * Two constants: OUT has ordinal 0 and IN has ordinal 1. If task_type stores these ordinals,
     * reordering the constants changes how existing rows read back.
     */
    public enum TransTaskType {
        OUT, IN
    }

    /**
     * Declaration order fixes ordinal(): SENDER_INIT is 0 and TASK_FINISH is 5. Adding a constant
     * in the middle shifts the ordinal of every constant after it, so any stored ordinal would
     * then read back as a different state.
     */
    public enum TransTaskStatus {
        SENDER_INIT,
        SENDER_INIT_DONE,
        RECEIVER_INIT,
        RECEIVER_INIT_DONE,
        RECEIVER_RECEIVE_DONE,
        TASK_FINISH
    }

    /**
     * Builds the DDL for the one-to-one message table. Columns that are NOT NULL without a default
     * (owner, msg, chat_room_id, time, hash_type) must be supplied on every insert, or SQLite
     * rejects the row. Columns an insert leaves out take their defaults: tr_id, tr_time,
     * send_time, duedate, msg_id and server_time become -1, and show, play_status and
     * need_checked_keyword become 1.
     */
    public static String getCreateMessageTable() {
        // The string is plain concatenation of the constants, so this order sets the physical
        // column order but does not matter to inserts that name their columns. Fragments that end
        // in a comma with no space still parse.
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MESSAGE_STATUS + " INTEGER DEFAULT 0, "
                + MESSAGE_READ_COUNT + " INTEGER DEFAULT 0, "
                + MESSAGE_OWNER + " TEXT NOT NULL, "
                + MESSAGE_RECEIVER + " TEXT, "
                + MESSAGE_MSG + " TEXT NOT NULL, "
                + MESSAGE_CHAT_ROOM_ID + " INTEGER NOT NULL, "
                + MESSAGE_TIME + " NUMERIC NOT NULL, "
                + MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + MESSAGE_SHOW + " INTEGER DEFAULT 1, "
                + MESSAGE_TR_ID + " INTEGER DEFAULT -1, "
                + MESSAGE_TR_TIME + " NUMERIC DEFAULT -1, "
                + MESSAGE_SEND_TIME + " NUMERIC DEFAULT -1, "
                + MESSAGE_DUEDATE + " NUMERIC DEFAULT -1, "
                + MESSAGE_HASH_TYPE + " INTEGER NOT NULL, "
                + MESSAGE_HASH_CONTENT_KEY + " TEXT, "
                + MESSAGE_EDIT + " INTEGER DEFAULT 0, "
                + MESSAGE_FROM + " INTEGER DEFAULT 0, "
                + MESSAGE_HASH_ID + " NUMERIC DEFAULT 0,"
                + MESSAGE_GLOBAL_ID + " NUMERIC DEFAULT -1,"
                + MESSAGE_READ_TO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + MESSAGE_BURN_TIME + " NUMERIC DEFAULT 0, "
                + MESSAGE_FROM_UUID + " TEXT, "
                + MESSAGE_SERVER_TIME + " NUMERIC DEFAULT -1, "
                + MESSAGE_PLAY_STATUS + " INTEGER DEFAULT 1,"
                + MESSAGE_FEEDBACK_RECORD + " TEXT DEFAULT '',"
                + MESSAGE_NOTE_TYPE + " INTEGER DEFAULT 0, "
                + MESSAGE_NEED_CHECKED_KEYWORD + " INTEGER DEFAULT 1)";

        // Returns text only; the table exists once the caller executes it. Because of IF NOT
        // EXISTS, running this against a database that already has a message table leaves that
        // table as it is, so a column added here reaches older databases only through a separate
        // ALTER TABLE.
        return SQLCreateTable;
    }

    /**
     * note_id is declared INTEGER PRIMARY KEY, which in SQLite makes it the rowid itself. There is
     * one row per note id, and a plain insert of an existing id fails unless it uses a conflict
     * clause such as INSERT OR REPLACE. read_time is 0 when an insert omits it.
     */
    public static String getCreatPostReadTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + POST_READ_TABLE_NAME + " ( "
                + POST_READ_NOTE_ID + " INTEGER PRIMARY KEY , "
                + POST_READ_READ_TIME + " INTEGER DEFAULT 0 ) ";
        return createSql;
    }

    /**
     * room_id is a TEXT primary key, so each room holds at most one post_data string, and
     * post_data must be given. A TEXT key is not a rowid alias, so SQLite backs it with a separate
     * unique index.
     */
    public static String getCreatPostCacheTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + POST_CACHE_TABLE_NAME + " ( "
                + POST_CACHE_ROOM_ID + " TEXT PRIMARY KEY , "
                + POST_CACHE_POST_DATA + " TEXT NOT NULL , "
                + POST_CACHE_UPDATE_TIME + " INTEGER DEFAULT 0 )";
        return createSql;
    }

    /**
     * One row per recorded call: the AUTOINCREMENT id grows with each insert, url may be NULL and
     * save_time is required. Nothing in this DDL caps the number of rows.
     */
    public static String getApiCountTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + API_COUNT_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + API_COUNT_URL + " TEXT, "
                + API_COUNT_TIME + " NUMERIC NOT NULL)";

        return sql;
    }

    /**
     * last_update_time and contact_id are required. When an insert omits them, last_msg_id becomes
     * -1 and type becomes 0. contact_id has no foreign key clause, so SQLite does not check that a
     * matching contact row exists. chatroom_idx in getSetIndexSQL indexes contact_id for lookups
     * by contact.
     */
    public static String getCreateChatRoomTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + CHATROOM_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CHATROOM_LAST_UPDATE_TIME + " NUMERIC NOT NULL, "
                + CHATROOM_INPUT_TEXT + " TEXT , "
                + CHATROOM_LAST_MESSAGE_ID + " INTEGER DEFAULT -1, "
                + CHATROOM_CONTACT_ID + " INTEGER NOT NULL , "
                + CHATROOM_TYPE + " INTEGER DEFAULT 0, "
                + CHATROOM_BACKGROUND_FILE_NAME + " TEXT "
                + ")";
        return createSql;
    }

    /**
     * Every text column defaults to an empty string rather than NULL, so a row inserted with only
     * url_link reads back '' for title, description and image URL. url_link is not unique, so the
     * same link can be stored twice. UrlPreviewLinks_idx speeds lookups by link but does not
     * prevent duplicates.
     */
    public static String getCreateUrlPreviewTable() {
        String sCreate = "CREATE TABLE IF NOT EXISTS " + URL_PREVIEW_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + URL_PREVIEW_LINK + " TEXT DEFAULT '', "
                + URL_PREVIEW_TITLE + " TEXT DEFAULT '', "
                + URL_PREVIEW_DESCRIPTION + " TEXT DEFAULT '', "
                + URL_PREVIEW_IMAGE_URL + " TEXT DEFAULT ''"
                + ")";
        return sCreate;
    }

    /**
     * message_id and is_group must both be given, and url_link becomes '' when omitted. The pair
     * (message_id, is_group) is not unique, so one message can have several link rows.
     */
    public static String getCreateLinkMessageTable() {
        String sCreate = "CREATE TABLE IF NOT EXISTS " + LINK_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LINK_MESSAGE_LINK + " TEXT DEFAULT '', "
                + LINK_MESSAGE_MSGID + " INTEGER NOT NULL, "
                + LINK_MESSAGE_IS_GROUP + " INTEGER NOT NULL"
                + ")";
        return sCreate;
    }

    /**
     * sender, global_id, type and time have no default, so an insert that omits them stores NULL
     * there. group_id and unread become 0 and content becomes '' when omitted. Note the doubled
     * space before INTEGER in the unread fragment, which SQL ignores.
     */
    public static String getCreateNotificationMessageTable() {
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + NOTIFICATION_MESSAGE_TABLE_NAME + " ( "
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + NOTIFICATION_MESSAGE_SENDER + " TEXT , "
                + NOTIFICATION_MESSAGE_GROUP_ID + " INTEGER DEFAULT 0, "
                + NOTIFICATION_MESSAGE_GLOBAL_ID + " INTEGER , "
                + NOTIFICATION_MESSAGE_TYPE + " INTEGER , "
                + NOTIFICATION_MESSAGE_TIME + " NUMERIC , "
                + NOTIFICATION_MESSAGE_UNREAD + "  INTEGER DEFAULT 0 ,"
                + NOTIFICATION_MESSAGE_CONTENT + " TEXT DEFAULT '' "
                + ")";
        return sqlCreate;
    }

    /**
     * Same column set as the message table, with group_id in place of chat_room_id and two extra
     * text columns, received_member and read_member. Here receiver and hash_id are NOT NULL with
     * no default. The message table instead lets receiver be NULL and gives hash_id a default of
     * 0, so an insert written for that table can fail against this one.
     */
    public static String getCreateGroupMessageTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + GROUP_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GROUP_MESSAGE_STATUS + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_READ_COUNT + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_OWNER + " TEXT NOT NULL, "
                + GROUP_MESSAGE_RECEIVER + " TEXT NOT NULL, "
                + GROUP_MESSAGE_RECEIVED_MEMBER + " TEXT, "
                + GROUP_MESSAGE_READ_MEMBER + " TEXT, "
                + GROUP_MESSAGE_MSG + " TEXT NOT NULL, "
                + GROUP_MESSAGE_GROUP_ID + " INTEGER NOT NULL, "
                + GROUP_MESSAGE_TIME + " NUMERIC NOT NULL, "
                + GROUP_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_SHOW + " INTEGER DEFAULT 1, "
                + GROUP_MESSAGE_TR_ID + " INTEGER DEFAULT -1, "
                + GROUP_MESSAGE_TR_TIME + " NUMERIC DEFAULT -1, "
                + GROUP_MESSAGE_SEND_TIME + " NUMERIC DEFAULT -1, "
                + GROUP_MESSAGE_DUEDATE + " NUMERIC DEFAULT -1, "
                + GROUP_MESSAGE_HASH_TYPE + " INTEGER NOT NULL, "
                + GROUP_MESSAGE_HASH_ID + " NUMERIC NOT NULL, "
                + GROUP_MESSAGE_EDIT + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_FROM + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_HASH_CONTENT_KEY + " TEXT,"
                + GROUP_MESSAGE_GLOBAL_ID + " NUMERIC DEFAULT -1,"
                + GROUP_MESSAGE_READ_TO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_BURN_TIME + " NUMERIC DEFAULT 0, "
                + GROUP_MESSAGE_FROM_UUID + " TEXT, "
                + GROUP_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT -1, "
                + GROUP_MESSAGE_PLAY_STATUS + " INTEGER DEFAULT 1,"
                + GROUP_MESSAGE_FEEDBACK_RECORD + " TEXT DEFAULT '',"
                + GROUP_MESSAGE_NOTE_TYPE + " INTEGER DEFAULT 0, "
                + GROUP_MESSAGE_NEED_CHECKED_KEYWORD + " INTEGER DEFAULT 1)";

        // Returns the statement unexecuted. The same IF NOT EXISTS rule as the message table
        // applies, so schema edits here do not reach existing databases by themselves.
        return SQLCreateTable;
    }

    /**
     * owner, subject, the body column (string contact), chat_room_id and announce_id are required.
     * When omitted, msg_type falls back to 101, announce_type to 0, and start_date and end_date to
     * -1. announce_id carries no unique constraint, so only the AUTOINCREMENT id is guaranteed
     * distinct. getSetIndexSQL indexes chat_room_id and start_date.
     */
    public static String getCreateAnnounceTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + ANNOUNCE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ANNOUNCE_STATUS + " INTEGER DEFAULT 0, "
                + ANNOUNCE_READ_COUNT + " INTEGER DEFAULT 0, "
                + ANNOUNCE_OWNER + " TEXT NOT NULL, "
                + ANNOUNCE_SUBJECT + " TEXT NOT NULL, "
                + ANNOUNCE_CONTENT + " TEXT NOT NULL, "
                + ANNOUNCE_CHATROOM_ID + " INTEGER NOT NULL, "
                + ANNOUNCE_START_DATE + " NUMERIC DEFAULT -1, "
                + ANNOUNCE_END_DATE + " NUMERIC DEFAULT -1, "
                + ANNOUNCE_ID + " INTEGER NOT NULL, "
                + ANNOUNCE_MSG_TYPE + " INTEGER DEFAULT 101, "
                + ANNOUNCE_TYPE + " INTEGER DEFAULT 0"
                + ")";

        return SQLCreateTable;
    }

    /**
     * Only account_name and display_name are required; every other column has a default or accepts
     * NULL. status defaults to -1 and show_website to 1, while the other integer flags default to
     * 0. email, pub_key, pri_key, key_serial, edit_display_name and photo_key stay NULL when
     * omitted, while the text columns near the end default to ''. account_name is not unique.
     * getSetIndexSQL indexes account_name, user_id, friend and favorite, but none of those indexes
     * enforces uniqueness.
     */
    public static String getCreateContactTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + CONTACT_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONTACT_ACCOUNT_NAME + " TEXT NOT NULL, "
                + CONTACT_DISPLAY_NAME + " TEXT NOT NULL, "
                + CONTACT_EMAIL + " TEXT, "
                + CONTACT_FAVORITE + " INTEGER DEFAULT 0, "
                + CONTACT_FRIEND + " INTEGER DEFAULT 0, "
                + CONTACT_PUB_KEY + " TEXT, "
                + CONTACT_PRI_KEY + " TEXT, "
                + CONTACT_KEY_SERIAL + " TEXT, "
                + CONTACT_EDIT_NAME + " TEXT, "
                + CONTACT_PHOTO_KEY + " TEXT, "
                + CONTACT_MUTE + " INTEGER DEFAULT 0, "
                + CONTACT_NO_READ + " INTEGER DEFAULT 0, "
                + CONTACT_NEW_FRIEND + " INTEGER DEFAULT 0, "
                + CONTACT_BOT_ACCOUNT_ID + " INTEGER DEFAULT 0, "
                + CONTACT_HAVE_KEY + " INTEGER DEFAULT 0, "
                + CONTACT_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + CONTACT_CONFIRM_DATE + " NUMERIC DEFAULT 0, "
                + CONTACT_DEFAULT_KEY_CREATE_DATE + " NUMERIC DEFAULT 0, "
                + CONTACT_READ_TO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + CONTACT_ENCODE_HASH_ID + " NUMERIC DEFAULT 0,"
                + CONTACT_BURN_MSG_SWITCH + " INTEGER DEFAULT 0,"
                + CONTACT_STATUS + " INTEGER DEFAULT -1,"
                + CONTACT_BLOCK + " INTEGER DEFAULT 0, "
                + CONTACT_STATUS_MESSAGE + " TEXT DEFAULT '', "
                + CONTACT_USER_ID + " INTEGER DEFAULT 0, "
                + CONTACT_WEBSITE + " TEXT DEFAULT '', "
                + CONTACT_SHOW_WEBSITE + " INTEGER DEFAULT 1, "
                + CONTACT_WEBSITE_DEFAULT_HEIGHT + " INTEGER DEFAULT 0, "
                + CONTACT_KEEP_MUTE_MILLISEC + " INTEGER DEFAULT 0, " +
                CONTACT_TEXT_BUBBLE_COLOR + " INTEGER DEFAULT 0, " +
                CONTACT_ILLEGAL_ALERT + " INTEGER DEFAULT 0, " +
                CONTACT_BG_KEY + " TEXT DEFAULT '', " +
                CONTACT_DARK_BG_KEY + " TEXT DEFAULT '', " +
                CONTACT_IS_DELETED + " INTEGER DEFAULT 0, " +
                CONTACT_REMARK + " TEXT DEFAULT ''" +
                ")";

        // The concatenation switches from a leading plus to a trailing plus partway through the
        // list; both forms build one string.
        return SQLCreateTable;
    }

    /**
     * hash_type and key are required. When omitted, hash_id and contact_id fall back to -1, and
     * create_time and send_count to 0. No constraint makes (contact_id, hash_id) unique, so a
     * lookup by that pair can return more than one row.
     */
    public static String getCreateContactKey() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + CONTACT_KEY_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONTACT_KEY_HASH_TYPE + " INTEGER NOT NULL, "
                + CONTACT_KEY_KEY + " TEXT NOT NULL, "
                + CONTACT_KEY_HASH_ID + " NUMERIC DEFAULT -1, "
                + CONTACT_KEY_CONTACT_ID + " NUMERIC DEFAULT -1,"
                + CONTACT_KEY_CREATE_TIME + " NUMERIC DEFAULT 0,"
                + CONTACT_KEY_SEND_COUNT + " INTEGER DEFAULT 0"
                + ")";

        return SQLCreateTable;
    }

    /**
     * Mirrors getCreateContactKey column for column, except that group_id replaces contact_id. The
     * defaults are identical, so a row inserted without a group_id reads back -1. The two DDL
     * strings share nothing, so a change to one does not carry over to the other.
     */
    public static String getCreateGroupKey() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + GROUP_KEY_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GROUP_KEY_HASH_TYPE + " INTEGER NOT NULL, "
                + GROUP_KEY_KEY + " TEXT NOT NULL, "
                + GROUP_KEY_HASH_ID + " NUMERIC DEFAULT -1, "
                + GROUP_KEY_GROUP_ID + " NUMERIC DEFAULT -1,"
                + GROUP_KEY_CREATE_TIME + " NUMERIC DEFAULT 0,"
                + GROUP_KEY_SEND_COUNT + " INTEGER DEFAULT 0"
                + ")";

        return SQLCreateTable;
    }

    /**
     * Has no COMMON_ID column; the composite primary key (account, hash_id) allows one row per
     * account and hash id. Example: rows (a, 5) and (a, 6) can coexist, but a second plain insert
     * of (a, 5) fails. All four columns are NOT NULL with no default, so every insert must supply
     * all of them.
     */
    public static String GetCreateAskKeyTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + ASK_KEY_TABLE_NAME + " ("
                + ASK_KEY_ACCOUNT + " TEXT NOT NULL, "
                + ASK_KEY_HASH_ID + " INTEGER NOT NULL, "
                + ASK_KEY_HASH_TYPE + " INTEGER NOT NULL, "
                + ASK_KEY_SEND_TIME + " NUMERIC NOT NULL, "
                + "PRIMARY KEY(" + ASK_KEY_ACCOUNT + "," + ASK_KEY_HASH_ID + "))";

        return SQLCreateTable;
    }

    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid and an insert may set it
     * directly. When an insert omits it, SQLite picks one above the current largest. Example: with
     * ids 1 to 3, deleting 3 and inserting without an id gives 3 again here, where an
     * AUTOINCREMENT table would give 4. member_list and last_update_time are required.
     */
    public static String getCreateGroupInfoTable() {
        // receive_invite_time and sub_topic_time are NOT NULL with DEFAULT -1. Omitting them
        // stores -1, but binding NULL explicitly fails the NOT NULL check.
        // private_message_permission is the one integer flag here that defaults to 1.
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + GROUP_INFO_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY NOT NULL, "
                + GROUP_INFO_MEMBER_LIST + " TEXT NOT NULL, "
                + GROUP_INFO_GROUP_NAME + " TEXT , "
                + GROUP_INFO_LAST_UPDATE_TIME + " NUMERIC NOT NULL, "
                + GROUP_INFO_INPUT_TEXT + " TEXT , "
                + GROUP_INFO_INVITER + " TEXT , "
                + GROUP_INFO_FAVORITE + " INTEGER DEFAULT 0, "
                + GROUP_INFO_LAST_ANNOUNCE + " INTEGER DEFAULT -1, "
                + GROUP_INFO_LAST_MESSAGE_ID + " INTEGER DEFAULT -1, "
                + GROUP_INFO_MUTE + " INTEGER DEFAULT 0, "
                + GROUP_INFO_NO_READ + " INTEGER DEFAULT 0, "
                + GROUP_INFO_RECEIVE_INVITE_TIME + " NUMERIC NOT NULL  DEFAULT -1, "
                + GROUP_INFO_SUB_TOPIC_TIME + " NUMERIC NOT NULL DEFAULT -1, "
                + GROUP_INFO_NEW_INVITE + " INTEGER DEFAULT 0, "
                + GROUP_INFO_CHECK_INSTANT_MESSAGE + " INTEGER DEFAULT 0, "
                + GROUP_INFO_STATUS + " INTEGER DEFAULT 0, "
                + GROUP_INFO_PHOTO_KEY + " TEXT, "
                + GROUP_INFO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + GROUP_INFO_CONFIRM_DATE + " NUMERIC DEFAULT 0, "
                + GROUP_INFO_READ_TO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + GROUP_INFO_HASH_ID + " NUMERIC DEFAULT 0,"
                + GROUP_INFO_BURN_MSG_SWITCH + " INTEGER DEFAULT 0,"
                + GROUP_INFO_SEND_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + GROUP_INFO_BACKGROUND_FILE_NAME + " TEXT, "
                + GROUP_INFO_QR_CODE_TOKEN + " TEXT DEFAULT '', "
                + GROUP_INFO_KEEP_MUTE_MILLISEC + " INTEGER DEFAULT 0, "
                + GROUP_INFO_BOT_IDS + " TEXT, "
                + GROUP_INFO_PRIVATE_MESSAGE_PERMISSION + " INTEGER DEFAULT 1, "
                + GROUP_INFO_MEMBER_ADMIN_LEVEL + " INTEGER DEFAULT 0, "
                + GROUP_INFO_ILLEGAL_ALERT + " INTEGER DEFAULT 0, "
                + GROUP_INFO_BACKGROUND_KEY + " TEXT, "
                + GROUP_INFO_CHATROOM_FUNCTION_CONTROL + " INTEGER DEFAULT 0, " +
                GROUP_INFO_MEMBER_MODIFY_TIME + " NUMERIC DEFAULT 0, " +
                GROUP_INFO_MEMBER_COUNT + " INTEGER DEFAULT 0, " +
                GROUP_INFO_RELATION + " INTEGER DEFAULT 0 " +
                ")";

        return SQLCreateTable;
    }

    /**
     * msg is the only required column. When omitted, msg_id, chat_room_id and group_id fall back
     * to -1 and the three time columns to 0. The DDL does not require exactly one of chat_room_id
     * and group_id to be set.
     */
    public static String getCreateSearchMessage() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + SEARCH_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SEARCH_MESSAGE_MSG_ID + " INTEGER DEFAULT -1,"
                + SEARCH_MESSAGE_MSG + " TEXT NOT NULL,"
                + SEARCH_MESSAGE_CHAT_ROOM_ID + " INTEGER DEFAULT -1,"
                + SEARCH_MESSAGE_GROUP_ID + " INTEGER DEFAULT -1,"
                + SEARCH_MESSAGE_DUEDATE + " NUMERIC DEFAULT 0,"
                + SEARCH_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT 0,"
                + SEARCH_MESSAGE_TR_TIME + " NUMERIC DEFAULT 0"
                + ")";

        return SQLCreateTable;
    }

    /**
     * Same columns as group_message, except that group_id comes from BROADCAST_MESSAGE_TAG_ID and
     * there is no need_checked_keyword column. owner, receiver, msg, group_id, time, hash_type and
     * hash_id are NOT NULL with no default, so inserts must supply all seven.
     */
    public static String getCreateBroadcastMessageTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + BROADCAST_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BROADCAST_MESSAGE_STATUS + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_READ_COUNT + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_OWNER + " TEXT NOT NULL, "
                + BROADCAST_MESSAGE_RECEIVER + " TEXT NOT NULL, "
                + BROADCAST_MESSAGE_RECEIVED_MEMBER + " TEXT, "
                + BROADCAST_MESSAGE_READ_MEMBER + " TEXT, "
                + BROADCAST_MESSAGE_MSG + " TEXT NOT NULL, "
                + BROADCAST_MESSAGE_TAG_ID + " INTEGER NOT NULL, "
                + BROADCAST_MESSAGE_TIME + " NUMERIC NOT NULL, "
                + BROADCAST_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_SHOW + " INTEGER DEFAULT 1, "
                + BROADCAST_MESSAGE_TR_ID + " INTEGER DEFAULT -1, "
                + BROADCAST_MESSAGE_TR_TIME + " NUMERIC DEFAULT -1, "
                + BROADCAST_MESSAGE_SEND_TIME + " NUMERIC DEFAULT -1, "
                + BROADCAST_MESSAGE_DUEDATE + " NUMERIC DEFAULT -1, "
                + BROADCAST_MESSAGE_HASH_TYPE + " INTEGER NOT NULL, "
                + BROADCAST_MESSAGE_HASH_ID + " NUMERIC NOT NULL, "
                + BROADCAST_MESSAGE_EDIT + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_FROM + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_HASH_CONTENT_KEY + " TEXT,"
                + BROADCAST_MESSAGE_GLOBAL_ID + " NUMERIC DEFAULT -1,"
                + BROADCAST_MESSAGE_READ_TO_DELETE_MILLISEC + " INTEGER DEFAULT 0, "
                + BROADCAST_MESSAGE_BURN_TIME + " NUMERIC DEFAULT 0, "
                + BROADCAST_MESSAGE_FROM_UUID + " TEXT, "
                + BROADCAST_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT -1, "
                + BROADCAST_MESSAGE_PLAY_STATUS + " INTEGER DEFAULT 1,"
                + BROADCAST_MESSAGE_FEEDBACK_RECORD + " TEXT DEFAULT '',"
                + BROADCAST_MESSAGE_NOTE_TYPE + " INTEGER DEFAULT 0"
                + ")";

        return SQLCreateTable;
    }

    /**
     * global_id is the primary key but is declared NUMERIC, not INTEGER, so it is not a rowid
     * alias; SQLite enforces its uniqueness through a separate automatic index. feedback_comment
     * and owner are required, so an insert with no comment text must pass '' rather than NULL.
     * duedate falls back to -1 and the other numbers to 0.
     */
    public static String getCreateFeedbackMessageTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + FEEDBACK_MESSAGE_TABLE_NAME + " ("
                + FEEDBACK_MESSAGE_GLOBAL_ID + " NUMERIC PRIMARY KEY, "
                + FEEDBACK_MESSAGE_CHATROOM_ID + " INTEGER DEFAULT 0, "
                + FEEDBACK_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + FEEDBACK_MESSAGE_VALUE + " INTEGER DEFAULT 0, "
                + FEEDBACK_MESSAGE_COMMENT + " TEXT NOT NULL, "
                + FEEDBACK_MESSAGE_FEEDBACK_ID + " NUMERIC DEFAULT 0, "
                + FEEDBACK_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT 0, "
                + FEEDBACK_MESSAGE_OWNER + " TEXT NOT NULL, "
                + FEEDBACK_MESSAGE_DUEDATE + " NUMERIC DEFAULT -1"
                + ")";

        return SQLCreateTable;
    }

    /**
     * Mirrors getCreateFeedbackMessageTable with group_id in place of chat_room_id. The same key,
     * required columns and defaults apply, and the two strings are kept in step only by hand.
     */
    public static String getCreateFeedbackGroupMessageTable() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + FEEDBACK_GROUP_MESSAGE_TABLE_NAME + " ("
                + FEEDBACK_GROUP_MESSAGE_GLOBAL_ID + " NUMERIC PRIMARY KEY, "
                + FEEDBACK_GROUP_MESSAGE_GROUP_ID + " INTEGER DEFAULT 0, "
                + FEEDBACK_GROUP_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + FEEDBACK_GROUP_MESSAGE_VALUE + " INTEGER DEFAULT 0, "
                + FEEDBACK_GROUP_MESSAGE_COMMENT + " TEXT NOT NULL, "
                + FEEDBACK_GROUP_MESSAGE_FEEDBACK_ID + " NUMERIC DEFAULT 0, "
                + FEEDBACK_GROUP_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT 0, "
                + FEEDBACK_GROUP_MESSAGE_OWNER + " TEXT NOT NULL, "
                + FEEDBACK_GROUP_MESSAGE_DUEDATE + " NUMERIC DEFAULT -1"
                + ")";

        return SQLCreateTable;
    }

    /**
     * One row per url, the TEXT primary key. delay_time and test_time are NOT NULL with no
     * default, so every insert must give both. A plain insert for a url already present fails, so
     * re-recording one needs an UPDATE or INSERT OR REPLACE.
     */
    public static String GetTurnSpeedTable() {
        return "CREATE TABLE IF NOT EXISTS " + TURN_SPEED_TABLE_NAME + " ("
                + TURN_SPEED_URL + " TEXT PRIMARY KEY, "
                + TURN_SPEED_DELAY_TIME + " NUMERIC NOT NULL, "
                + TURN_SPEED_TEST_TIME + " INTEGER NOT NULL)";
    }

    /**
     * Keyed by topic, so each topic holds a single pair of values. A topic row inserted without
     * them reads back sequence 0 and server time 0.
     */
    public static String getCreateLastSequenceTable() {
        return "CREATE TABLE IF NOT EXISTS " + LAST_SEQUENCE_TABLE_NAME + " ( "
                + LAST_SEQUENCE_TOPIC + " TEXT PRIMARY KEY , "
                + LAST_SEQUENCE_ID + " NUMERIC DEFAULT 0 , "
                + LAST_SEQUENCE_SERVER_TIME + " NUMERIC DEFAULT 0 )";
    }

    /**
     * The AUTOINCREMENT id grows with each insert and is never reused, so reading rows by
     * ascending id returns them in insertion order even after deletes. control_type and payload
     * are both required.
     */
    public static String getCreateUnfinishedTaskTable() {
        return "CREATE TABLE IF NOT EXISTS " + UNFINISHED_TASK_TABLE_NAME + " ( "
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + UNFINISHED_TASK_CONTROL_TYPE + " INTEGER NOT NULL , "
                + UNFINISHED_TASK_PAYLOAD + " TEXT NOT NULL )";
    }

    /**
     * task_type defaults to 0, which is TransTaskType.OUT's ordinal. status defaults to -1, which
     * is not the ordinal of any TransTaskStatus constant. temp_filename, filename, filelength and
     * tr_time accept NULL, and owner is the only required column.
     */
    public static String getCreateTransTaskTable() {
        return "CREATE TABLE IF NOT EXISTS " + TRANS_TASK_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TRANS_TASK_TYPE + " INTEGER DEFAULT 0, "
                + TRANS_TASK_TEMP_NAME + " TEXT , "
                + TRANS_TASK_NAME + " TEXT , "
                + TRANS_TASK_FILE_LENGTH + " NUMERIC , "
                + TRANS_TASK_TR_TIME + " NUMERIC , "
                + TRANS_TASK_TR_ID + " INTEGER DEFAULT -1, "
                + TRANS_TASK_STATUS + " INTEGER DEFAULT -1, "
                + TRANS_TASK_OWNER + " TEXT NOT NULL )";
    }

    /**
     * setting_key is the TEXT primary key, so each key holds one value. setting_value is NOT NULL,
     * so clearing a setting means deleting its row or storing '' rather than writing NULL.
     */
    public static String getCreateSettingTable() {
        return "CREATE TABLE IF NOT EXISTS " + SETTING_TABLE_NAME + " ( "
                + SETTING_KEY + " TEXT PRIMARY KEY , "
                + SETTING_VALUE + " TEXT NOT NULL )";
    }

    /**
     * The composite key (notify_task, is_group) lets the same notify_task text exist once with
     * each is_group value. chatroom_id is required but is not part of the key. title, message and
     * notify_tag fall back to '', and create_time to 0.
     */
    public static String getNotificationTaskTable() {
        return "CREATE TABLE IF NOT EXISTS " + NOTIFICATION_TASK_TABLE_NAME + " ( "
                + NOTIFICATION_TASK_NOTIFY_TASK + " TEXT NOT NULL , "
                + NOTIFICATION_TASK_IS_GROUP + " INTEGER NOT NULL , "
                + NOTIFICATION_TASK_CHATROOM_ID + " INTEGER NOT NULL  , "
                + NOTIFICATION_TASK_CREATE_TIME + " INTEGER DEFAULT 0 , "
                + NOTIFICATION_TASK_TITLE + " TEXT DEFAULT '' , "
                + NOTIFICATION_TASK_MESSAGE + " TEXT DEFAULT '' , "
                + NOTIFICATION_TASK_NOTIFY_TAG + " TEXT DEFAULT '' , "
                + " PRIMARY KEY ( " + NOTIFICATION_TASK_NOTIFY_TASK + " , "
                + " " + NOTIFICATION_TASK_IS_GROUP + ") )";
    }

    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid and may be supplied by
     * the insert. target and auto_reply are required text, so an entry with no reply text must
     * store ''. type, time_from, time_to and repeat fall back to 0.
     */
    public static String getCreateNoDisturbTable() {
        return "CREATE TABLE IF NOT EXISTS " + NO_DISTURB_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY , "
                + NO_DISTURB_TYPE + " INTEGER DEFAULT 0, "
                + NO_DISTURB_TARGET + " TEXT NOT NULL, "
                + NO_DISTURB_FROM + " NUMERIC DEFAULT 0, "
                + NO_DISTURB_TO + " NUMERIC DEFAULT 0, "
                + NO_DISTURB_REPEAT + " INTEGER DEFAULT 0, "
                + NO_DISTURB_AUTO_REPLY + " TEXT NOT NULL "
                + ") ";
    }

    /**
     * global_id, keep_id, server_time, chatroom_id, time and create_time are required with no
     * default; the remaining columns fall back to 0 or ''. The download status column must be
     * written as downloadStatus in raw SQL. getSetIndexSQL adds indexes on keep_id and
     * message_type.
     */
    public static String getCreateSafeBoxMessageTable() {
        String sCreate = "CREATE TABLE IF NOT EXISTS " + SAFE_BOX_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SAFE_BOX_MESSAGE_GLOBAL_ID + " INTEGER NOT NULL, "
                + SAFE_BOX_MESSAGE_KEEP_ID + " INTEGER NOT NULL, "
                + SAFE_BOX_MESSAGE_SERVER_TIME + " INTEGER NOT NULL, "
                + SAFE_BOX_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + SAFE_BOX_MESSAGE_MSG + " TEXT DEFAULT '', "
                + SAFE_BOX_MESSAGE_CHATROOM_ID + " INTEGER NOT NULL, "
                + SAFE_BOX_MESSAGE_TIME + " INTEGER NOT NULL, "
                + SAFE_BOX_MESSAGE_SENDER + " TEXT DEFAULT '', "
                + SAFE_BOX_MESSAGE_DOWNLOAD_STATUS + " INTEGER DEFAULT 0, "
                + SAFE_BOX_MESSAGE_ISGROUP + " INTEGER DEFAULT 0, "
                + SAFE_BOX_MESSAGE_OBJECT_ID + " TEXT DEFAULT '', "
                + SAFE_BOX_MESSAGE_CREATE_TIME + " INTEGER NOT NULL"
                + ")";

        return sCreate;
    }

    /**
     * global_id is INTEGER PRIMARY KEY and therefore the rowid, so each global id is recorded at
     * most once. server_time is required and is_deleted falls back to 0. getSetIndexSQL indexes
     * both server_time and is_deleted.
     */
    public static String getCreateDeletedMessageTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + DELETED_MESSAGE_TABLE_NAME + " ( "
                + DELETED_MESSAGE_GLOBAL_ID + " INTEGER PRIMARY KEY , "
                + DELETED_MESSAGE_SERVER_TIME + " NUMERIC NOT NULL , "
                + DELETED_MESSAGE_IS_DELETED + " INTEGER DEFAULT 0 )";
        return createSql;
    }

    /**
     * chatroom_name is the TEXT primary key, one row per name. delete_time is required and
     * is_deleted falls back to 0.
     */
    public static String getCreateDeletedChatroomTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + DELETED_CHATROOM_TABLE_NAME + " ( "
                + DELETED_CHATROOM_NAME + " TEXT PRIMARY KEY , "
                + DELETED_CHATROOM_DELETE_TIME + " NUMERIC NOT NULL , "
                + DELETED_CHATROOM_IS_DELETED + " INTEGER DEFAULT 0 )";
        return createSql;
    }

    /**
     * tag_id is INTEGER PRIMARY KEY and is the rowid; tag_name is required. When omitted, status
     * falls back to 1, new_tag to -1 and member_count to 0. member_count is a stored number, and
     * nothing in this DDL keeps it equal to the number of TagContact rows for the tag.
     */
    public static String getCreateTagTable() {
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + TAG_TABLE_NAME + " ( "
                + TAG_TAG_ID + " INTEGER PRIMARY KEY , "
                + TAG_TAG_NAME + " TEXT NOT NULL , "
                + TAG_MEMBER_COUNT + " INTEGER DEFAULT 0 , "
                + TAG_STATUS + " INTEGER DEFAULT 1 , "
                + TAG_NEW_TAG + " INTEGER DEFAULT -1 "
                + ") ";
        return sqlCreate;
    }

    /**
     * The key is the triple (tag_id, user_id, contact_type), so the same user_id can appear in one
     * tag once per contact_type. Example: (7, 42, 0) and (7, 42, 1) can coexist, but a second
     * plain insert of (7, 42, 0) fails. tag_id and user_id fall back to 0, so two inserts that
     * omit both and share contact_type 0 collide on (0, 0, 0).
     */
    public static String getCreateTagContactTable() {
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + TAG_CONTACT_TABLE_NAME + " ( "
                + TAG_CONTACT_TAG_ID + " INTEGER DEFAULT 0  , "
                + TAG_CONTACT_USER_NAME + " TEXT NOT NULL , "
                + TAG_CONTACT_USER_ID + " INTEGER DEFAULT 0 , "
                + TAG_CONTACT_CONTACT_TYPE + " INTEGER DEFAULT 0 , "
                + TAG_CONTACT_STATUS + " INTEGER DEFAULT 1 , "
                + " PRIMARY KEY ( " + TAG_CONTACT_TAG_ID + " , " + TAG_CONTACT_USER_ID + " , " + TAG_CONTACT_CONTACT_TYPE + " ) )";
        return sqlCreate;
    }

    /**
     * call_key is the TEXT primary key, so each key string is stored once; save_time falls back to
     * 0.
     */
    public static String getCreateRtcCallTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + RTC_CALL_TABLE_NAME + " ("
                + RTC_CALL_KEY + " TEXT PRIMARY KEY , "
                + RTC_CALL_SAVE_TIME + " NUMERIC DEFAULT 0 ) ";
        return createSql;
    }

    /**
     * chatroom_id and global_id are required; msg and owner fall back to '', and the numeric
     * columns to 0. With only the AUTOINCREMENT id unique, one message can have several reminder
     * rows. ReminderMessage_chatroom_id_idx indexes chatroom_id.
     */
    public static String getCreateReminderMessageTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + REMINDER_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + REMINDER_MESSAGE_CHATROOM_ID + " INTEGER NOT NULL, "
                + REMINDER_MESSAGE_GLOBAL_ID + " INTEGER NOT NULL, "
                + REMINDER_MESSAGE_MSG + " TEXT DEFAULT '', "
                + REMINDER_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + REMINDER_MESSAGE_OWNER + " TEXT DEFAULT '', "
                + REMINDER_MESSAGE_CREATE_TIME + " NUMERIC DEFAULT 0, "
                + REMINDER_MESSAGE_TRIGGER_TIME + " NUMERIC DEFAULT 0, "
                + REMINDER_MESSAGE_ISGROUP + " INTEGER DEFAULT 0, "
                + REMINDER_MESSAGE_UNREAD + " INTEGER DEFAULT 0, "
                + REMINDER_MESSAGE_UPDATE_TIME + " INTEGER DEFAULT 0"
                + ")";

        return createSql;
    }

    /**
     * task_id is a TEXT primary key, so SQLite does not generate it. The inserting code has to
     * provide the id string, and a repeated id conflicts. chat_room_id is required, and the other
     * columns fall back to 0 or ''.
     */
    public static String getCreateScheduleMessgeTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + SCHEDULE_MESSAGE_TABLE_NAME + " ("
                + SCHEDULE_MESSAGE_TASK_ID + " TEXT PRIMARY KEY, "
                + SCHEDULE_MESSAGE_CHATROOM_ID + " INTEGER NOT NULL, "
                + SCHEDULE_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + SCHEDULE_MESSAGE_MSG + " TEXT DEFAULT '', "
                + SCHEDULE_MESSAGE_CREATE_TIME + " NUMERIC DEFAULT 0, "
                + SCHEDULE_MESSAGE_TASK_TIME + " NUMERIC DEFAULT 0"
                + ")";

        return createSql;
    }

    /**
     * Mirrors getCreateScheduleMessgeTable, with a required group_id in place of chat_room_id and
     * the same text task_id key.
     */
    public static String getCreateScheduleGroupMessgeTable() {
        String createSql = "CREATE TABLE IF NOT EXISTS " + SCHEDULE_GROUP_MESSAGE_TABLE_NAME + " ("
                + SCHEDULE_GROUP_MESSAGE_TASK_ID + " TEXT PRIMARY KEY, "
                + SCHEDULE_GROUP_MESSAGE_GROUP_ID + " INTEGER NOT NULL, "
                + SCHEDULE_GROUP_MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + SCHEDULE_GROUP_MESSAGE_MSG + " TEXT DEFAULT '', "
                + SCHEDULE_GROUP_MESSAGE_CREATE_TIME + " NUMERIC DEFAULT 0, "
                + SCHEDULE_GROUP_MESSAGE_TASK_TIME + " NUMERIC DEFAULT 0"
                + ")";

        return createSql;
    }


    /**
     * topic and message text are required, and server_time falls back to 0. temp_message_idx in
     * getSetIndexSQL indexes server_time, so queries that filter or order by it can use that
     * index.
     */
    public static String getCreateTempMessage() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + TEMP_MESSAGE_TABLE_NAME + " ("
                + COMMON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TEMP_MESSAGE_TOPIC + " TEXT NOT NULL, "
                + TEMP_MESSAGE_MESSAGE + " TEXT NOT NULL, "
                + TEMP_MESSAGE_MESSAGE_SERVER_TIME + " NUMERIC DEFAULT 0"
                + ")";
        return SQLCreateTable;
    }

    /**
     * sequence_id is a NUMERIC primary key, so each value is stored once and a second plain INSERT
     * of it fails; INSERT OR IGNORE turns that case into a no-op. create_time falls back to 0.
     */
    public static String getCreateProcessSeqId() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + PROCESSED_SEQ_ID_TABLE_NAME + " ("
                + PROCESSED_SEQ_ID_PK + " NUMERIC PRIMARY KEY, "
                + PROCESSED_SEQ_ID_CREATE_TIME + " NUMERIC DEFAULT 0"
                + ")";
        return SQLCreateTable;
    }

    /**
     * The composite key (group_id, account_name) holds one read_time per account per group.
     * read_time has no default, so a row inserted without it reads back NULL. Example: inserting
     * (3, x, 100) and then INSERT OR REPLACE of (3, x, 200) leaves one row, with 200.
     */
    public static String getCreateGroupRead() {
        String SQLCreateTable = "CREATE TABLE IF NOT EXISTS " + GROUP_READ_TABLE_NAME + " ("
                + GROUP_READ_ID + " INTEGER NOT NULL, "
                + GROUP_READ_ACCOUNT_NAME + " TEXT NOT NULL,"
                + GROUP_READ_TIME + " NUMERIC, "
                + "PRIMARY KEY(" + GROUP_READ_ID + ", " + GROUP_READ_ACCOUNT_NAME + ")" + ")";
        return SQLCreateTable;
    }


    /**
     * Joins every index statement into one string, each ending in a semicolon. The caller
     * therefore has to run it through an API that executes several statements from one string.
     */
    public static String getSetIndexSQL() {
        // Each CREATE INDEX fails if its table is not there yet, so the table getters must run
        // first. IF NOT EXISTS skips any index whose name already exists, even if the existing
        // index covers other columns than those written here.
        StringBuilder sb = new StringBuilder();
        // The first ten statements spell table and column names as literals, not through the
        // constants, so renaming a constant does not update them. SQLite matches identifiers
        // without regard to case, so Announce here names the table created as announce.
        sb.append("CREATE INDEX IF NOT EXISTS announce_chatroom_id_idx ON Announce(chat_room_id);");
        sb.append("CREATE INDEX IF NOT EXISTS announce_time_idx ON Announce(start_date);");
        // A composite index serves queries that constrain its leading columns in order. Example:
        // WHERE chat_room_id = 5 AND show = 1 uses this index fully, while WHERE show = 1 alone
        // cannot use it because show is not its first column.
        sb.append("CREATE INDEX IF NOT EXISTS message_chatroom_id_show_from_idx ON message(chat_room_id, show);");
        // Covers (chat_room_id, from_device, owner, show). It also serves filters on chat_room_id
        // alone or on chat_room_id plus from_device, so for queries on chat_room_id alone it
        // overlaps the two-column index above.
        sb.append("CREATE INDEX IF NOT EXISTS message_message_load_idx ON message(chat_room_id, from_device, owner, show);");
        sb.append("CREATE INDEX IF NOT EXISTS message_server_time_idx ON message(server_time);");
        // The three group_message indexes repeat the message ones with group_id as the leading
        // column instead of chat_room_id.
        sb.append("CREATE INDEX IF NOT EXISTS group_message_chatroom_id_show_from_idx ON group_message(group_id, show);");
        sb.append("CREATE INDEX IF NOT EXISTS group_message_message_load_idx ON group_message(group_id, from_device, owner, show);");
        sb.append("CREATE INDEX IF NOT EXISTS group_message_server_time_idx ON group_message(server_time);");
        // Indexes on the reminder room column and the safe box type column. Both spell the column
        // strings directly: chatroom_id and message_type.
        sb.append("CREATE INDEX IF NOT EXISTS ReminderMessage_chatroom_id_idx ON ReminderMessage(chatroom_id);");
        sb.append("CREATE INDEX IF NOT EXISTS SafeBoxMessage_msg_type_idx ON SafeBoxMessage(message_type);");
        // From here on, names come from the constants, so they follow any change to those
        // constants. The space before the parenthesis after the message table name makes no
        // difference to SQLite.
        sb.append("CREATE INDEX IF NOT EXISTS message_global_id_idx ON " + MESSAGE_TABLE_NAME + " (" + MESSAGE_GLOBAL_ID + ");");
        sb.append("CREATE INDEX IF NOT EXISTS group_message_global_id_idx ON " + GROUP_MESSAGE_TABLE_NAME + "(" + GROUP_MESSAGE_GLOBAL_ID + ");");
        // Two separate single-column indexes on contact. A query that filters on both user_id and
        // account_name usually uses only one of them.
        sb.append("CREATE INDEX IF NOT EXISTS contact_user_id_idx ON " + CONTACT_TABLE_NAME + "(" + CONTACT_USER_ID + ");");
        sb.append("CREATE INDEX IF NOT EXISTS contact_account_name_idx ON " + CONTACT_TABLE_NAME + "(" + CONTACT_ACCOUNT_NAME + ");");
        sb.append("CREATE INDEX IF NOT EXISTS chatroom_idx ON " + CHATROOM_TABLE_NAME + "(" + CHATROOM_CONTACT_ID + ");");
        // Indexes NotificationTask on (chatroom_id, is_group), the columns that are not the
        // leading part of its primary key.
        sb.append("CREATE INDEX IF NOT EXISTS notification_idx ON " + NOTIFICATION_TASK_TABLE_NAME + "(" + NOTIFICATION_TASK_CHATROOM_ID + ", " + NOTIFICATION_TASK_IS_GROUP + ");");
        sb.append("CREATE INDEX IF NOT EXISTS keep_id_idx ON " + SAFE_BOX_MESSAGE_TABLE_NAME + "(" + SAFE_BOX_MESSAGE_KEEP_ID + ");");
        sb.append("CREATE INDEX IF NOT EXISTS deleted_message_time_idx ON " + DELETED_MESSAGE_TABLE_NAME + "(" + DELETED_MESSAGE_SERVER_TIME + ");");
        sb.append("CREATE INDEX IF NOT EXISTS deleted_message_is_deleted ON " + DELETED_MESSAGE_TABLE_NAME + "(" + DELETED_MESSAGE_IS_DELETED + ");");
        sb.append("CREATE INDEX IF NOT EXISTS deleted_chatroom_is_deleted ON " + DELETED_MESSAGE_TABLE_NAME + "(" + DELETED_MESSAGE_IS_DELETED + ");");
        sb.append("CREATE INDEX IF NOT EXISTS contact_friend_idx ON " + CONTACT_TABLE_NAME + "(" + CONTACT_FRIEND + ");");
        sb.append("CREATE INDEX IF NOT EXISTS contact_favorite_idx ON " + CONTACT_TABLE_NAME + "(" + CONTACT_FAVORITE + ");");
        sb.append("CREATE INDEX IF NOT EXISTS group_favorite_idx ON " + GROUP_INFO_TABLE_NAME + "(" + GROUP_INFO_FAVORITE + ");");
        // The tr_id and tr_time columns both default to -1, so rows inserted without them all
        // share the index key (-1, -1). The same holds for the message_tridtime_idx statement that
        // follows.
        sb.append("CREATE INDEX IF NOT EXISTS group_message_tridtime_idx ON " + GROUP_MESSAGE_TABLE_NAME + "(" + GROUP_MESSAGE_TR_ID + ", " + GROUP_MESSAGE_TR_TIME + ");");
        sb.append("CREATE INDEX IF NOT EXISTS message_tridtime_idx ON " + MESSAGE_TABLE_NAME + "(" + MESSAGE_TR_ID + ", " + MESSAGE_TR_TIME + ");");
        // Two separate NotificationMessage indexes, one on time and one on global_id, matching the
        // nullable columns of getCreateNotificationMessageTable.
        sb.append("CREATE INDEX IF NOT EXISTS notification_message_idx ON " + NOTIFICATION_MESSAGE_TABLE_NAME + "(" + NOTIFICATION_MESSAGE_TIME + ");");
        sb.append("CREATE INDEX IF NOT EXISTS notification_message_globalId_idx ON " + NOTIFICATION_MESSAGE_TABLE_NAME + "(" + NOTIFICATION_MESSAGE_GLOBAL_ID + ");");
        sb.append("CREATE INDEX IF NOT EXISTS UrlPreviewLinks_idx ON " + URL_PREVIEW_TABLE_NAME + "(" + URL_PREVIEW_LINK + ");");
        // temp_message is indexed on server_time only. Its topic column has no index, so a lookup
        // by topic scans the table.
        sb.append("CREATE INDEX IF NOT EXISTS temp_message_idx ON " + TEMP_MESSAGE_TABLE_NAME + "(" + TEMP_MESSAGE_MESSAGE_SERVER_TIME + ");");

        // Returns the statements in the order they were appended; nothing here executes them.
        return sb.toString();
    }
}
