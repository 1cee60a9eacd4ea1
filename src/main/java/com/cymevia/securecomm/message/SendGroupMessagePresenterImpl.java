/*
 * Sends group chat messages of many kinds. Most send methods build a JSON body, store it locally
 * through saveGroupMessage or saveVideoText, and pass the row id to sendMessageById; that method
 * reloads the row, encrypts its body with keys derived from the group AES key and a per-chatroom
 * hash key, and hands it to SendMessageManager. Media messages first zip each file under a fresh
 * password and upload it, then write the returned key and URL back into the stored JSON and bump
 * the row status before sending. Image uploads are serialized through a shared queue and a
 * timestamp guard. Scheduled sends store nothing locally and go through
 * encodeScheduleMessageAndSend with a send time instead.
 */
package com.cymevia.securecomm.message;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;

import com.giphy.sdk.core.models.Media;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SendImageBean;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.ChatUploadService;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

public class SendGroupMessagePresenterImpl implements SendGroupMessagePresenter {
    private static final String TAG = SendGroupMessagePresenterImpl.class.getName();
    /**
     * Caches one presenter per account string. getInstance fills it lazily, so presenters obtained
     * there carry a null SendMessageCallBack.
     */
    private static HashMap<String, SendGroupMessagePresenterImpl> instanceMap = new HashMap<>();

    /**
     * Binds the database manager and the SendMessageManager to the same account, and hands the
     * callback to both this presenter and the manager.
     */
    public SendGroupMessagePresenterImpl(SendMessageCallBack sendMessageCallBack, String account) {
        this.account = account;
        this.sendMessageCallBack = sendMessageCallBack;
        this.application = SecureCommApplication.getInstance();
        this.secureCommDBManager = SecureCommDBManager.getInstance(account);
        this.sendMessageManager = new SendMessageManager(sendMessageCallBack, account);
    }

    /**
     * Returns the cached presenter for the account, creating one with a null callback on first
     * use. Only saveGroupMessage checks the callback for null before using it.
     */
    public static SendGroupMessagePresenterImpl getInstance(String account) {
        // Also covers a key that maps to null, so such an entry is replaced rather than returned.
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            SendGroupMessagePresenterImpl presenter = new SendGroupMessagePresenterImpl(null, account);
            instanceMap.put(account, presenter);
        }
        return instanceMap.get(account);
    }

    /**
     * Shared parser used by createJsonString. The upload callbacks build their own local parsers
     * instead.
     */
    private JsonParser jsonParser = new JsonParser();
    private SendMessageCallBack sendMessageCallBack;
    private SendMessageManager sendMessageManager;
    private SecureCommApplication application;
    private SecureCommDBManager secureCommDBManager;
    private String account;

    /**
     * Holds the SyncTimeUtil time when the current image upload chain started, or 0 when no chain
     * is running. uploadImage compares it with a 180000 ms window before starting another chain,
     * and checkSendImageList resets it to 0 when the queue drains.
     */
    private long isSendingImg = 0L;
    /**
     * Holds pending image sends in arrival order. It is touched only through the synchronized
     * helpers below, and checkSendImageList always restarts element 0.
     */
    private ArrayList<SendImageBean> sendImageList = new ArrayList<>();

    @Override
    public void sendMessage(GroupInfo groupInfo, String original, GroupChatMessage quoteMessage, int messageType) {
        if (groupInfo == null) {
            return;
        }

        switch (messageType) {
            case 0:
                // Blank input such as "   " trims to length 0, so nothing is saved or sent.
                if (original.trim().length() == 0) {
                    return;
                }
                break;
            // Type 30 goes ahead whatever the text is. Its body comes from parsing the quoted
            // message's stored JSON in createJsonString.
            case 30:
                break;
            default:
                return;
        }

        // quote setting
        String msg = "";
        if (quoteMessage != null) {
            msg = quoteMessage.getMsg();
        }

        long globalId = 0L;
        if (quoteMessage != null) {
            globalId = quoteMessage.getGlobalId();
        }

        String quoteName = "";
        if (quoteMessage != null) {
            quoteName = quoteMessage.getOwner();
        }

        String jsonString = createJsonString(original, msg, quoteName, globalId, messageType);

        long messageId = 0L;
        long readDeleteSec = 0L;
        // Only plain text takes the group's read-to-delete time. Type 30 is stored with 0.
        if (messageType == 0) {
            readDeleteSec = groupInfo.getRead_to_delete_millisecond();
        }

        // The returned value is the local row id. sendMessageById uses it to reload the stored
        // body, so the save must finish before the send.
        messageId = saveGroupMessage(groupInfo.getId(), jsonString, messageType, readDeleteSec, getRecieverFromGroupInfo(groupInfo));

        sendMessageById(groupInfo, messageId, messageType);
    }

    @Override
    public void sendCustomMessage(GroupInfo groupInfo, String msg, int messageType) {
        if (groupInfo == null) {
            return;
        }

        long readDeleteSec = groupInfo.getRead_to_delete_millisecond();

        long messageId = saveGroupMessage(groupInfo.getId(), msg, MqttMessageUtil.getDbType(messageType), readDeleteSec, getRecieverFromGroupInfo(groupInfo));
        this.sendMessageById(groupInfo, messageId, messageType);
    }

    @Override
    public void sendTextMessage(GroupInfo groupInfo, String message, GroupChatMessage quoteMessage, float security, LatLng gps_location) {
        if (groupInfo == null) {
            return;
        }

        String quotedMessage = null;
        String quotedName = null;
        long quotedMsgId = -1L;
        if (quoteMessage != null) {
            quotedMessage = new MsgContentBean(quoteMessage.getMsg(), 0).getMsg();
            quotedName = quoteMessage.getOwner();
            quotedMsgId = quoteMessage.getGlobalId();
        }

        String messageBean = MqttMessageUtil.createJsonMessage(message, quotedName, quotedMessage, quotedMsgId, security, null, gps_location);
        long readDeleteSec = groupInfo.getRead_to_delete_millisecond();

        long messageId = saveGroupMessage(groupInfo.getId(), messageBean, 0, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
        this.sendMessageById(groupInfo, messageId, 0);
    }

    @Override
    public void sendGifMessage(GroupInfo groupInfo, Media media) {
        if (groupInfo == null || media == null) {
            return;
        }

        String messageBean = MqttMessageUtil.createLocalGifMessage(media.getId());
        if (messageBean.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), messageBean, 7, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            sendMessageById(groupInfo, messageId, 7);
        }
    }

    @Override
    public void sendStickerMessage(GroupInfo groupInfo, StickerBean sticker, GroupChatMessage quoteMessage) {
        if (groupInfo == null || sticker == null) {
            return;
        }

        String quotedMessage = null;
        String quotedName = null;
        long quotedMsgId = -1L;
        if (quoteMessage != null) {
            quotedMessage = new MsgContentBean(quoteMessage.getMsg(), 0).getMsg();
            quotedName = quoteMessage.getOwner();
            quotedMsgId = quoteMessage.getGlobalId();
        }

        String messageBean = MqttMessageUtil.createLocalStickerMessage(sticker.getProductId(), sticker.getStickerId(), sticker.getName(), quotedName, quotedMessage, quotedMsgId);
        if (messageBean.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), messageBean, 33, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            sendMessageById(groupInfo, messageId, 33);
        }
    }

    @Override
    public void sendContactInfoMessage(GroupInfo groupInfo, String contactInfo) {
        if (groupInfo == null || contactInfo.isEmpty()) {
            return;
        }

        String messageBean = MqttMessageUtil.createContactInfoMessage(contactInfo);
        if (messageBean.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), messageBean, 34, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            sendMessageById(groupInfo, messageId, 34);
        }
    }

    @Override
    public void sendImageMessage(GroupInfo groupInfo, File[] images, int width, int height, String caption) {
        if (groupInfo == null || images == null) {
            return;
        }

        String message = "";
        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        // With only two files, the GIF path is stored as "".
        String gifPath = (images.length > 2)? images[2].getPath() : "";
        message = MqttMessageUtil.createLocalImageMessageWithSize("", images[0].getPath(), "", images[1].getPath(), "", gifPath, zipPwd, 0, width, height, caption);
        if (message.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), message, 2, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            // Passing true makes this send respect the in-progress guard in uploadImage, so it may
            // just queue behind a running chain.
            uploadImage(new SendImageBean(groupInfo, images, zipPwd, messageId), true);
        }
    }

    @Override
    public void sendAudioMessage(GroupInfo groupInfo, final File voice_file, long duration) {
        if (groupInfo == null || voice_file == null) {
            return;
        }

        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        String voice_message = MqttMessageUtil.createLocalVoiceMessage(null, voice_file.getPath(), duration, zipPwd);
        if (voice_message.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), voice_message, 3, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            uploadVoiceFile(groupInfo, voice_file, zipPwd, messageId);
        }
    }

    @Override
    public void sendAudioMessageExtra(GroupInfo groupInfo, File voice_file, long duration, String extra) {
        if (groupInfo == null || voice_file == null) {
            return;
        }

        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        String voice_message = MqttMessageUtil.createLocalVoiceMsg(null, voice_file.getPath(), duration, zipPwd, extra);
        if (voice_message.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), voice_message, 3, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            uploadVoiceFile(groupInfo, voice_file, zipPwd, messageId);
        }
    }

    @Override
    public void sendFileMessage(GroupInfo groupInfo, final File file) {
        if (groupInfo == null || file == null) {
            return;
        }

        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        String file_message = MqttMessageUtil.createLocalFileMessage("", "", file.getAbsolutePath(), file.length(), file.getName(), zipPwd, 0);
        if (file_message.length() > 0) {
            long readDeleteSec = groupInfo.getRead_to_delete_millisecond();
            long messageId = saveGroupMessage(groupInfo.getId(), file_message, 8, readDeleteSec, getRecieverFromGroupInfo(groupInfo));
            uploadFile(groupInfo, file, zipPwd, messageId);
        }
    }

    @Override
    public void sendVideoMessage(final GroupInfo groupInfo, String videoPath, boolean isSendAsVideo) {
        // Looks up the manager for this presenter's account. The listener callbacks below use this
        // local rather than the field.
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(account);
        if (videoPath.isEmpty()) {
            return;
        }

        final String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        File video_file = new File(videoPath);
        // Splitting on dots gives the extension, which is swapped for "_thumb.jpg" in the file
        // name. For example, ".../clip.mp4" yields the thumbnail name "clip_thumb.jpg" in the
        // account's private download directory.
        String[] strs = videoPath.split("\\.");
        String thumb_path = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE).getAbsolutePath();
        File thumb_file = new File(new File(thumb_path), video_file.getName().replace("." + strs[strs.length - 1], "_thumb.jpg"));
        // Runs before saveVideoText so the thumbnail path can be written into the stored body.
        VideoRecordUtil.processThumbFile(video_file, thumb_file);

        final long messageId = saveVideoText(groupInfo, videoPath, thumb_file.getAbsolutePath(), zipPwd);

        Log.i(TAG, "UploadTask>>>sendVideo, messageId: " + messageId);

        VideoRecordUtil.MediaTranscoderUIListener m = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onUITranscodeProgress(double progress) {
                // Scales transcode progress into the first fifth of the bar: a progress of 0.5
                // gives (int)(0.5 * 20.0) = 10.
                AndroidUtilities.runOnUIThread(() -> sendMessageCallBack.setVideoUploadingProgress(messageId, (int) (progress * 20.0), true));
            }

            @Override
            public void onUITranscodeCompleted(final File[] files) {
                Log.i(TAG, "UploadTask>>>onUITranscodeCompleted, messageId: " + messageId);
                // Sets progress to 20, records the transcoded file in the row and sets status 1,
                // all posted to the UI thread. The upload below starts at once and does not wait
                // for this posted block.
                AndroidUtilities.runOnUIThread(() -> {
                    sendMessageCallBack.setVideoUploadingProgress(messageId, 20, true);
                    updateVideoMessage(messageId, files);
                    secureCommDBManager.updateGroupMessageStatusById(messageId, 1);
                });

                // Uploads the transcoded files under the same zip password already stored in the
                // row's body.
                ChatUploadService.getInstance().startUploadTask(messageId, files, zipPwd, account,
                        new ChatUploadService.ChatUploadServiceListener() {
                            @Override
                            public void onThumbUploaded(long messageId, Object fileData) {
                                Log.i(TAG, "UploadTask>>>onThumbUploaded, messageId: " + messageId);
                                FileData data = (FileData) fileData;

                                GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                                if (message == null) {
                                    return;
                                }

                                JsonParser parser = new JsonParser();
                                JsonElement element = parser.parse(message.getMsg());
                                JsonObject object = element.getAsJsonObject();
                                object.addProperty("thumb_key", data.getKey());
                                object.addProperty("preview_image_url", ServerConstant.getS3Domain(data.getKey()));
                                secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                                secureCommDBManager.updateGroupMessageStatusById(messageId, 2);
                            }

                            @Override
                            public void onVideoUploaded(long messageId, Object fileData) {
                                Log.i(TAG, "UploadTask>>>onVideoUploaded, messageId: " + messageId);
                                // Reports 101 before the row is updated and sent, so the UI leaves
                                // the upload state first.
                                sendMessageCallBack.setVideoUploadingProgress(messageId, 101, true);
                                FileData data = (FileData) fileData;

                                GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                                if (message == null) {
                                    return;
                                }

                                JsonParser parser = new JsonParser();
                                JsonElement element = parser.parse(message.getMsg());
                                JsonObject object = element.getAsJsonObject();
                                object.addProperty("video_key", data.getKey());
                                object.addProperty("video_url", ServerConstant.getS3Domain(data.getKey()));
                                secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                                // Status 3 marks the video key as stored. sendMessageById then
                                // reloads this updated body, encrypts it and sends it as type 6.
                                secureCommDBManager.updateGroupMessageStatusById(messageId, 3);
                                sendMessageById(groupInfo, messageId, 6);
                            }

                            @Override
                            public void onVideoUploadProgress(long messageId, int progress) {
                                // Maps upload percent into 20..100 with integer math: 50 gives 20
                                // + 4000/100 = 60, and 99 gives 20 + 79 = 99.
                                AndroidUtilities.runOnUIThread(() -> sendMessageCallBack.setVideoUploadingProgress(messageId, 20 + (progress * 80 / 100), false));
                            }

                            @Override
                            public void onUploadFailed(long messageId, String description) {
                                // Only logs the failure and ends the progress at 101. The row
                                // keeps whatever status it last reached and is not sent.
                                String message = "GroupInfo: " + groupInfo.getId() + ", error: " + description;
                                Log.d(TAG, message);
                                AndroidUtilities.runOnUIThread(() -> sendMessageCallBack.setVideoUploadingProgress(messageId, 101, true));
                            }
                        });
            }

            @Override
            public void onThumbCompleted(File thumbFile) {
                Log.i(TAG, "UploadTask>>>onThumbCompleted, messageId: " + messageId);
            }

            @Override
            public void onUITranscodeCanceled() {
                // A canceled transcode ends the progress display and does not touch the stored
                // row.
                sendMessageCallBack.setVideoUploadingProgress(messageId, 101, true);
            }

            @Override
            public void onUITranscodeFailed() {
                sendMessageCallBack.setVideoUploadingProgress(messageId, 101, true);
            }
        };
        // Shows 0 progress before transcoding starts. VideoRecordUtil reports back through the
        // listener built above, keyed by messageId.
        AndroidUtilities.runOnUIThread(() -> sendMessageCallBack.setVideoUploadingProgress(messageId, 0, false));
        VideoRecordUtil.getInstance().startTranscode(messageId, videoPath, m, account, isSendAsVideo);
    }

    /**
     * Reloads the row and adds a thumb_path key with the file's absolute path to its stored JSON.
     */
    private void updateVideoMessage(long messageId, File thumb_file) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(account);
        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(message.getMsg());
        JsonObject object = element.getAsJsonObject();
        object.addProperty("thumb_path", thumb_file.getAbsolutePath());
        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
    }

    /**
     * Takes file_array[1] as the transcoded video. It records its path, its byte size and its
     * duration, which is read from the file's metadata in milliseconds, into the stored JSON.
     */
    private void updateVideoMessage(long messageId, File[] file_array) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(account);
        MediaMetadataRetriever m_retriever = new MediaMetadataRetriever();
        m_retriever.setDataSource(file_array[1].getAbsolutePath());

        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(message.getMsg());
        JsonObject object = element.getAsJsonObject();
        object.addProperty("video_path", file_array[1].getAbsolutePath());
        object.addProperty("video_size", file_array[1].length());
        object.addProperty("video_duration", Long.parseLong(m_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        // Releases the retriever once the duration is read, so the native resources are not held
        // while the database is written.
        try {
            m_retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
    }

    /**
     * Writes a type 6 row with status 1, receiver "*" and a body whose keys are empty and whose
     * sizes are 0. It uses the same timestamp for both time arguments. Unlike saveGroupMessage, it
     * calls the DB's saveGroupMessage and does not notify saveMessageDone.
     */
    private long saveVideoText(GroupInfo groupInfo, String original_path, String thumb_path, String zipPwd) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(account);
        Long time = SyncTimeUtil.getTime();
        return secureCommDBManager.saveGroupMessage(
                groupInfo.getId(),
                6,
                -1L,
                account,
                getReceiver(),
                MqttMessageUtil.createLocalVideoMessage("", thumb_path, "", original_path, 0L, 0L, zipPwd, 0),
                1,
                0L,
                "",
                time,
                true,
                0,
                time,
                -1L,
                PreferenceUtil.getInstance().getUUID(account),
                groupInfo.getRead_to_delete_millisecond());
    }

    @Override
    public void sendScheduleMessage(GroupInfo groupInfo, String orgMessage, long sendTime) {
        if (groupInfo == null) {
            return;
        }

        String msgBean = MqttMessageUtil.createJsonMessage(orgMessage, null, null, -1L, -1f, "", null);
        if (!encodeScheduleMessageAndSend(groupInfo, msgBean, sendTime, orgMessage, 600)) {
            sendMessageCallBack.sendScheduleMessageFail(0, -2);
        }
    }

    @Override
    public void sendScheduleImage(GroupInfo groupInfo, File[] imgFiles, int width, int height, String caption, long sendTime) {
        if (groupInfo == null || imgFiles == null) {
            return;
        }

        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        uploadImageToSchedule(groupInfo, imgFiles, zipPwd, caption, sendTime);
    }

    @Override
    public void sendScheduleAudio(GroupInfo groupInfo, File voiceFile, long duration, long sendTime) {
        if (groupInfo == null || voiceFile == null) {
            return;
        }

        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        uploadVoiceToSchedule(groupInfo, voiceFile, zipPwd, duration, sendTime);
    }

    @Override
    public void deleteScheduleMessage(String schedule_id) {
        sendMessageManager.deleteScheduleMessage(schedule_id, true);
    }

    @Override
    public void sendGroupCallMessage(GroupInfo groupInfo, int isVideoCall) {
        if (groupInfo == null) {
            return;
        }

        String jsonString = MqttMessageUtil.createGroupCallJson(isVideoCall);
        long messageId = saveGroupMessage(groupInfo.getId(), jsonString, 130, 0L, getRecieverFromGroupInfo(groupInfo));

        sendMessageById(groupInfo, messageId, 130);
    }

    /**
     * Zips the file next to the original as "<name>.zip", replacing any earlier zip there, and
     * uploads it. On success it builds a new JSON with voice_key, voice_url, voice_duration and
     * zip_password and schedules it as type 5. A zip error returns without notifying the callback.
     */
    private void uploadVoiceToSchedule(GroupInfo groupInfo, File voiceFile, String zipPwd, long duration, long sendTime) {
        final File zip_file = new File(voiceFile.getAbsolutePath() + ".zip");
        if (zip_file.exists()) {
            zip_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_file.getAbsolutePath(), voiceFile, zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object returnObject) {
                // Moves the encryption and scheduling onto a new thread instead of running them
                // inside the upload callback.
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) returnObject;
                        // deleteOnExit only marks the zip for removal when the VM exits, so it
                        // stays on disk until then.
                        zip_file.deleteOnExit();

                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("voice_key", data.getKey());
                        jsonObject.addProperty("voice_url", ServerConstant.getS3Domain(data.getKey()));
                        jsonObject.addProperty("voice_duration", duration);
                        jsonObject.addProperty("zip_password", zipPwd);
                        String msgBean = jsonObject.toString();
                        // The same JSON serves both as the encrypted payload and as the original
                        // text kept by the scheduler.
                        if (!encodeScheduleMessageAndSend(groupInfo, msgBean, sendTime, msgBean, 5)) {
                            sendMessageCallBack.sendScheduleMessageFail(0, -2);
                        }
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                sendMessageCallBack.sendScheduleMessageFail(0, -2);
            }
        };

        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_file,
                (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Zips and uploads the voice file for a row saved earlier. On success it adds voice_key and
     * voice_url to that row, sets status 1 and sends it as type 5. If the row was deleted
     * meanwhile, it stops without sending. A failed upload only shows a toast and leaves the row
     * unsent.
     */
    private void uploadVoiceFile(final GroupInfo groupInfo, final File voice_file, final String zipPwd, final long messageId) {
        final File zip_file = new File(voice_file.getAbsolutePath() + ".zip");
        if (zip_file.exists()) {
            zip_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_file.getAbsolutePath(), voice_file, zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object returnObject) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) returnObject;
                        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                        if (message == null) {
                            return;
                        }

                        zip_file.deleteOnExit();

                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(message.getMsg());
                        JsonObject object = element.getAsJsonObject();
                        object.addProperty("voice_key", data.getKey());
                        object.addProperty("voice_url", ServerConstant.getS3Domain(data.getKey()));
                        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 1);
                        sendMessageById(groupInfo, messageId, 5);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                Toast.makeText(application, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        };

        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_file,
                (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Zips under a random UUID name in the file's own folder, so reruns and same-named files do
     * not clash. On success it adds file_key to the stored JSON, sets status 1 and sends as type
     * 8. Both success and failure report progress 101.
     */
    @Override
    public void uploadFile(final GroupInfo groupInfo, final File file, final String zipPwd, final long messageId) {
        final File zip_file = new File(file.getParent(), UUID.randomUUID().toString() + ".zip");
        if (zip_file.exists()) {
            zip_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_file.getAbsolutePath(), file, zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object returnObject) {
                new Thread() {
                    @Override
                    public void run() {
                        // Ends the progress display first, even when the row turns out to be gone.
                        sendMessageManager.setCallBackProgress(messageId, 101, true);

                        FileData data = (FileData) returnObject;
                        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                        if (message == null) {
                            return;
                        }

                        // Here the zip is deleted right away rather than marked for deletion on
                        // exit.
                        zip_file.delete();

                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(message.getMsg());
                        JsonObject object = element.getAsJsonObject();
                        object.addProperty("file_key", data.getKey());
                        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 1);
                        sendMessageById(groupInfo, messageId, 8);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                sendMessageManager.setCallBackProgress(messageId, 101, true);
                Toast.makeText(application, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        };

        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_file,
                (current, total) -> sendMessageManager.setCallBackProgress(messageId, total, true));
    }

    /**
     * Zips the thumbnail, the image and the optional GIF under random names, then uploads them in
     * a chain: thumbnail, then image, then GIF. Each success starts the next upload from a new
     * thread, and each stage adds its keys to one shared JSON object. The finished JSON, with the
     * zip password and any caption, is scheduled as type 4. A zip error returns with no failure
     * callback.
     */
    private void uploadImageToSchedule(final GroupInfo groupInfo, final File[] images, final String zipPwd, final String msg, final long sendTime) {
        final File zip_thumb_file = new File(images[0].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zip_thumb_file.exists()) {
            zip_thumb_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_thumb_file.getAbsolutePath(), images[0], zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        final File zip_image_file = new File(images[1].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zip_image_file.exists()) {
            zip_image_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_image_file.getAbsolutePath(), images[1], zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        File tempFile = null;
        if (images.length > 2) {
            tempFile = new File(images[2].getParent(), UUID.randomUUID().toString() + ".zip");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                ZipUtil.zipFile(tempFile.getAbsolutePath(), images[2], zipPwd);
            } catch (ZipException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Uses a placeholder with an empty path when there is no GIF. The check before the GIF
            // upload tests this path, so no zip is uploaded.
            tempFile = new File("");
        }

        final File zip_gif_file = tempFile;

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object returnObject) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) returnObject;
                        // Shared by the nested callbacks. Each stage adds its keys before it
                        // starts the next upload, so the writes happen in a fixed order.
                        final JsonObject jsonObject = new JsonObject();
                        zip_thumb_file.deleteOnExit();
                        jsonObject.addProperty("thumb_key", data.getKey());
                        jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(data.getKey()));

                        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object returnObject) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData data = (FileData) returnObject;
                                        zip_image_file.deleteOnExit();
                                        jsonObject.addProperty("image_key", data.getKey());
                                        jsonObject.addProperty("original_image_url", ServerConstant.getS3Domain(data.getKey()));
                                        jsonObject.addProperty("zip_password", zipPwd);
                                        // A null or empty caption leaves the msg key out of the
                                        // JSON.
                                        if (msg != null && !msg.isEmpty()) {
                                            jsonObject.addProperty("msg", msg);
                                        }

                                        if (images.length > 2 && !zip_gif_file.toString().isEmpty()) {
                                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                @Override
                                                public void onRequestSuccess(Object returnObject) {
                                                    new Thread(() -> {
                                                        FileData data = (FileData) returnObject;
                                                        zip_gif_file.deleteOnExit();
                                                        jsonObject.addProperty("gif_key", data.getKey());
                                                        String msgBean = jsonObject.toString();
                                                        if (!encodeScheduleMessageAndSend(groupInfo, msgBean, sendTime, msgBean, 4)) {
                                                            sendMessageCallBack.sendScheduleMessageFail(0, -2);
                                                        }
                                                    }).start();
                                                }

                                                @Override
                                                public void onRequestFail(Exception e) {
                                                    new Thread(() -> {
                                                        try {
                                                            // Joining the current thread on itself cannot finish
                                                            // early, so this acts as a 2000 ms pause before the
                                                            // failure is reported.
                                                            Thread.currentThread().join(2000);
                                                            sendMessageCallBack.sendScheduleMessageFail(0, -2);
                                                        } catch (Exception ex) {
                                                        }
                                                    }).start();
                                                }
                                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_gif_file,
                                                    (current, total) -> Log.i(TAG, current + " x " + total));
                                        } else {
                                            String msgBean = jsonObject.toString();
                                            if (!encodeScheduleMessageAndSend(groupInfo, msgBean, sendTime, msgBean, 4)) {
                                                sendMessageCallBack.sendScheduleMessageFail(0, -2);
                                            }
                                        }
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // An image upload failure is reported at once, without the 2 s
                                // pause used for a GIF failure.
                                sendMessageCallBack.sendScheduleMessageFail(0, -2);
                            }
                        };

                        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_image_file,
                                (current, total) -> Log.i(TAG, current + " x " + total));
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                sendMessageCallBack.sendScheduleMessageFail(0, -2);
            }
        };

        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_thumb_file,
                (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Runs one image upload chain at a time. If checkSending is set and the last chain began less
     * than 180000 ms ago, it returns and leaves the bean queued. For example, with a start 60 s
     * ago, the start plus 180000 is still later than now, so the send waits. After 180 s it starts
     * anyway. Calls from checkSendImageList pass false and skip the guard. The chain uploads the
     * thumbnail (status 1), the image (status 2) and the optional GIF, then sends as type 4.
     */
    private void uploadImage(final SendImageBean sendImageInfo, final boolean checkSending) {
        // Returns the bean already queued for the same messageId, if there is one, so a rerun uses
        // the first bean's files and password.
        final SendImageBean sendBean = AddToSendImageBean(sendImageInfo);
        if (checkSending && isSendingImg > 0 && isSendingImg + 180000L > SyncTimeUtil.getTime()) {
            // Skips only when the stored start is strictly earlier than now. A start stamped in
            // the same millisecond falls through and starts again.
            if (isSendingImg < SyncTimeUtil.getTime()) {
                return;
            }
        }
        isSendingImg = SyncTimeUtil.getTime();

        final GroupInfo groupInfo = sendBean.getGroupInfo();
        final File[] images = sendBean.getImages();
        final String zipPwd = sendBean.getZipPassword();
        final long messageId = sendBean.getMessageId();
        // The random zip name keeps concurrent or repeated uploads of the same picture from
        // overwriting each other's archive.
        final File zip_thumb_file = new File(images[0].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zip_thumb_file.exists()) {
            zip_thumb_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_thumb_file.getAbsolutePath(), images[0], zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        final File zip_image_file = new File(images[1].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zip_image_file.exists()) {
            zip_image_file.delete();
        }
        try {
            ZipUtil.zipFile(zip_image_file.getAbsolutePath(), images[1], zipPwd);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        File tempFile = null;
        if (images.length > 2) {
            tempFile = new File(images[2].getParent(), UUID.randomUUID().toString() + ".zip");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                ZipUtil.zipFile(tempFile.getAbsolutePath(), images[2], zipPwd);
            } catch (ZipException e) {
                e.printStackTrace();
                return;
            }
        } else {
            tempFile = new File("");
        }

        final File zip_gif_file = tempFile;

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object returnObject) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) returnObject;
                        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                        // If the row was deleted during the upload, the bean is dropped and the
                        // next queued image is started.
                        if (message == null) {
                            removeSendImageBean(sendBean);
                            checkSendImageList();
                            return;
                        }

                        zip_thumb_file.delete();

                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(message.getMsg());
                        JsonObject object = element.getAsJsonObject();
                        object.addProperty("thumb_key", data.getKey());
                        object.addProperty("preview_image_url", ServerConstant.getS3Domain(data.getKey()));
                        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 1);

                        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object returnObject) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileData data = (FileData) returnObject;
                                        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                                        if (message == null) {
                                            removeSendImageBean(sendBean);
                                            checkSendImageList();
                                            return;
                                        }

                                        zip_image_file.delete();

                                        JsonParser parser = new JsonParser();
                                        JsonElement element = parser.parse(message.getMsg());
                                        JsonObject object = element.getAsJsonObject();
                                        object.addProperty("image_key", data.getKey());
                                        object.addProperty("original_image_url", ServerConstant.getS3Domain(data.getKey()));

                                        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                                        secureCommDBManager.updateGroupMessageStatusById(messageId, 2);

                                        // The GIF is uploaded only when a third file exists and
                                        // its zip was made. Otherwise the message is sent right
                                        // after the image.
                                        if (images.length > 2 && !zip_gif_file.toString().isEmpty()) {
                                            FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                @Override
                                                public void onRequestSuccess(Object returnObject) {
                                                    new Thread(() -> {
                                                        FileData data = (FileData) returnObject;
                                                        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
                                                        if (message == null) {
                                                            removeSendImageBean(sendBean);
                                                            checkSendImageList();
                                                            return;
                                                        }

                                                        zip_gif_file.delete();

                                                        JsonParser parser = new JsonParser();
                                                        JsonElement element = parser.parse(message.getMsg());
                                                        JsonObject object = element.getAsJsonObject();
                                                        object.addProperty("gif_key", data.getKey());

                                                        secureCommDBManager.updateGroupMessageById(messageId, object.toString());
                                                        secureCommDBManager.updateGroupMessageStatusById(messageId, 2);

                                                        // Sends only after gif_key is stored, then removes
                                                        // this bean and moves the queue on.
                                                        sendMessageById(groupInfo, messageId, 4);
                                                        removeSendImageBean(sendBean);
                                                        checkSendImageList();
                                                    }).start();
                                                }

                                                @Override
                                                public void onRequestFail(Exception e) {
                                                    // On failure the bean stays queued. After a 2 s
                                                    // pause, checkSendImageList restarts the head of the
                                                    // queue, which retries this bean with new zips while
                                                    // it is still first.
                                                    new Thread(() -> {
                                                        try {
                                                            Thread.currentThread().join(2000);
                                                            checkSendImageList();
                                                        } catch (Exception ex) {
                                                        }
                                                    }).start();
                                                }
                                            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_gif_file,
                                                    (current, total) -> Log.i(TAG, current + " x " + total));
                                        } else {
                                            sendMessageById(groupInfo, messageId, 4);
                                            removeSendImageBean(sendBean);
                                            checkSendImageList();
                                        }
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                new Thread(() -> {
                                    try {
                                        Thread.currentThread().join(2000);
                                        checkSendImageList();
                                    } catch (Exception ex) {
                                    }
                                }).start();
                            }
                        };

                        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_image_file,
                                (current, total) -> Log.i(TAG, current + " x " + total));
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed thumbnail upload removes all three zips before the retry, because a
                // retry makes new ones under new random names.
                zip_thumb_file.delete();
                zip_image_file.delete();
                zip_gif_file.delete();
                new Thread(() -> {
                    try {
                        Thread.currentThread().join(2000);
                        checkSendImageList();
                    } catch (Exception ex) {
                    }
                }).start();
            }
        };

        FileManager.getInstance().uploadFileV3(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), zip_thumb_file,
                (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Adds the bean unless an equal one, or one with the same messageId, is already queued; in
     * those cases it returns the queued bean. For example, two beans for message 42 both resolve
     * to the first one. Synchronized on the presenter, like the other queue helpers.
     */
    private synchronized SendImageBean AddToSendImageBean(SendImageBean sendImageBean) {
        if (sendImageList.contains(sendImageBean)) {
            return sendImageBean;
        }
        for (SendImageBean b : sendImageList) {
            if (b.getMessageId() == sendImageBean.getMessageId()) {
                return b;
            }
        }
        sendImageList.add(sendImageBean);
        return sendImageBean;
    }

    /**
     * Removes by equals, so the exact bean returned by AddToSendImageBean should be passed in.
     */
    private synchronized void removeSendImageBean(SendImageBean sendImageBean) {
        sendImageList.remove(sendImageBean);
    }

    /**
     * An empty queue resets isSendingImg to 0, so the next sendImageMessage starts at once.
     * Otherwise it restarts element 0 with the guard off. This zips the files while holding the
     * presenter's lock, and Java's reentrant monitors let the nested synchronized calls go
     * through.
     */
    private synchronized void checkSendImageList() {
        if (sendImageList.size() == 0) {
            isSendingImg = 0L;
        } else {
            uploadImage(sendImageList.get(0),false);
        }
    }

    @Override
    public void sendEditMessage(GroupInfo groupInfo, GroupChatMessage msg) {
        if (groupInfo == null || msg == null) {
            return;
        }

        MsgContentBean message_data = new MsgContentBean(msg.getMsg(), msg.getMsgType());
        String originalMsg = "";
        // A type 0 message whose content cannot be read as a structured body is wrapped as a plain
        // text JSON message.
        if (message_data.getContent().length() == 0 && msg.getMsgType() == 0) {
            originalMsg = MqttMessageUtil.createJsonMessage(msg.getMsg());
        } else {
            originalMsg = message_data.getContent();
        }

        if (originalMsg.length() == 0) {
            return;
        }

        long globalIdToEdit = 0;
        // A message this account sent from this device (fromDevice 0) is referenced by its local
        // id. Messages from other devices or other members use the transport id trId.
        if (msg.getOwner().equals(account)) {
            if (msg.getFromDevice() == 0) {
                globalIdToEdit = msg.getId();
            } else {
                globalIdToEdit = msg.getTrId();
            }
        } else {
            globalIdToEdit = msg.getTrId();
        }

        SendDataMessagePayload sendDataMessagePayload;
        // The hash key comes from "chatroom/<groupId>/MessageBox" and the account. keyShuffle
        // combines it with the group AES key into two hex strings, which are turned into bytes as
        // the first two arguments to encryptAESMessage.
        String hashKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);
        String aesKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());
        String[] convertedKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashKey);

        String encryMsg = "";
        try {
            encryMsg = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[1]), originalMsg);
        } catch (Exception e) {
        }

        if (encryMsg.length() == 0) {
            return;
        }

        String receiver = getRecieverFromGroupInfo(groupInfo);
        sendDataMessagePayload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account),
                globalIdToEdit, msg.getTrTime(),
                71,
                6, encryMsg, hashKey, 0L, "",
                0,
                msg.getFromDevice(),
                receiver,
                SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account),
                groupInfo.getRead_to_delete_millisecond(),
                msg.getTrTime() + groupInfo.getSendDueDate());
        sendDataMessagePayload.setEditGlobalId(msg.getGlobalId());
        sendDataMessagePayload.setDuplicateCheckMode(2);
        final DataSendMessage message = new DataSendMessage(0L, 71, groupInfo.getId().toString(), sendDataMessagePayload, true);
        sendMessageManager.sendTextMessage(message);
    }

    @Override
    public void sendMessageById(GroupInfo groupInfo, long messageId, int messageType) {
        if (groupInfo == null) {
            return;
        }

        GroupChatMessage message = secureCommDBManager.getGroupMessageById(messageId);
        if (message == null) {
            return;
        }

        switch (messageType) {
            case 0:
            case 30:
            case 130:
            case 200:
            case 906:
            case 33:
            case 34:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 700:
            case 701:
            case 702:
                encodeMessageAndSend(groupInfo, message);
                break;
            default:
                break;
        }

        // Logs an event and a marketing mission entry whenever the group has read-to-delete on,
        // whether or not the switch sent anything.
        if (groupInfo.getRead_to_delete_millisecond() > 0) {
            Log.writeEventLogToFireBase(Log.k_group_send_read_to_delete_msg, null, application);// Firebase log
            Tools.setMarketingMissionLog(6L, account);
        }
    }

    /**
     * Maps the stored message type to its control type. Types 200, 700, 701, 702 and 906 send the
     * stored original body unchanged. Other types extract the content through MsgContentBean, and
     * a type 0 row with no extractable content is wrapped as plain text. The body is encrypted
     * with the group-derived keys and sent with receiver "*", the row id and an expiry of trTime
     * plus the group's send due date.
     */
    private void encodeMessageAndSend(GroupInfo groupInfo, GroupChatMessage message) {
        if (groupInfo == null || message == null) {
            return;
        }

        String hashKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);
        String aesKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());
        String[] convertedKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashKey);

        int messageType = MqttMessageUtil.getMessageControlType(message.getMsgType());
        String originMsg = "";
        switch (messageType) {
            case 200:
            case 700:
            case 701:
            case 702:
            case 906:
                originMsg = message.getOriMsg();
                break;
            default:
                MsgContentBean message_data = new MsgContentBean(message.getOriMsg(), message.getMsgType());
                if (message_data.getContent().length() == 0 && message.getMsgType() == 0) {
                    originMsg = MqttMessageUtil.createJsonMessage(message.getOriMsg());
                } else {
                    originMsg = message_data.getContent();
                }
                break;
        }

        String encryMsg = "";
        try {
            encryMsg = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[1]), originMsg);
        } catch (Exception e) {
        }

        // Nothing is sent when the key lookup or encryption failed and left the result empty.
        if (encryMsg.length() == 0) {
            return;
        }

        SendDataMessagePayload sendDataMessagePayload;
        sendDataMessagePayload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account),
                message.getId(),
                message.getTrTime(),
                messageType,
                "*",
                6, 0L, encryMsg, hashKey, 0, 0,
                SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account),
                groupInfo.getRead_to_delete_millisecond(),
                message.getTrTime() + groupInfo.getSendDueDate());
        final DataSendMessage dataMessage = new DataSendMessage(message.getId(), messageType, groupInfo.getId().toString(), sendDataMessagePayload, true);
        sendMessageManager.sendTextMessage(dataMessage);
    }

    /**
     * Returns false only when encryption produced nothing. Otherwise it queues the payload with
     * SendMessageManager for sendTime and returns true. The payload uses local id -1, a new random
     * UUID in the device id slot, expiry 0 and duplicate-check mode 1. It is called from the
     * upload threads as well as the caller's thread.
     */
    private boolean encodeScheduleMessageAndSend(GroupInfo groupInfo, String jsonMessage, long sendTime, String orgMessage, int messageType) {
        String hashKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);
        String aesKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());
        String[] convertedKeys = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashKey);

        String encryMsg = "";
        try {
            encryMsg = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(convertedKeys[1]), jsonMessage);
        } catch (Exception e) {
        }

        if (encryMsg.length() == 0) {
            return false;
        }

        SendDataMessagePayload sendDataMessagePayload;
        sendDataMessagePayload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account),
                -1L,
                SyncTimeUtil.getTime(),
                messageType,
                getRecieverFromGroupInfo(groupInfo),
                6, 0L, encryMsg, hashKey,
                3, 0,
                SyncTimeUtil.getTime(),
                UUID.randomUUID().toString(),
                groupInfo.getRead_to_delete_millisecond(),
                0L);

        // Mode 1 here differs from mode 2 used for edits. SendMessageManager decides what each
        // mode means.
        sendDataMessagePayload.setDuplicateCheckMode(1);

        final DataSendMessage dataMessage = new DataSendMessage(
                sendDataMessagePayload.getMessageId(),
                messageType, groupInfo.getId().toString(), sendDataMessagePayload, true);
        sendMessageManager.sendScheduleMessage(dataMessage, sendTime, orgMessage);

        return true;
    }

    /**
     * For type 30, parses the quoted body as JSON and adds global_id. For types 0 and 71 with both
     * a quote body and a quote name, takes the msg field from the quoted JSON when present. For
     * example, {"msg":"hi"} quoted from "u1" gives createJsonMessage(original, "u1", "hi"). If
     * that JSON cannot be parsed, the raw quote body is used. Without a quote the text is wrapped
     * alone, and any other type returns "".
     */
    private String createJsonString(String original, String msg, String quoteName, long globalId, int messageType) {
        String jsonString = "";

        switch (messageType) {
            case 30:
                JsonObject jsonObj = jsonParser.parse(msg).getAsJsonObject();
                jsonObj.addProperty("global_id", globalId);
                jsonString = jsonObj.toString();

                break;
            case 71:
            case 0:
                if (!msg.equals("") && !quoteName.equals("")) {
                    try {
                        JsonObject jObject = jsonParser.parse(msg).getAsJsonObject();
                        if (jObject.has("msg")) {
                            msg = jObject.get("msg").getAsString();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "createJsonMessage MESSAGE_TYPE_QUOTE json error:" + e);
                        e.printStackTrace();
                    }

                    jsonString = MqttMessageUtil.createJsonMessage(original, quoteName, msg);
                } else {
                    jsonString = MqttMessageUtil.createJsonMessage(original);
                }
                break;
            default:
                break;
        }

        return jsonString;
    }

    /**
     * Uses one timestamp for both time fields and stores the row with status 1. It notifies
     * saveMessageDone only when a callback exists, so presenters made by getInstance skip it. The
     * returned Long is unboxed by every caller.
     */
    private Long saveGroupMessage(long groupId, String message, int messageType, long readDeleteSec, String receiver) {
        long now = SyncTimeUtil.getTime();
        Long id = secureCommDBManager.saveGroupTextMessage(groupId, messageType, account, receiver, message, 1, 0L, "", now, 0, now, -1L, PreferenceUtil.getInstance().getUUID(account), readDeleteSec);
        if (sendMessageCallBack != null) {
            sendMessageCallBack.saveMessageDone();
        }
        return id;
    }

    /**
     * Always returns "*", so video rows carry the same receiver as all other group rows.
     */
    private String getReceiver() {
        String reciever = "*";

        return reciever;
    }

    /**
     * Ignores groupInfo and always returns "*".
     */
    private String getRecieverFromGroupInfo(GroupInfo groupInfo) {
        String reciever = "*";

        return reciever;
    }
}
