/*
 * Shows the activity log of one kanban board as a paged list, fetched through
 * AccountManager.kanbanGetLog in pages of up to 50 entries. onCreate reads the board, room and
 * read-time extras, builds the list in initView and requests the first page with id 0. After that,
 * the scroll listener calls loadMoreData. It appends a null placeholder and asks for the page
 * after the last loaded id, and getKanbanLog removes the placeholder, appends the valid entries
 * and hands the whole list to the adapter. The isLoading and needLoadMore flags are shared by
 * these methods and keep to one request at a time. Every resume also reports the board as read,
 * and tapping an entry that has a card id opens that card in KanbanCardEditActivity.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.KanbanLogBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.KanbanLogAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanLogActivity extends BaseActivity implements KanbanLogAdapter.EventListener {
    private static final String TAG = KanbanLogActivity.class.getSimpleName();
    public static final String KEY_MESSAGE = "KEY_MESSAGE";

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private KanbanLogAdapter adapter;
    /**
     * Stays -1 only when the intent has no extras at all, and then getKanbanLog never sends a
     * request.
     */
    private long kanbanId = -1L;
    private String roomId = "";
    /**
     * Loaded entries in server order, passed by reference to the adapter on every setData. While a
     * next page is loading, the last element is a null placeholder.
     */
    private ArrayList<KanbanLogBean> kanbanLogList = new ArrayList<>();
    /**
     * Becomes false once a page returns fewer than 50 entries, and then the scroll listener stops
     * asking for more.
     */
    private boolean needLoadMore = true;
    /**
     * True while a request is in flight. It is set before each getKanbanLog call so the scroll
     * listener cannot start a second request.
     */
    private boolean isLoading = false;
    /**
     * Prefetch distance. For example, with 30 items and last visible position 25, 30 <= 25 + 5, so
     * the next page is requested.
     */
    private int visibleThreshold = 5;
    private long readTime = 0L;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_log);

        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID, "");
            readTime = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_READTIME, 0L);
        }
        changeFontSize = false;
        initView();

        // isLoading is set before the first request so scrolling during the initial load does not
        // call loadMoreData.
        showProgressDialog();
        isLoading = true;
        getKanbanLog(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just once. A success is ignored, and a
        // failure only hides the dialog and shows a toast.
        setKanbanLogReaded();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void setKanbanLogReaded() {
        AccountManager.getInstance()
                .kanbanPostRead(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        kanbanId,
                        1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                }, err -> {
                    hideProgressDialog();
                    showErrorToast();
                    err.printStackTrace();
                });
    }

    /**
     * lastId is 0 for the first page, otherwise the id of the last loaded entry. Results are
     * observed on the main thread, so the list and the adapter are changed there.
     */
    private void getKanbanLog(long lastId) {
        if (kanbanId == -1L) {
            return;
        }
        disposables.add(AccountManager.getInstance()
                .kanbanGetLog(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        kanbanId,
                        lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    hideProgressDialog();
                    // Only status 1 counts as success. Any other status takes the dialog branch
                    // below.
                    if (res.getInt("status") == 1) {
                        JSONArray dataArray = res.getJSONArray("data");
                        // A short page is treated as the last page: 50 entries keeps paging, while
                        // 12 stops it. If the final page holds exactly 50 entries, one more
                        // request is made and returns fewer.
                        if (dataArray.length() < 50) {
                            needLoadMore = false;
                        }
                        // drop the loading placeholder appended by loadMoreData
                        if (kanbanLogList.size() > 0 && kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                            kanbanLogList.remove(kanbanLogList.size() - 1);
                        }
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject logObj = dataArray.getJSONObject(i);
                            KanbanLogBean logBean = new KanbanLogBean(logObj);
                            // Invalid entries are dropped, but they still count toward the 50 used
                            // by the last-page check above.
                            if (logBean.isValid()) {
                                kanbanLogList.add(logBean);
                            }
                        }
                        // The result is already observed on the main thread, so runOnUiThread runs
                        // this lambda at once.
                        runOnUiThread(() -> {
                            adapter.setData(kanbanLogList, readTime);
                        });
                        // Cleared once setData has run on the UI thread.
                        isLoading = false;
                    } else {
                        // The flag is cleared so a later scroll can retry paging. needLoadMore is
                        // left unchanged.
                        isLoading = false;
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            if (kanbanLogList.size() > 0 && kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                kanbanLogList.remove(kanbanLogList.size() - 1);
                                adapter.setData(kanbanLogList, readTime);
                            }
                            AlertDialog.Builder build = new AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialogInterface, i) -> {
                                        // After OK, only a failed first page closes the screen. A
                                        // failed later page keeps the entries already shown.
                                        if (lastId == 0L) {
                                            finishWithAnimate();
                                        }
                                    });
                            build.show();
                        });
                    }
                }, err -> {
                    // Thrown errors, such as network or JSON failures, get the same handling as a
                    // non-1 status.
                    isLoading = false;
                    hideProgressDialog();
                    runOnUiThread(() -> {
                        if (kanbanLogList.size() > 0 && kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                            kanbanLogList.remove(kanbanLogList.size() - 1);
                            adapter.setData(kanbanLogList, readTime);
                        }
                        AlertDialog.Builder build = new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialogInterface, i) -> {
                                    if (lastId == 0L) {
                                        finishWithAnimate();
                                    }
                                });
                        build.show();
                    });
                }));
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter = new KanbanLogAdapter(this, account);
        adapter.setEventListener(KanbanLogActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // This is the same LinearLayoutManager instance as layoutManager, read back from the
        // RecyclerView.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!needLoadMore) {
                    return;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // A load is triggered when no request is pending and the last visible position is
                // within visibleThreshold of the end.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    isLoading = true;
                    KanbanLogActivity.this.loadMoreData();
                }
            }

        });

    }

    private void loadMoreData() {
        // Returns without a request when nothing has loaded yet or the placeholder is already
        // last, which prevents duplicate placeholders.
        if (kanbanLogList.isEmpty() || kanbanLogList.get(kanbanLogList.size() - 1) == null) {
            return;
        } else {
            // The id is read before the placeholder is added.
            long lastId = kanbanLogList.get(kanbanLogList.size() - 1).getId();
            runOnUiThread(() -> {
                // The null is the loading placeholder, and getKanbanLog removes it when the page
                // or an error arrives.
                kanbanLogList.add(null);
                adapter.setData(kanbanLogList, readTime);
            });
            getKanbanLog(lastId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void OnItemClick(KanbanLogBean o) {
        // Clicks are ignored when no room id was passed in, since the card editor needs one.
        if (o == null || roomId.isEmpty()) {
            return;
        }
        // Entries not tied to a card, with a card id of 0 or less, open nothing.
        if (o.getCardId() <= 0L) {
            return;
        } else {
            Intent i = new Intent(this, KanbanCardEditActivity.class);
            i.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
            // The entry's own kanban id is used here, not the activity's kanbanId field.
            i.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, o.getKanbanId());
            i.putExtra(KanbanBoardActivity.PARAM_CARD_ID, o.getCardId());
            goActivity(i);
        }
    }

}
