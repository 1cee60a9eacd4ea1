package com.cymevia.securecomm.ui2.view;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.GetMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.PrevMessageHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;

    public static GroupChatRoomActivity instance = null;
    
    public GroupInfo groupInfo;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    private boolean isLoadDataNotFromNewest;//是否跳转到非最新消息
    private boolean isAddOldestMessage;//是否增加了旧消息
    private boolean isAddNewestMessage;//是否增加了新消息

    private int unreadCount = 0;
    private int visibleItemCount;
    private int mDisplayCount = 20;
    // position of message at first visible position (variable for doing scroll to correct position when adding new message)
    private int mFirstVisibleMessagePosition = -1;//在消息页面留在原消息的参数
    private int mScrollState = -1;
    // there are no new messages anymore
    private boolean mIsScrollToTopMessage = false;

    private boolean mIsGetToEmpty = false;
    private boolean isFirstHide = true;

    private HashMap<Integer, Long> sendMessage;
    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    private GroupChatMessageAdapter adapter;

    private SecureCommDBManager dbManager;
    private CountDownHandler countDownHandler;
    private long lastLoadMsgTime = 0;

    private void setChatRoomBackgroundImg(Bitmap bitmap) {
        AndroidUtilities.runOnUIThread(() -> {
            mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mChatRoomBackgroundImg.setImageBitmap(bitmap);
        });
    }

    @Override
    public void updateChatWallpaper(boolean isForce) {
        // The cached name is applied at once. The database is read on the background queue, and
        // the wallpaper is applied again only if the name changed or isForce is set.
        String fileName = (String) GlobalData.getInstance(account).getWallpaperCacheMap().get(groupInfo.getId());
        applyWallpaperByName(fileName);

        Tools.globalQueue.postRunnable(() -> {
            String currentFileName = dbManager.getGroupWallpaperNameById(groupInfo.getId());
            if (currentFileName == null || currentFileName.isEmpty())
                currentFileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
            GlobalData.getInstance(account).getWallpaperCacheMap().put(groupInfo.getId(), currentFileName);
            if (fileName == null || !fileName.equals(currentFileName) || isForce)
                applyWallpaperByName(currentFileName);
        });
    }

    private void applyWallpaperByName(String fileName) {
        // The kind of wallpaper is chosen by a substring of the file name.
        if (fileName == null || fileName.isEmpty())
            applyOriDefaultWallpaper();
        else if (fileName.contains("avatar_wallpaper"))
            applyTargetPhotoWallPaper();
        else if (fileName.contains("admin_wallpaper"))
            applyAdminWallpaper();
        else
            applyCustomizeRoomWallpaper(fileName);
    }

    private void applyAdminWallpaper() {
        if (!groupInfo.getBackgroundKey().isEmpty()) {
            String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
            File file = new File(path);
            if (file.exists())
                AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(this, mChatRoomBackgroundImg, path));
            else
                PictureUtil.downloadGroupBackgroundFile(groupInfo.getId(), groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                    @Override
                    public void finish() {
                        String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
                        File file = new File(path);
                        if (file.exists())
                            AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(instance, mChatRoomBackgroundImg, path));
                        else
                            AndroidUtilities.runOnUIThread(() -> {
                                // When the download finishes without a file, the key is cleared
                                // and the wallpaper reloaded. applyAdminWallpaper then falls back
                                // to the default instead of downloading again.
                                groupInfo.setBackgroundKey("");
                                updateChatWallpaper(true);
                            });
                    }
                }, account);
        }
        else
            applyOriDefaultWallpaper();
    }

    private void applyOriDefaultWallpaper() {
        // Posted to the UI thread because this is also reached from the background queue.
        AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));

        if (PreferenceUtil.getInstance().getEnableDarkMode())
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
        else
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();

        super.onStop();

        MqttClientManager.getInstance(account).removeMqttListener(this);

        if (adapter != null)
            adapter.stopMedia();

        ((SecureCommApplication)getApplicationContext()).setCurrentChatRoom("");
        // Stops the timer along with the MQTT listener and media, so none of them keep running
        // once the screen is no longer visible.
        if (countDownHandler != null)
            countDownHandler.stop();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        if (isLoadDataNotFromNewest) {
            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            // Stored after scrollWhenNotFromNewest, which compares the previous first position
            // with the new one to tell the scroll direction.
            mFirstVisibleMessagePosition = firstVisibleItem;
        } else {
            int lastPos = firstVisibleItem + visibleItemCount;
            // Must be set before extendMessageList and handleDateText, which both read it.
            mFirstVisibleMessagePosition = firstVisibleItem;
            // The button is hidden while the font size bar is showing.
            if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE)
                btnScrollToBottom.setVisibility(View.GONE);
            else if (lastPos < totalItemCount)
                btnScrollToBottom.setVisibility(View.VISIBLE);
            else
                btnScrollToBottom.setVisibility(View.GONE);
            // Reaching the last row counts everything as read.
            if (lastPos == totalItemCount) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
            } else fAtLastMessage = false;

            if (mScrollState == SCROLL_STATE_FLING || mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                extendMessageList(false, false);
            }

            handleDateText();
        }
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);

        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL)
            lastLoadMsgTime = 0;

        // Loads older rows only when scrolling up reaches the top and the oldest message is not
        // loaded yet.
        if (mFirstVisibleMessagePosition > firstVisibleItem && firstVisibleItem == 0 && !isAddOldestMessage) {
            loadOlderData();
        } else if (mFirstVisibleMessagePosition <= firstVisibleItem && (firstVisibleItem + visibleItemCount == totalItemCount) && !isAddNewestMessage && lastLoadMsgTime == 0) {
            loadNewerData(true);
        }
    }

    private void showBottomBtnVisibility() {
        scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
    }

    private void loadOlderData() {
        // The first shown row is the anchor for the query, so an empty adapter loads nothing.
        if (adapter == null || adapter.getCount() < 1)
            return;

        Log.d(TAG, "loadOlderData");
        ArrayList<GroupChatMessage> list;
        if (filterBySpeaker && !speakerAccount.isEmpty())
            list = dbManager.getOlderGroupMessagesByServerTimeAndAccount(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(),
                    40, speakerAccount);
        else
            list = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(),
                    40);

        // Fewer than the 40 rows asked for means the oldest stored message has been reached.
        isAddOldestMessage = list.size() < 40;
        isAddNewestMessage = false;
        list.addAll(targetMessageList);
        targetMessageList = list;

        // Row that was first before the older batch was added, plus one. For example, 60 shown
        // rows and 40 loaded gives 100 - 60 + 1 = 41. Computed before trimming, so it is checked
        // against the trimmed size below.
        int selectPosition = targetMessageList.size() - adapter.getCount() + 1;

        // Keeps the oldest 100 and drops the newest. That is why isAddNewestMessage is cleared
        // above: scrolling down must load them again.
        if (targetMessageList.size() > 100)
            targetMessageList = targetMessageList.subList(0, 100);

        adapter.setChatMessage(targetMessageList,
                false, -1, true, speakerAccount);

        if (selectPosition < targetMessageList.size())
            messageList.setSelection(selectPosition);
    }

    private void refreshTargetMessageList() {
        if (adapter.getCount() == 0)
            return;
        ArrayList<GroupChatMessage> list = new ArrayList<>();
        int targetSize = getTargetSize(targetMessageList);

        if (filterBySpeaker && !speakerAccount.isEmpty())
            isAddNewestMessage = dbManager.getRefreshGroupMessagesByServerTimeAndAccount(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), targetSize, list, speakerAccount) < targetMessageList.size();
        else
            isAddNewestMessage = dbManager.getRefreshGroupMessagesByServerTime(groupInfo.getId(),
                    ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), targetSize, list) < targetMessageList.size();

        // Failed messages are always own messages, so they are added only when the list is
        // unfiltered or filtered on this account.
        if (isAddNewestMessage && (!filterBySpeaker || speakerAccount.equals(account)))
            dbManager.getFailedGroupMessages(groupInfo.getId(), list);

        targetMessageList = list;

        // Posted to the UI thread so this method can be called from another thread.
        runOnUiThread(() -> adapter.setChatMessage(list, false, -1, false, speakerAccount));
    }

    /**
     * Trailing failed messages are left out of the refresh size because getFailedGroupMessages
     * appends them again. For example, 50 rows ending in 3 failed gives 47; the result is never
     * below 20.
     */
    private int getTargetSize(List<GroupChatMessage> list) {
        int count = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (checkIsFailed(list.get(i)))
                count++;
            else
                break;
        }

        return Math.max(20, list.size() - count);
    }

    // own message still not sent 15 minutes after it was created
    private boolean checkIsFailed(GroupChatMessage message) {
        long now = SyncTimeUtil.getTime();
        // Each message type has its own status below which it still counts as unsent; types 6 and
        // 8 also count status 404.
        return (message.getOwner().equals(account) && now - message.getTrTime() > 15 * 60 * 1000 &&
                ((message.getMsgType() == 0 && message.getStatus() < 1) ||
                        (message.getMsgType() == 2 && message.getStatus() < 3) ||
                        (message.getMsgType() == 3 && message.getStatus() < 2) ||
                        (message.getMsgType() == 6 && message.getStatus() < 4) ||
                        (message.getMsgType() == 6 && message.getStatus() == 404) ||
                        (message.getMsgType() == 7 && message.getStatus() < 1) ||
                        (message.getMsgType() == 33 && message.getStatus() < 1) ||
                        (message.getMsgType() == 34 && message.getStatus() < 1) ||
                        (message.getMsgType() == 8 && message.getStatus() < 2) ||
                        (message.getMsgType() == 8 && message.getStatus() == 404) ||
                        (message.getMsgType() == 700 && message.getStatus() < 1) ||
                        (message.getMsgType() == 701 && message.getStatus() < 1) ||
                        (message.getMsgType() == 702 && message.getStatus() < 1)));
    }

    private void loadNewerData(boolean scrollToTail) {
        if (adapter.getCount() == 0)
            return;

        Log.d(TAG, "loadNewerData");
        if (filterBySpeaker && !speakerAccount.isEmpty())
            isAddNewestMessage = dbManager.getNewerGroupMessagesByServerTimeAndAccount(
                    groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(),
                    ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(),
                    40, targetMessageList, speakerAccount) < 40;
        else
            isAddNewestMessage = dbManager.getNewerGroupMessagesByServerTime(
                    groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(),
                    ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(),
                    40, targetMessageList) < 40;

        isAddOldestMessage = false;

        int position = -1;
        // Failed messages are appended at the tail only once the newest stored message is in the
        // window.
        if (isAddNewestMessage)
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        else if (targetMessageList.size() > 100){
            // Number of rows dropped from the head so that the newest 100 remain.
            position = targetMessageList.size() - 100;
            targetMessageList = targetMessageList.subList(position, targetMessageList.size());
            // Puts the selection near where the previous tail now sits. For example, 140 rows
            // drops 40, leaving 100 - 40 - 10 = 50 with 10 visible items. A negative result leaves
            // the selection unchanged.
            position = targetMessageList.size() - position - visibleItemCount;
        }

        adapter.setChatMessage(targetMessageList,
                false, -1, scrollToTail, speakerAccount);

        if (position > -1)
            messageList.setSelection(position);
    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {//顯示快速移動的那個icon
        int lastPos = firstVisibleItem + visibleItemCount;
        if (lastPos < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if (unreadCount > 0) textNewMessageCount.setVisibility(View.VISIBLE);
        } else if (lastPos == totalItemCount && isAddNewestMessage) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
            btnScrollToBottom.setVisibility(View.GONE);
        }
    }

    private void handleDateText() {
        // At the top with nothing older left, the date label is hidden, except on the first time
        // this happens.
        if (mFirstVisibleMessagePosition == 0) {
            if (mIsScrollToTopMessage) {
                if (!isFirstHide) {
                    dateFrame.setVisibility(View.INVISIBLE);
                } else
                    isFirstHide = false;
            }

        } else {
            // Restarting the timer keeps the label visible for 2 seconds after the last scroll.
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();

            // The stored position can be beyond the current adapter after the list is replaced.
            if (mFirstVisibleMessagePosition >= adapter.getCount())
                return;

            GroupChatMessage msg = (GroupChatMessage) adapter.getItem(mFirstVisibleMessagePosition);//試著測量第一個看得到的item的time stamp
            String datetime = MessageDateTimeConverter.getChatRoomDateTimeString(msg.getTrTime());
            textDate.setText(datetime);
        }
    }

    /**
     * A single 2000 ms period, so only onFinish does anything.
     */
    private CountDownTimer textDataCountDownTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            dateFrame.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;

        if (mScrollState == SCROLL_STATE_FLING || mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
            extendMessageList(false, false);
        }
    }

    private void extendMessageList(boolean getAll, boolean isMedia) {
        // Extends only at the top of the list, while older rows may remain, and outside the
        // 100-row window mode; getAll skips this check.
        if (!getAll && (mFirstVisibleMessagePosition != 0 || mIsScrollToTopMessage || isLoadDataNotFromNewest))
            return;

        int prevDisplayCount = mDisplayCount;

        updateDisplayCount(0, true, false);

        ArrayList<GroupChatMessage> messages = new ArrayList<>();
        long start = SyncTimeUtil.getTime();
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), messages, speakerAccount);
        } else {
            dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), messages);
        }

        long stop = SyncTimeUtil.getTime();
        Log.i(TAG, "getGroupMessages TotalTime = "+(stop - start));
        Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);
        // The local database returned less than requested, so later scrolls stop extending from
        // it.
        if (messages.size() < mDisplayCount) {
            mIsScrollToTopMessage = true;
            if (!mIsGetToEmpty) {
            // the server may hold more messages than the local database for this member
                if (AdminLevelUtil.isMemberChatHistoryNewMembers(groupInfo.getAdminLevel())) {
                    // A full load that did not grow the list means the server has nothing more to
                    // give. The previous count is restored and the server is not asked again.
                    if (getAll && !isMedia && prevDisplayCount == messages.size()) {
                        mIsGetToEmpty = true;
                        mDisplayCount = prevDisplayCount;
                        return;
                    }
                    getPrevMessages(getFirstServerTime(messages));
                }
            }
        }

        updateDisplayCount(messages.size(), false, false);
        // Number of rows added above the old first row. For example, 40 loaded against 20 shown
        // gives 20, so the view stays on the message the user was reading.
        int selectPosition = messages.size() - adapter.getCount();
        adapter.setChatMessage(messages, getIsNoReadEnable(), -1, true, speakerAccount);

        if (!isMedia) {
            Log.d(TAG, "extendMessageList");
            messageList.setSelection(selectPosition);
        }

        targetMessageList = messages;

        // Past 100 rows, onScroll switches to paging through loadOlderData and loadNewerData
        // instead of growing the list.
        if (messages.size() > 100)
            isLoadDataNotFromNewest = true;
    }

    /**
     * Falls back to the current time when every message has equal server and local times.
     */
    private long getFirstServerTime(ArrayList<GroupChatMessage> messages) {
        long firstServerTime = SyncTimeUtil.getTime();
        for (GroupChatMessage message : messages) {
            if (message.getServerTime() != message.getTime()) {
                firstServerTime = message.getServerTime();
                break;
            }
        }
        return firstServerTime;
    }

    // get previous messages from the server
    private void getPrevMessages(long firstServerTime) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get RevMessage:" + response);
                try {
                    int status = response.getInt("status");

                    // An empty or unparseable batch sets mIsGetToEmpty so no further server
                    // requests are made. Any other status clears mIsScrollToTopMessage so the next
                    // scroll to the top tries again.
                    if (status == 1) {
                        JSONArray arrMessage = response.getJSONArray("message");
                        int iMessageCount = arrMessage.length();
                        if (iMessageCount == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        ArrayList<GetMessageBean> listMessage = new ArrayList<>();
                        for (int i=0 ; i < iMessageCount ; i++) {
                            JSONObject JObject = arrMessage.getJSONObject(i);
                            GetMessageBean bean = new GetMessageBean();
                            if (bean.parseFromJsonObject(JObject)) {
                                listMessage.add(bean);
                            }
                        }
                        if (listMessage.size() == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        PrevMessageHandler.getInstance(account).handlePrevMessages(listMessage);
                    } else
                        mIsScrollToTopMessage = false;
                } catch (JSONException e) {
                    Log.d(TAG, "Get RevMessage response json error :" + e);
                    mIsScrollToTopMessage = false;
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(this) {
            @Override
            public void noNetworkHandle() { }

            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get RevMessage receiveErrorResponse");
                mIsScrollToTopMessage = false;
            }
        };
        String account_prev = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String tmpToken = PreferenceUtil.getInstance().getToken(account);

        AccountManager.getInstance().getPrevMessage(account, tmpToken, account_prev, firstServerTime, listener, errorListener);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only MQTT message ids recorded by this screen trigger a refresh, and each id triggers it
        // once.
        if (sendMessage.containsKey(token.getMessageId())) {
            refresh();
            sendMessage.remove(token.getMessageId());
        }
    }
}
