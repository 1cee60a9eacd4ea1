/*
 * Lists a user's groups and contacts under section headers, each with a thumbnail, display name
 * and checkbox, and tracks which entries the user has ticked. The rows live in two parallel lists:
 * dataList holds a header string or a data object per row, and viewTypes holds that row's kind, so
 * every position must stay in step across both. The constructor builds the rows once and keeps
 * copies for restoring after a search. The Filter from getFilter rebuilds both lists from the
 * source groups and contacts on each query. Clicks on a row or its checkbox edit the shared
 * selectedList, rebind all rows and report the live selection to the optional EventListener.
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

import androidx.annotation.NonNull;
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
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder must cast holders itself, choosing
 * the cast from the item view type.
 */
public class PickContactAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Map keys the Filter uses to carry the row objects and their matching view types from
     * performFiltering to publishResults.
     */
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";
    /**
     * Passed as text to ImageCache.getBitmap alongside a thumbnail path; the own-account row
     * passes half of it, 18.
     */
    private static final int thumbSize = 36;
    private Context context;
    private ArrayList<Object> dataList;
    private ArrayList<ViewType> viewTypes;
    /**
     * Holds the same object references that appear in dataList, so contains and remove match rows
     * by equals and the ticks survive filtering.
     */
    private ArrayList<Object> selectedList;
    private String account;
    /**
     * Shallow copies of the first build, holding the same element objects, restored by getFilter
     * and handed back for an empty query.
     */
    private ArrayList<Object> oriDataList;
    private ArrayList<ViewType> oriViewType;
    private ArrayList<GroupInfo> groupList;
    private ArrayList<Contact> contactList;
    private boolean isSingleChoice = false;
    private EventListener listener;

    /**
     * The rows are built before the copies are taken, so the copies hold the full unfiltered list
     * including headers.
     */
    public PickContactAdapter(Context context, ArrayList<GroupInfo> groupList, ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        this.groupList = groupList;
        this.contactList = contactList;
        dataList = new ArrayList<>();
        viewTypes = new ArrayList<>();
        selectedList = new ArrayList<>();
        handleDataList(dataList, viewTypes, groupList, contactList);
        oriDataList = (ArrayList<Object>) dataList.clone();
        oriViewType = (ArrayList<ViewType>) viewTypes.clone();
    }

    /**
     * In single-choice mode each new tick clears any earlier selection first, so at most one entry
     * stays selected through the click handlers.
     */
    public void setSingleChoice(boolean isSingleChoice) {
        this.isSingleChoice = isSingleChoice;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Appends rows to the given lists in place: a header then every group, then a header then
     * every contact, with a view type added for each row. A null or empty source adds neither
     * header nor rows. For example, 2 groups and 3 contacts give 7 rows: header at 0, groups at 1
     * and 2, header at 3, contacts at 4 to 6.
     */
    private void handleDataList(ArrayList<Object> paramDataList,
            ArrayList<ViewType> paramViewTypes,
            ArrayList<GroupInfo> paramGroupList,
            ArrayList<Contact> paramConList) {

        if (paramGroupList != null && paramGroupList.size() > 0) {
            paramDataList.add(context.getString(R.string.groups));
            paramViewTypes.add(ViewType.TYPE_HEADER);
            for (Object object : paramGroupList) {
                paramDataList.add(object);
                paramViewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if (paramConList != null && paramConList.size() > 0) {
            paramDataList.add(context.getString(R.string.title_contact));
            paramViewTypes.add(ViewType.TYPE_HEADER);
            for (Object o : paramConList) {
                paramDataList.add(o);
                paramViewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        Context context = parent.getContext();
        // The viewType value is the enum ordinal supplied by getItemViewType; any value other than
        // the header ordinal gets the contact layout.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            return new HeaderViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_section2, parent, false));
        } else {
            return new ContactViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_delect_contact2, parent, false));
        }

    }

    /**
     * Reads from viewTypes, which must be the same length as dataList for every position
     * getItemCount reports.
     */
    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position).ordinal();
    }

    /**
     * Header rows show the section title with the status icon hidden. Data rows pick a thumbnail
     * and label by the object's class, and in every case the checkbox is set from
     * selectedList.contains so a recycled view shows this row's tick, not the last one's.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
            int position) {

        if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.textHeader.setText(dataList.get(position).toString());
            headerViewHolder.imgStatus.setVisibility(View.INVISIBLE);
        } else if (holder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            Bitmap bitmap;
            // A chat room row looks up its contact by id through the account's database and then
            // follows the same thumbnail rules as a contact row.
            if (dataList.get(position) instanceof  ChatRoom) {
                Contact contact = SecureCommDBManager.getInstance(account)
                        .getContactById(((ChatRoom) dataList.get(position)).getContactId());
                // A stored thumbnail is used only when the contact has a non-empty photo key and
                // the "s" thumbnail file exists; otherwise, or when the cache returns null,
                // ImageCache.getPhoto builds the image from account name and display name.
                if (contact != null && contact.getPhotoKey() != null &&
                        !contact.getPhotoKey().isEmpty() &&
                        PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    bitmap = ImageCache.getInstance()
                            .getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account),
                                    String.valueOf(thumbSize));

                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance()
                                .getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    bitmap = ImageCache.getInstance()
                            .getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }
                ((ContactViewHolder) holder).textContact.setText(contact.getNameForDisplay());
            } else if (dataList.get(position) instanceof Contact) {
                Contact contact = (Contact) dataList.get(position);
                // The row for the signed-in account takes its photo key and nickname from
                // PreferenceUtil instead of the contact record, and its thumbnail path is built
                // with a null account name.
                if (contact.getAccountName().equals(account)) {
                    if (!PreferenceUtil.getInstance()
                            .getThumbKey(account).isEmpty()&&
                            checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        // For the own-account thumbnail the size text is thumbSize / 2, giving
                        // "18", while other rows pass "36".
                        bitmap = ImageCache.getInstance()
                                .getBitmap(PictureUtil.getThumbPath(null, "s", account),
                                        String.valueOf(thumbSize / 2));
                        if (bitmap != null) {
                            ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                        } else {
                            bitmap = ImageCache.getInstance()
                                    .getPhoto(account, PreferenceUtil.getInstance()
                                            .getNickName(account));
                            ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                        }
                    } else {
                        bitmap = ImageCache.getInstance()
                                .getPhoto(account, PreferenceUtil.getInstance()
                                        .getNickName(account));
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    // Same selection as the chat room branch: the saved thumbnail when key and
                    // file are present and the cache loads it, else the generated photo.
                    if (contact != null && contact.getPhotoKey() != null &&
                            !contact.getPhotoKey().isEmpty() &&
                            PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                        bitmap = ImageCache.getInstance()
                                .getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account),
                                        String.valueOf(thumbSize));

                        if (bitmap != null) {
                            ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                        } else {
                            bitmap = ImageCache.getInstance()
                                    .getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                            ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                        }
                    } else {
                        bitmap = ImageCache.getInstance()
                                .getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                }
                ((ContactViewHolder) holder).textContact
                        .setText(((Contact) dataList.get(position)).getNameForDisplay());
            } else if (dataList.get(position) instanceof GroupInfo) {
                GroupInfo group = (GroupInfo) dataList.get(position);

                // Groups use the "m" group thumbnail path keyed by the group id, with
                // ImageCache.getGroupPhoto from id and title as the fallback.
                if (group != null && group.getPhotoKey() != null &&
                        !group.getPhotoKey().isEmpty() &&
                        checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(group.getId()), "m", account))) {
                    bitmap = ImageCache.getInstance()
                            .getBitmap(PictureUtil.getGroupThumbPath(context,
                                    String.valueOf(group.getId()), "m", account), String.valueOf(thumbSize));

                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance()
                                .getGroupPhoto(group.getId(), group.getTitle());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    bitmap = ImageCache.getInstance()
                            .getGroupPhoto(group.getId(), group.getTitle());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }

                // The group name may be a JSON object with a "title" field; a parse failure, a
                // non-object value or a missing title throws and falls back to the raw name. Both
                // paths add the member count, for example {"title":"Team"} with 5 members shows
                // Team (5).
                try{
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(((GroupInfo) dataList.get(position)).getGroupName())
                            .getAsJsonObject();
                    ((ContactViewHolder) holder).textContact
                            .setText(jsonObject.get("title")
                                    .getAsString() + " (" + group.getMemberCount() + ")");
                }catch (Exception e) {
                    ((ContactViewHolder) holder).textContact
                            .setText(((GroupInfo) dataList.get(position)).getGroupName() + " (" + group.getMemberCount() + ")" );
                }

            }

            ((ContactViewHolder) holder).checkDelete.setChecked(selectedList
                    .contains(dataList.get(position)));
        }
    }

    /**
     * Counts header rows as well as data rows, so the count is not the number of selectable
     * entries.
     */
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Each call restores the full lists and refreshes the view before returning a new Filter, so
     * any earlier search result is dropped even before filtering starts.
     */
    @Override
    public Filter getFilter() {
        dataList = (ArrayList<Object>) oriDataList.clone();
        viewTypes = (ArrayList<ViewType>) oriViewType.clone();
        notifyDataSetChanged();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Android's Filter runs publishResults on the UI thread after performFiltering, so
                // the lists behind the adapter are replaced only here. Both are cleared and
                // refilled in place, keeping the two lists the same length.
                HashMap<String, Object> results = (HashMap<String, Object>) filterResults.values;
                dataList.clear();
                viewTypes.clear();

                for (Object o : (List<Object>) results.get(PARAM_DATA)) {
                    dataList.add(o);
                }
                for (ViewType o : (List<ViewType>) results.get(PARAM_VIEW_TYPE)) {
                    viewTypes.add(o);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Both sides of the match are lower-cased with the default locale, so the search
                // ignores case.
                final String textFilter = charSequence.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                // A non-empty query rebuilds rows from the source lists, so headers appear only
                // for sections with at least one match; an empty query hands back the saved full
                // lists.
                if (charSequence.toString().length() > 0) {
                    HashMap<String, Object> results = new HashMap<>();
                    ArrayList<Object> paramDataList = new ArrayList<>();
                    ArrayList<ViewType> paramViewTypes = new ArrayList<>();

                    // The same generic helper serves both lists, since it checks each element's
                    // runtime class instead of the declared type.
                    ArrayList<GroupInfo> newGroupList = findContactWithString(groupList, textFilter);
                    ArrayList<Contact> newContactList = findContactWithString(contactList, textFilter);

                    handleDataList(paramDataList, paramViewTypes, newGroupList, newContactList);

                    results.put(PARAM_DATA, paramDataList);
                    results.put(PARAM_VIEW_TYPE, paramViewTypes);

                    filterResults.values = results;
                    filterResults.count = paramDataList.size();
                } else {
                    HashMap<String, Object> results = new HashMap<>();
                    results.put(PARAM_DATA, oriDataList);
                    results.put(PARAM_VIEW_TYPE, oriViewType);

                    filterResults.values = results;
                    filterResults.count = oriDataList.size();
                }

                return filterResults;
            }

            // Keeps, in order, the elements whose display name or group title contains the query;
            // elements that are neither Contact nor GroupInfo are never kept.
            private <T> ArrayList<T> findContactWithString(ArrayList<T> contactList, String contactName) {
                final ArrayList<T> newSearchView = new ArrayList<>();
                for (T contact : contactList) {
                    if (contact instanceof Contact) {
                        // Contacts match on display name, for example the query "An" becomes "an"
                        // and matches "Diana".
                        if (((Contact) contact).getNameForDisplay().toLowerCase()
                                .contains(contactName.toLowerCase())) {
                            newSearchView.add(contact);
                        }
                    } else if (contact instanceof GroupInfo) {
                        GroupInfo groupInfo = (GroupInfo) contact;
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObject = parser.parse(groupInfo.getGroupName())
                                    .getAsJsonObject();
                            // Groups match on the JSON title, or on the whole raw name when it
                            // cannot be read as JSON with a title, the same rule used when binding
                            // the label.
                            if (jsonObject.get("title")
                                    .getAsString()
                                    .toLowerCase()
                                    .contains(contactName)) {
                                newSearchView.add(contact);
                            }
                        } catch (Exception e) {
                            if (groupInfo.getGroupName()
                                    .toLowerCase()
                                    .contains(contactName)) {
                                newSearchView.add(contact);
                            }
                        }
                    }
                }
                return newSearchView;
            }
        };
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the adapter's
     * selection.
     */
    public ArrayList<Object> getSelectContact() {
        return selectedList;
    }

    /**
     * Ticks every Contact row in the current dataList whose account name equals that of any given
     * contact; group rows are not touched and a null argument changes nothing.
     */
    public void setSelectedContact(ArrayList<Contact> contacts) {
        if (contacts != null) {
            for (Object o : dataList) {
                if (o instanceof Contact) {
                    Contact contact = (Contact) o;
                    for (Contact c : contacts) {
                        // The inner break stops after the first match, so one row is added at most
                        // once per call.
                        if (c.getAccountName().equals(contact.getAccountName())) {
                            selectedList.add(o);
                            break;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Both click handlers index dataList by getLayoutPosition, so they act on the row currently on
     * screen, including after filtering.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        CheckBox checkDelete;

        ContactViewHolder(View v) {
            super(v);
            mainFrame = v.findViewById(R.id.itemFrame);
            imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
            textContact = v.findViewById(R.id.textContact);
            checkDelete = v.findViewById(R.id.checkDelete);

            // A tap on the row flips the checkbox in code first, so the branch below sees the new
            // state just as a tap on the checkbox itself would.
            mainFrame.setOnClickListener(view -> {
                checkDelete.setChecked(!checkDelete.isChecked());
                if (checkDelete.isChecked()) {
                    // Clearing before adding enforces single choice; the full rebind that follows
                    // unticks every other visible row.
                    if (isSingleChoice) {
                        selectedList.clear();
                    }
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    // ArrayList.remove drops the first entry equal to this row's object.
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                // Every row is rebound because a single-choice tap can untick a different row.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }
            });

            checkDelete.setOnClickListener(v1 -> {
                // The checkbox has already toggled itself by the time its click listener runs, so
                // isChecked is the new state.
                if (((CheckBox) v1).isChecked()) {
                    if (isSingleChoice) {
                        selectedList.clear();
                    }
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
     * Holds the section title and a status icon that onBindViewHolder always hides for these rows.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView imgStatus;
        TextView textHeader;

        HeaderViewHolder(View v) {
            super(v);
            textHeader = v.findViewById(R.id.textSection);
            imgStatus = v.findViewById(R.id.status);
        }
    }

    /**
     * Replaces the selection with every Contact row in the current, possibly filtered, dataList;
     * group rows, chat room rows and headers are left out, and no listener is told.
     */
    public void checkAllItem() {
        selectedList.clear();
        for (Object o : dataList) {
            if (o instanceof Contact) {
                selectedList.add(o);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The ordinal of each value is the view type number passed to RecyclerView.
     */
    private enum ViewType {
        TYPE_HEADER, TYPE_CONTACT
    }

    /**
     * Called after each tap with the adapter's live selection list.
     */
    public interface EventListener {
        void checkedChange(ArrayList<Object> contactList);
    }

    /**
     * Checks only that a file exists at the given path.
     */
    private boolean checkPhotoExists(String photoPath) {
        File file = new File(photoPath);
        return file.exists();
    }
}
