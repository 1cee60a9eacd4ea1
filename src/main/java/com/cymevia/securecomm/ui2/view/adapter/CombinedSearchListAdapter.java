/*
 * Feeds an ExpandableListView with one combined search result page built from four caller-supplied
 * lists: matching chat messages, friend contacts, groups and non-friend contacts, plus one fixed
 * row that offers an ID search for the query. The ten group positions alternate between a section
 * header and a spacer gap. getGroupView swaps any header or gap whose section is empty for a bare
 * FrameLayout, so that section takes no space. getChildView picks a row layout per section and
 * reuses a recycled view only when its tag holds the matching holder type, then fills names,
 * status lines and avatars, reading chat rooms, contacts and groups from SecureCommDBManager for
 * the given account. The shared query string drives the highlight spans from getHighlightStr and
 * getHighlightTagStr, while setDataAndRefresh and the more-contact flag change which rows appear.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.holder.MoreSearchHolder;
import com.cymevia.securecomm.ui.holder.SearchGapHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.holder.ChatListHolder;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

/**
 * Each child section is backed by one list field, and the section for a group position is chosen
 * by comparing it against the GROUP_HEADER_POSITION constants. Those constants, groupHeaderList
 * and the branches in every getter must therefore stay in step.
 */
public class CombinedSearchListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = CombinedSearchListAdapter.class.getSimpleName();

    /**
     * Passed as the string "36" in the second argument of every ImageCache.getBitmap call in this
     * adapter.
     */
    private static final int thumbSize = 36;

    /**
     * Group positions run from 0 to 9, and each section is followed by its gap. Even values are
     * headers and odd values are gaps, which getGroupView relies on through groupPosition % 2.
     * Adding a section means adding two constants, two groupHeaderList entries and the matching
     * branches.
     */
    public static final int GROUP_HEADER_POSITION_CHATS = 0;
    public static final int GROUP_HEADER_POSITION_CHATS_GAP = GROUP_HEADER_POSITION_CHATS + 1;
    public static final int GROUP_HEADER_POSITION_CONTACTS = GROUP_HEADER_POSITION_CHATS_GAP + 1;
    public static final int GROUP_HEADER_POSITION_CONTACTS_GAP = GROUP_HEADER_POSITION_CONTACTS + 1;
    public static final int GROUP_HEADER_POSITION_GROUPS = GROUP_HEADER_POSITION_CONTACTS_GAP + 1;
    public static final int GROUP_HEADER_POSITION_GROUPS_GAP = GROUP_HEADER_POSITION_GROUPS + 1;

    /**
     * The ID-search section sits at 6. Its header text is empty, and getGroupView always hides
     * both it and its gap at 7, so only its single child row shows.
     */
    public static final int GROUP_HEADER_POSITION_SEARCH_ID = GROUP_HEADER_POSITION_GROUPS_GAP + 1;
    public static final int GROUP_HEADER_POSITION_SEARCH_ID_GAP = GROUP_HEADER_POSITION_SEARCH_ID + 1;
    /**
     * These are the last section (8) and its gap (9). getGroupCount returns
     * groupHeaderList.length, so the array must hold exactly ten entries for these indices to be
     * valid.
     */
    public static final int GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS = GROUP_HEADER_POSITION_SEARCH_ID_GAP + 1;
    public static final int GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS_GAP = GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS + 1;

    private LayoutInflater inflater;
    private Context context;
    /**
     * The current search text. Every highlight span and the ID-search row read it, so it must be
     * non-null whenever rows are drawn.
     */
    private String queryStr;
    private ArrayList<CombinedSearchMessage> combinedSearchMessageList;
    private ArrayList<Contact> contactList;
    private ArrayList<GroupInfo> groupList;
    private ArrayList<Contact> nonFriendContactList;
    private String[] groupHeaderList;
    /**
     * Set through setListener. It holds the EventListener callbacks for contact check changes and
     * item clicks.
     */
    private EventListener listener;
    /**
     * The signed-in account name. It selects the SecureCommDBManager instance and the thumbnail
     * paths, and it identifies which contact row is the user's own.
     */
    private String account;

    /**
     * When true, the ID-search row count drops to 0, the contacts gap is hidden, and contact row 3
     * renders as a normal contact instead of the more-contacts entry.
     */
    private boolean isMoreContactMode = false;

    /**
     * All list arguments are dereferenced in getChildrenCount and getGroupView, so each must be
     * non-null. Empty lists are fine and hide their section.
     */
    public CombinedSearchListAdapter(Context context, String queryStr, ArrayList<CombinedSearchMessage> combinedSearchMessageList, ArrayList<Contact> contactList, ArrayList<GroupInfo> groupList, ArrayList<Contact> nonFriendContactList, String account) {
        this.account = account;
        this.context = context;
        this.queryStr = queryStr;
        // Ten titles, indexed by the position constants. Empty strings fill the gap positions and
        // the ID-search header, none of which are ever shown as text.
        this.groupHeaderList = new String[]{
                context.getString(R.string.title_chat),
                "",
                context.getString(R.string.title_contact),
                "",
                context.getString(R.string.groups),
                "",
                "",
                "",
                context.getString(R.string.title_non_friend_contact),
                ""
        };
        this.combinedSearchMessageList = combinedSearchMessageList;
        this.contactList = contactList;
        this.groupList = groupList;
        this.nonFriendContactList = nonFriendContactList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the query and all four lists at once. notifyDataSetChanged then makes the list call
     * back into the getters. The more-contact flag is left as it is.
     */
    public void setDataAndRefresh(String queryStr, ArrayList<CombinedSearchMessage> combinedSearchMessageList, ArrayList<Contact> contactList, ArrayList<GroupInfo> groupList, ArrayList<Contact> nonFriendContactList) {
        this.queryStr = queryStr;
        this.combinedSearchMessageList = combinedSearchMessageList;
        this.contactList = contactList;
        this.groupList = groupList;
        this.nonFriendContactList = nonFriendContactList;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Always returns ten groups, even when sections are empty. Emptiness is handled by
        // getGroupView returning an empty view, not by dropping groups.
        return groupHeaderList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Gap groups fall through to 0. The ID-search group has one child unless more-contact mode
        // is on. The contacts count is the full list size, even though row 3 may be drawn as the
        // more-contacts entry.
        if (groupPosition == GROUP_HEADER_POSITION_CHATS) {
            return combinedSearchMessageList.size();
        } else if (groupPosition == GROUP_HEADER_POSITION_CONTACTS) {
            return contactList.size();
        } else if (groupPosition == GROUP_HEADER_POSITION_GROUPS) {
            return groupList.size();
        } else if (groupPosition == GROUP_HEADER_POSITION_SEARCH_ID) {
            return isMoreContactMode ? 0 : 1;
        } else if (groupPosition == GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS) {
            return nonFriendContactList.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupHeaderList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only the three list-backed sections return an item here. The ID-search and non-friend
        // rows yield null, so a caller that needs a non-friend contact has to index
        // nonFriendContactList itself.
        if (groupPosition == GROUP_HEADER_POSITION_CHATS) {
            return combinedSearchMessageList.get(childPosition);
        } else if (groupPosition == GROUP_HEADER_POSITION_CONTACTS) {
            return contactList.get(childPosition);
        } else if (groupPosition == GROUP_HEADER_POSITION_GROUPS) {
            return groupList.get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Child ids come from each item's own getId, so a chat, a contact and a group may share an
        // id. The ID-search and non-friend sections report 0.
        if (groupPosition == GROUP_HEADER_POSITION_CHATS) {
            return combinedSearchMessageList.get(childPosition).getId();
        } else if (groupPosition == GROUP_HEADER_POSITION_CONTACTS) {
            return contactList.get(childPosition).getId();
        } else if (groupPosition == GROUP_HEADER_POSITION_GROUPS) {
            return groupList.get(childPosition).getId();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not unique across sections and shift whenever the lists are replaced, so they
        // cannot be declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // A header and its gap vanish when that section's list is empty. The contacts gap also
            // vanishes in more-contact mode, and the ID-search header and gap at 6 and 7 are
            // always hidden. For example, with no groups, positions 4 and 5 both return the empty
            // frame below.
            if ((groupPosition == GROUP_HEADER_POSITION_CHATS && combinedSearchMessageList.isEmpty()) ||
                    (groupPosition == GROUP_HEADER_POSITION_CHATS_GAP && combinedSearchMessageList.isEmpty()) ||
                    (groupPosition == GROUP_HEADER_POSITION_CONTACTS && contactList.isEmpty()) ||
                    (groupPosition == GROUP_HEADER_POSITION_CONTACTS_GAP && contactList.isEmpty() || (groupPosition == GROUP_HEADER_POSITION_CONTACTS_GAP && isMoreContactMode)) ||
                    (groupPosition == GROUP_HEADER_POSITION_GROUPS && groupList.isEmpty()) ||
                    (groupPosition == GROUP_HEADER_POSITION_GROUPS_GAP && groupList.isEmpty()) ||
                    (groupPosition == GROUP_HEADER_POSITION_SEARCH_ID) || (groupPosition == GROUP_HEADER_POSITION_SEARCH_ID_GAP) ||
                            (groupPosition == GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS && nonFriendContactList.isEmpty()) ||
                            (groupPosition == GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS_GAP && nonFriendContactList.isEmpty())
            ) {
                // A fresh untagged FrameLayout is returned. Because it carries no holder tag, a
                // later call that receives it as convertView will inflate a new layout rather than
                // reuse it.
                return new FrameLayout(context);
            }

        View v = convertView;
        // Even positions are section headers and odd positions are gaps, matching the order of the
        // constants.
        if (groupPosition % 2 == 0) {
            ContactSectionHolder holder;
            // Recycled views may come from either header or gap rows, so the tag type decides
            // whether a view can be reused.
            if (v != null && v.getTag() instanceof ContactSectionHolder) {
                holder = (ContactSectionHolder) v.getTag();
            } else {
                holder = new ContactSectionHolder();
                v = inflater.inflate(R.layout.item_search_section, parent, false);
                holder.textSection = v.findViewById(R.id.textSection);
                View statusLayout = v.findViewById(R.id.status);
                // The status icon in the shared section layout is kept invisible, so it holds its
                // space but shows nothing.
                statusLayout.setVisibility(View.INVISIBLE);

                // Font scaling is applied once per inflated view from the stored preference.
                // Reused views keep the size they were created with.
                FontSizeUtil.setTextSize(context, v, PreferenceUtil.getInstance().getFontSize());
            }

            v.setVisibility(View.VISIBLE);
            // The header text comes from groupHeaderList through getGroup.
            holder.textSection.setText((String) getGroup(groupPosition));

            v.setTag(holder);
        } else {
            SearchGapHolder holder;
            if (v != null && v.getTag() instanceof SearchGapHolder) {
                holder = (SearchGapHolder) v.getTag();
            } else {
                holder = new SearchGapHolder();
                // Gaps have no content to bind. The holder only marks the view type so the view
                // can be reused.
                v = inflater.inflate(R.layout.item_search_gap, parent, false);
            }

            v.setVisibility(View.VISIBLE);
            v.setTag(holder);
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View v = convertView;

        // Chat rows use the chat-list layout. Each item is either a one-to-one chat room or a
        // group chat, told apart by which id is not -1.
        if (groupPosition == GROUP_HEADER_POSITION_CHATS) {
            ChatListHolder holder;
            if (v != null && v.getTag() instanceof ChatListHolder) {
                holder = (ChatListHolder) v.getTag();
            } else {
                holder = new ChatListHolder();
                v = LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false);
                holder.mainFrame = v.findViewById(R.id.mainFrame);
                holder.textContact = v.findViewById(R.id.textContact);
                holder.textUnreadCount = v.findViewById(R.id.unreadCount);
                holder.timeText = v.findViewById(R.id.textTime);
                // The time text is filled in below but kept invisible in search results. The
                // divider is hidden for the same layout reuse.
                holder.timeText.setVisibility(View.INVISIBLE);
                holder.lastMessage = v.findViewById(R.id.textMessage);
                holder.imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
                holder.imgPrivateThumb = v.findViewById(R.id.imgPrivateThumb);
                holder.textFail = v.findViewById(R.id.textFail);
                holder.imgGroupIcon = v.findViewById(R.id.imgGroupIcon);

                FrameLayout layout = v.findViewById(R.id.dividerLine);
                layout.setVisibility(View.INVISIBLE);

                v.setBackgroundResource(R.drawable.group_search_section_background);
            }

            // Visibility is reset because a recycled chat row may have been set to GONE below for
            // a missing contact.
            v.setVisibility(View.VISIBLE);
            // A chat-room id other than -1 takes the one-to-one path. The room and its contact are
            // read from the database on every bind.
            if (combinedSearchMessageList.get(childPosition).getChatRoomId() != -1) {
                holder.combinedSearchMessage = combinedSearchMessageList.get(childPosition);
                ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(combinedSearchMessageList.get(childPosition).getChatRoomId());
                Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                // If the room's contact is not found, the row collapses with GONE. The tag is
                // still set, so the view stays reusable as a chat row.
                if (contact == null) {
                    v.setVisibility(View.GONE);
                    v.setTag(holder);
                    return v;
                }
                holder.textContact.setText(contact.getNameForDisplay());
                holder.textFail.setVisibility(chatRoom.getFail() ? View.VISIBLE : View.GONE);

                // Room type 2 shows the drawable_avatar_offcial theme image instead of the contact
                // photo.
                if (chatRoom.getType() == 2) {
                    holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                } else {
                    // Bot contacts load their photo through Glide from the persistence domain
                    // under BotPhoto/ plus the photo key, with the official avatar as the error
                    // image. A null or empty key uses that avatar directly.
                    if (contact.isBotAccount()) {
                        if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                            GlideApp.with(context)
                                    .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                                    .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                    .into(holder.imgMemberThumb);
                        } else {
                            holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                        }
                    } else {
                        // Regular contacts use the local thumbnail only when they have a photo key
                        // and the file exists. If either check fails, or the cache returns null,
                        // the image comes from ImageCache.getPhoto with the account and display
                        // names.
                        if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                            Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                            if (bm != null) {
                                holder.imgMemberThumb.setImageBitmap(bm);
                            } else {
                                Bitmap textBm = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                                holder.imgMemberThumb.setImageBitmap(textBm);
                            }
                        } else {
                            Bitmap textBm = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                            holder.imgMemberThumb.setImageBitmap(textBm);
                        }
                    }
                }

                // Room type 1 shows the private marker and paints the message line in colorRed.
                // Every other type hides the marker and uses the themed last-message colour. Both
                // branches set the colour, so recycled rows do not keep the red.
                if (chatRoom.getType() == 1) {
                    holder.imgPrivateThumb.setVisibility(View.VISIBLE);
                    holder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                } else {
                    holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                    holder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
                }

                // The group icon is hidden here because this row is a one-to-one chat and the
                // recycled view may have shown a group before.
                holder.imgGroupIcon.setVisibility(View.GONE);

                holder.contact = contact;

                // The unread count is cleared and hidden, since search rows never show it.
                holder.textUnreadCount.setText("");
                holder.textUnreadCount.setVisibility(View.GONE);

                // A result with more than one hit shows the related_messages string formatted with
                // the count; a count of 4, for example, formats that string with 4. A single hit
                // shows the message text with the first case-insensitive match of the query
                // highlighted.
                if(combinedSearchMessageList.get(childPosition).getCount() > 1) {
                    holder.lastMessage.setText(context.getString(R.string.related_messages, combinedSearchMessageList.get(childPosition).getCount()));
                } else {
                    holder.lastMessage.setText(getHighlightStr(combinedSearchMessageList.get(childPosition).getMsg(), queryStr));
                }

                holder.timeText.setText(MessageDateTimeConverter.getDateTimeString(combinedSearchMessageList.get(childPosition).getTrTime()));
            } else if (combinedSearchMessageList.get(childPosition).getGroupId() != -1) {
                holder.combinedSearchMessage = combinedSearchMessageList.get(childPosition);
                holder.groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(combinedSearchMessageList.get(childPosition).getGroupId());
                // This plain name is overwritten a few lines down by the parsed title plus the
                // member count.
                holder.textContact.setText(holder.groupInfo.getGroupName());
                holder.textFail.setVisibility(holder.groupInfo.getFail() ? View.VISIBLE : View.GONE);

                holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                holder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));


                // Group names may be stored as a JSON object with a title field. Anything that is
                // not a JSON object with a string title throws, landing in the catch, which shows
                // the raw name instead. For example, {"title":"Trip"} with 5 members shows Trip
                // (5).
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement el = parser.parse(holder.groupInfo.getGroupName());

                    JsonObject groupNameObject = el.getAsJsonObject();

                    holder.textContact.setText(groupNameObject.get("title").getAsString() + " (" + holder.groupInfo.getMemberCount() + ")");

                } catch (Exception e) {
                    holder.textContact.setText(holder.groupInfo.getGroupName() + " (" + holder.groupInfo.getMemberCount() + ")");
                }

                holder.textUnreadCount.setText("");
                holder.textUnreadCount.setVisibility(View.GONE);

                // Group chats use the "m" thumbnail variant, while rows in the groups section use
                // "s". Both fall back to ImageCache.getGroupPhoto with the group id and title when
                // the key is missing, the file is absent or the cache returns null.
                if (holder.groupInfo.getPhotoKey() != null && !holder.groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.groupInfo.getId()), "m", account))) {
                    Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.groupInfo.getId()), "m", account), String.valueOf(thumbSize));
                    if (bm != null) {
                        holder.imgMemberThumb.setImageBitmap(bm);
                    } else {
                        Bitmap letterBitmap = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
                        holder.imgMemberThumb.setImageBitmap(letterBitmap);
                    }
                } else {
                    Bitmap letterBitmap = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
                    holder.imgMemberThumb.setImageBitmap(letterBitmap);
                }

                holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                // The group icon is shown to mark a group chat, and the private marker stays
                // hidden.
                holder.imgGroupIcon.setVisibility(View.VISIBLE);

                // The same count rule applies as in the one-to-one branch.
                if(combinedSearchMessageList.get(childPosition).getCount() > 1) {
                    holder.lastMessage.setText(context.getString(R.string.related_messages, combinedSearchMessageList.get(childPosition).getCount()));
                } else {
                    holder.lastMessage.setText(getHighlightStr(combinedSearchMessageList.get(childPosition).getMsg(), queryStr));
                }

                holder.timeText.setText(MessageDateTimeConverter.getDateTimeString(combinedSearchMessageList.get(childPosition).getTrTime()));
            }

            v.setTag(holder);
        } else if (groupPosition == GROUP_HEADER_POSITION_CONTACTS && childPosition == 3 && !isMoreContactMode) {
            // The fourth contact row is the "more contacts" entry until more-contact mode is on
            MoreSearchHolder holder;
            if (v != null && v.getTag() instanceof MoreSearchHolder) {
                holder = (MoreSearchHolder) v.getTag();
            } else {
                holder = new MoreSearchHolder();
                // A new layout is inflated only when the recycled view is not a more-search row.
                // The status image is tinted with the highlight colour once, at creation.
                v = inflater.inflate(R.layout.item_more_search, parent, false);

                holder.textSection = v.findViewById(R.id.textSection);
                holder.status = v.findViewById(R.id.status);
                holder.status.setColorFilter(Tools.getAttrColor(context, R.attr.color_text_highlight));
            }

            v.setVisibility(View.VISIBLE);
            holder.textSection.setText(context.getString(R.string.more_contacts));
            v.setTag(holder);
        } else {
            // All remaining rows (friend contacts, groups, the ID-search row and non-friend
            // contacts) share the item_contact2 layout and ContactHolder. The branches below
            // choose what to bind.
            ContactHolder holder;
            if (v != null && v.getTag() instanceof ContactHolder) {
                holder = (ContactHolder) v.getTag();
            } else {
                holder = new ContactHolder();
                v = inflater.inflate(R.layout.item_contact2, parent, false);
                holder.textDisplayName = v.findViewById(R.id.textContact);
                holder.imgMemberThumb = v.findViewById(R.id.imgMemberThumb);

                holder.mainFrame = v.findViewById(R.id.mainFrame);
                holder.checkBox = v.findViewById(R.id.checkDelete);
                holder.textStatus = v.findViewById(R.id.textStatus);

                FontSizeUtil.setTextSize(context, v, PreferenceUtil.getInstance().getFontSize());

                v.setBackgroundResource(R.drawable.group_search_section_background);
            }

            // Contact rows set their own text colour because the same holder may previously have
            // been bound as another row type.
            if(groupPosition == GROUP_HEADER_POSITION_CONTACTS){
                holder.contact = contactList.get(childPosition);

                holder.textDisplayName.setTextColor(ContextCompat.getColor(context, R.color.colorGray4A));
                holder.textDisplayName.setText(getHighlightStr(holder.contact.getNameForDisplay(), queryStr));
                // getStatusMessage must be non-null. An empty message hides the status line.
                // Otherwise the line is shown with the tag-aware highlight, which only colours
                // text after the localized tag prefix.
                if (holder.contact.getStatusMessage().isEmpty()) {
                    holder.textStatus.setVisibility(View.GONE);
                } else {
                    holder.textStatus.setText(getHighlightTagStr(holder.contact.getStatusMessage(), queryStr));
                    holder.textStatus.setVisibility(View.VISIBLE);
                }

                // The signed-in user's own row uses the thumb key from preferences and the
                // account's own thumbnail path, with a null account name, rather than the
                // contact's photo key.
                if (holder.contact.getAccountName().equals(account)) {
                    if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                        if (bm != null) {
                            holder.imgMemberThumb.setImageBitmap(bm);
                        } else {
                            Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                            holder.imgMemberThumb.setImageBitmap(letterBitmap);
                        }
                    } else {
                        Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(letterBitmap);
                    }
                } else {
                    // Other contacts follow the same avatar order as chat rows: a bot photo
                    // through Glide, else the cached local thumbnail, else ImageCache.getPhoto.
                    if (holder.contact.isBotAccount()) {
                        if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                            GlideApp.with(context)
                                    .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey())
                                    .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                    .into(holder.imgMemberThumb);
                        } else {
                            holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                        }
                    } else {
                        if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                            Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                            if (bm != null) {
                                holder.imgMemberThumb.setImageBitmap(bm);
                            } else {
                                Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                                holder.imgMemberThumb.setImageBitmap(letterBitmap);
                            }
                        } else {
                            Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                            holder.imgMemberThumb.setImageBitmap(letterBitmap);
                        }
                    }
                }
            } else if(groupPosition == GROUP_HEADER_POSITION_GROUPS) {

                // The display name is the JSON title, or the raw name, plus the member count, and
                // the whole string is highlighted. A query can therefore match inside the count
                // suffix too; for example, query 5 on Trip (5) colours the 5.
                holder.group = groupList.get(childPosition);

                try {
                    JsonParser parser = new JsonParser();
                    JsonElement el = parser.parse(holder.group.getGroupName());

                    JsonObject groupNameObject = el.getAsJsonObject();

                    holder.textDisplayName.setText(getHighlightStr(groupNameObject.get("title").getAsString() + " (" + holder.group.getMemberCount() + ")", queryStr));

                } catch (Exception e) {
                    holder.textDisplayName.setText(getHighlightStr(holder.group.getGroupName() + " (" + holder.group.getMemberCount() + ")", queryStr));
                }
                // getSearchTag must be non-null. An empty tag hides the status line, and a
                // non-empty one gets the tag-aware highlight.
                if (holder.group.getSearchTag().isEmpty()) {
                    holder.textStatus.setVisibility(View.GONE);
                } else {
                    holder.textStatus.setText(getHighlightTagStr(holder.group.getSearchTag(), queryStr));
                    holder.textStatus.setVisibility(View.VISIBLE);
                }

                // Group rows here use the "s" thumbnail variant and the adapter's own File-based
                // existence check.
                if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.group.getId()), "s", account))) {
                    Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.group.getId()), "s", account), String.valueOf(thumbSize));
                    if (bm != null) {
                        holder.imgMemberThumb.setImageBitmap(bm);
                    } else {
                        Bitmap letterBitmap = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                        holder.imgMemberThumb.setImageBitmap(letterBitmap);
                    }
                } else {
                    Bitmap letterBitmap = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                    holder.imgMemberThumb.setImageBitmap(letterBitmap);
                }
            } else if(groupPosition == GROUP_HEADER_POSITION_SEARCH_ID) {
                holder.textDisplayName.setTextColor(ContextCompat.getColor(context, R.color.colorGray4A));
                holder.textDisplayName.setText(context.getString(R.string.search_letstalk_id, ""));
                holder.textDisplayName.append(getHighlightStr(queryStr, queryStr));

                // A fixed search icon is shown and the status line is hidden, so the recycled view
                // shows no leftover status.
                holder.imgMemberThumb.setImageResource(R.drawable.ic_search_friends);

                holder.textStatus.setVisibility(View.GONE);
            } else if(groupPosition == GROUP_HEADER_POSITION_NON_FRIEND_CONTACTS){
                holder.contact = nonFriendContactList.get(childPosition);

                holder.textDisplayName.setTextColor(ContextCompat.getColor(context, R.color.colorGray4A));
                holder.textDisplayName.setText(getHighlightStr(holder.contact.getNameForDisplay(), queryStr));
                if (holder.contact.getStatusMessage().isEmpty()) {
                    holder.textStatus.setVisibility(View.GONE);
                } else {
                    holder.textStatus.setText(getHighlightTagStr(holder.contact.getStatusMessage(), queryStr));
                    holder.textStatus.setVisibility(View.VISIBLE);
                }

                if (holder.contact.getAccountName().equals(account)) {
                    if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                        if (bm != null) {
                            holder.imgMemberThumb.setImageBitmap(bm);
                        } else {
                            Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                            holder.imgMemberThumb.setImageBitmap(letterBitmap);
                        }
                    } else {
                        Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(letterBitmap);
                    }
                } else {
                    if (holder.contact.isBotAccount()) {
                        if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                            GlideApp.with(context)
                                    .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey())
                                    .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                    .into(holder.imgMemberThumb);
                        } else {
                            holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                        }
                    } else {
                        if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                            Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                            if (bm != null) {
                                holder.imgMemberThumb.setImageBitmap(bm);
                            } else {
                                Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                                holder.imgMemberThumb.setImageBitmap(letterBitmap);
                            }
                        } else {
                            Bitmap letterBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                            holder.imgMemberThumb.setImageBitmap(letterBitmap);
                        }
                    }
                }
            }

            // The tag is set after binding so the next recycle of this view can check the holder
            // type.
            v.setTag(holder);
        }

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, including the more-contacts and ID-search rows, reports itself as
        // selectable so taps reach the list's child click handling.
        return true;
    }

    public void setListener(EventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Callbacks for the hosting screen: checkedChange receives the checked contact list, and
     * onItemClick receives the tapped contact with its row position.
     */
    public interface EventListener {
        void checkedChange(ArrayList<Contact> list);
        void onItemClick(Contact contact, int childPosition);
    }

    /**
     * A plain File.exists check, used for own-account and group-section thumbnails. The other
     * branches call PictureUtil.checkPhotoExists instead.
     */
    private boolean checkPhotoExists(String path) {
        File photoFile = new File(path);
        return photoFile.exists();
    }

    /**
     * Scans processStr for the first case-insensitive occurrence of checkStr using regionMatches,
     * and colours just that range with the theme highlight colour. For example, Alice Smith with
     * query smi matches at i=6, so characters 6 to 9 are coloured. checkStr must be non-null. An
     * empty checkStr matches at 0 with a zero-length span, and a null processStr yields an empty
     * Spannable.
     */
    public Spannable getHighlightStr(String processStr, String checkStr) {
        if (processStr != null) {
            int startPos = -1;
            // The bound i + length <= total stops before the query would run past the end, so a
            // query longer than the text never matches.
            for (int i = 0; i + checkStr.length() <= processStr.length(); i++) {
                if (processStr.regionMatches(true, i, checkStr, 0, checkStr.length())) {
                    startPos = i;
                    break;
                }
            }
            // With no match, the text is returned unstyled by the final line.
            if (startPos >= 0) {
                Spannable spanStr = new SpannableString(processStr);
                spanStr.setSpan(new ForegroundColorSpan(Tools.getAttrColor(context, R.attr.color_text_highlight)), startPos, startPos + checkStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spanStr;
            }
        }

        return new SpannableString(processStr != null ? processStr : "");
    }

    /**
     * Highlights the query only within the part after the localized item_tag string plus ": ",
     * shifting the span by the prefix length. For example, if the prefix is five characters long
     * and the rest is Travel, query av is found at 2 in Travel, so the span runs from 7 to 9. Text
     * without the prefix, or without the query after it, comes back unstyled. processStr and
     * checkStr must be non-null.
     */
    public Spannable getHighlightTagStr(String processStr, String checkStr) {
        String tagString = context.getString(R.string.item_tag) + ": ";

        if (processStr.startsWith(tagString)) {
            if (processStr != null) {
                String checkString = processStr.substring(tagString.length());

                // Both sides are lowercased so the match ignores case. The index found in the
                // lowercased copy is used as the position in the original text.
                if (checkString.toLowerCase().contains(checkStr.toLowerCase())) {
                    Spannable spanStr = new SpannableString(processStr);
                    spanStr.setSpan(new ForegroundColorSpan(Tools.getAttrColor(context, R.attr.color_text_highlight)), checkString.toLowerCase().indexOf(checkStr.toLowerCase()) + tagString.length(), checkString.toLowerCase().indexOf(checkStr.toLowerCase()) + checkStr.toLowerCase().length() + tagString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return spanStr;
                }
            }
        }

        return new SpannableString(processStr);
    }

    /**
     * Only flips the flag. The change reaches the list after the next notifyDataSetChanged, for
     * example from setDataAndRefresh.
     */
    public void setMoreContactMode(boolean moreContactMode) {
        isMoreContactMode = moreContactMode;
    }

    public boolean getMoreContactMode() {
        return isMoreContactMode;
    }
}
