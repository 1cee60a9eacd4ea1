package com.cymevia.securecomm.ui2.view;
import android.content.Context;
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

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;
    private GroupChatMessageAdapter adapter;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private static final String TAG;
    private Handler mHandler;
    private JsonParser jsonParser = new JsonParser();
    private int mFirstVisibleMessagePosition = -1;
    private UiHandler uiHandler;
    private boolean isAddOldestMessage, isAddNewestMessage, isLoadDataNotFromNewest;
    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    private long scrollToMsgId = -1;
    private int scrollType = 1;
    private long lastLoadMsgTime = 0;
    private int visibleItemCount;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";


    /**
     * Starts the download for an image (type 2), video (type 6) or file (type 8) message, then
     * adds the stored message to a post once its local path has been written back to the database.
     */
    private void downloadAndAddToPost(final GroupChatMessage message) {
        // Non-cancelable, so the user waits for the download result; each success and failure
        // callback below hides it.
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // An image with a non-empty original_image_url is fetched from S3; otherwise image_key
            // is passed as both key arguments of the regular download.
            if (jsonObject.has("original_image_url") && !jsonObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object o) {
                        // Runs on the download callback thread; only the UI work below is moved to
                        // the main thread.
                        boolean result = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                // The message is read again from the database because
                                // handleDownloadImage has just stored image_path in its JSON; the
                                // in-memory message lacks it.
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, jsonObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object o) {
                        boolean result = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("image_key").getAsString(), jsonObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    boolean result = handleDownloadVideo(message, o);
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        if (result) {
                            GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                            addToPost(chatMessage);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("video_key").getAsString(), jsonObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            FileDownloader imageDownloader = new FileDownloader(this, account);
            imageDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    // The file is unzipped and copied off the callback thread before the UI is
                    // touched.
                    new Thread(() -> {
                        boolean result = handleDownloadFile(message, o);
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            if (result) {
                                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                addToPost(chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, null);
        }
    }

    /**
     * Extracts the downloaded archive at path o with the message's zip_password, copies its first
     * entry into the account's private download folder and stores that path as file_path. Returns
     * true only when the database update ran.
     */
    private boolean handleDownloadFile(GroupChatMessage message, Object o) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            String fileName = jsonObject.get("file_name").getAsString();
            String zipPassword = jsonObject.get("zip_password").getAsString();
            // The archive unpacks next to itself, e.g. ".../abc" into ".../abc_folder".
            ZipUtil.extractAll((String) o, o + "_folder", zipPassword);
            File file = new File(o + "_folder");
            // Only the first entry of the folder listing is taken as the payload; an empty folder
            // throws here and the method returns false.
            File image = new File(file, file.list()[0]);
            File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File destResult = new File(dstImage, file.list()[0]);
            try {
                DataGenerator.copyFilePath(image, destResult);
                jsonObject.addProperty("file_path", destResult.getAbsolutePath());
                if (image.exists()) {
                    image.delete();
                }
                // The downloaded archive is only marked for deletion when the process exits.
                new File(o.toString()).deleteOnExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (ZipException e) {
            e.printStackTrace();
            runOnUiThread(() -> showToast(R.string.info_service_error, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same flow as handleDownloadFile, but it starts from getOriMsg, stores video_path and skips
     * extraction when there is no zip_password.
     */
    private boolean handleDownloadVideo(GroupChatMessage message, Object o) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                ZipUtil.extractAll((String) o, o + "_folder", jsonObject.get("zip_password").getAsString());
                File file = new File(o + "_folder");
                File image = new File(file, file.list()[0]);
                File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File destResult = new File(dstImage, file.list()[0]);
                try {
                    DataGenerator.copyFilePath(image, destResult);
                    jsonObject.addProperty("video_path", destResult.getAbsolutePath());
                    if (image.exists()) {
                        image.delete();
                    }
                    new File(o.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a zip_password the downloaded file is used in place.
                jsonObject.addProperty("video_path", o.toString());
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Image counterpart of handleDownloadVideo; the result is stored as image_path.
     */
    private boolean handleDownloadImage(GroupChatMessage message, Object o) {
        boolean result = false;
        try {
            JsonObject jsonObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (jsonObject.has("zip_password")) {
                ZipUtil.extractAll((String) o, o + "_folder", jsonObject.get("zip_password").getAsString());
                File file = new File(o + "_folder");
                File image = new File(file, file.list()[0]);
                File dstImage = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File destImage = new File(dstImage, file.list()[0]);
                try {
                    DataGenerator.copyFilePath(image, destImage);
                    jsonObject.addProperty("image_path", destImage.getAbsolutePath());
                    if (image.exists()) {
                        image.delete();
                    }
                    new File(o.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jsonObject.addProperty("image_path", o.toString());
            }
            dbManager.updateGroupMessageById(message.getId(), jsonObject.toString());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Puts the composer into edit mode with the message text prefilled and the cursor at its end.
     */
    private void onEditClick(GroupChatMessage message) {
        quoteEditMessage = message;
        showMenu(MenuState.EditMenu);
        if (quoteEditMessage!= null){
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonObject jsonObject = jsonParser.parse(quoteEditMessage.getMsg()).getAsJsonObject();
                if (jsonObject.has("msg")) {
                   textQuoteContent.setText(jsonObject.get("msg").getAsString());
                   editMessage.setText(jsonObject.get("msg").getAsString());
                   editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception e) {
                textQuoteContent.setText(quoteEditMessage.getMsg());
                editMessage.setText(quoteEditMessage.getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    /**
     * Pins by sending the original JSON plus its global_id as a type 30 message.
     */
    private void onPinClick(GroupChatMessage message) {
        Log.writeEventLogToFireBase(Log.K_group_send_pin_msg, null, AnonymousRoomActivity.this);
        JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
        jsonObject.addProperty("global_id",message.getGlobalId());
        sendTextMessage(jsonObject.toString(), 30);
    }

    /**
     * Copies a message into the safe box: the row is saved first, and its new id is what the safe
     * box bean and the upload work refer to.
     */
    private void onSafeBoxClick(GroupChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);
        long globalId = message.getGlobalId();
        // The safe box copy always has contactId -1, sendStatus 1, isSelf true and an empty quote,
        // whoever sent the original.
        long contactId = -1L;
        long serverTime = message.getServerTime();
        int msgType = message.getMsgType();
        String msgString = message.getMsg();
        long tpTime = System.currentTimeMillis();
        String memberAccount = message.getOwner();
        int sendStatus = 1;
        boolean isSelf = true;
        String quote = "";
        long groupId = message.getGroupId();
        long contactId1 = 0L;

        // Database and file work run off the main thread.
        new Thread(() -> {
            try {
                long msgId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, contactId, serverTime, msgType, msgString, groupId, tpTime, memberAccount, sendStatus, isSelf, quote, contactId1);

                SafeBoxMessageBean messageEntity = new SafeBoxMessageBean(msgId, globalId, contactId, serverTime, msgType, msgString, groupId, tpTime, memberAccount, sendStatus, isSelf, quote, contactId1);

                handleSafeBoxByMsgType(msgType, message, messageEntity);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Hands the saved safe box entry to the type-specific work. The success toast is shown before
     * that work starts, and a failure in any branch is only recorded and logged. Always returns an
     * empty string.
     */
    private String handleSafeBoxByMsgType(int type, GroupChatMessage message, SafeBoxMessageBean messageEntity) {
        File dstImage = getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (type) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(message, messageEntity, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Type 0 has no media, so the entry is uploaded at once, set to status 100 and the
            // safe box view is told to refresh.
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(messageEntity.getId(),  account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(messageEntity.getId(), 100);
                    SyncKeepModel.getInstance(account).sendRefreshSafeBoxMessage();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }



    /**
     * Scrolls to a pinned message. It stays in the loaded list when the pin's server time lies
     * between the first and last items; otherwise the list is reloaded as a window around the pin.
     */
    @Override
    public void scrollToPinMessage(long pinGlobalId) {
        GroupChatMessage pinMessage = dbManager.getGroupMessageByGlobalId(pinGlobalId, true);
        // The pin can point to a message that no longer exists locally; the highlight is cleared
        // and the user is told.
        if (pinMessage == null) {
            adapter.highLightTargetMessage(false, 0);
            new AlertDialog.Builder(AnonymousRoomActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        if (!filterBySpeaker || speakerAccount.isEmpty()) {
            // Assumes the adapter holds at least one item, ordered by server time ascending.
            if (pinMessage.getServerTime() >= ((GroupChatMessage) adapter.getItem(0)).getServerTime() && pinMessage.getServerTime() <= ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Matches by server time, not global id, so the first item sharing the pin's
                    // timestamp is selected.
                    if (pinMessage.getServerTime() == ((GroupChatMessage) adapter.getItem(i)).getServerTime()) {
                        adapter.highLightTargetMessage(true, pinGlobalId);
                        adapter.notifyDataSetChanged();
                        messageList.setSelection(i);
                        Log.d(TAG, "scrollToPinMessage else");
                        break;
                    }
                }
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
            } else {
                // The reloaded window is unfiltered, so the speaker filter is cleared and its view
                // updated first.
                filterBySpeaker =false;
                setSpeakerView();

                isLoadDataNotFromNewest = true;
                adapter.highLightTargetMessage(true, pinGlobalId);

                // Up to 20 older messages, then the pin, then up to 20 newer ones appended by the
                // next call, which returns how many it added.
                targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
                // Fewer than 20 older rows means the oldest message is already loaded, so no more
                // paging upward is needed.
                isAddOldestMessage = targetMessageList.size() < 20;
                targetMessageList.add(pinMessage);
                int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
                // The same rule applies at the newest end; failed messages are appended only once
                // that end is reached, so they stay at the tail.
                isAddNewestMessage = columnIndexOfNewerData < 20;
                if (isAddNewestMessage) {
                    dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
                }
                lastLoadMsgTime = System.currentTimeMillis();
                adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
                // With 20 older, the pin and 5 newer, size is 26 and 26 - 1 - 5 = 20, the pin's
                // index. The selection is posted 100 ms later instead of being set right after
                // setChatMessage.
                mHandler.postDelayed(() -> {
                    messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
                }, 100);
                scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
            }
        } else {
            filterBySpeaker =false;
            setSpeakerView();

            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinGlobalId);

            targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20);
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(pinMessage);
            int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), pinMessage.getServerTime(), pinMessage.getTrTime(), 20, targetMessageList);
            isAddNewestMessage = columnIndexOfNewerData < 20;
            if (isAddNewestMessage) {
                dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
            }
            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
            mHandler.postDelayed(() -> {
                messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
            }, 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }
    }

    /**
     * Only the progress dialog is shown here; the schedule deletion runs on a worker thread.
     */
    @Override
    public void deleteTask(final String taskJson) {
        showProgressDialog();
        new Thread(() -> {
            sendGroupMessagePresenter.deleteScheduleMessage(taskJson);
        }).start();
    }

    @Override
    public void onSchedulePromptClicked(){
        goToScheduleDetailPage();
    }




    /**
     * Reloads the list around a message found by search, pin or reminder, using the same 20-older,
     * target, 20-newer window as scrollToPinMessage.
     */
    public void scrollToSearchMessage(long searchMessageId) {
        GroupChatMessage searchMessage = dbManager.getGroupMessageById(searchMessageId);
        // Types 400 and 401 count as gone as well as a missing row.
        if (searchMessage == null || searchMessage.getMsgType() == 400
                || searchMessage.getMsgType() == 401) {
            String message = "";
            // scrollType picks the dialog text: 1 pin, 2 search, 3 reminder; any other value shows
            // an empty message.
            if (scrollType == 1) {
                message = getString(R.string.pin_message_disappeared);
            } else if (scrollType == 2) {
                message = getString(R.string.search_message_disappeared);
            } else if (scrollType == 3) {
                message = getString(R.string.remind_message_disappeared);
            }
            new AlertDialog.Builder(AnonymousRoomActivity.this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            uiHandler.sendEmptyMessage(4);
            return;
        }

        filterBySpeaker =false;
        setSpeakerView();

        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, searchMessage.getGlobalId());

        targetMessageList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), searchMessage.getServerTime(), searchMessage.getTrTime(), 20);
        isAddOldestMessage = targetMessageList.size() < 20;
        targetMessageList.add(searchMessage);
        //把比message新的數據取出來
        int columnIndexOfNewerData = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), searchMessage.getServerTime(), searchMessage.getTrTime(),
                20, targetMessageList);
        isAddNewestMessage = columnIndexOfNewerData < 20;
        //最後一批失敗數據的取出來
        if (isAddNewestMessage) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);
        mHandler.postDelayed(() -> {
            // Bounds check, because the list may still hold fewer rows than the window when the
            // delayed selection runs.
            if (messageList.getCount() > targetMessageList.size() - 1 - columnIndexOfNewerData) {
                Log.d(TAG, "scrollToSearchMessage");
                messageList.setSelection(targetMessageList.size() - 1 - columnIndexOfNewerData);
            }
        }, 100);
        // Cleared so a later load does not scroll to the same message again.
        scrollToMsgId = -1;
    }
}
