package com.cymevia.securecomm.ui2.view.adapter;

import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ShareOldMessageActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// This file shows part of the ShareOldMessageAdapter class. This part covers playing voice messages,
// tracking download and upload progress, message selection, click handling and message updates.
// Members declared in other parts and used here:
//   private void setRefreshTime()
//   private void setFirstDayList()
//   private synchronized void setUnsendMsgId()
//   private void publishReadCountMessage(boolean z, boolean z1)
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private final String TAG = ShareOldMessageAdapter.class.getSimpleName();

    public enum SelectType {None, Forward, Delete}

    private OnMediaClickListener mediaClickListener;
    private ShareOldMessageActivity mChatRoomActivity;
    private boolean fNeedRefresh = false;
    private ChatMessage firstUnreadChatMessage;
    private ChatMessage lastChatMessage;
    private BaseActivity context;
    private long lastNotifyTime = -1;
    private ChatMessage playingMessage;
    private MediaPlayer mediaPlayer;
    private boolean highLight;
    private long targetGlobalId;

    private ArrayList<String> downloadFile = new ArrayList<String>();

    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();

    private AudioManager audioManager;
    private boolean audioMode = false;
    private String account;
    private Contact contact;
    private SecureCommDBManager mDBManager;
    private ArrayList<ChatMessage> chatList;

    /**
     * Every clickable part of the row carries the same dialog type, so a handler can read it from
     * whichever view was touched.
     */
    private void setDialogTypeToTag(ChatMessageHolder viewHolder, int typeId) {
        viewHolder.textMessageFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteContentRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDelMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imageFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imageFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.audioMessageLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.audioMessageRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.videoFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.videoFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.gifFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.gifFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.stickerFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.stickerFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDurationRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.textDurationLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.sharePostFrameRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.sharePostFrameLeft.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.transferPointMsgRight.setTag(R.id.tag_dialog_type, typeId);
        viewHolder.transferPointMsgLeft.setTag(R.id.tag_dialog_type, typeId);
    }

    /**
     * Each step divides by 1024 only when the value is strictly greater, so exactly 1024 stays in
     * the smaller unit. For example, 1536 shows "1.50KB" and 1048576 shows "1024.00KB".
     * Locale.ENGLISH keeps '.' as the decimal separator.
     */
    private void setFileSize(TextView textFileSizeTitle, double fileSize) {
        String tempSize = "Byte";
        if (fileSize > 1024) {
            fileSize /= 1024;
            tempSize = "KB";
        }
        if (fileSize > 1024) {
            fileSize /= 1024;
            tempSize = "MB";
        }
        textFileSizeTitle.setVisibility(View.VISIBLE);
        textFileSizeTitle.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", fileSize) + tempSize);
    }

    private void showContentFrameByType(ChatMessageHolder viewHolder, View types) {
        // Exactly one frame is made visible. If types is not in this array, every frame is hidden.
        View[] viewHolders = new View[]{viewHolder.audioMessageLeft, viewHolder.textMessageFrameLeft, viewHolder.imageFrameLeft, viewHolder.videoFrameLeft, viewHolder.fileFrameLeft, viewHolder.audioMessageRight, viewHolder.textMessageFrameRight, viewHolder.imageFrameRight, viewHolder.videoFrameRight, viewHolder.fileFrameRight, viewHolder.gifFrameLeft, viewHolder.gifFrameRight, viewHolder.stickerFrameRight, viewHolder.stickerFrameLeft, viewHolder.sharePostFrameLeft, viewHolder.sharePostFrameRight, viewHolder.transferPointMsgRight, viewHolder.transferPointMsgLeft, viewHolder.mapViewLayoutRight, viewHolder.mapViewLayoutLeft};
        for (View view : viewHolders) {
            view.setVisibility(view == types ? View.VISIBLE : View.GONE);
        }
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(context).setTitle("").setMessage(context.getString(R.string.no_key_friend)).setPositiveButton(context.getResources().getString(R.string.btn_ok), null).show();
    }

    private void goEditNickName(boolean isCreateContact, Contact contact) {
        Bundle bundle = new Bundle();
        // Update type 0 creates a new contact without passing one. Type 1 edits the passed
        // contact.
        if (isCreateContact) {
            bundle.putInt("PARAM_UPDATE_TYPE", 0);
        } else {
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
        }
        context.goActivity(ChangeNicknameActivity.class, bundle);
    }

    private void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        // Without both camera and microphone permission, a request is made instead of starting the
        // call. useOutsideApp is set before the permission dialog is shown.
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            mChatRoomActivity.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            DefaultChatRoomActivity chatRoomActivity = (DefaultChatRoomActivity) context;
            chatRoomActivity.freeCallAction(contact, isVideoCall);
        }
    }

    public void setVideoProgress(final long mid, int progress) {
        // Repeated reports of the same percentage return early so they never count toward the
        // refresh throttle.
        if (DataManager.getInstance().getDownloadingVideoMessage().get(mid) != null && DataManager.getInstance().getDownloadingVideoMessage().get(mid) == progress) {
            return;
        }
        DataManager.getInstance().getDownloadingVideoMessage().put(mid, progress);
        // Redraws at most once every 2000 ms, except for the first report and for completion at
        // 100, which always redraw. lastNotifyTime is shared with the file and upload progress
        // setters, so any of them can hold back the others' redraws.
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    public void removeFileProgress(long mid) {
        DataManager.getInstance().getDownloadingFileMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Same throttling as setVideoProgress. A repeated value returns early without storing or
     * redrawing.
     */
    public void setFileProgress(final long mid, int progress) {
        if (DataManager.getInstance().getDownloadingFileMessage().get(mid) != null && DataManager.getInstance().getDownloadingFileMessage().get(mid) == progress) {
            return;
        }
        HashMap<Long, Integer> downFileMsg = DataManager.getInstance().getDownloadingFileMessage();
        downFileMsg.put(mid, progress);
        // The map is written back through the setter after being changed in place.
        DataManager.getInstance().setDownloadFileMessage(downFileMsg);
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    /**
     * A value above 100 counts as finished and drops the entry instead of storing it. The equality
     * check runs first, so a repeated over-range value that is already stored would return without
     * removal.
     */
    public void setUploadFileProgress(final long mid, int progress) {
        if (DataManager.getInstance().getUploadingFileMessage().get(mid) != null && DataManager.getInstance().getUploadingFileMessage().get(mid) == progress) {
            return;
        }
        if (progress > 100) {
            removeUploadFileProgress(mid);
            return;
        }
        DataManager.getInstance().getUploadingFileMessage().put(mid, progress);
        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime) > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    private void removeUploadFileProgress(long mid) {
        DataManager.getInstance().getUploadingFileMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Removals redraw immediately and are not subject to the 2000 ms throttle.
     */
    public void removeVideoProgress(long mid) {
        DataManager.getInstance().getDownloadingVideoMessage().remove(mid);
        notifyDataSetChanged();
    }

    /**
     * Plays once voice_path is set. Otherwise it downloads by voice_key, stores the local path in
     * the database and the message, then calls itself again to reach the playback branch.
     */
    public void playVoice(final ChatMessage message) {
        playingMessage = message;

        JsonReader jsonReader = new JsonReader(new StringReader(message.getMsg()));
        jsonReader.setLenient(true);
        JsonObject object = new JsonParser().parse(jsonReader).getAsJsonObject();
        String path = object.get("voice_path").getAsString();
        if (path == null || path.isEmpty()) {
            String voiceKey = object.get("voice_key").getAsString();
            if (voiceKey != null && !voiceKey.isEmpty()) {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object path) {
                        try {
                            // The zip password is read from the original message, not the current
                            // one. The rewritten JSON is built from that original as well.
                            JsonReader jsonReader2 = new JsonReader(new StringReader(message.getOriMsg()));
                            jsonReader2.setLenient(true);
                            JsonObject object2 = new JsonParser().parse(jsonReader2).getAsJsonObject();
                            if (object2.has("zip_password")) {
                                String zipPwd = object2.get("zip_password").getAsString();
                                // The archive is extracted next to the download into path +
                                // "_folder", and the first entry listed there is taken as the
                                // audio file. With several entries, the one picked depends on
                                // listing order.
                                ZipUtil.extractAll((String) path, path + "_folder", zipPwd);
                                File iconFolder = new File(path + "_folder");
                                File tempFile = new File(iconFolder, iconFolder.list()[0]);
                                object2.addProperty("voice_path", tempFile.getAbsolutePath());
                                // The downloaded archive is only marked for deletion when the VM
                                // exits, not removed now.
                                new File(path.toString()).deleteOnExit();
                            } else {
                                object2.addProperty("voice_path", path.toString());
                            }
                            mDBManager.updateMessageById(message.getId(), object2.toString());
                            message.setMsg(object2.toString());
                            // voice_path is now non-empty, so this second call goes straight to
                            // playback.
                            playVoice(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, message.getMsg());
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        if (e instanceof FileNotFoundException) {
                            Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, account, PreferenceUtil.getInstance().getToken(account),
                        voiceKey, voiceKey + ".mp4", null, account);
            } else {
                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Uri uri = Uri.parse(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // Speakerphone is turned off only in these cases. Otherwise the speaker state is
                // left as the caller set it.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity)) {
                    audioManager.setSpeakerphoneOn(false);
                }
                // On completion the message is marked played (status 1) in both memory and the
                // database. The player is reset so the next setDataSource call is legal, and the
                // activity is asked for the next voice message to play.
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.d(TAG, "mediaplayer onCompletion");
                    updateChatListPlayStatus(message, 1);
                    mDBManager.updateMessagePlayStatusById(message.getId(), 1);
                    playingMessage = null;
                    mp.stop();
                    mp.reset();
                    mChatRoomActivity.removeScreenOnFlag();
                    notifyDataSetChanged();
                    mChatRoomActivity.getVoiceMessageToPlay(message);
                });
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Keeps the screen on during playback. The completion listener removes the flag
                // again.
                mChatRoomActivity.addScreenOnFlag();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void updateChatListPlayStatus(ChatMessage cm, int type) {
        for (ChatMessage chatMessage : chatList) {
            if (chatMessage.getId() == cm.getId()) {
                chatMessage.setPlay_status(type);
            }
        }
    }

    public void setChatMessage(ArrayList<ChatMessage> messages, boolean setReadMessage, int unreadCount, boolean scrollToTop) {
        // The list is refilled in place rather than replaced, so the chatList reference held
        // elsewhere stays valid.
        this.chatList.clear();
        this.chatList.addAll(messages);

        // Selected entries are swapped for the freshly loaded objects with the same id, so
        // selection survives a reload. Selections whose id is no longer present keep their old
        // objects.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (ChatMessage chatMessage : chatList) {
                if (chatMessage.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, chatMessage);
                    break;
                }
            }
        }

        if (this.chatList.size() > 0) {
            lastChatMessage = this.chatList.get(this.chatList.size() - 1);
        }
        setFirstDayList();
        // unreadCount is used as an index into the new list. -1 means no unread marker, and any
        // other value must be below the list size.
        if (unreadCount != -1) {
            firstUnreadChatMessage = chatList.get(unreadCount);
        }
        publishReadCountMessage(setReadMessage, scrollToTop);
        fNeedRefresh = false;
        setUnsendMsgId();
        notifyDataSetChanged();
        setRefreshTime();
    }

    public void stopMedia() {
        playingMessage = null;
        try {
            // The player is stopped and reset only while playing. A finished player is already
            // reset by its completion listener.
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
        notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        mediaClickListener = listener;
    }

    public void showCheckBox(boolean show) {
        showCheckBox = show;
        // Leaving selection mode drops all selected messages and the select type. Showing the
        // boxes keeps any current selection.
        if (!showCheckBox) {
            selectMessage.clear();
            selectType = SelectType.None;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes by the caller alter the adapter's selection.
     */
    public ArrayList<ChatMessage> getSelectedMessage() {
        return this.selectMessage;
    }

    public void addSelectMessage(ChatMessage message) {
        selectMessage.add(message);
    }

    private boolean checkPhotoExists(String path) {
        File testFile = new File(path);
        boolean fExist = testFile.exists();
        return fExist;
    }

    /**
     * Only stores the target. No redraw happens until something else notifies the adapter.
     */
    public void highLightTargetMessage(boolean high, long targetGlobalId) {
        this.highLight = high;
        this.targetGlobalId = targetGlobalId;
    }

    private void singleClick(final ChatMessage message, boolean isClickOnRight) {
        context.runOnUiThread(() -> {
            int msgType = message.getMsgType();
            // type 3 is a voice message
            if (msgType == 3) {
                // playingMessage is captured before any branch runs, because stopping or playing
                // reassigns it.
                ChatMessage finalPlayingMsg = playingMessage;
                try {
                    // There are three cases: nothing playing starts this message, tapping the
                    // message already playing stops it, and tapping another message stops the
                    // current one and starts the new one.
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        playVoice(message);
                    } else if (finalPlayingMsg != null && finalPlayingMsg.getId() == message.getId()) {
                        playingMessage = null;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        notifyDataSetChanged();
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        playVoice(message);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    playVoice(message);
                }
            } else {
                if (mediaClickListener != null) {
                    if (isClickOnRight) {
                        mediaClickListener.onMediaClick(message, true);
                    } else {
                        mediaClickListener.onMediaClick(message, false);
                    }
                }
            }
        });
    }

    private void doubleClick(final ChatMessage message) {
        // Double clicks are ignored for bot accounts and for message type 1.
        if (contact.isBotAccount()) {
            return;
        }

        int msgType = message.getMsgType();
        if (msgType == 1) {
            return;
        }

        if (mediaClickListener != null) {
            context.runOnUiThread(() -> {
                mediaClickListener.onMediaDoubleClick(message);
            });
        }
    }

    public void updateMsgData(ChatMessage updateMessage) {
        for (int i = 0; i < chatList.size(); i++) {
            // Only the first entry with a matching id is replaced. The adapter is redrawn even
            // when no entry matches.
            if (chatList.get(i).getId() == updateMessage.getId()) {
                chatList.set(i, updateMessage);
                break;
            }
        }
        notifyDataSetChanged();
    }
}
