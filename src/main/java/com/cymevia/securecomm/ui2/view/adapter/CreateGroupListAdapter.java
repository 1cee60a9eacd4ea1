/*
 * Lists contacts with a checkbox each so the user can pick group members, and narrows the list by
 * display name. getView binds each row and keeps selectList in step with its checkbox, matching
 * contacts by account name. It reports every checkbox change to the OnMemberListChangeListener.
 * getFilter resets the shown list to a copy of the full list, and its Filter then swaps in the
 * contacts whose display name contains the query. In invite mode, the constructor also collects
 * the user names already in the group from its JSON member list.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CreateGroupListAdapter extends BaseAdapter implements Filterable {

    private static final String PARAM_CONVERSATION = "PARAM_CONVERSATION";
    private static final int thumbSize = 36;
    /**
     * Holds the selected contacts. Membership is decided by account name, not by object identity,
     * so a list set through setCheckedMemberList may hold other Contact instances.
     */
    private ArrayList<Contact> selectList;
    private ArrayList<Contact> contactList;
    /**
     * Copy of the list passed in, taken at construction; every search and every reset starts from
     * it.
     */
    private ArrayList<Contact> oriContactList;
    private LayoutInflater inflater;
    private boolean fInvite = false;
    private ArrayList<String> invitedMember = new ArrayList<>();
    private String account;
    private OnMemberListChangeListener listener;
    private Context context;

    public CreateGroupListAdapter(Context context, ArrayList<Contact> contactList, boolean fInvite, GroupInfo groupInfo, String account) {
        this.account = account;
        // contactList starts as the caller's own list; getFilter replaces it with a clone before
        // any filtering clears it.
        this.contactList = contactList;
        oriContactList = new ArrayList<>(contactList);
        inflater = LayoutInflater.from(context);
        selectList = new ArrayList<>();
        this.fInvite = fInvite;
        this.context = context;
        // groupInfo is read only when fInvite is true, because && stops early, so it may be null
        // otherwise. The member list must parse as a JSON array of objects that each have a string
        // userName, or Gson throws.
        if (fInvite && !groupInfo.getMemberList().isEmpty()) {
            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray = jsonParser.parse(groupInfo.getMemberList()).getAsJsonArray();
            for (JsonElement object : jsonArray) {
                JsonObject memberObject = object.getAsJsonObject();
                // Skips a user name already collected, so each name appears once.
                if (!invitedMember.contains(memberObject.get("userName").getAsString())) {
                    invitedMember.add(memberObject.get("userName").getAsString());
                }
            }
        }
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
        return contactList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View view;
        ContactHolder holder;

        // A new row gets its holder here. The holder is attached with setTag at the end of the
        // method, so a recycled convertView always carries one.
        if(convertView == null) {
            holder = new ContactHolder();
            view = inflater.inflate(R.layout.item_delect_contact2, parent, false);
            holder.textDisplayName = view.findViewById(R.id.textContact);
            holder.textAccountName = view.findViewById(R.id.textContactNumber);
            holder.checkBox = view.findViewById(R.id.checkDelete);
            holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
        } else {
            view = convertView;
            holder = (ContactHolder) view.getTag();
        }

        holder.contact = contactList.get(position);
        holder.textDisplayName.setText(holder.contact.getNameForDisplay());
        holder.textAccountName.setText(holder.contact.getAccountName());

        // The row is checked when any selected contact has the same account name.
        boolean fExists = false;
        for(int index = 0; index < selectList.size(); index ++){
            if (selectList.get(index).getAccountName().equals(contactList.get(position).getAccountName())) {
                fExists = true;
                break;
            }
        }

        // Clearing the old listener first stops setChecked from firing the listener that a
        // recycled view captured for a different position, which would otherwise change selectList
        // and notify the listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(fExists);
        // A tap anywhere on the row toggles the checkbox, which runs the change listener below.
        view.findViewById(R.id.itemFrame).setOnClickListener(v -> {
            CheckBox checkBox = v.findViewById(R.id.checkDelete);
            checkBox.toggle();
        });

        // The listener captures position and reads contactList when the tap happens. Unchecking
        // removes the first selected contact with the same account name. Checking adds the contact
        // only if no selected contact matches yet. The listener is told of every change.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            System.out.println("isChecked:" + isChecked);

            boolean fExists1 = false;
            for(Contact currentContact : selectList){
                if (currentContact.getAccountName().equals(contactList.get(position).getAccountName())) {
                    fExists1 = true;
                    break;
                }
            }

            if(fExists1) {
                if(!isChecked){
                    Iterator<Contact> iter = selectList.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().getAccountName().equals(contactList.get(position).getAccountName())) {
                            iter.remove();
                            break;
                        }
                    }
                }
            } else {
                if(isChecked) {
                    selectList.add(contactList.get(position));
                }
            }

            if (listener != null) {
                listener.onMemberListChange(contactList.get(position), isChecked);
            }
        });

        // A stored thumbnail is used only when the contact has a photo key and the file exists; it
        // is fetched from ImageCache at thumbSize. Otherwise, or when the cache returns null, the
        // row shows the picture that ImageCache.getPhoto gives for the account and display name.
        if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
            Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (photo != null) {
                holder.imgMemberThumb.setImageBitmap(photo);
            } else {
                photo = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
            holder.imgMemberThumb.setImageBitmap(photo);
        }

        view.setTag(holder);

        return view;
    }

    /**
     * Keeps the caller's list by reference, so later checks and unchecks change that list, then
     * redraws the rows to show the new state.
     */
    public void setCheckedMemberList(ArrayList<Contact> checkedMemberList){
        selectList = checkedMemberList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<Contact> getCheckedMemeberList(){
        return selectList;
    }

    public void setOnMemberChangListener(OnMemberListChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {

        // Each call first restores the full list and redraws. Cloning means publishResults clears
        // the adapter's own list and never oriContactList or the caller's list.
        contactList = (ArrayList<Contact>) oriContactList.clone();
        notifyDataSetChanged();

        // A new Filter is made on every call.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                HashMap<String, Object> filterResultsData = (HashMap<String, Object>)results.values;

                // Refills the shown list in place, then redraws.
                contactList.clear();

                for (Contact conversation : (List<Contact>) filterResultsData.get(PARAM_CONVERSATION))
                    contactList.add(conversation);

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased so matching is case-insensitive, and a null constraint
                // would throw. For example, An becomes an and matches Daniel and Anna.
                constraint = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                if (constraint.toString().length() > 0){

                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    List<Contact> filterList = new ArrayList<Contact>();

                    Contact filterConversation;
                    for(int i = 0; i < oriContactList.size(); i++) {
                        filterConversation = oriContactList.get(i);
                        if(filterConversation.getNameForDisplay().toLowerCase().contains(constraint))
                        {
                            filterList.add(filterConversation);
                        }
                    }

                    filterResultsData.put(PARAM_CONVERSATION, filterList);

                    results.values = filterResultsData;
                    results.count = filterList.size();

                } else {

                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    // An empty query publishes the full list, which publishResults copies into
                    // contactList.
                    filterResultsData.put(PARAM_CONVERSATION, oriContactList);

                    results.values = filterResultsData;
                    results.count = oriContactList.size();
                }

                return results;
            }
        };
    }

    /**
     * fSelect is the new checked state of the contact's checkbox.
     */
    public interface OnMemberListChangeListener {
        void onMemberListChange(Contact contact, boolean fSelect);
    }
}
