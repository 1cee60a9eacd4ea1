/*
 * Drives an expandable list of exactly five groups: group 0 holds action rows (add member, add
 * official account, invite by link or QR code), groups 1 to 3 hold admins, friend members and
 * non-friend members, and group 4 holds bot accounts. The three member groups show working lists,
 * which the filter rebuilds from the originals by display-name match; the bot list is never
 * filtered. In delete mode, member rows show checkboxes, selections collect in selectedList and
 * each change goes to EventListener.checkedChange. Any other tap goes to onItemClick with its
 * group and child positions. Section headers appear only for non-empty member groups and never
 * while showList is set.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main Group Contact List
 */
public class GroupContactListAdapter extends BaseExpandableListAdapter implements Filterable {
    private static final String TAG = GroupContactListAdapter.class.getSimpleName();

    /**
     * Keys of the map that performFiltering builds and publishResults reads back; both sides must
     * use the same three keys.
     */
    private static final String PARAM_ADMIN = "PARAM_ADMIN";
    private static final String PARAM_FRIEND = "PARAM_FRIEND";
    private static final String PARAM_NONE_FRIEND = "PARAM_NONE_FRIEND";

    /**
     * Passed as text to ImageCache.getBitmap along with the thumbnail path.
     */
    private static final int thumbSize = 36;
    /**
     * Group titles indexed by group position; index 0 stays empty because the action group never
     * draws a header.
     */
    private String[] groupList;
    /**
     * 是否显示多选按钮
     */
    private boolean showDelete = false;
    /**
     * Public mode flag: when true, group 0 has no children and getGroupView returns an empty
     * placeholder for every group.
     */
    public boolean showList = false;
    /**
     * Each working list is what the rows show; each ori list is the unfiltered source that
     * performFiltering searches.
     */
    private ArrayList<Contact> adminList, oriAdminList;
    private ArrayList<Contact> friendList, oriFriendList;
    private ArrayList<Contact> noneFriendList, oriNonFriendList;
    /**
     * Copied at construction and in setBotContactList, and left out of filtering, so group 4
     * always shows every bot.
     */
    private ArrayList<Contact> botContactList, oriBotContactList;
    private ViewGroup.LayoutParams preImageLayoutParams;
    private Context context;
    private String account;
    /**
     * Contacts checked in delete mode; membership uses Contact.equals through contains and remove,
     * and it is cleared only by showDeleteBox(false).
     */
    private ArrayList<Contact> selectedList;
    /**
     * Together with an empty bot list, this enables the add-official-account action row.
     */
    private boolean isAdmin;
    private boolean showInviteByLink;
    private LayoutInflater inflater;
    private EventListener listener;

    /**
     * The three member lists are kept by reference as working lists, and shallow clones become the
     * originals, so later edits to the caller's lists show up until getFilter swaps in new copies;
     * the bot list is copied into both fields instead.
     */
    public GroupContactListAdapter(Context context, ArrayList<Contact> adminList, ArrayList<Contact> friendList, ArrayList<Contact> noneFriendList, ArrayList<Contact> botContactList, String account) {
        showDelete = false;
        showList = false;
        showInviteByLink = false;
        isAdmin = false;
        this.account = account;
        this.context = context;
        groupList = new String[5];
        groupList[0] = "";
        groupList[1] = context.getString(R.string.text_group_admin);
        groupList[2] = context.getString(R.string.section_member);
        groupList[3] = context.getString(R.string.section_non_friend_member);
        groupList[4] = context.getString(R.string.title_offical_accounts);

        this.adminList = adminList;
        // clone copies the list only; the Contact objects are shared with the working list.
        this.oriAdminList = (ArrayList<Contact>) adminList.clone();
        this.friendList = friendList;
        this.oriFriendList = (ArrayList<Contact>) friendList.clone();
        this.noneFriendList = noneFriendList;
        this.oriNonFriendList = (ArrayList<Contact>) noneFriendList.clone();
        this.botContactList = new ArrayList<>(botContactList);
        this.oriBotContactList = new ArrayList<>(botContactList);
        inflater = LayoutInflater.from(context);
        selectedList = new ArrayList<>();

    }

    @Override
    public int getGroupCount() {
        return groupList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 counts its action rows: for example, with invite-by-link on and isShowInviteBot
        // true the result is 1 + 1 + 1 = 3, while showList or delete mode gives 0.
        int count = 0;

        if (groupPosition == 0) {
            if (showList || showDelete) {
                count = 0;
            } else {
                count = 1 + (showInviteByLink ? 1 : 0) + (isShowInviteBot() ? 1 : 0);
            }
        } else if (groupPosition == 1) {
            count = adminList.size();
        } else if (groupPosition == 2) {
            count = friendList.size();
        } else if (groupPosition == 3) {
            count = noneFriendList.size();
        } else if (groupPosition == 4) {
            // Bots cannot be selected, so their group is emptied in delete mode.
            if (showDelete) count = 0;
            else count = botContactList.size();
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Stays null for group 0, whose rows carry no contact.
        Object object = null;

        if (groupPosition == 1) {
            object = adminList.get(childPosition);
        } else if (groupPosition == 2) {
            object = friendList.get(childPosition);
        } else if (groupPosition == 3) {
            object = noneFriendList.get(childPosition);
        } else if (groupPosition == 4) {
            object = botContactList.get(childPosition);
        }
        return object;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses contact ids for member rows and 0 for every action row; hasStableIds reports false,
        // so the list does not rely on these values.
        long groupId = 0;

        if (groupPosition == 1) {
            groupId = adminList.get(childPosition).getId();
        } else if (groupPosition == 2) {
            groupId = friendList.get(childPosition).getId();
        } else if (groupPosition == 3) {
            groupId = noneFriendList.get(childPosition).getId();
        } else if (groupPosition == 4) {
            groupId = botContactList.get(childPosition).getId();
        }

        return groupId;

    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Empty groups, group 0 and showList mode all get a bare FrameLayout, so no visible header
        // takes their place; for example, group 2 with an empty friendList gets a placeholder.
        View view = null;
        // 仅为非空分组显示头部
        if (!showList
                && groupPosition != 0
                && (groupPosition != 1 || !adminList.isEmpty())
                && (groupPosition != 2 || !friendList.isEmpty())
                && (groupPosition != 3 || !noneFriendList.isEmpty())
                && (groupPosition != 4 || (!botContactList.isEmpty() && !showDelete))) {
            ContactSectionHolder holder;
            // The tag check is needed because placeholder FrameLayouts carry no tag and cannot be
            // reused as headers.
            if (convertView != null && convertView.getTag() instanceof ContactSectionHolder) {
                view = convertView;
                holder = (ContactSectionHolder) view.getTag();
            } else {
                holder = new ContactSectionHolder();
                view = inflater.inflate(R.layout.item_section2, parent, false);
                holder.textSection = view.findViewById(R.id.textSection);
                // 隐藏邀请按钮
                view.findViewById(R.id.status).setVisibility(View.INVISIBLE);
            }
            view.setVisibility(View.VISIBLE);
            holder.textSection.setText(groupList[groupPosition]);

            view.setTag(holder);
        } else {
            view = new FrameLayout(context);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Reused views are assumed to carry the ContactHolder tag set at the end of this method,
        // so every branch below resets size, text, tint and visibility that an earlier binding may
        // have changed.
        View view;
        ContactHolder holder;
        if (convertView == null) {
            holder = new ContactHolder();
            view = inflater.inflate(R.layout.item_contact2, parent, false);
            holder.textDisplayName = view.findViewById(R.id.textContact);
            holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
            holder.mainFrame = view.findViewById(R.id.mainFrame);
            holder.checkBox = view.findViewById(R.id.checkDelete);
            holder.textStatus = view.findViewById(R.id.textStatus);
            holder.textPrivileges = view.findViewById(R.id.textPrivileges);
        } else {
            view = convertView;
            holder = (ContactHolder) view.getTag();
        }
        // Action rows tint their icons, so the tint is dropped before any branch sets a new image.
        holder.imgMemberThumb.setImageTintList(null);

        if (groupPosition == 0) {
            // add members or bots
            holder.imgMemberThumb.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imgMemberThumb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.textDisplayName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
            holder.imgMemberThumb.setImageTintList(ColorStateList.valueOf(Tools.getAttrColor(context, R.attr.color_bg_icon_dark_green)));
            view.findViewById(R.id.checkboxFrame).setVisibility(View.GONE);

            // Child 0 is always add member. Child 1 is add official account only when
            // isShowInviteBot holds; any other child is the invite-by-link row. For example, with
            // only invite-by-link enabled the count is 2 and child 1 falls through to the link
            // row.
            if (childPosition == 0) {
                holder.imgMemberThumb.setImageResource(R.drawable.ic_add_member);
                holder.textDisplayName.setText(context.getString(R.string.btn_add_member));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");

                holder.mainFrame.setOnClickListener((View v) -> {
                    // holder.contact is not set for action rows, so it holds whatever an earlier
                    // binding left, or null for a fresh holder; listeners tell these rows apart by
                    // the positions.
                    if (null != listener) listener.onItemClick(holder.contact, groupPosition, childPosition);
                });
            } else if (childPosition == 1 && isShowInviteBot()) {
                holder.imgMemberThumb.setImageResource(R.drawable.ic_offcial_account);
                holder.textDisplayName.setText(context.getString(R.string.item_add_official_account));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");

                holder.mainFrame.setOnClickListener((View v) -> {
                    if (null != listener) listener.onItemClick(holder.contact, groupPosition, childPosition);
                });
            } else {
                holder.imgMemberThumb.setImageResource(R.drawable.ic_link);
                holder.textDisplayName.setText(context.getString(R.string.item_invite_by_link_qrcode));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");
                holder.mainFrame.setOnClickListener((View v) -> {
                    if (null != listener) listener.onItemClick(holder.contact, groupPosition, childPosition);
                });
            }
        } else {
            // member list
            holder.imgMemberThumb.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.contact_image_size);
            holder.imgMemberThumb.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.contact_image_size);
            holder.imgMemberThumb.setImageTintList(null);
            holder.textDisplayName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));

            // Checkboxes appear on member rows only in delete mode; group 4 has no rows then
            // because getChildrenCount returns 0.
            view.findViewById(R.id.checkboxFrame).setVisibility(showDelete ? View.VISIBLE : View.GONE);

            if (groupPosition == 1) {
                holder.contact = adminList.get(childPosition);
            } else if (groupPosition == 2) {
                holder.contact = friendList.get(childPosition);
            } else if (groupPosition == 3) {
                holder.contact = noneFriendList.get(childPosition);
            } else if (groupPosition == 4) {
                holder.contact = botContactList.get(childPosition);
            }
            // Checked state is rebuilt from selectedList on each bind, because recycled rows would
            // otherwise keep another contact's tick.
            holder.checkBox.setChecked(selectedList.contains(holder.contact));

            holder.textDisplayName.setText(holder.contact.getNameForDisplay());
            if (holder.contact.getStatusMessage().isEmpty()) {
                holder.textStatus.setVisibility(View.GONE);
            } else {
                holder.textStatus.setText(holder.contact.getStatusMessage());
                holder.textStatus.setVisibility(View.VISIBLE);
            }
            setPrivilegesText(holder);

            // Cancels any Glide load still pending for this view, so a bot photo for a previous
            // contact cannot replace the bitmap set below.
            GlideApp.with(context).clear(holder.imgMemberThumb);
            // Bot photos load from the persistence domain under BotPhoto/ plus the photo key, with
            // rounded corners and the themed official avatar on error; a missing or empty key uses
            // that avatar directly.
            if (holder.contact.isBotAccount()) {
                if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                    GlideApp.with(context)
                            .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey())
                            .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                            .transform(new GlideRoundTransform(4))
                            .into(holder.imgMemberThumb);
                } else {
                    holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                }
            } else {
                // The user's own row looks for its thumbnail under a null contact name and
                // requires a stored thumb key. If the key or the file is missing, or the cache
                // returns null, it falls back to ImageCache.getPhoto built from account and
                // display name.
                if (holder.contact.getAccountName().equals(account)) {
                    if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() ||
                            !checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay()));
                    } else {
                        Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                        if (bmp != null) {
                            holder.imgMemberThumb.setImageBitmap(bmp);
                        } else {
                            holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay()));
                        }
                    }
                } else {
                    // Other members need a non-empty photo key and a thumbnail file on disk;
                    // otherwise, or when the cache returns null, the same getPhoto fallback is
                    // used.
                    if (holder.contact.getPhotoKey() == null || holder.contact.getPhotoKey().isEmpty() ||
                            !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                        holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay()));
                    } else {
                        Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                        if (bmp != null) {
                            holder.imgMemberThumb.setImageBitmap(bmp);
                        } else {
                            holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay()));
                        }
                    }
                }
            }

            holder.mainFrame.setOnClickListener((View v) -> {
                // In delete mode, a tap on a member row toggles its checkbox and updates the
                // selection. The new checkbox state decides between add and remove, so a contact
                // is added only when it was unchecked. Action and bot taps still go to
                // onItemClick.
                if (showDelete && (groupPosition == 1 || groupPosition == 2 || groupPosition == 3)) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        selectedList.add(holder.contact);
                    } else {
                        selectedList.remove(holder.contact);
                    }

                    if (null != listener) listener.checkedChange(selectedList);
                } else {
                    if (null != listener) listener.onItemClick(holder.contact, groupPosition, childPosition);
                }
            });
            holder.checkBox.setOnClickListener((View v) -> {
                // The CheckBox has already toggled itself when this runs, so isChecked gives the
                // new state.
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    selectedList.add(holder.contact);
                } else {
                    selectedList.remove(holder.contact);
                }
                if (null != listener) listener.checkedChange(selectedList);
            });
        }

        // Set on every bind so the reuse branch above always finds the holder.
        view.setTag(holder);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Values other than 9 and 10 blank the label and make it INVISIBLE rather than GONE, so it
     * keeps its layout space.
     */
    private void setPrivilegesText(ContactHolder holder) {
        // 9: group admin, 10: group owner
        switch (holder.contact.getGroupPrivileges()) {
            case 9:
                holder.textPrivileges.setText(context.getString(R.string.text_group_admin));
                holder.textPrivileges.setVisibility(View.VISIBLE);

                break;
            case 10:
                holder.textPrivileges.setText(context.getString(R.string.text_group_creator));
                holder.textPrivileges.setVisibility(View.VISIBLE);

                break;
            default:
                holder.textPrivileges.setText("");
                holder.textPrivileges.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * 获取被选中的成员
     */
    public ArrayList<Contact> getCheckedMemeberList() {
        // Returns the live list, so later toggles and showDeleteBox(false) change what the caller
        // holds.
        return selectedList;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }


    /**
     * Each call replaces the working lists with fresh clones of the originals, without notifying.
     * A Filter from an earlier call keeps writing into the same fields, so it fills whichever
     * lists are current when its results arrive.
     */
    @Override
    public Filter getFilter() {
        adminList = (ArrayList<Contact>) oriAdminList.clone();
        friendList = (ArrayList<Contact>) oriFriendList.clone();
        noneFriendList = (ArrayList<Contact>) oriNonFriendList.clone();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
                HashMap<String, List<Contact>> values = (HashMap<String, List<Contact>>) results.values;

                // Results are copied into the current working lists in place rather than assigned,
                // so the result lists, including the originals for an empty query, are never
                // shared with the rows.
                adminList.clear();
                friendList.clear();
                noneFriendList.clear();
                // All three keys are always present because performFiltering fills each of them in
                // both branches.
                for (Contact o : values.get(PARAM_ADMIN)) {
                    adminList.add(o);
                }
                for (Contact o : values.get(PARAM_FRIEND)) {
                    friendList.add(o);
                }
                for (Contact o : values.get(PARAM_NONE_FRIEND)) {
                    noneFriendList.add(o);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive substring match on the display name: for example, "an" keeps
                // both "Ann" and "Dan". Matches come from the ori lists, so narrowing and widening
                // a query both start from the full membership.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // An empty query returns the originals themselves, and publishResults then copies
                // every contact back into the working lists.
                if (constraint.toString().length() > 0) {
                    HashMap<String, List<Contact>> filterValues = new HashMap<>();
                    List<Contact> filterAdminList = new ArrayList<Contact>();
                    List<Contact> filterfriendList = new ArrayList<Contact>();
                    List<Contact> filternoneFriendList = new ArrayList<Contact>();
                    for (int i = 0; i < oriAdminList.size(); i++) {
                        Contact contact = oriAdminList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(filterString)) {
                            filterAdminList.add(contact);
                        }
                    }
                    for (int i = 0; i < oriFriendList.size(); i++) {
                        Contact contact = oriFriendList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(filterString)) {
                            filterfriendList.add(contact);
                        }
                    }

                    for (int i = 0; i < oriNonFriendList.size(); i++) {
                        Contact contact = oriNonFriendList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(filterString)) {
                            filternoneFriendList.add(contact);
                        }
                    }
                    filterValues.put(PARAM_ADMIN, filterAdminList);
                    filterValues.put(PARAM_FRIEND, filterfriendList);
                    filterValues.put(PARAM_NONE_FRIEND, filternoneFriendList);
                    results.values = filterValues;
                    // The count is the total across the three groups; publishResults ignores it
                    // and reads only the map.
                    results.count = filterAdminList.size() + filterfriendList.size() + filternoneFriendList.size();
                } else {
                    HashMap<String, List<Contact>> filterValues = new HashMap<>();
                    filterValues.put(PARAM_ADMIN, oriAdminList);
                    filterValues.put(PARAM_FRIEND, oriFriendList);
                    filterValues.put(PARAM_NONE_FRIEND, oriNonFriendList);
                    results.values = filterValues;
                    results.count = oriAdminList.size() + oriFriendList.size() + oriNonFriendList.size();
                }
                return results;
            }
        };
    }

    /**
     * Replaces both bot lists with separate copies and refreshes, which also changes
     * isShowInviteBot and so the number of action rows in group 0.
     */
    public void setBotContactList(ArrayList<Contact> accounts) {
        this.botContactList = new ArrayList<>(accounts);
        this.oriBotContactList = new ArrayList<>(accounts);
        notifyDataSetChanged();
    }

    /**
     * Entering delete mode keeps any earlier selection; leaving clears it. The refresh updates
     * group 0 and group 4 counts and the checkbox frames.
     */
    public void showDeleteBox(boolean isSelect) {
        showDelete = isSelect;
        if (!isSelect) {
            // clear checked status
            selectedList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 判断是否处于多选状态
     */
    public boolean getShowDeleteBox() {
        return this.showDelete;
    }

    private boolean checkPhotoExists(String path) {
        File destFile = new File(path);
        return destFile.exists();
    }


    /**
     * onItemClick serves action rows and ordinary member taps; checkedChange gets the live
     * selectedList after every toggle.
     */
    public interface EventListener {
        void onItemClick(Contact contact, int groupPosition, int childPosition);

        void checkedChange(ArrayList<Contact> selectedList);
    }

    public boolean isShowInviteBot() {
        // True only for an admin with no bots: for example, an admin with two bots gets no
        // add-official-account row.
        return isAdmin && botContactList.size() == 0;
    }

    public void setIsAdmin(boolean isAdmin) {
        // Neither this setter nor setShowInviteByLink refreshes the list, so the change shows
        // after the next notifyDataSetChanged.
        this.isAdmin = isAdmin;
    }

    public boolean isShowInviteByLink() {
        return showInviteByLink;
    }

    public void setShowInviteByLink(boolean showInviteByLink) {
        this.showInviteByLink = showInviteByLink;
    }

}
