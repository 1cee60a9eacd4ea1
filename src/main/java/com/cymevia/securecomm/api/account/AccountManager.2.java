package com.cymevia.securecomm.api.account;

public class AccountManager {
    /**
     * Read only while the URL fields below are initialized. Each concatenation runs once when the
     * class loads, so assigning a new PREFIX afterwards leaves every URL_ field unchanged. It must
     * stay declared above them, because Java rejects a static initializer that reads a
     * later-declared field by its simple name.
     */
    private static String PREFIX = "";
    private static final String TAG = "AccountManager";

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
    private static String URL_CHANGE_USER_PUBLISH_TOKEN = "/letstalk/user/%d/publish/token";
    private static String URL_ADD_FRIEND = "/letstalk/user/%d/friend";
    private static String URL_DELETE_FRIEND = "/letstalk/user/%d/friend?targetName=%s&type=%d";
    private static String URL_GET_RECOMMEND_FRIEND = "/letstalk/recommend/friend/%d";

    private static String URL_GET_PROFILE_BY_ID = PREFIX + "/letstalk/profile?user=%d";
    private static String URL_GET_PROFILE_BY_NAME = PREFIX + "/letstalk/profile/name/get?user=%s";

    // The remaining endpoint fields and the singleton are declared elsewhere in this class.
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
        // cannot be sent exactly. format also uses the default locale's decimal separator unless a
        // Locale is passed, so some locales produce a comma.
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
        // becomes "25.033012". The decimal separator follows the locale passed to format, or the
        // default locale when none is passed.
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
}
