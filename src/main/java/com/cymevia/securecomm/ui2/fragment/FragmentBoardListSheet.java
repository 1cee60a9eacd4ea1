/*
 * Shows a bottom-sheet dialog that lists boards in a vertical RecyclerView and reports the tapped
 * board to a caller-supplied listener. The caller fills the list, the current board and the
 * listener through the setters before the sheet is shown. onCreateDialog inflates the layout and
 * sets up the sheet behavior and list. onStart then builds the adapter from the fields as they
 * stand at that moment. Dragging the sheet fully closed dismisses the fragment.
 */
package com.cymevia.securecomm.ui2.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.AdapterBoardList;
import com.time.cat.dragboardview.model.DragColumn;

import java.util.ArrayList;

public class FragmentBoardListSheet extends BottomSheetDialogFragment {

    private static String TAG = FragmentBoardListSheet.class.getSimpleName();

    private ArrayList<BoardItem> boardItemList = new ArrayList<BoardItem>();
    private BoardItem currentBoardItem;

    private BottomSheetBehavior mBehavior;
    private AppBarLayout app_bar_layout;
    private RecyclerView boardListRecyclerView;
    private AdapterBoardList adapterBoardList;
    private OnItemClickListener onItemClickListener;

    /**
     * Appends rather than replaces, so repeated calls accumulate items; every element must be a
     * BoardItem, or the cast throws ClassCastException.
     */
    public void setBoardItemList(ArrayList<DragColumn> boardItemList){
        for(DragColumn boardItem : boardItemList){
            this.boardItemList.add((BoardItem) boardItem);
        }
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * are what the adapter sees.
     */
    public void setBoardItems(ArrayList<BoardItem> boardItemList){
        this.boardItemList = boardItemList;
    }

    public void setCurrentBoardItem(BoardItem currentBoardItem) {
        this.currentBoardItem = currentBoardItem;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.fragment_board_list_sheet, null);
        dialog.setContentView(view);
        // The behavior lives on the parent container that BottomSheetDialog wraps around the
        // content, not on the inflated view itself.
        mBehavior = BottomSheetBehavior.from((View) view.getParent());
        mBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);

        app_bar_layout = view.findViewById(R.id.app_bar_layout);

        boardListRecyclerView = view.findViewById(R.id.boardListRecyclerView);
        boardListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tells RecyclerView that adapter changes never resize it, which lets it skip a relayout
        // on each update.
        boardListRecyclerView.setHasFixedSize(true);

        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Without this, a sheet swiped fully down would leave the dialog open but
                // invisible.
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss();
                }
            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        return dialog;
    }

    public interface OnItemClickListener {
        void onItemClick(BoardItem boardItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start begins collapsed at the automatically computed peek height.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Rebuilt on every onStart so the list and highlighted board reflect whatever the setters
        // last stored.
        adapterBoardList = new AdapterBoardList(getContext(), boardItemList, currentBoardItem);
        adapterBoardList.setOnItemClickListener((view, boardItem, position) -> {
            Log.d(TAG, "boardItem: "+ boardItem.getTitle());
            onItemClickListener.onItemClick(boardItem);
        });

        boardListRecyclerView.setAdapter(adapterBoardList);
    }
}
