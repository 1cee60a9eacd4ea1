/*
 * Lets the user type a marketing code, which may be prefilled from the PARAM_REFERRAL_CODE extra,
 * and submits it from the Done action. The request goes through
 * AccountManager.marketingShareActivity with the account and the stored marketing JWT; it runs on
 * the io scheduler, and its JSON reply is handled on the main thread. The reply's status and keys
 * decide whether the screen shows a closing dialog, a dialog that stays open, an inline error or a
 * toast. The subscription is held in a CompositeDisposable that is cleared when the activity is
 * destroyed.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class EnterSerialActivity extends BaseActivity {
    private static final String TAG = "EnterSerialActivity";
    Toolbar toolbar;
    private EditText enterSerialEdTxt;
    private Button completeBtn;
    private TextView serialNotExist;
    /**
     * Clearing this in onDestroy disposes of a request still in flight, so its reply is never
     * delivered to views that are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_serial);

        initToolbar();
        initComponent();

        if (getIntent().hasExtra("PARAM_REFERRAL_CODE")){
            String referralCode = getIntent().getStringExtra("PARAM_REFERRAL_CODE");
            enterSerialEdTxt.setText(referralCode);
        }
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            // The title comes from a marketing text lookup by key, the same text used for the
            // hint.
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_btn_input_code"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        enterSerialEdTxt = findViewById(R.id.enterSerialEdTxt);
        enterSerialEdTxt.setHint(Tools.getMarketingDrawText("marketing_btn_input_code"));
        enterSerialEdTxt.setFocusable(true);
        enterSerialEdTxt.setFocusableInTouchMode(true);
        enterSerialEdTxt.requestFocus();
        // Focus is requested and the soft keyboard is shown as soon as the screen opens, so the
        // user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        serialNotExist = findViewById(R.id.serialNotExist);
        // Hidden until a failed reply carries a message to show.
        serialNotExist.setVisibility(View.GONE);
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
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_action:
                // Empty input sends nothing, but input made only of spaces is not empty and is
                // sent.
                if (enterSerialEdTxt != null && !enterSerialEdTxt.getText().toString().isEmpty()) {
                    enterSerialNumber();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void enterSerialNumber(){

        // The request runs on the io scheduler and its reply is observed on the main thread, so
        // the handlers below may touch views.
        disposables.add(AccountManager.getInstance().marketingShareActivity(account, PreferenceUtil.getInstance().getMarketingJWT(account), enterSerialEdTxt.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    if (jsonObject.getInt("status") == 1) { //serial 정상처리
                        // Status 1 means success: the dialog shows the server-supplied message key
                        // as text, and OK closes the screen.
                        showAlertDialog(null, Tools.getMarketingDrawText(jsonObject.getString("messageKey")), R.string.btn_ok, (dialog, which) -> finishWithAnimate());
                    } else if (jsonObject.getInt("status") == 713){
                        // Status 713 shows the "code used" dialog and leaves the screen open;
                        // because status is checked first, this dialog appears even when the reply
                        // also has a messageKey.
                        showAlertDialog(null, Tools.getMarketingDrawText("marketing_input_code_used"), R.string.btn_ok);
                    }else if (jsonObject.has("messageKey")) {
                        // For any other status, a server messageKey is resolved to text and shown
                        // inline under the field.
                        String messageKey = Tools.getMarketingDrawText(jsonObject.getString("messageKey"));
                        serialNotExist.setVisibility(View.VISIBLE);
                        serialNotExist.setText(messageKey);
                    }else if(jsonObject.has("message")){
                        // When only a raw message is present, the user sees the generic "not
                        // found" text, while the message and status are logged in the form
                        // message(status).
                        String messageKey = Tools.getMarketingDrawText("marketing_input_code_not_find");
                        serialNotExist.setVisibility(View.VISIBLE);
                        serialNotExist.setText(messageKey);

                        String debugErrorMessage = jsonObject.getString("message")+"("+jsonObject.getInt("status")+")";
                        Log.d(TAG, "marketingShareActivity: " + debugErrorMessage);
                    } else {
                        // A reply with neither key shows only the status number in a toast.
                        showErrorToast(String.valueOf(jsonObject.getInt("status")));
                    }
                }, throwable -> {
                    // This is also reached when the reply has no "status" or "messageKey" value,
                    // because RxJava routes an exception thrown in the success handler here.
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        MenuItem doneButton = menu.findItem(R.id.done_action);
        SpannableString spanString = new SpannableString(getString(R.string.btn_done));
        // The same highlight tint as other Done actions is applied over the whole title.
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        doneButton.setTitle(spanString);

        return super.onCreateOptionsMenu(menu);
    }
}
