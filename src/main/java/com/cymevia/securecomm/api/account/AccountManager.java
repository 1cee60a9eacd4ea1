package com.cymevia.securecomm.api.account;

import android.content.Context;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.cymevia.securecomm.SecureCommApplication;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.DesktopPermissionData;
import com.cymevia.securecomm.api.account.data.DisplayNames;
import com.cymevia.securecomm.api.account.data.InviteCode;
import com.cymevia.securecomm.api.account.data.KeyData;
import com.cymevia.securecomm.api.account.data.LoginDesktopData;
import com.cymevia.securecomm.api.account.data.NewDesktopDatas;
import com.cymevia.securecomm.api.net.PostRequest;
import com.cymevia.securecomm.api.net.WalletRequest;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;
import java.util.HashMap;
import java.util.Map;
import android.os.Handler;
import com.cymevia.securecomm.api.account.data.AnnounceData;
import com.cymevia.securecomm.api.account.data.CloudContactDatas;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.api.account.data.RemoteControlID;
import com.cymevia.securecomm.api.account.data.RemoteControls;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.DispatchQueue;
import com.cymevia.securecomm.ui2.view.util.Tools;
import org.json.JSONObject;
import com.cymevia.securecomm.api.account.data.AccountData;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttMessageManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import io.reactivex.rxjava3.core.Observable;
import android.content.pm.PackageInfo;
import android.util.Base64;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.api.account.data.VersionData;
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.ui.util.VersionUtil;
import java.util.Arrays;
import java.util.List;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.net.DownloadFileRequest;
import com.cymevia.securecomm.api.net.MultipartRequest;
import java.io.File;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import android.content.pm.PackageManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cymevia.securecomm.api.net.ApiTrustManager;
import com.cymevia.securecomm.db.data.SpentTimeBean;
import java.net.URL;
import java.security.SecureRandom;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import java.util.Locale;

// Constants, endpoint URL fields and shared state used by the account API requests.
@SuppressWarnings("unchecked")
public class AccountManager {

	private static final String TAG = "AccountManager";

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

	/**
	 * Read only while the URL fields below are initialized. Each concatenation runs once when the
	 * class loads, so assigning a new PREFIX afterwards leaves every URL_ field unchanged. It must
	 * stay declared above them, because Java rejects a static initializer that reads a
	 * later-declared field by its simple name.
	 */
	private static String PREFIX = "";
	/**
	 * 443 is the standard HTTPS port. The field is not final, so it can be reassigned at runtime.
	 */
	private static int PORT = 443;
	private static String URL_CHECK_ACCOUNT = PREFIX + "/AccountSystem/seccom/user_service/check_account";
	private static String URL_CHANGE_PASSWORD = PREFIX + "/AccountSystem/seccom/user_service/change_passwd";
	private static String URL_CHECK_VERSION = PREFIX + "/AccountSystem/seccom/version";
	private static String URL_CHANGE_EMAIL = PREFIX + "/AccountSystem/seccom/user_service/change_email";

	private static String URL_LOGOUT = PREFIX + "/AccountSystem/seccom/user_service/logout";
	private static String URL_UPDATE_REGID = PREFIX + "/AccountSystem/seccom/user_service/update_reg_id";
	/**
	 * Templates with % placeholders are String.format patterns, and the arguments fill them left
	 * to right. %d needs an integral argument and %f a float or double; any other type makes
	 * format throw IllegalFormatConversionException. String.format does not percent-encode, so a
	 * %s value bound for a query string must be encoded first if it can hold reserved characters
	 * such as & or spaces.
	 */
	private static String URL_ANNOUNCEMENT = PREFIX + "/letstalk/announcement/system?id=%d&user=%s";
	private static String URL_PERSONAL_ANNOUNCEMENT = PREFIX + "/letstalk/announcement/personal?id=%d&user=%s";
	private static String URL_GET_GROUP_ANNOUNCE = PREFIX
            + "/AccountSystem/seccom/chatroom_service/get_announcement";

	private static String URL_INVITE_TO_CHATROOM = PREFIX + "/AccountSystem/seccom/chatroom_service/invite";
	private static String URL_KICK_FROM_CHATROOM = PREFIX + "/AccountSystem/seccom/chatroom_service/kick";
	private static String URL_CLOSE_CHATROOM = PREFIX + "/AccountSystem/seccom/chatroom_service/close";
	private static String URL_CHANGE_CHATROOM_TITLE = PREFIX + "/AccountSystem/seccom/chatroom_service/change_title";

	private static String URL_POST_CHAT_KEY = PREFIX + "/letstalk/user/%d/chatkey";
	/**
	 * Two placeholders of different kinds: target takes any value through %s, while key must be
	 * integral.
	 */
	private static String URL_GET_CHAT_KEY = PREFIX + "/letstalk/user/%d/chatkey?target=%s&key=%d";
	private static String URL_POST_DEFAULT_CHAT_KEY = PREFIX + "/letstalk/user/%d/defaultkey";
	private static String URL_GET_DEFAULT_CHAT_KEY = PREFIX + "/letstalk/user/%d/defaultkey?target=%s";
	private static String URL_MODIFY_CONTACT = PREFIX + "/AccountSystem/seccom/user_service/modify_contacts";
	private static String URL_GET_CONTACTS = PREFIX + "/AccountSystem/seccom/user_service/get_contacts";

	private static String URL_SAVE_REMOTE_CONTROL_ID = PREFIX
            + "/AccountSystem/seccom/user_service/save_remote_control_id";
	private static String URL_GET_REMOTE_CONTROL_ID = PREFIX
            + "/AccountSystem/seccom/user_service/get_remote_control_id";
	private static String URL_GET_REMOTE_CONTROL = PREFIX + "/letstalk/remoteControl/personal?id=%d&user=%s";
	private static String URL_GET_SYS_REMOTE_CONTROL = PREFIX + "/letstalk/remoteControl/system?id=%d&user=%s";

	private static String URL_RESET_PASSWORD = PREFIX + "/AccountSystem/seccom/user_service/reset_passwd";
	private static String URL_RESENT_VERIFY_CODE = PREFIX + "/AccountSystem/seccom/user_service/resend_verification_code";

	private static String URL_REMOTE_DELETE = PREFIX + "/AccountSystem/seccom/user_service/remote_delete";

	private static String URL_CHECK_VALIDATE_CODE = PREFIX + "/AccountSystem/seccom/user_service/validate_code_check";

	private static String URL_SAVE_PRIVATE_KEY = PREFIX + "/AccountSystem/seccom/user_service/save_private_key";
	private static String URL_GET_PRIVATE_KEY = PREFIX + "/AccountSystem/seccom/user_service/get_private_key";

	private static String URL_GET_DESKTOP = PREFIX + "/AccountSystem/seccom/user_service/get_desktop";
	private static String URL_DESKTOP_VERIFY = PREFIX + "/AccountSystem/seccom/user_service/desktop_verify";

	private static String URL_KEY_SYNC_PUT = PREFIX + "/AccountSystem/seccom/user_service/key_sync_put";
	private static String URL_KEY_SYNC_GET = PREFIX + "/AccountSystem/seccom/user_service/key_sync_get";

	private static String URL_GET_LOGIN_DESKTOP = PREFIX + "/AccountSystem/seccom/user_service/get_login_desktop";

	private static String URL_GET_DESKTOP_PERMISSION = PREFIX
            + "/AccountSystem/seccom/user_service/get_desktop_permission";
	private static String URL_SET_DESKTOP_PERMISSION = PREFIX
            + "/AccountSystem/seccom/user_service/set_desktop_permission";
	private static String URL_DESKTOP_LOGOUT = PREFIX + "/AccountSystem/seccom/user_service/desktop_logout";
	private static String URL_SET_DISPLAYNAME = PREFIX + "/AccountSystem/seccom/user_service/set_display_name";
	private static String URL_GET_DISPLAYNAME = PREFIX + "/AccountSystem/seccom/user_service/get_display_name";
	/**
	 * key carries free text, so it is the value most likely to need encoding before it is
	 * formatted in.
	 */
	private static String URL_GET_SEARCH_USER = PREFIX + "/letstalk/user/search/?user=%d&type=%d&key=%s";

	/**
	 * Path fields used with String.format must hold exactly the specifiers the call supplies.
	 * URL_GET_PROFILE_BY_ID gets one long, URL_GET_USER_ONE_DEVICE_PERMISSION gets a long and a
	 * String, and URL_UPDATE_DEVICE_PERMISSIONS gets none. Fields that are only concatenated are
	 * not formatted, so a literal % in them is sent as is.
	 */
	private static String URL_BLOCK_CONTACT = PREFIX + "/AccountSystem/seccom/user_service/block_contacts";
	private static String URL_UNBLOCK_CONTACT = PREFIX + "/AccountSystem/seccom/user_service/unblock_contacts";

	private static String URL_CREATE_CHATROOM_V2 = PREFIX + "/letstalk/chatroom/%d/createByName";
	private static String URL_GET_CHATROOM_DATA = PREFIX + "/letstalk/chatroom/%d/%s";
	private static String URL_SET_GROUP_POSITION = PREFIX + "/letstalk/chatroom/%d/%d/position";
	private static String URL_SET_BOT_GROUP_POSITION = PREFIX + "/letstalk/chatroom/bot/position";
	private static String URL_GET_ALL_CHATROOM_DATA = PREFIX + "/letstalk/chatroom/data?user=%s";
	private static String URL_GET_SINGLE_CHATROOM_DATA = PREFIX + "/letstalk/chatroom/data?user=%s&room=%d";
	private static String URL_POST_CHATROOM_MEMBER = PREFIX + "/letstalk/chatroom/multi/member";
	private static String URL_GET_BLOCK_CHATROOM_LIST = PREFIX + "/letstalk/chatroom/blocklist?user=%s";

	private static String URL_UPDATE_PROFILE = PREFIX + "/letstalk/user/%d/profile";
	private static String URL_DELETE_ACCOUNT = PREFIX + "/letstalk/user/delete/me";
	private static String URL_PHONE_VALID = PREFIX + "/AccountSystem/seccom/user_service/phone/valid";
	/**
	 * From here on most paths are plain literals without PREFIX. A non-empty PREFIX would reach
	 * only the fields that concatenate it, both above and in the static block.
	 */
	private static String URL_GET_ALL_DEVICES_PERMISSION = "/letstalk/device/permission/%d";
	private static String URL_GET_USER_ONE_DEVICE_PERMISSION = "/letstalk/device/permission/%d/%s";
	private static String URL_UPDATE_DEVICE_PERMISSIONS = "/letstalk/device/permission";
	private static String URL_LOGOUT_USERS_DEVICE = "/letstalk/device/logout/%d/%s";
	private static String URL_CLEAR_USERS_DEVICE = "/letstalk/device/clear/%d/%s";
	private static String URL_MODIFY_DEVICE_NAME = "/letstalk/device/name";
	private static String URL_SECONDARY_DEVICE_PUBLISH_TOKEN = "/letstalk/secondary/device/publish/token";
	/**
	 * The ticket id goes into the query string unencoded, so it must already be URL-safe.
	 */
	private static String URL_LOGIN_AUTH = "/web/auth?ticketId=%s";
	private static String URL_GET_DEVICE_ID = "/web/deviceId";
	private static String URL_GET_LOGIN_TICKET = "/web/ticket/login";
	private static String URL_CHECK_LOGIN = "/web/login?ticketId=%s";
	private static String URL_REFRESH_JWT = "/web/token/refreshing";
	private static String URL_GET_JWT_TOKEN;
	private static AccountManager instance;
	/**
	 * This field initializer runs on every construction of an AccountManager, before any
	 * constructor body.
	 */
	private Context mContext = SecureCommApplication.getInstance();
	/**
	 * Parses the text bodies of the form-post calls.
	 */
	private Gson gson;
	/**
	 * This queue is static while gson is per-instance, so every AccountManager shares one queue.
	 */
	private static RequestQueue mRequestQueue;

	private static String URL_WEB_LOGOUT = "/web/logout";
	private static String URL_WEB_GET_IS_CLEAR = "/web/%d/%s/clear";

	/**
	 * Shares its path prefix with URL_AUTO_REPLY_EDIT. The edit form adds a second %d, so it needs
	 * two integral arguments, in the same order as in the path.
	 */
	private static String URL_AUTO_REPLY = "/message/v2/notification/%d/autoReply";
	private static String URL_AUTO_REPLY_EDIT = "/message/v2/notification/%d/autoReply/%d";

	private static String URL_GET_TAG = "/letstalk/tag/contact?user=%d";
	private static String URL_SET_TAG = "/letstalk/tag";
	private static String URL_DELETE_TAG = "/letstalk/tag?user=%d&tag=%s";
	private static String URL_ADD_TAG_CONTACT = "/letstalk/tag/contact";
	private static String URL_DELETE_TAG_CONTACT = "/letstalk/tag/contact/delete";

	private static String URL_GET_ROOM_NOTE_LIST = "/message/v2/note/%d/%s/notelist/%d";
	private static String URL_DELETE_NOTE = "/message/v2/note/%d/note/%d";
	private static String URL_DELETE_NOTE_BY_ADMIN = "/message/v2/note/%d/note/admin/%s/%d";
	private static String URL_GET_NOTE = "/message/v2/note/%d/%d";

	private static String URL_GET_LIKE_DETAIL = "/message/v2/note/%d/like/%d/";
	private static String URL_POST_LIKE = "/message/v2/note/%d/like/%d/%d";
	private static String URL_DELETE_LIKE = "/message/v2/note/%d/like/%d";
	private static String URL_DELETE_REPLY = "/message/v2/note/%d/reply/%d";

	private static String URL_BROADCAST = "/message/v2/information/%d/broadcast";

	/**
	 * These templates are static and shared by every instance, and they are appended to
	 * SERVER_ACCOUNT_SYSTEM. Most are passed to String.format, which throws on a null template.
	 * That failure would surface as onError.
	 */
	private static String URL_CHANGE_USER_PUBLISH_TOKEN = "/letstalk/user/%d/publish/token";

	private static String URL_ADD_FRIEND = "/letstalk/user/%d/friend";
	private static String URL_DELETE_FRIEND = "/letstalk/user/%d/friend?targetName=%s&type=%d";

	private static String URL_GET_RECOMMEND_FRIEND = "/letstalk/recommend/friend/%d";

	private static String URL_GET_PROFILE_BY_ID = PREFIX + "/letstalk/profile?user=%d";
	private static String URL_GET_PROFILE_BY_NAME = PREFIX + "/letstalk/profile/name/get?user=%s";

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

	/**
	 * These are format patterns filled with String.format. Callers pass userId alone to CARD_COPY,
	 * FAVORITE, CARD_SHARE and MODIFY_CHECK_LIST. They pass userId then kanbanId to
	 * DELETE_FAVORITE, and userId, kanbanId, cardId and itemId to DELETE_CHECK_LIST.
	 * URL_SEND_MESSAGE is not formatted; userId is appended to it instead. A pattern with more
	 * specifiers than these arguments throws when it is formatted.
	 */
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
	/**
	 * These are relative paths, appended to ServerConstant.SERVER_ACCOUNT_SYSTEM. The kanban ones
	 * are String.format templates, so their placeholders must match the arguments each method
	 * passes, in the same order and count.
	 */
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
	/**
	 * Each GET pattern is formatted with accountId first, followed by the ids in the order its
	 * method passes them. The placeholder count must match those arguments, or String.format
	 * throws.
	 */
	private static String URL_KANBAN_GET_DUE_CARD_LIST;
	private static String URL_KANBAN_GET_MY_DUE_CARD_LIST;
	private static String URL_KANBAN_GET_CARD_DETAIL;
	private static String URL_KANBAN_GET_LOG;
	private static String URL_KANBAN_GET_CARD_LOG;
	private static String URL_KANBAN_GET_ARCHIVE;
	private static String URL_KANBAN_GET_SHARE;
	private static String URL_KANBAN_PUT_INFO;
	/**
	 * The PUT patterns are formatted with accountId alone. The kanban, board and card ids for
	 * these calls travel in the JSON body instead of the path.
	 */
	private static String URL_KANBAN_PUT_BOARD_TITLE;
	private static String URL_KANBAN_PUT_BOARD_POSITION;
	private static String URL_KANBAN_PUT_CARD_BOARD;
	private static String URL_KANBAN_PUT_CARD_POSITION;
	private static String URL_KANBAN_PUT_CARD_TITLE;
	private static String URL_KANBAN_PUT_CARD_ARCHIVE;
	private static String URL_KANBAN_PUT_CARD_UNARCHIVE;
	/**
	 * Each of these is a String.format template appended to SERVER_ACCOUNT_SYSTEM. Every method
	 * fills userId first; the delete, get and notify templates also take further path values in
	 * the order their callers pass them.
	 */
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
	/**
	 * The tag templates follow the same rule: the GET and DELETE templates take kanbanId, and the
	 * DELETE template also takes tagId, after userId. The POST and PUT templates take only userId
	 * and carry the rest in the body.
	 */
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

	private static final String URL_GET_REPLY_DETAIL = "/message/v2/note/%d/reply/%d/";
	private static final String URL_REMINDER = "/message/v2/reminder/%d";
	private static final String URL_GET_REMINDER_BY_CREATE_TIME = "/message/v2/reminder/%d?createTime=%d";
	private static final String URL_GET_REMINDER_BY_END_TIME = "/message/v2/reminder/%d/endTime?endTime=%d&desc=%b";
	private static final String URL_GET_REMINDER_BY_DATE = "/message/v2/reminder/date?user=%s&dateTime=%d";
	private static final String URL_GET_REMINDER_OVERVIEW = "/message/v2/reminder/overview?user=%s&dateTime=%d";
	private static final String URL_DELETE_REMINDER = "/message/v2/reminder/%d/%s";
	private static final String URL_GET_SCHEDULE_BY_DATE = "/message/v2/schedule/date?user=%s&dateTime=%d";
	private static final String URL_GET_SCHEDULE_OVERVIEW = "/message/v2/schedule/overview?user=%s&dateTime=%d";
	private static final String URL_GET_SCHEDULE_BY_TOPIC = "/message/v2/schedule/topic?user=%s&dateTime=%d";
	private static final String URL_GET_SENT_SCHEDULE_BY_TOPIC = "/message/v2/schedule/topic/sent?user=%s&dateTime=%d";
	private static final String URL_DELETE_SCHEDULE_RECORD = "/message/v2/schedule/%d/task/%s/record/%d";
	private static final String URL_ANONYMOUS_ROOM_LEAVE = "/letstalk/anonymous/leave";
	private static final String URL_GET_RECOMMEND_CHATROOM = "/letstalk/recommend/chatroom?user=%s";
	private static final String URL_GET_SOCIAL_POST_LIST = "/message/v2/note/%d/social/%d";
	private static final String URL_GET_SOCIAL_USER_POST_LIST = "/message/v2/note/%d/social/user/%d/%d";
	private static final String URL_GET_FESTIVAL_SETTING = "/letstalk/setting/festival?user=%d";
	private static final String URL_FILE_SERVER_PRESIGNED_LINK = "/user_service/v3/file/presigned/%d?num=%d";
	/**
	 * Wallet paths go to ServerConstant.getNewApiDomain() through WalletRequest, not to
	 * SERVER_ACCOUNT_SYSTEM, so a failure there does not call switchLink.
	 */
	private static final String URL_WALLET_SIGN_UP = "/wallet/signup";
	private static final String URL_WALLET_SIGN_IN = "/wallet/signin";
	private static final String URL_WALLET_SIGN_IN_BACKUP_CODE = "/wallet/signin/backup-code";
	private static final String URL_WALLET_AUTH_CODE = "/wallet/activate";
	private static final String URL_WALLET_DEACTIVATE = "/wallet/deactivate";
	private static final String URL_WALLET_SELF_STATE = "/wallet/user/state";
	private static final String URL_WALLET_OTHER_USER_STATE = "/wallet/user/state?target=%s";
	private static final String URL_WALLET_BALANCE = "/wallet/balance";
	private static final String URL_WALLET_TRANSACTIONS = "/wallet/transactions?token=%s&type=%s&page=%d";
	private static final String URL_WALLET_INTERNAL_FEE = "/wallet/fee/internal?network=%s";
	private static final String URL_WALLET_EXTERNAL_FEE = "/wallet/fee/external?network=%s";
	private static final String URL_WALLET_TRANSACTION_INTERNAL = "/wallet/transaction/internal";
	private static final String URL_WALLET_TRANSACTION_EXTERNAL = "/wallet/transaction/external";

    static {
        // Static blocks and field initializers run in textual order, so PREFIX has already been
        // set by its initializer when these lines run.
        URL_POST_PROFILE_GET_BY_NAME = PREFIX + "/letstalk/profile/name/batch/get";
        URL_POST_PROFILE_GET_BY_USER_ID = PREFIX + "/letstalk/profile/id/batch/get";
        URL_REGISTER_V2 = PREFIX + "/letstalk/v2/user/register";
        URL_REGISTER_VERIFY_V2 = PREFIX + "/letstalk/v2/user/register/verify";
        URL_REMOTE_SETTING = PREFIX + "/letstalk/setting/3/android";
        URL_SYNC_DELETE_MESSAGE = PREFIX + "/message/v2/remove/%d/%s/message";
        URL_SYNC_DELETE_CHATROOM = PREFIX + "/message/v2/remove/%d/chatroom/%d";
        URL_GET_SYNC_DELETE_MESSAGE = PREFIX + "/message/v2/remove/%d/removelist/%d";
        URL_GET_SYNC_DELETE_CHATROOM = PREFIX + "/message/v2/remove/%d/chatroomlist/%d";
        URL_POST_DELETE_ALL_CHATROOM_MESSAGES = PREFIX + "/message/v2/remove/%d/clearAll";
        // Unlike its neighbours, this path has no PREFIX and ends in a slash. Both are part of the
        // string that is sent.
        URL_SEND_MESSAGE = "/message/send_message/";
        URL_LOGIN_V2 = PREFIX + "/letstalk/v2/user/login/password";
        URL_LOGIN_PHONE_V2 = PREFIX + "/letstalk/v2/user/login/phone";
        URL_LOGIN_VERIFY_V2 = PREFIX + "/letstalk/v2/user/login/verify/phone";

        URL_POST_USER_SETTING_FILTER_MESSAGE = "/letstalk/userSetting/%d/filterMessage/%d";
        URL_GET_USER_SETTING_FILTER_MESSAGE = "/letstalk/userSetting/%d/filterMessage/";
        URL_POST_USER_SETTING_PREVENT_SEARCH = "/letstalk/userSetting/%d/preventSearch/%d";
        URL_GET_USER_SETTING_PREVENT_SEARCH = "/letstalk/userSetting/%d/preventSearch/";
        // Takes four %d values, in path order. String.format throws MissingFormatArgumentException
        // if fewer than four arguments are given, and ignores any extra ones.
        URL_POST_ILLEGAL_REPORT = "/letstalk/illegalReport/%d/%d/%d/%d";

        URL_GET_QRCODE_INFO = "/letstalk/qrcode/info?user=%d&token=%s";
        URL_POST_QRCODE_ACTION = "/letstalk/qrcode/action";
        URL_GET_QRCODE_FRIEND = "/letstalk/qrcode/friend?user=%d";
        URL_POST_QRCODE_FRIEND = "/letstalk/qrcode/friend";
        // Same text as URL_GET_QRCODE_FRIEND. They are separate fields, so editing one path does
        // not change the other.
        URL_DELETE_QRCODE_FRIEND = "/letstalk/qrcode/friend?user=%d";
        URL_GET_QRCODE_CHATROOM = "/letstalk/qrcode/chatroom?user=%d&room=%d";
        URL_POST_QRCODE_CHATROOM = "/letstalk/qrcode/chatroom";
        URL_POST_QRCODE_CHATROOM_SWITCH = "/letstalk/qrcode/chatroom/switch";
        URL_DELETE_QRCODE_CHATROOM = "/letstalk/qrcode/chatroom?user=%d&room=%d";

        URL_POST_INVITE_BOT = "/letstalk/chatroom/inviteBot";
        URL_POST_KICK_BOT = "/letstalk/chatroom/kickBot";
        URL_POST_PRIVATE_MESSAGE_PERMISSION = "/letstalk/chatroom/%d/%d/permission";

        URL_PUT_MEMBER_ADMIN_LEVEL = "/letstalk/chatroom/%d/%d/adminlevel";
        URL_PUT_SET_MESSAGE_SURVIVAL_TIME = "/letstalk/chatroom/%d/%d/messageSurvivalLimit/%d";

        URL_HANGUP = "/signaling/hangup";
        URL_CALL_REPORT = "/letstalk/record/phone/quality";

        URL_MESSAGE_NOTIFY = "/BiaPushServer/seccom/user_service/message_notify";

        URL_MARKETING_CHECK_IN = "/marketing/check-in";
        URL_MARKETING_PRIZE_DRAW = "/marketing/prize/draw";
        URL_MARKETING_PRIZE_ME = "/marketing/prize/me";
        URL_MARKETING_ACTIVITY_INFORMATION = "/marketing/activity/information";
        URL_MARKETING_POINT_INFORMATION = "/marketing/point/information";
        URL_MARKETING_POINT_LOG = "/marketing/point/log";
        URL_MARKETING_POINT_TRANSACTION = "/marketing/point/transaction";
        URL_MARKETING_CREDIT_INFORMATION = "/marketing/credit/information";
        URL_MARKETING_CREDIT_LOG = "/marketing/credit/log";
        URL_MARKETING_CREDIT_EXPORT = "/marketing/credit/export";
        URL_MARKETING_CREDIT_EXPORT_DETAIL = "/marketing/transactionapply";
        URL_MARKETING_USER_AUTH = "/marketing/authapply";
        URL_MARKETING_ACTIVITY_SHARE = "/marketing/activity/share";
        URL_MARKETING_MARK_VOUCHER_STATUS = "/marketing/prize/voucher/mark";

        // num must be integral. ext goes through %s as given, so it must not contain & or ? unless
        // encoded.
        URL_MARKETING_FILE_UPLOAD_PRESIGNED_LINK = "/user_service/v3/marketing/presigned/%d?num=%d&ext=%s";

        URL_MARKETING_ACTIVITY_I18N = "/marketing/activity/i18n";

        URL_MARKETING_CHECK_USER_IS_PARTICIPANT = "/marketing/isParticipant";

        URL_MARKETING_CANCEL_CREDIT_TRANSACTION = "/marketing/credit/exportStatus";

        URL_MARKETING_MISSION_TODAY = "/marketing/mission/today";
        URL_MARKETING_MISSION_LOG = "/marketing/mission/log";
        URL_MARKETING_MISSION_COMPLETE = "/marketing/mission/complete";
        URL_MARKETING_COUPON_EXCHANGE = "/marketing/coupon/exchange";

        URL_KANBAN_POST_START = "/message/v2/kanban/%d/start";
        URL_KANBAN_POST_BOARD = "/message/v2/kanban/%d/board";
        URL_KANBAN_POST_CARD = "/message/v2/kanban/%d/card";
        URL_KANBAN_POST_REPLY = "/message/v2/kanban/%d/card/reply";
        URL_KANBAN_POST_READ = "/message/v2/kanban/%d/read";
        URL_KANBAN_POST_DEFAULT_TITLE = "/message/v2/kanban/%d/default/title";
        URL_KANBAN_GET_ALL = "/message/v2/kanban/%d/all";
        URL_KANBAN_GET_INFO = "/message/v2/kanban/%d/info?roomId=%s";
        URL_KANBAN_GET_BOARD = "/message/v2/kanban/%d/board?kanbanId=%d";
        // %f prints six decimal places, rounding the rest. For example, a position of 1.5 is sent
        // as "1.500000" and 0.1234567 as "0.123457". A cursor finer than six decimals therefore
        // cannot be sent exactly. It is formatted with Locale.ROOT, so the separator is always a
        // point.
        URL_KANBAN_GET_CARD_LIST = "/message/v2/kanban/%d/card/list?kanbanId=%d&boardId=%d&afterPosition=%f";
        // Six placeholders: user, kanbanId, boardId, afterPosition (%f, as above), filterType,
        // then filter as raw text.
        URL_KANBAN_GET_CARD_LIST_BY_FILTER_TYPE = "/message/v2/kanban/%d/card/list?kanbanId=%d&boardId=%d&afterPosition=%f&filterType=%d&filter=%s";
        URL_KANBAN_GET_DUE_CARD_LIST = "/message/v2/kanban/%d/kanban/calendar?kanbanId=%d";
        URL_KANBAN_GET_MY_DUE_CARD_LIST = "/message/v2/kanban/%d/calendar";
        URL_KANBAN_GET_CARD_DETAIL = "/message/v2/kanban/%d/card/detail?kanbanId=%d&cardId=%d";
        URL_KANBAN_GET_LOG = "/message/v2/kanban/%d/log?kanbanId=%d&queryLogId=%d";
        URL_KANBAN_GET_CARD_LOG = "/message/v2/kanban/%d/card/log?kanbanId=%d&cardId=%d&queryLogId=%d";
        URL_KANBAN_GET_ARCHIVE = "/message/v2/kanban/%d/archive?kanbanId=%d&archiveTime=%d";
        URL_KANBAN_GET_SHARE = "/message/v2/kanban/%d/share?kanbanId=%d";
        URL_KANBAN_PUT_INFO = "/message/v2/kanban/%d/info";
        URL_KANBAN_PUT_BOARD_TITLE = "/message/v2/kanban/%d/board/title";
        URL_KANBAN_PUT_BOARD_POSITION = "/message/v2/kanban/%d/board/position";
        URL_KANBAN_PUT_CARD_BOARD = "/message/v2/kanban/%d/card/board";
        URL_KANBAN_PUT_CARD_POSITION = "/message/v2/kanban/%d/card/position";
        URL_KANBAN_PUT_CARD_TITLE = "/message/v2/kanban/%d/card/title";
        URL_KANBAN_PUT_CARD_ARCHIVE = "/message/v2/kanban/%d/card/archive";
        URL_KANBAN_PUT_CARD_UNARCHIVE = "/message/v2/kanban/%d/card/unarchive";
        URL_KANBAN_PUT_CARD_EDIT = "/message/v2/kanban/%d/card/edit";
        URL_KANBAN_PUT_SHARE_INVITE = "/message/v2/kanban/%d/share/invite";
        URL_KANBAN_PUT_SHARE_KICK = "/message/v2/kanban/%d/share/kick";
        URL_KANBAN_DELETE_BOARD = "/message/v2/kanban/%d/board?kanbanId=%d&boardId=%d";
        URL_KANBAN_DELETE_CARD = "/message/v2/kanban/%d/card?kanbanId=%d&cardId=%d";
        URL_KANBAN_DELETE_REPLY = "/message/v2/kanban/%d/card/reply?kanbanId=%d&replyId=%d";
        URL_KANBAN_NOTIFY_EXPIRE = "/message/v2/kanban/%d/notify/expire/%d";
        URL_KANBAN_FILE_UPLOAD_PRESIGNED_LINK = "/user_service/v3/kanban/presigned/%d?num=%d";
        URL_KANBAN_FILE_ADD_POST = "/message/v2/kanban/%d/card/file";
        URL_KANBAN_FILE_DELETE_PUT = "/message/v2/kanban/%d/card/delete/files";
        URL_KANBAN_ARCHIVE_ALL = "/message/v2/kanban/%d/card/archive/all";

        URL_KANBAN_POST_TAG = "/message/v2/kanban/%d/tag";
        URL_KANBAN_GET_TAG = "/message/v2/kanban/%d/tag?kanbanId=%d";
        URL_KANBAN_DELETE_TAG = "/message/v2/kanban/%d/tag?kanbanId=%d&tagId=%d";
        // Same text as URL_KANBAN_POST_TAG. They are separate fields, so editing one path does not
        // change the other.
        URL_KANBAN_PUT_TAG = "/message/v2/kanban/%d/tag";
        URL_KANBAN_POST_CARD_TAG = "/message/v2/kanban/%d/card/tag";
        URL_KANBAN_PUT_CARD_TAG = "/message/v2/kanban/%d/card/delete/tag";
        URL_KANBAN_POST_BOARD_SORT = "/message/v2/kanban/%d/board/sort";
        URL_KANBAN_POST_CARD_COPY = "/message/v2/kanban/%d/card/copy";
        URL_KANBAN_POST_FAVORITE = "/message/v2/kanban/%d/favorite";
        URL_KANBAN_DELETE_FAVORITE = "/message/v2/kanban/%d/favorite?kanbanId=%d";
        URL_KANBAN_CARD_SHARE = "/message/v2/kanban/%d/card/share";

        URL_KANBAN_MODIFY_CHECK_LIST = "/message/v2/kanban/%d/card/checklist/item";
        URL_KANBAN_DELETE_CHECK_LIST = "/message/v2/kanban/%d/card/checklist/item?kanbanId=%d&cardId=%d&itemId=%d";

        // lat and lng use %f, so coordinates are cut to six decimals. For example, 25.03301234
        // becomes "25.033012". It is formatted with Locale.ROOT, so the separator is always a
        // point.
        URL_GET_FIND_PEOPLE_NEARBY = "/letstalk/recommend/people/nearby?user=%s&lat=%f&lng=%f";
        URL_GET_PEOPLE_NEARBY_SETTING = "/letstalk/recommend/people/nearby/setting?user=%s";
        URL_PUT_SWITCH_SEARCH_BY_NEARBY = "/letstalk/recommend/people/nearby";

        URL_GET_RECOMMEND_BUSINESS_BOT = "/letstalk/recommend/business";

        URL_PUT_EDIT_CONTACT_PERSON_SETTING = "/letstalk/v2/user/contact/person/setting";

        URL_GET_API_SPEED_TEST = "/user_service/v4/file/test";

        URL_GET_CHATROOM_SPEAKER = "/letstalk/chatroom/speaker?room=%d&user=%s";

        // From here to URL_SET_CONTACT_BLOCK the paths use PREFIX again, unlike most of the
        // static-block entries above.
        URL_PHONE_BINDING = PREFIX + "/AccountSystem/seccom/user_service/phone_binding";
        URL_PHONE_VERIFY = PREFIX + "/AccountSystem/seccom/user_service/phone_verify";
        URL_PHONE_BINDING_CANCEL = PREFIX + "/AccountSystem/seccom/user_service/phone_binding_cancel";
        URL_GET_PHONE_BINDING = PREFIX + "/AccountSystem/seccom/user_service/get_binding_phone";

        URL_UPLOAD_USER_CONTACT = PREFIX + "/AccountSystem/seccom/user_service/upload_user_contact";
        URL_RECOMMEND_CONTACT = PREFIX + "/AccountSystem/seccom/user_service/recommend_contact";
        URL_CONTACT_NOT_RECOMMEND = PREFIX
                + "/AccountSystem/seccom/user_service/contact_not_recommend";

        URL_SET_CONTACT_BLOCK = PREFIX + "/letstalk/v1/user/%d/contact/block";

        URL_GET_JWT_TOKEN = "/authorization/v3/name";

        instance = null;
    }

  /**
   * Callback for the listener-based calls. Depending on the method, it runs either on the request
   * queue's delivery thread or on a freshly started thread.
   */
    public interface OnResponseListener {
        void onRequestSuccess(Object object);

        /**
         * The exception is a VolleyError when the request itself failed, and null when a reply
         * arrived but fromJson returned null for it. Implementations must handle a null argument.
         */
        void onRequestFail(Exception e);
    }

    /**
     * The instance is created lazily on the first call, and the constructor reads the
     * application's request queue. SecureCommApplication.getInstance() must therefore be usable
     * before the first call here.
     */
    public static AccountManager getInstance() {
        // This is reset on every call, not only on first creation, so Volley's debug logging stays
        // off whenever this manager is used.
        VolleyLog.DEBUG = false;
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private AccountManager() {
        // The queue field is static but assigned from the constructor, so it holds whatever queue
        // the application returned when the singleton was first built.
        mRequestQueue = SecureCommApplication.getInstance()
                .getVolleyRequestQueue();
        gson = new GsonBuilder().create();
    }

    /**
     * Sends the user name, token, an integer action and a contacts string, and delivers a
     * DefaultData on success.
     */
    @Deprecated
    public void setDisplayName(final OnResponseListener listener, String user_name, final String token, final int action, final String contacts) {
        // The url is built once per call and captured by both lambdas and the request, so Volley's
        // retries of this request all go to the same address.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_DISPLAYNAME;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "setDisplayName:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            // A null result from DataManager.fromJson is reported through onRequestFail with a
            // null exception, the same path a network error takes but with no VolleyError
            // attached.
            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "setDisplayName error:" + volleyError.toString());
            // switchLink runs before the listener is told, so anything the listener starts next
            // already sees the switched link. This request keeps the url string it was built with.
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        // getParams is overridden inline so the form body is read from the captured arguments when
        // Volley asks for it. The user name is passed both as the last constructor argument and as
        // a form field.
        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // The int action is sent as its decimal text, for example 1 becomes "1".
                params.put("action", String.valueOf(action));
                params.put("contacts", contacts);
                return params;
            }
        };

        // Volley's DefaultRetryPolicy adds timeout times multiplier after each failure, so with
        // 5000 ms, 3 retries and a multiplier of 1.0 the attempts time out at 5 s, 10 s, 20 s and
        // 40 s. That is four sends and up to about 75 s before the error listener runs, and every
        // method here uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches display names for the token's user and delivers a DisplayNames object.
     */
    public void getDisplayName(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DISPLAYNAME;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getNameForDisplay:" + userJson);
            DisplayNames datas = DataManager.fromJson(gson, userJson, DisplayNames.class);

            if (datas == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(datas);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getNameForDisplay error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Logs out a desktop session. remote_delete is sent as its decimal text.
     */
    public void desktopLogout(final OnResponseListener listener, String user_name, final String token, final int remote_delete) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DESKTOP_LOGOUT;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "desktopLogout:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "desktopLogout error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("remote_delete", String.valueOf(remote_delete));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches desktop entries for the user and delivers a NewDesktopDatas object.
     */
    public void getNewDesktopDatas(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DESKTOP;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopDatas:" + userJson);
            NewDesktopDatas datas = DataManager.fromJson(gson, userJson, NewDesktopDatas.class);

            if (datas == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(datas);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopDatas error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Sends a desktop's uuid and code together with the user's token and delivers a DefaultData.
     */
    public void desktopVerify(final OnResponseListener listener, String user_name, final String token, final String uuid, final String code) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DESKTOP_VERIFY;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "desktopVerify:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "desktopVerify error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("uuid", uuid);
                params.put("code", code);
                // only the parameter names are logged, the values hold the token and code
                Log.d(TAG, "desktopVerify params:" + params.keySet());

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Uploads a key for the user's token and delivers a DefaultData.
     */
    public void uploadSyncKey(final OnResponseListener listener, String user_name, final String token, final String key) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KEY_SYNC_PUT;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "uploadSyncKey:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "uploadSyncKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // String concatenation turns a null key into the four-letter text "null", so a
                // null key is still sent with a value.
                params.put("key", "" + key);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the key stored for the user's token.
     */
    public void getSyncKey(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KEY_SYNC_GET;
        Response.Listener<String> response = (String userJson) -> {
            // the response carries the key, so its content is not logged
            Log.d(TAG, "getSyncKey: response received");
            // The reply is parsed into KeyData although the local is typed DefaultData, so the
            // listener still receives a KeyData object and callers may cast to it.
            DefaultData data = DataManager.fromJson(gson, userJson, KeyData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getSyncKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the logged-in desktop data and delivers a LoginDesktopData object.
     */
    public void getLoginDesktop(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_LOGIN_DESKTOP;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getLoginDesktop:" + userJson);
            LoginDesktopData data = DataManager.fromJson(gson, userJson, LoginDesktopData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getLoginDesktop error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Sends an integer permission action for the user's token and delivers a DefaultData.
     */
    public void setDesktopPermission(final OnResponseListener listener, String user_name, final String token, final int action) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_DESKTOP_PERMISSION;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopPermission:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopPermission error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("action", "" + action);

                return params;
            }
        };

        // With the shared retry policy the server may receive this same permission change up to
        // four times if replies are slow.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Reads the current desktop permission and delivers a DesktopPermissionData object.
     */
    public void getDesktopPermission(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DESKTOP_PERMISSION;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopPermission:" + userJson);
            DesktopPermissionData data = DataManager.fromJson(gson, userJson, DesktopPermissionData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopPermission error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Stores a key for the user's token and delivers a DefaultData.
     */
    public void savePrivateKey(final OnResponseListener listener, String user_name, final String token, final String key) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SAVE_PRIVATE_KEY;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "savePrivateKey:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "savePrivateKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // The key goes into the map as given, so unlike uploadSyncKey a null key stays
                // null here.
                params.put("key", key);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the key saved by savePrivateKey's endpoint and delivers a KeyData object.
     */
    public void getPrivateKey(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_PRIVATE_KEY;
        Response.Listener<String> response = (String userJson) -> {
            // the response carries the private key, so its content is not logged
            Log.d(TAG, "getPrivateKey: response received");
            KeyData data = DataManager.fromJson(gson, userJson, KeyData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getPrivateKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Requests a password reset by email alone, with no user name or token, and parses the reply
     * as InviteCode.
     */
    public void resetPassword(final OnResponseListener listener, final String email) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RESET_PASSWORD;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "resetPassword:" + userJson);
            InviteCode data = DataManager.fromJson(gson, userJson, InviteCode.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "resetPassword error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        // No user name exists for this call, so null is passed in the slot the other methods fill
        // with user_name.
        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Checks a code for a user name and uuid. No token is sent, so this call can run before a
     * token exists.
     */
    public void checkVerifyCode(final OnResponseListener listener, String user_name, final String code, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_VALIDATE_CODE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "checkVerifyCode:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "checkVerifyCode error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("code", code);
                params.put("uuid", uuid);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Asks for the verification code to be sent again. Only the user name is posted.
     */
    public void resentVerifyCode(final OnResponseListener listener, String user_name) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RESENT_VERIFY_CODE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "resentVerifyCode:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "resentVerifyCode error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };


        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Sends the user name and uuid without a token and delivers a DefaultData.
     */
    public void getRemoteDelete(final OnResponseListener listener, String user_name, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REMOTE_DELETE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getRemoteDelete:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getRemoteDelete error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };


        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("uuid", uuid);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Saves a numeric id and an integer type for the user's token and delivers a DefaultData.
     */
    public void saveRemoteControlId(final OnResponseListener listener, String user_name, final String token, final long id, final int type) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SAVE_REMOTE_CONTROL_ID;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "saveRemoteControlId:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "saveRemoteControlId error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // A long is written in full decimal, for example 1234567890123 becomes
                // "1234567890123", so no digits are lost in the form body.
                params.put("id", "" + id);
                // An int type of 2 is sent as the text "2".
                params.put("type", "" + type);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

  /**
   * Posts user_name, token and type as form fields and hands a RemoteControlID to the listener on
   * success.
   */
  public void getRemoteControlId(OnResponseListener listener, String user_name, String token,
      int type) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_REMOTE_CONTROL_ID;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "getRemoteControlId:" + response);

      RemoteControlID result = DataManager.fromJson(gson, response, RemoteControlID.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    // The link is switched for this url before the listener hears of the failure.
    Response.ErrorListener error = err -> {
      Log.d(TAG, "getRemoteControlId error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest = new PostRequest(Request.Method.POST, url, success, error, user_name) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("user_name", user_name);
        params.put("token", token);
        params.put("type", "" + type);
        return params;
      }
    };
    // Volley retry policy: 5000 ms timeout, up to 3 retries, backoff 1.0. Each retry keeps the
    // same 5 s timeout, so the worst case is 4 attempts, about 20 s.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Sub-accounts publish push ids with a JSON PUT to a separate endpoint. All others post form
   * fields. The two paths give the listener different types: a raw JSONObject or a parsed
   * DefaultData.
   */
  public void updateRegID(OnResponseListener listener, String user_name, String token,
      String reg_id, String jpush_id, String mipush_id, String fcm_token) {

    if (Tools.isSubAccount(user_name)) {
      String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SECONDARY_DEVICE_PUBLISH_TOKEN;

      // Callbacks on this path run on a new thread, not the delivery thread. The reply is passed
      // through without parsing, and a failure does not switch the link.
      Response.Listener<JSONObject> success = response -> new Thread(() -> {
        Log.d(TAG, "updateRegID sub: " + response);

        listener.onRequestSuccess(response);
      }).start();

      Response.ErrorListener error = err -> new Thread(() -> {
        Log.d(TAG, "updateRegID sub error: " + err.toString());

        listener.onRequestFail(err);
      }).start();

      // If building or queuing the request throws, the exception is only printed. The listener is
      // never called in that case.
      try {
        JSONObject job = createSecondaryDevicePublishRequestBody(jpush_id, fcm_token, user_name);
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url,
            job, success, error, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UPDATE_REGID;

      Response.Listener<String> success = response -> {
        Log.d(TAG, "updateRegID:" + response);

        DefaultData result = DataManager.fromJson(gson, response, DefaultData.class);
        if (result == null) {
          listener.onRequestFail(null);
        } else {
          listener.onRequestSuccess(result);
        }
      };

      Response.ErrorListener error = err -> {
        Log.d(TAG, "updateRegID error:" + err.toString());
        ServerConstant.switchLink(url);
        listener.onRequestFail(err);
      };

      PostRequest postRequest =
          new PostRequest(Request.Method.POST, url, success, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
              Map<String, String> params = new HashMap<>();
              params.put("user_name", user_name);
              params.put("token", token);
              params.put("reg_id", reg_id);
              params.put("jpush_id", jpush_id);
              params.put("mipush_id", mipush_id);
              // Only fcm_token is turned from null into an empty string. The other fields are put
              // exactly as passed.
              params.put("fcm_token", fcm_token == null ? "" : fcm_token);
              return params;
            }
          };
      postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(postRequest);
    }
  }

  /**
   * Builds the sub-account body from the stored account id and device uuid. reg_id and mipush_id
   * are never sent on this path.
   */
  private JSONObject createSecondaryDevicePublishRequestBody(String jpushId, String fcmToken,
      String userName) {
    JSONObject jobRequestBody = new JSONObject();
    try {
      jobRequestBody.put("userId", PreferenceUtil.getInstance().getAccountId(userName));
      jobRequestBody.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
      // Null or empty ids are left out of the body entirely rather than sent as empty values.
      if (jpushId != null && !jpushId.isEmpty()) {
        jobRequestBody.put("jpushId", jpushId);
      }
      if (fcmToken != null && !fcmToken.isEmpty()) {
        jobRequestBody.put("fcmToken", fcmToken);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return jobRequestBody;
  }

  /**
   * Fetches the cloud contact list with a JSON POST and hands a CloudContactDatas to the listener.
   */
  public void getContact(OnResponseListener listener, String user_name, String token) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_CONTACTS;

    // Parsing and the listener run on a new thread, so the listener must not assume it is on the
    // delivery thread.
    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getContact:" + response.toString());

      CloudContactDatas result =
          DataManager.fromJson(gson, response.toString(), CloudContactDatas.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getContact error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    }).start();

    // If filling the body fails, the listener is told. The request is still built and queued
    // afterwards.
    JSONObject job = new JSONObject();
    try {
      job.put("user_name", user_name);
      job.put("token", token);
    } catch (Exception e) {
      listener.onRequestFail(e);
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token, user_name);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      Log.d(TAG, "getContact request:" + accountManagerRequest.toString());
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Deprecated
  public void modifyContact(OnResponseListener listener, String user_name, String token,
      int action, String contacts, long key) {

    Log.d(TAG, action + " contact " + contacts + "key:" + key);
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MODIFY_CONTACT;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "modifyContact:" + response);

      ContactData result = DataManager.fromJson(gson, response, ContactData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "modifyContact error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("action", "" + action);
            params.put("contacts", contacts);
            // -1 means no sync key is sent
            if (key != -1) {
              params.put("sync_key", "" + key);
            }
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Reads one chat key by room, addressee and key id with a GET and hands a NewKeyData to the
   * listener.
   */
  public void getChatKey(OnResponseListener listener, String user_name, String token,
      long chatroomId, String addresseeName, long keyId) {
    // The arguments fill the placeholders of URL_GET_CHAT_KEY in this order: room id, addressee,
    // key id. Reordering them changes the path.
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(
        URL_GET_CHAT_KEY,
        chatroomId,
        addresseeName,
        keyId);

    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getChatKey:" + response);

      NewKeyData result = DataManager.fromJson(gson, response.toString(), NewKeyData.class);
      if (result == null) {
        // Unlike most calls here, an unparsable reply is reported as a NullPointerException, never
        // as null.
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    // Key reads do not switch the link on failure. The error goes straight to the listener on a
    // new thread.
    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getChatKey error: " + err.toString());
      listener.onRequestFail(err);
    }).start();

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.GET, url, null, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same flow as getChatKey, keyed only by room id and user.
   */
  public void getDefaultChatKey(OnResponseListener listener, String token, long chatroomId,
      String user) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_DEFAULT_CHAT_KEY, chatroomId, user);

    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getDefaultChatKey:" + response);

      NewKeyData result = DataManager.fromJson(gson, response.toString(), NewKeyData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getDefaultChatKey error: " + err.toString());
      listener.onRequestFail(err);
    }).start();

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.GET, url, null, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uploads one chat key for an addressee in a room. The room id fills the single placeholder in
   * URL_POST_CHAT_KEY.
   */
  public void setChatKey(OnResponseListener listener, String user_name, String token,
      long chatroomId, String addresseeName, String key, long keyId, int keyVer) {

    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_CHAT_KEY, chatroomId);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "setChatKey:" + response);

      DefaultData result = DataManager.fromJson(gson, response.toString(), DefaultData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "setChatKey error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    JSONObject job = new JSONObject();
    try {
      job.put("addresseeName", addresseeName);
      job.put("key", key);
      // keyId and keyVer are sent as JSON strings, not numbers. For example, keyId 42 and keyVer 3
      // become "42" and "3".
      job.put("keyId", String.valueOf(keyId));
      job.put("keyVer", String.valueOf(keyVer));
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uploads the room's default key. The body holds only "key", and the room id goes into the URL.
   */
  public void setDefaultChatKey(OnResponseListener listener, String token, long chatroomId,
      String key) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_POST_DEFAULT_CHAT_KEY, chatroomId);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "setDefaultChatKey:" + response);

      DefaultData result = DataManager.fromJson(gson, response.toString(), DefaultData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "setDefaultChatKey error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    JSONObject job = new JSONObject();
    try {
      job.put("key", key);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      Log.d(TAG, "setDefaultChatKey request:" + accountManagerRequest.toString());
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts the room id, id and number as form strings. For example, chatroom_id 1001, id 0 and
   * number 20 are sent as "1001", "0" and "20".
   */
  public void getGroupAnnouncement(OnResponseListener listener, String user_name, String token,
      long chatroom_id, long id, int number) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_GROUP_ANNOUNCE;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "getGroupAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response, AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getGroupAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("chatroom_id", "" + chatroom_id);
            params.put("id", "" + id);
            params.put("number", "" + number);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Reads a room announcement with a GET. The room id and user name fill URL_ANNOUNCEMENT in that
   * order.
   */
  @Deprecated
  public void getAnnouncement(OnResponseListener listener, String user_name, String token,
      long chatroomId) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_ANNOUNCEMENT, chatroomId, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response.toString(), AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * Reads remote controls with a GET. id and user_name fill URL_GET_REMOTE_CONTROL in that order,
   * and the reply is parsed as RemoteControls.
   */
  public void getRemoteControl(OnResponseListener listener, String user_name, String token,
      long id) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_REMOTE_CONTROL, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getRemoteControl:" + response);

      RemoteControls result =
          DataManager.fromJson(gson, response.toString(), RemoteControls.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getRemoteControl error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getRemoteControl:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  @Deprecated
  public void getSysRemoteControl(OnResponseListener listener, String user_name, String token,
      long id) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_SYS_REMOTE_CONTROL, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getSysRemoteControl:" + response);

      RemoteControls result =
          DataManager.fromJson(gson, response.toString(), RemoteControls.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getSysRemoteControl error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getSysRemoteControl:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * id and user_name fill URL_PERSONAL_ANNOUNCEMENT in that order.
   */
  @Deprecated
  public void getPersonalAnnouncement(OnResponseListener listener, String user_name, String token,
      long id) {
    String url =
        ServerConstant.SERVER_ACCOUNT_SYSTEM
            + String.format(URL_PERSONAL_ANNOUNCEMENT, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getPersonalAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response.toString(), AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getPersonalAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getPersonalAnnouncement:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * Reports through handler messages instead of a listener. What 27 and 28 mean is defined by the
   * receiving handler.
   */
  public void inviteToChatroom(Handler handler, String user_name, String token, long chatroom_id,
      String invitee) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_INVITE_TO_CHATROOM;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "inviteToChatroom:" + response);

      InviteeData result = DataManager.fromJson(gson, response, InviteeData.class);
      // When the reply cannot be parsed, no message is sent at all. The handler then hears neither
      // success nor failure.
      if (handler != null && result != null) {
        handler.obtainMessage(27, result).sendToTarget();
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "inviteToChatroom error:" + err.toString());
      ServerConstant.switchLink(url);
      // A null handler makes the call fire-and-forget, but the link is still switched on failure.
      if (handler != null) {
        handler.sendEmptyMessage(28);
      }
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("chatroom_id", "" + chatroom_id);
            params.put("invitee", invitee);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Same Handler pattern as inviteToChatroom, using messages 33 and 34. On success the parsed
   * DefaultData travels as the message object.
   */
  public void changeChatroomTitile(Handler handler, String user_name, String token,
      long chatroom_id, String title) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_CHATROOM_TITLE;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "changeChatroomTitile:" + response);

      DefaultData result = DataManager.fromJson(gson, response, DefaultData.class);
      // An unparsable reply sends nothing, so the caller gets no message in that case.
      if (handler != null && result != null) {
        handler.obtainMessage(33, result).sendToTarget();
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "changeChatroomTitile error:" + err.toString());
      ServerConstant.switchLink(url);
      if (handler != null) {
        handler.sendEmptyMessage(34);
      }
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("title", title);
            params.put("chatroom_id", "" + chatroom_id);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

    /**
     * Reports to handler: 33 with the parsed DefaultData on success, 32 on any request error.
     * handler may be null, and then the result is dropped.
     */
    public void closeChatroom(final Handler handler, final String user_name, final String token,
                                      final Long chatroom_id) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CLOSE_CHATROOM;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "closeChatroom:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            // If the body does not parse, the handler receives neither message 33 nor 32.
            if (handler != null && defaultData != null) {
                handler.obtainMessage(33, defaultData).sendToTarget();
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "closeChatroom:" + volleyError.toString());
            // Every error path passes the failed url to switchLink before the caller is told.
            ServerConstant.switchLink(url);
            if (handler != null) {
                handler.sendEmptyMessage(32);
            }
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // A null chatroom_id is sent as the text "null", because string concatenation does
                // not throw on null.
                params.put("chatroom_id", chatroom_id + "");

                return params;
            }
        };
        // Volley's DefaultRetryPolicy adds timeout × multiplier after each timeout, so 1.0F
        // doubles it. Attempts wait 5000, 10000, 20000 and 40000 ms, about 75 s in all, before the
        // error listener runs. Every request in this class uses the same policy, POSTs included,
        // so a POST that times out can reach the server more than once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    /**
     * Reports to handler: 29 with the parsed InviteeData on success, 30 on any request error.
     * handler may be null.
     */
    public void kickFromChatroom(final Handler handler, final String user_name, final String token,
                                 final Long chatroom_id, String invitee) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KICK_FROM_CHATROOM;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "kickFromChatroom:" + response);
            InviteeData inviteeData = DataManager.fromJson(gson, response, InviteeData.class);
            // If the body does not parse, the handler receives neither message 29 nor 30.
            if (handler != null && inviteeData != null) {
                handler.obtainMessage(29, inviteeData).sendToTarget();
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            String statusCode = null;
            // networkResponse is null when no HTTP response arrived, as on a timeout or a lost
            // connection, and then "null" is logged as the status.
            if (volleyError.networkResponse != null) {
                statusCode = String.valueOf(volleyError.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "kickFromChatroom error:" + volleyError.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            if (handler != null) {
                handler.sendEmptyMessage(30);
            }
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("chatroom_id", chatroom_id + "");
                params.put("invitee", invitee);
                // getParams runs whenever Volley builds the body, so this line logs again on each
                // retry.
                Log.d(TAG, "kickFromChatroom param:" + params);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "kickFromChatroom request:" + request.toString());
        addToRequestQueue(request);
    }

    public void changeEmail(final OnResponseListener onResponseListener, final String user_name, final String token, final String email) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_EMAIL;

        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "changeEmail:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            // onRequestFail gets null when the body did not parse and the VolleyError when the
            // request itself failed, so listeners must accept both. onResponseListener is used
            // without a null check and must be non-null.
            if (defaultData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(defaultData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            String statusCode = null;
            if (volleyError.networkResponse != null) {
                statusCode = String.valueOf(volleyError.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "changeEmail error:" + volleyError.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("email", email);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "changeEmail request:" + request.toString());
        addToRequestQueue(request);
    }

    public void changePassword(final OnResponseListener onResponseListener, final String user_name,
                               final String oldPassword, final String password, final String token, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_PASSWORD;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "changePassword:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            if (defaultData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(defaultData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "changePassword error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("password", password);
                params.put("old_password", oldPassword);
                params.put("uuid", uuid);
                // Only token is optional here; the other fields are put even when null.
                if (token != null) {
                    params.put("token", token);
                }

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "changePassword request:" + request.toString());
        addToRequestQueue(request);
    }

    public void logout(final String user_name, final String token) {
        // user_name must be non-null. Only logging out the main account hangs up the RTC call.
        if (user_name.equals(PreferenceUtil.getInstance().getMainAccount())) {
            hangupRtcCall();
        }
        // Sub-accounts log out through webLogout and return here, so URL_LOGOUT is never posted
        // for them.
        if (Tools.isSubAccount(user_name)) {
            webLogout(new OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    try {
                        // A response that is not a JSONObject, or a status that is not an integer,
                        // is caught below and only printed. Status 1 or 4 clears all MQTT
                        // messages, and 61 resets all stored data for user_name. Any other status
                        // changes neither.
                        JSONObject object = (JSONObject) response;
                        if (object.has("status")) {
                            int status = object.getInt("status");
                            if (status == 1 || status == 4) {
                                MqttMessageManager.getInstance(SecureCommApplication.getInstance()).clearAllMessages();
                            }else if (status == 61) {
                                Log.d(TAG, "web logout reset all data.");
                                Tools.resetAllData(user_name);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // A failed sub-account logout is ignored.
                @Override
                public void onRequestFail(Exception data) {
                }
            }, PreferenceUtil.getInstance().getCheckLoginJwtResult(user_name), user_name);
            return;
        }

        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGOUT;

        // This logout gives the caller no callback on success or on failure.
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "logout:" + response);
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "logout:" + volleyError.toString());
            ServerConstant.switchLink(url);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void registerVerifyV2(final OnResponseListener onResponseListener, String ticketId, String code, int remoteDelete, String uuid,
                                 String deviceName, int suffix, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REGISTER_VERIFY_V2;

        // Both listeners hand off to a fresh thread, so onRequestSuccess and onRequestFail never
        // run on the thread Volley delivers on. A listener that touches views must post back to
        // the UI thread itself.
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "registerVerifyV2: " + response);
                onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "registerVerifyV2 error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
        }).start();

        // Android's JSONObject.put drops the key when the value is null, so a null ticketId, code,
        // deviceName, uuid or deviceId is left out of the body rather than sent as null. A
        // JSONException is swallowed, and whatever was put before it is kept.
        JSONObject params = new JSONObject();
        try {
            params.put("ticketId", ticketId);
            params.put("code", code);
            params.put("deviceName", deviceName);
            params.put("remoteDelete", remoteDelete);
            params.put("uuid", uuid);
            params.put("suffix", suffix);
            params.put("deviceId", deviceId);
        } catch (Exception e) {
        }

        // Sent with null in place of the token and user name that the later GET and PUT calls
        // pass.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, successListener, errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void registerV2(final OnResponseListener onResponseListener, String userName, String phone, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REGISTER_V2;

        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "registerV2: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "registerV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("userName", userName);
            params.put("phone", phone);
            params.put("deviceId", deviceId);
        } catch (Exception e) {
        }

        // Sent with null token and user name, as in registerVerifyV2. Null values are left out of
        // the body.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, successListener, errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void checkAccountValid(final OnResponseListener onResponseListener, final String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_ACCOUNT;

        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "checkAccountValid:" + response);
            AccountData accountData = DataManager.fromJson(gson, response, AccountData.class);
            if (accountData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(accountData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "checkAccountValid error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        // null takes the place of the user name that the other PostRequest calls pass.
        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", account);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void searchUser(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long userId, final String search) {
        // Uses type 2 when the caller gives none.
        searchUser(onResponseListener, user_name, token, userId, 2, search);
    }

    public void searchUser(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long userId, int type, final String search) {
        // Arguments fill the template in this order: userId, type, search.
        String uri = String.format(URL_GET_SEARCH_USER, userId, type, search);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "getSearchUser:" + response);
            Gson defaultGson = new GsonBuilder().create();
            // The JSONObject is turned back into text so DataManager.fromJson can parse it with a
            // fresh default Gson instead of the gson field.
            SearchContactData data = DataManager.fromJson(defaultGson, response.toString(), SearchContactData.class);
            if (data == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "getSearchUser error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        Log.d(TAG, "getSearchUser:" + request.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotInfoById(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long botId) {
        // user_name goes into the path as given.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_name + "/" + botId + "/get_info_by_id/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "getBotInfoById:" + response);
            onResponseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "getBotInfoById error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotInfo(final OnResponseListener onResponseListener,
            final String user_name, final String token, final String bot_name) {
        // Drops the first character, so "b123" gives "123". An empty bot_name throws
        // StringIndexOutOfBoundsException before anything is queued.
        String botId = bot_name.substring(1);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_name + "/" + botId + "/get_info/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "get bot info:" + response);
            onResponseListener.onRequestSuccess(response);
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "get bot info error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotMenu(final OnResponseListener onResponseListener,
            final long user_id, final String token, final long bot_id) {
        // The numeric user_id fills both the path and the request's user argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_id + "/" + bot_id + "/menu/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "get bot menu:" + response);
            onResponseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "get bot info menu:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void createChatroomV2(
            OnResponseListener onResponseListener, long userId, String token, JSONObject body) {
        String uri = String.format(URL_CREATE_CHATROOM_V2, userId);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "createChatroom_V2: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();
        Response.ErrorListener errorListener = volleyError -> new Thread(() -> {
            Log.d(TAG, "createChatroom_V2 error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        }).start();
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, body, successListener,
                errorListener, token, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getChatroomData(
            OnResponseListener onResponseListener, long userId, String token, String roomId) {
        // Built and queued on a new thread, as in setGroupPosition. The method returns before the
        // request is queued, and the order between consecutive calls is not kept.
        new Thread(() -> {
            String uri = String.format(URL_GET_CHATROOM_DATA, userId, roomId);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "getChatroomData: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                String statusCode = null;
                if (error.networkResponse != null) {
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }
                Log.d(TAG, "getChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            Log.d(TAG, "getChatroomData request:" + request.toString());
            addToRequestQueue(request);
        }).start();
    }

    public void setGroupPosition(OnResponseListener onResponseListener, long userId,
                                 String token, long groupId, long contactId, int position) {
        // The request is built and queued on a new thread, so this method returns before anything
        // is queued. Two calls made back to back may reach the queue in either order.
        new Thread(() -> {
            String uri = String.format(URL_SET_GROUP_POSITION, userId, groupId);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "setGroupPosition: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "setGroupPosition error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            JSONObject params = new JSONObject();
            try {
                params.put("userId", contactId);
                params.put("position", position);
            } catch (Exception e) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            addToRequestQueue(request);
        }).start();
    }

    public void setMultiGroupPosition(OnResponseListener onResponseListener, long userId,
            String token, long groupId, ArrayList<Contact> contacts, int position) {
        String uri = String.format(URL_SET_GROUP_POSITION, userId, groupId);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "setMultiGroupPosition: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "setMultiGroupPosition error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // Contact ids go out as an array under the same userId key that setGroupPosition fills
        // with a single id. An empty list sends an empty array, and a null list throws here.
        // Unlike setGroupPosition, this runs on the caller's thread.
        JSONArray values = new JSONArray();
        for (Contact contact : contacts) {
            values.put(contact.getUserId());
        }
        JSONObject params = new JSONObject();
        try {
            params.put("userId", values);
            params.put("position", position);
        } catch (Exception e) {
        }

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                errorListener, token, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void setBotGroupPosition(OnResponseListener onResponseListener, String userName,
                                    String token, long roomId, String userId, int position) {
        // Built and queued on a new thread, so the method returns before anything is queued.
        new Thread(() -> {
            // With no arguments, the template comes back unchanged only if it holds no specifier
            // other than %% or %n. Any other specifier throws MissingFormatArgumentException here,
            // on the background thread, and nothing is queued.
            String uri = String.format(URL_SET_BOT_GROUP_POSITION);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "setBotGroupPosition: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "setBotGroupPosition error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("roomId", roomId);
                // The userId argument is sent under the key botName.
                params.put("botName", userId);
                params.put("position", position);
            } catch (Exception e) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                    errorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            addToRequestQueue(request);
        }).start();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Every request shares TAG, so RequestQueue.cancelAll(TAG) cancels all requests from this
        // class at once.
        request.setTag(TAG);
        mRequestQueue.add(request);
        // Counted once per call here, not once per Volley retry, and always in the main account's
        // database, whatever account the request belongs to.
        boolean enableTestApiCount = ConstantUtil.getTestApiCount();
        if (enableTestApiCount) {
            String accountName = PreferenceUtil.getInstance().getMainAccount();
            SecureCommDBManager.getInstance(accountName).saveApiCount(request.getUrl());
        }
    }

    /**
     * Ends the current call screen if one exists. getInstance may return null when no call is
     * open, and any exception from finishing is printed and swallowed.
     */
    private void hangupRtcCall() {
        try {
            RtcCallActivity instance = RtcCallActivity.getInstance();
            if (instance != null) {
                instance.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-id form: wraps the id in a one-element list and delegates.
     */
    public Observable<JSONObject> getProfileByUserId(long sdkUserId, String account, long userId) {
        ArrayList<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        return getProfileByUserId(sdkUserId, account, userIds);
    }

    /**
     * Cold Observable: nothing is sent until subscription, and every subscription queues a fresh
     * POST. It emits one JSONObject and then completes, or emits one error. Emissions arrive on
     * the thread Volley delivers responses on, not on a new thread as in the listener-based
     * methods.
     */
    public Observable<JSONObject> getProfileByUserId(long sdkUserId, String account, ArrayList<Long> userIds) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_PROFILE_GET_BY_USER_ID;
            Response.Listener<JSONObject> responseRequestListener = response -> {
                Log.d(TAG, "getProfileByUserId: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorRequestListener = error -> {
                Log.d(TAG, "getProfileByUserId error: " + error.toString());
                // switchLink runs before onError, so subscribers see the error only after it has
                // returned.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONArray jsonArray = new JSONArray();
            // A null list sends an empty "userIds" array rather than failing.
            if (userIds != null) {
                for (int i = 0; i < userIds.size(); i++) {
                    try {
                        jsonArray.put(userIds.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject params = new JSONObject();
            try {
                // "userId" carries the caller's own id; the ids being looked up go in "userIds".
                params.put("userId", sdkUserId);
                params.put("userIds", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, sdkUserId);
                // 5000 ms initial timeout and 3 retries, so up to 4 attempts. With the default
                // backoff multiplier of 1, each retry doubles the timeout: 5 s, 10 s, 20 s, 40 s.
                // That is up to about 75 s before the error listener fires.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                Log.d(TAG, "getProfileByUserId request: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                // Construction or queueing failures reach the subscriber as an error instead of
                // leaving it waiting.
                emitter.onError(e);
            }
        });
    }

    public void getProfileByUserName(OnResponseListener responseListener, long userId, String userName, String account) {
        ArrayList<String> users = new ArrayList<>();
        users.add(userName);
        getProfileByUserName(responseListener, userId, users, account);
    }

    /**
     * Same request shape as getProfileByUserId, but keyed by names and reported through a
     * listener.
     */
    public void getProfileByUserName(OnResponseListener responseListener, long userId, ArrayList<String> userNames, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_PROFILE_GET_BY_NAME;


        // Each callback runs on a newly started thread, not on Volley's delivery thread. Listeners
        // must therefore not touch UI directly, and there is no ordering guarantee between
        // callbacks of different requests.
        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfileByUserName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getProfileByUserName error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        JSONArray jsonArray = new JSONArray();

        // A null list sends an empty "userNames" array.
        if (userNames != null) {
            for (int i = 0; i < userNames.size(); i++) {
                try {
                    jsonArray.put(userNames.get(i));
                } catch (Exception e) {
                }

            }
        }


        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("userNames", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike most methods here, construction is not wrapped in a try, so an exception from the
        // constructor propagates to the caller.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void getProfileById(OnResponseListener responseListener, long userId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PROFILE_BY_ID, userId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfile: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        // networkResponse is null when no HTTP response arrived, such as on a timeout or no
        // connection. In that case the log shows "statusCode:null".
        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getProfile error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "getProfile request:" + request.toString());
        addToRequestQueue(request);
    }

    public void getProfileByName(OnResponseListener responseListener, String userName, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PROFILE_BY_NAME, userName);


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfileByName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getProfileByName error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        // The last argument is the user name here, where the id-based calls pass a numeric user
        // id.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userName);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "getProfileByName request:" + request.toString());
        addToRequestQueue(request);
    }

    public void getAllDevice(OnResponseListener responseListener, long userId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_ALL_DEVICES_PERMISSION, userId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getAllDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getAllDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void getUserDevicePermission(OnResponseListener responseListener, long userId, String deviceId, String account) {
        // The long id fills the first specifier and the device id string fills the second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_USER_ONE_DEVICE_PERMISSION, userId, deviceId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getUserDevicePermission: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getUserDevicePermission error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void updateDevicePermission(OnResponseListener responseListener, String account, JSONObject params) {
        // String.format with no arguments requires the template to contain no argument specifiers.
        // A %s would throw MissingFormatArgumentException, which is outside the try below and
        // reaches the caller.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_DEVICE_PERMISSIONS);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "updateDevicePermission: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "updateDevicePermission error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        long userId = 0;

        // params must contain a numeric "userId". If it is missing, not numeric, or params is
        // null, the exception is printed, nothing is sent, and the listener is never called.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logoutUserDevice(OnResponseListener responseListener, long userId, String deviceToSignOutId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_LOGOUT_USERS_DEVICE, userId, deviceToSignOutId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "logoutUserDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "logoutUserDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        // DELETE with retries: if a timeout hits after the server acted, the same logout can be
        // sent again.
        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.DELETE, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void clearUserDevice(OnResponseListener responseListener, long userId, String deviceToClearId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CLEAR_USERS_DEVICE, userId, deviceToClearId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "clearUserDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();


        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "clearUserDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.DELETE, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void modifyDeviceName(OnResponseListener responseListener, String account, JSONObject params) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MODIFY_DEVICE_NAME;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "modifyDeviceName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "modifyDeviceName error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        long userId = 0;

        // Same rule as updateDevicePermission: without a numeric "userId" in params, nothing is
        // sent and no callback fires.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginAuth(OnResponseListener responseListener, String userName, String account, JSONObject params) {
        // userName fills the path template; the body is the caller's params unchanged.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_LOGIN_AUTH, userName);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "logintAuth: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "logintAuth error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        long userId = 0;

        // A missing or non-numeric "userId" in params means no request and no callback.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDeviceId(OnResponseListener responseListener) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DEVICE_ID;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getDeviceId: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getDeviceId error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        try {
            // No account and no user are attached; this call is made before a device identity
            // exists.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener,
                            null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLoginTicket(OnResponseListener responseListener, long deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_LOGIN_TICKET;


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getLoginTicket: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getLoginTicket error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Uses the account-type constructor with SUB_ACCOUNT instead of the account/user pair
            // the other calls pass.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, AccountManagerRequest.AccountType.SUB_ACCOUNT);
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getLoginTicket request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkLogin(OnResponseListener responseListener, String userName, Long deviceId, String deviceName) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CHECK_LOGIN, userName);


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "checkLogin: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "checkLogin error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();
        JSONObject params = new JSONObject();
        try {
            // A null deviceId removes the key under org.json put semantics, so the body then has
            // only "deviceName".
            params.put("deviceId", deviceId);
            params.put("deviceName", deviceName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, null, "checkLogin");
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshJwt(OnResponseListener responseListener, String account, String jwtString, String jwtId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REFRESH_JWT;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "refreshJwt: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            // Here switchLink runs before the listener is notified, and logging happens last.
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
            Log.d(TAG, "refreshJwt:" + error.toString());
        }).start();

        try {
            // Authentication comes from the bearer header built here, not from an account. jwtId
            // fills the user slot.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, null, responseRequestListener, errorRequestListener, null, jwtId) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // The headers from super are kept and Authorization is added on top,
                            // replacing any Authorization super already set. A null jwtString is
                            // sent as "Bearer null".
                            Map<String, String> headers = super.getHeaders();
                            headers.put("Authorization", "Bearer " + jwtString);
                            return headers;
                        }
                    };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webLogout(OnResponseListener responseListener, String jwtString, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_WEB_LOGOUT;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "webLogout: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            // Order differs from the other methods: the listener is told first, so a retry issued
            // from inside onRequestFail is built before switchLink runs.
            responseListener.onRequestFail(error);
            Log.d(TAG, "webLogout:" + error.toString());
            ServerConstant.switchLink(url);
        }).start();

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, null, responseRequestListener, errorRequestListener, null, account) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // Same header rule as refreshJwt: super's headers plus a bearer
                            // Authorization taken from jwtString.
                            Map<String, String> headers = super.getHeaders();
                            headers.put("Authorization", "Bearer " + jwtString);
                            return headers;
                        }
                    };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getIsClear(OnResponseListener responseListener, long userId, String deviceId) {
        // The long fills the first specifier and the device id string fills the second. No account
        // is attached.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_WEB_GET_IS_CLEAR, userId, deviceId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {

            Log.d(TAG, "getIsClear: " + response);
            responseListener.onRequestSuccess(response);
        }).start();


        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getIsClear error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener,
                            null, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getIsClear request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void blockContact(OnResponseListener responseListener, String account, String token, JSONArray
            blockedUsers) {
        // blockedUsers is dereferenced here first, so a null array throws NullPointerException
        // before any request is built.
        Log.d(TAG, " contact " + blockedUsers.toString());
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_BLOCK_CONTACT;

        // These listeners are not moved to a new thread, so callbacks run on Volley's delivery
        // thread, unlike every other listener-based method here.
        Response.Listener<JSONObject> responseRequestListener = response -> {
            Log.d(TAG, "blockContact:" + response);
            responseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorRequestListener = error -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "blockContact error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        };
        JSONObject params = new JSONObject();
        try {
            // The body repeats the account and token, under snake_case keys.
            params.put("user_name", account);
            params.put("token", token);
            params.put("contacts", blockedUsers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, token, account);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "blockContact request:" + request.toString());
        addToRequestQueue(request);
    }

    @Deprecated
    public void unblockContact(final OnResponseListener listener, String userName, String authToken, JSONArray contact) {
        // contact must not be null, because toString is called on it before anything else.
        Log.d(TAG, " contact " + contact.toString());
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UNBLOCK_CONTACT;
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "unblockContact:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "unblockContact error:" + volleyError.toString());
            // Every error listener passes the failed URL to ServerConstant.switchLink before it
            // tells the caller. All methods keep this order.
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };
        JSONObject params = new JSONObject();
        try {
            params.put("user_name", userName);
            params.put("token", authToken);
            params.put("contacts", contact);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                authToken, userName);
        // DefaultRetryPolicy adds timeout times multiplier after each failed attempt. With 5000
        // ms, 3 retries and multiplier 1, the attempts time out after 5, 10, 20 and 40 seconds.
        // That is up to 75 seconds before the error listener runs. Every request here except
        // checkVersion uses this policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeNickname(final OnResponseListener listener, Long Id, String token, String bio, String nickname) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "createChatroom_V2: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "createChatroom_V2 error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        JSONObject params = new JSONObject();
        try {
            // Only non-null fields are sent, so the request carries just the fields being changed.
            // With both values null the body is empty.
            if (nickname != null) params.put("nickname", nickname);
            if (bio != null) params.put("bio", bio);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeWebsite(final OnResponseListener listener, Long Id, String token, String website) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "changeWebsite: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "changeWebsite error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        JSONObject params = new JSONObject();
        try {
            if (website != null) params.put("website", website);
        } catch (Exception e ) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeBubbleColor(final OnResponseListener listener, Long Id, String token, int bubbleColor) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "changeBubbleColor: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "changeBubbleColor error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        JSONObject params = new JSONObject();
        try {
            // A negative value is left out, and the PUT then carries an empty body.
            if (bubbleColor >= 0) params.put("textBubbleColor", bubbleColor);
        } catch (Exception e ) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void checkPhoneValid(final OnResponseListener listener, String phone) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_VALID;

        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "checkPhoneValid:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "checkPhoneValid:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the other calls, this is a plain JsonObjectRequest with no token or user ID. Its
        // headers, including Content-Type, are built here.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response, error){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("client_ver", "2.9.11");
                params.put("auth_ver", ApiConstant.AUTH_VERSION);
                params.put("os_ver", VersionUtil.getBuildRelease());
                params.put("device", "android");
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void checkVersion(final OnResponseListener listener) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_VERSION;
        Response.Listener<String> response = object -> {
            Log.d(TAG, "checkVersion:" + object);
            VersionData data = this.currentDeviceData(object);
            if (data != null) listener.onRequestSuccess(data);
            else listener.onRequestFail(null);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "checkVersion:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };
        String version = "";
        try {
            // Flags 0 are enough, since only versionName is read.
            PackageInfo pInfo = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        // Without a readable version name no request is sent and the listener is never called.
        // Callers must not wait on a callback in that case.
        if (version.isEmpty()) return;
        // The anonymous request below can only capture an effectively final variable, and version
        // is reassigned above.
        final String clientVersion = version;
        // A StringRequest, so the raw body reaches currentDeviceData, which does its own parsing.
        // No retry policy is set here, so Volley's default applies.
        StringRequest checkVersionRequest = new StringRequest(Request.Method.GET, url, response, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("client_ver", clientVersion);
                params.put("auth_ver", ApiConstant.AUTH_VERSION);
                params.put("os_ver", VersionUtil.getBuildRelease());
                params.put("device", "android");
                return params;
            }
        };
        Log.d(TAG, "check version start");
        addToRequestQueue(checkVersionRequest);
    }

    /**
     * Always returns a VersionData, never null. The status stays 501 when the body is not JSON,
     * has no "android" entry, or lacks "auth_ver" or "client_ver". Fields parsed before the
     * failure are kept.
     */
    private VersionData currentDeviceData(String body) {
        VersionData data = new VersionData();
        data.setStatus(501);
        data.setMessage("");
        try {
            JSONObject json = this.getVersionObject(new JSONObject(body));
            String authVer = json.getString("auth_ver");
            data.setAuthVer(authVer);
            String clientVer = json.getString("client_ver");
            data.setClientVer(clientVer);
            // The auth version is checked first, so 503 wins over 504 when both server versions
            // are ahead. The literal "2.9.11" matches the client_ver header sent by
            // checkPhoneValid, so change both together.
            if (this.isServerVersionOvered(data.getAuthVer(), ApiConstant.AUTH_VERSION)) {
                data.setStatus(503);
            } else if (this.isServerVersionOvered(data.getClientVer(), "2.9.11")) {
                data.setStatus(504);
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns the first element of "versions" whose "device" is "android". Returns null when the
     * array is missing, malformed or has no such entry. An element without "device" ends the
     * search, because the exception leaves the loop.
     */
    private JSONObject getVersionObject(JSONObject json) {
        JSONObject versionObject = null;
        try {
            JSONArray versionsArr = json.getJSONArray("versions");
            for (int i = 0; i < versionsArr.length(); i++) {
                JSONObject versionEntry = versionsArr.getJSONObject(i);
                String device = versionEntry.getString("device");
                if (device.equals("android")) {
                    versionObject = versionEntry;
                    break;
                }
            }
        } catch (Exception e) {

        }
        return versionObject;
    }

    /**
     * Returns true when serverVer is newer than currentVer. Versions are split on dots and
     * compared as numbers, so "2.9.12" beats "2.9.11" and "2.10.0" beats "2.9.11". When the
     * segment counts differ, the longer version counts as newer whatever its values are, so "3.0"
     * against "2.9.11" returns false. Equal versions return false.
     */
    private boolean isServerVersionOvered(String serverVer, String currentVer) {
        String currentArr[] = currentVer.split("\\.");
        int currentIntArr[] = new int[currentArr.length];
        // An unreadable local version counts as outdated. An unreadable server version, checked
        // below, counts as not newer.
        if (!this.parseVersionToInt(currentArr, currentIntArr)) {
            // version error -> update now
            return true;
        }
        String serverArr[] = serverVer.split("\\.");
        int serverArrInt[] = new int[serverArr.length];
        if (!this.parseVersionToInt(serverArr, serverArrInt)) {
            // server version wrong
            return false;
        }
        if (serverArrInt.length != currentIntArr.length) {
            // server version lenght > current version lenght; server new -> update
            return serverArrInt.length > currentIntArr.length;
        }
        for (int i = 0; i < serverArrInt.length; i++) {
            if (serverArrInt[i] != currentIntArr[i]) {
                return serverArrInt[i] > currentIntArr[i];
            }
        }
        return false;
    }

    /**
     * Fills output from input up to output.length, so both arrays must have the same length. Any
     * segment that Integer.parseInt rejects makes this return false with output only partly
     * filled. Examples are "11-beta", or the empty segment in "2..1".
     */
    private boolean parseVersionToInt(String input[], int output[]) {
        try {
            for (int i = 0; i < output.length; i++) {
                output[i] = Integer.parseInt(input[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void getBotChatKey(final OnResponseListener listener, String token, String sessionId, long senderId, long senderUserId, String publicKey) {
        // The token and both IDs go into the URL path as they are, without encoding.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + token + "/" + senderId + "/get_chat_key/" + senderUserId;
        Log.d(TAG, "Pub key" + Base64.encodeToString(publicKey.getBytes(), Base64.NO_WRAP));
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "get bot chat key:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "get bot chat key error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        Map<String, String> params = new HashMap<>();
        // NO_WRAP keeps the encoded key on one line. getBytes uses the platform default charset,
        // which is UTF-8 on Android.
        params.put("public_key", Base64.encodeToString(publicKey.getBytes(), Base64.NO_WRAP));
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, params, null, response, error,
                    sessionId, token);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto reply
     */
    public void getAutoReply(final OnResponseListener listener, long accountID, String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY, accountID);
        // Both callbacks hand off to a new thread. For the auto reply and tag calls, the listener
        // therefore runs off Volley's delivery thread, which is the main thread by default, and
        // must post UI work back itself. The other methods call the listener directly on the
        // delivery thread.
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "getAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "getAutoReply error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAutoReply(final OnResponseListener listener, long accountID, String token, String title,
                             String message, boolean isEnable) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY, accountID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "setAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "setAutoReply error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("message", message);
            params.put("isEnable", isEnable);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putAutoReply(final OnResponseListener listener, long accountID, String token, String title, String message,
                             boolean isEnable, long autoReplyId) {
        // setAutoReply posts to the account path. This method and deleteAutoReply address one
        // entry by autoReplyId in the path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY_EDIT, accountID, autoReplyId);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "putAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "putAutoReply error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("message", message);
            params.put("isEnable", isEnable);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteAutoReply(final OnResponseListener listener, long accountID, String token, long autoReplyId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY_EDIT, accountID, autoReplyId);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "deleteAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "deleteAutoReply error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getTag(final OnResponseListener listener, long accountID, String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_TAG, accountID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "getTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "getTag error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTag(final OnResponseListener listener, long accountID, String token, String tagName,
                       ArrayList<Long> targetIDList, ArrayList<Integer> typeList) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_TAG;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "setTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            String statusCode = "null";
            // networkResponse is null when no HTTP response arrived, such as on a timeout or a
            // lost connection. The status is then logged as "null".
            if (volleyError.networkResponse != null) statusCode = String.valueOf(volleyError.networkResponse.statusCode);
            Log.d(TAG, "setTag error:" + volleyError.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();

        JSONArray targetListObject = new JSONArray();
        if (targetIDList != null && typeList != null) {
            // targetIDList and typeList are paired by index. If an ID has no matching type, get
            // throws inside the try and that target is skipped. Extra types are ignored. If either
            // list is null, "targets" is sent as an empty array.
            for (int i = 0; i < targetIDList.size(); i++) {
                try {
                    JSONObject target = new JSONObject();
                    target.put("userId", targetIDList.get(i));
                    target.put("type", typeList.get(i));
                    targetListObject.put(target);
                } catch (Exception e) {
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagName", tagName);
            params.put("targets", targetListObject);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            Log.d(TAG, "setTag request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putTag(final OnResponseListener listener, long accountID, String token, long tagID, String newTagName) {
        // Uses the same URL as setTag, but with PUT. The tag is identified by "tagId" in the body,
        // unlike deleteTag, which puts the tag ID in the path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_TAG;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "putTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "putTag error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagId", tagID);
            params.put("newTagName", newTagName);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteTag(final OnResponseListener listener, long accountID, String token, long tagID) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_TAG, accountID, tagID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "deleteTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "deleteTag error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTagContact(final OnResponseListener listener, long accountID, String token, long tagID,
                              ArrayList<Long> targetIDList, ArrayList<Integer> typeList) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_ADD_TAG_CONTACT;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "addTagContact: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = volleyError -> new Thread(() -> {
            Log.d(TAG, "addTagContact error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        }).start();

        JSONArray targetListObject = new JSONArray();
        if (targetIDList != null && typeList != null) {
            // Same index pairing and skipping rules as in setTag.
            for (int i = 0; i < targetIDList.size(); i++) {
                try {
                    JSONObject target = new JSONObject();
                    target.put("userId", targetIDList.get(i));
                    target.put("type", typeList.get(i));
                    targetListObject.put(target);
                } catch (Exception e) {
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagId", tagID);
            params.put("targets", targetListObject);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes contacts from a tag. contactIdList and contactTypeList are read in pairs by index,
     * so entry i of one list must match entry i of the other.
     */
    public void deleteTagContact(
            final OnResponseListener onResponseListener, final long userId, final String token, final long tagId,
            ArrayList<Long> contactIdList, ArrayList<Integer> contactTypeList
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DELETE_TAG_CONTACT;

        // A new thread is started for every response, so a slow listener never holds up Volley's
        // delivery thread. Separate calls can finish in any order.
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteTag: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        // switchLink gets the URL that failed before the caller is told, so any request the caller
        // sends in reaction to the failure runs after the switch.
        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteTag error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // If either list is null, an empty targets array is sent.
        JSONArray targets = new JSONArray();
        if(contactIdList != null && contactTypeList != null) {
            for(int i = 0; i < contactIdList.size(); i++) {
                // A missing type for index i throws here and is caught, so that contact is left
                // out without notice. For example, 3 ids with 2 types sends 2 targets.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userId", contactIdList.get(i));
                    jsonObject.put("type", contactTypeList.get(i));
                    targets.put(jsonObject);
                } catch (Exception e){
                }
            }
        }

        // JSONException from put is ignored. A key that fails to go in is just missing from the
        // body.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("userId", userId);
            jsonRequest.put("tagId", tagId);
            jsonRequest.put("targets", targets);
        } catch (Exception e){
        }
        // If building or queueing the request throws, the trace is printed and neither listener
        // method is ever called.
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            // 5000 ms first timeout, 3 retries, Volley's default backoff multiplier of 1. Each
            // retry adds multiplier × current timeout, giving attempts of 5 s, 10 s, 20 s and 40
            // s, at most four sends. Every method in this class uses the same policy, and a POST
            // or DELETE can reach the server more than once if a reply is late.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists notes for a room. isPublic goes into the path as 1 or 0 and again in the body.
     */
    public void getRoomNoteList(
            final OnResponseListener onResponseListener, final long userId, final String token,
            String ownerId, boolean isPublic, long beforePostId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_ROOM_NOTE_LIST,userId, ownerId, isPublic ? 1 : 0) +
                (beforePostId > -1 ? "/" + beforePostId : "");

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getRoomNoteList: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getRoomNoteList error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // This body goes with a GET. The same values are already in the path.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("userId", userId);
            jsonRequest.put("roomId", ownerId);
            jsonRequest.put("public", isPublic ? 1 : 0);
        } catch (Exception e){
        }
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes one of the caller's own posts. No body is sent; user and post ids are both in the
     * path.
     */
    public void deletePost(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_NOTE,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deletePost: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deletePost error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Variant of deletePost that also puts the room's ownerId in the path, between userId and
     * postId.
     */
    public void deletePostByAdmin(
            final OnResponseListener onResponseListener, final long userId, final String token,
            String ownerId, final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_NOTE_BY_ADMIN, userId, ownerId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deletePostByAdmin: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deletePostByAdmin error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteReply(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_REPLY,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteReply: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteReply error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a like to a post. The third path argument is always 0 here, so this method cannot send
     * any other value for it.
     */
    public void postLike(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_POST_LIKE,userId, postId, 0);
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "postLike: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "postLike error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteLike(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_LIKE,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteLike: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteLike error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getPost(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_NOTE, userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getPost: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getPost error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getLikeDetail(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_LIKE_DETAIL, userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the caller's JSON object as is. Its fields are not checked here.
     */
    public void broadcast(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final JSONObject jsonRequest
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_BROADCAST, userId);
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "broadcast: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "broadcast error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each subscription builds and sends a new request. Nothing is sent before subscribe, and a
     * retry or resubscribe sends the DELETE again.
     */
    public Observable<JSONObject> deleteFriend(final long userId, final String token, String userName, int type) {
        return Observable.create(emitter -> {
            String newUserName;
            // Only one leading "@" is dropped: "@bob" becomes "bob", and "@@bob" becomes "@bob". A
            // null userName throws inside create and reaches the subscriber as onError.
            if(userName.startsWith("@")) {
                newUserName = userName.substring(1);
            } else {
                newUserName = userName;
            }
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_DELETE_FRIEND, userId, newUserName, type);

            // Unlike the listener methods, these lambdas call the emitter directly on Volley's
            // delivery thread. Subscribers see that thread unless they use observeOn.
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            // Error path matches the listener methods: switchLink runs first, then the error goes
            // downstream.
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                emitter.onError(e);
                e.printStackTrace();
            }
        });

    }

    /**
     * Wraps the single name in a list of one, so it goes through the same "@" stripping and
     * request body as the list form.
     */
    public Observable<JSONObject> addFriend(final long userId, final String token, String userName, int type) {
        return addFriend(userId,token,Arrays.asList(userName), type);
    }

    /**
     * Sends all names in one POST as targets: [{"userName": ...}, ...], with the single type value
     * applied to all of them.
     */
    public Observable<JSONObject> addFriend(final long userId, final String token, List<String> userNames, int type) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_ADD_FRIEND, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "addFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "addFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONArray jsonUserNames = new JSONArray();
            // A null list sends an empty targets array and still posts the request.
            if(userNames != null) {
                for (int i = 0; i < userNames.size(); i++) {
                    try {
                        String newUserName;
                        String userName = userNames.get(i);
                        if(userName.startsWith("@")) {
                            newUserName = userName.substring(1);
                        } else {
                            newUserName = userName;
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", newUserName);
                        jsonUserNames.put(jsonObject);
                    } catch (Exception e){
                        emitter.onError(e);
                    }
                }
            }


            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("type", type);
                jsonRequest.put("targets", jsonUserNames);
            } catch (Exception e){
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * filter is written into the path with String.format. There is no request body.
     */
    public Observable<JSONObject> setFilterMessage(final long userId, final String token, int filter) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_USER_SETTING_FILTER_MESSAGE, userId, filter);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setFilterMessage: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setFilterMessage error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    public Observable<JSONObject> getFilterMessage(final long userId, final String token) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_USER_SETTING_FILTER_MESSAGE, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getFilterMessage: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getFilterMessage error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * preventSearch is written into the path. There is no request body.
     */
    public Observable<JSONObject> setPreventSearch(final long userId, final String token, int preventSearch) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_USER_SETTING_PREVENT_SEARCH, userId, preventSearch);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setPreventSearch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setPreventSearch error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    public Observable<JSONObject> getPreventSearch(final long userId, final String token) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_USER_SETTING_PREVENT_SEARCH, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getPreventSearch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getPreventSearch error: " + error.toString());
                error.printStackTrace();
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * type, contentId and reportType go into the path. Only the two text fields go into the body.
     */
    public Observable<JSONObject> sendIllegalReport(final long userId, final String token, int type, long contentId, int reportType, String descripition, String attach) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_ILLEGAL_REPORT, userId, type, contentId, reportType);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "illegalReport: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "illegalReport error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // org.json removes a key when put is given null, so a null descripition or attach
            // leaves that field out of the body.
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("descripition", descripition);
                jsonRequest.put("attach", attach);
            } catch (Exception e){
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * qrcodeBody is put into the URL exactly as given, with no escaping, so any characters with
     * meaning in a URL stay as they are.
     */
    public Observable<JSONObject> getQrcodeInfo(final long userId, final String token, String qrcodeBody) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_QRCODE_INFO, userId, qrcodeBody);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeInfo error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    public Observable<JSONObject> postQrcodeAction(long userId, String languageCode, String token) {
        // Observable.create routes an exception thrown in this lambda to onError. A String.format
        // or substring failure outside the try blocks therefore still reaches the subscriber
        // instead of crashing the caller.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_ACTION;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeAction: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeAction error: " + error.toString());
                // switchLink is called with the failed URL on every error, before the subscriber
                // sees the error. Anything the subscriber does from onError therefore runs after
                // the switch. Every method in this class keeps this order.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                // Both the id and the token go in the JSON body. The URL is the bare template and
                // is not formatted.
                content.put("userId", userId);
                content.put("token", token);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                // With DefaultRetryPolicy(5000, 3, 1f) the timeout grows by itself after each
                // timeout: 5 s, 10 s, 20 s, 40 s. That is up to 4 attempts and about 75 s before
                // the error listener runs. A POST that times out is sent again, so the server can
                // receive it more than once.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            // userId fills the only format specifier in the template.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_QRCODE_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                // GET requests pass a null body. The server reads everything from the URL.
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_FRIEND;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeAction: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeAction error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            // The id travels in the URL and the DELETE carries no body.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_QRCODE_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteQrcodeFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteQrcodeFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // Arguments fill the template's format specifiers in order: userId first, then roomId.
            // The template must list them in that order.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_QRCODE_CHATROOM, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> syncUserContact(String token, String env, List<UploadContactData.ContactsBean> contacts) {
        return Observable.create(emitter -> {
            // The path is a literal rather than one of the static templates, so it is unaffected
            // by whatever values those templates hold.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/letstalk/user/address-book/sync";
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "syncUserContact response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = "null";
                // networkResponse is null when no HTTP response arrived, such as on a timeout or a
                // lost connection. The log then shows the text "null" instead of a status code.
                if (error.networkResponse != null) {
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "syncUserContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                JSONObject content = new JSONObject();
                // Gson turns the list into a JSON string and JSONArray parses it back. An empty
                // list sends "contacts": []. A null list serializes to "null", which JSONArray
                // rejects, so the catch below reports it through onError.
                content.put("contacts", new JSONArray(new Gson().toJson(contacts)));
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, env, token) {
                    @Override
                    public byte[] getBody() {
                        return super.getBody();
                    }
                };
                // Contact sync allows a 30 s first timeout and one retry that doubles it to 60 s.
                // That is at most 2 attempts, about 90 s in the worst case.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                Log.d(TAG, "syncUserContact request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_CHATROOM;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
                content.put("room", roomId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeChatroomSwitch(long userId, String languageCode, long roomId, boolean state) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_CHATROOM_SWITCH;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeChatroomSwitch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeChatroomSwitch error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
                content.put("room", roomId);
                // The flag is sent as the integer 1 or 0, not as a JSON boolean.
                content.put("state", state ? 1 : 0);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // Uses the same argument order as the GET for a chatroom: userId, then roomId.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_QRCODE_CHATROOM, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getRecommendFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_RECOMMEND_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getRecommendFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getRecommendFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postInviteBot(long userId, String languageCode, String userName, long roomId, String botNameWithPrefix) {
        return Observable.create(emitter -> {
            // An empty name throws StringIndexOutOfBoundsException and a null name throws
            // NullPointerException. Both reach the subscriber as onError before any request is
            // built.
            String botName = botNameWithPrefix.substring(1); // drop the leading prefix character
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_INVITE_BOT;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postInviteBot: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postInviteBot error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("user_name", userName);
                content.put("room_id", roomId);
                content.put("bot_name", botName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postKickBot(long userId, String languageCode, String userName, long roomId, String botNameWithPrefix) {
        return Observable.create(emitter -> {
            // The same rule applies here: the name needs at least one character, or the subscriber
            // gets an error and no request is sent.
            String botName = botNameWithPrefix.substring(1); // drop the leading prefix character
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_KICK_BOT;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postKickBot: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postKickBot error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("user_name", userName);
                content.put("room_id", roomId);
                content.put("bot_name", botName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postPrivateMessagePermission(long userId, String languageCode, long userIdTo, boolean privateMessagePermission) {
        return Observable.create(emitter -> {
            // The sender's id fills the first specifier and the target user's id fills the second.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_PRIVATE_MESSAGE_PERMISSION, userId, userIdTo);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postPrivateMessagePermission: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postPrivateMessagePermission error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                // Sent as 1 or 0, like the chatroom switch state.
                content.put("privateMessagePermission", privateMessagePermission ? 1 : 0);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> setMemberAdminLevel(long userId, String languageCode, long roomId, long adminLevel) {
        return Observable.create(emitter -> {
            // Only adminLevel goes in the body; the user and room are identified by the URL.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_MEMBER_ADMIN_LEVEL, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setMemberAdminLevel: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setMemberAdminLevel error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("adminLevel", adminLevel);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> setMessageSurvivalTime(long userId, String languageCode, long roomId, long survivalTime) {
        return Observable.create(emitter -> {
            // The survival time is placed in the URL as the third format argument, after userId
            // and roomId. The PUT carries no body.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_SET_MESSAGE_SURVIVAL_TIME, userId, roomId, survivalTime);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setMessageSurvivalTime: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setMessageSurvivalTime error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getMemberAdminLevel(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // This read uses the same template as setMemberAdminLevel with GET instead of PUT.
            // Editing URL_PUT_MEMBER_ADMIN_LEVEL changes both calls.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_MEMBER_ADMIN_LEVEL, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getMemberAdminLevel: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getMemberAdminLevel error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                Log.i(TAG, "getMemberAdminLevel, accountManagerRequest: " + accountManagerRequest.toString());
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Unlike the Observable methods, this sends as soon as it is called and reports through the
     * listener. The listener must be non-null, because both callbacks are invoked without a check.
     * The given JSON is sent unchanged as the PUT body.
     */
    public void updatePublishToken(OnResponseListener listener, long userId, String languageCode, JSONObject jsonObject) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CHANGE_USER_PUBLISH_TOKEN, userId);
        Response.Listener<JSONObject> responseListener = response -> {
            Log.d(TAG, "updatePublishToken: " + response);
            listener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "updatePublishToken error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, jsonObject, responseListener, errorListener, languageCode, userId);
            accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
            Log.d(TAG, "updatePublishToken request: " + accountManagerRequest.toString());
            addToRequestQueue(accountManagerRequest);
        } catch (Exception e) {
            // If building or queueing the request throws, the exception is only printed. Neither
            // listener callback is called, so the caller gets no result.
            e.printStackTrace();
        }
    }

    public void updateSecondaryPublishToken(final OnResponseListener listener, long userId, String token,
                                            JSONObject json) {
        // The format string receives userId as its only argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(
                URL_SECONDARY_DEVICE_PUBLISH_TOKEN, userId);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "updateSecondaryPublishToken: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            // "null" marks a failure with no HTTP response at all; otherwise the HTTP status code
            // is logged.
            String errorStr = "null";
            if (error.networkResponse != null) {
                errorStr = String.valueOf(error.networkResponse.statusCode);
            }
            Log.d(TAG, "updateSecondaryPublishToken error:" + error.toString() + ", statusCode:" + errorStr);
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, json,
                    successListener,
                    errorListener, token, userId);
            // Volley retries up to 3 times with a 5000 ms first timeout and the default backoff
            // multiplier of 1, so each retry doubles the timeout. Attempts time out at 5, 10, 20
            // and 40 s, about 75 s in all, before the error listener runs once. Every request in
            // this class uses this same policy.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "updateSecondaryPublishToken request:"+ request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getRemoteSetting(final OnResponseListener listener, long userId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REMOTE_SETTING;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getRemoteSetting: " + response);
                    listener.onRequestSuccess(response);
                };
        // Unlike the other listener-based calls, a failure here does not call
        // ServerConstant.switchLink.
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getRemoteSetting error: " + error.toString());
            listener.onRequestFail(error);
        };
        try {
            // This request goes out with no token, only the user id.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null,
                    successListener,
                    errorListener, null, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeletedMessages(final OnResponseListener listener, long userId, String token, String messageid, JSONObject json) {
        // The format string is filled with userId first and messageid second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SYNC_DELETE_MESSAGE, userId, messageid);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "setDeletedMessages: " + response + " , requestBody = " + json);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "setDeletedMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userId);
            // A timed-out attempt is sent again with the same body, so the server can receive this
            // POST more than once.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // json must be non-null here. The request is already built, but this line dereferences
            // json first, so a null ends in the catch: nothing is queued and neither listener
            // callback runs.
            Log.d(TAG, "setDeletedMessages: " + json.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeletedChatroom(final OnResponseListener listener, long userId, String token, long chatroom_id, JSONObject json) {
        // The format string is filled with userId first and chatroom_id second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SYNC_DELETE_CHATROOM, userId, chatroom_id);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "setDeletedChatroom: " + response + " , requestBody = " + json);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "setDeletedChatroom error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDeletedMessages(final OnResponseListener listener, long userId, String token, long lastSyncVersion) {
        // The format string is filled with userId first and lastSyncVersion second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SYNC_DELETE_MESSAGE, userId, lastSyncVersion);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getDeletedMessages: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getDeletedMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getDeletedMessages request:"+ request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDeletedChatroom(final OnResponseListener listener, long userId, String token, long chatroom_id) {
        // The format string is filled with userId first and chatroom_id second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SYNC_DELETE_CHATROOM, userId, chatroom_id);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getDeletedChatroom: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getDeletedChatroom error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAllChatRoomMessages(final OnResponseListener listener, long userId, String token) {
        // The format string receives userId as its only argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_DELETE_ALL_CHATROOM_MESSAGES, userId);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "clearAllChatRoomMessages: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "clearAllChatRoomMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            // This POST carries no body; only the URL, token and userId identify the request.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(final OnResponseListener listener, String userName, String token, JSONObject json) {
        // userName is appended without URL encoding, so it must already be valid as the end of a
        // path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SEND_MESSAGE + userName;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "sendMessage: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "sendMessage error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginV2(final OnResponseListener listener, String account, String password, String UUID,
                        int remoteDelete, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put only throws for a null key or a non-finite number, and none occur
            // here, so this catch stays silent. A null value removes the key instead of sending a
            // JSON null.
            try {
                // Any account containing "@" is sent as an email and anything else as a user name.
                // A null account throws here and lands in the outer catch, so neither listener
                // callback runs.
                if (account.contains("@")) {
                    json.put("email", account);
                } else {
                    json.put("userName", account);
                }
                json.put("password", password);
                json.put("uuid", UUID);
                json.put("remote_delete", remoteDelete);
                json.put("deviceId", deviceId);
            } catch (Exception ignored) {
            }

            // Login goes out with neither a token nor a user identity.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginPhoneV2(final OnResponseListener listener, String phone, String UUID,
                        int remoteDelete, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_PHONE_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginPhoneV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginPhoneV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
                json.put("uuid", UUID);
                json.put("remote_delete", remoteDelete);
                json.put("deviceId", deviceId);
            } catch (Exception ignored) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginVerifyV2(final OnResponseListener listener, String ticketId, String code,
                              int remoteDelete, String uuid, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_VERIFY_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginVerifyV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginVerifyV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        JSONObject json = new JSONObject();
        try {
            json.put("ticketId", ticketId);
            json.put("code", code);
            // This body names the flag remoteDelete, while loginV2 and loginPhoneV2 send
            // remote_delete.
            json.put("remoteDelete", remoteDelete);
            json.put("uuid", uuid);
            json.put("deviceId", deviceId);
        } catch (Exception ignored) {
        }

        // There is no try/catch around this block, unlike the other calls. An exception while
        // building or queueing the request therefore reaches the caller instead of being printed.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void doHangup(final OnResponseListener listener, String user_id, String token, String token_call) {
        // token_call is appended without URL encoding, so it must already be valid as the end of a
        // path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_HANGUP + token_call;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "doHangup: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "doHangup error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            // This DELETE carries no body; the call is identified by token_call in the path.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null,
                    successListener,
                    errorListener, token, user_id);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadCallReport(final OnResponseListener listener, String user_id, String token, JSONObject json) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CALL_REPORT;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "uploadCallReport: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "uploadCallReport error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, user_id);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget call. The outcome is only logged, the caller gets no callback, and a failure
     * does not call switchLink.
     */
    public void messageNotify(String user_name, String token, String receiver) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MESSAGE_NOTIFY;

        Response.Listener<String> listener = response -> Log.d(TAG, "messageNotify:" + response);
        Response.ErrorListener listener1 = error -> Log.d(TAG, "messageNotify error:" + error.toString());
        PostRequest request = new PostRequest(Request.Method.POST, url, listener, listener1, user_name) {
            @Override
            protected Map<String, String> getParams() {
                // Builds a fresh map from the captured arguments on every call.
                Map<String, String> params = new HashMap<>();
                params.put("sender", user_name);
                params.put("token", token);
                params.put("receiver", receiver);
                params.put("type", "1000");
                params.put("message", "");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public Observable<JSONObject> marketingChickIn(String userName, String token, String uuid){
        // Observable.create is cold. Nothing is queued until a subscription, and each subscriber
        // sends its own request.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CHECK_IN;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingChickIn:" + response);
                // At most one item is emitted before completion, and the error listener is the
                // only path to onError.
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingChickIn error:" + error.toString());
                emitter.onError(error);
            };
            JSONObject json = new JSONObject();
            try {
                json.put("userName", userName);
                json.put("uuid", uuid);
            } catch (Exception ignored) {}

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                        listener1, token, userName, 0);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Log.d(TAG, "marketingChickIn request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                // If building or queueing the request throws, the exception is only printed. The
                // emitter then never emits and never terminates.
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingDrawPrize(String userName, String token, long activityId, String uuid){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_PRIZE_DRAW;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingDrawPrize:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingDrawPrize error:" + error.toString());
                emitter.onError(error);
            };
            JSONObject json = new JSONObject();
            try {
                json.put("userName", userName);
                json.put("activityId", activityId);
                json.put("uuid", uuid);
            } catch (Exception ignored) {}
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                        listener1, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetMyPrizeList(String userId, int type, String token){
        return Observable.create(emitter -> {
            // type goes into a query string, so type 2 adds "?type=2". URL_MARKETING_PRIZE_ME must
            // not already carry a query string, or the result would hold two "?".
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_PRIZE_ME + "?type=" + type;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetMyPrizeList:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetMyPrizeList error:" + error.toString());
                emitter.onError(error);
            };
            try {
                // Unlike the account calls above, this one passes null in the token position and
                // the token after userId.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only the user id goes with this request; no token is passed.
     */
    public Observable<JSONObject> marketingGetActivityInfo(String userId){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_INFORMATION;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetActivityInfo:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetActivityInfo error:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetPointBalance(String userId, String token){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_INFORMATION;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetPointBalance:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetPointBalance error:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetPointLog(String userId, String token, long filterLogId){
        return Observable.create(emitter -> {
            String url;
            // Only a negative filterLogId drops the filter, and 0 still counts as one. For
            // example, -1 sends no query string, 0 appends "?id=0" and 5 appends "?id=5".
            if (filterLogId < 0){
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_LOG;
            }else{
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_LOG + "?id=" + filterLogId;
            }

            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetPointLog:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetPointLog error:" + error.toString());
                emitter.onError(error);
            };
            try {
                // Same argument order as the prize list: null, then userId, then token.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 发起积分转账
     */

    public Observable<JSONObject> marketingDoPointTransaction(String userId, String token, String receiver, long amount) {
        // The URL is built inside create, so ServerConstant.SERVER_ACCOUNT_SYSTEM is read at
        // subscribe time, not when the Observable is made. Resubscribing picks up any change to
        // it.
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_TRANSACTION;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingDoPointTransaction:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingDoPointTransaction error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("receiver", receiver);
                jsonObject.put("amount", amount);
                // The uuid is looked up per userId from PreferenceUtil, so different accounts on
                // one device send different values.
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                // Volley's DefaultRetryPolicy adds timeout times multiplier after each timeout.
                // With a multiplier of 1 the timeout doubles: 5000, 10000, 20000 and 40000 ms, so
                // up to 4 attempts. A retry resends this same POST body.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取积分余额
     */

    public Observable<JSONObject> marketingGetCreditBalance(String userId, String token) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_INFORMATION;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetCreditBalance:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetCreditBalance error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 查询积分日志
     * 负数 id 时不带 id 参数
     */
    public Observable<JSONObject> marketingGetCreditLog(String userId, String token, long id) {
        return Observable.create(observable -> {
            String url;
            // Any negative id, for example -1, asks for the log with no id parameter. Zero and
            // positive ids are appended as "?id=".
            if (id < 0) {
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_LOG;
            } else {
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_LOG + "?id=" + id;
            }

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetCreditLog:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetCreditLog error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 申请兑换
     */
    public Observable<JSONObject> marketingDoCreditExport(String userId, String token, long amount, long authId, String uuid) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_EXPORT;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingDoCreditExport:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingDoCreditExport error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("amount", amount);
                // Unlike the transfer, share and mission calls, the uuid here comes from the
                // caller rather than from PreferenceUtil.
                jsonObject.put("uuid", uuid);
                jsonObject.put("authId", authId);
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取兑换详情
     */
    public Observable<JSONObject> marketingGetExportDetail(String userId, String token, long applyId) {
        return Observable.create(observable -> {
            // applyId is always appended, with no check for negative values, unlike the credit log
            // call.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_EXPORT_DETAIL + "?applyId=" + applyId;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetExportDetail:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetExportDetail:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * KYC认证申请
     */
    public Observable<JSONObject> marketingInsertUserAuth(String userId, String token, String realName,
                                                          String bankCode,
                                                          String bankAccount,
                                                          String bankDep,
                                                          String idFront,
                                                          String idBack,
                                                          String idNumber,
                                                          String address,
                                                          String birthday) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_USER_AUTH;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingInsertUserAuth:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingInsertUserAuth error:" + error.toString());
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("realName", realName);
                jsonObject.put("bankCode", bankCode);
                jsonObject.put("bankAccount", bankAccount);
                jsonObject.put("bankDep", bankDep);
                jsonObject.put("idFront", idFront);
                jsonObject.put("idBack", idBack);
                jsonObject.put("idNumber", idNumber);
                jsonObject.put("address", address);
                jsonObject.put("birthday", birthday);
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取KYC认证记录
     */
    public Observable<JSONObject> marketingGetUserAuth(String userId, String token) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_USER_AUTH;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetUserAuth:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetUserAuth error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 分享活动
     */
    public Observable<JSONObject> marketingShareActivity(String userId, String token, String referralCode) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_SHARE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingShareActivity:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingShareActivity error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("referralCode", referralCode);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 标记兑换券使用状态
     */
    public Observable<JSONObject> marketingMarkVoucherStatus(String userId, String token, long prizeStoreId, long status) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MARK_VOUCHER_STATUS;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMarkVoucherStatus:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingMarkVoucherStatus error:" + error.toString());
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("prizeStoreId", prizeStoreId);
                // status is sent as a long, exactly as passed, with no range check on this side.
                jsonObject.put("status", status);
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getIdCardPresignedLink(long id, String token, int type, String fileName) {
        return Observable.create(observable -> {
            // The format arguments are id, type, fileName in that order, so the pattern's
            // placeholders must take them in that order. fileName is inserted exactly as given.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_MARKETING_FILE_UPLOAD_PRESIGNED_LINK, id, type, fileName);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getIdCardPresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getIdCardPresignedLink error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, token, Long.valueOf(id));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getKanbanFilePresignedLink(long id, String token, int type) {
        return Observable.create(observable -> {
            // The pattern takes only id and type, in that order. No file name is sent.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_UPLOAD_PRESIGNED_LINK, id, type);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getKanbanFilePresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getKanbanFilePresignedLink error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, token, Long.valueOf(id));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingMissionToday(String userId, String token) {
        return Observable.create(observable -> {
            // The URL is built at subscribe time. switchLink is later given this exact string, not
            // a freshly read base address.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_TODAY;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionToday response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                // networkResponse is null when no HTTP response arrived, for example after a
                // timeout or a failed connection. In that case the status is logged as the text
                // "null".
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionToday error:" + error.toString() + ", statusCode:" + status);
                // switchLink runs on every error, including ones that carry an HTTP status, and
                // always before subscribers receive onError. It receives the full URL this request
                // used.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, null, userId, token);
                // The request is logged after construction but before the retry policy is set and
                // before it is queued.
                Log.d(TAG, "marketingMissionToday request:" + request.toString());
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingMissionLog(String userId, String token, long missionId) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_LOG;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionLog response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionLog error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("missionId", missionId);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                Log.d(TAG, "marketingMissionLog request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingMissionComplete(String userId, String token, long taskId) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_COMPLETE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionComplete response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionComplete error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("taskId", taskId);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                Log.d(TAG, "marketingMissionComplete request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingCouponExchange(String userName, String token, String code) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_COUPON_EXCHANGE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCouponExchange response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingCouponExchange error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                // userName does three jobs here. It is a body field, the key for the uuid lookup,
                // and the identity handed to the request.
                jsonObject.put("userName", userName);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userName));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userName, token);
                Log.d(TAG, "marketingCouponExchange request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 通过预签名链接以 multipart 表单上传文件
     */
    public Observable<JSONObject> uploadFileByPresignedLink(String url, JSONObject urlFields, String uploadFilePath) {
        // The url comes from the caller and is used unchanged. SERVER_ACCOUNT_SYSTEM is not
        // prefixed here.
        return Observable.create(observable -> {

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "uploadFileByPresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "uploadFileByPresignedLink error:" + error.toString());
                observable.onError(error);
            };

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE writes each part the way an HTML form post does, with just
            // Content-Disposition and Content-Type headers.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Only "acl" is optional. The other fields are read with getString, which throws when
            // a key is absent. Observable.create passes that exception to onError, so no request
            // is sent.
            if (urlFields.has("acl")) {
                builder.addTextBody("acl", urlFields.getString("acl"));
            }
            builder.addTextBody("key", urlFields.getString("key"));
            builder.addTextBody("bucket", urlFields.getString("bucket"));
            builder.addTextBody("X-Amz-Algorithm", urlFields.getString("X-Amz-Algorithm"));
            builder.addTextBody("X-Amz-Credential", urlFields.getString("X-Amz-Credential"));
            builder.addTextBody("X-Amz-Date", urlFields.getString("X-Amz-Date"));
            builder.addTextBody("Policy", urlFields.getString("Policy"));
            builder.addTextBody("X-Amz-Signature", urlFields.getString("X-Amz-Signature"));
            // The file part is added after every text field. Amazon S3 POST uploads ignore form
            // fields that come after the file, so any new field must be added above this line.
            builder.addBinaryBody("file", new File(uploadFilePath));
            HttpEntity multiPartEntity = builder.build();
            // Only the request construction and queueing are inside this try. A missing form field
            // has already failed in the lines above it.
            try {
                MultipartRequest request = new MultipartRequest(url, listener,
                        errorListener, multiPartEntity, urlFields.getString("key"));
                // The upload waits longer than the JSON calls. Attempts time out at 30000, 60000
                // and 120000 ms, which is 3 attempts in total.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<byte[]> downloadFile(String url) {
        return Observable.create(observable -> {
            Response.Listener<byte[]> listener = response -> {
                Log.d(TAG, "downloadFile:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "downloadFile error:" + error.toString());
                observable.onError(error);
            };

            try {
                // No retry policy is set here, so whatever default DownloadFileRequest has
                // applies. The whole body is emitted as a single byte array.
                DownloadFileRequest fileRequest = new DownloadFileRequest(Request.Method.GET, url, listener, errorListener, null);
                addToRequestQueue(fileRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getLinkByI18n() {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_I18N;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getLinkByI18n:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getLinkByI18n error:" + error.toString());
                observable.onError(error);
            };

            try {
                // This is a plain JsonObjectRequest, so it carries no userId or token. It is the
                // only JSON call in this class that does not go through AccountManagerRequest.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a GET with targetId as the "receiver" query parameter. serviceAdId and roomToken go to
     * the request as Strings, unlike the kanban calls, which pass roomToken plus a numeric
     * serviceId.
     */
    public Observable<JSONObject> marketingCheckUserIsPartcipant(String serviceAdId, String roomToken, long targetId) {
        return Observable.create(emitter -> {
            // The base URL is read when a subscriber subscribes, not when the Observable is
            // created.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CHECK_USER_IS_PARTICIPANT + "?receiver=" + targetId;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCheckUserIsPartcipant:" + response);
                // onComplete directly after onNext keeps this to a single value, so downstream
                // operators that wait for completion finish.
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingCheckUserIsPartcipant:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener, null,
                        serviceAdId, roomToken);
                // Volley grows the timeout by timeout * 1.0 on each retry, giving attempts of
                // 5000, 10000, 20000 and 40000 ms, or up to 75 s in all. A request that times out
                // is sent again, so the server may receive it more than once.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a PUT whose JSON body is {targetId, applyId, status: 3}. Unlike the kanban calls, an
     * error here does not call ServerConstant.switchLink.
     */
    public Observable<JSONObject> marketingCancelCreditTransaction(String serviceAdId, String roomToken, long targetId, long applyId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CANCEL_CREDIT_TRANSACTION;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCancelCreditTransaction:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                // networkResponse is null when no HTTP response arrived, for example on a timeout
                // or with no connection. The log then shows "null" instead of a code.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "marketingCancelCreditTransaction error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("targetId", targetId);
                jsonParams.put("applyId", applyId);
                jsonParams.put("status", 3);
            } catch (Exception e) {}
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT,
                        url, jsonParams, listener, errorListener,
                        null, serviceAdId, roomToken);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a POST with body {roomId}. serviceId is both formatted into the path and passed to the
     * request.
     */
    public Observable<JSONObject> kanbanPostStart(long serviceId, String roomToken, String roomId) {
        return Observable.create(emitter -> {
            // This runs inside Observable.create. If the template needs more arguments than given,
            // String.format throws, and RxJava delivers that exception to the subscriber as
            // onError.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_START, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostStart: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostStart error:" + error.toString() + ", statusCode:" + statusCode);
                // switchLink runs before onError, so it has already happened by the time any
                // downstream error handling, such as a resubscribe, starts.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                // With Android's org.json, putting a null value removes the key, so a null roomId
                // sends an empty object.
                jsonParams.put("roomId", roomId);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, title}. A null title is left out of the body, not sent as
     * JSON null.
     */
    public Observable<JSONObject> kanbanPostBoard(long serviceId, String roomToken, long kanbanId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_BOARD, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostBoard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request =   new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST that creates a card. Some parameters go out under other keys: desc as
     * "payload", startAt as "position", member as "delegates" and label as "tagIds".
     */
    public Observable<JSONObject> kanbanPostCard(long serviceId, String roomToken, long kanbanId, long boardId, String title, int color,
                                                 String desc, long startAt, long expire, ArrayList<Long> member, ArrayList<Long> label,
                                                 JSONArray objects, String coverObject, ArrayList<String> checklists) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_CARD, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostCard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostCard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // When member or label is null, an empty array is still sent, so "delegates" and
            // "tagIds" are always present in the body.
            JSONArray jsonMembers = new JSONArray();
            if (member != null) {
                for (int i = 0; i < member.size(); i++) {
                    try {
                        jsonMembers.put(member.get(i));
                    } catch (Exception e) {}
                }
            }
            JSONArray jsonLabels = new JSONArray();
            if (label != null) {
                for (int i = 0; i < label.size(); i++) {
                    try {
                        jsonLabels.put(label.get(i));
                    } catch (Exception e) {}
                }
            }

            // Null or empty checklists leave this null, so "checklistItemTitles" is omitted
            // entirely rather than sent as [].
            JSONArray jsonChecklists = null;
            if (checklists != null && checklists.size() > 0) {
                try {
                    jsonChecklists = new JSONArray(checklists);
                } catch (Exception e) {}
            }

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("boardId", boardId);
                // A null title or desc removes that key, because org.json treats put(name, null)
                // as a removal.
                jsonParams.put("title", title);
                jsonParams.put("color", color);
                jsonParams.put("payload", desc);
                jsonParams.put("position", startAt);
                jsonParams.put("expire", expire);
                jsonParams.put("delegates", jsonMembers);
                jsonParams.put("tagIds", jsonLabels);

                // coverObject, files and checklistItemTitles are the only optional keys. Each is
                // sent only when it has content: coverObject when non-null, the other two when
                // non-empty.
                if (coverObject != null) {
                    jsonParams.put("coverObject", coverObject);
                }

                if (objects != null && objects.length()> 0) {
                    jsonParams.put("files", objects);
                }

                if (jsonChecklists != null) {
                    jsonParams.put("checklistItemTitles", jsonChecklists);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanPostCard: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, cardId, payload}. A null desc leaves out "payload".
     */
    public Observable<JSONObject> kanbanPostReply(long serviceId, String roomToken, long kanbanId, long cardId, String desc) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_REPLY, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostReply: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostReply error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("cardId", cardId);
                jsonParams.put("payload", desc);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, readType}. readType goes out exactly as the caller gives
     * it.
     */
    public Observable<JSONObject> kanbanPostRead(long serviceId, String roomToken, long kanbanId, int readType) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_READ, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostRead: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostRead error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("readType", readType);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * The path takes serviceAdId as a long here, and the same value is passed to the request as
     * the serviceId.
     */
    public Observable<JSONObject> kanbanPostDefaultTitle(long serviceAdId, String roomToken, ArrayList<String> roomIdsList) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_DEFAULT_TITLE, serviceAdId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostDefaultTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostDefaultTitle error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONArray jsonLabels = new JSONArray();
            // A null or empty roomIdsList still produces "roomIds": [] in the body.
            if (roomIdsList != null && roomIdsList.size() >0) {
                for (int i = 0; i < roomIdsList.size(); i++) {
                    try {
                        jsonLabels.put(roomIdsList.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("roomIds", jsonLabels);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, jsonParams, listener, errorListener, roomToken, serviceAdId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanPostDefaultTitle request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetAll(long serviceId, String roomToken) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_ALL, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetAll: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetAll error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetAll request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetInfo(long serviceId, String roomToken, String roomId) {
        return Observable.create(emitter -> {
            // The template takes serviceId and then roomId. roomId is inserted into the URL
            // exactly as given, with no encoding done in this method.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_INFO, serviceId, roomId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetInfo error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetInfo request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetBoard(long serviceId, String roomToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_BOARD, serviceId, kanbanId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetBoard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetCardList(long serviceId, String roomToken, long kanbanId, long boardId, double lastTimestamp) {
        return Observable.create(emitter -> {
            // The template takes four arguments: serviceId, kanbanId, boardId and lastTimestamp.
            // Locale.ROOT keeps the decimal point whatever the device's locale.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(Locale.ROOT, URL_KANBAN_GET_CARD_LIST, serviceId, kanbanId, boardId, lastTimestamp);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetCardListByFilterType(long serviceId, String roomToken, long kanbanId,
                                                                long boardId, double lastTimestamp, String querySearch, int filterType) {
        return Observable.create(emitter -> {
            // Arguments are passed with filterType before querySearch, so the template's
            // placeholders must expect them in that order.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(Locale.ROOT, URL_KANBAN_GET_CARD_LIST_BY_FILTER_TYPE, serviceId,
                    kanbanId, boardId, lastTimestamp, filterType, querySearch);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardListByFilterType: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardListByFilterType error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Calls the same card-list endpoint as kanbanGetCardList and adds one repeated query parameter
     * for each filter value.
     */
    public Observable<JSONObject> kanbanGetCardListFilterByQuery(long serviceId, String roomToken, long kanbanId,
                                                                 long boardId, double lastTimestamp,
                                                                 ArrayList<String> nameList, ArrayList<String> memberList,
                                                                 ArrayList<String> labelList) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(Locale.ROOT, URL_KANBAN_GET_CARD_LIST, serviceId, kanbanId, boardId, lastTimestamp);
            // All three lists must be non-null. A null list throws NullPointerException, which
            // Observable.create turns into onError. Values are appended as given, for example
            // ["a","b"] adds "&filterTitles=a&filterTitles=b". The leading '&' assumes the
            // formatted template already contains a query string.
            if (nameList.size() > 0) {
                for (String name: nameList) {
                    url = url + "&filterTitles=" + name;
                }
            }
            if (memberList.size() > 0) {
                for (String member: memberList) {
                    url = url + "&filterDelegates=" + member;
                }
            }
            if (labelList.size() > 0) {
                for (String label: labelList) {
                    url = url + "&filterTagIds=" + label;
                }
            }
            // url is reassigned above, so the lambda captures this effectively final copy. It
            // holds the same string that is sent.
            String finalUrl = url;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardListFilterByQuery: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardListFilterByQuery error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(finalUrl);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetCardListFilterByQuery request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches due cards for the account. accountId is the only value placed into the path.
     */
    public Observable<JSONObject> kanbanGetMyDueCardList(long accountId, String accessToken) {
        // The Observable is cold: nothing is built or queued until someone subscribes, and each
        // subscriber sends its own request. The URL is formatted inside create, so a retry or
        // resubscribe reads SERVER_ACCOUNT_SYSTEM again. An exception thrown before the try, such
        // as a String.format argument mismatch, still reaches the subscriber as onError, because
        // Observable.create routes it there.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_MY_DUE_CARD_LIST
                    , accountId);

            // On success the single response is emitted once and the stream completes, so each
            // subscription yields at most one value.
            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetMyDueCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetMyDueCardList error:" + volleyError.toString() + ", statusCode:" + statusCode);
                // switchLink is given the URL that failed and runs before onError, so anything
                // triggered from onError, such as a resubscribe, runs after it.
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                // GET requests carry a null body. Every id they need is already in the formatted
                // URL.
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                // Volley waits 5000 ms for the first attempt and retries up to 3 times. Each retry
                // adds the current timeout times 1.0 to it, so the timeouts run 5000, 10000, 20000
                // and then 40000 ms. That is four attempts in all, and the error listener may fire
                // only after about 75 s. Every method below repeats these values, so a change here
                // has to be made in each of them.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                Log.d(TAG, "kanbanGetMyDueCardList request:" + request.toString());
                // No cancellable is set on the emitter, so disposing the subscription does not
                // stop a request that is already queued. A result that arrives after disposal is
                // dropped by onNext. An error that arrives after disposal goes to
                // RxJavaPlugins.onError instead of the subscriber.
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the due cards of one kanban. The path is formatted with accountId and then kanbanId.
     */
    public Observable<JSONObject> kanbanGetDueCardList(long accountId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_DUE_CARD_LIST
                    , accountId, kanbanId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetDueCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetDueCardList error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches one card. The path is formatted with accountId, kanbanId and cardId, in that order.
     */
    public Observable<JSONObject> kanbanGetCardDetail(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_DETAIL
                    , accountId, kanbanId, cardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetCardDetail: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetCardDetail error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the log of a board. The path is formatted with accountId, kanbanId and boardId.
     */
    public Observable<JSONObject> kanbanGetLog(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_LOG
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetLog: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetLog error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the log of one card. The path takes four values, in order: accountId, kanbanId,
     * boardId, cardId.
     */
    public Observable<JSONObject> kanbanGetCardLog(long accountId, String accessToken, long kanbanId, long boardId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_LOG
                    , accountId, kanbanId, boardId, cardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetCardLog: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetCardLog error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches archived items of a board. The path is formatted with accountId, kanbanId and
     * boardId.
     */
    public Observable<JSONObject> kanbanGetArchive(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_ARCHIVE
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetArchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetArchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches sharing data for a kanban. The path is formatted with accountId and kanbanId.
     */
    public Observable<JSONObject> kanbanGetShare(long accountId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_SHARE
                    , accountId, kanbanId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetShare: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetShare error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Updates a kanban's title and cover or background. Only accountId goes into the path;
     * kanbanId, title and either coverObject or background go into the body.
     */
    public Observable<JSONObject> kanbanPutInfo(long accountId, String accessToken, long kanbanId, String title, int background, String coverObject) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_INFO
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutInfo error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                // coverObject must not be null, because isEmpty is called on it. Pass "" to choose
                // the background branch.
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("title", title);
                // A non-empty coverObject is sent alone and background is left out. An empty one
                // sends background together with an empty coverObject, so the two are never both
                // meaningful in one body.
                if (!coverObject.isEmpty()) {
                    jsonBodyObj.put("coverObject", coverObject);
                } else {
                    jsonBodyObj.put("background", background);
                    jsonBodyObj.put("coverObject", "");
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                // Under this policy, a PUT that times out is sent again with the same body, up to
                // 3 more times. The server can therefore receive one update more than once before
                // any response is delivered.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Renames a board. The body carries kanbanId, boardId and title.
     */
    public Observable<JSONObject> kanbanPutBoardTitle(long accountId, String accessToken, long kanbanId, long boardId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_BOARD_TITLE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutBoardTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutBoardTitle error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("boardId", boardId);
                jsonBodyObj.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Moves a board. The body carries kanbanId, boardId and a double position.
     */
    public Observable<JSONObject> kanbanPutBoardPosition(long accountId, String accessToken, long kanbanId, long boardId, double position) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_BOARD_POSITION
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutBoardPosition: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutBoardPosition error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("boardId", boardId);
                // JSONObject.put with a double throws JSONException for NaN or infinite values, so
                // position must be a finite number.
                jsonBodyObj.put("position", position);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Moves a card, possibly to another board. The body carries kanbanId, cardId, the target
     * boardId and a double position.
     */
    public Observable<JSONObject> kanbanPutCardPosition(long accountId, String accessToken, long kanbanId, long boardId, long cardId, double position) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_POSITION
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardPosition: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardPosition error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
                jsonBodyObj.put("boardId", boardId);
                // As with board positions, position must be finite, or JSONObject.put throws
                // JSONException.
                jsonBodyObj.put("position", position);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Renames a card. The body carries kanbanId, cardId and title.
     */
    public Observable<JSONObject> kanbanPutCardTitle(long accountId, String accessToken, long kanbanId, long cardId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_TITLE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardTitle error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
                jsonBodyObj.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Archives a card. The body carries only kanbanId and cardId.
     */
    public Observable<JSONObject> kanbanPutCardArchive(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_ARCHIVE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardArchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardArchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Restores an archived card, with the same body shape as kanbanPutCardArchive.
     */
    public Observable<JSONObject> kanbanPutCardUnarchive(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_UNARCHIVE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardUnarchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardUnarchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Deletes a board. Like the GET calls, every id is placed in the path: accountId, kanbanId,
     * boardId.
     */
    public Observable<JSONObject> kanbanDeleteBoard(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_BOARD
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanDeleteBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanDeleteBoard error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.DELETE;

            try {
                // DELETE is sent with a null body. Under the retry policy it may be sent again
                // after a timeout, even if the first attempt already reached the server.
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends days both in the path and as "offset" in a POST body. Emits the server's JSON reply.
     */
    public Observable<JSONObject> kanbanNotifyExpire(long userId, String accessToken, int days) {
        // The Observable is cold. Nothing is sent until subscription, and every subscription sends
        // its own request. On success it emits exactly one JSONObject and then completes.
        return Observable.create(emitter -> {
            // The URL templates take their format arguments in a fixed order. Here that is userId
            // then days. Changing a template's placeholders requires changing this argument list
            // to match.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_NOTIFY_EXPIRE, userId, days);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanNotifyExpire: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                // networkResponse is null when no HTTP response arrived, such as after a timeout
                // or with no connection. In that case the literal text "null" is logged in place
                // of a status code.
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanNotifyExpire error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                // days goes both into the URL and into the body as "offset". Both places must
                // change together.
                params.put("offset", days);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                // Volley's DefaultRetryPolicy adds timeout × multiplier to the timeout after each
                // failed attempt, so 5000 ms with multiplier 1.0 doubles: 5000, 10000, 20000, then
                // 40000 ms. With 3 retries that is 4 attempts, and up to about 75 s before the
                // error listener runs. Every method in this class uses the same policy.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Removes the given viewers from a kanban's sharing through a PUT body of kanbanId and a
     * viewers array.
     */
    public Observable<JSONObject> kanbanPutShareKick(long userId, String accessToken, long kanbanId, ArrayList<Long> viewers) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_SHARE_KICK, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutShareKick: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutShareKick error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            // A null viewers list still sends "viewers" as an empty array. A failure on one
            // element skips only that element.
            JSONArray viewersJson = new JSONArray();
            if (viewers != null) {
                for (int i = 0; i < viewers.size(); i++) {
                    try {
                        viewersJson.put(viewers.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("viewers", viewersJson);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Shares a kanban with the given viewers. editAuth is sent as given, with no local check of
     * its range.
     */
    public Observable<JSONObject> kanbanPutShareInvite(long userId, String accessToken, long kanbanId, ArrayList<Long> viewers, int editAuth) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_SHARE_INVITE, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutShareInvite: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutShareInvite error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            // As in kanbanPutShareKick, a null list becomes an empty "viewers" array rather than
            // an omitted key.
            JSONArray viewersJson = new JSONArray();
            if (viewers != null) {
                for (int i = 0; i < viewers.size(); i++) {
                    try {
                        viewersJson.put(viewers.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("viewers", viewersJson);
                params.put("editAuth", editAuth);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Partial card update. Every optional field is omitted when null or -1, and the list fields
     * follow the null, empty or non-empty rule described at the delegates and tagIds branches.
     */
    public Observable<JSONObject> kanbanPutCardEdit(long userId, String accessToken, long kanbanId, long boardId,
                                                long cardId, String title, int color, String payload,
                                                long expire, ArrayList<Long> delegates, ArrayList<Long> cardLabels, String coverObjectId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_EDIT, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutCardEdit: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutCardEdit error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONArray delegatesJson = new JSONArray();
            // The array is filled only for a non-empty list, matching the branch below that sends
            // it only when the list has entries.
            if (delegates != null && delegates.size() > 0) {
                for (int i = 0; i < delegates.size(); i++) {
                    try {
                        delegatesJson.put(delegates.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONArray cardLabelsJson = new JSONArray();
            if (cardLabels != null) {
                for (int i = 0; i < cardLabels.size(); i++) {
                    try {
                        cardLabelsJson.put(cardLabels.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // The title, coverObject and payload keys are added only when non-null, so a call
                // can change a subset of the card's fields.
                if (title != null) {
                    params.put("title", title);
                }
                if (coverObjectId != null) {
                    params.put("coverObject", coverObjectId);
                }
                // Here -1 means "leave out". The same rule applies to expire and boardId below: a
                // caller passing -1 sends no such key. Any real value of -1 cannot be sent through
                // this method.
                if (color != -1) {
                    params.put("color", color);
                }
                if (payload != null) {
                    params.put("payload", payload);
                }
                if (expire != -1) {
                    params.put("expire", expire);
                }
                if (boardId != -1) {
                    params.put("boardId", boardId);
                }
                // Three cases give three payloads. A null list leaves "delegates" out, an empty
                // list sends an empty string, and a non-empty list sends the JSON array of ids.
                // Callers choose the case by passing null or an empty list.
                if (delegates != null) {
                    if (delegates.size() > 0) {
                        params.put("delegates", delegatesJson);
                    } else {
                        params.put("delegates", "");
                    }
                }
                // The tag ids follow the same three-way rule as delegates, sent under the key
                // "tagIds": null omits the key, empty sends an empty string, and non-empty sends
                // the array.
                if (cardLabels != null) {
                    if (cardLabels.size() > 0) {
                        params.put("tagIds", cardLabelsJson);
                    } else {
                        params.put("tagIds", "");
                    }
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                // The built request is logged before the retry policy is set, so the logged form
                // shows the request as constructed.
                Log.d(TAG, accountManagerRequest.toString());
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * The ids travel only in the path, in the order userId, kanbanId, replyId. The DELETE carries
     * no body.
     */
    public Observable<JSONObject> kanbanDeleteReply(long userId, String accessToken, long kanbanId, long replyId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_REPLY, userId,
                    kanbanId, replyId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPostReply: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostReply error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Path order is userId, kanbanId, cardId. There is no body.
     */
    public Observable<JSONObject> kanbanDeleteCard(long userId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_CARD, userId, kanbanId, cardId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanDeleteCard: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteCard error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Attaches files to a card. fileObjects is passed through as given and is not copied or
     * checked here.
     */
    public Observable<JSONObject> kanbanFileAdd(long userId, String accessToken, long kanbanId,
                                                long cardId, JSONArray fileObjects) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_ADD_POST, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanFilePost: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanFilePost error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // A null or empty fileObjects sends no "files" key. The request still goes out
                // with only kanbanId and cardId.
                if (fileObjects != null && fileObjects.length() > 0) {
                    params.put("files", fileObjects);
                }
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Archives the cards of one board in a kanban through a PUT of kanbanId and boardId.
     */
    public Observable<JSONObject> kanbanCardArchiveAll(long userId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_ARCHIVE_ALL, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanCardArchiveAll: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanCardArchiveAll error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("boardId", boardId);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCardArchiveAll accountManagerRequest:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Removes files from a card. The ids go under "objectIds" exactly as given.
     */
    public Observable<JSONObject> kanbanFileDelete(long userId, String accessToken, long kanbanId, long cardId, JSONArray fileObjects) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_DELETE_PUT, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanFileDelete: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanFileDelete error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // org.json's put with a null value removes the key, so a null fileObjects sends no
                // "objectIds" at all.
                params.put("objectIds", fileObjects);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Creates a tag. The name is sent under "title" and the colour under "color", with no local
     * checks.
     */
    public Observable<JSONObject> kanbanPostTag(long userId, String accessToken, long kanbanId, String tagName, int tagColor) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_TAG, userId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanPostTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("title", tagName);
                params.put("color", tagColor);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Reads a kanban's tags through a GET with kanbanId in the path and no body.
     */
    public Observable<JSONObject> kanbanGetTag(long userId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_TAG, userId, kanbanId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanGetTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanGetTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Path order is userId, kanbanId, tagId. There is no body.
     */
    public Observable<JSONObject> kanbanDeleteTag(long userId, String accessToken, long kanbanId, long tagId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_TAG, userId, kanbanId, tagId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanDeleteTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanDeleteTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Updates a tag. The tagId goes in the body, not the path, unlike kanbanDeleteTag.
     */
    public Observable<JSONObject> kanbanPutTag(long userId, String accessToken, long kanbanId, long tagId, String tagName, int tagColor) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_TAG, userId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanPutTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("tagId", tagId);
                params.put("title", tagName);
                params.put("color", tagColor);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPutTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends tag ids for a card on a kanban board as POST. The user id fills the only argument of
     * the path template.
     */
    public Observable<JSONObject> kanbanPostCardTag(long userId, String authToken, long kanbanId, long cardId,
                                                    ArrayList<Long> tags) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_CARD_TAG, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanPostCardTag response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                // Volley leaves networkResponse null when no reply arrived, as with a timeout or
                // no connection, so the log shows "null" in place of a status.
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostCardTag error:" + error.toString() + ", statusCode:" + code);
                // switchLink runs before onError, so anything the subscriber does in response to
                // the error happens after the switch.
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            // A null tags list still sends tagIds, as an empty array, not an absent field.
            JSONArray jsonArray = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    try {
                        jsonArray.put(tags.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("cardId", cardId);
                jsonObject.put("tagIds", jsonArray);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                // Volley adds the backoff multiplier times the current timeout after each failed
                // try, so a multiplier of 1 doubles it: tries wait 5000, 10000, 20000 and 40000
                // ms. That is up to 4 attempts and about 75 s before errorListener fires. Every
                // request in this class uses the same policy.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "kanbanPostCardTag request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Builds the same kanbanId, cardId and tagIds body as kanbanPostCardTag, but sends it as PUT
     * to the card-tag PUT template.
     */
    public Observable<JSONObject> kanbanDeleteCardTag(long userId, String authToken, long kanbanId, long cardId,
                                                      ArrayList<Long> tags) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_TAG, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanDeleteCardTag response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteCardTag error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONArray jsonArray = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    try {
                        jsonArray.put(tags.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("cardId", cardId);
                jsonObject.put("tagIds", jsonArray);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "kanbanDeleteCardTag request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Format arguments go in the order userName, latitude, longitude and must match the template.
     * Locale.ROOT keeps the decimal point in the coordinates whatever the device's locale.
     */
    public Observable<JSONObject> findPeopleNearby(String userName, String token, double latitude, double longitude) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(Locale.ROOT, URL_GET_FIND_PEOPLE_NEARBY, userName, latitude, longitude);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "findPeopleNearby: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "findPeopleNearby error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getPeopleNearbySetting(String userName, String token) {
        return Observable.create(emitter -> {

            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PEOPLE_NEARBY_SETTING, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getPeopleNearbySetting: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getPeopleNearbySetting error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * disable is sent unchanged in the body with userName; the user name also fills the path
     * template.
     */
    public Observable<JSONObject> switchSearchedByNearby(String userName, String token, int disable) {
        return Observable.create(emitter -> {

            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_SWITCH_SEARCH_BY_NEARBY, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "switchSearchedByNearby: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "switchSearchedByNearby error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("disable", disable);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<SpentTimeBean> apiSpeedTest(String url, String mainAccount) {
        // Times one GET to url with 5000 ms connect and read timeouts. It emits a SpentTimeBean
        // with the elapsed milliseconds, or the one-year value on failure.
        return Observable.create(emitter -> {
            HttpsURLConnection httpsURLConnection = null;
            try {
                httpsURLConnection = getURLConnection(url, mainAccount);
                httpsURLConnection.setConnectTimeout(5000);
                httpsURLConnection.setReadTimeout(5000);
                httpsURLConnection.setRequestMethod("GET");
                // The clock starts before connect and stops after getResponseCode, so the time
                // covers the TCP and TLS handshake plus the wait for the status line. It does not
                // cover the body.
                long startTime = System.currentTimeMillis();
                httpsURLConnection.connect();
                long spentTime = 0;
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // gets the failure value of 365 × 86,400,000 = 31,536,000,000 ms.
                if (httpsURLConnection.getResponseCode() == 200) {
                    spentTime = System.currentTimeMillis() - startTime;
                } else {
                    // One year in milliseconds marks a failed test
                    spentTime = 31536000000L;
                }
                emitter.onNext(new SpentTimeBean(Long.valueOf(spentTime), url));
                emitter.onComplete();
            } catch (Exception e) {
                // Any exception, such as a timeout, a refused connection or no connection from
                // getURLConnection, takes the same one-year value as a non-200 reply. So this
                // Observable always emits one SpentTimeBean and completes, and never calls
                // onError.
                emitter.onNext(new SpentTimeBean(Long.valueOf(31536000000L), url));
                emitter.onComplete();
            } finally {
                // Runs on success, non-200 and exception paths alike, so the connection is always
                // released once it was opened.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        });
    }

    /**
     * Opens an HTTPS connection to url using ApiTrustManager and the logging host check, wraps it
     * for Firebase Performance, and sets the client headers. It returns null if any step throws,
     * so callers must handle null.
     */
    private HttpsURLConnection getURLConnection(String url, Object mainAccount) {
        SecureCommApplication application = SecureCommApplication.getInstance();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new ApiTrustManager(application);
            // Null key managers mean no client certificate is offered; only the server's chain is
            // checked, by ApiTrustManager.
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Checks the host name with the platform's default verifier
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // This wrapper only logs; it returns the platform verifier's result unchanged.
            HostnameVerifier hv = (hostname, session) -> {
                boolean result = defaultVerifier.verify(hostname, session);
                Log.d(TAG, "host result:" + result);

                return result;
            };

            URL urlAddress = new URL(url);

            // This sets the process-wide default factory, so every HttpsURLConnection opened after
            // this point uses ApiTrustManager, not only this one. It must run before
            // openConnection, because a connection takes the default factory when it is created.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // The cast needs an https URL; a plain http URL throws ClassCastException here, which
            // the catch below turns into a null return.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlAddress.openConnection());
            httpsConnection.setHostnameVerifier(hv);
            // apk版號
            try {
                String appVer = application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0).versionName;
                httpsConnection.setRequestProperty("client_ver", appVer);

            } catch (PackageManager.NameNotFoundException e) {
                httpsConnection.setRequestProperty("client_ver", "");
                e.printStackTrace();
            }
            // 認證API版號
            httpsConnection.setRequestProperty("auth_ver", ApiConstant.AUTH_VERSION);
            // 手機作業系統版號
            httpsConnection.setRequestProperty("os_ver", VersionUtil.getBuildRelease());
            // 設備名稱
            if (Tools.isSubAccount(mainAccount)) {
                // The device header depends only on Tools.isSubAccount(mainAccount); device_model
                // is "android" in both cases.
                httpsConnection.setRequestProperty("device", "adphone");
            } else {
                httpsConnection.setRequestProperty("device", "android");
            }
            // 設備型號
            httpsConnection.setRequestProperty("device_model", "android");
            return httpsConnection;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public Observable<JSONObject> deleteAccount(String userName, String tokrn, String phone) {
        return Observable.create(emitter -> {
            // String.format is applied even with no arguments, so a literal percent sign in this
            // template would have to be written as %%.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_ACCOUNT);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteAccount: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "deleteAccount error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("phone", phone);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, tokrn, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Empty or null strings and -1 for the ints leave that field out of the body. So a display
     * name or remark cannot be cleared to empty through this method, and -1 cannot be sent as a
     * value.
     */
    public Observable<JSONObject> editContactPersonSetting(String userName, String token, String targetName, String displayName, String remark, int mute, int block, int favorite) {
        return Observable.create(emitter -> {
            // The template is appended as-is, not formatted; the user and the target go only in
            // the body.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PUT_EDIT_CONTACT_PERSON_SETTING;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "editContactPersonSetting: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "editContactPersonSetting error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("targetName", targetName);
                if ((displayName != null) && (!displayName.isEmpty())) {
                    jsonObject.put("displayName", displayName);
                }
                if ((remark != null) && (!remark.isEmpty())) {
                    jsonObject.put("remark", remark);
                }
                if (mute != -1) {
                    jsonObject.put("mute", mute);
                }
                if (block != -1) {
                    jsonObject.put("block", block);
                }
                if (favorite != -1) {
                    jsonObject.put("favorite", favorite);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "editContactPersonSetting: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getChatroomSpeaker(String userName, String token, long chatRoomId) {
        return Observable.create(emitter -> {
            // The template takes chatRoomId first and userName second.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_CHATROOM_SPEAKER, chatRoomId, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getChatroomSpeaker: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getChatroomSpeaker error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getStickerKeywords(String authUserName, String token, long version, String language) {
        return Observable.create(emitter -> {
            // language and version go straight into the query string; the language value is not
            // URL-encoded here.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/stickershop/package/keyword?language=%s&version=%d", language, version);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerKeywords: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerKeywords error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            // The user name is passed both as the user_name param and as the request's user
            // identity.
            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A callback variant with no Observable. The user name comes from PreferenceUtil's main
     * account, not from a parameter. The caller's error listener is wrapped so that switchLink
     * runs first.
     */
    public void getStickersInfo(long shopID, String token, long productId,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        String userName = PreferenceUtil.getInstance().getMainAccount();
        final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/stickershop/%d/product/%d", shopID, productId);
        Response.ErrorListener newErrorListener = error -> {
            ServerConstant.switchLink(link);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                    listener, newErrorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Observable<JSONObject> getStickerMine(String authUserName, String token) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/stickershop/v2/product/mine";
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerMine: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerMine error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getStickerDetail(String authUserName, String token, int productId) {
        return Observable.create(emitter -> {
            // productId is an int here, while getStickersInfo takes a long product id.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/stickershop/v2/product/detail?productId=%d", productId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerDetail: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerDetail error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the sort choice for one board. The user id fills the path template and also keys the
     * request.
     */
    public Observable<JSONObject> kanbanPostBoardSort(long userId, String authToken, long kanbanId, long boardId,
                                                      int sortBy) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_BOARD_SORT, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanPostBoardSort: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostBoardSort error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("boardId", boardId);
                jsonObject.put("sortBy", sortBy);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // Card复制
    public Observable<JSONObject> kanbanPostCardCopy(final long userId,
                                                     final String token,
                                                     final long sourceKanbanId,
                                                     final long targetKanbanId,
                                                     final long sourceCardId,
                                                     final long targetBoardId,
                                                     final String payload,
                                                     final int copyFile,
                                                     final int copyTag,
                                                     final int copyExpire,
                                                     final int copyDelegate,
                                                     final int copyReply) {
        // The request is built and queued only when something subscribes, and again on every new
        // subscription. An exception thrown inside this lambda, including one from String.format,
        // reaches the subscriber as onError.
        return Observable.create(emitter -> {
            // The base address is read when the subscription runs, not when the Observable is
            // created.
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_POST_CARD_COPY, userId);

            // Emits exactly one response, then completes.
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostCardCopy: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            // Runs only after Volley has used up all retries. statusCode is "null" when no HTTP
            // response arrived, for example on a timeout or with no connection. switchLink gets
            // the failed URL before the subscriber sees the error, so anything the subscriber
            // starts from onError runs after it.
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanPostCardCopy error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject body = new JSONObject();
            try {
                body.put("sourceKanbanId", sourceKanbanId);
                body.put("targetKanbanId", targetKanbanId);
                body.put("sourceCardId", sourceCardId);
                body.put("sourceCardId", sourceCardId);
                body.put("targetBoardId", targetBoardId);
                // A null payload is left out of the body rather than sent as JSON null.
                if (payload != null) {
                    body.put("payload", payload);
                }
                body.put("copyFile", copyFile);
                body.put("copyTag", copyTag);
                body.put("copyExpire", copyExpire);
                body.put("copyDelegate", copyDelegate);
                body.put("copyReply", copyReply);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                // With a multiplier of 1.0, Volley doubles the timeout on each retry. The attempts
                // wait 5000, 10000, 20000 and 40000 ms, so the error listener can fire about 75
                // seconds after queueing. Volley also retries a POST on timeout, so the server may
                // receive this body more than once.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostCardCopy request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 收藏 Board
    public Observable<JSONObject> kanbanPostFavorite(final long userId,
                                                     final String token,
                                                     final long kanbanId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_POST_FAVORITE, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostFavorite response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanPostFavorite error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostFavorite request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 删除收藏
    public Observable<JSONObject> kanbanDeleteFavorite(final long userId,
                                                       final String token,
                                                       final long kanbanId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_DELETE_FAVORITE, userId, kanbanId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanDeleteFavorite response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanDeleteFavorite error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanDeleteFavorite request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 分享卡片
    public Observable<JSONObject> kanbanCardShare(final long userId,
                                                  final String token,
                                                  final long kanbanId,
                                                  final long cardId,
                                                  final String kanbanTitle,
                                                  final ArrayList<String> topics) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_CARD_SHARE, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCardShare response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCardShare error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // Topics keep their list order, and an empty list sends "topic": []. A null list
            // throws here, and the subscriber receives that as onError.
            JSONArray topicArr = new JSONArray();
            for (String topic : topics) {
                topicArr.put(topic);
            }
            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("kanbanTitle", kanbanTitle);
                body.put("topic", topicArr);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCardShare request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // GET 简单board列表
    public Observable<JSONObject> kanbanGetAllSimple(final long userId,
                                                     final String token) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format("/message/v2/kanban/%d/all/simple", userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetAllSimple: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanGetAllSimple error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanGetAllSimple request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 添加checklist
    public Observable<JSONObject> kanbanCheckListAdd(final long userId,
                                                     final String token,
                                                     final long kanbanId,
                                                     final long cardId,
                                                     final String title) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_MODIFY_CHECK_LIST, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListAdd response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListAdd error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListAdd request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 更新checklist
    public Observable<JSONObject> kanbanCheckListModify(final long userId,
                                                        final String token,
                                                        final long kanbanId,
                                                        final long cardId,
                                                        final long itemId,
                                                        final String title,
                                                        final int checked) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_MODIFY_CHECK_LIST, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListModify response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListModify error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("itemId", itemId);
                // A null title and a checked of -1 leave those fields out, so only what changed is
                // sent. For example, title null and checked 1 gives {kanbanId, cardId, itemId,
                // checked: 1}.
                if (title != null) {
                    body.put("title", title);
                }
                if (checked != -1) {
                    body.put("checked", checked);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.PUT,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListModify request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 删除checklist
    public Observable<JSONObject> kanbanCheckListDelete(final long userId,
                                                        final String token,
                                                        final long kanbanId,
                                                        final long cardId,
                                                        final long itemId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_DELETE_CHECK_LIST, userId, kanbanId, cardId, itemId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListDelete response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListDelete error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListDelete request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Callback-style: the caller's listeners receive the result directly. Exceptions while
     * building or queueing the request are only printed and never reach errorListener.
     */
    public void sendMessage(final String userId,
                            final String token,
                            final JSONArray messages,
                            final Response.Listener<JSONObject> listener,
                            final Response.ErrorListener errorListener) {
        // In anti-stress mode this returns without sending anything and without calling either
        // listener, so a caller must not wait on a callback. Every callback-style method below
        // does the same.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("messages", messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // userId is appended as-is after URL_SEND_MESSAGE; no separator is added here.
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SEND_MESSAGE + userId;
        // switchLink runs before the caller's errorListener, which must be non-null. This wrapper
        // is only invoked on a network failure.
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteScheduleMessage(final long userId,
                                      final String token,
                                      final String taskId,
                                      final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.ROOT, "/message/v2/schedule/%d/task/%s", userId, taskId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendScheduleMessage(final long userId,
                                    final String token,
                                    final String topic,
                                    final String payload,
                                    final long taskTime,
                                    final int type,
                                    final Response.Listener<JSONObject> listener,
                                    final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("topic", topic);
            body.put("payload", payload);
            // taskTime is sent as a long and type as an int; neither is checked here.
            body.put("taskTime", taskTime);
            body.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.ROOT, "/message/v2/schedule/%d", userId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getPrevMessage(final String userId,
                               final String token,
                               final String topic,
                               final long serverTime,
                               final Response.Listener<JSONObject> listener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_prev_message/%s?server_time=%d", userId, serverTime);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMessage(final String userId,
                           final long sequenceId,
                           final String token,
                           final String topic,
                           final long serverTime,
                           final Response.Listener<JSONObject> listener,
                           final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_message/%s/sequence_id/%s?count=50&server_time=%d",
                userId, sequenceId, serverTime);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void haveNewMessage(final String userId,
                               final long sequenceId,
                               final String token,
                               final Response.Listener<JSONObject> listener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/have_new_message/%s/sequence_id/%s", userId, sequenceId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            Log.d(TAG, "haveNewMessage: " + request.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRead(final String userId,
                        final String token,
                        final JSONArray topics,
                        final Response.Listener<JSONObject> listener,
                        final Response.ErrorListener errorListener,
                        final int disable) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("topics", topics);
            // topics and the disable flag are sent together in one PUT body.
            body.put("disable", disable);
        } catch (Exception e) {
            Log.d(TAG, "setRead body json error:" + e);
            e.printStackTrace();
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/message/set_read/" + userId;
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.PUT,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            Log.d(TAG, "setRead: " + request.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getPersonalRead(final String userId,
                                final String token,
                                final String readerId,
                                final String topic,
                                final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_personal_read/%s/reader/%s", userId, readerId);
        Response.ErrorListener wrappedErrorListener = error -> {
            Log.d(TAG, "getPersonalRead error: " + error.toString());
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            Log.d(TAG, "getPersonalRead request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getChatroomRead(final String userId,
                                final String token,
                                final String topic,
                                final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // Only userId is in the path; the topic is sent only in the "Topic" header.
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_chatroom_read/%s", userId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void syncRead(String mainUsername, long timeStamp, String userName, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFail) {
        // In anti-stress mode this returns at once, and neither onSuccess nor onFail is ever
        // called. Callers must not wait on a callback.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // For example, mainUsername "u1" and timeStamp 1700000000 give SERVER_ACCOUNT_SYSTEM +
        // "/message/sync_read/u1/server_time/1700000000".
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/message/sync_read/%s/server_time/%d", mainUsername, timeStamp);
        // The url is captured so that the exact address that failed is passed to switchLink. That
        // call comes before onFail. The listener runs only after retries are used up, so
        // switchLink is called once per request, not once per attempt.
        Response.ErrorListener createListener = error -> {
            ServerConstant.switchLink(url);
            onFail.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, createListener, userName, mainUsername);
            // Volley's DefaultRetryPolicy adds timeout × multiplier to the timeout after each
            // failed attempt, so a multiplier of 1.0 doubles it. Attempts wait 5 s, 10 s, 20 s and
            // then 40 s, which is up to four tries and about 75 s before the error listener runs.
            // Every request in this class uses this same policy.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Observable<JSONObject> getJwtToken(long userId, String userToken, String userName) {
        // Observable.create is cold: nothing is sent until someone subscribes, and each new
        // subscriber sends its own request. An exception thrown inside this block reaches the
        // subscriber as onError.
        return Observable.create(rxEmitter -> {
            // This endpoint uses getNewApiDomain instead of the SERVER_ACCOUNT_SYSTEM base that
            // the other calls in this class use.
            String url = ServerConstant.getNewApiDomain() + URL_GET_JWT_TOKEN;
            Response.Listener<JSONObject> listener = (response) -> {
                // the response carries the token, so it is not logged
                Log.d(TAG, "getJwtToken: success");
                // Exactly one value is emitted, and completion follows it.
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            // Unlike the other calls in this class, a failed token request does not call
            // switchLink.
            Response.ErrorListener errorListener = (error) -> {
                // networkResponse is null when no HTTP reply arrived, for example on a timeout or
                // a lost connection. In that case the text "null" is logged in place of a status
                // code.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getJwtToken error:" + error.toString() + ", statusCode:" + statusCode);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userId, 0);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getJwtToken request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * notRecommend is sent unchanged as "recommend_contact", and its range is not checked here.
     */
    public Observable<JSONObject> setNotRecommend(String userName, String userToken, int notRecommend) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CONTACT_NOT_RECOMMEND;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "setNotRecommend: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "setNotRecommend error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("recommend_contact", notRecommend);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "setNotRecommend request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * The user name and token travel both in the JSON body and as constructor arguments to
     * AccountManagerRequest.
     */
    public Observable<JSONObject> getRecommendContact(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RECOMMEND_CONTACT;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "getRecommendContact: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getRecommendContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getRecommendContact request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    @Deprecated
    public Observable<JSONObject> uploadUserContact(String userName, String password, UploadContactData uploadContactData) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UPLOAD_USER_CONTACT;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "uploadUserContact: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "uploadUserContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            // The body is the Gson form of uploadContactData read back as a JSONObject. This line
            // sits outside the try, so a parse failure is passed to the subscriber by
            // Observable.create as onError.
            JSONObject params = new JSONObject(gson.toJson(uploadContactData));
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "uploadUserContact request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneCancelBinding(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_BINDING_CANCEL;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneCancelBinding: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneCancelBinding error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneCancelBinding request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getBindingPhone(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_PHONE_BINDING;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "getBindingPhone: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "getBindingPhone error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getBindingPhone request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneBinding(String userName, String userToken, String phoneNumber) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_BINDING;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneBinding: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneBinding error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("phone", phoneNumber);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneBinding request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneVerify(String userName, String userToken, String smsCode, String phoneNumber) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_VERIFY;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneVerify: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneVerify error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("code", smsCode);
                params.put("phone", phoneNumber);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneVerify request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * The constructor gets userName and then userId here, an order unlike the userToken and
     * userName pair used by the POST calls.
     */
    public Observable<JSONObject> setContactBlock(long userId, String userName, JSONArray array) {
        return Observable.create(rxEmitter -> {
            // URL_SET_CONTACT_BLOCK is a format template filled in with userId.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SET_CONTACT_BLOCK, userId);
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "setContactBlock: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "setContactBlock error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("targets", array);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                // This is the only request here sent with PUT. Its body is {"targets": array},
                // with the array passed through as given.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, listener, errorListener, userName, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "setContactBlock request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /** Room data replies are applied one after another in the order they arrive, so an older full list
     *  cannot undo a room a newer reply stored. */
    private static final DispatchQueue roomDataQueue = new DispatchQueue("roomData");

    public void getSingleChatroomData(OnResponseListener listener, String userName, String password, long gid) {
        // The request is built on a fresh thread, and each success reply is handled on roomDataQueue, so
        // this method returns at once. If building or queueing the request throws, the exception
        // is only printed and the listener is never called.
        new Thread(() -> {
            // The template takes userName first and gid second.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SINGLE_CHATROOM_DATA, userName, gid);
            Response.Listener<JSONObject> onSuccess = (response) -> roomDataQueue.postRunnable(() -> {
                Log.d(TAG, "getSingleChatroomData: " + response);
                listener.onRequestSuccess(response);
            });
            Response.ErrorListener onFail = (error) -> new Thread(() -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSingleChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                listener.onRequestFail(error);
            }).start();
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getSingleChatroomData request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * This follows the same threading as getSingleChatroomData. The method returns at once, the
     * success listener runs on roomDataQueue (a failure on a new thread), and a failure while building the request
     * reaches no callback.
     */
    public void getAllChatroomData(OnResponseListener listener, String userName, String password) {
        new Thread(() -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_ALL_CHATROOM_DATA, userName);
            Response.Listener<JSONObject> onSuccess = (response) -> roomDataQueue.postRunnable(() -> {
                Log.d(TAG, "getAllChatroomData: " + response);
                listener.onRequestSuccess(response);
            });
            Response.ErrorListener onFail = (error) -> new Thread(() -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getAllChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                listener.onRequestFail(error);
            }).start();
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getAllChatroomData request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * This is a convenience overload. A single gid is wrapped in a list, so gid 42 gives a body of
     * {"userName": ..., "rooms": [42]}.
     */
    public Observable<JSONObject> getChatroomMember(String userName, String password, long gid) {
        ArrayList<Long> arrayList = new ArrayList<>();
        arrayList.add(gid);
        return getChatroomMember(userName, password, arrayList);
    }

    /**
     * The list becomes the "rooms" JSON array in list order. An empty list sends "rooms": [].
     */
    public Observable<JSONObject> getChatroomMember(String userName, String password, ArrayList<Long> arrayList) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_CHATROOM_MEMBER;
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getChatroomMember: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getChatroomMember error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("userName", userName);
                postBody.put("rooms", new JSONArray(arrayList));
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, postBody, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getChatroomMember request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getBlockChatroomList(String userName, String password) {
        return Observable.create(rxEmitter -> {
            // URL_GET_BLOCK_CHATROOM_LIST is a format template filled in with userName.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_BLOCK_CHATROOM_LIST, userName);
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getBlockChatroomList: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getBlockChatroomList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getBlockChatroomList request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getRecommendBot(String userName, String password) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_RECOMMEND_BUSINESS_BOT);
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getRecommendBot: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getRecommendBot error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            Map<String, String> postBody = new HashMap<>();
            postBody.put("user_name", userName);
            try {
                // This request uses a different constructor overload. It takes the user_name map
                // and passes null as the JSON body.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, postBody, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getRecommendBot: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * Writes only the non-null profile fields; photoKey is the key an upload through
     * getFileServerPresignedLink returned.
     */
    public void updateProfile(final OnResponseListener listener, long Id, String token, String bio, String nickname, String photoKey) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "updateProfile: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "updateProfile error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        JSONObject params = new JSONObject();
        try {
            if (nickname != null) params.put("nickname", nickname);
            if (bio != null) params.put("bio", bio);
            if (photoKey != null) params.put("photoKey", photoKey);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    /**
     * Pages the likes of a post: serverTime is appended after the trailing slash of
     * URL_GET_LIKE_DETAIL, -1 asking for the newest page.
     */
    public void getLikeDetail(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId, final long serverTime
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_LIKE_DETAIL, userId, postId) + serverTime;

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pages the replies of a post the same way getLikeDetail pages its likes; replyId -1 asks for
     * the newest page.
     */
    public void getReplyDetail(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId, final long replyId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_REPLY_DETAIL, userId, postId) + replyId;

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getReplyDetail: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getReplyDetail error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Observable form of kickFromChatroom: the same form POST, with the parsed InviteeData emitted
     * instead of handler messages 29 and 30. A body that does not parse is an error.
     */
    public Observable<InviteeData> kickFromChatroom(final String user_name, final String token,
                                                    final Long chatroom_id, String invitee) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KICK_FROM_CHATROOM;
            Response.Listener<String> successListener = response -> {
                Log.d(TAG, "kickFromChatroom:" + response);
                InviteeData inviteeData = DataManager.fromJson(gson, response, InviteeData.class);
                if (inviteeData != null) {
                    emitter.onNext(inviteeData);
                    emitter.onComplete();
                } else {
                    emitter.onError(new IllegalStateException("kickFromChatroom: unreadable response"));
                }
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kickFromChatroom error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_name", user_name);
                    params.put("token", token);
                    params.put("chatroom_id", chatroom_id + "");
                    params.put("invitee", invitee);
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            addToRequestQueue(request);
        });
    }

    /**
     * kanbanPutCardEdit with the card's checklist item ids as well, sent under "checkListIds" with
     * the same null / empty / non-empty rule as delegates and tagIds.
     */
    public Observable<JSONObject> kanbanPutCardEdit(long userId, String accessToken, long kanbanId, long boardId,
                                                long cardId, String title, int color, String payload,
                                                long expire, ArrayList<Long> delegates, ArrayList<Long> cardLabels,
                                                ArrayList<Long> checkListIds, String coverObjectId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_EDIT, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutCardEdit: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutCardEdit error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                if (title != null) {
                    params.put("title", title);
                }
                if (coverObjectId != null) {
                    params.put("coverObject", coverObjectId);
                }
                if (color != -1) {
                    params.put("color", color);
                }
                if (payload != null) {
                    params.put("payload", payload);
                }
                if (expire != -1) {
                    params.put("expire", expire);
                }
                if (boardId != -1) {
                    params.put("boardId", boardId);
                }
                if (delegates != null) {
                    params.put("delegates", delegates.size() > 0 ? new JSONArray(delegates) : "");
                }
                if (cardLabels != null) {
                    params.put("tagIds", cardLabels.size() > 0 ? new JSONArray(cardLabels) : "");
                }
                if (checkListIds != null) {
                    params.put("checkListIds", checkListIds.size() > 0 ? new JSONArray(checkListIds) : "");
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Toggles the contact's favorite flag on the server through editContactPersonSetting: the
     * value sent is the opposite of contact.getFavorite(). The caller flips the local flag on
     * status 1.
     */
    public Observable<JSONObject> setContactFavorite(long userId, String token, Contact contact, String userName) {
        return editContactPersonSetting(userName, token, contact.getAccountName(), null, null, -1, -1,
                contact.getFavorite() ? 0 : 1);
    }


    /**
     * Creates a reminder for topic. targetId is the chatroom id for a chatroom reminder, or the
     * global id of the message when isMessage is true. The reminder repeats times times, interval ms apart.
     */
    public Observable<JSONObject> createReminder(long userId, String token, String userName, String topic, long targetId, int times, long interval, boolean isMessage) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_REMINDER, userId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "createReminder: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "createReminder error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("topic", topic);
                params.put("targetId", targetId);
                params.put("times", times);
                params.put("interval", interval);
                params.put("isMessage", isMessage);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "createReminder request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getReminder(long userId, String token, String userName, long createTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_REMINDER_BY_CREATE_TIME, userId, createTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getReminder: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getReminder error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getReminder request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Reminders of the day that holds dateTime; the user goes in the query by name.
     */
    public Observable<JSONObject> getReminder(String userName, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_REMINDER_BY_DATE, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getReminder: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getReminder error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getReminder request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getReminderEndTime(long userId, String token, String userName, long endTime, boolean desc) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_REMINDER_BY_END_TIME, userId, endTime, desc);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getReminderEndTime: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getReminderEndTime error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getReminderEndTime request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getReminderOverview(String userName, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_REMINDER_OVERVIEW, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getReminderOverview: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getReminderOverview error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getReminderOverview request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteReminder(long userId, String token, String userName, String reminderId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_REMINDER, userId, reminderId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "deleteReminder: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "deleteReminder error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "deleteReminder request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getSchedule(String userName, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SCHEDULE_BY_DATE, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getSchedule: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSchedule error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getSchedule request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getScheduleOverview(String userName, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SCHEDULE_OVERVIEW, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getScheduleOverview: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getScheduleOverview error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getScheduleOverview request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * The topic travels in the Topic header, as in getPrevMessage.
     */
    public Observable<JSONObject> getScheduleByTopic(String userName, String topic, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SCHEDULE_BY_TOPIC, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getScheduleByTopic: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getScheduleByTopic error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            Map<String, String> headers = new HashMap<>();
            headers.put("Topic", topic);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, headers, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getScheduleByTopic request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getSentScheduleByTopic(String userName, String topic, String token, String account, long dateTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SENT_SCHEDULE_BY_TOPIC, userName, dateTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getSentScheduleByTopic: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSentScheduleByTopic error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            Map<String, String> headers = new HashMap<>();
            headers.put("Topic", topic);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, headers, null, listener, errorListener, token, account);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getSentScheduleByTopic request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Same endpoint as deleteScheduleMessage, as an Observable.
     */
    public Observable<JSONObject> deleteSchedule(long userId, String token, String userName, String taskId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(Locale.ROOT, URL_DELETE_SCHEDULE_MESSAGE, userId, taskId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "deleteSchedule: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "deleteSchedule error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "deleteSchedule request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteScheduleRecord(long userId, String token, String userName, String taskId, long globalId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(Locale.ROOT, URL_DELETE_SCHEDULE_RECORD, userId, taskId, globalId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "deleteScheduleRecord: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "deleteScheduleRecord error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "deleteScheduleRecord request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> anonymousRoomLeave(String userName, String token, long roomId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_ANONYMOUS_ROOM_LEAVE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "anonymousRoomLeave: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "anonymousRoomLeave error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("roomId", roomId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "anonymousRoomLeave request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getRecommendChatroom(String userName, String token) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_RECOMMEND_CHATROOM, userName);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getRecommendChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getRecommendChatroom error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getRecommendChatroom request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Observable form of getPrevMessage; the topic goes in the Topic header.
     */
    public Observable<JSONObject> getPrevMessage(String userId, String token, String topic, long serverTime) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PREV_MESSAGE, userId, serverTime);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getPrevMessage: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getPrevMessage error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            Map<String, String> headers = new HashMap<>();
            headers.put("Topic", topic);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, headers, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getPrevMessage request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Posts older than postId; -1 asks for the newest page.
     */
    public Observable<JSONObject> getSocialPostList(String userName, String token, long userId, long postId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SOCIAL_POST_LIST, userId, postId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getSocialPostList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSocialPostList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getSocialPostList request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getSocialUserPostList(String userName, long targetUserId, String token, long userId, long postId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SOCIAL_USER_POST_LIST, userId, targetUserId, postId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getSocialUserPostList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSocialUserPostList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getSocialUserPostList request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getFestivalSetting(long userId, String token) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_FESTIVAL_SETTING, userId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getFestivalSetting: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getFestivalSetting error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getFestivalSetting request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Asks for num presigned upload links, the same shape as getKanbanFilePresignedLink.
     */
    public Observable<JSONObject> getFileServerPresignedLink(long userId, String token, int num) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_FILE_SERVER_PRESIGNED_LINK, userId, num);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getFileServerPresignedLink: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getFileServerPresignedLink error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, listener, errorListener, token, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getFileServerPresignedLink request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postWalletSignUp(String userName) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_SIGN_UP;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "postWalletSignUp: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "postWalletSignUp error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName, true);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "postWalletSignUp request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getSelfState(String userName) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_SELF_STATE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getSelfState: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSelfState error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName, true);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getSelfState request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postWalletSignInBackupCode(String userName, String backupCode) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_SIGN_IN_BACKUP_CODE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "postWalletSignInBackupCode: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "postWalletSignInBackupCode error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("backupCode", backupCode);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName, true);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "postWalletSignInBackupCode request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postWalletSignIn(String userName, String authCode) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_SIGN_IN;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "postWalletSignIn: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "postWalletSignIn error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("authCode", authCode);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName, true);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "postWalletSignIn request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postWalletAuthCode(String userName, String authCode) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_AUTH_CODE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "postWalletAuthCode: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "postWalletAuthCode error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("authCode", authCode);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName, true);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "postWalletAuthCode request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postDeActivate(String userName) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_DEACTIVATE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "postDeActivate: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "postDeActivate error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "postDeActivate request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getPayBalance(String userName) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_BALANCE;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getPayBalance: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getPayBalance error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getPayBalance request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * token names the currency; an empty type lists every kind of transaction.
     */
    public Observable<JSONObject> getTransactions(String userName, String token, String type, int page) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + String.format(URL_WALLET_TRANSACTIONS, token, type, page);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getTransactions: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getTransactions error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getTransactions request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getOtherUserState(String userName, String targetName) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + String.format(URL_WALLET_OTHER_USER_STATE, targetName);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getOtherUserState: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getOtherUserState error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getOtherUserState request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getInternalTransactionFee(String userName, String network) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + String.format(URL_WALLET_INTERNAL_FEE, network);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getInternalTransactionFee: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getInternalTransactionFee error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getInternalTransactionFee request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getExternalTransactionFee(String userName, String network) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + String.format(URL_WALLET_EXTERNAL_FEE, network);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getExternalTransactionFee: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getExternalTransactionFee error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            try {
                WalletRequest request = new WalletRequest(Request.Method.GET, url, null, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "getExternalTransactionFee request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> transactionExternal(String userName, String address, String amount, String token, String verifyCode) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_TRANSACTION_EXTERNAL;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "transactionExternal: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "transactionExternal error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("address", address);
                params.put("amount", amount);
                params.put("token", token);
                params.put("verifyCode", verifyCode);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "transactionExternal request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> transactionInternal(String userName, String address, String amount, String token, String verifyCode) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.getNewApiDomain() + URL_WALLET_TRANSACTION_INTERNAL;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "transactionInternal: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "transactionInternal error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("address", address);
                params.put("amount", amount);
                params.put("token", token);
                params.put("verifyCode", verifyCode);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                WalletRequest request = new WalletRequest(Request.Method.POST, url, params, listener, errorListener, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "transactionInternal request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }
}
