/*
 * Lists blocked contacts and blocked group chat rooms and lets the user unblock either one or
 * delete a blocked contact. Blocked contacts come from the local database, while blocked groups
 * are fetched from the server by loadData on every onResume. Both lists go to one
 * BlockListAdapter, which is created on the first load and updated through setData afterwards.
 * Actions start either from a long-press context menu or from the option dialog opened by the
 * adapter's edit button. Each action calls the server through AccountManager. On a confirmed
 * success, the database and GlobalData are updated and the list is rebuilt, with loadContactData
 * for contacts and loadData for groups.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.BlockListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListActivity extends BaseActivity implements BlockListAdapter.EventListener {
    private static final String TAG = "BlockListActivity";
    private RecyclerView memberList;
    private SecureCommDBManager dbManager;
    private BlockListAdapter listAdapter;
    /**
     * Replaced with a fresh list from the database on every load.
     */
    private ArrayList<Contact> blockContact = new ArrayList<>();
    /**
     * Filled only by loadData; loadContactData reuses whatever groups the last loadData left here.
     */
    private ArrayList<GroupInfo> blockGroup = new ArrayList<>();
    /**
     * Set in onCreateContextMenu and cleared in onContextMenuClosed, so onContextItemSelected
     * relies on the menu still being open.
     */
    private View menuView = null;
    /**
     * The index order here is relied on in onEditButtonClick: 0 deletes, 1 unblocks, 2 cancels.
     */
    private String[] contactOption;
    /**
     * Index 0 unblocks the group, and index 1 cancels.
     */
    private String[] groupOption;

    /**
     * The currently open option dialog, kept so its item handlers can close it and a new edit
     * click can dismiss the old one first.
     */
    private androidx.appcompat.app.AlertDialog mDialog;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);
        dbManager = SecureCommDBManager.getInstance(account);
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        memberList = findViewById(R.id.blockList);
        memberList.setHasFixedSize(true);
        memberList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        DividerItemDecoration formItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        memberList.addItemDecoration(formItemDecoration);

        // Built once from string resources so the dialog items and the index checks in
        // onEditButtonClick stay in the same order.
        contactOption = new String[]{getString(R.string.btn_delete), getString(R.string.btn_unblock),
                getString(R.string.btn_cancel)};
        groupOption = new String[]{getString(R.string.btn_unblock), getString(R.string.btn_cancel)};
    }

    /**
     * Refreshes only the contacts from the database, with no network call, and hands them to the
     * adapter together with the current blockGroup.
     */
    private void loadContactData() {
        blockContact = dbManager.getBlockContacts();
        if (listAdapter == null) {
            listAdapter = new BlockListAdapter(this, blockGroup, blockContact, this, account);
            memberList.setAdapter(listAdapter);
        } else {
            listAdapter.setData(blockGroup, blockContact);
        }
    }

    @SuppressLint("CheckResult")
    private void loadData() {
        // The progress dialog shown here is hidden by doFinally, whether the request succeeds or
        // fails.
        showProgressDialog();
        AccountManager.getInstance()
                .getBlockChatroomList(account, PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideProgressDialog)
                .subscribe(response -> {
                    // Contacts are re-read from the database with each server reload, so both
                    // lists reach the adapter together.
                    blockContact = dbManager.getBlockContacts();
                    // Emptied in place before refilling, so repeated loads do not duplicate
                    // groups; a non-1 status leaves it empty, and the adapter then shows only
                    // contacts.
                    blockGroup.clear();
                    int status = response.getInt("status");
                    if (status == 1) {
                        JSONArray chatrooms = response.optJSONArray("chatrooms");
                        if (chatrooms != null && chatrooms.length() > 0) {
                            for (int i = 0; i < chatrooms.length(); i++) {
                                JSONObject chatroom = chatrooms.getJSONObject(i);
                                // A missing key makes getLong, getString or getInt throw; RxJava's
                                // lambda observer sends that exception to the error handler below,
                                // which shows the service error toast and records the exception.
                                GroupInfo group = new GroupInfo(chatroom.getLong("chatroomId"),
                                        chatroom.getString("title"),
                                        chatroom.getString("photoKey"),
                                        chatroom.getInt("memberCount"));

                                blockGroup.add(group);
                            }
                        }
                    }
                    // Same create-once-then-setData step as in loadContactData.
                    if (listAdapter == null) {
                        listAdapter = new BlockListAdapter(this, blockGroup, blockContact, this, account);
                        memberList.setAdapter(listAdapter);
                    } else {
                        listAdapter.setData(blockGroup, blockContact);
                    }
                }, throwable -> {
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // Opens the chat through the running MainActivity instance, then closes this screen with
        // RESULT_OK.
        MainActivity.getInstance().goChatRoom(contact, chatRoom, false);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the server each time the screen comes to the foreground, including the
        // first time after onCreate.
        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // remember the long-clicked row for onContextItemSelected
        menuView = v;
        // Each row's view tag must be a BlockListAdapter.ContactViewHolder; its member is either a
        // Contact or a GroupInfo.
        Object member = ((BlockListAdapter.ContactViewHolder) menuView.getTag()).member;
        menu.clear();
        // Both items use the row's view id as their item id, so onContextItemSelected tells them
        // apart by their title text.
        menu.add(0, v.getId(), 0, getString(R.string.btn_unblock));
        if (member instanceof Contact) {
            // Only contacts get a delete option; groups can only be unblocked.
            menu.add(0, v.getId(), 1, getString(R.string.btn_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Object member = ((BlockListAdapter.ContactViewHolder) menuView.getTag()).member;
        // Matches the clicked item against the same string resource used to build the menu.
        if (item.getTitle().equals(getString(R.string.btn_unblock))) {
            if (member instanceof Contact) {
                unblockContact((Contact) member);
            } else if (member instanceof GroupInfo) {
                // Groups are unblocked through blockMember with mode false.
                blockMember((GroupInfo) member, false);
            }

        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {
            // The cast to Contact relies on the delete item being added only for contact rows.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.text_delete, ((Contact) member).getNameForDisplay()))
                    .setMessage(getString(R.string.text_delete_desc, ((Contact) member).getNameForDisplay()))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteBlockContact((Contact) member);
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).show();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(@NonNull Menu menu) {
        // Drops the reference to the long-clicked row once the menu is gone.
        if (menuView != null) {
            menuView = null;
        }
        super.onContextMenuClosed(menu);
    }

    @SuppressLint("CheckResult")
    private void unblockContact(Contact contact) {
        // Sends one unblock target; for bot contacts, both the request and the success check use
        // the bot account id instead of the user id.
        showProgressDialog();
        JSONArray targets = new JSONArray();
        try {
            JSONObject target = new JSONObject();
            target.put("contactType", contact.isBotAccount() ? "bot" : "person");
            target.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            // 0 asks the server to unblock the target.
            target.put("isBlock", 0);
            targets.put(target);

        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), targets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        int status = response.getInt("status");
                        if (status == 1) {
                            JSONArray successes = response.getJSONObject("message").getJSONArray("successes");
                            // The local state changes only if the server lists this contact's id
                            // among its successes; otherwise the dialog just closes.
                            if (Tools.isContains(successes, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                                dbManager.updateContactStatusAndBlock(contact.getAccountName(),
                                        contact.getStaus(), false);
                                contact.setBlock(false);
                                GlobalData.getInstance(account).addContact(contact);
                                // Rebuilds the contact list from the database; the blocked groups
                                // are not fetched again.
                                loadContactData();
                            }
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Reached after every outcome of the success handler; the error handler hides
                    // the dialog on its own.
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    @SuppressLint("CheckResult")
    public void blockMember(Object obj, boolean mode) {
        showProgressDialog();
        JSONArray targets = new JSONArray();
        try {
            if (obj instanceof Contact) {
                Contact contact = (Contact) obj;
                // A contact without a positive user id ends the call before any request, and the
                // dialog is hidden first because no callback will hide it.
                if (contact.getUserId() <= 0) {
                    hideProgressDialog();
                    return;
                }

                JSONObject target = new JSONObject();
                target.put("contactType", contact.isBotAccount() ? "bot" : "person");
                // The target id here is the user id, also for bot contacts.
                target.put("targetId", contact.getUserId());
                target.put("isBlock", mode ? 1 : 0);
                targets.put(target);
            } else if (obj instanceof GroupInfo) {
                GroupInfo group = (GroupInfo) obj;
                JSONObject target = new JSONObject();
                // Groups are sent with the "chatroom" type and their group id.
                target.put("contactType", "chatroom");
                target.put("targetId", group.getId());
                target.put("isBlock", mode ? 1 : 0);
                targets.put(target);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), targets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        int status = response.getInt("status");
                        if (status == 1) {
                            JSONArray successes = response.getJSONObject("message").getJSONArray("successes");
                            // A confirmed contact gets its block flag set to mode in the database,
                            // on the object and in GlobalData, and the list is then rebuilt from
                            // the database.
                            if (obj instanceof Contact && isContains(successes, ((Contact) obj).getUserId())) {
                                Contact contact = (Contact) obj;
                                dbManager.updateContactStatusAndBlock(contact.getAccountName(),
                                        contact.getStaus(), mode);
                                contact.setBlock(mode);
                                GlobalData.getInstance(account).addContact(contact);
                                loadContactData();
                            } else if (obj instanceof GroupInfo && isContains(successes, ((GroupInfo) obj).getId())) {
                                // loadData manages the progress dialog itself
                                loadData();
                                // Returning skips the hideProgressDialog call at the end of this
                                // handler.
                                return;
                            }
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Also reached when the server did not confirm the target, so the dialog
                    // closes with no toast.
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    @SuppressLint("CheckResult")
    private void deleteBlockContact(Contact contact) {
        showProgressDialog();
        AccountManager.getInstance().deleteFriend(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
                .subscribe(contactData -> {
                    // Every branch hides the progress dialog itself, because no doFinally is
                    // attached here.
                    if (contactData.getStatus() == 1) {
                        hideProgressDialog();
                        contact.setStatus(3);
                        dbManager.updateContactStatusAndBlock(contact.getAccountName(), 3, true);
                        GlobalData.getInstance(BlockListActivity.this.account).refreshContact(contact.getAccountName());
                        loadContactData();
                        FunctionViewUtil.getInstance().hideDialog();
                    } else {
                        hideProgressDialog();
                        Toast.makeText(BlockListActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    Toast.makeText(BlockListActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onEditButtonClick(int position) {
        // Closes any option dialog still open from an earlier click before a new one replaces it.
        if (mDialog != null)
            mDialog.dismiss();

        Object obj = listAdapter.getItem(position);
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
        if (obj instanceof Contact) {
            Contact contact = (Contact) obj;
            alert.setItems(contactOption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Delete opens a separate confirmation dialog, and the option dialog is closed
                    // at once.
                    if (item == 0) {
                        // set the message to display
                        AlertDialog.Builder alert = new AlertDialog.Builder(BlockListActivity.this);
                        alert.setTitle(getString(R.string.text_delete, contact.getNameForDisplay()))
                                .setMessage(getString(R.string.text_delete_desc, contact.getNameForDisplay()))
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteBlockContact(contact);
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null).show();

                        mDialog.dismiss();
                    } else if (item == 1) {
                        unblockContact(contact);
                        mDialog.dismiss();
                    } else {
                        // The last option only cancels the dialog.
                        mDialog.cancel();
                    }
                }
            });
        } else if (obj instanceof GroupInfo) {
            GroupInfo group = (GroupInfo) obj;
            alert.setItems(groupOption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        blockMember(group, false);
                        mDialog.dismiss();
                    } else {
                        mDialog.cancel();
                    }
                }
            });
        }
        // Stored before showing so the item handlers above can dismiss it; for an item that is
        // neither a Contact nor a GroupInfo, the dialog is shown with no items.
        mDialog = alert.create();
        mDialog.show();
    }

    /**
     * Linear scan in which entries that cannot be read as a long count as 0, and 0 never matches.
     * For example, successes [5, 9] with userId 9 returns true, and any array with userId 0
     * returns false.
     */
    private boolean isContains(JSONArray successes, long userId) {
        for (int i = 0; i < successes.length(); i++) {
            long sucess = successes.optLong(i, 0);
            if (sucess != 0 && sucess == userId) {
                return true;
            }
        }
        return false;
    }
}
