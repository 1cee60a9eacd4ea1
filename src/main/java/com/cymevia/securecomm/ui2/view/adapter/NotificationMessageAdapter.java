/*
 * Shows the notifications of one account in a RecyclerView, or a single empty-state row when there
 * are none. setData copies the given list and passes it through handleNotificationMessage, which
 * runs only for types 0–3. It looks up each stored chat or group message, deletes entries whose
 * message or group is missing, and keeps the first 30. onBindViewHolder has three branches: types
 * 801/802 read an image URL and text from JSON content, type 905 reads a card title and room id,
 * and all other types draw a sender thumbnail, a type icon and a bolded name. A click clears the
 * unread flag and calls OnCashOutClick for 801/802/905 and OnMessageClick for the rest.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationMessageAdapter extends RecyclerView.Adapter {
    private final static String TAG = NotificationMessageAdapter.class.getSimpleName();
    private EventListener listener;
    /**
     * The adapter's own copy of the rows. setData replaces it, and trimming replaces it again;
     * binding and clicks index it by adapter position.
     */
    private ArrayList<NotificationMessage> notificationList = new ArrayList<>();
    /**
     * Passed as a string, e.g. "36", as the size argument of ImageCache.getBitmap for the
     * thumbnails.
     */
    final static private int thumbSize = 36;
    /**
     * Selects the per-account database manager, GlobalData and MQTT client. It is also compared
     * with each sender to decide whether a row shows the user's own thumbnail.
     */
    private String account;
    private Context context;
    /**
     * VIEW_TYPE_EMPTY is used only while the list is empty, together with getItemCount returning
     * 1.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_DATA = 1;

    public NotificationMessageAdapter(Context context, String account) {
        this.account = account;
        this.context = context;
    }

    /**
     * The copy means the removals and the 30-row trim never alter the caller's list.
     * handleNotificationMessage must run before the notify, because binding reads the comment,
     * object message and group info that it fills in.
     */
    public void setData(ArrayList<NotificationMessage> notificationList) {
        this.notificationList = new ArrayList<>(notificationList);
        handleNotificationMessage();
        notifyDataSetChanged();
    }

    /**
     * An inner class, so its click handler reads the adapter's current listener, list, account and
     * context.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        ImageView imgTypeIcon;
        TextView textMessage;
        TextView textContact;
        TextView textTime;
        View greenDot;
        View dividerView;

        ViewHolder(View v) {
            super(v);
            mainFrame = v.findViewById(R.id.mainFrame);
            imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
            imgTypeIcon = v.findViewById(R.id.imgTypeIcon);
            textMessage = v.findViewById(R.id.textMessage);
            textContact = v.findViewById(R.id.textContact);
            textTime = v.findViewById(R.id.textTime);
            greenDot = v.findViewById(R.id.greenDot);
            dividerView = v.findViewById(R.id.dividerView);
            // The font-size preference is applied once, when the row is inflated, not on each
            // bind.
            FontSizeUtil.setTextSize(context, v, PreferenceUtil.getInstance().getFontSize());
            v.setOnClickListener(view -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while a row is being removed or a data change is not
                    // yet laid out; returning here avoids indexing a list that no longer matches.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    NotificationMessage message = notificationList.get(position);
                    // The in-memory flag is cleared for every type. It is written to the database
                    // only for types 0, 801, 802 and 905.
                    if (message.isUnread()) {
                        message.setUnread(false);
                        if (message.getType() == 0 || message.getType() == 801
                                || message.getType() == 802
                                || message.getType() == 905) {
                            SecureCommDBManager.getInstance(account).updateNotificationMessageUnread(message.getGlobalId());
                        }
                        // Rebinds all rows so this row's green dot and highlight background are
                        // redrawn as read.
                        notifyDataSetChanged();
                    }

                    // The cash-out callback gets the whole message. Every other type gets its type
                    // and the object message attached in handleNotificationMessage.
                    if (message.getType() == 801 || message.getType() == 802
                            || message.getType() == 905) {
                        listener.OnCashOutClick(message);
                    } else {
                        listener.OnMessageClick(message.getType(), message.getObjectMessage());
                    }

                }
            });
        }
    }

    /**
     * Holds the empty-state layout; onBindViewHolder binds nothing into it.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_EMPTY) {
            View emptyView = LayoutInflater.from(context).inflate(R.layout.item_empty_layout, parent, false);
            return new EmptyViewHolder(emptyView);
        } else {
            View v = LayoutInflater.from(context).inflate(
                    R.layout.item_notification_message, parent, false);
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Empty-state holders fall through with nothing to bind.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            NotificationMessage notificationMessage = notificationList.get(position);
            // The content must be JSON with "img_url" and "msg". If parsing fails or a key is
            // missing, getString throws, the remaining setters are skipped, and the recycled views
            // keep their previous content.
            if (notificationMessage.getType() == 801 || notificationMessage.getType() == 802) {
                try {
                    JSONObject contentJson = new JSONObject(notificationMessage.getContent());
                    String img_url = contentJson.getString("img_url");
                    String content = contentJson.getString("msg");
                    Tools.displayImageFromUrlWithCache(context, viewHolder.imgMemberThumb, img_url);
                    viewHolder.dividerView.setVisibility(View.GONE);
                    viewHolder.textContact.setVisibility(View.GONE);
                    viewHolder.textTime.setText(MessageDateTimeConverter.getSafeBoxDateTimeString(notificationMessage.getTime()));
                    viewHolder.textMessage.setText(content);
                    // These rows always use the cash-out background, read or unread; only the
                    // green dot reflects the unread state.
                    viewHolder.mainFrame.setBackgroundColor(Tools.getAttrColor(context, R.attr.color_bg_cash_out));
                    viewHolder.greenDot.setVisibility((notificationMessage.isUnread()) ? View.VISIBLE : View.GONE);
                    viewHolder.imgTypeIcon.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            } else if (notificationMessage.getType() == 905) {
                try {
                    // For 905, "cardTitle" is required while "roomId" may be absent and defaults
                    // to an empty string, which skips handleKanbanContact's lookup.
                    JSONObject contentJson = new JSONObject(notificationMessage.getContent());
                    String content = contentJson.getString("cardTitle");
                    String kanbanRoomId = contentJson.optString("roomId","");
                    viewHolder.imgTypeIcon.setVisibility(View.GONE);
                    viewHolder.textContact.setVisibility(View.VISIBLE);
                    viewHolder.dividerView.setVisibility(View.VISIBLE);
                    viewHolder.greenDot.setVisibility((notificationMessage.isUnread()) ? View.VISIBLE : View.GONE);
                    if (notificationMessage.isUnread()) {
                        viewHolder.mainFrame.setBackgroundColor(Tools.getAttrColor(context, R.attr.color_bg_new_highlight));
                    } else {
                        viewHolder.mainFrame.setBackgroundResource(Tools.getResourceId(context, android.R.attr.selectableItemBackground));
                    }
                    viewHolder.textTime.setText(MessageDateTimeConverter.getSafeBoxDateTimeString(notificationMessage.getTime()));
                    // Stores the card title as the comment so that case 905 of handleImageTypeIcon
                    // formats it into the executor text.
                    notificationMessage.setComment(content);
                    handleNotifyMessage(viewHolder, notificationMessage);
                    // Runs after handleNotifyMessage so that a resolved room contact or group
                    // title replaces the sender name in textContact.
                    handleKanbanContact(viewHolder,kanbanRoomId);
                } catch (Exception ignored) {
                }
            } else {
                // Each branch sets visibility itself, because a recycled holder may come from a
                // branch that hid the divider, contact label or icon.
                viewHolder.dividerView.setVisibility(View.VISIBLE);
                viewHolder.textContact.setVisibility(View.VISIBLE);
                viewHolder.imgTypeIcon.setVisibility(View.VISIBLE);
                handleNotifyMessage(viewHolder, notificationMessage);
                if (notificationMessage.isUnread()) {
                    viewHolder.greenDot.setVisibility(View.VISIBLE);
                    viewHolder.mainFrame.setBackgroundColor(Tools.getAttrColor(context, R.attr.color_bg_new_highlight));
                } else {
                    viewHolder.greenDot.setVisibility(View.GONE);
                    viewHolder.mainFrame.setBackgroundResource(Tools.getResourceId(context, android.R.attr.selectableItemBackground));
                }
                viewHolder.textTime.setText(MessageDateTimeConverter.getSafeBoxDateTimeString(notificationMessage.getTime()));
            }
        }
    }

    /**
     * A room id containing "-" is read as two accounts joined by a dash; any other id is parsed as
     * a numeric group id. For example, "userA-userB" with account "userA" shows userB, and "42"
     * looks up group 42. A non-numeric id throws NumberFormatException, which the catch in
     * onBindViewHolder absorbs.
     */
    private void handleKanbanContact(ViewHolder viewHolder, String kanbanRoomId) {
        if(!kanbanRoomId.isEmpty()) {
            if(kanbanRoomId.contains("-")) {
                // Only the first two dash-separated parts are used; when the first is the user's
                // own account, the second is the other side.
                String anotherContactAccount = kanbanRoomId.split("-")[0];
                String strContact=kanbanRoomId.split("-")[1];
                if (anotherContactAccount.equals(account)) {
                    anotherContactAccount = strContact;
                }
                Contact contact = GlobalData.getInstance(account).getContact(anotherContactAccount);
                if (contact == null) {
                    // An unknown account gets a new database contact with its account name as the
                    // display name, and a profile request is sent. The label is taken from this
                    // new record.
                    contact = SecureCommDBManager.getInstance(account).addContact(anotherContactAccount, anotherContactAccount, "", 0L, false, false);
                    MqttClientManager.getInstance(account).getUserProfileFromAPI(anotherContactAccount);
                }
                viewHolder.textContact.setText(contact.getNameForDisplay());
            }else{
                long kanbanRoomIdLong = Long.parseLong(kanbanRoomId);
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(kanbanRoomIdLong);
                // If the group is not found, textContact keeps the sender name that
                // handleNotifyMessage set.
                if(groupInfo!=null) {
                    viewHolder.textContact.setText(groupInfo.getTitle());
                }
            }
        }
    }

    /**
     * Bolds the first case-insensitive match of keyword in content, using indexes found in the
     * lowercased copy. Example: content "Kim replied", keyword "kim" gives a bold span over
     * characters 0 to 3. With no match, the text comes back unstyled.
     */
    private Spannable getHighlightStr(String content, String keyword) {
        if (content != null) {
            String lowerContent = content.toLowerCase();
            String name = keyword.toLowerCase();
            final Spannable result;
            if (lowerContent.contains(name)) {
                result = new SpannableString(content);
                result.setSpan(new StyleSpan(Typeface.BOLD), lowerContent.indexOf(name), lowerContent.indexOf(name) + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            }
        }
        return new SpannableString(content);
    }

    private void handleNotifyMessage(ViewHolder viewHolder, NotificationMessage notificationMessage) {
        // The sender must be non-null; equality with the account selects the user's own avatar
        // branch.
        if (notificationMessage.getSender().equals(account)) {
            //Display the user's own thumbnail.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    viewHolder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    viewHolder.imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                viewHolder.imgMemberThumb.setImageBitmap(photo);
            }
            handleImageTypeIcon(viewHolder, notificationMessage, PreferenceUtil.getInstance().getNickName(account));
            handleTextContact(viewHolder, notificationMessage, PreferenceUtil.getInstance().getNickName(account));
        } else {
            //Display the contact's thumbnail.
            Contact contactData = GlobalData.getInstance(account).getContact(notificationMessage.getSender());
            if (contactData == null) {
                contactData = SecureCommDBManager.getInstance(account).addContact(notificationMessage.getSender(), notificationMessage.getSender(), "", 0L, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(notificationMessage.getSender());
            }

            // The contact's "s" thumbnail is used only when a photo key is set and the file
            // exists. Otherwise, or when the cache returns null, the generated photo for the
            // account and display name is shown.
            if (contactData.getPhotoKey() != null && !contactData.getPhotoKey().isEmpty()
                    && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contactData.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contactData.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    viewHolder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(contactData.getAccountName(), contactData.getNameForDisplay());
                    viewHolder.imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contactData.getAccountName(), contactData.getNameForDisplay());
                viewHolder.imgMemberThumb.setImageBitmap(photo);
            }
            // The same display name feeds both the message text and the contact label.
            handleImageTypeIcon(viewHolder, notificationMessage, contactData.getNameForDisplay());
            handleTextContact(viewHolder, notificationMessage, contactData.getNameForDisplay());
        }

    }

    /**
     * Group id 0 marks a direct chat, which shows the person's name. Group rows show the group
     * name from the info attached in handleNotificationMessage, or an empty string, which also
     * clears text left by a recycled holder.
     */
    private void handleTextContact(ViewHolder viewHolder, NotificationMessage notificationMessage, String nameForDisplay) {
        if (notificationMessage.getGroupId() == 0) {
            viewHolder.textContact.setText(nameForDisplay);
        } else {
            GroupInfo groupInfoData = notificationMessage.getGroupInfo();
            if (groupInfoData != null) {
                viewHolder.textContact.setText(groupInfoData.getGroupName());
            } else {
                viewHolder.textContact.setText("");
            }
        }
    }

    /**
     * Type 0 is a mention. Types 1, 2 and 3 share the feedback string and differ only in icon.
     * Type 905 sets only the text, since its branch hides the icon. Any other type leaves the icon
     * and text as they were on the holder.
     */
    private void handleImageTypeIcon(ViewHolder viewHolder, NotificationMessage notificationMessage, String contactName) {
        switch (notificationMessage.getType()) {
            case 0:
                viewHolder.imgTypeIcon.setImageResource(Tools.getResourceId(context, R.attr.drawable_feedback_mention));
                // The formatted string contains the contact name, and getHighlightStr bolds its
                // first occurrence.
                viewHolder.textMessage.setText(getHighlightStr(context.getString(R.string.item_mentioned_you,
                        contactName, notificationMessage.getComment()), contactName));
                break;
            case 1:
                viewHolder.imgTypeIcon.setImageResource(Tools.getResourceId(context, R.attr.drawable_feedback_agree));
                viewHolder.textMessage.setText(getHighlightStr(context.getString(R.string.item_feedback_to_you,
                        contactName, notificationMessage.getComment()), contactName));
                break;
            case 2:
                viewHolder.imgTypeIcon.setImageResource(Tools.getResourceId(context, R.attr.drawable_feedback_disagree));
                viewHolder.textMessage.setText(getHighlightStr(context.getString(R.string.item_feedback_to_you,
                        contactName, notificationMessage.getComment()), contactName));
                break;
            case 3:
                viewHolder.imgTypeIcon.setImageResource(Tools.getResourceId(context, R.attr.drawable_feedback_like));
                viewHolder.textMessage.setText(getHighlightStr(context.getString(R.string.item_feedback_to_you,
                        contactName, notificationMessage.getComment()), contactName));
                break;
            case 905:
                viewHolder.textMessage.setText(getHighlightStr(context.getString(R.string.item_let_you_to_be_executor,
                        contactName, notificationMessage.getComment()), contactName));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, so the empty layout appears; for example, 0
        // notifications give 1 row and 5 give 5.
        if (this.notificationList.size() == 0) {
            return 1;
        } else {
            return notificationList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same empty test as getItemCount, so the single placeholder row gets the empty
        // view type.
        if (this.notificationList.size() == 0) {
            return VIEW_TYPE_EMPTY;
        } else {
            return VIEW_TYPE_DATA;
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Click callbacks; a row click with no listener set does nothing, not even clear the unread
     * flag.
     */
    public interface EventListener {
        void OnMessageClick(int messageType, Parcelable targetMessage);

        void OnCashOutClick(NotificationMessage message);
    }

    /**
     * Only types 0–3 are resolved. Direct entries (group id 0) load the chat message by global id,
     * and group entries load the group message and then the group info. When a lookup fails, the
     * notification row is deleted from the database and removed through the iterator, which avoids
     * a ConcurrentModificationException. Resolved entries get the message object, the group info
     * and the message text as their comment.
     */
    private void handleNotificationMessage() {
        if (notificationList.size() > 0) {
            for (Iterator<NotificationMessage> iterator = notificationList.iterator(); iterator.hasNext(); ) {
                NotificationMessage notificationMessage = iterator.next();
                if (notificationMessage.getType() == 0
                        || notificationMessage.getType() == 1
                        || notificationMessage.getType() == 2
                        || notificationMessage.getType() == 3) {
                    MsgContentBean msg;
                    if (notificationMessage.getGroupId() == 0) {
                        ChatMessage data = SecureCommDBManager.getInstance(account).getMessageByGlobalId(notificationMessage.getGlobalId(), true);
                        if (data != null) {
                            msg = new MsgContentBean(data.getMsg(), data.getMsgType(), 0);
                            notificationMessage.setObjectMessage(data);
                        } else {
                            //Delete the message when it cannot be read
                            SecureCommDBManager.getInstance(account).deleteNotificationMessage(notificationMessage.getId());
                            iterator.remove();
                            // The continue skips setComment, because msg is never assigned on this
                            // path.
                            continue;
                        }
                    } else {
                        GroupChatMessage groupChatMessage = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(notificationMessage.getGlobalId(), true);
                        if (groupChatMessage != null) {
                            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(notificationMessage.getGroupId());
                            if (groupInfo != null) {
                                msg = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType(), 0);
                                notificationMessage.setGroupInfo(groupInfo);
                                notificationMessage.setObjectMessage(groupChatMessage);
                            } else {
                                //Delete the message when the group information cannot be retrieved
                                SecureCommDBManager.getInstance(account).deleteNotificationMessage(notificationMessage.getId());
                                iterator.remove();
                                continue;
                            }
                        } else {
                            //Delete the message when it cannot be read
                            SecureCommDBManager.getInstance(account).deleteNotificationMessage(notificationMessage.getId());
                            iterator.remove();
                            continue;
                        }
                    }
                    // This comment is the text that handleImageTypeIcon formats into the mention
                    // and feedback strings.
                    notificationMessage.setComment(msg.getMsg());
                }
            }
            // The cap applies after removals and keeps list order; for example, 45 resolved
            // entries become the first 30. Entries beyond 30 are dropped from the list only, not
            // from the database.
            if (notificationList.size() > 30) {
                notificationList = new ArrayList<>(notificationList.subList(0, 30));
            }
        }
    }
}
