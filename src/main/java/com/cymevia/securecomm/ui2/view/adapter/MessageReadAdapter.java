/*
 * An expandable list adapter over one message and two FeedbackItemBean lists, readers and
 * non-readers. The group count depends on whether the unread list is empty. Group 0 gets an empty
 * header view. Groups 1 and 2 get a section header with a count and an expand arrow. The child of
 * group 0 is rebuilt by createMessageView on every call and cached in messageView. Member rows
 * recycle a MessageDetailHolder and are filled by bindMember. Reaction counts and the user's own
 * reaction are worked out from both lists each time the message view is built. loadList swaps in
 * new lists and a new height and redraws.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackItemBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.holder.MessageDetailHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;

import java.util.ArrayList;

/**
 * Lists who read a message. Group 0 holds the message itself (one child, messageSize pixels
 * high, with the agree/disagree buttons and the export button), group 1 the members who read it
 * and group 2, only when not empty, those who did not.
 * <p>
 * Taps go to the listener through onMediaClick: a member row passes its Contact, a reaction
 * button passes "agree", "disagree" or "cancel" (when the user taps the reaction already given),
 * and the export button passes the Integer group position of the message.
 */
public class MessageReadAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "MessageReadAdapter";
    /**
     * The thumbnail size, passed as a string key to the image cache.
     */
    private static final int thumbSize = 36;

    /**
     * The group positions used throughout; GROUP_UNREAD exists only while the unread list is not
     * empty.
     */
    private static final int GROUP_MESSAGE = 0;
    private static final int GROUP_READ = 1;
    private static final int GROUP_UNREAD = 2;

    private final Activity activity;
    private final BaseMessageBean message;
    private final String account;
    private ArrayList<FeedbackItemBean> readList;
    private ArrayList<FeedbackItemBean> unreadList;
    private int messageSize;
    private OnMediaClickListener onMediaClickListener;
    /**
     * Set each time the message child is built. getMessageView returns it and builds one only if
     * the list has not built one yet.
     */
    private View messageView;

    public MessageReadAdapter(Activity activity, ArrayList<FeedbackItemBean> readList, ArrayList<FeedbackItemBean> unreadList,
                              BaseMessageBean message, int messageSize, String account) {
        this.activity = activity;
        this.readList = readList;
        this.unreadList = unreadList;
        this.message = message;
        this.messageSize = messageSize;
        this.account = account;
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        this.onMediaClickListener = listener;
    }

    /**
     * The given lists are stored as they are and not copied. The redraw rebuilds the message
     * child, so its counts and height follow the new data.
     */
    public void loadList(ArrayList<FeedbackItemBean> readList, ArrayList<FeedbackItemBean> unreadList, int messageSize) {
        this.readList = readList;
        this.unreadList = unreadList;
        this.messageSize = messageSize;
        notifyDataSetChanged();
    }

    public ArrayList<FeedbackItemBean> getReadList() {
        return readList;
    }

    public ArrayList<FeedbackItemBean> getUnreadList() {
        return unreadList;
    }

    /**
     * The message row as last laid out, or a freshly built one when the list has not shown it yet.
     */
    public View getMessageView() {
        if (messageView == null) {
            messageView = createMessageView(null);
        }
        return messageView;
    }

    @Override
    public int getGroupCount() {
        // Example: an empty unread list gives 2 groups, the message and the readers, so position 2
        // is never asked for.
        return unreadList.size() > 0 ? 3 : 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        switch (groupPosition) {
            case GROUP_MESSAGE:
                return 1;
            case GROUP_READ:
                return readList.size();
            case GROUP_UNREAD:
                return unreadList.size();
            default:
                return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group 0, and any position not matched, returns the message itself.
        switch (groupPosition) {
            case GROUP_READ:
                return readList;
            case GROUP_UNREAD:
                return unreadList;
            default:
                return message;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        switch (groupPosition) {
            case GROUP_READ:
                return readList.get(childPosition);
            case GROUP_UNREAD:
                return unreadList.get(childPosition);
            default:
                return message;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the child positions, so they repeat from group to group, and
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only member rows can be selected; the message row can't.
        return groupPosition != GROUP_MESSAGE;
    }

    @Override
    public int getChildTypeCount() {
        // Two child types keep a recycled member row from being offered for the message child, and
        // the other way round.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return groupPosition == GROUP_MESSAGE ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition == GROUP_MESSAGE ? 0 : 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (groupPosition == GROUP_MESSAGE) {
            // The message group has no visible header; its single child is the message.
            if (convertView == null) {
                // A bare View serves as an invisible header and is reused when one is handed back.
                convertView = new View(activity);
            }
            return convertView;
        }

        ContactSectionHolder holder;
        // The tag check rejects a recycled view that isn't a section header and inflates a new
        // one.
        if (convertView != null && convertView.getTag() instanceof ContactSectionHolder) {
            holder = (ContactSectionHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_section3, parent, false);
            holder = new ContactSectionHolder();
            holder.textSection = convertView.findViewById(R.id.textSection);
            holder.status = convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        }

        // The read list also holds the sender (or, in a one-to-one chat, the user), who is not
        // counted as a reader.
        if (groupPosition == GROUP_READ) {
            // Example: a read list of 5 entries shows a count of 4.
            holder.textSection.setText(activity.getString(R.string.title_read_member, readList.size() - 1));
        } else {
            holder.textSection.setText(activity.getString(R.string.title_unread_member, unreadList.size()));
        }
        // The arrow points up while the group is expanded and down while it is collapsed.
        holder.status.setImageResource(isExpanded ? R.drawable.ic_expand_arrow_up : R.drawable.ic_expand_arrow_down);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (groupPosition == GROUP_MESSAGE) {
            // convertView is ignored here, so the message row always reflects the current
            // messageSize and lists.
            messageView = createMessageView(parent);
            return messageView;
        }

        MessageDetailHolder holder;
        // A recycled member row is reused only if it carries a MessageDetailHolder; otherwise a
        // new row is inflated.
        if (convertView != null && convertView.getTag() instanceof MessageDetailHolder) {
            holder = (MessageDetailHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_message_detail, parent, false);
            holder = new MessageDetailHolder();
            holder.textDisplayName = convertView.findViewById(R.id.textContact);
            holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
            holder.mainFrame = convertView.findViewById(R.id.mainFrame);
            holder.checkBox = convertView.findViewById(R.id.checkDelete);
            holder.messgeLayout = convertView.findViewById(R.id.messgeLayout);
            holder.contactFrame = convertView.findViewById(R.id.contactFrame);
            holder.imgStatus = convertView.findViewById(R.id.imgStatus);
            holder.textTime = convertView.findViewById(R.id.textTime);
            holder.textComment = convertView.findViewById(R.id.textComment);
            // Member rows share the message detail layout, with the message part hidden and the
            // contact part shown.
            holder.messgeLayout.setVisibility(View.GONE);
            holder.contactFrame.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.checkboxFrame).setVisibility(View.GONE);
            convertView.setTag(holder);
        }

        // Group 0 never gets this far, so getChild always returns a FeedbackItemBean here.
        holder.itemBean = (FeedbackItemBean) getChild(groupPosition, childPosition);
        bindMember(holder);
        final Contact contact = holder.itemBean.getContact();
        // The listener is set again on every bind, so a recycled row reports the contact it now
        // shows.
        holder.mainFrame.setOnClickListener(v -> {
            if (onMediaClickListener != null) {
                onMediaClickListener.onMediaClick(contact, false);
            }
        });
        return convertView;
    }

    private void bindMember(MessageDetailHolder holder) {
        // A member with no feedback shows no time and no comment. Its status icon is INVISIBLE, so
        // the row keeps the same layout.
        if (holder.itemBean.getFeedbackMessage() == null) {
            holder.imgStatus.setVisibility(View.INVISIBLE);
            holder.textComment.setVisibility(View.GONE);
            holder.textTime.setText("");
        } else {
            int value = holder.itemBean.getFeedbackMessage().getFeedbackValue();
            // Feedback values map to icons: 1 agree, 2 disagree, 3 heart, 4 a transparent image.
            if (value == 1)
                holder.imgStatus.setImageResource(R.drawable.ic_agree);
            else if (value == 2)
                holder.imgStatus.setImageResource(R.drawable.ic_disagree);
            else if (value == 3)
                holder.imgStatus.setImageResource(R.drawable.ic_heart);
            else if (value == 4)
                holder.imgStatus.setImageResource(android.R.color.transparent);
            holder.imgStatus.setVisibility(View.VISIBLE);

            holder.textTime.setText(MessageDateTimeConverter.getDateTimeString(holder.itemBean.getFeedbackMessage().getServerTime()));

            // The comment line appears only when the comment text is not empty.
            if (holder.itemBean.getFeedbackMessage().getFeedbackComment().length() > 0) {
                holder.textComment.setText(holder.itemBean.getFeedbackMessage().getFeedbackComment());
                holder.textComment.setVisibility(View.VISIBLE);
            } else
                holder.textComment.setVisibility(View.GONE);
        }
        holder.textDisplayName.setText(holder.itemBean.getContact().getNameForDisplay());
        holder.imgMemberThumb.setImageBitmap(getThumb(holder.itemBean.getContact().getAccountName(),
                holder.itemBean.getContact().getNameForDisplay(), holder.itemBean.getContact().getPhotoKey()));
    }

    private View createMessageView(ViewGroup parent) {
        // parent is null when this is called from getMessageView, and the layout is never attached
        // here.
        View itemLayout = LayoutInflater.from(activity).inflate(R.layout.item_message_detail, parent, false);
        MessageDetailHolder holder = new MessageDetailHolder();
        holder.messgeFrame = itemLayout.findViewById(R.id.messgeFrame);
        holder.messgeLayout = itemLayout.findViewById(R.id.messgeLayout);
        holder.contactFrame = itemLayout.findViewById(R.id.contactFrame);
        holder.messageText = itemLayout.findViewById(R.id.messageText);
        holder.messagePanel = itemLayout.findViewById(R.id.messagePanel);
        holder.ownerText = itemLayout.findViewById(R.id.ownerText);
        holder.ownerThumb = itemLayout.findViewById(R.id.ownerThumb);
        holder.agreeCountText = itemLayout.findViewById(R.id.agreeCountText);
        holder.disagreeCountText = itemLayout.findViewById(R.id.disagreeCountText);
        holder.agreeButton = itemLayout.findViewById(R.id.agreeButton);
        holder.disagreeButton = itemLayout.findViewById(R.id.disagreeButton);
        holder.exportButton = itemLayout.findViewById(R.id.exportButton);

        holder.contactFrame.setVisibility(View.GONE);
        holder.messgeLayout.setVisibility(View.VISIBLE);
        itemLayout.findViewById(R.id.checkboxFrame).setVisibility(View.GONE);
        // The message frame is forced to messageSize pixels high.
        ViewGroup.LayoutParams params = holder.messgeFrame.getLayoutParams();
        params.height = messageSize;
        holder.messgeFrame.setLayoutParams(params);

        // Only a text message shows its content here.
        int msgType = message instanceof GroupChatMessage ? ((GroupChatMessage) message).getMsgType() : ((ChatMessage) message).getMsgType();
        if (msgType == 0) {
            holder.messageText.setText(new MsgContentBean(message.getMsg(), msgType).getMsg());
            holder.messageText.setVisibility(View.VISIBLE);
        } else {
            holder.messageText.setVisibility(View.GONE);
        }

        String owner = message.getOwner();
        String ownerName;
        String photoKey;
        // For the user's own message, the nickname and thumb key come from preferences. For anyone
        // else, the contact in GlobalData is used. Without that contact, the owner name stored on
        // the message is shown and the photo key is null, which gives the letter photo.
        if (owner.equals(account)) {
            ownerName = PreferenceUtil.getInstance().getNickName(account);
            photoKey = PreferenceUtil.getInstance().getThumbKey(account);
        } else {
            Contact contact = GlobalData.getInstance(account).getContact(owner);
            ownerName = contact != null ? contact.getNameForDisplay() : message.getOwnerName();
            photoKey = contact != null ? contact.getPhotoKey() : null;
        }
        holder.ownerText.setText(ownerName);
        holder.ownerThumb.setImageBitmap(getThumb(owner, ownerName, photoKey));

        int agreeCount = 0;
        int disagreeCount = 0;
        int myFeedback = 0;
        // Reactions are counted over a new list that joins readers and non-readers. The adapter's
        // own lists are left unchanged.
        ArrayList<FeedbackItemBean> all = new ArrayList<>(readList);
        all.addAll(unreadList);
        for (FeedbackItemBean itemBean : all) {
            // Members with no feedback add nothing to either count.
            if (itemBean.getFeedbackMessage() == null)
                continue;
            int value = itemBean.getFeedbackMessage().getFeedbackValue();
            // Only values 1 and 2 are counted; a heart or other value is skipped.
            if (value == 1)
                agreeCount++;
            else if (value == 2)
                disagreeCount++;
            // The user's own value comes from whichever list holds the user's entry. If there were
            // several entries, the last one would win.
            if (itemBean.getContact().getAccountName().equals(account))
                myFeedback = value;
        }
        holder.agreeCountText.setText(String.valueOf(agreeCount));
        holder.disagreeCountText.setText(String.valueOf(disagreeCount));
        holder.agreeButton.setSelected(myFeedback == 1);
        holder.disagreeButton.setSelected(myFeedback == 2);

        // The value is captured when the view is built. Example: if myFeedback is 1, tapping agree
        // sends "cancel" and tapping disagree sends "disagree".
        final int currentFeedback = myFeedback;
        holder.agreeButton.setOnClickListener(v -> {
            if (onMediaClickListener != null)
                onMediaClickListener.onMediaClick(currentFeedback == 1 ? "cancel" : "agree", false);
        });
        holder.disagreeButton.setOnClickListener(v -> {
            if (onMediaClickListener != null)
                onMediaClickListener.onMediaClick(currentFeedback == 2 ? "cancel" : "disagree", false);
        });
        holder.exportButton.setOnClickListener(v -> {
            if (onMediaClickListener != null)
                onMediaClickListener.onMediaClick(Integer.valueOf(GROUP_MESSAGE), false);
        });
        return itemLayout;
    }

    /**
     * The small thumb of the account when one was downloaded, otherwise the generated letter photo.
     */
    private Bitmap getThumb(String accountName, String displayName, String photoKey) {
        // The user's own thumb path and a contact's thumb path are built differently, both with
        // the "s" size.
        String thumbPath = accountName.equals(account) ? PictureUtil.getMyThumbPath("s", account)
                : PictureUtil.getThumbPath(accountName, "s", account);
        // The cached bitmap is tried only when there is a non-empty photo key and the thumb file
        // exists. If the cache returns null, the method falls through to the letter photo.
        if (photoKey != null && !photoKey.isEmpty() && PictureUtil.checkPhotoExists(thumbPath)) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
            if (bitmap != null)
                return bitmap;
        }
        return ImageCache.getInstance().getPhoto(accountName, displayName);
    }
}
