package com.cymevia.securecomm.ui2.view;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG;
    private GroupChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;
    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private boolean isLoadDataNotFromNewest;
    private Handler mHandler;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private UiHandler uiHandler;
    private int visibleItemCount;
    /**
     * -1 means no visible position has been recorded yet.
     */
    private int mFirstVisibleMessagePosition = -1;
    private JsonParser jsonParser = new JsonParser();
    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    /**
     * -1 means there is no message to jump to.
     */
    private long scrollToMsgId = -1L;
    /**
     * Defaults to 1, which selects the pin alert text.
     */
    private int scrollType = 1;
    private long lastLoadMsgTime = 0L;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    public void scrollToSearchMessage(long globalId) {
        GroupChatMessage searchedMsg = this.dbManager.getGroupMessageById(globalId);

        // Types 400 and 401 are treated as deleted, the same as a missing row.
        if (searchedMsg == null || searchedMsg.getMsgType() == 400 || searchedMsg.getMsgType() == 401) { //如果數據庫沒有該條消息，或已被刪除
            // scrollType picks the alert text: 1 for pin, 2 for search, 3 for remind. Any other
            // value shows an empty message.
            String showAlertMessage = scrollType == 1 ? getString(R.string.pin_message_disappeared) : scrollType == 2 ? getString(R.string.search_message_disappeared) :
                    scrollType == 3 ? getString(R.string.remind_message_disappeared) : "";
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(showAlertMessage)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            uiHandler.sendEmptyMessage(4);
            return;
        }
        filterBySpeaker = false;
        setSpeakerView();
        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, searchedMsg.getGlobalId());

        targetMessageList = dbManager.getOlderGroupMessagesByServerTime(this.groupInfo.getId(),
                searchedMsg.getServerTime(), searchedMsg.getTrTime(), 20);
        // Fewer than 20 older rows means the oldest message is already loaded, so there is nothing
        // more to page in above.
        isAddOldestMessage = targetMessageList.size() < 20;

        // The target goes after the older batch. The next call adds the newer batch after it and
        // returns how many it added.
        targetMessageList.add(searchedMsg);

        int newerMsgCount = this.dbManager.getNewerGroupMessagesByServerTime(this.groupInfo.getId(),
                searchedMsg.getServerTime(), searchedMsg.getTrTime(), 20, targetMessageList);
        // Fewer than 20 newer rows means the newest message is reached. Only then are failed
        // messages added to the list.
        isAddNewestMessage = newerMsgCount < 20;
        if (isAddNewestMessage) {
            this.dbManager.getFailedGroupMessages(this.groupInfo.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);

        int finalNewerMsgCount = newerMsgCount;
        mHandler.postDelayed(() -> {
            // The target sits right after the older batch, so its index is size - 1 - newer count.
            // With 20 older messages, the target and 5 newer ones, size is 26 and the index is 26
            // - 1 - 5 = 20. The 100 ms delay lets the list take the new adapter data first. The
            // count check skips the jump if the list is still too short.
            if (messageList.getCount() > targetMessageList.size() - 1 - finalNewerMsgCount) {
                Log.d(TAG, "scrollToSearchMessage");
                messageList.setSelection(targetMessageList.size() - 1 - finalNewerMsgCount);
            }
        }, 100);
        scrollToMsgId = -1L;
    }

    @Override
    public void scrollToPinMessage(long pinGlobalId) {
        GroupChatMessage pinMessage = this.dbManager.getGroupMessageByGlobalId(pinGlobalId, true);
        if (pinMessage == null) { //If Pin message has been deleted, it is not found,
            adapter.highLightTargetMessage(false, 0L);
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }
        // Fast path when no speaker filter is active and the pin falls between the first and last
        // loaded message by server time. The pin should then already be in the adapter. This
        // assumes the adapter is ordered oldest first and holds at least one item.
        if ((!filterBySpeaker || speakerAccount.isEmpty()) && pinMessage.getServerTime() >= ((GroupChatMessage) adapter.getItem(0)).getServerTime() && ((pinMessage.getServerTime() <= ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()))) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Items are matched by server time, not by id, and the first equal time wins. If
                // none matches, nothing is highlighted, but the scroll-to-bottom button is still
                // updated.
                if (pinMessage.getServerTime() == ((GroupChatMessage) adapter.getItem(i)).getServerTime()) {
                    adapter.highLightTargetMessage(true, pinGlobalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(i);
                    Log.d(TAG, "scrollToPinMessage else");
                    break;
                }
            }
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition,visibleItemCount,adapter.getCount());
        } else {
            // Otherwise the speaker filter is dropped and a window is reloaded around the pin: up
            // to 20 older messages, the pin, and up to 20 newer ones, as in scrollToSearchMessage.
            filterBySpeaker = false;
            setSpeakerView();
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinGlobalId);

            targetMessageList = dbManager.getOlderGroupMessagesByServerTime(this.groupInfo.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
            isAddOldestMessage = targetMessageList.size() < 20;

            targetMessageList.add(pinMessage);

            int newerMsgCount = dbManager.getNewerGroupMessagesByServerTime(this.groupInfo.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
            isAddNewestMessage = newerMsgCount < 20;
            if(isAddNewestMessage){
                this.dbManager.getFailedGroupMessages(this.groupInfo.getId(),targetMessageList);
            }
            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
            mHandler.postDelayed(() -> {
                        messageList.setSelection(targetMessageList.size() - 1 - newerMsgCount);
                    }
                    , 100);
                    scrollToBottomBtnVisibility(mFirstVisibleMessagePosition,visibleItemCount,adapter.getCount());
        }
    }

    private String handleSafeBoxByMsgType(int msgType, GroupChatMessage message, SafeBoxMessageBean safeBoxMessage) {
        // makes sure the safe box folder exists
        getDir(ConstantUtil.getFilePath(account, "safebox"), 0);
        // The toast is shown before saving starts. Errors in the cases below are only logged to
        // Crashlytics and are not reported to the user.
        showSavedSuccessfullyToast();
        // Only types 0, 2, 3, 6 and 8 do any work; other types get just the folder and the toast.
        // The result is always an empty string.
        switch (msgType) {
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessage.getId(), account);

                        // Status 100 is written only after the upload call returns. If the upload
                        // throws, the status is left as saved.
                        SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessage.getId(), 100);
                    SyncKeepModel.getInstance(account).sendRefreshSafeBoxMessage();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(message, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }

        return "";
    }

    private void onPinClick(GroupChatMessage groupChatMessage) {
        Log.writeEventLogToFireBase(Log.K_group_send_pin_msg, null, this);
        // getMsg must hold a JSON object; otherwise parsing throws and nothing is sent.
        JsonObject msg = jsonParser.parse(groupChatMessage.getMsg()).getAsJsonObject();
        // set global id to group message json
        msg.addProperty("global_id",groupChatMessage.getGlobalId());
        // The pin goes out as message type 30, carrying the original JSON plus global_id.
        sendTextMessage(msg.toString(), 30);
    }

    private void onSafeBoxClick(GroupChatMessage groupChatMessage) {
        // Without safe box permission, the user is told and nothing is saved.
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        // Marks that the safe box confirm-password dialog should be shown for this account.
        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);

        // Fields are copied into locals before the worker starts. The row is saved with status 1,
        // isDownload true, an empty saved path and a zero error time. The -1 passed second is
        // stored as given.
        final long globalId = groupChatMessage.getGlobalId();
        final long serverTime = groupChatMessage.getServerTime();
        final int msgType = groupChatMessage.getMsgType();
        final String msg = groupChatMessage.getMsg();
        final long groupId = groupChatMessage.getGroupId();
        final long saveTime = System.currentTimeMillis();
        final String owner = groupChatMessage.getOwner();
        final int status = 1;
        final boolean isDownload = true;
        final String savedPath = "";
        final long saveErrorTime = 0;
        new Thread(() -> {
            try {

                // Runs off the UI thread because it writes the database. Any failure shows an
                // error toast, and the type handler is skipped.
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                        globalId, -1L, serverTime, msgType, msg, groupId, saveTime, owner, status, isDownload, savedPath, saveErrorTime);

                SafeBoxMessageBean safeboxMessage = new SafeBoxMessageBean(id, globalId, -1L, serverTime, msgType, msg,
                        groupId, saveTime, owner, status, isDownload, savedPath, saveErrorTime);
                handleSafeBoxByMsgType(msgType, groupChatMessage, safeboxMessage);

            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns true once the row is updated with the local image path. Returns false on a parse,
     * cast, extraction or database failure.
     */
    private boolean handleDownloadImage(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getOriMsg()).getAsJsonObject();
            // Downloads that carry zip_password are extracted to uri + "_folder". The first listed
            // entry is taken as the image, so the archive is expected to hold a single file. An
            // empty folder throws, and the method returns false.
            if (originalMsg.has("zip_password")) {
                ZipUtil.extractAll((String) uri, uri + "_folder", originalMsg.get("zip_password").getAsString());
                File decryptedFolder = new File(uri + "_folder");
                File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
                File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File decryptedSaveFile = new File(saveFile, decryptedFolder.list()[0]);
                try {
                    DataGenerator.copyFilePath(decryptedFile, decryptedSaveFile);
                    originalMsg.addProperty("image_path", decryptedSaveFile.getAbsolutePath());
                    if (decryptedFile.exists()) {
                        decryptedFile.delete();
                    }
                    // The downloaded zip is only marked for deletion at VM exit, not removed now.
                    new File(uri.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a password, the downloaded file is used in place and its own path is
                // stored.
                originalMsg.addProperty("image_path", uri.toString());
            }
            // Writes back the whole original JSON with the path added, so its other fields are
            // kept.
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Same steps as handleDownloadImage, storing video_path instead.
     */
    private boolean handleDownloadVideo(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getOriMsg()).getAsJsonObject();
            if (originalMsg.has("zip_password")) {
                ZipUtil.extractAll((String) uri, uri + "_folder", originalMsg.get("zip_password").getAsString());
                File decryptedFolder = new File(uri + "_folder");
                File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
                File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0);
                File decryptedSaveFile = new File(saveFile, decryptedFolder.list()[0]);
                try {
                    DataGenerator.copyFilePath(decryptedFile, decryptedSaveFile);
                    originalMsg.addProperty("video_path", decryptedSaveFile.getAbsolutePath());
                    if (decryptedFile.exists()) {
                        decryptedFile.delete();
                    }
                    new File(uri.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                originalMsg.addProperty("video_path", uri.toString());
            }
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    private boolean handleDownloadFile(GroupChatMessage targetMessage, Object uri) {
        boolean isSuccess;
        try {
            // Unlike image and video, this parses getMsg, and zip_password is required. Without
            // it, get returns null, and the resulting exception is caught and reported as failure.
            JsonObject originalMsg = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            originalMsg.get("file_name").getAsString();
            String zipPassword = originalMsg.get("zip_password").getAsString();
            ZipUtil.extractAll((String) uri, uri + "_folder", zipPassword); //解壓縮
            File decryptedFolder = new File(uri + "_folder");
            File decryptedFile = new File(decryptedFolder, decryptedFolder.list()[0]);
            File saveFile = getDir(ConstantUtil.getFilePath(account, "download"), 0); // 確保下載檔案同群組檔案資料夾內有回傳路徑
            File decryptedFileDownloadPath = new File(saveFile, decryptedFolder.list()[0]); // 指向實際的下載路徑
            try {
                DataGenerator.copyFilePath(decryptedFile, decryptedFileDownloadPath);
                originalMsg.addProperty("file_path", decryptedFileDownloadPath.getAbsolutePath()); // 實際抓到的路徑包含了下載路徑
                if (decryptedFile.exists()) {
                    decryptedFile.delete();
                }
                new File(uri.toString()).deleteOnExit(); // 刪除下載解壓縮的zip檔案
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbManager.updateGroupMessageById(targetMessage.getId(), originalMsg.toString());
            isSuccess = true;
        }catch (ZipException e){
            e.printStackTrace();
            runOnUiThread(()-> showToast(R.string.info_service_error,0));
            isSuccess = false;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    private void downloadAndAddToPost(final GroupChatMessage targetMessage) {
        // The user cannot dismiss this dialog. Only message types 2, 6 and 8 start a download.
        showNonCancelableProgress();

        if (targetMessage.getMsgType() == 2) {
            JsonObject jsonObj = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            String originalImageUrl = "";
            // A non-empty original_image_url is fetched from S3; otherwise the image is fetched by
            // image_key.
            if(jsonObj.has("original_image_url")) {
                originalImageUrl = jsonObj.get("original_image_url").getAsString();
            }

            if(originalImageUrl != null && !originalImageUrl.isEmpty()){
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Taken when the listener is built, just before the request, and passed to
                    // downloadFileFail on failure.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object uri) {
                        boolean isSuccess = handleDownloadImage(targetMessage, uri);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                // Reloaded from the database so addToPost sees the path written by
                                // handleDownloadImage.
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);

                            }
                        });
                    }
                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(targetMessage, e, startTime, this);
                    }
                }, originalImageUrl, null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();
                    @Override
                    public void onRequestSuccess(Object uri) {
                        boolean isSuccess = handleDownloadImage(targetMessage, uri);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);
                            }

                        });
                    }
                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(targetMessage, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account),
                        jsonObj.get("image_key").getAsString(), jsonObj.get("image_key").getAsString(), null, account);
            }
        } else if (targetMessage.getMsgType() == 6) {
            JsonObject jsonObj = new JsonParser().parse(targetMessage.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();
                @Override
                public void onRequestSuccess(Object uri) {
                    boolean isSuccess = handleDownloadVideo(targetMessage, uri);
                    runOnUiThread(() -> {
                        if (isSuccess) {
                            hideProgressDialog();
                            GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                            addToPost(newMessage);
                        }

                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(targetMessage, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account),
                    jsonObj.get("video_key").getAsString(), jsonObj.get("video_key").getAsString(), null, account);
        } else if (targetMessage.getMsgType() == 8) {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(targetMessage, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object response) {
                    // Extraction and copying run on a new thread, and the UI update is posted
                    // back.
                    new Thread(() -> {
                        boolean isSuccess = handleDownloadFile(targetMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage newMessage = SecureCommDBManager.getInstance(account).getGroupMessage(targetMessage.getId());
                                addToPost(newMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(targetMessage, e, startTime, this);
                }
            }, null);
        }
    }

    @Override
    public void deleteTask(String taskId) {
        showProgressDialog();
        // Deletion runs off the UI thread. The progress dialog shown here is not hidden in this
        // method.
        new Thread(() -> {
            sendGroupMessagePresenter.deleteScheduleMessage(taskId);
        }).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    private void onEditClick(GroupChatMessage groupChatMessage) {
        quoteEditMessage = groupChatMessage;
        showMenu(MenuState.EditMenu);
        // If the content is not JSON, the raw text fills both fields. JSON without a msg key
        // leaves them unchanged. The cursor is placed at the end of the text.
        if (quoteEditMessage != null) {
            textQuoteTitle.setText(R.string.edit_message);

            try {
                JsonObject msg = jsonParser.parse(quoteEditMessage.getMsg()).getAsJsonObject();
                if (msg.has("msg")) {
                    textQuoteContent.setText(msg.get("msg").getAsString());
                    editMessage.setText(msg.get("msg").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception e) {
                textQuoteContent.setText(groupChatMessage.getMsg());
                editMessage.setText(groupChatMessage.getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }
}
