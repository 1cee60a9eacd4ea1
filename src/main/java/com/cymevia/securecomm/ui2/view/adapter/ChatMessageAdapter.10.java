package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Binds ChatMessage rows into ChatMessageHolder views. Right-side frames hold the account's own
 * messages and left-side frames hold received ones. The UI refreshes are posted on mHandler, and
 * chatList is re-sorted before each rebind.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {
    private ImageCache imageCache;
    private ArrayList<ChatMessage> chatList;
    private String account;
    private boolean isMediaPasuing = false;
    private MediaPlayer mediaPlayer;
    private Handler mHandler;
    private SecureCommDBManager mDBManager;
    private ChatMessage playingMessage;
    private BaseActivity context;
    /**
     * Thirty days in milliseconds is 2,592,000,000, which is beyond the int range, so the 30L
     * keeps the product in long. The static field is evaluated once, when the class loads, and
     * does not move forward while the process keeps running.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - (30L * 24 * 60 * 60 * 1000);
    private boolean fNeedRefresh = false;

    /**
     * Renders an own voice message. If it is the one playing, it shows the live position and pause
     * or play state. Otherwise it shows the duration stored in the message JSON and a reset
     * progress bar.
     */
    private void handleMsgTypeVoiceOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);
        int[] countDown = new int[1];

        // Messages are matched by id, not by reference, because the holder's ChatMessage may be a
        // different object for the same message.
        if (playingMessage != null && message.getId() == playingMessage.getId()) {
            if (isMediaPasuing) {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_pause));
            }
            // This assumes mediaPlayer is non-null whenever playingMessage is set.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());

            countDown[0] = 0;

            // The runnable checks holder.message rather than the captured message, because a
            // recycled holder may be rebound to another message. Once the holder shows another
            // message or playback stops, it no longer reposts itself and the 100 ms updates end.
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationRight.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                    R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                // The message body is JSON, parsed leniently. A missing voice_duration throws from
                // get(...).getAsLong() and falls through to a 0 duration.
                JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
                jsonReader.setLenient(true);
                Long duration = (new JsonParser()).parse(jsonReader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationRight.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationRight.setText(Tools.getCountDownString(0));
            }
        }

        //Set Status
        holder.textRead.setVisibility(View.VISIBLE);
        // For voice, 0 and 1 are pending. 2 shows the read-to-delete countdown or nothing, 3 shows
        // empty text, and 4 shows the read or fire icon. Any other value only clears the text.
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // 15 * 60 * 1000 = 900,000 ms. A message still pending after 15 minutes shows the
                // failure icon instead of the sending icon.
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // Only one delayed refresh is pending at a time, shared by every row in a
                    // sending state. After 10 s the list is re-sorted and rebound. A row still
                    // sending then posts the next refresh, so this repeats every 10 s until its
                    // status changes or 15 minutes pass.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            Collections.sort(chatList);
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Renders a received voice message. The unplayed marker is shown when play status is 0.
     */
    private void handleMsgTypeVoice(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }
        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        // This follows the same playback rule as the own voice message, using the left-side views.
        if (playingMessage != null && playingMessage.getId() == message.getId()) {
            if (isMediaPasuing) {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                        R.drawable.button_send_voice_pause));
            }

            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()
                                && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context, R.attr.color_chatroom_icon,
                    R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
                jsonReader.setLenient(true);
                Long duration = (new JsonParser()).parse(jsonReader).getAsJsonObject().get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationLeft.setText(Tools.getCountDownString(0));
            }
        }
    }

    /**
     * Renders an own video message: size and duration labels, transfer progress, thumbnail with
     * caching and rounding, expired placeholder, and delivery status. fMoveIn forces clearing of
     * the old thumbnail.
     */
    private void handleMsgTypeVideoOwn(ChatMessageHolder holder, ChatMessage message, boolean fMoveIn) {
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);

        handleRightForwardedMsgUI(holder, message, holder.videoFrameRight);

        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));

            jsonReader.setLenient(true);
            JsonObject videoMsgObj = new JsonParser().parse(jsonReader).getAsJsonObject();

            // The size label appears only when video_size is present and positive.
            if (videoMsgObj.get("video_size") != null && videoMsgObj.get("video_size").getAsLong() > 0) {
                Double videoSize = videoMsgObj.get("video_size").getAsDouble();

                setFileSize(holder.textVideoSizeRight, videoSize);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if (videoMsgObj.get("video_duration") != null && videoMsgObj.get("video_duration").getAsLong() > 0) {
                long videoDuration = videoMsgObj.get("video_duration").getAsLong();
                // The minutes are not wrapped at 60. 125,000 ms shows "02:05", and 3,900,000 ms
                // shows "65:00".
                long seconds = (int) (videoDuration / 1000) % 60;
                long minutes = (int) ((videoDuration / (1000 * 60)));
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            int oldImageW = videoMsgObj.get("image_width") != null ? videoMsgObj.get("image_width").getAsInt() : 0;
            int oldImageH = videoMsgObj.get("image_height") != null ? videoMsgObj.get("image_height").getAsInt() : 0;
            // For 1280x720 this gives about 1.78. If either dimension is 0, the result is NaN or
            // Infinity, but it is only used when both are positive.
            float imageAspectRatio = oldImageW * 1.0f / (oldImageH * 1.0f);

            String videoFailePath = videoMsgObj.get("video_path") != null ? videoMsgObj.get("video_path").getAsString() : "";
            File videoFile = new File(videoFailePath);
            int expired = videoMsgObj.get("expired") != null ? videoMsgObj.get("expired").getAsInt() : 0;
            // The share button is shown only for messages newer than the 30-day cutoff that are
            // not read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }

            if (videoFile.exists()) {
                holder.videoStatusRight.setVisibility(View.VISIBLE);
                holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                holder.videoProgressRight.setVisibility(View.GONE);
                // An upload in progress for this message id replaces the play icon with the upload
                // percentage.
                if (DataManager.getInstance().getUploadVideoMessage().containsKey(message.getId())) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getUploadVideoMessage().get(holder.message.getId()));
                }
            } else {
                holder.videoStatusRight.setImageResource(R.drawable.img_video_download);

                // If no download is running, an expired video hides the download icon. Otherwise
                // the download progress kept by message id replaces it.
                if (!DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId())) {
                    if (expired == 1) {
                        //expired video
                        holder.videoStatusRight.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusRight.setVisibility(View.VISIBLE);
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
                }
            }

            // A missing thumb_path throws here and lands in the catch at the end, which draws the
            // 146 dp expired placeholder.
            File videoThumbFile = new File(videoMsgObj.get("thumb_path").getAsString());
            if (videoThumbFile.exists()) {
                // thumb is already downloaded.
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);
                if (fMoveIn || message.getStatus() == 1) {
                    // The thumbnail is cleared first so that a recycled view does not show the
                    // previous message's image while the new one loads.
                    holder.videoRight.setImageResource(android.R.color.transparent); // clear old image
                }
                holder.videoRight.setTag(holder.videoRightMask);

                SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();

                String cacheKey = secureKeyUtil.encodeMessageToBase64(videoThumbFile.getAbsolutePath().getBytes());
                Bitmap cachedImage = imageCache.getBitmapFromCache(cacheKey);

                if (cachedImage == null) {
                    // Stored dimensions give the size from the aspect ratio. Otherwise the
                    // thumbnail file is measured, and the result is written back into the JSON so
                    // later binds take the first path.
                    if (oldImageW > 0 && oldImageH > 0) {
                        Point imageSize = DataGenerator.getImageWidthHeightByAspectRatio(imageAspectRatio, 0.80689657f);

                        holder.videoRight.getLayoutParams().width = imageSize.x;
                        holder.videoRight.getLayoutParams().height = imageSize.y;
                    } else {
                        Point imageSize = DataGenerator.measureImageSize(videoThumbFile);

                        holder.videoRight.getLayoutParams().width = imageSize.x;
                        holder.videoRight.getLayoutParams().height = imageSize.y;
                        videoMsgObj.addProperty("image_width", holder.videoRight.getLayoutParams().width);
                        videoMsgObj.addProperty("image_height", holder.videoRight.getLayoutParams().height);
                    }

                    // The message JSON is written to the database whenever the thumbnail is not
                    // cached, even when no property was added.
                    mDBManager.updateMessageById(message.getId(), videoMsgObj.toString());

                    int width = holder.videoRight.getLayoutParams().width;
                    int height = holder.videoRight.getLayoutParams().height;
                    boolean fIsTextMessage = getForwardType(message) == 0;
                    boolean fIsImage = true;

                    holder.videoRightMask.getLayoutParams().width = width;
                    holder.videoRightMask.getLayoutParams().height = height;

                    // The task receives only strings: path, width, height, then 1 or 0 for the
                    // text-forward flag and 1 or 0 for the image flag.
                    imageCache.newTask(context, holder.videoRight)
                            .executeOnExecutor(Executors.getInstance(), videoThumbFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(fIsTextMessage ? 1 : 0),
                            String.valueOf(fIsImage ? 1 : 0));
                } else {
                    holder.videoRight.getLayoutParams().width = cachedImage.getWidth();
                    holder.videoRight.getLayoutParams().height = cachedImage.getHeight();
                    holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                    holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;

                    boolean fIsTextMessage = (getForwardType(message) == 0);
                    // The rounded variant has its own cache key. For example, base key K with
                    // forward type 0 gives "K_1_1", and any other forward type gives "K_0_1".
                    String roundCacheKey = cacheKey + "_" + (fIsTextMessage ? 1 : 0) + "_1";
                    Bitmap roundCacheImage = imageCache.getBitmapFromCache(roundCacheKey);

                    // The 8 dp corner radius is converted to pixels. At density 3.0 that is 24 px.
                    float cornerX = SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8;
                    boolean fIsImage = true;

                    if (roundCacheImage == null) {
                        // If the rounded variant is not cached, it is rounded here from the cached
                        // thumbnail.
                        roundCacheImage = Tools.getRoundedCornerBitmap(cachedImage, (int) cornerX, fIsTextMessage ? true : false, fIsImage);
                    }

                    holder.videoRight.setImageBitmap(roundCacheImage);
                }

                // An expired video still shows its cached or downloaded thumbnail, with the
                // expired icon laid over it.
                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (fMoveIn) {
                    holder.videoRight.setImageResource(android.R.color.transparent); // clear old image
                    holder.videoRightMask.setImageResource(android.R.color.transparent);
                }

                String thumbKey = videoMsgObj.get("thumb_key").getAsString();
                String downloadKey = thumbKey;

                // An empty thumb_key falls back to preview_image_url when that property exists. A
                // missing thumb_key throws and reaches the catch below.
                if (thumbKey.length() == 0 && videoMsgObj.has("preview_image_url")) {
                    downloadKey = videoMsgObj.get("preview_image_url").getAsString();
                }

                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                    // This is a fixed 146 dp square in pixels. At density 2.0 that is 292 x 292.
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                } else if (thumbKey.length() == 0) {
                    com.cymevia.securecomm.db.data.ChatMessage msg = holder.message;
                    DownloadService downloadService = DownloadService.getInstance(account);
                    downloadService.addDownloadTask(holder.message.getId(), account, 2, msg, downloadKey, new DownloadService.DownloadServiceListener() {
                        @Override
                        public void onDownloaded(long id) {
                            AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300);
                        }

                        @Override
                        public void onDownloadFailed(long id, String error) {

                        }
                    });
                } else {
                    // With a thumb key, VideoDownloader fetches the thumbnail for the whole
                    // message.
                    VideoDownloader downloader = new VideoDownloader(context);
                    downloader.downloadVideoThumb(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // Video status numbering differs from voice. 404 is an immediate failure, and 0 to 3 are
        // all treated as pending with the 15-minute timeout. 4, 5 and 6 are drawn like voice
        // statuses 2, 3 and 4.
        switch (message.getStatus()) {
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            Collections.sort(chatList);
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 4:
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
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 6:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

}
