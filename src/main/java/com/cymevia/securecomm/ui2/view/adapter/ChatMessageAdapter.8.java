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
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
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
import java.util.Collections;
import java.util.List;

public class ChatMessageAdapter extends BaseMessageAdapter {
    private static float defaultSize = -1;
    private static long expiredTime = 0l;

    static {
        // Computed once when the class loads, so the cutoff stays fixed for the life of the
        // process. It is 30 days before the synced clock: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000
        // ms.
        expiredTime = SyncTimeUtil.getTime() - (30L * 24 * 60 * 60 * 1000);
    }

    private SecureCommDBManager mDBManager;
    private Handler mHandler;
    private String account;
    private BaseActivity context;
    private ArrayList<ChatMessage> chatList;
    private boolean fNeedRefresh = false;
    /**
     * Keys of downloads already requested, so rebinding the same row does not start a second
     * request. The list is wrapped so that adds during binding and removes from download callbacks
     * go through one lock.
     */
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<>());
    private ImageCache imageCache;


    /**
     * Binds an outgoing image or GIF message to the right-hand views. The message body is lenient
     * JSON: "thumb_path" is read for every message, "gif_key" for GIFs whose file is absent, and
     * "thumb_key" for images whose thumbnail file is absent. If any of these is missing, or any
     * parse step throws, the outer catch takes over. The read and status indicator at the end are
     * set whether or not that happens.
     */
    private void handleMsgTypeImageOwn(ChatMessageHolder holder, ChatMessage sms, MsgContentBean messageContentBean, boolean isDelayImageBmpp) {
        int textLength = 0;
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
            jsonReader.setLenient(true);
            JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();

            File thumbFile = new File(jsonObject.get("thumb_path").getAsString());
            File gifFile = new File("");
            if (jsonObject.get("gif_path") != null) {
                gifFile = new File(jsonObject.get("gif_path").getAsString());
            }
            String caption = "";
            if (jsonObject.get("msg") != null) {
                caption = jsonObject.get("msg").getAsString();
            }

            if (!caption.isEmpty()) {
                holder.imageMsgRight.setVisibility(View.VISIBLE);
                holder.imageMsgRight.setText(caption);
                holder.imageMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                Rect bounds = new Rect();
                CharSequence textSpan = holder.imageMsgRight.getText();
                holder.imageMsgRight.getPaint().getTextBounds(textSpan.toString(), 0, textSpan.length(), bounds);
                textLength = bounds.width();
            } else {
                holder.imageMsgRight.setVisibility(View.GONE);
            }

            int width = 0, height = 0;
            float aspectRatio = 0.0f;
            if (jsonObject.get("image_width") != null) {
                width = jsonObject.get("image_width").getAsInt();
            }
            if (jsonObject.get("image_height") != null) {
                height = jsonObject.get("image_height").getAsInt();
            }
            // This is width over height; for example, 1080 x 1920 gives 0.5625. If either size is
            // missing, the result is 0, Infinity or NaN, but it is only used when both sizes are
            // positive.
            aspectRatio = (width * 1.0f / (height * 1.0f));
            // The share icon is shown only for messages newer than the 30-day cutoff that are not
            // read-to-delete.
            if (sms.getTrTime() > expiredTime) {
                if (!sms.isReadToDeleteMsg()) {
                    holder.shareMediaImgRight.setVisibility(View.VISIBLE);
                }
            }
            int isExpired = 0;
            if (jsonObject.get("expired") != null) {
                isExpired = jsonObject.get("expired").getAsInt();
            }
            if (isGifMessage(sms)) {
                if (gifFile.exists()) {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if (isDelayImageBmpp) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    // Without stored sizes, the thumbnail is measured and the result is written
                    // back to the database. Later binds then take the cheaper aspect-ratio path.
                    if (width <= 0 || height <= 0) {
                        Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                        holder.imgRight.getLayoutParams().width = sizePoint.x;
                        holder.imgRight.getLayoutParams().height = sizePoint.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(sms.getId(), jsonObject.toString());
                    } else {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    }
                    handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    GlideApp.with(context).load(gifFile).transform(new GlideRoundTransform(2))
                            .placeholder(R.color.transparent)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.imgRight);
                } else {
                    if (width <= 0 || height <= 0) {
                        Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                        holder.imgRight.getLayoutParams().width = sizePoint.x;
                        holder.imgRight.getLayoutParams().height = sizePoint.y;
                        jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                        jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        mDBManager.updateMessageById(sms.getId(), jsonObject.toString());
                    } else {
                        Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                        holder.imgRight.getLayoutParams().width = point.x;
                        holder.imgRight.getLayoutParams().height = point.y;
                    }
                    if (isExpired == 1) {
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        handleImageAndTextWidth(false, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                    } else {
                        holder.expiredRightContainer.setVisibility(View.INVISIBLE);
                    }
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                    // A missing "gif_key" throws here, and the outer catch then decides what is
                    // drawn.
                    String gifKey = jsonObject.get("gif_key").getAsString();
                    if (isExpired == 0) {
                        final ChatMessage gifMessage = holder.message;
                        // Only runs when the media has not expired. Once the GIF lands, the whole
                        // list is refreshed after 300 ms so this row rebinds and finds the file on
                        // disk.
                        DownloadService.getInstance(account).addDownloadTask(holder.message.getId(), account, 6,
                                gifMessage, gifKey, new DownloadService.DownloadServiceListener() {
                                    @Override
                                    public void onDownloaded(long id) {
                                        AndroidUtilities.runOnUIThread(() -> ChatMessageAdapter.this.notifyDataSetChanged(), 300L);
                                    }

                                    @Override
                                    public void onDownloadFailed(long id, String reason) {
                                    }
                                });
                    }
                }
            } else {
                if (!thumbFile.exists()) {
                    // Fixed 146 dp placeholder while the thumbnail is fetched; at density 2.0 this
                    // is 292 px square.
                    holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(R.drawable.image_background);
                    holder.imgRight.setImageResource(android.R.color.transparent);
                    String thumb_key = jsonObject.get("thumb_key").getAsString();
                    String downloadKey = thumb_key;
                    // An empty "thumb_key" means the thumbnail is fetched from "preview_image_url"
                    // instead, if that field is present.
                    if (thumb_key.length() == 0) {
                        if (jsonObject.has("preview_image_url")) {
                            downloadKey = jsonObject.get("preview_image_url").getAsString();
                        }
                    }
                    if (isExpired == 0) {
                        // The key is added before the request, so repeated binds during the
                        // download are ignored.
                        if (downloadFile.contains(downloadKey) == false) {
                            downloadFile.add(downloadKey);
                            if (thumb_key.length() == 0) {
                                getPreviewImage(holder, downloadKey);
                            } else {
                                final ChatMessage receivedMessages = holder.message;
                                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                    // The retry count is per listener. Retries pass this same
                                    // listener back in, so the count carries over between
                                    // attempts.
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object response) {
                                        try {
                                            // The message is parsed again from the captured
                                            // message, not the outer JSON, because the row may
                                            // have been rebound to another message by the time
                                            // this runs.
                                            JsonReader jsonReader = new JsonReader(new StringReader(receivedMessages.getMsg()));
                                            jsonReader.setLenient(true);

                                            JsonObject jsonObject = new JsonParser().parse(jsonReader).getAsJsonObject();
                                            // Protected archives are extracted into "<downloaded
                                            // path>_folder". The first entry becomes the
                                            // thumbnail, and only then is the archive deleted. An
                                            // empty folder throws and is caught below.
                                            if (jsonObject.has("zip_password")) {
                                                ZipUtil.extractAll((String) response, response + "_folder"
                                                        , jsonObject.get("zip_password").getAsString());
                                                File outDir = new File(response + "_folder");
                                                jsonObject.addProperty("thumb_path", new File(outDir, outDir.list()[0]).getAbsolutePath());
                                                new File(response.toString()).delete();
                                            } else {
                                                jsonObject.addProperty("thumb_path", response.toString());
                                            }
                                            mDBManager.updateMessageById(
                                                    receivedMessages.getId(),
                                                    jsonObject.toString());
                                            mDBManager.updateMessageStatusIfNewer(
                                                    receivedMessages.getId(),
                                                    3);
                                            // The in-memory message is updated as well, so the
                                            // refresh that follows sees the new "thumb_path"
                                            // without reading the database.
                                            receivedMessages.setMsg(jsonObject.toString());
                                            notifyDataSetChanged();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            // Runs on success and on a parse or extract failure,
                                            // so a later bind can request the file again.
                                            downloadFile.remove(thumb_key);
                                        }

                                    }

                                    @Override
                                    public void onRequestFail(Exception error) {
                                        // Retries are made while the count is 0, 1 or 2, which
                                        // allows at most four attempts. A FileNotFoundException is
                                        // never retried.
                                        if (retry < 3 && !(error instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadFile(this, account,
                                                    PreferenceUtil.getInstance().getToken(account),
                                                    thumb_key, thumb_key, null, account);
                                        } else {
                                            downloadFile.remove(thumb_key);
                                        }
                                        retry++;
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account), thumb_key, thumb_key, null, account);
                            }
                        }
                    }
                } else {
                    holder.expiredRightContainer.setVisibility(View.GONE);
                    holder.imgRight.setBackgroundResource(android.R.color.transparent);
                    if (isDelayImageBmpp) {
                        holder.imgRight.setImageResource(android.R.color.transparent);
                    }
                    holder.imgRight.setTag(R.id.tag_img_mask, holder.imgRightMask);
                    Bitmap bitmap = null;
                    String cacheKey = thumbFile.getAbsolutePath();
                    SecureKeyUtil.getInstance();
                    // Bitmap cache entries are keyed by the Base64 form of the thumbnail's
                    // absolute path.
                    String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(cacheKey).getBytes());
                    bitmap = ImageCache.getInstance().getBitmapFromCache(key);

                    if (bitmap != null) {
                        holder.imgRight.getLayoutParams().width = bitmap.getWidth();
                        holder.imgRight.getLayoutParams().height = bitmap.getHeight();
                        holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
                        holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
                        boolean hasMoreRightMessage = handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
                        boolean isNoRotaionSquare = false;
                        if (!hasMoreRightMessage) {
                            if (getForwardType(sms) == 0) {
                                isNoRotaionSquare = true;
                            }
                        }
                        boolean isCommonText = caption.isEmpty();
                        // Rounded variants are cached per corner style and caption presence
                        String imageKey = key + "_" + (isNoRotaionSquare ? 1 : 0) + "_" + (isCommonText ? 1 : 0);
                        Bitmap _bitmap = imageCache.getBitmapFromCache(imageKey);
                        if (_bitmap == null) {
                            // The corner radius is 8 dp, which is 24 px at density 3.0.
                            int radius = (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density);
                            _bitmap = Tools.getRoundedCornerBitmap(bitmap, radius,
                                    isNoRotaionSquare == true ? true : false, isCommonText);
                        }
                        holder.imgRight.setImageBitmap(_bitmap);
                    } else {
                        // No cached bitmap, so the size comes from the stored metadata or from
                        // measuring the file. The JSON is written back in both cases.
                        if (width <= 0 || height <= 0) {
                            Point sizePoint = DataGenerator.measureImageSize(thumbFile);
                            holder.imgRight.getLayoutParams().width = sizePoint.x;
                            holder.imgRight.getLayoutParams().height = sizePoint.y;
                            jsonObject.addProperty("image_width", holder.imgRight.getLayoutParams().width);
                            jsonObject.addProperty("image_height", holder.imgRight.getLayoutParams().height);
                        } else {
                            Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
                            holder.imgRight.getLayoutParams().width = point.x;
                            holder.imgRight.getLayoutParams().height = point.y;
                        }
                        mDBManager.updateMessageById(sms.getId(), jsonObject.toString());

                        int widthNew = holder.imgRight.getLayoutParams().width;
                        int heightNew = holder.imgRight.getLayoutParams().height;
                        boolean hasMoreRightMessage_ = handleImageAndTextWidth(true, holder, sms, textLength, widthNew);
                        boolean isNoRotaionSquare_ = false;
                        if (!hasMoreRightMessage_) {
                            if (getForwardType(sms) == 0) {
                                isNoRotaionSquare_ = true;
                            }
                        }
                        boolean isCommonText_ = caption.isEmpty();
                        // The task arguments are strings: path, width, height, square flag and
                        // caption-empty flag. The two flags are 1 or 0, in the same order and
                        // meaning as the parts of the variant key above.
                        imageCache.newTask(context, holder.imgRight).
                                executeOnExecutor(Executors.getInstance(), thumbFile.getAbsolutePath(),
                                        String.valueOf(widthNew), String.valueOf(heightNew),
                                        String.valueOf(isNoRotaionSquare_ == true ? 1 : 0),
                                        String.valueOf(isCommonText_ == true ? 1 : 0));
                    }

                    if (isExpired == 1) {
                        holder.imgRightMask.setVisibility(View.VISIBLE);
                        holder.expiredRightContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
                    }
                }
            }

            // Shared tail for every successful branch. Forwarding and frame decoration are applied
            // only after the image size has been settled.
            int forwardType = getForwardType(sms);
            int isSquare = forwardType == 0 ? 1 : 0;
            showContentFrameByType(holder, holder.imageFrameRight);
            enableImageDialogRightFrame(holder, holder.imageFrameRight, isSquare);
            handleRightForwardedMsgUI(holder, sms, holder.imageFrameRight);
            handleDialogFrameShoeHide(holder, sms, holder.imageFrameRight, caption.isEmpty());
            holder.imageFrameRight.setPadding(0, 0, 0, 0);
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.imgRightMask.setVisibility(View.GONE);
            holder.textVideoDurationRight.setVisibility(View.GONE);
            holder.textVideoSizeRight.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (sms.getStatus() == 4 || sms.getStatus() == 5) {
                holder.imgRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.expiredRightContainer.setVisibility(View.VISIBLE);
                holder.imgRight.setBackgroundResource(R.drawable.image_background);
                holder.imgRight.setImageResource(android.R.color.transparent);
                holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);
                handleImageAndTextWidth(true, holder, sms, textLength, holder.imgRight.getLayoutParams().width);
            }
        }

        // Delivery indicator. A fromDevice of 3 or 4 gets a fixed icon, and any other value falls
        // through to the status switch.
        if (sms.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (sms.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (sms.getStatus()) {
                case 0:
                case 1:
                case 2:

                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // A message still in status 0, 1 or 2 more than 900,000 ms (15 minutes) after
                    // its time is shown as failed.
                    if ((SyncTimeUtil.getTime() - sms.getTrTime()) > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        // Only one refresh is pending at a time, however many rows bind. After 10
                        // s the list is re-sorted, the unsent ids are recomputed and everything
                        // rebinds, so rows that pass the 15-minute mark switch to the failure
                        // icon.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10 * 1000);
                        }
                    }
                    break;
                case 4:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 5:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (sms.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(sms.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    if (sms.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(sms.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
            }
        }
    }

}
