/*
 * Shows a help screen with three tappable rows and sends each tap to another screen. The FAQ and
 * feedback rows open their activities directly. The report row first opens PickContactActivity in
 * IllegalReport picker mode under request code 14. When that picker returns RESULT_OK with data,
 * the parcelable under "PARAM_CONTACT" is passed to IllegalReportActivity as its PARAM_ROOM_DATA
 * extra. Back press closes the screen through finishWithAnimate instead of the default back
 * handling.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;

public class HelpAndFeedbackActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout frameFaq;
    RelativeLayout frameSendFeedback;
    RelativeLayout frameIllegalReport;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        changeFontSize = false;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout; a
     * missing row id would give null and the setOnClickListener call below would throw.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow without the app icon.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        frameFaq = findViewById(R.id.frameFaq);
        frameSendFeedback = findViewById(R.id.frameSendFeedback);
        frameIllegalReport = findViewById(R.id.frameIllegalReport);

        frameFaq.setOnClickListener(this);
        frameSendFeedback.setOnClickListener(this);
        frameIllegalReport.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Each row id maps to one destination; an id not listed here falls through with no action.
        switch (v.getId()) {
            case R.id.frameFaq:
                goActivity(FaqActivity.class, null);
                break;
            case R.id.frameSendFeedback:
                goActivity(FeedbackActivity.class, null);
                break;
            case R.id.frameIllegalReport:
                goPickerContactActivity();
                break;
        }
    }

    private void goPickerContactActivity() {
        Intent _intent = new Intent(this, PickContactActivity.class);
        Bundle _b = new Bundle();
        // The picker type is stored as a Serializable enum under the "PARAM_PICKER_TYPE" key.
        _b.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.IllegalReport);
        _intent.putExtras(_b);
        // Request code 14 must match the check in onActivityResult; if one changes without the
        // other, the picked contact is dropped.
        goActivityForResult(_intent, 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request 14 that carry an Intent go on, so a cancelled pick
        // or null data leaves the user on this screen. getParcelableExtra can still return null
        // when the key is absent, and that null is forwarded unchanged.
        if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    gotoReportActivity(data.getParcelableExtra("PARAM_CONTACT"));
                }
            }
        }
    }

    /**
     * The picked item is forwarded without inspection; IllegalReportActivity sorts it by runtime
     * type into a contact or a group report.
     */
    private void gotoReportActivity(Parcelable room_data) {
        Intent _intent = new Intent(this, IllegalReportActivity.class);
        _intent.putExtra(IllegalReportActivity.PARAM_ROOM_DATA, room_data);
        goActivity(_intent);
    }
}
