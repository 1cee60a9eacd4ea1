/*
 * Shows the user's point balance and a scrollable history of point log entries, with a time-range
 * filter and actions to transfer points or open an info page. Each onResume clears pending
 * requests and runs three independent requests: authorization status, balance and the first log
 * page, all observed on the main thread. Fetched entries build up unfiltered in items, and
 * filterResult re-renders a view of them for the chosen range. Scrolling to the end fetches the
 * next page, using the last entry's id as the cursor, and appends it to items before re-filtering.
 * The chosen range is saved in preferences and restored on the next start.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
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
import com.cymevia.securecomm.db.data.MyCoinData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.MyCreditInfoAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCreditInfoActivity extends BaseActivity {

    private static final String TAG = MyCreditInfoActivity.class.getSimpleName();
    /**
     * Extra key under which goTransferCoin passes currentLPoint; it is public, so other classes
     * can use the same constant.
     */
    public static final String PARAM_CURRENT_LPOINT = "PARAM_CURRENT_LPOINT";
    private static final String PARAM_APPLY_ID = "PARAM_APPLY_ID";
    /**
     * The values 0 to 4 match the positions in array, the saved filter option and the cases in
     * filterResult and selectItem; TYPE_NONE (-1) reaches only the default branches, which leave
     * the list as it is.
     */
    private static int TYPE_NONE = -1;
    private static int TYPE_ALL = 0;
    private static int TYPE_ONE_WEEK = 1;
    private static int TYPE_ONE_MONTH = 2;
    private static int TYPE_THREE_MONTH = 3;
    private static int TYPE_ONE_YEAR = 4;
    private static final int loadMoreCount = 50;

    /**
     * Extra key for the info page address read in onCreate; when it is missing or empty,
     * getLCoinUrl fetches the address from the server.
     */
    public static final String PARAM_L_COIN_INFO_URL = "PARAM_L_COIN_INFO_URL";

    private TextView amountTxt;
    private TextView amountUnitTxt;
    private Button cashBtn;
    private TextView timeFilterTxt;
    private TextView creditDescTxt;
    private RecyclerView recyclerView;
    private MyCreditInfoAdapter adapter;
    private TextView emptyTextView;
    private RelativeLayout emptyLayout;

    private LottieAnimationView lottieAnimationView;

    /**
     * Set to true only when both the response status and data.status are 1; it decides whether
     * cashBtn opens the transfer screen or shows the profile prompt.
     */
    private boolean isAuthApply = false;
    /**
     * Every fetched log entry in the order received, with no filter applied; cleared by
     * loadCreditLog, grown by loadCreditLogMore, and passed directly to the adapter by
     * loadAllData.
     */
    private List<MyCoinData> items = new ArrayList<>();
    private boolean isNeedLoadMore = true;
    /**
     * Cursor for the next page, taken from the id of the last entry in items, not from the
     * filtered list on screen.
     */
    private long lastId = 0;
    private String lCoinInfoUrl = "";
    /**
     * Last balance received with status 1; goTransferCoin passes it to the transfer screen.
     */
    private long currentLPoint = 0;
    /**
     * Holds the requests started by refreshData so that a later refresh or onDestroy can dispose
     * of them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts as TYPE_ALL; initView replaces it with the saved option when one exists.
     */
    private int filterType = TYPE_ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit_info);

        // getStringExtra can still return null, which the empty check below also covers.
        if(getIntent() != null) {
            lCoinInfoUrl = getIntent().getStringExtra(PARAM_L_COIN_INFO_URL);
        }

        if(lCoinInfoUrl == null || lCoinInfoUrl.isEmpty()) {
            getLCoinUrl();
        }

        changeFontSize = false;

        initView();
    }

    private void getLCoinUrl() {
        // Runs only when no address came with the intent; errors are dropped silently, and
        // goLCoinInfoActivity does nothing while the address stays empty.
        AccountManager.getInstance().marketingGetActivityInfo(account)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(response ->{
                    // The field is updated only when the status is 1 and the key is present; any
                    // other response keeps the current value.
                    if(response.getInt("status") == 1) {
                        if(response.has("lCoinInfoUrl")) {
                            lCoinInfoUrl = response.getString("lCoinInfoUrl");
                        }
                    }
                }, throwable -> {

                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the balance and log reload after coming back
        // from the transfer or detail screens.
        refreshData();
    }

    private void refreshData() {
        // Requests still pending from an earlier resume are dropped, so no late page is appended.
        disposables.clear();

        loadIsAuthApply();

        loadCreditBalance();

        loadCreditLog();
    }

    /**
     * Both the outer response status and the nested data status must be 1 before transfers are
     * allowed.
     */
    private void loadIsAuthApply() {
        disposables.add(AccountManager.getInstance()
                .marketingGetUserAuth(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        JSONObject jsonObject = response.getJSONObject("data");

                        if (jsonObject.getInt("status") == 1) {
                            isAuthApply = true;
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));
    }

    private void loadCreditBalance() {
        disposables.add(AccountManager.getInstance()
                .marketingGetCreditBalance(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A status other than 1 shows 0 but leaves currentLPoint and the button state
                    // as they were.
                    if (response.getInt("status") == 1) {
                        long amount = response.getLong("amount");
                        currentLPoint = amount;
                        amountTxt.setText(String.valueOf(amount));

                        // The transfer button is enabled only for a positive balance; for example,
                        // 0 keeps it disabled, as initView set it.
                        if (amount > 0) {
                            cashBtn.setClickable(true);
                            cashBtn.setEnabled(true);
                        } else {
                            cashBtn.setClickable(false);
                            cashBtn.setEnabled(false);
                        }
                    } else {
                        amountTxt.setText(String.valueOf(0));
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));
    }

    private void loadCreditLog() {
        // Cleared before the request so a refresh replaces the list instead of adding to it.
        items.clear();
        showLoadingProgress();
        // Asks for the first page with -1 in the position where loadCreditLogMore passes the last
        // entry's id.
        disposables.add(AccountManager.getInstance()
                .marketingGetCreditLog(account, PreferenceUtil.getInstance().getMarketingJWT(account), -1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    hideLoadingProgress();
                    if (response.getInt("status") == 1) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("logs");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry gets a display title from its type key, a formatted
                                // date from createTime and a unit label from amountUnit before it
                                // joins items.
                                MyCoinData data = new MyCoinData((JSONObject) jsonArray.get(i));
                                data.setTitle(Tools.getMarketingDrawText(data.typeKey));
                                data.setDesc(Tools.getDateTimeYMDKMStr(data.createTime));
                                data.setAmountUnitStr(Tools.getMarketingDrawText(data.amountUnit));
                                items.add(data);
                            }

                            // Re-renders through the current filter instead of always showing
                            // every entry.
                            filterResult();

                        } catch (Exception e) {
                            e.printStackTrace();
                            filterResult();
                            showErrorToast(e.getMessage());
                        }
                    }

                }, throwable -> {
                    hideLoadingProgress();
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));
    }

    /**
     * Same parsing as loadCreditLog, but items is not cleared, so the page is appended after the
     * entries already loaded.
     */
    private void loadCreditLogMore(long lastId) {
        showLoadingProgress();
        disposables.add(AccountManager.getInstance()
                .marketingGetCreditLog(account, PreferenceUtil.getInstance().getMarketingJWT(account), lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    hideLoadingProgress();
                    if (response.getInt("status") == 1) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("logs");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                MyCoinData data = new MyCoinData((JSONObject) jsonArray.get(i));
                                data.setTitle(Tools.getMarketingDrawText(data.typeKey));
                                data.setDesc(Tools.getDateTimeYMDKMStr(data.createTime));
                                data.setAmountUnitStr(Tools.getMarketingDrawText(data.amountUnit));
                                items.add(data);
                            }

                            filterResult();

                        } catch (Exception e) {
                            e.printStackTrace();
                            filterResult();
                            showErrorToast(e.getMessage());
                        }
                    }

                }, throwable -> {
                    hideLoadingProgress();
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));
    }

    /**
     * Reapplies the stored filter after new data arrives; unlike selectItem, it does not change
     * filterType.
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
            default:
                break;
        }
    }

    private void initView() {
        amountTxt = findViewById(R.id.amountTxt);

        cashBtn = findViewById(R.id.cashBtn);
        cashBtn.setOnClickListener(onClickListener);
        cashBtn.setClickable(false);
        cashBtn.setEnabled(false);

        // Builds the button label from two marketing text keys joined by a space.
        String str = Tools.getMarketingDrawText("marketing_l_point_type_transfer_out") + " " + Tools.getMarketingDrawText("marketing_l_point_title");
        cashBtn.setText(str);

        timeFilterTxt = findViewById(R.id.timeFilterTxt);
        timeFilterTxt.setOnClickListener(onClickListener);

        creditDescTxt = findViewById(R.id.creditDescTxt);
        String strDesc2 = Tools.getMarketingDrawText("marketing_l_point_desc_2");
        String strDesc = Tools.getMarketingDrawText("marketing_l_point_desc", strDesc2);
        SpannableString spannableString = new SpannableString(strDesc);
        // Colors the strDesc2.length characters that end one character before the end of strDesc;
        // for example, lengths 40 and 10 give the span 29 to 39.
        spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), spannableString.length() - strDesc2.length() - 1, spannableString.length() - 1, 0);
        creditDescTxt.setText(spannableString);
        creditDescTxt.setOnClickListener(onClickListener);

        // -1 means no option has been saved, so the label shows the "all" text and filterType
        // keeps TYPE_ALL.
        int option = PreferenceUtil.getInstance().getMarketingCoinOption(account);
        if (option == -1) {
            timeFilterTxt.setText(Tools.getMarketingDrawText("marketing_date_selection_l_point_all"));
        } else {
            // A saved option indexes array, so the label matches the entry picked earlier in the
            // dialog.
            timeFilterTxt.setText(array[option]);
        }

        recyclerView = findViewById(R.id.recyclerView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        initToolbar();

        emptyLayout = findViewById(R.id.emptyLayout);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyTextView.setText(Tools.getMarketingDrawText("marketing_l_point_no_credit"));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new MyCreditInfoAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // Only entries with a positive applyId open the detail screen; taps on other rows do
        // nothing.
        adapter.setOnItemClickListener((v, obj, position) -> {
            if (obj.applyId > 0) {
                goMyCreditDetailActivity(obj.applyId);
            }
        });

        // Set after the view setup, before the first refreshData in onResume, so the first render
        // already uses the saved range.
        if (option > -1) {
            filterType = option;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_my_l_point"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Built when the instance is constructed, before onCreate runs; each index equals a TYPE value
     * and the option stored in preferences.
     */
    final String[] array = new String[]{
            Tools.getMarketingDrawText("marketing_date_selection_item_all"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_week"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_month"),
            Tools.getMarketingDrawText("marketing_date_selection_item_three_month"),
            Tools.getMarketingDrawText("marketing_date_selection_item_one_year")
    };

    /**
     * Dispatches by view id for the description text, the filter label and the transfer button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.creditDescTxt:
                    goLCoinInfoActivity();
                    break;
                case R.id.timeFilterTxt:
                    showGenderDialog(v);
                    break;
                case R.id.cashBtn:
                    // Without authorization, a dialog is shown instead of the transfer screen.
                    if (isAuthApply) {
                        goTransferCoin();
                    } else {
                        String strMsg = Tools.getMarketingDrawText("marketing_transfer_l_point_error_profile");
                        // On OK, the screen finishes with RESULT_OK and the action
                        // ACTION_GO_MY_INFO, so the calling screen can read which step comes next.
                        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                            Intent intent = new Intent();
                            intent.setAction("ACTION_GO_MY_INFO");
                            setResult(RESULT_OK, intent);
                            finish();
                        };
                        showAlertDialog(null, strMsg, R.string.btn_ok, onClickListener);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called by the adapter when more rows are wanted; the request starts after a 500 ms delay.
     */
    private MyCreditInfoAdapter.OnLoadMoreListener onLoadMoreListener = () -> {
        if (isNeedLoadMore) {
            (new Handler()).postDelayed(() -> {
                try {
                    // With no entries there is no cursor, so no page is requested.
                    if (items.size() == 0)
                        return;
                    // The cursor comes from the unfiltered list, so paging continues from the
                    // oldest entry fetched even while a filter hides it.
                    lastId = items.get(items.size() - 1).id;
                    loadCreditLogMore(lastId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        }
    };

    /**
     * Opens the time-range picker; v is the filter label, which is updated with the chosen text.
     */
    private void showGenderDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Tools.getMarketingDrawText("marketing_date_selection_title"));
        // -1 leaves no entry pre-checked; a pick updates the label, applies the filter and saves
        // the index for the next start.
        builder.setSingleChoiceItems(array, -1, (dialog, given) -> {
            ((TextView)v).setText(array[given]);
            selectItem(given);
            PreferenceUtil.getInstance().setMarketingCoinOption(account, given);
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Maps the dialog index to filterType and renders the matching view; indexes outside 0 to 4
     * change nothing.
     */
    private void selectItem(int option) {
        switch (option) {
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
     * Gives the adapter the shared items list itself, while the other ranges give it a new
     * filtered list.
     */
    private void loadAllData() {
        // Every render passes the list, the recycler view and the load-more listener to the
        // adapter again, in the same order.
        adapter.setItems(items);
        adapter.setLoaded();
        adapter.setLoadMore(recyclerView);
        adapter.setOnLoadMoreListener(onLoadMoreListener);

        // The empty view follows the list that was rendered, so a range with no matches shows it
        // even when items is not empty.
        emptyLayout.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps entries whose age, the synced clock minus createTime, is below the limit; entries
     * dated in the future give a negative age and are kept too.
     */
    private void loadOneWeekData() {

        List<MyCoinData> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            long timeDiff = SyncTimeUtil.getTime() - items.get(i).createTime;
            // 7 × 24 × 3,600,000 ms = 604,800,000 ms, which is seven days.
            if (timeDiff < 7 * 24 * 3600000L) {
                result.add(items.get(i));
            }
        }

        adapter.setItems(result);
        adapter.setLoaded();
        adapter.setLoadMore(recyclerView);
        adapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadOneMonthData() {

        List<MyCoinData> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            long timeDiff = SyncTimeUtil.getTime() - items.get(i).createTime;
            // 30 × 24 × 3,600,000 ms = 2,592,000,000 ms; the L suffix makes the product long.
            if (timeDiff < 30 * 24 * 3600000L) {
                result.add(items.get(i));
            }
        }

        adapter.setItems(result);
        adapter.setLoaded();
        adapter.setLoadMore(recyclerView);
        adapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadThreeMonthsData() {

        List<MyCoinData> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            long timeDiff = SyncTimeUtil.getTime() - items.get(i).createTime;
            // Three 30-day months: 2,592,000,000 × 3 = 7,776,000,000 ms, which is 90 days.
            if (timeDiff < 30 * 24 * 3600000L * 3) {
                result.add(items.get(i));
            }
        }

        adapter.setItems(result);
        adapter.setLoaded();
        adapter.setLoadMore(recyclerView);
        adapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);

    }

    private void loadOneYearData() {
        List<MyCoinData> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            long timeDiff = SyncTimeUtil.getTime() - items.get(i).createTime;
            // 24 × 3,600,000 × 360 = 31,104,000,000 ms, so the year range covers 360 days.
            if (timeDiff < 24 * 3600000L * 360) {
                result.add(items.get(i));
            }
        }

        adapter.setItems(result);
        adapter.setLoaded();
        adapter.setLoadMore(recyclerView);
        adapter.setOnLoadMoreListener(onLoadMoreListener);

        emptyLayout.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Disposes the requests still pending so their callbacks do not touch the views after
        // destruction.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info menu item opens the same page as tapping the description text.
        if (id == R.id.action_info) {
            goLCoinInfoActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    private void goTransferCoin() {
        Intent intent = new Intent(this, TransferCoinActivity.class);
        intent.putExtra(PARAM_CURRENT_LPOINT, currentLPoint);
        goActivity(intent);
    }

    /**
     * Restarts the animation from frame 0 on each call; all requests share this view, so the first
     * one to finish hides it.
     */
    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0);
            lottieAnimationView.playAnimation();
        }
    }

    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }

    private void goMyCreditDetailActivity(long applyId) {
        Intent intent = new Intent(this, MyCreditDetailActivity.class);
        // Passes the entry's applyId under PARAM_APPLY_ID to MyCreditDetailActivity.
        intent.putExtra(PARAM_APPLY_ID, applyId);
        goActivity(intent);
    }

    public void goLCoinInfoActivity() {
        // Does nothing until an address is known, either from the intent or from getLCoinUrl.
        if (lCoinInfoUrl != null && !lCoinInfoUrl.isEmpty()) {
            Intent intent = new Intent(this, GameRulesActivity.class);
            intent.putExtra("PARAM_WEB_URL", lCoinInfoUrl);
            intent.putExtra("PARAM_TITLE", Tools.getMarketingDrawText("marketing_l_point_info_title"));
            goActivity(intent);
        }
    }
}
