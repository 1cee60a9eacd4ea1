package com.cymevia.securecomm.ui2.view;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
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
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private static final String TAG;
    private TextView textMute;
    private ChatMessageAdapter adapter;
    private SendMessagePresenter sendMessagePresenter;
    private Contact contact;
    private Handler mHandler;
    private String mCurrentPhotoPath = "";
    private String mCurrentVideoPath = "";
    private View menuView = null;
    private SecureCommDBManager dbManager;
    private long scrollToMsgId = -1;
    private boolean hasUnsended = false;
    /**
     * Single-threaded, so safe-box sync tasks run one at a time in the order they are submitted
     * and never overlap.
     */
    private final Executor mSafeBoxExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Intent) {
        super.onActivityResult(requestCode, resultCode, Intent);

        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + Intent);

        // Retrieve the action associated with the Intent
        if (Intent != null && Intent.getAction() != null) {
            String action = Intent.getAction();

            switch (action) {
                // If the action retrieved equals "ACTION_GOTO_CHATROOM_MSGID".

                case "ACTION_GOTO_CHATROOM_MSGID": {
                    if (resultCode == RESULT_OK) {
                        long msgId = Intent.getLongExtra("PARAM_MSG_ID", -1);
                        if (msgId != -1) {
                            scrollToMsgId = msgId;
                            return;
                        }
                    }
                    // If the result was not OK or no id was returned, handling continues with the
                    // request-code switch below.
                    break;
                }

                // If the action retrieved equals "ACTION_SEND_IMAGE_CHATROOM".

                case "ACTION_SEND_IMAGE_CHATROOM": {
                    // Retrieve the absolute path of the image and store it in imagePath
                    String imagePath = Intent.getStringExtra("imagePath");

                    // If the image path is not null and not empty, send it now or as a scheduled message

                    if (imagePath != null && !imagePath.isEmpty()) {
                        // A positive schedule time means the user chose a send time. Scheduling is
                        // reset after use so the next image goes out right away.
                        if (getScheduleTaskTime() > 0) {
                            sendScheduleImage(Intent, getScheduleTaskTime());
                            setScheduling(false);

                        } else {
                            sendImage(Intent);
                        }

                        return;
                    }
                    break;
                }

                //If the action retrieved equal "ACTION_SEARCH_CHATROOM".

                case "ACTION_SEARCH_CHATROOM": {
                    String chatRoomString = Intent.getStringExtra("PARAM_ROOM_DATA");
                    // Get the data of the chat room and assign it to the room object
                    Object room = getRoomData(chatRoomString);

                    if (room instanceof Contact) {
                        showSearchLayout();
                    } else if (room instanceof GroupInfo) {
                        Intent chatRoomIntent = new Intent();
                        chatRoomIntent.setAction("ACTION_SEARCH_CHATROOM");
                        // Built in the "g" + id form that getRoomData parses back, e.g. group 42
                        // becomes "g42".
                        chatRoomIntent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) room).getId());
                        setResult(RESULT_OK, chatRoomIntent);
                        finishWithAnimate();
                    }

                    return;
                }
            }
        }

        // depending on the request code
        switch (requestCode) {

            // Contact returned: refresh the header and the adapter

            case 0: {
                if (resultCode == RESULT_OK) {
                    contact = (Contact) Intent.getParcelableExtra("KEY_CONTACT");
                    setHeader();
                    adapter.setContact(contact);
                }
                break;
            }

            // Photo taken with the camera

            case 2: {
                if (resultCode == RESULT_OK) {
                    Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
                    // Set the menu state to NORMAL
                    showMenu(MenuState.Normal);

                    // The path check runs on the global queue, so the toast has to be posted back
                    // to the UI thread.
                    Tools.globalQueue.postRunnable(() -> {
                        if (mCurrentPhotoPath.isEmpty()) {
                            AndroidUtilities.runOnUIThread(() -> Toast.makeText(DefaultChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show()
                        );
                        } else {
                            PictureUtil.launchImageAppDrawDialog(mActivity, mCurrentPhotoPath);
                        }
                    });
                }
                break;
            }

            // Video recorded

            case 4: {
                // Check if the result code is OK
                if (resultCode == RESULT_OK) {
                    // Log the event in Firebase
                    Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
                    // Set the menu state to NORMAL
                    showMenu(MenuState.Normal);
                    // A recorded video passes true and a picked video passes false. A cancelled
                    // recording deletes its file so it does not stay on disk.
                    sendVideoAction(mCurrentVideoPath, true);
                } else {
                    Log.d(TAG, "REQ_VIDEO_RECORD RESULT_CANCELED");
                    VideoRecordUtil.deleteVideoFile(this, mCurrentVideoPath);
                }
                break;
            }

            // Image or video picked

            case 3: {
                if (Intent == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    boolean is_soc = Intent.getBooleanExtra("isVideo", false);

                    if (is_soc) {
                        String videoDataPath = Intent.getStringExtra("data");
                        sendVideoAction(videoDataPath, false);

                    } else {
                        if (getScheduleTaskTime() > 0) {
                            sendScheduleImage(Intent, getScheduleTaskTime());
                            setScheduling(false);

                        } else {
                            sendImage(Intent);
                        }
                    }
                }
                break;
            }

            // Video picked

            case 5: {
                if (resultCode == RESULT_OK) {
                    sendVideoAction(Intent.getStringExtra("data"), false);
                }
                break;
            }

            // File picked

            case 38: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = Intent.getData();
                        String fPath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        File f = new File(fPath);

                        // Files over 100 MB are refused
                        if (f.length() > (100 * 1024 * 1024)) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, f.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();

                        } else if (f.getName().getBytes().length > 130L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .setCancelable(false)
                                    .show();

                        } else {
                            sendFileMessage(f);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }

            // Read-to-delete setting changed

            case 24: {
                if (resultCode == RESULT_OK) {
                    //Retrieve the last contact data
                    contact = dbManager.getContactById(contact.getId());

                    // A nonzero read-to-delete setting needs the burn switch on, and zero needs it
                    // off. The switch is toggled only when it disagrees.
                    if (contact.getRead_to_delete_setting() != 0) {
                        if (!contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    } else {
                        if (contact.getBurn_msg_switch()) {
                            switchBurnToDelete();
                        }
                    }

                    onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
                }
                break;
            }

            // Chat target selected: open its chat room

            case 14: {
                if (resultCode == RESULT_OK && Intent != null && Intent.getExtras() != null) {
                    Parcelable p = Intent.getParcelableExtra("PARAM_CONTACT");

                    if (p instanceof Contact) {
                        Contact c = (Contact) p;
                        Intent intent = new Intent(DefaultChatRoomActivity.this, DefaultChatRoomActivity.class);
                        intent.putExtra("KEY_CONTACT", c);
                        goActivity(intent);

                        finishWithAnimate();

                    } else if (p instanceof GroupInfo) {
                        GroupInfo group = (GroupInfo) p;
                        Intent chatintent = new Intent(DefaultChatRoomActivity.this, GroupChatRoomActivity.class);
                        chatintent.putExtra("KEY_GROUP_INFO", group.getId());
                        goActivity(chatintent);

                        finishWithAnimate();
                    }
                }

                // Runs whatever the result, so selection checkboxes and the menu are always reset.
                adapter.showCheckBox(false);
                showMenu(MenuState.Normal);
                break;
            }

            // Chat room settings returned

            case 21: {
                handleReqChatRoomSetting(resultCode, Intent);
                break;
            }

            // Contacts chosen for sharing

            case 26: {
                if (resultCode == RESULT_OK) {
                    // Account names arrive comma-separated, e.g. "a,b" sends two contact cards,
                    // one per name.
                    String contacts[] = Intent.getStringExtra("SHARED_CONTACTS").split(",");
                    for (String accountName : contacts) {
                        sendContactInfo(accountName);
                    }
                }

                showMenu(MenuState.Normal);
                break;
            }

            case 27: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }

            // A new group was joined: switch to its chat room

            case 1: {
                if (resultCode == RESULT_OK) {
                    // The group id is read from this activity's launch intent, not from the
                    // returned data. A missing or 0 id skips the switch, but the activity still
                    // finishes.
                    long newGroupId = getIntent().getLongExtra("PARAM_NEW_GROUP", 0);
                if (newGroupId > 0) {
                    GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                        // The cached current group is reused only when its id matches. Otherwise
                        // it is loaded from the database and made current.
                        if (groupInfo == null || groupInfo.getId() != newGroupId) {
                            groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(newGroupId);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                    }
                        Intent intent = new Intent(this, GroupChatRoomActivity.class);
                        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
                        goActivity(intent);
                    }
                    finish();
                }
                break;
            }

            // New post created: send it as a post card message

            case 37: {
                if (resultCode == RESULT_OK) {
                    getPostCardData();

                    String jsonToSend = Intent.getStringExtra("PARAM_NEW_POST");
                    sendMessagePresenter.sendCustomMessage(contact, jsonToSend, 700);

                    Log.writeEventLogToFireBase(Log.k_post_add, null, this);
                }
                break;
            }

            case 41: {
                // Result code 100 also triggers a post-card refresh, alongside RESULT_OK.
                if (resultCode == RESULT_OK || resultCode == 100) {
                    getPostCardData();
                }
                break;
            }

            case 43: {
                refreshPostReadTime();
                break;
            }

            // Pinned message list returned

            case 76: {
                if (pinMessageAdapter != null) {
                    pinMessageAdapter.updatePinMessageList();
                }
                break;
            }

            // Back from the safe box: sync it with the keep server

            case 48: {
                if (resultCode == RESULT_OK) {
                    // This flag is set before the null check, so it is raised even when no data
                    // comes back.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);

                    if (Intent == null) return;

                    if (Tools.isSubAccount(account)) {
                        // For sub accounts, duplicates are handled first, and the one-thread
                        // executor makes upload and download wait until that finishes.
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

                    hideProgressDialog();
                }
                break;
            }

            // Scroll to a message, or send the returned image

            case 53: {
                if (resultCode == RESULT_OK) {
                    long msgId = Intent.getLongExtra("PARAM_MSG_ID", -1);
                    if (msgId != -1) {
                        scrollToMsgId = msgId;
                    } else {
                        String imagePath = Intent.getStringExtra("imagePath");
                        if (imagePath != null && !imagePath.isEmpty()) {
                            sendImage(Intent);
                        }
                    }
                }
                break;
            }

            // Show the returned message in a dialog

            case 500: {
                if (resultCode == RESULT_OK) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(Intent.getStringExtra("dialogMessage"))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }

            // Location chosen for sharing

            case 77: {
                if (resultCode == RESULT_OK) {
                    LatLng position = Intent.getParcelableExtra(ShareMyLocationActivity.PARAM_MY_LATLNG);
                    String address = Intent.getStringExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS);
                    sendMessagePresenter.sendTextMessage(contact, address, null, "", -1, position);
                }
                break;
            }
        }
    }

    /**
     * Decodes a prefixed room string. "g42" gives the GroupInfo with id 42, "c" + name gives the
     * Contact, and "l17" gives Long 17.
     */
    private Object getRoomData(String roomDataString) {
        // Initialize an object to null
        Object roomData = null;

        try {
            // Check if the roomDataString begins with letter "g", indicating a group
            if (roomDataString.startsWith("g")) {
                // extract and parse the substring from the second character to the end
                long groupId = Long.parseLong(roomDataString.substring(1));

                // it will be an instance of "GroupInfo"
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo == null || groupInfo.getId() != groupId) {
                    roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                } else {
                    roomData = groupInfo;
                }

            // Check if the roomDataString begins with letter "c", indicating a contact
            } else if (roomDataString.startsWith("c")) {
                roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(roomDataString.substring(1));
            } else if (roomDataString.startsWith("l")) {
                roomData = Long.parseLong(roomDataString.substring(1));
            }
        } catch (Exception e) {}
        // Return the "roomData" object which may be null, a GroupInfo, a Contact or a Long
        return roomData;
    }

    private void sendFileMessage(File file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_file_msg, null, this);
        Tools.setMarketingMissionLog(38, account);
        // Sending runs off the UI thread. hasUnsended is cleared only after the presenter call
        // returns.
        new Thread(() -> {
            sendMessagePresenter.sendFileMessage(contact, file);
            hasUnsended = false;
        }).start();
    }

    /**
     * A single "imagePath" takes precedence over the "data" list. A single image is handled on the
     * calling thread, and a list on a new thread.
     */
    private void sendImage(Intent intent) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg, null, this);
        showMenu(MenuState.Normal);

        // The "|"-separated paths of the selected images
        String imagesPathData = intent.getStringExtra("data");

        // The path to a single image
        String imagePath = intent.getStringExtra("imagePath");
        // The image text sent to the contact
        String imageMessage = intent.getStringExtra("imageMessage");

        if (imagePath != null && !imagePath.isEmpty()) {

            Log.d(TAG, "imagePath: " + imagePath);
            Point imgSize = new Point(0, 0);

            File[] files = PictureUtil.handleImage(imagePath, imgSize, account);

            // For a GIF, the first two processed files are kept and the original GIF is appended
            // as a third. Unlike the multi-image path, no size limit applies here.
            if (imagePath.endsWith(".gif") && files != null && files.length > 1) {
                files = new File[]{files[0], files[1], new File(imagePath)};
            }

            int width = imgSize.x;
            int height = imgSize.y;
            Tools.setMarketingMissionLog(34, account);
            sendMessagePresenter.sendImageMessage(contact, files, width, height, imageMessage);
            hasUnsended = false;

        } else if (imagesPathData != null) {

        // Create and execute a new thread to send each image.
        new Thread() {
            @Override
            public void run() {
                // The image path strings is split into a string array.
                String[] imagesPathArray = imagesPathData.split("\\|");
                for (String fPath : imagesPathArray) {

                    Log.d(TAG, "choose image:" + fPath);

                    if (fPath == null) {
                        mHandler.post(() -> {
                            Toast.makeText(DefaultChatRoomActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point imgSize = new Point(0, 0);
                        File[] files = PictureUtil.handleImage(fPath, imgSize, account);

                        // GIFs under 10 MB are sent along with the original file
                        try {
                            if (fPath.endsWith(".gif")) {
                                File gif = new File(fPath);
                                // 10 * 1024 * 1024 = 10,485,760 bytes. Larger GIFs are sent
                                // without the original file.
                                if(gif.exists() && gif.length() < (10 * 1024 * 1024) && files != null && files.length > 1) {
                                files = new File[]{files[0], files[1], new File(fPath)};
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        int width = imgSize.x;
                        int height = imgSize.y;
                        // When processing returns null, that image is skipped with no message to
                        // the user.
                        if (files != null) {
                            Tools.setMarketingMissionLog(34, account);

                            sendMessagePresenter.sendImageMessage(contact, files, width, height, "");
                            hasUnsended = false;
                        }
                    }
                }
            }
        }.start();
        }
    }

    private void sendVideo(String videoPath, boolean del_file) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_video_msg, null, this);
        showMenu(MenuState.Normal);
        Tools.setMarketingMissionLog(35, account);
        sendMessagePresenter.sendVideoMessage(contact, videoPath, del_file);
    }

    private void handleReqChatRoomSetting(int resultCode, Intent intent) {
        // The contact is reloaded so that mute, block and wallpaper changes made in settings are
        // shown.
        contact = dbManager.getContactByAccountName(contact.getAccountName());
        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));

        } else {
            setBlockView();
        }
        updateChatWallpaper(true);
    }

    /**
     * The long-pressed view must carry its ChatMessage as its tag. The view is kept in menuView so
     * the chosen item can be matched back to the message.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Store the view
        menuView = v;
        // Add context menu according to the message type

        //Get the Trtime 30 days prior
        long monthPrior = SyncTimeUtil.getTime() - 2592000000L;

        ChatMessage chatMessage = (ChatMessage) menuView.getTag();
        int msgType = chatMessage.getMsgType();

        switch (msgType) {
            case 2: {

                menuMsgTypeImage(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 3: {

                menuMsgTypeVoice(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 6: {

                menuMsgTypeVideo(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 8: {

                menuMsgTypeFile(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 7: {

                menuMsgTypeSticker(menu, chatMessage, menuView, monthPrior);
                break;
            }

            // Type 33 gets the same menu as stickers (type 7).
            case 33: {

                menuMsgTypeSticker(menu, chatMessage, menuView, monthPrior);
                break;
            }

            case 34: {

                menuMsgTypeContactInfo(menu, chatMessage, menuView, monthPrior);
                break;
            }

            // No menu for this type
            case 300: {
                break;
            }

            // Only deletion is offered for these types
            case 1:
            case 400:
            case 401:
            case 700:
            case 701:
            case 702:
            case 800:
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
            case 906: {

                // The item id is the message view's id, as in the other menus.
                menu.add(0, menuView.getId(), 0, R.string.btn_delete);

                break;
            }

            default: {
                menuMsgTypeDefault(menu, chatMessage, menuView, monthPrior);
                break;
            }
        }
    }

    /**
     * Builds the image menu. Unsent own messages and full-screen images only get delete and
     * resend. All others get the full item set, ordered 1 to 9.
     */
    private void menuMsgTypeImage(ContextMenu menu, ChatMessage message, View v, long monthPrior) {

        // && binds tighter than ||, so this reads as (status < 3 and own message) or full-screen
        // image.
        if (message.getStatus() < 3 && isSelfMessage(message) || Tools.isFullScreenImg(message.getMsg(), message.getMsgType())) {

            menu.add(0, v.getId(), 0, R.string.btn_delete);

            if (!Tools.isFullScreenImg(message.getMsg(), message.getMsgType()) && SyncTimeUtil.getTime() - message.getTrTime() > 900000L) { //resend is offered once 15 minutes have passed
                menu.add(0, v.getId(), 1, R.string.btn_resent);
            }
        } else {

            //put tr time into a limit, if not fetched within a month, then do not allow forwarding.
            if (message.getTrTime() > monthPrior  && !message.isReadToDeleteMsg()) {
                menu.add(0, v.getId(), 1, R.string.forward);

            }

            // Reply is offered only when the global id is above 1.
            if (message.getGlobalId() > 1) {
                //reply
                menu.add(0, v.getId(), 2, R.string.btn_reply);
            }

            if (!message.isReadToDeleteMsg()) {
                //reminder
                menu.add(0, v.getId(), 3, R.string.btn_reminder);

                // Saving and adding options need the file to be present or the message to be at
                // most 30 days old.
                if (checkHaveFile(message) || message.getTrTime() > monthPrior) {
                    menu.add(0, v.getId(), 4, R.string.safebox_save);
                    menu.add(0, v.getId(), 5, R.string.text_add_to_post);
                    if (!isSecretBase) {
                        menu.add(0, v.getId(), 6, R.string.add_to_kanban);
                    }
                    menu.add(0, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            //readinfo
            menu.add(0, v.getId(), 8, R.string.item_read_info);

            // Delete is always offered, in the last position.
            menu.add(0, v.getId(), 9, R.string.btn_delete);

        }
    }

}
