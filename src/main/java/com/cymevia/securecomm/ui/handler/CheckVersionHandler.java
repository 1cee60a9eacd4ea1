/*
 * Checks the app version with the server and, on a separate thread, asks the server whether each
 * stored account should be wiped from this device. startCheckVersion sends the version request
 * with this object as the listener, so the reply reaches onRequestSuccess, which picks a dialog by
 * status code. Meanwhile every account in the logged-in and non-logged-in lists is checked, and
 * any flagged account is logged out and its local data reset. The static needCheckVersion throttle
 * is separate: startCheckVersion does not consult it itself.
 */
package com.cymevia.securecomm.ui.handler;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.VersionData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class CheckVersionHandler implements AccountManager.OnResponseListener {

    private static final String TAG = "CheckVersionHandler";

    private AccountManager accountManager;
    private AppCompatActivity activity;

    // 版本檢查相關
    private static long lastCheckTime = 0; // 上次檢查更新檢查的時間點

    /**
     * Returns true at most once per 60-second window across all instances and threads, because
     * lastCheckTime is static and the method is synchronized; the timestamp only moves on a true
     * result. Example: the first call at t gives true (lastCheckTime is 0), a call at t+30s gives
     * false, and one at t+60.001s gives true, since the test is strictly greater than 60,000 ms.
     */
    public static synchronized boolean needCheckVersion() {
        long curTime = System.currentTimeMillis();
        if (curTime > lastCheckTime + 60 * 1000) { // 每60秒檢查版本更新一次
            lastCheckTime = curTime;
            return true;
        }
        return false;
    }

    /**
     * The activity is used only to show dialogs; each status case skips its dialog when it is
     * null.
     */
    public CheckVersionHandler(AppCompatActivity activity) {
        this.activity = activity;
        accountManager = AccountManager.getInstance();
    }

    // 進行版本檢查
    public void startCheckVersion() {
        accountManager.checkVersion(this);

        // 開啟檢查遠端刪除資料的執行緒
        new Thread(() -> {
            // 對所有帳號做遠端刪除資料的檢查
            checkAllAccountsRemoteDelete();
        }).start();
    }

    /**
     * Sub-accounts are checked through the isClear request with the shared device UUID and the
     * stored account id. Other accounts use the remote-delete request with their own stored UUID.
     * Logged-in accounts are walked before non-logged-in ones.
     */
    private void checkAllAccountsRemoteDelete() {
        // 對所有已登入帳號做遠端刪除資料的檢查
        for (String acccountName : PreferenceUtil.getInstance().getAccountList()) {
            if (Tools.isSubAccount(acccountName)) {
                checkIsClear(acccountName, PreferenceUtil.getInstance().getDeviceUuid());
            } else {
                getRemoteDelete(acccountName, PreferenceUtil.getInstance().getUUID(acccountName));
            }
        }

        // 對所有未登入帳號做遠端刪除資料的檢查
        for (String acccountName : PreferenceUtil.getInstance().getNonLoginAccountList()) {
            if (Tools.isSubAccount(acccountName)) {
                checkIsClear(acccountName, PreferenceUtil.getInstance().getDeviceUuid());
            } else {
                getRemoteDelete(acccountName, PreferenceUtil.getInstance().getUUID(acccountName));
            }
        }
    }

    private void checkIsClear(String accountName, String uuid) {
        AccountManager.getInstance().getIsClear(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jObj = (JSONObject) object;
                    // Wipes only when status is exactly 1 and isClear is true. A reply lacking
                    // isClear makes getBoolean throw, which the catch below turns into a printed
                    // stack trace, so the account is kept.
                    if (jObj.has("status") && jObj.getInt("status") == 1 && jObj.getBoolean("isClear")) {
                        // 進行登出處理
                        SwitchAccountManager.doLogout(accountName);

                        // 進行刪除帳號本機資料的處理
                        Tools.resetAllData(accountName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.i(TAG, "resetAll, onRequestFail: " + e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(accountName), uuid);
    }

    private void getRemoteDelete(String accountName, String uuid) {
        accountManager.getRemoteDelete(new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object object) {
                DefaultData data = (DefaultData) object;
                // Status 601 is the only value that triggers logout and local reset; any other
                // status, and any failed request, leaves the account untouched.
                if (data.getStatus() == 601) {
                    // 進行登出處理
                    SwitchAccountManager.doLogout(accountName);

                    // 進行刪除帳號本機資料的處理
                    Tools.resetAllData(accountName);
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, accountName, uuid);
    }

    @Override
    public void onRequestSuccess(Object object) {
        VersionData data = (VersionData) object;
        // Statuses 500, 502, 503 and 504 each open their own dialog, passing the server's client
        // version for the two update cases. A status of 200, any other code, or a failed request
        // does nothing.
        switch (data.getStatus()) {
            case 500: // 未知錯誤
                if (activity != null) {
                    DialogUtil.getInstance().showUnKnownErrorDialog(activity);
                }
                break;
            case 503: // 強制更新
                if (activity != null) {
                    DialogUtil.getInstance().showForceUpdateDialog(activity, data.getClientVer());
                }
                break;
            case 504: // 提示更新
                if (activity != null) {
                    DialogUtil.getInstance().showUpdateDialog(activity, data.getClientVer());
                }
                break;
            case 502: // 作業系統版本太舊
                if (activity != null) {
                    DialogUtil.getInstance().showUpdateOsDialog(activity);
                }
                break;
            case 200: // 不處理
            default:
                break;
        }
    }

    @Override
    public void onRequestFail(Exception ex) {

    }

}
