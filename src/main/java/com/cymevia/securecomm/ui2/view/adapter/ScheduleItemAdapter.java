/*
 * Renders scheduled messages as cards in a RecyclerView and picks one of seven card layouts from
 * each ScheduleBean's type code. For each row, onBindViewHolder first pushes the bean and the view
 * model into the holder's data binding. A type-specific setter then parses the bean's JSON message
 * content and fills the views, and setScheduleTime writes the time line last. Image, video and
 * sticker rows read media from the account's local storage, or start a download whose callback
 * redraws the row only if the holder still shows the same bean, then refreshes the whole list. The
 * isToBeSent flag, fixed at construction, chooses both the card styling and the wording of the
 * time line, and a scroll listener asks for more rows near the end of the list until setLoaded
 * re-arms it.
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
import com.cymevia.securecomm.databinding.ItemScheduleFileContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleGifContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleImageContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleMsgContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleStickerContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleVideoContentCardBinding;
import com.cymevia.securecomm.databinding.ItemScheduleVoiceContentCardBinding;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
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
 * Holders, listeners and load-more state belong to one adapter instance; the list it reads is the
 * one given to the constructor until setData replaces it with a copy.
 */
public class ScheduleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ScheduleItemAdapter.class.getSimpleName();

    private static final int thumbSize = 46;

    private final int VIEW_DEFAULT_ITEM = 0;
    private final int VIEW_SECTION_ENDTIME = 2;

    /**
     * Width and height in dp for a sticker that is shown from local storage; Tools.dip2px converts
     * it to pixels before use.
     */
    private static final int STICKER_SIZE = 90;

    /**
     * Used for theme attribute colors, resource ids and image display in every setter, and kept
     * for the adapter's whole life.
     */
    private Context ctx;
    /**
     * Account name passed into every cache-path lookup and every download, so cache directories
     * and downloads are resolved per account.
     */
    private String account;
    /**
     * Set once in the constructor. True gives raised cards with the search-bar color and "to send
     * at" time text; false gives flat read-style cards that show the sent time.
     */
    private boolean isToBeSent = false;

    /**
     * Read by position in getItemViewType, onBindViewHolder and getItemCount, so it must not be
     * null.
     */
    private List<ScheduleBean> items = new ArrayList<>();

    /**
     * Handed to each holder when the holder is created, not when it is bound, so it must be set
     * before the first layout for those rows to report clicks.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Passed into every holder's data binding on each bind.
     */
    private ScheduleViewModel scheduleViewModel;

    /**
     * Called from the scroll listener when the user nears the end; isLoading stays true until
     * setLoaded runs, so no further call happens before that.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Once a non-null listener is stored, later calls are ignored, even ones passing a different
     * listener.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * The recycler must use a LinearLayoutManager or a subclass, because of the cast here. The
     * layout manager is read only once, so swapping it later leaves this listener reading the old
     * one. Each call adds another scroll listener, and those listeners share the isLoading flag.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx,
                                   int dy) {
                super.onScrolled(rv, dx, dy);

                // The counts are re-read on every scroll event in either direction, so the check
                // below sees the current adapter size after new rows arrive.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // request more items once the last visible item comes within the threshold of the end
                if (lastVisibleItem != -1 && totalItemCount > visibleThreshold && !isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Example with the threshold of 3: with 20 rows, the request fires once the
                    // last visible position reaches 17, since 20 <= 17 + 3. Lists of 3 rows or
                    // fewer never trigger it, and -1 (nothing laid out) is skipped.
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set after the callback, so later scroll events cannot fire another request
                    // until setLoaded clears it.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Must be called after each load-more request completes, or the listener never fires again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Receives the root item view and the bean from the holder's latest bind.
     */
    public interface OnItemClickListener {
        void onItemClick(final View view, ScheduleBean item);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not show until setData is
     * called again. The whole list is redrawn because no per-item change is reported.
     */
    public void setData(ArrayList<ScheduleBean> schedules) {
        items = new ArrayList<>(schedules);
        notifyDataSetChanged();
    }

    private int firstVisibleItem;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int visibleThreshold = 3;
    private int lastVisibleItem;
    private int totalItemCount;

    /**
     * Guards against repeat requests between onLoadMore and setLoaded.
     */
    private boolean isLoading = false;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Unlike setData, keeps a reference to the caller's list, so that list must not be null, and
     * changes to it appear after the next notify call.
     */
    public ScheduleItemAdapter(Context ctx, List<ScheduleBean> items, ScheduleViewModel scheduleViewModel, String account, boolean isToBeSent) {
        this.scheduleViewModel = scheduleViewModel;
        this.items = items;
        this.ctx = ctx;
        this.account = account;
        this.isToBeSent = isToBeSent;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type with no case; getItemViewType only returns the seven values
        // handled here.
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Each case inflates its own generated binding without attaching it to the parent, because
        // RecyclerView attaches item views itself.
        switch (viewType) {
            case scheduleType.VIEW_MSG_ITEM:
                ItemScheduleMsgContentCardBinding msgBinding = ItemScheduleMsgContentCardBinding.inflate(inflater, parent, false);
                vh = new ScheduleItemAdapter.MsgViewHolder(msgBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_IMAGE_ITEM:
                ItemScheduleImageContentCardBinding imageBinding = ItemScheduleImageContentCardBinding.inflate(inflater, parent, false);
                vh = new ScheduleItemAdapter.ImageViewHolder(imageBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_VOICE_ITEM:
                ItemScheduleVoiceContentCardBinding voiceBinding = ItemScheduleVoiceContentCardBinding.inflate(inflater, parent, false);
                vh = new VoiceViewHolder(voiceBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_VIDEO_ITEM:
                ItemScheduleVideoContentCardBinding videoBinding = ItemScheduleVideoContentCardBinding.inflate(inflater, parent, false);
                vh = new VideoViewHolder(videoBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_GIF_ITEM:
                ItemScheduleGifContentCardBinding gifBinding = ItemScheduleGifContentCardBinding.inflate(inflater, parent, false);
                vh = new GifViewHolder(gifBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_STICKER_ITEM:
                ItemScheduleStickerContentCardBinding stickerBinding = ItemScheduleStickerContentCardBinding.inflate(inflater, parent, false);
                vh = new StickerViewHolder(stickerBinding, mOnItemClickListener);
                break;
            case scheduleType.VIEW_FILE_ITEM:
                ItemScheduleFileContentCardBinding fileBinding = ItemScheduleFileContentCardBinding.inflate(inflater, parent, false);
                vh = new FileViewHolder(fileBinding, mOnItemClickListener);
                break;
        }

        return vh;
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder. They must stay
     * distinct, because RecyclerView reuses holders by this id.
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

    @Override
    public int getItemViewType(int position) {
        // The bean's type code, not its position, decides the layout, so a row whose type changes
        // gets a holder of the new kind after a notify.
        ScheduleBean scheduleBean = items.get(position);

        // message types: 600 text, 604 image, 605 voice, 606 video, 7 gif, 33 sticker, 608 file
        switch(scheduleBean.getType()) {
            case 600:
                return scheduleType.VIEW_MSG_ITEM;
            case 604:
                return scheduleType.VIEW_IMAGE_ITEM;
            case 605:
                return scheduleType.VIEW_VOICE_ITEM;
            case 606:
                return scheduleType.VIEW_VIDEO_ITEM;
            case 7:
                return scheduleType.VIEW_GIF_ITEM;
            case 33:
                return scheduleType.VIEW_STICKER_ITEM;
            case 608:
                return scheduleType.VIEW_FILE_ITEM;
        }

        // Any other type code falls back to the text card, where setMsgScheduleContent handles the
        // codes it knows.
        return scheduleType.VIEW_MSG_ITEM;
    }

    /**
     * Text card holder; the other six holders follow the same pattern with their own binding
     * class.
     */
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleMsgContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        /**
         * Updated on each bind and read by the click handler at click time, so a recycled holder
         * reports the bean it shows now.
         */
        ScheduleBean scheduleBean;

        MsgViewHolder(ItemScheduleMsgContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            // Clicks are taken on the content layout, but the listener receives the whole item
            // view.
            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        /**
         * Sets scheduleBean first, because the adapter's setters read it from the holder right
         * after this call.
         */
        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            // Applies the binding now, so values the setters write afterwards are not replaced by
            // a binding pass that would otherwise run later.
            binding.executePendingBindings();
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleImageContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        /**
         * Compared by identity inside the download callbacks; a mismatch means the holder was
         * recycled for another row, and the downloaded image is not drawn into it.
         */
        ScheduleBean scheduleBean;

        ImageViewHolder(ItemScheduleImageContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleVoiceContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        VoiceViewHolder(ItemScheduleVoiceContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleVideoContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        /**
         * Checked by identity in the video thumbnail download callbacks before anything is drawn.
         */
        ScheduleBean scheduleBean;

        VideoViewHolder(ItemScheduleVideoContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    public static class GifViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleGifContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        /**
         * Replaced with a new client on every bind. setGifScheduleContent uses it, so bind must
         * run first or the field is still null on a fresh holder.
         */
        GPHApiClient gphApiClient;

        GifViewHolder(final ItemScheduleGifContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;
            gphApiClient = new GPHApiClient("YOUR_GIPHY_API_KEY");

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleStickerContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        StickerViewHolder(ItemScheduleStickerContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleFileContentCardBinding binding;
        private final ScheduleItemAdapter.OnItemClickListener onItemClickListener;
        ScheduleBean scheduleBean;

        FileViewHolder(ItemScheduleFileContentCardBinding itemBinding, ScheduleItemAdapter.OnItemClickListener listener) {
            super(itemBinding.getRoot());

            binding = itemBinding;
            onItemClickListener = listener;

            itemBinding.scheduleContentLayout.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemView, scheduleBean);
                }
            });
        }

        void bind(ScheduleViewModel viewModel, ScheduleBean schedule) {
            this.scheduleBean = schedule;

            binding.setViewModel(viewModel);
            binding.setScheduleContentData(schedule);

            binding.executePendingBindings();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Fetched once and passed both to the holder and to setScheduleTime.
        ScheduleBean scheduleBean = items.get(position);

        // Each branch binds before its setter, because the setters read holder.scheduleBean, which
        // bind has just set.
        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = (MsgViewHolder) holder;
            msgViewHolder.bind(scheduleViewModel, scheduleBean);

            setMsgScheduleContent(msgViewHolder);
        }
        else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.bind(scheduleViewModel, scheduleBean);

            setImageScheduleContent(imageViewHolder);
        }
        else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.bind(scheduleViewModel, scheduleBean);

            setVoiceScheduleContent(voiceViewHolder);
        }
        else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.bind(scheduleViewModel, scheduleBean);

            setVideoScheduleContent(videoViewHolder);
        }
        else if (holder instanceof GifViewHolder) {
            GifViewHolder gifViewHolder = (GifViewHolder) holder;
            gifViewHolder.bind(scheduleViewModel, scheduleBean);

            setGifScheduleContent(gifViewHolder);
        }
        else if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
            stickerViewHolder.bind(scheduleViewModel, scheduleBean);

            setStickerScheduleContent(stickerViewHolder);
        }
        else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.bind(scheduleViewModel, scheduleBean);

            setFileScheduleContent(fileViewHolder);
        }

        // Runs for every holder type after the content setter.
        setScheduleTime(holder, scheduleBean);
    }

    private void setFileScheduleContent(FileViewHolder fileViewHolder) {
        ScheduleBean scheduleBean = fileViewHolder.scheduleBean;

        Log.d(TAG, "setFileScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        Log.d(TAG, "setFileScheduleContent, msg: " + msg);

        // If the JSON does not parse, both defaults stay. An empty name or a size of 0 clears that
        // text view.
        double fileSize = 0;
        String fileName = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);

            // A missing file_name key gives an empty string, and a missing or non-numeric
            // file_size gives 0, the same as the defaults above.
            fileName = jsonObject.optString("file_name");
            fileSize = jsonObject.optDouble("file_size", 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Both text views are set on every branch, so a recycled holder never keeps the previous
        // row's name or size.
        if (!fileName.isEmpty()) {
            fileViewHolder.binding.scheduleFileNameTxt.setText(fileName);
        }
        else {
            fileViewHolder.binding.scheduleFileNameTxt.setText("");
        }

        if (fileSize != 0){
            setFileSize(fileViewHolder.binding.scheduleFileSizeTxt, fileSize);
        }
        else {
            fileViewHolder.binding.scheduleFileSizeTxt.setText("");
        }

        // The icon is chosen from the file name alone, whether or not the JSON parsed.
        int rsInt = Tools.getFileIconResource(fileName);

        fileViewHolder.binding.scheduleFileImg.setImageResource(rsInt);

        // Styling step repeated in every setter: pending cards are raised 4dp with the search-bar
        // color. Sent cards are flat, use the read-card color, and get a background chosen by the
        // dark-mode preference.
        if (isToBeSent) {
            fileViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            fileViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            fileViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            fileViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            // Dark mode is read from preferences on each bind, so a preference change shows on the
            // next rebind.
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                fileViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                fileViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    /**
     * Divides by 1024 at most twice. Example: 2,621,440 becomes 2560 KB and then 2.50 MB. Exactly
     * 1024 stays "1024.00Byte" and 1,048,576 stays "1024.00KB", because both steps need strictly
     * more than 1024. Nothing is scaled past MB, so 5 GiB shows as 5120.00MB.
     */
    private void setFileSize(TextView fileSizeTxt, double size) {
        String type;

        if (size > 1024) {
            size /= 1024.0;
            type = "KB";
        } else {
            type = "Byte";
        }
        if (size > 1024) {
            size /= 1024.0;
            type = "MB";
        }

        // Locale.ENGLISH keeps the period as the decimal separator whatever the device language;
        // no space separates the number from the unit.
        fileSizeTxt.setText(ctx.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", size) + type);
    }

    private void setStickerScheduleContent(StickerViewHolder stickerViewHolder) {
        ScheduleBean scheduleBean = stickerViewHolder.scheduleBean;

        Log.d(TAG, "setStickerScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        Log.d(TAG, "setStickerScheduleContent, msg: " + msg);

        // A missing productId gives 0 and a missing stickerId gives an empty string, the same as
        // these defaults, and the path is built from them either way.
        int productId = 0;
        String stickerId = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);

            productId = jsonObject.optInt("productId");
            stickerId = jsonObject.optString("stickerId");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The local path comes from GlobalData for this product and sticker id.
        File stickerFile = new File(GlobalData.getStickerPathByType(productId, stickerId));

        // An existing but unreadable file changes nothing on the image view, so it keeps whatever
        // it showed before.
        if (stickerFile.exists()) {
            if (Tools.isImageFileReadable(stickerFile)) {
                stickerViewHolder.binding.scheduleStickerImg.setBackgroundResource(android.R.color.transparent);

                // The fixed sticker size is applied only when a local sticker is shown.
                stickerViewHolder.binding.scheduleStickerImg.getLayoutParams().width = Tools.dip2px(STICKER_SIZE);
                stickerViewHolder.binding.scheduleStickerImg.getLayoutParams().height = Tools.dip2px(STICKER_SIZE);

                Tools.displaySticker(stickerViewHolder.binding.scheduleStickerImg, stickerFile.getAbsolutePath());
            }
        }
        else {
            // Clears the tag and the image first, so a recycled holder does not show the previous
            // row's sticker while downloading.
            stickerViewHolder.binding.scheduleStickerImg.setTag("");
            stickerViewHolder.binding.scheduleStickerImg.setImageDrawable(null);

            // Started on each bind that finds no file. On success the whole list is rebound and
            // this row looks for the file again; on failure it only logs, and the image stays
            // empty.
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    ScheduleItemAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, productId, stickerId, null, account);
        }

        if (isToBeSent) {
            stickerViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            stickerViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            stickerViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            stickerViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                stickerViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                stickerViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    private void setGifScheduleContent(GifViewHolder gifViewHolder) {
        ScheduleBean scheduleBean = gifViewHolder.scheduleBean;
        Log.d(TAG, "setGifScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();
        // optString returns an empty string for a missing gif_key, and a parse failure keeps this
        // default, so both cases show the unavailable text.
        String gifKey = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            gifKey = jsonObject.optString("gif_key");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Without a key the image is hidden and the italic unavailable message takes its place.
        // The else branch reverses both visibilities so a recycled holder is restored.
        if (gifKey.isEmpty()) {
            gifViewHolder.binding.scheduleGifImg.setVisibility(View.GONE);
            gifViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
            gifViewHolder.binding.scheduleContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
            gifViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }
        else {
            gifViewHolder.binding.scheduleGifImg.setVisibility(View.VISIBLE);
            gifViewHolder.binding.scheduleContentTxt.setVisibility(View.GONE);
            // The lookup is asynchronous. The callback ignores the error argument and draws only
            // if the response has data and the holder still shows the same bean by identity, so a
            // recycled holder never gets another row's GIF.
            gifViewHolder.gphApiClient.gifById(gifKey, (result, e) -> {
                if (result != null) {
                    if (result.getData() != null && gifViewHolder.scheduleBean == scheduleBean) {
                        try {
                            // Uses the URL and size of the fixed-height rendition. An exception
                            // while reading the nested fields is caught, and then nothing is
                            // loaded.
                            loadGif(gifViewHolder, result.getData().getImages().getFixedHeight().getGifUrl(),
                                    result.getData().getImages().getFixedHeight().getWidth(),
                                    result.getData().getImages().getFixedHeight().getHeight());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }

        if (isToBeSent) {
            gifViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            gifViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            gifViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            gifViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                gifViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                gifViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    /**
     * Fits the GIF into a 200dp by 200dp box, keeps its aspect ratio, and scales up as well as
     * down. Example at density 2.0: the box is 400px, and a 200x100 GIF gives ratios 0.5 and 0.25,
     * max 0.5, so the view becomes 400x200 pixels.
     */
    private void loadGif(GifViewHolder gifViewHolder, String gifUrl, int gifWidth, int gifHeight) {
        int maxGifWidthDp = 200;
        int maxGifHeightDp = 200;

        // Converts the dp limits to pixels with the screen density; the int cast truncates.
        int maxWidth = (int) (maxGifWidthDp * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);
        int maxHeight = (int) (maxGifHeightDp * SecureCommApplication.getInstance().getResources().getDisplayMetrics().density);

        float ratioW = gifWidth * 1.0f / maxWidth * 1.0f;
        float ratioH = gifHeight * 1.0f / maxHeight * 1.0f;

        // The larger ratio sets the scale, so the longer side meets the box edge and the other
        // side stays inside.
        float max = Math.max(ratioW, ratioH);

        ImageView imageView = gifViewHolder.binding.scheduleGifImg;
        imageView.getLayoutParams().width = (int) (gifWidth / max);
        imageView.getLayoutParams().height = (int) (gifHeight / max);

        // The watermark is applied before the corners are rounded with radius 8.
        MultiTransformation transformation = new MultiTransformation<>(new WaterMarkTransform(), new GlideRoundTransform(8));

        // Loaded through the application context, so the request is not bound to the hosting
        // screen's lifecycle.
        GlideApp.with(SecureCommApplication.getInstance())
                .asGif()
                .load(gifUrl)
                .transform(transformation)
                .into(imageView);
    }


    private void setVideoScheduleContent(VideoViewHolder videoViewHolder) {
        ScheduleBean scheduleBean = videoViewHolder.scheduleBean;

        Log.d(TAG, "setVideoScheduleContent, scheduleBean: " + scheduleBean.toString());

        // Both views are made visible first, which undoes a hide left on a recycled holder; the
        // lost-media branches below hide them again.
        videoViewHolder.binding.scheduleVideoContent.setVisibility(View.VISIBLE);
        videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.VISIBLE);

        String msg = scheduleBean.getMessageContent();
        String videoKey = "";
        String password = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A missing thumb_key or zip_password gives an empty string through optString, and a
            // parse failure keeps both defaults.
            videoKey = jsonObject.optString("thumb_key");
            password = jsonObject.optString("zip_password");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Without a key or a password the video cannot be shown, so the thumbnail and play button
        // are hidden and the lost-video image is set.
        if (videoKey.isEmpty() || password.isEmpty()) {
            videoViewHolder.binding.scheduleVideoContent.setVisibility(View.GONE);
            videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.GONE);
            videoViewHolder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
        }
        else if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // The second '/'-separated part of the topic names the cache subdirectory; a topic
            // with no '/' throws ArrayIndexOutOfBoundsException here.
            String schedulerTopic = scheduleBean.getTopic().split("/")[1];
            // Cache layout: the app-private directory for the account's download path, then the
            // topic segment, then the schedule id, then the Base64 form of the key as the file
            // name.
            File cacheFile = SecureCommApplication.getInstance().getDir(
                    ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File imgDir = new File (cacheFile, schedulerTopic);

            // Base64 encoding turns the key into the file name, so the same key always maps to the
            // same cached file.
            String fileKey = Base64.encode(videoKey);

            File imgFile = new File(imgDir, scheduleBean.getId() + "/" + fileKey);

            Log.d(TAG, "setVideoScheduleContent, imgFile: " + imgFile);

            // A cached thumbnail is shown without any download.
            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, imgFile.getAbsolutePath());
            }
            else {
                // With a positive global id the schedule carries a message object, whose own
                // content supplies the thumbnail key, and the download gets true as its flag.
                if (scheduleBean.getGlobalId() > 0) {
                    // Cast to ChatMessage because this is the user-topic branch; the chatroom
                    // branch casts to GroupChatMessage.
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();

                    if (chatMessage != null) {
                        Log.d(TAG, "setVideoScheduleContent, chatMessage: " + chatMessage.toString());
                        Log.d(TAG, "setVideoScheduleContent, thumbKey: " + videoKey);

                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                        PictureUtil.downloadScheduleResource(schedulerTopic, scheduleBean.getId(), msgContentBean.getThumb_key(), password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            Log.d(TAG, "setVideoScheduleContent, filePath: " + filePath);

                            // Draws only if the holder still shows this bean, then rebinds the
                            // whole list in any case.
                            if (videoViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, filePath);
                            notifyDataSetChanged();
                        }), true, fileKey, account);
                    }
                    else {
                        // A positive global id with no message object is shown as lost.
                        videoViewHolder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }
                }
                else {
                    // A global id of 0 whose next send time has already passed by the synced clock
                    // is shown as lost. Any other non-positive id, or a future send time,
                    // downloads with the key from the schedule's own content and false as the
                    // flag. Example: global id 0 with a send time one hour ahead goes to the
                    // download.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()){
                        videoViewHolder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }
                    else {
                        PictureUtil.downloadScheduleResource(schedulerTopic, scheduleBean.getId(), videoKey, password, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePath) {
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (videoViewHolder.scheduleBean == scheduleBean)
                                        Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, filePath);
                                    ScheduleItemAdapter.this.notifyDataSetChanged();
                                });
                            }
                        }, false, fileKey, account);
                    }
                }
            }
        }
        else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Mirrors the user branch but parses the topic segment as a long, so a non-numeric
            // segment throws NumberFormatException when a download is needed.
            String schedulerTopic = scheduleBean.getTopic().split("/")[1];
            File cacheFile = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            // String.valueOf on a String gives the same text, so the directory layout matches the
            // user branch.
            File imgDir = new File (cacheFile, String.valueOf(schedulerTopic));

            String fileKey = Base64.encode(videoKey);

            File imgFile = new File(imgDir, scheduleBean.getId() + "/" + fileKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, imgFile.getAbsolutePath());
            }
            else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();

                    if (groupchatMessage != null) {
                        Log.d(TAG, "setVideoScheduleContent, groupchatMessage: " + groupchatMessage.toString());

                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());

                        // Group downloads take the numeric chatroom id; the other arguments match
                        // the user branch.
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(schedulerTopic), scheduleBean.getId(), msgContentBean.getThumb_key(), password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            if (videoViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, filePath);
                            notifyDataSetChanged();
                        }), true, fileKey, account);
                    }
                    else {
                        videoViewHolder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }
                }
                else {
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()){
                        videoViewHolder.binding.scheduleVideoContent.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoPlay.setVisibility(View.GONE);
                        videoViewHolder.binding.scheduleVideoLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_video));
                    }
                    else {
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(schedulerTopic), scheduleBean.getId(), videoKey, password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            if (videoViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, videoViewHolder.binding.scheduleVideoContent, filePath);
                            notifyDataSetChanged();
                        }), false, fileKey, account);
                    }
                }
            }
        }

        if (isToBeSent) {
            videoViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            videoViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            videoViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            videoViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                videoViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                videoViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    private void setVoiceScheduleContent(VoiceViewHolder voiceViewHolder) {
        ScheduleBean scheduleBean = voiceViewHolder.scheduleBean;

        Log.d(TAG, "setVoiceScheduleContent, scheduleBean: " + scheduleBean.toString());

        String msg = scheduleBean.getMessageContent();

        // A missing voice_duration or a parse failure leaves 0.
        long voiceDuration = 0;
        String voiceKey = "";
        String zipPassword = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            voiceDuration = jsonObject.optLong("voice_duration", 0);
            voiceKey = jsonObject.optString("voice_key", "");
            zipPassword = jsonObject.optString("zip_password", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Always shows the play icon, tinted with the chatroom icon color.
        voiceViewHolder.binding.scheduleVoiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));

        // If formatting the duration throws, the text falls back to the string for 0.
        try {
            Log.d(TAG, "setVoiceScheduleContent, voiceDuration: " + voiceDuration);
            voiceViewHolder.binding.scheduleVoiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
        } catch (Exception e) {
            e.printStackTrace();

            voiceViewHolder.binding.scheduleVoiceDurationTxt.setText(Tools.getCountDownString(0L));
        }

        if (isToBeSent) {
            voiceViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            voiceViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            voiceViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            voiceViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                voiceViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                voiceViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    private void setMsgScheduleContent(MsgViewHolder msgViewHolder) {
        ScheduleBean scheduleBean = msgViewHolder.scheduleBean;

        Log.d(TAG, "setMsgScheduleContent, scheduleBean: " + scheduleBean.toString());

        // Only code 600 parses content; the other listed codes show a fixed label for their media
        // kind. A code with no case changes no view here except the card styling below.
        switch (scheduleBean.getType()) {
            case 600:
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);

                String msg = scheduleBean.getMessageContent();

                JsonParser jsonParser = new JsonParser();
                // A "msg" field is shown as plain text. Content that is not a JSON object, or that
                // lacks the field, shows the unavailable text in italics.
                JsonObject convertedObject = null;
                try {
                    // getAsJsonObject throws for valid JSON that is not an object, such as a bare
                    // string, and the catch leaves convertedObject null.
                    convertedObject = jsonParser.parse(msg).getAsJsonObject();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (convertedObject != null && convertedObject.has("msg")) {
                    String message = convertedObject.get("msg").getAsString();

                    msgViewHolder.binding.scheduleContentTxt.setText(message);
                    // The typeface is reset to normal because a recycled holder may still carry
                    // the italic style from an unavailable message.
                    msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                } else {
                    msgViewHolder.binding.scheduleContentTxt.setText(SecureCommApplication.getContext().getString(R.string.quote_text_msg_unavailable));
                    msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                }

                break;

            case 7:
                // Visibility and typeface are set in every case, so a recycled holder loses an
                // earlier italic or hidden state.
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                msgViewHolder.binding.scheduleContentTxt.setText(R.string.remind_msg_gif);
                msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                break;

            case 33:
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                msgViewHolder.binding.scheduleContentTxt.setText(R.string.remind_msg_sticker);
                msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                break;

            case 605:
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                msgViewHolder.binding.scheduleContentTxt.setText(R.string.remind_msg_voice);
                msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                break;

            case 606:
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                msgViewHolder.binding.scheduleContentTxt.setText(R.string.remind_msg_video);
                msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                break;

            case 608:
                msgViewHolder.binding.scheduleContentTxt.setVisibility(View.VISIBLE);
                msgViewHolder.binding.scheduleContentTxt.setText(R.string.remind_msg_file);
                msgViewHolder.binding.scheduleContentTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                break;
        }

        if (isToBeSent) {
            msgViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));

            msgViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            msgViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            msgViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                msgViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                msgViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    private void setImageScheduleContent(ImageViewHolder imageViewHolder) {
        ScheduleBean scheduleBean = imageViewHolder.scheduleBean;

        Log.d(TAG, "setImageScheduleContent, scheduleBean: " + scheduleBean.toString());

        imageViewHolder.binding.scheduleImageContent.setVisibility(View.VISIBLE);

        String msg = scheduleBean.getMessageContent();

        String schedulePicKey = "";
        String password = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // thumb_key is the default picture key. A non-empty gif_key replaces it, so when both
            // are present the GIF key names the cache file and is used for the download.
            schedulePicKey = jsonObject.optString("thumb_key");

            String gifKey = jsonObject.optString("gif_key");
            if (!gifKey.isEmpty()) {
                schedulePicKey = gifKey;
            }

            password = jsonObject.optString("zip_password");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Both the key and the password are needed; without them the content view is hidden and
        // the lost-image resource goes into the separate lost view.
        if (schedulePicKey.isEmpty() || password.isEmpty()) {
            imageViewHolder.binding.scheduleImageContent.setVisibility(View.GONE);
            imageViewHolder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
        }
        else if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // Same path rules as the video thumbnail: topic segment, schedule id, then the Base64
            // form of the picture key.
            String schedulerTopic = scheduleBean.getTopic().split("/")[1];
            File cacheFile = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File imgDir = new File (cacheFile, schedulerTopic);

            String fileKey = Base64.encode(schedulePicKey);

            File imgFile = new File(imgDir, scheduleBean.getId() + "/" + fileKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, imgFile.getAbsolutePath());
            }
            else {
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();

                    if (chatMessage != null) {
                        Log.d(TAG, "setScheduleContent, chatMessage: " + chatMessage.toString());

                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // For a schedule with a message object, the download key is that message's
                        // thumb_key, while the file name still comes from the possibly
                        // gif_key-based key above.
                        PictureUtil.downloadScheduleResource(schedulerTopic, scheduleBean.getId(), msgContentBean.getThumb_key(), password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            if (imageViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, filePath);
                            notifyDataSetChanged();
                        }), true, fileKey, account);
                    }
                    else {
                        imageViewHolder.binding.scheduleImageContent.setVisibility(View.GONE);
                        imageViewHolder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }
                }
                else {
                    // Unlike the video card, the expired case puts the lost image into the content
                    // view itself and leaves it visible.
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        imageViewHolder.binding.scheduleImageContent.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }
                    else {
                        // Anonymous listener instead of a lambda, with the same behaviour as the
                        // other callbacks: UI thread, identity check, full refresh.
                        PictureUtil.downloadScheduleResource(schedulerTopic, scheduleBean.getId(), schedulePicKey, password, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePath) {
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (imageViewHolder.scheduleBean == scheduleBean)
                                        Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, filePath);
                                    ScheduleItemAdapter.this.notifyDataSetChanged();
                                });
                            }
                        }, false, fileKey, account);
                    }
                }
            }
        }
        else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Chatroom branch with the same rules, the topic segment parsed as a long for the
            // group download.
            String schedulerTopic = scheduleBean.getTopic().split("/")[1];
            File cacheFile = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);

            File imgDir = new File (cacheFile, String.valueOf(schedulerTopic));

            String fileKey = Base64.encode(schedulePicKey);
            File imgFile = new File(imgDir, scheduleBean.getId() + "/" + fileKey);

            if (imgFile.exists()) {
                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, imgFile.getAbsolutePath());
            }
            else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();

                    if (groupchatMessage != null) {
                        Log.d(TAG, "setScheduleContent, groupchatMessage: " + groupchatMessage.toString());

                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());

                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(schedulerTopic), scheduleBean.getId(), msgContentBean.getThumb_key(), password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            if (imageViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, filePath);
                            notifyDataSetChanged();
                        }), true, fileKey, account);
                    }
                    else {
                        imageViewHolder.binding.scheduleImageContent.setVisibility(View.GONE);
                        imageViewHolder.binding.scheduleImageLost.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }
                }
                else {
                    if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                        imageViewHolder.binding.scheduleImageContent.setImageResource(Tools.getResourceId(ctx, R.attr.image_expired_lost_image));
                    }
                    else {
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(schedulerTopic), scheduleBean.getId(), schedulePicKey, password, filePath -> AndroidUtilities.runOnUIThread(() -> {
                            if (imageViewHolder.scheduleBean == scheduleBean)
                                Tools.displayImageFromFilePath(ctx, imageViewHolder.binding.scheduleImageContent, filePath);
                            notifyDataSetChanged();
                        }), false, fileKey, account);
                    }
                }
            }
        }

        if (isToBeSent) {
            imageViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_contact_list_search_bar));
            imageViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(4));
        }
        else {
            imageViewHolder.binding.scheduleCardView.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_reminder_bg_readed_card));
            imageViewHolder.binding.scheduleCardView.setElevation(Tools.dip2px(0));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                imageViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_dark);
            }
            else {
                imageViewHolder.binding.scheduleContentLayout.setBackgroundResource(R.drawable.reminder_card_background_readed_light);
            }
        }
    }

    /**
     * Builds the time line. The sent list shows the formatted sent time; the pending list replaces
     * it with a "to send at" text and adds the end date for repeating schedules.
     */
    private void setScheduleTime(RecyclerView.ViewHolder holder, ScheduleBean scheduleBean) {
        // All three times are formatted up front, although each card uses at most two of them.
        String nextSendTime = Tools.getDateTimeYMDKMStr(scheduleBean.getNextSendTime());
        String endTime = Tools.getDateTimeYMDKMStr(scheduleBean.getEndDate());
        String sentTime = Tools.getDateTimeYMDKMStr(scheduleBean.getSentTime());

        if (isToBeSent) {
            if (!scheduleBean.isRepeat()) {
                // One-time schedule, so the template gets only the next send time.
                sentTime = SecureCommApplication.getInstance().getString(R.string.schedule_to_send_at, nextSendTime);
            }
            else{
                sentTime = SecureCommApplication.getInstance().getString(R.string.schedule_to_send_at_until, nextSendTime, endTime);
            }
        }

        // Each holder type has its own scheduleTimeTxt, so the text is written through the
        // matching binding class.
        if (holder instanceof MsgViewHolder) {
            MsgViewHolder msgViewHolder = (MsgViewHolder) holder;
            msgViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof GifViewHolder) {
            GifViewHolder gifViewHolder = (GifViewHolder) holder;
            gifViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
            stickerViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
        else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.binding.scheduleTimeTxt.setText(sentTime);
        }
    }

    @Override
    public int getItemCount() {
        // Load-more reads this count through the layout manager, so it relies on the value growing
        // once new rows arrive.
        return this.items.size();
    }
}
