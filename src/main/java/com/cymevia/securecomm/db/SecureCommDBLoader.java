/*
 * Keeps one loader per account, each wrapping a SQLCipher write helper and a pool of four read
 * helpers for that account's encrypted database. getInstance builds a loader on first use. The
 * constructor loads the native libraries, opens the write connection and makes sure tables and
 * columns exist before the loader is returned. Every SQL call made here gets its connection from
 * getSQLiteDB, which serializes on the write helper. closeDB shuts the write helper and every
 * pooled reader but leaves the loader cached in the instance map.
 */
package com.cymevia.securecomm.db;

import android.content.Context;
import android.database.Cursor;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.PreferenceBean;
import com.cymevia.securecomm.ui.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class SecureCommDBLoader {
    private static final String TAG = "SecureCommDBLoader";
    private static final int MAX_POOL_SIZE = 4;

    private Context mContext;
    private ArrayList<SecureCommDBReadHelper> mReadConnectionPool;
    private SecureCommDBHelper dbHelper;
    private static final boolean isSupportMultiConnections = false;
    private static final Object lock = new Object();
    private static final Object readerLock = new Object();
    /**
     * Cached loaders keyed by account; read and written only while holding lock.
     */
    private static HashMap<String, SecureCommDBLoader> instanceMap = new HashMap<>();
    private String mAccount;
    private int pool_index = 0;

    private SecureCommDBLoader(String account) {
        mContext = SecureCommApplication.getContext();
        mAccount = account;
        SQLiteDatabase.loadLibs(mContext);
        dbHelper = new SecureCommDBHelper(mContext, mAccount);
        // Opening the write connection here means the schema checks below run once per loader,
        // before getInstance hands it out.
        SQLiteDatabase database = getSQLiteDB();
        dbHelper.createAllTableIfNotExists(database);
        dbHelper.addColumnIfNotExists(database);

        // Init readers pool
        mReadConnectionPool = new ArrayList<>(MAX_POOL_SIZE);
        for (int i = 0; i < MAX_POOL_SIZE; ++i) {
            SecureCommDBReadHelper readHelper = new SecureCommDBReadHelper(mContext, mAccount);
            mReadConnectionPool.add(readHelper);
        }
    }

    public static SecureCommDBLoader getInstance(String account) {
        // Every map access happens under the lock, which also stops two threads from building two
        // loaders for one account.
        synchronized (lock) {
            // A key mapped to null is treated like a missing key and rebuilt.
            if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
                instanceMap.put(account, new SecureCommDBLoader(account));
            }
            return instanceMap.get(account);
        }
    }

    /**
     * The loader itself stays in instanceMap, so a later getInstance for this account returns this
     * same object.
     */
    public void closeDB() {
        dbHelper.close();

        // Close readers pool
        for (int i = 0; i < MAX_POOL_SIZE; ++i) {
            mReadConnectionPool.get(i).close();
        }
    }

    public void deleteDB() {
        dbHelper.deleteDB();
    }

    public File getDBFile() {
        return SecureCommDBHelper.getDbFile(mContext, mAccount);
    }

    public void backupDB(String backupDBPath) throws Exception {
        // Shares the dbHelper monitor with getSQLiteDB, so a backup never overlaps opening the
        // write connection.
        synchronized (dbHelper) {
            dbHelper.backupDB(backupDBPath);
        }
    }

    public void changeDbPassword(String password) {
        try {
            SQLiteDatabase database = getSQLiteDB();
            // The database is closed right after being rekeyed. Failures are printed and rethrown
            // unchecked.
            database.changePassword(password);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the helper's connection under the dbHelper monitor. On UnsatisfiedLinkError it
     * reloads the native libraries and tries exactly once more, so a second failure propagates to
     * the caller.
     */
    public SQLiteDatabase getSQLiteDB() {
        synchronized (dbHelper) {
            try {
                return dbHelper.getSqLiteDatabase();
            } catch (UnsatisfiedLinkError e) {
                SQLiteDatabase.loadLibs(mContext);
                e.printStackTrace();
                Log.d(TAG, "write connection fail");
                Log.d(TAG, "reload lib");
                return dbHelper.getSqLiteDatabase();
            }
        }
    }

    /**
     * Hands back the same write connection as getSQLiteDB; the read pool is not consulted.
     */
    public SQLiteDatabase getSQLiteDBForRead() {
        return getSQLiteDB();
    }

    /**
     * After this drop, getPreferenceData hits its catch block and returns an empty list.
     */
    public void dropPreferenceTable() {
        SQLiteDatabase db = getSQLiteDB();
        String sql = "DROP TABLE IF EXISTS preference";
        db.execSQL(sql);
    }

    /**
     * Exceptions are printed and swallowed, so the caller gets the rows read before a failure, or
     * an empty list. The cursor is closed either way.
     */
    public ArrayList<PreferenceBean> getPreferenceData() {
        SQLiteDatabase database = getSQLiteDB();
        ArrayList<PreferenceBean> data = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("preference",
                    null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PreferenceBean bean = cursorToPreferenceBean(cursor);
                data.add(bean);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }


    /**
     * The numeric_value column becomes the bean's status argument.
     */
    private PreferenceBean cursorToPreferenceBean(Cursor cursor) {
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String key = cursor.getString(cursor.getColumnIndex("key"));
        long status = cursor.getLong(cursor.getColumnIndex("numeric_value"));
        return new PreferenceBean(account, key, status);
    }
}
