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
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupRead;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    /**
     * -1 means no saved playback position.
     */
    private int currentMediaPosition = -1;
    private boolean isMediaPasuing = false;
    private boolean fNeedRefresh = false;
    private long lastNotifyTime = -1L;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private EventListener listener;
    private Long groupId;
    private List<GroupChatMessage> chatList;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private GroupChatMessage playingMessage;
    private OnMediaClickListener mediaClickListener;
    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    private ArrayList<GroupChatMessage> selectMessage = new ArrayList<>();
    private GroupChatRoomActivity mChatRoomActivity;
    private boolean highLight;
    private long targetGlobalId;
    private SecureCommDBManager mDBManager;
    private boolean audioMode = false;
    /**
     * Maps gif_key to {url, width, height}, stored as strings. setMediaByGiphyId reads that same
     * order.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    private JsonParser jsonParser;
    private GPHApi gphApi;
    /**
     * Read counts keyed by message global id.
     */
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private String account;
    private GroupChatMessage firstUnreadChatMessage;
    private GroupChatMessage lastChatMessage;
    private boolean needRefreshReadCount = false;
    private ArrayList<String> receiverList;
    private String speakerAccount = "";



    /**
     * Play voice.
     *
     * @param message the message
     */
    public void playVoice(GroupChatMessage message) {
        playingMessage = message;
        JsonReader jsonReader = new JsonReader(new StringReader(message.getMsg()));
        jsonReader.setLenient(true);
        JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
        String voicePath = jsonObject.get("voice_path").getAsString();
        File file = new File(voicePath);
        // With no local file, the audio is downloaded by voice_key. Playback then restarts through
        // the recursive call below.
        if (!file.exists()) {

            String voiceKey = jsonObject.get("voice_key").getAsString();
            if (voiceKey == null || voiceKey.isEmpty()) {
                return;
            }
            String token = PreferenceUtil.getInstance().getToken(account);
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    try {
                        // The zip password is read from the original message JSON, not from the
                        // current msg.
                        JsonReader jsonReader = new JsonReader(new StringReader(message.getOriMsg()));
                        jsonReader.setLenient(true);
                        JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
                        if (jsonObject.has("zip_password")) {
                            ZipUtil.extractAll((String) response, ((String) response) + "_folder", jsonObject.get("zip_password").getAsString());
                            File rootFile = new File(((String) response) + "_folder");
                            // The first entry listed in the extracted folder is taken as the voice
                            // file. File.list() does not guarantee any order.
                            jsonObject.addProperty("voice_path", new File(rootFile, rootFile.list()[0]).getAbsolutePath());
                            // deleteOnExit only schedules the archive for removal when the JVM
                            // exits, not now.
                            new File(response.toString()).deleteOnExit();
                        } else {
                            jsonObject.addProperty("voice_path", response.toString());
                        }
                        // The database and the in-memory message are updated before the recursive
                        // call, so that call finds the file and goes straight to playback.
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                        message.setMsg(jsonObject.toString());
                        playVoice(message);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onRequestFail(Exception errorMsg) {
                    if (errorMsg instanceof FileNotFoundException) {
                        Toast.makeText(context, "Audio Expire!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, account, token, voiceKey, voiceKey + ".mp4", null, account);
        } else {
            try {
                Uri myUri = Uri.parse(voicePath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The earpiece is used when audio mode is on or a headset is connected. Otherwise
                // the speakerphone is left as it was.
                if (audioMode || Tools.isHeadSetConnected(mChatRoomActivity)) {
                    audioManager.setSpeakerphoneOn(false); // turn off the speaker phone.
                }
                // On completion, the message is marked played (status 1) in the list and the
                // database. The player is reset for reuse, the screen-on flag is released, and the
                // activity is asked for the next voice message.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        updateChatListPlayStatus(message, 1);
                        mDBManager.updateGroupMessagePlayStatusById(message.getId(), 1);
                        playingMessage = null;
                        mp.stop();
                        mp.reset();
                        mChatRoomActivity.removeScreenOnFlag();
                        notifyDataSetChanged();
                        mChatRoomActivity.getGroupVoiceMessageToPlay(message);
                    }
                });
                // setDataSource needs the player in its idle state. Callers stop and reset it
                // before starting another message.
                mediaPlayer.setDataSource(context,
                        myUri); // Go to initialize state
                // prepare() is synchronous and blocks until the source is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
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

    /**
     * Every entry with the same id is updated, not just the first.
     */
    public void updateChatListPlayStatus(GroupChatMessage message, int status) {
        for (GroupChatMessage msg : chatList) {
            if (msg.getId() == message.getId()) {
                msg.setPlay_status(status);
            }
        }
    }

    public void setChatMessage(List<GroupChatMessage> messageArrayList, boolean shouldNeedRefresh, int unreadIndex, boolean needRefreshDayList, String speakerAccount) {
        this.speakerAccount = speakerAccount;
        // The adapter keeps its own copy, so later changes to the caller's list do not reach it.
        chatList = new ArrayList<>(messageArrayList);
        // Each selected entry is swapped for the new instance with the same id, so the selection
        // points at current objects. Entries with no match keep their old instance.
        for (int i = 0; i < selectMessage.size(); i++) {
            for (GroupChatMessage msg : chatList) {
                if (msg.getId() == selectMessage.get(i).getId()) {
                    selectMessage.set(i, msg);
                    break;
                }
            }
        }
        if (chatList.size() > 0)
            lastChatMessage = chatList.get(chatList.size() - 1);
        setFirstDayList();
        // -1 means there is no unread message. Any other value must be a valid index into the new
        // list.
        if (unreadIndex != -1) {
            firstUnreadChatMessage = chatList.get(unreadIndex);
        }
        // The read-count work runs off the main thread. The rest of this method goes on without
        // waiting for it.
        Observable.just(1).observeOn(Schedulers.single()).subscribe((data -> {
            listener.onPublishReadCountMessage(needRefreshDayList, chatList, findUnreadPosition());
            handleMessageReadCount();
        }));
        fNeedRefresh = false;
        setUnsendMsgId();
        notifyDataSetChanged();
        setRefreshTime();
    }

    public void setSpeakerAccount(String account) {
        if (!speakerAccount.equals(account)) {
            this.speakerAccount = account;
            notifyDataSetChanged();
        }
    }

    private void handleMessageReadCount() {
        if (chatList.size() == 0)
            return;
        ArrayList<GroupChatMessage> ownerMessageList = new ArrayList<>();
        for (GroupChatMessage message : chatList) {
            if (message.getOwner().equals(account))
                ownerMessageList.add(message);
        }
        if (ownerMessageList.size() == 0)
            return;
        // Reads are loaded from the server time of the first own message in the list onward.
        ArrayList<GroupRead> groupReadLIst = SecureCommDBManager.getInstance(account).getGroupRead(groupId, ownerMessageList.get(0).getServerTime());
        // The receiver list is built once from the group's member list and then reused. With no
        // group info it is built from an empty member list.
        if (receiverList == null) {
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
            String memberList = groupInfo == null ? "" : groupInfo.getMemberList();
            receiverList = new ArrayList<String>(Arrays.asList(Tools.getReceiverFromMemberList(memberList).split(",")));
        }
        Iterator<GroupRead> iterator = groupReadLIst.iterator();
        while (iterator.hasNext()) {
            GroupRead groupRead = iterator.next();
            // Reads from accounts outside the receiver list are removed, so they never count.
            if (!receiverList.contains(groupRead.getReadMember())) {
                iterator.remove();
            }
        }
        for (GroupChatMessage message : ownerMessageList) {
            // A count is computed only once per global id, unless needRefreshReadCount forces
            // every own message to be recounted.
            if (needRefreshReadCount || !messageReadCount.containsKey(message.getGlobalId())) {
                int readCount = 0;
                if (groupReadLIst.size() > 0) {
                    Iterator<GroupRead> readIterator = groupReadLIst.iterator();
                    while (readIterator.hasNext()) {
                        GroupRead groupRead = readIterator.next();
                        // The first read at or after this message's server time stops the scan,
                        // and the count becomes the size of what is left. Older reads passed
                        // before it are removed for good, so later own messages scan a shorter
                        // list. For example, with reads at 5, 12 and 20 and a message at 10, the
                        // read at 5 is dropped, 12 matches, and the count is 2.
                        if (groupRead.getReadTime() >= message.getServerTime()) {
                            readCount = groupReadLIst.size();
                            break;
                        } else {
                            readIterator.remove();
                        }
                    }
                }
                messageReadCount.put(message.getGlobalId(), readCount);
            }
        }
        // This method runs on the single scheduler from setChatMessage, so the refresh has to be
        // posted to the UI thread.
        AndroidUtilities.runOnUIThread(this::notifyDataSetChanged);
        needRefreshReadCount = false;
    }

    public void updateMsgData(GroupChatMessage message) {
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getId() == message.getId()) {
                chatList.set(i, message);
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void setMediaByGiphyId(String[] dataArray, ImageView imageView) {
        // The GIF is scaled to fit a 200dp square while keeping its aspect ratio. Smaller GIFs are
        // scaled up as well. For example, at density 2 the box is 400x400, so a 480x270 GIF gets
        // scale 1.2 and shows at 400x225, and a 100x50 GIF gets scale 0.25 and shows at 400x200.
        int targetWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        int targetHeight = (int) (200 * context.getResources().getDisplayMetrics().density);
        int oriWidth = Integer.parseInt(dataArray[1]);
        int oriHeight = Integer.parseInt(dataArray[2]);
        float scaleX = 1.0f * oriWidth / targetWidth * 1.0f;
        float scaleY = 1.0f * oriHeight / targetHeight * 1.0f;
        float scale = Math.max(scaleX, scaleY);
        oriWidth /= scale;
        oriHeight /= scale;
        imageView.getLayoutParams().width = oriWidth;
        imageView.getLayoutParams().height = oriHeight;
        // Glide rejects loads started for a destroyed activity, so the load is skipped in that
        // case.
        if (!context.isDestroyed())
            GlideApp.with(context)
                    .asGif()
                    .transform(new GlideRoundTransform(2))
                    .load(dataArray[0])
                    .into(imageView);
    }

    private void getMediaByGiphyId(GroupChatMessage message, ImageView imageView) {
        JsonObject mediaMessage = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        String gifKey = mediaMessage.get("gif_key").getAsString();
        // Lookup order is the in-memory cache, then a gif_url already in the message, then a Giphy
        // request.
        if (giphyMap.containsKey(gifKey)) {
            setMediaByGiphyId(giphyMap.get(gifKey), imageView);
        } else {
            if (mediaMessage.has("gif_url")) {
                String gifUrl = mediaMessage.get("gif_url").getAsString();
                int gifMobileWidth = mediaMessage.get("gif_width").getAsInt();
                int gifMobileHeight = mediaMessage.get("gif_height").getAsInt();
                String[] dataArr = {gifUrl, String.valueOf(gifMobileWidth), String.valueOf(gifMobileHeight)};
                giphyMap.put(gifKey, dataArr);
                setMediaByGiphyId(dataArr, imageView);
                return;
            }
            // The fixed-height rendition is written into the database and the message, so later
            // binds do not need the network.
            gphApi.gifById(gifKey, (gifResultResponse, e) -> {
                if (gifResultResponse != null && gifResultResponse.getData() != null) {
                    try {
                        String gifUrl = gifResultResponse.getData().getImages().getFixedHeight().getGifUrl();
                        int gifWidth = gifResultResponse.getData().getImages().getFixedHeight().getWidth();
                        int gifHeight = gifResultResponse.getData().getImages().getFixedHeight().getHeight();
                        mediaMessage.addProperty("gif_url", gifUrl);
                        mediaMessage.addProperty("gif_width", gifWidth);
                        mediaMessage.addProperty("gif_height", gifHeight);
                        mDBManager.updateGroupMessageById(message.getId(), mediaMessage.toString());
                        message.setMsg(mediaMessage.toString());
                        String[] dataArr = {gifUrl, String.valueOf(gifWidth), String.valueOf(gifHeight)};
                        giphyMap.put(gifKey, dataArr);
                        setMediaByGiphyId(dataArr, imageView);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    public void stopMedia() {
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

    public void setVideoProgress(long globalId, int progress) {
        // Unchanged progress returns early, so repeated reports do not trigger a redraw.
        if(null != DataManager.getInstance().getDownloadingGroupVideoMessage().get(globalId) && DataManager.getInstance().getDownloadingGroupVideoMessage().get(globalId) == progress) {
            return;
        }
        HashMap<Long, Integer> downladingGroupVideoMessage = DataManager.getInstance().getDownloadingGroupVideoMessage();
        downladingGroupVideoMessage.put(globalId, progress);
        DataManager.getInstance().setDownloadVideoGroupMessage(downladingGroupVideoMessage);
        lastNotifyTime = SyncTimeUtil.getTime();
        notifyDataSetChanged();
    }

    public void removeVideoProgress(long globalId) {
        DataManager.getInstance().getDownloadingGroupVideoMessage().remove(globalId);
        notifyDataSetChanged();
    }

    public void removeFileProgress(long globalId) {
        DataManager.getInstance().getDownloadingGroupFileMessage().remove(globalId);
        notifyDataSetChanged();
    }

    public void setFileProgress(long globalId, int progress) {
        if(null != DataManager.getInstance().getDownloadingGroupFileMessage().get(globalId) && DataManager.getInstance().getDownloadingGroupFileMessage().get(globalId) == progress) {
            return;
        }
        DataManager.getInstance().getDownloadingGroupFileMessage().put(globalId, progress);

        HashMap<Long, Integer> downladingGroupFileMessage = DataManager.getInstance().getDownloadingGroupFileMessage();
        downladingGroupFileMessage.put(globalId, progress);
        DataManager.getInstance().setDownloadFileGroupMessage(downladingGroupFileMessage);
        lastNotifyTime = SyncTimeUtil.getTime();
        notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener onMediaClickListener) {
        this.mediaClickListener = onMediaClickListener;
    }

    /**
     * Hiding the checkboxes also clears the selection.
     */
    public void showCheckBox(boolean flag) {
        showCheckBox = flag;
        if (!flag) {
            selectMessage.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Only messages of type 0 are selected.
     */
    public void selectAll() {
        for (GroupChatMessage message : chatList) {
            if (message.getMsgType() == 0) {
                selectMessage.add(message);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The live selection list is returned. Changes made by the caller change the adapter's
     * selection.
     */
    public ArrayList<GroupChatMessage> getSelectedMessage() {
        return selectMessage;
    }

    public void setSelectType(ChatMessageAdapter.SelectType type) {
        selectType = type;
    }

    public void addSelectMessage(GroupChatMessage message) {
        selectMessage.add(message);
    }

    public void highLightTargetMessage(boolean highLight, long targetGlobalId) {
        this.highLight = highLight;
        this.targetGlobalId = targetGlobalId;
    }

    private boolean checkPhotoExists(String filePath) {
        File file = new File(filePath);
        return file.exists(); // return true if pic already exists

    }

    /**
     * For example, 125000 ms gives "02:05". Minutes are not capped, so 3725000 ms gives "62:05".
     */
    private String getCountDownString(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        String minutesString = minutes >= 10 ? (minutes + "") : ("0" + minutes);
        seconds = seconds % 60;
        String secondsString = seconds >= 10 ? (seconds + "") : ("0" + seconds);
        return minutesString + ":" + secondsString;
    }

    private Contact getOrCreateContact(String account) {
        Contact contact = GlobalData.getInstance(this.account).getContact(account);
        // An unknown account is stored as a placeholder contact named after the account. Its
        // profile is requested unless it is the user's own account.
        if (contact == null) {
            contact = mDBManager.addContact(account, account, "", 0, false, false);
            if (!account.equals(this.account)) {
                MqttClientManager.getInstance(this.account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }


    private void setClickListner(GroupChatMessageHolder holder) {
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.textHtmlMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);

        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
        holder.textHtmlMessageLeft.setOnClickListener(myClicklistener);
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
        holder.centerMessage.setOnClickListener(myClicklistener);

        holder.framePostCommentRight.setOnClickListener(myClicklistener);
        holder.framePostCommentLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameRight.setOnClickListener(myClicklistener);
        holder.mapViewLayoutLeft.setOnClickListener(myClicklistener);
        holder.mapViewLayoutRight.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameLeft.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameRight.setOnClickListener(myClicklistener);
    }

    private void handleVoiceMsgPlayStatus(GroupChatMessage message) {
        GroupChatMessage playmedia_message = playingMessage;
        try {
            isMediaPasuing = false;
            // Tapping the message that is playing pauses it and saves its position. Tapping a
            // different message stops, resets and plays the new one.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playmedia_message != null && playmedia_message.getId() == message.getId()) {
                    mediaPlayer.pause();
                    isMediaPasuing = true;
                    currentMediaPosition = mediaPlayer.getCurrentPosition();
                    notifyDataSetChanged();
                } else {
                    currentMediaPosition = -1;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    playVoice(message);
                }

            } else {
                // A paused message resumes from the saved position. -1 means there is no position
                // to resume from, and nothing happens.
                if (playmedia_message != null && playmedia_message.getId() == message.getId()) {
                    if (currentMediaPosition != -1) {
                        mediaPlayer.start();
                        mediaPlayer.seekTo(currentMediaPosition);
                        notifyDataSetChanged();
                    }
                } else {
                    currentMediaPosition = -1;
                    playVoice(message);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            playVoice(message);
        }
    }

    private void singleClick(GroupChatMessage message, boolean checkexist) {
        // Clicks are handled on the UI thread. Type 3 toggles voice playback; other types go to
        // the media listener, if one is set.
        context.runOnUiThread(() -> {
            // type 3 is a voice message
            if (message.getMsgType() == 3) {
                handleVoiceMsgPlayStatus(message);
            } else {
                OnMediaClickListener listener = mediaClickListener;
                if (listener != null) {
                    listener.onMediaClick(message, checkexist);
                }
            }
        });
    }

    private void doubleClick(GroupChatMessage message) {
        // The listed message types, and any click while no media listener is set, get no
        // double-click action.
        if (message.getMsgType() != 1 &&
                message.getMsgType() != 130 &&
                message.getMsgType() != 900 &&
                message.getMsgType() != 901 &&
                message.getMsgType() != 902 &&
                message.getMsgType() != 903 &&
                message.getMsgType() != 904 &&
                message.getMsgType() != 700 &&
                message.getMsgType() != 701 &&
                message.getMsgType() != 906 &&
                message.getMsgType() != 702 &&
                mediaClickListener != null) {

            context.runOnUiThread(() -> mediaClickListener.onMediaDoubleClick(message));
        }

    }
}
