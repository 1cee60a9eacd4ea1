package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.DateUtils;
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
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds group chat message rows. Each handler configures the shared holder views for one message
 * type and side, depending on transfer state, expiry and delivery status.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {

    /**
     * Computed once when the class loads, so the 30-day cutoff stays fixed for the life of the
     * process instead of moving forward with the clock.
     */
    private static long expiredTime = (SyncTimeUtil.getTime() - DateUtils.DAY_IN_MILLIS * 30);

    private SecureCommDBManager mDBManager;
    private BaseActivity context;
    private ImageCache imageCache;

    private boolean fNeedRefresh = false;
    private Handler mHandler;

    /**
     * Thumbnail keys whose download has already been started by this adapter.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();

    private HashMap<Long, Integer> messageReadCount = new HashMap<>();

    private void handleMsgTypeVideo(GroupChatMessageHolder holder, GroupChatMessage messageObj, boolean fReset) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, messageObj, holder.videoFrameLeft);
        handleLeftForwardedMsgUI(holder, messageObj, holder.videoFrameLeft);

        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        holder.videoProgressLeft.setVisibility(View.GONE);
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            // Lenient mode lets Gson accept message bodies that are not strict JSON.
            reader.setLenient(true);
            JsonParser parser = new JsonParser();
            JsonObject objMsg = parser.parse(reader).getAsJsonObject();

            if (objMsg.get("video_size") != null
                    && objMsg.get("video_size").getAsLong() > 0) {
                Double size = objMsg.get("video_size").getAsDouble();
                String unit = "Byte";
                // Uses a strict greater-than, so exactly 1024 bytes shows as "1024.00Byte". MB is
                // the largest unit. For example, 3,500,000 bytes becomes 3417.97 KB and then
                // "3.34MB".
                if (size > 1024) {
                    size = (double) (size / 1024);
                    unit = "KB";
                }
                if (size > 1024) {
                    size = (double) (size / 1024);
                    unit = "MB";
                }
                holder.textVideoSizeLeft.setVisibility(View.VISIBLE);
                holder.textVideoSizeLeft.setText(String.format("%.2f", size) + unit);
            } else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }

            if (objMsg.get("video_duration") != null
                    && objMsg.get("video_duration").getAsLong() > 0) {
                long duration = objMsg.get("video_duration").getAsLong();
                // The duration is in milliseconds, and minutes do not wrap into hours. 125000
                // gives "02:05", and 3,725,000 gives "62:05".
                long second = (int) (duration / 1000) % 60;
                long minute = (int) (duration / (60 * 1000));
                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minute) + ":" + String.format("%02d", second));
            } else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int image_width = 0, image_height = 0;
            if (objMsg.get("image_width") != null) {
                image_width = objMsg.get("image_width").getAsInt();
            }

            if (objMsg.get("image_height") != null) {
                image_height = objMsg.get("image_height").getAsInt();
            }
            // If height is 0 the ratio is not finite, but it is used only when both dimensions are
            // positive. For example, 1280x720 gives about 1.78.
            float width_heigh_ratio = 1.0f * image_width / (image_height * 1.0f);

            String videoPath = "";
            if (objMsg.get("video_path") != null) {
                videoPath = objMsg.get("video_path").getAsString();
            }
            File videoFile = new File(videoPath);

            int expired = 0;
            if (objMsg.get("expired") != null) {
                expired = objMsg.get("expired").getAsInt();
            }

            // The share button is only ever made visible here, never hidden. It shows for messages
            // newer than the cutoff that are not read-to-delete.
            if (messageObj.getTrTime() > expiredTime && !messageObj.isReadToDeleteMsg()) {
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            if (videoFile.exists()) {
                holder.videoStatusLeft.setVisibility(View.VISIBLE);
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                holder.videoProgressLeft.setVisibility(View.GONE);

                // An existing file that is still uploading shows upload progress instead of the
                // play icon.
                if (DataManager.getInstance().getUploadVideoGroupMessage().containsKey(messageObj.getId())) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getUploadVideoGroupMessage().get(holder.message.getId()));
                }

            } else {
                holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                // If no download is running, the download icon shows unless the video is marked
                // expired. If a download is running, its progress replaces the icon.
                if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(messageObj.getId())) {
                    if (expired == 1) {
                        holder.videoStatusLeft.setVisibility(View.GONE);
                    } else {
                        holder.videoStatusLeft.setVisibility(View.VISIBLE);
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                } else {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                    holder.videoProgressLeft.setVisibility(View.VISIBLE);
                    holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId()));
                }
            }

            // thumb_path is required. If it is missing, get returns null, the call throws, and the
            // catch block shows the expired placeholder.
            File thumbFile = new File(objMsg.get("thumb_path").getAsString());
            if (thumbFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);

                // The thumbnail is cleared and reloaded only when fReset is set. Without it the
                // current image stays, but the expired overlay below is still applied.
                if (fReset) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);
                    String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                    Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    // On a cache miss the view is sized from the stored dimensions, or from
                    // measuring the file when they are absent. The thumbnail then loads
                    // asynchronously at that size.
                    if (bitmap == null) {
                        if (image_width > 0 && image_height > 0) {
                            Point wantedSize = DataGenerator.getImageWidthHeightByAspectRatio(width_heigh_ratio, 0.80689657f);
                            holder.videoLeft.getLayoutParams().width = wantedSize.x;
                            holder.videoLeft.getLayoutParams().height = wantedSize.y;
                        } else {
                            Point imgSize = DataGenerator.measureImageSize(thumbFile);
                            holder.videoLeft.getLayoutParams().width = imgSize.x;
                            holder.videoLeft.getLayoutParams().height = imgSize.y;
                            objMsg.addProperty("image_width", holder.videoLeft.getLayoutParams().width);
                            objMsg.addProperty("image_height", holder.videoLeft.getLayoutParams().height);
                        }
                        // Writes the message JSON back on every uncached bind. In the measured
                        // branch this saves the new image_width and image_height, so later binds
                        // take the aspect-ratio branch. In the ratio branch the JSON is saved
                        // unchanged.
                        this.mDBManager.updateMessageById(messageObj.getId(), objMsg.toString());
                        int image_width_build = holder.videoLeft.getLayoutParams().width;
                        int image_height_build = holder.videoLeft.getLayoutParams().height;
                        boolean isRight = getForwardType(messageObj) == 0;
                        holder.videoLeftMask.getLayoutParams().width = image_width_build;
                        holder.videoLeftMask.getLayoutParams().height = image_height_build;
                        imageCache.newTask(context, holder.videoLeft).execute(thumbFile.getAbsolutePath(),
                                String.valueOf(image_width_build),
                                String.valueOf(image_height_build),
                                String.valueOf(isRight ? 1 : 0),
                                String.valueOf(1));

                    } else {
                        // On a cache hit the view takes the cached bitmap's pixel size, and the
                        // ratio calculation and the database write are skipped.
                        holder.videoLeft.getLayoutParams().width = bitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = bitmap.getHeight();
                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                        int image_width_build = holder.videoLeft.getLayoutParams().width;
                        int image_height_build = holder.videoLeft.getLayoutParams().height;
                        boolean isRight = getForwardType(messageObj) == 0;
                        // The suffix follows the last two arguments passed to newTask above: the
                        // side flag, then the literal 1.
                        String build_key = key + "_" + (isRight ? 1 : 0) + "_" + 1;
                        Bitmap buildBitmap = imageCache.getBitmapFromCache(build_key);
                        // If no rounded version is cached, it is built here on the calling thread
                        // and is not added to the cache. The radius is 8dp, so a density of 2.75
                        // gives 22 px.
                        if (buildBitmap == null) {
                            buildBitmap = Tools.getRoundedCornerBitmap(bitmap, (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), isRight, true);
                        }
                        holder.videoLeft.setImageBitmap(buildBitmap);
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);

                }


            } else {
                if (fReset) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }
                // thumb_key is also required on this path. The preview URL is used only when
                // thumb_key is empty and preview_image_url is present.
                String thumbKey = objMsg.get("thumb_key").getAsString();
                if (thumbKey.length() == 0 && objMsg.has("preview_image_url"))
                    thumbKey = objMsg.get("preview_image_url").getAsString();
                if (expired == 1) {
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else {
                    // Each thumbnail key is fetched at most once per adapter instance, because
                    // this method never removes entries. Rebinding the same row does not start a
                    // second download.
                    if (!downloadFile.contains(thumbKey)) {
                        downloadFile.add(thumbKey);
                        // Tests the original thumb_key, not thumbKey, because thumbKey may already
                        // hold the preview URL. An empty thumb_key goes to the preview fetch and
                        // any other value goes to the video thumbnail download.
                        if (objMsg.get("thumb_key").getAsString().length() == 0) {
                            getPreviewImage(holder, thumbKey);
                        } else {
                            new VideoDownloader(context).downloadVideoThumb(messageObj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error or missing required field ends here. The bubble falls back to a
            // 146dp square expired placeholder, which is 438 px at a density of 3.0.
            holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }

    private void handleMsgTypeGifOwn(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, messageObj, holder.gifFrameRight);

        holder.gifFrameRight.setPadding(0, 0, 0, 0);
        getMediaByGiphyId(messageObj, holder.gifRight);

        // Values 3 and 4 skip the status switch entirely, so these messages never show a read
        // count.
        if (messageObj.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (messageObj.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // In this handler, status 0 is pending, statuses 1 to 3 show read state, and any other
            // value only clears the text.
            switch (messageObj.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A pending message older than 15 minutes shows as failed. A newer one shows
                    // the sending icon and schedules a rebind.
                    if (SyncTimeUtil.getTime() - messageObj.getTrTime() > DateUtils.MINUTE_IN_MILLIS * 15) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one delayed refresh is pending at a time, however many unsent rows
                        // bind. The later rebind checks the 15-minute age again, so a message sent
                        // 14m55s ago turns into the failure icon on the refresh at about 15m05s.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, DateUtils.SECOND_IN_MILLIS * 10);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    int readCount = getMessageReadCount(messageObj);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped at " 99+", and both forms keep the
                            // leading space.
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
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

    private void handleMsgTypeGif(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, messageObj, holder.gifFrameLeft);

        holder.gifFrameLeft.setPadding(0, 0, 0, 0);
        getMediaByGiphyId(messageObj, holder.gifLeft);
    }

    private void handleMsgTypeFileOwn(GroupChatMessageHolder holder, GroupChatMessage messageObj) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);

        handleRightForwardedMsgUI(holder, messageObj, holder.fileFrameRight);
        holder.fileFrameRight.setPadding(0, 0, 0, 0);
        // Upload progress takes precedence over download progress. The share button is considered
        // only when neither transfer is running.
        if (DataManager.getInstance().getUploadingFileGroupMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileGroupMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(DataManager.getInstance().getUploadingFileGroupMessage().get(holder.message.getId()) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);
        } else if (DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(messageObj.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if (DataManager.getInstance().getDownloadingGroupFileMessage() != null) {
                holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()));
                holder.textFileProgressRight.setText(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()) + " % ");
            }
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.INVISIBLE);
            holder.fileMaskRight.setBackground(null);
            if (messageObj.getTrTime() > expiredTime && !messageObj.isReadToDeleteMsg()) {
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
            }
        }

        // Unlike the video handler, this parse is not inside a try block. A body that is not a
        // JSON object throws to the caller.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject objMsg = parser.parse(reader).getAsJsonObject();
        String file_name = this.getFileName(objMsg);
        holder.textFileNameRight.setText(file_name);
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(file_name));
        double file_size = getFileSizeFromMsg(objMsg);
        // A size of zero or less hides the label but keeps its layout space.
        if (file_size > 0) {
            setFileSize(holder.textFileSizeRight, file_size);
        } else {
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);
        }

        if (messageObj.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (messageObj.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // The file handler maps status differently from the GIF handler. Here 0 and 1 are
            // pending, 2 to 4 show read state, and 404 shows failure. Any other value shows the
            // read icon with no count, or the read-to-delete countdown.
            switch (messageObj.getStatus()) {
                case 0:
                case 1:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                case 3:
                case 4:
                    int readCount = getMessageReadCount(messageObj);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (messageObj.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                case 404:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);

                    break;
                default:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (messageObj.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(messageObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }

                    break;
            }

        }
    }
}
