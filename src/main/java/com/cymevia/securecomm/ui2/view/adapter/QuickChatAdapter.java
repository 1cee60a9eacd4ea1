/*
 * Feeds a RecyclerView of quick-chat entries. Position 0 is always a search button row, and every
 * other position shows a ChatBean whose room is either a one-to-one ChatRoom or a GroupInfo.
 * Binding a chat row resolves its contact from the global cache, then the database, and adds the
 * contact if it is missing. It then picks an avatar from the memory cache, a thumbnail on disk, a
 * generated placeholder or an asynchronous download, and highlights the entry set through
 * setCurrentChat. Each view holder records which contact or group it currently shows, so late
 * avatar loads can check it before drawing. Clicks go to the OnItemClickListener if one is set.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuickChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = QuickChatAdapter.class.getSimpleName();
    /**
     * Values stored in OriginalViewHolder.type, which lets the asynchronous avatar callbacks tell
     * a contact row from a group row.
     */
    private final int CONTACT_TYPE = 0;
    private final int GROUPINFO_TYPE = 1;
    private final int SERVICEROOM_TYPE = 2;
    private final int BROADCASTROOM_TYPE = 3;
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; they share
     * numbers with the room-type codes above but are a separate set.
     */
    private final int TYPE_SEARCH_ITEM = 0;
    private final int TYPE_CHATROOM_ITEM = 1;
    /**
     * Passed as a string to ImageCache lookups and appended to the cache key of downloaded bot
     * avatars, giving a key suffix of "_46".
     */
    private static final int thumbSize = 46;

    private Context ctx;
    /**
     * The constructor and setItems keep the caller's list itself, so changes the caller makes to
     * it show up on the next bind or count.
     */
    private List<ChatBean> items = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Highlighted entry set by setCurrentChat; binding compares contacts by account name and
     * groups by id.
     */
    private Contact currentContact;
    private GroupInfo currentGroup;
    private String account;

    /**
     * Constructor
     *
     * @param ctx
     * @param items
     */
    public QuickChatAdapter(Context ctx, ArrayList<ChatBean> items, String account) {
        this.items = items;
        this.ctx = ctx;
        this.account = account;
    }

    /**
     * Setter the item onclick listener
     *
     * @param mItemClickListener
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Interface the adapter onclick callback
     */
    public interface OnItemClickListener {

        void onItemClick(View view, ChatBean chatRoom, int position);

        void onSearchItemClick(View view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Chat rows get item_quick_chat with an OriginalViewHolder; every other view type falls
        // back to the search layout.
        if (viewType == TYPE_CHATROOM_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quick_chat, parent, false);
            vh = new OriginalViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quick_chat_search, parent, false);
            vh = new SearchViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Search rows only need a click handler; chat rows set every visual property again because
        // holders are recycled and may still show an earlier entry.
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            Object object = items.get(position).getChatRoom();
            int unReadCount = items.get(position).getUnReadCount();
            // Any positive unread count shows the dot; zero hides it, which also clears a dot left
            // by an earlier binding.
            viewHolder.quickChatRedDot.setVisibility(unReadCount > 0 ? View.VISIBLE : View.GONE);
            if (object instanceof ChatRoom) {
                Contact contact;
                ChatRoom chatRoom = (ChatRoom) object;
                // Lookup order is in-memory GlobalData first, then the database, and last a new
                // database row created through getOrCreateContact.
                contact = GlobalData.getInstance(account).getContact(chatRoom.getAccountName());
                if (contact == null) {
                    contact = getOrCreateContact(chatRoom.getAccountName());
                }
                // Type and contact are stored before setThumbView runs, so the bot-avatar
                // callbacks can compare the holder's current contact with the one they were
                // started for.
                viewHolder.type = CONTACT_TYPE;
                viewHolder.contact = contact;
                // Rooms of type 2 use the drawable_avatar_offcial theme drawable instead of a
                // contact thumbnail.
                if (chatRoom.getType() == 2) {
                    viewHolder.quickChatImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                } else {
                    setThumbView(contact, viewHolder);
                }
                // Accounts prefixed with "#secretbase_" show a fixed string resource as their
                // title instead of the contact's display name.
                if (contact.getAccountName().startsWith("#secretbase_")) {
                    viewHolder.quickChatNameTxt.setText(R.string.secret_base_title);
                } else {
                    viewHolder.quickChatNameTxt.setText(contact.getNameForDisplay());
                }
                // Both branches set the text color and background, so a recycled holder does not
                // keep the highlight of the row it showed before.
                if (currentContact != null && contact.getAccountName().equals(currentContact.getAccountName())) {
                    viewHolder.quickChatNameTxt.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    viewHolder.quickChatThumbLayout.setBackgroundResource(R.drawable.bg_primary_rect_stroke);
                } else {
                    viewHolder.quickChatNameTxt.setTextColor(Tools.getAttrColor(ctx, R.attr.color_bg_base_black));
                    viewHolder.quickChatThumbLayout.setBackgroundResource(R.color.transparent);
                }
            } else {
                // Any room that is not a ChatRoom is cast to GroupInfo. Clearing contact makes a
                // pending bot-avatar load for this holder's earlier contact skip drawing over the
                // group image.
                GroupInfo groupInfo = (GroupInfo) object;
                viewHolder.type = GROUPINFO_TYPE;
                viewHolder.contact = null;
                viewHolder.groupInfo = groupInfo;
                setGroupThumbView(viewHolder);
                viewHolder.quickChatNameTxt.setText(groupInfo.getGroupName());
                if (currentGroup != null && groupInfo.getId().equals(currentGroup.getId())) {
                    viewHolder.quickChatNameTxt.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    viewHolder.quickChatThumbLayout.setBackgroundResource(R.drawable.bg_primary_rect_stroke);
                } else {
                    viewHolder.quickChatNameTxt.setTextColor(Tools.getAttrColor(ctx, R.attr.color_bg_base_black));
                    viewHolder.quickChatThumbLayout.setBackgroundResource(R.color.transparent);
                }
            }
            viewHolder.quickChatImg.setClipToOutline(true);
            // The listener field is read at click time, so a listener set after binding still gets
            // clicks; the item passed is looked up with the position captured at bind time.
            viewHolder.quickChatParent.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, items.get(position), position);
                }
            });
        } else {
            SearchViewHolder viewHolder = (SearchViewHolder) holder;
            viewHolder.quickChatSearchImg.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onSearchItemClick(view);
                }
            });
        }
    }

    /**
     * Avatar priority: bot accounts use a remote image from the persistence domain (memory cache,
     * else a Glide download, else the official avatar), and secret-base accounts use a fixed
     * drawable. Everyone else gets a cached disk thumbnail, or a generated placeholder from
     * ImageCache.getPhoto when there is no photo key or file.
     */
    private void setThumbView(final Contact contact, final OriginalViewHolder viewHolder) {
        if (contact.isBotAccount()) {
            // Example: photo key "abc" gives the link S3_PERSISTENCE_DOMAIN + "BotPhoto/abc",
            // looked up in the cache with size "46".
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                String link = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey();
                Bitmap bitmap = ImageCache.getInstance().getBitmap(link, String.valueOf(thumbSize));
                if (bitmap != null) {
                    viewHolder.quickChatImg.setImageBitmap(bitmap);
                } else {
                    // submit() loads without a view target, so results reach the view only through
                    // this listener; each callback posts to the main looper before touching views
                    // and clearing the target.
                    GlideApp.with(ctx).asBitmap().load(link).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // The fallback is drawn only if this recycled holder still shows
                                // the same contact account it did when the load started.
                                if (viewHolder.type == CONTACT_TYPE && viewHolder.contact != null && contact.getAccountName().equals(viewHolder.contact.getAccountName())) {
                                    viewHolder.quickChatImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                                }
                                GlideApp.with(ctx.getApplicationContext()).clear(target);
                            });
                            // Returning false lets Glide carry on with its normal failure
                            // handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (viewHolder.type == CONTACT_TYPE && viewHolder.contact != null && contact.getAccountName().equals(viewHolder.contact.getAccountName())) {
                                    SecureKeyUtil keyUtil = SecureKeyUtil.getInstance();
                                    // The cache key is the Base64 of the link bytes plus "_" and
                                    // the size, so it ends in "_46"; the bitmap is rounded with a
                                    // 4 dp corner before it is cached and shown.
                                    String accountHash = keyUtil.encodeMessageToBase64(link.getBytes()) + "_" + thumbSize;
                                    Bitmap circularBit = PictureUtil.getRoundedCornerBitmapByDP(resource, 4);
                                    ImageCache.getInstance().addBitmapToCache(accountHash, circularBit);
                                    viewHolder.quickChatImg.setImageBitmap(circularBit);
                                }
                                GlideApp.with(ctx.getApplicationContext()).clear(target);
                            });
                            // Returning false leaves Glide's normal result delivery in place.
                            return false;
                        }
                    }).submit();
                }
            } else {
                viewHolder.quickChatImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
            }
        } else if (contact.getAccountName().startsWith("#secretbase_")) {
            viewHolder.quickChatImg.setImageResource(R.drawable.image_contacts_secretplace);
        } else {
            // With no photo key, or no "s" thumbnail file for this contact under the adapter's
            // account, a generated placeholder is shown for now.
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s",account))) {
                Bitmap bitmap3 = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay() );
                viewHolder.quickChatImg.setImageBitmap(bitmap3);
                if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                    // A key of "-1" suppresses the download. Any other non-empty key with the file
                    // still missing starts downloadPhotoFile; this bind keeps the placeholder, and
                    // the file is only checked again on a later bind.
                    if (!contact.getPhotoKey().equals("-1") && !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s",account))) {
                        PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), contact.getAccountName(), contact.getPhotoKey(), account);
                    }
                }
            } else {
                // The thumbnail file exists; if the cache still returns no bitmap, the placeholder
                // is used instead.
                Bitmap bitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s",account),String.valueOf(thumbSize));
                if (bitmap2 != null) {
                    viewHolder.quickChatImg.setImageBitmap(bitmap2);
                } else {
                    Bitmap bitmap3 = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    viewHolder.quickChatImg.setImageBitmap(bitmap3);
                }
            }
        }
    }

    /**
     * Follows the same avatar order as contacts, but uses the group's "m" thumbnail path and
     * ImageCache.getGroupPhoto placeholders keyed by group id and title.
     */
    private void setGroupThumbView(final OriginalViewHolder holder) {
        final String photoPath = PictureUtil.getGroupThumbPath(ctx, String.valueOf(holder.groupInfo.getId()), "m", account);
        if (holder.groupInfo.getPhotoKey() == null || holder.groupInfo.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(photoPath)) {
            Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
            holder.quickChatImg.setImageBitmap(bitmap);
            if (holder.groupInfo.getPhotoKey() != null && !holder.groupInfo.getPhotoKey().isEmpty()) {
                if (!holder.groupInfo.getPhotoKey().equals("-1") && !PictureUtil.checkPhotoExists(photoPath)) {
                    // The download runs with an empty completion callback, so the new file only
                    // appears when the row is bound again.
                    PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(), holder.groupInfo.getId(), holder.groupInfo.getPhotoKey(), () -> {
                    }, account);
                }
            }
        } else {
            Bitmap bitmap2 = ImageCache.getInstance().getBitmap(photoPath, String.valueOf(thumbSize));
            if (bitmap2 != null) {
                holder.quickChatImg.setImageBitmap(bitmap2);
            } else {
                // The file exists but gives no bitmap, so the placeholder is shown. A background
                // thread then deletes the file and sets the group's photo key to "-1", so a
                // GroupInfo reloaded from the database later takes the placeholder branch without
                // downloading again.
                Bitmap bitmap3 = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(), holder.groupInfo.getTitle());
                holder.quickChatImg.setImageBitmap(bitmap3);
                // The group is copied to a local variable before the thread starts, because
                // holder.groupInfo changes when the holder is rebound.
                final GroupInfo groupInfo = holder.groupInfo;
                new Thread(() -> {
                    File imageRemoveFile = new File(photoPath);
                    if (imageRemoveFile.exists()) {
                        imageRemoveFile.delete();
                    }
                    SecureCommDBManager.getInstance(account).updateGroupPhotoKey(groupInfo.getId(), "-1");
                }).start();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the search row whatever items holds there; every other position is a chat
        // row.
        if (position == 0) return TYPE_SEARCH_ITEM;
        return TYPE_CHATROOM_ITEM;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    public void setItems(List<ChatBean> items) {
        // Replaces the list reference and redraws every row, with no per-item change
        // notifications.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Holds the chat row views plus the binding state (type, contact, groupInfo) that the
     * asynchronous avatar callbacks check.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView quickChatImg;
        public View quickChatParent;
        public TextView quickChatNameTxt;
        public Contact contact;
        public GroupInfo groupInfo;
        public int type;
        public RelativeLayout quickChatThumbLayout;
        public ImageView quickChatRedDot;

        public OriginalViewHolder(View v) {
            super(v);
            quickChatImg = v.findViewById(R.id.quickChatImg);
            quickChatParent = v.findViewById(R.id.quickChatParent);
            quickChatNameTxt = v.findViewById(R.id.quickChatNameTxt);
            quickChatThumbLayout = v.findViewById(R.id.quickChatThumbLayout);
            quickChatRedDot = v.findViewById(R.id.quickChatRedDot);
            // The dot starts hidden; onBindViewHolder sets it from the unread count.
            quickChatRedDot.setVisibility(View.GONE);
        }
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public ImageView quickChatSearchImg;

        public SearchViewHolder(View view) {
            super(view);
            quickChatSearchImg = view.findViewById(R.id.quickChatSearchImg);
        }
    }

    /**
     * Returns the database contact for the account name, or inserts one using the account name for
     * both of the first two fields. For any name other than the adapter's account, it also asks
     * the MQTT client to fetch the user profile from the API.
     */
    private Contact getOrCreateContact(String accountName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0L, false, false);
            if (!accountName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    /**
     * A Contact is stored as currentContact, and anything else is cast to GroupInfo and stored as
     * currentGroup. The other field keeps its earlier value, and callers refresh the list
     * themselves to show the new highlight.
     */
    public void setCurrentChat(Object currentChat) {
        if (currentChat instanceof Contact)
            currentContact = (Contact) currentChat;
        else
            currentGroup = (GroupInfo) currentChat;
    }
}
