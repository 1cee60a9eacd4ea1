/*
 * Shows a scrollable list of schedule cards, one per ScheduleItemBean, each holding a nested list
 * of its ScheduleBeans drawn by its own ScheduleCardContentAdapter. onBindViewHolder first binds
 * the card through data binding. It then styles the card by whether the item is still to be sent,
 * fills in the sender name and avatar based on the topic prefix, and hands the item's schedules to
 * the nested adapter. Taps on nested rows reach the outer OnItemClickListener through
 * onListItemClick. setLoadMore attaches a scroll listener that asks OnLoadMoreListener for more
 * data near the end of the list, and the caller must call setLoaded once that data arrives or no
 * further request is made.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ItemScheduleCardBinding;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.ScheduleItemBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ScheduleCardAdapter.class.getSimpleName();
    /**
     * Size passed, as a string, to ImageCache.getBitmap for both contact and group thumbnails.
     */
    private static final int thumbSize=46;

    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;

    /** The data. */
    private List<ScheduleItemBean> items = new ArrayList<>();
    private ScheduleViewModel scheduleViewModel;

    private OnItemClickListener mOnItemClickListener;
    private Context ctx;
    boolean fullTextMode =false;
    private String account;
    /**
     * Filled by the scroll listener from setLoadMore on each scroll event; only lastVisibleItem
     * and totalItemCount drive the load-more check.
     */
    private int lastVisibleItem, totalItemCount, firstVisibleItem;
    /**
     * Stops repeated load requests: it is set once a request is made and cleared only by
     * setLoaded.
     */
    private boolean isLoading = false;

    /**
     * More data is requested once the last visible position is within this many items of the end.
     */
    private int visibleThreshold = 3;
    private OnLoadMoreListener onLoadMoreListener;
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Only the first listener registered is kept; later calls are ignored while one is set.
        if ( this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * The RecyclerView must use a LinearLayoutManager, since its layout manager is cast to one
     * here; each call adds another scroll listener.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = linearLayoutManager.getItemCount();
                totalItemCount = itemCount;
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // A value of -1 means no item is laid out yet, so there is nothing to measure.
                if (lastVisibleItem == -1)
                    return;
                // Example: with 10 items, a last visible position of 7 gives 7 + 3 = 10, which is
                // at least 10, so a load starts; at position 6 the sum is 9 and it does not. Lists
                // of 3 items or fewer never trigger a load.
                if (totalItemCount > visibleThreshold &&
                        !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so the check stays off until
                    // setLoaded.
                    isLoading = true;
                }

            }
        });
    }
    /**
     * Call after the loaded items have been added, so the next scroll near the end can request
     * more.
     */
    public void setLoaded() {
        isLoading = false;
    }
    /**
     * Define the listener interface
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ScheduleItemBean obj, int position);
        void onListItemClick(ScheduleBean obj);
    }


    /**
     * Creates a list adapter.
     */
    public ScheduleCardAdapter(Context ctx, List<ScheduleItemBean> scheduleItemList,
                               ScheduleViewModel scheduleViewModel, String account) {
        this.scheduleViewModel = scheduleViewModel;
        // Keeps the caller's list itself, unlike setData, which copies it.
        this.items = scheduleItemList;
        this.ctx = ctx;
        this.account = account;
    }

    /**
     * Define the listener interface
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Sets the listener.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setData(ArrayList<ScheduleItemBean> data) {
        // Copies the list, so later changes to the caller's list do not reach the adapter until
        // setData is called again.
        this.items = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card layout, whatever viewType is.
        ItemScheduleCardBinding postListItemBinding = ItemScheduleCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new OriginalViewHolder(postListItemBinding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof OriginalViewHolder)) return;

        ScheduleItemBean scheduleItemBean = items.get(position);
        OriginalViewHolder view = (OriginalViewHolder) holder;
        view.bind(scheduleViewModel, scheduleItemBean);
        view.setScheduleItemBean(scheduleItemBean);

        view.binding.scheduleCardView.setOnClickListener(v -> {
        });
        view.binding.maskLayout.setOnClickListener(v -> {
        });

        // Both branches set the color, elevation and layout background, because holders are
        // recycled and would otherwise keep the previous item's style. Pending items get the
        // layout's original background saved in consBackground; the others get a read-card
        // drawable chosen by the dark mode setting.
        if (scheduleItemBean.isToBeSend()){
            view.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            view.binding.scheduleCardView.setElevation(Tools.dip2px(4));
            view.binding.scheduleConsLayout.setBackground(view.consBackground);
        }else {
            view.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            view.binding.scheduleCardView.setElevation(Tools.dip2px(0));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                view.binding.scheduleConsLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            } else {
                view.binding.scheduleConsLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }

        setSenderName(view, scheduleItemBean);
        setSenderThumb(view, scheduleItemBean);
        setScheduleContent(view, scheduleItemBean);
    }
    private void setScheduleContent(OriginalViewHolder view, ScheduleItemBean scheduleItemBean){
        // Replaces the nested adapter's rows with this item's schedules.
        view.getScheduleCardContentAdapter().setData(scheduleItemBean.getScheduleBeans());

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private void setSenderName(OriginalViewHolder view, ScheduleItemBean message){
        // The topic prefix picks the source: user topics read the contact and chatroom topics read
        // the group; any other prefix leaves the text as it was.
        if (message.getTopic().startsWith("user")) {
            view.binding.scheduleSenderTxt.setText(message.getContact().getNameForDisplay());
        } else if (message.getTopic().startsWith("chatroom")) {
            view.binding.scheduleSenderTxt.setText(message.getGroupInfo().getGroupName());
        }
    }
    private void setSenderThumb(OriginalViewHolder view, ScheduleItemBean message) {
        if (message.getTopic().startsWith("user")) {

            // The group badge is hidden for one-to-one senders and shown for groups, and it is
            // reset on every bind for recycled holders.
            view.binding.imgGroupIcon.setVisibility(View.GONE);
            Contact contactFrom = message.getContact();
            if (contactFrom != null) {
                setContactThumbView(view, contactFrom);
            }

        } else if (message.getTopic().startsWith("chatroom")) {

            view.binding.imgGroupIcon.setVisibility(View.VISIBLE);
            GroupInfo group = message.getGroupInfo();

            setGroupThumbView(view, group);
        }
    }
    private void setContactThumbView(OriginalViewHolder view, Contact contactFrom){
        if (contactFrom == null) return;
        Bitmap bitmap;
        // Uses the stored small thumbnail only when the contact has a non-empty photo key and the
        // file exists. Otherwise, or if the cache returns null for that file, it falls back to
        // ImageCache.getPhoto with the account name and display name.
        if (contactFrom.getPhotoKey()!=null && !contactFrom.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contactFrom.getAccountName(), "s", account))) {
            bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contactFrom.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap == null) {
                bitmap = ImageCache.getInstance().getPhoto(contactFrom.getAccountName(), contactFrom.getNameForDisplay());
                view.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                view.binding.postCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            bitmap = ImageCache.getInstance().getPhoto(contactFrom.getAccountName(), contactFrom.getNameForDisplay());
            view.binding.postCreatorImg.setImageBitmap(bitmap);
        }
    }

    private void setGroupThumbView(OriginalViewHolder view, GroupInfo groupInfo){
        Bitmap bitmap;
        // Follows the same order as for contacts, but uses the group's medium thumbnail path built
        // from its id, with ImageCache.getGroupPhoto on id and title as the fallback.
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account))) {
            bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (bitmap == null) {
                bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                view.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {

                view.binding.postCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            view.binding.postCreatorImg.setImageBitmap(bitmap);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // All positions share one type, matching the single layout used in onCreateViewHolder.
        return VIEW_DEFAULT_ITEM;
    }

    /**
     * Holds one card's binding and its own nested schedule list, built once per holder and reused
     * across binds.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        /** The binding. */
        private final ItemScheduleCardBinding binding;

        ScheduleCardContentAdapter scheduleCardContentAdapter;
        ArrayList<ScheduleBean> scheduleBeans = new ArrayList<>();
        ScheduleItemBean scheduleItemBean;
        /**
         * Background of the content layout as inflated, captured before any bind changes it, so a
         * pending card can get it back after a recycled holder showed a read card.
         */
        final Drawable consBackground;

        OriginalViewHolder(ItemScheduleCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            consBackground = binding.scheduleConsLayout.getBackground();

            // 1. create the content adapter for this card's schedules.
            scheduleCardContentAdapter = new ScheduleCardContentAdapter(ctx, scheduleBeans, scheduleViewModel, account);
            // 2. set the click listener.
            scheduleCardContentAdapter.setOnItemClickListener((v, data) -> {
                // Reads the outer listener at tap time, so setOnItemClickListener must be called
                // before any nested row is tapped.
                mOnItemClickListener.onListItemClick(data);
            });
            binding.scheduleContentView.setLayoutManager(new LinearLayoutManager(ctx));
            binding.scheduleContentView.setHasFixedSize(true);
            binding.scheduleContentView.setAdapter(scheduleCardContentAdapter);

            binding.scheduleContentView.setOnClickListener(view -> {
            });
        }

        public void setScheduleItemBean(ScheduleItemBean scheduleItemBean){
            this.scheduleItemBean = scheduleItemBean;
        }
        public ScheduleItemBean getScheduleItemBean(){
            return scheduleItemBean;
        }
        public ScheduleCardContentAdapter getScheduleCardContentAdapter(){
            return scheduleCardContentAdapter;
        }
        /**
         * Binds the view model and the card data.
         *
         * @param viewModel the viewModel
         * @param scheduleCard the card data
         */
        void bind(ScheduleViewModel viewModel,
                  ScheduleItemBean scheduleCard) {
            // Bind to the ViewModel
            binding.setViewModel(viewModel); //view model
            binding.setScheduleItemData(scheduleCard);//view data
            // Applies the new view model and item at once, so the card shows this item before
            // onBindViewHolder restyles it.
            binding.executePendingBindings();

        }
    }

}
