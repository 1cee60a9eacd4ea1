/*
 * Lets the user change the account email address. On each resume it reloads the profile on an IO
 * thread, then on the main thread writes nickname, email and bio into PreferenceUtil and refills
 * the field from the stored email. onPause disposes that subscription, so a late response no
 * longer updates preferences or the view. The edit button validates the input with
 * RegexUtil.checkMail and skips an address equal to the stored one, ignoring case. Otherwise it
 * sends the address through AccountManager.changeEmail, whose status code selects a check-email
 * dialog, a duplicate-address alert or an error toast.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 *
 * Email 수정 Activity
 */
public class ChangeEmailActivity extends BaseActivity {
    private final static String TAG = "ChangeEmailActivity";

    Toolbar toolbar;
    EditText editEmail;
    /**
     * Handle for the profile request started in onResume, kept so onPause can cancel it.
     */
    private Disposable profileDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mail);
        changeFontSize = false;

        initView();
        initEvent();
    }

    private void checkAccountMail() {
        profileDisposable = AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                PreferenceUtil.getInstance().getAccountId(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The response is turned back into a string and parsed by Gson. Only the first
                    // element of a non-empty "data" array is used; a missing or empty array leaves
                    // preferences and the field unchanged.
                    JsonParser parser = new JsonParser();
                    JsonObject rootObj = parser.parse(response.toString()).getAsJsonObject();

                    if (rootObj.has("data")){
                        JsonArray array = rootObj.getAsJsonArray("data");
                        if (array.size() > 0){
                            UserProfileBean profile = ConstantUtil.handleUserProfile(array.get(0).getAsJsonObject());

                            PreferenceUtil.getInstance().setNickName(account, profile.getNickname());
                            PreferenceUtil.getInstance().setMail(account, profile.getEmail());
                            PreferenceUtil.getInstance().setStatusMessage(account, profile.getBio());

                            // The field is refilled from preferences right after they are written,
                            // so text, hint and cursor all follow the server's address. This
                            // replaces anything typed before the response arrived.
                            editEmail.setText(PreferenceUtil.getInstance().getMail(account));
                            editEmail.setHint(PreferenceUtil.getInstance().getMail(account));
                            editEmail.setSelection(PreferenceUtil.getInstance().getMail(account).length());
                        }
                    }
                }, throwable -> {
                    // Errors are only printed and reported to Crashlytics; the field keeps the
                    // address set in initView.
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    private void initEvent() {
    }

    private void initView() {
        editEmail = findViewById(R.id.editEmail);
        toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field does nothing and shows no message.
                if (!editEmail.getText().toString().isEmpty()) {
                    if(!RegexUtil.checkMail(editEmail.getText().toString())){
                        new AlertDialog.Builder(ChangeEmailActivity.this).setTitle("")
                                .setMessage(getString(R.string.msg_mail_rule3))
                                .setPositiveButton(getString(R.string.btn_ok), null).show();
                        return;
                    }

                    if (editEmail.getText().toString().equalsIgnoreCase(PreferenceUtil.getInstance().getMail(account))){
                        // Email 예전 주소상태 그대로 수정하지 않는 경우 넘어가 버림
                        return;
                    }

                    // Both listener callbacks hide this progress dialog before showing any
                    // message.
                    showProgressDialog();

                    // This handler does not write the new address to preferences; the next
                    // checkAccountMail call overwrites the stored email with the server's value.
                    AccountManager.getInstance().changeEmail(new AccountManager.OnResponseListener() {
                        @Override
                        public void onRequestSuccess(Object data) {

                            hideProgressDialog();

                            // The success payload is cast to DefaultData, and its status picks the
                            // outcome: 1 opens DialogUtil's showCheckEmail dialog, 34 shows the
                            // duplicate-address alert, and any other value shows the service error
                            // toast.
                            DefaultData d = (DefaultData) data;
                            if (d.getStatus() == 1) {
                                DialogUtil.getInstance().showCheckEmail(ChangeEmailActivity.this);
                            } else if (d.getStatus() == 34){   //  이미등록된 email 인 경우 발생
                                new AlertDialog.Builder(ChangeEmailActivity.this).setTitle("")
                                        .setMessage(getString(R.string.msg_email_duplicated))
                                        .setPositiveButton(getString(R.string.btn_ok), null).show();
                            } else {
                                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onRequestFail(Exception exception) {
                            hideProgressDialog();
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    }, account, PreferenceUtil.getInstance().getToken(account), editEmail.getText().toString());
                }
            }
        });

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Shows the locally stored address at once; checkAccountMail, run from onResume, may
        // replace it when the server responds.
        editEmail.setText(PreferenceUtil.getInstance().getMail(account));
        editEmail.setSelection(PreferenceUtil.getInstance().getMail(account).length());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so each return to this screen re-reads the
        // server's email.
        checkAccountMail();

        editEmail.postDelayed(() -> {
            editEmail.requestFocus();
            InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editEmail,0);
        }, 200);
    }

    @Override
    protected void onPause() {
        // Cancels a still-pending profile request, so its callback cannot write preferences or
        // touch the field while the activity is paused.
        if (profileDisposable != null) {
            profileDisposable.dispose();
            profileDisposable = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes through finishWithAnimate instead of the default back handling.
        finishWithAnimate();
    }
}
