/*
 * Shows a group's members as an expandable list with five sections: a row of action buttons, then
 * admins, friends, non-friends and official (bot) accounts. Each section's rows come from its own
 * list, and each list has a snapshot copy so a text search can always rebuild from the full set.
 * getFilter fills the three member lists from those snapshots, leaving the bot list unfiltered,
 * and then refreshes the view. In delete mode, set by showDeleteBox, each row shows a checkbox and
 * clicks change selectedList instead of opening the contact; EventListener is told of every
 * selection change and every ordinary click.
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
 * Group positions are fixed: 0 action buttons, 1 admins, 2 friends, 3 non-friends, 4 official
 * accounts; every per-position switch below depends on this order.
 */
public class AdminSettingListAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Passed as a string to ImageCache.getBitmap, together with the thumbnail path, when a
     * thumbnail is loaded.
     */
    private static final int thumbSize = 36;
    private static final String TAG = "AdminSettingListAdapter";
    /**
     * Keys of the HashMap that performFiltering returns and publishResults reads; both sides must
     * use the same three keys.
     */
    private static final String PARAM_ADMIN = "PARAM_ADMIN";
    private static final String PARAM_FRIEND = "PARAM_FRIEND";
    private static final String PARAM_NONE_FRIEND = "PARAM_NONE_FRIEND";

    private LayoutInflater inflater;
    private Context context;
    private String account;
    /**
     * Header titles, indexed by group position; getGroupCount returns its length, so it fixes the
     * number of groups at five.
     */
    private String[] groupList;
    // 設定介面中有幾種選單需要顯示，目前分為好友、非好友、管理員還有官方帳號
    private ArrayList<Contact> adminList;
    /**
     * Snapshot copies taken at construction; search results are always drawn from these, never
     * from the lists shown on screen.
     */
    private ArrayList<Contact> oriAdminList;
    private ArrayList<Contact> friendList;
    private ArrayList<Contact> oriFriendList;
    private ArrayList<Contact> noneFriendList;
    private ArrayList<Contact> oriNonFriendList;
    private ArrayList<Contact> botContactList;
    private ArrayList<Contact> oriBotContactList;

    private EventListener listener;
    private android.view.ViewGroup.LayoutParams preImageLayoutParams;
    private boolean showDelete = false;  // 是否出現群員需要刪除的狀況，這時選單收起改打勾右邊
    public boolean showList = false; // 是否只顯示成員列，不顯示分組標題與功能按鈕
    private boolean showInviteByLink = false; // 是否有邀請連結的按鈕
    private boolean isAdmin = false;
    private ArrayList<Contact> selectedList; // 被勾選要刪除的成員

    /**
     * The three member lists are kept by reference at first, so the caller's changes show up until
     * getFilter swaps them for clones. The bot list is copied at once.
     */
    public AdminSettingListAdapter(Context context, ArrayList<Contact> adminList,
            ArrayList<Contact> friendList, ArrayList<Contact> noneFriendList,
            ArrayList<Contact> botContactList, String account) {
        this.account = account;
        this.context = context;
        // Index 0 is an empty title because getGroupView never draws a header for the button
        // group.
        groupList = new String[5];
        groupList[0] = "";  // 第一個不顯示任何文字，因為是個功能按鈕排
        groupList[1] = context.getString(R.string.text_group_admin);  // 管理者要排在組員前面
        groupList[2] = context.getString(R.string.section_member);
        groupList[3] = context.getString(R.string.section_non_friend_member);
        groupList[4] = context.getString(R.string.title_offical_accounts);
        this.adminList = adminList;
        this.oriAdminList = (ArrayList<Contact>) adminList.clone();
        this.friendList = friendList;
        this.oriFriendList = (ArrayList<Contact>) friendList.clone();
        this.noneFriendList = noneFriendList;
        this.oriNonFriendList = (ArrayList<Contact>) noneFriendList.clone();
        this.botContactList = new ArrayList<>(botContactList);
        this.oriBotContactList = new ArrayList<>(botContactList);
        inflater = LayoutInflater.from(context);
        this.selectedList = new ArrayList();
    }

    /**
     * Always false, so the official-account button is never counted or shown in group 0.
     */
    public boolean isShowInviteBot(){
        return false;
    }

    @Override
    public int getGroupCount() {
        return groupList.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The button count depends only on the flags; showList or showDelete hides every button.
        // For example, showInviteByLink true and neither mode on gives 1.
        if (groupPosition == 0) {
            // 功能選項數量
            int count = 0;
            if(!showList && !showDelete){
                // 邀請連結
                if(showInviteByLink){
                    count++;
                }
                // 官方帳號
                if(isShowInviteBot()){
                    count++;
                }
            }
            return  count;
        } else if (groupPosition == 1) {
            return adminList.size();
        } else if (groupPosition == 2) {
            return friendList.size();
        } else if (groupPosition == 3) {
            return noneFriendList.size();
        } else if (groupPosition == 4) {
            // Bot rows are hidden in delete mode, so they can never be ticked for removal.
            if (this.showDelete) {
                return 0;
            } else {
                return botContactList.size();
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group 0 has no backing data and yields null; getChildId below returns 0 for it.
        if (groupPosition == 1) {
            return adminList.get(childPosition);
        } else if (groupPosition == 2) {
            return friendList.get(childPosition);
        } else if (groupPosition == 3) {
            return noneFriendList.get(childPosition);
        } else if (groupPosition == 4) {
            return botContactList.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from Contact.getId, but hasStableIds is false, so the list does not rely on
        // them across data changes.
        if (groupPosition == 1) {
            Contact contact = adminList.get(childPosition);
            return contact.getId();
        } else if (groupPosition == 2) {
            Contact contact = friendList.get(childPosition);
            return contact.getId();
        } else if (groupPosition == 3) {
            Contact contact = noneFriendList.get(childPosition);
            return contact.getId();
        } else if (groupPosition == 4) {
            Contact contact = botContactList.get(childPosition);
            return contact.getId();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        // An empty FrameLayout stands in for a hidden header: any header when showList is set,
        // group 0 always, and any member group with no rows (group 4 also in delete mode). For
        // example, an empty friendList returns an empty frame for position 2.
        if (showList || (groupPosition == 0) || (groupPosition == 1 && adminList.isEmpty()) || (
                groupPosition == 2 && friendList.isEmpty()) || (groupPosition == 3
                && noneFriendList.isEmpty()) || (groupPosition == 4 && (botContactList.isEmpty()
                || this.showDelete))) {
            return new FrameLayout(context);
        }

        ContactSectionHolder holder;
        // A recycled view may be one of the empty FrameLayouts above, whose tag is not a
        // ContactSectionHolder, so the tag is checked before the cast.
        if (convertView == null || !(convertView.getTag() instanceof ContactSectionHolder)) {
            holder = new ContactSectionHolder();
            convertView = inflater.inflate(R.layout.item_section2, parent, false);
            holder.textSection = convertView.findViewById(R.id.textSection);
            // The status view of a section header is hidden when the header is inflated and is not
            // changed later.
            convertView.findViewById(R.id.status).setVisibility(View.INVISIBLE);
        } else {
            holder = (ContactSectionHolder) convertView.getTag();
        }

        // Recycled header views are made visible again in case a state other than this one was
        // left on them.
        convertView.setVisibility(View.VISIBLE);
        holder.textSection.setText(groupList[groupPosition]);

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ContactHolder holder;
        int photoSize;
        if (convertView == null) {
            holder = new ContactHolder();
            convertView = inflater.inflate(R.layout.item_contact2, parent, false);
            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            holder.checkBox = convertView.findViewById(R.id.checkDelete);
            holder.textStatus = convertView.findViewById(R.id.textStatus);
            holder.textPrivileges = convertView.findViewById(R.id.textPrivileges);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        // Recycled rows may still carry the button-row tint, so it is cleared before either branch
        // sets its own look.
        holder.imgMemberThumb.setImageTintList(null);

        // 第一組是功能按鈕排
        if(groupPosition==0){
            // Button icons keep their natural size; the member branch sets them back to the
            // contact image dimension.
            holder.imgMemberThumb.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imgMemberThumb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.textDisplayName.setTextColor(Tools.getAttrColor(context,R.attr.color_text_highlight));
            holder.imgMemberThumb
                    .setImageTintList(ColorStateList.valueOf(Tools.getAttrColor(context,
                            R.attr.color_bg_icon_dark_green)));
            // The checkbox frame is looked up again on every bind because the holder keeps no
            // reference to it.
            convertView.findViewById(R.id.checkboxFrame).setVisibility(View.GONE);
            // Button rows are chosen by position: child 0 is always add member, child 1 is the
            // official-account button only while isShowInviteBot is true, and any other child is
            // the invite-by-link row. The listener tells them apart by group 0 and childPosition.
            if(childPosition==0){
                // 加入成員
                holder.imgMemberThumb.setImageResource(R.drawable.ic_add_member);
                holder.textDisplayName.setText(context.getString(R.string.btn_add_member));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");
                // The lambda captures this bind's positions; each bind replaces the listener, so a
                // recycled view never keeps a stale one.
                holder.mainFrame.setOnClickListener((v) -> {
                    if (listener != null) {
                        listener.onItemClick(holder.contact, groupPosition, childPosition);
                    }
                });
            } else if(childPosition==1 && isShowInviteBot()) {
                // 官方帳號
                holder.imgMemberThumb.setImageResource(R.drawable.ic_offcial_account);
                holder.textDisplayName.setText(context.getString(R.string.item_add_official_account));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");
                holder.mainFrame.setOnClickListener((v) -> {
                    if (listener != null) {
                        listener.onItemClick(holder.contact, groupPosition, childPosition);
                    }
                });
            } else {
                // 分享連結QRCode
                holder.imgMemberThumb.setImageResource(R.drawable.ic_link);
                holder.textDisplayName.setText(context.getString(R.string.item_invite_by_link_qrcode));
                holder.textStatus.setVisibility(View.GONE);
                holder.textPrivileges.setText("");
                holder.mainFrame.setOnClickListener((v) -> {
                    if (listener != null) {
                        listener.onItemClick(holder.contact, groupPosition, childPosition);
                    }
                });
            }
        } else {
            // getDimension returns pixels, which are truncated to int for the layout params.
            photoSize = (int) context.getResources().getDimension(R.dimen.contact_image_size);
            holder.imgMemberThumb.getLayoutParams().width = photoSize;
            holder.imgMemberThumb.getLayoutParams().height = photoSize;
            holder.imgMemberThumb.setImageTintList(null);
            holder.textDisplayName.setTextColor(Tools.getAttrColor(context,R.attr.color_text_title));
            // Checkboxes appear only in delete mode; in normal mode the whole row acts as a click
            // target.
            convertView.findViewById(R.id.checkboxFrame).setVisibility(this.showDelete?View.VISIBLE:View.GONE);
            if (groupPosition == 1) {
                holder.contact = adminList.get(childPosition);
            } else if (groupPosition == 2) {
                holder.contact = friendList.get(childPosition);
            } else if (groupPosition == 3) {
                holder.contact = noneFriendList.get(childPosition);
            } else if (groupPosition == 4) {
                holder.contact = botContactList.get(childPosition);
            }
            // Check state is rebuilt from selectedList on each bind, so ticks follow the contact
            // and not the recycled view; the match uses Contact equality through contains.
            holder.checkBox.setChecked(selectedList.contains(holder.contact));

            holder.textDisplayName.setText(holder.contact.getNameForDisplay());
            // Status text is hidden when empty, so rows without a status message take no extra
            // height.
            if (holder.contact.getStatusMessage().isEmpty()) {
                holder.textStatus.setVisibility(View.GONE);
            } else {
                holder.textStatus.setText(holder.contact.getStatusMessage());
                holder.textStatus.setVisibility(View.VISIBLE);
            }
            // setPrivilegesText only shows the creator label; admin and ordinary rows get no
            // visible label.
            setPrivilegesText(holder);
            // Clearing any pending Glide request first stops an earlier bot-image load from
            // landing on this recycled view after a bitmap is set directly below.
            GlideApp.with(context).clear(holder.imgMemberThumb);
            // Avatar source depends on the contact: bots load a remote image by photo key, the
            // signed-in account uses its own cached thumbnail, and others use their local
            // thumbnail. Each falls back to an ImageCache photo made from the account and display
            // name.
            if (holder.contact.isBotAccount()) {
                if (holder.contact.getPhotoKey() != null
                        && holder.contact.getPhotoKey().length() > 0) {
                    // The URL is the server domain plus "BotPhoto/" plus the photo key, with
                    // rounded corners of 4 and the official-account avatar shown on error.
                    GlideApp.with(context).load(
                            ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/"
                                    + holder.contact.getPhotoKey()).error(
                            Tools.getResourceId(context,
                                    R.attr.drawable_avatar_offcial)).transform(
                            new GlideRoundTransform(4)).into(holder.imgMemberThumb);
                } else {
                    holder.imgMemberThumb
                            .setImageResource(Tools.getResourceId(context,R.attr.drawable_avatar_offcial));
                }
            } else if (holder.contact.getAccountName().equals(this.account)) {
                // The own account's thumbnail is used only when a thumb key is stored in
                // preferences and the file exists at the path built with a null account name.
                if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                        && checkPhotoExists(
                        PictureUtil.getThumbPath(null, "s", account))) {
                    // The cache can still return null for an existing file, so a generated photo
                    // covers that case too.
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(
                            PictureUtil.getThumbPath(null, "s", account),
                            String.valueOf(thumbSize));
                    if (bitmap != null) {
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(),
                                holder.contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(),
                            holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                // Another member's thumbnail needs both a non-empty photo key and a file at the
                // path built from that member's account name and the signed-in account.
                if(holder.contact.getPhotoKey()!=null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))){
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(
                            PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account),
                            String.valueOf(thumbSize));
                    if (bitmap != null) {
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                }
            }

            // In delete mode a tap on rows in groups 1 to 3 flips the checkbox by hand, since this
            // frame's click does not reach it, and keeps selectedList in step. In all other cases
            // the tap goes to onItemClick.
            holder.mainFrame.setOnClickListener((v) -> {
                if (this.showDelete && ((groupPosition == 1) || (groupPosition == 2)
                        || (groupPosition == 3))) {
                    // The new state is read back right after toggling, so a tap on an unchecked
                    // row adds the contact and a second tap removes it.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        selectedList.add(holder.contact);
                    } else {
                        selectedList.remove(holder.contact);
                    }

                    if (listener != null) {
                        listener.checkedChange(selectedList);
                    }
                } else {
                    if (listener != null) {
                        listener.onItemClick(holder.contact, groupPosition, childPosition);
                    }
                }
            });

            // A direct tap on the checkbox has already changed its state by the time this runs, so
            // the list is updated to match without toggling again.
            holder.checkBox.setOnClickListener((v) -> {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    selectedList.add(holder.contact);
                } else {
                    selectedList.remove(holder.contact);
                }
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }
            });
        }

        // The holder is stored on every bind so the next recycling of this view can reuse its
        // cached child views.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void setPrivilegesText(ContactHolder holder) {
        // Privilege values map to labels only for 10 and 9; every other value falls to the default
        // branch.
        switch (holder.contact.getGroupPrivileges()) {
            case 10: // 建立者
                holder.textPrivileges.setText(context.getString(R.string.text_group_creator));
                holder.textPrivileges.setVisibility(View.VISIBLE);
                break;
            case 9: { // 管理員
                holder.textPrivileges.setText(context.getString(R.string.text_group_admin));
                // The admin text is set but the view is GONE, so admin rows collapse the label
                // space.
                holder.textPrivileges.setVisibility(View.GONE);
                break;
            }
            default: {
                holder.textPrivileges.setText("");
                // INVISIBLE rather than GONE keeps the label's space, so ordinary rows keep the
                // same layout width.
                holder.textPrivileges.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * Returns the live selection list, which later taps change and showDeleteBox(false) clears.
     */
    public ArrayList<Contact> getCheckedMemeberList(){
        return selectedList;
    }

    public void setListener(EventListener listener) {

        this.listener = listener;
    }

    @Override
    public Filter getFilter() {

        // Each call replaces the shown lists with fresh clones of the snapshots, so publishResults
        // can clear and refill them without touching the snapshots or the caller's lists.
        this.adminList = (ArrayList<Contact>) this.oriAdminList.clone();
        this.friendList = (ArrayList<Contact>) this.oriFriendList.clone();
        this.noneFriendList = (ArrayList<Contact>) this.oriNonFriendList.clone();

        Filter filter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // publishResults runs on the UI thread after performFiltering finishes on a worker
                // thread; it reads the same three map keys the filtering side wrote.
                HashMap<String, List<Contact>> map = (HashMap<String, List<Contact>>) results.values;

                // All three lists are emptied and refilled in place, so the counts and children
                // read through getChildrenCount and getChild change together before
                // notifyDataSetChanged.
                adminList.clear();
                friendList.clear();
                noneFriendList.clear();

                for (Contact contact : map.get(PARAM_ADMIN)) {
                    adminList.add(contact);

                }

                for (Contact contact : map.get(PARAM_FRIEND)) {
                    friendList.add(contact);
                }

                for (Contact contact : map.get(PARAM_NONE_FRIEND)) {
                    noneFriendList.add(contact);
                }
                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Both the query and each display name are lowercased, so matching ignores case;
                // for example "an" matches both "Anna" and "Brian".
                String searchStr = constraint.toString().toLowerCase();

                FilterResults filterResults = new FilterResults();
                List<Contact> adminFilterList = new ArrayList<>();
                List<Contact> friendFilterList = new ArrayList<Contact>();
                List<Contact> noneFriendFilterList = new ArrayList<Contact>();

                // An empty query skips matching and hands back the full snapshots, which restores
                // every member.
                if (constraint.toString().length() > 0) {

                    HashMap<String, List<Contact>> map = new HashMap<String, List<Contact>>();
                    // These loops read the snapshots, which nothing changes after construction.
                    for (int i = 0; i < oriAdminList.size(); i++) {
                        Contact contact = oriAdminList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(searchStr)) {
                            adminFilterList.add(contact);
                        }

                    }

                    for (int i = 0; i < oriFriendList.size(); i++) {
                        Contact contact = oriFriendList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(searchStr)) {
                            friendFilterList.add(contact);
                        }

                    }

                    for (int i = 0; i < oriNonFriendList.size(); i++) {
                        Contact contact = oriNonFriendList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(searchStr)) {
                            noneFriendFilterList.add(contact);
                        }

                    }

                    map.put(PARAM_ADMIN, adminFilterList);
                    map.put(PARAM_FRIEND, friendFilterList);
                    map.put(PARAM_NONE_FRIEND, noneFriendFilterList);
                    filterResults.values = map;

                    filterResults.count = adminFilterList.size() + friendFilterList.size()
                            + noneFriendFilterList.size();

                } else {
                    // The snapshots themselves go into the map here, but publishResults only
                    // copies their items into the shown lists, so the snapshots are left
                    // unchanged.
                    HashMap<String, List<Contact>> map = new HashMap<String, List<Contact>>();
                    map.put(PARAM_ADMIN, oriAdminList);
                    map.put(PARAM_FRIEND, oriFriendList);
                    map.put(PARAM_NONE_FRIEND, oriNonFriendList);

                    filterResults.values = map;
                    filterResults.count = oriAdminList.size() + oriFriendList.size()
                            + oriNonFriendList.size();
                }

                return filterResults;
            }
        };

        return filter;
    }

    public void setBotContactList(ArrayList<Contact> botContactList) {
        // The bot list and its snapshot are both replaced with copies of the new list; the search
        // does not filter this group.
        this.botContactList = new ArrayList<>(botContactList);
        this.oriBotContactList = new ArrayList<>(botContactList);
        notifyDataSetChanged();
    }

    public void showDeleteBox(boolean isShow) {
        this.showDelete = isShow;
        // 如果取消則淸空挑選過的記錄
        if(!showDelete){
            // Leaving delete mode drops every tick, so re-entering it starts with nothing selected
            // and the next bind unchecks every box.
            selectedList.clear();
        }
        notifyDataSetChanged();
    }

    public boolean getShowDeleteBox(){
        return this.showDelete;
    }

    private boolean checkPhotoExists(String path) {
        // The path is only tested for existence, not read, so an existing but unreadable file
        // still counts.
        File fPath = new File(path);
        if (fPath.exists()) {
            return true;
        }
        return false;
    }

    /*
        事件
     */
    public interface EventListener {
        /**
         * group and position identify which row was tapped; for the button rows in group 0 they
         * are the only way to tell the actions apart.
         */
        void onItemClick(Contact contact, int group, int position);  // 選到ListView Item

        void checkedChange(ArrayList<Contact> checkedList); // 選到移除鈕上變成需要移除的清單
    }

    /**
     * Stores the admin flag; nothing in this adapter reads it when building rows.
     */
    public void setIsAdmin(boolean pIsAdmin) {
        this.isAdmin = pIsAdmin;
    }

    public boolean isShowInviteByLink() {
        return showInviteByLink;
    }

    /**
     * Changes only the flag; getChildrenCount reads it on the next refresh, so the button row
     * count stays the same until notifyDataSetChanged is called.
     */
    public void setShowInviteByLink(boolean showInviteByLink) {
        this.showInviteByLink = showInviteByLink;
    }
}
