/*
 * Feeds a RecyclerView with cards for scheduled messages, choosing one of seven card layouts per
 * item from the item's numeric type. Each card is filled in two passes: the holder's bind hands
 * the view model and item to data binding, then a per-type set...Content method reads the item's
 * JSON content and sets text, icons or images directly, and setScheduleTime writes the time line
 * every card shares. Image, video, sticker and GIF cards may start asynchronous downloads or
 * lookups; the image, video and GIF callbacks check that the holder still shows the item they
 * started for before touching its views, and the download callbacks call notifyDataSetChanged so
 * rows are bound again. A scroll listener added by setLoadMore asks an OnLoadMoreListener for more
 * rows near the end of the list, and the caller must call setLoaded before it will ask again.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.MultiTransformation;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.databinding.ItemScheduleFileContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleGifContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleImageContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleMsgContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleStickerContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleVideoContentBinding;
import com.cymevia.securecomm.databinding.ItemScheduleVoiceContentBinding;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.transfrom.WaterMarkTransform;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONObject;

/**
 * Uses ctx for strings and theme resources and account to pick the per-account download folder
 * passed to every download; items is the list all positions index into.
 */
public class ScheduleCardContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ScheduleCardContentAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each
     * value selects exactly one holder class.
     */
    private interface scheduleType {
        int VIEW_MSG_ITEM = 0;
        int VIEW_IMAGE_ITEM = 1;
        int VIEW_VOICE_ITEM = 2;
        int VIEW_VIDEO_ITEM = 3;
        int VIEW_GIF_ITEM = 4;
        int VIEW_STICKER_ITEM = 5;
        int VIEW_FILE_ITEM = 6;
    }

    private static final int thumbSize = 46;
    /**
     * Side of the square sticker view in dp, converted to pixels with Tools.dip2px before it is
     * written to the layout params.
     */
    private static final int STICKER_SIZE = 90;
    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;

    private String account;
    /**
     * The constructor keeps the caller's list object itself, so changes the caller makes show up
     * after a notify call; setData replaces it with a private copy.
     */
    private List<ScheduleBean> items = new ArrayList<>();
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    boolean fullTextMode = false;

    /**
     * Scroll state, refreshed from the layout manager on every onScrolled call.
     */
    private int totalItemCount;
    private int lastVisibleItem, firstVisibleItem;
    /**
     * Set when a load-more request fires and cleared only by setLoaded; while it is true no
     * further request is made.
     */
    private boolean isLoading;
    /**
     * How close, in items, the last visible position must come to the end of the list before more
     * rows are requested.
     */
    private int visibleThreshold = 3;
    private OnLoadMoreListener onLoadMoreListener;

    private ScheduleViewModel scheduleViewModel;

    /**
     * The click listener is not taken here; it must be set with setOnItemClickListener before
     * holders are created to reach them.
     */
    public ScheduleCardContentAdapter(Context context, List<ScheduleBean> items, ScheduleViewModel scheduleViewModel, String account) {
        this.scheduleViewModel = scheduleViewModel;
        this.items = items;
        this.ctx = context;
        this.account = account;
    }

    public void setOnLoadMoreListener(final OnLoadMoreListener onLoadMoreListener) {
        // Only the first listener is kept; later calls are ignored while one is already set.
        if (this.onLoadMoreListener == null)
            this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoadMore(final RecyclerView recyclerView) {
        // The layout manager must be a LinearLayoutManager or subclass, or the cast throws
        // ClassCastException; a null layout manager fails on the first scroll instead.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // findLastVisibleItemPosition gives -1 when nothing is laid out, so no request is
                // made then.
                if (lastVisibleItem != -1) {
                    // Fires when the list holds more than three items and the last visible
                    // position is within three of the count: with 20 items, position 17 gives 20
                    // <= 20 and fires, while 16 gives 20 <= 19 and does not. Lists of three items
                    // or fewer never fire.
                    if (totalItemCount > visibleThreshold && !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so after one threshold crossing
                        // nothing more fires until setLoaded is called.
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Call after the requested rows are added so the next scroll near the end can fire again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleMsgContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        /**
         * Item last bound to this holder; the click handler and the adapter's async callbacks
         * compare against it to tell whether the holder has since been rebound to another item.
         */
        ScheduleBean scheduleBean;

        /**
         * The listener is captured when the holder is created, so a listener set later reaches
         * only holders created after that.
         */
        MsgViewHolder(ItemScheduleMsgContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            // scheduleBean is read at click time, so the click reports whatever item was last
            // bound, or null before the first bind.
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        /**
         * Must run before the set...Content methods, which read the item back from scheduleBean;
         * executePendingBindings applies the binding expressions at once rather than at the next
         * frame, so they run before the direct view updates that follow.
         */
        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as MsgViewHolder, for the image card layout.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleImageContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        ImageViewHolder(ItemScheduleImageContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as MsgViewHolder, for the voice card layout.
     */
    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleVoiceContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        VoiceViewHolder(ItemScheduleVoiceContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as MsgViewHolder, for the video card layout.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleVideoContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        VideoViewHolder(ItemScheduleVideoContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as the other holders, plus the GIF API client that
     * setGifScheduleContent queries.
     */
    public static class GifViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleGifContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        /**
         * Replaced by a new client on each bind, so it is null until the holder is first bound.
         */
        GPHApiClient gphApiClient;

        GifViewHolder(ItemScheduleGifContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            // Created here rather than in the constructor; setGifScheduleContent calls gifById on
            // it and relies on bind having run first.
            gphApiClient = new GPHApiClient("YOUR_GIPHY_API_KEY");

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as MsgViewHolder, for the sticker card layout.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleStickerContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        StickerViewHolder(ItemScheduleStickerContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Same click and bind scheme as MsgViewHolder, for the file card layout.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleFileContentBinding binding;
        private final OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        FileViewHolder(ItemScheduleFileContentBinding binding, OnItemClickListener onItemClickListener) {
            super(binding.getRoot());
            this.binding = binding;
            this.onItemClickListener = onItemClickListener;
            binding.scheduleContentLayout.setOnClickListener(v -> {
                if (this.onItemClickListener != null) {
                    this.onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean scheduleBean) {
            this.scheduleBean = scheduleBean;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(scheduleBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Receives the holder's root view and the item bound to it at click time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ScheduleBean scheduleBean);
    }

    /**
     * Only holders created after this call get the new listener, since each holder copies it in
     * its constructor.
     */
    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Copies the list, so later changes to the caller's list don't reach the adapter, then rebinds
     * every row.
     */
    public void setData(ArrayList<ScheduleBean> scheduleBeans) {
        this.items = new ArrayList<>(scheduleBeans);
        notifyDataSetChanged();
    }

    /**
     * Called by the scroll listener from setLoadMore when the end of the list comes near.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // getItemViewType only returns the seven values handled here, one holder per code.
        switch (viewType) {
            case scheduleType.VIEW_MSG_ITEM:
                ItemScheduleMsgContentBinding msgContentBinding = ItemScheduleMsgContentBinding.inflate(layoutInflater, parent, false);
                return new MsgViewHolder(msgContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_IMAGE_ITEM:
                ItemScheduleImageContentBinding imageContentBinding = ItemScheduleImageContentBinding.inflate(layoutInflater, parent, false);
                return new ImageViewHolder(imageContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_GIF_ITEM:
                ItemScheduleGifContentBinding gifContentBinding = ItemScheduleGifContentBinding.inflate(layoutInflater, parent, false);
                return new GifViewHolder(gifContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_VIDEO_ITEM:
                ItemScheduleVideoContentBinding videoContentBinding = ItemScheduleVideoContentBinding.inflate(layoutInflater, parent, false);
                return new VideoViewHolder(videoContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_STICKER_ITEM:
                ItemScheduleStickerContentBinding stickerContentBinding = ItemScheduleStickerContentBinding.inflate(layoutInflater, parent, false);
                return new StickerViewHolder(stickerContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_VOICE_ITEM:
                ItemScheduleVoiceContentBinding voiceContentBinding = ItemScheduleVoiceContentBinding.inflate(layoutInflater, parent, false);
                return new VoiceViewHolder(voiceContentBinding, mOnItemClickListener);
            case scheduleType.VIEW_FILE_ITEM:
                ItemScheduleFileContentBinding fileContentBinding = ItemScheduleFileContentBinding.inflate(layoutInflater, parent, false);
                return new FileViewHolder(fileContentBinding, mOnItemClickListener);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type picks the card; for example 604 gets the image card, while 600 and any
        // type not listed fall to the default text card.
        int msgType = items.get(position).getType();
        switch (msgType) {
            case 605:
                return scheduleType.VIEW_VOICE_ITEM;
            case 604:
                return scheduleType.VIEW_IMAGE_ITEM;
            case 606:
                return scheduleType.VIEW_VIDEO_ITEM;
            case 7:
                return scheduleType.VIEW_GIF_ITEM;
            case 33:
                return scheduleType.VIEW_STICKER_ITEM;
            case 608:
                return scheduleType.VIEW_FILE_ITEM;
            default:
                // 0 is scheduleType.VIEW_MSG_ITEM, the text card.
                return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ScheduleBean scheduleBean = items.get(position);
        // Each branch binds first and then fills the views directly, since the set...Content
        // methods read the item back from holder.scheduleBean.
        if (holder instanceof MsgViewHolder) {
            ((MsgViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setMsgScheduleContent((MsgViewHolder) holder);

        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setImageScheduleContent((ImageViewHolder) holder);

        } else if (holder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setVoiceScheduleContent((VoiceViewHolder) holder);

        } else if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setVideoScheduleContent((VideoViewHolder) holder);

        } else if (holder instanceof GifViewHolder) {
            ((GifViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setGifScheduleContent((GifViewHolder) holder);

        } else if (holder instanceof StickerViewHolder) {
            ((StickerViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setStickerScheduleContent((StickerViewHolder) holder);

        } else if (holder instanceof FileViewHolder) {
            ((FileViewHolder) holder).bind(this.scheduleViewModel, scheduleBean);
            setFileScheduleContent((FileViewHolder) holder);

        }

        // Runs for every holder type after its content is filled.
        setScheduleTime(holder, scheduleBean);
    }

    /**
     * Reads file_name and file_size from the item's JSON content and shows name, formatted size
     * and an icon chosen from the name.
     */
    private void setFileScheduleContent(FileViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setFileScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        Log.d(TAG, "setFileScheduleContent, msg: " + msg);

        String fileName = "";
        double fileSize = 0d;

        // A parse failure leaves the name empty and the size 0, so both text views are cleared.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // optString returns an empty string when the key is missing.
            fileName = jsonObject.optString("file_name");
            // A missing or non-numeric file_size gives 0, which the size check below treats as no
            // size.
            fileSize = jsonObject.optDouble("file_size", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches set the text so a recycled holder never keeps the previous item's name.
        if (!fileName.isEmpty()) {
            holder.binding.scheduleFileNameTxt.setText(fileName);
        } else {
            holder.binding.scheduleFileNameTxt.setText("");
        }

        // Any nonzero value, negative included, is formatted; only exactly 0 clears the text.
        if (fileSize != 0d) {
            setFileSize(holder.binding.scheduleFileSizeTxt, fileSize);
        } else {
            holder.binding.scheduleFileSizeTxt.setText("");
        }

        // The icon depends on the file name alone, empty name included.
        int resId = Tools.getFileIconResource(fileName);
        holder.binding.scheduleFileImg.setImageResource(resId);
    }

    /**
     * Shows the size in bytes, KB or MB with two decimals after a localized size label.
     */
    private void setFileSize(TextView tv, double size) {
        // get file size
        String unit = "Byte";
        double fileSize = size;

        // Each step divides only when the value is above 1024, so exactly 1024 stays in bytes as
        // 1024.00Byte, and MB is the largest unit: 5 GB shows as 5120.00MB.
        if (fileSize > 1024) {
            unit = "KB";
            fileSize /= 1024d;
        }

        if (fileSize > 1024) {
            unit = "MB";
            fileSize /= 1024d;
        }

        // Locale.ENGLISH keeps a dot as the decimal mark on any device language, and the unit
        // follows the number with no space: 1572864 becomes 1536 KB, then 1.5, shown as 1.50MB.
        tv.setText(ctx.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", fileSize) + unit);

    }

    /**
     * Shows a sticker from local storage, or clears the view and downloads it, then rebinds all
     * rows once it arrives.
     */
    private void setStickerScheduleContent(StickerViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setStickerScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        Log.d(TAG, "setStickerScheduleContent, msg: " + msg);

        int productId = 0;
        String stickerId = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A missing productId gives 0 and a missing stickerId an empty string; these still
            // build a path below.
            productId = jsonObject.optInt("productId");
            stickerId = jsonObject.optString("stickerId");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // check if sticker exists
        File stickerFile = new File(GlobalData.getStickerPathByType(productId, stickerId));

        // An existing readable file is shown in a fixed STICKER_SIZE square over a transparent
        // background.
        if (stickerFile.exists()) {
            if (Tools.isImageFileReadable(stickerFile)) {
                holder.binding.scheduleStickerImg.setBackgroundResource(android.R.color.transparent);
                holder.binding.scheduleStickerImg.getLayoutParams().width = Tools.dip2px(STICKER_SIZE);
                holder.binding.scheduleStickerImg.getLayoutParams().height = Tools.dip2px(STICKER_SIZE);
                Tools.displaySticker(holder.binding.scheduleStickerImg, stickerFile.getAbsolutePath());
            }
        } else {
            // Tag and image are cleared so a recycled view doesn't show the previous row's sticker
            // while the download runs.
            holder.binding.scheduleStickerImg.setTag("");
            holder.binding.scheduleStickerImg.setImageDrawable(null);
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    // Rebinds every row on success; on rebind the file exists and the first branch
                    // shows it.
                    notifyDataSetChanged();
                }

                @Override
                public void onRequestFail(Exception e) {
                    // A failed download is only logged, leaving the view empty.
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, productId, stickerId, null, account);

        }
    }

    /**
     * Looks up the GIF by the gif_key in the item's content and loads the fixed-height rendition,
     * or shows italic unavailable text when there is no key.
     */
    private void setGifScheduleContent(GifViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setGifScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        String gifKey = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            gifKey = jsonObject.optString("gif_key");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty key, from a missing gif_key or unparsable content, shows the unavailable text
        // in italics and no image.
        if (gifKey.isEmpty()) {
            holder.binding.scheduleGifImg.setVisibility(View.GONE);
            holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
            holder.binding.scheduleContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
            holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            return;
        }
        // Visibility is set both ways because holders are reused, and the previous item may have
        // taken the empty-key branch.
        holder.binding.scheduleGifImg.setVisibility(View.VISIBLE);
        holder.binding.scheduleContentTxt.setVisibility(View.GONE);

        // The lookup is asynchronous, so the holder may be showing another item by the time the
        // callback runs.
        holder.gphApiClient.gifById(gifKey, (result, e) -> {
            // Drops the result when the holder was rebound to a different item during the request;
            // identity is compared, not equals.
            if (holder.scheduleBean != scheduleBean) {
                return;
            }
            // A null result or null data leaves the image view unchanged; an exception reading the
            // rendition is only printed.
            if (result != null && result.getData() != null) {
                try {
                    // The rendition's own pixel size is passed so loadGif can size the view before
                    // the image arrives.
                    loadGif(holder, result.getData().getImages().getFixedHeight().getGifUrl(),
                            result.getData().getImages().getFixedHeight().getWidth(),
                            result.getData().getImages().getFixedHeight().getHeight());

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sizes the GIF view to fit a 200 by 200 dp box with the aspect ratio kept, then loads the
     * animation with a watermark and rounded corners.
     */
    private void loadGif(GifViewHolder holder, String url, int oldWidth, int oldHeight) {
        int maxWidth = 200;
        int maxHeight = 200;

        // The dp box is converted to pixels with the screen density taken from the application's
        // resources.
        int width = (int) (maxWidth * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);
        int height = (int) (maxHeight * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);

        // Scale is the larger of the two ratios, so the result fits the box: on a density-2 screen
        // (a 400x400 box) a 480x270 GIF gives scale 1.2 and a 400x225 view, and a 100x50 GIF gives
        // 0.25 and is enlarged to 400x200.
        float scale = (Math.max(oldWidth * 1f / width, oldHeight * 1f / height)) * 1f;

        ImageView imageView = holder.binding.scheduleGifImg;

        // The layout params are changed in place on the existing object.
        imageView.getLayoutParams().width = (int) (oldWidth / scale);
        imageView.getLayoutParams().height = (int) (oldHeight / scale);

        // MultiTransformation applies its transformations in the order given, so the watermark is
        // drawn first and the corners are rounded after, with 8 passed to GlideRoundTransform.
        MultiTransformation multiTransformation = new MultiTransformation(new WaterMarkTransform(), new GlideRoundTransform(8));
        // Loads through the application instance, so the request is tied to the application rather
        // than the hosting screen.
        GlideApp.with(SecureCommApplication.getInstance()).asGif().load(url).transform(multiTransformation).into(imageView);
    }

    /**
     * Shows a video card's thumbnail from the local cache or downloads it, or shows the lost-video
     * image when the item has no usable keys or has expired.
     */
    private void setVideoScheduleContent(VideoViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setVideoScheduleContent, scheduleBean: " + scheduleBean.toString());

        // Both views are shown first because a recycled holder may still carry the hidden state
        // set by a lost-video branch.
        holder.binding.scheduleVideoContent.setVisibility(View.VISIBLE);
        holder.binding.scheduleVideoPlay.setVisibility(View.VISIBLE);

        String msg = scheduleBean.getMessageContent();
        String thumbKey = "";
        String zipPassword = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            thumbKey = jsonObject.optString("thumb_key");
            zipPassword = jsonObject.optString("zip_password");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either value missing, including after a parse failure, shows the lost-video image and
        // stops; both are needed by the downloads below.
        if (thumbKey.isEmpty() || zipPassword.isEmpty()) {
            holder.binding.scheduleVideoContent.setVisibility(View.GONE);
            holder.binding.scheduleVideoPlay.setVisibility(View.GONE);
            holder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
            return;
        }

        // personal video
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // The chat id is the second '/'-separated segment of the topic, so "a/b/c" gives "b";
            // a topic without '/' throws ArrayIndexOutOfBoundsException.
            String toChatId = scheduleBean.getTopic().split("/")[1];
            // Per-account app-private download folder; mode 0 is Context.MODE_PRIVATE.
            String path = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0).getAbsolutePath();
            File rootFolder = new File(path);
            File file = new File(rootFolder, toChatId);

            // The cached thumbnail lives at <download dir>/<chat id>/<schedule id>/<Base64 of
            // thumbKey>, and the same encoded name is handed to the download call.
            String encodeKey = Base64.encode(thumbKey);
            File imgFile = new File(file, scheduleBean.getId() + "/" + encodeKey);
            Log.d(TAG, "setVideoScheduleContent, imgFile: " + imgFile);

            // A cached file is shown with no network call.
            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, imgFile.getAbsolutePath());

            } else {
                // A positive global id takes the thumb key from the stored message and passes true
                // to the download; otherwise the thumb_key parsed above is used with false.
                if (scheduleBean.getGlobalId() > 0) {
                    // For user topics getMessageObj must hold a ChatMessage, or the cast throws
                    // ClassCastException; null is treated as lost.
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "setVideoScheduleContent, chatMessage: " + chatMessage.toString());

                        Log.d(TAG, "setVideoScheduleContent, thumbKey: " + thumbKey);
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // The callback moves to the UI thread before it touches any view.
                        PictureUtil.downloadScheduleResource(toChatId, scheduleBean.getId(), msgContentBean.getThumb_key(), zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                Log.d(TAG, "setVideoScheduleContent, filePath: " + filePath);
                                // The image is set only if the holder still shows this item;
                                // notifyDataSetChanged runs either way so every row is bound
                                // again.
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, true, encodeKey, account);

                    } else {
                        holder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        holder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        holder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }

                } else {
                    // Global id 0 with a next send time already past by SyncTimeUtil's clock
                    // counts as lost; a negative id, or a send time still ahead, goes to the
                    // download.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        holder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        holder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        holder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    } else {
                        PictureUtil.downloadScheduleResource(toChatId, scheduleBean.getId(), thumbKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePath) {
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (holder.scheduleBean == scheduleBean)
                                        Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, filePath);
                                    notifyDataSetChanged();
                                });
                            }
                        }, false, encodeKey, account);
                    }
                }
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Same flow as user topics but with GroupChatMessage and
            // downloadScheduleGroupResource; here the chat id must parse as a long, or
            // Long.parseLong throws NumberFormatException.
            String toChatId = scheduleBean.getTopic().split("/")[1];
            String path = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0).getAbsolutePath();
            File rootFolder = new File(path);
            File file = new File(rootFolder, toChatId);

            String encodeKey = Base64.encode(thumbKey);
            File imgFile = new File(file, scheduleBean.getId() + "/" + encodeKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, imgFile.getAbsolutePath());

            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    // For chatroom topics getMessageObj must hold a GroupChatMessage, or the cast
                    // throws ClassCastException.
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupChatMessage != null) {
                        Log.d(TAG, "setVideoScheduleContent, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(toChatId), scheduleBean.getId(), msgContentBean.getThumb_key(), zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, true, encodeKey, account);

                    } else {
                        holder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        holder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        holder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }

                } else {
                    // Same expiry rule as for user topics: global id 0 and a past send time show
                    // the lost-video image.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        holder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        holder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        holder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    } else {
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(toChatId), scheduleBean.getId(), thumbKey, zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleVideoContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, false, encodeKey, account);
                    }
                }
            }
        }
    }

    /**
     * Shows the play icon and the voice_duration from the item's content as countdown text.
     */
    private void setVoiceScheduleContent(VoiceViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setVoiceScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        Log.d(TAG, "setVoiceScheduleContent, msg: " + msg);

        long voiceDuration = 0;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A missing, non-numeric or unparsable duration gives 0.
            voiceDuration = jsonObject.optLong("voice_duration", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The play icon is set on every bind, so a recycled holder shows the same icon for each
        // item.
        holder.binding.scheduleVoiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
        // set voice duration
        try {
            Log.d(TAG, "setVoiceScheduleContent, voiceDuration: " + voiceDuration);
            // If formatting throws, the text falls back to the result for 0.
            holder.binding.scheduleVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));

        } catch (Exception e) {
            e.printStackTrace();
            holder.binding.scheduleVoiceDurationTxt.setText(Tools.getCountDownString(0));
        }
    }

    /**
     * Sets the text card's line from the item's type: the "msg" text for type 600, a fixed label
     * for the other listed types.
     */
    private void setMsgScheduleContent(MsgViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setMsgScheduleContent, scheduleBean: " + scheduleBean.toString());

        int messageType = scheduleBean.getType();

        switch (messageType) {
            // Only type 600 reads the content, which must be a JSON object with a "msg" field.
            case 600:
                String msgContent = scheduleBean.getMessageContent();
                JsonParser parser = new JsonParser();
                // Content that is not a JSON object is treated like content without a "msg" field.
                JsonObject jsonObj = null;
                try {
                    jsonObj = parser.parse(msgContent).getAsJsonObject();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                if (jsonObj != null && jsonObj.has("msg")) {
                    String content = jsonObj.get("msg").getAsString();
                    holder.binding.scheduleContentTxt.setText(content);
                    // The typeface is reset to normal because the holder may have shown the italic
                    // unavailable text before.
                    holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                } else {
                    holder.binding.scheduleContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
                    holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                }
                break;
            // The remaining cases each show a fixed label; a type with no case leaves the text
            // view as data binding set it.
            case 7:
                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                holder.binding.scheduleContentTxt.setText(R.string.remind_msg_gif);
                holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case 33:
                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                holder.binding.scheduleContentTxt.setText(R.string.remind_msg_sticker);
                holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case 605:
                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                holder.binding.scheduleContentTxt.setText(R.string.remind_msg_voice);
                holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case 606:
                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                holder.binding.scheduleContentTxt.setText(R.string.remind_msg_video);
                holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case 608:
                holder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                holder.binding.scheduleContentTxt.setText(R.string.remind_msg_file);
                holder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;

        }
    }

    /**
     * Shows an image card's thumbnail from the local cache or downloads it, or shows the
     * lost-image picture when keys are missing or the item has expired.
     */
    private void setImageScheduleContent(ImageViewHolder holder) {
        ScheduleBean scheduleBean = holder.scheduleBean;
        Log.d(TAG, "setImageScheduleContent, scheduleBean: " + scheduleBean.toString());

        // Made visible first since a reused holder may have been hidden by a lost-image branch.
        holder.binding.scheduleImageContent.setVisibility(View.VISIBLE);

        String msg = scheduleBean.getMessageContent();
        String thumbKey = "";
        String zipPassword = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            thumbKey = jsonObject.optString("thumb_key");
            String gifKey = jsonObject.optString("gif_key");
            // A non-empty gif_key takes the place of thumb_key for both the cache file name and
            // the download.
            if (!gifKey.isEmpty()) {
                thumbKey = gifKey;
            }
            zipPassword = jsonObject.optString("zip_password");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either value missing, including after a parse failure, hides the image and shows the
        // lost-image picture.
        if (thumbKey.isEmpty() || zipPassword.isEmpty()) {
            holder.binding.scheduleImageContent.setVisibility(View.GONE);
            holder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
            return;
        }

        // personal card
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // Chat id, cache path and Base64 file name are built exactly as in
            // setVideoScheduleContent.
            String toChatId = scheduleBean.getTopic().split("/")[1];
            String path = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0).getAbsolutePath();
            File rootFolder = new File(path);
            File file = new File(rootFolder, toChatId);

            String encodeKey = Base64.encode(thumbKey);
            File imgFile = new File(file, scheduleBean.getId() + "/" + encodeKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, imgFile.getAbsolutePath());

            } else {
                // A positive global id takes the thumb key from the stored ChatMessage and passes
                // true; otherwise the key parsed above is used with false.
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "setScheduleContent, chatMessage: " + chatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        PictureUtil.downloadScheduleResource(toChatId, scheduleBean.getId(), msgContentBean.getThumb_key(), zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, true, encodeKey, account);

                    } else {
                        holder.binding.scheduleImageContent.setVisibility(View.GONE);
                        holder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }
                } else {
                    // Here the lost picture is drawn into the content view itself, which stays
                    // visible, while the missing-message case hides the content view and uses the
                    // separate lost view.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        holder.binding.scheduleImageContent.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    } else {
                        PictureUtil.downloadScheduleResource(toChatId, scheduleBean.getId(), thumbKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePath) {
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (holder.scheduleBean == scheduleBean)
                                        Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, filePath);
                                    notifyDataSetChanged();
                                });
                            }
                        }, false, encodeKey, account);
                    }
                }
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Chatroom topics follow the same flow with GroupChatMessage and the group download,
            // and the chat id must parse as a long.
            String toChatId = scheduleBean.getTopic().split("/")[1];
            String path = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), 0).getAbsolutePath();
            File rootFolder = new File(path);
            File file = new File(rootFolder, toChatId);

            String encodeKey = Base64.encode(thumbKey);
            File imgFile = new File(file, scheduleBean.getId() + "/" + encodeKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, imgFile.getAbsolutePath());

            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupChatMessage != null) {
                        Log.d(TAG, "setScheduleContent, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(toChatId), scheduleBean.getId(), msgContentBean.getThumb_key(), zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, true, encodeKey, account);

                    } else {
                        holder.binding.scheduleImageContent.setVisibility(View.GONE);
                        holder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }

                } else {
                    // Same expiry rule as for user topics: global id 0 and a past send time draw
                    // the lost picture into the content view.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        holder.binding.scheduleImageContent.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    } else {
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(toChatId), scheduleBean.getId(), thumbKey, zipPassword, filePath -> {
                            AndroidUtilities.runOnUIThread(() -> {
                                if (holder.scheduleBean == scheduleBean)
                                    Tools.displayImageFromFilePath(ctx, holder.binding.scheduleImageContent, filePath);
                                notifyDataSetChanged();
                            });
                        }, false, encodeKey, account);
                    }
                }
            }
        }
    }

    /**
     * Builds the time line every card shows and writes it through the holder's own binding type.
     */
    private void setScheduleTime(RecyclerView.ViewHolder holder, ScheduleBean scheduleBean) {
        Log.d(TAG, "setScheduleTime, scheduleBean: " + scheduleBean.toString());
        String endDate = Tools.getDateTimeYMDStr(scheduleBean.getEndDate());
        String sendDate = Tools.getDateTimeYMDKMStr(scheduleBean.getNextSendTime());
        String sentDate = Tools.getDateTimeYMDKMStr(scheduleBean.getSentTime());
        // Hour and minutes are joined with the minutes padded. For example, hour 9 and minutes
        // "5" give "9:05".
        String sendTime = endDate + " " + getSendTime(scheduleBean);

        // A sent time of 0 marks an item not yet sent: it shows the next send time, and for
        // repeating items also the end date with the hour:minute send time.
        if (scheduleBean.getSentTime() == 0) {
            if (!scheduleBean.isRepeat()) {
                sentDate = SecureCommApplication.getInstance().getString(R.string.schedule_to_send_at, sendDate);
            } else {
                sentDate = SecureCommApplication.getInstance().getString(R.string.schedule_to_send_at_until, sendDate, sendTime);
            }
        }

        // Each holder has its own binding class, so the same field is reached through a separate
        // cast per type.
        if (holder instanceof MsgViewHolder) {
            ((MsgViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof GifViewHolder) {
            ((GifViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof StickerViewHolder) {
            ((StickerViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        } else if (holder instanceof FileViewHolder) {
            ((FileViewHolder) holder).binding.scheduleTimeTxt.setText(sentDate);

        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the list currently held, either the caller's list or the copy from setData.
        return items.size();
    }

    private String getSendTime(ScheduleBean scheduleBean) {
        // The hour is not padded, so hour 9 and minutes "30" give "9:30".
        return scheduleBean.getHour() + ":" + getSendMin(scheduleBean.getMinutes());
    }

    private String getSendMin(String minutes) {
        // Only single-character minutes get a leading zero; "05" stays as is and an empty string
        // stays empty.
        return minutes.length() == 1 ? "0" + minutes : minutes;
    }
}
