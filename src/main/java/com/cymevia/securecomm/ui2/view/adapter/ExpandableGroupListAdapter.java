/*
 * Backs an Android expandable list with two fixed sections, tags first and then friends, where
 * friends can be ticked into a shared selection while tags are opened through a click callback.
 * The constructor and setDataList keep only friend contacts that are not the signed-in account and
 * are not blocked, and store unfiltered snapshots beside the lists shown. getFilter matches
 * friends by display name and writes the result into the shown lists, which the getGroup/getChild
 * methods read. Checkbox changes update selectList, which is keyed by account name, then call
 * OnMemberListChangeListener so the host can read getCheckedMemeberList.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Group positions map directly to Type ordinals (0 is TAG, 1 is FRIEND), so sectionList and the
 * Type constants must stay in the same order and length.
 */
public class ExpandableGroupListAdapter extends BaseExpandableListAdapter implements Filterable {
    private static final String TAG = "ExpandableGroupListAdapter";
    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the two localized section titles; its length fixes
     * getGroupCount at two.
     */
    private String[] sectionList = {"", ""};
    private ArrayList<Integer> memberCount;
    private Context context;
    private OnMemberListChangeListener listener;
    /**
     * The list shown in the tag section; filtering clears and refills it, while oriTagBeanList
     * holds the unfiltered tags restored by an empty search.
     */
    private ArrayList<TagBean> tagBeanList;
    private ArrayList<TagBean> oriTagBeanList;
    /**
     * Rows of the friend section after filtering; oriFriendList is the full filtered-by-rules
     * snapshot that searches match against.
     */
    private ArrayList<Contact> friendList;
    private ArrayList<Contact> oriFriendList;
    /**
     * Checked contacts, compared by account name rather than by object identity, so a contact
     * rebuilt from fresh data still shows as checked.
     */
    private ArrayList<Contact> selectList;
    private ArrayList<TagBean> selectTagList;
    private String account;
    public static enum Type {
        TAG, FRIEND
    };
    /**
     * Passed to ImageCache as the size key when reading a contact's cached thumbnail.
     */
    private static final int thumbSize = 36;
    /**
     * Keys of the map that performFiltering hands to publishResults.
     */
    private static final String PARAM_TAG_INFO = "PARAM_TAG_INFO";
    private static final String PARAM_CONTACT = "PARAM_CONTACT";

    public ExpandableGroupListAdapter(ArrayList<TagBean> tagBeanList, ArrayList<Contact> members, Context context, String accountName) {
        // Must be set before handleFriendList runs, because that method drops the contact whose
        // account name equals this value.
        this.account = accountName;
        handleFriendList(members);
        this.inflater = LayoutInflater.from(context);
        this.tagBeanList = tagBeanList;
        this.oriTagBeanList = new ArrayList<>(tagBeanList);
        this.memberCount = new ArrayList<>();
        this.context = context;
        this.selectList = new ArrayList<>();
        this.selectTagList = new ArrayList<>();
        sectionList = new String[]{context.getString(R.string.item_tags_title), context.getString(R.string.item_contacts)};
    }

    /**
     * Rebuilds friendList from the raw members, keeping a contact only if it is not the own
     * account, is a friend, and is not blocked; e.g. of three members where one is self and one
     * blocked, a single row remains.
     */
    private void handleFriendList(ArrayList<Contact> members) {
        friendList = new ArrayList<>();

        for (Contact c : members) {
            if (!c.getAccountName().equals(account)) {
                if (c.isFriend()) {
                    if (!c.getBlock()) {
                        friendList.add(c);
                    }
                }
            }
        }
        // A separate copy, so later clearing of friendList during filtering leaves this snapshot
        // intact.
        oriFriendList = new ArrayList<>(friendList);
    }

    /**
     * Replaces both data sets and redraws; any ongoing search result is dropped and the full lists
     * are shown.
     */
    public void setDataList(ArrayList<TagBean> tagBeanList, ArrayList<Contact> members) {
        this.tagBeanList = tagBeanList;
        // The adapter works on its own copy, so clearing it during filtering leaves the caller's
        // list intact. oriTagBeanList keeps the unfiltered tags that searches restore from.
        this.tagBeanList = new ArrayList<>(tagBeanList);
        this.oriTagBeanList = new ArrayList<>(tagBeanList);
        handleFriendList(members);
        memberCount.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Each call first gives friendList a fresh copy of the full friend snapshot and tagBeanList a
     * copy of itself, so the clear() calls in publishResults never empty oriFriendList or a list
     * the caller passed in.
     */
    public Filter getFilter() {
        friendList = (ArrayList<Contact>)this.oriFriendList.clone();
        tagBeanList = (ArrayList<TagBean>)this.tagBeanList.clone();
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A non-empty query matches only friends, by case-insensitive substring of the
                // display name; e.g. "ann" matches "Joanna".
                if (constraint != null && constraint.toString().length() > 0) {
                    List<Contact> filterContactList = new ArrayList<>();

                    for (Contact contact : oriFriendList) {
                        System.out.println("search:" + contact.getNameForDisplay() + " x " + constraint.toString());
                        if (contact.getNameForDisplay().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterContactList.add(contact);
                        }
                    }

                    // No tags are put in the result, so during a search the tag section has no
                    // children and getGroupView hides it.
                    List<TagBean> filterTags = new ArrayList<>();
                    HashMap<String, Object> hmap = new HashMap<>();
                    hmap.put(PARAM_TAG_INFO, filterTags);
                    hmap.put(PARAM_CONTACT, filterContactList);
                    filterResults.values = hmap;
                    // Count equals the number of matching friends, since the tag list is empty
                    // here.
                    filterResults.count = filterTags.size() + filterContactList.size();;
                } else {
                    // An empty or null query restores both unfiltered snapshots.
                    HashMap<String, Object> hmap = new HashMap<>();
                    hmap.put(PARAM_TAG_INFO, ExpandableGroupListAdapter.this.oriTagBeanList);
                    hmap.put(PARAM_CONTACT, ExpandableGroupListAdapter.this.oriFriendList);
                    filterResults.values = hmap;
                    filterResults.count = ExpandableGroupListAdapter.this.oriTagBeanList.size() + ExpandableGroupListAdapter.this.oriFriendList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both shown lists are emptied and refilled in place, so the same list objects
                // stay referenced by the adapter and its listeners.
                ExpandableGroupListAdapter.this.friendList.clear();
                ExpandableGroupListAdapter.this.tagBeanList.clear();
                HashMap<String, Object> hmap = (HashMap<String, Object>)results.values;
                if (hmap != null) {
                    List<Contact> filterContact = (List<Contact>)hmap.get(PARAM_CONTACT);
                    for (Contact c : filterContact) {
                        ExpandableGroupListAdapter.this.friendList.add(c);
                    }

                    List<TagBean> filterTagList = (List<TagBean>)hmap.get(PARAM_TAG_INFO);
                    for (TagBean tagBean : filterTagList) {
                        ExpandableGroupListAdapter.this.tagBeanList.add(tagBean);
                    }
                }
                ExpandableGroupListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getGroupCount() {
        return sectionList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // The position is used as an enum ordinal, so a position outside 0..1 throws before the
        // else branch is reached.
        if (Type.values()[groupPosition] == Type.TAG) {
            return tagBeanList.size();
        } else if (Type.values()[groupPosition] == Type.FRIEND) {
            return friendList.size();
        } else {
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return sectionList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(Type.values()[groupPosition] == Type.TAG) {
            return tagBeanList.get(childPosition);
        } else if (Type.values()[groupPosition] == Type.FRIEND) {
            return friendList.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Children are identified by tag id or contact id; with hasStableIds returning false, the list
     * does not rely on these staying tied to a row.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (Type.values()[groupPosition] == Type.TAG) {
            return tagBeanList.get(childPosition).getTagId();
        } else if (Type.values()[groupPosition] == Type.FRIEND) {
            return friendList.get(childPosition).getId();
        } else {
             return -1;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {

        // A section with no rows returns a bare FrameLayout so that no header is drawn for it.
        boolean isHide = (Type.values()[groupPosition] == Type.TAG && tagBeanList.size() == 0) ||
                (Type.values()[groupPosition] == Type.FRIEND && friendList.size() == 0);
        if (isHide) {
            /* If there is no data in group, hide this section by FrameLayout.
               And don't inflate the section layout */
            return new FrameLayout(context);
        }

        ContactSectionHolder contactSectionHolder;

        // A recycled FrameLayout came from a hidden section and carries no holder, so the header
        // layout is inflated again instead of reading its tag.
        if (convertView == null || convertView instanceof FrameLayout) {
            contactSectionHolder = new ContactSectionHolder();
            convertView = inflater.inflate(R.layout.item_section2, viewGroup, false);
            contactSectionHolder.textSection = convertView.findViewById(R.id.textSection);
            contactSectionHolder.status = convertView.findViewById(R.id.status);
        } else {
            contactSectionHolder = (ContactSectionHolder) convertView.getTag();
        }
        int count = 0;
        switch (Type.values()[groupPosition]) {
            case TAG:
                count = tagBeanList.size();
                break;
            case FRIEND:
                count = friendList.size();
                break;
        }

        // The title is used as a format pattern with the row count as argument; a title without a
        // placeholder shows unchanged because extra arguments are ignored.
        contactSectionHolder.textSection.setText(String.format(sectionList[groupPosition], count));
        if (isExpanded) {
            contactSectionHolder.status.setImageResource(R.drawable.ic_expand_arrow_up);
        } else {
            contactSectionHolder.status.setImageResource(R.drawable.ic_expand_arrow_down);
        }

        convertView.setTag(contactSectionHolder);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        ContactHolder holder;

        // A recycled view is reused only when it holds a ContactHolder; otherwise the member row
        // layout is inflated and its subviews are cached in a new holder.
        if (convertView != null && convertView.getTag() instanceof ContactHolder) {
            holder = (ContactHolder) convertView.getTag();
        }
        else {
            holder = new ContactHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tag_member, viewGroup, false);
            // The checkbox container is made visible once at inflation; per row, only the checkbox
            // itself is shown or hidden below.
            convertView.findViewById(R.id.checkboxFrame).setVisibility(View.VISIBLE);
            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.imgGroupIcon = convertView.findViewById(R.id.imgGroupIcon);
            holder.textStatus = convertView.findViewById(R.id.textStatus);
            holder.imgGo = convertView.findViewById(R.id.imgGo);
        }
        if (Type.values()[groupPosition] == Type.FRIEND) {
            boolean isCheck = false;
            // The row is checked when selectList holds a contact with the same account name.
            for (Contact c : selectList) {
                if (c.getAccountName().equals(friendList.get(childPosition).getAccountName())) {
                    isCheck = true;
                    break;
                }
            }

            // The old listener is removed first, otherwise setChecked on a recycled view would
            // fire the previous row's listener and change the selection for the wrong contact.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(isCheck);
        }

        if(Type.values()[groupPosition] == Type.TAG) {
            holder.tagBean = tagBeanList.get(childPosition);
            holder.textStatus.setVisibility(View.GONE);
            holder.group = null;
            holder.contact = null;
            holder.mainFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            holder.textDisplayName.setText(holder.tagBean.getTagName());
            holder.imgMemberThumb.setImageResource(R.drawable.ic_tag);
            holder.imgGroupIcon.setVisibility(View.GONE);
            holder.imgGo.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            // A final local copy lets the click lambda read the tag bound to this row.
            ContactHolder clickHolder = holder;
            // Tag rows have no checkbox; a click is passed to the listener, which must already be
            // set.
            convertView.findViewById(R.id.mainFrame).setOnClickListener(view  -> {
                listener.onTagItemClick(clickHolder.tagBean);
            });
        } else if (Type.values()[groupPosition] == Type.FRIEND) {

            holder.textStatus.setVisibility(View.GONE);
            holder.group = null;
            holder.tagBean = null;
            holder.mainFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            holder.contact = friendList.get(childPosition);
            holder.textDisplayName.setText(holder.contact.getNameForDisplay());
            setThumbView(holder, holder.contact);
            holder.imgGroupIcon.setVisibility(View.GONE);
            holder.imgGo.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);

            // Clicking anywhere on a friend row toggles its checkbox, which then runs the listener
            // attached by setCheckBoxListener.
            convertView.findViewById(R.id.mainFrame).setOnClickListener(view  -> {
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                checkBox.toggle();
            });
            setCheckBoxListener(holder, Type.values()[groupPosition], childPosition);

        }
        convertView.setTag(holder);
        return convertView;

    }

    private void setThumbView(ContactHolder holder, Contact c){
        // Cancels any image load still pending for this recycled view, so a late result cannot
        // overwrite the thumbnail of the new contact.
        GlideApp.with(context).clear(holder.imgMemberThumb);
        // Bot accounts show the default official avatar at once, then load their photo from the
        // remote store with rounded corners, falling back to the same avatar on error.
        if(holder.contact.isBotAccount()) {
            holder.imgMemberThumb.setImageResource(Tools.getResourceId(context,R.attr.drawable_avatar_offcial));
            if(holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length()>0) {
                GlideApp.with(context).
                        load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey()).
                        error(Tools.getResourceId(context,R.attr.drawable_avatar_offcial)).
                        transform(new GlideRoundTransform(4)).
                        into(holder.imgMemberThumb);
            }
        } else {
            Bitmap bmpPhoto = null;
            // Other contacts use the local thumbnail from the image cache only when a photo key is
            // set and the file exists; otherwise, or when the cache returns null, a placeholder
            // from ImageCache.getPhoto built from account and display name is shown.
            if (holder.contact != null && holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (photo != null) {
                    holder.imgMemberThumb.setImageBitmap(photo);
                } else {
                    Bitmap defBmp = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(defBmp);
                }
            } else {
                bmpPhoto = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(bmpPhoto);
            }
        }
    }

    /**
     * Binds the checkbox of row pos to the selection lists; pos indexes the current tagBeanList or
     * friendList, so it stays valid only until the next filter or data change.
     */
    private void setCheckBoxListener(ContactHolder holder, Type type, int pos) {
        holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (type == Type.TAG) {
                // For a tag, the tag itself is added to or removed from selectTagList by tag id,
                // keeping at most one entry per id.
                boolean isExs = false;
                for (TagBean tagBean : selectTagList) {
                    if (tagBean.getTagId() == tagBeanList.get(pos).getTagId()) {
                        isExs = true;
                        break;
                    }
                }
                if (isExs) {
                    if (!isChecked) {

                        for (Iterator<TagBean> iterator = selectTagList.iterator(); iterator.hasNext(); ) {
                            TagBean tagBean = iterator.next();
                            if (tagBean.getTagId() == tagBeanList.get(pos).getTagId()) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    if (isChecked) {
                        selectTagList.add(tagBeanList.get(pos));

                    }
                }

                // Only members with contact type 1 are mirrored into selectList: checking adds
                // matching contacts from the current friendList, unchecking removes one entry with
                // that account name.
                for (TagContactBean tagContactBean : tagBeanList.get(pos).getTagMembers()) {
                    if (tagContactBean.getContactType() == 1) {

                        boolean isExsContact = false;
                        for (Contact c : selectList) {
                            if (c.getAccountName().equals(tagContactBean.getUserName())) {
                                isExsContact = true;
                                break;
                            }
                        }
                        if (isExsContact) {
                            if (!isChecked) {

                                for (Iterator<Contact> iterator = selectList.iterator(); iterator.hasNext(); ) {
                                    Contact c = iterator.next();
                                    if (c.getAccountName().equals(tagContactBean.getUserName())) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (isChecked) {
                                for (Contact c : friendList) {
                                    if (c.getAccountName().equals(tagContactBean.getUserName())) {
                                        selectList.add(c);
                                    }
                                }
                            }
                        }
                    }
                }
                // Redraws so that friend rows reflect members added or removed through the tag.
                notifyDataSetChanged();
            } else if (type == Type.FRIEND) {
                // For a friend, a check adds the contact only if no entry with its account name
                // exists, and an uncheck removes the first such entry.
                boolean isExsContact = false;
                for (Contact c : selectList) {
                    if (c.getAccountName().equals(friendList.get(pos).getAccountName())) {
                        isExsContact = true;
                        break;
                    }
                }
                if (isExsContact) {
                    if (isChecked == false) {

                        for (Iterator<Contact> iterator = selectList.iterator(); iterator.hasNext(); ) {
                            Contact c = iterator.next();
                            if (c.getAccountName().equals(friendList.get(pos).getAccountName())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    if (isChecked) {
                        selectList.add(friendList.get(pos));
                    }
                }
            }

            // Fires after every checkbox change, whether or not the selection actually changed.
            if (listener != null) {
                listener.onMemberListChange();
            }
        });
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Adopts the given list itself as the selection, so later checks and unchecks change the
     * caller's list directly.
     */
    public void setCheckedMemberList(ArrayList<Contact> checkedList) {
        this.selectList = checkedList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<Contact>getCheckedMemeberList() {
        return selectList;
    }

    public void setOnMemberChangListener(OnMemberListChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host: onMemberListChange follows checkbox changes, and onTagItemClick
     * follows clicks on tag rows.
     */
    public interface OnMemberListChangeListener {
        void onMemberListChange();
        void onTagItemClick(TagBean tag);
    }

    /**
     * Reports whether a file exists at the given path.
     */
    private boolean checkPhotoExists(String finePath) {
        return new File(finePath).exists();
    }
}
