/*
 * Feeds an Android expandable list with one fixed header group followed by one group per tag,
 * where each tag's children are the contacts and chat groups it holds. Group position 0 is
 * reserved: its header is an empty FrameLayout and its two children are a search bar with a QR
 * code tap area and a new-tag row. Every other position p reads mTagBeans at index p - 1. Tags are
 * sorted by name and each tag's members by display title, both in the constructor and in
 * setTagBeanList, before the list reads them. Members resolve to GroupInfo or Contact through the
 * account's GlobalData, and groups fall back to the database.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.ContactFragment;
import com.cymevia.securecomm.ui2.view.holder.SearchBarHolder;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ExpandableBroadcastListAdapter extends BaseExpandableListAdapter {

    /**
     * Caches the four views of an item_section4 header and is stored as the view's tag, so a
     * recycled header skips the findViewById calls.
     */
    public static class BroadcastSectionHolder {
        public TextView  textSection;
        public ImageView status;
        public ImageView broadcastIcon;
        public ImageView addTagMemberIcon;
    }

    /*
     * Listener
     */
    public interface BroadcastListener {
        /**
         * Receives the index into the sorted tag list (groupPosition - 1), not the list position.
         */
        void onBroadcastClick(int groupPosition);
        void onAddTagMemberClick(int groupPosition);
    }

    private Context            mContext;
    private LayoutInflater     inflater;
    /**
     * Sorted in place by sortTag, so the list the caller passed in is reordered as well.
     */
    private ArrayList<TagBean> mTagBeans;
    /**
     * Header icon taps are ignored while this is null.
     */
    private BroadcastListener  mListener;
    /**
     * Keys the database manager, the GlobalData instance and the thumbnail file paths, so all
     * lookups stay within one account.
     */
    private String account;
    private SecureCommDBManager mDbManager;

    /**
     * Receives the QR code tap from the search bar row.
     */
    private ContactFragment.EventListener listener;

    /**
     * Passed as text to ImageCache.getBitmap together with the thumbnail path.
     */
    private static final int thumbSize = 36;

    /**
     * Sorting runs here, so every tag name and every member's compare string must be non-null when
     * the adapter is built.
     */
    public ExpandableBroadcastListAdapter(Context context, ArrayList<TagBean> tagList, String acc) {
        mContext = context;
        mTagBeans = tagList;
        inflater = LayoutInflater.from(mContext);
        account = acc;
        mDbManager = SecureCommDBManager.getInstance(account);

        sortTag();
    }

    public void setListener(ContactFragment.EventListener eventListener) {
        listener = eventListener;
    }

    @Override
    public int getGroupCount() {
        // group 0 holds the search bar and the new-tag item, tags follow
        return mTagBeans.size()+1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, a list with two tags has three groups, and the header group always has
        // exactly two children.
        if(groupPosition == 0) {
            return 2;
        } else {
            return mTagBeans.get(groupPosition - 1).getMemberCount();
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the boxed tag id for tag groups and null for the header group.
        if(groupPosition != 0) {
            return mTagBeans.get(groupPosition - 1).getTagId();
        } else {
            return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(groupPosition == 0) {
            return null;
        } else {
            TagBean tagBean = mTagBeans.get(groupPosition - 1);
            // Type 2 members resolve to GroupInfo and type 1 to Contact. An empty tag or any other
            // type yields null.
            if (tagBean.getMemberCount() > 0) {
                TagContactBean tagContactBean = tagBean.getTagMembers().get(childPosition);
                if (tagContactBean.getContactType() == 2) {
                    // Group
                    return getGroupInfo(tagContactBean);
                } else if (tagContactBean.getContactType() == 1) {
                    // Contact
                    return getContact(tagContactBean);
                }
            }
        }

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Header id is 0. A tag with id 0 would share that id, and hasStableIds is false.
        if(groupPosition == 0) {
            return 0;
        } else {
            return mTagBeans.get(groupPosition - 1).getTagId();
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if(groupPosition == 0) {
            return 0;
        } else {
            TagBean tagBean = mTagBeans.get(groupPosition - 1);
            if (tagBean.getMemberCount() > 0) {
                TagContactBean tagContactBean = tagBean.getTagMembers().get(childPosition);
                // Group and contact members that share a user id get the same child id.
                return tagContactBean.getUserId();
            } else {
                return 0;
            }
        }


    }

    @Override
    public boolean hasStableIds() {
        // The list view does not assume ids persist across notifyDataSetChanged.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View            view;
        BroadcastSectionHolder holder;

        // The header group, and the empty list where it is the only group, get a bare FrameLayout,
        // so no section row is drawn.
        if (mTagBeans.size() == 0 || groupPosition == 0) {
            return new FrameLayout(mContext);
        }

        // FrameLayouts come from the placeholder branch and carry no holder, so they are not
        // reused.
        if (convertView != null && !(convertView instanceof FrameLayout))
        {
            view = convertView;
            holder = (BroadcastSectionHolder)view.getTag();
        }
        else
        {
            holder = new BroadcastSectionHolder();

            view = inflater.inflate(R.layout.item_section4, parent, false);
            holder.textSection = view.findViewById(R.id.textSection);
            holder.status      = view.findViewById(R.id.status);
            holder.broadcastIcon = view.findViewById(R.id.broadcastIcon);
            holder.addTagMemberIcon = view.findViewById(R.id.addTagMemberIcon);
        }

        TagBean tagBean = mTagBeans.get(groupPosition - 1);

        // Listeners are attached again on every bind because a recycled view may have shown
        // another tag. Each lambda captures this call's position.
        holder.broadcastIcon.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onBroadcastClick(groupPosition - 1);
            }
        });

        holder.addTagMemberIcon.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAddTagMemberClick(groupPosition - 1);
            }
        });

        int childrenCount = tagBean.getMemberCount();
        // For example, a tag named Work with 3 members shows "Work (3)".
        holder.textSection.setText(tagBean.getTagName() + " ("+childrenCount+")");

        if (isExpanded) {
            holder.status.setImageResource(R.drawable.ic_expand_arrow_up);
        } else {
            holder.status.setImageResource(R.drawable.ic_expand_arrow_down);
        }

        // A newTag value of 0 gets the highlight colour and any other value gets the normal
        // colour. It is set on every bind so a recycled view does not keep an old colour.
        if(tagBean.getNewTag() == 0) {
            view.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_new_highlight));
        } else {
            view.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_contact_item));
        }

        view.setTag(holder);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(groupPosition == 0) {
            View view;
            // The search bar row is reused only when the convertView carries a SearchBarHolder.
            // The new-tag row is inflated again on every call.
            if(childPosition == 0) {
                if(convertView != null && convertView.getTag() instanceof SearchBarHolder) {
                    view = convertView;
                } else {
                    SearchBarHolder holder = new SearchBarHolder();
                    view = inflater.inflate(R.layout.item_searchbar_and_qrcode, parent, false);
                    holder.qrcodeImgClickArea = view.findViewById(R.id.qrcodeImgClickArea);
                    holder.qrcodeImgClickArea.setOnClickListener((view1)->{
                        // Forwards to the EventListener given to setListener.
                        listener.onQrCodeClicked();
                    });
                    view.setTag(holder);
                }
            } else {
                view = inflater.inflate(R.layout.item_new_tag, parent, false);
            }
            return view;
        } else {
            ContactHolder holder;
            View view;
            // Only views tagged with a ContactHolder are reused, which keeps the search bar and
            // new-tag rows out of member positions.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ContactHolder)) {
                holder = new ContactHolder();
                view = inflater.inflate(R.layout.item_contact5, parent, false);
                holder.textDisplayName   = view.findViewById(R.id.textContact);
                holder.textAccountName   = view.findViewById(R.id.textContactNumber);
                holder.imgMemberThumb    = view.findViewById(R.id.imgMemberThumb);
                holder.mainFrame = view.findViewById(R.id.mainFrame);
                holder.textStatus = view.findViewById(R.id.textStatus);
                holder.imgGroupIcon      = view.findViewById(R.id.imgGroupIcon);
            } else {
                view = convertView;
                holder = (ContactHolder) view.getTag();
            }

            TagBean tagBean = mTagBeans.get(groupPosition - 1);
            TagContactBean tagContactBean = tagBean.getTagMembers().get(childPosition);


            // For a group member, holder.contact is cleared so that a recycled row does not keep
            // the contact it showed before.
            if (tagContactBean.getContactType() == 2) {
                GroupInfo tagContactGroupInfo = getGroupInfo(tagContactBean);
                holder.contact = null;
                holder.group = tagContactGroupInfo;
                int memCount = holder.group.getMemberCount();
                try {
                    // A group name may be JSON with a title field. For example, {"title":"Team"}
                    // with 5 members shows "Team (5)". A plain name fails getAsJsonObject, and the
                    // catch shows "Team (5)" from the raw name.
                    String jsonText = holder.group.getGroupName();
                    JsonObject obj = new JsonParser().parse(jsonText).getAsJsonObject();
                    String title = obj.get("title").getAsString();

                    holder.textDisplayName.setText(title + " (" + memCount + ")");
                } catch (Exception ex) {
                    String title = holder.group.getGroupName();

                    holder.textDisplayName.setText(title + " (" + memCount + ")");
                }

                // The cached bitmap is used only when the group has a photo key and its small
                // thumbnail file exists for this account. Otherwise, or when the cache returns
                // null, a photo generated from the group id and title is shown.
                if(holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty() &&
                        checkPhotoExists(PictureUtil.getGroupThumbPath(mContext, String.valueOf(holder.group.getId()),"s",account))) {
                    Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(mContext, String.valueOf(holder.group.getId()),"s",account), String.valueOf(thumbSize));
                    if (bmp != null) {
                        holder.imgMemberThumb.setImageBitmap(bmp);
                    } else {
                        Bitmap defaultBmp = ImageCache.getInstance().getGroupPhoto(holder.group.getId(),holder.group.getTitle());
                        holder.imgMemberThumb.setImageBitmap(defaultBmp);
                    }
                } else {
                    Bitmap defaultBmp = ImageCache.getInstance().getGroupPhoto(holder.group.getId(),holder.group.getTitle());
                    holder.imgMemberThumb.setImageBitmap(defaultBmp);
                }

                holder.imgGroupIcon.setVisibility(View.VISIBLE);

                // A newInvite value of 1 highlights the inner frame. Otherwise the frame is reset
                // to transparent.
                if (holder.group.getNewInvite() == 1) {
                    holder.mainFrame.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_new_highlight));
                } else {
                    holder.mainFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
                }
                holder.textStatus.setVisibility(View.GONE);
            } else if (tagContactBean.getContactType() == 1) {
                Contact tagContactContact = getContact(tagContactBean);
                holder.contact = tagContactContact;
                // The frame is reset here because a recycled group row may have left its invite
                // highlight.
                holder.mainFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));

                holder.textDisplayName.setText(holder.contact.getNameForDisplay());
                setThumbView(holder,holder.contact);

                holder.imgGroupIcon.setVisibility(View.GONE);

                // The status line is hidden when the message is empty, so getStatusMessage is
                // expected to return non-null.
                if(holder.contact.getStatusMessage().isEmpty())
                    holder.textStatus.setVisibility(View.GONE);
                else {
                    holder.textStatus.setText(holder.contact.getStatusMessage());
                    holder.textStatus.setVisibility(View.VISIBLE);
                }

            }

            // Member rows follow their tag's newTag flag just like the header, so a new tag's
            // members share its highlight.
            if(tagBean.getNewTag() == 0) {
                view.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_new_highlight));
            } else {
                view.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_contact_item));
            }

            view.setTag(holder);

            return view;
        }

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns true when anything exists at the path, whether file or directory.
     */
    private boolean checkPhotoExists(String picturePath)
    {
        File picFile = new File(picturePath);
        if(picFile.exists())
        {
            return true;
        }
        return false;
    }

    /**
     * Bot accounts show the official avatar at once. When they have a photo key, Glide then loads
     * the bot photo from the persistence domain with rounded corners, and falls back to the same
     * avatar on error. Other contacts use the same cache-or-generated path as groups, keyed by
     * account name.
     */
    private void setThumbView(ContactHolder holder, Contact contact){
        if (holder.contact.isBotAccount()) {
            int iconId = Tools.getResourceId(mContext, R.attr.drawable_avatar_offcial);
            holder.imgMemberThumb.setImageResource(iconId);

            if(holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                GlideApp.with(mContext)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN+"BotPhoto/"+holder.contact.getPhotoKey())
                        .error(Tools.getResourceId(mContext, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            }
        } else {
            if (holder.contact != null && holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty()&&PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(),"s",account), String.valueOf(thumbSize));
                if (bmp != null) {
                    holder.imgMemberThumb.setImageBitmap(bmp);
                } else {
                    Bitmap defaultBmp = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(defaultBmp);
                }
            } else {
                Bitmap defaultBmp = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(defaultBmp);
            }
        }
    }

    /**
     * Replaces the list, sorts it and its members in place, then redraws the list.
     */
    public void setTagBeanList(ArrayList<TagBean> tagList) {
        mTagBeans = tagList;
        sortTag();

        notifyDataSetChanged();
    }

    private void sortTag(){
        // Uses case-sensitive String.compareTo, so a tag named Zoo sorts before one named apple.
        Collections.sort(mTagBeans, (o1, o2) -> o1.getTagName().compareTo(o2.getTagName()));
        for(TagBean tagBean : mTagBeans){
            sortTagContact(tagBean.getTagMembers());
        }
    }

    /**
     * Each comparison resolves both members again through getCompareString, so a tag with n
     * members does repeated group and contact lookups while it sorts.
     */
    private void sortTagContact(ArrayList<TagContactBean> tagContactBeans){
        Collections.sort(tagContactBeans, (o1, o2) -> {
            String compareStr1 = getCompareString(o1);
            String compareStr2 = getCompareString(o2);
            return compareStr1.compareTo(compareStr2);
        });
    }

    /**
     * Gives the JSON title or raw name for groups, the display name for contacts, and the stored
     * user name for any other type. A type 1 member whose contact is not found by getContact would
     * fail here.
     */
    private String getCompareString(TagContactBean tagContactBean){
        String compareStr = tagContactBean.getUserName();
        if(tagContactBean.getContactType() == 2){
            GroupInfo groupInfo = getGroupInfo(tagContactBean);
            try {
                String jsonText = groupInfo.getGroupName();
                JsonObject obj = new JsonParser().parse(jsonText).getAsJsonObject();
                compareStr = obj.get("title").getAsString();
            } catch (Exception e) {
                compareStr = groupInfo.getGroupName();
            }
        } else if(tagContactBean.getContactType() == 1){
            Contact contact = getContact(tagContactBean);
            compareStr = contact.getNameForDisplay();
        }

        return compareStr;
    }

    public void setBroadcastListener(BroadcastListener broadcastListener) {
        mListener = broadcastListener;
    }

    /**
     * Searches the account's GlobalData group list by id first and queries the database only when
     * no entry matches.
     */
    public GroupInfo getGroupInfo(TagContactBean tagContactBean){
        for(GroupInfo groupInfo : GlobalData.getInstance(account).getPreGroupList()){
            if(tagContactBean.getUserId() == groupInfo.getId().longValue()){
                return groupInfo;
            }
        }
        return mDbManager.getGroupInfoById(tagContactBean.getUserId());
    }

    /**
     * Looks up contacts by user name, while groups are matched by user id.
     */
    public Contact getContact(TagContactBean tagContactBean){
        return GlobalData.getInstance(account).getContact(tagContactBean.getUserName());
    }


}
