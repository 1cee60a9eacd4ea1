package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private final String TAG = BroadcastMessageAdapter.class.getSimpleName();
    /**
     * Set while a delayed refresh is pending, so at most one is queued however many sending rows
     * are bound.
     */
    private boolean fNeedRefresh = false;

    /**
     * Holds the image_key of every attachment download started by this adapter, so that rebinding
     * a row does not start a second download for the same key. A key is removed only when its
     * download finally fails. After a success it stays, so that key is never downloaded again
     * here.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();
    private String account;
    private BaseActivity context;
    private ImageCache imageCache;
    private Handler mHandler;
    private SecureCommDBManager mDBManager;


    /**
     * Shows an announce attachment parsed from the message JSON ("image_path", optional "expired",
     * "image_key", optional "file_name"). If the local file is missing and not expired, it
     * downloads it, then rewrites the stored message as a local image (type 102) or file (type
     * 105). Any parse or field error falls through to the placeholder in the catch block.
     */
    private void handleMsgTypeAnnounceImage(final BroadcastMessageHolder holder) {
        // Reset every part of the frame first, because the holder may still show state from a row
        // bound earlier.
        showContentFrameByType(holder, holder.imageFrameLeft);
        holder.imageForwardFrameLeft.setVisibility(View.GONE);
        holder.imgLeftMask.setVisibility(View.GONE);
        holder.imageForwardFrameLeft.setVisibility(View.GONE);
        holder.imageFrameLeft.setBackgroundResource(android.R.color.transparent);
        holder.imageFrameLeft.setPadding(0, 0, 0, 0);
        holder.imgLeftMask.setVisibility(View.GONE);
        holder.expiredLeftContainer.setVisibility(View.GONE);
        holder.imageMsgLeft.setVisibility(View.GONE);
        try {
            JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
            // Lenient mode lets the parser accept message text that is not strict JSON.
            reader.setLenient(true);
            JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
            // A missing "image_path" throws here and is handled by the outer catch, which shows
            // the placeholder.
            File file = new File(imgData.get("image_path").getAsString());
            // A missing "expired" counts as 0, i.e. not expired.
            int expired = 0;
            if (imgData.get("expired") != null)
                expired = imgData.get("expired").getAsInt();
            if (!file.exists()) {
                // Placeholder is 146 dp square; at density 2.0 that is 292 px. The cast truncates,
                // so 146 * 1.5 = 219 px exactly.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                // INVISIBLE rather than GONE keeps the container's space, so the placeholder stays
                // the same size whether expired or not.
                if (expired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                // Only expired == 0 triggers a download. Any other value besides 1 shows neither
                // the expired mark nor a download.
                if (expired == 0) {
                    boolean isNotDownload = false;
                    if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
                        downloadFile.add(imgData.get("image_key").getAsString());
                        isNotDownload = true;
                    }
                    if (isNotDownload)
                        FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                                                                             // One counter per listener. Retries pass this same
                                                                             // listener, so the count carries over. That gives
                                                                             // the first attempt plus at most 3 retries (4 in
                                                                             // total).
                                                                             int retry = 0;

                                                                             @Override
                                                                             public void onRequestSuccess(Object result) {
                                                                                 try {
                                                                                     String downloadPath = (String) result;
                                                                                     String announceRaw = "";
                                                                                     // The downloaded content decides the stored type:
                                                                                     // 102 for an image, 105 for any other file.
                                                                                     if (PictureUtil.checkIsImage(downloadPath)) {
                                                                                         announceRaw = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), downloadPath, 0);
                                                                                         // Content is written before the type, so the new
                                                                                         // type is never stored alongside the old announce
                                                                                         // JSON.
                                                                                         mDBManager.updateBroadcastMessageById(holder.message.getId(), announceRaw);
                                                                                         mDBManager.updateBroadcastMessageTypeById(holder.message.getId(), 102);
                                                                                     } else {
                                                                                         String fileName = "";
                                                                                         long filesize = Tools.getFileSize(downloadPath);
                                                                                         // "file_name" is optional. A value that cannot be
                                                                                         // read as a string falls back to an empty name
                                                                                         // instead of dropping the update.
                                                                                         if (imgData.has("file_name")){
                                                                                             try {
                                                                                                 fileName = imgData.get("file_name").getAsString();
                                                                                             }catch (Exception e){
                                                                                                 fileName = "";
                                                                                             }

                                                                                         }
                                                                                         announceRaw = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, filesize, downloadPath);
                                                                                         mDBManager.updateBroadcastMessageById(holder.message.getId(), announceRaw);
                                                                                         mDBManager.updateBroadcastMessageTypeById(holder.message.getId(), 105);
                                                                                     }

                                                                                     // Rebinding lets the row pick up its new type
                                                                                     // instead of the placeholder.
                                                                                     notifyDataSetChanged();
                                                                                 } catch (Exception e) {
                                                                                     // A failure here is only recorded. The key stays in
                                                                                     // downloadFile, so this adapter will not try that
                                                                                     // attachment again.
                                                                                     FirebaseCrashlytics.getInstance().recordException(e);
                                                                                 }


                                                                             }

                                                                             @Override
                                                                             public void onRequestFail(Exception e) {
                                                                                 // FileNotFoundException ends the attempts at once,
                                                                                 // since retrying will not make the attachment
                                                                                 // appear. Other errors retry while retry is 0, 1 or
                                                                                 // 2.
                                                                                 if ((retry < 3) && (!(e instanceof FileNotFoundException))) {
                                                                                     FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                                                                                 } else {
                                                                                     // Dropping the key lets a later bind of this row
                                                                                     // start a fresh download.
                                                                                     downloadFile.remove(imgData.get("image_key").getAsString());
                                                                                 }
                                                                                 retry++;
                                                                             }
                                                                         }
                                , account, PreferenceUtil.getInstance().getToken(account),
                                        imgData.get("image_key").getAsString(),
                                        imgData.get("image_key").getAsString(), null, account);

                }
            } else {
                // local file exists: use the cached bitmap or decode it in the background
                SecureKeyUtil instance = SecureKeyUtil.getInstance();

                // The bitmap cache key is the Base64 of the file's absolute path bytes.
                String identify = instance.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes());

                Bitmap bm = ImageCache.getInstance().getBitmapFromCache(identify);
                if (bm == null) {
                    // Not cached: height is fixed at 290 dp and width is WRAP_CONTENT. The decode
                    // task therefore receives the WRAP_CONTENT constant (-2) as its width string.
                    holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    int width = holder.imgLeft.getLayoutParams().width;
                    int height = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setTag(holder.imgLeftMask);
                    imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(width), String.valueOf(height));
                    // The message container is kept as wide as the image view.
                    holder.imageMsgLeft.getLayoutParams().width = width;
                } else {
                    // Cached: the view and its mask take the bitmap's pixel size, so the mask
                    // covers the image exactly.
                    holder.imgLeft.getLayoutParams().width = bm.getWidth();
                    holder.imgLeft.getLayoutParams().height = bm.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setImageBitmap(bm);
                    holder.imageMsgLeft.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                }
                // The expired overlay is only set when needed; the reset at the top of the method
                // already hid it for other rows.
                if (expired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            }
        } catch (Exception e) {
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

    /**
     * Used for an announce attachment whose type cannot be shown; it displays a fixed notice text.
     */
    private void handleMsgTypeAnnounceUnknown(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.announce_attach_not_support);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
    }

    /**
     * Shows a loading text and starts the attachment download. On success the announce record (not
     * the broadcast message) is rewritten as type 102 or 105.
     */
    private void handleMsgTypeAnnounceLoading(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.msg_loading);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
        // This parse is outside any try, so malformed JSON or a missing "image_key" throws to the
        // caller.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        final JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
        boolean isNotDownload = false;
        if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
            downloadFile.add(imgData.get("image_key").getAsString());
            isNotDownload = true;
        }
        if (isNotDownload) {
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                                                                 // Same retry rule as the image case: the first
                                                                 // attempt plus at most 3 retries, none after
                                                                 // FileNotFoundException.
                                                                 int retry = 0;

                                                                 @Override
                                                                 public void onRequestSuccess(Object result) {
                                                                     try {
                                                                         String downloadPath = (String) result;
                                                                         String announceRaw = "";
                                                                         if (PictureUtil.checkIsImage(downloadPath)) {
                                                                             announceRaw = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), downloadPath, 0);
                                                                             mDBManager.updateAnnounceById(holder.message.getId(), announceRaw);
                                                                             mDBManager.updateAnnounceTypeById(holder.message.getId(), 102);
                                                                         } else {
                                                                             String fileName = "";
                                                                             long filesize = Tools.getFileSize(downloadPath);
                                                                             // Here a "file_name" that cannot be read as a string
                                                                             // throws into the catch below, and no database
                                                                             // update is made.
                                                                             if (imgData.has("file_name"))
                                                                                 fileName = imgData.get("file_name").getAsString();
                                                                             announceRaw = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, filesize, downloadPath);
                                                                             mDBManager.updateAnnounceById(holder.message.getId(), announceRaw);
                                                                             mDBManager.updateAnnounceTypeById(holder.message.getId(), 105);
                                                                         }
                                                                         notifyDataSetChanged();
                                                                     } catch (Exception e) {

                                                                     }
                                                                 }

                                                                 @Override
                                                                 public void onRequestFail(Exception e) {
                                                                     if ((retry < 3) && (!(e instanceof FileNotFoundException))) {
                                                                         FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                                                                     } else {
                                                                         downloadFile.remove(imgData.get("image_key").getAsString());
                                                                     }
                                                                     retry++;
                                                                 }
                                                             }
                    , account, PreferenceUtil.getInstance().getToken(account),
                    imgData.get("image_key").getAsString(),
                    imgData.get("image_key").getAsString(), null, account);
        }
    }

    /**
     * Replaces the body with the removed-message notice; the normal text view is hidden.
     */
    private void handleMsgTypeDeleteMsg(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Same layout as a removed message, with the expired notice.
     */
    private void handleMsgTypeExpiredMsg(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Same layout as a removed message, with the decode-failure notice.
     */
    private void handleMsgTypeDecodeFail(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Own-message variant on the right side; it also hides the send progress icon.
     */
    private void handleMsgTypeDecodeFailOwn(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        holder.imgProgress.setVisibility(View.GONE);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.GONE);
        holder.textDelMessageRight.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageRight.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageRight.setText(" ");
        }
    }

    /**
     * The join text is set only when getConferenceCall() is 1. Other values leave whatever text
     * the holder already had.
     */
    private void handleMsgTypeGroupCallOwn(final BroadcastMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartRight);
        if(msg.getConferenceCall() == 1){
            // The empty string fills the format argument of the string resource.
            String groupCallTxt = context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtRight.setText(groupCallTxt);
            holder.imgProgress.setVisibility(View.GONE);
            holder.textRead.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeGroupCall(final BroadcastMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartLeft);
        if(msg.getConferenceCall() == 1){
            String groupCallTxt = context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtLeft.setText(groupCallTxt);
        }
    }

    /**
     * Own sticker plus send/read status. Status 0 pending, 1 sent, 2 and 3 read as handled below.
     * Any other status only clears the read text.
     */
    private void handleMsgTypeStickerOwn(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean, boolean needReloadAllImage) {
        showContentFrameByType(holder, holder.stickerFrameRight);
        // Hidden by default; the status switch below shows it where needed.
        holder.textRead.setVisibility(View.INVISIBLE);
        if (msgBean.IsValid()) {
            File file = new File(GlobalData.getStickerPathByType(msgBean.getProductId(), msgBean.getStickerId()));
            if (file.exists()) {
                holder.stickerRight.setBackgroundResource(android.R.color.transparent);
                // Clearing first stops a recycled view from briefly showing a previous sticker.
                if (needReloadAllImage) {
                    holder.stickerRight.setImageResource(android.R.color.transparent);
                }
                // Stickers are 160 dp square, e.g. 320 px at density 2.0.
                holder.stickerRight.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerRight.setFailureListener(e -> {
                    Log.d(TAG, e.getMessage());
                });
                Tools.displaySticker(context, holder.stickerRight, file.getAbsolutePath());
            } else {
                // The sticker is not on disk: download it once and refresh the list when done. A
                // failed download is only logged, with no retry.
                holder.stickerRight.setTag("");
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgBean.getProductId(), msgBean.getStickerId(), null, account);
            }
        }
        switch (message.getStatus()) {
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 3:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                // Read-to-delete messages show a burn countdown in place of a reader count.
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    int numReader = 0;
                    if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                        // The reader count is the number of comma-separated entries, e.g. "a,b,c"
                        // gives 3. Trailing empty entries are dropped by split, so "a,b," gives 2.
                        // A null or empty value gives 0.
                        String[] readMember = message.getReadMember().split(",");
                        numReader = readMember.length;
                    }
                    holder.textRead.setText(" " + numReader);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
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
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // A status 0 message that is no longer in the handling map is treated as failed.
                // One that is still there is shown as sending.
                if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // still being sent: refresh the list once after a delay
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        // Refreshes after 10 * 1000 = 10,000 ms. The flag is cleared before the
                        // refresh, so a row still sending schedules the next one when rebound.
                        // This repeats about every 10 s until it leaves the handling map.
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            default:
                holder.textRead.setText("");
        }
    }

    /**
     * Sticker from another sender. Same loading rules as the own variant, but no status display.
     */
    private void handleMsgTypeSticker(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean, boolean needReloadAllImage) {
        showContentFrameByType(holder, holder.stickerFrameLeft);
        if (msgBean.IsValid()) {
            File file = new File(GlobalData.getStickerPathByType(msgBean.getProductId(), msgBean.getStickerId()));
            if (file.exists()) {
                holder.stickerLeft.setBackgroundResource(android.R.color.transparent);
                if (needReloadAllImage) {
                    holder.stickerLeft.setImageResource(android.R.color.transparent);
                }
                holder.stickerLeft.getLayoutParams().width = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.getLayoutParams().height = (int) (160 * context.getResources().getDisplayMetrics().density);
                holder.stickerLeft.setFailureListener(e -> {
                    Log.d(TAG, e.getMessage());
                });
                Tools.displaySticker(context, holder.stickerLeft, file.getAbsolutePath());
            } else {
                holder.stickerLeft.setTag("");
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, msgBean.getProductId(), msgBean.getStickerId(), null, account);
            }
        }
    }
}
