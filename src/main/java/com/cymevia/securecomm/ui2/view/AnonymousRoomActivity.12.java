package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.PersonalAnnounceContent;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Group chat screen that reacts to MQTT topics, WebSocket messages and results from child
 * activities, and refreshes its message list without moving the user away from older messages they
 * are reading.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {

    private static final String TAG;

    private GroupChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;

    private Handler mHandler;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    /**
     * Keyed by MQTT message id. Only ids stored here trigger a refresh when delivery completes.
     */
    private HashMap<Integer, Long> sendMessage;
    private int unreadCount = 0;
    private boolean fKicked = false;

    /**
     * A value of -1 means there is no pending message to scroll to.
     */
    private long scrollToMsgId = -1;

    private boolean hasUnsended = false;
    /**
     * A single thread runs safe-box sync jobs one at a time, in the order they were submitted.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Each tracked id refreshes the list once and is then dropped, so a repeated delivery
        // callback does nothing.
        if (sendMessage.containsKey(token.getMessageId())) {
            refresh();
            sendMessage.remove(token.getMessageId());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // This topic only rebuilds the quick chat list and skips every other handler.
        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        }

        // An empty topic is a plain refresh signal. The list scrolls only when the user is already
        // at the last message.
        if (topic.isEmpty()) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }
        Log.d(TAG, "messageArrived()... topic=" + topic);
        Gson gson = new Gson();

        switch (MqttMessageUtil.handleTopic(topic)) {
            case RemoteControl:
                handleRemoteControl(gson, message);
                break;

            case GroupTitle:
            case GroupMemberList:
                handleGroupTitleAndMemberList(topic);
                break;

            case GroupMessageBox:
                handleGroupMessageBox(gson, message, topic);
                break;

            case GroupAnnounce:
                refreshNoScroll();
                break;

            case UserAlive:
                handleUserAlive(topic);
                break;

            case FeedbackMessage:
                handleFeedbackMessage(message);
                break;

            case QRCodeToken:
                handleQRCodeToken(topic);
                break;

            case UpdateChatroomData:
                // The group id is the second path segment, so "x/42" gives 42. A non-numeric
                // segment throws NumberFormatException.
                String groupIdStr = topic.split("/")[1];
                if (groupInfo.getId() == Long.parseLong(groupIdStr)) {
                    String beforeBgKey = groupInfo.getBackgroundKey();
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    String afterBgKey = groupInfo.getBackgroundKey();
                    // The key is compared before and after reloading, so the wallpaper is redrawn
                    // only when the background actually changed.
                    if (!afterBgKey.equals(beforeBgKey)) { //if backgroundKey is changed, update bg
                        updateChatWallpaper(true);
                    }
                }
                break;

            case RefreshMessageContent:
                // Here the group id is the third segment, so "a/b/42" gives 42.
                String groupId = topic.split("/")[2];
                if (groupInfo.getId() == Long.parseLong(groupId)) {
                    refreshNoScroll();
                }
                break;
            case ExtendMessage:
                // This id comes from the payload, not the topic.
                String id = message.toString().split("/")[1];
                if (groupInfo.getId() == Long.parseLong(id)) {

                    extendMessageList(true, false);
                }
                break;
        }
    }

    private void handleQRCodeToken(String topic) {
        String receiverId = topic.split("/")[1];
        if (groupInfo.getId() == Long.parseLong(receiverId))
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
    }

    private void handleRemoteControl(Gson gson, MqttMessage message) {
        RemoteControl remoteEvent = DataManager.fromJson(gson, new String(message.getPayload()), RemoteControl.class);
        Log.d(TAG, "KICK ANNOUNCE:" + new String(message.getPayload()));
        if (remoteEvent != null) {
            switch (remoteEvent.getType()) {
                // After a kick, the activity closes. The toast is shown only when someone other
                // than this account did the kick.
                case 12:
                    fKicked = true; // 表示已被踢，不处理 member list 的变化
                    PersonalAnnounceContent kickEvent = DataManager.fromJson(gson, remoteEvent.getContent(),
                            PersonalAnnounceContent.class);
                    if (!kickEvent.getInviter().equals(account)) {
                        Toast.makeText(this, "You kicked by " + kickEvent.getInviter(),
                                Toast.LENGTH_LONG).show();
                    }
                    hideProgressDialog();
                    finishWithAnimate();
                    break;
                // This only reloads the group info from the database and leaves the screen as it
                // is.
                case 101:
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    break;
            }
        }
    }

    private void handleGroupTitleAndMemberList(String topic) {
        long receiverId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo == null || receiverId != groupInfo.getId()) {
            return;
        }
        // Once kicked, member-list updates are ignored while the activity finishes.
        if (fKicked) {
            return;
        }
        groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        // The database can return null here. Return before the header and adapter use it.
        if (groupInfo == null) {
            return;
        }
        setHeader();
        adapter.refreshReceiverList(groupInfo);
        refreshNoScroll();
    }

    private void handleGroupMessageBox(Gson gson, MqttMessage message, String topic) {
        long receiverId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo == null || receiverId != groupInfo.getId()) {
            return;
        }

        String msgJson = new String(message.getPayload());
        // The marker payloads "read", "refreshPost" and "" are checked before parsing. Any other
        // payload must be a JSON object with an integer "type", or parsing throws.
        if (msgJson.equals("read"))
            return;
        if (msgJson.equals("refreshPost")) {
            if (receiverId == groupInfo.getId())
                getPostCardData();
            return;
        }
        if (msgJson.equals("")) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(msgJson);
        int type = jsonObject.get("type").getAsInt();
        boolean fReceiveMessage = false;
        boolean fReceiveForward = false;

        // Type 30 updates only the pinned list and skips the message refresh.
        if (type == 30) {
            pinMessageAdapter.updatePinMessageList();
            return;
        }

        if (type == 11) {
            if (account.equals(jsonObject.get("user_id")))
                return;
            if (adapter != null) {
                adapter.setNeedRefreshReadCount(true);
            }
        } else if (type == 0 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 8 ||
                type == 33) {
            // These types count as new incoming messages. They play a tone unless muted, and they
            // raise the unread count while the user is scrolled up.
            fReceiveMessage = true;
            if (!checkMute())
                Tools.playReceiveRingTone();
        } else if (type == 70) {
            // Type 70 lowers the unread count, which is floored at zero.
            fReceiveForward = true;
        }
        // When "from" is 3, the pinned list is updated in addition to the normal refresh below.
        if (jsonObject.has("from")) {
            int from = jsonObject.get("from").getAsInt();
            if (from == 3) {
                pinMessageAdapter.updatePinMessageList();
            }
        }

        // If the user has scrolled up, two type-0 messages raise unreadCount from 0 to 2, and a
        // following type-70 message lowers it to 1.
        if (fAtLastMessage) {
            refresh();
        } else {
            if (fReceiveMessage) {
                unreadCount++;
            } else if (fReceiveForward) {
                if (unreadCount > 0) {
                    unreadCount--;
                }
            }
            refreshNoScroll();
        }
    }

    private void handleUserAlive(String topic) {
        String userId = topic.split("/")[1];
        // The user id is lowercased before it is looked up in the member list.
        if (groupInfo.getMemberList().contains(userId.toLowerCase())) {
            adapter.notifyDataSetChanged();
        }
    }

    private void handleFeedbackMessage(MqttMessage message) {
        try {
            String msgJson = new String(message.getPayload());
            FeedbackMessage feedbackMessage = new FeedbackMessage(msgJson);
            // Only valid feedback for this chatroom refreshes the list. A parse failure is
            // recorded to Crashlytics instead of escaping the MQTT callback.
            if (feedbackMessage.getIsValid() && feedbackMessage.getChatroomId() == groupInfo.getId()) {
                refreshNoScroll();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "on Activity Result:" + requestCode + ":" + resultCode + ":" + data);
        if (data != null) {
            // The intent action is handled before requestCode. A null action is mapped to ""
            // because a switch on a null String throws.
            switch (data.getAction() != null ? data.getAction() : "") {
                case "ACTION_SEND_IMAGE_CHATROOM":
                    String imagePath = data.getStringExtra("imagePath");
                    if (imagePath == null || imagePath.isEmpty()) {
                        break;
                    }
                    if (getScheduleTaskTime() > 0) {
                        sendScheduleImage(data, getScheduleTaskTime());
                        setScheduling(false);
                    } else {
                        sendImage(data);
                    }
                    // Returning here keeps the requestCode switch from handling the same result
                    // again.
                    return;
                case "ACTION_SEARCH_CHATROOM":
                    Object object = getRoomData(data.getStringExtra("PARAM_ROOM_DATA"));
                    if (object instanceof GroupInfo) {
                        showSearchLayout();
                    } else if (object instanceof Contact) {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction("ACTION_SEARCH_CHATROOM");
                        // The contact goes back with a "c" prefix, the same format getRoomData
                        // parses.
                        broadIntent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) object).getAccountName());
                        setResult(RESULT_OK, broadIntent);
                        finishWithAnimate();
                    }
                    return;
                case "ACTION_GOTO_GROUP_CHATROOM_MSGID":
                    if (resultCode == RESULT_OK) {
                        long msgId = data.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                        if (msgId != -1) {
                            // The id is only stored here, and the scroll happens later.
                            scrollToMsgId = msgId;
                            return;
                        }
                    }
                    // If the result is not OK or there is no id, handling falls through to the
                    // requestCode switch.
                    break;
                default:
                    break;
            }
        }

        switch (requestCode) {
            case 2:
                handleReqTakePicture(resultCode);
                break;

            case 3:
                handleReqSelectPicture(resultCode, data);
                break;

            case 4:
                handleReqVideoRecord(resultCode, data);
                break;

            case 5:
                handleReqSelectVideo(resultCode, data);
                break;

            case 14:
                handleReqFoward(resultCode, data);
                break;

            case 16:
                if (resultCode == RESULT_OK) {
                    finishWithAnimate();
                }
                break;

            case 53:
                if (resultCode == RESULT_OK) {
                    // A message id takes precedence over an image path in the same result.
                    long msgId = data.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String path = data.getStringExtra("imagePath");
                        if (path != null && !path.isEmpty()) {
                            sendImage(data);
                        }
                    }
                }
                break;

            case 21:
                handleReqChatRoomSetting(resultCode, data);
                break;

            case 27:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case 37:
                if (resultCode == RESULT_OK) {
                    getPostCardData();
                    String post = data.getStringExtra("PARAM_NEW_POST");
                    sendGroupMessagePresenter.sendCustomMessage(groupInfo, post, 700);
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;

            case 41:
                // Both RESULT_OK and 100 cause the post cards to reload.
                if (resultCode == RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;

            case 43:
                refreshPostReadTime();
                break;

            case 76:
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;

            case 11:
                handleReqEditGroupName(resultCode, data);
                break;

            case 500:
                handleReqCallFailed(resultCode, data);
                break;

            case 77:
                if (resultCode == RESULT_OK) {
                    LatLng myLatLng = data.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String curTitle = data.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);
                    sendGroupMessagePresenter.sendTextMessage(groupInfo, curTitle, null, -1.0F, myLatLng);
                }
                break;

            case 48:
                if (resultCode == RESULT_OK) {
                    // The server key check is flagged before any sync is queued.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
                    if (data != null) {
                        if (Tools.isSubAccount(account)) {
                            // On the single-thread executor, duplicate cleanup for sub-accounts
                            // finishes before upload, and upload always precedes download.
                            mSafeBoxExecutor.execute(() -> {
                                SyncKeepModel.getInstance(account).handleDuplicateData();
                            });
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
                        // The dialog is hidden as soon as the jobs are queued, not when they
                        // finish.
                        hideProgressDialog();
                    }
                }
                break;

            case 24:
                handleReqChangeReadToDeleteTime(resultCode, data);
                break;

            case 26:
                handleReqShareContact(resultCode, data);
                break;

            case 38:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(path);
                        // The limit is 1024 * 1024 * 100 = 104,857,600 bytes, which fits in an
                        // int. The name limit counts bytes in the default charset, so 50
                        // three-byte characters make 150 bytes and are rejected.
                        if (file.length() > 1024 * 1024 * 100) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.title_size));
                            builder.setMessage(getString(R.string.text_sizeovered, file.getName()));
                            builder.setPositiveButton(getString(R.string.btn_ok), null);
                            builder.setCancelable(false);
                            builder.show();
                        } else if (file.getName().getBytes().length > 130) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.file_name_is_too_long));
                            builder.setPositiveButton(getString(R.string.btn_ok), null);
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_group_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38, account);
        // The send runs off the UI thread, and the flag is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendGroupMessagePresenter.sendFileMessage(groupInfo, file);
            hasUnsended = false;
        }).start();
    }

    /**
     * The prefix selects the type: "g" plus a group id, "c" plus an account name, or "l" plus a
     * long. An unknown prefix, a bad number or a null dataId gives null.
     */
    private Object getRoomData(String dataId) {
        Object result = null;
        try {
            if (dataId.startsWith("g")) {
                long groupId = Long.parseLong(dataId.substring(1));
                GroupInfo group = DataManager.getInstance().getCurrentGroup();
                // The in-memory current group is reused when its id matches. Otherwise the group
                // is read from the database.
                if (group == null || group.getId() != groupId) {
                    result = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                } else {
                    result = group;
                }
            } else if (dataId.startsWith("c")) {
                result = SecureCommDBManager.getInstance(account).getContactByAccountName(dataId.substring(1));
            } else if (dataId.startsWith("l")) {
                result = Long.parseLong(dataId.substring(1));
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    private void handleReqSelectFile(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                File file = new File(path);
                // The same 100 MiB limit as the file picker result applies here.
                if (file.length() > 1024 * 1024 * 100) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.title_size));
                    builder.setMessage(getString(R.string.text_sizeovered, file.getName()));
                    builder.setPositiveButton(getString(R.string.btn_ok), null);
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    sendFileMessage(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleReqEditGroupName(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String title = data.getStringExtra("PARAM_TITLE");
            // The name is updated only on the local groupInfo. The title is shown as
            // "name(count)", for example "Team(5)".
            groupInfo.setGroupName(title);
            int memberCount = groupInfo.getMemberCount();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title + "(" + memberCount + ")");
            }
        } else if (resultCode != RESULT_CANCELED) {
            finishWithAnimate();
        }
    }

    private void handleReqSelectPicture(int resultCode, Intent data) {
        // Null data is ignored, even when the result is OK.
        if (data == null) return;
        if (resultCode == RESULT_OK) {
            boolean isVideo = data.getBooleanExtra("isVideo", false);
            if (isVideo) {
                sendVideoAction(data.getStringExtra("data"), false);
            } else {
                // A positive schedule time sends the image as scheduled, then leaves scheduling
                // mode.
                if (getScheduleTaskTime() > 0) {
                    sendScheduleImage(data, getScheduleTaskTime());
                    setScheduling(false);
                } else {
                    sendImage(data);
                }
            }
        }
    }

    private void sendScheduleImage(Intent data, long time) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);

        new Thread(() -> {
            String path = data.getStringExtra("imagePath");
            String imageMsg = data.getStringExtra("imageMessage");
            if (path != null && !path.isEmpty()) {
                Log.d(TAG, "imagePath: " + path);
                // handleImage fills imagePoint, and the width and height are read back from it
                // after the call.
                Point imagePoint = new Point(0, 0);
                File[] files = PictureUtil.handleImage(path, imagePoint, account);
                // For a GIF that yields at least two files, the array is cut to the first two
                // files and the original GIF is added as the third entry.
                if (path.endsWith(".gif") && (files != null && files.length > 1)) {
                    files = new File[]{files[0], files[1], new File(path)};
                }
                int imageWidth = imagePoint.x, imageHeight = imagePoint.y;
                sendGroupMessagePresenter.sendScheduleImage(groupInfo, files, imageWidth, imageHeight, imageMsg, time);
                hasUnsended = false;
            } else {
                String choose = data.getStringExtra("data");
                // Multiple picks are separated by '|'. The pipe is escaped because split takes a
                // regex. Each image is sent on its own with an empty caption, and any null file
                // result is skipped.
                String[] chooses = choose.split("\\|");
                for (int i = 0; i < chooses.length; i++) {
                    String choo = chooses[i];
                    Log.d(TAG, "choose image:" + choo);
                    if (choo == null) {
                        // The toast is posted through the handler because this code runs on a
                        // worker thread.
                        mHandler.post(() -> {
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point imagePoint = new Point(0, 0);
                        File[] files = PictureUtil.handleImage(choo, imagePoint, account);
                        if (choo.endsWith(".gif") && (files != null && files.length > 1)) {
                            files = new File[]{files[0], files[1], new File(choo)};
                        }
                        int imageWidth = imagePoint.x, imageHeight = imagePoint.y;
                        if (files != null) {
                            sendGroupMessagePresenter.sendScheduleImage(groupInfo, files, imageWidth, imageHeight, "", time);
                            hasUnsended = false;
                        }
                    }
                }
            }
        }).start();
        // This runs on the calling thread right after the worker starts, so the flag is cleared
        // before any image is sent.
        hasUnsended = false;
    }
}
