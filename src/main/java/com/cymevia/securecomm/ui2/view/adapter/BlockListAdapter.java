/*
 * Shows groups and contacts together in one RecyclerView and filters them by name. handleDataList
 * flattens the two lists into dataList, with groups first and then contacts, and saves a shallow
 * copy as oriDataList. onBindViewHolder chooses a thumbnail and label according to the row's type,
 * and shows a remark or status line for contacts other than the signed-in account. In the filter,
 * an empty query brings back oriDataList, while any other query searches the current groupList and
 * contactList. publishResults then refills dataList. Positions passed to the edit listener index
 * the currently shown rows.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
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

public class BlockListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * The shown rows, groups before contacts. handleDataList and publishResults clear and refill
     * it in place, and getFilter swaps in a copy.
     */
    private ArrayList<Object> dataList;
    /**
     * A snapshot of the full rows from the most recent handleDataList. An empty filter returns it.
     */
    private ArrayList<Object> oriDataList;
    /**
     * Held by reference. A non-empty search reads these two lists, not oriDataList.
     */
    private ArrayList<Contact> contactList;
    private ArrayList<GroupInfo> groupList;

    private EventListener listener;
    private Context context;
    private String account;

    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";
    private static final int thumbSize = 36;

    public interface EventListener {
        void onEditButtonClick(int position);
    }

    /**
     * One holder type serves both kinds of row. member keeps the GroupInfo or Contact most
     * recently bound to it.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        TextView textStatus;
        Button btnEdit;
        ImageView imgGroupIcon;
        ViewGroup remarkLayout;
        TextView remarkTxt;

        public Object member;

        ContactViewHolder(View view, final EventListener listener) {
            super(view);

            mainFrame = view.findViewById(R.id.mainFrame);
            imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
            textContact = view.findViewById(R.id.textContact);
            textStatus = view.findViewById(R.id.textStatus);
            btnEdit = view.findViewById(R.id.btnEdit);
            imgGroupIcon = view.findViewById(R.id.imgGroupIcon);
            remarkLayout = view.findViewById(R.id.remarkLayout);
            remarkTxt = view.findViewById(R.id.remarkTxt);

            // The listener is the one passed in at creation, so setListener reaches only holders
            // created afterwards. getAdapterPosition is RecyclerView.NO_POSITION (-1) when the
            // holder has no current position, for example during removal. Other values index the
            // shown dataList, which getItem reads.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditButtonClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * The rows and the snapshot are built here, before any filter has run.
     */
    public BlockListAdapter(Context context, ArrayList<GroupInfo> groups, ArrayList<Contact> contacts, EventListener listener, String account) {
        this.account = account;
        this.context = context;
        this.groupList = groups;
        this.contactList = contacts;
        this.dataList = new ArrayList<>();
        this.listener = listener;
        handleDataList(dataList, groups, contacts);
    }

    /**
     * Updates the displayed rows and the snapshot. groupList and contactList take the new
     * values, and non-empty filters search those.
     */
    public void setData(ArrayList<GroupInfo> groups, ArrayList<Contact> contacts) {
        this.groupList = groups;
        this.contactList = contacts;
        handleDataList(dataList, groups, contacts);
        notifyDataSetChanged();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Refills the given list in place, so the object stays the same. For example, 2 groups and 3
     * contacts give groups at rows 0 and 1 and contacts at rows 2 to 4. A null or empty list adds
     * nothing. The snapshot is a shallow clone taken after the refill.
     */
    private void handleDataList(ArrayList<Object> lst, ArrayList<GroupInfo> groups, ArrayList<Contact> contacts) {
        lst.clear();

        if (groups != null && groups.size() > 0) {
            for (Object contact : groups) {
                lst.add(contact);
            }
        }

        if (contacts != null && contacts.size() > 0) {
            for (Object contact : contacts) {
                lst.add(contact);
            }
        }

        oriDataList = (ArrayList<Object>) lst.clone();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        Context context = parent.getContext();
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_block_list, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        ((ContactViewHolder) holder).remarkLayout.setVisibility(View.GONE);
        ((ContactViewHolder) holder).textStatus.setVisibility(View.GONE);

        // Both info lines were hidden just above because a recycled holder may still show the
        // previous row's remark or status. Only other people's contacts turn one back on, through
        // handleStatusLayout.
        if (dataList.get(position) instanceof Contact) {

            Contact _tempObj = (Contact) dataList.get(position);
            ((ContactViewHolder) holder).member = _tempObj;

            // The signed-in account's own row looks up the cached thumbnail with thumbSize / 2,
            // which is 18, as the size key. If either check fails, it falls back to a photo
            // generated from the stored nickname. It never shows a remark or status.
            if (_tempObj.getAccountName().equals(account)) {

                if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize / 2));
                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                    }
                }else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                }
            } else {

                // Other contacts need a non-empty photo key and the thumbnail file on disk, and
                // the cache is asked at size 36. Otherwise a photo is generated from the account
                // name and display name.
                if (_tempObj.getPhotoKey() != null && !_tempObj.getPhotoKey().isEmpty() &&
                        PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(_tempObj.getAccountName(), "s", account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(_tempObj.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(_tempObj.getAccountName(), _tempObj.getNameForDisplay());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(_tempObj.getAccountName(), _tempObj.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(photo);
                }

                handleStatusLayout((ContactViewHolder) holder, _tempObj);
            }

            ((ContactViewHolder) holder).textContact.setText(((Contact) dataList.get(position)).getNameForDisplay());

        } else if (dataList.get(position) instanceof GroupInfo) {

            // Groups use the "m" thumbnail found by group id. They fall back to a generated group
            // photo built from the id and title.
            GroupInfo item = (GroupInfo) dataList.get(position);
            ((ContactViewHolder) holder).member = item;

            if (item.getPhotoKey() != null && !item.getPhotoKey().isEmpty() &&
                    checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(item.getId()), "m", account))) {

                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(item.getId()), "m", account), String.valueOf(thumbSize));

                if (bitmap != null) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap groupPhoto = ImageCache.getInstance().getGroupPhoto(item.getId(), item.getTitle());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(groupPhoto);
                }

            } else {
                Bitmap groupPhoto = ImageCache.getInstance().getGroupPhoto(item.getId(), item.getTitle());
                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(groupPhoto);
            }

            // The group name is either a JSON object with a "title" field or plain text
            try {
                // A name of {"title":"Team"} with 5 members shows "Team (5)". Plain "Team" fails
                // to parse as an object and shows "Team (5)" through the catch. A JSON object
                // without "title" makes get return null and also lands in the catch, so the raw
                // name is shown.
                JsonObject obj = new JsonParser().parse(((GroupInfo) dataList.get(position)).getGroupName()).getAsJsonObject();
                ((ContactViewHolder) holder).textContact.setText(obj.get("title").getAsString() + " (" + item.getMemberCount() + ")");
            } catch (Exception e) {
                ((ContactViewHolder) holder).textContact.setText(((GroupInfo) dataList.get(position)).getGroupName() + " (" + item.getMemberCount() + ")");
            }
        }
    }

    /**
     * Reads the currently shown, possibly filtered, list. This is the list that positions from
     * onEditButtonClick refer to.
     */
    public Object getItem(int pos) {
        return dataList.get(pos);
    }

    @Override
    public Filter getFilter() {
        // Each call makes a fresh copy of the displayed rows. publishResults clears dataList before
        // refilling it, and the empty-filter result is oriDataList itself, so the two must be
        // different lists.
        dataList = new ArrayList<>(dataList);
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                HashMap<String, List<Object>> result = (HashMap<String, List<Object>>) filterResults.values;

                dataList.clear();
                List<Object> _result = result.get(PARAM_DATA);
                for (Object o : _result) {
                    dataList.add(o);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread. The query is lowercased once, in the
                // default locale.
                String filteredStr = constraint.toString().toLowerCase();

                FilterResults filterResults = new FilterResults();
                if (constraint.toString().length() > 0) {
                    HashMap<String, List<Object>> result = new HashMap<>();
                    ArrayList<Object> tempList = new ArrayList<Object>();

                    // The search reads the lists from the constructor or the last setData, not
                    // dataList. Groups are added before contacts, which keeps the unfiltered
                    // order.
                    ArrayList<GroupInfo> groupLst = findContactWithString(groupList, filteredStr);
                    ArrayList<Contact> groupContacts = findContactWithString(contactList, filteredStr);

                    // Keep oriDataList as the unfiltered list
                    tempList.addAll(groupLst);
                    tempList.addAll(groupContacts);

                    result.put(PARAM_DATA, tempList);
                    filterResults.values = result;
                    filterResults.count = tempList.size();

                } else {
                    HashMap<String, List<Object>> result = new HashMap<>();
                    // publishResults copies these rows into dataList rather than keeping this
                    // list.
                    result.put(PARAM_DATA, (ArrayList<Object>) oriDataList);
                    filterResults.values = result;
                    filterResults.count = oriDataList.size();
                }
                return filterResults;
            }

            // Checks each element's type at run time. Elements that are neither Contact nor
            // GroupInfo are skipped. filteredStr already arrives lowercased.
            private <T> ArrayList<T> findContactWithString(ArrayList<T> contacts, String filteredStr) {
                ArrayList<T> tempList = new ArrayList<T>();
                for (T obj : contacts) {
                    if (obj instanceof Contact) {
                        if (((Contact) obj).getNameForDisplay().toLowerCase().contains(filteredStr.toLowerCase())) {
                            tempList.add(obj);
                        }
                    } else if (obj instanceof GroupInfo) {
                        GroupInfo item = (GroupInfo) obj;
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject o = parser.parse(item.getGroupName()).getAsJsonObject();
                            String name = o.get("title").getAsString();
                            // A group is matched on its JSON title. A parse failure or a missing
                            // title falls back to matching the raw group name.
                            if (name.toLowerCase().contains(filteredStr)) {
                                tempList.add(obj);
                            }
                        }catch (Exception ex){
                            if (item.getGroupName().toLowerCase().contains(filteredStr)) {
                                tempList.add(obj);
                            }
                        }
                    }
                }

                return tempList;
            }
        };
    }

    /**
     * File.exists is true for any existing path, including a directory.
     */
    private boolean checkPhotoExists(final String FILE_PATH) {
        File file = new File(FILE_PATH);
        return file.exists();
    }

    /**
     * A remark takes precedence over a status message. A remark "Coworker" with status "Busy"
     * shows only "Coworker". The last branch repeats the hiding already done at the start of the
     * bind.
     */
    private void handleStatusLayout(ContactViewHolder holder, Contact contact) {
        if (!contact.getRemark().isEmpty()) {
            holder.remarkLayout.setVisibility(View.VISIBLE);
            holder.remarkTxt.setText(contact.getRemark());
        } else if (!contact.getStatusMessage().isEmpty()) {
            holder.textStatus.setVisibility(View.VISIBLE);
            holder.textStatus.setText(contact.getStatusMessage());
        } else {
            holder.remarkLayout.setVisibility(View.GONE);
            holder.textStatus.setVisibility(View.GONE);
        }
    }
}
