/*
 * Shows the admins, members and bots of one group in an ExpandableListView whose sections always
 * stay open. onCreate finds the group and sets up the toolbar and the add button. onResume reloads
 * the group from the database and builds a new adapter each time, so changes made in the admin
 * picker show up on return. Tapping a contact who is a friend and is not the current account opens
 * that contact's chat. A RESULT_OK from the picker is passed on to this screen's caller.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui2.view.adapter.AdminSettingListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

/**
 * Group admin setting: lists the group's admins, members and bots (Tools.getGroupSections); the
 * add action (toolbar button) opens the picker that makes members admins. The group is the one set
 * on DataManager by the caller, or the one whose id comes in KEY_GROUP_INFO.
 */
public class AdminSettingActivity extends BaseActivity implements AdminSettingListAdapter.EventListener {
    private static final String TAG = AdminSettingActivity.class.getSimpleName();
    private static final int REQ_ADD_ADMIN = 1;

    private GroupInfo groupInfo;
    private AdminSettingListAdapter adapter;

    Toolbar toolbar;
    ExpandableListView listContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_setting);

        // The id is -1 when the extra is missing. The group held in DataManager is reused only
        // when its id matches, otherwise the group is looked up in the database.
        long groupId = getIntent().getLongExtra("KEY_GROUP_INFO", -1L);
        GroupInfo current = DataManager.getInstance().getCurrentGroup();
        groupInfo = current != null && current.getId() == groupId ? current
                : SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        // Everything after this point uses groupInfo, so the screen closes when the group cannot
        // be found.
        if (groupInfo == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        listContact = findViewById(R.id.listContact);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.text_group_admin);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The picker gets the group id under PARAM_GROUP_ID. Its result comes back to
        // onActivityResult under REQ_ADD_ADMIN.
        findViewById(R.id.btnAddAdmin).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddGroupAdminActivity.class);
            intent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
            goActivityForResult(intent, REQ_ADD_ADMIN);
        });

        listContact.setGroupIndicator(null);
        // Returning true consumes the header click, so a section can never be collapsed.
        // setGroupIndicator(null) also hides the expand arrow.
        listContact.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMembers();
    }

    private void loadMembers() {
        // When the database returns null, the previous groupInfo is kept and the list is rebuilt
        // from it.
        GroupInfo latest = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
        if (latest != null) {
            groupInfo = latest;
        }
        // Sections 0 to 3 are passed to the adapter in that order, so getGroupSections must return
        // at least four lists.
        ArrayList<ArrayList<Contact>> sections = Tools.getGroupSections(groupInfo, account);
        adapter = new AdminSettingListAdapter(this, sections.get(0), sections.get(1), sections.get(2), sections.get(3), account);
        adapter.setListener(this);
        listContact.setAdapter(adapter);
        // A new adapter starts with its groups collapsed, so every group is expanded after each
        // reload.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listContact.expandGroup(i);
        }
    }

    @Override
    public void onItemClick(Contact contact, int group, int position) {
        // Null entries, the current account and contacts who are not friends do nothing when
        // tapped.
        if (contact == null || contact.getAccountName().equals(account) || !contact.isFriend()) {
            return;
        }
        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivity(intent);
    }

    @Override
    public void checkedChange(ArrayList<Contact> checkedList) {
        // This screen does not switch the adapter to multi-select.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is set without finishing, so the caller learns that admins changed whenever
        // this screen closes.
        if (requestCode == REQ_ADD_ADMIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
    }
}
