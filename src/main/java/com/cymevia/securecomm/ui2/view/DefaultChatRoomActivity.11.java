package com.cymevia.securecomm.ui2.view;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.api.account.data.RemoteControl;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener{
    private static final String TAG;
    private Contact contact;
    private ChatRoom chatRoom;

    private ChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private HashMap<Integer, Long> sendMessage;
    private int unreadCount = 0;

    private int mDisplayCount = 20;
    private int visibleItemCount;
    /**
     * Stays -1 until the first onScroll call.
     */
    private int mFirstVisibleMessagePosition = -1;
    // -1 until the first scroll state change is reported
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean isFirstHide = true;
    private Handler mHandler;
    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    /**
     * When true, paging runs in both directions through targetMessageList.
     */
    private boolean isLoadDataNotFromNewest;
    private boolean isAddOldestMessage;
    private boolean isAddNewestMessage;
    private long lastLoadMsgTime = 0L;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
        }else{
            mFirstVisibleMessagePosition = firstVisibleItem;
            int lastVisibleIndex = firstVisibleItem + visibleItemCount;

            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
                btnScrollToBottom.setVisibility(View.GONE);
            } else {
                btnScrollToBottom.setVisibility(lastVisibleIndex < totalItemCount ? View.VISIBLE : View.GONE);
            }

            // When the last row is visible, the unread count and its badge are cleared.
            if (lastVisibleIndex == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            } else {
                fAtLastMessage = false;
            }

            // Extends only on user-driven scrolling, not on scroll events caused by setSelection.
            if (mScrollState == SCROLL_STATE_TOUCH_SCROLL || mScrollState == SCROLL_STATE_FLING) {
                extendMessageList();
            }

            handleDateText();
        }
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);
        if(firstVisibleItem == 0 && !isAddOldestMessage){
            loadOlderData();
        }else if(mFirstVisibleMessagePosition<=firstVisibleItem && (firstVisibleItem+visibleItemCount==totalItemCount) && !isAddNewestMessage && lastLoadMsgTime+1000<System.currentTimeMillis()){
            loadNewerData(true);
        }
    }

    private void loadOlderData() {
        ArrayList<ChatMessage> olderMessages = dbManager.getOlderMessagesByServerTime(chatRoom.getId(), ((ChatMessage) adapter.getItem(0)).getServerTime(), ((ChatMessage) adapter.getItem(0)).getTrTime(), 20);
        // Fewer than the 20 requested means the oldest message is reached, which stops further
        // loads from the top.
        isAddOldestMessage = olderMessages.size()<20;
        // Older rows go first so the list stays oldest to newest; the new list replaces
        // targetMessageList.
        olderMessages.addAll(targetMessageList);
        targetMessageList = olderMessages;
        // Computed before setChatMessage, so getCount still holds the old row count. With 20 older
        // rows added to 30 shown, the index is 50 - 30 + 1 = 21, which keeps the previously first
        // message near the top instead of jumping.
        int index = targetMessageList.size() - adapter.getCount() + 1;

        // set chat message to adapter
        adapter.setContact(contact);
        adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
        // Delayed by 100 ms so the selection lands after the adapter has applied the new list; an
        // immediate call could use the old rows.
        mHandler.postDelayed(() -> {messageList.setSelection(index);}, 100);
    }

    private void loadNewerData(boolean isNeedStayRefresh) {
        // An empty adapter has no last row to use as the anchor for the query.
        if(adapter.getCount()==0){
            return;
        }
        int size = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                ((ChatMessage) adapter.getItem(adapter.getCount()-1)).getServerTime(), ((ChatMessage) adapter.getItem(adapter.getCount()-1)).getTrTime(), 20, targetMessageList);
        // A short page means the newest message is reached; failed messages are appended only
        // then, so they follow the newest ones.
        isAddNewestMessage = size<20;
        if(isAddNewestMessage){
            dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
        }
        // Adapter changes are posted to the UI thread.
        runOnUiThread(() -> {
         // set chat message to adapter
         adapter.setContact(contact);
         adapter.setChatMessage(targetMessageList, getSendRead(), -1, isNeedStayRefresh);
        });
    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleIndex = firstVisibleItem + visibleItemCount;
        if (lastVisibleIndex < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if(unreadCount>0){
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        } else if (lastVisibleIndex == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    private void handleDateText() {
        // Away from the top the date banner shows the first visible row's time and restarts its
        // hide timer. At the top it is hidden, except the first time.
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();
            ChatMessage message = (ChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            textDate.setText(MessageDateTimeConverter.getChatRoomDateTimeString(message.getTrTime()));
        }else if(mIsScrollToTopMessage){
            if(!isFirstHide) {
                dateFrame.setVisibility(View.INVISIBLE);
            }else{
                isFirstHide = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.mScrollState = scrollState;

        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL || mScrollState == SCROLL_STATE_FLING) {
            extendMessageList();
        }
    }

    private void extendMessageList() {
        // Runs only at the top row, while older messages may remain, and only in the mode that
        // loads from the newest message.
        if (mFirstVisibleMessagePosition == 0 && !mIsScrollToTopMessage && !isLoadDataNotFromNewest) {
            updateDisplayCount(0, true, false);

            ArrayList<ChatMessage> messages = new ArrayList<>();
            dbManager.getMessages(contact, 0, getDisplayCount(), messages);
            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);
            // A result shorter than the requested count means there is nothing older, which ends
            // further extension.
            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
            }

            updateDisplayCount(messages.size(), false, false);

            // Rows are only added above, so the new size minus the old count is the position of
            // the previously first row. For example, 40 loaded with 20 shown gives 20.
            int index = messages.size() - adapter.getCount();

            // set chat message to adapter
            adapter.setContact(contact);
            adapter.setChatMessage(messages, getSendRead(), -1, true);

            messageList.setSelection(index);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "deliveryComplete()... token=" + token);
        // Drops the pending entry keyed by the MQTT message id once delivery is confirmed.
        sendMessage.remove(token.getMessageId());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.d(TAG, "messageArrived()... topic=" + topic);
        // Gson
        Gson gson = new Gson();
        // json string
        String msg = null;
        int type = -1;

        // json object
        JsonObject object = null;

        String account_name = null;
        boolean isDbUpdate = false;
        boolean isSendByPartner = false;

        if (topic.equals("QuickChatListRefresh")) {
            setQuickChatItemList(false);
            return;
        }
        // An empty topic acts as a local refresh signal.
        if (topic.isEmpty()) {
            if (isAtLastMessage()) {
                refresh();
                setHeader();
            } else {
                Log.d(TAG, "messageArrived() no scroll 1");
                refreshNoScroll();
                setHeader();
            }
            return;
        }

        switch (MqttMessageUtil.handleTopic(topic)) {
            case MessageBox:
            case SecretBase:
                // message
                msg = new String(message.getPayload());

                switch (msg) {
                    case "refreshBotMenu":
                        // The second '/' segment of the topic is an account name.
                        topic = topic.split("/")[1];
                        if(contact.isBotAccount()&&contact.getAccountName().equals(topic)){
                            getBotMenu();
                        }
                        break;
                    case "read":
                        refreshNoScroll();
                        break;
                    case "":
                        if (isAtLastMessage()) {
                            refresh();
                        } else {
                            refreshNoScroll();
                        }
                        break;
                    case "refreshPost":
                        topic = topic.split("/")[1];
                        if(contact.isBotAccount()&&contact.getAccountName().equals(topic)){
                            getPostCardData();
                        }
                        break;
                    default:
                        // json object
                        object = (JsonObject) (new JsonParser()).parse(msg);

                        // user_id
                        account_name = object.get("user_id").getAsString();
                        // type
                        type = object.get("type").getAsInt();
                        if (account_name.equals(contact.getAccountName())) {
                            // This break leaves the inner switch, so a pin update skips the
                            // from/receiver checks and the list refresh below.
                            if (type == 30) {
                                pinMessageAdapter.updatePinMessageList();
                                break;
                            } else if (type == 0 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 33) {
                                isSendByPartner = true;
                                boolean isMute = checkMute();
                                if (!isMute) {
                                    Tools.playReceiveRingTone();
                                }
                                isDbUpdate = true;
                            } else {
                                isDbUpdate = true;
                            }
                        }

                        if (object.has("from") && object.get("from").getAsInt() == 3) {
                            pinMessageAdapter.updatePinMessageList();
                        }

                        if (object.has("receiver") && object.get("receiver").getAsString().equals(contact.getAccountName())) {
                            isDbUpdate = true;
                        }

                        if (isDbUpdate) {
                            // At the bottom the refresh scrolls to the new row; elsewhere the
                            // position is kept.
                            if (isAtLastMessage()) {
                                refresh();
                            } else {
                                if (isSendByPartner) {
                                    Log.d(TAG, "messageArrived() no scroll 111");
                                    unreadCount++;
                                }
                                Log.d(TAG, "messageArrived() no scroll 2");
                                refreshNoScroll();
                            }
                        } else {
                            setHeader();
                        }
                }
                break;
            case UserAlive:
                // Alive message
                String aliveUserID = topic.split("/")[1];
                if (aliveUserID.equalsIgnoreCase(contact.getAccountName())) {
                    setHeader();
                    adapter.notifyDataSetChanged();
                }
                break;
            case FeedbackMessage:
                try{
                    msg = new String(message.getPayload());
                    FeedbackMessage feedbackMessage = new FeedbackMessage(msg);
                    if(feedbackMessage.getIsValid() && feedbackMessage.getChatroomId()==(long)chatRoom.getId()){
                        refreshNoScroll();
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }break;
            case RefreshMessageContent:
                // Here the account name is the third '/' segment.
                topic = topic.split("/")[2];
                if(contact.getAccountName().equals(topic))refreshNoScroll();
                break;
            case RemoteControl:
                msg = new String(message.getPayload());
                RemoteControl remoteControl = DataManager.fromJson(gson, msg, RemoteControl.class);
                if (remoteControl != null) {
                    // Type 101 reloads the contact from the database, replacing the current
                    // instance.
                    if (remoteControl.getType() == 101) {
                        contact = dbManager.getContactByAccountName(contact.getAccountName());
                    }
                }
                break;
            default:
                break;
        }
    }

}
