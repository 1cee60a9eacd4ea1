/*
 * Binds a mixed list of saved one-to-one messages, group messages and link previews into gallery
 * cards, and shows a null entry as a loading spinner. onBindViewHolder resets a card, fills in the
 * sender, avatar and sent time, then passes the JSON body to a setter for its type, which wires
 * clicks to OnItemClickListener or OnLinkClickListener. Video and file download progress is kept
 * in DataManager maps keyed by message id. The progress methods write to those maps and trigger a
 * throttled redraw, and each bind reads them back. Reaching row 0 asks OnLoadMoreListener for more
 * items until setLoaded is called.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.LinkMessage;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Holders are recycled, so every bind must set or hide each view it uses; the setters for each
 * type rely on clearAllContent having hidden the four content areas first.
 */
public class ChatGalleryCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChatGalleryCardAdapter";

    /**
     * Passed as a string to ImageCache.getBitmap whenever an avatar thumbnail is loaded from disk,
     * for both the own avatar and a contact's avatar.
     */
    private static final int thumbSize = 46;

    /**
     * getItemViewType returns VIEW_TYPE_ITEM for a non-null entry and VIEW_TYPE_LOADING for a null
     * one, and onCreateViewHolder inflates a different layout for each.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Set by the scroll listener once it has asked for more items and cleared only by setLoaded,
     * so a request fires once per reach of the top until the caller reports that the load is done.
     */
    private boolean isLoading = false;
    private int visibleThreshold = 2;
    /**
     * Refreshed from the layout manager on every scroll event; firstVisibleItem decides whether
     * more items are requested.
     */
    private int lastVisibleItem, totalItemCount, firstVisibleItem;

    private OnLoadMoreListener onLoadMoreListener;

    private Activity activity;
    private Context ctx;
    /**
     * Kept as the caller's own list object and changed in place by add, remove and the update
     * methods, until setItems swaps in another reference.
     */
    private List<Object> mChatMessageList;
    private String account;
    private SecureCommDBManager dbManager;
    /**
     * Time of the last redraw triggered by any of the four progress setters, which share it; -1
     * means none has redrawn yet, so the first progress update always redraws.
     */
    private long lastNotifyTime = -1;

    private static long expiredTime = SyncTimeUtil.getTime() - (24 * 60 * 60 * 1000L) * 30;

    /**
     * Picks the group or one-to-one table and progress map in setSafeBoxFileContent. It goes by
     * this flag rather than by each message's class, so setIsGroup must match the list's contents
     * before binding.
     */
    private boolean isGroup = false;

    /**
     * The context is cast to Activity, so it must be one; the Activity later loads the
     * file-progress background drawable. The recyclerView argument is not kept, and setLoadMore
     * takes it separately.
     */
    public ChatGalleryCardAdapter(Context context, List<Object> items, RecyclerView recyclerView, String account) {
        this.ctx = context;
        this.activity = (Activity) ctx;
        this.account = account;
        this.mChatMessageList = items;
        this.dbManager = SecureCommDBManager.getInstance(account);


    }

    /**
     * Inserting null at an index adds a loading row there, because getItemViewType maps null
     * entries to VIEW_TYPE_LOADING.
     */
    public void add(int index, Object item) {
        mChatMessageList.add(index, item);
        notifyItemInserted(index);
    }

    /**
     * indexOf finds the bean by equals, and a bean not in the list changes nothing; after removal,
     * the rows from that position onward are marked changed and rebound.
     */
    public void remove(SafeBoxMessageBean bean) {

        if (mChatMessageList == null) {
            return;
        }

        int position = mChatMessageList.indexOf(bean);
        if (position > -1) {
            mChatMessageList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mChatMessageList.size());
        }
    }

    // interface for add event listener
    public interface OnItemClickListener {
        /**
         * Fired by the more button on text, image, video and file cards, with the bound
         * ChatMessage or GroupChatMessage.
         */
        void onMoreClick(View v, Object object);

        /**
         * path is the thumbnail file the card showed; this fires only when that file existed at
         * bind time, because otherwise no listener is set.
         */
        void onChatGalleryImageClick(View v, String path, Object object);

        /**
         * Fired by a tap anywhere on the video area, whether the video is downloading, expired or
         * ready.
         */
        void onChatGalleryVideoClick(View v, Object object);

        /**
         * Fired by a tap on the file area; it is wired only when the body has a file_name.
         */
        void onChatGalleryFileClick(View v, Object object);
    }

    /**
     * Cleared by removeOnItemClickListener. Every click lambda reads this field at tap time, so
     * clearing it also silences cards that are already bound.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Used only by link cards, whose more button and link area handleLinkMsg wires to it.
     */
    private OnLinkClickListener mOnLinkClickListener;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnLinkClickListener(OnLinkClickListener mOnLinkClickListener) {
        this.mOnLinkClickListener = mOnLinkClickListener;
    }

    public interface OnLinkClickListener {

        /**
         * Receives the message behind the link, a ChatMessage or GroupChatMessage, not the preview
         * bean.
         */
        void onMoreClick(Object object);

        /**
         * Receives the URL taken from the preview bean when the card was bound.
         */
        void onLinkItemClick(String url);
    }

    public void removeOnItemClickListener() {
        this.mOnItemClickListener = null;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Keeps the first listener set and ignores later calls until removeOnLoadMoreListener clears
     * it.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    public void removeOnLoadMoreListener() {
        this.onLoadMoreListener = null;
    }


    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Each call adds another scroll listener, so calling it twice makes two requests per reach of
     * the top. The layout manager must be a LinearLayoutManager or the cast fails.
     */
    public void setLoadMore(RecyclerView recyclerView) {


        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // Fires whenever row 0 is visible. isLoading is set even when no listener exists,
                // so setLoaded must be called before another request can fire.
                if (!isLoading && (firstVisibleItem == 0)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Cards and loading rows use separate layouts; onBindViewHolder tells them apart by the
        // holder class chosen here.
        if (viewType == VIEW_TYPE_ITEM) {
            View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_gallery_card, parent, false);
            viewHolder = new ViewHolder(viewItem);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View viewLoading = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            viewHolder = new ChatGalleryCardAdapter.ViewHolderLoading(viewLoading);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Hides all four content areas first because holders are reused; the setter for this
            // row's type makes its own area visible again.
            clearAllContent(viewHolder);

            if (mChatMessageList == null) {
                return;
            }

            // An exception while binding a row is printed and the row stays partly bound, and the
            // other rows still draw.
            try {
                if (mChatMessageList.get(position) instanceof GroupChatMessage) {

                    GroupChatMessage groupChatMessage = (GroupChatMessage) mChatMessageList.get(position);
                    // Group messages name their sender by account, so the contact is looked up by
                    // the owner's account name rather than through a chat room.
                    Contact contact = dbManager.getContactByAccountName(groupChatMessage.getOwner());

                    // Your own messages show the stored nickname and your own avatar; any other
                    // sender shows the contact's display name and avatar.
                    if (groupChatMessage.getOwner().equals(account)) {
                        viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                        setOwnChatRoomThumbView(viewHolder);
                    } else {
                        viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                        setChatRoomThumbView(contact, viewHolder);
                    }

                    // The sent time is the message's server time, formatted by
                    // MessageDateTimeConverter after the localized label.
                    String sentText = ctx.getString(R.string.text_sent) + ": " + MessageDateTimeConverter.getSafeBoxDateTimeString(groupChatMessage.getServerTime());
                    viewHolder.safeBoxSendTimeTxt.setText(sentText);

                    String savedAtText = ctx.getString(R.string.text_save_at) + " " + MessageDateTimeConverter.getSafeBoxDateTimeString(groupChatMessage.getTime());

                    handleContentByMsgType(viewHolder, groupChatMessage);

                } else if (mChatMessageList.get(position) instanceof ChatMessage) {
                    ChatMessage chatMessage = (ChatMessage) mChatMessageList.get(position);
                    // One-to-one messages reach their contact through the chat room; if no room is
                    // found, the sender name and avatar are not set for this bind.
                    ChatRoom chatRoom = dbManager.getChatRoomByID(chatMessage.getChatRoomId());
                    if (chatRoom != null) {
                        Contact contact = dbManager.getContactById(chatRoom.getContactId());
                        if (chatMessage.getOwnerName().equals(account)) {
                            viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                            setOwnChatRoomThumbView(viewHolder);
                        } else {
                            // An account whose lowercased name starts with #secretbase_ shows a
                            // fixed title instead of a contact name, and setChatRoomThumbView
                            // gives it a fixed avatar too.
                            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
                                viewHolder.safeBoxSenderTxt.setText(R.string.secret_base_title);
                            }else{
                                viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                            }
                            setChatRoomThumbView(contact, viewHolder);
                        }
                    }

                    String sentText = ctx.getString(R.string.text_sent) + ": " + MessageDateTimeConverter.getSafeBoxDateTimeString(chatMessage.getServerTime());
                    viewHolder.safeBoxSendTimeTxt.setText(sentText);

                    String savedAtText = ctx.getString(R.string.text_save_at) + " " + MessageDateTimeConverter.getSafeBoxDateTimeString(chatMessage.getTime());

                    handleContentByMsgType(viewHolder, chatMessage);
                } else if (mChatMessageList.get(position) instanceof LinkMessage) {

                    LinkMessage linkMessage = (LinkMessage) mChatMessageList.get(position);
                    // A link row wraps either a group or a one-to-one message. The preview bean
                    // supplies the title, URL and image, and its URL is what a tap on the link
                    // area reports.
                    UrlPreviewLinksBean previewBean = linkMessage.getUrlPreviewLinksBean();

                    if (linkMessage.isGroup()) {
                        GroupChatMessage groupChatMessage = linkMessage.getGroupChatMessage();
                        Contact contact = dbManager.getContactByAccountName(groupChatMessage.getOwner());
                        if (groupChatMessage.getOwner().equals(account)) {
                            viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                            setOwnChatRoomThumbView(viewHolder);
                        } else {
                            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                                viewHolder.safeBoxSenderTxt.setText(R.string.secret_base_title);
                            } else {
                                viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                            }
                            setChatRoomThumbView(contact, viewHolder);
                        }

                        // Wires the more button and the link area. Link rows skip
                        // handleContentByMsgType, so none of the four content areas becomes
                        // visible.
                        handleLinkMsg(viewHolder, groupChatMessage, previewBean.getUrlLink());

                        String sentText = ctx.getString(R.string.text_sent) + ": " + MessageDateTimeConverter.getSafeBoxDateTimeString(groupChatMessage.getServerTime());
                        viewHolder.safeBoxSendTimeTxt.setText(sentText);
                    } else {
                        ChatMessage chatMessage = linkMessage.getChatMessage();
                        ChatRoom chatRoom = dbManager.getChatRoomByID(chatMessage.getChatRoomId());
                        if (chatRoom != null) {
                            Contact contact = dbManager.getContactById(chatRoom.getContactId());
                            if (chatMessage.getOwnerName().equals(account)) {
                                viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                                setOwnChatRoomThumbView(viewHolder);
                            } else {
                                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                                    viewHolder.safeBoxSenderTxt.setText(R.string.secret_base_title);
                                } else {
                                    viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                                }
                                setChatRoomThumbView(contact, viewHolder);
                            }
                        }

                        handleLinkMsg(viewHolder, chatMessage, previewBean.getUrlLink());

                        String sentText = ctx.getString(R.string.text_sent) + ": " + MessageDateTimeConverter.getSafeBoxDateTimeString(chatMessage.getServerTime());
                        viewHolder.safeBoxSendTimeTxt.setText(sentText);
                    }

                    viewHolder.linkMessageTitle.setText(previewBean.getUrlTitle());
                    viewHolder.linkMessageUrl.setText(previewBean.getUrlLink());
                    // The preview image is loaded from its URL through Tools into the card's link
                    // image view.
                    Tools.displayImageFromUrl(ctx, viewHolder.linkMessageImg, previewBean.getImageUrl() );

                }
            } catch (
                    Exception e) {
                e.printStackTrace();
            }
        } else if (holder instanceof ViewHolderLoading) {
            ViewHolderLoading loadingViewHolder = (ViewHolderLoading) holder;
            // Loading rows carry no data; their spinner is only set to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Reads the type, body and status from either message class, then switches on type: 0 text, 2
     * image, 6 video, 8 file. Any other type leaves all content areas hidden. A failure in a case
     * is recorded to Crashlytics and printed, and the card is kept.
     */
    private void handleContentByMsgType(ViewHolder currentViewHolder, Object msgObj) {
        int msgType;
        String msgContent;
        int msgStatus;

        boolean isChatMessage = msgObj instanceof ChatMessage;

        if (isChatMessage) {
            msgType = ((ChatMessage) msgObj).getMsgType();
        } else {
            msgType = ((GroupChatMessage) msgObj).getMsgType();
        }

        if (isChatMessage) {
            msgContent = ((ChatMessage) msgObj).getMsg();
        } else {
            msgContent = ((GroupChatMessage) msgObj).getMsg();
        }

        if (isChatMessage) {
            msgStatus = ((ChatMessage) msgObj).getStatus();
        } else {
            msgStatus = ((GroupChatMessage) msgObj).getStatus();
        }

        // Built from the raw body and type; for text, getMsg gives the string shown on the card.
        MsgContentBean msgContentBean = new MsgContentBean(msgContent, msgType, 0);
        switch (msgType) {
            case 0: // text
                try {
                    currentViewHolder.safeBoxMsgContentTxt.setVisibility(View.VISIBLE);
                    currentViewHolder.safeBoxMsgContentTxt.setText(msgContentBean.getMsg());
                    // Rebound on every text bind, so a recycled holder reports this row's message
                    // and not an earlier one.
                    currentViewHolder.moreBtn.setOnClickListener(v -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onMoreClick(v, msgObj);
                        }
                    });

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case 2: // image
                try {
                    currentViewHolder.safeBoxImageContentImg.setVisibility(View.VISIBLE);
                    setSafeBoxImageContent(msgContent, currentViewHolder, msgObj);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case 6: // video
                try {
                    currentViewHolder.safeBoxVideoContent.setVisibility(View.VISIBLE);
                    setSafeBoxVideoContent(msgContent, currentViewHolder, msgObj);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8: // file
                try {
                    currentViewHolder.safeBoxFileContent.setVisibility(View.VISIBLE);
                    setSafeBoxFileContent(msgContent, currentViewHolder, msgObj);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Only wires clicks. urlLink is captured in the lambda, so each card reports its own URL.
     */
    private void handleLinkMsg(ViewHolder currentViewHolder, Object msgObj, String urlLink) {
        int msgType;
        String msgContent;

        boolean isChatMessage = msgObj instanceof ChatMessage;

        if (isChatMessage) {
            msgType = ((ChatMessage) msgObj).getMsgType();
        } else {
            msgType = ((GroupChatMessage) msgObj).getMsgType();
        }
        if (isChatMessage) {
            msgContent = ((ChatMessage) msgObj).getMsg();
        } else {
            msgContent = ((GroupChatMessage) msgObj).getMsg();
        }

        currentViewHolder.moreBtn.setOnClickListener(v -> {
            if (mOnLinkClickListener != null) {
                mOnLinkClickListener.onMoreClick(msgObj);
            }
        });

        currentViewHolder.linkMessageContent.setOnClickListener(v -> {
            if (mOnLinkClickListener != null) {
                mOnLinkClickListener.onLinkItemClick(urlLink);
            }
        });

    }


    /**
     * Link views are left alone; only the image, text, video and file areas are hidden.
     */
    private void clearAllContent(ViewHolder currentViewHolder) {
        currentViewHolder.safeBoxImageContentImg.setVisibility(View.GONE);
        currentViewHolder.safeBoxMsgContentTxt.setVisibility(View.GONE);
        currentViewHolder.safeBoxVideoContent.setVisibility(View.GONE);
        currentViewHolder.safeBoxFileContent.setVisibility(View.GONE);
    }

    private void setOwnChatRoomThumbView(ViewHolder viewHolder) {
        // Falls back to a photo from ImageCache.getPhoto, keyed by account and nickname, when no
        // thumb key is stored, when the large thumb file is missing, or when decoding it returns
        // null.
        if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(account,
                    PreferenceUtil.getInstance().getNickName(account));
            viewHolder.avatarImg.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                viewHolder.avatarImg.setImageBitmap(bitmap);
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account,
                        PreferenceUtil.getInstance().getNickName(account));
                viewHolder.avatarImg.setImageBitmap(bitmap);
            }
        }
    }

    private void setChatRoomThumbView(Contact contact, ViewHolder viewHolder) {


        // Uses the same prefix test as onBindViewHolder, so secret base rooms get both the fixed
        // title and the fixed image.
        if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
            //It is secret base room
            viewHolder.avatarImg.setImageResource(R.drawable.image_contacts_secretplace);
        } else {
            // The small thumb file is used only when the contact has a non-empty photo key and the
            // file exists. Otherwise, or if decoding returns null, ImageCache.getPhoto builds an
            // avatar from the account and display name.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap == null) {
                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    viewHolder.avatarImg.setImageBitmap(bitmap);
                } else {
                    viewHolder.avatarImg.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                viewHolder.avatarImg.setImageBitmap(bitmap);

            }
        }
    }

    private void setSafeBoxImageContent(String msgContent, ViewHolder viewHolder, Object object) {

        String thumbPath = "";

        try {
            // The body is parsed as JSON in lenient mode. A body that is not a JSON object throws
            // and is printed, and the image view is not updated.
            JsonReader jsReader = new JsonReader(new StringReader(msgContent));
            jsReader.setLenient(true);
            JsonObject jsObject = new JsonParser().parse(jsReader).getAsJsonObject();
            boolean isExists = false;
            // The thumbnail is shown and made clickable only when thumb_path names an existing
            // file. The path is copied into a final local so the lambda can capture it.
            if (jsObject.has("thumb_path")) {
                File thumb = new File(jsObject.get("thumb_path").getAsString());
                if (thumb.exists()) {
                    isExists = true;
                    thumbPath = thumb.getPath();
                    Tools.displayImageFromFilePath(ctx, viewHolder.safeBoxImageContentImg, thumbPath);
                    String path = thumbPath;
                    viewHolder.safeBoxImageContentImg.setOnClickListener(v -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onChatGalleryImageClick(v, path, object);
                        }
                    });
                }
            }
            // A row whose thumbnail is missing has its picture and click listener cleared, so a
            // recycled holder does not show or open an earlier row's image.
            if (!isExists) {
                viewHolder.safeBoxImageContentImg.setImageDrawable(null);
                viewHolder.safeBoxImageContentImg.setOnClickListener(null);
            }
            // Wired whether or not the thumbnail exists.
            viewHolder.moreBtn.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(v, object);
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Parses the video body and picks or builds a thumbnail. It then sets the status icon,
     * progress ring and duration text from the body and DataManager's download maps.
     */
    private void setSafeBoxVideoContent(String msgContent, ViewHolder viewHolder, Object object) {
        try {
            JsonReader jsReader = new JsonReader(new StringReader(msgContent));
            jsReader.setLenient(true);
            JsonObject jsObject = new JsonParser().parse(jsReader).getAsJsonObject();

            // An empty thumb_path makes getVideoThumbPath grab a frame and store its path, so
            // later binds read a filled path. A missing thumb_path key throws here, and the catch
            // leaves the rest of the card unset.
            String path = new File(jsObject.get("thumb_path").getAsString()).getPath();
            if (path.isEmpty()) {
                path = getVideoThumbPath(object);
            }
            Tools.displayImageFromFilePath(ctx, viewHolder.safeBoxVideoImg, path);

            //check downloading video message
            long objId;
            // The message id keys the download maps, and here the map is chosen by the object's
            // class, not by isGroup.
            if (object instanceof ChatMessage) {
                objId = ((ChatMessage) object).getId();
            } else {
                objId = ((GroupChatMessage) object).getId();
            }


            if (object instanceof GroupChatMessage) {
                // A message present in the download map shows the progress ring at its stored
                // value instead of the status icon.
                if (DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(objId)) {
                    viewHolder.safeBoxVideoStatus.setVisibility(View.GONE);
                    viewHolder.videoProgress.setVisibility(View.VISIBLE);
                    int progress = DataManager.getInstance().getDownloadingGroupVideoMessage().get(objId);
                    viewHolder.videoProgress.setProgress(progress);
                } else {
                    viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                    viewHolder.videoProgress.setVisibility(View.GONE);
                }
            } else {
                if (DataManager.getInstance().getDownloadingVideoMessage().containsKey(objId)) {
                    viewHolder.safeBoxVideoStatus.setVisibility(View.GONE);
                    viewHolder.videoProgress.setVisibility(View.VISIBLE);
                    int progress = DataManager.getInstance().getDownloadingVideoMessage().get(objId);
                    viewHolder.videoProgress.setProgress(progress);
                } else {
                    viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                    viewHolder.videoProgress.setVisibility(View.GONE);
                }
            }

            //set video duration text
            if (jsObject.get("video_duration") != null && jsObject.get("video_duration").getAsLong() > 0) {
                long duration = jsObject.get("video_duration").getAsLong();

                int second = (int) (duration / 1000);

                int ss = second % 60;
                int min = (int) (duration / (60 * 1000));
                String videoDurationTxt = String.format("%02d", min) + ":" + String.format("%02d", ss);
                viewHolder.safeBoxVideoDuration.setVisibility(View.VISIBLE);
                viewHolder.safeBoxVideoDuration.setText(videoDurationTxt);
            } else {
                viewHolder.safeBoxVideoDuration.setVisibility(View.GONE);
            }

            // Defaults to 0 when the key is absent; only the value 1 hides the status icon below.
            int expired = 0;
            if (jsObject.get("expired") != null) {
                expired = jsObject.get("expired").getAsInt();
            }

            // Runs only when no download is tracked, so it does not undo the progress view set
            // above. A non-empty video_path gets the play icon; a missing or empty one gets the
            // download icon.
            if (object instanceof GroupChatMessage) {
                if (!DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(objId)) {
                    if (expired == 1) {
                        viewHolder.safeBoxVideoStatus.setVisibility(View.GONE);
                    } else {
                        viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                        if (jsObject.get("video_path") != null) {
                            if (jsObject.get("video_path").getAsString().isEmpty()) {
                                viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_download);
                            } else {
                                viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_play);
                            }
                        } else {
                            viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_download);
                        }
                    }
                }

            } else {
                if (!DataManager.getInstance().getDownloadingVideoMessage().containsKey(objId)) {
                    if (expired == 1) {
                        viewHolder.safeBoxVideoStatus.setVisibility(View.GONE);
                    } else {
                        viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                        if (jsObject.get("video_path") != null) {
                            if (jsObject.get("video_path").getAsString().isEmpty()) {
                                viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_download);
                            } else {
                                viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_play);
                            }
                        } else {
                            viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_download);
                        }
                    }
                }
            }


            viewHolder.safeBoxVideoContent.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onChatGalleryVideoClick(v, object);
                }
            });

            viewHolder.moreBtn.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(v, object);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads file_name, size and download state from the body. A body with no file_name is not
     * shown: the message is deleted from the database and dropped from the list.
     */
    private void setSafeBoxFileContent(String msgContent, ViewHolder viewHolder, Object object) {
        try {

            JsonReader jsReader = new JsonReader(new StringReader(msgContent));
            jsReader.setLenient(true);
            JsonObject jsObject = new JsonParser().parse(jsReader).getAsJsonObject();


            int expired = 0;
            if (jsObject.get("expired") != null) {
                expired = jsObject.get("expired").getAsInt();
            }

            long objId;
            if (object instanceof ChatMessage) {
                objId = ((ChatMessage) object).getId();
            } else {
                objId = ((GroupChatMessage) object).getId();
            }


            if (jsObject.get("file_name") == null) {
                if (isGroup) {
                    // The table that is purged follows isGroup, not the object's class.
                    SecureCommDBManager.getInstance(account).deleteGroupMessage(objId);
                } else {
                    SecureCommDBManager.getInstance(account).deleteMessage(objId);
                }
                // Posted to the view's queue because RecyclerView does not allow the list to
                // change and be notified while it is binding. The remove result also guards
                // against the object being gone already.
                viewHolder.itemView.post(() -> {
                    if (mChatMessageList != null && mChatMessageList.remove(object)) {
                        notifyDataSetChanged();
                    }
                });
            } else {

                String fileNameStr = jsObject.get("file_name").getAsString();
                handleFileThumb(viewHolder, fileNameStr);
                viewHolder.safeBoxFileNameStr.setText(fileNameStr);

                if (isGroup) {
                    //Check downloading file message
                    if (DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(objId)) {
                        // While a download is tracked, the card gets a dark background and a
                        // progress ring at the stored value.
                        viewHolder.safeBoxContent.setBackground(activity.getDrawable(R.drawable.file_background_black_40));
                        viewHolder.fileProgress.setVisibility(View.VISIBLE);
                        int progress = DataManager.getInstance().getDownloadingGroupFileMessage().get(objId);
                        viewHolder.fileProgress.setProgress(progress);

                        // A non-empty file_path while the id is still tracked counts as finished.
                        // The overlay and ring are cleared and the id leaves the map, so later
                        // binds take the plain branch.
                        if (jsObject.get("file_path") != null) {
                            if (!jsObject.get("file_path").getAsString().isEmpty()) {
                                viewHolder.safeBoxContent.setBackground(null);
                                viewHolder.fileProgress.setVisibility(View.GONE);
                                DataManager.getInstance().getDownloadingGroupFileMessage().remove(objId);
                            }
                        }

                    } else {
                        viewHolder.safeBoxContent.setBackground(null);
                        viewHolder.fileProgress.setVisibility(View.GONE);
                    }

                } else {
                    //Check downloading file message
                    if (DataManager.getInstance().getDownloadingFileMessage().containsKey(objId)) {
                        viewHolder.safeBoxContent.setBackground(activity.getDrawable(R.drawable.file_background_black_40));
                        viewHolder.fileProgress.setVisibility(View.VISIBLE);
                        int progress = DataManager.getInstance().getDownloadingFileMessage().get(objId);
                        viewHolder.fileProgress.setProgress(progress);

                        if (jsObject.get("file_path") != null) {
                            if (!jsObject.get("file_path").getAsString().isEmpty()) {
                                viewHolder.safeBoxContent.setBackground(null);
                                viewHolder.fileProgress.setVisibility(View.GONE);
                                DataManager.getInstance().getDownloadingFileMessage().remove(objId);
                            }
                        }

                    } else {
                        viewHolder.safeBoxContent.setBackground(null);
                        viewHolder.fileProgress.setVisibility(View.GONE);
                    }
                }


                // Size is tested as a long above 0, then read as a double for DataGenerator's
                // locale formatting. A missing or zero size hides the text with INVISIBLE, which
                // keeps its space in the layout.
                if (jsObject.get("file_size") != null && jsObject.get("file_size").getAsLong() > 0) {

                    double fileSize = jsObject.get("file_size").getAsDouble();
                    viewHolder.safeBoxFileSizeStr.setText(DataGenerator.getLocaleFormatSize(fileSize));
                    viewHolder.safeBoxFileSizeStr.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
                }

                int msgStatus;
                if (object instanceof ChatMessage) {
                    msgStatus = ((ChatMessage) object).getStatus();
                } else {

                    msgStatus = ((GroupChatMessage) object).getStatus();
                }

                viewHolder.safeBoxFileContent.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onChatGalleryFileClick(v, object);
                    }
                });

                viewHolder.moreBtn.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onMoreClick(v, object);
                    }
                });
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Matches by substring rather than by ending, in the order shown: report.docx already matches
     * .doc, and a.pdf.zip gets the pdf icon because .pdf is tested first. A name with none of
     * these parts gets the generic file icon.
     */
    private void handleFileThumb(ViewHolder viewHolder, String fileName) {
        if (fileName.contains(".doc") || fileName.contains(".docx")) { // doc文件
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_doc);
        } else if (fileName.contains(".pdf")) { // pdf文件
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_pdf);
        } else if (fileName.contains(".rec")) { // rec文件
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_rec);
        } else if (fileName.contains(".xls")) { // xls文件
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_xls);
        } else if (fileName.contains(".zip")) { // zip文件
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_zip);
        } else {
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_file);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are requested.
        return mChatMessageList == null ? 0 : mChatMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row; everything else is a card.
        return mChatMessageList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Clears the flag set by the scroll listener, so reaching row 0 can request more items again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Swaps the list reference without copying and redraws every row. isLoading is not touched, so
     * setLoaded is still needed after a load.
     */
    public void setItems(List<Object> items) {
        mChatMessageList = items;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one gallery card; the avatar, sender and time fields are found by layout
     * ids whose names differ from the field names.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout safeBoxContent;
        ImageView avatarImg;
        TextView safeBoxSenderTxt;
        TextView safeBoxSendTimeTxt;
        ImageButton moreBtn;
        ImageView safeBoxImageContentImg;
        TextView safeBoxMsgContentTxt;

        ConstraintLayout safeBoxVideoContent;
        ImageView safeBoxVideoImg;
        ImageView safeBoxVideoStatus;
        TextView safeBoxVideoDuration;

        ConstraintLayout safeBoxFileContent;
        ImageView safeBoxFileImg;
        TextView safeBoxFileNameStr;
        TextView safeBoxFileSizeStr;

        DonutProgress videoProgress;
        DonutProgress fileProgress;

        /**
         * Found for every card but filled only for LinkMessage rows.
         */
        private TextView linkMessageTitle, linkMessageUrl;
        private ImageView linkMessageImg;

        private RelativeLayout linkMessageContent;

        public ViewHolder(View v) {
            super(v);

            safeBoxContent = v.findViewById(R.id.safeBoxContent);
            avatarImg = v.findViewById(R.id.postCreatorImg);
            safeBoxSenderTxt = v.findViewById(R.id.postCreatorTxt);
            safeBoxSendTimeTxt = v.findViewById(R.id.postCreateTimeTxt);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxImageContentImg = v.findViewById(R.id.safeBoxImageContentImg);
            safeBoxMsgContentTxt = v.findViewById(R.id.safeBoxMsgContentTxt);
            safeBoxVideoContent = v.findViewById(R.id.safeBoxVideoContent);
            safeBoxVideoImg = v.findViewById(R.id.safeBoxVideoImg);
            safeBoxVideoStatus = v.findViewById(R.id.safeBoxVideoStatus);
            safeBoxVideoDuration = v.findViewById(R.id.safeBoxVideoDuration);
            safeBoxFileContent = v.findViewById(R.id.safeBoxFileContent);
            safeBoxFileImg = v.findViewById(R.id.safeBoxFileImg);
            safeBoxFileNameStr = v.findViewById(R.id.safeBoxFileNameStr);
            safeBoxFileSizeStr = v.findViewById(R.id.safeBoxFileSizeStr);
            videoProgress = v.findViewById(R.id.video_progress);
            fileProgress = v.findViewById(R.id.file_progress);

            linkMessageImg = v.findViewById(R.id.linkMessageImg);
            linkMessageTitle = v.findViewById(R.id.linkMessageTitle);
            linkMessageUrl = v.findViewById(R.id.linkMessageUrl);
            linkMessageContent = v.findViewById(R.id.linkMessageContent);

        }

    }

    /**
     * Holder for a loading row; only its spinner is bound.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View v) {
            super(v);
            progressBar = v.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Runs when a video body has an empty thumb_path. It grabs the frame at time 0, saves it as a
     * JPEG beside the video, and writes the new path back into the stored message so later reads
     * find it.
     */
    private String getVideoThumbPath(Object object) {
        String msgContent;
        long objId;

        boolean isChatMessage = object instanceof ChatMessage;

        if (isChatMessage) {
            msgContent = ((ChatMessage) object).getMsg();
        } else {
            msgContent = ((GroupChatMessage) object).getMsg();
        }

        if (isChatMessage) {
            objId = ((ChatMessage) object).getId();
        } else {
            objId = ((GroupChatMessage) object).getId();
        }

        // The content is parsed as a video message (type 6) so that the video path can be read and
        // the thumb path set. The updated JSON is then saved under the same message id, in the
        // one-to-one or the group message table as the message's class says.
        MsgContentBean msgContentBean = new MsgContentBean(msgContent, 6);
        String videoPath = msgContentBean.getVideo_path();
        Bitmap bimat = VideoRecordUtil.getThumbAtTime(videoPath, 0);
        String path = getSaveImagePath(videoPath, bimat);

        msgContentBean.setThumb_path(path);
        if (isChatMessage) {
            SecureCommDBManager.getInstance(account).updateMessageById(objId, msgContentBean.getOriContent());
        } else {
            SecureCommDBManager.getInstance(account).updateGroupMessageById(objId, msgContentBean.getOriContent());
        }

        return path;
    }

    /**
     * Names the JPEG after the original file, with a thumb prefix and no extension, in the same
     * folder: /a/b/clip.mp4 gives /a/b/thumbclip.jpg. Quality 85 is passed to compress. The path
     * is returned even when writing fails and the IOException is printed.
     */
    private String getSaveImagePath(String originFilePath, Bitmap bitmap) {
        File originfile = new File(originFilePath);
        String newFileName = "thumb" + FilenameUtils.removeExtension(originfile.getName()) + ".jpg";
        File file = new File(originfile.getParent(), newFileName);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.toString();
    }

    /**
     * Every entry is cast to ChatMessage, so the list must hold only non-null ChatMessage entries.
     * The first entry with an equal id is replaced; with no match nothing is replaced, but every
     * row is still redrawn.
     */
    public void updateMsgData(ChatMessage chatMessage) {

        for (int i = 0; i < mChatMessageList.size(); i++) {

            if ((((ChatMessage) mChatMessageList.get(i)).getId() == chatMessage.getId())) {

                mChatMessageList.set(i, chatMessage);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same as updateMsgData for group lists: every entry must be a non-null GroupChatMessage, and
     * the first with an equal id is replaced.
     */
    public void updateGroupMsgData(GroupChatMessage chatMessage) {

        for (int i = 0; i < mChatMessageList.size(); i++) {

            if ((((GroupChatMessage) mChatMessageList.get(i)).getId() == chatMessage.getId())) {

                mChatMessageList.set(i, chatMessage);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Stores one-to-one video progress and redraws, returning early if the value is unchanged. It
     * redraws on 100 or on the first update any setter makes, else only after more than 2000 on
     * the SyncTimeUtil clock. With updates at 0, 1500 and 2600, the first and third redraw; the
     * second is stored and appears on the next bind.
     */
    public void setVideoProgress(long id, int progress) {

        //progress same, return
        if (DataManager.getInstance().getDownloadingVideoMessage().get(id) != null) {
            int currentProgress = DataManager.getInstance().getDownloadingVideoMessage().get(id);
            if (currentProgress == progress) {
                return;
            }
        }

        // The map is changed in place and then handed back to DataManager through its setter.
        HashMap<Long, Integer> downloadingVideoMap = DataManager.getInstance().getDownloadingVideoMessage();
        downloadingVideoMap.put(id, progress);
        DataManager.getInstance().setDownloadVideoMessage(downloadingVideoMap);

        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }

    }

    /**
     * Dropping the id makes the next bind show the status icon instead of the progress ring.
     */
    public void removeVideoProgress(long id) {
        DataManager.getInstance().getDownloadingVideoMessage().remove(id);
        notifyDataSetChanged();
    }

    /**
     * Same flow as setVideoProgress for group videos. lastNotifyTime is shared, so an update here
     * can hold back a redraw for a one-to-one update, and the reverse.
     */
    public void setGroupVideoProgress(long id, int progress) {
        //progress same, return
        if (DataManager.getInstance().getDownloadingGroupVideoMessage().get(id) != null) {
            int currentProgress = DataManager.getInstance().getDownloadingGroupVideoMessage().get(id);
            if (currentProgress == progress) {
                return;
            }
        }

        HashMap<Long, Integer> downloadingGroupVideoMap = DataManager.getInstance().getDownloadingGroupVideoMessage();
        downloadingGroupVideoMap.put(id, progress);
        DataManager.getInstance().setDownloadVideoGroupMessage(downloadingGroupVideoMap);

        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }

    }

    public void removeGroupVideoProgress(long id) {

        DataManager.getInstance().getDownloadingGroupVideoMessage().remove(id);

        notifyDataSetChanged();
    }

    /**
     * Same flow for one-to-one file downloads; setSafeBoxFileContent also removes the id itself
     * once file_path is filled.
     */
    public void setFileProgress(long id, int progress) {
        if (DataManager.getInstance().getDownloadingFileMessage().get(id) != null) {
            int currentProgress = DataManager.getInstance().getDownloadingFileMessage().get(id);
            if (currentProgress == progress) {
                return;
            }
        }

        HashMap<Long, Integer> downloadingFileMap = DataManager.getInstance().getDownloadingFileMessage();
        downloadingFileMap.put(id, progress);
        DataManager.getInstance().setDownloadFileMessage(downloadingFileMap);

        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }

    }

    /**
     * Stops tracking, so the card loses its dark overlay and ring on the next bind.
     */
    public void removeFileProgress(long id) {
        DataManager.getInstance().getDownloadingFileMessage().remove(id);

        notifyDataSetChanged();
    }

    /**
     * Group file version. The card reads this map only while isGroup is true, so the adapter's
     * flag must be set for these values to show.
     */
    public void setGroupFileProgress(long id, int progress) {

        if (DataManager.getInstance().getDownloadingGroupFileMessage().get(id) != null) {
            int currentProgress = DataManager.getInstance().getDownloadingGroupFileMessage().get(id);
            if (currentProgress == progress) {
                return;
            }
        }

        HashMap<Long, Integer> downloadingFileGroupMap = DataManager.getInstance().getDownloadingGroupFileMessage();
        downloadingFileGroupMap.put(id, progress);
        DataManager.getInstance().setDownloadFileGroupMessage(downloadingFileGroupMap);

        if (progress == 100 || lastNotifyTime == -1 || (SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
            lastNotifyTime = SyncTimeUtil.getTime();
            notifyDataSetChanged();
        }

    }

    /**
     * Stops tracking a group file download and redraws, so the card returns to its plain look.
     */
    public void removeGroupFileProgress(long id) {
        DataManager.getInstance().getDownloadingGroupFileMessage().remove(id);
        notifyDataSetChanged();
    }
}
