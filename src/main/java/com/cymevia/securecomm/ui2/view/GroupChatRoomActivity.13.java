package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Parcelable;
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
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Group chat room screen. It sends photos, videos and contacts to groupInfo, and runs the video
 * pipeline: save a local message, transcode, zip with a per-message key, upload the thumbnail then
 * the video, and send.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    public static GroupChatRoomActivity instance;

    private GroupChatMessageAdapter adapter;

    public GroupInfo groupInfo;
    private SecureCommDBManager dbManager;

    private Handler mHandler;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";

    private int mDisplayCount = 20;

    private TextView textMute;

    /**
     * Maps a local message id to the id of its current upload task.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();

    private boolean hasUnsended = false;

    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
        showMenu(MenuState.Normal);
        final String imagesPathData = data.getStringExtra("data");
        final String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");
        // A single imagePath takes precedence. "data" is read only when imagePath is null or
        // empty.
        if (imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            // handleImage writes the image width and height into p.
            Point p = new Point(0, 0);
            File[] files = PictureUtil.handleImage(imagePath, p, account);
            // For a GIF, the first two processed files are kept and the original file becomes the
            // third, so the animation itself is sent. With fewer than two processed files the
            // array stays as it is.
            if (imagePath.endsWith(".gif")) {
                if (files != null && files.length > 1)
                    files = new File[]{files[0], files[1], new File(imagePath)};
            }
            int width = p.x;
            int height = p.y;
            Tools.setMarketingMissionLog(34L, account);
            sendGroupMessagePresenter.sendImageMessage(groupInfo, files, width, height, imageMessage);
            hasUnsended = false;
        } else {
            if (imagesPathData != null) {
                // Several photos are processed off the UI thread, and each is sent as its own
                // message. Toasts are posted back through mHandler.
                new Thread() {
                    public void run() {
                        // Paths arrive as one string separated by '|'.
                        String[] photos = imagesPathData.split("\\|");
                        for (String photo : photos) {
                            Log.d(TAG, "choose image:" + photo);
                            if (photo == null) {
                                mHandler.post(() -> Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                            } else {
                                Point p = new Point(0, 0);
                                File[] files = PictureUtil.handleImage(photo, p, account);
                                try {
                                    if (photo.endsWith(".gif")) {
                                        File f = new File(photo);
                                        // In the multi-photo path the original GIF is attached
                                        // only if it exists and is under 10 MB (10,485,760 bytes).
                                        if (f.exists() && f.length() < 10 * 1024 * 1024 && files != null && files.length > 1) {
                                            files = new File[]{files[0], files[1], new File(photo)};
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int width = p.x;
                                int height = p.y;
                                // A photo whose processing gives no files is skipped and nothing
                                // is sent for it.
                                if (files != null) {
                                    Tools.setMarketingMissionLog(34L, account);
                                    sendGroupMessagePresenter.sendImageMessage(groupInfo, files, width, height, "");
                                    hasUnsended = false;
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    private void sendVideo(String currentVideoPath, boolean isNewCreate) {
        Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        // An empty path only shows a toast, and nothing is sent.
        if (currentVideoPath.isEmpty()) {
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
        } else {
            Tools.setMarketingMissionLog(35L, account);

            sendGroupMessagePresenter.sendVideoMessage(groupInfo, currentVideoPath, isNewCreate);
        }
    }

    private void handleReqTakePicture(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
            showMenu(MenuState.Normal);
            // The path check and the draw dialog run on the global queue. The error toast is
            // switched back to the UI thread.
            Tools.globalQueue.postRunnable(() -> {
                if (mCurrentPhotoPath.isEmpty()) {
                    AndroidUtilities.runOnUIThread(() -> Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                } else {
                    PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                }
            });
        }
    }

    private void handleReqVideoRecord(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            } else {
                sendVideoAction(mCurrentVideoPath, true);
            }
        } else {
            Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
            // A cancelled recording deletes the file prepared at mCurrentVideoPath.
            VideoRecordUtil.deleteVideoFile(this, mCurrentVideoPath);
        }
    }

    private void handleReqSelectVideo(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            mCurrentVideoPath = data.getStringExtra("data");
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
            } else {
                // Picked videos pass false here and recorded ones pass true.
                sendVideoAction(mCurrentVideoPath, false);
            }
        }
    }

    private void handleReqFoward(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Parcelable object = data.getParcelableExtra("PARAM_CONTACT");
            if (object instanceof Contact) {
                Contact c = (Contact) object;
                if (c == null) return;
                Intent intentToChatRoom = new Intent(this, DefaultChatRoomActivity.class);
                intentToChatRoom.putExtra("KEY_CONTACT", c);
                goActivity(intentToChatRoom);
                finishWithAnimate();
            } else if (object instanceof GroupInfo) {
                GroupInfo g = (GroupInfo) object;
                // For a group target, the current group is set and only its id is passed. A
                // contact target gets the whole object.
                DataManager.getInstance().setCurrentGroup(g);
                Intent intentToGroupChatRoom = new Intent(this, GroupChatRoomActivity.class);
                intentToGroupChatRoom.putExtra("KEY_GROUP_INFO", g.getId());
                goActivity(intentToGroupChatRoom);
                finishWithAnimate();
            }
        }
        // This runs whatever the result, so a cancelled forward also clears the selection.
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent data) {
        if (data != null) {
            if (data.getAction() != null) {
                switch (data.getAction()) {
                    case "ACTION_SEARCH_CHATROOM":
                        showSearchLayout();
                        break;
                    default:
                        break;
                }
            }
        }

        GroupInfo g = dbManager.getGroupInfoById(groupInfo.getId());
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        // If the group is no longer in the database, the room closes.
        if (g == null) {
            finishWithAnimate();
        } else {
            groupInfo = g;

            // Mute, no-disturb, wallpaper and title are refreshed from the reloaded group, since
            // the settings screen may have changed them.
            if (Tools.isMute(groupInfo)) {
                textMute.setText(R.string.btn_unmute);
                showEnableMuteImgBtn();
            } else {
                textMute.setText(R.string.btn_mute);
                showDisableMuteImgBtn();
            }

            showNoDisturbIcon(getNoDisturbIconType(groupInfo));

            updateChatWallpaper(true);
            updateChatroomTitle(groupInfo);
        }
    }

    private void updateChatroomTitle(GroupInfo groupInfo) {
        if (groupInfo != null)
            textTitle.setText(groupInfo.getGroupName());
    }

    private void handleReqCallFailed(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            new android.app.AlertDialog.Builder(this).setTitle(data.getStringExtra("dialogMessage")).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void handleReqChangeReadToDeleteTime(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());

            // The burn switch is kept in step with the setting: nonzero means on, zero means off.
            // switchBurnToDelete is called only when the two disagree.
            if (groupInfo.getRead_to_delete_setting() != 0) {
                if (!groupInfo.getBurn_msg_switch()) {
                    switchBurnToDelete();
                }
            } else {
                if (groupInfo.getBurn_msg_switch()) {
                    switchBurnToDelete();
                }
            }

            onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
        }
    }

    private void handleReqShareContact(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Accounts come as one comma-separated string, and each gets its own contact message.
            String[] accountList = data.getStringExtra("SHARED_CONTACTS").split(",");
            for (String account : accountList) {
                sendContactInfo(account);
            }
        }
        showMenu(MenuState.Normal);
    }

    private void doUploadVideo() {
        // One AES key is made per video. It is stored in the local message JSON and used for both
        // the thumbnail zip and the video zip, so both archives must be zipped with this same
        // value.
        String finalZipPassword = SecureKeyUtil.getInstance().createAesKey();
        long messageId = saveVideoText(mCurrentVideoPath, finalZipPassword);
        hasUnsended = false;
        refresh();
        // Captured once, so all later uploads use the id and token of the account current when
        // sending began.
        String nowAccount = account;
        VideoRecordUtil.MediaTranscoderUIListener multipartUploadListener = new VideoRecordUtil.MediaTranscoderUIListener() {
            @Override
            public void onThumbCompleted(File file) {
                updateVideoMessage(messageId, file);
                handleScrollBar();
            }

            @Override
            public void onUITranscodeProgress(double progress) {
                // Transcoding fills the first fifth of the bar. Progress is taken as 0..1 and
                // scaled to 0..20, so 0.5 shows 10.
                adapter.setVideoProgress(messageId, (int) (progress * 20)); //report 0~20%
            }

            @Override
            public void onUITranscodeCompleted(File[] file) {
                new Thread() {
                    public void run() {
                        updateVideoMessage(messageId, file);
                        // The status becomes 1, 2 and 3 as transcoding, the thumbnail upload and
                        // the video upload finish. A failed step leaves it at the last value
                        // reached.
                        dbManager.updateGroupMessageStatusById(messageId, 1);
                        handleScrollBar();
                        runOnUiThread(() -> adapter.setVideoProgress(messageId, 20));

                        File thumb = new File(file[0].getAbsolutePath() + ".zip");
                        // Any leftover zip at this path is removed first, so the archive holds
                        // only this file.
                        if (thumb.exists()) thumb.delete();
                        try {
                            ZipUtil.zipFile(thumb.getAbsolutePath(), file[0], finalZipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            // If zipping fails, nothing is uploaded and the message stays at
                            // status 1.
                            return;
                        }

                        File video = new File(file[1].getAbsolutePath() + ".zip");
                        if (video.exists()) video.delete();
                        try {
                            ZipUtil.zipFile(video.getAbsolutePath(), file[1], finalZipPassword);
                        } catch (ZipException e) {
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                            e.printStackTrace();
                            return;
                        }

                        // The thumbnail goes up first. The video upload is started only from its
                        // success callback, so the video is never uploaded before thumb_key is
                        // stored.
                        int taskId = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object data) {
                                new Thread() {
                                    public void run() {
                                        FileData fileData = (FileData) data;
                                        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
                                        // If the message is gone from the database by now, the
                                        // upload result is dropped.
                                        if (chatMessage == null) return;
                                        thumb.deleteOnExit();
                                        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
                                        jsonObject.addProperty("thumb_key", fileData.getKey());
                                        jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(fileData.getKey()));
                                        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                        dbManager.updateGroupMessageStatusById(messageId, 2);

                                        refreshNoScroll();

                                        FileManager fileManager = FileManager.getInstance();
                                        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
                                            @Override
                                            public void onRequestSuccess(Object data) {
                                                new Thread() {
                                                    public void run() {
                                                        mHandler.post(() -> {
                                                            adapter.removeVideoProgress(messageId);
                                                            refreshNoScroll();
                                                        });

                                                        FileData fileData = (FileData) data;
                                                        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
                                                        if (chatMessage == null) return;
                                                        video.deleteOnExit();
                                                        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
                                                        jsonObject.addProperty("video_key", fileData.getKey());
                                                        jsonObject.addProperty("video_url", ServerConstant.getS3Domain(fileData.getKey()));
                                                        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                        dbManager.updateGroupMessageStatusById(messageId, 3);

                                                        // The message is sent, as type 6 (the type it was
                                                        // saved with), only once both keys are in its JSON.
                                                        sendGroupMessagePresenter.sendMessageById(groupInfo, messageId, 6);
                                                        refreshNoScroll();
                                                    }
                                                }.start();
                                            }

                                            @Override
                                            public void onRequestFail(Exception e) {
                                                Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        // Upload fills the rest, 20..100. Percent is multiplied
                                        // before the integer division, so 50 gives 50*80/100+20 =
                                        // 60 and 0 gives 20.
                                        int taskId = fileManager.uploadFileV3(onResponseListener, PreferenceUtil.getInstance().getAccountId(nowAccount), PreferenceUtil.getInstance().getToken(nowAccount), video,
                                                (sent, percent) -> mHandler.post(() -> adapter.setVideoProgress(messageId, percent * 80 / 100 + 20))); //report 20~100%
                                        // Replaces the thumbnail task id stored for this message,
                                        // so the entry tracks the latest upload.
                                        uploadFileTask.put(messageId, taskId);
                                    }
                                }.start();
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                            }
                        }, PreferenceUtil.getInstance().getAccountId(nowAccount), PreferenceUtil.getInstance().getToken(nowAccount), thumb,
                                (sent, percent) -> Log.d(TAG, sent + " x " + percent));
                        // Keyed by the local message id. The video upload later replaces this
                        // entry.
                        uploadFileTask.put(messageId, taskId);
                    }
                }.start();
            }

            @Override
            public void onUITranscodeCanceled() {
                mHandler.post(() -> {
                    adapter.removeVideoProgress(messageId);
                    refreshNoScroll();
                });
            }

            @Override
            public void onUITranscodeFailed() {
                mHandler.post(() -> {
                    adapter.removeVideoProgress(messageId);
                    refreshNoScroll();
                });
            }
        };
        VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, multipartUploadListener, true, account);
    }

    private long saveVideoText(String videoPath, String finalZipPassword) {
        Long nowLongTime = SyncTimeUtil.getTime();
        // The message is saved with empty keys and zero size and duration. The transcode and
        // upload steps fill these in by message id. Both time fields get the same synced time.
        return dbManager.saveGroupMessage(groupInfo.getId(), 6, -1L, account, getReceiver(), MqttMessageUtil.createLocalVideoMessage("", "", "", videoPath, 0L, 0L, finalZipPassword, 0), 1, 0L, "", nowLongTime, true, 0, nowLongTime, -1L, PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond());
    }

    /**
     * Adds the local thumbnail path to the stored JSON and keeps its other fields. The message
     * must already exist.
     */
    private void updateVideoMessage(long messageId, File file) {
        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("thumb_path", file.getAbsolutePath());
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    private void updateVideoMessage(long messageId, File[] files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // files[1] is the transcoded video and files[0] its thumbnail. The video must carry
        // duration metadata, because parseLong below needs a number.
        retriever.setDataSource(files[1].getAbsolutePath());

        GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
        jsonObject.addProperty("video_path", files[1].getAbsolutePath());
        jsonObject.addProperty("video_size", files[1].length());
        jsonObject.addProperty("video_duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    @Override
    public void onBackPressed() {
        SyncTimeUtil.getTime();

        // Transient menus close back to Normal and clear the checkboxes. Forward and Delete also
        // bring back the quick chat row. From Normal, back closes the room.
        if ((currentState == MenuState.GifMenu) || (currentState == MenuState.TopMenu) || (currentState == MenuState.CallMenu) || (currentState == MenuState.BottomMenu) || (currentState == MenuState.RecordMenu)) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if ((currentState == MenuState.ForwardMenu ||
                currentState == MenuState.DeleteMenu || currentState == MenuState.GifMenu)) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }

    private void saveInputText() {
        if (groupInfo != null) {
            // An existing draft JSON is updated so its other keys are kept. An empty draft starts
            // a new object holding only type and text.
            if (!groupInfo.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());

                dbManager.updateGroupInputText(groupInfo.getId(), jsonObject.toString());
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());

                dbManager.updateGroupInputText(groupInfo.getId(), jsonObject.toString());
            }
        }
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }
}
