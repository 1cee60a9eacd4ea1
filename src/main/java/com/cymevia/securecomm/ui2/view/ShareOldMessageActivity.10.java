package com.cymevia.securecomm.ui2.view;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat screen for one contact. It reacts to results from the screens it launches and sends photos,
 * videos, files, posts and shared contacts to that contact.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener
        , AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener
        , CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private static final String TAG;

    public static ShareOldMessageActivity instance = null;
    private ShareOldMessageAdapter adapter;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private Contact contact;
    /**
     * Message id to the id of its current upload task.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private SendMessagePresenter sendMessagePresenter;

    /**
     * -1 means there is no message to scroll to.
     */
    private long scrollToMsgId = -1;

    private HashMap<Integer, Long> sendMessage;
    private SecureCommDBManager dbManager;
    private boolean hasUnsended = false;
    private Handler mHandler;
    /**
     * One worker thread keeps safe-box sync jobs from overlapping.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        switch (requestCode) {


            case 0: { // contact changed
                if (resultCode == Activity.RESULT_OK) {
                    contact = data.getParcelableExtra("KEY_CONTACT");
                    setHeader();
                    adapter.setContact(contact);
                }
            }
            break;
            case 1: { // new group created
                if (resultCode == Activity.RESULT_OK) {
                    // The group id is read from this activity's own launch intent, not from the
                    // result data. A missing or zero id skips navigation, but the activity still
                    // finishes.
                    long newGroupId = getIntent().getLongExtra("PARAM_NEW_GROUP", 0);
                    if (newGroupId > 0) {
                        GroupInfo currentGroup = DataManager.getInstance().getCurrentGroup();
                        // The current group is reloaded only when none is set or it is a different
                        // group.
                        if (currentGroup == null || currentGroup.getId().longValue() != newGroupId) {
                            currentGroup = dbManager.getGroupInfoById(newGroupId);
                            DataManager.getInstance().setCurrentGroup(currentGroup);
                        }
                        Intent groupIntent = new Intent(this, GroupChatRoomActivity.class);
                        groupIntent.putExtra("KEY_GROUP_INFO", currentGroup.getId());
                        goActivity(groupIntent);
                    }
                    finish();
                }
            }
            break;
            case 2: { //camera taking
                if (resultCode == Activity.RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
                    showMenu(MenuState.Normal);
                    // The photo is handed on from a background thread; the toast is posted through
                    // mHandler because it must be shown on the UI thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            if (mCurrentPhotoPath.isEmpty()) {
                                mHandler.post(() -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                                return;
                            }
                            PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                        }
                    };
                    thread.start();
                }
            }
            break;
            case 3: // picked image or video
                // A cancelled picker can return no data, so this is checked before the result
                // code.
                if (data == null) break;
                if (resultCode == Activity.RESULT_OK) {
                    boolean isVideo = data.getBooleanExtra("isVideo", false);
                    if (isVideo) {
                        sendVideo(data);
                    } else {
                        // Only images honour a pending schedule. Scheduling mode is cleared after
                        // one scheduled image; videos are always sent at once.
                        if (getScheduleTaskTime() > 0) {
                            sendScheduleImage(data, getScheduleTaskTime());
                            setScheduling(false);
                        } else {
                            sendImage(data);
                        }
                    }
                }
                break;

            case 5: { // picked video
                if (resultCode == Activity.RESULT_OK) {
                    sendVideo(data);
                }
            }
            break;
            case 4: { // recorded video
                if (resultCode == Activity.RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
                    showMenu(MenuState.Normal);
                    // Without a recorded file path, this shows an error and leaves
                    // onActivityResult.
                    if (mCurrentVideoPath.isEmpty()) {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh key per video serves as the password for both the thumbnail and
                    // video zip archives.
                    String zipPassword = SecureKeyUtil.getInstance().createAesKey();
                    // The message row is saved before transcoding so it appears in the list at
                    // once with a progress bar.
                    long messageId = saveVideoText(mCurrentVideoPath, zipPassword);//video message
                    hasUnsended = false;
                    refresh();
                    VideoRecordUtil.MediaTranscoderUIListener mediaTranscoderUIListener = new VideoRecordUtil.MediaTranscoderUIListener() {
                        @Override
                        public void onThumbCompleted(File thumbFile) {
                            updateVideoMessage(messageId, thumbFile);
                            handleScrollBar();
                        }

                        @Override
                        public void onUITranscodeProgress(double progress) {//video only
                            // Transcoding fills the first 20 points of the progress bar, so a
                            // progress of 0.5 shows 10.
                            adapter.setVideoProgress(messageId, (int) (progress * 20));
                        }

                        @Override
                        public void onUITranscodeCompleted(File[] files) {//video only
                            // Zipping and uploading run off the UI thread; adapter changes are
                            // posted back to it.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    updateVideoMessage(messageId, files);
                                    // Video message status moves 1 (transcoded), 2 (thumbnail
                                    // uploaded), 3 (video uploaded) before sending.
                                    dbManager.updateMessageStatusById(messageId, 1);
                                    handleScrollBar();
                                    runOnUiThread(() -> {
                                        adapter.setVideoProgress(messageId, 20);
                                    });

                                    // The thumbnail (files[0]) becomes thumb_key and the video
                                    // (files[1]) becomes video_key. Any leftover archive is
                                    // removed first so the zip is built from scratch.
                                    File file = new File(files[0].getAbsolutePath() + ".zip");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    try {
                                        ZipUtil.zipFile(file.getAbsolutePath(), files[0], zipPassword);
                                    } catch (ZipException e) {
                                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                                        e.printStackTrace();
                                        // A zip failure stops here: no upload starts and the
                                        // message stays at status 1.
                                        return;
                                    }
                                    File file1 = new File(files[1].getAbsolutePath() + ".zip");
                                    if (file1.exists()) {
                                        file1.delete();
                                    }
                                    try {
                                        ZipUtil.zipFile(file1.getAbsolutePath(), files[1], zipPassword);
                                    } catch (ZipException e) {
                                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                                        e.printStackTrace();
                                        return;
                                    }

                                    // The uploads are chained: the video archive starts uploading
                                    // only after the thumbnail upload succeeds. Both failure
                                    // callbacks are empty, so a failed upload leaves the message
                                    // at status 1 or 2 and nothing is sent.
                                    int task_id = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                        @Override
                                        public void onRequestSuccess(Object data) {
                                            Thread thread = new Thread() {
                                                @Override
                                                public void run() {
                                                    FileData data1 = (FileData) data;
                                                    ChatMessage message = dbManager.getMessageById(messageId);
                                                    // The message may have been deleted while uploading;
                                                    // then nothing more is stored or sent.
                                                    if (message == null) return;
                                                    // The archive stays on disk until the VM exits.
                                                    file.deleteOnExit();
                                                    // The JSON is reread from the database and extended,
                                                    // so fields written by updateVideoMessage are kept.
                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                                                    jsonObject.addProperty("thumb_key", data1.getKey());
                                                    jsonObject.addProperty("preview_image_url", ServerConstant.getS3Domain(data1.getKey()));
                                                    dbManager.updateMessageById(messageId, jsonObject.toString());
                                                    dbManager.updateMessageStatusById(messageId, 2);

                                                    int task_id = FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
                                                        @Override
                                                        public void onRequestSuccess(Object data) {
                                                            Thread thread = new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    mHandler.post(() -> {
                                                                        adapter.removeVideoProgress(messageId);
                                                                        refreshNoScroll();
                                                                    });
                                                                    FileData data1 = (FileData) data;
                                                                    ChatMessage message = dbManager.getMessageById(messageId);
                                                                    if (message == null) return;
                                                                    file1.deleteOnExit();
                                                                    JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
                                                                    jsonObject.addProperty("video_key", data1.getKey());
                                                                    jsonObject.addProperty("video_url", ServerConstant.getS3Domain(data1.getKey()));
                                                                    dbManager.updateMessageById(messageId, jsonObject.toString());
                                                                    dbManager.updateMessageStatusById(messageId, 3);

                                                                    // Sent as message type 6 only after both the
                                                                    // thumbnail and video keys are stored in the message
                                                                    // JSON.
                                                                    sendMessagePresenter.sendMessage(contact, String.valueOf(messageId), message, "", 6);
                                                                }
                                                            };
                                                            thread.start();
                                                        }

                                                        @Override
                                                        public void onRequestFail(Exception e) {

                                                        }
                                                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), file1, (uploaded, total) -> mHandler.post(() -> adapter.setVideoProgress(messageId, total * 80 / 100 + 20)));
                                                    // This replaces the thumbnail task id, so the map
                                                    // always holds the latest upload task for the
                                                    // message.
                                                    uploadFileTask.put(messageId, task_id);
                                                }
                                            };
                                            thread.start();
                                        }

                                        @Override
                                        public void onRequestFail(Exception e) {

                                        }
                                    }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), file, (uploaded, total) -> Log.i(TAG, uploaded + " x " + total));
                                    uploadFileTask.put(messageId, task_id);
                                }

                            };
                            thread.start();
                        }

                        @Override
                        public void onUITranscodeCanceled() {//video only
                            mHandler.post(() -> {
                                adapter.removeVideoProgress(messageId);
                                refreshNoScroll();
                            });
                        }

                        @Override
                        public void onUITranscodeFailed() {//video only
                            mHandler.post(() -> {
                                adapter.removeVideoProgress(messageId);
                                refreshNoScroll();
                            });
                        }
                    };

                    VideoRecordUtil.handleVideo(ShareOldMessageActivity.this, messageId, mCurrentVideoPath, mediaTranscoderUIListener, true, account);
                } else {
                    Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
                    // A cancelled recording has its file deleted.
                    VideoRecordUtil.deleteVideoFile(ShareOldMessageActivity.this, mCurrentVideoPath);
                }
            }
            break;
            case 38: { // picked file
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The document selected by the user won't be returned in the intent.
                        // Instead, a URI to that document will be contained in the return intent
                        // provided to this method as a parameter.
                        // Pull that URI using resultData.getData().

                        Uri uri = data.getData();
                        String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(filePath);
                        // Files over 104,857,600 bytes (100 MiB) are refused. Names over 130 bytes
                        // in the default charset are also refused, so a name of 44 three-byte
                        // UTF-8 characters (132 bytes) is too long.
                        if (file.length() > 100 * 1024 * 1024) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();
                        } else if      (file.getName().getBytes().length > 130){
                            new android.app.AlertDialog.Builder(this)

                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        // Any failure resolving or reading the picked file is only logged; the
                        // user sees no message.
                        e.printStackTrace();
                    }
                }
            }
            break;

            case 37://write new post
                if (resultCode == Activity.RESULT_OK) {
                    getPostCardData();
                    String postData = data.getStringExtra("PARAM_NEW_POST");
                    // A new post is sent as custom message type 700.
                    sendMessagePresenter.sendCustomMessage(contact, postData, 700);
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            case 27:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 26: // shared contacts selected
                if (resultCode == Activity.RESULT_OK) {
                    String str_sel_contacts = data.getStringExtra("SHARED_CONTACTS");
                    // The result holds a comma-separated list of contact ids, each sent as its own
                    // message.
                    for (String cntId : str_sel_contacts.split(",")) {
                        sendContactInfo(cntId);
                    }
                }
                // The menu is reset whether or not contacts were picked.
                showMenu(MenuState.Normal);
                break;
            case 41: // post card changed
                // Result code 100 also counts as a post card change.
                if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            case 24:
                if (resultCode == Activity.RESULT_OK) {//contact info
                    // The contact is reloaded, and the burn switch is toggled whenever it
                    // disagrees with the read-to-delete setting. A nonzero setting ends with the
                    // switch on; zero ends with it off.
                    contact = dbManager.getContactById(contact.getId());
                    if (contact.getRead_to_delete_setting() != 0) {//read to delete option has changed(burn message)
                        if (!contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    } else if (contact.getBurn_msg_switch()) {//delete to burn option changed
                        switchBurnToDelete();
                    }
                    onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
                }
                break;
            case 48: // safe box
                if (resultCode == Activity.RESULT_OK) {

                    // The server check flag is set even when no data came back.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);

                    if (data == null) return;
                    // The single-thread executor runs jobs in submission order, so for a
                    // sub-account duplicate handling finishes before upload and download start.
                    if (Tools.isSubAccount(account)) {
                        mSafeBoxExecutor.execute(() -> SyncKeepModel.getInstance(account).handleDuplicateData());
                        mSafeBoxExecutor.execute(() -> {
                            SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                            SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
                        });

                    } else {
                        mSafeBoxExecutor.execute(() -> {
                            SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                            SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
                        });
                    }
                    // The progress dialog is hidden at once, not when the sync jobs finish.
                    hideProgressDialog();
                }
                break;

            case 500: // safe box warning
                if (resultCode == Activity.RESULT_OK) {
                    final String title = data.getStringExtra("dialogMessage");
                    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this)
                            .setTitle(title)
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialogBuilder.show();
                }
                break;

            case 53: // safe box image
                if (resultCode == Activity.RESULT_OK) {
                    long messageId = data.getLongExtra("PARAM_MSG_ID", -1);
                    // A returned message id means "jump to this message": it is kept in
                    // scrollToMsgId and no image is sent.
                    if (messageId != -1) {
                        scrollToMsgId = messageId;
                        return;
                    }
                    String imgPath = data.getStringExtra("imagePath");
                    if (imgPath != null && !imgPath.isEmpty())
                        sendImage(data);
                }
                break;

            case 43: // post read time
                refreshPostReadTime();
                break;
            case 21://event call back from chat room setting activity
                handleReqChatRoomSetting(resultCode, data);
                break;
            case 14: // chat search
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    Parcelable parcelable = data.getParcelableExtra("PARAM_CONTACT");
                    // A chosen contact reopens this screen for that contact. A chosen group
                    // becomes the current group and opens the group chat; either way this screen
                    // finishes.
                    if (parcelable instanceof Contact) {
                        Contact cnt = (Contact) parcelable;
                        Intent to_share = new Intent(ShareOldMessageActivity.this, ShareOldMessageActivity.class);
                        to_share.putExtra("KEY_CONTACT", cnt);
                        goActivity(to_share);
                        finishWithAnimate();
                    } else if (parcelable instanceof GroupInfo) {
                        GroupInfo grp = (GroupInfo) parcelable;
                        DataManager.getInstance().setCurrentGroup(grp);
                        Intent to_share = new Intent(ShareOldMessageActivity.this, GroupChatRoomActivity.class);
                        to_share.putExtra("KEY_GROUP_INFO", grp.getId());
                        goActivity(to_share);
                        finishWithAnimate();
                    }
                }
                // Selection mode and the menu are reset whatever the search returned.
                adapter.showCheckBox(false);
                showMenu(MenuState.Normal);
                break;

        }
    }


    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_file_msg, null, this);
        // The send runs off the UI thread; hasUnsended is cleared only after sendFileMessage
        // returns.
        new Thread(() -> {
            sendMessagePresenter.sendFileMessage(contact, file);
            hasUnsended = false;
        }).start();
    }



}
