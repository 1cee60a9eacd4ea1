/*
 * Decides which screen the app opens after launch. doInit records whether a configured app lock
 * may be skipped, reads the RTC call preference for the account, runs the over-time check of
 * DataOverTimeChecker, and then calls goNextPage. goNextPage inspects stored preferences and tells
 * the view to show Login, AppLock, SetNickName or Main, passing the installed version name along.
 * If the account's token is empty, it logs the account out instead.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.DataOverTimeChecker;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.IInitialView;
import com.cymevia.securecomm.ui2.view.InitialActivity;

public class InitialPresenter implements IInitialPresenter {

    private static final String TAG = "InitialPresenter";
    /**
     * Set by doInit; when true, a configured app lock is bypassed and the flow goes straight to
     * Main.
     */
    private boolean ignoreAppLock = false;
    private int tryCount = 0;
    private IInitialView initialView;
    private SecureCommApplication secureCommApplication;
    private AccountManager accountManager;
    private String regId;
    private String account;

    public InitialPresenter(SecureCommApplication secureCommApplication, IInitialView initialView, String account) {
        this.secureCommApplication = secureCommApplication;
        this.initialView = initialView;
        this.accountManager = AccountManager.getInstance();
        this.account = account;
    }

    @Override
    public void doInit(boolean ignoreAppLock) {
        this.ignoreAppLock = ignoreAppLock;
        PreferenceUtil.getInstance().getRtcCallEnable(account);

        deleteOverTimeMessage();

        goNextPage();
    }

    /**
     * Builds a checker bound to this presenter's account and runs its over-time check.
     */
    private void deleteOverTimeMessage() {
        DataOverTimeChecker overTimeChecker = new DataOverTimeChecker(secureCommApplication, account);
        overTimeChecker.CheckOvertTime();
    }

    @Override
    public void goNextPage() {
        // Read once up front because every navigation branch hands the version name to the view.
        String appVersionName = getAppVersionName(secureCommApplication);
        // An empty main account means nobody is signed in, so the lock type, anti-stress flag and
        // both passwords are reset before Login is shown.
        if (PreferenceUtil.getInstance().getMainAccount().isEmpty()) {
            PreferenceUtil.getInstance().setAppLockType(0);
            PreferenceUtil.getInstance().setEnableAntiStress(false);
            PreferenceUtil.getInstance().setAntiStressPassword("");
            PreferenceUtil.getInstance().setAppLockPassword("");
            initialView.goNextPage(InitialActivity.NextPage.Login, appVersionName);
        }
        else {
            // In anti-stress mode the token and nickname checks are skipped; only the lock type
            // and ignoreAppLock choose between AppLock and Main.
            if (PreferenceUtil.getInstance().getInAntiStressMode()) {
                if (PreferenceUtil.getInstance().getAppLockType() != 0 && !ignoreAppLock) {
                    initialView.goNextPage(InitialActivity.NextPage.AppLock, appVersionName);
                    return;
                } else {
                    initialView.goNextPage(InitialActivity.NextPage.Main, appVersionName);
                    return;
                }
            }

            // With a main account stored, the per-account token decides: a non-empty token leads
            // to a page, and an empty one leads to logout.
            String token = PreferenceUtil.getInstance().getToken(account);
            if(!token.isEmpty()) {
                // SetNickName takes priority over the lock when the stored nickname equals the
                // default string and the has-nickname flag is false. For example, an account with
                // the default name and lock type 1 goes to SetNickName first.
                if(PreferenceUtil.getInstance().getNickName(account).equals(secureCommApplication.getString(R.string.default_nick_name)) && !PreferenceUtil.getInstance().getHasNickName()) {
                    initialView.goNextPage(InitialActivity.NextPage.SetNickName, appVersionName);
                    return;
                } else if (PreferenceUtil.getInstance().getAppLockType() != 0 && !ignoreAppLock) {
                    initialView.goNextPage(InitialActivity.NextPage.AppLock, appVersionName);
                    return;
                } else {
                    initialView.goNextPage(InitialActivity.NextPage.Main, appVersionName);
                    return;
                }
            }
            else {
                // This branch asks the view for no page; only the logout call runs.
                SwitchAccountManager.doLogout(account);
            }
        }
    }

    /**
     * Reads the versionCode of this app's own package, rethrowing a missing package as an
     * unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Same lookup as getAppVersion, but returns the user-visible versionName.
     */
    private static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void syncTime() {

    }
}
