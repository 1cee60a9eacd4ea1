/*
 * Manages one SQLCipher-encrypted database per account, with the account prefixed to a fixed file
 * name. A fresh database gets every table from the schema helper. Upgrades run raw-resource SQL
 * scripts named from_N_to_N+1, one per step, and any upgrade that crosses version 40 also copies
 * messages into the search table. getSqLiteDatabase opens the shared handle on demand under a
 * lock: on first use it creates a random password, and it switches the database to WAL journaling,
 * retrying on failure and keeping a damage counter that can end in deleting the files.
 * addColumnIfNotExists adds columns listed in a JSON resource, and backupDB checkpoints the WAL,
 * closes the handle and copies the file set.
 */
package com.cymevia.securecomm.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.model.data.AddColumnData;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SecureCommDBHelper extends SQLiteOpenHelper {

    /**
     * Passed to the open helper as the target version. When it is higher than the version stored
     * in the file, the library calls onUpgrade with both numbers, and onUpgrade then looks for one
     * migration script per step between them.
     */
    public static final int VERSION = 94;// Change when you need to change the schema
    private static final String DATABASE_NAME = "prod_securecomm.db";// default db
    private static final String TAG = SecureCommDBManager.class.getSimpleName();
    private Context mContext;
    /**
     * Shared handle returned by getSqLiteDatabase. It is reopened whenever it is null or closed,
     * which is also the case after backupDB, because the checkpoint closes it.
     */
    private SQLiteDatabase database;
    private String account;
    /**
     * Counts the retries getSqLiteDatabase makes after a failed open. It is set to zero only in
     * the constructor and raised on each retry, so the helper makes at most five plain retries
     * over its whole life before the damage counter decides what happens.
     */
    private int tryCount;

    public SecureCommDBHelper(Context context, String userAccount) {
        // The name given to the library is a relative file name, so the platform places it in the
        // app's database directory; for account "u1" the file is u1_prod_securecomm.db.
        super(context, getDBPath(userAccount), null, VERSION);
        this.account = userAccount;
        this.mContext = context;
        this.tryCount = 0;
    }

    private static String getDBPath(String account) {
        return account + "_" + DATABASE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The library calls this only for a file that has no schema version yet, so a new account
        // gets the full current schema and no migration scripts.
        createAllTableIfNotExists(db);
    }

    /**
     * Runs the schema helper's create statements one after another, ending with the index
     * statement and the link-message table. A statement that throws stops the method, and the
     * tables after it are not created.
     */
    public void createAllTableIfNotExists(SQLiteDatabase db) {
        db.execSQL(SecureCommDBSchemaHelper.getCreateMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateChatRoomTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateContactTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateTransTaskTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateGroupInfoTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateGroupMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateAnnounceTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateGroupKey());
        db.execSQL(SecureCommDBSchemaHelper.getCreateTempMessage());
        db.execSQL(SecureCommDBSchemaHelper.getCreateContactKey());
        db.execSQL(SecureCommDBSchemaHelper.getCreateNoDisturbTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateRtcCallTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateProcessSeqId());
        db.execSQL(SecureCommDBSchemaHelper.getCreateSearchMessage());
        db.execSQL(SecureCommDBSchemaHelper.getCreateGroupRead());
        db.execSQL(SecureCommDBSchemaHelper.getCreateFeedbackMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateFeedbackGroupMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateScheduleMessgeTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateScheduleGroupMessgeTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateReminderMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateSafeBoxMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateUrlPreviewTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateTagTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateTagContactTable());

        // Post List
        db.execSQL(SecureCommDBSchemaHelper.getCreatPostCacheTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreatPostReadTable());

        // Notification
        db.execSQL(SecureCommDBSchemaHelper.getNotificationTaskTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateBroadcastMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateDeletedMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateDeletedChatroomTable());//about delete chatroom or private chatroom

        db.execSQL(SecureCommDBSchemaHelper.getCreateSettingTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateUnfinishedTaskTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateNotificationMessageTable());
        db.execSQL(SecureCommDBSchemaHelper.getCreateLastSequenceTable());
        db.execSQL(SecureCommDBSchemaHelper.GetCreateAskKeyTable());
        db.execSQL(SecureCommDBSchemaHelper.GetTurnSpeedTable());

        db.execSQL(SecureCommDBSchemaHelper.getSetIndexSQL());
        db.execSQL(SecureCommDBSchemaHelper.getCreateLinkMessageTable());
    }

    /**
     * For each table named in the JSON resource, runs a column's raw statements only when the
     * probe finds that column missing, so running this again skips columns that are already there.
     * A failing statement is logged and the remaining ones still run. A failure while reading or
     * parsing the resource aborts the column pass, but the API count step below still runs.
     */
    public void addColumnIfNotExists(SQLiteDatabase db) {
        try {
            AddColumnData[] addColumnDatas = getAddColumnData();
            for (AddColumnData data : addColumnDatas) {
                for (AddColumnData.AddColumnBean bean : data.getAddColumns()) {
                    // isColumnExists also returns false when the probe itself fails, for example
                    // on a missing table, so the statements are then attempted and their errors
                    // logged.
                    if (!isColumnExists(db, data.getTableName(), bean.getColumnName())) {
                        for (String rawSql : bean.getRawSqlArray()) {
                            Log.d(TAG, "Executing rawSql: " + rawSql);
                            try {
                                db.execSQL(rawSql);
                            } catch (Exception e) {
                                Log.e(TAG, "rawSql: " + rawSql + "," + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }

        // The API count table is created only while the test flag is on. Any error from that
        // statement is printed and ignored.
        if(ConstantUtil.getTestApiCount()){
            try {
                db.execSQL(SecureCommDBSchemaHelper.getApiCountTable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the add_columns raw resource line by line and joins the lines with no separator, so
     * the JSON must not depend on line breaks, for example inside a string. The joined text is
     * parsed into AddColumnData entries through DataManager with a new Gson instance.
     */
    private AddColumnData[] getAddColumnData() throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream in = mContext.getResources().openRawResource(R.raw.add_columns);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = inputReader.readLine()) != null) {
            builder.append(line);
        }
        inputReader.close();
        in.close();

        AddColumnData[] bean = DataManager.fromJson(new Gson(), builder.toString(), AddColumnData[].class);

        return bean;
    }

    /**
     * Picks one of three paths by version. Below 13, the old tables are dropped and the schema is
     * rebuilt. For exactly 84 to 85, every script from from_74_to_75 through from_84_to_85 is run.
     * For any other range, the scripts from oldVersion up to newVersion are run. A step with no
     * script is logged and skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // versions below 13 are rebuilt from scratch
        if (oldVersion < 13) {
            // Only these ten tables are dropped; onCreate then runs the full set of current create
            // statements.
            db.execSQL("DROP TABLE IF EXISTS chatroom_owner");
            db.execSQL("DROP TABLE IF EXISTS chatroom");
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL("DROP TABLE IF EXISTS transfer_task");
            db.execSQL("DROP TABLE IF EXISTS group_info");
            db.execSQL("DROP TABLE IF EXISTS group_message");
            db.execSQL("DROP TABLE IF EXISTS announce");
            db.execSQL("DROP TABLE IF EXISTS group_key");
            db.execSQL("DROP TABLE IF EXISTS temp_message");

            onCreate(db);
        } else if (oldVersion == 84 && newVersion == 85) {
            // The loop starts at 74 rather than at oldVersion, so an upgrade from 84 runs eleven
            // scripts, from_74_to_75 through from_84_to_85. The first ten of them run again on a
            // database that is already past those steps.
            for (int i = 74; i < newVersion; i++) {
                String upgradeFileName = String.format("from_%d_to_%d", i, i + 1);
                Log.d(TAG, "Looking for migration file: " + upgradeFileName);
                // getIdentifier returns 0 when no raw resource has that name, and that is how a
                // step without a script gets skipped.
                int id = mContext.getResources().getIdentifier(
                        upgradeFileName, "raw", mContext.getPackageName());
                if (id != 0) {
                    Log.d(TAG, "Found, executing");
                    readAndExecuteSQLScript(db, mContext, id);
                } else {
                    Log.d(TAG, "Not found!");
                }
            }
        } else {
            // One lookup per version step; for oldVersion 92 and newVersion 94 the loop looks for
            // from_92_to_93 and then from_93_to_94.
            for (int i = oldVersion; i < newVersion; i++) {
                String upgradeFileName = String.format("from_%d_to_%d", i, i + 1);
                Log.d(TAG, "Looking for migration file: " + upgradeFileName);
                int id = mContext.getResources().getIdentifier(
                        upgradeFileName, "raw", mContext.getPackageName());
                if (id != 0) {
                    Log.d(TAG, "Found, executing");
                    readAndExecuteSQLScript(db, mContext, id);
                } else {
                    Log.d(TAG, "Not found!");
                }
            }
        }

        // build new search_message table from current messsage table.
        if (oldVersion <= 40 && newVersion > 40) {
            // Runs after the scripts. It fires for any upgrade that crosses 40, for example 38 to
            // 94, but not for 41 to 94. After the rebuild path, the message tables have just been
            // recreated, so there are no rows to copy.
            upgradeSearchMessageTable(db);
        }
    }

    /**
     * Read the resource indicated by resourceId
     * and interpret it as a list of SQL statements
     * that it then executes on the database.
     */
    private void readAndExecuteSQLScript(SQLiteDatabase db, Context ctx, Integer resourceId) {
        Resources myResources = ctx.getResources();
        // Any error while reading or executing the script is printed and swallowed, so onUpgrade
        // moves on to the next step. Statements that ran before the error are not undone here.
        try {
            InputStream inputStream = myResources.openRawResource(resourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                executeSQLScript(db, reader);
            } finally {
                reader.close();
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects lines, keeping their line breaks, until a line ends with a semicolon, then runs the
     * collected text as one statement. A statement spread over three lines is therefore sent once,
     * after its third line. A semicolon followed by trailing spaces or a comment does not end a
     * statement, and any text after the last semicolon is never run.
     */
    private void executeSQLScript(SQLiteDatabase db, BufferedReader reader) throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            statement.append(line).append("\n");
            if (line.endsWith(";")) {
                String sql = statement.toString();
                Log.d(TAG, "Executing script: " + sql);
                db.execSQL(sql);

                statement = new StringBuilder();
            }
        }
    }

    /**
     * Fills search_message from both message tables, oldest first by server_time and then tr_time,
     * taking only rows that match the show, hash_type, msg_type and status filter. Private rows
     * get group_id -1 and group rows get chat_room_id -1, so each copied row points at its source.
     * A row that fails is printed and skipped. A failed query for one table does not stop the pass
     * over the other.
     */
    private void upgradeSearchMessageTable(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // private message
            cursor = db.query("message",
                    null,
                    "show = ? AND hash_type != ? AND (msg_type = ? ) AND status >= ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(4),
                            String.valueOf(0),
                            String.valueOf(0)
                    },
                    null,
                    null,
                    "server_time ASC, tr_time ASC");

            // The count check skips empty results; otherwise moveToFirst followed by the
            // isAfterLast loop visits every row once.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        String msg = cursor.getString(cursor.getColumnIndex("msg"));
                        // The stored msg text goes through MsgContentBean with both extra
                        // arguments set to zero, and the indexed value is its getMsg result, not
                        // the raw column.
                        MsgContentBean msgContentBean = new MsgContentBean(msg, 0, 0);
                        ContentValues insert = new ContentValues();
                        insert.put("msg_id",
                                cursor.getLong(cursor.getColumnIndex("id")));
                        insert.put("msg",
                                msgContentBean.getMsg());
                        insert.put("chat_room_id",
                                cursor.getLong(cursor.getColumnIndex("chat_room_id")));
                        insert.put("group_id",
                                -1);
                        insert.put("duedate",
                                cursor.getLong(cursor.getColumnIndex("duedate")));
                        insert.put("server_time",
                                cursor.getLong(cursor.getColumnIndex("server_time")));
                        insert.put("tr_time",
                                cursor.getLong(cursor.getColumnIndex("tr_time")));
                        try {
                            db.insert("search_message", null, insert);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                // Cleared so that, if the group-message query throws before assigning a new
                // cursor, the finally block below does not close this one a second time.
                cursor = null;
            }
        }

        // group message
        try {
            cursor = db.query("group_message",
                    null,
                    "show = ? AND hash_type != ? AND (msg_type = ? ) AND status >= ?",
                    new String[]{
                            String.valueOf(1),
                            String.valueOf(4),
                            String.valueOf(0),
                            String.valueOf(0)
                    },
                    null,
                    null,
                    "server_time ASC, tr_time ASC");

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        String msg = cursor.getString(cursor.getColumnIndex("msg"));
                        MsgContentBean msgContentBean = new MsgContentBean(msg, 0, 0);
                        ContentValues insert = new ContentValues();
                        insert.put("msg_id",
                                cursor.getLong(cursor.getColumnIndex("id")));
                        insert.put("msg",
                                msgContentBean.getMsg());
                        insert.put("chat_room_id",
                                -1);
                        insert.put("group_id",
                                cursor.getLong(cursor.getColumnIndex("group_id")));
                        insert.put("duedate",
                                cursor.getLong(cursor.getColumnIndex("duedate")));
                        insert.put("server_time",
                                cursor.getLong(cursor.getColumnIndex("server_time")));
                        insert.put("tr_time",
                                cursor.getLong(cursor.getColumnIndex("tr_time")));
                        try {
                            db.insert("search_message", null, insert);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the account's database file through the platform, then removes any -wal and -shm
     * files at the same path. getDbFile resolves the same name that deleteDatabase uses.
     */
    public void deleteDB() {
        mContext.deleteDatabase(getDBPath(account));
        String walPath = getDbFile(mContext, account).getAbsolutePath();
        File wal = new File(walPath + "-wal");
        File shm = new File(walPath + "-shm");

        if (wal.exists()) {
            wal.delete();
        }

        if (shm.exists()) {
            shm.delete();
        }
    }

    /**
     * Returns the shared handle, opening it under the helper's lock when it is missing or closed.
     * An empty stored password is treated as first use: any existing file is deleted, a new AES
     * key becomes the password, and the key is saved only after the open returns a handle. After a
     * successful open, WAL mode is turned on if it is not already active, and the account's damage
     * count is reset to 0.
     */
    public SQLiteDatabase getSqLiteDatabase() {
        synchronized (this) {
            try {
                if (database == null || !database.isOpen()) {
                    String dbPassword = PreferenceUtil.getInstance().getSqlPassword(account);
                    if (dbPassword.isEmpty()) {

                        // Delete the db in case it exists in some old state. The device is most likely just started for the first time.
                        mContext.deleteDatabase(getDBPath(account));

                            /*--- DATABASE IS EMPTY, BUILD IT ---*/
                        String newPassword = SecureKeyUtil.getInstance().createAesKey();
                        // do this every time the device is started for the first time
                        database = getWritableDatabase(newPassword);
                        if (database != null) {
                            PreferenceUtil.getInstance().setSqlPassword(account, newPassword);
                        }
                    } else {
                        database = getWritableDatabase(dbPassword);
                    }

                    if(!isWalModeDb()) {
                        database.rawExecSQL("PRAGMA journal_mode=WAL;");
                    }
                    PreferenceUtil.getInstance().setDamagedCount(account, 0);

                }
            } catch (Exception e) {
                Log.d(TAG, "Something went wrong, delete db. :" + e);
                // A failure leads to a recursive call, which re-enters this lock; the owning
                // thread is allowed to do that. Once the five retries are used up, each further
                // failure raises the persisted damage count and rethrows, until a failure finds
                // the count already at 3 or more, and then the files are deleted and the open
                // starts over. For example, with a stored count of 2, one failure raises it to 3
                // and throws, and the next failure deletes the database.
                if (tryCount < 5) {
                    // try to open db for a few times
                    tryCount++;
                    return this.getSqLiteDatabase();
                } else {
                    int currentCount = PreferenceUtil.getInstance().getDamagedCount(account);
                    if (currentCount >= 3) {
                        deleteDB();
                        return this.getSqLiteDatabase();
                    } else {
                        PreferenceUtil.getInstance().setDamagedCount(account, ++currentCount);
                        throw e;
                    }
                }
            }
        }

        return database;
    }

    /**
     * Resolves the same relative name the helper opens to an absolute path in the app's database
     * directory.
     */
    public static File getDbFile(Context context, String account) {
        return context.getDatabasePath(getDBPath(account));
    }

    /**
     * Renames a database stored under the default name without an account to this account's name.
     * If this runs before the account's first open, that open finds the moved file. When no
     * default file exists, nothing happens.
     */
    public static void checkMoveDatabase(Context context, String account) {
        File databasePath = context.getDatabasePath(DATABASE_NAME);
        if (databasePath.exists()) {
            databasePath.renameTo(new File(databasePath.getParentFile(), getDBPath(account)));
        }
    }

    // checks whether the DB runs in WAL journal mode
    private boolean isWalModeDb() {
        Cursor cursor = null;
        String enabledValue = "";
        try {
            if (database != null && database.isOpen()) {
                cursor = database.rawQuery("PRAGMA journal_mode;", null);
                cursor.moveToFirst();
                enabledValue = cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (enabledValue.equalsIgnoreCase("wal"));
    }

    // backup to the given path
    public void backupDB(String backupPath) {
        // The checkpoint also closes the handle, so the next getSqLiteDatabase call reopens it.
        // When no handle is open, the files are copied as they are, together with any -wal and
        // -shm files beside them.
        if (database != null && database.isOpen()) {

            // wal checkpoint to commit changes to main db file before copying it
            // if wal is not enabled, there is no effect to main db
            checkpointIfWALEnabled();
        }
        File currentDB = mContext.getDatabasePath(getDBPath(account));
        // Nothing is copied when the account has no database file yet.
        if (!currentDB.exists()) {
            return;
        }

        /* db main file */
        File backupDB = new File(backupPath);
        Tools.copyFile(currentDB, backupDB);

        /* wal file */
        String walPath = currentDB.getAbsolutePath();
        // The side files are copied next to the backup with the same suffixes, so a backup taken
        // without a checkpoint still holds the changes that exist only in the WAL.
        File wal = new File(walPath + "-wal");
        File shm = new File(walPath + "-shm");
        File bkWal = new File(backupPath + "-wal");
        File bkShm = new File(backupPath + "-shm");
        if (wal.exists()) {
            Tools.copyFile(wal, bkWal);
        }

        if (shm.exists()) {
            Tools.copyFile(shm, bkShm);
        }
    }

    // db connection should be closed to disable the -wal and -shm files
    private void checkpointIfWALEnabled() {
        // Only in WAL mode, logs the wal_checkpoint counters, runs a TRUNCATE checkpoint that
        // writes the WAL pages into the main file and empties the WAL, then logs the counters
        // again. In every mode the method then closes the cursor and the database handle, so
        // callers must reopen through getSqLiteDatabase.
        Cursor cursor;
        String walPreCheckpointBusy;
        String walPreCheckpointLog;
        String walPreCheckpointCheckpointed;
        String walPostCheckpointBusy;
        String walPostCheckpointLog;
        String walPostCheckpointCheckpointed;
        cursor = database.rawQuery("PRAGMA journal_mode", null);
        if (cursor.moveToFirst()) {
            String journalMode = cursor.getString(0);

            if (journalMode.toLowerCase().equals("wal")) {

                cursor.close();
                cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
                if (cursor.moveToFirst()) {
                    walPreCheckpointBusy = cursor.getInt(0) + "";
                    walPreCheckpointLog = cursor.getInt(1) + "";
                    walPreCheckpointCheckpointed = cursor.getInt(2) + "";
                } else {
                    walPreCheckpointBusy = "-99";
                    walPreCheckpointLog = "-99";
                    walPreCheckpointCheckpointed = "-99";
                }

                Log.d(TAG, "Checkpoint pre checkpointing Busy = " + walPreCheckpointBusy + " LOG = " + walPreCheckpointLog + " CHECKPOINTED = " + walPreCheckpointCheckpointed);
                cursor.close();
                Cursor truncateCursor = database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
                // Reading the count makes the query step, and stepping is what runs the
                // checkpoint; a cursor closed unread may never execute it.
                truncateCursor.getCount();
                truncateCursor.close();
                cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
                if (cursor.moveToFirst()) {
                    walPostCheckpointBusy = cursor.getInt(0) + "";
                    walPostCheckpointLog = cursor.getInt(1) + "";
                    walPostCheckpointCheckpointed = cursor.getInt(2) + "";
                } else {
                    // no new result, report the values read before the checkpoint
                    walPostCheckpointBusy = walPreCheckpointBusy;
                    walPostCheckpointLog = walPreCheckpointLog;
                    walPostCheckpointCheckpointed = walPreCheckpointCheckpointed;
                }

                Log.d(TAG, "Checkpoint post checkpointing Busy = " + walPostCheckpointBusy + " LOG = " + walPostCheckpointLog + " CHECKPOINTED = " + walPostCheckpointCheckpointed);
            }
        }

        cursor.close();
        database.close();
    }

    /**
     * Probes with a query whose where clause is never true, so no rows are read, yet the cursor
     * still lists the table's columns. A result of -1 from getColumnIndex means the column is
     * missing. An exception, for example for a missing table, is reported as the column being
     * absent.
     */
    private boolean isColumnExists(SQLiteDatabase db, String tbName, String colName) {
        Cursor cursor = null;
        try {
            String test_sql = String.format("select * from %s where 1 = 2", tbName);
            cursor = db.rawQuery(test_sql, null);
            int index = cursor.getColumnIndex(colName);
            if (index != -1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
