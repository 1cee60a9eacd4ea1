/*
 * Schedules media downloads for one-to-one and group chat messages, with one instance per account
 * and a started-download count shared by all instances. A caller subscribes to the Observable from
 * downloadFileTask. The request's fileKey is recorded in downloadFileList, its DownloadRunnable is
 * queued, and checkDownloadQueue posts queued runnables to Tools.downloadQueue while the shared
 * count is below ten. Each runnable loads the message from the database, reads its content bean
 * and asks FileManager for the file. On success handleFileExist writes the local path into the
 * content, updates the database and queues a refresh event. Endings reported to the listener
 * release the slot, forget the key, emit a JSON result and check the queue again.
 */
package com.cymevia.securecomm.service;

import android.graphics.Bitmap;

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

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is private. The pending queue, key
 * list and protectCount belong to one account's instance, while the in-flight count and the two
 * downloader references are static and shared.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Status values passed to onDownloadEnd and copied into the result's "status" field.
     * EXTRACT_ZIP_FAIL is used when FileManager reports exactly that string as its error, SUCCESS
     * comes from handleFileExist, and FAILED covers the other endings.
     */
    public static int EXTRACT_ZIP_FAIL = -1;
    public static int SUCCESS = 1;
    public static int FAILED = 0;

    /**
     * Keyed by account string; getInstance fills it lazily and returns the stored instance for the
     * same key afterwards.
     */
    private static HashMap<String, DownloadManager> instanceMap = new HashMap<>();
    private static boolean isHandlingUploadTask = false;
    /**
     * Reassigned by every constructor to the VideoDownloader and FileDownloader singletons.
     * handleFileExist posts finished video and file messages through them.
     */
    static VideoDownloader videoDownloader;
    static FileDownloader fileDownloader;

    /**
     * Static, so the limit applies to all account instances together. It counts runnables posted
     * to Tools.downloadQueue whose listener has not ended yet, and it is also the monitor for each
     * check-and-change of that count.
     */
    static AtomicInteger isDownloadingCount = new AtomicInteger(0);
    /**
     * Used three ways: as the cap on the shared in-flight count, as the cap on this instance's
     * pending queue, and as the idle-call threshold for protectCount.
     */
    private static final long MAX_DOWNLOAD_COUNT = 10;
    /**
     * Counts consecutive checkDownloadQueue calls that start nothing; see the else branch there.
     */
    private int protectCount = 0;
    /**
     * Keys of requests that are queued or running, used to drop duplicate requests. Entries are
     * removed when the listener ends, and resetDownloadStatus or setDownloadFileList replace the
     * whole list.
     */
    List<String> downloadFileList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * FIFO of runnables waiting for a free slot; downloadFileTask and checkDownloadQueue touch it
     * only while holding its monitor.
     */
    private Queue<Runnable> downloadFileQueue = new LinkedList<Runnable>();

    /**
     * Only the shared downloader references are set here; per-account state comes from the field
     * initialisers.
     */
    private DownloadManager() {
        videoDownloader = VideoDownloader.getInstance();
        fileDownloader = FileDownloader.getInstance();
    }

    /**
     * A missing key, or a key mapped to null, gets a new instance that later calls reuse. For
     * example, two calls with the same account return the same object. A call with another account
     * returns a separate object with its own queue, but it shares the same in-flight count.
     */
    public static DownloadManager getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            DownloadManager instance = new DownloadManager();
            instanceMap.put(account, instance);
        }
        return instanceMap.get(account);
    }

    /**
     * Returns the live list, not a copy, so callers see keys being added and removed. After
     * resetDownloadStatus the returned reference is no longer the one in use.
     */
    public List<String> getDownloadFileList() {
        return downloadFileList;
    }

    /**
     * Replaces the list used for duplicate checks. Downloads already started remove their key from
     * whatever list is current when their listener ends.
     */
    public void setDownloadFileList(List<String> downloadFileList) {
        this.downloadFileList = downloadFileList;
    }

    /**
     * Returns a cold Observable: nothing is queued until subscription, and each subscription
     * builds its own listener and runnable. A subscriber receives one JSON result followed by
     * completion, or an error, or a bare completion when the key is a duplicate or the queue is
     * full. downloadType selects the media kind handled by downloadFile, and messageId is the
     * local database id.
     */
    public Observable<JSONObject> downloadFileTask(long messageId, String account, int downloadType, String fileKey) {
        return Observable.create(emitter -> {
            // The first call to onDownloadEnd or onDownloadFailed wins and any later call returns
            // at once, so the count is decremented and the key removed once per request. This
            // matters because downloadFileTaskHandleSuccess can report FAILED after
            // handleFileExist has already reported SUCCESS, if a later step throws.
            final AtomicBoolean ended = new AtomicBoolean(false);
            DownloadServiceListener downloadServiceListener = new DownloadServiceListener() {
                @Override
                public void onDownloadEnd(int status, long messageId, String fileKey) {
                    if (!ended.compareAndSet(false, true)) {
                        return;
                    }
                    try {
                        // Held under the same monitor as the check-and-increment in
                        // checkDownloadQueue, so a release cannot slip between that method's test
                        // and its increment.
                        synchronized (isDownloadingCount) {
                            isDownloadingCount.decrementAndGet();
                        }
                        // The key is removed before emitting, so a subscriber that asks for the
                        // same file again from onNext is queued rather than dropped as a
                        // duplicate.
                        downloadFileList.remove(fileKey);

                        // Result shape on success, e.g. {"status":1,"messageId":57,"fileKey":"k"}.
                        // FAILED endings carry messageId -1, while EXTRACT_ZIP_FAIL endings carry
                        // the real id.
                        JSONObject result = new JSONObject();
                        result.put("status", status);
                        result.put("messageId", messageId);
                        result.put("fileKey", fileKey);

                        emitter.onNext(result);
                        emitter.onComplete();

                        // Runs after the slot was released, so the next queued runnable, if any,
                        // can start now.
                        checkDownloadQueue();
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);

                        checkDownloadQueue();
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    if (!ended.compareAndSet(false, true)) {
                        return;
                    }
                    synchronized (isDownloadingCount) {
                        isDownloadingCount.decrementAndGet();
                    }
                    downloadFileList.remove(fileKey);

                    emitter.onError(e);

                    checkDownloadQueue();
                }
            };

            Log.i(TAG, "downloadFileTask, fileKey: " + fileKey + ", downloadType: " + downloadType);
            // Built before the duplicate check, so a rejected request still creates a runnable,
            // which is then simply dropped.
            DownloadRunnable downloadRunnable = new DownloadRunnable(messageId, account, downloadType, fileKey, downloadServiceListener);
            // Held across contains, add and checkDownloadQueue, so two subscriptions on this
            // instance with the same key cannot both pass the duplicate check.
            synchronized (downloadFileQueue) {
                // A key already queued or running is logged and the Observable completes without
                // a result. A queue already holding MAX_DOWNLOAD_COUNT runnables is handled the
                // same way, and no runnable is queued for that request.
                if (!downloadFileList.contains(fileKey) && downloadFileQueue.size() < MAX_DOWNLOAD_COUNT) {
                    downloadFileList.add(fileKey);
                    downloadFileQueue.add(downloadRunnable);
                    // Re-enters the queue monitor, which the owning thread may do, and starts the
                    // oldest queued runnable if a slot is free; that need not be the one just
                    // added.
                    checkDownloadQueue();
                } else {
                    Log.i(TAG, "downloadFileTask, contains fileKey: " + fileKey);
                    // No slot was taken and nothing was queued, so there is nothing to release and
                    // no queue check is needed.
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Starts at most one queued runnable per call. When the queue is non-empty and the shared
     * count is below ten, it increments the count, polls the head and posts it to
     * Tools.downloadQueue. It is called after each enqueue and after each ending. For example,
     * with ten running and three queued, the next ending drops the count to nine and this call
     * brings it back to ten with the oldest queued runnable. Lock order is the queue monitor
     * first, then the count monitor.
     */
    final void checkDownloadQueue() {
        synchronized (downloadFileQueue) {
            Log.i(TAG, "checkDownloadQueue()-1, isDownloadingCount: " + isDownloadingCount.get());
            //The current download queue has content and a thread is available
            if (downloadFileQueue.size() > 0 && isDownloadingCount.get() < MAX_DOWNLOAD_COUNT) {
                Log.i(TAG, "checkDownloadQueue()-2, isDownloadingCount: " + isDownloadingCount.get());
                // Another account's instance holds a different queue monitor and can start a
                // download between the outer read and here. The count is therefore tested again
                // under its own monitor before it is raised.
                synchronized (isDownloadingCount) {
                    if (isDownloadingCount.get() < MAX_DOWNLOAD_COUNT) {
                        isDownloadingCount.incrementAndGet();
                        // A start shows the scheduler is making progress, so the idle-call streak
                        // restarts.
                        protectCount = 0;
                        Runnable queue = downloadFileQueue.poll();
                        // The runnable is handed to Tools.downloadQueue instead of running on the
                        // calling thread.
                        Tools.downloadQueue.postRunnable(queue);
                    }
                }
            } else {
                // Every call that starts nothing adds one, including the call after the last download
                // ends with an empty queue. Starting a download or resetDownloadStatus sets it back
                // to 0. On the eleventh such call in a row (protectCount 11 > 10), all download
                // state is reset.
                protectCount++;
                // resetDownloadStatus runs here while the queue monitor is held, so its clear of
                // the queue cannot interleave with an enqueue in downloadFileTask.
                if (protectCount > MAX_DOWNLOAD_COUNT) {
                    resetDownloadStatus();
                }
            }
        }
    }

    /**
     * Callback for the ending of one download. Inside downloadFileTask only the first call of
     * either method has any effect.
     */
    public interface DownloadServiceListener {
        void onDownloadEnd(int status, long messageId, String fileKey);
        void onDownloadFailed(Exception e);
    }

    /**
     * Dispatches by downloadType. Types 2, 6, 8 and 10 load a one-to-one message with
     * getMessageById, and types 3, 7, 9 and 11 load a group message with getGroupMessageById. Each
     * pair picks the video-thumb, GIF, image-thumb or image task. A messageId of 0 ends at once as
     * FAILED with messageId -1, and a null message from the lookup ends as FAILED in the task
     * through getMsgContentBean.
     */
    private void downloadFile(long messageId, String account, int downloadType, String fileKey, DownloadServiceListener listener) {
        if (messageId == 0L) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            return;
        }
        switch (downloadType) {
            case 2: // chat video thumb
                // A messageId of 0 has already ended as FAILED before the switch.
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getMessageById(messageId);
                    downloadVideoThumbTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 3: // group video thumb
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getGroupMessageById(messageId);
                    downloadVideoThumbTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 8: // chat image thumb
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getMessageById(messageId);
                    downloadImageThumbTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 9: // group image thumb
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getGroupMessageById(messageId);
                    downloadImageThumbTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 10: // chat image
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getMessageById(messageId);
                    downloadImageTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 11: // group image
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getGroupMessageById(messageId);
                    downloadImageTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 6: // chat gif
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getMessageById(messageId);
                    downloadGifFileTask(fileKey, message, account, downloadType, listener);
                }
                break;
            case 7: // group gif
                if (messageId != 0L) {
                    Object message = SecureCommDBManager.getInstance(account).getGroupMessageById(messageId);
                    downloadGifFileTask(fileKey, message, account, downloadType, listener);
                }
                break;
            // Every type not listed above ends here as FAILED with messageId -1.
            default:
                listener.onDownloadEnd(FAILED, -1, fileKey);
                break;
        }
    }

    /**
     * Reads the message's content bean, then requests the file for fileKey with the bean's zip
     * password and no progress listener. The returned data goes on to
     * downloadFileTaskHandleSuccess. A failure string of exactly "EXTRACT_ZIP_FAIL" ends with that
     * status and the message's own id; any other string ends as FAILED with -1. The image-thumb,
     * image and video-thumb tasks below follow the same steps and differ only in their log text.
     */
    private void downloadGifFileTask(final String fileKey, final Object baseMessage, String account, final int downloadType, final DownloadServiceListener listener) {
        // get content
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);
        // Null when the message was not found or its msgType is not 2, 6 or 8.
        if (msgContentBean == null) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            return;
        }
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // The success data is treated as a local path string; an empty string is handled
                // as a failure by downloadFileTaskHandleSuccess.
                String filePath = data.toString();
                Log.d(TAG, "downloadGifFileTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                // update DB and message list control data
                downloadFileTaskHandleSuccess(fileKey, filePath, msgContentBean, baseMessage, account, downloadType, listener);
            }

            @Override
            public void onRequestFail(String error) {
                Log.d(TAG, "downloadGifFileTask fail: " + error);
                if ("EXTRACT_ZIP_FAIL".equals(error)) {
                    // The id lets the subscriber tell which message's archive could not be
                    // extracted, unlike the -1 sent for FAILED.
                    long messageId = 0;
                    if (baseMessage instanceof ChatMessage)
                        messageId = ((ChatMessage) baseMessage).getId();
                    else
                        messageId = ((GroupChatMessage) baseMessage).getId();
                    listener.onDownloadEnd(EXTRACT_ZIP_FAIL, messageId, fileKey);
                } else {
                    listener.onDownloadEnd(FAILED, -1, fileKey);
                }
            }
        }, null, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Same flow as downloadGifFileTask, used for types 8 and 9; handleFileExist later stores the
     * path as the thumb path.
     */
    private void downloadImageThumbTask(final String fileKey, final Object baseMessage, String account, final int downloadType, final DownloadServiceListener listener) {
        // get content
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);
        if (msgContentBean == null) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            return;
        }
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                String filePath = data.toString();
                Log.d(TAG, "downloadImageThumbTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                // update DB and message list control data
                downloadFileTaskHandleSuccess(fileKey, filePath, msgContentBean, baseMessage, account, downloadType, listener);
            }

            @Override
            public void onRequestFail(String error) {
                Log.d(TAG, "downloadImageThumbTask fail: " + error);
                if ("EXTRACT_ZIP_FAIL".equals(error)) {
                    long messageId = 0;
                    if (baseMessage instanceof ChatMessage)
                        messageId = ((ChatMessage) baseMessage).getId();
                    else
                        messageId = ((GroupChatMessage) baseMessage).getId();
                    listener.onDownloadEnd(EXTRACT_ZIP_FAIL, messageId, fileKey);
                } else {
                    listener.onDownloadEnd(FAILED, -1, fileKey);
                }
            }
        }, null, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Same flow, used for types 10 and 11; handleFileExist stores the path as the image path.
     */
    private void downloadImageTask(final String fileKey, final Object baseMessage, String account, final int downloadType, final DownloadServiceListener listener) {
        // get content
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);
        if (msgContentBean == null) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            return;
        }
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                String filePath = data.toString();
                Log.d(TAG, "downloadImageTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                // update DB and message list control data
                downloadFileTaskHandleSuccess(fileKey, filePath, msgContentBean, baseMessage, account, downloadType, listener);
            }

            @Override
            public void onRequestFail(String error) {
                Log.d(TAG, "downloadImageTask fail: " + error);
                if ("EXTRACT_ZIP_FAIL".equals(error)) {
                    long messageId = 0;
                    if (baseMessage instanceof ChatMessage)
                        messageId = ((ChatMessage) baseMessage).getId();
                    else
                        messageId = ((GroupChatMessage) baseMessage).getId();
                    listener.onDownloadEnd(EXTRACT_ZIP_FAIL, messageId, fileKey);
                } else {
                    listener.onDownloadEnd(FAILED, -1, fileKey);
                }
            }
        }, null, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Same flow, used for types 2 and 3; handleFileExist stores the path as the thumb path.
     */
    private void downloadVideoThumbTask(final String fileKey, final Object baseMessage, String account, final int downloadType, final DownloadServiceListener listener) {
        // get content
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);
        if (msgContentBean == null) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            return;
        }
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                String filePath = data.toString();
                Log.d(TAG, "downloadVideoThumbTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                // update DB and message list control data
                downloadFileTaskHandleSuccess(fileKey, filePath, msgContentBean, baseMessage, account, downloadType, listener);
            }

            @Override
            public void onRequestFail(String error) {
                Log.d(TAG, "downloadVideoThumbTask fail: " + error);
                if ("EXTRACT_ZIP_FAIL".equals(error)) {
                    long messageId = 0;
                    if (baseMessage instanceof ChatMessage)
                        messageId = ((ChatMessage) baseMessage).getId();
                    else
                        messageId = ((GroupChatMessage) baseMessage).getId();
                    listener.onDownloadEnd(EXTRACT_ZIP_FAIL, messageId, fileKey);
                } else {
                    listener.onDownloadEnd(FAILED, -1, fileKey);
                }
            }
        }, null, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Builds a content bean from the stored message text only when msgType is 2, 6 or 8, passing
     * the type along. Other types and a null message give null, which the callers treat as FAILED.
     * Anything that is not a ChatMessage is read as a GroupChatMessage.
     */
    private MsgContentBean getMsgContentBean(Object baseMessage) {
        if(baseMessage != null) {
            int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();
            String msgStr = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsg() : ((GroupChatMessage) baseMessage).getMsg();
            if(msgType == 2) {
                return new MsgContentBean(msgStr, 2);
            } else if(msgType == 6) {
                return new MsgContentBean(msgStr, 6);
            } else if(msgType == 8) {
                return new MsgContentBean(msgStr, 8);
            }
        }
        return null;
    }

    /**
     * Thin wrapper; FileManager.getFile takes fileKey before account, the reverse of this method's
     * parameter order.
     */
    private void getFile(FileManager.OnResponseListener onResponseListener, FileManager.OnProgressListener progressListener, String account, String fileKey, String zipPassword, Object baseMessage) {
        FileManager.getInstance().getFile(onResponseListener, progressListener, fileKey, account, zipPassword, baseMessage);
    }

    /**
     * A non-empty path is handed to handleFileExist, which sends the ending, and the method
     * returns true. An empty path ends as FAILED; for types 0, 1, 4 and 5 it also drops the
     * message id from the matching DataManager in-progress map. A null path throws at isEmpty and
     * takes the exception route. Any exception sends FAILED and returns false, even one thrown by
     * handleFileExist after it reported SUCCESS; the ended flag in downloadFileTask makes that
     * second ending a no-op.
     */
    protected boolean downloadFileTaskHandleSuccess(String fileKey, String filePath, MsgContentBean msgBody, Object baseMessage, String account, int downloadType, DownloadServiceListener listener) {
        int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();

        long messageIdLong = 0;
        if (baseMessage instanceof ChatMessage) {
            messageIdLong = ((ChatMessage) baseMessage).getId();
        } else {
            messageIdLong = ((GroupChatMessage) baseMessage).getId();
        }
        try {
            if (!filePath.isEmpty()) {
                File file = new File(filePath);
                handleFileExist(fileKey, msgBody, file, baseMessage, account, downloadType, listener);
                return true;
            } else {
                listener.onDownloadEnd(FAILED, -1, fileKey);
                // Each removal also checks the message's class, so a one-to-one id is never
                // removed from a group map or the reverse.
                switch (downloadType) {
                    case 0: // chat video
                        if (baseMessage instanceof ChatMessage) {
                            DataManager.getInstance().getDownloadingVideoMessage().remove(messageIdLong);
                        }
                        break;
                    case 1: // group video
                        if (baseMessage instanceof GroupChatMessage) {
                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(messageIdLong);
                        }
                        break;
                    case 4: // chat file
                        if (baseMessage instanceof ChatMessage) {
                            DataManager.getInstance().getDownloadingFileMessage().remove(messageIdLong);
                        }
                        break;
                    case 5: // group file
                        if (baseMessage instanceof GroupChatMessage) {
                            DataManager.getInstance().getDownloadingGroupFileMessage().remove(messageIdLong);
                        }
                        break;
                }
                return true;
            }
        } catch (Exception e) {
            listener.onDownloadEnd(FAILED, -1, fileKey);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the file's absolute path into the msgContentBean field that matches downloadType. It
     * stores the bean's getOriContent as the message text in the one-to-one or group table,
     * reports SUCCESS and queues a RefreshMessageContent event. Full videos (0, 1) and files (4,
     * 5) also set play status 4 in the table and in DataManager, post the message through the
     * shared downloader and clear their in-progress entries; the file cases queue no event. Each
     * case acts only when the message's class matches the side its type belongs to.
     */
    protected void handleFileExist(String fileKey, MsgContentBean msgContentBean, File file, Object baseMessage, String account, int downloadType, DownloadServiceListener listener) {
        int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();

        long messageIdLong = 0;
        long msgGlobalId = 0;
        if (baseMessage instanceof ChatMessage) {
            messageIdLong = ((ChatMessage) baseMessage).getId();
            msgGlobalId = ((ChatMessage) baseMessage).getId();
        } else {
            messageIdLong = ((GroupChatMessage) baseMessage).getId();
            msgGlobalId = ((GroupChatMessage) baseMessage).getGlobalId();
        }

        switch (downloadType) {
            // Full one-to-one video: a frame at time 0 becomes a JPEG thumbnail beside the video,
            // and both paths go into the content before it is saved.
            case 0: {
                String userVideoPath = file.getAbsolutePath();
                Bitmap bitmap = VideoRecordUtil.getThumbAtTime(userVideoPath, 0);
                msgContentBean.setThumb_path(getSaveImagePath(userVideoPath, bitmap));
                msgContentBean.setVideo_path(userVideoPath);
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO completed: " + baseMessage.toString());
                    // update video message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(messageIdLong, 4);
                    // The shared map is keyed by the local message id and mirrors the play status
                    // just written to the table.
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(messageIdLong, 4);
                    // post the updated message to observers
                    videoDownloader.getDownloadMessageData().postValue(baseMessage);
                    // The downloader's busy flag and the in-progress entry are cleared before the
                    // ending is reported.
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingVideoMessage().remove(messageIdLong);
                    // The chat room's account name becomes the topic segment; for example, room
                    // name r and global id 42 give RefreshMessageContent + "/contact/r/42".
                    String roomId = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    // Reported before the event is queued, so a throw from addEventQueue reaches
                    // the listener only as a second ending, which is ignored.
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + roomId + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            }
            // Group counterpart of case 0; the event path uses the group id, as
            // RefreshMessageContent + "/group/" + groupId + "/" + globalId.
            case 1: {
                String userVideoPath = file.getAbsolutePath();
                Bitmap bitmap = VideoRecordUtil.getThumbAtTime(userVideoPath, 0);
                msgContentBean.setThumb_path(getSaveImagePath(userVideoPath, bitmap));
                msgContentBean.setVideo_path(userVideoPath);
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO completed: " + baseMessage.toString());
                    // update video message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(messageIdLong, 4);
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(messageIdLong, 4);
                    // post the updated message to observers
                    videoDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(messageIdLong);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            }
            // One-to-one video thumbnail: the object's status becomes 4, and the table status is
            // raised to 4 through the IfNewer update.
            case 2:
                msgContentBean.setThumb_path(file.getAbsolutePath());
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO_THUMB completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessageStatusIfNewer(messageIdLong, 4);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // Runs after SUCCESS is reported. If the room lookup or the event step throws,
                    // the FAILED that follows from downloadFileTaskHandleSuccess is ignored by the
                    // ended flag.
                    String roomId = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + roomId + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Group counterpart of case 2, with table status 4.
            case 3:
                msgContentBean.setThumb_path(file.getAbsolutePath());
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO_THUMB completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessageStatusIfNewer(messageIdLong, 4);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // One-to-one image thumbnail: the object gets status 4, while the table receives 3
            // through updateMessageStatusIfNewer.
            case 8:
                msgContentBean.setThumb_path(file.getAbsolutePath());
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_IMAGE_THUMB completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessageStatusIfNewer(messageIdLong, 3);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    String roomId = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + roomId + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Group counterpart of case 8, with table status 3.
            case 9:
                msgContentBean.setThumb_path(file.getAbsolutePath());
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_IMAGE_THUMB completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessageStatusIfNewer(messageIdLong, 3);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Full one-to-one image: the path goes to image_path rather than thumb_path, the table
            // status is 3, and the room is looked up before SUCCESS.
            case 10:
                msgContentBean.setImage_path(file.getAbsolutePath());
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_IMAGE completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessageStatusIfNewer(messageIdLong, 3);
                    String roomId = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + roomId + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Group counterpart of case 10, with table status 3.
            case 11:
                msgContentBean.setImage_path(file.getAbsolutePath());
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_IMAGE completed: " + baseMessage.toString());
                    // update message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessageStatusIfNewer(messageIdLong, 3);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // One-to-one file: tracked through play status 4 and fileDownloader like the video
            // cases, but no refresh event is queued.
            case 4:
                msgContentBean.setFile_path(file.getAbsolutePath());
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_FILE completed: " + baseMessage.toString());
                    // update file message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(messageIdLong, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(messageIdLong, 4);
                    // post the updated message to observers
                    fileDownloader.getDownloadMessageData().postValue(baseMessage);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingFileMessage().remove(messageIdLong);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                }
                break;
            // Group counterpart of case 4.
            case 5:
                msgContentBean.setFile_path(file.getAbsolutePath());
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_FILE completed: " + baseMessage.toString());
                    // update file message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(messageIdLong, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(messageIdLong, 4);
                    // post the updated message to observers
                    fileDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingGroupFileMessage().remove(messageIdLong);
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                }
                break;
            // One-to-one GIF: only the gif path in the content and the table text change; the
            // message object and its status fields are left as they are.
            case 6:
                msgContentBean.setGif_path(file.getAbsolutePath());
                if (baseMessage instanceof ChatMessage) {
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_GIF_FILE completed: " + msgContentBean.getOriContent());
                    // update file message in DB
                    SecureCommDBManager.getInstance(account).updateMessageById(messageIdLong, msgContentBean.getOriContent());
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    String roomId = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + roomId + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Group counterpart of case 6.
            case 7:
                msgContentBean.setGif_path(file.getAbsolutePath());
                if (baseMessage instanceof GroupChatMessage) {
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_GIF_FILE completed: " + msgContentBean.getOriContent());
                    // update file message in DB
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(messageIdLong, msgContentBean.getOriContent());
                    listener.onDownloadEnd(SUCCESS, messageIdLong, fileKey);
                    // queue a RefreshMessageContent event
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;
            // Reached for types outside 0 to 11.
            default:
                listener.onDownloadEnd(FAILED, -1, fileKey);
                break;
        }
    }

    /**
     * Saves the frame as a JPEG at quality 85 beside the video, named "thumb" plus the video's
     * base name; for example, /dir/clip.mp4 gives /dir/thumbclip.jpg. A write error is printed and
     * the same path is still returned.
     */
    private static String getSaveImagePath(String videoPath, Bitmap bitmap) {
        File videoFile = new File(videoPath);
        String path = "thumb" + FilenameUtils.removeExtension(videoFile.getName()) + ".jpg";
        File previewFile = new File(videoFile.getParent(), path);
        try (FileOutputStream outStream = new FileOutputStream(previewFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return previewFile.toString();
    }

    /**
     * Clears queued downloads and resets the download counters.
     */
    public void resetDownloadStatus() {
        // Runnables already posted to Tools.downloadQueue are handed to its cleanupQueue as well.
        // The count reset below is on the shared static, so it affects every account's instance.
        Tools.downloadQueue.cleanupQueue();
        // Assigns a new list instead of clearing, so a caller holding the old list from
        // getDownloadFileList keeps its old contents.
        downloadFileList = Collections.synchronizedList(new ArrayList<String>());
        downloadFileQueue.clear();
        synchronized (isDownloadingCount) {
            isDownloadingCount.set(0);
        }
        protectCount = 0;
    }

    /**
     * Carries one request's arguments from downloadFileTask until Tools.downloadQueue runs it. run
     * calls downloadFile, and any exception escaping it is printed and logged.
     */
    private class DownloadRunnable implements Runnable {
        long messageId;
        String account;
        int downloadType;
        String fileKey;
        DownloadManager.DownloadServiceListener listener;
        Object message;

        DownloadRunnable(long messageId, String account, int downloadType, String fileKey, DownloadManager.DownloadServiceListener listener) {
            this.messageId = messageId;
            this.account = account;
            this.downloadType = downloadType;
            this.fileKey = fileKey;
            this.listener = listener;
        }

        public long getMessageId() {
            return messageId;
        }

        public void setMessageId(long messageId) {
            this.messageId = messageId;
        }

        public String getFileKey() {
            return fileKey;
        }

        public void setFileKey(String fileKey) {
            this.fileKey = fileKey;
        }

        @Override
        public void run() {
            try {
                downloadFile(messageId, account, downloadType, fileKey, listener);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "DownloadService->DownloadRunnable, error: " + e.toString());
            }
        }
    }

}
