package com.cymevia.securecomm.ui2.view;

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

public class AnonymousRoomActivity extends BaseChatRoomActivity implements
    View.OnClickListener,
    MqttCallback,
    AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener,
    OnMediaClickListener,
    SendMessageCallBack,
    OnPinMessageClickListener,
    CalendarView.OnCalendarSelectListener,
    CalendarView.OnCalendarInterceptListener,
    CalendarView.OnMonthChangeListener,
    WebSocketManager.OnWebSocketMessageArriveListener,
    GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    public static AnonymousRoomActivity instance = null;

    private SecureCommDBManager dbManager;

    private GroupChatMessageAdapter adapter;

    private SendGroupMessagePresenter sendGroupMessagePresenter;
    public GroupInfo groupInfo;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private Handler mHandler;
    private TextView textMute;

    private int mDisplayCount = 20;
    /**
     * Maps a message id to the id of its current upload task.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();

    private boolean hasUnsended = false;


    private void sendImage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
        showMenu(MenuState.Normal);
        String imagesPathData = data.getStringExtra("data");
        String imagePath = data.getStringExtra("imagePath");
        final String imageMessage = data.getStringExtra("imageMessage");

        // A single imagePath takes precedence over the "|"-separated list in "data".
        if (imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            // Width and height are read from this point after handleImage. They stay 0 if it is
            // not filled.
            Point imageSize = new Point(0, 0);

            File[] image = PictureUtil.handleImage(imagePath, imageSize, account);

            // A GIF whose handling produced more than one file is sent as three files: the two
            // handled outputs followed by the original GIF. The length check guards the access to
            // index 1.
            if (imagePath.endsWith(".gif") && image != null && image.length > 1) {
                File[] images = new File[3];
                images[0] = image[0];
                images[1] = image[1];
                images[2] = new File(imagePath);
                image = images;
            }

            final int width = imageSize.x;
            final int height = imageSize.y;

            Tools.setMarketingMissionLog(34L, account);
            sendGroupMessagePresenter.sendImageMessage(groupInfo, image, width, height, imageMessage);
            hasUnsended = false;
        } else if (imagesPathData != null) {
            // Images from a multiple selection are processed one by one off the UI thread. Toasts
            // go back through mHandler.
            new Thread() {
                public void run() {
                    // The pipe is escaped because split takes a regular expression.
                    String[] imagesPath = imagesPathData.split("\\|");
                    for (String imagePath : imagesPath) {
                        Log.d(TAG, "choose image:" + imagePath);

                        if (null == imagePath) {
                            mHandler.post(() -> {
                                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            });
                            continue;
                        }

                        Point imageSize = new Point(0, 0);
                        File[] image = PictureUtil.handleImage(imagePath, imageSize, account);
                        try {
                            if (imagePath.endsWith(".gif")) {
                                File f = new File(imagePath);
                                // For multiple selection, the original GIF is attached only if it
                                // exists and is under 10 * 1024 * 1024 = 10,485,760 bytes.
                                // Otherwise only the handled files are sent.
                                if (f.exists() && f.length() < 10 * 1024 * 1024  && image != null && image.length > 1) {
                                    File[] images = new File[3];
                                    images[0] = image[0];
                                    images[1] = image[1];
                                    images[2] = new File(imagePath);
                                    image = images;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        final int width = imageSize.x;
                        final int height = imageSize.y;

                        // An image that handleImage could not process is skipped without a
                        // message.
                        if (image != null) {
                            Tools.setMarketingMissionLog(34L, account);
                            sendGroupMessagePresenter.sendImageMessage(groupInfo, image, width, height, "");
                            hasUnsended = false;
                        }
                    }
                }
            }.start();
        }
    }

    private void sendVideo(String videoFilePath, boolean isDeleteSource) {
        Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        // An empty path shows an error instead of sending.
        if (videoFilePath.isEmpty()) {
            Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                Toast.LENGTH_SHORT).show();
            return;
        }
        Tools.setMarketingMissionLog(35L, account);
        sendGroupMessagePresenter.sendVideoMessage(groupInfo, videoFilePath, isDeleteSource);
    }

    private void handleReqTakePicture(int resultCode) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
            showMenu(MenuState.Normal);
            // The path check and the draw dialog run on the global queue, and the toast is posted
            // back to the UI thread. The photo goes to the draw dialog rather than being sent
            // directly.
            Tools.globalQueue.postRunnable(() -> {
                if (mCurrentPhotoPath.isEmpty()) {
                    AndroidUtilities.runOnUIThread(() -> {
                        Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                            Toast.LENGTH_SHORT)
                            .show();
                    });
                    return;
                }
                PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
            });
        }
    }


    private void handleReqVideoRecord(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            // true is passed because this file was recorded for the message; a video picked from
            // storage passes false.
            sendVideoAction(mCurrentVideoPath, true);
        } else {
            Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
            // When recording is cancelled, the file prepared at mCurrentVideoPath is removed.
            VideoRecordUtil.deleteVideoFile(AnonymousRoomActivity.this, mCurrentVideoPath);
        }
    }

    private void handleReqSelectVideo(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_video_msg, null, this);
            showMenu(MenuState.Normal);
            mCurrentVideoPath = data.getStringExtra("data");
            if (mCurrentVideoPath.isEmpty()) {
                Toast.makeText(AnonymousRoomActivity.this, R.string.info_service_error,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            sendVideoAction(mCurrentVideoPath, false);
        }
    }



    private void handleReqFoward(int resultCode, Intent data) {
        // Each target opens its own room type and this room closes. For a group, the current group
        // is set before the new room opens.
        if (resultCode == RESULT_OK && null != data && null != data.getExtras()) {
            Parcelable param = data.getParcelableExtra("PARAM_CONTACT");

            if (param instanceof Contact) {
                Contact contact = (Contact) param;
                if (null == contact) {
                    return;
                }

                Intent intent = new Intent(this, DefaultChatRoomActivity.class);
                intent.putExtra("KEY_CONTACT", contact);
                goActivity(intent);
                finishWithAnimate();
            } else if (param instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) param;
                DataManager.getInstance().setCurrentGroup(groupInfo);
                Intent intent = new Intent(this, AnonymousRoomActivity.class);
                intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                goActivity(intent);
                finishWithAnimate();
            }
        }

        // Checkboxes and the menu are reset whatever the result, including cancel.
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent data) {
        if (null != data) {
            String action = data.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_SEARCH_CHATROOM":
                        showSearchLayout();
                        break;
                }
            }
        }

        // The group is reloaded after settings may have changed it. If it no longer exists in the
        // database, the room closes instead of showing old data.
        GroupInfo oldGroupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        if (null == oldGroupInfo) {
            finishWithAnimate();
            return;
        } else {
            groupInfo = oldGroupInfo;
        }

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


    private void updateChatroomTitle(GroupInfo groupInfo) {
        if (null != groupInfo) {
            textTitle.setText(groupInfo.getGroupName());
        }
    }

    private void handleReqCallFailed(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            new android.app.AlertDialog.Builder(this)
                .setTitle(data.getStringExtra("dialogMessage"))
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        }
    }

    private void handleReqChangeReadToDeleteTime(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {


            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
            // Keeps the burn switch in step with the setting: a non-zero setting means on and zero
            // means off. switchBurnToDelete is called only when the two disagree.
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
        if (resultCode == RESULT_OK) {
            String shareContacts = data.getStringExtra("SHARED_CONTACTS");
            // The contacts come as one comma-separated string, and each entry is sent as a
            // separate message. An empty string gives one empty entry, which is still passed on.
            String[] sharedList = shareContacts.split(",");

            for (String contact : sharedList) {
                sendContactInfo(contact);
            }
        }
        // The menu is reset whatever the result.
        showMenu(MenuState.Normal);
    }



    private void doUploadVideo() {
        // One key per video. It is the password for both archives and is saved in the message JSON
        // by saveVideoText.
        final String finalZipPassword = SecureKeyUtil.getInstance().createAesKey();


        // A local placeholder message is saved before transcoding so it can show in the list at
        // once. Its JSON is filled in step by step later.
        final long messageId = saveVideoText(mCurrentVideoPath, finalZipPassword);
        hasUnsended = false;

        refresh();

        // The account is captured now, so both uploads use the account that was active when
        // sending started.
        String nowAccount = account;
        // Transcoding fills the first 20% of the progress, the uploads the remaining 80%.
        VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener =
            new VideoRecordUtil.MediaTranscoderUIListener() {
                @Override
                public void onThumbCompleted(File thumbFile) {
                    updateVideoMessage(messageId, thumbFile);
                    handleScrollBar();
                }

                @Override
                public void onUITranscodeProgress(double progress) {
                    // A transcode progress of 0.5 shows (int) (20 * 0.5) = 10. A finished
                    // transcode reaches 20, where the upload stage starts.
                    adapter.setVideoProgress(messageId, (int) (20 * progress));
                }

                @Override
                public void onUITranscodeCompleted(File[] files) {
                    // Database writes, metadata reading and zipping run on a separate thread.
                    new Thread() {
                        @Override
                        public void run() {
                            updateVideoMessage(messageId, files);
                            // Status moves 1 → 2 → 3 as the stages finish: 1 after transcoding, 2
                            // once the thumbnail key is stored, 3 once the video key is stored. A
                            // failure leaves the message at the last status reached.
                            dbManager.updateGroupMessageStatusById(messageId, 1);

                            handleScrollBar();

                            runOnUiThread(() -> {
                                // The bar is pinned at 20, the end of the transcoding share, until
                                // upload progress arrives.
                                adapter.setVideoProgress(messageId, 20);
                            });

                            // The archive sits next to its source with ".zip" appended, e.g.
                            // "a.mp4" becomes "a.mp4.zip".
                            final File destFile0 = new File(files[0].getAbsolutePath() + ".zip");
                            // Any archive left at this path is removed first, so the new archive
                            // holds only this file.
                            if (destFile0.exists()) {
                                destFile0.delete();
                            }

                            try {
                                ZipUtil.zipFile(destFile0.getAbsolutePath(), files[0], finalZipPassword);
                            } catch (ZipException e) {
                                runOnUiThread(() -> {
                                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                });
                                e.printStackTrace();
                                return;
                            }

                            final File destFile1 = new File(files[1].getAbsolutePath() + ".zip");
                            if (destFile1.exists()) {
                                destFile1.delete();
                            }

                            try {
                                ZipUtil.zipFile(destFile1.getAbsolutePath(), files[1], finalZipPassword);
                            } catch (ZipException e) {
                                runOnUiThread(() -> {
                                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                });
                                e.printStackTrace();
                                return;
                            }

                            int taskId = FileManager.getInstance().uploadFileV3(
                                new AccountManager.OnResponseListener() {
                                    @Override
                                    public void onRequestSuccess(final Object data) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                FileData thumb = (FileData) data;
                                                GroupChatMessage message = dbManager.getGroupMessageById(messageId);
                                                if (null == message) {
                                                    return;
                                                }

                                                // The archive is only marked for removal when the VM
                                                // exits; it is not deleted here.
                                                destFile0.deleteOnExit();

                                                JsonObject jsonObject = new JsonParser().parse(message.getMsg()).
                                                    getAsJsonObject();
                                                jsonObject.addProperty("thumb_key", thumb.getKey());
                                                jsonObject.addProperty("preview_image_url",
                                                    ServerConstant.getS3Domain(thumb.getKey()));
                                                dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                dbManager.updateGroupMessageStatusById(messageId, 2);
                                                refreshNoScroll();

                                                FileManager fm = FileManager.getInstance();
                                                // The video upload starts only inside the
                                                // thumbnail's success callback. This way thumb_key
                                                // is already in the message JSON before video_key is
                                                // added, and a failed thumbnail upload never sends
                                                // the video.
                                                final int videoTask = fm.uploadFileV3(
                                                    new AccountManager.OnResponseListener() {
                                                        @Override
                                                        public void onRequestSuccess(final Object data) {
                                                            new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    mHandler.post(() -> {
                                                                        adapter.removeVideoProgress(messageId);
                                                                        refreshNoScroll();
                                                                    });
                                                                    FileData video = (FileData) data;
                                                                    GroupChatMessage message = dbManager.getGroupMessageById(messageId);
                                                                    if (null == message) {
                                                                        return;
                                                                    }

                                                                    destFile1.deleteOnExit();

                                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).
                                                                        getAsJsonObject();
                                                                    jsonObject.addProperty("video_key", video.getKey());
                                                                    jsonObject.addProperty("video_url",
                                                                        ServerConstant.getS3Domain(video.getKey()));
                                                                    dbManager.updateGroupMessageById(messageId, jsonObject.toString());
                                                                    dbManager.updateGroupMessageStatusById(messageId, 3);

                                                                    // The message goes out only after both keys are
                                                                    // stored. The 6 matches the value saveVideoText
                                                                    // stores with the message.
                                                                    sendGroupMessagePresenter.sendMessageById(groupInfo,
                                                                        messageId,
                                                                        6);
                                                                    refreshNoScroll();
                                                                }
                                                            }.start();

                                                        }

                                                        @Override
                                                        public void onRequestFail(Exception e) {
                                                            Toast.makeText(AnonymousRoomActivity.this,
                                                                R.string.info_service_error,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        }
                                                    },
                                                    PreferenceUtil.getInstance().getAccountId(nowAccount),
                                                    PreferenceUtil.getInstance().getToken(nowAccount),
                                                    destFile1, (key, progress) -> {
                                                        // Upload progress fills the last 80%. For example,
                                                        // an upload at 50% shows 20 + 50 * 80 / 100 = 60.
                                                        // Multiplying before dividing keeps integer
                                                        // precision; dividing first would turn every
                                                        // progress below 100 into 0.
                                                        mHandler.post(() -> adapter.setVideoProgress(messageId, 20 + progress * 80 / 100));
                                                    });
                                                // This replaces the thumbnail task id stored for the
                                                // same message, so the map holds the current upload
                                                // task for each message.
                                                uploadFileTask.put(messageId, videoTask);

                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        Toast.makeText(AnonymousRoomActivity.this,
                                            R.string.info_service_error,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    }
                                },
                                PreferenceUtil.getInstance().getAccountId(nowAccount),
                                PreferenceUtil.getInstance().getToken(nowAccount),
                                destFile0, (key, progress) -> {
                                    Log.d(TAG, key + " x " + progress);
                                });

                            // The id of the running thumbnail upload is stored per message. The
                            // video upload's id overwrites it later.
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


        VideoRecordUtil.handleVideo(this, messageId, mCurrentVideoPath, mediaTranscoderUIListener, true, account);

    }

    /**
     * Video URLs, keys and sizes start empty or 0. They are filled in by updateVideoMessage and
     * the upload callbacks. The same timestamp is used for both time fields.
     */
    private long saveVideoText(String videoPath, String key) {
        Long timestamp = SyncTimeUtil.getTime();

        long id = dbManager.saveGroupMessage(
            groupInfo.getId().longValue(),
            6,
            -1,
            account,getReceiver(),
            MqttMessageUtil.createLocalVideoMessage("", "",
                "", videoPath, 0, 0, key, 0),
            1,
            0,
            "",
            timestamp.longValue(),
            true,
            0,
            timestamp.longValue(),
            -1,
            PreferenceUtil.getInstance().getUUID(account),
            groupInfo.getRead_to_delete_millisecond());

        return id;
    }

    private void updateVideoMessage(long messageId, File thumbFile) {
        GroupChatMessage message = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        // Only thumb_path changes; the other fields of the stored JSON are kept.
        jsonObject.addProperty("thumb_path", thumbFile.getAbsolutePath());
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    private void updateVideoMessage(long messageId, File[] videoFiles) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // files[1] is treated as the video and files[0] as the thumbnail, matching the archive
        // order in doUploadVideo.
        mediaMetadataRetriever.setDataSource(videoFiles[1].getAbsolutePath());
        GroupChatMessage message = dbManager.getGroupMessageById(messageId);
        JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
        jsonObject.addProperty("video_path", videoFiles[1].getAbsolutePath());
        jsonObject.addProperty("video_size", videoFiles[1].length());
        // The duration is read from the file's metadata and stored as reported, in milliseconds.
        jsonObject.addProperty("video_duration", Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        dbManager.updateGroupMessageById(messageId, jsonObject.toString());
    }

    @Override
    public void onBackPressed() {
        SyncTimeUtil.getTime();

        // Open menus are closed first. Back from forward or delete mode also shows the quick chat
        // bar again. Only with no menu open does back leave the room.
        if (currentState == MenuState.GifMenu
            || currentState == MenuState.TopMenu
            || currentState == MenuState.CallMenu
            || currentState == MenuState.BottomMenu
            || currentState == MenuState.RecordMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
        } else if (currentState == MenuState.ForwardMenu
            || currentState == MenuState.DeleteMenu
            || currentState == MenuState.GifMenu) {
            showMenu(MenuState.Normal);
            adapter.showCheckBox(false);
            quickChatLayout.setVisibility(View.VISIBLE);
        } else {
            finishWithAnimate();
        }
    }


    private void saveInputText() {
        // There is no group to save the draft to, so nothing is stored.
        if (null == groupInfo) {
            return;
        }

        // An existing draft JSON is updated so its other fields are kept; only type and text are
        // overwritten. With no draft, a new object is written.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject data = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            data.addProperty("type", currentMode);
            data.addProperty("text", editMessage.getText().toString());
            dbManager.updateGroupInputText(groupInfo.getId(), data.toString());
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("type", currentMode);
            data.addProperty("text", editMessage.getText().toString());
            dbManager.updateGroupInputText(groupInfo.getId(), data.toString());
        }
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }
}
