/*
 * Shows who has read one 1:1 or group chat message and which feedback each member left: agree,
 * disagree, heart or cancel, with an optional comment. From here the user can send their own
 * feedback or export the list as a PDF and share it. onCreate takes the message from the intent.
 * Each onResume registers the activity as an MQTT listener and runs loadData on a worker thread.
 * loadData builds the read and unread rows from the database and hands them to a
 * MessageReadAdapter on the UI thread. That adapter is created on the first load and refreshed
 * through loadList afterwards. Incoming feedback for the same message reloads the list, while
 * feedback sent from here is saved, sent and patched into the adapter's lists directly.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackItemBean;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.holder.MessageDetailHolder;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.MessageReadAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MessageDetailActivity extends BaseActivity implements OnMediaClickListener, MqttCallback {
    private static final String TAG = "MessageDetailActivity";
    /**
     * Thumbnail size passed as a string to ImageCache.getBitmap when loading a member's thumb
     * file.
     */
    private static final int thumbSize = 36;
    /**
     * Intent extra holding the Parcelable message, either a ChatMessage or a GroupChatMessage.
     */
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Intent extra that, when true, makes the first load expand and scroll to the list's second
     * group.
     */
    public static final String KEY_EXPEND_READ = "KEY_EXPEND_READ";
    private ChatMessage chatMessage;
    private GroupChatMessage groupChatMessage;
    private boolean isGroup;
    private MessageReadAdapter listAdapter;
    private ExpandableListView memberList;
    /**
     * Retry counter shared by the recursive calls of getScreenViewBitmap; it is reset to 0 on
     * success and after giving up.
     */
    private int tryCount;
    private SendMessagePresenter sendMessagePresenter;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    /**
     * Copied from the intent in onCreate and read only when the adapter is first built in
     * loadData.
     */
    private boolean isExpendRead = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_detail);

        // Without extras both message fields stay null and isGroup stays false; every later method
        // reads the field chosen by isGroup.
        if (getIntent().getExtras() != null) {
            Parcelable data = getIntent().getParcelableExtra(KEY_MESSAGE);
            // Any extra that is not a ChatMessage is cast to GroupChatMessage, so the instanceof
            // check alone decides the 1:1 or group path.
            if (data instanceof ChatMessage) {
                chatMessage = (ChatMessage) data;
                isGroup = false;
                Log.writeEventLogToFireBase(Log.K_1v1_enter_message_info, null, this);
            } else {
                groupChatMessage = (GroupChatMessage) data;
                isGroup = true;
                Log.writeEventLogToFireBase(Log.K_group_enter_message_info, null, this);
            }

            isExpendRead = getIntent().getBooleanExtra(KEY_EXPEND_READ, false);
        }
    }

    /**
     * Runs on a worker thread started from onResume or messageArrived. It classifies each
     * participant as read or unread, turns them into FeedbackItemBeans and posts the adapter
     * update to the UI thread. It also marks this message's notification as read in the database
     * each time it runs.
     */
    private void loadData() {
        ArrayList<FeedbackMessage> feedbackMessageList;
        ArrayList<String> readList = new ArrayList<>();
        ArrayList<String> unreadList = new ArrayList<>();
        String receiverList;
        if (isGroup) {
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupChatMessage.getGroupId());
            feedbackMessageList = SecureCommDBManager.getInstance(account).getFeedbackMessagesByFeedbackGlobalId(groupChatMessage.getGlobalId(), true, true);
            SecureCommDBManager.getInstance(account).updateNotificationMessageUnread(groupChatMessage.getGlobalId());

            HashMap<String, Long> groupRead = SecureCommDBManager.getInstance(account).getGroupRead(groupChatMessage.getGroupId());
            // The group's member list with the message owner removed; if the group row is missing
            // an empty string is passed instead.
            receiverList = Tools.getReceiverExceptOwner(groupInfo == null ? "" : groupInfo.getMemberList(), groupChatMessage.getOwner());

            String[] memberArray = receiverList.split(",");

            // The current account is always read. Another member counts as read only when their
            // stored group read time is at or after the message's server time. For example, with a
            // read time of 1000 and a server time of 900 the member is read; a member with no
            // entry in groupRead is unread.
            for (String member : memberArray) {
                if (member.equals(account))
                    readList.add(member);
                else {
                    if (groupRead.containsKey(member)) {
                        if (groupRead.get(member) >= groupChatMessage.getServerTime())
                            readList.add(member);
                        else
                            unreadList.add(member);
                    } else
                        unreadList.add(member);
                }
            }

            // The owner was excluded from receiverList above and is added here as read, so the
            // sender always appears in the read section.
            readList.add(groupChatMessage.getOwner());
        } else {
            feedbackMessageList = SecureCommDBManager.getInstance(account).getFeedbackMessagesByFeedbackGlobalId(chatMessage.getGlobalId(), false, true);
            SecureCommDBManager.getInstance(account).updateNotificationMessageUnread(chatMessage.getGlobalId());

            // For a message sent by this account, the single peer is read when the message's read
            // count is above zero; the sender itself is always read.
            if (chatMessage.getOwner().equals(account)) {
                ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatMessage.getChatRoomId());
                Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());

                if (chatMessage.getReadCount() > 0) {
                    readList.add(contact.getAccountName());
                } else {
                    unreadList.add(contact.getAccountName());
                }
                readList.add(account);
            } else {
                // received
                readList.add(account);
                // For a received message both sides have seen it, so the current account and the
                // owner both go to the read list.
                readList.add(SecureCommDBManager.getInstance(account).getContactByAccountName(chatMessage.getOwner()).getAccountName());
            }
        }

        // Order matters: getReadItemList removes feedback senders from unreadList as well as
        // readList. It must therefore run before getUnreadItemList, or a member who reacted would
        // appear in both sections.
        ArrayList<FeedbackItemBean> readItemList = getReadItemList(feedbackMessageList, readList, unreadList);
        ArrayList<FeedbackItemBean> unreadItemList = getUnreadItemList(unreadList);

        // Both counts are taken after feedback senders have been moved into the read items.
        int messageSize = getMessageSize(readItemList.size(), unreadItemList.size());

        // The adapter and list view are touched only inside runOnUiThread because loadData runs
        // off the UI thread.
        if (listAdapter == null) {
            runOnUiThread(() -> {
                memberList = findViewById(R.id.listContact);
                listAdapter = new MessageReadAdapter(MessageDetailActivity.this, readItemList, unreadItemList, isGroup ? groupChatMessage : chatMessage, messageSize, account);
                memberList.setAdapter(listAdapter);
                // Group 0 is always expanded on the first load.
                memberList.expandGroup(0);
                if (isExpendRead) {
                    memberList.expandGroup(1);
                    memberList.setSelectedGroup(1);
                }
                listAdapter.setOnMediaClick(MessageDetailActivity.this);
            });

        } else {
            // Later loads keep the existing adapter, so expansion and scroll position are not
            // reset.
            runOnUiThread(() -> listAdapter.loadList(readItemList, unreadItemList, messageSize));
        }
    }

    /**
     * Builds one row per remaining unread account, each with a contact and no feedback message.
     */
    private ArrayList<FeedbackItemBean> getUnreadItemList(ArrayList<String> unreadList) {
        ArrayList<FeedbackItemBean> list = new ArrayList<>();

        for (String unread : unreadList) {
            Contact contact = getOrCreateContact(unread);
            FeedbackItemBean message = new FeedbackItemBean();
            message.setContact(contact);
            list.add(message);
        }
        return list;
    }

    /**
     * Feedback rows come first, in the order the database returned them, each carrying its
     * FeedbackMessage. Each sender is removed from whichever of readList or unreadList contains
     * them, so they are not listed twice. Readers who left no feedback are then appended without a
     * message. Example: readList [A, B], unreadList [C], feedback from C gives rows C(with
     * feedback), A, B, and unreadList becomes empty.
     */
    private ArrayList<FeedbackItemBean> getReadItemList(ArrayList<FeedbackMessage> feedbackMessageList, ArrayList<String> readList, ArrayList<String> unreadList) {
        ArrayList<FeedbackItemBean> list = new ArrayList<>();
        for (FeedbackMessage feedbackMessage : feedbackMessageList) {
            if (readList.contains(feedbackMessage.getOwner())) {
                // ArrayList.remove(Object) removes only the first matching entry, so an account
                // listed twice keeps one extra row.
                readList.remove(feedbackMessage.getOwner());
            } else if (unreadList.contains(feedbackMessage.getOwner())) {
                unreadList.remove(feedbackMessage.getOwner());
            }

            Contact contact = getOrCreateContact(feedbackMessage.getOwner());
            FeedbackItemBean message = new FeedbackItemBean();
            message.setContact(contact);
            message.setFeedbackMessage(feedbackMessage);
            list.add(message);
        }

        for (String read : readList) {
            Contact contact = getOrCreateContact(read);
            FeedbackItemBean message = new FeedbackItemBean();
            message.setContact(contact);
            list.add(message);
        }

        return list;
    }

    /**
     * Resolves an account name to a Contact for display. The current account maps to the self
     * contact; other accounts come from the in-memory GlobalData cache. An account not found there
     * is inserted into the database with its account name as the display name, and a profile fetch
     * is started, so opening this screen can add contacts.
     */
    private Contact getOrCreateContact(String accountName) {
        Contact contact;

        if (accountName.equals(account)) {
            contact = Tools.getSelfContact(account);
            return contact;
        }
        contact = GlobalData.getInstance(account).getContact(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0L, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    // Height available for the message row: screen height minus bars, header and section rows, at least 200dp
    private int getMessageSize(int readCount, int unreadCount) {
        // Worked example at density 2 with unread rows: sections 58 + 58 + 4 = 120. A 2000 px
        // usable height minus a 48 px status bar, the 166 px header and 120 gives 1666, which
        // beats the 400 px minimum and is returned.
        int itemRowHeight = (int) (200 * getResources().getDisplayMetrics().density);
        int itemSectionHeight = (int) (29 * getResources().getDisplayMetrics().density);
        int totalHeight = (0);
        totalHeight = totalHeight + itemSectionHeight;
        if (unreadCount > 0)
            totalHeight = totalHeight + itemSectionHeight;
        totalHeight = totalHeight + (int) (2 * getResources().getDisplayMetrics().density);

        // The variable now holds the total height of both section rows plus the 2dp gap, not a
        // single section.
        itemSectionHeight = totalHeight;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // getRealSize includes system bars while heightPixels may not. When the real size is
        // larger, the navigation bar height is subtracted from it instead of using heightPixels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        if (size.y > height) {
            height = size.y - getNavigationBarHeight();
        }

        height = height - getStatusBarHeight();
        height = height - (int) (83 * getResources().getDisplayMetrics().density);
        height = height - itemSectionHeight;

        if (height > itemRowHeight)
            itemRowHeight = height;

        return itemRowHeight;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension; returns 0 when the platform does
     * not define it.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels, with a density-scaled fallback
     * when the platform defines none.
     */
    public int getStatusBarHeight() {
        Resources resources = getResources();
        int resourceId =
                getResources().getIdentifier(
                        "status_bar_height",
                        "dimen", "android");
        int height;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        } else {
            // The fallback is 24dp from Android M onward and 25dp before, rounded up. For example
            // 24 × 2.625 = 63 px.
            int value = 25;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                value = 24;

            height = (int) Math.ceil(value * resources.getDisplayMetrics().density);
        }

        return height;
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED to the caller, the same result a null click in onMediaClick
        // produces.
        setResult(RESULT_CANCELED);
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before adding keeps repeated onResume calls from registering the listener
        // twice. In anti-stress mode no listener is added, so live feedback does not reload the
        // list.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
        }

        // The list is rebuilt on every resume, which also picks up feedback that arrived while the
        // activity was stopped.
        new Thread(this::loadData).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with the registration in onResume, so no MQTT reloads run
        // while the screen is hidden.
        MqttClientManager.getInstance(account).removeMqttListener(this);
    }

    @Override
    public void onMediaClick(Object object, boolean isForwardVisibility) {
        // The adapter reports actions through the type of object it passes. A null closes the
        // screen, a Contact opens its card, a String is a feedback key and an Integer requests an
        // export.
        if (object == null) {
            setResult(RESULT_CANCELED);
            finishWithAnimate();
            return;
        }

        if (object instanceof Contact) {
            Contact contact = (Contact) object;
            showUserContactCard(contact);
        } else if (object instanceof String) {
            String feedback = (String) object;
            // A cancel is sent at once with an empty comment; any other key first asks for a
            // comment in a dialog.
            if (feedback.equals("cancel")) {
                if (isGroup) {
                    sendGroupFeedbackMessage(feedback, "");
                } else {
                    sendFeedbackMessage(feedback, "");
                }
            } else {
                showCommnentInput(feedback);
            }
        } else if (object instanceof Integer) {
            // Export writes to external storage, so both storage permissions must be granted. If
            // they are not, permission is requested and this call returns without exporting.
            if (!PermissionUtil.checkPermission(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE})) {
                useOutsideApp = true;
                PermissionUtil.askPermission(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return;
            }

            // The progress dialog is dismissed in sharePdf once the PDF is written or has failed.
            showProgressDialog();

            new Thread(this::doExport).start();
        }
    }

    /**
     * The dialog passes the typed comment back as the tag of the clicked view, and the feedback is
     * then sent through the 1:1 or group path.
     */
    private void showCommnentInput(String feedback) {
        FunctionViewUtil.getInstance().showCommnentInputDialog(this, view -> {
            String text = (String) view.getTag();
            if (isGroup) {
                sendGroupFeedbackMessage(feedback, text);
            } else {
                sendFeedbackMessage(feedback, text);
            }
        });
    }

    private void sendFeedbackMessage(String type, String text) {
        // The database save and send run on a new worker thread, so the UI changes inside are
        // posted with runOnUiThread.
        new Thread(() -> {
            long globalId = chatMessage.getGlobalId();
            long now = SyncTimeUtil.getTime();
            int feedbackValue = transferFeedbackValue(type);
            // Value 3 is what transferFeedbackValue returns for "heart".
            if (feedbackValue == 3) {
                Tools.setMarketingMissionLog(30L, account);
            }

            String message = MqttMessageUtil.createLocalFeedbackMessage(globalId, 1, feedbackValue, text);
            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatMessage.getChatRoomId());
            // The feedback is stored as a text message of type 200 in the message's chat room,
            // stamped with the synchronized time; a returned id of -1 means the save failed.
            long messageId = SecureCommDBManager.getInstance(account).saveTextMessage(
                    chatMessage.getChatRoomId(), 200, 1, -1L, account, message, now, 0L,
                    "", 0, false, now, PreferenceUtil.getInstance().getUUID(account), 0L);

            if (messageId == -1) {
                runOnUiThread(() -> Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
            } else {
                if (sendMessagePresenter == null) {
                    sendMessagePresenter = SendMessagePresenterImpl.getInstance(account);
                }

                // The presenter is fetched once and reused; the message is sent by its stored id
                // to the room's own contact.
                sendMessagePresenter.sendMessageById(chatRoom.getOwnContact(), messageId, 200);

                // A local FeedbackMessage mirrors what was sent, so the own row updates right away
                // without waiting for an MQTT reload.
                FeedbackMessage feedbackMessage = new FeedbackMessage(0L, chatMessage.getChatRoomId(), 1, feedbackValue, text, globalId, now, account, -1L, false);
                addSendedFeedback(feedbackMessage);
            }

        }).start();

        // This event is logged as soon as the thread starts, before the save or send has finished.
        Log.writeEventLogToFireBase(Log.K_1v1_send_feedback_text_msg, null, this);
    }

    /**
     * The group counterpart of sendFeedbackMessage. It runs on the calling thread and saves a
     * group message of type 200 addressed to "*". It then sends by id through the group presenter
     * and patches the own row the same way.
     */
    private void sendGroupFeedbackMessage(String type, String text) {
        long globalId = groupChatMessage.getGlobalId();
        long now = SyncTimeUtil.getTime();
        int feedbackValue = transferFeedbackValue(type);
        if (feedbackValue == 3) {
            Tools.setMarketingMissionLog(30L, account);
        }

        String message = MqttMessageUtil.createLocalFeedbackMessage(globalId, 1, feedbackValue, text);
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupChatMessage.getGroupId());
        long messageId = SecureCommDBManager.getInstance(account).saveGroupMessage(groupChatMessage.getGroupId(), 200, -1L,
                account, "*", message, 1, 0L, "", now, false, 0, now, -1L, PreferenceUtil.getInstance().getUUID(account), 0L);

        if (messageId == -1) {
            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
        } else {
            if (sendGroupMessagePresenter == null) {
                sendGroupMessagePresenter = SendGroupMessagePresenterImpl.getInstance(account);
            }

            sendGroupMessagePresenter.sendMessageById(groupInfo, messageId, 200);

            // The final true flags this local FeedbackMessage as group feedback, where the 1:1
            // path passes false.
            FeedbackMessage feedbackMessage = new FeedbackMessage(0L, groupChatMessage.getGroupId(), 1, feedbackValue, text, globalId, now, account, -1L, true);
            addSendedFeedback(feedbackMessage);
        }

        Log.writeEventLogToFireBase(Log.K_group_send_feedback_text_msg, null, this);
    }

    // Maps the feedback key to its stored value; unknown keys give 0
    private int transferFeedbackValue(String type) {
        int value = 0;

        // The match is case-sensitive: "heart" gives 3 while "Heart" falls to the default and
        // gives 0.
        switch (type) {
            case "heart":
                value = 3;
                break;
            case "agree":
                value = 1;
                break;
            case "disagree":
                value = 2;
                break;
            case "cancel":
                value = 4;
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Attaches the just-sent feedback to the current account's row and moves that row to the top
     * of the read list, then refreshes the adapter with the modified lists.
     */
    private void addSendedFeedback(FeedbackMessage message) {
        FeedbackItemBean sender = null;
        SyncTimeUtil.getTime();
        ArrayList<FeedbackItemBean> readList = listAdapter.getReadList();
        ArrayList<FeedbackItemBean> unreadList = listAdapter.getUnreadList();

        // The read list is searched first; the own row is normally there because loadData always
        // marks the current account as read.
        for (FeedbackItemBean itemBean : readList) {
            if (itemBean.getContact().getAccountName().equals(account)) {
                itemBean.setFeedbackMessage(message);
                sender = itemBean;
                break;
            }
        }

        if (sender == null) {
            for (FeedbackItemBean itemBean : unreadList) {
                if (itemBean.getContact().getAccountName().equals(account)) {
                    itemBean.setFeedbackMessage(message);
                    sender = itemBean;
                    break;
                }
            }

            // A row found in the unread list is moved into the read section at index 0. If the
            // account appears in neither list, nothing changes.
            if (sender != null) {
                unreadList.remove(sender);
                readList.add(0, sender);
            } else
                return;
        } else {
            // Removing and reinserting at 0 moves the row to the top even if it was already read.
            readList.remove(sender);
            readList.add(0, sender);
        }

        // The section heights depend on whether any unread rows remain after the move.
        int messageSize = getMessageSize(readList.size(), unreadList.size());

        if (listAdapter == null) {
            runOnUiThread(() -> {
                memberList = findViewById(R.id.listContact);
                listAdapter = new MessageReadAdapter(MessageDetailActivity.this, readList, unreadList, isGroup ? groupChatMessage : chatMessage, messageSize, account);
                memberList.setAdapter(listAdapter);
                memberList.expandGroup(0);
                listAdapter.setOnMediaClick(MessageDetailActivity.this);
            });
        } else {
            runOnUiThread(() -> listAdapter.loadList(readList, unreadList, messageSize));
        }
    }

    private void doExport() {
        // The bitmap is built on the UI thread because it inflates, measures and lays out views.
        // Writing the PDF then moves to a new worker thread.
        runOnUiThread(() -> {
            Bitmap bitmap = getBitmapFromView();

            new Thread(() -> {
                File file = exportPDF(bitmap);
                sharePdf(file);
            }).start();
        });
    }

    /**
     * Hops back to the UI thread, hides the progress dialog and either shows an error toast for a
     * null file or starts a share chooser target with the PDF.
     */
    private void sharePdf(File file) {
        runOnUiThread(() -> {
            hideProgressDialog();
            if (file == null) {
                Toast.makeText(MessageDetailActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // The file is exposed through a content Uri from the app's "<package>.fileprovider"
            // authority instead of a raw file path.
            Uri contentUri = FileProvider.getUriForFile(MessageDetailActivity.this, getPackageName() + ".fileprovider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(shareIntent);
        });
    }

    /**
     * Writes the whole bitmap as a single PDF page whose size equals the bitmap's pixel size.
     */
    public File exportPDF(Bitmap imgBitmap) {
        File file;
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new
                PdfDocument.PageInfo.Builder(imgBitmap.getWidth(), imgBitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Paint paint = new Paint();
        Canvas canvas = page.getCanvas();
        canvas.drawBitmap(imgBitmap, 0, 0, paint);
        document.finishPage(page);

        // The file name comes from the message's server time formatted as yyyyMMddHHmm, so
        // repeated exports of one message share a base name.
        long serverTime = isGroup ? groupChatMessage.getServerTime() : chatMessage.getServerTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        Date date = new Date(serverTime);

        String path = simpleDateFormat.format(date) + ".pdf";
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        file = new File(filePath + "/" + path);

        // On a name clash a counter is appended and increased until a free name is found. For
        // example "<stamp>.pdf" is followed by "<stamp>_1.pdf" and then "<stamp>_2.pdf".
        if (file.exists()) {
            int count = 0;
            do {
                count = count + 1;
                path = simpleDateFormat.format(date) + "_" + count + ".pdf";
                file = new File(filePath + "/" + path);
            } while (file.exists());
        }
        file.getParentFile().mkdirs();

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed open or write sets file to null, which sharePdf turns into an error toast.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            file = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            file = null;
        }
        // The document is closed after the write attempt whether or not it succeeded.
        document.close();
        return file;
    }

    /**
     * Stacks the rows into one tall bitmap, top to bottom. The order is the message view, the read
     * header and each read row, then the unread header and rows when any exist. Each slice adds
     * its measured height plus a 1 px gap, so views of 100, 40 and 80 px give a 223 px bitmap.
     */
    public Bitmap getBitmapFromView() {
        List<Bitmap> bitmapList = new ArrayList<>();
        int totalHeight = 0;

        View v = listAdapter.getMessageView();
        Bitmap screenBitmap = getScreenViewBitmap(v);
        if (screenBitmap != null) {
            bitmapList.add(screenBitmap);
            totalHeight += v.getMeasuredHeight() + 1;
        }

        // The read header's count is the read list size minus one.
        v = createGroupView(true, listAdapter.getReadList().size() - 1);
        screenBitmap = getScreenViewBitmap(v);
        if (screenBitmap != null) {
            bitmapList.add(screenBitmap);
            totalHeight += v.getMeasuredHeight() + 1;
        }

        for (int i = 0; i < listAdapter.getReadList().size(); i++) {
            v = createView((FeedbackItemBean) listAdapter.getReadList().get(i));
            screenBitmap = getScreenViewBitmap(v);
            if (screenBitmap != null) {
                bitmapList.add(screenBitmap);
                totalHeight += v.getMeasuredHeight() + 1;
            }
        }

        if (listAdapter.getUnreadList().size() > 0) {
            v = createGroupView(false, listAdapter.getUnreadList().size());
            screenBitmap = getScreenViewBitmap(v);
            if (screenBitmap != null) {
                bitmapList.add(screenBitmap);
                totalHeight += v.getMeasuredHeight() + 1;
            }
            for (int i = 0; i < listAdapter.getUnreadList().size(); i++) {
                v = createView((FeedbackItemBean) listAdapter.getUnreadList().get(i));
                screenBitmap = getScreenViewBitmap(v);
                if (screenBitmap != null) {
                    bitmapList.add(screenBitmap);
                    totalHeight += v.getMeasuredHeight() + 1;
                }
            }
        }

        // The width is taken from the on-screen list, matching the exact width each slice was
        // measured with.
        Bitmap bigBitmap = Bitmap.createBitmap(memberList.getMeasuredWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bigBitmap);
        // Masking Color.WHITE with 0x19000000 keeps only an alpha of 0x19 with zero RGB, so the
        // background is a faint translucent black.
        canvas.drawColor(Color.WHITE & 0x19000000);
        Paint paint = new Paint();

        int iHeight = 0;
        // Slices are drawn at the running offset, advancing by height plus the 1 px gap used in
        // totalHeight. Each is recycled once copied.
        for (int i = 0; i < bitmapList.size(); i++) {
            Bitmap bmp = bitmapList.get(i);
            canvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight += bmp.getHeight() + 1;

            bmp.recycle();
        }
        return bigBitmap;
    }

    /**
     * Renders a detached view by measuring it at the list's exact width with unbounded height, so
     * the full content height is used. It then lays the view out at the origin and copies its
     * drawing cache.
     */
    private Bitmap getScreenViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(memberList.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);

        try {
            // A copy is returned so the view's cache can be disabled right away.
            Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            tryCount = 0;
            return b;
        } catch (Exception e) {
            // On any exception the method calls itself again. The sixth consecutive failure raises
            // tryCount above 5 and returns null, so a view that cannot be drawn is left out of the
            // export.
            tryCount++;
            if (tryCount > 5) {
                tryCount = 0;
                return null;
            } else
                return getScreenViewBitmap(v);
        }
    }

    /**
     * Inflates a standalone section header for the export showing the read or unread title with
     * the given count.
     */
    public View createGroupView(boolean isRead, int size) {
        ContactSectionHolder holder = new ContactSectionHolder();
        View itemLayout = LayoutInflater.from(this).inflate(R.layout.item_section3, null);

        holder.textSection = itemLayout.findViewById(R.id.textSection);
        holder.status = itemLayout.findViewById(R.id.status);
        itemLayout.setVisibility(View.VISIBLE);

        if (isRead)
            holder.textSection.setText(getString(R.string.title_read_member, size));
        else
            holder.textSection.setText(getString(R.string.title_unread_member, size));

        // The arrow is always shown as up, the same for both read and unread headers in the
        // export.
        holder.status.setImageResource(R.drawable.ic_expand_arrow_up);

        return itemLayout;
    }

    /**
     * Inflates and fills a standalone member row for the export, independent of the adapter's
     * recycled views.
     */
    public View createView(FeedbackItemBean itemBean) {
        MessageDetailHolder holder = new MessageDetailHolder();
        View itemLayout = LayoutInflater.from(this).inflate(R.layout.item_message_detail, null);

        holder.textDisplayName = itemLayout.findViewById(R.id.textContact);
        holder.imgMemberThumb = itemLayout.findViewById(R.id.imgMemberThumb);
        holder.mainFrame = itemLayout.findViewById(R.id.mainFrame);
        holder.checkBox = itemLayout.findViewById(R.id.checkDelete);
        holder.messgeFrame = itemLayout.findViewById(R.id.messgeFrame);
        holder.messgeLayout = itemLayout.findViewById(R.id.messgeLayout);
        holder.contactFrame = itemLayout.findViewById(R.id.contactFrame);
        holder.messageText = itemLayout.findViewById(R.id.messageText);
        holder.messagePanel = itemLayout.findViewById(R.id.messagePanel);
        holder.ownerText = itemLayout.findViewById(R.id.ownerText);
        holder.imgStatus = itemLayout.findViewById(R.id.imgStatus);
        holder.ownerThumb = itemLayout.findViewById(R.id.ownerThumb);
        holder.agreeCountText = itemLayout.findViewById(R.id.agreeCountText);
        holder.disagreeCountText = itemLayout.findViewById(R.id.disagreeCountText);
        holder.agreeButton = itemLayout.findViewById(R.id.agreeButton);
        holder.disagreeButton = itemLayout.findViewById(R.id.disagreeButton);
        holder.textTime = itemLayout.findViewById(R.id.textTime);
        holder.textComment = itemLayout.findViewById(R.id.textComment);

        // Only the contact part of the shared row layout is shown, and the selection checkbox
        // frame is hidden.
        holder.messgeLayout.setVisibility(View.GONE);
        holder.contactFrame.setVisibility(View.VISIBLE);

        View checkBoxFrame = itemLayout.findViewById(R.id.checkboxFrame);
        checkBoxFrame.setVisibility(View.GONE);

        holder.itemBean = itemBean;

        // A row without feedback hides the status icon with INVISIBLE, so it keeps its space, and
        // leaves the time empty.
        if (holder.itemBean.getFeedbackMessage() == null) {
            holder.imgStatus.setVisibility(View.INVISIBLE);
            holder.textComment.setVisibility(View.GONE);
            holder.textTime.setText("");
        } else {
            // Values 1 to 4 pick agree, disagree, heart and a transparent image for cancel. Any
            // other value leaves the layout's default image but still shows the icon.
            if (holder.itemBean.getFeedbackMessage().getFeedbackValue() == 1)
                holder.imgStatus.setImageResource(R.drawable.ic_agree);
            else if (holder.itemBean.getFeedbackMessage().getFeedbackValue() == 2)
                holder.imgStatus.setImageResource(R.drawable.ic_disagree);
            else if (holder.itemBean.getFeedbackMessage().getFeedbackValue() == 3)
                holder.imgStatus.setImageResource(R.drawable.ic_heart);
            else if (holder.itemBean.getFeedbackMessage().getFeedbackValue() == 4)
                holder.imgStatus.setImageResource(android.R.color.transparent);
            holder.imgStatus.setVisibility(View.VISIBLE);

            holder.textTime.setText(MessageDateTimeConverter.getDateTimeString(holder.itemBean.getFeedbackMessage().getServerTime()));

            // The comment line appears only for a non-empty comment.
            if (holder.itemBean.getFeedbackMessage().getFeedbackComment().length() > 0) {
                holder.textComment.setText(holder.itemBean.getFeedbackMessage().getFeedbackComment());
                holder.textComment.setVisibility(View.VISIBLE);
            } else
                holder.textComment.setVisibility(View.GONE);
        }
        holder.textDisplayName.setText(holder.itemBean.getContact().getNameForDisplay());
        setThumbView(holder);

        return itemLayout;
    }

    /**
     * Chooses the member thumbnail. The current account uses its own thumb file when a thumb key
     * is stored and the file exists. Other contacts need a non-empty photo key and an existing
     * file. In every other case, or when the cache cannot load the file, the photo from
     * ImageCache.getPhoto built from account and display name is used.
     */
    private void setThumbView(MessageDetailHolder holder) {
        if (holder.itemBean.getContact().getAccountName().equals(account)) {
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() ||
                    !checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(holder.itemBean.getContact().getAccountName(),
                        holder.itemBean.getContact().getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if (bitmap != null)
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                else
                    holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(holder.itemBean.getContact().getAccountName(),
                            holder.itemBean.getContact().getNameForDisplay()));
            }
            return;
        } else if (holder.itemBean.getContact().getPhotoKey() == null || holder.itemBean.getContact().getPhotoKey().isEmpty() ||
                !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.itemBean.getContact().getAccountName(),
                        "s", account))) {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(holder.itemBean.getContact().getAccountName(),
                    holder.itemBean.getContact().getNameForDisplay());
            holder.imgMemberThumb.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.itemBean.getContact().getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap != null)
                holder.imgMemberThumb.setImageBitmap(bitmap);
            else {
                bitmap = ImageCache.getInstance().getPhoto(holder.itemBean.getContact().getAccountName(),
                        holder.itemBean.getContact().getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Plain file-existence check for the current account's own thumb path; other contacts use
     * PictureUtil.checkPhotoExists.
     */
    private boolean checkPhotoExists(String thumbPath) {
        File file = new File(thumbPath);

        return file.exists();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Only the feedback topic is handled; all other topics are ignored here.
        switch (MqttMessageUtil.handleTopic(topic)) {
            case FeedbackMessage:
                try {
                    long globalId;
                    if (isGroup)
                        globalId = groupChatMessage.getGlobalId();
                    else
                        globalId = chatMessage.getGlobalId();

                    // The payload bytes are turned into a String with the platform default charset
                    // before FeedbackMessage parses them.
                    String encryptedMessage = new String(message.getPayload());
                    FeedbackMessage feedbackMessage = new FeedbackMessage(encryptedMessage);
                    // A reload starts only for valid feedback about the message shown here. It
                    // runs on a new thread because loadData queries the database.
                    if (feedbackMessage.getIsValid() && feedbackMessage.getFeedbackGlobalId() == globalId) {
                        new Thread(this::loadData).start();
                    }
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }

    /**
     * Connection loss needs no handling on this screen; the list is rebuilt on the next onResume.
     */
    @Override
    public void connectionLost(Throwable cause) {

    }

    /**
     * Delivery results are not tracked here; sent feedback already appears through
     * addSendedFeedback.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * The remaining listener callbacks have no action on this screen and are left empty.
     */
    @Override
    public void onCheckChange(int count) {}

    @Override
    public void onContactNameClick(String accountName) {}

    @Override
    public void onDeleteCheckBox() {}

    @Override
    public void onForwardCheckBox() {}

    @Override
    public void onGoToCheckClick() {}

    @Override
    public void onMapClick(Object object) {}

    @Override
    public void onMediaDoubleClick(Object object) {}

    @Override
    public void onReplyClick(String first, String second, String third) {}

    @Override
    public void onUnsendClick(Object object) {}

    @Override
    public void onUrlPreviewClick(String url) {}
}
