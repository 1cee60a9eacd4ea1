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
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    /**
     * Computed once when the class loads, not per bind, so the 30-day cutoff does not move while
     * the process lives. The L on the last factor makes the product long: 2,592,000 * 1000 =
     * 2,592,000,000, which would overflow an int.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 3600 * 1000L;
    private Handler mHandler;
    private MediaPlayer mediaPlayer;

    private boolean isMediaPasuing = false;

    private boolean fNeedRefresh = false;
    private ImageCache imageCache;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private BaseActivity context;
    private GroupChatMessage playingMessage;
    private SecureCommDBManager mDBManager;

    private void handleMsgTypeVoiceOwn(GroupChatMessageHolder holder, GroupChatMessage msg) {

        showContentFrameByType(holder, holder.audioMessageRight);

        enableDialogRightFrame(holder, holder.audioMessageRight);

        handleRightForwardedMsgUI(holder, msg, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);


        // The row being bound is the message currently loaded in the player, so its icon reflects
        // the pause state, and progress is driven from the player.
        if (playingMessage != null && msg.getId() == playingMessage.getId()) {
            if (isMediaPasuing) {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            } else {
                holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_pause));
            }

            // The maximum comes from the player, so progress and getCurrentPosition share the same
            // millisecond units.
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks holder.message, not the captured msg. If the holder is recycled
                        // for another row, or another message starts playing, the loop stops by
                        // itself.
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()) {
                            if (mediaPlayer.isPlaying()) {
                                holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                                holder.textDurationRight.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                                // Reposts every 100 ms only while the player is playing. A pause
                                // or stop ends the loop, and a later rebind starts a new one.
                                mHandler.postDelayed(this, 100);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgRightAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            holder.audioProgressRight.setProgress(0);
            try {
                // voice_duration is parsed leniently. A missing key or unparsable JSON makes the
                // label show the countdown for 0.
                JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
                jsonReader.setLenient(true);
                JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                Long audioTime = json.get("voice_duration").getAsLong();
                holder.textDurationRight.setText(getCountDownString(audioTime));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationRight.setText(getCountDownString(0));
            }

        }

        holder.textRead.setVisibility(View.VISIBLE);

        // For voice, statuses 0 and 1 are pending, and 2 to 4 show read state. Any other status
        // clears the read text.
        switch (msg.getStatus()) {
            case 1:
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes: show as failed
                if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // One flag is shared by every row, so at most one delayed refresh is pending
                    // at a time. Many pending rows still cause a single notifyDataSetChanged 10 s
                    // later. The rows are then rebound and can re-arm it until they pass the
                    // 15-minute mark.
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
            case 4:

                // For read-to-delete messages, the text shows the remaining countdown rather than
                // the read count. Only the icon differs, depending on whether anyone has read the
                // message yet.
                int read_count = getMessageReadCount(msg);
                if (read_count == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);

                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        // Counts above 99 are capped, so 150 readers show " 99+".
                        String szCount = " " + read_count;
                        if (read_count > 99) {
                            szCount = " 99+";
                        }
                        holder.textRead.setText(szCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }

                break;
            default:
                holder.textRead.setText("");
                break;
        }

    }

    private void handleMsgTypeVoice(GroupChatMessageHolder holder, GroupChatMessage msg) {

        showContentFrameByType(holder, holder.audioMessageLeft);

        enableDialogLeftFrame(holder, holder.audioMessageLeft);

        handleLeftForwardedMsgUI(holder, msg, holder.audioMessageLeft);

        // The unplayed marker is shown only for play_status 0.
        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        if (playingMessage != null && playingMessage.getId() == msg.getId()) {
            if (isMediaPasuing) {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            } else {
                holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_pause));

            }
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId()) {
                            if (mediaPlayer.isPlaying()) {
                                holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                                holder.textDurationLeft.setText(getCountDownString(mediaPlayer.getCurrentPosition()));
                                mHandler.postDelayed(this, 100);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.imgLeftAudioStatus.setImageDrawable(Tools.getVectorDrawableWithAttr(context,R.attr.color_chatroom_icon,R.drawable.button_send_voice_play));
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader jsonReader = new JsonReader(new StringReader(msg.getMsg()));
                jsonReader.setLenient(true);
                JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                Long audioTime = json.get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(getCountDownString(audioTime));
            } catch (Exception e) {
                e.printStackTrace();
                holder.textDurationLeft.setText(getCountDownString(0));
            }
        }
    }

    private void handleMsgTypeVideoOwn(GroupChatMessageHolder holder, GroupChatMessage msg, boolean first_loaded) {
        showContentFrameByType(holder, holder.videoFrameRight);

        enableDialogRightFrame(holder, holder.videoFrameRight);

        hideDialogIfNotForwarded(holder, msg, holder.videoFrameRight);

        handleRightForwardedMsgUI(holder, msg, holder.videoFrameRight);

        holder.videoFrameRight.setPadding(0, 0, 0, 0);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);

        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
            jsonReader.setLenient(true);
            JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
            // Presence and a value above 0 are required, so a missing or zero size hides the label
            // instead of showing "0.00Byte".
            if (json.get("video_size") != null && json.get("video_size").getAsLong() > 0) {
                Double video_size = json.get("video_size").getAsDouble();
                String str_unit = "Byte";
                // Each step divides by 1024 only when the value is strictly above 1024. 5,242,880
                // bytes becomes 5120 KB and then "5.00MB", while exactly 1024 bytes stays
                // "1024.00Byte". The format uses the default locale, so the decimal separator can
                // differ.
                if (video_size > 1024) {
                    video_size = video_size / 1024;
                    str_unit = "KB";
                }
                if (video_size > 1024) {
                    video_size = video_size / 1024;
                    str_unit = "MB";
                }

                holder.textVideoSizeRight.setVisibility(View.VISIBLE);
                holder.textVideoSizeRight.setText(String.format("%.2f", video_size) + str_unit);
            } else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if (json.get("video_duration") != null && json.get("video_duration").getAsLong() > 0) {
                long duration = json.get("video_duration").getAsLong();
                // The duration is read as milliseconds, and minutes do not roll over into hours.
                // 125,000 ms shows "02:05", and 3,725,000 ms shows "62:05".
                int sec = (int) (duration / 1000) % 60;
                int min = (int) (duration / 60000);
                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
            } else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            // Both dimensions default to 0 when absent. The ratio is then NaN, but it is only used
            // when both are above 0.
            int image_width = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
            int image_height = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
            float aspectRatio = (image_width * 1.0f) / (image_height * 1.0f);

            String video_path = json.get("video_path") != null ? json.get("video_path").getAsString() : "";
            File videoFile = new File(video_path);

            int expired = json.get("expired") != null ? json.get("expired").getAsInt() : 0;
            // The share icon is shown only for messages sent within the last 30 days that are not
            // read-to-delete.
            if (msg.getTrTime() > expiredTime && !msg.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
            if (videoFile.exists()) {
                holder.videoStatusRight.setVisibility(View.VISIBLE);
                holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                holder.videoProgressRight.setVisibility(View.GONE);
                // While the message is in the upload map, its progress replaces the play icon,
                // even though the local file exists.
                if (DataManager.getInstance().getUploadVideoGroupMessage().containsKey(msg.getId())) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getUploadVideoGroupMessage().get(holder.message.getId()));
                }
            } else {
                holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                // Download progress takes priority. Without a download in progress, expired == 1
                // hides the download icon altogether.
                if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(msg.getId())) {
                    if (expired == 1) {
                        holder.videoStatusRight.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusRight.setVisibility(View.VISIBLE);
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusRight.setVisibility(View.GONE);
                    holder.videoProgressRight.setVisibility(View.VISIBLE);
                    holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
                }
            }

            // A missing thumb_path makes json.get return null, and getAsString then throws. The
            // catch below turns that into the expired placeholder. A missing thumb_key at the
            // get("thumb_key") call further down does the same.
            File thumbImageFile = new File(json.get("thumb_path").getAsString());
            if (thumbImageFile.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);
                // The thumbnail is reloaded only on first load or while status is 1. Other rebinds
                // keep whatever bitmap the view already shows.
                if (first_loaded || msg.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);
                    SecureKeyUtil.getInstance();
                    // The plain cache key is the Base64 of the thumbnail's absolute path. The
                    // rounded variant adds "_<color>_1" to it further down.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(thumbImageFile.getAbsolutePath()).getBytes());
                    Bitmap cachedBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    if (cachedBitmap == null) {
                        if(image_width > 0 && image_height > 0) {
                            Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.80689657f);
                            holder.videoRight.getLayoutParams().width = point.x;
                            holder.videoRight.getLayoutParams().height = point.y;
                        } else {
                            Point point = DataGenerator.measureImageSize(thumbImageFile);
                            holder.videoRight.getLayoutParams().width = point.x;
                            holder.videoRight.getLayoutParams().height = point.y;
                            json.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        }
                        // Writes the message JSON back on every bind that misses the cache. In the
                        // measuring branch this stores the added image_width and image_height, so
                        // later binds can size from the JSON instead of measuring the file.
                        mDBManager.updateMessageById(msg.getId(), json.toString());
                        int width = holder.videoRight.getLayoutParams().width;
                        int height = holder.videoRight.getLayoutParams().height;
                        int color = 0;
                        // color is 1 only when the forward type is 0. It is passed to the decode
                        // task and is also part of the rounded-bitmap key, so both must agree.
                        if (getForwardType(msg) == 0) {
                            color = 1;
                        }
                        holder.videoRightMask.getLayoutParams().width = width;
                        holder.videoRightMask.getLayoutParams().height = height;
                        // Decoding runs off the UI thread on the shared executor. The arguments
                        // are path, width, height, color and the flag 1, all as strings.
                        imageCache.newTask(context, holder.videoRight).executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getInstance(), thumbImageFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(color), String.valueOf(1));
                    } else {
                        holder.videoRight.getLayoutParams().width = cachedBitmap.getWidth();
                        holder.videoRight.getLayoutParams().height = cachedBitmap.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;

                        int width = holder.videoRight.getLayoutParams().width;
                        int height = holder.videoRight.getLayoutParams().height;
                        int color = 0;
                        if (getForwardType(msg) == 0) {
                            color = 1;
                        }
                        key += "_" + color + "_1";
                        Bitmap bitmap = imageCache.getBitmapFromCache(key);
                        if (bitmap == null) {
                            // On a miss for the rounded key, the rounded bitmap is built here on
                            // the calling thread from the cached one. The radius is 8 dp, so a
                            // density of 3.0 gives 24 px.
                            bitmap = Tools.getRoundedCornerBitmap(cachedBitmap, (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8.0f), color == 1, true);
                        }
                        holder.videoRight.setImageBitmap(bitmap);
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (first_loaded) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                }

                String thumb_key = json.get("thumb_key").getAsString();
                String preview_key = thumb_key;
                // preview_image_url is used only when thumb_key is empty and the field is present.
                // Otherwise preview_key stays equal to thumb_key.
                if (thumb_key.length() == 0 && json.has("preview_image_url")) {
                    preview_key = json.get("preview_image_url").getAsString();
                }
                if (expired == 1) {
                    // Fixed 146 dp square placeholder for expired videos. At a density of 2.0 this
                    // is 292 px per side.
                    holder.videoRight.getLayoutParams().width = (int) (146.0f * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146.0f * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                } else {
                    // Keys already in downloadFile are not requested again. This means an empty
                    // thumb_key goes through getPreviewImage, and a non-empty one through
                    // VideoDownloader.
                    if (!downloadFile.contains(preview_key)) {

                        if (thumb_key.length() == 0) {

                            getPreviewImage(holder, preview_key);

                        } else {
                            VideoDownloader videoDownloader = new VideoDownloader(context);
                            videoDownloader.downloadVideoThumb(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or file failure above falls back to the same 146 dp expired placeholder,
            // so the row never keeps stale sizing.
            holder.videoRight.getLayoutParams().width = (int) (146.0f * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int) (146.0f * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // The status codes here differ from the voice case. 0 to 3 count as pending, 404 fails at
        // once regardless of age, and 4 to 6 count as delivered.
        switch (msg.getStatus()) {
            case 0:
            case 1:
            case 2:
            case 3:

                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes: show as failed
                if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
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
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            case 4:
            case 5:
            case 6:

                int read_count = getMessageReadCount(msg);

                if (read_count == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else
                {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);

                    if (msg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        String szCount = " " + read_count;
                        if (read_count > 99) {
                            szCount = " 99+";
                        }
                        holder.textRead.setText(szCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

}
