/*
 * Shows the user's referral code, copies it on tap and shares a link built from the account id and
 * that code. Both listeners capture the code read once in onCreate, so a later change of the
 * stored code is not seen until the screen is opened again.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

/**
 * Promotions and sharing: shows the user's referral code and shares the discount link that
 * carries it. Whoever opens the link is offered to add the user with that referral code.
 */
public class DiscountShareActivity extends BaseActivity {
    private static final String TAG = DiscountShareActivity.class.getSimpleName();

    Toolbar toolbar;
    TextView textCouponCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_share);

        toolbar = findViewById(R.id.toolbar);
        textCouponCode = findViewById(R.id.textCouponCode);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_get_promotions_and_share"));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String referralCode = PreferenceUtil.getInstance().getMarketingReferralCode(account);
        textCouponCode.setText(referralCode);
        textCouponCode.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is only "code"; the copied text is the bare referral code.
            clipboard.setPrimaryClip(ClipData.newPlainText("code", referralCode));
            showToast(R.string.item_copied);
        });
        findViewById(R.id.btnShare).setOnClickListener(v -> {
            // The link carries the account id turned into a string plus the referral code; for
            // example, id 42 is passed as "42".
            String url = QRCodeUtil.getShareDiscountUrl(String.valueOf(PreferenceUtil.getInstance().getAccountId(account)), referralCode);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            // Set on BaseActivity just before control passes to the chooser and another app.
            useOutsideApp = true;
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        });
    }
}
