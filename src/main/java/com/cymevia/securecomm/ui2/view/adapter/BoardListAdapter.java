/*
 * Shows kanban boards as columns in a horizontal list, with a footer column at the end for adding
 * a board. Each board column owns a BoardCardListAdapter for its cards. setEachCardItems caches
 * each board's card list by board id, and every bind passes that cache to the column's inner
 * adapter. refreshBoardCardListData later appends pages to the inner adapter found in
 * boardCardListAdapterHashMap, and isNeedLoadMoreHashMap decides whether more pages are requested.
 * Column and card drops become fractional positions computed from their neighbours and are
 * reported through EventListener, together with create, archive and title-edit requests;
 * setEventListener must run before the views are used, because no handler checks the listener for
 * null.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;
import com.time.cat.dragboardview.adapter.HorizontalAdapter;
import com.time.cat.dragboardview.model.DragColumn;
import com.time.cat.dragboardview.model.DragItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Board columns inflate item_board and the footer inflates item_board_footer_add. Both use one
 * ViewHolder type, and needFooter returning true adds the footer column.
 */
public class BoardListAdapter extends HorizontalAdapter<BoardListAdapter.ViewHolder> {
    private static final String TAG = BoardListAdapter.class.getSimpleName();

    /**
     * NORMAL and NORMAL_GRID bind full-width columns with 17 sp text. SMALL and SMALL_GRID bind
     * columns at 0.6 of the width with 10 sp text.
     */
    private ConstantUtil.KanbanDisplayMode displayMode = ConstantUtil.KanbanDisplayMode.NORMAL;
    /**
     * Column width in pixels for the NORMAL modes; the SMALL modes scale it, e.g. 500 becomes
     * (int)(500 * 0.6) = 300.
     */
    private int itemWidth;
    /**
     * account and roomId are only passed on, unchanged, to each BoardCardListAdapter created in
     * findViewForContent.
     */
    private String account;
    private String roomId;

    //儲存CardListAdapter在HashMap
    private HashMap<Long, BoardCardListAdapter> boardCardListAdapterHashMap = new HashMap<>();
    //儲存該Board的card項目, 可以不分大小與排版的類型
    private HashMap<Long, List<DragItem>> boardCardItemsHaspMap = new HashMap<>();
    //儲存該Board是否需要繼續Load卡片項目
    private HashMap<Long, Boolean> isNeedLoadMoreHashMap = new HashMap<>();

    //不同看板層級同時只能存在一種新增卡片的輸入區塊
    private long isAddingCardBoardId = -1;

    //初始Card的筆數
    public static final int KANBAN_CARD_LOAD_MORE_COUNT = 200;

    /**
     * Only stores settings; card data arrives later through setEachCardItems and the listener
     * through setEventListener.
     */
    public BoardListAdapter(String account, Context context, int ItemWidth, ConstantUtil.KanbanDisplayMode displayMode, String roomId) {
        super(context);
        this.itemWidth = ItemWidth;
        this.account = account;
        this.displayMode = displayMode;
        this.roomId = roomId;
    }

    /**
     * Receives every user action from this adapter and from the inner card adapters it wires up in
     * onBindContentViewHolder.
     */
    EventListener eventListener;

    /**
     * The double parameters carry fractional ordering positions computed in onDrop and in the
     * inner moveBoardCardAction; the int parameters carry row or column indexes.
     */
    public interface EventListener {
        void createBoardCard(long boardId, double position, String content);

        void dragBoardCardAction(int dragPosition);

        void dropBoardCardAction(int dropPosition);

        void moveBoardAction(DragColumn column, double newPosition);

        void moveBoardActionFail(BoardItem boardItem);

        void moveBoardCardAction(int columnPosition, int dropPosition, BoardCardItem boardCardItem,
                                 double newPosition, float rawX, float rawY);

        void moveBoardCardActionFail(BoardCardItem boardCardItem, float rawX, float rawY);

        void archivedBoardCardAction(BoardCardItem boardCardItem);

        void updateDraggingPosition(float rawX, float rawY);

        void clickBoardCard(BoardItem boardItem, BoardCardItem boardCardItem);

        void createBoard(String title);

        void createBoardCardDetail(long boardId, double position);

        void loadMoreKanbanCard(BoardCardItem item);

        void changeKanbanColumnTitle(BoardItem boardItem);

        void zoomInAction();
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(View v, int viewType) {
        return new ViewHolder(v, viewType);
    }

    /**
     * Holders are recycled, so each bind sets every listener and visibility again; this keeps
     * state from the board a holder showed before from carrying over.
     */
    @Override
    public void onBindContentViewHolder(ViewHolder holder, DragColumn column, int position) {
        // A long press anywhere on the column hands the holder to the inherited dragCol to drag
        // the whole column.
        holder.itemView.setOnLongClickListener(v -> {
            dragCol(holder);
            return true;
        });

        BoardItem boardItem = (BoardItem) column;
        // For a null board, only the long-press listener set above is applied and the rest of the
        // holder stays as it was.
        if (boardItem == null) {
            return;
        }

        int cardItemWidth = 0;
        // Only sizes and text sizes change here; whether cards lie in a linear list or a two-span
        // staggered grid was fixed when findViewForContent created the holder.
        switch (displayMode) {
            case NORMAL:
            case NORMAL_GRID:
                cardItemWidth = itemWidth;
                holder.kanbanColumnTitleTxt.getLayoutParams().width = itemWidth;
                holder.kanbanColumnTitleLayout.getLayoutParams().width = itemWidth;
                holder.kanbanColumnTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                holder.addBoardCardTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                ViewGroup.LayoutParams addBoardParam = holder.addBoardCardImg.getLayoutParams();
                addBoardParam.width = Tools.dpToPx(18);
                addBoardParam.height = Tools.dpToPx(18);
                holder.addBoardCardImg.setLayoutParams(addBoardParam);

                ViewGroup.LayoutParams kanbanColumnTitleEditBtnParam = holder.kanbanColumnTitleEditBtn.getLayoutParams();
                kanbanColumnTitleEditBtnParam.width = Tools.dpToPx(20);
                kanbanColumnTitleEditBtnParam.height = Tools.dpToPx(20);
                holder.kanbanColumnTitleEditBtn.setLayoutParams(kanbanColumnTitleEditBtnParam);
                break;
            case SMALL:
            case SMALL_GRID:
                // Example: an itemWidth of 500 gives a 300 pixel title, title layout and card
                // width.
                cardItemWidth = (int) (itemWidth * 0.6);
                holder.kanbanColumnTitleTxt.getLayoutParams().width = (int) (itemWidth * 0.6);
                holder.kanbanColumnTitleLayout.getLayoutParams().width = (int) (itemWidth * 0.6);
                holder.kanbanColumnTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                holder.addBoardCardTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                ViewGroup.LayoutParams addBoardParam2 = holder.addBoardCardImg.getLayoutParams();
                addBoardParam2.width = Tools.dpToPx(11);
                addBoardParam2.height = Tools.dpToPx(11);
                holder.addBoardCardImg.setLayoutParams(addBoardParam2);

                ViewGroup.LayoutParams kanbanColumnTitleEditBtnParam2 = holder.kanbanColumnTitleEditBtn.getLayoutParams();
                kanbanColumnTitleEditBtnParam2.width = Tools.dpToPx(13);
                kanbanColumnTitleEditBtnParam2.height = Tools.dpToPx(13);
                holder.kanbanColumnTitleEditBtn.setLayoutParams(kanbanColumnTitleEditBtnParam2);
                break;
        }

        holder.kanbanColumnTitleTxt.setText(boardItem.getTitle());
        holder.addBoardCardTxt.setText(R.string.kanban_add_card);

        final BoardCardListAdapter boardCardListAdapter = holder.boardCardListAdapter;
        // This is the cached list from setEachCardItems. It is null when the board was never
        // supplied, and an empty list is shown instead.
        final List<DragItem> boardCardItems = boardCardItemsHaspMap.get(boardItem.getBoardId());
        holder.boardCardListAdapter.setItemSize(displayMode, cardItemWidth);
        if (boardCardItems == null) {
            boardCardListAdapter.setData(new ArrayList<>());
        } else {
            boardCardListAdapter.setData(boardCardItems);
        }
        boardCardListAdapter.setLoaded();
        boardCardListAdapter.setOnLoadMoreListener(onLoadMoreListener);

        // The inner adapter reports clicks, drags and drops without knowing its board. This
        // wrapper adds the board item and turns each drop into an archive or a move request.
        boardCardListAdapter.setEventListener(new BoardCardListAdapter.EventListener() {
            @Override
            public void clickBoardCard(BoardCardItem boardCardItem) {
                eventListener.clickBoardCard(boardItem, boardCardItem);
            }

            // Called when a card is released. The neighbour lookups treat items as the target
            // column's list with the dropped card at mCurrentRow.
            @Override
            public void moveBoardCardAction(int columnPosition, int mCurrentRow, DragItem dragItem, List<DragItem> items, float rawX, float rawY) {
                // dropBoardCardAction is reported first on every release, whether the card is then
                // archived, moved or left where it was.
                eventListener.dropBoardCardAction(mCurrentRow);

                BoardCardItem mBoardCardItem = (BoardCardItem) dragItem;
                double boardPosition = mBoardCardItem.getPosition();

                // This holds the id of the board the card belongs to. Comparing it with the target
                // column's board id tells whether the card stayed in its own board.
                long boardCardId = mBoardCardItem.getBoardId();
                // columnPosition indexes this adapter's data and gives the board the card was
                // dropped into.
                long boardId = ((BoardItem) getData().get(columnPosition)).getBoardId();
                // A release whose raw Y lies above the status bar height plus 56 dp counts as a
                // drop on the top bar, and the card is archived instead of moved.
                if (rawY < Tools.getStatusBarHeight() + Tools.dpToPx(56)) {
                    eventListener.archivedBoardCardAction(mBoardCardItem);
                    // The card is removed from the shown list here only when it was dropped in its
                    // own board. Working on a copy leaves the cached list itself unchanged.
                    if (boardCardId == boardId) {
                        List<DragItem> mItems = new ArrayList<>(boardCardItems);
                        // Walks the cached list to find the index of the card with the same card
                        // id.
                        int index = 0;
                        for (DragItem item : mItems) {
                            if (((BoardCardItem) item).getCardId() == mBoardCardItem.getCardId()) {
                                break;
                            }
                            index++;
                        }

                        // The size check reads the drop list items, not mItems; an empty drop list
                        // skips the removal.
                        if (items.size() > 0) {
                            mItems.remove(index);
                            boardCardListAdapter.setData(mItems);
                            boardCardListAdapter.notifyItemRemoved(index);
                        }
                    }
                } else {
                    // Any exception while reading neighbours or casting is reported through
                    // moveBoardCardActionFail, with the card and the release point.
                    try {
                        double newPosition;
                        // The new position depends on where the card landed: alone in the column,
                        // first, last, or between two cards.
                        if ((mCurrentRow == 0 && items.size() == 1)) {

                            // A card alone in its own board keeps its order, so nothing is
                            // reported.
                            if (boardCardId == boardId) {
                                return;
                            }

                            //如果移動到第1個位置+1, 若沒有手動排列過，則所有位置為原始小數位置
                            newPosition = ConstantUtil.BOARD_CARD_POSITION_UNIT;
                        } else if (mCurrentRow == 0 && items.size() > 1) {

                            //如果移動到第1個位置, 則將該位置取二分之一
                            double firstItemPosition = ((BoardCardItem) items.get(mCurrentRow + 1)).getPosition();

                            // In the same board, a card whose position is already below the next
                            // card's kept its order; e.g. a card at 0.5 above a next card at 1.0
                            // returns here.
                            if (boardCardId == boardId && boardPosition < firstItemPosition) {
                                return;
                            }

                            // Example: a next card at 1.0 gives 0.5. Repeated drops to the top
                            // keep halving and stay above zero while the first position is
                            // positive.
                            newPosition = firstItemPosition / 2;
                        } else if (items.size() > 0 && mCurrentRow == (items.size() - 1)) {

                            //如果移動到最後一個位置(最後一個位置=size-1), 則將該位置+原始小數位置
                            double lastItemPosition = ((BoardCardItem) items.get(mCurrentRow - 1)).getPosition();

                            // In the same board, a card whose position already exceeds the
                            // previous card's has not moved.
                            if (boardCardId == boardId && boardPosition > lastItemPosition) {
                                return;
                            }

                            // Example: a previous card at 3.0 gives 3.0 plus
                            // BOARD_CARD_POSITION_UNIT.
                            newPosition = lastItemPosition + ConstantUtil.BOARD_CARD_POSITION_UNIT;
                        } else {
                            //如果移動到中間的位置, 則將該位置取(前一位置+後一位置)/2
                            double prevItemPosition = ((BoardCardItem) items.get(mCurrentRow - 1)).getPosition();
                            // Both neighbours are read, so mCurrentRow must lie between 1 and
                            // items.size() - 2, or the catch below reports a failure.
                            double nextItemPosition = ((BoardCardItem) items.get(mCurrentRow + 1)).getPosition();

                            // In its own board, a card whose position already lies strictly
                            // between both neighbours kept its order.
                            if (boardCardId == boardId && (boardPosition > prevItemPosition
                                    && boardPosition < nextItemPosition)) {
                                return;
                            }

                            // Example: neighbours at 1.0 and 2.0 give 1.5; a later drop between
                            // 1.0 and 1.5 gives 1.25.
                            newPosition = (prevItemPosition + nextItemPosition) / 2;
                        }
                        // Only the computed position and the release point are reported; this
                        // branch leaves the cached and shown lists unchanged.
                        eventListener.moveBoardCardAction(columnPosition, mCurrentRow, (BoardCardItem) dragItem, newPosition, rawX, rawY);
                    } catch (Exception e) {
                        e.printStackTrace();
                        eventListener.moveBoardCardActionFail((BoardCardItem) dragItem, rawX, rawY);
                    }
                }
            }

            @Override
            public void dragBoardCardAction(int dragPosition) {
                eventListener.dragBoardCardAction(dragPosition);
            }

            @Override
            public void updateDraggingPosition(float rawX, float rawY) {
                eventListener.updateDraggingPosition(rawX, rawY);
            }
        });

        // A recycled holder keeps its inner adapter, so the entry under the board it showed before
        // is removed before the adapter is stored under the current board.
        // refreshBoardCardListData looks adapters up through this map.
        boardCardListAdapterHashMap.values().remove(boardCardListAdapter);
        boardCardListAdapterHashMap.put(boardItem.getBoardId(), boardCardListAdapter);

        holder.addBoardCardTitleEdTxt.setHint(R.string.kanban_add_card_hint);
        // Only the board whose id equals isAddingCardBoardId shows the card input; every other
        // board shows the add button.
        if(boardItem.getBoardId() != getIsAddingCardBoardId()){
            holder.addBoardCardAddLayout.setVisibility(View.VISIBLE);
            holder.addBoardCardEditLayout.setVisibility(View.GONE);
        } else {
            holder.addBoardCardAddLayout.setVisibility(View.GONE);
            holder.addBoardCardEditLayout.setVisibility(View.VISIBLE);
        }

        // Records this board as the one adding a card, so a rebind after scrolling reopens the
        // input on the same board.
        holder.addBoardCardAddLayout.setOnClickListener(v -> {
            eventListener.zoomInAction();
            setIsAddingCardBoardId(boardItem.getBoardId());
            holder.addBoardCardAddLayout.setVisibility(View.GONE);
            holder.addBoardCardEditLayout.setVisibility(View.VISIBLE);
            // Focus and the soft keyboard are requested through runOnUIThread with zero delay,
            // after the visibility change above.
            AndroidUtilities.runOnUIThread(() -> {
                holder.addBoardCardTitleEdTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(holder.addBoardCardTitleEdTxt, 0);
            }, 0);

            // After a 200 ms delay, a board with more than two cached cards scrolls its list to
            // the last card.
            AndroidUtilities.runOnUIThread(() -> {
                if(boardCardItems != null
                        && boardCardItems.size() > 2) {
                    holder.kanbanCardListRecyclerView.smoothScrollToPosition(boardCardItems.size()-1);
                }
            }, 200);

        });

        // Clears the text, closes the input and hides the keyboard; -1 marks that no board has the
        // input open.
        holder.addBoardCardCancelBtn.setOnClickListener(v -> {
            setIsAddingCardBoardId(-1);
            holder.addBoardCardTitleEdTxt.setText("");
            holder.addBoardCardAddLayout.setVisibility(View.VISIBLE);
            holder.addBoardCardEditLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.addBoardCardTitleEdTxt.getWindowToken(), 0);
        });

        // isAddingCardBoardId and the text are cleared even when the input is empty. In that case
        // the input stays visible and no card is created.
        holder.addBoardCardSaveBtn.setOnClickListener(v -> {
            setIsAddingCardBoardId(-1);
            String cardTitleName = holder.addBoardCardTitleEdTxt.getText().toString();
            holder.addBoardCardTitleEdTxt.setText("");
            if (!TextUtils.isEmpty(cardTitleName)) {
                // createBoardCard receives the board's own position, not a card position.
                eventListener.createBoardCard(boardItem.getBoardId(), boardItem.getPosition(), cardTitleName);
                holder.addBoardCardAddLayout.setVisibility(View.VISIBLE);
                holder.addBoardCardEditLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.addBoardCardTitleEdTxt.getWindowToken(), 0);
                // Appends to a copy of the cached list, so the inner adapter shows the new card
                // while boardCardItemsHaspMap keeps its old list. The appended item carries only
                // the title.
                List<DragItem> mItems = boardCardItems == null ? new ArrayList<>() : new ArrayList<>(boardCardItems);
                BoardCardItem addItem = new BoardCardItem();
                addItem.setTitle(cardTitleName);
                mItems.add(addItem);
                boardCardListAdapter.setData(mItems);
                boardCardListAdapter.notifyItemInserted(mItems.size()-1);
            }
        });

        // Asks the listener for the detailed card editor for this board and closes the quick input
        // the same way the cancel button does.
        holder.addBoardCardCreateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.createBoardCardDetail(boardItem.getBoardId(), boardItem.getPosition());
                setIsAddingCardBoardId(-1);
                holder.addBoardCardTitleEdTxt.setText("");
                holder.addBoardCardAddLayout.setVisibility(View.VISIBLE);
                holder.addBoardCardEditLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.addBoardCardTitleEdTxt.getWindowToken(), 0);
            }
        });

        // Passes the whole board item to the listener; the button is made visible on every bind.
        holder.kanbanColumnTitleEditBtn.setOnClickListener(v -> eventListener.changeKanbanColumnTitle(boardItem));
        holder.kanbanColumnTitleEditBtn.setVisibility(View.VISIBLE);

    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.item_board;
    }

    /**
     * Only the card input handlers in onBindContentViewHolder change this value.
     */
    private void setIsAddingCardBoardId(long isAddingCardBoardId) {
        this.isAddingCardBoardId = isAddingCardBoardId;
    }

    public long getIsAddingCardBoardId() {
        return isAddingCardBoardId;
    }

    /**
     * 看板的尾巴.
     */
    @Override
    public int getFooterLayoutRes() {
        // This footer column always follows the boards, because needFooter returns true.
        return R.layout.item_board_footer_add;
    }

    /**
     * Uses the same mode split as the board columns, so the add-board column matches their width
     * and text size.
     */
    @Override
    public void onBindFooterViewHolder(ViewHolder holder, int position) {
        switch (displayMode) {
            case NORMAL:
            case NORMAL_GRID:
                holder.addBoardLayout.getLayoutParams().width = itemWidth;
                holder.addBoardAddLayout.getLayoutParams().width = itemWidth;
                holder.addBoardTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                ViewGroup.LayoutParams addBoardParam = holder.addBoardImg.getLayoutParams();
                addBoardParam.width = Tools.dpToPx(18);
                addBoardParam.height = Tools.dpToPx(18);
                holder.addBoardImg.setLayoutParams(addBoardParam);
                break;
            case SMALL:
            case SMALL_GRID:
                holder.addBoardLayout.getLayoutParams().width = (int) (itemWidth * 0.6);
                holder.addBoardAddLayout.getLayoutParams().width = (int) (itemWidth * 0.6);
                holder.addBoardTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                ViewGroup.LayoutParams addBoardParam2 = holder.addBoardImg.getLayoutParams();
                addBoardParam2.width = Tools.dpToPx(13);
                addBoardParam2.height = Tools.dpToPx(13);
                holder.addBoardImg.setLayoutParams(addBoardParam2);
                break;
        }

        holder.addBoardTxt.setText(R.string.kanban_add_board);
        holder.addBoardTitleEdTxt.setHint(R.string.kanban_add_board_hint);

        // Opens the board-name input. Unlike the card input, this open state lives only in the
        // views and is not restored on rebind.
        holder.addBoardAddLayout.setOnClickListener(v -> {
            eventListener.zoomInAction();
            holder.addBoardAddLayout.setVisibility(View.GONE);
            holder.addBoardEditLayout.setVisibility(View.VISIBLE);
            AndroidUtilities.runOnUIThread(() -> {
                holder.addBoardTitleEdTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(holder.addBoardTitleEdTxt, 0);
            }, 0);
        });

        holder.addBoardCancelBtn.setOnClickListener(v -> {
            holder.addBoardAddLayout.setVisibility(View.VISIBLE);
            holder.addBoardEditLayout.setVisibility(View.GONE);
            holder.addBoardTitleEdTxt.setText("");
            InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.addBoardTitleEdTxt.getWindowToken(), 0);
        });

        // An empty name is ignored, but it still clears the field and leaves the input open.
        holder.addBoardSaveBtn.setOnClickListener(v -> {
            String boardName = holder.addBoardTitleEdTxt.getText().toString();
            holder.addBoardTitleEdTxt.setText("");
            if (!TextUtils.isEmpty(boardName)) {
                eventListener.createBoard(boardName);
                holder.addBoardAddLayout.setVisibility(View.VISIBLE);
                holder.addBoardEditLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) SecureCommApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.addBoardTitleEdTxt.getWindowToken(), 0);
                // A new BoardItem carrying only the title is appended to mData and reported as
                // inserted at its last index.
                BoardItem boardItem = new BoardItem();
                boardItem.setTitle(boardName);
                mData.add(boardItem);
                notifyItemInserted(mData.size() - 1);
            }
        });
    }

    @Override
    public boolean needFooter() {
        return true;
    }

    /**
     * Rebinds every column in the new mode. The layout manager and decoration chosen in
     * findViewForContent stay as they were for holders that already exist.
     */
    public void setDisplayMode(ConstantUtil.KanbanDisplayMode displayMode) {
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    @Override
    public void onDrag(int dragPosition) {
        super.onDrag(dragPosition);
    }

    /**
     * After the base class handles the column drop, this computes the board's new fractional
     * position from its neighbours in mData around dropPosition and reports it.
     */
    @Override
    public void onDrop(int dragPosition, int dropPosition, DragColumn column) {
        super.onDrop(dragPosition, dropPosition, column);
        // With fewer than two boards there is no neighbour to compute from, so nothing is
        // reported.
        if (mData.size() < 2) {
            return;
        }

        try {
            double newPosition;

            // After the check above, mData.size() > 1 always holds here.
            if (dropPosition == 0 && mData.size() > 1) {
                //如果移動到第1個位置, 則將該位置取二分之一
                double firstItemPosition = ((BoardItem) mData.get(dropPosition + 1)).getPosition();
                // Example: a next board at 2.0 gives 1.0.
                newPosition = firstItemPosition / 2;
            } else if (mData.size() > 1 && dropPosition >= (mData.size() - 1)) {
                //如果移動到最後一個位置(最後一個位置=size-1), 則將該位置+原始小數位置
                double lastItemPosition = ((BoardItem) mData.get(dropPosition - 1)).getPosition();
                // Example: a previous board at 4.0 gives 4.0 plus BOARD_CARD_POSITION_UNIT; boards
                // use the card unit too.
                newPosition = lastItemPosition + ConstantUtil.BOARD_CARD_POSITION_UNIT;
            } else {
                //如果移動到中間的位置, 則將該位置取(前一位置+後一位置)/2
                double prevItemPosition = ((BoardItem) mData.get(dropPosition - 1)).getPosition();
                // Example: neighbours at 1.0 and 2.0 give 1.5.
                double nextItemPosition = ((BoardItem) mData.get(dropPosition + 1)).getPosition();
                newPosition = (prevItemPosition + nextItemPosition) / 2;
            }

            // No check here skips an unchanged order, so a column dropped back in its own place is
            // still reported.
            eventListener.moveBoardAction(column, newPosition);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading neighbours is reported with the dropped column cast to
            // BoardItem.
            eventListener.moveBoardActionFail((BoardItem) column);
        }
    }

    /**
     * Serves both board columns and the footer. Only findViewForContent sets the board fields and
     * only findViewForFooter sets the footer fields, so each bind method may use only its own
     * group.
     */
    public class ViewHolder extends HorizontalAdapter.ViewHolder {

        RelativeLayout col_content_container;

        //Kanban原始
        LinearLayout boardItemLayout;
        TextView kanbanColumnTitleTxt;
        RecyclerView kanbanCardListRecyclerView;
        RelativeLayout addBoardCardLayout;
        ImageView addBoardCardImg;
        TextView addBoardCardTxt;
        ImageButton kanbanColumnTitleEditBtn;

        //新增小卡切換
        RelativeLayout kanbanColumnTitleLayout;
        RelativeLayout addBoardCardAddLayout;
        RelativeLayout addBoardCardEditLayout;
        EditText addBoardCardTitleEdTxt;
        Button addBoardCardCancelBtn;
        Button addBoardCardSaveBtn;
        ImageView addBoardCardCreateImg;

        LinearLayoutManager linearLayoutManager;
        StaggeredGridLayoutManager staggeredGridLayoutManager;
        BoardCardListAdapter boardCardListAdapter;

        //新增看板
        RelativeLayout addBoardLayout;
        TextView addBoardTxt;
        RelativeLayout addBoardAddLayout;
        RelativeLayout addBoardEditLayout;
        Button addBoardCancelBtn;
        Button addBoardSaveBtn;
        EditText addBoardTitleEdTxt;
        ImageView addBoardImg;

        private boolean isAddingCard = false;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        /**
         * Gives the base class this column's inner card list.
         */
        @Override
        public RecyclerView getRecyclerView() {
            return kanbanCardListRecyclerView;
        }

        public boolean isAddingCard() {
            return isAddingCard;
        }

        public void setAddingCard(boolean addingCard) {
            isAddingCard = addingCard;
        }

        /**
         * Runs once per board holder, so the displayMode at that moment fixes the holder's layout
         * manager, decoration and inner adapter.
         */
        @Override
        public void findViewForContent(View itemView) {
            col_content_container = itemView.findViewById(R.id.col_content_container);

            boardItemLayout = itemView.findViewById(R.id.boardItemLayout);
            kanbanColumnTitleTxt = itemView.findViewById(R.id.kanbanColumnTitleTxt);
            kanbanCardListRecyclerView = itemView.findViewById(R.id.kanbanCardListRecyclerView);

            addBoardCardLayout = itemView.findViewById(R.id.addBoardCardLayout);
            addBoardCardImg = itemView.findViewById(R.id.addBoardCardImg);
            addBoardCardTxt = itemView.findViewById(R.id.addBoardCardTxt);
            kanbanColumnTitleEditBtn = itemView.findViewById(R.id.kanbanColumnTitleEditBtn);
            kanbanColumnTitleEditBtn.setImageResource(R.drawable.ic_icon_navigation_more_android);

            kanbanColumnTitleLayout = itemView.findViewById(R.id.kanbanColumnTitleLayout);
            addBoardCardAddLayout = itemView.findViewById(R.id.addBoardCardAddLayout);
            addBoardCardEditLayout = itemView.findViewById(R.id.addBoardCardEditLayout);
            addBoardCardTitleEdTxt = itemView.findViewById(R.id.addBoardCardTitleEdTxt);
            // The card title input accepts several lines and wraps text instead of scrolling
            // sideways.
            addBoardCardTitleEdTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            addBoardCardTitleEdTxt.setSingleLine(false);
            addBoardCardTitleEdTxt.setHorizontallyScrolling(false);

            addBoardCardCancelBtn = itemView.findViewById(R.id.addBoardCardCancelBtn);
            addBoardCardSaveBtn = itemView.findViewById(R.id.addBoardCardSaveBtn);

            addBoardCardCreateImg = itemView.findViewById(R.id.addBoardCardCreateImg);

            int cardItemWidth = 0;
            // NORMAL and SMALL get a one-span linear list at itemWidth; the grid modes get a
            // two-span staggered grid at 0.6 of itemWidth. setItemSize in each bind then sets the
            // card width from the bind-time split.
            switch (displayMode) {
                case NORMAL:
                case SMALL:
                    cardItemWidth = itemWidth;
                    linearLayoutManager = new LinearLayoutManager(mContext);
                    kanbanCardListRecyclerView.setLayoutManager(linearLayoutManager);
                    kanbanCardListRecyclerView.addItemDecoration(new SpacingItemDecoration(1, Tools.dpToPx(mContext, 8), true));
                    break;
                case NORMAL_GRID:
                case SMALL_GRID:
                    cardItemWidth = (int) (itemWidth * 0.6);
                    staggeredGridLayoutManager =
                            new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    kanbanCardListRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                    kanbanCardListRecyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(mContext, 6), true));
                    kanbanCardListRecyclerView.setHasFixedSize(true);
                    break;
            }

            // Each column creates its own inner adapter and passes it the inherited dragHelper
            // along with account and roomId.
            boardCardListAdapter = new BoardCardListAdapter(account, mContext, dragHelper, displayMode, cardItemWidth, roomId);
            // setLoaded and then setLoadMore wire paging to this column's RecyclerView before the
            // adapter is attached.
            boardCardListAdapter.setLoaded();
            boardCardListAdapter.setLoadMore(kanbanCardListRecyclerView);
            kanbanCardListRecyclerView.setAdapter(boardCardListAdapter);
        }

        @Override
        public void findViewForFooter(View itemView) {
            addBoardLayout = itemView.findViewById(R.id.addBoardLayout);
            addBoardTxt = itemView.findViewById(R.id.addBoardTxt);
            addBoardAddLayout = itemView.findViewById(R.id.addBoardAddLayout);
            addBoardEditLayout = itemView.findViewById(R.id.addBoardEditLayout);
            addBoardCancelBtn = itemView.findViewById(R.id.addBoardCancelBtn);
            addBoardSaveBtn = itemView.findViewById(R.id.addBoardSaveBtn);
            addBoardTitleEdTxt = itemView.findViewById(R.id.addBoardTitleEdTxt);
            addBoardImg = itemView.findViewById(R.id.addBoardImg);
        }
    }

    /**
     * One listener is shared by every inner adapter. It receives that adapter's list and asks for
     * the page after its last card.
     */
    private BoardCardListAdapter.OnLoadMoreListener onLoadMoreListener = new BoardCardListAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore(List<DragItem> items) {
            try {
                // The last card gives both the board id and the point to load from. An empty list
                // throws here, and the catch below handles it.
                BoardCardItem item = (BoardCardItem) items.get(items.size() - 1);

                // Paging stops for a board once isNeedLoadMoreHashMap holds false for its id.
                if (item == null || !isNeedLoadMoreHashMap.get(item.getBoardId())) {
                    return;
                }

                // Posting with zero delay moves the request out of this callback to a later pass
                // of the current thread's message loop.
                new Handler().postDelayed(() -> {
                    try {
                        // items is checked again because the list may have been emptied by the
                        // time the posted task runs.
                        if (items.size() == 0) {
                            return;
                        }
                        eventListener.loadMoreKanbanCard(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the same flag for every board now in getData(); boards added later get no entry.
     */
    public void setIsNeedLoadMore(boolean isNeedLoadMore) {
        for (DragColumn column : getData()) {
            BoardItem boardItem = (BoardItem) column;
            if (boardItem == null) {
                continue;
            }
            isNeedLoadMoreHashMap.put(boardItem.getBoardId(), isNeedLoadMore);
        }
    }

    /**
     * Must run before the columns bind if they are to show cards, because bind reads only this
     * cache.
     */
    public void setEachCardItems(List<DragColumn> columns) {
        for (DragColumn column : columns) {
            BoardItem boardItem = (BoardItem) column;
            if (boardItem == null) {
                continue;
            }
            boardCardItemsHaspMap.put(boardItem.getBoardId(), boardItem.getBoardCardItems());
        }
    }

    //新增資料, 並由指定的看板去新增進去
    public void refreshBoardCardListData(long boardId, List<DragItem> list) {
        // Only boards whose column has been bound have an adapter here; a page for any other board
        // is dropped.
        BoardCardListAdapter boardCardListAdapter = boardCardListAdapterHashMap.get(boardId);
        if (boardCardListAdapter != null) {
            // Appends to the inner adapter's own list object and then hands that same list back
            // through setData.
            List<DragItem> mData = boardCardListAdapter.getData();
            mData.addAll(list);
            boardCardListAdapter.setData(mData);

            if (boardCardListAdapterHashMap.get(boardId) != null) {
                boardCardListAdapterHashMap.get(boardId).setLoaded();
            }
            // A page shorter than KANBAN_CARD_LOAD_MORE_COUNT marks the board as fully loaded;
            // e.g. 200 cards keep paging on and 150 turn it off.
            if (list.size() < KANBAN_CARD_LOAD_MORE_COUNT) {
                isNeedLoadMoreHashMap.put(boardId, false);
            }
        }
    }
}
