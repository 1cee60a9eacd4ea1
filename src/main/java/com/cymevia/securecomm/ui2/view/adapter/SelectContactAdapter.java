/*
 * Builds a sectioned, searchable single-choice list of favorites, recent items, groups and
 * contacts for a RecyclerView. The constructor flattens the four source lists into the parallel
 * lists dataList and viewTypes, putting a header string before each non-empty section, and keeps
 * clones of both as the unfiltered baseline. Binding reads the object at a position and draws
 * either a header or a row with a thumbnail, a name and a checkbox. Filtering rebuilds the same
 * sectioned layout from matching items only, and row clicks keep selectedList to at most one item,
 * then redraw and notify the EventListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Keys of the HashMap that carries the filtered items and their view types from
     * performFiltering to publishResults.
     */
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";

    private Context context;
    private ArrayList<Object> recentList;
    private ArrayList<Object> favList;
    private ArrayList<GroupInfo> groupList;
    private ArrayList<Contact> contactList;

    /**
     * Parallel to viewTypes: entry i of viewTypes is the view type of entry i of dataList, so both
     * must always hold the same number of entries, because getItemCount reads dataList while
     * getItemViewType reads viewTypes.
     */
    private ArrayList<Object> dataList;
    private ArrayList<ViewType> viewTypes;
    /**
     * Items are matched with contains and remove, so equals decides which rows show as checked.
     */
    private ArrayList<Object> selectedList;
    private String account;
    private EventListener listener;

    /**
     * Unfiltered snapshot taken once in the constructor; ArrayList.clone copies the list but not
     * the items it holds.
     */
    private ArrayList<Object> oriDataList;
    private ArrayList<ViewType> oriViewType;

    public SelectContactAdapter(Context context, ArrayList<Object> recentList, ArrayList<Object> favList, ArrayList<GroupInfo> groupList, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        this.recentList = recentList;
        this.favList = favList;
        this.groupList = groupList;
        this.contactList = contactList;
        dataList = new ArrayList<>();
        viewTypes = new ArrayList<>();
        selectedList = new ArrayList<>();
        handleDataList(dataList, viewTypes, favList, recentList, groupList, contactList);
        oriDataList = (ArrayList<Object>) dataList.clone();
        oriViewType = (ArrayList<ViewType>) viewTypes.clone();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Appends sections in a fixed order: favorites, recent, groups, contacts. Each non-empty list
     * adds one header string from resources and then its items as TYPE_CONTACT, and a null or
     * empty list adds nothing, not even a header. Example: no favorites, 2 recent, no groups, 3
     * contacts gives 7 entries typed H,C,C,H,C,C,C.
     */
    private void handleDataList(ArrayList<Object> dataList, ArrayList<ViewType> viewTypes, ArrayList<Object> fav, ArrayList<Object> recent, ArrayList<GroupInfo> groupInfoList, ArrayList<Contact> contactList) {

        if (fav != null && fav.size() > 0) {
            dataList.add(context.getString(R.string.title_favorite));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object object : fav) {
                dataList.add(object);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if (recent != null && recent.size() > 0) {
            dataList.add(context.getString(R.string.recent));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object object : recent) {
                dataList.add(object);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }

        if (groupInfoList != null && groupInfoList.size() > 0) {
            dataList.add(context.getString(R.string.groups));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object object : groupInfoList) {
                dataList.add(object);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }

        if (contactList != null && contactList.size() > 0) {
            dataList.add(context.getString(R.string.title_contact));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object object : contactList) {
                dataList.add(object);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();

        // viewType is the enum ordinal from getItemViewType; any value other than the header
        // ordinal gets the contact row layout.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_section2, viewGroup, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_delect_contact2, viewGroup, false);
            return new ContactViewHolder(view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position).ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows show the string stored in dataList; INVISIBLE hides the status icon but
        // keeps its space in the layout.
        if (viewHolder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.textHeader.setText(dataList.get(position).toString());
            headerViewHolder.imgStatus.setVisibility(View.INVISIBLE);
        } else if (viewHolder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {

            // A row object can be a ChatRoom, a Contact or a GroupInfo, and each branch sets both
            // the thumbnail and the text for the recycled holder.
            if (dataList.get(position) instanceof ChatRoom) {


                // A ChatRoom is resolved on every bind to its Contact through the database manager
                // for this account.
                Contact contact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) dataList.get(position)).getContactId());

                // The stored thumbnail is used only when the contact has a non-empty photo key and
                // the thumb file exists. If that file cannot be loaded (getBitmap returns null),
                // or if the conditions fail, a picture from ImageCache.getPhoto built from the
                // account name and display name is shown instead.
                if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    // thumbSize (36) is passed to getBitmap as a string.
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(contactImg);
                    }
                } else {
                    Bitmap contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(contactImg);
                }

                ((ContactViewHolder) viewHolder).textContact.setText(contact.getNameForDisplay());

            } else if (dataList.get(position) instanceof Contact) {
                Contact contact = (Contact) dataList.get(position);
                // Same thumbnail choice as the ChatRoom branch, applied directly to the Contact.
                if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(contactImg);
                    }

                } else {
                    Bitmap contactImg = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(contactImg);

                }
                ((ContactViewHolder) viewHolder).textContact.setText(((Contact) dataList.get(position)).getNameForDisplay());
            } else if (dataList.get(position) instanceof GroupInfo) {

                GroupInfo groupInfo = (GroupInfo) dataList.get(position);

                // Group thumbnails are looked up by group id through getGroupThumbPath, and the
                // file check uses this class's own checkPhotoExists.
                if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "m", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "m", this.account), String.valueOf(thumbSize));

                    if (bitmap != null) {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap groupImg = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(groupImg);
                    }
                } else {
                    Bitmap groupImg = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(groupImg);
                }

                // The group name may be a JSON object with a "title" field. If parsing fails, the
                // name is not an object or the field is missing, the catch shows the raw name.
                // Example: {"title":"Team"} with 5 members shows "Team (5)"; a plain name such as
                // Team also ends up as "Team (5)" by the catch path.
                try {
                    JsonParser jsonParser = new JsonParser();

                    JsonObject object = jsonParser.parse(((GroupInfo) dataList.get(position)).getGroupName()).getAsJsonObject();
                    String title = object.get("title").getAsString();

                    ((ContactViewHolder) viewHolder).textContact.setText(title + " (" + groupInfo.getMemberCount() + ")");


                } catch (Exception ex) {
                    ((ContactViewHolder) viewHolder).textContact.setText(((GroupInfo) dataList.get(position)).getGroupName() + " (" + groupInfo.getMemberCount() + ")");
                }


            }

            ((ContactViewHolder) viewHolder).checkDelete.setChecked(selectedList.contains(dataList.get(position)));



        }

    }

    @Override
    public int getItemCount() {
        // The count includes header rows.
        return dataList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call first restores fresh copies of the unfiltered lists and redraws, so any
        // earlier filter result is dropped. Copies are needed because publishResults clears
        // dataList and then refills it from oriDataList on an empty query; if both referred to the
        // same list, the snapshot would be emptied.
        dataList = (ArrayList<Object>) oriDataList.clone();
        viewTypes = (ArrayList<ViewType>) oriViewType.clone();
        notifyDataSetChanged();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Per the Filter contract this runs on the UI thread after performFiltering. The
                // result is copied into the existing lists instead of replacing them, which keeps
                // both lists the same length.
                HashMap<String, List> resultMap = (HashMap<String, List>) results.values;
                if (resultMap != null) {
                    dataList.clear();
                    viewTypes.clear();
                    for (Object object : resultMap.get(PARAM_DATA)) {
                        dataList.add(object);
                    }

                    for (ViewType viewType : (List<ViewType>) resultMap.get(PARAM_VIEW_TYPE)) {
                        viewTypes.add(viewType);
                    }
                    notifyDataSetChanged();
                }
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                String str = constraint.toString().toLowerCase();
                Filter.FilterResults results = new Filter.FilterResults();
                // A non-empty query rebuilds the sections from matches only, so a section without
                // matches loses its header too. Example: if only the contact "Anna" matches "an",
                // the list becomes [contacts header, Anna]. An empty query hands back the original
                // snapshot lists.
                if (constraint.toString().length() > 0) {
                    HashMap<String, List> resultMap = new HashMap<>();
                    ArrayList<Object> data = new ArrayList<>();
                    // This local list shadows the field; the adapter's own lists stay unchanged
                    // until publishResults.
                    ArrayList<ViewType> viewTypes = new ArrayList<>();

                    ArrayList<Object> favResult = findContactWithString(favList, str);
                    ArrayList<Object> recentResult = findContactWithString(recentList, str);
                    ArrayList<GroupInfo> groupResult = findContactWithString(groupList, str);
                    ArrayList<Contact> contactResult = findContactWithString(contactList, str);

                    handleDataList(data, viewTypes, favResult, recentResult, groupResult, contactResult);

                    resultMap.put(PARAM_DATA, data);
                    resultMap.put(PARAM_VIEW_TYPE, viewTypes);

                    results.values = resultMap;
                    results.count = data.size();
                } else {
                    HashMap<String, List> resultMap = new HashMap<>();
                    resultMap.put(PARAM_DATA, oriDataList);
                    resultMap.put(PARAM_VIEW_TYPE, oriViewType);
                    results.values = resultMap;
                    results.count = oriDataList.size();

                }
                return results;
            }

            // Keeps Contacts whose display name, and GroupInfos whose JSON title (or raw name if
            // parsing fails), contains findStr, ignoring case. Objects of any other type, such as
            // ChatRoom entries in favorites or recent, never match.
            private <T extends Object> ArrayList<T> findContactWithString(ArrayList<T> strList, String findStr) {

                ArrayList<T> resultList = new ArrayList<>();
                for (T object : strList) {
                    if (object instanceof Contact) {
                        if (((Contact) object).getNameForDisplay().toLowerCase().contains(findStr.toLowerCase())) {
                            resultList.add(object);
                        }
                    } else if (object instanceof GroupInfo) {

                        GroupInfo groupInfo = (GroupInfo) object;


                        try {
                            JsonParser jsonParser = new JsonParser();

                            JsonObject jsonObject = jsonParser.parse(groupInfo.getGroupName())
                                    .getAsJsonObject();
                            String title = jsonObject.get("title").getAsString();
                            if (title.toLowerCase().contains(findStr)) {
                                resultList.add(object);
                            }
                        } catch (Exception ex) {
                            if (groupInfo.getGroupName().toLowerCase().contains(findStr)) {
                                resultList.add(object);
                            }
                        }


                    }
                }
                return resultList;
            }
        };
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller affect which rows
     * are drawn as checked.
     */
    public ArrayList<Object> getSelectContact() {
        return selectedList;
    }



    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView textHeader;
        ImageView imgStatus;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.textHeader = itemView.findViewById(R.id.textSection);
            this.imgStatus = itemView.findViewById(R.id.status);
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {


        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        CheckBox checkDelete;

        ContactViewHolder(View itemView) {
            super(itemView);
            mainFrame = itemView.findViewById(R.id.itemFrame);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            checkDelete = itemView.findViewById(R.id.checkDelete);
            // A tap anywhere on the row toggles the checkbox. Checking clears the previous choice
            // first, so only one item stays selected, and unchecking removes the item.
            // notifyDataSetChanged redraws every row so the previously checked box clears, and
            // getLayoutPosition indexes dataList directly because headers are entries there too.
            mainFrame.setOnClickListener(clicked -> {
                checkDelete.setChecked(!checkDelete.isChecked());
                if (checkDelete.isChecked()) {
                    selectedList.clear();
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }

            });

            // The CheckBox has already toggled itself when this listener runs, so isChecked reads
            // the new state.
            checkDelete.setOnClickListener(clicked -> {
                if (((CheckBox) clicked).isChecked()) {
                    selectedList.clear();
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }

            });

        }

    }




    /**
     * Used only for group thumbnails; contact thumbnails go through PictureUtil.checkPhotoExists.
     */
    private boolean checkPhotoExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    private static final int thumbSize = 36;

    /**
     * Receives the adapter's live selectedList after every selection change.
     */
    public interface EventListener {

        void checkedChange(ArrayList<Object> selected);
    }

    /**
     * Ordinals serve as RecyclerView view-type ints: 0 for headers, 1 for rows.
     */
    private enum ViewType {
        TYPE_HEADER, TYPE_CONTACT
    }
}
