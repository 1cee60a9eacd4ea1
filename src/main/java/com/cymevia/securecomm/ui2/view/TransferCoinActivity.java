/*
 * Lets the user transfer marketing points out of the account. It reads the current balance from
 * the PARAM_CURRENT_LPOINT intent extra and shows it above an amount field. When the done menu
 * item is tapped, onOptionsItemSelected parses the amount, reads the marketing auth id from
 * PreferenceUtil and passes both to doCreditExport. doCreditExport sends the export request with a
 * freshly generated redeem id. The response becomes either a dialog that closes the screen on OK,
 * or an error dialog or toast that leaves the screen open.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class TransferCoinActivity extends BaseActivity {
    private static String TAG = TransferCoinActivity.class.getSimpleName();
    private EditText coinTxt;
    private TextView transferPointTxt;
    private TextView transferHintTxt;
    /**
     * Stays 0 when the intent has no extras or no such key, because getLong defaults to 0.
     */
    private long currentLPoint;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_coin);

        if (getIntent().getExtras() != null) {
            currentLPoint = getIntent().getExtras().getLong("PARAM_CURRENT_LPOINT");
        }

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_l_point_transfer_out"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        coinTxt = findViewById(R.id.coinTxt);
        coinTxt.setHint(Tools.getMarketingDrawText("marketing_input_transfer_l_point_amount"));

        transferPointTxt = findViewById(R.id.transferPointTxt);
        String myPoint = "";
        // A zero or negative balance leaves the balance line as an empty string.
        if (currentLPoint > 0) {
            myPoint = Tools.getMarketingDrawText("marketing_l_point_my_point", String.valueOf(currentLPoint));
        }
        transferPointTxt.setText(myPoint);

        transferHintTxt = findViewById(R.id.transferHintTxt);
        transferHintTxt.setText(Tools.getMarketingDrawText("marketing_l_point_transfer_out_limit_desc"));
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.done_action) {
            // Empty input does nothing and falls through to the default handling.
            if (!coinTxt.getText().toString().isEmpty()) {
                int amount;
                try {
                    // Non-numeric text, or a number outside int range such as "3000000000", throws
                    // and is ignored. A leading minus sign still parses.
                    amount = Integer.valueOf(coinTxt.getText().toString());
                } catch (NumberFormatException e) {
                    return super.onOptionsItemSelected(item);
                }
                long authId = PreferenceUtil.getInstance().getMarketingAuthId(account);
                // Without a positive auth id, no request is sent and the user sees nothing.
                if (authId > 0) {
                    doCreditExport((long) amount, authId);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new redeem id is built on every call, so each tap of done sends a different id even for
     * the same amount.
     */
    @SuppressLint("CheckResult")
    private void doCreditExport(long amount, long authId) {
        // random letter + 4-digit number + timestamp
        String redeemId = Tools.getRandomCharA2Z() + Tools.getRandomNumber(1000, 9999)
                + Tools.getDateTimeYMDKMSMSStr(SyncTimeUtil.getTime());

        AccountManager.getInstance().marketingDoCreditExport(account, PreferenceUtil.getInstance().getMarketingJWT(account),
                        amount, authId, redeemId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultObject -> {
                            if (resultObject.getInt("status") == 1) {
                                // On success the server's messageKey is translated through
                                // getMarketingDrawText, and pressing OK closes the screen.
                                showAlertDialog(null, Tools.getMarketingDrawText(resultObject.getString("messageKey")), R.string.btn_ok, (dialogInterface, i) -> {

                                    finishWithAnimate();
                                });
                            } else {
                                // Failure display order: translated messageKey first, then the raw
                                // message, then the bare status code as a toast.
                                if (resultObject.has("messageKey")) {
                                    showAlertDialog(null, Tools.getMarketingDrawText(resultObject.getString("messageKey")), R.string.btn_ok);

                                } else if (resultObject.has("message")) {
                                    // The raw message is followed by the status in parentheses;
                                    // for example, status 3 gives "message(3)".
                                    showAlertDialog(null, resultObject.getString("message") + "(" + resultObject.getInt("status") + ")", R.string.btn_ok);

                                } else {
                                    showErrorToast(String.valueOf(resultObject.getInt("status")));
                                }
                            }
                        },
                        error -> {
                            // Transport or parse errors print their stack trace and show the
                            // exception message in a toast.
                            error.printStackTrace();
                            showErrorToast(error.getMessage());
                        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater1 = getMenuInflater();
        inflater1.inflate(R.menu.menu_done_action, menu);

        MenuItem menuItem = menu.findItem(R.id.done_action);

        SpannableString s = new SpannableString(getString(R.string.btn_done));
        ForegroundColorSpan fcs = new ForegroundColorSpan(Tools.getAttrColor(TransferCoinActivity.this, R.attr.color_text_highlight));
        // Colours the whole "done" title with the theme's color_text_highlight attribute, from
        // index 0 to the title's full length.
        s.setSpan(fcs, 0, s.length(), 0);
        menuItem.setTitle(s);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
