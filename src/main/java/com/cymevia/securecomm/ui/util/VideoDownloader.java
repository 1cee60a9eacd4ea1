/*
 * Starts video and thumbnail downloads for one-to-one and group chat messages, and opens
 * downloaded videos for playback. Each download method first checks storage permissions against
 * the held Activity. It then reads the message's content JSON through MsgContentBean and starts a
 * download only when the local file is missing. The download runs either as ChatDownloadJobService
 * work tagged with a numeric task type, or as a direct FileManager call with listeners supplied by
 * the caller. Static helpers build view intents, either for a system chooser or for
 * VideoPlayActivity with the message attached. The static LiveData holders and the static flag are
 * shared by every instance, including the lazily created singleton.
 */
package com.cymevia.securecomm.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.ChatDownloadJobService;
import com.cymevia.securecomm.ui2.view.VideoPlayActivity;

import java.io.File;
import java.util.List;

public class VideoDownloader {

    private static final String TAG = VideoDownloader.class.getSimpleName();
    private Activity activity;
    private static VideoDownloader instance;
    /**
     * Holds the id returned by the latest FileManager.getFile call made through getFile, and stays
     * -1 until such a call happens.
     */
    private int taskID = -1;
    /**
     * Static, so every VideoDownloader instance hands out the same two LiveData objects, which the
     * getters below create on first request.
     */
    private static MutableLiveData<GroupChatMessage> downloadLiveData;
    private static MutableLiveData<GroupChatMessage> groupDownloadLiveData;
    private String account;

    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private static boolean isHandlingMsgTypeVideo = false;

    public boolean isIsHandlingMsgTypeVideo() {
        return isHandlingMsgTypeVideo;
    }

    public void setIsHandlingMsgTypeVideo(boolean isHandlingMsgTypeVideo) {
        // The write goes through this, but the field is static, so setting it on any instance
        // changes the value every instance and the singleton read.
        this.isHandlingMsgTypeVideo = isHandlingMsgTypeVideo;
    }

    /**
     * getInstance uses this constructor, so activity stays null on the singleton, and the
     * permission checks and dialogs in the download methods receive that null.
     */
    public VideoDownloader() {
        this.account = PreferenceUtil.getInstance().getMainAccount();
    }

    public VideoDownloader(Activity activity) {
        this.activity = activity;
        this.account = PreferenceUtil.getInstance().getMainAccount();
    }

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

    /**
     * Creates the shared instance on first call with the no-arg constructor, so the singleton
     * holds no Activity.
     */
    public static VideoDownloader getInstance() {
        if (instance == null) instance = new VideoDownloader();
        return instance;
    }

    /**
     * Precondition: object must be a ChatMessage or a GroupChatMessage, because any other type
     * reaches the GroupChatMessage casts and throws ClassCastException. Returns false on every
     * path, including after a download is queued, so the result does not signal whether a download
     * started.
     */
    public boolean downloadVideoThumb(Object object) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(activity, permissions)) {
            PermissionUtil.askPermission(activity, permissions, 0);
            return false;
        }

        long message_id = -1;

        if (object instanceof ChatMessage) {
            message_id = ((ChatMessage) object).getId();
        } else {
            message_id = ((GroupChatMessage) object).getId();
        }

        String message = "";

        if (object instanceof ChatMessage) {
            message = ((ChatMessage) object).getMsg();
        } else {
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 6);

        // The local path decides whether a download is needed, and the key names the remote file
        // to fetch.
        String videoThumbPath = msgContentBean.getThumb_path();
        String videoThumbKey = msgContentBean.getThumb_key();

        File videoFile = new File(videoThumbPath);

        // Only a missing file triggers a download, and unlike the video methods there is no
        // free-storage check here.
        if (!videoFile.exists()) {
            //File does not exist, download

            if (object instanceof ChatMessage) {
                // Task types given to the job service are 2 for a one-to-one thumbnail and 3 for a
                // group thumbnail, while 0 and 1 are used for full videos in downloadVideoNew.
                downloadFileTask(videoThumbKey, message_id, this.account, 2);
            } else if (object instanceof GroupChatMessage) {
                downloadFileTask(videoThumbKey, message_id, this.account, 3);
            }
        }

        return false;
    }

    public boolean downloadVideoNew(Object object) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(activity, permissions)) {
            PermissionUtil.askPermission(activity, permissions, 0);
            return false;
        }

        long message_id = -1;

        if (object instanceof ChatMessage) {
            message_id = ((ChatMessage) object).getId();
        } else {
            message_id = ((GroupChatMessage) object).getId();
        }

        String message = "";

        if (object instanceof ChatMessage) {
            message = ((ChatMessage) object).getMsg();
        } else {
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 6);

        String videoFilePath = msgContentBean.getVideo_path();
        String videoFileKey = msgContentBean.getVideo_key();

        File videoFile = new File(videoFilePath);

        // Storage is checked only when a download is needed. If space is short, a one-button
        // dialog is shown and nothing is queued.
        if (!videoFile.exists()) {
            //File does not exist, download

            if (!VideoRecordUtil.isSufficientVideoSelectStorage()) {

                FunctionViewUtil.getInstance().showOneOptionDialog(activity, null,
                        activity.getResources().getString(R.string.info_insufficient_storage_receive),
                        activity.getResources().getString(R.string.btn_ok), null);

                return false;
            }

            // Example: a GroupChatMessage with id 42 whose video file is missing enqueues work
            // with download_task_type 1, message_id 42 and the video key as file_key.
            if (object instanceof ChatMessage) {
                downloadFileTask(videoFileKey, message_id, this.account, 0);
            } else if (object instanceof GroupChatMessage) {
                downloadFileTask(videoFileKey, message_id, this.account, 1);
            }
        }

        return false;
    }

    /**
     * Runs the same permission, existence and storage checks as downloadVideoNew, but fetches
     * through FileManager with the caller's listeners instead of the job service, so progress and
     * results reach the caller directly. The task id is kept in taskID, not returned, and the
     * method still returns false.
     */
    public boolean downloadVideo(Object object, FileManager.OnResponseListener responseListener, FileManager.OnProgressListener progressListener) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(activity, permissions)) {
            PermissionUtil.askPermission(activity, permissions, 0);
            return false;
        }

        long message_id = -1;

        if (object instanceof ChatMessage) {
            message_id = ((ChatMessage) object).getId();
        } else {
            message_id = ((GroupChatMessage) object).getId();
        }

        String message = "";

        if (object instanceof ChatMessage) {
            message = ((ChatMessage) object).getMsg();
        } else {
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 6);

        String videoFilePath = msgContentBean.getVideo_path();
        String videoFileKey = msgContentBean.getVideo_key();

        File videoFile = new File(videoFilePath);

        if (!videoFile.exists()) {
            //File does not exist, download

            if (!VideoRecordUtil.isSufficientVideoSelectStorage()) {

                FunctionViewUtil.getInstance().showOneOptionDialog(activity, null,
                        activity.getResources().getString(R.string.info_insufficient_storage_receive),
                        activity.getResources().getString(R.string.btn_ok), null);

                return false;
            }

            downloadFileTask(responseListener, progressListener, videoFileKey, this.account);
        }

        return false;
    }


    /**
     * Packs the account, task type, key and message id into intent extras and enqueues them with
     * the application context, so this path never touches the activity field.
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
     * Only reorders the arguments for getFile. Here filename carries the file key read from the
     * message.
     */
    private int downloadFileTask(FileManager.OnResponseListener responseListener, FileManager.OnProgressListener progressListener, String filename, String account) {
        return getFile(responseListener, progressListener, account, filename);
    }

    /**
     * Stores the returned id in taskID as well as returning it, so a later call overwrites the
     * earlier id.
     */
    private int getFile(FileManager.OnResponseListener responseListener, FileManager.OnProgressListener progressListener, String account, String fileName) {
        taskID = FileManager.getInstance().getFile(
                responseListener,               // Response handling object.
                progressListener,        // Progress handling object.
                fileName,
                account
        );
        return taskID;
    }


    public static void galleryAddPic(File file, Activity activity) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Same type precondition as the download methods. An empty video path returns without doing
     * anything; otherwise the file is handed to playVideoUriDefault.
     */
    public static void playVideoMsgSelectApp(Object object, Activity activity) {

        String message = "";

        if (object instanceof ChatMessage) {
            message = ((ChatMessage) object).getMsg();
        } else {
            message = ((GroupChatMessage) object).getMsg();
        }

        MsgContentBean msgContentBean = new MsgContentBean(message, 6);

        String filepathStr = msgContentBean.getVideo_path();

        if (filepathStr.isEmpty()) {
            return;
        }

        File file = new File(filepathStr);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        playVideoUriDefault(uri, activity);
    }

    public static void playVideoUriDefault(Uri uri, Activity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the app picked in the chooser read the content URI through this intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "video/*");
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // The chooser starts only when at least one installed app can handle video. Otherwise the
        // method returns with no feedback to the user.
        if (activities.size() > 0 ? true : false) {
            activity.startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
        }
    }

    /**
     * The message travels under the same key as PARAM_MESSAGE. A data object of any type other
     * than the four handled returns without starting VideoPlayActivity.
     */
    public static void playVideoPath(String filepathStr, Activity activity, Object data) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.putExtra("VIDEO_PATH", filepathStr);

        if (data instanceof ChatMessage) {

            ChatMessage chatMessage = (ChatMessage) data;
            intent.putExtra("PARAM_MESSAGE", chatMessage);

        } else if (data instanceof GroupChatMessage) {

            GroupChatMessage chatMessage = (GroupChatMessage) data;
            intent.putExtra("PARAM_MESSAGE", chatMessage);

        } else if (data instanceof BroadcastMessage) {

            BroadcastMessage chatMessage = (BroadcastMessage) data;
            intent.putExtra("PARAM_MESSAGE", chatMessage);

        } else if (data instanceof SafeBoxMessageBean) {

            SafeBoxMessageBean chatMessage = (SafeBoxMessageBean) data;
            intent.putExtra("PARAM_MESSAGE", chatMessage);

        } else {
            return;
        }

        activity.startActivity(intent);
    }


    public static void playVideoUri(Uri uri, Activity activity, Object data) {
        // The URI's string form goes into the VIDEO_PATH extra, so the player receives a URI
        // string rather than a filesystem path, and a null uri becomes "null".
        String videoUriStr = String.valueOf(uri);
        playVideoPath(videoUriStr, activity, data);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable here, but isExternalStorageWritable rejects it.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Cancels any FileManager request tied to this object first, then deletes the local video
     * file, which can hold a partly downloaded video.
     */
    public void cancelDownload(Object object) {

        Log.d(TAG, "cancelDownload:" + object);

        try {
            FileManager.getInstance().cancelCallRequest(object);

            String message = "";

            if (object instanceof ChatMessage) {
                message = ((ChatMessage) object).getMsg();
            } else {
                message = ((GroupChatMessage) object).getMsg();
            }

            // Parses the content JSON directly instead of through MsgContentBean. If "video_path"
            // is missing, get returns null and the next call throws.
            JsonObject msgJson = new JsonParser().parse(message).getAsJsonObject();

            String videoPath = msgJson.get("video_path").getAsString();

            File file = new File(videoPath);

            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            // Any failure, such as a non-chat object, bad JSON or a missing key, is only recorded
            // to Crashlytics and swallowed. By then the cancel request has already run, but the
            // file is left in place.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
