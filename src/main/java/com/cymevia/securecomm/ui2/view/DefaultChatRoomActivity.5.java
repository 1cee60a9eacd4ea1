package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {


    private static final String TAG;


    private UpdateProgressBarHandler updateProgressBarHandler;
    private Contact contact;



    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;

    private ChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;

    /**
     * Keyed by message id. This map holds upload task ids for cancelling; the two below hold
     * active downloaders.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    boolean showDownloadFileFailToast = true;


    /**
     * Shows a contact card only when the account named in "user_name" already exists locally. Bad
     * JSON or a missing key is only logged.
     */
    private void handleMsgTypeContactInfo(ChatMessage message) {
        String toShowAccountName = "";
        Contact titleContact;
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(message.getMsg()).getAsJsonObject();
            toShowAccountName = obj.get("user_name").getAsString();
            titleContact = dbManager.getContactByAccountName(toShowAccountName);
            if (titleContact != null) {
                adapter.showContactCard(titleContact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMsgTypeImage(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (messageContent.isFullDisplayImage()) {
            JSONObject tapAction = messageContent.getTapAction();
            // A full-display image without a tap action does nothing on tap.
            if (tapAction == null) {
                return;
            }
            try {
                String type = tapAction.getString("type");
                String label = tapAction.getString("label");
                String data = "";
                // Maps the tap action to the reply type and data. "open_web" is renamed to
                // "menu_open_web". An unrecognised type is passed on with empty data. Any missing
                // key throws, and the tap is silently ignored.
                if (type.equals("uri")) {
                    data = tapAction.getString("uri");
                } else if (type.equals("postback") || type.equals("open_text_input")) {
                    data = tapAction.getString("data");
                } else if (type.equals("open_web")) {
                    type = "menu_open_web";
                    data = tapAction.getString("data");
                } else if (type.equals("menu_open_imagemap")) {
                    data = tapAction.getString("data");
                    type = "menu_open_imagemap";
                }
                onReplyClick(type, data, label);
            } catch (Exception e) {
            }
        } else {
            // Guards against opening the full-screen view twice from repeated taps. This method
            // sets the flag but never clears it.
            if (isHandlingMsgTypeImage) {
                return;
            }
            isHandlingMsgTypeImage = true;
            Intent intent = new Intent(this, ImageFullScreenActivity.class);
            intent.putExtra("PARAM_MESSAGE", message);
            String toDisplayNickName = textTitle.getText().toString();
            intent.putExtra("PARAM_DISPLAY_NAME", toDisplayNickName);
            intent.putExtra("PARAM_CONTACT_GROUPINFO", contact);
            startActivityForResult(intent, 3);
        }
    }

    private void handleMsgTypeVideo(ChatMessage message) {
        Log.d(TAG, "handleMsgTypeVideo, message status=" + message.getStatus());
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), 6);
        String videoPath = messageContent.getVideo_path();
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            message.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 4);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(
                        this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", videoFile);
            } else {
                fileUri = Uri.fromFile(videoFile);
            }
            useOutsideApp = true;
            VideoDownloader.playVideoUri(fileUri, this, message);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }

        // Tapping an own video that is still being prepared or sent (status below 3) cancels it.
        // Status 0 stops transcoding; 1 or 2 cancels the upload task if one is tracked. The
        // message is then stored with status 404. This does not return, so the play-status switch
        // below still runs.
        if (message.getOwner().equals(account) && message.getStatus() < 3) {
            if (message.getStatus() == 0) {
                VideoRecordUtil.cancelTranscoder(message.getId());
            } else if (message.getStatus() == 1 || message.getStatus() == 2) {
                if (uploadFileTask.containsKey(message.getId())) {
                    FileManager.getInstance().cancelTask(uploadFileTask.get(message.getId()));
                }
            }
            dbManager.updateMessageStatusById(message.getId(), 404);
            adapter.removeVideoProgress(message.getId());
            adapter.updateMsgData(message);
        }
        // Status 1 is marked 2 and falls through to a new download. Status 2 cancels the running
        // download and goes back to 1. Status 5 only shows a toast. Status 4 and any other value
        // start a fresh download, because the local file is gone. The DataManager map is kept in
        // step with the message's own status.
        int playStatus = message.getPlay_status();
        switch (playStatus) {
            case 1:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 2);
                message.setPlay_status(2);
                break;
            case 2:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(message.getId(), 1);
                if (videoDownloaderHashMap.get(message.getId()) != null) {
                    videoDownloaderHashMap.get(message.getId()).cancelDownload(message);
                }
                message.setPlay_status(1);
                adapter.removeVideoProgress(message.getId());
                // Drops any queued handler messages with what 0, so a bar already removed is not
                // redrawn by a pending update.
                updateProgressBarHandler.removeMessages(0);
                adapter.updateMsgData(message);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            case 4:
                break;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
        }
        // One downloader per message id is kept, so a later tap in state 2 can find and cancel it.
        // useOutsideApp takes the value downloadVideoNew returns.
        VideoDownloader downloader = new VideoDownloader(this);
        videoDownloaderHashMap.put(message.getId(), downloader);
        useOutsideApp = downloader.downloadVideoNew(message);
        message.setPlay_status(2);
        message.setProgress(0);
        // LiveData.postValue delivers asynchronously, so observers see status 2 and progress 0 on
        // a later main-thread pass.
        downloader.getDownloadMessageData().postValue(message);
    }

    private void galleryAddPic(File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse(photoFile.getAbsolutePath());
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void handleMsgTypeFile(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), 8);
        String filePath = messageContent.getFile_path();
        File file = new File(filePath);
        // An existing local file is opened through a chooser at once, whatever the play status.
        // Unlike video, there is no upload-cancel branch for own messages.
        if (file.exists()) {
            message.setPlay_status(4);
            DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, messageContent.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "handleMsgTypeFile, message status=" + message.getStatus());
        int playStatus = message.getPlay_status();
        switch (playStatus) {
            case 1:
                DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 2);
                message.setPlay_status(2);
                break;
            case 2:
                Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-1");
                DataManager.getInstance().getFileMsgPlayStatusMap().put(message.getId(), 1);
                if (fileDownloaderHashMap.get(message.getId()) != null) {
                    Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-2");
                    fileDownloaderHashMap.get(message.getId()).cancelDownload(message);
                }
                Log.d(TAG, "handleMsgTypeFile, RECEIVE_STATUS_DOWNLOADING-3");
                message.setPlay_status(1);
                adapter.removeFileProgress(message.getId());
                updateProgressBarHandler.removeMessages(0);
                adapter.updateMsgData(message);
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
            case 4:
                break;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                fileDownloader.setIsHandlingMsgTypeFile(false);
                return;
        }
        FileDownloader downloader = new FileDownloader(this, account);
        fileDownloaderHashMap.put(message.getId(), downloader);
        downloader.downloadFileNew(message);
        message.setPlay_status(2);
        message.setProgress(0);
        downloader.getDownloadMessageData().postValue(message);
    }



    private void downloadFileFail(ChatMessage message, Exception e, final long startTime, AccountManager.OnResponseListener downloadFileListener) {
        // A FileNotFoundException is treated as an expired file, not a transient error. The stored
        // message JSON gets "expired": 1, its progress bar and downloader entry are dropped, and
        // no retry is made.
        if (e instanceof FileNotFoundException) {
            JsonObject content = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            content.addProperty("expired", 1);
            dbManager.updateMessageById(message.getId(), content.toString());
            adapter.removeFileProgress(message.getId());
            fileDownloaderHashMap.remove(message.getId());
            refreshNoScroll();
        } else {
            // The toast and play status 5 are applied only once while the flag stays false, so
            // repeated retries do not stack toasts.
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                message.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            // Elapsed time is measured on SyncTimeUtil's clock, so startTime must come from the
            // same clock. startTime is never advanced here, so every retry is measured against the
            // first attempt: 15 * 60 * 1000 = 900000 ms.
            final long elapsedTime = SyncTimeUtil.getTime() - startTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // retry for up to 15 minutes after the first attempt
            if (elapsedTime <= 15 * 60 * 1000L) {
                // Each retry uses a fresh FileDownloader but the same listener and startTime. Once
                // the window passes, the map entry is removed instead.
                new FileDownloader(this, account)
                        .downloadFile(message, downloadFileListener, (status, progress) -> adapter.setFileProgress(message.getId(), progress));
            } else
                fileDownloaderHashMap.remove(message.getId());
        }
    }

    @Override
    public void onMediaDoubleClick(Object data) {
        linkQueue(null, 2);
        final ChatMessage messageDetail = (ChatMessage) data;
        // Messages still in progress do not open the detail view.
        if (isMessageInProgress(messageDetail)) {
            return;
        }
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", messageDetail);
        goActivityForResult(intent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_1v1, null, this);
    }

    @Override
    public void onForwardCheckBox() {
        showMenu(BaseChatRoomActivity.MenuState.ForwardMenu);
    }

    @Override
    public void onDeleteCheckBox() {
        showMenu(BaseChatRoomActivity.MenuState.DeleteMenu);
    }

    /**
     * Resolves the quote title. The own account shows the stored nickname; another sender shows
     * the contact display name, or the raw account name if no contact exists.
     */
    public void onQuoteClick(ChatMessage message) {
        String quoteNickName = message.getOwner();
        quoteEditMessage = message;
        if (quoteNickName.equals(account)) {
            quoteNickName = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact contact = dbManager.getContactByAccountName(quoteNickName);
            if (contact != null) {
                quoteNickName = contact.getNameForDisplay();
            }
        }
        showMenu(BaseChatRoomActivity.MenuState.QuoteMenu);
        textQuoteTitle.setText(quoteNickName);
        handleQuoteByMsgType(message.getMsgType(), message);
    }



    /**
     * Derives the room from the own account id and the contact's user id, so contact must be set.
     * isCreator controls the tutorial flag.
     */
    private void gotoPostDetailActivity(long noteId, boolean isCreator) {
        String userName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", noteId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", userName);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", isCreator);
        goActivityForResult(intent, 41);
    }

    /**
     * Used for posts fetched from the server. The target is empty and no tutorial flag is passed.
     */
    private void gotoPostDetailActivity(long noteId, String roomId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", noteId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", "");
        goActivityForResult(intent, 41);
    }

    /**
     * Server status 1 builds and caches the post, then opens it. Status 800 means the post no
     * longer exists. Any other status is shown as an error toast. A parse error shows -2 and a
     * request failure shows -1. The progress dialog is hidden on every path.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                JSONObject jObject = (JSONObject) data;
                try {
                    int status = jObject.getInt("status");
                    if (status == 1) {
                        JSONObject noteObj = jObject.getJSONObject("note");
                        long noteId = noteObj.getLong("noteId");
                        String roomId = noteObj.getString("roomId");
                        long creatorId = noteObj.getLong("creatorId");
                        String creatorName = noteObj.getString("creatorName");
                        String body = noteObj.getString("payload");
                        int class_type = noteObj.getInt("class");
                        long createTime = noteObj.getLong("createTime");
                        long modifyTime = noteObj.getLong("modifyTime");
                        long expireTime = noteObj.getLong("expireTime");
                        int likeCount = 0;
                        boolean isLiked = false;
                        // likeCount and isLiked are optional and default to 0 and false. "files"
                        // is required; its absence throws and ends in error -2.
                        if (noteObj.has("likeCount")) {
                            likeCount = noteObj.getInt("likeCount");
                        }
                        if (noteObj.has("isLiked")) {
                            isLiked = noteObj.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> fileBeanList = new ArrayList<PostFileBean>();
                        JSONArray fileList = noteObj.getJSONArray("files");
                        if (fileList != null && fileList.length() > 0) {
                            for (int i = 0; i < fileList.length(); i++) {
                                JSONObject fileObj = fileList.getJSONObject(i);
                                // Each file's id is read from its "noteId" key.
                                long fileId = fileObj.getLong("noteId");
                                String objectId = fileObj.getString("objectId");
                                long userId = fileObj.getLong("creatorId");
                                String fileName = fileObj.getString("filename");
                                long size = fileObj.getLong("size");
                                long fileCreateTime = fileObj.getLong("createTime");
                                PostFileBean postfileBean = new PostFileBean(fileId, objectId, userId, fileName, size, fileCreateTime);
                                fileBeanList.add(postfileBean);
                            }
                        }

                        // The own post gets no contact. Another creator is looked up, or created
                        // if unknown.
                        boolean isSelf = false;
                        if (PreferenceUtil.getInstance().getAccountId(account) == creatorId) {
                            isSelf = true;
                        }
                        Contact contact = null;
                        if (!isSelf) {
                            contact = getOrCreateContact(creatorName, creatorId);
                        }
                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(noteId);
                        PostBean postBean = new PostBean(noteId, roomId, creatorId, body, null, class_type, createTime, modifyTime, fileBeanList, contact, readTime, isSelf, likeCount, isLiked, expireTime);
                        ArrayList<PostBean> list = new ArrayList<PostBean>();
                        list.add(postBean);
                        // The fetched post is cached as a single-element list before navigating,
                        // replacing whatever list was cached for this account.
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(list);
                        hideProgressDialog();

                        gotoPostDetailActivity(noteId, roomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // Wrapped in runOnUiThread so the dialog is built on the main thread,
                        // whatever thread delivers the callback.
                        runOnUiThread(() -> new AlertDialog.Builder(DefaultChatRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * An unknown user is added with the user name in both name fields, and a profile fetch is
     * started to fill in details.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Reuses an already loaded post when its noteId is in mPostData. Otherwise it fetches the post
     * from the server behind a progress dialog.
     */
    private void handleMsgTypeNewPost(ChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        long noteId = messageContent.getNoteId();
        if (mPostData != null) {
            for (PostBean bean : mPostData) {
                if (bean.getNoteId() == noteId) {
                    GlobalData.getInstance(account).putPostBean(bean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    return;
                }
            }
        }
        showProgressDialog();
        getNewPostDataAndGotoPostDetailActivity(noteId);
    }
}
