/*
 * Shows contacts in a list with one single-choice checkbox per row and a case-insensitive search
 * by display name. getView binds each row from contactList and picks the avatar source by contact
 * type. It also tracks the one chosen contact in selectContact, which getSelectContact returns and
 * whose changes are reported through OnMemberListChangeListener. getFilter first resets
 * contactList to a copy of oriContactList, the copy taken at construction. The returned Filter
 * searches oriContactList on a worker thread and refills contactList on the UI thread. setDataList
 * swaps the shown list and clears the choice but leaves oriContactList alone, so later searches
 * still run over the constructor's contacts.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BotContactListAdapter extends BaseAdapter implements Filterable {

    /**
     * Passed, as the string "36", as the second argument of ImageCache.getBitmap when a stored
     * thumbnail is read.
     */
    private static final int thumbSize = 36;

    /**
     * Key under which the filter stores its matched list in the FilterResults map;
     * performFiltering and publishResults must use the same key.
     */
    private static final String PARAM_CONVERSATION = "PARAM_CONVERSATION";

    private LayoutInflater inflater;
    private String account;
    /**
     * List currently shown; getCount, getItem, getItemId and getView all index into it, and the
     * filter clears and refills it in place.
     */
    private ArrayList<Contact> contactList;
    /**
     * Copy of the constructor list; the filter searches it and getFilter restores contactList from
     * it.
     */
    private ArrayList<Contact> oriContactList;
    /**
     * The one chosen contact, or null; rows compare against it by account name, so two contacts
     * with the same account name would both show checked.
     */
    private Contact selectContact;
    private OnMemberListChangeListener listener;
    private Context context;


    public BotContactListAdapter(Context context, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.contactList = contactList;
        // Copied so that later in-place changes to contactList, which is the caller's own list
        // here, leave the search source intact.
        oriContactList = new ArrayList<>(contactList);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the contact's own getId value, not its position.
        return contactList.get(position).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ContactHolder h;
        View convertView = view;
        // A null convertView means a fresh row, so the layout is inflated and the child views are
        // looked up once; a recycled row reuses the holder stored as its tag at the end of this
        // method.
        if (convertView == null) {
            h = new ContactHolder();
            convertView = inflater.inflate(R.layout.item_delect_contact2, viewGroup, false);
            h.textDisplayName = convertView.findViewById(R.id.textContact);
            h.textAccountName = convertView.findViewById(R.id.textContactNumber);
            h.checkBox = convertView.findViewById(R.id.checkDelete);
            h.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
        } else {
            h = (ContactHolder) convertView.getTag();
        }
        h.contact = contactList.get(position);
        h.textDisplayName.setText(h.contact.getNameForDisplay());
        h.textAccountName.setText(h.contact.getAccountName());

        // Bot accounts show the official default avatar at once and replace it with a rounded
        // remote image only when a photo key is set; other contacts use local images.
        if (h.contact.isBotAccount()) {
            h.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            if (h.contact.getPhotoKey() != null && h.contact.getPhotoKey().length() > 0) {
                String photoKey = h.contact.getPhotoKey();
                ContactHolder finalH = h;
                GlideApp.with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + h.contact.getPhotoKey())
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(new CustomViewTarget<ImageView, Drawable>(h.imgMemberThumb) {
                            // Left empty, so the error drawable handed here is never put into the
                            // view and the default avatar set above stays.
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // The row may have been recycled for another contact while loading
                                if (photoKey.equals(finalH.contact.getPhotoKey())) {
                                    finalH.imgMemberThumb.setImageDrawable(resource);
                                }
                            }

                            @Override
                            protected void onResourceCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        } else if (h.contact == null ||
                h.contact.getPhotoKey() == null ||
                h.contact.getPhotoKey().isEmpty() ||
                !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(h.contact.getAccountName(), "s", account))) {
            // With no photo key or no stored thumbnail file, ImageCache.getPhoto is asked for an
            // image by account name and display name.
            Bitmap b = ImageCache.getInstance().getPhoto(h.contact.getAccountName(), h.contact.getNameForDisplay());
            h.imgMemberThumb.setImageBitmap(b);
        } else {
            // A thumbnail file exists, so it is read through the cache; a null result falls back
            // to getPhoto below.
            Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(h.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (b != null) {
                h.imgMemberThumb.setImageBitmap(b);
            } else {
                b = ImageCache.getInstance().getPhoto(h.contact.getAccountName(), h.contact.getNameForDisplay());
                h.imgMemberThumb.setImageBitmap(b);
            }
        }
        // Detaches the recycled row's old listener before setChecked; otherwise setting this row's
        // state would fire the previous listener and change selectContact.
        h.checkBox.setOnCheckedChangeListener(null);
        if (selectContact != null && selectContact.getAccountName().equals(h.contact.getAccountName())) {
            h.checkBox.setChecked(true);
        } else {
            h.checkBox.setChecked(false);
        }

        // A tap anywhere on the row toggles the checkbox, which then runs the checked-change
        // listener below; checkDelete must sit inside itemFrame for this lookup to find it.
        convertView.findViewById(R.id.itemFrame).setOnClickListener(v -> {
            CheckBox checkBox = v.findViewById(R.id.checkDelete);
            checkBox.toggle();
        });
        // Keeps a single choice: checking row 3 while row 1 is chosen stores row 3 and refreshes
        // the list, so row 1 is rebound unchecked. A first choice needs no refresh because no
        // other row is checked, and unchecking clears the choice. The listener is told after every
        // change.
        h.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (selectContact != null) {
                    selectContact = contactList.get(position);
                    notifyDataSetChanged();
                } else {
                    selectContact = contactList.get(position);
                }
            } else {
                selectContact = null;
            }
            if (listener != null) {
                listener.onMemberListChange();
            }
        });
        convertView.setTag(h);
        return convertView;
    }

    /**
     * Replaces the shown list and drops the choice; oriContactList is not updated.
     */
    public void setDataList(ArrayList<Contact> dataList) {
        this.contactList = dataList;
        this.selectContact = null;
        notifyDataSetChanged();
    }

    public void setOnMemberChangListener(OnMemberListChangeListener listener) {
        this.listener = listener;
    }


    @Override
    public Filter getFilter() {
        // Each call restores the full list before any filtering, and does so as a clone, so
        // clearing contactList in publishResults never empties oriContactList.
        contactList = (ArrayList<Contact>) oriContactList.clone();
        notifyDataSetChanged();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                HashMap<String, List<Contact>> resultsMap = (HashMap<String, List<Contact>>) results.values;
                // Refills in place so contactList stays the same object; with an empty constraint
                // the map holds oriContactList itself, which is copied here item by item.
                contactList.clear();
                for (Contact c : resultsMap.get(PARAM_CONVERSATION)) {
                    contactList.add((c));
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both the constraint and each display name are lowercased, so "Ann" matches
                // "joANNa".
                CharSequence filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // An empty constraint returns every contact in its original order.
                if (filterString.toString().length() > 0) {
                    HashMap<String, List<Contact>> resultsMap = new HashMap<>();
                    List<Contact> filterCon = new ArrayList<>();
                    // Searches oriContactList, which nothing changes after construction.
                    for (int i = 0; i < oriContactList.size(); i++) {
                        Contact c = oriContactList.get(i);
                        if (c.getNameForDisplay().toLowerCase().contains(filterString)) {
                            filterCon.add(c);
                        }
                    }
                    resultsMap.put(PARAM_CONVERSATION, filterCon);
                    results.values = resultsMap;
                    results.count = filterCon.size();
                } else {
                    HashMap<String, List<Contact>> resultsMap = new HashMap<>();
                    resultsMap.put(PARAM_CONVERSATION, oriContactList);
                    results.values = resultsMap;
                    results.count = oriContactList.size();
                }
                return results;
            }
        };
    }

    /**
     * Returns the chosen contact, or null when no row is checked.
     */
    public Contact getSelectContact() {
        return selectContact;
    }

    /**
     * Callback fired after each checkbox change, whether checked or unchecked.
     */
    public interface OnMemberListChangeListener {
        void onMemberListChange();
    }
}
