/*
 * Collects an email address and asks ForgetPasswordPresenter to start a password reset for it,
 * acting as the IForgetPasswordView the presenter reports back to. The send button is enabled only
 * while the field holds text, and a click passes the field text to requestResetPassword. The
 * presenter answers through showCheckForgetIDEmail, showErrorMessage, showErrorCode or
 * goBackActivity. When the screen is opened with PARAM_FROM_ME_PROFILE set to 1, the field is
 * prefilled from the mail stored for the current account.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.ForgetPasswordPresenter;
import com.cymevia.securecomm.ui2.presenter.IForgetPasswordPresenter;
import com.cymevia.securecomm.ui2.view.widget.MyCustomEditText;

public class ForgetPasswordActivity extends BaseActivity implements IForgetPasswordView{

    private IForgetPasswordPresenter presenter;
    private ImageButton btnCancel;
    private Button btnSend;
    private MyCustomEditText editEmail;
    private TextView textErrorMessage;

    /**
     * The value 1 means the screen was opened with PARAM_FROM_ME_PROFILE set to 1. Any other
     * value, including the default 0 when the extra is absent, skips the prefill in onResume.
     */
    private int fromMeProfile = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_forget_password2);

        if(getIntent().getExtras() != null)
        {
            fromMeProfile = getIntent().getExtras().getInt("PARAM_FROM_ME_PROFILE",0);
        }

        // Created before initView and intEvent so the click listener always has a presenter to
        // call.
        this.presenter = new ForgetPasswordPresenter((SecureCommApplication)this.getApplication(),this);
        this.initView();
        this.intEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a stored address replaces the field text each time the screen
        // comes back. An empty stored mail leaves the field untouched.
        if(fromMeProfile == 1 && !PreferenceUtil.getInstance().getMail(account).isEmpty())
        {
            editEmail.setText(PreferenceUtil.getInstance().getMail(account));
        }

        // Focus and the soft keyboard are requested 200 ms after onResume returns rather than
        // inside it.
        editEmail.postDelayed(()->{
            editEmail.requestFocusFromTouch();
            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.showSoftInput(editEmail, 0);
        },200);
    }

    private void initView(){
        editEmail = findViewById(R.id.editEmail);
        btnSend = findViewById(R.id.btnSend);
        btnCancel = findViewById(R.id.btnCancel);
        textErrorMessage = findViewById(R.id.textErrorMessage);
    }
    private void intEvent(){
        btnSend.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field, for example after the last character is deleted, disables
                // sending. Any text at all enables it.
                btnSend.setEnabled(editEmail.getText().length() > 0);
            }
        });
    }

    @Override
    public void showCheckForgetIDEmail()
    {
        // Yes closes this screen. No has a null listener, so it only dismisses the dialog and
        // leaves the form open for another try.
        new AlertDialog.Builder(this)
                .setTitle("").setMessage(getString(R.string.info_check_email3))
                .setPositiveButton( getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finishWithAnimate();
                    }
                })
                .setNegativeButton(getString(R.string.btn_no),null)
                .show();
    }

    @Override
    public void showErrorMessage(String message)
    {
        // Flags the field through setVerifyError before showing the message as a toast.
        editEmail.setVerifyError(true);
        this.showToast(message);
    }

    @Override
    public void showErrorCode(int code){
        showErrorToast(code);
    }

    @Override
    public void goBackActivity(Intent data) {
        // Starts whatever Intent the presenter built, with a slide-right transition. This activity
        // is not finished here, so it stays on the back stack.
        startActivity(data);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

//-------------------------------------- Event Handler ------------------------------------------

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btnSend:
                        // Sends the text exactly as typed, without trimming; any checking of the
                        // address is left to the presenter.
                        presenter.requestResetPassword(editEmail.getText().toString());
                    break;
                case R.id.btnCancel:
                    finishWithAnimate();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        this.finishWithAnimate();
    }
}
