/*
 * Lets the user edit one website text for the account, capped at 60 characters, preview it, and
 * save it to the server. initComponent loads the stored value into the field and seeds
 * lastWebsite. The text watcher then keeps lastWebsite in step with the field, rolls back any edit
 * past the cap, and toggles the save menu item. onCreateOptionsMenu builds that item and applies
 * the same empty/non-empty rule, because the menu can appear after the text is set. Saving sends
 * the text through AccountManager.changeWebsite. On status 1 it stores the text locally, returns
 * RESULT_OK and closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class MyPageActivity extends BaseActivity {

    private static final String TAG = MyPageActivity.class.getSimpleName();

    public static final String PARAM_CONTACT = "PARAM_CONTACT";
    public static final String PARAM_PRE_WEBURL = "PARAM_PRE_WEBURL";
    public static final String PARAM_IS_ENABLE = "PARAM_IS_ENABLE";
    public static final String PARAM_EDIT_POSITION = "PARAM_EDIT_POSITION";

    private static final int AUTO_REPLY_MESSAGE_MAX_LENGTH = 60;
    /**
     * The length cap applied in afterTextChanged. Any edit that makes the text 61 characters or
     * longer is undone.
     */
    private static final int WEBSITE_TITLE_MAX_LENGTH = 60;

    /**
     * The last accepted field text, at most 60 characters. Empty disables the save item. It starts
     * as the stored value, copied when initComponent fills the field.
     */
    private String lastWebsite = "";

    EditText myPageWebsiteEdTxt;

    RelativeLayout myPagePreviewLayout;

    /**
     * This is the save item. It stays null until onCreateOptionsMenu runs, and until then
     * enableButton and disableButton do nothing.
     */
    MenuItem menuItem;
    private String menuBtnText;
    private String preWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);
        changeFontSize = false;

        getIntent().getExtras();

        // The plain title is kept here so each recolor can wrap it in a fresh span.
        menuBtnText = getString(R.string.btn_done);

        initToolbar();
        initComponent();
        initEvent();
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.my_page_title));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        myPageWebsiteEdTxt = findViewById(R.id.myPageWebsiteEdTxt);
        myPagePreviewLayout = findViewById(R.id.myPagePreviewLayout);
        // The field is filled before initEvent attaches the watcher, so loading the stored value
        // does not run the length check or touch the menu.
        myPageWebsiteEdTxt.setText(PreferenceUtil.getInstance().getWebsite(account));
        lastWebsite = myPageWebsiteEdTxt.getText().toString();
    }

    private void initEvent() {

        myPageWebsiteEdTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Too long: restore the last accepted text
                if(s.length() > WEBSITE_TITLE_MAX_LENGTH) {
                    // setText fires afterTextChanged again with the old text, which falls into the
                    // else branch and reapplies the enable rule. Example: 60 characters are
                    // accepted, a 61st is typed, and the length is 61 > 60, so the field reverts
                    // to the 60-character text.
                    myPageWebsiteEdTxt.setText(lastWebsite);
                } else {
                    lastWebsite = s.toString();
                    if (lastWebsite.isEmpty()) {
                        disableButton();
                    } else {
                        enableButton();
                    }
                }
            }
        });

        // The preview gets whatever the field currently shows, saved or not.
        myPagePreviewLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(MyPageActivity.this, WebsitePreviewActivity.class);
            intent.putExtra(PARAM_PRE_WEBURL, myPageWebsiteEdTxt.getText().toString());
            goActivity(intent);
        });
    }

    /**
     * Marks the save item usable and paints its title in the highlight color attribute.
     * disableButton does the same with the disabled color.
     */
    public void enableButton() {
        if (menuItem != null) {
            menuItem.setEnabled(true);

            SpannableString s = new SpannableString(menuBtnText);
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(MyPageActivity.this, R.attr.color_text_highlight)), 0, s.length(), 0);

            menuItem.setTitle(s);
        }
    }

    public void disableButton() {
        if (menuItem != null) {
            menuItem.setEnabled(false);

            SpannableString s = new SpannableString(menuBtnText);
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(MyPageActivity.this, R.attr.color_btn_disable)), 0, s.length(), 0);

            menuItem.setTitle(s);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                // The home item closes the screen the same way as the back key, without saving.
                onBackPressed();
                break;
            case R.id.save_action:
                updateMyPage();
                break;
        }
        // super still runs after either case, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void updateMyPage() {
        // On status 1, the text that was sent is stored.
        final String website = myPageWebsiteEdTxt.getText().toString();
        // The request carries the current account's id and token from PreferenceUtil, plus the
        // text captured above.
        AccountManager.getInstance().changeWebsite(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {

                hideProgressDialog();

                try {
                    JSONObject result = (JSONObject) obj;
                    int responseCode = result.getInt("status");
                    // Any other status, a result that is not a JSONObject, or a missing status key
                    // ends in the service-error toast and keeps the screen open.
                    if (responseCode == 1) {
                        PreferenceUtil.getInstance().setWebsite(account, website);
                        setResult(RESULT_OK);
                        finishWithAnimate();
                    } else {
                        // The toast is posted through runOnUiThread rather than shown directly
                        // from the callback.
                        runOnUiThread(() -> MyPageActivity.this.showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> MyPageActivity.this.showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                runOnUiThread(() -> MyPageActivity.this.showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), website);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_action, menu);

        menuItem = menu.findItem(R.id.save_action);

        // The highlight set here is overwritten at once by enableButton or disableButton, chosen
        // by lastWebsite, which by now holds the loaded or edited text.
        SpannableString s = new SpannableString(menuBtnText);
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(MyPageActivity.this, R.attr.color_text_highlight)), 0, s.length(), 0);
        menuItem.setTitle(s);

        if (lastWebsite.isEmpty()) {
            disableButton();
        } else {
            enableButton();
        }

        return true;
    }
}
