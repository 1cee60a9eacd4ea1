/*
 * Shows background image resource ids as tiles in a RecyclerView and marks one tile as checked by
 * its position. A tile click goes to the registered listener with its position and id. The click
 * does not move the check mark; setIsCheckedBackgroundId does that and rebinds every tile, as
 * setItems does when the list is replaced.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class KanbanBackgroundListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = "KanbanBackgroundListAdapter";
    private List<Integer> kanbanBackgroundList = new ArrayList<>();
    private Context ctx;
    private KanbanBackgroundListAdapter.OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Despite its name, this holds the position of the checked tile, not a resource id. It starts
     * at 0, so the first tile is checked until it is set, and a value outside the list checks no
     * tile.
     */
    private int isCheckedBackgroundId = 0;
    private String account;

    public KanbanBackgroundListAdapter(Context ctx, List<Integer> kanbanBackgroundList, String account) {
        this.kanbanBackgroundList = kanbanBackgroundList;
        this.ctx = ctx;
        this.account = account;
    }

    public void setOnItemClickListener(final KanbanBackgroundListAdapter.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_background, parent, false);
        return new KanbanBackgroundListAdapter.OriginalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int backgroundId = kanbanBackgroundList.get(position);
        if (holder instanceof KanbanBackgroundListAdapter.OriginalViewHolder) {
            KanbanBackgroundListAdapter.OriginalViewHolder vItem = (KanbanBackgroundListAdapter.OriginalViewHolder) holder;
            Tools.displayImageOriginal(ctx, vItem.kanbanBackgroundImg, backgroundId);
            // For example, with the checked position at 2, only the tile at position 2 shows the
            // check image. The others use GONE, so they take no layout space.
            vItem.kanbanBackgroundCheckImg.setVisibility(isCheckedBackgroundId == position ? View.VISIBLE : View.GONE);
            vItem.kanbanBackgroundLayout.setOnClickListener(v -> {
                // With no listener set, the click is ignored. Otherwise the listener gets the id
                // read from the list at the position this tile was bound to.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position, kanbanBackgroundList.get(position));
                }
            });
        }
    }

    public int getIsCheckedBackgroundId() {
        return isCheckedBackgroundId;
    }

    public void setIsCheckedBackgroundId(int isCheckedBackgroundId) {
        this.isCheckedBackgroundId = isCheckedBackgroundId;
        // A full rebind is needed because both the old and the new checked tile must redraw their
        // check image.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return kanbanBackgroundList.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setItems(ArrayList<Integer> aboutBackgroundList) {
        this.kanbanBackgroundList = aboutBackgroundList;
        // The checked position is kept, so it now marks the same index in the new list.
        notifyDataSetChanged();
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, int backgroundId);
    }

    /**
     * Looks up its three views once, so binding does not search the layout each time a tile is
     * reused.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout kanbanBackgroundLayout;
        public ImageView kanbanBackgroundImg, kanbanBackgroundCheckImg;

        public OriginalViewHolder(View v) {
            super(v);
            kanbanBackgroundLayout = v.findViewById(R.id.kanbanBackgroundLayout);
            kanbanBackgroundImg = v.findViewById(R.id.kanbanBackgroundImg);
            kanbanBackgroundCheckImg = v.findViewById(R.id.kanbanBackgroundCheckImg);
        }
    }
}
