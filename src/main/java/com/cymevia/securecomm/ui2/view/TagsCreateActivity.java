/*
 * Builds a new tag from a name and a mixed list of contacts and groups, then registers it with the
 * server and stores it locally. An optional first member can come from the launching intent and is
 * added to the list during setup. Members are added through a member picker started with request
 * code 34. Both directions of that exchange pass the member lists through the account's
 * GlobalData, and members are removed through a long-press context menu. The Create menu item
 * starts disabled and is enabled only while the trimmed name is non-empty. Choosing it sends the
 * request, and on success the activity writes the tag and its members to the local database and
 * finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.TagMemberAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagsCreateActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "TagsCreateActivity";

    private final static int thumbSize = 36;
    private SecureCommDBManager mDbManager;
    private MenuItem menuCreateItem;

    /**
     * The last accepted tag name, trimmed and at most 30 characters. createTag sends it, onClick
     * passes it to the picker, and input over the limit is reverted to it.
     */
    private String mLastTagName = "";
    private EditText editTagName;
    private TextView textCount;
    private ViewGroup frameAddMember;

    private ListView mMemberListView;
    private TagMemberAdapter mAdapter;
    /**
     * Holds Contact and GroupInfo objects in display order. createTag and onClick skip any element
     * of another type.
     */
    private ArrayList<Object> mMemberList = new ArrayList<>();
    /**
     * The optional member taken from the launching intent, or null if none was given. It also
     * picks the Create title colour in onCreateOptionsMenu.
     */
    private Object mMemberObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_create);
        mDbManager = SecureCommDBManager.getInstance(account);

        // Without extras no initial member is set. The boolean extra decides whether the group or
        // the contact extra is read.
        if (getIntent().getExtras() != null) {
            boolean isGroup = getIntent().getBooleanExtra("PARAM_TAG_IS_GROUP", false);
            if (isGroup) {
                mMemberObject = getIntent().getExtras().get("PARAM_TAG_GROUP");
            } else {
                mMemberObject = getIntent().getExtras().get("PARAM_TAG_CONTACT");
            }
        }
        // initComponent needs mMemberObject already set, and initEvent needs the views that
        // initComponent looks up, so this order must be kept.
        initToolbar();
        initComponent();
        initEvent();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The Create item stays disabled until a non-empty name is typed, so this path runs only
        // with a name present. The member list may still be empty.
        if (id == R.id.create_action) {
            createTag();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only adapter-backed views give an AdapterContextMenuInfo. The row position is packed
        // into the Delete item's intent so that onContextItemSelected can find the same row again.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final int position = adapterMenuInfo.position;
            Object member = mAdapter.getItem(position);
            if (member == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("data_type", "tag_data");

            Intent intent = new Intent();
            intent.putExtra("data", bundle);

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete)
                    .setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = menuItem.getIntent();
        if (intent == null) {
            return true;
        }

        Bundle bundle = intent.getBundleExtra("data");
        Log.d(TAG, "onContextItemSelected: bundle is null? " + (bundle == null) + " button= " + menuItem.getTitle().toString());
        if (bundle == null) {
            return true;
        }

        // Only bundles tagged "tag_data" by onCreateContextMenu are handled. The position is
        // looked up in the adapter again because the menu item carries no member.
        if (bundle.getString("data_type").equals("tag_data")) {
            final int position = bundle.getInt("position");
            final Object member = mAdapter.getItem(position);
            if (member == null) {
                return true;
            }

            if (member instanceof Contact) {
                Contact contact = (Contact) member;
                // remove(Object) drops only the first equal element. The view is then refreshed
                // from the changed list.
                mMemberList.remove(contact);
                refreshTagMembers();
            } else if (member instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) member;
                mMemberList.remove(groupInfo);
                refreshTagMembers();
            }
        }

        return true;
    }

    /**
     * Starts an asynchronous request, and the result arrives in the listener below, which always
     * hides the progress dialog it opened.
     */
    private void createTag() {
        showProgressDialog();
        ArrayList<Long> uidList = new ArrayList<>();
        ArrayList<Integer> typeList = new ArrayList<>();
        // uidList and typeList are filled in step, so index i of both describes the same member. A
        // group is sent as its group id with type 2.
        for (Object member : mMemberList) {
            if (member instanceof Contact) {
                Contact contact = (Contact) member;
                uidList.add(contact.getUserId());
                // 0:bot, 1:human
                int type = contact.isBotAccount() ? 0 : 1;
                typeList.add(type);
            } else if (member instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) member;
                uidList.add(groupInfo.getId());
                typeList.add(2);
            }
        }
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    final int status = json.getInt("status");
                    // Only status 1 counts as success, and "data" then holds the new tag id
                    // assigned by the server.
                    if (status == 1) {
                        long tagId = json.getLong("data");

                        // marketing mission log
                        Tools.setMarketingMissionLog(28, account);

                        // The local copy is written only after the server accepts the tag, using
                        // the same trimmed name and the current member list.
                        mDbManager.createTagMember(tagId, mLastTagName, mMemberList, 1);
                        hideProgressDialog();
                        setTagMemberCreate(tagId);
                        finishWithAnimate();
                    } else {
                        Log.d(TAG, "setTag fail status = " + status);
                        hideProgressDialog();
                        // Other statuses are passed to showErrorToast unchanged. A JSON read
                        // failure below uses -2, and a failed request uses -1.
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "setTag fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                Log.d(TAG, "setTag timeout error :" + exception.getMessage());
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        // do request
        AccountManager.getInstance().setTag(listener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                mLastTagName,
                uidList,
                typeList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_action, menu);
        menuCreateItem = menu.findItem(R.id.create_action);
        // The title colour follows whether an initial member exists, but the item is always
        // created disabled. afterTextChanged later sets both colour and enabled state from the
        // name.
        SpannableString s = new SpannableString(getString(R.string.btn_create));
        if (mMemberObject != null) {
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        } else {
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, s.length(), 0);
        }
        menuCreateItem.setTitle(s);
        menuCreateItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    private void initComponent() {
        changeFontSize = false;

        frameAddMember = findViewById(R.id.frameAddMember);
        frameAddMember.setOnClickListener(this);

        editTagName = findViewById(R.id.editTagName);
        textCount = findViewById(R.id.textCount);

        mMemberListView = findViewById(R.id.listNewMember);
        // Registering the list lets a long press on a member open the Delete menu built in
        // onCreateContextMenu.
        registerForContextMenu(mMemberListView);
        mAdapter = new TagMemberAdapter(this, account);

        // The intent member is added before any picker result, so it stays first in the list.
        if (mMemberObject != null) {
            mMemberList.add(mMemberObject);
            refreshTagMembers();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_create_new_tag));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initEvent() {
        editTagName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is trimmed before checks, so a name of only spaces keeps Create
                // disabled.
                String tagName = s.toString().trim();
                // This check guards input that arrives before onCreateOptionsMenu has set
                // menuCreateItem.
                if (menuCreateItem == null) {
                    // The options menu is not built yet, so there is no Create item to update.
                } else if (tagName.length() > 0) {
                    menuCreateItem.setEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.btn_create));
                    ForegroundColorSpan enableColorSpan = new ForegroundColorSpan(Tools.getAttrColor(TagsCreateActivity.this, R.attr.color_text_highlight));
                    spannableString.setSpan(enableColorSpan, 0, spannableString.length(), 0);
                    menuCreateItem.setTitle(spannableString);
                } else {
                    menuCreateItem.setEnabled(false);
                    SpannableString spannableString = new SpannableString(getString(R.string.btn_create));
                    ForegroundColorSpan enableColorSpan = new ForegroundColorSpan(Tools.getAttrColor(TagsCreateActivity.this, R.attr.color_btn_disable));
                    spannableString.setSpan(enableColorSpan, 0, spannableString.length(), 0);
                    menuCreateItem.setTitle(spannableString);
                }

                // Setting the old text fires this watcher again with the previous name of 30 or
                // fewer characters, which takes the else branch. For example, a 31st character
                // puts back the 30-character name saved before it.
                if (tagName.length() > 30) {
                    editTagName.setText(mLastTagName);
                } else {
                    mLastTagName = tagName;
                    setTagNameLength();
                }
            }
        });

        setTagNameLength();
    }

    private void setTagNameLength() {
        // This counts the raw, untrimmed text. For example, "abc " shows "4 / 30" while
        // mLastTagName is "abc".
        String tagNameCountText = editTagName.getText().length() + " / 30";
        textCount.setText(tagNameCountText);
    }

    private void refreshTagMembers() {
        // Setting the adapter again makes the list view rebuild its rows from the updated member
        // list.
        mAdapter.setMemberList(mMemberList);
        mMemberListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 34 matches the picker started in onClick. On cancel nothing is read from
        // GlobalData.
        if (requestCode == 34 && resultCode == RESULT_OK) {

            ArrayList<Contact> contactList = GlobalData.getInstance(account).getParamContact("PARAM_TAG_CONTACT_LIST");
            ArrayList<GroupInfo> groupList = GlobalData.getInstance(account).getParamGroup("PARAM_TAG_GROUP_LIST");

            // Picked groups are appended before picked contacts, after any members already
            // present.
            if (groupList != null && groupList.size() > 0) {
                mMemberList.addAll(groupList);
            }

            if (contactList != null && contactList.size() > 0) {
                mMemberList.addAll(contactList);
            }

            refreshTagMembers();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.frameAddMember) {
            // The current members are split by type so the picker can be given the already-added
            // contacts and groups.
            ArrayList<Contact> contacts = new ArrayList<>();
            ArrayList<GroupInfo> groups = new ArrayList<>();
            for (Object member : mMemberList) {
                if (member instanceof Contact) {
                    contacts.add((Contact) member);
                } else if (member instanceof GroupInfo) {
                    groups.add((GroupInfo)member);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("PARAM_TAG_NAME", mLastTagName);
            // The member lists go through the account's GlobalData rather than the intent bundle.
            // Only the tag name travels in the bundle.
            GlobalData.getInstance(account).setParamContact("PARAM_HAS_ADD_TAG_LIST", contacts);
            GlobalData.getInstance(account).setParamGroup("PARAM_HAS_ADD_TAG_GROUP_LIST", groups);
            goActivityForResult(TagsMemberInviteActivity.class, bundle, 34);
        }
    }
}
