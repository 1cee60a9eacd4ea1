/*
 * Shows a scrolling list of summary cards, one per contact or group, each with a name, an avatar,
 * a type badge and the latest summary entries in a nested list. A scroll listener asks the
 * OnLoadMoreListener for older or newer pages, and an isLoading flag blocks repeat requests until
 * the caller calls setLoaded. Taps on a card's expand icon go to onItemClick, and taps on a nested
 * entry go to onListItemClick; both need a listener set beforehand. Each view holder builds its
 * own nested adapter once, and every bind swaps in new data.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ItemSummaryCardBinding;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel;

import java.util.ArrayList;
import java.util.List;

public class SummaryCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SummaryCardAdapter.class.getSimpleName();

    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;
    private List<SummaryItemBean> items;

    private SummaryViewModel summaryViewModel;
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private String account;
    /**
     * Refreshed on each scroll event by the listener from setLoadMore and read only there.
     */
    private int firstVisibleItem, lastVisibleItem, totalItemCount;
    private OnLoadMoreListener onLoadMoreListener;
    boolean fullTextMode = false;
    /**
     * Set true right after a load callback fires, so further scroll events send no new requests
     * until setLoaded runs or the list holds one item or fewer.
     */
    private boolean isLoading = false;
    /**
     * With a threshold of 1, forward paging starts once the last item is visible: with 20 items
     * and last visible position 19, the check is 20 <= 19 + 1, which is true.
     */
    private int visibleThreshold = 1;
    private boolean isNeedLoadMore = false;
    private boolean isNeedLoadMorePre = false;
    /**
     * Passed as a string to ImageCache.getBitmap with each local thumbnail path.
     */
    private static final int thumbSize = 46;

    public SummaryCardAdapter(Context context, List<SummaryItemBean> items, SummaryViewModel summaryViewModel, String account) {
        this.summaryViewModel = summaryViewModel;
        this.items = new ArrayList<>();
        // items ends up as the caller's own list, not a copy, unlike in setData.
        this.items = items;
        this.ctx = context;
        this.account = account;
    }

    public void setNeedLoadMore(boolean needLoadMore){
        this.isNeedLoadMore = needLoadMore;
    }

    public void setNeedLoadMorePre(boolean needLoadMorePre){
        this.isNeedLoadMorePre = needLoadMorePre;
    }

    public boolean isNeedLoadMore() {
        return this.isNeedLoadMore;
    }

    public boolean isNeedLoadMorePre() {
        return this.isNeedLoadMorePre;
    }

    /**
     * Only the first listener is kept; later calls leave it unchanged.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        if(this.onLoadMoreListener == null){
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * The RecyclerView must use a LinearLayoutManager, or the cast throws. Each call adds another
     * scroll listener.
     */
    public void setLoadMore(final RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // -1 means no item is laid out. In that case, or when the list holds one item or
                // fewer, the loading flag is cleared instead.
                if (lastVisibleItem != -1  && totalItemCount > visibleThreshold) {
                    if(!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if(isNeedLoadMore && onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                            isLoading = true;
                        }
                    }
                    // Backward paging runs when position 0 is visible. If forward paging fired in
                    // this same event, isLoading is already true and this branch is skipped.
                    if(!isLoading && firstVisibleItem == 0){
                        if(isNeedLoadMorePre && onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMorePre();
                            isLoading = true;
                        }
                    }
                } else {
                    isLoading = false;
                }
            }
        });
    }

    /**
     * The caller must call this once a page has loaded, or no further load callbacks fire while
     * the list holds more than one item.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Returns true while a load is still in progress.
     */
    public boolean getIsLoaded() {
        return isLoading;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener){
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Copies the given list, so later changes the caller makes to it do not reach the adapter,
     * then redraws every row.
     */
    public void setData(ArrayList<SummaryItemBean> summaryItemBeans) {
        items = new ArrayList<>(summaryItemBeans);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is a single view type, so every row gets an OriginalViewHolder.
        ItemSummaryCardBinding binding = ItemSummaryCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

        return new OriginalViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof OriginalViewHolder) {
            SummaryItemBean summaryItemBean = items.get(position);
            OriginalViewHolder originalViewHolder = (OriginalViewHolder) holder;
            // executePendingBindings applies the data-binding values now, before the direct view
            // updates below.
            originalViewHolder.bind(summaryViewModel, summaryItemBean);
            originalViewHolder.setSummaryItemBean(summaryItemBean);
            originalViewHolder.binding.summaryCardView.setOnClickListener(view -> {

            });

            originalViewHolder.binding.maskLayout.setOnClickListener(view -> {

            });

            // Holders are recycled, so the background is reset on every bind.
            originalViewHolder.binding.summaryConsLayout.setBackgroundResource(R.color.transparent);

            setSenderName(originalViewHolder, summaryItemBean);
            setSenderThumb(originalViewHolder, summaryItemBean);
            setSummaryContent(originalViewHolder, summaryItemBean);

            // The icon shows only when entries exceed the 10 that setSummaryContent displays.
            if(summaryItemBean.getSummaryBeans().size()>10){

                originalViewHolder.binding.summaryExpandImg.setVisibility(View.VISIBLE);

            } else {
                originalViewHolder.binding.summaryExpandImg.setVisibility(View.GONE);
            }

            originalViewHolder.binding.summaryExpandImg.setOnClickListener(view -> {
                // position is the value captured at bind time, not a position looked up at click
                // time.
                mOnItemClickListener.onItemClick(view, summaryItemBean, position);
            });

        }
    }

    private void setSummaryContent(OriginalViewHolder originalViewHolder, SummaryItemBean summaryItemBean) {
        // Shows only the newest 10 entries. With 14 entries, subList(4, 14) yields indices 4 to
        // 13, copied into a new list.
        if(summaryItemBean.getSummaryBeans().size()>10){
            ArrayList<SummaryBean> summaryBeanList = new ArrayList<>(summaryItemBean.getSummaryBeans().subList(summaryItemBean.getSummaryBeans().size() - 10, summaryItemBean.getSummaryBeans().size()));
            originalViewHolder.getSummaryCardContentAdapter().setData(summaryBeanList);
        } else {
            // Ten or fewer entries are passed as the bean's own list.
            originalViewHolder.getSummaryCardContentAdapter().setData(summaryItemBean.getSummaryBeans());
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    private void setSenderName(OriginalViewHolder holder, SummaryItemBean summaryItemBean) {
        holder.binding.summarySenderTxt.setText(summaryItemBean.getName());
    }

    private void setSenderThumb(OriginalViewHolder holder, SummaryItemBean summaryItemBean) {
        // dataType 1 means a one-to-one contact. Any other value is handled as a group, and
        // getGroupInfo must then be non-null.
        if(summaryItemBean.getDataType() == 1){

            setChatRoomThumbView(holder, summaryItemBean.getContact());
            holder.binding.imgGroupIcon.setVisibility(View.GONE);

        } else {
            setGroupThumbView(holder, summaryItemBean.getGroupInfo());
            holder.binding.imgGroupIcon.setVisibility(View.VISIBLE);

            // Group type 1 gets the secret-chat badge, and every other type gets the group badge.
            if(summaryItemBean.getGroupInfo().getType() == 1){
                holder.binding.imgGroupIcon.setImageResource(R.drawable.ic_component_avatar_mark_secretchat);
            } else {
                holder.binding.imgGroupIcon.setImageResource(R.drawable.ic_component_avatar_mark_group);
            }

        }

    }

    private void setChatRoomThumbView(OriginalViewHolder holder, Contact contact) {
        // Bot avatars come from the persistence domain plus "BotPhoto/" plus the photo key.
        // Without a key, the theme's official avatar drawable is used.
        if(contact.isBotAccount()){
            if(contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0){

                Tools.displayOfficialThumb(ctx, holder.binding.postCreatorImg, ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey());

            } else {

                holder.binding.postCreatorImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));

            }
        }else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)))
        {
            // Uses the local small ("s") thumbnail for this contact and account. If the cache
            // yields no bitmap, it falls back to a photo built from the account name and display
            // name.
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if(bitmap != null){
                holder.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                Bitmap bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.binding.postCreatorImg.setImageBitmap(bmp);
            }
        }else{
            // Reached when there is no photo key or no local thumbnail file.
            Bitmap bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            holder.binding.postCreatorImg.setImageBitmap(bmp);
        }
    }

    private void setGroupThumbView(OriginalViewHolder holder, GroupInfo groupInfo) {
        // Groups use the medium ("m") thumbnail path keyed by group id, and only when a photo key
        // exists and the file is present.
        if(groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account))){
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if(bitmap != null){
                holder.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                Bitmap bmp = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                holder.binding.postCreatorImg.setImageBitmap(bmp);
            }
        } else {
            // Without a key or a local file, the cache builds the group photo from its id and
            // title.
            Bitmap bmp = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            holder.binding.postCreatorImg.setImageBitmap(bmp);
        }
    }

    /**
     * Each holder owns one nested content adapter for its whole life. Binding a new card only
     * replaces that adapter's data.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        private final ItemSummaryCardBinding binding;
        SummaryCardContentAdapter summaryCardContentAdapter;
        SummaryItemBean summaryItemBean;
        /**
         * Starts empty and serves as the nested adapter's first data set until setSummaryContent
         * supplies real entries.
         */
        ArrayList<SummaryBean> summaryBeans = new ArrayList<>();

        OriginalViewHolder(ItemSummaryCardBinding summarycardsBinding) {
            super(summarycardsBinding.getRoot());
            this.binding = summarycardsBinding;
            this.summaryCardContentAdapter = new SummaryCardContentAdapter(ctx, summaryBeans, summaryViewModel, account);
            // Taps on nested entries are forwarded to the outer listener's onListItemClick, which
            // must be set before the first tap.
            summaryCardContentAdapter.setOnItemClickListener((view, summaryBean) -> {
                mOnItemClickListener.onListItemClick(summaryBean);
            });

            binding.summaryContentView.setLayoutManager(new LinearLayoutManager(ctx));
            // The nested list's size is treated as fixed, so changes to its contents do not
            // trigger a re-measure of the RecyclerView itself.
            binding.summaryContentView.setHasFixedSize(true);
            binding.summaryContentView.setAdapter(summaryCardContentAdapter);
        }

        public void setSummaryItemBean(SummaryItemBean summaryItemBean) {
            this.summaryItemBean = summaryItemBean;
        }

        public SummaryItemBean getSummaryItemBean() {
            return summaryItemBean;
        }

        public SummaryCardContentAdapter getSummaryCardContentAdapter() {
            return summaryCardContentAdapter;
        }

        void bind(SummaryViewModel summaryViewModel, SummaryItemBean summaryItemBean) {
            // Feeds the view model and the card's bean to the layout's data-binding variables.
            binding.setViewModel(summaryViewModel);
            binding.setSummaryItemData(summaryItemBean);
            binding.executePendingBindings();
        }
    }

    /**
     * onItemClick receives the expand icon, its card's bean and its bound position.
     * onListItemClick receives a single nested entry.
     */
    public interface OnItemClickListener{
        void onItemClick(View view, SummaryItemBean summaryItemBean, int position);
        void onListItemClick(SummaryBean summaryBean);
    }

    /**
     * onLoadMore is requested when the end of the list is reached, and onLoadMorePre when the top
     * is reached. Each is gated by its own need-flag and by isLoading.
     */
    public interface OnLoadMoreListener{
        void onLoadMore();
        void onLoadMorePre();
    }
}
