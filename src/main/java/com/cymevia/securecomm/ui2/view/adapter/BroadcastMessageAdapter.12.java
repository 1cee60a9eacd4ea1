package com.cymevia.securecomm.ui2.view.adapter;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.giphy.sdk.core.network.api.GPHApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private HashMap<String, String[]> giphyMap = new HashMap<>();
    private MediaPlayer mediaPlayer;
    private int currentMediaPosition = -1;
    private boolean isMediaPasuing = false;
    private BroadcastMessage playingMessage;
    private boolean fNeedRefresh = false;
    private SecureCommDBManager mDBManager;
    private BroadcastMessage firstUnreadChatMessage;
    private boolean highLight;
    private long targetGlobalId;
    private OnMediaClickListener mediaClickListener;
    private long lastNotifyTime = -1;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    private ArrayList<BroadcastMessage> selectMessage = new ArrayList<>();
    private EventListener listener;
    private boolean audioMode = false;
    private AudioManager audioManager;
    private String account;
    private BaseActivity context;
    private GPHApi gphApi;
    private JsonParser jsonParser;
    private ArrayList<BroadcastMessage> chatList;
    public interface EventListener {
        void onAddScreenOnFlag();
        void onRemoveScreenOnFlag();
        void onGetGroupVoiceMessageToPlay(BroadcastMessage currentMsg);
        void onGoFreeCallActivity(Contact contact, boolean isVideoCall);
        void onContactCardThumbDetail(Contact contact);
    }
    public void playVoice(BroadcastMessage msg) {
        playingMessage = msg;
        JsonReader reader = new JsonReader(new StringReader(msg.getMsg()));

        reader.setLenient(true);
        JsonObject mJsonObject = new JsonParser().parse(reader).getAsJsonObject();
        String voicePath = mJsonObject.get("voice_path").getAsString();

            File reRecVoice = new File(voicePath);
            if(!reRecVoice.exists()) {
                // Voice file is missing locally: download it, then play it again
                String voice_key = mJsonObject.get("voice_key").getAsString();
                if(voice_key != null && !voice_key.isEmpty()) {
                    FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object result) {
                            try {
                                // Starts from the original message JSON, not getMsg(), and adds a
                                // new voice_path to it.
                                JsonReader reader = new JsonReader(new StringReader(msg.getOriMsg()));
                                reader.setLenient(true);
                                JsonObject mJsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                if(mJsonObject.has("zip_password")) {
                                    ZipUtil.extractAll((String) result, result.toString() + "_folder", mJsonObject.get("zip_password").getAsString());
                                    File file = new File(result.toString() + "_folder");
                                    // Plays the first entry in the extracted folder. If nothing
                                    // was extracted, this throws, and the error is recorded
                                    // through Crashlytics.
                                    mJsonObject.addProperty("voice_path", new File(file, file.list()[0]).getAbsolutePath());

                                    File oldFile = new File(result.toString());
                                    // The downloaded archive is only scheduled for deletion when
                                    // the VM exits; it stays on disk until then.
                                    oldFile.deleteOnExit();
                                } else
                                    mJsonObject.addProperty("voice_path", result.toString());


                                // The rebuilt JSON is saved to the database and to msg, so the
                                // next playVoice call finds voice_path pointing at the local file
                                // and takes the playback branch.
                                mDBManager.updateMessageById(msg.getId(), mJsonObject.toString());
                                msg.setMsg(mJsonObject.toString());
                                playVoice(msg);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onRequestFail(Exception result) {
                            if(result instanceof FileNotFoundException)
                                Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, com.cymevia.securecomm.R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }, account, PreferenceUtil.getInstance().getToken(account), voice_key, voice_key + ".mp4", null, account);
                }
            } else {
                try {
                    Uri myUri = Uri.parse(voicePath);
                    // Routes playback through the voice-call stream. In audioMode the speakerphone
                    // is also switched off.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    if (audioMode)
                        audioManager.setSpeakerphoneOn(false);
                    // On completion the message is marked played (status 1) both in memory and in
                    // the database. playingMessage is cleared before the refresh so the row draws
                    // as stopped. The listener is then asked for a next message to play.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            updateChatListPlayStatus(msg, 1);
                            mDBManager.updateBroadcastMessageStatusById(msg.getId(), 1);
                            playingMessage = null;
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            listener.onRemoveScreenOnFlag();
                            notifyDataSetChanged();
                            listener.onGetGroupVoiceMessageToPlay(msg);
                        }
                    });
                    // The player must be in its reset state here; callers stop and reset it before
                    // calling again.
                    mediaPlayer.setDataSource(context, myUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    listener.onAddScreenOnFlag();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // Playback errors are only printed, and playingMessage stays set to msg.
                    e.printStackTrace();
                }
            }
    }

    public boolean isMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Every entry with a matching id is updated, not just the first.
     */
    public void updateChatListPlayStatus(BroadcastMessage msg, int status) {
        for (BroadcastMessage m : chatList) {
            if (m.getId() == msg.getId()) {
                m.setPlay_status(status);
            }
        }
    }
    /**
     * A position of -1 means there is no first-unread marker. Any other value must be a valid
     * index into chatList.
     */
    public void setChatMessage(ArrayList<BroadcastMessage> chatList, boolean isSubscribe, int position, boolean fUpdate) {
        this.chatList = chatList;
        // Replace selected messages with their instances from the new list
        for (int i = 0; i < selectMessage.size(); i++) {
            for (BroadcastMessage msg : this.chatList)
                if(msg.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, msg);
                    break;
                }
        }
        setFirstDayList();

        if (position != -1) {
            this.firstUnreadChatMessage = this.chatList.get(position);
        }

        publishReadCountMessage(isSubscribe, fUpdate);
        fNeedRefresh = false;
        notifyDataSetChanged();

        setRefreshTime();
    }

    public void updateMsgData(BroadcastMessage msg) {
        // Only the first entry with a matching id is replaced. If nothing matches, the list is
        // unchanged but the view still refreshes.
        for (int i = 0; i < chatList.size(); i++) {
            if(chatList.get(i).getId() == msg.getId()) {
                chatList.set(i, msg);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * values holds the url, width and height, in that order.
     */
    private void setMediaByGiphyId(String[] values, ImageView imageView) {
        int baseSize = 200;

        int maxWidth = (int) (baseSize * context.getResources().getDisplayMetrics().density);
        int maxHeight = (int) (baseSize * context.getResources().getDisplayMetrics().density);

        int width = Integer.parseInt(values[1]);
        int height = Integer.parseInt(values[2]);

        // Scale the gif to fit inside a 200dp square
        float rate = Math.max((width * 1.0f / maxWidth) * 1.0f, (height * 1.0f / maxHeight) * 1.0f);

        imageView.getLayoutParams().width = (int) (width / rate);
        imageView.getLayoutParams().height = (int) (height / rate);


        GlideApp.with(context)
                .asGif()
                .transform(new GlideRoundTransform(2))
                .load(values[0]).into(imageView);
    }

    private void getMediaByGiphyId(BroadcastMessage message, ImageView img) {
        JsonObject oriJson = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        String gifKey = oriJson.get("gif_key").getAsString();

        // Giphy lookups are cached in memory by gif_key for the life of the adapter.
        if (giphyMap.containsKey(gifKey)) {
            String[] values = giphyMap.get(gifKey);
            setMediaByGiphyId(values, img);
        } else {
            // On a miss, the fixed-height rendition is fetched and its url and size are written
            // into the message JSON. A null result leaves the image unset.
            gphApi.gifById(gifKey, (result, e) -> {
                if (result != null && result.getData() != null) {
                    try {
                        String url = result.getData().getImages().getFixedHeight().getGifUrl();
                        int gifWidth = result.getData().getImages().getFixedHeight().getWidth();
                        int gifHeight = result.getData().getImages().getFixedHeight().getHeight();

                        oriJson.addProperty("gif_url", url);
                        oriJson.addProperty("gif_width", gifWidth);
                        oriJson.addProperty("gif_height", gifHeight);

                        mDBManager.updateGroupMessageById(message.getId(), oriJson.toString());
                        message.setMsg(oriJson.toString());

                        String[] values = new String[]{url, String.valueOf(gifWidth), String.valueOf(gifHeight)};
                        giphyMap.put(gifKey, values);

                        setMediaByGiphyId(values, img);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public void stopMedia() {
        // Cleared before stopping so the row redraws as stopped even if stop throws.
        playingMessage = null;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void removeVideoProgress(long messageId) {
        DataManager.getInstance().getDownloadingBroadcastVideoMessage().remove(messageId);
        notifyDataSetChanged();
    }

    public void removeFileProgress(long messageId) {
        DataManager.getInstance().getDownloadingBroadcastFileMessage().remove(messageId);
        notifyDataSetChanged();
    }

    public void setVideoProgress(long messageId, int progress) {
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getDownloadingGroupVideoMessage().get(messageId);
            if (percent == progress) {
                return;
            }
        }

        // Skips identical repeats so each step triggers at most one refresh.
        HashMap<Long, Integer> downloadingChatVideoMessage = DataManager.getInstance().getDownloadingGroupVideoMessage();
        downloadingChatVideoMessage.put(messageId, progress);

        DataManager.getInstance().setDownloadVideoBroadcastMessage(downloadingChatVideoMessage);
        // Refresh at most every 2 seconds, or when finished
        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    public void setFileProgress(long messageId, int progress) {
        if (DataManager.getInstance().getDownloadingBroadcastFileMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getDownloadingBroadcastFileMessage().get(messageId);
            if (percent == progress) {
                return;
            }
        }

        DataManager.getInstance().getDownloadingBroadcastFileMessage().put(messageId, progress);
        // Uses the same shared throttle as the video and upload progress.
        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }


    public void setOnMediaClick(OnMediaClickListener listener) {
        this.mediaClickListener = listener;
    }

    public void showCheckBox(boolean isShow) {
        showCheckBox = isShow;
        // Leaving selection mode drops the whole selection.
        if (!isShow)
            selectMessage.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Only messages of type 0 are selectable here, and they are added to the existing
        // selection without clearing it.
        for (BroadcastMessage msg : chatList)
            if (msg.getMsgType() == 0)
                selectMessage.add(msg);
        notifyDataSetChanged();
    }

    public ArrayList<BroadcastMessage> getSelectedMessage() {
        // Returns the adapter's own list, so changes made by the caller change the selection.
        return this.selectMessage;
    }

    public void setSelectType(ChatMessageAdapter.SelectType st) {
        selectType = st;
    }

    public void addSelectMessage(BroadcastMessage message) {
        selectMessage.add(message);
    }

    /**
     * Does not refresh the view; the highlight appears on the next bind.
     */
    public void highLightTargetMessage(boolean isHighLight, long globalId) {
        highLight = isHighLight;
        targetGlobalId = globalId;
    }

    private boolean checkPhotoExists(String message) {
        File file = new File(message);
        return file.exists();
    }

    /**
     * Formats as mm:ss and drops fractions of a second. For example, 125000 ms gives "02:05" and
     * 3725000 ms gives "62:05", since minutes are not capped.
     */
    private String getCountDownString(long currentMils) {
        String durationString = "";
        int seconds = (int) (currentMils / 1000);

        int min = seconds / 60;
        if (min >= 10)
            durationString += min;
        else
            durationString += "0" + min;

        durationString += ":";

        int sec = seconds % 60;
        if (sec >= 10)
            durationString += sec;
        else
            durationString += "0" + sec;
        return durationString;
    }

    private void publishReadCountMessage(boolean isSubscribe, boolean fUpdate) {
    }

    private Contact getOrCreateContact(String accountName) {
        Contact contact = mDBManager.getContactByAccountName(accountName);
        if (contact == null) {
            // Creates a placeholder contact that uses the account name as its display name. Its
            // profile is requested only for accounts other than our own.
            contact = mDBManager.addContact(accountName, accountName, "", 0, false, false);
            if(!accountName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    private void setClickListner(BroadcastMessageHolder holder) {
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
        holder.imageFrameLeft.setOnClickListener(myClicklistener);
        holder.imgLeftAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameLeft.setOnClickListener(myClicklistener);
        holder.gifFrameLeft.setOnClickListener(myClicklistener);
        holder.fileFrameLeft.setOnClickListener(myClicklistener);
        holder.stickerFrameLeft.setOnClickListener(myClicklistener);
        holder.textDurationRight.setOnClickListener(myClicklistener);
        holder.textDurationLeft.setOnClickListener(myClicklistener);
        holder.audioMessageRight.setOnClickListener(myClicklistener);
        holder.audioMessageLeft.setOnClickListener(myClicklistener);
        holder.textGroupCallMsg.setOnClickListener(myClicklistener);
        holder.groupCallStartLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteRight.setOnClickListener(myClicklistener);
    }

    private void handleVoiceMsgPlayStatus(BroadcastMessage msg) {
        // Copied first because playVoice reassigns playingMessage.
        BroadcastMessage playingM = playingMessage;
        try {
            isMediaPasuing = false;
            // Same message playing pauses and keeps the position. Another message playing is
            // stopped and the new one starts. The same message paused resumes. Anything else
            // starts a fresh playback.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playingM != null && playingM.getId() == msg.getId()) {
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();
                } else {
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(msg);
                }
            } else if (playingM != null && playingM.getId() == msg.getId()) {
                // If no saved position exists, a click on the current message does nothing.
                if (currentMediaPosition != -1) {
                    mediaPlayer.start();
                    mediaPlayer.seekTo(currentMediaPosition);
                    notifyDataSetChanged();
                }
            } else {
                currentMediaPosition = -1;
                playVoice(msg);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            playVoice(msg);
        }
    }

    private void singleClick(BroadcastMessage msg, boolean left) {
        // Runs on the UI thread. Type 3 is handled here as voice; every other type goes to the
        // media listener with the side flag.
        context.runOnUiThread(() -> {
            if (msg.getMsgType() == 3)
                handleVoiceMsgPlayStatus(msg);
            else {
                if (mediaClickListener != null) {
                    if (left) {
                        mediaClickListener.onMediaClick(msg, true);
                    } else {
                        mediaClickListener.onMediaClick(msg, false);
                    }
                }
            }
        });
    }

    private void doubleClick(BroadcastMessage msg) {
        // Types 1 and 130 ignore double clicks.
        if (msg.getMsgType() == 1 || msg.getMsgType() == 130)
            return;

        if (mediaClickListener != null) {
            context.runOnUiThread(() -> {
                mediaClickListener.onMediaDoubleClick(msg);
            });
        }
    }

    public void setUploadFileProgress(long messageId, int progress) {
        if (DataManager.getInstance().getUploadingFileBroadcastMessage().get(messageId) != null) {
            int percent = DataManager.getInstance().getUploadingFileBroadcastMessage().get(messageId);
            if (percent == progress)
                return;
        }
        // A value above 100 signals the end of the upload, so the entry is removed instead of
        // stored.
        if (progress > 100) {
            removeUploadFileProgress(messageId);
            return;
        }
        DataManager.getInstance().getUploadingFileBroadcastMessage().put(messageId, progress);

        if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }
    }

    private void removeUploadFileProgress(long messageId) {
        DataManager.getInstance().getUploadingFileBroadcastMessage().remove(messageId);
        notifyDataSetChanged();
    }
}
