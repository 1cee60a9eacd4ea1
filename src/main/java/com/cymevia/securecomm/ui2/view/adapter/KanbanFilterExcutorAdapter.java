/*
 * Shows a searchable list of contacts, such as a card's executors, and reports taps and result
 * counts through `OnItemClickListener`. `oriContactList` holds the full set and `contactList` the
 * rows on screen. `setItems` points both fields at the same list. `getFilter` first resets the
 * displayed list to a copy of the full set. Its Filter then matches the search text against
 * display names and replaces the displayed rows with the matches. The row binding and avatar
 * selection are the same as in the plain executor list: the own account uses its thumb key, and
 * others use their photo key, with a generated picture as the fallback.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KanbanFilterExcutorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = KanbanFilterExcutorAdapter.class.getSimpleName();

    /**
     * Key under which the filter passes its result list between `performFiltering` and
     * `publishResults`.
     */
    private static final String PARAM_DATA = "PARAM_DATA";

    /**
     * Thumbnail size for other contacts; the own-account row asks for 18.
     */
    private static final int thumbSize = 36;
    private Context context;
    private String account = "";
    private ArrayList<Contact> contactList = new ArrayList<>();
    private ArrayList<Contact> oriContactList = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface EventListener {
        public void checkedChange(ArrayList<Object> arr);
    }

    public KanbanFilterExcutorAdapter(Context context, String account) {
        this.account = account;
        this.context = context;
    }

    /**
     * Both fields share the caller's list until `getFilter` gives `contactList` its own copy.
     * Clearing the displayed rows before that would also empty the full set.
     */
    public void setItems(ArrayList<Contact> items) {
        oriContactList = items;
        contactList = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_kanban_filter_excutor, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = contactList.get(position);
        // The account name must be non-null, because `equals` picks the own-account branch.
        if (contact.getAccountName().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(
                        null, "s", account), String.valueOf(18));

                if (bitmap != null) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(account,
                            PreferenceUtil.getInstance().getNickName(account)));
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account,
                        PreferenceUtil.getInstance().getNickName(account));

                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            // A thumbnail is used only with a non-empty photo key and an existing file; a missing
            // or undecodable one falls back to the generated picture.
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
        ((ContactViewHolder) holder).textContact.setText(contactList.get(position).getNameForDisplay());
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call resets the displayed rows to a shallow copy of the full set, so the Contact
        // objects are shared, and redraws at once, before any filtering runs. This copy is also
        // what lets `publishResults` clear the rows without touching `oriContactList`.
        contactList = (ArrayList<Contact>) oriContactList.clone();
        notifyDataSetChanged();
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread once filtering is done. `mOnItemClickListener` must be
                // set before filtering because it is called without a null check.
                HashMap<String, Object> hashMap = (HashMap<String, Object>) results.values;
                contactList.clear();
                //noinspection unchecked
                for (Contact info : (List<Contact>) hashMap.get(PARAM_DATA)) {
                    contactList.add(info);
                }
                mOnItemClickListener.onItemCountChange(contactList.size());
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The text is lowercased once, so matching ignores case. For example, "an" matches
                // both "Anna" and "Dan".
                String filterPattern = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                // An empty query publishes the full set itself, and `publishResults` copies its
                // entries into the displayed list.
                if (constraint.toString().length() > 0) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    // Searches the full set, not the current rows, so narrowing and then widening
                    // a query brings back earlier rows.
                    ArrayList<Contact> list = (ArrayList<Contact>) findContactWithString(oriContactList, filterPattern);
                    hashMap.put(PARAM_DATA, list);

                    filterResults.values = hashMap;
                    filterResults.count = list.size();
                } else {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put(PARAM_DATA, oriContactList);

                    filterResults.values = hashMap;
                    filterResults.count = oriContactList.size();
                }

                return filterResults;
            }

            // Accepts Contact and GroupInfo items and silently drops any other type.
            private <T> ArrayList<T> findContactWithString(ArrayList<T> contactList, String filterPattern) {
                ArrayList<T> list = new ArrayList<T>();
                for (T t : contactList) {
                    if (t instanceof Contact) {
                        Contact contact = (Contact) t;
                        if (contact.getNameForDisplay().toLowerCase()
                                .contains(filterPattern.toLowerCase())) {
                            list.add(t);
                        }
                    } else if (t instanceof GroupInfo) {
                        GroupInfo info = (GroupInfo) t;
                        try {
                            JsonParser parser = new JsonParser();
                            // A group name is expected to be a JSON object with a "title" field,
                            // matched case-insensitively. For example, {"title":"Sales"} matches
                            // "sal".
                            JsonElement jsonTree = parser.parse(info.getGroupName());
                            //noinspection deprecation
                            String title = jsonTree.getAsJsonObject().get("title").getAsString();
                            if (title.toLowerCase().contains(filterPattern)) {
                                list.add(t);
                            }
                        } catch (Exception ex) {
                            if (info.getGroupName().toLowerCase().contains(filterPattern)) {
                                list.add(t);
                            }
                        }
                    }
                }
                return list;
            }
        };
        return filter;
    }

    /**
     * Checks only that the thumbnail file exists on disk.
     */
    private boolean checkPhotoExists(String thumbPath) {
        File thumbFile = new File(thumbPath);

        if (thumbFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;

        ContactViewHolder(View v) {
            super(v);

            mainFrame = v.findViewById(R.id.itemFrame);
            imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
            textContact = v.findViewById(R.id.textContact);

            // The click passes the contact at the current layout position in the displayed,
            // possibly filtered, list together with that position.
            mainFrame.setOnClickListener(v1 -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v1, contactList.get(getLayoutPosition()), getLayoutPosition());
                }
            });
        }
    }

    /**
     * `onItemCountChange` is called after every published filter result with the number of rows
     * now shown.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, Contact info, int position);

        void onItemCountChange(int count);
    }
}
