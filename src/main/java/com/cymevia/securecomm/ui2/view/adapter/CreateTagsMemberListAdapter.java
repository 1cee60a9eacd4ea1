/*
 * Shows contacts in a list where each row has a name, an avatar and a check box, and collects the
 * checked contacts in a selection list. getView binds each row from the shown list. A box starts
 * checked when the selection holds a contact with the same account name. Changing a box adds the
 * row's contact to the selection or removes it, then tells an optional listener. The shown list
 * and a snapshot copied at construction are kept apart: getFilter resets the shown list from the
 * snapshot, and the returned filter refills it with contacts whose display name matches the query,
 * ignoring case.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CreateTagsMemberListAdapter extends BaseAdapter implements Filterable {

    /**
     * The key under which the filter's results are stored in the FilterResults.values map.
     * performFiltering and publishResults must use the same key, or publishResults gets null from
     * the map.
     */
    private static final String PARAM_CONVERSATION = "PARAM_CONVERSATION";

    /**
     * Passed to ImageCache.getBitmap as a string ("36") together with the thumbnail path.
     */
    private static final int thumbSize = 36;

    private Context context;
    /**
     * The rows now shown, which getCount, getItem, getItemId and getView index by position. At
     * first it is the caller's list; each getFilter call swaps in a clone of the snapshot.
     */
    private ArrayList<Contact> contactList;
    /**
     * The checked contacts, matched to rows by account name and not by position, so a check stays
     * with its contact while the rows are filtered.
     */
    private ArrayList<Contact> selectList;
    /**
     * The search source. It is a separate copy, so publishResults can clear the shown list without
     * emptying the source.
     */
    private ArrayList<Contact> oriContactList;
    private ArrayList<String> invitedMember = new ArrayList<String>();
    private OnMemberListChangeListener listener;
    private String account;

    public CreateTagsMemberListAdapter(Context context, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.contactList = contactList;
        oriContactList = new ArrayList<Contact>(contactList);
        this.selectList = new ArrayList<Contact>();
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
        // A new row is inflated only when there is no recycled view. Making the check box frame
        // visible is done only here, because a recycled view keeps that visibility.
        if (convertView == null) {
            holder = new ContactHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_tag_member, parent, false);
            convertView.findViewById(R.id.checkboxFrame).setVisibility(View.VISIBLE);
            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
        } else {
            // The holder comes from the setTag call at the end of this method when the view was
            // last bound.
            holder = (ContactHolder) convertView.getTag();
        }
        holder.contact = this.contactList.get(position);
        holder.textDisplayName.setText(holder.contact.getNameForDisplay());

        boolean isContain = false;
        // A linear scan by account name. For example, a row for account "alice" shows as checked
        // if any selected Contact has that account name, even if it is a different object.
        for (int i = 0; i < this.selectList.size(); i++) {
            if (this.selectList.get(i).getAccountName().equals(this.contactList.get(position).getAccountName())) {
                isContain = true;
                break;
            }
        }

        //移除listener，防止因為checkbox的狀態改變而改變list
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isContain);
        // Tapping the row toggles the box. toggle fires the checked listener set below, so row
        // taps and box taps update the selection the same way.
        convertView.findViewById(R.id.mainFrame).setOnClickListener(
                v -> {
                    CheckBox checkboxInView = v.findViewById(R.id.checkBox);
                    checkboxInView.toggle();
                }
        );

        // A new listener is set on every bind, so the captured position always belongs to the row
        // this view now shows.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            System.out.println("isChecked:" + isChecked);
            //check selectList contains this item or not
            boolean isContain1 = false;
            // Membership is checked again when the box changes, so checking an account that is
            // already selected adds nothing and unchecking an absent one removes nothing.
            for (Contact item : selectList) {
                if (item.getAccountName().equals(contactList.get(position).getAccountName())) {
                    isContain1 = true;
                    break;
                }
            }
            if (isContain1) {
                //已經在selectList，應該為未勾選狀態
                //unchecked，需要從selectList移除
                if (!isChecked) {
                    // Only the first entry with the row's account name is removed, found by
                    // account name and not by object identity.
                    Iterator<Contact> iterator = selectList.iterator();
                    while (iterator.hasNext()) {
                        Contact item = iterator.next();
                        if (item.getAccountName().equals(contactList.get(position).getAccountName())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            } else {
                //不在selectList中，應該為勾選狀態
                //checked，需要把這個item加入到selectList中
                if (isChecked) {
                    selectList.add(contactList.get(position));
                }
            }

            if (listener != null) {
                // The listener is called on every change, including when the selection list was
                // left unchanged.
                listener.onMemberListChange(contactList.get(position), isChecked);
            }
        });

        // The local thumbnail is used only when the contact has a non-empty photo key and the
        // thumbnail file exists. If the cache returns no bitmap, or either test fails, the picture
        // from ImageCache.getPhoto is shown.
        if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(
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

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * The passed list is stored as it is, not copied. Later checks and unchecks therefore change
     * the caller's list. notifyDataSetChanged rebinds the visible rows so their boxes match the
     * new selection.
     */
    public void setCheckedMemberList(ArrayList<Contact> contactList) {
        this.selectList = contactList;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live selection list, not a copy, so later row changes show up in it.
     */
    public ArrayList<Contact> getCheckedMemeberList() {
        return this.selectList;
    }

    public void setOnMemberChangListener(OnMemberListChangeListener memberListChangeListener) {
        this.listener = memberListChangeListener;
    }

    public interface OnMemberListChangeListener {
        public void onMemberListChange(Contact contact, boolean flag);
    }
    @Override
    public Filter getFilter() {
        // Every call undoes any earlier search before the new filter exists. The clone is shallow
        // and shares the Contact objects with the snapshot.
        contactList = (ArrayList<Contact>) oriContactList.clone();//恢復最一開始的contactList，以進行搜尋
        notifyDataSetChanged();
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android calls this on the UI thread. It empties the shown list and refills it in
                // place, so getCount and getView read the new rows after notifyDataSetChanged.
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
                // Android calls this on a worker thread. Both the query and each display name are
                // lower-cased, so the query "an" matches "Ann" and "Brian".
                CharSequence charSequence = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (charSequence != null && charSequence.toString().length() > 0) {
                    HashMap<String, List<Contact>> map = new HashMap<>();
                    List<Contact> list = new ArrayList<>();
                    for (int i = 0; i < oriContactList.size(); i++) {
                        Contact contact = oriContactList.get(i);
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
                    // An empty query returns the snapshot itself. publishResults copies its items
                    // into the separate shown list, so clearing that list never touches the
                    // snapshot.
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
