/*
 * Starts a new chat. It lists the account's contacts in a searchable RecyclerView and, through
 * NewMessageAdapter's event callbacks, either opens a chat with the chosen contact or launches
 * group creation. Contacts are read from the database on a worker thread; the adapter, divider and
 * search listener are attached afterwards on the UI thread, so search does nothing until the list
 * exists. A successful group creation returns a group id, which is resolved to a GroupInfo and
 * opened through MainActivity before this screen closes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui2.view.adapter.NewMessageAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class NewMessageActivity extends BaseActivity implements NewMessageAdapter.NewMessageEventListener {
    private RecyclerView recyclerView;
    TextView searchEditText;
    ImageButton btnClear;
    NewMessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_new_message);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initComponent() {
        recyclerView = findViewById(R.id.recyclerView);
        searchEditText = findViewById(R.id.searchEditText);

        // The clear button starts hidden and is shown only while the search box holds non-blank
        // text.
        btnClear = findViewById(R.id.bt_clear);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(v -> {
            searchEditText.setText("");
        });

        // Contacts are read from the database off the main thread, and the adapter check skips the
        // build if an adapter is already set.
        new Thread(() -> {
            if (adapter == null) {
                ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContacts(true);

                final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

                DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                        recyclerView.getContext(),
                        layoutManager.getOrientation()
                );
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.contact_list_divider);
                if (drawable != null) {
                    mDividerItemDecoration.setDrawable(drawable);
                }

                // Views may only be touched on the main thread, so the adapter, layout manager and
                // divider are attached there.
                runOnUiThread(() -> {
                    adapter = new NewMessageAdapter(NewMessageActivity.this, contacts, account);
                    adapter.setEventListener(NewMessageActivity.this);

                    recyclerView.addItemDecoration(mDividerItemDecoration);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

                    // The watcher is added only after the adapter exists, because afterTextChanged
                    // uses it.
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            // The query is lower-cased with the device locale before filtering; an
                            // empty query is passed on unchanged.
                            String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                            adapter.getFilter().filter(text);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Text made only of whitespace counts as empty, so the clear button
                            // stays hidden for it.
                            if (s.toString().trim().length() == 0) {
                                btnClear.setVisibility(View.GONE);
                            } else {
                                btnClear.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                });
            }
        }).start();
    }

    @Override
    public void newGroup() {
        Intent newIntent = new Intent(this, CreateGroupActivity.class);

        // Request code 1 sends the created group's result to the first case of onActivityResult.
        goActivityForResult(newIntent, 1);
    }

    @Override
    public void newChat(Contact contact) {
        // Opening the chat is handed to the MainActivity instance, and then this screen closes.
        MainActivity.getInstance().goChatRoom(contact, null, false);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    Intent intent = data;

                    // The group id is read from the returned result data with a default of 0.
                    // Only a positive id opens a group chat.
                    long groupId = intent != null ? intent.getLongExtra("PARAM_NEW_GROUP", 0) : 0;

                    if (groupId > 0) {
                        GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                        // When the id matches the cached current group, that object is reused.
                        // Otherwise the group is loaded from the database and stored as the
                        // current group before the chat opens.
                        if (groupInfo == null || groupInfo.getId() != groupId) {
                            groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                            DataManager.getInstance().setCurrentGroup(groupInfo);
                        }

                        MainActivity.getInstance().goGroupChatRoom(groupInfo, false);
                    }

                    // Any successful result closes this screen, even when no positive group id
                    // came back.
                    finishWithAnimate();
                }
                break;
            }
            case 17: {
                // A successful result for request 17 also just closes this screen; other request
                // codes are ignored.
                if (resultCode == RESULT_OK) {
                    finishWithAnimate();
                }
                break;
            }
            default: {
            }
        }
    }
}
