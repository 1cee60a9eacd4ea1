package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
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
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private SecureCommDBManager mDBManager;
    private String account;
    private boolean fNeedRefresh = false;
    private Handler mHandler;
    private BaseActivity context;
    private ImageCache imageCache;

    private ArrayList<String> downloadFile = new ArrayList<>();

    /**
     * Binds an incoming video message from its JSON body. When showImage is false the view sizes
     * and overlays are still set, but no thumbnail bitmap is loaded.
     */
    private void handleMsgTypeVideo(BroadcastMessageHolder holder, BroadcastMessage message, boolean showImage) {
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.videoFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.videoFrameLeft);
        int padding = 0;
        holder.videoFrameLeft.setPadding(padding, padding, padding, padding);

        holder.videoProgressLeft.setVisibility(View.GONE);
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
            holder.videoStatusLeft.setVisibility(View.GONE);
            holder.videoProgressLeft.setVisibility(View.VISIBLE);
            try {
                // The map value is unboxed to int. A missing entry throws here, and the catch
                // keeps that from aborting the bind, so the bar stays visible with its previous
                // progress.
                int progress = DataManager.getInstance().getDownloadingGroupVideoMessage().get(holder.message.getId());
                holder.videoProgressLeft.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.videoStatusLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setVisibility(View.GONE);
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();

            // Size reaches "video_size" only when it is positive, and it is scaled at most twice.
            // For example, 3,500,000 bytes becomes 3417.97 KB and then shows "3.34MB". Both checks
            // are strictly greater than, so exactly 1024 shows "1024.00Byte". Anything past MB
            // stays in MB, so 5 GB shows "5120.00MB".
            if (obj.get("video_size") != null && obj.get("video_size").getAsLong() > 0) {
                Double videoSizeDouble = obj.get("video_size").getAsDouble();
                String unitSize = "Byte";
                if (videoSizeDouble > 1024) {
                    videoSizeDouble = videoSizeDouble / 1024;
                    unitSize = "KB";
                }
                if (videoSizeDouble > 1024) {
                    videoSizeDouble = videoSizeDouble / 1024;
                    unitSize = "MB";
                }

                holder.textVideoSizeLeft.setVisibility(View.VISIBLE);
                holder.textVideoSizeLeft.setText(String.format("%.2f", videoSizeDouble) + unitSize);
            } else
                holder.textVideoSizeLeft.setVisibility(View.GONE);

            if (obj.get("video_duration") != null && obj.get("video_duration").getAsLong() > 0) {
                long millis = obj.get("video_duration").getAsLong();

                // Minutes are not wrapped into hours. 125,000 ms shows "02:05", and 3,725,000 ms
                // shows "62:05".
                long second = (int) (millis / 1000) % 60;
                long minute = (int) (millis / (1000 * 60));

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d", minute) + ":" + String.format("%02d", second));
            } else
                holder.textVideoDurationLeft.setVisibility(View.GONE);

            // An absent "expired" counts as not expired. Only the value 1 is treated as expired.
            int expired = 0;
            if (obj.get("expired") != null) {
                expired = obj.get("expired").getAsInt();
            }

            // While a download is tracked, the status icon stays hidden behind the progress bar
            // set above.
            if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId())) {
                if (expired == 1) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                } else {
                    holder.videoStatusLeft.setVisibility(View.VISIBLE);

                    // An absent or empty "video_path" means the video is not on disk yet, so the
                    // download icon shows. Any other value gets the play icon.
                    if (obj.get("video_path") != null) {
                        String videoPath = obj.get("video_path").getAsString();
                        if (videoPath.isEmpty()) {
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                        } else {
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                        }
                    } else {
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            // A missing "thumb_path" throws here and ends in the outer catch, which shows the
            // error placeholder.
            File file = new File(obj.get("thumb_path").getAsString());
            if (file.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);
                if (showImage) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);

                    SecureKeyUtil.getInstance();
                    // The cache key is the Base64 of the absolute path, so every bind of the same
                    // file finds the same cached bitmap.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());
                    Bitmap cacheBitmap = ImageCache.getInstance().getBitmapFromCache(key);

                    // With no cached bitmap, the width wraps and the height is fixed at 290dp
                    // (580px at density 2.0). With a cached bitmap, the view and its mask take the
                    // bitmap's pixel size.
                    if (cacheBitmap == null) {
                        holder.videoLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.videoLeft.getLayoutParams().width = cacheBitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = cacheBitmap.getHeight();

                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    }

                    // These hold the view's layout size. When the width is WRAP_CONTENT, the
                    // Android constant (-2) is what gets passed to the task.
                    int deviceWidth = holder.videoLeft.getLayoutParams().width;
                    int deviceHeight = holder.videoLeft.getLayoutParams().height;

                    // Only forward type 0 asks the task to fit the width. Every other type passes
                    // 0. The last argument is always "1".
                    int forwardType = getForwardType(message);
                    if (forwardType == 0) {
                        int isFitWidth = 1; //fit width
                        imageCache.newTask(context, holder.videoLeft).execute(file.getAbsolutePath(), String.valueOf(deviceWidth), String.valueOf(deviceHeight), String.valueOf(isFitWidth), String.valueOf(1));
                    } else {
                        int isFitWidth = 0;
                        imageCache.newTask(context, holder.videoLeft).execute(file.getAbsolutePath(), String.valueOf(deviceWidth), String.valueOf(deviceHeight), String.valueOf(isFitWidth), String.valueOf(1));
                    }
                }

                if (expired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                if (showImage) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                }

                // An empty "thumb_key" falls back to "preview_image_url", which is then used as
                // the dedupe key. If either field is missing, the outer catch handles it.
                String thumbKey = obj.get("thumb_key").getAsString();
                String keyPreview = thumbKey;
                if (thumbKey.length() == 0) {
                    keyPreview = obj.get("preview_image_url").getAsString();
                }

                // Expired thumbnails are never downloaded. Otherwise downloadFile allows one
                // request per key across rebinds. A key stays listed after success and is removed
                // only when the download gives up, so a later bind can try again.
                if (expired == 1) {
                    //no download
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                } else if (!downloadFile.contains(keyPreview)) {
                    /* downloading preview if need */
                    downloadFile.add(keyPreview);

                    if (thumbKey.length() == 0) {
                        getPreviewImage(holder, keyPreview);
                    } else {
                        String key = thumbKey;
                        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                            // The counter lives in the listener, and the listener passes itself on
                            // each retry, so all attempts share it. A FileNotFoundException gives
                            // up at once. Other failures retry while the counter is under 3, so
                            // four attempts in total before the key is released.
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    // This reads the message the holder shows when the download
                                    // finishes, not the one captured when the request was made.
                                    JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                                    reader.setLenient(true);
                                    JsonObject preObj = new JsonParser().parse(reader).getAsJsonObject();

                                    // the thumbnail arrives as a password protected zip
                                    if (preObj.has("zip_password")) {
                                        String zipPassword = preObj.get("zip_password").getAsString();

                                        // The archive is extracted next to the download into
                                        // "<path>_folder", and the first name listed there becomes
                                        // the thumbnail. If the folder is missing, list() returns
                                        // null and the catch below swallows the failure. The
                                        // downloaded archive is only marked for deletion when the
                                        // VM exits.
                                        ZipUtil.extractAll((String) result, result + "_folder", zipPassword);
                                        File pathFolder = new File(result + "_folder");
                                        String filePath = new File(pathFolder, pathFolder.list()[0]).getAbsolutePath();
                                        preObj.addProperty("thumb_path", filePath);
                                        new File(result.toString()).deleteOnExit();
                                    } else {
                                        preObj.addProperty("thumb_path", result.toString());
                                    }

                                    // Once "thumb_path" is saved, the refresh rebinds the row, and
                                    // the file.exists branch then loads the thumbnail.
                                    mDBManager.updateBroadcastMessageById(holder.message.getId(), preObj.toString());
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                if (retry < 3 && !(e instanceof FileNotFoundException))//not found file case
                                    FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);
                                else
                                    downloadFile.remove(key);
                                retry++;
                            }
                        };
                        // The thumbnail key is passed as both arguments; the retry call does the
                        // same.
                        FileManager.getInstance().downloadFile(listener, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);
                    }
                }
            }
        } catch (Exception e) {
            /* error image */
            holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

            // Any parse error or missing field ends here and shows the 146dp square expired
            // placeholder.
            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }

    /**
     * Binds an outgoing GIF and its send/read state. Here status 0 is sending or failed, 1 and 2
     * are delivered, and 3 is read.
     */
    private void handleMsgTypeGifOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.gifFrameRight);
        enableDialogRightFrame(holder, holder.gifFrameRight);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameRight);
        int padding = 0;
        holder.gifFrameRight.setPadding(padding, padding, padding, padding);
        getMediaByGiphyId(message, holder.gifRight);

        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // An id missing from the handling map means the send is no longer in progress, so
                // it shows as failed.
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh is shared by all rows, so at most one 10-second refresh is
                    // pending at a time. The refresh rebinds every row, and that re-checks the
                    // handling map.
                    if (fNeedRefresh == false) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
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
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 1:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
                // Read delete message
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    /* Get read member count */
                    int readMemberCount = 0;
                    // split drops trailing empty strings, so "a,b,c" counts 3 and "a,b," counts 2.
                    // A null or empty list counts 0.
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        String readMembers[] = message.getReadMember().split(",");
                        readMemberCount = readMembers.length;
                    }

                    // The leading space keeps the number apart from the left drawable.
                    String strNumber = " " + readMemberCount;
                    holder.textRead.setText(strNumber);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Binds an incoming GIF. It has no status or read indicator.
     */
    private void handleMsgTypeGif(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.gifFrameLeft);
        enableDialogLeftFrame(holder, holder.gifFrameLeft);
        hideDialogIfNotForwarded(holder, message, holder.gifFrameLeft);
        int padding = 0;
        holder.gifFrameLeft.setPadding(padding, padding, padding, padding);
        getMediaByGiphyId(message, holder.gifLeft);
    }

    /**
     * Binds an outgoing file. Upload progress takes precedence over download progress when an id
     * is tracked in both.
     */
    private void handleMsgTypeFileOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.fileFrameRight);
        enableDialogRightFrame(holder, holder.fileFrameRight);
        handleRightForwardedMsgUI(holder, message, holder.fileFrameRight);
        int padding = 0;
        holder.fileFrameRight.setPadding(padding, padding, padding, padding);

        /* fileDownloadingFrameRight */
        if (DataManager.getInstance().getUploadingFileBroadcastMessage().indexOfKey(holder.message.getId()) >= 0) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getUploadingFileBroadcastMessage().get(holder.message.getId()));
            // The text shows the same percentage as the bar, e.g. "45 % ".
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getUploadingFileBroadcastMessage().get(holder.message.getId())) + " % ");
            holder.fileProgressRight.setVisibility(View.VISIBLE);

        } else if (DataManager.getInstance().getDownloadingBroadcastFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameRight.setVisibility(View.VISIBLE);
            holder.fileMaskRight.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressRight.setProgress(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId()));
            holder.textFileProgressRight.setText(String.valueOf(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId())) + " % ");
        } else {
            holder.fileDownloadingFrameRight.setVisibility(View.INVISIBLE);
            holder.fileMaskRight.setBackground(null);
        }

        // The body must be a JSON object with "file_name". Nothing is caught here, so any other
        // body throws out of this method.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();
        holder.textFileNameRight.setText(obj.get("file_name").getAsString());

        /* set icon */
        String filePath = obj.get("file_name").getAsString();
        holder.fileImageRight.setImageResource(Tools.getFileIconResource(filePath));

        // A size that is absent or not positive hides the size label.
        if (obj.get("file_size") != null && obj.get("file_size").getAsLong() > 0) {
            double fileSize = obj.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeRight, fileSize);
        } else
            holder.textFileSizeRight.setVisibility(View.INVISIBLE);

        // Here statuses 0 and 1 both mean sending, 404 is a failure, and 3, 4 and unknown values
        // show the read state.
        switch (message.getStatus()) {
            case 0:
            case 1:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    //sending timeout;
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (fNeedRefresh == false) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                holder.rightRemindImg.setVisibility(View.VISIBLE);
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
                holder.textRead.setText("");
                break;

            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                // Read delete message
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
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Binds an incoming file. Download progress is shown before the expired state, so a file being
     * downloaded never shows "Expired".
     */
    private void handleMsgTypeFile(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        int padding = 0;
        holder.fileFrameLeft.setPadding(padding, padding, padding, padding);

        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();

        // An absent "expired" counts as not expired. Only the value 1 is treated as expired.
        int expired = 0;
        if (obj.get("expired") != null) {
            expired = obj.get("expired").getAsInt();
        }

        /* fileDownloadingFrameLeft */
        if (DataManager.getInstance().getDownloadingBroadcastFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId()));
            holder.fileProgressLeft.setVisibility(View.VISIBLE);
            holder.textFileProgressLeft.setText(String.valueOf(DataManager.getInstance().getDownloadingBroadcastFileMessage().get(holder.message.getId())) + " % ");
        } else if (expired == 1) {
            holder.fileProgressLeft.setVisibility(View.INVISIBLE);
            holder.textFileProgressLeft.setText("Expired");
        } else {
            holder.fileDownloadingFrameLeft.setVisibility(View.INVISIBLE);
            holder.fileMaskLeft.setBackground(null);
        }

        holder.textFileNameLeft.setText(obj.get("file_name").getAsString());
        // A size that is absent or not positive hides the size label.
        if (obj.get("file_size") != null && obj.get("file_size").getAsLong() > 0) {
            double fileSize = obj.get("file_size").getAsDouble();
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
    }
}
