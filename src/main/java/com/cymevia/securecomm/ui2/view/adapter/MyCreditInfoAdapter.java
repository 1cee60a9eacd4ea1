/*
 * Shows a list of MyCoinData rows, each with a title, description and amount, and for type 2
 * entries a colored status text and a visible arrow. Rows bind from the list passed to the
 * constructor or later swapped in by setItems. A tap on a row passes the current item and its
 * position to the click listener. setLoadMore adds a scroll listener that calls the load-more
 * listener when the last visible row nears the end, then blocks further calls through isLoading
 * until the caller calls setLoaded.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.MyCoinData;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class MyCreditInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout myCoinItemFrame;
        public TextView myCoinTitle;
        public TextView myCoinStatusTxt;
        public TextView myCoinDesc;
        public TextView amountTxt;
        public ImageView rightArrowImg;

        /**
         * Looks up every child once so each bind only sets values; an id missing from
         * my_coin_list_item leaves its field null and the bind then fails.
         */
        public OriginalViewHolder(View v) {
            super(v);
            myCoinItemFrame = v.findViewById(R.id.myCoinItemFrame);
            myCoinTitle = v.findViewById(R.id.myCoinTitle);
            myCoinStatusTxt = v.findViewById(R.id.myCoinStatusTxt);
            myCoinDesc = v.findViewById(R.id.myCoinDesc);
            amountTxt = v.findViewById(R.id.amountTxt);
            rightArrowImg = v.findViewById(R.id.rightArrowImg);
        }
    }

    private static final String TAG = MyCreditInfoAdapter.class.getSimpleName();

    /**
     * The constructor and setItems keep the given list by reference, so getItemCount and every
     * bind read the caller's list object directly.
     */
    private List<MyCoinData> items = new ArrayList<>();

    private Context ctx;
    private MyCreditInfoAdapter.OnItemClickListener mOnItemClickListener;
    private MyCreditInfoAdapter.OnLoadMoreListener onLoadMoreListener;


    // load more
    private boolean isLoading = false;

    /**
     * Rows of margin before loading more: with 20 items, loading starts once the last visible
     * index reaches 15, since 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount, firstVisibleItem;

    public MyCreditInfoAdapter(Context ctx, List<MyCoinData> items) {
        this.items = items;
        this.ctx = ctx;
    }

    /**
     * Keeps only the first non-null listener and ignores later calls; passing null first leaves
     * the field open for a later call.
     */
    public void setOnLoadMoreListener(MyCreditInfoAdapter.OnLoadMoreListener onLoadMoreListener) {
        if(this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * A LinearLayoutManager must already be set, since the cast fails for any other kind; each
     * call adds one more scroll listener, and all of them share the same isLoading flag.
     */
    public void setLoadMore(RecyclerView recyclerView) {

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();


                // -1 means no row is laid out, as with an empty list, so there is no position to
                // compare against.
                if (lastVisibleItem == -1) {
                    return;
                }

                // Example: with 10 items, last visible index 4 gives 10 <= 9, false, while index 5
                // gives 10 <= 10, true.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {

                                onLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered, so loading stays blocked
                            // until setLoaded.
                            isLoading = true;
                }
            }
        });

    }

    /**
     * Must be called after each load completes, or the scroll listener never fires again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnItemClickListener(MyCreditInfoAdapter.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = null;


        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_coin_list_item, parent, false);
        return new MyCreditInfoAdapter.OriginalViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof MyCreditInfoAdapter.OriginalViewHolder) {
            MyCreditInfoAdapter.OriginalViewHolder view = (MyCreditInfoAdapter.OriginalViewHolder) holder;

            MyCoinData data = items.get(position);

            int colorId = R.attr.color_text_title;
            // Reset on every bind because a recycled holder may still show the arrow from a type 2
            // row.
            view.rightArrowImg.setVisibility(View.INVISIBLE);
            // Left empty for other types so a recycled row drops the status text of its previous
            // item.
            String marketingDrawTxt = "";
            if (data.type == 2) {
                // Goes through String.valueOf so any field type parses; text that is not an
                // integer throws NumberFormatException, and a value outside 0 to 3 keeps the title
                // color.
                int applyStatus = Integer.parseInt(String.valueOf(data.applyStatus));
                switch (applyStatus) {
                    case 0:
                        colorId = R.attr.color_marketing_status_handling;
                        break;
                    case 1:
                        colorId = R.attr.color_marketing_status_success;
                        break;
                    case 2:
                        colorId = R.attr.color_marketing_status_fail;
                        break;
                    case 3:
                        colorId = R.attr.color_marketing_status_handling;
                        break;
                }
                marketingDrawTxt = "(" + Tools.getMarketingDrawText(data.applyKey) + ")";
                view.rightArrowImg.setVisibility(View.VISIBLE);
            }

            view.myCoinTitle.setText(data.title);

            // colorId holds a theme attribute id, not a color, so it goes through
            // Tools.getAttrColor with ctx rather than straight to setTextColor.
            view.myCoinStatusTxt.setTextColor(Tools.getAttrColor(ctx, colorId));
            view.myCoinStatusTxt.setText(marketingDrawTxt);

            view.myCoinDesc.setText(data.desc);
            // Amount and unit are joined with no separator.
            view.amountTxt.setText(data.amount + data.amountUnitStr);

            // position is captured at bind time while the item is read at click time, so the
            // listener gets whatever the current list holds at that index.
            view.myCoinItemFrame.setOnClickListener(view1 -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view1, items.get(position), position);
                }
            });

        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list reference and redraws every row; isLoading is not touched, so setLoaded
     * still has to be called on its own.
     */
    public void   setItems(List<MyCoinData> data){
        this.items = data;
        notifyDataSetChanged();
    }

    /**
     * Called from the scroll listener while scrolling; isLoading becomes true right after it
     * returns.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MyCoinData data, int pos);
    }


}
