package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.holder.ChatListHolder;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeleteChatListAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "DeleteChatListAdapter";
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Object> chatList;
    private ArrayList<Integer> unreadCount;
    private ArrayList<Object> lastMessageList;

    private ArrayList<Object> oriChatList;
    private ArrayList<Integer> oriUnreadCount;
    private ArrayList<Object> oriLastChatMessageLists;

    String account;
    private ArrayList<Object> selectList;
    private static final int thumbSize = 46;
    private JsonParser jsonParser;
    private static final String PARAM_CONVERSATION = "PARAM_CONVERSATION";
    private static final String PARAM_UNREAD = "PARAM_UNREAD";
    private static final String PARAM_LAST_MESSAGE = "PARAM_LAST_MESSAGE";
    private OnChatListChangeListener listener;

    /**
     * chatList, unreadCount and lastMessageList are parallel lists: index i of each describes the
     * same conversation. The ori* copies are the unfiltered snapshot that the filter restores
     * from.
     */
    public DeleteChatListAdapter(Context context, ArrayList<Object> chatList,  ArrayList<Integer> unreadCount, ArrayList<Object> lastMessageList, String account) {
        this.account = account;
        this.chatList = chatList;
        this.oriChatList = new ArrayList<>(chatList);

        this.unreadCount = unreadCount;
        this.oriUnreadCount = new ArrayList<>(unreadCount);

        this.lastMessageList = lastMessageList;
        this.oriLastChatMessageLists = new ArrayList<>(lastMessageList);
        inflater = LayoutInflater.from(context);
        selectList = new ArrayList<>();
        this.context = context;
        jsonParser = new JsonParser();
    }


    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatListHolder holder;
        View view;
        if (convertView == null) {
            holder = new ChatListHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false);
            holder.mainFrame = view.findViewById(R.id.mainFrame);

            holder.textContact = view.findViewById(R.id.textContact);
            holder.textUnreadCount = view.findViewById(R.id.unreadCount);
            holder.timeText = view.findViewById(R.id.textTime);
            holder.lastMessage = view.findViewById(R.id.textMessage);
            holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
            holder.imgPrivateThumb = view.findViewById(R.id.imgPrivateThumb);
            holder.textFail = view.findViewById(R.id.textFail);

            holder.checkBoxFrame = view.findViewById(R.id.checkboxFrame);
            holder.checkBox = view.findViewById(R.id.checkDelete);
            holder.imgGroupIcon = view.findViewById(R.id.imgGroupIcon);

            // Checkboxes are always shown in this adapter, because every row is selectable.
            holder.checkBoxFrame.setVisibility(View.VISIBLE);
            // Make the fail badge square by using its measured height as width
            LinearLayout.LayoutParams textFailLayout = (LinearLayout.LayoutParams) holder.textFail.getLayoutParams();
            // Measure with unspecified specs so the badge's natural height is known before layout.
            holder.textFail.measure(0, 0);
            textFailLayout.width = holder.textFail.getMeasuredHeight();

        } else {
            view = convertView;
            holder = (ChatListHolder) convertView.getTag();
        }

        boolean isChecked = false;
        // Selection is matched by object identity, not equals. A row stays checked after filtering
        // only because publishResults re-adds the same instances.
        for (Object o : selectList) {
            if (o == chatList.get(position)) {
                isChecked = true;
                break;
            }
        }
        // Detach the listener before restoring the checked state. Otherwise setChecked on a
        // recycled row would fire the previous binding's listener and add or remove the wrong
        // conversation in selectList.
        holder.checkBox.setOnCheckedChangeListener(null);

        holder.checkBox.setChecked(isChecked);
        // Tapping anywhere on the row toggles the box, so row taps go through the same listener as
        // box taps.
        holder.mainFrame.setOnClickListener(v -> holder.checkBox.toggle());
        // The lambda captures this binding's position. Each reuse of the row goes through getView
        // again, which replaces the listener.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
            boolean isExist = false;
            for (Object o : selectList) {
                if (o == chatList.get(position)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                if (!isChecked1) {
                    selectList.remove(chatList.get(position));
                }
            } else {
                if (isChecked1) {
                    selectList.add(chatList.get(position));
                }
            }
            if (listener != null) {
                listener.onChatListChange();
            }
        });
        if (chatList.get(position) instanceof ChatRoom) {
            ChatRoom chatRoom = (ChatRoom) chatList.get(position);
            Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
            holder.textContact.setText(contact.getNameForDisplay());

            holder.textContact.setCompoundDrawablePadding(10);
            holder.textContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, Tools.isMute(contact) ? R.drawable.ic_mute : 0, 0);
            // Clear any call-status icon a recycled row may still carry. Only call-history
            // previews set one below.
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.textFail.setVisibility(chatRoom.getFail() ? View.VISIBLE : View.GONE);
            // Type 2 rooms always get the official avatar, ahead of the bot and photo checks.
            if (chatRoom.getType() == 2) {
                int idRes = Tools.getResourceId(context, R.attr.drawable_avatar_offcial);
                holder.imgMemberThumb.setImageResource(idRes);
            } else if (contact.isBotAccount()) {
                if (contact.getPhotoKey() == null || contact.getPhotoKey().length() <= 0) {
                    int idRes = Tools.getResourceId(context, R.attr.drawable_avatar_offcial);
                    holder.imgMemberThumb.setImageResource(idRes);
                } else {
                    int idRes = Tools.getResourceId(context, R.attr.drawable_avatar_offcial);
                    // Bot photos load from the persistence domain under "BotPhoto/". A failed load
                    // falls back to the official avatar.
                    GlideApp.with(context)
                            .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                            .error(idRes)
                            .transform(new GlideRoundTransform(4))
                            .into(holder.imgMemberThumb);
                }
            } else {
                // The small ("s") thumbnail is used only if the contact has a photo key and the
                // file exists on disk. Otherwise a placeholder generated from account and display
                // name is shown.
                if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() ||
                        !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(photo);
                } else {
                    // The thumbnail is decoded at thumbSize. A null result falls back to the
                    // generated placeholder.
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(photo);
                    }
                }
            }
            holder.imgGroupIcon.setVisibility(View.GONE);
            // Type 1 marks a private chat: the private icon is shown and the preview text is red.
            if (chatRoom.getType() == 1) {
                holder.imgPrivateThumb.setVisibility(View.VISIBLE);
                holder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the layout matches private
                // rows.
                holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
                holder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));
            }

            holder.contact = contact;
            // The count list may be shorter than chatList. A missing or zero entry hides the
            // badge.
            if (unreadCount.size() > position && unreadCount.get(position) > 0) {
                holder.textUnreadCount.setText("" + String.valueOf(unreadCount.get(position)));
                holder.textUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.textUnreadCount.setText("");
                holder.textUnreadCount.setVisibility(View.GONE);
            }

            // Without a last message of the expected type, the row shows empty preview and time
            // text.
            if (position < lastMessageList.size() && lastMessageList.get(position) != null &&
                    lastMessageList.get(position) instanceof ChatMessage) {
                ChatMessage lastMessage = (ChatMessage) lastMessageList.get(position);
                // Private chats (type 1) never preview content. They only show whether the last
                // message was sent or received.
                if (chatRoom.getType() == 1) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.text_out_private_msg);
                    else
                        holder.lastMessage.setText(R.string.text_in_private_msg);
                } else if (lastMessage.getMsgType() == 0) {
                    try {
                        // Text messages store JSON with a "msg" field. A body that does not parse
                        // as JSON is shown raw.
                        JsonObject jsonObject = jsonParser.parse(lastMessage.getMsg()).getAsJsonObject();
                        jsonObject.has("quote");
                        if (jsonObject.has("msg")) {
                            holder.lastMessage.setText(jsonObject.get("msg").getAsString());
                        }
                    } catch (Exception ex) {
                        holder.lastMessage.setText(lastMessage.getMsg());
                    }
                } else if (lastMessage.getMsgType() == 1) {
                    String content = "";
                    switch (lastMessage.getStatus()) {
                        case 0: {
                            content = context.getString(R.string.call_history_canceled);
                            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                            break;
                        }
                        case 1: {
                            content = context.getString(R.string.call_history_declined);
                            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                            break;
                        }
                        case 3: {
                            content = context.getString(R.string.call_history_no_answer);
                            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                            break;
                        }
                        case 2: {
                            content = context.getString(R.string.call_history_missed);
                            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                            break;
                        }
                        // For a completed call, the message body holds the call duration in
                        // milliseconds, formatted with the mm:ss pattern. An empty body leaves the
                        // preview blank with no icon.
                        case 4: {
                            if (!lastMessage.getMsg().isEmpty()) {
                                long duration = Long.parseLong(lastMessage.getMsg());
                                content = String.format(Locale.getDefault(), "%02d:%02d", duration / 60000, (duration / 1000) % 60);
                                holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                            }
                            break;
                        }
                    }
                    holder.lastMessage.setText(content);
                } else if (lastMessage.getMsgType() == 2) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_image);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_image, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 3) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_voice);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_voice, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 6) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_video);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_video, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 7) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.you_send_gif);
                    else
                        holder.lastMessage.setText(context.getString(R.string.receive_gif, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 8) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_file);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_file, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 33) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_sticker);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_sticker, lastMessage.getOwnerName()));

                } else if (lastMessage.getMsgType() == 34) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_contact);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_contact, lastMessage.getOwnerName()));

                } else if (lastMessage.getMsgType() == 300) {
                    if (lastMessage.getMsg().isEmpty())
                        holder.lastMessage.setText(R.string.talk_to_new_friend);
                    else
                        holder.lastMessage.setText(context.getString(R.string.item_join_letstalk, lastMessage.getMsg()));

                } else if (lastMessage.getMsgType() == 100 && lastMessage.getStatus() == 500) {
                    // The body holds the disappearing-message timer in milliseconds. Zero means
                    // the timer was turned off.
                    long millis = Long.parseLong(lastMessage.getMsg());
                    if (millis == 0) {
                        holder.lastMessage.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
                    } else {
                        holder.lastMessage.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(millis)));
                    }

                } else if (lastMessage.getMsgType() == 400) {
                    try {
                        holder.lastMessage.setText(R.string.removed_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }

                } else if (lastMessage.getMsgType() == 401) {
                    try {
                        holder.lastMessage.setText(R.string.expired_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }

                } else if (lastMessage.getMsgType() == 402) {
                    try {
                        holder.lastMessage.setText(R.string.decode_fail_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }

                }
                holder.timeText.setText(MessageDateTimeConverter.getDateTimeString(lastMessage.getTrTime()));
            } else if (position < lastMessageList.size() && lastMessageList.get(position) != null &&
                    lastMessageList.get(position) instanceof Announce) {
                Announce lastMessage = (Announce) lastMessageList.get(position);
                if (lastMessage.getMsgType() == 101)
                    try {
                        holder.lastMessage.setText("[" + lastMessage.getSubject() + "]" + lastMessage.getContent());
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }
                else if (lastMessage.getMsgType() == 102) {
                    holder.lastMessage.setText(context.getString(R.string.msg_receive_image_group, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 102) {
                    holder.lastMessage.setText(context.getString(R.string.msg_receive_file, lastMessage.getOwnerName()));

                } else if (lastMessage.getMsgType() == 104) {
                    holder.lastMessage.setText(R.string.msg_loading);
                } else if (lastMessage.getMsgType() == 103) {
                    holder.lastMessage.setText(R.string.announce_attach_not_support);
                }
                holder.timeText.setText(MessageDateTimeConverter.getDateTimeString(lastMessage.getStartDate()));
            } else {
                holder.lastMessage.setText("");
                holder.timeText.setText("");
            }

        } else if (chatList.get(position) instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) chatList.get(position);
            holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
            holder.lastMessage.setTextColor(Tools.getAttrColor(context, R.attr.color_text_lastMessage));

            holder.groupInfo = (GroupInfo) chatList.get(position);
            holder.textContact.setText(holder.groupInfo.getGroupName());

            holder.textContact.setCompoundDrawablePadding(10);
            holder.textContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, Tools.isMute(groupInfo) ? R.drawable.ic_mute : 0, 0);
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.textFail.setVisibility(groupInfo.getFail() ? View.VISIBLE : View.GONE);
            try {
                JsonParser json = new JsonParser();
                // Group names may be JSON with a "title" field; a plain name is used as is. Either
                // way the member count is appended, e.g. title "Team" with 5 members gives "Team
                // (5)".
                JsonObject jsonObject = json.parse(holder.groupInfo.getGroupName()).getAsJsonObject();
                holder.textContact.setText(jsonObject.get("title").getAsString() + " (" + groupInfo.getMemberCount() + ")");
            } catch (Exception ex) {
                holder.textContact.setText(holder.groupInfo.getGroupName() + " (" + groupInfo.getMemberCount() + ")");
            }
            if (unreadCount.size() > position && unreadCount.get(position) > 0) {
                holder.textUnreadCount.setText("" + String.valueOf(unreadCount.get(position)));
                holder.textUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.textUnreadCount.setText("");
                holder.textUnreadCount.setVisibility(View.GONE);
            }

            // Groups use the medium ("m") thumbnail, keyed by group id, with the same placeholder
            // fallback as contacts.
            if (holder.groupInfo.getPhotoKey() == null || holder.groupInfo.getPhotoKey().isEmpty() ||
                    !PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.groupInfo.getId()), "m", account))) {
                Bitmap photo = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
                holder.imgMemberThumb.setImageBitmap(photo);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.groupInfo.getId()), "m", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
                    holder.imgMemberThumb.setImageBitmap(photo);
                }
            }

            holder.imgGroupIcon.setVisibility(View.VISIBLE);

            holder.imgPrivateThumb.setVisibility(View.INVISIBLE);
            if (position < lastMessageList.size() && lastMessageList.get(position) != null &&
                    lastMessageList.get(position) instanceof GroupChatMessage) {
                GroupChatMessage lastMessage = (GroupChatMessage) lastMessageList.get(position);
                // Message type 100 carries group events, and the status selects which event.
                // Status 500 is the disappearing-message timer; any other status has a JSON event
                // payload.
                if (lastMessage.getMsgType() == 100 && lastMessage.getStatus() != 100) {

                    if (lastMessage.getStatus() == 500) {
                        long millis = Long.parseLong(lastMessage.getMsg());
                        if (millis == 0) {
                            holder.lastMessage.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
                        } else {
                            holder.lastMessage.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, getTimeName(millis)));
                        }
                    } else {
                        Gson gson = new Gson();
                        try {
                            // Any failure while decoding or formatting an event leaves the preview
                            // empty rather than showing the raw payload.
                            GroupAnncounceContent groupAnncounceContent = DataManager.fromJson(gson, lastMessage.getMsg(), GroupAnncounceContent.class);
                            if (groupAnncounceContent != null) {
                                if (lastMessage.getStatus() == 11) {
                                    // Member lists arrive comma-separated: "a,b" is shown as "a,
                                    // b".
                                    String members = groupAnncounceContent.getMessage().replace(",", ", ");
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_11,
                                            groupAnncounceContent.getActor(), members));
                                } else if (lastMessage.getStatus() == 70) {
                                    String groupName = groupAnncounceContent.getMessage();
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_70,
                                            groupName));
                                } else if (lastMessage.getStatus() == 28) {
                                    if (groupAnncounceContent.getState() == 0) {
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_28_0, groupAnncounceContent.getUserName()));
                                    } else
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_28_1, groupAnncounceContent.getUserName()));

                                } else if (lastMessage.getStatus() == 26) {
                                    String members = groupAnncounceContent.getMessage().replace(",", ", ");
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_26,
                                            groupAnncounceContent.getActor(), members));
                                } else if (lastMessage.getStatus() == 27) {
                                    String members = groupAnncounceContent.getMessage().replace(",", ", ");
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_27,
                                            groupAnncounceContent.getActor(), members));
                                } else if (lastMessage.getStatus() == 12) {
                                    // When the actor equals the message, the actor acted on
                                    // themselves, and the single-name wording is used.
                                    if (groupAnncounceContent.getActor().equals(groupAnncounceContent.getMessage())) {
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_12_2,
                                                groupAnncounceContent.getActor()));
                                    } else {
                                        String members = groupAnncounceContent.getMessage().replace(",", ", ");
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_12_1,
                                                groupAnncounceContent.getActor(), members));
                                    }
                                } else if (lastMessage.getStatus() == 23) {
                                    JsonParser jsonParser = new JsonParser();
                                    JsonObject jsonObject = jsonParser.parse(lastMessage.getMsg()).getAsJsonObject();
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_12_2, jsonObject.get("content").getAsString()));
                                } else if (lastMessage.getStatus() == 13) {
                                    try {
                                        JsonParser jsonParser = new JsonParser();
                                        // The event message may itself be JSON with a "title".
                                        // Otherwise it is shown as is.
                                        JsonObject jsonObject = jsonParser.parse(groupAnncounceContent.getMessage()).getAsJsonObject();
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), jsonObject.get("title").getAsString()));
                                    } catch (Exception ex) {
                                        holder.lastMessage.setText(context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), groupAnncounceContent.getMessage()));
                                    }
                                } else if (lastMessage.getStatus() == 17) {
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_12_2, groupAnncounceContent.getActor()));
                                } else if (lastMessage.getStatus() == 18) {
                                    holder.lastMessage.setText(context.getString(R.string.group_announce_18, groupAnncounceContent.getActor()));
                                }
                            }
                        } catch (Exception e) {
                            holder.lastMessage.setText("");
                        }
                    }
                } else if (lastMessage.getMsgType() == 2 || lastMessage.getMsgType() == 102) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_image);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_image_group, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 3) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_voice);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_voice_group, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 6) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_video_group);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_video_group, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 7) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.you_send_gif);
                    else
                        holder.lastMessage.setText(context.getString(R.string.receive_gif, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 8 || lastMessage.getMsgType() == 105) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_file);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_file, lastMessage.getOwner()));

                } else if (lastMessage.getMsgType() == 33) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_sticker);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_sticker, lastMessage.getOwnerName()));

                } else if (lastMessage.getMsgType() == 34) {
                    if (lastMessage.getOwner().equals(account))
                        holder.lastMessage.setText(R.string.msg_send_contact);
                    else
                        holder.lastMessage.setText(context.getString(R.string.msg_receive_contact, lastMessage.getOwnerName()));

                } else if (lastMessage.getMsgType() == 104) {
                    holder.lastMessage.setText(R.string.msg_loading);
                } else if (lastMessage.getMsgType() == 103) {
                    holder.lastMessage.setText(R.string.announce_attach_not_support);
                } else if (lastMessage.getMsgType() == 400) {
                    try {
                        holder.lastMessage.setText(R.string.removed_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }

                } else if (lastMessage.getMsgType() == 401) {
                    try {
                        holder.lastMessage.setText(R.string.expired_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }
                } else if (lastMessage.getMsgType() == 402) {
                    try {
                        holder.lastMessage.setText(R.string.decode_fail_message);
                    } catch (Exception ex) {
                        holder.lastMessage.setText(" ");
                    }
                } else {
                    try {
                        JsonObject jsonObject = jsonParser.parse(lastMessage.getMsg()).getAsJsonObject();
                        jsonObject.has("quote");
                        if (jsonObject.has("msg")) {
                            holder.lastMessage.setText(jsonObject.get("msg").getAsString());
                        }
                    } catch (Exception ex) {
                        holder.lastMessage.setText(lastMessage.getMsg());
                    }
                }
                holder.timeText.setText(MessageDateTimeConverter.getDateTimeString(lastMessage.getTrTime()));
            } else {
                holder.lastMessage.setText("");
                holder.timeText.setText("");
            }
        }

        // The holder is stored on every bind, and the convertView branch above reads it back on
        // reuse.
        view.setTag(holder);

        return view;
    }

    /**
     * Returns the live selection list, not a copy. Changes made by the caller affect which rows
     * show as checked.
     */
    public ArrayList<Object> getCheckedChatList() {
        return selectList;
    }

    public void setOnChatListChangListener(OnChatListChangeListener listener) {
        this.listener = listener;

    }

    public interface OnChatListChangeListener {
        public void onChatListChange();
    }

    @Override
    public Filter getFilter() {
        // Each call resets the live lists to fresh copies of the constructor snapshots. Filtering
        // therefore always starts from the full set, and the caller's lists are no longer changed
        // by it.
        chatList = (ArrayList<Object>) oriChatList.clone();
        unreadCount = (ArrayList<Integer>) oriUnreadCount.clone();
        lastMessageList = (ArrayList<Object>) oriLastChatMessageLists.clone();
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread after performFiltering. The results are copied into the
                // live lists rather than swapping references. In the empty-query case the results
                // are the snapshot lists themselves, so a later clear cannot empty a snapshot.
                HashMap<String, List<?>> objectData = (HashMap<String, List<?>>) results.values;

                chatList.clear();
                unreadCount.clear();
                lastMessageList.clear();
                // Entries are added in the order performFiltering produced them, which keeps the
                // three lists aligned by index.
                for (Object chat : objectData.get(PARAM_CONVERSATION)) {
                    chatList.add(chat);
                }
                for (Integer integer : (List<Integer>) objectData.get(PARAM_UNREAD)) {
                    unreadCount.add(integer);
                }
                for (Object object : objectData.get(PARAM_LAST_MESSAGE)) {
                    lastMessageList.add(object);
                }
                notifyDataSetChanged();
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // We implement here the filter logic
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                // An empty query restores every conversation from the snapshots.
                if (constraint != null && constraint.toString().length() > 0) {
                    HashMap<String, List<?>> objectData = new HashMap<>();
                    List<Object> conversationList = new ArrayList<Object>();
                    List<Integer> unreadList = new ArrayList<>();
                    List<Object> lastMessageList = new ArrayList<>();
                    // Each match copies index i from all three lists together, so the filtered
                    // lists stay aligned by position.
                    for (int i = 0; i < oriChatList.size(); i++) {
                        Object object = oriChatList.get(i);
                        if (object instanceof ChatRoom) {
                            Contact contact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) object).getContactId());
                            String contactName = contact.getNameForDisplay();
                            // This is a case-insensitive substring match, because the query was
                            // lowercased above.
                            if (contactName.toLowerCase().contains(constraint)) {
                                conversationList.add(object);
                                unreadList.add(oriUnreadCount.get(i));
                                lastMessageList.add(oriLastChatMessageLists.get(i));
                            }
                        } else if (object instanceof GroupInfo) {
                            GroupInfo groupInfo = (GroupInfo) object;
                            try {
                                JsonParser json = new JsonParser();
                                JsonObject jsonObject = json.parse(groupInfo.getGroupName()).getAsJsonObject();
                                // This uses the same JSON-title-or-plain-name rule as the row
                                // label in getView.
                                if (jsonObject.get("title").getAsString().toLowerCase().contains(constraint)) {
                                    conversationList.add(object);
                                    unreadList.add(oriUnreadCount.get(i));
                                    lastMessageList.add(oriLastChatMessageLists.get(i));
                                }
                            } catch (Exception ex) {
                                if (groupInfo.getGroupName().toLowerCase().contains(constraint)) {
                                    conversationList.add(object);
                                    unreadList.add(oriUnreadCount.get(i));
                                    lastMessageList.add(oriLastChatMessageLists.get(i));
                                }
                            }

                        }
                    }
                    objectData.put(PARAM_CONVERSATION, conversationList);
                    objectData.put(PARAM_UNREAD, unreadList);
                    objectData.put(PARAM_LAST_MESSAGE, lastMessageList);
                    result.values = objectData;
                    result.count = conversationList.size();

                } else {
                    HashMap<String, List<?>> objectData = new HashMap<>();
                    objectData.put(PARAM_CONVERSATION, oriChatList);
                    objectData.put(PARAM_UNREAD, oriUnreadCount);
                    objectData.put(PARAM_LAST_MESSAGE, oriLastChatMessageLists);
                    result.values = objectData;
                    result.count = oriChatList.size();
                }
                return result;

            }
        };
    }

    /**
     * Picks the largest unit that fits and drops the remainder. 45000 gives 45 with the seconds
     * unit, 90000 gives 1 with the minutes unit, and 7200000 gives 2 with the hours unit plus the
     * plural string. Values under a second give 0 seconds.
     */
    public String getTimeName(long millis) {
        String message = "";
        long number = 0;
        // Zero returns an empty string; callers show their own "disabled" text for zero before
        // reaching here.
        if (millis == 0)
            return message;

        if (millis < 60000) {
            number = millis / 1000;
            message = number + " " + context.getString(R.string.sec);
        } else if (millis < 60 * 60000) {
            number = millis / (60 * 1000);
            message = number + " " + context.getString(R.string.min);
        } else if (millis < 24 * 60 * 60000) {
            number = millis / (60 * 60000);
            message = number + " " + context.getString(R.string.hour);
        } else {
            number = millis / (24 * 60 * 60000);
            message = number + " " + context.getString(R.string.day);
        }
        if (number > 1 && number != 1261440000000L)
            message = message + context.getString(R.string.plural);
        return message;
    }
}
