/*
 * Shows MyPointData rows, each with a title, a description and an amount text, inflated from
 * my_point_list_item. Rows come from the list passed to the constructor or from setItems.
 * setLoadMore adds a scroll listener that calls the load-more listener once the list holds more
 * than three items and the last visible row is within three of the end, then waits for setLoaded
 * before calling again.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.MyPointData;

import java.util.ArrayList;
import java.util.List;

public class MyPointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout myPointItemFrame;
        public TextView myPointTitle;
        public TextView myPointDesc;
        public TextView pointTxt;

        /**
         * Finds each child once; as a non-static inner class, each holder also keeps a reference
         * to its adapter.
         */
        public OriginalViewHolder(View v) {
            super(v);
            myPointItemFrame = v.findViewById(R.id.myPointItemFrame);
            myPointTitle = v.findViewById(R.id.myPointTitle);
            myPointDesc = v.findViewById(R.id.myPointDesc);
            pointTxt = v.findViewById(R.id.pointTxt);
        }
    }

    private static final String TAG = MyPointAdapter.class.getSimpleName();

    private List<MyPointData> items = new ArrayList<>();

    private Context ctx;
    private MyPointAdapter.OnItemClickListener mOnItemClickListener;
    private MyPointAdapter.OnLoadMoreListener onLoadMoreListener;


    // load more
    private boolean isLoading = false;

    /**
     * Three rows of margin, and also the minimum list size, since lists of three or fewer items
     * never trigger loading.
     */
    private int visibleThreshold = 3;
    private int lastVisibleItem, totalItemCount, firstVisibleItem;

    public MyPointAdapter(Context ctx, List<MyPointData> items) {
        this.items = items;
        this.ctx = ctx;
    }

    /**
     * Only the first non-null listener is kept; later calls do nothing.
     */
    public void setOnLoadMoreListener(MyPointAdapter.OnLoadMoreListener onLoadMoreListener) {
        if(this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * Needs a LinearLayoutManager set beforehand or the cast fails; each call adds another
     * listener sharing the same isLoading flag.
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

                // -1 means nothing is laid out yet, so no check runs.
                if(lastVisibleItem != -1){
                    // With 3 items or fewer nothing loads, e.g. a first page of exactly 3 stays as
                    // it is.
                    if( (totalItemCount > visibleThreshold)) {
                        // Example: with 10 items, last visible index 6 gives 10 <= 9, false; index
                        // 7 gives 10 <= 10, so one load starts.
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // Set even without a listener, blocking every further load until
                            // setLoaded.
                            isLoading = true;
                        }
                    }
                }
            }
        });

    }

    /**
     * Call when a load ends, or scrolling can never load again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnItemClickListener(MyPointAdapter.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Swaps the list reference and redraws all rows; isLoading stays as it was.
     */
    public void   setItems(List<MyPointData> data){
        this.items = data;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_point_list_item, parent, false);
        return new MyPointAdapter.OriginalViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof MyPointAdapter.OriginalViewHolder) {
            MyPointAdapter.OriginalViewHolder view = (MyPointAdapter.OriginalViewHolder) holder;

            MyPointData data = items.get(position);
            view.myPointTitle.setText(data.title);
            view.myPointDesc.setText(data.desc);
            // Amount and unit joined with no space.
            String text = data.amount + data.amountUnit;
            view.pointTxt.setText(text);
        }
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the current list; a null list from the constructor or setItems makes this throw.
        return items.size();
    }

    /**
     * Called while scrolling; isLoading turns true right after it returns.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MyPointData data, int pos);
    }

}
