/*
 * Binds each group member to an item view that shows only an avatar, chosen from a cached
 * thumbnail when the member has a photo key and a file on disk, or else from ImageCache.getPhoto.
 * setData swaps in the caller's list and refreshes. Taps report the contact at the holder's layout
 * position to the registered listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter {

    private static final String TAG = GroupMemberAdapter.class.getSimpleName();
    /**
     * Passed as text to ImageCache.getBitmap together with the thumbnail path.
     */
    private static final int thumbSize = 36;

    private String account;
    private List<Contact> contactList;
    private OnContactClickListener listener;

    public interface OnContactClickListener {
        void onContactClick(Contact contact);
    }

    public GroupMemberAdapter(String account) {
        this.account = account;
        this.contactList = new ArrayList<>();
    }

    public void setEventListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<Contact> contactList) {
        // Keeps the given list itself, so later changes to it need another refresh to be shown.
        this.contactList = contactList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.group_member_layout, parent, false);
        return new GroupMemberAdapter.ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupMemberAdapter.ContactViewHolder contactHolder = (GroupMemberAdapter.ContactViewHolder) holder;
        Contact contactAtPosition = contactList.get(position);
        // A null entry leaves the image from the holder's previous binding in place.
        if (contactAtPosition != null) {
            // Falls back to the generated photo when the key is missing or empty, the thumbnail
            // file is absent, or the cache returns null.
            if (contactAtPosition.getPhotoKey() == null || contactAtPosition.getPhotoKey().isEmpty() ||
                    !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contactAtPosition.getAccountName(), "s", account))) {
                contactHolder.groupMemberImg.setImageBitmap(ImageCache.getInstance().getPhoto(contactAtPosition.getAccountName(), contactAtPosition.getNameForDisplay()));
            } else {
                Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contactAtPosition.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bmp != null) {
                    contactHolder.groupMemberImg.setImageBitmap(bmp);
                } else {
                    contactHolder.groupMemberImg.setImageBitmap(ImageCache.getInstance().getPhoto(contactAtPosition.getAccountName(), contactAtPosition.getNameForDisplay()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Binds only the image and the clickable layout; the layout is clipped to its outline and
     * routes taps to onClick.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textContact;
        ImageView groupMemberImg;
        TextView textStatus;
        TextView textPrivileges;
        ViewGroup groupMemberLayout;

        public ContactViewHolder(View itemView) {
            super(itemView);
            groupMemberImg = itemView.findViewById(R.id.groupMemberImg);
            groupMemberLayout = itemView.findViewById(R.id.groupMemberLayout);
            groupMemberLayout.setOnClickListener(this);
            groupMemberLayout.setClipToOutline(true);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Uses the position in the current layout to look up the contact in the list at
                // tap time.
                Contact contact = contactList.get(getLayoutPosition());
                listener.onContactClick(contact);
            }
        }
    }

}
