/*
 * Stores app settings and account data in Android SharedPreferences files: one global file, one
 * file per account, and two device-level files that neither clearing method touches. Every
 * accessor picks its file through getSharedPreferenceId, so the same key name can hold separate
 * values in the global file and in each account file. Tokens, contact details, lock passwords and
 * the key pair are mirrored in static maps keyed by account name. Getters fill these maps lazily
 * after decrypting with KeyStoreUtil, or, for the key pair, with an AES key run through
 * SecureKeyUtil; setters update the map before they write. The logged-in list, the logged-out list
 * and the main account name are also cached statically, and each list must be loaded by its getter
 * before its save helper runs.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance holds only the key names. All cached data lives in static fields, so a cache filled
 * or cleared through any call is seen by every caller in the process.
 */
public class PreferenceUtil {
	/**
	 * Base name of the global file. Account files append "_" and the account name to it, so every
	 * account gets a file of its own.
	 */
	private static final String SHAREPREFERENCE_ID = "com.cymevia.securecomm";
	/**
	 * Holds only the device UUID. Neither clearAll nor clearGlobalData opens this file, so the
	 * UUID survives removing an account and resetting the global file.
	 */
	private static final String SHAREPREFERENCE_DEVICE_MANAGEMENT_ID = "com.cymevia.securecomm.device.management";
	/**
	 * Holds device-wide flags such as the move-data check and the nick-name flag. Like the device
	 * management file, it is outside the reach of both clearing methods.
	 */
	private static final String SHAREPREFERENCE_DEVICE_SETTING_ID = "com.cymevia.securecomm.device.setting";
	private String TAG = PreferenceUtil.class.getSimpleName();
	/**
	 * Created on the first call to the synchronized getInstance and kept for the life of the
	 * process.
	 */
	private static PreferenceUtil preferenceUtil = null;

	/**
	 * Caches of decrypted plaintext keyed by account name. A present, non-null entry skips the
	 * file read entirely. An empty stored value is cached as "" too, so an account with nothing
	 * stored is read from its file only once. clearAll drops one account's entries and
	 * clearGlobalData empties these maps.
	 */
	private static HashMap<String, String> tokenMap = new HashMap<>();
	private static HashMap<String, String> jwtTokenMap = new HashMap<>();
	private static HashMap<String, String> emailMap = new HashMap<>();
	private static HashMap<String, String> phoneMap = new HashMap<>();
	/**
	 * Null until getAccountList parses the stored comma-separated string. saveAccountList iterates
	 * this field directly and never loads it, so getAccountList must run before any save.
	 */
	private static ArrayList<String> accountList = null;
	/**
	 * Same lazy-load rule as accountList. It is filled by getNonLoginAccountList and written back
	 * by saveNonLoginAccountList.
	 */
	private static ArrayList<String> nonLoginAccountList = null;
	
	/**
	 * More per-account caches with the same fill rules. priKeyMap and pubKeyMap hold values
	 * decrypted with the AES key through SecureKeyUtil, not by KeyStoreUtil. The UUID and safe box
	 * maps use KeyStoreUtil like the maps above.
	 */
	private static HashMap<String, String> uuidMap = new HashMap<>();
	private static HashMap<String, String> priKeyMap = new HashMap<>();
	private static HashMap<String, String> pubKeyMap = new HashMap<>();
	private static HashMap<String, String> safeBoxLockMap = new HashMap<>();
	/**
	 * Plain AES key used for the key pair. Null means it has not been resolved yet. getAesKey
	 * assigns it and setAesKey replaces it, and clearGlobalData sets it back to null.
	 */
	private static String aesKey = null;
	/**
	 * Plain app lock password shared by all accounts. Null means the global file has not been read
	 * yet.
	 */
	private static String appLock = null;
	/**
	 * In-memory copy of the main account name. An empty value means it is not known yet, so
	 * getMainAccount reads the file again each time it finds it empty.
	 */
	private static String mAccountName = "";

	/**
	 * Each key string equals its constant's name. A key is scoped by the file it is written to, so
	 * an entry in the global file and the same key in an account file are independent values.
	 */
	private final String KEY_STATUS_MESSAGE = "KEY_STATUS_MESSAGE";
	private final String KEY_WEBSITE = "KEY_WEBSITE";
	private final String KEY_BUBBLE_COLOR = "KEY_BUBBLE_COLOR";
	private final String KEY_NICK_NAME = "KEY_NICK_NAME";
	private final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
	private final String KEY_ACCOUNT_LIST = "KEY_ACCOUNT_LIST";
	private final String KEY_NON_LOGIN_ACCOUNT_LIST = "KEY_NON_LOGIN_ACCOUNT_LIST";
	private final String KEY_M_ACCOUNT_NAME = "KEY_M_ACCOUNT_NAME";
	private final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";
	private final String KEY_ACCOUNT_PASSOWRD = "KEY_ACCOUNT_PASSOWRD";
	private final String KEY_JWT_ACCOUNT_PASSOWRD = "KEY_JWT_ACCOUNT_PASSOWRD";
	private final String KEY_APP_LOCK_PASSWORD = "KEY_APP_LOCK_PASSWORD";
	private final String KEY_SAFEBOX_LOCK_PASSWORD = "KEY_SAFEBOX_LOCK_PASSWORD";
	private final String KEY_ANTI_STRESS = "KEY_ANTI_STRESS";
	private final String KEY_ANTI_STRESS_PASSWORD = "KEY_ANTI_STRESS_PASSWORD";
	private final String KEY_ANTI_STRESS_MODE = "KEY_ANTI_STRESS_MODE";
	private final String KEY_RECOVER_FROM_ANTI_STRESS_MODE = "KEY_RECOVER_FROM_ANTI_STRESS_MODE";
	private final String KEY_ANNOUNCE_ID = "KEY_ANNOUNCE_ID";
	private final String KEY_PERSONAL_ANNOUNCE_ID = "KEY_PERSONAL_ANNOUNCE_ID";
	private final String KEY_PRIVATE_KEY = "KEY_PRIVATE_KEY";
	private final String KEY_PRIVATE_KEY2 = "KEY_PRIVATE_KEY2";
	private final String KEY_PUBLIC_KEY = "KEY_PUBLIC_KEY";
	private final String KEY_PUBLIC_KEY2 = "KEY_PUBLIC_KEY2";
	private final String KEY_UUID = "KEY_UUID";
	private final String KEY_MAIL = "KEY_MAIL";
	private final String KEY_TIME_DIFF = "KEY_TIME_DIFF";
	private final String KEY_KEY_SERIAL= "KEY_KEY_SERIAL";
	private final String KEY_THUMB_KEY = "KEY_THUMB_KEY";
	private final String KEY_SYNC_MUTE_STATUS = "KEY_SYNC_MUTE_STATUS";
	private final String KEY_SYNC_NO_READ_STATUS = "KEY_SYNC_NO_READ_STATUS";
	private final String KEY_SYNC_DISPLAYNAME_STATUS = "KEY_SYNC_DISPLAYNAME_STATUS";
	private final String KEY_REMOTE_CONTROL= "KEY_REMOTE_CONTROL";
	private final String KEY_SYS_REMOTE_CONTROL= "KEY_SYS_REMOTE_CONTROL";
	private final String KEY_ENABLE_PUSH = "KEY_ENABLE_PUSH";
	private final String KEY_PUSH_TONE = "KEY_PUSH_TONE";
	private final String KEY_ENABLE_PUSH_SOUND = "KEY_ENABLE_PUSH_SOUND";
	private final String KEY_ENABLE_PUSH_VIB = "KEY_ENABLE_PUSH_VIB";
	private final String KEY_VERSION_NAME = "KEY_VERSION_NAME";
	private final String KEY_APP_LOCK_TYPE = "KEY_APP_LOCK_TYPE";
	private final String KEY_SAFEBOX_LOCK_TYPE = "KEY_SAFEBOX_LOCK_TYPE";
	private final String KEY_APP_LOCK_COUNT_DOWN = "KEY_APP_LOCK_COUNT_DOWN";
	private final String KEY_BIND_PHONE = "KEY_BIND_PHONE";
	private final String KEY_COUNTRY_CODE = "KEY_COUNTRY_CODE";
	private final String KEY_COUNTRY_CODE3 = "KEY_COUNTRY_CODE3";
	private final String KEY_COUNTRY_NAME = "KEY_COUNTRY_NAME";
	private final String KEY_DIA_NUMBER = "KEY_DIA_NUMBER";
	private final String KEY_CAN_RECOMMEND_CONTACT = "KEY_CAN_RECOMMEND_CONTACT";
	private final String KEY_RECOMMEND_CONTACT = "KEY_RECOMMEND_CONTACT";
	private final String KEY_REFRESH_RECOMMEND_TIME = "KEY_REFRESH_RECOMMEND_TIME";
	private final String KEY_HAS_NEW_RECOMMEND = "KEY_HAS_NEW_RECOMMEND";
	private final String KEY_FONT_SIZE = "KEY_FONT_SIZE";
	private final String KEY_PHONE_BIND_HINT_COUNT = "KEY_PHONE_BIND_HINT_COUNT";
	private final String KEY_CONTROL_RECOMMEND_CONTACT = "KEY_CONTROL_RECOMMEND_CONTACT";
	private final String KEY_LOCALE = "KEY_LOCALE";
	private final String KEY_HAS_PASSWORD = "KEY_HAS_PASSWORD";
	private final String KEY_NO_READ = "KEY_NO_READ";
	private final String KEY_RTC_CALL_ENABLE = "KEY_RTC_CALL_ENABLE";
	private final String KEY_FCM_TOKEN = "KEY_FCM_TOKEN";
	private final String KEY_GT_TOKEN = "KEY_GT_TOKEN";
	private final String KEY_XG_TOKEN = "KEY_XG_TOKEN";
	private final String KEY_J_REGID = "KEY_J_REGID";
	private final String KEY_MSG_DELETE_MILLISECOND = "KEY_MSG_DELETE_MILLISECOND";
	private final String KEY_TIME_ZONE = "KEY_TIME_ZONE";
	private final String KEY_AUTO_REPLY_HISTORY = "KEY_AUTO_REPLY_HISTORY";
	private final String KEY_AUDIO_MODE = "KEY_AUDIO_MODE";
	private final String KEY_AUTO_PLAY = "KEY_AUTO_PLAY";
	private final String KEY_SQL_PASSWORD = "KEY_SQL_PASSWORD";
	private final String KEY_BACKUP_SQL_PASSWORD = "KEY_BACKUP_SQL_PASSWORD";
	private final String KEY_AES_KEY = "KEY_AES_KEY";
	private final String KEY_NOTIFY_MODE = "KEY_NOTIFY_MODE";
	private final String KEY_CURRENT_SEQUENCE_ID = "KEY_CURRENT_SEQUENCE_ID";
	private final String KEY_SHOW_AD_BANER = "KEY_SHOW_AD_BANER";
	private final String KEY_LAST_CHANNEL_ID = "KEY_LAST_CHANNEL_ID";
	private final String KEY_LAST_SYNC_READ_TIME= "KEY_LAST_SYNC_READ_TIME";
	private final String KEY_TESTED_TURN_LIST = "KEY_TESTED_TURN_LIST";
	private final String KEY_STICKER_INFO = "KEY_STICKER_INFO";
	private final String KEY_STICKER_ORDER = "KEY_STICKER_ORDER";
	private final String KEY_MY_STICKER_ORDER = "KEY_MY_STICKER_ORDER";
	private final String KEY_HISTORY_STICKERS = "KEY_HISTORY_STICKERS";
	private final String KEY_STICKER_PREVIEW = "KEY_STICKER_PREVIEW";
	private final String KEY_STICKER_SUGGESTION = "KEY_STICKER_SUGGESTION";
	private final String KEY_LAST_REMIND_MUTE = "KEY_LAST_REMIND_MUTE";
	private final String KEY_SHOW_AD_BANER2 = "KEY_SHOW_AD_BANER2";
	private final String KEY_SHOW_AD_BANER3 = "KEY_SHOW_AD_BANER3";
	private final String KEY_IMAGE_FILE_NAME = "KEY_IMAGE_FILE_NAME";
	private final String KEY_DB_DAMAGED_COUNT = "KEY_DB_DAMAGED_COUNT";
	private final String KEY_SHOW_TEXT_SIZE_REMINDER = "KEY_SHOW_TEXT_SIZE_REMINDER";
	private final String KEY_ENABLE_BURN_READ_TIME = "KEY_ENABLE_BURN_READ_TIME";
	private final String KEY_SAFEBOX_LOCKED = "KEY_SAFEBOX_LOCKED";
	private final String KEY_SAFEBOX_SHOW_ALERT = "KEY_SAFEBOX_SHOW_ALERT";
	private final String KEY_SAFEBOX_UNLOCKED_TIME = "KEY_SAFEBOX_UNLOCKED_TIME";
	private final String KEY_DELETE_EXPIRED_MESSAGE_TIME = "KEY_DELETE_EXPIRED_MESSAGE_TIME";
	private final String KEY_WORKER_UUID = "KEY_WORKER_UUID";
	private final String KEY_SYNC_KEEP_WORKER_UUID  = "KEY_SYNC_KEEP_WORKER_UUID";
	private final String KEY_CHECK_DB_INDEX = "KEY_CHECK_DB_INDEX";
	private final String KEY_SHOW_NOTIFY_SETTING_TIME = "KEY_SHOW_NOTIFY_SETTING_TIME";
	private final String KEY_ACCOUNT_TYPE = "KEY_ACCOUNT_TYPE";
	private final String KEY_CHECK_LOGIN_JWT_RESULT = "KEY_CHECK_LOGIN_JWT_RESULT";
	private final String KEY_ENCODE_KEY = "KEY_ENCODE_KEY";
	private final String KEY_DEVICE_UUID = "KEY_DEVICE_UUID";
	private final String KEY_HAS_SYNC_KEY  = "KEY_HAS_SYNC_KEY";
	private final String KEY_CHECK_MOVE_DATA = "KEY_CHECK_MOVE_DATA";
	private final String KEY_MOVE_ACCOUNT_NAME = "KEY_MOVE_ACCOUNT_NAME";
	private final String KEY_DISPLAY_BUBBLE_COLOR = "KEY_DISPLAY_BUBBLE_COLOR";
	private final String KEY_SHOW_NEW_COUNT = "KEY_SHOW_NEW_COUNT";
	/**
	 * Prefix joined straight to a topic name with no separator. For example, topic "news" gives
	 * the key "save_sequence_id_by_message_topicnews". removeAllTopicData finds the entries to
	 * delete by this prefix.
	 */
	private final String SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC = "save_sequence_id_by_message_topic";
	private final String KEY_HAS_NICK_NAME = "KEY_HAS_NICK_NAME";
	private final String KEY_HAS_INIT_AUTO_REPLY = "KEY_HAS_INIT_AUTO_REPLY";
	private final String KEY_AUTO_REPLY_DATA = "KEY_AUTO_REPLY_DATA";
	private final String KEY_AUTO_REPLY_SELECTED = "KEY_AUTO_REPLY_SELECTED";
	private final String KEY_AUTO_REPLY_ENABLE = "KEY_AUTO_REPLY_ENABLE";
	private final String KEY_HAS_HINT_POST = "KEY_HAS_HINT_POST";
	private final String KEY_HAS_HINT_TAG = "KEY_HAS_HINT_TAG";
	private final String KEY_HAS_HINT_TAG2 = "KEY_HAS_HINT_TAG2";
	private final String KEY_HAS_SYNC_GROUP  = "KEY_HAS_SYNC_GROUP";
	private final String KEY_HAS_SEEN_CREATE_POST_PROMPT = "KEY_HAS_SEEN_CREATE_POST_PROMPT";
	private final String KEY_HAS_CREATE_POST = "KEY_HAS_CREATE_POST";
	private final String KEY_BACKUP_PASSWORD = "KEY_BACKUP_PASSWORD";
	private final String KEY_HAS_HINT_DARK_MODE= "KEY_HAS_HINT_DARK_MODE";
	private final String KEY_SCAM_NOTICE_TIME= "KEY_SCAM_NOTICE_TIME";
	private final String KEY_BACKUP_NOTICE_TIME= "KEY_BACKUP_NOTICE_TIME";
	private final String KEY_PUSH_SETTINGS_NOTICE_TIME= "KEY_PUSH_SETTINGS_NOTICE_TIME";
	private final String KEY_BANNER_TIME  = "KEY_BANNER_TIME";
	private final String KEY_BANNER_TIME_INTERVAL = "KEY_BANNER_TIME_INTERVAL";
	private final String KEY_BANNER_INDEX = "KEY_BANNER_INDEX";
	private final String KEY_UPDATE_REGISTER_ID = "KEY_UPDATE_REGISTER_ID";
	private final String KEY_RECEIVE_CALL = "KEY_RECEIVE_CALL";
	/**
	 * Used as the prefix for wrong-password counters, one per page name. For example, page
	 * "safebox" is counted under "KEY_DRIVE_DATA_ID_PREFIXsafebox" in the account's file.
	 */
	private final String KEY_DRIVE_DATA_ID_PREFIX = "KEY_DRIVE_DATA_ID_PREFIX";
	private final String KEY_FIRST_SEQUENCE_ID = "KEY_FIRST_SEQUENCE_ID";
	private final String KEY_RECOVER_SEQUENCE_ID = "KEY_RECOVER_SEQUENCE_ID";
	private final String KEY_LAST_KEEP_ID = "KEY_LAST_KEEP_ID";
	private final String KEY_LAST_KEEP_CREATE_TIME = "KEY_LAST_KEEP_CREATE_TIME";
	private final String KEY_LAST_SHOW_NEW_YEAR_TIME = "KEY_LAST_SHOW_NEW_YEAR_TIME";
	private final String KEY_ENABLE_CUSTOM_FONT_SIZE = "KEY_ENABLE_CUSTOM_FONT_SIZE";
	private final String KEY_IS_ENABLE_DARK_MODE = "KEY_IS_ENABLE_DARK_MODE";
	private final String KEY_ILLEGAL_ALLERT_TIME = "KEY_ILLEGAL_ALLERT_TIME";
	private final String KEY_SYNC_DELETE = "KEY_SYNC_DELETE";
	private final String KEY_QRCODE_TOKEN = "KEY_QRCODE_TOKEN";
	private final String KEY_NOTIFY_VERSION_CODE = "KEY_NOTIFY_VERSION_CODE";
	private final String KEY_GIF_ID_LIST = "KEY_GIF_ID_LIST";
	private final String KEY_STICKER_ID_LIST = "KEY_STICKER_ID_LIST";
	private final String KEY_SHOW_NEW_LOGO_DIALOG = "KEY_SHOW_NEW_LOGO_DIALOG";
	private final String KEY_IS_NEED_SHOW_SAFEBOX_CONFIRM_PASSWORD = "KEY_IS_NEED_SHOW_SAFEBOX_CONFIRM_PASSWORD";
	private final String KEY_IS_AUTO_ADD_FRIENDS = "KEY_IS_AUTO_ADD_FRIENDS";
	private final String KEY_SYNC_CONTACT_TIME = "KEY_SYNC_CONTACT_TIME";
	private final String KEY_MARKETING_JWT = "KEY_MARKETING_JWT";
	private final String KEY_MARKETING_REFERRAL_CODE = "KEY_MARKETING_REFERRAL_CODE";
	private final String KEY_MARKETING_AUTH_ID = "KEY_MARKETING_AUTH_ID";
	private final String KEY_MARKETING_DAILY_POINT = "KEY_MARKETING_DAILY_POINT";
	private final String KEY_MARKETING_DAILY_COIN = "KEY_MARKETING_DAILY_COIN";
	private final String KEY_MARKETING_CHICKIN_TIMESTAMP = "KEY_MARKETING_CHICKIN_TIMESTAMP";
	private final String KEY_MARKETING_COIN_OPTION = "KEY_MARKETING_COIN_OPTION";
	private final String KEY_MARKETING_POINT_OPTION = "KEY_MARKETING_POINT_OPTION";
	private final String KEY_LAST_GAME_REMIND = "KEY_LAST_GAME_REMIND";
	private final String KEY_GET_JWT_TOKEN_TIMESTAMP = "KEY_GET_JWT_TOKEN_TIMESTAMP";
	private final String KEY_STICKER_KEYWORD_TIMESTAMP = "KEY_STICKER_KEYWORD_TIMESTAMP";
	/**
	 * The two target-photo prefixes are followed directly by a numeric room id. Group 15 gives
	 * "KEY_TARGET_PHOTO_GROUP_ID_PREFIX15", so each group and each chat room gets its own flag.
	 */
	private final String KEY_TARGET_PHOTO_GROUP_ID_PREFIX = "KEY_TARGET_PHOTO_GROUP_ID_PREFIX";
	private final String KEY_TARGET_PHOTO_CHATROOM_ID_PREFIX = "KEY_TARGET_PHOTO_CHATROOM_ID_PREFIX";
	private final String KEY_TARGET_PHOTO_NEW_BADGE = "KEY_TARGET_PHOTO_NEW_BADGE";
	private final String KEY_HAS_INIT_STICKER = "KEY_HAS_INIT_STICKER";
	private final String KEY_HAS_CHECK_ABNORMAL_SAFEBOX_FILE = "KEY_HAS_CHECK_ABNORMAL_SAFEBOX_FILE";
	private final String KEY_IS_ENABLE_HALLOWEEN_UI = "KEY_IS_ENABLE_HALLOWEEN_UI";
	private final String KEY_IS_USED_FIND_PEOPLE_NEARBY = "KEY_IS_USED_FIND_PEOPLE_NEARBY";
	/**
	 * Unlike the other keys, this value already ends in "_". Id 42 therefore gives
	 * "KEY_LOTTERY_MEMBER_LIST_42" without any separator being added.
	 */
	private final String KEY_LOTTERY_MEMBER_LIST = "KEY_LOTTERY_MEMBER_LIST_";
	private final String KEY_SPEED_TEST_TIMESTAMP = "KEY_SPEED_TEST_TIMESTAMP";
	private final String KEY_CACHE_DOMAIN_LIST = "KEY_CACHE_DOMAIN_LIST";
	private final String KEY_CACHE_STICKER_KEYWORD = "KEY_CACHE_STICKER_KEYWORD";
	private final String KEY_STICKER_KEYWORD_VERSION = "KEY_STICKER_KEYWORD_VERSION";
	private final String KEY_IS_NEED_HANDLE_DUPLICATE_CONTACT = "KEY_IS_NEED_HANDLE_DUPLICATE_CONTACT";
	private final String KEY_IS_NEED_SHOW_MARKETING_ACTIVITY_WILL_EXPIRE_DIALOG = "KEY_IS_NEED_SHOW_MARKETING_ACTIVITY_WILL_EXPIRE_DIALOG";
	private final String KEY_QUICK_CHAT_TYPE = "KEY_QUICK_CHAT_TYPE";
	private final String KEY_STICKER_MINE = "KEY_STICKER_MINE";
	private final String KEY_STICKER_MINE_ID_LIST = "KEY_STICKER_MINE_ID_LIST";
	private final String KEY_STICKER_READ_TIME = "KEY_STICKER_READ_TIME";
	private final String KEY_LAST_SCORE_TIME = "KEY_LAST_SCORE_TIME";
	private final String KEY_SELECTED_FRAGMENT = "KEY_SELECTED_FRAGMENT";
	private final String KEY_GIF_HISTORY_LIST = "KEY_GIF_HISTORY_LIST";
	private final String KEY_IS_HANDLE_DARK_MODE_BY_SYSTEM = "KEY_IS_HANDLE_DARK_MODE_BY_SYSTEM";
	private final String KEY_PAY_ACCESS_TOKEN = "KEY_PAY_ACCESS_TOKEN";
	private final String KEY_ACTIVATE_WALLET = "KEY_ACTIVATE_WALLET";
	private final String KEY_FESTIVAL_INFO = "KEY_FESTIVAL_INFO";
	private final String KEY_LAST_SYNC_FESTIVAL_TIME = "KEY_LAST_SYNC_FESTIVAL_TIME";

	/**
	 * Synchronized on the class, so two threads that race on the first call still share a single
	 * instance.
	 */
	public synchronized static PreferenceUtil getInstance(){
		if(preferenceUtil == null){
			preferenceUtil = new PreferenceUtil();
		}
		
		return preferenceUtil;
	}
	
	/**
	 * Removes one account completely: its preferences file, every cached entry, its place in both
	 * account lists, and its role as main account.
	 */
	public void clearAll(String account){
		// Null and "" return at once. Passed on, "" would resolve to the global file and clear it.
		if(account == null || account.isEmpty()){
			return;
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the file is already empty on disk before the caches are
		// cleared. The ordinary setters use apply, which writes in the background.
		editor.clear();
		editor.commit();
		
		tokenMap.remove(account);
		jwtTokenMap.remove(account);
		emailMap.remove(account);
		phoneMap.remove(account);
		// getAccountList loads the list before saveAccountList reads the static field. The
		// non-login pair below relies on the same order.
		getAccountList().remove(account);
		saveAccountList();
		getNonLoginAccountList().remove(account);
		saveNonLoginAccountList();
		
		uuidMap.remove(account);
		priKeyMap.remove(account);
		pubKeyMap.remove(account);
		safeBoxLockMap.remove(account);
		
		// The account has already left the logged-in list. If the cached main name is empty,
		// getMainAccount promotes the first remaining account before the comparison, so the reset
		// happens only when the removed account was the main one.
		if(getMainAccount().equals(account)){
			setMainAccount("");
		}
	}
	
	/**
	 * Empties only the global file, which holds the account lists, the main account name, the
	 * encrypted AES key and the app lock password. Account files and the two device files keep
	 * their contents.
	 */
	public void clearGlobalData() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();

		tokenMap.clear();
		jwtTokenMap.clear();
		emailMap.clear();
		phoneMap.clear();
		// The lists are emptied in place rather than set to null. Their getters then return the
		// empty lists instead of parsing the file again.
		getAccountList().clear();
		getNonLoginAccountList().clear();

		uuidMap.clear();
		priKeyMap.clear();
		pubKeyMap.clear();

		// Setting these to null sends getAppLockPassword and getAesKey back to the now empty file.
		// getAesKey will then create and store a fresh key on its next call.
		appLock = null;
		aesKey = null;
		mAccountName = "";
	}

	/* global */
	public boolean getEnableDarkMode(){
		// Read from the global file and false until set. The separate follow-the-system flag is
		// kept under KEY_IS_HANDLE_DARK_MODE_BY_SYSTEM.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_ENABLE_DARK_MODE, false);
	}

	/* global */
	public void setEnableDarkMode(boolean isEnableDarkMode){
		// apply updates the in-memory preferences at once and writes to disk in the background.
		// Every plain setter in this class works this way.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_ENABLE_DARK_MODE, isEnableDarkMode).apply();
	}

	/* global */
	public int getPushTone(){
		// Tone index shared by all accounts. It is 0 until setPushTone stores another value.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_PUSH_TONE, 0);
	}
	
	/* account */
	public boolean getEnablePush(String account){
		// Kept per account, so each account can switch push off on its own. Push counts as enabled
		// until false is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ENABLE_PUSH, true);
	}
	
	/* global */
	public boolean getEnablePushSound(){
		// Sound and vibration are global switches that both default to true, unlike the
		// per-account push switch.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ENABLE_PUSH_SOUND, true);
	}
	
	/* global */
	public boolean getEnablePushVib(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ENABLE_PUSH_VIB, true);
	}
	
	/* account */
	public int getSyncDisplayNameStatus(String account){
		// Per-account sync status code. It is 0 until setSyncDisplayNameStatus stores another
		// value.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_SYNC_DISPLAYNAME_STATUS, 0);
	}

	/* account */
	public int getSyncMuteStatus(String account){
		// Kept separately from the display-name status under its own key. It is 0 when never set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_SYNC_MUTE_STATUS, 0);
	}
	
	/* account */
	public String getQRCodeToken(String account){
		// Per-account token stored exactly as given, with no KeyStoreUtil step. It is "" until
		// setQRCodeToken runs.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_QRCODE_TOKEN, "");
	}
	
	/* account */
	public String getThumbKey(String account) {
		// Per-account value stored as given. It is "" when none has been saved.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_THUMB_KEY, "");
	}
	
	/* account */
	public String getKeySerial(String account){
		// Creates the serial on the first read. An empty stored value is replaced by the current
		// SyncTimeUtil time as a decimal string, so later reads return that same serial.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		String keySerial = preferences.getString(KEY_KEY_SERIAL, "");
		if(keySerial.isEmpty()) {
			setKeySerial(account, String.valueOf(SyncTimeUtil.getTime()));
		}
		
		// The second lookup sees the new serial because apply in setKeySerial updates the
		// in-memory preferences immediately.
		preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_KEY_SERIAL, "");
	}
	
	/* global */
	public boolean getInAntiStressMode(){
		// Global flag, false until set by setInAntiStressMode.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ANTI_STRESS_MODE, false);
	}
	
	/* global */
	public boolean getIsRecoverFromAntiStressMode(){
		// Separate global flag, also false until setIsRecoverFromAntiStressMode stores a value.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_RECOVER_FROM_ANTI_STRESS_MODE, false);
	}
	
	/* global */
	public long getTimeDiff(){
		// Global time offset written by setTimeDiff. It is 0 when nothing has been stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_TIME_DIFF, 0);
	}
	
	/* account */
	public String getMail(String account){
		// A cached entry is returned as is. Otherwise an empty stored value is cached as ""
		// without calling KeyStoreUtil, and a non-empty value is decrypted and cached. Whatever
		// decryptKey returns is cached, so the next change comes only from setMail or clearAll.
		if(emailMap.containsKey(account) && emailMap.get(account) != null){
			return emailMap.get(account);
		}else{		
			String mail = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			mail = preferences.getString(KEY_MAIL, "");
			
			if(mail.isEmpty()){
				emailMap.put(account, mail);
				return emailMap.get(account);
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				mail =  keyStoreUtil.decryptKey(mail);
				emailMap.put(account, mail);
				return emailMap.get(account);
			}
		}
	}

	/* account */
	public String getUUID(String account){
		// Same cache pattern as getMail: cache first, then an empty value is cached as "" and a
		// non-empty one is decrypted by KeyStoreUtil.
		if(uuidMap.containsKey(account) && uuidMap.get(account) != null){
			return uuidMap.get(account);
		}else{		
			String uuid = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			uuid = preferences.getString(KEY_UUID, "");
			
			if(uuid.isEmpty()){
				uuidMap.put(account, uuid);
				return uuidMap.get(account);
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				uuid =  keyStoreUtil.decryptKey(uuid);
				uuidMap.put(account, uuid);
				return uuidMap.get(account);
			}
		}
	}
	
	/* account */
	public String getPrivateKey(String account){
		// The stored value is AES ciphertext written by setPrivateKey, not KeyStoreUtil output. It
		// can only be read together with its companion KEY_PRIVATE_KEY2 entry.
		if(priKeyMap.containsKey(account) && priKeyMap.get(account) != null){
			return priKeyMap.get(account);
		}else{
			
			String key = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			key = preferences.getString(KEY_PRIVATE_KEY, "");
			
			// No stored key caches "", so later calls return "" from the cache without opening the
			// file.
			if(key.isEmpty()){
				priKeyMap.put(account, "");
				return priKeyMap.get(account);
			}else{
				try {
					// getAesKey may create and store a new global key if the global file has none.
					String aesKey = getAesKey();
					preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
					// KEY_PRIVATE_KEY2 holds the SHA-1 string that setPrivateKey computed from the
					// plaintext. keyShuffle combines it with the AES key into two hex strings,
					// whose bytes are the first two arguments of decryptAESMessage.
					String sha1Key = preferences.getString(KEY_PRIVATE_KEY2, "");
					String[] secureKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, sha1Key);
					String decryptKey = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[1]), key);
					
					// Cached only when decryption succeeds.
					priKeyMap.put(account, decryptKey);
				} catch (Exception e) {
					// Any exception is reported and "" is returned without caching, so the next
					// call reads the file and tries again.
					FirebaseCrashlytics.getInstance().recordException(e);
					return "";
				}
			
				return priKeyMap.get(account);
			}
		}
	}
	
	/* account */
	public String getPublicKey(String account){
		// Same structure as getPrivateKey, using KEY_PUBLIC_KEY and KEY_PUBLIC_KEY2.
		if(pubKeyMap.containsKey(account) && pubKeyMap.get(account) != null){
			return pubKeyMap.get(account);
		}else{
			
			String key = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			key = preferences.getString(KEY_PUBLIC_KEY, "");
			
			if(key.isEmpty()){
				pubKeyMap.put(account, "");
				return pubKeyMap.get(account);
			}else{
				try {
					String aesKey = getAesKey();
					preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
					String sha1Key = preferences.getString(KEY_PUBLIC_KEY2, "");
					String[] secureKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, sha1Key);
					String decryptKey = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[1]), key);
					
					pubKeyMap.put(account, decryptKey);
				} catch (Exception e) {
					// Unlike getPrivateKey, a failure here caches "". Later calls then return ""
					// without retrying until setPublicKey or clearAll changes the entry.
					pubKeyMap.put(account, "");
				}
			
				return pubKeyMap.get(account);
			}
		}
	}
	
	/* account */
	public long getAnnounceID(String account){
		// Returns -1 when no announcement id has been stored for the account.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_ANNOUNCE_ID, -1);
	}

	/* global */
	public String getFcmToken(){
		// Push token stored as given in the global file, shared by all accounts. It is "" until
		// setFcmToken runs.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_FCM_TOKEN, "");
	}

	/* global */
	public String getGtToken(){
		// Same global, plain storage as the FCM token, under KEY_GT_TOKEN.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_GT_TOKEN, "");
	}

	/* global */
	public String getXgToken(){
		// Same global, plain storage under KEY_XG_TOKEN, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_XG_TOKEN, "");
	}

	/* global */
	public String getJPushRegid(){
		// Same global, plain storage under KEY_J_REGID.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_J_REGID, "");
	}

	/* global */
	private String getAccountName(){
		// Reads the account name kept in the global file and decrypts it, or returns "" when there
		// is none. Being private, it is used only by moveAllData.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		String account = preferences.getString(KEY_ACCOUNT_NAME, "");
		if(account.isEmpty()){
			return account;
		}
		
		KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
		account =  keyStoreUtil.decryptKey(account);
		
		return account;
	}

	/* account */
	public String getNickName(String account){
		// Per-account profile text stored as given. The status message and website below follow
		// the same pattern.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_NICK_NAME, "");
	}

	/* account */
	public String getStatusMessage(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_STATUS_MESSAGE, "");
	}

	/* account */
	public String getWebsite(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_WEBSITE, "");
	}

	/* account */
	public int getBubbleColor(String account){
		// Per-account color value, 0 until setBubbleColor stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_BUBBLE_COLOR, 0);
	}

	/* account */
	public String getToken(String account){
		// Same cache pattern as getMail. The value comes from KEY_ACCOUNT_PASSOWRD and is
		// decrypted with KeyStoreUtil.
		if(tokenMap.containsKey(account) && tokenMap.get(account) != null){
			return tokenMap.get(account);
		}else{
			String token = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			token = preferences.getString(KEY_ACCOUNT_PASSOWRD, "");
			
			if(token.isEmpty()){
				tokenMap.put(account, token);
				return tokenMap.get(account);
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				token =  keyStoreUtil.decryptKey(token);
				tokenMap.put(account, token);
				return tokenMap.get(account);
			}
		}
	}

	/* account */
	public String getJwtToken(String account){
		// Nothing is decrypted here. setJwtToken stores the token as given, and the first read
		// caches it, "" included.
		if(jwtTokenMap.containsKey(account) && jwtTokenMap.get(account) != null){
			return jwtTokenMap.get(account);
		}else{
			String token = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			token = preferences.getString(KEY_JWT_ACCOUNT_PASSOWRD, "");

			jwtTokenMap.put(account, token);
			return jwtTokenMap.get(account);
		}
	}

	/* global */
	public String getAppLockPassword(){
		// The app lock password is a single static value, not a per-account entry.
		if(appLock != null){
			return appLock;
		}else{
			// This local variable shadows the static field, so the code below reaches the cache
			// through the class name.
			String appLock = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
			appLock = preferences.getString(KEY_APP_LOCK_PASSWORD, "");

			// An empty stored value is cached as "" without decrypting. Any other value goes
			// through decryptKey and its result is cached.
			if(appLock != null && appLock.isEmpty()){
				PreferenceUtil.appLock = appLock;
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				appLock =  keyStoreUtil.decryptKey(appLock);
				PreferenceUtil.appLock = appLock;
			}
			
			return PreferenceUtil.appLock;
		}
	}
	
	/* account */
	public String getSafeBoxLockPassword(String account){
		// Same per-account cache pattern as getMail, under KEY_SAFEBOX_LOCK_PASSWORD.
		if(safeBoxLockMap.containsKey(account) && safeBoxLockMap.get(account) != null){
			return safeBoxLockMap.get(account);
		}else{
			String safeBoxLockPassword = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			safeBoxLockPassword = preferences.getString(KEY_SAFEBOX_LOCK_PASSWORD, "");

			if(safeBoxLockPassword.isEmpty()){
				safeBoxLockMap.put(account, safeBoxLockPassword);
				return safeBoxLockMap.get(account);
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				safeBoxLockPassword =  keyStoreUtil.decryptKey(safeBoxLockPassword);
				safeBoxLockMap.put(account, safeBoxLockPassword);
				return safeBoxLockMap.get(account);
			}
		}
	}

	/* account */
	public boolean getEnableDisplayBubbleColor(String account){
		// Per account and true until false is stored, so colors show unless the account turns them
		// off.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_DISPLAY_BUBBLE_COLOR, true);
	}
	
	/* global */
	public boolean getEnableAntiStress(){
		// Global flag, false until setEnableAntiStress stores a value.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ANTI_STRESS, false);
	}
	
	/* global */
	public String getAntiStressPassword(){
		// Stored as given in the global file. The app lock password, by contrast, is encrypted
		// with KeyStoreUtil.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_ANTI_STRESS_PASSWORD, "");
	}
	
	/* account */
	public long getPersonalAnnounceID(String account){
		// Returns -1 when nothing has been stored, matching getAnnounceID.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_PERSONAL_ANNOUNCE_ID, -1);
	}
	
	/* account */
	public long getRemoteControlID(String account){
		// Both remote control ids are per account and default to -1 when never stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_REMOTE_CONTROL, -1);
	}
	
	/* account */
	public long getSysRemoteControlID(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SYS_REMOTE_CONTROL, -1);
	}
	
	/* account */
	public void setRemoteControlID(String account, long remoteControlID){
		// Overwrites the stored id with no comparison against the previous value.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_REMOTE_CONTROL, remoteControlID).apply();
	}
	
	/* account */
	public void setSysRemoteControlID(String account, long sysRemoteControlID){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SYS_REMOTE_CONTROL, sysRemoteControlID).apply();
	}
	
	/* global */
	public void setPushTone(int tone){
		// Global, so changing the tone affects every account.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_PUSH_TONE, tone).apply();
	}
	
	
	/* account */
	public void setEnablePush(String account, boolean enablePush){
		// Written only to the given account's file. Other accounts keep their own switch.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ENABLE_PUSH, enablePush).apply();
	}
	
	/* global */
	public void setEnablePushSound(boolean enable){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ENABLE_PUSH_SOUND, enable).apply();
	}

	/* global */
	public void setEnablePushVib(boolean enable){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ENABLE_PUSH_VIB, enable).apply();
	}
	
	/* global */
	public void setTimeDiff(long diff){
		// Replaces the global offset that getTimeDiff returns.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_TIME_DIFF, diff).apply();
	}
	
	/* account */
	public void setKeySerial(String account, String keySerial){
		// Also called by getKeySerial to seed a serial the first time it is read.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_KEY_SERIAL, keySerial).apply();
	}
	
	/* account */
	public void setSyncDisplayNameStatus(String account, int status){
		// Stores the status code as given for the account.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_SYNC_DISPLAYNAME_STATUS, status).apply();
	}
	
	/* account */
	public void setSyncMuteStatus(String account, int status){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_SYNC_MUTE_STATUS, status).apply();
	}
	
	/* account */
	public void setQRCodeToken(String account, String token){
		// Overwrites the account's token with the given value, unencrypted.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_QRCODE_TOKEN, token).apply();
	}
	
	/* account */
	public void setThumbKey(String account, String thumbKey) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_THUMB_KEY, thumbKey).apply();
	}
	
	/* global */
	public void setInAntiStressMode(boolean antiStress) {
		// Global flag read back by getInAntiStressMode.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ANTI_STRESS_MODE, antiStress).apply();
	}
	
	/* global */
	public void setIsRecoverFromAntiStressMode(boolean recover){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_RECOVER_FROM_ANTI_STRESS_MODE, recover).apply();
	}
	
	/* account */
	public void setUUID(String account, String uuid){
		// The cache receives the plaintext first. An empty value is written as "" without
		// encryption. If encryptKey returns "", the method returns before writing, leaving the
		// file's old value while the cache holds the new one for the rest of the process.
		uuidMap.put(account, uuid);
		
		if (!uuid.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			uuid =  keyStoreUtil.encryptKey(uuid);

			if(uuid.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_UUID, uuid).apply();
	}
	
	/* account */
	public void setPersonalAnnounceID(String account, long announceID){
		// Replaces the account's personal announcement id; getPersonalAnnounceID returns -1 until
		// this runs.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_PERSONAL_ANNOUNCE_ID, announceID).apply();
	}
	
	/* account */
	public void setAnnounceID(String account, long announceID){
		// Replaces the account's announcement id read by getAnnounceID.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_ANNOUNCE_ID, announceID).apply();
	}

	/* global */
	public void setAccountName(String account){
		// Adds the account to the logged-in list and saves it only if it is absent, so the list
		// never holds duplicates.
		ArrayList<String> accountList = getAccountList();
		
		// contains keeps the list free of duplicates, and the save runs only when the list
		// actually changes.
		if(!accountList.contains(account)){
			accountList.add(account);
			saveAccountList();
		}
	}

	/* account */
	public void setNickName(String account, String nickName){
		// Stored as given; getNickName returns it unchanged.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_NICK_NAME, nickName).apply();
	}

	/*account */
	public void setStatusMessage(String account, String statusMessage){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_STATUS_MESSAGE, statusMessage).apply();
	}

	/* account */
	public void setWebsite(String account, String website){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_WEBSITE, website).apply();
	}

	/* account */
	public void setBubbleColor(String account, int bubbleColor){
		// Stored as an int, read back by getBubbleColor with 0 as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_BUBBLE_COLOR, bubbleColor).apply();
	}

	/* account */
	public void setToken(String account, String token){
		// Same write order as setUUID: cache the plaintext, encrypt non-empty values, and skip the
		// file write if encryption yields "".
		tokenMap.put(account, token);
		
		if (!token.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			token =  keyStoreUtil.encryptKey(token);

			if(token.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_ACCOUNT_PASSOWRD, token).apply();
	}

	/* account */
	public void setJwtToken(String account, String jwtToken) {
		// Cached and written exactly as given, with no KeyStoreUtil step. getJwtToken reads it
		// back unchanged.
		jwtTokenMap.put(account, jwtToken);
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_JWT_ACCOUNT_PASSOWRD, jwtToken).apply();
	}

	/* global */
	public void setAppLockPassword(String appLock){
		// The static cache takes the new password before encryption, so it applies for this
		// process even if the file write below is skipped.
		PreferenceUtil.appLock = appLock;
		
		if (!appLock.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			appLock =  keyStoreUtil.encryptKey(appLock);

			if(appLock.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_APP_LOCK_PASSWORD, appLock).apply();
	}

	/**
	 * Each page name gets its own counter in the account's file, keyed with the
	 * KEY_DRIVE_DATA_ID_PREFIX prefix.
	 */
	public void setWrongPasswordCount(String accountName, String pageName, int count) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(accountName), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_DRIVE_DATA_ID_PREFIX + pageName, count).apply();
	}

	/**
	 * Returns 0 for a page that has no stored count yet.
	 */
	public int getWrongPasswordCount(String accountName, String pageName) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(accountName), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_DRIVE_DATA_ID_PREFIX + pageName, 0);
	}
	
	/* account */
	public void setSafeBoxLockPassword(String account, String safeBoxLockPassword){
		// Same pattern as setUUID, for the safe box password: cache first, encrypt non-empty
		// values, skip the write on empty ciphertext.
		safeBoxLockMap.put(account, safeBoxLockPassword);
		
		if (!safeBoxLockPassword.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			safeBoxLockPassword =  keyStoreUtil.encryptKey(safeBoxLockPassword);

			if(safeBoxLockPassword.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_SAFEBOX_LOCK_PASSWORD, safeBoxLockPassword).apply();
	}

	/* account */
	public void setEnableDisplayBubbleColor(String account, boolean enable){
		// Overwrites the per-account switch read by getEnableDisplayBubbleColor.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_DISPLAY_BUBBLE_COLOR, enable).apply();
	}
	
	/* global */
	public void setEnableAntiStress(boolean antiStress){
		// Global switch read back by getEnableAntiStress.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ANTI_STRESS, antiStress).apply();
	}
	
	/* global */
	public void setAntiStressPassword(String password){
		// Written as given to the global file, with no encryption step.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_ANTI_STRESS_PASSWORD, password).apply();
	}

	/* global */
	public void setFcmToken(String token){
		// Overwrites the global token; "" is stored as "".
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_FCM_TOKEN, token).apply();
	}

	/* global */
	public void setGtToken(String token){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_GT_TOKEN, token).apply();
	}

	/* global */
	public void setXgToken(String token){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_XG_TOKEN, token).apply();
	}

	/* global */
	public void setJPushRegid(String regid){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_J_REGID, regid).apply();
	}

	/* account */
	public void setPrivateKey(String account, String priKey) {
		// Caches the plaintext, then stores two entries: the AES ciphertext under KEY_PRIVATE_KEY
		// and the plaintext's SHA-1 under KEY_PRIVATE_KEY2. getPrivateKey needs both, because the
		// SHA-1 value feeds keyShuffle.
		priKeyMap.put(account, priKey);
		
		// An empty key changes only the cache. Both stored entries stay as they were.
		if(priKey.isEmpty()){
			return;
		}
		
		String aesKey = getAesKey();
		// getBytes uses the platform's default charset, so the SHA-1 is taken over those bytes.
		String sha1Key = SecureKeyUtil.getInstance().byteToSHA1(priKey.getBytes());
		
		String privateKey = "";
		
		try {
			// An empty AES key makes keyShuffle throw, which counts as a failed encryption.
			String[] secureKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, sha1Key);
			privateKey = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[1]), priKey);
		} catch (Exception e) {
			privateKey = "";
		}
		
		// If encryption fails or yields "", neither stored entry is touched and only the cache
		// holds the new key.
		if(privateKey.isEmpty()){
			return;
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_PRIVATE_KEY, privateKey).apply();
		preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_PRIVATE_KEY2, sha1Key).apply();
	}

	/* account */
	public void setPublicKey(String account, String pubKey) {
		// Same two-entry scheme as setPrivateKey, using KEY_PUBLIC_KEY for the ciphertext and
		// KEY_PUBLIC_KEY2 for the SHA-1.
		pubKeyMap.put(account, pubKey);
		
		if(pubKey.isEmpty()){
			return;
		}
		
		String aesKey = getAesKey();
		String sha1Key = SecureKeyUtil.getInstance().byteToSHA1(pubKey.getBytes());
		String publicKey = "";
		
		try {
			String[] secureKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, sha1Key);
			publicKey = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(secureKeys[1]), pubKey);
		} catch (Exception e) {
			publicKey = "";
		}
		
		// A failed or empty encryption leaves both stored entries unchanged.
		if(publicKey.isEmpty()){
			return;
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_PUBLIC_KEY, publicKey).apply();
		preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_PUBLIC_KEY2, sha1Key).apply();
	}

	/* account */
	public void setMail(String account, String mail){
		// Same pattern as setUUID for the mail address: cache first, encrypt non-empty values,
		// skip the write if encryption yields "".
		emailMap.put(account, mail);
		
		if (!mail.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			mail =  keyStoreUtil.encryptKey(mail);

			if(mail.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_MAIL, mail).apply();
	}

	/* global */
	public String getVersionName(){
		// Global value, "" until setVersionName stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_VERSION_NAME, "");
	}

	/* global */
	public void setVersionName(String versionName){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_VERSION_NAME, versionName).apply();
	}

	/* global */
	public int getAppLockType(){
		// Global lock type code, 0 when never set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_APP_LOCK_TYPE, 0);
	}

	/* global */
	public void setAppLockType(int type){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_APP_LOCK_TYPE, type).apply();
	}

	/* account */
	public int getSafeBoxLockType(String account){
		// Per-account lock type, kept apart from the global app lock type and 0 by default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_SAFEBOX_LOCK_TYPE, 0);
	}

	/* account */
	public void setSafeBoxLockType(String account, int type){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_SAFEBOX_LOCK_TYPE, type).apply();
	}

	/* global */
	public long getAppLockCountDown(){
		// Global countdown value, 0 when never set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_APP_LOCK_COUNT_DOWN, 0);
	}

	/* global */
	public void setAppLockCountDown(long countDown){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_APP_LOCK_COUNT_DOWN, countDown).apply();
	}

	/* account */
	public String getBindPhone(String account){
		// Same cache pattern as getMail, under KEY_BIND_PHONE.
		if(phoneMap.containsKey(account) && phoneMap.get(account) != null){
			return phoneMap.get(account);
		}else{
			String bindPhone = "";
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			bindPhone = preferences.getString(KEY_BIND_PHONE, "");

			if(bindPhone.isEmpty()){
				phoneMap.put(account, bindPhone);
				return phoneMap.get(account);
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				bindPhone =  keyStoreUtil.decryptKey(bindPhone);
				phoneMap.put(account, bindPhone);
				return phoneMap.get(account);
			}
		}
	}

	/* account */
	public void setBindPhone(String account, String bindPhone){
		// Same pattern as setUUID: cache the plaintext, encrypt non-empty values, skip the write
		// on empty ciphertext.
		phoneMap.put(account, bindPhone);
		
		if (!bindPhone.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			bindPhone =  keyStoreUtil.encryptKey(bindPhone);

			if(bindPhone.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_BIND_PHONE, bindPhone).apply();
	}

	/* global */
	public String getCountryCode(){
		// The fallback is computed on each call and never stored. With nothing saved on a device
		// whose locale is en_US, the result is "US"; a locale without a country gives "".
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		String countryCode = preferences.getString(KEY_COUNTRY_CODE, "");

		if(countryCode.isEmpty()){
			return Locale.getDefault().getCountry();
		}else{
			return countryCode;
		}
	}

	/* global */
	public void setCountryCode(String countryCode){
		// Storing "" brings back the device-locale fallback in getCountryCode.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
	}

	/* global */
	public String getCountryCode3(){
		// Unlike getCountryCode, this getter has no locale fallback and returns "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_COUNTRY_CODE3, "");
	}

	/* global */
	public void setCountryCode3(String countryCode){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_COUNTRY_CODE3, countryCode).apply();
	}

	/* global */
	public String getDiaNumber(){
		// Global string, "" until setDiaNumber runs.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_DIA_NUMBER, "");
	}

	/* global */
	public void setDiaNumber(String diaNumber){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_DIA_NUMBER, diaNumber).apply();
	}

	/* global */
	public String getCountryName(){
		// Global string, "" until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_COUNTRY_NAME, "");
	}

	/* global */
	public void setCountryName(String diaNumber){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_COUNTRY_NAME, diaNumber).apply();
	}

	/* account */
	public boolean getCanRecommendContact(String account){
		// Per account and true until false is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_CAN_RECOMMEND_CONTACT, true);
	}

	/* account */
	public void setCanRecommendContact(String account, boolean canRecommendContact){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_CAN_RECOMMEND_CONTACT, canRecommendContact).apply();
	}

	/* account */
	public String getRecommendContact(String account){
		// Per-account string stored as given, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_RECOMMEND_CONTACT, "");
	}

	/* account */
	public void setRecommendContact(String account, String recommendContact){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_RECOMMEND_CONTACT, recommendContact).apply();
	}

	/* account */
	public long getRefreshRecommendContactTime(String account){
		// Per-account time, 0 until setRecommendContactTime stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_REFRESH_RECOMMEND_TIME, 0);
	}

	/* account */
	public void setRecommendContactTime(String account, long refreshRecommendContactTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_REFRESH_RECOMMEND_TIME, refreshRecommendContactTime).apply();
	}

	/* account */
	public int getPhoneBindingHintCount(String account) {
		// Per-account counter, 0 when never stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_PHONE_BIND_HINT_COUNT, 0);
	}

	/* account */
	public void setPhoneBindingHintCount(String account, int phoneBindingHintCount) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_PHONE_BIND_HINT_COUNT, phoneBindingHintCount).apply();
	}

	/* account */
	public String getControlRecommendContact(String account){
		// Per-account string, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_CONTROL_RECOMMEND_CONTACT, "");
	}

	/* account */
	public void setControlRecommendContact(String account, String controlRecommendContact){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_CONTROL_RECOMMEND_CONTACT, controlRecommendContact).apply();
	}

	/* account */
	public boolean hasNewRecommend(String account){
		// Per-account flag, false until setNewRecommend stores true.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_NEW_RECOMMEND, false);
	}

	/* account */
	public void setNewRecommend(String account, boolean hasNewRecommend){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_NEW_RECOMMEND, hasNewRecommend).apply();
	}

	/* global */
	public int getFontSize(){
		// Global size index that defaults to 2 rather than 0.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_FONT_SIZE, 2);
	}

	/* global */
	public void setFontSize(int fontSize){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_FONT_SIZE, fontSize).apply();
	}

	/* global */
	public void setLocale(String locale){
		// Once a value is stored here, getLocale returns it whatever the device locale is.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_LOCALE, locale).apply();
	}

	/* global */
	public String getLocale(){
		// The device-based default joins language and country. Language "en" with country "US"
		// gives "en_US", and a locale with no country gives just "en".
		String locale = Locale.getDefault().getLanguage();

		if(!Locale.getDefault().getCountry().isEmpty()){
			locale += "_" + Locale.getDefault().getCountry();
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		// The computed string is only the fallback; a value stored by setLocale takes precedence.
		return preferences.getString(KEY_LOCALE, locale);
	}

	/* account */
	public void setHasPassword(String account, int hasPassword){
		// Stores an int code rather than a boolean.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_HAS_PASSWORD, hasPassword).apply();
	}

	/* account */
	public int getHasPassword(String account){
		// Defaults to 1, so an account with nothing stored reads as having a password.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_HAS_PASSWORD, 1);
	}

	/* account */
	public void setNoRead(String account, int noRead){
		// Per-account int, read back by getNoRead with 0 as default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_NO_READ, noRead).apply();
	}

	/* account */
	public int getNoRead(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_NO_READ, 0);
	}

	/* account */
	public void setSyncNoRead(String account, boolean status){
		// Per-account flag, read back by getSyncNoRead with false as default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SYNC_NO_READ_STATUS, status).apply();
	}
	
	/* account */
	public boolean getSyncNoRead(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SYNC_NO_READ_STATUS, false);
	}

	/* account */
	public long getMsgDeleteMillisecond(String account){
		// Default of 40 years of 365 days: 40*365*24*60*60 equals 1,261,440,000, which still fits
		// in an int, and the final 1000L turns the product into the long 1,261,440,000,000 ms.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_MSG_DELETE_MILLISECOND, 40 * 365 * 24 * 60 * 60 * 1000L);
	}

	/* account */
	public void setMsgDeleteMillisecond(String account, long millisecond){
		// Overwrites the account's value; getMsgDeleteMillisecond falls back to the 40-year
		// default only while nothing is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_MSG_DELETE_MILLISECOND, millisecond).apply();
	}

	/* global */
	public long getTimeZone(){
		// Global long, 0 until setTimeZone stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_TIME_ZONE, 0);
	}

	/* global */
	public void setTimeZone(long timeZone){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_TIME_ZONE, timeZone).apply();
	}

	/* account */
	public String getAutoReply(String account){
		// Per-account string stored as given, "" when absent.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_AUTO_REPLY_HISTORY, "");
	}

	/* account */
	public void setAutoReply(String account, String history){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_AUTO_REPLY_HISTORY, history).apply();
	}

	/* public */
	public void setAudioMode(boolean audioMode) {
		// Written to the global file like the entries marked global.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_AUDIO_MODE, audioMode).apply();
	}

	/* public */
	public boolean getAudioMode() {
		// False until setAudioMode stores true.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_AUDIO_MODE, false);
	}

	/* public */
	public void setAutoPlay(boolean autoPlay) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_AUTO_PLAY, autoPlay).apply();
	}

	/* public */
	public boolean getAutoPlay() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		// Autoplay defaults to true.
		return preferences.getBoolean(KEY_AUTO_PLAY, true);
	}

	/* global */
	public String getGifIdList() {
		// A single global string, unlike the sticker id list, which is stored as a string set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_GIF_ID_LIST, "");
	}

	/* global */
	public void setGifIdList(String idList) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_GIF_ID_LIST, idList).apply();
	}

	/* global */
	public Set<String> getNewStickerIdList() {
		// Android requires that the set returned by getStringSet not be modified. Copy it before
		// editing and pass the copy to setNewStickerIdList.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getStringSet(KEY_STICKER_ID_LIST, new HashSet<>());
	}

	/* global */
	public void setNewStickerIdList(Set<String> idList) {
		// Replaces the whole stored set with the one given.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putStringSet(KEY_STICKER_ID_LIST, idList).apply();
	}
	
	/* account */
	public boolean getRtcCallEnable(String account) {
		// Per account, false until setRtcCallEnable stores true.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_RTC_CALL_ENABLE, false);
	}
	
	/* account */
	public void setRtcCallEnable(String account, boolean enable) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_RTC_CALL_ENABLE, enable).apply();
	}

	/* public */
	public String getBackupSqlPassword() {
		// Nothing stored returns "" without calling KeyStoreUtil. Otherwise the result is whatever
		// decryptKey returns.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		String sqlPassword = preferences.getString(KEY_BACKUP_SQL_PASSWORD, "");
		return sqlPassword.isEmpty() ? "" : KeyStoreUtil.getInstance(SecureCommApplication.getContext()).decryptKey(sqlPassword);
	}
	
	/* public */
	public void setBackupSqlPassword(String sqlPassword) {
		// Stored as KeyStoreUtil ciphertext, as setSqlPassword stores; null removes the entry.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		String password = sqlPassword == null ? null : KeyStoreUtil.getInstance(SecureCommApplication.getContext()).encryptKey(sqlPassword);
		preferences.edit().putString(KEY_BACKUP_SQL_PASSWORD, password).apply();
	}

	/* account */
	public String getSqlPassword(String account) {
		// Returns "" both when nothing is stored and when decryptKey gives "", so callers cannot
		// tell those cases apart.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		String sqlPassword = preferences.getString(KEY_SQL_PASSWORD, "");
		
		if(!sqlPassword.isEmpty()){
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			String password = keyStoreUtil.decryptKey(sqlPassword);

			if(!password.isEmpty()){
				return password;
			}
		}

		return "";
	}

	/* account */
	public boolean setSqlPassword(String account, String sqlPassword) {
		// Returns true only when encryptKey produced non-empty ciphertext and it was written. On
		// false the old stored password is left in place.
		Boolean result = false;
		KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
		String password = keyStoreUtil.encryptKey(sqlPassword);

		if (!password.isEmpty()) {
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
			preferences.edit().putString(KEY_SQL_PASSWORD, password).apply();
			result = true;
		}

		return result;
	}

	/**
	 * Resolves the global AES key used for the key pair. It returns the cached value if there is
	 * one; otherwise it decrypts the stored copy, or creates, stores and caches a new key.
	 */
	private String getAesKey(){
		if(aesKey != null){
			return aesKey;
		}else{
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
			String encryptedAesKey = preferences.getString(KEY_AES_KEY, "");
			
			if(encryptedAesKey.isEmpty()){
				String key = SecureKeyUtil.getInstance().createAesKey();

				// An empty generated key is reported to Crashlytics and returned as is. Nothing is
				// cached, so the next call tries again.
				if(key.isEmpty()){
					FirebaseCrashlytics.getInstance().recordException(new Throwable("Create AesKey empty"));
					return key;
				}

				// setAesKey puts the new key in the static field, so the recursive call finds it
				// there and returns it without reading the file.
				setAesKey(key);
				return getAesKey();
			}else{
				KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
				// The result goes straight into the static field, so even a failed decrypt leaves
				// aesKey non-null.
				aesKey =  keyStoreUtil.decryptKey(encryptedAesKey);
				int count = 0;

				// retry decrypting the stored key up to 10 times
				while(aesKey.isEmpty() && count < 10){
					FirebaseCrashlytics.getInstance().recordException(new Throwable("DecryptKey empty, try " + ++count + " time"));
					aesKey = KeyStoreUtil.getInstance(SecureCommApplication.getContext()).decryptKey(encryptedAesKey);
				}

				// If all ten retries still give "", aesKey stays "", not null. Later calls then
				// return "" from the cache and neither decrypt nor create a key.
				return aesKey;
			}
		}
	}
	
	/**
	 * Same pattern as setAppLockPassword: cache the plaintext, encrypt non-empty values with
	 * KeyStoreUtil, skip the write on empty ciphertext, and store the result in the global file.
	 */
	private void setAesKey(String aesKey){
		PreferenceUtil.aesKey = aesKey;
		
		if (!aesKey.isEmpty()) {
			KeyStoreUtil keyStoreUtil = KeyStoreUtil.getInstance(SecureCommApplication.getContext());
			aesKey =  keyStoreUtil.encryptKey(aesKey);

			if(aesKey.isEmpty()){
				return;
			}
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_AES_KEY, aesKey).apply();
	}

	/* account */
	public int getNotifyMode(String account) {
		// Per-account mode code that defaults to 2.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_NOTIFY_MODE, 2);
	}
	
	/* account */
	public void setNotifyMode(String account, int notifyMode) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_NOTIFY_MODE, notifyMode).apply();
	}
	
	/* account */
	public long getCurrentSequenceId(String account) {
		// Per-account sequence id, 0 when never stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_CURRENT_SEQUENCE_ID, 0);
	}

	/* account */
	public void setCurrentSequenceId(String account, long sequenceId) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_CURRENT_SEQUENCE_ID, sequenceId).apply();
	}

	/* account */
	public String getBackupPassword(String account) {
		// The only getter here whose default is null. Null means nothing was ever stored, while ""
		// means an empty value was stored. The password is kept as given, unencrypted.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_BACKUP_PASSWORD, null);
	}

	/* account */
	public void setBackupPassword(String account, String backupPassword) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_BACKUP_PASSWORD, backupPassword).apply();
	}

	/* global */
	public boolean getShowAdBaner(){
		// True until setShowAdBaner stores false. The banner2 and banner3 flags follow the same
		// rule.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SHOW_AD_BANER, true);
	}
	
	/* global */
	public void setShowAdBaner(boolean show){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SHOW_AD_BANER, show).apply();
	}
	
	/* global */
	public String getLastChannelID(){
		// Global string, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_LAST_CHANNEL_ID, "");
	}
	
	/* global */
	public void setLastChannelID(String channelID){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_LAST_CHANNEL_ID, channelID).apply();
	}
	
	/* account */
	public long getLastSyncReadTime(String account){
		// Per-account time, 0 until setLastSyncReadTime stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_SYNC_READ_TIME, 0);
	}
	
	/* account */
	public void setLastSyncReadTime(String account, long lastSyncReadTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_SYNC_READ_TIME, lastSyncReadTime).apply();
	}
	
	/* global */
	public String getTestedTurnList(){
		return new JsonArray().toString();
	}
	
	/* global */
	public void setTestedTurnList(String list){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_TESTED_TURN_LIST, list).apply();
	}
	
	/* account */
	public long getAccountId(String account) {
		// Returns 0 when no id is stored. getAccountIdMap relies on this value to key its map.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_ACCOUNT_ID, 0);
	}
	
	/* account */
	public void setAccountId(String account, long accountId) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_ACCOUNT_ID, accountId).apply();
	}
	
	/* global */
	public String getStickerInfo(){
		// Global sticker data, shared by all accounts. The order and history entries below are
		// global too, while getMyStickerOrder is per account.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_STICKER_INFO, "");
	}
	
	/* global */
	public void setStickerInfo(String info) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_STICKER_INFO, info).apply();
	}
	
	/* global */
	public String getStickerOrder(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_STICKER_ORDER, "");
	}
	
	/* global */
	public void setStickerOrder(String info) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_STICKER_ORDER, info).apply();
	}
	
	/* global */
	public String getHistoryStickers(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_HISTORY_STICKERS, "");
	}
	
	/* global */
	public void setHistoryStickers(String info) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_HISTORY_STICKERS, info).apply();
	}
	
	/* account */
	public long getRemindMute(String account){
		// Per-account time, 0 when never set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_REMIND_MUTE, 0);
	}
	
	/* account */
	public void setRemindMute(String account, long lastRemindMute){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_REMIND_MUTE, lastRemindMute).apply();
	}
	
	public void setDefaultChatBackgroundImageFileName(String account,String filename){
		// Per-account background file name, "" until setDefaultChatBackgroundImageFileName stores
		// one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_IMAGE_FILE_NAME, filename).apply();
	}
	public String getDefaultChatBackgroundImageFileName(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_IMAGE_FILE_NAME, "");
	}
	
	/* global */
	public boolean getShowAdBaner2(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SHOW_AD_BANER2, true);
	}
	
	/* global */
	public void setShowAdBaner2(boolean show){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SHOW_AD_BANER2, show).apply();
	}
	
	/* global */
	public boolean getShowAdBaner3(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SHOW_AD_BANER3, true);
	}
	
	/* global */
	public void setShowAdBaner3(boolean show){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SHOW_AD_BANER3, show).apply();
	}

	/* account */
	public int getDamagedCount(String account) {
		// Per-account counter, 0 until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_DB_DAMAGED_COUNT, 0);
	}
	
	/* account */
	public void setDamagedCount(String account, int count) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_DB_DAMAGED_COUNT, count).apply();
	}

	/* account */
	public boolean getShowTextSizeReminder(String account){
		// Per account and true by default, so the reminder shows until false is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SHOW_TEXT_SIZE_REMINDER, true);
	}

	/* account */
	public  void setShowTextSizeReminder(String account, boolean shouldShowReminder){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SHOW_TEXT_SIZE_REMINDER, shouldShowReminder).apply();
	}
	
	/* account */
	public boolean getEnableBurnReadTime(String account){
		// True until the account stores false.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ENABLE_BURN_READ_TIME, true);
	}

	/* account */
	public  void setEnableBurnReadTime(String account, boolean isEnable){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ENABLE_BURN_READ_TIME, isEnable).apply();
	}

	/* account */
	public void setSafeBoxShowAlert(String account, boolean showAlert){
		// Per-account flag; hasSafeBoxShowAlert reads it with false as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SAFEBOX_SHOW_ALERT, showAlert).apply();
	}

	/* account */
	public boolean hasSafeBoxShowAlert(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SAFEBOX_SHOW_ALERT, false);
	}
	/* account */
	public void setSafeBoxLocked(String account, boolean lock){
		// Per-account flag; getSafeBoxLocked reads it with false as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SAFEBOX_LOCKED, lock).apply();
	}
	/* account */
	public boolean getSafeBoxLocked(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SAFEBOX_LOCKED, false);
	}
	/* account */
	public void setSafeBoxUnLockTimeStamp(String account, long timeStamp){
		// Per-account timestamp, read back with 0 as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SAFEBOX_UNLOCKED_TIME, timeStamp).apply();
	}
	/* account */
	public long getSafeBoxUnLockTimeStamp(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SAFEBOX_UNLOCKED_TIME, 0);
	}
	/* account */
	public void setDeleteExpiredMessagesTimeStamp(String account, long timeStamp){
		// Per-account timestamp, read back with 0 as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_DELETE_EXPIRED_MESSAGE_TIME, timeStamp).apply();
	}
	/* account */
	public long getDeleteExpiredMessagesTimeStamp(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_DELETE_EXPIRED_MESSAGE_TIME, 0);
	}

	/* global */
	public void setWorkerId(String id){
		// Global id string, "" until set. The sync-keep worker id below is stored the same way
		// under its own key.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_WORKER_UUID, id).apply();
	}

	/* global */
	public String getWorkerId(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_WORKER_UUID, "");
	}

	/* global */
	public void setSyncKeepWorkerId(String id){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_SYNC_KEEP_WORKER_UUID, id).apply();
	}

	/* global */
	public String getSyncKeepWorkerId(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_SYNC_KEEP_WORKER_UUID, "");
	}

	/* account */
	public void setCheckDbIndex(String account, boolean isCheck) {
		// Per-account flag, read back by getCheckDbIndex with false as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_CHECK_DB_INDEX, isCheck).apply();
	}

	/* account */
	public boolean getCheckDbIndex(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_CHECK_DB_INDEX, false);
	}

	/* global */
	public long getShowNotifySettingTime() {
		// Global time, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SHOW_NOTIFY_SETTING_TIME, 0);
	}

	/* global */
	public void setShowNotifySettingTime(long showNotifySettingTime) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SHOW_NOTIFY_SETTING_TIME, showNotifySettingTime).apply();
	}

	/* account */
	public void setCheckLoginJwtResult(String account, String result) {
		// Per-account string stored as given.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_CHECK_LOGIN_JWT_RESULT, result).apply();
	}

	/* account */
	public String getCheckLoginJwtResult(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_CHECK_LOGIN_JWT_RESULT, "");
	}

	/* account */
	public void setEncodeKey(String account, String encodeKey) {
		// Per-account value stored as given, with no encryption step.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_ENCODE_KEY, encodeKey).apply();
	}

	/* account */
	public String getEncodeKey(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_ENCODE_KEY, "");
	}

	/* account */
	public void setHasSyncKey(String account, boolean hasSyncKey) {
		// Per-account flag, false until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_SYNC_KEY, hasSyncKey).apply();
	}

	/* account */
	public boolean getHasSyncKey(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_SYNC_KEY, false);
	}

	/* account */
	public void setHasSyncGroup(String account, boolean hasSyncGroup) {
		// Per-account flag, false until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_SYNC_GROUP, hasSyncGroup).apply();
	}

	/* account */
	public boolean getHasSyncGroup(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_SYNC_GROUP, false);
	}

	/* global */
	public void setAccountTypeMap(Map<String, Integer> map) {
		// Stores the whole map as one JSON object inside a one-element array. For example, {a=1,
		// b=2} becomes [{"a":1,"b":2}]. Each call replaces the stored map rather than merging into
		// it.
		JSONArray jsonArray = new JSONArray();

		Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
		JSONObject object = new JSONObject();
		while(iterator.hasNext()){
			Map.Entry<String, Integer> entry = iterator.next();

			try {
				// An entry whose put throws is left out, and the remaining entries are still
				// stored.
				object.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				// ignore
			}
		}

		jsonArray.put(object);
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_ACCOUNT_TYPE, jsonArray.toString());
		editor.apply();
	}

	/* global */
	public Map<String, Integer> getAccountTypeMap() {
		// Reads every object in the stored array and merges their keys into one map. A key found
		// in a later object overwrites the same key from an earlier one.
		Map<String, Integer> map = new HashMap<>();
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		String value = preferences.getString(KEY_ACCOUNT_TYPE, "");

		try {
			// With nothing stored, the value is "", which JSONArray rejects, so the result is an
			// empty map. Malformed text also ends parsing, and entries read before the error stay
			// in the map.
			JSONArray jsonArray = new JSONArray(value);
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject object = jsonArray.getJSONObject(i);
				JSONArray names = object.names();

				if(names != null){
					for(int index = 0; index < names.length(); index++){
						String key = names.getString(index);
						// getInt throws for a value that is not numeric. That ends parsing, and
						// the entries read so far are kept.
						map.put(key, object.getInt(key));
					}
				}
			}

		} catch (JSONException e) {
			// ignore
		}

		return map;
	}

	/* global */
	public void setMainAccount(String account) {
		// The cache and the file are updated first, even when the name is "".
		mAccountName = account;
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_M_ACCOUNT_NAME, account).apply();

		// An empty name clears the main account and leaves both lists untouched.
		if(account.isEmpty()){
			return;
		}
		
		// A new main account joins the logged-in list if it is missing and leaves the logged-out
		// list if it is there. Each save runs only when its list changes.
		if(!getAccountList().contains(account)){
			getAccountList().add(account);
			saveAccountList();
		}
		
		if(getNonLoginAccountList().contains(account)){
			getNonLoginAccountList().remove(account);
			saveNonLoginAccountList();
		}
	}

	/* global */
	public String getMainAccount() {
		// The file is read only while the cache is empty.
		if(mAccountName.isEmpty()){
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
			mAccountName = preferences.getString(KEY_M_ACCOUNT_NAME, "");
		}

		// If there is still no main account, the first logged-in account is promoted and saved.
		// With nothing stored and a list of [a, b], the call stores "a" and returns "a".
		if(mAccountName.isEmpty() && getAccountList().size() > 0){
			setMainAccount(getAccountList().get(0));
		}
		
		return mAccountName;
	}

	/* global */
	public String getDeviceUuid(){
		// Read from the device management file, so the value is kept when accounts or the global
		// file are cleared.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_MANAGEMENT_ID, Context.MODE_PRIVATE);
		return preferences.getString(KEY_DEVICE_UUID, "");
	}

	/* global */
	public void setDeviceUuid(String deviceUuid){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_MANAGEMENT_ID, Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_DEVICE_UUID, deviceUuid).apply();
	}

	/**
	 * Read from the device setting file and true until false is stored.
	 */
	public boolean getCheckMoveData(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_SETTING_ID, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_CHECK_MOVE_DATA, true);
	}

	public void setCheckMoveData(boolean check){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_SETTING_ID, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_CHECK_MOVE_DATA, check).apply();
	}

	/**
	 * Written to the global file by moveAllData after copying, and read back by
	 * getMoveAccountName.
	 */
	public void setMoveAccountName(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_MOVE_ACCOUNT_NAME, account).apply();
	}

	/* global */
	public void setShowBannerTime(long showBannerTime){
		// Global time, read back with 0 as the default. The interval and index entries below
		// follow the same pattern.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_BANNER_TIME, showBannerTime).apply();
	}

	/* global */
	public long getShowBannerTime(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_BANNER_TIME, 0);
	}

	/* global */
	public void setShowBannerTimeInterval(long showBannerTimeInterval){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_BANNER_TIME_INTERVAL, showBannerTimeInterval).apply();
	}

	/* global */
	public long getShowBannerTimeInterval(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_BANNER_TIME_INTERVAL, 0);
	}

	/* global */
	public void setShowBannerIndex(int showBannerIndex){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_BANNER_INDEX, showBannerIndex).apply();
	}

	/* global */
	public int getShowBannerIndex(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_BANNER_INDEX, 0);
	}

	/* global */
	public void setShowScamNoticeTime(long showScamNoticeTime){
		// Global time, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SCAM_NOTICE_TIME, showScamNoticeTime).apply();
	}

	/* global */
	public long getShowScamNoticeTime(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SCAM_NOTICE_TIME, 0);
	}

	/* global */
	public void setBackupNoticeTime(long backupNoticeTime){
		// Global time, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_BACKUP_NOTICE_TIME, backupNoticeTime).apply();
	}

	/* global */
	public long getBackupNoticeTime(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_BACKUP_NOTICE_TIME, 0);
	}

	/* global */
	public void setShowPushSettingsNoticeTime(long showPushSettingsNoticeTime){
		// Global time, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_PUSH_SETTINGS_NOTICE_TIME, showPushSettingsNoticeTime).apply();
	}

	/* global */
	public long getShowPushSettingsNoticeTime(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_PUSH_SETTINGS_NOTICE_TIME, 0);
	}

	/* global */
	public void setHasHintDarkMode(boolean hasHintDarkMode){
		// Global flag, false until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_HINT_DARK_MODE, hasHintDarkMode).apply();
	}

	/* global */
	public boolean getHasHintDarkMode(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_HINT_DARK_MODE, false);
	}

	/**
	 * Global hint flags that stay false until true is stored. The two tag hints use separate keys.
	 */
	public void setHasHintPost(boolean hasHintPost){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_HINT_POST, hasHintPost).apply();
	}

	public boolean getHasHintPost(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_HINT_POST, false);
	}

	public void setHasHintTags(boolean hasHintTags){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_HINT_TAG, hasHintTags).apply();
	}

	public boolean getHasHintTags(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_HINT_TAG, false);
	}

	public void setHasHintTags2(boolean hasHintTags2){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_HINT_TAG2, hasHintTags2).apply();
	}

	public boolean getHasHintTags2(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_HINT_TAG2, false);
	}

	/* global */
	public  String getMoveAccountName(){
		// Returns "" until moveAllData has recorded a name.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_MOVE_ACCOUNT_NAME, "");
	}

	/**
	 * Per-account count, 0 when unset.
	 */
	public int getShowNew(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_SHOW_NEW_COUNT, 0);
	}

	public void setShowNew(String account, int showNew){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_SHOW_NEW_COUNT, showNew).apply();
	}

	/**
	 * The key is the topic prefix plus the topic name. An unknown topic gives 0.
	 */
	public long getLocalTopicSequenceId(String account, String topic) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC + topic, 0);
	}

	/**
	 * Stores the given id with no comparison, so a smaller id replaces a larger one.
	 */
	public void updateLocalTopicSequenceId(String account, String topic, long sequenceId) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC + topic, sequenceId).apply();
	}

	/**
	 * After removal, getLocalTopicSequenceId returns 0 for this topic.
	 */
	public void removeLocalTopic(String account, String topic) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().remove(SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC + topic).apply();
	}
	
	/**
	 * Per-account flag, false until setHasInitAutoReply stores true.
	 */
	public boolean getHasInitAutoReply(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_INIT_AUTO_REPLY, false);
	}

	public void setHasInitAutoReply(String account, boolean hasInitAutoReply){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_INIT_AUTO_REPLY, hasInitAutoReply).apply();
	}

	/**
	 * Per-account string stored as given, "" when absent.
	 */
	public String getAutoReplyData(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_AUTO_REPLY_DATA, "");
	}

	public void setAutoReplyData(String account, String autoReplyData){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_AUTO_REPLY_DATA, autoReplyData).apply();
	}

	/**
	 * Per-account index, 0 when unset.
	 */
	public int getAutoReplySelected(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_AUTO_REPLY_SELECTED, 0);
	}

	public void setAutoReplySelected(String account, int autoReplySelected){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_AUTO_REPLY_SELECTED, autoReplySelected).apply();
	}

	/**
	 * Per account and false by default.
	 */
	public boolean getAutoReplyEnable(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_AUTO_REPLY_ENABLE, false);
	}

	public void setAutoReplyEnable(String account, boolean autoReplyEnable){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_AUTO_REPLY_ENABLE, autoReplyEnable).apply();
	}

	/**
	 * Global and true until false is stored.
	 */
	public boolean getReceiveCall(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_RECEIVE_CALL, true);
	}

	public void setReceiveCall(boolean receiveCall){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_RECEIVE_CALL, receiveCall).apply();
	}

	/**
	 * Kept in the device setting file, not the global one, so clearGlobalData leaves it alone.
	 */
	public boolean getHasNickName(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_SETTING_ID, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_NICK_NAME, false);
	}

	public void setHasNickName(boolean hasNickName){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(SHAREPREFERENCE_DEVICE_SETTING_ID, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_NICK_NAME, hasNickName).apply();
	}

	/**
	 * Maps each logged-in account's stored id back to its name. Accounts with the same id collapse
	 * into one entry, and the later one in the list wins. For example, two accounts with no stored
	 * id both give 0, and only the second remains.
	 */
	public HashMap<Long, String> getAccountIdMap() {
		HashMap<Long, String> accountMap = new HashMap<>();

		for(String account : getAccountList()) {
			accountMap.put(getAccountId(account), account);
		}

		return accountMap;
	}
	
	/**
	 * Lazily parses the stored comma-separated names and returns the shared static list, not a
	 * copy.
	 */
	public ArrayList<String> getAccountList(){
		if(accountList == null) {
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
			String list = preferences.getString(KEY_ACCOUNT_LIST, "");
			accountList = new ArrayList<>();
			// split drops trailing empty strings, and "" splits into [""], which remove("") then
			// drops. An empty stored string therefore gives an empty list. remove deletes only the
			// first "" it finds.
			Collections.addAll(accountList, list.split(","));
			accountList.remove("");
		}

		return accountList;
	}
	
	/**
	 * Joins the names with commas. For example, [a, b] is saved as "a,b". A name that contains a
	 * comma would come back as two entries after reloading.
	 */
	private void saveAccountList(){
		String list = "";
		
		for(String account : accountList){
			if(!list.isEmpty()){
				list += ",";
			}
			
			list += account;
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_ACCOUNT_LIST, list).apply();
	}
	
	/**
	 * Synchronized on the instance around the lazy load only. The list returned is the shared
	 * static object.
	 */
	public synchronized ArrayList<String> getNonLoginAccountList(){
		if(nonLoginAccountList == null){
			Context mContext = SecureCommApplication.getContext();
			SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
			String list = preferences.getString(KEY_NON_LOGIN_ACCOUNT_LIST, "");
			nonLoginAccountList = new ArrayList<>();
			Collections.addAll(nonLoginAccountList, list.split(","));
			nonLoginAccountList.remove("");
		}
		
		return nonLoginAccountList;
	}
	
	/**
	 * Same joining as saveAccountList. It iterates the static field directly, so
	 * getNonLoginAccountList must have loaded it.
	 */
	private void saveNonLoginAccountList(){
		String list = "";
		
		for(String account : nonLoginAccountList){
			if(!list.isEmpty()){
				list += ",";
			}
			
			list += account;
		}
		
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_NON_LOGIN_ACCOUNT_LIST, list).apply();
	}
	
	/**
	 * Moves an account from the logged-in list to the logged-out list. Each list is saved only if
	 * it changed.
	 */
	public void logoutAccount(String account){
		if(!getNonLoginAccountList().contains(account)){
			getNonLoginAccountList().add(account);
			saveNonLoginAccountList();
		}
		
		if(getAccountList().contains(account)){
			getAccountList().remove(account);
			saveAccountList();
		}
		
		// The account has already left the logged-in list, so getMainAccount may first promote
		// another account if the cache was empty. The reset happens only when the main name
		// matches this account.
		if(getMainAccount().equals(account)){
			setMainAccount("");
		}
	}

	/**
	 * Maps an account name to its preferences file. An empty name selects the global file
	 * "com.cymevia.securecomm". The name "alice" selects "com.cymevia.securecomm_alice". Global
	 * accessors pass "" and account accessors pass the account name, so an account accessor given
	 * "" reads and writes the global file.
	 */
	private static String getSharedPreferenceId(String accountName){
		// Null yields "" as the file name rather than the global base name.
		if(accountName == null){
			return "";
		}

		return accountName.isEmpty() ? SHAREPREFERENCE_ID : SHAREPREFERENCE_ID + "_" + accountName;
	}

	/**
	 * Copies the global file's entries into the file of the account whose name is stored there,
	 * makes that account the main one, and records its name. It returns that name, or "" when none
	 * is stored.
	 */
	public String moveAllData() {
		String oldAccountName = getAccountName();
		// With no stored name, nothing is copied and "" is returned.
		if(oldAccountName.isEmpty()) {
			return oldAccountName;
		}

		Context mContext = SecureCommApplication.getContext();
		SharedPreferences oldPreferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		SharedPreferences newPreferences = mContext.getSharedPreferences(getSharedPreferenceId(oldAccountName), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = newPreferences.edit();
		// The editor's clear is applied before its puts at commit time. The account file therefore
		// ends up holding exactly the copied entries.
		editor.clear();

		// Only boolean, float, int, long and string values are copied. String sets in the global
		// file are not carried over.
		for (Map.Entry<String, ?> entry : oldPreferences.getAll().entrySet()) {
			Object value = entry.getValue();
			String key = entry.getKey();

			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof String) {
				editor.putString(key, ((String) value));
			}
		}

		// commit is synchronous, so the account file is complete before setMainAccount marks the
		// account as main.
		editor.commit();
		setMainAccount(oldAccountName);
		setMoveAccountName(oldAccountName);
		return oldAccountName;
	}

	public void removeAllTopicData(String account) {
		// An empty name returns at once, so the global file is never scanned. The account name
		// must not be null, since isEmpty would throw.
		if(account.isEmpty()){
			return;
		}

		ArrayList<String> topicList = new ArrayList<>();
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		// Matching keys are collected first and removed in a second pass, each removal with its
		// own apply.
		for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()){
			String key = entry.getKey();
			if(key.startsWith(SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC)){
				topicList.add(key);
			}
		}

		for(String topic : topicList){
			preferences.edit().remove(topic).apply();
		}
	}

	/**
	 * Global flag, false until set. The create-post flag below is stored the same way under its
	 * own key.
	 */
	public void setHasSeenCreatePostPrompt(boolean prompt){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_SEEN_CREATE_POST_PROMPT, prompt).apply();
	}

	public boolean getHasSeenCreatePostPrompt(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_SEEN_CREATE_POST_PROMPT, false);
	}

	public void setHasCreatePostOrSeenNewFeaturePrompt(boolean prompt){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_CREATE_POST, prompt).apply();
	}

	public boolean getHasCreatePostOrSeenNewFeaturePrompt(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_CREATE_POST, false);
	}

	/**
	 * Global flag, read back with false as the default.
	 */
	public void setUpdateRegIdSuccess(boolean isUpdateSuccess){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_UPDATE_REGISTER_ID, isUpdateSuccess).apply();
	}

	public boolean getUpdateRegIdSuccess(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_UPDATE_REGISTER_ID, false);
	}

	/**
	 * Per-account id, 0 until set. The first-sequence, keep-id and keep-time entries below follow
	 * the same pattern.
	 */
	public void setRecoverSequenceId(String account, long sequenceId) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_RECOVER_SEQUENCE_ID, sequenceId).apply();
	}

	public long getRecoverSequenceId(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_RECOVER_SEQUENCE_ID, 0);
	}

	public void setFirstSequenceId(String account, long sequenceId){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_FIRST_SEQUENCE_ID, sequenceId).apply();
	}

	public long getFirstSequenceId(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_FIRST_SEQUENCE_ID, 0);
	}

	public void setLastKeepCreateTime(String account, long createTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_KEEP_CREATE_TIME, createTime).apply();
	}

	public long getLastKeepCreateTime(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_KEEP_CREATE_TIME, 0);
	}

	public void setLastKeepId(String account, long keepId){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_KEEP_ID, keepId).apply();
	}

	public long getLastKeepId(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_KEEP_ID, 0);
	}

	/**
	 * The key is "KEY_ILLEGAL_ALLERT_TIME_" plus the topic, so each topic keeps its own time in
	 * the account's file.
	 */
	public void setIllegalAlertTime(String account, String topic, long createTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_ILLEGAL_ALLERT_TIME + "_" + topic, createTime).apply();
	}

	/**
	 * Returns 0 for a topic that has no stored time.
	 */
	public long getIllegalAlertTime(String account, String topic){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_ILLEGAL_ALLERT_TIME + "_" + topic, 0);
	}

	/* global */
	public void setLastShowNewYearTime(long isShow){
		// Global time, read back with 0 as the default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_SHOW_NEW_YEAR_TIME, isShow).apply();
	}

	/* global */
	public long getLastShowNewYearTime(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_SHOW_NEW_YEAR_TIME, 0);
	}

	/* global */
	public void setEnableCustomFontSize(boolean isEnableCustomFontSize){
		// Global and true until false is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ENABLE_CUSTOM_FONT_SIZE, isEnableCustomFontSize).apply();
	}

	/* global */
	public boolean getEnableCustomFontSize(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ENABLE_CUSTOM_FONT_SIZE, true);
	}

	/* account */
	public String getMyStickerOrder(String account){
		// Per-account order, unlike the global order returned by getStickerOrder.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_MY_STICKER_ORDER, "");
	}

	/* account */
	public void setMyStickerOrder(String account, String info) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_MY_STICKER_ORDER, info).apply();
	}

	/**
	 * Global and true by default. The preview flag below behaves the same way.
	 */
	public void setStickerSuggestion(boolean show) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_STICKER_SUGGESTION, show).apply();
	}

	public boolean getStickerSuggestion() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_STICKER_SUGGESTION, true);
	}

	public void setStickerPreview(boolean show) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_STICKER_PREVIEW, show).apply();
	}

	public boolean getStickerPreview() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_STICKER_PREVIEW, true);
	}

	/* account */
	public boolean getSyncDelete(String account){
		// Per account and false until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_SYNC_DELETE, false);
	}

	/* account */
	public void setSyncDelete(String account, boolean syncDelete){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_SYNC_DELETE, syncDelete).apply();
	}

	/* global */
	public int getNotifyVersionCode(){
		// Global code, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_NOTIFY_VERSION_CODE, 0);
	}

	/* global */
	public void setNotifyVersionCode(int notifyVersionCode){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_NOTIFY_VERSION_CODE, notifyVersionCode).apply();
	}

	/* global */
	public void setShowNewLogoDialog(int num) {
		// Global count, 0 when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_SHOW_NEW_LOGO_DIALOG, num).apply();
	}

	/* global */
	public int getShowNewLogoDialog() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_SHOW_NEW_LOGO_DIALOG, 0);
	}

	/* account */
	public void setIsNeedShowSafeBoxConfirmPasswordDialog(String account, boolean isNeedShow) {
		// Per account and true until false is stored.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_NEED_SHOW_SAFEBOX_CONFIRM_PASSWORD, isNeedShow).apply();
	}

	/* account */
	public boolean isNeedShowSafeBoxConfirmPasswordDialog(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_NEED_SHOW_SAFEBOX_CONFIRM_PASSWORD, true);
	}

	/* account */
	public String getMarketingJWT(String account){
		// Per-account token stored as given, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_MARKETING_JWT, "");
	}

	/* account */
	public void setMarketingJWT(String account, String jwt){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_MARKETING_JWT, jwt).apply();
	}

	/* account */
	public int getMarketingCoinOption(String account){
		// Per-account option that defaults to -1. The point option below uses the same default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_MARKETING_COIN_OPTION, -1);
	}

	/* account */
	public void setMarketingCoinOption(String account, int coinOption){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_MARKETING_COIN_OPTION, coinOption).apply();
	}

	/* account */
	public int getMarketingPointOption(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_MARKETING_POINT_OPTION, -1);
	}

	/* account */
	public void setMarketingPointOption(String account, int pointOption){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_MARKETING_POINT_OPTION, pointOption).apply();
	}

	/* account */
	public String getMarketingReferralCode(String account){
		// Per-account string, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_MARKETING_REFERRAL_CODE, "");
	}

	/* account */
	public void setMarketingReferralCode(String account, String marketingReferralCode){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_MARKETING_REFERRAL_CODE, marketingReferralCode).apply();
	}

	/* account */
	public long getMarketingAuthId(String account){
		// Per-account id that defaults to -1.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_MARKETING_AUTH_ID, -1);
	}

	/* account */
	public void setMarketingAuthId(String account, long authId){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_MARKETING_AUTH_ID, authId).apply();
	}

	/* account */
	public void setMarketingDailyPoint(String account, int dailyPoint){
		// Per-account counts, 0 until set. The daily coin entries below use the same default.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_MARKETING_DAILY_POINT, dailyPoint).apply();
	}

	/* account */
	public int getMarketingDailyPoint(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_MARKETING_DAILY_POINT, 0);
	}

	/* account */
	public void setMarketingDailyCoin(String account, int dailyCoin){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putInt(KEY_MARKETING_DAILY_COIN, dailyCoin).apply();
	}

	/* account */
	public int getMarketingDailyCoin(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getInt(KEY_MARKETING_DAILY_COIN, 0);
	}

	/* account */
	public void setStickerKeywordTimeStamp(String account, long timeStamp) {
		// Per-account time. The keyword cache and its version are instead global and keyed by
		// language.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_STICKER_KEYWORD_TIMESTAMP, timeStamp).apply();
	}

	/* account */
	public long getStickerKeywordTimeStamp(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_STICKER_KEYWORD_TIMESTAMP, 0);
	}

	/* account */
	public void setJwtTokenTimeStamp(String account, long timeStamp) {
		// Per-account time, 0 until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_GET_JWT_TOKEN_TIMESTAMP, timeStamp).apply();
	}

	/* account */
	public long getJwtTokenTimeStamp(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_GET_JWT_TOKEN_TIMESTAMP, 0);
	}

	/* account */
	public void setMarketingChickInTimeStamp(String account, long timeStamp) {
		// Per-account time, 0 until set.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_MARKETING_CHICKIN_TIMESTAMP, timeStamp).apply();
	}

	/* account */
	public long getMarketingChickInTimeStamp(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_MARKETING_CHICKIN_TIMESTAMP, 0);
	}

	/**
	 * Per-account time, read back with 0 as the default.
	 */
	public void setSpeedTestTimeStamp(String account, long timeStamp) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SPEED_TEST_TIMESTAMP, timeStamp).apply();
	}

	public long getSpeedTestTimeStamp(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SPEED_TEST_TIMESTAMP, 0);
	}

	/**
	 * Per-account time, 0 when unset.
	 */
	public long getLastGameRemind(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_GAME_REMIND, 0);
	}

	public void setLastGameRemind(String account, long lastGameRemind){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_GAME_REMIND, lastGameRemind).apply();
	}

	public void setShowTargetPhotoNewBadge(String account, boolean show){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_TARGET_PHOTO_NEW_BADGE, show).apply();
	}

	public boolean isShowTargetPhotoNewBadge(String account){
		return false;
	}

	/**
	 * The key is the chat room prefix plus the room id. For example, room 7 gives
	 * "KEY_TARGET_PHOTO_CHATROOM_ID_PREFIX7".
	 */
	public void setTargetPhotoFirstInChatRoom(String account, long chatRoomId, boolean isFirst){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_TARGET_PHOTO_CHATROOM_ID_PREFIX + chatRoomId, isFirst).apply();
	}

	/**
	 * Defaults to true, so a room with nothing stored counts as a first visit.
	 */
	public boolean getTargetPhotoFirstInChatRoom(String account, long chatRoomId){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_TARGET_PHOTO_CHATROOM_ID_PREFIX + chatRoomId, true);
	}

	/**
	 * Same scheme as the chat room flag, using the group prefix and the group id.
	 */
	public void setTargetPhotoFirstInGroupRoom(String account, long groupId, boolean isFirst){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_TARGET_PHOTO_GROUP_ID_PREFIX + groupId, isFirst).apply();
	}

	/**
	 * Defaults to true for any group with nothing stored.
	 */
	public boolean getTargetPhotoFirstInGroupRoom(String account, long groupId){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_TARGET_PHOTO_GROUP_ID_PREFIX + groupId, true);
	}

	/**
	 * Per-account flag, false until set.
	 */
	public void setHasInitSticker(String account, boolean isUploaded){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_INIT_STICKER, isUploaded).apply();
	}

	public boolean getHasInitSticker(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_INIT_STICKER, false);
	}

	/**
	 * Per-account flag, false until set.
	 */
	public void setHasCheckAbnormalSafeboxFile(String account, boolean hasCheck){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_HAS_CHECK_ABNORMAL_SAFEBOX_FILE, hasCheck).apply();
	}

	public boolean getHasCheckAbnormalSafeboxFile(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_HAS_CHECK_ABNORMAL_SAFEBOX_FILE, false);
	}

	/**
	 * Per-account flag, false until set.
	 */
	public void setIsEnableHalloweenUi(String account, boolean isEnable){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_ENABLE_HALLOWEEN_UI, isEnable).apply();
	}

	public boolean getIsEnableHalloweenUi(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_ENABLE_HALLOWEEN_UI, false);
	}

	/**
	 * Per-account flag, false until set.
	 */
	public void setIsUsedFindPeopleNearby(String account, boolean isUsedFindPeopleNearby){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_USED_FIND_PEOPLE_NEARBY, isUsedFindPeopleNearby).apply();
	}

	public boolean getIsUsedFindPeopleNearby(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_USED_FIND_PEOPLE_NEARBY, false);
	}

	/**
	 * The argument order is list, id, account, unlike most setters, which take the account first.
	 */
	public void setLotteryMemberList(String lotteryMemberList, long speedTestId, String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_LOTTERY_MEMBER_LIST + speedTestId, lotteryMemberList).apply();
	}

	/**
	 * Returns "" for an id with no stored list.
	 */
	public String getLotteryMemberList(long speedTestId, String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_LOTTERY_MEMBER_LIST + speedTestId, "");
	}

	/**
	 * Global string, "" when unset.
	 */
	public void setCacheDomainList(String domainList){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_CACHE_DOMAIN_LIST, domainList).apply();
	}

	public String getCacheDomainList(){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_CACHE_DOMAIN_LIST, "");
	}

	/**
	 * The key is the keyword prefix, "_" and the language. For example, "en" gives
	 * "KEY_CACHE_STICKER_KEYWORD_en".
	 */
	public void setCacheStickerKeyword(String language, String data){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_CACHE_STICKER_KEYWORD + "_" + language, data).apply();
	}

	public String getCacheStickerKeyword(String language){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getString(KEY_CACHE_STICKER_KEYWORD + "_" + language , "");
	}

	/**
	 * The version is keyed per language in the same way as the cached keywords.
	 */
	public void setStickerKeywordVersion(String language, long version){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_STICKER_KEYWORD_VERSION + "_" + language, version).apply();
	}

	/**
	 * Returns 0 for a language with no stored version.
	 */
	public long getStickerKeywordVersion(String language){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_STICKER_KEYWORD_VERSION + "_" + language, 0);
	}

	/**
	 * The account comes last here. The flag defaults to true.
	 */
	public void setIsNeedShowMarketingWillExpiredSoonDialog(boolean isNeedShow, String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_NEED_SHOW_MARKETING_ACTIVITY_WILL_EXPIRE_DIALOG, isNeedShow).apply();
	}

	public boolean getIsNeedShowMarketingWillExpiredSoonDialog(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_NEED_SHOW_MARKETING_ACTIVITY_WILL_EXPIRE_DIALOG, true);
	}

	/**
	 * The account comes last here too. The flag defaults to true.
	 */
	public void setIsNeedHandleDuplicateContact(boolean isNeedHandle, String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_NEED_HANDLE_DUPLICATE_CONTACT, isNeedHandle).apply();
	}

	public boolean getIsNeedHandleDuplicateContact(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_NEED_HANDLE_DUPLICATE_CONTACT, true);
	}

	/**
	 * Stores the enum constant's toString text. A null type throws before anything is written.
	 */
	public void setQuickChatType(BaseChatRoomActivity.QuickChatType type, String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_QUICK_CHAT_TYPE, type.toString()).apply();
	}

	/**
	 * Returns the text of TYPE_GONE when nothing is stored. Callers get a string back, not the
	 * enum.
	 */
	public String getQuickChatType(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_QUICK_CHAT_TYPE, BaseChatRoomActivity.QuickChatType.TYPE_GONE.toString());
	}

	/**
	 * Per-account string, "" when unset.
	 */
	public String getStickerMine(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_STICKER_MINE, "");
	}

	public void setStickerMine(String account, String stickerMine){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_STICKER_MINE, stickerMine).apply();
	}

	/**
	 * The returned set must not be modified in place; copy it before editing and pass the copy to
	 * setNewStickerMineIdList.
	 */
	public Set<String> getNewStickerMineIdList(String account) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getStringSet(KEY_STICKER_MINE_ID_LIST, new HashSet<>());
	}

	public void setNewStickerMineIdList(String account, Set<String> idList) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putStringSet(KEY_STICKER_MINE_ID_LIST, idList).apply();
	}

	/**
	 * Per-account time, 0 when unset.
	 */
	public long getStickerReadTime(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_STICKER_READ_TIME, 0);
	}

	public void setStickerReadTime(String account, long lastStickerReadTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_STICKER_READ_TIME, lastStickerReadTime).apply();
	}

	/**
	 * Per-account time, 0 when unset.
	 */
	public long getLastCallScoreTime(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_SCORE_TIME, 0);
	}

	public void setLastCallScoreTime(String account, long lastScoreTime){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_SCORE_TIME, lastScoreTime).apply();
	}

	/**
	 * Per-account time, 0 when unset.
	 */
	public long getSyncContactTime(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_SYNC_CONTACT_TIME, 0);
	}

	public void setSyncContactTime(String account, long time){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_SYNC_CONTACT_TIME, time).apply();
	}

	//自動新增好友
	public void setAutoAddFriends(boolean isAutoAdd, String account){
		// Written to the given account's file only.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_AUTO_ADD_FRIENDS, isAutoAdd).apply();
	}

	//取得'是否啟用自動新增好友功能'按鈕狀態
	public boolean isAutoAddFriends(String account){
		// Defaults to false for an account that never set it.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_AUTO_ADD_FRIENDS, false);
	}

	/**
	 * Returns "FRAGMENT_CONTACT" for an account that has never saved a selection.
	 */
	public String getSelectedFragment(String account){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		String fragmentStr =preferences.getString(KEY_SELECTED_FRAGMENT, "FRAGMENT_CONTACT");
		return fragmentStr;
	}


	public void setSelectFragment(String account,String selectedFragment){
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_SELECTED_FRAGMENT, selectedFragment).apply();
	}

	/* global */
	/**
	 * GIF search terms in the order they were first searched. A stored value that is not a JSON
	 * array of strings gives an empty list.
	 */
	public ArrayList<String> getGifHistoryList() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		ArrayList<String> gifList = new ArrayList<>();
		try {
			// The "[]" default means an unset entry parses to an empty list without throwing.
			JSONArray array = new JSONArray(preferences.getString(KEY_GIF_HISTORY_LIST, "[]"));
			for (int i = 0; i < array.length(); i++) {
				gifList.add(array.getString(i));
			}
		} catch (JSONException e) {
			// On a parse error, the terms read before it are still returned.
			e.printStackTrace();
		}
		return gifList;
	}

	/* global */
	public void saveGifHistoryList(ArrayList<String> gifList) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		// The list is written as a JSON array in its current order, replacing the previous value.
		preferences.edit().putString(KEY_GIF_HISTORY_LIST, new JSONArray(gifList).toString()).apply();
	}

	/* global */
	public void removeGifHistoryItem(String gifId) {
		// Only the first matching entry is removed, and the list is saved only when something was
		// removed.
		ArrayList<String> gifList = getGifHistoryList();
		if (gifList.remove(gifId)) {
			saveGifHistoryList(gifList);
		}
	}

	/* global */
	/**
	 * True when the app follows the system's dark theme instead of its own dark mode switch.
	 */
	public boolean isHandleDarkModeBySystem() {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		// Defaults to false.
		return preferences.getBoolean(KEY_IS_HANDLE_DARK_MODE_BY_SYSTEM, false);
	}

	/* global */
	public void setHandleDarkModeBySystem(boolean handleDarkModeBySystem) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(""), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_IS_HANDLE_DARK_MODE_BY_SYSTEM, handleDarkModeBySystem).apply();
	}

	/**
	 * Width of the screen in pixels.
	 */
	public int getScreenWidth() {
		// Nothing is stored; the value is read from the current display metrics on every call.
		return SecureCommApplication.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	/* account */
	public String getPayAccessToken(String account) {
		// Per-account token stored as given, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_PAY_ACCESS_TOKEN, "");
	}

	/* account */
	public void setPayAccessToken(String account, String accessToken) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_PAY_ACCESS_TOKEN, accessToken).apply();
	}

	/* account */
	public void setActivateWallet(String account, boolean activate) {
		// Per-account flag written as given.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_ACTIVATE_WALLET, activate).apply();
	}

	/* account */
	public String getFestivalInfo(String account) {
		// Per-account string, "" when unset.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getString(KEY_FESTIVAL_INFO, "");
	}

	/* account */
	public void setFestivalInfo(String account, String festivalInfo) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_FESTIVAL_INFO, festivalInfo).apply();
	}

	/* account */
	public long getLastSyncFestivalTime(String account) {
		// Per-account time, 0 until setLastSyncFestivalTime stores one.
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		return preferences.getLong(KEY_LAST_SYNC_FESTIVAL_TIME, 0);
	}

	/* account */
	public void setLastSyncFestivalTime(String account, long time) {
		Context mContext = SecureCommApplication.getContext();
		SharedPreferences preferences = mContext.getSharedPreferences(getSharedPreferenceId(account), Context.MODE_PRIVATE);
		preferences.edit().putLong(KEY_LAST_SYNC_FESTIVAL_TIME, time).apply();
	}
}
