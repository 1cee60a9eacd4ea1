/*
 * Shows the app's version and download link and handles four tappable rows: a server version
 * check, the privacy screen, opening the download page, and resetting all accounts. The version
 * check passes this activity as the AccountManager listener, so the result arrives in
 * onRequestSuccess or onRequestFail. Those callbacks hide the progress dialog that the click
 * handler showed.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.VersionData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements AccountManager.OnResponseListener{
    TextView textVersion;
    Toolbar toolbar;
    TextView textDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        changeFontSize = false;
        initView();
    }

    private void initView(){
        textVersion = findViewById(R.id.textVersion);
        toolbar = findViewById(R.id.toolbar);
        textDownload = findViewById(R.id.textDownload);
        findViewById(R.id.versionFrame).setOnClickListener(onClickListener);
        findViewById(R.id.privacyFrame).setOnClickListener(onClickListener);
        findViewById(R.id.downloadFrame).setOnClickListener(onClickListener);
        findViewById(R.id.frameRestToDefault).setOnClickListener(onClickListener);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The version name is read from this app's own package info; if the package lookup fails,
        // the text ends in " NA".
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textVersion.setText(getText(R.string.item_version) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            textVersion.setText(getText(R.string.item_version).toString() + " NA");
        }
        textDownload.setText(ServerConstant.getOfficialWebDomain(getString(R.string.download_link)));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.versionFrame:
                    showProgressDialog();
                    // The progress dialog shown here stays up until one of the listener callbacks
                    // below hides it.
                    AccountManager.getInstance().checkVersion(AboutActivity.this);
                    break;
                case R.id.privacyFrame:
                    Intent intent = new Intent(AboutActivity.this,PrivacyActivity.class);
                    goActivity(intent);
                    break;
                case R.id.downloadFrame:
                    String link = ServerConstant.getOfficialWebDomain(getString(R.string.download_link));
                    // The URL is the official domain link plus update_path, wrapped in a chooser.
                    // It is started only when resolveActivity finds a handler, so with no browser
                    // the tap does nothing.
                    Intent downLoadIntent= Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(link+getString(R.string.update_path))), "Download APK");
                    if(downLoadIntent.resolveActivity(getPackageManager()) != null){
                        startActivity(downLoadIntent);
                    }
                    break;
                case R.id.frameRestToDefault:
                    showRemoteAccountDialog();
                    break;
            }
        }
    };

    private void showRemoteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.btn_reset_device))
                .setMessage(getString(R.string.text_reset_desc))
                .setPositiveButton(getString(R.string.btn_yes), (dialog, which) -> {
                    // Both account lists are copied into new ArrayLists before any reset runs, so
                    // the loops walk fixed snapshots.
                    final ArrayList<String> allAccounts = new ArrayList<>(PreferenceUtil.getInstance().getAccountList());
                    final ArrayList<String> nonLoginAccounts = new ArrayList<>(PreferenceUtil.getInstance().getNonLoginAccountList());
                    // Non-login accounts are reset first, then every listed account, then global
                    // data, and only then does the app switch to the next account.
                    for (String account : nonLoginAccounts) {
                        Tools.resetAllData(account);
                    }
                    for (String account : allAccounts) {
                        Tools.resetAllData(account);
                    }
                    Tools.resetGlobalData();
                    SwitchAccountManager.switchToNextAccount();

                }).setNegativeButton(getString(R.string.btn_no), null).show();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public void onRequestSuccess(Object object) {
        hideProgressDialog();
        // Assumes the reply is VersionData; any other type throws ClassCastException after the
        // progress dialog is hidden.
        VersionData versionData = (VersionData) object;
        // Only statuses 500 to 504 open a dialog; any other status just leaves the dialog hidden
        // with no message.
        switch (versionData.getStatus()) {
            case 503:
                //force to update
                DialogUtil.getInstance().showForceUpdateDialog(this, versionData.getClientVer());
                break;
            case 504:
                //optional update
                DialogUtil.getInstance().showUpdateDialog(this, versionData.getClientVer());
                break;
            case 502:
                DialogUtil.getInstance().showUpdateOsDialog(this);
                break;
            case 501:
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.text_latest_version))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
                break;
            case 500:
                //unknown error
                DialogUtil.getInstance().showUnKnownErrorDialog(this);
                break;
        }
    }

    @Override
    public void onRequestFail(Exception e) {
        // Failures remove the progress dialog and show the unknown error dialog.
        hideProgressDialog();
        DialogUtil.getInstance().showUnKnownErrorDialog(this);
    }
}
