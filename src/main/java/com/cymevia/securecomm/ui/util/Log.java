/*
 * Keeps a rolling set of daily text log files in app-private storage, mirrors debug messages to
 * logcat, and packs those files into zip archives that FileManager uploads. Each d() call ends in
 * writeExternalLog, which holds the shared lock while it rotates, opens and appends to the day's
 * file through one static FileWriter. createLogFile opens that writer and then trims the folder to
 * five files. zipLog and the sendCallReportLog methods close the writer before zipping, so the
 * next write reopens a file. A second pair of folders on external storage is zipped by zipOldLog
 * and uploaded by uploadOldLog, while remoteLog builds a JSON status payload and
 * writeEventLogToFireBase forwards analytics events.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class Log {

    private static final String TAG  = Log.class.getSimpleName();

    private static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_VALUE_APPLICATION_JSON = "application/json";
    private static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    private static final String HEADER_VALUE_BEARER = "Bearer ";
    private static final String HEADER_KEY_AUTH_VERSION = "auth_ver";
    private static final String HEADER_KEY_CLIENT_VERSION = "client_ver";
    private static final String HEADER_KEY_DEVICE_TYPE = "device";

    private static final String HEADER_KEY_OS_VERSION = "os_ver";
    private static final String HEADER_VALUE_ANDROID = "Android";
    /**
     * The one open writer shared by every method here; null means no file is open, and
     * writeExternalLog reopens one lazily on its next call.
     */
    private static FileWriter fileWrite;
    /**
     * 1024*1024*10 = 10485760 bytes; a day's file at or past this size is renamed aside so writing
     * continues in a fresh file under the base name.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024 * 10;
    /**
     * Name of the file fileWrite was opened on, set by createLogFile and compared with today's
     * name to detect a day change.
     */
    private static String currentPath ="";
    private static boolean enableSipLog =true;

    /**
     * Supplies the per-day part of file names, so each calendar day of the default time zone gets
     * its own file.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyy_MM_dd");

    /**
     * Prefix for each written line, precise to the second.
     */
    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyy_MM_dd_HH:mm:ss");

        /**
         * Guards fileWrite, currentPath and logCount in writeExternalLog and the close-zip-delete
         * step of zipLog.
         */
        private static final Object lock = new Object();
    private static Object sipLock = new Object(); // sip log
    private static SimpleDateFormat sipLogFormat = new SimpleDateFormat("yyMMdd");
    private static String currentSipLogFileName = "";
    /**
     * Counts writes so the size check runs only on every 1000th call; reset to 1 past 100000 to
     * keep it small.
     */
    private static long logCount = 0;

    /**
     * Chunk length used by d() when splitting long messages for logcat.
     */
    private static int LOG_MAXLENGTH = 1500;

    private static final String URL_SEND_LOG = "/message/log/";

        /**
         * Appends one line of the form "timestamp level/mark:content" to the current day's file,
         * rotating or reopening the file first when needed; I/O errors are printed and the writer
         * dropped, never thrown to the caller.
         */
        public static void writeExternalLog(String level, String mark, String content) {
        Context context = SecureCommApplication.getContext();
        synchronized (lock) {
            // One clock reading feeds the size check, the file name and the line prefix, so all
            // three agree even if a second or a day boundary passes mid-call.
            long pf_currentTimeMillis = System.currentTimeMillis();
            // logCount starts at 0, so the first write after start-up also checks the size; after
            // that the check runs at counts 1000, 2000, and so on.
            if (logCount % 1000 == 0) {//每1000条检查一次日志文件大小
                File dir = getLogDir(context);
                File file = new File(dir, "log_" + dateFormat.format(new Date(pf_currentTimeMillis)));
                // length() is 0 for a file that does not exist yet, so the first write of a new
                // day never triggers rotation.
                if (file.length() >= MAX_LOG_SIZE) {
                    // Closed before the rename so the write below reopens the base name through
                    // createLogFile instead of appending to the moved file.
                    if (fileWrite != null) {
                        try {
                            fileWrite.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fileWrite = null;
                    }
                    // Takes the first free suffix: if _1 and _2 already exist for the day, the
                    // loop stops at _3 and the full file is renamed to that.
                    String name = "log_" + dateFormat.format(new Date(pf_currentTimeMillis)) + "_" + String.valueOf(1);
                    File filePf = new File(dir, name);
                    if (filePf.exists()) {
                        int index = 1;
                        while (filePf.exists()) {
                            index++;
                            name = "log_" + dateFormat.format(new Date(pf_currentTimeMillis)) + "_" + String.valueOf(index);
                            filePf = new File(dir, name);
                        }
                    }
                    try {
                        // renameTo signals failure by returning false, which is not checked; in
                        // that case writing continues in the base file.
                        file.renameTo(filePf);
                    } catch (Exception e) {
                    }
                }
            }

            // A writer still open on an earlier day's file is closed so that this line lands in
            // the file named for the current day.
            if (!("log_" + dateFormat.format(new Date(pf_currentTimeMillis))).equals(currentPath) && fileWrite != null) {
                try {
                    fileWrite.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileWrite = null;
            }

            //创建日志文件
            if (fileWrite == null) {
                // createLogFile sets fileWrite, or leaves it null if opening failed, in which case
                // the write below is skipped.
                createLogFile(context);
            }

            //写入日志
            if (fileWrite != null) {
                // For level "D", mark "Chat" and content "hi", the line is the formatted time
                // followed by " D/Chat:hi" and a newline.
                String logString = dateFormat2.format(new Date(pf_currentTimeMillis)) + " " + level + "/" + mark + ":" + content + '\n';
                //写入到日志文件
                try {
                    // FileWriter buffers its output, so text reaches disk when the buffer fills or
                    // when the writer is closed on a day change, a rotation or zipping.
                    fileWrite.write(logString);
                } catch (IOException e) {
                    // On a failed write the writer is closed and dropped, so the next call opens
                    // the file again instead of reusing a broken stream.
                    e.printStackTrace();
                    try {
                        fileWrite.close();
                    } catch (IOException ignored) {
                    }
                    fileWrite = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        fileWrite.close();
                    } catch (IOException ignored) {
                    }
                    fileWrite = null;
                }
            }
            logCount++;
            if (logCount > 100000) {
                logCount = 1;
            }
        }
    }

    /**
     * Keeps only the five most recently modified entries of the log folder and deletes the rest;
     * rotated parts count toward the five, so heavy logging on one day can push out earlier days.
     */
    private static void deleteLogs(Context context) {
        File[] files = getLogDir(context).listFiles();
        // With five or fewer files, nothing is sorted or deleted.
        if ((files != null) && (files.length > 5)) {
            // Sorts oldest first, so indexes 0 to length-6 are the surplus; with 8 files, indexes
            // 0, 1 and 2 are deleted.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    Long t1 = file.lastModified();//类型转换
                    Long t2 = file2.lastModified();
                    return t1.compareTo(t2);
                }
            });
            for (int i = 0; i < files.length - 5; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Sends content to logcat in LOG_MAXLENGTH pieces, then passes the whole unsplit text to
     * writeExternalLog; a null content throws at length() before anything is logged.
     */
    public static void d(String tag, String content) {
            int len = content.length();
            int index = LOG_MAXLENGTH;
            int start = 0;
            // Runs at most 100 rounds. For 3200 characters it logs [0,1500) as tag_0 and
            // [1500,3000) as tag_1, then [3000,3200) under the plain tag. Past 150000 characters
            // the loop ends before the rest reaches logcat, although the file still receives all
            // of it.
            for (int i = 0; i < 100; i++) {
                if (len <= index) {
                    android.util.Log.d(tag, content.substring(start, len));
                    break;
                } else {
                    android.util.Log.d(tag + "_" + i, content.substring(start, index));
                    start = index;
                    index += LOG_MAXLENGTH;
                }
            }
            writeExternalLog("D", tag, "" + content);
    }

    /**
     * i, e and w write only to logcat, never to the file, so their messages are absent from the
     * zipped archives.
     */
    public static void i(String tag, String content) {
            android.util.Log.i(tag, "" + content);
    }

    public static void e(String tag, String content) {
            android.util.Log.e(tag, "" + content);
    }

    public static void w(String tag, String content) {
            android.util.Log.w(tag, "" + content);
    }

    /**
     * True only while the external storage state equals MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

        /**
         * Starts one upload per archive in the private zip folder, then runs the same pass over
         * the external zip folder; the uploads are not awaited.
         */
        public static void uploadLog(SecureCommApplication context) {
        File[] files = getLogZipDir(context).listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++) {
            //最大允许上传的日志文件为50M
            if (files[i].length() > 52428800L) {
                d(TAG, "LOG_ZIP over size");
                files[i].delete();
                continue;
            }
            // A final copy of the index lets the callback find its file; files is never
            // reassigned, so the anonymous class may read it.
            final int finalI = i;
            FileManager.getInstance().uploadLog(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    // An archive is deleted only on success; after a failure it stays in the
                    // folder and the next call retries it.
                    files[finalI].delete();
                }

                @Override
                public void onRequestFail(Exception e) {
                    i(TAG, "onRequestFail: " + e.toString());
                }
            }, files[finalI].getName(), files[finalI]);
        }
        uploadOldLog(context);
    }

    /**
     * Packs the private log folder into one Feedback archive named with the user id and a GMT
     * timestamp, deletes the packed files, then repeats the work for the external folder through
     * zipOldLog.
     */
    public static void zipLog(Context context, String userId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
        // Fixing GMT and English makes the name independent of the device's time zone and locale.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = "Feedback" + "_" + "android" + "_" + userId + "_" + dateFormat.format(new Date()) + ".zip";
        File fileZip = getLogZipDir(context);
        File fileDir = getLogDir(context);


        try {
            File filePutZip = new File(fileZip, filename);
            // listFiles returns null when the folder does not exist, which getLogDir does not
            // prevent, and then no archive is made.
            File[] files = fileDir.listFiles();

            if (files!=null) {
                ArrayList<File> signleFiles = new ArrayList<>();
                //单个文件超过30M则删除
                for (int i = 0; i < files.length; i++) {
                    // 1024*1024*30 = 31457280 bytes; files above this size are deleted rather than
                    // packed.
                    if (files[i].length()>1024 * 1024 * 30){
                        try {
                            files[i].delete();
                        }catch (Exception e){

                        }
                    }else {
                        signleFiles.add(files[i]);
                    }
                }
                // Holding lock keeps writeExternalLog from reopening a file between the close and
                // the deletions; the first write after release creates a new day file.
                synchronized (lock) {
                    if (fileWrite != null) {
                        try {
                            fileWrite.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fileWrite = null;
                    }
                    // If zipFiles throws ZipException, the catch below skips the deletions, so the
                    // originals survive.
                    ZipUtil.zipFiles(filePutZip.getAbsolutePath(), signleFiles, "");
                    for (int j = 0; j < signleFiles.size(); j++) {
                        try {
                            signleFiles.get(j).delete();
                        } catch (Exception e) {
                        }
                    }
                }

            }
        } catch (ZipException e) {
            e.printStackTrace();
        }

        // This runs whether or not the private folder was zipped.
        zipOldLog(userId);
    }




        /**
         * Like zipLog, but the archive name carries the tag, the archive is uploaded at once and
         * deleted on success, and the source log files are left in place.
         */
        public static void sendCallReportLog(Context context, final String tag) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = "CallReport" + "_" + tag + "_" + "android" + "_" + dateFormat.format(new Date()) + ".zip";
        File fileZip = getLogZipDir(context);
        File fileDir = getLogDir(context);
        try {
            final File filePutZip = new File(fileZip, filename);
            File[] files = fileDir.listFiles();
            if (files!=null) {
                ArrayList<File> signleFiles = new ArrayList<>();
                //单个文件超过30M则删除
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length()>1024 * 1024 * 30){
                        try {
                            files[i].delete();
                        }catch (Exception e){

                        }
                    }else {
                        signleFiles.add(files[i]);
                    }
                }
                // Closing the writer pushes buffered lines to disk so they are included in the
                // archive; the next log call reopens the day's file.
                if (fileWrite != null) {
                    try {
                        fileWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWrite = null;
                }
                ZipUtil.zipFiles(filePutZip.getAbsolutePath(), signleFiles, "");
                // The upload completes through the callback; on failure the archive stays in the
                // zip folder, where a later uploadLog call picks it up.
                FileManager.getInstance().uploadLog(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        filePutZip.delete();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        i(TAG, "onRequestFail: " + e.toString());
                    }
                }, filePutZip.getName(), filePutZip);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }


    }

    /**
     * Same steps as sendCallReportLog; only the CallReport2 prefix of the archive name differs.
     */
    public static void sendCallReportLog2(Context context, final String tag) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = "CallReport2" + "_" + tag + "_" + "android" + "_" + dateFormat.format(new Date()) + ".zip";
        File fileZip = getLogZipDir(context);
        File fileDir = getLogDir(context);
        try {
            final File filePutZip = new File(fileZip, filename);
            File[] files = fileDir.listFiles();
            if (files!=null) {
                ArrayList<File> signleFiles = new ArrayList<>();
                //单个文件超过30M则删除
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length()>1024 * 1024 * 30){
                        try {
                            files[i].delete();
                        }catch (Exception e){

                        }
                    }else {
                        signleFiles.add(files[i]);
                    }
                }
                if (fileWrite != null) {
                    try {
                        fileWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWrite = null;
                }
                ZipUtil.zipFiles(filePutZip.getAbsolutePath(), signleFiles, "");
                FileManager.getInstance().uploadLog(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        filePutZip.delete();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        i(TAG, "onRequestFail: " + e.toString());
                    }
                }, filePutZip.getName(), filePutZip);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }


    }

    /**
     * Same steps as sendCallReportLog; only the CallReport3 prefix of the archive name differs.
     */
    public static void sendCallReportLog3(Context context, final String tag) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = "CallReport3" + "_" + tag + "_" + "android" + "_" + dateFormat.format(new Date()) + ".zip";
        File fileZip = getLogZipDir(context);
        File fileDir = getLogDir(context);
        try {
            final File filePutZip = new File(fileZip, filename);
            File[] files = fileDir.listFiles();
            if (files!=null) {
                ArrayList<File> signleFiles = new ArrayList<>();
                //单个文件超过30M则删除
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length()>1024 * 1024 * 30){
                        try {
                            files[i].delete();
                        }catch (Exception e){

                        }
                    }else {
                        signleFiles.add(files[i]);
                    }
                }
                if (fileWrite != null) {
                    try {
                        fileWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWrite = null;
                }
                ZipUtil.zipFiles(filePutZip.getAbsolutePath(), signleFiles, "");
                FileManager.getInstance().uploadLog(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        filePutZip.delete();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        i(TAG, "onRequestFail: " + e.toString());
                    }
                }, filePutZip.getName(), filePutZip);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }


    }
        /**
         * Applies the uploadLog pass to the external zip folder: oversize archives are deleted,
         * successes are deleted, and failures are silently left for the next pass.
         */
        public static void uploadOldLog(SecureCommApplication context) {
        // getOldZipDir creates the folder if it is missing, so listFiles normally yields an array,
        // empty when nothing has been zipped.
        File zip = getOldZipDir();
        File[] files = zip.listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++) {
            //最大允许上传的日志文件为50M
            if (files[i].length() > 52428800L) {
                d(TAG, "LOG_ZIP over size");
                files[i].delete();
                continue;
            }
            final int finalI = i;
            FileManager.getInstance().uploadLog(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    files[finalI].delete();
                }

                @Override
                public void onRequestFail(Exception e) {

                }
            }, files[i].getName(), files[i]);
        }
    }
    /**
     * Packs the external PROD folder into a Feedback archive marked "_old" in the external zip
     * folder, then deletes the packed originals.
     */
    public static void zipOldLog(String userId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = "Feedback" + "_" + "android" + "_old" + "_" + userId + "_" + dateFormat.format(new Date()) + ".zip";
        File fileZip = getOldZipDir();
        File fileDir = getOldDir();

        try {
            File filePutZip = new File(fileZip, filename);
            // getOldDir does not create PROD, so this is null when that folder was never made and
            // the method then does nothing.
            File[] files = fileDir.listFiles();
            if (files!=null) {
                ArrayList<File> signleFiles = new ArrayList<>();
                //单个文件超过30M则删除
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length()>1024 * 1024 * 30){
                        try {
                            files[i].delete();
                        }catch (Exception e){

                        }
                    }else {
                        signleFiles.add(files[i]);
                    }
                }
                ZipUtil.zipFiles(filePutZip.getAbsolutePath(), signleFiles, "");
                // The shared writer is closed here too, so the next log call reopens the current
                // day's file.
                if (fileWrite != null) {
                    try {
                        fileWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWrite = null;
                }
                // Deletion is reached only after zipFiles returns; a ZipException jumps to the
                // catch and the originals stay.
                for (int j = 0; j < signleFiles.size(); j++) {
                    try {
                        signleFiles.get(j).delete();
                    } catch (Exception e) {
                    }
                }

            }
        } catch (ZipException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns PROD under a folder at the external storage root, creating that root if needed but
     * not PROD itself.
     */
    private static File getOldDir(){
        File rootDir = new File(Environment.getExternalStorageDirectory(), "LetsTalkLog");
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return new File(rootDir, "PROD");
    }

    /**
     * Returns the external zip folder, creating both it and its parent, so callers can list or
     * write into it directly.
     */
    private static File getOldZipDir(){
        File rootDir = new File(Environment.getExternalStorageDirectory(), "LetsTalkLog");
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File zip = new File(rootDir, "PRODZIP");
        if (!zip.exists()) {
            zip.mkdirs();
        }
        return zip;
    }
    /**
     * Context.getDir creates the app-private root if needed; PROD itself is created only by
     * createLogFile.
     */
    private static File getLogDir(Context context) {
        File rootDir = new File(context.getDir("LetsTalkLog", Context.MODE_PRIVATE).getAbsolutePath());
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return new File(rootDir, "PROD");
    }

        /**
         * Returns the private zip folder beside PROD and creates it when absent, so zipping never
         * has to make the target folder.
         */
        private static File getLogZipDir(Context context) {
        File rootDir = new File(context.getDir("LetsTalkLog", Context.MODE_PRIVATE).getAbsolutePath());
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File zip = new File(rootDir, "PRODZIP");
        if (!zip.exists()) {
            zip.mkdirs();
        }
        return zip;
    }


    /**
     * Opens the current day's file in append mode into fileWrite, records its name in currentPath,
     * then prunes old files; it is called from writeExternalLog under lock.
     */
    private static void createLogFile(Context context) {
        long pf_currentTimeMillis = System.currentTimeMillis();
        File dir = getLogDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "log_" + dateFormat.format(new Date(pf_currentTimeMillis)));
        // currentPath is set even when opening fails; fileWrite then stays null, so every later
        // write retries the open.
        currentPath ="log_" + dateFormat.format(new Date(pf_currentTimeMillis));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Append mode means reopening the same day's file after a close continues it instead
            // of truncating it.
            fileWrite = new FileWriter(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pruning runs after the file is created, so the new file counts among the five that are
        // kept.
        deleteLogs(context);
    }

        /**
         * Adds a clientStatus block with a fixed version string, current millis and platform to
         * the caller's object, replacing any existing key of that name. When onceAtDay is true it
         * also adds a deviceStatus block of Build fields and push tokens from PreferenceUtil. The
         * result is only passed to d(), so it goes to logcat and the log file.
         */
        public static void remoteLog(SecureCommApplication context, JSONObject jsonObject, boolean onceAtDay) throws JSONException {
        PreferenceUtil.getInstance().getMainAccount();
        if (onceAtDay) {
            JSONObject deviceStatus = new JSONObject();
            deviceStatus.put("deviceId", android.os.Build.ID);
            deviceStatus.put("deviceDisplay", android.os.Build.DISPLAY);
            deviceStatus.put("deviceBoard", android.os.Build.BOARD);
            deviceStatus.put("deviceManufacturer", android.os.Build.MANUFACTURER);
            deviceStatus.put("deviceBrand", android.os.Build.BRAND);
            deviceStatus.put("deviceModel", android.os.Build.MODEL);
            deviceStatus.put("deviceHardware", android.os.Build.HARDWARE);
            deviceStatus.put("deviceVersionIncremental", android.os.Build.VERSION.INCREMENTAL);
            deviceStatus.put("deviceVersionRelease", android.os.Build.VERSION.RELEASE);
            deviceStatus.put("fcmToken", PreferenceUtil.getInstance().getFcmToken());
            deviceStatus.put("jpushToken", PreferenceUtil.getInstance().getJPushRegid());
            deviceStatus.put("gtToken", PreferenceUtil.getInstance().getGtToken());
            deviceStatus.put("xgToken", PreferenceUtil.getInstance().getXgToken());
            deviceStatus.put("pushCode", 0);

            jsonObject.put("deviceStatus", deviceStatus);
        }

        JSONObject clientStatus = new JSONObject();
        clientStatus.put("clientVersion", "2.9.11");
        clientStatus.put("clientTime", System.currentTimeMillis());
        clientStatus.put("platform", "android");
        jsonObject.put("clientStatus", clientStatus);

        d(TAG, "remoteLog json object:" + jsonObject);
    }


    /**
     * Event-name strings; they are public and not final, so any caller can reassign them.
     */
    public static String K_mobile_Call_invite = "k_mobile_call_invite";


    public static String K_1v1_send_text_msg = "k_1v1_send_text_msg";
    public static String K_1v1_send_voice_msg = "k_1v1_send_voice_msg";
    public static String K_1v1_send_photo_msg = "k_1v1_send_photo_msg";
    public static String K_1v1_send_gif_msg = "k_1v1_send_gif_msg";
    public static String K_1v1_send_video_msg = "k_1v1_send_video_msg";
    public static String K_1v1_send_pin_msg = "k_1v1_send_pin_msg";
    public static String K_1v1_send_sticker_msg = "k_1v1_send_sticker_msg";
    public static String K_1v1_send_contact_info_msg = "k_1v1_send_contact_info_msg";
    public static String K_1v1_send_schedule_text_msg = "k_1v1_send_schedule_text_msg";
    public static String K_1v1_send_feedback_text_msg = "k_1v1_send_feedback_text_msg";
    public static String K_1v1_enter_message_info = "k_1v1_enter_message_info";
    public static String K_1v1_send_file_msg = "K_1v1_send_file_msg";

    public static String K_group_send_text_msg = "k_group_send_text_msg";
    public static String K_group_send_voice_msg = "k_group_send_voice_msg";
    public static String K_group_send_photo_msg = "k_group_send_photo_msg";
    public static String K_group_send_gif_msg = "k_group_send_gif_msg";
    public static String K_group_send_video_msg = "k_group_send_video_msg";
    public static String K_group_send_pin_msg = "k_group_send_pin_msg";
    public static String K_group_send_sticker_msg = "k_group_send_sticker_msg";
    public static String K_group_send_contact_info_msg = "k_group_send_contact_info_msg";
    public static String K_open_message_info_group = "k_open_message_info_group";
    public static String K_open_message_info_1v1 = "k_open_message_info_1v1";
    public static String K_group_send_schedule_text_msg = "k_group_send_schedule_text_msg";
    public static String K_group_send_feedback_text_msg = "k_group_send_feedback_text_msg";
    public static String K_group_send_file_msg = "K_group_send_file_msg";
    public static String K_group_enter_message_info = "k_group_enter_message_info";
    public static String K_group_join_conference_call = "k_group_join_conference_call";
    public static String K_create_group = "k_create_group";
    public static String K_into_anti_mode = "k_into_anti_mode";
    public static String K_do_backup_msg = "k_do_backup_msg";
    public static String K_set_reminder = "k_set_reminder";
    public static String k_kanban_card_share = "k_kanban_card_share";
    public static String k_post_add = "k_post_add";
    public static String k_post_comment = "k_post_comment";
    public static String k_post_share = "k_post_share";
    public static String k_broadcast_send_text_msg = "k_broadcast_send_text_msg";
    public static String k_broadcast_send_voice_msg = "k_broadcast_send_voice_msg";
    public static String k_broadcast_send_photo_msg = "k_broadcast_send_photo_msg";
    public static String k_broadcast_send_gif_msg = "k_broadcast_send_gif_msg";
    public static String k_broadcast_send_video_msg = "k_broadcast_send_video_msg";
    public static String k_broadcast_send_sticker_msg = "k_broadcast_send_sticker_msg";
    public static String k_broadcast_send_contact_info_msg = "k_broadcast_send_contact_info_msg";
    public static String k_broadcast_send_file_msg = "k_broadcast_send_file_msg";

    public static String k_1v1_delete_quick_unsent = "k_1v1_delete_quick_unsent";
    public static String k_1v1_delete_for_me = "k_1v1_delete_for_me";
    public static String k_1v1_delete_for_everyone = "k_1v1_delete_for_everyone";
    public static String k_group_delete_quick_unsent = "k_group_delete_quick_unsent";
    public static String k_group_delete_for_me = "k_group_delete_for_me";
    public static String k_group_delete_for_everyone = "k_group_delete_for_everyone";
    public static String k_1v1_send_font_size_text = "k_1v1_send_font_size_text";
    public static String k_group_send_font_size_text = "k_group_send_font_size_text";
    public static String k_1v1_send_read_to_delete_msg = "k_1v1_send_read_to_delete_msg";
    public static String k_group_send_read_to_delete_msg = "k_group_send_read_to_delete_msg";
    public static String k_1v1_send_edit_msg = "k_1v1_send_edit_msg";
    public static String k_group_send_edit_msg = "k_group_send_edit_msg";
    public static String k_safe_box_reminder = "k_safe_box_reminder";
    public static String k_safe_box_go_to_room = "k_safe_box_go_to_room";
    public static String k_safe_box_forward = "k_safe_box_forward";





    /**
     * Passes key and bundle straight to FirebaseAnalytics.logEvent for mContext; nothing is
     * written to logcat or the log file.
     */
    public static void writeEventLogToFireBase(String key, Bundle bundle, Context mContext) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mContext);
            analytics.logEvent(key, bundle);
    }
}
