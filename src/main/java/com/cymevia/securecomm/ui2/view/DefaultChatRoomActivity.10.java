package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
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
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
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

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {

    private final static String TAG;
    public static DefaultChatRoomActivity instance = null;


    private SendMessagePresenter sendMessagePresenter;
    private ChatMessageAdapter adapter;


    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;
    private UiHandler uiHandler;
    private CountDownHandler countDownHandler;
    private ChatRoom chatRoom;
    private WebviewDialogFragment webviewDialogFragment;
    private FrameLayout chatWebViewFrame;
    private Contact contact;
    private SecureCommDBManager dbManager;

    private Handler mHandler;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private LinearLayout panelAdd;


    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    private boolean hasUnsended = false;

    private boolean isShowingWebViewDialog = false;

    private void doDeleteMessage(ArrayList<ChatMessage> msgs, boolean isForEveryone) {
        if (isForEveryone) {
            // "For everyone" publishes a delete to the peer; "for me" only reaches the server when
            // the account's sync-delete setting is on.
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10, account);
            publishDeleteMessage(msgs);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            boolean sync_delete = Tools.getSyncDelete(account);
            if(sync_delete) {
                syncDeletedMessages(msgs);
            }
        }

        // Delete locally first, then reload the newest 25 messages so the room's last-message
        // pointer comes from what is left.
        dbManager.deleteMessage(msgs);
        ArrayList<ChatMessage> array = new ArrayList<>();
        dbManager.getMessages(contact, 0, 25, array);
        updateDisplayCount(array.size(), false, true);
        if (array.size() > 0) {
            // The last element of the reloaded page becomes the room's last message; an empty room
            // gets -1 for both id and server time.
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), array.get(array.size() - 1).getId(), array.get(array.size() - 1).getServerTime());
        } else {
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();
    }

    private void syncDeletedMessages(ArrayList<ChatMessage> msgs) {
        try {
            JSONArray globalIdArray = new JSONArray();
                for (ChatMessage chatMessage:msgs) {
                    // Only messages with a server global id (greater than 0) can be synced; purely
                    // local messages are skipped here but still deleted locally by the caller.
                    if (chatMessage.getGlobalId() > 0) {
                        globalIdArray.put(chatMessage.getGlobalId());
                        dbManager.saveDeletedMessage(chatMessage.getGlobalId(), SyncTimeUtil.getTime(), 1);
                    }
                }
                // Nothing syncable: return before an unfinished task is stored or a request is
                // sent.
                if (globalIdArray.length() == 0) {
                    return;
                }
                JSONObject requestBody = new JSONObject();
                requestBody.put("globalId", globalIdArray);
                JSONObject deleteMessages = new JSONObject();
                // Chatroom name as the server knows it: secret bases get "sb-", private chats "p-"
                String contactName = "";
                // The prefix test ignores case, but the cut keeps the original casing.
                // "#secretbase_" is 12 characters, so "#SecretBase_abc" becomes "sb-abc".
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                    contactName = "sb-" + contact.getAccountName().substring(12);
                }else{
                    contactName = "p-" + contact.getAccountName();
                }
                deleteMessages.put("chatroomName",contactName);
                deleteMessages.put("requestBody",requestBody);
                // The request is saved as unfinished task type 72 before it is sent. If the
                // request fails or returns any status other than 1, the task stays in the
                // database.
                long jobId = dbManager.saveUnfinishedTask(72L, deleteMessages.toString());
                setDeletedMessages(jobId,contactName,requestBody);
        } catch (Exception ex) {
            Log.i(TAG,ex.getMessage());
        }
    }

    private void setDeletedMessages(long jobId,String contactName,JSONObject requestBody){

        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    // Only status 1 clears the stored task; a non-JSONObject response or a missing
                    // status is swallowed and leaves it in place.
                    if(((JSONObject) object).getInt("status") == 1){
                        dbManager.removeUnfinishedTask(jobId);
                    }
                } catch (Exception ignored) {
                }
            }
            @Override
            public void onRequestFail(Exception ex) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contactName,requestBody);
    }

    private void publishDeleteMessage(ArrayList<ChatMessage> msgs) {
        JsonArray json = MqttMessageUtil.getDeleteMessageJsonString(account, msgs);
        // Delete notices go out through the normal send path with message type 70.
        sendMessagePresenter.sendMessage(contact, json.toString(), null, "", 70);
    }



    private void goForwardActivity(ArrayList<ChatMessage> messages) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", messages);
        intent.putExtras(bundle);
        intent.putExtra("PARAM_SHOW_SECRET_BASE", true);
        goActivityForResult(intent, 14);
    }

    private void showAddFriendFirstDialog(String contactName) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this, null, contactName, getString(R.string.btn_yes), getString(R.string.btn_no), (dialog1, i) -> doAddFriend(), null);
    }

    private void doAddFriend() {
        showProgressDialog();
        // Names starting with "@" are sent with type 0, all others with type 1.
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), object.toString(), ContactData.class))
                .subscribe(contactReturndata -> {
                    hideProgressDialog();
                    // Status 1 marks the contact as friend and new friend in memory, in the
                    // database and in GlobalData, then hides the add panel. Status 802 means the
                    // friend limit was hit.
                    if (contactReturndata.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        dbManager.updateFriend(contact.getAccountName(), true);
                        dbManager.updateNewFriend(contact.getAccountName(), true);
                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                        FunctionViewUtil.getInstance().hideDialog();
                        panelAdd.setVisibility(View.INVISIBLE);
                    } else if (contactReturndata.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    } else {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    throwable.printStackTrace();
                });
    }

    private void takePhoto() {
        // No camera launch while an audio recording is running.
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        // Flag set before launching the external camera app, whose result comes back later.
        useOutsideApp = true;
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void recordVideo() {
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        // A video cannot be sent as scheduled, so any pending schedule is cleared first.
        setScheduling(false);
        useOutsideApp = true;
        mCurrentVideoPath = VideoRecordUtil.launchVideoRecordActivity(this);
    }

    private void showCameraFunction() {
        FunctionViewUtil.getInstance().showCameraFunctionDialog(this, view -> takePhotoAction(), view -> recordVideoAction());
    }

    private void goCreateGroupActivity() {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed after a 100 ms delay, and the web view frame shrinks to height 1
        // rather than 0.
        if (webviewDialogFragment != null && webviewDialogFragment.isAdded()) {
            mHandler.postDelayed(()->{
                isShowingWebViewDialog = false;
                webviewDialogFragment.dismiss();
                chatWebViewFrame.getLayoutParams().height = 1;
                chatWebViewFrame.requestLayout();
            }, 100);
        }else if (currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.TopMenu || currentState == MenuState.CallMenu || currentState == MenuState.BottomMenu || currentState == MenuState.RecordMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.ForwardMenu || currentState == MenuState.DeleteMenu || currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }

    private void saveInputText() {
        if (chatRoom != null) {
            // The stored input text is parsed as a JSON object and merged, so its other properties
            // survive; only "type" and "text" are overwritten. Stored text that is not a JSON
            // object throws here.
            if (!chatRoom.getInputText().isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonElement mJson = parser.parse(chatRoom.getInputText());
                JsonObject object = mJson.getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), 0);
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doUploadAudioFile(File file, String duration) {
        // A positive schedule time sends the clip as a scheduled message with a progress dialog;
        // otherwise it is sent at once.
        if (getScheduleTaskTime() > 0) {
            Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
            Tools.setMarketingMissionLog(7, account);
            Tools.setMarketingMissionLog(36, account);
            showProgressDialog();
            sendMessagePresenter.sendScheduleAudio(contact, file, recordUtil.getAudioDuration(), getScheduleTaskTime());
        } else {
            Log.writeEventLogToFireBase(Log.K_1v1_send_voice_msg, null, this);
            Tools.setMarketingMissionLog(36, account);
            sendMessagePresenter.sendAudioMessageExtra(contact, file, recordUtil.getAudioDuration(),duration);
        }
        // Schedule and unsent flag are reset after either path.
        setScheduling(false);
        hasUnsended = false;
    }

    @Override
    protected void doAutoPlayVoice() {
        // Never starts auto-play over a voice message that is already playing.
        if(!adapter.isMediaPlayerPlaying()){
            getVoiceMessageToPlay(null);
        }
    }

    public void getVoiceMessageToPlay(ChatMessage chatMessage){
        // Nothing happens when no voice message is queued.
        ArrayList<ChatMessage> voiceChatMessages = dbManager.getVoiceMessageToPlay(contact, 0,chatMessage);
        if (voiceChatMessages.size() > 0){
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/tink"));
                // The cue sound uses the voice-call stream. The first queued voice message starts
                // only after the cue completes.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(mp -> adapter.playVoice(voiceChatMessages.get(0)));
                mediaPlayer.prepare();
                mediaPlayer.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void refreshToBottom(){
        Log.d(TAG, "Default Chatroom refreshToBottom");
        // UI handler message codes: 5 scrolls to bottom, 0 refreshes, 2 refreshes without
        // scrolling.
        uiHandler.sendEmptyMessage(5);
    }

    private void refresh(){
        Log.d(TAG, "Default Chatroom refresh");
        uiHandler.sendEmptyMessage(0);
    }

    public void refreshNoScroll(){
        Log.d(TAG, "Default Chatroom refresh no scroll");
        uiHandler.sendEmptyMessage(2);
    }

    private boolean isRtcCalling() {
        // True for a call on this room in either direction; false when no call activity exists.
        boolean isCallingIn = RtcCallActivity.getInstance() != null && RtcCallActivity.getInstance().isChatRoomCallingIn(account, contact.getAccountName());
        boolean isCallingOut = RtcCallActivity.getInstance() != null && RtcCallActivity.getInstance().isChatRoomCallingOut(account, contact.getAccountName());
        return isCallingIn || isCallingOut;
    }

    @Override
    public void updateChatWallpaper(boolean forceUpdate) {
        String oldWallPaperName = (String) GlobalData.getInstance(account).getWallpaperCacheMap().get(chatRoom.getId());
        // Show the cached wallpaper right away, then resolve the real one off the UI thread.
        applyWallpaperByName(oldWallPaperName, forceUpdate);
        Tools.globalQueue.postRunnable(() -> {
            // Bot accounts with a background key for the current dark-mode setting use a remote
            // image instead of the room wallpaper.
            if (contact != null && contact.isBotAccount() && (PreferenceUtil.getInstance().getEnableDarkMode() ? !contact.getDarkBgKey().isEmpty() : !contact.getBgKey().isEmpty())) {
                String imgUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + (PreferenceUtil.getInstance().getEnableDarkMode() ? contact.getDarkBgKey() : contact.getBgKey());
                AndroidUtilities.runOnUIThread(()-> Tools.displayImageFromUrlWithCache(this, mChatRoomBackgroundImg, imgUrl));
            } else {
                String roomWallpaper = dbManager.getChatRoomWallpaperNameById(chatRoom.getId());
                // With no room wallpaper, fall back to the account's default chat background.
                if (roomWallpaper == null || roomWallpaper.isEmpty()) {
                    roomWallpaper = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
                }
                GlobalData.getInstance(account).getWallpaperCacheMap().put(chatRoom.getId(), roomWallpaper);
                // Re-apply only when the resolved name differs from the cached one or an update is
                // forced.
                if (oldWallPaperName == null || !oldWallPaperName.equals(roomWallpaper) || forceUpdate) {
                    applyWallpaperByName(roomWallpaper, forceUpdate);
                }
            }
        });
    }

    private void applyWallpaperByName(String wallpaperName, boolean forceUpdate) {
        if (wallpaperName != null && !wallpaperName.isEmpty()) {
            // Any name containing "avatar_wallpaper" means a greyscale copy of the contact's
            // photo.
            if (wallpaperName.contains("avatar_wallpaper")) {
                applyTargetPhotoWallPaper();
            } else {
                applyCustomizeRoomWallpaper(wallpaperName);
            }
        } else {
            // View changes are posted to the UI thread because this can run on the background
            // queue.
            AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
            } else {
                AndroidUtilities.runOnUIThread(()-> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
            }
        }
    }

    private void applyTargetPhotoWallPaper() {
        String path = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        // No original photo: show the default wallpaper for the current mode.
        if (path.isEmpty()) {
            AndroidUtilities.runOnUIThread(()-> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER);
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                } else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            });
        } else {
            String pathGrey = PictureUtil.getThumbPath(contact.getAccountName(), "grey", account);
            if (!pathGrey.isEmpty()) {
                AndroidUtilities.runOnUIThread(()-> {
                    File file = new File(pathGrey);
                    // A grey path whose file no longer exists leaves the current background
                    // unchanged.
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mChatRoomBackgroundImg.setImageBitmap(bitmap);
                    }
                });

            } else {
                // No grey thumbnail yet: make one from the original photo and cache it
                Bitmap originalJpg = BitmapFactory.decodeFile(path);
                Bitmap toGrayscale = PictureUtil.toGrayscale(originalJpg);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                toGrayscale.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File presentedDirectory = new File(directory, contact.getAccountName());
                File file = new File(presentedDirectory, "thumb_grey.png");
                try {
                    // A failed create or write is only logged; the greyscale bitmap is still shown
                    // below.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte bytes[] = byteArrayOutputStream.toByteArray();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setChatRoomBackgroundImg(toGrayscale);
            }
        }
    }

    private void setChatRoomBackgroundImg(Bitmap bitmap) {
        AndroidUtilities.runOnUIThread(()-> {
            mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mChatRoomBackgroundImg.setImageBitmap(bitmap);
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);
        myUiHandler.stop();
        // Downloaders stop handling video and file messages while the room is not in front.
        videoDownloader.setIsHandlingMsgTypeVideo(false);
        fileDownloader.setIsHandlingMsgTypeFile(false);
        // The default website height is saved each time the room leaves the foreground.
        SecureCommDBManager.getInstance(account).updateDefaultWebsiteHeight(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
        Tools.showAppIconBadge(this, account);
    }

    @Override
    protected void onDestroy() {
        SyncTimeUtil.getTime();
        if (contact != null) {
            // Input text is saved before super.onDestroy, while the view and room are still
            // available.
            saveInputText();
        }
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Clear the static reference only if it still points to this activity, so a newer room
        // instance is kept.
        if (instance != null && instance.equals(this)) {
            instance = null;
        }
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();
        super.onStop();
        MqttClientManager.getInstance(account).removeMqttListener(this);
        adapter.stopMedia();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        countDownHandler.stop();
    }

}
