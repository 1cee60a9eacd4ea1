/*
 * Shows a grid of integer image references through Tools.displayImageOriginal, with a check mark
 * on the one row whose position equals mCheckIndex. Taps pass the integer and its position to an
 * OnItemClickListener. The checked index is fixed when the adapter is built.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;

public class GridImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The default of -1 matches no position, since positions start at 0, so no tile is checked.
     */
    private int mCheckIndex = -1;

    private OnItemClickListener mOnItemClickListener;

    /**
     * The caller's list is kept by reference, so its size and contents define the grid.
     */
    private List<Integer> mItemList;
    private Context ctx;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
    public GridImageAdapter(Context context,List<Integer> res) {
        mItemList = res;
        ctx = context;
    }
    /**
     * Marks the tile at checkIndex; for example, 2 checks the third tile, and an index past the
     * end checks none.
     */
    public GridImageAdapter(Context context,List<Integer> res,int checkIndex) {
        mCheckIndex = checkIndex;
        mItemList = res;
        ctx = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_gallery_item, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            Tools.displayImageOriginal(ctx, view.imageView, mItemList.get(position));


            // Both branches set visibility because recycled holders may still show the check from
            // an earlier position.
            if(position ==mCheckIndex){
                view.imgChecked.setVisibility(View.VISIBLE);
            }else{
                view.imgChecked.setVisibility(View.GONE);
            }
            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The integer and position passed to the listener are those read at bind
                        // time.
                        mOnItemClickListener.onItemClick(v, mItemList.get(position), position);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public View lyt_parent;
        public ImageView imageView;
        /**
         * Not set anywhere in this adapter.
         */
        public int id;
        public ImageView imgChecked;

        public OriginalViewHolder(View v) {
            super(v);
            imgChecked = v.findViewById(R.id.imgChecked);
            imageView = v.findViewById(R.id.imgThumb);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Integer obj, int position);
    }
}
