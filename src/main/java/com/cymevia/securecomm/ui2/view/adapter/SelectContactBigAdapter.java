/*
 * Shows an "add" tile followed by the chosen contacts, each with a remove control, and reports
 * changes through RemoveContactListener. Position 0 is always the add tile, and position n maps to
 * contactList index n-1, which is why getItemCount is one more than the list size. addContact and
 * the remove click both change contactList, report the new size to the listener and redraw every
 * row.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.ArrayList;

public class SelectContactBigAdapter extends RecyclerView.Adapter<SelectContactBigAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<Contact> contactList;
    private LayoutInflater inflater;
    /**
     * Must be set through setContactListener before addContact or any removal, because both call
     * onContactSizeChange directly.
     */
    private RemoveContactListener listener;


    private String account;

    public SelectContactBigAdapter(Activity context, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.contactList = contactList;
    }

    public void setContactListener(RemoveContactListener contactListener) {
        this.listener = contactListener;
    }

    /**
     * Appends without any duplicate check, so the same contact can be listed twice.
     */
    public void addContact(Contact contact) {

        contactList.add(contact);
        listener.onContactSizeChange(contactList.size());
        this.notifyDataSetChanged();

    }

    /**
     * Returns the live list that removals change.
     */
    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    /**
     * Swaps in the caller's list and redraws, but does not report the new size to the listener.
     */
    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_select_contact_big, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so each branch sets its own click listener, scale type and
        // remove-icon visibility; the contact branch also clears the image tint.
        if (position == 0) {
            holder.contactFrame.setOnClickListener(holder.goAddContact);
            holder.textContact.setText(R.string.btn_add);
            holder.imgMemberThumb.setImageResource(R.drawable.bar_plus_24);
            holder.imgMemberThumb.setScaleType(ImageView.ScaleType.CENTER);
            holder.imageRemove.setVisibility(View.INVISIBLE);

        } else {
            holder.contactFrame.setOnClickListener(holder.removeChoseContact);
            holder.imageRemove.setOnClickListener(holder.removeChoseContact);
            holder.imageRemove.setVisibility(View.VISIBLE);
            // Skips the add tile: position 3 shows contactList index 2.
            Contact contact = contactList.get(position - 1);
            holder.textContact.setText(contact.getNameForDisplay());
            holder.imgMemberThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imgMemberThumb.setImageTintList(null);

            Bitmap contactImg;
            // Same thumbnail choice as the other adapter: a stored thumb only with a non-empty
            // photo key and an existing file, otherwise the generated picture from getPhoto.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(contactImg);
                }
            } else {
                contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(contactImg);
            }
        }


    }

    @Override
    public int getItemCount() {
        return contactList.size() + 1;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout contactFrame;
        public ImageView imageRemove;
        public TextView textContact;
        public ImageView imgMemberThumb;

        public ViewHolder(View itemView) {
            super(itemView);

            contactFrame = itemView.findViewById(R.id.contactFrame);
            imageRemove = itemView.findViewById(R.id.imageRemove);
            textContact = itemView.findViewById(R.id.textContact);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
        }

        View.OnClickListener goAddContact = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goAddContact();
                }
            }
        };

        View.OnClickListener removeChoseContact = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Subtracts the add tile from the position: tapping row 1 removes contactList
                // index 0.
                contactList.remove(getLayoutPosition() - 1);
                listener.onContactSizeChange(contactList.size());
                SelectContactBigAdapter.this.notifyDataSetChanged();

            }
        };

    }

    /**
     * Size value passed as a string to ImageCache.getBitmap.
     */
    private static final int thumbSize = 46;

    /**
     * goAddContact fires from the add tile; onContactSizeChange gets the list size after each add
     * or removal.
     */
    public interface RemoveContactListener {
        void goAddContact();
        void onContactSizeChange(int size);
    }

}
