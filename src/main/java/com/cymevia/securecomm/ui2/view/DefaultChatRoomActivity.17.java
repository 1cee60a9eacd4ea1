package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat screen for a single contact. It keeps the message list, typing indicator, burn countdowns
 * and quick chat strip in step with the database and with incoming messages.
 */
public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener  {
    private static final String TAG;

    private ChatMessageAdapter adapter;
    private Contact contact;
    /**
     * Shown in the new message badge only while above zero.
     */
    private int unreadCount = 0;

    private SecureCommDBManager dbManager;
    private boolean fCreate = true;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    /**
     * Created with the activity, so it uses that thread's looper and sets views directly. It holds
     * the activity weakly.
     */
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    /**
     * When true, a refresh loads only newer messages instead of reloading from the newest.
     */
    private boolean isLoadDataNotFromNewest;
    /**
     * Cleared by the countdown ticker once the call has ended.
     */
    private boolean isCalling = false;


    private void sendVideoAction(String path, boolean flag) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            sendVideo(path, flag);
        }
    }


    private void saveImageAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(ChatMessage message) {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveFile(message);
        }
    }




    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        super.onTextChanged(s, start, before, count);

        // Each keystroke cancels the previous suggestion lookup, so a slow older result cannot
        // replace a newer one.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }

        // No sticker suggestions while editing or quoting. The cancelled lookup above is still not
        // restarted.
        if (currentState == MenuState.EditMenu) {

            return;
        }

        if (currentState == MenuState.QuoteMenu) {
            return;
        }

        // Empty text or the suggestion setting turned off hides the suggestion frame.
        if (s.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
            stickerSuggestionDisposable = getSuggestionSticker(s.toString()).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
                        if (list.size() > 0) {
                            loadStickerSuggestionData(list);
                            showMenu(MenuState.StickerSuggestionMenu);
                        } else {
                            stickerSuggestionMainFrame.setVisibility(View.GONE);
                        }
                    });
        } else {
            stickerSuggestionMainFrame.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleQuickChatSearchAction() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    @Override
    protected void setQuickChatUI(boolean bMove) {

        if (quickChatAdapter != null) {
            quickChatAdapter.setCurrentChat(contact);
            String quickChatMode = PreferenceUtil.getInstance().getQuickChatType(account);

            // Bot chats never show the quick chat row or grid, whatever is stored.
            if (contact.isBotAccount()) {
                quickChatMode = "TYPE_GONE";
            }

            switch (quickChatMode) {
                case "TYPE_GONE":
                    break;
                case "TYPE_ONE_ROW":
                    if (bMove) {
                        int index = 0;
                        // Finds the current chat's position. If it is not present, index ends
                        // equal to the list size.
                        for (ChatBean chatBean : quickChatItemList) {
                            Object obj = chatBean.getChatRoom();
                            if (obj instanceof ChatRoom
                                    && ((ChatRoom) obj).getAccountName().equals(contact.getAccountName())) {
                                break;
                            }
                            index++;
                        }

                        int right = Tools.getScreenWidth(this);
                        // Offset is half the screen width minus Tools.dpToPx(22). With a 1080 px
                        // width and 66 px from dpToPx, the item starts 474 px in.
                        right = (right / 2) - Tools.dpToPx(22);
                        quickGridLayoutManager.scrollToPositionWithOffset(index, right);

                    }
                    break;
                case "TYPE_GRID":
                    if (bMove) {
                        int index = 0;
                        for (ChatBean chatBean : quickChatItemList) {
                            Object obj = chatBean.getChatRoom();
                            if (obj instanceof ChatRoom
                                    && ((ChatRoom) obj).getAccountName().equals(contact.getAccountName())) {
                                break;
                            }
                            index++;
                        }
                        quickGridLayoutManager.scrollToPositionWithOffset(index, 0);
                    }
                    break;
            }
            // The quick chat row stays hidden while search is open.
            if (currentState == MenuState.SearchMenu) {
                quickChatLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setQuickChatMode(BaseChatRoomActivity.QuickChatType type) {
        // Nothing is stored when there is no contact or the chat is a bot.
        if (contact != null && !contact.isBotAccount()) {
            PreferenceUtil.getInstance().setQuickChatType(quickChatType, account);
        }
    }

    @Override
    protected boolean isCurrentChatroom(Object chatRoom) {
        // Requires contact to be set, since its account name is read without a null check.
        return (chatRoom instanceof ChatRoom) && ((ChatRoom) chatRoom).getAccountName().equals(contact.getAccountName());
    }


    private boolean isInArea(int x, int y, int left, int top, int width, int height) {
        // Half-open bounds: with left 10 and width 5, x from 10 to 14 is inside.
        return (x >= left && x < left + width && y >= top && y < top + height);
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
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    public void onContactNameClick(String userName) {

    }

    private static class UpdateProgressBarHandler extends Handler {
        /**
         * Must be set before any message arrives, since handleMessage uses adapter without a null
         * check.
         */
        public void setAdapter(ChatMessageAdapter adapter) {
            this.adapter = adapter;
        }

        ChatMessageAdapter adapter;

        UpdateProgressBarHandler() {

        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    long id = (long) message.obj;
                    int progress = message.arg1;
                    HashMap<Long, Integer> map = DataManager.getInstance().getVideoMsgPlayStatusMap();
                    // Progress is dropped once the play status for this id is anything other than
                    // 2. That removes every pending progress message, for all ids.
                    if (map != null && map.containsKey(id) && map.get(id).intValue() != 2) {
                        adapter.removeVideoProgress(id);
                        removeMessages(0);
                    } else {
                        adapter.setVideoProgress(id, progress);
                    }
                    break;
                case 1:
                    id = (long) message.obj;
                    adapter.removeVideoProgress(id);
                    removeMessages(0);
                    break;
            }
        }
    }

    private static class CountDownHandler extends Handler {
        private static final int MSG_COUNTDOWN = 15;
        private ListView messageList;
        private final WeakReference<DefaultChatRoomActivity> mActivity;
        private boolean fStop = true;

        CountDownHandler(ListView listView, DefaultChatRoomActivity activity) {
            messageList = listView;
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Ticks every 1000 ms while started, updating countdown text only for visible rows.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean bRefresh = false;
            for (int i = messageList.getFirstVisiblePosition(); i <= messageList.getLastVisiblePosition(); i++) {
                // Child views are indexed from the first visible row, not from the adapter
                // position.
                View v = messageList.getChildAt(i - messageList.getFirstVisiblePosition());
                ChatMessageHolder holder = (ChatMessageHolder) v.getTag();
                if (holder.message.isReadToDeleteMsg() && holder.message.getBurn_time() != 0) {
                    // Skips visible positions that are beyond the adapter's count.
                    if (i < messageList.getAdapter().getCount()) {
                        if (((ChatMessageAdapter) messageList.getAdapter()).updateCountDownText(i, v, messageList)) {
                            bRefresh = true;
                        }
                    }
                }
            }
            // A single notifyDataSetChanged per tick, however many rows changed.
            if (bRefresh) {
                ((ChatMessageAdapter) messageList.getAdapter()).notifyDataSetChanged();
            }
            // The next tick is scheduled before the call check. That check also needs a live
            // activity that is in a call.
            if (!fStop) {
                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            }
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null && activity.isCalling) {
                // When the call has ended, the call button icon and isCalling are reset. Later
                // ticks then skip this block.
                if (activity.isRtcCalling() == false) {
                    if (activity.btnRtcCall != null) {
                        activity.btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(activity,
                                R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
                    }
                    activity.isCalling = false;
                }
                activity.checkUpdateKeywordMessages();
                activity.checkUpdateNoLinkMessages();
            }
        }

        /**
         * A tick already running sees fStop and does not reschedule.
         */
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

        private DefaultChatRoomActivity chatRoomActivity;
        static final int REFRESH_CHAT_LIST = 0;
        static final int REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM = 2;
        static final int SELECT_LAST_ITEM = 3;
        static final int REFRESH_CHAT_LIST_TO_UNREAD = 4;
        static final int REFRESH_CHAT_LIST_TO_BOTTOM = 5;
        private long lastRefreshTime = 0;

        UiHandler(DefaultChatRoomActivity chatRoomActivity, HandlerThread handlerThread) {
            // This handler runs on the given HandlerThread's looper, so database reads happen off
            // the main thread. Every view change must go through runOnUiThread.
            super(handlerThread.getLooper());
            this.chatRoomActivity = chatRoomActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A new list for each message. The worker fills it, and only the posted UI lambda
            // reads it afterwards.
            List<ChatMessage> messageList = new ArrayList<>();
            // Refreshes are throttled to one every 500 ms
            if (msg.what == REFRESH_CHAT_LIST || msg.what == REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM || msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                // Computes how long until 500 ms have passed since the last refresh. With the last
                // refresh at 1000 and now 1200, refreshInt is 300, so the refresh is re-posted 300
                // ms later instead of running now.
                long refreshInt = lastRefreshTime + 500 - SyncTimeUtil.getTime();
                if (refreshInt > 0) {
                    if (msg.what == REFRESH_CHAT_LIST_TO_BOTTOM) {
                        // Only one delayed bottom refresh is kept pending. Repeated requests
                        // inside the window collapse into it.
                        if (!hasMessages(REFRESH_CHAT_LIST_TO_BOTTOM)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST_TO_BOTTOM, refreshInt);
                        }
                    } else {
                        // Plain and no-scroll refreshes both collapse into a single delayed
                        // REFRESH_CHAT_LIST. The scroll choice is made again when it runs.
                        if (!hasMessages(REFRESH_CHAT_LIST)) {
                            sendEmptyMessageDelayed(REFRESH_CHAT_LIST, refreshInt);
                        }
                    }
                    return;
                } else {
                    // Reads as "at the last message, or asked to go to the bottom". In either case
                    // the refresh becomes REFRESH_CHAT_LIST and scrolls down. Otherwise it becomes
                    // a refresh that keeps the scroll position. This is why the switch has no case
                    // for REFRESH_CHAT_LIST_TO_BOTTOM.
                    if (!(!chatRoomActivity.isAtLastMessage() && msg.what != REFRESH_CHAT_LIST_TO_BOTTOM)) {
                        msg.what = REFRESH_CHAT_LIST;
                    } else {
                        msg.what = REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM;
                    }
                }
            }
            // This runs for every message that gets past the throttle, including SELECT_LAST_ITEM
            // and REFRESH_CHAT_LIST_TO_UNREAD. Those also push back the next list refresh by 500
            // ms.
            lastRefreshTime = SyncTimeUtil.getTime();

            int messageId = -1;

            switch (msg.what) {
                case SELECT_LAST_ITEM: {
                    // Selection is posted to the UI thread because this handler runs on a worker
                    // looper.
                    chatRoomActivity.runOnUiThread(() -> chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1));
                    break;
                }

                case REFRESH_CHAT_LIST: {
                    Log.d(TAG, "REFRESH_CHAT_LIST ");
                    messageId = -1;
                    chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);

                    // Always -1 in this branch, so no unread anchor is passed to the adapter.
                    final int finalUnreadPosition = messageId;

                    chatRoomActivity.runOnUiThread(() -> {

                        chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                        ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                        adapter.setContact(chatRoomActivity.contact);
                        adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), finalUnreadPosition, true);
                        chatRoomActivity.messageList.setSelection(chatRoomActivity.messageList.getAdapter().getCount() - 1);

                        // The contact's latest message ends their typing. Clearing the list and
                        // starting the ticker makes the next tick find it empty, blank the labels
                        // and stop.
                        if (messageList.size() > 0 && messageList.get(messageList.size() - 1).getOwner().equals(chatRoomActivity.contact.getAccountName())) {
                            chatRoomActivity.mTypingMessageList.clear();
                            chatRoomActivity.myUiHandler.start();
                        }
                    });
                    break;
                }
                case REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM: {
                    Log.d(TAG, "REFRESH_CHAT_LIST_WITHOUT_SCROLL_TO_BOTTOM ");

                    // While the list shows an older range, only newer rows are loaded, so the
                    // current position is not reset to the newest page.
                    if (chatRoomActivity.isLoadDataNotFromNewest) {
                        chatRoomActivity.loadNewerData(false);
                    } else {
                        chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);
                        chatRoomActivity.runOnUiThread(() -> {
                            chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                            ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                            adapter.setContact(chatRoomActivity.contact);
                            adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), -1, true);
                        });
                    }
                    chatRoomActivity.runOnUiThread(() -> {
                        if (chatRoomActivity.unreadCount > 0) {
                            chatRoomActivity.textNewMessageCount.setVisibility(View.VISIBLE);
                            chatRoomActivity.textNewMessageCount.setText(String.valueOf(chatRoomActivity.unreadCount));
                        } else {
                            chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                        }
                    });
                    break;
                }
                case REFRESH_CHAT_LIST_TO_UNREAD: {
                    messageId = chatRoomActivity.dbManager.getMessages(chatRoomActivity.contact, 0, chatRoomActivity.getDisplayCount(), messageList);
                    int finalMessageId1 = messageId;
                    chatRoomActivity.runOnUiThread(() -> {
                        chatRoomActivity.updateDisplayCount(messageList.size(), false, true);

                        ChatMessageAdapter adapter = (ChatMessageAdapter) chatRoomActivity.messageList.getAdapter();

                        adapter.setContact(chatRoomActivity.contact);
                        adapter.setChatMessage(messageList, chatRoomActivity.getSendRead(), finalMessageId1, true);
                        chatRoomActivity.textNewMessageCount.setVisibility(View.GONE);
                        // -1 from getMessages means no position to jump to, so the last loaded row
                        // is selected.
                        if (finalMessageId1 == -1) {
                            chatRoomActivity.messageList.setSelection(messageList.size() - 1);
                        } else {
                            chatRoomActivity.messageList.setSelection(finalMessageId1);
                        }
                        // Marks that the first jump to unread has been done.
                        chatRoomActivity.fCreate = false;
                    });
                    break;
                }
                default:

                    break;
            }
        }
    }


    public class AddFriendOnClickListener implements View.OnClickListener {
        Contact contact;

        AddFriendOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View view) {
            showProgressDialog();
            modifyContact(contact);
        }
    }

    private static class MyUiHandler extends Handler {
        private static final String[] dots = {".", "..", "..."};
        private static final int MSG_TYPING_COUNTDOWN = 20;
        private int mIsTypingDotsIndex = 0;
        private int MAX_DISPLAY_COUNTS = 3;
        private int MAX_DISPLAY_LENGTH = 27;
        private int mCurrentDisplayCount = 0;
        private boolean fStop = true;
        private final WeakReference<DefaultChatRoomActivity> mActivity;

        public MyUiHandler(DefaultChatRoomActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ticks arriving after the activity is collected do nothing.
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_TYPING_COUNTDOWN:
                        if (activity.mTypingMessageList.size() > 0) {
                            mCurrentDisplayCount = 0;
                            StringBuffer buffer = new StringBuffer();
                            Iterator<TypingMessageBean> it = activity.mTypingMessageList.iterator();
                            while (it.hasNext()) {
                                TypingMessageBean typingMessageBean = it.next();

                                /* remove typing message after 5 sec for UI*/
                                if (typingMessageBean.receive_time + 5000 < System.currentTimeMillis()) {
                                    it.remove();
                                    continue;
                                }

                                // At most MAX_DISPLAY_COUNTS names are joined, one per fresh
                                // entry.
                                if (mCurrentDisplayCount >= MAX_DISPLAY_COUNTS) {
                                    break;
                                }

                                mCurrentDisplayCount++;

                                buffer.append(activity.contact.getNameForDisplay());
                                buffer.append(',');
                            }
                            if (buffer.length() > 0) {
                                // Drops the trailing comma left by the loop.
                                buffer.deleteCharAt(buffer.lastIndexOf(","));
                                int length = buffer.length();
                                if (length > MAX_DISPLAY_LENGTH) {
                                    // Deletes up to but not including the last character. A
                                    // 35-char buffer keeps its first 27 chars plus the final char,
                                    // 28 in all.
                                    buffer.delete(MAX_DISPLAY_LENGTH, buffer.length() - 1);
                                }

                                String typingStr = activity.getString(R.string.item_is_typing, "");
                                // Cycles ".", "..", "..." on each 500 ms tick. The index is reset
                                // to 0 whenever the indicator is cleared.
                                typingStr = typingStr + dots[mIsTypingDotsIndex++ % dots.length];
                                activity.textUserName.setText(buffer.toString());
                                activity.textIsTyping.setText(typingStr);

                                // Reschedules every 500 ms until stop is called.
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
                        break;
                    default:
                }
            }
        }

        public void stop() {
            fStop = true;
            removeMessages(MSG_TYPING_COUNTDOWN);
        }

        public void start() {
            DefaultChatRoomActivity activity = mActivity.get();
            if (activity != null) {
                // Only posts when stopped, so repeated start calls never run two tick chains at
                // once. Bot chats never show typing.
                if (fStop) {
                    if (!activity.contact.isBotAccount()) {
                        fStop = false;
                        sendEmptyMessage(MSG_TYPING_COUNTDOWN);
                    }
                }
            }
        }
    }
}
