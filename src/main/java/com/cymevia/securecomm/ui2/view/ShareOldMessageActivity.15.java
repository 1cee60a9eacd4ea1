package com.cymevia.securecomm.ui2.view;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat screen for one contact's messages. Many of the listener and base-class callbacks it
 * implements are left empty here.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {

    private static final String TAG = ShareOldMessageActivity.class.getSimpleName();

    private ShareOldMessageAdapter adapter;

    private SecureCommDBManager dbManager;

    private boolean isLoadDataNotFromNewest;

    private int unreadCount = 0;

    private boolean fCreate = true;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();

    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    private Contact contact;
    private boolean isCalling = false;



    private BottomSheetDialog mBottomSheetDialog;



    private BottomSheetBehavior mBehavior;
    private View bottomSheet;
    private TextView textMute;


    private void showMuteBottomSheet() {

        // Any expanded sheet is collapsed before the mute choices are shown.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }


        final View bottomSheetView = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);

        View lyt30Minutes = bottomSheetView.findViewById(R.id.lyt30Minutes);
        View lyt2Hours = bottomSheetView.findViewById(R.id.lyt2Hours);
        View lyt8Hours = bottomSheetView.findViewById(R.id.lyt8Hours);
        View lytCustomize = bottomSheetView.findViewById(R.id.lytCustomize);
        View lytUntilTurnBackOn = bottomSheetView.findViewById(R.id.lytUntilTurnBackOn);
        View lytCancel = bottomSheetView.findViewById(R.id.lytCancel);

        lyt30Minutes.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 1800000 ms is 30 minutes. The other rows pass 7200000 (2 hours) and 28800000 (8
            // hours).
            updateKeepMuteMillisecond(1800000L);
        });


        lyt2Hours.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(7200000L);
        });



        lyt8Hours.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(28800000L);
        });



        lytCustomize.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });



        lytUntilTurnBackOn.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // -1 selects an open-ended mute.
            updateKeepMuteMillisecond(-1L);
        });


        lytCancel.setOnClickListener((e) -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });








        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(bottomSheetView);



        if (Build.VERSION.SDK_INT >= 21) {
            if(mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();

        // The field is cleared on dismiss, which is why every row checks it for null before
        // dismissing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    // -1 mutes until turned back on, 0 unmutes, anything else mutes for that many milliseconds from now
    private void updateKeepMuteMillisecond(long keepMuteMillisecond){
        if(keepMuteMillisecond == -1L) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(true);
        } else if(keepMuteMillisecond == 0L) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(false);
        } else {
            // A timed mute is stored as an absolute expiry on synced time, for example now 1000000
            // plus 1800000 gives 2800000. The mute flag stays false, so whether the contact is
            // muted comes from that expiry.
            keepMuteMillisecond += SyncTimeUtil.getTime();
            contact.setKeepMuteMillisecond(keepMuteMillisecond);
            contact.setMute(false);
        }


        // The button reflects Tools.isMute rather than the raw flag, so timed and open-ended mutes
        // look the same.
        if(Tools.isMute(contact)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        // The no-disturb icon is left alone while the contact is blocked.
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }


        // The change is written to the database first, then pushed into the in-memory contact
        // cache.
        SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
        GlobalData.getInstance(account).addContact(contact);
    }




    @Override
    protected boolean isCurrentChatroom(Object chatroom) {
        // This screen never counts as the current chat room.
        return false;
    }

    @Override
    protected void handleQuickChatSearchAction() {
    }

    @Override
    protected void setQuickChatUI(boolean quickChatMode) {
    }

    @Override
    protected void setQuickChatMode(QuickChatType type) {

    }

    @Override
    protected void goToScheduleDetailPage() {
    }



    /**
     * setAdapter must be called before any message arrives, because both cases use the adapter
     * without a check. In case 0, msg.obj holds the message id as a long and arg1 holds the
     * playback position.
     */
    private static class UpdateProgressBarHandler extends Handler {
        ShareOldMessageAdapter adapter;

        UpdateProgressBarHandler() {
        }

        public void setAdapter(ShareOldMessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    long currentMstId = (long) msg.obj;
                    int currentPosition = msg.arg1;
                    HashMap<Long, Integer> playStatus = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // A tracked play status other than 2 ends progress display for that message
                    // and drops every queued what=0 update.
                    if (playStatus != null && playStatus.containsKey(currentMstId)
                            && playStatus.get(currentMstId) != 2
                    ) {
                        adapter.removeVideoProgress(currentMstId);
                        removeMessages(0);
                        return;
                    }
                    adapter.setVideoProgress(currentMstId, currentPosition);
                }
                break;
                case 1: {
                    long mstId = (long) msg.obj;
                    adapter.removeVideoProgress(mstId);
                    // Stopping removes all pending progress ticks, not just the ones for this id.
                    removeMessages(0);
                }
            }
        }
    }

    /**
     * Refreshes burn-after-read countdowns on visible rows once a second while started. The list
     * is held strongly and the activity only weakly.
     */
    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList;
        private final WeakReference<ShareOldMessageActivity> mActivity;
        private boolean fStop = true;

        CountDownHandler(ListView messageList, ShareOldMessageActivity activity) {
            this.messageList = messageList;
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean hasVisible = false;
            for (int i = messageList.getFirstVisiblePosition(); i <= messageList.getLastVisiblePosition(); i++) {
                // getChildAt works on visible children, so the list position is offset by the
                // first visible position.
                View view = messageList.getChildAt(i - messageList.getFirstVisiblePosition());
                ChatMessageHolder messageHolder = (ChatMessageHolder) view.getTag();

                if (messageHolder.message.isReadToDeleteMsg() && messageHolder.message.getBurn_time() != 0) {
                    // This guards positions that lie beyond the adapter's item count.
                    if (i < messageList.getAdapter().getCount()) {
                        if (((ShareOldMessageAdapter) messageList.getAdapter()).updateCountDownText(i, view, messageList)) {
                            hasVisible = true;
                        }
                    }
                }
            }

            if (hasVisible) {
                ((ShareOldMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }

            // A tick re-arms itself only while not stopped, so stop() ends the loop even if a tick
            // is already running.
            if (!fStop) {
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            }

            ShareOldMessageActivity activity = mActivity.get();
            if (activity != null) {
                // The same tick also resets the call button icon once a call flagged as in
                // progress has ended.
                if (activity.isCalling) {
                    if (!activity.isRtcCalling()) {
                        if (activity.btnRtcCall != null) {
                            activity.btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(activity, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
                        }
                        activity.isCalling = false;
                    }
                }
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_COUNTDOWN);
        }

        public void start() {
            fStop = false;
            sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    public static class UiHandler extends Handler {
        static final int REFRESH_CHAT_LIST = 0;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;

        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CD = 300;
        private long lastRefreshTime = 0;
        private ShareOldMessageActivity chatRoomActivity;

        UiHandler(ShareOldMessageActivity chatRoomActivity) {
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<ChatMessage> chatMessages = new ArrayList<>();

            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM) {
                // Refreshes are throttled to one per REFRESH_CD ms. If the last one ran at 1000
                // and it is now 1100, cd is 200, so a single REFRESH_CHAT_LIST is queued for 200
                // ms later and this message is dropped.
                long cd = lastRefreshTime + REFRESH_CD - SyncTimeUtil.getTime();
                if (cd > 0) {
                    // Skipping when one is already pending keeps a burst of requests down to a
                    // single deferred refresh.
                    if (!hasMessages(REFRESH_CHAT_LIST)) {
                        sendEmptyMessageDelayed(REFRESH_CHAT_LIST, cd);
                    }
                    return;
                }

                // The kind of refresh is chosen when it runs, not when it was asked for. The list
                // only jumps to the bottom if the user was already at the last message.
                if (chatRoomActivity.isAtLastMessage()) {
                    msg.what = UiHandler.REFRESH_CHAT_LIST;
                } else {
                    msg.what = UiHandler.REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                }
            }

            // Every message kind stamps this, including SELECT_LAST_ITEM and
            // REFRESH_CHAT_LIST_TO_UNREAD, so any of them delays the next list refresh.
            lastRefreshTime = SyncTimeUtil.getTime();


            switch (msg.what) {
                case REFRESH_CHAT_LIST: {
                    Log.d(TAG, "REFRESH_CHAT_LIST ");

                    chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), chatMessages);

                    chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                    ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages, chatRoomActivity.getSendRead(), -1, true);


                    // On an empty adapter this selects position -1.
                    chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                    // If the newest message came from the contact, pending typing notices are
                    // dropped. Starting the typing handler on an empty list makes its first tick
                    // clear the typing labels and stop.
                    if (!chatMessages.isEmpty()) {
                        if (chatMessages.get(chatMessages.size() - 1).getOwner().equals(chatRoomActivity.contact.getAccountName())) {
                            chatRoomActivity.mTypingMessageList.clear();
                            chatRoomActivity.myUiHandler.start();
                        }
                    }


                }
                break;
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM: {
                    Log.d(TAG, "REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM ");


                    // If the window no longer starts at the newest message, newer data is loaded
                    // instead of reloading from offset 0, so the user's place is kept.
                    if (chatRoomActivity.isLoadDataNotFromNewest) {
                        chatRoomActivity.loadNewerData(false);
                    } else {
                        chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), chatMessages);

                        chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                        ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages, chatRoomActivity.getSendRead(), -1, true);
                    }

                    if (chatRoomActivity.unreadCount > 0) {
                        chatRoomActivity.textNewMessageCount.setVisibility(View.VISIBLE);
                        chatRoomActivity.textNewMessageCount.setText(String.valueOf(chatRoomActivity.unreadCount));
                    } else {
                        chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                    }
                }
                break;
                case SELECT_LAST_ITEM: {
                    chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                }
                break;
                case REFRESH_CHAT_LIST_TO_UNREAD:{
                    // The returned position is where the list should land when opened at the
                    // unread messages; -1 means there is none.
                    int currentPos = chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0,
                            chatRoomActivity.getDisplayCount(), chatMessages);
                    chatRoomActivity.updateDisplayCount(chatMessages.size(), false, true);
                    ((ShareOldMessageAdapter) chatRoomActivity.messageList.getAdapter()).setChatMessage(chatMessages,
                            chatRoomActivity.getSendRead(), currentPos, true);
                    chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);

                    // The first load and the no-position case both land on the last message.
                    // fCreate is cleared afterwards, so only the first load ignores currentPos.
                    if(chatRoomActivity.fCreate || (currentPos == -1)){
                        chatRoomActivity.messageList.setSelection(chatMessages.size() - 1);
                    } else {
                        chatRoomActivity.messageList.setSelection(currentPos);
                    }

                    chatRoomActivity.fCreate = false;
                }
            }
        }
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    public void onContactNameClick(String accountName) {

    }


    @Override
    public void setVideoUploadingProgress(long id, int progress, boolean isUpload) {

    }


    @Override
    public void refreshRoomUI() {

    }


    @Override
    public void connectionLost(Throwable throwable) {

    }


    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }


    @Override
    void goFreeCall(boolean freeCall) {

    }

    private void goSafebox() {

    }


    @Override
    public void onMapClick(Object o) {

    }


    @Override
    public void onGoToCheckClick() {

    }


    /**
     * Shows who is typing, re-drawn every 500 ms with cycling dots. It stops by itself once no
     * notice is still fresh.
     */
    private static class MyUiHandler extends Handler {

        private static final int MSG_TYPING_COUNTDOWN = 20;
        private static final String[] dots = {".", "..", "..."};

        private int mIsTypingDotsIndex = 0;

        private int MAX_DISPLAY_COUNTS = 3;

        private int MAX_DISPLAY_LENGTH = 27;

        private int mCurrentDisplayCount = 0;

        private final WeakReference<ShareOldMessageActivity> mActivity;

        private boolean fStop = true;

        public MyUiHandler(ShareOldMessageActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareOldMessageActivity activity = mActivity.get();
            if (activity == null) return;
            if (msg.what != MSG_TYPING_COUNTDOWN) {
                return;
            }

            if (activity.mTypingMessageList.size() > 0) {
                mCurrentDisplayCount = 0;
                StringBuffer label = new StringBuffer();

                Iterator<TypingMessageBean> it = activity.mTypingMessageList.iterator();
                while (it.hasNext()) {
                    TypingMessageBean item = it.next();

                    // typing notices expire after five seconds
                    if ((item.receive_time + 5000L) < System.currentTimeMillis()) {
                        it.remove();
                    } else {
                        // At most MAX_DISPLAY_COUNTS names are shown. The break leaves later
                        // entries, expired or not, for the next tick.
                        if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                            break;
                        } else {
                            mCurrentDisplayCount++;
                            label.append(activity.contact.getNameForDisplay());
                            label.append(',');
                        }
                    }
                }

                if (label.length() > 0) {
                    // This removes the trailing separator left by the loop.
                    label.deleteCharAt(label.lastIndexOf(","));

                    if (label.length() > MAX_DISPLAY_LENGTH) {
                        label.delete(MAX_DISPLAY_LENGTH, label.length() - 1);
                    }
                    String typingText = activity.getString(R.string.item_is_typing, "")
                            + dots[mIsTypingDotsIndex++ % dots.length];


                    activity.textUserName.setText(label.toString());
                    activity.textIsTyping.setText(typingText);

                    if (!fStop) {
                        sendEmptyMessageDelayed(MSG_TYPING_COUNTDOWN, 500);
                    }
                } else {
                    activity.textIsTyping.setText("");
                    activity.textUserName.setText("");
                    mIsTypingDotsIndex = 0;
                    stop();
                }
            } else {
                activity.textIsTyping.setText("");
                activity.textUserName.setText("");
                mIsTypingDotsIndex = 0;
                stop();
            }
        }

        public void stop() {
            fStop = true;

            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            ShareOldMessageActivity activity = mActivity.get();
            if (activity == null) return;

            // Starting only when stopped keeps repeated calls from queuing parallel ticks. Bot
            // accounts never show the indicator.
            if (fStop && !activity.contact.isBotAccount()) {

                fStop = false;

                sendEmptyMessage(MSG_TYPING_COUNTDOWN);
            }
        }
    }

}
