/*
 * Loads the account's contacts from the database, leaves out the user's own entry and hands the
 * rest to ShareContactAdapter. The adapter filters by the search text and calls onChatListChange
 * whenever its checked set changes, and that enables Send only while something is checked.
 * sendSelection joins the account names of the checked Contact objects and returns them as the
 * result.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.adapter.ShareContactAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Picks friends whose contact cards are sent into the chat. The picked account names go back
 * comma-separated in SHARED_CONTACTS with RESULT_OK.
 */
public class ShareContactActivity extends BaseActivity implements ShareContactAdapter.OnChatListChangeListener {
    private static final String TAG = ShareContactActivity.class.getSimpleName();

    private ShareContactAdapter adapter;

    Toolbar toolbar;
    EditText searchEditText;
    RecyclerView recyclerView;
    Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact);

        toolbar = findViewById(R.id.toolbar);
        searchEditText = findViewById(R.id.searchEditText);
        recyclerView = findViewById(R.id.recyclerView);
        btnSend = findViewById(R.id.btnSend);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.btn_string_contact);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<Contact> friends = new ArrayList<>();
        for (Contact contact : SecureCommDBManager.getInstance(account).getAllContacts(true, true)) {
            // The user's own account is dropped, so it can't be picked as a card to share.
            if (!contact.getAccountName().equals(account)) {
                friends.add(contact);
            }
        }
        adapter = new ShareContactAdapter(this, friends, account);
        adapter.setOnChatListChangListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The search text is lowercased in the default locale before it goes to the
                // adapter's filter.
                adapter.getFilter().filter(editable.toString().toLowerCase(Locale.getDefault()));
            }
        });

        btnSend.setOnClickListener(v -> sendSelection());
        // This runs once at start, so Send begins disabled while nothing is checked.
        onChatListChange();
    }

    @Override
    public void onChatListChange() {
        btnSend.setEnabled(!adapter.getCheckedChatList().isEmpty());
    }

    private void sendSelection() {
        StringBuilder names = new StringBuilder();
        // The checked list holds plain Objects, and only Contact entries add a name. Example:
        // alice and bob are checked, and the result is "alice,bob" with no trailing comma.
        for (Object object : adapter.getCheckedChatList()) {
            if (object instanceof Contact) {
                if (names.length() > 0) {
                    names.append(",");
                }
                names.append(((Contact) object).getAccountName());
            }
        }
        // If no Contact was among the checked items, the screen stays open and nothing is
        // returned.
        if (names.length() == 0) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("SHARED_CONTACTS", names.toString());
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        // The result is set to canceled before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
