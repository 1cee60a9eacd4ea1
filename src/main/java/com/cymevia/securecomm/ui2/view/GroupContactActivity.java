package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui2.view.adapter.GroupContactListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Member list of a group. The group is the one set on DataManager by the caller, or the one whose
 * id comes in KEY_GROUP_INFO. Members are split into admins, friends and non-friends, and the
 * room's bots follow (Tools.getGroupSections); the first row adds members, and tapping a friend
 * opens the chat with them. With KEY_SHOW_LIST the screen only lists
 * the account names given in KEY_MEMBER_LIST (e.g. the members who liked a post), without a group.
 */
public class GroupContactActivity extends BaseActivity implements GroupContactListAdapter.EventListener {
    private static final String TAG = GroupContactActivity.class.getSimpleName();

    /**
     * The running screen, or null. The call screen uses it to return here after a call.
     */
    public static GroupContactActivity instance;

    private GroupInfo groupInfo;
    private boolean showList;
    private ArrayList<String> showMemberList;
    private GroupContactListAdapter adapter;

    Toolbar toolbar;
    ExpandableListView listContact;
    EditText searchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contact);
        instance = this;

        showList = getIntent().getBooleanExtra("KEY_SHOW_LIST", false);
        if (showList) {
            showMemberList = getIntent().getStringArrayListExtra("KEY_MEMBER_LIST");
            initView();
            return;
        }
        long groupId = getIntent().getLongExtra("KEY_GROUP_INFO", -1L);
        GroupInfo current = DataManager.getInstance().getCurrentGroup();
        if (current != null && current.getId() == groupId) {
            groupInfo = current;
        } else {
            groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        }
        if (groupInfo == null) {
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        listContact = findViewById(R.id.listContact);
        searchEditText = findViewById(R.id.searchEditText);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(showList ? getString(R.string.item_likes) : groupInfo.getGroupName());
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listContact.setGroupIndicator(null);
        // Section headers stay open.
        listContact.setOnGroupClickListener((parent, v, groupPosition, id) -> true);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (adapter != null) {
                    adapter.getFilter().filter(editable.toString().toLowerCase(Locale.getDefault()));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMembers();
    }

    private void loadMembers() {
        ArrayList<ArrayList<Contact>> sections;
        if (showList) {
            sections = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                sections.add(new ArrayList<>());
            }
            for (String member : showMemberList) {
                if (member.isEmpty()) {
                    continue;
                }
                Contact contact = getOrCreateContact(member);
                sections.get(contact.isFriend() || member.equals(account) ? 1 : 2).add(contact);
            }
        } else {
            // Members may have changed while another screen was on top.
            GroupInfo latest = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
            if (latest != null) {
                groupInfo = latest;
            }
            sections = Tools.getGroupSections(groupInfo, account);
        }

        adapter = new GroupContactListAdapter(this, sections.get(0), sections.get(1), sections.get(2), sections.get(3), account);
        adapter.showList = showList;
        adapter.setListener(this);
        listContact.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listContact.expandGroup(i);
        }
        if (searchEditText.getText().length() > 0) {
            adapter.getFilter().filter(searchEditText.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    private Contact getOrCreateContact(String accountName) {
        Contact contact = GlobalData.getInstance(account).getContact(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        }
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0L, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    @Override
    public void onItemClick(Contact contact, int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // The first action row adds members.
            if (childPosition == 0) {
                Intent intent = new Intent(this, InviteActivity.class);
                intent.putExtra("PARAM_IS_INVITE", true);
                intent.putExtra("PARAM_GROUP_INFO", groupInfo);
                intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
                goActivity(intent);
            }
            return;
        }
        if (contact == null || contact.getAccountName().equals(account) || !contact.isFriend()) {
            return;
        }
        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivity(intent);
    }

    @Override
    public void checkedChange(ArrayList<Contact> selectedList) {
        // This screen does not switch the adapter to multi-select.
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
