/*
 * Renames one tag on the server and in the local database. The name field holds at most 30
 * characters after trimming: longer input falls back to the last accepted value, and the Save item
 * is enabled only while trimmed text is not empty. Save sends putTag with the stored account id
 * and token. Status 1 updates the local tag and returns the new name with RESULT_OK. Status 800
 * starts a background fetch of all tags, then a local resync and a dialog that closes the screen
 * with result 800, while other outcomes hide the progress dialog and show an error toast.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsNameModifyActivity extends BaseActivity {

    private static final String TAG = TagsNameModifyActivity.class.getSimpleName();

    private EditText editTagName;
    private TextView textCount;
    private MenuItem menuSaveItem;

    /**
     * Last trimmed name of at most 30 characters; Save sends this value, not the raw text in the
     * field.
     */
    private String mLastTagName = "";
    private String mOrignalTagName = "";

    /**
     * Stays -1 only when the intent has no extras.
     */
    private long mTagId = -1;
    private SecureCommDBManager mDbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_name_modify);

        mDbManager = SecureCommDBManager.getInstance(account);

        if(getIntent().getExtras() != null){
            mOrignalTagName = getIntent().getExtras().getString("PARAM_TAG_NAME");
            mTagId = getIntent().getExtras().getLong("PARAM_TAG_ID");
        }

        initToolbar();
        initComponent();
        initEvent();
    }

    /**
     * Lắng nghe sự kiện khi người dùng click vào nút lưu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.save_action:
                // Sends the trimmed, length-checked name kept by the text watcher.
                changeTagName(mTagId, mLastTagName);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeTagName(long tagId, String tagName) {
        // The dialog stays up until a branch below hides it or the screen finishes.
        showProgressDialog();

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                JSONObject obj = (JSONObject) data;
                try {

                    int status = obj.getInt("status");
                    if (status == 1) {
                        mDbManager.updateTagName(tagId, tagName);
                        setResult(RESULT_OK, new Intent().putExtra("PARAM_TAG_NAME", tagName));
                        setTagMemberChanged();
                        finishWithAnimate();
                    } else if (status == 800) {
                        getAllTags();
                    } else {
                        Log.d(TAG, "putTag fail status = " + status);
                        hideProgressDialog();
                        showErrorToast(status);
                    }

                } catch (Exception e) {
                    Log.d(TAG, "putTag fail json error :" + obj.toString());
                    hideProgressDialog();
                    // Error codes passed to showErrorToast here: -2 for an unreadable response, -1
                    // for a failed request, and -3 for failures of the tag fetch.
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                Log.d(TAG, "putTag timeout error :" + error.getMessage());
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        final long userAccount = PreferenceUtil.getInstance().getAccountId(account);
        final String authToken = PreferenceUtil.getInstance().getToken(account);

        final AccountManager accountManager = AccountManager.getInstance();
        accountManager.putTag(listener, userAccount, authToken, tagId, tagName);
    }

    private void getAllTags() {

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                JSONObject obj = (JSONObject) data;
                try {
                    int status = obj.getInt("status");
                    if (status == 1) {
                        JSONArray array = obj.getJSONArray("data");
                        syncTag(array);
                        setTagMemberChanged();

                    } else {
                        hideProgressDialog();
                        showErrorToast(-3);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getTag fail json error :" + obj.toString());
                    hideProgressDialog();
                    showErrorToast(-3);

                }
            }

            @Override
            public void onRequestFail(Exception error) {
                // A failed fetch closes the progress dialog and shows the tag list error.
                Log.d(TAG, "getTag fail error :" + error.getMessage());
                hideProgressDialog();
                showErrorToast(-3);
            }
        };

        // The fetch runs on a new thread, so syncTag may run off the main thread.
        new Thread(() -> {
            final long userAccount = PreferenceUtil.getInstance().getAccountId(account);
            final String authToken = PreferenceUtil.getInstance().getToken(account);

            final AccountManager accountManager = AccountManager.getInstance();
            accountManager.getTag(listener, userAccount, authToken);
        }).start();
    }

    // đồng bộ danh sách tag
    private void syncTag(JSONArray array) {

        // The order matters: tag statuses are reset first, then each server tag is synced with
        // status 1, and then deleteTagMemberByStatus runs.
        SecureCommDBManager.getInstance(account).initTagStatus();
        SecureCommDBManager.getInstance(account).initTagContactStatus();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                JSONArray targets = obj.optJSONArray("targets");
                String tagName = obj.getString("tagName");
                long tagId = obj.getLong("tagId");
                SecureCommDBManager.getInstance(account).syncTagMember(tagId, tagName, targets, 1);
            } catch (Exception e) {
                Log.d(TAG, "sync tag fail," + e.getMessage());
                // A malformed entry is logged and skipped so the remaining tags still sync.
                continue;
            }
        }
        SecureCommDBManager.getInstance(account).deleteTagMemberByStatus();

        // Dialog work is moved to the main thread because this method may run on the fetch thread.
        runOnUiThread(() -> {
            hideProgressDialog();
            showTagIdErrorDialog();
        });
    }

    private void showTagIdErrorDialog() {
        new AlertDialog.Builder(TagsNameModifyActivity.this)
                .setTitle("")
                .setMessage(R.string.text_tag_not_found)
                .setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // Result code 800, set instead of RESULT_OK, lets the caller tell this outcome
                    // apart from a successful rename.
                    setResult(800);
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private Contact getOrCreateContact(String accountName, long timeAdd) {
        // Looks up the contact by account name; when none exists, it creates one that uses the
        // account name for both name fields and asks for the profile from the API.
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        //chưa có thì thêm vào contact
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", timeAdd, false, false);
            //getUserProfile
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    /**
     *  Tạo view menu lưu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_action, menu);
        menuSaveItem = menu.findItem(R.id.save_action);

        // Save starts disabled and grey; the text watcher turns it on once there is non-empty
        // text.
        SpannableString s = new SpannableString(getString(R.string.btn_save));
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, s.length(), 0);
        menuSaveItem.setTitle(s);
        menuSaveItem.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     *  Khai báo view
     */
    private void initComponent() {
        changeFontSize = false;
        editTagName = findViewById(R.id.editTagName);
        textCount = findViewById(R.id.textCount);
        editTagName.setText(mOrignalTagName);
    }

    /**
     * Khai báo toolbar
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_tag_name));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Lắng nghe sự kiện
     */
    private void initEvent() {
        editTagName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String nValue = editable.toString().trim();

                if (menuSaveItem == null) {
                    // The options menu is not built yet, so there is no Save item to update.
                } else if (nValue.length() > 0) {
                    menuSaveItem.setEnabled(true);
                    SpannableString s = new SpannableString(getString(R.string.btn_save));
                    s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(TagsNameModifyActivity.this, R.attr.color_text_highlight)), 0, s.length(), 0);
                    menuSaveItem.setTitle(s);
                } else {
                    menuSaveItem.setEnabled(false);
                    SpannableString s = new SpannableString(getString(R.string.btn_save));
                    s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(TagsNameModifyActivity.this, R.attr.color_btn_disable)), 0, s.length(), 0);
                    menuSaveItem.setTitle(s);
                }

                // Over 30 trimmed characters puts back the previous value; setText fires this
                // watcher again with that value, which then updates mLastTagName and the counter.
                // The enable step above has already run for the longer text.
                if (nValue.length() > 30) {
                    editTagName.setText(mLastTagName);
                    return;
                }
                mLastTagName = nValue;
                setTagNameLength();
            }
        });

        // setText in initComponent ran before the watcher was added, so the count and the last
        // accepted value for the initial name are set here.
        String initialName = editTagName.getText().toString().trim();
        // A starting name longer than 30 characters leaves mLastTagName empty until the user edits
        // the field.
        if (initialName.length() <= 30) {
            mLastTagName = initialName;
        }
        setTagNameLength();
    }

    private void setTagNameLength() {
        // The counter uses the untrimmed length, so "  abc" shows 5 / 30 while the saved name is
        // "abc".
        textCount.setText(editTagName.getText().length() + " / 30");
    }
}
