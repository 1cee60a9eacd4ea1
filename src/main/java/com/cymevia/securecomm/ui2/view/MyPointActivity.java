/*
 * Shows the account's marketing point balance and a paged, time-filtered history of point log
 * entries, with buttons to leave for a lottery or to gift points. onResume reloads both: loadPoint
 * fetches the balance, and loadPointLog empties items and fetches the first page. Scrolling
 * triggers loadPointLogMore to append further pages, keyed by the last entry's id. items holds
 * every fetched entry, and filterResult redraws the adapter from it through one of the load*Data
 * methods. Requests run on the io scheduler and report on the main thread.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.MyPointData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.MyPointAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPointActivity extends BaseActivity {

    private static String TAG = MyPointActivity.class.getSimpleName();

    public static final String PARAM_CURRENT_POINT = "PARAM_CURRENT_POINT";

    /**
     * These are the filter codes. Values 0..4 match positions in array and the cases in
     * filterResult and selectItem.
     */
    private static int TYPE_NONE = -1;
    private static int TYPE_ALL = 0;
    private static int TYPE_ONE_WEEK = 1;
    private static int TYPE_ONE_MONTH = 2;
    private static int TYPE_THREE_MONTH = 3;
    private static int TYPE_ONE_YEAR = 4;

    Toolbar toolbar;
    private TextView timeFilterTxt, pointUnitTxt, myPointDescTxt, emptyTextView;
    private Button lotteryBtn, giftBtn;

    private RecyclerView myPointListRecyclerView;
    private TextView pointTxt;
    private RelativeLayout emptyLayout;
    private LottieAnimationView lottieAnimationView;

    private MyPointAdapter mAdapter;
    /**
     * Holds every log entry fetched since the last loadPointLog, in response order. The filter
     * methods read it but do not change it.
     */
    private List<MyPointData> items = new ArrayList<>();
    private boolean isNeedLoadMore = true;
    /**
     * The id of the last entry in items at the moment more was requested. It is sent as the paging
     * cursor.
     */
    private long lastId = 0;
    /**
     * The balance from the latest status-1 response whose pointTxt was present. It is handed to
     * GiftPointActivity.
     */
    private long currentPoint = 0;
    private static final int loadMoreCount = 50;

    private int filterType = TYPE_ALL;

    /**
     * Balance and log requests are kept apart so loadPointLog can cancel pending log requests
     * without dropping a balance request.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable logDisposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_point);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_my_point"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {

        pointTxt = findViewById(R.id.pointTxt);

        lotteryBtn = findViewById(R.id.lotteryBtn);
        lotteryBtn.setOnClickListener(onClickListener);
        lotteryBtn.setText(Tools.getMarketingDrawText("marketing_btn_go_draw"));

        giftBtn = findViewById(R.id.giftBtn);
        giftBtn.setOnClickListener(onClickListener);
        giftBtn.setText(Tools.getMarketingDrawText("marketing_btn_transfer_point"));
        // The gift button starts disabled and is enabled in loadPoint only when the balance is
        // above zero.
        giftBtn.setClickable(false);
        giftBtn.setEnabled(false);

        timeFilterTxt = findViewById(R.id.timeFilterTxt);
        timeFilterTxt.setOnClickListener(onClickListener);

        myPointDescTxt = findViewById(R.id.myPointDescTxt);
        myPointDescTxt.setText("");

        // -1 means no option is saved. Otherwise the value is 0..4 and serves both as an index
        // into array for the label and, below, as filterType.
        int filter = PreferenceUtil.getInstance().getMarketingPointOption(account);
        if(filter == -1) {
            timeFilterTxt.setText(Tools.getMarketingDrawText("marketing_date_selection_point_all"));
        } else {
            timeFilterTxt.setText(array[filter]);
        }

        myPointListRecyclerView = findViewById(R.id.myPointListRecyclerView);
        lottieAnimationView =  findViewById(R.id.lottieAnimationView);
        emptyLayout = findViewById(R.id.emptyLayout);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyTextView.setText(Tools.getMarketingDrawText("marketing_no_point"));

        myPointListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        myPointListRecyclerView.setHasFixedSize(true);

        mAdapter = new MyPointAdapter(MyPointActivity.this, items);
        myPointListRecyclerView.setAdapter(mAdapter);

        if(filter > -1) {
            filterType = filter;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * One listener is shared by the three clickable views and dispatches on view id.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.lotteryBtn:
                goLottery();
                break;
            case R.id.giftBtn:
                goGiftPoint();
                break;
            case R.id.timeFilterTxt:
                showGenderDialog(view);
                break;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from the gift screen refreshes both the
        // balance and the history.
        loadPoint();
        loadPointLog();
    }

    @Override
    protected void onDestroy() {
        // dispose cancels pending requests so their callbacks do not touch views after
        // destruction.
        disposables.dispose();
        logDisposables.dispose();
        super.onDestroy();
    }

    private void loadPoint() {
        disposables.add(AccountManager.getInstance().marketingGetPointBalance(account, PreferenceUtil.getInstance().getMarketingJWT(account))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> {
                int status = result.getInt("status");
                if (status == 1) {
                    long point = result.getLong("amount");
                    // A zero or negative amount leaves the gift button as it was.
                    if (point > 0) {
                        giftBtn.setClickable(true);
                        giftBtn.setEnabled(true);
                    }
                    if (pointTxt != null) {
                        pointTxt.setText(String.valueOf(point));
                        currentPoint = point;
                    }
                } else {
                    // On a non-1 status the balance shows 0, but currentPoint keeps its previous
                    // value.
                    if (pointTxt != null) {
                        pointTxt.setText(String.valueOf(0));
                    }
                }
            }, e -> {
                e.printStackTrace();
            }));
    }

    private void loadPointLog() {
        // clear cancels pending first-page and load-more requests but leaves the container usable,
        // unlike dispose in onDestroy.
        logDisposables.clear();
        // While items is empty, onLoadMore returns early, so no cursor is taken from stale entries
        // before the new first page arrives.
        items.clear();
        showLoadingProgress();

        // -1 asks for the first page. loadPointLogMore passes a real entry id instead.
        logDisposables.add(AccountManager.getInstance().marketingGetPointLog(account, PreferenceUtil.getInstance().getMarketingJWT(account), -1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> {
                hideLoadingProgress();

                int status = result.getInt("status");
                // 1: success, 26: no data
                if (status == 1 || status == 26) {
                    if (result.has("logs")) {
                        try {
                            JSONArray logs = result.getJSONArray("logs");
                            for (int i = 0; i < logs.length(); i++) {
                                JSONObject item = logs.getJSONObject(i);
                                long id = item.getLong("id");
                                item.getLong("type");
                                // createTime is formatted here for display and also kept raw below
                                // for the time-window filters.
                                String time = Tools.getDateTimeYMDKMStr(item.getLong("createTime"));

                                // typeKey and amountUnit are text keys, resolved to display
                                // strings through getMarketingDrawText.
                                String typeKey = item.getString("typeKey");
                                String type = Tools.getMarketingDrawText(typeKey);

                                long amount = item.getLong("amount");

                                String amountUnitKey = item.getString("amountUnit");
                                String amountUnit = Tools.getMarketingDrawText(amountUnitKey);

                                long createTime = item.getLong("createTime");
                                MyPointData pointData = new MyPointData(id, type, time, amount, amountUnit, createTime);

                                items.add(pointData);
                            }

                            // The view is redrawn once, after the whole page is parsed, using the
                            // current filterType.
                            filterResult();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Any status other than 1 or 26 shows the server's message field as an error.
                    showErrorToast(result.getString("message"));
                }
            }, e -> {
                hideLoadingProgress();
                e.printStackTrace();
                showErrorToast(e.getMessage());
            }));
    }

    private void loadPointLogMore(long lastId) {
        showLoadingProgress();

        logDisposables.add(AccountManager.getInstance().marketingGetPointLog(account, PreferenceUtil.getInstance().getMarketingJWT(account), lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideLoadingProgress();

                    int status = result.getInt("status");
                    // Only status 1 appends. Any other status, 26 included, leaves items and the
                    // view unchanged and shows no toast.
                    if (status == 1) {
                        if (result.has("logs")) {
                            try {
                                JSONArray logs = result.getJSONArray("logs");
                                for (int i = 0; i < logs.length(); i++) {
                                    JSONObject item = logs.getJSONObject(i);
                                    long id = item.getLong("id");
                                    item.getLong("type");
                                    String time = Tools.getDateTimeYMDKMStr(item.getLong("createTime"));

                                    String typeKey = item.getString("typeKey");
                                    String type = Tools.getMarketingDrawText(typeKey);

                                    long amount = item.getLong("amount");

                                    String amountUnitKey = item.getString("amountUnit");
                                    String amountUnit = Tools.getMarketingDrawText(amountUnitKey);

                                    long createTime = item.getLong("createTime");
                                    MyPointData pointData = new MyPointData(id, type, time, amount, amountUnit, createTime);

                                    items.add(pointData);
                                }

                                // Entries are appended to items, so the redraw shows every fetched
                                // page through the current filter.
                                filterResult();

                            } catch (Exception e) {
                            }
                        }
                    }
                }, e -> {
                    hideLoadingProgress();
                    e.printStackTrace();
                    showErrorToast(e.getMessage());
                }));
    }

    /**
     * A filterType outside 0..4 matches no case and leaves the view as it was.
     */
    private void filterResult() {
        switch (filterType) {
            case 0:
                loadAllData();
                break;
            case 1:
                loadOneWeekData();
                break;
            case 2:
                loadOneMonthData();
                break;
            case 3:
                loadThreeMonthsData();
                break;
            case 4:
                loadOneYearData();
                break;
        }
    }

    private MyPointAdapter.OnLoadMoreListener onLoadMoreListener = new MyPointAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                // Each trigger posts its own request after a 500 ms delay.
                new Handler().postDelayed(() -> {
                    try {
                        if (items.size() == 0) {
                            return;
                        }

                        // The cursor comes from the full items list, not from the filtered list on
                        // screen, so paging continues from the last fetched entry even under a
                        // filter.
                        lastId = items.get(items.size() - 1).id;
                        loadPointLogMore(lastId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            }
        }
    };

    private void showGenderDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Tools.getMarketingDrawText("marketing_date_selection_title"));
        // -1 shows no option pre-checked. which is the tapped index, 0..4.
        builder.setSingleChoiceItems(array, -1, (dialog, which) -> {
            ((TextView) view).setText(array[which]);

            selectItem(which);

            // The choice is saved per account, so initComponent restores it on the next open.
            PreferenceUtil.getInstance().setMarketingPointOption(account, which);

            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Sets filterType and redraws from items already held, with no new request.
     */
    private void selectItem(int index) {
        switch (index) {
            case 0:
                filterType = TYPE_ALL;
                loadAllData();
                break;
            case 1:
                filterType = TYPE_ONE_WEEK;
                loadOneWeekData();
                break;
            case 2:
                filterType = TYPE_ONE_MONTH;
                loadOneMonthData();
                break;
            case 3:
                filterType = TYPE_THREE_MONTH;
                loadThreeMonthsData();
                break;
            case 4:
                filterType = TYPE_ONE_YEAR;
                loadOneYearData();
                break;
            default:
                break;
        }
    }

    /**
     * This is an instance field initializer, so the labels are built when the activity object is
     * created, before onCreate calls initComponent.
     */
    final String[] array = new String[] {
            Tools.getMarketingDrawText("marketing_date_selection_item_all"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_week"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_month"),
            Tools.getMarketingDrawText("marketing_date_selection_item_three_month"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_year")
    };

    /**
     * Unlike the windowed views, this passes items itself rather than a filtered copy.
     */
    private void loadAllData() {
        mAdapter.setItems(items);
        mAdapter.setLoaded();
        mAdapter.setLoadMore(myPointListRecyclerView);
        mAdapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadOneWeekData() {
        List<MyPointData> listDatas = new ArrayList<>();
        for(int i = 0; i < items.size(); i ++) {
            // Keeps entries less than 604800000 ms old by the synced clock. That is 7 × 86400000,
            // seven days. The test is strict <, so an entry exactly seven days old is dropped.
            // Example: an entry created 3 days ago gives 259200000 < 604800000, so it is kept.
            if(SyncTimeUtil.getTime() - items.get(i).createTime < 604800000l) {
                listDatas.add(items.get(i));
            }
        }

        mAdapter.setItems(listDatas);
        mAdapter.setLoaded();
        mAdapter.setLoadMore(myPointListRecyclerView);
        mAdapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(listDatas.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadOneMonthData() {
        List<MyPointData> listDatas = new ArrayList<>();
        for(int i = 0; i < items.size(); i ++) {
            // The window is 2592000000 ms, which is 30 × 86400000, thirty days.
            if(SyncTimeUtil.getTime() - items.get(i).createTime < 2592000000l) {
                listDatas.add(items.get(i));
            }
        }

        mAdapter.setItems(listDatas);
        mAdapter.setLoaded();
        mAdapter.setLoadMore(myPointListRecyclerView);
        mAdapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(listDatas.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadThreeMonthsData() {
        List<MyPointData> listDatas = new ArrayList<>();
        for(int i = 0; i < items.size(); i ++) {
            // The window is 7776000000 ms, which is 90 × 86400000, ninety days.
            if(SyncTimeUtil.getTime() - items.get(i).createTime < 7776000000l) {
                listDatas.add(items.get(i));
            }
        }

        mAdapter.setItems(listDatas);
        mAdapter.setLoaded();
        mAdapter.setLoadMore(myPointListRecyclerView);
        mAdapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(listDatas.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadOneYearData() {
        List<MyPointData> listDatas = new ArrayList<>();
        for(int i = 0; i < items.size(); i ++) {
            // The window is 31104000000 ms, which is 360 × 86400000, three hundred sixty days.
            if(SyncTimeUtil.getTime() - items.get(i).createTime < 31104000000l) {
                listDatas.add(items.get(i));
            }
        }

        mAdapter.setItems(listDatas);
        mAdapter.setLoaded();
        mAdapter.setLoadMore(myPointListRecyclerView);
        mAdapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(listDatas.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void goGiftPoint() {
        Intent intent = new Intent(MyPointActivity.this, GiftPointActivity.class);
        // The value is 0 if no status-1 balance has been received yet.
        intent.putExtra(PARAM_CURRENT_POINT, currentPoint);
        goActivity(intent);
    }

    private void goLottery() {
        // Returns to the caller with PARAM_GO_PAGE set and leaves opening the lottery to the
        // caller.
        Intent intent = new Intent();
        intent.putExtra("PARAM_GO_PAGE", "PARAM_GO_LOTTERY");
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            // Each call reloads the asset and restarts the animation from frame 0.
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0f);
            lottieAnimationView.playAnimation();
        }
    }

    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }
}
