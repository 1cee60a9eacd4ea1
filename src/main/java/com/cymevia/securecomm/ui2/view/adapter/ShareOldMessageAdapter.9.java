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
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private Handler mHandler;
    private BaseActivity context;
    private SecureCommDBManager mDBManager;
    private ArrayList<ChatMessage> chatList;
    private boolean fNeedRefresh = false;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private ImageCache imageCache;
    private String account;
    private static long expiredTime;

    // Messages older than 30 days do not show the share button
    static {
        // The cutoff is computed once, when the class loads, not on each bind. 30 * 24 * 3600
        // gives 2,592,000, and the long 1000l makes the product 2,592,000,000 ms. A screen left
        // open keeps the cutoff from its start.
        expiredTime = SyncTimeUtil.getTime() - 30 * 24 * 3600 * 1000l;
    }

    /**
     * Binds a video message sent by this account in the right-hand frames. It shows size,
     * duration, play or download state, and the thumbnail, and starts a thumbnail download when
     * none is on disk.
     */
    private void handleMsgTypeVideoOwn(final ChatMessageHolder holder, final ChatMessage msgObj, boolean resetToDefault){
        showContentFrameByType(holder, holder.videoFrameRight);
        enableDialogRightFrame(holder, holder.videoFrameRight);
        hideDialogIfNotForwarded(holder,msgObj,holder.videoFrameRight);
        holder.videoFrameRight.setPadding(0, 0, 0, 0);
        holder.textRead.setVisibility(View.INVISIBLE);
        holder.videoProgressRight.setVisibility(View.GONE);
        handleRightForwardedMsgUI(holder,msgObj,holder.videoFrameRight);

        if(DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
            holder.videoStatusRight.setVisibility(View.GONE);
            holder.videoProgressRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
        }else{
            holder.videoStatusRight.setVisibility(View.VISIBLE);
            holder.videoProgressRight.setVisibility(View.GONE);
            if(msgObj.getTrTime() > expiredTime && !msgObj.isReadToDeleteMsg())
                holder.shareMediaImgRight.setVisibility(View.VISIBLE);
        }
        try {
            // The message body is JSON, parsed leniently. Any parse error, a non-object root, or a
            // missing thumb_path or thumb_key ends in the catch block, which shows the
            // placeholder.
            JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
            jr.setLenient(true);
            JsonObject mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
            // Size and duration are shown only when greater than zero. A zero, negative or missing
            // value hides the label.
            if(mJsonRoot.get("video_size") != null && mJsonRoot.get("video_size").getAsLong() > 0)
            {
                Double video_size = mJsonRoot.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeRight, video_size);
            }else {
                holder.textVideoSizeRight.setVisibility(View.GONE);
            }

            if(mJsonRoot.get("video_duration") != null && mJsonRoot.get("video_duration").getAsLong() > 0)
            {
                long duration = mJsonRoot.get("video_duration").getAsLong();

                // duration is in milliseconds. Minutes are not wrapped into hours, so 3,725,000 ms
                // shows as 62:05.
                int s = (int) (duration / 1000) % 60 ;
                int m = (int) ((duration / (1000*60)) );

                holder.textVideoDurationRight.setVisibility(View.VISIBLE);
                holder.textVideoDurationRight.setText(String.format("%02d",m) +":"+ String.format("%02d",s));
            }else {
                holder.textVideoDurationRight.setVisibility(View.GONE);
            }

            int isExpired;
            // A missing "expired" field counts as 0. Only a value of exactly 1 is treated as
            // expired.
            if(mJsonRoot.get("expired") != null) {
                isExpired =mJsonRoot.get("expired").getAsInt();
            }else{
                isExpired =0;
            }

            // While a download is in progress the status icon was already hidden above, so it is
            // left alone here. An absent or empty video_path shows the download icon, any other
            // value shows the play icon.
            if(!DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
                if(isExpired == 1) {
                    holder.videoStatusRight.setVisibility(View.GONE);
                }else{
                    holder.videoStatusRight.setVisibility(View.VISIBLE);
                    if(mJsonRoot.get("video_path") != null){
                        if(mJsonRoot.get("video_path").getAsString().isEmpty()){
                            holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                        }else{
                            holder.videoStatusRight.setImageResource(R.drawable.img_video_play);
                        }
                    }else{
                        holder.videoStatusRight.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            // With no thumb_path field this throws and the placeholder from the catch block is
            // shown.
            File previewFile = new File(mJsonRoot.get("thumb_path").getAsString());
            if(previewFile.exists()) {
                holder.expiredVideoRightContainer.setVisibility(View.GONE);
                holder.videoRight.setBackgroundResource(android.R.color.transparent);

                // On the own side the thumbnail also reloads when status is 1, not only when
                // resetToDefault is set.
                if(resetToDefault || msgObj.getStatus() == 1) {
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoRight.setTag(holder.videoRightMask);

                    // The cache lookup key is the Base64 of the absolute path bytes. With no
                    // cached bitmap, the view keeps WRAP_CONTENT width and a 260 dp height, e.g.
                    // 780 px at density 3.
                    String pathKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(previewFile.getAbsolutePath()).getBytes());
                    Bitmap mBitmap = imageCache.getBitmapFromCache(pathKey);
                    if(mBitmap == null){
                        holder.videoRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoRight.getLayoutParams().height =  (int)(260 * this.context.getResources().getDisplayMetrics().density);
                    }else{
                        holder.videoRight.getLayoutParams().width = mBitmap.getWidth();
                        holder.videoRight.getLayoutParams().height = mBitmap.getHeight();

                        holder.videoRightMask.getLayoutParams().width = holder.videoRight.getLayoutParams().width;
                        holder.videoRightMask.getLayoutParams().height = holder.videoRight.getLayoutParams().height;
                    }
                    // The current layout size is passed to the load task as its bounds, as
                    // strings, together with the reload flag.
                    int maxWidth = holder.videoRight.getLayoutParams().width;
                    int maxHeight = holder.videoRight.getLayoutParams().height;

                    int reload = 0;
                    // reload becomes 1 only when getForwardType returns 0.
                    if(getForwardType(msgObj) == 0){
                        reload = 1;
                    }

                    imageCache.newTask(this.context, holder.videoRight).executeOnExecutor(
                            Executors.getInstance(),
                            previewFile.getAbsolutePath(),
                            String.valueOf(maxWidth),
                            String.valueOf(maxHeight),
                            String.valueOf(reload),
                            String.valueOf(1));
                }

                if(isExpired == 1) {
                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon);
                }
            }else{
                // Clears the image left from an earlier bind before deciding how to fetch a
                // preview.
                if(resetToDefault)
                    holder.videoRight.setImageResource(android.R.color.transparent);

                String thumbKey = mJsonRoot.get("thumb_key").getAsString();
                String fileUrl;
                // An empty thumb_key falls back to preview_image_url, which is fetched with
                // getPreviewImage instead of FileManager.
                if(thumbKey.length() == 0){
                    fileUrl = mJsonRoot.get("preview_image_url").getAsString();
                }else{
                    fileUrl = thumbKey;
                }
                if(isExpired == 1) {
                    // Expired with no local thumbnail: a fixed 146 dp square, e.g. 292 px at
                    // density 2, with the expired icon.
                    holder.videoRight.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoRight.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
                    holder.videoRight.setBackgroundResource(R.drawable.image_background);
                    holder.videoRight.setImageResource(android.R.color.transparent);
                    holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
                }
                else if(!this.downloadFile.contains(fileUrl)){
                    //Download preview image
                    this.downloadFile.add(fileUrl);
                    if(thumbKey.length() == 0){
                        getPreviewImage(holder, fileUrl);
                    }else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int fRetry = 0;
                            @Override
                            public void onRequestSuccess(Object fileStorePath) {
                                try{
                                    // Reads holder.message when the download finishes, not msgObj,
                                    // and parses it again. Other fields are written back as they
                                    // are, with only thumb_path added or replaced.
                                    JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
                                    jr.setLenient(true);
                                    JsonObject re_mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();

                                    if(re_mJsonRoot.has("zip_password")){
                                        ZipUtil.extractAll((String) fileStorePath, fileStorePath + "_folder" , re_mJsonRoot.get("zip_password").getAsString());

                                        File folder = new File(fileStorePath + "_folder");
                                        // Takes the first entry of the extracted folder as the
                                        // thumbnail. If extraction leaves no entry, this throws
                                        // and the catch below leaves the stored message unchanged.
                                        File inFile = new File(folder, folder.list()[0]);
                                        re_mJsonRoot.addProperty("thumb_path", inFile.getAbsolutePath());

                                        new File(fileStorePath.toString()).deleteOnExit();
                                    }else{
                                        re_mJsonRoot.addProperty("thumb_path", fileStorePath.toString());
                                    }

                                    mDBManager.updateMessageById(holder.message.getId(), re_mJsonRoot.toString());
                                    // The own side also moves the message status to 4 through
                                    // updateMessageStatusIfNewer. The left-side handler only
                                    // updates the message body.
                                    mDBManager.updateMessageStatusIfNewer(holder.message.getId(), 4);

                                    // Rebinding now finds thumb_path on disk and loads the
                                    // thumbnail from the file.
                                    notifyDataSetChanged();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                // Retries reuse this same listener, so fRetry counts across
                                // attempts and allows up to three re-downloads. A
                                // FileNotFoundException stops at once. Giving up removes the key
                                // from downloadFile so a later bind can request it again.
                                if(fRetry < 3 && !(e instanceof FileNotFoundException)){
                                    FileManager.getInstance().downloadFile(this,
                                            account,
                                            PreferenceUtil.getInstance().getToken(account),
                                            thumbKey,
                                            thumbKey,
                                            null,
                                            account);
                                }else{
                                    downloadFile.remove(thumbKey);
                                }

                                fRetry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
                    }
                }
            }
        }catch(Exception ex){
            // Any failure while reading the message shows the same 146 dp expired placeholder as
            // an expired video without a thumbnail.
            holder.videoRight.getLayoutParams().width = (int)(146 * context.getResources().getDisplayMetrics().density);
            holder.videoRight.getLayoutParams().height = (int)(146 * context.getResources().getDisplayMetrics().density);

            holder.expiredVideoRightContainer.setVisibility(View.VISIBLE);
            holder.videoRight.setBackgroundResource(R.drawable.image_background);
            holder.videoRight.setImageResource(android.R.color.transparent);
            holder.videoExpiredRight.setImageResource(R.drawable.expired_icon_2);
        }

        // Sets the delivery indicator from the status. 404 shows the failure icon, 0 to 3 are
        // pending, and 4 shows only the read-to-delete countdown. 5 shows an empty read label, and
        // 6 shows the read icon or the countdown.
        switch (msgObj.getStatus()){
            case 404:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                holder.imgProgress.setImageResource(R.drawable.chta_failure);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);

                // A message still in status 0 to 3 after 15 minutes (1000 * 60 * 15 = 900,000 ms)
                // is shown as failed. Otherwise one refresh is scheduled 10 s later.
                if((SyncTimeUtil.getTime() - msgObj.getTrTime()) > 1000 * 60 * 15){
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                }else{
                    // fNeedRefresh is shared by all rows, so at most one delayed refresh is
                    // pending however many rows are sending. Each refresh rebinds the rows, and
                    // any still sending schedules the next one.
                    if(!this.fNeedRefresh){
                        this.fNeedRefresh = true;
                        this.mHandler.postDelayed(() -> {
                            ShareOldMessageAdapter.this.fNeedRefresh = false;
                            // The list is sorted before notifying, so rows come back in
                            // ChatMessage order after a status change.
                            Collections.sort(chatList);
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }

                break;
            case 4:
                holder.imgProgress.setVisibility(View.GONE);
                if(msgObj.isReadToDeleteMsg()){
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(msgObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                }else{
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
            case 5:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                holder.textRead.setText("");
                break;
            case 6:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if(msgObj.isReadToDeleteMsg()){
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(msgObj.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                }else{
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                holder.textRead.setText("");
        }
    }

    /**
     * Binds a received video in the left-hand frames. It follows the same steps as the own-side
     * handler, but loads the thumbnail only when resetToDefault is set, does not touch the status
     * after a download, and shows no delivery indicator.
     */
    private void handleMsgTypeVideo(final ChatMessageHolder holder, final ChatMessage msgObj, final MsgContentBean aBeanLeft, boolean resetToDefault){
        showContentFrameByType(holder, holder.videoFrameLeft);
        enableDialogLeftFrame(holder, holder.videoFrameLeft);
        hideDialogIfNotForwarded(holder,msgObj,holder.videoFrameLeft);
        holder.videoFrameLeft.setPadding(0, 0, 0, 0);
        handleLeftForwardedMsgUI(holder,msgObj,holder.videoFrameLeft);
        holder.videoProgressLeft.setVisibility(View.GONE);

        if(DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
            holder.videoStatusLeft.setVisibility(View.GONE);
            holder.videoProgressLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setProgress(DataManager.getInstance().getDownloadingVideoMessage().get(holder.message.getId()));
        }else{
            holder.videoStatusLeft.setVisibility(View.VISIBLE);
            holder.videoProgressLeft.setVisibility(View.GONE);
            if(msgObj.getTrTime() > expiredTime && !msgObj.isReadToDeleteMsg())
                holder.shareMediaImgLeft.setVisibility(View.VISIBLE);
        }

        try {
            JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
            jr.setLenient(true);
            JsonObject mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
            if(mJsonRoot.get("video_size") != null && mJsonRoot.get("video_size").getAsLong() > 0)
            {
                Double video_size = mJsonRoot.get("video_size").getAsDouble();
                setFileSize(holder.textVideoSizeLeft, video_size);
            }else {
                holder.textVideoSizeLeft.setVisibility(View.GONE);
            }

            if(mJsonRoot.get("video_duration") != null && mJsonRoot.get("video_duration").getAsLong() > 0)
            {
                long duration = mJsonRoot.get("video_duration").getAsLong();
                int s = (int) (duration / 1000) % 60 ;
                int m = (int) ((duration / (1000*60)) );

                holder.textVideoDurationLeft.setVisibility(View.VISIBLE);
                holder.textVideoDurationLeft.setText(String.format("%02d",m) +":"+ String.format("%02d",s));
            }else {
                holder.textVideoDurationLeft.setVisibility(View.GONE);
            }

            int isExpired;
            if(mJsonRoot.get("expired") != null) {
                isExpired = mJsonRoot.get("expired").getAsInt();
            }else{
                isExpired = 0;
            }

            if(!DataManager.getInstance().getDownloadingVideoMessage().containsKey(msgObj.getId())){
                if(isExpired == 1) {
                    holder.videoStatusLeft.setVisibility(View.GONE);
                }else{
                    holder.videoStatusLeft.setVisibility(View.VISIBLE);
                    if(mJsonRoot.get("video_path") != null){
                        if(mJsonRoot.get("video_path").getAsString().isEmpty()){
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                        }else{
                            holder.videoStatusLeft.setImageResource(R.drawable.img_video_play);
                        }
                    }else{
                        holder.videoStatusLeft.setImageResource(R.drawable.img_video_download);
                    }
                }
            }

            File previewFile = new File(mJsonRoot.get("thumb_path").getAsString());
            if(previewFile.exists()) {
                holder.expiredVideoLeftContainer.setVisibility(View.GONE);
                holder.videoLeft.setBackgroundResource(android.R.color.transparent);

                // Unlike the own side, status 1 alone does not trigger a reload here.
                if(resetToDefault) {
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    holder.videoLeft.setTag(holder.videoLeftMask);

                    String pathKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(previewFile.getAbsolutePath()).getBytes());
                    Bitmap mBitmap = imageCache.getBitmapFromCache(pathKey);
                    if(mBitmap == null){
                        holder.videoLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.videoLeft.getLayoutParams().height =  (int)(260 * this.context.getResources().getDisplayMetrics().density);
                    }else{
                        holder.videoLeft.getLayoutParams().width = mBitmap.getWidth();
                        holder.videoLeft.getLayoutParams().height = mBitmap.getHeight();

                        holder.videoLeftMask.getLayoutParams().width = holder.videoLeft.getLayoutParams().width;
                        holder.videoLeftMask.getLayoutParams().height = holder.videoLeft.getLayoutParams().height;
                    }
                    int maxWidth = holder.videoLeft.getLayoutParams().width;
                    int maxHeight = holder.videoLeft.getLayoutParams().height;

                    int reload = 0;
                    if(getForwardType(msgObj) == 0){
                        reload = 1;
                    }

                    imageCache.newTask(this.context, holder.videoLeft).executeOnExecutor(
                            Executors.getInstance(),
                            previewFile.getAbsolutePath(),
                            String.valueOf(maxWidth),
                            String.valueOf(maxHeight),
                            String.valueOf(reload),
                            String.valueOf(1));
                }

                if(isExpired == 1) {
                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoExpiredLeft.setImageResource(R.drawable.expired_icon);
                }
            }else {
                if(resetToDefault)
                    holder.videoLeft.setImageResource(android.R.color.transparent);

                final String thumbKey = mJsonRoot.get("thumb_key").getAsString();
                String fileUrl;
                if(thumbKey.length() == 0){
                    fileUrl = mJsonRoot.get("preview_image_url").getAsString();
                }else{
                    fileUrl = thumbKey;
                }
                if(isExpired == 1) {
                    holder.videoLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.videoLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);

                    holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
                    holder.videoLeft.setBackgroundResource(R.drawable.image_background);
                    holder.videoLeft.setImageResource(android.R.color.transparent);
                    // The received side uses its own expired placeholder icon.
                    holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
                }
                else if(!this.downloadFile.contains(fileUrl)){
                    this.downloadFile.add(fileUrl);
                    if(thumbKey.length() == 0){
                        getPreviewImage(holder, fileUrl);
                    }else {
                        FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                            int fRetry = 0;
                            @Override
                            public void onRequestSuccess(Object fileStorePath) {
                                try{
                                    JsonReader jr = new JsonReader(new StringReader(holder.message.getMsg()));
                                    jr.setLenient(true);
                                    JsonObject re_mJsonRoot = new JsonParser().parse(jr).getAsJsonObject();
                                    if(re_mJsonRoot.has("zip_password")){
                                        ZipUtil.extractAll((String) fileStorePath, fileStorePath + "_folder" , re_mJsonRoot.get("zip_password").getAsString());

                                        File folder = new File(fileStorePath + "_folder");
                                        File inFile = new File(folder, folder.list()[0]);
                                        re_mJsonRoot.addProperty("thumb_path", inFile.getAbsolutePath());

                                        new File(fileStorePath.toString()).deleteOnExit();
                                    }else{
                                        re_mJsonRoot.addProperty("thumb_path", fileStorePath.toString());
                                    }

                                    // Only the message body is updated here, and the status stays
                                    // as it is.
                                    mDBManager.updateMessageById(holder.message.getId(), re_mJsonRoot.toString());
                                    notifyDataSetChanged();
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                if(fRetry < 3 && !(e instanceof FileNotFoundException)){
                                    FileManager.getInstance().downloadFile(this,
                                            account,
                                            PreferenceUtil.getInstance().getToken(account),
                                            thumbKey,
                                            thumbKey,
                                            null,
                                            account);
                                }else{
                                    // Removing the key lets a later bind try the download again.
                                    downloadFile.remove(thumbKey);
                                }

                                fRetry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
                    }
                }
            }
        }catch(Exception ex){
            holder.videoLeft.getLayoutParams().width = (int)(146 * context.getResources().getDisplayMetrics().density);
            holder.videoLeft.getLayoutParams().height = (int)(146 * context.getResources().getDisplayMetrics().density);

            holder.expiredVideoLeftContainer.setVisibility(View.VISIBLE);
            holder.videoLeft.setBackgroundResource(R.drawable.image_background);
            holder.videoLeft.setImageResource(android.R.color.transparent);
            holder.videoExpiredLeft.setImageResource(R.drawable.video_expired_icon_2);
        }
    }
}
