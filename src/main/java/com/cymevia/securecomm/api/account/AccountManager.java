package com.cymevia.securecomm.api.account;

import android.content.Context;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.cymevia.securecomm.SecureCommApplication;

// Constants, endpoint URL fields and shared state used by the account API requests.
@SuppressWarnings("unchecked")
public class AccountManager {

	private static final String TAG;

	/**
	 * Body keys are JSON field names and must match the server's spelling and case exactly.
	 */
	private static final String BODY_KEY_MESSAGES = "messages";

	private static final String BODY_KEY_TOPIC = "topic";
	private static final String BODY_KEY_TOPICS = "topics";
	/**
	 * The wire name is "type" even though the constant is named for the message type.
	 */
	private static final String BODY_KEY_MSG_TYPE = "type";
	private static final String BODY_KEY_TASKTIME = "taskTime";
	private static final String BODY_KEY_PAYLOAD = "payload";

	/**
	 * Result codes 25 to 34 are each used exactly once across the chat constants, including
	 * NO_PERMISSION and CLOSE_CHAT_FAIL. A new code must not reuse one of these values, or two
	 * outcomes would compare equal.
	 */
	public static final int CREATE_CHAT_SUCCESS = 25;
	public static final int CREATE_CHAT_FAIL = 26;
	public static final int INVITE_TO_CHAT_SUCCESS = 27;
	public static final int INVITE_TO_CHAT_FAIL = 28;
	public static final int KICK_FROM_CHAT_SUCCESS = 29;
	public static final int KICK_FROM_CHAT_FAIL = 30;
	private static final int CLOSE_CHAT_FAIL = 32;

	public static final int NO_PERMISSION = 31;

	public static final int CHANGE_CHAT_TITLE_SUCCESS = 33;
	public static final int CHANGE_CHAT_TITLE_FAIL = 34;

	/**
	 * Every placeholder is filled by String.format: two %s and then %d, so server_time must be an
	 * int or long, and a String there throws IllegalFormatConversionException. For example, "r1",
	 * "12" and 1000L give "/message/get_message/r1/sequence_id/12?count=50&server_time=1000". The
	 * page size stays fixed at 50.
	 */
	private static final String URL_GET_MESSAGE = "/message/get_message/%s/sequence_id/%s?count=50&server_time=%d";
	/**
	 * The first argument fills %s and the second fills %d, so the argument order is fixed.
	 */
	private static final String URL_GET_PREV_MESSAGE = "/message/get_prev_message/%s?server_time=%d";
	/**
	 * This uses the same two-segment shape as URL_GET_MESSAGE, but with no count or server_time
	 * query.
	 */
	private static final String URL_HAVE_NEW_MESSAGE = "/message/have_new_message/%s/sequence_id/%s";
	/**
	 * This is the only message path that ends in a slash and has no placeholder, so a segment
	 * appended to it must not start with another slash.
	 */
	private final static String URL_SET_READ = "/message/set_read/";
	private static final String URL_GET_CHATROOM_READ = "/message/get_chatroom_read/%s";
	/**
	 * The two %s slots are filled in order, first the path value and then the reader.
	 */
	private static final String URL_GET_PERSONAL_READ = "/message/get_personal_read/%s/reader/%s";
	/**
	 * The %s comes first and the %d second, so server_time must be integral here as well.
	 */
	private static final String URL_SYNC_READ = "/message/sync_read/%s/server_time/%d";
	/**
	 * The %d slot takes an integral value. The delete path below adds the task as %s after that
	 * same number.
	 */
	private static final String URL_SCHEDULE_MESSAGE = "/message/v2/schedule/%d";
	private static final String URL_DELETE_SCHEDULE_MESSAGE = "/message/v2/schedule/%d/task/%s";

	private static String PREFIX = "";
	/**
	 * 443 is the standard HTTPS port. The field is not final, so it can be reassigned at runtime.
	 */
	private static int PORT = 443;
	/**
	 * The URL fields below have no initializer, so each holds null until it is assigned.
	 * Concatenating a null field into a request path yields the text "null" rather than failing.
	 */
	private static String URL_CHECK_ACCOUNT;
	private static String URL_CHANGE_PASSWORD;
	private static String URL_CHECK_VERSION;
	private static String URL_CHANGE_EMAIL;

	private static String URL_LOGOUT;
	private static String URL_UPDATE_REGID;
	private static String URL_ANNOUNCEMENT;
	private static String URL_PERSONAL_ANNOUNCEMENT;
	private static String URL_GET_GROUP_ANNOUNCE;

	private static String URL_INVITE_TO_CHATROOM;
	private static String URL_KICK_FROM_CHATROOM;
	private static String URL_CLOSE_CHATROOM;
	private static String URL_CHANGE_CHATROOM_TITLE;

	private static String URL_POST_CHAT_KEY;
	private static String URL_GET_CHAT_KEY;
	private static String URL_POST_DEFAULT_CHAT_KEY;
	private static String URL_GET_DEFAULT_CHAT_KEY;
	private static String URL_MODIFY_CONTACT;
	private static String URL_GET_CONTACTS;

	private static String URL_SAVE_REMOTE_CONTROL_ID;
	private static String URL_GET_REMOTE_CONTROL_ID;
	private static String URL_GET_REMOTE_CONTROL;
	private static String URL_GET_SYS_REMOTE_CONTROL;

	private static String URL_RESET_PASSWORD;
	private static String URL_RESENT_VERIFY_CODE;

	private static String URL_REMOTE_DELETE;

	private static String URL_CHECK_VALIDATE_CODE;

	private static String URL_SAVE_PRIVATE_KEY;
	private static String URL_GET_PRIVATE_KEY;

	private static String URL_GET_DESKTOP;
	private static String URL_DESKTOP_VERIFY;

	private static String URL_KEY_SYNC_PUT;
	private static String URL_KEY_SYNC_GET;

	private static String URL_GET_LOGIN_DESKTOP;

	private static String URL_GET_DESKTOP_PERMISSION;
	private static String URL_SET_DESKTOP_PERMISSION;
	private static String URL_DESKTOP_LOGOUT;
	private static String URL_SET_DISPLAYNAME;
	private static String URL_GET_DISPLAYNAME;
	private static String URL_GET_SEARCH_USER;

	private static String URL_BLOCK_CONTACT;
	private static String URL_UNBLOCK_CONTACT;

	private static String URL_CREATE_CHATROOM_V2;
	private static String URL_GET_CHATROOM_DATA;
	private static String URL_SET_GROUP_POSITION;
	private static String URL_SET_BOT_GROUP_POSITION;
	private static String URL_GET_ALL_CHATROOM_DATA;
	private static String URL_GET_SINGLE_CHATROOM_DATA;
	private static String URL_POST_CHATROOM_MEMBER;
	private static String URL_GET_BLOCK_CHATROOM_LIST;

	private static String URL_UPDATE_PROFILE;
	private static String URL_DELETE_ACCOUNT;
	private static String URL_PHONE_VALID;
	private static String URL_GET_ALL_DEVICES_PERMISSION;
	private static String URL_GET_USER_ONE_DEVICE_PERMISSION;
	private static String URL_UPDATE_DEVICE_PERMISSIONS;
	private static String URL_LOGOUT_USERS_DEVICE;
	private static String URL_CLEAR_USERS_DEVICE;
	private static String URL_MODIFY_DEVICE_NAME;
	private static String URL_SECONDARY_DEVICE_PUBLISH_TOKEN;
	private static String URL_LOGIN_AUTH;
	private static String URL_GET_DEVICE_ID;
	private static String URL_GET_LOGIN_TICKET;
	private static String URL_CHECK_LOGIN;
	private static String URL_REFRESH_JWT;
	private static String URL_GET_JWT_TOKEN;
	private static AccountManager instance;
	/**
	 * This field initializer runs on every construction of an AccountManager, before any
	 * constructor body.
	 */
	private Context mContext = SecureCommApplication.getInstance();
	private Gson gson;
	/**
	 * This queue is static while gson is per-instance, so every AccountManager shares one queue.
	 */
	private static RequestQueue mRequestQueue;

	private static String URL_WEB_LOGOUT;
	private static String URL_WEB_GET_IS_CLEAR;

	private static String URL_AUTO_REPLY;
	private static String URL_AUTO_REPLY_EDIT;

	private static String URL_GET_TAG;
	private static String URL_SET_TAG;
	private static String URL_DELETE_TAG;
	private static String URL_ADD_TAG_CONTACT;
	private static String URL_DELETE_TAG_CONTACT;

	private static String URL_GET_ROOM_NOTE_LIST;
	private static String URL_DELETE_NOTE;
	private static String URL_DELETE_NOTE_BY_ADMIN;
	private static String URL_GET_NOTE;

	private static String URL_GET_LIKE_DETAIL;
	private static String URL_POST_LIKE;
	private static String URL_DELETE_LIKE;
	private static String URL_DELETE_REPLY;

	private static String URL_BROADCAST;

	private static String URL_CHANGE_USER_PUBLISH_TOKEN;

	private static String URL_ADD_FRIEND;
	private static String URL_DELETE_FRIEND;

	private static String URL_GET_RECOMMEND_FRIEND;

	private static String URL_GET_PROFILE_BY_ID;
	private static String URL_GET_PROFILE_BY_NAME;

	private static String URL_POST_PROFILE_GET_BY_NAME;
	private static String URL_POST_PROFILE_GET_BY_USER_ID;

	private static String URL_REGISTER_V2;
	private static String URL_REGISTER_VERIFY_V2;

	private static String URL_REMOTE_SETTING;

	private static String URL_SYNC_DELETE_MESSAGE;
	private static String URL_SYNC_DELETE_CHATROOM;

	private static String URL_GET_SYNC_DELETE_MESSAGE;
	private static String URL_GET_SYNC_DELETE_CHATROOM;
	private static String URL_POST_DELETE_ALL_CHATROOM_MESSAGES;

	private static String URL_SEND_MESSAGE;
	private static String URL_LOGIN_V2;
	private static String URL_LOGIN_PHONE_V2;
	private static String URL_LOGIN_VERIFY_V2;

	private static String URL_POST_USER_SETTING_FILTER_MESSAGE;
	private static String URL_GET_USER_SETTING_FILTER_MESSAGE;
	private static String URL_POST_USER_SETTING_PREVENT_SEARCH;
	private static String URL_GET_USER_SETTING_PREVENT_SEARCH;

	private static String URL_POST_ILLEGAL_REPORT;

	private static String URL_GET_QRCODE_INFO;
	private static String URL_POST_QRCODE_ACTION;
	private static String URL_GET_QRCODE_FRIEND;
	private static String URL_POST_QRCODE_FRIEND;
	private static String URL_DELETE_QRCODE_FRIEND;
	private static String URL_GET_QRCODE_CHATROOM;
	private static String URL_POST_QRCODE_CHATROOM;
	private static String URL_POST_QRCODE_CHATROOM_SWITCH;
	private static String URL_DELETE_QRCODE_CHATROOM;
	/**
	 * Both slots are %d, so both arguments must be integral values.
	 */
	private final static String URL_STICKER_SHOP = "/stickershop/%d/product/%d";
	private final static String URL_STICKER_DETAIL = "/stickershop/v2/product/detail?productId=%d";
	private final static String URL_STICKER_MINE = "/stickershop/v2/product/mine";
	/**
	 * String.format does not URL-encode, so a language value containing a space, "&" or "="
	 * changes the query string rather than staying one parameter. The version must be integral
	 * because of %d.
	 */
	private final static String URL_STICKER_KEYWORD = "/stickershop/package/keyword?language=%s&version=%d";

	private static String URL_POST_INVITE_BOT;
	private static String URL_POST_KICK_BOT;

	private static String URL_POST_PRIVATE_MESSAGE_PERMISSION;
	private static String URL_PUT_MEMBER_ADMIN_LEVEL;
	private static String URL_PUT_SET_MESSAGE_SURVIVAL_TIME;

	private static String URL_HANGUP;
	private static String URL_CALL_REPORT;

	private static String URL_MESSAGE_NOTIFY;

	private static String URL_MARKETING_CHECK_IN;
	private static String URL_MARKETING_PRIZE_DRAW;
	private static String URL_MARKETING_PRIZE_ME;
	private static String URL_MARKETING_ACTIVITY_INFORMATION;
	private static String URL_MARKETING_POINT_INFORMATION;
	private static String URL_MARKETING_POINT_LOG;
	private static String URL_MARKETING_POINT_TRANSACTION;
	private static String URL_MARKETING_CREDIT_INFORMATION;
	private static String URL_MARKETING_CREDIT_LOG;
	private static String URL_MARKETING_CREDIT_EXPORT;
	private static String URL_MARKETING_CREDIT_EXPORT_DETAIL;
	private static String URL_MARKETING_USER_AUTH;
	private static String URL_MARKETING_ACTIVITY_SHARE;
	private static String URL_MARKETING_MARK_VOUCHER_STATUS;
	private static String URL_MARKETING_FILE_UPLOAD_PRESIGNED_LINK;
	private static String URL_MARKETING_ACTIVITY_I18N;
	private static String URL_MARKETING_CHECK_USER_IS_PARTICIPANT;
	private static String URL_MARKETING_CANCEL_CREDIT_TRANSACTION;
	private static String URL_MARKETING_MISSION_TODAY;
	private static String URL_MARKETING_MISSION_LOG;
	private static String URL_MARKETING_MISSION_COMPLETE;
	private static String URL_MARKETING_COUPON_EXCHANGE;

	/**
	 * This has a fixed format with one integral %d slot, unlike the assignable kanban fields that
	 * follow it.
	 */
	private static final String URL_KANBAN_GET_ALL_SIMPLE = "/message/v2/kanban/%d/all/simple";
	private static String URL_KANBAN_POST_START;
	private static String URL_KANBAN_POST_BOARD;
	private static String URL_KANBAN_POST_CARD;
	private static String URL_KANBAN_POST_REPLY;
	private static String URL_KANBAN_POST_READ;
	private static String URL_KANBAN_POST_DEFAULT_TITLE;
	private static String URL_KANBAN_GET_ALL;
	private static String URL_KANBAN_GET_INFO;
	private static String URL_KANBAN_GET_BOARD;
	private static String URL_KANBAN_GET_CARD_LIST;
	private static String URL_KANBAN_GET_CARD_LIST_BY_FILTER_TYPE;
	private static String URL_KANBAN_GET_DUE_CARD_LIST;
	private static String URL_KANBAN_GET_MY_DUE_CARD_LIST;
	private static String URL_KANBAN_GET_CARD_DETAIL;
	private static String URL_KANBAN_GET_LOG;
	private static String URL_KANBAN_GET_CARD_LOG;
	private static String URL_KANBAN_GET_ARCHIVE;
	private static String URL_KANBAN_GET_SHARE;
	private static String URL_KANBAN_PUT_INFO;
	private static String URL_KANBAN_PUT_BOARD_TITLE;
	private static String URL_KANBAN_PUT_BOARD_POSITION;
	private static String URL_KANBAN_PUT_CARD_BOARD;
	private static String URL_KANBAN_PUT_CARD_POSITION;
	private static String URL_KANBAN_PUT_CARD_TITLE;
	private static String URL_KANBAN_PUT_CARD_ARCHIVE;
	private static String URL_KANBAN_PUT_CARD_UNARCHIVE;
	private static String URL_KANBAN_PUT_CARD_EDIT;
	private static String URL_KANBAN_PUT_SHARE_INVITE;
	private static String URL_KANBAN_PUT_SHARE_KICK;
	private static String URL_KANBAN_DELETE_BOARD;
	private static String URL_KANBAN_DELETE_CARD;
	private static String URL_KANBAN_DELETE_REPLY;
	private static String URL_KANBAN_NOTIFY_EXPIRE;
	private static String URL_KANBAN_FILE_UPLOAD_PRESIGNED_LINK;
	private static String URL_KANBAN_FILE_ADD_POST;
	private static String URL_KANBAN_FILE_DELETE_PUT;
	private static String URL_KANBAN_ARCHIVE_ALL;
	private static String URL_KANBAN_POST_TAG;
	private static String URL_KANBAN_GET_TAG;
	private static String URL_KANBAN_DELETE_TAG;
	private static String URL_KANBAN_PUT_TAG;
	private static String URL_KANBAN_POST_CARD_TAG;
	private static String URL_KANBAN_PUT_CARD_TAG;
	private static String URL_KANBAN_POST_BOARD_SORT;
	private static String URL_KANBAN_POST_CARD_COPY;
	private static String URL_KANBAN_POST_FAVORITE;
	private static String URL_KANBAN_DELETE_FAVORITE;
	private static String URL_KANBAN_CARD_SHARE;
	private static String URL_KANBAN_MODIFY_CHECK_LIST;
	private static String URL_KANBAN_DELETE_CHECK_LIST;

	private static String URL_GET_FIND_PEOPLE_NEARBY;
	private static String URL_GET_PEOPLE_NEARBY_SETTING;
	private static String URL_PUT_SWITCH_SEARCH_BY_NEARBY;

	private static String URL_GET_RECOMMEND_BUSINESS_BOT;

	private static String URL_PUT_EDIT_CONTACT_PERSON_SETTING;

	/**
	 * These two fields are public and not final, so any class can read or overwrite them.
	 */
	public static String URL_GET_API_SPEED_TEST;
	public static String URL_GET_CHATROOM_SPEAKER;

	private final static String URL_PHONE_BINDING;
	private final static String URL_PHONE_VERIFY;
	private final static String URL_PHONE_BINDING_CANCEL;
	private final static String URL_GET_PHONE_BINDING;
	private final static String URL_UPLOAD_USER_CONTACT;
	private final static String URL_RECOMMEND_CONTACT;
	private final static String URL_CONTACT_NOT_RECOMMEND;
	private final static String URL_SET_CONTACT_BLOCK;
	/**
	 * This is the only field in this final block that has an initializer here.
	 */
	private final static String URL_SYNC_USER_CONTACT = "/letstalk/user/address-book/sync";

}
