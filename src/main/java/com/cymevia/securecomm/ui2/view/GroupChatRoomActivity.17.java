package com.cymevia.securecomm.ui2.view;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group chat screen. Chat-list refreshes and the typing indicator only run while
 * groupInfo.getRelation() is 1; any other relation shows the invite dialog flow instead.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {

    private static final String TAG = GroupChatRoomActivity.class.getSimpleName();
    public static GroupChatRoomActivity instance = null;

    public GroupInfo groupInfo;
    private GroupChatMessageAdapter adapter;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    private UiHandler uiHandler;
    private GroupInviteDialogFragment groupInviteDialogFragment;

    /**
     * Runs on the looper of the HandlerThread passed in, not the main thread, so view changes must
     * go through runOnUiThread, as SELECT_LAST_ITEM does. setActivity swaps the activity that
     * later messages act on.
     */
    public static class UiHandler extends Handler {

        static final int REFRESH_CHAT_LIST = 0;
        static final int ENCRYPTION_SUCCESS = 1;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;

        private long lastRefreshTime = 0;
        private GroupChatRoomActivity chatRoomActivity;

        void setActivity(GroupChatRoomActivity activity) {
            this.chatRoomActivity = activity;
        }

        UiHandler(GroupChatRoomActivity activity, HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            this.chatRoomActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is dropped while the group is not joined. Messages sent before the
            // relation turns 1 are lost, not queued.
            if (chatRoomActivity.groupInfo.getRelation() != 1) {
                return;
            }

            ArrayList targetMessageList = new ArrayList<>();

            int what = msg.what;
            switch (what) {

                case REFRESH_CHAT_LIST:
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                case REFRESH_CHAT_LIST_TO_BOTTOM:
                    // Remaining wait for the 500 ms throttle. For example, a refresh at 10,000 ms
                    // followed by a request at 10,200 ms gives 300 ms, so the request is re-posted
                    // 300 ms later.
                    long refreshTimeDelay = lastRefreshTime + 500 - SyncTimeUtil.getTime();
                    if (refreshTimeDelay > 0) {
                        // the last refresh was less than 500 ms ago: postpone this one
                        if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                            // At most one deferred refresh of each kind stays pending.
                            // REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM is deferred as
                            // REFRESH_CHAT_LIST, and the scroll decision below is made again when
                            // it runs.
                            if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                                sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, refreshTimeDelay);
                            }
                        } else {
                            if (!hasMessages(REFRESH_CHAT_LIST))
                                sendEmptyMessageDelayed(REFRESH_CHAT_LIST, refreshTimeDelay);
                        }
                        return;
                    }

                    // Only REFRESH_CHAT_LIST_TO_BOTTOM forces a scroll. Other refreshes keep the
                    // position when the user has scrolled away from the last message. After this
                    // point, TO_BOTTOM is handled as REFRESH_CHAT_LIST.
                    if (!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM) {
                        msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                    } else {
                        msg.what = REFRESH_CHAT_LIST;
                    }
            }

            // Every message that gets this far restarts the 500 ms window, including
            // SELECT_LAST_ITEM and REFRESH_CHAT_LIST_TO_UNREAD.
            lastRefreshTime = SyncTimeUtil.getTime();
            switch (msg.what) {
                case REFRESH_CHAT_LIST_TO_UNREAD:
                    handleRefreshChatListToUnread(chatRoomActivity, targetMessageList);
                    break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                    handleRefreshChatListWithoutScrollToBottom(chatRoomActivity, targetMessageList);
                    break;
                case REFRESH_CHAT_LIST:
                    handleRefreshChatList(chatRoomActivity, targetMessageList);
                    break;
                case SELECT_LAST_ITEM:
                    chatRoomActivity.runOnUiThread(() ->
                            chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ticks once per second while started, updating countdown text for visible burn-after-read
     * messages and then running the keyword and no-link checks.
     */
    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;

        private boolean fStop = true;
        private WeakReference<GroupChatRoomActivity> mActivity;
        private ListView messageList;

        public CountDownHandler(GroupChatRoomActivity activity, ListView msgList) {
            mActivity = new WeakReference<>(activity);
            this.messageList = msgList;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupChatRoomActivity activity = mActivity.get();
            if (activity == null)
                return;
            boolean bUpdated = false;

            int first = messageList.getFirstVisiblePosition();
            int last = messageList.getLastVisiblePosition();
            // Loops over adapter positions. Child views are indexed from the first visible one:
            // with first = 10 and last = 14, positions 10 to 14 map to children 0 to 4.
            for (int i = first; i <= last; i++) {
                View anchor = messageList.getChildAt(i - messageList.getFirstVisiblePosition());

                GroupChatMessageHolder holder = (GroupChatMessageHolder) anchor.getTag();

                // Positions at or past the adapter count are skipped, as are messages without a
                // burn time.
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0 && i < messageList.getAdapter().getCount()) {
                    if (((GroupChatMessageAdapter) messageList.getAdapter()).updateCountDownText(i, anchor, messageList))
                        bUpdated = true;
                }
            }
            // The adapter is notified once per tick, and only when at least one countdown text
            // changed.
            if (bUpdated)
                ((GroupChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();

            // The next tick is scheduled before the checks below, so they run on every tick. After
            // stop(), a tick that is already running still finishes.
            if (!fStop)
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);

            activity.checkUpdateKeywordMessages();
            activity.checkUpdateNoLinkMessages();
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        /**
         * Unlike MyUiHandler.start, this does not check fStop first. Each call posts an extra
         * immediate tick, and every handled tick posts the next one.
         */
        public void start() {
            fStop = false;
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    /**
     * Updates or removes the video playback progress shown by the adapter.
     */
    private static class UpdateProgressBarHandler extends Handler {

        /**
         * Must be set through setAdapter before the first message arrives. Both cases dereference
         * it.
         */
        GroupChatMessageAdapter adapter;

        UpdateProgressBarHandler() {}

        public void setAdapter(GroupChatMessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // What 0 is a progress update: obj holds the message id as a Long, and arg1 holds
                // the percentage.
                case 0:
                    long msgId = (Long) msg.obj;
                    int percentage = msg.arg1;
                    HashMap<Long, Integer> videoMessagePlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Once the play status recorded for this message is anything but 2, the
                    // progress bar is removed instead of updated.
                    if (videoMessagePlayStatusMap != null && videoMessagePlayStatusMap.containsKey(msgId) &&
                            videoMessagePlayStatusMap.get(msgId) != 2) {
                        adapter.removeVideoProgress(msgId);
                        // This clears every pending what-0 update, not only the ones for this
                        // message id.
                        removeMessages(0);
                        return;
                    }
                    adapter.setVideoProgress(msgId, percentage);
                    break;
                case 1:
                    msgId = (Long) msg.obj;
                    adapter.removeVideoProgress(msgId);
                    removeMessages(0);
                    break;
            }
        }
    }

    /**
     * Handles the result of leaving a group. What 29 carries InviteeData, 30 means a service error
     * and 31 means no permission.
     */
    private static class LeaveGroupHandler extends Handler {
        private WeakReference<GroupChatRoomActivity> weakReference;
        private GroupInfo groupInfo;
        private String account;

        LeaveGroupHandler(GroupChatRoomActivity activity, GroupInfo groupInfo, String account) {
            weakReference = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            GroupChatRoomActivity activity = weakReference.get();
            SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
            Log.d(GroupChatRoomActivity.TAG, "LeaveGroupHandler Looper:" + getLooper());
            // The progress dialog is hidden for every result before the switch.
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29: {
                    InviteeData inviteeData = (InviteeData) msg.obj;
                    if (inviteeData.getStatus() == 1) {
                        activity.hideProgressDialog();
                        dbManager.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                        break;
                    }
                    // Statuses 1, 31 and 51 all count as left. The group is deleted locally, the
                    // screen closes and group info is fetched again. Any other status only shows
                    // an error.
                    if (inviteeData.getStatus() != 31 && inviteeData.getStatus() != 51) {
                        activity.hideProgressDialog();
                        Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    activity.hideProgressDialog();
                    dbManager.deleteGroup(groupInfo.getId());
                    activity.finishWithAnimate();
                    RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    break;
                }
                case 30:
                    Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    break;
                case 31:
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tittle_no_permission))
                            .setMessage(activity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setQuickChatUI(boolean isScroll) {
        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(groupInfo);
            String quickChatType = PreferenceUtil.getInstance().getQuickChatType(account);
            switch (quickChatType) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (isScroll) {
                        int position = 0;
                        // Index of the current group in the quick chat list. If it is absent, the
                        // index ends up equal to the list size.
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo
                                    && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId())) {
                                break;
                            }
                            position++;
                        }
                        // keep the current chat near the middle of the row
                        quickGridLayoutManager.scrollToPositionWithOffset(position,
                                Tools.getScreenWidth(this) / 2 - Tools.dpToPx(22));
                    }
                    break;
                case "TYPE_GRID":
                    if (isScroll) {
                        int position = 0;
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo
                                    && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId())) {
                                break;
                            }
                            position++;
                        }
                        // In grid mode the current chat is aligned to the top edge, with no
                        // offset.
                        quickGridLayoutManager.scrollToPositionWithOffset(position, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // In search mode the quick chat bar stays hidden, whatever the quick chat type.
        if (currentState == BaseChatRoomActivity.MenuState.SearchMenu) {
            quickChatLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setQuickChatMode(BaseChatRoomActivity.QuickChatType type) {
        PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
    }

    @Override
    protected void showRequestInfoUI() {
        // A location-permission prompt takes precedence over a location-service prompt. If neither
        // is needed, the message is empty.
        String message = needShowAccessLocationPermission ? getString(R.string.item_enable_location_text)
                : needShowAccessLocationService ? getString(R.string.item_enable_location_service_text) : "";
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(message)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> goToSettingsAction())
                .setPositiveButton(getString(R.string.btn_remind_ok), (dialog, which) -> goShareLocation())
                .show();
    }

    /**
     * Shows the invitation dialog for a group the user has not joined yet.
     */
    public void showGroupInviteDialog() {
        // The non-null field blocks a second dialog. It is cleared only after a successful join,
        // so the dialog is added to the back stack at most once per visit.
        if (groupInviteDialogFragment == null) {
            groupInviteDialogFragment = new GroupInviteDialogFragment();
            groupInviteDialogFragment.setGroupInfo(groupInfo);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, groupInviteDialogFragment).addToBackStack(null).commit();
            groupInviteDialogFragment.setOnCallbackResult(new GroupInviteDialogFragment.CallbackResult() {
                @Override
                public void closeDialog() {
                    finishWithAnimate();
                }

                @Override
                public void joinGroup() {
                    joinTheGroup(groupInfo);
                }

                @Override
                public void rejectGroup() {
                    rejectTheGroup(groupInfo);
                }

                @Override
                public void blockGroup() {
                    blockTheGroup(groupInfo);
                }
            });
        }
    }

    private void joinTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance()
                .addFriend(PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), String.valueOf(groupInfo.getId()), 2)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    // The relation is set to 1 in memory, in DataManager and in the database
                    // before handleUiInit and the refresh. UiHandler drops every message until
                    // getRelation() is 1.
                    if (jsonObject.optInt("status", 0) == 1) {
                        groupInfo.setRelation(1);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                        SecureCommDBManager.getInstance(this.account).updateGroupRelation(groupInfo.getId(), 1);
                        if (groupInviteDialogFragment != null && groupInviteDialogFragment.isAdded()) {
                            groupInviteDialogFragment.dismiss();
                            groupInviteDialogFragment = null;
                        }
                        handleUiInit();
                        // The 100 ms delay lets the UI set up by handleUiInit run before scrolling
                        // to the first unread message.
                        uiHandler.sendEmptyMessageDelayed(UiHandler.REFRESH_CHAT_LIST_TO_UNREAD, 100);
                    } else {
                        showErrorToast();
                    }
                    hideProgressDialog();
                }, throwable -> handleErrorLog(throwable));
    }

    private void rejectTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                hideProgressDialog();
                switch (msg.what) {
                    case 29:
                        InviteeData inviteeData = (InviteeData) msg.obj;
                        // As in LeaveGroupHandler, statuses 1, 31 and 51 are all treated as
                        // success. The group is deleted locally and the screen closes.
                        if (inviteeData.getStatus() == 1 ||
                                inviteeData.getStatus() == 31 ||
                                inviteeData.getStatus() == 51) {
                            hideProgressDialog();
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            finishWithAnimate();
                        } else {
                            hideProgressDialog();
                            showErrorToast(inviteeData.getStatus());
                        }
                        break;
                    case 30:
                        hideProgressDialog();
                        // For what 30, the message code itself is passed as the status to report.
                        showErrorToast(msg.what);
                        break;
                }

            }
        }, this.account, PreferenceUtil.getInstance().getToken(this.account), groupInfo.getId(), this.account);
    }

    private void blockTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        // The request body is a one-element array: {"contactType":"chatroom","targetId":<group
        // id>,"isBlock":1}.
        JSONArray targets = new JSONArray();
        try {
            JSONObject target = new JSONObject();
            target.put("contactType", "chatroom");
            target.put("targetId", groupInfo.getId());
            target.put("isBlock", 1);
            targets.put(target);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManager.getInstance()
                .setContactBlock(PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), targets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray jsonArray = jsonObject.getJSONObject("message").getJSONArray("successes");
                            // Status 1 alone is not enough. The group is deleted only when its id
                            // appears in message.successes. Otherwise only the progress dialog is
                            // hidden.
                            if (isContains(jsonArray, groupInfo.getId())) {
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                finishWithAnimate();
                            }
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    private boolean isContains(JSONArray values, long targetId) {
        for (int i = 0; i < values.length(); i++) {
            // Entries that optLong cannot read as a number become 0 and are skipped, so a targetId
            // of 0 never matches.
            long target = values.optLong(i, 0);
            if (target != 0 && target == targetId) {
                return true;
            }
        }
        return false;
    }

    private String getReceiver() {
        return "*";
    }

    @Override
    public void connectionLost(Throwable cause) {}

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {}

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {}

    @Override
    public void onGoToCheckClick() {}

    @Override
    public void onReplyClick(String replyId, String replyName, String replyContent) {}

    @Override
    public void refreshRoomUI() {}

    @Override
    public void sendMessageSuccess() {}

	/**
	 * Drives the typing indicator, refreshing every 500 ms while someone has typed within the last
	 * 5000 ms. It does nothing for groups with more than 100 members or groups that are not
	 * joined.
	 */
	private static class MyUiHandler extends Handler {

		private static final int MSG_TYPING_COUNTDOWN = 20;

		private static final String[] dots = new String[]{".", "..", "..."};
		private int mIsTypingDotsIndex = 0;
		private int MAX_DISPLAY_COUNTS = 3;
		private int MAX_DISPLAY_LENGTH = 25;
		private int mCurrentDisplayCount = 0;

        private boolean fStop = true;

        private final WeakReference<GroupChatRoomActivity> mActivity;

        public MyUiHandler(GroupChatRoomActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupChatRoomActivity chatActivity = mActivity.get();
            if (chatActivity == null || chatActivity.groupInfo.getMemberCount() > 100) {
                return;
            }
            if (chatActivity.groupInfo.getRelation() != 1) {
                return;
            }
            if (msg.what != MSG_TYPING_COUNTDOWN)
                return;
            if (chatActivity.mTypingMessageList.size() > 0) {
                mCurrentDisplayCount = 0;
                StringBuffer stringBuffValue = new StringBuffer();
                try {
                    // Iterates a copy so that mTypingMessageList can change while this runs.
                    // Entries received more than 5000 ms ago are skipped.
                    Iterator<TypingMessageBean> iterator = new ArrayList<TypingMessageBean>(chatActivity.mTypingMessageList).iterator();
                    while (iterator.hasNext()) {
                        TypingMessageBean typingMessageBean = iterator.next();
                        if (typingMessageBean.receive_time + 5000L < System.currentTimeMillis()) {
                            iterator.remove();
                            continue;
                        }
                        // At most three names are shown. Senders with no known contact are skipped
                        // and do not count toward the three.
                        if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                            break;
                        }
                        String fromTemp = typingMessageBean.from;
                        Contact contact = GlobalData.getInstance(chatActivity.account).getContact(fromTemp);
                        if (contact != null) {
                            String name = contact.getNameForDisplay();
                            stringBuffValue.append(name);
                            stringBuffValue.append(',');
                            mCurrentDisplayCount ++;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }


                if (stringBuffValue.length() > 0) {
                    // Removes the trailing comma, then cuts the text to 25 characters. For
                    // example, three 10-character names give 32 characters with commas, trimmed to
                    // 25.
                    stringBuffValue.deleteCharAt(stringBuffValue.lastIndexOf(","));
                    if (stringBuffValue.length() > MAX_DISPLAY_LENGTH)
                        stringBuffValue.delete(MAX_DISPLAY_LENGTH, stringBuffValue.length());
                    String typingText = chatActivity.getString(R.string.item_is_typing, "");
                    // The dots cycle every 500 ms tick: index 0, 1, 2, 3 gives ".", "..", "...",
                    // ".".
                    typingText += dots[(mIsTypingDotsIndex++) % dots.length];
                    chatActivity.textUserName.setText(stringBuffValue.toString());
                    chatActivity.textIsTyping.setText(typingText);

                    if (!fStop) sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500);
                } else {
                    chatActivity.textIsTyping.setText("");
                    chatActivity.textUserName.setText(("")) ;
                    mIsTypingDotsIndex = 0;

                    stop();
                }
            } else {
                chatActivity.textIsTyping.setText("");
                chatActivity.textUserName.setText(("")) ;
                mIsTypingDotsIndex = 0;
                stop();
            }
        }

        public void stop() {
			fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            // Posts only when stopped, so repeated calls while typing is shown do not stack ticks.
            if (fStop) {
                fStop = false;
                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }

}
