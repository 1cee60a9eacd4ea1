/*
 * Both load actions get the account's SecureCommDBManager and run their queries inside an RxJava
 * callable on an io thread, so results reach the callbacks on that thread, not the main one.
 * getSummaryByDateAction turns a date into that day's start and hands it to getOneDaySummary.
 * getOneDaySummary builds one card per chat room and per group with messages, each card holding a
 * trimmed list and one summary entry per message. getSummaryOverviewAction walks every day of the
 * month and only asks whether any chat room or group is listed for it, so it loads no messages.
 */
package com.cymevia.securecomm.ui2.model;

import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Mutable holder with fields for both one-to-one and group chats. Getters return stored references
 * and setters keep what they are given without copying. The load actions at the end build the
 * summary screen's day cards and calendar marks from the database.
 */
public class SummaryDataModel {

    public static final int CHAT_LIST_ITEM_HEIGHT = 20;

    public static final int TYPE_CHATMESSAGE = 1;

    public static final int TYPE_GROUPMESSAGE = 2;

    private List<GroupChatMessage> mGroupChatMessages;

    private List<GroupChatMessage> mOriginGroupChatMessageList;

    private List<ChatMessage> mOriginChatMessageList;

    private List<ChatMessage> mChatMessages;

    private SimpleAdapter mSimpleAdapter;

    private Bitmap mAvatar;

    private String mName;

    /**
     * selectedTime and lastUpdateTime are plain values set by callers; this class never changes
     * them itself.
     */
    private long selectedTime;

    private int dataType;

    private Contact mContact;

    private ChatRoom mChatRoom;

    private GroupInfo mGroupInfo;

    private long lastUpdateTime;

    public Contact getmContact() {
        return mContact;
    }

    public void setmContact(Contact mContact) {
        this.mContact = mContact;
    }

    public ChatRoom getmChatRoom() {
        return mChatRoom;
    }

    public void setmChatRoom(ChatRoom mChatRoom) {
        this.mChatRoom = mChatRoom;
    }

    public GroupInfo getmGroupInfo() {
        return mGroupInfo;
    }

    public void setmGroupInfo(GroupInfo mGroupInfo) {
        this.mGroupInfo = mGroupInfo;
    }

    public SummaryDataModel() {

    }

    /**
     * Sets only the avatar, name and adapter. The message lists, contact, chat room and group stay
     * null, and dataType stays 0, until set.
     */
    public SummaryDataModel(Bitmap avatar, String name, SimpleAdapter simpleAdapter) {
        mAvatar = avatar;
        mName = name;
        mSimpleAdapter = simpleAdapter;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Stores any int; TYPE_CHATMESSAGE and TYPE_GROUPMESSAGE are the values declared here, and 0
     * is the default.
     */
    public void setDataType(int mType) {
        dataType = mType;
    }

    public List<GroupChatMessage> getmGroupChatMessages() {
        return mGroupChatMessages;
    }

    public void setmGroupChatMessages(List<GroupChatMessage> mGroupChatMessages) {
        this.mGroupChatMessages = mGroupChatMessages;
    }

    public List<GroupChatMessage> getmOriginGroupChatMessageList() {
        return mOriginGroupChatMessageList;
    }

    public void setmOriginGroupChatMessageList(List<GroupChatMessage> mOriginGroupChatMessageList) {
        this.mOriginGroupChatMessageList = mOriginGroupChatMessageList;
    }

    public List<ChatMessage> getmOriginChatMessageList() {
        return mOriginChatMessageList;
    }

    public void setmOriginChatMessageList(List<ChatMessage> orgchatrmessageList) {
        this.mOriginChatMessageList = orgchatrmessageList;
    }

    public List<ChatMessage> getmChatMessages() {
        return mChatMessages;
    }

    public void setmChatMessages(List<ChatMessage> mChatMessages) {
        this.mChatMessages = mChatMessages;
    }


    public SimpleAdapter getmSimpleAdapter() {
        return mSimpleAdapter;
    }

    public void setmSimpleAdapter(SimpleAdapter mSimpleAdapter) {
        this.mSimpleAdapter = mSimpleAdapter;
    }

    public Bitmap getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(Bitmap mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public long getSelectedTime() {
        return selectedTime;
    }

    public void setSelectedTime(long time) {
        this.selectedTime = time;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Called on an io thread with the summary cards of the day and that day's start time.
     */
    public interface onSummaryDataReadyCallback {
        void onSummaryDataReady(ArrayList<SummaryItemBean> summaryItemBeans, long timestamp);
    }

    /**
     * Called on an io thread with the start times of the days that have messages.
     */
    public interface onSummaryOverviewReadyCallback {
        void onSummaryOverviewReady(ArrayList<Long> summaryTimestamps, long timestamp);
    }

    /**
     * Builds, off the main thread, one summary card per friend chat room and per joined group
     * with shown messages on the day holding dateTime, newest card first. A card keeps all the
     * day's messages as origin list and summary entries, and its last 10 as its message list. A
     * failed query reports an empty list.
     */
    public void getSummaryByDateAction(String account, long dateTime, onSummaryDataReadyCallback callback) {
        // The day start is computed on the calling thread, and it is what the callback receives,
        // so any time within a day reports that day's start rather than the time passed in.
        long dayStart = ConstantUtil.getStartTime(dateTime).getTime();
        // fromCallable defers the query until subscribe. With subscribeOn, the query and the
        // callback run on the same io thread.
        Observable.fromCallable(() -> getOneDaySummary(SecureCommDBManager.getInstance(account), dayStart))
                .subscribeOn(Schedulers.io())
                .subscribe(summaryItemBeans -> callback.onSummaryDataReady(summaryItemBeans, dayStart),
                        error -> {
                            error.printStackTrace();
                            // On error the callback still fires once, with an empty list, so the
                            // caller always gets an answer.
                            callback.onSummaryDataReady(new ArrayList<>(), dayStart);
                        });
    }

    /**
     * Finds, off the main thread, the days of the month holding dateTime that have a shown message
     * in a friend chat room or a joined group, as day start times in order. A failed query reports
     * the days found before it.
     */
    public void getSummaryOverviewAction(String account, long dateTime, onSummaryOverviewReadyCallback callback) {
        // Created outside the callable so that the error path can report the days already added
        // before the failure.
        ArrayList<Long> summaryTimestamps = new ArrayList<>();
        Observable.fromCallable(() -> {
                    SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                    Calendar day = Calendar.getInstance();
                    day.setTime(ConstantUtil.getStartTime(dateTime));
                    // Moves to day 1 of the same month and keeps the day-start time of day.
                    // Stepping by DAY_OF_MONTH afterwards keeps each value at a day start in the
                    // Calendar's time zone.
                    day.set(Calendar.DAY_OF_MONTH, 1);
                    int month = day.get(Calendar.MONTH);
                    // Loops until the month changes, so it visits 28 to 31 days without knowing
                    // the month's length. A 30-day month gives 30 iterations and at most 30
                    // timestamps.
                    while (day.get(Calendar.MONTH) == month) {
                        long dayStart = day.getTimeInMillis();
                        ArrayList<ChatRoom> chatRooms = new ArrayList<>();
                        dbManager.getOneDayChatRoomList(chatRooms, dayStart, true);
                        ArrayList<GroupInfo> groups = new ArrayList<>();
                        // Groups are queried only when no chat room matched, since one non-empty
                        // list is enough to mark the day.
                        if (chatRooms.isEmpty()) {
                            dbManager.getOneDayGroupList(groups, dayStart, true);
                        }
                        if (!chatRooms.isEmpty() || !groups.isEmpty()) {
                            summaryTimestamps.add(dayStart);
                        }
                        day.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    return summaryTimestamps;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(timestamps -> callback.onSummaryOverviewReady(timestamps, dateTime),
                        error -> {
                            error.printStackTrace();
                            callback.onSummaryOverviewReady(summaryTimestamps, dateTime);
                        });
    }

    /**
     * Runs on the io thread. Chat room cards are built first, then group cards, and the whole list
     * is sorted once at the end.
     */
    private ArrayList<SummaryItemBean> getOneDaySummary(SecureCommDBManager dbManager, long dayStart) {
        ArrayList<SummaryItemBean> items = new ArrayList<>();

        ArrayList<ChatRoom> chatRooms = new ArrayList<>();
        dbManager.getOneDayChatRoomList(chatRooms, dayStart, true);
        for (ChatRoom chatRoom : chatRooms) {
            Contact contact = dbManager.getContactById(chatRoom.getContactId());
            // A chat room whose contact is no longer in the database gets no card.
            if (contact == null) {
                continue;
            }
            ArrayList<ChatMessage> messages = dbManager.getSummaryChatMessages(contact, dayStart);
            if (messages.isEmpty()) {
                continue;
            }
            SummaryItemBean item = new SummaryItemBean();
            item.setContact(contact);
            item.setChatRoom(chatRoom);
            item.setName(contact.getNameForDisplay());
            item.setDataType(SummaryItemBean.TYPE_CHATMESSAGE);
            item.setOriginChatMessageList(messages);
            // Keeps a copy of the last 10 messages. With 25 messages it takes indices 15 to 24;
            // with 4 messages max(0, -6) is 0, so all 4 are kept. Copying stops the card from
            // holding a subList view that is tied to the origin list.
            item.setChatMessages(new ArrayList<>(messages.subList(Math.max(0, messages.size() - 10), messages.size())));
            item.setSelectedTime(dayStart);
            // The card's time is that of the last message in the list, in the order the database
            // returned them, and the final sort orders cards by it.
            item.setLastUpdateTime(messages.get(messages.size() - 1).getServerTime());
            ArrayList<SummaryBean> summaryBeans = new ArrayList<>();
            // One summary entry per message of the day, not just the last 10, and each carries
            // that message's own server time and type.
            for (ChatMessage message : messages) {
                SummaryBean summaryBean = new SummaryBean();
                summaryBean.setContact(contact);
                summaryBean.setChatRoom(chatRoom);
                summaryBean.setName(contact.getNameForDisplay());
                summaryBean.setDataType(SummaryBean.TYPE_CHATMESSAGE);
                summaryBean.setSelectedTime(dayStart);
                summaryBean.setLastUpdateTime(message.getServerTime());
                summaryBean.setMsgType(message.getMsgType());
                summaryBean.setMessageObj(message);
                summaryBeans.add(summaryBean);
            }
            item.setSummaryBeans(summaryBeans);
            items.add(item);
        }

        ArrayList<GroupInfo> groups = new ArrayList<>();
        dbManager.getOneDayGroupList(groups, dayStart, true);
        // Group cards set no Contact or ChatRoom, only the GroupInfo, and use the group title as
        // their name.
        for (GroupInfo groupInfo : groups) {
            ArrayList<GroupChatMessage> messages = dbManager.getSummaryGroupMessages(groupInfo, dayStart);
            if (messages.isEmpty()) {
                continue;
            }
            SummaryItemBean item = new SummaryItemBean();
            item.setGroupInfo(groupInfo);
            item.setName(groupInfo.getTitle());
            item.setDataType(SummaryItemBean.TYPE_GROUPMESSAGE);
            item.setOriginGroupChatMessageList(messages);
            item.setGroupChatMessages(new ArrayList<>(messages.subList(Math.max(0, messages.size() - 10), messages.size())));
            item.setSelectedTime(dayStart);
            item.setLastUpdateTime(messages.get(messages.size() - 1).getServerTime());
            ArrayList<SummaryBean> summaryBeans = new ArrayList<>();
            for (GroupChatMessage message : messages) {
                SummaryBean summaryBean = new SummaryBean();
                summaryBean.setGroupInfo(groupInfo);
                summaryBean.setName(groupInfo.getTitle());
                summaryBean.setDataType(SummaryBean.TYPE_GROUPMESSAGE);
                summaryBean.setSelectedTime(dayStart);
                summaryBean.setLastUpdateTime(message.getServerTime());
                summaryBean.setMsgType(message.getMsgType());
                summaryBean.setMessageObj(message);
                summaryBeans.add(summaryBean);
            }
            item.setSummaryBeans(summaryBeans);
            items.add(item);
        }

        // Newest card first; the sort is stable, so on equal times chat cards stay ahead of groups.
        Collections.sort(items, (a, b) -> Long.compare(b.getLastUpdateTime(), a.getLastUpdateTime()));
        return items;
    }
}
