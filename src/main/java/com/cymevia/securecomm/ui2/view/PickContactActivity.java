/*
 * Shows a list of contacts, and in one mode groups, for the user to choose from, and returns the
 * choice to the caller. The picker type read from the launching intent decides the mode. onCreate
 * reads the extras. initView wires the views and sets labels for that type. setData then builds
 * the candidate list from the database, preferences or the room id, creates the PickContactAdapter
 * and installs selection listeners. These listeners keep the done button and the horizontal strip
 * of chosen targets in step with the selection. The done button passes the adapter's selection to
 * pickerSuccess, which packs it into a result intent (or, for lottery, saves it to preferences)
 * and finishes. The extras must be read before initView, because setData uses pickerType, roomId,
 * contactList and groupInfo.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManagerCache;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ForwardTargetAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PickContactAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PickContactActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = PickContactActivity.class.getSimpleName();

    /**
     * Extra key for a PickerType value. If it is absent, pickerType stays null: no type branch
     * runs, no contacts are loaded, and done only finishes the screen.
     */
    public static final String PARAM_PICKER_TYPE = "PARAM_PICKER_TYPE";
    /**
     * Input list: the preselected contacts for CardExecutor and LotteryCandidate, and the contacts
     * to exclude from the candidates for KanbanViewer.
     */
    public static final String PARAM_CONTACT_LIST = "PARAM_CONTACT_LIST";
    /**
     * Result key for the single chosen item in IllegalReport and PayTransfer mode; it may hold a
     * Contact or a GroupInfo, so the receiver has to check the type.
     */
    public static final String PARAM_CONTACT = "PARAM_CONTACT";
    /**
     * Input group: its members become the LotteryCandidate candidates, and its id keys the saved
     * lottery selection.
     */
    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";

    /**
     * Each value selects the title, the candidate source, single or multiple choice, and the shape
     * of the result.
     */
    public enum PickerType {IllegalReport, CardExecutor, KanbanViewer, LotteryCandidate, PayTransfer}

    AppBarLayout appBar;
    Toolbar toolbar;
    Button btnDone;
    RecyclerView recyclerView, pickTargetRecyclerView;

    /**
     * Either two user ids joined by "-" for a one-to-one room, or a numeric group id; setData
     * parses it for CardExecutor and KanbanViewer.
     */
    String roomId;
    ArrayList<Contact> contactList;
    private PickerType pickerType;

    EditText searchEditText;
    ImageButton btnClear;

    ViewGroup pickTargetLayout;
    ForwardTargetAdapter pickTargetAdapter;

    private PickContactAdapter pickContactAdapter;

    /**
     * The row holding textItem and switchItem is shown only for KanbanViewer, where the switch
     * state becomes the editable flag in the result.
     */
    ViewGroup frameItem;
    TextView textItem;
    Switch switchItem;

    KanbanData kanbanData;

    GroupInfo groupInfo;

    /**
     * Created only in lottery mode, so it stays null for every other picker type.
     */
    private MenuItem menuTakeAllItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contact);
        if (getIntent().getExtras() != null) {
            pickerType = (PickerType) getIntent().getExtras().getSerializable(PARAM_PICKER_TYPE);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            // -1 marks a missing task id, and in that case the cache lookup is skipped.
            long taskId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID, -1);
            if (taskId != -1)
                kanbanData = (KanbanData) DataManagerCache.getInstance(account).getKanBanHashMap().get(taskId);
            contactList = getIntent().getParcelableArrayListExtra(PARAM_CONTACT_LIST);
            groupInfo = getIntent().getParcelableExtra(PARAM_GROUP_INFO);
        }
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the lottery picker gets the select-all action; its title is tinted with the theme
        // highlight colour across its whole length.
        if (pickerType == PickerType.LotteryCandidate) {
            getMenuInflater().inflate(R.menu.menu_edit_action, menu);
            menuTakeAllItem = menu.findItem(R.id.edit_action);
            SpannableString text = new SpannableString("全部選取");
            text.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, text.length(), 0);
            menuTakeAllItem.setTitle(text);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Select-all turns the done button on directly, without checking how many items the
        // adapter ended up with.
        if (id == R.id.edit_action) {
            pickContactAdapter.checkAllItem();
            btnDone.setBackgroundResource(R.drawable.square_button_selector);
            btnDone.setEnabled(true);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        recyclerView = findViewById(R.id.recyclerView);
        btnDone = findViewById(R.id.btnDone);
        textItem = findViewById(R.id.textItem);
        switchItem = findViewById(R.id.switchItem);
        frameItem = findViewById(R.id.frameItem);
        frameItem.setVisibility(View.GONE);
        searchEditText = findViewById(R.id.searchEditText);
        // The watcher uses btnClear and pickContactAdapter, which are assigned further down. This
        // works because the callbacks run only on later edits.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The visibility test trims the text, so a query of only spaces hides the clear
                // button, while the filter still receives the untrimmed text.
                if (s.toString().trim().length() == 0) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is lower-cased with the default locale, so "ALICE" reaches the filter
                // as "alice".
                String query = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                pickContactAdapter.getFilter().filter(query);
            }
        });
        btnClear = findViewById(R.id.bt_clear);
        btnClear.setVisibility(View.GONE);
        // Setting empty text fires the watcher, which hides this button and filters again with an
        // empty query.
        btnClear.setOnClickListener((view) -> searchEditText.setText(""));

        pickTargetRecyclerView = findViewById(R.id.pickTargetRecyclerView);
        pickTargetLayout = findViewById(R.id.pickTargetLayout);
        // The horizontal strip lists the targets chosen so far; which modes show it is decided in
        // setData.
        pickTargetRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pickTargetRecyclerView.setLayoutManager(linearLayoutManager);
        pickTargetAdapter = new ForwardTargetAdapter(this, account);
        pickTargetRecyclerView.setAdapter(pickTargetAdapter);

        // PayTransfer changes only the button text and keeps the toolbar title from the layout.
        if (pickerType == PickerType.IllegalReport) {
            btnDone.setText(R.string.illegal_report_title);
            toolbar.setTitle(R.string.illegal_report_title);
        } else if (pickerType == PickerType.CardExecutor) {
            btnDone.setText(R.string.btn_done);
            toolbar.setTitle(R.string.item_kanban_card_edit_choose_executor);
        } else if (pickerType == PickerType.KanbanViewer) {
            btnDone.setText(R.string.btn_done);
            toolbar.setTitle(R.string.item_kanban_share_target);
            frameItem.setVisibility(View.VISIBLE);
            textItem.setText(R.string.item_kanban_share_edit_title);
            switchItem.setChecked(true);
        } else if (pickerType == PickerType.LotteryCandidate) {
            btnDone.setText(R.string.btn_done);
            toolbar.setTitle("抽獎人員名單");
        } else if (pickerType == PickerType.PayTransfer) {
            btnDone.setText(R.string.btn_done);
        }


        // The done button passes the adapter's current selection; whether it is enabled is managed
        // by the listeners set in setData.
        btnDone.setOnClickListener((v) -> pickerSuccess(pickContactAdapter.getSelectContact()));
        initToolbar();
        // setData runs last because it needs the views and the strip adapter created above.
        setData();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fills orgContactList (and groupInfoList for reports) according to pickerType, then builds
     * the adapter and wires the listeners. Groups are offered only in IllegalReport mode.
     */
    public void setData() {
        ArrayList<Contact> orgContactList = new ArrayList<>();
        ArrayList<GroupInfo> groupInfoList = new ArrayList<>();

        if (pickerType == PickerType.IllegalReport) {
            orgContactList = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, true);
            groupInfoList = SecureCommDBManager.getInstance(account).getGroupList(1, true);
        } else if (pickerType == PickerType.PayTransfer) {
            // A transfer goes to one contact; groups are not offered.
            orgContactList = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, true);
        } else if (pickerType == PickerType.LotteryCandidate) {
            // The candidates are the group members. A saved lottery list for this group becomes
            // the preselection; if none is saved (an empty string), every member starts selected.
            orgContactList = Tools.getMembersContact(groupInfo.getMemberList(), account);
            String lotteryMembers = PreferenceUtil.getInstance().getLotteryMemberList(groupInfo.getId(), account);
            if (lotteryMembers.isEmpty()) {
                contactList = orgContactList;
            } else {
                contactList = Tools.getMembersContact(lotteryMembers, account);
            }

        } else if (pickerType == PickerType.CardExecutor) {
            // A "-" marks a one-to-one room. For roomId "12-34", self id 12 gives userId 34, and
            // self id 34 gives userId 12; the candidates are self plus that other user.
            if (roomId.contains("-")) {
                long selfId = PreferenceUtil.getInstance().getAccountId(account);
                long userId;
                long id0 = Long.parseLong(roomId.split("-")[0]);
                long id1 = Long.parseLong(roomId.split("-")[1]);
                if (id0 == selfId)
                    userId = id1;
                else
                    userId = id0;
                orgContactList.add(Tools.getSelfContact(account));
                orgContactList.add(SecureCommDBManager.getInstance(account).getContactByUserId(userId));
            } else {
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
                ArrayList<String> members = Tools.getGroupMemberList(groupInfo.getMemberList());
                // For a group room, the own account is added as the self contact, and other
                // members are looked up or created. Only contacts with a positive user id are
                // kept.
                for (String memberName : members) {
                    if (memberName.equals(account)) {
                        orgContactList.add(Tools.getSelfContact(account));
                        continue;
                    }
                    Contact contact = getOrCreateContact(memberName);
                    if (contact.getUserId() > 0) {
                        orgContactList.add(contact);
                    }
                }
            }
        } else if (pickerType == PickerType.KanbanViewer) {
            // One-to-one viewer picker: start from all contacts, then drop those with an empty
            // account name, the other party, self, and anyone already in the incoming list.
            if (roomId.contains("-")) {
                long selfId = PreferenceUtil.getInstance().getAccountId(account);
                long userId;
                long id0 = Long.parseLong(roomId.split("-")[0]);
                long id1 = Long.parseLong(roomId.split("-")[1]);
                if (id0 == selfId)
                    userId = id1;
                else
                    userId = id0;
                Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(userId);
                ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, true);
                //remove the target object in normal contacts list
                Iterator<Contact> iteratorA = contacts.iterator();
                // This local copy shadows the field. Matches are removed from the copy, so the
                // field's list is left as it was.
                ArrayList<Contact> contactList = new ArrayList<>();
                //remove the exist members in target collection
                if (this.contactList != null && this.contactList.size() > 0)
                    contactList = new ArrayList<>(this.contactList);

                while (iteratorA.hasNext()) {
                    Contact memberName = iteratorA.next();
                    if (memberName.getAccountName().isEmpty() || memberName.getAccountName().equals(contact.getAccountName())) {
                        iteratorA.remove();
                    } else if (memberName.getAccountName().equals(account)) {
                        iteratorA.remove();
                    } else {
                        if (contactList != null) {
                            // A fresh iterator is made for each contact, so every contact scans
                            // what is left of the copy from its start.
                            Iterator<Contact> iteratorB = contactList.iterator();
                            removeContact(memberName, iteratorA, iteratorB);
                        }
                    }
                }
                orgContactList.addAll(contacts);
            } else {
                // Group viewer picker: the candidates are the contacts that are neither group
                // members nor existing viewers, leaving out self and contacts with empty names.
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
                ArrayList<String> members = Tools.getGroupMemberList(groupInfo.getMemberList());
                ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, true);
                Iterator<Contact> iteratorA = contacts.iterator();
                ArrayList<Contact> contactList = null;
                if (this.contactList != null)
                    contactList = new ArrayList<>(this.contactList);
                //remove the target object in normal contacts list
                while (iteratorA.hasNext()) {
                    Contact contact = iteratorA.next();
                    if (contact.getAccountName().isEmpty() || contact.getAccountName().equals(account)) {
                        iteratorA.remove();
                    } else {
                        boolean containsContact = false;
                        //remove the exist members in target collection
                        if (contactList != null && contactList.size() > 0) {
                            Iterator<Contact> iteratorB = contactList.iterator();
                            containsContact = removeContact(contact, iteratorA, iteratorB);
                        }

                        // Skipped when removeContact already removed this contact, because calling
                        // iteratorA.remove twice for one element throws IllegalStateException.
                        if (!containsContact && members.size() > 0) {
                            // Matched member names are removed from members, so the list shrinks
                            // as the loop goes on.
                            Iterator<String> iteratorC = members.iterator();
                            removeContactByStr(contact, iteratorA, iteratorC);
                        }
                    }
                }
                orgContactList.addAll(contacts);
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), layoutManager.getOrientation());
        pickContactAdapter = new PickContactAdapter(this, groupInfoList, orgContactList, account);
        // Default listener: done is enabled and styled only while at least one item is selected,
        // so deselecting the last item greys it out. KanbanViewer, CardExecutor and
        // LotteryCandidate call setListener again below.
        pickContactAdapter.setListener((items -> {
            if (items.size() == 0) {
                btnDone.setBackgroundResource(R.drawable.disable_square_button_selector);
            } else {
                btnDone.setBackgroundResource(R.drawable.square_button_selector);
            }
            btnDone.setEnabled(items.size() > 0);
        }));

        // These modes return exactly one target, so the adapter allows a single choice and the
        // strip stays hidden.
        if (pickerType == PickerType.IllegalReport || pickerType == PickerType.PayTransfer) {
            pickContactAdapter.setSingleChoice(true);
            pickTargetLayout.setVisibility(View.GONE);
        }
        if (pickerType == PickerType.KanbanViewer) {
            pickTargetLayout.setVisibility(View.GONE);
            // Tapping a chip removes it from the list returned by getSelectContact, redraws the
            // main list, and rebuilds the strip from that same list, hiding the strip when it
            // empties.
            pickTargetAdapter.setOnItemClickListener((v, obj, position) -> {
                pickContactAdapter.getSelectContact().remove(obj);
                pickContactAdapter.notifyDataSetChanged();
                ArrayList<Object> sourceList = pickContactAdapter.getSelectContact();
                pickTargetAdapter.setItems(sourceList);
                if (sourceList.size() == 0) {
                    pickTargetLayout.setVisibility(View.GONE);
                } else {
                    pickTargetLayout.setVisibility(View.VISIBLE);
                }
            });
            // For viewers, the strip appears once something is selected and mirrors the selection.
            pickContactAdapter.setListener((items -> {
                if (items.size() == 0) {
                    btnDone.setBackgroundResource(R.drawable.disable_square_button_selector);
                    pickTargetLayout.setVisibility(View.GONE);
                } else {
                    btnDone.setBackgroundResource(R.drawable.square_button_selector);
                    pickTargetLayout.setVisibility(View.VISIBLE);
                }
                btnDone.setEnabled(items.size() > 0);
                pickTargetAdapter.setItems(items);
            }));
        }

        if (pickerType == PickerType.CardExecutor || pickerType == PickerType.LotteryCandidate) {
            // Preselects the incoming or saved contacts and shows them in the strip straight away.
            pickContactAdapter.setSelectedContact(contactList);
            pickTargetAdapter.setContactItems(contactList);
            pickTargetAdapter.setOnItemClickListener((v, obj, position) -> {
                pickContactAdapter.getSelectContact().remove(obj);
                pickContactAdapter.notifyDataSetChanged();
                ArrayList<Object> sourceList = pickContactAdapter.getSelectContact();
                pickTargetAdapter.setItems(sourceList);
                if (sourceList.size() == 0) {
                    pickTargetLayout.setVisibility(View.GONE);
                } else {
                    pickTargetLayout.setVisibility(View.VISIBLE);
                }
            });
            // This listener keeps done enabled even when the selection becomes empty, so an empty
            // selection can be submitted; it does not change the strip's visibility.
            pickContactAdapter.setListener((items -> {
                btnDone.setBackgroundResource(R.drawable.square_button_selector);
                btnDone.setEnabled(true);
                pickTargetAdapter.setItems(items);
            }));
        }

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pickContactAdapter);

    }

    /**
     * Scans the rest of iteratorB for a contact with the same account name. On the first match it
     * removes the element from both lists and returns true, so the caller must not remove it from
     * iteratorA again.
     */
    private boolean removeContact(Contact memberName, Iterator<Contact> iteratorA, Iterator<Contact> iteratorB) {
        boolean isRemove = false;
        while (iteratorB.hasNext()) {
            Contact contact1 = iteratorB.next();
            if (memberName.getAccountName().equals(contact1.getAccountName())) {
                iteratorA.remove();
                iteratorB.remove();
                isRemove = true;
                break;
            }
        }
        return isRemove;
    }

    /**
     * Same as removeContact, but matches against plain account-name strings; at most one entry is
     * removed per call.
     */
    private boolean removeContactByStr(Contact memberName, Iterator<Contact> iteratorA, Iterator<String> iteratorB) {
        boolean isRemove = false;
        while (iteratorB.hasNext()) {
            String accountName = iteratorB.next();
            if (memberName.getAccountName().equals(accountName)) {
                iteratorA.remove();
                iteratorB.remove();
                isRemove = true;
                break;
            }
        }
        return isRemove;
    }

    /**
     * Matches by user id only; an item whose id is zero or negative never matches.
     */
    private boolean isTheContactInList(ArrayList<Contact> contactList, Contact findItem) {
        for (Contact contact : contactList) {
            if (contact.getUserId() > 0 && contact.getUserId() == findItem.getUserId()) {
                return true;
            }
        }
        return false;
    }

    public void pickerSuccess(ArrayList<Object> items) {
        // Single-choice modes take the first selected item. Done is enabled only with at least one
        // selection under the default listener.
        if (pickerType == PickerType.IllegalReport || pickerType == PickerType.PayTransfer) {
            Intent intent = new Intent();
            if (items.get(0) instanceof Contact) {
                intent.putExtra(PARAM_CONTACT, (Contact) items.get(0));
            } else if (items.get(0) instanceof GroupInfo) {
                intent.putExtra(PARAM_CONTACT, (GroupInfo) items.get(0));
            }
            setResult(RESULT_OK, intent);
        } else if (pickerType == PickerType.CardExecutor) {
            Intent intent = new Intent();
            ArrayList<Contact> contactList = new ArrayList<>();
            ArrayList<GroupInfo> groupList = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof Contact) {
                    contactList.add((Contact) item);
                } else if (item instanceof GroupInfo) {
                    groupList.add((GroupInfo) item);
                }
            }
            // Only the selected contacts go into the result; group items are collected but not
            // included in the intent.
            intent.putParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST", contactList);
            setResult(RESULT_OK, intent);
        } else if (pickerType == PickerType.KanbanViewer) {
            Intent intent = new Intent();

            ArrayList<Contact> contactList = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof Contact) {
                    contactList.add((Contact) item);
                }
            }
            // With no contact selected, RESULT_OK is still returned, but without a viewer list or
            // editable flag; the flag is 1 when the switch is on and 0 otherwise.
            if (contactList.size() > 0) {
                intent.putParcelableArrayListExtra("PARAM_KANBAN_VIEWER", contactList);
                intent.putExtra("PARAM_KANBAN_VIEWER_EADITABLE", switchItem.isChecked() ? 1 : 0);
            }
            setResult(RESULT_OK, intent);

        } else if (pickerType == PickerType.LotteryCandidate) {
            // The selection is saved per group id and read back by setData the next time this
            // group's lottery picker opens; the result carries no data.
            String ids = getMemberListFromContact(pickContactAdapter.getSelectContact());
            PreferenceUtil.getInstance().setLotteryMemberList(ids, groupInfo.getId(), account);
            setResult(RESULT_OK);
        }
        // Every mode, including a null picker type, ends the screen here.
        finishWithAnimate();
    }


    /**
     * Turns the selected contacts into a JSON array of objects with a userName key; two contacts
     * named a1 and b2 give [{"userName":"a1"},{"userName":"b2"}]. Items that are not Contact are
     * skipped, and any exception returns an empty string.
     */
    private String getMemberListFromContact(ArrayList<Object> items) {
        String result = "";
        JsonArray memberArray = new JsonArray();
        try {
            for (Object item : items) {
                if (item instanceof Contact) {
                    Contact contact = ((Contact) item);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("userName", contact.getAccountName());
                    memberArray.add(jsonObject);
                }
            }
            result = memberArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The parameter shadows the field: account is the member name, and this.account is the
     * signed-in account. A cache miss adds a database contact with the name as both of its first
     * two arguments, and for anyone other than the signed-in user a profile request is sent
     * through the MQTT client manager.
     */
    private Contact getOrCreateContact(String account) {
        Contact contact = GlobalData.getInstance(this.account).getContact(account);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(this.account).addContact(account, account, "", 0, false, false);
            if (!account.equals(this.account)) {
                MqttClientManager.getInstance(this.account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
