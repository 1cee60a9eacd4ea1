package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    // Group info
    public GroupInfo groupInfo;
    // DB
    private SecureCommDBManager dbManager;
    private TelephonyManager telephonyManager;
    // Message list

    private GroupChatMessageAdapter adapter;
    private TextView textLastMsg;

    // First display messages
    private int mDisplayCount = 20;
    private boolean mIsScrollToTopMessage = false;

    // Pending link intents keyed by the time they were queued
    private HashMap<Long, Intent> intentMap = new HashMap<>();

    /**
     * Reused for text-message previews; announce parsing creates its own parsers.
     */
    private JsonParser jsonParser = new JsonParser();

    public void updateDisplayCount(int messageCount, boolean updateForce, boolean mIsUpdateMessageInScrollTop) {
        // A forced update grows the window by one page of 20. Otherwise the window is the message
        // count, but never below 20: 7 messages give 20, and 45 give 45.
        if (updateForce) {
            mDisplayCount += 20;
        }
        else {
            if (messageCount < 20) {
                mDisplayCount = 20;
            }
            else {
                mDisplayCount = messageCount;
            }
        }

        // Clears the scroll-to-top flag once a load triggered from the top has been applied.
        if (mIsUpdateMessageInScrollTop) {
            mIsScrollToTopMessage = false;
        }
    }

    // Group member
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;

    public void setSpeakerLastMessage(GroupChatMessage speakerLastMessage) {
        // Ignored while no speaker is set, and the message is not stored in that case.
        if (speakerAccount.isEmpty()) {
            return;
        }

        this.speakerLastMessage = speakerLastMessage;
        if (textLastMsg != null) {
            String lastMsg = getLastMsgContent(this.speakerLastMessage);
            textLastMsg.setText(lastMsg);
            // The preview line is hidden whenever the summary is empty, including for null or
            // unparseable messages.
            textLastMsg.setVisibility(lastMsg.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the one-line preview for a message. It returns "" for null, and after any exception
     * it returns what was resolved before the failure.
     */
    private String getLastMsgContent(GroupChatMessage lastMessage) {
        if (lastMessage == null) {
            return "";
        }

        String lastMsg = "";
        try {
            // Type 100 rows with a status other than 100 are summarised from their status. A type
            // 100 row whose status is 100 falls through to the final text branch and is parsed as
            // JSON.
            if (lastMessage.getMsgType() == 100 && lastMessage.getStatus() != 100) {
                int status = lastMessage.getStatus();
                if (status == 301) {
                    return lastMessage.getMsg();
                }

                // Status 500 rows carry the disappearing time as plain decimal text, as written by
                // saveChangeReadToDeleteAnnounce. A value of 0 means the feature was turned off.
                // Text that is not a number throws, and the outer catch turns that into an empty
                // summary.
                if (status == 500) {
                    long disappearingTime = Long.parseLong(lastMessage.getMsg());
                    if (disappearingTime == 0) {
                        return getString(R.string.msg_you_disabled_disappearing_messages);
                    }
                    return getString(R.string.msg_you_changed_your_disappearing_messages_to,
                            getTimeName(disappearingTime));
                }

                Gson gson = new Gson();
                GroupAnncounceContent announceContent = DataManager.fromJson(gson, lastMessage.getMsg(), GroupAnncounceContent.class);

                if (announceContent == null) {
                    return lastMsg;
                }

                switch (lastMessage.getStatus()) {
                    case 17:
                        lastMsg = getString(R.string.group_announce_12_2, announceContent.getActor());
                        break;

                    case 13:
                        try {
                            // The announce message may hold a JSON object with a "title". If it
                            // does not parse, the raw message is shown in its place.
                            JsonObject msgObject = new JsonParser().parse(announceContent.getMessage()).getAsJsonObject();
                            lastMsg = getString(R.string.group_announce_13, announceContent.getActor(),
                                    msgObject.get("title").getAsString());
                        }
                        catch (Exception e) {
                            lastMsg = getString(R.string.group_announce_13, announceContent.getActor(),
                                    announceContent.getMessage());
                        }

                        break;

                    case 23:
                        // Unlike the other cases, this reads "content" from the raw row message
                        // rather than from the parsed announce content.
                        lastMsg = getString(R.string.group_announce_12_2,
                                new JsonParser().parse(lastMessage.getMsg())
                                        .getAsJsonObject().get("content").getAsString());
                        break;

                    case 18:
                        lastMsg = getString(R.string.group_announce_18, announceContent.getActor());
                        break;

                    case 11: {
                        String memberJoin = announceContent.getMessage();
                        // Member lists arrive comma-separated, and a space is added after each
                        // comma: "a,b,c" becomes "a, b, c".
                        memberJoin = memberJoin.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_11, announceContent.getActor(), memberJoin);
                        break;
                    }

                    case 12: {
                        // When actor and subject are the same account, the member left on their
                        // own, so the single-name string is used instead of the actor/members
                        // form.
                        if (announceContent.getActor().equals(announceContent.getMessage())) {
                            lastMsg = getString(R.string.group_announce_12_2, announceContent.getActor());
                            break;
                        }

                        String memberLeave = announceContent.getMessage();
                        memberLeave = memberLeave.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_12_1, announceContent.getActor(), memberLeave);
                        break;
                    }

                    case 26: {
                        String memberPromote = announceContent.getMessage();
                        memberPromote = memberPromote.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_26, announceContent.getActor(), memberPromote);
                        break;
                    }

                    case 27: {
                        String memberDemote = announceContent.getMessage();
                        memberDemote = memberDemote.replace(",", ", ");
                        lastMsg = getString(R.string.group_announce_27, announceContent.getActor(), memberDemote);
                        break;
                    }

                    case 70: {
                        lastMsg = getString(R.string.group_announce_70, announceContent.getMessage());
                        break;
                    }

                    case 28: {
                        // State 0 selects the first wording; every other state value selects the
                        // second.
                        if (announceContent.getState() == 0) {
                            lastMsg = getString(R.string.group_announce_28_0, announceContent.getUserName());
                        } else {
                            lastMsg = getString(R.string.group_announce_28_1, announceContent.getUserName());
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            else if (lastMessage.getMsgType() == 2 || lastMessage.getMsgType() == 102) {
                // Sent and received variants are chosen by comparing the owner with the signed-in
                // account. Received variants get an empty string as their format argument.
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_image);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_image_group, "");
                }
            }
            else if (lastMessage.getMsgType() == 6) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_video_group);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_video_group, "");
                }
            }

            else if (lastMessage.getMsgType() == 7) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.you_send_gif);
                }
                else {
                    lastMsg = getString(R.string.receive_gif, "");
                }
            }

            else if (lastMessage.getMsgType() == 3) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_voice);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_voice_group, "");
                }
            }

            else if (lastMessage.getMsgType() == 8
                    || lastMessage.getMsgType() == 105) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_file);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_file, "");
                }
            }

            else if (lastMessage.getMsgType() == 33) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_sticker);
                }
                else {
                    lastMsg = getString(R.string.msg_receive_sticker, "");
                }
            }

            else if (lastMessage.getMsgType() == 34) {
                if (lastMessage.getOwner().equals(account)) {
                    lastMsg = getString(R.string.msg_send_contact);
                } else {
                    lastMsg = getString(R.string.msg_receive_contact, "");
                }
            }

            else if (lastMessage.getMsgType() == 104) {
                lastMsg = getString(R.string.msg_loading);
            }

            else if (lastMessage.getMsgType() == 103) {
                lastMsg = getString(R.string.announce_attach_not_support);
            }

            else if (lastMessage.getMsgType() == 400) {
                lastMsg = getString(R.string.removed_message);
            }

            else if (lastMessage.getMsgType() == 401) {
                lastMsg = getString(R.string.expired_message);
            }

            else if (lastMessage.getMsgType() == 402) {
                lastMsg = getString(R.string.decode_fail_message);
            }

            else if (lastMessage.getMsgType() == 130) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                int conferenceCall = msgContentBean.getConferenceCall();
                // Only values 1 and 2 produce text. Any other value leaves the summary empty.
                if (conferenceCall == 1) { // Join conference call
                    lastMsg = getString(R.string.join_conference_call, "");
                } else if (conferenceCall == 2) { // Leave conference call
                    lastMsg = getString(R.string.leave_conference_call, "");
                }
            }

            else if (lastMessage.getMsgType() == 700) {
                lastMsg = getString(R.string.msg_receive_new_post, "");
            }

            else if (lastMessage.getMsgType() == 701) {
                lastMsg = getString(R.string.msg_receive_share_post, "");
            }

            else if (lastMessage.getMsgType() == 906) {
                lastMsg = getString(R.string.item_kanban_card_forward, "");
            }

            else if (lastMessage.getMsgType() == 702) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                // Four wordings depend on two facts: whether this account wrote the comment, and
                // whether it created the note. A creator other than this account is resolved to a
                // display name through getOrCreateContact.
                if (lastMessage.getOwner().equals(account)) {
                    if (msgContentBean.getNoteCreatorName().equals(account)) {
                        lastMsg = getString(R.string.msg_new_comment_5);
                    } else {
                        Contact creatorContact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0);
                        lastMsg = getString(R.string.msg_new_comment_4, creatorContact.getNameForDisplay());
                    }
                } else {
                    if (msgContentBean.getNoteCreatorName().equals(account)) {
                        lastMsg = getString(R.string.msg_new_comment_3, lastMessage.getOwnerName(),
                                PreferenceUtil.getInstance().getNickName(account));
                    } else {
                        Contact creatorContact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0);
                        lastMsg = getString(R.string.msg_new_comment_3, lastMessage.getOwnerName(),
                                creatorContact.getNameForDisplay());
                    }
                }
            }

            else if (lastMessage.getMsgType() == 900) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_2, msgContentBean.getCardTitle(), msgContentBean.getBoardTitle());
            }

            else if (lastMessage.getMsgType() == 901) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_12, msgContentBean.getCardTitle(),
                        msgContentBean.getBoardTitle(), msgContentBean.getNewBoardTitle());
            }

            else if (lastMessage.getMsgType() == 902) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_log_19, msgContentBean.getCardTitle());
            }

            else if (lastMessage.getMsgType() == 903) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_card_expire_soon, msgContentBean.getCardTitle());
            }

            else if (lastMessage.getMsgType() == 904) {
                MsgContentBean msgContentBean = new MsgContentBean(lastMessage.getMsg(), lastMessage.getMsgType());
                lastMsg = getString(R.string.kanban_card_expired, msgContentBean.getCardTitle());
            }

            else { // Text message
                // Plain messages are JSON with a "msg" field. Without that field the summary stays
                // empty. With parse_mode "HTML", the tags are stripped to plain text, using the
                // flagged fromHtml overload where API level N or later provides it.
                JsonObject msgObject = jsonParser.parse(lastMessage.getMsg()).getAsJsonObject();

                if (msgObject.has("msg")) {
                    lastMsg = msgObject.get("msg").getAsString();
                    if (msgObject.has("parse_mode") && msgObject.get("parse_mode").getAsString().equals("HTML")) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            lastMsg = Html.fromHtml(lastMsg, Html.FROM_HTML_MODE_COMPACT).toString();
                        } else {
                            lastMsg = Html.fromHtml(lastMsg).toString();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Keep whatever text was resolved before the failure
        }

        return lastMsg;
    }

    // Format date
    private SimpleDateFormat dateFormat;

    // Call Out
    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        // Checks run in order: call permission, an RTC call in progress with its screen open, a
        // group call, and the phone's own call state. The first one that fails shows a dialog and
        // stops the call.
        if (GlobalData.isEnableCall() == false) {
            showAlertDialog(null, GroupChatRoomActivity.this.getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle) && (RtcCallActivity.getInstance() != null)) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if (!GroupCallActivity.isGroupCallStateIdle()) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        boolean canCall = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (!canCall) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle) && (RtcCallActivity.getInstance() != null)) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(GroupChatRoomActivity.this)
                    .setTitle("")
                    .setMessage(GroupChatRoomActivity.this.getString(R.string.callout_busy))
                    .setPositiveButton(GroupChatRoomActivity.this.getString(R.string.btn_ok), null)
                    .show();

            return;
        }

        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
        String callType = isVideo ? "video" : "audio";
        // Set before leaving for the call screen. The result comes back with request code 500.
        useOutsideApp = true;

        startActivityForResult(IntentUtil.getRtcCallOutIntent(GroupChatRoomActivity.this, contact, callType, "GroupChatRoomActivity"), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showDeleteSelectionDialog(final ArrayList<GroupChatMessage> selectedMessage) {
        String title = getString(R.string.delete_selection_title);

        boolean enableDeleteForEveryone = enableDeleteForEveryone(selectedMessage);
        // Items are [delete for me, delete for everyone, cancel] when every selected message
        // allows deleting for everyone, and [delete for me, cancel] otherwise. The last index is
        // always cancel.
        int itemCount = enableDeleteForEveryone ? 3 : 2;
        final CharSequence[] buttons = new CharSequence[itemCount];

        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                // A single selection gets the singular wording; two or more get the plural wording
                // with the count filled in.
                if (selectedMessage.size() <= 1) {
                    buttons[i] = getString(R.string.text_delete_for_me_1);
                } else {
                    buttons[i] = getString(R.string.text_delete_for_me_2, selectedMessage.size());
                }
            } else if (i == (buttons.length - 1)) {
                buttons[i] = getString(R.string.btn_cancel);
                break;
            } else {
                if (selectedMessage.size() <= 1) {
                    buttons[i] = getString(R.string.text_delete_for_everyone_1);
                } else {
                    buttons[i] = getString(R.string.text_delete_for_everyone_2, selectedMessage.size());
                }
            }
        }

        new AlertDialog.Builder(GroupChatRoomActivity.this)
                .setTitle(title)
                .setCancelable(false)
                .setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                doDeleteMessage(selectedMessage, false);
                                break;

                            case 1:
                                // With only two items, index 1 is cancel, so delete-for-everyone
                                // runs only when the three-item list is shown. Choosing cancel
                                // just closes the dialog, and since the dialog is not cancelable,
                                // the user has to pick an item.
                                if (buttons.length > 2) {
                                    doDeleteMessage(selectedMessage, true);
                                }

                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    private boolean enableDeleteForEveryone(ArrayList<GroupChatMessage> messageList) {
        return Tools.enableDeleteForEveryoneByGroup(messageList, account);
    }

    @Override
    public void startActivity(Intent intent) {
        // Check link queue
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null) {
                if (intent.getType().equals("video/mp4") || intent.getType().equals("video/*")) {
                    super.startActivity(intent);
                    return;
                }
            }

            if (intent.getData().toString().equals("www.messenger.example/detect.html")) {
                return;
            }

            linkQueue(intent, 1);
            return;
        }

        super.startActivity(intent);
    }

    // Check time and start intent
    private synchronized boolean linkQueue(Intent intent, int action) {
        boolean isExistQueue = false;

        // Check time
        if (action == 0) {
            if (intentMap.size() == 0) {
                return isExistQueue;
            }

            Intent existIntent = null;
            for (Map.Entry<Long, Intent> item : intentMap.entrySet()) {
                long linkTime = item.getKey();
                Intent saveIntent = item.getValue();
                // A queued intent is replayed only if it is less than 500 ms old. For example,
                // queued at t=1000, a check at t=1400 passes (1500 > 1400), but a check at t=1600
                // finds it stale.
                if (linkTime + 500 > System.currentTimeMillis()) {
                    existIntent = saveIntent;
                    break;
                }
            }

            // The map is emptied whether or not anything was replayed, so each queued intent gets
            // at most one replay attempt.
            intentMap.clear();
            if (existIntent != null) {
                isExistQueue = true;
                customStartActivity(existIntent);
            }

            return isExistQueue;
        }

        // Save intent
        if (action == 1) {
            // Saving first clears the map, so at most one intent is ever queued and a newer link
            // always replaces an older one.
            if (intentMap.size() > 0) {
                intentMap.clear();
            }

            intentMap.put(System.currentTimeMillis(), intent);
        }
        else if (action == 2) { // Clear intent
            intentMap.clear();
        }

        return isExistQueue;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long timeValue) {
        super.onSetReadToDeleteSelectButton(timeValue);

        Log.d(TAG, "on set value" + timeValue);
        // Update on database and update on screen
        if (groupInfo != null) {
            saveChangeReadToDeleteAnnounce(timeValue);

            // Refresh data
            if (fAtLastMessage) {
                refresh();
            }
            else {
                refreshNoScroll();
            }
        }
    }

    private void saveChangeReadToDeleteAnnounce(long value) {
        String msgContent;
        msgContent = String.valueOf(value);

        // Stores a local announce row of type 100 and status 500 whose body is the new value as
        // text, so getLastMsgContent can later summarise it. The time argument after it is now
        // plus 600000 ms, which is 10 minutes.
        dbManager.saveGroupMessage(groupInfo.getId(), 100,
                0, "", "",
                msgContent,
                0, 0, "",
                SyncTimeUtil.getTime(), false, 0,
                SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L, 1, 500,
                SyncTimeUtil.getTime(), 0, "", 0, 0);
    }

    private void checkUpdateNoLinkMessages() {
        if (adapter == null) {
            return;
        }
        HashMap<Long, String> noPreviewMessage = adapter.getNoLinkMsgMap();
        // The database is touched only when the adapter has collected entries. They are cleared
        // after the batch update.
        if (noPreviewMessage.size() > 0) {
            SecureCommDBManager.getInstance(account).updateGroupMessagesById(noPreviewMessage);
            noPreviewMessage.clear();
        }
    }

    private void checkUpdateKeywordMessages() {
        if (adapter == null) {
            return;
        }

        ArrayList<Long> checkedKeywordList = adapter.getCheckedKeywordList();
        // Same pattern as checkUpdateNoLinkMessages: write only when non-empty, then clear the
        // list.
        if (checkedKeywordList.size() > 0) {
            SecureCommDBManager.getInstance(account).updateGroupNeedCheckedKeywords(checkedKeywordList);
            checkedKeywordList.clear();
        }
    }

    private void showChangeReadToDeleteToast(long timeValue) {
        if (timeValue == 0) {
            Toast.makeText(this, getString(R.string.msg_you_disabled_disappearing_messages),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(timeValue)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toastMessage(int resourceId) {
        // Callbacks are ignored unless this activity is the current foreground activity. UI work
        // is then posted to the main thread, because toasts and views must be touched there.
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        GroupChatRoomActivity.this.runOnUiThread(
                () -> Toast.makeText(GroupChatRoomActivity.this, getString(resourceId), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void saveMessageDone() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        GroupChatRoomActivity.this.runOnUiThread(() -> {
            GroupChatRoomActivity.this.refreshToBottom();
            editMessage.setText("");
        });
    }

    @Override
    public void sendPinMessageSuccess() {
        // The mission log is recorded before the foreground check, so it is written even when this
        // room is not showing.
        Tools.setMarketingMissionLog(31, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        pinMessageAdapter.updatePinMessageList();
    }

    private long lastSendTime = -1;
    @Override
    public void deliveryComplete() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        // Resets the send time marker after delivery, before refreshing without moving the scroll
        // position.
        lastSendTime = -1;
        GroupChatRoomActivity.this.runOnUiThread(() -> {
            checkMute();
            GroupChatRoomActivity.this.refreshNoScroll();
        });
    }

    private boolean checkMute() {
        SecureCommApplication.getContext();
        // Muted if push is off for the account, the group is muted, or the relation is anything
        // other than 1. Each reason is logged separately. groupInfo must be non-null here.
        boolean isMute = !PreferenceUtil.getInstance().getEnablePush(account)
                || Tools.isMute(groupInfo)
                || groupInfo.getRelation() != 1;

        if (isMute) {
            Log.d(TAG, "Mute global setting: " + !(PreferenceUtil.getInstance().getEnablePush(account)));
            Log.d(TAG, "Mute group setting: " + Tools.isMute(groupInfo));
            Log.d(TAG, "Mute when group inviting: " + (groupInfo.getRelation() != 1));
        }

        return isMute;
    }

    @Override
    public void sendScheduleMessageSuccess(long scheduledTime) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this)) return;

        runOnUiThread(() -> {
            editMessage.setText("");
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
            // The scheduled time is in epoch milliseconds and is formatted with dateFormat, which
            // has to be set up before this callback arrives.
            Date date = new Date(scheduledTime);
            String groupName = groupInfo.getGroupName();
            showAlertDialog(getString(R.string.title_schedule),
                    getString(R.string.text_schedule_success_group, dateFormat.format(date), groupName),
                    R.string.btn_ok);
        });
    }

    @Override
    public void sendScheduleMessageFail(int statusCode, int responseCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        hideProgressDialog();
        // Status 0 shows a service error with the response code. Under status 1, codes 22 and 23
        // mean an invalid schedule time and get a dialog, while other codes get the service error
        // toast. Any other status only hides the progress dialog.
        if (statusCode == 0) {
            showToast(getString(R.string.info_service_error) + " (" + responseCode + ")");
        } else if (statusCode == 1) {
            if (responseCode == 22 || responseCode == 23) {
                showAlertDialog(getString(R.string.title_schedule),
                        getString(R.string.text_schedule_time_invalid),
                        R.string.btn_ok);
            } else {
                showToast(getString(R.string.info_service_error) + " (" + responseCode + ")");
            }
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null ||
                !SecureCommApplication.getInstance().getCurrentActivity().equals(this)) return;

        pinMessageAdapter.updatePinMessageList();
        hideProgressDialog();
    }
}
