package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for displaying group and contact information for tags.
 */
public class TagMemberAdapter extends BaseAdapter {

    public interface EventListener {

        void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean isPartialContent);

        void onContactCardThumbDetail(Contact contact);
    }

    private static final int thumbSize = 36; // Size key of the member thumbnail.
    private List<Object> memberList; // List of members to display.
    private LayoutInflater inflater; // Inflater to inflate the member item layout.
    private Context context; // Context used to access resources.
    private EventListener mListener; // Listener for user interaction.
    private String account; // Account name used to load member photos.

    /**
     * Constructor for TagMemberAdapter.
     *
     * @param ctx     Context used to access resources.
     * @param account Account name used to load member photos.
     */
    public TagMemberAdapter(Context ctx, String account) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.account = account;
    }

    /**
     * Returns the number of items in the adapter.
     *
     * @return The number of items in the adapter.
     */
    @Override
    public int getCount() {
        // memberList stays null until setMemberList is called, so that must happen before the
        // adapter is attached.
        return memberList.size();
    }

    /**
     * Returns the item at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set.
     * @return The object at the specified position in the data set.
     */
    @Override
    public Object getItem(int position) {
        // Positions at or past the end return the last item, which requires a non-empty list.
        if (position >= memberList.size()) {
            return memberList.get(memberList.size() - 1);
        } else {
            return memberList.get(position);
        }
    }

    /**
     * Returns the row id of the item at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set.
     * @return The position itself, used as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the view for the tag member item at the specified position in the adapter's data set.
     *
     * @param position    The position of the item within the adapter's data set.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to.
     * @return The view for the tag member item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TagMemberHolder holder;
        if (convertView == null) {
            holder = new TagMemberHolder();
            convertView = inflater.inflate(R.layout.item_tag_member, parent, false);
            holder.textContact = convertView.findViewById(R.id.textContact);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.imgGroupIcon = convertView.findViewById(R.id.imgGroupIcon);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            // The checkbox is hidden once at inflation. Reused views keep it hidden, so later
            // binds need not reset it.
            convertView.findViewById(R.id.checkBox).setVisibility(View.GONE);
        } else {
            holder = (TagMemberHolder) convertView.getTag();
        }

        // Anything that is not a Contact is cast to GroupInfo below, so any other item type throws
        // ClassCastException.
        Object item = memberList.get(position);

        if (item instanceof Contact) {

            holder.contact = (Contact) item;
            // The other field is cleared so the holder refers only to the item it currently shows.
            holder.groupInfo = null;
            holder.textContact.setText(holder.contact.getNameForDisplay());

            // The stored thumbnail is used only when the contact has a non-empty photo key and the
            // thumb file exists. Otherwise the generated photo is shown.
            if (holder.contact.getPhotoKey() != null &&
                    !holder.contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(
                            PictureUtil.getThumbPath(holder.contact.getAccountName(), "s",
                                    account))) {

                // thumbSize is passed to the cache as a string key.
                Bitmap contactPhoto = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account),
                        String.valueOf(thumbSize)
                );

                if (contactPhoto != null) {
                    holder.imgMemberThumb.setImageBitmap(contactPhoto);
                } else {
                    // A cache miss falls back to the generated photo built from account name and
                    // display name, the same as having no photo.
                    Bitmap contactTitlePhoto = ImageCache.getInstance().getPhoto(
                            holder.contact.getAccountName(), holder.contact.getNameForDisplay()
                    );
                    holder.imgMemberThumb.setImageBitmap(contactTitlePhoto);
                }
            } else {
                // Display placeholder photo
                Bitmap contactPhoto = ImageCache.getInstance().getPhoto(
                        holder.contact.getAccountName(), holder.contact.getNameForDisplay()
                );
                holder.imgMemberThumb.setImageBitmap(contactPhoto);
            }
            // The group badge must be hidden explicitly because a reused view may last have shown
            // a group.
            holder.imgGroupIcon.setVisibility(View.GONE);
        } else {
            holder.contact = null;
            holder.groupInfo = (GroupInfo) item;
            holder.textContact.setText(holder.groupInfo.getGroupName());

            // Same rule as contacts, with the thumb path keyed by the group id.
            if (holder.groupInfo.getPhotoKey() != null &&
                    !holder.groupInfo.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(
                            PictureUtil.getGroupThumbPath(
                                    context, String.valueOf(holder.groupInfo.getId()), "s", account
                            )
                    )) {
                Bitmap groupPhoto = ImageCache.getInstance().getBitmap(
                        PictureUtil.getGroupThumbPath(
                                context, String.valueOf(holder.groupInfo.getId()), "s", account
                        ), String.valueOf(thumbSize)
                );
                if (groupPhoto != null) {
                    holder.imgMemberThumb.setImageBitmap(groupPhoto);
                } else {
                    // A cache miss falls back to a photo generated from the group id and title.
                    Bitmap groupTitlePhoto = ImageCache.getInstance().getGroupPhoto(
                            holder.groupInfo.getId(), holder.groupInfo.getTitle()
                    );
                    holder.imgMemberThumb.setImageBitmap(groupTitlePhoto);
                }
            } else {
                Bitmap groupTitlePhoto = ImageCache.getInstance().getGroupPhoto(
                        holder.groupInfo.getId(), holder.groupInfo.getTitle()
                );
                holder.imgMemberThumb.setImageBitmap(groupTitlePhoto);
            }
            // Only group rows show the badge.
            holder.imgGroupIcon.setVisibility(View.VISIBLE);
        }

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Set event listener for the Member adapter.
     *
     * @param mlistener An implementation of EventListener to be set as the event listener.
     */
    public void setEventListener(EventListener mlistener) {
        this.mListener = mlistener;
    }

    /**
     * Set the list of members to be displayed in the adapter.
     *
     * @param memberList A list of objects representing the members to
     *                   be displayed in the adapter.
     */
    public void setMemberList(List<Object> memberList) {
        // The caller's list is sorted in place and then kept by reference, not copied.
        sortChatList(memberList);
        this.memberList = memberList;
        notifyDataSetChanged();
    }

    /**
     * Sorts a list of contacts and groups: groups come before contacts,
     * and each kind is ordered alphabetically by name.
     *
     * @param objList The list of Objects to be sorted.
     */
    public static void sortChatList(List<Object> objList) {
        // Groups come before contacts, each ordered by lowercased name. For example, [contact
        // "bob", group "Zeta", group "alpha"] sorts to ["alpha", "Zeta", "bob"].
        Collections.sort(objList, (lhs, rhs) -> {
            if (lhs instanceof GroupInfo) {
                GroupInfo g1 = (GroupInfo) lhs;
                if (rhs instanceof Contact)
                    return -1; // lhs < rhs
                else if (rhs instanceof GroupInfo) {
                    GroupInfo g2 = (GroupInfo) rhs;
                    // Lowercasing uses the default locale. Equal names keep their input order
                    // because Collections.sort is stable.
                    String name1 = g1.getGroupName().toLowerCase();
                    String name2 = g2.getGroupName().toLowerCase();
                    return name1.compareTo(name2);
                }
            } else if (lhs instanceof Contact) {
                Contact c1 = (Contact) lhs;
                if (rhs instanceof Contact) {
                    Contact c2 = (Contact) rhs;
                    String name1 = c1.getNameForDisplay().toLowerCase();
                    String name2 = c2.getNameForDisplay().toLowerCase();
                    return name1.compareTo(name2);
                } else if (rhs instanceof GroupInfo)
                    return 1; // lhs > rhs
            }
            return 0;
        });
    }

    /**
     * Holder for the views of each item in the list.
     */
    class TagMemberHolder {

        ImageView imgMemberThumb;
        ImageView imgGroupIcon;
        TextView textContact;
        RelativeLayout mainFrame;
        GroupInfo groupInfo;
        Contact contact;
    }
}
