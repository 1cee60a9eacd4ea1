package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.ChatroomFunctionControlUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG;

    private SecureCommDBManager dbManager;

    /**
     * UI 相關
     */
    private GroupChatMessageAdapter adapter;
    private UiHandler uiHandler;
    private CountDownHandler countDownHandler;
    public GroupInfo groupInfo;
    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;

    private String mCurrentPhotoPath = "";      // 暫存相機所儲存之圖片位址
    private String mCurrentVideoPath = "";      // 暫存影音所儲存之影片位址

    private boolean fCreate = true;
    private JsonParser jsonParser = new JsonParser();
    private String newAesKey;
    private long newKeyId;

    private long scrollToMsgId = -1;

    //the variables for send messages
    private SendMessageManager sendMessageManager;
    private Thread getReadThread;

    private final MyUiHandler myUiHandler = new MyUiHandler(this);

    private VideoDownloader videoDownloader;

    private boolean isNeedShowSearchLayout = false;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    /**
     * Deleting for everyone publishes a delete notice to the other members. Deleting for me only
     * syncs to the user's own devices when sync-delete is on. In both cases the local rows are
     * removed and the last 25 messages are reloaded, using the speaker filter if it is active.
     */
    private void doDeleteMessage(ArrayList<GroupChatMessage> messages, boolean forEveryone) {
        if (forEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, AnonymousRoomActivity.this);

            Tools.setMarketingMissionLog(10L, account);

            // 通知他人
            publishDeleteMessage(messages);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, AnonymousRoomActivity.this);

            // delete message sync to client devices
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(messages);
            }
        }
        // 刪除自己聊天室
        dbManager.deleteGroupMessage(messages);
        ArrayList<GroupChatMessage> newMessages = new ArrayList<GroupChatMessage>();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, newMessages, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, newMessages);
        }

        updateDisplayCount(newMessages.size(), false, true);

        // The reloaded list ends with the newest message, which becomes the group's last message.
        // An empty list stores -1 for both the id and the time.
        if (newMessages.size() > 0) {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), newMessages.get(newMessages.size() - 1).getId(), newMessages.get(newMessages.size() - 1).getServerTime());
        } else {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        }


        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    /**
     * Only messages with a global id above 0 are synced; messages without one are skipped. If none
     * remain, nothing is stored or sent.
     */
    private void syncDeletedMessages(ArrayList<GroupChatMessage> messages) {

        try {
            JSONArray deletedArr = new JSONArray();
            for (GroupChatMessage deletedMsg : messages) {
                if (deletedMsg.getGlobalId() > 0) {
                    deletedArr.put(deletedMsg.getGlobalId());
                    dbManager.saveDeletedMessage(deletedMsg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (deletedArr.length() == 0)
                return;

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", deletedArr);

            JSONObject message = new JSONObject();
            // For example, group 42 gives the chatroom name "g-42".
            String chatroomName = "g-" + groupInfo.getId();
            message.put("chatroomName", chatroomName);
            message.put("requestBody", requestBody);

            // store the request as an unfinished task until the server confirms it
            long taskType = 72L;
            String msgString = message.toString();
            long taskId = dbManager.saveUnfinishedTask(taskType, msgString);
            setDeletedMessages(taskId, chatroomName, requestBody);

        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }

    }

    private void setDeletedMessages(long taskId, String chatroomName, JSONObject requestBody) {

        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JSONObject result = (JSONObject) response;
                    // Only status 1 clears the task. Any other status, a parse error or
                    // onRequestFail leaves it stored.
                    if (result.getInt("status") == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance()
                .getToken(account), chatroomName, requestBody);

    }

    /**
     * The notice goes out as type 70 with local id 0. Its due date is now plus the group's
     * sendDueDate.
     */
    private void publishDeleteMessage(ArrayList<GroupChatMessage> messages) {
        JsonArray ja = MqttMessageUtil.getDeleteGroupMessageJsonString(account, messages);
        SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), -1L, -1L, 70, -1, "", "", -1L, ja.toString(), 0, -1, getReceiver(), SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());
        DataSendMessage dataSendMessage = new DataSendMessage(0L, 70, groupInfo.getId().toString(), payload, true);
        sendMessageManager.sendTextMessage(dataSendMessage);
    }

    private void goForwardActivity(ArrayList<GroupChatMessage> messages) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", messages);
        intent.putExtras(bundle);
        intent.putExtra("PARAM_SHOW_SECRET_BASE", true);

        goActivityForResult(intent, 14);
    }

    private void takePhoto() {
        // Does nothing while an in-app recording is running. The returned path is kept so the
        // result can be found later.
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        // If a permission is missing, it is requested with code 0 and recording does not start;
        // the user has to trigger it again.
        if (!(PermissionUtil.checkPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}))) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            return;
        }
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this, view -> takePhotoAction(), view -> recordVideoAction());
    }

    /**
     * Blank or whitespace-only text is dropped. The message is saved locally first, and it is sent
     * only when the save returns an id other than -1.
     */
    public void sendTextMessage(String msg, int msgType) {
        if (msg == null || msg.trim().length() <= 0) {
            return;
        }
        Long sendTime = SyncTimeUtil.getTime();
        String receiver = getReceiver();

        String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);

        // Type 0 is wrapped as JSON before saving, so the stored text and the encrypted text are
        // the same.
        if (msgType == 0)
            msg = MqttMessageUtil.createJsonMessage(msg);
        String aesKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());

        Long localMessageId = dbManager.saveGroupTextMessage(groupInfo.getId(), msgType, account, receiver, msg, 1, groupInfo.getHashId(), hashContentKey, sendTime, 0, sendTime, -1L, PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());

        if (localMessageId != -1) {
            String[] ivKey;
            try {
                // keyShuffle turns the group AES key and the per-message hash content key into two
                // hex strings; entry 0 and entry 1 go to encryptAESMessage in that order. An
                // exception here leaves the locally saved row unsent.
                ivKey = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashContentKey);
                SyncTimeUtil.getTime();
                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account),
                        localMessageId.longValue(), sendTime.longValue(), msgType, receiver, 6, 0L,
                        SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[1]), msg),
                        hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), sendTime + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(localMessageId.longValue(), msgType, groupInfo.getId().toString(), payload, true);
                sendMessageManager.sendTextMessage(dataSendMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Type 30 messages are saved and sent without refreshing the list.
        if (msgType != 30) {
            refresh();
        }
    }

    /**
     * Null gives an empty string. The user's own account maps to their nickname, and an unknown
     * sender keeps the raw account name.
     */
    private String getMessageOwnerDisplayName(GroupChatMessage message) {
        if (message == null) {
            return "";
        }
        String sender = message.getOwner();
        if (sender.equals(account)) {
            sender = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact ctmp = dbManager.getContactByAccountName(sender);
            if (ctmp != null) {
                sender = ctmp.getNameForDisplay();
            }
        }
        return sender;
    }

    /**
     * Re-sends the messages that were pending while the group key changed, encrypting each with
     * newAesKey and tagging it with newKeyId. Original ids and send times are kept, so the due
     * date stays trTime plus sendDueDate.
     */
    private void resentUnsentMessage() {
        ArrayList<GroupChatMessage> messages = dbManager.getGroupMessageWhileChangeKey(groupInfo.getId());
        for (int i = 0; i < messages.size(); i++) {
            GroupChatMessage message = messages.get(i);
            String msg = message.getMsg();
            try {
                // A body that parses as a JSON object with "msg" is sent as it is. Text that does
                // not parse is wrapped first. A JSON body without "msg" is sent unchanged.
                JsonObject jb = jsonParser.parse(msg).getAsJsonObject();
                if (jb.has("msg"))
                    msg = jb.toString();
            } catch (Exception ex) {
                msg = MqttMessageUtil.createJsonMessage(message.getMsg());
            }

            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(String.format("chatroom/%s/MessageBox", groupInfo.getId()), account);
            // The stored hash id moves to newKeyId before encryption is tried, so a message whose
            // send then throws still carries the new key id.
            dbManager.updateGroupMessageHashIdById(message.getId(), newKeyId);
            String[] ivKey;
            try {
                ivKey = SecureKeyUtil.getInstance().keyShuffle(newAesKey, message.getHashContentKey());
                SyncTimeUtil.getTime();
                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), message.getId(), message.getTrTime(),
                        0, "*", 2,
                        newKeyId,
                        SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(ivKey[1]), msg),
                        hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account),
                        groupInfo.getRead_to_delete_millisecond(), message.getTrTime() + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(message.getId(), 0, groupInfo.getId().toString(), payload, true);
                sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void doAutoPlayVoice() {
        // Auto-play starts only when no voice message is already playing.
        if (!adapter.isMediaPlayerPlaying()) {
            this.getGroupVoiceMessageToPlay(null);
        }
    }

    /**
     * Plays the bundled "tink" cue on the voice-call stream, then plays the first returned voice
     * message when the cue ends. An empty result plays nothing.
     */
    public void getGroupVoiceMessageToPlay(GroupChatMessage currentVoiceMessage) {
        ArrayList<GroupChatMessage> messages = dbManager.getGroupVoiceMessageToPlay(groupInfo.getId(), currentVoiceMessage);
        if (messages.size() > 0) {
            try {
                MediaPlayer m = new MediaPlayer();
                m.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                m.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                m.setOnCompletionListener(mediaPlayer -> {
                    GroupChatMessage voiceMessage = (GroupChatMessage) messages.get(0);
                    adapter.playVoice(voiceMessage);
                });
                m.prepare();
                m.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshToBottom() {
        uiHandler.sendEmptyMessage(5);
    }

    public void refresh() {
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncTimeUtil.getTime();
        // Without group info, resume stops before any listener, thread or handler is started.
        if (groupInfo == null) {
            return;
        }
        myUiHandler.start();

        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("chatroom#" + groupInfo.getId());
        // With no search target, the first resume sends message 4 and later resumes send message
        // 2, each after 100 ms. A pending target scrolls to that message instead.
        if (scrollToMsgId == -1) {
            if (fCreate) {
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        if (groupInfo != null) {
            // A new thread fetches read status on every resume that has group info.
            getReadThread = new Thread(() -> sendMessageManager.getGroupRead(groupInfo.getId()));
            getReadThread.start();

            countDownHandler.start();
        }
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing the listener before adding it keeps repeated resumes from registering it
            // twice. In anti-stress mode neither listener is added.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // Group info is reloaded from the database. If the row is gone, the alert, search layout,
        // kanban and call-button steps are skipped.
        GroupInfo gi = dbManager.getGroupInfoById(groupInfo.getId());
        if (gi != null) {
            groupInfo = gi;

            new Thread(() -> NotifyUtil.clearChatroomMessageNotify(AnonymousRoomActivity.this, account, groupInfo.getId(), true)).start();

            if (groupInfo.isIllegalAlert()) {
                frameIllegalAlert.setVisibility(View.VISIBLE);
                titleIllegalAlert.setText(R.string.item_suspicious_group);

                // The alert dialog is shown at most once per day, and only after the user ticks
                // its checkbox. Without the tick it appears on every resume.
                if (!Tools.isEqualsOfDay(PreferenceUtil.getInstance().getIllegalAlertTime(account, String.valueOf(groupInfo.getId())), System.currentTimeMillis())) {
                    FunctionViewUtil.getInstance().showIllegalAlert(this, true, view -> {
                        CheckBox cb = (CheckBox) view;
                        if (cb.isChecked()) {
                            PreferenceUtil.getInstance().setIllegalAlertTime(account, String.valueOf(groupInfo.getId()), System.currentTimeMillis());
                        }
                    });
                }
            }

            if (this.isNeedShowSearchLayout) {
                this.isNeedShowSearchLayout = false;
                this.showSearchLayout();
            }

            getKanBanInfo();

            if (ChatroomFunctionControlUtil.isWebRtcPhoneDisable(groupInfo.getChatroomFunctionControl())) {
                isLargeGroupRoom = true;
                btnRtcCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The response arrives on a fresh worker thread, so any view change must be posted to the UI
     * thread.
     */
    @SuppressLint("CheckResult")
    private void getKanBanInfo() {
        String roomId = String.valueOf(groupInfo.getId());
        AccountManager.getInstance().kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        handleNoReadIconNotify(new KanbanData(response.getJSONObject("data")));
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    private void handleNoReadIconNotify(KanbanData data) {
        if (data == null) {
            return;
        }

        if (groupInfo.getRelation() == 1) {
            // 請求成功，取得顯示資料
            boolean show = data.getReadTime() < data.getLastLogTime();
            AndroidUtilities.runOnUIThread(() -> {
                if (null != inputBtnKanbanPrompt) {
                    inputBtnKanbanPrompt.setVisibility(show ? View.VISIBLE : View.GONE);

                }
            });
        }
    }

    private void handleMemberBubbleColor() {
        // Splitting with limit -1 keeps trailing empty entries. Colors below 0 are not copied into
        // the map.
        String[] receivers = Tools.getReceiverFromMemberList(groupInfo.getMemberList()).split(",", -1);
        for (String receiver : receivers) {
            Contact data = GlobalData.getInstance(account).getContact(receiver);
            if (data != null && data.getTextBubbleColor() >= 0) {
                GlobalData.getInstance(account).getMemberBubbleColorHashMap().put(receiver, data.getTextBubbleColor());
            }
        }
    }

    /**
     * Only the WebSocket listener is removed on pause; the MQTT listener stays registered.
     */
    @Override
    protected void onPause() {
        SyncTimeUtil.getTime();
        super.onPause();
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);

        myUiHandler.stop();

        videoDownloader.setIsHandlingMsgTypeVideo(false);

        Tools.showAppIconBadge(this,account);
    }

    /**
     * With no group photo, the default wallpaper matching dark mode is used. A cached grey
     * thumbnail is decoded and shown on the UI thread.
     */
    protected void applyTargetPhotoWallPaper() {
        String photoPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if (photoPath.isEmpty()) {
            AndroidUtilities.runOnUIThread(() -> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                } else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });
        } else {
            String greyPhotoPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "grey", account);
            if (!greyPhotoPath.isEmpty()) {
                AndroidUtilities.runOnUIThread(() -> {
                    File photoFile = new File(greyPhotoPath);
                    if (photoFile.exists()) {
                        Bitmap mbitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(mbitmap);
                    }
                });

            } else {
                // Otherwise the greyscale copy is built on the calling thread and saved as
                // thumb_grey.png under the group's download folder. Write errors are only printed,
                // and the bitmap is still applied.
                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                Bitmap greyscaleBm = PictureUtil.toGrayscale(bm);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                greyscaleBm.compress(Bitmap.CompressFormat.PNG, 100, bos);

                File userImageFolder = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File folder = new File(userImageFolder, String.valueOf(groupInfo.getId()));
                File f = new File(folder, "thumb_grey" + ".png");

                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(f);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setChatRoomBackgroundImg(greyscaleBm);
            }
        }
    }
}
