/*
 * Lets the user pick a contact and returns that contact's account name and display name to the
 * caller, but only after a remote marketing check confirms the contact is a participant. Contacts
 * are read from the local database into SelectContactAdapter, and the toolbar search view filters
 * that adapter as the user types. The Done button is enabled only while some item is checked.
 * Pressing it runs the participant check for the first selected contact, off the main thread, with
 * the result handled on the main thread. A successful check sets RESULT_OK and finishes, and any
 * other outcome shows an alert or a toast and keeps the screen open.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.SelectContactAdapter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class SelectContactActivity extends BaseActivity {

    private static final String TAG = "SelectContactActivity";
    /**
     * Result extra keys that carry the chosen contact's account name and display name back to the
     * caller.
     */
    public static final String PARAM_CONTACT_NAME = "PARAM_CONTACT_NAME";
    public static final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";

    public enum MessageType {
        ChatMessage,
        GroupMessage,
        BroadcastMessage,
        SafeBoxMessage,
        ShareContact,
        SharePost,
        ShareGroupInviteLink
    }

    private LottieAnimationView lottieAnimationView;
    private RecyclerView listContact;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private SelectContactAdapter selectContactAdapter;
    private Button completeBtn;
    /**
     * Holds the pending participant check so onDestroy can drop it and its callbacks never reach a
     * destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contact);

        getIntent().getExtras();

        initToolbar();
        initView();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_select_target"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        listContact = findViewById(R.id.listContact);
        completeBtn = findViewById(R.id.completeBtn);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        completeBtn.setOnClickListener(onClickListener);

        setSupportActionBar(toolbar);

        // The contact list is filled here, inside onCreate, before the options menu and its search
        // view exist.
        doLoadData();
    }

    /**
     * Sends the stored marketing JWT and the contact's user id to the server. Status 1 with
     * isParticipant true returns the contact, and status 1 with false shows the not-participating
     * text. Any other status shows the server's messageKey as marketing text, or else its message
     * plus status such as "Expired(3)", or else a toast with only the status number. A JSON
     * exception thrown inside the success consumer is routed by RxJava to the error consumer
     * below.
     */
    private void checkUserIsParticipant(Contact contactFor) {

        showLoadingProgress();

        disposables.add(AccountManager.getInstance().marketingCheckUserIsPartcipant(account,
                        PreferenceUtil.getInstance().getMarketingJWT(account),
                        contactFor.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    hideLoadingProgress();
                    if (jsonObject.getInt("status") == 1) {
                        if (jsonObject.getBoolean("isParticipant")) {
                            Intent intent = new Intent();
                            intent.putExtra(PARAM_CONTACT_NAME, contactFor.getAccountName());
                            intent.putExtra(PARAM_DISPLAY_NAME, contactFor.getDisplayName());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showAlertDialog(null, Tools.getMarketingDrawText("marketing_transfer_error_not_participate"), R.string.btn_ok);
                        }
                    } else {
                        if (jsonObject.has("messageKey")) {
                            showAlertDialog(null, Tools.getMarketingDrawText(jsonObject.getString("messageKey")), R.string.btn_ok);
                        } else if (jsonObject.has("message")) {

                            showAlertDialog(null, jsonObject.getString("message") + "(" + jsonObject.getInt("status") + ")", R.string.btn_ok);
                        } else
                            showErrorToast(String.valueOf(jsonObject.getInt("status")));
                    }
                }, throwable -> {
                    hideLoadingProgress();
                    throwable.printStackTrace();
                    showErrorToast(throwable.getMessage());
                }));

    }

    @Override
    protected void onDestroy() {
        // Disposables are cleared before the superclass teardown, so a pending request cannot call
        // back into a destroyed activity.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * The query runs synchronously on the calling thread, so the progress dialog is shown and
     * hidden around a blocking load.
     */
    public void doLoadData() {
        showProgressDialog();

        SecureCommDBManager dbMgr = SecureCommDBManager.getInstance(account);
        ArrayList<Contact> contacts = dbMgr.getAllContactsWithKey(true, true);
        setData(contacts);
        hideProgressDialog();

    }

    public void setData(ArrayList<Contact> allContacts) {
        // The adapter starts with three empty lists and the full contact list as its data.
        selectContactAdapter = new SelectContactAdapter(this, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), allContacts, account);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration verticalDecoration = new DividerItemDecoration(listContact.getContext(),
                mLayoutManager.getOrientation());

        // Both branches set the same label; only the background and the enabled state depend on
        // whether anything is checked.
        selectContactAdapter.setListener(checkedItems -> {
            if (checkedItems.size() == 0) {
                completeBtn.setBackgroundResource(R.drawable.disable_square_button_selector);
                completeBtn.setText(getString(R.string.btn_done));
            } else {
                completeBtn.setBackgroundResource(R.drawable.square_button_selector);
                completeBtn.setText(getString(R.string.btn_done));
            }

            // The Done handler reads element 0 of the adapter's selection, so the button is
            // enabled only while at least one item is checked.
            completeBtn.setEnabled(checkedItems.size() > 0);

        });

        listContact.addItemDecoration(verticalDecoration);
        listContact.setLayoutManager(mLayoutManager);
        listContact.setAdapter(selectContactAdapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // search_src_text and search_button are the AppCompat SearchView's own inner views; they
        // are restyled with the theme's menu text colour and a custom search icon.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_real).getActionView();
        EditText txtSearch = searchView.findViewById(R.id.search_src_text);
        ImageView searchButton = searchView.findViewById(R.id.search_button);

        searchButton.setImageResource(R.drawable.ic_icon_navigation_search);

        txtSearch.setTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));
        txtSearch.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));

        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Empty or null text is turned into an empty filter string. Returning false leaves
                // the SearchView's default submit handling in place.
                if (TextUtils.isEmpty(s))
                    selectContactAdapter.getFilter().filter("");
                else
                    selectContactAdapter.getFilter().filter(s);
                return false;

            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke with the same rules as a submit, so the list
                // tracks the typed text live.
                if (TextUtils.isEmpty(s))
                    selectContactAdapter.getFilter().filter("");
                else
                    selectContactAdapter.getFilter().filter(s);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The animation is reloaded and rewound to progress 0 on every call, so each check starts the
     * loader from the beginning. A missing view makes this and hideLoadingProgress do nothing.
     */
    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0);
            lottieAnimationView.playAnimation();
        }
    }


    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }


    /**
     * Done takes the first selected item as a Contact and only starts the check; the screen
     * finishes from the check's success path, not here.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.completeBtn:
                Contact contact = (Contact) selectContactAdapter.getSelectContact().get(0);
                checkUserIsParticipant(contact);
                break;
        }
    };

}
