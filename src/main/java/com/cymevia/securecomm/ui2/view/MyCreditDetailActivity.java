/*
 * Displays one credit transfer-out request, chosen by the id passed in the launching intent, and
 * lets the user cancel it while it is still pending. Each onResume fetches the detail on an io
 * thread through AccountManager and renders it on the main thread in updateCreditInfo.
 * updateCreditInfo sets the labels, the status colour and whether the cancel button shows.
 * Cancelling shows a Lottie loading animation, sends the request, and on success fetches the
 * detail again so the screen shows the new status. Two Disposable fields hold the in-flight
 * requests and are disposed in onDestroy.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.CreditDetailData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class MyCreditDetailActivity extends BaseActivity {
    private static final String TAG = "MyCreditDetailActivity";
    /**
     * Key of the long extra that holds the request id; the launching code must use the same key.
     */
    private static final String PARAM_APPLY_ID = "PARAM_APPLY_ID";

    Toolbar toolbar;
    private TextView transactionCategoryTxt, transactionCategoryDesTxt, transactionTimeTxt, transactionTimeDesTxt;
    private TextView transactionCompleteTimeTxt, transactionCompleteTimeDesTxt, transactionStatusTxt, transactionStatusDesTxt;
    private TextView transactionAmountTxt, transactionAmountDesTxt, transactionBankTxt, transactionBankDesTxt, transactionBankAccountTxt;
    private TextView transactionBankAccountDesTxt, transactionSerialTxt, transactionSerialDesTxt, transactionFeeTxt, transactionFeeDesTxt;
    private TextView transactionRealAmountTxt, transactionRealAmountDesTxt;
    private Button cancelTrasactionBtn;
    private TextView commentTitleTxt, commentContentTxt;
    private LottieAnimationView lottieAnimationView;

    /**
     * Stays 0 when the intent has no extras or lacks the key, and 0 is then sent in both requests.
     */
    private long applyId;
    /**
     * Replaced on every fetch; the previous one is disposed first.
     */
    private Disposable detailDisposable;
    private Disposable cancelDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit_detail);
        // Bundle.getLong returns 0 when the key is absent, so only a missing extras bundle needs
        // this check.
        if (getIntent().getExtras() != null) {
            applyId = getIntent().getExtras().getLong(PARAM_APPLY_ID);
        }

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_l_point_transfer_detail"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        transactionCategoryTxt = findViewById(R.id.transactionCategoryTxt);
        transactionCategoryDesTxt = findViewById(R.id.transactionCategoryDesTxt);
        transactionTimeTxt = findViewById(R.id.transactionTimeTxt);
        transactionTimeDesTxt = findViewById(R.id.transactionTimeDesTxt);
        transactionCompleteTimeTxt = findViewById(R.id.transactionCompleteTimeTxt);
        transactionCompleteTimeDesTxt = findViewById(R.id.transactionCompleteTimeDesTxt);
        transactionStatusTxt = findViewById(R.id.transactionStatusTxt);
        transactionStatusDesTxt = findViewById(R.id.transactionStatusDesTxt);
        transactionAmountTxt = findViewById(R.id.transactionAmountTxt);
        transactionAmountDesTxt = findViewById(R.id.transactionAmountDesTxt);
        transactionBankTxt = findViewById(R.id.transactionBankTxt);
        transactionBankDesTxt = findViewById(R.id.transactionBankDesTxt);
        transactionBankAccountTxt = findViewById(R.id.transactionBankAccountTxt);
        transactionBankAccountDesTxt = findViewById(R.id.transactionBankAccountDesTxt);
        transactionSerialTxt = findViewById(R.id.transactionSerialTxt);
        transactionSerialDesTxt = findViewById(R.id.transactionSerialDesTxt);
        transactionFeeTxt = findViewById(R.id.transactionFeeTxt);
        transactionFeeDesTxt = findViewById(R.id.transactionFeeDesTxt);
        transactionRealAmountTxt = findViewById(R.id.transactionRealAmountTxt);
        transactionRealAmountDesTxt = findViewById(R.id.transactionRealAmountDesTxt);
        cancelTrasactionBtn = findViewById(R.id.cancelTrasactionBtn);
        // This listener is set only here, so clearing it in the status 31 branch of
        // cancelTransaction lasts until the activity is recreated, even if a later refresh shows
        // the button again.
        cancelTrasactionBtn.setOnClickListener(v -> cancelTransaction());
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        commentTitleTxt = findViewById(R.id.commentTitleTxt);
        commentContentTxt = findViewById(R.id.commentContentTxt);
    }

    /**
     * Sends the cancel with the account's marketing JWT, account id and applyId. Status 1 triggers
     * a fresh detail fetch. Status 31 shows the server's messageKey as localized text and disables
     * the button once the dialog is answered. Any other status shows the server message as a
     * toast.
     */
    private void cancelTransaction() {
        showLoadingProgress();
        cancelDisposable = AccountManager.getInstance().marketingCancelCreditTransaction(account,
                PreferenceUtil.getInstance().getMarketingJWT(account), PreferenceUtil.getInstance().getAccountId(account), applyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((object) -> {
                    // Hidden first in both outcomes so the animation never stays on screen.
                    hideLoadingProgress();
                    if (object.getInt("status") == 1) {
                        // The refetch updates the status; any status other than 0 then hides the
                        // cancel button.
                        getExportTransactionDetail();
                    } else if (object.getInt("status") == 31) {
                        // The button is greyed out and made inert only inside the dialog callback,
                        // so it keeps working until the user responds.
                        showAlertDialog(null, Tools.getMarketingDrawText(object.getString("messageKey")), R.string.btn_ok, (dialog, result) -> {
                            cancelTrasactionBtn.setBackgroundResource(R.drawable.disable_button);
                            cancelTrasactionBtn.setOnClickListener(null);
                        });
                    } else {
                        // optString, unlike getString in the detail path, does not throw when
                        // "message" is missing.
                        showErrorToast(object.optString("message"));
                    }
                }, (error) -> {
                    // Network or parse failures arrive here and are shown as a toast with the
                    // throwable's message.
                    hideLoadingProgress();
                    error.printStackTrace();
                    showErrorToast(error.getMessage());
                });
    }

    @Override
    public void onBackPressed() {
        // Closes through BaseActivity's finishWithAnimate instead of the default back behaviour.
        finishWithAnimate();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops late callbacks from touching views of a destroyed activity.
        if (cancelDisposable != null) {
            cancelDisposable.dispose();
        }
        if (detailDisposable != null) {
            detailDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this is both the first load and a refresh whenever
        // the user returns.
        getExportTransactionDetail();
    }

    private void getExportTransactionDetail() {
        // Drops any earlier in-flight fetch so that only the latest response renders the screen.
        if (detailDisposable != null) {
            detailDisposable.dispose();
        }
        detailDisposable = AccountManager.getInstance().marketingGetExportDetail(account, PreferenceUtil.getInstance().getMarketingJWT(account), applyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((object) -> {
                    // On success the "data" object is parsed into CreditDetailData. Otherwise
                    // "message" is read with getString, which throws if the key is absent.
                    if (object.getInt("status") == 1) {
                        JSONObject jsonObj = object.getJSONObject("data");
                        CreditDetailData applyTransfer = new CreditDetailData(jsonObj);
                        updateCreditInfo(applyTransfer);
                    } else {
                        showErrorToast(object.getString("message"));
                    }
                }, (error) -> {
                    error.printStackTrace();
                    showErrorToast(error.getMessage());
                });
    }

    /**
     * Labels are all localized keys from Tools.getMarketingDrawText. The values come from data,
     * and the status code picks both the colour and the visibility of the cancel button.
     */
    private void updateCreditInfo(CreditDetailData data) {
        transactionCategoryTxt.setText(Tools.getMarketingDrawText("marketing_l_point_transfer_class"));
        transactionTimeTxt.setText(Tools.getMarketingDrawText("marketing_l_point_transfer_create_time"));
        transactionCompleteTimeTxt.setText(Tools.getMarketingDrawText("marketing_l_point_transfer_time"));
        transactionStatusTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_status"));
        transactionAmountTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_amount"));
        transactionBankTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_bank"));
        transactionBankAccountTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_account"));
        transactionSerialTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_number"));
        transactionFeeTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_handling_fee"));
        transactionRealAmountTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out_real_amount"));
        cancelTrasactionBtn.setText(Tools.getMarketingDrawText("marketing_l_point_type_cancel_transfer_out"));
        commentTitleTxt.setText(Tools.getMarketingDrawText("marketing_transfer_l_point_error_note"));

        // Hidden by default so that a refresh after a successful cancel removes it; only status 0
        // shows it again.
        cancelTrasactionBtn.setVisibility(View.GONE);
        // Going through String.valueOf accepts data.status whether it is numeric or a digit
        // string. A non-numeric value throws NumberFormatException.
        int status = Integer.parseInt(String.valueOf(data.status));
        // Stays 0 for any status outside 0 to 3, and that 0 is still passed to Tools.getAttrColor.
        int statusColor = 0;
        // For example, status 0 gives the handling colour and a visible button, while status 3
        // gives the same colour with no button.
        switch (status) {
            case 0:
                statusColor = R.attr.color_marketing_status_handling;
                cancelTrasactionBtn.setVisibility(View.VISIBLE);
                break;
            case 1:
                statusColor = R.attr.color_marketing_status_success;
                break;
            case 2:
                statusColor = R.attr.color_marketing_status_fail;
                break;
            case 3:
                statusColor = R.attr.color_marketing_status_handling;
                break;
        }
        transactionCategoryDesTxt.setText(Tools.getMarketingDrawText("marketing_l_point_type_transfer_out"));
        // A non-positive time counts as unset and shows "- -". For example, a completedTime of 0
        // is shown as "- -".
        if (data.applyTime > 0) {
            transactionTimeDesTxt.setText(Tools.getDateTimeYMDKMStr(data.applyTime));
        } else {
            transactionTimeDesTxt.setText("- -");
        }
        if (data.completedTime > 0) {
            transactionCompleteTimeDesTxt.setText(Tools.getDateTimeYMDKMStr(data.completedTime));
        } else {
            transactionCompleteTimeDesTxt.setText("- -");
        }
        // The status text comes from the server's applyKey, not from the numeric status, so the
        // two can be changed independently.
        transactionStatusDesTxt.setText(Tools.getMarketingDrawText(data.applyKey));
        transactionStatusDesTxt.setTextColor(Tools.getAttrColor(this, statusColor));
        // The amount is prefixed with the point title text, for example "<title> 100" for an
        // amount of 100.
        transactionAmountDesTxt.setText(Tools.getMarketingDrawText("marketing_l_point_title") + " " + data.amount);
        transactionAmountDesTxt.setTextColor(Tools.getAttrColor(this, statusColor));
        transactionBankDesTxt.setText(data.bankCode);
        transactionBankAccountDesTxt.setText(data.bankAccount);
        transactionSerialDesTxt.setText(data.uuid);
        // The actual amount and the fee both get the unit text as a suffix. Only the amount and
        // the actual amount take the status colour.
        transactionRealAmountDesTxt.setText(data.actualAmount + " " + Tools.getMarketingDrawText("marketing_l_point_yuan_unit"));
        transactionRealAmountDesTxt.setTextColor(Tools.getAttrColor(this, statusColor));
        transactionFeeDesTxt.setText(data.fee + " " + Tools.getMarketingDrawText("marketing_l_point_yuan_unit"));
        commentContentTxt.setText(data.failComment);
    }

    /**
     * Reloads the animation and restarts it from frame 0 on every call. The null check guards
     * calls made before initComponent has run.
     */
    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0);
            lottieAnimationView.playAnimation();
        }
    }

    /**
     * Only hides the view; playAnimation is never paired with a cancel here.
     */
    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }
}
