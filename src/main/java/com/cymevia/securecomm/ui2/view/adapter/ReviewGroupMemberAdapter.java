/*
 * Backs an expandable list with two sections, group 0 for admins and group 1 for the other
 * members, each with a title header and one contact row per entry, and supports searching by
 * display name. The constructor keeps the caller's lists as the live lists it displays, plus
 * shallow clones as originals. getFilter swaps the live lists for fresh clones of the originals
 * and returns a Filter: performFiltering matches display names against the originals, and
 * publishResults refills the live lists and refreshes the view. Row taps go to the EventListener
 * with the contact and its positions, and setInvitor names an account whose row gets the invite
 * label.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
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

import androidx.cardview.widget.CardView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReviewGroupMemberAdapter extends BaseExpandableListAdapter implements Filterable {

    private static final String TAG = ReviewGroupMemberAdapter.class.getSimpleName();
    /**
     * The size passed to Tools.setGroupMemberThumbView for every row's thumbnail.
     */
    private static final int thumbSize = 36;
    /**
     * PARAM_FRIEND and PARAM_ADMIN are the keys of the map that performFiltering builds and
     * publishResults reads, holding member matches and admin matches.
     */
    private static final String PARAM_FRIEND = "PARAM_FRIEND";
    private static final String PARAM_NONE_FRIEND = "PARAM_NONE_FRIEND";
    private static final String PARAM_ADMIN = "PARAM_ADMIN";


    private Context context;
    private ArrayList<Contact> memberList;
    private ArrayList<Contact> adminList;
    private EventListener listener;

    /**
     * Shallow clones taken in the constructor: the Contact objects are shared with the live lists,
     * but later adds or removes on the caller's lists do not reach these copies.
     */
    private ArrayList<Contact> oriMemberList;
    private ArrayList<Contact> oriAdminList;

    /**
     * Index 0 is the admin title and index 1 the member title; this order must match the Type
     * constants and the 0/1 branches of the methods below.
     */
    private String[] groupList;
    private String account;

    private LayoutInflater inflater;

    /**
     * getGroupView picks the constant by group position, so ADMIN must stay first and MEMBER
     * second.
     */
    public enum Type {
        ADMIN, MEMBER
    }

    public ReviewGroupMemberAdapter(Context context,
                                    ArrayList<Contact> adminList,
                                    ArrayList<Contact> memberList,
                                    String account) {

        this.context = context;
        this.account = account;
        groupList = new String[]{context.getString(R.string.text_group_admin),
                                 context.getString(R.string.section_member)};

        this.adminList = adminList;
        // ArrayList.clone returns Object, hence the cast; the copy is shallow.
        oriAdminList = (ArrayList<Contact>) adminList.clone();
        this.memberList = memberList;
        oriMemberList = (ArrayList<Contact>) memberList.clone();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return groupList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only positions 0 and 1 have children; any other position reports none.
        if(groupPosition == 0){
            return adminList.size();
        }else if(groupPosition == 1){
            return memberList.size();
        }else{
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        if(groupPosition == 0){
            return adminList.get(childPosition);
        }else if(groupPosition == 1){
            return memberList.get(childPosition);
        }else{
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if(groupPosition == 0){
            // The id comes from the contact, but hasStableIds returns false, so the list does not
            // rely on ids staying fixed across data changes.
            return adminList.get(childPosition).getId();
        }else if(groupPosition == 1){
            return memberList.get(childPosition).getId();
        }else{
            return 0;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        Type type = Type.values()[groupPosition];

        // && binds tighter than ||, so this reads as (admins section and no admins) or (members
        // section and no members); an empty section gets a bare FrameLayout instead of its title.
        if(groupPosition == 0 && adminList.isEmpty() || groupPosition == 1 && memberList.isEmpty()){
            return new FrameLayout(context);
        }

        ContactSectionHolder holder;

        // The tag check matters because convertView may be one of those bare FrameLayouts, which
        // carries no ContactSectionHolder, and then a fresh header is inflated.
        if (convertView != null && convertView.getTag() instanceof ContactSectionHolder) {
            holder = (ContactSectionHolder) convertView.getTag();

        } else {
            holder = new ContactSectionHolder();
            convertView = inflater.inflate(R.layout.item_section2, parent, false);
            holder.textSection = convertView.findViewById(R.id.textSection);

            // The status view is hidden only when the header is inflated; reused headers stay
            // hidden because nothing here shows it again.
            View statusView = convertView.findViewById(R.id.status);
            statusView.setVisibility(View.INVISIBLE);
        }

        String title = "";

        switch (type) {
            case ADMIN:
                title = groupList[0];
                break;
            case MEMBER:
                title = groupList[1];
                break;
        }

        holder.textSection.setText(title);

        // Storing the holder lets the next reuse of this view skip the findViewById lookups.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ContactHolder contactHolder;

        // A reused view is assumed to carry the ContactHolder tag that is set at the end of this
        // method.
        if (convertView == null) {
            contactHolder = new ContactHolder();
            convertView = inflater.inflate(R.layout.item_contact2, parent, false);
            contactHolder.textDisplayName = convertView.findViewById(R.id.textContact);
            contactHolder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            contactHolder.mainFrame = convertView.findViewById(R.id.mainFrame);
            contactHolder.checkBox = convertView.findViewById(R.id.checkDelete);
            contactHolder.textStatus = convertView.findViewById(R.id.textStatus);
            contactHolder.textPrivileges = convertView.findViewById(R.id.textPrivileges);
            contactHolder.thumbFrame = convertView.findViewById(R.id.thumbFrame);
        } else {
            contactHolder = (ContactHolder) convertView.getTag();
        }

        contactHolder.imgMemberThumb.setImageTintList(null);

        // Sizes, radius and elevation are applied on every bind; getDimension returns pixels as a
        // float, which the cast truncates.
        contactHolder.imgMemberThumb.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.contact_image_size);
        contactHolder.imgMemberThumb.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.contact_image_size);
        contactHolder.thumbFrame.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.contact_image_size);
        contactHolder.thumbFrame.getLayoutParams().height= (int) context.getResources().getDimension(R.dimen.contact_image_size);
        contactHolder.thumbFrame.setRadius((int) context.getResources().getDimension(R.dimen.contact_image_radius));
        contactHolder.thumbFrame.setCardElevation(Tools.convertDpToPixel(4));

        contactHolder.imgMemberThumb.setImageTintList(null);

        contactHolder.textDisplayName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));

        // Picks the contact from the live list of this section, which after a search holds only
        // the matches.
        if(groupPosition == 0){
            contactHolder.contact = adminList.get(childPosition);
        }else if(groupPosition == 1){
            contactHolder.contact = memberList.get(childPosition);
        }


        contactHolder.textDisplayName.setText(contactHolder.contact.getNameForDisplay());

        // The status is hidden only when it is non-null and empty; a null status falls to the else
        // branch and the view is made visible with it as text.
        if(contactHolder.contact.getStatusMessage() != null && contactHolder.contact.getStatusMessage().isEmpty()){
            contactHolder.textStatus.setVisibility(View.GONE);
        }else{
            contactHolder.textStatus.setText(contactHolder.contact.getStatusMessage());
            contactHolder.textStatus.setVisibility(View.VISIBLE);
        }

        setPrivilegesText(contactHolder);

        // The thumbnail is drawn after the contact is assigned, so a recycled row gets the image
        // of its new contact.
        Tools.setGroupMemberThumbView(context, contactHolder.imgMemberThumb, "s", thumbSize, contactHolder.contact, account, false);

        // onClick reads the holder's contact when tapped, while groupPosition and childPosition
        // are the values captured at this bind.
        final ContactHolder finalContactHolder = contactHolder;
        contactHolder.mainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(finalContactHolder.contact, groupPosition, childPosition);
                }
            }
        });

        convertView.setTag(contactHolder);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Sets the role label from getGroupPrivileges, then checks the invitor. For example, a creator
     * with privilege 10 whose account name equals invitor shows the invite label, not the creator
     * label.
     */
    private void setPrivilegesText(ContactHolder contactHolder){

        // 9 = group admin, 10 = group creator
        switch (contactHolder.contact.getGroupPrivileges()){
            case 9:
                contactHolder.textPrivileges.setText(context.getString(R.string.text_group_admin));
                contactHolder.textPrivileges.setVisibility(View.VISIBLE);
                break;

            case 10:
                contactHolder.textPrivileges.setText(context.getString(R.string.text_group_creator));
                contactHolder.textPrivileges.setVisibility(View.VISIBLE);
                break;

            default:
                contactHolder.textPrivileges.setText("");
                contactHolder.textPrivileges.setVisibility(View.INVISIBLE);
                break;
        }

        // The invitor check runs after the switch, so it overrides any role label.
        if(contactHolder.contact.getAccountName().equals(invitor)){
            contactHolder.textPrivileges.setText(context.getString(R.string.text_invite_people));
            contactHolder.textPrivileges.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the live lists with fresh clones of the originals, so after this the
     * caller's lists from the constructor no longer back the display.
     */
    @Override
    public Filter getFilter() {
        //reset adminList and memberList from the original lists
        adminList = (ArrayList<Contact>) oriAdminList.clone();
        memberList = (ArrayList<Contact>) oriMemberList.clone();
        // The returned filter reads the original lists, so each search starts from the full lists
        // rather than the last result.
        return new Filter() {

            /**
             * publish our result of performFiltering
             * */
            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {

                // performFiltering always puts both the PARAM_ADMIN and PARAM_FRIEND keys, so both
                // lookups below find a list.
                HashMap<String, List<Contact>> map = (HashMap<String, List<Contact>>) filterResults.values;

                // After getFilter the live lists are separate clones, so clearing them here leaves
                // the originals intact, even when the map holds the originals themselves for an
                // empty query.
                adminList.clear();
                memberList.clear();

                Iterator<Contact> admin = map.get(PARAM_ADMIN).iterator();
                while (admin.hasNext()) {
                    adminList.add(admin.next());
                }

                Iterator<Contact> member = map.get(PARAM_FRIEND).iterator();
                while (member.hasNext()) {
                    memberList.add(member.next());
                }


                // Filter calls this on the UI thread, so the view is refreshed there with the new
                // live lists.
                notifyDataSetChanged();
            }

            /**
             * check if charSequence can be found on each item of adapter
             * and present lists of admins and members as filterResults
             * @param charSequence: input from searchBar
             * @return lists of admins and members that were filtered by charSequence
             * */

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {

                // Matching is a case-insensitive substring test: the query "an" matches both
                // "Anna" and "Dan".
                String filterPattern = charSequence.toString().toLowerCase();

                Filter.FilterResults filterResults = new Filter.FilterResults();

                // An empty query returns the full originals, so the sections refill with every
                // admin and member.
                if (charSequence.toString().length() > 0) {
                    HashMap<String, List<Contact>> map = new HashMap<>();

                    List<Contact> friendFilterCount = new ArrayList<>();
                    List<Contact> memberFilterCount = new ArrayList<>();

                    // performFiltering runs on a Filter worker thread; it reads only the
                    // originals, never the live lists that publishResults changes.
                    for (int i = 0; i < oriAdminList.size(); i++) {
                        Contact contact = oriAdminList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(filterPattern)) {
                            friendFilterCount.add(contact);
                        }
                    }

                    for (int i = 0; i < oriMemberList.size(); i++) {
                        Contact contact = oriMemberList.get(i);
                        if (contact.getNameForDisplay().toLowerCase().contains(filterPattern)) {
                            memberFilterCount.add(contact);
                        }
                    }

                    map.put(PARAM_ADMIN, friendFilterCount);
                    map.put(PARAM_FRIEND, memberFilterCount);

                    filterResults.values = map;
                    // The count is the total of both sections, e.g. 2 admin matches plus 3 member
                    // matches gives 5; publishResults does not read it.
                    filterResults.count = friendFilterCount.size() + memberFilterCount.size();

                } else {

                    HashMap<String, List<Contact>> map = new HashMap<>();

                    map.put(PARAM_ADMIN, oriAdminList);
                    map.put(PARAM_FRIEND, oriMemberList);

                    filterResults.values = map;
                    filterResults.count = oriAdminList.size() + oriMemberList.size();
                }

                return filterResults;
            }
        };
    }

    public interface EventListener {
        void onItemClick(Contact contact, int groupPosition, int childPosition);

        void goSocialUserMoments(Contact contact);
    }

    private boolean checkPhotoExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read by setPrivilegesText on each bind; setInvitor does not refresh rows on its own, so a
     * change shows when rows are next bound.
     */
    private String invitor = "";

    public String getInvitor() {
        return invitor;
    }

    public void setInvitor(String invitor) {
        this.invitor = invitor;
    }
}
