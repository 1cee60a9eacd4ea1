/*
 * Lets the user tick and untick the contacts that belong to one tag, while keeping a selection
 * list shared through GlobalData under "PARAM_SELECTED_CONTACT_LIST" in step. onCreate reads the
 * tag name, the tag id and the earlier selection, and initComponent loads the tag's contacts,
 * marks the ones already selected and hands both lists to an expandable adapter. The adapter
 * reports ticks back through onMemberAdd, onMemberRemove and onMemberListChange. Those methods
 * update the selection, publish it again and refresh a horizontal strip of chosen contacts. A menu
 * item switches between select-all and unselect-all depending on whether every tag contact is
 * checked, and the list helpers match contacts by account name.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableMemberListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ForwardTargetAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TagsMemberCheckActivity extends BaseActivity implements
        ExpandableMemberListAdapter.OnMemberListChangeListener {

    private static final String TAG = TagsMemberCheckActivity.class.getSimpleName();


    private ProgressBar progressBar;
    private String mTagName;
    /**
     * Stays -1 only when the intent carries no extras; with extras but no id key, getLong yields
     * 0.
     */
    private long mTagId = -1;
    private SecureCommDBManager dbManager;
    /**
     * Selection shared with other screens; it can hold contacts outside this tag, and select-all
     * and unselect-all add or remove only this tag's contacts, so those others are kept.
     */
    private ArrayList<Contact> mSelectedContactList;
    private ArrayList<GroupInfo> mSelectedGroupList;
    /**
     * Contacts of this tag minus the user's own account; this is the full set that "all" refers
     * to.
     */
    private ArrayList<Contact> mContactData;
    /**
     * The subset of mContactData shown as checked; it is re-sent to the adapter after each change
     * made outside the adapter.
     */
    private ArrayList<Contact> mContactDataChecked;
    private ExpandableMemberListAdapter mAdapter;
    private ArrayList<TagBean> tagData;
    ArrayList<GroupInfo> groupData;
    private EditText searchEditText;
    private ImageButton btnClear;
    private MenuItem menuAddItem;
    /**
     * True means the next tap on the menu item selects all; onCreateOptionsMenu and
     * onMemberListChange recompute it.
     */
    private boolean isSelectAll = true;

    /* Forward Checked  List*/
    RecyclerView forwardTargetRecyclerView;
    ViewGroup forwardTargetLayout;
    ForwardTargetAdapter forwardTargetAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_member_invite_list);

        dbManager = SecureCommDBManager.getInstance(account);

        if (getIntent().getExtras() != null) {
            mTagName = getIntent().getExtras().getString("PARAM_TAG_NAME");
            mTagId = getIntent().getExtras().getLong("PARAM_TAG_ID");
            // The earlier selection comes from GlobalData rather than the intent; when it is
            // absent, the null check below starts an empty list.
            mSelectedContactList = GlobalData.getInstance(account).getParamContact("PARAM_SELECTED_CONTACT_LIST");
        }

        if (mSelectedContactList == null) {
            mSelectedContactList = new ArrayList<>();
        }

        // Nothing assigns this field before this point, so it always starts as an empty list.
        if (mSelectedGroupList == null) {
            this.mSelectedGroupList = new ArrayList<GroupInfo>();
        }

        mContactData = new ArrayList<>();
        mContactDataChecked = new ArrayList<>();

        changeFontSize = false;
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTagName);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // Example for the loop below: the tag holds A, B and the own account, and the selection
        // holds B and X; then mContactData is [A, B] and mContactDataChecked is [B], and X stays
        // only in the selection strip.
        ArrayList<Contact> contactList = dbManager.getContactListFromTag(mTagId);

        groupData = new ArrayList<>();
        btnClear = findViewById(R.id.bt_clear);
        ExpandableListView mContactListView = findViewById(R.id.listContact);

        for (int i = 0; i < contactList.size(); i++) {
            Contact savedContact = contactList.get(i);
            // Skips the user's own account and repeated entries; a kept contact counts as checked
            // when any selected contact has the same account name.
            if (!savedContact.getAccountName().equals(account) && !mContactData.contains(savedContact)) {
                mContactData.add(savedContact);
                for (Contact checked : mSelectedContactList) {
                    if (checked.getAccountName().equals(savedContact.getAccountName())) {
                        mContactDataChecked.add(savedContact); //add as checked
                        break;
                    }
                }
            }
        }

        tagData = new ArrayList<TagBean>();

        mAdapter = new ExpandableMemberListAdapter(tagData, groupData, mContactData, this, account);

        //listener when change checked
        mAdapter.setOnMemberChangListener(this);
        // The checked list is set before the adapter is attached, so the first draw already shows
        // the ticks.
        mAdapter.setCheckedMemberList(mContactDataChecked);

        mContactListView.setAdapter(mAdapter);
        // Group positions are taken from the Type enum ordinals, so all three sections open
        // expanded.
        mContactListView.expandGroup(ExpandableMemberListAdapter.Type.TAG.ordinal());
        mContactListView.expandGroup(ExpandableMemberListAdapter.Type.GROUP.ordinal());
        mContactListView.expandGroup(ExpandableMemberListAdapter.Type.FRIEND.ordinal());

        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String search = charSequence.toString().trim();

                if (search.length() == 0) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The filter gets the lowercased, untrimmed text, while the clear button above
                // depends on the trimmed text.
                String searchText = searchEditText.getText().toString()
                        .toLowerCase(Locale.getDefault());

                mAdapter.getFilter().filter(searchText);
            }
        });

        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener((View view) -> {
            // Setting empty text fires the watcher, which hides this button and runs the filter
            // with an empty string.
            searchEditText.setText("");
        });

        // Forward target list
        forwardTargetRecyclerView = findViewById(R.id.forwardTargetRecyclerView);
        forwardTargetLayout = findViewById(R.id.forwardTargetLayout);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        forwardTargetRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        forwardTargetRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        forwardTargetAdapter = new ForwardTargetAdapter(TagsMemberCheckActivity.this, account);
        forwardTargetRecyclerView.setAdapter(forwardTargetAdapter);
        forwardTargetAdapter.setContactItems(mSelectedContactList);
        // The strip is shown only while at least one contact is selected.
        if(mSelectedContactList.size() == 0) forwardTargetLayout.setVisibility(View.GONE);
        else forwardTargetLayout.setVisibility(View.VISIBLE);

        //listener
        forwardTargetAdapter.setOnItemClickListener((View view, Object obj, int position) -> {
            Contact contact = (Contact)obj;
            onMemberRemove(contact);
            removeContactFromList(mContactDataChecked, contact);

            mAdapter.setCheckedMemberList(mContactDataChecked);
            onMemberListChange();
        });
    }


    /**
     * Merges every tag contact into the selection, publishes it and checks all rows; clearing the
     * search afterwards resets the list filter.
     */
    private void selectAll(){
        // Add contact not duplicated

        addContactWithoutDuplicate(mSelectedContactList, mContactData);
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", mSelectedContactList);
        mContactDataChecked.clear();
        mContactDataChecked.addAll(mContactData);
        mAdapter.setCheckedMemberList(mContactDataChecked);

        searchEditText.setText("");

        //update view
        forwardTargetAdapter.setContactItems(mSelectedContactList);
        forwardTargetLayout.setVisibility(View.VISIBLE);

        onMemberListChange();
    }

    /**
     * Removes only this tag's contacts from the selection, so the strip hides only when nothing
     * from other sources remains.
     */
    private void unSelectAll(){
        // remove contact
        removeContact(mSelectedContactList, mContactData);
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", mSelectedContactList);
        mContactDataChecked.clear();
        mAdapter.setCheckedMemberList(mContactDataChecked);

        searchEditText.setText("");

        //update view
        forwardTargetAdapter.setContactItems(mSelectedContactList);
        if(mSelectedContactList.size() == 0)
            forwardTargetLayout.setVisibility(View.GONE);

        onMemberListChange();
    }

    /**
     * Appends contacts from newList whose account name is not already in mainList, keeping their
     * order. Example: main [B] and new [A, B, C] give [B, A, C]. Entries are gathered into a temp
     * list and appended at the end, so names inside newList are compared only with the original
     * mainList.
     */
    private void addContactWithoutDuplicate(ArrayList<Contact> mainList, ArrayList<Contact> newList){
        ArrayList<Contact> tempContactList = new ArrayList<>();
        for (int i = 0; i < newList.size(); i++){
            Contact contact = newList.get(i);
            boolean addItem = true;
            for (int j = 0; j < mainList.size(); j++){
                if(mainList.get(j).getAccountName().equals(contact.getAccountName())) {
                    addItem = false;
                    break;
                }
            }
            if(addItem){
                tempContactList.add(contact);
            }
        }
        if(tempContactList.size() > 0){
            mainList.addAll(tempContactList);
        }
    }

    /**
     * Drops every mainList entry whose account name appears anywhere in newList; removal goes
     * through the iterator so the loop can keep going after each delete.
     */
    private void removeContact(ArrayList<Contact> mainList, ArrayList<Contact> newList){
        Iterator<Contact> iterator = mainList.iterator();
        while (iterator.hasNext()){
            Contact contact = iterator.next();
            for (int i = 0; i < newList.size(); i++){
                if(newList.get(i).getAccountName().equals(contact.getAccountName())){
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_all, menu);
        menuAddItem = menu.findItem(R.id.select_all);

        String title = "";
        // When the tag has no contacts, 0 equals 0, so the item starts as unselect-all.
        if(mContactDataChecked.size() == mContactData.size()) {
            isSelectAll = false;
            title = getString(R.string.item_unselect_all);
        }
        else {
            isSelectAll = true;
            title = getString(R.string.item_select_all);
        }

        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        menuAddItem.setTitle(s);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // The current isSelectAll value picks the action, and the action then calls
                // onMemberListChange, which flips the title and the flag.
                if(isSelectAll) selectAll();
                else unSelectAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMemberListChange() {
        String title = "";
        // Compares the adapter's checked count with the number of tag contacts; menuAddItem must
        // already exist from onCreateOptionsMenu.
        if(mAdapter.getCheckedMemeberList().size() == mContactData.size()) {
            isSelectAll = false;
            title = getString(R.string.item_unselect_all);
        }else {
            isSelectAll = true;
            title = getString(R.string.item_select_all);
        }

        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        menuAddItem.setTitle(s);

        if(mSelectedContactList.size() == 0)
            forwardTargetLayout.setVisibility(View.GONE);
        else forwardTargetLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onMemberAdd(Contact contact) {
        // Appends the contact as given and then publishes the whole list again, so GlobalData
        // always holds the current selection.
        mSelectedContactList.add(contact);
        forwardTargetAdapter.setContactItems(mSelectedContactList);
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", mSelectedContactList);
    }

    @Override
    public void onMemberRemove(Contact contact) {
        removeContactFromList(mSelectedContactList, contact);
        forwardTargetAdapter.setContactItems(mSelectedContactList);
        GlobalData.getInstance(account).setParamContact("PARAM_SELECTED_CONTACT_LIST", mSelectedContactList);
    }

    /**
     * Removes only the first entry with a matching account name, then stops.
     */
    private void removeContactFromList(List<Contact> list, Contact contact){
        Iterator<Contact> iterator = list.iterator();
        while (iterator.hasNext()){
            Contact contact1 = iterator.next();
            if(contact.getAccountName().equals(contact1.getAccountName())) {
                iterator.remove();
                break;
            }
        }
    }
}
