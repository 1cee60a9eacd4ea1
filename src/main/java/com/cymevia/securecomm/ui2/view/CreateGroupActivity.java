/*
 * Builds a new group from the user's contacts and a chosen name, then creates it on the server.
 * onCreate fills the adapter with every contact except the user's own account, pre-checks a
 * contact passed in the intent, and wires search and the Create button. The adapter reports each
 * check change through onMemberListChange, which keeps the button enabled only while someone is
 * checked. createGroup sends the name and the checked account names, and on a status of 1 stores
 * the group locally, makes it current and finishes with its id.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.CreateGroupListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Creates a group: the user names it and picks friends (a contact passed in KEY_CONTACT starts
 * picked). On success the new group id is returned in PARAM_NEW_GROUP and the group is set on
 * DataManager as the current group.
 */
public class CreateGroupActivity extends BaseActivity implements CreateGroupListAdapter.OnMemberListChangeListener {
    private static final String TAG = CreateGroupActivity.class.getSimpleName();

    private CreateGroupListAdapter adapter;

    Toolbar toolbar;
    EditText editGroupName;
    EditText searchEditText;
    ListView listContact;
    Button btnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        toolbar = findViewById(R.id.toolbar);
        editGroupName = findViewById(R.id.editGroupName);
        searchEditText = findViewById(R.id.searchEditText);
        listContact = findViewById(R.id.listContact);
        btnCreate = findViewById(R.id.btnCreate);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_create_group);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<Contact> friends = new ArrayList<>();
        // The user's own account is skipped, so it can never be picked as a member.
        for (Contact contact : SecureCommDBManager.getInstance(account).getAllContacts(true, true)) {
            if (!contact.getAccountName().equals(account)) {
                friends.add(contact);
            }
        }
        adapter = new CreateGroupListAdapter(this, friends, false, null, account);
        adapter.setOnMemberChangListener(this);
        // The preset is matched by account name against friends, so one not in that list, such as
        // the user's own account, leaves nothing checked.
        Contact preset = getIntent().getParcelableExtra("KEY_CONTACT");
        if (preset != null) {
            ArrayList<Contact> checked = new ArrayList<>();
            for (Contact contact : friends) {
                if (contact.getAccountName().equals(preset.getAccountName())) {
                    checked.add(contact);
                }
            }
            adapter.setCheckedMemberList(checked);
        }
        listContact.setAdapter(adapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                adapter.getFilter().filter(editable.toString().toLowerCase(Locale.getDefault()));
            }
        });

        btnCreate.setOnClickListener(v -> createGroup());
        // Sets the starting state: enabled only if the preset contact was found among friends.
        updateCreateButton();
    }

    @Override
    public void onMemberListChange(Contact contact, boolean fSelect) {
        updateCreateButton();
    }

    private void updateCreateButton() {
        btnCreate.setEnabled(adapter.getCheckedMemeberList().size() > 0);
    }

    private void createGroup() {
        ArrayList<Contact> members = adapter.getCheckedMemeberList();
        // Checked again here because the list is read afresh at the click.
        if (members.isEmpty()) {
            return;
        }
        // Only trimmed; an empty name is sent as an empty string.
        String groupName = editGroupName.getText().toString().trim();
        JSONObject body = new JSONObject();
        try {
            JSONArray memberArray = new JSONArray();
            for (Contact contact : members) {
                memberArray.put(contact.getAccountName());
            }
            body.put("name", groupName);
            // For example, two picked contacts give {"name":"Team","members":["a1","b2"]}; the
            // creator's own account is not put in members.
            body.put("members", memberArray);
        } catch (Exception e) {
            showErrorToast();
            return;
        }

        showProgressDialog();
        AccountManager.getInstance().createChatroomV2(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                hideProgressDialog();
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");
                    if (status != 1) {
                        // A status other than 1 is shown with its own code; -1 below marks a
                        // failed request and -2 a response that could not be read or stored.
                        showErrorToast(status);
                        return;
                    }
                    long groupId = jsonObject.getLong("chatroom_id");
                    // A local row for the new id is made first so getGroupInfoById can read it
                    // back and hand it to DataManager.
                    SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
                    GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                    DataManager.getInstance().setCurrentGroup(groupInfo);
                    // Returning the id and finishing are posted to the UI thread rather than run
                    // in the callback.
                    runOnUiThread(() -> {
                        Intent intent = new Intent();
                        intent.putExtra("PARAM_NEW_GROUP", groupId);
                        setResult(RESULT_OK, intent);
                        finishWithAnimate();
                    });
                } catch (Exception e) {
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), body);
    }
}
