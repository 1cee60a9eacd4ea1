/*
 * Lets the user tick contacts from the full local contact list and block them all in one server
 * request. The list adapter reports each selection change through onMemberListChange, which
 * relabels the toolbar block item with the number of checked contacts. Tapping that item passes
 * the checked contacts to blockContacts, which sends them to AccountManager.setContactBlock. On a
 * success status, only contacts whose user id appears in the response's successes array are marked
 * blocked in the database and in the shared GlobalData contacts, and the activity then finishes
 * with RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.DeleteContactListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockContactActivity extends BaseActivity implements DeleteContactListAdapter.OnMemberListChangeListener {
    private static final String TAG = "BlockContactActivity";
    private SecureCommDBManager dbManager;
    private DeleteContactListAdapter deleteMemberListAdapter;
    private MenuItem menuBlockItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        // The database manager is per account and initComponent reads every contact from it, so it
        // has to be assigned before initComponent runs.
        dbManager = SecureCommDBManager.getInstance(account);
        initToolbar();
        initComponent();
    }

    private void initComponent() {
        ArrayList<Contact> contacts = dbManager.getAllContacts();

        ListView lv = findViewById(R.id.listContact);

        deleteMemberListAdapter = new DeleteContactListAdapter(this, contacts, account);
        deleteMemberListAdapter.setOnMemberChangListener(this);

        lv.setAdapter(deleteMemberListAdapter);
        // Until onCreateOptionsMenu has run, menuBlockItem is null and this call returns without
        // doing anything; onCreateOptionsMenu sets the initial disabled title itself.
        onMemberListChange();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_block_contacts);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onMemberListChange() {
        // Guards every adapter callback that arrives before the menu exists.
        if (menuBlockItem == null)
            return;
        int memberSelectSize = deleteMemberListAdapter.getCheckedMemeberList().size();
        if (memberSelectSize > 0) {
            menuBlockItem.setEnabled(true);
            // With three contacts checked, the title becomes the block label followed by "(3)",
            // drawn in the theme's highlight text colour.
            String title = getString(R.string.btn_block) + "(" + memberSelectSize + ")";
            SpannableString s = new SpannableString(title);
            int colorId = Tools.getAttrColor(this, R.attr.color_text_highlight);
            s.setSpan(new ForegroundColorSpan(colorId), 0, s.length(), 0);
            menuBlockItem.setTitle(s);
        } else {
            // With nothing checked, the item is disabled and shows the bare label in the
            // disabled-button colour, matching the title set in onCreateOptionsMenu.
            menuBlockItem.setEnabled(false);
            SpannableString s = new SpannableString(getString(R.string.btn_block));
            int colorId = Tools.getAttrColor(this, R.attr.color_btn_disable);
            s.setSpan(new ForegroundColorSpan(colorId), 0, s.length(), 0);
            menuBlockItem.setTitle(s);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.block_action) {
            // Only the block item starts a request; super still runs, so the base class handles
            // other items such as the home/up button.
            blockContacts(deleteMemberListAdapter.getCheckedMemeberList());
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_block_action, menu);
        // Kept so onMemberListChange can enable the item and retitle it later.
        menuBlockItem = menu.findItem(R.id.block_action);
        SpannableString s = new SpannableString(getString(R.string.btn_block));
        int colorId = Tools.getAttrColor(this, R.attr.color_btn_disable);
        s.setSpan(new ForegroundColorSpan(colorId), 0, s.length(), 0);
        menuBlockItem.setTitle(s);
        return super.onCreateOptionsMenu(menu);
    }

    public void blockContacts(ArrayList<Contact> blockMember) {

        showProgressDialog();
        JSONArray targets = new JSONArray();
        try {
            for (Contact contact : blockMember) {
                // Contacts without a positive user id are never sent, so they cannot appear in
                // successes and stay unblocked locally; if every contact is skipped, an empty
                // targets array is still sent.
                if (contact.getUserId() <= 0) {
                    continue;
                }

                JSONObject target = new JSONObject();
                target.put("contactType", contact.isBotAccount() ? "bot" : "person");
                target.put("targetId", contact.getUserId());
                target.put("isBlock", 1);
                targets.put(target);
            }
        } catch (Exception e) {
            // A JSON failure stops the loop, but the request still goes out with the targets
            // collected up to that point.
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), targets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        int status = response.getInt("status");
                        // A status of 1 means the request was accepted; any other value only shows
                        // the service error toast and keeps the screen open.
                        if (status == 1) {
                            JSONArray successes = response.getJSONObject("message").getJSONArray("successes");
                            for (Contact contact : blockMember) {
                                // Each selected contact is checked against the confirmed ids, so
                                // contacts the server did not list keep their local state.
                                if (isContains(successes, contact.getUserId())) {
                                    // The contact's current status is written back unchanged; only
                                    // the block flag is set to true.
                                    dbManager.updateContactStatusAndBlock(contact.getAccountName(),
                                            contact.getStaus(), true);
                                    contact.setBlock(true);
                                    GlobalData.getInstance(account).addContact(contact);
                                }
                            }
                            // Runs after a successful status even if no contact was confirmed.
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Hides the dialog after every outcome of the success handler, including the
                    // caught exception; the error handler below hides it separately.
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    /**
     * Scans the array linearly, reading each entry as a long with 0 as the fallback. Because 0 is
     * never treated as a match, a user id of 0 is never found. For example, successes [12, "x", 7]
     * with userId 7 returns true, because "x" reads as 0 and is skipped.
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
