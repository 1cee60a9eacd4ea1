/*
 * Lists saved GIF search keywords, one text row per keyword, each with a delete icon. A tap on the
 * row goes to the listener's onItemClick and a tap on the delete icon goes to onItemDelete, both
 * with the keyword and its position. setData swaps in a new list and redraws every row.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;

import java.util.ArrayList;
import java.util.List;

public class GifHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor and setData store the caller's list reference here; no copy is made.
     */
    private List<String> items = new ArrayList<>();
    private Context ctx;
    private GifHistoryAdapter.OnItemClickListener mOnItemClickListener;

    public GifHistoryAdapter(Context context, List<String> items) {
        this.items = items;
        ctx = context;
    }

    /**
     * Both callbacks get the tapped view, the keyword and the position the row was bound at.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, String obj, int position);
        void onItemDelete(View view, String obj, int position);
    }

    public void setOnItemClickListener(final GifHistoryAdapter.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_history, parent, false);
        return new GifHistoryAdapter.OriginalViewHolder(v);
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout gifHistoryLayout;
        public ImageView gifHistoryKeywordImg;
        public TextView gifHistoryKeywordTxt;
        public ImageView gifHistoryDeleteImg;

        public OriginalViewHolder(View v) {
            super(v);

            gifHistoryLayout = v.findViewById(R.id.gifHistoryLayout);
            gifHistoryKeywordImg = v.findViewById(R.id.gifHistoryKeywordImg);
            gifHistoryKeywordTxt = v.findViewById(R.id.gifHistoryKeywordTxt);
            gifHistoryDeleteImg = v.findViewById(R.id.gifHistoryDeleteImg);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GifHistoryAdapter.OriginalViewHolder) {
            GifHistoryAdapter.OriginalViewHolder view = (GifHistoryAdapter.OriginalViewHolder) holder;
            // The keyword text is the only per-row content set here; the image view keeps what the
            // layout defines.
            final String keyword = items.get(position);
            view.gifHistoryKeywordTxt.setText(keyword);

            // The row and the delete icon get separate listeners so the callback can tell a pick
            // from a delete. With no listener registered, both taps are ignored.
            view.gifHistoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });

            view.gifHistoryDeleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemDelete(v, items.get(position), position);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Takes the new list as given and refreshes all rows. An empty list shows nothing, since
     * getItemCount follows its size.
     */
    public void setData(List<String> list) {
        items = list;
        notifyDataSetChanged();
    }
}
