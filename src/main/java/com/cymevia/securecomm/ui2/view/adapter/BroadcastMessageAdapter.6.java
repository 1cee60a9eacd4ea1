package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Adapter for broadcast message rows. Own messages use the right-hand views and received ones the
 * left. The voice and video handlers below read their details from the JSON stored in the message
 * body.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private String account;

    private ImageCache imageCache;

    private Handler mHandler;

    private MediaPlayer mediaPlayer;

    private boolean isMediaPasuing = false;

    private BroadcastMessage playingMessage;

    private boolean fNeedRefresh = false;

    private BaseActivity context;

    private int PADDING_8;

    private SecureCommDBManager mDBManager;

    private ArrayList<String> downloadFile = new ArrayList<>();

    /**
     * Binds an own voice message. The status codes handled here (0–1 sending, 2–3 sent, 4 read
     * with a member count) differ from those in the video handler.
     */
    private void handleMsgTypeVoiceOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);
        holder.audioMessageRight.setPadding(PADDING_8, PADDING_8, PADDING_8, PADDING_8);
        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);
        // Rows are recycled, so only the row whose id matches playingMessage shows the pause icon
        // and live progress. Every other row is reset to play, zero progress and its stored
        // duration.
        if(playingMessage != null && message.getId() == playingMessage.getId()){
            if(isMediaPasuing){
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
            }
            // The bar's maximum is the player duration, so the player's current position can be
            // passed to setProgress unchanged.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            // Update the progress every 100 ms while this message is playing
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The holder may have been rebound to another message since this was
                        // posted, so the id is checked again on every tick. The loop ends by not
                        // reposting once playback stops or another message starts playing.
                        if (playingMessage!= null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationRight.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                // The duration comes from "voice_duration" in the message JSON. A null body,
                // malformed JSON or a missing key all land in the catch and show a countdown of 0.
                JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                reader.setLenient(true);
                Long totalSize = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationRight.setText(getCountDownString(totalSize));
            } catch (Exception e) {
                holder.textDurationRight.setText(getCountDownString(0));
            }
        }

        holder.textRead.setVisibility(View.VISIBLE);
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // A sending message with no entry in the handling map is shown as failed. While
                // the entry exists it shows the sending icon and the list is refreshed until the
                // state changes.
                if(!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(
                        message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh is shared by all rows, so at most one refresh is pending at a
                    // time. Rows still sending after that refresh schedule the next one, which
                    // means a full rebind about every 10 s.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 2:
            case 3:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                int readCount = 0;
                // The read count is the number of comma-separated members: "a,b,c" gives 3, and
                // null or empty gives 0.
                if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                    String[] strList = message.getReadMember().split(",");
                    readCount = strList.length;
                }
                holder.textRead.setText(" " + readCount);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_nav_fire, 0, 0, 0);
                    // For read-to-delete messages the countdown text replaces the count set just
                    // above.
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }

    }

    /**
     * Binds a received voice message. Progress and duration follow the same rules as the own
     * variant, but the left-hand views are used and no send status is shown.
     */
    private void handleMsgTypeVoice(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        holder.audioMessageLeft.setPadding(PADDING_8, PADDING_8, PADDING_8, PADDING_8);

        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        if(playingMessage != null && playingMessage.getId() == message.getId()){
            if(isMediaPasuing){
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
            }
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            // Update the progress every 100 ms while this message is playing
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage!= null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                reader.setLenient(true);
                Long totalSize = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(getCountDownString(totalSize));
            } catch (Exception e) {
                holder.textDurationLeft.setText(getCountDownString(0));
            }
        }
    }

    /**
     * Binds an own video message. The thumbnail is reloaded only when needUpdateThumbnail is set
     * or the status is 1. If any required JSON field is missing, the catch block shows the expired
     * placeholder.
     */
    private void handleMsgTypeVideoOwn(BroadcastMessageHolder holder, BroadcastMessage message, boolean needUpdateThumbnail) {
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameRight);
        handleRightForwardedMsgUI(holder, message, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);

        holder.videoProgressRight.setVisibility(View.GONE);
        // The downloading map holds a progress value per message id. While an entry exists, the
        // progress bar replaces the status icon.
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
            holder.videoStatusRight.setVisibility(View.GONE);
            holder.videoProgressRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
        } else {
            holder.videoStatusRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setVisibility(View.GONE);
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            // Divides by 1024 at most twice, so nothing is shown above MB. For example, 5,000,000
            // bytes becomes 4882.81 KB and then "4.77MB". Because the checks are strict, 1024
            // bytes stays "1024.00Byte". The decimal separator follows the default locale.
            if (jsonObject.get("video_size") != null && jsonObject.get("video_size").getAsLong() > 0) {
                double size = jsonObject.get("video_size").getAsDouble();
                String unit = "Byte";
                if (size > 1024) {
                    size = size / 1024f;
                    unit = "KB";
                }
                if (size > 1024) {
                    size = size / 1024f;
                    unit = "MB";
                }
                holder.textVideoSizeRight.setVisibility(View.VISIBLE);
                holder.textVideoSizeRight.setText(String.format("%.2f", size) + unit);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if (jsonObject.get("video_duration") != null && jsonObject.get("video_duration").getAsLong() > 0) {
                long duration = jsonObject.get("video_duration").getAsLong();
                // Converts milliseconds to mm:ss with minutes not capped: 125,000 gives "02:05"
                // and 3,725,000 gives "62:05".
                long seconds = (int) (duration / 1000) % 60;
                long minutes = (int) ((duration / (1000 * 60)));
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            boolean expired = false;
            if (jsonObject.get("expired") != null && jsonObject.get("expired").getAsInt() == 1) {
                expired = true;
            }
            // The play or download icon is set only when no download is running. A missing or
            // empty "video_path" shows the download icon, and expired videos hide the icon.
            if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
                if (expired) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                } else {
                    holder.videoStatusRight.setVisibility(View.VISIBLE);
                    if (jsonObject.get("video_path") == null || jsonObject.get("video_path").getAsString().isEmpty()) {
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    } else {
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                    }
                }
            }

            // A missing "thumb_path" makes get() return null, so getAsString throws and the catch
            // block shows the placeholder.
            File file = new File(jsonObject.get("thumb_path").getAsString());
            if (file.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);

                if (needUpdateThumbnail || message.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);
                    // The cache key is the Base64 of the thumbnail's absolute path.
                    String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                    Bitmap image = ImageCache.getInstance().getBitmapFromCache(imageKey);
                    // Before the bitmap is cached the height is fixed at 290 dp with wrapped
                    // width. A cached bitmap supplies the exact size, which the mask copies so it
                    // covers the image.
                    if (image == null) {
                        holder.videoRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoRight.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.videoRight.getLayoutParams().width = image.getWidth();
                        holder.videoRight.getLayoutParams().height = image.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;
                    }
                    int width = holder.videoRight.getLayoutParams().width;
                    int height = holder.videoRight.getLayoutParams().height;
                    int forwardFlag = (getForwardType(message) == 0) ? 1 : 0;
                    imageCache.newTask(context, holder.videoRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(forwardFlag), String.valueOf(1));
                }
                if (expired) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (needUpdateThumbnail) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                }
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                // Without a thumbnail key the preview image url is used instead
                String imageUrl;
                // An empty "thumb_key" means the "preview_image_url" is fetched instead. The
                // chosen value is also the key checked against downloadFile.
                if (thumb_key.length() == 0) {
                    imageUrl = jsonObject.get("preview_image_url").getAsString();
                } else {
                    imageUrl = thumb_key;
                }
                if (expired) {
                    // The expired placeholder is a 146 dp square, for example 292 px at density
                    // 2.0.
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                } else if (!this.downloadFile.contains(imageUrl)) {
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, imageUrl);
                    } else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    JsonReader reader1 = new JsonReader(new StringReader(holder.message.getMsg()));
                                    reader1.setLenient(true);
                                    JsonObject jsonObject1 = new JsonParser().parse(reader1).getAsJsonObject();
                                    if (jsonObject1.has("zip_password")) {
                                        // Zipped thumbnails are extracted into
                                        // "<download>_folder", and the first entry listed in that
                                        // folder becomes the thumbnail path.
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject1.get("zip_password").getAsString());
                                        File folder = new File(result + "_folder");
                                        File kMedia = new File(folder, folder.list()[0]);
                                        jsonObject1.addProperty("thumb_path", kMedia.getAbsolutePath());
                                        new File(result.toString()).deleteOnExit();
                                    } else {
                                        jsonObject1.addProperty("thumb_path", result.toString());
                                    }
                                    // The message JSON and status 4 are persisted, and the list is
                                    // rebound. The row then finds "thumb_path" on disk and takes
                                    // the local thumbnail branch.
                                    mDBManager.updateBroadcastMessageById(holder.message.getId(), jsonObject1.toString());
                                    mDBManager.updateBroadcastMessageStatusById(holder.message.getId(), 4);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // retry lives on this listener instance, which is passed again on
                                // each request. That gives up to three retries (four attempts in
                                // all) unless the file is reported as not found, after which the
                                // key is removed from downloadFile.
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                } else {
                                    downloadFile.remove(thumb_key);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse error or missing field, including "thumb_path" or "thumb_key", ends here
            // and shows the expired placeholder.
            holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }


        // Video status codes: 0–3 sending or failed, 4 and 5 sent, 6 read, 404 failed.
        switch (message.getStatus()) {
            case 0:
            case 1:
            case 2:
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            // Status 4 also shows the remind image and then shares the handling of status 5.
            case 4:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
                // falls through
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 6:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    int readCount = 0;
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        readCount = message.getReadMember().split(",").length;
                    }
                    holder.textRead.setText(" " + readCount);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            // 404 shows the failure icon regardless of the handling map.
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }
}
