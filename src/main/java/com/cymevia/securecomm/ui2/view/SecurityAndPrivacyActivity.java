/*
 * A privacy settings screen whose switches are read and saved by SecurityAndPrivacyPresenter. The
 * presenter reports stored values back through the ISecurityAndPrivacyView setters and drives the
 * progress dialog through the show and hide methods. onCreate builds the presenter and binds the
 * views, and onResume calls load each time the screen becomes visible, so the switches follow the
 * stored state. Every switch click forwards the switch's new checked state to the matching
 * presenter call.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.ISecurityAndPrivacyPresenter;
import com.cymevia.securecomm.ui2.presenter.SecurityAndPrivacyPresenter;

public class SecurityAndPrivacyActivity extends BaseActivity implements View.OnClickListener, ISecurityAndPrivacyView {

    private static final String TAG = "SecurityAndPrivacyActivity";

    private Switch switchKeepPrivate;
    private Switch switchSendReadReceipts;
    private Switch switchFilterMessages;
    private Switch switchPreventSearch;
    private ViewGroup framePreventSearch;
    private ViewGroup frameFilterMessages;
    /**
     * Counts outstanding progress requests; the dialog closes only when it drops back to zero.
     */
    private int count;

    private ISecurityAndPrivacyPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security_and_privacy);
        // Close font size change listening.
        changeFontSize = false;

        presenter = new SecurityAndPrivacyPresenter(this, this, account);
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.item_security_privacy);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        findViewById(R.id.frameAppLock).setOnClickListener(this);
        switchKeepPrivate = findViewById(R.id.switchKeepPrivate);
        switchSendReadReceipts = findViewById(R.id.switchSendReadReceipts);
        switchFilterMessages = findViewById(R.id.switchFilterMessages);
        switchPreventSearch = findViewById(R.id.switchPreventSearch);
        framePreventSearch = findViewById(R.id.framePreventSearch);
        frameFilterMessages = findViewById(R.id.frameFilterMessages);
        switchFilterMessages.setOnClickListener(this);
        switchPreventSearch.setOnClickListener(this);
        switchKeepPrivate.setOnClickListener(this);
        // The switch starts as the inverse of the "can recommend contact" preference, before the
        // presenter's load in onResume may set it again through setPrivateChecked.
        switchKeepPrivate.setChecked(!PreferenceUtil.getInstance().getCanRecommendContact(account));
        switchSendReadReceipts.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves through finishWithAnimate rather than the default back behaviour.
        finishWithAnimate();
    }


    @Override
    protected void onResume() {
        super.onResume();
        presenter.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A Switch has already toggled when its click arrives, so isChecked gives the new value that
     * is sent to the presenter.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frameAppLock:
                goActivity(SetAppLockActivity.class, null);
                break;
            case R.id.switchFilterMessages:
                boolean isFilterMessageOn = switchFilterMessages.isChecked();
                presenter.doUpdateFilterMessage(isFilterMessageOn);
                break;
            case R.id.switchKeepPrivate:
                boolean isOn = switchKeepPrivate.isChecked();
                presenter.doSetPrivate(isOn);
                break;
            case R.id.switchPreventSearch:
                boolean isPreventSearchOn = switchPreventSearch.isChecked();
                presenter.doUpdatePreventSearch(isPreventSearchOn);
                break;
            case R.id.switchSendReadReceipts:
                boolean isOverRead = switchSendReadReceipts.isChecked();
                presenter.doUpdateReadReceipts(isOverRead);
                break;
        }
    }

    @Override
    public void setPrivateChecked(boolean isOn) {
        switchKeepPrivate.setChecked(isOn);
    }

    @Override
    public void setReadSwitchOn(boolean isOn) {
        switchSendReadReceipts.setChecked(isOn);
    }

    /**
     * The filter row is made visible here only once the presenter reports a value for it; the
     * prevent-search row below works the same way.
     */
    @Override
    public void setFilterMessage(boolean onOff) {
        frameFilterMessages.setVisibility(View.VISIBLE);
        switchFilterMessages.setChecked(onOff);
    }

    @Override
    public void setPreventSearch(boolean onOff) {
        framePreventSearch.setVisibility(View.VISIBLE);
        switchPreventSearch.setChecked(onOff);
    }

    @Override
    public void showMyProgressDialog() {
        // The count is reset to 1, not incremented, so repeated shows do not stack: one hide
        // afterwards brings it to zero and closes the dialog.
        count = 1;
        showProgressDialog();
    }

    @Override
    public void hideMyProgressDialog() {
        count--;
        if (count == 0) {
            hideProgressDialog();
        }
    }
}
