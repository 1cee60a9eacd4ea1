/*
 * Screen that lists the members of one group whose position is neither 9 nor 10. The user checks
 * some of them, and the screen asks the server to set position 9 for the checked members. onCreate
 * reads the group id from the launching intent, and initComponent builds the list from the group's
 * stored member JSON, fetching profiles for members not yet known locally. The chosen members are
 * held in selectContactList, which drives a horizontal strip of selected contacts and the count on
 * the add button. Strip taps, the tag screen and activity results all edit that list and then call
 * onMemberListChange. A separate invite path sends the checked names to the chatroom invite call
 * and handles the replies in AccountManagerHandler on the main thread.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableGroupListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ForwardTargetAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddGroupAdminActivity extends BaseActivity implements ExpandableGroupListAdapter.OnMemberListChangeListener, View.OnClickListener {

    private static final String TAG = AddGroupAdminActivity.class.getSimpleName();

    /**
     * REQ_SELECT_CONTACT results carry account names in the intent under PARAM_TAG_ADD_CONTACTS,
     * while REQ_SELECT_CONTACT_FROM_TAG results are read back from GlobalData instead.
     */
    public static final int REQ_SELECT_CONTACT = 0;
    public static final int REQ_SELECT_CONTACT_FROM_TAG = 1;

    //for intent parameter
    public static final String PARAM_CONTACT_LIST = "PARAM_CONTACT_LIST";
    public static final String PARAM_IS_INVITE = "PARAM_IS_INVITE";
    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";

    private ExpandableGroupListAdapter expandableGroupListAdapter;
    private EditText searchEditText;
    /**
     * While true, the back key only leaves search mode and rebuilds the options menu instead of
     * closing the screen.
     */
    private boolean fInSearch = false;
    /**
     * The members currently chosen. It feeds the selection strip, the add-button count and the tag
     * screen hand-off, and it is replaced wholesale when the tag screen returns.
     */
    private ArrayList<Contact> selectContactList;
    private Button btnAdd;
    private ProgressBar progressBar;

    /**
     * Read from the PARAM_GROUP_ID extra, where Bundle.getLong yields 0 if the extra is absent.
     * Every database lookup and server request on this screen uses this id.
     */
    private long groupId;
    private SecureCommDBManager dbManager;
    private ProgressDialog mProgress;
    /**
     * Gates the invite replies in AccountManagerHandler: while false, message 27 only hides the
     * progress bar.
     */
    private boolean fInvite = false;
    /**
     * Read by the invite path for the group id. The lookup in initComponent goes into a local of
     * the same name, not into this field.
     */
    private GroupInfo groupInfo = null;
    private int currentHandleIndex = 0;
    private JsonArray memeberArray;

    private AddGroupAdminActivity.AccountManagerHandler accountManagerHandler;
    private static SecureCommApplication secureCommApplication;
    private ImageButton btnClear;
    /**
     * Non-deleted contacts loaded once in initComponent. Names returned by the contact picker are
     * accepted only if they appear here.
     */
    private ArrayList<Contact> contactData;
    private RelativeLayout frameAddFromTag;
    private MenuItem menuAddItem;
    private Context mContext;
    ViewGroup forwardTargetLayout;
    RecyclerView forwardTargetRecyclerView;
    ForwardTargetAdapter forwardTargetAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_list);
        mContext = this;
        dbManager = SecureCommDBManager.getInstance(account);
        secureCommApplication = (SecureCommApplication)this.getApplication();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.groupId = getIntent().getExtras().getLong("PARAM_GROUP_ID");
        }
        // Ensures the selection list exists before initComponent hands it to the adapter and
        // checks its size.
        if (this.selectContactList == null) {
            this.selectContactList = new ArrayList<>();
        }
        changeFontSize = false;
        initToolbar();
        initComponent();
        // The no-argument Handler binds to the Looper of the thread running onCreate, the main
        // thread, so its replies can touch views directly.
        accountManagerHandler = new AddGroupAdminActivity.AccountManagerHandler(this, account);
    }

    /**
     * Joins the account names of the checked members with commas (checked a and b give "a,b") and
     * sends them with the saved token to the chatroom invite call. Replies are handled by
     * accountManagerHandler.
     */
    public void handleInviteProcess() {
        StringBuilder invitee = new StringBuilder();

        for (Contact item : expandableGroupListAdapter.getCheckedMemeberList()) {
            if (invitee.length() == 0)
                invitee.append(item.getAccountName());
            else
                invitee.append(",").append(item.getAccountName());
        }

        AccountManager.getInstance().inviteToChatroom(accountManagerHandler, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), invitee.toString());
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.btn_add_member);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode if it is active. Only a second press, outside search,
        // closes the screen.
        if (fInSearch) {
            fInSearch = false;
            invalidateOptionsMenu();
        } else {
            // An empty result intent with RESULT_CANCELED tells the caller the screen was left
            // without adding anyone.
            setResult(RESULT_CANCELED, new Intent());
            finishWithAnimate();
        }
    }

    private void initComponent() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // This local shadows the groupInfo field, so this lookup does not fill the field.
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
        contactData = dbManager.getAllContactsExcludeDeleted(true, true);

        ExpandableListView listView = findViewById(R.id.listContact);

        // members not known locally; their profiles are fetched afterwards
        ArrayList<String> profileFromNotHaveKeyList = new ArrayList<>();
        JsonArray mListArray;

        ArrayList<Contact> allContactList = new ArrayList<>();
        ArrayList<Contact> friendList = new ArrayList<>();
        try {
            // The member list is stored as a JSON array string. Each element is read through Tools
            // helpers for its name, position and user id.
            mListArray = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();

            for (int i = 0; i < mListArray.size(); i++)
            {
                JsonObject childObject = mListArray.get(i).getAsJsonObject();
                String uerName;
                uerName = Tools.getUerNameFromMemberList(childObject);

                // Entries without a name, and the signed-in account itself, are skipped, so the
                // user is never offered as a candidate.
                if (uerName.isEmpty() || uerName.equals(account))
                    continue;
                Contact contact = GlobalData.getInstance(account).getContact(uerName);

                // Members missing from the in-memory contact cache are stored as new contacts,
                // using the name as the display name. They are queued so their profiles are
                // fetched after the loop.
                if (contact == null) {
                    contact = dbManager.addContact(uerName, uerName, "", 0, false, false);
                    profileFromNotHaveKeyList.add(uerName);
                }
                contact.setGroupPrivileges(Tools.getGroupPositionFromMemberList(childObject));
                contact.setUserId(Tools.getGroupUserIdFromMemberList(childObject));

                // Members already at position 9 or 10 stay out of friendList, the only member list
                // given to the adapter, so they are not offered. updateMemberList writes 9, so a
                // promoted member drops out the next time this list is built.
                if (contact.getGroupPrivileges() == 9 || contact.getGroupPrivileges() == 10) {
                    allContactList.add(contact);
                } else {
                    friendList.add(contact);
                }
            }

            if (profileFromNotHaveKeyList.size() > 0) {
                // Tools.choppedList splits the unknown names using 999 as its size argument. Each
                // resulting piece goes to one profile request, observed on RxJava's single
                // background thread.
                Observable.fromIterable(Tools.choppedList(profileFromNotHaveKeyList, 999))
                        .observeOn(Schedulers.single())
                        .subscribe(item -> {
                            MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<String>(item));
                        });

            }


        } catch (Exception ex) {
            // Any failure, such as unparsable member JSON, is only logged. The adapter is still
            // built from whatever members were collected before the failure.
            Log.e(TAG, ex.getMessage());
        }


        // The adapter gets an empty first list and friendList second. Both the TAG and FRIEND
        // sections are then expanded by their enum ordinals.
        expandableGroupListAdapter = new ExpandableGroupListAdapter(new ArrayList<>(), friendList, this, account);
        expandableGroupListAdapter.setOnMemberChangListener(this);
        expandableGroupListAdapter.setCheckedMemberList(selectContactList);
        listView.setAdapter(expandableGroupListAdapter);
        listView.expandGroup(ExpandableGroupListAdapter.Type.TAG.ordinal());
        listView.expandGroup(ExpandableGroupListAdapter.Type.FRIEND.ordinal());

        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The query is lower-cased with the default locale before it goes to the adapter's
                // filter.
                String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                expandableGroupListAdapter.getFilter().filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only when the text has non-blank content. btnClear is
                // assigned just below, before any text can be typed.
                if (s.toString().trim().length() == 0)
                    btnClear.setVisibility(View.GONE);
                else
                    btnClear.setVisibility(View.VISIBLE);
            }
        });

        btnClear = findViewById(R.id.bt_clear);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(v -> searchEditText.setText(""));

        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);



        forwardTargetRecyclerView = findViewById(R.id.forwardTargetRecyclerView);
        forwardTargetLayout = findViewById(R.id.forwardTargetLayout);
        forwardTargetRecyclerView.setHasFixedSize(true);
        // A horizontal strip showing the selected contacts, fed by forwardTargetAdapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        forwardTargetRecyclerView.setLayoutManager(layoutManager);
        forwardTargetAdapter = new ForwardTargetAdapter(this, account);
        forwardTargetRecyclerView.setAdapter(forwardTargetAdapter);


        // Initial strip visibility follows the selection size. Later changes go through
        // onMemberListChange.
        if (selectContactList.size() == 0)
            forwardTargetLayout.setVisibility(View.GONE);
        else
            forwardTargetLayout.setVisibility(View.VISIBLE);
        // Tapping an item in the strip unchecks that contact. It is removed from the selection,
        // the adapter gets the shortened list, and the button and strip are refreshed.
        forwardTargetAdapter.setOnItemClickListener((view, obj, pos) -> {
            removeContactFromList(selectContactList, (Contact) obj);
            expandableGroupListAdapter.setCheckedMemberList(selectContactList);
            onMemberListChange();

        });
    }

    /**
     * Matches by account name rather than object identity and removes only the first match. If
     * nothing matches, the list is left untouched.
     */
    private void removeContactFromList(List<Contact> contactList, Contact item) {
        Iterator<Contact> iterator = contactList.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (item.getAccountName().equals(contact.getAccountName())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Sends one request that sets position 9 for every checked member of groupId, using the saved
     * account id and token. It does nothing when no member is checked. In the reply callback,
     * every view change is posted through runOnUiThread.
     */
    private void addMember() {

        if (expandableGroupListAdapter.getCheckedMemeberList().size() == 0) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        ArrayList<Contact> contactList = expandableGroupListAdapter.getCheckedMemeberList();
        List<Long> idList = new ArrayList<Long>();
        for (Contact contact: contactList) {
            idList.add(contact.getUserId());
        }
        AccountManager.getInstance().setMultiGroupPosition(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject json = (JSONObject) object;
                try {
                    int status = json.getInt("status");

                    // Status 1 closes the screen and writes position 9 into the stored member
                    // list. updateMemberList runs on the callback's own thread, not inside the
                    // posted UI task.
                    if (status == 1) {
                        runOnUiThread(() -> finishWithAnimate());
                        updateMemberList(contactList);
                    } else if (status == 31) {
                        // Status 31 shows the no-permission dialog and leaves the screen open with
                        // the selection intact.
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            progressBar.setVisibility(View.INVISIBLE);
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.tittle_no_permission))
                                    .setMessage(mContext.getString(R.string.text_no_permission))
                                    .setPositiveButton(R.string.btn_ok, null).show();

                        });
                    } else if (status == 57) {
                        // Status 57 shows the admin-limit message, and the screen closes only when
                        // OK is pressed.
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            progressBar.setVisibility(View.INVISIBLE);
                            new AlertDialog.Builder(mContext)
                                    .setMessage(mContext.getString(R.string.group_admin_limit_desc))
                                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                                        finishWithAnimate();
                                    }).show();

                        });
                    } else {
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            progressBar.setVisibility(View.INVISIBLE);
                            // Any other status is appended to the service-error text: status 42,
                            // for example, gives that text followed by " (42)".
                            String resultStr = getString(R.string.info_service_error) + " (" + status + ")";
                            showToast(resultStr);
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        progressBar.setVisibility(View.INVISIBLE);
                        // A reply without a readable integer status is reported the same way,
                        // using -1 as the status.
                        String resultStr = getString(R.string.info_service_error) + " (-1)";
                        showToast(resultStr);
                    });
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                // A failed request hides both progress indicators and shows the generic error
                // toast, leaving the selection as it was.
                runOnUiThread(() -> {
                    hideProgressDialog();
                    progressBar.setVisibility(View.INVISIBLE);
                    showErrorToast();
                });
            }
        }, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), groupId, contactList, 9);
    }

    // Stores position 9 for the given contacts in the cached group member list
    private void updateMemberList(List<Contact> contactList) {
        // Reloads the group from the database so the edit starts from the stored member JSON.
        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
         try {
             JSONArray jsonMemberList = new JSONArray(groupInfo.getMemberList());
                for (Contact contact: contactList) {
                    for(int i = 0; i < jsonMemberList.length(); i++) {
                        JSONObject jsonMemberObj = jsonMemberList.getJSONObject(i);
                        // Members are matched on the userName key against the contact's account
                        // name. The inner loop stops at the first match, and contacts with no
                        // matching entry are left unchanged.
                        if (jsonMemberObj.getString("userName").equals(contact.getAccountName())) {
                            jsonMemberObj.put("position", 9);
                            break;
                        }
                    }
                }
             // The whole array is written back in one update. If anything above throws, nothing is
             // written and no error is reported.
             SecureCommDBManager.getInstance(account).updateGroupMember(groupId, jsonMemberList.toString());
         } catch (Exception ex) {

         }
    }

    @Override
    public void onMemberListChange() {
        // With nothing selected, the button is disabled and reset to its plain label and the strip
        // is hidden. Otherwise the label gets the count: three selected contacts give the btn_add
        // text followed by "(3)".
        if (selectContactList.size() == 0) {
            btnAdd.setEnabled(false);
            btnAdd.setText(R.string.btn_add);
            btnAdd.setBackgroundResource(R.drawable.disable_square_button_selector);
            forwardTargetLayout.setVisibility(View.GONE);
        }
         else  {
            btnAdd.setEnabled(true);
            String resultStr = getString(R.string.btn_add) + "(" + selectContactList.size() + ")";

            btnAdd.setText(resultStr);
            btnAdd.setBackgroundResource(R.drawable.square_button_selector);
            forwardTargetLayout.setVisibility(View.VISIBLE);
             // The strip receives the selection only in this non-empty branch. When the selection
             // is empty, the strip is hidden instead.
             forwardTargetAdapter.setContactItems(selectContactList);
        }
    }

    @Override
    public void onTagItemClick(TagBean tagBean) {
        // A tag row opens the tag member screen instead of checking anyone here.
        goTagsMemberCheckActivity(tagBean);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar add action runs the same path as the add button. The call still falls
        // through to the superclass.
        if (id == R.id.add_action) {
            addMember();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd: {
                addMember();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returned names are accepted only if they belong to a contact in contactData and are not
        // already selected. For example, with [a] selected and [a, b] returned, both known, only b
        // is added.
        if(requestCode == REQ_SELECT_CONTACT && resultCode == RESULT_OK) {
            ArrayList<String> selectedContactList = data.getStringArrayListExtra("PARAM_TAG_ADD_CONTACTS");
            if (selectedContactList != null && selectedContactList.size() > 0 && contactData.size() > 0) {
                for (int i = 0; i < selectedContactList.size(); i++) {
                    String contactAccountName = selectedContactList.get(i);
                    boolean isFriend = false;
                    for (int j = 0; j < contactData.size(); j++) {
                        if (contactAccountName.equals(contactData.get(j).getAccountName())) {
                            isFriend = true;
                            break;
                        }
                    }
                    if (isFriend) {
                        boolean found = false;
                        for (int j = 0; j < selectContactList.size(); j++) {
                            if (selectContactList.get(j).getAccountName().equals(contactAccountName)){
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // The accepted contact is loaded from the database by account name and
                            // appended to the selection.
                            final Contact contact = dbManager.getContactByAccountName(contactAccountName);
                            selectContactList.add(contact);
                        }
                    }
                }
                // The adapter's checks and the button are refreshed only when at least one name
                // came back and contactData is non-empty.
                expandableGroupListAdapter.setCheckedMemberList(selectContactList);
                onMemberListChange();
            }
        } else if(requestCode == REQ_SELECT_CONTACT_FROM_TAG) {
            // The tag screen's selection comes back through GlobalData, not the intent. The result
            // code is not checked, and this list replaces the whole selection.
            selectContactList = GlobalData.getInstance(account).getParamContact("PARAM_SELECTED_CONTACT_LIST");
            expandableGroupListAdapter.setCheckedMemberList(selectContactList);
            forwardTargetAdapter.setContactItems(selectContactList);
            onMemberListChange();

        }
    }

    private void goTagsMemberCheckActivity(TagBean tagBean) {
        final Intent intent = new Intent(this, TagsMemberCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TAG_NAME", tagBean.getTagName());
        bundle.putLong("PARAM_TAG_ID", tagBean.getTagId());
        intent.putExtras(bundle);
        // The current selection is placed in GlobalData under the same key that onActivityResult
        // reads back when this request returns.
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", selectContactList);
        goActivityForResult(intent, REQ_SELECT_CONTACT_FROM_TAG);
    }

    /**
     * Static handler that dispatches invite replies by message code and reads the activity's
     * fields directly through the reference given at construction.
     */
    public static class AccountManagerHandler extends Handler {
        private String account;
        private AddGroupAdminActivity createGroupActivity;

        public AccountManagerHandler(AddGroupAdminActivity createGroupActivity, String account) {
            this.createGroupActivity = createGroupActivity;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Code 27 carries an InviteeData reply. Its status is acted on only when fInvite
                // is set.
                case 27:
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);
                    InviteeData inviteeData = (InviteeData)msg.obj;

                    if (createGroupActivity.fInvite) {
                        if (inviteeData.getStatus() == 1) {
                            if (createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();

                            String blockInvitee = "";
                            // When the reply lists blocking invitees and exactly one member was
                            // checked, a dialog is shown and the screen stays open. With several
                            // members checked, the screen closes regardless.
                            if (inviteeData.getBlockByInvitees() != null && !inviteeData.getBlockByInvitees().isEmpty() &&
                                    createGroupActivity.expandableGroupListAdapter.getCheckedMemeberList().size() == 1 ) {
                                new AlertDialog.Builder(createGroupActivity, Tools.getResourceId(createGroupActivity,R.attr.customDialogStyleMoreWidth))
                                        .setTitle("")
                                        .setMessage(R.string.item_group_block_msg)
                                        .setPositiveButton(createGroupActivity.getString(R.string.btn_ok), null).show();
                                break;
                            }

                            for (Contact item : createGroupActivity.expandableGroupListAdapter.getCheckedMemeberList()) {
                                if (blockInvitee.isEmpty())
                                    blockInvitee += item.getAccountName();
                                else
                                    blockInvitee += "," + item.getAccountName();
                            }

                            // The screen closes first, then the group's info is requested from the
                            // server by its id.
                            createGroupActivity.finish();
                            RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(createGroupActivity.groupInfo.getId());

                        } else if (inviteeData.getStatus() == 56) {
                            // Status 56 shows the group-member-limit toast. Any other status shows
                            // the server's own message text.
                            if (createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();
                            Toast.makeText(createGroupActivity, R.string.group_member_limit, Toast.LENGTH_LONG).show();
                        } else {
                            if (createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();
                            Toast.makeText(createGroupActivity, inviteeData.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Codes 26 and 28 share one path: both progress indicators are cleared and a
                // generic service-error toast is shown.
                case 26:
                case 28:
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);
                    if (createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                        createGroupActivity.mProgress.dismiss();
                    Toast.makeText(createGroupActivity, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    break;
                // Code 31 shows the same no-permission dialog as status 31 in addMember, but it
                // leaves mProgress as it is.
                case 31: {
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);

                    new AlertDialog.Builder(createGroupActivity)
                            .setTitle(createGroupActivity.getString(R.string.tittle_no_permission))
                            .setMessage(createGroupActivity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null).show();

                    break;
                }
            }
        }
    }
}
