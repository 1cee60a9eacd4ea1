/*
 * Shows the account's prizes in two tabs, unredeemed and redeemed, using one RecyclerView and one
 * adapter. Every onResume clears both lists and fetches the prize list from AccountManager on an
 * IO thread. The response is split by each prize's status and handed to setData, which swaps the
 * lists on the UI thread and redraws whichever tab isFilterUsed selects. onPause disposes of any
 * pending request. Tapping a tab re-colors the headers, switches the adapter's items and toggles
 * the empty view; tapping an item opens VoucherDetailActivity.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.MyVoucherData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.MyVoucherAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVoucherActivity extends BaseActivity {
    private static String TAG = "MyVoucherActivity";
    public static final String PARAM_MY_VOUCHER_DATA = "PARAM_MY_VOUCHER_DATA";

    private RecyclerView myVoucherListRecyclerView;
    private RelativeLayout notUsedLayout;
    private RelativeLayout isUsedLayout;
    private TextView notUsedTitleTxt;
    private TextView isUsedTitleTxt;
    private FrameLayout notUsedUnderLine;
    private FrameLayout isUsedUnderLine;
    private LottieAnimationView lottieAnimationView;
    private RelativeLayout emptyLayout;
    private TextView emptyTextView;

    Toolbar toolbar;
    /**
     * Selects which tab setData redraws after a load. It stays false (the unredeemed tab) until
     * the user taps the redeemed tab.
     */
    private boolean isFilterUsed = false;
    private MyVoucherAdapter mAdapter;
    /**
     * Held so onPause can cancel a load that is still running; replaced on each onResume.
     */
    private Disposable prizeListDisposable;

    /**
     * setData replaces both lists as a whole instead of changing them in place, so the adapter
     * gets a new reference through setItems on each tab redraw.
     */
    ArrayList<MyVoucherData> usedList = new ArrayList<>();
    ArrayList<MyVoucherData> notUsedList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_voucher);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_my_prize"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        myVoucherListRecyclerView = findViewById(R.id.myVoucherListRecyclerView);
        myVoucherListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        myVoucherListRecyclerView.setHasFixedSize(true);

        notUsedLayout = findViewById(R.id.notUsedLayout);
        notUsedLayout.setOnClickListener(onClickListener);
        isUsedLayout = findViewById(R.id.isUsedLayout);
        isUsedLayout.setOnClickListener(onClickListener);

        notUsedTitleTxt = findViewById(R.id.notUsedTitleTxt);
        isUsedTitleTxt = findViewById(R.id.isUsedTitleTxt);
        notUsedUnderLine = findViewById(R.id.notUsedUnderLine);
        isUsedUnderLine = findViewById(R.id.isUsedUnderLine);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        emptyLayout = findViewById(R.id.emptyLayout);
        emptyTextView = findViewById(R.id.emptyTextView);

        // The adapter starts on the unredeemed list, matching the default isFilterUsed of false,
        // before any data has loaded.
        mAdapter = new MyVoucherAdapter(this, notUsedList);
        myVoucherListRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((v, obj, position) -> goVoucherDetail(obj));

        emptyTextView.setText(Tools.getMarketingDrawText("marketing_no_prize"));
    }

    private void loadMyPrizeList() {
        // Clearing both lists first empties the current tab while the request runs, so prizes from
        // an earlier visit are not shown. With empty lists the empty layout becomes visible.
        showLoadingProgress();
        setData(new ArrayList<>(), new ArrayList<>());
        // Results arrive on a new background thread, not the main thread, which is why setData and
        // hideLoadingProgress each post their view work to the UI thread.
        prizeListDisposable = AccountManager.getInstance().marketingGetMyPrizeList(account, 3, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(jsonResp -> {
                    hideLoadingProgress();

                    int statusCode = jsonResp.getInt("status");
                    // A status of 1 is success. Any other value is passed to showErrorToast, and
                    // the lists stay empty from the earlier clear.
                    if (statusCode == 1) {
                        ArrayList<MyVoucherData> notUsedVoucherList = new ArrayList<>();
                        ArrayList<MyVoucherData> isUsedVoucherList = new ArrayList<>();

                        JSONArray jsonArray = jsonResp.getJSONArray("prizes");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject prizeObj = (JSONObject) jsonArray.get(i);
                            MyVoucherData data = new MyVoucherData(prizeObj);
                            // Prize status 1 goes to the unredeemed list and every other status
                            // goes to redeemed; statuses 1, 2, 1 give two unredeemed prizes and
                            // one redeemed.
                            if (data.getStatus() == 1) {
                                notUsedVoucherList.add(data);
                            } else {
                                isUsedVoucherList.add(data);
                            }
                        }

                        setData(notUsedVoucherList, isUsedVoucherList);
                    } else {
                        showErrorToast(statusCode);
                    }
                }, throwable -> {
                    // A network or parsing failure hides the spinner, is reported to Crashlytics
                    // and shows the error toast with -1 as the code.
                    hideLoadingProgress();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    showErrorToast(-1);
                });
    }

    private void setData(ArrayList<MyVoucherData> notUsedVoucherList, ArrayList<MyVoucherData> isUsedVoucherList) {
        // Runs on the main thread because callers may be on the background subscriber thread. It
        // keeps the user's current tab instead of resetting to unredeemed.
        runOnUiThread(() -> {
            notUsedList = notUsedVoucherList;
            usedList = isUsedVoucherList;
            if (isFilterUsed) {
                showIsUsedData();
            } else {
                showNotUsedData();
            }
        });
    }

    /**
     * Any other clicked view id is ignored.
     */
    private View.OnClickListener onClickListener = v -> {
        int i = v.getId();
        if (i == R.id.isUsedLayout) {
            showIsUsedData();
        } else if (i == R.id.notUsedLayout) {
            showNotUsedData();
        }
    };

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the lists on first start and again after returning
        // from the detail screen.
        loadMyPrizeList();
    }

    @Override
    protected void onPause() {
        // Disposing stops the subscriber from touching views after the activity leaves the
        // foreground; setting it to null marks that no load is pending.
        if (prizeListDisposable != null) {
            prizeListDisposable.dispose();
            prizeListDisposable = null;
        }
        super.onPause();
    }

    private void showNotUsedData() {
        // initTabColor first resets both headers to the hint color with clear underlines, so only
        // the tab painted next ends up highlighted.
        initTabColor();
        notUsedTitleTxt.setTextColor(Tools.getAttrColor(this, R.attr.color_text_safebox_tab_selected));
        notUsedUnderLine.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_indicator_me_tab_selected));
        isFilterUsed = false;
        mAdapter.setItems(notUsedList);
        // The empty layout shows exactly when the chosen list has no items, including right after
        // the clear in loadMyPrizeList.
        emptyLayout.setVisibility(notUsedList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showIsUsedData() {
        initTabColor();
        isUsedTitleTxt.setTextColor(Tools.getAttrColor(this, R.attr.color_text_safebox_tab_selected));
        isUsedUnderLine.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_indicator_me_tab_selected));
        isFilterUsed = true;
        mAdapter.setItems(usedList);
        emptyLayout.setVisibility(usedList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Also re-sets both header titles from the marketing texts each time a tab is shown.
     */
    private void initTabColor() {
        notUsedTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_prize_unredeemed"));
        notUsedTitleTxt.setTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        isUsedTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_prize_redeemed"));
        isUsedTitleTxt.setTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        notUsedUnderLine.setBackgroundResource(android.R.color.transparent);
        isUsedUnderLine.setBackgroundResource(android.R.color.transparent);
    }

    private void goVoucherDetail(MyVoucherData data) {
        Intent intent = new Intent(this, VoucherDetailActivity.class);
        // The prize is passed as an Intent extra, so MyVoucherData must be Parcelable or
        // Serializable.
        intent.putExtra(PARAM_MY_VOUCHER_DATA, data);
        startActivityForResult(intent, 63);
    }

    /**
     * Restarts the loading animation from its first frame each time; loadMyPrizeList calls it on
     * the main thread.
     */
    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0f);
            lottieAnimationView.playAnimation();
        }
    }

    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            // Posted to the UI thread because it is called from the background subscriber.
            AndroidUtilities.runOnUIThread(() -> lottieAnimationView.setVisibility(View.GONE));
        }
    }
}
