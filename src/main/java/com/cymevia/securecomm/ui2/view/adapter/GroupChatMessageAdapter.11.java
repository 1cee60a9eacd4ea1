package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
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

// Adapts group chat messages for display.
public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private final String TAG = GroupChatMessageAdapter.class.getSimpleName();
    private BaseActivity context;
    private String account;
    private ArrayList<String> downloadFile = new ArrayList<>();

    private static float defaultSize = -1.0F;
    /**
     * Computed once, when the class loads, not on each bind. 30*24*60*60 = 2,592,000 still fits in
     * an int, and the trailing 1000L turns the product into a long. That gives 2,592,000,000 ms,
     * which is above Integer.MAX_VALUE and would overflow as an int.
     */
    private static long expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 60 * 60 * 1000L;
    private ImageCache imageCache;
    private SecureCommDBManager mDBManager;

    private void handleMsgTypeImage(GroupChatMessageHolder holder, GroupChatMessage message, boolean isSelectable) {
        int widthCaption = 0;
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            // Lenient parsing accepts message bodies that are not strict JSON.
            reader.setLenient(true);
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            // thumb_path is required. If it is missing, getAsString fails and the catch at the end
            // shows the placeholder.
            File pathThumbFile = new File(json.get("thumb_path").getAsString());
            File pathGifFile = new File("");
            if (json.get("gif_path") != null)
                pathGifFile = new File(json.get("gif_path").getAsString());
            String strCaption = "";
            if (json.get("msg") != null) {
                strCaption = json.get("msg").getAsString();
            }


            if (!strCaption.isEmpty()) {
                holder.imageMsgLeft.setVisibility(View.VISIBLE);
                holder.imageMsgLeft.setText(strCaption);
                // The text and size are set before measuring, so the bounds match what is drawn.
                holder.imageMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect textSize = new Rect();
                CharSequence textStr = holder.imageMsgLeft.getText();
                holder.imageMsgLeft.getPaint().getTextBounds(textStr.toString(), 0, textStr.length(), textSize);
                // The caption width is later compared with the image width to size the frame.
                widthCaption = textSize.width();

            } else {
                holder.imageMsgLeft.setVisibility(View.GONE);
                widthCaption = 0;
            }

            int width = 0;
            int height = 0;
            if (json.get("image_width") != null)
                width = json.get("image_width").getAsInt();
            if (json.get("image_height") != null)
                height = json.get("image_height").getAsInt();
            float ratio = 1.0f * width / (height * 1.0f);
            // The share button is shown only for messages newer than expiredTime that are not
            // read-to-delete.
            if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {//30days
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
            }

            int expired = 0;
            if (json.get("expired") != null)
                expired = json.get("expired").getAsInt();
            if (isGifMessage(message)) {
                if (pathGifFile.exists()) {
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                    if (isSelectable) {
                        holder.imgLeft.setImageResource(android.R.color.transparent);
                    }
                    holder.imgLeft.setTag(null);
                    // ratio is used only when both sides are positive. With height 0 it would be
                    // NaN or infinite.
                    if (width > 0 && height > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        // With no stored dimensions, the size comes from the thumb file. It is
                        // written back into the message so later binds take the aspect-ratio path.
                        Point size = DataGenerator.measureImageSize(pathThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), json.toString());
                    }
                    handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);
                    GlideApp.with(context).load(pathGifFile).transform(new GlideRoundTransform(2)).placeholder(R.color.transparent).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgLeft);
                } else {
                    if (width > 0 && height > 0) {
                        Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                    } else {
                        Point size = DataGenerator.measureImageSize(pathThumbFile);
                        holder.imgLeft.getLayoutParams().width = size.x;
                        holder.imgLeft.getLayoutParams().height = size.y;
                        json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                        json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                        mDBManager.updateMessageById(message.getId(), json.toString());
                    }
                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    } else
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                    // gif_key is required here. If it is missing, the exception lands in the final
                    // catch.
                    String gif_key = json.get("gif_key").getAsString();
                    if (expired == 0) {
                        GroupChatMessage mediaMsg = holder.message;
                        // Downloads only when the media is not marked expired. On success, the
                        // list refreshes on the UI thread after 300 ms.
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(),
                                account,
                                7,
                                mediaMsg,
                                gif_key,
                                new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        AndroidUtilities.runOnUIThread(() -> {
                                            notifyDataSetChanged();
                                        }, 300);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String description) {

                                    }
                                });
                    }
                }
            } else {

                if (!pathThumbFile.exists()) {
                    // 146 dp square placeholder. At density 2.0 this is 292 × 292 px.
                    holder.imgLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
                    holder.imgLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getLayoutParams().width);
                    } else
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                    String key = json.get("thumb_key").getAsString();
                    // Without a thumb key, the preview image url is fetched instead
                    String fileKey = key;
                    // An empty thumb_key means the preview image URL, when present, is fetched
                    // instead.
                    if (key.length() == 0) {
                        if (json.has("preview_image_url")) {
                            fileKey = json.get("preview_image_url").getAsString();
                        }
                    }
                    // downloadFile stops repeated binds of the same row from starting a second
                    // download of the same key.
                    if (expired == 0 && !downloadFile.contains(fileKey)) {
                        downloadFile.add(fileKey);
                        if (key.length() == 0) {
                            getPreviewImage(holder, fileKey);
                        } else
                            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                // Keeps the message that was bound when the request started. If
                                // the holder is rebound to another row meanwhile, the result is
                                // still written to this message.
                                final GroupChatMessage downloadMsg = holder.message;
                                int retry = 0;

                                @Override
                                public void onRequestSuccess(Object responseObject) {
                                    try {
                                        // Parses downloadMsg's own body, not the outer json, so
                                        // the update applies to the message that owns this
                                        // download.
                                        JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
                                        reader.setLenient(true);
                                        JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                                        if (json.has("zip_password")) {
                                            // A zip_password means the download is an archive. It
                                            // is extracted into "<path>_folder" and its first
                                            // listed entry becomes the thumb. An empty folder
                                            // throws, which is caught below.
                                            ZipUtil.extractAll((String) responseObject, responseObject + "_folder", json.get("zip_password").getAsString());
                                            File folder = new File(responseObject + "_folder");
                                            json.addProperty("thumb_path", new File(folder, folder.list()[0]).getAbsolutePath());
                                            new File(responseObject.toString()).deleteOnExit();
                                        } else
                                            json.addProperty("thumb_path", responseObject.toString());
                                        // Both the database row and the in-memory message get the
                                        // new thumb_path. The next bind then finds the file and
                                        // takes the display branch.
                                        mDBManager.updateGroupMessageById(downloadMsg.getId(), json.toString());
                                        downloadMsg.setMsg(json.toString());
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        downloadFile.remove(key);
                                    }
                                }

                                @Override
                                public void onRequestFail(Exception ex) {
                                    // Re-requests with the same listener, so retry counts across
                                    // attempts. It is checked before it is incremented, so values
                                    // 0, 1 and 2 allow three re-requests, four tries in all. A
                                    // FileNotFoundException never retries.
                                    if (retry < 3 && !(ex instanceof FileNotFoundException)) {
                                        FileManager.getInstance().downloadFile(this,
                                                account, PreferenceUtil.getInstance().getToken(account),
                                                key,
                                                key,
                                                null, account);
                                    } else
                                        downloadFile.remove(key);
                                    retry++;
                                }
                            }, account, PreferenceUtil.getInstance().getToken(account), key, key, null, account);

                    }
                } else {
                    if (!message.isReadToDeleteMsg())
                        holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                    if (isSelectable) {
                        holder.imgLeft.setImageResource(android.R.color.transparent);
                    }
                    holder.imgLeft.setTag(R.id.tag_img_mask, holder.imgLeftMask);
                    // The cache key is the Base64 of the thumb's absolute path bytes, so one
                    // bitmap is cached per file path.
                    String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(pathThumbFile.getAbsolutePath()).getBytes());
                    Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                    if (bitmap == null) {
                        if (width > 0 && height > 0) {
                            Point size = DataGenerator.getImageWidthHeightByAspectRatio(ratio, 0.80689657f);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                        } else {
                            Point size = DataGenerator.measureImageSize(pathThumbFile);
                            holder.imgLeft.getLayoutParams().width = size.x;
                            holder.imgLeft.getLayoutParams().height = size.y;
                            json.addProperty("image_width", holder.imgLeft.getLayoutParams().width);
                            json.addProperty("image_height", holder.imgLeft.getLayoutParams().height);
                            mDBManager.updateMessageById(message.getId(), json.toString());
                        }

                        int mWidth = holder.imgLeft.getLayoutParams().width;
                        int mHeight = holder.imgLeft.getLayoutParams().height;
                        int cornerCrop = 0;
                        // Square corners are cropped only when handleImageAndTextWidth returns
                        // false and the message is not forwarded.
                        if (!handleImageAndTextWidth(false, holder, message, widthCaption, mWidth) && getForwardType(message) == 0) {
                            cornerCrop = 1;
                        }
                        int noTail = 0;
                        // A caption-less image is drawn without a tail.
                        if (strCaption.isEmpty())
                            noTail = 1;
                        // If the file is not yet readable, the list is redrawn after 300 ms. This
                        // repeats on each bind until the file can be read.
                        if (Tools.isImageFileReadable(pathThumbFile)) {
                            imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), pathThumbFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(cornerCrop), String.valueOf(noTail));
                        } else {
                            Log.d(TAG, "wait for download image");
                            holder.imgLeft.setImageResource(android.R.color.transparent);
                            AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                        }

                    } else {

                        // Sizes the view, and its mask, from the cached bitmap rather than from
                        // the JSON dimensions.
                        holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                        holder.imgLeft.getLayoutParams().height = bitmap.getHeight();

                        holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                        holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;

                        int mWidth = holder.imgLeft.getLayoutParams().width;
                        int mHeight = holder.imgLeft.getLayoutParams().height;
                        int cornerCrop = 0;
                        if (!handleImageAndTextWidth(false, holder, message, widthCaption, mWidth) && getForwardType(message) == 0) {
                            cornerCrop = 1;
                        }
                        int noTail = 0;
                        if (strCaption.isEmpty())
                            noTail = 1;
                        // The rounded variant is keyed by the crop and tail flags as well as the
                        // path. For example, cornerCrop 1 and noTail 0 give key + "_1_0".
                        String originKey = key + "_" + cornerCrop + "_" + noTail;
                        Bitmap mCache = imageCache.getBitmapFromCache(originKey);
                        if (mCache == null) {
                            // The corner radius is 8 dp, so on a display with density 3.0 it is 24
                            // px.
                            mCache = Tools.getRoundedCornerBitmap(bitmap, (int) (SecureCommApplication.getContext().getResources().getDisplayMetrics().density * 8.0F), cornerCrop == 1, noTail == 1);
                        }
                        holder.imgLeft.setImageBitmap(mCache);
                    }
                    if (expired == 1) {
                        holder.imgLeftMask.setVisibility(View.VISIBLE);
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                    }
                }
            }
            // A nonzero forward type marks the message as forwarded.
            boolean used = getForwardType(message) != 0;
            showContentFrameByType(holder, holder.imageFrameLeft);
            enableImageDialogLeftFrame(holder, holder.imageFrameLeft, used ? 0 : 1);
            handleLeftForwardedMsgUI(holder, message, holder.imageFrameLeft);
            handleDialogFrameShoeHide(holder, message, holder.imageFrameLeft, strCaption.isEmpty());
            holder.imageFrameLeft.setPadding(0, 0, 0, 0);
            holder.imgLeftMask.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            holder.imgLeft.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.imgLeft.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
            handleImageAndTextWidth(false, holder, message, widthCaption, holder.imgLeft.getWidth());
        }

    }

}
