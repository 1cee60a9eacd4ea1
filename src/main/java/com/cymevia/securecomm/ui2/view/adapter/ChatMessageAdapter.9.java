package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.DisplayMetrics;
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
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends BaseMessageAdapter {

    private final String TAG = ChatMessageAdapter.class.getSimpleName();
    private BaseActivity context;
    private SecureCommDBManager mDBManager;
    private String account;

    /**
     * This list is synchronized because it is changed both while binding and from the download
     * listeners.
     */
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<String>());
    private ImageCache imageCache;

    /**
     * Thirty days in milliseconds is 2,592,000,000, which is larger than the int maximum, so the
     * 1000L is needed to make the product long. This cutoff is computed once when the class loads
     * and does not move forward while the process keeps running.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000L;
    private SimpleDateFormat timeFormat;

    private static float defaultSize = -1;

    private boolean isGifMessage(ChatMessage chatMessage) {
        MsgContentBean mcb = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType(), 0);
        // A message counts as gif when either the gif key or the gif path is non-empty.
        return !mcb.getGif_key().isEmpty() || !mcb.getGif_path().isEmpty();
    }

    private void handleMsgTypeImage(ChatMessageHolder holder, ChatMessage chatMessage, boolean isCacheExist) {
        int imageTextWidth = 0;
        String imageContent = "";
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

            // These start as placeholder files so a missing key leads into the not-exists branches
            // instead of a null check.
            File imageThumbFile = new File("");
            if (json.get("thumb_path") != null) imageThumbFile = new File(json.get("thumb_path").getAsString());

            File gifFile = new File("");
            if (json.get("gif_path") != null) gifFile = new File(json.get("gif_path").getAsString());

            if (json.get("msg") != null) imageContent = json.get("msg").getAsString();
            else imageContent = "";

            if (!imageContent.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(imageContent);
                // The px text size is applied before measuring, so the bounds match what will be
                // drawn. The width is then passed to handleImageAndTextWidth.
                holder.imageMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                // measure text size before image display.
                Rect text_bounds = new Rect();
                CharSequence textContent = holder.imageMsgLeft.getText();
                TextPaint paint = holder.imageMsgLeft.getPaint();
                paint.getTextBounds(textContent.toString(), 0, textContent.length(), text_bounds);
                imageTextWidth = text_bounds.width();
            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                imageTextWidth = 0;
            }
            // measure image size.
            int imageWidth = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
            int imageHeight = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
            // Float division does not throw. A zero height gives NaN or Infinity, but the aspect
            // is only used when both dimensions are above zero.
            float imageAspect = (imageWidth * 1.F) / (imageHeight * 1.F);

            // This is true when the message time is later than the 30-day cutoff and the message
            // is not read-to-delete. Only in that case is the share icon made visible; nothing
            // here hides it again for a reused holder.
            boolean isTimeExpired = chatMessage.getTrTime() > expiredTime && !chatMessage.isReadToDeleteMsg();

            if (isTimeExpired) holder.shareMediaImgLeft.setVisibility(View.VISIBLE);

            // determine expired message. 1:expired, 0:not expired.
            int expired = json.get("expired") != null ? json.get("expired").getAsInt() : 0;

            int roundSide = 0;
            // determine image display mode.
            if (isGifMessage(chatMessage)) {
                roundSide = 1;

                if (gifFile.exists()) {
                    // show imageMsg in imgLeft for gif.
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                    // With a cache present, the previous drawable is cleared so a reused holder
                    // does not show old content while Glide loads.
                    if(isCacheExist) holder.imgLeft.setImageResource(android.R.color.transparent);

                    if (imageWidth > 0 && imageHeight > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(imageThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;

                        // When the message carries no dimensions, the measured layout size is
                        // saved into the message. Later binds then take the aspect-ratio path
                        // instead of measuring the file again. The values saved are display sizes,
                        // not source pixels.
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                    }
                    handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);

                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);

                    GlideApp.with(context)
                            .load(gifFile)
                            .transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.imgLeft);

                } else {
                    if (imageWidth > 0 && imageHeight > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(imageThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;

                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                    }

                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
                    } else {
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                    // gif_key has to be present here. A message marked as gif only by gif_path
                    // makes this throw, and the outer catch draws the placeholder.
                    String keyToDownload = json.get("gif_key").getAsString();
                    if (expired == 0) {

                        ChatMessage m = holder.message;
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                account, 6, m, keyToDownload,
                                new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        // The rebind is delayed 300 ms on the UI thread; the next
                                        // bind should find gifFile present and load it through
                                        // Glide.
                                        AndroidUtilities.runOnUIThread(() -> notifyDataSetChanged(), 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String errorMessage) {

                                    }
                                });
                    }
                }
            } else {
                // show imageMsg in frameLayout.
                if (!imageThumbFile.exists()) {
                    roundSide = 1;
                    // find http to download.
                    holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
                    } else {
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    }

                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                    String imageKey = json.get("thumb_key").getAsString();
                    String previewImageUrl = imageKey;
                    // preview_image_url is only used when thumb_key is empty. Whichever string
                    // wins also serves as the key in downloadFile.
                    if (previewImageUrl.length() == 0 && json.has("preview_image_url")) {
                        previewImageUrl = json.get("preview_image_url").getAsString();
                    }
                    // The key is recorded before the request starts, so a rebind while the
                    // download is still running does not start a second one. In the downloadFile
                    // branch the key is always imageKey, because previewImageUrl only differs when
                    // imageKey is empty.
                    if (expired == 0 && !downloadFile.contains(previewImageUrl)) {
                        downloadFile.add(previewImageUrl);

                        if (imageKey.length() == 0) {
                            getPreviewImage(holder, previewImageUrl);

                        } else {
                            ChatMessage m = holder.message;
                            FileManager.getInstance().downloadFile(
                                    new AccountManager.OnResponseListener() {
                                        // The listener passes itself back to downloadFile on each
                                        // retry, so this counter survives between attempts. With
                                        // retry at 0, 1 and 2 it re-requests, which allows at most
                                        // four attempts in all. A FileNotFoundException stops the
                                        // retries at once.
                                        int retry = 0;

                                        @Override
                                        public void onRequestSuccess(Object downloadFilePath) {
                                            try {
                                                // The message is parsed again from the held message,
                                                // not from the outer json, so the stored thumb_path
                                                // is added to whatever the message holds when the
                                                // download finishes.
                                                JsonReader reader = new JsonReader(new StringReader(m.getMsg()));
                                                reader.setLenient(true);
                                                JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

                                                if (json.has("zip_password")) {
                                                    String password = json.get("zip_password").getAsString();
                                                    String sharedFilePath = (String) downloadFilePath;
                                                    String decodedFilePath = downloadFilePath + "_folder";

                                                    ZipUtil.extractAll(sharedFilePath, decodedFilePath, password);
                                                    File zipFile = new File(decodedFilePath);
                                                    // This takes the first name listed in the extracted
                                                    // folder, so the archive is expected to hold one
                                                    // image. An empty folder throws and is caught below.
                                                    File imageFile = new File(zipFile, zipFile.list()[0]);

                                                    json.addProperty("thumb_path", imageFile.getAbsolutePath());

                                                    File oldFile = new File(downloadFilePath.toString());
                                                    // The downloaded archive is deleted once extracted;
                                                    // only the extracted image is kept.
                                                    oldFile.delete();
                                                } else {
                                                    json.addProperty("thumb_path", downloadFilePath.toString());
                                                }
                                                // update database
                                                mDBManager.updateMessageById(m.getId(), json.toString());
                                                // This updates the in-memory message as well as the
                                                // database, so the rebind triggered next finds
                                                // thumb_path and takes the file-exists branch.
                                                m.setMsg(json.toString());
                                                notifyDataSetChanged();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                // The key is released on both success and failure,
                                                // so a failed extraction or parse lets a later bind
                                                // try again.
                                                downloadFile.remove(imageKey);
                                            }
                                        }

                                        @Override
                                        public void onRequestFail(Exception e) {
                                            if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                                FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), imageKey, imageKey, null, account);
                                            } else {
                                                downloadFile.remove(imageKey);
                                            }
                                            retry++;
                                        }
                                    }, account, PreferenceUtil.getInstance().getToken(account), imageKey, imageKey, null, account);
                        }
                    }
                } else {
                    roundSide = 1;
                    // file exist.
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    // reset holder status
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);

                    if(isCacheExist) holder.imgLeft.setImageResource(android.R.color.transparent);

                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);

                    SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
                    // The cache key is the Base64 of the thumbnail's absolute path, so the same
                    // file always maps to the same entry.
                    byte[] decryptedMsg = String.valueOf(imageThumbFile.getAbsolutePath()).getBytes();
                    String keyWord = secureKeyUtil.encodeMessageToBase64(decryptedMsg);

                    Bitmap memoryCache = ImageCache.getInstance().getBitmapFromCache(keyWord);
                    if (memoryCache == null) {
                        if (imageWidth > 0 && imageHeight > 0) {
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(imageAspect, 0.80689657F);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                        } else {
                            Point size = DataGenerator.measureImageSize(imageThumbFile);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;

                            json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                            mDBManager.updateMessageById(chatMessage.getId(), json.toString());
                        }
                        int imageWidthTemp = holder.imgLeft.getLayoutParams().width;
                        int imageHeightTemp = holder.imgLeft.getLayoutParams().height;
                        // initial flag.
                        boolean applyDialogFrameWidth = !handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, imageWidthTemp);

                        boolean isShowShoe = applyDialogFrameWidth && getForwardType(chatMessage) == 0;
                        boolean isNoMessageContent = imageContent.isEmpty();

                        // An unreadable file is taken as still downloading. A blank image is shown
                        // and the list is rebound after 300 ms, and this repeats on every bind
                        // until the file becomes readable.
                        if (Tools.isImageFileReadable(imageThumbFile)) {
                            imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), new String[]{
                                    imageThumbFile.getAbsolutePath(),
                                    String.valueOf(imageWidthTemp),
                                    String.valueOf(imageHeightTemp),
                                    String.valueOf(isShowShoe ? 1 : 0),
                                    String.valueOf(isNoMessageContent ? 1 : 0)
                            });
                        } else {
                            Log.d(TAG, "wait for download image");
                            holder.imgLeft.setImageResource(android.R.color.transparent);
                            AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                        }
                    } else {
                        // A cached bitmap already has its display size, so its dimensions set the
                        // layout, and the mask is matched to them.
                        holder.imgLeft.getLayoutParams().width = memoryCache.getWidth();
                        holder.imgLeft.getLayoutParams().height = memoryCache.getHeight();
                        holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                        holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;

                        boolean applyDialogFrameWidth = !handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);

                        boolean isShowShoe = applyDialogFrameWidth && getForwardType(chatMessage) == 0;
                        boolean isNoMessageContent = imageContent.isEmpty();

                        // The rounded variant is cached per shoe and no-text flags, for example
                        // key + "_1_0" for a shoe with text present.
                        String newKey = keyWord + "_" + (isShowShoe ? 1 : 0) + "_" + (isNoMessageContent ? 1 : 0);
                        Bitmap imageBitmap = imageCache.getBitmapFromCache(newKey);

                        if (imageBitmap == null) {
                            float density = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
                            // The corner radius is 8 dp; at density 2.0 that is 16 px.
                            int cornerRadius = (int) (8 * density);
                            imageBitmap = Tools.getRoundedCornerBitmap(memoryCache, cornerRadius, (isShowShoe ? 1 : 0) == 1, (isNoMessageContent ? 1 : 0) == 1);
                        }
                        holder.imgLeft.setImageBitmap(imageBitmap);
                    }
                    if (expired == 1) {
                        holder.imgLeftMask.setVisibility(View.VISIBLE);
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                    }
                }
            }

            // roundSide is passed only for messages with forward type 0; any other type gets 0.
            boolean responseShoeView = getForwardType(chatMessage) == 0;

            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, responseShoeView ? roundSide : 0);
            handleLeftForwardedMsgUI(holder, chatMessage, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, chatMessage, holder.imageFrameLeft, imageContent.isEmpty());

            holder.imageFrameLeft.setPadding(0, 0, 0, 0);

            holder.imgLeftMask.setVisibility(View.GONE);

            // shield text video duration and video size.
            holder.textVideoDurationLeft.setVisibility(View.GONE);
            holder.textVideoSizeLeft.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();

            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);

            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

            handleImageAndTextWidth(false, holder, chatMessage, imageTextWidth, holder.imgLeft.getLayoutParams().width);
        }
    }

    /**
     * Full-screen layout: all three bubble rows are hidden and the image height is the screen
     * width minus 10 dp. For example, at 1080 px wide and density 3.0 the height is 1080 - 30 =
     * 1050.
     */
    private void handleMsgTypeFullScreenImage(ChatMessageHolder holder, Date resourceReceivedTime) {
        holder.textAnnounce.setVisibility(View.GONE);

        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        holder.fullScreenImageMessage.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int headSpace = (int) (10 * metrics.density);
        holder.fullScreenImage.getLayoutParams().height = screenWidth - headSpace;

        holder.fullScreenReadTimeText.setText(timeFormat.format(resourceReceivedTime));

        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

            // thumb_path is required here; without it the catch below leaves the image unset.
            File imageFile = new File(json.get("thumb_path").getAsString());

            if (imageFile.exists()) {
                if (Tools.isImageFileReadable(imageFile)) {
                    Tools.displayImageFromFilePathWithCache(context, holder.fullScreenImage, imageFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "wait for download picture");
                    holder.fullScreenImage.setImageResource(android.R.color.transparent);
                    AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                }
            } else {
                // find http to download
                String keyToDownload = json.get("thumb_key").getAsString();
                String previewImageUrl = keyToDownload;
                // Unlike the inline image path, preview_image_url is read without a has() check,
                // so it must exist whenever thumb_key is empty.
                if (previewImageUrl.length() == 0) {
                    previewImageUrl = json.get("preview_image_url").getAsString();
                }
                // This path starts the download whatever the expired flag says; the inline image
                // path requires expired == 0.
                if (!downloadFile.contains(previewImageUrl)) {
                    downloadFile.add(previewImageUrl);

                    if (keyToDownload.length() == 0) {
                        getPreviewImage(holder, previewImageUrl);
                    } else {
                        ChatMessage m = holder.message;
                        FileManager.getInstance().downloadFile(
                                new AccountManager.OnResponseListener() {
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object downloadFilePath) {
                                        try {
                                            JsonReader reader = new JsonReader(new StringReader(m.getMsg()));
                                            reader.setLenient(true);
                                            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();

                                            if (json.has("zip_password")) {
                                                String password = json.get("zip_password").getAsString();
                                                String sharedFilePath = (String) downloadFilePath;
                                                String decodedFilePath = downloadFilePath + "_folder";
                                                ZipUtil.extractAll(sharedFilePath, decodedFilePath, password);
                                                File zipFile = new File(decodedFilePath);
                                                File imageFile = new File(zipFile, zipFile.list()[0]);

                                                json.addProperty("thumb_path", imageFile.getAbsolutePath());

                                                File oldFile = new File(downloadFilePath.toString());
                                                oldFile.delete();
                                            } else {
                                                json.addProperty("thumb_path", downloadFilePath.toString());
                                            }
                                            // update database
                                            mDBManager.updateMessageById(m.getId(), json.toString());
                                            m.setMsg(json.toString());
                                            notifyDataSetChanged();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // This is the same key added above in this branch,
                                            // since previewImageUrl equals keyToDownload whenever
                                            // keyToDownload is non-empty.
                                            downloadFile.remove(keyToDownload);
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), keyToDownload, keyToDownload, null, account);
                                        } else {
                                            downloadFile.remove(keyToDownload);
                                        }
                                        retry++;
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account), keyToDownload, keyToDownload, null, account);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
