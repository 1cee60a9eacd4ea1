package com.cymevia.securecomm.ui2.view.adapter;

import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SetReadBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatMessageAdapter extends BaseMessageAdapter {

    public enum SelectType {
        None, Forward, Delete
    }

    private final String TAG = ChatMessageAdapter.class.getSimpleName();
    private AudioManager audioManager;
    private String account;
    private MediaPlayer mediaPlayer;
    private SecureCommDBManager mDBManager;
    private Contact contact;
    private BaseActivity context;
    private OnMediaClickListener mediaClickListener;
    /**
     * A value of -1 means there is no saved pause position to resume from.
     */
    private int currentMediaPosition = -1;
    private boolean isMediaPasuing = false;//media pause or stop media
    private ChatMessage playingMessage;//playing audio message
    private DefaultChatRoomActivity mChatRoomActivity;
    private Handler mRefreshHandler;
    private boolean fNeedRefresh = false;
    /**
     * A value of -1 means no upload redraw has happened yet, so the first progress update always
     * redraws.
     */
    private long lastNotifyTime = -1;
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<String>());

    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();
    private boolean audioMode = false;
    private SendMessageManager sendMessageManager;

    private boolean highLight;
    private long targetGlobalId;

    private ChatMessage firstUnreadChatMessage;
    private ChatMessage lastChatMessage;

    private ArrayList<ChatMessage> chatList;

    /**
     * Stores the message position on every clickable content view under R.id.tag_dialog_type, so
     * shared listeners can find which message was touched.
     */
    private void setDialogTypeToTag(ChatMessageHolder holder, int pos) {
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textHtmlMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.textHtmlMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, pos);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, pos);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, pos);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, pos);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, pos);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, pos);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, pos);
        holder.sharePostFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.shareKanbanCardFrameRight.setTag(R.id.tag_dialog_type, pos);
        holder.shareKanbanCardFrameLeft.setTag(R.id.tag_dialog_type, pos);
        holder.transferPointMsgRight.setTag(R.id.tag_dialog_type, pos);
        holder.transferPointMsgLeft.setTag(R.id.tag_dialog_type, pos);
    }

    /**
     * Each step divides by 1024 only when the size is strictly greater, with MB as the largest
     * unit. For example, 1536 gives "1.50KB" and exactly 1048576 gives "1024.00KB".
     */
    private void setFileSize(TextView txtFileSize, double fileSize) {

        String unit = "Byte";
        if (fileSize > 1024) {
            unit = "KB";
            fileSize = fileSize / 1024;
        }

        if (fileSize > 1024) {
            unit = "MB";
            fileSize = fileSize / 1024;
        }

        txtFileSize.setVisibility(View.VISIBLE);
        txtFileSize.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", fileSize) + unit);
    }

    /**
     * Exactly the given frame is made visible. Passing a view that is not in this list hides all
     * of them.
     */
    private void showContentFrameByType(ChatMessageHolder holder, View contentFrame) {
        View[] contentFrameList = {holder.audioMessageLeft, holder.textMessageFrameLeft, holder.imageFrameLeft, holder.videoFrameLeft, holder.fileFrameLeft,
                holder.audioMessageRight, holder.textMessageFrameRight, holder.imageFrameRight, holder.videoFrameRight, holder.fileFrameRight,
                holder.gifFrameLeft, holder.gifFrameRight, holder.stickerFrameRight, holder.stickerFrameLeft, holder.sharePostFrameLeft, holder.sharePostFrameRight,
                holder.shareKanbanCardFrameRight, holder.shareKanbanCardFrameLeft, holder.transferPointMsgRight, holder.transferPointMsgLeft, holder.mapViewLayoutRight, holder.mapViewLayoutLeft};
        for (View view : contentFrameList) {
            if (view != contentFrame)
                view.setVisibility(View.GONE);
            else
                view.setVisibility(View.VISIBLE);
        }
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(context).setTitle("").setMessage(context.getString(R.string.no_key_friend)).setPositiveButton(context.getResources().getString(R.string.btn_ok), null).show();
    }

    private void goEditNickName(boolean isCreate, Contact contact) {
        Bundle bdl = new Bundle();
        if (isCreate) {
            // Type 0 creates a new entry with no contact. Type 1 updates the passed contact.
            bdl.putInt("PARAM_UPDATE_TYPE", 0);

        } else {
            bdl.putInt("PARAM_UPDATE_TYPE", 1);
            bdl.putParcelable("PARAM_CONTACT", contact);
        }
        context.goActivity(ChangeNicknameActivity.class, bdl);
    }

    private void goFreeCallActivity(Contact c, boolean vidSupport) {

        // Both camera and microphone are required, even for a voice-only call. If either is
        // missing, permission is requested with code 0 and the call is not started here.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        // context must be a DefaultChatRoomActivity, or this cast throws.
        DefaultChatRoomActivity activity = (DefaultChatRoomActivity) context;
        activity.freeCallAction(c, vidSupport);
    }

    public void setVideoProgress(long msgId, int progressValue) {

        // A repeated value returns early so identical updates do not redraw the whole list.
        Integer lastProgress = DataManager.getInstance().getDownloadingVideoMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }

        // A value above 100 means the download is done, so the entry is removed. An exact 100 is
        // still stored as progress.
        if (progressValue > 100) {
            removeVideoProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getDownloadingVideoMessage().put(msgId, progressValue);
        }
        this.notifyDataSetChanged();
    }

    public void removeFileProgress(long msgId) {
        DataManager.getInstance().getDownloadingFileMessage().remove(msgId);

        this.notifyDataSetChanged();
    }


    public void setFileProgress(long msgId, int progressValue) {

        Integer lastProgress = DataManager.getInstance().getDownloadingFileMessage().get(msgId);

        if (lastProgress != null) {
            if (lastProgress == progressValue){
                return;
            }
        }

        // Unlike the video paths, there is no above-100 removal here. Any value is stored, and the
        // map is written back through the setter.
        HashMap<Long, Integer> downloadingFileMessage = DataManager.getInstance().getDownloadingFileMessage();

        downloadingFileMessage.put(msgId, progressValue);
        DataManager.getInstance().setDownloadFileMessage(downloadingFileMessage);
        this.notifyDataSetChanged();
    }

    public void setUploadVideoProgress(long msgId, int progressValue) {
        Integer lastProgress = DataManager.getInstance().getUploadVideoMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }
        if (progressValue > 100) {
            removeUploadVideoProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getUploadVideoMessage().put(msgId, progressValue);
        }

        // Redraws are throttled: a redraw happens at 100%, on the first update ever, or when more
        // than 300 SyncTimeUtil time units have passed since the last one. lastNotifyTime is
        // shared with upload file progress, so either kind of update resets the throttle for both.
        if (progressValue == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
            lastNotifyTime = SyncTimeUtil.getTime();
            this.notifyDataSetChanged();
        }
    }

    public void setUploadFileProgress(long msgId, int progressValue) {
        Integer lastProgress = DataManager.getInstance().getUploadingFileMessage().get(msgId);
        if (lastProgress != null) {
            if (lastProgress == progressValue) {
                return;
            }
        }
        if (progressValue > 100) {
            removeUploadFileProgress(msgId);
            return;
        } else {
            DataManager.getInstance().getUploadingFileMessage().put(msgId, progressValue);
        }
        // Same throttle as upload video, sharing lastNotifyTime. A value above 100 means the
        // upload is done and removes its entry instead.
        if (progressValue == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
            lastNotifyTime = SyncTimeUtil.getTime();
            this.notifyDataSetChanged();
        }
    }

    private void removeUploadVideoProgress(long msgId) {
        DataManager.getInstance().getUploadVideoMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    private void removeUploadFileProgress(long msgId) {
        DataManager.getInstance().getUploadingFileMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    public void removeVideoProgress(long msgId) {
        DataManager.getInstance().getDownloadingVideoMessage().remove(msgId);
        this.notifyDataSetChanged();
    }

    public void playVoice(final ChatMessage msg) {
        playingMessage = msg;

        JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
        jsonReader.setLenient(true);
        JsonObject jo = new JsonParser().parse(jsonReader).getAsJsonObject();
        String filePath = jo.get("voice_path").getAsString();
        File audioFile = new File(filePath);
        if (audioFile.exists()) {
            try {
                Uri myUri = Uri.parse(filePath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The speakerphone is turned off only in audio mode or with a headset. Otherwise
                // its current state is left as is.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity))
                    audioManager.setSpeakerphoneOn(false);
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.d(TAG, "playVoice mediaplayer onCompletion");

                    // On completion the message is marked played (status 1) in memory and in the
                    // database. The activity is then asked to play the next voice message.
                    updateChatListPlayStatus(msg, 1);
                    mDBManager.updateMessagePlayStatusById(msg.getId(), 1);
                    playingMessage = null;
                    mp.stop();
                    mp.reset();

                    mChatRoomActivity.removeScreenOnFlag();
                    notifyDataSetChanged();

                    mChatRoomActivity.getVoiceMessageToPlay(msg);
                });
                // MediaPlayer has to be stopped and reset to the idle state before setDataSource
                // may be called again.
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, myUri);
                mediaPlayer.prepare();
                // start playing audio
                mediaPlayer.start();
                mChatRoomActivity.addScreenOnFlag();
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.d(TAG, "playVoice error: " + e.toString());
            }
        } else {
            // The file is missing locally, so it is fetched by voice_key and saved as "<key>.mp4".
            String key = jo.get("voice_key").getAsString();
            if (key != null && !key.isEmpty()) {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object data) {
                        try {
                            // The password is read from the original message JSON, not the display
                            // JSON parsed in playVoice.
                            JsonReader jsonReader = new JsonReader(new StringReader(msg.getOriMsg()));
                            jsonReader.setLenient(true);
                            JsonObject jo = new JsonParser().parse(jsonReader).getAsJsonObject();
                            if (jo.has("zip_password")) {
                                String zip_password = jo.get("zip_password").getAsString();
                                // A password-protected archive is unpacked into "<download
                                // path>_folder", and its first listed entry is used as the voice
                                // file. An empty folder throws here and is caught below, so
                                // nothing plays.
                                ZipUtil.extractAll((String) data, data + "_folder", zip_password);
                                File sourceFileFolder = new File(data + "_folder");
                                String fileName = sourceFileFolder.list()[0];
                                File sourceFile = new File(sourceFileFolder, fileName);
                                jo.addProperty("voice_path", sourceFile.getAbsolutePath());
                                File oriFile = new File(data.toString());
                                // The downloaded archive is only removed when the process exits,
                                // not right away.
                                oriFile.deleteOnExit();

                            } else {
                                jo.addProperty("voice_path", data.toString());
                            }

                            // The resolved path is saved to the database and to the message. The
                            // recursive playVoice then finds the file and plays it without
                            // downloading again.
                            mDBManager.updateMessageById(msg.getId(), jo.toString());
                            msg.setMsg(jo.toString());
                            playVoice(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, msg.getMsg());
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        // FileNotFoundException from the download is shown as an expired audio
                        // message.
                        if (e instanceof FileNotFoundException) {
                            Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), key, key + ".mp4", null, account);
            } else {
                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isMediaPlayerPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public void updateChatListPlayStatus(final ChatMessage msg, int status) {
        // Every entry with a matching id is updated, not just the first one.
        for (ChatMessage chatMessage : chatList) {
            if (chatMessage.getId() == msg.getId()) {
                chatMessage.setPlay_status(status);
            }
        }
    }

    public void setChatMessage(ArrayList<ChatMessage> chatMessage, boolean readAllMsg, int firstUnReadPos, boolean canDeleteUnread) {
        chatList.clear();

        // The prefix check is case-insensitive. For example, "#SecretBase_x" matches.
        boolean isSecretBase = contact != null && contact.getAccountName().toLowerCase().startsWith("#secretbase_");

        // Rooms with fewer than 15 messages get the type 999 description at the top. It is not
        // added twice if the first message already has type 999.
        if (chatMessage != null && chatMessage.size() < 15 && isSecretBase) {

            String hiddenMessage = SecureCommApplication.getContext().getString(R.string.secret_base_desc);

            // message type 999: system description shown at the top of the room
            ChatMessage hiddenContentMessage = new ChatMessage(hiddenMessage, 999);
            if (chatMessage.size() > 0) {
                if (chatMessage.get(0).getMsgType() != 999) {
                    chatList.add(hiddenContentMessage);
                }
            } else if (chatMessage.size() == 0) {
                chatList.add(hiddenContentMessage);
            }
        }

        chatList.addAll(chatMessage);
        // Selected entries are swapped for the new instances with the same id, so the selection
        // refers to objects that are in chatList.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (ChatMessage message : chatList) {
                if (message.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, message);
                    break;
                }
            }
        }
        if (chatList.size() > 0) {
            lastChatMessage = chatList.get(chatList.size() - 1);
        }

        setFirstDayList();
        if (firstUnReadPos != -1) {
            // The position indexes chatList, which may start with the prepended description
            // message. When it is -1, the previous firstUnreadChatMessage is kept.
            firstUnreadChatMessage = chatList.get(firstUnReadPos);
        }
        publishReadCountMessage(readAllMsg, canDeleteUnread);

        fNeedRefresh = false;

        setUnsendMsgId();

        this.notifyDataSetChanged();

        setRefreshTime();
    }

    private void publishReadCountMessage(boolean sendAll, boolean updateSelf) {
        // Runs off the calling thread. Any exception is only logged, so a failed read-time publish
        // never reaches the caller.
        Thread t = new Thread(() -> {
            long maxTime = 0;
            try {

                // When updateSelf is false this stays 0, so the read time is still published
                // below. It is skipped only when updateSelf is true and findUnreadPosition returns
                // -1.
                int firstUnReadPos = 0;
                if (updateSelf) {

                    firstUnReadPos = findUnreadPosition();
                    if (firstUnReadPos > -1) {
                        for (int i = firstUnReadPos; i < chatList.size(); i++) {
                            ChatMessage message = chatList.get(i);
                            // Only messages from others get a read count. The user's own messages
                            // from the first unread position onward are left unchanged.
                            if (!message.getOwner().equals(account)) {
                                message.setReadCount(1);
                                if (message.getServerTime() > maxTime)
                                    maxTime = message.getServerTime();
                            }
                        }
                    }
                }
                long time = SyncTimeUtil.getTime();
                if (time <= maxTime)
                    time = maxTime;
                // The read time is never earlier than the newest incoming message marked read. If
                // the local clock is behind, the read time becomes that message's server time.
                boolean burnTimeChanged = mDBManager.updateBurnTime(contact.getAccountName(), contact.getAccountName(), time);
                if (firstUnReadPos > -1) {
                    mDBManager.updateSelfMessageRead(contact.getAccountName(), time, true);
                    JsonObject jobjBody = new JsonObject();
                    jobjBody.addProperty("user_id", account);
                    jobjBody.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                    jobjBody.addProperty("type", 11);
                    jobjBody.addProperty("from", 0);
                    jobjBody.addProperty("time", time);
                    jobjBody.addProperty("receiver", contact.getAccountName());
                    jobjBody.addProperty("send_time", SyncTimeUtil.getTime());

                    SetReadBean readBean = new SetReadBean(String.format("user/%s/MessageBox", contact.getAccountName()), contact.getAccountName(), time, jobjBody.toString());
                    // Type 11 read notice for the contact's MessageBox. The second argument is 1
                    // when every message should be treated as read, otherwise 0.
                    sendMessageManager.sendReadTime(readBean, sendAll ? 1 : 0);
                }
                if (burnTimeChanged) {
                    // The refresh is posted to mRefreshHandler because this code runs on the
                    // worker thread started below.
                    mRefreshHandler.post(() -> triggerRefresh());
                }
            } catch (Exception e) {

                Log.d(TAG, "publish error");
            }
        });
        t.start();
    }

    public void stopMedia() {
        playingMessage = null;
        try {
            // The player is stopped and reset only while playing. playingMessage is cleared either
            // way.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        this.notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        mediaClickListener = listener;
    }

    public void showCheckBox(boolean show) {
        showCheckBox = show;
        // Hiding the checkboxes ends selection mode, dropping the selected messages and the select
        // type.
        if (!show) {
            this.selectMessage.clear();
            this.selectType = SelectType.None;
        }
        notifyDataSetChanged();
    }

    public ArrayList<ChatMessage> getSelectedMessage() {
        return selectMessage;
    }

    public void addSelectMessage(ChatMessage message) {
        selectMessage.add(message);
    }

    private boolean checkPhotoExists(String photoUri) {
        File photoFile = new File(photoUri);
        return photoFile.exists();
    }

    /**
     * This only stores the target. The change shows up on the next redraw.
     */
    public void highLightTargetMessage(boolean fHighLight, long globalId) {
        highLight = fHighLight;
        targetGlobalId = globalId;
    }

    private void handleVoiceMsgPlayStatus(final ChatMessage msg) {
        ChatMessage lastPlayingMessage = playingMessage;
        try {
            isMediaPasuing = false;
            // Tapping the playing message pauses it and saves its position. Tapping a different
            // message stops the current one and starts the new one.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {//playing
                if (lastPlayingMessage != null && lastPlayingMessage.getId() == msg.getId()) {//same msg
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();

                } else {//not same msg
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(msg);
                }
            } else {//not playing
                if (lastPlayingMessage != null && lastPlayingMessage.getId() == msg.getId()) {//same msg
                    // Resuming needs a saved position. Without one, tapping the same message does
                    // nothing.
                    if (currentMediaPosition != -1) {//continue playing
                        mediaPlayer.start();
                        mediaPlayer.seekTo(currentMediaPosition);
                        notifyDataSetChanged();

                    }
                } else { //new play
                    currentMediaPosition = -1;
                    playVoice(msg);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // If the player is in an illegal state, playback starts over from scratch.
            playVoice(msg);
        }
    }

}
