/*
 * Manages one account's SQLCipher backup database, which every method reaches through a lazily
 * opened shared connection from getSqLiteDatabase, keyed with the backup password held in
 * PreferenceUtil. When opening keeps failing, that connection is retried and then the file is
 * deleted. onCreate and onUpgrade do nothing, so the preference table of account, key and numeric
 * rows exists only after createPreferenceTable; it can be read back as PreferenceBean objects or
 * dropped. closeDb checkpoints a WAL journal into the main file and closes the connection, and
 * deleteDB removes the main file with its -wal and -shm companions.
 */
package com.cymevia.securecomm.db;

import android.content.Context;
import android.database.Cursor;

import com.cymevia.securecomm.db.data.PreferenceBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class BackupDBHelper extends SQLiteOpenHelper {
    private static final String TAG = BackupDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "prod_securecomm.db";
    private Context mContext;
    private String account;
    private static final int VERSION = 94;
    private SQLiteDatabase database;
    public static final String PREFERENCE_TABLE_NAME = "preference";
    public static final String PREFERENCE_COMMON_ID = "common_id";
    public static final String PREFERENCE_ACCOUNT = "account";
    public static final String PREFERENCE_KEY = "key";
    public static final String PREFERENCE_NUMERIC_VALUE = "numeric_value";
    private static final String BACKUP_PREFIX = "backup";
    /**
     * Counts consecutive failed opens in getSqLiteDatabase; it is reset to 0 after a successful
     * open and after giving up.
     */
    private int tryCount;

    public BackupDBHelper(Context context, String account) {
        // The name is relative, so it resolves under the app's database directory; account "u1"
        // gives "backup_u1_prod_securecomm.db".
        super(context, getDBPath(account), null, VERSION);
        this.account = account;
        this.mContext = context;
        this.tryCount = 0;
    }


    private static String getDBPath(String account) {
        return BACKUP_PREFIX + "_" + account + "_" + DATABASE_NAME;
    }

    /**
     * The statement has no IF NOT EXISTS, so it throws when the table is already there; callers
     * drop the table first.
     */
    public void createPreferenceTable() {
        SQLiteDatabase database = getSqLiteDatabase();
        database.execSQL(getCreatePreferenceTable());
    }

    public void dropPreferenceTable() {
        SQLiteDatabase database = getSqLiteDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + PREFERENCE_TABLE_NAME);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Exceptions are printed and swallowed, so a failed query yields the rows read so far,
     * possibly none. On an empty table moveToFirst leaves the cursor after the last row and the
     * loop never runs.
     */
    public ArrayList<PreferenceBean> getPreferenceData() {
        ArrayList<PreferenceBean> preferenceBeanArrayList = null;
        SQLiteDatabase database = getSqLiteDatabase();
        preferenceBeanArrayList = new ArrayList<PreferenceBean>();
        Cursor cursor = null;
        try {
            cursor = database.query(PREFERENCE_TABLE_NAME, null, null,
                    null, null, null, null);
            cursor.moveToFirst();
            PreferenceBean base;

            while (!cursor.isAfterLast()) {
                base = cursorToPreferenceBean(cursor);
                preferenceBeanArrayList.add(base);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return preferenceBeanArrayList;
    }

    public void deleteDB() {
        // deleteDatabase handles the main file. The -wal and -shm paths are then built from the
        // same absolute path and removed if still present.
        mContext.deleteDatabase(getDBPath(account));
        String dbFilePath = getDbFile(account).getAbsolutePath();
        File walFile = new File(dbFilePath + "-wal");
        File shmFile = new File(dbFilePath + "-shm");
        if (walFile.exists()) {
            walFile.delete();
        }
        if (shmFile.exists()) {
            shmFile.delete();
        }
    }

    /**
     * Synchronized on this helper; the connection is reopened when null or closed, which happens
     * after closeDb. A failed open recurses while tryCount is 0 to 4, giving six attempts in all.
     * After that the files are deleted and null is returned, so callers that dereference the
     * result would throw NullPointerException.
     */
    public SQLiteDatabase getSqLiteDatabase() {
        synchronized (this) {
            try {
                if (database == null || !database.isOpen()) {
                    database = this.getWritableDatabase(PreferenceUtil.getInstance().getBackupSqlPassword());
                }
                // Reset on success so a later failure gets the full set of retries again.
                tryCount = 0;
            } catch (Exception e) {
                Log.d(TAG, "Something went wrong, delete db. :" + e);
                if (tryCount < 5) {
                    tryCount++;
                    return getSqLiteDatabase();
                }
                tryCount = 0;
                // Removing the files means the next open creates a new, empty database under the
                // current backup password.
                deleteDB();
                return null;
            }
        }
        return database;
    }

    /**
     * Columns are looked up by name, so the result does not depend on the column order of the
     * query.
     */
    private PreferenceBean cursorToPreferenceBean(Cursor cursor) {
        String account = cursor.getString(cursor.getColumnIndex(PREFERENCE_ACCOUNT));
        String key = cursor.getString(cursor.getColumnIndex(PREFERENCE_KEY));
        long value = cursor.getLong(cursor.getColumnIndex(PREFERENCE_NUMERIC_VALUE));
        return new PreferenceBean(account, key, value);
    }

    public File getDbFile(String account) {
        return mContext.getDatabasePath(getDBPath(account));
    }


    /**
     * Each fragment starts with a space, producing "CREATE TABLE preference (common_id INTEGER
     * PRIMARY KEY AUTOINCREMENT, account TEXT DEFAULT '', key TEXT NOT NULL, numeric_value NUMERIC
     * DEFAULT 0)"; a row inserted without numeric_value stores 0.
     */
    private String getCreatePreferenceTable() {
        final String NOT_NULL = " NOT NULL";
        final String PRIMARY_KEY = " PRIMARY KEY";
        final String DEFAULT = " DEFAULT";
        final String AUTOINCREMENT = " AUTOINCREMENT";
        return "CREATE TABLE " + PREFERENCE_TABLE_NAME + " (" +
                PREFERENCE_COMMON_ID + " INTEGER" + PRIMARY_KEY + AUTOINCREMENT + ", " +
                PREFERENCE_ACCOUNT + " TEXT" + DEFAULT + " '', " +
                PREFERENCE_KEY + " TEXT" + NOT_NULL + ", " +
                PREFERENCE_NUMERIC_VALUE + " NUMERIC" + DEFAULT + " 0" +
                ")";
    }

    /**
     * After this the shared connection is closed, and the next getSqLiteDatabase call opens a new
     * one.
     */
    public void closeDb() {
        checkpointIfWALEnabled();
    }

    public boolean isWalModeDb() {
        SQLiteDatabase database = getSqLiteDatabase();
        Cursor c = null;
        String journalMode = "";
        try {
            c = database.rawQuery("PRAGMA journal_mode;", null);
            c.moveToFirst();
            journalMode = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (journalMode.equalsIgnoreCase("wal")) {
            return true;
        }
        return false;
    }


    private void checkpointIfWALEnabled() {
        SQLiteDatabase database = getSqLiteDatabase();
        String journalMode = "";
        int busy = -99, log = -99, checkpointed = -99;
        Cursor cursor = database.rawQuery("PRAGMA journal_mode", null);
        if (cursor.moveToFirst()) {
            journalMode = cursor.getString(0).toLowerCase();
        }
        if (journalMode.equals("wal")) {

            Cursor c = database.rawQuery("PRAGMA wal_checkpoint", null);
            if (c.moveToFirst()) {
                busy = c.getInt(0);
                log = c.getInt(1);
                checkpointed = c.getInt(2);
            }
            c.close();
            Log.d(TAG, "Checkpoint pre checkpointing Busy = " + String.valueOf(busy) + " LOG = " + String.valueOf(log) + " CHECKPOINTED = " + String.valueOf(checkpointed));

            Cursor d = database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            d.getCount(); // fetch all rows
            d.close();
            cursor.close();

            cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
            if (cursor.moveToFirst()) {
                busy = cursor.getInt(0);
                log = cursor.getInt(1);
                checkpointed = cursor.getInt(2);
            }
            Log.d(TAG, "Checkpoint post checkpointing Busy = " + String.valueOf(busy) + " LOG = " + String.valueOf(log) + " CHECKPOINTED = " + String.valueOf(checkpointed));
        }
        cursor.close();
        // Closing here leaves the database field closed, which getSqLiteDatabase detects through
        // isOpen.
        database.close();

    }


}
