/*
 * Stand-in for the drag-board library's com.time.cat.dragboardview.adapter.HorizontalAdapter (not served): the
 * RecyclerView adapter of the board's columns, with an optional footer column. It inflates getContentLayoutRes()
 * or getFooterLayoutRes(), lets the holder find its views, owns the board's DragHelper, and onDrop moves the
 * dragged column to its new place in the data.
 */
package com.time.cat.dragboardview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.time.cat.dragboardview.helper.DragHelper;
import com.time.cat.dragboardview.model.DragColumn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class HorizontalAdapter<VH extends HorizontalAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_FOOTER = 2;

    protected Context mContext;
    protected List<DragColumn> mData = new ArrayList<>();
    protected DragHelper dragHelper;

    private final Set<VH> boundHolders = new LinkedHashSet<>();
    private int draggingPosition = RecyclerView.NO_POSITION;

    public HorizontalAdapter(Context context) {
        this.mContext = context;
        this.dragHelper = new DragHelper(this);
    }

    public List<DragColumn> getData() {
        return mData;
    }

    public void setData(List<DragColumn> data) {
        mData = data != null ? data : new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) != null) {
                mData.get(i).setColumnIndex(i);
            }
        }
        notifyDataSetChanged();
    }

    public DragHelper getDragHelper() {
        return dragHelper;
    }

    /** The column being dragged, or RecyclerView.NO_POSITION. */
    public int getDraggingPosition() {
        return draggingPosition;
    }

    /** Starts dragging the holder's column through the DragHelper. */
    public void dragCol(VH holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= mData.size()) {
            return;
        }
        dragHelper.dragColumn(position);
    }

    /** Called when the column at dragPosition starts being dragged. */
    public void onDrag(int dragPosition) {
        draggingPosition = dragPosition;
    }

    /** Called when the dragged column is dropped: it moves from dragPosition to dropPosition in the data. */
    public void onDrop(int dragPosition, int dropPosition, DragColumn column) {
        draggingPosition = RecyclerView.NO_POSITION;
        int from = mData.indexOf(column);
        if (from < 0) {
            from = dragPosition;
        }
        if (from < 0 || from >= mData.size()) {
            return;
        }
        int to = Math.max(0, Math.min(dropPosition, mData.size() - 1));
        if (from != to) {
            DragColumn moved = mData.remove(from);
            mData.add(to, moved);
            notifyItemMoved(from, to);
        }
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) != null) {
                mData.get(i).setColumnIndex(i);
            }
        }
    }

    /** Ends a column drag without a drop. */
    public void cancelDrag() {
        draggingPosition = RecyclerView.NO_POSITION;
    }

    /** The item adapter of the column at position while its holder is bound, else null. */
    public VerticalAdapter<?> getColumnAdapter(int position) {
        for (VH holder : boundHolders) {
            if (holder.getAdapterPosition() == position && holder.getViewType() == TYPE_CONTENT) {
                RecyclerView recyclerView = holder.getRecyclerView();
                if (recyclerView != null && recyclerView.getAdapter() instanceof VerticalAdapter) {
                    return (VerticalAdapter<?>) recyclerView.getAdapter();
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mData.size() + (needFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < mData.size() ? TYPE_CONTENT : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FOOTER ? getFooterLayoutRes() : getContentLayoutRes();
        View itemView = LayoutInflater.from(mContext).inflate(layout, parent, false);
        VH holder = onCreateViewHolder(itemView, viewType);
        if (viewType == TYPE_FOOTER) {
            holder.findViewForFooter(itemView);
        } else {
            holder.findViewForContent(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        boundHolders.add(holder);
        if (getItemViewType(position) == TYPE_FOOTER) {
            onBindFooterViewHolder(holder, position);
        } else {
            onBindContentViewHolder(holder, mData.get(position), position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        boundHolders.remove(holder);
        super.onViewRecycled(holder);
    }

    public abstract VH onCreateViewHolder(View itemView, int viewType);

    public abstract void onBindContentViewHolder(VH holder, DragColumn column, int position);

    public abstract void onBindFooterViewHolder(VH holder, int position);

    public abstract int getContentLayoutRes();

    public abstract int getFooterLayoutRes();

    public abstract boolean needFooter();

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }

        /** The list of the column's items (null for the footer). */
        public abstract RecyclerView getRecyclerView();

        public abstract void findViewForContent(View itemView);

        public abstract void findViewForFooter(View itemView);
    }
}
