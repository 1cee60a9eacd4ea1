package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private ArrayList<ChatMessage> chatList;
    private SimpleDateFormat timeFormat;
    private ChatMessage playingMessage;
    private MediaPlayer mediaPlayer;
    /**
     * Fixed once, when the class loads, at 30 days before that moment: 30 * 24 * 3600 * 1000L =
     * 2,592,000,000 ms. The L makes the final multiply use long arithmetic, so the product does
     * not overflow an int.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 3600 * 1000L;
    private boolean fNeedRefresh = false;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private ImageCache imageCache;
    private String account;
    private Handler mHandler;
    private SecureCommDBManager mDBManager;

    private void handleMsgTypeImage(final ChatMessageHolder holder, ChatMessage message, boolean changed) {
        int msgWidth = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            File file = new File(jsonObject.get("thumb_path").getAsString());
            String msg = jsonObject.get("msg") != null ? jsonObject.get("msg").getAsString() : "";
            if (!msg.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(msg);
                Rect bound = new Rect();
                CharSequence s = holder.imageMsgLeft.getText();
                holder.imageMsgLeft.getPaint().getTextBounds(s.toString(), 0, s.length(), bound);

                msgWidth = bound.width();
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                msgWidth = 0;
            }

            int imageWidth = 0;
            int imageHeight = 0;

            if (jsonObject.get("image_width") != null) {
                imageWidth = jsonObject.get("image_width").getAsInt();
            }

            if (jsonObject.get("image_height") != null) {
                imageHeight = jsonObject.get("image_height").getAsInt();
            }

            // Width over height, for example 1080 / 1920 = 0.5625. If a dimension is 0 the result
            // is Infinity or NaN, but it is only used when both are above 0.
            float aspectRatio = (imageWidth * 1.0f) / (imageHeight * 1.0f);

            // Shows the share icon only for messages newer than expiredTime that are not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            int expired = 0;

            if (jsonObject.get("expired") != null) {
                expired = jsonObject.get("expired").getAsInt();
            }

            if (file.exists()) {// show preview image
                holder.expiredLeftContainer.setVisibility(View.GONE);
                holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                if (changed) {
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                }

                holder.imgLeft.setTag(holder.imgLeftMask);

                // The cache key is the Base64 of the absolute path bytes, so each file has one
                // cache entry.
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(cacheKey);

                // With no cached bitmap, the view is sized from the JSON dimensions. Without those
                // it uses wrap-content width and a height of 290 dp.
                if (bitmap == null) {
                    if (imageWidth > 0 && imageHeight > 0) {
                        Point imageSize = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = imageSize.x;
                        holder.imgLeft.getLayoutParams().height = imageSize.y;
                    } else {
                        holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    // A cached bitmap sizes the image and its mask to the bitmap's pixel size, so
                    // they line up.
                    holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.imgLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                }

                // These sizes are the ones sent to the image task, so any layout change above must
                // come before this point.
                int imageEditWidth = holder.imgLeft.getLayoutParams().width;
                int imageEditHeight = holder.imgLeft.getLayoutParams().height;

                boolean isWidthImage = handleImageAndTextWidth(false, holder, message, msgWidth, imageEditWidth);

                // True only when handleImageAndTextWidth returns false and the forward type is 0.
                boolean isForwarded = !isWidthImage && getForwardType(message) == 0;
                boolean isMsgEmpty = msg.isEmpty();
                // flags are passed to the task as "1" / "0"
                imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageEditWidth), String.valueOf(imageEditHeight), String.valueOf(isForwarded ? 1 : 0), String.valueOf(isMsgEmpty ? 1 : 0));

                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                // A missing file shows a 146 dp square placeholder, for example 438 px at density
                // 3.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    handleImageAndTextWidth(false, holder, message, msgWidth, holder.imgLeft.getLayoutParams().width);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }

                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                // An empty thumb_key means the preview URL is used as the download key and fetched
                // through getPreviewImage.
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                String key;
                if (thumb_key.length() == 0) {
                    key = jsonObject.get("preview_image_url").getAsString();
                } else {
                    key = thumb_key;
                }

                // downloadFile holds the keys of requests in flight. A key is added before the
                // request starts, so rebinding the same row while it downloads does not start a
                // second download. Downloads start only for unexpired images (expired == 0).
                if (expired == 0 && !downloadFile.contains(key)) {
                    downloadFile.add(key);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, key);
                    } else {
                        ChatMessage message2 = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            // The retry count lives in this listener. Retries pass this same
                            // listener back in, so the count carries across attempts. Failures at
                            // retry 0, 1 and 2 request again, so there are at most four attempts.
                            // A FileNotFoundException stops retrying at once.
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    // Reparses message2 rather than the outer jsonObject, so the
                                    // stored message text is the base that thumb_path is added to.
                                    JsonReader reader = new JsonReader(new StringReader(message2.getMsg()));
                                    reader.setLenient(true);
                                    com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                    if (jsonObject.has("zip_password")) {
                                        // A zipped thumbnail is extracted into "<downloaded
                                        // path>_folder". thumb_path then becomes the first name
                                        // that File.list returns for that folder.
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject.get("zip_password").getAsString());

                                        File file = new File(result + "_folder");

                                        jsonObject.addProperty("thumb_path", new File(file, file.list()[0]).getAbsolutePath());

                                        File fileNeedDel = new File(result.toString());
                                        // deleteOnExit removes the downloaded archive only when
                                        // the process exits, not now.
                                        fileNeedDel.deleteOnExit();
                                    } else {
                                        jsonObject.addProperty("thumb_path", result.toString());
                                    }
                                    // The updated JSON is saved to the database, then to the
                                    // in-memory message, then the list is redrawn. On rebind,
                                    // thumb_path points at an existing file and the preview branch
                                    // is taken.
                                    mDBManager.updateMessageById(message2.getId(), jsonObject.toString());
                                    message2.setMsg(jsonObject.toString());
                                    notifyDataSetChanged();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    // This runs whether or not parsing or extraction throws, so
                                    // the key is always released for a later retry. The key
                                    // removed is thumb_key, the same key added in this branch.
                                    downloadFile.remove(thumb_key);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception error) {
                                if (retry >= 3 || error instanceof FileNotFoundException) {
                                    downloadFile.remove(thumb_key);
                                } else {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            // Unlike the flag at the task call, this one is true for any forward type other than
            // 0.
            boolean isForwarded = getForwardType(message) != 0;

            showContentFrameByType(holder, holder.imageFrameLeft);
            // The last argument is 0 for forwarded messages and 1 otherwise.
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, isForwarded ? 0 : 1);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, msg.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
            holder.textVideoDurationLeft.setVisibility(View.GONE);
            holder.textVideoSizeLeft.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any missing field or parse failure ends here and shows the 146 dp placeholder with
            // the expired icon.
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
            handleImageAndTextWidth(false, holder, message, msgWidth, holder.imgLeft.getLayoutParams().width);
        }
    }

    private void handleMsgTypeFullScreenImage(final ChatMessageHolder holder, Date date) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int padding = (int) (10 * metrics.density);
        // The image height is the screen width minus 10 dp, for example 1080 - 30 = 1050 px at
        // density 3.
        holder.fullScreenImage.getLayoutParams().height = screenWidth - padding;

        holder.fullScreenReadTimeText.setText(timeFormat.format(date));

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            File file = new File(jsonObject.get("thumb_path").getAsString());
            if (file.exists()) {
                Tools.displayImageFromFilePathWithCache(context, holder.fullScreenImage, file.getAbsolutePath());
            } else {
                String thumb_key = jsonObject.get("thumb_key").getAsString();
                String key;
                if (thumb_key.length() == 0) {
                    key = jsonObject.get("preview_image_url").getAsString();
                } else {
                    key = thumb_key;
                }

                // Unlike the inline image, this download does not check the expired flag.
                if (!downloadFile.contains(key)) {
                    downloadFile.add(key);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, key);
                    } else {
                        ChatMessage message2 = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(message2.getMsg()));
                                    reader.setLenient(true);
                                    com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                    if (jsonObject.has("zip_password")) {
                                        ZipUtil.extractAll((String) result, result + "_folder", jsonObject.get("zip_password").getAsString());

                                        File file = new File(result + "_folder");

                                        jsonObject.addProperty("thumb_path", new File(file, file.list()[0]).getAbsolutePath());

                                        File fileNeedDel = new File(result.toString());
                                        fileNeedDel.deleteOnExit();
                                    } else {
                                        jsonObject.addProperty("thumb_path", result.toString());
                                    }

                                    mDBManager.updateMessageById(message2.getId(), jsonObject.toString());

                                    message2.setMsg(jsonObject.toString());
                                    notifyDataSetChanged();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    downloadFile.remove(thumb_key);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception error) {
                                if (retry >= 3 || error instanceof FileNotFoundException) {
                                    downloadFile.remove(thumb_key);
                                } else {
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void handleMsgTypeVoiceOwn(final ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageRight);
        enableDialogRightFrame(holder, holder.audioMessageRight);
        handleRightForwardedMsgUI(holder, message, holder.audioMessageRight);

        holder.textDurationRight.setClickable(false);
        holder.textDurationRight.setFocusable(false);

        // Messages are matched by id, because rows are reused and the message object may differ.
        if (playingMessage != null && message.getId() == playingMessage.getId()) {
            holder.imgRightAudioStatus.setImageResource(R.drawable.voice_play);
            ((AnimationDrawable) holder.imgRightAudioStatus.getDrawable()).start();
            holder.audioProgressRight.setMax(mediaPlayer.getDuration());
            // Updates progress every 100 ms. The check inside stops the loop once the holder shows
            // another message or playback stops.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressRight.setProgress(mediaPlayer.getCurrentPosition());
                            // Shows the remaining time, for example 30000 - 12000 = 18000 ms.
                            holder.textDurationRight.setText(Tools.getCountDownString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            holder.audioProgressRight.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                reader.setLenient(true);
                com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                // A missing or non-numeric voice_duration falls to the catch and shows 0.
                Long duration = jsonObject.get("voice_duration").getAsLong();
                holder.textDurationRight.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                holder.textDurationRight.setText(Tools.getCountDownString(0L));
            }
            // Stops a running animation before its drawable is replaced. The check avoids a
            // ClassCastException when the icon is static.
            if (holder.imgRightAudioStatus.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) holder.imgRightAudioStatus.getDrawable()).stop();
            holder.imgRightAudioStatus.setImageResource(Tools.getResourceId(context, R.attr.drawable_src_voice_message));
        }

        holder.textRead.setVisibility(View.VISIBLE);

        switch (message.getStatus()) {
            case 0:
            // Statuses 0 and 1 show the progress icon and hide the read label.
            case 1: {
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // still unsent after 15 minutes is shown as failed
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh allows only one pending refresh for the whole adapter. Ten
                    // seconds later the list is re-sorted and redrawn, so the 15-minute check runs
                    // again.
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
            }
            case 2: {
                holder.imgProgress.setVisibility(View.GONE);

                // A read-to-delete message shows its remaining countdown, computed against the
                // synced clock.
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case 3: {
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            }
            case 4: {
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
            }
            default: {
                holder.textRead.setText("");
                break;
            }
        }
    }

    private void handleMsgTypeVoice(final ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.audioMessageLeft);
        enableDialogLeftFrame(holder, holder.audioMessageLeft);
        handleLeftForwardedMsgUI(holder, message, holder.audioMessageLeft);

        // play_status 0 shows the unplayed marker. This method never hides it.
        if (holder.message.getPlay_status() == 0) {
            holder.unPlayedLeft.setVisibility(View.VISIBLE);
        }

        holder.textDurationLeft.setClickable(false);
        holder.textDurationLeft.setFocusable(false);

        // The id comparison is written in the opposite order from handleMsgTypeVoiceOwn but has
        // the same effect.
        if (playingMessage != null && playingMessage.getId() == message.getId()) {
            holder.imgLeftAudioStatus.setImageResource(R.drawable.voice_play);
            ((AnimationDrawable) holder.imgLeftAudioStatus.getDrawable()).start();
            holder.audioProgressLeft.setMax(mediaPlayer.getDuration());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playingMessage != null && holder.message.getId() == playingMessage.getId() && mediaPlayer.isPlaying()) {
                            holder.audioProgressLeft.setProgress(mediaPlayer.getCurrentPosition());
                            holder.textDurationLeft.setText(Tools.getCountDownString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                            mHandler.postDelayed(this, 100);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            holder.audioProgressLeft.setProgress(0);
            try {
                JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                reader.setLenient(true);
                com.google.gson.JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                Long duration = jsonObject.get("voice_duration").getAsLong();
                holder.textDurationLeft.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                holder.textDurationLeft.setText(Tools.getCountDownString(0L));
            }

            if (holder.imgLeftAudioStatus.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) holder.imgLeftAudioStatus.getDrawable()).stop();
            holder.imgLeftAudioStatus.setImageResource(Tools.getResourceId(context, R.attr.drawable_src_voice_message));
        }
    }
}
