/*
 * Runs background downloads of chat and group-chat attachments (videos, video thumbnails and
 * files) and writes the results back to the local message database. onHandleWork loads the message
 * named in the intent and hands it to one of three task methods, which build progress and response
 * listeners and pass them to FileManager through getFile. A successful download goes to
 * downloadFileTaskHandleSuccess and handleFileExist, and a failed one to handleDownloadFailStatus.
 * Along the way the message's play_status or status is updated in the database, in DataManager's
 * shared maps and sets, and in the LiveData held by the VideoDownloader and FileDownloader
 * singletons, and an MQTT refresh event is queued.
 */
package com.cymevia.securecomm.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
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
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Queued work is processed one intent at a time by JobIntentService, so the downloader fields
 * below are set for each job and read later by the listeners built in the task methods.
 */
public class ChatDownloadJobService extends JobIntentService {

    /**
     * Logging tag used by every log line in this class; it does not match the class name.
     */
    private final static String TAG = "FileDownloadJobService";
    /**
     * JobIntentService requires every enqueue for this class to use the same job id.
     */
    private static final int JOB_ID = 103;
    int downloadSafeBoxFileTaskRetryCount = 0;
    int downloadFileTaskRetryCount = 0;
    /**
     * Set at the start of each onHandleWork call; the listeners and the result handlers post
     * through these.
     */
    VideoDownloader videoDownloader;
    FileDownloader fileDownloader;

    /**
     * Entry point for callers: the intent must carry "account", "download_task_type", "message_id"
     * and "file_key" extras for the work to do anything.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ChatDownloadJobService.class, JOB_ID, intent);
    }

    // download_task_type: 0 chat video, 1 group video, 2 chat video thumb,
    // 3 group video thumb, 4 chat file, 5 group file
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Both singletons are fetched before dispatch because the handlers for every task type
        // touch one of them.
        videoDownloader = VideoDownloader.getInstance();
        fileDownloader = FileDownloader.getInstance();
        try {
            // An intent with no extras is ignored without error.
            if (intent.getExtras() != null) {
                String account = intent.getExtras().getString("account");
                // A missing task type reads as 0 and is treated as a chat video; values outside 0
                // to 5 fall through every branch and nothing happens.
                final int downloadTaskType = intent.getExtras().getInt("download_task_type");
                if (downloadTaskType == 0) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    // getLong returns 0 when "message_id" is absent, so 0 is treated as "no
                    // message" and the job is skipped.
                    if (messageID != 0) {
                        // Even task types load from the one-to-one message table and odd ones from
                        // the group table, matching the ChatMessage or GroupChatMessage casts done
                        // later.
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getMessageById(messageID);
                        downloadVideoTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                } else if (downloadTaskType == 1) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    if (messageID != 0) {
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(messageID);
                        downloadVideoTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                } else if (downloadTaskType == 2) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    if (messageID != 0) {
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getMessageById(messageID);
                        downloadVideoThumbTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                } else if (downloadTaskType == 3) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    if (messageID != 0) {
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(messageID);
                        downloadVideoThumbTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                } else if (downloadTaskType == 4) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    if (messageID != 0) {
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getMessageById(messageID);
                        downloadFileTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                } else if (downloadTaskType == 5) {
                    final long messageID = intent.getExtras().getLong("message_id");
                    if (messageID != 0) {
                        final Object baseMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(messageID);
                        downloadFileTask(intent.getExtras().getString("file_key"), baseMessage, account, downloadTaskType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a full video download with progress reporting; the finished file is later turned into
     * a thumbnail plus video path by handleFileExist.
     */
    private void downloadVideoTask(String fileKey, Object baseMessage, String account, int downloadTaskType) {
        downloadFileTaskRetryCount = 0;
        // The bean comes from the message's stored content and supplies the zip password for the
        // request; handleFileExist later fills in local paths on it.
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);

        final FileManager.OnProgressListener progressListener = new FileManager.OnProgressListener() {
            // Per-listener flag, so the content length is logged once per download and not on
            // every progress callback.
            boolean firstUpdate = true;

            @Override
            public void update(long downloaded, long total, boolean done) {
                // On completion the message is marked play_status 3 with progress 100;
                // handleFileExist sets 4 once the file has been handled.
                if (done) {
                    Log.i(TAG, "complete");
                    if (baseMessage instanceof ChatMessage) {
                        ((ChatMessage) baseMessage).setPlay_status(3);
                        ((ChatMessage) baseMessage).setProgress(100);
                        videoDownloader.getDownloadMessageData().postValue(baseMessage);
                    } else if (baseMessage instanceof GroupChatMessage) {
                        ((GroupChatMessage) baseMessage).setPlay_status(3);
                        ((GroupChatMessage) baseMessage).setProgress(100);
                        videoDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    }

                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                        // A total of -1 is how an unknown content length arrives.
                        if ((total) == -1) {
                            Log.i(TAG, "content-length: unknown");
                        } else {
                            Log.i(TAG, "content-length: " + (total));
                        }
                    }
                    // Progress is only computed when both counts are known. For example,
                    // downloaded 512 and total 2048 give 512 * 100 / 2048 = 25, using long
                    // arithmetic before the cast to int.
                    if (downloaded != -1 && total != -1) {
                        int progress = (int) (downloaded * 100 / total);
                        if (baseMessage instanceof ChatMessage) {
                            // Posting only when the integer percent changes keeps LiveData updates
                            // to at most one per percent step, not one per chunk.
                            if (((ChatMessage) baseMessage).getProgress() != progress) {
                                ((ChatMessage) baseMessage).setPlay_status(2);
                                ((ChatMessage) baseMessage).setProgress(progress);
                                videoDownloader.getDownloadMessageData().postValue(baseMessage);
                            }
                        } else if (baseMessage instanceof GroupChatMessage) {
                            if (((GroupChatMessage) baseMessage).getProgress() != progress) {
                                ((GroupChatMessage) baseMessage).setPlay_status(2);
                                ((GroupChatMessage) baseMessage).setProgress(progress);
                                videoDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                            }
                        }
                    }
                }
            }
        };

        final FileManager.OnResponseListener fileListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                Log.d(TAG, "baseMessage downloaded: " + baseMessage.toString());
                // The success payload is taken as the local path of the downloaded file; an empty
                // string takes the no-file branch in downloadFileTaskHandleSuccess.
                final String filePath = data.toString();
                downloadFileTaskHandleSuccess(filePath, msgContentBean, baseMessage, account, downloadTaskType);
            }

            @Override
            public void onRequestFail(String errorMsg) {
                Log.d(TAG, "getFile fail: " + errorMsg);
                // Unlike the thumbnail task, a failed video download shows no toast; only the
                // message state is rolled back.
                handleDownloadFailStatus(baseMessage, account, downloadTaskType);
            }
        };

        // The wrapper forwards these arguments to FileManager in a different order, so keep
        // fileKey and account in the positions getFile expects.
        getFile(fileListener, progressListener, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Fetches only a thumbnail image; no progress listener is supplied, so the message's progress
     * and play_status are not touched while it runs.
     */
    private void downloadVideoThumbTask(String fileKey, Object baseMessage, String account, int downloadTaskType) {
        downloadFileTaskRetryCount = 0;
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);

        final FileManager.OnResponseListener fileListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                final String filePath = data.toString();
                Log.d(TAG, "downloadVideoThumbTask downloaded: " + baseMessage.toString() + ", filePath: " + filePath);
                downloadFileTaskHandleSuccess(filePath, msgContentBean, baseMessage, account, downloadTaskType);
            }

            @Override
            public void onRequestFail(String errorMsg) {
                Log.d(TAG, "downloadVideoThumbTask fail: " + errorMsg);
                // A thumbnail failure is reported to the user with a toast chosen by network
                // state, then the shared failure handling runs.
                showErrorToast();
                handleDownloadFailStatus(baseMessage, account, downloadTaskType);
            }
        };

        // Passing null as the progress listener leaves progress reporting to FileManager's
        // handling of a missing listener.
        getFile(fileListener, null, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Same flow as downloadVideoTask, but progress and completion are posted through
     * FileDownloader's LiveData, and a success is stored as a file path rather than a video and
     * thumbnail.
     */
    private void downloadFileTask(String fileKey, Object baseMessage, String account, int downloadTaskType) {
        downloadFileTaskRetryCount = 0;
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);

        final FileManager.OnProgressListener progressListener = new FileManager.OnProgressListener() {
            boolean firstUpdate = true;

            @Override
            public void update(long downloaded, long total, boolean done) {
                if (done) {
                    Log.i(TAG, "complete");
                    if (baseMessage instanceof ChatMessage) {
                        ((ChatMessage) baseMessage).setPlay_status(3);
                        ((ChatMessage) baseMessage).setProgress(100);
                        fileDownloader.getDownloadMessageData().postValue(baseMessage);
                    } else if (baseMessage instanceof GroupChatMessage) {
                        ((GroupChatMessage) baseMessage).setPlay_status(3);
                        ((GroupChatMessage) baseMessage).setProgress(100);
                        fileDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    }
                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                        if ((total) == -1) {
                            Log.i(TAG, "content-length: unknown");
                        } else {
                            Log.i(TAG, "content-length: " + (total));
                        }
                    }
                    if (downloaded != -1 && total != -1) {
                        // Same percent formula as the video listener; for example 300 of 1200
                        // bytes gives 25, and nothing is posted again until it reaches 26.
                        int progress = (int) (downloaded * 100 / total);
                        if (baseMessage instanceof ChatMessage) {
                            if (((ChatMessage) baseMessage).getProgress() != progress) {
                                ((ChatMessage) baseMessage).setPlay_status(2);
                                ((ChatMessage) baseMessage).setProgress(progress);
                                fileDownloader.getDownloadMessageData().postValue(baseMessage);
                            }
                        } else if (baseMessage instanceof GroupChatMessage) {
                            if (((GroupChatMessage) baseMessage).getProgress() != progress) {
                                ((GroupChatMessage) baseMessage).setPlay_status(2);
                                ((GroupChatMessage) baseMessage).setProgress(progress);
                                fileDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                            }
                        }
                    }
                }
            }
        };

        // Both callbacks delegate, so the state changes for file messages are all in
        // downloadFileTaskHandleSuccess and handleDownloadFailStatus.
        final FileManager.OnResponseListener fileListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                Log.d(TAG, "baseMessage downloaded: " + baseMessage.toString());
                final String filePath = data.toString();
                downloadFileTaskHandleSuccess(filePath, msgContentBean, baseMessage, account, downloadTaskType);
            }

            @Override
            public void onRequestFail(String errorMsg) {
                Log.d(TAG, "getFile fail: " + errorMsg);
                handleDownloadFailStatus(baseMessage, account, downloadTaskType);
            }
        };

        getFile(fileListener, progressListener, account, fileKey, msgContentBean.getZip_password(), baseMessage);
    }

    /**
     * Thin wrapper so all three task methods share one call shape into FileManager.
     */
    private void getFile(FileManager.OnResponseListener fileListener, FileManager.OnProgressListener progressListener, String account, String fileKey, String passwd, Object baseMessage) {
        // FileManager takes fileKey before account; this wrapper's own parameter order has account
        // first.
        FileManager.getInstance().getFile(fileListener, progressListener, fileKey, account, passwd, baseMessage);
    }

    /**
     * Rebuilds the message content bean from the stored message text, keyed by message type.
     */
    private MsgContentBean getMsgContentBean(Object baseMessage) {
        // Anything that is not a ChatMessage is cast to GroupChatMessage, so the argument must be
        // one of the two types.
        final int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();
        final String originalMsg = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsg() : ((GroupChatMessage) baseMessage).getMsg();

        MsgContentBean msgContentBean = null;
        // Only message types 2, 6 and 8 produce a bean; any other type leaves it null.
        switch (msgType) {
            case 2:
                msgContentBean = new MsgContentBean(originalMsg, 2);
                break;
            case 6:
                msgContentBean = new MsgContentBean(originalMsg, 6);
                break;
            case 8:
                msgContentBean = new MsgContentBean(originalMsg, 8);
                break;
        }
        return msgContentBean;
    }

    /**
     * Returns true once the result has been handled and false if handling threw; the exception is
     * printed rather than propagated.
     */
    protected boolean downloadFileTaskHandleSuccess(String filePath, MsgContentBean msgContentBean, Object baseMessage, String account, int downloadTaskType) {
        final int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();
        final long originalMessageID = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getId() : ((GroupChatMessage) baseMessage).getId();
        boolean isHandleDownloadResultFileSuccess = false;
        try {
            // A non-empty path means a real file arrived, so the message content and status are
            // rewritten to point at it.
            if (!filePath.isEmpty()) {
                handleFileExist(msgContentBean, new File(filePath), baseMessage, account, downloadTaskType);
                isHandleDownloadResultFileSuccess = true;
            } else {
                // With an empty path no message is updated; only the busy flag and the matching
                // downloading set are cleared so later downloads of that kind are not blocked.
                switch (downloadTaskType) {
                    case 0:
                        videoDownloader.setIsHandlingMsgTypeVideo(false);
                        if (baseMessage instanceof ChatMessage) {
                            DataManager.getInstance().getDownloadingVideoMessage().remove(originalMessageID);
                        }
                        break;

                    case 1:
                        videoDownloader.setIsHandlingMsgTypeVideo(false);
                        if (baseMessage instanceof GroupChatMessage) {
                            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(originalMessageID);
                        }
                        break;

                    // Thumbnail tasks set no busy flag and keep no downloading set, so an empty
                    // result needs no cleanup.
                    case 2:
                        break;

                    case 3:
                        break;

                    case 4:
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        if (baseMessage instanceof ChatMessage) {
                            DataManager.getInstance().getDownloadingFileMessage().remove(originalMessageID);
                        }
                        break;

                    case 5:
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        if (baseMessage instanceof GroupChatMessage) {
                            DataManager.getInstance().getDownloadingGroupFileMessage().remove(originalMessageID);
                        }
                        break;
                }
                // Reaching this point counts as handled even though no file was stored.
                isHandleDownloadResultFileSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHandleDownloadResultFileSuccess;
    }

    /**
     * Applies a downloaded file to its message: paths are written into the content bean, the
     * message text and status are saved, in-memory state is updated, and a refresh event is queued
     * so the MQTT manager can refresh the message.
     */
    protected void handleFileExist(MsgContentBean msgContentBean, File file, Object baseMessage, String account, int downloadTaskType) {
        final int msgType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();
        final long originalMessageID = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getId() : ((GroupChatMessage) baseMessage).getId();

        String filePath = "";
        String videoFilePath = "";
        Bitmap thumbImageBitmap = null;
        switch (downloadTaskType) {
            // Chat video: the stored content ends up with both a thumbnail path and a video path.
            case 0:
                videoFilePath = file.getAbsolutePath();
                // The frame at time 0 of the downloaded video becomes the thumbnail image.
                thumbImageBitmap = VideoRecordUtil.getThumbAtTime(videoFilePath, 0L);
                // The thumbnail is written as a JPEG beside the video, and its path is what gets
                // stored as thumb_path.
                filePath = getSaveImagePath(videoFilePath, thumbImageBitmap);
                msgContentBean.setThumb_path(filePath);
                msgContentBean.setVideo_path(videoFilePath);
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO completed: " + baseMessage.toString());
                    // The database row is updated before the LiveData post, so an observer that
                    // reloads the row sees the new content and status 4.
                    SecureCommDBManager.getInstance(account).updateMessageById(originalMessageID, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(originalMessageID, 4);
                    // The shared play-status map is updated along with the database so readers of
                    // the map see the same value.
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(originalMessageID, 4);
                    videoDownloader.getDownloadMessageData().postValue(baseMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingVideoMessage().remove(originalMessageID);

                    // The contact part of the refresh event is the chat room's account name,
                    // looked up from the message's chat room id.
                    final String accountName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    // The event name is RefreshMessageContent followed by "/contact/", the account
                    // name and the message's global id, with an empty payload.
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + accountName + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            case 1:
                videoFilePath = file.getAbsolutePath();
                thumbImageBitmap = VideoRecordUtil.getThumbAtTime(videoFilePath, 0L);
                filePath = getSaveImagePath(videoFilePath, thumbImageBitmap);
                msgContentBean.setThumb_path(filePath);
                msgContentBean.setVideo_path(videoFilePath);
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO completed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(originalMessageID, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(originalMessageID, 4);
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(originalMessageID, 4);
                    videoDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(originalMessageID);
                    // Group events use "/group/" with the group id in place of the contact's
                    // account name.
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            // Chat video thumbnail: only thumb_path changes, and the message's status (not
            // play_status) is set to 4.
            case 2:
                filePath = file.getAbsolutePath();
                msgContentBean.setThumb_path(filePath);
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO_THUMB completed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateMessageById(originalMessageID, msgContentBean.getOriContent());
                    // The status is written through updateMessageStatusIfNewer, so the write
                    // depends on how that method compares with the stored status.
                    SecureCommDBManager.getInstance(account).updateMessageStatusIfNewer(originalMessageID, 4);

                    final String accountName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + accountName + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            case 3:
                filePath = file.getAbsolutePath();
                msgContentBean.setThumb_path(filePath);
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setStatus(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_VIDEO_THUMB completed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(originalMessageID, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessageStatusIfNewer(originalMessageID, 4);
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            // Chat file: the downloaded path is stored as file_path, and the file play-status map
            // and FileDownloader state are updated in the same way as for video.
            case 4:
                filePath = file.getAbsolutePath();
                msgContentBean.setFile_path(filePath);
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_FILE completed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateMessageById(originalMessageID, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(originalMessageID, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(originalMessageID, 4);
                    fileDownloader.getDownloadMessageData().postValue(baseMessage);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingFileMessage().remove(originalMessageID);
                }
                break;

            // Group file: the same steps as the chat file case, posted to FileDownloader's group
            // LiveData and removed from the group downloading-file set.
            case 5:
                filePath = file.getAbsolutePath();
                msgContentBean.setFile_path(filePath);
                if (baseMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((GroupChatMessage) baseMessage).setPlay_status(4);
                    Log.d(TAG, "DOWNLOAD_TYPE_GROUP_FILE completed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateGroupMessageById(originalMessageID, msgContentBean.getOriContent());
                    SecureCommDBManager.getInstance(account).updateGroupMessagePlayStatusById(originalMessageID, 4);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(originalMessageID, 4);
                    fileDownloader.getGroupDownloadMessageData().postValue(baseMessage);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingGroupFileMessage().remove(originalMessageID);
                }
                break;
        }
    }

    /**
     * Saves a video thumbnail bitmap beside the video and returns the path of the saved image.
     */
    private String getSaveImagePath(String videoFilePath, Bitmap bitmap) {
        File thumbFile = new File(videoFilePath);
        // The name is "thumb" plus the video's base name with its extension replaced by ".jpg";
        // for example /d/clip.mp4 becomes /d/thumbclip.jpg.
        String fileName = "thumb" + FilenameUtils.removeExtension(thumbFile.getName()) + ".jpg";
        thumbFile = new File(thumbFile.getParent(), fileName);
        try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            // JPEG at quality 85; try-with-resources closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when the write failed with an IOException, which is only
        // printed.
        return thumbFile.toString();
    }

    /**
     * For video tasks this first clears the video busy flag. Whatever the task type, it removes the
     * id from the chat or group downloading-video set and queues a content refresh. The switch
     * below then adds the per-type state.
     */
    private void handleDownloadFailStatus(Object baseMessage, String account, int downloadTaskType) {
        // The bean is rebuilt from the stored text, so writing getOriContent back below restores
        // the content as it was before the download.
        final MsgContentBean msgContentBean = getMsgContentBean(baseMessage);
        final long originalMessageID = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getId() : ((GroupChatMessage) baseMessage).getId();

        // The contact or group branch is chosen by the message's class, not by the task type.
        if (baseMessage instanceof ChatMessage) {
            if (downloadTaskType == 0 || downloadTaskType == 1) videoDownloader.setIsHandlingMsgTypeVideo(false);
            DataManager.getInstance().getDownloadingVideoMessage().remove(originalMessageID);

            final String accountName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
            MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + accountName + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
        } else if (baseMessage instanceof GroupChatMessage) {
            if (downloadTaskType == 0 || downloadTaskType == 1) videoDownloader.setIsHandlingMsgTypeVideo(false);
            DataManager.getInstance().getDownloadingGroupVideoMessage().remove(originalMessageID);
            MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
        }

        // Per-type failure handling runs after the general cleanup above.
        switch (downloadTaskType) {
            // Chat video failure: play_status goes back to 1 in the message object, the database
            // and the video play-status map, and is then posted to LiveData.
            case 0:
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(1);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_VIDEO failed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(originalMessageID, 1);
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(originalMessageID, 1);
                    videoDownloader.getDownloadMessageData().postValue(baseMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingVideoMessage().remove(originalMessageID);
                }
                break;

            // Group video failure does not change the group message's play_status; it only clears
            // the busy flag and the downloading set and queues another refresh.
            case 1:
                if (baseMessage instanceof GroupChatMessage) {
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    DataManager.getInstance().getDownloadingGroupVideoMessage().remove(originalMessageID);
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            // Thumbnail failures leave the stored status unchanged and only queue a refresh event
            // for the message.
            case 2:
                if (baseMessage instanceof ChatMessage) {
                    final String accountName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) baseMessage).getChatRoomId()).getAccountName();
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/contact/" + accountName + "/" + ((ChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            case 3:
                if (baseMessage instanceof GroupChatMessage) {
                    MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) baseMessage).getGroupId() + "/" + ((GroupChatMessage) baseMessage).getGlobalId(), "");
                }
                break;

            // Chat file failure: play_status 1 is written everywhere the success path writes 4,
            // and FileDownloader's busy flag and downloading set are cleared.
            case 4:
                if (baseMessage instanceof ChatMessage) {
                    ((ChatMessage) baseMessage).setMsg(msgContentBean.getOriContent());
                    ((ChatMessage) baseMessage).setPlay_status(1);
                    Log.d(TAG, "DOWNLOAD_TYPE_CHAT_FILE failed: " + baseMessage.toString());
                    SecureCommDBManager.getInstance(account).updateMessagePlayStatusById(originalMessageID, 1);
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(originalMessageID, 1);
                    fileDownloader.getDownloadMessageData().postValue(baseMessage);
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingFileMessage().remove(originalMessageID);
                }
                break;

            // Group file failure clears the file busy flag and the group downloading-file set
            // without changing the message's play_status.
            case 5:
                if (baseMessage instanceof GroupChatMessage) {
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    DataManager.getInstance().getDownloadingGroupFileMessage().remove(originalMessageID);
                }
                break;
        }
    }

    /**
     * Picks the toast text by connectivity: a service error when a network is available, otherwise
     * a no-network message.
     */
    public void showErrorToast() {
        if (SecureCommApplication.isNetworkConnected()) {
            SecureCommApplication.getInstance().getCurrentActivity();
            // onHandleWork runs on a background thread and a Toast must be shown from the UI
            // thread, so the call is posted to it.
            AndroidUtilities.runOnUIThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
        } else {
            AndroidUtilities.runOnUIThread(() -> showToast(R.string.no_network_connection, Toast.LENGTH_SHORT));
        }
    }

    public void showToast(int stringID, int len) {
        // Uses the service as the Context, so the text is resolved from this app's resources.
        Toast.makeText(this, getString(stringID), len).show();
    }

}
