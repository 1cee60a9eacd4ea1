/*
 * Lets the user transfer marketing points to a contact chosen in SelectContactActivity. The
 * current balance comes in as the PARAM_CURRENT_POINT extra and is shown only when it is above
 * zero. Tapping the target frame opens the contact picker with request code 59, and its result
 * fills receiver and displayName. The Done menu item parses the amount and, when a receiver is set
 * and no transfer is pending, calls AccountManager on an IO thread. The outcome is handled on the
 * main thread with a dialog or toast, and the transferring flag blocks overlapping requests until
 * doFinally clears it.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GiftPointActivity extends BaseActivity {
    private static String TAG = "GiftPointActivity";

    private RelativeLayout chooseTargetFrame;
    private TextView myCoinTitleTxt;
    private TextView giftPointTxt, targetContactTxt;
    private EditText pointTxt;
    Toolbar toolbar;
    private String receiver;
    private String displayName;
    /**
     * Stays 0 when the extra is absent, because Bundle.getLong defaults to 0.
     */
    private long currentPoint;
    /**
     * True from the moment a transfer request is sent until it completes or fails, so repeated
     * Done taps start no second request.
     */
    private boolean transferring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_point);
        if (getIntent().getExtras() != null) {
            currentPoint = getIntent().getExtras().getLong("PARAM_CURRENT_POINT");
        }
        initToolbar();
        initComponent();
    }


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_btn_transfer_point"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        chooseTargetFrame = findViewById(R.id.chooseTargetFrame);
        chooseTargetFrame.setOnClickListener(onClickListener);

        giftPointTxt = findViewById(R.id.giftPointTxt);
        String balanceText = "";
        // A balance of 0 leaves the label empty instead of showing zero points.
        if (currentPoint > 0) {
            balanceText = Tools.getMarketingDrawText("marketing_point_my_point", String.valueOf(currentPoint));
        }
        giftPointTxt.setText(balanceText);
        myCoinTitleTxt = findViewById(R.id.myCoinTitleTxt);
        myCoinTitleTxt.setText(Tools.getMarketingDrawText("marketing_transfer_target"));

        targetContactTxt = findViewById(R.id.targetContactTxt);
        pointTxt = findViewById(R.id.pointTxt);
        pointTxt.setHint(Tools.getMarketingDrawText("marketing_input_transfer_point_amount"));
    }

    /**
     * The only handled click opens the contact picker; clicks on other views are ignored.
     */
    private View.OnClickListener onClickListener = view -> {
        if (view.getId() == R.id.chooseTargetFrame) {
            goSelectTargetActivity();
        }
    };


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
        // Done acts only when no transfer is running, a receiver has been chosen and the amount
        // field is not empty; otherwise the tap does nothing beyond the default handling.
        if (item.getItemId() == R.id.done_action) {
            if (!transferring && this.receiver != null && !this.receiver.isEmpty() &&
                    !pointTxt.getText().toString().isEmpty()) {
                int point;
                try {
                    // Non-numeric text, or a number outside int range such as "3000000000",
                    // throws. That shows a toast and leaves transferring false so the user can
                    // retry. The parsed int is widened to long for the call.
                    point = Integer.valueOf(pointTxt.getText().toString());
                } catch (NumberFormatException e) {
                    showErrorToast(e.getMessage());
                    return super.onOptionsItemSelected(item);
                }
                // Set before subscribing so a second tap during the request is rejected by the
                // check above.
                transferring = true;
                doPointTransaction(this.receiver, point);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void doPointTransaction(String phoneNumber, long point) {
        // Runs the request on the IO scheduler and delivers the result on the main thread.
        // doFinally resets transferring on success and on error, so the Done button becomes usable
        // again.
        AccountManager.getInstance().marketingDoPointTransaction(account,
                PreferenceUtil.getInstance().getMarketingJWT(account),
                phoneNumber, point)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> transferring = false)
                .subscribe(result -> {
                    // Status 1 means success; any other status falls through to the message checks
                    // below.
                    int status = result.getInt("status");
                    if (status == 1) {
                        String draw = Tools.getMarketingDrawText("marketing_msg_transfer_result_outgoing");
                        StringBuilder builder = new StringBuilder(draw);
                        // The first "${0}" in the template gets the amount plus the unit text, and
                        // any remaining "${0}" gets the display name. For a template "Sent ${0} to
                        // ${0}" with point 50 and unit "P", this gives "Sent 50P to " followed by
                        // the display name.
                        int indexStart = draw.indexOf("${0}");
                        int indexEnd = indexStart + ("${0}").length();
                        builder.replace(indexStart, indexEnd, point + Tools.getMarketingDrawText("marketing_my_point_unit"));
                        String txt = builder.toString();
                        txt = txt.replace("${0}", displayName);
                        showAlertDialog(null, txt, R.string.btn_ok, (dialog, which) -> {
                            // The activity closes only after the user confirms the success dialog.
                            finishWithAnimate();
                        });
                    } else if (result.has("messageKey")) {
                        // A server-supplied key is turned into localized text through the
                        // marketing text lookup.
                        showAlertDialog(null, Tools.getMarketingDrawText(result.getString("messageKey")), R.string.btn_ok);
                    } else if (result.has("message")) {
                        String msg;
                        // NO_POINT has its own localized insufficient-balance message. Any other
                        // message is shown raw with its status; for example, message "X" with
                        // status 2 shows "X(2)".
                        if (result.getString("message").equals("NO_POINT")) {
                            msg = Tools.getMarketingDrawText("marketing_transfer_error_insufficient_balance");
                        } else {
                            msg = result.getString("message") + "(" + result.getInt("status") + ")";
                        }
                        showAlertDialog(null, msg, R.string.btn_ok);
                    } else {
                        // With neither messageKey nor message present, only the numeric status
                        // reaches the user.
                        showErrorToast(String.valueOf(result.getInt("status")));
                    }
                }, error -> {
                    // Network or parsing failures end here: the stack trace is printed and the
                    // throwable's message is toasted.
                    error.printStackTrace();
                    showErrorToast(error.getMessage());
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        MenuItem menuItem = menu.findItem(R.id.done_action);
        Spannable spanString = new SpannableString(getString(R.string.btn_done));
        // Colors the whole Done title with the theme's highlight color by spanning from index 0 to
        // the string's length.
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0,
                spanString.length(), 0);
        menuItem.setTitle(spanString);
        return super.onCreateOptionsMenu(menu);
    }

    private void goSelectTargetActivity() {
        // Request code 59 ties this call to the check in onActivityResult.
        goActivityForResult(new Intent(this, SelectContactActivity.class), 59);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 59 that carry data update the receiver; the result code itself
        // is not checked.
        if (requestCode == 59 && targetContactTxt != null && data != null) {
            receiver = data.getExtras().getString("PARAM_CONTACT_NAME");
            displayName = data.getExtras().getString("PARAM_DISPLAY_NAME");
            targetContactTxt.setText(displayName);
        }
    }
}
