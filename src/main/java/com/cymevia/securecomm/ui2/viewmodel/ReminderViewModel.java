/*
 * Builds and publishes the reminder list shown by the reminder screens. It pages reminders by end
 * time, forward, backward or from a starting time, or loads them for one date, and turns the flat
 * ReminderBean results into ReminderItemBean rows. Rows are runs of reminders that share a topic,
 * with a date header row before each new day. The flat list kept in currentReminderBeans supplies
 * the end-time cursors for later pages, and isLoading blocks a new load while one is running.
 * Results go both to GlobalData and to LiveData fields, always set through
 * AndroidUtilities.runOnUIThread. Deleting a reminder removes its database row, reloads the date
 * view and then deletes the media files stored for it.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.db.data.ReminderItemBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.ReminderDataModel;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

/**
 * An AndroidViewModel, so it receives the Application. Each loader fills reminderItemBeanList with
 * a new ArrayList rather than changing the list it published before.
 */
public class ReminderViewModel extends AndroidViewModel {
    private static final String TAG = ReminderViewModel.class.getSimpleName();
    /**
     * Page-size threshold for the "more to load" flags. A page of 5 or more beans sets the flag
     * true and a page of 4 or fewer sets it false.
     */
    private static int loadMorePreTimeCounts = 5;
    /**
     * Rows for the list adapter. Topic rows carry a topic, an end time, reminder beans and a
     * contact or group info. Date header rows carry only endTimeTitle and section type 2.
     */
    public final MutableLiveData<ArrayList<ReminderItemBean>> reminderItemBeanList = new MutableLiveData<>();
    /**
     * Timestamps returned by getReminderOverview, published as the data model delivers them.
     */
    public final MutableLiveData<ArrayList<Long>> reminderTimeStampList = new MutableLiveData<>();
    /**
     * Set to false in the constructor so the isLoading.getValue() checks never unbox a null. Each
     * loader returns at once while it is true.
     */
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * Whether a forward page (flag false to the data model) may have more after it, based on
     * whether the last page reached loadMorePreTimeCounts.
     */
    public final MutableLiveData<Boolean> isNeedLoadMore = new MutableLiveData<>();
    /**
     * Whether a backward page (flag true to the data model) may have more before it. The first
     * load also sets it from its first fetch.
     */
    public final MutableLiveData<Boolean> isNeedLoadMorePre = new MutableLiveData<>();
    /**
     * Row index the view is asked to scroll to, or -1 for no scroll. The backward page and the
     * first load set it so the earlier rows that were inserted do not move the view.
     */
    public final MutableLiveData<Integer> isNeedScrollPos = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLike = new MutableLiveData<>();
    /**
     * Performs the database queries and returns results through callbacks. Each callback here
     * posts its LiveData writes to the UI thread.
     */
    private ReminderDataModel reminderDataModel = new ReminderDataModel();
    /**
     * Flat list of every loaded bean, in the same order as the rows built from it. Its first and
     * last beans give the cursors for getReminderByEndTimeDesc and getReminderByEndTime. Each load
     * replaces it with a new list and does not change the old one.
     */
    public ArrayList<ReminderBean> currentReminderBeans = new ArrayList<ReminderBean>();
    /**
     * Topic-to-beans buckets used only by getReminderByDate, which recreates the map on each call.
     */
    private HashMap<String, ArrayList<ReminderBean>> reminderBeanHashMap = new HashMap<>();



    /**
     * Starts with isLoading false and no scroll request. The other LiveData fields stay unset
     * until a load posts them.
     */
    public ReminderViewModel(Application application) {
        super(application);
        isLoading.setValue(false);
        isNeedScrollPos.setValue(-1);
    }

    public ArrayList<ReminderBean> getCurrentReminderBeans() {
        return currentReminderBeans;
    }

    /**
     * Replaces the cursor source, so the next paging call reads its start end time from the list
     * passed in here.
     */
    public void setCurrentReminderBeans(ArrayList<ReminderBean> currentReminderBeans) {
        this.currentReminderBeans = currentReminderBeans;
    }

    /**
     *  根据结束时间，前向分页加载提醒，排序
     */
    public void getReminderByEndTime(String sqlPassword) {
        // 按endTime的时间升序排 -> 获取当前已加载的倒数第一条的结束时间
        int currentReminderBeansSize = currentReminderBeans.size();
        // With nothing loaded there is no last end time to page from, so nothing happens. The
        // first load must run before this method does anything.
        if (currentReminderBeansSize == 0) return;
        // The cursor is the end time of the last bean in currentReminderBeans. A forward page
        // continues after the newest reminder already loaded.
        long startEndTime = currentReminderBeans.get(currentReminderBeansSize - 1).getEndTime();
        // 防止多次添加监听
        if (isLoading.getValue()) {
            // Returns before isLoading is set, so a second call while a load runs starts no second
            // query and no second callback.
            return;
        }
        // A zero cursor drops the beans already loaded, so the rebuilt rows that follow contain
        // only the new page.
        if (startEndTime == 0) {
            currentReminderBeans = new ArrayList<ReminderBean>();
        }
        // 开始加载
        AndroidUtilities.runOnUIThread(()-> isLoading.setValue(true));
        // Queries forward from the cursor with the direction flag false. The callback rebuilds
        // every row: first the existing beans, then the new page.
        reminderDataModel.getReminderByEndTimeAction(sqlPassword, startEndTime, false, (reminderBeans, status) -> {
            if (reminderBeans != null && reminderBeans.size() > 0) {
                // Example: a 5-bean page posts true and a 3-bean page posts false. This is posted
                // on its own, apart from the row update further down.
                AndroidUtilities.runOnUIThread(()-> isNeedLoadMore.setValue(reminderBeans.size() >= loadMorePreTimeCounts));
                // The copy is sorted with Tools.sortReminderListByEndTime, and
                // currentReminderBeans is not touched until the merge below.
                ArrayList<ReminderBean> addCurrentReminderBeanList = new ArrayList<ReminderBean>(currentReminderBeans);
                Tools.sortReminderListByEndTime(addCurrentReminderBeanList);
                ArrayList<ReminderItemBean> sortAddCurrentReminderBeanItemList = new ArrayList<ReminderItemBean>();
                ArrayList<ReminderBean> sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                String preTopic = "";
                for (ReminderBean reminderBean : addCurrentReminderBeanList) {
                    // Beans without a message object produce no row. A skipped bean does not reset
                    // preTopic, so A, (null), A still forms one group of two.
                    if(reminderBean.getMessageObj() == null) continue;
                    // Groups only consecutive beans with the same topic. Example: topics A, A, B,
                    // A give three rows: A with 2 beans, B with 1 and A with 1. Each row keeps the
                    // end time of its first bean.
                    if (preTopic.equals(reminderBean.getTopic())) {       // 按topic来划分数组进行分组
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        // The row's bean list is the same object that keeps growing, so setting it
                        // again here leaves the row unchanged.
                        sortAddCurrentReminderBeanItemList.get(sortAddCurrentReminderBeanItemList.size() - 1).setReminderBeans(sortAddCurrentReminderBeanList);   // 把分组后的数据添加到itemBean的reminders中去
                    }else {
                        preTopic = reminderBean.getTopic();
                        sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        ReminderItemBean sortAddCurrentReminderBeanItem = new ReminderItemBean();
                        sortAddCurrentReminderBeanItem.setTopic(reminderBean.getTopic());
                        sortAddCurrentReminderBeanItem.setEndTime(reminderBean.getEndTime());
                        // Only topics starting with "user" get a contact and only those starting
                        // with "chatroom" get group info. Any other topic gets a row without
                        // either.
                        if(reminderBean.getTopic().startsWith("user")) {
                            sortAddCurrentReminderBeanItem.setContact(reminderBean.getContact());
                        } else if(reminderBean.getTopic().startsWith("chatroom")) {
                            sortAddCurrentReminderBeanItem.setGroupInfo(reminderBean.getGroupInfo());
                        }
                        sortAddCurrentReminderBeanItem.setReminderBeans(sortAddCurrentReminderBeanList);
                        sortAddCurrentReminderBeanItemList.add(sortAddCurrentReminderBeanItem);
                    }
                }
                ArrayList<ReminderItemBean> sortAddCurrentReminderList = new ArrayList<ReminderItemBean>();
                // Day keys use the device's default locale and time zone, so two end times on the
                // same local day share one header.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String endTime = "";
                // 第二次遍历，将endTime相同的信息归类在一起
                for (int i = 0; i < sortAddCurrentReminderBeanItemList.size(); i++) {
                    // A header goes in whenever the day of this row differs from the day of the
                    // previous row. endTime starts empty and a formatted date is never empty, so
                    // the first row always gets a header. Example: rows on days D1, D1, D2 become
                    // header D1, row, row, header D2, row.
                    if (!endTime.equals(simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime())))) {
                        endTime = simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime()));
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setEndTimeTitle(endTime);
                        reminderItemBean.setSectionType(2);
                        sortAddCurrentReminderList.add(reminderItemBean);
                    }
                    sortAddCurrentReminderList.add(sortAddCurrentReminderBeanItemList.get(i));
                }



                // The new page is grouped in the order it was returned and is not sorted like the
                // existing beans. Its header tracking starts again from an empty day key.
                ArrayList<ReminderBean> aftReminderBeanList = new ArrayList<ReminderBean>(reminderBeans);

                ArrayList<ReminderItemBean> preTopicReminderBeanList = new ArrayList<ReminderItemBean>();
                ArrayList<ReminderBean> preTopicReminderBeans = new ArrayList<>();

                String topic = "";
                // 第一次遍历将同一个topic的ReminderBean分类
                for(ReminderBean reminderBean : aftReminderBeanList) {
                    if(reminderBean.getMessageObj() == null) continue;
                    if(topic.equals(reminderBean.getTopic())) {
                        preTopicReminderBeans.add(reminderBean);
                        preTopicReminderBeanList.get(preTopicReminderBeanList.size() - 1).setReminderBeans(preTopicReminderBeans);
                    }else {
                        topic = reminderBean.getTopic();
                        preTopicReminderBeans = new ArrayList<>();
                        preTopicReminderBeans.add(reminderBean);
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setTopic(reminderBean.getTopic());
                        reminderItemBean.setEndTime(reminderBean.getEndTime());
                        if (reminderBean.getTopic().startsWith("user")) {
                            reminderItemBean.setContact(reminderBean.getContact());
                        } else if(reminderBean.getTopic().startsWith("chatroom")) {
                            reminderItemBean.setGroupInfo(reminderBean.getGroupInfo());
                        }
                        reminderItemBean.setReminderBeans(preTopicReminderBeans);
                        preTopicReminderBeanList.add(reminderItemBean);
                    }
                }

                ArrayList<ReminderItemBean> reminderItemList = new ArrayList<ReminderItemBean>();
                String endTimea = "";
                // 第二次遍历，将endTime相同的信息归类在一起
                for (int i = 0; i < preTopicReminderBeanList.size(); i++) {
                    if (!endTimea.equals(simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime())))) {
                        endTimea = simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime()));
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setEndTimeTitle(endTimea);
                        reminderItemBean.setSectionType(2);
                        reminderItemList.add(reminderItemBean);
                    }
                    reminderItemList.add(preTopicReminderBeanList.get(i));
                }

                // 合并列表sortAddCurrentReminderList和reminderItemList
                ArrayList<ReminderItemBean> addedReminderItemList = new ArrayList<>(sortAddCurrentReminderList);

                // The final rows are the existing part followed by the new page, so the new page
                // always appears after all loaded rows.
                addedReminderItemList.addAll(reminderItemList);



                // 合并原始列表和新加的数据
                addCurrentReminderBeanList.addAll(reminderBeans);
                // The flat list keeps the same order as the rows: sorted old beans, then the new
                // page. Its last bean becomes the next forward cursor.
                currentReminderBeans = new ArrayList<ReminderBean>(addCurrentReminderBeanList);
                // 将数据存储到全局单例中
                GlobalData.getInstance(sqlPassword).setReminderItemBeanList(addedReminderItemList);
                // -1 means the view keeps its scroll position after a forward page. isLoading is
                // cleared in the same UI-thread task that publishes the rows.
                AndroidUtilities.runOnUIThread(()->{
                    isNeedScrollPos.setValue(-1);
                    reminderItemBeanList.setValue(addedReminderItemList);
                    isLoading.setValue(false);
                });
            }else {
                // When the page is empty, the list is cleared only if nothing was loaded before.
                // Otherwise the rows already shown stay and the forward flag is switched off.
                AndroidUtilities.runOnUIThread(()->{
                    if(currentReminderBeans.size() == 0) {
                        GlobalData.getInstance(sqlPassword).setReminderItemBeanList(new ArrayList<>());
                        reminderItemBeanList.setValue(new ArrayList<>());
                    }                    isNeedLoadMore.setValue(false);
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     *  根据结束时间，后向分页加载提醒，排序
     */
    public void getReminderByEndTimeDesc(String sqlPassword) {
        // 按endTime的时间升序排 -> 获取当前已加载的第一条的结束时间
        if (currentReminderBeans.size() == 0) return;
        // The cursor here is the end time of the first loaded bean. A backward page fetches
        // reminders before the earliest one shown.
        long startEndTime = currentReminderBeans.get(0).getEndTime();
        // 防止多次添加监听
        if (isLoading.getValue()) {
            return;
        }
        // As in the forward method, a zero cursor drops the beans already loaded before the
        // rebuild.
        if (startEndTime == 0) {
            currentReminderBeans = new ArrayList<ReminderBean>();
        }
        // 开始加载
        AndroidUtilities.runOnUIThread(()-> isLoading.setValue(true));
        // Direction flag true asks the data model for the earlier side. The new page is sorted and
        // grouped first, and the existing beans follow it.
        reminderDataModel.getReminderByEndTimeAction(sqlPassword, startEndTime, true, (reminderBeans, status) -> {
            if (reminderBeans != null && reminderBeans.size() > 0) {
                // Example: 5 earlier beans post true, so the view may ask for another backward
                // page, while 2 beans post false.
                AndroidUtilities.runOnUIThread(()-> isNeedLoadMorePre.setValue(reminderBeans.size() >= loadMorePreTimeCounts));
                // Here the sort is applied to the new page, and the existing beans are grouped
                // below in the order currentReminderBeans already holds them.
                ArrayList<ReminderBean> addCurrentReminderBeanList = new ArrayList<ReminderBean>(reminderBeans);
                Tools.sortReminderListByEndTime(addCurrentReminderBeanList);
                ArrayList<ReminderItemBean> sortAddCurrentReminderBeanItemList = new ArrayList<ReminderItemBean>();
                ArrayList<ReminderBean> sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                String preTopic = "";
                for (ReminderBean reminderBean : addCurrentReminderBeanList) {
                    if(reminderBean.getMessageObj() == null) continue;
                    if (preTopic.equals(reminderBean.getTopic())) {       // 按topic来划分数组进行分组
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        sortAddCurrentReminderBeanItemList.get(sortAddCurrentReminderBeanItemList.size() - 1).setReminderBeans(sortAddCurrentReminderBeanList);   // 把分组后的数据添加到itemBean的reminders中去
                    }else {
                        preTopic = reminderBean.getTopic();
                        sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        ReminderItemBean sortAddCurrentReminderBeanItem = new ReminderItemBean();
                        sortAddCurrentReminderBeanItem.setTopic(reminderBean.getTopic());
                        sortAddCurrentReminderBeanItem.setEndTime(reminderBean.getEndTime());
                        if(reminderBean.getTopic().startsWith("user")) {
                            sortAddCurrentReminderBeanItem.setContact(reminderBean.getContact());
                        } else if(reminderBean.getTopic().startsWith("chatroom")) {
                            sortAddCurrentReminderBeanItem.setGroupInfo(reminderBean.getGroupInfo());
                        }
                        sortAddCurrentReminderBeanItem.setReminderBeans(sortAddCurrentReminderBeanList);
                        sortAddCurrentReminderBeanItemList.add(sortAddCurrentReminderBeanItem);
                    }
                }
                ArrayList<ReminderItemBean> sortAddCurrentReminderList = new ArrayList<ReminderItemBean>();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String endTime = "";
                // 第二次遍历，将endTime相同的信息归类在一起
                for (int i = 0; i < sortAddCurrentReminderBeanItemList.size(); i++) {
                    if (!endTime.equals(simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime())))) {
                        endTime = simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime()));
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setEndTimeTitle(endTime);
                        reminderItemBean.setSectionType(2);
                        sortAddCurrentReminderList.add(reminderItemBean);
                    }
                    sortAddCurrentReminderList.add(sortAddCurrentReminderBeanItemList.get(i));
                }



                // The existing beans are regrouped in full, and header tracking starts again from
                // an empty day key.
                ArrayList<ReminderBean> aftReminderBeanList = new ArrayList<ReminderBean>(currentReminderBeans);

                ArrayList<ReminderItemBean> preTopicReminderBeanList = new ArrayList<ReminderItemBean>();
                ArrayList<ReminderBean> preTopicReminderBeans = new ArrayList<>();

                String topic = "";
                // 第一次遍历将同一个topic的ReminderBean分类
                for(ReminderBean reminderBean : aftReminderBeanList) {
                    if(reminderBean.getMessageObj() == null) continue;
                    if(topic.equals(reminderBean.getTopic())) {
                        preTopicReminderBeans.add(reminderBean);
                        preTopicReminderBeanList.get(preTopicReminderBeanList.size() - 1).setReminderBeans(preTopicReminderBeans);
                    }else {
                        topic = reminderBean.getTopic();
                        preTopicReminderBeans = new ArrayList<>();
                        preTopicReminderBeans.add(reminderBean);
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setTopic(reminderBean.getTopic());
                        reminderItemBean.setEndTime(reminderBean.getEndTime());
                        if (reminderBean.getTopic().startsWith("user")) {
                            reminderItemBean.setContact(reminderBean.getContact());
                        } else if(reminderBean.getTopic().startsWith("chatroom")) {
                            reminderItemBean.setGroupInfo(reminderBean.getGroupInfo());
                        }
                        reminderItemBean.setReminderBeans(preTopicReminderBeans);
                        preTopicReminderBeanList.add(reminderItemBean);
                    }
                }

                ArrayList<ReminderItemBean> reminderItemList = new ArrayList<ReminderItemBean>();
                String endTimea = "";
                // 第二次遍历，将endTime相同的信息归类在一起
                for (int i = 0; i < preTopicReminderBeanList.size(); i++) {
                    if (!endTimea.equals(simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime())))) {
                        endTimea = simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime()));
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setEndTimeTitle(endTimea);
                        reminderItemBean.setSectionType(2);
                        reminderItemList.add(reminderItemBean);
                    }
                    reminderItemList.add(preTopicReminderBeanList.get(i));
                }

                // 合并列表sortAddCurrentReminderList和reminderItemList
                ArrayList<ReminderItemBean> mergedList = new ArrayList<>(sortAddCurrentReminderList);
                // The earlier page comes first, then every row rebuilt from the beans already
                // loaded.
                mergedList.addAll(reminderItemList);

                // 合并原始列表和新加的数据
                addCurrentReminderBeanList.addAll(currentReminderBeans);
                // Sorted new beans first, then the old ones. The first bean of this list becomes
                // the next backward cursor.
                currentReminderBeans = new ArrayList<ReminderBean>(addCurrentReminderBeanList);
                // 将数据存储到全局单例中
                GlobalData.getInstance(sqlPassword).setReminderItemBeanList(mergedList);
                AndroidUtilities.runOnUIThread(()->{
                    // Points at the last row of the inserted earlier page. Example: a page that
                    // produced a header and 2 topic rows has size 3, so the view scrolls to row 2,
                    // just above the rows that were on screen before.
                    isNeedScrollPos.setValue(sortAddCurrentReminderList.size() - 1);
                    reminderItemBeanList.setValue(mergedList);
                    isLoading.setValue(false);
                });
            }else {
                // An empty backward page clears rows only when nothing is loaded, and turns off
                // the backward flag.
                AndroidUtilities.runOnUIThread(()->{
                    if(currentReminderBeans.size() == 0) {
                        GlobalData.getInstance(sqlPassword).setReminderItemBeanList(new ArrayList<>());
                        reminderItemBeanList.setValue(new ArrayList<>());
                    }                    isNeedLoadMorePre.setValue(false);
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     *  根据结束时间，首次加载提醒，排序
     */
    public void getReminderFirstLoaded(String sqlPassword, long startTime) {
        // 防止多次添加监听
        if (isLoading.getValue()) {
            // Another load in progress makes this call return without resetting the beans already
            // loaded.
            return;
        }
        // The first load always starts from an empty flat list, so both paging methods later use
        // cursors taken from this load only.
        currentReminderBeans = new ArrayList<ReminderBean>();
        // 开始加载
        AndroidUtilities.runOnUIThread(()-> isLoading.setValue(true));
        // First fetch, with flag true, gets the side before startTime. The forward side is
        // requested only after this one returns beans.
        reminderDataModel.getReminderByEndTimeAction(sqlPassword, startTime, true, (reminderBeans, status) -> {
            if (reminderBeans != null && reminderBeans.size() > 0) {
                // The backward flag is decided by the first fetch, and the forward flag is set
                // inside the nested fetch.
                AndroidUtilities.runOnUIThread(()-> isNeedLoadMorePre.setValue(reminderBeans.size() >= loadMorePreTimeCounts));
                ArrayList<ReminderBean> addCurrentReminderBeanList = new ArrayList<ReminderBean>(reminderBeans);
                Tools.sortReminderListByEndTime(addCurrentReminderBeanList);
                ArrayList<ReminderItemBean> sortAddCurrentReminderBeanItemList = new ArrayList<ReminderItemBean>();
                ArrayList<ReminderBean> sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                String preTopic = "";
                for (ReminderBean reminderBean : addCurrentReminderBeanList) {
                    if(reminderBean.getMessageObj() == null) continue;
                    if (preTopic.equals(reminderBean.getTopic())) {       // 按topic来划分数组进行分组
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        sortAddCurrentReminderBeanItemList.get(sortAddCurrentReminderBeanItemList.size() - 1).setReminderBeans(sortAddCurrentReminderBeanList);   // 把分组后的数据添加到itemBean的reminders中去
                    }else {
                        preTopic = reminderBean.getTopic();
                        sortAddCurrentReminderBeanList = new ArrayList<ReminderBean>();
                        sortAddCurrentReminderBeanList.add(reminderBean);
                        ReminderItemBean sortAddCurrentReminderBeanItem = new ReminderItemBean();
                        sortAddCurrentReminderBeanItem.setTopic(reminderBean.getTopic());
                        sortAddCurrentReminderBeanItem.setEndTime(reminderBean.getEndTime());
                        if(reminderBean.getTopic().startsWith("user")) {
                            sortAddCurrentReminderBeanItem.setContact(reminderBean.getContact());
                        } else if(reminderBean.getTopic().startsWith("chatroom")) {
                            sortAddCurrentReminderBeanItem.setGroupInfo(reminderBean.getGroupInfo());
                        }
                        sortAddCurrentReminderBeanItem.setReminderBeans(sortAddCurrentReminderBeanList);
                        sortAddCurrentReminderBeanItemList.add(sortAddCurrentReminderBeanItem);
                    }
                }
                ArrayList<ReminderItemBean> sortAddCurrentReminderList = new ArrayList<ReminderItemBean>();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String endTime = "";
                // 第二次遍历，将endTime相同的信息归类在一起
                for (int i = 0; i < sortAddCurrentReminderBeanItemList.size(); i++) {
                    if (!endTime.equals(simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime())))) {
                        endTime = simpleDateFormat.format(new Date(sortAddCurrentReminderBeanItemList.get(i).getEndTime()));
                        ReminderItemBean reminderItemBean = new ReminderItemBean();
                        reminderItemBean.setEndTimeTitle(endTime);
                        reminderItemBean.setSectionType(2);
                        sortAddCurrentReminderList.add(reminderItemBean);
                    }
                    sortAddCurrentReminderList.add(sortAddCurrentReminderBeanItemList.get(i));
                }

                // Second fetch from the same startTime with flag false gets the forward side. The
                // merge, the GlobalData update and isLoading = false all happen in this nested
                // callback, so the load counts as finished only after both queries return.
                reminderDataModel.getReminderByEndTimeAction(sqlPassword, startTime, false, (reminderBeanList, status1) -> {
                    // A null forward result counts as an empty page, so the forward flag becomes
                    // false.
                    AndroidUtilities.runOnUIThread(()-> isNeedLoadMore.setValue(reminderBeanList != null && reminderBeanList.size() >= loadMorePreTimeCounts));
                    // Null turns into an empty list so the grouping loops below need no null
                    // check. The rows then hold only the earlier part.
                    ArrayList<ReminderBean> aftReminderBeanList = reminderBeanList != null ? new ArrayList<ReminderBean>(reminderBeanList) : new ArrayList<ReminderBean>();
                    ArrayList<ReminderItemBean> preTopicReminderBeanList = new ArrayList<ReminderItemBean>();
                    ArrayList<ReminderBean> preTopicReminderBeans = new ArrayList<>();
                    String topic = "";
                    String endTimea = "";
                    // 第一次遍历将同一个topic的ReminderBean分类
                    for(ReminderBean reminderBean : aftReminderBeanList) {
                        if(reminderBean.getMessageObj() == null) continue;
                        if(topic.equals(reminderBean.getTopic())) {
                            preTopicReminderBeans.add(reminderBean);
                            preTopicReminderBeanList.get(preTopicReminderBeanList.size() - 1).setReminderBeans(preTopicReminderBeans);
                        }else {
                            topic = reminderBean.getTopic();
                            preTopicReminderBeans = new ArrayList<>();
                            preTopicReminderBeans.add(reminderBean);
                            ReminderItemBean reminderItemBean = new ReminderItemBean();
                            reminderItemBean.setTopic(reminderBean.getTopic());
                            reminderItemBean.setEndTime(reminderBean.getEndTime());
                            if (reminderBean.getTopic().startsWith("user")) {
                                reminderItemBean.setContact(reminderBean.getContact());
                            } else if(reminderBean.getTopic().startsWith("chatroom")) {
                                reminderItemBean.setGroupInfo(reminderBean.getGroupInfo());
                            }
                            reminderItemBean.setReminderBeans(preTopicReminderBeans);
                            preTopicReminderBeanList.add(reminderItemBean);
                        }
                    }

                    ArrayList<ReminderItemBean> reminderItemList = new ArrayList<ReminderItemBean>();
                    // 第二次遍历，将endTime相同的信息归类在一起
                    for (int i = 0; i < preTopicReminderBeanList.size(); i++) {
                        if (!endTimea.equals(simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime())))) {
                            endTimea = simpleDateFormat.format(new Date(preTopicReminderBeanList.get(i).getEndTime()));
                            ReminderItemBean reminderItemBean = new ReminderItemBean();
                            reminderItemBean.setEndTimeTitle(endTimea);
                            reminderItemBean.setSectionType(2);
                            reminderItemList.add(reminderItemBean);
                        }
                        reminderItemList.add(preTopicReminderBeanList.get(i));
                    }

                    // 合并列表sortAddCurrentReminderList和reminderItemList
                    ArrayList<ReminderItemBean> mergedList = new ArrayList<>(sortAddCurrentReminderList);
                    mergedList.addAll(reminderItemList);


                    // 合并原始列表和新加的数据
                    addCurrentReminderBeanList.addAll(aftReminderBeanList);
                    // The flat list holds the sorted earlier beans and then the forward beans. Its
                    // first and last beans become the cursors for the paging methods.
                    currentReminderBeans = new ArrayList<ReminderBean>(addCurrentReminderBeanList);
                    // 将数据存储到全局单例中
                    GlobalData.getInstance(sqlPassword).setReminderItemBeanList(mergedList);
                    AndroidUtilities.runOnUIThread(()->{
                        // The index just past the earlier rows, which is the first forward row.
                        // Example: earlier rows header, A, B have size 3, so the view scrolls to
                        // row 3.
                        isNeedScrollPos.setValue(sortAddCurrentReminderList.size());
                        reminderItemBeanList.setValue(mergedList);
                        isLoading.setValue(false);
                    });


                });
            }else {
                // Reached when the first fetch returns nothing. currentReminderBeans was just
                // reset, so the list is always cleared and the forward flag set to false without a
                // second query.
                AndroidUtilities.runOnUIThread(()->{
                    if(currentReminderBeans.size() == 0) {
                        GlobalData.getInstance(sqlPassword).setReminderItemBeanList(new ArrayList<>());
                        reminderItemBeanList.setValue(new ArrayList<>());
                    }
                    isNeedLoadMore.setValue(false);
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     *  根据提醒时间戳筛选提醒
     */
    public void getReminderByDate(String sqlPassword, long startTime) {
        // Another load in progress makes this call return before any state is reset.
        if (isLoading.getValue()) {
            return;
        }
        // Clears the paging list. The flat list stays empty after a date load, so the paging
        // methods return at once until a first load refills it.
        currentReminderBeans = new ArrayList<ReminderBean>();
        // A fresh map for each call, so groups from an earlier date never carry over.
        reminderBeanHashMap = new HashMap<>();
        // 开始加载
        isLoading.setValue(true);
        // isLoading is reset in both branches below.
        reminderDataModel.getReminderByDateAction(sqlPassword, startTime,(reminderBeans, status) -> {
            // A non-null empty result still runs the code below and publishes an empty row list.
            // Only a null result leaves the rows as they were.
            if (reminderBeans != null) {
                Log.d(TAG, "getReminderByDate, reminderBeans: " + reminderBeans.toString());
                // Uses the same threshold of 5 as the paging loads.
                AndroidUtilities.runOnUIThread(()-> isNeedLoadMore.setValue(reminderBeans.size() >= loadMorePreTimeCounts));
                for(ReminderBean reminderBean : reminderBeans) {
                    // Unlike the paging loads, this groups by topic across the whole result, not
                    // just consecutive runs. Beans with a null message object are not skipped
                    // here.
                    if(reminderBeanHashMap.containsKey(reminderBean.getTopic())) {
                        ArrayList<ReminderBean> preTopicReminderBeanList = reminderBeanHashMap.get(reminderBean.getTopic());
                        preTopicReminderBeanList.add(reminderBean);
                        reminderBeanHashMap.put(reminderBean.getTopic(), preTopicReminderBeanList);
                    }else {
                        ArrayList<ReminderBean> reminderBeanArrayList = new ArrayList<>();
                        reminderBeanArrayList.add(reminderBean);
                        reminderBeanHashMap.put(reminderBean.getTopic(), reminderBeanArrayList);
                    }
                }

                ArrayList<ReminderItemBean> reminderItemBeans = new ArrayList<>();
                // Rows come out in HashMap iteration order, not sorted by time, and no date header
                // rows are added.
                Iterator<Map.Entry<String,ArrayList<ReminderBean>>>entrys= reminderBeanHashMap.entrySet().iterator();
                while (entrys.hasNext()) {
                    ReminderItemBean reminderItemBean = new ReminderItemBean();
                    Map.Entry<String,ArrayList<ReminderBean>> entry = entrys.next();
                    //获取键值对的value
                    ArrayList<ReminderBean> entryList = entry.getValue();
                    reminderItemBean.setReminderBeans(entryList);
                    // Every bucket holds at least one bean, so taking the first bean for topic,
                    // contact and group info is always in range.
                    String topic = entryList.get(0).getTopic();
                    reminderItemBean.setTopic(topic);
                    // The row's end time comes from the last bean added to the bucket, which is
                    // the last one for that topic in the result.
                    reminderItemBean.setEndTime(entryList.get(entryList.size() - 1).getEndTime());
                    if(topic.startsWith("user")) {
                        reminderItemBean.setContact(entryList.get(0).getContact());
                    } else if(topic.startsWith("chatroom")) {
                        reminderItemBean.setGroupInfo(entryList.get(0).getGroupInfo());
                    }
                    reminderItemBeans.add(reminderItemBean);
                }

                // The global copy is replaced with the date rows before the same rows are posted
                // to the view.
                GlobalData.getInstance(sqlPassword).setReminderItemBeanList(reminderItemBeans);
                AndroidUtilities.runOnUIThread(()->{
                    Log.d(TAG, "getReminderByDate, currentReminderBeans: " + currentReminderBeans.toString());
                    reminderItemBeanList.setValue(reminderItemBeans);
                    isLoading.setValue(false);
                });
            } else {
                AndroidUtilities.runOnUIThread(()-> isLoading.setValue(false));
            }
        });

    }

    /**
     *  获取提醒总览
     */
    public void getReminderOverview(String sqlPassword, long currentTime) {
        // Logs the query time in raw and formatted form.
        Log.d(TAG, "getReminderOverview, currentTime: " + currentTime + ", detail: " + Tools.getDateTimeYMDHMStr(currentTime));
        // No isLoading guard or flag here, so the overview can run while another load is in
        // progress.
        reminderDataModel.getReminderOverviewAction(sqlPassword, currentTime,(reminderTimestamps, status) -> {
            // The timestamps list is logged with toString() before it is posted.
            Log.d(TAG, "getReminderOverview, reminderTimestamps: " + reminderTimestamps.toString());
            AndroidUtilities.runOnUIThread(()-> reminderTimeStampList.setValue(reminderTimestamps));
        });
    }

    /**
     * 删除提醒
     * @param sqlPassword
     * @param reminderBean
     * @param currentTime
     */
    public void deleteReminderOther(String sqlPassword, ReminderBean reminderBean, long currentTime) {
        // Called on the calling thread. The success and failure callbacks both set it back to
        // false on the UI thread.
        isLoading.setValue(true);
        // Deletes the row by the reminder's id. Only status 1 counts as success.
        reminderDataModel.deleteReminderAction(sqlPassword, reminderBean.getId(), status -> {
            // On success, isLoading has to be cleared before getReminderByDate is called, because
            // that method returns at once while isLoading is true and the list would not reload.
            if(status == 1) {
                AndroidUtilities.runOnUIThread(()->{
                    isLoading.setValue(false);
                    // Reloads the date view for currentTime, which replaces the rows and empties
                    // currentReminderBeans.
                    getReminderByDate(sqlPassword, currentTime);
                    // Stored media are deleted only after the database row is gone. A failed
                    // delete keeps both the row and its files.
                    deleteReminderFiles(sqlPassword, reminderBean);
                });
            } else {
                // On failure only the loading flag is reset, and the list and files stay
                // unchanged.
                AndroidUtilities.runOnUIThread(()->{
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     * Chooses which media files to delete from the reminder's section type. The try block catches
     * every Exception from the helpers, so a bad cast, a topic without "/", a null key or a failed
     * file operation is printed and not thrown.
     */
    private void deleteReminderFiles(String sqlPassword, ReminderBean reminder){
        try {
            // Values 2, 3, 6 and 8 go to the image, voice, video and file helpers. Any other
            // section type deletes nothing.
            switch (reminder.getSectionType()) {
                case 2:
                    deleteReminderImage(sqlPassword, reminder);
                    break;
                case 3:
                    deleteReminderVoice(sqlPassword, reminder);
                    break;
                case 6:
                    deleteReminderVideo(sqlPassword, reminder);
                    break;
                case 8:
                    deleteReminderFile(sqlPassword, reminder);
                    break;
            }
        } catch (Exception e) {
            // Errors end here with a printed stack trace. The reminder is already gone from the
            // database, so any files not yet deleted stay on disk.
            e.printStackTrace();
        }

    }

    /**
     * Deletes the one voice file of a direct or group message. Topics that are neither user nor
     * chatroom topics delete nothing.
     */
    private void deleteReminderVoice(String sqlPassword, ReminderBean reminderBean){
        if(Tools.isUserTopic(reminderBean.getTopic())) {
            // The session folder is the second "/"-separated part of the topic. Example: topic
            // "user/42" gives folder "42".
            String sessionID = reminderBean.getTopic().split("/")[1];
            // The download root is an app-private directory from Context.getDir. Its name comes
            // from ConstantUtil.getFilePath with the SQL password, so each database has its own
            // folder.
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, sessionID);
            ChatMessage tempChatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, chatMessage: " + tempChatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(tempChatMessage.getMsg(), tempChatMessage.getMsgType());
            String voice_key = msgContentBean.getVoice_key();
            // Files are stored under the Base64 form of the key from the message content, not
            // under the raw key.
            voice_key = Base64.encode(voice_key);
            // Path layout: download root / session / reminder id / encoded key. Example: session
            // "42", id 12 and key K give 42/12/ followed by the encoded K.
            File voiceFile = new File(sessionPath, reminderBean.getId() + "/" + voice_key);
            // A missing file is skipped. The result of delete() is ignored, and the empty id
            // folder stays.
            if(voiceFile.exists()) {
                voiceFile.delete();
            }
        } else if(Tools.isChatroomTopic(reminderBean.getTopic())) {
            // Same layout for group messages. The message object is cast to GroupChatMessage, and
            // a different type throws, which deleteReminderFiles catches.
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, String.valueOf(sessionID));
            // The message content is rebuilt from the stored msg text and msg type to get the
            // voice key.
            GroupChatMessage tempGroupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, groupChatMessage: " + tempGroupChatMessage.toString());
            // 获取msgContentBean
            MsgContentBean msgContentBean = new MsgContentBean(tempGroupChatMessage.getMsg(), tempGroupChatMessage.getMsgType());
            String voice_key = msgContentBean.getVoice_key();
            voice_key = Base64.encode(voice_key);
            File voiceFile = new File(sessionPath, reminderBean.getId() + "/" + voice_key);
            if(voiceFile.exists()) {
                voiceFile.delete();
            }
        }
    }

    /**
     * Deletes the thumbnail and the video file, both under the same session and reminder-id
     * folder.
     */
    private void deleteReminderVideo(String sqlPassword, ReminderBean reminderBean){
        if(Tools.isUserTopic(reminderBean.getTopic())) {
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, sessionID);
            ChatMessage tempChatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, chatMessage: " + tempChatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(tempChatMessage.getMsg(), tempChatMessage.getMsgType());
            String thumb_key = msgContentBean.getThumb_key();
            String video_key = msgContentBean.getVideo_key();
            // Each key is encoded separately. The thumbnail and the video are two sibling files in
            // the reminder's folder.
            thumb_key = Base64.encode(thumb_key);
            File thumbFile = new File(sessionPath, reminderBean.getId() + "/" + thumb_key);
            video_key = Base64.encode(video_key);
            File videoFile = new File(sessionPath, reminderBean.getId() + "/" + video_key);
            // Each file is checked and deleted on its own, so a missing thumbnail does not stop
            // the video from being deleted.
            if(thumbFile.exists()){
                thumbFile.delete();
            };

            if(videoFile.exists()) {
                videoFile.delete();
            }
        } else if(Tools.isChatroomTopic(reminderBean.getTopic())) {
            // Group branch: the same two files, with the folder taken from the chatroom topic.
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, String.valueOf(sessionID));
            GroupChatMessage tempGroupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, groupChatMessage: " + tempGroupChatMessage.toString());
            // 获取msgContentBean
            MsgContentBean msgContentBean = new MsgContentBean(tempGroupChatMessage.getMsg(), tempGroupChatMessage.getMsgType());
            String thumb_key = msgContentBean.getThumb_key();
            String video_key = msgContentBean.getVideo_key();
            thumb_key = Base64.encode(thumb_key);
            File thumbFile = new File(sessionPath, reminderBean.getId() + "/" + thumb_key);
            video_key = Base64.encode(video_key);
            File videoFile = new File(sessionPath, reminderBean.getId() + "/" + video_key);
            if(thumbFile.exists()){
                thumbFile.delete();
            };

            if(videoFile.exists()) {
                videoFile.delete();
            }
        }
    }

    /**
     * Deletes up to three image files, thumbnail, full image and GIF, using the keys stored in the
     * message content.
     */
    private void deleteReminderImage(String sqlPassword, ReminderBean reminderBean){
        if(Tools.isUserTopic(reminderBean.getTopic())) {
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, sessionID);
            ChatMessage tempChatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, chatMessage: " + tempChatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(tempChatMessage.getMsg(), tempChatMessage.getMsgType());
            String thumb_key = msgContentBean.getThumb_key();
            // All three keys are read and encoded before anything is deleted, so an exception from
            // any one of them stops the method before any file is removed.
            String image_key = msgContentBean.getImage_key();
            String gif_key = msgContentBean.getGif_key();
            thumb_key = Base64.encode(thumb_key);
            File thumbFile = new File(sessionPath, reminderBean.getId() + "/" + thumb_key);
            image_key = Base64.encode(image_key);
            File imageFile = new File(sessionPath, reminderBean.getId() + "/" + image_key);
            gif_key = Base64.encode(gif_key);
            File gifFile = new File(sessionPath, reminderBean.getId() + "/" + gif_key);
            if(thumbFile.exists()){
                thumbFile.delete();
            };

            if(imageFile.exists()) {
                imageFile.delete();
            };
            // The GIF file is deleted only if it exists.
            if(gifFile.exists()) {
                gifFile.delete();
            }
        } else if(Tools.isChatroomTopic(reminderBean.getTopic())) {
            // Group branch: the same three files under the chatroom's session folder.
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, String.valueOf(sessionID));
            GroupChatMessage tempGroupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "deleteReminderImage, groupChatMessage: " + tempGroupChatMessage.toString());
            // 获取msgContentBean
            MsgContentBean msgContentBean = new MsgContentBean(tempGroupChatMessage.getMsg(), tempGroupChatMessage.getMsgType());
            String thumb_key = msgContentBean.getThumb_key();
            String image_key = msgContentBean.getImage_key();
            String gif_key = msgContentBean.getGif_key();
            thumb_key = Base64.encode(thumb_key);
            File thumbFile = new File(sessionPath, reminderBean.getId() + "/" + thumb_key);
            image_key = Base64.encode(image_key);
            File imageFile = new File(sessionPath, reminderBean.getId() + "/" + image_key);
            gif_key = Base64.encode(gif_key);
            File gifFile = new File(sessionPath, reminderBean.getId() + "/" + gif_key);
            if(thumbFile.exists()){
                thumbFile.delete();
            };

            if(imageFile.exists()) {
                imageFile.delete();
            };
            if(gifFile.exists()) {
                gifFile.delete();
            }
        }
    }

    /**
     * Deletes the one attached document, using the file key from the message content.
     */
    private void deleteReminderFile(String sqlPassword, ReminderBean reminderBean){
        if(Tools.isUserTopic(reminderBean.getTopic())) {
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, sessionID);
            ChatMessage tempChatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "handleReminderFile, chatMessage: " + tempChatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(tempChatMessage.getMsg(), tempChatMessage.getMsgType());
            String file_key = msgContentBean.getFile_key();
            // The file name on disk is the Base64-encoded file key, as for the other media types.
            file_key = Base64.encode(file_key);
            File fileFile = new File(sessionPath, reminderBean.getId() + "/" + file_key);
            if(fileFile.exists()) {
                fileFile.delete();
            };
        } else if(Tools.isChatroomTopic(reminderBean.getTopic())) {
            // Group branch: the same path rule with a GroupChatMessage. Topics that match neither
            // check delete nothing.
            String sessionID = reminderBean.getTopic().split("/")[1];
            File downloadPath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(sqlPassword, "download"), Context.MODE_PRIVATE);
            File sessionPath = new File(downloadPath, String.valueOf(sessionID));
            GroupChatMessage tempGroupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "handleReminderFile, groupChatMessage: " + tempGroupChatMessage.toString());
            // 获取msgContentBean
            MsgContentBean msgContentBean = new MsgContentBean(tempGroupChatMessage.getMsg(), tempGroupChatMessage.getMsgType());
            String file_key = msgContentBean.getFile_key();
            file_key = Base64.encode(file_key);
            File fileFile = new File(sessionPath, reminderBean.getId() + "/" + file_key);
            if(fileFile.exists()) {
                fileFile.delete();
            };
        }
    }

}
