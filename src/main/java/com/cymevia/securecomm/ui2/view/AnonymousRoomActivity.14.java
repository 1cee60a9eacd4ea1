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

/**
 * Chat room screen for an anonymous room. It builds the last-message preview, handles deletion
 * choices, call launch, deferred link opening and send callbacks.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener
        , CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    private GroupChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    /**
     * Starts at 20 and never drops below 20 through updateDisplayCount.
     */
    private int mDisplayCount = 20;
    private boolean mIsScrollToTopMessage = false;

    /**
     * Keyed by the time a link was queued. It holds at most one entry, see linkQueue.
     */
    private HashMap<Long, Intent> intentMap = new HashMap<Long, Intent>();
    private JsonParser jsonParser = new JsonParser();
    private SimpleDateFormat dateFormat;
    private TelephonyManager telephonyManager;
    private long lastSendTime = -1L;

    /**
     * Grows or resets the number of messages to display. Loading from the bottom adds 20 each time
     * (20, 40, 60). Otherwise the count follows the last visible index with a floor of 20, so
     * index 7 gives 20 and index 35 gives 35.
     */
    public void updateDisplayCount(int lastVisibleIndex, boolean getFromBottom, boolean isTabToScroll) {
        if (getFromBottom) {
            mDisplayCount += 20;
        } else {
            if (lastVisibleIndex < 20) {
                mDisplayCount = 20;
            } else {
                mDisplayCount = lastVisibleIndex;
            }
        }
        // A tap-to-scroll ends the pending scroll-to-top state.
        if (isTabToScroll) {
            mIsScrollToTopMessage = false;
        }
    }

    public GroupInfo groupInfo;

    private TextView textLastMsg;
    public String speakerAccount = "";
    private GroupChatMessage speakerLastMessage = null;

    public void setSpeakerLastMessage(GroupChatMessage speakerLastMessage) {
        // Ignored while no speaker account is set, so the stored message is left unchanged.
        if (speakerAccount.isEmpty())
            return;
        this.speakerLastMessage = speakerLastMessage;
        // The label may not exist yet. When it does, it is hidden whenever the derived text is
        // empty.
        if (this.textLastMsg != null) {
            String msg = getLastMsgContent(this.speakerLastMessage);
            this.textLastMsg.setText(msg);
            this.textLastMsg.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private String getLastMsgContent(GroupChatMessage message) {
        String msg = "";
        if (message != null) {
            try {
                // announcement messages are described by their status
                if (message.getMsgType() == 100 && message.getStatus() != 100) {
                    if (message.getStatus() == 301) {
                        return message.getMsg();
                    }

                    if (message.getStatus() == 500) {
                        long deleteTime = Long.parseLong(message.getMsg());
                        if (deleteTime == 0) {
                            return getString(R.string.msg_you_disabled_disappearing_messages);
                        } else {
                            return getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(deleteTime));
                        }
                    } else {
                        GroupAnncounceContent announceContent = DataManager.fromJson(new Gson(), message.getMsg(), GroupAnncounceContent.class);
                        if (announceContent == null) {
                            return msg;
                        }
                        String actor;
                        switch (message.getStatus()) {
                            case 11:
                                // Joined names arrive comma-separated and are spaced for display,
                                // so "a,b" becomes "a, b".
                                String joinUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_11, announceContent.getActor(), joinUsers);
                            case 12:
                                actor = announceContent.getActor();
                                String leaveUser = announceContent.getMessage();
                                // The same name in actor and message means the actor left on their
                                // own, which uses the single-name string.
                                if (actor.equals(leaveUser)) {
                                    return getString(R.string.group_announce_12_2, actor);
                                } else {
                                    leaveUser = leaveUser.replace(",", ", ");
                                    return getString(R.string.group_announce_12_1, actor, leaveUser);
                                }
                            case 13:
                                try {
                                    // If the body is not JSON or has no "title", the raw message
                                    // text is shown in its place.
                                    JsonObject obj = new JsonParser().parse(announceContent.getMessage()).getAsJsonObject();
                                    msg = getString(R.string.group_announce_13, announceContent.getActor(), obj.get("title").getAsString());
                                } catch (Exception e) {
                                    msg = getString(R.string.group_announce_13, announceContent.getActor(), announceContent.getMessage());
                                }
                                break;
                            case 17:
                                msg = getString(R.string.group_announce_12_2, announceContent.getActor());
                                break;
                            case 28:
                                if (announceContent.getState() == 0) {
                                    msg = getString(R.string.group_announce_28_0, announceContent.getUserName());
                                } else {
                                    msg = getString(R.string.group_announce_28_1, announceContent.getUserName());
                                }
                                break;
                            case 26:
                                String addedRoleUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_26, announceContent.getActor(), addedRoleUsers);
                            case 27:
                                String deletedRoleUsers = announceContent.getMessage().replace(",", ", ");
                                return getString(R.string.group_announce_27, announceContent.getActor(), deletedRoleUsers);
                            case 18:
                                msg = getString(R.string.group_announce_18, announceContent.getActor());
                                break;
                            case 23:
                                // This case reads "content" from the outer message JSON, not from
                                // the parsed announcement.
                                String content = new JsonParser().parse(message.getMsg()).getAsJsonObject().get("content").getAsString();
                                msg = getString(R.string.group_announce_12_2, content);
                                break;
                            case 70:
                                msg = getString(R.string.group_announce_70, announceContent.getMessage());
                                break;
                        }
                        // Statuses without a case return "", which hides the last-message line.
                        return msg;
                    }
                }

                if (message.getMsgType() == 2 || message.getMsgType() == 102) {
                    // Media types read as "sent" when the owner is the current account and as
                    // "received" otherwise. The sender slot is filled with "".
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_image) : getString(R.string.msg_receive_image_group, "");
                } else if (message.getMsgType() == 3) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_voice) : getString(R.string.msg_receive_voice_group, "");
                } else if (message.getMsgType() == 6) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_video_group) : getString(R.string.msg_receive_video_group, "");
                } else if (message.getMsgType() == 7) {
                    msg = message.getOwner().equals(account) ? getString(R.string.you_send_gif) : getString(R.string.receive_gif, "");
                } else if (message.getMsgType() == 8 || message.getMsgType() == 105) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_file) : getString(R.string.msg_receive_file, "");
                } else if (message.getMsgType() == 33) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_sticker) : getString(R.string.msg_receive_sticker, "");
                } else if (message.getMsgType() == 34) {
                    msg = message.getOwner().equals(account) ? getString(R.string.msg_send_contact) : getString(R.string.msg_receive_contact, "");
                } else if (message.getMsgType() == 104) {
                    msg = getString(R.string.msg_loading);
                } else if (message.getMsgType() == 103) {
                    msg = getString(R.string.announce_attach_not_support);
                } else if (message.getMsgType() == 400) {
                    msg = getString(R.string.removed_message);
                } else if (message.getMsgType() == 401) {
                    msg = getString(R.string.expired_message);
                } else if (message.getMsgType() == 402) {
                    msg = getString(R.string.decode_fail_message);
                } else if (message.getMsgType() == 130) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    int isJoin = messageBean.getConferenceCall();
                    // Only values 1 and 2 produce text; any other value leaves "".
                    if (isJoin == 1) {
                        msg = getString(R.string.join_conference_call, "");
                    } else if (isJoin == 2) {
                        msg = getString(R.string.leave_conference_call, "");
                    }
                } else if (message.getMsgType() == 700) {
                    msg = getString(R.string.msg_receive_new_post, "");
                } else if (message.getMsgType() == 701) {
                    msg = getString(R.string.msg_receive_share_post, "");
                } else if (message.getMsgType() == 906) {
                    msg = getString(R.string.item_kanban_card_forward, "");
                } else if (message.getMsgType() == 702) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    if (message.getOwner().equals(account)) {
                        msg = messageBean.getNoteCreatorName().equals(account) ? getString(R.string.msg_new_comment_5) : getString(R.string.msg_new_comment_4,
                                getOrCreateContact(messageBean.getNoteCreatorName(), 0).getNameForDisplay());
                    } else {
                        if (messageBean.getNoteCreatorName().equals(account)) {
                            msg = getString(R.string.msg_new_comment_3, message.getOwnerName(), PreferenceUtil.getInstance().getNickName(account));
                        } else {
                            Contact noteCreator = getOrCreateContact(messageBean.getNoteCreatorName(), 0);
                            msg = getString(R.string.msg_new_comment_3, message.getOwnerName(), noteCreator.getNameForDisplay());
                        }
                    }
                } else if (message.getMsgType() == 900) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_2, messageBean.getCardTitle(), messageBean.getBoardTitle());
                } else if (message.getMsgType() == 901) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_12, messageBean.getCardTitle(), messageBean.getBoardTitle(), messageBean.getNewBoardTitle());
                } else if (message.getMsgType() == 902) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_log_19, messageBean.getCardTitle());
                } else if (message.getMsgType() == 903) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_card_expire_soon, messageBean.getCardTitle());
                } else if (message.getMsgType() == 904) {
                    MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    msg = getString(R.string.kanban_card_expired, messageBean.getCardTitle());
                } else {
                    // Any other type is expected to be a JSON object. Only a "msg" field is shown,
                    // so objects without it give "". With parse_mode "HTML" the markup is reduced
                    // to plain text, and on API 24+ the flags keep line breaks around headings and
                    // list items.
                    JsonObject messageObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
                    if (messageObject.has("msg")) {
                        msg = messageObject.get("msg").getAsString();
                        if (messageObject.has("parse_mode") && messageObject.get("parse_mode").getAsString().equals("HTML")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                msg = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY
                                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST).toString();
                            } else {
                                msg = Html.fromHtml(msg).toString();
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
        return msg;
    }

    public void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        // The permission check comes first, so a device without call rights never reaches the busy
        // check.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // The call is refused while an RTC call is active with its screen open, a group call is
        // not idle, or the phone is not idle.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || !GroupCallActivity.isGroupCallStateIdle()
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            return;
        }

        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
        } else {
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideoCall ? "video" : "audio";

            // useOutsideApp is set before leaving for the call screen. The result returns with
            // request code 500.
            useOutsideApp = true;
            startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, callType, "GroupChatRoomActivity"), 500);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    private void showDeleteSelectionDialog(final ArrayList<GroupChatMessage> selectedMessage) {
        String title = getString(R.string.delete_selection_title);
        // Three items when delete-for-everyone is allowed, otherwise two. Index 0 is
        // delete-for-me, the last index is cancel, and the middle one, if present, is
        // delete-for-everyone.
        final CharSequence[] buttons = new CharSequence[enableDeleteForEveryone(selectedMessage) ? 3 : 2];
        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                buttons[i] = (selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_me_1) : getString(R.string.text_delete_for_me_2, selectedMessage.size()));
            } else if (i == buttons.length - 1) {
                buttons[i] = getString(R.string.btn_cancel);
            } else {
                buttons[i] = (selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) : getString(R.string.text_delete_for_everyone_2, selectedMessage.size()));
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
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
                                // With only two items, index 1 is cancel, so this check keeps it
                                // from deleting for everyone.
                                if (buttons.length > 2) {
                                    doDeleteMessage(selectedMessage, true);
                                }
                                break;
                        }
                    }
                })
                .create();
        dialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<GroupChatMessage> listMessage) {
        return Tools.enableDeleteForEveryoneByGroup(listMessage, account);
    }

    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {
                super.startActivity(intent);
            } else {
                // This exact data string is swallowed and never queued or started.
                if (intent.getData().toString().equals("www.messenger.example/detect.html")) {
                    return;
                }
                linkQueue(intent, 1);
            }
        } else {
            super.startActivity(intent);
        }
    }

    // mode 0: open a link queued within the last 500 ms, 1: queue a link, 2: clear the queue
    private synchronized boolean linkQueue(Intent intent, int mode) {
        if (mode == 0) {
            if (intentMap.size() == 0) {
                return false;
            }
            Intent link = null;
            for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                long ts = entry.getKey();
                Intent value = entry.getValue();
                if (ts + 500 > System.currentTimeMillis()) {
                    link = value;
                    break;
                }
            }
            intentMap.clear();
            if (link != null) {
                customStartActivity(link);
                return true;
            }
        } else if (mode == 1) {
            if (intentMap.size() > 0) {
                intentMap.clear();
            }
            intentMap.put(System.currentTimeMillis(), intent);
        } else if (mode == 2) {
            intentMap.clear();
        }
        return false;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long value) {
        super.onSetReadToDeleteSelectButton(value);
        Log.d(TAG, "on set value" + value);
        // Nothing is saved or refreshed without group info. After saving, the list jumps to the
        // bottom only if it was already at the last message, and otherwise keeps its scroll
        // position.
        if (groupInfo != null) {
            saveChangeReadToDeleteAnnounce(value);
            if (fAtLastMessage) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }

    private void saveChangeReadToDeleteAnnounce(long value) {
        // This row is written with message type 100 and status 500, and the chosen value is stored
        // as text in the msg field. getLastMsgContent reads that pair back and parses the text as
        // a long, with 0 meaning disappearing messages are off. The second time argument is the
        // current sync time plus 600000 ms, which is 10 minutes.
        dbManager.saveGroupMessage(groupInfo.getId(), 100, 0, "", "", String.valueOf(value), 0, 0, "", SyncTimeUtil.getTime(),
                false, 0, SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000, 1, 500, SyncTimeUtil.getTime(), 0, "", 0, 0);
    }

    private void showChangeReadToDeleteToast(long value) {
        // A value of 0 means disappearing messages were turned off.
        if (value == 0) {
            Toast.makeText(this, getString(R.string.msg_you_disabled_disappearing_messages), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(value)), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toastMessage(int resId) {
        // Every callback below does nothing unless this activity is the current one. Some of them
        // arrive off the UI thread, which is why UI work is posted with runOnUiThread.
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> Toast.makeText(AnonymousRoomActivity.this, getString(resId), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void saveMessageDone() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        runOnUiThread(() -> {
            refreshToBottom();
            editMessage.setText("");
        });
    }

    @Override
    public void sendPinMessageSuccess() {
        // This log is written before the foreground check, so it is recorded even when the room is
        // not showing.
        Tools.setMarketingMissionLog(31L, account);
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;

        pinMessageAdapter.updatePinMessageList();
    }

    @Override
    public void deliveryComplete() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        // Back to the initial value of -1 once delivery is confirmed.
        lastSendTime = -1;
        runOnUiThread(() -> {
            checkMute();
            refreshNoScroll();
        });
    }

    private boolean checkMute() {
        SecureCommApplication.getContext();
        // Muted when push is off for the account, the group is muted, or the group relation is
        // anything other than 1. The reasons are logged only when muted.
        boolean mute = !PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(groupInfo) || groupInfo.getRelation() != 1;
        if (mute) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute group setting: " + Tools.isMute(groupInfo));
            Log.d(TAG, "Mute when group inviting: " + (groupInfo.getRelation() != 1));
        }
        return mute;
    }

    @Override
    public void sendScheduleMessageSuccess(final long scheduleTime) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> {
            editMessage.setText("");
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
            Date d = new Date(scheduleTime);
            showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success_group, dateFormat.format(d), groupInfo.getGroupName()), R.string.btn_ok);
        });
    }

    @Override
    public void sendScheduleMessageFail(int errorType, int code) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        hideProgressDialog();
        // errorType 0 shows the service error with its code. Codes 22 and 23 under errorType 1
        // show the invalid-time dialog. Any other errorType only hides the progress dialog.
        if (errorType == 0)
            showToast(getString(R.string.info_service_error) + " (" + code + ")");
        else if (errorType == 1) {
            if (code == 22 || code == 23)
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
            else
                showToast(getString(R.string.info_service_error) + " (" + code + ")");
        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        pinMessageAdapter.updatePinMessageList();
        hideProgressDialog();
    }

    @Override
    public void deleteScheduleMessageFail(int errorType, int code) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        hideProgressDialog();
        if (errorType == 0)
            showToast(getString(R.string.info_service_error) + " (" + code + ")");
        else if (errorType == 1) {
            // Code 21 under errorType 1 gets its own dialog. Other codes show the service error
            // with the code.
            if (code == 21)
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
            else
                showToast(getString(R.string.info_service_error) + " (" + code + ")");
        }
    }

    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean error) {
        if (SecureCommApplication.getInstance().getCurrentActivity() == null)
            return;
        if (!SecureCommApplication.getInstance().getCurrentActivity().equals(this))
            return;
        runOnUiThread(() -> adapter.setUploadVideoProgress(messageId, progress));
    }
}
