package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Executors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Adapter for broadcast message rows. Your own image messages are laid out in the right-hand views
 * and other image messages in the left-hand views.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private final String TAG = BroadcastMessageAdapter.class.getSimpleName();
    /**
     * Set while one delayed full refresh is pending. All rows share it, so at most one refresh is
     * queued at a time.
     */
    private boolean fNeedRefresh = false;
    private BaseActivity context;
    private String account;
    private SecureCommDBManager mDBManager;
    private ImageCache imageCache;
    /**
     * Object keys whose thumbnail download is in flight. A key is added before the request, so
     * rebinding the same row does not start a second download.
     */
    private ArrayList<String> downloadFile = new ArrayList<String>();
    private Handler mHandler;

    /**
     * Widens the image frame and caption to a minimum width when a short image carries a longer
     * caption. Returns true only when it widened them.
     */
    private boolean handleImageAndTextWidth(BroadcastMessageHolder holder, BroadcastMessage msg, int imageCaptionWidth, int imageWidth) {
        boolean sizeChanged = false;
        RelativeLayout frame = holder.imageDetailFrameRightLayout;
        TextView imageMsgRight = holder.imageMsgRight;
        // The minimum is 234dp converted to pixels, e.g. 468px at density 2.0.
        int minWidth = (int) (234 * context.getResources().getDisplayMetrics().density);
        // Widens only when both tests hold. For example, an image of 300px with a caption of 400px
        // at density 2.0 becomes 468px wide.
        if (imageWidth < imageCaptionWidth && imageWidth < minWidth) {
            sizeChanged = true;
            frame.getLayoutParams().width = minWidth;
            imageMsgRight.getLayoutParams().width = minWidth;
            if (getForwardType(msg) == 0) {
                frame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                frame.setBackgroundResource(R.color.imageMsgBackground);
            }
        } else {
            frame.getLayoutParams().width = imageWidth;
            frame.setBackgroundResource(R.color.transparent);
            imageMsgRight.getLayoutParams().width = imageWidth;
        }

        return sizeChanged;
    }

    /**
     * Binds an image message of your own. Content comes from the JSON stored in the message body.
     * The status switch after the try block runs even if parsing fails.
     */
    private void handleMsgTypeImageOwn(BroadcastMessageHolder holder, BroadcastMessage message, boolean recycled) {
        int imageCaptionWidth = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement element = new JsonParser().parse(reader);
            JsonObject content = element.getAsJsonObject();


            // thumb_path is required. If it is missing, get() returns null and the call throws
            // into the catch below.
            File file = new File(content.get("thumb_path").getAsString());
            String msg = (content.get("msg") != null) ? content.get("msg").getAsString() : "";
            if (!msg.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(msg);
                Rect boundsRight = new Rect();
                CharSequence textRight = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(textRight.toString(), 0, textRight.length(), boundsRight);
                imageCaptionWidth = boundsRight.width();
            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }

            int width = (content.get("image_width") != null) ? content.get("image_width").getAsInt() : 0;
            int height = (content.get("image_height") != null) ? content.get("image_height").getAsInt() : 0;
            // Float division does not throw. A zero height gives NaN or infinity, but the ratio is
            // only used when both sides are positive.
            float ratio = (width * 1.0f) / ((height * 1.0f));
            int expired = (content.get("expired") != null) ? content.get("expired").getAsInt() : 0;
            if (file.exists()) {
                holder.expiredRightContainer.setVisibility(View.GONE);
                holder.imgRight.setBackgroundResource(android.R.color.transparent);
                // Clears the bitmap left on a reused view so the previous message's image is not
                // shown while the new one loads.
                if (recycled) {
                    holder.imgRight.setImageResource(android.R.color.transparent);
                }

                holder.imgRight.setTag(holder.imgRightMask);
                // The cache key is the Base64 of the absolute file path. On a hit, the view takes
                // the cached bitmap's exact size.
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(new String(file.getAbsolutePath()).getBytes());
                Bitmap photo = ImageCache.getInstance().getBitmapFromCache(cacheKey);
                if (photo == null) {
                    if (width > 0 && height > 0) {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.8965517F);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    } else {
                        // With no stored dimensions, the width wraps and the height is fixed at
                        // 290dp.
                        holder.imgRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgRight.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    holder.imgRight.getLayoutParams().width = photo.getWidth();
                    holder.imgRight.getLayoutParams().height = photo.getHeight();
                    holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                    holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
                }

                int imageWidth = holder.imgRight.getLayoutParams().width;
                int imageHeight = holder.imgRight.getLayoutParams().height;
                // If the frame was widened, the top-right flag is 0. Otherwise it is 1 only when
                // getForwardType is 0.
                int enableTopRight = handleImageAndTextWidth(holder, message, imageCaptionWidth, imageWidth) ? 0 : (getForwardType(message) == 0) ? 1 : 0;
                int enableBottom = msg.isEmpty() ? 1 : 0;
                // Task arguments are passed as strings: path, width, height, top-right flag,
                // bottom flag. A WRAP_CONTENT width is passed as the constant -2, not a pixel
                // count.
                imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(enableTopRight), String.valueOf(enableBottom));
                if (expired == 1) {
                    holder.imgRightMask.setVisibility(View.VISIBLE);
                    holder.expiredRightContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
                }

            } else {
                Log.d(TAG, "imgFile not exists() ");

                // While the thumbnail file is absent, a 146dp square placeholder is shown.
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                holder.expiredRightContainer.setVisibility(View.GONE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                String thumb_key = content.get("thumb_key").getAsString();
                // An empty thumb_key falls back to preview_image_url. Whichever key is chosen is
                // the one tracked in downloadFile.
                String objectKey = (thumb_key.length() == 0) ? content.get("preview_image_url").getAsString() : thumb_key;
                // Expired messages are never downloaded. A key already in flight is not requested
                // again.
                if (expired == 0 && !downloadFile.contains(objectKey)) {
                    downloadFile.add(objectKey);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, objectKey);
                    } else {
                        // Captures the message now, because the holder may be rebound to another
                        // message before the download completes.
                        final BroadcastMessage downloadMsg = holder.message;
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            // Counts failures for this listener only. Retries pass the same
                            // listener, so the count carries across attempts.
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object o) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                    reader.setLenient(true);
                                    JsonElement element = new JsonParser().parse(reader);
                                    JsonObject content = element.getAsJsonObject();

                                    if (content.has("zip_password")) {
                                        String zip_password = content.get("zip_password").getAsString();
                                        // Encrypted archives are extracted next to the downloaded
                                        // file, into a folder with the "_folder" suffix.
                                        ZipUtil.extractAll((String) o, o + "_folder", zip_password);
                                        File file = new File(o + "_folder");
                                        // Only the first entry of the extraction folder is used as
                                        // the thumbnail.
                                        String fileName = file.list()[0];

                                        content.addProperty("thumb_path", new File(file, fileName).getAbsolutePath());
                                        // The archive is deleted only when the process exits, not
                                        // now.
                                        new File(o.toString()).deleteOnExit();
                                    } else {
                                        content.addProperty("thumb_path", o.toString());
                                    }
                                    // Persists the new thumb_path and status 3, then updates the
                                    // in-memory message so that the next bind finds the file.
                                    mDBManager.updateBroadcastMessageById(downloadMsg.getId(), content.toString());
                                    mDBManager.updateBroadcastMessageStatusById(downloadMsg.getId(), 3);
                                    downloadMsg.setMsg(content.toString());

                                    // The rebind that follows takes the file.exists() branch and
                                    // starts the image task.
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Clears the key whether or not the success handling threw, so
                                    // a later bind can request it again.
                                    downloadFile.remove(objectKey);
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Failures seen with retry at 0, 1 and 2 each trigger a retry, so
                                // there are at most four attempts in all. A FileNotFoundException
                                // ends retrying at once.
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this,
                                            account, PreferenceUtil.getInstance().getToken(account), objectKey, objectKey, null, account);
                                } else {
                                    downloadFile.remove(objectKey);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            // This is recomputed from the forward type alone and ignores the widening done above.
            int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
            handleDialogFrameShoeHide(holder, message, holder.imageFrameRight, msg.isEmpty());
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, enableTopRight);
            handleRightForwardedMsgUI(holder, message, holder.imageFrameRight);
            holder.imageFrameRight.setPadding(0, 0, 0, 0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);
        } catch (Exception e) {
            // Reached on missing or malformed JSON. Only statuses 4 and 5 get the placeholder with
            // the second expired icon. Other statuses keep whatever the view already showed.
            if (message.getStatus() == 4 || message.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                handleImageAndTextWidth(holder, message, imageCaptionWidth, holder.imgRight.getLayoutParams().width);
            }
        }


        // Statuses 0 to 2 show the progress icon, 3 and 4 show read-to-delete state, and 5 shows
        // read state.
        switch (message.getStatus()) {
            case 0:
            case 1:
            case 2:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // An id missing from the handling map shows the failure icon. An id still in the
                // map shows the sending icon and schedules a refresh.
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    if (!this.fNeedRefresh) {
                        this.fNeedRefresh = true;
                        // Refreshes the whole list after 10 seconds. The flag is cleared first, so
                        // a row still sending can schedule the next refresh.
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000L);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 3:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
                // falls through: shown like status 4 apart from the remind icon
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    // The countdown text is computed against the synced clock, not the device
                    // clock.
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    // The read count is the number of comma-separated entries in readMember:
                    // "a,b,c" gives 3, and null or empty gives 0.
                    int imember = (message.getReadMember() == null || message.getReadMember().isEmpty()) ? 0 : message.getReadMember().split(",").length;
                    holder.textRead.setText(" " + String.valueOf(imember));
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
                break;

        }

    }


    /**
     * Binds an image message from another sender in the left-hand views. Parsing and download
     * follow the same rules as handleMsgTypeImageOwn.
     */
    private void handleMsgTypeImage(BroadcastMessageHolder holder, BroadcastMessage message, boolean recycled) {
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonElement element = new JsonParser().parse(reader);
            JsonObject content = element.getAsJsonObject();

            File file = new File(content.get("thumb_path").getAsString());
            String msg = (content.get("msg") != null) ? content.get("msg").getAsString() : "";
            if (!msg.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(msg);
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
            }
            int width = (content.get("image_width") != null) ? content.get("image_width").getAsInt() : 0;
            int height = (content.get("image_height") != null) ? content.get("image_height").getAsInt() : 0;
            float ratio = (width * 1.0f) / ((height * 1.0f));
            int expired = (content.get("expired") != null) ? content.get("expired").getAsInt() : 0;
            if (file.exists()) {
                holder.expiredLeftContainer.setVisibility(View.GONE);
                holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                if (recycled) {
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                }
                holder.imgLeft.setTag(holder.imgLeftMask);
                String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(new String(file.getAbsolutePath()).getBytes());
                Bitmap photo = ImageCache.getInstance().getBitmapFromCache(cacheKey);

                if (photo == null) {
                    if (width > 0 && height > 0) {
                        // The left side uses its own scale factor with the same aspect-ratio
                        // helper.
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = point.x;
                        holder.imgLeft.getLayoutParams().height = point.y;
                    } else {
                        holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                } else {
                    holder.imgLeft.getLayoutParams().width = photo.getWidth();
                    holder.imgLeft.getLayoutParams().height = photo.getHeight();

                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                }

                int imageWidth = holder.imgLeft.getLayoutParams().width;
                int imageHeight = holder.imgLeft.getLayoutParams().height;

                int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
                int enableBottom = msg.isEmpty() ? 1 : 0;
                imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(enableTopRight), String.valueOf(enableBottom));
                // The caption is sized to the image width here, with no minimum width applied.
                holder.imageMsgLeft.getLayoutParams().width = imageWidth;
                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                // INVISIBLE keeps the container's space in the layout, unlike GONE.
                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                String thumb_key = content.get("thumb_key").getAsString();
                String objectKey = (thumb_key.length() == 0) ? content.get("preview_image_url").getAsString() : thumb_key;
                // The same in-flight deduplication as on the right side applies.
                if (expired == 0 && !downloadFile.contains(objectKey)) {
                    downloadFile.add(objectKey);
                    if (thumb_key.length() == 0) {
                        getPreviewImage(holder, objectKey);
                    } else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object o) {
                                try {
                                    JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                                    reader.setLenient(true);
                                    JsonElement element = new JsonParser().parse(reader);
                                    JsonObject content = element.getAsJsonObject();

                                    if (content.has("zip_password")) {
                                        String zip_password = content.get("zip_password").getAsString();
                                        ZipUtil.extractAll((String) o, o + "_folder", zip_password);
                                        File file = new File(o + "_folder");
                                        String fileName = file.list()[0];
                                        content.addProperty("thumb_path", new File(file, fileName).getAbsolutePath());
                                        new File(o.toString()).deleteOnExit();
                                    } else {
                                        content.addProperty("thumb_path", o.toString());
                                    }
                                    // update local msg
                                    mDBManager.updateBroadcastMessageById(holder.message.getId(), content.toString());
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // The same retry limit applies: at most four attempts, with none
                                // after a FileNotFoundException.
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadFile(this,
                                            account, PreferenceUtil.getInstance().getToken(account), objectKey, objectKey, null, account);
                                } else {
                                    downloadFile.remove(objectKey);
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                    }
                }
            }

            int enableTopRight = (getForwardType(message) == 0) ? 1 : 0;
            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, enableTopRight);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, msg.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
        } catch (Exception e) {
            // On the left side, every parse failure shows the 146dp placeholder with the second
            // expired icon, whatever the status.
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

}
