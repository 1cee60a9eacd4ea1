package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupChatMessageAdapter extends BaseMessageAdapter{
    final private String TAG = GroupChatMessageAdapter.class.getSimpleName();
    private boolean fNeedRefresh = false;
    private static float defaultSize = -1;
    /**
     * Fixed once, when the class loads, at 30 days before the synced time (30 * 24 * 3600 * 1000 =
     * 2592000000 ms). Messages sent after this cutoff get the share button.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 2592000000l;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private String account;
    private BaseActivity context;
    private ImageCache imageCache;
    private SecureCommDBManager mDBManager;
    private Handler mHandler;

    // Renders an image message sent by the current user: reads the message JSON, sizes the image view,
    // loads or downloads the thumbnail or GIF, and sets the read/progress indicators for the message status.
    private void handleMsgTypeImageOwn(final GroupChatMessageHolder holder, final com.cymevia.securecomm.db.data.GroupChatMessage message, boolean clearImage) {
        int text_width = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            // The stored message is parsed leniently. A missing thumb_path, thumb_key or gif_key
            // makes getAsString throw, and the outer catch handles it.
            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            final File imgFile = new File(jsonObject.get("thumb_path").getAsString());
            final File file_1 = new File("");
            final File imgFileGif = jsonObject.get("gif_path") != null ? new File(jsonObject.get("gif_path").getAsString()) : file_1;

            String msg = "";
            if(jsonObject.get("msg") != null) {
                msg = jsonObject.get("msg").getAsString();
            }

            if (!msg.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(msg);
                holder.imageMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect textRect = new Rect();
                CharSequence text = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(text.toString(), 0, text.length(), textRect);
                text_width = textRect.width();

            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }
            int image_width = 0;
            int image_height = 0;
            if(jsonObject.get("image_width") != null){
                image_width = jsonObject.get("image_width").getAsInt();

            }
            if(jsonObject.get("image_height") != null){
                image_height = jsonObject.get("image_height").getAsInt();
            }
            // Only used when both dimensions are positive, so a zero height here never reaches the
            // sizing call.
            float ratio = ((float) image_width * 1.0f) / ((float) image_height * 1.0f);

            // The share button appears only for messages after the cutoff that are not
            // read-to-delete. This method never hides it, so hiding it is left to the holder's
            // reset elsewhere.
            if(message.getTrTime() > expiredTime) {
                if(!message.isReadToDeleteMsg()) {
                    holder.shareMediaImgRight.setVisibility(View.VISIBLE);
                }
            }

            int is_expired = 0;
            if(jsonObject.get("expired") != null){
                is_expired = jsonObject.get("expired").getAsInt();
            }

            if(isGifMessage(message)) {
                if (imgFileGif.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    // With clearImage false, the previous drawable stays visible until Glide
                    // replaces it.
                    if(clearImage) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    holder.imgRight.setTag(null);

                    // Stored dimensions are preferred. Otherwise the local file is measured and
                    // the result is written back to the message JSON in the database, so later
                    // binds can skip measuring.
                    if(image_width > 0 && image_height > 0){
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                    }else{
                        Point size = DataGenerator.measureImageSize(imgFile);

                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                    }

                    int width = holder.imgRight.getLayoutParams().width;
                    // The GIF path always passes true to handleImageAndTextWidth, and its return
                    // value is not used for an arrow.
                    handleImageAndTextWidth(true, holder, message, text_width, width);
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    GlideApp.with(context).load(imgFileGif).transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgRight);
                } else {
                    if(image_width > 0 && image_height > 0){
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                    }else{
                        Point size = DataGenerator.measureImageSize(imgFile);

                        holder.imgRight.getLayoutParams().width = size.x;
                        holder.imgRight.getLayoutParams().height = size.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), jsonObject.toString());
                    }

                    if(is_expired == 1){
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, text_width, holder.imgRight.getLayoutParams().width);

                    }else{
                        holder.expiredRightContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

                    String gif_key = jsonObject.get("gif_key").getAsString();
                    // GIFs are only downloaded when the message is not marked expired. The expired
                    // case keeps the placeholder and icon.
                    if(is_expired == 0) {
                        GroupChatMessage mReplyedMessage = holder.message;
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(), account, 7,
                                mReplyedMessage, gif_key, new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        // The whole list is refreshed on the UI thread after a 300
                                        // ms delay, so the rebind finds the downloaded GIF on
                                        // disk.
                                        AndroidUtilities.runOnUIThread(() -> notifyDataSetChanged(), 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String error) {
                                    }
                                });
                    }
                }

            } else {
                if (imgFile.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if(clearImage) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }

                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);

                    SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
                    String imgKey = secureKeyUtil.encodeMessageToBase64(String.valueOf
                            (imgFile.getAbsolutePath()).getBytes());

                    // A cached bitmap already has the display size, so the view takes its exact
                    // dimensions instead of recomputing them from the aspect ratio.
                    final Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                    if(bitmap != null) {
                        holder.imgRight.getLayoutParams().width = bitmap.getWidth();
                        holder.imgRight.getLayoutParams().height = bitmap.getHeight();
                        holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                        holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;

                        int width = holder.imgRight.getLayoutParams().width;
                        int height = holder.imgRight.getLayoutParams().height;

                        // The mask drops the arrow only when handleImageAndTextWidth returns false
                        // and getForwardType returns 0.
                        int noArrow = 0;
                        if(!handleImageAndTextWidth(true, holder, message, text_width, width)
                                && 0 == getForwardType(message)){
                            noArrow = 1;
                        }
                        int hideText = 0;
                        if(msg.isEmpty()){
                            hideText = 1;
                        }
                        // Each mask variant is cached under its own key, because the rounded mask
                        // differs by arrow and text layout. For example, "K_1_0" means no arrow
                        // with the text shown.
                        String key = imgKey + "_" + noArrow + "_" + hideText;
                        final Bitmap bitmapMask = imageCache.getBitmapFromCache(key);
                        final Bitmap bitmapFinal;
                        // On a mask cache miss, the mask is built here on the bind thread.
                        if(bitmapMask == null){
                            // Corner radius is 8dp in pixels. At density 2.0 that is 16 * 0.5 * 2
                            // = 16 px.
                            Bitmap bitmapWithMask = Tools.getRoundedCornerBitmap(bitmap, (int) (16 * 0.5f * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), (noArrow == 1), (hideText == 1));
                            bitmapFinal = bitmapWithMask;
                        } else {
                            bitmapFinal = bitmapMask;
                        }

                        holder.imgRight.setImageBitmap(bitmapFinal);

                    } else {
                        if(image_width > 0 && image_height > 0){
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 1.3f / 1.45f);
                            holder.imgRight.getLayoutParams().width = size.x;
                            holder.imgRight.getLayoutParams().height = size.y;
                        }else{
                            Point size = DataGenerator.measureImageSize(imgFile);
                            holder.imgRight.getLayoutParams().width = size.x;
                            holder.imgRight.getLayoutParams().height = size.y;
                            jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        }

                        int width = holder.imgRight.getLayoutParams().width;
                        int height = holder.imgRight.getLayoutParams().height;

                        int noArrow = 0;
                        if(!handleImageAndTextWidth(true, holder, message, text_width, width)
                                && 0 == getForwardType(message)){
                            noArrow = 1;
                        }
                        int hideText = 0;
                        if(msg.isEmpty()){
                            hideText = 1;
                        }
                        // On a cache miss, decoding and masking run on the shared executor. The
                        // arguments are read as strings in this order: path, width, height,
                        // noArrow, hideText.
                        imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), imgFile.getAbsolutePath(), String.valueOf(width),
                                String.valueOf(height), String.valueOf(noArrow), String.valueOf(hideText));
                    }
                    // Expired images still show the local thumbnail, with the expired overlay and
                    // icon on top.
                    if(is_expired == 1){
                        holder.imgRightMask.setVisibility(View.VISIBLE);
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);

                    }
                } else {
                    Log.d(TAG, "imgFile not exists() ");
                    // Placeholder size is 146dp square. At density 3.0 that is 438 px.
                    holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);

                    final String thumb_key = jsonObject.get("thumb_key").getAsString();
                    String file_url;
                    // With no thumb_key, the preview URL (when present) is fetched through
                    // getPreviewImage instead of the file service.
                    if(thumb_key.length() == 0 && jsonObject.has("preview_image_url")){
                        file_url = jsonObject.get("preview_image_url").getAsString();
                    } else {
                        file_url = thumb_key;
                    }
                    if(is_expired == 0) {

                        // downloadFile holds keys that already have a download in flight, so
                        // rebinding the same row while it scrolls does not start a second request.
                        // The callbacks below remove the key once the download finishes or retries
                        // run out.
                        if(!downloadFile.contains(file_url)) {
                            downloadFile.add(file_url);
                            if(thumb_key.length() == 0) {
                                getPreviewImage(holder, file_url);
                            } else {

                                GroupChatMessage mReplyedMessage = holder.message;
                                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object data) {
                                        try {
                                            JsonReader reader = new JsonReader(new StringReader(mReplyedMessage.getMsg()));
                                            reader.setLenient(true);
                                            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                                            // Some thumbnails arrive as password-protected zips.
                                            // The zip is extracted next to the download, and the
                                            // first entry that list() returns becomes thumb_path.
                                            // The archive itself is only marked for deletion when
                                            // the VM exits.
                                            if(jsonObject.has("zip_password")) {
                                                ZipUtil.extractAll((String) data, data + "_folder", jsonObject.get("zip_password").getAsString());
                                                File zip_folder = new File(data + "_folder");
                                                jsonObject.addProperty("thumb_path", new File(zip_folder, zip_folder.list()[0]).getAbsolutePath());
                                                File file_zip = new File(data.toString());
                                                file_zip.deleteOnExit();
                                            } else {
                                                jsonObject.addProperty("thumb_path", data.toString());
                                            }
                                            // The new thumb_path is written to the database and
                                            // also set on the in-memory message, so the
                                            // notifyDataSetChanged rebind finds the local file and
                                            // takes the imgFile.exists() branch.
                                            mDBManager.updateGroupMessageById(mReplyedMessage.getId(), jsonObject.toString());
                                            mDBManager.updateGroupMessageStatusIfNewer(mReplyedMessage.getId(), 3);
                                            mReplyedMessage.setMsg(jsonObject.toString());
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // The key is removed even if parsing or extraction
                                            // fails, so a later bind can request the download
                                            // again.
                                            downloadFile.remove(thumb_key);
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        // The retry counter lives in this listener, and passing
                                        // this back keeps it across attempts. That allows three
                                        // retries (four requests in all) before giving up. A
                                        // FileNotFoundException stops at once with no retry.
                                        if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account,
                                                    PreferenceUtil.getInstance().getToken(account),
                                                    thumb_key,
                                                    thumb_key,
                                                    null, account);
                                        } else {
                                            downloadFile.remove(thumb_key);
                                        }
                                        retry++;
                                    }
                                }, account,
                                        PreferenceUtil.getInstance().getToken(account), thumb_key,
                                        thumb_key,
                                        null, account);
                            }
                        }
                    }
                }
            }
            // The frame arrow here depends only on the forward type, unlike the per-image noArrow
            // used for the mask above.
            int noArrow = 0;
            if(getForwardType(message) == 0){
                noArrow = 1;
            }

            int hideText = 0;
            if(msg.isEmpty()){
                hideText = 1;
            }
            handleDialogFrameShoeHide(holder, message, holder.imageFrameRight, hideText == 1);
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, noArrow);
            handleRightForwardedMsgUI(holder, message, holder.imageFrameRight);
            // This resets views a recycled holder may have shown for a video or another message
            // type.
            holder.imageFrameRight.setPadding(0,0,0,0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            if (message.getStatus() == 4 || message.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

                handleImageAndTextWidth(true, holder, message, text_width, holder.imgRight.getLayoutParams().width);

            }
        }

        // For fromDevice 3 and 4, the status icon replaces the read count regardless of status.
        if(message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if(message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                case 1:
                case 2: {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 15 min
                    if ((SyncTimeUtil.getTime() - message.getTrTime()) > 15 * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {

                        // Only one delayed refresh is pending at a time, however many sending
                        // messages are bound. Each refresh rebinds them and schedules the next,
                        // every 10 seconds, until they are sent or pass 15 minutes.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10 * 1000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    int msgReadCount = getMessageReadCount(message);
                    // With no reads, only read-to-delete messages show a label, which is the
                    // countdown with the normal fire icon.
                    if(msgReadCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));

                        } else {
                            holder.textRead.setVisibility(View.INVISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }else{
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));

                        } else {
                            // Counts above 99 are capped at " 99+". The leading space separates
                            // the number from the read icon drawn beside it.
                            holder.textRead.setText(msgReadCount > 99? " 99+" : " " + msgReadCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                }
                default: {
                    holder.textRead.setText("");
                    break;
                }
            }
        }
    }
}
