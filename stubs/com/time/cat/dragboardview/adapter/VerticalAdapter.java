/*
 * Stand-in for the drag-board library's com.time.cat.dragboardview.adapter.VerticalAdapter (not served): the
 * RecyclerView adapter of the items of one column. Its data list is the column's item list; a drag started with
 * dragItem goes through the board's DragHelper, and onDrop puts the dropped item at its row and renumbers.
 */
package com.time.cat.dragboardview.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.time.cat.dragboardview.helper.DragHelper;
import com.time.cat.dragboardview.model.DragItem;

import java.util.ArrayList;
import java.util.List;

public abstract class VerticalAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected DragHelper dragHelper;
    protected List<DragItem> mData = new ArrayList<>();

    private int draggingPosition = RecyclerView.NO_POSITION;
    private float lastRawX;
    private float lastRawY;

    public VerticalAdapter(Context context, DragHelper dragHelper) {
        this.mContext = context;
        this.dragHelper = dragHelper;
    }

    public List<DragItem> getData() {
        return mData;
    }

    public void setData(List<DragItem> data) {
        mData = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** The row being dragged, or RecyclerView.NO_POSITION. */
    public int getDraggingPosition() {
        return draggingPosition;
    }

    /** Starts dragging the holder's item through the board's DragHelper. */
    public void dragItem(VH holder) {
        int position = holder.getAdapterPosition();
        if (dragHelper == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        dragHelper.dragItem(this, position);
    }

    /** Called when the item at position starts being dragged. */
    public void onDrag(int position) {
        draggingPosition = position;
    }

    /**
     * Called when an item is dropped on this column: it is put at row position (moved there when it is already in
     * this list), and the items are renumbered.
     */
    public void onDrop(int page, int position, DragItem item, float rawX, float rawY) {
        draggingPosition = RecyclerView.NO_POSITION;
        lastRawX = rawX;
        lastRawY = rawY;
        int from = mData.indexOf(item);
        if (from >= 0) {
            int to = Math.max(0, Math.min(position, mData.size() - 1));
            if (from != to) {
                mData.remove(from);
                mData.add(to, item);
                notifyItemMoved(from, to);
            }
        } else {
            int to = Math.max(0, Math.min(position, mData.size()));
            mData.add(to, item);
            notifyItemInserted(to);
        }
        reindex(mData, page);
    }

    /** Where the finger is while an item of this column is dragged (screen coordinates). */
    public void updateDraggingPosition(float rawX, float rawY) {
        lastRawX = rawX;
        lastRawY = rawY;
    }

    /** Ends a drag of this column's item without a drop here. */
    public void cancelDrag() {
        draggingPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(mContext, holder, mData.get(position), position);
    }

    public abstract void onBindViewHolder(Context context, VH holder, @NonNull DragItem item, int position);

    /** Numbers the items of a column by their place in it. */
    public static void reindex(List<DragItem> items, int column) {
        for (int i = 0; i < items.size(); i++) {
            DragItem item = items.get(i);
            if (item != null) {
                item.setItemIndex(i);
                item.setColumnIndex(column);
            }
        }
    }
}
