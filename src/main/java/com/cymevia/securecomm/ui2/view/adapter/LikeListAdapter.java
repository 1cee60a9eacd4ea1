/*
 * Lists the users who liked a social post. Each row is filled through data binding and then given
 * a display name and a thumbnail. The name comes from the local contact database for the given
 * account when the user is a saved contact. The thumbnail comes from a server photo URL, or from
 * the image cache when there is no photo. A scroll listener added by setLoadMore asks the
 * OnLoadMoreListener for more rows near the end of the list, and isLoading blocks further requests
 * until setLoaded is called.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.databinding.ItemSocialLikeBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SocialLikeDataBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class LikeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = LikeListAdapter.class.getSimpleName();

    private List<SocialLikeDataBean> items = new ArrayList<>();
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a load-more request fires and cleared only by setLoaded, so each request needs a
     * matching setLoaded.
     */
    private boolean isLoading = false;
    private String account;
    private int totalItemCount;
    /**
     * Load more fires once the last visible row is within this many rows of the end.
     */
    private int visibleThreshold = 3;
    private int lastVisibleItem, firstVisibleItem;

    public LikeListAdapter(Context context, List<SocialLikeDataBean> items, String account) {
        this.items = items;
        ctx = context;
        this.account = account;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, SocialLikeDataBean obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Only the first listener is kept; later calls are ignored while one is held.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * Copies the list, then hands notifyDataSetChanged to AndroidUtilities.runOnUIThread so the
     * refresh runs on the UI thread.
     */
    public void setData(ArrayList<SocialLikeDataBean> list) {
        this.items = new ArrayList<>(list);
        AndroidUtilities.runOnUIThread(() -> {
            notifyDataSetChanged();
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemSocialLikeBinding binding = ItemSocialLikeBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
        return new OriginalViewHolder(binding);
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemSocialLikeBinding binding;

        OriginalViewHolder(ItemSocialLikeBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(SocialLikeDataBean item){
            this.binding.setSocialData(item);
            // executePendingBindings applies the bound values now rather than on the next frame,
            // so the views are filled before onBindViewHolder sets the name and thumbnail.
            this.binding.executePendingBindings();
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {

            SocialLikeDataBean socialLikeDataBean = items.get(position);
            OriginalViewHolder view = (OriginalViewHolder) holder;
            view.bind(socialLikeDataBean);

            // Name order: the contact's edited display name if it is non-empty, then the contact's
            // display name, then the name carried in the like itself when the user is not a
            // contact.
            Contact contactByAccountName = SecureCommDBManager.getInstance(account).getContactByAccountName(socialLikeDataBean.getUserName());
            if (contactByAccountName != null) {
                if (!contactByAccountName.getEditDisplayName().isEmpty()) {
                    view.binding.userNameTxt.setText(contactByAccountName.getEditDisplayName());
                } else {
                    view.binding.userNameTxt.setText(contactByAccountName.getDisplayName());
                }
            } else {
                view.binding.userNameTxt.setText(socialLikeDataBean.getDisplayname());
            }

            setThumbView(socialLikeDataBean, view);

            view.binding.lytParent.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, items.get(position), position);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setThumbView(SocialLikeDataBean bean, OriginalViewHolder viewHolder) {
        if (bean.getPhoto() != null && !bean.getPhoto().isEmpty()) {
            // The photo URL is the SERVER_S3 pattern formatted with PHOTO_DOC, followed by the
            // photo name.
            String imageUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + bean.getPhoto();
            Tools.displayImageFromUrl(ctx,viewHolder.binding.userThumbImg,imageUrl);
            viewHolder.binding.userThumbImg.setClipToOutline(true);
        }else{
            Bitmap bitmap = ImageCache.getInstance().getPhoto(bean.getUserName(), bean.getDisplayname());
            // A recycled bitmap can't be drawn, so it is treated as a miss. The image is cleared,
            // which also removes any image left from a recycled row.
            if (bitmap != null && !bitmap.isRecycled()) {
                viewHolder.binding.userThumbImg.setImageBitmap(bitmap);
                viewHolder.binding.userThumbImg.setClipToOutline(true);
            } else {
                viewHolder.binding.userThumbImg.setImageDrawable(null);
            }
        }
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setLoadMore(RecyclerView view) {
        // The RecyclerView must use a LinearLayoutManager, or this cast fails.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                if (lastVisibleItem != RecyclerView.NO_POSITION) {
                    // With the threshold of 3, 20 items and last visible 17 gives 20 <= 20, so it
                    // fires; last visible 16 gives 19 and does not. A list of 3 or fewer items
                    // never fires.
                    if (totalItemCount > visibleThreshold && !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so no further request fires
                        // until setLoaded.
                        isLoading = true;
                    }
                }
            }
        });
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
