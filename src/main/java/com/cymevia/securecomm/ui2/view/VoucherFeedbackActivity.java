/*
 * Sends a question about a voucher to support. onClick checks the email with RegexUtil and then
 * that the comment is not blank, showing a dialog for the first check that fails. doSubmit then
 * refuses comments over 800 characters, shows a progress dialog and hands a formatted message to
 * FileManager.sendFeedback. Both listener callbacks switch to the UI thread, hide the progress
 * dialog and show a result dialog; only a successful reply closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.MyVoucherData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

/*
優惠券細節由 Intent 帶過來
填入 email 及 comment 後，把優惠券細節拼湊並和 email, comment 一併發送，呼叫 FileManager.getInstance().sendFeedback(…)
 */

public class VoucherFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = VoucherFeedbackActivity.class.getSimpleName();

    /**
     * Five positional placeholders, filled by getComment in this order: voucher name, voucher
     * content (the barcode value), account, entered email and entered comment.
     */
    private static final String COMMENT_CONTENT = "獎品問題詢問\n\n獎品:%1$s\n條碼:%2$s\n使用者ID:%3$s\nEmail:%4$s\n問題描述:%5$s";

    private EditText editComment;
    private EditText editEmail;
    private TextView btnSend;
    private TextView textSending;
    private Toolbar toolbar;

    private ImageView voucherImg;
    private TextView voucherTitle;
    private TextView voucherDesc;

    private MyVoucherData myVoucherData;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_feedback);
        if (getIntent() != null) {
            // initView reads myVoucherData straight away, so this extra must be present.
            myVoucherData = (MyVoucherData) getIntent().getParcelableExtra("PARAM_MY_VOUCHER_DATA");
        }
        changeFontSize = false;
        initView();
        setEvent();
    }

    private void setEvent() {
        // editComment is registered too, but onClick has no case for its id, so taps on it do
        // nothing here.
        editComment.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editComment = findViewById(R.id.editComment);
        editEmail = findViewById(R.id.editEmail);
        btnSend = findViewById(R.id.btnSend);
        voucherImg = findViewById(R.id.voucherImg);
        voucherTitle = findViewById(R.id.voucherTitle);
        voucherDesc = findViewById(R.id.voucherDesc);

        voucherTitle.setText(myVoucherData.getName());
        voucherDesc.setText(myVoucherData.getContent());

        Tools.displayImageFromUrl(this, voucherImg, myVoucherData.getImgUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title and hint strings are reloaded from getMarketingDrawText on every resume, not
        // once in initView.
        toolbar.setTitle(Tools.getMarketingDrawText("marketing_csd_title"));
        editEmail.setHint(Tools.getMarketingDrawText("marketing_csd_email_holder"));
        editComment.setHint(Tools.getMarketingDrawText("marketing_csd_desc_holder"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                // Email is checked first, and the comment is checked only after the email passes,
                // so at most one dialog appears per tap.
                if (!checkIsValidEmail(editEmail.getText().toString())) {
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(Tools.getMarketingDrawText("marketing_csd_email_error_msg"))
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .show();
                } else if (!checkContent()) {
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(Tools.getMarketingDrawText("marketing_csd_desc_holder"))
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .show();
                } else {
                    doSubmit();
                }
                break;
        }
    }

    private void doSubmit() {
        // The limit counts untrimmed characters: an 801-character comment shows the limit toast
        // and sends nothing, while one of 800 goes through.
        if (editComment.getText().toString().length() > 800) {
            showTextLimitToast();
            return;
        }
        // Shown before the request; both listener paths below hide it again.
        showProgressDialog();
        // After the listener come the account, its stored token, an empty string, the composed
        // message, a progress callback that posts an empty runnable, and the attachment list.
        FileManager.getInstance().sendFeedback(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // The listener may be called off the main thread, so all dialog work is posted to
                // the UI thread.
                runOnUiThread(() -> {
                    FileData responseObject = (FileData) object;
                    hideProgressDialog();
                    // Only a FileData status of 1 counts as success; any other value shows the
                    // generic service error and keeps the form filled for another try.
                    if (responseObject.getStatus() == 1) {
                        new AlertDialog.Builder(VoucherFeedbackActivity.this)
                                .setTitle("")
                                .setMessage(Tools.getMarketingDrawText("marketing_csd_send_done_msg"))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 0 is the value of Activity.RESULT_CANCELED, so the
                                        // caller sees a cancelled result even after a successful
                                        // send.
                                        setResult(0);
                                        finishWithAnimate();
                                    }
                                }).show();
                    } else {
                        new AlertDialog.Builder(VoucherFeedbackActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show();
                    }
                });
            }

            @Override
            public void onRequestFail(Exception e) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    new AlertDialog.Builder(VoucherFeedbackActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .show();
                });
            }
        },
                account,
                PreferenceUtil.getInstance().getToken(account),
                "",
                getComment(),
                (read, size) -> runOnUiThread(() -> {
                }),
                getFeedbackFiles());
    }

    /**
     * Builds the message body from COMMENT_CONTENT; the email and comment are taken as typed,
     * without trimming.
     */
    private String getComment() {
        return String.format(COMMENT_CONTENT,
                myVoucherData.getName(),
                myVoucherData.getContent(),
                account,
                editEmail.getText().toString(),
                editComment.getText().toString());
    }

    private boolean checkIsValidEmail(String email) {
        return RegexUtil.checkMail(email);
    }

    /**
     * Returns a new empty list on every call, so feedback is always sent without attachments.
     */
    private ArrayList<File> getFeedbackFiles() {
        ArrayList<File> attachList = new ArrayList<>();
        return attachList;
    }

    private boolean checkContent() {
        // Text made only of whitespace counts as empty: "   " trims to "" and fails the check.
        return !editComment.getText().toString().trim().isEmpty();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

}
