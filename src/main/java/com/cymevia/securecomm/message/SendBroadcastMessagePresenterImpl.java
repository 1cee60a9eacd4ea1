/*
 * Creates, stores, uploads and sends broadcast messages addressed to every member of a tag, with
 * one presenter per account. Each send method first saves a local row. The row id serves as the
 * track id and is marked as in progress in the account's GlobalData handling map. The method then
 * either sends at once, or first zips the media under a fresh AES password and uploads it. Upload
 * callbacks write the returned keys and URLs into the stored message JSON and raise its status
 * step by step, and the last step calls sendBroadcastMessage, which posts one request listing a
 * topic per member. The resend methods read that status to resume the chain where it stopped,
 * while a registered BroadcastMessageCallBack receives toasts, progress and refresh requests.
 */
package com.cymevia.securecomm.message;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;


import com.giphy.sdk.core.models.Media;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class SendBroadcastMessagePresenterImpl implements SendBroadcastMessagePresenter {

    /**
     * Holds one presenter per account string, filled lazily by getInstance; no shown code removes
     * an entry, so each presenter and its account-bound DB manager stay reachable through this
     * map.
     */
    private static HashMap<String, SendBroadcastMessagePresenterImpl> instanceMap = new HashMap<>();
    private SecureCommDBManager mDBManager;
    private SendMessageCallBack sendMessageCallBack;
    /**
     * Set only through registerCallBack and null until then, which is why many paths test it
     * before use.
     */
    private SendBroadcastMessagePresenter.BroadcastMessageCallBack broadcastMessageCallBack;
    private String account;
    private JsonParser jsonParser = new JsonParser();
    private Context mContext;
    /**
     * Built with the constructor's SendMessageCallBack; in the shown code it only receives file
     * upload progress keyed by track id.
     */
    private SendMessageManager sendMessageManager;

    /**
     * Returns the cached presenter for the account, creating one when the key is missing or mapped
     * to null. Presenters made here pass a null SendMessageCallBack, so their SendMessageManager
     * is built with none.
     */
    public static SendBroadcastMessagePresenterImpl getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            SendBroadcastMessagePresenterImpl instance = new SendBroadcastMessagePresenterImpl(null, account);
            instanceMap.put(account, instance);
        }

        return instanceMap.get(account);
    }

    /**
     * Binds the presenter to one account: the DB manager is looked up and the SendMessageManager
     * is built for that account, while the context is the application instance rather than any
     * Activity.
     */
    public SendBroadcastMessagePresenterImpl(SendMessageCallBack sendMessageCallBack, String account) {

        this.account = account;
        this.sendMessageCallBack = sendMessageCallBack;
        mContext = SecureCommApplication.getInstance();
        mDBManager = SecureCommDBManager.getInstance(account);
        sendMessageManager = new SendMessageManager(sendMessageCallBack, account);


    }

    @Override
    public void registerCallBack(BroadcastMessageCallBack broadcastMessageCallBack) {
        this.broadcastMessageCallBack = broadcastMessageCallBack;
    }

    @Override
    public void sendBroadcastTextMessage(TagBean tagBean, String text, BroadcastMessage quoteMessage, float messageTimeInSecond) {
        String msg = MqttMessageUtil.createJsonMessage(text, null, null,
                -1L, messageTimeInSecond, null, null);
        long trackId = saveBroadcastMessage(tagBean.getTagId(), msg, 0, 0L);
        GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(trackId, true);
        sendBroadcastMessage(tagBean, trackId, 0);
    }

    @Override
    public void sendBroadcastFileMessage(TagBean tagBean, File uri) {
        if ((tagBean == null) || (uri == null)) {
            return;
        }
        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String msg = MqttMessageUtil.createLocalFileMessage("", "",
                uri.getAbsolutePath(), uri.length(), uri.getName(), aesKey, 0);
        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 8, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            prepareUploadFile(tagBean, uri, aesKey, rowId);
        }
    }

    @Override
    public void sendBroadcastStickerMessage(TagBean tagBean, StickerBean stickerBean) {
        if (tagBean == null || stickerBean == null) {
            return;
        }
        String msg = MqttMessageUtil.createLocalStickerMessage(stickerBean.getProductId(), stickerBean.getStickerId(),
                stickerBean.getName(), null, null, -1L);

        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 33, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            sendBroadcastMessage(tagBean, rowId, 33);
        }
    }

    @Override
    public void sendBroadcastImageMessage(TagBean tagBean, File[] files, int width, int height, String extra) {
        if (tagBean == null || files == null) {
            return;
        }
        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String msg = MqttMessageUtil.createLocalImageMessageWithSize("", files[0].getPath(), "", files[1].getPath(), "", "", aesKey, 0, width, height, extra);

        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 2, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            prepareUploadImage(tagBean, files, aesKey, rowId);
        }
    }

    @Override
    public void sendBroadcastContactInfoMessage(TagBean tagBean, String userId) {
        if (tagBean == null || userId.isEmpty()) {
            return;
        }

        String msg = MqttMessageUtil.createContactInfoMessage(userId);
        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 34, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            sendBroadcastMessage(tagBean, rowId, 34);
        }
    }

    @Override
    public void sendBroadcastAudioMessage(TagBean tagBean, File uri, long messageTimeInSecond) {
        if (tagBean == null || uri == null) {
            return;
        }
        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String msg = MqttMessageUtil.createLocalVoiceMessage(null, uri.getPath(), messageTimeInSecond,
                aesKey);

        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 3, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            uploadVoiceFile(tagBean, uri, aesKey, rowId);
        }
    }

    @Override
    public void sendBroadcastAudioMessageExtra(TagBean tagBean, File uri, long messageTimeInSecond, String originTranslation) {
        if (tagBean == null || uri == null) {
            return;
        }
        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String msg = MqttMessageUtil.createLocalVoiceMsg(null, uri.getPath(), messageTimeInSecond,
                aesKey, originTranslation);

        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 3, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            uploadVoiceFile(tagBean, uri, aesKey, rowId);
        }
    }

    @Override
    public void sendBroadcastGifMessage(TagBean tagBean, Media media) {
        if (tagBean == null || media == null) {
            return;
        }
        String msg = MqttMessageUtil.createLocalGifMessage(media.getId());

        if (msg.length() > 0) {
            long rowId = saveBroadcastMessage(tagBean.getTagId(), msg, 7, 0L);
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(rowId, true);
            sendBroadcastMessage(tagBean, rowId, 7);
        }
    }

    @Override
    public void sendBroadcastMessage(TagBean tagBean, long trackId, int messageType) {
        if (tagBean == null) {
            return;
        }
        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
        if (broadcastMessage == null) {
            return;
        }
        // only these message control types are broadcast
        switch (messageType) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 30:
            case 33:
            case 34:
            case 130:
            case 200:
                encodeMessageAndSend(tagBean, broadcastMessage);
                break;
            case 1:
            case 2:
            default:
                break;
        }

    }

    /**
     * Builds and posts one broadcast request for the whole tag and clears the handling entry when
     * the server answers. The body carries the sender's account id and main account name, a
     * payload string holding the Base64 of the original message, and a messages array with one
     * entry per tag member. The control type put in the payload is recomputed from the stored
     * message type, not taken from the caller.
     */
    private void encodeMessageAndSend(TagBean tagBean, BroadcastMessage broadcastMessage) {
        if (tagBean == null || broadcastMessage == null) {
            return;
        }
        int messageType = MqttMessageUtil.getMessageControlType(broadcastMessage.getMsgType());
        long trackId = broadcastMessage.getId();
        // Runs when the broadcast call returns; every outcome, success or failure, removes the
        // track id from the handling map, so the id no longer counts as in progress.
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                JSONObject retObj = (JSONObject) data;

                try {
                    // On status 1 the row's status becomes the published status that Tools derives
                    // from the message type; 429 and every other code leave the row status
                    // unchanged and only report to the listener.
                    int retCode = retObj.getInt("status");
                    if (retCode == 1) {
                        mDBManager.updateBroadcastMessageStatusById(trackId, Tools.getMessagePublishMqttStatusByMsgType(broadcastMessage.getMsgType()));
                    } else if (retCode == 429) {
                        // broadcast frequency limit reached; "limit" is in seconds
                        long timeLimit = retObj.getInt("limit");
                        if (broadcastMessageCallBack != null) {
                            // With a limit of 90 the formatter gets 90 * 1000 = 90000 ms, which
                            // convertToReadableTime turns into readable text for the
                            // frequency-limit toast.
                            String msg = mContext.getString(R.string.send_broadcast_frequency_limit, Tools.convertToReadableTime(timeLimit * 1000L));
                            broadcastMessageCallBack.showToast(msg);
                        }
                    } else {
                        if (broadcastMessageCallBack != null) {
                            broadcastMessageCallBack.showBroadcastErrorToast(retCode);
                        }
                    }
                } catch (Exception e) {
                    if (broadcastMessageCallBack != null) {
                        broadcastMessageCallBack.showBroadcastErrorToast(-2);
                    }
                }
                GlobalData.getInstance(account).getHandlingBroadcastHashmap().remove(trackId);
                if (broadcastMessageCallBack != null) {
                    broadcastMessageCallBack.refreshRoomUI();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (broadcastMessageCallBack != null) {
                    broadcastMessageCallBack.showBroadcastErrorToast(-1);
                    broadcastMessageCallBack.refreshRoomUI();
                }
                GlobalData.getInstance(account).getHandlingBroadcastHashmap().remove(trackId);

            }
        };

        // Each member becomes one JSON entry with a topic. Contact type 1 addresses a user's
        // MessageBox by user name, and type 2 addresses a chatroom's MessageBox by id with
        // receiver "*". A member of any other type still gets an entry with an empty topic, and a
        // null member list sends an empty array.
        ArrayList<TagContactBean> tagContactBeanArrayList = tagBean.getTagMembers();
        JSONArray messageArrayJson = new JSONArray();
        if (tagContactBeanArrayList != null) {
            for (TagContactBean contactBean : tagContactBeanArrayList) {
                try {
                    JSONObject messageObject = new JSONObject();
                    String topic = "";
                    if (contactBean.getContactType() == 1) {
                        topic = "user/" + contactBean.getUserName() + "/MessageBox";
                        messageObject.put("receiver", contactBean.getUserName());
                        messageObject.put("receivedUserId", contactBean.getUserId());
                        messageObject.put("receivedUserName", contactBean.getUserName());

                    } else if (contactBean.getContactType() == 2) {
                        topic = "chatroom/" + contactBean.getUserId() + "/MessageBox";
                        mDBManager.getGroupInfoById(contactBean.getUserId());
                        messageObject.put("receiver", "*");
                        messageObject.put("receivedGroupId", contactBean.getUserId());
                    }
                    messageObject.put("topic", topic);
                    messageArrayJson.put(messageObject);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        // Receivers get the stored original message text Base64-encoded inside the payload, with
        // the send time taken from SyncTimeUtil, the same clock used when saving.
        String base64Msg = SecureKeyUtil.getInstance().encodeStringToBase64(broadcastMessage.getOriMsg());

        SendDataMessagePayload sendDataMessagePayload = new SendDataMessagePayload(account,
                PreferenceUtil.getInstance().getNickName(account), broadcastMessage.getId(), broadcastMessage.getTrTime()
                , messageType, "", 7, 0L,
                base64Msg, "", 4, 0,
                SyncTimeUtil.getTime(), "", 0L, 0L);
        JSONObject dataJsonObject = new JSONObject();
        // A failure while filling the body is swallowed, so the request still goes out with
        // whichever fields were set before it.
        try {
            dataJsonObject.put("userId", PreferenceUtil.getInstance().getAccountId(account));
            dataJsonObject.put("userName", PreferenceUtil.getInstance().getMainAccount());
            dataJsonObject.put("payload", sendDataMessagePayload.toString());
            dataJsonObject.put("messages", messageArrayJson);
        } catch (Exception ignored) {

        }
        // The request uses the account's id and token from PreferenceUtil; its reply is handled by
        // responseListener above.
        AccountManager.getInstance().broadcast(responseListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), dataJsonObject);
        // This first refresh happens before any reply arrives; the listener triggers another one
        // when the result comes back.
        if (broadcastMessageCallBack != null) {
            broadcastMessageCallBack.refreshRoomUI();
        }
    }

    private static final String TAG = SendBroadcastMessagePresenterImpl.class.getName();

    /**
     * Zips the thumbnail (file[0]) and the original (file[1]) separately, each into a UUID-named
     * archive beside its source and protected with aesKey. A ZipException on either archive stops
     * here, with nothing uploaded and no listener call.
     */
    private void prepareUploadImage(TagBean tagBean, File[] file, String aesKey, long trackId) {
        File thumbZipFile = new File(file[0].getParent(), UUID.randomUUID().toString() + ".zip");
        if (thumbZipFile.exists()) {
            thumbZipFile.delete();
        }
        try {
            ZipUtil.zipFile(thumbZipFile.getAbsolutePath(), file[0], aesKey);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        File oriZipFile = new File(file[1].getParent(), UUID.randomUUID().toString() + ".zip");
        if (oriZipFile.exists()) {
            oriZipFile.delete();
        }
        try {
            ZipUtil.zipFile(oriZipFile.getAbsolutePath(), file[1], aesKey);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }
        // Only the thumbnail upload starts here; the original upload starts from its success
        // handler after thumb_key is stored, so the two uploads of one message never overlap.
        uploadImageThumb(trackId, tagBean, thumbZipFile, oriZipFile);

    }

    /**
     * Uploads the thumbnail archive with RxJava on an IO thread and handles the result on the main
     * thread. On success it stores thumb_key and preview_image_url, sets the row status to 1 and
     * starts the original upload on a new thread. An empty body or key, or a row that no longer
     * exists, ends the chain without advancing the status.
     */
    private void uploadImageThumb(long trackId, TagBean tagBean, File thumbZipFile, File oriZipFile) {
        DisposableSingleObserver disposableSingleObserver = new DisposableSingleObserver<Response<FileData>>() {
            @Override
            public void onSuccess(Response<FileData> response) {
                response.code();
                FileData result = response.body();
                if (result == null || result.getKey() == null || result.getKey().isEmpty()) {
                    return;
                }

                // Example: a returned key "abc" is stored as "abc@v2", and getS3Domain also
                // receives the suffixed key to build the preview URL.
                result.setKey(result.getKey() + "@v2");
                BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
                if (broadcastMessage == null) {
                    return;
                }

                // The zip is no longer needed once its key is returned, so it is removed now.
                thumbZipFile.delete();
                JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
                jsonObject.addProperty("thumb_key", result.getKey());
                jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(result.getKey()));
                mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
                mDBManager.updateBroadcastMessageStatusById(trackId, 1);

                new Thread(() -> uploadImageOri(trackId, tagBean, oriZipFile)).start();

            }

            @Override
            public void onError(Throwable e) {
                broadcastMessageCallBack.showErrorToast();
            }
        };

        FileManager.getInstance().uploadFileV3RX(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), thumbZipFile, (done, total) -> Log.i(TAG, done + " x " + total))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableSingleObserver);

    }

    private void uploadImageOri(long trackId, TagBean tagBean, File oriZipFile) {
        DisposableSingleObserver disposableSingleObserver = new DisposableSingleObserver<Response<FileData>>() {
            @Override
            public void onSuccess(Response<FileData> response) {
                response.code();
                FileData result = response.body();
                if (result == null || result.getKey() == null || result.getKey().isEmpty()) {
                    return;
                }

                result.setKey(result.getKey() + "@v2");
                BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
                if (broadcastMessage == null) {
                    return;
                }


                oriZipFile.delete();
                // The row is reloaded and its current JSON extended, so keys written by earlier
                // steps, such as thumb_key, are kept when image_key is added.
                JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
                jsonObject.addProperty("image_key", result.getKey());
                jsonObject.addProperty("original_image_url", ServerConstant.getS3Domain(result.getKey()));
                mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
                mDBManager.updateBroadcastMessageStatusById(trackId, 2);
                sendBroadcastMessage(tagBean, trackId, 4);
            }

            @Override
            public void onError(Throwable e) {
                broadcastMessageCallBack.showErrorToast();
            }
        };

        FileManager.getInstance().uploadFileV3RX(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), oriZipFile, (done, total) -> Log.i(TAG, done + " x " + total))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableSingleObserver);
    }

    /**
     * Zips the recording to its own path plus ".zip" and uploads it through the callback form of
     * uploadFileV3. Success hands off to uploadVoiceFileSuccess on a new thread; failure clears
     * the handling entry and, when a listener exists, shows an error and refreshes.
     */
    private void uploadVoiceFile(TagBean uploadTagBean, File file, String aesKey, long trackId) {
        // The archive name is fixed by the source path, unlike the UUID names used for images and
        // files, so a resend deletes and rebuilds the same archive.
        File zipFile = new File(file.getAbsolutePath() + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), file, aesKey);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                new Thread() {
                    @Override
                    public void run() {
                        uploadVoiceFileSuccess(data, trackId, zipFile, uploadTagBean);
                    }
                }.start();

            }

            @Override
            public void onRequestFail(Exception e) {
                GlobalData.getInstance(account).getHandlingBroadcastHashmap().remove(trackId);
                if (broadcastMessageCallBack != null) {
                    broadcastMessageCallBack.showErrorToast();
                    broadcastMessageCallBack.refreshRoomUI();
                }
            }
        };

        FileManager.getInstance().uploadFileV3(responseListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), zipFile, (done, total) -> Log.i(TAG, done + " x " + total));
    }

    private void uploadVoiceFileSuccess(Object data, long trackId, File zipFile, TagBean tagBean) {

        FileData fileData = (FileData) data;
        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
        if (broadcastMessage == null) {
            return;
        }

        zipFile.delete();
        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("voice_key", fileData.getKey());
        jsonObject.addProperty("voice_url", ServerConstant.getS3Domain(fileData.getKey()));
        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
        mDBManager.updateBroadcastMessageStatusById(trackId, 1);
        sendBroadcastMessage(tagBean, trackId, 5);
    }

    @Override
    public Long saveBroadcastMessage(long tagId, String message, int messageType, long formatId) {
        long now = SyncTimeUtil.getTime();
        Tools.getMessagePublishMqttStatusByMsgType(messageType);
        Long trackId = mDBManager.saveBroadcastMessage(tagId, messageType, -1L, account, "", message, 1,
                0L, "", now, false, 2, now, -1L, PreferenceUtil.getInstance().getUUID(account), formatId);
        if (broadcastMessageCallBack != null) {
            broadcastMessageCallBack.saveMessageDone();
        }
        return trackId;
    }

    /**
     * Zips the file with aesKey into a UUID-named archive in the same folder and hands it to
     * uploadFile; a ZipException ends the send with no upload and no listener call.
     */
    private void prepareUploadFile(TagBean tagBean, File uri, String aesKey, long rowId) {

        File zipFile = new File(uri.getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), uri, aesKey);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        uploadFile(rowId, tagBean, zipFile);
    }

    /**
     * Uploads the file archive. Both success and failure first report progress 101 for the track
     * id. Success then, on a new thread, stores file_key (no URL is added), sets status 1 and
     * broadcasts with control type 8.
     */
    private void uploadFile(long trackId, TagBean uploadTagBean, File zipFile) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                new Thread() {
                    @Override
                    public void run() {
                        sendMessageManager.setCallBackProgress(trackId, 101, true);
                        FileData fileData = (FileData) data;
                        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
                        if (broadcastMessage == null) {
                            return;
                        }

                        zipFile.delete();
                        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
                        jsonObject.addProperty("file_key", fileData.getKey());
                        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
                        mDBManager.updateBroadcastMessageStatusById(trackId, 1);
                        sendBroadcastMessage(uploadTagBean, trackId, 8);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                sendMessageManager.setCallBackProgress(trackId, 101, true);
                if (broadcastMessageCallBack != null) {
                    broadcastMessageCallBack.showErrorToast();
                }

            }
        };

        // Progress for file uploads goes to SendMessageManager under the track id, not to
        // broadcastMessageCallBack as video progress does.
        FileManager.getInstance().uploadFileV3(responseListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), zipFile, (done, progress) -> {
                    sendMessageManager.setCallBackProgress(trackId, progress, true);
                });
    }

    /**
     * Saves the video row as type 6 before transcoding, keeping the source path and the zip
     * password in the JSON from createLocalVideoMessage. Unlike saveBroadcastMessage it does not
     * call saveMessageDone; the caller refreshes the UI instead.
     */
    private long saveVideoText(TagBean tagBean, String path, String password) {

        Long trackId;
        Long now = SyncTimeUtil.getTime();

        trackId = mDBManager.saveBroadcastMessage(tagBean.getTagId(), 6,
                -1L
                , account, ""
                , MqttMessageUtil.createLocalVideoMessage("", "", "", path, 0L, 0L, password, 0)
                , 1, 0L
                , "", now, true
                , 0, now
                , -1L, PreferenceUtil.getInstance().getUUID(account), 0L);

        return trackId;
    }

    @Override
    public void sendBroadcastVideoMessage(TagBean tagBean, String path) {

        String password = SecureKeyUtil.getInstance().createAesKey();
        long trackId = saveVideoText(tagBean, path, password);
        GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(trackId, true);
        broadcastMessageCallBack.refreshRoomUI();
        final String nowAccount = account;

        VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File file) {
                updateVideoMessage(trackId, file);
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                // Progress arrives as a double and is truncated by the int cast, so 42.9 is shown
                // as 42.
                broadcastMessageCallBack.updateVideoProgress(trackId, (int) progress);
            }

            @Override
            public void onUITranscodeCompleted(File[] result) {
                // Reading metadata, writing the row and zipping run on a new thread rather than on
                // the listener's thread.
                new Thread() {
                    @Override
                    public void run() {
                        updateVideoMessage(trackId, result);
                        mDBManager.updateBroadcastMessageStatusById(trackId, 1);
                        broadcastMessageCallBack.refreshRoomUI();
                        prepareUploadVideoFile(tagBean, result, password, trackId, nowAccount);
                    }
                }.start();
            }

            @Override
            public void onUITranscodeCanceled() {
                broadcastMessageCallBack.removeVideoProgress(trackId);
                broadcastMessageCallBack.refreshRoomUI();
            }

            @Override
            public void onUITranscodeFailed() {
                broadcastMessageCallBack.removeVideoProgress(trackId);
                broadcastMessageCallBack.refreshRoomUI();
            }
        };
        VideoRecordUtil.handleVideo(mContext, trackId, path, mediaTranscoderUIListener, true, account);
    }

    /**
     * Zips result[0] (thumbnail) and result[1] (video) with the password, each to its own path
     * plus ".zip", then starts the thumbnail upload. A ZipException shows a service error toast
     * and stops. The account parameter shadows the field and is what the upload calls use.
     */
    private void prepareUploadVideoFile(TagBean tagBean, File[] result, String password, long trackId, String account) {
        File thumbZipFile = new File(result[0].getAbsolutePath() + ".zip");
        if (thumbZipFile.exists()) {
            thumbZipFile.delete();
        }
        try {
            ZipUtil.zipFile(thumbZipFile.getAbsolutePath(), result[0], password);
        } catch (ZipException e) {
            broadcastMessageCallBack.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            e.printStackTrace();
            return;
        }

        File videoZipFile = new File(result[1].getAbsolutePath() + ".zip");
        if (videoZipFile.exists()) {
            videoZipFile.delete();
        }
        try {
            ZipUtil.zipFile(videoZipFile.getAbsolutePath(), result[1], password);
        } catch (ZipException e) {
            broadcastMessageCallBack.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            e.printStackTrace();
            return;
        }

        // The thumbnail upload's task index is reported now; uploadThumbFile reports the video
        // upload's index later under the same track id.
        int taskIndex = uploadThumbFile(tagBean, account, thumbZipFile, videoZipFile, trackId);
        broadcastMessageCallBack.updateUploadFileTask(trackId, taskIndex);

    }

    /**
     * Uploads the thumbnail archive and returns the task index from uploadFileV3. On success, on a
     * new thread, it stores thumb_key and preview_image_url without a suffix, sets status 2, then
     * starts the video upload. A failure only shows a toast through the application context.
     */
    private int uploadThumbFile(TagBean tagBean, String account, File thumbZipFile, File videoZipFile, long trackId) {
        AccountManager.OnResponseListener accountInfoListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData fileData = (FileData) data;
                        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
                        if (broadcastMessage == null) {
                            return;
                        }
                        thumbZipFile.delete();

                        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
                        jsonObject.addProperty("thumb_key", fileData.getKey());
                        jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
                        // Status 2 marks a stored thumbnail key; resentBroadcastVideoMessage
                        // relies on it to upload only the video.
                        mDBManager.updateBroadcastMessageStatusById(trackId, 2);
                        broadcastMessageCallBack.refreshRoomUI();

                        int taskIndex = uploadVideoFile(tagBean, account, videoZipFile, trackId);
                        broadcastMessageCallBack.updateUploadFileTask(trackId, taskIndex);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                Toast.makeText(mContext, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        };

        return FileManager.getInstance().uploadFileV3(accountInfoListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), thumbZipFile, (done, total) -> Log.d(TAG, done + " x " + total));
    }

    /**
     * Uploads the video archive and forwards its progress to updateVideoProgress. On success it
     * clears the progress entry, stores video_key and video_url, sets status 3 and broadcasts with
     * control type 6, which ends the video chain.
     */
    private int uploadVideoFile(TagBean tagBean, String account, File videoZipFile, long trackId) {
        AccountManager.OnResponseListener accountInfoListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                new Thread() {
                    @Override
                    public void run() {
                        broadcastMessageCallBack.removeVideoProgress(trackId);
                        broadcastMessageCallBack.refreshRoomUI();
                        FileData fileData = (FileData) data;
                        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
                        if (broadcastMessage == null) {
                            return;
                        }

                        videoZipFile.delete();
                        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
                        jsonObject.addProperty("video_key", fileData.getKey());
                        jsonObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
                        mDBManager.updateBroadcastMessageStatusById(trackId, 3);
                        sendBroadcastMessage(tagBean, trackId, 6);
                        broadcastMessageCallBack.refreshRoomUI();
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                Toast.makeText(mContext, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        };

        return FileManager.getInstance().uploadFileV3(accountInfoListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), videoZipFile, (done, progress) ->
                        broadcastMessageCallBack.updateVideoProgress(trackId, progress));
    }

    /**
     * Records where the transcoder wrote the thumbnail; the row must still exist, since the
     * message is read without a null check.
     */
    private void updateVideoMessage(long trackId, File file) {
        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("thumb_path", file.getAbsolutePath());

        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
    }

    /**
     * Stores the video's path, byte size and duration. The duration comes from
     * MediaMetadataRetriever as a millisecond string, so "12345" is saved as 12345, about 12.3
     * seconds.
     */
    private void updateVideoMessage(long trackId, File[] files) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(files[1].getAbsolutePath());

        BroadcastMessage broadcastMessage = mDBManager.getBroadcastMessage(trackId);
        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("video_path", files[1].getAbsolutePath());
        jsonObject.addProperty("video_size", files[1].length());
        jsonObject.addProperty("video_duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        mDBManager.updateBroadcastMessageById(trackId, jsonObject.toString());
    }

    @Override
    public void resentBroadcastMessage(TagBean tagBean, BroadcastMessage broadcastMessage) {
        GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
        sendBroadcastMessage(tagBean, broadcastMessage.getId(), MqttMessageUtil.getMessageControlType(broadcastMessage.getMsgType()));
    }

    @Override
    public void resentBroadcastImageMessage(TagBean tagBean, BroadcastMessage broadcastMessage) {
        JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
        if (broadcastMessage.getStatus() == 0) {
            File oriFile = new File(jsonObject.get("image_path").getAsString());
            File thumbFile = new File(jsonObject.get("thumb_path").getAsString());
            // Same order as prepareUploadImage expects: thumbnail first, then original.
            File[] fileArray = new File[]{thumbFile, oriFile};
            if (jsonObject.has("zip_password")) {
                String zipPassword = jsonObject.get("zip_password").getAsString();

                GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);

                prepareUploadImage(tagBean, fileArray, zipPassword, broadcastMessage.getId());
            }
        } else if (broadcastMessage.getStatus() == 1) {
            File oriFile = new File(jsonObject.get("image_path").getAsString());
            if (jsonObject.has("zip_password")) {
                File oriZipFile = new File(oriFile.getParent(), UUID.randomUUID().toString() + ".zip");
                try {
                    ZipUtil.zipFile(oriZipFile.getAbsolutePath(), oriFile, jsonObject.get("zip_password").getAsString());
                } catch (ZipException e) {
                    e.printStackTrace();
                    return;
                }
                // The thumbnail is not uploaded again; uploadImageOri ends by broadcasting with
                // control type 4.
                uploadImageOri(broadcastMessage.getId(), tagBean, oriZipFile);
            }
        } else if (broadcastMessage.getStatus() == 2) {
            sendBroadcastMessage(tagBean, broadcastMessage.getId(), MqttMessageUtil.getMessageControlType(broadcastMessage.getMsgType()));
        }
    }

    @Override
    public void resentBroadcastAudioMessage(TagBean tagBean, BroadcastMessage broadcastMessage) {
        if (broadcastMessage.getStatus() == 0) {
            JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
            File file = new File(jsonObject.get("voice_path").getAsString());
            if (jsonObject.has("zip_password")) {
                String zipPassword = jsonObject.get("zip_password").getAsString();
                GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
                uploadVoiceFile(tagBean, file, zipPassword, broadcastMessage.getId());
            }
        } else if (broadcastMessage.getStatus() == 1) {
            sendBroadcastMessage(tagBean, broadcastMessage.getId(), MqttMessageUtil.getMessageControlType(broadcastMessage.getMsgType()));

        }
    }

    @Override
    public void resentBroadcastVideoMessage(TagBean tagBean, BroadcastMessage broadcastMessage) {
        if (broadcastMessage.getStatus() == 0) {
            JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
            File file = new File(jsonObject.get("video_path").getAsString());
            // A source that no longer exists cannot be transcoded again, so the row is flagged
            // expired and the resend stops.
            if (!file.exists()) {
                jsonObject.addProperty("expired", 1);
                mDBManager.updateBroadcastMessageById(broadcastMessage.getId(), jsonObject.toString());
                return;
            }

            // The toast only informs the user. Transcoding still starts below, even for a video
            // that is too long.
            if (!VideoRecordUtil.isSupportedLengthVideo(file.getAbsolutePath())) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.info_video_too_long), Toast.LENGTH_LONG).show();
            }

            VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
                @Override
                public void onThumbCompleted(File file) {
                    updateVideoMessage(broadcastMessage.getId(), file);
                }

                @Override
                public void onUITranscodeProgress(double progress) {
                    broadcastMessageCallBack.updateVideoProgress(broadcastMessage.getId(), (int) progress);
                    if (broadcastMessageCallBack != null) {
                        broadcastMessageCallBack.refreshRoomUI();
                    }
                }

                @Override
                public void onUITranscodeCompleted(File[] result) {
                    new Thread() {
                        @Override
                        public void run() {
                            updateVideoMessage(broadcastMessage.getId(), result);
                            mDBManager.updateBroadcastMessageStatusById(broadcastMessage.getId(), 1);
                            broadcastMessageCallBack.refreshRoomUI();
                            // Here the zip password is read from the original message text,
                            // whereas the other branches read it from the current message JSON.
                            JsonObject jsonData = new JsonParser().parse(broadcastMessage.getOriMsg()).getAsJsonObject();
                            if (jsonData.has("zip_password")) {
                                String zipPassword = jsonData.get("zip_password").getAsString();
                                GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
                                prepareUploadVideoFile(tagBean, result, zipPassword, broadcastMessage.getId(), account);
                            }
                        }
                    }.start();
                }

                @Override
                public void onUITranscodeCanceled() {
                    // Unlike the first send, cancel and failure here remove the id from
                    // DataManager's downloading-video set instead of clearing the progress entry.
                    DataManager.getInstance().getDownloadingBroadcastVideoMessage().remove(broadcastMessage.getId());
                    if (broadcastMessageCallBack != null) {
                        broadcastMessageCallBack.refreshRoomUI();
                    }
                }

                @Override
                public void onUITranscodeFailed() {
                    DataManager.getInstance().getDownloadingBroadcastVideoMessage().remove(broadcastMessage.getId());
                    if (broadcastMessageCallBack != null) {
                        broadcastMessageCallBack.refreshRoomUI();
                    }
                }
            };
            VideoRecordUtil.handleVideo(mContext, broadcastMessage.getId(), file.getAbsolutePath(),
                    mediaTranscoderUIListener, true, account);
        } else if (broadcastMessage.getStatus() == 1) {
            // Status 1 means transcoding finished and both local paths are stored, so the
            // thumbnail and the video are zipped and uploaded again in the same order as the first
            // send.
            JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
            File videoFile = new File(jsonObject.get("video_path").getAsString());
            File thumbFile = new File(jsonObject.get("thumb_path").getAsString());
            File[] fileArray = new File[]{thumbFile, videoFile};

            if (jsonObject.has("zip_password")) {
                String zipPassword = jsonObject.get("zip_password").getAsString();
                GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
                prepareUploadVideoFile(tagBean, fileArray, zipPassword, broadcastMessage.getId(), account);
            }
        } else if (broadcastMessage.getStatus() == 2) {

            // Status 2 means the thumbnail key is already stored, so only the video is zipped
            // again under its fixed ".zip" name and uploaded; that upload's task index goes to the
            // listener.
            GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
            JsonObject jsonObject = new JsonParser().parse(broadcastMessage.getMsg()).getAsJsonObject();
            File videoFile = new File(jsonObject.get("video_path").getAsString());
            File videoZipFile = new File(videoFile.getAbsolutePath() + ".zip");
            if (videoZipFile.exists()) {
                videoZipFile.delete();
            }
            try {
                ZipUtil.zipFile(videoZipFile.getAbsolutePath(), videoFile, jsonObject.get("zip_password").getAsString());
            } catch (ZipException e) {
                broadcastMessageCallBack.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                e.printStackTrace();
                return;
            }
            int updateIndex = uploadVideoFile(tagBean, account, videoZipFile, broadcastMessage.getId());
            broadcastMessageCallBack.updateUploadFileTask(broadcastMessage.getId(), updateIndex);
        } else if (broadcastMessage.getStatus() == 3) {
            sendBroadcastMessage(tagBean, broadcastMessage.getId(), 6);
        }
    }

    @Override
    public void resentBroadcastFileMessage(TagBean tagBean, BroadcastMessage broadcastMessage) {
        if (broadcastMessage.getStatus() == 0) {
            try {

                JSONObject jsonObject = new JSONObject(broadcastMessage.getMsg());
                String path = jsonObject.getString("file_path");
                String aesKey = jsonObject.getString("zip_password");
                // The handling entry is set only once the file is found, and a missing file
                // reports an error.
                File file = new File(path);
                if (file.exists()) {
                    GlobalData.getInstance(account).getHandlingBroadcastHashmap().put(broadcastMessage.getId(), true);
                    prepareUploadFile(tagBean, file, aesKey, broadcastMessage.getId());
                } else if (broadcastMessageCallBack != null) {
                    broadcastMessageCallBack.showErrorToast();
                }
            } catch (Exception ignored) {

            }

        } else if (broadcastMessage.getStatus() == 1) {
            sendBroadcastMessage(tagBean, broadcastMessage.getId(), 8);
        }
    }

    @Override
    public void sendEditMessage(TagBean sendTagBean, BroadcastMessage editBroadcastMessage) {

    }

    @Override
    public void deleteScheduleMessage(String messageId) {

    }

    @Override
    public void sendScheduleMessage(TagBean tagBean, String message, long scheduledTime) {

    }
}
