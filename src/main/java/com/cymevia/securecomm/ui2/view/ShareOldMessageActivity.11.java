package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class ShareOldMessageActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        OnMediaClickListener,
        SendMessageCallBack,
        OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {
    public static ShareOldMessageActivity instance;
    private static final String TAG;

    private ShareOldMessageAdapter adapter;

    private Contact contact;
    private SecureCommDBManager dbManager;

    private SendMessagePresenter sendMessagePresenter;

    private TextView textMute;

    private Handler mHandler;

    private String mCurrentVideoPath = "";

    private View menuView = null;

    private HashMap<Integer, Long> sendMessage;

    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();

    private boolean hasUnsended = false;

    /**
     * Handles the result of the image picker. A single "imagePath" is sent at once on the calling
     * thread; otherwise "data" is split into several paths that are processed on a worker thread.
     */
    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
        Tools.setMarketingMissionLog(34, account);

        showMenu(BaseChatRoomActivity.MenuState.Normal);

        final String imagesData = data.getStringExtra("data");
        final String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");

        // 如果有 imagePath 可以直接拿到圖片路徑,處理單張圖片後直接 return
        if(imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            Point size = new Point(0, 0);
            File files[] = PictureUtil.handleImage(imagePath, size, account);
            final int fWidth = size.x;
            final int fHeight = size.y;
            // imageMessage is sent as the caption only on this single-image path; each image from
            // the multi-image path gets an empty caption.
            sendMessagePresenter.sendImageMessage(contact, files, fWidth, fHeight, imageMessage);
            hasUnsended = false;
            return;
        }

        // 如果沒有 imagePath ，改用多個以 | 分隔的圖片路徑,並在 thread 裡面完成圖片處理和發送
        if(imagesData != null) {
            new Thread(){
                @Override
                public void run() {
                    // The bar is escaped because split takes a regex. For example "a.jpg|b.jpg"
                    // gives two paths, each sent as its own message.
                    String[] datas = imagesData.split("\\|");
                    for (int i = 0; i < datas.length; i++) {
                        String imagePath = datas[i];
                        Log.d(TAG, "choose image:" + imagePath);
                        if (imagePath == null) {
                            mHandler.post(
                                    () -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show()
                            );
                            continue;
                        }

                        Point size = new Point(0, 0);
                        File files[] = PictureUtil.handleImage(imagePath, size, account);
                        final int fWidth = size.x;
                        final int fHeight = size.y;
                        // An image that handleImage could not process is skipped with no toast,
                        // and the loop goes on to the next path.
                        if (files != null) {
                            sendMessagePresenter.sendImageMessage(contact, files, fWidth, fHeight, "");
                            hasUnsended = false;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Sends a video in stages. The message row is saved before transcoding starts. Then the
     * thumbnail is zipped and uploaded, then the video, and only then is the message sent. The
     * status is set to 1, 2 and 3 along the way.
     */
    private void sendVideo(Intent data) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
        showMenu(BaseChatRoomActivity.MenuState.Normal);

        // Without storage permission the method asks for it and returns, and this intent is not
        // sent.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            return;
        }

        mCurrentVideoPath = data.getStringExtra("data");

        if (mCurrentVideoPath.isEmpty()) {
            Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // One AES key per video. It is stored in the message JSON by saveVideoText and used as the
        // password for both zip archives.
        final String zipPassword = SecureKeyUtil.getInstance().createAesKey();
        final long messageId = saveVideoText(mCurrentVideoPath, zipPassword);
        hasUnsended = false;
        refresh();

        final VideoRecordUtil.MediaTranscoderUIListener listener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File thumbFile) {
                updateVideoMessage(messageId, thumbFile);
                handleScrollBar();
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                // Transcoding fills the first 20 of the 0..100 bar. For example, progress 0.5
                // shows 10.
                adapter.setVideoProgress(messageId, (int) (progress * 20));
            }

            @Override
            public void onUITranscodeCompleted(final File[] files) {
                new Thread() {
                    public void run() {
                        // files[1] is the transcoded video and files[0] is the uploaded thumbnail.
                        // The message gets the video path, size and duration, then status 1.
                        updateVideoMessage(messageId, files);
                        dbManager.updateMessageStatusById(messageId, 1);
                        handleScrollBar();
                        runOnUiThread(() -> adapter.setVideoProgress(messageId, 20));

                        final File destFile = new File(files[0].getAbsolutePath() + ".zip");
                        // Any zip left at the same path from an earlier attempt is removed before
                        // a new one is written.
                        if (destFile.exists())
                            destFile.delete();
                        try {
                            ZipUtil.zipFile(destFile.getAbsolutePath(), files[0], zipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        final File destFile2 = new File(files[1].getAbsolutePath() + ".zip");
                        if (destFile2.exists())
                            destFile2.delete();
                        try {
                            // These size reads only fill local values and do not change what gets
                            // uploaded.
                            long size = files[1].length() / 1024;
                            int a = Integer.parseInt(String.valueOf(size));
                            ZipUtil.zipFile(destFile2.getAbsolutePath(), files[1], zipPassword);
                            File video = new File(destFile2.getAbsolutePath());
                            size = video.length() / 1024;
                            a = Integer.parseInt(String.valueOf(size));
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        int task = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object obj) {
                                new Thread() {
                                    public void run() {
                                        FileData fileData = (FileData) obj;
                                        // A null message means the row was deleted while
                                        // uploading. The chain then stops and the video is never
                                        // uploaded.
                                        ChatMessage curMessage = dbManager.getMessageById(messageId);
                                        if (curMessage == null)
                                            return;

                                        // deleteOnExit keeps the zip until the process ends; it
                                        // does not delete it now.
                                        destFile.deleteOnExit();
                                        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
                                        jobj.addProperty("thumb_key", fileData.getKey());
                                        jobj.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));

                                        dbManager.updateMessageById(messageId, jobj.toString());
                                        // Status 2 marks that the thumbnail is uploaded and the
                                        // video is not yet.
                                        dbManager.updateMessageStatusById(messageId, 2);

                                        // 縮圖上傳完成再上傳影片
                                        refreshNoScroll();

                                        FileManager fileManager = FileManager.getInstance();
                                        AccountManager.OnResponseListener recordUploadListener = new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object obj) {
                                                new Thread() {
                                                    public void run() {
                                                        mHandler.post(() -> {
                                                            // The bar is removed as soon as the video upload
                                                            // reports success, before the JSON is updated.
                                                            adapter.removeVideoProgress(messageId);
                                                            refreshNoScroll();
                                                        });

                                                        FileData fileData = (FileData) obj;
                                                        ChatMessage curMessage = dbManager.getMessageById(messageId);
                                                        if (curMessage == null)
                                                            return;

                                                        destFile2.deleteOnExit();
                                                        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
                                                        jobj.addProperty("video_key", fileData.getKey());
                                                        jobj.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        dbManager.updateMessageById(messageId, jobj.toString());
                                                        // Status 3 marks both uploads as done. Message type
                                                        // 6 is the video type, the same value
                                                        // onCreateContextMenu routes to menuMsgTypeVideo.
                                                        dbManager.updateMessageStatusById(messageId, 3);
                                                        sendMessagePresenter.sendMessage(contact, String.valueOf(messageId), curMessage, "", 6);

                                                        refreshNoScroll();
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception ex) {
                                            }
                                        };
                                        // The upload fills the last 80 of the bar, after the 20
                                        // used by transcoding. For example, upload progress 50
                                        // shows 50*80/100+20 = 60.
                                        int recordTask = fileManager.uploadFileV3(recordUploadListener, PreferenceUtil.getInstance().getAccountId(account),
                                                PreferenceUtil.getInstance().getToken(account), destFile2,
                                                (taskId, progress) -> mHandler.post(() -> adapter.setVideoProgress(messageId, progress * 80 / 100 + 20)));

                                        // This replaces the thumbnail task under the same message
                                        // id, so the map holds the upload currently running for
                                        // that message.
                                        uploadFileTask.put(messageId, recordTask);
                                    }
                                }.start();
                            }

                            // A failed thumbnail upload leaves the message at status 1 with
                            // nothing reported to the UI.
                            @Override
                            public void onRequestFail(Exception ex) {
                            }
                        }, PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account), destFile,
                                (taskId, progress) -> Log.i(TAG, taskId + " x " + progress));

                        uploadFileTask.put(messageId, task);
                    }
                }.start();
            }

            @Override
            public void onUITranscodeCanceled() {
                // Cancel and failure only clear the progress bar. The saved row keeps its status,
                // so the video context menu offers delete and resend for it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeVideoProgress(messageId);
                        refreshNoScroll();
                    }
                });
            }

            @Override
            public void onUITranscodeFailed() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeVideoProgress(messageId);
                        refreshNoScroll();
                    }
                });
            }
        };

        new Thread(() -> VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, listener, true, account)).start();
    }

    /**
     * Reloads the contact because the settings screen may have changed mute or block. Then the
     * mute label, the no-disturb icon and the wallpaper are refreshed from the stored values.
     */
    private void handleReqChatRoomSetting(final int requestCode, Intent data)
    {
        contact = dbManager.getContactByAccountName(contact.getAccountName());

        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);

            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);

            showDisableMuteImgBtn();
        }

        // A blocked contact shows the block view instead of a no-disturb icon.
        if(!contact.getBlock())
            showNoDisturbIcon(this.getNoDisturbIconType(contact));
        else
            setBlockView();

        updateChatWallpaper(true);
    }

    /**
     * Saves a local video message with empty thumbnail and URL fields, which the upload steps fill
     * in later. Returns the new message id.
     */
    private long saveVideoText(String videoUrl, String aesKey) {
        long chatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        // The chat room is created on demand. Its id is then read again below instead of using -1.
        if (chatRoomId == -1)
            dbManager.createNewChatRoom(contact.getId());

        // One sync time is used as both the send time and the sort time.
        final Long lSubTime = SyncTimeUtil.getTime();
        final long messageId = dbManager.saveTextMessage(
                dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                6, 1, -1,
                this.account,
                MqttMessageUtil.createLocalVideoMessage("", "", "", videoUrl, 0, 0, aesKey, 0),
                lSubTime,
                0L, "", 0, true, lSubTime, PreferenceUtil.getInstance().getUUID(account),
                contact.getRead_to_delete_millisecond());
        return messageId;
    }

    private void updateVideoMessage(long messageId, File thumbFile) {
        ChatMessage curMessage = dbManager.getMessageById(messageId);
        // Only "thumb_path" is added, and the other keys in the stored JSON stay as they are.
        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
        jobj.addProperty("thumb_path", thumbFile.getAbsolutePath());

        dbManager.updateMessageById(messageId, jobj.toString());
    }

    private void updateVideoMessage(long messageId, File[] videoFiles) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(videoFiles[1].getAbsolutePath());

        ChatMessage curMessage = dbManager.getMessageById(messageId);
        JsonObject jobj = (new JsonParser()).parse(curMessage.getMsg()).getAsJsonObject();
        jobj.addProperty("video_path", videoFiles[1].getAbsolutePath());
        jobj.addProperty("video_size", videoFiles[1].length());
        // MediaMetadataRetriever reports the duration as a string of milliseconds, which is stored
        // as a long.
        jobj.addProperty("video_duration", Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

        dbManager.updateMessageById(messageId, jobj.toString());
    }

    //------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menuView = v;

        // 30 天內的訊息才可轉發或儲存
        final long validTime = com.cymevia.securecomm.ui.util.SyncTimeUtil.getTime() - 2592000000L;

        // Every message row view must carry its ChatMessage as the view tag.
        ChatMessage message = (ChatMessage) menuView.getTag();

        //檢查message type
        int msgType = message.getMsgType();
        switch (msgType) {
            case 2:
                menuMsgTypeImage(menu, message, v, validTime);
                break;
            case 3:
                menuMsgTypeVoice(menu, message, v, validTime);
                break;
            case 6:
                menuMsgTypeVideo(menu, message, v, validTime);
                break;
            case 7:
                menuMsgTypeSticker(menu, message, v, validTime);
                break;
            case 8:
                menuMsgTypeFile(menu, message, v, validTime);
                break;
            case 33:
                menuMsgTypeSticker(menu, message, v, validTime);
                break;
            case 34:
                menuMsgTypeContactInfo(menu, message, v, validTime);
                break;
            // Type 300 gets no menu items at all.
            case 300:
                break;
            // These types can only be deleted.
            case 1:
            case 400:
            case 401:
            case 700:
            case 701:
            case 702:
            case 800:
            case 906:
                menu.add(0, v.getId(), 0, R.string.btn_delete);
                break;
            default:
                menuMsgTypeDefault(menu, message, v, validTime);
                break;
        }
    }

    /**
     * An own image below status 3 is still unsent and only offers delete, and resend after 15
     * minutes. Sent or received images get the full menu.
     */
    private void menuMsgTypeImage(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 3 && mySelf) {
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            // 900000 ms is 15 minutes since trTime.
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            // Reply needs a global id above 1.
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                // Saving is allowed when the file is on the device or the message is under 30 days
                // old.
                if ((checkHaveFile(message)) || (message.getTrTime() > validTime)) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                }
            }
            menu.add(0, v.getId(), 5, R.string.item_read_info);
            menu.add(0, v.getId(), 6, R.string.btn_delete);
        }
    }

    /**
     * Contact cards use a lower threshold: only status 0 from self counts as unsent.
     */
    private void menuMsgTypeContactInfo(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 1 && mySelf) {
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);
                menu.add(0, v.getId(), 2, R.string.btn_reminder);
            }
            menu.add(0, v.getId(), 3, R.string.item_read_info);
            menu.add(0, v.getId(), 4, R.string.btn_delete);
        }
    }

    /**
     * Voice messages count as unsent below status 2.
     */
    private void menuMsgTypeVoice(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        if (message.getStatus() < 2 && mySelf) {//Voice
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L)
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg())
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
            menu.add(0, v.getId(), 4, R.string.item_read_info);
            menu.add(0, v.getId(), 5, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVideo(ContextMenu menu, ChatMessage message, View v, final long validTime) {
        //是自己發的訊息
        boolean mySelf = isSelfMessage(message);

        // 影片尚未發送完成或發送失敗時會進入此處
        // 重發 功能超過 15 分鐘之後或發送失敗時才能使用
        if ((message.getStatus() == 404 || message.getStatus() < 4) && !DataManager.getInstance().getDownloadingVideoMessage().containsKey(message.getId()) && mySelf) {//Video
            menu.add(0, v.getId(), 0, R.string.btn_delete);
            // Status 404 offers resend at once; otherwise resend appears after 15 minutes.
            if (message.getStatus() == 404 || (SyncTimeUtil.getTime() - message.getTrTime() > 900000L))
                menu.add(0, v.getId(), 1, R.string.btn_resent);
        } else {
            if ((message.getTrTime() > validTime) && (!message.isReadToDeleteMsg()))
                menu.add(0, v.getId(), 1, R.string.forward);
            if (message.getGlobalId() > 1L)
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            if (!message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 3, R.string.btn_reminder);
                if ((checkHaveFile(message)) || (message.getTrTime() > validTime))
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
            }
            menu.add(0, v.getId(), 5, R.string.item_read_info);
            menu.add(0, v.getId(), 6, R.string.btn_open_video_in);
            menu.add(0, v.getId(), 7, R.string.btn_delete);
        }
    }
}
