/*
 * Lets the user pick one of five report categories for a contact or group and submit it. The
 * target arrives as a Parcelable under PARAM_ROOM_DATA. The click listener stores the chosen index
 * 0–4 in illegalType and shows only that row's check image. The toolbar send action posts the
 * report on an io thread through AccountManager, with a progress dialog shown meanwhile. Status 1
 * brings up a non-cancelable dialog whose OK closes the screen; other statuses and errors show a
 * toast.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class IllegalReportActivity extends BaseActivity {
    /**
     * Extra key under which callers pass the report target; onCreate reads it as a Parcelable.
     */
    public final static String PARAM_ROOM_DATA = "paramRoomData";
    Toolbar toolbar;
    /**
     * Report target taken from the PARAM_ROOM_DATA extra; stays null when the Intent has no
     * extras.
     */
    private Object room_data;
    /**
     * Index i in these two arrays belongs to the same category row. The click listener relies on
     * that pairing to toggle check marks, so both must stay length 5 and in matching order.
     */
    private LinearLayout[] frameIllegalType = new LinearLayout[5];
    private ImageView[] imageCheckArray = new ImageView[5];
    /**
     * Chosen category index, 0 to 4; it starts at 0, so sending without tapping a row reports the
     * first category.
     */
    private int illegalType = 0;
    private MenuItem menuSendItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_report);
        changeFontSize = false;

        if (getIntent().getExtras() != null) {
            room_data = getIntent().getExtras().getParcelable(PARAM_ROOM_DATA);
        }
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        frameIllegalType[0] = findViewById(R.id.frameIllegalType1);
        frameIllegalType[1] = findViewById(R.id.frameIllegalType2);
        frameIllegalType[2] = findViewById(R.id.frameIllegalType3);
        frameIllegalType[3] = findViewById(R.id.frameIllegalType4);
        frameIllegalType[4] = findViewById(R.id.frameIllegalType5);

        imageCheckArray[0] = findViewById(R.id.selectType1);
        imageCheckArray[1] = findViewById(R.id.selectType2);
        imageCheckArray[2] = findViewById(R.id.selectType3);
        imageCheckArray[3] = findViewById(R.id.selectType4);
        imageCheckArray[4] = findViewById(R.id.selectType5);


        // All five rows share one listener that switches on the view id.
        for (int i = 0; i < frameIllegalType.length; i++) {
            frameIllegalType[i].setOnClickListener(onClickListener);
        }


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_action, menu);
        menuSendItem = menu.findItem(R.id.send_action);
        SpannableString title = new SpannableString(getString(R.string.btn_send));
        // The span runs from 0 to the title length, so the whole send label takes the theme's
        // color_text_highlight value.
        title.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, title
                .length(), 0);
        menuSendItem.setTitle(title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Only the send action is handled here; every item, including home/up, still goes to the
        // superclass, whose result is returned.
        switch (id) {
            case R.id.send_action:
                sendIllegalReport();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendIllegalReport() {

        // 0: one-to-one contact, 1: group
        int type = 0;
        long room_id = 0;
        // A Contact gives type 0 with its user id, and a GroupInfo gives type 1 with its group id.
        // Any other value, including null, keeps type 0 and room id 0, so a request is still sent.
        if (room_data instanceof Contact) {
            type = 0;
            room_id = ((Contact) room_data).getUserId();
        } else if (room_data instanceof GroupInfo) {
            type = 1;
            room_id = ((GroupInfo) room_data).getId();
        }
        // Both the success and error callbacks hide this dialog, so every finished request clears
        // it.
        showProgressDialog();
        // Account id and token come from PreferenceUtil for the inherited account key, and the
        // last two arguments go as empty strings. The call runs on the io scheduler and results
        // come back on the main thread, which the dialog and toast calls need.
        AccountManager.getInstance().sendIllegalReport(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), type, room_id, illegalType, "", "")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {
            hideProgressDialog();

            // A status of 1 counts as success; any other status value is handed to showErrorToast
            // as its int argument.
            if(object.getInt("status") == 1){
                showReportDoneDialog();
            }else{
                showErrorToast(object.getInt("status"));
            }
        }, e -> {
            // Failure path: a generic error toast, the printed stack trace and a Crashlytics
            // record of the exception.
            hideProgressDialog();
            showErrorToast();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        });
    }

    private void showReportDoneDialog() {
        // Uses a wider dialog style resolved from a theme attribute. It is not cancelable, so back
        // presses and outside taps cannot dismiss it and the user must press OK, which closes the
        // activity.
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.illegal_report_send_message))
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithAnimate();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onBackPressed() {
        // Closes through finishWithAnimate rather than the default back handling.
        finishWithAnimate();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps each row id to its index; an unknown id resets the index to 0.
            switch (v.getId()) {
                case R.id.frameIllegalType1:
                    illegalType = 0;
                    break;
                case R.id.frameIllegalType2:
                    illegalType = 1;
                    break;
                case R.id.frameIllegalType3:
                    illegalType = 2;
                    break;
                case R.id.frameIllegalType4:
                    illegalType = 3;
                    break;
                case R.id.frameIllegalType5:
                    illegalType = 4;
                    break;
                default:
                    illegalType = 0;
                    break;
            }

            // Shows the check for the chosen index and hides the rest. For example, tapping
            // frameIllegalType3 sets 2, so selectType3 becomes visible and the other four are
            // hidden. INVISIBLE keeps the hidden images' space, so the rows do not shift.
            for (int i = 0; i < imageCheckArray.length; i++) {
                if (i == illegalType) {
                    imageCheckArray[i].setVisibility(View.VISIBLE);
                } else {
                    imageCheckArray[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    };
}
