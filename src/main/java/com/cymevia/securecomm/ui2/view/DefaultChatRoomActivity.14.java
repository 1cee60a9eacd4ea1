package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG;

    private View menuView = null;

    private Contact contact;
    private SecureCommDBManager dbManager;

    private ChatMessageAdapter adapter;
    private TelephonyManager telephonyManager;
    /**
     * One page of messages. updateDisplayCount never sets this below 20.
     */
    private int mDisplayCount = 20;
    private boolean mIsScrollToTopMessage = false;
    private HashMap<Long, Intent> intentMap = new HashMap<Long, Intent>();
    private SimpleDateFormat dateFormat;

    /**
     * Downloads the attachment of a type 2, 6 or 8 message, writes its local path into the stored
     * message JSON, then reloads the message and opens the post composer. Type 2 goes through
     * image handling, 6 through video and 8 through file extraction.
     */
    private void downloadAndAddToPost(ChatMessage message, String targetId, String roomId) {
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // An image with a non-empty original_image_url is fetched from S3. Otherwise it is
            // fetched by image_key, which is passed as both key arguments.
            if (msgObject.has("original_image_url") && !msgObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Captured when the listener is built, at the start of the download, and
                    // handed to the failure handler.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object file) {
                        boolean res = handleDownloadImage(message, file);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                // The message is reloaded from the database so that the path
                                // written by the handler is carried in the intent extra.
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this);
                    }
                }, msgObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object file) {
                        boolean res = handleDownloadImage(message, file);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("image_key").getAsString(), msgObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object file) {
                    boolean res = handleDownloadVideo(message, file);
                    runOnUiThread(() -> {
                        if (res) {
                            hideProgressDialog();
                            ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                            addToPost(msg, targetId, roomId);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("video_key").getAsString(), msgObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            FileDownloader downloader = new FileDownloader(this, account);
            downloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object obj) {
                    // Extraction and copying run on a separate thread. Only the dialog and the
                    // navigation go back to the UI thread.
                    new Thread(() -> {
                        boolean res = handleDownloadFile(message, obj);
                        runOnUiThread(() -> {
                            if (res) {
                                hideProgressDialog();
                                ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                addToPost(msg, targetId, roomId);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this);
                }
            }, null);
        }
    }

    /**
     * Uses getOriMsg, not getMsg, as the JSON base. With zip_password, the download is extracted
     * into "<path>_folder". For example, "/d/a.zip" becomes "/d/a.zip_folder". The first extracted
     * entry is then copied into the account's private download directory and stored as image_path.
     * Without a password, the downloaded path is stored as it is.
     */
    private boolean handleDownloadImage(ChatMessage message, Object obj) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (msgObject.has("zip_password")) {
                String originPath = (String) obj;
                String desPath = obj + "_folder";
                ZipUtil.extractAll(originPath, desPath, msgObject.get("zip_password").getAsString());
                File file = new File(desPath);
                // Only the first name returned by File.list() is used, and that order is
                // unspecified. A null listing throws and ends in the outer catch, which returns
                // false.
                File cache = new File(file, file.list()[0]);
                File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File target = new File(targetDir, file.list()[0]);
                try {
                    // copy the extracted file to the download folder
                    DataGenerator.copyFilePath(cache, target);
                    //add to message JsonObject
                    msgObject.addProperty("image_path", target.getAbsolutePath());

                    if (cache.exists()) {
                        cache.delete();
                    }
                    File zipFile = new File(obj.toString());
                    // deleteOnExit removes the archive only when the VM exits, not now.
                    zipFile.deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                msgObject.addProperty("image_path", obj.toString());
            }
            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Same steps as handleDownloadImage, but the result is stored under video_path.
     */
    private boolean handleDownloadVideo(ChatMessage message, Object file) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getOriMsg()).getAsJsonObject();
            if (msgObject.has("zip_password")) {
                String originPath = (String) file;
                String desPath = file + "_folder";
                ZipUtil.extractAll(originPath, desPath, msgObject.get("zip_password").getAsString());
                File unzipFolder = new File(desPath);
                File cache = new File(unzipFolder, unzipFolder.list()[0]);
                File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
                File target = new File(targetDir, unzipFolder.list()[0]);
                try {
                    // copy the extracted file to the download folder
                    DataGenerator.copyFilePath(cache, target);
                    //add to message JsonObject
                    msgObject.addProperty("video_path", target.getAbsolutePath());

                    if (cache.exists()) {
                        cache.delete();
                    }
                    File zipFile = new File(file.toString());
                    zipFile.deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                msgObject.addProperty("video_path", file.toString());
            }
            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Unlike the image and video paths, this parses getMsg and requires zip_password. If the key
     * is absent, Gson's get returns null and the exception ends in the generic catch, so false is
     * returned. A ZipException also shows a service-error toast through the UI thread.
     */
    private boolean handleDownloadFile(ChatMessage message, Object obj) {
        boolean success = false;
        try {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            msgObject.get("file_name").getAsString();
            String password = msgObject.get("zip_password").getAsString();
            String originPath = (String) obj;
            String desPath = obj + "_folder";

            ZipUtil.extractAll(originPath, desPath, password);
            File file = new File(desPath);
            File cache = new File(file, file.list()[0]);
            File targetDir = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File target = new File(targetDir, file.list()[0]);
            try {
                // copy the extracted file to the download folder
                DataGenerator.copyFilePath(cache, target);
                //add to message JsonObject
                msgObject.addProperty("file_path", target.getAbsolutePath());

                if (cache.exists()) {
                    cache.delete();
                }
                File zipFile = new File(obj.toString());
                zipFile.deleteOnExit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            dbManager.updateMessageById(message.getId(), msgObject.toString());
            success = true;
        } catch (ZipException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                showToast(R.string.info_service_error, 0);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Opens the post composer with the message as an extra. The result comes back under request
     * code 37.
     */
    private void addToPost(ChatMessage messageChat, String targetId, String roomId) {
        Intent intent = new Intent(this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", targetId);
        intent.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        intent.putExtra("EXTRA_POST_MESSAGE_ISGROUP", false);
        intent.putExtra("EXTRA_POST_MESSAGE", messageChat);
        goActivityForResult(intent, 37);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (menuView != null) {
            menuView = null;
        }
        super.onContextMenuClosed(menu);
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    /**
     * With isInitialNum the window grows by one page of 20. Otherwise it is set to count, never
     * below 20: a count of 7 gives 20 and a count of 45 gives 45. isToBottom also clears the
     * scroll-to-top flag.
     */
    public void updateDisplayCount(int count, boolean isInitialNum, boolean isToBottom) {
        if (isInitialNum) {
            mDisplayCount += 20;
        } else {
            if (count < 20) {
                mDisplayCount = 20;
            } else {
                mDisplayCount = count;
            }
        }
        if (isToBottom) {
            mIsScrollToTopMessage = false;
        }
    }


    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // && binds tighter than ||. The callee counts as busy if an RTC call is not idle while its
        // call screen exists, or a group call is not idle, or the phone line is not idle.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null || !GroupCallActivity.isGroupCallStateIdle() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.callout_busy)).setPositiveButton(getString(R.string.btn_ok), null).show();
        } else {
            // The call state is reset before a new call unless it is already in one of the two end
            // states.
            if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
                RtcPhoneManager.initState();
            }
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideo ? "video" : "audio";
            useOutsideApp = true;
            startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, callType, "DefaultChatRoomActivity"), 500);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    @Override
    public void toastMessage(int resource) {
        // Each callback acts only when this activity is the app's current activity. Results that
        // arrive while another screen is in front are dropped.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                Toast.makeText(this, getString(resource), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void saveMessageDone() {
        Log.d(TAG, "saveMessageDone");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refreshToBottom();
                editMessage.setText("");
            });
        }
    }

    @Override
    public void sendMessageSuccess() {
        Log.d(TAG, "sendMessageSuccess");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refreshNoScroll();
            });
        }
    }

    @Override
    public void sendPinMessageSuccess() {
        Log.d(TAG, "sendPinMessageSuccess");
        // Logged before the foreground check, so it is recorded even when the activity is not in
        // front.
        Tools.setMarketingMissionLog(31L, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> pinMessageAdapter.updatePinMessageList());
        }
    }

    @Override
    public void deliveryComplete() {
        Log.d(TAG, "deliveryComplete");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                checkMute();
                refreshNoScroll();
            });
        }
    }

    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean complete) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadVideoProgress(messageId, progress);
            });
        }
    }

    @Override
    public void setFileUploadingProgress(long messageId, int progress, boolean complete) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadFileProgress(messageId, progress);
            });
        }
    }

    private boolean checkMute() {
        boolean mute = false;
        SecureCommApplication.getContext();
        // A chat counts as muted when push is off for the account or the contact itself is muted.
        if (!PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(contact)) {
            mute = true;
        }
        if (mute) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute contact setting: " + Tools.isMute(contact));
        }
        return mute;
    }

    @Override
    public void sendScheduleMessageSuccess(long ts) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                editMessage.setText("");
                pinMessageAdapter.updatePinMessageList();
                hideProgressDialog();
                Date date = new Date(ts);
                // ts is used as epoch milliseconds and formatted with the activity's dateFormat.
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success, dateFormat.format(date)), R.string.btn_ok);
            });
        }
    }

    @Override
    public void sendScheduleMessageFail(int errorCode, int errorMsg) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            // Unlike the other callbacks, this one touches the UI without runOnUiThread, so it
            // must be called on the main thread.
            hideProgressDialog();
            // Error code 0 shows a generic error with errorMsg appended. Code 1 shows the
            // invalid-time dialog for 22 or 23 and the generic error otherwise. Any other code
            // shows nothing.
            if (errorCode == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
            } else if (errorCode == 1) {
                // invalid schedule time
                if (errorMsg == 22 || errorMsg == 23) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
                }
            }
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            // Updates views directly, so this must also be called on the main thread.
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
        }
    }

    @Override
    public void deleteScheduleMessageFail(int errorCode, int errorMsg) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            // Error code 1 with 21 gets the dedicated dialog. Any code other than 0 or 1 shows
            // nothing.
            if (errorCode == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
            } else if (errorCode == 1) {
                // schedule time too close to delete
                if (errorMsg == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorMsg + ")");
                }
            }
        }
    }

    @Override
    public void resendTimeOut() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                handleScrollBar();
            });
        }
    }


    @Override
    public void startActivity(Intent intent) {
        // ACTION_VIEW intents are not started here, except for video types. They are queued
        // through linkQueue and start only if a status 0 check follows within 500 ms. Intents with
        // any other action pass straight through.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null
                    && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {//video
                super.startActivity(intent);
                return;
            }
            Uri uri = intent.getData();
            // The URI must match this exact string, so a scheme or trailing slash makes it go
            // through the queue instead.
            if (uri != null && uri.toString().equals("www.chatapp.example/detect.html")) {// ignore the detect page link
                return;
            }
            linkQueue(intent, 1);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * @param status 0:check, 1:add, 2:clear
     */
    private synchronized boolean linkQueue(Intent intent, int status) {
        // Holds at most one pending link intent, keyed by the time it was queued. Status 1
        // replaces any pending intent. Status 0 launches the pending intent only if it was queued
        // less than 500 ms ago, and always empties the map. Status 2 just empties it. The method
        // is synchronized because every status reads or changes the same intentMap.
        boolean result = false;
        switch (status) {
            case 0:
                if (intentMap.size() == 0) {
                    return false;
                }
                Intent it = null;
                for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                    long mapTimer = entry.getKey();
                    Intent mapIntent = entry.getValue();
                    // An entry is still valid only while it is younger than 500 ms. For example,
                    // an intent queued at t=1000 still launches at t=1499 but not at t=1500.
                    if (mapTimer + 500 > System.currentTimeMillis()) {
                        it = mapIntent;
                        break;
                    }
                }
                // The map is cleared whether or not an intent was launched, so a link that missed
                // the window can never fire on a later check.
                intentMap.clear();
                if (it != null) {
                    customStartActivity(it);
                    result = true;
                }
                break;
            case 1:
                // Adding drops any earlier link, so only the most recent tap can be launched.
                if (intentMap.size() > 0) {
                    intentMap.clear();
                }
                intentMap.put(System.currentTimeMillis(), intent);
                break;
            case 2:
                intentMap.clear();
                break;
        }
        return result;
    }

    public void closeRoom() {
        finish();
    }


    @Override
    public void onSetReadToDeleteSelectButton(long selectMsgIndex) {
        super.onSetReadToDeleteSelectButton(selectMsgIndex);
        Log.d(TAG, "on set value" + selectMsgIndex);
        if (contact != null) {
            saveChangeReadToDeleteAnnounce(selectMsgIndex);
            // The list is scrolled to the bottom only if the user was already at the last message.
            // Otherwise the reading position is kept.
            if (isAtLastMessage()) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }
}
