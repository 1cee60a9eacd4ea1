/*
 * Fills an expandable list with message search results under a single header titled from
 * displayName, whose children are the SearchMessage entries. getChildView binds each child: it
 * reads the chat room or group and the matched message from SecureCommDBManager for the given
 * account, picks the sender, chooses an avatar source, and colors the first match of queryStr in
 * the message text through getHighlightStr. Row views are recycled with their holder kept in the
 * view tag, so every bind rewrites each holder field it uses. A message that is no longer in the
 * database turns its row into a cleared placeholder.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.holder.ChatListHolder;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

/**
 * Exposes one group, index 0, whose children are the search results; every method that takes a
 * groupPosition treats any other index as empty.
 */
public class SearchChatsListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "SearchChatsListAdapter";

    /**
     * Always holds exactly one title, built in the constructor, so getGroupCount returns 1 and
     * only group 0 can be asked for.
     */
    private String[] groupHeaderList;

    private Context context;

    /**
     * Text searched for and colored in each child's message body by getHighlightStr.
     */
    private String queryStr;

    private String displayName;

    /**
     * Stored by reference, so later changes to the caller's list show up here once the list view
     * asks the adapter again.
     */
    private ArrayList<SearchMessage> searchMessageList;

    private LayoutInflater inflater;

    private EventListener listener;

    /**
     * Passed as the text "36" in the second argument of ImageCache.getBitmap for every thumbnail
     * lookup.
     */
    private static final int thumbSize = 36;

    /**
     * Chooses the SecureCommDBManager instance for every lookup and is compared with each message
     * owner to tell the user's own messages from others.
     */
    private String account;

    /**
     * The header text is R.string.records_for formatted with displayName.
     */
    public SearchChatsListAdapter(Context context, String queryStr, String displayName, ArrayList<SearchMessage> searchMessageList, String account) {
        this.context = context;
        this.queryStr = queryStr;
        this.displayName = displayName;
        groupHeaderList = new String[] { context.getString(R.string.records_for, displayName)};
        this.searchMessageList = searchMessageList;
        inflater = LayoutInflater.from(context);
        this.account = account;
    }

    // Counts the members whose "client" flag is 1; on a parse error returns the count reached so far
    private int getMemberCount(String membersList) {
        int memberCount = 0;
        try {
            JsonParser parser = new JsonParser();
            JsonArray myArray = parser.parse(membersList).getAsJsonArray();
            for(int i = 0; i < myArray.size(); i++) {
                JsonObject obj = myArray.get(i).getAsJsonObject();
                // A member object without a "client" key makes obj.get return null, so the call
                // throws and counting stops there; for [{"client":1},{"client":0},{"client":1}]
                // the result is 2.
                int isClient = obj.get("client").getAsInt();
                if(isClient == 1)
                    memberCount++;
            }
            return memberCount;
        }catch(Exception e) {
            return memberCount;
        }
    }

    @Override
    public int getGroupCount() {
        return groupHeaderList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only group 0 has children; its count is the size of the result list.
        if (groupPosition == 0)
            return searchMessageList.size();
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupHeaderList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // A childPosition outside the list makes ArrayList.get throw
            // IndexOutOfBoundsException.
            return searchMessageList.get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // Uses the SearchMessage id; because hasStableIds returns false, the list view does
            // not rely on these ids staying the same across data changes.
            return searchMessageList.get(childPosition).getId();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContactSectionHolder contactSectionHolder;
        // A recycled view is reused only when its tag is a ContactSectionHolder; otherwise a
        // section layout is inflated and set up once.
        if (convertView != null && convertView.getTag() instanceof ContactSectionHolder) {
            contactSectionHolder = (ContactSectionHolder) convertView.getTag();
        } else {
            contactSectionHolder = new ContactSectionHolder();
            convertView = inflater.inflate(R.layout.item_search_section, parent, false);
            contactSectionHolder.textSection = convertView.findViewById(R.id.textSection);
            // Hiding the status view and applying the font size happen only when the view is
            // inflated, so a font-size change reaches only newly inflated views.
            convertView.findViewById(R.id.status).setVisibility(View.INVISIBLE);
            FontSizeUtil.setTextSize(context, convertView, PreferenceUtil.getInstance().getFontSize());
        }
        // Visibility and alpha are set again on every bind so a recycled view always shows the
        // header the same way.
        convertView.setVisibility(View.VISIBLE);
        contactSectionHolder.textSection.setText(groupHeaderList[groupPosition]);
        contactSectionHolder.textSection.setAlpha(0.54f);
        convertView.setTag(contactSectionHolder);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows for any group other than 0 are returned as passed in, without binding.
        if (groupPosition == 0) {
            ChatListHolder chatListHolder;
            // Reuses the holder only when the recycled view carries a ChatListHolder tag;
            // otherwise the row layout is inflated and its views are cached in a new holder.
            if (convertView != null && convertView.getTag() instanceof ChatListHolder) {
                chatListHolder = (ChatListHolder) convertView.getTag();
            } else {
                chatListHolder = new ChatListHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false);
                chatListHolder.mainFrame = convertView.findViewById(R.id.mainFrame);
                chatListHolder.textContact = convertView.findViewById(R.id.textContact);
                chatListHolder.textUnreadCount = convertView.findViewById(R.id.unreadCount);
                chatListHolder.timeText = convertView.findViewById(R.id.textTime);
                chatListHolder.lastMessage = convertView.findViewById(R.id.textMessage);
                chatListHolder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
                chatListHolder.imgPrivateThumb = convertView.findViewById(R.id.imgPrivateThumb);
                chatListHolder.textFail = convertView.findViewById(R.id.textFail);
                chatListHolder.imgGroupIcon = convertView.findViewById(R.id.imgGroupIcon);
                FrameLayout dividerLine = convertView.findViewById(R.id.dividerLine);
                // The divider and background are set only at inflation and never changed later, so
                // they stay as set on reused views.
                dividerLine.setVisibility(View.INVISIBLE);
                convertView.setBackgroundResource(R.drawable.group_search_section_background);
            }
            // Cancels any Glide request still loading into this thumbnail, so a bot photo
            // requested for the row's previous content cannot land in it later.
            GlideApp.with(context).clear(chatListHolder.imgMemberThumb);

            // A result with a chat room id other than -1 is bound from a chat room; otherwise a
            // group id other than -1 selects the group branch below.
            if (searchMessageList.get(childPosition).getChatRoomId() != -1) {
                chatListHolder.combinedSearchMessage = new CombinedSearchMessage(searchMessageList.get(childPosition), 1);

                // The room and the matched message are fetched from the database for this account
                // each time the row is bound.
                ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(searchMessageList.get(childPosition).getChatRoomId());
                ChatMessage lastMessage = SecureCommDBManager.getInstance(account).getMessageById(searchMessageList.get(childPosition).getMsgId());

                // The message was removed after the search: every field a normal bind sets is
                // reset here so a recycled row shows no stale sender, avatar or time, and the row
                // shows only the disappeared-message text.
                if (lastMessage == null) {
                    chatListHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                    chatListHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
                    chatListHolder.contact = null;
                    chatListHolder.imgMemberThumb.setImageBitmap(null);
                    chatListHolder.textContact.setText("");
                    chatListHolder.textFail.setVisibility(View.GONE);
                    chatListHolder.textUnreadCount.setText("");
                    chatListHolder.textUnreadCount.setVisibility(View.GONE);
                    chatListHolder.lastMessage.setText(R.string.search_message_disappeared);
                    chatListHolder.timeText.setText("");
                    convertView.setTag(chatListHolder);
                    return convertView;
                }

                // The user's own messages take the sender from Tools.getSelfContact; any other
                // owner is looked up by account name.
                Contact owner = null;
                if (lastMessage.getOwner().equals(account))
                    owner = Tools.getSelfContact(account);
                else
                    owner = SecureCommDBManager.getInstance(account).getContactByAccountName(lastMessage.getOwner());

                chatListHolder.textContact.setText(owner.getNameForDisplay());
                chatListHolder.textFail.setVisibility(chatRoom.getFail() ? View.VISIBLE : View.GONE);

                // Own avatar order: when a thumb key is stored and the file at the user's
                // thumbnail path exists, the cached bitmap is used, and if the cache returns null
                // the ImageCache photo for the nickname is used; in every other case the nickname
                // photo is used directly.
                if (lastMessage.getOwner().equals(account)) {
                    if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() &&
                            checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        final Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                        if (photo != null)
                            chatListHolder.imgMemberThumb.setImageBitmap(photo);
                        else
                            chatListHolder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        chatListHolder.imgMemberThumb.setImageBitmap(photo);
                    }
                } else {
                    // For other senders, a room of type 2 always shows the official avatar whoever
                    // the sender is; after that a bot sender's photo is loaded remotely, and other
                    // contacts use their local thumbnail or a generated photo.
                    if (chatRoom.getType() == 2) {
                        chatListHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                    } else if (owner.isBotAccount()) {
                        if (owner.getPhotoKey() != null && owner.getPhotoKey().length() > 0) {
                            // Loads asynchronously from ServerConstant.S3_PERSISTENCE_DOMAIN plus
                            // "BotPhoto/" plus the photo key, rounds it with
                            // GlideRoundTransform(4), and shows the official avatar if the load
                            // fails.
                            GlideApp
                                .with(context)
                                .load(ServerConstant.S3_PERSISTENCE_DOMAIN+ "BotPhoto/" + owner.getPhotoKey())
                                .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                .transform(new GlideRoundTransform(4))
                                .into(chatListHolder.imgMemberThumb);
                        } else {
                            chatListHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                        }
                    } else if (owner.getPhotoKey() != null && !owner.getPhotoKey().isEmpty() &&
                            PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(owner.getAccountName(), "s", account))) {
                        final Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(owner.getAccountName(), "s", account), String.valueOf(thumbSize));
                        if (thumb != null)
                            chatListHolder.imgMemberThumb.setImageBitmap(thumb);
                        else {
                            Bitmap photo = ImageCache.getInstance().getPhoto(owner.getAccountName(), owner.getNameForDisplay());
                            chatListHolder.imgMemberThumb.setImageBitmap(photo);
                        }
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(owner.getAccountName(), owner.getNameForDisplay());
                        chatListHolder.imgMemberThumb.setImageBitmap(photo);
                    }
                }

                // Room type 1 gets the private icon and red message text; every other type resets
                // both, which is needed because a recycled row may carry the type 1 look.
                if (chatRoom.getType() == 1) {
                    chatListHolder.imgPrivateThumb.setVisibility(View.VISIBLE);
                    chatListHolder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                } else {
                    chatListHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                    chatListHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
                }
                // Search rows never show the group icon or an unread count, so both are cleared on
                // each bind.
                chatListHolder.imgGroupIcon.setVisibility(View.GONE);
                chatListHolder.contact = owner;
                chatListHolder.textUnreadCount.setText("");
                chatListHolder.textUnreadCount.setVisibility(View.GONE);
                // The displayed text is the matched SearchMessage body with the query colored, not
                // the body stored on the fetched message.
                chatListHolder.lastMessage.setText(getHighlightStr(searchMessageList.get(childPosition).getMsg(), queryStr));
                chatListHolder.timeText.setText(MessageDateTimeConverter.getDateTimeString(searchMessageList.get(childPosition).getTrTime()));
            } else if (searchMessageList.get(childPosition).getGroupId() != -1) {
                // Same steps as the chat room branch, except that the group info is kept on the
                // holder, the fail flag comes from the group, there is no type 2 check, and the
                // private icon is always hidden.
                chatListHolder.combinedSearchMessage = new CombinedSearchMessage(searchMessageList.get(childPosition), 1);

                chatListHolder.groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(searchMessageList.get(childPosition).getGroupId());
                GroupChatMessage lastMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(searchMessageList.get(childPosition).getMsgId());

                if (lastMessage == null) {
                    chatListHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                    chatListHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
                    chatListHolder.contact = null;
                    chatListHolder.imgMemberThumb.setImageBitmap(null);
                    chatListHolder.textContact.setText("");
                    chatListHolder.textFail.setVisibility(View.GONE);
                    chatListHolder.textUnreadCount.setText("");
                    chatListHolder.textUnreadCount.setVisibility(View.GONE);
                    chatListHolder.lastMessage.setText(R.string.search_message_disappeared);
                    chatListHolder.timeText.setText("");
                    convertView.setTag(chatListHolder);
                    return convertView;
                }

                Contact owner = null;
                if (lastMessage.getOwner().equals(account))
                    owner = Tools.getSelfContact(account);
                else
                    owner = SecureCommDBManager.getInstance(account).getContactByAccountName(lastMessage.getOwner());

                chatListHolder.textContact.setText(owner.getNameForDisplay());
                // Unlike the chat room branch, the failure marker reflects the group's state.
                chatListHolder.textFail.setVisibility(chatListHolder.groupInfo.getFail() ? View.VISIBLE : View.GONE);

                if (lastMessage.getOwner().equals(account)) {
                    if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() &&
                            checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                        final Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                        if (photo != null)
                            chatListHolder.imgMemberThumb.setImageBitmap(photo);
                        else
                            chatListHolder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        chatListHolder.imgMemberThumb.setImageBitmap(photo);
                    }
                } else {
                    // In groups, only bot senders get the remote photo; no official-avatar rule
                    // applies here.
                    if (owner.isBotAccount()) {
                        if (owner.getPhotoKey() != null && owner.getPhotoKey().length() > 0) {
                            GlideApp
                                .with(context)
                                .load(ServerConstant.S3_PERSISTENCE_DOMAIN+ "BotPhoto/" + owner.getPhotoKey())
                                .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                .transform(new GlideRoundTransform(4))
                                .into(chatListHolder.imgMemberThumb);
                        } else {
                            chatListHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                        }
                    } else if (owner.getPhotoKey() != null && !owner.getPhotoKey().isEmpty() &&
                            PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(owner.getAccountName(), "s", account))) {
                        final Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(owner.getAccountName(), "s", account), String.valueOf(thumbSize));
                        if (thumb != null)
                            chatListHolder.imgMemberThumb.setImageBitmap(thumb);
                        else {
                            Bitmap photo = ImageCache.getInstance().getPhoto(owner.getAccountName(), owner.getNameForDisplay());
                            chatListHolder.imgMemberThumb.setImageBitmap(photo);
                        }
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(owner.getAccountName(), owner.getNameForDisplay());
                        chatListHolder.imgMemberThumb.setImageBitmap(photo);
                    }
                }

                // Group rows always reset the private icon and the text color, since a recycled
                // row may have shown a type 1 chat room.
                chatListHolder.imgGroupIcon.setVisibility(View.GONE);
                chatListHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                chatListHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
                chatListHolder.contact = owner;
                chatListHolder.textUnreadCount.setText("");
                chatListHolder.textUnreadCount.setVisibility(View.GONE);
                chatListHolder.lastMessage.setText(getHighlightStr(searchMessageList.get(childPosition).getMsg(), queryStr));
                chatListHolder.timeText.setText(MessageDateTimeConverter.getDateTimeString(searchMessageList.get(childPosition).getTrTime()));
            }
            // The holder is tagged again on every bind so a newly inflated view can be reused on
            // later binds.
            convertView.setTag(chatListHolder);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row, including the disappeared-message placeholder, can be selected.
        return true;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks a host can register through setListener: one for an item click with a contact and
     * a state value, one for a changed list of checked contacts.
     */
    public interface EventListener {
        void onItemClick(Contact contact, int state);
        void checkedChange(ArrayList<Contact> list);
    }

    private boolean checkPhotoExists(String path) {
        // True when anything exists at the path, a directory as well as a file; no content or size
        // is checked.
        File file = new File(path);
        if (!file.exists())
            return false;
        return true;
    }

    /**
     * Highlights only the first case-insensitive match of keyword in allStr. The match is found by
     * a case-insensitive comparison on the original text, so its positions apply to it directly.
     * Example: "Hello World" with "WOR" gives start 6 and end 9, which colors "Wor". An empty
     * keyword matches at 0 and yields a zero-length span.
     * keyword must not be null.
     */
    public Spannable getHighlightStr(String allStr, String keyword) {
        if (allStr != null) {
            int startPos = -1;
            // The scan stops at the last index where the keyword still fits; for "abc" with
            // keyword "abcd" the test 0 + 4 <= 3 fails at once, so nothing matches and plain text
            // is returned.
            for (int i = 0; i + keyword.length() <= allStr.length(); i++) {
                // A case-insensitive compare at each index compares the text as it is, so no
                // lowercased copy with possibly different length is needed.
                if (allStr.regionMatches(true, i, keyword, 0, keyword.length())) {
                    startPos = i;
                    break;
                }
            }
            if (startPos >= 0) {
                Spannable WordToSpan = new SpannableString(allStr);
                // The end is exclusive: start 6 plus keyword length 3 gives 9, coloring indices 6
                // to 8.
                int endPos = startPos + keyword.length();
                WordToSpan.setSpan(new ForegroundColorSpan(Tools.getAttrColor(context, R.attr.color_text_highlight)),
                        startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return WordToSpan;
            }
        }
        // With no match the original text is returned uncolored, and null text becomes an empty
        // SpannableString, so callers never receive null.
        return new SpannableString(allStr != null ? allStr : "");
    }
}
