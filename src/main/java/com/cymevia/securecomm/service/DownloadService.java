/*
 * Queues GIF downloads for chat and group messages and runs them one at a time across all
 * accounts, and records finished downloads of videos, thumbnails, files and GIFs. addDownloadTask
 * drops duplicates by file key and queues a runnable; checkDownloadTask passes the queue head,
 * through a background Handler, to Tools.downloadQueue, where downloadFile reloads the message by
 * id and asks FileManager for the file. A returned path goes through downloadFileTaskHandleSuccess
 * to handleFileExist, which writes the new content into the message and database, updates shared
 * DataManager state and the downloaders' message data, and queues an MQTT refresh event. The
 * static isDownloading flag must return to 0 at the end of each GIF task, and
 * checkAllDownloadTasks then starts the next queued task of any account.
 */
package com.cymevia.securecomm.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

public class DownloadService {

    private static final String TAG = "DownloadService";

    /**
     * The account this instance serves, also its key in instanceMap.
     */
    private String account;

    private static DownloadService instance;

    /**
     * One instance per account, created lazily by getInstance; checkAllDownloadTasks walks its
     * values to find the next queued task.
     */
    private static HashMap<String, DownloadService> instanceMap = new HashMap<>();

    private static HashMap<Long, Integer> msgIdTaskIdMap = new HashMap<>();

    private static final long MAX_GIF_SIZE = 10 * 1024 * 1024L;

    private static boolean isHandlingUploadTask = false;

    /**
     * Every success and failure path of a GIF task sets this back to 0; while it stays at 1,
     * checkDownloadTask posts nothing for any account.
     */
    private static AtomicInteger isDownloading = new AtomicInteger(0); // 1為ture, 0為false

    private HandlerThread mHandlerThread;

    /**
     * Static, so each constructor replaces it, and every instance posts to the handler of the most
     * recently created instance.
     */
    private static Handler mBackgroundHandler;

    /**
     * A key stays here from queueing until its task ends, so it marks both queued and running
     * files; it is removed from callback code outside the instance lock.
     */
    private List<String> downloadFileList = Collections.synchronizedList(new ArrayList<String>()); // 下載中的檔案的檔名

    /**
     * FIFO of tasks not yet handed to the download queue, guarded by this instance's lock.
     */
    private ArrayList<Runnable> downloadRunnables = new ArrayList<>();

    private HashMap<Long, Runnable> msgIdRunnableMap = new HashMap<>();

    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private static int avoidLock = 0;

    /**
     * Set again by every constructor.
     */
    static VideoDownloader videoDownloader;

    static FileDownloader fileDownloader;

    /**
     * Callbacks for GIF tasks; both receive the message's local database id.
     */
    public interface DownloadServiceListener {
        void onDownloaded(long messageId); // 下載入 data 庫順利了

        /**
         * Called when the file request fails, or when storing throws while the file key is still
         * listed.
         */
        void onDownloadFailed(long messageId, String errorMessage);
    }

    /**
     * Holds a queued task's arguments; run passes the id and type on, and downloadFile reloads the
     * message from the database instead of using the stored object.
     */
    private class DownloadRunnable implements Runnable {

        long messageId;

        String account;

        int downloadType;

        Object message;

        String fileKey;

        DownloadServiceListener listener;

        public DownloadRunnable(long messageId, String account, int downloadType, Object message, String fileKey, DownloadServiceListener listener) {
            this.messageId = messageId;
            this.account = account;
            this.downloadType = downloadType;
            this.message = message;
            this.fileKey = fileKey;
            this.listener = listener;
        }

        public long getMessageId() {
            return messageId;
        }

        public void setMessageId(long messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {
            // Runs on Tools.downloadQueue, not on the background handler thread.
            downloadFile(messageId, account, downloadType, fileKey, listener);
        }
    }

    /**
     * Not synchronized; the first call for an account creates its instance, and a null entry is
     * replaced the same way.
     */
    public static DownloadService getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            DownloadService instanceAccount = new DownloadService(account);
            instanceMap.put(account, instanceAccount);
        }
        return instanceMap.get(account);
    }

    private DownloadService(String account) {
        this.account = account;
        // getInstance is called through the static field, so Java binds it by the field's type and
        // it works while the field is still null.
        videoDownloader = videoDownloader.getInstance();
        fileDownloader = fileDownloader.getInstance();
        // Each instance starts its own HandlerThread named messageQueueThread.
        startHandlerThread();
    }

    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("messageQueueThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    public List<String> getDownloadFileList() {
        return downloadFileList;
    }

    public void setDownloadFileList(List<String> downloadFileList) {
        this.downloadFileList = downloadFileList;
    }

    /**
     * 把要下載的任務放入佇列, 同一個 fileKey 只會加入一次
     */
    public synchronized void addDownloadTask(long messageId, String account, int downloadType, Object message, String fileKey, DownloadServiceListener listener) {
        // fileKey is the duplicate check, and a key already present is ignored without any
        // callback. The key is removed when the GIF is stored, when the request fails, when the
        // returned path is empty, when storing throws, or when the message is not found or has
        // another type. After that, the same file can be queued again.
        if (!downloadFileList.contains(fileKey)) {
            // The key is listed before queueing, so a second call with the same key is dropped
            // while the first is queued or running.
            downloadFileList.add(fileKey);
            DownloadRunnable downloadRunnable = new DownloadRunnable(messageId, account, downloadType, message, fileKey, listener);
            downloadRunnables.add(downloadRunnable);
            // Starts the task at once if no GIF task is running in any account.
            checkDownloadTask();
        }
    }

    /**
     * Runs at most one GIF task at a time, gated by isDownloading, which is static and so shared
     * by every account's instance. The flag is set before posting, so a second call before the
     * handler runs posts nothing. The GIF cases (6, 7) in handleFileExist and the GIF failure
     * paths reset the flag and start the next queued task of any account.
     */
    private synchronized void checkDownloadTask() {
        // An empty queue leaves the flag untouched at 0, so another account can still start.
        if (downloadRunnables.size() == 0) return;
        // compareAndSet changes 0 to 1 atomically, so among concurrent callers, even of different
        // accounts, only one posts.
        if (isDownloading.compareAndSet(0, 1)) {
            mBackgroundHandler.post(() -> {
                Runnable runnable;
                // The lambda runs later on the handler thread, outside the synchronized method, so
                // it takes the same instance lock that addDownloadTask holds.
                synchronized (DownloadService.this) {
                    // Takes the oldest task; the queue was non-empty when the flag was set, and
                    // addDownloadTask only adds to it.
                    runnable = downloadRunnables.remove(0);
                }
                Tools.downloadQueue.postRunnable(runnable);
            });
        }
    }

    /**
     * Example: account A's GIF finishes and A's queue is empty while B has one task; A's check
     * returns early, B's wins the compareAndSet and posts. The first instance in map order with a
     * queued task gets the slot.
     */
    private static void checkAllDownloadTasks() {
        // Iterates over a copy, so getInstance adding an account during the loop does not disturb
        // it.
        for (DownloadService service : new ArrayList<>(instanceMap.values())) {
            service.checkDownloadTask();
        }
    }

    /**
     * 只處理 GIF 下載: 6 聊天室GIF, 7 群組GIF
     */
    private void downloadFile(long messageId, String account, int downloadType, String fileKey, DownloadService.DownloadServiceListener listener) {
        // Only types 6 and 7 are handled; any other type does nothing.
        switch (downloadType) {
            case 6:
                // An id of 0 is not looked up.
                if (messageId != 0)
                    downloadGifFileTask(fileKey, SecureCommDBManager.getInstance(account).getMessageById(messageId), account, downloadType, listener);
                break;
            case 7:
                if (messageId != 0)
                    downloadGifFileTask(fileKey, SecureCommDBManager.getInstance(account).getGroupMessageById(messageId), account, downloadType, listener);
                break;
        }
    }

    private void downloadGifFileTask(String fileKey, final Object baseMessage, String account, int downloadType, DownloadServiceListener listener) {
        // Null when the lookup found no message or its type is not 2, 6 or 8.
        MsgContentBean bean = getMsgContentBean(baseMessage);
        // Releases the key and the flag so other tasks can start; no listener callback is made on
        // this path.
        if (bean == null) {
            downloadFileList.remove(fileKey);
            isDownloading.set(0);
            checkAllDownloadTasks();
            return;
        }
        // The zip password comes from the message content; no progress listener is passed.
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                // The response's string form is taken as a local path; an empty path is handled in
                // downloadFileTaskHandleSuccess.
                String filePath = response.toString();
                Log.d(TAG, "downloadGifFileTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                downloadFileTaskHandleSuccess(fileKey, filePath, bean, baseMessage, account, downloadType, listener);
            }

            @Override
            public void onRequestFail(String result) {
                Log.d(TAG, "downloadGifFileTask fail: " + result);
                downloadFileList.remove(fileKey);
                isDownloading.set(0);
                // Any message that is not a ChatMessage is cast to GroupChatMessage to read its
                // id.
                listener.onDownloadFailed(baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getId() : ((GroupChatMessage) baseMessage).getId(), result);
                checkAllDownloadTasks();
            }
        }, null, account, fileKey, bean.getZip_password(), baseMessage);
    }

    /**
     * 把訊息的 msg 內容轉成 MsgContentBean, 只處理類型 2, 6, 8
     */
    private MsgContentBean getMsgContentBean(Object serverClassObj) {
        // A null message yields null.
        if (serverClassObj != null) {
            int msgType = 0;
            String msg = "";
            if (serverClassObj instanceof ChatMessage) {
                msgType = ((ChatMessage) serverClassObj).getMsgType();
                msg = ((ChatMessage) serverClassObj).getMsg();
            } else {
                msgType = ((GroupChatMessage) serverClassObj).getMsgType();
                msg = ((GroupChatMessage) serverClassObj).getMsg();
            }
            // The message's type is passed into the bean unchanged; types outside 2, 6 and 8,
            // including 0, fall through to null.
            switch (msgType) {
                case 2:
                    return new MsgContentBean(msg, 2);
                case 6:
                    return new MsgContentBean(msg, 6);
                case 8:
                    return new MsgContentBean(msg, 8);
            }
        }
        return null;
    }

    /**
     * FileManager takes fileKey before account, the reverse of this method's parameter order.
     */
    private void getFile(FileManager.OnResponseListener onResponseListener, FileManager.OnProgressListener onProgressListener, String account, String fileKey, String zipPassword, Object baseMessage) {
        FileManager.getInstance().getFile(onResponseListener, onProgressListener, fileKey, account, zipPassword, baseMessage);
    }

    /**
     * downloadType = 0 聊天室影片, 1 群組影片, 2 聊天室縮圖, 3 群組縮圖, 4 聊天室檔案, 5 群組檔案, 6 聊天室GIF, 7 群組GIF
     */
    protected boolean downloadFileTaskHandleSuccess(String fileKey, String filePath, MsgContentBean bean, Object message, String account, int downloadType, DownloadServiceListener listener) {
        final int messageType = message instanceof ChatMessage ? ((ChatMessage) message).getMsgType() : ((GroupChatMessage) message).getMsgType();
        // Local database id, used for database updates, DataManager maps and listener callbacks.
        long myId = message instanceof ChatMessage ? ((ChatMessage) message).getId() : ((GroupChatMessage) message).getId();
        try {
            // A non-empty path means the file is on disk; an empty one releases the download
            // without storing anything.
            if (!filePath.isEmpty()) {
                handleFileExist(fileKey, bean, new File(filePath), message, account, downloadType, listener);
            } else {
                // Removing the key lets the same file be queued again.
                downloadFileList.remove(fileKey);
                // Clears the DataManager downloading set only when the message class matches the
                // type; thumbnails (2, 3) and GIFs (6, 7) have no set here.
                switch (downloadType) {
                    case 0:
                        if (message instanceof ChatMessage)
                            DataManager.getInstance().getDownloadingVideoMessage().remove(myId);
                        break;
                    case 2:
                        break;
                    case 1:
                        if (message instanceof GroupChatMessage)
                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(myId);
                        break;
                    case 3:
                        break;
                    case 4:
                        if (message instanceof ChatMessage)
                            DataManager.getInstance().getDownloadingFileMessage().remove(myId);
                        break;
                    case 5:
                        if (message instanceof GroupChatMessage)
                            DataManager.getInstance().getDownloadingGroupFileMessage().remove(myId);
                        break;
                }
            }
        } catch (Exception e) {
            // Read before the key is removed: it is true only if handleFileExist threw before case
            // 6 or 7 removed the key, so a failure is reported at most once and never after
            // onDownloaded. Example: updateMessageById throws in case 6, the key is still listed,
            // so the flag is reset and onDownloadFailed fires.
            boolean gifPending = (downloadType == 6 || downloadType == 7) && downloadFileList.contains(fileKey);
            downloadFileList.remove(fileKey);
            e.printStackTrace();
            if (gifPending) {
                isDownloading.set(0);
                listener.onDownloadFailed(myId, e.toString());
            }
            // For any GIF exception, including one after onDownloaded, the next queued task is
            // started.
            if (downloadType == 6 || downloadType == 7)
                checkAllDownloadTasks();
            // false only when an exception was caught; an empty path still returns true.
            return false;
        }
        return true;
    }

    protected void handleFileExist(String fileKey, MsgContentBean bean, File tempFile, Object message, String account, int downloadType, DownloadServiceListener listener) {
        final int messageType = message instanceof ChatMessage ? ((ChatMessage) message).getMsgType() : ((GroupChatMessage) message).getMsgType();
        long myId = message instanceof ChatMessage ? ((ChatMessage) message).getId() : ((GroupChatMessage) message).getId();
        // globalId is read only in the group branches, cases 1 and 3; chat branches call
        // getGlobalId directly.
        long globalId = message instanceof ChatMessage ? ((ChatMessage) message).getId() : ((GroupChatMessage) message).getGlobalId();
        switch (downloadType) {
            case 0:
                String filePath = tempFile.getAbsolutePath();
                // A frame at time 0 is saved as a JPEG next to the video, and its path becomes the
                // thumbnail.
                bean.setThumb_path(getSaveImagePath(filePath, VideoRecordUtil.getThumbAtTime(filePath, 0L)));
                bean.setVideo_path(filePath);

                // 修改資料庫和畫面資料
                if (message instanceof ChatMessage) {
                    ((ChatMessage) message).setMsg(bean.getOriContent());
                    ((ChatMessage) message).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO completed: " + message.toString());
                    // Content and play status 4 are written to the database, then mirrored in the
                    // shared play status map.
                    SecureCommDBManager.getInstance(account).updateMessageById(myId, bean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(myId, 4);
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(myId, 4);
                    videoDownloader.getDownloadMessageData().postValue(message);
                    // Clears the video downloader's busy flag.
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingVideoMessage().remove(myId);

                    // The chat room's account name forms part of the refresh topic.
                    String chatRoomName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) message).getChatRoomId()).getAccountName();
                    // Topic is RefreshMessageContent + "/contact/" + room account name + "/" +
                    // global id, with an empty payload.
                    MqttClientManager.getInstance(account).addEventQueue(account,
                            MqttMessageUtil.RefreshMessageContent + "/contact/" + chatRoomName + "/" + ((ChatMessage) message).getGlobalId(), "");
                }
                break;
            case 1:
                filePath = tempFile.getAbsolutePath();
                bean.setThumb_path(getSaveImagePath(filePath, VideoRecordUtil.getThumbAtTime(filePath, 0L)));
                bean.setVideo_path(filePath);

                // 修改資料庫和畫面資料
                if (message instanceof GroupChatMessage) {
                    ((GroupChatMessage) message).setMsg(bean.getOriContent());
                    ((GroupChatMessage) message).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO completed: " + message.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(myId, bean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(myId, 4);
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(myId, 4);
                    videoDownloader.getGroupDownloadMessageData().postValue(message);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(myId);

                    // Group topics use the group id in place of the room account name.
                    MqttClientManager.getInstance(account).addEventQueue(account,
                            MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) message).getGroupId() + "/" + globalId, "");
                }
                break;
            case 2:
                // The downloaded file is itself the thumbnail; no play status or DataManager set
                // changes.
                bean.setThumb_path(tempFile.getAbsolutePath());
                if (message instanceof ChatMessage) {
                    ((ChatMessage) message).setMsg(bean.getOriContent());
                    ((ChatMessage) message).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO_THUMB completed: " + message.toString());
                    SecureCommDBManager.getInstance(account).updateMessageById(myId, bean.getOriContent());
                    // The in-memory status is set to 4 unconditionally, while the database goes
                    // through updateMessageStatusIfNewer.
                    SecureCommDBManager.getInstance(account).updateMessageStatusIfNewer(myId, 4);

                    String chatRoomName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) message).getChatRoomId()).getAccountName();
                    MqttClientManager.getInstance(account).addEventQueue(account,
                            MqttMessageUtil.RefreshMessageContent + "/contact/" + chatRoomName + "/" + ((ChatMessage) message).getGlobalId(), "");
                }
                break;
            case 3:
                bean.setThumb_path(tempFile.getAbsolutePath());
                if (message instanceof GroupChatMessage) {
                    ((GroupChatMessage) message).setMsg(bean.getOriContent());
                    ((GroupChatMessage) message).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO_THUMB completed: " + message.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(myId, bean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessageStatusIfNewer(myId, 4);

                    MqttClientManager.getInstance(account).addEventQueue(account,
                            MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) message).getGroupId() + "/" + globalId, "");
                }
                break;
            case 4:
                // File downloads store the path as file_path and mirror play status in the file
                // map rather than the video map.
                bean.setFile_path(tempFile.getAbsolutePath());
                if (message instanceof ChatMessage) {
                    ((ChatMessage) message).setMsg(bean.getOriContent());
                    ((ChatMessage) message).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_FILE completed: " + message.toString());
                    SecureCommDBManager.getInstance(account).updateMessageById(myId, bean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(myId, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(myId, 4);
                    fileDownloader.getDownloadMessageData().postValue(message);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingFileMessage().remove(myId);
                }
                break;
            case 5:
                bean.setFile_path(tempFile.getAbsolutePath());
                if (message instanceof GroupChatMessage) {
                    ((GroupChatMessage) message).setMsg(bean.getOriContent());
                    ((GroupChatMessage) message).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_FILE completed: " + message.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(myId, bean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(myId, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(myId, 4);
                    fileDownloader.getGroupDownloadMessageData().postValue(message);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingGroupFileMessage().remove(myId);
                }
                break;
            case 6:
                // Cases 6 and 7 have no instanceof guard; the message class follows from the
                // download type.
                bean.setGif_path(tempFile.getAbsolutePath());
                Log.d(TAG, "DOWNLOAD_TYPE_CHAT_GIF_FILE completed: " + bean.getOriContent());
                // Only the content with the new gif path is stored; GIF cases change no play
                // status.
                SecureCommDBManager.getInstance(account).updateMessageById(myId, bean.getOriContent());
                // The flag must be cleared before checkAllDownloadTasks runs, otherwise that call
                // would not start the next queued task.
                isDownloading.set(0);
                // Removed before the listener runs, so a listener that queues the same key again
                // is accepted.
                downloadFileList.remove(fileKey); // 確認下成功了移除
                listener.onDownloaded(myId);
                String chatRoomName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) message).getChatRoomId()).getAccountName();
                MqttClientManager.getInstance(account).addEventQueue(account,
                        MqttMessageUtil.RefreshMessageContent + "/contact/" + chatRoomName + "/" + ((ChatMessage) message).getGlobalId(), "");
                // Runs last, after the flag is reset and the key removed, so the next task of any
                // account can start.
                checkAllDownloadTasks();
                break;
            case 7:
                bean.setGif_path(tempFile.getAbsolutePath());
                Log.d(TAG, "DOWNLOAD_TYPE_GROUP_GIF_FILE completed: " + bean.getOriContent());
                SecureCommDBManager.getInstance(account).updateGroupMessageById(myId, bean.getOriContent());
                // Same order as case 6: store, reset the flag, remove the key, notify, then start
                // the next task.
                isDownloading.set(0);
                downloadFileList.remove(fileKey); // 確認下成功了移除
                listener.onDownloaded(myId);
                MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) message).getGroupId() + "/" + ((GroupChatMessage) message).getGlobalId(), "");
                checkAllDownloadTasks();
                break;
        }
    }

    private static String getSaveImagePath(String tempFileAbsolutePath, Bitmap bitmap) {
        File tempFile = new File(tempFileAbsolutePath);
        // Example: /x/abc.mp4 gives /x/thumbabc.jpg in the same folder.
        String finalFileName = "thumb" + FilenameUtils.removeExtension(tempFile.getName()) + ".jpg";
        // Get path +  file name
        File file = new File(tempFile.getParent(), finalFileName);
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            // The error is only printed; the path is still returned even if nothing was written.
            e.printStackTrace();
        }

        return file.toString();
    }
}
