/*
 * Shows two switches that turn sound and vibration on or off for in-app notifications. initView
 * reads both settings from PreferenceUtil into the switches. Each tap writes the switch's new
 * state back and has the application rebuild its notification channel. Back press closes the
 * screen through finishWithAnimate.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class InAppNotificationActivity extends BaseActivity {

    Toolbar toolbar;
    Switch switchSound, switchVib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_notification);
        changeFontSize = false;
        initView();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        switchSound = findViewById(R.id.switchSound);
        switchVib = findViewById(R.id.switchVib);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The listeners are attached before the switches are preloaded, but setChecked does not
        // fire an OnClickListener, so loading the saved values writes nothing back.
        switchSound.setOnClickListener(onClickListener);
        switchVib.setOnClickListener(onClickListener);

        switchSound.setChecked(PreferenceUtil.getInstance().getEnablePushSound());
        switchVib.setChecked(PreferenceUtil.getInstance().getEnablePushVib());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switchSound:
                    // By the time onClick runs, the switch has already toggled, so isChecked is
                    // the new state. The channel is refreshed after the preference is saved so
                    // that the channel picks up the new value.
                    PreferenceUtil.getInstance().setEnablePushSound(switchSound.isChecked());
                    ((SecureCommApplication)getApplication()).refreshChannel(false);
                    break;
                case R.id.switchVib:
                    PreferenceUtil.getInstance().setEnablePushVib(switchVib.isChecked());
                    ((SecureCommApplication)getApplication()).refreshChannel(false);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }
}
