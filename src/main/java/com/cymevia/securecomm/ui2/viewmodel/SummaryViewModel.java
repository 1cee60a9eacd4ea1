/*
 * Loads daily summaries and the timestamps of days that have summaries through SummaryDataModel,
 * and publishes the results as LiveData for the UI to observe. getSummaryByDate uses isLoading so
 * that only one date load runs at a time, and it sets isNeedLoadMore from the size of each result.
 * Each callback result is posted to the UI thread before a LiveData value is set, since setValue
 * must run on the main thread. getSummaryOverview runs independently of the loading flag.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class SummaryViewModel extends AndroidViewModel {

    private static final String TAG = SummaryViewModel.class.getSimpleName();

    // 一次加载前日期数量
    private static int loadMorePreTimeCounts = 5;
    // 总结数据列表
    public final MutableLiveData<ArrayList<SummaryItemBean>> summaryItemBeanList = new MutableLiveData<>();
    // 根据日期范围获取总结时间列表
    public final MutableLiveData<ArrayList<Long>> summaryTimeStampList = new MutableLiveData<>();
    // 是否加载中
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    // 是否可以加载数据
    public final MutableLiveData<Boolean> isNeedLoadMore = new MutableLiveData<>();
    // 是否可以加载前一天数据
    public final MutableLiveData<Boolean> isNeedLoadMorePre = new MutableLiveData<>();
    // 需要记忆的列表滚动位置
    public final MutableLiveData<Integer> isNeedScrollPos = new MutableLiveData<>();
    // 喜欢或不喜欢
    public final MutableLiveData<Boolean> isLike = new MutableLiveData<>();

    private SummaryDataModel summaryDataModel = new SummaryDataModel();
    // 当前总结数据列表
    public ArrayList<SummaryBean> currentSummaryBeans = new ArrayList<>();
    // 按键存放的总结数据列表
    private HashMap<String, ArrayList<SummaryBean>> summaryBeanHashMap = new HashMap<>();

    public SummaryViewModel(Application application) {
        // Both flags get initial values here; getSummaryByDate unboxes isLoading from getValue(),
        // which would throw if it were still null.
        super(application);
        // 加载中参数设为false
        isLoading.setValue(false);
        // 记忆的列表滚动位置(默认-1)
        isNeedScrollPos.setValue(-1);
    }

    public ArrayList<SummaryBean> getCurrentSummaryBeans() {
        return currentSummaryBeans;
    }

    public void setCurrentSummaryBeans(ArrayList<SummaryBean> currentSummaryBeans) {
        this.currentSummaryBeans = currentSummaryBeans;
    }

    /**
     * 根据当前时间获取总结信息
     * @param summaryDate 总结主题
     * @param currentTime 当前时间
     */
    public void getSummaryByDate(String summaryDate,  long currentTime){

        Log.d(TAG, "getSummaryByDate, currentTime: " + currentTime
                + ", detail: " + Tools.getDateTimeYMDHMStr(currentTime));
        // Drops the request while a previous load is pending; the flag is cleared only inside the
        // callback, so calls made before the data model answers are ignored.
        if(isLoading.getValue()) return;

        // Starting a new date load discards the previously held summaries and the keyed map.
        currentSummaryBeans = new ArrayList<>();
        summaryBeanHashMap = new HashMap<>();
        // 加载中，避免重复调用
        isLoading.setValue(true);

        summaryDataModel.getSummaryByDateAction(summaryDate, currentTime, (summaryItemBeans, timestamp) -> {
            // A null result still clears isLoading in the else branch, so the next
            // getSummaryByDate call is not blocked.
            if (summaryItemBeans != null){
                Log.d(TAG, "getSummaryByDate, summaryItemBeans: " + summaryItemBeans.toString());

                // 在主线程执行操作
                // 判断数据是否达到一次加载前几天数据的下限
                AndroidUtilities.runOnUIThread(() -> {
                    // For example, 3 items is below the threshold of 5, so isNeedLoadMore becomes
                    // false, while 5 or more items set it to true.
                    if(summaryItemBeans.size()<loadMorePreTimeCounts){
                        isNeedLoadMore.setValue(false);
                    }else{
                        isNeedLoadMore.setValue(true);
                    }
                });

                // 更新总结信息列表
                AndroidUtilities.runOnUIThread(() -> {

                    // The list is published before isLoading is cleared, so an observer that sees
                    // loading end already has the new items.
                    Log.d(TAG, "getSummaryByDate, currentSummaryBeans: " + currentSummaryBeans.toString());

                    // summaryItemBeanList内数据改变
                    summaryItemBeanList.setValue(summaryItemBeans);
                    // 加载结束
                    isLoading.setValue(false);
                });
            } else {
                // 无数据返回，加载结束
                AndroidUtilities.runOnUIThread(() -> isLoading.setValue(false));
            }
        });
    }

    /**
     * 根据当前时间获取总结时间戳信息
     * @param summaryDate 总结主题
     * @param currentTime 当前时间
     */
    public void getSummaryOverview(String summaryDate,  long currentTime){

        Log.d(TAG, "getSummaryOverview, currentTime: " + currentTime
                + ", detail: " + Tools.getDateTimeYMDHMStr(currentTime));

        // There is no loading guard here, so overview requests can overlap, and each callback
        // replaces summaryTimeStampList with its own list.
        summaryDataModel.getSummaryOverviewAction(summaryDate, currentTime, (summaryTimestamps, timestamp) -> {
            Log.d(TAG, "getSummaryOverview, summaryTimestamps: " + summaryTimestamps.toString());
            AndroidUtilities.runOnUIThread(() -> summaryTimeStampList.setValue(summaryTimestamps));
        });
    }
}
