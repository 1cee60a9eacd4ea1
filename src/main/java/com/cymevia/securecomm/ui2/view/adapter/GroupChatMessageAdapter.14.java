package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private String account;
    /**
     * Keys of attachment downloads started by this adapter. A key is added before the request and
     * removed only when retries give up, so rebinding a row never starts a second download for the
     * same key. After a success the key stays listed.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();

    private SecureCommDBManager mDBManager;
    private ImageCache imageCache;
    private BaseActivity context;

    private static long expiredTime;
    static {
        // Computed once when the class loads and never refreshed, so the cutoff stays fixed for
        // the life of the process. The long cast keeps the product out of int range: 30 days is
        // 2,592,000,000 ms, above the int maximum of 2,147,483,647.
        expiredTime = SyncTimeUtil.getTime() - (long) 30 * 24 * 60 * 60 * 1000; // 30 days
    }

    private void handleMsgTypeFile(GroupChatMessageHolder holder, GroupChatMessage message) {
        showContentFrameByType(holder, holder.fileFrameLeft);
        enableDialogLeftFrame(holder, holder.fileFrameLeft);
        handleLeftForwardedMsgUI(holder, message, holder.fileFrameLeft);
        holder.fileFrameLeft.setPadding(0, 0, 0, 0);
        // Lenient mode accepts loosely formed JSON, but the parse is not wrapped here. A message
        // that is not a JSON object throws out of this method.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject msgJson = new JsonParser().parse(reader).getAsJsonObject();
        int fileExpired = 0;

        // A missing "expired" field counts as not expired (0).
        if (msgJson.get("expired") != null) {
            fileExpired = msgJson.get("expired").getAsInt();
        }
        // While a download is tracked, the bar and label show its stored percent, for example 45
        // as "45 % ".
        if (DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(message.getId())) {
            holder.fileDownloadingFrameLeft.setVisibility(View.VISIBLE);
            holder.fileMaskLeft.setBackground(context.getDrawable(R.drawable.file_background_black_40));
            if(DataManager.getInstance().getDownloadingGroupFileMessage() != null) {
                holder.fileProgressLeft.setVisibility(View.VISIBLE);
                holder.fileProgressLeft.setProgress(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()));
                holder.textFileProgressLeft.setText(DataManager.getInstance().getDownloadingGroupFileMessage().get(holder.message.getId()) + " % ");
            }
        } else {
            // check expired file
            if (fileExpired == 1) {
                holder.fileProgressLeft.setVisibility(View.INVISIBLE);
                holder.textFileProgressLeft.setText("Expired");
            }else {
                holder.fileDownloadingFrameLeft.setVisibility(View.INVISIBLE);
                holder.fileMaskLeft.setBackground(null);
                // The share button shows only for messages newer than the 30-day cutoff that are
                // not read-to-delete. Otherwise it keeps whatever visibility the recycled holder
                // already had.
                if (message.getTrTime() > expiredTime && !message.isReadToDeleteMsg()) {
                    holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
                }
            }
        }
        String fileName = getFileName(msgJson);
        holder.textFileNameLeft.setText(getFileName(msgJson));
        holder.fileImageLeft.setImageResource(Tools.getFileIconResource(fileName));
        // The long size widens to double. A missing or non-numeric "file_size" gives 0, which
        // hides the size label.
        double fileSize = getFileSizeFromMsg(msgJson);
        if (fileSize > 0) {
            setFileSize(holder.textFileSizeLeft, fileSize);
        } else {
            holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns "" when "file_name" is absent or cannot be read as a string.
     */
    private String getFileName(JsonObject msgJson) {
        String fileName = "";
        try {
            if (msgJson.has("file_name")) {
                fileName = msgJson.get("file_name").getAsString();
            }
        } catch (Exception e) {}
        return fileName;
    }

    /**
     * Returns 0 when "file_size" is absent or cannot be read as a long.
     */
    private long getFileSizeFromMsg(JsonObject msgJson) {
        long fileSize = 0;
        try {
            if(msgJson.has("file_size")) {
                fileSize = msgJson.get("file_size").getAsLong();
            }
        } catch (Exception e) {}
        return fileSize;
    }

    private void handleMsgTypeAnnounceImage(GroupChatMessageHolder holder) {
        // The holder may be recycled, so the overlays are reset to hidden first and shown again
        // only when this message needs them.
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
            reader.setLenient(true);
            JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
            File imgFile = new File(imgData.get("image_path").getAsString());
            int imageExpired = (imgData.get("expired") != null ? imgData.get("expired").getAsInt() : 0);
            if (imgFile.exists()) {
                // The cache key is the Base64 form of the image's absolute path.
                String encoded = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(encoded);
                if (bitmap == null) {
                    holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if (imageExpired == 1) {
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    } else {
                        holder.imgLeft.getLayoutParams().height = (int) (290 * context.getResources().getDisplayMetrics().density);
                    }
                    // reqWidth carries the WRAP_CONTENT constant (-2), not a pixel count. Only
                    // reqHeight is a pixel size: 290dp at density 2.0 gives 580px.
                    int reqWidth = holder.imgLeft.getLayoutParams().width;
                    int reqHeight = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setTag(holder.imgLeftMask);
                    imageCache.newTask(context, holder.imgLeft).executeOnExecutor(Executors.getInstance(), imgFile.getAbsolutePath(), String.valueOf(reqWidth), String.valueOf(reqHeight));
                    holder.imageMsgLeft.getLayoutParams().width = reqWidth;
                } else {
                    // With a cached bitmap, the image, its mask and the message frame all take the
                    // bitmap's own size.
                    holder.imgLeft.getLayoutParams().width = bitmap.getWidth();
                    holder.imgLeft.getLayoutParams().height = bitmap.getHeight();
                    holder.imgLeftMask.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                    holder.imgLeftMask.getLayoutParams().height = holder.imgLeft.getLayoutParams().height;
                    holder.imgLeft.setImageBitmap(bitmap);
                    holder.imageMsgLeft.getLayoutParams().width = holder.imgLeft.getLayoutParams().width;
                }
                // An expired image keeps its picture but is covered by the mask and the expired
                // badge.
                if (imageExpired == 1) {
                    holder.imgLeftMask.setVisibility(View.VISIBLE);
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            } else {
                // No local file yet: the view shows a 146dp square placeholder, 292px at density
                // 2.0, until the download finishes and the list rebinds.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                if (imageExpired == 1) {
                    holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                }
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
                // Downloads only when the attachment is not expired and no download for this key
                // is already running.
                if (imageExpired == 0 && !downloadFile.contains(imgData.get("image_key").getAsString())) {
                    downloadFile.add(imgData.get("image_key").getAsString());
                    FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                        int retry = 0;

                        @Override
                        public void onRequestSuccess(Object data) {
                            // The downloaded path decides the new stored type: 102 (image) or 105
                            // (file). The stored message text is rewritten with the local path,
                            // then the whole list is rebound so the row is drawn again with its
                            // new type.
                            try {
                                String path = (String) data;
                                if (PictureUtil.checkIsImage(path)) {
                                    String updateMsg = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), path, 0);
                                    mDBManager.updateGroupMessageById(holder.message.getId(), updateMsg);
                                    // announce image message type
                                    mDBManager.updateGroupMessageTypeById(holder.message.getId(), 102);
                                } else {
                                    long fileSize = Tools.getFileSize(path);
                                    String fileName = "";

                                    if (imgData.has("file_name")) {
                                        try {
                                            fileName = imgData.get("file_name").getAsString();
                                        } catch (Exception e) {
                                        }
                                    }

                                    String updateMsg = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, fileSize, path);
                                    mDBManager.updateGroupMessageById(holder.message.getId(), updateMsg);
                                    // announce file message type
                                    mDBManager.updateGroupMessageTypeById(holder.message.getId(), 105);
                                }
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onRequestFail(Exception e) {
                            // Retries the same request with this listener, so the counter carries
                            // across attempts. The counts go 0, 1 and 2 before each retry,
                            // allowing 3 retries (4 attempts in all). FileNotFoundException stops
                            // at once. Giving up frees the key, so a later bind may start a new
                            // download.
                            if (retry >= 3 || e instanceof FileNotFoundException)  {
                                downloadFile.remove(imgData.get("image_key").getAsString());
                            } else {
                                FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                            }
                            retry++;
                        }
                    }, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                }
            }
        } catch (Exception e) {
            // Any failure in this method, such as a missing "image_path" or "image_key" or a bad
            // parse, shows the same placeholder with the expired badge.
            holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
            holder.expiredLeftContainer.setVisibility(View.VISIBLE);
            holder.imgLeft.setBackgroundResource(R.drawable.image_background);
            holder.imgLeft.setImageResource(android.R.color.transparent);
            holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
        }
    }

    private void handleMsgTypeAnnounceUnknown(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.announce_attach_not_support);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
    }

    /**
     * A loading row starts the attachment download. When it succeeds, the stored announce becomes
     * an image or file row.
     */
    private void handleMsgTypeAnnounceLoading(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textMessageLeft.setText(R.string.msg_loading);
        } catch (Exception e) {
            holder.textMessageLeft.setText(" ");
        }
        // Parsing and the "image_key" lookup are not guarded. A bad message throws out of this
        // method after the loading text is already set.
        JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
        reader.setLenient(true);
        JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
        if (!downloadFile.contains(imgData.get("image_key").getAsString())) {
            downloadFile.add(imgData.get("image_key").getAsString());
            FileManager.getInstance().downloadAnnounceAttach(new AccountManager.OnResponseListener() {
                int retry = 0;

                @Override
                public void onRequestSuccess(Object data) {
                    // Same outcome as the group-message path, but it writes to the announce
                    // records. Any exception here is dropped without being recorded.
                    try {
                        String path = (String) data;
                        if (PictureUtil.checkIsImage(path)) {
                            String updateMsg = MqttMessageUtil.createLocalAnnounceImageMessage(imgData.get("image_key").getAsString(), path, 0);
                            mDBManager.updateAnnounceById(holder.message.getId(), updateMsg);
                            // announce image message type
                            mDBManager.updateAnnounceTypeById(holder.message.getId(), 102);
                        } else {
                            long fileSize = Tools.getFileSize(path);
                            String fileName = "";
                            if (imgData.has("file_name")) {
                                fileName = imgData.get("file_name").getAsString();
                            }
                            String updateMsg = MqttMessageUtil.createLocalAnnounceFileMessage(imgData.get("image_key").getAsString(), fileName, fileSize, path);
                            mDBManager.updateAnnounceById(holder.message.getId(), updateMsg);
                            // announce file message type
                            mDBManager.updateAnnounceTypeById(holder.message.getId(), 105);
                        }
                        notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    if (retry >= 3 || e instanceof FileNotFoundException) {
                        downloadFile.remove(imgData.get("image_key").getAsString());
                    } else {
                        FileManager.getInstance().downloadAnnounceAttach(this, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
                    }
                    retry++;
                }
            }, account, PreferenceUtil.getInstance().getToken(account), imgData.get("image_key").getAsString(), imgData.get("image_key").getAsString(), null, account);
        }
    }

    /**
     * Shows only the removal notice. If the string cannot be set, a single space is used instead.
     */
    private void handleMsgTypeDeleteMsg(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeExpiredMsg(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeDecodeFail(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        try {
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    /**
     * Own message that failed to decode: shown on the right side with the send progress indicator
     * hidden.
     */
    private void handleMsgTypeDecodeFailOwn(GroupChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        holder.imgProgress.setVisibility(View.GONE);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textDelMessageRight.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageRight.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageRight.setText(" ");
        }
    }

    /**
     * The join text and the hiding of progress and read state happen only when getConferenceCall()
     * is 1. Otherwise the views keep whatever the recycled holder last held.
     */
    private void handleMsgTypeGroupCallOwn(GroupChatMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartRight);
        if (msg.getConferenceCall() == 1) {
            String conferenceCall = this.context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtRight.setText(conferenceCall);
            holder.imgProgress.setVisibility(View.GONE);
            holder.textRead.setVisibility(View.GONE);
        }
    }

    /**
     * As with own calls, the join text is set only when getConferenceCall() is 1.
     */
    private void handleMsgTypeGroupCall(GroupChatMessageHolder holder, MsgContentBean msg) {
        showContentFrameByType(holder, holder.groupCallStartLeft);
        if (msg.getConferenceCall() == 1) {
            String conferenceCall = this.context.getString(R.string.join_conference_call, "");
            holder.joinConferenceTxtLeft.setText(conferenceCall);
        }
    }
}
