package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen bound to one contact and its chat room. It handles input, media, deletion,
 * forwarding and the bot menu for that contact.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private boolean hasUnsended = false;
    private ShareOldMessageAdapter adapter;
    private ChatRoom chatRoom;
    private LinearLayout panelAdd;
    private SendMessagePresenter sendMessagePresenter;
    private UiHandler uiHandler;
    private SecureCommDBManager dbManager;
    private Contact contact;
    private RelativeLayout inputTextFrame;
    private boolean showBotMenu;
    private JSONArray botMenuArray;

    public void deleteChat(ChatRoom chatRoom) {
        ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
        chatRooms.add(chatRoom);
        dbManager.deleteChatRoomMessage(chatRooms);
        // The local delete above always runs. The server is told only when sync-delete is on for
        // the account and the room has a non-blank account name.
        if (Tools.getSyncDelete(account) && chatRoom.getAccountName() != null && !chatRoom.getAccountName().trim().isEmpty()) {
            ArrayList<String> chatroomNames = new ArrayList<String>();
            if (chatRoom.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                // The prefix "#secretbase_" is 12 characters long, so substring(12) keeps only
                // what follows it: "#secretbase_abc" becomes "sb-abc". The prefix test ignores
                // case, but the kept part keeps its original case.
                chatroomNames.add("sb-" + chatRoom.getAccountName().substring(12));
            } else {
                chatroomNames.add("p-" + chatRoom.getAccountName());
            }
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(chatroomNames, SyncTimeUtil.getTime());
        }
        refresh();
    }

    private void postBack(int index) {
        // An index past the menu length is ignored. A missing key throws, the exception is
        // recorded, and the click does nothing.
        if (botMenuArray.length() > index) {
            try {
                JSONObject object = botMenuArray.getJSONObject(index);
                String type = object.getString("type");
                String label = object.getString("label");
                // Types other than uri, postback, open_text_input and open_web are dispatched with
                // an empty data string.
                String data = "";
                if (type.equals("uri")) {
                    data = object.getString("uri");
                } else if (type.equals("postback") || type.equals("open_text_input")) {
                    data = object.getString("data");
                } else if (type.equals("open_web")) {
                    data = object.getString("data");
                    // open_web reads the same "data" key as postback but is dispatched under the
                    // type menu_open_web.
                    type = "menu_open_web";
                }
                onReplyClick(type, data, label);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * With no menu loaded, this only sets showBotMenu and shows the progress dialog. The buttons
     * are built, and the dialog hidden, only on a later call made once botMenuArray is set.
     */
    private void initBotMenu() {
        if (botMenuArray == null) {
            showBotMenu = true;
            showProgressDialog();
        } else {
            showBotMenu = false;
            // At most three buttons exist. Slots past the array length are hidden, and entries
            // after the third are never shown.
            for (int i = 0; i < 3; i++) {
                FrameLayout frame = null;
                Button button = null;
                switch (i) {
                    case 0:
                        frame = btnMenuFrame1;
                        button = btnMenu1;
                        break;
                    case 1:
                        frame = btnMenuFrame2;
                        button = btnMenu2;
                        break;
                    case 2:
                        frame = btnMenuFrame3;
                        button = btnMenu3;
                        break;
                }
                if (botMenuArray.length() > i) {
                    frame.setVisibility(View.VISIBLE);
                    // The frame is made visible before the label is read, so an entry with no
                    // label shows a button that keeps whatever text it had.
                    try {
                        JSONObject object = botMenuArray.getJSONObject(i);
                        button.setText(object.getString("label"));
                    } catch (Exception e) {
                    }
                } else {
                    frame.setVisibility(View.GONE);
                }
            }
            // While the bot menu is shown, the text input is hidden.
            inputTextFrame.setVisibility(View.GONE);
            botMenuFrame.setVisibility(View.VISIBLE);
            hideProgressDialog();
        }
    }

    private void switchBurnToDelete() {
        // The toggled value is written to the database, then to the in-memory contact, then to the
        // global cache, so all three agree. Turning it off also resets the read-to-delete time to
        // 0.
        boolean enable = !contact.getBurn_msg_switch();
        dbManager.setBurnMsgSwitch(enable, contact.getId());
        contact.setBurn_msg_switch(enable);
        if (!enable) {
            contact.setRead_to_delete_millisecond(0L);
            dbManager.updateContactReadToDeleteMillescond(contact.getId(), 0L);
        }
        GlobalData.getInstance(account).addContact(contact);
    }

    private void goBurnSettingActivity() {
        Intent startIntent = new Intent(this, BurnMsgSettingActivity.class);
        // The room is passed as "c" followed by the contact's account name.
        // goChatroomSettingActivity uses the same form.
        startIntent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goActivityForResult(startIntent, 24);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent startIntent = new Intent(this, ChatroomSettingActivity.class);
        startIntent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        startIntent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(startIntent, 21);
    }

    private void showDeleteSelectionDialog(final ArrayList<ChatMessage> messages) {
        String title = getString(R.string.delete_selection_title);
        // The items are always "delete for me", then "delete for everyone" only when
        // enableDeleteForEveryone allows it, then cancel, which is always last.
        final CharSequence[] sequences = new CharSequence[enableDeleteForEveryone(messages) ? 3 : 2];
        for (int i = 0; i < sequences.length; i++) {
            if (i == 0) {
                if (messages.size() <= 1) {
                    sequences[i] = getString(R.string.text_delete_for_me_1);
                } else {
                    sequences[i] = getString(R.string.text_delete_for_me_2, messages.size());
                }
            } else if (i == (sequences.length - 1)) {
                sequences[i] = getString(R.string.btn_cancel);
            } else {
                if (messages.size() <= 1) {
                    sequences[i] = getString(R.string.text_delete_for_everyone_1);
                } else {
                    sequences[i] = getString(R.string.text_delete_for_everyone_2, messages.size());
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setCancelable(false)
                .setItems(sequences, (dialog, which) -> {
                    if (which == 0) {
                        doDeleteMessage(messages, false);
                    } else if (which == 1 && sequences.length > 2) {
                        doDeleteMessage(messages, true);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> chatMessages) {
        return Tools.enableDeleteForEveryone(chatMessages, account);
    }

    private void showForwardLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(getString(R.string.forward_limit)).setPositiveButton(getString(R.string.btn_ok), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The remote action comes first: delete for everyone publishes to the peer, while delete for
     * me only syncs global ids. Local rows are removed in both cases before the room is reloaded.
     */
    private void doDeleteMessage(ArrayList<ChatMessage> chatMessages, boolean deleteForAll) {
        if (deleteForAll) {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(chatMessages);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            if (Tools.getSyncDelete(account))
                syncDeletedMessages(chatMessages);
        }
        dbManager.deleteMessage(chatMessages);

        ArrayList<ChatMessage> chatList = new ArrayList<ChatMessage>();
        // The room's last message is recomputed from a reload of offset 0, 25 rows, using the last
        // row of that list. When no rows remain, the last message id and time are both set to -1.
        dbManager.getMessages(contact, 0, 25, chatList);
        updateDisplayCount(chatList.size(), false, true);
        if (chatList.size() > 0) {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), chatList.get(chatList.size() - 1).getId(), chatList.get(chatList.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }
        adapter.showCheckBox(false);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        refreshNoScroll();
    }

    private void syncDeletedMessages(ArrayList<ChatMessage> chatMessages) {
        try {
            JSONArray globalIds = new JSONArray();
            for (ChatMessage message : chatMessages) {
                // Only messages with a positive global id are recorded and sent. If none qualify,
                // nothing is queued and no request is made.
                if (message.getGlobalId() > 0) {
                    globalIds.put(message.getGlobalId());
                    dbManager.saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0)
                return;
            final JSONObject json = new JSONObject();
            json.put("globalId", globalIds);

            final JSONObject json2 = new JSONObject();
            String chatroomName;
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_"))
                chatroomName = "sb-" + contact.getAccountName().substring(12);
            else
                chatroomName = "p-" + contact.getAccountName();
            json2.put("chatroomName", chatroomName);
            json2.put("requestBody", json);

            // The request is stored as an unfinished task before the server call. It is removed
            // only when the response status is 1, so a failed or unanswered call leaves the task
            // stored.
            final long taskId = dbManager.saveUnfinishedTask(72L, json2.toString());
            setDeletedMessages(taskId, chatroomName, json);
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    private void setDeletedMessages(final long taskId, String chatroomName, JSONObject json) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    // A response that is not a JSONObject, or has no status, throws here. The
                    // exception is swallowed and the task stays stored.
                    JSONObject jsonObject = (JSONObject)object;
                    if (jsonObject.getInt("status") == 1)
                        dbManager.removeUnfinishedTask(taskId);
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, json);
    }

    private void publishDeleteMessage(ArrayList<ChatMessage> chatMessages) {
        JsonArray jsonArray = MqttMessageUtil.getDeleteMessageJsonString(account, chatMessages);
        sendMessagePresenter.sendMessage(contact, jsonArray.toString(), null, "", 70);
    }

    private void goForwardActivity(ArrayList<ChatMessage> chatMessages) {
        Intent startIntent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", chatMessages);
        startIntent.putExtras(bundle);
        goActivityForResult(startIntent, 14);
    }

    private void showAddFriendFirstDialog(String nickname) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this, null, nickname, getString(R.string.btn_yes), getString(R.string.btn_no),
                (dialog, which) -> {
                    doAddFriend();
                }, null);
    }

    private void doAddFriend() {
        showProgressDialog();
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                contact.getAccountName(),
                contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    return (ContactData) DataManager.fromJson(new GsonBuilder().create(), response.toString(), ContactData.class);
                }).subscribe(response -> {
            hideProgressDialog();
            // Status 1 marks the contact as friend and new friend in memory, in the database and
            // in the global cache, then fetches the profile and drops the recommendation. Status
            // 802 shows the too-many-friends dialog, and any other status shows a toast.
            if (response.getStatus() == 1) {
                contact.setFriend(true);
                contact.setNewFriend(true);
                dbManager.updateFriend(contact.getAccountName(), true);
                dbManager.updateNewFriend(contact.getAccountName(), true);
                GlobalData.getInstance(account).addContact(contact);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                FunctionViewUtil.getInstance().hideDialog();
                // INVISIBLE hides the add panel but keeps its layout space.
                panelAdd.setVisibility(View.INVISIBLE);
            } else if (response.getStatus() == 802) {
                FunctionViewUtil.getInstance().hideDialog();
                DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
            } else {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
            }
        }, error -> {
            hideProgressDialog();
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
            error.printStackTrace();
        });
    }

    private void takePhoto() {
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // Nothing is launched while recordUtil is recording.
            if (recordUtil != null && recordUtil.isRecording()) {
                return;
            }
            useOutsideApp = true;
            // The returned path is kept so the captured photo can be found when the camera
            // returns.
            mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    private void recordVideo() {
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            if (recordUtil != null && recordUtil.isRecording()) {
                return;
            }
            // Scheduling is switched off before the video recorder opens.
            setScheduling(false);
            useOutsideApp = true;
            mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this,
                view -> {
                    takePhoto();
                },
                view -> {
                    recordVideo();
                });
    }

    private void goCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveInputText() {
        if (chatRoom != null) {
            // An existing draft is parsed and only type and text are overwritten, so its other
            // keys survive. An empty draft starts a new object. A draft that is not a JSON object
            // throws here.
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), 0);
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doUploadAudioFile(File file, String audioDuration) {
        // A positive schedule time sends a scheduled audio message behind a progress dialog;
        // otherwise the message is sent at once. Both paths then clear scheduling and hasUnsended.
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(36L, account);
            showProgressDialog();
            sendMessagePresenter.sendScheduleAudio(contact, file, recordUtil.getAudioDuration(), getScheduleTaskTime());
        } else {
            Log.writeEventLogToFireBase(Log.K_1v1_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36L, account);
            sendMessagePresenter.sendAudioMessage(contact, file, recordUtil.getAudioDuration());
        }
        setScheduling(false);
        hasUnsended = false;
    }

    @Override
    protected void doAutoPlayVoice() {
        // Auto-play starts only when the adapter is not already playing.
        if (!adapter.isMediaPlayerPlaying()) {
            getVoiceMessageToPlay(null);
        }
    }

    public void getVoiceMessageToPlay(ChatMessage chatMessage) {
        ArrayList<ChatMessage> chatList = dbManager.getVoiceMessageToPlay(contact, 0 , chatMessage);
        if (chatList.size() > 0) {
            try {
                final ArrayList<ChatMessage> voiceChatMessages = chatList;
                MediaPlayer player = new MediaPlayer();
                // A short tone from raw/tink plays on the voice-call stream first. The first
                // returned voice message starts only when that tone completes. If anything fails,
                // the error is printed and nothing plays.
                player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        adapter.playVoice(voiceChatMessages.get(0));
                    }
                });
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refresh() {
        Log.d(TAG, "Default Chatroom refresh");
        // Code 0 asks uiHandler for a refresh that scrolls; refreshNoScroll sends 2 for one that
        // does not.
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll() {
        Log.d(TAG, "Default Chatroom refresh no scroll");
        uiHandler.sendEmptyMessage(2);
    }

}
