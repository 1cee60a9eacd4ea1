package com.cymevia.securecomm.ui2.view;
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

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;

    private GroupChatMessageAdapter adapter;
    private CountDownHandler countDownHandler;
    private SecureCommDBManager dbManager;
    private ViewGroup frameIllegalAlert;
    private Thread getReadThread;
    public GroupInfo groupInfo;
    private String newAesKey;
    private long newKeyId;
    private SendMessageManager sendMessageManager;
    private TextView titleIllegalAlert;
    private UiHandler uiHandler;
    private VideoDownloader videoDownloader;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean fCreate = true;
    private JsonParser jsonParser = new JsonParser();
    private long scrollToMsgId = -1L;
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    private boolean isNeedShowSearchLayout = false;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    /**
     * Remote removal happens first (a broadcast for everyone, or an optional server sync for
     * "delete for me"). Local rows are deleted in both cases. The latest 25 messages are then
     * reloaded so the group's last-message pointer matches what is left.
     */
    private void doDeleteMessage(ArrayList<GroupChatMessage> messages, boolean forEveryone) {
        if (forEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(messages);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(messages);
            }
        }

        dbManager.deleteGroupMessage(messages);

        ArrayList<GroupChatMessage> results = new ArrayList<>();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), 25, results, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), 25, results);
        }
        updateDisplayCount(results.size(), false, true);
        // The pointer takes the id and server time of the last reloaded message. With nothing
        // left, both are reset to -1.
        if (results.size() > 0) {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), results.get(results.size() - 1).getId(), results.get(results.size() - 1).getServerTime());
        } else {
            dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
        }

        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    /**
     * Only messages with a global id above 0 are recorded and sent. If none qualify, no task is
     * stored and no request is made.
     */
    private void syncDeletedMessages(ArrayList<GroupChatMessage> messages) {
        try {
            JSONArray globalIds = new JSONArray();
            for (GroupChatMessage message : messages) {
                if (message.getGlobalId() > 0) {
                    globalIds.put(message.getGlobalId());
                    dbManager.saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0) {
                return;
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", globalIds);
            JSONObject param = new JSONObject();
            // The chatroom name is "g-" plus the group id, e.g. group 42 gives "g-42".
            String chatroomName = "g-" + groupInfo.getId();
            param.put("chatroomName", chatroomName);
            param.put("requestBody", requestBody);
            // The request is stored as an unfinished task of type 72 before it is sent. The stored
            // copy remains until a successful response removes it.
            long taskId = dbManager.saveUnfinishedTask(72L, param.toString());
            setDeletedMessages(taskId, chatroomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    private void setDeletedMessages(long taskId, String chatroomName, JSONObject requestBody) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                try {
                    int status = ((JSONObject) obj).getInt("status");
                    // The task is removed only for status 1. Any other status, a parse error or a
                    // failed request leaves it stored.
                    if (status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, requestBody);
    }

    /**
     * The delete notice uses type 70 and is not saved locally, so it carries -1 as message id in
     * the payload and 0 in the wrapper. Its due time is now plus the group's send due date.
     */
    private void publishDeleteMessage(ArrayList<GroupChatMessage> messages) {
        JsonArray jsonArray = MqttMessageUtil.getDeleteGroupMessageJsonString(account, messages);
        SendDataMessagePayload sendDataMessagePayload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), -1L, -1L,
                70, -1, "", "", -1L, jsonArray.toString(), 0, -1, getReceiver(), SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());
        DataSendMessage dataSendMessage = new DataSendMessage(0L, 70, groupInfo.getId().toString(), sendDataMessagePayload, true);
        this.sendMessageManager.sendTextMessage(dataSendMessage);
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
        if (this.recordUtil != null && this.recordUtil.isRecording()) {
            return;
        }

        useOutsideApp = true;
        this.mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"},
                    0);
        } else {
            if (this.recordUtil != null && this.recordUtil.isRecording()) {
                return;
            }

            useOutsideApp = true;
            this.mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
        }
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this,
                view -> takePhotoAction(),
                view -> recordVideoAction()
        );
    }

    /**
     * Null or whitespace-only input is ignored. The message is saved first, and it is encrypted
     * and sent only when the save returns an id other than -1.
     */
    public void sendTextMessage(String inputText, int messageType) {
        if (inputText != null) {
            int i = inputText.trim().length();
            if (i <= 0) return;
        } else {
            return;
        }

        Long trTime = SyncTimeUtil.getTime();
        String receiver = getReceiver();
        // Group 42 gives the table name "chatroom/42/MessageBox".
        String hashTable = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(hashTable, account);
        String msg = inputText;
        // plain text messages are wrapped in JSON before saving and sending
        if (messageType == 0) {
            msg = MqttMessageUtil.createJsonMessage(msg);
        }
        String groupKey = DataManager.getInstance().getGroupAesKey(groupInfo.getId());

        Long mId = dbManager.saveGroupTextMessage(groupInfo.getId(), messageType, account, receiver, msg, 1,
                groupInfo.getHashId(), hashContentKey, trTime, 0, trTime, -1l,
                PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());
        if (mId != -1) {
            try {
                // The group key and the per-message hash content key are combined. Element 0 is
                // the AES key in hex and element 1 the SIV in hex.
                String encryptKeys[] = SecureKeyUtil.getInstance().keyShuffle(groupKey, hashContentKey);
                SyncTimeUtil.getTime();

                byte aeskey[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[0]);
                byte siv[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[1]);
                String encMsg = SecureKeyUtil.getInstance().encryptAESMessage(aeskey, siv, msg);

                SendDataMessagePayload payload = new SendDataMessagePayload(account, PreferenceUtil.getInstance().getNickName(account), mId, trTime, messageType, receiver,
                        6, 0l, encMsg, hashContentKey, 0, 0, SyncTimeUtil.getTime(),
                        PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), trTime + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(mId, messageType, groupInfo.getId().toString(), payload, true);
                this.sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Type 30 messages are saved and sent without refreshing the list.
        if(messageType != 30){
            refresh();
        }
    }

    /**
     * Returns "" for null, your own nickname for your own messages, and the contact's display name
     * when known. Otherwise it returns the raw owner account.
     */
    private String getMessageOwnerDisplayName(GroupChatMessage message) {
        if (message == null) {
            return "";
        }
        String name = message.getOwner();
        if (name.equals(this.account)) {
            name = PreferenceUtil.getInstance().getNickName(this.account);
        } else {
            Contact contact = dbManager.getContactByAccountName(name);
            if (contact != null) {
                name = contact.getNameForDisplay();
            }
        }
        return name;
    }

    /**
     * This re-encrypts the messages returned for a key change with newAesKey and marks each row
     * with newKeyId. The row's hash id is updated before encryption, even when encryption then
     * throws.
     */
    private void resentUnsentMessage() {
        ArrayList<GroupChatMessage> unsentMessages = this.dbManager.getGroupMessageWhileChangeKey(this.groupInfo.getId());
        for (int i = 0; i < unsentMessages.size(); i++) {
            GroupChatMessage message = unsentMessages.get(i);
            String msg = message.getMsg();
            try {
                // Stored text that is not JSON is wrapped into a JSON message. JSON that has a
                // "msg" member is re-serialized. Other JSON is sent exactly as stored.
                JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
                if (jsonObject.has("msg")) {
                    msg = jsonObject.toString();
                }
            } catch (Exception e) {
                msg = MqttMessageUtil.createJsonMessage(message.getMsg());
            }
            String hashTable = String.format("chatroom/%s/MessageBox", this.groupInfo.getId());
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(hashTable, this.account);
            this.dbManager.updateGroupMessageHashIdById(message.getId(), this.newKeyId);
            try {
                // The cipher key comes from the message's stored hash content key, while the
                // payload carries the freshly created one.
                String encryptKeys[] = SecureKeyUtil.getInstance().keyShuffle(this.newAesKey, message.getHashContentKey());
                SyncTimeUtil.getTime();

                byte aeskey[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[0]);
                byte siv[] = SecureKeyUtil.getInstance().convertHexStringToByte(encryptKeys[1]);
                String encMsg = SecureKeyUtil.getInstance().encryptAESMessage(aeskey, siv, msg);

                SendDataMessagePayload payload = new SendDataMessagePayload(this.account, PreferenceUtil.getInstance().getNickName(this.account), message.getId(), message.getTrTime(), 0, "*",
                        2, this.newKeyId, encMsg, hashContentKey, 0, 0, SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(),
                        message.getTrTime() + groupInfo.getSendDueDate());
                DataSendMessage dataSendMessage = new DataSendMessage(message.getId(), 0, this.groupInfo.getId().toString(), payload, true);
                this.sendMessageManager.sendTextMessage(dataSendMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doAutoPlayVoice() {
        // Auto-play starts only when the adapter is not already playing, so playback is not
        // doubled.
        if (adapter.isMediaPlayerPlaying() == false) {
            getGroupVoiceMessageToPlay(null);
        }
    }

    /**
     * When a voice message is found, the bundled "tink" sound plays on the voice-call stream. The
     * first result plays when that sound completes. Nothing plays when the list is empty.
     */
    public void getGroupVoiceMessageToPlay(GroupChatMessage currentMsg) {
        ArrayList<GroupChatMessage> results = dbManager.getGroupVoiceMessageToPlay(groupInfo.getId(), currentMsg);
        if (results.size() > 0) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(mp -> adapter.playVoice(results.get(0)));
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These codes must match what uiHandler handles: 5 refreshes to the bottom, 0 refreshes, 2
     * refreshes without scrolling.
     */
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

        // Without a group, nothing below runs, including listener registration.
        if (groupInfo == null) {
            return;
        }

        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("chatroom#" + groupInfo.getId());
        // A pending search target takes priority. Otherwise the first resume posts code 4 and
        // later resumes post code 2, each delayed 100 ms.
        if (this.scrollToMsgId == -1L) {
            if (fCreate) {
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        if (this.groupInfo != null) {
            // Read status is fetched off the main thread.
            this.getReadThread = new Thread(() -> {
                sendMessageManager.getGroupRead(groupInfo.getId());
            });
            getReadThread.start();
            this.countDownHandler.start();
        }

        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing before adding keeps a single registration across repeated resumes. No
            // registration happens in anti-stress mode.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // The group record is reloaded from the database. Everything after this uses the reloaded
        // record and is skipped when the group is no longer stored.
        GroupInfo groupInfoById = dbManager.getGroupInfoById(groupInfo.getId());
        if (groupInfoById != null) {
            groupInfo = groupInfoById;
            Thread thread = new Thread(() -> NotifyUtil.clearChatroomMessageNotify(this, account, groupInfo.getId(), true));
            thread.start();

            if (groupInfo.isIllegalAlert()) {
                frameIllegalAlert.setVisibility(View.VISIBLE);
                titleIllegalAlert.setText(R.string.item_suspicious_group);
                // The dialog appears unless the saved time falls on the same day as now. The time
                // is saved only when the checkbox is ticked, so dismissing without ticking shows
                // it again on the next resume.
                if (!Tools.isEqualsOfDay(PreferenceUtil.getInstance().getIllegalAlertTime(account, String.valueOf(groupInfo.getId())), System.currentTimeMillis())) {
                    FunctionViewUtil.getInstance().showIllegalAlert(this,
                            true, ((view) -> {
                                if (((CheckBox) view).isChecked()) {
                                    PreferenceUtil.getInstance().setIllegalAlertTime(account, String.valueOf(groupInfo.getId()), System.currentTimeMillis());
                                }
                            }));
                }
            }

            if (isNeedShowSearchLayout) {
                isNeedShowSearchLayout = false;
                showSearchLayout();
            }

            getKanBanInfo();

            // Once WebRTC calls are disabled, the room is marked large and the call button hidden.
            // Nothing here shows it again.
            if(ChatroomFunctionControlUtil.isWebRtcPhoneDisable(groupInfo.getChatroomFunctionControl())){
                isLargeGroupRoom = true;
                btnRtcCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request runs on the io scheduler and its result on a new thread. The UI is touched only
     * through runOnUIThread further on. Errors are reported to Crashlytics.
     */
    private void getKanBanInfo() {
        String groupId = String.valueOf(groupInfo.getId());

        AccountManager.getInstance().kanbanGetInfo(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(object -> {
                    int status = object.getInt("status");
                    if (status == 1) {
                        KanbanData kanbanData = new KanbanData(object.getJSONObject("data"));
                        handleNoReadIconNotify(kanbanData);
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Applies only to groups with relation 1. The icon shows when readTime is earlier than
     * lastLogTime. For example, 1000 and 1500 show it; 1500 and 1500 hide it.
     */
    private void handleNoReadIconNotify(KanbanData kanbanData){
        if(kanbanData != null){
            if(this.groupInfo.getRelation() == 1){
                boolean showNotityIcon = true;

                long readTime = kanbanData.getReadTime();
                long lastLogTime = kanbanData.getLastLogTime();

                if(readTime < lastLogTime){
                    showNotityIcon = true;
                }else{
                    showNotityIcon = false;
                }

                boolean finalShowNotityIcon = showNotityIcon;
                AndroidUtilities.runOnUIThread(() -> {
                    if(inputBtnKanbanPrompt != null){
                        inputBtnKanbanPrompt.setVisibility(finalShowNotityIcon ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The split limit -1 keeps trailing empty entries, e.g. "a,b," gives "a", "b", "". Only colors
     * of 0 or more are stored, and existing map entries are never removed here.
     */
    private void handleMemberBubbleColor() {
        String receiver = Tools.getReceiverFromMemberList(this.groupInfo.getMemberList());
        for (String each : receiver.split(",", -1)) {
            Contact contact = GlobalData.getInstance(this.account).getContact(each);
            if (contact != null && contact.getTextBubbleColor() >= 0) {
                GlobalData.getInstance(this.account).getMemberBubbleColorHashMap().put(each, contact.getTextBubbleColor());
            }
        }
    }

    @Override
    protected void onPause() {
        SyncTimeUtil.getTime();
        super.onPause();

        WebSocketManager.getInstance(account).removeMessageArriveListener(this);

        this.myUiHandler.stop();
        // Video message handling is switched off while the room is not in the foreground.
        this.videoDownloader.setIsHandlingMsgTypeVideo(false);

        Tools.showAppIconBadge(this, account);
    }

    /**
     * "o" is the original thumbnail path. When it is empty, the default wallpaper for the current
     * dark-mode setting is used.
     */
    protected void applyTargetPhotoWallPaper(){
        String grayThumbPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if(grayThumbPath.isEmpty()){
            AndroidUtilities.runOnUIThread(() -> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);

                if(PreferenceUtil.getInstance().getEnableDarkMode()){
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                }else{
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });

        }else{
            String savePath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "grey", account);
            // A cached grey thumbnail is loaded only if its file exists. Otherwise the background
            // is left unchanged.
            if(!savePath.isEmpty()){
                AndroidUtilities.runOnUIThread(() -> {
                    File file = new File(savePath);
                    if(file.exists()){
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(bitmap);
                    }
                });

            }else{
                // no cached grey thumbnail yet: build it from the original and save it
                Bitmap photo = BitmapFactory.decodeFile(grayThumbPath);
                // The grey copy is built from the original thumbnail, then saved and shown.
                photo = PictureUtil.toGrayscale(photo);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                // The file is written to <download dir>/<group id>/thumb_grey.png.
                final File wallPaperSaveFolder = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                final File wallPaperFolder = new File(wallPaperSaveFolder, String.valueOf(groupInfo.getId()));
                File grayPhotoFile = new File(wallPaperFolder, "thumb_grey.png");
                try {
                    // A failed createNewFile is only logged; writing is still attempted.
                    grayPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] bitmapdata = bytes.toByteArray();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(grayPhotoFile);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The in-memory grey bitmap is shown even if saving it failed.
                setChatRoomBackgroundImg(photo);
            }
        }
    }

}
