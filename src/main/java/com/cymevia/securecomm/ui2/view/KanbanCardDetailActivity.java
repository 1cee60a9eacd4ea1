/*
 * Shows one kanban card in detail: its title, description, deadline, delegates, board,
 * attachments, and a list that switches between the card's comments and its activity log, plus a
 * comment composer with @-mention suggestions. onCreate reads the kanban, card and room ids from
 * the intent extras, and fetches the kanban first when the board list or the cached kanban data is
 * missing. onResume then reloads the card detail and the first log page. Every detail response
 * passes through handleCardDetail, which fills the views, feeds the shared comment adapter and
 * splits the card's files into an image slider and a plain file list. actionIndex (0 comments, 1
 * activity log) chooses which list the adapter shows and whether scrolling pages in more log
 * entries. The archive, unarchive, delete, move-board and reply actions call AccountManager on an
 * io thread, read the JSON "status" on the main thread, and take status 1 as the success path.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.data.DataManagerCache;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.KanbanLogBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardCommentAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardDelegatesView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views, as the comment adapter's item callback through
 * showCommentSheet, and as the composer's TextWatcher that drives @-mention search.
 */
@Deprecated
public class KanbanCardDetailActivity extends KanbanBaseActivity implements View.OnClickListener, KanbanCardCommentAdapter.OnItemClickListener, TextWatcher {
    private static final String TAG = KanbanCardDetailActivity.class.getSimpleName();
    /**
     * Intent extra key for the card id. onCreate reads it and goKanbanCardEditActivity writes it.
     */
    public static String PARAM_CARD_ID = "PARAM_CARD_ID";

    private TextView cardTitle, cardDesc, deadlineDateTxt, executorNameTxt, boardTitleTxt, actionTxt;
    private ViewGroup deadlineFrame, boardTitleFrame, actionFrame, kanbanCardAddCommentLayout, executorFrame, kanbanCardExcutorListLayout;
    private View bottomSheet;

    private RecyclerView recyclerView;
    /**
     * At most one sheet dialog is tracked at a time. Each show method replaces this field, and the
     * dismiss listener set after show() resets it to null.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Behavior of the in-layout bottomSheet view. Each sheet method collapses it when it is
     * expanded before opening its own dialog.
     */
    private BottomSheetBehavior mBehavior;
    private LinearLayout layout_numbers;
    private ImageView kanbanCardCreatorImg;
    private TextView textCurrentCount;
    private TextView textTotalCount;
    private LinearLayout imageSlideLayout;
    private ViewPager viewPager;
    private FrameLayout fileListLayout;
    private AdapterImageSlider adapterImageSlider;
    private EditText editMessage;
    private ImageButton btnSend;
    private TextView cardCreateTime;
    private String roomId;
    /**
     * Stays 0 until the intent supplies it. handleKanBanData later overwrites it with the id from
     * the server's kanban data.
     */
    private long kanbanId = 0;
    /**
     * Id of the card on screen. It is sent with every detail, log, reply, archive, move and delete
     * request.
     */
    private long cardId = 0;
    /**
     * 0 shows replies and 1 shows the activity log. Value 2 is accepted by both switches but
     * changes nothing.
     */
    private int actionIndex = 0;
    /**
     * Comes from the intent or from getKanBan. While it is null, onResume skips loading, so
     * handleKanBanData does the first load.
     */
    private ArrayList<BoardItem> boardItemList;
    private BoardCardItem boardCardItem;
    /**
     * Board the card currently sits on. changeBoardTitle and handleCardPosition set it, and
     * showBoardBottomSheet reads it to place the checkmark.
     */
    private BoardItem boardItem;
    private AtListAdapter atListAdapter;
    private KanbanData kanbanData;

    /**
     * Delegates of the card, rebuilt by handleContactList or replaced by a contact-picker result.
     * It must be non-empty for the executor screen to open.
     */
    private ArrayList<Contact> mContactArrayList = new ArrayList<>();
    private Gson mGson = new Gson();

    private KanbanCardCommentAdapter commentAdapter;

    /**
     * Replaced rather than edited by handleCardDetail. When the card has replies, Arrays.asList
     * gives a fixed-size list backed by the reply array.
     */
    private List<Object> replyList = new ArrayList<>();
    /**
     * Holds KanbanLogBean entries. While a further page is pending it also holds one trailing
     * null, which loadMoreData adds and loadCardLog removes on the next response or error.
     */
    private List<Object> kanbanLogList = new ArrayList<>();
    /**
     * Set to false once a page with fewer than 50 entries arrives. After that, scrolling asks for
     * no more pages until the first page is loaded again.
     */
    private boolean needLoadMore = true;
    /**
     * Set by the scroll listener before a page load starts and cleared in each response and error
     * branch of loadCardLog. This keeps a second page request from starting while one is pending.
     */
    private boolean isLoading = false;
    /**
     * A page load starts once the last visible row is within this many rows of the end. For
     * example, with 50 items and row 45 visible, 50 <= 45 + 5, so a load starts.
     */
    private int visibleThreshold = 5;
    protected RecyclerView atListRecycleView;
    private boolean isArchived, isEditable;
    /**
     * Turned on and off by onTextChanged, and cleared when a contact is picked from the mention
     * list.
     */
    private boolean isInAtSearchMode;
    private ConstraintLayout atFunctionFrame;
    private ImageButton atCloseButton;
    /**
     * Passed as a string key to ImageCache.getBitmap when loading the account thumbnail.
     */
    private static final int thumbSize = 36;
    /**
     * Slider images. handleKanbanFileUI hands this same list object to the slider adapter, so
     * dispatchFiles clearing it also empties the adapter's list.
     */
    private ArrayList<Image> imageItems = new ArrayList<>();
    /**
     * Attachments that are not images, shown as rows in fileListLayout.
     */
    private List<BoardCardItem.FileBean> kanbanFileBeanList = new ArrayList<>();
    /**
     * Last selected slider page. handleKanbanFileUI restores it after each refresh.
     */
    private int currentPos = 0;
    /**
     * Tapping this frame hides the soft keyboard.
     */
    private FrameLayout maskBlankFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_card_detail);
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            cardId = getIntent().getExtras().getLong(PARAM_CARD_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            boardItemList = getIntent().getExtras().getParcelableArrayList(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST);
            boardCardItem = getIntent().getExtras().getParcelable(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM);
            isArchived = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_KANBAN_CARD_ARCHIVED, false);
            isEditable = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, false);
            kanbanData = DataManagerCache.getInstance(account).getKanBanHashMap().get(kanbanId);
            // When either value is missing, getKanBan fetches the kanban, and its result drives
            // the first detail and log load through handleKanBanData.
            if (boardItemList == null || kanbanData == null) {
                getKanBan(roomId);
            }
        }
        initToolbar();
        initComponent();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (boardItemList != null) {
            loadCardDetail();
            loadCardLog(cardId, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editMessage != null) {
            editMessage.removeTextChangedListener(this);
        }
    }

    private void initComponent() {
        changeFontSize = false;
        cardTitle = findViewById(R.id.cardTitle);
        cardDesc = findViewById(R.id.cardDesc);
        deadlineDateTxt = findViewById(R.id.deadlineDateTxt);
        executorNameTxt = findViewById(R.id.executorNameTxt);
        boardTitleTxt = findViewById(R.id.boardTitleTxt);
        deadlineFrame = findViewById(R.id.deadlineFrame);
        bottomSheet = findViewById(R.id.bottomSheet);
        // Attaches to the in-layout bottomSheet view. The sheet methods collapse it before showing
        // their dialogs.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        boardTitleFrame = findViewById(R.id.boardTitleFrame);
        boardTitleFrame.setOnClickListener(this);

        actionTxt = findViewById(R.id.actionTxt);
        actionFrame = findViewById(R.id.actionFrame);
        actionFrame.setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        kanbanCardCreatorImg = findViewById(R.id.kanbanCardCreatorImg);
        kanbanCardAddCommentLayout = findViewById(R.id.kanbanCardAddCommentLayout);
        kanbanCardAddCommentLayout.setOnClickListener(this);
        editMessage = findViewById(R.id.inputMessageEdt);
        editMessage.addTextChangedListener(this);
        btnSend = findViewById(R.id.bt_send);
        btnSend.setOnClickListener(this);
        maskBlankFrame = findViewById(R.id.maskBlankFrame);
        maskBlankFrame.setOnClickListener(this);
        executorFrame = findViewById(R.id.executorFrame);
        executorFrame.setOnClickListener(this);
        cardCreateTime = findViewById(R.id.cardCreateTime);
        kanbanCardExcutorListLayout = findViewById(R.id.kanbanCardExcutorListLayout);
        atFunctionFrame = findViewById(R.id.atFunctionFrame);
        atListRecycleView = findViewById(R.id.at_list_recycler);
        atCloseButton = findViewById(R.id.imageButton);
        atCloseButton.setOnClickListener(this);

        layout_numbers = findViewById(R.id.layout_numbers);
        textCurrentCount = findViewById(R.id.textCurrentCount);
        textTotalCount = findViewById(R.id.textTotalCount);
        imageSlideLayout = findViewById(R.id.imageSlideLayout);
        imageSlideLayout.setVisibility(View.GONE);
        viewPager = findViewById(R.id.pager);
        fileListLayout = findViewById(R.id.fileListLayout);

        // Starts with an empty list. handleKanbanFileUI later swaps in imageItems.
        adapterImageSlider = new AdapterImageSlider(this, new ArrayList<>());
        adapterImageSlider.setOnItemClickListener((view, obj) -> {
            goImageFullScreenActivity(view, obj);
        });
        viewPager.setAdapter(adapterImageSlider);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The page is remembered so a later refresh can select it again, and the counter shows
            // it one-based.
            @Override
            public void onPageSelected(int position) {
                currentPos = position;
                addBottomNumber(adapterImageSlider.getCount(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The layout listener below hides the composer whenever this frame grows.
        findViewById(R.id.mainFrame).addOnLayoutChangeListener(onLayoutChange);

        // Shows the signed-in account's own thumbnail beside the comment entry.
        setOwnerThumb(kanbanCardCreatorImg);
        // Sets the list label for the starting actionIndex of 0.
        changeActionTitle();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // A single adapter serves both the reply list and the log list. setAdapterData swaps its
        // data.
        commentAdapter = new KanbanCardCommentAdapter(this, roomId, account);
        commentAdapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(commentAdapter);

        // A card parcelled in the intent is rendered at once, before the server copy from
        // loadCardDetail arrives.
        if (boardCardItem != null) {
            handleCardDetail(boardCardItem);
        }

        // This is the same manager object as layoutManager, read back from the RecyclerView.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Paging applies only to the activity log. Replies arrive all at once
                        // inside the card detail.
                        if (actionIndex != 1) return;
                        if (!needLoadMore) return;
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        // The load runs loadMoreData on a new plain thread. isLoading is set first
                        // so further scroll events do not start more loads.
                        if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                            isLoading = true;
                            Thread thread = new Thread(() -> loadMoreData());
                            thread.start();
                        }
                    }
                });

        // With cached kanban data the mention list can be built now. The 50 ms timer runs it on
        // the single scheduler, and prepareAtFunction posts its view work to the UI thread.
        // Without cached data, getKanBan builds the list after its fetch.
        if (kanbanData != null) {
            Observable
                    .timer(50, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.single())
                    .subscribe(t -> prepareAtFunction());
        }

    }

    /**
     * Builds one vertical LinearLayout with one inflated row per file and adds it to the given
     * layout. Files with an empty name are skipped. Each row shows the name, a size label and a
     * type icon, hides the remove button, and opens the file through handleKanbanFile when tapped.
     */
    private void addPostFileLayout(FrameLayout layout, List<BoardCardItem.FileBean> fileBeans) {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        for (BoardCardItem.FileBean f : fileBeans) {
            if (f.getFilename().isEmpty()) continue;
            View fileLayout = LayoutInflater.from(this).inflate(R.layout.post_file_layout, layout, false);
            fileLayout.setOnClickListener(v -> handleKanbanFile(f));
            TextView postFileTitleTxt = fileLayout.findViewById(R.id.postFileTitleTxt);
            TextView postFileSize = fileLayout.findViewById(R.id.postFileSize);
            ImageView postFileImage = fileLayout.findViewById(R.id.postFileImage);
            ImageView postFileRemove = fileLayout.findViewById(R.id.postFileRemove);
            postFileRemove.setVisibility(View.GONE);
            postFileTitleTxt.setText(f.getFilename());
            postFileSize.setText(getString(R.string.size) + ": " + Tools.getFileSizeDisplay(f.getSize()));
            postFileImage.setImageResource(Tools.getFileIconResource(f.getFilename()));
            ll.addView(fileLayout);
        }
        layout.addView(ll);
    }

    /**
     * Compares the mainFrame bottom edge before and after a layout pass. When it moves down, for
     * example from 1200 to 1800, the composer bar is hidden. The zero checks skip passes where
     * either value is unset. showSoftKeyboard makes the bar visible again.
     */
    public View.OnLayoutChangeListener onLayoutChange = (view, left, top, right, bottom, leftWas, topWas, rightWas, bottomWas) -> {
        if (bottomWas != 0 && bottom != 0) {
            if (bottomWas < bottom) {
                findViewById(R.id.bottomFunctionLayout).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Stores the whole imageItems list in GlobalData under the image's noteId (the kanbanId), then
     * opens the full-screen viewer. The viewer gets the clicked image and the toolbar title, with
     * request code 3.
     */
    public void goImageFullScreenActivity(View view, Image img) {
        GlobalData.getInstance(account).putPostImageList(img.noteId, imageItems);

        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", img);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        startActivityForResult(intent, 3);
    }

    /**
     * The counter is shown only when there are at least two images. current is zero-based, so page
     * index 2 of 5 reads "3" of "5". INVISIBLE hides the counter but keeps its space.
     */
    private void addBottomNumber(int total, int current) {
        if (total > 1) {
            layout_numbers.setVisibility(View.VISIBLE);
            textTotalCount.setText(String.valueOf(total));
            textCurrentCount.setText(String.valueOf(current + 1));
        } else {
            layout_numbers.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the slider and the file list from the two lists that dispatchFiles filled. It runs
     * after each file dispatch and after each preview download finishes.
     */
    private void handleKanbanFileUI() {
        imageSlideLayout.setVisibility(imageItems.size() > 0 ? View.VISIBLE : View.GONE);
        adapterImageSlider.setItems(imageItems);
        if (imageItems.size() > 0) {
            viewPager.setCurrentItem(currentPos);
        }
        addBottomNumber(imageItems.size(), currentPos);

        // Old rows are removed first so repeated refreshes do not stack duplicate file lists.
        if (kanbanFileBeanList.size() > 0) {
            fileListLayout.setVisibility(View.VISIBLE);
            fileListLayout.removeAllViews();
            addPostFileLayout(fileListLayout, kanbanFileBeanList);
        } else {
            fileListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the card's files into slider images and plain attachments, and rebuilds both lists
     * from scratch. It runs on the main thread through handleFiles.
     */
    private void dispatchFiles() {
        if (boardCardItem != null) {
            kanbanFileBeanList.clear();
            imageItems.clear();
            if (boardCardItem.getFiles() != null && boardCardItem.getFiles().length > 0) {
                List<BoardCardItem.FileBean> fileLists = Arrays.asList(boardCardItem.getFiles());
                for (BoardCardItem.FileBean fileBean : fileLists) {
                    // The extension runs from the last dot of the trimmed, lowercased name. For
                    // example, "Photo.Final.JPG" gives ".jpg", while a name with no dot gives ""
                    // and lands in the file list.
                    String path = fileBean.getFilename().trim().toLowerCase();
                    String ext = "";
                    if (path.contains(".")) {
                        ext = path.substring(path.lastIndexOf("."));
                    }
                    switch (ext) {
                        case ".jpg":
                        case ".png":
                        case ".bmp":
                        case ".jpeg":
                        case ".gif":
                            Image image = new Image();
                            image.noteId = this.kanbanId;
                            // A locally cached copy is used when it exists. Otherwise the image
                            // gets an empty path now, and getPreviewImage fills that slot once the
                            // download completes.
                            File file = Tools.getKanbanFileByObjectId(fileBean.getObjectId(), account);
                            if (file.exists()) {
                                image.imgPath = file.getAbsolutePath();
                                imageItems.add(image);
                            } else {
                                image.imgPath = "";
                                imageItems.add(image);
                                getPreviewImage(fileBean, imageItems.indexOf(image));
                            }
                            break;
                        default:
                            kanbanFileBeanList.add(fileBean);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Downloads one kanban file on an io thread and delivers the result on the main thread.
     * retryWhen retries after 1, 2 and 3 seconds: the counter goes 0→1, 1→2, 2→3 on the first
     * three errors. On the fourth error, or on a FileNotFoundException, takeWhile completes the
     * retry signal, so the download completes without reaching the error callback.
     */
    private void getPreviewImage(BoardCardItem.FileBean bean, int pos) {
        FileManager.getInstance().downloadKanbanFile(bean.getObjectId(), account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(errors -> {
                    AtomicInteger counter = new AtomicInteger();
                    return errors.takeWhile(e -> !(e instanceof FileNotFoundException) && counter.getAndIncrement() != 3)
                            .flatMap(e -> Observable.timer(counter.get(), TimeUnit.SECONDS));
                })
                .subscribe(fileObjectId -> {
                    if (imageItems != null) {
                        // The emitted value becomes the image path at the saved slot, and the
                        // slider is rebuilt so the new page shows it.
                        imageItems.get(pos).setImgPath(fileObjectId);
                        handleKanbanFileUI();
                    }
                }, e -> showErrorToast());
    }

    /**
     * Runs dispatchFiles on the main thread. doFinally posts the UI refresh, so it still runs
     * if dispatchFiles throws.
     */
    private void handleFiles() {
        Observable
                .just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> AndroidUtilities.runOnUIThread(this::handleKanbanFileUI))
                .subscribe(t -> dispatchFiles());
    }

    /**
     * Runs on the worker thread started by the scroll listener. The id of the last loaded log
     * entry serves as the cursor for the next page. The method returns early when the list is
     * empty or already ends with the null placeholder of a pending page.
     */
    private void loadMoreData() {
        if (kanbanLogList.isEmpty() || kanbanLogList.get(kanbanLogList.size() - 1) == null) {
            return;
        }
        Object obj = kanbanLogList.get(kanbanLogList.size() - 1);
        if (obj instanceof KanbanLogBean) {
            KanbanLogBean kanbanLogBean = (KanbanLogBean) obj;
            long lastId = kanbanLogBean.getId();
            // The null placeholder is appended on the UI thread, and only while the activity log
            // is the list on screen. loadCardLog removes it when the next page or an error
            // arrives.
            runOnUiThread(() -> {
                if (actionIndex == 1) {
                    kanbanLogList.add(null);
                    commentAdapter.setData(kanbanLogList);
                }
            });
            loadCardLog(cardId, lastId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The more-actions menu exists only for editable viewers. handleKanBanData calls
        // invalidateOptionsMenu after it recomputes isEditable, so this runs again.
        if (isEditable) {
            getMenuInflater().inflate(R.menu.menu_kanban_more_action, menu);
            MenuItem kanbanMoreActionMenuItem = menu.findItem(R.id.action_kanban_more);
            kanbanMoreActionMenuItem.setVisible(true);
            kanbanMoreActionMenuItem.setIcon(R.drawable.ic_icon_navigation_more_android);
            kanbanMoreActionMenuItem.setEnabled(true);
            // The grid switch item from the shared menu resource is hidden on this screen.
            MenuItem menuItem = menu.findItem(R.id.action_kanban_grid_switch);
            menuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_kanban_more) {
            showKanbanMoreBottomSheet();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens a sheet offering archive or unarchive (the label follows isArchived), delete for
     * archived cards only, and cancel. Each choice first dismisses the sheet.
     */
    private void showKanbanMoreBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.kanban_card_more_sheet_list, null);

        TextView kanbanCardArchiveTxt = view.findViewById(R.id.kanbanCardArchiveTxt);
        kanbanCardArchiveTxt.setText(isArchived ? R.string.item_kanban_card_unarchive : R.string.item_kanban_card_archive);

        view.findViewById(R.id.kanbanCardArchive).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            if (isArchived) {
                handleCardUnarchive();
            } else {
                handleCardArchive();
            }
        });

        // Deleting is offered only for archived cards, and it asks for confirmation before
        // deleteCard runs.
        if (isArchived) {
            view.findViewById(R.id.itemCardDelete).setVisibility(View.VISIBLE);
            view.findViewById(R.id.kanbanCardDeleteLayout).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                showConfirmDialog();
            });
        } else {
            view.findViewById(R.id.itemCardDelete).setVisibility(View.GONE);
        }


        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // The listener is attached after show(). Dismissal resets the field, so later clicks find
        // no dialog to dismiss.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.item_kanban_delete_card_title)
                .setMessage(R.string.item_kanban_delete_card_desc)
                .setPositiveButton(getString(R.string.btn_delete), (dialog, which) -> {
                    deleteCard();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    /**
     * On status 1 the screen closes. Any other status goes to handleErrorLog. The progress dialog
     * is hidden when a response arrives.
     */
    private void deleteCard() {
        showProgressDialog();
        AccountManager.getInstance().kanbanDeleteCard(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rs -> {
                    hideProgressDialog();
                    if (rs.getInt("status") == 1) {
                        finishWithAnimate();
                    } else {
                        handleErrorLog(rs.getInt("status"));
                    }
                }, this::handleErrorLog);
    }

    /**
     * Installs the layout toolbar as the action bar, with an up arrow and no home icon.
     */
    private void initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Opens a sheet to choose comments (0) or activity (1), with a checkmark on the current
     * choice. Picking one clears the dismiss listener, dismisses the sheet, updates the label and
     * swaps the adapter data.
     */
    private void showActionBottomSheet() {
        if (mBehavior.getState() == mBehavior.STATE_EXPANDED) {
            mBehavior.setState(mBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.action_sheet_list, null);
        view.findViewById(R.id.lytAction).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            actionIndex = 1;
            changeActionTitle();
            setAdapterData();
        });

        view.findViewById(R.id.lytComment).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            actionIndex = 0;
            changeActionTitle();
            setAdapterData();
        });

        final View collapseView = view.findViewById(R.id.lytCancel);
        collapseView.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        switch (actionIndex) {
            case 0:
                ((TextView) view.findViewById(R.id.textComment)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                break;
            case 1:
                ((TextView) view.findViewById(R.id.textAction)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                break;
            case 2:
            default:
                break;
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    /**
     * Lists every board as a row whose tag holds its BoardItem, and checks the row whose id
     * matches the field boardItem. The loop variable shadows that field, hence this.boardItem.
     * Picking a row moves the card through handleCardPosition. onClick opens this sheet only for
     * editable, unarchived cards.
     */
    private void showBoardBottomSheet() {
        if (mBehavior.getState() == mBehavior.STATE_EXPANDED) {
            mBehavior.setState(mBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.board_sheet_list, null);
        ViewGroup childContainer = view.findViewById(R.id.childContainer);
        for (BoardItem boardItem : boardItemList) {
            View child = getLayoutInflater().inflate(R.layout.board_sheet_item, null);
            child.findViewById(R.id.lytItem).setTag(boardItem);
            child.findViewById(R.id.lytItem).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.setOnDismissListener(null);
                    mBottomSheetDialog.dismiss();
                }
                handleCardPosition((BoardItem) v.getTag());
            });
            ((TextView) child.findViewById(R.id.textItem)).setText(boardItem.getTitle());
            if (boardItem.getBoardId() == this.boardItem.getBoardId()) {
                ((TextView) child.findViewById(R.id.textItem)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            }
            childContainer.addView(child);
        }
        final View collapseView = view.findViewById(R.id.lytCancel);
        collapseView.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    /**
     * After a 200 ms delay posted on the composer view, clears the composer and makes the bar
     * visible that onLayoutChange may have hidden. It then focuses the field and asks the input
     * method to show the keyboard.
     */
    private void showSoftKeyboard() {
        editMessage.postDelayed(() -> {
            editMessage.setText("");
            findViewById(R.id.bottomFunctionLayout).setVisibility(View.VISIBLE);
            editMessage.requestFocusFromTouch();
            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.showSoftInput(editMessage, 0);
        }, 200);
    }

    /**
     * After the same 200 ms delay, hides the keyboard for whichever view holds focus. If no view
     * is focused, it does nothing.
     */
    protected void hideSoftKeyboard() {
        editMessage.postDelayed(() -> {
            View view = this.getCurrentFocus();
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }, 200);
    }

    /**
     * Sends the target board id with a position of -1.0. On success it updates the local board,
     * the card's board id and the label, so the next board sheet checks the new board.
     */
    private void handleCardPosition(BoardItem item) {
        showProgressDialog();
        AccountManager.getInstance().kanbanPutCardPosition(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), kanbanId, item.getBoardId(), cardId, -1.0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rs -> {
                    hideProgressDialog();
                    if (rs.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(15L, account);
                        boardItem = item;
                        boardCardItem.setBoardId(item.getBoardId());
                        boardTitleTxt.setText(boardItem.getTitle());
                    } else {
                        handleErrorLog(rs.getInt("status"));
                    }
                }, this::handleErrorLog);
    }

    /**
     * For archived cards the archive label stands in for the board name. Otherwise the method
     * looks up the board whose id matches the card's board id and stores it with its title. With
     * no match, both the label and the field keep their previous values.
     */
    private void changeBoardTitle() {
        if (isArchived) {
            boardTitleTxt.setText(R.string.item_kanban_card_archive);
        } else {
            if (boardItemList != null) {
                for (BoardItem boardItem : boardItemList) {
                    if (boardItem.getBoardId() == boardCardItem.getBoardId()) {
                        this.boardItem = boardItem;
                        boardTitleTxt.setText(this.boardItem.getTitle());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps actionIndex to the list label: 0 gives the comment title and 1 the activity title.
     * Other values leave the label unchanged.
     */
    private void changeActionTitle() {
        switch (actionIndex) {
            case 0:
                actionTxt.setText(R.string.title_comment);
                break;
            case 1:
                actionTxt.setText(R.string.title_btn_activity);
                break;
            case 2:
            default:
                break;
        }
    }

    /**
     * Fills the header views from a card. The description is built by getCardMessage with the room
     * id. A zero expire time leaves the deadline empty, which hides its frame. Null delegates hide
     * the executor row.
     */
    private void handleCardDetail(BoardCardItem item) {
        cardTitle.setText(item.getTitle() != null ? item.getTitle() : "");
        cardDesc.setText(item.getPayload() != null ? getCardMessage(item.getPayload(), roomId) : "");
        deadlineDateTxt.setText(item.getExpire() != 0 ? Tools.getDateTimeYMDHMStr(item.getExpire()) : "");
        if (item.getDelegates() != null) {
            handleContactList(item.getDelegates());
            executorFrame.setVisibility(View.VISIBLE);
            KanbanCardDelegatesView kanbanCardDelegatesView = new KanbanCardDelegatesView(this, Arrays.asList(item.getDelegates()), account, ConstantUtil.KanbanDisplayMode.NORMAL);
            kanbanCardExcutorListLayout.removeAllViews();
            kanbanCardExcutorListLayout.addView(kanbanCardDelegatesView);
        } else {
            executorFrame.setVisibility(View.GONE);
        }
        if (deadlineDateTxt.getText().toString().isEmpty()) {
            deadlineFrame.setVisibility(View.GONE);
        } else {
            deadlineFrame.setVisibility(View.VISIBLE);
        }
        if (item.getReply() != null && item.getReply().length > 0) {
            // Replies are taken from the card itself, so each detail reload replaces the whole
            // reply list.
            replyList = Arrays.asList(item.getReply());
        } else
            replyList = new ArrayList<>();
        // The archived flag is refreshed from the card, where 1 means archived. The label,
        // composer and board steps below rely on this new value.
        isArchived = item.getIsArchive() == 1;

        // Reads the field rather than the parameter. Every caller in this class passes
        // boardCardItem itself, so both are the same object. A zero create time leaves the line
        // empty. A modify time later than the create time selects the refresh string, which gets
        // both times. Otherwise only the create time is shown.
        String createTime = MessageDateTimeConverter.getSafeBoxDateTimeString(boardCardItem.getCreateTime());
        StringBuffer cardCreateStr = new StringBuffer();
        if (boardCardItem.getCreateTime() == 0) {
            cardCreateStr.append("");
        } else {
            if (boardCardItem.getModifyTime() > boardCardItem.getCreateTime()) {
                cardCreateStr.append(getString(R.string.item_kanban_card_refresh_time, MessageDateTimeConverter.getSafeBoxDateTimeString(boardCardItem.getModifyTime()), createTime));
            } else {
                cardCreateStr.append(getString(R.string.item_kanban_card_create_time, createTime));
            }
        }
        cardCreateTime.setText(cardCreateStr.toString());
        // The remaining steps run in a fixed order: list data, board label, composer visibility,
        // then the file split, which is posted to the main thread.
        setAdapterData();
        changeBoardTitle();
        handleKanbanCardAddCommentLayout();
        handleFiles();
    }

    /**
     * Feeds the shared adapter the reply list when actionIndex is 0, and the log list for any
     * other value.
     */
    private void setAdapterData() {
        if (actionIndex == 0) {
            commentAdapter.setData(replyList);
        } else {
            commentAdapter.setData(kanbanLogList);
        }
    }

    /**
     * Fetches the card from the server. On status 1, Gson parses "data" into the card field, which
     * is then rendered. Status 800 shows a non-cancelable notice that the card was deleted, and
     * its OK button closes the screen. Other statuses go to handleErrorLog.
     */
    private void loadCardDetail() {
        AccountManager.getInstance().kanbanGetCardDetail(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rs -> {
                    hideProgressDialog();
                    if (rs.getInt("status") == 1) {
                        JSONObject responses = rs.getJSONObject("data");
                        boardCardItem = DataManager.fromJson(mGson, responses.toString(), BoardCardItem.class);
                        handleCardDetail(boardCardItem);
                    } else if (rs.getInt("status") == 800) {
                        new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage(getString(R.string.item_card_deleted))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> finishWithAnimate()).show();
                    } else {
                        handleErrorLog(rs.getInt("status"));
                    }
                }, this::handleErrorLog);
    }

    /**
     * Loads one page of the activity log. lastId 0 means the first page. Responses are handled on
     * the main thread, which also updates the adapter.
     */
    private void loadCardLog(long cardId, long lastId) {

        AccountManager.getInstance().kanbanGetCardLog(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, cardId, lastId).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())

                .subscribe(rs -> {
                    if (rs.getInt("status") == 1) {
                        // A first-page request restarts the list and turns paging back on.
                        if (lastId == 0) {
                            kanbanLogList.clear();
                            needLoadMore = true;
                        }
                        JSONArray jsonArray = rs.getJSONArray("data");
                        // A page of 50 entries keeps paging enabled. A shorter page, for example
                        // 37 entries, marks the end of the log.
                        if (jsonArray.length() < 50) {
                            needLoadMore = false;
                        }
                        // The placeholder row from loadMoreData is dropped before the new entries
                        // are appended, so it never sits in the middle of the list.
                        if (kanbanLogList.size() > 0) {
                            if (kanbanLogList.get(kanbanLogList.size() - 1) == null)
                                kanbanLogList.remove(kanbanLogList.size() - 1);
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            KanbanLogBean kanbanLogBean = new KanbanLogBean(jsonObject);
                            // Entries that fail KanbanLogBean.isValid are skipped, so a page can
                            // add fewer rows than the server sent.
                            if (kanbanLogBean.isValid()) {
                                kanbanLogList.add(kanbanLogBean);
                            }
                        }
                        // The adapter is refreshed only when the log is the list on screen.
                        // Otherwise the new entries wait until setAdapterData is called on
                        // switching.
                        runOnUiThread(() -> {
                            if (actionIndex == 1) {
                                setAdapterData();
                            }
                        });
                        isLoading = false;
                    } else {
                        // A non-1 status clears the loading flag, removes any placeholder, and
                        // shows a service error dialog.
                        isLoading = false;
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            if (kanbanLogList.size() > 0) {
                                if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                    kanbanLogList.remove(kanbanLogList.size() - 1);
                                    setAdapterData();
                                }
                            }
                            new AlertDialog.Builder(this).setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    })
                                    .show();
                        });
                    }
                }, error -> {
                    // A failed request is handled the same way as a non-1 status: the flag is
                    // cleared, the placeholder removed and the error dialog shown.
                    isLoading = false;
                    hideProgressDialog();
                    runOnUiThread(() -> {
                        if (kanbanLogList.size() > 0) {
                            if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                kanbanLogList.remove(kanbanLogList.size() - 1);
                                setAdapterData();
                            }
                        }
                        new AlertDialog.Builder(this).setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    });

                });


    }

    /**
     * Request 66 returns the picked contacts. They replace the delegate list, and their display
     * names are joined with commas, for example A and B give "A,B", after the trailing comma is
     * removed. Request 67 replaces the card field with the returned card, which is not re-rendered
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 66) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<Contact> contactsBeans = data.getParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST");
                if (contactsBeans != null) {
                    mContactArrayList = contactsBeans;
                    StringBuffer nameBuffer = new StringBuffer();
                    for (Contact bean : mContactArrayList) {
                        nameBuffer.append(bean.getNameForDisplay()).append(',');
                    }
                    if (nameBuffer.length() > 0) {
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    }
                    executorNameTxt.setText(nameBuffer.toString());
                }
            }
        } else if (requestCode == 67) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boardCardItem = data.getParcelableExtra(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM);
            }
        }

    }


    /**
     * Sends each registered view to its action. The board is changed only by editable viewers of
     * unarchived cards, the composer opens only for unarchived cards, and the executor screen
     * opens only when delegates exist.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionFrame:
                showActionBottomSheet();
                break;
            case R.id.boardTitleFrame:
                if (isEditable && !isArchived)
                    showBoardBottomSheet();
                break;
            case R.id.kanbanCardAddCommentLayout:
                if (!isArchived)
                    showSoftKeyboard();
                break;
            case R.id.bt_send:
                createKanbanCardReply(editMessage.getText().toString(), account, roomId);
                break;
            case R.id.maskBlankFrame:
                hideSoftKeyboard();
                break;
            case R.id.executorFrame:
                if (mContactArrayList.size() > 0) {
                    goExecutorActivity();
                }
                break;
            case R.id.imageButton:
                // The close button hides the mention panel. isInAtSearchMode is left as it is.
                atFunctionFrame.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Does nothing for null or blank text. Otherwise it hides the keyboard, shows progress and
     * posts the reply. On status 1 it clears the composer and reloads the card and the first log
     * page, and the detail response hides the progress dialog.
     */
    private void createKanbanCardReply(String message, String mAccount, String mMyId) {
        if (message != null && (!message.trim().isEmpty())) {
            hideSoftKeyboard();
            showProgressDialog();

            AccountManager.getInstance().kanbanPostReply(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, cardId, message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rs -> {
                        if (rs.getInt("status") == 1) {
                            Tools.setMarketingMissionLog(18L, account);
                            editMessage.setText("");
                            loadCardDetail();
                            loadCardLog(cardId, 0);
                        } else {
                            hideProgressDialog();
                            handleErrorLog(rs.getInt("status"));
                            new AlertDialog.Builder(this).setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    })
                                    .show();
                        }
                    }, this::handleErrorLog);
        }
    }

    /**
     * Wraps the message in a JSON object under the key "msg", so "hi" becomes {"msg":"hi"}.
     */
    private String createReplyInfo(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", message);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    /**
     * When the account has a thumb key and its small thumbnail file exists, loads that bitmap from
     * ImageCache with key 36. A null bitmap leaves the view unchanged. Otherwise the view gets the
     * photo that ImageCache builds from the account nickname.
     */
    private void setOwnerThumb(ImageView imageView) {
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
            Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
            if (thumb != null) {
                imageView.setImageBitmap(thumb);
            }
        } else {
            imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
        }
    }

    /**
     * Called by the comment adapter. The sheet opens only for replies written by the signed-in
     * account, and it offers delete and cancel.
     */
    @Override
    public void showCommentSheet(long uid, long replyId) {
        if (uid == PreferenceUtil.getInstance().getAccountId(account)) {
            mBehavior = BottomSheetBehavior.from(bottomSheet);

            if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            final View view = getLayoutInflater().inflate(R.layout.kanban_comment_sheet_list, null);

            view.findViewById(R.id.kanbanCardDeleteLayout).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
                showProgressDialog();
                // The response body is not checked here. Any successful response reloads the card
                // and the first log page, and those reloads bring the updated reply list.
                AccountManager.getInstance().kanbanDeleteReply(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account), kanbanId, replyId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(rs -> {
                            loadCardDetail();
                            loadCardLog(cardId, 0);
                        }, e -> {
                            handleErrorLog(e);
                            new AlertDialog.Builder(this).setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    }).show();
                        });
            });

            view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
            });

            mBottomSheetDialog = new BottomSheetDialog(this);
            mBottomSheetDialog.setContentView(view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBottomSheetDialog.getWindow() != null) {
                    mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
            mBottomSheetDialog.show();
            mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
        }

    }

    /**
     * Opens the editor with the room, kanban and card ids, the board list, the card itself and its
     * board id.
     */
    private void goKanbanCardEditActivity() {
        Intent intent = new Intent(this, KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        intent.putExtra(PARAM_CARD_ID, boardCardItem.getCardId());
        intent.putExtra(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST, boardItemList);
        intent.putExtra(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM, boardCardItem);
        intent.putExtra(KanbanBoardActivity.PARAM_BORAD_ID, boardCardItem.getBoardId());
        startActivity(intent);
    }

    /**
     * Passes the current delegate contacts to the executor screen under "PARAM_CONTACT_LIST".
     */
    private void goExecutorActivity() {
        Intent intent = new Intent(this, KanbanExecutorActivity.class);
        intent.putExtra("PARAM_CONTACT_LIST", mContactArrayList);
        startActivity(intent);
    }

    /**
     * On status 1 the card is marked archived. The board label then switches to the archive label
     * and the comment entry is hidden. Failures and other statuses go to handleErrorLog and show a
     * service error dialog.
     */
    private void handleCardArchive() {
        showProgressDialog();
        AccountManager.getInstance().kanbanPutCardArchive(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rs -> {
                    hideProgressDialog();
                    if (rs.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(16L, account);
                        isArchived = true;
                        changeBoardTitle();
                        handleKanbanCardAddCommentLayout();
                    } else {
                        handleErrorLog(rs.getInt("status"));
                        new AlertDialog.Builder(this).setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    }
                }, e -> {
                    handleErrorLog(e);
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    /**
     * Rebuilds the delegate contacts through getOrCreateContact, skipping null results. A null or
     * empty array keeps the previous contacts.
     */
    private void handleContactList(BoardCardItem.DelegateBean[] delegateBeans) {
        if (delegateBeans != null && delegateBeans.length > 0) {
            mContactArrayList.clear();
            for (BoardCardItem.DelegateBean bean : delegateBeans) {
                Contact contact = getOrCreateContact(bean.getUserName(), bean.getUserId());
                if (contact != null) {
                    mContactArrayList.add(contact);
                }
            }
        }
    }

    /**
     * Fetches the kanban for the room behind a non-cancelable progress dialog. Results arrive on
     * the single scheduler, not the main thread. On status 1 it builds KanbanData, applies it and
     * prepares the mention list.
     */
    private void getKanBan(String mRoomId) {
        showNonCancelableProgress();
        AccountManager.getInstance().kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), mRoomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(rs -> {
                    int status = rs.getInt("status");
                    if (status == 1) {
                        kanbanData = new KanbanData(rs.getJSONObject("data"));
                        handleKanBanData(kanbanData);
                        prepareAtFunction();
                    } else {
                        handleErrorLog(status);
                    }
                }, this::handleErrorLog);
    }

    /**
     * Takes the board list, the viewer's edit right and the kanban id from the server data. It
     * then loads the card and the first log page, which onResume skipped while the board list was
     * null, and rebuilds the menu because isEditable may have changed.
     */
    private void handleKanBanData(KanbanData kanbanData) {
        boardItemList = kanbanData.getBoards();
        isEditable = canEditByViewer(roomId, kanbanData, PreferenceUtil.getInstance().getAccountId(account));
        kanbanId = kanbanData.getKanbanId();
        loadCardDetail();
        loadCardLog(cardId, 0);
        invalidateOptionsMenu();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Mention mode starts when the text is exactly "@" or ends with " @". It stops when the
        // text is empty, ends with a space, or ends with "@@". Any other text keeps the current
        // mode.
        if (s.toString().equals("@") || s.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (s.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith("@@")) {
            isInAtSearchMode = false;
        }
        // In mention mode, the text after the last "@" filters the candidates, so "hi @jo" filters
        // by "jo". The panel is shown by the adapter's onDataSetChanged callback and hidden here
        // outside mention mode.
        if (isInAtSearchMode) {
            int length = s.toString().lastIndexOf("@");
            String atKeyword = s.toString().substring(length + 1);
            if (atListAdapter != null) {
                atListAdapter.getFilter().filter(atKeyword);
            }
        } else {
            atFunctionFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * On status 1 the card is marked unarchived. The board name and the comment entry then return.
     */
    private void handleCardUnarchive() {
        showProgressDialog();
        AccountManager.getInstance().kanbanPutCardUnarchive(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rs -> {
                    hideProgressDialog();
                    if (rs.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(17L, account);
                        isArchived = false;
                        changeBoardTitle();
                        handleKanbanCardAddCommentLayout();
                    } else {
                        new AlertDialog.Builder(this).setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    }
                }, e -> {
                    handleErrorLog(e);
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    /**
     * Archived cards hide the comment entry. Unarchived cards show it.
     */
    private void handleKanbanCardAddCommentLayout() {
        if (isArchived)
            kanbanCardAddCommentLayout.setVisibility(View.GONE);
        else
            kanbanCardAddCommentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the mention candidates from the room's kanban data, leaving out the viewer's own
     * account id as getAtContactList is given it. It wires the pick and resize callbacks, and
     * attaches the adapter on the UI thread, since both callers run this method on the single
     * scheduler.
     */
    private void prepareAtFunction() {
        List<Contact> contactList = getAtContactList(roomId, kanbanData, PreferenceUtil.getInstance().getAccountId(account));
        atListAdapter = new AtListAdapter(this, contactList, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Contact obj, int pos) {
                isInAtSearchMode = false;
                if (editMessage.getText() != null) {
                    String messageTxt = editMessage.getText().toString();
                    // Everything from the last "@" onward is replaced by "@" plus the chosen
                    // display name and a space. For example, "hi @jo" becomes "hi @Name ", and the
                    // cursor moves to the end.
                    int atIndex = messageTxt.lastIndexOf("@");
                    String laterTxt = messageTxt.substring(0, atIndex);
                    editMessage.setText(laterTxt + "@" + obj.getDisplayName() + " ");
                } else {
                    editMessage.setText("@" + obj.getDisplayName() + " ");
                }
                editMessage.setSelection(editMessage.getText().length());
            }

            @Override
            public void onDataSetChanged(int itemCount) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(atListRecycleView.getLayoutParams());
                // The list height follows the match count: four or more matches cap it at 200 dp,
                // one to three matches give 60 dp each (two give 120 dp), and zero hides the
                // panel.
                if (itemCount >= 4) {
                    layoutParams.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (itemCount >= 1) {
                    layoutParams.height = Tools.dip2px(itemCount * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
        });

    }


    /**
     * Pager adapter over the slider images. setItems swaps the list reference and notifies the
     * pager. getItemPosition returns POSITION_NONE, so every page is rebuilt on notify and shows
     * updated paths after downloads.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private Activity act;
        private List<Image> items;
        private OnItemClickListener onItemClickListener;

        // callback listener
        private interface OnItemClickListener {
            void onItemClick(View view, Image obj);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        private AdapterImageSlider(Activity activity, List<Image> items) {
            this.act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public Image getItem(int pos) {
            return items.get(pos);
        }

        public void setItems(List<Image> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page roots are cast to RelativeLayout here and in destroyItem, so the root of
            // item_slider_image must be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflates one page, hides its remove button, and loads the image from its path, which
            // stays empty while a download is pending. A tap is forwarded to the listener set
            // through setOnItemClickListener.
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Image image = items.get(position);
            View view = inflater.inflate(R.layout.item_slider_image, container, false);
            view.setOnClickListener(v -> onItemClickListener.onItemClick(v, image));
            ImageView imageView = view.findViewById(R.id.image);
            ImageView buttonRemove = view.findViewById(R.id.imageRemoveImg);
            buttonRemove.setVisibility(View.GONE);
            Tools.displayImageFromFilePathWithProgress(act, imageView, image.imgPath);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }
}
