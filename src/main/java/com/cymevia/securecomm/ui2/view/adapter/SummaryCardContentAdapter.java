/*
 * Shows a list of summary entries as cards in a RecyclerView, with one of nine data-binding
 * layouts per row chosen from the entry's message type. getItemViewType turns the message type
 * into a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder first stores the entry in the holder, then calls a per-type method that decodes
 * the message body through MsgContentBean and fills the views, and finally writes the time.
 * Images, video thumbnails, stickers, GIFs and official-account avatars may be fetched in the
 * background; most of those callbacks draw only if the holder still shows the same entry. Paging
 * works through a scroll listener that calls OnLoadMoreListener once and stays quiet until
 * setLoaded re-arms it.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.databinding.ItemSummaryContactContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryFileContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryGifContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryImageContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryMsgContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryNoExistContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryStickerContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryVideoContentBinding;
import com.cymevia.securecomm.databinding.ItemSummaryVoiceContentBinding;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.transfrom.WaterMarkTransform;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

public class SummaryCardContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SummaryCardContentAdapter.class.getSimpleName();
    /**
     * Sizes in dp. The two contact-photo values are turned into pixels once in the constructor,
     * STICKER_SIZE is converted with Tools.dip2px at each use, and thumbSize is passed as a string
     * to ImageCache.getBitmap when a stored thumbnail is loaded.
     */
    private static final int CONTACT_INFO_PHOTO_SIZE = 40;
    private static final int CONTACT_INFO_PHOTO_RADIUS = 20;
    private static final int STICKER_SIZE = 90;
    private static final int thumbSize = 46;
    /**
     * The constructor keeps the caller's list object itself, so later changes to that list show
     * once the adapter is notified. setData instead swaps in a copy, which cuts the link to the
     * caller's list.
     */
    private List<SummaryBean> items = new ArrayList<>();
    private SummaryViewModel summaryViewModel;
    boolean fullTextMode=false;
    private OnItemClickListener mOnItemClickListener;
    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;
    private Context ctx;
    /**
     * Pixel values derived from display density in the constructor. Every contact avatar is scaled
     * to contactInfoPhotoSize square and rounded with roundSize, whichever branch of
     * handleUserPhoto produced the bitmap.
     */
    private int roundSize;
    private int contactInfoPhotoSize;
    /**
     * Account this adapter works under. It chooses the per-account download directory, is passed
     * to sticker and media downloads, and a contact card whose info name equals it uses this
     * account's own stored thumbnail.
     */
    private String account;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Guard for paging: true from the moment a load-more request fires until setLoaded is called,
     * so scrolling in between starts no second request.
     */
    private boolean isLoading;
    /**
     * Number of rows from the end at which a load is triggered, and also the minimum list size:
     * lists of three rows or fewer never trigger paging.
     */
    private int visibleThreshold = 3;
    private int lastVisibleItem, totalItemCount, firstVisibleItem;
    /**
     * Only the first listener is kept; later calls are ignored while one is already set, so a
     * listener cannot be replaced through this method.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        if(this.onLoadMoreListener==null) {
            this.onLoadMoreListener = mOnLoadMoreListener;
        }
    }
    /**
     * The RecyclerView must use a LinearLayoutManager, or the cast throws ClassCastException. Each
     * call adds another scroll listener, so calling it twice on one view gives two listeners that
     * share the same isLoading flag.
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
                // findLastVisibleItemPosition returns -1 when no row is laid out, which is
                // excluded here. Example with 20 rows and a threshold of 3: last visible row 17
                // gives 20 <= 20, so a load fires; last visible row 16 gives 19, and 20 <= 19 is
                // false, so nothing happens.
                if (lastVisibleItem != -1 &&  totalItemCount > visibleThreshold && !isLoading &&  totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // The flag is set even when no listener is registered, so until setLoaded is
                    // called no further trigger fires from any later scroll.
                    isLoading = true;
                }
            }
        });
    }
    /**
     * Must be called by whoever handles onLoadMore once the extra rows are in, or paging stays
     * blocked for the life of the adapter.
     */
    public void setLoaded() {
        isLoading = false;
    }
    public SummaryCardContentAdapter(Context ctx, List<SummaryBean> items, SummaryViewModel summaryViewModel, String account) {
        this.summaryViewModel = summaryViewModel;
        this.items = items;
        this.ctx = ctx;
        this.account = account;

        // Adding 0.5 before the int cast rounds to the nearest pixel. Example at density 2.625: 40
        // * 2.625 = 105.0, plus 0.5 gives 105; 20 * 2.625 = 52.5, plus 0.5 gives 53.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        this.contactInfoPhotoSize = (int) (CONTACT_INFO_PHOTO_SIZE * scale + 0.5f);
        this.roundSize = (int) (CONTACT_INFO_PHOTO_RADIUS * scale + 0.5f);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Copies the incoming list and redraws every row. There is no per-item change notice, so any
     * running row animations are dropped.
     */
    public void setData(ArrayList<SummaryBean> arrayList) {
        this.items = new ArrayList<>(arrayList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null only for a view type with no case below; each of the nine values
        // getItemViewType can return has a case here.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            // Each holder captures the click listener at creation. A listener set through
            // setOnItemClickListener after rows have been created does not reach holders that
            // already exist.
            case summaryType.VIEW_MSG_ITEM:
                holder = new MsgViewHolder(ItemSummaryMsgContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_IMAGE_ITEM:
                holder = new ImageViewHolder(ItemSummaryImageContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_VOICE_ITEM:
                holder = new VoiceViewHolder(ItemSummaryVoiceContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_VIDEO_ITEM:
                holder = new VideoViewHolder(ItemSummaryVideoContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_GIF_ITEM:
                holder = new GifViewHolder(ItemSummaryGifContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_STICKER_ITEM:
                holder = new StickerViewHolder(ItemSummaryStickerContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_FILE_ITEM:
                holder = new FileViewHolder(ItemSummaryFileContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_CONTACT_ITEM:
                holder = new ContactViewHolder(ItemSummaryContactContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
            case summaryType.VIEW_UNKNOWN_ITEM:
                holder = new NoExistViewHolder(ItemSummaryNoExistContentBinding.inflate(inflater,
                        parent, false), mOnItemClickListener);
                break;
        }

        return holder;
    }

    // Maps the message type of the item to one of the summaryType view types
    @Override
    public int getItemViewType(int position) {
        // Message types 0, 2, 3, 6, 7, 8, 33 and 34 each have their own layout. Any other value,
        // for example 400, falls to the default and is drawn by NoExistViewHolder with the
        // unavailable-message text.
        switch (items.get(position).getMsgType()) {
            case 0:
                return summaryType.VIEW_MSG_ITEM;
            case 2:
                return summaryType.VIEW_IMAGE_ITEM;
            case 3:
                return summaryType.VIEW_VOICE_ITEM;
            case 6:
                return summaryType.VIEW_VIDEO_ITEM;
            case 7:
                return summaryType.VIEW_GIF_ITEM;
            case 34:
                return summaryType.VIEW_CONTACT_ITEM;
            case 8:
                return summaryType.VIEW_FILE_ITEM;
            case 33:
                return summaryType.VIEW_STICKER_ITEM;
            default:
                return summaryType.VIEW_UNKNOWN_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For every type, bind runs before the matching set...Content call. The content methods
        // read holder.summaryBean, so swapping the order would draw the entry the recycled holder
        // showed before.
        SummaryBean summaryBean = items.get(position);
        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = ((MsgViewHolder) holder);
            msgViewHolder.bind(summaryViewModel, summaryBean);
            setMsgSummaryContent((MsgViewHolder) holder);
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
            imageViewHolder.bind(summaryViewModel, summaryBean);
            setImageSummaryContent((ImageViewHolder) holder);
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = ((VoiceViewHolder) holder);
            voiceViewHolder.bind(summaryViewModel, summaryBean);
            setVoiceSummaryContent((VoiceViewHolder) holder);
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = ((VideoViewHolder) holder);
            videoViewHolder.bind(summaryViewModel, summaryBean);
            setVideoSummaryContent((VideoViewHolder) holder);
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = ((FileViewHolder) holder);
            fileViewHolder.bind(summaryViewModel, summaryBean);
            setFileSummaryContent((FileViewHolder) holder);
        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = ((ContactViewHolder) holder);
            contactViewHolder.bind(summaryViewModel, summaryBean);
            setContactSummaryContent((ContactViewHolder) holder);
        } else if (holder instanceof GifViewHolder) {
            GifViewHolder gifViewHolder = ((GifViewHolder) holder);
            gifViewHolder.bind(summaryViewModel, summaryBean);
            setGifSummaryContent((GifViewHolder) holder);
        } else if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerViewHolder = ((StickerViewHolder) holder);
            stickerViewHolder.bind(summaryViewModel, summaryBean);
            setStickerSummaryContent((StickerViewHolder) holder);
        } else if (holder instanceof NoExistViewHolder) {
            NoExistViewHolder noExistViewHolder = ((NoExistViewHolder) holder);
            noExistViewHolder.bind(summaryViewModel, summaryBean);
            setNoExistSummaryContent((NoExistViewHolder) holder);
        }
        // The time is written last and applies to every holder type, because each of the nine
        // layouts has its own summaryTimeTxt.
        setSummaryTime(holder, summaryBean);
    }

    /**
     * Reads a product id and sticker id from the message body. A sticker already on disk is shown
     * at STICKER_SIZE square. A missing one is cleared from the view and downloaded, and on
     * success the whole list is redrawn so that this row's next bind finds the file.
     */
    private void setStickerSummaryContent(final StickerViewHolder stickerViewHolder) {
        SummaryBean summaryBean = stickerViewHolder.summaryBean;
        Log.d(TAG, "setStickerSummaryContent, summaryBean: " + summaryBean);
        int productId = 0;
        String stickerId = "";

        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            productId = msgContentBean.getProductId();
            stickerId = msgContentBean.getStickerId();
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage chatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            productId = msgContentBean.getProductId();
            stickerId = msgContentBean.getStickerId();
        }
        // If the entry holds neither ChatMessage nor GroupChatMessage, or the body has no product
        // id or sticker id, the defaults 0 and "" stay in place and no sticker is drawn or
        // requested.
        if (productId != 0 && !stickerId.isEmpty()) {
            File stickerFile = new File(GlobalData.getStickerPathByType(productId, stickerId));

            if (stickerFile.exists()) {
                // A file that exists but fails the readability check is neither shown nor
                // downloaded again, so the view keeps whatever it held before.
                if (Tools.isImageFileReadable(stickerFile)) {
                    stickerViewHolder.binding.summaryStickerImg.setBackgroundResource(android.R.color.transparent);
                    stickerViewHolder.binding.summaryStickerImg.getLayoutParams().width = Tools.dip2px(STICKER_SIZE);
                    stickerViewHolder.binding.summaryStickerImg.getLayoutParams().height = Tools.dip2px(STICKER_SIZE);
                    Tools.displaySticker(stickerViewHolder.binding.summaryStickerImg, stickerFile.getAbsolutePath());
                }
            } else {
                // Clearing the image and tag first stops a recycled holder from showing the
                // previous row's sticker while the download runs.
                stickerViewHolder.binding.summaryStickerImg.setTag("");
                stickerViewHolder.binding.summaryStickerImg.setImageDrawable(null);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object response) {
                        // Success does not touch this holder directly. The full refresh rebinds
                        // every visible row, and this row then takes the file-exists branch,
                        // whatever holder now shows it.
                        SummaryCardContentAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        Log.i(TAG, "onRequestFail: " + e.toString());
                    }
                }, productId, stickerId, null, account);
            }
        }
    }

    /**
     * Gets a GIF key from the message body and asks the Giphy client for that GIF. The holder's
     * client is created in bind, so this must run after bind. An empty key makes no request and
     * leaves the view unchanged.
     */
    private void setGifSummaryContent(final GifViewHolder gifViewHolder) {
        SummaryBean summaryBean = gifViewHolder.summaryBean;
        Log.d(TAG, "setGifReminderContent, summaryBean: " + summaryBean);
        String gif_key = "";

        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            gif_key = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType()).getGif_key();
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage chatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            gif_key = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType()).getGif_key();
        }
        if (!gif_key.isEmpty()) {
            gifViewHolder.gphApiClient.gifById(gif_key, (response, e) -> {
                // The response arrives later and the holder may have been recycled by then.
                // Comparing references to the entry captured before the request keeps a late reply
                // from drawing into another row.
                if (gifViewHolder.summaryBean == summaryBean && response != null && response.getData() != null) {
                    try {
                        // Uses the fixed-height rendition's URL and pixel size. Any exception
                        // while reading these nested fields is caught and printed, and the row
                        // then stays without a GIF.
                        loadGif(gifViewHolder, response.getData().getImages().getFixedHeight().getGifUrl(),
                                response.getData().getImages().getFixedHeight().getWidth(),
                                response.getData().getImages().getFixedHeight().getHeight());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fits the GIF into a square of 200 dp per side while keeping its aspect ratio, by dividing
     * both sides by the larger of the two ratios. Example at density 3: the box is 600 px; a
     * 200x100 GIF gives ratios 0.333 and 0.167, so it is drawn at 600x300. Because the ratio can
     * be below 1, small GIFs are scaled up.
     */
    private void loadGif(GifViewHolder gifViewHolder, String url, int width, int height) {
        float dpSize = 200;
        int maxWidth = (int) (dpSize * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);
        int maxHeight = (int) (dpSize * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);

        float ratio = Math.max((width * 1.0f / maxWidth) * 1.0f, (height * 1.0f / maxHeight) * 1.0f);

        ImageView imageView = gifViewHolder.binding.summaryGifImg;
        imageView.getLayoutParams().width = (int) (width / ratio);
        imageView.getLayoutParams().height = (int) (height / ratio);
        // Glide's MultiTransformation applies its parts in the order given, so the watermark is
        // drawn before the corners are rounded.
        MultiTransformation multi = new MultiTransformation<>(new WaterMarkTransform(), new GlideRoundTransform(8));

        // Loading with the application object ties the request to the application's lifecycle
        // rather than to a screen's. The load then ends up in the ImageView passed to into.
        GlideApp.with(SecureCommApplication.getInstance())
                .asGif()
                .load(url)
                .transform(multi)
                .into(imageView);
    }

    /**
     * Always shows the unavailable-message string in italics; the entry's own content is not read.
     */
    private void setNoExistSummaryContent(final NoExistViewHolder noExistViewHolder) {
        noExistViewHolder.binding.summaryNoExistContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
        noExistViewHolder.binding.summaryNoExistContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
    }

    /**
     * Decodes the shared contact from the message body, shows its display name, and hands the info
     * name, display name and photo key to handleUserPhoto. The group and one-to-one branches do
     * the same work on different message classes.
     */
    private void setContactSummaryContent(final ContactViewHolder contactViewHolder) {
        SummaryBean summaryBean = contactViewHolder.summaryBean;
        Log.d(TAG, "setContactSummaryContent, summaryBean: " + summaryBean);
        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            contactViewHolder.binding.reminderContactUserNameTxt.setText(msgContentBean.getContactDisplayName());
            handleUserPhoto(contactViewHolder, msgContentBean.getContactInfoName(), msgContentBean.getContactDisplayName(), msgContentBean.getContactPhotoKey());
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage chatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            contactViewHolder.binding.reminderContactUserNameTxt.setText(msgContentBean.getContactDisplayName());
            handleUserPhoto(contactViewHolder, msgContentBean.getContactInfoName(), msgContentBean.getContactDisplayName(), msgContentBean.getContactPhotoKey());
        }
    }

    /**
     * Picks an avatar in three cases: an info name starting with "@", the info name equal to this
     * adapter's account, or any other contact. Each path ends in a bitmap scaled to
     * contactInfoPhotoSize and rounded with roundSize. infoName and photokey must not be null,
     * since startsWith and isEmpty are called on them.
     */
    private void handleUserPhoto(ContactViewHolder contactViewHolder, String infoName, String DisplayName, String photokey) {

        // Names starting with "@" belong to official (bot) accounts
        if (infoName.startsWith("@")) {
            if (!photokey.isEmpty()) {
                // The remote address is built from the persistence domain, a "BotPhoto/" folder
                // and the photo key, and the encoded form of that address is the in-memory cache
                // key. The same key is read here and written after a download.
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photokey;
                String cacheKey = SecureKeyUtil.encodeMessageToBase64(url.getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(cacheKey);

                if (bitmap != null) {
                    // A cache hit is drawn at once on the calling thread, and no network request
                    // is made.
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                } else {
                    // submit loads into no target view, so the listener is the only place the
                    // result reaches the row. Both callbacks post their view change through
                    // runOnUIThread.
                    GlideApp.with(ctx)
                            .asBitmap()
                            .load(url)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                    // On failure the themed official avatar, found through a theme
                                    // attribute, replaces whatever the holder showed.
                                    Drawable drawable = ContextCompat.getDrawable(ctx, Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                                    AndroidUtilities.runOnUIThread(() -> contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable));
                                    // Returning false lets Glide continue its normal failure
                                    // handling after the fallback avatar is posted.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Storing the raw bitmap under cacheKey means the next bind of
                                    // any card with the same photo key takes the cache-hit branch
                                    // above.
                                    ImageCache.getInstance().addBitmapToCache(cacheKey, resource);

                                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    AndroidUtilities.runOnUIThread(() -> contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable));
                                    // Returning false lets Glide continue its normal delivery. The
                                    // view update was already posted to the UI thread here.
                                    return false;
                                }
                            })
                            .submit();
                }
            } else {
                // An official account without a photo key gets the themed official avatar
                // directly, with no cache lookup or request.
                Drawable drawable = ContextCompat.getDrawable(ctx, Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
            }
        } else if (infoName.equals(account)) {

            // The default avatar is used when no thumbnail key is stored for this account or the
            // "s" thumbnail file is missing. Otherwise the "l" thumbnail is loaded through
            // ImageCache at thumbSize.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {

                // ImageCache.getPhoto is given the account and its stored nickname and returns the
                // bitmap used as the placeholder avatar.
                Bitmap default_bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(default_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
            } else {
                // If the "l" thumbnail cannot be loaded, the else branch below falls back to the
                // same placeholder as above.
                Bitmap my_bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));

                if (my_bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(my_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                } else {
                    Bitmap default_bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(default_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                }
            }
        } else {
            // Any other contact needs both a photo key and an existing "s" thumbnail under this
            // account's path; failing either, a placeholder from the contact's info name and
            // display name is used.
            if (photokey.isEmpty() || !Tools.checkPhotoExists(PictureUtil.getThumbPath(infoName, "s", account))) {
                Bitmap default_bitmap = ImageCache.getInstance().getPhoto(infoName, DisplayName);
                BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(default_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
            } else {
                // A thumbnail that exists but loads as null also falls back to the placeholder, so
                // every branch sets some drawable.
                Bitmap thumb_bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(infoName, "s", account), String.valueOf(thumbSize));
                if (thumb_bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(thumb_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                } else {
                    Bitmap default_bitmap = ImageCache.getInstance().getPhoto(infoName, DisplayName);
                    BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(default_bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    contactViewHolder.binding.reminderContactUserImg.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Shows the file name, a formatted size and an icon chosen from the name. If a getter throws,
     * the exception is printed and the defaults "" and 0 stay, which empty the matching text
     * views. An entry holding neither message class leaves the views as they were.
     */
    private void setFileSummaryContent(final FileViewHolder fileViewHolder) {
        SummaryBean summaryBean = fileViewHolder.summaryBean;
        Log.d(TAG, "setFileSummaryContent, summaryBean: " + summaryBean);
        String fileName = "";
        double fileSize = 0;
        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

            try {
                fileName = msgContentBean.getFile_name();
                fileSize = msgContentBean.getFile_size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty name or zero size clears that text view.
            if (!fileName.isEmpty()) {
                fileViewHolder.binding.summaryFileNameTxt.setText(fileName);
            } else {
                fileViewHolder.binding.summaryFileNameTxt.setText("");
            }

            if (fileSize != 0) {
                // Tools.setFileSize writes a formatted size into the view; a size of exactly 0
                // shows blank text instead.
                Tools.setFileSize(fileViewHolder.binding.summaryFileSizeTxt, fileSize);
            } else {
                fileViewHolder.binding.summaryFileSizeTxt.setText("");
            }

            // The icon is chosen from the file name even when that name is empty, so the view
            // always gets a resource id from Tools.getFileIconResource.
            int resourceId = Tools.getFileIconResource(fileName);
            fileViewHolder.binding.summaryFileImg.setImageResource(resourceId);
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());

            try {
                fileName = msgContentBean.getFile_name();
                fileSize = msgContentBean.getFile_size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!fileName.isEmpty()) {
                fileViewHolder.binding.summaryFileNameTxt.setText(fileName);
            } else {
                fileViewHolder.binding.summaryFileNameTxt.setText("");
            }

            if (fileSize != 0) {
                Tools.setFileSize(fileViewHolder.binding.summaryFileSizeTxt, fileSize);
            } else {
                fileViewHolder.binding.summaryFileSizeTxt.setText("");
            }

            int resourceId = Tools.getFileIconResource(fileName);
            fileViewHolder.binding.summaryFileImg.setImageResource(resourceId);
        }
    }

    /**
     * Draws a video's thumbnail from the message's download folder, or downloads it there first.
     * The path is downloadDir/<contact account name>/<globalId>/<encoded thumb key> for one-to-one
     * messages, and the group id takes the place of the account name for group messages.
     */
    private void setVideoSummaryContent(final VideoViewHolder videoViewHolder) {
        SummaryBean summaryBean = videoViewHolder.summaryBean;
        Log.d(TAG, "setVideoSummaryContent, summaryBean: " + summaryBean);
        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            String accountName = summaryBean.getContact().getAccountName();
            SecureCommApplication userApp = SecureCommApplication.getInstance();

            // Context.getDir creates the private directory if it is not there yet; mode 0 is
            // MODE_PRIVATE.
            File downloadDir = userApp.getDir(ConstantUtil.getFilePath(account, "download"), 0);
            File downloadFile = new File(downloadDir, accountName);

            final ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            Log.d(TAG, "setVideoSummaryContent, chatMessage: " + chatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPassword = msgContentBean.getZip_password();

            String thumbKey = msgContentBean.getThumb_key();
            // The thumbnail key is Base64 encoded to form the file name. The same name is checked
            // here and passed to the download, so a finished download is found by later binds.
            String newThumbName = Base64.encode(thumbKey);

            File thumbFile = new File(downloadFile, chatMessage.getGlobalId() + "/" + newThumbName);

            if (thumbFile.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.summaryVideoContent, thumbFile.getAbsolutePath());
            } else {
                // The download callback posts to the UI thread before touching the view. By then
                // the holder may have been rebound to another item, so the thumbnail is drawn
                // only if the holder still shows this item.
                PictureUtil.downloadMsgResource(accountName, chatMessage.getGlobalId(), thumbKey, zipPassword, (newPath) -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (videoViewHolder.summaryBean == summaryBean)
                            Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.summaryVideoContent, newPath);
                    });
                }, newThumbName,account);
            }
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            // Group messages are stored under a folder named after the numeric group id, and
            // downloadMsgGroupResource takes that id as a long instead of an account name.
            long accountName = ((GroupChatMessage) summaryBean.getMessageObj()).getGroupId();
            SecureCommApplication userApp = SecureCommApplication.getInstance();

            File downloadDir = userApp.getDir(ConstantUtil.getFilePath(account, "download"), 0);
            File downloadFile = new File(downloadDir, String.valueOf(accountName));
            final GroupChatMessage chatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            Log.d(TAG, "setVideoSummaryContent, groupChatMessage: " + chatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPassword = msgContentBean.getZip_password();

            String thumbKey = msgContentBean.getThumb_key();
            String newThumbName = Base64.encode(thumbKey);

            File thumbFile = new File(downloadFile, chatMessage.getGlobalId() + "/" + newThumbName);

            if (thumbFile.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.summaryVideoContent, thumbFile.getAbsolutePath());
            } else {
                PictureUtil.downloadMsgGroupResource(accountName, chatMessage.getGlobalId(), thumbKey, zipPassword, (newPath) -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (videoViewHolder.summaryBean == summaryBean)
                            Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.summaryVideoContent, newPath);
                    });
                }, newThumbName,account);
            }
        }
    }

    /**
     * Shows a play icon and the voice length. If reading the duration fails, it stays 0; if
     * formatting throws, the view shows the formatting of 0 instead. An entry of another message
     * class leaves both views unchanged.
     */
    private void setVoiceSummaryContent(final VoiceViewHolder voiceViewHolder) {
        SummaryBean summaryBean = voiceViewHolder.summaryBean;
        Log.d(TAG, "setVoiceSummaryContent, summaryBean: " + summaryBean);
        long voiceDuration = 0;

        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

            try {
                voiceDuration = msgContentBean.getVoice_duration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The icon is tinted through the theme attribute each bind, so a recycled holder gets
            // the same play state every time.
            voiceViewHolder.binding.summaryVoiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));

            try {
                Log.d(TAG, "setVoiceReminderContent, voiceDuration: " + voiceDuration);
                voiceViewHolder.binding.summaryVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceViewHolder.binding.summaryVoiceDurationTxt.setText(Tools.getCountDownString(0L));
            }
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());

            try {
                voiceDuration = msgContentBean.getVoice_duration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            voiceViewHolder.binding.summaryVoiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));

            try {
                Log.d(TAG, "setVoiceReminderContent, voiceDuration: " + voiceDuration);
                voiceViewHolder.binding.summaryVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceViewHolder.binding.summaryVoiceDurationTxt.setText(Tools.getCountDownString(0L));
            }
        }
    }

    /**
     * Draws a picture from the download folder, or downloads it first, using the same folder
     * layout as video thumbnails. The GIF key is used when present, else the thumbnail key: a
     * message whose GIF key is empty is stored and fetched under its encoded thumbnail key.
     */
    private void setImageSummaryContent(final ImageViewHolder imageViewHolder) {
        SummaryBean summaryBean = imageViewHolder.summaryBean;
        Log.d(TAG, "setImageSummaryContent, summaryBean: " + summaryBean);

        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            String accountName = summaryBean.getContact().getAccountName();
            SecureCommApplication userApp = SecureCommApplication.getInstance();

            File downloadDir = userApp.getDir(ConstantUtil.getFilePath(account, "download"), 0);
            File downloadFile = new File(downloadDir, accountName);

            final ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            Log.d(TAG, "setImageSummaryContent, chatMessage: " + chatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPassword = msgContentBean.getZip_password();

            String thumbKey = msgContentBean.getThumb_key();
            String gifKey = msgContentBean.getGif_key();
            if (gifKey.isEmpty()) gifKey = thumbKey;

            // The encoded key is both the local file name and the name passed to the download, so
            // the exists check and the download agree on one path.
            String newPictureName = Base64.encode(gifKey);

            File pictureFile = new File(downloadFile, chatMessage.getGlobalId() + "/" + newPictureName);
            if (pictureFile.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.summaryImageContent, pictureFile.getAbsolutePath());
            } else {
                // On a cache miss the file is fetched into downloadDir/<account
                // name>/<globalId>/<encoded name>, the path checked above, and displayed on the UI
                // thread once the callback delivers the new path, if the holder still shows this
                // item.
                PictureUtil.downloadMsgResource(accountName, chatMessage.getGlobalId(), gifKey, zipPassword, (newPath) -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (imageViewHolder.summaryBean == summaryBean)
                            Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.summaryImageContent, newPath);
                    });
                }, newPictureName, account);
            }
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            long accountName = ((GroupChatMessage) summaryBean.getMessageObj()).getGroupId();
            SecureCommApplication userApp = SecureCommApplication.getInstance();

            File downloadDir = userApp.getDir(ConstantUtil.getFilePath(account, "download"), 0);
            File downloadFile = new File(downloadDir, String.valueOf(accountName));

            final GroupChatMessage chatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            Log.d(TAG, "setImageSummaryContent, groupChatMessage: " + chatMessage.toString());
            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPassword = msgContentBean.getZip_password();

            String thumbKey = msgContentBean.getThumb_key();
            String gifKey = msgContentBean.getGif_key();
            if (gifKey.isEmpty()) gifKey = thumbKey;

            String newPictureName = Base64.encode(gifKey);

            File pictureFile = new File(downloadFile, chatMessage.getGlobalId() + "/" + newPictureName);
            if (pictureFile.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.summaryImageContent, pictureFile.getAbsolutePath());
            } else {
                // As in the one-to-one branch, the callback posts to the UI thread and draws only
                // while the holder still shows this entry.
                PictureUtil.downloadMsgGroupResource(accountName, chatMessage.getGlobalId(), gifKey, zipPassword, (newPath) -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (imageViewHolder.summaryBean == summaryBean)
                            Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.summaryImageContent, newPath);
                    });
                }, newPictureName, account);
            }
        }
    }

    /**
     * Fills the text view from the decoded body through getTxtContentByMsgType, using the type
     * found inside the body. An entry of neither message class leaves the text unchanged.
     */
    private void setMsgSummaryContent(final MsgViewHolder msgViewHolder) {
        SummaryBean summaryBean = msgViewHolder.summaryBean;
        Log.d(TAG, "setMsgSummaryContent, summaryBean: " + summaryBean);

        if (summaryBean.getMessageObj() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) summaryBean.getMessageObj();
            if (chatMessage == null) {
                msgViewHolder.binding.summaryMsgContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
            } else {
                MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                // The type given to getTxtContentByMsgType comes from MsgContentBean rather than
                // from the entry, so a body of another type gets a fixed label or empty text
                // instead of raw content.
                msgViewHolder.binding.summaryMsgContentTxt.setText(getTxtContentByMsgType(msgContentBean.getMsgType(), msgContentBean));
            }
        } else if (summaryBean.getMessageObj() instanceof GroupChatMessage) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) summaryBean.getMessageObj();
            if (groupChatMessage == null) {
                msgViewHolder.binding.summaryMsgContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
            } else {
                MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                msgViewHolder.binding.summaryMsgContentTxt.setText(getTxtContentByMsgType(msgContentBean.getMsgType(), msgContentBean));
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Formats the last update time as 24-hour HH:mm in the device's locale and time zone, so the
     * date is not shown. Example: a time of 0 shows as 00:00 on a device set to UTC. A new
     * formatter is made on each call.
     */
    private void setSummaryTime(RecyclerView.ViewHolder holder, SummaryBean item) {
        long lastUpdateTime = item.getLastUpdateTime();
        Timestamp timestamp = new Timestamp(lastUpdateTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String formattedTime = dateFormat.format(timestamp);

        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = ((MsgViewHolder) holder);
            msgViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
            imageViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = ((VoiceViewHolder) holder);
            voiceViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = ((VideoViewHolder) holder);
            videoViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = ((FileViewHolder) holder);
            fileViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = ((ContactViewHolder) holder);
            contactViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof GifViewHolder) {
            GifViewHolder gifViewHolder = ((GifViewHolder) holder);
            gifViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerViewHolder = ((StickerViewHolder) holder);
            stickerViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        } else if (holder instanceof NoExistViewHolder) {
            NoExistViewHolder noExistViewHolder = ((NoExistViewHolder) holder);
            noExistViewHolder.binding.summaryTimeTxt.setText(formattedTime);
        }
    }

    /**
     * Types 3, 6, 8 and 34 give fixed labels and type 0 gives the raw message text. Every other
     * type gives "", and so does type 0 when getMsg throws, since the catch then leaves the switch
     * and reaches the final return; that failure is also sent to Crashlytics.
     */
    private String getTxtContentByMsgType(int msgType, MsgContentBean msgContentBean) {
        switch (msgType) {
            case 3:
                return SecureCommApplication.getInstance().getString(R.string.text_reminder_voice_msg);
            case 6:
                return SecureCommApplication.getInstance().getString(R.string.text_reminder_video_msg);
            case 8:
                return SecureCommApplication.getInstance().getString(R.string.text_reminder_file_msg);
            case 34:
                return SecureCommApplication.getInstance().getString(R.string.text_reminder_contact_msg);
            case 0:
                try {
                    return msgContentBean.getMsg();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

        }
        return "";
    }

    /**
     * Maps types 3, 6, 7, 8, 33, 34 and 400 to 402 to their own strings. Each case breaks out
     * after a failed lookup, so both a failure and any unlisted type return "".
     */
    private String getOtherTxtContentByMsgType(int msgType) {
        switch (msgType) {
            case 3:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.msg_send_voice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.msg_send_video);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.you_send_gif);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 33:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.msg_send_sticker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.msg_send_file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 34:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.msg_send_contact);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 400:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.removed_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 401:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.expired_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 402:
                try {
                    return SecureCommApplication.getInstance().getString(R.string.decode_fail_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }

    /**
     * Every holder below follows this pattern: the click handler reads summaryBean when the click
     * happens, not when the holder is created, so after recycling a click reports the entry
     * currently bound.
     */
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryMsgContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        MsgViewHolder(@NonNull ItemSummaryMsgContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryMsgContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        /**
         * Stores the entry first, because the adapter's content methods and later callbacks
         * compare against this field. executePendingBindings applies the layout's binding
         * expressions now rather than on the next frame, before the adapter writes its own values
         * into the same views.
         */
        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for picture rows. setImageSummaryContent and its download callback both check
     * summaryBean against the entry they started with before drawing.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryImageContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        ImageViewHolder(@NonNull ItemSummaryImageContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryImageContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for voice rows. Clicks anywhere on summaryVoiceContentLayout report the bound entry;
     * the play icon drawn into it is not wired to its own handler here.
     */
    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryVoiceContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        VoiceViewHolder(@NonNull ItemSummaryVoiceContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryVoiceContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for video rows. The video thumbnail download compares summaryBean with the entry it
     * was started for, so this field must be set by bind before setVideoSummaryContent runs.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryVideoContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        VideoViewHolder(@NonNull ItemSummaryVideoContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryVideoContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for file rows. Name, size and icon are rewritten on every bind, so nothing from a
     * recycled row carries over when the entry is a chat or group message.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryFileContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        FileViewHolder(@NonNull ItemSummaryFileContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryFileContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for shared-contact rows. handleUserPhoto writes the avatar into this holder's
     * binding, in some cases later from a Glide callback.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryContactContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        ContactViewHolder(@NonNull ItemSummaryContactContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryContactContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for GIF rows. Besides the entry it carries the Giphy client used for the lookup,
     * which is null until the first bind.
     */
    public static class GifViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryGifContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;
        /**
         * Built anew on every bind, replacing the client from the previous bind.
         * setGifSummaryContent uses it right after bind, so the lookup always goes through the
         * current client.
         */
        GPHApiClient gphApiClient;

        GifViewHolder(@NonNull ItemSummaryGifContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryGifContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            gphApiClient = new GPHApiClient("YOUR_GIPHY_API_KEY");
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for sticker rows. When a sticker download finishes, the adapter redraws the whole
     * list rather than this holder.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryStickerContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        StickerViewHolder(@NonNull ItemSummaryStickerContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryStickerContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Holder for rows whose message type has no layout of its own. It still reports clicks with
     * the bound entry, like every other holder.
     */
    public static class NoExistViewHolder extends RecyclerView.ViewHolder {
        private final ItemSummaryNoExistContentBinding binding;
        private final OnItemClickListener onItemClickListener;

        SummaryBean summaryBean;

        NoExistViewHolder(@NonNull ItemSummaryNoExistContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;

            binding.summaryNoExistContentLayout.setOnClickListener(view -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, this.summaryBean);
                }
            });
        }

        void bind(SummaryViewModel musicViewModel, SummaryBean summaryBean) {
            this.summaryBean = summaryBean;
            binding.setViewModel(musicViewModel);
            binding.setSummaryContentData(summaryBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Receives the whole row view and the entry bound to it at click time. The same listener
     * instance is shared by every holder created after it was set.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, SummaryBean data);
    }

    /**
     * View-type ids 0 to 8, used only between getItemViewType and onCreateViewHolder. They are not
     * message types: message type 2 maps to VIEW_IMAGE_ITEM, which is 1, so a message type must
     * never be used as a view type directly.
     */
    private interface summaryType {
        int VIEW_MSG_ITEM = 0;
        int VIEW_IMAGE_ITEM = 1;
        int VIEW_VOICE_ITEM = 2;
        int VIEW_VIDEO_ITEM = 3;
        int VIEW_GIF_ITEM = 4;
        int VIEW_STICKER_ITEM = 5;
        int VIEW_FILE_ITEM = 6;
        int VIEW_CONTACT_ITEM = 7;
        int VIEW_UNKNOWN_ITEM = 8;
    }

    /**
     * Called from the scroll listener when the end of the list comes within visibleThreshold rows.
     * The implementer must call setLoaded when done, or no further request fires.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
