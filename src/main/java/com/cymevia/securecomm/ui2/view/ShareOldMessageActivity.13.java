package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private static final String TAG;

    private View menuView = null;

    private SecureCommDBManager dbManager;
    private View blankSpaceAdd;
    private Button btnBlock;

    /**
     * Number of messages to show. It starts at 20, and updateDisplayCount never sets it below 20.
     */
    private int mDisplayCount = 20;

    private Contact contact;
    private ShareOldMessageAdapter adapter;
    private boolean mIsScrollToTopMessage = false;

    private LinearLayout favoriteLayout;
    private LinearLayout muteLayout;
    private LinearLayout chatGalleryLayout;
    private LinearLayout addMemberLayout;
    private LinearLayout searchLayout;
    private LinearLayout settingLayout;
    private TextView textBlock;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    private TelephonyManager telephonyManager;

    private final MyUiHandler myUiHandler = new MyUiHandler(this);

    private void addToPost(ChatMessage message, String postTarget, String roomId) {
        Intent intent = new Intent(this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", postTarget);
        intent.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        intent.putExtra("EXTRA_POST_MESSAGE_ISGROUP", false);
        intent.putExtra("EXTRA_POST_MESSAGE", message);
        // Request code 37 identifies the result from the post screen. The message is sent as a
        // non-group message.
        goActivityForResult(intent, 37);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Drops the reference to the view the context menu was opened for.
        if (menuView != null) {
            menuView = null;
        }
        super.onContextMenuClosed(menu);
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    /**
     * With incrementByUnit the value is ignored and the count grows by 20, for example 20 to 40.
     * Otherwise the value is clamped to at least 20: 5 gives 20 and 45 stays 45. isOverride also
     * clears the scroll-to-top flag.
     */
    public void updateDisplayCount(int value, boolean incrementByUnit, boolean isOverride) {
        if (incrementByUnit) {
            mDisplayCount += 20;
        } else {
            if(value < 20) {
				mDisplayCount = 20;
			} else {
				mDisplayCount = value;
			}
        }
        if (isOverride) {
            mIsScrollToTopMessage = false;
        }
    }

    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        String[] requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // After asking for permissions the method returns without starting a call. The user has to
        // trigger the call again once access is granted.
        if (!PermissionUtil.checkPermission(this, requiredPermissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(ShareOldMessageActivity.this, requiredPermissions, 0);
            return;
        }
        // A call starts only if there is no RTC call in progress (idle state or no call screen),
        // no group call, and no phone call. Otherwise the busy dialog is shown.
        if ((RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null) && GroupCallActivity.isGroupCallStateIdle() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            // The state is reset from any state except the two end states, so those are left for
            // their own handling.
            if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
                RtcPhoneManager.initState();
            }
            Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
            String callType = isVideo ? "video" : "audio";
            useOutsideApp = true;
            Intent intent = IntentUtil.getRtcCallOutIntent(this, contact, callType, "DefaultChatRoomActivity");
            startActivityForResult(intent, 500);
            FunctionViewUtil.getInstance().hideDialog();
        } else {
            new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.callout_busy)).setPositiveButton(getString(R.string.btn_ok), null).show();
        }
    }

    @Override
    public void toastMessage(int stringID) {
        // This callback and the ones below act only while this activity is the current one.
        // Updates that arrive while it is in the background are dropped, not deferred.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            // The callback may arrive off the main thread, so the UI work is posted to it.
            runOnUiThread(() -> {
                Toast.makeText(this, getString(stringID), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void saveMessageDone() {
        Log.d(TAG, "saveMessageDone");
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                refresh();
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
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                pinMessageAdapter.updatePinMessageList();
            });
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
    public void setFileUploadingProgress(long time, int percent, boolean smallFile) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                adapter.setUploadFileProgress(time, percent);
            });
        }
    }

    private boolean checkMute() {
        SecureCommApplication.getContext();
        boolean isHidden = false;
        // Either push turned off for the account or this contact being muted counts as muted.
        if (!PreferenceUtil.getInstance().getEnablePush(account) || Tools.isMute(contact)) {
            isHidden = true;
        }
        if (isHidden) {
            Log.d(TAG, "Mute global setting: " + !PreferenceUtil.getInstance().getEnablePush(account));
            Log.d(TAG, "Mute contact setting: " + Tools.isMute(contact));
        }
        return isHidden;
    }

    private SimpleDateFormat dateFormat;

    @Override
    public void sendScheduleMessageSuccess(long time) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> {
                editMessage.setText("");
                pinMessageAdapter.updatePinMessageList();
                hideProgressDialog();
                Date date = new Date(time);
                showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_success, dateFormat.format(date)), R.string.btn_ok);
            });
        }
    }

    @Override
    public void sendScheduleMessageFail(int res, int errorCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            // res 0 always gives the generic error toast with its code. With res 1, codes 22 and
            // 23 mean an invalid schedule time. Any other res value only hides the progress
            // dialog.
            if (res == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
            } else if (res == 1) {
                if (errorCode == 22 || errorCode == 23) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
                }
            }


        }
    }

    @Override
    public void deleteScheduleMessageSuccess() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            pinMessageAdapter.updatePinMessageList();
            hideProgressDialog();
        }
    }

    @Override
    public void deleteScheduleMessageFail(int res, int errorCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            if (res == 0) {
                showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
            } else if (res == 1) {
                // With res 1, code 21 gets its own dialog about the minimum time before deletion.
                // Other codes fall back to the generic toast.
                if (errorCode == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + errorCode + ")");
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
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getType() != null && (intent.getType().equals("video/mp4") || intent.getType().equals("video/*"))) {
                super.startActivity(intent);
            } else {
                Uri uri = intent.getData();
                // A view intent for this exact URI string is swallowed: it is neither started nor
                // queued.
                if (uri != null && uri.toString().equals("www.chatservice.example/detect.html")) return;
                linkQueue(intent, 1);
            }
        } else {
            super.startActivity(intent);
        }
    }

    private HashMap<Long, Intent> intentMap = new HashMap<>();

    // action 0 opens a link queued within the last 500 ms, 1 queues a link, 2 clears the queue
    private synchronized boolean linkQueue(Intent intent, int action) {
        boolean result = false;
        switch (action) {
            case 1:
                if (intentMap.size() > 0) {
                    intentMap.clear();
                }
                intentMap.put(System.currentTimeMillis(), intent);
                break;
            case 2:
                intentMap.clear();
                break;
            case 0:
                if (intentMap.size() == 0) {
                    return result;
                }
                Intent findIntent = null;
                for (Map.Entry<Long, Intent> entry : intentMap.entrySet()) {
                    Long temp = entry.getKey();
                    Intent oldIntent = entry.getValue();
                    if (temp + 500 > System.currentTimeMillis()) {
                        findIntent = oldIntent;
                        break;
                    }
                }
                intentMap.clear();
                if (findIntent != null) {
                    result = true;
                    customStartActivity(findIntent);
                }
        }
        return result;
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void onSetReadToDeleteSelectButton(long position) {
        super.onSetReadToDeleteSelectButton(position);
        Log.d(TAG, "on set value" + position);
        if (contact != null) {
            saveChangeReadToDeleteAnnounce(position);
            // A full refresh is used only when the last message is already in view. Otherwise the
            // no-scroll refresh is used.
            if (isAtLastMessage()) {
                refresh();
            } else {
                refreshNoScroll();
            }
        }
    }

    @Override
    public void OnMessageArrive(String topic, String data) {
        if (!topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            return;
        }
        TypingMessageBean bean = new TypingMessageBean();

        long from = 0;
        long target = 0;
        String type = "";
        try {
            JSONObject message = new JSONObject(data);
            target = (message.isNull("target") ? 0 : message.getLong("target"));
            type = (message.isNull("type") ? "" : message.getString("type"));
            from = (message.isNull("from") ? 0 : message.getLong("from"));
        } catch (Exception e) {
            Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
            from = 0;
        }

        // Parse failures, missing fields (read as 0 or ""), other senders and any type but "user"
        // are all dropped here. The contact must be set before typing messages arrive.
        if (from == 0 || target == 0 || from != contact.getUserId() || !type.equals("user")) {
            return;
        }
        bean.target = target;
        bean.from = from;
        bean.receive_time = System.currentTimeMillis();
        boolean isExist = false;
        // Entries are keyed by sender. A repeat replaces the earlier bean and refreshes its
        // receive_time, so the list keeps one entry per sender. Since the sender must be this
        // contact, that means at most one entry.
        for (int i = 0; i < mTypingMessageList.size(); i++) {
            if (mTypingMessageList.get(i).from == from) {
                mTypingMessageList.set(i, bean);
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            mTypingMessageList.add(bean);
        }
        myUiHandler.start();
    }

    private void saveChangeReadToDeleteAnnounce(long position) {
        Long tempChatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        // -1 means no chat room exists for this account name, so one is created before the
        // announcement is saved.
        if (tempChatRoomId == -1) {
            tempChatRoomId = dbManager.createNewChatRoom(Long.valueOf(contact.getId()));
        }
        // The selected position is stored as the message text. The expiry is 600000 ms (10
        // minutes) after the current synced time. Each getTime() call is made separately, so the
        // timestamps may differ slightly.
        dbManager.saveTextMessage(tempChatRoomId, 100, 0, 0L, "", String.valueOf(position), SyncTimeUtil.getTime(), 0L, "", 1, false, SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L, 1, 500, SyncTimeUtil.getTime(), 0L, "", 0L);
    }

    private void setBlockView() {
        // Blocked contacts get every action disabled and dimmed to 40% alpha. The else branch must
        // restore exactly the same set of views.
        if (contact.getBlock()) {
            btnUnBlock.setVisibility(View.VISIBLE);
            chatFrame.setVisibility(View.GONE);
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_unblock));
                showEnableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(false);
                favoriteLayout.setAlpha(0.4f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(false);
                muteLayout.setAlpha(0.4f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(false);
                chatGalleryLayout.setAlpha(0.4f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(false);
                addMemberLayout.setAlpha(0.4f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(false);
                settingLayout.setAlpha(0.4f);
            }
            if (btnRtcCall != null) {
                btnRtcCall.setEnabled(false);
            }
            if (btnPostDisplay != null) {
                btnPostDisplay.setEnabled(false);
            }
            if (btnTopFunction != null) {
                btnTopFunction.setEnabled(false);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(false);
                searchLayout.setAlpha(0.4f);
            }
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_nav_block, 0);
            // For non-friends the block button and its spacer show only while not blocked.
            // Unblocking is then done through btnUnBlock.
            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        } else {
            btnUnBlock.setVisibility(View.GONE);
            chatFrame.setVisibility(View.VISIBLE);
            // The bot menu is hidden in both branches.
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_block));
                showDisableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(true);
                favoriteLayout.setAlpha(1f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(true);
                muteLayout.setAlpha(1f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(true);
                chatGalleryLayout.setAlpha(1f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(true);
                addMemberLayout.setAlpha(1f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(true);
                settingLayout.setAlpha(1f);
            }
            if (btnRtcCall != null) {
                btnRtcCall.setEnabled(true);
            }
            if (btnPostDisplay != null) {
                btnPostDisplay.setEnabled(true);
            }
            if (btnTopFunction != null) {
                btnTopFunction.setEnabled(true);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(true);
                searchLayout.setAlpha(1f);
            }
            showNoDisturbIcon(getNoDisturbIconType(contact));

            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.VISIBLE);
                blankSpaceAdd.setVisibility(View.VISIBLE);
            }
        }
        // A focus failure is recorded rather than allowed to crash the screen update.
        try {
            editMessage.requestFocus();
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    private void blockContact(boolean isBlock) {
        showProgressDialog();
        JSONArray list = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("contactType", contact.isBotAccount() ? "bot" : "person");
            // Bot contacts are identified by their bot account id, people by their user id. The
            // success check below must use the same id.
            object.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            object.put("isBlock", isBlock ? 1 : 0);
            list.put(object);
        } catch (Exception error) {
            error.printStackTrace();
        }

        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), list).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(jsonObject -> {
            try {
                if (jsonObject.getInt("status") == 1) {
                    JSONArray successArr = jsonObject.getJSONObject("message").getJSONArray("successes");
                    // Success requires status 1 and the target id listed in "successes". Only then
                    // are the database, the in-memory contact and the global contact cache
                    // updated, before the view is redrawn.
                    if (Tools.isContains(successArr, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                        dbManager.updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), isBlock);
                        contact.setBlock(isBlock);
                        GlobalData.getInstance(account).addContact(contact);
                        setBlockView();
                    } else {
                        showToast(R.string.info_service_error, 0);
                    }
                } else {
                    showToast(R.string.info_service_error, 0);
                }
            } catch (Exception error) {
                showToast(R.string.info_service_error, 0);
                FirebaseCrashlytics.getInstance().recordException(error);
            }
            // The progress dialog is hidden on every path, including parse errors and request
            // failure.
            hideProgressDialog();
        }, throwable -> {
            hideProgressDialog();
            showToast(R.string.info_service_error, 0);
        });
    }
}
