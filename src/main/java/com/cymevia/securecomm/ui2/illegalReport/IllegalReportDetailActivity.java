/*
 * Lets the user describe a problem and sends a report about a contact or a group. The contact,
 * group id and report type are read once from the intent extras. The report call runs on the IO
 * scheduler, and its result is handled on the main thread. A status of 1 shows a dialog that
 * cannot be cancelled, and its OK button sets RESULT_OK and finishes. Any other status, or an
 * error, shows a toast. The one request in flight is held in a CompositeDisposable, which
 * onDestroy disposes.
 */
package com.cymevia.securecomm.ui2.illegalReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Second step of a report: the user describes the problem, and the report of the contact
 * (PARAM_CONTACT) or group (PARAM_GROUP_ID) with the chosen type (PARAM_ILLEGAL_TYPE) is sent.
 * RESULT_OK after the report went out, so the type screen closes too.
 */
public class IllegalReportDetailActivity extends BaseActivity {
    private static final String TAG = IllegalReportDetailActivity.class.getSimpleName();

    private Contact contact;
    /**
     * -1 means no group id was passed. It is read only when contact is null, so a report with
     * neither extra goes out as type 1 with roomId -1.
     */
    private long groupId = -1L;
    /**
     * Stays 0 when the extra is missing, and is sent as is.
     */
    private int illegalType = 0;
    private final CompositeDisposable disposables = new CompositeDisposable();

    Toolbar toolbar;
    EditText editDescription;
    Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_report_detail);

        // With no extras at all, every field keeps its default: contact null, groupId -1 and
        // illegalType 0.
        if (getIntent().getExtras() != null) {
            contact = getIntent().getExtras().getParcelable(IllegalReportActivity.PARAM_CONTACT);
            groupId = getIntent().getExtras().getLong(IllegalReportActivity.PARAM_GROUP_ID, -1L);
            illegalType = getIntent().getExtras().getInt(IllegalReportActivity.PARAM_ILLEGAL_TYPE, 0);
        }

        toolbar = findViewById(R.id.toolbar);
        editDescription = findViewById(R.id.editDescription);
        btnSend = findViewById(R.id.btnSend);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSend.setOnClickListener(v -> sendReport());
    }

    private void sendReport() {
        // 0: one-to-one contact, 1: group.
        int type;
        long roomId;
        // The contact is checked first, so when both extras are present the report is about the
        // contact and groupId is ignored.
        if (contact != null) {
            type = 0;
            roomId = contact.getUserId();
        } else {
            type = 1;
            roomId = groupId;
        }
        // Both subscribe callbacks hide this dialog, so it closes on success, on a non-1 status
        // and on an error.
        showProgressDialog();
        // The account id and token are read when Send is tapped. The description is not checked,
        // so an empty field is sent as an empty string.
        disposables.add(AccountManager.getInstance().sendIllegalReport(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account), type, roomId, illegalType,
                        editDescription.getText().toString(), "")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    hideProgressDialog();
                    // Only status 1 counts as success. Any other value is passed to
                    // showErrorToast(int).
                    if (object.getInt("status") == 1) {
                        showReportDoneDialog();
                    } else {
                        showErrorToast(object.getInt("status"));
                    }
                }, e -> {
                    hideProgressDialog();
                    showErrorToast();
                    // The user first gets the generic error toast, and then the exception is
                    // recorded in Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }));
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops a request that is still running from calling back
        // into a destroyed activity.
        disposables.dispose();
        super.onDestroy();
    }

    private void showReportDoneDialog() {
        // Because the dialog cannot be cancelled, OK is the only way out, so the result is always
        // set before the screen closes.
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.illegal_report_send_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                    // The result is set before finishWithAnimate, so the caller receives it when
                    // this screen finishes.
                    setResult(Activity.RESULT_OK);
                    finishWithAnimate();
                })
                .show();
    }
}
