/*
 * Opens one account's encrypted database as a lazily created, cached connection and switches the
 * file to write-ahead logging on first open. The loader builds these helpers into its read pool.
 * The SQLCipher password comes from PreferenceUtil. When none is stored, the helper asks the
 * account's loader to open its write connection and then starts over. Schema work is left to the
 * loader's own helper, so onCreate and onUpgrade do nothing.
 */
package com.cymevia.securecomm.db;

import android.content.Context;
import android.database.Cursor;

import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SecureCommDBReadHelper extends SQLiteOpenHelper {
    public static final int VERSION = 94;
    private static final String TAG = "SecureCommDBReadHelper";
    private static final String DATABASE_NAME = "prod_securecomm.db";
    private String account;
    private Context mContext;
    private SQLiteDatabase database;
    private int tryCount;

    public SecureCommDBReadHelper(Context context, String account) {
        super(context, getDBPath(account), null, VERSION);
        this.account = account;
        this.mContext = context;
        this.tryCount = 0;
    }

    /**
     * The account is prefixed to a fixed suffix, e.g. account "abc" gives
     * "abc_prod_securecomm.db".
     */
    private static String getDBPath(String account){
        return  account + "_prod_securecomm.db";
    }

    public SQLiteDatabase getSqLiteDatabase() {
        synchronized (this) {
            try {
                // Reuses the cached connection while it is open; a null or closed one is reopened.
                if (database == null || !database.isOpen()) {
                    String sqlPassword =  PreferenceUtil.getInstance().getSqlPassword(account);
                    // With no stored password, the loader's write connection is opened first, then
                    // this method starts over and rereads the password.
                    if (sqlPassword.isEmpty()) {
                        SecureCommDBLoader.getInstance(account).getSQLiteDB();
                        return getSqLiteDatabase();
                    }
                    database = getWritableDatabase(sqlPassword);
                    Log.d(TAG, "getWritableDatabaseForRead");
                    if (!isWalModeDb()) {
                        // Switch the journal to WAL mode
                        database.rawExecSQL("PRAGMA journal_mode=WAL;");
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG, "Something went wrong :" + ex);
                // tryCount is never reset, so these five retries are shared by every call on this
                // helper; once they are spent, each failure returns null.
                if (tryCount < 5) {
                    tryCount ++;
                    return getSqLiteDatabase();
                } else {
                    return null;
                }
            }

            return database;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // Do nothing
    }


    public static File getDbFile(Context context, String account) {
        return context.getDatabasePath(getDBPath(account));
    }

    /**
     * Verifies if the DB is set in WAL (Write-Ahead Logging) mode or not.
     *
     * @return - true if DB is in WAL mode, false otherwise.
     */
    private boolean isWalModeDb() {
        String journalMode = "";
        Cursor cursor = null;

        try {
            if (database != null && database.isOpen()) {
                cursor = database.rawQuery("PRAGMA journal_mode;", null);
                cursor.moveToFirst();
                journalMode = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return journalMode.equalsIgnoreCase("wal");
    }
}
