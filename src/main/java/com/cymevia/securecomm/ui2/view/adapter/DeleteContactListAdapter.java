/*
 * Shows contacts in a list where each row has a display name, an account name, an avatar and a
 * check box, and gathers the checked contacts in a selection list. getView binds each row from the
 * shown list and marks a box checked when the selection holds a contact with the same account
 * name. Changing a box adds or removes the row's contact and calls a no-argument listener. Bot
 * accounts get their avatar loaded by Glide from a remote path; other contacts get a local
 * thumbnail or a generated picture. getFilter rebuilds the shown list from a snapshot by
 * display-name match, and setDataList replaces both lists.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeleteContactListAdapter extends BaseAdapter implements Filterable {

    /**
     * The map key shared by performFiltering and publishResults to pass the matched contacts.
     */
    private static final String PARAM_CONVERSATION = "PARAM_CONVERSATION";

    /**
     * Created once from the constructor's context and reused for every row that is inflated.
     */
    private LayoutInflater inflater;

    private Context context;
    /**
     * The rows now shown. Positions in getView and getItem index into this list, and each
     * getFilter call replaces it with a clone of oriContactList.
     */
    private ArrayList<Contact> contactList;
    /**
     * A separate copy used as the search source, so publishResults can clear contactList without
     * losing the full set.
     */
    private ArrayList<Contact> oriContactList;
    /**
     * The checked contacts. getView compares them by account name to decide each box's state.
     */
    private ArrayList<Contact> selectList;
    private OnMemberListChangeListener listener;

    /**
     * Passed as the size string ("36") to ImageCache.getBitmap for local thumbnails.
     */
    private static final int thumbSize = 36;
    private String account;

    public DeleteContactListAdapter(Context context, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.contactList = contactList;
        oriContactList = new ArrayList<Contact>(contactList);
        this.inflater = LayoutInflater.from(context);
        this.selectList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.contactList.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactHolder holder;
        if (convertView == null) {
            holder = new ContactHolder();
            // The layout is inflated only when there is no recycled view. A recycled view brings
            // its holder back through getTag.
            convertView = this.inflater.inflate(R.layout.item_delect_contact2, parent, false);
            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.textAccountName = convertView.findViewById(R.id.textContactNumber);
            holder.checkBox = convertView.findViewById(R.id.checkDelete);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }
        holder.contact = this.contactList.get(position);
        holder.textDisplayName.setText(holder.contact.getNameForDisplay());
        holder.textAccountName.setText(holder.contact.getAccountName());
        if (holder.contact.isBotAccount())
        {
            if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                // A bot avatar is loaded from S3_PERSISTENCE_DOMAIN plus "BotPhoto/" plus the
                // photo key, with corners rounded by 4. If the load fails, it falls back to the
                // drawable that the theme attribute resolves to. An empty key shows that drawable
                // at once.
                GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey())
                        .error(Tools.getResourceId(this.context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4)).into(holder.imgMemberThumb);
            }
            else
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(this.context, R.attr.drawable_avatar_offcial));
        }
        else {
            // Clears any Glide request left on this recycled image view, for example from a bot
            // row, so it cannot finish later and replace the bitmap set below.
            GlideApp.with(context).clear(holder.imgMemberThumb);
            // The local thumbnail needs a non-empty photo key and an existing file. A cache miss
            // or a failed test falls back to ImageCache.getPhoto.
            if (holder.contact != null && holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(
                    PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                final Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account),
                        String.valueOf(thumbSize));
                if (photo != null) {
                    holder.imgMemberThumb.setImageBitmap(photo);
                } else {
                    Bitmap defPhoto = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(defPhoto);
                }
            } else {
                Bitmap defPhoto = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(defPhoto);
            }
        }

        boolean isContain = false;

        // For example, a row for account "bob" shows as checked when any selected Contact has the
        // account name "bob".
        for (Contact contact : selectList) {
            if (contact.getAccountName().equals(this.contactList.get(position).getAccountName())) {
                isContain = true;
                break;
            }
        }

        //移除listener，防止因為checkbox的狀態改變而改變list
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isContain);
        // Tapping the row frame toggles the box. That fires the checked listener below, so both
        // kinds of tap go through one path.
        convertView.findViewById(R.id.itemFrame).setOnClickListener(
                v -> {
                    CheckBox checkboxInView = v.findViewById(R.id.checkDelete);
                    checkboxInView.toggle();
                }
        );
        // Set again on every bind so that the captured position matches this view's current row.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //如果有重複，未勾選時從selectList移除
            boolean isContain1 = false;
            // The loop scans the whole selection, comparing account names, to decide between
            // removing and adding.
            for (Contact item : selectList) {
                if (item.getAccountName().equals(contactList.get(position).getAccountName())) {
                    isContain1 = true;
                }
            }
            if (isContain1) {
                if (!isChecked) {
                    // Removal uses List.remove(Object), so it depends on Contact's equals, while
                    // the check above compares account names.
                    selectList.remove(contactList.get(position));
                }
            }
            //如果沒有重複，視checkbox狀態加入selectList
            else {
                if (isChecked) {
                    // Adding happens only when no selected contact shares the account name, which
                    // keeps each account at most once.
                    selectList.add(contactList.get(position));
                }
            }

            if (listener != null) {
                // Called on every box change. The listener gets no arguments, so it must read
                // getCheckedMemeberList for the current state.
                listener.onMemberListChange();
            }
        });
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Returns the live selection, not a copy.
     */
    public ArrayList<Contact> getCheckedMemeberList() {
        return this.selectList;
    }

    /**
     * Replaces the shown rows and the search snapshot, and drops all checks.
     */
    public void setDataList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
        this.oriContactList = new ArrayList<Contact>(contactList);
        // Clearing in place keeps any list already returned by getCheckedMemeberList as the same
        // object, now empty.
        this.selectList.clear();
        this.notifyDataSetChanged();
    }

    public void setOnMemberChangListener(OnMemberListChangeListener memberListChangeListener) {
        this.listener = memberListChangeListener;
    }

    public interface OnMemberListChangeListener {
        public void onMemberListChange();
    }

    /**
     * True when a file or a directory exists at the given path.
     */
    private boolean checkPhotoExists(String photoPath) {
        File file = new File(photoPath);
        return file.exists();
    }
    @Override
    public Filter getFilter() {
        // Resets the shown rows to the full snapshot on every call, before any query runs. The
        // clone is shallow.
        contactList = (ArrayList<Contact>) oriContactList.clone();//恢復最一開始的contactList，以進行搜尋
        notifyDataSetChanged();
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It empties the shown list and refills it in place from
                // the matched contacts, then redraws.
                HashMap<String, List<Contact>> map = (HashMap<String, List<Contact>>) results.values;
                contactList.clear();
                List<Contact> filteredContacts = map.get(PARAM_CONVERSATION);
                for (Contact contact : filteredContacts) {
                    contactList.add(contact);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread. Matching is a case-insensitive substring test on
                // display names, so the query "jo" matches "John" and "Majo".
                CharSequence charSequence = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (charSequence.toString().length() > 0) {
                    HashMap<String, List<Contact>> map = new HashMap<>();
                    List<Contact> list = new ArrayList<>();
                    List<Contact> source = oriContactList;
                    for (int i = 0; i < source.size(); i++) {
                        Contact contact = source.get(i);
                        String contactName = contact.getNameForDisplay();
                        if (contactName.toLowerCase().contains(charSequence)) {
                            list.add(contact);
                        }
                    }
                    map.put(PARAM_CONVERSATION, list);
                    filterResults.values = map;
                    filterResults.count = list.size();
                } else {
                    HashMap<String, List<Contact>> map = new HashMap<>();
                    // An empty query gives back the snapshot itself. publishResults copies its
                    // items into the separate shown list, so the snapshot is left intact.
                    map.put(PARAM_CONVERSATION, oriContactList);
                    filterResults.values = map;
                    filterResults.count = oriContactList.size();
                }
                return filterResults;
            }
        };
        return filter;
    }
}
