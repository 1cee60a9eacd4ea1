/*
 * Lists a group's members in an expandable list with an admin section and a member section, and a
 * search box that filters both through the adapter's filter. The group id comes from
 * PARAM_GROUP_ID; when it is missing or not positive, or no group can be found for it, the
 * activity finishes before the toolbar and list are set up. The adapter reports events back
 * through EventListener: an item click opens the contact card, and goSocialUserMoments opens
 * SocialActivity for that user.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ReviewGroupMemberAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.MyCustomEditText;

import java.util.ArrayList;
import java.util.Locale;

public class ReviewGroupMembersActivity extends BaseActivity implements ReviewGroupMemberAdapter.EventListener {

    /**
     * Intent key for the group id, read as a long; a missing value defaults to -1.
     */
    public static final String PARAM_GROUP_ID = "PARAM_GROUP_ID";
    private static final String TAG = ReviewGroupMembersActivity.class.getSimpleName();

    private GroupInfo groupInfo;
    /**
     * Both lists are filled once in initComponent and passed to the adapter as its two sections.
     */
    private ArrayList<Contact> adminList = new ArrayList<>();
    private ArrayList<Contact> memberList = new ArrayList<>();
    private ReviewGroupMemberAdapter mAdapter;
    private ProgressBar progressBar;
    private MyCustomEditText searchEditText;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.activity_review_group_members);
        long groupId = getIntent().getLongExtra(PARAM_GROUP_ID, -1);
        // Any id of zero or below is treated as missing, which covers the -1 default.
        if (groupId > 0) {
            // The group cached in DataManager is used when it is this group. The database is
            // only queried by groupId when nothing or another group is cached.
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if(groupInfo == null || groupInfo.getId() != groupId) {
                SecureCommDBManager mDBManager = SecureCommDBManager.getInstance(account);
                groupInfo = mDBManager.getGroupInfoById(groupId);
                if (groupInfo == null) {
                    // The early return keeps initToolbar and initComponent from running with a
                    // null group.
                    finish();
                    return;
                }
            }
            changeFontSize = false;
            initToolbar();
            initComponent();
        } else {
            finish();
        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.item_members);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent(){
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Privileges 9 and 10 are listed under admins, everyone else under members
        for (Contact contact : Tools.getGroupMemberList(groupInfo, account, false, true)) {
            if (contact.getGroupPrivileges() == 9
                    || contact.getGroupPrivileges() == 10) {
                adminList.add(contact);
            } else {
                memberList.add(contact);
            }
        }

        ExpandableListView listView = findViewById(R.id.listContact);
        mAdapter = new ReviewGroupMemberAdapter(ReviewGroupMembersActivity.this, adminList, memberList, account);
        // The group's inviter is passed to the adapter in addition to the two lists.
        mAdapter.setInvitor(groupInfo.getInviter());
        mAdapter.setListener(this);
        listView.setAdapter(mAdapter);

        // Groups are expanded by enum ordinal, so the adapter's group positions must follow the
        // order of ReviewGroupMemberAdapter.Type.
        listView.expandGroup(ReviewGroupMemberAdapter.Type.ADMIN.ordinal());
        listView.expandGroup(ReviewGroupMemberAdapter.Type.MEMBER.ordinal());
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-reads the whole text after every edit and lowercases it with the device
                // locale before filtering; clearing the box filters with an empty string.
                String filter = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.getFilter().filter(filter);
            }
        });
    }

    @Override
    public void onItemClick(Contact contact, int type, int position) {
        showContactCard(contact);
    }

    @Override
    public void goSocialUserMoments(Contact contact) {
        Intent intent = new Intent(ReviewGroupMembersActivity.this, SocialActivity.class);
        long temp_user_id = contact.getUserId();
        // For the user's own entry the nickname stored in preferences is shown instead of the
        // contact's display name, e.g. your own row opens SocialActivity titled with your saved
        // nickname.
        String displayName = contact.getAccountName().equals(account) ? PreferenceUtil.getInstance().getNickName(account) : contact.getNameForDisplay();
        intent.putExtra("KEY_TARGET_USER_ID",temp_user_id);
        intent.putExtra("KEY_TARGET_USER_DISPLAY_NAME",displayName);
        startActivity(intent);
    }

    public void showContactCard(Contact contact) {
        // Delegates to showUserContactCard, which this class inherits from BaseActivity.
        showUserContactCard(contact);
    }
}
