/*
 * Shows a paged list of reminders, one card per reminder, each laid out by the kind of message the
 * reminder points at: text, image (GIF and sticker included), voice, video, file or shared
 * contact. getItemViewType maps the reminder's section type to a layout, onCreateViewHolder
 * inflates that layout's binding, and onBindViewHolder first stores the reminder in the holder and
 * then fills in its content and its time line. Photos and thumbnails come from the local cache or
 * disk when present and are otherwise fetched in the background; each callback redraws only if its
 * holder is still bound to the same reminder. Paging is driven by a scroll listener that calls
 * OnLoadMoreListener and stays quiet until setLoaded is called.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.databinding.ItemReminderContactContentBinding;
import com.cymevia.securecomm.databinding.ItemReminderFileContentBinding;
import com.cymevia.securecomm.databinding.ItemReminderImageContentBinding;
import com.cymevia.securecomm.databinding.ItemReminderMsgContentBinding;
import com.cymevia.securecomm.databinding.ItemReminderVideoContentBinding;
import com.cymevia.securecomm.databinding.ItemReminderVoiceContentBinding;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

/**
 * Lint is silenced for the whole class because setData redraws the full list with
 * notifyDataSetChanged instead of reporting item-level changes.
 */
@SuppressLint("NotifyDataSetChanged")
public class ReminderCardContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ReminderCardContentAdapter.class.getSimpleName();
    /**
     * Passed as a string to ImageCache.getBitmap together with a thumbnail path when the card
     * loads the user's own photo or a contact's stored thumbnail.
     */
    private static final int thumbSize = 46;
    private static final int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_PHOTO_RADIUS = 20;
    /**
     * The constructor keeps the caller's list object itself, while setData swaps in a copy, so
     * after setData changes to the caller's list no longer reach the adapter.
     */
    private List<ReminderBean> items = new ArrayList<>();
    /**
     * Read only in onCreateViewHolder and handed to each new holder, so it has to be set before
     * the first holders are made; holders that already exist keep the listener they were given.
     */
    private OnItemClickListener mOnItemClickListener;
    private ReminderViewModel reminderViewModel;
    boolean fullTextMode = false;
    private Context ctx;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a load-more request fires and cleared only by setLoaded, so a single scroll gesture
     * that passes many frames inside the threshold asks for one page, not many.
     */
    private boolean isLoading = false;
    /**
     * How many rows from the end of the list the last visible row may be before the next page is
     * requested.
     */
    private int visibleThreshold = 3;
    private int lastVisibleItem;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * The signed-in account: it picks the download folder for thumbnails and tells the user's own
     * contact card apart from other contacts.
     */
    private String account;
    /**
     * Size in pixels for contact photos, computed once in the constructor from the screen density.
     */
    private int contactInfoPhotoSize;
    /**
     * Corner radius in pixels for the rounded contact photo, also computed from the screen
     * density.
     */
    private int roundSize;

    /**
     * Turns 40 dp and 20 dp into pixels with round-half-up: at density 2.0, 40 × 2.0 + 0.5 = 80.5
     * truncates to 80 and 20 × 2.0 + 0.5 = 40.5 truncates to 40; at density 1.5 the results are 60
     * and 30.
     */
    public ReminderCardContentAdapter(Context ctx, List<ReminderBean> items,
                                      ReminderViewModel reminderViewModel, String account) {
        this.reminderViewModel = reminderViewModel;
        this.items = items;
        this.ctx = ctx;
        this.account = account;
        this.contactInfoPhotoSize = (int) ((40 * ctx.getResources().getDisplayMetrics().density) + 0.5f);
        this.roundSize = (int) ((20 * ctx.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Only the first non-null listener is kept; any later call is ignored while one is set, so a
     * screen that wants a different listener cannot replace it through this method.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * Hooks paging onto the given list; it must be called after a layout manager is set, and that
     * manager has to be a LinearLayoutManager (or a subclass), or the cast throws
     * ClassCastException.
     */
    public void setLoadMore(RecyclerView mRecyclerView) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Positions are read again on every scroll event, so inserts and removals between
                // events are picked up without any extra bookkeeping here.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Request the next page once the end of the list comes within the threshold
                if (lastVisibleItem != -1 && totalItemCount > visibleThreshold && !isLoading
                        && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // If no listener is set, nothing is requested, yet isLoading is still set
                    // below, so no request will go out until setLoaded is called.
                    if (onLoadMoreListener != null)
                        onLoadMoreListener.onLoadMore();
                    // Stays true until the owner calls setLoaded once its page is in; a load that
                    // fails and never calls setLoaded blocks any further paging.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Call this when a page request ends, whatever the result, so the next scroll near the end can
     * ask for more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Affects only holders created from now on; see the mOnItemClickListener field.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Makes a copy of the given list, so the caller may reuse or clear its own list afterwards
     * without affecting the rows on screen, and then redraws every row.
     */
    public void setData(ArrayList<ReminderBean> reminderBeanList) {
        this.items = new ArrayList<>(reminderBeanList);
        notifyDataSetChanged();
    }

    /**
     * Each view type gets its own data-binding layout; the listener passed in is the one set at
     * the moment the row is first inflated.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case reminderType.VIEW_MSG_ITEM: {
                ItemReminderMsgContentBinding binding =
                        ItemReminderMsgContentBinding.inflate(layoutInflater, parent, false);
                return new MsgViewHolder(binding, mOnItemClickListener);
            }
            // GIF, sticker and plain image reminders share one image layout;
            // setImageReminderContent prefers the GIF key and falls back to the thumbnail key.
            case reminderType.VIEW_GIF_ITEM:
            case reminderType.VIEW_STICKER_ITEM:
            case reminderType.VIEW_IMAGE_ITEM: {
                ItemReminderImageContentBinding binding =
                        ItemReminderImageContentBinding.inflate(layoutInflater, parent, false);
                return new ImageViewHolder(binding, mOnItemClickListener);
            }
            case reminderType.VIEW_VOICE_ITEM: {
                ItemReminderVoiceContentBinding binding =
                        ItemReminderVoiceContentBinding.inflate(layoutInflater, parent, false);
                return new VoiceViewHolder(binding, mOnItemClickListener);
            }
            case reminderType.VIEW_VIDEO_ITEM: {
                ItemReminderVideoContentBinding binding =
                        ItemReminderVideoContentBinding.inflate(layoutInflater, parent, false);
                return new VideoViewHolder(binding, mOnItemClickListener);
            }
            case reminderType.VIEW_FILE_ITEM: {
                ItemReminderFileContentBinding binding =
                        ItemReminderFileContentBinding.inflate(layoutInflater, parent, false);
                return new FileViewHolder(binding, mOnItemClickListener);
            }
            case reminderType.VIEW_CONTACT_ITEM: {
                ItemReminderContactContentBinding binding =
                        ItemReminderContactContentBinding.inflate(layoutInflater, parent, false);
                return new ContactViewHolder(binding, mOnItemClickListener);
            }
            // getItemViewType only returns the values listed above, so this branch is reached only
            // if a new type is added there without a layout here.
            default: {
                return null;
            }
        }
    }

    /**
     * Maps section type 2 to image, 3 to voice, 6 to video, 7 to GIF, 8 to file, 33 to sticker and
     * 34 to contact; any other value, including unknown ones, falls through to the text card.
     */
    @Override
    public int getItemViewType(int position) {
        switch (items.get(position).getSectionType()) {
            case 2:
                return reminderType.VIEW_IMAGE_ITEM;
            case 3:
                return reminderType.VIEW_VOICE_ITEM;
            case 6:
                return reminderType.VIEW_VIDEO_ITEM;
            case 7:
                return reminderType.VIEW_GIF_ITEM;
            case 8:
                return reminderType.VIEW_FILE_ITEM;
            case 33:
                return reminderType.VIEW_STICKER_ITEM;
            case 34:
                return reminderType.VIEW_CONTACT_ITEM;
        }
        return reminderType.VIEW_MSG_ITEM;
    }

    /**
     * Order matters: bind stores the reminder in the holder first, and every set*Content method
     * reads it back from there, both to draw the card and to check later whether an async result
     * still belongs to this row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReminderBean reminderBean = items.get(position);
        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = (MsgViewHolder) holder;
            msgViewHolder.bind(reminderViewModel, reminderBean);
            setMsgReminderContent(msgViewHolder);
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.bind(reminderViewModel, reminderBean);
            setImageReminderContent(imageViewHolder);
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.bind(reminderViewModel, reminderBean);
            setVoiceReminderContent(voiceViewHolder);
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.bind(reminderViewModel, reminderBean);
            setVideoReminderContent(videoViewHolder);
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.bind(reminderViewModel, reminderBean);
            setFileReminderContent(fileViewHolder);
        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.bind(reminderViewModel, reminderBean);
            setContactReminderContent(contactViewHolder);
        }
        // Runs for every holder type, after the content, so each card's time line shows the
        // current reminder even when the row is reused.
        setReminderTime(holder, reminderBean);
    }

    /**
     * The topic prefix decides how the stored message object is cast: "user" means a ChatMessage,
     * "chatroom" a GroupChatMessage. A topic with any other prefix leaves the name and photo from
     * the row's previous use unchanged.
     */
    private void setContactReminderContent(ContactViewHolder contactViewHolder) {
        ReminderBean reminderBean = contactViewHolder.reminderBean;
        Log.d(TAG, "setContactReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            contactViewHolder.binding.reminderContactUserNameTxt.setText(msgContentBean.getContactDisplayName());
            handleUserPhoto(contactViewHolder, msgContentBean.getContactInfoName(),
                    msgContentBean.getContactDisplayName(), msgContentBean.getContactPhotoKey());
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            contactViewHolder.binding.reminderContactUserNameTxt.setText(msgContentBean.getContactDisplayName());
            handleUserPhoto(contactViewHolder, msgContentBean.getContactInfoName(),
                    msgContentBean.getContactDisplayName(), msgContentBean.getContactPhotoKey());
        }
    }

    /**
     * Picks the photo source in this order: for names starting with "@", a cached or downloaded
     * photo from the BotPhoto store; for the signed-in account, its own thumbnail files; for any
     * other contact, its stored thumbnail. When the preferred source is missing, the photo from
     * ImageCache.getPhoto is shown instead. Each result is scaled to contactInfoPhotoSize square
     * and rounded with roundSize before it is set.
     */
    private void handleUserPhoto(ContactViewHolder contactViewHolder,
                                 String contactInfoName, String contactDisplayName, String contactPhotoKey) {
        // Names starting with "@" use the bot photo store
        if (contactInfoName.startsWith("@")) {
            // With no photo key there is nothing to fetch, so the drawable_avatar_offcial drawable
            // is shown right away in the else branch.
            if (!contactPhotoKey.isEmpty()) {
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contactPhotoKey;
                // The cache is keyed by the Base64 form of the full URL bytes, so the same photo
                // key always finds the same entry here and in onResourceReady.
                String cache_key = SecureKeyUtil.encodeMessageToBase64(url.getBytes());
                Bitmap b = ImageCache.getInstance().getBitmapFromCache(cache_key);
                // A cache hit is drawn in the same call, with no network request.
                if (b != null) {
                    b = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize);

                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                } else {
                    // Captured so the callbacks below can tell whether this holder has been
                    // rebound to another reminder while the download was running.
                    ReminderBean boundBean = contactViewHolder.reminderBean;
                    // submit() starts the load with no view target, so the bitmap only reaches the
                    // card through the listener below.
                    GlideApp.with(ctx).
                            asBitmap().
                            load(url).
                            addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // On failure the drawable_avatar_offcial drawable is shown
                                    // instead, the same one used when the photo key is empty.
                                    Drawable red_icon = ContextCompat.getDrawable(ctx, Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                                    AndroidUtilities.runOnUIThread(() -> {
                                        // Identity check against the captured reminder: if the row
                                        // has been scrolled away and reused, the result is dropped
                                        // so it cannot land on another card.
                                        if (contactViewHolder.reminderBean == boundBean) {
                                            contactViewHolder.binding.reminderContactUserImg.setImageDrawable(red_icon);
                                        }
                                    });
                                    // Returning false lets Glide go on with its normal failure
                                    // handling for the request.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // The unscaled bitmap is cached, so the next bind for this URL
                                    // takes the synchronous path above and scales it there.
                                    ImageCache.getInstance().addBitmapToCache(cache_key, bitmap);
                                    Bitmap b = PictureUtil.getRoundedCornerBitmap(
                                            Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                            roundSize);

                                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                                    // The drawable is made before posting, so only the view update
                                    // runs through runOnUIThread, after the same stale-row check
                                    // as the failure path.
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if (contactViewHolder.reminderBean == boundBean) {
                                            contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                                        }
                                    });
                                    // Returning false lets Glide deliver the resource to its
                                    // target as usual after this callback.
                                    return false;
                                }
                            }).submit();
                }
            } else {
                Drawable red_icon = ContextCompat.getDrawable(ctx, Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                contactViewHolder.binding.reminderContactUserImg.setImageDrawable(red_icon);
            }
        } else {
            // The user's own card returns at the end of this block, so the contact-thumbnail
            // lookup below never runs for the account itself.
            if (contactInfoName.equals(account)) {
                // The own thumbnail is used only when a thumb key is saved and the "s" file
                // exists, but the bitmap is then read from the "l" path.
                if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() &&
                        new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                    Bitmap b = ImageCache.getInstance().getBitmap(
                            PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
                    if (b != null) {
                        b = PictureUtil.getRoundedCornerBitmap(
                                Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                roundSize);
                        BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                        contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                    } else {
                        // A null bitmap from the cache falls back to the photo built from the
                        // account and its nickname, so the card is never left without an image.
                        b = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        b = PictureUtil.getRoundedCornerBitmap(
                                Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                roundSize);
                        BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                        contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                    }
                } else {
                    Bitmap b = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    b = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize);
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                }
                // Ends here so the own account is not treated as a contact with a stored thumbnail
                // below.
                return;
            }

            // Both a non-empty photo key and an existing "s" thumbnail file are required; if
            // either is missing, the photo from getPhoto is used.
            if (!contactPhotoKey.isEmpty() &&
                    Tools.checkPhotoExists(PictureUtil.getThumbPath(contactInfoName, "s", account))) {

                Bitmap b = ImageCache.getInstance().
                        getBitmap(PictureUtil.getThumbPath(contactInfoName, "s", account), String.valueOf(thumbSize));
                if (b != null) {
                    b = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize);
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                } else {
                    // Fallback when the thumbnail file exists but the cache returns no bitmap for
                    // it.
                    b = ImageCache.getInstance().getPhoto(contactInfoName, contactDisplayName);
                    b = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize);
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                }
            } else {
                // Same getPhoto fallback as above, used when there is no photo key or no thumbnail
                // on disk.
                Bitmap b = ImageCache.getInstance().getPhoto(contactInfoName, contactDisplayName);
                b = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(b, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize);
                BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), b);
                contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Both topic kinds show the same three things: the file name, a readable size and an icon
     * chosen from the name.
     */
    private void setFileReminderContent(FileViewHolder fileViewHolder) {
        ReminderBean reminderBean = fileViewHolder.reminderBean;
        Log.d(TAG, "setFileReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            // Defaults kept if the getters throw: an empty name and size 0 clear both text views
            // and still choose an icon from the empty name.
            String fileName = "";
            double fileSize = 0;
            // Both getters share one try block, so if the name getter throws, the size is not read
            // either and stays 0.
            try {
                fileName = msgContentBean.getFile_name();
                fileSize = msgContentBean.getFile_size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty name or zero size blanks the text, so a reused row shows nothing from its
            // previous item.
            if (!fileName.isEmpty()) {
                fileViewHolder.binding.reminderFileNameTxt.setText(fileName);
            } else {
                fileViewHolder.binding.reminderFileNameTxt.setText("");
            }
            if (fileSize != 0) {
                Tools.setFileSize(fileViewHolder.binding.reminderFileSizeTxt, fileSize);
            } else {
                fileViewHolder.binding.reminderFileSizeTxt.setText("");
            }
            // Runs even when the name is empty, so every file card gets some icon from
            // Tools.getFileIconResource.
            int drawableId = Tools.getFileIconResource(fileName);
            fileViewHolder.binding.reminderFileImg.setImageResource(drawableId);
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String fileName = "";
            double fileSize = 0;
            try {
                fileName = msgContentBean.getFile_name();
                fileSize = msgContentBean.getFile_size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!fileName.isEmpty()) {
                fileViewHolder.binding.reminderFileNameTxt.setText(fileName);
            } else {
                fileViewHolder.binding.reminderFileNameTxt.setText("");
            }
            if (fileSize != 0) {
                Tools.setFileSize(fileViewHolder.binding.reminderFileSizeTxt, fileSize);
            } else {
                fileViewHolder.binding.reminderFileSizeTxt.setText("");
            }
            int drawableId = Tools.getFileIconResource(fileName);
            fileViewHolder.binding.reminderFileImg.setImageResource(drawableId);
        }
    }

    /**
     * Draws the video thumbnail from disk when it is already downloaded; otherwise it asks
     * PictureUtil to fetch it and draws it once the callback returns a local path. One-to-one and
     * group reminders differ only in the folder, user versus group id, and in the download call.
     */
    private void setVideoReminderContent(VideoViewHolder videoViewHolder) {
        ReminderBean reminderBean = videoViewHolder.reminderBean;
        Log.d(TAG, "setVideoReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "setVideoReminderContent, chatMessage: " + chatMessage.toString());

            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            // Takes the second "/"-separated part of the topic as the peer folder name, so a topic
            // of the form "user/<peer>" gives "<peer>"; a topic with no "/" would throw
            // ArrayIndexOutOfBoundsException here.
            String user_account_name = reminderBean.getTopic().split("/")[1];

            // Thumbnails sit under the app's private download folder for the signed-in account,
            // then the peer or group folder, then the message's global id.
            File filesDirPrimary = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File thumbDirPrimary = new File(filesDirPrimary, user_account_name);
            String zip_password = msgContentBean.getZip_password();

            String thumb_key = msgContentBean.getThumb_key();
            // The Base64 form of the thumb key is the file name on disk and is also passed to the
            // download, so the check below and the downloaded file use the same name.
            String encodeVideoThumbKey = Base64.encode(thumb_key);
            File videoThumbPath = new File(thumbDirPrimary, chatMessage.getGlobalId() + "/" + encodeVideoThumbKey);
            // A file already on disk is drawn in the same call with no network work.
            if (videoThumbPath.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.reminderVideoContent, videoThumbPath.getAbsolutePath());
            } else {
                // The download callback can arrive after the row has been reused, so the draw is
                // posted to the UI thread and done only if the holder still holds this same
                // reminder object.
                PictureUtil.downloadReminderResource(user_account_name, reminderBean.getId(), thumb_key, zip_password, local_path -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (videoViewHolder.reminderBean == reminderBean) {
                            Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.reminderVideoContent, local_path);
                        }
                    });
                }, encodeVideoThumbKey, account);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "setVideoReminderContent, groupChatMessage: " + groupChatMessage.toString());
            long group_id = groupChatMessage.getGroupId();
            File filesDirPrimary = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File thumbDirPrimary = new File(filesDirPrimary, String.valueOf(group_id));
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String zip_password = msgContentBean.getZip_password();

            String thumb_key = msgContentBean.getThumb_key();
            String encodeVideoThumbKey = Base64.encode(thumb_key);
            File videoThumbPath = new File(thumbDirPrimary, groupChatMessage.getGlobalId() + "/" + encodeVideoThumbKey);
            if (videoThumbPath.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.reminderVideoContent, videoThumbPath.getAbsolutePath());
            } else {
                // Same as the one-to-one path, but the files are looked up and downloaded under
                // the numeric group id instead of the peer name.
                PictureUtil.downloadReminderGroupResource(group_id, reminderBean.getId(), thumb_key, zip_password, local_path -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (videoViewHolder.reminderBean == reminderBean) {
                            Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.reminderVideoContent, local_path);
                        }
                    });
                }, encodeVideoThumbKey, account);
            }
        }
    }

    /**
     * Voice cards show a play icon and the clip length; the audio itself is not loaded here.
     */
    private void setVoiceReminderContent(VoiceViewHolder voiceViewHolder) {
        ReminderBean reminderBean = voiceViewHolder.reminderBean;
        Log.d(TAG, "setVoiceReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            // Stays 0 if the getter throws, so the card then shows the count-down text for zero.
            long voiceDuration = 0;
            try {
                voiceDuration = msgContentBean.getVoice_duration();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The icon is set again on every bind, so a reused row always starts with the play
            // icon tinted from color_chatroom_icon.
            voiceViewHolder.binding.reminderVoiceStatusImg.setImageDrawable(
                    Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            try {
                Log.d(TAG, "setVoiceReminderContent, voiceDuration: " + voiceDuration);
                // If formatting throws, the catch below shows the string for 0 so the row never
                // keeps the duration of its previous item.
                voiceViewHolder.binding.reminderVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceViewHolder.binding.reminderVoiceDurationTxt.setText(Tools.getCountDownString(0L));
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            long voiceDuration = 0;
            try {
                voiceDuration = msgContentBean.getVoice_duration();
            } catch (Exception e) {
                e.printStackTrace();
            }
            voiceViewHolder.binding.reminderVoiceStatusImg.setImageDrawable(
                    Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
            try {
                Log.d(TAG, "setVoiceReminderContent, voiceDuration: " + voiceDuration);
                voiceViewHolder.binding.reminderVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceViewHolder.binding.reminderVoiceDurationTxt.setText(Tools.getCountDownString(0L));
            }
        }
    }

    /**
     * Works like the video path, except the file key comes from the GIF key when it has one and
     * from the thumbnail key otherwise, which lets GIF, sticker and plain image cards share this
     * code.
     */
    private void setImageReminderContent(ImageViewHolder imageViewHolder) {
        ReminderBean reminderBean = imageViewHolder.reminderBean;
        Log.d(TAG, "setImageReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "setImageReminderContent, chatMessage: " + chatMessage.toString());

            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String user_account_name = reminderBean.getTopic().split("/")[1];

            File filesDirPrimary = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File thumbDirPrimary = new File(filesDirPrimary, user_account_name);
            String zip_password = msgContentBean.getZip_password();

            String thumb_key = msgContentBean.getThumb_key();
            String gif_thumb_key = msgContentBean.getGif_key();
            // An empty GIF key means a still image, so the regular thumbnail key names the file;
            // for a GIF the animated key is used for both the file lookup and the download.
            gif_thumb_key = gif_thumb_key.isEmpty() ? thumb_key : gif_thumb_key;
            // This encoded key names the local file and is also handed to the download, keeping
            // both sides in step.
            String encodeImageThumbKey = Base64.encode(gif_thumb_key);
            File chatMessageThumbPath = new File(thumbDirPrimary, chatMessage.getGlobalId() + "/" + encodeImageThumbKey);
            if (chatMessageThumbPath.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.reminderImageContent, chatMessageThumbPath.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderResource(user_account_name, reminderBean.getId(), gif_thumb_key, zip_password, local_path -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (imageViewHolder.reminderBean == reminderBean) {
                            Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.reminderImageContent, local_path);
                        }
                    });
                }, encodeImageThumbKey, account);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "setImageReminderContent, groupChatMessage: " + groupChatMessage.toString());
            long group_id = groupChatMessage.getGroupId();
            File filesDirPrimary = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File thumbDirPrimary = new File(filesDirPrimary, String.valueOf(group_id));
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String zip_password = msgContentBean.getZip_password();

            String thumb_key = msgContentBean.getThumb_key();

            String gif_thumb_key = msgContentBean.getGif_key();
            gif_thumb_key = gif_thumb_key.isEmpty() ? thumb_key : gif_thumb_key;
            String encodeImageThumbKey = Base64.encode(gif_thumb_key);
            File chatroomMessageThumbPath = new File(thumbDirPrimary, groupChatMessage.getGlobalId() + "/" + encodeImageThumbKey);
            if (chatroomMessageThumbPath.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.reminderImageContent, chatroomMessageThumbPath.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderGroupResource(group_id, reminderBean.getId(), gif_thumb_key, zip_password, local_path -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (imageViewHolder.reminderBean == reminderBean) {
                            Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.reminderImageContent, local_path);
                        }
                    });
                }, encodeImageThumbKey, account);
            }
        }
    }

    /**
     * Text cards show the message text or a fixed label for its type; a null message object shows
     * the unavailable notice in italics instead.
     */
    private void setMsgReminderContent(MsgViewHolder msgViewHolder) {
        ReminderBean reminderBean = msgViewHolder.reminderBean;
        Log.d(TAG, "setMsgReminderContent, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            // The message behind a reminder can be null, so that case is handled before any field
            // is read from it.
            if (chatMessage == null) {
                msgViewHolder.binding.reminderMsgContentTxt.setText(SecureCommApplication.getContext().
                        getString(R.string.quote_text_msg_unavailable));
                // Italic marks the notice; the other branch resets the style to normal, which
                // matters because rows are reused between items.
                msgViewHolder.binding.reminderMsgContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            } else {
                MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                msgViewHolder.binding.reminderMsgContentTxt.setText(
                        getTxtContentByMsgType(msgContentBean.getMsgType(), msgContentBean));
                // Put back to normal on purpose, since this holder may have shown the italic
                // notice for another reminder before.
                msgViewHolder.binding.reminderMsgContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            if (groupChatMessage == null) {
                msgViewHolder.binding.reminderMsgContentTxt.setText(SecureCommApplication.getContext().
                        getString(R.string.quote_text_msg_unavailable));
                msgViewHolder.binding.reminderMsgContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            } else {
                MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                msgViewHolder.binding.reminderMsgContentTxt.setText(
                        getTxtContentByMsgType(msgContentBean.getMsgType(), msgContentBean));
                msgViewHolder.binding.reminderMsgContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds one line of text from the reminder's times and writes it into the time view of
     * whichever holder type is passed in.
     */
    private void setReminderTime(RecyclerView.ViewHolder holder, ReminderBean reminderBean) {
        Log.d(TAG, "setReminderTime, reminderBean: " + reminderBean.toString());
        String repeatTimeStr;
        // A reminder whose end time is earlier than SyncTimeUtil.getTime() shows only its full
        // date and time, whoever set it.
        if (reminderBean.getEndTime() < SyncTimeUtil.getTime()) {
            repeatTimeStr = Tools.getDateTimeYMDHMStr(reminderBean.getEndTime());
        } else {
            // For a future reminder, self == 1 gives the single "remind me at" text; any other
            // value gives the longer form with creation time, end time and interval.
            if (reminderBean.getSelf() == 1) {
                String singleTimeStr = Tools.getDateTimeMDKMStr(reminderBean.getEndTime());
                repeatTimeStr = SecureCommApplication.getContext().
                        getString(R.string.text_reminder_me_at, singleTimeStr);
            } else {
                // The start time in this text is taken from getEndTime(), the same field used for
                // the single-time form.
                String createTimeStr = Tools.getDateTimeMDKMStr(reminderBean.getCreateTime());
                String startTimeStr = Tools.getDateTimeMDKMStr(reminderBean.getEndTime());
                // The interval is stored in milliseconds and cut to whole minutes by integer
                // division: 1,800,000 ms gives "30" and 90,000 ms gives "1".
                String during_minutes = String.valueOf((reminderBean.getEvery() / 60L / 1000L));
                repeatTimeStr = SecureCommApplication.getContext().
                        getString(R.string.text_reminder_others_from, createTimeStr, startTimeStr, during_minutes);
            }
        }

        // Each holder type has its own binding class, so the same text is set through a separate
        // cast per type; a holder of any other type is left unchanged.
        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = (MsgViewHolder) holder;
            msgViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.binding.reminderTimeTxt.setText(repeatTimeStr);
        }
    }

    /**
     * Turns a message type into the card's text: type 0 gives the message text itself, 3, 8, 34
     * and 6 give a fixed label from resources, and every other type gives an empty string.
     */
    private String getTxtContentByMsgType(int msgType, MsgContentBean msgContentBean) {
        switch (msgType) {
            case 0:
                try {
                    // If reading the text throws, the error is sent to Crashlytics and the flow
                    // breaks out of the switch to return an empty string.
                    return msgContentBean.getMsg();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Reached only after the exception above; the return after the switch then gives
                // the empty string.
                break;
            case 3:
                return SecureCommApplication.getInstance().
                        getString(R.string.text_reminder_voice_msg);
            case 8:
                return SecureCommApplication.getInstance().
                        getString(R.string.text_reminder_file_msg);
            case 34:
                return SecureCommApplication.getInstance().
                        getString(R.string.text_reminder_contact_msg);
            case 6:
                return SecureCommApplication.getInstance().
                        getString(R.string.text_reminder_video_msg);
            // Types without a label, including images, show no text at all here.
            default:
                return "";
        }
        return "";
    }

    /**
     * View type ids used by getItemViewType and onCreateViewHolder; GIF, sticker and image ids
     * differ but all inflate the same image layout.
     */
    private interface reminderType {
        int VIEW_MSG_ITEM = 0;
        int VIEW_IMAGE_ITEM = 1;
        int VIEW_VOICE_ITEM = 2;
        int VIEW_VIDEO_ITEM = 3;
        int VIEW_GIF_ITEM = 4;
        int VIEW_STICKER_ITEM = 5;
        int VIEW_FILE_ITEM = 6;
        int VIEW_CONTACT_ITEM = 7;
    }

    /**
     * Holds the text card's binding and the reminder it currently shows; the click handler reads
     * that field when the click happens, so it always reports the reminder now bound, not the one
     * bound when the holder was made.
     */
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderMsgContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        MsgViewHolder(ItemReminderMsgContentBinding binding,
                      OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            // Clicks are taken on the content layout, but the listener receives the whole row view
            // along with the reminder.
            binding.reminderMsgContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        /**
         * Called from onBindViewHolder before the content is drawn; storing the reminder here is
         * what the adapter's async checks compare against.
         */
        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            // Applies the binding expressions at once instead of waiting for the next frame, so
            // the row is fully bound when onBindViewHolder returns.
            binding.executePendingBindings();
        }
    }

    /**
     * Image card holder used for GIF, sticker and image reminders; it works like MsgViewHolder,
     * with the click taken on the image content layout.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderImageContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        ImageViewHolder(ItemReminderImageContentBinding binding,
                        OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            binding.reminderImageContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Voice card holder; it works like MsgViewHolder, with the click taken on the voice content
     * layout.
     */
    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderVoiceContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        VoiceViewHolder(ItemReminderVoiceContentBinding binding,
                        OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            binding.reminderVoiceContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Video card holder; it works like MsgViewHolder, with the click taken on the video content
     * layout.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderVideoContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        VideoViewHolder(ItemReminderVideoContentBinding binding,
                        OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            binding.reminderVideoContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            binding.executePendingBindings();
        }
    }


    /**
     * File card holder; it works like MsgViewHolder, with the click taken on the file content
     * layout.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderFileContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        FileViewHolder(ItemReminderFileContentBinding binding,
                       OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            binding.reminderFileContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            binding.executePendingBindings();
        }
    }


    /**
     * Contact card holder; its reminder field is also what the photo download callbacks compare
     * against before they draw.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        ReminderBean reminderBean;
        private final ItemReminderContactContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        ContactViewHolder(ItemReminderContactContentBinding binding,
                          OnItemClickListener onClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onClickListener;
            binding.reminderContactContentLayout.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, reminderBean);
                }
            });
        }

        void bind(ReminderViewModel reminderViewModel, ReminderBean reminderBean) {
            this.reminderBean = reminderBean;
            binding.setViewModel(reminderViewModel);
            binding.setReminderContentData(reminderBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Receives the row view and the reminder bound to it at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ReminderBean reminderBean);
    }

    /**
     * Called from the scroll listener when the last visible row comes within visibleThreshold of
     * the end; the owner loads the next page and then calls setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
