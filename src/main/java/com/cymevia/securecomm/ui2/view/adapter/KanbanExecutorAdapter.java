/*
 * Lists contacts as rows with an avatar and display name, and reports a tapped row's Contact to an
 * `EventListener`. For the row whose account name equals `account`, the avatar comes from that
 * account's stored thumb key and thumbnail file. Other rows use the contact's own photo key and
 * thumbnail. When the thumbnail is missing or cannot be decoded, `ImageCache.getPhoto` builds a
 * picture from the account and name instead. `setData` swaps the backing list and redraws
 * everything.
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
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;

public class KanbanExecutorAdapter extends RecyclerView.Adapter {
    private static final String TAG = KanbanExecutorAdapter.class.getSimpleName();

    /**
     * Requested size for other contacts' thumbnails; the own-account path asks for size 18
     * instead.
     */
    private static final int thumbSize = 36;

    private Context context;
    
    /**
     * The list is held by reference, not copied, so the caller and the adapter share it.
     */
    private ArrayList<Contact> contactList;
    private String account = "";
    private EventListener listener;

    public KanbanExecutorAdapter(Context context, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        this.contactList = contactList;
    }

    /**
     * A null list is ignored. The previously held list is emptied before the switch, which also
     * empties the caller's list if it is shared; passing in the instance already held therefore
     * leaves the adapter showing nothing.
     */
    public void setData(ArrayList<Contact> contactList) {
        if (contactList != null) {
            this.contactList.clear();
            this.contactList = contactList;
            notifyDataSetChanged();
        }
    }
    
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact2, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = contactList.get(position);
        // The account name must be non-null, because `equals` is called on it to pick the
        // own-account branch.
        if (contact.getAccountName().equals(account)) {
            // The own avatar is used only when a thumb key is stored and the thumbnail file exists
            // on disk. Otherwise the generated photo is used, named with the stored nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(
                        null, "s", account), String.valueOf(18));

                // A null bitmap, for example when the image cannot be decoded, falls back to the
                // generated photo.
                if (bitmap != null) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account,
                            PreferenceUtil.getInstance().getNickName(account));
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account,
                        PreferenceUtil.getInstance().getNickName(account));

                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            // Other contacts need a non-empty photo key and an existing thumbnail file; existence
            // is checked here by `PictureUtil` rather than by the local helper.
            if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()
                    && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(),
                        "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
            }
        }
        ((ContactViewHolder) holder).textContact.setText(contact.getNameForDisplay());
    }

    /**
     * Checks only that the file exists on disk, not that it can be read or decoded.
     */
    private boolean checkPhotoExists(String thumbPath) {
        File thumbFile = new File(thumbPath);

        if (thumbFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Inner, non-static, so click handling can reach `listener` and the current `contactList`.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgMemberThumb;
        TextView textContact;
        TextView textPrivileges;
        ViewGroup mainFrame;
        TextView textStatus;

        public ContactViewHolder(View itemView) {
            super(itemView);

            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            textPrivileges = itemView.findViewById(R.id.textPrivileges);
            mainFrame = itemView.findViewById(R.id.mainFrame);
            textStatus = itemView.findViewById(R.id.textStatus);
            textStatus.setVisibility(View.GONE);

            mainFrame.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The layout position indexes the list currently held, which `setData` may have
                // swapped.
                Contact contact = contactList.get(getLayoutPosition());
                listener.onContactClick(contact);
            }
        }
    }

    public interface EventListener {
        void onContactClick(Contact contact);
    }
}
