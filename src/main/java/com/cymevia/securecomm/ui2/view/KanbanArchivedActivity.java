/*
 * Shows the archived cards of one kanban board in a vertical list, fetched in pages from the
 * account API. onResume reloads from the first page. The scroll listener calls loadMoreData when
 * the user nears the end, which appends a null placeholder row and asks for the next page, using
 * the last card's archive time as the cursor. The response handler runs on a new thread, rebuilds
 * kanbanArchivedList and pushes it to the adapter on the UI thread. needLoadMore stops paging
 * after a short page, and isLoading blocks the scroll listener while a request is pending; tapping
 * a card opens the card editor in archived mode.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanArchivedAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanArchivedActivity extends BaseActivity implements KanbanArchivedAdapter.EventListener {
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String TAG = "KanbanArchivedActivity";

    //Toolbar
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    /**
     * -1 means no board id was passed in, and getKanbanArchived then does nothing.
     */
    private long kanbanId = -1;
    private String roomId;
    private ArrayList<BoardItem> boardItemList;
    private KanbanArchivedAdapter adapter;
    /**
     * Backing list handed to the adapter; a null last entry is the loading-row placeholder added
     * by loadMoreData.
     */
    private ArrayList<BoardCardItem> kanbanArchivedList = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Cleared when a page returns fewer than 200 cards, which stops the scroll listener from
     * asking for more; onResume sets it again.
     */
    private boolean needLoadMore = true;
    private boolean isLoading = false;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int visibleThreshold = 5;

    private boolean isEditable;
    /**
     * Spacing in dp, used for the item decoration and subtracted twice from the card width.
     */
    private static int BOARD_TABLE_MARGIN = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_archived);

        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            boardItemList = getIntent().getExtras().getParcelableArrayList(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST);
            isEditable = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, false);
        }
        initToolbar();
        initView();

        // isLoading set here keeps scroll paging off until the first response from the onResume
        // load clears it.
        this.showProgressDialog();
        this.isLoading = true;
    }

    private void initToolbar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.title_btn_archived_cards);
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts from page one, so the list reflects changes made while this screen
        // was hidden.
        this.needLoadMore = true;
        this.getKanbanArchived(0, false);
    }

    /**
     * With loadMore false (archiveTime 0 from onResume) the list is cleared and the progress
     * dialog shown; with loadMore true, archiveTime is the cursor taken from the last loaded card.
     */
    private void getKanbanArchived(long archiveTime, boolean loadMore){
        if (kanbanId == -1) return;
        if (!loadMore) {
            this.showProgressDialog();
            this.kanbanArchivedList.clear();
        }

        this.disposables.add(AccountManager.getInstance().kanbanGetArchive(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), this.kanbanId, archiveTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(res -> {
                    this.hideProgressDialog();
                    if (res.getInt("status") == 1) {
                        JSONArray kanbanArchived = res.getJSONArray("data");
                        // 200 is treated as a full page; for example 137 cards back means this is
                        // the last page and paging stops.
                        if (kanbanArchived.length() < 200) this.needLoadMore = false;

                        // Drops the trailing entry before appending, which after loadMoreData is
                        // the null placeholder row.
                        if (this.kanbanArchivedList.size() > 0)
                            this.kanbanArchivedList.remove(this.kanbanArchivedList.size() - 1);

                        for (int i = 0; i < kanbanArchived.length(); i++) {
                            JSONObject object = kanbanArchived.getJSONObject(i);
                            BoardCardItem cardItem = new BoardCardItem(object);
                            this.kanbanArchivedList.add(cardItem);
                        }

                        AndroidUtilities.runOnUIThread(() -> {
                            this.adapter.setData(kanbanArchivedList);
                        });
                        this.isLoading = false;

                    }
                    else {
                        this.isLoading = false;
                        this.hideProgressDialog();
                        // Server failure status: the placeholder is removed only if it is still
                        // the last entry, then a generic service-error dialog is shown.
                        this.runOnUiThread(() -> {
                            if (this.kanbanArchivedList.size() > 0) {
                                if (this.kanbanArchivedList.get(this.kanbanArchivedList.size() - 1) == null) {
                                    this.kanbanArchivedList.remove(this.kanbanArchivedList.size() - 1);
                                    this.adapter.setData(this.kanbanArchivedList);
                                }
                            }
                            new AlertDialog.Builder(this).setTitle("").setMessage(this.getString(R.string.info_service_error)).setPositiveButton(this.getString(R.string.btn_ok),
                                    (dialog, which) -> {

                                    }).show();
                        });
                    }
                }, error-> {
                    // Transport errors get the same placeholder cleanup and error dialog as a
                    // failure status.
                    this.isLoading = false;
                    this.hideProgressDialog();
                    this.runOnUiThread(() -> {
                        if (this.kanbanArchivedList.size() > 0) {
                            if (this.kanbanArchivedList.get(this.kanbanArchivedList.size() - 1) == null) {
                                this.kanbanArchivedList.remove(this.kanbanArchivedList.size() - 1);
                                this.adapter.setData(this.kanbanArchivedList);
                            }
                        }
                        new AlertDialog.Builder(this).setTitle("").setMessage(this.getString(R.string.info_service_error)).setPositiveButton(this.getString(R.string.btn_ok),
                                (dialog, which) -> {

                                }).show();
                    });

                }));
    }

    private void initView(){
        this.toolbar = this.findViewById(R.id.toolbar);
        this.recyclerView = this.findViewById(R.id.recyclerView);

        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.adapter = new KanbanArchivedAdapter(this, this.account, this.roomId, this.getItemFullWidth());
        this.adapter.setEventListener(this);

        this.recyclerView.setLayoutManager(layoutManager);
        // One column, with the margin converted from dp to pixels.
        this.recyclerView.addItemDecoration(new SpacingItemDecoration(1, Tools.dpToPx(this, BOARD_TABLE_MARGIN), true));
        this.recyclerView.setAdapter(this.adapter);

        // layoutManager and linearLayoutManager are the same manager set on the RecyclerView just
        // above.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!needLoadMore) return;

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemIndex = linearLayoutManager.findLastVisibleItemPosition();

                // Example: 200 items with last visible index 195 gives 200 <= 200, so a page is
                // requested; isLoading is set first so later scroll events don't start duplicates.
                if (!isLoading && totalItemCount <= (lastVisibleItemIndex + visibleThreshold)) {
                    isLoading = true;
                    // Runs on Tools.globalQueue rather than the UI thread, so loadMoreData posts
                    // its adapter change back.
                    Tools.globalQueue.postRunnable(() -> loadMoreData());
                }
            }
        });
    }

    /**
     * Card width comes from the shorter screen side, so it is the same in both orientations, minus
     * the margin on each side; for example 1080x2340 px at density 3 gives 1080 - 48 = 1032.
     */
    private int getItemFullWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = Math.min(metrics.widthPixels, metrics.heightPixels) - (int) (BOARD_TABLE_MARGIN * 2 * metrics.density);
        return deviceWidth;
    }

    private void loadMoreData() {
        // An empty list has no cursor, and a trailing null means a page is already loading.
        if (this.kanbanArchivedList.isEmpty() || this.kanbanArchivedList.get(this.kanbanArchivedList.size() - 1) == null) return;
        // The next page starts from the archive time of the last loaded card.
        long currentArchiveTime = this.kanbanArchivedList.get(this.kanbanArchivedList.size() - 1).getArchiveTime();

        AndroidUtilities.runOnUIThread(() -> {
            this.kanbanArchivedList.add(null);
            this.adapter.setData(this.kanbanArchivedList);
        });

        this.getKanbanArchived(currentArchiveTime, true);
    }

    @Override
    protected void onDestroy() {
        // Disposes pending requests so their handlers don't run against a destroyed activity.
        this.disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void clickBoardCard(BoardCardItem cardItem) {
        // The null placeholder row opens nothing.
        if (cardItem != null) {
            Intent intent = new Intent(this, KanbanCardEditActivity.class);
            intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, this.roomId);
            intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, this.kanbanId);
            intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, cardItem.getCardId());
            intent.putExtra(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST, this.boardItemList);
            intent.putExtra(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM, cardItem);
            // Opens the card editor flagged as archived, passing through whether the viewer may
            // edit.
            intent.putExtra(KanbanBoardActivity.PARAM_IS_KANBAN_CARD_ARCHIVED, true);
            intent.putExtra(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, this.isEditable);
            this.startActivity(intent);

        }
    }

}
