package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.IChatRoomSortable;
import com.cymevia.securecomm.db.data.ReminderMessageBean;
import com.cymevia.securecomm.db.data.ServiceRoomBean;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The chat tab of the main screen: one-to-one rooms and groups with messages, the reminder room
 * while reminders exist and the broadcast rooms holding messages, newest first, each with its last
 * message, time and unread count. The total unread count goes to the host for the
 * tab badge. A long press opens the room menu, which the host handles in onContextItemSelected
 * (the menu items carry data_type "chat_data" and the row position).
 */
public class ChatListFragment extends Fragment {
    private static final String TAG = ChatListFragment.class.getSimpleName();
    private static final int thumbSize = 46;

    private static ChatListFragment instance;

    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private String account;

    private ListView listChat;
    private View emptyLayout;
    private ProgressBar dataSyncProgressBar;
    private ChatListAdapter adapter;

    /**
     * The rows on screen. Only touched on the UI thread.
     */
    private final ArrayList<ChatBean> chatBeans = new ArrayList<>();
    private boolean isLoading = false;
    private boolean needReload = false;

    public ChatListFragment() {
        // Required empty public constructor
    }

    /**
     * The kept instance, created on first use.
     */
    public static ChatListFragment getInstance() {
        if (instance == null) {
            instance = new ChatListFragment();
        }
        return instance;
    }

    /**
     * Always a new fragment, which then becomes the kept instance.
     */
    public static ChatListFragment getNewInstance() {
        instance = new ChatListFragment();
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        listChat = view.findViewById(R.id.listChat);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        dataSyncProgressBar = view.findViewById(R.id.dataSyncProgressBar);
        dataSyncProgressBar.setVisibility(View.GONE);

        adapter = new ChatListAdapter();
        listChat.setAdapter(adapter);
        listChat.setEmptyView(emptyLayout);
        listChat.setOnItemClickListener(onItemClickListener);
        registerForContextMenu(listChat);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshChatList(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshChatList(false);
        }
    }

    /**
     * Reloads the rooms from the database off the UI thread. A call made while a load is running
     * makes that load run once more when it ends.
     */
    public void refreshChatList(boolean scrollToTop) {
        if (account == null || account.isEmpty()) {
            return;
        }
        if (isLoading) {
            needReload = true;
            return;
        }
        isLoading = true;
        Tools.globalQueue.postRunnable(() -> {
            ArrayList<ChatBean> list = loadChatBeans();
            AndroidUtilities.runOnUIThread(() -> {
                isLoading = false;
                showChatBeans(list, scrollToTop);
                if (needReload) {
                    needReload = false;
                    refreshChatList(false);
                }
            });
        });
    }

    private ArrayList<ChatBean> loadChatBeans() {
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
        ArrayList<Object> rooms = new ArrayList<>();
        rooms.addAll(dbManager.getChatRoomList());
        rooms.addAll(dbManager.getHaveMessageGroupList());

        // Index-aligned with rooms.
        ArrayList<Object> lastMessages = dbManager.getLastMessages(rooms);
        // The reminder room (its last message: the reminder set last) and the broadcast rooms.
        ArrayList<ReminderMessageBean> reminders = dbManager.getReminderMessages(15);
        if (!reminders.isEmpty()) {
            ReminderMessageBean newest = Collections.max(reminders, Comparator.comparingLong(ReminderMessageBean::getCreateTime));
            String title = mContext.getString(R.string.btn_reminder);
            rooms.add(new ServiceRoomBean(title, title, 0, newest.getCreateTime()));
            lastMessages.add(newest);
        }
        for (TagBean tag : dbManager.getTagInfo()) {
            ArrayList<BroadcastMessage> messages = dbManager.getBroadcastMessageList(tag.getTagId());
            rooms.add(tag);
            lastMessages.add(messages.isEmpty() ? null : messages.get(messages.size() - 1));
        }
        ArrayList<ChatBean> list = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            Object last = i < lastMessages.size() ? lastMessages.get(i) : null;
            // Rooms without any message are not listed.
            if (last == null) {
                continue;
            }
            Object room = rooms.get(i);
            ChatBean chatBean = new ChatBean();
            chatBean.setChatRoom(room);
            chatBean.setLastChatMessage(last);
            if (room instanceof ChatRoom) {
                chatBean.setUnReadCount(dbManager.getUnreadMessageCount((ChatRoom) room));
            } else if (room instanceof GroupInfo) {
                chatBean.setUnReadCount(dbManager.getUnreadMessageCount((GroupInfo) room));
            }
            list.add(chatBean);
        }
        // Newest first across all types; Collections.sort is stable for equal times.
        Collections.sort(list, (o1, o2) -> Long.compare(getLastUpdateTime(o2), getLastUpdateTime(o1)));
        return list;
    }

    private static long getLastUpdateTime(ChatBean chatBean) {
        Object room = chatBean.getChatRoom();
        Long time = null;
        if (room instanceof IChatRoomSortable) {
            time = ((IChatRoomSortable) room).getLastUpdateTime();
        } else if (room instanceof TagBean) {
            time = ((BroadcastMessage) chatBean.getLastChatMessage()).getServerTime();
        }
        return time == null ? 0L : time;
    }

    private void showChatBeans(ArrayList<ChatBean> list, boolean scrollToTop) {
        chatBeans.clear();
        chatBeans.addAll(list);
        // The rooms' quick-chat strips list these rooms (GlobalData keeps a list of its own).
        GlobalData.getInstance(account).setChatBeanList(list);
        int totalUnread = 0;
        for (ChatBean chatBean : chatBeans) {
            totalUnread += chatBean.getUnReadCount();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (scrollToTop) {
            scrollToTop();
        }
        if (mListener != null) {
            mListener.setTextCount(totalUnread);
        }
    }

    /**
     * The row at position as a ChatBean, or null when the list has changed since.
     */
    public Object getItem(int position) {
        if (position < 0 || position >= chatBeans.size()) {
            return null;
        }
        return chatBeans.get(position);
    }

    public void scrollToTop() {
        if (listChat != null && chatBeans.size() > 0) {
            listChat.smoothScrollToPosition(0);
        }
    }

    /**
     * Shows the sync indicator while messages are being synced.
     */
    public void showDataSync(boolean show) {
        if (dataSyncProgressBar != null) {
            dataSyncProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
        if (mListener == null || position >= chatBeans.size()) {
            return;
        }
        Object room = chatBeans.get(position).getChatRoom();
        if (room instanceof ChatRoom) {
            ChatRoom chatRoom = (ChatRoom) room;
            Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
            mListener.goChatRoom(contact, chatRoom, false);
        } else if (room instanceof GroupInfo) {
            mListener.goGroupChatRoom((GroupInfo) room, false);
        } else if (room instanceof ServiceRoomBean) {
            mListener.goServiceRoom();
        } else if (room instanceof TagBean) {
            mListener.goBroadcastRoom(((TagBean) room).getTagId());
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (position >= chatBeans.size()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data_type", "chat_data");
        bundle.putInt("position", position);
        // Every item carries the same intent; the host finds the row again by its position.
        Intent intent = new Intent();
        intent.putExtra("data", bundle);

        Object room = chatBeans.get(position).getChatRoom();
        boolean isMute;
        boolean isFavorite;
        if (room instanceof ChatRoom) {
            Contact contact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) room).getContactId());
            if (contact == null) {
                return;
            }
            isMute = Tools.isMute(contact);
            isFavorite = contact.getFavorite();
        } else if (room instanceof GroupInfo) {
            isMute = Tools.isMute((GroupInfo) room);
            isFavorite = ((GroupInfo) room).getFavorite();
        } else {
            // The reminder room and the broadcast rooms can only be deleted.
            menu.add(0, view.getId(), 3, R.string.btn_delete).setIntent(intent);
            return;
        }
        int muteTitle = isMute ? R.string.btn_unmute : R.string.btn_mute;
        int favoriteTitle = isFavorite ? R.string.btn_remove_favorite : R.string.btn_add_favorite;
        menu.add(0, view.getId(), 0, muteTitle).setIntent(intent);
        menu.add(0, view.getId(), 1, favoriteTitle).setIntent(intent);
        menu.add(0, view.getId(), 2, R.string.item_tag).setIntent(intent);
        menu.add(0, view.getId(), 3, R.string.btn_delete).setIntent(intent);
    }

    private class ChatListAdapter extends BaseAdapter {
        private final JsonParser jsonParser = new JsonParser();

        @Override
        public int getCount() {
            return chatBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return chatBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_list, parent, false);
                holder = new RowHolder();
                holder.textContact = convertView.findViewById(R.id.textContact);
                holder.textUnreadCount = convertView.findViewById(R.id.unreadCount);
                holder.timeText = convertView.findViewById(R.id.textTime);
                holder.lastMessage = convertView.findViewById(R.id.textMessage);
                holder.imgMemberThumb = convertView.findViewById(R.id.imgMemberThumb);
                holder.textFail = convertView.findViewById(R.id.textFail);
                // Selection boxes belong to the edit screen only.
                convertView.findViewById(R.id.checkboxFrame).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            ChatBean chatBean = chatBeans.get(position);
            Object room = chatBean.getChatRoom();
            if (room instanceof ChatRoom) {
                ChatRoom chatRoom = (ChatRoom) room;
                Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                String name = contact == null ? "" : contact.getNameForDisplay();
                holder.textContact.setText(name);
                holder.textContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, contact != null && Tools.isMute(contact) ? R.drawable.ic_mute : 0, 0);
                holder.textFail.setVisibility(chatRoom.getFail() ? View.VISIBLE : View.GONE);
                holder.imgMemberThumb.setImageBitmap(contact == null ? null : getThumb(contact.getAccountName(), name, contact.getPhotoKey()));
                // Private chats (type 1) never preview their content.
                if (chatRoom.getType() == 1 && chatBean.getLastChatMessage() instanceof ChatMessage) {
                    int privateText = ((ChatMessage) chatBean.getLastChatMessage()).getOwner().equals(account)
                            ? R.string.text_out_private_msg : R.string.text_in_private_msg;
                    holder.lastMessage.setText(privateText);
                } else {
                    holder.lastMessage.setText(getPreview(chatBean.getLastChatMessage()));
                }
            } else if (room instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) room;
                holder.textContact.setText(groupInfo.getGroupName());
                holder.textContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, Tools.isMute(groupInfo) ? R.drawable.ic_mute : 0, 0);
                holder.textFail.setVisibility(groupInfo.getFail() ? View.VISIBLE : View.GONE);
                holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(String.valueOf(groupInfo.getId()), groupInfo.getGroupName()));
                holder.lastMessage.setText(getPreview(chatBean.getLastChatMessage()));
            } else {
                String name = room instanceof TagBean ? ((TagBean) room).getTagName() : ((ServiceRoomBean) room).getTitle();
                holder.textContact.setText(name);
                holder.textContact.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.textFail.setVisibility(View.GONE);
                holder.imgMemberThumb.setImageBitmap(ImageCache.getInstance().getPhoto(name, name));
                holder.lastMessage.setText(getPreview(chatBean.getLastChatMessage()));
            }

            long time = getLastUpdateTime(chatBean);
            holder.timeText.setText(time == 0 ? "" : MessageDateTimeConverter.getChatRoomDateTimeString(time));
            if (chatBean.getUnReadCount() > 0) {
                holder.textUnreadCount.setText(chatBean.getUnReadCount() > 99 ? "99+" : String.valueOf(chatBean.getUnReadCount()));
                holder.textUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.textUnreadCount.setText("");
                holder.textUnreadCount.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * The text of a text message (its JSON "msg" field, or the raw body when it is not JSON);
         * other message types show no preview.
         */
        private String getPreview(Object message) {
            String body = null;
            if (message instanceof ChatMessage && ((ChatMessage) message).getMsgType() == 0) {
                body = ((ChatMessage) message).getMsg();
            } else if (message instanceof GroupChatMessage && ((GroupChatMessage) message).getMsgType() == 0) {
                body = ((GroupChatMessage) message).getMsg();
            } else if (message instanceof BroadcastMessage && ((BroadcastMessage) message).getMsgType() == 0) {
                body = ((BroadcastMessage) message).getMsg();
            } else if (message instanceof ReminderMessageBean && ((ReminderMessageBean) message).getMessageType() == 0) {
                body = ((ReminderMessageBean) message).getMsg();
            }
            if (body == null) {
                return "";
            }
            try {
                JsonObject jsonObject = jsonParser.parse(body).getAsJsonObject();
                return jsonObject.has("msg") ? jsonObject.get("msg").getAsString() : "";
            } catch (Exception ex) {
                return body;
            }
        }

        private Bitmap getThumb(String accountName, String displayName, String photoKey) {
            String thumbPath = PictureUtil.getThumbPath(accountName, "s", account);
            if (photoKey != null && !photoKey.isEmpty() && PictureUtil.checkPhotoExists(thumbPath)) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                if (bitmap != null) {
                    return bitmap;
                }
            }
            return ImageCache.getInstance().getPhoto(accountName, displayName);
        }
    }

    private static class RowHolder {
        TextView textContact;
        TextView textUnreadCount;
        TextView timeText;
        TextView lastMessage;
        ImageView imgMemberThumb;
        TextView textFail;
    }

    /**
     * Implemented by the main screen, which opens what the chat list asks for.
     */
    public interface OnFragmentInteractionListener {
        void goChatRoom(Contact contact, ChatRoom chatRoom, boolean isSelected);

        void goGroupChatRoom(GroupInfo groupInfo, boolean isSelected);

        void goServiceRoom();

        void goBroadcastRoom(long tagId);

        void goEditChatListActivity();

        void goTagListActivity();

        void goStatusFragment();

        void goMarketingFragment();

        void goHelpActivity();

        void goAppSettings();

        void inviteByQRcodeToken(String qrCodeToken);

        void openWeb(String url);

        void showContactCardOrEnterChatroom(String content);

        void setTextCount(int count);
    }
}
