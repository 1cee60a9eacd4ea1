/*
 * Shows message search results in a list, one row per SearchMessage, each either a one-to-one chat
 * room hit or a group hit. Both onBindViewHolder variants hand off to onBindHolder, which reads
 * the chat room and contact or the group info from the account's database, picks the avatar source
 * and sets the name, time and message text with the query match colored. setDataAndRefresh swaps
 * the query and the result list and redraws every row. Each holder keeps the bound SearchMessage
 * and its Contact or GroupInfo in its own fields.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class SearchMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag, taken from the class's canonical name.
     */
    private static final String TAG = SearchMessageAdapter.class.getCanonicalName();

    private ArrayList<PostBean> list;
    private Context context;
    private View.OnClickListener mOnClickListener;

    private ImageCache imageCache;

    private String account;

    /**
     * Passed as the string "20" to ImageCache.getBitmap as the size argument for both contact and
     * group thumbnails.
     */
    private static final int thumbSize = 20;

    private ArrayList<SearchMessage> searchMessageList;
    private String queryStr;

    private long mLastClickTime = 0;

    private int offset = 1;

    /**
     * The list reference is stored as given, so setHasStableIds(true) relies on getItemId giving
     * each row a distinct message ID for RecyclerView to match rows across updates.
     */
    public SearchMessageAdapter(Context context, String queryStr, ArrayList<SearchMessage> searchMessageList, String account, View.OnClickListener mOnClickListener) {
        this.context = context;
        this.account = account;
        this.queryStr = queryStr;
        this.searchMessageList = searchMessageList;
        this.imageCache = ImageCache.getInstance();
        this.mOnClickListener = mOnClickListener;
        setHasStableIds(true);
    }

    /**
     * Stores the caller's list rather than a copy, so later changes to it appear on the next bind;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void setDataAndRefresh(String queryStr, ArrayList<SearchMessage> searchMessageList) {
        this.queryStr = queryStr;
        this.searchMessageList = searchMessageList;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row, chat or group, uses the chat list layout, which matches getItemViewType
        // always returning 0.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        return new SearchMessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payload) {
        // The payload is only logged; a partial update still does a full rebind of the row.
        Log.i(TAG, "payload " + payload.toString());
        onBindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since its size is read directly.
        return searchMessageList.size();
    }

    @Override
    public long getItemId(int position) {
        return searchMessageList.get(position).getMsgId();
    }

    /**
     * Chooses the branch by ID: a chat room ID other than -1 wins even if a group ID is also set.
     * A row whose chat room ID and group ID are both -1 only gets its divider and background
     * reset.
     */
    private void onBindHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Contact contact;
        ChatRoom chatRoom;
        SearchMessageHolder memberViewHolder = (SearchMessageHolder) holder;
        memberViewHolder.dividerLine.setVisibility(View.INVISIBLE);
        memberViewHolder.itemView.setBackgroundResource(R.drawable.group_search_section_background);
        if (searchMessageList.get(position).getChatRoomId() != -1) {
            memberViewHolder.searchMessage = searchMessageList.get(position);
            // The chat room and its contact are used without null checks, so both must exist in
            // this account's database.
            chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(searchMessageList.get(position).getChatRoomId());
            contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
            memberViewHolder.textContact.setText(contact.getNameForDisplay());
            memberViewHolder.textFail.setVisibility(chatRoom.getFail() ? View.VISIBLE : View.GONE);
            // Chat room type 2 takes the official avatar drawable before the contact's bot or
            // photo state is looked at.
            if (chatRoom.getType() == 2) {
                memberViewHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            } else if (contact.isBotAccount()) {
                if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                    // Bot avatars load from the persistence domain under the BotPhoto/ path,
                    // rounded with a radius of 4; a failed load shows the official avatar instead.
                    GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey()).error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial)).transform(new GlideRoundTransform(4)).into(memberViewHolder.imgMemberThumb);
                } else {
                    memberViewHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                }
            } else {
                // Uses the "s" thumbnail file only when the contact has a non-empty photo key and
                // that file exists on disk; otherwise the avatar comes from ImageCache.getPhoto
                // using the account name and display name.
                if (contact.getPhotoKey() != null
                        && contact.getPhotoKey().isEmpty() == false
                        && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bm != null) {
                        memberViewHolder.imgMemberThumb.setImageBitmap(bm);
                    } else {
                        // The thumbnail file existed but could not be read from the cache, so this
                        // falls back to the same generated photo as the no-file case.
                        bm = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        memberViewHolder.imgMemberThumb.setImageBitmap(bm);
                    }
                } else {
                    Bitmap bm = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    memberViewHolder.imgMemberThumb.setImageBitmap(bm);
                }
            }

            // Type 1 rooms show the private icon and red message text. Both cases set the icon and
            // color because holders are recycled between row kinds.
            if (chatRoom.getType() == 1) {
                memberViewHolder.imgPrivateThumb.setVisibility(View.VISIBLE);
                memberViewHolder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            } else {
                memberViewHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                memberViewHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
            }
            // Hidden here and shown in the group branch, so a recycled holder never keeps the
            // other branch's icon.
            memberViewHolder.imgGroupIcon.setVisibility(View.GONE);

            memberViewHolder.contact = contact;

            // Search rows never show an unread count, so it is cleared on every bind.
            memberViewHolder.textUnreadCount.setText("");
            memberViewHolder.textUnreadCount.setVisibility(View.GONE);

            memberViewHolder.lastMessage.setText(getHighlightStr(searchMessageList.get(position).getMsg(), queryStr));

            memberViewHolder.timeText.setText(MessageDateTimeConverter.getDateTimeString(searchMessageList.get(position).getTrTime()));
        } else if (searchMessageList.get(position).getGroupId() != -1) {
            memberViewHolder.searchMessage = searchMessageList.get(position);
            // The group must exist, since its fields are read without a null check.
            memberViewHolder.groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(searchMessageList.get(position).getGroupId());
            memberViewHolder.textContact.setText(memberViewHolder.groupInfo.getGroupName());
            memberViewHolder.textFail.setVisibility(memberViewHolder.groupInfo.getFail() ? View.VISIBLE : View.GONE);

            memberViewHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
            memberViewHolder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
            try {
                // Group names may be stored as JSON with a "title" field. For a name of
                // {"title":"Team"} with 5 members this shows "Team (5)". A plain name such as Team
                // fails getAsJsonObject, and a missing title fails getAsString; either exception
                // lands in the catch, which shows the raw name, giving "Team (5)".
                JsonObject groupNameJson = new JsonParser().parse(memberViewHolder.groupInfo.getGroupName()).getAsJsonObject();
                memberViewHolder.textContact.setText(groupNameJson.get("title").getAsString() + " (" + memberViewHolder.groupInfo.getMemberCount() + ")");
            } catch (Exception e) {
                memberViewHolder.textContact.setText(memberViewHolder.groupInfo.getGroupName() + " (" + memberViewHolder.groupInfo.getMemberCount() + ")");
            }

            memberViewHolder.textUnreadCount.setText("");
            memberViewHolder.textUnreadCount.setVisibility(View.GONE);

            // Same pattern as contacts, but uses the "m" group thumbnail keyed by group ID and
            // falls back to ImageCache.getGroupPhoto with the group's ID and title.
            if (memberViewHolder.groupInfo.getPhotoKey() != null
                    && memberViewHolder.groupInfo.getPhotoKey().isEmpty() == false
                    && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(memberViewHolder.groupInfo.getId()), "m", account))) {
                Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(memberViewHolder.groupInfo.getId()), "m", account), String.valueOf(thumbSize));
                if (bm != null) {
                    memberViewHolder.imgMemberThumb.setImageBitmap(bm);
                } else {
                    bm = ImageCache.getInstance().getGroupPhoto(memberViewHolder.groupInfo.getId(), memberViewHolder.groupInfo.getTitle());
                    memberViewHolder.imgMemberThumb.setImageBitmap(bm);
                }
            } else {
                Bitmap bm = ImageCache.getInstance().getGroupPhoto(memberViewHolder.groupInfo.getId(), memberViewHolder.groupInfo.getTitle());
                memberViewHolder.imgMemberThumb.setImageBitmap(bm);
            }
            memberViewHolder.imgPrivateThumb.setVisibility(View.INVISIBLE);
            memberViewHolder.imgGroupIcon.setVisibility(View.VISIBLE);

            memberViewHolder.lastMessage.setText(getHighlightStr(searchMessageList.get(position).getMsg(), queryStr));
            memberViewHolder.timeText.setText(MessageDateTimeConverter.getDateTimeString(searchMessageList.get(position).getTrTime()));
        }
    }

    /**
     * Finds the first case-insensitive match by trying regionMatches at each start index. For
     * "Hello World" and "wor", index 6 matches, so the span covers 6 to 9, the text "Wor". Only
     * the first match is colored. queryStr must be non-null; a null str returns an empty
     * spannable.
     */
    public Spannable getHighlightStr(String str, String queryStr) {
        if (str != null) {
            int startPos = -1;
            // The bound i + queryStr.length() <= str.length() keeps every compared region inside
            // str, so a query longer than the message finds nothing.
            for (int i = 0; i + queryStr.length() <= str.length(); i++) {
                if (str.regionMatches(true, i, queryStr, 0, queryStr.length())) {
                    startPos = i;
                    break;
                }
            }
            if (startPos >= 0) {
                Spannable highStr = new SpannableString(str);
                highStr.setSpan(new ForegroundColorSpan(Tools.getAttrColor(context, R.attr.color_text_highlight)), startPos, startPos + queryStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return highStr;
            }
        }
        return new SpannableString(str != null ? str : "");
    }

    /**
     * Colors a query match only in the part after the localized tag prefix plus ": ". str must be
     * non-null, since startsWith is called on it first. Strings without the prefix, or without a
     * match, come back uncolored.
     */
    public Spannable getHighlightTagStr(String str, String queryStr) {
        String tagText = context.getString(R.string.item_tag) + ": ";
        if (str.startsWith(tagText)) {
            if (str != null) {
                // Matching is done on lowercased copies of the tag value and the query. The found
                // index is then shifted by the prefix length to map back into the full string. For
                // a prefix "Tag: " of 5 characters, "Tag: Work" and "or" give index 1 in "work",
                // so the span is 6 to 8.
                String lowerStr = str.substring(tagText.length()).toLowerCase();
                queryStr = queryStr.toLowerCase();
                if (lowerStr.contains(queryStr)) {
                    Spannable highStr = new SpannableString(str);
                    highStr.setSpan(new ForegroundColorSpan(Tools.getAttrColor(context, R.attr.color_text_highlight)), lowerStr.indexOf(queryStr) + tagText.length(), lowerStr.indexOf(queryStr) + queryStr.length() + tagText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return highStr;
                }
            }
        }
        return new SpannableString(str);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Inner, not static, so the constructor can reach the adapter's click listener.
     */
    class SearchMessageHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mainFrame;
        public TextView textContact;
        public TextView textUnreadCount;
        public TextView timeText;
        public TextView lastMessage;
        public ImageView imgMemberThumb;
        public ImageView imgPrivateThumb;
        public TextView textFail;
        public CheckBox checkBox;
        public ImageView imgGroupIcon;
        public GroupInfo groupInfo;
        public SearchMessage searchMessage;
        public View dividerLine;

        public int type;
        public Contact contact;


        public SearchMessageHolder(@NonNull View itemView) {
            super(itemView);
            // The listener goes on mainFrame rather than the whole itemView, so the layout must
            // contain that view or the constructor fails.
            mainFrame = ((RelativeLayout) itemView.findViewById(R.id.mainFrame));
            textContact = itemView.findViewById(R.id.textContact);
            textUnreadCount = itemView.findViewById(R.id.unreadCount);
            timeText = itemView.findViewById(R.id.textTime);
            lastMessage = itemView.findViewById(R.id.textMessage);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            imgPrivateThumb = itemView.findViewById(R.id.imgPrivateThumb);
            textFail = itemView.findViewById(R.id.textFail);
            imgGroupIcon = itemView.findViewById(R.id.imgGroupIcon);
            dividerLine = itemView.findViewById(R.id.dividerLine);
            mainFrame.setOnClickListener(mOnClickListener);
        }
    }

}
