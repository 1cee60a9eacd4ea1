package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.common.io.Files;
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
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {
    
    private static final String TAG;
    
    private ShareOldMessageAdapter adapter;
    private Handler mHandler;
    
    /**
     * Maps a message id to the FileManager task id passed to cancelTask when an own video upload
     * is stopped.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    /**
     * One downloader per message id, kept so a later tap or result can cancel that specific
     * download.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    
    private SecureCommDBManager dbManager;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;
    private Contact contact;
    
    /**
     * Guards against double taps; the flag is not cleared in this method.
     */
    private void handleMsgTypeImage(ChatMessage chatMessage) {
        if (isHandlingMsgTypeImage) {
            return;
        }
        isHandlingMsgTypeImage = true;
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", chatMessage);
        intent.putExtra("PARAM_DISPLAY_NAME", textTitle.getText().toString());
        intent.putExtra("PARAM_CONTACT_GROUPINFO", contact);
        startActivityForResult(intent, 3);
        
    }
    
    private void handleMsgTypeVideo(ChatMessage chatMessage) {
        // The flag blocks repeated taps while one is being handled. Paths that return here clear
        // it themselves. The download path at the end leaves it set, and the success and failure
        // handlers clear it.
        if (videoDownloader.isIsHandlingMsgTypeVideo()) {
            return;
        }
        videoDownloader.setIsHandlingMsgTypeVideo(true);
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + chatMessage.getStatus());
        String videoPath = new MsgContentBean(chatMessage.getMsg(), 6).getVideo_path();
        
        // A non-empty video_path means the file is already local, so it is played without
        // downloading.
        if (!videoPath.isEmpty()) {
            chatMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 4);

            File file = new File(videoPath);
            Uri videoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(this, SecureCommApplication
                        .getContext().getPackageName() + ".fileprovider", file);
            } else {
                videoUri = Uri.fromFile(file);
            }
            
            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, this, chatMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        } else {
            // An own video that is still being prepared or uploaded: stop it and mark it as failed
            if (chatMessage.getOwner().equals(account) && (chatMessage.getStatus() < 3)) {
                if (chatMessage.getStatus() == 0) {
                    VideoRecordUtil.cancelTranscoder(chatMessage.getId());
                } else if (chatMessage.getStatus() == 1
                        || chatMessage.getStatus() == 2) {
                    if (uploadFileTask.containsKey(Long.valueOf(chatMessage.getId()))) {
                        FileManager.getInstance().cancelTask(uploadFileTask.get(Long.valueOf(chatMessage.getId())));
                    }
                }
                dbManager.updateMessageStatusById(chatMessage.getId(), 404);
                adapter.removeVideoProgress(chatMessage.getId());
                adapter.updateMsgData(chatMessage);
            }
        }
        // Status 1 becomes 2 and falls through to start a download. Status 2 cancels and goes back
        // to 1. Status 5 only shows a toast. Any other value also starts a download.
        switch (chatMessage.getPlay_status()) {
        case 1:

            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 2);
            chatMessage.setPlay_status(2);
            break;
        case 2:

            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(chatMessage.getId(), 1);
            if (videoDownloaderHashMap.get(chatMessage.getId()) != null) {
                videoDownloaderHashMap.get(chatMessage.getId()).cancelDownload(chatMessage);
            }
            chatMessage.setPlay_status(1);
            adapter.removeVideoProgress(chatMessage.getId());
            // Drops pending what=0 progress messages so a cancelled download does not redraw its
            // bar.
            updateProgressBarHandler.removeMessages(0);
            adapter.updateMsgData(chatMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        case 5:
            Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }
        videoDownloaderHashMap.put(chatMessage.getId(), new VideoDownloader(this));
        useOutsideApp = videoDownloaderHashMap.get(chatMessage.getId()).downloadVideoNew(chatMessage);
    }
    
    private void downloadVideoResponseSuccess(ChatMessage message, Object filePath) {
        long msgId = message.getId();
        HashMap<Long, Integer> VideoMsgPlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
        // Play status 1 is what the second tap in handleMsgTypeVideo writes to the shared map. A
        // finished download for such a message is discarded instead of extracted. A missing map or
        // missing key counts as not cancelled.
        if (VideoMsgPlayStatusMap == null || !VideoMsgPlayStatusMap.containsKey(msgId) ||
                VideoMsgPlayStatusMap.get(msgId).intValue() != 1) {
            handleExtractFile(message, filePath);
        } else {
            
            mHandler.post(() -> {
                adapter.removeVideoProgress(message.getId());
                adapter.updateMsgData(message);
            });
            updateProgressBarHandler.removeMessages(0);
            videoDownloaderHashMap.get(message.getId()).cancelDownload(message);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }
    
    /**
     * Archives carrying zip_password are unpacked into "<path>_folder", and video_path is pointed
     * at the first entry. For "/v/abc.zip" the folder is "/v/abc.zip_folder". Without a password
     * the downloaded path is stored as is.
     */
    private void handleExtractFile(ChatMessage message, Object filePath) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(message.getMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                String videoZipSavePath = filePath.toString();
                String videoPathSavePath = filePath + "_folder";
                String videoZipPassWord = jsonObject.get("zip_password").getAsString();
                ZipUtil.extractAll(String.valueOf(videoZipSavePath), String.valueOf(videoPathSavePath), videoZipPassWord);
                File headPhotoFolder = new File(videoPathSavePath);
                File realFile = new File(headPhotoFolder, headPhotoFolder.list()[0]);
                jsonObject.addProperty("video_path", realFile.getAbsolutePath());
                // deleteOnExit only schedules removal for when the process ends; the archive stays
                // on disk until then.
                new File(videoZipSavePath).deleteOnExit();
            } else {
                jsonObject.addProperty("video_path", filePath.toString());
            }
            dbManager.updateMessageById(message.getId(), jsonObject.toString());
            message.setMsg(jsonObject.toString());
            // Status 4 matches the value set when video_path is already present, so later taps
            // take the direct-play branch.
            message.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap()
                    .put(message.getId(), 4);
            mHandler.post(() -> {
                adapter.removeVideoProgress(message.getId());
                videoDownloader.getDownloadMessageData().postValue(message);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
            });
        } catch (Exception e) {
            e.printStackTrace();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }
    
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse(file.getAbsolutePath());
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }
    
    private void downloadVideoResponseFail(VideoDownloader videoDownloader, long requestTime, ChatMessage message, FileManager.OnResponseListener listener, FileManager.OnProgressListener progressListener) {
        long failTime = SyncTimeUtil.getTime();
        long elapsedTime = failTime - requestTime;
        Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
        // Retry within 15 minutes of the request, otherwise mark the message as expired
        if (elapsedTime <= 1000 * 60 * 15) {
            useOutsideApp = videoDownloader.downloadVideo(message, listener, progressListener);
        } else {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(message.getMsg()).getAsJsonObject();
            // The expired flag is written into the stored message JSON; this path starts no
            // further retry.
            jsonObject.addProperty("expired", 1);
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            adapter.removeVideoProgress(message.getId());
            refreshNoScroll();
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        }
    }
    
    private void handleMsgTypeFile(ChatMessage chatMessage) {
        if (fileDownloader.isIsHandlingMsgTypeFile()) {
            return;
        }
        fileDownloader.setIsHandlingMsgTypeFile(true);
        MsgContentBean msg = new MsgContentBean(chatMessage.getMsg(), 8);
        String filePath = msg.getFile_path();
        if (!filePath.isEmpty()) {
            chatMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(chatMessage.getId(), 4);
            File file = new File(filePath);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, msg.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + chatMessage.getStatus());
        // Own messages skip the play-status toggle and always start a new download.
        if (!chatMessage.getOwner().equals(account)) {
            if (chatMessage.getPlay_status() == 1) {
                chatMessage.setPlay_status(2);
                dbManager.updateMessagePlayStatusById(chatMessage.getId(), 2);
            } else if (chatMessage.getPlay_status() == 2) {
                if (fileDownloaderHashMap.get(chatMessage.getId()) != null) {
                    fileDownloaderHashMap.get(chatMessage.getId()).cancelDownload(chatMessage);
                }
                chatMessage.setPlay_status(1);
                dbManager.updateMessagePlayStatusById(chatMessage.getId(), 1);
                adapter.removeFileProgress(chatMessage.getId());
                refreshNoScroll();
                return;
            } else if (chatMessage.getPlay_status() == 5) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        FileDownloader fileDownloader = new FileDownloader(this, account);
        fileDownloader.downloadFileNew(chatMessage);
    }
    
    private void downloadFileSuccess(ChatMessage downloadMessage, Object downloadSavePath) {
        // Extraction and copying block, so they run off the main thread. Every UI change goes
        // through runOnUiThread or mHandler.
        new Thread() {
            @Override
            public void run() {
                if (!downloadMessage.getOwner().equals(account)) {
                    if (downloadMessage.getStatus() == 1) {
                        fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                    } else {
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObject = parser.parse(downloadMessage.getMsg()).getAsJsonObject();
                            String originFileName = jsonObject.get("file_name").getAsString();
                            String zipPassword = jsonObject.get("zip_password").getAsString();
                            ZipUtil.extractAll((String) downloadSavePath, String.valueOf(downloadSavePath) + "_folder", zipPassword);
                            File extractFolder = new File(String.valueOf(downloadSavePath) + "_folder");
                            
                            // list() is null when the folder is missing and empty when the archive
                            // had no entries. In both cases the return skips the map removal and
                            // the UI refresh below; the finally block still runs.
                            if (extractFolder.list() != null && extractFolder.list().length != 0) {
                                
                                // Only the first name returned by list() is used. File.list gives
                                // no ordering, so the archive is expected to hold a single entry.
                                File extractFile = new File(extractFolder, extractFolder.list()[0]);
                                // indexOf > 0 means a name whose only dot is the first character,
                                // such as ".env", is treated as having no extension and keeps the
                                // extracted name. For "report.final.pdf", split gives ["report",
                                // "final", "pdf"] and "pdf" is appended.
                                if (originFileName.indexOf(".") > 0) {
                                    String[] fileSplit = originFileName.split("\\.");
                                    String originPath = jsonObject.get("ori_path").getAsString();
                                    File downloadFolder = new File(String.valueOf(downloadSavePath)).getAbsoluteFile().getParentFile();
                                    // ori_path is honoured only when it is non-empty and resolves
                                    // to a place under the folder that holds the download.
                                    // Otherwise the copy goes beside the extracted entry with the
                                    // original extension appended.
                                    if (!originPath.isEmpty() && isInsideFolder(downloadFolder, new File(originPath))) {
                                        Files.copy(extractFile, new File(originPath));
                                    } else {
                                        Files.copy(extractFile, new File(extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]));
                                    }
                                    jsonObject.addProperty("file_path", extractFile.getAbsolutePath() +
                                            "." + fileSplit[fileSplit.length - 1]);
                                    extractFile.delete();
                                } else {
                                    jsonObject.addProperty("file_path", extractFile.getAbsolutePath());
                                }
                                dbManager.updateMessageById(
                                        downloadMessage.getId(), jsonObject.toString());
                                downloadMessage.setPlay_status(4);
                                dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 4);
                            } else {
                                new File((String) downloadSavePath).deleteOnExit();
                                return;
                            }
                        } catch (ZipException e) {
                            e.printStackTrace();
                            new File((String) downloadSavePath).deleteOnExit();
                            runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            new File((String) downloadSavePath).deleteOnExit();
                        }
                    }
                } else {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(downloadMessage.getMsg()).getAsJsonObject();
                        String originFileName = jsonObject.get("file_name").getAsString();
                        String zipPassword = jsonObject.get("zip_password").getAsString();
                        ZipUtil.extractAll((String) downloadSavePath, String.valueOf(downloadSavePath) + "_folder", zipPassword);
                        File extractFolder = new File(String.valueOf(downloadSavePath) + "_folder");
                        File extractFile = new File(extractFolder, extractFolder.list()[0]);
                        new File(downloadSavePath.toString()).deleteOnExit();
                        if (originFileName.indexOf(".") > 0) {
                            String[] fileSplit = originFileName.split("\\.");
                            Files.copy(extractFile, new File(extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]));
                            jsonObject.addProperty("file_path", extractFile.getAbsolutePath() + "." + fileSplit[fileSplit.length - 1]);
                            extractFile.delete();
                        } else {
                            jsonObject.addProperty("file_path", extractFile.getAbsolutePath());
                        }
                        dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
                    } catch (ZipException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after both owner branches, including after a caught ZipException or
                // IOException, so the progress bar is cleared even when extraction failed.
                fileDownloaderHashMap.remove(Long.valueOf(downloadMessage.getId()));
                mHandler.post(() -> {
                    adapter.removeFileProgress(downloadMessage.getId());
                    refreshNoScroll();
                });
            }
        }.start();
    }
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. A null folder yields false; a path that cannot be resolved throws IOException.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        if (folder == null) {
            return false;
        }
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps sibling names from matching. With folder "/d/files", the
        // target "/d/files2/x" fails because it does not start with "/d/files/". The folder itself
        // also fails, since "/d/files" lacks the separator.
        return targetPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }
    
    /**
     * The toast and status 5 appear only on the first non-FileNotFound failure; this class never
     * sets the flag back to true.
     */
    boolean showDownloadFileFailToast = true;
    private void downloadFileFail(ChatMessage chatMessage, Exception e, long requestTime, AccountManager.OnResponseListener listener) {
        // FileNotFoundException is handled as final. The message is marked expired and dropped
        // from the downloader map without a retry. Other exceptions go to the timed retry.
        if (e instanceof FileNotFoundException) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(chatMessage.getMsg()).getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(chatMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(chatMessage.getId());
            fileDownloaderHashMap.remove(Long.valueOf(chatMessage.getId()));
            refreshNoScroll();
        } else {
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                chatMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            long failTime = SyncTimeUtil.getTime();
            long elapsedTime = failTime - requestTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // Retry within 15 minutes of the request
            if (elapsedTime <= 1000 * 60 * 15) {
                FileDownloader fileDownloader = new FileDownloader(this, account);
                fileDownloader.downloadFile(chatMessage, listener, (total, current) -> {
                    adapter.setFileProgress(chatMessage.getId(), current);
                });
            } else {
                fileDownloaderHashMap.remove(Long.valueOf(chatMessage.getId()));
            }
        }
    }
    
    @Override
    public void onMediaDoubleClick(Object media) {
        linkQueue(null, 2);
        
        ChatMessage chatMessage = (ChatMessage) media;
        
        // Messages still in progress do not open the detail screen.
        if (isMessageInProgress(chatMessage)) {
            return;
        }
        
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", chatMessage);
        goActivityForResult(intent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_1v1, null, this);
    }
    
    @Override
    public void onForwardCheckBox() {
    
        showMenu(MenuState.ForwardMenu);
    }
    
    @Override
    public void onDeleteCheckBox() {
        showMenu(MenuState.DeleteMenu);
    }
    
    public void onQuoteClick(ChatMessage chatMessage) {
        // Own messages show the stored nickname. Other owners show the contact display name,
        // falling back to the raw owner string when no contact row exists.
        String quoteTitle = chatMessage.getOwner();
        quoteEditMessage = chatMessage;
        if (quoteTitle.equals(account)) {
            quoteTitle = PreferenceUtil.getInstance().getNickName(account);
        } else {
            Contact contact = dbManager.getContactByAccountName(quoteTitle);
            if (contact != null) {
                quoteTitle = contact.getNameForDisplay();
            }
        }
        showMenu(MenuState.QuoteMenu);
        textQuoteTitle.setText(quoteTitle);
        handleQuoteByMsgType(chatMessage.getMsgType(), chatMessage);
    }

    /**
     * Derives the room id from the current account id and the contact's user id, and passes the
     * contact account as the post target; contact must be set.
     */
    private void gotoPostDetailActivity(long id, boolean isJoin) {
        String accountName = contact.getAccountName();
        String roomIdByUserId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account),
                contact.getUserId());
        
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", id);
        intent.putExtra("EXTRA_ROOM_ID", roomIdByUserId);
        intent.putExtra("EXTRA_POST_TARGET", accountName);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", isJoin);
        goActivityForResult(intent, 41);
    }
    
    /**
     * Here the given target is used as the room id and the post target is left empty.
     */
    private void gotoPostDetailActivity(long id, String target) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("PARAM_POST_NOTE_ID", id);
        intent.putExtra("EXTRA_ROOM_ID", target);
        intent.putExtra("EXTRA_POST_TARGET", "");
        goActivityForResult(intent, 41);
    }

}
