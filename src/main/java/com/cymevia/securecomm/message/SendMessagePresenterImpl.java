/*
 * Sends one account's outgoing chat messages. Text, sticker, GIF and contact-card messages are
 * saved locally in plain form and then sent at once. Voice, file, image and video messages are
 * first zipped with a fresh AES key as password and uploaded, and their saved JSON gets the
 * returned storage key before sending. Before sending, the contact's AES key is looked up. When it
 * is missing, overused or too old, a chain of server calls makes a new one (downloadContactChatKey
 * → uploadContactChatKey → uploadOwnChatKey) and then flushes the unsent messages. The per-contact
 * entry in GlobalData's update-key map stops a second chain from starting while one runs, and
 * sendImageList with isSendingImg lets only one image upload run at a time.
 */
package com.cymevia.securecomm.message;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;

import com.giphy.sdk.core.models.Media;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.SendImageBean;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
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
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONObject;

public class SendMessagePresenterImpl implements SendMessagePresenter {
    static final String TAG = SendMessagePresenterImpl.class.getName();

    //等待key回應時要傳送的訊息
    private final ArrayList<SendMessageBean> waitKeyMessage = new ArrayList<>();
    /**
     * Edit messages held back while the contact key is being replaced; checkEditMessageContactKey
     * fills it and sendWaitKeyMessage sends and clears it once the new key is stored.
     */
    private final ArrayList<ChatMessage> waitKeyEditMessages = new ArrayList<>();
    /**
     * Overwritten by every createNewKey call; the key chain carries the value on as a method
     * argument, so later steps never read this field.
     */
    private String newAesKey;
    /**
     * Reused only by createJsonMessage; the other methods parse with a new JsonParser each time.
     */
    private JsonParser jsonParser = new JsonParser();
    String account;
    /**
     * Null when the presenter was built through getInstance; saveUnencryptedTextMessage and the
     * 7/33/34 branch of sendMessage check for null before calling it.
     */
    SendMessageCallBack sendMessageCallBack;
    /**
     * Bound to this presenter's account at construction, so every read and write goes to that
     * account's database.
     */
    SecureCommDBManager secureCommDBManager;
    private AccountManager accountManager;
    private SecureCommApplication secureCommApplication;
    /**
     * Every outgoing payload built here, whether key, data, delete, edit or schedule, is handed to
     * this manager to publish; it gets the same callback as this presenter.
     */
    private SendMessageManager sendMessageManager;
    /**
     * Synced time at which the current image upload started, or 0 when none is running;
     * uploadImage turns away new images for 180000 ms (3 minutes) after this time.
     */
    private long isSendingImg = 0;

    /**
     * Images waiting to upload, at most one entry per local message id; checkSendImageList
     * restarts the first entry.
     */
    ArrayList<SendImageBean> sendImageList = new ArrayList<>();

    /**
     * One presenter per account name, so each account keeps its own queues and key state.
     */
    static private HashMap<String, SendMessagePresenterImpl> instanceMap = new HashMap<>();

    /**
     * Creates the presenter on first use, or when the stored value is null, with a null callback.
     * Later calls for the same account return that same object, even if a presenter with a
     * callback was built elsewhere through the constructor.
     */
    public static SendMessagePresenterImpl getInstance(String account) {

        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            SendMessagePresenterImpl neverUsed = new SendMessagePresenterImpl(null, account);
            instanceMap.put(account, neverUsed);
        }
        return instanceMap.get(account);
    }

    /**
     * Wires the account-bound database, the application singleton and a SendMessageManager that
     * shares the given callback, which may be null.
     */
    public SendMessagePresenterImpl(SendMessageCallBack sendMessageCallBack, String account) {
        this.account = account;
        this.sendMessageCallBack = sendMessageCallBack;
        secureCommApplication = SecureCommApplication.getInstance();
        secureCommDBManager = SecureCommDBManager.getInstance(account);
        accountManager = AccountManager.getInstance();

        sendMessageManager = new SendMessageManager(sendMessageCallBack, account);
    }

    /**
     * Loads a message that is already saved, makes sure the chat room exists and sends it by one
     * of three routes. Bots go through their fetched key, accounts starting with "#secretbase_"
     * use the group key, and everyone else uses the contact key with rotation. Types outside the
     * case list are not sent, yet the read-to-delete logging below still runs for them.
     */
    @Override
    public void sendMessageById(final Contact contact, final long messageId, final int messageType) {
        if (contact == null) {
            return;
        }
        // Types 70 and 71 are the delete and edit types in sendMessage; bots refuse them before
        // the database is touched.
        if (contact.isBotAccount()) {
            if (messageType == 70 || messageType == 71) {
                Log.d(TAG, "bot 不支援quote, edit, delete");
                return;
            }
        }
        ChatMessage message = secureCommDBManager.getMessageById(messageId);
        if (message == null) {
            return;
        }
        // A room id of -1 means there is no room for this contact yet, so one is created before
        // any send.
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }
        switch (messageType) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 33:
            case 34:
            case 200:
            case 700:
            case 701:
            case 702:
            case 906:
                if (contact.isBotAccount()) {
                    checkBotContactKey(contact, message);
                } else if (contact.getAccountName().startsWith("#secretbase_")) {
                    encodeMessageAndSendSecretBase(message, contact);
                } else {
                    checkContactKey(contact, message);
                }
                break;
            default:
                break;
        }

        // A positive read-to-delete time means the message self-destructs; this only logs an event
        // and a marketing mission and does not change the send.
        if (contact.getRead_to_delete_millisecond() > 0) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_read_to_delete_msg, null, secureCommApplication);
            Tools.setMarketingMissionLog(6, account);
        }
    }

    /**
     * Asks the given account (which shadows the field; this.account is the sender) for the key
     * with the given hash id. The in-memory ask map stops repeats within this session and
     * isAskedKey stops repeats recorded in the database.
     */
    @Override
    public void sendAskKeyMessage(String account, String message, long hashId, int keyType) {
        if (!GlobalData.getInstance(this.account).getAskKeyMap().containsKey(account)) {
            GlobalData.getInstance(this.account).getAskKeyMap().put(account, new ArrayList<Long>());
        }
        // The list is taken from the map after the put above, so it is never null here.
        ArrayList<Long> askHashIdList = GlobalData.getInstance(this.account).getAskKeyMap().get(account);
        if (!askHashIdList.contains(hashId)) {
            if (secureCommDBManager.isAskedKey(account, hashId, keyType)) {
                Log.d(TAG, "isAskedKey in 15 days, hash_id:" + hashId);
            } else {
                Log.d(TAG, "askChatKey send");
                // The payload carries the sender's account, nickname and UUID plus the hash id
                // being asked for; message is passed through as the request text.
                KeyMessagePayload keyPayload = new KeyMessagePayload(this.account, PreferenceUtil.getInstance().getNickName(this.account), 92, hashId, 2, 0, message, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(this.account));
                KeySendMessage keyMessage = new KeySendMessage(0, 92, account, keyPayload, false);
                sendMessageManager.sendTextMessage(keyMessage);
                // The hash id is recorded only after a send, so a request turned away by
                // isAskedKey can still be tried in a later session.
                askHashIdList.add(hashId);
                GlobalData.getInstance(this.account).getAskKeyMap().put(account, askHashIdList);
            }
        }
    }

    /**
     * The type is mapped by MqttMessageUtil.getDbType for storage, while the caller's original
     * type picks the route in sendMessageById.
     */
    @Override
    public void sendCustomMessage(Contact contact, String message, int messageType) {
        if (contact == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        // The room id is read again instead of reusing roomId, so a room created just above is
        // found and the message is not saved under -1.
        long messageId = saveUnencryptedTextMessage(message, MqttMessageUtil.getDbType(messageType), secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        sendMessageById(contact, messageId, messageType);
    }

    /**
     * Builds the JSON text with optional quote, postback and location, saves it as type 0 and
     * sends it. Without a quote, quoteGlobalId stays -1 and owner and text stay null.
     */
    @Override
    public void sendTextMessage(Contact contact, String text, ChatMessage quoteMessage, String postbackData, float lat, LatLng latLng) {
        if (contact == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        int messageType = 0;
        String oriMsg = null;
        String quoteString = null;
        String quoteOwner = null;
        long quoteGlobalId = -1;
        if (quoteMessage != null) {
            // The quoted message's stored JSON is unwrapped by MsgContentBean, so only its visible
            // text is quoted.
            MsgContentBean msgContentBean = new MsgContentBean(quoteMessage.getMsg(), 0);
            quoteString = msgContentBean.getMsg();
            quoteOwner = quoteMessage.getOwner();
            quoteGlobalId = quoteMessage.getGlobalId();
        }
        oriMsg = MqttMessageUtil.createJsonMessage(text, quoteOwner, quoteString, quoteGlobalId, lat, postbackData, latLng);

        // The contact's read-to-delete time is copied onto the saved message, so a later change to
        // the contact does not alter this message.
        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long messageId = saveUnencryptedTextMessage(oriMsg, messageType, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        sendMessageById(contact, messageId, messageType);
    }

    /**
     * Saves a GIF reference built from the GIPHY media id as type 7 and sends it; an empty result
     * from createLocalGifMessage stops before anything is saved.
     */
    @Override
    public void sendGifMessage(Contact contact, Media gifMedia) {
        if (contact == null || gifMedia == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String gifMessage = MqttMessageUtil.createLocalGifMessage(gifMedia.getId());
        if (gifMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(gifMessage, 7, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        sendMessageById(contact, localMessageId, 7);
    }

    /**
     * Saves a sticker, optionally quoting a message, as type 33 and sends it. The quote fields
     * keep their null or -1 defaults when quoteMessage is null.
     */
    @Override
    public void sendStickerMessage(Contact contact, StickerBean stickerBean, ChatMessage quoteMessage) {
        if (contact == null || stickerBean == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        long quoteGlobalId = -1;
        String msg = null;
        String quoteOwner = null;
        if (quoteMessage != null) {
            MsgContentBean quoteMsgContentBean = new MsgContentBean(quoteMessage.getMsg(), 0);
            msg = quoteMsgContentBean.getMsg();
            quoteOwner = quoteMessage.getOwner();
            quoteGlobalId = quoteMessage.getGlobalId();
        }

        String stickerMessage = MqttMessageUtil.createLocalStickerMessage(stickerBean.getProductId(), stickerBean.getStickerId(), stickerBean.getName(), quoteOwner, msg, quoteGlobalId);
        if (stickerMessage.length() <= 0) {
            return;
        }
        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(stickerMessage, 33, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        sendMessageById(contact, localMessageId, 33);
    }

    /**
     * Sends a contact card as type 34. encodeMessageAndSend later rebuilds the card from its
     * user_name field rather than sending the stored text.
     */
    @Override
    public void sendContactInfoMessage(Contact contact, String userName) {
        if (contact == null || userName.isEmpty()) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String contactInfoMessage = MqttMessageUtil.createContactInfoMessage(userName);
        if (contactInfoMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(contactInfoMessage, 34, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        sendMessageById(contact, localMessageId, 34);
    }

    /**
     * Saves the voice message as type 3 and sends nothing yet: uploadVoiceFile zips and uploads
     * the file, adds voice_key and voice_url, and then calls sendMessageById with type 5. The new
     * AES key is both stored in the message JSON and used as the zip password.
     */
    @Override
    public void sendAudioMessage(Contact contact, File voiceFile, long duration) {
        if (contact == null || voiceFile == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String voiceMessage = MqttMessageUtil.createLocalVoiceMessage(null, voiceFile.getPath(), duration, aesKey);
        if (voiceMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(voiceMessage, 3, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        // Send failures surface only in uploadVoiceFile; this method returns as soon as the upload
        // has been requested.
        uploadVoiceFile(contact, voiceFile, aesKey, localMessageId);
    }

    /**
     * Same as sendAudioMessage, but the voice JSON is built by createLocalVoiceMsg, which also
     * takes the extra string.
     */
    @Override
    public void sendAudioMessageExtra(Contact contact, File voiceFile, long duration, String extra) {
        if (contact == null || voiceFile == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String voiceMessage = MqttMessageUtil.createLocalVoiceMsg(null, voiceFile.getPath(), duration, aesKey, extra);
        if (voiceMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(voiceMessage, 3, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        uploadVoiceFile(contact, voiceFile, aesKey, localMessageId);
    }

    /**
     * Saves a type 8 file message with empty key fields and the local path, size and name, and
     * then uploads. The message is sent only when uploadFile's success callback has added
     * file_key.
     */
    @Override
    public void sendFileMessage(Contact contact, File file) {
        if (contact == null || file == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        // The empty strings and the trailing 0 are fields that stay unset until the upload
        // returns.
        String fileMessage = MqttMessageUtil.createLocalFileMessage("", "", file.getAbsolutePath(), file.length(), file.getName(), aesKey, 0);
        if (fileMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(fileMessage, 8, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        uploadFile(contact, file, aesKey, localMessageId);
    }

    /**
     * images[0] and images[1] must exist and images[2] is optional. The three paths, the size, the
     * caption and the zip password are saved as a type 2 message, and the upload goes through
     * uploadImage's one-at-a-time queue.
     */
    @Override
    public void sendImageMessage(Contact contact, File[] images, int imageWidth, int imageHeight, String text) {
        if (contact == null || images == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String imageHuge = "";
        // With only two files the third path stays empty, and uploadImage likewise zips no third
        // file.
        if (images.length > 2) {
            imageHuge = images[2].getPath();
        }
        String imageMessage = MqttMessageUtil.createLocalImageMessageWithSize("", images[0].getPath(), "", images[1].getPath(), "", imageHuge, aesKey, 0, imageWidth, imageHeight, text);
        if (imageMessage.length() <= 0) {
            return;
        }

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        long localMessageId = saveUnencryptedTextMessage(imageMessage, 2, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
        SendImageBean sendImageBean = new SendImageBean(contact, images, aesKey, localMessageId);
        // isNew is true, so this request waits in sendImageList if another image started uploading
        // within the last 3 minutes.
        uploadImage(sendImageBean, true);
    }

    /**
     * Saves a type 6 video message at once, transcodes the file and uploads thumbnail and video
     * through ChatUploadService. It reports progress 0–20 for transcoding and 20–100 for the
     * upload, and passes 101 on upload success and on every failure or cancel.
     */
    @Override
    public void sendVideoMessage(Contact contact, String videoPath, boolean compress) {
        // This local variable hides the field with an instance fetched again for the same account.
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(this.account);
        if (videoPath.isEmpty()) {
            return;
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        final File videoFile = new File(videoPath);
        // The last part after a dot is taken as the extension; a path such as "/a/clip.mp4" gives
        // "mp4", so the thumbnail file below is "clip_thumb.jpg" in the account's download
        // directory.
        final String[] videoParts = videoPath.split("\\.");
        final File thumbPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        File thumb = new File(thumbPath, videoFile.getName().replace("." + videoParts[videoParts.length - 1], "_thumb.jpg"));
        VideoRecordUtil.processThumbFile(videoFile, thumb);

        // The row is saved before transcoding starts so that every progress callback can name it
        // by messageId.
        final long messageId = saveVideoText(contact, videoPath, thumb.getAbsolutePath(), aesKey);
        Log.i(TAG, "UploadTask>>>sendVideo, messageId: " + messageId);

        VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File videoFile) {
                Log.i(TAG, "UploadTask>>>onThumbCompleted, messageId: " + messageId);
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                // Transcoding fills the first fifth of the bar: progress 0.5 gives (int)(0.5 * 20)
                // = 10.
                AndroidUtilities.runOnUIThread(() -> {
                    sendMessageCallBack.setVideoUploadingProgress(messageId, (int) (progress * 20), false);
                });
            }

            @Override
            public void onUITranscodeCompleted(final File[] videoFile) {
                AndroidUtilities.runOnUIThread(() -> {
                    // The transcoded path, size and duration are written to the row and its status
                    // set to 1 on the UI thread, while the upload below starts straight away on
                    // the calling thread.
                    sendMessageCallBack.setVideoUploadingProgress(messageId, 20, false);
                    updateVideoMessage(messageId, videoFile);
                    secureCommDBManager.updateMessageStatusById(messageId, 1);
                });
                // The upload service returns the thumbnail and the video in two separate
                // callbacks, and each one adds its own key to the stored JSON.
                ChatUploadService.getInstance().startUploadTask(messageId, videoFile, aesKey, account, new ChatUploadService.ChatUploadServiceListener() {
                    @Override
                    public void onThumbUploaded(long messageId, Object data) {
                        Log.i(TAG, "UploadTask>>>onThumbUploaded, messageId: " + messageId);
                        FileData fileData = (FileData) data;
                        ChatMessage message = secureCommDBManager.getMessageById(messageId);
                        if (message == null) {
                            return;
                        }
                        // The row is read again rather than kept from before, so a key the other
                        // callback has already written is kept when this one saves.
                        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                        payload.addProperty("thumb_key", fileData.getKey());
                        payload.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                        secureCommDBManager.updateMessageById(messageId, payload.toString());
                        // The two uploads answer in either order: the last answer sends the message.
                        boolean videoUploaded = !payload.get("video_key").getAsString().isEmpty();
                        // Status 3 is written only when video_key is already present; otherwise 2
                        // marks that the video is still to come.
                        secureCommDBManager.updateMessageStatusById(messageId, videoUploaded ? 3 : 2);
                        if (videoUploaded) {
                            sendMessageById(contact, messageId, 6);
                        }
                    }

                    @Override
                    public void onVideoUploaded(long messageId, Object data) {
                        Log.i(TAG, "UploadTask>>>onVideoUploaded, messageId: " + messageId);
                        // 101 is pushed before the database is updated, so the bar stops even if
                        // the row was deleted and the method returns early.
                        sendMessageCallBack.setVideoUploadingProgress(messageId, 101, false);
                        FileData fileData = (FileData) data;
                        ChatMessage message = secureCommDBManager.getMessageById(messageId);
                        if (message == null) {
                            return;
                        }
                        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                        payload.addProperty("video_key", fileData.getKey());
                        payload.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                        secureCommDBManager.updateMessageById(messageId, payload.toString());
                        secureCommDBManager.updateMessageStatusById(messageId, 3);
                        // Mirror of the thumbnail callback: it sends only if thumb_key is already
                        // filled, so the message goes out once both uploads are done.
                        if (!payload.get("thumb_key").getAsString().isEmpty()) {
                            sendMessageById(contact, messageId, 6);
                        }
                    }

                    @Override
                    public void onVideoUploadProgress(long messageId, int percentage) {
                        AndroidUtilities.runOnUIThread(() -> {
                            // The upload fills the remaining 80: 50 percent gives 50 * 80 / 100 +
                            // 20 = 60.
                            sendMessageCallBack.setVideoUploadingProgress(messageId, (percentage * 80 / 100) + 20, false);
                        });
                    }

                    // Failure only logs and ends the progress with 101; the row stays saved in its
                    // current state and is not sent.
                    @Override
                    public void onUploadFailed(long messageId, String errorMsg) {
                        String message = "Contact: " + contact.getAccountName() + ", error: " + errorMsg;
                        Log.d(TAG, message);
                        AndroidUtilities.runOnUIThread(() -> {
                            sendMessageCallBack.setVideoUploadingProgress(messageId, 101, false);
                        });
                    }
                });
            }

            // Cancel and failure of transcoding both end the bar with 101, called directly rather
            // than through runOnUIThread.
            @Override
            public void onUITranscodeCanceled() {
                sendMessageCallBack.setVideoUploadingProgress(messageId, 101, false);
            }

            @Override
            public void onUITranscodeFailed() {
                sendMessageCallBack.setVideoUploadingProgress(messageId, 101, false);
            }
        };

        // Progress starts at 0 so the UI shows the bar before the transcoder reports anything.
        AndroidUtilities.runOnUIThread(() -> sendMessageCallBack.setVideoUploadingProgress(messageId, 0, false));
        // compress is passed on to the transcoder; the listener above receives every later step
        // for this messageId.
        VideoRecordUtil.getInstance().startTranscode(messageId, videoPath, mediaTranscoderUIListener, this.account, compress);
    }

    /**
     * Adds the given thumbnail path as thumb_path to the stored video JSON and keeps the other
     * fields.
     */
    private void updateVideoMessage(long messageId, final File thumb) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(this.account);
        ChatMessage message = secureCommDBManager.getMessageById(messageId);
        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        payload.addProperty("thumb_path", thumb.getAbsolutePath());
        secureCommDBManager.updateMessageById(messageId, payload.toString());
    }

    /**
     * videoFile[1] is taken as the transcoded video: its path, byte size and the metadata duration
     * (in milliseconds, as MediaMetadataRetriever reports it) are merged into the stored JSON.
     */
    private void updateVideoMessage(long messageId, final File[] videoFile) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(this.account);
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        mMMR.setDataSource(videoFile[1].getAbsolutePath());

        ChatMessage message = secureCommDBManager.getMessageById(messageId);
        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        payload.addProperty("video_path", videoFile[1].getAbsolutePath());
        payload.addProperty("video_size", videoFile[1].length());
        payload.addProperty("video_duration", Long.parseLong(mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        // release is wrapped so that an exception from freeing the retriever does not stop the
        // database update.
        try {
            mMMR.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        secureCommDBManager.updateMessageById(messageId, payload.toString());
    }

    /**
     * Creates the room if needed and saves a local type 6 row holding the thumbnail and video
     * paths and the zip password, with empty keys and zero sizes that the upload callbacks fill in
     * later. It returns the new row id.
     */
    private long saveVideoText(Contact contact, String videoUrl, String thumbPath, String zip_password) {
        SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(this.account);
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }
        Long messageTime = SyncTimeUtil.getTime();
        String imageMessage = MqttMessageUtil.createLocalVideoMessage("", thumbPath, "", videoUrl, 0, 0, zip_password, 0);

        long read_to_delete_millisecond = contact.getRead_to_delete_millisecond();

        return secureCommDBManager.saveTextMessage(
                secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()),
                6, 1, -1, this.account, imageMessage, messageTime,
                0, "", 0, true, messageTime, PreferenceUtil.getInstance().getUUID(this.account), read_to_delete_millisecond);
    }

    /**
     * Builds a plain text JSON and schedules it for sendAt with type 600. A missing contact key
     * first starts key creation; one retry runs 2 seconds later on a new thread, and if that also
     * finds no key the callback gets sendScheduleMessageFail(0, -2).
     */
    @Override
    public void sendScheduleMessage(Contact contact, String text, long sendAt) {
        if (contact == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }
        String oriMsg = MqttMessageUtil.createJsonMessage(text, null, null, -1, -1, "", null);
        boolean scheduleMessage = checkContactKeyForSchedule(contact, oriMsg, sendAt, text, 600);
        if (!scheduleMessage) {
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                // The contact is read again from the database so that an encode hash id stored by
                // a just-finished key chain is used for the retry.
                Contact tempContact = secureCommDBManager.getContactById(contact.getId());
                boolean scheduleMessage2 = checkContactKeyForSchedule(tempContact, oriMsg, sendAt, text, 600);
                if (!scheduleMessage2) {
                    sendMessageCallBack.sendScheduleMessageFail(0, -2);
                }
            }).start();
        }
    }

    /**
     * Scheduled images are not saved locally; the new AES key serves as the zip password and is
     * sent inside the scheduled payload.
     */
    @Override
    public void sendScheduleImage(Contact contact, File[] images, int imageWidth, int imageHeight, String text, long sendAt) {
        if (contact == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        uploadImageToSchedule(contact, images, aesKey, text, sendAt);
    }

    /**
     * Creates the room if needed and schedules a voice file for sendAt; an empty voice JSON stops
     * before any upload.
     */
    @Override
    public void sendScheduleAudio(Contact contact, File voiceFile, long duration, long sendAt) {
        if (contact == null || voiceFile == null) {
            return;
        }
        long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }

        String aesKey = SecureKeyUtil.getInstance().createAesKey();
        String voiceMessage = MqttMessageUtil.createLocalVoiceMessage(null, voiceFile.getPath(), duration, aesKey);
        if (voiceMessage.length() <= 0) {
            return;
        }

        uploadVoiceToSchedule(contact, voiceFile, aesKey, duration, sendAt);
    }

    /**
     * Passes the id on to SendMessageManager with false as its second argument.
     */
    @Override
    public void deleteScheduleMessage(String messageId) {
        sendMessageManager.deleteScheduleMessage(messageId, false);
    }

    private void uploadVoiceToSchedule(final Contact contact, final File voiceFile, final String zip_password, final long duration, final long sendAt) {
        final File zipFile = new File(voiceFile.getAbsolutePath() + ".zip");
        // An older zip with the same name is deleted so the new archive is not mixed with stale
        // content.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), voiceFile, zip_password);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(final Object response) {
                // The success work runs on a new thread, and the retry below sleeps for 2 seconds
                // on yet another thread.
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) response;
                        zipFile.delete();
                        JsonObject payload = new JsonObject();
                        payload.addProperty("voice_key", data.getKey());
                        payload.addProperty("voice_url", ServerConstant.getS3Domain(data.getKey()));
                        payload.addProperty("voice_duration", duration);
                        payload.addProperty("zip_password", zip_password);
                        String oriMsg = payload.toString();
                        // The payload text is passed both as the message to encrypt and as the
                        // chat text that SendMessageManager keeps for the schedule.
                        boolean scheduleMessage = checkContactKeyForSchedule(contact, oriMsg, sendAt, oriMsg, 5);
                        if (!scheduleMessage) {
                            new Thread(() -> {
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                }
                                Contact tempContact = secureCommDBManager.getContactById(contact.getId());
                                boolean scheduleMessage2 = checkContactKeyForSchedule(tempContact, oriMsg, sendAt, oriMsg, 5);
                                if (!scheduleMessage2) {
                                    sendMessageCallBack.sendScheduleMessageFail(0, -2);
                                }
                            }).start();
                        }
                    }
                }.start();
            }

            // An upload failure reports the same (0, -2) code as a missing key.
            @Override
            public void onRequestFail(Exception e) {
                sendMessageCallBack.sendScheduleMessageFail(0, -2);
            }
        }, PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), zipFile, (messageId, progress) -> {
            Log.i(TAG, messageId + " x " + progress);
        });
    }

    private void uploadVoiceFile(final Contact contact, final File voiceFile, final String zip_password, final long
            messageId) {
        final File zipFile = new File(voiceFile.getAbsolutePath() + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), voiceFile, zip_password);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(final Object response) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) response;
                        // If the row was deleted during the upload, the method returns before
                        // deleting the zip and nothing is sent.
                        ChatMessage message = secureCommDBManager.getMessageById(messageId);
                        if (message == null) {
                            return;
                        }
                        zipFile.delete();
                        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                        payload.addProperty("voice_key", data.getKey());
                        payload.addProperty("voice_url", ServerConstant.getS3Domain(data.getKey()));

                        secureCommDBManager.updateMessageById(messageId, payload.toString());
                        secureCommDBManager.updateMessageStatusById(messageId, 1);
                        sendMessageById(contact, messageId, 5);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                Toast.makeText(secureCommApplication, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        }, PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), zipFile, (messageId1, progress) -> {
            Log.i(TAG, messageId1 + " x " + progress);
        });
    }

    /**
     * Zips the file under a random UUID name beside the source, so two uploads of the same file
     * cannot clash. It uploads the zip, and on success writes file_key, sets status 1 and sends as
     * type 8. Upload progress goes to SendMessageManager under messageId.
     */
    @Override
    public void uploadFile(final Contact contact, File file, final String zipPassword, final long
            messageId) {
        final File zipFile = new File(file.getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), file, zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(final Object response) {
                new Thread() {
                    @Override
                    public void run() {
                        // 101 closes the progress on success and again on failure, before the row
                        // is read.
                        sendMessageManager.setCallBackProgress(messageId, 101, false);
                        FileData data = (FileData) response;
                        ChatMessage message = secureCommDBManager.getMessageById(messageId);
                        if (message == null) {
                            return;
                        }
                        zipFile.delete();
                        JsonObject payload = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                        payload.addProperty("file_key", data.getKey());

                        secureCommDBManager.updateMessageById(messageId, payload.toString());
                        //update message status to send
                        secureCommDBManager.updateMessageStatusById(messageId, 1);
                        sendMessageById(contact, messageId, 8);
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                // On failure the row keeps its empty file_key and status and is not sent.
                sendMessageManager.setCallBackProgress(messageId, 101, false);
                Toast.makeText(secureCommApplication, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
        }, PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), zipFile, (messageId1, progress) -> {
            sendMessageManager.setCallBackProgress(messageId, progress, false);
        });
    }

    /**
     * Zips the picture, the snapshot and the optional third image under random names with the same
     * password; any zip failure returns without calling the fail callback. Only zipImage is
     * uploaded below, and its key becomes the scheduled type 4 payload together with the caption
     * and the password.
     */
    private void uploadImageToSchedule(final Contact contact, File[] images, final String zipPassword, final String text, final long sendAt) {
        final File zipImage = new File(images[0].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipImage.exists()) {
            zipImage.delete();
        }
        try {
            ZipUtil.zipFile(zipImage.getAbsolutePath(), images[0], zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }
        final File zipSnapshot = new File(images[1].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipSnapshot.exists()) {
            zipSnapshot.delete();
        }
        try {
            ZipUtil.zipFile(zipSnapshot.getAbsolutePath(), images[1], zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }
        final File zipHuge;
        if (images.length > 2) {
            zipHuge = new File(images[2].getParent(), UUID.randomUUID().toString() + ".zip");
            if (zipHuge.exists()) {
                zipHuge.delete();
            }
            try {
                ZipUtil.zipFile(zipHuge.getAbsolutePath(), images[2], zipPassword);
            } catch (ZipException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // With only two images, an empty-path File stands in so that zipHuge can stay final.
            zipHuge = new File("");
        }

        // On success the payload is built from scratch (image_key, image_url, zip_password, msg)
        // rather than read from a saved row, since scheduled images have none.
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(final Object response) {
                new Thread() {
                    @Override
                    public void run() {
                        FileData data = (FileData) response;

                        zipImage.delete();
                        JsonObject payload = new JsonObject();
                        payload.addProperty("image_key", data.getKey());
                        payload.addProperty("image_url", ServerConstant.getS3Domain(data.getKey()));
                        payload.addProperty("zip_password", zipPassword);
                        payload.addProperty("msg", text);

                        String oriMsg = payload.toString();
                        boolean scheduleMessage = checkContactKeyForSchedule(contact, oriMsg, sendAt, oriMsg, 4);
                        if (!scheduleMessage) {
                            new Thread(() -> {
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                }
                                // The retry reads the contact again so that a key created in the
                                // meantime is found under its new encode hash id.
                                Contact tempContact = secureCommDBManager.getContactById(contact.getId());
                                boolean scheduleMessage2 = checkContactKeyForSchedule(tempContact, oriMsg, sendAt, oriMsg, 4);
                                if (!scheduleMessage2) {
                                    sendMessageCallBack.sendScheduleMessageFail(0, -2);
                                }
                            }).start();
                        }
                    }
                }.start();
            }

            @Override
            public void onRequestFail(Exception e) {
                sendMessageCallBack.sendScheduleMessageFail(0, -2);
            }
        }, PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), zipImage, (messageId, progress) -> {
            Log.i(TAG, messageId + " x " + progress);
        });
    }

    /**
     * Synchronized, so only one caller at a time can check and set isSendingImg. A new request
     * (isNew true) returns after queuing while another upload began less than 180000 ms ago:
     * started at T, a request at T+60000 waits, one at T+200000 proceeds. The isSendingImg < now
     * check lets a start time lying in the future pass the gate.
     */
    private synchronized void uploadImage(SendImageBean sendImageBean, boolean isNew) {
        // The bean is queued before the gate, so a turned-away request is kept for
        // checkSendImageList; a bean with the same messageId already queued is reused instead.
        final SendImageBean savedSendImageBean = AddToSendImageBean(sendImageBean);
        if (isNew && isSendingImg > 0 && isSendingImg + 180000 > SyncTimeUtil.getTime() && isSendingImg < SyncTimeUtil.getTime()) {

            return;
        }
        // The start time is set before zipping, so a zip failure below leaves the gate closed
        // until its 3 minutes run out or checkSendImageList resets it.
        isSendingImg = SyncTimeUtil.getTime();

        final Contact contact = savedSendImageBean.getContact();
        File[] images = savedSendImageBean.getImages();
        final String zipPassword = savedSendImageBean.getZipPassword();
        final long messageId = savedSendImageBean.getMessageId();
        // Each archive gets a random UUID name in its source file's directory, so repeated sends
        // of the same picture do not overwrite each other's zips.
        final File zipImage = new File(images[0].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipImage.exists()) {
            zipImage.delete();
        }
        try {
            ZipUtil.zipFile(zipImage.getAbsolutePath(), images[0], zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }
        final File zipSnapshot = new File(images[1].getParent(), UUID.randomUUID().toString() + ".zip");
        if (zipSnapshot.exists()) {
            zipSnapshot.delete();
        }
        try {
            ZipUtil.zipFile(zipSnapshot.getAbsolutePath(), images[1], zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }
        final File zipHuge;
        if (images.length > 2) {
            zipHuge = new File(images[2].getParent(), UUID.randomUUID().toString() + ".zip");
            if (zipHuge.exists()) {
                zipHuge.delete();
            }
            try {
                ZipUtil.zipFile(zipHuge.getAbsolutePath(), images[2], zipPassword);
            } catch (ZipException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // With no third image an empty-path File is passed, so the listener gets a file even
            // for two-image sends.
            zipHuge = new File("");
        }

        // The thumbnail goes first (thumb_key), then the picture (image_key), then a GIF's original; the message is
        // sent once they are stored.
        FileManager.getInstance().uploadFileV3(new SingleImageSendListener(this, messageId, zipImage, zipSnapshot, images,
                zipHuge, contact, savedSendImageBean), PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), zipImage, (messageId1, progress) -> {
            Log.i(TAG, messageId1 + " x " + progress);
        });
    }

    /**
     * Returns the bean that should be uploaded: the same object if it is already queued (by
     * equals), otherwise a queued bean with the same messageId, otherwise the new bean after
     * adding it. Each message id thus appears at most once in the list.
     */
    private synchronized SendImageBean AddToSendImageBean(SendImageBean sendImageBean) {
        if (sendImageList.contains(sendImageBean)) {
            return sendImageBean;
        }
        for (SendImageBean s : sendImageList) {
            if (s.getMessageId() == sendImageBean.getMessageId()) {
                return s;
            }
        }
        sendImageList.add(sendImageBean);
        return sendImageBean;
    }

    /**
     * With an empty queue the gate is reset to 0 so the next new image starts at once; otherwise
     * the first queued bean is uploaded again with isNew false, which skips the 3-minute gate.
     */
    final synchronized void checkSendImageList() {

        if (sendImageList.size() == 0) {
            isSendingImg = 0;
        } else {
            SendImageBean sendImageBean = sendImageList.get(0);
            uploadImage(sendImageBean, false);
        }
    }

    /**
     * send a message to someone
     */
    @Override
    public void sendMessage(final Contact contact, final String message, final ChatMessage quoteMessage,
                            final String postbackData, final int messageType) {
        // The log line writes the full message text and the quote to the debug log.
        Log.d(TAG, "sendMessage contact:" + contact + " message:" + message + " quoteMessage:" + quoteMessage + " type:" + messageType);
        if (contact == null) {
            return;
        }
        if (contact.isBotAccount()) {
            if (messageType == 70 || messageType == 71) {
                Log.d(TAG, "bot 不支援quote, edit, delete");
                return;
            }
        }
        final long roomId = secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            secureCommDBManager.createNewChatRoom(contact.getId());
        }
        // The quote fields default to empty and 0 so createJsonMessage can test them with equals
        // without null checks.
        long quoteGlobalId = 0;

        String quoteString = "";
        String quoteOwner = "";
        // Type 0 drops blank text and then falls into 30, so both share the quote and postback
        // handling. Only type 0 takes the contact's read-to-delete time; type 30 is saved with 0
        // and, in saveUnencryptedTextMessage, does not fire saveMessageDone.
        switch (messageType) {
            case 0:
                if (message.trim().length() == 0) {
                    return;
                }
                // fall through
            case 30:
                quoteString = quoteMessage == null ? "" : quoteMessage.getMsg();
                quoteGlobalId = quoteMessage == null ? 0 : quoteMessage.getGlobalId();
                quoteOwner = quoteMessage == null ? "" : quoteMessage.getOwner();
                String oriMsg = createJsonMessage(message, quoteString, quoteOwner, messageType, quoteGlobalId, postbackData == null ? "" : postbackData);
                long read_to_delete_millisecond = 0;
                if (messageType == 0) {
                    read_to_delete_millisecond = contact.getRead_to_delete_millisecond();
                }
                long messageId = saveUnencryptedTextMessage(oriMsg, messageType, secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()), read_to_delete_millisecond);
                checkContactKey(contact, secureCommDBManager.getMessageById(messageId));
                break;
            case 4:
            case 5:
            case 6:
                // For types 4, 5 and 6 the message string holds the local row id as decimal text;
                // a non-numeric string makes Long.valueOf throw NumberFormatException.
                ChatMessage savedMessage = secureCommDBManager.getMessageById(Long.valueOf(message));
                if (savedMessage != null) {
                    checkContactKey(contact, savedMessage);
                }
                break;
            case 7:
            case 33:
            case 34:
                Long messageTime = SyncTimeUtil.getTime();
                // Types 7, 33 and 34 arrive as ready-made JSON and are saved through the longer
                // saveTextMessage overload with the type mapped by getDbType, instead of through
                // saveUnencryptedTextMessage.
                long savedMessageId = secureCommDBManager.saveTextMessage(secureCommDBManager.getChatRoomIdByAccountName(contact.getAccountName()),
                        MqttMessageUtil.getDbType(messageType), 1, -1, this.account, message,
                        messageTime, 0, "", 0, true, messageTime, PreferenceUtil.getInstance().getUUID(this.account), contact.getRead_to_delete_millisecond());
                if (sendMessageCallBack != null) {
                    sendMessageCallBack.saveMessageDone();
                }
                checkContactKey(contact, secureCommDBManager.getMessageById(savedMessageId));
                break;
            case 70:
                // For deletes the message string is passed unchanged to createDeleteMessage; no
                // key is looked up and nothing is encrypted.
                sendDeleteMessage(contact, message);
                break;
            case 71:
                // For edits quoteMessage is the edited message itself and message is not used.
                checkEditMessageContactKey(contact, quoteMessage);
                break;
            default:
                break;
        }
    }

    /**
     * Only checks the contact key and starts key creation when needed; nothing is sent. Bots
     * return at once. The update-key map entry keeps a second creation for the same contact from
     * starting until the chain finishes or fails.
     */
    @Override
    public void checkContactKey(Contact contact) {
        if (contact.isBotAccount()) {
            return;
        }
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        // a new key is needed when there is none, it was used more than 300 times or is older than 60 days
        boolean needNewKey = !(contactKey != null && contact.getEncodeHashID() != 0 && (contactKey == null || contactKey.getSendCount() <= 300) && (contactKey == null || contactKey.getCreateTime() <= 0 || SyncTimeUtil.getTime() - contactKey.getCreateTime() <= 5184000000L));
        if (needNewKey) {
            if (contact.isBotAccount()) {
                if (contactKey == null) {
                    MqttClientManager.getInstance(account).getBotInfo(contact);
                }
            } else {
                if (!GlobalData.getInstance(this.account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                    long time = SyncTimeUtil.getTime();
                    GlobalData.getInstance(this.account).getUpdateKeyMap().put(contact.getAccountName(), time);

                    createNewKey(contact);
                }
            }
        }
    }

    /**
     * Bots never rotate keys: with no stored key the bot info is requested and the message is not
     * sent now, returning false; otherwise it is encrypted and sent with the bot key.
     */
    private boolean checkBotContactKey(final Contact contact, final ChatMessage message) {
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        if (contactKey == null) {
            MqttClientManager.getInstance(account).getBotInfo(contact);
            return false;
        }
        encodeMessageAndSend(contactKey, message, contact);
        return true;
    }

    /**
     * Sends with the current key even when a new one is due, so the message goes out under the old
     * key while rotation runs in the background. With no key at all it returns false and the
     * message stays saved; sendWaitKeyMessage sends it after the new key is stored.
     */
    private boolean checkContactKey(final Contact contact, final ChatMessage message) {
        if (contact.isBotAccount()) {
            return checkBotContactKey(contact, message);
        }
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        // Example: a key created 61 days ago gives a difference of 5,270,400,000 ms, more than
        // 5,184,000,000, so a new key is needed; so does a send count of 301 or a contact encode
        // hash id of 0. A key with create time 0 or below passes the age test.
        boolean needNewKey = !(contactKey != null && contact.getEncodeHashID() != 0 && (contactKey == null || contactKey.getSendCount() <= 300) && (contactKey == null || contactKey.getCreateTime() <= 0 || SyncTimeUtil.getTime() - contactKey.getCreateTime() <= 5184000000L));
        if (needNewKey) {
            if (!GlobalData.getInstance(this.account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                long time = SyncTimeUtil.getTime();
                GlobalData.getInstance(this.account).getUpdateKeyMap().put(contact.getAccountName(), time);

                createNewKey(contact);
            }
        }
        if (contactKey != null) {
            encodeMessageAndSend(contactKey, message, contact);
            return true;
        }
        return false;
    }


    /**
     * Same key rule as checkContactKey, but on success it builds a schedule payload and hands it
     * to SendMessageManager with sendAt and chatMsg. It returns false for bots and when no key
     * exists, and the callers then retry once after 2 seconds.
     */
    final boolean checkContactKeyForSchedule(final Contact contact, final String oriMsg, final long sendAt, final String chatMsg, int messageType) {
        if (contact.isBotAccount()) {
            return false;
        }
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        boolean needNewKey = !(contactKey != null && contact.getEncodeHashID() != 0 && (contactKey == null || contactKey.getSendCount() <= 300) && (contactKey == null || contactKey.getCreateTime() <= 0 || SyncTimeUtil.getTime() - contactKey.getCreateTime() <= 5184000000L));
        if (needNewKey) {
            if (!GlobalData.getInstance(this.account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                long time = SyncTimeUtil.getTime();
                GlobalData.getInstance(this.account).getUpdateKeyMap().put(contact.getAccountName(), time);

                createNewKey(contact);
            }
        }
        if (contactKey != null) {
            DataSendMessage dataMessage = createScheduleMessageData(contact, oriMsg, contactKey, messageType);
            sendMessageManager.sendScheduleMessage(dataMessage, sendAt, chatMsg);
            return true;
        }
        return false;
    }

    /**
     * Turns the saved message into the plain text that gets encrypted, raises the key's usage
     * count (for non-bots) and sends it. Type 0 JSON without a "msg" field gets the whole text
     * copied into "msg", and non-JSON text is sent as it is because the parse error is swallowed.
     * Type 34 is rebuilt from user_name. Types 200, 700, 701, 702 and 906 use the stored text
     * unchanged. Any other type is unwrapped by MsgContentBean and is silently dropped if IsValid
     * fails.
     */
    private void encodeMessageAndSend(ContactKey contactKey, ChatMessage message, Contact contact) {
        if (contactKey == null || contact == null || message == null) {
            return;
        }
        String oriMsg = message.getOriMsg();

        if (message.getMsgType() == 0) {
            try {
                JSONObject json = new JSONObject(oriMsg);
                if (!json.has("msg")) {
                    json.put("msg", oriMsg);
                    oriMsg = json.toString();
                }
            } catch (Exception e) {
            }
        } else if (message.getMsgType() == 34) {
            try {
                JSONObject json = new JSONObject(oriMsg);
                String userName = json.getString("user_name");
                oriMsg = MqttMessageUtil.createContactInfoMessage(userName);
            } catch (Exception e) {
            }
        } else if (message.getMsgType() != 200 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 701 &&
                message.getMsgType() != 906 &&
                message.getMsgType() != 702) {
            MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
            if (!msgContentBean.IsValid()) {
                return;
            }
            oriMsg = msgContentBean.getContent();
        }

        if (!contact.isBotAccount()) {
            // One use is added per sent message; this count feeds the 300-send limit that triggers
            // a new key.
            secureCommDBManager.addContactKeyUsage(contact.getId(), 1, contact.getEncodeHashID(), 1);
        }
        // The control type sent on the wire comes from the stored message type through
        // getMessageControlType.
        DataSendMessage dataMessage = createEncodedMessageData(contact, oriMsg, message, contactKey, MqttMessageUtil.getMessageControlType(message.getMsgType()));
        sendMessageManager.sendTextMessage(dataMessage);
    }

    /**
     * Same text preparation as encodeMessageAndSend, but without the IsValid check, so invalid
     * content is sent as MsgContentBean returns it. The payload is encrypted with the group key
     * and published to this account's own "user/<account>/SecretBase" topic.
     */
    private void encodeMessageAndSendSecretBase(ChatMessage message, Contact contact) {
        if (contact == null || message == null) {
            return;
        }
        String oriMsg = message.getOriMsg();

        if (message.getMsgType() == 0) {
            try {
                JSONObject json = new JSONObject(oriMsg);
                if (!json.has("msg")) {
                    json.put("msg", oriMsg);
                    oriMsg = json.toString();
                }
            } catch (Exception e) {
            }
        } else if (message.getMsgType() == 34) {
            try {
                JSONObject json = new JSONObject(oriMsg);
                String userName = json.getString("user_name");
                oriMsg = MqttMessageUtil.createContactInfoMessage(userName);
            } catch (Exception e) {
            }
        } else if (message.getMsgType() != 200 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 701 &&
                message.getMsgType() != 906 &&
                message.getMsgType() != 702) {
            MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
            oriMsg = msgContentBean.getContent();
        }

        if (!contact.isBotAccount()) {
            // The contact key usage is still raised here, although this path encrypts with the
            // group key.
            secureCommDBManager.addContactKeyUsage(contact.getId(), 1, contact.getEncodeHashID(), 1);
        }
        DataSendMessage dataMessage = createSecretBaseMessageData(contact, oriMsg, message, MqttMessageUtil.getMessageControlType(message.getMsgType()));
        dataMessage.setTopic(String.format("user/%s/SecretBase", account));
        sendMessageManager.sendTextMessage(dataMessage);
    }

    /**
     * Edits are not sent under an old key: when a new key is needed the edit is queued in
     * waitKeyEditMessages and key creation starts; otherwise it is sent now. needNewKey is worked
     * out before the bot check, which then drops edits to bots.
     */
    private void checkEditMessageContactKey(final Contact contact, final ChatMessage message) {
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        boolean needNewKey = !(contactKey != null && contact.getEncodeHashID() != 0 && (contactKey == null || contactKey.getSendCount() <= 300) && (contactKey == null || contactKey.getCreateTime() <= 0 || SyncTimeUtil.getTime() - contactKey.getCreateTime() <= 5184000000L));

        if (contact.isBotAccount()) {
            return;
        }
        if (needNewKey) {
            // The edit is queued even when a chain is already running for this contact, so the
            // running chain's sendWaitKeyMessage will send it.
            waitKeyEditMessages.add(message);
            if (!GlobalData.getInstance(this.account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                long time = SyncTimeUtil.getTime();
                GlobalData.getInstance(this.account).getUpdateKeyMap().put(contact.getAccountName(), time);

                createNewKey(contact);
            }
        } else {
            sendEditMessage(contact, message);
        }
    }

    /**
     * Starts key rotation for a non-bot contact: a fresh AES key and the current synced time as
     * its hash id go down the server chain, which ends in uploadOwnChatKey.
     */
    private void createNewKey(final Contact contact) {
        if (contact.isBotAccount()) {
            return;
        }
        newAesKey = SecureKeyUtil.getInstance().createAesKey();
        long encodeHashId = SyncTimeUtil.getTime();
        downloadContactChatKey(contact, newAesKey, encodeHashId);
    }

    /**
     * Sends two key messages with the same time and the contact's new encode hash id: one
     * addressed to this account and one to the contact. It runs after setEncodeHashID, so both
     * carry the new id.
     */
    private void publishSetKeyMessage(Contact contact) {
        long time = SyncTimeUtil.getTime();
        KeySendMessage selfKeyMessage = MessageBeanCreator.createSaveKeyMessage(this.account, contact.getEncodeHashID(), contact.getAccountName(), false, time, this.account);
        sendMessageManager.sendTextMessage(selfKeyMessage);

        KeySendMessage contactKeyMessage = MessageBeanCreator.createSaveKeyMessage(contact.getAccountName(), contact.getEncodeHashID(), contact.getAccountName(), false, time, this.account);
        sendMessageManager.sendTextMessage(contactKeyMessage);
    }

    /**
     * First step of rotation: fetches the contact's default chat key from the server and caches it
     * on the application under the contact's account name. That key is read as an RSA public key
     * in the next step. A bad status or a failure removes the update-key map entry so a later send
     * can start rotation again.
     */
    private void downloadContactChatKey(final Contact contact, final String newAesKey, final long encodeHashId) {
        String token = PreferenceUtil.getInstance().getToken(this.account);
        if (token == null || token.equals("")) {
            return;
        }
        long accountId = PreferenceUtil.getInstance().getAccountId(this.account);
        accountManager.getDefaultChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(final Object response) {
                NewKeyData data = (NewKeyData) response;
                // Status 1 with a non-empty default key is the only case that goes on; anything
                // else ends the chain.
                if (data.getStatus() == 1 && data.getData() != null && data.getData().getDefaultKey() != null && !data.getData().getDefaultKey().isEmpty()) {
                    secureCommApplication.setKey(contact.getAccountName(), data.getData().getDefaultKey());
                    uploadContactChatKey(contact, data.getData().getDefaultKey(), newAesKey, encodeHashId);
                } else {
                    if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                        GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                    }
                }

            }

            @Override
            public void onRequestFail(Exception e) {
                try {
                    Log.i(TAG, "onRequestFail: " + e.toString());

                    if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                        GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, token, accountId, contact.getAccountName());
    }

    /**
     * Second step: encrypts the new AES key with the contact's RSA public key and stores it on the
     * server for the contact's account with the new hash id. Success moves on to uploadOwnChatKey;
     * any exception, bad status or failure clears the update-key map entry.
     */
    private void uploadContactChatKey(final Contact contact, String publicKeyStr, final String newAesKey, final long encodeHashId) {
        PublicKey contactPublicKey = SecureKeyUtil.getInstance().decodeRSAPublicKey(publicKeyStr);
        String encodeAesKey;
        try {
            encodeAesKey = SecureKeyUtil.getInstance().encodeAESKey(newAesKey, contactPublicKey);
            Log.d(TAG, "encodeAesKey:" + encodeAesKey + " x " + contact.getEncodeHashID());

            String token = PreferenceUtil.getInstance().getToken(this.account);
            if (token == null || token.equals("")) {
                return;
            }

            long accountId = PreferenceUtil.getInstance().getAccountId(this.account);
            accountManager.setChatKey(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(final Object response) {
                    DefaultData data = (DefaultData) response;
                    if (data.getStatus() == 1) {
                        uploadOwnChatKey(contact, newAesKey, encodeHashId);
                    } else {
                        if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                            GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                        }
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "save key fail");
                    if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                        GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                    }
                }
            }, this.account, token, accountId, contact.getAccountName(), encodeAesKey, encodeHashId, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "save key fail:" + e);
            if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
            }
        }
    }

    /**
     * Third step: encrypts the same AES key with this account's own public key and stores it on
     * the server under this account. Only on status 1 does the new key take effect locally: the
     * contact's hash id is updated in memory and in the database, the key is saved, and the key
     * messages and waiting messages are sent.
     */
    private void uploadOwnChatKey(final Contact contact, final String newAesKey, final long encodeHashId) {
        String encodeAesKey;
        try {
            String publicKeyStr = PreferenceUtil.getInstance().getPublicKey(this.account);
            PublicKey publicKey = SecureKeyUtil.getInstance().decodeRSAPublicKey(publicKeyStr);
            encodeAesKey = SecureKeyUtil.getInstance().encodeAESKey(newAesKey, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "save key fail:" + e);
            if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
            }
            return;
        }

        String token = PreferenceUtil.getInstance().getToken(this.account);
        if (token == null || token.equals("")) {
            return;
        }

        long accountId = PreferenceUtil.getInstance().getAccountId(this.account);

        accountManager.setChatKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                DefaultData data = (DefaultData) response;
                if (data.getStatus() == 1) {
                    // The hash id must be set before saveContactKey and sendWaitKeyMessage,
                    // because sendWaitKeyMessage looks the key up through
                    // contact.getEncodeHashID().
                    contact.setEncodeHashID(encodeHashId);

                    secureCommDBManager.saveContactKey(contact.getId(), 1, encodeHashId, newAesKey);
                    secureCommDBManager.updateContactEncodeHashID(contact.getId(), encodeHashId);

                    GlobalData.getInstance(account).addContact(contact);

                    publishSetKeyMessage(contact);

                    sendWaitKeyMessage(contact);
                } else {
                    if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                        GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                    }
                }

            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "save key fail");
                if (GlobalData.getInstance(account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
                    GlobalData.getInstance(account).getUpdateKeyMap().remove(contact.getAccountName());
                }
            }
        }, this.account, token, accountId, this.account, encodeAesKey, encodeHashId, 1);
    }

    /**
     * Ends a rotation: removes the contact's update-key map entry so a later rotation can start,
     * then sends every message the database lists as not yet sent to the server for this contact,
     * and then every queued edit, which it clears.
     */
    private void sendWaitKeyMessage(final Contact contact) {
        if (GlobalData.getInstance(this.account).getUpdateKeyMap().containsKey(contact.getAccountName())) {
            GlobalData.getInstance(this.account).getUpdateKeyMap().remove(contact.getAccountName());
        }
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());

        ArrayList<ChatMessage> messages = secureCommDBManager.getUnSendToServerMessages(contact.getAccountName());
        for (int i = 0; i < messages.size(); i++) {
            encodeMessageAndSend(contactKey, messages.get(i), contact);
        }

        for (ChatMessage message : waitKeyEditMessages) {
            sendEditMessage(contact, message);
        }
        waitKeyEditMessages.clear();
    }

    /**
     * Builds the plain JSON for types 0, 30 and 71; a non-empty postback takes precedence over
     * everything else, and other types return an empty string. For 0 and 71 a quote is added only
     * when both quote text and owner are non-empty. If the quoted text is JSON with a "msg" field,
     * only that field is quoted, so {"msg":"hi","x":1} quotes "hi".
     */
    private String createJsonMessage(String message, String quoteString,
                                     String quoteOwner, int messageType, long quoteGlobalId, String postbackData) {
        String oriMsg = "";
        if (!postbackData.isEmpty()) {
            oriMsg = MqttMessageUtil.createPostbackJsonMessage(message, postbackData);
        } else {
            switch (messageType) {
                case 0:
                case 71:
                    if (quoteString.equals("") || quoteOwner.equals("")) {
                        oriMsg = MqttMessageUtil.createJsonMessage(message);
                    } else {
                        try {
                            JsonObject quoteJson = jsonParser.parse(quoteString).getAsJsonObject();
                            if (quoteJson.has("msg")) {
                                quoteString = quoteJson.get("msg").getAsString();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "createJsonMessage MESSAGE_TYPE_QUOTE json error:" + e);
                            e.printStackTrace();
                        }
                        oriMsg = MqttMessageUtil.createJsonMessage(message, quoteOwner, quoteString);
                    }
                    break;
                case 30:
                    // Type 30 needs quoteString to be a JSON object: the global id is added to it
                    // and it is sent as the message. A parse error here is not caught and reaches
                    // the caller.
                    JsonObject oriJson = jsonParser.parse(quoteString).getAsJsonObject();
                    oriJson.addProperty("global_id", quoteGlobalId);
                    oriMsg = oriJson.toString();
                    break;
                default:
                    break;
            }
        }
        return oriMsg;
    }

    /**
     * Type 5 encrypts with the AES key as given and the MD5 of hashIdMD5 as IV. Types 2 and 6
     * first derive a hex key and IV with keyShuffle. Any other type, or an encryption failure,
     * returns null.
     */
    private String encodeMessage(String message, String aesKey, int encodeType, String hashIdMD5) {
        String encodeString = null;
        switch (encodeType) {
            case 5:
                String iv = SecureKeyUtil.getInstance().getMD5(hashIdMD5);
                try {
                    encodeString = SecureKeyUtil.getInstance().encryptAESMessage(aesKey, iv, message);
                } catch (Exception e) {
                    Log.d(TAG, "encode bot aes message fail :" + e);
                    e.printStackTrace();
                }
                break;
            case 2:
            case 6:
                String keyAndIv[] = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashIdMD5);
                try {
                    encodeString = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(keyAndIv[0]), SecureKeyUtil.getInstance().convertHexStringToByte(keyAndIv[1]), message);
                } catch (Exception e) {
                    Log.d(TAG, "encode aes message fail :" + e);
                    e.printStackTrace();
                }
                break;
        }
        return encodeString;
    }

    /**
     * Stores the plain message under the given room with the current synced time and this device's
     * UUID and returns the new row id. Type 30 does not notify the callback with saveMessageDone.
     */
    private long saveUnencryptedTextMessage(String oriMsg, int messageType, Long roomId, long read_to_delete_millisecond) {
        Long messageTime = SyncTimeUtil.getTime();
        Long messageId = secureCommDBManager.saveTextMessage(roomId, messageType, this.account, oriMsg,
                messageTime, 0L, "", 0, messageTime, PreferenceUtil.getInstance().getUUID(this.account), read_to_delete_millisecond);
        if (sendMessageCallBack != null && messageType != 30) {
            sendMessageCallBack.saveMessageDone();
        }
        return messageId;
    }

    /**
     * Schedule payloads always use encode type 2, since callers have already turned bots away.
     * Local id -1 and a random UUID stand for the missing saved row. An empty contact key returns
     * null.
     */
    private DataSendMessage createScheduleMessageData(Contact contact, String oriMsg, ContactKey contactKey, int messageType) {
        int encodeType = 2;
        // The content hash comes from the contact's MessageBox topic together with this account;
        // the same value is sent along as hashIdMD5 and feeds the key derivation in encodeMessage.
        String hashIdMD5 = SecureKeyUtil.getInstance().createHashContentKey(String.format("user/%s/MessageBox", contact.getAccountName()), this.account);
        String aesKey = contactKey.getKey();

        if (aesKey == null || aesKey.length() == 0) {
            return null;
        }
        String encodeString = encodeMessage(oriMsg, aesKey, encodeType, hashIdMD5);
        Long messageTime = SyncTimeUtil.getTime();

        return MessageBeanCreator.createScheduleMessage(this.account, PreferenceUtil.getInstance().getNickName(this.account), -1, messageTime, encodeString,
                hashIdMD5, contactKey.getHashId(), contact.getAccountName(), false, encodeType, messageType, UUID.randomUUID().toString(), contact.getRead_to_delete_millisecond(), messageTime);
    }

    /**
     * Encrypts with encode type 2, or 5 for bots, and builds the payload from the saved row's id
     * and trTime, the contact key's hash id and the contact's read-to-delete time. An empty key
     * string returns null.
     */
    private DataSendMessage createEncodedMessageData(Contact contact, String oriMsg, ChatMessage message, ContactKey contactKey, int controlType) {
        int encodeType = 2;
        String hashIdMD5 = SecureKeyUtil.getInstance().createHashContentKey(String.format("user/%s/MessageBox", contact.getAccountName()), this.account);
        String aesKey = contactKey.getKey();

        if (aesKey == null || aesKey.length() == 0) {
            return null;
        }
        if (contact.isBotAccount()) {
            encodeType = 5;
        }
        String encodeString = encodeMessage(oriMsg, aesKey, encodeType, hashIdMD5);
        Long messageTime = SyncTimeUtil.getTime();

        return MessageBeanCreator.createEncodeMessage(this.account, PreferenceUtil.getInstance().getNickName(this.account), message.getId(), message.getTrTime(), encodeString,
                hashIdMD5, contactKey.getHashId(), contact.getAccountName(), false, encodeType, controlType, PreferenceUtil.getInstance().getUUID(account), contact.getRead_to_delete_millisecond(), messageTime);
    }

    /**
     * Uses encode type 6 with the group key and a content hash from this account's own SecretBase
     * topic. Hash id 0 is sent because no contact key is involved.
     */
    private DataSendMessage createSecretBaseMessageData(Contact contact, String oriMsg, ChatMessage message, int controlType) {
        int encodeType = 6;
        String hashIdMD5 = SecureKeyUtil.getInstance().createHashContentKey(String.format("user/%s/SecretBase", this.account), this.account);
        String aesKey = DataManager.getInstance().getGroupAesKey(Tools.getTxtNum(contact.getAccountName()));

        String encodeString = encodeMessage(oriMsg, aesKey, encodeType, hashIdMD5);
        Long messageTime = SyncTimeUtil.getTime();

        return MessageBeanCreator.createEncodeMessage(this.account, PreferenceUtil.getInstance().getNickName(this.account), message.getId(), message.getTrTime(), encodeString,
                hashIdMD5, 0, contact.getAccountName(), false, encodeType, controlType, PreferenceUtil.getInstance().getUUID(account), contact.getRead_to_delete_millisecond(), messageTime);
    }

    /**
     * The message string is passed straight into the delete payload with the sender's nickname and
     * UUID; nothing is encrypted.
     */
    private void sendDeleteMessage(Contact contact, String message) {
        Long messageTime = SyncTimeUtil.getTime();
        DataSendMessage deleteMessage = MessageBeanCreator.createDeleteMessage(this.account, PreferenceUtil.getInstance().getNickName(this.account), message,
                contact.getAccountName(), false, PreferenceUtil.getInstance().getUUID(account), messageTime);
        sendMessageManager.sendTextMessage(deleteMessage);
    }

    /**
     * Encrypts the edited message's stored text with the current contact key and sends it with the
     * id of the row to replace. For this account's own message with getFromDevice() 0 the local id
     * is used (id 42 gives 42); otherwise the trId is used (trId 900 gives 900), as it is for
     * messages from others.
     */
    private void sendEditMessage(Contact contact, ChatMessage message) {
        String oriMsg = message.getMsg();
        long deleteTrId = 0;
        if (message.getOwner().equals(this.account)) {
            deleteTrId = message.getFromDevice() == 0 ? message.getId() : message.getTrId();
        } else {
            deleteTrId = message.getTrId();
        }
        ContactKey contactKey = secureCommDBManager.getContactKey(contact.getId(), 1, contact.getEncodeHashID());
        // With no contact key the edit is dropped; checkEditMessageContactKey normally queues it
        // before this can happen.
        if (contactKey == null) {
            return;
        }
        String hashIdMD5 = SecureKeyUtil.getInstance().createHashContentKey(String.format("user/%s/MessageBox", contact.getAccountName()), this.account);
        String keyAndIv[] = SecureKeyUtil.getInstance().keyShuffle(contactKey.getKey(), hashIdMD5);
        String encodeString = "";
        try {
            encodeString = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(keyAndIv[0]), SecureKeyUtil.getInstance().convertHexStringToByte(keyAndIv[1]), oriMsg);
        } catch (Exception e) {
            Log.d(TAG, "sendEditMessage json error:" + e);
            e.printStackTrace();
        }
        // encodeString starts as "" and stays empty when encryption throws, so a failed encryption
        // sends nothing.
        if (encodeString.length() == 0) {
            return;
        }

        Long messageTime = SyncTimeUtil.getTime();
        DataSendMessage dataMessage = MessageBeanCreator.createEditMessage(this.account, PreferenceUtil.getInstance().getNickName(this.account),
                deleteTrId, message.getTrTime(), encodeString, hashIdMD5, contactKey.getHashId(), contact.getAccountName(), false, message.getFromDevice(), PreferenceUtil.getInstance().getUUID(account), messageTime, message.getGlobalId());
        sendMessageManager.sendTextMessage(dataMessage);
    }
}
