package com.cymevia.securecomm.ui.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.BuildConfig;
import com.cymevia.securecomm.db.data.SocialLikeDataBean;
import com.cymevia.securecomm.db.data.UserProfileBean;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

/**
 * App-wide switches, lists and small helpers. No instance is ever made.
 */
public class ConstantUtil {

    private ConstantUtil() {
    }

    /* Feature switches. The ones MainActivity assigns per account (burn-read time, caption,
     * website, kanban, super feature, lottery) are not final. */
    public static boolean ENABLE_NEW_FEATURE_PROMPT = true;
    public static boolean ENABLE_SAFEBOX_CLOUD = true;
    public static boolean ENABLE_CHAT_BUBBLE_FEATURE = true;
    public static boolean ENABLE_CHAT_MESSAGE_URL_PREVIEW = true;
    public static boolean ENABLE_TAG_GROUP = true;
    public static boolean ENABLE_KANBAN_CARD_COVER = true;
    public static boolean ENABLE_KANBAN_COPY_ADVANCED = true;
    public static boolean ENABLE_KANBAN_CUSTOMIZE_BACKGROUND = true;
    public static boolean ENABLE_KANBAN_FAVORITE = true;
    public static boolean ENABLE_IMAGE_LOADING_PROGRESS = true;
    public static boolean ENABLE_SHARE_POST_MOMENT = true;
    public static boolean ENABLE_FIND_PEOPLE_NEARBY = true;
    public static boolean ENABLE_PRIVATE_MESSAGE_PERMISSION = true;
    /**
     * True selects the drive.file scope for backups instead of the app-data folder.
     */
    public static boolean ENABLE_GOOGLE_DRIVE_DEBUG_MODE = false;
    /**
     * Allows delete type 1 (for everyone) when a scheduled message is deleted for everyone.
     */
    public static boolean SHOW_DELETE_TYPE = true;
    /**
     * Switched on by MainActivity when the account enables burn-read time.
     */
    public static boolean ENABLE_BURN_READ_TIME = false;
    /**
     * Switched on by MainActivity for accounts on WHITE_LIST.
     */
    public static boolean ENABLE_CAPTION_FEATURE = false;
    public static boolean ENABLE_SET_WEBSITE_FEATURE = false;
    public static boolean ENABLE_KANBAN = true;
    /**
     * Reset by MainActivity for every account, then switched on for listed accounts only.
     */
    public static boolean ENABLE_SUPER_FEATURE = false;
    public static boolean ENABLE_LOTTERY = false;

    /* Account lists read by MainActivity and NotificationActivity. */
    public static final String[] WHITE_LIST = {};
    public static final String[] FRONTEND_DEVELOPER_LIST = {};
    public static final String[] LOTTERY_LIST = {};
    /**
     * Accounts whose notification and call logs are sent to the server.
     */
    private static final String[] FOLLOW_LIST = {};
    private static final String[] FOLLOW_CALL_LIST = {};

    /* Message texts that start the chat animations (plain, case-sensitive substring match). */
    public static final String[] KEYWORDS_LOVE = {"我愛你", "愛你", "I love you", "Love you", "love you"};
    public static final String[] KEYWORDS_BIRTHDAY = {"生日快樂", "Happy Birthday", "Happy birthday", "happy birthday"};
    public static final String[] KEYWORDS_HALLOWEEN = {"萬聖節快樂", "Happy Halloween", "Happy halloween", "happy halloween", "Trick or treat", "trick or treat"};

    /**
     * Gap between two kanban card or board positions when one is appended after the last.
     */
    public static final double BOARD_CARD_POSITION_UNIT = 65536;

    /**
     * Bit counts of the group admin-level field (bits 0 to 7 are read by AdminLevelUtil) and of
     * the chatroom function-control field (bits 0 and 1 in ChatroomFunctionControlUtil).
     */
    public static final int MemberAdminLevelCount = 8;
    public static final int ChatroomFunctionControlCount = 2;

    /**
     * Name of an account's private directory of the given kind ("download", "post", "safebox",
     * "kanban", "media", "temp", "openWeb", "chatWallpaper"), for Context.getDir. The shared
     * directories without account ("download", "temp" ...) are the ones used before files were
     * kept per account.
     */
    public static String getFilePath(String account, String type) {
        return type + "_" + account;
    }

    /**
     * Start (00:00:00.000) of today by the synced clock, local time.
     */
    public static Date getStartTime() {
        return getStartTime(SyncTimeUtil.getTime());
    }

    /**
     * Start (00:00:00.000) of the day holding time, local time.
     */
    public static Date getStartTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * End (23:59:59.999) of the day holding time, local time.
     */
    public static Date getEndTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * One profile from the server's user data, read by UserProfileBean's JSON constructor; a
     * people-nearby entry's distance (metres) is set from its "distance", 0 when absent.
     */
    public static UserProfileBean handleUserProfile(JsonObject jsonObject) {
        try {
            JSONObject json = new JSONObject(jsonObject.toString());
            UserProfileBean profile = new UserProfileBean(json);
            profile.setDistance(json.optLong("distance"));
            return profile;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new UserProfileBean();
        }
    }

    /**
     * One like entry of a social post, read by SocialLikeDataBean's JSON constructor.
     */
    public static SocialLikeDataBean handleSocialLikeData(JsonObject jsonObject) {
        try {
            return new SocialLikeDataBean(new JSONObject(jsonObject.toString()));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new SocialLikeDataBean();
        }
    }

    /**
     * File name of the account's chat backup on Google Drive and in the app's file folder.
     */
    public static String getDriveDataName(String account) {
        return "backup_" + account + ".zip";
    }

    /**
     * Counting of API calls (api count table and the super-feature "count"/"reset" commands) is
     * only done in debug builds.
     */
    public static boolean getTestApiCount() {
        return BuildConfig.DEBUG;
    }

    public static boolean CheckInFollowList(String account) {
        if (account == null) {
            return false;
        }
        for (String followAccount : FOLLOW_LIST) {
            if (account.equals(followAccount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when either side of the call is on the follow list for call logs.
     */
    public static boolean CheckInFollowCallList(String account, String contactId) {
        for (String followAccount : FOLLOW_CALL_LIST) {
            if (followAccount.equals(account) || followAccount.equals(contactId)) {
                return true;
            }
        }
        return false;
    }

    public enum ChatroomFeature {
        None, Camera, Photo, QuickChat, Call, Schedule, Burn, Kanban, Location, Contact, File, Safebox
    }

    public enum HandlePasswordMode {
        CreateNewSafeBoxPassword, ChangeSafeBoxPassword, CheckSafeBoxPassword, ResetSafeBoxPassword
    }

    public enum ChangePasswordMode {
        NormalChange, LoginForceChange, RegisterForceChange, RegisterNotForceChange
    }

    public enum KanbanDisplayMode {
        NORMAL, NORMAL_GRID, SMALL, SMALL_GRID
    }

    public enum RegisterMode {
        PHONE, EMAIL
    }

    public enum SearchMode {
        DEFAULT_SEARCH_MODE, CONTACT_SEARCH_MODE
    }

    public enum CheckResult {
        Success, EmptyDisplayName, EmptyPhone, InvalidPhone, EmptyEmail, InvalidEmail
    }
}
