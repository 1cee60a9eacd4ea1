/*
 * Presents the targets a message can be forwarded or shared to, and sends the chosen content to
 * them. It loads recent chats, favorites, groups and contacts on a worker thread and hands them to
 * the view through the handler. It then sends forwarded messages or shared content to a list of
 * Contact and GroupInfo targets. When file content is involved it first calls FileManager:
 * forwardFile for chat messages that carry file keys, and keep2file for a safe-box item. It
 * continues from the success callback. Each save-and-publish method checks the content, adds
 * forward_from and forward_display_name, stores the message for the current account and passes the
 * new id to the single or group send presenter. increaseTime offsets timestamps and lastNotifyTime
 * throttles the upload-progress refreshes that arrive through the SendMessageCallBack methods.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.Keep2FileResponseData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.IForwardView;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONObject;

public class ForwardPresenter implements IForwardPresenter, SendMessageCallBack {
    private int currentHandleIndex;
    private final static String TAG = ForwardPresenter.class.getSimpleName();

    private IForwardView view;
    /**
     * Used only by doLoadData, to post the loaded lists back to the view from the worker thread.
     */
    private Handler handler;
    /**
     * Millisecond offset added to sync time. forward(list) raises it by 10 for each message and
     * nothing resets it. With three messages on the first call the offsets are 10, 20 and 30, and
     * the next call continues from 30. sendGroupMessage also adds it to the group timestamp.
     */
    private int increaseTime = 0;
    private SecureCommApplication secureCommApplication;

    private SendMessagePresenter sendMessagePresenter;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private String account;
    private String newAesKey;
    /**
     * One Gson parser shared by sendGroupMessage, sendMessage and sendContactInfo;
     * getForwardFileKeys builds its own parser for each message.
     */
    private JsonParser jsonParser = new JsonParser();
    /**
     * Time of the last progress-driven refresh. -1 means none yet, which lets the first progress
     * report refresh at once. Shared by the single and group branches of setFileUploadingProgress.
     */
    private long lastNotifyTime = -1;

    public ForwardPresenter(SecureCommApplication secureCommApplication, IForwardView view, Handler handler, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.view = view;
        this.handler = handler;
        // Both send presenters get this object as their callback, so upload progress and toast
        // codes from either one come back through the SendMessageCallBack methods below.
        this.sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        this.sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
    }

    @Override
    public void doLoadData() {
        // The dialog stays up until the posted block at the end of the worker runs.
        view.showProgressDialog();
        // All database reads run on a new plain thread, so this method returns before any data is
        // ready.
        new Thread(()->{
            ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, false);
            ArrayList<GroupInfo> groups = SecureCommDBManager.getInstance(account).getGroupList(1, true);
            // Groups from getHaveMessageGroupList feed the recent chat list, while those from
            // getGroupList feed the favorites and the group list passed to the view.
            ArrayList<GroupInfo> groupHaveMessage = SecureCommDBManager.getInstance(account).getHaveMessageGroupList();
            ArrayList<Object> favoriteList = getFavorite(contacts, groups);

            ArrayList<ChatRoom> chatRooms = SecureCommDBManager.getInstance(account).getChatRoomList();
            // getLastMessages must return one entry per room in the same order, since the loop
            // below reads chatMessages and chatRooms with the same index.
            ArrayList<Object> chatMessages = SecureCommDBManager.getInstance(account).
                    getLastMessages(new ArrayList(chatRooms));
            // Walks backwards so that removing an entry never shifts an index the loop has yet to
            // visit. A room goes when its last message is null, its type is 1 or 2, or its contact
            // is a bot account. Both lists lose the same index so they stay aligned.
            for (int i = chatMessages.size() -1 ; i >= 0; i--) {
                //remove null chat message
                if (chatMessages.get(i) == null || chatRooms.get(i).getType() == 1
                        || chatRooms.get(i).getType() == 2
                        || chatRooms.get(i).getOwnContact().isBotAccount()) {
                    chatRooms.remove(i);
                    chatMessages.remove(i);
                }
            }
            // getChatList merges the lists, sorts them newest first and turns rooms into contacts.
            // The loop then keeps at most the first five, so with eight entries the last three are
            // dropped.
            ArrayList<Object> chatList = getChatList(contacts, chatRooms, groupHaveMessage);
            while (chatList.size() > 5){
                chatList.remove(chatList.size()-1);
            }

            // The view is touched only inside this posted block, on the handler's thread, never on
            // the worker.
            handler.post(()->{
                // setData receives the trimmed recent list, the sorted favorites, the groups from
                // getGroupList and all contacts loaded above.
                view.setData(chatList, favoriteList, groups, contacts);
                view.hideProgressDialog();
            });
        }).start();
    }

    @Override
    public void doForward(ArrayList<Object> forwardMessages, ArrayList<Object> targets, boolean showForwardFrom) {
        view.showProgressDialog();
        // Receiver ids are built from all targets even when there are no file keys, but they are
        // only used by forwardFile.
        String receiverIds = getForwardFileReceiver(targets);
        String fileKeys = getForwardFileKeys(forwardMessages);
        // Any file key in a forwarded chat or group chat message makes sending wait for
        // forwardFile; with none, the messages go out at once.
        if (!fileKeys.isEmpty()) {
            FileManager.getInstance().forwardFile(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    // Messages are sent only after the server has accepted the file forward for
                    // the listed receivers.
                    forward(forwardMessages, targets, showForwardFrom);
                }

                @Override
                public void onRequestFail(Exception error) {
                    // On failure no message is sent; the dialog is closed and an error toast is
                    // shown.
                    view.hideProgressDialog();
                    view.showErrorToast();
                }
            }, account, PreferenceUtil.getInstance().getToken(account), fileKeys, receiverIds);
        } else {
            forward(forwardMessages, targets, showForwardFrom);
        }
    }

    @Override
    public void doKeepForward(ArrayList<Object> forwardMessages, ArrayList<Object> targets, boolean showForwardFrom) {
        // An empty list returns before the dialog is shown, and only the first element is used. It
        // must be a SafeBoxMessageBean, or the cast throws ClassCastException.
        if (forwardMessages.size() < 1) return;
        view.showProgressDialog();
        SafeBoxMessageBean safeBoxMessageBean = (SafeBoxMessageBean) forwardMessages.get(0);
        // "*" marks a hidden origin. addForwardDisplayName adds no display name for it, but the
        // save methods still write it as forward_from.
        String from = showForwardFrom ? safeBoxMessageBean.getSender() : "*";
        // Types 2, 3, 6 and 8 carry files and go through keep2file; every other type is forwarded
        // unchanged by the else branch.
        if (safeBoxMessageBean.getMessageType() == 2
                || safeBoxMessageBean.getMessageType() == 3
                || safeBoxMessageBean.getMessageType() == 6
                || safeBoxMessageBean.getMessageType() == 8) {
            // Stays null for types 3 and 8, so keep2file then gets no local file, only the stored
            // object id.
            File uploadFile = null;
            if (safeBoxMessageBean.getMessageType() == 2) {
                MsgContentBean msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), safeBoxMessageBean.getMessageType(), 1);
                File file = new File(msgContentBean.getImage_path());
                if (file.exists()) {
                    // The zip gets a random name beside the source so it does not collide with
                    // existing files, and it is protected with the message's zip password.
                    uploadFile = new File(file.getParent(), UUID.randomUUID().toString() + ".zip");
                    try {
                        ZipUtil.zipFile(uploadFile.getAbsolutePath(), file, msgContentBean.getZip_password());
                    } catch (ZipException e) {
                        e.printStackTrace();
                        view.hideProgressDialog();
                        return;
                    }
                }
                else {
                    view.hideProgressDialog();
                    return;
                }
            }
            else if (safeBoxMessageBean.getMessageType() == 6) {
                MsgContentBean msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), safeBoxMessageBean.getMessageType(), 1);
                // For type 6 the thumbnail is zipped and uploaded, not the video.
                File file = new File(msgContentBean.getThumb_path());
                if (file.exists()) {
                    uploadFile = new File(file.getParent(), UUID.randomUUID().toString() + ".zip");
                    try {
                        ZipUtil.zipFile(uploadFile.getAbsolutePath(), file, msgContentBean.getZip_password());
                    } catch (ZipException e) {
                        e.printStackTrace();
                        view.hideProgressDialog();
                        return;
                    }
                }
                else {
                    view.hideProgressDialog();
                    return;
                }
            }
            // Copied into a final local so the anonymous listener can read it.
            final File temFile = uploadFile;
            FileManager.getInstance().keep2file(new FileManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    Log.d(TAG, "keep2file: " + data.toString());
                    Keep2FileResponseData responseData = (Keep2FileResponseData) data;
                    String fileObjectId = responseData.getObjectId();
                    // A null attach object id becomes an empty string; handleSendMessage uses this
                    // value only as the thumb key for type 6.
                    String zipTempObjectId = responseData.getAttachObjectId() == null? "": responseData.getAttachObjectId();
                    // Sending runs before the zip is deleted. handleSendMessage makes its own
                    // copies of the media, so the forwarded message does not point at the safe-box
                    // files.
                    handleSendMessage(fileObjectId, zipTempObjectId, safeBoxMessageBean, targets, from);
                    if (temFile != null) {
                        // The temporary zip is no longer needed once keep2file has finished.
                        temFile.delete();
                    }
                }

                @Override
                public void onRequestFail(String error) {
                    Log.d(TAG, "keep2file error: " + error);
                    if (temFile != null) {
                        temFile.delete();
                    }
                    view.hideProgressDialog();
                    view.showErrorToast();
                }
            }, safeBoxMessageBean.getMessageType(), PreferenceUtil.getInstance().getToken(account),
                    uploadFile, safeBoxMessageBean.getObjectId(), account);

        } else {
            // Non-file types skip the upload; forward(String, ...) picks the save method by type,
            // then hides the dialog and reports success.
            forward(safeBoxMessageBean.getMsg(), safeBoxMessageBean.getMessageType(), targets, from);
        }
    }

    /**
     * Rebuilds the media content with the new server object ids and private local copies, then
     * forwards it. Types other than 2, 3, 6 and 8 leave msgContentBean null, so nothing is sent.
     */
    private void handleSendMessage(String fileObjectId, String zipTempImageObjectId, SafeBoxMessageBean safeBoxMessageBean, ArrayList<Object> targets, String from) {
        MsgContentBean msgContentBean = null;
        switch (safeBoxMessageBean.getMessageType()) {
            case 2:
                msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), 2, 1);
                msgContentBean.setThumb_key(fileObjectId);
                msgContentBean.setImage_key(fileObjectId);
                // Thumb and image path each get their own copy of the same image file, so one
                // forward makes two private copies. Both keys are set to the single uploaded
                // object id.
                msgContentBean.setThumb_path(copyToNewFile(msgContentBean.getImage_path()));
                msgContentBean.setImage_path(copyToNewFile(msgContentBean.getImage_path()));
                break;
            case 3:
                msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), 3, 1);
                // Voice and file messages keep one copied path each, keyed by the main object id.
                msgContentBean.setVoice_key(fileObjectId);
                msgContentBean.setVoice_path(copyToNewFile(msgContentBean.getVoice_path()));
                break;
            case 6:
                msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), 6, 1);
                // The thumbnail uses the attach object id from the zipped thumbnail upload, and
                // the video uses the main object id. For example, object id "v1" and attach id
                // "t1" give video_key v1 and thumb_key t1.
                msgContentBean.setThumb_key(zipTempImageObjectId);
                msgContentBean.setVideo_key(fileObjectId);
                msgContentBean.setThumb_path(copyToNewFile(msgContentBean.getThumb_path()));
                msgContentBean.setVideo_path(copyToNewFile(msgContentBean.getVideo_path()));
                break;
            case 8:
                msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), 8, 1);
                msgContentBean.setFile_key(fileObjectId);
                msgContentBean.setFile_path(copyToNewFile(msgContentBean.getFile_path()));
                break;
        }
        // Forwarding sends the rebuilt content from getOriContent, not the original safe-box text.
        if (msgContentBean != null)
            forward(msgContentBean.getOriContent(), safeBoxMessageBean.getMessageType(), targets, from);
    }

    /**
     * Copies a file into the account's private download directory under a random UUID name and
     * returns the new absolute path. An empty path, a missing source or a failed copy all return
     * an empty string, which is then stored as the path.
     */
    private String copyToNewFile(String sourceFileName) {
        if (!sourceFileName.isEmpty()) {
            File file = new File(sourceFileName);
            if (file.exists()) {
                // getDir with MODE_PRIVATE creates the directory if it is absent and keeps it
                // inside the app's own storage.
                File directory = secureCommApplication.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File copyFile = new File(directory, UUID.randomUUID().toString());
                try {
                    FileDownloader.copyFile(file, copyFile);
                    return copyFile.getAbsolutePath();
                } catch (Exception e) { }
            }
        }
        return "";
    }

    @Override
    public void doSharePost(String postJson, ArrayList<Object> forwardContact) {
        // Each share entry only shows the dialog; hiding it and reporting success are left to the
        // matching private method.
        view.showProgressDialog();
        sharePost(postJson, forwardContact);
    }

    @Override
    public void doShareKanbanCard(String cardForwardContentJson, ArrayList<Object> forwardContact) {
        view.showProgressDialog();
        shareKanbanCard(cardForwardContentJson, forwardContact);
    }

    @Override
    public void doShareGroupInviteLink(String link, ArrayList<Object> forwardContact) {
        view.showProgressDialog();
        shareGroupInviteLink(link, forwardContact);
    }

    @Override
    public void doShareContact(String contactInfoJson, ArrayList<Object> forwardContact) {
        view.showProgressDialog();
        shareContact(contactInfoJson, forwardContact);
    }

    /**
     * Collects every file object id from forwarded chat and group chat messages into one
     * comma-separated string; type 0 messages and all other classes add nothing. For a voice
     * message {voice_key:a} and an image {thumb_key:t, image_key:i} the result is "a,t,i".
     */
    @NonNull
    private String getForwardFileKeys(ArrayList<Object> forwardMessages) {
        StringBuilder allFileKey = new StringBuilder();
        for (Object message : forwardMessages) {
            // Keys of one message are joined first and then appended as a whole, so a message with
            // no non-empty key adds nothing to the total.
            StringBuilder singleMessageFileKey = new StringBuilder();
            JsonObject jsonObject = null;
            if (message instanceof ChatMessage) {
                // Non-text content must be a JSON object, since a parse failure is not caught
                // anywhere in this method.
                if (((ChatMessage) message).getMsgType() != 0)
                    jsonObject = new JsonParser().parse(((ChatMessage) message).getMsg()).getAsJsonObject();
            } else if (message instanceof GroupChatMessage) {
                if (((GroupChatMessage) message).getMsgType() != 0)
                    jsonObject = new JsonParser().parse(((GroupChatMessage) message).getMsg()).getAsJsonObject();
            }
            if (jsonObject != null) {
                if (jsonObject.has("voice_key"))
                    appendString(singleMessageFileKey, jsonObject.get("voice_key").getAsString());
                if (jsonObject.has("thumb_key"))
                    appendString(singleMessageFileKey, jsonObject.get("thumb_key").getAsString());
                if (jsonObject.has("image_key"))
                    appendString(singleMessageFileKey, jsonObject.get("image_key").getAsString());
                if (jsonObject.has("video_key"))
                    appendString(singleMessageFileKey, jsonObject.get("video_key").getAsString());
                if (jsonObject.has("file_key"))
                    appendString(singleMessageFileKey, jsonObject.get("file_key").getAsString());
                if (jsonObject.has("gif_key") && !jsonObject.get("gif_key").getAsString().isEmpty())
                    appendString(singleMessageFileKey, jsonObject.get("gif_key").getAsString());

                appendString(allFileKey, singleMessageFileKey.toString());
            }
        }
        return allFileKey.toString();
    }

    /**
     * Appends str with a comma separator, putting no comma before the first item and ignoring
     * empty strings. Appending "a", "" and "b" yields "a,b".
     */
    private void appendString(StringBuilder stringBuilder, String str) {
        if (str.isEmpty()) return;
        if (stringBuilder.length() == 0) {
            stringBuilder.append(str);
        }
        else {
            stringBuilder.append(",").append(str);
        }
    }

    /**
     * Builds the receiver list for forwardFile. A contact becomes its account name and a group
     * becomes "chatroom#" plus its id, so contact alice and group 42 give "alice,chatroom#42".
     * Other target classes add nothing.
     */
    private String getForwardFileReceiver(ArrayList<Object> targets) {
        StringBuilder receiver = new StringBuilder();
        for (Object target : targets) {
            String receiverName = "";
            if (target instanceof Contact) {
                receiverName = ((Contact) target).getAccountName();
            } else if (target instanceof GroupInfo) {
                receiverName = "chatroom#" + ((GroupInfo) target).getId();
            }
            appendString(receiver, receiverName);
        }
        return receiver.toString();
    }

    /**
     * Single-message dispatch used by doKeepForward. It uses the plain sync time with no
     * increaseTime offset, and it always ends by hiding the dialog and calling forwardSuccess,
     * whichever branch ran.
     */
    private void forward(String msg, int messageType, ArrayList<Object> targets, String from) {
        long now = SyncTimeUtil.getTime();
        if (messageType == 0) {
            saveAndPublishTextMessage(targets, now, msg, from);
        } else if (messageType == 2) {
            saveAndPublishImageMessage(targets, now, msg, from);
        } else if (messageType == 3) {
            saveAndPublishVoiceMessage(targets, now, msg, from);
        } else if (messageType == 6) {
            saveAndPublishVideoMessage(targets, now, msg, from);
        } else if (messageType == 8) {
            saveAndPublishFileMessage(targets, now, msg, from);
        } else if (messageType == 34) {
            // Type 34 goes through the contact-info path, which takes neither the time nor the
            // origin.
            saveAndPublishContactInfoMessage(targets, msg);
        } else {
            Log.e(TAG, "unknown message type:" + messageType);
        }

        view.hideProgressDialog();
        view.forwardSuccess(targets);
    }

    /**
     * Sends the link as a plain text message with an empty origin, so no forward fields are added.
     * The dialog is hidden even for an empty link, but success is reported only for non-empty
     * content.
     */
    private void shareGroupInviteLink(String content, ArrayList<Object> targets) {
        if (content != null && !content.isEmpty()) {
            long now = SyncTimeUtil.getTime();
            saveAndPublishTextMessage(targets, now, content, "");
            view.forwardSuccess(targets);
        }
        view.hideProgressDialog();
    }

    /**
     * Both view calls sit inside the content check, so they run only for non-empty content.
     */
    private void sharePost(String content, ArrayList<Object> targets){
        if (content != null && !content.isEmpty()) {
            saveAndPublishSharePostMessage(targets, content);
            view.hideProgressDialog();
            view.forwardSuccess(targets);
        }
    }

    /**
     * For non-empty JSON, hiding the dialog and reporting success are done later by the
     * asynchronous share request; only the empty case hides the dialog here.
     */
    private void shareKanbanCard(String cardForwardContentJson, ArrayList<Object> targets) {
        if (cardForwardContentJson != null && !cardForwardContentJson.isEmpty()) {
            saveAndPublishShareKanbanCardMessage(targets, cardForwardContentJson);
        } else {
            view.hideProgressDialog();
        }
    }


    private void shareContact(String content, ArrayList<Object> targets){
        if (content != null && !content.isEmpty()) {
            // Tools.setMarketingMissionLog is called with 32 and the account before the contact
            // card is sent.
            Tools.setMarketingMissionLog(32L, account);
            saveAndPublishContactInfoMessage(targets, content);
            view.hideProgressDialog();
            view.forwardSuccess(targets);
        }
    }

    /**
     * Sends every supported message to all targets, each with a timestamp 10 ms later than the one
     * before. With increaseTime at 0 and sync time T, three messages get T+10, T+20 and T+30,
     * assuming T does not change between them.
     */
    private void forward(ArrayList<Object> forwardMessages, ArrayList<Object> targets, boolean showForwardFrom) {
        for (int i = 0; i < forwardMessages.size(); i++) {
            increaseTime += 10;
            long now = SyncTimeUtil.getTime() + increaseTime;
            String msg = "";
            int messageType = -1;
            Object message = forwardMessages.get(i);
            if (message instanceof ChatMessage) {
                msg = ((ChatMessage) message).getMsg();
                messageType = ((ChatMessage) message).getMsgType();
            } else if (message instanceof GroupChatMessage) {
                msg = ((GroupChatMessage) message).getMsg();
                messageType = ((GroupChatMessage) message).getMsgType();
            } else if (message instanceof BroadcastMessage) {
                msg = ((BroadcastMessage) message).getMsg();
                messageType = ((BroadcastMessage) message).getMsgType();
            } else if (message instanceof SafeBoxMessageBean) {
                msg = ((SafeBoxMessageBean) message).getMsg();
                messageType = ((SafeBoxMessageBean) message).getMessageType();
            }
            // Entries of other classes keep type -1; they and messages with empty content are
            // skipped without error.
            if (msg.isEmpty() || messageType == -1) continue;
            // Without showForwardFrom the origin stays "*", which hides the sender's display name.
            String from = "*";
            if (showForwardFrom) {
                if (message instanceof ChatMessage) {
                    from = ((ChatMessage) message).getOwner();
                } else if (message instanceof GroupChatMessage) {
                    from = ((GroupChatMessage) message).getOwner();
                } else if (message instanceof BroadcastMessage) {
                    from = ((BroadcastMessage) message).getOwner();
                } else if (message instanceof SafeBoxMessageBean) {
                    from = ((SafeBoxMessageBean) message).getSender();
                }
            }
            if (messageType == 0) {
                saveAndPublishTextMessage(targets, now, msg, from);
            } else if (messageType == 2) {
                saveAndPublishImageMessage(targets, now, msg, from);
            } else if (messageType == 3) {
                saveAndPublishVoiceMessage(targets, now, msg, from);
            } else if (messageType == 6) {
                saveAndPublishVideoMessage(targets, now, msg, from);
            } else if (messageType == 8) {
                saveAndPublishFileMessage(targets, now, msg, from);
            } else if (messageType == 34) {
                // Contact cards ignore the timestamp and the origin.
                saveAndPublishContactInfoMessage(targets, msg);
            } else {
                Log.e(TAG, "unknown message type:" + messageType);
            }
        }

        // The dialog closes and success is reported once after the loop, whether or not any
        // message was sent.
        view.hideProgressDialog();
        view.forwardSuccess(targets);
    }

    /**
     * Sends a text to each target: contacts through sendMessage with the given time, groups
     * through sendGroupMessage with type 0. Targets of other classes are ignored.
     */
    private void saveAndPublishTextMessage(ArrayList<Object> targets, long time, String oriMsg, String from) {
        if (oriMsg.isEmpty())
            return;
        for (Object target : targets) {
            if (target instanceof Contact) {
                sendMessage(oriMsg, time, (Contact) target, from);
            } else if (target instanceof GroupInfo) {
                sendGroupMessage(oriMsg, (GroupInfo) target, 0, from);
            }
        }
    }

    /**
     * Shares a kanban card through a server request rather than a chat message, addressing each
     * target by its MessageBox path. Contact bob and group 7 give "user/bob/MessageBox" and
     * "chatroom/7/MessageBox".
     */
    private void saveAndPublishShareKanbanCardMessage(ArrayList<Object> targets, String cardForwardContentJson){
        if (!cardForwardContentJson.isEmpty()) {
            Log.writeEventLogToFireBase(Log.k_kanban_card_share, null, secureCommApplication);
            ArrayList<String> receiverList = new ArrayList<>();
            for (Object target : targets) {
                String receiver = "";
                if (target instanceof Contact) {
                    receiver = String.format("user/%s/MessageBox", ((Contact)target).getAccountName());
                } else if (target instanceof GroupInfo) {
                    receiver = String.format("chatroom/%s/MessageBox", ((GroupInfo) target).getId());
                }
                if (!receiver.isEmpty())
                    receiverList.add(receiver);
            }
            // With no usable receiver no request is made and only the dialog closes.
            if (receiverList.size() > 0) {
                try {
                    // cardId, kanbanId and kanbanTitle must all be present. A missing key or bad
                    // JSON throws into the catch below, which closes the dialog without a toast.
                    JSONObject cardForwardContent = new JSONObject(cardForwardContentJson);
                    long cardId = cardForwardContent.getLong("cardId");
                    long kanbanId = cardForwardContent.getLong("kanbanId");
                    String kanbanTitle = cardForwardContent.getString("kanbanTitle");
                    // The request runs on the IO scheduler and its result is handled on the main
                    // thread, so the view calls in both handlers run there.
                    AccountManager.getInstance().kanbanCardShare(
                            PreferenceUtil.getInstance().getAccountId(account),
                            PreferenceUtil.getInstance().getToken(account),
                            kanbanId,
                            cardId,
                            kanbanTitle,
                            receiverList)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(res -> {
                                view.hideProgressDialog();
                                // Only status 1 counts as success; any other status just closes
                                // the dialog.
                                int status = res.getInt("status");
                                if (status == 1) {
                                    view.forwardSuccess(targets);
                                }
                            }, throwable -> {
                                throwable.printStackTrace();
                                view.hideProgressDialog();
                            });
                } catch (Exception e) {
                    view.hideProgressDialog();
                }
            }
            else {
                view.hideProgressDialog();
            }
        }
    }

    /**
     * Sends the post JSON as a custom message of type 701 to each contact or group. The share
     * event is logged once per target because the log call sits inside the loop.
     */
    private void saveAndPublishSharePostMessage(ArrayList<Object> targets, String cardForwardContentJson){
        if (!cardForwardContentJson.isEmpty()) {
            for (Object target : targets) {
                Log.writeEventLogToFireBase(Log.k_post_share, null, secureCommApplication);
                if (target instanceof Contact) {
                    sendMessagePresenter.sendCustomMessage((Contact) target, cardForwardContentJson, 701);
                } else if (target instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendCustomMessage((GroupInfo) target, cardForwardContentJson, 701);
                }
            }
        }
    }

    /**
     * Contacts get the card through sendContactInfo, and groups through sendGroupMessage with type
     * 34 and no origin.
     */
    private void saveAndPublishContactInfoMessage(ArrayList<Object> targets, String contactInfo) {
        if (contactInfo.isEmpty())
            return;
        for (Object target : targets) {
            if (target instanceof Contact) {
                sendContactInfo(contactInfo, (Contact)target);
            } else if (target instanceof GroupInfo) {
                sendGroupMessage(contactInfo, (GroupInfo) target, 34, "");
            }
        }
    }

    /**
     * Validates the image content and adds the forward origin, then saves and sends a record for
     * each target. A missing thumb_key or image_key throws and is caught, and an empty one returns
     * early; either way nothing is sent to any target.
     */
    private void saveAndPublishImageMessage(ArrayList<Object> targets, long time, String content, String from) {
        String msgJson;
        try {
            JSONObject msgObj = new JSONObject(content);
            if (msgObj.getString("thumb_key").isEmpty()
                    || msgObj.getString("image_key").isEmpty()) {
                return;
            }
            // An empty origin adds no forward fields. "*" still sets forward_from, but
            // addForwardDisplayName adds no name for it.
            if (!from.isEmpty()) {
                msgObj.put("forward_from", from);
                addForwardDisplayName(from, msgObj);
            }
            msgJson = msgObj.toString();
        } catch (Exception e) {
            return;
        }
        for (Object target : targets) {
            long roomId;
            long messageId;
            if (target instanceof Contact) {
                // A room id of -1 means the contact has no chat room yet, so one is created before
                // the message is saved into it.
                roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(((Contact) target).getAccountName());
                if (roomId == -1) {
                    roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(((Contact) target).getId());
                }
                // The record is saved as an outgoing type 2 message with the same time for both
                // timestamps. Its status is then set to 2 before sendMessageById gets the new id.
                messageId = SecureCommDBManager.getInstance(account)
                        .saveTextMessage(roomId, 2, 1, -1,
                            account, msgJson, time, 0, "",
                            0, true, time,
                            PreferenceUtil.getInstance().getUUID(account), ((Contact)target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateMessageStatusById(messageId, 2);
                sendMessagePresenter.sendMessageById((Contact) target, messageId, 4);
            } else if (target instanceof GroupInfo) {
                // For groups, the id returned by saveGroupMessage is held in roomId and used both
                // to set the status and to send.
                roomId = SecureCommDBManager.getInstance(account)
                        .saveGroupMessage(((GroupInfo) target).getId(), 2, -1, account, getReceiver((GroupInfo) target),
                                msgJson, 1, 0,
                                "", time, true, 0, time, -1,
                                PreferenceUtil.getInstance().getUUID(account), ((GroupInfo)target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateGroupMessageStatusById(roomId, 2);
                sendGroupMessagePresenter.sendMessageById((GroupInfo) target, roomId, 4);
            }
        }
    }
    /**
     * Same flow as the image method with its own checks: voice_key and voice_duration must be
     * present and non-empty, the status is set to 1 and the last sendMessageById argument is 5.
     */
    private void saveAndPublishVoiceMessage(ArrayList<Object> targets, long time, String content, String from) {
        String msgJson;
        try {
            JSONObject msgObj = new JSONObject(content);
            if (msgObj.getString("voice_key").isEmpty()
                    || msgObj.getString("voice_duration").isEmpty()) {
                return;
            }
            if (!from.isEmpty()) {
                msgObj.put("forward_from", from);
                addForwardDisplayName(from, msgObj);
            }
            msgJson = msgObj.toString();
        } catch (Exception e) {
            return;
        }
        for (Object target : targets) {
            long roomId;
            long messageId;
            if (target instanceof Contact) {
                roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(((Contact)target).getAccountName());
                if (roomId == -1) {
                    roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(((Contact)target).getId());
                }
                messageId = SecureCommDBManager.getInstance(account)
                        .saveTextMessage(roomId, 3, 1, -1, account,
                                msgJson, time, 0, "", 0,
                                true, time, PreferenceUtil.getInstance().getUUID(account), ((Contact) target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateMessageStatusById(messageId, 1);
                sendMessagePresenter.sendMessageById((Contact) target, messageId, 5);

            } else if (target instanceof GroupInfo) {

                roomId = SecureCommDBManager.getInstance(account)
                        .saveGroupMessage(((GroupInfo)target).getId(), 3, -1, account,
                                getReceiver((GroupInfo) target), msgJson, 1, 0,
                                "", time, true, 0, time, -1, PreferenceUtil.getInstance().getUUID(account), ((GroupInfo) target).getRead_to_delete_millisecond());

                SecureCommDBManager.getInstance(account).updateGroupMessageStatusById(roomId, 1);
                sendGroupMessagePresenter.sendMessageById((GroupInfo) target, roomId, 5);
            }
        }
    }

    /**
     * Same flow as the image method: thumb_key and video_key must be present and non-empty, the
     * status is set to 3 and the last sendMessageById argument is 6.
     */
    private void saveAndPublishVideoMessage(ArrayList<Object> targets, long time, String content, String from) {
        String msgJson;
        try {
            JSONObject msgObj = new JSONObject(content);
            if (msgObj.getString("thumb_key").isEmpty()
                    || msgObj.getString("video_key").isEmpty()) {
                return;
            }
            if (!from.isEmpty()) {
                msgObj.put("forward_from", from);
                addForwardDisplayName(from, msgObj);
            }
            msgJson = msgObj.toString();
        } catch (Exception e) {
            return;
        }
        for (Object target : targets) {
            long roomId;
            long messageId;
            if (target instanceof Contact) {
                roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(((Contact) target).getAccountName());
                if (roomId == -1) {
                    roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(((Contact) target).getId());
                }
                messageId = SecureCommDBManager.getInstance(account)
                        .saveTextMessage(roomId, 6, 1, -1, account,
                                msgJson, time, 0, "", 0,
                                true, time,
                                PreferenceUtil.getInstance().getUUID(account), ((Contact)target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateMessageStatusById(messageId, 3);
                sendMessagePresenter.sendMessageById((Contact) target, messageId, 6);
            } else if (target instanceof GroupInfo) {

                roomId = SecureCommDBManager.getInstance(account)
                        .saveGroupMessage(((GroupInfo) target).getId(), 6, -1, account,
                                getReceiver((GroupInfo) target),
                                msgJson, 1, 0, "", time, true, 0, time, -1,
                                PreferenceUtil.getInstance().getUUID(account), ((GroupInfo) target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateGroupMessageStatusById(roomId, 3);
                sendGroupMessagePresenter.sendMessageById((GroupInfo) target, roomId, 6);
            }
        }
    }

    /**
     * Same flow as the image method: file_key, file_name and file_size must all be present and
     * non-empty, the status is set to 1 and the last sendMessageById argument is 8.
     */
    private void saveAndPublishFileMessage(ArrayList<Object> targets, long time, String content, String from) {
        String msgJson;
        try {
            JSONObject msgObj = new JSONObject(content);
            if (msgObj.getString("file_key").isEmpty()
                    || msgObj.getString("file_name").isEmpty()
                    || msgObj.getString("file_size").isEmpty()) {
                return;
            }
            if (!from.isEmpty()) {
                msgObj.put("forward_from", from);
                addForwardDisplayName(from, msgObj);
            }
            msgJson = msgObj.toString();
        } catch (Exception e) {
            return;
        }
        for (Object target : targets) {
            long roomId;
            long messageId;
            if (target instanceof Contact) {
                roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(((Contact) target).getAccountName());
                if (roomId == -1) {
                    roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(((Contact) target).getId());
                }

                messageId = SecureCommDBManager.getInstance(account)
                        .saveTextMessage(roomId, 8, 1, -1, account, msgJson,
                                time, 0, "", 0,
                                true, time,
                                PreferenceUtil.getInstance().getUUID(account), ((Contact)target).getRead_to_delete_millisecond());
                SecureCommDBManager.getInstance(account).updateMessageStatusById(messageId, 1);
                sendMessagePresenter.sendMessageById((Contact) target, messageId, 8);
            } else if (target instanceof GroupInfo) {

                roomId = SecureCommDBManager.getInstance(account)
                        .saveGroupMessage(((GroupInfo) target).getId(), 8, -1, account,
                                getReceiver((GroupInfo) target),
                                msgJson, 1, 0, "", time, true, 0, time, -1,
                                PreferenceUtil.getInstance().getUUID(account), ((GroupInfo) target).getRead_to_delete_millisecond());

                SecureCommDBManager.getInstance(account).updateGroupMessageStatusById(roomId, 1);
                sendGroupMessagePresenter.sendMessageById((GroupInfo) target, roomId, 8);
            }
        }
    }

    /**
     * Stores and sends one group message. Its time is sync time plus the current increaseTime and
     * the receiver comes from getReceiver. The sender field is a hash key built from the group's
     * MessageBox path and the account.
     */
    private void sendGroupMessage(String oriMsg, GroupInfo target, int msgType, String from) {
        Long now = SyncTimeUtil.getTime() + increaseTime;
        String hashReceiver = getReceiver(target);
        String oriSender = SecureKeyUtil.getInstance().createHashContentKey(
                String.format("chatroom/%s/MessageBox", target.getId()), account);
        String msgJsonStr = oriMsg;

        // Text is unwrapped and rewrapped. Content {"msg":"hi","forward_from":"x"} becomes "hi"
        // and then {"msg":"hi"} plus the new origin fields, so an older forward_from is replaced.
        // Plain non-JSON text such as hi fails getAsJsonObject and is kept as is.
        if (msgType == 0) {
            try {
                JsonObject msgJsonObject = jsonParser.parse(oriMsg).getAsJsonObject();
                msgJsonStr = msgJsonObject.get("msg").getAsString();
            } catch (Exception e){}

            JsonObject msgObj = new JsonObject();
            msgObj.addProperty("msg", msgJsonStr);
            if (!from.isEmpty()) {
                msgObj.addProperty("forward_from", from);
                addForwardDisplayName(from, msgObj);
            }
            msgJsonStr = msgObj.toString();

        } else if (msgType == 34) {
            try {
                JSONObject contactInfo = new JSONObject(oriMsg);
                String userNickName = contactInfo.getString("user_name");
                msgJsonStr = MqttMessageUtil.createContactInfoMessage(userNickName);
            } catch (Exception e) {
            }
        }

        // getDbType maps the send type to the stored type, and the same time is used for both
        // timestamps.
        long messageId = SecureCommDBManager.getInstance(account).saveGroupTextMessage(
                target.getId(), MqttMessageUtil.getDbType(msgType), account,
                hashReceiver, msgJsonStr, 1, 0,
                oriSender, now, 0, now, -1, PreferenceUtil.getInstance().getUUID(account),
                target.getRead_to_delete_millisecond());

        sendGroupMessagePresenter.sendMessageById(target, messageId, 0);
    }

    /**
     * Stores and sends one text message to a contact at the given time. The content is rewrapped
     * like the group text path, so only msg and the new origin fields remain.
     */
    private void sendMessage(String oriMsg, long time, Contact contact, String from) {
        String msg = oriMsg;
        try {
            JsonObject msgJsonObject = jsonParser.parse(oriMsg).getAsJsonObject();
            msg = msgJsonObject.get("msg").getAsString();
        } catch (Exception e){}

        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("msg", msg);
        if (!from.isEmpty()) {
            msgObj.addProperty("forward_from", from);
            addForwardDisplayName(from, msgObj);
        }
        String contentJson = msgObj.toString();

        // -1 means no room exists for the contact yet, so one is created first.
        long roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(contact.getAccountName());
        if (roomId == -1) {
            roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
        }
        long messageId = SecureCommDBManager.getInstance(account).saveTextMessage(
                roomId, 0, 1, -1, account,
                contentJson, time, 0, "",
                0, true, time,
                PreferenceUtil.getInstance().getUUID(account), contact.getRead_to_delete_millisecond());
        sendMessagePresenter.sendMessageById(contact, messageId, 0);
    }

    /**
     * Adds forward_display_name for a real origin: the user's own nickname when from is this
     * account, otherwise the stored contact's display name. "*" or an unknown account adds
     * nothing.
     */
    private void addForwardDisplayName(String from, JsonObject msgObj) {
        if (!from.equals("*")) {
            if (from.equals(account)) {
                msgObj.addProperty("forward_display_name", PreferenceUtil.getInstance().getNickName(account));
            } else {
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(from);
                if (contact != null)
                    msgObj.addProperty("forward_display_name", contact.getDisplayName());
            }
        }
    }

    /**
     * Same rules for org.json objects. put declares JSONException, so the body is wrapped and any
     * failure just leaves the field out.
     */
    private void addForwardDisplayName(String from, JSONObject msgObj) {
        try {
            if (!from.equals("*")) {
                if (from.equals(account)) {
                    msgObj.put("forward_display_name", PreferenceUtil.getInstance().getNickName(account));
                } else {
                    Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(from);
                    if (contact != null) {
                        msgObj.put("forward_display_name", contact.getDisplayName());
                    }
                }
            }
        }catch (Exception e){}
    }

    /**
     * Turns the card JSON into a contact-info message built from user_name; on any failure the raw
     * JSON is sent instead.
     */
    private void sendContactInfo(String contactInfo, Contact targetContact) {
        try{
            JsonObject contactInfoJson = jsonParser.parse(contactInfo).getAsJsonObject();
            String userNickName = contactInfoJson.get("user_name").getAsString();
            contactInfo = MqttMessageUtil.createContactInfoMessage(userNickName);
        }catch (Exception e){}

        // The target is reloaded by id from the database, so sendMessage gets the stored record
        // rather than the instance from the target list.
        targetContact = SecureCommDBManager.getInstance(account).getContactById(targetContact.getId());
        sendMessagePresenter.sendMessage(targetContact, contactInfo, null, "", 34);
    }

    /**
     * Merges groups and chat rooms, sorts them by last update time newest first, then swaps each
     * room for its contact. With a room updated at 300 and groups updated at 500 and 100, the
     * order is group 500, room 300, group 100.
     */
    private ArrayList<Object> getChatList(ArrayList<Contact> contacts, ArrayList<ChatRoom> chatRooms, ArrayList<GroupInfo> groups) {
        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(groups);
        objects.addAll(filterDeletedContactChatroom(chatRooms));
        Collections.sort(objects, (o1, o2) -> {
            if (o1 instanceof ChatRoom) {
                if (o2 instanceof ChatRoom) {
                    if (((ChatRoom) o1).getLastUpdateTime() > ((ChatRoom) o2).getLastUpdateTime()) {
                        return -1;
                    }
                    else if (((ChatRoom) o1).getLastUpdateTime() < ((ChatRoom) o2).getLastUpdateTime()) {
                        return 1;
                    }
                }
                else if (o2 instanceof GroupInfo) {
                    if (((ChatRoom) o1).getLastUpdateTime() > ((GroupInfo) o2).getLastUpdateTime()) {
                        return -1;
                    }
                    else if (((ChatRoom) o1).getLastUpdateTime() < ((GroupInfo) o2).getLastUpdateTime()) {
                        return 1;
                    }
                }
            }
            else if (o1 instanceof GroupInfo) {
                if (o2 instanceof ChatRoom) {
                    if (((GroupInfo) o1).getLastUpdateTime() > ((ChatRoom) o2).getLastUpdateTime()) {
                        return -1;
                    }
                    else if (((GroupInfo) o1).getLastUpdateTime() < ((ChatRoom) o2).getLastUpdateTime()) {
                        return 1;
                    }
                }
                else if (o2 instanceof GroupInfo) {
                    if (((GroupInfo) o1).getLastUpdateTime() > ((GroupInfo) o2).getLastUpdateTime()) {
                        return -1;
                    }
                    else if (((GroupInfo) o1).getLastUpdateTime() < ((GroupInfo) o2).getLastUpdateTime()) {
                        return 1;
                    }
                }
            }
            // Equal times, and pairs involving any other class, compare as 0; Collections.sort is
            // stable, so such entries keep their original order.
            return 0;
        });
        replaceChatRoomWithContact(objects, contacts);
        return objects;
    }

    /**
     * Returns a copy without rooms whose contact exists and is marked deleted. Rooms with no
     * stored contact stay here and are handled by replaceChatRoomWithContact.
     */
    private ArrayList<ChatRoom> filterDeletedContactChatroom(ArrayList<ChatRoom> chatRoom) {
        ArrayList<ChatRoom> filteredChatRoom = new ArrayList<>(chatRoom);
        for (ChatRoom cr : chatRoom) {
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(cr.getAccountName());
            if (contact != null && contact.isDelete()) {
                filteredChatRoom.remove(cr);
            }
        }
        return filteredChatRoom;
    }

    /**
     * Replaces each ChatRoom in place with its Contact. It looks first in the loaded list, where
     * the last id match wins, and then in the database; a room with no contact in either is
     * removed.
     */
    private void replaceChatRoomWithContact(ArrayList<Object> chatList, ArrayList<Contact> contacts) {
        int i = 0;
        while (i < chatList.size()) {
            if (chatList.get(i) instanceof ChatRoom) {
                Contact foundContact = null;
                boolean found = false;
                for (Contact contact : contacts) {
                    if (contact.getId() == ((ChatRoom) chatList.get(i)).getContactId()) {
                        found = true;
                        foundContact = contact;
                    }
                }
                if (!found) {
                    foundContact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) chatList.get(i)).getContactId());
                }
                if (foundContact == null) {
                    chatList.remove(i);
                    // After a removal the next entry has shifted into index i, so the loop
                    // continues without advancing.
                    continue;
                }
                chatList.remove(i);
                chatList.add(i, foundContact);
            }
            i++;
        }
    }

    /**
     * Collects favorite contacts that are not deleted and favorite groups. All contacts come
     * before all groups, and each part is sorted by name with case-sensitive String.compareTo.
     */
    private ArrayList<Object> getFavorite(ArrayList<Contact> contacts, ArrayList<GroupInfo> groups) {
        ArrayList<Object> objects = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getFavorite() && !contact.isDelete()) {
                objects.add(contact);
            }
        }
        for (GroupInfo group : groups) {
            if (group.getFavorite()) {
                objects.add(group);
            }
        }
        Collections.sort(objects, (o1, o2) -> {
            if (o1 instanceof Contact && o2 instanceof Contact)
                return ((Contact) o1).getNameForDisplay().compareTo(((Contact) o2).getNameForDisplay());
            if (o1 instanceof Contact && o2 instanceof GroupInfo)
                return -1;
            if (o1 instanceof GroupInfo && o2 instanceof Contact)
                return 1;
            if (o1 instanceof GroupInfo && o2 instanceof GroupInfo)
                return ((GroupInfo) o1).getGroupName().compareTo(((GroupInfo) o2).getGroupName());
            return 0;
        });
        return objects;
    }

    /**
     * The empty callbacks here and below are required by SendMessageCallBack; this presenter gives
     * them no effect.
     */
    @Override
    public void deleteScheduleMessageFail(int code, int icon) {

    }

    @Override
    public void deleteScheduleMessageSuccess() {

    }

    @Override
    public void sendScheduleMessageFail(int code, int icon) {

    }

    @Override
    public void sendScheduleMessageSuccess(long messageId) {

    }

    @Override
    public void saveMessageDone() {

    }

    @Override
    public void sendMessageSuccess() {

    }

    @Override
    public void refreshRoomUI() {

    }

    @Override
    public void resendTimeOut() {

    }

    @Override
    public void sendPinMessageSuccess() {

    }

    /**
     * Shows the toast for a code sent by either send presenter.
     */
    @Override
    public void toastMessage(int code) {
        view.showToast(code, Toast.LENGTH_SHORT);
    }

    @Override
    public void deliveryComplete() {

    }

    /**
     * Tracks upload progress per message id in DataManager, using separate maps for group and
     * single messages, and asks the MQTT client manager to refresh.
     */
    @Override
    public void setFileUploadingProgress(long messageId, int progress, boolean isGroup) {
        if (isGroup) {
            // A repeated progress value for the same message is dropped without a refresh.
            if (DataManager.getInstance().getUploadingFileGroupMessage().get(messageId) != null
                    && DataManager.getInstance().getUploadingFileGroupMessage().get(messageId).intValue() == progress) {
                return;
            }
            // A value above 100 is treated as finished: the entry is removed and a refresh always
            // follows.
            if (progress > 100) {
                DataManager.getInstance().getUploadingFileGroupMessage().remove(messageId);
                MqttClientManager.getInstance(account).triggerRefresh();
            } else {
                DataManager.getInstance().getUploadingFileGroupMessage().put(messageId, progress);
                // Refreshes are limited to one per 2000 ms, except at 100 or on the first report.
                // Reports at 1000, 2500 and 3100 ms refresh at 1000 and 3100 only, since 1500 ms
                // is not over the limit.
                if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                    lastNotifyTime = SyncTimeUtil.getTime();
                    MqttClientManager.getInstance(account).triggerRefresh();
                }
            }
        } else {
            if (DataManager.getInstance().getUploadingFileMessage().get(messageId) != null
                    && DataManager.getInstance().getUploadingFileMessage().get(messageId).intValue() == progress) {
                return;
            }
            if (progress > 100) {
                DataManager.getInstance().getUploadingFileMessage().remove(messageId);
                MqttClientManager.getInstance(account).triggerRefresh();
            } else {
                DataManager.getInstance().getUploadingFileMessage().put(messageId, progress);
                // Same throttle as the group branch; lastNotifyTime is shared with it, so a group
                // refresh also delays a single-message one.
                if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
                    lastNotifyTime = SyncTimeUtil.getTime();
                    MqttClientManager.getInstance(account).triggerRefresh();
                }
            }
        }
    }

    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean isGroup) {

    }

    @Override
    public void showErrorToast() {

    }

    /**
     * Returns "*" for every group without reading the argument, so each group message saved here
     * has "*" as its receiver.
     */
    @NonNull
    private String getReceiver(GroupInfo urgentGroup) {
        return "*";
    }

}
