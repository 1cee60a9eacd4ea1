/*
 * Shows a list of boards as title rows and puts a check image on the row whose board id matches
 * the current board. Rows are bound from the list given to the constructor. A tap on a row's frame
 * goes to the registered listener with that board and its position.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.BoardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used for board list.
 */
public class AdapterBoardList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so the caller's later changes appear after a
     * notify call.
     */
    private List<BoardItem> items = new ArrayList<>();
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    /**
     * May be null, and then no row shows the check.
     */
    private BoardItem currentBoardItem;


    public AdapterBoardList(Context context, List<BoardItem> items, BoardItem currentBoardItem) {

        this.items = items;
        this.currentBoardItem = currentBoardItem;
        ctx = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, BoardItem obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.board_sheet_item, parent, false);
        return new OriginalViewHolder(v);
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView textItem;
        public View itemFrame;
        public ImageView imageCheck;

        public OriginalViewHolder(View v) {
            super(v);
            textItem = v.findViewById(R.id.textItem);
            itemFrame = v.findViewById(R.id.itemFrame);
            imageCheck = v.findViewById(R.id.imageCheck);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            // Reads the holder's current adapter position instead of the position argument.
            final BoardItem boardItem = items.get(holder.getAdapterPosition());
            view.textItem.setText(boardItem.getTitle());
            // Boards match by id only. A match shows the check and any other row hides it with
            // GONE, which also clears the check left on a recycled row.
            if(currentBoardItem!=null && boardItem.getBoardId() ==  currentBoardItem.getBoardId()){
                view.imageCheck.setVisibility(View.VISIBLE);
            } else {
                view.imageCheck.setVisibility(View.GONE);
            }

            view.itemFrame.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    // The position is looked up at tap time, so a row that moved after binding
                    // still reports its current board.
                    mOnItemClickListener.onItemClick(v, items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

}
