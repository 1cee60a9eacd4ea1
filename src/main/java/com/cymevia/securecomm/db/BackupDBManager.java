/*
 * Backs up and restores one account's main SecureComm database through the copy handled by
 * BackupDBHelper, running each job as a Task on its own single-thread executor. A backup copies
 * the live database, rekeys the copy from the live password to one derived from the account name,
 * and stores selected SharedPreferences entries in its preference table. It then checkpoints, zips
 * the files with the caller's password and deletes the copy. A restore clears account data,
 * replaces the live database with the backup file, rekeys it from the derived password to a new
 * AES key and, for a recent backup, writes the preference rows back. PreferenceUtil's backup
 * password is shared state that the helper reads on each open, so it must be set before the copy
 * is touched.
 */
package com.cymevia.securecomm.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.PreferenceBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

public class BackupDBManager {
    private static final String TAG = BackupDBManager.class.getSimpleName();
    private String mAccount;
    private BackupDBHelper mBackupDbHelper;
    /**
     * Managers keyed by account, filled lazily by getInstance and never removed.
     */
    private static HashMap<String, BackupDBManager> instanceMap = new HashMap<>();
    private SecureCommDBLoader mSecureCommDBLoader;
    private static final String SHAREPREFERENCE_ID = "com.cymevia.securecomm";
    private static final String KEY_MD5 = "MD5";
    private final String KEY_CURRENT_SEQUENCE_ID = "KEY_CURRENT_SEQUENCE_ID";
    private final String SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC = "save_sequence_id_by_message_topic";
    /**
     * 2 × 24 × 3600 × 1000 = 172,800,000 ms.
     */
    private final long keepTime = 2 * 24 * 3600 * 1000L; // 2 days

    public static BackupDBManager getInstance(final String account) {
        // A key mapped to null also gets a new instance.
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {

            BackupDBManager instance = new BackupDBManager(account);
            instanceMap.put(account, instance);
        }
        return instanceMap.get(account);
    }

    private BackupDBManager(String account) {
        this.mAccount = account;
        this.mBackupDbHelper = new BackupDBHelper(SecureCommApplication.getContext(), this.mAccount);
        this.mSecureCommDBLoader = SecureCommDBLoader.getInstance(this.mAccount);
    }

    public Task<Void> backupLocalDb(Context context, String driveDataName, String tempEncryptPassword) {
        // Shutting the executor down right after submission lets its thread end once the call
        // finishes; the returned Task fails if the call throws.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Task<Void> task = Tasks.call(executorService, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Clears any leftover copy so backupDB writes to a fresh path.
                mBackupDbHelper.deleteDB();
                File file = mBackupDbHelper.getDbFile(mAccount);
                mSecureCommDBLoader.backupDB(file.getAbsolutePath());
                //change the password when copy
                String pwd = PreferenceUtil.getInstance().getSqlPassword(mAccount);

                // The fresh copy still uses the live key, so the helper must open it with that
                // password before it can be rekeyed.
                PreferenceUtil.getInstance().setBackupSqlPassword(pwd);

                String newPwd = getBackupDbPasswordByAccount(mAccount);
                changeDbPassword(newPwd);

                // changeDbPassword closed the connection, so the next open by the helper uses this
                // derived password.
                PreferenceUtil.getInstance().setBackupSqlPassword(newPwd);
                backupSharePreference();
                // Checkpointing first puts all committed data into the main file before it is
                // archived.
                mBackupDbHelper.closeDb();
                // Any previous archive with this name is removed before zipping.
                context.getFileStreamPath(driveDataName).delete();
                ZipUtil.zipFiles(context.getFileStreamPath(driveDataName).getAbsolutePath(), getAllDbFiles(file), tempEncryptPassword);

                mBackupDbHelper.deleteDB();
                // The copy is gone, so the backup password is cleared until the next backup sets
                // it again.
                PreferenceUtil.getInstance().setBackupSqlPassword(null);
                return null;
            }
        });
        executorService.shutdown();
        return task;

    }

    public void deleteDB() {
        mBackupDbHelper.deleteDB();
    }

    public File getDbFile() {
        return mBackupDbHelper.getDbFile(mAccount);
    }

    /**
     * The main file comes first, followed by the -wal and -shm files only when they exist.
     */
    public ArrayList<File> getAllDbFiles(File file) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        String mainPath = file.getAbsolutePath();
        File walFile = new File(mainPath + "-wal");
        File shmFile = new File(mainPath + "-shm");
        if (walFile.exists()) {
            files.add(walFile);
        }
        if (shmFile.exists()) {
            files.add(shmFile);
        }
        return files;
    }


    /**
     * FileUtils.copyFile throws when the backup file is absent, so it must already be in place at
     * the helper's path; that failure fails the Task.
     */
    public Task<Void> restoreLocalDb(final long modifyTime) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Task<Void> task = Tasks.call(executorService, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                clearAccountData(mAccount);//clear the old files;
                mSecureCommDBLoader.closeDB();
                mSecureCommDBLoader.deleteDB();
                File file = mBackupDbHelper.getDbFile(mAccount);

                copyAllDbFiles(file, mSecureCommDBLoader.getDBFile());


                // The restored file is keyed with the account-derived password, so the live
                // password is set to it first, letting the loader open and rekey it.
                String current = getBackupDbPasswordByAccount(mAccount);
                PreferenceUtil.getInstance().setSqlPassword(mAccount, current);

                String newPwd = SecureKeyUtil.getInstance().createAesKey();
                mSecureCommDBLoader.changeDbPassword(newPwd);

                PreferenceUtil.getInstance().setSqlPassword(mAccount, newPwd);
                // With a backup time T, restoring at T + 1 day passes the check and preferences
                // are written back, while at T + 3 days they are skipped.
                if (modifyTime + keepTime >= SyncTimeUtil.getTime()) {
                    restoreSharePreference();
                    Log.i(TAG, "restoreSharePreference");
                }

                return null;
            }
        });
        executorService.shutdown();
        return task;

    }

    /**
     * Each companion file is copied to the matching suffix of the target path; missing companions
     * are skipped.
     */
    private void copyAllDbFiles(File source, File target) throws Exception {
        FileUtils.copyFile(source, target);
        String uncryptMainPath = source.getAbsolutePath();
        String mainPath = target.getAbsolutePath();
        File walFile = new File(uncryptMainPath + "-wal");
        File shmFile = new File(uncryptMainPath + "-shm");
        if (walFile.exists()) {
            FileUtils.copyFile(walFile, new File(mainPath + "-wal"));
        }
        if (shmFile.exists()) {
            Tools.copyFile(shmFile, new File(mainPath + "-shm"));
        }
    }


    /**
     * MD5 of the account's bytes in the default charset, written as a signed hexadecimal
     * BigInteger. The same account therefore gives the same password at backup and restore time.
     * If the digest cannot be created, the result is "".
     */
    private String getBackupDbPasswordByAccount(String account) {
        String tempPass = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(KEY_MD5);
            digest.update(account.getBytes());
            tempPass = new BigInteger(digest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempPass;
    }

    /**
     * The connection comes from the backup helper, so this rekeys the backup copy and closes it.
     * Failures are rethrown unchecked so the enclosing Task fails.
     */
    private void changeDbPassword(String newPwd) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = getSQLiteDB();
            sqLiteDatabase.changePassword(newPwd);
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the preference rows from the restored live database and writes each value as a long
     * into the SharedPreferences file named for its account. A current-sequence-id row is also
     * passed to setRecoverSequenceId. The table is then dropped so it does not stay in the live
     * database.
     */
    public void restoreSharePreference() {

        ArrayList<PreferenceBean> preferenceBeans = mSecureCommDBLoader.getPreferenceData();
        for (PreferenceBean bean : preferenceBeans) {
            SharedPreferences pref = SecureCommApplication.getContext().getSharedPreferences(
                    getSharedPreferenceId(bean.getAccount()), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(bean.getKey(), bean.getValue()).apply();
            if (bean.getKey().equals(KEY_CURRENT_SEQUENCE_ID)) {
                PreferenceUtil.getInstance().setRecoverSequenceId(bean.getAccount(), bean.getValue());
            }
        }
        mSecureCommDBLoader.dropPreferenceTable();
    }

    public void backupSharePreference() {
        try {
            // a database restored from an old backup keeps the preference table, and the copy with it
            mBackupDbHelper.dropPreferenceTable();
            mBackupDbHelper.createPreferenceTable();
            SharedPreferences preference = SecureCommApplication.getContext().getSharedPreferences(
                    getSharedPreferenceId(mAccount), Context.MODE_PRIVATE);
            insertPreferenceToDB(mAccount, preference);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * null gives "", "" gives the base id alone, and "u1" gives the base id followed by "_u1".
     */
    private String getSharedPreferenceId(String account) {
        String sId;
        if (account == null) {
            sId = "";
        } else if (account.isEmpty()) {
            sId = SHAREPREFERENCE_ID;
        } else {
            sId = SHAREPREFERENCE_ID + "_" + account;
        }
        return sId;

    }

    private void insertPreferenceToDB(String account, SharedPreferences preference) {

        // Only the current sequence id key and keys starting with the per-topic prefix are copied.
        // A value that is not a Long is inserted without numeric_value, so the column default of 0
        // is stored.
        SQLiteDatabase sqLiteDatabase = getSQLiteDB();
        Map<String, ?> map = preference.getAll();
        for (Map.Entry entry : map.entrySet()) {

            Object object = entry.getValue();
            String key = (String) entry.getKey();
            if (key.equals(KEY_CURRENT_SEQUENCE_ID) ||
                    key.startsWith(SAVE_SEQEUNCE_ID_BY_MESSAGE_TOPIC)) {
                ContentValues values = new ContentValues();
                values.put(BackupDBHelper.PREFERENCE_ACCOUNT, account);
                values.put(BackupDBHelper.PREFERENCE_KEY, key);
               if (object instanceof Long) {
                   values.put(BackupDBHelper.PREFERENCE_NUMERIC_VALUE, (long) object);
               }
               sqLiteDatabase.insert(BackupDBHelper.PREFERENCE_TABLE_NAME,null, values);
            }
        }
    }

    /*
     * Get SQLite database
     * */
    public SQLiteDatabase getSQLiteDB() {
        // Synchronized on the helper, which is also the monitor inside getSqLiteDatabase. An
        // UnsatisfiedLinkError loads the SQLCipher native libraries and retries once; a second
        // failure propagates.
        SQLiteDatabase sqLiteDatabase;
        synchronized (mBackupDbHelper) {
            try {
                sqLiteDatabase = mBackupDbHelper.getSqLiteDatabase();
            } catch (UnsatisfiedLinkError e) {
                SQLiteDatabase.loadLibs(SecureCommApplication.getContext());
                e.printStackTrace();
                Log.d(TAG, "reload lib");
                sqLiteDatabase = mBackupDbHelper.getSqLiteDatabase();
            }
            return sqLiteDatabase;
        }
    }

    private void clearAccountData(String account) {
        Tools.resetAllData(account);
    }


}
