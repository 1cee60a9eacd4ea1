/*
 * Maps the account's encrypted SQLCipher tables to bean objects and back: public methods build
 * selections with ? arguments or raw SQL, run them on the handles from db() and readDb(), and turn
 * rows into beans through the private cursorTo* readers, while readList, readFirst and queryLong
 * close every cursor they take. Several writes keep derived rows in step: visible text messages
 * are mirrored into search_message, deleteMessage and the group delete paths remove the matching
 * search rows, and saves, deletes and decodes move the last-message pointers of chatroom and
 * group_info rows. Own messages are told from received ones by comparing owner columns with
 * mAccount. Batch writes run in explicit transactions, and the paged loaders walk messages by the
 * (server_time, tr_time) pair.
 */
package com.cymevia.securecomm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cymevia.securecomm.db.data.*;
import com.cymevia.securecomm.message.GetMessageBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

import java.util.*;

import net.sqlcipher.database.SQLiteDatabase;

import static com.cymevia.securecomm.db.SecureCommDBSchemaHelper.*;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.calendarSheet.ServerTimeBean;
import io.reactivex.rxjava3.core.Observable;
import com.google.gson.JsonArray;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-account facade over the account's database. One instance per account, created through
 * getInstance; every query goes through the SecureCommDBLoader of the same account.
 */
public class SecureCommDBManager {
    private static final String TAG = "SecureCommDBManager";
    /**
     * Monitor for instanceMap. getInstance does its check and its insert under it, so two threads
     * asking for the same account at the same moment end up sharing one manager.
     */
    private static final Object lock = new Object();
    /**
     * Managers keyed by account name. Nothing in this class removes an entry, so the manager made
     * for an account is handed out again on every later call for it.
     */
    private static HashMap<String, SecureCommDBManager> instanceMap = new HashMap<>();

    /** contact_id under which the safe box key is kept in contact_key. */
    private static final long SAFE_BOX_KEY_CONTACT_ID = -1L;
    /** hash_type of a stored message whose content could not be decoded yet. */
    private static final int HASH_TYPE_DECODE_FAIL = 4;
    /**
     * 30 days in ms: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The product exceeds
     * Integer.MAX_VALUE (2,147,483,647), so the L on 30 is what keeps the arithmetic in long
     * instead of overflowing int.
     */
    private static final long ONE_MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /**
     * 15 days in ms = 1,296,000,000; isAskedKey treats a key request younger than this as still
     * pending.
     */
    private static final long ASK_KEY_KEEP_MILLIS = 15L * 24 * 60 * 60 * 1000;

    /**
     * The LEFT JOIN keeps rooms whose contact row is missing; for them the aliased account_name
     * and favorite are NULL, which cursorToChatRoom reads as null and false. The AS aliases let
     * the readers find the contact columns by their plain names.
     */
    private static final String CHATROOM_SELECT = "SELECT " + CHATROOM_TABLE_NAME + ".*, "
            + CONTACT_TABLE_NAME + "." + CONTACT_ACCOUNT_NAME + " AS " + CONTACT_ACCOUNT_NAME + ", "
            + CONTACT_TABLE_NAME + "." + CONTACT_FAVORITE + " AS " + CONTACT_FAVORITE
            + " FROM " + CHATROOM_TABLE_NAME + " LEFT JOIN " + CONTACT_TABLE_NAME + " ON "
            + CHATROOM_TABLE_NAME + "." + CHATROOM_CONTACT_ID + " = " + CONTACT_TABLE_NAME + "." + COMMON_ID;

    /**
     * Owner value of this account. The unread, failed, unsent and self-message queries compare
     * owner columns with it to tell own messages from received ones.
     */
    private final String mAccount;
    /**
     * Source of both database handles; db() and readDb() ask it on every call instead of holding a
     * handle in a field.
     */
    private final SecureCommDBLoader mLoader;

    /**
     * Private, so managers come only from getInstance, one per account.
     */
    private SecureCommDBManager(String account) {
        mAccount = account;
        mLoader = SecureCommDBLoader.getInstance(account);
    }

    /**
     * Lazily creates the manager of an account; a key mapped to null is treated like a missing key
     * and gets a fresh manager.
     */
    public static SecureCommDBManager getInstance(String account) {
        synchronized (lock) {
            if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
                instanceMap.put(account, new SecureCommDBManager(account));
            }
            return instanceMap.get(account);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shared helpers (also used by the group / tag / schedule part of this class)
    // ---------------------------------------------------------------------------------------

    private SQLiteDatabase db() {
        // Writable handle: every insert, update, delete and execSQL in this class runs on it.
        return mLoader.getSQLiteDB();
    }

    /**
     * Handle for queries; each cursor taken from it here is closed by readList, readFirst or
     * queryLong.
     */
    private SQLiteDatabase readDb() {
        return mLoader.getSQLiteDBForRead();
    }

    /**
     * Converts bind values to the String[] form that the selection APIs take; SQLite's INTEGER
     * affinity turns numeric text back into numbers when it is compared with such columns. A null
     * value becomes the text "null", not SQL NULL. Example: args(5L, "bob", 2) gives {"5", "bob",
     * "2"}.
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Builds the comma-separated ? list of an IN clause: placeholders(3) gives "?,?,?" and 0 gives
     * an empty string, which is why callers check for an empty list before building one.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Same conversion as args for a list, keeping the element order so the values line up with
     * placeholders(values.size()).
     */
    private static String[] listArgs(List<?> values) {
        String[] result = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = String.valueOf(values.get(i));
        }
        return result;
    }

    /**
     * A column absent from the result set (index -1) reads as null, just like a NULL value, so one
     * reader serves queries that select only some of the columns.
     */
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return null;
        }
        return c.getString(index);
    }

    /**
     * A missing column or a NULL reads as 0.
     */
    private static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return 0;
        }
        return c.getLong(index);
    }

    /**
     * A missing column or a NULL reads as 0.
     */
    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return 0;
        }
        return c.getInt(index);
    }

    /**
     * Flags are stored as integers: any non-zero value is true, and 0, NULL or a missing column is
     * false.
     */
    private static boolean getBoolean(Cursor c, String column) {
        return getInt(c, column) != 0;
    }

    /**
     * Maps the cursor's current row to one value. It must not move the cursor, because readList
     * and readFirst do the stepping.
     */
    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * Reads every row into a list and closes the cursor in all cases. A null cursor gives an empty
     * list; an exception from the reader is printed and ends the loop, so the caller gets the rows
     * read before it instead of an error.
     */
    private <T> ArrayList<T> readList(Cursor cursor, RowReader<T> reader) {
        ArrayList<T> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(reader.read(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads only the first row and closes the cursor. Null comes back for a null cursor, an empty
     * result or a reader that throws, so a caller cannot tell these cases apart.
     */
    private <T> T readFirst(Cursor cursor, RowReader<T> reader) {
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return reader.read(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns column 0 of the first row. No row, a NULL there (as MIN, MAX or a subquery over no
     * rows give) or any exception all yield defaultValue, which callers choose to mean absent: -1
     * for not found, 0 for never set.
     */
    private long queryLong(String sql, String[] selectionArgs, long defaultValue) {
        Cursor cursor = null;
        try {
            cursor = readDb().rawQuery(sql, selectionArgs);
            // isNull is checked first because getLong on a NULL would give 0 and hide the caller's
            // default.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * Wraps queryLong; a null or empty whereClause counts the whole table. Example: count(tbl, "a
     * = ?", args(1)) runs SELECT COUNT(*) FROM tbl WHERE a = ? with "1". A failing query counts as
     * 0.
     */
    private int count(String table, String whereClause, String[] whereArgs) {
        String sql = "SELECT COUNT(*) FROM " + table
                + (TextUtils.isEmpty(whereClause) ? "" : " WHERE " + whereClause);
        return (int) queryLong(sql, whereArgs, 0);
    }

    /**
     * Arguments follow the Contact constructor's parameter order exactly, so a new column has to
     * be added here at the matching position. Flags go through getBoolean, turning 0/1 integers
     * into false/true.
     */
    private Contact cursorToContact(Cursor cursor) {
        return new Contact(
                getLong(cursor, COMMON_ID),
                getString(cursor, CONTACT_ACCOUNT_NAME),
                getString(cursor, CONTACT_DISPLAY_NAME),
                getString(cursor, CONTACT_EMAIL),
                getBoolean(cursor, CONTACT_FAVORITE),
                getBoolean(cursor, CONTACT_FRIEND),
                getString(cursor, CONTACT_PUB_KEY),
                getString(cursor, CONTACT_PRI_KEY),
                getBoolean(cursor, CONTACT_MUTE),
                getString(cursor, CONTACT_KEY_SERIAL),
                getString(cursor, CONTACT_EDIT_NAME),
                getString(cursor, CONTACT_PHOTO_KEY),
                getLong(cursor, CONTACT_ENCODE_HASH_ID),
                getBoolean(cursor, CONTACT_NO_READ),
                getBoolean(cursor, CONTACT_NEW_FRIEND),
                getLong(cursor, CONTACT_DELETE_MILLISEC),
                getLong(cursor, CONTACT_CONFIRM_DATE),
                getBoolean(cursor, CONTACT_HAVE_KEY),
                getLong(cursor, CONTACT_BOT_ACCOUNT_ID),
                getLong(cursor, CONTACT_DEFAULT_KEY_CREATE_DATE),
                getLong(cursor, CONTACT_READ_TO_DELETE_MILLISEC),
                getBoolean(cursor, CONTACT_BURN_MSG_SWITCH),
                getInt(cursor, CONTACT_STATUS),
                getBoolean(cursor, CONTACT_BLOCK),
                getString(cursor, CONTACT_STATUS_MESSAGE),
                getLong(cursor, CONTACT_USER_ID),
                getString(cursor, CONTACT_WEBSITE),
                getBoolean(cursor, CONTACT_SHOW_WEBSITE),
                getInt(cursor, CONTACT_WEBSITE_DEFAULT_HEIGHT),
                getLong(cursor, CONTACT_KEEP_MUTE_MILLISEC),
                getInt(cursor, CONTACT_TEXT_BUBBLE_COLOR),
                getBoolean(cursor, CONTACT_ILLEGAL_ALERT),
                getString(cursor, CONTACT_BG_KEY),
                getString(cursor, CONTACT_DARK_BG_KEY),
                getBoolean(cursor, CONTACT_IS_DELETED),
                getString(cursor, CONTACT_REMARK));
    }

    /**
     * The stored text is passed twice, filling both content parameters of ChatMessage with the
     * same value. MESSAGE_DATE is supplied by the alias that getMessageByChatRoomIdForCalendar
     * adds; other results give null unless the table itself has such a column.
     */
    private ChatMessage cursorToChatMessage(Cursor cursor) {
        String msg = getString(cursor, MESSAGE_MSG);
        return new ChatMessage(
                getLong(cursor, COMMON_ID),
                getLong(cursor, MESSAGE_CHAT_ROOM_ID),
                msg,
                msg,
                getString(cursor, MESSAGE_OWNER),
                getLong(cursor, MESSAGE_TIME),
                getInt(cursor, MESSAGE_STATUS),
                getInt(cursor, MESSAGE_READ_COUNT),
                getInt(cursor, MESSAGE_TYPE),
                getLong(cursor, MESSAGE_DUEDATE),
                getLong(cursor, MESSAGE_TR_ID),
                getLong(cursor, MESSAGE_TR_TIME),
                getInt(cursor, MESSAGE_HASH_TYPE),
                getString(cursor, MESSAGE_HASH_CONTENT_KEY),
                getLong(cursor, MESSAGE_HASH_ID),
                getInt(cursor, MESSAGE_EDIT),
                getInt(cursor, MESSAGE_FROM),
                getLong(cursor, MESSAGE_SEND_TIME),
                getLong(cursor, MESSAGE_SERVER_TIME),
                getLong(cursor, MESSAGE_GLOBAL_ID),
                getLong(cursor, MESSAGE_READ_TO_DELETE_MILLISEC),
                getLong(cursor, MESSAGE_BURN_TIME),
                getString(cursor, MESSAGE_FROM_UUID),
                getInt(cursor, MESSAGE_PLAY_STATUS),
                getString(cursor, MESSAGE_FEEDBACK_RECORD),
                getInt(cursor, MESSAGE_NOTE_TYPE),
                getString(cursor, MESSAGE_DATE),
                getInt(cursor, MESSAGE_NEED_CHECKED_KEYWORD));
    }

    /**
     * Same pattern for broadcast rows, but BroadcastMessage takes the hash id before the hash
     * content key, the reverse of ChatMessage, and also takes the receiver, received-member and
     * read-member texts.
     */
    private BroadcastMessage cursorToBroadcastMessage(Cursor cursor) {
        String msg = getString(cursor, BROADCAST_MESSAGE_MSG);
        return new BroadcastMessage(
                getLong(cursor, COMMON_ID),
                getLong(cursor, BROADCAST_MESSAGE_TAG_ID),
                msg,
                msg,
                getString(cursor, BROADCAST_MESSAGE_OWNER),
                getString(cursor, BROADCAST_MESSAGE_RECEIVER),
                getString(cursor, BROADCAST_MESSAGE_RECEIVED_MEMBER),
                getString(cursor, BROADCAST_MESSAGE_READ_MEMBER),
                getLong(cursor, BROADCAST_MESSAGE_TIME),
                getInt(cursor, BROADCAST_MESSAGE_STATUS),
                getInt(cursor, BROADCAST_MESSAGE_READ_COUNT),
                getInt(cursor, BROADCAST_MESSAGE_TYPE),
                getLong(cursor, BROADCAST_MESSAGE_DUEDATE),
                getLong(cursor, BROADCAST_MESSAGE_TR_ID),
                getLong(cursor, BROADCAST_MESSAGE_TR_TIME),
                getInt(cursor, BROADCAST_MESSAGE_HASH_TYPE),
                getLong(cursor, BROADCAST_MESSAGE_HASH_ID),
                getString(cursor, BROADCAST_MESSAGE_HASH_CONTENT_KEY),
                getInt(cursor, BROADCAST_MESSAGE_EDIT),
                getInt(cursor, BROADCAST_MESSAGE_FROM),
                getLong(cursor, BROADCAST_MESSAGE_SEND_TIME),
                getLong(cursor, BROADCAST_MESSAGE_SERVER_TIME),
                getLong(cursor, BROADCAST_MESSAGE_GLOBAL_ID),
                getLong(cursor, BROADCAST_MESSAGE_READ_TO_DELETE_MILLISEC),
                getLong(cursor, BROADCAST_MESSAGE_BURN_TIME),
                getString(cursor, BROADCAST_MESSAGE_FROM_UUID),
                getInt(cursor, BROADCAST_MESSAGE_PLAY_STATUS),
                getString(cursor, BROADCAST_MESSAGE_FEEDBACK_RECORD),
                getInt(cursor, BROADCAST_MESSAGE_NOTE_TYPE));
    }

    /**
     * Safe box keys are read with this reader too, since they are contact_key rows stored under
     * SAFE_BOX_KEY_CONTACT_ID.
     */
    private ContactKey cursorToContactKey(Cursor cursor) {
        return new ContactKey(
                getLong(cursor, COMMON_ID),
                getInt(cursor, CONTACT_KEY_HASH_TYPE),
                getString(cursor, CONTACT_KEY_KEY),
                getLong(cursor, CONTACT_KEY_HASH_ID),
                getLong(cursor, CONTACT_KEY_CONTACT_ID),
                getInt(cursor, CONTACT_KEY_SEND_COUNT),
                getLong(cursor, CONTACT_KEY_CREATE_TIME));
    }

    /**
     * The is-group flag goes through getBoolean, so 0/1 becomes false/true.
     */
    private SafeBoxMessageBean cursorToSafeBoxMessage(Cursor cursor) {
        return new SafeBoxMessageBean(
                getLong(cursor, COMMON_ID),
                getLong(cursor, SAFE_BOX_MESSAGE_GLOBAL_ID),
                getLong(cursor, SAFE_BOX_MESSAGE_KEEP_ID),
                getLong(cursor, SAFE_BOX_MESSAGE_SERVER_TIME),
                getInt(cursor, SAFE_BOX_MESSAGE_TYPE),
                getString(cursor, SAFE_BOX_MESSAGE_MSG),
                getLong(cursor, SAFE_BOX_MESSAGE_CHATROOM_ID),
                getLong(cursor, SAFE_BOX_MESSAGE_TIME),
                getString(cursor, SAFE_BOX_MESSAGE_SENDER),
                getInt(cursor, SAFE_BOX_MESSAGE_DOWNLOAD_STATUS),
                getBoolean(cursor, SAFE_BOX_MESSAGE_ISGROUP),
                getString(cursor, SAFE_BOX_MESSAGE_OBJECT_ID),
                getLong(cursor, SAFE_BOX_MESSAGE_CREATE_TIME));
    }

    private NotificationMessage cursorToNotificationMessage(Cursor cursor) {
        return new NotificationMessage(
                getLong(cursor, COMMON_ID),
                getString(cursor, NOTIFICATION_MESSAGE_SENDER),
                getLong(cursor, NOTIFICATION_MESSAGE_GROUP_ID),
                getLong(cursor, NOTIFICATION_MESSAGE_GLOBAL_ID),
                getInt(cursor, NOTIFICATION_MESSAGE_TYPE),
                getLong(cursor, NOTIFICATION_MESSAGE_TIME),
                getBoolean(cursor, NOTIFICATION_MESSAGE_UNREAD),
                getString(cursor, NOTIFICATION_MESSAGE_CONTENT));
    }

    /**
     * No row id is read: a task is identified by its notify_task text, which
     * deleteNotificationTask and deleteNotificationTasks use as the key.
     */
    private NotificationTask cursorToNotificationTask(Cursor cursor) {
        return new NotificationTask(
                getLong(cursor, NOTIFICATION_TASK_CHATROOM_ID),
                getBoolean(cursor, NOTIFICATION_TASK_IS_GROUP),
                getString(cursor, NOTIFICATION_TASK_NOTIFY_TASK),
                getLong(cursor, NOTIFICATION_TASK_CREATE_TIME),
                getString(cursor, NOTIFICATION_TASK_TITLE),
                getString(cursor, NOTIFICATION_TASK_MESSAGE),
                getString(cursor, NOTIFICATION_TASK_NOTIFY_TAG));
    }

    /**
     * Reads a row of CHATROOM_SELECT. The room's contact is attached as its own contact.
     */
    private ChatRoom cursorToChatRoom(Cursor cursor) {
        // The account name and favorite come from the CHATROOM_SELECT aliases, so this reader only
        // works on rows of that query.
        ChatRoom chatRoom = new ChatRoom(
                getLong(cursor, COMMON_ID),
                getLong(cursor, CHATROOM_LAST_UPDATE_TIME),
                getString(cursor, CHATROOM_INPUT_TEXT),
                getLong(cursor, CHATROOM_LAST_MESSAGE_ID),
                getLong(cursor, CHATROOM_CONTACT_ID),
                getInt(cursor, CHATROOM_TYPE),
                getString(cursor, CHATROOM_BACKGROUND_FILE_NAME),
                getString(cursor, CONTACT_ACCOUNT_NAME),
                getBoolean(cursor, CONTACT_FAVORITE));
        // One extra contact query per room, so a list of N rooms costs N + 1 queries. A room
        // without a contact row gets a null own contact.
        chatRoom.setOwnContact(getContactById(chatRoom.getContactId()));
        return chatRoom;
    }

    /**
     * limit is SQL LIMIT text: "1" takes one row, "20,40" skips 20 and then takes 40, and null
     * takes all.
     */
    private ArrayList<ChatMessage> queryMessages(String selection, String[] selectionArgs, String orderBy, String limit) {
        return readList(readDb().query(MESSAGE_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limit),
                this::cursorToChatMessage);
    }

    /**
     * Contacts matching an optional selection, in orderBy order; a null selection returns every
     * row.
     */
    private ArrayList<Contact> queryContacts(String selection, String[] selectionArgs, String orderBy) {
        return readList(readDb().query(CONTACT_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy),
                this::cursorToContact);
    }

    /**
     * Same shape as queryMessages, for safe box rows.
     */
    private ArrayList<SafeBoxMessageBean> querySafeBox(String selection, String[] selectionArgs, String orderBy, String limit) {
        return readList(readDb().query(SAFE_BOX_MESSAGE_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limit),
                this::cursorToSafeBoxMessage);
    }

    /**
     * where and orderBy are appended raw to the joined SELECT, so a column present in both tables
     * must be qualified, as the callers do with chatroom._id.
     */
    private ArrayList<ChatRoom> queryChatRooms(String where, String[] selectionArgs, String orderBy) {
        String sql = CHATROOM_SELECT + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy);
        return readList(readDb().rawQuery(sql, selectionArgs), this::cursorToChatRoom);
    }

    /**
     * Single-column update by row id; returns the rows changed, which is 0 when the id is absent.
     */
    private int updateMessageColumn(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        return db().update(MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    /**
     * Same as updateMessageColumn, for a contact row by id.
     */
    private int updateContactColumn(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        return db().update(CONTACT_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    /**
     * Matches by account name, so every row with that name changes, duplicates included.
     */
    private int updateContactColumnByName(String accountName, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        return db().update(CONTACT_TABLE_NAME, values, CONTACT_ACCOUNT_NAME + " = ?", args(accountName));
    }

    private int updateSafeBoxColumn(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        return db().update(SAFE_BOX_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    private int updateBroadcastColumn(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        return db().update(BROADCAST_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    /**
     * Turns one Java value into a ContentValues entry: null writes SQL NULL, a Boolean becomes 1
     * or 0, Integer and Long keep their types, and anything else is stored as its string form.
     * Example: true is stored as 1 and a Double 1.5 as the text "1.5".
     */
    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, String.valueOf(value));
        }
    }

    // ---------------------------------------------------------------------------------------
    // contact
    // ---------------------------------------------------------------------------------------

    public Contact getContactByAccountName(String accountName) {
        // Ordered by id and limited to one row, so with duplicate account names the oldest row is
        // returned.
        return readFirst(readDb().query(CONTACT_TABLE_NAME, null, CONTACT_ACCOUNT_NAME + " = ?",
                args(accountName), null, null, COMMON_ID, "1"), this::cursorToContact);
    }

    public Contact getContactById(long id) {
        // Null when no row has this id.
        return readFirst(readDb().query(CONTACT_TABLE_NAME, null, COMMON_ID + " = ?",
                args(id), null, null, null, "1"), this::cursorToContact);
    }

    /**
     * Oldest row with this user id, or null.
     */
    public Contact getContactByUserId(long userId) {
        return readFirst(readDb().query(CONTACT_TABLE_NAME, null, CONTACT_USER_ID + " = ?",
                args(userId), null, null, COMMON_ID, "1"), this::cursorToContact);
    }

    /**
     * Oldest row with this bot account id, or null.
     */
    public Contact getContactByBotId(long botId) {
        return readFirst(readDb().query(CONTACT_TABLE_NAME, null, CONTACT_BOT_ACCOUNT_ID + " = ?",
                args(botId), null, null, COMMON_ID, "1"), this::cursorToContact);
    }

    /**
     * The contact of the message's chat room.
     */
    public Contact getContactbyMessage(ChatMessage message) {
        // Messages carry only a room id, so the contact is reached through the room. A missing
        // room gives null, and so does a room whose contact row is gone.
        ChatRoom chatRoom = getChatRoomByID(message.getChatRoomId());
        if (chatRoom == null) {
            return null;
        }
        return getContactById(chatRoom.getContactId());
    }

    /**
     * Inserts a contact row and returns it as stored.
     */
    public Contact addContact(String accountName, String displayName, String email, long userId, boolean favorite, boolean friend) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ACCOUNT_NAME, accountName);
        // A null display name is stored as an empty string.
        values.put(CONTACT_DISPLAY_NAME, displayName == null ? "" : displayName);
        values.put(CONTACT_EMAIL, email);
        values.put(CONTACT_USER_ID, userId);
        values.put(CONTACT_FAVORITE, favorite ? 1 : 0);
        values.put(CONTACT_FRIEND, friend ? 1 : 0);
        // insert returns -1 on failure; the lookup by -1 then normally finds no row and null is
        // returned.
        long id = db().insert(CONTACT_TABLE_NAME, null, values);
        return getContactById(id);
    }

    /**
     * True when a row with this account name exists; with onlyFriend the row must be a friend.
     */
    public boolean checkContact(String accountName, boolean onlyFriend) {
        // Example: checkContact("alice", true) counts rows with account_name = ? AND friend = 1,
        // so a non-friend row for that name gives false.
        String where = CONTACT_ACCOUNT_NAME + " = ?" + (onlyFriend ? " AND " + CONTACT_FRIEND + " = 1" : "");
        return count(CONTACT_TABLE_NAME, where, args(accountName)) > 0;
    }

    public String getNameForDisplay(String accountName) {
        // An unknown account shows its raw account name.
        Contact contact = getContactByAccountName(accountName);
        if (contact == null) {
            return accountName;
        }
        return contact.getNameForDisplay();
    }

    public ArrayList<Contact> getAllContacts() {
        return getAllContacts(true);
    }

    public ArrayList<Contact> getAllContacts(boolean onlyFriend) {
        // Without onlyFriend the selection is null and every contact row is returned, in id order.
        return queryContacts(onlyFriend ? CONTACT_FRIEND + " = 1" : null, null, COMMON_ID);
    }

    public ArrayList<Contact> getAllContacts(boolean onlyFriend, boolean excludeBot) {
        ArrayList<String> conditions = new ArrayList<>();
        if (onlyFriend) {
            conditions.add(CONTACT_FRIEND + " = 1");
        }
        if (excludeBot) {
            // Bot accounts are recognized by an account name that starts with @, and NOT LIKE '@%'
            // leaves them out. A NULL account name fails both LIKE and NOT LIKE, so such a row is
            // left out too.
            conditions.add(CONTACT_ACCOUNT_NAME + " NOT LIKE '@%'");
        }
        // With no conditions the selection is null, which returns all rows.
        return queryContacts(conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions), null, COMMON_ID);
    }

    /**
     * Like getAllContacts(onlyFriend, excludeBot), restricted to contacts with an encode key.
     */
    public ArrayList<Contact> getAllContactsWithKey(boolean onlyFriend, boolean excludeBot) {
        ArrayList<String> conditions = new ArrayList<>();
        // The key condition is always added, so the joined selection here is never empty.
        conditions.add(CONTACT_ENCODE_HASH_ID + " > 0");
        if (onlyFriend) {
            conditions.add(CONTACT_FRIEND + " = 1");
        }
        if (excludeBot) {
            conditions.add(CONTACT_ACCOUNT_NAME + " NOT LIKE '@%'");
        }
        return queryContacts(TextUtils.join(" AND ", conditions), null, COMMON_ID);
    }

    /**
     * Every contact row, friends or not, duplicates included.
     */
    public ArrayList<Contact> getAllContactsBase() {
        return queryContacts(null, null, COMMON_ID);
    }

    public ArrayList<Contact> getBlockContacts() {
        // Blocked contacts in id order.
        return queryContacts(CONTACT_BLOCK + " = 1", null, COMMON_ID);
    }

    public ArrayList<Contact> getBotContacts(boolean onlyFriend) {
        // Only rows whose account name starts with @; with onlyFriend they must also be friends.
        return queryContacts(CONTACT_ACCOUNT_NAME + " LIKE '@%'" + (onlyFriend ? " AND " + CONTACT_FRIEND + " = 1" : ""),
                null, COMMON_ID);
    }

    public void deleteContact(Contact contact) {
        // Removes only the contact row; its chat rooms, keys and messages stay in their tables.
        db().delete(CONTACT_TABLE_NAME, COMMON_ID + " = ?", args(contact.getId()));
    }

    public void deleteContactById(long id) {
        // Same as deleteContact, by id.
        db().delete(CONTACT_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    public void updateFavorite(Contact contact) {
        // The value goes through putValue, so a Boolean is stored as 1 or 0.
        updateContactColumn(contact.getId(), CONTACT_FAVORITE, contact.getFavorite());
    }

    public void updateFavorite(String accountName, boolean favorite) {
        // Updates every row with this account name.
        updateContactColumnByName(accountName, CONTACT_FAVORITE, favorite);
    }

    public void updateNewFriend(String accountName, boolean newFriend) {
        updateContactColumnByName(accountName, CONTACT_NEW_FRIEND, newFriend);
    }

    public void updateFriend(String accountName, boolean friend) {
        updateContactColumnByName(accountName, CONTACT_FRIEND, friend);
    }

    public void updateNoRead(String accountName, boolean noRead) {
        updateContactColumnByName(accountName, CONTACT_NO_READ, noRead);
    }

    public void updateDisplayName(Contact contact, String displayName) {
        // A null name is stored as an empty string, as in addContact.
        updateContactColumn(contact.getId(), CONTACT_DISPLAY_NAME, displayName == null ? "" : displayName);
    }

    public void updateEditDisplayName(Contact contact, String editDisplayName) {
        // Unlike the display name, a null edit name is written as SQL NULL by putValue.
        updateContactColumn(contact.getId(), CONTACT_EDIT_NAME, editDisplayName);
    }

    public void updateContactRemark(Contact contact, String remark) {
        // A null remark also writes NULL.
        updateContactColumn(contact.getId(), CONTACT_REMARK, remark);
    }

    public void updatePhotoKey(String accountName, String photoKey) {
        updateContactColumnByName(accountName, CONTACT_PHOTO_KEY, photoKey);
    }

    public void updateBotBgKey(String accountName, String bgKey, String darkBgKey) {
        // Both background keys are written in one update, on every row with this account name.
        ContentValues values = new ContentValues();
        values.put(CONTACT_BG_KEY, bgKey);
        values.put(CONTACT_DARK_BG_KEY, darkBgKey);
        db().update(CONTACT_TABLE_NAME, values, CONTACT_ACCOUNT_NAME + " = ?", args(accountName));
    }

    /**
     * Status and block flag change together in one update.
     */
    public void updateContactStatusAndBlock(String accountName, int status, boolean block) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_STATUS, status);
        values.put(CONTACT_BLOCK, block ? 1 : 0);
        db().update(CONTACT_TABLE_NAME, values, CONTACT_ACCOUNT_NAME + " = ?", args(accountName));
    }

    /**
     * Contacts missing from the given list of account names lose their status and block flags:
     * status goes back to the column default -1 and block to 0.
     */
    public void InitContactStatusAndBlock(ArrayList<String> accountNames) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_STATUS, -1);
        values.put(CONTACT_BLOCK, 0);
        // A null or empty list means no contact is to be kept, so every row is reset.
        if (accountNames == null || accountNames.isEmpty()) {
            db().update(CONTACT_TABLE_NAME, values, null, null);
        } else {
            // Example: names [a, b] give "account_name NOT IN (?,?)" with {"a", "b"}. A row whose
            // account name is NULL is not reset, since NOT IN with NULL is not true.
            db().update(CONTACT_TABLE_NAME, values,
                    CONTACT_ACCOUNT_NAME + " NOT IN (" + placeholders(accountNames.size()) + ")", listArgs(accountNames));
        }
    }

    public void updateContactEncodeHashID(long contactId, long hashId) {
        // Records the contact's current key id; getAllContactsWithKey selects contacts on a value
        // above 0.
        updateContactColumn(contactId, CONTACT_ENCODE_HASH_ID, hashId);
    }

    public void resetContactEncodeHashID() {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ENCODE_HASH_ID, 0);
        // Every contact goes back to 0, so getAllContactsWithKey returns nothing until key ids are
        // stored again.
        db().update(CONTACT_TABLE_NAME, values, null, null);
    }

    public void updateContactBotAccountID(long contactId, long botAccountId) {
        updateContactColumn(contactId, CONTACT_BOT_ACCOUNT_ID, botAccountId);
    }

    public void setContactUserId(String accountName, long userId) {
        // By account name, so every duplicate row gets the user id; updateContactUserId below
        // targets one row by id.
        updateContactColumnByName(accountName, CONTACT_USER_ID, userId);
    }

    public void updateContactUserId(Contact contact, long userId) {
        updateContactColumn(contact.getId(), CONTACT_USER_ID, userId);
    }

    public void updateWebsite(long contactId, String website) {
        updateContactColumn(contactId, CONTACT_WEBSITE, website);
    }

    public void updateShowWebsite(Contact contact) {
        // The flag goes through putValue and is stored as 1 or 0.
        updateContactColumn(contact.getId(), CONTACT_SHOW_WEBSITE, contact.isShowWebsite());
    }

    public void updateDefaultWebsiteHeight(Contact contact) {
        updateContactColumn(contact.getId(), CONTACT_WEBSITE_DEFAULT_HEIGHT, contact.getWebsiteDefaultHeight());
    }

    public void updateBubbleColor(long contactId, int color) {
        updateContactColumn(contactId, CONTACT_TEXT_BUBBLE_COLOR, color);
    }

    public void updateStatusMessage(long contactId, String statusMessage) {
        // A null status message is stored as an empty string.
        updateContactColumn(contactId, CONTACT_STATUS_MESSAGE, statusMessage == null ? "" : statusMessage);
    }

    public void updateContactIllegalAlert(long contactId, int illegalAlert) {
        // The int is stored as given; cursorToContact reads any non-zero value as true.
        updateContactColumn(contactId, CONTACT_ILLEGAL_ALERT, illegalAlert);
    }

    public void updateIsDelete(Contact contact, boolean isDelete) {
        updateContactColumn(contact.getId(), CONTACT_IS_DELETED, isDelete);
    }

    public void updateDefaultKeyCreateDate(Contact contact, long createDate) {
        updateContactColumn(contact.getId(), CONTACT_DEFAULT_KEY_CREATE_DATE, createDate);
    }

    public void updateMute(Contact contact) {
        // Writes only the mute flag; updateKeepMuteMillisecond writes the flag together with how
        // long the mute lasts.
        updateContactColumn(contact.getId(), CONTACT_MUTE, contact.isMute());
    }

    public void updateKeepMuteMillisecond(Contact contact) {
        // Flag and duration are written in one update so they cannot drift apart.
        ContentValues values = new ContentValues();
        values.put(CONTACT_MUTE, contact.isMute() ? 1 : 0);
        values.put(CONTACT_KEEP_MUTE_MILLISEC, contact.getKeepMuteMillisecond());
        db().update(CONTACT_TABLE_NAME, values, COMMON_ID + " = ?", args(contact.getId()));
    }

    public void updateDeleteMillisecond(String accountName, long deleteMillisecond) {
        // By account name. getRoomDueDate reads this per-contact period to set the due date of new
        // messages.
        updateContactColumnByName(accountName, CONTACT_DELETE_MILLISEC, deleteMillisecond);
    }

    public void updateContactReadToDeleteMillescond(long contactId, long readToDeleteMillisecond) {
        updateContactColumn(contactId, CONTACT_READ_TO_DELETE_MILLISEC, readToDeleteMillisecond);
    }

    public void setBurnMsgSwitch(boolean burnMsgSwitch, long contactId) {
        // The Boolean is stored as 1 or 0.
        updateContactColumn(contactId, CONTACT_BURN_MSG_SWITCH, burnMsgSwitch);
    }

    /**
     * Clears every contact's read-receipt (no_read) setting.
     */
    public void resetReadReceipts() {
        ContentValues values = new ContentValues();
        // Applied to every contact at once.
        values.put(CONTACT_NO_READ, 0);
        db().update(CONTACT_TABLE_NAME, values, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // contact_key / AskKey / safe box key
    // ---------------------------------------------------------------------------------------

    public ContactKey getContactKey(long contactId, int hashType, long hashId) {
        // The highest id wins when the same triple was stored more than once; null when none
        // matches.
        return readFirst(readDb().query(CONTACT_KEY_TABLE_NAME, null,
                CONTACT_KEY_CONTACT_ID + " = ? AND " + CONTACT_KEY_HASH_TYPE + " = ? AND " + CONTACT_KEY_HASH_ID + " = ?",
                args(contactId, hashType, hashId), null, null, COMMON_ID + " DESC", "1"), this::cursorToContactKey);
    }

    public ArrayList<ContactKey> getContactKeyByContact(Contact contact) {
        // Every key of the contact, oldest first.
        return readList(readDb().query(CONTACT_KEY_TABLE_NAME, null, CONTACT_KEY_CONTACT_ID + " = ?",
                args(contact.getId()), null, null, COMMON_ID), this::cursorToContactKey);
    }

    /**
     * Stores a key for (contact, hash type, hash id); an existing row for the same triple gets the
     * new key instead of a second row.
     */
    public void saveContactKey(long contactId, int hashType, long hashId, String key) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_KEY_KEY, key);
        // Update first: an existing row only gets the new key text and keeps its create time and
        // send count.
        int updated = db().update(CONTACT_KEY_TABLE_NAME, values,
                CONTACT_KEY_CONTACT_ID + " = ? AND " + CONTACT_KEY_HASH_TYPE + " = ? AND " + CONTACT_KEY_HASH_ID + " = ?",
                args(contactId, hashType, hashId));
        // Nothing matched, so the same ContentValues, now carrying the triple and the current
        // time, becomes a new row.
        if (updated == 0) {
            values.put(CONTACT_KEY_CONTACT_ID, contactId);
            values.put(CONTACT_KEY_HASH_TYPE, hashType);
            values.put(CONTACT_KEY_HASH_ID, hashId);
            values.put(CONTACT_KEY_CREATE_TIME, System.currentTimeMillis());
            db().insert(CONTACT_KEY_TABLE_NAME, null, values);
        }
    }

    /**
     * Adds count to the send_count of the matching key row.
     */
    public void addContactKeyUsage(long contactId, int hashType, long hashId, int count) {
        // Adds inside SQL instead of reading and writing back, so the result depends on the value
        // stored at the moment of the update. Example: stored 3 and count 2 give 5. No matching
        // row means no change.
        db().execSQL("UPDATE " + CONTACT_KEY_TABLE_NAME + " SET " + CONTACT_KEY_SEND_COUNT + " = "
                        + CONTACT_KEY_SEND_COUNT + " + ? WHERE " + CONTACT_KEY_CONTACT_ID + " = ? AND "
                        + CONTACT_KEY_HASH_TYPE + " = ? AND " + CONTACT_KEY_HASH_ID + " = ?",
                new Object[]{count, contactId, hashType, hashId});
    }

    /**
     * True when a key request for (account, hashId, hashType) was recorded in the last 15 days.
     * Otherwise the request is recorded now and false is returned.
     */
    public boolean isAskedKey(String account, long hashId, int hashType) {
        // One timestamp serves both as the cutoff base and as the stored send time.
        long now = System.currentTimeMillis();
        // Example: now = 2,000,000,000,000 gives a cutoff of 2,000,000,000,000 − 1,296,000,000 =
        // 1,998,704,000,000; a request sent after that counts as already asked.
        int asked = count(ASK_KEY_TABLE_NAME, ASK_KEY_ACCOUNT + " = ? AND " + ASK_KEY_HASH_ID + " = ? AND "
                        + ASK_KEY_HASH_TYPE + " = ? AND " + ASK_KEY_SEND_TIME + " > ?",
                args(account, hashId, hashType, now - ASK_KEY_KEEP_MILLIS));
        if (asked > 0) {
            return true;
        }
        // Records this request at now, so the next call for the same account, hash id and type
        // within 15 days returns true.
        db().execSQL("INSERT OR REPLACE INTO " + ASK_KEY_TABLE_NAME + " (" + ASK_KEY_ACCOUNT + ", " + ASK_KEY_HASH_ID
                        + ", " + ASK_KEY_HASH_TYPE + ", " + ASK_KEY_SEND_TIME + ") VALUES (?, ?, ?, ?)",
                new Object[]{account, hashId, hashType, now});
        return false;
    }

    /**
     * The safe box key lives in contact_key under the given contact id (callers pass -1).
     */
    public void saveSafeBoxKey(long contactId, long hashId, String key) {
        // Every key row under this contact id is deleted first, leaving only the new key; the hash
        // type is fixed at 1.
        db().delete(CONTACT_KEY_TABLE_NAME, CONTACT_KEY_CONTACT_ID + " = ?", args(contactId));
        ContentValues values = new ContentValues();
        values.put(CONTACT_KEY_CONTACT_ID, contactId);
        values.put(CONTACT_KEY_HASH_TYPE, 1);
        values.put(CONTACT_KEY_HASH_ID, hashId);
        values.put(CONTACT_KEY_KEY, key);
        values.put(CONTACT_KEY_CREATE_TIME, System.currentTimeMillis());
        db().insert(CONTACT_KEY_TABLE_NAME, null, values);
    }

    public ContactKey getSafeBoxKey() {
        // Reads under the constant -1, so a key saved by saveSafeBoxKey under another id is not
        // found here.
        return readFirst(readDb().query(CONTACT_KEY_TABLE_NAME, null, CONTACT_KEY_CONTACT_ID + " = ?",
                args(SAFE_BOX_KEY_CONTACT_ID), null, null, COMMON_ID + " DESC", "1"), this::cursorToContactKey);
    }

    public void delSafeBoxKey() {
        // Deletes every row stored under -1.
        db().delete(CONTACT_KEY_TABLE_NAME, CONTACT_KEY_CONTACT_ID + " = ?", args(SAFE_BOX_KEY_CONTACT_ID));
    }

    // ---------------------------------------------------------------------------------------
    // chatroom
    // ---------------------------------------------------------------------------------------

    public ChatRoom getChatRoomByID(long id) {
        // The id is qualified as chatroom._id because both joined tables have that column.
        ArrayList<ChatRoom> rooms = queryChatRooms(CHATROOM_TABLE_NAME + "." + COMMON_ID + " = ?", args(id), null);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    public ChatRoom getChatRoomByAccountName(String accountName) {
        // Rooms of the contact, lowest room id first; when the contact has rooms of several types,
        // the oldest is returned whatever its type.
        ArrayList<ChatRoom> rooms = queryChatRooms(CONTACT_TABLE_NAME + "." + CONTACT_ACCOUNT_NAME + " = ?",
                args(accountName), CHATROOM_TABLE_NAME + "." + COMMON_ID);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    public ChatRoom getChatRoomByAccountName(String accountName, int type) {
        // Type-specific lookup, such as type 2, which getAnnounce uses.
        ArrayList<ChatRoom> rooms = queryChatRooms(CONTACT_TABLE_NAME + "." + CONTACT_ACCOUNT_NAME + " = ? AND "
                + CHATROOM_TABLE_NAME + "." + CHATROOM_TYPE + " = ?", args(accountName, type), CHATROOM_TABLE_NAME + "." + COMMON_ID);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    public ChatRoom getChatRoom(String accountName) {
        // Same as getChatRoomByAccountName(accountName).
        return getChatRoomByAccountName(accountName);
    }

    public ChatRoom getChatRoomByContactId(long contactId, int type) {
        // By contact id and type, oldest room first.
        ArrayList<ChatRoom> rooms = queryChatRooms(CHATROOM_TABLE_NAME + "." + CHATROOM_CONTACT_ID + " = ? AND "
                + CHATROOM_TABLE_NAME + "." + CHATROOM_TYPE + " = ?", args(contactId, type), CHATROOM_TABLE_NAME + "." + COMMON_ID);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    /**
     * The room id for the account name, or -1 when there is no room.
     */
    public long getChatRoomIdByAccountName(String accountName) {
        // -1 for no room; callers pass it on into queries, where it normally matches no message.
        ChatRoom chatRoom = getChatRoomByAccountName(accountName);
        return chatRoom == null ? -1 : chatRoom.getId();
    }

    public long getChatRoomIdByAccountName(String accountName, int type) {
        ChatRoom chatRoom = getChatRoomByAccountName(accountName, type);
        return chatRoom == null ? -1 : chatRoom.getId();
    }

    public Long createNewChatRoom(long contactId) {
        // Type 0 is the plain one-to-one room.
        return createNewChatRoom(contactId, 0);
    }

    /**
     * Inserts a room for the contact and returns its id (-1 when the insert fails).
     */
    public Long createNewChatRoom(long contactId, int type) {
        ContentValues values = new ContentValues();
        values.put(CHATROOM_CONTACT_ID, contactId);
        values.put(CHATROOM_TYPE, type);
        // A new room starts with now as its last update and an empty draft, so it sorts to the top
        // of getChatRoomList.
        values.put(CHATROOM_LAST_UPDATE_TIME, System.currentTimeMillis());
        values.put(CHATROOM_INPUT_TEXT, "");
        // The long from insert is boxed into Long; -1 signals a failed insert.
        return db().insert(CHATROOM_TABLE_NAME, null, values);
    }

    public ArrayList<ChatRoom> getChatRoomList() {
        // Newest activity first.
        return queryChatRooms(null, null, CHATROOM_TABLE_NAME + "." + CHATROOM_LAST_UPDATE_TIME + " DESC");
    }

    public void deleteChatRoomById(long id) {
        // Only the room row; its messages are removed separately by deleteMessagesByChatRoomId.
        db().delete(CHATROOM_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    public void updateChatRoomLastMessage(long chatRoomId, long lastMessageId, long lastUpdateTime) {
        ContentValues values = new ContentValues();
        values.put(CHATROOM_LAST_MESSAGE_ID, lastMessageId);
        values.put(CHATROOM_LAST_UPDATE_TIME, lastUpdateTime);
        // Both fields are set unconditionally; -1 and -1 mark a room without messages.
        db().update(CHATROOM_TABLE_NAME, values, COMMON_ID + " = ?", args(chatRoomId));
    }

    /**
     * Like updateChatRoomLastMessage, but only when the message is not older than the room's
     * current last update time. A message without a server time is placed by its tr_time.
     */
    public void updateChatRoomLastMessageIfNewer(long chatRoomId, long lastMessageId, long serverTime, long trTime) {
        // Example: serverTime 0 and trTime 1,700 give time 1,700. The row changes only if its
        // last_update_time is ≤ 1,700, so an older message never replaces a newer last message,
        // while an equal time still updates.
        long time = serverTime > 0 ? serverTime : trTime;
        ContentValues values = new ContentValues();
        values.put(CHATROOM_LAST_MESSAGE_ID, lastMessageId);
        values.put(CHATROOM_LAST_UPDATE_TIME, time);
        db().update(CHATROOM_TABLE_NAME, values, COMMON_ID + " = ? AND " + CHATROOM_LAST_UPDATE_TIME + " <= ?",
                args(chatRoomId, time));
    }

    /**
     * Stores the draft JSON of the room. The input mode is already part of that JSON; the table
     * has no column of its own for it.
     */
    public void updateInputText(Long chatRoomId, String inputText, int mode) {
        ContentValues values = new ContentValues();
        values.put(CHATROOM_INPUT_TEXT, inputText);
        db().update(CHATROOM_TABLE_NAME, values, COMMON_ID + " = ?", args(chatRoomId));
    }

    public String getChatRoomWallpaperNameById(Long chatRoomId) {
        // Only the wallpaper column is selected.
        Cursor cursor = readDb().query(CHATROOM_TABLE_NAME, new String[]{CHATROOM_BACKGROUND_FILE_NAME},
                COMMON_ID + " = ?", args(chatRoomId), null, null, null);
        // Null when the room is missing or the column is NULL.
        return readFirst(cursor, c -> getString(c, CHATROOM_BACKGROUND_FILE_NAME));
    }

    public void updateChatRoomBackgroundFileName(Long chatRoomId, String fileName) {
        ContentValues values = new ContentValues();
        values.put(CHATROOM_BACKGROUND_FILE_NAME, fileName);
        db().update(CHATROOM_TABLE_NAME, values, COMMON_ID + " = ?", args(chatRoomId));
    }

    public void resetChatRoomBackgroundFileName() {
        ContentValues values = new ContentValues();
        values.put(CHATROOM_BACKGROUND_FILE_NAME, "");
        // Every room's wallpaper name is cleared to an empty string.
        db().update(CHATROOM_TABLE_NAME, values, null, null);
    }

    /**
     * Ids of the rooms whose contact has its own auto-delete period.
     */
    public ArrayList<Long> getAllChatoomIdWithDuedate() {
        // Inner join: rooms without a contact row are not returned.
        String sql = "SELECT " + CHATROOM_TABLE_NAME + "." + COMMON_ID + " FROM " + CHATROOM_TABLE_NAME
                + " INNER JOIN " + CONTACT_TABLE_NAME + " ON " + CHATROOM_TABLE_NAME + "." + CHATROOM_CONTACT_ID
                + " = " + CONTACT_TABLE_NAME + "." + COMMON_ID + " WHERE " + CONTACT_TABLE_NAME + "."
                + CONTACT_DELETE_MILLISEC + " > 0";
        return readList(readDb().rawQuery(sql, null), c -> c.getLong(0));
    }

    /**
     * Adds the rooms with at least one shown message in the day starting at startTime. With
     * onlyFriend, rooms of non-friends are left out.
     */
    public void getOneDayChatRoomList(ArrayList<ChatRoom> chatRooms, long startTime, boolean onlyFriend) {
        // One day = 24 × 60 × 60 × 1000 = 86,400,000 ms; the window is [startTime, startTime +
        // 86,400,000).
        long endTime = startTime + 24L * 60 * 60 * 1000;
        // EXISTS is correlated on the room id, so each room appears once however many messages it
        // has that day. With onlyFriend, a room whose contact is missing also drops out, because
        // its joined friend column is NULL.
        String where = "EXISTS (SELECT 1 FROM " + MESSAGE_TABLE_NAME + " WHERE " + MESSAGE_TABLE_NAME + "."
                + MESSAGE_CHAT_ROOM_ID + " = " + CHATROOM_TABLE_NAME + "." + COMMON_ID + " AND "
                + MESSAGE_TABLE_NAME + "." + MESSAGE_SHOW + " = 1 AND " + MESSAGE_TABLE_NAME + "." + MESSAGE_SERVER_TIME
                + " >= ? AND " + MESSAGE_TABLE_NAME + "." + MESSAGE_SERVER_TIME + " < ?)"
                + (onlyFriend ? " AND " + CONTACT_TABLE_NAME + "." + CONTACT_FRIEND + " = 1" : "");
        // Appends to the given list without clearing it first.
        chatRooms.addAll(queryChatRooms(where, args(startTime, endTime),
                CHATROOM_TABLE_NAME + "." + CHATROOM_LAST_UPDATE_TIME + " DESC"));
    }

    /**
     * Adds one item per room that has a last message, newest first: the room and its last message.
     */
    public void getQuickChatRoomList(ArrayList<ChatListItemBean> chatList) {
        // A last message id of -1 (cleared) or 0 fails > 0, so rooms without messages are skipped.
        ArrayList<ChatRoom> rooms = queryChatRooms(CHATROOM_TABLE_NAME + "." + CHATROOM_LAST_MESSAGE_ID + " > 0",
                null, CHATROOM_TABLE_NAME + "." + CHATROOM_LAST_UPDATE_TIME + " DESC");
        for (ChatRoom room : rooms) {
            // One message query per room; a last id that points at a deleted message leaves the
            // room out.
            ChatMessage lastMessage = getMessageById(room.getLastMsgId());
            if (lastMessage == null) {
                continue;
            }
            ChatListItemBean item = new ChatListItemBean();
            item.setChatroom(room);
            item.setLastMessage(lastMessage);
            chatList.add(item);
        }
    }

    /**
     * One entry per chat room or group, in the same order: its last message, or null when it has
     * none.
     */
    public ArrayList<Object> getLastMessages(ArrayList<?> chatList) {
        ArrayList<Object> lastMessages = new ArrayList<>();
        // An element that is neither ChatRoom nor GroupInfo, or has no last id, still adds null,
        // keeping positions aligned with chatList.
        for (Object room : chatList) {
            Object lastMessage = null;
            if (room instanceof ChatRoom && ((ChatRoom) room).getLastMsgId() > 0) {
                lastMessage = getMessageById(((ChatRoom) room).getLastMsgId());
            } else if (room instanceof GroupInfo && ((GroupInfo) room).getLastMsgId() > 0) {
                lastMessage = getGroupMessageById(((GroupInfo) room).getLastMsgId());
            }
            lastMessages.add(lastMessage);
        }
        return lastMessages;
    }

    /**
     * Recomputes the stored last message of a chat room or group from its newest shown message.
     * An empty room gets -1 for both id and time.
     */
    public void getLastMessage(android.os.Parcelable room) {
        // Despite the name this writes: it stores the room's newest shown message as its last
        // message. MESSAGE_ORDER places an own unacknowledged message (server time ≤ 0) by its
        // tr_time.
        if (room instanceof ChatRoom) {
            long chatRoomId = ((ChatRoom) room).getId();
            ArrayList<ChatMessage> last = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1",
                    args(chatRoomId), MESSAGE_ORDER + " DESC", "1");
            if (last.isEmpty()) {
                // No shown message left: both fields become -1, so getQuickChatRoomList skips the
                // room.
                updateChatRoomLastMessage(chatRoomId, -1L, -1L);
            } else {
                // orderTime applies the same server-or-tr rule as the ORDER BY, so the stored time
                // matches the message's sort position.
                updateChatRoomLastMessage(chatRoomId, last.get(0).getId(), orderTime(last.get(0)));
            }
        } else if (room instanceof GroupInfo) {
            long groupId = ((GroupInfo) room).getId();
            // The group query repeats MESSAGE_ORDER's rule inline with the group columns and
            // selects only id, server time and tr time.
            Cursor cursor = readDb().rawQuery("SELECT " + COMMON_ID + ", " + GROUP_MESSAGE_SERVER_TIME + ", " + GROUP_MESSAGE_TR_TIME
                    + " FROM " + GROUP_MESSAGE_TABLE_NAME + " WHERE " + GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW
                    + " = 1 ORDER BY (CASE WHEN " + GROUP_MESSAGE_SERVER_TIME + " > 0 THEN " + GROUP_MESSAGE_SERVER_TIME
                    + " ELSE " + GROUP_MESSAGE_TR_TIME + " END) DESC LIMIT 1", args(groupId));
            // Each row becomes {id, order time}; c.getLong(1) > 0 picks the server time, otherwise
            // the tr time.
            long[] last = readFirst(cursor, c -> new long[]{c.getLong(0), c.getLong(1) > 0 ? c.getLong(1) : c.getLong(2)});
            ContentValues values = new ContentValues();
            // Null means the group has no shown message, so -1 clears both fields as for chat
            // rooms.
            values.put(GROUP_INFO_LAST_MESSAGE_ID, last == null ? -1L : last[0]);
            values.put(GROUP_INFO_LAST_UPDATE_TIME, last == null ? -1L : last[1]);
            db().update(GROUP_INFO_TABLE_NAME, values, COMMON_ID + " = ?", args(groupId));
        }
    }

    /**
     * Unread messages (from others, read count 0, shown) of a chat room or group.
     */
    public int getUnreadMessageCount(android.os.Parcelable room) {
        if (room instanceof ChatRoom) {
            // Counts rows from others (owner ≠ mAccount) that are unread (read_count 0) and shown.
            return count(MESSAGE_TABLE_NAME, MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " != ? AND "
                    + MESSAGE_READ_COUNT + " = 0 AND " + MESSAGE_SHOW + " = 1", args(((ChatRoom) room).getId(), mAccount));
        } else if (room instanceof GroupInfo) {
            return count(GROUP_MESSAGE_TABLE_NAME, GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_OWNER + " != ? AND "
                    + GROUP_MESSAGE_READ_COUNT + " = 0 AND " + GROUP_MESSAGE_SHOW + " = 1", args(((GroupInfo) room).getId(), mAccount));
        }
        // Any other Parcelable counts as 0.
        return 0;
    }

    /**
     * Unread messages over all chat rooms and groups.
     */
    public int getTotalUnreadCount() {
        // Sum of the one-to-one and the group counts, each with the same three conditions.
        return count(MESSAGE_TABLE_NAME, MESSAGE_OWNER + " != ? AND " + MESSAGE_READ_COUNT + " = 0 AND "
                + MESSAGE_SHOW + " = 1", args(mAccount))
                + count(GROUP_MESSAGE_TABLE_NAME, GROUP_MESSAGE_OWNER + " != ? AND " + GROUP_MESSAGE_READ_COUNT + " = 0 AND "
                + GROUP_MESSAGE_SHOW + " = 1", args(mAccount));
    }

    /**
     * The newest message sent by this account: in the group, or in the chat room of the account
     * name. Null when there is none.
     */
    public Object getLastSelfMessage(GroupInfo groupInfo) {
        // Newest by row id, not by time; -1 as default marks that there is none.
        long id = queryLong("SELECT " + COMMON_ID + " FROM " + GROUP_MESSAGE_TABLE_NAME + " WHERE "
                + GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_OWNER + " = ? ORDER BY "
                + COMMON_ID + " DESC LIMIT 1", args(groupInfo.getId(), mAccount), -1);
        return id == -1 ? null : getGroupMessageById(id);
    }

    public Object getLastSelfMessage(String accountName) {
        // No room gives -1, which normally matches nothing, so null comes back.
        long chatRoomId = getChatRoomIdByAccountName(accountName);
        ArrayList<ChatMessage> last = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " = ?",
                args(chatRoomId, mAccount), COMMON_ID + " DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    // ---------------------------------------------------------------------------------------
    // message
    // ---------------------------------------------------------------------------------------

    /** Messages are ordered by server time; own messages not yet acknowledged by their tr_time. */
    private static final String MESSAGE_ORDER = "(CASE WHEN " + MESSAGE_SERVER_TIME + " > 0 THEN "
            + MESSAGE_SERVER_TIME + " ELSE " + MESSAGE_TR_TIME + " END)";

    /**
     * Java form of MESSAGE_ORDER for rows already loaded. Example: server 0 and tr 5,000 give
     * 5,000; server 7,000 gives 7,000.
     */
    private static long orderTime(ChatMessage message) {
        return message.getServerTime() > 0 ? message.getServerTime() : message.getTrTime();
    }

    /** Types whose send finishes at a status above the upload stages, with that final status. */
    private static final int[][] UNSENT_STATUS_BY_TYPE = {{2, 3}, {3, 2}, {8, 2}, {6, 4}};

    public ChatMessage getMessageById(long id) {
        // Null when no row has this id.
        ArrayList<ChatMessage> list = queryMessages(COMMON_ID + " = ?", args(id), null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public ChatMessage getMessage(long id) {
        // Same as getMessageById.
        return getMessageById(id);
    }

    public ChatMessage getMessageByGlobalId(long globalId) {
        // Oldest row with this global id.
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_GLOBAL_ID + " = ?", args(globalId), COMMON_ID, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * With includeHidden false only a shown message (show 1) is returned.
     */
    public ChatMessage getMessageByGlobalId(long globalId, boolean includeHidden) {
        // true delegates to the lookup without the show filter.
        if (includeHidden) {
            return getMessageByGlobalId(globalId);
        }
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_GLOBAL_ID + " = ? AND " + MESSAGE_SHOW + " = 1",
                args(globalId), COMMON_ID, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Saves an own message before it is encrypted: hash type 1, no key id, shown, status 0.
     */
    public long saveTextMessage(Long chatRoomId, int msgType, String owner, String msg, Long time, long trId,
                                String hashContentKey, int fromDevice, Long sendTime, String fromUuid,
                                long readToDeleteMillisecond) {
        // The boxed chatRoomId, time and sendTime are unboxed here, so they must be non-null.
        // Defaults: hash type 1, hash id -1 and updateChatRoom true.
        return saveTextMessage(chatRoomId, msgType, 1, -1L, owner, msg, time, trId, hashContentKey, fromDevice,
                true, sendTime, fromUuid, readToDeleteMillisecond);
    }

    /**
     * Fills the delivery fields: the due date from getRoomDueDate, show 1, status 0 and global id
     * -1; any type other than 1 gets server time -1 until the server's acknowledgement sets it.
     */
    public long saveTextMessage(long chatRoomId, int msgType, int hashType, long hashId, String owner, String msg,
                                long time, long trId, String hashContentKey, int fromDevice, boolean updateChatRoom,
                                long sendTime, String fromUuid, long readToDeleteMillisecond) {
        // A call record (type 1) never goes to the server: it is dated by its own time.
        return saveTextMessage(chatRoomId, msgType, hashType, hashId, owner, msg, time, trId, hashContentKey,
                fromDevice, updateChatRoom, sendTime, getRoomDueDate(chatRoomId, time), 1, 0,
                msgType == 1 ? time : -1L, -1L, fromUuid, readToDeleteMillisecond);
    }

    /**
     * Inserts a message row and returns its id (-1 on failure). With updateChatRoom the message
     * becomes the room's last message.
     */
    public long saveTextMessage(long chatRoomId, int msgType, int hashType, long hashId, String owner, String msg,
                                long time, long trId, String hashContentKey, int fromDevice, boolean updateChatRoom,
                                long sendTime, long duedate, int show, int status, long serverTime, long globalId,
                                String fromUuid, long readToDeleteMillisecond) {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_CHAT_ROOM_ID, chatRoomId);
        values.put(MESSAGE_TYPE, msgType);
        values.put(MESSAGE_HASH_TYPE, hashType);
        values.put(MESSAGE_HASH_ID, hashId);
        // Null owner and text are stored as empty strings, so comparisons on these columns never
        // meet NULL.
        values.put(MESSAGE_OWNER, owner == null ? "" : owner);
        values.put(MESSAGE_MSG, msg == null ? "" : msg);
        values.put(MESSAGE_TIME, time);
        values.put(MESSAGE_TR_ID, trId);
        values.put(MESSAGE_HASH_CONTENT_KEY, hashContentKey);
        values.put(MESSAGE_FROM, fromDevice);
        values.put(MESSAGE_SEND_TIME, sendTime);
        // tr_time starts equal to the send time; updateMessageTrTimeById can change it later.
        values.put(MESSAGE_TR_TIME, sendTime);
        values.put(MESSAGE_DUEDATE, duedate);
        values.put(MESSAGE_SHOW, show);
        values.put(MESSAGE_STATUS, status);
        values.put(MESSAGE_SERVER_TIME, serverTime);
        values.put(MESSAGE_GLOBAL_ID, globalId);
        values.put(MESSAGE_FROM_UUID, fromUuid);
        values.put(MESSAGE_READ_TO_DELETE_MILLISEC, readToDeleteMillisecond);
        // -1 on failure, in which case the index and room updates below are skipped.
        long id = db().insert(MESSAGE_TABLE_NAME, null, values);
        // Only a shown plain text message (type 0) that is decoded (hash type other than 4) with a
        // non-negative status is indexed; hidden, media and undecoded rows are not, and
        // storeDecodedMessage indexes a text row once it decodes.
        if (id != -1 && show == 1 && msgType == 0 && hashType != 4 && status >= 0) {
            // Group id -1 marks a one-to-one index row; ONE_TO_ONE_SEARCH_ROW selects on it.
            saveSearchMessage(id, chatRoomId, -1, msg, duedate, serverTime, sendTime);
        }
        if (id != -1 && updateChatRoom) {
            // Moves the room's pointer unconditionally, dating it by the server time when known,
            // else by the send time.
            updateChatRoomLastMessage(chatRoomId, id, serverTime > 0 ? serverTime : sendTime);
        }
        return id;
    }

    /**
     * Due date of a new message in the room: time plus the contact's auto-delete period, or the
     * account's period when the contact has none. -1 when neither is set.
     */
    private long getRoomDueDate(long chatRoomId, long time) {
        // Inner join from room to contact: no room or no contact leaves queryLong at its default
        // 0.
        long period = queryLong("SELECT " + CONTACT_TABLE_NAME + "." + CONTACT_DELETE_MILLISEC + " FROM "
                + CHATROOM_TABLE_NAME + " INNER JOIN " + CONTACT_TABLE_NAME + " ON " + CHATROOM_TABLE_NAME + "."
                + CHATROOM_CONTACT_ID + " = " + CONTACT_TABLE_NAME + "." + COMMON_ID + " WHERE "
                + CHATROOM_TABLE_NAME + "." + COMMON_ID + " = ?", args(chatRoomId), 0);
        // A period of 0 or below falls back to the account-wide setting.
        if (period <= 0) {
            period = com.cymevia.securecomm.ui.util.PreferenceUtil.getInstance().getMsgDeleteMillisecond(mAccount);
        }
        // Example: time 1,000,000 with period 86,400,000 gives 87,400,000; with no period the
        // result is -1, meaning no due date.
        return period > 0 ? time + period : -1L;
    }

    /**
     * Saves a call record. Returns -1 without saving when the call key was already stored.
     */
    public long saveCallMessage(long chatRoomId, int msgType, int hashType, long hashId, String owner, String msg,
                                long time, long trId, String callKey, int fromDevice, boolean updateChatRoom,
                                long sendTime, String fromUuid, long readToDeleteMillisecond) {
        // A stored call key means this call record was saved earlier, so nothing is written.
        if (checkCallKeyExists(callKey)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // The key is registered before the message is saved, and is passed on as the message's
        // hash content key.
        values.put(RTC_CALL_KEY, callKey);
        values.put(RTC_CALL_SAVE_TIME, System.currentTimeMillis());
        db().insert(RTC_CALL_TABLE_NAME, null, values);
        return saveTextMessage(chatRoomId, msgType, hashType, hashId, owner, msg, time, trId, callKey, fromDevice,
                updateChatRoom, sendTime, fromUuid, readToDeleteMillisecond);
    }

    public boolean checkCallKeyExists(String callKey) {
        // Counts rtc_call rows with this key.
        return count(RTC_CALL_TABLE_NAME, RTC_CALL_KEY + " = ?", args(callKey)) > 0;
    }

    /** The search index's row of a one-to-one message (group -1), by the message's id. */
    private static final String ONE_TO_ONE_SEARCH_ROW = SEARCH_MESSAGE_GROUP_ID + " = -1 AND " + SEARCH_MESSAGE_MSG_ID + " = ?";

    /**
     * The message row changes first, then its index text.
     */
    public void updateMessageById(long id, String msg) {
        updateMessageColumn(id, MESSAGE_MSG, msg);
        try {
            ContentValues search = new ContentValues();
            // The index holds the text that MsgContentBean extracts; if extraction throws, only
            // the index keeps its old text, because the message row is already updated.
            search.put(SEARCH_MESSAGE_MSG, new MsgContentBean(msg, 0, 0).getMsg());
            db().update(SEARCH_MESSAGE_TABLE_NAME, search, ONE_TO_ONE_SEARCH_ROW, args(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole batch runs in one transaction, so all rows change or none do. The search index is
     * not touched here, unlike updateMessageById.
     */
    public void updateMessagesById(HashMap<Long, String> messages) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (Map.Entry<Long, String> entry : messages.entrySet()) {
                ContentValues values = new ContentValues();
                values.put(MESSAGE_MSG, entry.getValue());
                database.update(MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(entry.getKey()));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateMessageStatusById(long id, int status) {
        updateMessageColumn(id, MESSAGE_STATUS, status);
    }

    /**
     * Raises the status only; a row already at this status or beyond keeps its status.
     */
    public void updateMessageStatusIfNewer(long id, int status) {
        // Example: stored 2 and new 1 leave 2; stored 1 and new 3 give 3.
        ContentValues values = new ContentValues();
        values.put(MESSAGE_STATUS, status);
        db().update(MESSAGE_TABLE_NAME, values, COMMON_ID + " = ? AND " + MESSAGE_STATUS + " < ?", args(id, status));
    }

    public void updateMessagePlayStatusById(long id, int playStatus) {
        updateMessageColumn(id, MESSAGE_PLAY_STATUS, playStatus);
    }

    public void updateMessageNoteType(long id, int noteType) {
        updateMessageColumn(id, MESSAGE_NOTE_TYPE, noteType);
    }

    public void updateMessageShow(long id, int show) {
        updateMessageColumn(id, MESSAGE_SHOW, show);
    }

    public void updateMessageEditById(boolean edit, long id) {
        // The Boolean goes through putValue and is stored as 1 or 0.
        updateMessageColumn(id, MESSAGE_EDIT, edit);
    }

    public void updateMessageTrTimeById(long id, long trTime) {
        updateMessageColumn(id, MESSAGE_TR_TIME, trTime);
    }

    public void updateMessageGlobalIdAndServerTimeById(long id, long globalId, long serverTime) {
        // Both values arrive with the server's acknowledgement and are written together.
        ContentValues values = new ContentValues();
        values.put(MESSAGE_GLOBAL_ID, globalId);
        values.put(MESSAGE_SERVER_TIME, serverTime);
        db().update(MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void updateNeedCheckedKeywords(ArrayList<Long> ids) {
        // An empty list returns early, so no empty IN list is built.
        if (ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MESSAGE_NEED_CHECKED_KEYWORD, 0);
        db().update(MESSAGE_TABLE_NAME, values, COMMON_ID + " IN (" + placeholders(ids.size()) + ")", listArgs(ids));
    }

    /**
     * Sets the burn time of a read-to-delete message sent to a bot: read at its server time.
     */
    public void updateBotBurnTime(ChatMessage message) {
        // The server time is taken as the read time. Example: server time 10,000 with
        // read-to-delete 5,000 gives burn time 15,000.
        long burnTime = message.getServerTime() + message.getRead_to_delete_millisecond();
        updateMessageColumn(message.getId(), MESSAGE_BURN_TIME, burnTime);
    }

    /**
     * Starts the burn clock of read-to-delete messages owned by owner in the room of roomAccount
     * that were sent up to readTime. Returns true when any row changed.
     */
    public boolean updateBurnTime(String owner, String roomAccount, long readTime) {
        long chatRoomId = getChatRoomIdByAccountName(roomAccount);
        // No room, nothing to update.
        if (chatRoomId == -1) {
            return false;
        }
        SQLiteDatabase database = db();
        // SQL adds readTime to each row's own period: burn_time = readTime +
        // read_to_delete_millisec. Rows already counting down (burn_time > 0), without a period,
        // or not acknowledged are skipped. Example: readTime 20,000 with period 5,000 gives
        // 25,000.
        database.execSQL("UPDATE " + MESSAGE_TABLE_NAME + " SET " + MESSAGE_BURN_TIME + " = ? + "
                        + MESSAGE_READ_TO_DELETE_MILLISEC + " WHERE " + MESSAGE_CHAT_ROOM_ID + " = ? AND "
                        + MESSAGE_OWNER + " = ? AND " + MESSAGE_READ_TO_DELETE_MILLISEC + " > 0 AND "
                        + MESSAGE_BURN_TIME + " <= 0 AND " + MESSAGE_SERVER_TIME + " > 0 AND " + MESSAGE_SERVER_TIME + " <= ?",
                new Object[]{readTime, chatRoomId, owner, readTime});
        // execSQL returns no row count, so changes() is asked on the same handle right after the
        // UPDATE.
        return changes(database) > 0;
    }

    /**
     * SQLite's changes() reports the rows changed by the connection's latest INSERT, UPDATE or
     * DELETE, so it has to run right after that statement with no other write in between. Errors
     * give 0.
     */
    private long changes(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT changes()", null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * The peer read this account's messages up to serverTime.
     */
    public void updateMessageRead(String targetAccount, long serverTime) {
        // No room gives -1, which matches no message.
        long chatRoomId = getChatRoomIdByAccountName(targetAccount);
        ContentValues values = new ContentValues();
        values.put(MESSAGE_READ_COUNT, 1);
        // Marks own acknowledged messages up to serverTime as read by the peer; rows already read
        // are left as they are.
        db().update(MESSAGE_TABLE_NAME, values, MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " = ? AND "
                        + MESSAGE_READ_COUNT + " = 0 AND " + MESSAGE_SERVER_TIME + " > 0 AND " + MESSAGE_SERVER_TIME + " <= ?",
                args(chatRoomId, mAccount, serverTime));
    }

    /**
     * This account read the peer's messages up to readTime. Read-to-delete messages are marked
     * only by a local read (isLocalRead), which also starts their burn time; a read synced from
     * another device leaves them unread. Returns true when any row changed.
     */
    public boolean updateSelfMessageRead(String targetAccount, long readTime, boolean isLocalRead) {
        long chatRoomId = getChatRoomIdByAccountName(targetAccount);
        // No room, nothing changes.
        if (chatRoomId == -1) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MESSAGE_READ_COUNT, 1);
        String where = MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " != ? AND " + MESSAGE_READ_COUNT
                + " = 0 AND " + MESSAGE_SERVER_TIME + " <= ?"
                + (isLocalRead ? "" : " AND " + MESSAGE_READ_TO_DELETE_MILLISEC + " <= 0");
        // True when at least one row was marked.
        return db().update(MESSAGE_TABLE_NAME, values, where, args(chatRoomId, mAccount, readTime)) > 0;
    }

    public void setSelfMessageRead(long id) {
        updateMessageColumn(id, MESSAGE_READ_COUNT, 1);
    }

    /**
     * Clears list and fills it with up to count shown messages of the contact's room, skipping the
     * newest offset ones, oldest first. Returns the index of the first unread message from the
     * peer in the list, or -1.
     */
    public int getMessages(Contact contact, int offset, int count, List<ChatMessage> messages) {
        // Cleared before anything else, so the list ends up empty when the contact has no room.
        messages.clear();
        long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName());
        if (chatRoomId == -1) {
            return -1;
        }
        // Sorted newest first so LIMIT "offset,count" counts the page back from the newest, with
        // the id breaking ties. Example: offset 20 and count 20 pick the 21st to 40th newest
        // messages.
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1",
                args(chatRoomId), MESSAGE_ORDER + " DESC, " + COMMON_ID + " DESC", offset + "," + count);
        // Reversed to oldest first for display.
        Collections.reverse(list);
        messages.addAll(list);
        for (int i = 0; i < messages.size(); i++) {
            // The returned index is a position in messages, not a row id.
            if (messages.get(i).getReadCount() == 0 && !mAccount.equals(messages.get(i).getOwner())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds up to count of the room's newest shown messages, oldest first.
     */
    public void getMessagesByChatroomId(long chatRoomId, int count, ArrayList<ChatMessage> messages) {
        // Same newest-first-then-reverse pattern without an offset; the result is appended.
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1",
                args(chatRoomId), MESSAGE_ORDER + " DESC, " + COMMON_ID + " DESC", String.valueOf(count));
        Collections.reverse(list);
        messages.addAll(list);
    }

    /**
     * Own shown messages of the room that the server has not acknowledged yet, oldest first.
     */
    public void getFailedMessages(long chatRoomId, ArrayList<ChatMessage> messages) {
        // server_time ≤ 0 means unacknowledged; ordering by tr_time and id keeps the order in
        // which they were sent.
        messages.addAll(queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " = ? AND "
                        + MESSAGE_SHOW + " = 1 AND " + MESSAGE_SERVER_TIME + " <= 0", args(chatRoomId, mAccount),
                MESSAGE_TR_TIME + ", " + COMMON_ID, null));
    }

    /**
     * Appends up to limit shown messages newer than (serverTime, trTime), oldest first, and
     * returns how many were appended.
     */
    public int getNewerMessagesByServerTime(long chatRoomId, long serverTime, long trTime, int limit, ArrayList<ChatMessage> messages) {
        // Keyset paging on the pair (server_time, tr_time), taking only strictly greater pairs.
        // Example: from (5,000, 4,990), a row at (5,000, 4,995) is newer, while another row with
        // exactly that pair is not returned.
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1 AND ("
                        + MESSAGE_SERVER_TIME + " > ? OR (" + MESSAGE_SERVER_TIME + " = ? AND " + MESSAGE_TR_TIME + " > ?))",
                args(chatRoomId, serverTime, serverTime, trTime),
                MESSAGE_SERVER_TIME + ", " + MESSAGE_TR_TIME + ", " + COMMON_ID, String.valueOf(limit));
        messages.addAll(list);
        // The count lets callers tell a short last page from a full one.
        return list.size();
    }

    /**
     * Up to limit acknowledged shown messages older than (serverTime, trTime), oldest first.
     */
    public ArrayList<ChatMessage> getOlderMessagesByServerTime(Long chatRoomId, long serverTime, long trTime, int limit) {
        // Mirror of the newer query, also requiring server time > 0; sorted descending to take the
        // nearest rows, then reversed.
        ArrayList<ChatMessage> list = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1 AND "
                        + MESSAGE_SERVER_TIME + " > 0 AND (" + MESSAGE_SERVER_TIME + " < ? OR (" + MESSAGE_SERVER_TIME
                        + " = ? AND " + MESSAGE_TR_TIME + " < ?))",
                args(chatRoomId, serverTime, serverTime, trTime),
                MESSAGE_SERVER_TIME + " DESC, " + MESSAGE_TR_TIME + " DESC, " + COMMON_ID + " DESC", String.valueOf(limit));
        Collections.reverse(list);
        return list;
    }

    /**
     * One shown message per local day of the room (the first of that day), carrying its day as
     * the date column.
     */
    public ArrayList<ChatMessage> getMessageByChatRoomIdForCalendar(Long chatRoomId) {
        // Server time is divided by 1000 because 'unixepoch' expects seconds, and 'localtime' puts
        // the day boundary in the device's time zone. Example: 86,400,000 ms is 1970-01-02 in UTC.
        String sql = "SELECT *, strftime('%Y-%m-%d', " + MESSAGE_SERVER_TIME + " / 1000, 'unixepoch', 'localtime') AS "
                + MESSAGE_DATE + " FROM " + MESSAGE_TABLE_NAME + " WHERE " + MESSAGE_CHAT_ROOM_ID + " = ? AND "
                + MESSAGE_SHOW + " = 1 AND " + MESSAGE_SERVER_TIME + " > 0 GROUP BY " + MESSAGE_DATE
                + " HAVING " + MESSAGE_SERVER_TIME + " = MIN(" + MESSAGE_SERVER_TIME + ") ORDER BY " + MESSAGE_SERVER_TIME;
        return readList(readDb().rawQuery(sql, args(chatRoomId)), this::cursorToChatMessage);
    }

    /**
     * Shown messages of the contact's room in the day starting at startTime, oldest first.
     */
    public ArrayList<ChatMessage> getSummaryChatMessages(Contact contact, long startTime) {
        // No room gives -1 and an empty list.
        long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName());
        // End of the day, excluded by the < bound.
        long endTime = startTime + 24L * 60 * 60 * 1000;
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1 AND " + MESSAGE_SERVER_TIME
                + " >= ? AND " + MESSAGE_SERVER_TIME + " < ?", args(chatRoomId, startTime, endTime), MESSAGE_SERVER_TIME, null);
    }

    /**
     * Pinned messages (note type 1, shown) of the room, oldest first.
     */
    public void getPinMessagesList(long chatRoomId, ArrayList<BaseMessageBean> pinMessages) {
        // Note type 1 marks a pinned message; MESSAGE_ORDER sorts them by server time, or tr time
        // when unacknowledged.
        pinMessages.addAll(queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_NOTE_TYPE + " = 1 AND "
                + MESSAGE_SHOW + " = 1", args(chatRoomId), MESSAGE_ORDER, null));
    }

    /**
     * Voice messages (type 3) from the peer with the given status that follow the current one,
     * oldest first.
     */
    public ArrayList<ChatMessage> getVoiceMessageToPlay(Contact contact, int status, ChatMessage current) {
        // Only rows whose server time comes after the current message, with exactly the given
        // status.
        long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName());
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_TYPE + " = 3 AND " + MESSAGE_OWNER + " != ? AND "
                        + MESSAGE_STATUS + " = ? AND " + MESSAGE_SHOW + " = 1 AND " + MESSAGE_SERVER_TIME + " > ?",
                args(chatRoomId, mAccount, status, current.getServerTime()), MESSAGE_SERVER_TIME, null);
    }

    public ArrayList<ChatMessage> getImageMessages(long chatRoomId) {
        // Type 2 rows, sorted by MESSAGE_ORDER.
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_TYPE + " = 2 AND " + MESSAGE_SHOW + " = 1",
                args(chatRoomId), MESSAGE_ORDER, null);
    }

    /**
     * Images and videos of the room older than the given message id, newest first.
     */
    public ArrayList<ChatMessage> getMessagesChatGalleryMedia(long chatRoomId, long earliestMsgId) {
        // Types 2 and 6; paging here is by row id rather than by time.
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_TYPE + " IN (2, 6) AND " + MESSAGE_SHOW
                + " = 1 AND " + COMMON_ID + " < ?", args(chatRoomId, earliestMsgId), COMMON_ID + " DESC", null);
    }

    public ArrayList<ChatMessage> getMessagesChatGalleryMedia(int count, long chatRoomId, long beforeServerTime) {
        // Types 2 and 6.
        return getGalleryMessages("2, 6", count, chatRoomId, beforeServerTime);
    }

    public ArrayList<ChatMessage> getMessagesChatGalleryFile(int count, long chatRoomId, long beforeServerTime) {
        // Type 8 only.
        return getGalleryMessages("8", count, chatRoomId, beforeServerTime);
    }

    public ArrayList<ChatMessage> getMessagesChatGalleryAll(int count, long chatRoomId, long beforeServerTime) {
        // Types 2, 6 and 8.
        return getGalleryMessages("2, 6, 8", count, chatRoomId, beforeServerTime);
    }

    /**
     * Up to count shown messages of the listed types sent before beforeServerTime (no bound when
     * it is 0 or less), newest first, each with its owner's account name as owner name (the
     * gallery's cards tell one's own by it).
     */
    private ArrayList<ChatMessage> getGalleryMessages(String types, int count, long chatRoomId, long beforeServerTime) {
        // types is spliced into the SQL text, so only the constant lists of the three callers
        // above reach it.
        String where = MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_TYPE + " IN (" + types + ") AND " + MESSAGE_SHOW + " = 1";
        String[] whereArgs = args(chatRoomId);
        // A bound of 0 or below loads the first page from the newest message.
        if (beforeServerTime > 0) {
            where += " AND " + MESSAGE_SERVER_TIME + " < ?";
            whereArgs = args(chatRoomId, beforeServerTime);
        }
        ArrayList<ChatMessage> messages = queryMessages(where, whereArgs, MESSAGE_SERVER_TIME + " DESC", String.valueOf(count));
        for (ChatMessage message : messages) {
            message.setOwnerName(message.getOwner());
        }
        return messages;
    }

    /**
     * Shown text messages (type 0) of the room sent by targetAccount whose content contains key,
     * newest first. selfAccount is the account whose database this is.
     */
    public ArrayList<ChatMessage> getChatTextMessagesByAccount(Long chatRoomId, String targetAccount, String selfAccount, String key) {
        // key is wrapped in % for a substring match, and a null key matches every text; SQLite's
        // LIKE ignores case for ASCII letters, and % or _ inside key act as wildcards. The match
        // runs on the stored message text.
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_TYPE + " = 0 AND " + MESSAGE_SHOW + " = 1 AND "
                        + MESSAGE_OWNER + " = ? AND " + MESSAGE_MSG + " LIKE ?",
                args(chatRoomId, targetAccount, "%" + (key == null ? "" : key) + "%"), MESSAGE_SERVER_TIME + " DESC", null);
    }

    // ---------------------------------------------------------------------------------------
    // message deletion, expiry, unsent / unfinished / undecoded messages
    // ---------------------------------------------------------------------------------------

    public void deleteMessage(long id) {
        // The search row goes together with the message; forceDeleteMessage below removes only the
        // message row.
        db().delete(MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(id));
        db().delete(SEARCH_MESSAGE_TABLE_NAME, ONE_TO_ONE_SEARCH_ROW, args(id));
    }

    public void forceDeleteMessage(long id) {
        // Any search_message row of the message is left in place.
        db().delete(MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    /**
     * All messages and their search rows go in one transaction.
     */
    public void deleteMessage(ArrayList<ChatMessage> messages) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (ChatMessage message : messages) {
                database.delete(MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(message.getId()));
                database.delete(SEARCH_MESSAGE_TABLE_NAME, ONE_TO_ONE_SEARCH_ROW, args(message.getId()));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the messages locally. With type 1 (deleted for everyone) their global ids are also
     * recorded in the deleted-message table, marked deleted.
     */
    public void deleteMessage(ArrayList<ChatMessage> messages, int type) {
        // Local delete first, then the record of the global ids.
        deleteMessage(messages);
        if (type == 1) {
            for (ChatMessage message : messages) {
                // A message never acknowledged (global id ≤ 0) has nothing to record;
                // isSyncDeletedMessage reads these rows.
                if (message.getGlobalId() > 0) {
                    db().execSQL("INSERT OR REPLACE INTO " + DELETED_MESSAGE_TABLE_NAME + " (" + DELETED_MESSAGE_GLOBAL_ID
                                    + ", " + DELETED_MESSAGE_SERVER_TIME + ", " + DELETED_MESSAGE_IS_DELETED + ") VALUES (?, ?, 1)",
                            new Object[]{message.getGlobalId(), message.getServerTime()});
                }
            }
        }
    }

    public void deleteMessagesByChatRoomId(Long chatRoomId) {
        // Only message rows: search rows and the room's last message are not touched;
        // deleteChatRoomMessage also clears the last message.
        db().delete(MESSAGE_TABLE_NAME, MESSAGE_CHAT_ROOM_ID + " = ?", args(chatRoomId));
    }

    /**
     * Empties the rooms and clears their last message.
     */
    public void deleteChatRoomMessage(ArrayList<ChatRoom> chatRooms) {
        for (ChatRoom chatRoom : chatRooms) {
            deleteMessagesByChatRoomId(chatRoom.getId());
            updateChatRoomLastMessage(chatRoom.getId(), -1L, -1L);
        }
    }

    public void deleteChatRoomMessageBeforePeriod(ChatRoom chatRoom, long time) {
        // Inclusive bound; unacknowledged messages (server time ≤ 0) match as well, since they are
        // ≤ time.
        db().delete(MESSAGE_TABLE_NAME, MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SERVER_TIME + " <= ?",
                args(chatRoom.getId(), time));
        // Recomputes the room's last message from what is left.
        getLastMessage(chatRoom);
    }

    /**
     * Removes every personal and group message and clears the rooms' last messages.
     */
    public void deleteChatData() {
        db().delete(MESSAGE_TABLE_NAME, null, null);
        db().delete(GROUP_MESSAGE_TABLE_NAME, null, null);
        // The search and link tables are emptied too, since their rows refer to messages.
        db().delete(SEARCH_MESSAGE_TABLE_NAME, null, null);
        db().delete(LINK_MESSAGE_TABLE_NAME, null, null);
        ContentValues roomValues = new ContentValues();
        // Only the last message id is reset; last_update_time stays, so the list order does not
        // change.
        roomValues.put(CHATROOM_LAST_MESSAGE_ID, -1L);
        db().update(CHATROOM_TABLE_NAME, roomValues, null, null);
        ContentValues groupValues = new ContentValues();
        groupValues.put(GROUP_INFO_LAST_MESSAGE_ID, -1L);
        db().update(GROUP_INFO_TABLE_NAME, groupValues, null, null);
    }

    /**
     * Removes personal and group messages with a server time up to time, then recomputes the last
     * message of every room and group.
     */
    public void deleteChatDataBeforePeriod(long time) {
        // Inclusive bounds on both tables; search rows of the deleted messages are not removed
        // here.
        db().delete(MESSAGE_TABLE_NAME, MESSAGE_SERVER_TIME + " <= ?", args(time));
        db().delete(GROUP_MESSAGE_TABLE_NAME, GROUP_MESSAGE_SERVER_TIME + " <= ?", args(time));
        // One recompute per room.
        for (ChatRoom chatRoom : getChatRoomList()) {
            getLastMessage(chatRoom);
        }
        // Groups are reloaded by id; one removed in the meantime is skipped.
        Cursor cursor = readDb().rawQuery("SELECT " + COMMON_ID + " FROM " + GROUP_INFO_TABLE_NAME, null);
        for (Long groupId : readList(cursor, c -> c.getLong(0))) {
            GroupInfo groupInfo = getGroupInfoById(groupId);
            if (groupInfo != null) {
                getLastMessage(groupInfo);
            }
        }
    }

    /**
     * Messages whose due date or burn time has passed at currentTime.
     */
    public ArrayList<ChatMessage> getExpiredMessages(long currentTime) {
        // Inclusive bounds (≤ currentTime); rows whose due date and burn time are 0 or negative
        // never match.
        return queryMessages("(" + MESSAGE_DUEDATE + " > 0 AND " + MESSAGE_DUEDATE + " <= ?) OR ("
                + MESSAGE_BURN_TIME + " > 0 AND " + MESSAGE_BURN_TIME + " <= ?)", args(currentTime, currentTime), COMMON_ID, null);
    }

    /**
     * Purges messages that expired before startTime without returning them; those expired between
     * startTime and currentTime are left for getExpiredMessages.
     */
    public void deleteExpiredMessages(long currentTime, long startTime) {
        // Example: startTime 1,000 and currentTime 5,000 give bound 1,000, so a due date of 999 is
        // purged silently while 1,000 to 5,000 stay for getExpiredMessages. A currentTime earlier
        // than startTime becomes the bound. The bounds here are strict (<).
        long bound = Math.min(currentTime, startTime);
        db().delete(MESSAGE_TABLE_NAME, "(" + MESSAGE_DUEDATE + " > 0 AND " + MESSAGE_DUEDATE + " < ?) OR ("
                + MESSAGE_BURN_TIME + " > 0 AND " + MESSAGE_BURN_TIME + " < ?)", args(bound, bound));
    }

    /**
     * Gives the room's messages the due date time + period (no due date when period is 0 or less).
     */
    public void updateMessageDuedateWithChatroomId(long period, Long chatRoomId) {
        // The CASE lets one period decide for the whole room: period 86,400,000 sets each due date
        // to time + 86,400,000, and a period of 0 or below sets -1 on every message. Bind order:
        // period, period, room id.
        db().execSQL("UPDATE " + MESSAGE_TABLE_NAME + " SET " + MESSAGE_DUEDATE + " = (CASE WHEN ? > 0 THEN "
                        + MESSAGE_TIME + " + ? ELSE -1 END) WHERE " + MESSAGE_CHAT_ROOM_ID + " = ?",
                new Object[]{period, period, chatRoomId});
    }

    /**
     * Like updateMessageDuedateWithChatroomId for every room except the listed ones.
     */
    public void updateMessageDuedateWithExceptList(long period, ArrayList<Long> exceptChatRoomIds) {
        // Bind order follows the SQL: the two periods of the CASE, then the excepted room ids.
        ArrayList<Object> bindArgs = new ArrayList<>();
        bindArgs.add(period);
        bindArgs.add(period);
        String where = "";
        // A null or empty list updates every room.
        if (exceptChatRoomIds != null && !exceptChatRoomIds.isEmpty()) {
            where = " WHERE " + MESSAGE_CHAT_ROOM_ID + " NOT IN (" + placeholders(exceptChatRoomIds.size()) + ")";
            // The room ids are appended after the two periods, matching the order of their ?.
            bindArgs.addAll(exceptChatRoomIds);
        }
        db().execSQL("UPDATE " + MESSAGE_TABLE_NAME + " SET " + MESSAGE_DUEDATE + " = (CASE WHEN ? > 0 THEN "
                + MESSAGE_TIME + " + ? ELSE -1 END)" + where, bindArgs.toArray());
    }

    /**
     * Own messages of the given selection, grouped by the account name of their room.
     */
    private HashMap<String, ArrayList<ChatMessage>> getOwnMessagesByAccount(String selection, String[] selectionArgs) {
        // Joins message → chatroom → contact to label each row with the peer's account name
        // (room_account); messages whose room or contact row is missing drop out of the inner
        // joins. Rows come in id order, so each list keeps insertion order.
        HashMap<String, ArrayList<ChatMessage>> result = new HashMap<>();
        String sql = "SELECT " + MESSAGE_TABLE_NAME + ".*, " + CONTACT_TABLE_NAME + "." + CONTACT_ACCOUNT_NAME
                + " AS room_account FROM " + MESSAGE_TABLE_NAME + " INNER JOIN " + CHATROOM_TABLE_NAME + " ON "
                + MESSAGE_TABLE_NAME + "." + MESSAGE_CHAT_ROOM_ID + " = " + CHATROOM_TABLE_NAME + "." + COMMON_ID
                + " INNER JOIN " + CONTACT_TABLE_NAME + " ON " + CHATROOM_TABLE_NAME + "." + CHATROOM_CONTACT_ID
                + " = " + CONTACT_TABLE_NAME + "." + COMMON_ID + " WHERE " + selection
                + " ORDER BY " + MESSAGE_TABLE_NAME + "." + COMMON_ID;
        Cursor cursor = readDb().rawQuery(sql, selectionArgs);
        // Each row yields a pair, the alias and the message; Object[] carries both because
        // readList maps one row to one value.
        for (Object[] row : readList(cursor, c -> new Object[]{getString(c, "room_account"), cursorToChatMessage(c)})) {
            String accountName = (String) row[0];
            // The first message for an account name creates its list.
            if (!result.containsKey(accountName)) {
                result.put(accountName, new ArrayList<>());
            }
            result.get(accountName).add((ChatMessage) row[1]);
        }
        return result;
    }

    /**
     * Shared WHERE prefix ending in AND: own rows, without a global id, not undecoded. Its only ?
     * is the owner, so mAccount must be the first bind value.
     */
    private static final String OWN_UNSENT = MESSAGE_TABLE_NAME + "." + MESSAGE_OWNER + " = ? AND "
            + MESSAGE_TABLE_NAME + "." + MESSAGE_GLOBAL_ID + " <= 0 AND " + MESSAGE_TABLE_NAME + "." + MESSAGE_HASH_TYPE
            + " != " + HASH_TYPE_DECODE_FAIL + " AND ";

    /**
     * Own text-like messages still at status 0 (not sent), by room account name.
     */
    public HashMap<String, ArrayList<ChatMessage>> getUnsentMessage() {
        // Text-like types still at status 0.
        return getOwnMessagesByAccount(OWN_UNSENT + MESSAGE_TABLE_NAME + "." + MESSAGE_TYPE
                + " IN (0, 7, 30, 33, 34, 200, 700, 701, 702, 906) AND " + MESSAGE_TABLE_NAME + "." + MESSAGE_STATUS
                + " = 0", args(mAccount));
    }

    public HashMap<String, ArrayList<ChatMessage>> getUnsentImageMessage() {
        return getUnsentMessageOfType(2);
    }

    public HashMap<String, ArrayList<ChatMessage>> getUnsentAudioMessage() {
        return getUnsentMessageOfType(3);
    }

    public HashMap<String, ArrayList<ChatMessage>> getUnsentFileMessage() {
        return getUnsentMessageOfType(8);
    }

    public HashMap<String, ArrayList<ChatMessage>> getUnsentVideoMessage() {
        return getUnsentMessageOfType(6);
    }

    /**
     * Own messages of a media type whose status is still below the type's sent status (image 3,
     * audio and file 2, video 4), by room account name.
     */
    private HashMap<String, ArrayList<ChatMessage>> getUnsentMessageOfType(int msgType) {
        // The default 1 is the sent status for a type missing from the table; the loop picks the
        // type's entry. Example: type 6 finds {6, 4}, so statuses below 4 count as unsent.
        int sentStatus = 1;
        for (int[] typeStatus : UNSENT_STATUS_BY_TYPE) {
            if (typeStatus[0] == msgType) {
                sentStatus = typeStatus[1];
            }
        }
        // Bind order: owner (for OWN_UNSENT), type, sent status.
        return getOwnMessagesByAccount(OWN_UNSENT + MESSAGE_TABLE_NAME + "." + MESSAGE_TYPE + " = ? AND "
                + MESSAGE_TABLE_NAME + "." + MESSAGE_STATUS + " < ?", args(mAccount, msgType, sentStatus));
    }

    /**
     * Own messages of the contact's room not yet handed to the server (status 0, no global id).
     */
    public ArrayList<ChatMessage> getUnSendToServerMessages(String accountName) {
        // No room gives -1 and an empty list.
        long chatRoomId = getChatRoomIdByAccountName(accountName);
        return queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_OWNER + " = ? AND " + MESSAGE_STATUS
                + " = 0 AND " + MESSAGE_GLOBAL_ID + " <= 0", args(chatRoomId, mAccount), COMMON_ID, null);
    }

    /**
     * Received messages still hidden because their extra data (contact card, thumbnail, voice,
     * gif) has not been fetched yet.
     */
    public ArrayList<ChatMessage> getUnfinishedMessages() {
        // Hidden received rows of types 2, 3, 6, 7 and 34, excluding those still undecoded (hash
        // type 4), in id order.
        return queryMessages(MESSAGE_OWNER + " != ? AND " + MESSAGE_SHOW + " = 0 AND " + MESSAGE_HASH_TYPE + " != ? AND "
                + MESSAGE_TYPE + " IN (2, 3, 6, 7, 34)", args(mAccount, HASH_TYPE_DECODE_FAIL), COMMON_ID, null);
    }

    /**
     * Messages stored still encrypted because their key was missing, by sender.
     */
    public Map<String, ArrayList<ChatMessage>> getDecodeFailMessages() {
        // Groups the undecoded rows by their owner.
        HashMap<String, ArrayList<ChatMessage>> result = new HashMap<>();
        for (ChatMessage message : queryMessages(MESSAGE_HASH_TYPE + " = ?", args(HASH_TYPE_DECODE_FAIL), COMMON_ID, null)) {
            if (!result.containsKey(message.getOwner())) {
                result.put(message.getOwner(), new ArrayList<>());
            }
            result.get(message.getOwner()).add(message);
        }
        return result;
    }

    /**
     * Decodes the stored undecoded messages of key id keyId with the contact key. Each message
     * that decodes gets its plain content, hash type 1 and show 1; those this call stored are returned (one
     * decoded meanwhile by another call is left out).
     */
    public ArrayList<ChatMessage> decodeDecodeFailMessage(long keyId, String key) {
        ArrayList<ChatMessage> decoded = new ArrayList<>();
        // Every undecoded row stored under this key id, oldest first.
        for (ChatMessage message : queryMessages(MESSAGE_HASH_TYPE + " = ? AND " + MESSAGE_HASH_ID + " = ?",
                args(HASH_TYPE_DECODE_FAIL, keyId), COMMON_ID, null)) {
            try {
                SecureKeyUtil keyUtil = SecureKeyUtil.getInstance();
                // keyShuffle combines the contact key with the message's own content key into two
                // hex strings, which are converted to bytes and passed with the ciphertext to
                // decryptAESMessage.
                String[] keys = keyUtil.keyShuffle(key, message.getHashContentKey());
                String content = keyUtil.decryptAESMessage(keyUtil.convertHexStringToByte(keys[0]),
                        keyUtil.convertHexStringToByte(keys[1]), message.getMsg());
                // A null from storeDecodedMessage (no content, or the row no longer undecoded)
                // keeps the message out of the result.
                ChatMessage stored = storeDecodedMessage(message.getId(), content);
                if (stored != null) {
                    decoded.add(stored);
                }
            } catch (Exception e) {
                Log.d(TAG, "decode message fail: " + message.getId());
            }
        }
        return decoded;
    }

    /**
     * Bot counterpart of decodeDecodeFailMessage: the bot's undecoded messages of key version
     * keyVersion are decoded with its AES key, the IV being the MD5 of the hash content key.
     */
    public ArrayList<ChatMessage> decodeBotDecodeFailMessage(long keyVersion, String aesKey, String botAccountName) {
        ArrayList<ChatMessage> decoded = new ArrayList<>();
        // Undecoded rows of this bot only, selected by key version and owner.
        for (ChatMessage message : queryMessages(MESSAGE_HASH_TYPE + " = ? AND " + MESSAGE_HASH_ID + " = ? AND "
                + MESSAGE_OWNER + " = ?", args(HASH_TYPE_DECODE_FAIL, keyVersion, botAccountName), COMMON_ID, null)) {
            try {
                SecureKeyUtil keyUtil = SecureKeyUtil.getInstance();
                String iv = keyUtil.getMD5(message.getHashContentKey());
                String content = keyUtil.decryptAESMessage(aesKey, iv, message.getMsg());
                ChatMessage stored = storeDecodedMessage(message.getId(), content);
                if (stored != null) {
                    decoded.add(stored);
                }
            } catch (Exception e) {
                Log.d(TAG, "decode bot message fail: " + message.getId());
            }
        }
        return decoded;
    }

    /**
     * Null content writes nothing and returns null.
     */
    private ChatMessage storeDecodedMessage(long id, String content) {
        if (content == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MESSAGE_MSG, content);
        values.put(MESSAGE_HASH_TYPE, 1);
        values.put(MESSAGE_SHOW, 1);
        // still undecoded: two key fetches decoding the same message store (and index) it once
        if (db().update(MESSAGE_TABLE_NAME, values, COMMON_ID + " = ? AND " + MESSAGE_HASH_TYPE + " = ?",
                args(id, HASH_TYPE_DECODE_FAIL)) == 0) {
            return null;
        }
        // Reloaded so the returned message reflects the stored state, hash type and show included.
        ChatMessage stored = getMessageById(id);
        if (stored != null) {
            // The decoded message may now be the room's newest shown one, so the room's last
            // message is recomputed; a missing room makes this do nothing.
            getLastMessage(getChatRoomByID(stored.getChatRoomId()));
            // Only text rows are indexed, as when saving.
            if (stored.getMsgType() == 0) {
                saveSearchMessage(id, stored.getChatRoomId(), -1, content, stored.getDuedate(), stored.getServerTime(), stored.getTrTime());
            }
        }
        return stored;
    }

    // ---------------------------------------------------------------------------------------
    // BroadcastMessage
    // ---------------------------------------------------------------------------------------

    /**
     * Inserts a broadcast message of the tag and returns its id (-1 on failure).
     */
    public Long saveBroadcastMessage(long tagId, int msgType, long trId, String owner, String receiver, String msg,
                                     int hashType, long hashId, String hashContentKey, long time, boolean show,
                                     int status, long sendTime, long duedate, String fromUuid, long readToDeleteMillisecond) {
        ContentValues values = new ContentValues();
        values.put(BROADCAST_MESSAGE_TAG_ID, tagId);
        values.put(BROADCAST_MESSAGE_TYPE, msgType);
        values.put(BROADCAST_MESSAGE_TR_ID, trId);
        values.put(BROADCAST_MESSAGE_OWNER, owner == null ? "" : owner);
        values.put(BROADCAST_MESSAGE_RECEIVER, receiver == null ? "" : receiver);
        values.put(BROADCAST_MESSAGE_MSG, msg == null ? "" : msg);
        values.put(BROADCAST_MESSAGE_HASH_TYPE, hashType);
        values.put(BROADCAST_MESSAGE_HASH_ID, hashId);
        values.put(BROADCAST_MESSAGE_HASH_CONTENT_KEY, hashContentKey);
        values.put(BROADCAST_MESSAGE_TIME, time);
        values.put(BROADCAST_MESSAGE_STATUS, status);
        values.put(BROADCAST_MESSAGE_SEND_TIME, sendTime);
        values.put(BROADCAST_MESSAGE_TR_TIME, sendTime);
        // The server time starts equal to the send time.
        values.put(BROADCAST_MESSAGE_SERVER_TIME, sendTime);
        values.put(BROADCAST_MESSAGE_DUEDATE, duedate);
        values.put(BROADCAST_MESSAGE_FROM_UUID, fromUuid);
        values.put(BROADCAST_MESSAGE_READ_TO_DELETE_MILLISEC, readToDeleteMillisecond);
        // Row id, or -1 when the insert fails.
        return db().insert(BROADCAST_MESSAGE_TABLE_NAME, null, values);
    }

    public BroadcastMessage getBroadcastMessage(long id) {
        // Null when absent.
        return readFirst(readDb().query(BROADCAST_MESSAGE_TABLE_NAME, null, COMMON_ID + " = ?", args(id),
                null, null, null), this::cursorToBroadcastMessage);
    }

    public BroadcastMessage getBroadcastMessageById(long id) {
        // Same as getBroadcastMessage.
        return getBroadcastMessage(id);
    }

    public ArrayList<BroadcastMessage> getBroadcastMessageList(long tagId) {
        // Shown rows of the tag, ordered by local time.
        return readList(readDb().query(BROADCAST_MESSAGE_TABLE_NAME, null, BROADCAST_MESSAGE_TAG_ID + " = ? AND "
                        + BROADCAST_MESSAGE_SHOW + " = 1", args(tagId), null, null,
                BROADCAST_MESSAGE_TIME), this::cursorToBroadcastMessage);
    }

    public ArrayList<BroadcastMessage> getBroadcastImageMessages(long tagId) {
        // Type 2 rows of the tag.
        return readList(readDb().query(BROADCAST_MESSAGE_TABLE_NAME, null, BROADCAST_MESSAGE_TAG_ID + " = ? AND "
                        + BROADCAST_MESSAGE_TYPE + " = 2 AND " + BROADCAST_MESSAGE_SHOW + " = 1", args(tagId), null, null,
                BROADCAST_MESSAGE_TIME), this::cursorToBroadcastMessage);
    }

    public void updateBroadcastMessageById(long id, String msg) {
        updateBroadcastColumn(id, BROADCAST_MESSAGE_MSG, msg);
    }

    public void updateBroadcastMessageStatusById(long id, int status) {
        updateBroadcastColumn(id, BROADCAST_MESSAGE_STATUS, status);
    }

    public void updateBroadcastMessagePlayStatusById(long id, int playStatus) {
        updateBroadcastColumn(id, BROADCAST_MESSAGE_PLAY_STATUS, playStatus);
    }

    public void updateBroadcastMessageTypeById(long id, int msgType) {
        updateBroadcastColumn(id, BROADCAST_MESSAGE_TYPE, msgType);
    }

    public void updateBroadcastMessageStatusIfNewer(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(BROADCAST_MESSAGE_STATUS, status);
        // Raises only: stored 2 and new 1 leave 2.
        db().update(BROADCAST_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ? AND " + BROADCAST_MESSAGE_STATUS + " < ?",
                args(id, status));
    }

    public void deleteBroadcastRoomMessage(TagBean tagBean) {
        // Every broadcast row of the tag.
        db().delete(BROADCAST_MESSAGE_TABLE_NAME, BROADCAST_MESSAGE_TAG_ID + " = ?", args(tagBean.getTagId()));
    }

    // ---------------------------------------------------------------------------------------
    // SafeBoxMessage
    // ---------------------------------------------------------------------------------------

    public long saveSafeBoxMessages(long globalId, long keepId, long serverTime, int msgType, String msg, long chatRoomId,
                                    long time, String sender, int downloadStatus, boolean isGroup, String objectId,
                                    long createTime) {
        // Stores the entry as given; isGroup is written as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(SAFE_BOX_MESSAGE_GLOBAL_ID, globalId);
        values.put(SAFE_BOX_MESSAGE_KEEP_ID, keepId);
        values.put(SAFE_BOX_MESSAGE_SERVER_TIME, serverTime);
        values.put(SAFE_BOX_MESSAGE_TYPE, msgType);
        values.put(SAFE_BOX_MESSAGE_MSG, msg);
        values.put(SAFE_BOX_MESSAGE_CHATROOM_ID, chatRoomId);
        values.put(SAFE_BOX_MESSAGE_TIME, time);
        values.put(SAFE_BOX_MESSAGE_SENDER, sender);
        values.put(SAFE_BOX_MESSAGE_DOWNLOAD_STATUS, downloadStatus);
        values.put(SAFE_BOX_MESSAGE_ISGROUP, isGroup ? 1 : 0);
        values.put(SAFE_BOX_MESSAGE_OBJECT_ID, objectId);
        values.put(SAFE_BOX_MESSAGE_CREATE_TIME, createTime);
        // Row id, or -1 when the insert fails.
        return db().insert(SAFE_BOX_MESSAGE_TABLE_NAME, null, values);
    }

    public SafeBoxMessageBean getSafeBoxMessageById(long id) {
        ArrayList<SafeBoxMessageBean> list = querySafeBox(COMMON_ID + " = ?", args(id), null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Up to count entries, newest first; a negative count returns all.
     */
    public ArrayList<SafeBoxMessageBean> getSafeBoxMessages(int count) {
        // Example: count 20 gives "20"; count -1 gives null, meaning no limit.
        return querySafeBox(null, null, SAFE_BOX_MESSAGE_TIME + " DESC", count < 0 ? null : String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getSafeBoxMessagesByType(int count, int msgType) {
        // The count is always used as a limit here; a negative count becomes LIMIT -1, which
        // SQLite reads as no limit.
        return querySafeBox(SAFE_BOX_MESSAGE_TYPE + " = ?", args(msgType), SAFE_BOX_MESSAGE_TIME + " DESC", String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getSafeBoxMessagesByTwoTypes(int count, int msgType1, int msgType2) {
        // Two types bound through IN (?, ?).
        return querySafeBox(SAFE_BOX_MESSAGE_TYPE + " IN (?, ?)", args(msgType1, msgType2), SAFE_BOX_MESSAGE_TIME + " DESC",
                String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getOlderSafeBoxMessages(int count, long time) {
        // Strictly older than time, newest first: the page after an entry with that time.
        return querySafeBox(SAFE_BOX_MESSAGE_TIME + " < ?", args(time), SAFE_BOX_MESSAGE_TIME + " DESC", String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getOlderSafeBoxMessagesByTypes(int count, long time, int msgType) {
        return querySafeBox(SAFE_BOX_MESSAGE_TIME + " < ? AND " + SAFE_BOX_MESSAGE_TYPE + " = ?", args(time, msgType),
                SAFE_BOX_MESSAGE_TIME + " DESC", String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getOlderSafeBoxMessagesByTwoTypes(int count, long time, int msgType1, int msgType2) {
        return querySafeBox(SAFE_BOX_MESSAGE_TIME + " < ? AND " + SAFE_BOX_MESSAGE_TYPE + " IN (?, ?)",
                args(time, msgType1, msgType2), SAFE_BOX_MESSAGE_TIME + " DESC", String.valueOf(count));
    }

    public ArrayList<SafeBoxMessageBean> getSafeBoxMessagesByObjectId(String objectId) {
        // Entries with this object id, in id order.
        return querySafeBox(SAFE_BOX_MESSAGE_OBJECT_ID + " = ?", args(objectId), COMMON_ID, null);
    }

    public ArrayList<SafeBoxMessageBean> getSafeBoxMessagesByKeepId(long keepId) {
        // Entries with this keep id, in id order.
        return querySafeBox(SAFE_BOX_MESSAGE_KEEP_ID + " = ?", args(keepId), COMMON_ID, null);
    }

    /**
     * Entries whose download has not finished (status 100 marks a finished one).
     */
    public ArrayList<SafeBoxMessageBean> getSafeBoxMessagesUnDownloadFinished() {
        // Every entry not at 100.
        return querySafeBox(SAFE_BOX_MESSAGE_DOWNLOAD_STATUS + " != 100", null, COMMON_ID, null);
    }

    /**
     * Entries not yet on the keep server (no object id).
     */
    public ArrayList<SafeBoxMessageBean> getUnSyncSafeBoxMessagesByObjectId() {
        // NULL and empty both count as not yet synced; after resetAllSafeBoxDbObjectId every entry
        // qualifies.
        return querySafeBox(SAFE_BOX_MESSAGE_OBJECT_ID + " IS NULL OR " + SAFE_BOX_MESSAGE_OBJECT_ID + " = ''", null,
                COMMON_ID, null);
    }

    public SafeBoxMessageBean getLocalLastKeepSafeBoxMessage() {
        // The entry with the highest keep id, or null.
        ArrayList<SafeBoxMessageBean> list = querySafeBox(null, null, SAFE_BOX_MESSAGE_KEEP_ID + " DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public SafeBoxMessageBean getLocalLastCreateTimeSafeBoxMessage() {
        // The entry with the newest create time, or null.
        ArrayList<SafeBoxMessageBean> list = querySafeBox(null, null, SAFE_BOX_MESSAGE_CREATE_TIME + " DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateSafeBoxStatusById(long id, int downloadStatus) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_DOWNLOAD_STATUS, downloadStatus);
    }

    public void updateSafeBoxCreateTimeById(long id, long createTime) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_CREATE_TIME, createTime);
    }

    public void updateSafeBoxObjectIdById(long id, String objectId) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_OBJECT_ID, objectId);
    }

    public void updateSafeBoxKeepIdById(long id, long keepId) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_KEEP_ID, keepId);
    }

    public void updateSafeBoxMessageById(long id, String msg) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_MSG, msg);
    }

    public void updateSafeBoxMessageTypeById(long id, int msgType) {
        updateSafeBoxColumn(id, SAFE_BOX_MESSAGE_TYPE, msgType);
    }

    public void deleteSafeBoxMessageById(long id) {
        db().delete(SAFE_BOX_MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    public void deleteAllSafeBoxMessage() {
        db().delete(SAFE_BOX_MESSAGE_TABLE_NAME, null, null);
    }

    public void deleteSafeBoxMessageBeforeLastCreateTime(long lastCreateTime) {
        // Inclusive bound.
        db().delete(SAFE_BOX_MESSAGE_TABLE_NAME, SAFE_BOX_MESSAGE_CREATE_TIME + " <= ?", args(lastCreateTime));
    }

    public void deleteSafeBoxMessageLessThanServerTime(long serverTime) {
        // Strict bound.
        db().delete(SAFE_BOX_MESSAGE_TABLE_NAME, SAFE_BOX_MESSAGE_SERVER_TIME + " < ?", args(serverTime));
    }

    public void resetAllSafeBoxDbKeepId() {
        ContentValues values = new ContentValues();
        // Every entry's keep id goes to 0.
        values.put(SAFE_BOX_MESSAGE_KEEP_ID, 0);
        db().update(SAFE_BOX_MESSAGE_TABLE_NAME, values, null, null);
    }

    public void resetAllSafeBoxDbObjectId() {
        ContentValues values = new ContentValues();
        // An empty object id on every entry, so getUnSyncSafeBoxMessagesByObjectId returns all of
        // them.
        values.put(SAFE_BOX_MESSAGE_OBJECT_ID, "");
        db().update(SAFE_BOX_MESSAGE_TABLE_NAME, values, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // NotificationMessage / NotificationTask
    // ---------------------------------------------------------------------------------------

    public void saveNotificationMessage(String sender, long groupId, long globalId, int type, long time, String content) {
        // Stored as unread (1).
        saveNotificationMessage(sender, groupId, globalId, 1, type, time, content);
    }

    public void saveNotificationMessage(String sender, long groupId, long globalId, long unread, int type, long time, String content) {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_MESSAGE_SENDER, sender);
        values.put(NOTIFICATION_MESSAGE_GROUP_ID, groupId);
        values.put(NOTIFICATION_MESSAGE_GLOBAL_ID, globalId);
        // Unread is stored as a long; getNotificationMessageCount counts any non-zero value.
        values.put(NOTIFICATION_MESSAGE_UNREAD, unread);
        values.put(NOTIFICATION_MESSAGE_TYPE, type);
        values.put(NOTIFICATION_MESSAGE_TIME, time);
        // Null content becomes an empty string.
        values.put(NOTIFICATION_MESSAGE_CONTENT, content == null ? "" : content);
        db().insert(NOTIFICATION_MESSAGE_TABLE_NAME, null, values);
    }

    public ArrayList<NotificationMessage> getNotificationMessageList(long sinceTime) {
        // Inclusive since bound, newest first.
        return readList(readDb().query(NOTIFICATION_MESSAGE_TABLE_NAME, null, NOTIFICATION_MESSAGE_TIME + " >= ?",
                args(sinceTime), null, null, NOTIFICATION_MESSAGE_TIME + " DESC"), this::cursorToNotificationMessage);
    }

    /**
     * Unread notifications since sinceTime.
     */
    public int getNotificationMessageCount(long sinceTime) {
        return count(NOTIFICATION_MESSAGE_TABLE_NAME, NOTIFICATION_MESSAGE_TIME + " >= ? AND " + NOTIFICATION_MESSAGE_UNREAD
                + " != 0", args(sinceTime));
    }

    public void updateNotificationMessageUnread(long globalId) {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_MESSAGE_UNREAD, 0);
        // Every notification with this global id is marked read.
        db().update(NOTIFICATION_MESSAGE_TABLE_NAME, values, NOTIFICATION_MESSAGE_GLOBAL_ID + " = ?", args(globalId));
    }

    public void deleteNotificationMessage(long id) {
        db().delete(NOTIFICATION_MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    /**
     * Stores a reminder for a message (its global id) of a chat room or group and returns the
     * reminder's row id.
     */
    public long saveRemindMessage(long chatRoomId, long globalId, String msg, int msgType, String owner, long createTime,
                                  long triggerTime, boolean isGroup) {
        ContentValues values = new ContentValues();
        values.put(REMINDER_MESSAGE_CHATROOM_ID, chatRoomId);
        values.put(REMINDER_MESSAGE_GLOBAL_ID, globalId);
        values.put(REMINDER_MESSAGE_MSG, msg == null ? "" : msg);
        values.put(REMINDER_MESSAGE_TYPE, msgType);
        values.put(REMINDER_MESSAGE_OWNER, owner == null ? "" : owner);
        values.put(REMINDER_MESSAGE_CREATE_TIME, createTime);
        values.put(REMINDER_MESSAGE_TRIGGER_TIME, triggerTime);
        values.put(REMINDER_MESSAGE_ISGROUP, isGroup ? 1 : 0);
        // The update time starts at the create time; updateReminderMessageTime moves it when the
        // reminder fires.
        values.put(REMINDER_MESSAGE_UPDATE_TIME, createTime);
        // Row id, or -1 when the insert fails.
        return db().insert(REMINDER_MESSAGE_TABLE_NAME, null, values);
    }

    /** Notification tasks kept per chat room; older ones are dropped when a new one arrives. */
    private static final int MAX_NOTIFICATION_TASKS = 5;

    /**
     * Stores the task and returns the notify_task values of the room's older tasks that no longer
     * fit, after deleting them.
     */
    public ArrayList<String> addNotificationTask(String notifyTask, long chatRoomId, boolean isGroup, long createTime,
                                                 String title, String message, String notifyTag) {
        // Inserted before the overflow check, so the new task counts among those kept.
        db().execSQL("INSERT OR REPLACE INTO " + NOTIFICATION_TASK_TABLE_NAME + " (" + NOTIFICATION_TASK_NOTIFY_TASK + ", "
                        + NOTIFICATION_TASK_IS_GROUP + ", " + NOTIFICATION_TASK_CHATROOM_ID + ", " + NOTIFICATION_TASK_CREATE_TIME
                        + ", " + NOTIFICATION_TASK_TITLE + ", " + NOTIFICATION_TASK_MESSAGE + ", " + NOTIFICATION_TASK_NOTIFY_TAG
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{notifyTask, isGroup ? 1 : 0, chatRoomId, createTime, title, message, notifyTag});
        // Newest first with LIMIT -1 OFFSET 5 skips the five newest and returns the rest. Example:
        // 7 tasks for the room give the 2 oldest, which are then deleted.
        Cursor cursor = readDb().rawQuery("SELECT " + NOTIFICATION_TASK_NOTIFY_TASK + " FROM " + NOTIFICATION_TASK_TABLE_NAME
                + " WHERE " + NOTIFICATION_TASK_CHATROOM_ID + " = ? AND " + NOTIFICATION_TASK_IS_GROUP + " = ? ORDER BY "
                + NOTIFICATION_TASK_CREATE_TIME + " DESC LIMIT -1 OFFSET " + MAX_NOTIFICATION_TASKS, args(chatRoomId, isGroup ? 1 : 0));
        ArrayList<String> removed = readList(cursor, c -> c.getString(0));
        // The removed texts are returned after the delete for the caller to act on.
        deleteNotificationTasks(removed);
        return removed;
    }

    /**
     * The room's most recent tasks, oldest first.
     */
    public ArrayList<NotificationTask> getLastNotificationTask(long chatRoomId) {
        // Filters on the room id only, without the is_group flag; the five newest are taken and
        // then reversed to oldest first.
        ArrayList<NotificationTask> tasks = readList(readDb().query(NOTIFICATION_TASK_TABLE_NAME, null,
                NOTIFICATION_TASK_CHATROOM_ID + " = ?", args(chatRoomId), null, null,
                NOTIFICATION_TASK_CREATE_TIME + " DESC", String.valueOf(MAX_NOTIFICATION_TASKS)), this::cursorToNotificationTask);
        Collections.reverse(tasks);
        return tasks;
    }

    /**
     * Adds the notify_task values of the room's tasks to tasks and returns their newest create
     * time (0 when there is none).
     */
    public long getChatroomNotificationTasks(long chatRoomId, boolean isGroup, ArrayList<String> tasks) {
        long maxCreateTime = 0;
        // Ordered by create time, so texts are added oldest first.
        for (NotificationTask task : readList(readDb().query(NOTIFICATION_TASK_TABLE_NAME, null,
                NOTIFICATION_TASK_CHATROOM_ID + " = ? AND " + NOTIFICATION_TASK_IS_GROUP + " = ?", args(chatRoomId, isGroup ? 1 : 0),
                null, null, NOTIFICATION_TASK_CREATE_TIME), this::cursorToNotificationTask)) {
            tasks.add(task.getNotifyTask());
            // Keeps the newest create time seen so far.
            maxCreateTime = Math.max(maxCreateTime, task.getCreateTime());
        }
        return maxCreateTime;
    }

    public void deleteChatroomNotificationTasks(long chatRoomId, boolean isGroup, long maxCreateTime) {
        // Deletes up to and including maxCreateTime, so a task added after
        // getChatroomNotificationTasks read the list survives.
        db().delete(NOTIFICATION_TASK_TABLE_NAME, NOTIFICATION_TASK_CHATROOM_ID + " = ? AND " + NOTIFICATION_TASK_IS_GROUP
                + " = ? AND " + NOTIFICATION_TASK_CREATE_TIME + " <= ?", args(chatRoomId, isGroup ? 1 : 0, maxCreateTime));
    }

    public void deleteNotificationTask(String notifyTask) {
        // By the notify_task text.
        db().delete(NOTIFICATION_TASK_TABLE_NAME, NOTIFICATION_TASK_NOTIFY_TASK + " = ?", args(notifyTask));
    }

    public void deleteNotificationTasks(ArrayList<String> notifyTasks) {
        // Null or empty does nothing.
        if (notifyTasks == null || notifyTasks.isEmpty()) {
            return;
        }
        db().delete(NOTIFICATION_TASK_TABLE_NAME, NOTIFICATION_TASK_NOTIFY_TASK + " IN (" + placeholders(notifyTasks.size())
                + ")", listArgs(notifyTasks));
    }

    // ---------------------------------------------------------------------------------------
    // LastSequence / ProcessedSequenceId / temp_message / UnFinishedControl / Setting / no_disturb
    // ---------------------------------------------------------------------------------------

    /**
     * The stored sequence data of the topic; a topic never saved reads as id 0 and time 0, the
     * table's defaults.
     */
    public LastSequenceBean getLastSequenceData(String topic) {
        LastSequenceBean bean = readFirst(readDb().query(LAST_SEQUENCE_TABLE_NAME, null, LAST_SEQUENCE_TOPIC + " = ?",
                args(topic), null, null, null), c -> new LastSequenceBean(getString(c, LAST_SEQUENCE_TOPIC),
                getLong(c, LAST_SEQUENCE_ID), getLong(c, LAST_SEQUENCE_SERVER_TIME)));
        return bean != null ? bean : new LastSequenceBean(topic, 0, 0);
    }

    public void saveLastSequenceData(String topic, long lastSequenceId, long lastServerTime) {
        db().execSQL("INSERT OR REPLACE INTO " + LAST_SEQUENCE_TABLE_NAME + " (" + LAST_SEQUENCE_TOPIC + ", " + LAST_SEQUENCE_ID
                + ", " + LAST_SEQUENCE_SERVER_TIME + ") VALUES (?, ?, ?)", new Object[]{topic, lastSequenceId, lastServerTime});
    }

    public void removeLastSequenceData(String topic) {
        db().delete(LAST_SEQUENCE_TABLE_NAME, LAST_SEQUENCE_TOPIC + " = ?", args(topic));
    }

    public void deleteOverOneMonthSeqIdLog() {
        // Rows created more than 30 days (ONE_MONTH_MILLIS) before now are removed.
        db().delete(PROCESSED_SEQ_ID_TABLE_NAME, PROCESSED_SEQ_ID_CREATE_TIME + " < ?",
                args(System.currentTimeMillis() - ONE_MONTH_MILLIS));
    }

    /**
     * Stores the fetched messages in temp_message in one transaction, giving each bean its row id.
     * Returns false when the transaction fails.
     */
    public boolean saveMessageInTempTable(ArrayList<GetMessageBean> messages) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (GetMessageBean bean : messages) {
                ContentValues values = new ContentValues();
                values.put(TEMP_MESSAGE_TOPIC, bean.getTopic());
                // Each bean is stored as the JSON text from parseToJsonObject.
                values.put(TEMP_MESSAGE_MESSAGE, bean.parseToJsonObject().toString());
                values.put(TEMP_MESSAGE_MESSAGE_SERVER_TIME, bean.getServerTime());
                long id = database.insert(TEMP_MESSAGE_TABLE_NAME, null, values);
                // Returning here skips setTransactionSuccessful, so endTransaction rolls the whole
                // batch back, although the beans before this one already hold ids.
                if (id == -1) {
                    return false;
                }
                // The row id is kept on the bean so it can be matched to its temp_message row, for
                // example by deleteTempMessage.
                bean.setTempMessageTableId(id);
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public long saveUnfinishedTask(long controlType, String payload) {
        ContentValues values = new ContentValues();
        values.put(UNFINISHED_TASK_CONTROL_TYPE, controlType);
        values.put(UNFINISHED_TASK_PAYLOAD, payload);
        // Row id, or -1 when the insert fails.
        return db().insert(UNFINISHED_TASK_TABLE_NAME, null, values);
    }

    public void removeUnfinishedTask(long taskId) {
        db().delete(UNFINISHED_TASK_TABLE_NAME, COMMON_ID + " = ?", args(taskId));
    }

    public ArrayList<UnfinishedTaskData> getUnfinishedTasks() {
        // Oldest first by id.
        return readList(readDb().query(UNFINISHED_TASK_TABLE_NAME, null, null, null, null, null, COMMON_ID),
                c -> new UnfinishedTaskData(getLong(c, COMMON_ID), getInt(c, UNFINISHED_TASK_CONTROL_TYPE),
                        getString(c, UNFINISHED_TASK_PAYLOAD)));
    }

    /**
     * The stored value, or "" when the key was never set.
     */
    public String getSetting(String key) {
        // Reads only the value column.
        String value = readFirst(readDb().query(SETTING_TABLE_NAME, new String[]{SETTING_VALUE}, SETTING_KEY + " = ?",
                args(key), null, null, null), c -> c.getString(0));
        // A never-set key and a key set to "" therefore read the same.
        return value == null ? "" : value;
    }

    public void setSetting(String key, String value) {
        // Key and value go in one INSERT OR REPLACE statement.
        db().execSQL("INSERT OR REPLACE INTO " + SETTING_TABLE_NAME + " (" + SETTING_KEY + ", " + SETTING_VALUE
                + ") VALUES (?, ?)", new Object[]{key, value});
    }

    public void updateAutoReplayById(long id, String autoReply) {
        ContentValues values = new ContentValues();
        // A null auto reply is stored as an empty string.
        values.put(NO_DISTURB_AUTO_REPLY, autoReply == null ? "" : autoReply);
        db().update(NO_DISTURB_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void updateChatroomFunctionControl(long groupId, long functionControl) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_CHATROOM_FUNCTION_CONTROL, functionControl);
        // Stored as a long on the group_info row.
        db().update(GROUP_INFO_TABLE_NAME, values, COMMON_ID + " = ?", args(groupId));
    }

    // ---------------------------------------------------------------------------------------
    // whole database
    // ---------------------------------------------------------------------------------------

    private static final String[] ALL_TABLES = {MESSAGE_TABLE_NAME, CHATROOM_TABLE_NAME, BROADCAST_MESSAGE_TABLE_NAME,
            FEEDBACK_MESSAGE_TABLE_NAME, FEEDBACK_GROUP_MESSAGE_TABLE_NAME, GROUP_MESSAGE_TABLE_NAME, GROUP_INFO_TABLE_NAME,
            ANNOUNCE_TABLE_NAME, CONTACT_TABLE_NAME, CONTACT_KEY_TABLE_NAME, GROUP_KEY_TABLE_NAME, ASK_KEY_TABLE_NAME,
            LAST_SEQUENCE_TABLE_NAME, UNFINISHED_TASK_TABLE_NAME, TRANS_TASK_TABLE_NAME, NOTIFICATION_TASK_TABLE_NAME,
            SETTING_TABLE_NAME, NO_DISTURB_TABLE_NAME, SAFE_BOX_MESSAGE_TABLE_NAME, NOTIFICATION_MESSAGE_TABLE_NAME,
            DELETED_MESSAGE_TABLE_NAME, DELETED_CHATROOM_TABLE_NAME, LINK_MESSAGE_TABLE_NAME, TAG_TABLE_NAME,
            TAG_CONTACT_TABLE_NAME, RTC_CALL_TABLE_NAME, REMINDER_MESSAGE_TABLE_NAME, SCHEDULE_MESSAGE_TABLE_NAME,
            URL_PREVIEW_TABLE_NAME, SCHEDULE_GROUP_MESSAGE_TABLE_NAME, SEARCH_MESSAGE_TABLE_NAME, TEMP_MESSAGE_TABLE_NAME,
            PROCESSED_SEQ_ID_TABLE_NAME, POST_READ_TABLE_NAME, TURN_SPEED_TABLE_NAME, POST_CACHE_TABLE_NAME,
            API_COUNT_TABLE_NAME, GROUP_READ_TABLE_NAME};

    /**
     * Empties every table of the account's database; the tables themselves stay.
     */
    public void deleteAllTable() {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (String table : ALL_TABLES) {
                // Each table has its own try: a missing table is logged and the rest are still
                // emptied, and the transaction commits once every table has been tried.
                try {
                    database.delete(table, null, null);
                } catch (Exception e) {
                    Log.d(TAG, "deleteAllTable " + table + ": " + e);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs the schema's CREATE INDEX IF NOT EXISTS statements one by one.
     */
    public void checkIndexAndAddIndexIfNoExist() {
        SQLiteDatabase database = db();
        // The statements are split on ";" and run one at a time, so one failing index does not
        // stop the rest; blank pieces, such as the text after the last ";", are skipped.
        for (String statement : SecureCommDBSchemaHelper.getSetIndexSQL().split(";")) {
            if (statement.trim().isEmpty()) {
                continue;
            }
            try {
                database.execSQL(statement);
            } catch (Exception e) {
                Log.d(TAG, "index fail: " + statement + " " + e);
            }
        }
    }

    // =============================================================================================
    // Part 2: group_message, group_info, GroupRead, announce, Tag/TagContact, Schedule*, Reminder,
    // LinkMessage/UrlPreviewLinks, search_message, Deleted*, PostRead/PostCache, Feedback*,
    // TurnSpeed and ApiCount.
    // =============================================================================================

    /**
     * An own message still unsent 15 minutes after its tr_time counts as failed. Each type has its
     * own status below which it is unsent (the same rule the group chat screens use). Failed rows
     * are left out of the paged loaders because getFailedGroupMessages appends them at the tail.
     */
    private static final long GROUP_SEND_FAIL_MILLIS = 15 * 60 * 1000L;

    /**
     * Two ? in order, the owner (mAccount) and the cutoff time, both from failedArgs. Each type
     * has its own sent status, and status 404 also counts for video and file. Example: an image
     * (type 2) at status 2 sent 20 minutes ago matches; at status 3 it does not; one sent 5
     * minutes ago does not match yet.
     */
    private static final String GROUP_FAILED_CONDITION = "(" + GROUP_MESSAGE_OWNER + " = ? AND "
            + GROUP_MESSAGE_TR_TIME + " < ? AND ("
            + "(" + GROUP_MESSAGE_TYPE + " IN (0, 7, 33, 34, 700, 701, 702) AND " + GROUP_MESSAGE_STATUS + " < 1) OR "
            + "(" + GROUP_MESSAGE_TYPE + " = 2 AND " + GROUP_MESSAGE_STATUS + " < 3) OR "
            + "(" + GROUP_MESSAGE_TYPE + " = 3 AND " + GROUP_MESSAGE_STATUS + " < 2) OR "
            + "(" + GROUP_MESSAGE_TYPE + " = 6 AND (" + GROUP_MESSAGE_STATUS + " < 4 OR " + GROUP_MESSAGE_STATUS + " = 404)) OR "
            + "(" + GROUP_MESSAGE_TYPE + " = 8 AND (" + GROUP_MESSAGE_STATUS + " < 2 OR " + GROUP_MESSAGE_STATUS + " = 404))))";

    /** Rows shown in a group's message list: visible and not failed. Args: group id, then failedArgs. */
    private static final String GROUP_LIST_CONDITION = GROUP_MESSAGE_GROUP_ID + " = ? AND "
            + GROUP_MESSAGE_SHOW + " = 1 AND NOT " + GROUP_FAILED_CONDITION;

    /**
     * Sort key (server_time, tr_time, _id); the DESC form reverses all three, so a page read
     * backwards and reversed matches the ascending order.
     */
    private static final String GROUP_ORDER_ASC = GROUP_MESSAGE_SERVER_TIME + " ASC, " + GROUP_MESSAGE_TR_TIME + " ASC, " + COMMON_ID + " ASC";
    private static final String GROUP_ORDER_DESC = GROUP_MESSAGE_SERVER_TIME + " DESC, " + GROUP_MESSAGE_TR_TIME + " DESC, " + COMMON_ID + " DESC";

    /** Strictly older / newer than a (server_time, tr_time) position. Args: serverTime, serverTime, trTime. */
    private static final String GROUP_OLDER_CONDITION = "(" + GROUP_MESSAGE_SERVER_TIME + " < ? OR ("
            + GROUP_MESSAGE_SERVER_TIME + " = ? AND " + GROUP_MESSAGE_TR_TIME + " < ?))";
    private static final String GROUP_NEWER_CONDITION = "(" + GROUP_MESSAGE_SERVER_TIME + " > ? OR ("
            + GROUP_MESSAGE_SERVER_TIME + " = ? AND " + GROUP_MESSAGE_TR_TIME + " > ?))";
    /**
     * Like GROUP_NEWER_CONDITION but with ≥ on tr_time, so the row at the position itself is
     * included.
     */
    private static final String GROUP_FROM_CONDITION = "(" + GROUP_MESSAGE_SERVER_TIME + " > ? OR ("
            + GROUP_MESSAGE_SERVER_TIME + " = ? AND " + GROUP_MESSAGE_TR_TIME + " >= ?))";

    /** Unread: another member's visible message this account has not marked read. */
    private static final String GROUP_UNREAD_CONDITION = GROUP_MESSAGE_GROUP_ID + " = ? AND "
            + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_OWNER + " != ? AND "
            + GROUP_MESSAGE_READ_COUNT + " = 0";

    /** Own rows not yet acknowledged by the server (the ack sets msg_id and the sent status). */
    private static final String GROUP_UNSENT_CONDITION = GROUP_MESSAGE_OWNER + " = ? AND "
            + GROUP_MESSAGE_GLOBAL_ID + " < 0 AND ";

    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The cutoff is 15 minutes (900,000 ms) before SyncTimeUtil.getTime(). Example: a time of
     * 1,700,000,900,000 gives a cutoff of 1,700,000,000,000.
     */
    private String[] failedArgs() {
        return args(mAccount, SyncTimeUtil.getTime() - GROUP_SEND_FAIL_MILLIS);
    }

    /**
     * Joins argument arrays in the order their ? appear in the SQL, so the parts must follow the
     * order of the conditions. Example: ({"7"}, {"me", "100"}) gives {"7", "me", "100"}.
     */
    private static String[] concatArgs(String[]... parts) {
        ArrayList<String> all = new ArrayList<>();
        for (String[] part : parts) {
            all.addAll(Arrays.asList(part));
        }
        return all.toArray(new String[0]);
    }

    /**
     * Substring pattern: % and _ in keyword are not escaped and act as wildcards, and a null
     * keyword becomes "%null%".
     */
    private static String likeArg(String keyword) {
        return "%" + keyword + "%";
    }

    // ---------------------------------------------------------------------------------------------
    // Row readers
    // ---------------------------------------------------------------------------------------------

    /** group_message row; "date" is read only when the query selects such a column. */
    private GroupChatMessage cursorToGroupChatMessage(Cursor cursor) {
        // Group rows are read like chat rows: the text twice, with the date filled only when a
        // query adds it.
        String msg = getString(cursor, GROUP_MESSAGE_MSG);
        return new GroupChatMessage(
                getLong(cursor, COMMON_ID),
                getLong(cursor, GROUP_MESSAGE_GROUP_ID),
                msg,
                msg,
                getString(cursor, GROUP_MESSAGE_OWNER),
                getString(cursor, GROUP_MESSAGE_RECEIVER),
                getString(cursor, GROUP_MESSAGE_RECEIVED_MEMBER),
                getString(cursor, GROUP_MESSAGE_READ_MEMBER),
                getLong(cursor, GROUP_MESSAGE_TIME),
                getInt(cursor, GROUP_MESSAGE_STATUS),
                getInt(cursor, GROUP_MESSAGE_READ_COUNT),
                getInt(cursor, GROUP_MESSAGE_TYPE),
                getLong(cursor, GROUP_MESSAGE_DUEDATE),
                getLong(cursor, GROUP_MESSAGE_TR_ID),
                getLong(cursor, GROUP_MESSAGE_TR_TIME),
                getInt(cursor, GROUP_MESSAGE_HASH_TYPE),
                getLong(cursor, GROUP_MESSAGE_HASH_ID),
                getString(cursor, GROUP_MESSAGE_HASH_CONTENT_KEY),
                getInt(cursor, GROUP_MESSAGE_EDIT),
                getInt(cursor, GROUP_MESSAGE_FROM),
                getLong(cursor, GROUP_MESSAGE_SEND_TIME),
                getLong(cursor, GROUP_MESSAGE_SERVER_TIME),
                getLong(cursor, GROUP_MESSAGE_GLOBAL_ID),
                getLong(cursor, GROUP_MESSAGE_READ_TO_DELETE_MILLISEC),
                getLong(cursor, GROUP_MESSAGE_BURN_TIME),
                getString(cursor, GROUP_MESSAGE_FROM_UUID),
                getInt(cursor, GROUP_MESSAGE_PLAY_STATUS),
                getString(cursor, GROUP_MESSAGE_FEEDBACK_RECORD),
                getInt(cursor, GROUP_MESSAGE_NOTE_TYPE),
                getString(cursor, GROUP_MESSAGE_DATE),
                getInt(cursor, GROUP_MESSAGE_NEED_CHECKED_KEYWORD));
    }

    /**
     * Arguments follow the GroupInfo constructor's order; flags go through getBoolean.
     */
    private GroupInfo cursorToGroupInfo(Cursor cursor) {
        return new GroupInfo(
                getLong(cursor, COMMON_ID),
                getString(cursor, GROUP_INFO_INVITER),
                getString(cursor, GROUP_INFO_MEMBER_LIST),
                getString(cursor, GROUP_INFO_GROUP_NAME),
                getLong(cursor, GROUP_INFO_LAST_UPDATE_TIME),
                getString(cursor, GROUP_INFO_INPUT_TEXT),
                getLong(cursor, GROUP_INFO_LAST_MESSAGE_ID),
                getBoolean(cursor, GROUP_INFO_FAVORITE),
                getLong(cursor, GROUP_INFO_LAST_ANNOUNCE),
                getBoolean(cursor, GROUP_INFO_MUTE),
                getInt(cursor, GROUP_INFO_STATUS),
                getString(cursor, GROUP_INFO_PHOTO_KEY),
                getLong(cursor, GROUP_INFO_HASH_ID),
                getBoolean(cursor, GROUP_INFO_NO_READ),
                getLong(cursor, GROUP_INFO_RECEIVE_INVITE_TIME),
                getLong(cursor, GROUP_INFO_SUB_TOPIC_TIME),
                getInt(cursor, GROUP_INFO_NEW_INVITE),
                getBoolean(cursor, GROUP_INFO_CHECK_INSTANT_MESSAGE),
                getLong(cursor, GROUP_INFO_DELETE_MILLISEC),
                getLong(cursor, GROUP_INFO_CONFIRM_DATE),
                getLong(cursor, GROUP_INFO_READ_TO_DELETE_MILLISEC),
                getBoolean(cursor, GROUP_INFO_BURN_MSG_SWITCH),
                getLong(cursor, GROUP_INFO_SEND_DELETE_MILLISEC),
                getString(cursor, GROUP_INFO_BACKGROUND_FILE_NAME),
                getString(cursor, GROUP_INFO_QR_CODE_TOKEN),
                getLong(cursor, GROUP_INFO_KEEP_MUTE_MILLISEC),
                getString(cursor, GROUP_INFO_BOT_IDS),
                getBoolean(cursor, GROUP_INFO_PRIVATE_MESSAGE_PERMISSION),
                getInt(cursor, GROUP_INFO_MEMBER_ADMIN_LEVEL),
                getBoolean(cursor, GROUP_INFO_ILLEGAL_ALERT),
                getString(cursor, GROUP_INFO_BACKGROUND_KEY),
                getLong(cursor, GROUP_INFO_CHATROOM_FUNCTION_CONTROL),
                getLong(cursor, GROUP_INFO_MEMBER_MODIFY_TIME),
                getInt(cursor, GROUP_INFO_MEMBER_COUNT),
                getInt(cursor, GROUP_INFO_RELATION));
    }

    private GroupKey cursorToGroupKey(Cursor cursor) {
        return new GroupKey(
                getLong(cursor, COMMON_ID),
                getInt(cursor, GROUP_KEY_HASH_TYPE),
                getString(cursor, GROUP_KEY_KEY),
                getLong(cursor, GROUP_KEY_HASH_ID),
                getLong(cursor, GROUP_KEY_GROUP_ID),
                getInt(cursor, GROUP_KEY_SEND_COUNT),
                getLong(cursor, GROUP_KEY_CREATE_TIME));
    }

    private Announce cursorToAnnounce(Cursor cursor) {
        return new Announce(
                getLong(cursor, COMMON_ID),
                getString(cursor, ANNOUNCE_OWNER),
                getString(cursor, ANNOUNCE_SUBJECT),
                getString(cursor, ANNOUNCE_CONTENT),
                getLong(cursor, ANNOUNCE_CHATROOM_ID),
                getLong(cursor, ANNOUNCE_START_DATE),
                getLong(cursor, ANNOUNCE_END_DATE),
                getLong(cursor, ANNOUNCE_ID),
                getInt(cursor, ANNOUNCE_TYPE),
                getInt(cursor, ANNOUNCE_STATUS),
                getInt(cursor, ANNOUNCE_READ_COUNT),
                getInt(cursor, ANNOUNCE_MSG_TYPE));
    }

    /**
     * Tags are read by their tag_id rather than the common id column.
     */
    private TagBean cursorToTagBean(Cursor cursor) {
        return new TagBean(
                getLong(cursor, TAG_TAG_ID),
                getString(cursor, TAG_TAG_NAME),
                getInt(cursor, TAG_MEMBER_COUNT),
                getInt(cursor, TAG_STATUS),
                getInt(cursor, TAG_NEW_TAG));
    }

    private TagContactBean cursorToTagContactBean(Cursor cursor) {
        return new TagContactBean(
                getLong(cursor, TAG_CONTACT_TAG_ID),
                getString(cursor, TAG_CONTACT_USER_NAME),
                getLong(cursor, TAG_CONTACT_USER_ID),
                getInt(cursor, TAG_CONTACT_CONTACT_TYPE),
                getInt(cursor, TAG_CONTACT_STATUS));
    }

    /**
     * false marks a one-to-one schedule.
     */
    private ScheduleMessageBean cursorToScheduleMessage(Cursor cursor) {
        return new ScheduleMessageBean(
                getString(cursor, SCHEDULE_MESSAGE_TASK_ID),
                getLong(cursor, SCHEDULE_MESSAGE_CHATROOM_ID),
                getInt(cursor, SCHEDULE_MESSAGE_TYPE),
                getString(cursor, SCHEDULE_MESSAGE_MSG),
                getLong(cursor, SCHEDULE_MESSAGE_CREATE_TIME),
                getLong(cursor, SCHEDULE_MESSAGE_TASK_TIME),
                false);
    }

    /**
     * true marks a group schedule; the group id fills the room id slot.
     */
    private ScheduleMessageBean cursorToScheduleGroupMessage(Cursor cursor) {
        return new ScheduleMessageBean(
                getString(cursor, SCHEDULE_GROUP_MESSAGE_TASK_ID),
                getLong(cursor, SCHEDULE_GROUP_MESSAGE_GROUP_ID),
                getInt(cursor, SCHEDULE_GROUP_MESSAGE_TYPE),
                getString(cursor, SCHEDULE_GROUP_MESSAGE_MSG),
                getLong(cursor, SCHEDULE_GROUP_MESSAGE_CREATE_TIME),
                getLong(cursor, SCHEDULE_GROUP_MESSAGE_TASK_TIME),
                true);
    }

    private ReminderMessageBean cursorToReminderMessage(Cursor cursor) {
        return new ReminderMessageBean(
                getLong(cursor, COMMON_ID),
                getLong(cursor, REMINDER_MESSAGE_CHATROOM_ID),
                getLong(cursor, REMINDER_MESSAGE_GLOBAL_ID),
                getString(cursor, REMINDER_MESSAGE_MSG),
                getInt(cursor, REMINDER_MESSAGE_TYPE),
                getString(cursor, REMINDER_MESSAGE_OWNER),
                getLong(cursor, REMINDER_MESSAGE_CREATE_TIME),
                getLong(cursor, REMINDER_MESSAGE_TRIGGER_TIME),
                getBoolean(cursor, REMINDER_MESSAGE_ISGROUP));
    }

    private SearchMessage cursorToSearchMessage(Cursor cursor) {
        return new SearchMessage(
                getLong(cursor, COMMON_ID),
                getLong(cursor, SEARCH_MESSAGE_MSG_ID),
                getString(cursor, SEARCH_MESSAGE_MSG),
                getLong(cursor, SEARCH_MESSAGE_CHAT_ROOM_ID),
                getLong(cursor, SEARCH_MESSAGE_GROUP_ID),
                getLong(cursor, SEARCH_MESSAGE_DUEDATE),
                getLong(cursor, SEARCH_MESSAGE_SERVER_TIME),
                getLong(cursor, SEARCH_MESSAGE_TR_TIME));
    }

    /**
     * false marks one-to-one feedback.
     */
    private FeedbackMessage cursorToFeedbackMessage(Cursor cursor) {
        return new FeedbackMessage(
                getLong(cursor, FEEDBACK_MESSAGE_GLOBAL_ID),
                getLong(cursor, FEEDBACK_MESSAGE_CHATROOM_ID),
                getInt(cursor, FEEDBACK_MESSAGE_TYPE),
                getInt(cursor, FEEDBACK_MESSAGE_VALUE),
                getString(cursor, FEEDBACK_MESSAGE_COMMENT),
                getLong(cursor, FEEDBACK_MESSAGE_FEEDBACK_ID),
                getLong(cursor, FEEDBACK_MESSAGE_SERVER_TIME),
                getString(cursor, FEEDBACK_MESSAGE_OWNER),
                getLong(cursor, FEEDBACK_MESSAGE_DUEDATE),
                false);
    }

    /**
     * true marks group feedback; the group id fills the chat room slot.
     */
    private FeedbackMessage cursorToFeedbackGroupMessage(Cursor cursor) {
        return new FeedbackMessage(
                getLong(cursor, FEEDBACK_GROUP_MESSAGE_GLOBAL_ID),
                getLong(cursor, FEEDBACK_GROUP_MESSAGE_GROUP_ID),
                getInt(cursor, FEEDBACK_GROUP_MESSAGE_TYPE),
                getInt(cursor, FEEDBACK_GROUP_MESSAGE_VALUE),
                getString(cursor, FEEDBACK_GROUP_MESSAGE_COMMENT),
                getLong(cursor, FEEDBACK_GROUP_MESSAGE_FEEDBACK_ID),
                getLong(cursor, FEEDBACK_GROUP_MESSAGE_SERVER_TIME),
                getString(cursor, FEEDBACK_GROUP_MESSAGE_OWNER),
                getLong(cursor, FEEDBACK_GROUP_MESSAGE_DUEDATE),
                true);
    }

    /**
     * GROUP_READ_ID holds the group id, not a row id.
     */
    private GroupRead cursorToGroupRead(Cursor cursor) {
        return new GroupRead(
                getLong(cursor, GROUP_READ_ID),
                getString(cursor, GROUP_READ_ACCOUNT_NAME),
                getLong(cursor, GROUP_READ_TIME));
    }

    private NoDisturbData cursorToNoDisturbSchedule(Cursor cursor) {
        return new NoDisturbData(
                getLong(cursor, COMMON_ID),
                getInt(cursor, NO_DISTURB_TYPE),
                getString(cursor, NO_DISTURB_TARGET),
                getLong(cursor, NO_DISTURB_FROM),
                getLong(cursor, NO_DISTURB_TO),
                getInt(cursor, NO_DISTURB_REPEAT),
                getString(cursor, NO_DISTURB_AUTO_REPLY));
    }

    private UrlPreviewLinksBean cursorToUrlPreviewLinks(Cursor cursor) {
        return new UrlPreviewLinksBean(
                getString(cursor, URL_PREVIEW_LINK),
                getString(cursor, URL_PREVIEW_TITLE),
                getString(cursor, URL_PREVIEW_DESCRIPTION),
                getString(cursor, URL_PREVIEW_IMAGE_URL));
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: single rows
    // ---------------------------------------------------------------------------------------------

    public GroupChatMessage getGroupMessageById(long id) {
        // Null when absent.
        return readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null, COMMON_ID + " = ?",
                args(id), null, null, null), this::cursorToGroupChatMessage);
    }

    public GroupChatMessage getGroupMessage(long id) {
        return getGroupMessageById(id);
    }

    public GroupChatMessage getGroupMessageByGlobalId(long globalId) {
        // Hidden rows are included.
        return getGroupMessageByGlobalId(globalId, false);
    }

    /**
     * With onlyShown, a hidden row (show 0) counts as missing, so callers that need the message to
     * still be on screen get null for it.
     */
    public GroupChatMessage getGroupMessageByGlobalId(long globalId, boolean onlyShown) {
        // Newest row with that global id.
        String where = GROUP_MESSAGE_GLOBAL_ID + " = ?" + (onlyShown ? " AND " + GROUP_MESSAGE_SHOW + " = 1" : "");
        return readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null, where, args(globalId),
                null, null, COMMON_ID + " DESC", "1"), this::cursorToGroupChatMessage);
    }

    /** Own message sent from another device: matched by the sender's tr_id and tr_time. */
    public GroupChatMessage getGroupMessageByOwnerAndTrIdTrTime(String owner, long trId, long trTime) {
        // Null when no row matches all three values.
        return readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null,
                GROUP_MESSAGE_OWNER + " = ? AND " + GROUP_MESSAGE_TR_ID + " = ? AND " + GROUP_MESSAGE_TR_TIME + " = ?",
                args(owner, trId, trTime), null, null, null, "1"), this::cursorToGroupChatMessage);
    }

    /** Own message sent from this device: its local row id went out as the message id. */
    public GroupChatMessage getGroupMessageByOwnerAndIdTrTime(String owner, long id, long trTime) {
        return readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null,
                GROUP_MESSAGE_OWNER + " = ? AND " + COMMON_ID + " = ? AND " + GROUP_MESSAGE_TR_TIME + " = ?",
                args(owner, id, trTime), null, null, null, "1"), this::cursorToGroupChatMessage);
    }

    /**
     * Returns the id of a stored row with the same owner, time and id, or -1. A row received from
     * the server carries the sender's id in tr_id; an own row sent from this device carries its
     * local id as the message id and tr_id -1.
     */
    public long checkGroupMessageDuplicate(String owner, long time, long id) {
        // Example: owner "bob", time 1,000 and id 42 match a received row with tr_id 42, or an own
        // row with tr_id -1 and _id 42; when neither exists the result is -1.
        return queryLong("SELECT " + COMMON_ID + " FROM " + GROUP_MESSAGE_TABLE_NAME
                        + " WHERE " + GROUP_MESSAGE_OWNER + " = ? AND " + GROUP_MESSAGE_TR_TIME + " = ? AND ("
                        + GROUP_MESSAGE_TR_ID + " = ? OR (" + GROUP_MESSAGE_TR_ID + " = -1 AND " + COMMON_ID + " = ?)) LIMIT 1",
                args(owner, time, id, id), -1L);
    }

    public GroupChatMessage getSpeakerLastGroupMessage(long groupId, String speakerAccount) {
        // Newest shown row of that member by GROUP_ORDER_DESC.
        return readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null,
                GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_OWNER + " = ?",
                args(groupId, speakerAccount), null, null, GROUP_ORDER_DESC, "1"), this::cursorToGroupChatMessage);
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: saving
    // ---------------------------------------------------------------------------------------------

    /**
     * Saves a group message made on this device (announcements, sends, local notes). It has no
     * server time yet, so send_time stands in until the server's acknowledgement replaces it.
     * Feedback rows (type 200) are stored hidden, like received ones. With updateLastMessage the
     * group's last message moves to this row. Returns the new row id, or -1.
     */
    public long saveGroupMessage(long groupId, int msgType, long trId, String owner, String receiver,
                                 String msg, int hashType, long hashId, String hashContentKey, long trTime,
                                 boolean updateLastMessage, int fromDevice, long sendTime, long duedate,
                                 String fromUuid, long readToDeleteMillisecond) {
        // Type 200 is stored with show 0 and every other type with 1; status 0, server time =
        // sendTime, global id -1 and need_checked_keyword 1.
        return saveGroupMessage(groupId, msgType, trId, owner, receiver, msg, hashType, hashId, hashContentKey,
                trTime, updateLastMessage, fromDevice, sendTime, duedate, msgType == 200 ? 0 : 1, 0,
                sendTime, -1L, fromUuid, readToDeleteMillisecond, 1);
    }

    /**
     * Full form, used for received messages: show, status, server time, global id and
     * need_checked_keyword come from the caller. Visible text rows are indexed in search_message.
     */
    public long saveGroupMessage(long groupId, int msgType, long trId, String owner, String receiver,
                                 String msg, int hashType, long hashId, String hashContentKey, long trTime,
                                 boolean updateLastMessage, int fromDevice, long sendTime, long duedate,
                                 int show, int status, long serverTime, long globalId, String fromUuid,
                                 long readToDeleteMillisecond, int needCheckedKeyword) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_GROUP_ID, groupId);
        values.put(GROUP_MESSAGE_TYPE, msgType);
        values.put(GROUP_MESSAGE_TR_ID, trId);
        values.put(GROUP_MESSAGE_OWNER, owner == null ? "" : owner);
        values.put(GROUP_MESSAGE_RECEIVER, receiver == null ? "" : receiver);
        values.put(GROUP_MESSAGE_MSG, msg == null ? "" : msg);
        values.put(GROUP_MESSAGE_HASH_TYPE, hashType);
        values.put(GROUP_MESSAGE_HASH_ID, hashId);
        values.put(GROUP_MESSAGE_HASH_CONTENT_KEY, hashContentKey);
        // time and tr_time both get trTime.
        values.put(GROUP_MESSAGE_TIME, trTime);
        values.put(GROUP_MESSAGE_TR_TIME, trTime);
        values.put(GROUP_MESSAGE_FROM, fromDevice);
        values.put(GROUP_MESSAGE_SEND_TIME, sendTime);
        values.put(GROUP_MESSAGE_DUEDATE, duedate);
        values.put(GROUP_MESSAGE_SHOW, show);
        values.put(GROUP_MESSAGE_STATUS, status);
        values.put(GROUP_MESSAGE_SERVER_TIME, serverTime);
        values.put(GROUP_MESSAGE_GLOBAL_ID, globalId);
        values.put(GROUP_MESSAGE_FROM_UUID, fromUuid);
        values.put(GROUP_MESSAGE_READ_TO_DELETE_MILLISEC, readToDeleteMillisecond);
        values.put(GROUP_MESSAGE_NEED_CHECKED_KEYWORD, needCheckedKeyword);
        long id;
        // An insert that throws, such as on a constraint, returns -1 just like a failed insert.
        try {
            id = db().insert(GROUP_MESSAGE_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (id == -1) {
            return -1;
        }
        // Same indexing rule as for one-to-one messages; group rows go into the index with chat
        // room -1.
        if (show == 1 && msgType == 0 && hashType != 4 && status >= 0) {
            saveSearchMessage(id, -1, groupId, msg, duedate, serverTime, trTime);
        }
        if (updateLastMessage) {
            // Conditional move: an older message arriving late leaves a newer last message in
            // place.
            updateGroupLastMessageIfNewer(groupId, id, serverTime, trTime);
        }
        return id;
    }

    /**
     * Saves an own text-like message about to be sent; the group's last message moves to it.
     */
    public long saveGroupTextMessage(long groupId, int msgType, String owner, String receiver, String msg,
                                     int hashType, long hashId, String hashContentKey, long trTime,
                                     int fromDevice, long sendTime, long duedate, String fromUuid,
                                     long readToDeleteMillisecond) {
        // tr_id -1 marks an own row sent from this device, which checkGroupMessageDuplicate
        // matches by its row id.
        return saveGroupMessage(groupId, msgType, -1L, owner, receiver, msg, hashType, hashId, hashContentKey,
                trTime, true, fromDevice, sendTime, duedate, fromUuid, readToDeleteMillisecond);
    }

    /**
     * MsgContentBean extracts the searchable text from the stored message. One-to-one rows pass
     * group -1 and group rows pass chat room -1, and the index updates and deletes select on that
     * -1. A failure is only printed, leaving the message saved without an index row.
     */
    private void saveSearchMessage(long messageId, long chatRoomId, long groupId, String msg, long duedate, long serverTime, long trTime) {
        try {
            MsgContentBean msgContentBean = new MsgContentBean(msg, 0, 0);
            ContentValues values = new ContentValues();
            values.put(SEARCH_MESSAGE_MSG_ID, messageId);
            values.put(SEARCH_MESSAGE_MSG, msgContentBean.getMsg());
            values.put(SEARCH_MESSAGE_CHAT_ROOM_ID, chatRoomId);
            values.put(SEARCH_MESSAGE_GROUP_ID, groupId);
            values.put(SEARCH_MESSAGE_DUEDATE, duedate);
            values.put(SEARCH_MESSAGE_SERVER_TIME, serverTime);
            values.put(SEARCH_MESSAGE_TR_TIME, trTime);
            db().insert(SEARCH_MESSAGE_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteGroupSearchMessages(List<Long> messageIds) {
        // An empty list returns early.
        if (messageIds.isEmpty()) {
            return;
        }
        // Group index rows are the ones with chat room -1.
        db().delete(SEARCH_MESSAGE_TABLE_NAME, SEARCH_MESSAGE_CHAT_ROOM_ID + " = -1 AND "
                + SEARCH_MESSAGE_MSG_ID + " IN (" + placeholders(messageIds.size()) + ")", listArgs(messageIds));
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: updates
    // ---------------------------------------------------------------------------------------------

    private int updateGroupMessageColumn(long id, ContentValues values) {
        // Rows changed, 0 when the id is absent.
        return db().update(GROUP_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    /** Replaces the body; an indexed text row gets its search text replaced too. */
    public void updateGroupMessageById(long id, String msg) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_MSG, msg);
        updateGroupMessageColumn(id, values);
        try {
            ContentValues search = new ContentValues();
            // The index keeps the extracted text; if extraction throws, only the index stays as it
            // was.
            search.put(SEARCH_MESSAGE_MSG, new MsgContentBean(msg, 0, 0).getMsg());
            db().update(SEARCH_MESSAGE_TABLE_NAME, search, SEARCH_MESSAGE_CHAT_ROOM_ID + " = -1 AND "
                    + SEARCH_MESSAGE_MSG_ID + " = ?", args(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The per-row updates, index included, run inside one transaction.
     */
    public void updateGroupMessagesById(HashMap<Long, String> messages) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (Map.Entry<Long, String> entry : messages.entrySet()) {
                updateGroupMessageById(entry.getKey(), entry.getValue());
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateGroupMessageStatusById(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_STATUS, status);
        updateGroupMessageColumn(id, values);
    }

    /** Moves the status forward only; a lower status than the stored one is ignored. */
    public void updateGroupMessageStatusIfNewer(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_STATUS, status);
        // Example: stored 2 and new 1 leave 2; stored 1 and new 3 give 3.
        db().update(GROUP_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ? AND " + GROUP_MESSAGE_STATUS + " < ?", args(id, status));
    }

    public void updateGroupMessageTypeById(long id, int msgType) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_TYPE, msgType);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessagePlayStatusById(long id, int playStatus) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_PLAY_STATUS, playStatus);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageShow(long id, int show) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_SHOW, show);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageNoteType(long id, int noteType) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_NOTE_TYPE, noteType);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageEditById(boolean edit, long id) {
        ContentValues values = new ContentValues();
        // The Boolean is stored as 1 or 0.
        values.put(GROUP_MESSAGE_EDIT, edit ? 1 : 0);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageHashTypeById(int hashType, long id) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_HASH_TYPE, hashType);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageHashIdById(long id, long hashId) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_HASH_ID, hashId);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupMessageTrTimeById(long id, long trTime) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_TR_TIME, trTime);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupSendTimeById(long id, long sendTime) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_SEND_TIME, sendTime);
        updateGroupMessageColumn(id, values);
    }

    public void updateGroupServerTimeById(long id, long serverTime) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_SERVER_TIME, serverTime);
        updateGroupMessageColumn(id, values);
        ContentValues search = new ContentValues();
        search.put(SEARCH_MESSAGE_SERVER_TIME, serverTime);
        // The index row's server time follows, so search results sort the same way as the chat.
        db().update(SEARCH_MESSAGE_TABLE_NAME, search, SEARCH_MESSAGE_CHAT_ROOM_ID + " = -1 AND "
                + SEARCH_MESSAGE_MSG_ID + " = ?", args(id));
    }

    /** Stores the server's global id and time for a row; returns the number of rows changed. */
    public int updateGroupMessageGlobalUdAndServerTimeById(long id, long globalId, long serverTime) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_GLOBAL_ID, globalId);
        values.put(GROUP_MESSAGE_SERVER_TIME, serverTime);
        // Rows changed in group_message; the index update's result is not counted.
        int rows = updateGroupMessageColumn(id, values);
        ContentValues search = new ContentValues();
        search.put(SEARCH_MESSAGE_SERVER_TIME, serverTime);
        db().update(SEARCH_MESSAGE_TABLE_NAME, search, SEARCH_MESSAGE_CHAT_ROOM_ID + " = -1 AND "
                + SEARCH_MESSAGE_MSG_ID + " = ?", args(id));
        return rows;
    }

    public void markGroupMessageAsRead(long id) {
        ContentValues values = new ContentValues();
        // read_count 1 marks the row read.
        values.put(GROUP_MESSAGE_READ_COUNT, 1);
        updateGroupMessageColumn(id, values);
    }

    /** Clears need_checked_keyword on the listed rows once their keywords have been checked. */
    public void updateGroupNeedCheckedKeywords(ArrayList<Long> ids) {
        // An empty list returns early.
        if (ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_NEED_CHECKED_KEYWORD, 0);
        db().update(GROUP_MESSAGE_TABLE_NAME, values, COMMON_ID + " IN (" + placeholders(ids.size()) + ")", listArgs(ids));
    }

    /** Due date of every message of one group becomes its tr_time plus the given span. */
    public void updateGroupMessageDuedateWithgroupId(long dueDateMillis, long groupId) {
        // No CASE here: dueDateMillis is always added, and the group's search rows get the same
        // due date from their own tr_time. Example: tr_time 1,000 with 86,400,000 gives
        // 86,401,000.
        db().execSQL("UPDATE " + GROUP_MESSAGE_TABLE_NAME + " SET " + GROUP_MESSAGE_DUEDATE + " = "
                + GROUP_MESSAGE_TR_TIME + " + ? WHERE " + GROUP_MESSAGE_GROUP_ID + " = ?", new Object[]{dueDateMillis, groupId});
        db().execSQL("UPDATE " + SEARCH_MESSAGE_TABLE_NAME + " SET " + SEARCH_MESSAGE_DUEDATE + " = "
                + SEARCH_MESSAGE_TR_TIME + " + ? WHERE " + SEARCH_MESSAGE_GROUP_ID + " = ?", new Object[]{dueDateMillis, groupId});
    }

    /** Same as updateGroupMessageDuedateWithgroupId for every group not in exceptGroupIds. */
    public void updateGroupMessageDuedateWithExceptList(long dueDateMillis, ArrayList<Long> exceptGroupIds) {
        // The %s is filled by String.format with the group_message column; the search update
        // builds its own clause with the same number of ?.
        String except = exceptGroupIds.isEmpty() ? ""
                : " WHERE %s NOT IN (" + placeholders(exceptGroupIds.size()) + ")";
        // dueDateMillis first, then the excepted ids. Example: except [3, 9] gives {d, 3, 9}.
        Object[] bind = new Object[exceptGroupIds.size() + 1];
        bind[0] = dueDateMillis;
        for (int i = 0; i < exceptGroupIds.size(); i++) {
            bind[i + 1] = exceptGroupIds.get(i);
        }
        db().execSQL("UPDATE " + GROUP_MESSAGE_TABLE_NAME + " SET " + GROUP_MESSAGE_DUEDATE + " = "
                + GROUP_MESSAGE_TR_TIME + " + ?" + String.format(except, GROUP_MESSAGE_GROUP_ID), bind);
        // The same bind array fits both statements, since each has one ? for the span and one per
        // excepted id.
        db().execSQL("UPDATE " + SEARCH_MESSAGE_TABLE_NAME + " SET " + SEARCH_MESSAGE_DUEDATE + " = "
                + SEARCH_MESSAGE_TR_TIME + " + ? WHERE " + SEARCH_MESSAGE_CHAT_ROOM_ID + " = -1"
                + (exceptGroupIds.isEmpty() ? "" : " AND " + SEARCH_MESSAGE_GROUP_ID + " NOT IN ("
                + placeholders(exceptGroupIds.size()) + ")"), bind);
    }

    /**
     * Starts the read-to-delete countdown (burn_time = readTime + read_to_delete_millisecond) of the
     * group's messages read by readTime whose countdown has not started. With selfRead the account
     * has read other members' messages; otherwise other members have read the account's own ones.
     * Returns whether any row changed.
     */
    public boolean updateGroupBurnTime(long groupId, long readTime, boolean selfRead) {
        // selfRead picks owner ≠ mAccount (others' messages read by this account) or owner =
        // mAccount (own messages read by others).
        String where = GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_READ_TO_DELETE_MILLISEC + " > 0 AND "
                + GROUP_MESSAGE_BURN_TIME + " <= 0 AND " + GROUP_MESSAGE_SERVER_TIME + " <= ? AND "
                + GROUP_MESSAGE_OWNER + (selfRead ? " != ?" : " = ?");
        String[] whereArgs = args(groupId, readTime, mAccount);
        // Counted first because execSQL gives no row count.
        if (count(GROUP_MESSAGE_TABLE_NAME, where, whereArgs) == 0) {
            return false;
        }
        // Bind order: readTime for the SET, then the WHERE's group id, readTime and account.
        // Example: readTime 20,000 with period 5,000 gives burn time 25,000.
        db().execSQL("UPDATE " + GROUP_MESSAGE_TABLE_NAME + " SET " + GROUP_MESSAGE_BURN_TIME + " = ? + "
                + GROUP_MESSAGE_READ_TO_DELETE_MILLISEC + " WHERE " + where, new Object[]{readTime, groupId, readTime, mAccount});
        return true;
    }

    /**
     * This account read other members' messages of the group up to readTime. Read-to-delete
     * messages are marked only by a local read (isLocalRead), as for one-to-one chats; a read
     * synced from another device leaves them unread. Returns true when any row changed.
     */
    public boolean updateSelfGroupMessageRead(long groupId, long readTime, boolean isLocalRead) {
        ContentValues values = new ContentValues();
        values.put(GROUP_MESSAGE_READ_COUNT, 1);
        String where = GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_OWNER + " != ? AND "
                + GROUP_MESSAGE_READ_COUNT + " = 0 AND " + GROUP_MESSAGE_SERVER_TIME + " <= ?"
                + (isLocalRead ? "" : " AND " + GROUP_MESSAGE_READ_TO_DELETE_MILLISEC + " <= 0");
        // True when at least one row was marked.
        return db().update(GROUP_MESSAGE_TABLE_NAME, values, where, args(groupId, mAccount, readTime)) > 0;
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: deleting
    // ---------------------------------------------------------------------------------------------

    private void deleteGroupMessageIds(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            // Slices of 500 keep each IN list to at most 500 bound values, since SQLite limits the
            // number of parameters per statement. Example: 1,200 ids run as 500, 500 and 200.
            for (int from = 0; from < ids.size(); from += 500) {
                List<Long> part = ids.subList(from, Math.min(ids.size(), from + 500));
                database.delete(GROUP_MESSAGE_TABLE_NAME, COMMON_ID + " IN (" + placeholders(part.size()) + ")", listArgs(part));
                deleteGroupSearchMessages(part);
                // Link rows of group messages (is_group 1) go with them.
                database.delete(LINK_MESSAGE_TABLE_NAME, LINK_MESSAGE_IS_GROUP + " = 1 AND " + LINK_MESSAGE_MSGID
                        + " IN (" + placeholders(part.size()) + ")", listArgs(part));
            }
            // Commits only after every slice has been handled.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteGroupMessage(long id) {
        // A one-element list through the batch path, so the index and link rows go too.
        deleteGroupMessageIds(Collections.singletonList(id));
    }

    public void deleteGroupMessage(ArrayList<GroupChatMessage> messages) {
        ArrayList<Long> ids = new ArrayList<>();
        for (GroupChatMessage message : messages) {
            ids.add(message.getId());
        }
        deleteGroupMessageIds(ids);
    }

    /** Turns rows into placeholders of the given type (400 removed, 401 expired) with no content. */
    private void markGroupMessagesRemoved(ArrayList<GroupChatMessage> messages, int placeholderType) {
        ArrayList<Long> ids = new ArrayList<>();
        for (GroupChatMessage message : messages) {
            ids.add(message.getId());
        }
        if (ids.isEmpty()) {
            return;
        }
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (int from = 0; from < ids.size(); from += 500) {
                List<Long> part = ids.subList(from, Math.min(ids.size(), from + 500));
                ContentValues values = new ContentValues();
                // The row stays, with the new type and empty text, so the group's last message can
                // still point at it; its index and link rows are removed.
                values.put(GROUP_MESSAGE_TYPE, placeholderType);
                values.put(GROUP_MESSAGE_MSG, "");
                database.update(GROUP_MESSAGE_TABLE_NAME, values, COMMON_ID + " IN (" + placeholders(part.size()) + ")", listArgs(part));
                deleteGroupSearchMessages(part);
                database.delete(LINK_MESSAGE_TABLE_NAME, LINK_MESSAGE_IS_GROUP + " = 1 AND " + LINK_MESSAGE_MSGID
                        + " IN (" + placeholders(part.size()) + ")", listArgs(part));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * deleteType 0 removes the rows. deleteType 1 (deleted for everyone) keeps each row as a
     * placeholder: "removed" (type 400), or "expired" (type 401) when expired is set.
     */
    public void deleteGroupMessage(ArrayList<GroupChatMessage> messages, int deleteType, boolean expired) {
        if (deleteType == 1) {
            // 401 when expired, otherwise 400.
            markGroupMessagesRemoved(messages, expired ? 401 : 400);
        } else {
            deleteGroupMessage(messages);
        }
    }

    /**
     * Deletion ordered by another member: each row stays as a "removed" placeholder (type 400), so
     * the group's last message keeps pointing at an existing row.
     */
    public void deleteGroupMessageByOthers(ArrayList<GroupChatMessage> messages) {
        markGroupMessagesRemoved(messages, 400);
    }

    public void forceDeleteGroupMessage(long id) {
        // Same as deleteGroupMessage(id).
        deleteGroupMessage(id);
    }

    /** Deletes every message of the listed groups and clears their last message. */
    public void deleteGroupMessageByGroupId(ArrayList<Long> groupIds) {
        if (groupIds.isEmpty()) {
            return;
        }
        // One IN fragment serves every statement, each binding the ids in list order.
        String in = " IN (" + placeholders(groupIds.size()) + ")";
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            // Link rows go first: they are found through the group's message ids, which the next
            // delete removes.
            database.execSQL("DELETE FROM " + LINK_MESSAGE_TABLE_NAME + " WHERE " + LINK_MESSAGE_IS_GROUP + " = 1 AND "
                    + LINK_MESSAGE_MSGID + " IN (SELECT " + COMMON_ID + " FROM " + GROUP_MESSAGE_TABLE_NAME
                    + " WHERE " + GROUP_MESSAGE_GROUP_ID + in + ")", groupIds.toArray());
            database.delete(GROUP_MESSAGE_TABLE_NAME, GROUP_MESSAGE_GROUP_ID + in, listArgs(groupIds));
            // Index rows of these groups, by group id.
            database.delete(SEARCH_MESSAGE_TABLE_NAME, SEARCH_MESSAGE_GROUP_ID + in, listArgs(groupIds));
            ContentValues values = new ContentValues();
            values.put(GROUP_INFO_LAST_MESSAGE_ID, -1);
            // -1 clears the last message.
            database.update(GROUP_INFO_TABLE_NAME, values, COMMON_ID + in, listArgs(groupIds));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------
    // chat history export
    // ---------------------------------------------------------------------------------------

    /** Earliest and latest server time of the contact's shown messages; both 0 when it has none. */
    public ServerTimeBean getMinAndMaxServerTimeFromChatMessage(Contact contact) {
        long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName());
        // MIN and MAX over no rows are NULL and read as 0; no room gives -1 and likewise 0 and 0.
        return readFirst(readDb().rawQuery("SELECT MIN(" + MESSAGE_SERVER_TIME + ") AS min_time, MAX(" + MESSAGE_SERVER_TIME
                        + ") AS max_time FROM " + MESSAGE_TABLE_NAME + " WHERE " + MESSAGE_CHAT_ROOM_ID + " = ? AND "
                        + MESSAGE_SHOW + " = 1 AND " + MESSAGE_SERVER_TIME + " > 0", args(chatRoomId)),
                cursor -> new ServerTimeBean(getLong(cursor, "min_time"), getLong(cursor, "max_time")));
    }

    /** Earliest and latest server time of the group's shown messages; both 0 when it has none. */
    public ServerTimeBean getMinAndMaxServerTimeFromGroupMessage(long groupId) {
        return readFirst(readDb().rawQuery("SELECT MIN(" + GROUP_MESSAGE_SERVER_TIME + ") AS min_time, MAX(" + GROUP_MESSAGE_SERVER_TIME
                        + ") AS max_time FROM " + GROUP_MESSAGE_TABLE_NAME + " WHERE " + GROUP_MESSAGE_GROUP_ID + " = ? AND "
                        + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_SERVER_TIME + " > 0", args(groupId)),
                cursor -> new ServerTimeBean(getLong(cursor, "min_time"), getLong(cursor, "max_time")));
    }

    /**
     * The contact's shown messages with server time in [beginServerTime, endServerTime]. The newest
     * comes first as the period's end mark, then all of them oldest first; each carries the total
     * count as its progress.
     */
    public Observable<BaseMessageBean> getObservableChatMessagesHistory(Contact contact, long beginServerTime, long endServerTime) {
        // Observable.create defers the query until subscription.
        return Observable.create(emitter -> {
            long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName());
            ArrayList<ChatMessage> messages = queryMessages(MESSAGE_CHAT_ROOM_ID + " = ? AND " + MESSAGE_SHOW + " = 1 AND "
                            + MESSAGE_SERVER_TIME + " >= ? AND " + MESSAGE_SERVER_TIME + " <= ?",
                    args(chatRoomId, beginServerTime, endServerTime), MESSAGE_SERVER_TIME + " ASC, " + MESSAGE_TR_TIME + " ASC", null);
            // An empty range emits only onComplete.
            if (!messages.isEmpty()) {
                for (ChatMessage message : messages) {
                    // Every message carries the total count as its progress.
                    message.setProgress(messages.size());
                }
                // The newest goes out first and again within the full run, so a subscriber sees
                // size + 1 items. Example: 3 messages give newest, then oldest, middle, newest.
                emitter.onNext(messages.get(messages.size() - 1));
                for (ChatMessage message : messages) {
                    emitter.onNext(message);
                }
            }
            emitter.onComplete();
        });
    }

    /**
     * The group's shown messages with server time in [beginServerTime, endServerTime], emitted as
     * getObservableChatMessagesHistory does.
     */
    public Observable<BaseMessageBean> getObservableGroupMessagesHistory(long groupId, long beginServerTime, long endServerTime) {
        return Observable.create(emitter -> {
            ArrayList<GroupChatMessage> messages = queryGroupMessages(GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW
                            + " = 1 AND " + GROUP_MESSAGE_SERVER_TIME + " >= ? AND " + GROUP_MESSAGE_SERVER_TIME + " <= ?",
                    args(groupId, beginServerTime, endServerTime), GROUP_ORDER_ASC, null);
            if (!messages.isEmpty()) {
                for (GroupChatMessage message : messages) {
                    message.setProgress(messages.size());
                }
                // Same sequence as for one-to-one history.
                emitter.onNext(messages.get(messages.size() - 1));
                for (GroupChatMessage message : messages) {
                    emitter.onNext(message);
                }
            }
            emitter.onComplete();
        });
    }

    /** Deletes a group's messages whose server time is not after the given time. */
    public void deleteGroupMessagesBeforePeriod(long groupId, long time) {
        // Ids are loaded first so that deleteGroupMessageIds also removes their index and link
        // rows.
        ArrayList<Long> ids = readList(readDb().query(GROUP_MESSAGE_TABLE_NAME, new String[]{COMMON_ID},
                GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SERVER_TIME + " <= ?", args(groupId, time),
                null, null, null), cursor -> getLong(cursor, COMMON_ID));
        deleteGroupMessageIds(ids);
    }

    /** Messages whose due date or read-to-delete deadline has passed at currentTime. */
    public ArrayList<GroupChatMessage> getExpiredGroupMessages(long currentTime) {
        // Strict bounds (< currentTime), oldest first.
        return readList(readDb().query(GROUP_MESSAGE_TABLE_NAME, null,
                "(" + GROUP_MESSAGE_DUEDATE + " > 0 AND " + GROUP_MESSAGE_DUEDATE + " < ?) OR ("
                        + GROUP_MESSAGE_BURN_TIME + " > 0 AND " + GROUP_MESSAGE_BURN_TIME + " < ?)",
                args(currentTime, currentTime), null, null, GROUP_ORDER_ASC), this::cursorToGroupChatMessage);
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: lists for the chat screens
    // ---------------------------------------------------------------------------------------------

    private ArrayList<GroupChatMessage> queryGroupMessages(String where, String[] whereArgs, String orderBy, String limit) {
        return readList(readDb().query(GROUP_MESSAGE_TABLE_NAME, null, where, whereArgs, null, null, orderBy, limit),
                this::cursorToGroupChatMessage);
    }

    /** The newest count rows matching where, oldest first. */
    private ArrayList<GroupChatMessage> queryNewestGroupMessages(String where, String[] whereArgs, int count) {
        // The newest count rows, then reversed. Example: 100 matches and count 20 give the 20
        // newest, oldest of them first.
        ArrayList<GroupChatMessage> list = queryGroupMessages(where, whereArgs, GROUP_ORDER_DESC, String.valueOf(count));
        Collections.reverse(list);
        return list;
    }

    /**
     * Appends the newest count shown messages, oldest first; returns the list index of the first
     * unread one from another member, or -1 (as getMessages does for a one-to-one room).
     */
    public int getGroupMessages(long groupId, int count, ArrayList<GroupChatMessage> list) {
        // Bind order: group id, then mAccount and the cutoff for the NOT failed part.
        ArrayList<GroupChatMessage> result = queryNewestGroupMessages(GROUP_LIST_CONDITION,
                concatArgs(args(groupId), failedArgs()), count);
        list.addAll(result);
        // Only the rows just appended are scanned, starting at list.size() − result.size().
        // Example: 10 items present and 20 appended, so the scan starts at 10 and a returned index
        // counts the earlier 10.
        return firstUnreadGroupMessageIndex(list, list.size() - result.size());
    }

    /**
     * First row from `from` on that is unread and from another member; -1 when none.
     */
    private int firstUnreadGroupMessageIndex(List<GroupChatMessage> list, int from) {
        for (int i = from; i < list.size(); i++) {
            if (list.get(i).getReadCount() == 0 && !mAccount.equals(list.get(i).getOwner())) {
                return i;
            }
        }
        return -1;
    }

    public int getGroupMessagesByAccount(long groupId, int count, ArrayList<GroupChatMessage> list, String speakerAccount) {
        // The speaker's ? comes after the list condition's arguments.
        ArrayList<GroupChatMessage> result = queryNewestGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_MESSAGE_OWNER + " = ?",
                concatArgs(args(groupId), failedArgs(), args(speakerAccount)), count);
        list.addAll(result);
        return firstUnreadGroupMessageIndex(list, list.size() - result.size());
    }

    public ArrayList<GroupChatMessage> getOlderGroupMessagesByServerTime(long groupId, long serverTime, long trTime, int count) {
        // Arguments: group, owner and cutoff, then the position pair.
        return queryNewestGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_OLDER_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(serverTime, serverTime, trTime)), count);
    }

    public ArrayList<GroupChatMessage> getOlderGroupMessagesByServerTimeAndAccount(long groupId, long serverTime, long trTime,
                                                                                   int count, String speakerAccount) {
        return queryNewestGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_MESSAGE_OWNER + " = ? AND " + GROUP_OLDER_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(speakerAccount, serverTime, serverTime, trTime)), count);
    }

    /** Appends up to count messages after the given position, oldest first; returns how many. */
    public int getNewerGroupMessagesByServerTime(long groupId, long serverTime, long trTime, int count, List<GroupChatMessage> list) {
        // Ascending from the position, up to count rows.
        ArrayList<GroupChatMessage> result = queryGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_NEWER_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(serverTime, serverTime, trTime)), GROUP_ORDER_ASC, String.valueOf(count));
        list.addAll(result);
        return result.size();
    }

    public int getNewerGroupMessagesByServerTimeAndAccount(long groupId, long serverTime, long trTime, int count,
                                                           List<GroupChatMessage> list, String speakerAccount) {
        ArrayList<GroupChatMessage> result = queryGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_MESSAGE_OWNER + " = ? AND " + GROUP_NEWER_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(speakerAccount, serverTime, serverTime, trTime)), GROUP_ORDER_ASC, String.valueOf(count));
        list.addAll(result);
        return result.size();
    }

    /** Reloads up to count messages from the given position on (that row included). */
    public int getRefreshGroupMessagesByServerTime(long groupId, long serverTime, long trTime, int count, ArrayList<GroupChatMessage> list) {
        // Includes the row at the position itself.
        ArrayList<GroupChatMessage> result = queryGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_FROM_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(serverTime, serverTime, trTime)), GROUP_ORDER_ASC, String.valueOf(count));
        list.addAll(result);
        return result.size();
    }

    public int getRefreshGroupMessagesByServerTimeAndAccount(long groupId, long serverTime, long trTime, int count,
                                                             ArrayList<GroupChatMessage> list, String speakerAccount) {
        ArrayList<GroupChatMessage> result = queryGroupMessages(GROUP_LIST_CONDITION + " AND " + GROUP_MESSAGE_OWNER + " = ? AND " + GROUP_FROM_CONDITION,
                concatArgs(args(groupId), failedArgs(), args(speakerAccount, serverTime, serverTime, trTime)), GROUP_ORDER_ASC, String.valueOf(count));
        list.addAll(result);
        return result.size();
    }

    /** Appends the group's failed own messages (see GROUP_FAILED_CONDITION), oldest first. */
    public void getFailedGroupMessages(long groupId, List<GroupChatMessage> list) {
        // Only failed rows, in tr_time order.
        list.addAll(queryGroupMessages(GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_FAILED_CONDITION,
                concatArgs(args(groupId), failedArgs()), GROUP_MESSAGE_TR_TIME + " ASC, " + COMMON_ID + " ASC", null));
    }

    public int getGroupMessagesUnReadCount(long groupId) {
        // Arguments: group id, then the account.
        return count(GROUP_MESSAGE_TABLE_NAME, GROUP_UNREAD_CONDITION, args(groupId, mAccount));
    }

    private int loadGroupMessagesFromUnRead(long groupId, int count, ArrayList<GroupChatMessage> list, String speakerAccount) {
        // A null speaker adds neither an owner filter nor an argument.
        String speaker = speakerAccount == null ? "" : " AND " + GROUP_MESSAGE_OWNER + " = ?";
        String[] speakerArgs = speakerAccount == null ? new String[0] : args(speakerAccount);
        // Oldest unread row from another member.
        GroupChatMessage firstUnread = readFirst(readDb().query(GROUP_MESSAGE_TABLE_NAME, null,
                GROUP_UNREAD_CONDITION + speaker, concatArgs(args(groupId, mAccount), speakerArgs),
                null, null, GROUP_ORDER_ASC, "1"), this::cursorToGroupChatMessage);
        if (firstUnread == null) {
            return -1;
        }
        // Loads from that row on, itself included; failed own rows are excluded as in the other
        // list loaders.
        ArrayList<GroupChatMessage> result = queryGroupMessages(GROUP_LIST_CONDITION + speaker + " AND " + GROUP_FROM_CONDITION,
                concatArgs(args(groupId), failedArgs(), speakerArgs,
                        args(firstUnread.getServerTime(), firstUnread.getServerTime(), firstUnread.getTrTime())),
                GROUP_ORDER_ASC, String.valueOf(count));
        int index = list.size();
        list.addAll(result);
        // Position of the first appended row, or -1 when the list condition left nothing.
        return result.isEmpty() ? -1 : index;
    }

    /**
     * Appends count messages starting at the first unread one; returns the position of that
     * message in list, or -1 when nothing is unread.
     */
    public int getGroupMessagesFromUnRead(long groupId, int count, ArrayList<GroupChatMessage> list) {
        return loadGroupMessagesFromUnRead(groupId, count, list, null);
    }

    public int getGroupMessagesFromUnReadByAccount(long groupId, int count, ArrayList<GroupChatMessage> list, String speakerAccount) {
        return loadGroupMessagesFromUnRead(groupId, count, list, speakerAccount);
    }

    /** Pinned messages (type 30) still shown in the group, oldest first. */
    public void getGroupPinMessagesList(long groupId, ArrayList<BaseMessageBean> list) {
        // Type 30 rows, oldest first.
        list.addAll(queryGroupMessages(GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND "
                + GROUP_MESSAGE_TYPE + " = 30", args(groupId), GROUP_ORDER_ASC, null));
    }

    /** Every shown message of the group with its day ("yyyy-MM-dd", local time) in date, oldest first. */
    public ArrayList<GroupChatMessage> getGroupMessageByGroupIdForCalendar(long groupId) {
        // Server time is divided by 1000 for seconds. Unlike the one-to-one calendar query, every
        // shown message is returned, not one per day.
        return readList(readDb().rawQuery("SELECT *, date(" + GROUP_MESSAGE_SERVER_TIME + " / 1000, 'unixepoch', 'localtime') AS "
                + GROUP_MESSAGE_DATE + " FROM " + GROUP_MESSAGE_TABLE_NAME + " WHERE " + GROUP_MESSAGE_GROUP_ID + " = ? AND "
                + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_SERVER_TIME + " > 0 ORDER BY " + GROUP_ORDER_ASC,
                args(groupId)), this::cursorToGroupChatMessage);
    }

    /** Own rows waiting for a new key: not yet acknowledged, oldest first. */
    public ArrayList<GroupChatMessage> getGroupMessageWhileChangeKey(long groupId) {
        // Bind order: the owner from GROUP_UNSENT_CONDITION, then the group id.
        return queryGroupMessages(GROUP_UNSENT_CONDITION + GROUP_MESSAGE_GROUP_ID + " = ? AND "
                        + GROUP_MESSAGE_TYPE + " IN (0, 7, 30, 33, 34, 700, 701, 702, 906) AND " + GROUP_MESSAGE_STATUS + " < 1",
                args(mAccount, groupId), GROUP_MESSAGE_TR_TIME + " ASC", null);
    }

    /** Voice messages of other members not yet played, after currentMessage (all when null). */
    public ArrayList<GroupChatMessage> getGroupVoiceMessageToPlay(long groupId, GroupChatMessage currentMessage) {
        // play_status 0 means not yet played.
        String where = GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_TYPE + " = 3 AND "
                + GROUP_MESSAGE_PLAY_STATUS + " = 0 AND " + GROUP_MESSAGE_OWNER + " != ?";
        String[] whereArgs = args(groupId, mAccount);
        if (currentMessage != null) {
            where += " AND " + GROUP_NEWER_CONDITION;
            // The position of currentMessage bounds the result; only later rows are returned.
            whereArgs = concatArgs(whereArgs, args(currentMessage.getServerTime(), currentMessage.getServerTime(), currentMessage.getTrTime()));
        }
        return queryGroupMessages(where, whereArgs, GROUP_ORDER_ASC, null);
    }

    /** Shown images of the group, oldest first. */
    public ArrayList<GroupChatMessage> getGroupImageMessages(long groupId) {
        return queryGroupMessages(GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_TYPE + " = 2",
                args(groupId), GROUP_ORDER_ASC, null);
    }

    private ArrayList<GroupChatMessage> getGroupGalleryMessages(String types, int count, long groupId, long beforeTime) {
        // types is spliced in with its parentheses, so only the constant lists of the callers
        // below reach it.
        String where = GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_TYPE + " IN " + types;
        String[] whereArgs = args(groupId);
        // A bound of 0 or below starts at the newest message.
        if (beforeTime > 0) {
            where += " AND " + GROUP_MESSAGE_SERVER_TIME + " < ?";
            whereArgs = args(groupId, beforeTime);
        }
        // A count of 0 or below loads every match.
        return queryGroupMessages(where, whereArgs, GROUP_ORDER_DESC, count > 0 ? String.valueOf(count) : null);
    }

    /** Gallery pages, newest first: beforeTime 0 starts at the newest message. */
    public ArrayList<GroupChatMessage> getGroupMessagesChatGalleryAll(int count, long groupId, long beforeTime) {
        return getGroupGalleryMessages("(2, 6, 8)", count, groupId, beforeTime);
    }

    public ArrayList<GroupChatMessage> getGroupMessagesChatGalleryMedia(int count, long groupId, long beforeTime) {
        return getGroupGalleryMessages("(2, 6)", count, groupId, beforeTime);
    }

    public ArrayList<GroupChatMessage> getGroupMessagesChatGalleryFile(int count, long groupId, long beforeTime) {
        return getGroupGalleryMessages("(8)", count, groupId, beforeTime);
    }

    /** Every image and video before beforeTime (all when not positive), newest first. */
    public ArrayList<GroupChatMessage> getGroupMessagesChatGalleryMedia(long groupId, long beforeTime) {
        // Count 0: every image and video.
        return getGroupGalleryMessages("(2, 6)", 0, groupId, beforeTime);
    }

    /** The group's shown messages of the day starting at dayStartTime, oldest first. */
    public ArrayList<GroupChatMessage> getSummaryGroupMessages(GroupInfo groupInfo, long dayStartTime) {
        // [dayStartTime, dayStartTime + 86,400,000).
        return queryGroupMessages(GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND "
                        + GROUP_MESSAGE_SERVER_TIME + " >= ? AND " + GROUP_MESSAGE_SERVER_TIME + " < ?",
                args(groupInfo.getId(), dayStartTime, dayStartTime + ONE_DAY_MILLIS), GROUP_ORDER_ASC, null);
    }

    /** Text messages of one member matching a keyword; fromTime/toTime bound the server time when not empty. */
    public ArrayList<GroupChatMessage> getGroupTextMessagesByAccount(long groupId, String ownerAccount, String keyword, String fromTime) {
        // Undecoded rows (hash type 4) are left out.
        String where = GROUP_MESSAGE_GROUP_ID + " = ? AND " + GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_MESSAGE_TYPE + " = 0 AND "
                + GROUP_MESSAGE_HASH_TYPE + " != 4 AND " + GROUP_MESSAGE_OWNER + " = ?";
        String[] whereArgs = args(groupId, ownerAccount);
        if (keyword != null && !keyword.isEmpty()) {
            where += " AND " + GROUP_MESSAGE_MSG + " LIKE ?";
            // Keyword as a substring pattern.
            whereArgs = concatArgs(whereArgs, args(likeArg(keyword)));
        }
        if (fromTime != null && !fromTime.isEmpty()) {
            where += " AND " + GROUP_MESSAGE_SERVER_TIME + " >= ?";
            // fromTime is bound as text and compared with the server time.
            whereArgs = concatArgs(whereArgs, args(fromTime));
        }
        return queryGroupMessages(where, whereArgs, GROUP_ORDER_DESC, null);
    }

    // ---------------------------------------------------------------------------------------------
    // group_message: work left over for RedoHandler
    // ---------------------------------------------------------------------------------------------

    /** Received rows whose attachment or lookup has not finished (empty local path or still hidden). */
    public ArrayList<GroupChatMessage> getUnfinishedGroupMessages() {
        // Matches the stored JSON text: an empty thumb_path (types 2, 6) or voice_path (type 3)
        // means the file is not stored locally yet, and types 7 and 34 wait at status -1. Only
        // acknowledged rows (global id > 0) count.
        return queryGroupMessages(GROUP_MESSAGE_GLOBAL_ID + " > 0 AND " + GROUP_MESSAGE_HASH_TYPE + " != 4 AND ("
                        + "(" + GROUP_MESSAGE_TYPE + " IN (2, 6) AND " + GROUP_MESSAGE_MSG + " LIKE ?) OR "
                        + "(" + GROUP_MESSAGE_TYPE + " = 3 AND " + GROUP_MESSAGE_MSG + " LIKE ?) OR "
                        + "(" + GROUP_MESSAGE_TYPE + " IN (7, 34) AND " + GROUP_MESSAGE_STATUS + " = -1))",
                args("%\"thumb_path\":\"\"%", "%\"voice_path\":\"\"%"), GROUP_ORDER_ASC, null);
    }

    /** Feedback rows (type 200) whose feedback is not yet in FeedbackGroupMessge. */
    public ArrayList<GroupChatMessage> getUnfinishedGroupFeedbackMessages() {
        // The NOT IN subquery finds type 200 rows whose global id has no feedback row yet.
        return queryGroupMessages(GROUP_MESSAGE_TYPE + " = 200 AND " + GROUP_MESSAGE_GLOBAL_ID + " > 0 AND "
                        + GROUP_MESSAGE_GLOBAL_ID + " NOT IN (SELECT " + FEEDBACK_GROUP_MESSAGE_GLOBAL_ID + " FROM "
                        + FEEDBACK_GROUP_MESSAGE_TABLE_NAME + ")",
                null, GROUP_ORDER_ASC, null);
    }

    public ArrayList<ChatMessage> getUnfinishedFeedbackMessages() {
        // Same for one-to-one feedback, oldest first.
        return readList(readDb().query(MESSAGE_TABLE_NAME, null, MESSAGE_TYPE + " = 200 AND " + MESSAGE_GLOBAL_ID + " > 0 AND "
                        + MESSAGE_GLOBAL_ID + " NOT IN (SELECT " + FEEDBACK_MESSAGE_GLOBAL_ID + " FROM " + FEEDBACK_MESSAGE_TABLE_NAME + ")",
                null, null, null, MESSAGE_SERVER_TIME + " ASC, " + MESSAGE_TR_TIME + " ASC"), this::cursorToChatMessage);
    }

    private HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupMessages(String typeCondition) {
        // Rows come in tr_time order, so each group's list keeps send order; the HashMap itself
        // has no order between groups.
        ArrayList<GroupChatMessage> messages = queryGroupMessages(GROUP_UNSENT_CONDITION + typeCondition,
                args(mAccount), GROUP_MESSAGE_TR_TIME + " ASC, " + COMMON_ID + " ASC", null);
        HashMap<Long, ArrayList<GroupChatMessage>> byGroup = new HashMap<>();
        for (GroupChatMessage message : messages) {
            ArrayList<GroupChatMessage> list = byGroup.get(message.getGroupId());
            if (list == null) {
                list = new ArrayList<>();
                byGroup.put(message.getGroupId(), list);
            }
            list.add(message);
        }
        return byGroup;
    }

    /** Own unsent text-like messages by group (sent status 1). */
    public HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupMessage() {
        // Text-like types below status 1.
        return getUnsentGroupMessages(GROUP_MESSAGE_TYPE + " IN (0, 7, 30, 33, 34, 200, 700, 701, 702, 906) AND "
                + GROUP_MESSAGE_STATUS + " < 1");
    }

    /** Own unsent images by group (statuses 0 to 2; sent is 3). */
    public HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupImageMessage() {
        // status ≥ 0 leaves negative statuses out.
        return getUnsentGroupMessages(GROUP_MESSAGE_TYPE + " = 2 AND " + GROUP_MESSAGE_STATUS + " >= 0 AND " + GROUP_MESSAGE_STATUS + " < 3");
    }

    /** Own unsent voice messages by group (statuses 0 and 1; sent is 2). */
    public HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupAudioMessage() {
        return getUnsentGroupMessages(GROUP_MESSAGE_TYPE + " = 3 AND " + GROUP_MESSAGE_STATUS + " >= 0 AND " + GROUP_MESSAGE_STATUS + " < 2");
    }

    /** Own unsent videos by group (statuses 0 to 3; sent is 4). */
    public HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupVideoMessage() {
        return getUnsentGroupMessages(GROUP_MESSAGE_TYPE + " = 6 AND " + GROUP_MESSAGE_STATUS + " >= 0 AND " + GROUP_MESSAGE_STATUS + " < 4");
    }

    /** Own unsent files by group (statuses 0 and 1; sent is 2). */
    public HashMap<Long, ArrayList<GroupChatMessage>> getUnsentGroupFileMessage() {
        return getUnsentGroupMessages(GROUP_MESSAGE_TYPE + " = 8 AND " + GROUP_MESSAGE_STATUS + " >= 0 AND " + GROUP_MESSAGE_STATUS + " < 2");
    }

    // ---------------------------------------------------------------------------------------------
    // group_info
    // ---------------------------------------------------------------------------------------------

    public GroupInfo getGroupInfoById(long groupId) {
        // Null when absent.
        return readFirst(readDb().query(GROUP_INFO_TABLE_NAME, null, COMMON_ID + " = ?", args(groupId),
                null, null, null), this::cursorToGroupInfo);
    }

    private ArrayList<GroupInfo> queryGroups(String where, String[] whereArgs, String orderBy) {
        return readList(readDb().query(GROUP_INFO_TABLE_NAME, null, where, whereArgs, null, null, orderBy),
                this::cursorToGroupInfo);
    }

    /** Marks the groups that hold a failed own message (shown as a failure mark in lists). */
    private ArrayList<GroupInfo> withFailFlags(ArrayList<GroupInfo> groups) {
        if (groups.isEmpty()) {
            return groups;
        }
        // DISTINCT (first argument true) yields each failed group id once; one query serves the
        // whole list instead of one per group.
        HashSet<Long> failed = new HashSet<>(readList(readDb().query(true, GROUP_MESSAGE_TABLE_NAME,
                new String[]{GROUP_MESSAGE_GROUP_ID}, GROUP_MESSAGE_SHOW + " = 1 AND " + GROUP_FAILED_CONDITION,
                failedArgs(), null, null, null, null), cursor -> getLong(cursor, GROUP_MESSAGE_GROUP_ID)));
        for (GroupInfo group : groups) {
            // Every group gets its flag set, true or false.
            group.setFail(failed.contains(group.getId()));
        }
        return groups;
    }

    public ArrayList<GroupInfo> getGroupList() {
        return withFailFlags(queryGroups(null, null, GROUP_INFO_LAST_UPDATE_TIME + " DESC"));
    }

    /** Groups with the given relation; with onlyActive, only those whose status is 1. */
    public ArrayList<GroupInfo> getGroupList(int relation, boolean onlyActive) {
        // Argument: relation.
        return withFailFlags(queryGroups(GROUP_INFO_RELATION + " = ?" + (onlyActive ? " AND " + GROUP_INFO_STATUS + " = 1" : ""),
                args(relation), GROUP_INFO_LAST_UPDATE_TIME + " DESC"));
    }

    /** Groups whose title matches keyword, with the same filters as getGroupList(int, boolean). */
    public ArrayList<GroupInfo> getSearchGroupList(String keyword, int relation, boolean onlyActive) {
        // Arguments: relation, then the keyword pattern.
        return withFailFlags(queryGroups(GROUP_INFO_RELATION + " = ?" + (onlyActive ? " AND " + GROUP_INFO_STATUS + " = 1" : "")
                        + " AND " + GROUP_INFO_GROUP_NAME + " LIKE ?",
                args(relation, likeArg(keyword)), GROUP_INFO_LAST_UPDATE_TIME + " DESC"));
    }

    /** Groups holding a last message, for the chat lists, newest first. */
    public ArrayList<GroupInfo> getHaveMessageGroupList() {
        // last_message_id > 0 skips cleared groups (-1).
        return withFailFlags(queryGroups(GROUP_INFO_LAST_MESSAGE_ID + " > 0", null, GROUP_INFO_LAST_UPDATE_TIME + " DESC"));
    }

    /** Groups this account is invited to but has not joined (relation other than 1). */
    public ArrayList<GroupInfo> getGroupInvitingList() {
        // No ORDER BY.
        return queryGroups(GROUP_INFO_RELATION + " != 1", null, null);
    }

    public ArrayList<GroupInfo> getGroupInvitingOrderList() {
        return queryGroups(GROUP_INFO_RELATION + " != 1", null, GROUP_INFO_RECEIVE_INVITE_TIME + " DESC");
    }

    /**
     * Fills list with the groups that have a shown message in the day starting at dayStartTime;
     * with joinedOnly, only groups this account has joined.
     */
    public void getOneDayGroupList(ArrayList<GroupInfo> list, long dayStartTime, boolean joinedOnly) {
        // The subquery picks groups with a shown message in the day; with joinedOnly, relation 1
        // is also required.
        list.addAll(queryGroups((joinedOnly ? GROUP_INFO_RELATION + " = 1 AND " : "") + COMMON_ID + " IN (SELECT "
                        + GROUP_MESSAGE_GROUP_ID + " FROM " + GROUP_MESSAGE_TABLE_NAME + " WHERE " + GROUP_MESSAGE_SHOW
                        + " = 1 AND " + GROUP_MESSAGE_SERVER_TIME + " >= ? AND " + GROUP_MESSAGE_SERVER_TIME + " < ?)",
                args(dayStartTime, dayStartTime + ONE_DAY_MILLIS), GROUP_INFO_LAST_UPDATE_TIME + " DESC"));
    }

    /** Ids of groups with their own message delete time. */
    public ArrayList<Long> getAllGroupIdWithDuedate() {
        // Ids of groups with a positive delete time.
        return readList(readDb().query(GROUP_INFO_TABLE_NAME, new String[]{COMMON_ID}, GROUP_INFO_DELETE_MILLISEC + " > 0",
                null, null, null, null), cursor -> getLong(cursor, COMMON_ID));
    }

    public String getGroupWallpaperNameById(long groupId) {
        GroupInfo groupInfo = getGroupInfoById(groupId);
        return groupInfo == null ? null : groupInfo.getBackgroundFileName();
    }

    /**
     * Stores a group known only by id. Returns the new row id, or -1 when the row could not be
     * added (for example because the group is already stored). relation 1 marks a joined group.
     */
    public long createNewGroup(long groupId, String inviter, String memberList, String groupName, String inputText,
                               String photoKey, int status, int relation) {
        // The row id is set explicitly to groupId.
        ContentValues values = new ContentValues();
        values.put(COMMON_ID, groupId);
        values.put(GROUP_INFO_INVITER, inviter);
        values.put(GROUP_INFO_MEMBER_LIST, memberList);
        values.put(GROUP_INFO_GROUP_NAME, groupName);
        values.put(GROUP_INFO_INPUT_TEXT, inputText);
        values.put(GROUP_INFO_PHOTO_KEY, photoKey);
        values.put(GROUP_INFO_BACKGROUND_KEY, "");
        values.put(GROUP_INFO_STATUS, status);
        values.put(GROUP_INFO_RELATION, relation);
        values.put(GROUP_INFO_LAST_UPDATE_TIME, SyncTimeUtil.getTime());
        try {
            // A failed insert gives -1; a thrown error is caught and also gives -1.
            return db().insert(GROUP_INFO_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** As above with relation left at its default (not joined yet). */
    public long createNewGroup(long groupId, String inviter, String memberList, String groupName, String inputText,
                               String photoKey, int status) {
        // Same as above without relation, which keeps the column default.
        ContentValues values = new ContentValues();
        values.put(COMMON_ID, groupId);
        values.put(GROUP_INFO_INVITER, inviter);
        values.put(GROUP_INFO_MEMBER_LIST, memberList);
        values.put(GROUP_INFO_GROUP_NAME, groupName);
        values.put(GROUP_INFO_INPUT_TEXT, inputText);
        values.put(GROUP_INFO_PHOTO_KEY, photoKey);
        values.put(GROUP_INFO_BACKGROUND_KEY, "");
        values.put(GROUP_INFO_STATUS, status);
        values.put(GROUP_INFO_LAST_UPDATE_TIME, SyncTimeUtil.getTime());
        try {
            return db().insert(GROUP_INFO_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Removes the group with its messages, keys and read times. */
    public void deleteGroup(long groupId) {
        // Messages, links and index rows go first in their own transaction; keys, read times and
        // the info row follow as separate deletes.
        deleteGroupMessageByGroupId(new ArrayList<>(Collections.singletonList(groupId)));
        SQLiteDatabase database = db();
        database.delete(GROUP_KEY_TABLE_NAME, GROUP_KEY_GROUP_ID + " = ?", args(groupId));
        database.delete(GROUP_READ_TABLE_NAME, GROUP_READ_ID + " = ?", args(groupId));
        database.delete(GROUP_INFO_TABLE_NAME, COMMON_ID + " = ?", args(groupId));
    }

    /** Deletes every stored group whose id is not in keepGroupIds. */
    public void DeleteGroupsWithExceptList(ArrayList<Long> keepGroupIds) {
        // An empty keep list gives a null selection, so every stored group is deleted.
        String where = keepGroupIds.isEmpty() ? null : COMMON_ID + " NOT IN (" + placeholders(keepGroupIds.size()) + ")";
        ArrayList<Long> ids = readList(readDb().query(GROUP_INFO_TABLE_NAME, new String[]{COMMON_ID}, where,
                keepGroupIds.isEmpty() ? null : listArgs(keepGroupIds), null, null, null), cursor -> getLong(cursor, COMMON_ID));
        // One full deleteGroup per id.
        for (Long id : ids) {
            deleteGroup(id);
        }
    }

    private void updateGroupInfo(long groupId, ContentValues values) {
        db().update(GROUP_INFO_TABLE_NAME, values, COMMON_ID + " = ?", args(groupId));
    }

    private void updateGroupInfo(long groupId, String column, Object value) {
        ContentValues values = new ContentValues();
        putValue(values, column, value);
        updateGroupInfo(groupId, values);
    }

    public void updateGroupTitle(long groupId, String title) {
        updateGroupInfo(groupId, GROUP_INFO_GROUP_NAME, title);
    }

    public void updateGroupMember(long groupId, String memberList) {
        updateGroupInfo(groupId, GROUP_INFO_MEMBER_LIST, memberList);
    }

    public void updateGroupMemberCount(long groupId, int memberCount) {
        updateGroupInfo(groupId, GROUP_INFO_MEMBER_COUNT, memberCount);
    }

    public void updateGroupMemberModifyTime(long groupId, long modifyTime) {
        updateGroupInfo(groupId, GROUP_INFO_MEMBER_MODIFY_TIME, modifyTime);
    }

    public void updateGroupInviter(long groupId, String inviter) {
        updateGroupInfo(groupId, GROUP_INFO_INVITER, inviter);
    }

    public void updateGroupBots(long groupId, String botIds) {
        updateGroupInfo(groupId, GROUP_INFO_BOT_IDS, botIds);
    }

    public void updateGroupBotId(long groupId, String botIds) {
        // Same as updateGroupBots.
        updateGroupBots(groupId, botIds);
    }

    public void updateGroupPhotoKey(long groupId, String photoKey) {
        updateGroupInfo(groupId, GROUP_INFO_PHOTO_KEY, photoKey);
    }

    /** Marks every group's photo key "-1" so their pictures are fetched again. */
    public void initAllGroupPhotoKeys() {
        ContentValues values = new ContentValues();
        // "-1" on every group.
        values.put(GROUP_INFO_PHOTO_KEY, "-1");
        db().update(GROUP_INFO_TABLE_NAME, values, null, null);
    }

    public void updateGroupBackgroundKey(long groupId, String backgroundKey) {
        updateGroupInfo(groupId, GROUP_INFO_BACKGROUND_KEY, backgroundKey);
    }

    public void updateGroupRoomBackgroundFileName(long groupId, String fileName) {
        updateGroupInfo(groupId, GROUP_INFO_BACKGROUND_FILE_NAME, fileName);
    }

    public void resetGroupRoomBackgroundFileName() {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_BACKGROUND_FILE_NAME, "");
        db().update(GROUP_INFO_TABLE_NAME, values, null, null);
    }

    public void updateGroupInputText(long groupId, String inputText) {
        updateGroupInfo(groupId, GROUP_INFO_INPUT_TEXT, inputText);
    }

    public void updateGroupFavorite(GroupInfo groupInfo) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_FAVORITE, groupInfo.getFavorite() ? 1 : 0);
        updateGroupInfo(groupInfo.getId(), values);
    }

    public void updateGroupMute(GroupInfo groupInfo) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_MUTE, groupInfo.isMute() ? 1 : 0);
        updateGroupInfo(groupInfo.getId(), values);
    }

    public void updateGroupKeepMuteMillisecond(GroupInfo groupInfo) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_MUTE, groupInfo.isMute() ? 1 : 0);
        values.put(GROUP_INFO_KEEP_MUTE_MILLISEC, groupInfo.getKeepMuteMillisecond());
        updateGroupInfo(groupInfo.getId(), values);
    }

    public void updateGroupNoRead(long groupId, boolean noRead) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_NO_READ, noRead ? 1 : 0);
        updateGroupInfo(groupId, values);
    }

    /** Setting the flag also records now as the confirm date, from which the mark ages out. */
    public void updateGroupNewInvite(long groupId, boolean isNewInvite) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_NEW_INVITE, isNewInvite ? 1 : 0);
        // Setting the flag stores now as the confirm date; clearing it leaves the date as it is.
        if (isNewInvite) {
            values.put(GROUP_INFO_CONFIRM_DATE, SyncTimeUtil.getTime());
        }
        updateGroupInfo(groupId, values);
    }

    public void updateGroupReceiveInviteTime(long groupId, long time) {
        updateGroupInfo(groupId, GROUP_INFO_RECEIVE_INVITE_TIME, time);
    }

    public void updateGroupSubTopicTime(long groupId, long time) {
        updateGroupInfo(groupId, GROUP_INFO_SUB_TOPIC_TIME, time);
    }

    public void updateGroupLastAnnounceID(long groupId, long announceId) {
        updateGroupInfo(groupId, GROUP_INFO_LAST_ANNOUNCE, announceId);
    }

    /** Sets the group's last message and its time as given (-1, -1 clears them). */
    public void updateGroupLastMessageID(long groupId, long messageId, long time) {
        // Unconditional; -1 and -1 clear both fields.
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_LAST_MESSAGE_ID, messageId);
        values.put(GROUP_INFO_LAST_UPDATE_TIME, time);
        updateGroupInfo(groupId, values);
    }

    public void updateGroupLastMessage(long groupId, long messageId, long time) {
        updateGroupLastMessageID(groupId, messageId, time);
    }

    /**
     * Moves the group's last message to messageId unless the stored last message is newer by
     * (server_time, tr_time).
     */
    public void updateGroupLastMessageIfNewer(long groupId, long messageId, long serverTime, long trTime) {
        // NOT EXISTS looks at the current last message row (alias m) and blocks the update when
        // that row is newer by (server_time, tr_time); if the stored id points at no row, the
        // update goes through. Bind: messageId, serverTime as new update time, groupId, then
        // serverTime, serverTime, trTime. Example: stored (5,000, 10) and new (5,000, 12) move it;
        // new (4,000, 99) leaves it.
        db().execSQL("UPDATE " + GROUP_INFO_TABLE_NAME + " SET " + GROUP_INFO_LAST_MESSAGE_ID + " = ?, "
                        + GROUP_INFO_LAST_UPDATE_TIME + " = ? WHERE " + COMMON_ID + " = ? AND NOT EXISTS (SELECT 1 FROM "
                        + GROUP_MESSAGE_TABLE_NAME + " m WHERE m." + COMMON_ID + " = " + GROUP_INFO_TABLE_NAME + "."
                        + GROUP_INFO_LAST_MESSAGE_ID + " AND (m." + GROUP_MESSAGE_SERVER_TIME + " > ? OR (m."
                        + GROUP_MESSAGE_SERVER_TIME + " = ? AND m." + GROUP_MESSAGE_TR_TIME + " > ?)))",
                new Object[]{messageId, serverTime, groupId, serverTime, serverTime, trTime});
    }

    public void updateGroupAdminLevel(long groupId, long adminLevel) {
        updateGroupInfo(groupId, GROUP_INFO_MEMBER_ADMIN_LEVEL, adminLevel);
    }

    public void updateGroupRelation(long groupId, int relation) {
        updateGroupInfo(groupId, GROUP_INFO_RELATION, relation);
    }

    public void updateGroupIllegalAlert(long groupId, int illegalAlert) {
        ContentValues values = new ContentValues();
        // 1 stays 1; any other value is stored as 0.
        values.put(GROUP_INFO_ILLEGAL_ALERT, illegalAlert == 1 ? 1 : 0);
        updateGroupInfo(groupId, values);
    }

    public void updateGroupPrivateMessagePermission(long groupId, int permission) {
        ContentValues values = new ContentValues();
        // Same mapping: 1 stays 1, anything else becomes 0.
        values.put(GROUP_INFO_PRIVATE_MESSAGE_PERMISSION, permission == 1 ? 1 : 0);
        updateGroupInfo(groupId, values);
    }

    public void updateGroupQRCodeToken(long groupId, String token) {
        updateGroupInfo(groupId, GROUP_INFO_QR_CODE_TOKEN, token);
    }

    public void updateGroupHashId(long groupId, long hashId) {
        updateGroupInfo(groupId, GROUP_INFO_HASH_ID, hashId);
    }

    public void updateGroupSendDueDate(long groupId, long sendDueDate) {
        updateGroupInfo(groupId, GROUP_INFO_SEND_DELETE_MILLISEC, sendDueDate);
    }

    public void updateGroupDeleteMillisecond(long groupId, long deleteMillisecond) {
        updateGroupInfo(groupId, GROUP_INFO_DELETE_MILLISEC, deleteMillisecond);
    }

    public void updateGroupReadToDeleteMillescond(long groupId, long readToDeleteMillisecond) {
        updateGroupInfo(groupId, GROUP_INFO_READ_TO_DELETE_MILLISEC, readToDeleteMillisecond);
    }

    public void setGroupBurnMsgSwitch(boolean burnSwitch, long groupId) {
        ContentValues values = new ContentValues();
        values.put(GROUP_INFO_BURN_MSG_SWITCH, burnSwitch ? 1 : 0);
        updateGroupInfo(groupId, values);
    }

    // ---------------------------------------------------------------------------------------------
    // group_key
    // ---------------------------------------------------------------------------------------------

    public GroupKey getGroupKey(long groupId, int hashType, long hashId) {
        // Newest matching row, or null.
        return readFirst(readDb().query(GROUP_KEY_TABLE_NAME, null, GROUP_KEY_GROUP_ID + " = ? AND "
                        + GROUP_KEY_HASH_TYPE + " = ? AND " + GROUP_KEY_HASH_ID + " = ?",
                args(groupId, hashType, hashId), null, null, COMMON_ID + " DESC", "1"), this::cursorToGroupKey);
    }

    /** The group's keys in stored order. */
    public ArrayList<GroupKey> getGroupKeyByGroupID(long groupId) {
        // No ORDER BY: rows come in whatever order the table returns them.
        return readList(readDb().query(GROUP_KEY_TABLE_NAME, null, GROUP_KEY_GROUP_ID + " = ?", args(groupId),
                null, null, null), this::cursorToGroupKey);
    }

    // ---------------------------------------------------------------------------------------------
    // GroupRead: when each member last read a group
    // ---------------------------------------------------------------------------------------------

    /** account name to read time for one group. */
    public HashMap<String, Long> getGroupRead(long groupId) {
        // One entry per account; a later row for the same account overwrites an earlier one.
        HashMap<String, Long> reads = new HashMap<>();
        for (GroupRead groupRead : readList(readDb().query(GROUP_READ_TABLE_NAME, null, GROUP_READ_ID + " = ?",
                args(groupId), null, null, null), this::cursorToGroupRead)) {
            reads.put(groupRead.getReadMember(), groupRead.getReadTime());
        }
        return reads;
    }

    /** Read times of the group at or after fromServerTime. */
    public ArrayList<GroupRead> getGroupRead(long groupId, long fromServerTime) {
        // Inclusive bound, oldest first.
        return readList(readDb().query(GROUP_READ_TABLE_NAME, null, GROUP_READ_ID + " = ? AND " + GROUP_READ_TIME + " >= ?",
                args(groupId, fromServerTime), null, null, GROUP_READ_TIME + " ASC"), this::cursorToGroupRead);
    }

    /** A member's last read time in the group, or 0 when none is stored. */
    public long getGroupReadServerTime(long groupId, String accountName) {
        // 0 when no row is stored.
        return queryLong("SELECT " + GROUP_READ_TIME + " FROM " + GROUP_READ_TABLE_NAME + " WHERE " + GROUP_READ_ID
                + " = ? AND " + GROUP_READ_ACCOUNT_NAME + " = ?", args(groupId, accountName), 0L);
    }

    public void saveGroupMessageRead(String accountName, long groupId, long readTime) {
        ContentValues values = new ContentValues();
        values.put(GROUP_READ_ID, groupId);
        values.put(GROUP_READ_ACCOUNT_NAME, accountName);
        values.put(GROUP_READ_TIME, readTime);
        // REPLACE: a row that conflicts on a unique key is replaced instead of failing the insert.
        db().insertWithOnConflict(GROUP_READ_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------------------------------------
    // announce
    // ---------------------------------------------------------------------------------------------

    public long saveAnnounce(long chatRoomId, int msgType, String owner, String subject, String content,
                             long announceId, int announceType, long startDate, long endDate) {
        ContentValues values = new ContentValues();
        values.put(ANNOUNCE_CHATROOM_ID, chatRoomId);
        values.put(ANNOUNCE_MSG_TYPE, msgType);
        values.put(ANNOUNCE_OWNER, owner);
        values.put(ANNOUNCE_SUBJECT, subject);
        values.put(ANNOUNCE_CONTENT, content);
        values.put(ANNOUNCE_ID, announceId);
        values.put(ANNOUNCE_TYPE, announceType);
        values.put(ANNOUNCE_START_DATE, startDate);
        values.put(ANNOUNCE_END_DATE, endDate);
        try {
            // A failed or throwing insert gives -1.
            return db().insert(ANNOUNCE_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean checkAnnounce(long announceId) {
        // By the announcement id, not the row id.
        return count(ANNOUNCE_TABLE_NAME, ANNOUNCE_ID + " = ?", args(announceId)) > 0;
    }

    public Announce getAnnounceById(long id) {
        return readFirst(readDb().query(ANNOUNCE_TABLE_NAME, null, COMMON_ID + " = ?", args(id), null, null, null),
                this::cursorToAnnounce);
    }

    /** Announcements of the contact's announcement room (chat room type 2), oldest first. */
    public List<Announce> getAnnounce(Contact contact) {
        // Type 2 is the announcement room; no room gives -1 and an empty list.
        long chatRoomId = getChatRoomIdByAccountName(contact.getAccountName(), 2);
        return readList(readDb().query(ANNOUNCE_TABLE_NAME, null, ANNOUNCE_CHATROOM_ID + " = ?", args(chatRoomId),
                null, null, ANNOUNCE_START_DATE + " ASC, " + COMMON_ID + " ASC"), this::cursorToAnnounce);
    }

    /** Image announcements (type 102) of a room, oldest first; owner limits them when not empty. */
    public ArrayList<Announce> getAnnounceImage(long chatRoomId, String owner) {
        // A null or empty owner means every owner.
        boolean byOwner = owner != null && !owner.isEmpty();
        return readList(readDb().query(ANNOUNCE_TABLE_NAME, null, ANNOUNCE_CHATROOM_ID + " = ? AND " + ANNOUNCE_MSG_TYPE
                        + " = 102" + (byOwner ? " AND " + ANNOUNCE_OWNER + " = ?" : ""),
                byOwner ? args(chatRoomId, owner) : args(chatRoomId), null, null,
                ANNOUNCE_START_DATE + " ASC, " + COMMON_ID + " ASC"), this::cursorToAnnounce);
    }

    public void updateAnnounceById(long id, String content) {
        ContentValues values = new ContentValues();
        values.put(ANNOUNCE_CONTENT, content);
        db().update(ANNOUNCE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void updateAnnounceTypeById(long id, int msgType) {
        ContentValues values = new ContentValues();
        values.put(ANNOUNCE_MSG_TYPE, msgType);
        db().update(ANNOUNCE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void updateAnnounceReadCount(long id, int readCount) {
        ContentValues values = new ContentValues();
        values.put(ANNOUNCE_READ_COUNT, readCount);
        db().update(ANNOUNCE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    /** Sets the announcement room's last message (chatroom row) to the given announcement. */
    public void updateAnnounceLastMessageID(long chatRoomId, long announceId, long startDate) {
        ContentValues values = new ContentValues();
        // The announcement id goes into the room's last message id, with the start date as update
        // time.
        values.put(CHATROOM_LAST_MESSAGE_ID, announceId);
        values.put(CHATROOM_LAST_UPDATE_TIME, startDate);
        db().update(CHATROOM_TABLE_NAME, values, COMMON_ID + " = ?", args(chatRoomId));
    }

    public void deleteAnnounce(long id) {
        db().delete(ANNOUNCE_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    // ---------------------------------------------------------------------------------------------
    // Tag / TagContact (contact_type: 0 bot, 1 person, 2 group)
    // ---------------------------------------------------------------------------------------------

    private ContentValues tagMemberValues(long tagId, Object member, int status) {
        ContentValues values = new ContentValues();
        values.put(TAG_CONTACT_TAG_ID, tagId);
        values.put(TAG_CONTACT_STATUS, status);
        // Contacts become type 0 for bots and 1 for people; groups become type 2 with the group id
        // as user id.
        if (member instanceof Contact) {
            Contact contact = (Contact) member;
            values.put(TAG_CONTACT_USER_NAME, contact.getAccountName());
            values.put(TAG_CONTACT_USER_ID, contact.getUserId());
            values.put(TAG_CONTACT_CONTACT_TYPE, contact.isBotAccount() ? 0 : 1);
        } else if (member instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) member;
            values.put(TAG_CONTACT_USER_NAME, groupInfo.getGroupName() == null ? "" : groupInfo.getGroupName());
            values.put(TAG_CONTACT_USER_ID, groupInfo.getId());
            values.put(TAG_CONTACT_CONTACT_TYPE, 2);
        } else {
            // Other objects give null, and the callers skip them.
            return null;
        }
        return values;
    }

    private void insertTagMember(SQLiteDatabase database, long tagId, Object member, int status) {
        ContentValues values = tagMemberValues(tagId, member, status);
        if (values != null) {
            // REPLACE, so adding an existing member overwrites its row instead of failing.
            database.insertWithOnConflict(TAG_CONTACT_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void refreshTagMemberCount(SQLiteDatabase database, long tagId) {
        // Recounted in SQL from tag_contact, so member_count matches the stored rows.
        database.execSQL("UPDATE " + TAG_TABLE_NAME + " SET " + TAG_MEMBER_COUNT + " = (SELECT COUNT(*) FROM "
                + TAG_CONTACT_TABLE_NAME + " WHERE " + TAG_CONTACT_TAG_ID + " = ?) WHERE " + TAG_TAG_ID + " = ?",
                new Object[]{tagId, tagId});
    }

    /** Stores a tag created on this device (marked new) with its members. */
    public void createTagMember(long tagId, String tagName, ArrayList<Object> members, int status) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(TAG_TAG_ID, tagId);
            values.put(TAG_TAG_NAME, tagName);
            values.put(TAG_STATUS, status);
            // new_tag 0; updateNewTag later moves it to -1.
            values.put(TAG_NEW_TAG, 0);
            // REPLACE on the tag row.
            database.insertWithOnConflict(TAG_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            for (Object member : members) {
                insertTagMember(database, tagId, member, status);
            }
            // Recount once after all inserts.
            refreshTagMemberCount(database, tagId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Adds contacts and groups to a tag; memberCount is the tag's new member total. */
    public void addTagMember(long tagId, ArrayList<Contact> contacts, ArrayList<GroupInfo> groups, int status, int memberCount) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (Contact contact : contacts) {
                insertTagMember(database, tagId, contact, status);
            }
            for (GroupInfo group : groups) {
                insertTagMember(database, tagId, group, status);
            }
            ContentValues values = new ContentValues();
            // The caller's total is written as given, not recounted.
            values.put(TAG_MEMBER_COUNT, memberCount);
            database.update(TAG_TABLE_NAME, values, TAG_TAG_ID + " = ?", args(tagId));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void addTagContact(long tagId, Object member) {
        SQLiteDatabase database = db();
        // Status 1, then a recount; these two writes run outside a transaction.
        insertTagMember(database, tagId, member, 1);
        refreshTagMemberCount(database, tagId);
    }

    public void deleteTagContact(long tagId, Object member) {
        // Built only to reuse the id and type mapping; unsupported objects return early.
        ContentValues values = tagMemberValues(tagId, member, 1);
        if (values == null) {
            return;
        }
        SQLiteDatabase database = db();
        database.delete(TAG_CONTACT_TABLE_NAME, TAG_CONTACT_TAG_ID + " = ? AND " + TAG_CONTACT_USER_ID + " = ? AND "
                        + TAG_CONTACT_CONTACT_TYPE + " = ?",
                args(tagId, values.getAsLong(TAG_CONTACT_USER_ID), values.getAsInteger(TAG_CONTACT_CONTACT_TYPE)));
        refreshTagMemberCount(database, tagId);
    }

    public void deleteTagInfo(long tagId) {
        SQLiteDatabase database = db();
        // Members first, then the tag row.
        database.delete(TAG_CONTACT_TABLE_NAME, TAG_CONTACT_TAG_ID + " = ?", args(tagId));
        database.delete(TAG_TABLE_NAME, TAG_TAG_ID + " = ?", args(tagId));
    }

    public void updateTagName(long tagId, String tagName) {
        ContentValues values = new ContentValues();
        values.put(TAG_TAG_NAME, tagName);
        db().update(TAG_TABLE_NAME, values, TAG_TAG_ID + " = ?", args(tagId));
    }

    /** Clears the "new" mark (new_tag 0) of every tag. */
    public void updateNewTag() {
        ContentValues values = new ContentValues();
        // Only tags at 0 change, to -1.
        values.put(TAG_NEW_TAG, -1);
        db().update(TAG_TABLE_NAME, values, TAG_NEW_TAG + " = 0", null);
    }

    /** Before a sync: every tag is marked stale (status 0) until the sync writes it again. */
    public void initTagStatus() {
        ContentValues values = new ContentValues();
        // Every tag goes to 0 before a sync.
        values.put(TAG_STATUS, 0);
        db().update(TAG_TABLE_NAME, values, null, null);
    }

    public void initTagContactStatus() {
        ContentValues values = new ContentValues();
        // Every member goes to 0 before a sync.
        values.put(TAG_CONTACT_STATUS, 0);
        db().update(TAG_CONTACT_TABLE_NAME, values, null, null);
    }

    /** After a sync: drops the tags and members the sync did not write again. */
    public void deleteTagMemberByStatus() {
        SQLiteDatabase database = db();
        // Members and tags still at 0 were not written by the sync, so they are removed.
        database.delete(TAG_CONTACT_TABLE_NAME, TAG_CONTACT_STATUS + " = 0", null);
        database.delete(TAG_TABLE_NAME, TAG_STATUS + " = 0", null);
        // One correlated update recounts every remaining tag.
        database.execSQL("UPDATE " + TAG_TABLE_NAME + " SET " + TAG_MEMBER_COUNT + " = (SELECT COUNT(*) FROM "
                + TAG_CONTACT_TABLE_NAME + " WHERE " + TAG_CONTACT_TABLE_NAME + "." + TAG_CONTACT_TAG_ID + " = "
                + TAG_TABLE_NAME + "." + TAG_TAG_ID + ")");
    }

    /**
     * Writes one tag from the server with the given status, keeping a stored tag's new mark. Each
     * target is an object with the member id ("targetId", or "userId") and its type ("contactType"
     * as a number 0/1/2 or as "bot"/"person"/"chatroom", or "type"); a contact's account name is
     * taken from the stored contact, else from "userName"/"accountName".
     */
    public void syncTagMember(long tagId, String tagName, JSONArray targets, int status) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            ContentValues tag = new ContentValues();
            tag.put(TAG_TAG_NAME, tagName);
            tag.put(TAG_STATUS, status);
            // Update first, then insert with the id when the tag is missing; new_tag is not in
            // these values, so a stored tag keeps its mark.
            if (database.update(TAG_TABLE_NAME, tag, TAG_TAG_ID + " = ?", args(tagId)) == 0) {
                tag.put(TAG_TAG_ID, tagId);
                database.insert(TAG_TABLE_NAME, null, tag);
            }
            // Null targets count as none.
            int length = targets == null ? 0 : targets.length();
            for (int i = 0; i < length; i++) {
                JSONObject target = targets.optJSONObject(i);
                if (target == null) {
                    continue;
                }
                // targetId wins over userId; with neither, optLong gives 0.
                long userId = target.has("targetId") ? target.optLong("targetId") : target.optLong("userId");
                // The contactType key wins over type.
                int contactType = tagContactType(target.opt(target.has("contactType") ? "contactType" : "type"));
                // An unknown type skips the member.
                if (contactType < 0) {
                    continue;
                }
                // userName, else accountName, else an empty string.
                String userName = target.optString("userName", target.optString("accountName", ""));
                if (contactType == 2) {
                    // A stored group's name wins when the group is known.
                    GroupInfo groupInfo = getGroupInfoById(userId);
                    if (groupInfo != null && groupInfo.getGroupName() != null) {
                        userName = groupInfo.getGroupName();
                    }
                } else {
                    // A stored contact's account name wins when known.
                    Contact contact = getContactByUserId(userId);
                    if (contact != null) {
                        userName = contact.getAccountName();
                    }
                }
                ContentValues member = new ContentValues();
                member.put(TAG_CONTACT_TAG_ID, tagId);
                member.put(TAG_CONTACT_USER_ID, userId);
                member.put(TAG_CONTACT_CONTACT_TYPE, contactType);
                member.put(TAG_CONTACT_USER_NAME, userName);
                member.put(TAG_CONTACT_STATUS, status);
                // REPLACE.
                database.insertWithOnConflict(TAG_CONTACT_TABLE_NAME, null, member, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Recount once after the loop.
            refreshTagMemberCount(database, tagId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Example: 2 gives 2, 2.7 gives 2, "chatroom" gives 2, "1" gives 1, "x" gives -1, null gives
     * -1.
     */
    private static int tagContactType(Object type) {
        if (type instanceof Number) {
            return ((Number) type).intValue();
        }
        if ("bot".equals(type)) {
            return 0;
        }
        if ("person".equals(type)) {
            return 1;
        }
        if ("chatroom".equals(type)) {
            return 2;
        }
        if (type instanceof String) {
            try {
                return Integer.parseInt((String) type);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public ArrayList<TagBean> getTagInfo() {
        // Ordered by tag id.
        return readList(readDb().query(TAG_TABLE_NAME, null, null, null, null, null, TAG_TAG_ID + " ASC"), this::cursorToTagBean);
    }

    public ArrayList<TagBean> getTagInfoExceptThisTag(long tagId) {
        return readList(readDb().query(TAG_TABLE_NAME, null, TAG_TAG_ID + " != ?", args(tagId), null, null,
                TAG_TAG_ID + " ASC"), this::cursorToTagBean);
    }

    public ArrayList<TagContactBean> getTagContactInfo(long tagId) {
        return readList(readDb().query(TAG_CONTACT_TABLE_NAME, null, TAG_CONTACT_TAG_ID + " = ?", args(tagId),
                null, null, null), this::cursorToTagContactBean);
    }

    private ArrayList<TagBean> withTagMembers(ArrayList<TagBean> tags) {
        // One member query per tag.
        for (TagBean tag : tags) {
            tag.setTagMembers(getTagContactInfo(tag.getTagId()));
        }
        return tags;
    }

    public ArrayList<TagBean> getTagInfoAndMembers() {
        return withTagMembers(getTagInfo());
    }

    public ArrayList<TagBean> getTagInfoAndMembersExceptThisTag(long tagId) {
        return withTagMembers(getTagInfoExceptThisTag(tagId));
    }

    public TagBean getTagBeanWithMembers(long tagId) {
        TagBean tag = readFirst(readDb().query(TAG_TABLE_NAME, null, TAG_TAG_ID + " = ?", args(tagId), null, null, null),
                this::cursorToTagBean);
        // Members are loaded only for a found tag.
        if (tag != null) {
            tag.setTagMembers(getTagContactInfo(tagId));
        }
        return tag;
    }

    /** The tags a contact or group belongs to. */
    public ArrayList<TagBean> getTagList(Object member) {
        String where;
        String[] whereArgs;
        // Contacts match types 0 and 1 by account name; groups match type 2 by id.
        if (member instanceof Contact) {
            where = TAG_CONTACT_CONTACT_TYPE + " < 2 AND " + TAG_CONTACT_USER_NAME + " = ?";
            whereArgs = args(((Contact) member).getAccountName());
        } else if (member instanceof GroupInfo) {
            where = TAG_CONTACT_CONTACT_TYPE + " = 2 AND " + TAG_CONTACT_USER_ID + " = ?";
            whereArgs = args(((GroupInfo) member).getId());
        } else {
            // Other objects get an empty list.
            return new ArrayList<>();
        }
        return readList(readDb().query(TAG_TABLE_NAME, null, TAG_TAG_ID + " IN (SELECT " + TAG_CONTACT_TAG_ID + " FROM "
                + TAG_CONTACT_TABLE_NAME + " WHERE " + where + ")", whereArgs, null, null, TAG_TAG_ID + " ASC"), this::cursorToTagBean);
    }

    /** Stored contacts of a tag (bots and people). */
    public ArrayList<Contact> getContactListFromTag(long tagId) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (TagContactBean member : getTagContactInfo(tagId)) {
            // Groups (type 2) are skipped, and so are members without a stored contact.
            if (member.getContactType() < 2) {
                Contact contact = getContactByAccountName(member.getUserName());
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    /** Contacts in tags whose name matches keyword; each carries the tag name as its status message. */
    public ArrayList<Contact> getSearchContactByTag(String keyword) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // seen spans all tags, so a contact in several matching tags appears once, carrying the
        // name of the first of them (lowest tag id).
        HashSet<String> seen = new HashSet<>();
        for (TagBean tag : readList(readDb().query(TAG_TABLE_NAME, null, TAG_TAG_NAME + " LIKE ?", args(likeArg(keyword)),
                null, null, TAG_TAG_ID + " ASC"), this::cursorToTagBean)) {
            for (TagContactBean member : getTagContactInfo(tag.getTagId())) {
                // add returns true only the first time a name is seen.
                if (member.getContactType() < 2 && seen.add(member.getUserName())) {
                    Contact contact = getContactByAccountName(member.getUserName());
                    // Contacts marked deleted are left out.
                    if (contact != null && !contact.isDelete()) {
                        contact.setStatus_message(tag.getTagName());
                        contacts.add(contact);
                    }
                }
            }
        }
        return contacts;
    }

    /** Groups in tags whose name matches keyword; each carries the tag name as its search tag. */
    public ArrayList<GroupInfo> getSearchGroupByTag(String keyword) {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        // Same deduplication, by group id.
        HashSet<Long> seen = new HashSet<>();
        for (TagBean tag : readList(readDb().query(TAG_TABLE_NAME, null, TAG_TAG_NAME + " LIKE ?", args(likeArg(keyword)),
                null, null, TAG_TAG_ID + " ASC"), this::cursorToTagBean)) {
            for (TagContactBean member : getTagContactInfo(tag.getTagId())) {
                if (member.getContactType() == 2 && seen.add(member.getUserId())) {
                    GroupInfo groupInfo = getGroupInfoById(member.getUserId());
                    if (groupInfo != null) {
                        groupInfo.setSearchTag(tag.getTagName());
                        groups.add(groupInfo);
                    }
                }
            }
        }
        return groups;
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts: search and list without deleted ones
    // ---------------------------------------------------------------------------------------------

    /** Friends (not deleted) whose shown, edited or account name or remark matches keyword. */
    public ArrayList<Contact> getSearchContact(String keyword) {
        String like = likeArg(keyword);
        // One pattern bound four times.
        return readList(readDb().query(CONTACT_TABLE_NAME, null, CONTACT_FRIEND + " = 1 AND " + CONTACT_IS_DELETED + " = 0 AND ("
                        + CONTACT_DISPLAY_NAME + " LIKE ? OR " + CONTACT_EDIT_NAME + " LIKE ? OR "
                        + CONTACT_ACCOUNT_NAME + " LIKE ? OR " + CONTACT_REMARK + " LIKE ?)",
                args(like, like, like, like), null, null, CONTACT_DISPLAY_NAME + " ASC"), this::cursorToContact);
    }

    /** getAllContacts(onlyFriend, excludeBot) less the contacts marked deleted. */
    public ArrayList<Contact> getAllContactsExcludeDeleted(boolean onlyFriend, boolean excludeBot) {
        // Filtered in Java after the query.
        ArrayList<Contact> contacts = new ArrayList<>(getAllContacts(onlyFriend, excludeBot));
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDelete()) {
                iterator.remove();
            }
        }
        return contacts;
    }

    // ---------------------------------------------------------------------------------------------
    // no_disturb schedules
    // ---------------------------------------------------------------------------------------------

    public NoDisturbData addNoDisturbSchedule(int type, String target, long timeFrom, long timeTo, int repeat, String autoReply) {
        ContentValues values = new ContentValues();
        values.put(NO_DISTURB_TYPE, type);
        values.put(NO_DISTURB_TARGET, target);
        values.put(NO_DISTURB_FROM, timeFrom);
        values.put(NO_DISTURB_TO, timeTo);
        values.put(NO_DISTURB_REPEAT, repeat);
        values.put(NO_DISTURB_AUTO_REPLY, autoReply == null ? "" : autoReply);
        long id = db().insert(NO_DISTURB_TABLE_NAME, null, values);
        // A failed insert gives null.
        if (id == -1) {
            return null;
        }
        // Built from the arguments rather than read back.
        return new NoDisturbData(id, type, target, timeFrom, timeTo, repeat, autoReply == null ? "" : autoReply);
    }

    public NoDisturbData getScheduleByTargetAndType(String target, int type) {
        // Newest match, or null.
        return readFirst(readDb().query(NO_DISTURB_TABLE_NAME, null, NO_DISTURB_TARGET + " = ? AND " + NO_DISTURB_TYPE + " = ?",
                args(target, type), null, null, COMMON_ID + " DESC", "1"), this::cursorToNoDisturbSchedule);
    }

    /** The schedule with this id and type; an id below 0 takes the type's latest schedule. */
    public NoDisturbData getScheduleByIdAndType(long id, int type) {
        // A negative id takes the latest schedule of the type.
        if (id < 0) {
            return readFirst(readDb().query(NO_DISTURB_TABLE_NAME, null, NO_DISTURB_TYPE + " = ?", args(type),
                    null, null, COMMON_ID + " DESC", "1"), this::cursorToNoDisturbSchedule);
        }
        return readFirst(readDb().query(NO_DISTURB_TABLE_NAME, null, COMMON_ID + " = ? AND " + NO_DISTURB_TYPE + " = ?",
                args(id, type), null, null, null), this::cursorToNoDisturbSchedule);
    }

    public void updateScheduleById(long id, long timeFrom, long timeTo, int repeat) {
        ContentValues values = new ContentValues();
        values.put(NO_DISTURB_FROM, timeFrom);
        values.put(NO_DISTURB_TO, timeTo);
        values.put(NO_DISTURB_REPEAT, repeat);
        db().update(NO_DISTURB_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void deleteScheduleById(long id) {
        db().delete(NO_DISTURB_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }

    // ---------------------------------------------------------------------------------------------
    // ScheduleMessage / ScheduleGroupMessage (scheduled sends)
    // ---------------------------------------------------------------------------------------------

    public void saveScheduleMessage(String taskId, long chatRoomId, int msgType, String msg, long createTime, long taskTime) {
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_MESSAGE_TASK_ID, taskId);
        values.put(SCHEDULE_MESSAGE_CHATROOM_ID, chatRoomId);
        values.put(SCHEDULE_MESSAGE_TYPE, msgType);
        values.put(SCHEDULE_MESSAGE_MSG, msg);
        values.put(SCHEDULE_MESSAGE_CREATE_TIME, createTime);
        values.put(SCHEDULE_MESSAGE_TASK_TIME, taskTime);
        // REPLACE overwrites a row that conflicts on a unique key.
        db().insertWithOnConflict(SCHEDULE_MESSAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveScheduleGroupMessage(String taskId, long groupId, int msgType, String msg, long createTime, long taskTime) {
        ContentValues values = new ContentValues();
        values.put(SCHEDULE_GROUP_MESSAGE_TASK_ID, taskId);
        values.put(SCHEDULE_GROUP_MESSAGE_GROUP_ID, groupId);
        values.put(SCHEDULE_GROUP_MESSAGE_TYPE, msgType);
        values.put(SCHEDULE_GROUP_MESSAGE_MSG, msg);
        values.put(SCHEDULE_GROUP_MESSAGE_CREATE_TIME, createTime);
        values.put(SCHEDULE_GROUP_MESSAGE_TASK_TIME, taskTime);
        db().insertWithOnConflict(SCHEDULE_GROUP_MESSAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Scheduled sends of a chat room due after afterTime, earliest first. */
    public ArrayList<ScheduleMessageBean> getScheduleMessagesList(long chatRoomId, long afterTime) {
        // Strictly after afterTime, earliest first.
        return readList(readDb().query(SCHEDULE_MESSAGE_TABLE_NAME, null, SCHEDULE_MESSAGE_CHATROOM_ID + " = ? AND "
                        + SCHEDULE_MESSAGE_TASK_TIME + " > ?", args(chatRoomId, afterTime), null, null,
                SCHEDULE_MESSAGE_TASK_TIME + " ASC"), this::cursorToScheduleMessage);
    }

    public ArrayList<ScheduleMessageBean> getScheduleGroupMessagesList(long groupId, long afterTime) {
        // Same for group schedules.
        return readList(readDb().query(SCHEDULE_GROUP_MESSAGE_TABLE_NAME, null, SCHEDULE_GROUP_MESSAGE_GROUP_ID + " = ? AND "
                        + SCHEDULE_GROUP_MESSAGE_TASK_TIME + " > ?", args(groupId, afterTime), null, null,
                SCHEDULE_GROUP_MESSAGE_TASK_TIME + " ASC"), this::cursorToScheduleGroupMessage);
    }

    public void deleteScheduleMessage(String taskId) {
        db().delete(SCHEDULE_MESSAGE_TABLE_NAME, SCHEDULE_MESSAGE_TASK_ID + " = ?", args(taskId));
    }

    public void deleteScheduleGroupMessage(String taskId) {
        db().delete(SCHEDULE_GROUP_MESSAGE_TABLE_NAME, SCHEDULE_GROUP_MESSAGE_TASK_ID + " = ?", args(taskId));
    }

    // ---------------------------------------------------------------------------------------------
    // ReminderMessage
    // ---------------------------------------------------------------------------------------------

    /** Reminders still due or triggered within the last days days, latest trigger first. */
    public ArrayList<ReminderMessageBean> getReminderMessages(int days) {
        // days × ONE_DAY_MILLIS is computed in long. Example: days 7 reaches back 604,800,000 ms
        // before SyncTimeUtil.getTime().
        return readList(readDb().query(REMINDER_MESSAGE_TABLE_NAME, null, REMINDER_MESSAGE_TRIGGER_TIME + " >= ?",
                args(SyncTimeUtil.getTime() - days * ONE_DAY_MILLIS), null, null,
                REMINDER_MESSAGE_TRIGGER_TIME + " DESC, " + COMMON_ID + " DESC"), this::cursorToReminderMessage);
    }

    public ReminderMessageBean getReminderMessageById(long id) {
        return readFirst(readDb().query(REMINDER_MESSAGE_TABLE_NAME, null, COMMON_ID + " = ?", args(id), null, null, null),
                this::cursorToReminderMessage);
    }

    /** Records when the reminder fired and marks it unread. */
    public void updateReminderMessageTime(long id) {
        ContentValues values = new ContentValues();
        // Unread 1 flags the fired reminder.
        values.put(REMINDER_MESSAGE_UPDATE_TIME, SyncTimeUtil.getTime());
        values.put(REMINDER_MESSAGE_UNREAD, 1);
        db().update(REMINDER_MESSAGE_TABLE_NAME, values, COMMON_ID + " = ?", args(id));
    }

    public void deleteAllReminderMessagess() {
        db().delete(REMINDER_MESSAGE_TABLE_NAME, null, null);
    }

    /**
     * Marks the unread notifications from a sender in a group as read and returns them as they
     * were before.
     */
    public ArrayList<NotificationMessage> setUnReadNotificationMessageByReminderSender(String sender, long groupId) {
        // One where string serves both the read and the update, so the returned rows are exactly
        // the ones being marked.
        String where = NOTIFICATION_MESSAGE_SENDER + " = ? AND " + NOTIFICATION_MESSAGE_GROUP_ID + " = ? AND "
                + NOTIFICATION_MESSAGE_UNREAD + " = 1";
        ArrayList<NotificationMessage> messages = readList(readDb().query(NOTIFICATION_MESSAGE_TABLE_NAME, null, where,
                args(sender, groupId), null, null, NOTIFICATION_MESSAGE_TIME + " ASC"), this::cursorToNotificationMessage);
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_MESSAGE_UNREAD, 0);
        // Same arguments as the read.
        db().update(NOTIFICATION_MESSAGE_TABLE_NAME, values, where, args(sender, groupId));
        return messages;
    }

    // ---------------------------------------------------------------------------------------------
    // LinkMessage / UrlPreviewLinks
    // ---------------------------------------------------------------------------------------------

    public void saveLinkMessages(String urlLink, long messageId, boolean isGroup) {
        ContentValues values = new ContentValues();
        values.put(LINK_MESSAGE_LINK, urlLink);
        values.put(LINK_MESSAGE_MSGID, messageId);
        // 1 or 0.
        values.put(LINK_MESSAGE_IS_GROUP, isGroup ? 1 : 0);
        db().insert(LINK_MESSAGE_TABLE_NAME, null, values);
    }

    /** Links sent in a chat room or group, newest message first, each with its message (a chat room's with its
     *  owner's account name as owner name, as the gallery's cards read it) and preview. */
    public List<LinkMessage> getLinkMessageByRoomId(long roomId, boolean isGroup) {
        // The join keeps only links whose message still exists and is shown, newest message first.
        String sql = isGroup
                ? "SELECT l.* FROM " + LINK_MESSAGE_TABLE_NAME + " l JOIN " + GROUP_MESSAGE_TABLE_NAME + " m ON l."
                + LINK_MESSAGE_MSGID + " = m." + COMMON_ID + " WHERE l." + LINK_MESSAGE_IS_GROUP + " = 1 AND m."
                + GROUP_MESSAGE_GROUP_ID + " = ? AND m." + GROUP_MESSAGE_SHOW + " = 1 ORDER BY m."
                + GROUP_MESSAGE_SERVER_TIME + " DESC, l." + COMMON_ID + " DESC"
                : "SELECT l.* FROM " + LINK_MESSAGE_TABLE_NAME + " l JOIN " + MESSAGE_TABLE_NAME + " m ON l."
                + LINK_MESSAGE_MSGID + " = m." + COMMON_ID + " WHERE l." + LINK_MESSAGE_IS_GROUP + " = 0 AND m."
                + MESSAGE_CHAT_ROOM_ID + " = ? AND m." + MESSAGE_SHOW + " = 1 ORDER BY m."
                + MESSAGE_SERVER_TIME + " DESC, l." + COMMON_ID + " DESC";
        // Link rows are read with their own columns only.
        ArrayList<LinkMessage> links = readList(readDb().rawQuery(sql, args(roomId)), cursor -> new LinkMessage(
                getLong(cursor, COMMON_ID), getString(cursor, LINK_MESSAGE_LINK),
                getLong(cursor, LINK_MESSAGE_MSGID), getBoolean(cursor, LINK_MESSAGE_IS_GROUP)));
        for (LinkMessage link : links) {
            if (isGroup) {
                link.setGroupChatMessage(getGroupMessageById(link.getMessageId()));
            } else {
                link.setChatMessage(getMessageById(link.getMessageId()));
                // The owner name is set to the owner's account name.
                link.getChatMessage().setOwnerName(link.getChatMessage().getOwner());
            }
            // The url's preview, or null.
            link.setUrlPreviewLinksBean(getUrlPreviewLinkByUrl(link.getUrlLink()));
        }
        return links;
    }

    public void saveUrlPreviewLinks(String urlLink, String title, String description, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put(URL_PREVIEW_LINK, urlLink);
        values.put(URL_PREVIEW_TITLE, title);
        values.put(URL_PREVIEW_DESCRIPTION, description);
        values.put(URL_PREVIEW_IMAGE_URL, imageUrl);
        SQLiteDatabase database = db();
        // Update first; insert when the url has no row.
        if (database.update(URL_PREVIEW_TABLE_NAME, values, URL_PREVIEW_LINK + " = ?", args(urlLink)) == 0) {
            database.insert(URL_PREVIEW_TABLE_NAME, null, values);
        }
    }

    public boolean checkUrlPreviewLinkIsExist(String urlLink) {
        return count(URL_PREVIEW_TABLE_NAME, URL_PREVIEW_LINK + " = ?", args(urlLink)) > 0;
    }

    public UrlPreviewLinksBean getUrlPreviewLinkByUrl(String urlLink) {
        // Newest preview row for the url.
        return readFirst(readDb().query(URL_PREVIEW_TABLE_NAME, null, URL_PREVIEW_LINK + " = ?", args(urlLink),
                null, null, COMMON_ID + " DESC", "1"), this::cursorToUrlPreviewLinks);
    }

    public void deleteUrlPreviewLinkByUrl(String urlLink) {
        db().delete(URL_PREVIEW_TABLE_NAME, URL_PREVIEW_LINK + " = ?", args(urlLink));
    }

    // ---------------------------------------------------------------------------------------------
    // search_message
    // ---------------------------------------------------------------------------------------------

    private static final String SEARCH_NOT_EXPIRED = "(" + SEARCH_MESSAGE_DUEDATE + " <= 0 OR " + SEARCH_MESSAGE_DUEDATE + " > ?)";

    public ArrayList<SearchMessage> getSearchMessageByGroupId(String keyword, long groupId) {
        // Arguments: group, pattern, then the current time for SEARCH_NOT_EXPIRED.
        return readList(readDb().query(SEARCH_MESSAGE_TABLE_NAME, null, SEARCH_MESSAGE_GROUP_ID + " = ? AND "
                        + SEARCH_MESSAGE_MSG + " LIKE ? AND " + SEARCH_NOT_EXPIRED,
                args(groupId, likeArg(keyword), SyncTimeUtil.getTime()), null, null,
                SEARCH_MESSAGE_SERVER_TIME + " DESC, " + SEARCH_MESSAGE_TR_TIME + " DESC"), this::cursorToSearchMessage);
    }

    public ArrayList<SearchMessage> getSearchMessageByChatRoomId(String keyword, long chatRoomId) {
        // Arguments: room, pattern, then the current time.
        return readList(readDb().query(SEARCH_MESSAGE_TABLE_NAME, null, SEARCH_MESSAGE_CHAT_ROOM_ID + " = ? AND "
                        + SEARCH_MESSAGE_MSG + " LIKE ? AND " + SEARCH_NOT_EXPIRED,
                args(chatRoomId, likeArg(keyword), SyncTimeUtil.getTime()), null, null,
                SEARCH_MESSAGE_SERVER_TIME + " DESC, " + SEARCH_MESSAGE_TR_TIME + " DESC"), this::cursorToSearchMessage);
    }

    /**
     * One entry per chat room or group holding matches: its newest match plus the match count,
     * newest room first. Groups in excludedGroups (for example groups still only inviting) are
     * left out.
     */
    public ArrayList<CombinedSearchMessage> getCombinedSearchMessage(String keyword, ArrayList<GroupInfo> excludedGroups) {
        // Excluded group ids go into a set for the lookups below.
        HashSet<Long> excluded = new HashSet<>();
        if (excludedGroups != null) {
            for (GroupInfo groupInfo : excludedGroups) {
                excluded.add(groupInfo.getId());
            }
        }
        // LinkedHashMap keeps first-seen order, which is the newest-match order of the query.
        LinkedHashMap<String, CombinedSearchMessage> byRoom = new LinkedHashMap<>();
        for (SearchMessage message : readList(readDb().query(SEARCH_MESSAGE_TABLE_NAME, null,
                SEARCH_MESSAGE_MSG + " LIKE ? AND " + SEARCH_NOT_EXPIRED, args(likeArg(keyword), SyncTimeUtil.getTime()),
                null, null, SEARCH_MESSAGE_SERVER_TIME + " DESC, " + SEARCH_MESSAGE_TR_TIME + " DESC"), this::cursorToSearchMessage)) {
            // A group id above 0 marks a group row; one-to-one rows carry -1.
            if (message.getGroupId() > 0 && excluded.contains(message.getGroupId())) {
                continue;
            }
            // The "g" and "c" prefixes keep group 5 and room 5 apart.
            String key = message.getGroupId() > 0 ? "g" + message.getGroupId() : "c" + message.getChatRoomId();
            CombinedSearchMessage combined = byRoom.get(key);
            if (combined == null) {
                // The first one seen is the newest match; later ones only add to the count.
                byRoom.put(key, new CombinedSearchMessage(message, 1));
            } else {
                combined.addCount();
            }
        }
        return new ArrayList<>(byRoom.values());
    }

    // ---------------------------------------------------------------------------------------------
    // DeletedMessage / DeletedChatroom (deletions synced between devices)
    // ---------------------------------------------------------------------------------------------

    public void saveDeletedMessage(long globalId, long serverTime, int isDeleted) {
        // REPLACE.
        ContentValues values = new ContentValues();
        values.put(DELETED_MESSAGE_GLOBAL_ID, globalId);
        values.put(DELETED_MESSAGE_SERVER_TIME, serverTime);
        values.put(DELETED_MESSAGE_IS_DELETED, isDeleted);
        db().insertWithOnConflict(DELETED_MESSAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isSyncDeletedMessage(long globalId) {
        // Only rows with is_deleted 1.
        return count(DELETED_MESSAGE_TABLE_NAME, DELETED_MESSAGE_GLOBAL_ID + " = ? AND " + DELETED_MESSAGE_IS_DELETED + " = 1",
                args(globalId)) > 0;
    }

    /** Keeps the latest delete time of a chat room name ("g-<id>", "sb-<account>", ...). */
    public void saveDeletedChatroom(String chatroomName, long deleteTime, int isDeleted) {
        // -1 when nothing is stored.
        long stored = queryLong("SELECT " + DELETED_CHATROOM_DELETE_TIME + " FROM " + DELETED_CHATROOM_TABLE_NAME
                + " WHERE " + DELETED_CHATROOM_NAME + " = ?", args(chatroomName), -1L);
        // A later time is never overwritten by an earlier one: stored 9,000 and new 8,000 are
        // ignored, while equal times rewrite the row.
        if (stored > deleteTime) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DELETED_CHATROOM_NAME, chatroomName);
        values.put(DELETED_CHATROOM_DELETE_TIME, deleteTime);
        values.put(DELETED_CHATROOM_IS_DELETED, isDeleted);
        db().insertWithOnConflict(DELETED_CHATROOM_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Whether a message with this server time lies within a chat room's synced deletion. */
    public boolean isSyncDeletedChatroom(String chatroomName, long serverTime) {
        // Example: deleted at 10,000, so a message at 9,500 is covered and one at 10,500 is not.
        return count(DELETED_CHATROOM_TABLE_NAME, DELETED_CHATROOM_NAME + " = ? AND " + DELETED_CHATROOM_IS_DELETED
                + " = 1 AND " + DELETED_CHATROOM_DELETE_TIME + " >= ?", args(chatroomName, serverTime)) > 0;
    }

    // ---------------------------------------------------------------------------------------------
    // PostRead / PostCache
    // ---------------------------------------------------------------------------------------------

    /** When the post was last read here, or 0 if never. */
    public long getPostReadTime(long noteId) {
        // 0 when never read.
        return queryLong("SELECT " + POST_READ_READ_TIME + " FROM " + POST_READ_TABLE_NAME + " WHERE "
                + POST_READ_NOTE_ID + " = ?", args(noteId), 0L);
    }

    public void insertOrReplacePostReadTime(long noteId, long readTime) {
        ContentValues values = new ContentValues();
        values.put(POST_READ_NOTE_ID, noteId);
        values.put(POST_READ_READ_TIME, readTime);
        // REPLACE.
        db().insertWithOnConflict(POST_READ_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The cached post list response of a room, or null when none is cached. */
    public String getPostCacheData(String roomId) {
        // Null when nothing is cached.
        return readFirst(readDb().query(POST_CACHE_TABLE_NAME, new String[]{POST_CACHE_POST_DATA}, POST_CACHE_ROOM_ID + " = ?",
                args(roomId), null, null, null), cursor -> getString(cursor, POST_CACHE_POST_DATA));
    }

    public void insertOrReplacePostCache(String roomId, String postData, long updateTime) {
        ContentValues values = new ContentValues();
        values.put(POST_CACHE_ROOM_ID, roomId);
        values.put(POST_CACHE_POST_DATA, postData);
        values.put(POST_CACHE_UPDATE_TIME, updateTime);
        db().insertWithOnConflict(POST_CACHE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------------------------------------
    // FeedbackMessge / FeedbackGroupMessge
    // ---------------------------------------------------------------------------------------------

    /**
     * Stores one feedback (one row per feedback global id) and recounts the reactions on the
     * original message: each member's latest feedback counts once (1 agree, 2 disagree, 3 heart,
     * 4 withdrawn). The counts go into record and into the original message's feedback_record.
     * Returns false when the feedback was already stored or could not be saved.
     */
    public boolean saveFeedbackMessage(FeedbackMessage feedback, FeedbackRecordBean record) {
        // isGroup picks the table and every column name below.
        boolean isGroup = feedback.getIsGroup();
        String table = isGroup ? FEEDBACK_GROUP_MESSAGE_TABLE_NAME : FEEDBACK_MESSAGE_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_GLOBAL_ID : FEEDBACK_MESSAGE_GLOBAL_ID, feedback.getGlobalId());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_GROUP_ID : FEEDBACK_MESSAGE_CHATROOM_ID, feedback.getChatroomId());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_TYPE : FEEDBACK_MESSAGE_TYPE, feedback.getFeedbackType());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_VALUE : FEEDBACK_MESSAGE_VALUE, feedback.getFeedbackValue());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_COMMENT : FEEDBACK_MESSAGE_COMMENT,
                feedback.getFeedbackComment() == null ? "" : feedback.getFeedbackComment());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_FEEDBACK_ID : FEEDBACK_MESSAGE_FEEDBACK_ID, feedback.getFeedbackGlobalId());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_SERVER_TIME : FEEDBACK_MESSAGE_SERVER_TIME, feedback.getServerTime());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_OWNER : FEEDBACK_MESSAGE_OWNER, feedback.getOwner());
        values.put(isGroup ? FEEDBACK_GROUP_MESSAGE_DUEDATE : FEEDBACK_MESSAGE_DUEDATE, feedback.getDuedate());
        long row;
        try {
            // An insert that throws returns false.
            row = db().insert(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (row == -1) {
            return false;
        }
        int agree = 0;
        int disagree = 0;
        int heart = 0;
        // Recounts from all stored feedback on the message, one per owner with withdrawals
        // dropped; values other than 1, 2 and 3 are not counted.
        for (FeedbackMessage latest : getFeedbackMessagesByFeedbackGlobalId(feedback.getFeedbackGlobalId(), isGroup, true)) {
            if (latest.getFeedbackValue() == 1) {
                agree++;
            } else if (latest.getFeedbackValue() == 2) {
                disagree++;
            } else if (latest.getFeedbackValue() == 3) {
                heart++;
            }
        }
        // The caller's record is updated in place.
        record.setAgreeCount(agree);
        record.setDisagreeCount(disagree);
        record.setHeartCount(heart);
        ContentValues recordValues = new ContentValues();
        if (isGroup) {
            // Written to every row with that global id.
            recordValues.put(GROUP_MESSAGE_FEEDBACK_RECORD, record.getRecord());
            db().update(GROUP_MESSAGE_TABLE_NAME, recordValues, GROUP_MESSAGE_GLOBAL_ID + " = ?", args(feedback.getFeedbackGlobalId()));
        } else {
            recordValues.put(MESSAGE_FEEDBACK_RECORD, record.getRecord());
            db().update(MESSAGE_TABLE_NAME, recordValues, MESSAGE_GLOBAL_ID + " = ?", args(feedback.getFeedbackGlobalId()));
        }
        return true;
    }

    /**
     * Feedback on one message, oldest first. With latestPerOwner only each member's newest
     * feedback is kept, and withdrawn ones (value 4) are left out.
     */
    public ArrayList<FeedbackMessage> getFeedbackMessagesByFeedbackGlobalId(long feedbackGlobalId, boolean isGroup, boolean latestPerOwner) {
        // Oldest first by server time.
        ArrayList<FeedbackMessage> all = isGroup
                ? readList(readDb().query(FEEDBACK_GROUP_MESSAGE_TABLE_NAME, null, FEEDBACK_GROUP_MESSAGE_FEEDBACK_ID + " = ?",
                args(feedbackGlobalId), null, null, FEEDBACK_GROUP_MESSAGE_SERVER_TIME + " ASC"), this::cursorToFeedbackGroupMessage)
                : readList(readDb().query(FEEDBACK_MESSAGE_TABLE_NAME, null, FEEDBACK_MESSAGE_FEEDBACK_ID + " = ?",
                args(feedbackGlobalId), null, null, FEEDBACK_MESSAGE_SERVER_TIME + " ASC"), this::cursorToFeedbackMessage);
        if (!latestPerOwner) {
            return all;
        }
        // remove then put moves an owner to the end, so the order follows each owner's latest
        // feedback. Example: A agree, B heart, A withdraw gives B then A, and A's withdrawal (4)
        // is then dropped, leaving only B.
        LinkedHashMap<String, FeedbackMessage> latest = new LinkedHashMap<>();
        for (FeedbackMessage message : all) {
            latest.remove(message.getOwner());
            latest.put(message.getOwner(), message);
        }
        ArrayList<FeedbackMessage> result = new ArrayList<>();
        for (FeedbackMessage message : latest.values()) {
            if (message.getFeedbackValue() != 4) {
                result.add(message);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // TurnSpeed (TURN server timings; read through the "global" manager)
    // ---------------------------------------------------------------------------------------------

    /** TURN urls ordered from fastest to slowest measured delay. */
    public JsonArray getTurnRank() {
        // Gson JsonArray of url strings.
        JsonArray rank = new JsonArray();
        for (String url : readList(readDb().query(TURN_SPEED_TABLE_NAME, new String[]{TURN_SPEED_URL}, null, null,
                null, null, TURN_SPEED_DELAY_TIME + " ASC"), cursor -> getString(cursor, TURN_SPEED_URL))) {
            rank.add(url);
        }
        return rank;
    }

    /** Every stored timing as {"url", "delay_time", "test_time"} objects, fastest first. */
    public JSONArray getTurnRecord() {
        JSONArray records = new JSONArray();
        for (JSONObject record : readList(readDb().query(TURN_SPEED_TABLE_NAME, null, null, null, null, null,
                TURN_SPEED_DELAY_TIME + " ASC"), cursor -> {
            // A JSONException is only printed, and the partial object is still returned.
            JSONObject object = new JSONObject();
            try {
                object.put(TURN_SPEED_URL, getString(cursor, TURN_SPEED_URL));
                object.put(TURN_SPEED_DELAY_TIME, getLong(cursor, TURN_SPEED_DELAY_TIME));
                object.put(TURN_SPEED_TEST_TIME, getLong(cursor, TURN_SPEED_TEST_TIME));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        })) {
            records.put(record);
        }
        return records;
    }

    // ---------------------------------------------------------------------------------------------
    // ApiCount (request counting for testing, only when the table is enabled)
    // ---------------------------------------------------------------------------------------------

    public void saveApiCount(String url) {
        ContentValues values = new ContentValues();
        values.put(API_COUNT_URL, url);
        // Counted at SyncTimeUtil.getTime().
        values.put(API_COUNT_TIME, SyncTimeUtil.getTime());
        try {
            // An insert failure is only printed.
            db().insert(API_COUNT_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getApiCountByTime(long fromTime, long toTime) {
        // Inclusive at both ends.
        return count(API_COUNT_TABLE_NAME, API_COUNT_TIME + " >= ? AND " + API_COUNT_TIME + " <= ?", args(fromTime, toTime));
    }

    /** One "url,count" line per url called in the period, most called first. */
    public ArrayList<String> getApiCountReport(long fromTime, long toTime) {
        // Grouped by url with COUNT(*) as total, most called first. Example: a url called 12 times
        // gives "<url>,12".
        return readList(readDb().rawQuery("SELECT " + API_COUNT_URL + ", COUNT(*) AS total FROM " + API_COUNT_TABLE_NAME
                        + " WHERE " + API_COUNT_TIME + " >= ? AND " + API_COUNT_TIME + " <= ? GROUP BY " + API_COUNT_URL
                        + " ORDER BY total DESC", args(fromTime, toTime)),
                cursor -> getString(cursor, API_COUNT_URL) + "," + getLong(cursor, "total"));
    }

    public void resetApiCount() {
        try {
            // A failure is only printed.
            db().delete(API_COUNT_TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Up to limit rows of temp_message, oldest server time first (insert order within the same
     * time), as stored by saveMessageInTempTable.
     */
    public ArrayList<TempMessage> getTempMessages(int limit) {
        // By server time, then id.
        return readList(readDb().query(TEMP_MESSAGE_TABLE_NAME, null, null, null, null, null,
                        TEMP_MESSAGE_MESSAGE_SERVER_TIME + " ASC, " + COMMON_ID + " ASC", String.valueOf(limit)),
                c -> new TempMessage(getLong(c, COMMON_ID), getString(c, TEMP_MESSAGE_TOPIC), getString(c, TEMP_MESSAGE_MESSAGE)));
    }

    public void deleteTempMessage(long id) {
        // By row id.
        db().delete(TEMP_MESSAGE_TABLE_NAME, COMMON_ID + " = ?", args(id));
    }
}
