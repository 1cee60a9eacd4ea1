/*
 * Lets the user create a new auto-reply or edit an existing one, each with a title and a message
 * of at most 60 characters. When the launching intent carries a position, the matching entry is
 * read from the account's cached auto-reply JSON list. If that entry is found the screen runs in
 * edit mode, and otherwise in add mode. Text watchers keep lastTitle and lastMessage current and
 * enable the menu action only when both are non-empty. The action posts a new reply or updates the
 * existing one through AccountManager; on success it fetches the whole list again, stores it in
 * preferences and closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAutoReplyActivity extends BaseActivity {
    /**
     * Index into the cached auto-reply list of the entry to edit.
     */
    public static final String PARAM_EDIT_POSITION = "PARAM_EDIT_POSITION";
    /**
     * Enabled flag sent unchanged with an edit; a new reply is always sent with false.
     */
    public static final String PARAM_IS_ENABLE = "PARAM_IS_ENABLE";

    private static final int AUTO_REPLY_TITLE_MAX_LENGTH = 60;
    private static final int AUTO_REPLY_MESSAGE_MAX_LENGTH = 60;

    EditText editTitle;
    EditText editMessage;
    /**
     * Stays -1 when the intent has no extras; with extras but no position key, Bundle.getInt gives
     * 0.
     */
    private int editPosition = -1;
    private boolean isEnable;
    /**
     * Non-null only when the cached list parsed and held an entry at editPosition; null selects
     * add mode everywhere in this class.
     */
    private JSONObject replyData = null;
    /**
     * Last accepted text of each field, within the length limit; the watchers revert to it on
     * overflow, and the save requests send it.
     */
    private String lastTitle;
    private String lastMessage;
    /**
     * Fixed in onCreate: the done label in add mode, the edit label in edit mode.
     */
    private String menuBtnText;
    /**
     * Null until onCreateOptionsMenu runs, so enableButton and disableButton do nothing before
     * then.
     */
    MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_auto_reply);
        changeFontSize = false;
        if (getIntent().getExtras() != null) {
            editPosition = getIntent().getExtras().getInt(PARAM_EDIT_POSITION);
            isEnable = getIntent().getExtras().getBoolean(PARAM_IS_ENABLE);
            try {
                JSONArray replyList = new JSONArray(PreferenceUtil.getInstance().getAutoReplyData(account));
                // Any failure, such as JSON that cannot be parsed or an index out of range, is
                // swallowed and leaves replyData null, which falls back to add mode.
                replyData = replyList.getJSONObject(editPosition);
            } catch (Exception e) {
            }
        }
        // Reset before initComponent so the watchers and the menu see empty text in add mode.
        lastTitle = "";
        lastMessage = "";
        menuBtnText = replyData == null ? getString(R.string.btn_done) : getString(R.string.auto_reply_edit);
        initToolbar();
        initComponent();
        initEvent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_status_btn);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        editTitle = findViewById(R.id.editTitle);
        editMessage = findViewById(R.id.inputMessageEdt);
        if (replyData != null) {
            try {
                // A missing key throws here, leaving either both fields empty or only the title
                // filled.
                lastTitle = replyData.getString("title");
                lastMessage = replyData.getString("message");

                // The watchers are attached only afterwards in initEvent, so these calls skip the
                // length check; onCreateOptionsMenu later reads lastTitle and lastMessage to set
                // the button state.
                editTitle.setText(lastTitle);
                editMessage.setText(lastMessage);
            } catch (Exception e) {

            }
        }
    }

    private void initEvent() {
        editTitle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Typing or pasting past 60 characters restores the previous text; that setText
                // runs this watcher again with the old valid text, which then passes the check.
                if (s.length() > AUTO_REPLY_TITLE_MAX_LENGTH) {
                    editTitle.setText(lastTitle);
                    return;
                } else
                    lastTitle = s.toString();

                // The action is enabled only when both the title and the message are non-empty.
                if (!lastTitle.isEmpty() && !lastMessage.isEmpty())
                    enableButton();
                else
                    disableButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        editMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > AUTO_REPLY_MESSAGE_MAX_LENGTH) {
                    editMessage.setText(lastMessage);
                    return;
                } else
                    lastMessage = s.toString();

                if (!lastMessage.isEmpty() && !lastTitle.isEmpty())
                    enableButton();
                else
                    disableButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Besides enabling the item, recolours its label with the theme highlight colour through a
     * span over the whole text.
     */
    public void enableButton() {
        if (menuItem != null) {
            menuItem.setEnabled(true);
            SpannableString spanString = new SpannableString(menuBtnText);
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
        }
    }

    public void disableButton() {
        if (menuItem != null) {
            menuItem.setEnabled(false);
            SpannableString spanString = new SpannableString(menuBtnText);
            // Mirrors enableButton with the theme's disabled-button colour.
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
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
            case R.id.done_action:
                // Add mode posts a new reply; edit mode updates the entry loaded from the cache.
                if (replyData == null)
                    addAutoReply();
                else
                    editAutoReply();
                break;

            case R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addAutoReply() {
        // On success the progress dialog stays up until initAutoReply finishes; every failure path
        // hides it here.
        showProgressDialog();
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                JSONObject jsonObject = (JSONObject) responseObject;
                try {
                    int status = jsonObject.getInt("status");
                    // Status 1 means success and 61 shows the limit dialog; any other code is
                    // shown as an error, with -2 marking an unreadable response and -1 a failed
                    // request.
                    if (status == 1) {
                        initAutoReply();
                    } else if (status == 61) {
                        hideProgressDialog();
                        showLimitDialog();
                    } else {
                        showErrorToast(status);
                        hideProgressDialog();
                    }
                } catch (Exception e) {
                    showErrorToast(-2);
                    hideProgressDialog();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                showErrorToast(-1);
                hideProgressDialog();
            }
        };

        AccountManager.getInstance().setAutoReply(
                responseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                lastTitle,
                lastMessage,
                false
        );
    }

    private void showLimitDialog() {
        // Built through runOnUiThread so the dialog is shown on the UI thread whichever thread the
        // response arrives on.
        runOnUiThread(() -> new AlertDialog.Builder(EditAutoReplyActivity.this)
                .setTitle("")
                .setMessage(getString(R.string.text_auto_reply_limit))
                .setPositiveButton(getString(R.string.btn_close), null)
                .show()
        );
    }

    private void editAutoReply() {
        showProgressDialog();
        try {
            // If the id is missing, the exception is caught at the bottom, which hides the
            // progress dialog without sending anything or showing an error.
            long replyId = replyData.getLong("id");

            AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object responseObject) {
                    JSONObject jsonObject = (JSONObject) responseObject;
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            initAutoReply();
                        } else {
                            showErrorToast(status);
                            hideProgressDialog();
                        }
                    } catch (Exception e) {
                        showErrorToast(-2);
                        hideProgressDialog();
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    showErrorToast(-1);
                    hideProgressDialog();
                }
            };

            // Sends the edited title and message together with the entry's id and the enabled flag
            // taken from the intent.
            AccountManager.getInstance().putAutoReply(
                    responseListener,
                    PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account),
                    lastTitle,
                    lastMessage,
                    isEnable,
                    replyId
            );
        } catch (Exception e) {
            hideProgressDialog();
        }
    }

    /**
     * After a successful add or edit, fetches the account's full reply list so the cached copy
     * matches what was saved.
     */
    private void initAutoReply() {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                JSONObject jsonObject = (JSONObject) responseObject;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray replyList = jsonObject.getJSONArray("replyList");
                        // Writes to preferences only when the fetched list differs from the cached
                        // string.
                        if (!PreferenceUtil.getInstance().getAutoReplyData(account).equals(replyList.toString()))
                            PreferenceUtil.getInstance().setAutoReplyData(account, replyList.toString());
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    showErrorToast(-2);
                }
                // Reached after a success, an error status or a parse failure alike, so the screen
                // closes once the fetch answers in any way.
                hideProgressDialog();
                finishWithAnimate();
            }

            @Override
            public void onRequestFail(Exception e) {
                showErrorToast(-1);
                hideProgressDialog();
                finishWithAnimate();
            }
        };

        AccountManager.getInstance().getAutoReply(
                responseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);

        menuItem = menu.findItem(R.id.done_action);
        // The label is styled here because menuItem exists only from this point; the enable state
        // computed from lastTitle and lastMessage then replaces this initial colour.
        SpannableString spanString = new SpannableString(menuBtnText);
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        if (!lastTitle.isEmpty() && !lastMessage.isEmpty())
            enableButton();
        else
            disableButton();

        return true;
    }
}
