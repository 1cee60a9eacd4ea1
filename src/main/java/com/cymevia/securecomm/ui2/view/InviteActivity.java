/*
 * Lets the user pick contacts either to invite into an existing group chat or to hand back to the
 * calling screen, depending on the PARAM_IS_INVITE extra. The candidate list comes from the
 * database, minus the signed-in account or current group members, with duplicate account names
 * dropped. The running selection, selectContactList, is shared by the expandable contact/tag list,
 * the horizontal strip of picked contacts and the tag sub-screen, which receives it through
 * GlobalData. In invite mode the request is sent through AccountManager, and AccountManagerHandler
 * reports the outcome on the main thread.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.ProgressDialog;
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
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableGroupListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ForwardTargetAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InviteActivity extends BaseActivity implements ExpandableGroupListAdapter.OnMemberListChangeListener, View.OnClickListener {

    /**
     * Extra keys read in onCreate; PARAM_CONTACT_LIST carries the preselected contacts in and the
     * checked contacts back out in the result.
     */
    public static final String PARAM_IS_INVITE = "PARAM_IS_INVITE";
    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
    public static final String PARAM_CONTACT_LIST = "PARAM_CONTACT_LIST";

    /**
     * Request codes told apart in onActivityResult; REQ_SELECT_CONTACT_FROM_TAG is used when the
     * tag screen is opened.
     */
    public static final int REQ_SELECT_CONTACT = 0;
    public static final int REQ_SELECT_CONTACT_FROM_TAG = 1;
    private static final String TAG = InviteActivity.class.getSimpleName();
    private static SecureCommApplication secureCommApplication;
    /**
     * While true, the back key only leaves search mode instead of closing the screen.
     */
    private boolean fInSearch = false;
    /**
     * Chooses the mode: true sends an invite to groupInfo's chat room, false returns the selection
     * as the activity result.
     */
    private boolean fInvite = false;
    private GroupInfo groupInfo =null;

    private ProgressDialog mProgress;
    private MenuItem menuAddItem;

    /// UI Properties
    private ArrayList<Contact> contactData;
    /**
     * Current selection; it is made non-null in onCreate, so later size checks need no null guard.
     */
    private ArrayList<Contact> selectContactList;

    private ExpandableGroupListAdapter expandableGroupListAdapter;
    private ProgressBar progressBar;

    /**
     * Parsed group member list, set only in invite mode when the group's member string is not
     * empty.
     */
    private JsonArray memeberArray;
    private int currentHandleIndex = 0;

    private SecureCommDBManager dbManager;
    private EditText searchEditText;
    private ImageButton btnClear;
    private Button btnAdd;
    private RelativeLayout frameAddFromTag;

    ///for member
    ForwardTargetAdapter forwardTargetAdapter;
    RecyclerView forwardTargetRecyclerView;
    ViewGroup forwardTargetLayout;

    /**
     * Receives invite results; its activity reference is cleared in onDestroy.
     */
    private AccountManagerHandler accountManagerHandler;


    /**
     * Joins the checked members' account names with commas, for example userA and userB give
     * "userA,userB", then sends them with the account token and the group id. The reply comes back
     * as a Message on accountManagerHandler, so groupInfo must be set, as it is in invite mode.
     */
    public void handleInviteProcess()
    {
    {
        StringBuilder memberListString = new StringBuilder();
        List<Contact> selectMemberList = expandableGroupListAdapter.getCheckedMemeberList();
        for (Contact c : selectMemberList) {
            // The comma is added only before the second and later names, so the string never has a
            // leading or trailing comma.
            if (memberListString.length() == 0) {
                memberListString.append(c.getAccountName());
            } else {
                memberListString.append(",");
                memberListString.append(c.getAccountName());
            }
        }
        AccountManager.getInstance().inviteToChatroom(accountManagerHandler, account, PreferenceUtil.getInstance().getToken(account), groupInfo.getId(), memberListString.toString());
    }

}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_list);

        dbManager = SecureCommDBManager.getInstance(account);
        secureCommApplication = (SecureCommApplication) getApplication();

        // Extras are read before initComponent because its filtering depends on fInvite and
        // groupInfo.
        if (getIntent().getExtras() != null) {
            fInvite = getIntent().getExtras().getBoolean(PARAM_IS_INVITE, fInvite);
            groupInfo = getIntent().getExtras().getParcelable(PARAM_GROUP_INFO);
            selectContactList = getIntent().getExtras().getParcelableArrayList(PARAM_CONTACT_LIST);

        }

        if(selectContactList == null)
            selectContactList = new ArrayList<>();

        changeFontSize = false;
        initToolbar();
        initComponent();

        // The handler is created after the UI, which is safe because an invite can only be sent
        // from a later user action.
        accountManagerHandler = new AccountManagerHandler(InviteActivity.this,account);
    }

    @Override
    protected void onDestroy() {
        // With the reference cleared, a result that arrives late returns early in handleMessage
        // and does not touch the finished activity.
        if (accountManagerHandler != null)
            accountManagerHandler.createGroupActivity = null;
        super.onDestroy();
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
        // In search mode, back only leaves search and rebuilds the options menu; otherwise the
        // screen closes with RESULT_CANCELED.
        if (fInSearch) {
            fInSearch = false;
            invalidateOptionsMenu();
        } else {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finishWithAnimate();
        }
    }

    private void initComponent() {

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        ArrayList<Contact> tmpContact=  dbManager.getAllContactsExcludeDeleted(true, true);

        contactData = tmpContact;
        ExpandableListView expandableListView = findViewById(R.id.listContact);

        // Outside invite mode, or when the group has no members yet, only the first contact whose
        // name equals the signed-in account is removed. This branch still reads groupInfo in
        // invite mode, so the extra must be present then.
        if(!fInvite || groupInfo.getMemberList().isEmpty())
        {
            for(int i=0;i<contactData.size();i++)
                if(contactData.get(i).getAccountName().equals(account))
                {
                    contactData.remove(i);
                    break;
                }
        }else
        {
            // The member list is a JSON array string, and Tools extracts a user name from each of
            // its objects.
            memeberArray = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();

            // Each member entry removes at most one contact: the first whose name equals that
            // member, or failing that the first with the signed-in account.
            for(int i=0;i<memeberArray.size();i++) {
                int delIndex = -1;
                String memberName = Tools.getUerNameFromMemberList(memeberArray.get(i).getAsJsonObject());
                for(int y=0;y<contactData.size();y++) {
                    if( contactData.get(y).getAccountName().equals(memberName))
                    {
                        delIndex = y;
                        break;
                    }
                }
                // This fallback runs only when no contact matched the member. Example: members
                // [userA, self] with contacts [self, userA, userB]; userA removes index 1, then
                // self removes index 0, leaving [userB].
                for(int y=0;delIndex == -1 && y<contactData.size();y++) {
                    if(contactData.get(y).getAccountName().equals(account))
                    {
                        delIndex = y;
                        break;
                    }
                }
                if(delIndex !=-1 && delIndex < contactData.size()) {
                    contactData.remove(delIndex);
                }
            }
        }

        /**
         * 聯絡人中有相同的帳號時,保留第一個作為ui顯示用
         */
        ArrayList<Contact> memberList = new ArrayList<>();
        // The deduplicated list starts as a full copy; the set records names already seen, and
        // each later contact with a seen name is removed from the copy, while contactData itself
        // keeps every entry.
        Set<String> memebersSet = new HashSet<>();
        memberList.addAll(contactData);
        for (int i = 0;i<contactData.size();i++) {
            Contact contact = contactData.get(i);
            if (memebersSet.contains(contact.getAccountName())) {
                memberList.remove(contact);
            } else {
                memebersSet.add(contact.getAccountName());
            }
        }

        ArrayList<TagBean> tagInfoAndMembers = dbManager.getTagInfoAndMembers();
        // Tags and friends are the two groups of the list; both are expanded at start so the
        // preselected checks are visible.
        expandableGroupListAdapter = new ExpandableGroupListAdapter(tagInfoAndMembers,memberList, this, account);
        expandableGroupListAdapter.setOnMemberChangListener(this);
        expandableGroupListAdapter.setCheckedMemberList(selectContactList);
        expandableListView.setAdapter(expandableGroupListAdapter);
        expandableListView.expandGroup(ExpandableGroupListAdapter.Type.TAG.ordinal());
        expandableListView.expandGroup(ExpandableGroupListAdapter.Type.FRIEND.ordinal());

        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button appears only when the text has something other than whitespace.
                if (s.toString().trim().length() == 0) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs after every edit, on the text lowercased in the default locale.
                String filterText = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                expandableGroupListAdapter.getFilter().filter(filterText);
            }
        });

        // btnClear is assigned after the watcher is registered; the watcher only fires on user
        // typing, by which time the field is set.
        btnClear = findViewById(R.id.bt_clear);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(v -> searchEditText.setText(""));

        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        forwardTargetRecyclerView = findViewById(R.id.forwardTargetRecyclerView);
        forwardTargetLayout =  findViewById(R.id.forwardTargetLayout);
        forwardTargetRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        forwardTargetRecyclerView.setLayoutManager(llm);
        forwardTargetAdapter = new ForwardTargetAdapter(this,account);
        forwardTargetRecyclerView.setAdapter(forwardTargetAdapter);
        forwardTargetAdapter.setContactItems(selectContactList);


        // The strip of picked contacts is hidden while the selection is empty.
        if(selectContactList.size() == 0 )
            forwardTargetLayout.setVisibility(View.GONE);
        else
            forwardTargetLayout.setVisibility(View.VISIBLE);

        // Tapping a picked contact in the strip removes it, re-syncs the list's check marks and
        // refreshes the add button.
        forwardTargetAdapter.setOnItemClickListener((view,contact,index) -> {
            removeContactFromList(selectContactList, (Contact)contact);
            expandableGroupListAdapter.setCheckedMemberList(selectContactList);
            onMemberListChange();
        });

    }

    /**
     * Matches by account name rather than by object, so a Contact from another source still
     * removes the selected entry; only the first match is removed.
     */
    private void removeContactFromList(List<Contact> selectContactList, Contact contact) {
        for (Iterator<Contact> iterator = selectContactList.iterator(); iterator.hasNext();) {
            Contact selectContact = iterator.next();
            if (contact.getAccountName().equals(selectContact.getAccountName())) {
                iterator.remove();
                break;
            }
        }
    }

    private void addMember() {

        // The progress bar is shown first and hidden again on an empty selection; in invite mode
        // it stays visible until the handler reports back.
        progressBar.setVisibility(View.VISIBLE);

        if (fInvite) {
            if (expandableGroupListAdapter.getCheckedMemeberList().size() == 0) {
                Toast.makeText(this, R.string.info_select_member, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            handleInviteProcess();
        } else {
            // Outside invite mode an empty selection returns silently, with no toast.
            if (expandableGroupListAdapter.getCheckedMemeberList().size() == 0) {
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            Intent data = new Intent();
            data.putExtra(PARAM_CONTACT_LIST, expandableGroupListAdapter.getCheckedMemeberList());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onMemberListChange() {

        // The button state follows selectContactList: none selected disables it, and three
        // selected label it with the add text followed by "(3)".
        if (selectContactList.size() == 0) {
            btnAdd.setEnabled(false);
            String disableText = getString(R.string.btn_add);
            btnAdd.setText(disableText);
            btnAdd.setBackgroundResource(R.drawable.disable_square_button_selector);
            forwardTargetLayout.setVisibility(View.GONE);

        } else {
            btnAdd.setEnabled(true);
            String sb = getString(R.string.btn_add) + "(" + selectContactList.size() + ")";
            btnAdd.setText(sb);
            btnAdd.setBackgroundResource(R.drawable.square_button_selector);
            forwardTargetLayout.setVisibility(View.VISIBLE);
            forwardTargetAdapter.setContactItems(selectContactList);
        }
    }

    @Override
    public void onTagItemClick(TagBean tagBean) {
        goTagsMemberCheckActivity(tagBean);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action and the add button both go through addMember.
        if (item.getItemId() == R.id.add_action) {
            addMember();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            addMember();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each returned account name is added only if it is among the offered contacts and not
        // already selected; the Contact is reloaded from the database by name. Nothing is added
        // when contactData is empty.
        if (requestCode == REQ_SELECT_CONTACT) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> tagContactMembers = data.getStringArrayListExtra("PARAM_TAG_ADD_CONTACTS");
                if (tagContactMembers != null && tagContactMembers.size() > 0 && contactData.size() > 0) {
                    for (int i = 0; i < tagContactMembers.size(); i++) {
                        String myAccountName = tagContactMembers.get(i);
                        boolean fin = false;

                        /// check contact data
                        for (int y = 0; y < contactData.size(); y++) {
                            if (myAccountName.equals(contactData.get(y).getAccountName())) {
                                fin = true;
                                break;
                            }
                        }

                        /// check selected contacts
                        if (fin) {
                            boolean fSelect = false;
                            for (int y = 0; y < selectContactList.size(); y++) {
                                if (selectContactList.get(y).getAccountName().equals(myAccountName)) {
                                    fSelect = true;
                                    break;
                                }
                            }
                            if (!fSelect) {
                                Contact c = dbManager.getContactByAccountName(myAccountName);
                                selectContactList.add(c);
                            }
                        }
                    }
                    expandableGroupListAdapter.setCheckedMemberList(selectContactList);
                    onMemberListChange();
                }
            }
        }
        else if (requestCode == REQ_SELECT_CONTACT_FROM_TAG) {
            selectContactList = GlobalData.getInstance(account).getParamContact("PARAM_SELECTED_CONTACT_LIST");
            expandableGroupListAdapter.setCheckedMemberList(selectContactList);
            forwardTargetAdapter.setContactItems(selectContactList);
            onMemberListChange();
        }

    }

    /**
     * The current selection is stored in GlobalData before the launch, so the tag screen starts
     * from it and hands back its edited version under the same key.
     */
    private void goTagsMemberCheckActivity(TagBean tagBean) {
        Intent intent = new Intent(this, TagsMemberCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TAG_NAME", tagBean.getTagName());
        bundle.putLong("PARAM_TAG_ID", tagBean.getTagId());
        intent.putExtras(bundle);
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", selectContactList);
        this.goActivityForResult(intent, REQ_SELECT_CONTACT_FROM_TAG);
    }

    /**
     * A static nested handler that holds the activity in an explicit field, so the reference can
     * be dropped in onDestroy.
     */
    public static class AccountManagerHandler extends Handler {
        private String account;
        private InviteActivity createGroupActivity;

        public  AccountManagerHandler(InviteActivity createGroupActivity, String account) {
            this.createGroupActivity = createGroupActivity;
            this.account = account;

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (createGroupActivity == null)
                return;
            switch (msg.what) {
                // no permission
                case 31: {
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(createGroupActivity)
                            .setTitle(createGroupActivity.getString(R.string.tittle_no_permission))
                            .setMessage(createGroupActivity.getString(R.string.text_no_permission))
                            .setPositiveButton(R.string.btn_ok, null)
                            .show();
                    break;
                }
                // invite to chatroom result
                case 27:
                    // The group info is refreshed from the API before the status is checked, so it
                    // runs on any invite reply; the status is then acted on only in invite mode.
                    RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(createGroupActivity.groupInfo.getId());
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);
                    InviteeData inviteeData = (InviteeData) msg.obj;
                    if (createGroupActivity.fInvite) {

                        // On status 1, when exactly one member was invited and the reply lists
                        // blockers, a block dialog is shown and the screen stays open; otherwise
                        // it closes. Status 56 shows the member-limit toast, and any other status
                        // shows the server's message.
                        if( inviteeData.getStatus() == 1)
                        {
                            if(createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();

                            String errorInfo = "";
                            if (inviteeData.getBlockByInvitees() != null && !inviteeData.getBlockByInvitees().isEmpty() && createGroupActivity.expandableGroupListAdapter.getCheckedMemeberList().size() == 1) {
                                new AlertDialog.Builder(createGroupActivity,Tools.getResourceId(createGroupActivity,R.attr.customDialogStyleMoreWidth))
                                        .setTitle("").setMessage(R.string.item_group_block_msg).setPositiveButton(createGroupActivity.getString(R.string.btn_ok), null).show();
                                return;
                            } else {
                                for (Contact c : createGroupActivity.expandableGroupListAdapter.getCheckedMemeberList()) {
                                    if (errorInfo.isEmpty()) {
                                        errorInfo += c.getAccountName();
                                    } else {
                                        errorInfo = errorInfo + "," + c.getAccountName();
                                    }
                                }
                            }
                            createGroupActivity.finish();

                        }else if(inviteeData.getStatus() == 56)
                        {
                            if(createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();
                            Toast.makeText(createGroupActivity,R.string.group_member_limit, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if(createGroupActivity.mProgress != null && createGroupActivity.mProgress.isShowing())
                                createGroupActivity.mProgress.dismiss();
                            Toast.makeText(createGroupActivity,inviteeData.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // service error / session time out
                case 26:
                case 28:
                    // Both codes hide the progress bar and show the same generic service-error
                    // toast.
                    createGroupActivity.progressBar.setVisibility(View.INVISIBLE);
                    if(createGroupActivity.mProgress !=null && createGroupActivity.mProgress.isShowing())
                        createGroupActivity.mProgress.dismiss();
                    Toast.makeText(createGroupActivity, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    break;

            }
        }
    }
}
