/*
 * Backs a RecyclerView of contacts that can be narrowed by a text filter on display name. The
 * adapter keeps a full list and a filtered list. The constructor makes them the same list, and
 * getFilter swaps in a new filtered list on each query. Binding, item count and click handling all
 * read the filtered list. Each row shows the display name and an image: a theme drawable, a cached
 * thumbnail or a photo from ImageCache. After each filter pass the listener receives the new row
 * count, and a row tap passes the contact and its position to it.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class AtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final int thumbSize = 30;
    /**
     * Unfiltered source list; filtering reads it but never changes it.
     */
    private List<Contact> contactList;
    /**
     * List the rows are drawn from; it starts as the same object as contactList, so every contact
     * shows until a filter runs.
     */
    private List<Contact> contactListFiltered;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Account passed to PictureUtil.getThumbPath, together with each contact's account name, to
     * locate thumbnails.
     */
    private String account;
    private Context ctx;


    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AtListAdapter(final Context ctx, List<Contact> contactList, String account) {
        this.account = account;
        this.contactList = contactList;
        this.contactListFiltered = contactList;
        this.ctx = ctx;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Contact> result;
                // An empty query returns the source list object itself rather than a copy, which
                // restores every contact.
                if (charString.isEmpty()) {
                    result = contactList;
                } else {
                    List<Contact> filteredList = new ArrayList<>();
                    for (Contact item : contactList) {

                        // Case-insensitive substring match, so the query "an" keeps both "Ann" and
                        // "Dan".
                        if (item.getNameForDisplay().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                        }

                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the list the adapter reads, redraws every row, then passes the new size
                // to the listener's onDataSetChanged.
                contactListFiltered = (List<Contact>) filterResults.values;
                notifyDataSetChanged();
                mOnItemClickListener.onDataSetChanged(contactListFiltered.size());

            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_at_contact_list, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;
            final Contact c = contactListFiltered.get(position);
            view.name.setText(c.getNameForDisplay());
            // Rows whose account name is "@all", in any letter case, get a drawable looked up from
            // a theme attribute instead of a photo.
            if (c.getAccountName().equalsIgnoreCase("@all")) {
                final int resid = Tools.getResourceId(ctx, R.attr.drawable_mantion_all);
                view.image.setImageResource(resid);
            } else if (c.getPhotoKey() != null && !c.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(c.getAccountName(), "s", account))) {
                // Loads the thumbnail through ImageCache with thumbSize passed as the string "30".
                // A null bitmap falls back to the same getPhoto call used for contacts without a
                // thumbnail.
                Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(c.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bm != null) {
                    view.image.setImageBitmap(bm);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                    view.image.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                view.image.setImageBitmap(photo);
            }

            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Looks up the contact in the filtered list at the position this row was
                        // bound at.
                        mOnItemClickListener.onItemClick(v, contactListFiltered.get(position), position);
                    }
                }
            });

        }
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public int getItemCount() {
        return contactListFiltered.size();
    }

    /**
     * onItemClick reports a tapped contact; onDataSetChanged reports the row count after each
     * filter pass.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Contact Contact, int pos);
        void onDataSetChanged(int size);
    }


}
