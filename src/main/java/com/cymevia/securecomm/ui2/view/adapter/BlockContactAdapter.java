/*
 * Shows a list of contacts as the children of one expandable group and lets the user narrow it by
 * display name. The constructor keeps the given list as the shown rows and takes a shallow copy as
 * the search source. getChildView binds each row's name, status line and thumbnail, and passes
 * clicks to the two listener interfaces. Android's Filter runs performFiltering off the UI thread,
 * then publishResults on the UI thread swaps in a new shown list and refreshes the view.
 * setNewData and removeContact change only the shown list.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlockContactAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    private String account;

    private final static String TAG = BlockContactAdapter.class.getSimpleName();

    private static final String PARAM_FRIEND = "PARAM_FRIEND";

    private String[] groupList;
    private ArrayList<Contact> friendList;
    /**
     * The search source. ArrayList.clone copies the list but not the Contact objects, so it shares
     * contacts with the caller yet keeps the membership and order it had at construction.
     */
    private ArrayList<Contact> oriFriendList;
    private LayoutInflater inflater;

    private static final int thumbSize = 36;
    private EventListener listener;
    private EditListener mEditListener;

    /**
     * Read on every bind to show or hide each row's checkboxFrame.
     */
    private boolean showDelete = false;

    public BlockContactAdapter(Context context, ArrayList<Contact> friendList, String account) {
        this.account = account;
        this.context = context;
        // A single empty-string group holds every contact as a child. getGroupView draws an empty
        // FrameLayout, so no header text is visible.
        groupList = new String[]{""};
        this.friendList = friendList;
        this.oriFriendList = (ArrayList<Contact>) friendList.clone();
        inflater = LayoutInflater.from(context);
    }

    public interface EventListener {
        void onItemClick(Contact contact, int position);
    }

    public interface EditListener {
        void onButtonClick(Contact contact, int position);
    }

    @Override
    public int getGroupCount() {
        return groupList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition is ignored because there is only one group. The count follows the shown
        // list, so a filter with three matches gives three.
        return friendList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return friendList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The contact's own id is returned, but hasStableIds reports false, so the list is told
        // these ids may change between data sets.
        return friendList.get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh empty frame is built on each call and convertView is ignored, so the group row
        // takes no visible space beyond the frame.
        return new FrameLayout(context);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ContactHolder holder;

        // Only a newly inflated row builds a holder and registers the context menu. A recycled row
        // gets its holder back from the tag set just before the return.
        if (convertView == null) {
            holder = new ContactHolder();

            convertView = inflater.inflate(R.layout.item_contact4, parent, false);

            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            holder.textStatus = convertView.findViewById(R.id.textStatus);
            holder.btnEdit = convertView.findViewById(R.id.btn_edit);

            registerContextMenu(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        // Set on every bind because a recycled row may still have the previous visibility.
        convertView.findViewById(R.id.checkboxFrame).setVisibility(showDelete ? View.VISIBLE : View.GONE);

        holder.contact = friendList.get(childPosition);
        holder.textDisplayName.setText(holder.contact.getNameForDisplay());

        // An empty status is hidden rather than set to blank text, so the row collapses to the
        // name alone.
        if (holder.contact.getStatusMessage().isEmpty()) {
            holder.textStatus.setVisibility(View.GONE);
        } else {
            holder.textStatus.setText(holder.contact.getStatusMessage());
            holder.textStatus.setVisibility(View.VISIBLE);
        }

        // The signed-in account's own row uses the account's own thumbnail path (null contact
        // name) and its preference thumb key instead of the contact's photo key. The cached bitmap
        // is sized by thumbSize, 36, and a generated photo is the fallback.
        if (holder.contact.getAccountName().equals(account)) {

            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    holder.imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                // With no thumb key or no file on disk, the generated photo is built from the
                // contact's account name and display name.
                Bitmap photo = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(photo);
            }
        } else {
            // Other contacts need both a non-empty photo key and the thumbnail file on disk before
            // the cache is asked. Otherwise a generated photo is drawn.
            if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() &&
                    checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(photo);
            }
        }

        // Listeners are set again on each bind so the captured childPosition matches the row's
        // current position. holder.contact is read when the click happens, which is the contact
        // most recently bound to this row.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditListener != null) {
                    mEditListener.onButtonClick(holder.contact, childPosition);
                }
            }
        });

        holder.mainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.contact, childPosition);
                }
            }
        });

        convertView.setTag(holder);
        return convertView;
    }

    private void unregisterContextMenu(ContactHolder holder) {
        ((BaseActivity) context).unregisterForContextMenu(holder.textDisplayName);
        ((BaseActivity) context).unregisterForContextMenu(holder.imgMemberThumb);
        ((BaseActivity) context).unregisterForContextMenu(holder.mainFrame);
    }

    /**
     * Each view is tagged with the holder so a context-menu handler can reach the row's contact
     * through getTag.
     */
    private void registerContextMenu(ContactHolder holder) {
        ((BaseActivity) context).registerForContextMenu(holder.textDisplayName);
        ((BaseActivity) context).registerForContextMenu(holder.imgMemberThumb);
        ((BaseActivity) context).registerForContextMenu(holder.mainFrame);

        holder.textDisplayName.setTag(holder);
        holder.imgMemberThumb.setTag(holder);
        holder.mainFrame.setTag(holder);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setEditListener(EditListener mEditListener) {
        this.mEditListener = mEditListener;
    }

    /**
     * Takes the caller's list by reference with no copy. A later empty filter still restores
     * oriFriendList, which this leaves unchanged.
     */
    public void setNewData(ArrayList<Contact> friendItems) {
        this.friendList = friendItems;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Each call replaces friendList with a fresh copy of the shown rows. publishResults swaps
        // in a new list built from the result, and the empty-filter result carries oriFriendList
        // itself. The two must stay separate lists, so that edits to the shown list leave the
        // source intact.
        friendList = new ArrayList<>(friendList);
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                HashMap<String, List<Object>> result = (HashMap<String, List<Object>>) filterResults.values;

                ArrayList<Contact> published = new ArrayList<>();
                List<Object> _result = result.get(PARAM_FRIEND);
                for (Object o : _result) {
                    published.add((Contact) o);
                }
                friendList = published;
                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test in the default locale. For
                // example, "An" becomes "an", which matches both "Anna" and "Joan".
                String filteredStr = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (constraint.toString().length() > 0) {
                    HashMap<String, List<Object>> result = new HashMap<>();
                    List<Object> tempList3 = new ArrayList<>();
                    List<Object> tempList4 = new ArrayList<>();

                    // Matches come from the snapshot taken in the constructor.
                    ArrayList<Contact> source = oriFriendList;
                    for (int i = 0; i < source.size(); i++) {
                        Object _obj = source.get(i);
                        if (((Contact) _obj).getNameForDisplay().toLowerCase().contains(filteredStr)) {
                            tempList3.add(_obj);
                        }
                    }

                    result.put(PARAM_FRIEND, tempList3);
                    filterResults.values = result;
                    filterResults.count = tempList3.size() + tempList4.size();
                } else {
                    HashMap<String, List<Object>> result = new HashMap<>();
                    result.put(PARAM_FRIEND, (List<Object>) (List<?>) oriFriendList);
                    filterResults.values = result;
                    filterResults.count = oriFriendList.size();
                }
                return filterResults;
            }
        };
    }

    /**
     * ArrayList.remove uses equals and drops only the first match. The view is refreshed even when
     * the contact was absent. oriFriendList is not touched.
     */
    public void removeContact(Contact contact) {
        if (friendList.contains(contact)) {
            friendList.remove(contact);
        }
        notifyDataSetChanged();
    }

    /**
     * File.exists is true for any existing path, including a directory.
     */
    private boolean checkPhotoExists(final String FILE_PATH) {
        File file = new File(FILE_PATH);
        return file.exists();
    }
}
