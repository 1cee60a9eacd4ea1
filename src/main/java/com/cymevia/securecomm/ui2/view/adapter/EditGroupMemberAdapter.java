/*
 * Builds a sectioned, checkable list of contacts for a RecyclerView. The constructor splits the
 * contacts into friends and non-friends, puts a header string before each group, and fills two
 * parallel lists: dataList holds the items and viewTypes holds the ordinals. These two lists must
 * stay the same length and line up index by index. A snapshot of both is taken at construction,
 * and filtering rebuilds the visible lists from that snapshot by matching display names. Tapping a
 * contact row toggles it in selectList, reports the selection to the listener, and rebinds all
 * rows so each checkbox reflects membership.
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

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditGroupMemberAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = "EditGroupMemberAdapter";
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";

    private Context context;
    private ArrayList<Contact> contactList;
    private NewMessageEventListener listener;
    /**
     * Section labels: index 0 is placed before the friends and index 1 before the non-friends.
     * They are shown through toString() in onBindViewHolder.
     */
    private String[] groupList = {"Member", "Non-friend Members"};
    /**
     * Entry i of dataList is shown with the view type at viewTypes.get(i), so every add, clear or
     * replace must touch both lists together.
     */
    private ArrayList<Object> dataList;
    private ArrayList<Integer> viewTypes;
    private ArrayList<Contact> selectList;
    /**
     * The full unfiltered rows. Both filter branches read from them, so they must not be cleared
     * or changed.
     */
    private ArrayList<Object> oriDataList;
    private ArrayList<Integer> oriViewType;
    private String account;
    /**
     * Passed to ImageCache.getBitmap as a string when a thumbnail file is found.
     */
    private final static int thumbSize = 36;

    public EditGroupMemberAdapter(Context context, @NonNull ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        this.contactList = contactList;
        this.viewTypes = new ArrayList<>();
        this.dataList = new ArrayList<>();
        this.selectList = new ArrayList<>();
        // sortData must fill the lists before the clones below, or the snapshot would be empty and
        // every filter would show nothing. The clones are shallow, so the snapshot shares the same
        // Contact objects.
        sortData(contactList);
        this.oriDataList = (ArrayList<Object>) dataList.clone();
        this.oriViewType = (ArrayList<Integer>) viewTypes.clone();
    }

    /**
     * The listener may stay null; onClick checks for null, so selection still works without one.
     */
    public void setEventListener(NewMessageEventListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps input order within each group. Example: [A friend, B non-friend, C friend] gives
     * dataList ["Member", A, C, "Non-friend Members", B] with viewTypes [H, C, C, H, C]. Both
     * headers are added even when a group is empty.
     */
    private void sortData(ArrayList<Contact> contactList) {
        ArrayList<Contact> friendLists = new ArrayList<>();
        ArrayList<Contact> _friendLists = new ArrayList<>();
        for (Contact contact : contactList) {
            if (contact.isFriend()) {
                friendLists.add(contact);
            } else {
                _friendLists.add(contact);
            }
        }
        //store member
        this.viewTypes.add(ViewType.TYPE_HEADER.ordinal());
        dataList.add(groupList[0]);
        for (Contact contact : friendLists) {
            viewTypes.add(ViewType.TYPE_CONTACT.ordinal());
            dataList.add(contact);
        }

        //add non-friend member to list
        viewTypes.add(ViewType.TYPE_HEADER.ordinal());
        dataList.add(groupList[1]);
        for (Contact contact : _friendLists) {
            viewTypes.add(ViewType.TYPE_CONTACT.ordinal());
            dataList.add(contact);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (int) this.viewTypes.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Any view type other than the header ordinal gets a contact row.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section2, parent, false));
        } else {
            return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_delect_contact2, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.textHeader.setText(dataList.get(position).toString());
            headerViewHolder.imgStatus.setVisibility(View.INVISIBLE);

        } else if (holder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            Contact contact = (Contact) dataList.get(position);
            // Avatar choice: when a photo key is set and the "s" thumbnail file exists, the cached
            // bitmap of that file is used. A null bitmap, a missing file or no photo key all fall
            // back to ImageCache.getPhoto, keyed by account name and display name.
            if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                boolean found = PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account));
                if (!found) {
                    Bitmap bitmap = ImageCache.getInstance()
                            .getPhoto(contact.getAccountName()
                                    , contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = ImageCache.getInstance()
                            .getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)
                                    , String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap2 = ImageCache.getInstance()
                                .getPhoto(contact.getAccountName()
                                        , contact.getNameForDisplay());
                        ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap2);
                    }
                }

            } else {
                Bitmap bitmap = ImageCache.getInstance()
                        .getPhoto(contact.getAccountName()
                                , contact.getNameForDisplay());
                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
            }
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            // The checked state is worked out from selectList on every bind rather than kept in
            // the view, so recycled holders never keep a stale tick.
            viewHolder.checkDelete.setChecked(selectList.contains(dataList.get(position)));
            viewHolder.textContact.setText(((Contact) dataList.get(position)).getNameForDisplay());
        }
    }

    @Override
    public int getItemCount() {
        return this.dataList.size();
    }

    @Override
    public Filter getFilter() {
        // The visible lists are reset to fresh copies of the snapshot. Because dataList is a copy,
        // the clear() in publishResults cannot empty oriDataList, even when the results map points
        // at oriDataList itself.
        this.dataList = (ArrayList<Object>) oriDataList.clone();
        this.viewTypes = (ArrayList<Integer>) oriViewType.clone();
        notifyDataSetChanged();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The map built in performFiltering, with PARAM_DATA for the items and
                // PARAM_VIEW_TYPE for their ordinals.
                HashMap<String, List<?>> map = (HashMap<String, List<?>>) results.values;
                dataList.clear();
                viewTypes.clear();
                // Copying element by element into the existing lists keeps them separate objects
                // from the snapshot lists.
                for (Object i : map.get(PARAM_DATA)) {
                    dataList.add(i);
                }
                for (Integer j : (List<Integer>) map.get(PARAM_VIEW_TYPE)) {
                    viewTypes.add(j);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are lowercased, so the match ignores case; "an" matches "Anna" and
                // "Dan".
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                Object obj = null;

                // An empty constraint gives back the whole snapshot unchanged.
                if (constraint.toString().length() > 0) {
                    HashMap<String, List<?>> hashMap = new HashMap<>();
                    List<Object> filterData = new ArrayList<>();
                    List<Object> filterViewType = new ArrayList<>();
                    // This reads oriDataList, the full snapshot, which nothing changes after construction.
                    for (int i = 0; i < oriDataList.size(); i++) {
                        obj = oriDataList.get(i);
                        if (obj instanceof Contact) {
                            if (((Contact) obj).getNameForDisplay().toLowerCase().contains(filterString)) {
                                filterData.add(obj);
                                filterViewType.add(ViewType.TYPE_CONTACT.ordinal());
                            }
                        } else {
                            // obj is a string --> header
                            filterData.add(obj);
                            filterViewType.add(ViewType.TYPE_HEADER.ordinal());
                        }
                    }

                    hashMap.put(PARAM_DATA, filterData);
                    hashMap.put(PARAM_VIEW_TYPE, filterViewType);
                    results.values = hashMap;
                    // The count includes header rows, so it is never below the number of headers
                    // in the snapshot.
                    results.count = filterData.size();
                } else {
                    HashMap<String, List<?>> hashMap = new HashMap<>();
                    hashMap.put(PARAM_DATA, oriDataList);
                    hashMap.put(PARAM_VIEW_TYPE, oriViewType);
                    results.values = hashMap;
                    results.count = oriDataList.size();
                }
                return results;
            }
        };
    }

    /**
     * Tapping the whole row, the checkbox frame or the checkbox itself all go to the same toggle
     * in onClick.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgMemberThumb;
        TextView textContact;
        RelativeLayout itemFrame;
        RelativeLayout checkBoxFrame;
        CheckBox checkDelete;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            itemFrame = itemView.findViewById(R.id.itemFrame);
            checkBoxFrame = itemView.findViewById(R.id.checkboxFrame);
            checkDelete = itemView.findViewById(R.id.checkDelete);

            checkBoxFrame.setOnClickListener(this);
            itemFrame.setOnClickListener(this);
            checkDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Header rows ignore clicks. The layout position indexes dataList and viewTypes as
            // they are after the latest filter.
            if (viewTypes.get(getLayoutPosition()) != ViewType.TYPE_HEADER.ordinal()) {
                if (selectList.contains(dataList.get(getLayoutPosition()))) {
                    // remove and contains match by Contact.equals, so the toggle works for equal
                    // entries as well as for the same object.
                    selectList.remove(dataList.get(getLayoutPosition()));
                } else {
                    selectList.add((Contact) dataList.get(getLayoutPosition()));
                }

                if (listener != null) {
                    // The listener is given the adapter's own selectList, the same object that
                    // later taps keep changing.
                    listener.onContactChange(selectList);
                }

                // A full rebind updates every checkbox, including the row that was just tapped.
                notifyDataSetChanged();
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }

    /**
     * Called after each toggle with the current selection.
     */
    public interface NewMessageEventListener {
        void onContactChange(ArrayList<Contact> deleteLists);
    }

    /**
     * Only ordinal() values are stored and compared, so the order of the constants fixes the
     * integers given to RecyclerView.
     */
    enum ViewType {
        TYPE_HEADER, TYPE_CONTACT
    }

    /**
     * Reports only whether something exists at the path, using File.exists.
     */
    private boolean checkPhotoExists(String path) {
        File file = new File(path);
        return file.exists();
    }
}
