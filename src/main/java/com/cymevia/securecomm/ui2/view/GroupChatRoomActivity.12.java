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
import com.google.gson.JsonElement;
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Group chat room screen. It reacts to MQTT topics, activity results and message-list events for
 * the one group in groupInfo.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements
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
    private static final String TAG = GroupChatRoomActivity.class.getSimpleName();

    /**
     * Set once this account is removed from the group. After that, group updates are ignored while
     * the room closes.
     */
    private boolean fKicked = false;

    public GroupInfo groupInfo;
    private SecureCommDBManager dbManager;

    private GroupChatMessageAdapter adapter;
    private Handler mHandler;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    
    /**
     * Counts new messages that arrive while the user is not at the last message.
     */
    private int unreadCount = 0;

    /**
     * -1 means there is no message to scroll to.
     */
    private long scrollToMsgId = -1;
    private boolean hasUnsended = false;

    /**
     * A single-thread executor runs tasks one at a time in the order they are queued, so in the
     * safe box result the duplicate cleanup always finishes before the upload and download that
     * follow it.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // These two topics are local signals and are handled before the MQTT topic parsing. An
        // empty topic scrolls to the newest message only if the user is already at the last one,
        // and otherwise keeps the position.
        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        } else if (topic.isEmpty()) {
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
            return;
        }

        Log.d(TAG, "messageArrived()... topic=" + topic);
        Gson gson = new Gson();
        String[] parts;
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
                parts = topic.split("/");
                String accountBackgroundKey = null;
                // The group id is the second "/" segment of the topic. The old background key is
                // kept so the wallpaper is redrawn only when the reloaded key differs.
                if (Long.parseLong(parts[1]) == groupInfo.getId()) {
                    accountBackgroundKey = groupInfo.getBackgroundKey();
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
                    if (!groupInfo.getBackgroundKey().equals(accountBackgroundKey))
                        updateChatWallpaper(true);
                }
                break;
            case RefreshMessageContent:
                parts = topic.split("/");

                // For this topic the group id is the third segment, not the second.
                if (Long.parseLong(parts[2]) == groupInfo.getId()) {
                    refreshNoScroll();
                }
                break;
            case ExtendMessage:
                // Here the group id comes from the payload's second "/" segment, not from the
                // topic.
                parts = message.toString().split("/");
                if (Long.parseLong(parts[1]) == groupInfo.getId()) {
                    // extend Message
                    extendMessageList(true, false);
                }
                break;
        }
    }

    private void handleQRCodeToken(String topic) {
        String[] parts = topic.split("/");
        if (Long.parseLong(parts[1]) == groupInfo.getId()) {
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }
    }

    
    /**
     * Type 101 reloads the group. Type 12 means this account was kicked, and the room shows who
     * did it and closes.
     */
    private void handleRemoteControl(Gson gson, MqttMessage message) {
        RemoteControl remote = DataManager.fromJson(gson,
                new String(message.getPayload()), RemoteControl.class);
        Log.d(TAG, "KICK ANNOUNCE:" + new String(message.getPayload()));
        // to see if we have been kicked?
        if (remote != null) {
            switch (remote.getType()) {
                case 101:
                    groupInfo = dbManager.getGroupInfoById(groupInfo.getId());

                    break;
                case 12:
                    // The flag is set before the room closes so that title and member-list updates
                    // arriving in between are ignored.
                    fKicked = true;
                    PersonalAnnounceContent pac = DataManager.fromJson(
                            gson,
                            remote.getContent(),
                            PersonalAnnounceContent.class);

                    // No toast is shown when the inviter is this account itself.
                    if (!pac.getInviter().equals(account)) {
                        Toast.makeText(this,
                                "You kicked by " + pac.getInviter(),
                                Toast.LENGTH_LONG).show();
                    }

                    hideProgressDialog();
                    finishWithAnimate();
                    break;
            }
        }
    }

    private void handleGroupTitleAndMemberList(String topic) {
        // get group id from topic
        long groupId = Long.parseLong(topic.split("/")[1]);
        if (groupInfo != null && groupId == groupInfo.getId()) {
            // After a kick, the group is not reloaded or redrawn.
            if (fKicked) return;

            // ok, need update group name and group member count
            // get  group information again from db to see if we should try to update title.
            groupInfo = dbManager.getGroupInfoById(
                    groupInfo.getId());

            // The group can be gone from the database after reloading. The field is then null, and
            // the null check above skips later updates for this room.
            if (groupInfo == null)
                return;
            // update group header and message list
            setHeader();
            // update group list
            adapter.refreshReceiverList(groupInfo);

            refreshNoScroll();
        }

    }

    /**
     * Handles a message-box event for this group. The payload is either a plain keyword or a JSON
     * object with a numeric "type".
     */
    private void handleGroupMessageBox(Gson gson, MqttMessage message, String topic) {
        String payload;
        // get group id from topic
        long groupId = Long.parseLong(topic.split("/")[1]);

        if (groupInfo != null && groupId == groupInfo.getId()) {

            payload = new String(message.getPayload());

            boolean updateUnreadDisplay = false;
            boolean post = false;
            // These plain-text payloads are handled before the JSON parsing: "read" is ignored,
            // "refreshPost" reloads the post card, and an empty payload only refreshes.
            if (payload.equals("read")) {
                return;
            } else if (payload.equals("refreshPost")) {
                if (groupId == this.groupInfo.getId())
                    getPostCardData();
                return;
            } else if (payload.equals("")) {
                if (fAtLastMessage) {
                    refresh();
                } else {
                    refreshNoScroll();
                }

                return;
            } else {
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(payload);
                // msg type
                int msgType = jsonObject.get("type").getAsInt();

                // Type 30 only changes the pinned list, so the message list is not refreshed.
                if (msgType == 30) {
                    pinMessageAdapter.updatePinMessageList();
                    return;
                } else if (msgType == 11) {
                    // read receipt; skip our own
                    JsonElement userId = jsonObject.get("user_id");

                    if (userId != null && userId.isJsonPrimitive() && this.account.equals(userId.getAsString())) {
                        return;
                    }

                    if (adapter != null) {
                        adapter.setNeedRefreshReadCount(true);
                    }
                } else if (msgType == 0
                        || msgType == 4
                        || msgType == 5
                        || msgType == 6
                        || msgType == 7
                        || msgType == 8
                        || msgType == 33
                ) {
                    if (!checkMute()) {
                        Tools.playReceiveRingTone();
                    }
                    updateUnreadDisplay = true;
                } else if (msgType == 70) {
                    post = true;
                }

                // A "from" value of 3 also refreshes the pinned list, whatever the type.
                if (jsonObject.has("from")) {
                    int from = jsonObject.get("from").getAsInt();
                    if (from == 3) {
                        pinMessageAdapter.updatePinMessageList();
                    }
                }
            }


            // The unread counter only changes while the user is scrolled away from the last
            // message. At the bottom, the list scrolls to the new message instead.
            if (fAtLastMessage) {
                refresh();
            } else {
                if (updateUnreadDisplay) {
                    unreadCount++;
                } else if (post) {
                    if (unreadCount > 0) {
                        unreadCount--;
                    }
                }
                refreshNoScroll();
            }
        }
    }

    private void handleUserAlive(String topic) {
        // see if it is a user login statue update?
        String user = topic.split("/")[1];
        // Member names are stored in lower case, so the user from the topic is lowered before the
        // lookup. The list is redrawn only for members of this group.
        if (groupInfo.getMemberList().contains(user.toLowerCase())) {
            adapter.notifyDataSetChanged();
        }
    }

    private void handleFeedbackMessage(MqttMessage message) {
        try {
            String msgString = new String(message.getPayload());
            FeedbackMessage msg = new FeedbackMessage(msgString);
            if (msg.getIsValid()) {
                if (msg.getChatroomId() == groupInfo.getId()) {
                    refreshNoScroll();
                }
            }
        } catch (Exception e) {
            // A payload that cannot be parsed is recorded and dropped, so one bad feedback message
            // does not reach the MQTT callback.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "on Activity Result:" + requestCode + ":" + resultCode + ":" + intent);

        // The intent action is checked before the request code. Every branch that returns skips
        // the request-code switch, and a branch that breaks falls through to it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_GOTO_GROUP_CHATROOM_MSGID":
                        // If no message id is present (-1), handling goes on to the request-code
                        // switch.
                        if (resultCode == RESULT_OK) {
                            long msgId = intent.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                            if (msgId != -1) {
                                scrollToMsgId = msgId;
                                return;
                            }
                        }
                        break;
                    case "ACTION_SEND_IMAGE_CHATROOM":
                        String path = intent.getStringExtra("imagePath");
                        if (path != null && !path.isEmpty()) {
                            // A positive schedule time sends the image as a scheduled message, and
                            // then scheduling mode is turned off so the next send is immediate.
                            if (getScheduleTaskTime() > 0) {
                                sendScheduleImage(intent, getScheduleTaskTime());
                                setScheduling(false);
                            } else {
                                sendImage(intent);
                            }
                            return;
                        }
                        break;
                    case "ACTION_SEARCH_CHATROOM":
                        String tag = intent.getStringExtra("PARAM_ROOM_DATA");
                        Object object = getRoomData(tag);

                        if (object instanceof GroupInfo) {
                            showSearchLayout();
                        } else if (object instanceof Contact) {
                            Intent backIntent = new Intent();
                            backIntent.setAction(action);
                            // A contact is handed back to the caller with the "c" prefix that
                            // getRoomData reads, and this room closes.
                            backIntent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) object).getAccountName());
                            setResult(RESULT_OK, backIntent);
                            finishWithAnimate();
                        }
                        return;
                }
            }
        }

        switch (requestCode) {
            case 11:
                // result from EditGroupName
                handleReqEditGroupName(resultCode, intent);
                break;
            case 3:
                // so it should be the picture the user chooses
                handleReqSelectPicture(resultCode, intent);
                break;
            case 2:
                handleReqTakePicture(resultCode);
                break;
            case 38:
                // file chosen by the user
                if (resultCode == android.app.Activity.RESULT_OK) {
                    try {
                        Uri uri = intent.getData();
                        String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File file = new File(filePath);
                        // 100 MB
                        if (file.length() > 104857600L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                        } else if (file.getName().getBytes().length > 130L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                        } else {
                            sendFileMessage(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 27:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 16:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    finishWithAnimate();
                }
                break;
            case 4:
                handleReqVideoRecord(resultCode, intent);
                break;
            case 41:
                // A result code of 100 also reloads the post card.
                if (resultCode == android.app.Activity.RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            case 37:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // refresh all data
                    getPostCardData();
                    String newPost = intent.getStringExtra("PARAM_NEW_POST");
                    sendGroupMessagePresenter.sendCustomMessage(groupInfo, newPost, 700); // msg type of post message
                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            case 43:
                refreshPostReadTime();
                break;
            case 14:
                handleReqFoward(resultCode, intent);
                break;
            case 21:
                handleReqChatRoomSetting(resultCode, intent);
                break;
            case 500:
                handleReqCallFailed(resultCode, intent);
                break;
            case 24:
                handleReqChangeReadToDeleteTime(resultCode, intent);
                break;
            case 26:
                handleReqShareContact(resultCode, intent);
                break;
            case 53:
                // either a message to scroll to or an image to send
                if (resultCode == android.app.Activity.RESULT_OK) {
                    long msgId = intent.getLongExtra("PARAM_GROUP_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String imagePath = intent.getStringExtra("imagePath");
                        if (imagePath != null && !imagePath.isEmpty()) {
                            sendImage(intent);
                        }
                    }
                }
                break;
            case 76:
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;
            case 77:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    LatLng latLng = intent.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String address = intent.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);

                    sendGroupMessagePresenter.sendTextMessage(groupInfo,
                            address, null, -1.0F, latLng);
                }
                break;
            case 5:
                handleReqSelectVideo(resultCode, intent);
                break;
            case 48:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
                    if (intent != null) {
                        if (Tools.isSubAccount(account)) {
                            mSafeBoxExecutor.execute(() -> {
                                SyncKeepModel.getInstance(account).handleDuplicateData();
                            });
                            // upload safe box sync to keep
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
                        // The progress dialog is hidden as soon as the work is queued, not when
                        // the sync finishes.
                        hideProgressDialog();


                    }
                }

                break;
        }
    }

    /**
     * Resolves a room tag by its first letter. "g42" gives group 42, reusing the current group
     * when the ids match. "c<name>" gives a contact, and "l<n>" gives the number n as a Long. An
     * unknown prefix, a null tag or a bad number gives null.
     */
    private Object getRoomData(String tag) {
        try {
            if (tag.startsWith("g")) {
                long groupId = Long.parseLong(tag.substring(1));
                GroupInfo info = DataManager.getInstance().getCurrentGroup();
                if (info == null || info.getId() != groupId) {
                    return SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
                return info;
            } else if (tag.startsWith("c")) {
                String accountName = tag.substring(1);
                return SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            } else if (tag.startsWith("l")) {
                return Long.parseLong(tag.substring(1));
            }
        } catch (Exception ignored) {

        }

        return null;
    }


    private void handleReqSelectFile(int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            try {
                Uri uri = intent.getData();
                String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                File file = new File(filePath);
                // 100 MB
                if (file.length() > 104857600L) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_size))
                            .setMessage(getString(R.string.text_sizeovered, file.getName()))
                            .setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
                } else {
                    sendFileMessage(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_group_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38L, account);
        // The send runs off the UI thread. hasUnsended is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendGroupMessagePresenter.sendFileMessage(groupInfo, file);
            hasUnsended = false;
        }).start();
    }

    private void handleReqEditGroupName(int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            String groupName = intent.getStringExtra("PARAM_TITLE");
            groupInfo.setGroupName(groupName);
            int count = groupInfo.getMemberCount();
            if (getSupportActionBar() != null) {
                // The title is shown as name followed by the member count, for example "Team(5)".
                getSupportActionBar().setTitle(groupName + "(" + count + ")");
            }
        } else if (resultCode != android.app.Activity.RESULT_CANCELED) {
            finishWithAnimate();
        }
    }

    private void handleReqSelectPicture(int resultCode, Intent intent) {
        if (intent == null) return;
        if (resultCode == android.app.Activity.RESULT_OK) {
            //This activity also can use to pick or take video
            boolean isVideo = intent.getBooleanExtra("isVideo", false);
            if (isVideo) {
                String videoPath = intent.getStringExtra("data");
                sendVideoAction(videoPath, false);
                return;
            }

            if (getScheduleTaskTime() > 0) {
                sendScheduleImage(intent, getScheduleTaskTime());
                setScheduling(false);
            } else {
                sendImage(intent);
            }
        }
    }

    /**
     * Processes and sends the chosen images as a scheduled message at the given time, on a
     * background thread.
     */
    private void sendScheduleImage(Intent intent, long time) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7L, account);
        Tools.setMarketingMissionLog(34L, account);

        showProgressDialog();
        showMenu(MenuState.Normal);
        new Thread(() -> {
            String filePath = intent.getStringExtra("imagePath");
            String text = intent.getStringExtra("imageMessage");

            // A single "imagePath" is sent with its caption. Otherwise "data" holds a
            // pipe-separated list that is sent one image at a time with no caption.
            if (filePath != null && !filePath.isEmpty()) {
                Log.d(TAG, "imagePath: " + filePath);
                // The size is read after handleImage gets it, so width and height come from that
                // call and stay 0 if it leaves them unset.
                Point size = new Point(0, 0);

                File[] imageFiles =
                        PictureUtil.handleImage(filePath, size, account);

                // For a GIF, only the first two files from handleImage are kept and the original
                // GIF is added as the third, so the animated file is sent along with them. For
                // example, four returned files become [f0, f1, original.gif].
                if (filePath.endsWith(".gif") && imageFiles != null && imageFiles.length > 1) {
                    File gifFile = new File(filePath);
                    File[] files = {imageFiles[0], imageFiles[1], gifFile};
                    imageFiles = files;
                }

                int width = size.x;
                int height = size.y;
                sendGroupMessagePresenter.sendScheduleImage(groupInfo, imageFiles, width, height, text, time);
                hasUnsended = false;
            } else {
                // split takes a regular expression, and a bare "|" would match the empty string,
                // so the pipe is escaped to split "a.jpg|b.jpg" into two paths.
                String[] photoList = intent.getStringExtra("data").split("\\|");

                for (int i = 0; i < photoList.length; i++) {
                    String pictureFile = photoList[i];
                    Log.d(TAG, "choose image:" + pictureFile);

                    String imagePath;
                    if (pictureFile == null) {
                        // This runs on a worker thread, so the toast is posted to the handler. The
                        // bad entry is skipped and the rest of the list is still sent.
                        mHandler.post(() -> Toast.makeText(GroupChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                        continue;
                    }
                    imagePath = pictureFile;
                    Point size = new Point(0, 0);

                    File[] imageFiles =
                            PictureUtil.handleImage(imagePath, size, account);

                    if (imagePath.endsWith(".gif") && imageFiles != null && imageFiles.length > 1) {
                        File gifFile = new File(imagePath);
                        File[] files = {imageFiles[0], imageFiles[1], gifFile};
                        imageFiles = files;
                    }
                    int width = size.x;
                    int height = size.y;
                    // An image whose processing returned no files is skipped.
                    if (imageFiles != null) {
                        sendGroupMessagePresenter.sendScheduleImage(groupInfo, imageFiles, width, height, "", time);
                        hasUnsended = false;
                    }
                }
            }
        }).start();
        // This is cleared on the calling thread right away, before the background send has
        // finished.
        hasUnsended = false;
    }

}
