package com.cymevia.securecomm.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.ChatDownloadJobService;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * File (message type 8) counterpart of VideoDownloader: starts attachment downloads for one-to-one
 * and group chat messages, cancels them, and opens downloaded files in an outside app. The
 * download methods pass the activity to the permission check and the storage dialog, so they need
 * an instance built with an Activity.
 */
public class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();
    private Activity activity;
    private static FileDownloader instance;
    private int taskID = -1;
    private static MutableLiveData<ChatMessage> downloadLiveData;
    private static MutableLiveData<GroupChatMessage> groupDownloadLiveData;
    private String account;

    /**
     * Static, so one value is shared by every instance; the setter below writes this shared field.
     */
    private static boolean isHandlingMsgTypeFile = false;

    public boolean isIsHandlingMsgTypeFile() {
        return isHandlingMsgTypeFile;
    }

    public void setIsHandlingMsgTypeFile(boolean isHandlingMsgTypeFile) {
        FileDownloader.isHandlingMsgTypeFile = isHandlingMsgTypeFile;
    }

    public FileDownloader() {
        this.account = PreferenceUtil.getInstance().getMainAccount();
    }

    public FileDownloader(Activity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * Created on first call and kept in a static field, so every instance returns the same
     * LiveData.
     */
    public MutableLiveData getDownloadMessageData() {
        if (downloadLiveData == null) {
            downloadLiveData = new MutableLiveData<>();
        }

        return downloadLiveData;
    }

    public MutableLiveData getGroupDownloadMessageData() {
        if (groupDownloadLiveData == null) {
            groupDownloadLiveData = new MutableLiveData<>();
        }

        return groupDownloadLiveData;
    }

    public static FileDownloader getInstance() {
        if (instance == null) instance = new FileDownloader();
        return instance;
    }

    /**
     * Queues the file download through ChatDownloadJobService when the file is not on disk yet
     * (task type 4 for a ChatMessage, 5 for a GroupChatMessage). When the file already exists it
     * is opened in an outside app and true is returned; otherwise false.
     */
    public boolean downloadFileNew(Object object) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(activity, permissions)) {
            PermissionUtil.askPermission(activity, permissions, 0);
            return false;
        }

        long message_id;
        String message;
        if (object instanceof ChatMessage) {
            message_id = ((ChatMessage) object).getId();
            message = ((ChatMessage) object).getMsg();
        } else {
            message_id = ((GroupChatMessage) object).getId();
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 8);

        String filePath = msgContentBean.getFile_path();
        String fileKey = msgContentBean.getFile_key();

        File file = new File(filePath);

        if (!filePath.isEmpty() && file.exists()) {
            openFileWhitChooser(activity, file, msgContentBean.getFile_name());
            setIsHandlingMsgTypeFile(false);
            return true;
        }

        //File does not exist, download
        if (!VideoRecordUtil.isSufficientVideoSelectStorage()) {
            FunctionViewUtil.getInstance().showOneOptionDialog(activity, null,
                    activity.getResources().getString(R.string.info_insufficient_storage_receive),
                    activity.getResources().getString(R.string.btn_ok), null);
            setIsHandlingMsgTypeFile(false);
            return false;
        }

        if (object instanceof ChatMessage) {
            downloadFileTask(fileKey, message_id, this.account, 4);
        } else if (object instanceof GroupChatMessage) {
            downloadFileTask(fileKey, message_id, this.account, 5);
        }

        return false;
    }

    /**
     * Downloads the message's file_key directly through FileManager with the caller's listeners.
     * The listener receives the path of the downloaded (still zipped) file; unpacking with the
     * message's zip_password is left to the caller.
     */
    public void downloadFile(Object object, AccountManager.OnResponseListener responseListener, FileManager.MultipartProgressListener progressListener) {
        String message;
        if (object instanceof ChatMessage) {
            message = ((ChatMessage) object).getMsg();
        } else {
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 8);
        String fileKey = msgContentBean.getFile_key();

        taskID = FileManager.getInstance().downloadFile(responseListener, account,
                PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, progressListener, account);
    }

    /**
     * The extra keys must match the ones ChatDownloadJobService reads from the intent.
     */
    private void downloadFileTask(String file_key, long message_id, String account, int download_task_type) {
        Intent downloadIntent = new Intent(SecureCommApplication.getInstance(), ChatDownloadJobService.class);
        downloadIntent.putExtra("account", account);
        downloadIntent.putExtra("download_task_type", download_task_type);
        downloadIntent.putExtra("file_key", file_key);
        downloadIntent.putExtra("message_id", message_id);
        ChatDownloadJobService.enqueueWork(SecureCommApplication.getInstance(), downloadIntent);
    }

    /**
     * Cancels the job-service request for this message and the direct download started by this
     * instance, then deletes the file at the message's file_path. Any exception is sent to
     * Crashlytics instead of thrown.
     */
    public void cancelDownload(Object object) {

        Log.d(TAG, "cancelDownload:" + object);

        try {
            FileManager.getInstance().cancelCallRequest(object);
            if (taskID != -1) {
                FileManager.getInstance().cancelTask(taskID);
            }

            String message;
            if (object instanceof ChatMessage) {
                message = ((ChatMessage) object).getMsg();
            } else {
                message = ((GroupChatMessage) object).getMsg();
            }

            JsonObject msgJson = new JsonParser().parse(message).getAsJsonObject();
            if (msgJson.has("file_path") && !msgJson.get("file_path").isJsonNull()) {
                File file = new File(msgJson.get("file_path").getAsString());
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens a type 105 announce attachment. The stored content carries file_path and file_name;
     * when the file is gone it is fetched again by its file_key, the content is updated with the
     * new path and the file is then opened.
     */
    public void openAnnounceFile(Announce announce) {
        try {
            JsonObject content = new JsonParser().parse(announce.getContent()).getAsJsonObject();
            final String fileName = content.has("file_name") ? content.get("file_name").getAsString() : "";
            String filePath = content.has("file_path") ? content.get("file_path").getAsString() : "";
            File file = new File(filePath);
            if (!filePath.isEmpty() && file.exists()) {
                openFileWhitChooser(activity, file, fileName);
                return;
            }
            if (!content.has("file_key")) {
                return;
            }
            final String fileKey = content.get("file_key").getAsString();
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    String path = (String) result;
                    String updateMsg = MqttMessageUtil.createLocalAnnounceFileMessage(fileKey, fileName, Tools.getFileSize(path), path);
                    SecureCommDBManager.getInstance(account).updateAnnounceById(announce.getId(), updateMsg);
                    announce.setContent(updateMsg);
                    AndroidUtilities.runOnUIThread(() -> openFileWhitChooser(activity, new File(path), fileName));
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "openAnnounceFile download fail: " + e);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), fileKey, fileKey, null, account);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the file in an app the user picks. The MIME type comes from the extension of
     * fileName (or of the file itself when fileName has none); a wildcard type when it is unknown.
     * Nothing is shown when no app can open it.
     */
    public static void openFileWhitChooser(Activity activity, File file, String fileName) {
        if (activity == null || file == null || !file.exists()) {
            return;
        }
        String extension = FilenameUtils.getExtension(fileName == null ? "" : fileName);
        if (extension.isEmpty()) {
            extension = FilenameUtils.getExtension(file.getName());
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = "*/*";
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the chosen app read the content URI without holding storage permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            activity.startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
        }
    }

    /**
     * Byte copy of source into target; target is replaced if it exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
