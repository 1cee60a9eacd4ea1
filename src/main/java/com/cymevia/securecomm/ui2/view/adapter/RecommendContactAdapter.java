/*
 * Lists recommended contacts as rows with an avatar and a display name. Each recommended user name
 * is looked up in the local database for the adapter's account, and names with no local contact
 * are dropped. Taps, long taps and the hidden add button go to an EventListener. selectAll and
 * removeAll rebuild a selection list and report it through checkedChange.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

import java.util.ArrayList;

public class RecommendContactAdapter extends RecyclerView.Adapter {

    private static final String TAG = RecommendContactAdapter.class.getSimpleName();
    /**
     * Size key passed to ImageCache when looking up a contact's "s" thumbnail.
     */
    private static final int thumbSize = 36;

    private String account;
    private ArrayList<Contact> contactList = new ArrayList<>();
    private SecureCommApplication secureCommApplication;
    private RecommendContactAdapter.EventListener listener;
    private RecommendContactData recommendContactData;
    /**
     * Filled only by selectAll and emptied by removeAll; getSelectedContact hands out this same
     * list rather than a copy.
     */
    private ArrayList<Contact> selectedList;

    /**
     * Rows are built from the data right away; null data leaves the list empty.
     */
    public RecommendContactAdapter(SecureCommApplication secureCommApplication, RecommendContactData recommendContactData, String account) {

        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.recommendContactData = recommendContactData;
        handleContactData(this.recommendContactData);
        selectedList = new ArrayList<>();
    }

    /**
     * Clears and refills contactList in the order of getRecommendContact. Names with no local
     * database contact are skipped, so there can be fewer rows than recommendations.
     */
    private void handleContactData(RecommendContactData recommendContactData) {
        contactList.clear();
        if (recommendContactData != null) {
            for (RecommendContactData.RecommendContactBean bean : recommendContactData.getRecommendContact()) {
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(bean.getUserName());
                if (contact != null) {
                    contactList.add(contact);
                }
            }
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_add_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Contact contact = contactList.get(position);
        // No photo key, or no "s" thumbnail file, gives a generated placeholder; otherwise the
        // cached thumbnail is used, falling back to the placeholder when the cache returns null.
        // No download is started here.
        if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s",account))) {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            ((RecommendContactAdapter.ViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s",account),String.valueOf(thumbSize));
            if (bitmap2 != null) {
                ((RecommendContactAdapter.ViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap2);
            } else {
                Bitmap bitmap3 = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                ((RecommendContactAdapter.ViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap3);
            }
        }
        ((ViewHolder) holder).textContact.setText(contactList.get(position).getNameForDisplay());
    }

    @Override
    public int getItemCount() {

        return contactList.size();
    }

    /**
     * Rebuilds the rows from the new data and redraws all of them; the current selection is not
     * cleared.
     */
    public void setContactList(RecommendContactData recommendContactData) {
        this.recommendContactData = recommendContactData;
        handleContactData(this.recommendContactData);
        notifyDataSetChanged();
    }

    public ArrayList<Contact> getSelectedContact() {

        return selectedList;
    }

    /**
     * The selection becomes every listed contact in row order; the listener, if set, receives the
     * live list, and then every row redraws.
     */
    public void selectAll() {
        selectedList.clear();
        for (int i = 0; i < contactList.size(); i++) {
            selectedList.add(contactList.get(i));
        }
        if (listener != null) {
            listener.checkedChange(selectedList);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the selection and reports the empty list to the listener, if one is set.
     */
    public void removeAll() {
        selectedList.clear();
        if (listener != null) {
            listener.checkedChange(selectedList);
        }
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        /**
         * This field initializer runs after super(itemView) has set itemView, so the lookup
         * already sees the inflated row.
         */
        ImageView btnAddContact = itemView.findViewById(R.id.btnAddContact);

        ViewHolder(View itemView) {

            super(itemView);

            btnAddContact.setVisibility(View.GONE);

            mainFrame = itemView.findViewById(R.id.itemFrame);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);

            // Each new row gets the user's preferred font size applied through FontSizeUtil.
            FontSizeUtil.setTextSize(secureCommApplication, itemView, PreferenceUtil.getInstance().getFontSize());

            // The position and the listener are both read at click time, so the contact matches
            // the row as it is currently laid out.
            btnAddContact.setOnClickListener(view -> listener.onItemClick(contactList.get(getLayoutPosition())));
            itemView.setOnClickListener(view -> listener.onContactClick(contactList.get(getLayoutPosition())));
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so no ordinary click follows it.
                    listener.onItemLongClick(contactList.get(getLayoutPosition()));
                    return true;
                }
            });
        }
    }

    public interface EventListener {

        void onItemClick(Contact contact);

        void onItemLongClick(Contact contact);

        void checkedChange(ArrayList<Contact> selectList);

        void onContactClick(Contact contact);

    }
}
