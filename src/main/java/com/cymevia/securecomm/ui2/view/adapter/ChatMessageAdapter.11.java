package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessageAdapter extends BaseMessageAdapter {
    // Messages older than 30 days cannot be shared any more
    private static long expiredTime = SyncTimeUtil.getTime() - 2592000000L;
    /**
     * Set while a delayed re-sort and refresh is posted, and cleared when it runs.
     */
    private boolean fNeedRefresh = false;
    /**
     * Holds preview paths already requested. It is synchronized because it can be reached from
     * more than one thread.
     */
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<>());
    private String account;
    private ImageCache imageCache;
    private SecureCommDBManager mDBManager;
    private BaseActivity context;
    private Handler mHandler;

    private ArrayList<ChatMessage> chatList;
    /**
     * Binds an incoming video row from the message JSON. It covers size, duration, local file or
     * download state, and thumbnail from cache, file or download. Any exception leaves the expired
     * placeholder.
     */
    private void handleMsgTypeVideo(ChatMessageHolder holder, ChatMessage message,
                                                  MsgContentBean messageBean, boolean resetImages) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameLeft);
        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.videoFrameLeft);
        holder.videoProgressLeft.setVisibility(View.GONE);
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement json = new JsonParser().parse(reader);
            JsonObject jsonObject = json.getAsJsonObject();
            // getAsLong throws on a non-numeric value. That is caught below. The size is read as a
            // double and passed on only when positive.
            if (jsonObject.get("video_size") != null && jsonObject.get("video_size").getAsLong() > 0) {
                double size = jsonObject.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeLeft, size);
            } else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }
            if (jsonObject.get("video_duration") != null && jsonObject.get("video_duration").getAsLong() > 0) {
                long videoDuration = jsonObject.get("video_duration").getAsLong();
                // Minutes are not wrapped at 60. For example, 125,000 ms shows "02:05", and
                // 3,725,000 ms shows "62:05".
                long seconds = (int) (videoDuration / 1000) % 60;
                long minutes = (int) ((videoDuration / (1000 * 60)));

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int videoWidth = jsonObject.get("image_width") != null ? jsonObject.get("image_width").getAsInt() : 0;
            int videoHeight = jsonObject.get("image_height") != null ? jsonObject.get("image_height").getAsInt() : 0;
            // With a zero height this yields Infinity or NaN. It is only used when both dimensions
            // are positive.
            float videoAspectRatio = videoWidth * 1.0f / (videoHeight * 1.0f);
            String videoPath = jsonObject.get("video_path") != null ? jsonObject.get("video_path").getAsString() : "";
            File videoFile = new File(videoPath);
            int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
            // The share icon is only turned on for messages newer than the cutoff that are not
            // read-to-delete. This code never hides it.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }
            if (videoFile.exists()) {
                holder.videoStatusLeft.setVisibility(View.VISIBLE);
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                holder.videoProgressLeft.setVisibility(View.GONE);
            } else {
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                // While an id is in the downloading map, its value is drawn as progress in place
                // of the status icon.
                if (!DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId())) {
                    // With expired set to 1 and no local file, no download icon is offered.
                    if (expired == 1) {
                        holder.videoStatusLeft.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusLeft.setVisibility(View.VISIBLE);
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    // The progress value comes from the map entry for this message id.
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
                }
            }

            // thumb_path is required. Its absence throws and falls to the placeholder in the
            // catch.
            File imageThumbFile = new File(jsonObject.get("thumb_path").getAsString());
            if (imageThumbFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);
                // Clearing first keeps a recycled view from showing another message's thumbnail
                // while the new one loads.
                if (resetImages) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }
                holder.videoLeft.setTag(holder.videoLeftMask);
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imageThumbFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = this.imageCache.getBitmapFromCache(cacheKey);
                if (bitmap == null) {
                    // Known dimensions give the size from the aspect ratio. Otherwise the
                    // thumbnail file itself is measured.
                    if (videoWidth > 0 && videoHeight > 0) {
                        Point p = DataGenerator.getImageWidthHeightByAspectRatio(videoAspectRatio, 0.80689657F);
                        holder.videoLeft.getLayoutParams().width = p.x;
                        holder.videoLeft.getLayoutParams().height = p.y;
                    } else {
                        Point result = DataGenerator.measureImageSize(imageThumbFile);
                        holder.videoLeft.getLayoutParams().width = result.x;
                        holder.videoLeft.getLayoutParams().height = result.y;
                        // The measured size is written back into the message JSON so later binds
                        // can take the aspect-ratio branch without measuring the file again.
                        jsonObject.addProperty("image_width", holder.videoLeft.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.videoLeft.getLayoutParams().height);
                    }
                    // On every cache miss the message JSON is stored again, even when nothing in
                    // it changed.
                    mDBManager.updateMessageById(message.getId(), jsonObject.toString());

                    int width = holder.videoLeft.getLayoutParams().width;
                    int height = holder.videoLeft.getLayoutParams().height;
                    int isOwnMsg = getForwardType(message) == 0 ? 1 : 0;

                    // The mask is sized to match the thumbnail exactly so it covers the same area.
                    holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                    holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    imageCache.newTask(context, holder.videoLeft).executeOnExecutor(Executors.getInstance(),
                            new String[]{imageThumbFile.getAbsolutePath(),
                                    String.valueOf(width),
                                    String.valueOf(height),
                                    String.valueOf(isOwnMsg),
                                    String.valueOf(1)
                            });
                } else {
                    // On a cache hit the view takes the cached bitmap's own pixel size.
                    holder.videoLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.videoLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                    holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    int isOwnMsg;
                    if (getForwardType(message) == 0) {
                        isOwnMsg = 1;
                    } else {
                        isOwnMsg = 0;
                    }
                    // For example, the key is the base64 path followed by "_1_1" for own messages
                    // and "_0_1" otherwise. The parts mirror the isOwnMsg value and the trailing
                    // "1" passed to the load task.
                    String maskKey = cacheKey + "_" + isOwnMsg + "_" + "1";
                    Bitmap bitmapAvatar = this.imageCache.getBitmapFromCache(maskKey);
                    // A rounded bitmap built here is not put into the cache by this code, so it is
                    // rebuilt on each bind until the key is present.
                    if (bitmapAvatar == null) {
                        // The corner radius is 8 dp in pixels. For example, density 3.0 gives 24
                        // px.
                        int cornerRadius = (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8);
                        bitmapAvatar = Tools.getRoundedCornerBitmap(bitmap, cornerRadius, isOwnMsg == 1, true);
                    }
                    holder.videoLeft.setImageBitmap(bitmapAvatar);
                }

                // An expired video with a thumbnail still shows the thumbnail, with the expired
                // overlay on top.
                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (resetImages) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeftMask.setImageResource(android.R.color.transparent);
                }
                String imageThumbKey = jsonObject.get("thumb_key").getAsString();
                String previewImagePath = imageThumbKey;
                // The preview URL is used only when thumb_key is empty.
                if (previewImagePath.length() == 0 && jsonObject.has("preview_image_url")) {
                    previewImagePath = jsonObject.get("preview_image_url").getAsString();
                }

                if (expired == 1) {
                    // The placeholder is 146 dp square. For example, density 2.0 gives 292 px.
                    holder.videoLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
                    holder.videoLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else {
                    // The path is recorded before the request, so rebinding the same row, or
                    // another row with the same path, does not start a second download for this
                    // adapter.
                    if (!downloadFile.contains(previewImagePath)) {
                        downloadFile.add(previewImagePath);
                        // An empty thumb_key means only a preview URL is available. That goes
                        // through getPreviewImage instead of the download service.
                        if (imageThumbKey.length() == 0) {
                            getPreviewImage(holder, previewImagePath);
                        } else {
                            DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                    account, 2, message, imageThumbKey, new DownloadService.DownloadServiceListener() {
                                        @Override
                                        public void onDownloaded(long id) {
                                            // Rebinding after the download lets the thumbnail file
                                            // exist on the next pass, so the cached or load-task
                                            // branch runs.
                                            AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300);
                                        }

                                        @Override
                                        public void onDownloadFailed(long id, String error) {
                                        }
                                    });
                        }
                    }
                }
            }
        } catch (Exception e) {
            holder.videoLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.videoLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);

            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }

    }

    /**
     * Binds an outgoing GIF row and its delivery indicator, with the padding removed.
     */
    private void handleMsgTypeGifOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);
        getMediaByGiphyId(message, true);
        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        // fromDevice 3 shows the schedule icon and 4 the broadcast icon. Both take precedence over
        // the status switch below.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {

            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A message still in status 0 after 15 min (900,000 ms) is shown as failed
                    // instead of sending.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one delayed refresh is pending at a time across all rows. After 10
                        // s the list is re-sorted and rebound, so pending rows are checked again.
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
                case 1:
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
                case 3:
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
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * Binds an incoming GIF row. The media is fetched by its id with false for the own flag.
     */
    private void handleMsgTypeGif(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);
        getMediaByGiphyId(message, false);
    }
    /**
     * Binds an outgoing file row: transfer progress or expired state, name, icon, size and
     * delivery indicator.
     */
    private void handleMsgTypeFileOwn(ChatMessageHolder holder, ChatMessage message,
                                                    MsgContentBean messageBean) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);
        // Unlike the video handler, a parse error or non-object JSON is not caught here and
        // propagates out of the bind.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonElement json = new JsonParser().parse(reader);
        JsonObject jsonObject = json.getAsJsonObject();
        int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
        // Upload progress is checked first. If a message id is in both maps, the upload percentage
        // is the one shown.
        if (DataManager.getInstance().getUploadingFileMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()));
            // The stored value is a percentage. For example, 42 shows "42 % ".
            holder.textFileProgressRight.setText(DataManager.getInstance().getUploadingFileMessage().get(holder.message.getId()) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingFileMessage() != null) {
                holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
                holder.textFileProgressRight.setText(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()) + " % ");
                holder.fileProgressRight.setVisibility(View.VISIBLE);
            }
        } else if (expired == 1) {
            holder.fileProgressRight.setVisibility(View.INVISIBLE);
            holder.textFileProgressRight.setText("Expired");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.GONE);
            holder.fileMaskRight.setBackground(null);
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }
        String fileName = jsonObject.get("file_name") != null ? jsonObject.get("file_name").getAsString() : "";
        holder.textFileNameRight.setText(fileName);

        int fileIconResource = Tools.getFileIconResource(fileName);
        holder.fileImageRight.setImageResource(fileIconResource);
        // The size label is hidden unless file_size is present and above zero.
        if (jsonObject.get("file_size") != null && jsonObject.get("file_size").getAsLong() > 0) {
            double size = jsonObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, size);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // The status numbers here differ from the GIF handler: 2 and 4 play the roles that 1
            // and 3 play there, and 404 shows failure. Keep the two switches separate.
            switch (message.getStatus()) {
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                // Statuses 0 and 1 only make imgProgress visible and keep whatever drawable it
                // already holds.
                case 0:
                case 1:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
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

    /**
     * Binds an incoming file row: download progress or expired state, name, icon and size.
     */
    private void handleMsgTypeFile(ChatMessageHolder holder, ChatMessage message,
                                                 MsgContentBean messageBean) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonElement json = new JsonParser().parse(reader);
        JsonObject jsonObject = json.getAsJsonObject();
        int expired = jsonObject.get("expired") != null ? jsonObject.get("expired").getAsInt() : 0;
        if (DataManager.getInstance().getDownloadingFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingFileMessage() != null) {
                holder.fileProgressLeft.setVisibility(View.VISIBLE);
                holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()));
                holder.textFileProgressLeft.setText(DataManager.getInstance().getDownloadingFileMessage().get(holder.message.getId()) + " % ");
            }
        } else if (expired == 1) {
            holder.fileProgressLeft.setVisibility(View.INVISIBLE);
            holder.textFileProgressLeft.setText("Expired");
        } else {
            holder.fileDownloadingFrameLeft.setVisibility(View.GONE);
            holder.fileMaskLeft.setBackground(null);
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }
        }

        // file_name is required for incoming files. If it is absent, get returns null and the call
        // throws, whereas the own-file handler falls back to an empty name.
        String fileName = jsonObject.get("file_name").getAsString();
        holder.textFileNameLeft.setText(fileName);

        int fileIconResource = Tools.getFileIconResource(fileName);
        holder.fileImageLeft.setImageResource(fileIconResource);

        if (jsonObject.get("file_size") != null && jsonObject.get("file_size").getAsLong() > 0) {
            double size = jsonObject.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, size);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }
}
