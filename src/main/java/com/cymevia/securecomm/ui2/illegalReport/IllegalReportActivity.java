/*
 * Lets the user pick one of five report types and then opens IllegalReportDetailActivity with the
 * contact, group id and chosen type index. The selected index lives in illegalType, written by the
 * shared frame click listener and read by the send button. This screen closes once the detail
 * screen returns RESULT_OK or 800, passing 800 on to its own caller.
 */
package com.cymevia.securecomm.ui2.illegalReport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.BaseActivity;

public class IllegalReportActivity extends BaseActivity {
    private static String TAG = IllegalReportActivity.class.getSimpleName();
    public final static String PARAM_CONTACT = "PARAM_CONTACT";
    public final static String PARAM_GROUP_ID = "PARAM_GROUP_ID";
    public final static String PARAM_ILLEGAL_TYPE = "PARAM_ILLEGAL_TYPE";

    Toolbar toolbar;
    private Contact contact;
    private long groupId;

    /**
     * Parallel arrays: frame i pairs with check icon i, and i is the value stored in illegalType.
     */
    private LinearLayout frameIllegalType[] = new LinearLayout [5];
    private ImageView imageCheckArray[] = new ImageView[5];
    /**
     * Starts at 0, so sending without tapping any frame reports the first type.
     */
    private int illegalType = 0;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.activity_illegal_report);

        if(getIntent().getExtras()!=null) {
            contact = getIntent().getExtras().getParcelable(PARAM_CONTACT);
            // If the extra is missing, groupId becomes -1; with no extras at all, contact stays
            // null and groupId stays 0.
            groupId = getIntent().getExtras().getLong(PARAM_GROUP_ID, -1);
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

        btnSend = findViewById(R.id.btnSend);


        for(int i=0; i<frameIllegalType.length; i++) {
            frameIllegalType[i].setOnClickListener(onClickListener);
        }

        btnSend.setOnClickListener(v -> {
            Intent intent = new Intent(this, IllegalReportDetailActivity.class);
            intent.putExtra(PARAM_CONTACT, contact);
            intent.putExtra(PARAM_GROUP_ID, groupId);
            intent.putExtra(PARAM_ILLEGAL_TYPE, illegalType);
            // onActivityResult below branches only on resultCode, so this request code is not
            // checked there.
            goActivityForResult(intent, 87);
        });

        // Installs the toolbar as the action bar so the up arrow can be shown on it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The selected type is the index of the clicked frame
            switch (view.getId()) {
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
            // Redraws all five icons so exactly one shows as on; tapping frameIllegalType3 sets 2,
            // turning icon 2 on and icons 0, 1, 3 and 4 off.
            for(int i=0; i<imageCheckArray.length; i++) {
                if(i == illegalType) {
                    imageCheckArray[i].setImageResource(R.drawable.ic_button_control_radio_on);
                } else {
                    imageCheckArray[i].setImageResource(R.drawable.ic_button_control_radio_off);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel from the detail screen, leaves this screen open
        // so the user can choose again.
        if (resultCode == Activity.RESULT_OK) {
            finishWithAnimate();
        } else if (resultCode == 800) {
            // Forwards 800 to whoever started this activity before closing.
            setResult(800);
            finishWithAnimate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with the animated finish and does not call super.
        finishWithAnimate();
    }
}
