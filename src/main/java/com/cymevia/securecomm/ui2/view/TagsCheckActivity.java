/*
 * Shows every tag with a checkbox marking the tags that one contact or group belongs to, and sends
 * each toggle to the server at once. onCreate takes the member from the extras, either a GroupInfo
 * or a Contact as chosen by PARAM_TAG_IS_GROUP. onResume reloads all tags and the member's current
 * tags from the database. A toggle becomes an add or delete request carrying one id and one type;
 * status 1 updates the local database, redraws the list and calls setTagMemberChanged. Status 800
 * starts a full tag resync that ends in a dialog, which finishes with result 800, and the same
 * result from TagsCreateActivity also closes this screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.TagInfoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsCheckActivity extends BaseActivity implements View.OnClickListener, TagInfoAdapter.onTagCheckedListener {
    private final static String TAG = "TagsCheckActivity";
    private ListView memberList;
    private TagInfoAdapter mAdapter;
    private SecureCommDBManager mDbManager;
    private ArrayList<TagBean> mTagInfoList;
    /**
     * The Contact or GroupInfo being tagged; it stays null without extras, and then toggles and
     * the create button do nothing.
     */
    private Object mMemberObject;
    private boolean isNewFriend;
    private ViewGroup frameTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_check);
        mDbManager = SecureCommDBManager.getInstance(account);
        if (getIntent().getExtras() != null) {
            if (getIntent().getBooleanExtra("PARAM_TAG_IS_GROUP", false)) {
                GroupInfo groupInfo = (GroupInfo) getIntent().getExtras().get("PARAM_TAG_GROUP");
                // A group counts as new when getNewInvite returns 1 and a contact by isNewFriend;
                // the flag only decides whether frameAd is shown.
                isNewFriend = groupInfo.getNewInvite() == 1;
                mMemberObject = groupInfo;
            } else {
                Contact contact = (Contact) getIntent().getExtras().get("PARAM_TAG_CONTACT");
                isNewFriend = contact.isNewFriend();
                mMemberObject = contact;
            }
        }
        initToolbar();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, and not only in onCreate, shows tags made in TagsCreateActivity when the
        // user comes back.
        refreshTagsList();
    }

    private void initComponent() {
        memberList = findViewById(R.id.listTags);
        mAdapter = new TagInfoAdapter(this);
        frameTags = findViewById(R.id.frameTags);
        frameTags.setOnClickListener(this);
        findViewById(R.id.frameAd).setVisibility(isNewFriend ? View.VISIBLE : View.GONE);
        mAdapter.setOnTagCheckedListener(this);
        mAdapter.setShowCheckBox(true);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_tags));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void addTagContact(long tagID, Object member) {
        ArrayList<Long> toUserIdList = new ArrayList<>();
        ArrayList<Integer> toTypeList = new ArrayList<>();
        // The type sent with the id is 0 for a bot account, 1 for any other contact and 2 for a
        // group; deleteTagContact uses the same mapping.
        if (member instanceof Contact) {
            Contact contact = (Contact) member;
            toUserIdList.add(contact.getUserId());
            toTypeList.add(contact.isBotAccount() ? 0 : 1);
        } else if (member instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) member;
            toUserIdList.add(groupInfo.getId());
            toTypeList.add(2);
        } else {
            return;
        }
        // The dialog is shown only after the member type is known, so the early return never
        // leaves it open.
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject json = (JSONObject) obj;
                try {
                    int status = json.getInt("status");
                    if (status == 1) {
                        // The local row is written before refreshTagsList, so the redrawn
                        // checkboxes show the new membership.
                        mDbManager.addTagContact(tagID, member);
                        hideProgressDialog();
                        refreshTagsList();
                        setTagMemberChanged();
                    } else if (status == 800) {
                        // Status 800 keeps the progress dialog up; the resync started here hides
                        // it, either after syncing or when that request fails.
                        getAllTags();
                    } else {
                        Log.d(TAG, "deleteTagContact fail status = " + status);
                        hideProgressDialog();
                        mAdapter.notifyDataSetChanged();
                        // Any other status is passed straight to showErrorToast, while -1, -2 and
                        // -3 stand for a failed request, an unreadable reply and a failed resync.
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "deleteTagContact fail json error :" + json.toString());
                    hideProgressDialog();
                    mAdapter.notifyDataSetChanged();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "deleteTagContact timeout error :" + e.getMessage());
                hideProgressDialog();
                mAdapter.notifyDataSetChanged();
                showErrorToast(-1);
            }
        };

        // The account id and token for this account are read again for each request.
        AccountManager.getInstance().addTagContact(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), tagID, toUserIdList, toTypeList);
    }

    private void getAllTags() {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject json = (JSONObject) obj;
                JSONArray jsonArray;
                try {
                    int status = json.getInt("status");
                    if (status == 1) {
                        jsonArray = json.getJSONArray("data");
                        // syncTag runs before setTagMemberChanged, so the local tags already match
                        // the server reply when that call is made.
                        syncTag(jsonArray);
                        setTagMemberChanged();
                    } else {
                        hideProgressDialog();
                        showErrorToast(-3);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getTag fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-3);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed request ends the resync, hides the dialog and reports the failure.
                Log.d(TAG, "getTag fail error :" + e.getMessage());
                runOnUiThread(() -> {
                    hideProgressDialog();
                    mAdapter.notifyDataSetChanged();
                    showErrorToast(-3);
                });
            }
        };
        // The request starts on a new thread; the UI work that follows is posted with
        // runOnUiThread in syncTag and in onRequestFail.
        new Thread(() -> AccountManager.getInstance().getTag(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account))).start();
    }

    private void syncTag(JSONArray jsonArray) {
        // The order is the two init calls, then syncTagMember with status 1 for each server tag,
        // then one deleteTagMemberByStatus after every entry has been tried.
        SecureCommDBManager.getInstance(account).initTagStatus();
        SecureCommDBManager.getInstance(account).initTagContactStatus();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                JSONArray targets;
                // optJSONArray returns null when a tag has no targets, so such a tag still syncs;
                // a missing tagName or tagId throws, and only that entry is logged and skipped.
                targets = json.optJSONArray("targets");
                String tagName = json.getString("tagName");
                long tagId = json.getLong("tagId");
                SecureCommDBManager.getInstance(account).syncTagMember(tagId, tagName, targets, 1);
            } catch (Exception e) {
                Log.d(TAG, "sync tag fail," + e.getMessage());
            }
        }
        SecureCommDBManager.getInstance(account).deleteTagMemberByStatus();
        runOnUiThread(() -> {
            hideProgressDialog();
            // The dialog follows every completed resync, since this path is only reached after the
            // server answered 800 to a toggle.
            showTagIdErrorDialog();
        });
    }

    private void showTagIdErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.text_tag_not_found)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Result 800 closes this screen; onActivityResult below finishes in the same
                    // way when a child returns that code.
                    setResult(800);
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Looks up a contact by account name. If none exists, it adds one using userName for both name
     * fields and the given userId, asks MqttClientManager for that user's profile, and returns the
     * new contact at once.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Mirrors addTagContact with the delete request, and on status 1 removes the member from the
     * tag in the local database.
     */
    private void deleteTagContact(long tagID, Object member) {
        ArrayList<Long> toUserIDList = new ArrayList<>();
        ArrayList<Integer> toTypeList = new ArrayList<>();
        if (member instanceof Contact) {
            Contact contact = (Contact) member;
            toUserIDList.add(contact.getUserId());
            toTypeList.add(contact.isBotAccount() ? 0 : 1);
        } else if (member instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) member;
            toUserIDList.add(groupInfo.getId());
            toTypeList.add(2);
        } else {
            return;
        }
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject json = (JSONObject) obj;
                try {
                    int status = json.getInt("status");
                    if (status == 1) {
                        mDbManager.deleteTagContact(tagID, member);
                        hideProgressDialog();
                        refreshTagsList();
                        setTagMemberChanged();
                    } else if (status == 800) {
                        getAllTags();
                    } else {
                        Log.d(TAG, "deleteTagContact fail status = " + status);
                        hideProgressDialog();
                        mAdapter.notifyDataSetChanged();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "deleteTagContact fail json error :" + json.toString());
                    hideProgressDialog();
                    mAdapter.notifyDataSetChanged();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "deleteTagContact timeout error :" + e.getMessage());
                hideProgressDialog();
                mAdapter.notifyDataSetChanged();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().deleteTagContact(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), tagID, toUserIDList, toTypeList);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.frameTags) {
            // Hands the current member to TagsCreateActivity under the same extras keys that this
            // screen reads in onCreate.
            Intent intent = new Intent(this, TagsCreateActivity.class);
            if (mMemberObject instanceof Contact) {
                intent.putExtra("PARAM_TAG_IS_GROUP", false);
                intent.putExtra("PARAM_TAG_CONTACT", (Contact) mMemberObject);
            } else if (mMemberObject instanceof GroupInfo) {
                intent.putExtra("PARAM_TAG_IS_GROUP", true);
                intent.putExtra("PARAM_TAG_GROUP", (GroupInfo) mMemberObject);
            } else {
                return;
            }
            // Request code 36 is not checked on return; only result code 800 is acted on.
            goActivityForResult(intent, 36);
        }
    }

    @Override
    public void onTagChecked(long tag_id, boolean isCheck) {
        // No batching: every toggle sends its own request and refreshes the list on success. Rows
        // are drawn from the assigned list alone, so a rejected change redraws as it was.
        mAdapter.getTagCheckedList().clear();
        // isCheck is the box's new state: checking adds the member to tag_id, and unchecking
        // removes it.
        if (isCheck) {
            addTagContact(tag_id, mMemberObject);
        } else {
            deleteTagContact(tag_id, mMemberObject);
        }
    }

    private void refreshTagsList() {
        runOnUiThread(() -> {
            mTagInfoList = mDbManager.getTagInfo();
            mAdapter.setTagInfoList(mTagInfoList);
            // The member's current tags supply the checked state, and setting the adapter again
            // redraws the whole list.
            mAdapter.setHasTagList(mDbManager.getTagList(mMemberObject));
            memberList.setAdapter(mAdapter);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts: a child that reports 800 closes this screen with the same code,
        // so the signal moves up the stack.
        if (resultCode == 800) {
            setResult(resultCode);
            finish();
        }
    }
}
