/*
 * Shows the current account's desktop devices in a list backed by DeviceManageAdapter. loadData
 * sends three separate AccountManager requests, each using the account and its stored token:
 * desktop permissions, current desktop login, and new desktop entries. Each successful reply is
 * passed to its own adapter setter. Failures are ignored, so the adapter keeps whatever it had
 * before. The adapter's data-changed callback calls loadData again, so a change made from a list
 * row re-issues all three requests.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DesktopPermissionData;
import com.cymevia.securecomm.api.account.data.LoginDesktopData;
import com.cymevia.securecomm.api.account.data.NewDesktopDatas;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.DeviceManageAdapter;

public class DeviceManagementActivity extends BaseActivity {
    private static final String TAG = "DeviceManagementActivity";
    private Toolbar toolbar;

    private DeviceManageAdapter deviceManageAdapter;
    private ListView listDevice;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_management2);
        changeFontSize = false;
        // initView must run before loadData, because the response callbacks write into
        // deviceManageAdapter, which initView creates.
        initView();
        setEvent();
        loadData();
    }

    private void loadData() {
        // The three requests are independent and may complete in any order; each updates only its
        // own part of the adapter.
        AccountManager.getInstance().getDesktopPermission(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                DesktopPermissionData desktopPermissionData = (DesktopPermissionData)data;
                deviceManageAdapter.setDesktopPermissionData(desktopPermissionData);
            }
            @Override
            public void onRequestFail(Exception e) {
            }
        },account, PreferenceUtil.getInstance().getToken(account));

        AccountManager.getInstance().getLoginDesktop(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                LoginDesktopData loginDesktopData = (LoginDesktopData)data;
                // The login entry is cleared unless both getStatus() and getLoginStatus() equal 1;
                // for example, a reply with status 1 but login status 0 clears it.
                if(loginDesktopData.getStatus() != 1 || loginDesktopData.getLoginStatus() != 1)
                    deviceManageAdapter.setLoginDesktopData(null);
                else
                    deviceManageAdapter.setLoginDesktopData(loginDesktopData);

            }
            @Override
            public void onRequestFail(Exception e) {
            }
        },account, PreferenceUtil.getInstance().getToken(account));
        AccountManager.getInstance().getNewDesktopDatas(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                NewDesktopDatas newDesktopDatas = (NewDesktopDatas) data;
                deviceManageAdapter.setNewDesktopDatas(newDesktopDatas);
            }
            @Override
            public void onRequestFail(Exception e) {
            }
        }, account, PreferenceUtil.getInstance().getToken(account));

    }

    private void setEvent() {

    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceManageAdapter = new DeviceManageAdapter(this, account);
        // Each reload replaces all three data sets, so the list reflects server state after any
        // change reported by the adapter.
        deviceManageAdapter.setOnDataChangedListener(() -> loadData());

        listDevice = findViewById(R.id.listDevice);
        listDevice.setAdapter(deviceManageAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithAnimate();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back uses the same animated finish as the toolbar up button, without calling the
        // superclass handler.
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first showing, so the notification is hidden
        // whenever this screen becomes visible.
        NotifyUtil.hideVerifyNotify(this);
    }
}
