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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    public static AnonymousRoomActivity instance = null;
    private GroupChatMessageAdapter adapter;
    public GroupInfo groupInfo;
    private UiHandler uiHandler;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();


    @Override
    protected void setQuickChatUI(boolean needClickTop) {
        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(groupInfo);
            int scrollIndex = 0;
            switch (PreferenceUtil.getInstance().getQuickChatType(account)) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (needClickTop) {
                        for (ChatBean bean : quickChatItemList) {
                            // scrollIndex counts the quick-chat items before this group. If the
                            // group is absent, it ends equal to the list size.
                            if (bean.getChatRoom() instanceof GroupInfo && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId()))
                                break;
                            scrollIndex++;
                        }
                        // The target item's start is placed 22 dp left of screen centre. On a 1080
                        // px screen at density 3, that is 540 - 66 = 474 px.
                        quickGridLayoutManager.scrollToPositionWithOffset(scrollIndex, Tools.getScreenWidth(this) / 2 - Tools.dpToPx(22));
                    }
                    break;

                case "TYPE_GRID":
                    if (needClickTop) {
                        for (ChatBean bean : quickChatItemList) {
                            if (bean.getChatRoom() instanceof GroupInfo && ((GroupInfo) bean.getChatRoom()).getId().equals(groupInfo.getId()))
                                break;
                            scrollIndex++;
                        }
                        quickGridLayoutManager.scrollToPositionWithOffset(scrollIndex, 0);
                    }
                    break;
            }
        }
        // The quick-chat bar stays hidden while the search menu is open, whatever the mode.
        if (currentState == MenuState.SearchMenu)
            quickChatLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setQuickChatMode(QuickChatType type) {
        PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
    }

    @Override
    protected void showRequestInfoUI() {
        String msg = "";
        // The permission message takes precedence over the location-service message. If neither is
        // needed, the dialog shows an empty message.
        if (needShowAccessLocationPermission) {
            msg = getString(R.string.item_enable_location_text);
        } else if (needShowAccessLocationService) {
            msg = getString(R.string.item_enable_location_service_text);
        }
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(msg)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> goToSettingsAction())
                .setPositiveButton(getString(R.string.btn_remind_ok), (dialog, which) -> goShareLocation())
                .show();
    }

    @Override
    public void refreshRoomUI() {
    }

    // region join/reject/block group
    private GroupInviteDialogFragment groupInviteDialogFragment;

    public void showGroupInviteDialog() {
        // The dialog is created only while the field is null, so repeated calls never add a second
        // fragment. The field is cleared again only after a successful join.
        if (groupInviteDialogFragment == null) {
            groupInviteDialogFragment = new GroupInviteDialogFragment();
            groupInviteDialogFragment.setGroupInfo(groupInfo);
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment is placed over the whole content view and put on the back stack, so
            // Back removes it.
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
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                String.valueOf(groupInfo.getId()), 2)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // A join succeeds only with status 1. A missing status reads as 0 and counts
                    // as failure.
                    if (o.optInt("status", 0) == 1) {
                        groupInfo.setRelation(1);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                        SecureCommDBManager.getInstance(account).updateGroupRelation(groupInfo.getId(), 1);
                        if (groupInviteDialogFragment != null && groupInviteDialogFragment.isAdded()) {
                            groupInviteDialogFragment.dismiss();
                            groupInviteDialogFragment = null;
                        }
                        handleUiInit();
                        // The relation is set to 1 before this post because UiHandler discards
                        // every message while the relation is anything else.
                        uiHandler.sendEmptyMessageDelayed(UiHandler.REFRESH_CHAT_LIST_TO_UNREAD, 100);
                    } else {
                        showErrorToast();
                    }
                    hideProgressDialog();
                }, throwable -> {
                    handleErrorLog(throwable);
                });
    }

    private void rejectTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                hideProgressDialog();
                // what 29 carries an InviteeData result and what 30 reports a failed request. Any
                // other value only hides the progress dialog.
                switch (msg.what) {
                    case 29:
                        InviteeData inviteeData = (InviteeData) msg.obj;
                        // Statuses 1, 31 and 51 are all treated as a completed rejection.
                        if (inviteeData.getStatus() == 1 || inviteeData.getStatus() == 31 || inviteeData.getStatus() == 51) {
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
                        showErrorToast(30);
                        break;
                }
            }
        }, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), account);
    }

    private void blockTheGroup(GroupInfo groupInfo) {
        showProgressDialog();
        final JSONArray jsonArray = new JSONArray();
        try {
            JSONObject ob = new JSONObject();
            ob.put("contactType", "chatroom");
            ob.put("targetId", groupInfo.getId());
            ob.put("isBlock", 1);
            jsonArray.put(ob);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance()
                .setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonArray)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            // The group is removed and the room closed only when the server lists
                            // this group id among the successes. A status of 1 without it just
                            // hides the progress dialog.
                            if (isContains(jsonObject.getJSONObject("message").getJSONArray("successes"), groupInfo.getId())) {
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                finishWithAnimate();
                            }
                        } else {
                            showToast(R.string.info_service_error, 0);
                        }
                    } catch (Exception ex) {
                        showToast(R.string.info_service_error, 0);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, 0);
                });
    }

    private boolean isContains(JSONArray jsonArray, long id) {
        boolean b = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optLong yields 0 for entries that are not numbers, and those entries are skipped. An
            // id of 0 therefore never matches.
            long groupID = jsonArray.optLong(i, 0);
            if (groupID != 0 && groupID == id) {
                b = true;
                break;
            }
        }
        return b;
    }
    //end region

    private String getReceiver() {
        String receiver;
        // The receiver is always the wildcard "*".
        receiver = "*";
        return receiver;
    }

    @Override
    public void connectionLost(Throwable tr) {
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @Override
    public void onGoToCheckClick() {
    }

    private static class CountDownHandler extends Handler {

        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList = null;
        private boolean fStop = true;

        public CountDownHandler(ListView messageList) {
            super();
            this.messageList = messageList;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean fNeedRefresh = false;
            // Only visible rows are visited. getChildAt needs an index relative to the first
            // visible position, so row n maps to child n minus first.
            int n = messageList.getFirstVisiblePosition();
            for (; n <= messageList.getLastVisiblePosition(); n++) {
                View rec = messageList.getChildAt(n - messageList.getFirstVisiblePosition());
                GroupChatMessageHolder holder = (GroupChatMessageHolder) rec.getTag();
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0) {
                    // Positions at or beyond the adapter count are skipped, so updateCountDownText
                    // only receives real adapter rows.
                    if (n < messageList.getAdapter().getCount()) {
                        boolean fNeedRefreshThisItem = ((GroupChatMessageAdapter) messageList.getAdapter()).updateCountDownText(n, rec, messageList);
                        if (fNeedRefreshThisItem)
                            fNeedRefresh = true;
                    }
                }
            }
            if (fNeedRefresh) {
                ((GroupChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }
            // The countdown re-ticks every second until stop() clears fStop and removes queued
            // ticks.
            if (!fStop)
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000L);

        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        public void start() {
            fStop = false;
            // The first tick runs immediately. Later ticks follow at 1-second intervals.
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }


    @Override
    public void onReplyClick(String quoteText, String messageSenderName, String messageId) {
    }

    @Override
    public void sendMessageSuccess() {
    }

    private static class LeaveGroupHandler extends Handler {

        private String account;
        private WeakReference<AnonymousRoomActivity> weakReference;
        private GroupInfo groupInfo;

        LeaveGroupHandler(AnonymousRoomActivity activity, GroupInfo groupInfo, String account) {
            weakReference = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held weakly, so this handler alone never keeps the activity alive.
            AnonymousRoomActivity activity = weakReference.get();
            SecureCommDBManager accountDB = SecureCommDBManager.getInstance(account);
            Log.d(TAG, "LeaveGroupHandler Looper:" + this.getLooper());
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29:
                    InviteeData inviteeData = (InviteeData) msg.obj;
                    // Statuses 1, 31 and 51 all count as having left. The local group is deleted,
                    // the room is closed and the group info is fetched again from the API.
                    if (inviteeData.getStatus() == 1) {
                        activity.hideProgressDialog();
                        accountDB.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    } else if (inviteeData.getStatus() == 31 || inviteeData.getStatus() == 51) {
                        activity.hideProgressDialog();
                        accountDB.deleteGroup(groupInfo.getId());
                        activity.finishWithAnimate();
                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                    } else {
                        activity.hideProgressDialog();
                        Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // what 31 means the user lacks permission, shown as a dialog. what 30 is a service
                // failure, shown as a toast.
                case 31:
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tittle_no_permission)).setMessage(activity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null).show();
                    break;
                case 30:
                    Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    private static class UpdateProgressBarHandler extends Handler {
        GroupChatMessageAdapter adapter;

        UpdateProgressBarHandler() {
            super();
        }

        public void setAdapter(GroupChatMessageAdapter chatRoomMessageAdapter) {
            adapter = chatRoomMessageAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
            long msgId;
            switch (msg.what) {
                case 0:
                    // what 0 carries the message id as a boxed long in obj and the progress in
                    // arg1.
                    msgId = (long) msg.obj;
                    int curProgress = msg.arg1;
                    HashMap<Long, Integer> videoMsgPlayStatusMap = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Once the play status for this message exists and is anything other than 2,
                    // the progress bar is removed. All queued progress updates are dropped,
                    // including those for other messages.
                    if (videoMsgPlayStatusMap != null && videoMsgPlayStatusMap.containsKey(msgId) && videoMsgPlayStatusMap.get(msgId) != 2) {
                        adapter.removeVideoProgress(msgId);
                        removeMessages(0);
                    } else {
                        adapter.setVideoProgress(msgId, curProgress);
                    }
                    break;
                case 1:
                    msgId = (long) msg.obj;
                    adapter.removeVideoProgress(msgId);
                    // what 1 ends progress for the message and cancels every pending what-0
                    // update.
                    removeMessages(0);
                    break;
            }
        }
    }

    private static class MyUiHandler extends Handler {
        private static final int MSG_TYPING_COUNTDOWN = 20;
        private final WeakReference<AnonymousRoomActivity> mActivity;
        private static final String[] dots = {".", "..", "..."};
        private int mIsTypingDotsIndex = 0;
        private int MAX_DISPLAY_COUNTS = 3;
        private int MAX_DISPLAY_LENGTH = 25;
        private int mCurrentDisplayCount = 0;
        private boolean fStop = true;


        public MyUiHandler(AnonymousRoomActivity activity) {
            super();
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AnonymousRoomActivity activity = mActivity.get();
            // The typing indicator is suppressed for rooms with more than 100 members and for
            // users who have not joined. Pending ticks then simply stop being rescheduled.
            if (activity == null || activity.groupInfo.getMemberCount() > 100)
                return;
            if (activity.groupInfo.getRelation() != 1)
                return;

            switch (msg.what) {
                case MSG_TYPING_COUNTDOWN:
                    if (activity.mTypingMessageList.size() > 0) {
                        mCurrentDisplayCount = 0;
                        StringBuffer typingNames = new StringBuffer();
                        try {
                            //Go through the item in the type list. Remove the item if the item is there for 5 seconds and create the string of typing user's name to show at the bottom.

                            ArrayList<TypingMessageBean> typingMessageBeans = new ArrayList<>(activity.mTypingMessageList);
                            Iterator it = typingMessageBeans.iterator();
                            while (it.hasNext()) {
                                TypingMessageBean item = (TypingMessageBean) it.next();
                                // Typing entries older than 5000 ms are left out of the displayed
                                // names.
                                if (item.receive_time + 5000L < System.currentTimeMillis()) {
                                    it.remove();
                                } else if (mCurrentDisplayCount < MAX_DISPLAY_COUNTS) {
                                    Contact fromContact = GlobalData.getInstance(activity.account).getContact(item.from);
                                    if (fromContact != null) {
                                        typingNames.append(fromContact.getNameForDisplay()).append(',');
                                        mCurrentDisplayCount++;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        if (typingNames.length() > 0) {
                            // This drops the trailing comma left by the append loop.
                            typingNames.deleteCharAt(typingNames.lastIndexOf(","));

                            // The joined names are cut to 25 characters. A 32-character list keeps
                            // only its first 25 characters, even mid-name.
                            if (typingNames.length() > MAX_DISPLAY_LENGTH) {
                                typingNames.delete(MAX_DISPLAY_LENGTH, typingNames.length());
                            }
                            //Create the is-typing message
                            String typingMessage = activity.getString(R.string.item_is_typing, "");
                            // The dots cycle through ".", "..", "..." on successive 500 ms ticks
                            // because the index is taken modulo 3.
                            typingMessage += MyUiHandler.dots[(mIsTypingDotsIndex++) % MyUiHandler.dots.length];

                            activity.textUserName.setText(typingNames.toString());
                            activity.textIsTyping.setText(typingMessage);
                            // The next tick is scheduled only while the handler is started. After
                            // stop() the indicator freezes on its last text.
                            if (!fStop)
                                sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500L);
                        } else {
                            //nobody is typing in current room
                            activity.textIsTyping.setText("");
                            activity.textUserName.setText("");
                            mIsTypingDotsIndex = 0;
                            stop();
                        }
                    } else {
                        //nobody is typing in current room
                        activity.textIsTyping.setText("");
                        activity.textUserName.setText("");
                        mIsTypingDotsIndex = 0;
                        stop();
                    }
                    break;
                default:
                    break;
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            // start() does nothing if the loop is already running, so repeated typing events never
            // stack parallel 500 ms loops.
            if (fStop) {
                fStop = false;
                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }

    public static class UiHandler extends Handler {
        static final int REFRESH_CHAT_LIST = 0;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;
        static final int ENCRYPTION_SUCCESS = 1;

        private final long TIME_BETWEEN_REFRESHING = 500L; // 500ms
        private long lastRefreshTime = 0L;

        private AnonymousRoomActivity chatRoomActivity;

        UiHandler(AnonymousRoomActivity chatRoomActivity, HandlerThread thread) {
            // This handler runs on the given HandlerThread's looper, not the main thread. View
            // work must go through runOnUiThread, as SELECT_LAST_ITEM does.
            super(thread.getLooper());
            this.chatRoomActivity = chatRoomActivity;
        }

        void setActivity(AnonymousRoomActivity chatRoomActivity) {
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Nothing is refreshed until the user has joined the room (relation 1). Messages
            // arriving before that are dropped, not deferred.
            if (chatRoomActivity.groupInfo.getRelation() != 1)
                return;

            ArrayList unreadMessages = new ArrayList<>();

            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM || msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                // Refreshes are throttled to one per 500 ms. If lastRefreshTime is 10000 and
                // SyncTimeUtil reports 10200, waitingTime is 300, so the request is reposted 300
                // ms later instead of running now.
                long waitingTime = (lastRefreshTime + TIME_BETWEEN_REFRESHING) - SyncTimeUtil.getTime();
                if (waitingTime > 0) {
                    // A pending to-bottom refresh is kept separate so that it is never merged into
                    // a plain refresh and its scroll is not lost. Every other throttled kind
                    // collapses into at most one queued REFRESH_CHAT_LIST.
                    if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                        if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, waitingTime);
                        }
                    } else {
                        if (!hasMessages(REFRESH_CHAT_LIST)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST, waitingTime);
                        }
                    }

                    return;
                }

                // This decides the scroll behaviour after the throttle passes. An explicit
                // to-bottom request, or a user already at the last message, becomes
                // REFRESH_CHAT_LIST. Otherwise the list refreshes without moving.
                // REFRESH_CHAT_LIST_TO_BOTTOM has no case of its own below, so this rewrite is
                // what lets it run.
                if (!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM) {
                    msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                } else {
                    msg.what = REFRESH_CHAT_LIST;
                }
            }

            // Every handled message, including SELECT_LAST_ITEM and REFRESH_CHAT_LIST_TO_UNREAD,
            // resets the throttle window. Any of them therefore pushes the next list refresh back
            // by up to 500 ms.
            lastRefreshTime = SyncTimeUtil.getTime();
            switch (msg.what) {
                case REFRESH_CHAT_LIST:
                    handleRefreshChatList(chatRoomActivity, unreadMessages);
                    break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM:
                    handleRefreshChatListWithoutScrollToBottom(chatRoomActivity, unreadMessages);
                    break;
                case SELECT_LAST_ITEM:
                    chatRoomActivity.runOnUiThread(() -> chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1));
                    break;
                case REFRESH_CHAT_LIST_TO_UNREAD:
                    handleRefreshChatListToUnread(chatRoomActivity, unreadMessages);
                    break;

            }
        }
    }
}
