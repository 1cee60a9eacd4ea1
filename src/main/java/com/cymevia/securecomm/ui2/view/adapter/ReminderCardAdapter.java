/*
 * Lists reminder cards grouped under end-time section headers. Each item's sectionType picks
 * between a header row and a card. Each card holds its own nested ReminderCardContentAdapter for
 * its ReminderBeans, and content taps are forwarded to the outer OnItemClickListener. Card binding
 * sets the colours by comparing the end time with the synced clock, and fills in the sender name
 * and thumbnail by topic prefix. setLoadMore adds a scroll listener that asks for more items at
 * the end or the top. The isLoading flag blocks repeat requests until the caller reports the load
 * done with setLoaded.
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
import com.cymevia.securecomm.databinding.ItemReminderCardBinding;
import com.cymevia.securecomm.databinding.ItemReminderEndtimeSectionBinding;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.db.data.ReminderItemBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReminderCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type numbers: only a sectionType of 2 becomes a header, and every other value becomes a
     * card.
     */
    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;

    private Context ctx;
    /**
     * The constructor stores the caller's list itself rather than a copy, while setData stores a
     * copy.
     */
    private List<ReminderItemBean> items = new ArrayList<ReminderItemBean>();
    private String account;
    private static final String TAG = ReminderCardAdapter.class.getSimpleName();
    private OnItemClickListener mOnItemClickListener;
    boolean fullTextMode = false;
    private ReminderViewModel reminderViewModel;
    /**
     * Passed to ImageCache.getBitmap as the string "46" when a stored thumbnail is loaded.
     */
    private static final int thumbSize = 46;

    /**
     * Set when a load callback fires and cleared by setLoaded or by the scroll listener's
     * else-branch; while it is set, no further load callback fires.
     */
    private boolean isLoading;

    /**
     * These three values are refreshed from the layout manager on every scroll callback.
     */
    private int totalItemCount;
    private int lastVisibleItem;
    private int firstVisibleItem;
    private int visibleThreshold = 1; // threshold is remaining of endlist to before start load more
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Both flags start false, so no load callback fires until the caller turns the matching one
     * on.
     */
    private boolean isNeedLoadMore = false;
    private boolean isNeedLoadMorePre = false;

    public ReminderCardAdapter(Context ctx, List<ReminderItemBean> list, ReminderViewModel contactViewModel, String account) {
        this.reminderViewModel = contactViewModel;
        this.items = list;
        this.ctx = ctx;
        this.account = account;
    }

    public void setNeedLoadMore(boolean isNeedLoadMore) {
        this.isNeedLoadMore = isNeedLoadMore;
    }

    public void setNeedLoadMorePre(boolean isNeedLoadMorePre) {
        this.isNeedLoadMorePre = isNeedLoadMorePre;
    }

    public boolean isNeedLoadMore() {
        return isNeedLoadMore;
    }

    public boolean isNeedLoadMorePre() {
        return isNeedLoadMorePre;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Only the first non-null listener is kept, and later calls are ignored.
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    public void setLoadMore(RecyclerView recyclerView) {
        // The RecyclerView must already have a LinearLayoutManager, or this cast throws. Each call
        // adds another scroll listener.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // Example: with 20 items and visibleThreshold 1, the last visible position 19
                // gives 20 <= 20 and fires onLoadMore; position 18 gives 20 <= 19 and does not.
                if (lastVisibleItem != -1 && totalItemCount > visibleThreshold) {
                    if (!isLoading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)
                            && isNeedLoadMore
                            && onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                        isLoading = true;
                    }

                    // The top check runs only if the end check did not fire in the same callback,
                    // because that check has already set isLoading.
                    if (!isLoading
                            && firstVisibleItem == 0
                            && isNeedLoadMorePre
                            && onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMorePre();
                        isLoading = true;
                    }

                } else {
                    // Reached when nothing is visible or the list holds at most one item; clearing
                    // isLoading lets a later scroll fire a load again.
                    isLoading = false;
                }
            }
        });
    }

    /**
     * The caller calls this once the requested items are in place, so the scroll listener can ask
     * again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Returns isLoading itself, which is true while a requested load is still pending.
     */
    public boolean getIsLoaded() {
        return isLoading;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setData(ArrayList<ReminderItemBean> new_list) {
        // Copies the list and redraws every row.
        this.items = new ArrayList<>(new_list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder viewHolder;
        // viewType comes from getItemViewType, so only header items get the section layout.
        if (viewType == VIEW_SECTION_ENDTIME) {
            ItemReminderEndtimeSectionBinding binding = ItemReminderEndtimeSectionBinding.inflate(layoutInflater, parent, false);
            viewHolder = new SectionEndTimeViewHolder(binding);
        } else {
            ItemReminderCardBinding binding = ItemReminderCardBinding.inflate(layoutInflater, parent, false);
            viewHolder = new OriginalViewHolder(binding);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        ReminderItemBean reminderItemBean = items.get(position);

        // Example: sectionType 2 returns 2 (header); 0, 1 or any other value returns 0 (card).
        switch (reminderItemBean.getSectionType()) {
            case VIEW_SECTION_ENDTIME: {
                return VIEW_SECTION_ENDTIME;
            }
        }
        return VIEW_DEFAULT_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            ReminderItemBean reminderItemBean = items.get(position);
            OriginalViewHolder reminderCardViewHolder = (OriginalViewHolder) holder;
            // Data binding runs first, and the holder keeps the bean afterwards for
            // getReminderItemBean.
            reminderCardViewHolder.bind(reminderViewModel, reminderItemBean);
            reminderCardViewHolder.setReminderItemBean(reminderItemBean);

            // Setting a listener, even an empty one, makes these views clickable, so taps on the
            // card and its mask stop here and do nothing.
            reminderCardViewHolder.binding.reminderCardView.setOnClickListener(view -> {

            });

            reminderCardViewHolder.binding.maskLayout.setOnClickListener(view -> {

            });

            // Holders are recycled, so the background is reset before the end-time check.
            // Otherwise a card that once showed the read drawable would keep it.
            reminderCardViewHolder.binding.reminderConsLayout.setBackgroundResource(R.color.transparent);
            // A card whose end time is still after the synced time gets the normal colour and 4dp
            // elevation. Otherwise it is drawn flat with the read colour and a drawable picked by
            // dark mode.
            if (reminderItemBean.getEndTime() > SyncTimeUtil.getTime()) {
                reminderCardViewHolder.binding.reminderCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
                reminderCardViewHolder.binding.reminderCardView.setElevation(Tools.dip2px(4));
            } else {   // else, mark as read
                reminderCardViewHolder.binding.reminderCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
                reminderCardViewHolder.binding.reminderCardView.setElevation(Tools.dip2px(0));
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    reminderCardViewHolder.binding.reminderConsLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
                } else {
                    reminderCardViewHolder.binding.reminderConsLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
                }
            }

            setSenderName(reminderCardViewHolder, reminderItemBean);
            setSenderThumb(reminderCardViewHolder, reminderItemBean);
            setReminderContent(reminderCardViewHolder, reminderItemBean);
        } else if (holder instanceof SectionEndTimeViewHolder) {
            ReminderItemBean reminderItemBean = items.get(position);
            SectionEndTimeViewHolder sectionEndTimeViewHolder = (SectionEndTimeViewHolder) holder;
            sectionEndTimeViewHolder.bind(reminderItemBean);
            // The header text is set directly from getEndTimeTitle after data binding runs.
            sectionEndTimeViewHolder.binding.endTimeTxt.setText(reminderItemBean.getEndTimeTitle());
        }

    }

    /**
     * Reuses the nested adapter the holder built once, and only replaces its data on each bind.
     */
    private void setReminderContent(OriginalViewHolder reminderCardViewHolder, ReminderItemBean reminderItemBean) {
        ReminderCardContentAdapter reminderCardContentAdapter = reminderCardViewHolder.getReminderCardContentAdapter();
        reminderCardContentAdapter.setData(reminderItemBean.getReminderBeans());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setSenderName(OriginalViewHolder reminderCardViewHolder, ReminderItemBean reminderItemBean) {
        // "user" topics show the contact's display name when a contact is present. "chatroom"
        // topics show the group name. Any other topic leaves the text unchanged.
        if (reminderItemBean.getTopic().startsWith("user")) {
            if (reminderItemBean.getContact() != null) reminderCardViewHolder.binding.reminderSenderTxt.setText(reminderItemBean.getContact().getNameForDisplay());
        } else if (reminderItemBean.getTopic().startsWith("chatroom")) {
            reminderCardViewHolder.binding.reminderSenderTxt.setText(reminderItemBean.getGroupInfo().getGroupName());
        }
    }

    private void setSenderThumb(OriginalViewHolder reminderCardViewHolder, ReminderItemBean reminderItemBean) {
        // The group badge is hidden for contacts and shown for chatrooms, so a recycled holder
        // always gets the right visibility for these two prefixes.
        if (reminderItemBean.getTopic().startsWith("user")) {
            reminderCardViewHolder.binding.imgGroupIcon.setVisibility(View.GONE);
            setContactThumbView(reminderCardViewHolder, reminderItemBean.getContact());
        } else if (reminderItemBean.getTopic().startsWith("chatroom")) {
            reminderCardViewHolder.binding.imgGroupIcon.setVisibility(View.VISIBLE);
            setGroupThumbView(reminderCardViewHolder, reminderItemBean.getGroupInfo());
        }
    }

    /**
     * Uses the account's own stored thumbnail only when a thumb key is set and the file exists. If
     * the cache returns no bitmap, or either condition fails, it shows ImageCache.getPhoto built
     * from the account and its nickname.
     */
    private void setOwnImgThumb(OriginalViewHolder reminderCardViewHolder) {
        Bitmap bitmap;
        // creator self
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
        }
    }

    private void setContactThumbView(OriginalViewHolder reminderCardViewHolder, Contact contact) {
        Bitmap bitmap;
        // A null contact returns at once and leaves the image view as it was.
        if (contact == null) return;

        // from others
        if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
        }
    }

    private void setGroupThumbView(OriginalViewHolder reminderCardViewHolder, GroupInfo groupInfo) {
        Bitmap bitmap;
        // Same order as for contacts, but the thumbnail path is built from the group id, and the
        // fallback is getGroupPhoto with the group id and title.
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account))) {
            bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            } else {
                bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            reminderCardViewHolder.binding.postCreatorImg.setImageBitmap(bitmap);
        }
    }

    /**
     * A non-static inner class, because it reads the outer ctx, reminderViewModel, account and
     * click listener.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        ReminderItemBean reminderItemBean;
        ArrayList<ReminderBean> reminderBeans = new ArrayList<>();
        ReminderCardContentAdapter reminderCardContentAdapter;
        private final ItemReminderCardBinding binding;

        OriginalViewHolder(@NonNull ItemReminderCardBinding itemView) {
            super(itemView.getRoot());
            this.binding = itemView;
            // Each holder builds its nested adapter once, starting from an empty list. Binds then
            // fill it through setReminderCardContentAdapter's setData call.
            reminderCardContentAdapter = new ReminderCardContentAdapter(ctx, reminderBeans, reminderViewModel, account);
            reminderCardContentAdapter.setOnItemClickListener((view, reminderBean) -> {
                // The outer listener is read when a content row is tapped, so
                // setOnItemClickListener must be called before any row is tapped.
                mOnItemClickListener.onListItemClick(reminderBean);
            });
            binding.reminderContentView.setLayoutManager(new LinearLayoutManager(ctx));
            binding.reminderContentView.setHasFixedSize(true);
            binding.reminderContentView.setAdapter(reminderCardContentAdapter);
        }

        public void setReminderItemBean(ReminderItemBean reminderItemBean) {
            this.reminderItemBean = reminderItemBean;
        }

        public ReminderItemBean getReminderItemBean() {
            return reminderItemBean;
        }

        public ReminderCardContentAdapter getReminderCardContentAdapter() {
            return reminderCardContentAdapter;
        }

        /**
         * executePendingBindings applies the new item to the views at once, before
         * onBindViewHolder changes colours and text on the same views.
         */
        void bind(ReminderViewModel reminderViewModel, ReminderItemBean rItemBean) {
            binding.setViewModel(reminderViewModel);
            binding.setReminderItemData(rItemBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Static, since it needs nothing from the adapter.
     */
    public static class SectionEndTimeViewHolder extends RecyclerView.ViewHolder {
        private final ItemReminderEndtimeSectionBinding binding;

        public SectionEndTimeViewHolder(@NonNull ItemReminderEndtimeSectionBinding itemView) {
            super(itemView.getRoot());
            this.binding = itemView;
        }

        void bind(ReminderItemBean sectionItem) {
            binding.setReminderItemBean(sectionItem);
            binding.executePendingBindings();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ReminderItemBean reminderItemBean, int pos);

        /**
         * Called when a row inside a card's nested content list is tapped.
         */
        void onListItemClick(ReminderBean reminderBean);
    }

    /**
     * onLoadMore is fired near the end of the list and onLoadMorePre at the top, both from the
     * scroll listener added by setLoadMore.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();

        void onLoadMorePre();
    }
}
