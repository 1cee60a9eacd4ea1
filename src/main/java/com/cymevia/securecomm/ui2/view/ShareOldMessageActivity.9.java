package com.cymevia.securecomm.ui2.view;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Chat room screen that opens with every message showing a checkbox in forward-selection mode. It
 * pages messages from the database as the user scrolls and refreshes on MQTT and WebSocket events.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG = ShareOldMessageActivity.class.getSimpleName();
    private int unreadCount = 0;
    private boolean fCreate = true;
    private int mDisplayCount = 20;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean isFirstHide = true;

    private SecureCommDBManager dbManager;
    private Contact contact;
    private ChatRoom chatRoom;
    private ShareOldMessageAdapter adapter;
    private Handler mHandler;
    private SendMessageManager sendMessageManager;
    private HashMap<Integer, Long> sendMessage;
    private LottieAnimationView lottieAnimationView;
    public static ShareOldMessageActivity instance;
    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;
    private CountDownHandler countDownHandler;
    private UiHandler uiHandler;
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    private long scrollToMsgId = -1;

    private boolean isAddOldestMessage; // the oldest message is already loaded
    private boolean isAddNewestMessage; // the newest message is already loaded
    private boolean isLoadDataNotFromNewest; // the list was loaded starting from a message other than the newest

    /**
     * Time base for the one-second throttle on loading newer messages.
     */
    private long lastLoadMsgTime = 0;
    private boolean isCalling = false;
    private int visibleItemCount;

    @Override
    protected void onResume() {
        super.onResume();

        if (lottieAnimationView != null)
            lottieAnimationView.resumeAnimation();

        if (contact == null) {
            return;
        }

        isHandlingMsgTypeImage = false;
        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom(contact.getAccountName());

        // -1 means there is no target message. Otherwise resume jumps straight to that message and
        // skips the initial load and read sync.
        if (scrollToMsgId == -1) {
            if (fCreate) {
                // The first resume after creation posts what 4 and later resumes post what 2, both
                // after 100 ms.
                uiHandler.sendEmptyMessageDelayed(4, 100);
            }
            else {
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }
            if (null != contact) {
                sendMessageManager.getPersonalRead(contact.getAccountName());
            }
            countDownHandler.start();
        }
        else {
            scrollToSearchMessage(scrollToMsgId);
        }

        // In anti-stress mode no MQTT or WebSocket listeners are registered.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing before adding keeps repeated resumes from registering this activity twice.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }

        // Clear already showed chat room message notify(active mode, not background).
        new Thread(() -> {
            // Runs off the main thread. It relies on chatRoom and contact being set, which the
            // null check above ensures for contact.
            NotifyUtil.clearChatroomMessageNotify(this, account, chatRoom.getId(), false);
            if (contact.isBotAccount()) {
                if (contact.getBotAccountID() > 0) {
                    getBotMenu();
                }
            }
        }).start();

        refreshChatWebsite();

        if (isRtcCalling()) {
            if (btnRtcCall != null) {
                isCalling = true;
                btnRtcCall.setImageDrawable(
                        Tools.getVectorDrawableWithColor(R.color.colorGreen_5BC957,
                                R.drawable.ic_icon_chat_call));
            }
        }
        else {
            if (btnRtcCall != null) {
                btnRtcCall.setImageDrawable(
                        Tools.getVectorDrawableWithAttr(instance,
                                R.attr.color_bg_white_black,
                                R.drawable.ic_icon_chat_call));
            }
        }

        // Every resume forces forward-selection mode after 500 ms and re-reports how many messages
        // are currently selected.
        mHandler.postDelayed(() -> {
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Forward);

            onForwardCheckBox();
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }, 500);
    }

    /**
     * True when a call for this contact is active in either direction. Both checks need a live
     * RtcCallActivity.
     */
    private boolean isRtcCalling() {
        boolean isSendRtcCall = RtcCallActivity.getInstance() != null
                && RtcCallActivity.getInstance().isChatRoomCallingIn(account, contact.getAccountName());
        boolean isReceiveRtcCall = RtcCallActivity.getInstance() != null
                && RtcCallActivity.getInstance().isChatRoomCallingOut(account, contact.getAccountName());

        return isSendRtcCall || isReceiveRtcCall;
    }

    @Override
    public void updateChatWallpaper(boolean isDefaultImage) {
        // Wallpaper comes from the room's own image first, then the account default. A built-in
        // image is used only when isDefaultImage is set, and otherwise the background stays
        // unchanged.
        String fileName = dbManager.getChatRoomWallpaperNameById(chatRoom.getId());
        if (fileName == null || fileName.isEmpty()) {
            fileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        }

        if (fileName != null && !fileName.isEmpty()) {
            applyCustomizeRoomWallpaper(fileName);
        }
        else {
            if (isDefaultImage) {
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00);
                }
                else {
                    mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebSocket listener is dropped on pause, but the MQTT listener is dropped only in
        // onStop.
        WebSocketManager.getInstance(account).removeMessageArriveListener(this);
        myUiHandler.stop();

        if (lottieAnimationView != null)
            lottieAnimationView.pauseAnimation();

        videoDownloader.setIsHandlingMsgTypeVideo(false);
        fileDownloader.setIsHandlingMsgTypeFile(false);

        SecureCommDBManager.getInstance(account).updateDefaultWebsiteHeight(contact);
        GlobalData.getInstance(account).refreshContact(contact.getAccountName());
    }

    @Override
    protected void onDestroy() {
        if (contact != null) {
            // The input text is saved before the base class tears down.
            saveInputText();
        }

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        instance = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MqttClientManager.getInstance(account).removeMqttListener(this);
        adapter.stopMedia();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        countDownHandler.stop();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // Two paging modes: after a jump to a specific message, pages load in both directions;
        // otherwise only the top extends.
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
        }
        else {
            mFirstVisibleMessagePosition = firstVisibleItem;
            // One past the last visible row. For example, first 10 plus 5 visible against a total
            // of 15 gives 15, which means the list is at the bottom.
            int lastPosition = firstVisibleItem + visibleItemCount;
            // While the font size bar is open, the scroll-to-bottom button stays hidden regardless
            // of position.
            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
                btnScrollToBottom.setVisibility(View.GONE);
            }
            else {
                btnScrollToBottom.setVisibility(lastPosition < totalItemCount? View.VISIBLE : View.GONE);
            }

            // at last message
            if (lastPosition == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            }
            else {
                fAtLastMessage = false;
            }

            // Only user-driven scrolling extends the list. Scroll callbacks caused by setSelection
            // after a load do not trigger another load.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                    || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // Manually scroll
                extendMessageList();
            }

            handleDateText();
        }
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);

        if (firstVisibleItem == 0 && !isAddOldestMessage) { // load older data
            loadOlderData();
        }
        else if (mFirstVisibleMessagePosition <= firstVisibleItem
                && (firstVisibleItem + visibleItemCount == totalItemCount)
                && !isAddNewestMessage && lastLoadMsgTime + 1000 < System.currentTimeMillis()) {
            loadNewerData(true);
        }
    }

    private void loadOlderData() { // from DB

        // Needs a non-empty adapter. Fetches up to 20 messages older than the first shown one,
        // using both its server time and its tr time.
        ArrayList<ChatMessage> olderMsgList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(0)).getServerTime(), ((ChatMessage) adapter.getItem(0)).getTrTime(), 20);
        // A page shorter than the 20 requested means the oldest message has been reached, which
        // stops further older loads.
        isAddOldestMessage = olderMsgList.size() < 20;
        // The older page goes in front of the current list so the order stays oldest first.
        olderMsgList.addAll(targetMessageList);
        targetMessageList = olderMsgList;

        // Keeps the previously first message in place after prepending. For example, with 20 shown
        // and 20 older added, the list holds 40 and the selection goes to 20 - 0 + 1 = 21, that
        // is, the added count plus one.
        int position = targetMessageList.size() - adapter.getCount() + 1;
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);

        // The 100 ms delay lets the adapter apply the new list before the selection moves.
        mHandler.postDelayed(() -> messageList.setSelection(position), 100);
    }

    private void loadNewerData(final boolean keepPosition) { // from DB
        // Appends newer messages into targetMessageList in place. A return below 20 means the
        // newest message is now loaded.
        isAddNewestMessage = dbManager.getNewerMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), 20, targetMessageList) < 20;
        if (isAddNewestMessage) {
            // Failed messages are added only once the newest message is loaded, so they always
            // come after every delivered message.
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, keepPosition);
    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastPosition = firstVisibleItem + visibleItemCount;
        if (lastPosition < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);

            if (unreadCount > 0) {
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        }
        else if (lastPosition == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    private void handleDateText() {
        // The date header shows whenever the top row is not first. Cancelling and starting the
        // countdown restarts it on each scroll.
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();

            ChatMessage chatMessage = (ChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            String dateTime = MessageDateTimeConverter.getChatRoomDateTimeString(chatMessage.getTrTime());
            textDate.setText(dateTime);
        }
        else if (mIsScrollToTopMessage){
            // The first time the top is reached, the date frame is left as it is. Later times hide
            // it.
            if (!isFirstHide) {
                dateFrame.setVisibility(View.INVISIBLE);
            }
            else {
                isFirstHide = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // Manually scroll
            extendMessageList();
        }
    }

    private void extendMessageList() {
        // Grows the window only in newest-based mode, only at the very top, and only while older
        // messages remain.
        if (mFirstVisibleMessagePosition == 0
                && !mIsScrollToTopMessage
                && !isLoadDataNotFromNewest) {
            updateDisplayCount(0, true, false);

            ArrayList<ChatMessage> messages = new ArrayList<>();
            dbManager.getMessages(contact, 0, getDisplayCount(), messages);
            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);

            // Fewer rows than requested means the oldest message is loaded, so further top-of-list
            // extensions stop.
            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
            }

            updateDisplayCount(messages.size(), false, false);

            // The number of newly added rows. With 40 loaded and 20 shown, the selection goes to
            // 20, so the earlier top message stays on screen.
            int position = messages.size() - adapter.getCount();
            adapter.setChatMessage(messages, getSendRead(), -1, true);
            mHandler.postDelayed(() -> messageList.setSelection(position), 100);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.d(TAG, "deliveryComplete()... token=" + iMqttDeliveryToken);
        // Delivered tokens leave the pending map, which is keyed by MQTT message id.
        sendMessage.remove(iMqttDeliveryToken.getMessageId());
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        Log.d(TAG, "messageArrived()... topic=" + topic);
        // An empty topic acts as a local refresh signal. The list follows the bottom only if the
        // user is already at the last message.
        if (topic.isEmpty()) {
            if (isAtLastMessage()) {
                refresh();
                setHeader();
            }
            else {
                Log.d(TAG, "messageArrived() no scroll 1");
                refreshNoScroll();
                setHeader();
            }
            return;
        }

        Gson gson = new Gson();
        switch (MqttMessageUtil.handleTopic(topic)) {
            case MessageBox :
                String payload = new String(mqttMessage.getPayload());
                // Known plain-text payloads are handled and return. Any other payload is parsed as
                // a JSON object, and a non-object payload fails the cast below.
                switch (payload) {
                    case "read" :
                        refreshNoScroll();
                        return;
                    case "refreshBotMenu":
                        // The user id is the second topic segment, so a topic without "/" throws
                        // here.
                        String userId = topic.split("/")[1];
                        if (contact.isBotAccount() && contact.getAccountName().equals(userId)){
                            getBotMenu();
                        }
                        return;
                    case "refreshPost" :
                        userId = topic.split("/")[1];
                        if (contact.isBotAccount() && contact.getAccountName().equals(userId)){
                            getPostCardData();
                        }
                        return;
                    case "" :
                        if (isAtLastMessage()) {
                            refresh();
                        }
                        else {
                            refreshNoScroll();
                        }
                        return;
                }

                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = (JsonObject) jsonParser.parse(payload);
                String userId = jsonObject.get("user_id").getAsString();
                int from = jsonObject.get("type").getAsInt();
                boolean fHandle = false;
                boolean fNewMessage = false;

                // if current user received new message then play notify tone.
                // filter only online message
                if (userId.equals(contact.getAccountName())) {
                    fHandle = true;
                    // These type codes count as new messages: they play the tone unless the room
                    // is muted, and they mark the message for the unread count.
                    if (from == 0 || from == 4 || from == 5 || from == 6 || from == 7 || from == 8 || from == 33) {
                        if (!checkMute()) {
                            Tools.playReceiveRingTone();
                        }
                        fNewMessage = true;
                    }
                    else if (from == 30) { // update pin message
                        pinMessageAdapter.updatePinMessageList();
                        break;
                    }
                }

                if (jsonObject.has("from") && jsonObject.get("from").getAsInt() == 3) { // update pin message
                    pinMessageAdapter.updatePinMessageList();
                }

                // Messages from another user still apply when their receiver is this contact.
                if (!fHandle && jsonObject.has("receiver")) {
                    fHandle = jsonObject.get("receiver").getAsString().equals(contact.getAccountName());
                }

                if (fHandle) {
                    if (isAtLastMessage()) {
                        refresh();
                    }
                    else {
                        // The unread badge counts only new-message types that arrive while the
                        // user is scrolled away from the bottom.
                        if (fNewMessage) {
                            Log.d(TAG, "messageArrived() no scroll 111");
                            unreadCount++;
                        }
                        Log.d(TAG, "messageArrived() no scroll 2");
                        refreshNoScroll();
                    }
                }
                else {
                    // Events for other users only refresh the header.
                    setHeader();
                }

                break;
            case RemoteControl :
                RemoteControl control = DataManager.fromJson(gson, new String(mqttMessage.getPayload()), RemoteControl.class);
                if (control == null)
                    return;

                // Type 101 reloads this contact from the database. Other control types are
                // ignored.
                if (control.getType() == 101) {
                    contact = dbManager.getContactByAccountName(contact.getAccountName());
                }

                break;

            case UserAlive:
                String accountName = topic.split("/")[1];
                // Account names are compared case-insensitively here, unlike the checks above.
                if (accountName.equalsIgnoreCase(contact.getAccountName())) {
                    setHeader();
                    adapter.notifyDataSetChanged();
                }
                break;

            case FeedbackMessage:
                // Any parse failure is recorded to Crashlytics and dropped, so one bad payload
                // does not break the callback.
                try {
                    String strMsg = new String(mqttMessage.getPayload());
                    FeedbackMessage feedbackMessage = new FeedbackMessage(strMsg);
                    if (feedbackMessage.getIsValid()) {
                        if (feedbackMessage.getChatroomId() == chatRoom.getId().longValue()) {
                            refreshNoScroll();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;

            default:
                break;
        }
    }
}
