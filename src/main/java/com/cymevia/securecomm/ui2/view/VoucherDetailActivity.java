/*
 * Shows one voucher from the parcelable extra "PARAM_MY_VOUCHER_DATA" and lets the user flip its
 * redeemed state. onResume redraws the picture, title, expiry line, button captions and a Code 128
 * barcode of the voucher content from myVoucherData, so onCreate must already have set it. The
 * mark button sends the opposite status to the server through markAsIsUsedOrNot. Only on success
 * is myVoucherData updated and the title and caption redrawn. The feedback button hands the same
 * voucher to VoucherFeedbackActivity, and pending server calls are held in markDisposables until
 * onDestroy.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.MyVoucherData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.AutoSplitTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class VoucherDetailActivity extends BaseActivity {
    private static final String TAG = VoucherDetailActivity.class.getSimpleName();

    private ImageView voucherDetailImg;
    private TextView voucherDetailTitleTxt;
    private TextView voucherDetailDescTxt;
    private ImageView voucherDetailSerialImg;
    private Button markIsUsedBtn;
    private Button feedbackBtn;
    private TextView voucherDetailSerialTxt;
    private AutoSplitTextView voucherDetailSubTxt;

    /**
     * Status 1 means not yet redeemed and 2 means redeemed, matching NOT_USED and IS_USED below;
     * the object is read on every resume and changed after a successful mark.
     */
    private MyVoucherData myVoucherData;

    /**
     * Collects the mark requests so onDestroy can dispose them, and their callbacks then no longer
     * reach this activity's views.
     */
    private final CompositeDisposable markDisposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_detail);
        if (getIntent() != null) {
            // Without this extra myVoucherData stays null, yet onResume reads it with no check, so
            // callers must supply it.
            myVoucherData = (MyVoucherData) getIntent().getParcelableExtra("PARAM_MY_VOUCHER_DATA");
        }
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_my_prize"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        voucherDetailImg = findViewById(R.id.voucherDetailImg);
        voucherDetailTitleTxt = findViewById(R.id.voucherDetailTitleTxt);
        voucherDetailDescTxt = findViewById(R.id.voucherDetailDescTxt);
        voucherDetailSerialImg = findViewById(R.id.voucherDetailSerialImg);
        voucherDetailSerialTxt = findViewById(R.id.voucherDetailSerialTxt);
        markIsUsedBtn = findViewById(R.id.markIsUsedBtn);
        markIsUsedBtn.setOnClickListener(onClickListener);
        feedbackBtn = findViewById(R.id.feedbackBtn);
        feedbackBtn.setOnClickListener(onClickListener);
        voucherDetailSubTxt = findViewById(R.id.voucherDetailSubTxt);
        voucherDetailSubTxt.setIndent("⦿");
        voucherDetailSubTxt.setText(Tools.getMarketingDrawText("marketing_my_prize_detail_sub"));
    }

    /**
     * Codes sent to the server, equal to the stored status values: 1 is not redeemed, 2 is
     * redeemed.
     */
    private final int NOT_USED = 0x01;
    private final int IS_USED = 0x02;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.markIsUsedBtn:
                    // The button toggles: a redeemed voucher (2) is sent back to 1 and an
                    // unredeemed one (1) to 2; any other stored status makes the click do nothing.
                    if (myVoucherData.getStatus() == 2) {
                        markAsIsUsedOrNot(NOT_USED);
                    } else if (myVoucherData.getStatus() == 1) {
                        markAsIsUsedOrNot(IS_USED);
                    }
                    break;
                case R.id.feedbackBtn:
                    Intent feedbackIntent = new Intent(VoucherDetailActivity.this, VoucherFeedbackActivity.class);
                    feedbackIntent.putExtra("PARAM_MY_VOUCHER_DATA", myVoucherData);
                    goActivity(feedbackIntent);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onDestroy() {
        // Disposes outstanding mark requests before the views go away.
        markDisposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.displayImageFromUrl(this, voucherDetailImg, myVoucherData.getImgUrl());
        String title;
        // Only status 1 counts as unredeemed here; any other value, 2 included, gets the redeemed
        // suffix and the mark-as-unredeemed caption.
        if (myVoucherData.getStatus() == NOT_USED) {
            title = myVoucherData.getName();
            markIsUsedBtn.setText(Tools.getMarketingDrawText("marketing_my_prize_mark_to_redeemed"));
        } else {
            title = myVoucherData.getName() +
                    "(" + Tools.getMarketingDrawText("marketing_my_prize_redeemed") + ")";
            markIsUsedBtn.setText(Tools.getMarketingDrawText("marketing_my_prize_mark_to_unredeemed"));
        }
        voucherDetailTitleTxt.setText(title);
        voucherDetailDescTxt.setText(Tools.getMarketingDrawText("marketing_my_prize_expired") +
                " " + Tools.getChineseDateTimeYMDStr(myVoucherData.getExpireTime()));
        feedbackBtn.setText(Tools.getMarketingDrawText("marketing_csd_title"));
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        // If encoding throws, the exception is dropped and the image keeps whatever it showed
        // before, while the serial text below is still set.
        try {
            // The size is 275 by 104 dp, converted to pixels for the current device.
            Bitmap serialBitmap = barcodeEncoder.encodeBitmap(
                    myVoucherData.getContent(),
                    BarcodeFormat.CODE_128, Tools.dpToPx(275), Tools.dpToPx(104));
            voucherDetailSerialImg.setImageBitmap(serialBitmap);
        } catch (Exception ignore) {
        }
        voucherDetailSerialTxt.setText(myVoucherData.getContent());
    }

    /**
     * Runs the request on the io scheduler and handles the reply on the main thread, because the
     * handlers update views. The inherited account and its stored marketing JWT identify the user,
     * prizeStoreId identifies the voucher, and status is the target state.
     */
    private void markAsIsUsedOrNot(int status) {
        markDisposables.add(AccountManager.getInstance()
                .marketingMarkVoucherStatus(account,
                        PreferenceUtil.getInstance().getMarketingJWT(account),
                        myVoucherData.getPrizeStoreId(), status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    // A reply status of 1 means the server accepted the change; otherwise the
                    // server's message is shown and myVoucherData is left as it was.
                    if (object.getInt("status") == 1) {
                        // Maps the sent code to the stored status: 1 stays 1, while 2 (or any
                        // other code) becomes 2. So after a successful IS_USED request the voucher
                        // is at 2, and the next click sends NOT_USED.
                        myVoucherData.setStatus(status == 1 ? 1 : 2);
                        String title;
                        if (myVoucherData.getStatus() == 1) {
                            title = myVoucherData.getName();
                            markIsUsedBtn.setText(Tools.getMarketingDrawText("marketing_my_prize_mark_to_redeemed"));
                        } else {
                            title = myVoucherData.getName() +
                                    "(" + Tools.getMarketingDrawText("marketing_my_prize_redeemed") + ")";
                            markIsUsedBtn.setText(Tools.getMarketingDrawText("marketing_my_prize_mark_to_unredeemed"));
                        }
                        voucherDetailTitleTxt.setText(title);
                        // The confirmation text is looked up through getMarketingDrawText using
                        // the reply's messageKey rather than shown as received.
                        showAlertDialog(null,
                                Tools.getMarketingDrawText(object.getString("messageKey")),
                                R.string.btn_ok);
                    } else {
                        showErrorToast(object.getString("message"));
                    }
                }, error -> {
                    // Failures of the request end here, and the toast shows the throwable's
                    // message.
                    error.printStackTrace();
                    showErrorToast(error.getMessage());
                }));
    }
}
