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
import java.util.List;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG = AnonymousRoomActivity.class.getSimpleName();

    public static AnonymousRoomActivity instance;
    public GroupInfo groupInfo;

    private int unreadCount = 0;
    private GroupChatMessageAdapter adapter;
    private CountDownHandler countDownHandler;
    private SecureCommDBManager dbManager;
    private int mDisplayCount = 20;
    private int mFirstVisibleMessagePosition = -1;
    private int mScrollState = -1;
    private boolean mIsScrollToTopMessage = false;
    private boolean mIsGetToEmpty = false;
    private boolean isFirstHide = true;

    private boolean isAddNewestMessage;
    private boolean isAddOldestMessage;
    private boolean isLoadDataNotFromNewest;

    private int visibleItemCount;
    private List<GroupChatMessage> targetMessageList = new ArrayList<>();
    private long lastLoadMsgTime = 0L;

    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    /**
     * Hides the date frame 2 seconds after the last restart. handleDateText cancels and restarts
     * it on each scroll, so the date hides 2 seconds after scrolling stops.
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

    private void setChatRoomBackgroundImg(Bitmap bitmap) {
        AndroidUtilities.runOnUIThread(() -> {
                mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mChatRoomBackgroundImg.setImageBitmap(bitmap);
        });
    }

    @Override
    public void updateChatWallpaper(boolean isForce) {
        // The cached name is applied at once so the room shows a background without waiting. The
        // database lookup then runs on the global queue, and the wallpaper is reapplied only when
        // the name changed, the cache was empty or isForce is set.
        String beforeWallpaperName = GlobalData.getInstance(account).getWallpaperCacheMap().get(groupInfo.getId());
        applyWallpaperByName(beforeWallpaperName);
        Tools.globalQueue.postRunnable(() -> {
            String wallpaperName = dbManager.getGroupWallpaperNameById(groupInfo.getId());
            if(wallpaperName == null || wallpaperName.isEmpty()) {
                wallpaperName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
            }
            GlobalData.getInstance(account).getWallpaperCacheMap().put(groupInfo.getId(), wallpaperName);
            if(beforeWallpaperName == null || !beforeWallpaperName.equals(wallpaperName) || isForce) {
                applyWallpaperByName(wallpaperName);
            }
        });
    }

    private void applyWallpaperByName(String wallpaperName) {
        if (wallpaperName == null || wallpaperName.isEmpty()) {
            applyOriDefaultWallpaper();
        } else {
            // Substring checks, with the avatar check first, so a name containing both markers
            // uses the avatar wallpaper.
            if (wallpaperName.contains("avatar_wallpaper")) {
                applyTargetPhotoWallPaper();
            } else if (wallpaperName.contains("admin_wallpaper")) {
                applyAdminWallpaper();
            } else {
                applyCustomizeRoomWallpaper(wallpaperName);
            }
        }
    }

    private void applyAdminWallpaper() {
        if (!groupInfo.getBackgroundKey().isEmpty()) {
            String groupWallpaperPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
            File groupWallpaperFile = new File(groupWallpaperPath);
            if (groupWallpaperFile.exists()) {
                AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(this, mChatRoomBackgroundImg, groupWallpaperPath));
            } else {
                PictureUtil.downloadGroupBackgroundFile(groupInfo.getId(), groupInfo.getBackgroundKey(), new PictureUtil.OnFinishListener() {
                    @Override
                    public void finish() {
                        String groupWallpaperPath = PictureUtil.getGroupBackgroundPath(String.valueOf(groupInfo.getId()), groupInfo.getBackgroundKey(), "o", account);
                        File groupWallpaperFile = new File(groupWallpaperPath);
                        if (groupWallpaperFile.exists()) {
                            AndroidUtilities.runOnUIThread(() -> Tools.displayImageFromFilePath(instance, mChatRoomBackgroundImg, groupWallpaperPath));
                        } else {
                            // The download finished but no file exists. Clearing the key makes the
                            // forced reapply take the default branch instead of downloading again.
                            AndroidUtilities.runOnUIThread(() -> {
                                groupInfo.setBackgroundKey("");
                                updateChatWallpaper(true);
                            });
                        }
                    }
                }, account);
            }
        } else {
            applyOriDefaultWallpaper();
        }
    }

    private void applyOriDefaultWallpaper() {
        AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setScaleType(ImageView.ScaleType.CENTER));
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.dark_wallpaper_00));
        } else {
            AndroidUtilities.runOnUIThread(() -> mChatRoomBackgroundImg.setImageResource(R.drawable.wallpaper_00));
        }
    }

    @Override
    protected void onStop() {
        SyncTimeUtil.getTime();
        super.onStop();

        // Remove ChatRoom activity from listener
        MqttClientManager.getInstance(account).removeMqttListener(this);

        // Stops media playback, then clears the current chat room name so the room is no longer
        // marked as open.
        if(adapter != null) {
            adapter.stopMedia();
        }

        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom("");
        if (countDownHandler != null) {
            countDownHandler.stop();
        }
    }

    private void showBottomBtnVisibility() {
        scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;

        // scrollWhenNotFromNewest compares the stored first position with the new one to tell
        // scroll direction, so the field must be updated only after that call.
        if (isLoadDataNotFromNewest) {

            scrollWhenNotFromNewest(firstVisibleItem, visibleItemCount, totalItemCount);
            mFirstVisibleMessagePosition = firstVisibleItem;
            return;
        }


        mFirstVisibleMessagePosition = firstVisibleItem;

        int lastVisibleMessagePosition = firstVisibleItem + visibleItemCount;

        // The scroll button stays hidden while the font size bar is shown.
        if (fontSizeSelctBar != null && fontSizeSelctBar.getVisibility() == View.VISIBLE) {
            btnScrollToBottom.setVisibility(View.GONE);
        } else {
            btnScrollToBottom.setVisibility(lastVisibleMessagePosition < totalItemCount ? View.VISIBLE : View.GONE);
        }

        // Reaching the last row clears the unread count and its badge.
        if (lastVisibleMessagePosition == totalItemCount) {
            fAtLastMessage = true;
            unreadCount = 0;
            textNewMessageCount.setVisibility(View.GONE);
        } else {
            fAtLastMessage = false;
        }

        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            extendMessageList(false, false);
        }


        handleDateText();
    }

    private void scrollWhenNotFromNewest(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollToBottomBtnVisibility(firstVisibleItem, visibleItemCount, totalItemCount);
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            lastLoadMsgTime = 0L;
        }
        // Older rows load only when moving up (the first visible index dropped) onto row 0 and the
        // oldest stored message is not yet loaded. Newer rows load only when moving down with the
        // last row visible, the newest not yet loaded and lastLoadMsgTime at 0, which a touch
        // scroll resets.
        if (mFirstVisibleMessagePosition > firstVisibleItem && firstVisibleItem == 0 && !isAddOldestMessage) {
            loadOlderData();
        }else if (mFirstVisibleMessagePosition <= firstVisibleItem && firstVisibleItem + visibleItemCount == totalItemCount && !isAddNewestMessage && lastLoadMsgTime == 0L) {
            loadNewerData(true);
        }
    }

    private void loadOlderData() {
        // Item 0 is the anchor for the query, so an empty or missing adapter loads nothing.
        if(adapter == null || adapter.getCount() < 1) {
            return;
        }
        Log.d(TAG, "loadOlderData");
        ArrayList<GroupChatMessage> newMsgList;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            newMsgList = dbManager.getOlderGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), 40, speakerAccount);
        } else {
            newMsgList = dbManager.getOlderGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), 40);
        }
        int offset = 40;
        // Fewer than the 40 requested means the oldest stored message has been reached.
        isAddOldestMessage = newMsgList.size() < offset;
        isAddNewestMessage = false;
        // Older rows go in front of the current list.
        newMsgList.addAll(targetMessageList);
        targetMessageList = newMsgList;

        // Counted before the trim below: the number of prepended rows plus one, so the row that
        // was first stays near the top. Example: 60 shown, 40 older fetched, list 100, position
        // 41.
        int position = targetMessageList.size() - adapter.getCount() + 1;

        // Trimming keeps the oldest 100 and drops the newest end, which is why isAddNewestMessage
        // was cleared above.
        if (targetMessageList.size() > 100) {
            targetMessageList = targetMessageList.subList(0, 100);
        }
        adapter.setChatMessage(targetMessageList, false, -1, true, speakerAccount);

        if (position < targetMessageList.size()) {
            messageList.setSelection(position);
        }
    }

    private void refreshTargetMessageList() {
        if(adapter.getCount() == 0) {
            return;
        }

        ArrayList<GroupChatMessage> newMsgList = new ArrayList<>();
        int refreshSize = getTargetSize(targetMessageList);


        int newItemListSize;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            newItemListSize = dbManager.getRefreshGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), refreshSize, newMsgList, speakerAccount);
        } else {
            newItemListSize = dbManager.getRefreshGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(0)).getServerTime(), ((GroupChatMessage) adapter.getItem(0)).getTrTime(), refreshSize, newMsgList);
        }

        // Getting back fewer rows than the list held means the refresh reached the newest message.
        // Failed messages are then appended unless a filter on another speaker is active.
        isAddNewestMessage = newItemListSize < targetMessageList.size();
        if(isAddNewestMessage && (!filterBySpeaker || (filterBySpeaker && speakerAccount.equals(account)))) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), newMsgList);
        }

        this.targetMessageList = newMsgList;

        runOnUiThread(() -> {
            adapter.setChatMessage(newMsgList, false, -1,false, speakerAccount);
        });
    }

    // At least 20, not counting the failed messages at the end of the list
    private int getTargetSize(List<GroupChatMessage> messages) {
        int failedCount = 0;
        // Counts only the trailing run of failed messages and stops at the first one that is not
        // failed. Example: 30 messages with the last 4 failed gives 26. 10 messages gives 20.
        for (int i = messages.size() - 1; i >= 0 && checkIsFailed(messages.get(i)); i--) {
            failedCount++;
        }
        return Math.max(20, messages.size() - failedCount);
    }

    /**
     * Only the user's own messages count, only after 15 minutes (900000 ms) by synced time, and
     * only when the status is below the threshold for its type or, for types 6 and 8, equal to
     * 404. Other owners and other types are never failed.
     */
    private boolean checkIsFailed(GroupChatMessage msg) {
        long limitTime = 15 * 60 * 1000L;//15分鐘
        long nowTime = SyncTimeUtil.getTime();
        if (msg.getOwner().equals(account)) {
            if (nowTime - msg.getTrTime() > limitTime) {
                return (msg.getMsgType() == 0 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 2 && msg.getStatus() < 3)
                        || (msg.getMsgType() == 3 && msg.getStatus() < 2)
                        || (msg.getMsgType() == 6 && msg.getStatus() < 4)
                        || (msg.getMsgType() == 6 && msg.getStatus() == 404)
                        || (msg.getMsgType() == 7 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 33 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 34 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 8 && msg.getStatus() < 2)
                        || (msg.getMsgType() == 8 && msg.getStatus() == 404)
                        || (msg.getMsgType() == 700 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 701 && msg.getStatus() < 1)
                        || (msg.getMsgType() == 702 && msg.getStatus() < 1);
            }
        }
        return false;
    }

    private void loadNewerData(final boolean isNeedScroll) {
        if(adapter.getCount() == 0) {
            return;
        }

        Log.d(TAG, "loadNewerData");
        int result;
        int offset = 40;
        if (filterBySpeaker && !speakerAccount.isEmpty()) {
            result = dbManager.getNewerGroupMessagesByServerTimeAndAccount(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), offset, targetMessageList, speakerAccount);
        } else {
            result = dbManager.getNewerGroupMessagesByServerTime(groupInfo.getId(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime(), ((GroupChatMessage) adapter.getItem(adapter.getCount() - 1)).getTrTime(), offset, targetMessageList);
        }
        // Fewer than the 40 requested means the newest stored message is now in the list, and only
        // then are failed messages appended at the end.
        isAddNewestMessage = result < 40;
        isAddOldestMessage = false;
        int position = -1;
        if (isAddNewestMessage) {
            dbManager.getFailedGroupMessages(groupInfo.getId(), targetMessageList);
        } else {
            // Keeps the newest 100. Example: 130 rows, removePos 30, visibleItemCount 8, position
            // 100 - 30 - 8 = 62. Position stays -1 when no trim happens, and a negative result
            // never moves the list.
            if (targetMessageList.size() > 100) {
                int removePos = targetMessageList.size() - 100;
                targetMessageList = targetMessageList.subList(removePos, targetMessageList.size());

                position = targetMessageList.size() - removePos - visibleItemCount;
            }
        }

        adapter.setChatMessage(targetMessageList, false, -1, isNeedScroll, speakerAccount);

        if (position > -1) {
            messageList.setSelection(position);
        }


    }

    private void scrollToBottomBtnVisibility(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItemPosition = firstVisibleItem + visibleItemCount;

        if (lastVisibleItemPosition < totalItemCount) {
            fAtLastMessage = false;
            btnScrollToBottom.setVisibility(View.VISIBLE);
            if (unreadCount > 0) {
                textNewMessageCount.setVisibility(View.VISIBLE);
            }
        } else if (lastVisibleItemPosition == totalItemCount) {
            if (isAddNewestMessage) {
                fAtLastMessage = true;
                unreadCount = 0;
                textNewMessageCount.setVisibility(View.GONE);
                btnScrollToBottom.setVisibility(View.GONE);
            }
        }
    }

    private void handleDateText() {

        // At row 0 the date frame hides only after the top has been reached, and the first such
        // time is skipped through isFirstHide.
        if (mFirstVisibleMessagePosition != 0) {
            dateFrame.setVisibility(View.VISIBLE);
            textDataCountDownTimer.cancel();
            textDataCountDownTimer.start();
            // Guards against a position past the adapter's end before the item is read.
            if (mFirstVisibleMessagePosition >= adapter.getCount()) {
                return;
            }
            GroupChatMessage message = (GroupChatMessage) adapter.getItem(mFirstVisibleMessagePosition);
            textDate.setText(MessageDateTimeConverter.getChatRoomDateTimeString(message.getTrTime()));
        } else {
            if (mIsScrollToTopMessage) {
                if (!isFirstHide) {
                    dateFrame.setVisibility(View.INVISIBLE);

                } else {
                    isFirstHide = false;
                }
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
           extendMessageList(false, false);
        }
    }

    private void extendMessageList(boolean isReLoadAll, boolean dontJumpScroll) {
        // Runs on a forced reload, or at row 0 while the top is not yet reached and the list is
        // not in windowed mode. lastDisplayCount holds the count from before it grows, to detect a
        // reload that returned nothing new.
        if(isReLoadAll || (mFirstVisibleMessagePosition == 0 && !mIsScrollToTopMessage && !isLoadDataNotFromNewest)) {
            int lastDisplayCount = mDisplayCount;
            updateDisplayCount(0, true, false);
            ArrayList<GroupChatMessage> messages = new ArrayList<>();

            long beforeTime = SyncTimeUtil.getTime();
            if (filterBySpeaker && !speakerAccount.isEmpty()) {
                dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), messages, speakerAccount);
            } else {
                dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), messages);
            }
            long totalTime = SyncTimeUtil.getTime() - beforeTime;
            Log.i(TAG, "getGroupMessages TotalTime = " + totalTime);

            Log.d(TAG, "extendMessageList()... messages.size()=" + messages.size() + ", mDisplayCount=" + mDisplayCount);

            // Fewer rows than requested means the local store is exhausted. For groups where
            // AdminLevelUtil.isMemberChatHistoryNewMembers holds, older history is then requested
            // from the server unless a request already came back empty.
            if (messages.size() < mDisplayCount) {
                mIsScrollToTopMessage = true;
                if(!mIsGetToEmpty && AdminLevelUtil.isMemberChatHistoryNewMembers(groupInfo.getAdminLevel())) {
                    // A full reload that returned exactly the previous count stops further
                    // requests, restores the count and leaves the adapter unchanged.
                    if(isReLoadAll && !dontJumpScroll && lastDisplayCount == messages.size()) {
                        mIsGetToEmpty = true;
                        mDisplayCount = lastDisplayCount;
                        return;
                    }
                    getPrevMessages(getFirstServerTime(messages));
                }
            }

            updateDisplayCount(messages.size(), false, false);
            // The number of rows added at the top, so the previous first row stays in view.
            // Example: 20 shown, 40 loaded, selection 20.
            int selection = messages.size() - adapter.getCount();
            adapter.setChatMessage(messages, getIsNoReadEnable(), -1, true, speakerAccount);
            if (!dontJumpScroll) {
                Log.d(TAG, "extendMessageList");
                messageList.setSelection(selection);
            }
            targetMessageList = messages;

            // More than 100 rows switches to windowed loading, handled by scrollWhenNotFromNewest
            // from then on.
            if(messages.size() > 100) {
                isLoadDataNotFromNewest = true;
            }
        }
    }

    /**
     * Returns the server time of the first message whose server time differs from getTime(). If
     * there is none, it returns the current synced time, so the request starts from now.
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

    private void getPrevMessages(long latestServerTime) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get RevMessage:" + response);
                try {
                    int result = response.getInt("status");
                    if (result == 1) {
                        JSONArray messageArray = response.getJSONArray("message");
                        int length = messageArray.length();
                        // An empty reply, or one where no entry parses, sets mIsGetToEmpty so no
                        // further server requests are made.
                        if (length == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }

                        ArrayList<GetMessageBean> messageBeans = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            GetMessageBean messageBean = new GetMessageBean();
                            if (messageBean.parseFromJsonObject(messageArray.getJSONObject(i))) {
                                messageBeans.add(messageBean);
                            }

                        }
                        if (messageBeans.size() == 0) {
                            mIsGetToEmpty = true;
                            return;
                        }
                        PrevMessageHandler.getInstance(account).handlePrevMessages(messageBeans);
                    } else {
                        // Clearing the flag lets a later scroll to the top retry. noNetworkHandle
                        // leaves it set.
                        mIsScrollToTopMessage = false;
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "Get RevMessage response json error :" + e);
                    mIsScrollToTopMessage = false;
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(this) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get RevMessage receiveErrorResponse");
                mIsScrollToTopMessage = false;
            }

            @Override
            public void noNetworkHandle() {
            }
        };

        // Example: group id 42 gives "chatroom/42/MessageBox".
        String destinationName = String.format("chatroom/%s/MessageBox", groupInfo.getId());
        String token = PreferenceUtil.getInstance().getToken(account);
        AccountManager.getInstance().getPrevMessage(account, token, destinationName, latestServerTime, responseListener, errorListener);
    }
}
