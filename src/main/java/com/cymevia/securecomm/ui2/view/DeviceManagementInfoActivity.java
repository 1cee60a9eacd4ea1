/*
 * Shows one linked device passed in the intent: its name, an icon for whether it is logged in, and
 * its last login time formatted by MessageDateTimeConverter.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui2.model.DeviceManagementDataModel;

/**
 * Details of one linked device, passed as the parcelable "deviceManagementDataModel": its name,
 * whether it is logged in, and when it last logged in.
 */
public class DeviceManagementInfoActivity extends BaseActivity {
    private static final String TAG = DeviceManagementInfoActivity.class.getSimpleName();

    private DeviceManagementDataModel dataModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_management_info);

        dataModel = getIntent().getParcelableExtra("deviceManagementDataModel");
        // Without the parcelable the screen closes before any view is bound.
        if (dataModel == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.info_device);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imgDeviceIcon = findViewById(R.id.imgDeviceIcon);
        TextView deviceNameTxt = findViewById(R.id.deviceNameTxt);
        TextView deviceDescriptionTxt = findViewById(R.id.deviceDescriptionTxt);

        deviceNameTxt.setText(dataModel.getDeviceName());
        imgDeviceIcon.setImageResource(dataModel.isDeviceIsLogin() ? R.drawable.ic_desktop : R.drawable.ic_desktop_off);
        long lastLoginTime = dataModel.getDeviceLastLoginTime();
        // A time of 0 or less shows an empty line rather than a formatted date.
        deviceDescriptionTxt.setText(lastLoginTime > 0 ? MessageDateTimeConverter.getDetailDateTimeString(lastLoginTime) : "");
    }
}
