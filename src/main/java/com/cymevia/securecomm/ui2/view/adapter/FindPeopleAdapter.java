/*
 * Shows a list of user profiles as RecyclerView rows, each with a display name, a distance label
 * and a thumbnail. Each bind first pushes the profile into the row's data binding. It then
 * overrides the name from the given account's contact store when that user is a saved contact, and
 * loads the thumbnail from a server photo path or from the shared image cache. Row taps are passed
 * to an optional listener set through setOnItemClickListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.databinding.ItemPeopleChatBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class FindPeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FindPeopleAdapter.class.getSimpleName();

    /**
     * setData replaces this list wholesale. The constructor keeps the caller's list reference as
     * is, so changes the caller makes to it appear on the next bind.
     */
    private List<UserProfileBean> items = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private final static  int thumbSize = 46;
    private Context ctx;
    /**
     * This is the account whose database is queried for a matching contact on every bind.
     */
    private  String account;
    public interface OnItemClickListener {
        void onItemClick(View view, UserProfileBean obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public FindPeopleAdapter(Context ctx, List<UserProfileBean> items, String account) {
        this.items = items;
        this.ctx = ctx;
        this.account = account;
    }

    /**
     * Copies the given list, so later changes to templates do not reach the adapter, and then
     * redraws every row.
     */
    public void setData(ArrayList<UserProfileBean> templates){
        items = new ArrayList<>(templates);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemPeopleChatBinding binding = ItemPeopleChatBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new OriginalViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            final UserProfileBean userProfileBean = items.get(position);
            final OriginalViewHolder original = (OriginalViewHolder) holder;
            original.bind(userProfileBean);

            // Name precedence is an edited contact name if it is non-empty, then the contact's
            // display name, then the profile nickname. For example, a contact with an empty edited
            // name and display name "B" shows "B".
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userProfileBean.getUserName());
            if(contact != null) {
                if (!contact.getEditDisplayName().isEmpty()) {
                    original.binding.userNameTxt.setText(contact.getEditDisplayName());
                } else {
                    original.binding.userNameTxt.setText(contact.getDisplayName());
                }
            } else
                original.binding.userNameTxt.setText(userProfileBean.getNickname());

            original.binding.userDisTxt.setText(Tools.getDisplayDistance(userProfileBean.getDistance()));
            setThumbView(userProfileBean, original);

            // The listener field is checked when the row is tapped, not when it is bound, so a
            // listener set after binding still receives clicks.
            original.binding.lytParent.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, items.get(position), position);
                }
            });
        }
    }
    /**
     * A non-empty photo path takes priority over the cache. The full URL is the formatted server
     * prefix with the photo path appended.
     */
    private void setThumbView(UserProfileBean userProfileBean, OriginalViewHolder original){
        if (userProfileBean.getPhoto() != null && !userProfileBean.getPhoto().isEmpty()) {
            String url = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC);
            url += userProfileBean.getPhoto();
            Tools.displayImageFromUrl(ctx, original.binding.userThumbImg, url);
            original.binding.userThumbImg.setClipToOutline(true);
        } else {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(userProfileBean.getUserName(), userProfileBean.getNickname());
            // Drawing a recycled bitmap throws, so such a cache entry is treated as missing.
            if (bitmap != null && !bitmap.isRecycled()) {
                original.binding.userThumbImg.setImageBitmap(bitmap);
                original.binding.userThumbImg.setClipToOutline(true);
            } else {
                // Clearing the image keeps a reused row from still showing the previous profile's
                // thumbnail.
                original.binding.userThumbImg.setImageDrawable(null);
            }
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemPeopleChatBinding binding;
        OriginalViewHolder(ItemPeopleChatBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Runs pending binding expressions now instead of on the next frame, so the layout's bound
         * values are in place before onBindViewHolder makes its direct view updates.
         */
        void bind(UserProfileBean userProfileBean) {
            binding.setUserProfile(userProfileBean);
            binding.executePendingBindings();
        }
    }

}
