/*
 * Shows the users a kanban board is shared with, and lets the user invite more viewers or open one
 * viewer's details. On create it reads the board id and room id from the intent, sets up the list
 * and fetches the viewers from the server. The response is parsed into items, and each item is
 * resolved to a contact; items with no contact are dropped before the adapter and selectedList are
 * updated together on the UI thread. A contact list returned by the picker is posted as an invite
 * and the list is reloaded on success, as it is when the detail screen returns RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.KanbanViewerItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanViewerAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;

public class KanbanViewerActivity extends KanbanBaseActivity implements KanbanViewerAdapter.OnContactClickListener {

    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";

    RecyclerView recyclerView;

    private String roomId;
    /**
     * Read from the intent extras and sent with every share request; it stays 0 when the activity
     * is started without extras.
     */
    private long kanbanId;
    /**
     * Contacts of the viewers now shown, replaced as a whole after each load and handed to the
     * contact picker as PARAM_CONTACT_LIST.
     */
    private ArrayList<Contact> selectedList;

    private ViewGroup inviteFrame;

    private KanbanViewerAdapter adapter;
    private Gson mGson = new Gson();
    /**
     * Holds the viewer-list fetch so onDestroy can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Last array parsed from the server's data field.
     */
    private KanbanViewerItem[] kanbanViewerItemArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_viewer);
        initToolbar();

        // Without extras, kanbanId stays 0 and roomId stays null.
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
        }

        // Set before the first fetch, so the picker gets an empty list rather than null if it is
        // opened before loading finishes.
        selectedList = new ArrayList<>();

        initView();

        getKanbanViewer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending fetch stops its callbacks from running against this activity after
        // it is destroyed.
        disposables.clear();
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_btn_share_kanban);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        inviteFrame = findViewById(R.id.inviteFrame);
        inviteFrame.setOnClickListener(v -> goPickContactActivity());

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // The divider takes the manager's vertical orientation, so lines are drawn between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());

        // account is the inherited field; the adapter is given it along with this activity.
        adapter = new KanbanViewerAdapter(this, account);
        adapter.setEventListener(this);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onContactClick(KanbanViewerItem item) {
        goViewerInfoActivity(item);
    }

    private void getKanbanViewer() {
        showProgressDialog();
        // The request runs on the io scheduler and its result is handled on Schedulers.single(), a
        // background thread, which is why every view change below goes through runOnUiThread.
        disposables.add(AccountManager.getInstance().kanbanGetShare
                (PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(jsonObject -> {
                            hideProgressDialog();
                            int status = jsonObject.getInt("status");

                            // Any status other than 1 is ignored: the progress dialog is hidden
                            // but the list stays as it was and no error is shown.
                            if (status == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // The data array is turned back into a string so Gson can parse it
                                // into the item array.
                                kanbanViewerItemArray = DataManager.fromJson(mGson, jsonArray.toString(), KanbanViewerItem[].class);
                                handleKanbanViewr(kanbanViewerItemArray);
                            }
                        },
                        throwable -> {
                            hideProgressDialog();
                            throwable.printStackTrace();
                            // The dialog must be built on the UI thread because this callback runs
                            // on the single scheduler.
                            runOnUiThread(() -> {
                                new AlertDialog.Builder(KanbanViewerActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.info_service_error))
                                        .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                        })
                                        .show();
                            });
                        }));
    }

    /**
     * Runs on the single-scheduler thread. It resolves every item to a contact, builds the item
     * and contact lists in step, and publishes both on the UI thread.
     */
    private void handleKanbanViewr(KanbanViewerItem[] adds) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // A null or empty response clears both the list and selectedList, so a board with no
        // viewers shows an empty list.
        if (adds == null || adds.length == 0) {
            runOnUiThread(() -> {
                selectedList = contacts;
                adapter.setData(new ArrayList<>());
            });
            return;
        }

        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and iterator.remove would throw UnsupportedOperationException on it.
        ArrayList<KanbanViewerItem> kanbanViewerItems = new ArrayList<>(Arrays.asList(adds));
        Iterator<KanbanViewerItem> iterator = kanbanViewerItems.iterator();

        // Drop viewers that cannot be resolved to a contact
        while (iterator.hasNext()) {
            KanbanViewerItem item = iterator.next();

            // A null result removes the item. For example, with three items where the second
            // resolves to null, the adapter gets two items and selectedList gets their two
            // contacts in the same order.
            Contact contact = getOrCreateContact(item.getUserName(), item.getUserId());

            if (contact == null) {
                iterator.remove();
                continue;
            }
            item.setContact(contact);
            contacts.add(contact);

        }
        // Both are assigned in the same UI-thread task, so selectedList always matches what the
        // adapter shows.
        runOnUiThread(() -> {
            selectedList = contacts;
            adapter.setData(kanbanViewerItems);
        });
    }

    private void goPickContactActivity() {
        Intent intent = new Intent(this, PickContactActivity.class);
        Bundle bundle = new Bundle();
        // The picker runs in KanbanViewer mode with the room id and the current viewers; its
        // result comes back in onActivityResult under request code 68.
        bundle.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.KanbanViewer);
        bundle.putString(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        bundle.putParcelableArrayList("PARAM_CONTACT_LIST", selectedList);
        intent.putExtras(bundle);
        goActivityForResult(intent, 68);
    }

    private void goViewerInfoActivity(KanbanViewerItem item) {
        Intent intent = new Intent(this, KanbanViewerInfoActivity.class);

        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        // This key must match the one read in KanbanViewerInfoActivity and in the picker's result
        // below.
        intent.putExtra("PARAM_KANBAN_VIEWER_EADITABLE", item.getEditAuth());
        intent.putExtra(KanbanViewerInfoActivity.PARAM_CONTACT, item.getContact());

        // Request code 69 ties the detail screen's result to the reload case in onActivityResult.
        goActivityForResult(intent, 69);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The detail screen returns RESULT_OK after removing the viewer or after a successful
            // permission change, so the list is fetched again.
            case 69:
                if (resultCode == Activity.RESULT_OK) {
                    getKanbanViewer();
                }

                break;

            case 68:
                // The picker's result holds the chosen contacts and one authority value, which
                // defaults to 1 when absent.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Contact> list = data.getParcelableArrayListExtra("PARAM_KANBAN_VIEWER");
                    int authority = data.getIntExtra("PARAM_KANBAN_VIEWER_EADITABLE", 1);
                    // A missing or empty selection sends no request.
                    if (list != null && list.size() > 0) {
                        postViewerData(list, authority);
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends one invite for all picked contacts with a single authority value. On status 1 it logs
     * mission 19 and reloads the list; any other status shows an error toast with that status, and
     * a failure is recorded to Crashlytics and shown as status -1.
     */
    private void postViewerData(ArrayList<Contact> list, int authority) {
        showProgressDialog();
        ArrayList<Long> idArray = new ArrayList<>();
        for (Contact contact: list) {
            // Negative user ids are skipped, so a contact with userId -1 is left out; if every id
            // is negative the request still goes out with an empty list.
            if (contact.getUserId() > -1)
                idArray.add(contact.getUserId());
        }
        AccountManager.getInstance().kanbanPutShareInvite
                (PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, idArray, authority)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(jsonObject -> {
                            hideProgressDialog();
                            int status = jsonObject.getInt("status");

                            if (status == 1) {
                                Tools.setMarketingMissionLog(19L, account);
                                // The reload starts from this background callback and shows the
                                // progress dialog again until the new list arrives.
                                getKanbanViewer();
                            } else {
                                showErrorToast(status);
                            }
                        },
                        throwable -> {
                            hideProgressDialog();
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            showErrorToast(-1);
                        });
    }
}
