/*
 * Builds a sectioned, checkable list of share targets for a RecyclerView from favorite, recent,
 * group and contact lists, optionally led by the user's secret-base contact. handleDataList
 * flattens these sources into two parallel lists: dataList holds header strings and item objects,
 * and viewTypes holds each row's kind. getItemViewType, onBindViewHolder and getItemCount all read
 * those two lists by the same position. The constructor clones the first flattening as the
 * unfiltered state. getFilter restores that state and returns a Filter that searches each source
 * by name, rebuilds the lists through handleDataList, and swaps the result into the live lists.
 * Taps on item rows add or remove the row's object in selectedList, which filtering never clears
 * and which is reported to the EventListener after every change.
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

public class ProcessShareDataAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Map keys under which performFiltering stores the rebuilt item list and its row kinds for
     * publishResults to read back.
     */
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";
    private static final String PARAM_DATA = "PARAM_DATA";
    /**
     * Passed as a string, together with each thumbnail path, to ImageCache.getBitmap.
     */
    private static final int thumbSize = 36;

    /**
     * Rows currently shown; entry i must describe the same row as viewTypes entry i, so the two
     * lists are only ever filled, cleared or replaced together.
     */
    private ArrayList<Object> dataList;
    private ArrayList<ViewType> viewTypes;
    /**
     * Objects the user has checked, matched through contains and remove, so equality decides
     * whether a row shows as checked; filtering leaves this list untouched.
     */
    private ArrayList<Object> selectedList;
    /**
     * Snapshot of the full, unfiltered rows, used when the search text is empty and whenever
     * getFilter is called.
     */
    private ArrayList<Object> oriDataList;
    private ArrayList<ViewType> oriViewType;

    /**
     * Source lists kept so that each search can be run against the complete data rather than the
     * currently shown rows.
     */
    private ArrayList<Object> recentList;
    private ArrayList<Object> favList;
    private ArrayList<GroupInfo> groupList;
    private ArrayList<Contact> contactList;

    private Context context;
    private String account;
    /**
     * When true, the secret-base contact is placed first and secret-base entries in the recent
     * list are kept; when false those recent entries are dropped.
     */
    private boolean isNeedShowSecretBase;
    /**
     * May be null; each notification checks it first.
     */
    private EventListener listener;

    public ProcessShareDataAdapter(Context context,
                                   ArrayList<Object> recentList,
                                   ArrayList<Object> favList,
                                   ArrayList<GroupInfo> groupList,
                                   ArrayList<Contact> contactList,
                                   String account,
                                   boolean isNeedShowSecretBase) {
        this.account = account;
        this.context = context;
        this.recentList = recentList;
        this.favList = favList;
        this.groupList = groupList;
        this.contactList = contactList;

        this.dataList = new ArrayList<>();
        this.viewTypes = new ArrayList<>();
        this.selectedList = new ArrayList<>();
        this.isNeedShowSecretBase = isNeedShowSecretBase;

        handleDataList(dataList, viewTypes, favList, recentList, groupList, contactList);
        // ArrayList.clone is shallow, so the snapshot is a separate list holding the same item
        // objects: later clear or add calls on dataList leave it intact, and selections still
        // match across filtered and unfiltered rows.
        oriDataList = (ArrayList<Object>) dataList.clone();
        oriViewType = (ArrayList<ViewType>) viewTypes.clone();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Appends rows in a fixed order, adding a header only before a section that has entries: with
     * the secret base shown, two favorites, no recents, one group and three contacts, the result
     * is secret base, favorites header, two favorites, groups header, group, contacts header,
     * three contacts, which is ten rows with types C,H,C,C,H,C,H,C,C,C.
     */
    private void handleDataList(ArrayList<Object> dataList, ArrayList<ViewType> viewTypes, ArrayList<Object> favList, ArrayList<Object> recentList, ArrayList<GroupInfo> groupList, ArrayList<Contact> contactList) {
        if (isNeedShowSecretBase) {                 // first item
            String holderAccountName = "#secretbase_" + account;
            // The secret-base row is looked up by the account-derived name and added with no
            // header. The lookup result is added as returned, without a null check.
            Contact secretBaseContact = SecureCommDBManager.getInstance(account).getContactByAccountName(holderAccountName);
            dataList.add(secretBaseContact);
            viewTypes.add(ViewType.TYPE_CONTACT);
        }
        if (favList != null && favList.size() > 0) {  // favorite item
            dataList.add(context.getString(R.string.title_favorite));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object contact : favList) {
                dataList.add(contact);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if (recentList != null && recentList.size() > 0) {   // recent item
            dataList.add(context.getString(R.string.recent));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object contact : recentList) {
                // A chat room is resolved to its contact only to test for the secret-base prefix.
                // The row itself stores the ChatRoom object. The prefix test lowercases the
                // account name, so any letter case matches.
                if (contact instanceof ChatRoom) {
                    ChatRoom room = (ChatRoom) contact;
                    Contact contact1 = SecureCommDBManager.getInstance(account).getContactById(room.getContactId());
                    if (contact1.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                        if (isNeedShowSecretBase) {
                            dataList.add(contact);
                            viewTypes.add(ViewType.TYPE_CONTACT);
                        }
                    } else {
                        dataList.add(contact);
                        viewTypes.add(ViewType.TYPE_CONTACT);
                    }
                } else if (contact instanceof Contact) {
                    if (((Contact) contact).getAccountName().toLowerCase().startsWith("#secretbase_")) {
                        if (isNeedShowSecretBase) {
                            dataList.add(contact);
                            viewTypes.add(ViewType.TYPE_CONTACT);
                        }
                    } else {
                        dataList.add(contact);
                        viewTypes.add(ViewType.TYPE_CONTACT);
                    }
                } else {
                    // Entries that are neither chat rooms nor contacts are kept without any
                    // secret-base check.
                    dataList.add(contact);
                    viewTypes.add(ViewType.TYPE_CONTACT);
                }
            }
        }
        if (groupList != null && groupList.size() > 0) {  // group item
            dataList.add(context.getString(R.string.groups));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object group : groupList) {
                dataList.add(group);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if (contactList != null && contactList.size() > 0) {  // contact item
            dataList.add(context.getString(R.string.title_contact));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object contact : contactList) {
                dataList.add(contact);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder;
        // viewType is the enum ordinal produced by getItemViewType, so any row kind other than
        // header gets the contact layout.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            holder = new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section2, parent, false));
        } else {
            holder = new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_delect_contact2, parent, false));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position).ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header rows show the string stored in dataList and hide the status icon. Every item row
        // ends by setting its checkbox from selectedList, so a recycled view never keeps the
        // previous row's check state.
        if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.textHeader.setText(dataList.get(position).toString());
            headerViewHolder.imgStatus.setVisibility(View.INVISIBLE);
        } else if (holder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            if (dataList.get(position) instanceof ChatRoom) {
                // For a chat room, the contact is fetched by id to supply both the picture and the
                // displayed name.
                Contact contact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) dataList.get(position)).getContactId());
                // The stored thumbnail is used only when the contact has a non-empty photo key and
                // the thumbnail file exists. Otherwise the picture comes from ImageCache.getPhoto,
                // keyed by account name and display name.
                if (contact != null && (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    String filePath = PictureUtil.getThumbPath(contact.getAccountName(), "s", account);
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(filePath, String.valueOf(thumbSize));
                    // A null result from the bitmap cache falls back to getPhoto, so a picture is
                    // set in every branch.
                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }

                ((ContactViewHolder) holder).textContact.setText(contact.getNameForDisplay());
            } else if (dataList.get(position) instanceof Contact) {
                Contact contact = (Contact) dataList.get(position);
                // Secret-base contacts get a fixed drawable here and, further down, a string
                // resource as their title in place of their display name.
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageResource(R.drawable.image_contacts_secretplace);
                } else if (contact.getPhotoKey() != null && (!contact.getPhotoKey().isEmpty()) && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bitmap == null) {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    }
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }

                String nameDisplay = ((Contact) dataList.get(position)).getNameForDisplay();
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                    nameDisplay = context.getString(R.string.secret_base_title);
                }
                ((ContactViewHolder) holder).textContact.setText(nameDisplay);
            } else if (dataList.get(position) instanceof GroupInfo) {
                GroupInfo group = (GroupInfo) dataList.get(position);
                // Group thumbnails use the local checkPhotoExists, which is a plain file-existence
                // test, and fall back to getGroupPhoto by id and title.
                if ((group.getPhotoKey() != null) && !group.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(group.getId()), "m", account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(group.getId()), "m", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getGroupPhoto(group.getId(), group.getTitle());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(group.getId(), group.getTitle());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }

                // group name may be a JSON object holding the title
                try {
                    // When the name does not parse, is not a JSON object, or lacks a title, the
                    // exception sends control to the raw name. Both paths append the member count,
                    // so a title of Team with five members shows as Team (5).
                    JsonParser jsonParser = new JsonParser();
                    JsonObject object = jsonParser.parse(((GroupInfo) dataList.get(position)).getGroupName()).getAsJsonObject();
                    ((ContactViewHolder) holder).textContact.setText(object.get("title").getAsString() + " (" + group.getMemberCount() + ")");
                } catch (Exception err) {
                    ((ContactViewHolder) holder).textContact.setText(((GroupInfo) dataList.get(position)).getGroupName() + " (" + group.getMemberCount() + ")");
                }
            }
            ((ContactViewHolder) holder).checkDelete.setChecked(selectedList.contains(dataList.get(position)));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        CheckBox checkDelete;

        /**
         * Looks up the row's views by id from the contact layout; a layout missing itemFrame would
         * fail on the click-listener line.
         */
        ContactViewHolder(View itemView) {
            super(itemView);
            mainFrame = itemView.findViewById(R.id.itemFrame);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            checkDelete = itemView.findViewById(R.id.checkDelete);
            // Tapping anywhere on the row flips the checkbox in code and then updates selectedList
            // from the new state. The row is read from dataList by getLayoutPosition at tap time,
            // so the lookup follows the currently shown list even after filtering.
            mainFrame.setOnClickListener(v -> {
                checkDelete.setChecked(!checkDelete.isChecked());
                if (checkDelete.isChecked()) {
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                // Rebinds every row so that each checkbox is reset from selectedList.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }
            });
            // A click on the checkbox itself has already toggled it before this listener runs, so
            // the new state is read rather than flipped again.
            checkDelete.setOnClickListener(v -> {
                if (((CheckBox) v).isChecked()) {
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

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;

        /**
         * Binds the section title and status icon from the header layout; onBindViewHolder always
         * hides the icon.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }

    private enum ViewType {
        TYPE_HEADER,
        TYPE_CONTACT
    }

    /**
     * Each call first resets the shown rows to clones of the unfiltered snapshot and refreshes the
     * view, then returns a new Filter.
     */
    @Override
    public Filter getFilter() {

        dataList = (ArrayList<Object>) oriDataList.clone();
        viewTypes = (ArrayList<ViewType>) oriViewType.clone();
        notifyDataSetChanged();

        Filter myFilter = new Filter() {
            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is the map built by performFiltering, holding both lists under
                // the PARAM keys.
                HashMap<String, Object> mapFilterData = (HashMap<String, Object>) results.values;
                // Clearing is harmless to the snapshot because dataList is always a clone. When
                // the search text is empty, the map holds oriDataList itself, and rows are copied
                // from it into the cleared list.
                dataList.clear();
                viewTypes.clear();
                for (Object object : (List<Object>) mapFilterData.get(PARAM_DATA)) {
                    dataList.add(object);
                }
                for (ViewType type : (List<ViewType>) mapFilterData.get(PARAM_VIEW_TYPE)) {
                    viewTypes.add(type);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The query is lowercased once, and each comparison in findContactWithString
                // lowercases the candidate name to match.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                // Non-empty text searches each source separately and rebuilds through
                // handleDataList, so only sections with matches get headers. The secret-base row
                // is prepended whenever the flag is set, whatever the query. For example, one
                // matching favorite and two matching contacts give a favorites header, one
                // favorite, a contacts header and two contacts.
                if (constraint.toString().length() > 0) {
                    HashMap<String, Object> mapFilterData = new HashMap<>();
                    ArrayList<Object> tempList = new ArrayList<>();
                    ArrayList<ViewType> tempTypes = new ArrayList<>();

                    // search for favorite
                    ArrayList<Object> favSearchData = findContactWithString(favList, filterString);
                    // search for recent
                    ArrayList<Object> recentSearchData = findContactWithString(recentList, filterString);
                    // search for group
                    ArrayList<GroupInfo> groupSearchData = findContactWithString(groupList, filterString);
                    // search for contact
                    ArrayList<Contact> contactSearchData = findContactWithString(contactList, filterString);

                    handleDataList(tempList, tempTypes, favSearchData, recentSearchData, groupSearchData, contactSearchData);
                    mapFilterData.put(PARAM_DATA, tempList);
                    mapFilterData.put(PARAM_VIEW_TYPE, tempTypes);
                    results.values = mapFilterData;
                    results.count = tempList.size();

                } else {
                    // Empty text hands back the snapshot lists themselves; publishResults copies
                    // their contents.
                    HashMap<String, Object> mapFilterData = new HashMap<>();
                    mapFilterData.put(PARAM_DATA, oriDataList);
                    mapFilterData.put(PARAM_VIEW_TYPE, oriViewType);
                    results.values = mapFilterData;
                    results.count = oriDataList.size();
                }

                return results;
            }

            // Keeps, in their original order, contacts whose display name contains the query, and
            // groups whose JSON title, or raw name when parsing fails, contains it. Entries of any
            // other type, such as ChatRoom objects in the recent list, match neither branch and so
            // never appear in search results.
            private <T> ArrayList<T> findContactWithString(ArrayList<T> oriContact, String filterString) {
                ArrayList<T> search = new ArrayList<>();
                for (T tempContact : oriContact) {
                    if (tempContact instanceof Contact) {
                        if (((Contact) tempContact).getNameForDisplay().toLowerCase().contains(filterString.toLowerCase())) {
                            search.add(tempContact);
                        }
                    } else if (tempContact instanceof GroupInfo) {
                        GroupInfo group = (GroupInfo) tempContact;
                        try {
                            JsonParser jsonParser = new JsonParser();
                            JsonObject object = jsonParser.parse(group.getGroupName()).getAsJsonObject();
                            if (object.get("title").getAsString().toLowerCase().contains(filterString)) {
                                search.add(tempContact);
                            }
                        } catch (Exception err) {
                            if (group.getGroupName().toLowerCase().contains(filterString)) {
                                search.add(tempContact);
                            }
                        }
                    }
                }
                return search;
            }
        };
        return myFilter;
    }

    /**
     * Receives the live selection list after every checkbox change.
     */
    public interface EventListener {
        void checkedChange(ArrayList<Object> checkedList);
    }

    /**
     * Returns the adapter's own list, so later taps keep changing what the caller holds.
     */
    public ArrayList<Object> getSelectContact() {
        return selectedList;
    }

    /**
     * True exactly when a file exists at the given path.
     */
    private boolean checkPhotoExists(String photoFile) {
        File file = new File(photoFile);
        return file.exists();
    }
}
