package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.giphy.sdk.core.models.Media;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat screen that opens on an older part of a one-to-one conversation. It can jump to a pinned or
 * searched message by loading a window of messages around it, and sends text, GIFs, stickers,
 * edits and scheduled content to the contact.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback
        , AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private static final String TAG;
    private ShareOldMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private ChatRoom chatRoom;
    private Contact contact;
    private SendMessagePresenter sendMessagePresenter;
    private HashMap<Integer, Long> sendMessage;


    private int mFirstVisibleMessagePosition = -1;

    private boolean isLoadDataNotFromNewest;
    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();

    private int visibleItemCount;
    private long scrollToMsgId = -1;
    private int scrollType = 1;

    private boolean hasUnsended = false;
    private long lastLoadMsgTime = 0;

    private UiHandler uiHandler;
    private Handler mHandler;

    @Override
    public void scrollToPinMessage(long globalId) {
        ChatMessage clickMessage = dbManager.getMessageByGlobalId(globalId, true);
        if (clickMessage == null) {
            // message was deleted
            adapter.highLightTargetMessage(false, 0L);
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }
        // This is a fast path for when the target's server time lies between the first and last
        // loaded items, so it is already in the adapter. It assumes the adapter is not empty.
        if (clickMessage.getServerTime() >= ((ChatMessage) adapter.getItem(0)).getServerTime()
                && clickMessage.getServerTime() <= ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
            // The match is by server time, not id, so the first loaded message with an equal
            // server time is selected.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (clickMessage.getServerTime() == ((ChatMessage) adapter.getItem(i)).getServerTime()) {
                    adapter.highLightTargetMessage(true, globalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(i);
                    break;
                }
            }
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        } else {
            // Otherwise the list is rebuilt around the target: up to 20 older messages, then the
            // target, then up to 20 newer.
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, globalId);
            targetMessageList = dbManager.getOlderMessagesByServerTime
                    (chatRoom.getId(), clickMessage.getServerTime(), clickMessage.getTrTime(), 20);
            // If fewer than 20 older messages come back, the window already reaches the start of
            // the conversation.
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(clickMessage);
            int newCount = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), clickMessage.getServerTime(),
                    clickMessage.getTrTime(), 20, targetMessageList);
            // If fewer than 20 newer messages come back, the window reaches the newest message.
            // Only then are failed messages appended, so they appear after the newest ones.
            isAddNewestMessage = (newCount < 20);
            if (isAddNewestMessage == true) {
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            }

            lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            // The selection is posted rather than set directly, so it runs after the adapter has
            // the new list. size - 1 - newCount is the target's index. For example, 20 older, the
            // target and 5 newer give size 26, and 26 - 1 - 5 = 20.
            mHandler.postDelayed(() -> messageList.setSelection(targetMessageList.size() - 1 - newCount), 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }

    }

    @Override
    public void deleteTask(String taskId) {
        showProgressDialog();
        // The schedule deletion runs on a new thread, after the progress dialog is already
        // showing.
        new Thread(() -> sendMessagePresenter.deleteScheduleMessage(taskId)).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    public void scrollToSearchMessage(long clientMessageID) {
        ChatMessage clickMessage = dbManager.getMessageById(clientMessageID);
        // Messages of type 400 or 401 are treated the same as a missing message. The jump is
        // refused with a dialog.
        if (clickMessage == null || clickMessage.getMsgType() == 400
                || clickMessage.getMsgType() == 401) {
            String msg = "";
            // scrollType picks the wording. Any value other than 1, 2 or 3 leaves the message text
            // empty.
            switch (scrollType) {
                case 1:
                    msg = getString(R.string.pin_message_disappeared);
                    break;
                case 2:
                    msg = getString(R.string.search_message_disappeared);
                    break;
                case 3:
                    msg = getString(R.string.remind_message_disappeared);
                    break;
            }
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            uiHandler.sendEmptyMessage(4);
            return;
        }
        isLoadDataNotFromNewest = true;
        adapter.highLightTargetMessage(true, clickMessage.getGlobalId());
        targetMessageList = dbManager.getOlderMessagesByServerTime
                (chatRoom.getId(), clickMessage.getServerTime(), clickMessage.getTrTime(), 20);
        isAddOldestMessage = targetMessageList.size() < 20;
        targetMessageList.add(clickMessage);

        int newCount = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), clickMessage.getServerTime(),
                clickMessage.getTrTime(), 20, targetMessageList);
        isAddNewestMessage = (newCount < 20);
        if (isAddNewestMessage == true) {
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        lastLoadMsgTime = System.currentTimeMillis();
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
        mHandler.postDelayed(() -> {
            // The list may not yet hold that many rows when the delayed call runs. Selecting is
            // skipped rather than pointing past the end.
            if (messageList.getCount() > (targetMessageList.size() - 1 - newCount)) {
                messageList.setSelection(targetMessageList.size() - 1 - newCount);
            }
        }, 100);
        // This clears the pending jump target so it is not applied a second time.
        scrollToMsgId = -1;
    }

    @Override
    public void onCheckChange(int selected) {
        String text = getString(R.string.btn_done) + " (" + selected + ")";
        moreButton.setText(text);
        // Done is enabled only when at least one item is checked. The label shows the count, for
        // example "Done (3)".
        moreButton.setEnabled(selected > 0);
        moreButton.setBackgroundResource(selected > 0 ?
                R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    private boolean getSendRead() {
        // Any one of these conditions is enough to return true.
        return PreferenceUtil.getInstance().getNoRead(account) == 1
                || contact.noRead()
                || contact.isBotAccount()
                || !contact.isFriend();
    }

    @Override
    protected void selectLastItem() {
        // The delayed auto-select runs only when the view is already at the last message, so a
        // user reading older messages is not pulled down.
        if (isAtLastMessage()) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    @Override
    protected void updateInputText() {
        if (chatRoom != null) {
            // An existing draft JSON is kept and only its "type" and "text" are overwritten, so
            // any other properties survive. An empty draft starts a new object. With no chat room,
            // nothing is saved.
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject object = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), currentMode);
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), object.toString(), currentMode);
            }
        }
    }

    @Override
    protected void sendMessage(float timeToRead) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        // Text longer than 5000 characters is refused with a toast, and nothing is sent.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
            return;
        }
        sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(), null, "", timeToRead, null);
        hasUnsended = false;
    }

    @Override
    void sendGifMessage(Media gifImage) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_gif_msg, null, this);
        // The preference holds a comma-terminated list of GIF ids, most recent first. Resending
        // "a" when the list is "b,a," moves it to the front: "a,b,".
        String gifIdList = PreferenceUtil.getInstance().getGifIdList();
        if (gifIdList.isEmpty()) {
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + ",");
        } else if (gifIdList.contains(gifImage.getId())) {
            gifIdList = gifIdList.replaceAll(gifImage.getId() + ",", "");
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + "," + gifIdList);
        } else {
            PreferenceUtil.getInstance().setGifIdList(gifImage.getId() + "," + gifIdList);
        }
        sendMessagePresenter.sendGifMessage(contact, gifImage);
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float timeToRead) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(),
                (ChatMessage) quoteEditMessage, "", timeToRead, null);
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    @Override
    void sendEditMessage(float timeToRead) {
        // Edits apply only when the selected message is a ChatMessage. Otherwise the call does
        // nothing.
        if (quoteEditMessage instanceof ChatMessage) {
            ChatMessage selectedMessage = (ChatMessage) quoteEditMessage;
            String modifyMessage = getEditJson((ChatMessage) quoteEditMessage, editMessage.getText().toString());
            // The database row is rewritten and flagged as edited before the edit is sent. The
            // in-memory message is given the same JSON.
            dbManager.updateMessageById(selectedMessage.getId(), modifyMessage);
            dbManager.updateMessageEditById(true, selectedMessage.getId());
            selectedMessage.setMsg(modifyMessage);
            sendMessagePresenter.sendMessage(contact, editMessage.getText().toString(),
                    selectedMessage, "", 71);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }

    }

    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", stickerBean.getProductId() + "");
        bundle.putString("sticker_id", stickerBean.getStickerId());
        bundle.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_1v1_send_sticker_msg, bundle, this);
        // Clearing the quote first means a sticker is always sent without a quote.
        quoteEditMessage = null;
        sendMessagePresenter.sendStickerMessage(contact, stickerBean, (ChatMessage) quoteEditMessage);
        hasUnsended = false;
    }

    private void sendScheduleImage(Intent data, long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);
        // Image decoding and sending run off the UI thread. The progress dialog and menu reset
        // happen before the thread starts.
        new Thread(() -> {
            String imagePath = data.getStringExtra("imagePath");
            String imageMessage = data.getStringExtra("imageMessage");
            // A single "imagePath" is sent with its caption. Otherwise "data" holds several paths
            // separated by "|", and each path is sent as its own scheduled message with no
            // caption.
            if (imagePath != null && !imagePath.isEmpty()) {
                Log.d(TAG, "imagePath: " + imagePath);
                Point outPoint = new Point(0, 0);
                File[] files = PictureUtil.handleImage(imagePath, outPoint, account);
                int imgWidth = outPoint.x;
                int imgHeight = outPoint.y;
                sendMessagePresenter.sendScheduleImage(contact, files, imgWidth, imgHeight, imageMessage, scheduleTime);
                hasUnsended = false;
            } else {
                // The pipe is escaped because split takes a regular expression.
                String[] data1 = data.getStringExtra("data").split("\\|");
                for (int i = 0; i < data1.length; i++) {
                    String image1Path = data1[i];
                    Log.d(TAG, "choose image:" + image1Path);
                    if (image1Path == null) {
                        // The toast is posted through mHandler because this code runs on the
                        // worker thread.
                        mHandler.post(() -> Toast.makeText(ShareOldMessageActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show());
                        continue;
                    }
                    Point outPoint = new Point(0, 0);
                    File[] files = PictureUtil.handleImage(image1Path, outPoint, account);
                    int imgWidth = outPoint.x;
                    int imgHeight = outPoint.y;
                    // An image that handleImage cannot process is skipped, and the remaining
                    // images are still sent.
                    if (files == null) {
                        continue;
                    }
                    sendMessagePresenter.sendScheduleImage(contact, files, imgWidth, imgHeight, "", scheduleTime);
                    hasUnsended = false;
                }
            }
        }).start();
        hasUnsended = false;
    }

    @Override
    protected void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        showProgressDialog();
        sendMessagePresenter.sendScheduleMessage(contact, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    private void showFreeCallDialog() {
        FunctionViewUtil.getInstance().showCallFunctionDialog(this, view -> goFreeCallActivity(contact, false),
                view -> goFreeCallActivity(contact, true));
    }

    private void showFreeCallConfirmDialog(boolean isVideoCall) {
        String dialogTitle = getString(R.string.voice_call_title);
        String dialogMessage = getString(R.string.voice_call_content, contact.getNameForDisplay());
        // confirm dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShareOldMessageActivity.this);
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join voice call.");
            goFreeCallActivity(contact, isVideoCall);
        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        dialogBuilder.show();
    }

    @Override
    protected void switchBurn(boolean fromClick) {
        if (contact == null) {
            return;
        }
        if (fromClick) {
            // When triggered by a click, the mode switches only if burn messages are already on
            // for this contact.
            if (contact.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        } else {
            // A read-to-delete setting of 0 sends the user to the settings page instead of
            // switching modes.
            if (contact.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
    }

    @Override
    protected void functionClick(FunctionType type) {
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
                Intent shareContactIntent = new Intent(this, ShareContactActivity.class);
                shareContactIntent.putExtra("PARAM_ROOM_DATA_STR", contact.getAccountName());
                goActivityForResult(shareContactIntent, 26);
                break;
            case VideoCall:
                // If camera or audio permission is missing, the code only asks for it. The call is
                // not started and the menu is not reset on this pass.
                if (!PermissionUtil.checkPermission(ShareOldMessageActivity.this,
                        new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(ShareOldMessageActivity.this,
                            new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                            0);
                } else {
                    // Video calls go only to friends. Others get a prompt to add the contact
                    // first.
                    if (contact.isFriend()) {
                        goFreeCallActivity(contact, true);
                    } else {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                    }
                    showMenu(MenuState.Normal);
                }

                break;
            case Safebox:
                goSafebox();
                break;
            default:
                break;
        }
    }

    void sendContactInfo(String contactUID) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendMessagePresenter.sendContactInfoMessage(contact, contactUID);
        hasUnsended = false;
    }

    private String getEditJson(ChatMessage message, String text) {
        // The edit is built from the original raw message, not from its displayed text.
        return MqttMessageUtil.createEditMessage(message.getOriMsg(), text);
    }

}
