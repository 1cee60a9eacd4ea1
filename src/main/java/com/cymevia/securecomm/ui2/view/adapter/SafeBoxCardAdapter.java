/*
 * Binds a list of saved safe-box messages to a RecyclerView as cards, where a null list entry is
 * drawn as a loading spinner row and any other entry as a message card. For each card,
 * onBindViewHolder hides the four content areas, fills in the sender name and avatar from the
 * database or from the user's own preferences, and writes the sent and saved times. It then
 * dispatches on the message type to a text, image, video or file renderer. When a media file is
 * missing on disk, the renderers request a background download unless the message id is already in
 * the account's unfinished list. Scrolling near the end calls the load-more listener once, and it
 * is not called again until setLoaded clears the loading flag; taps on a card go to the click
 * listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Works on one list that add, remove and setItems change in place or replace. getItemViewType and
 * onBindViewHolder both read entries by position from that same list, so any change made to it
 * elsewhere needs its own notify call on the adapter.
 */
public class SafeBoxCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SummaryChatCardAdapter";
    /**
     * Passed as a string to ImageCache.getBitmap whenever an avatar thumbnail is loaded.
     */
    private static final int thumbSize = 46;
    private Context ctx;
    /**
     * Fetched once in the constructor for this account and used for the contact, chat room and
     * group lookups during binding.
     */
    private SecureCommDBManager dbManager;
    private List<SafeBoxMessageBean> mSafeBoxMessageBeanList;
    private String account;
    /**
     * getItemViewType returns VIEW_TYPE_ITEM for a non-null list entry and VIEW_TYPE_LOADING for a
     * null one.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    //listener
    private OnItemClickListener mOnItemClickListener;
    /**
     * Load-more state: isLoading blocks repeated onLoadMore calls until setLoaded runs.
     * visibleThreshold is how close to the end, in items, a scroll must come to trigger loading.
     * The last two fields are refreshed on every scroll event.
     */
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading = false;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    /**
     * Keeps a reference to the caller's list rather than a copy, so add, remove and setItems act
     * on that same list object.
     */
    public SafeBoxCardAdapter(Context ctx, List<SafeBoxMessageBean> safeBoxMessageBeanList, String account) {
        this.ctx = ctx;
        this.account = account;
        this.mSafeBoxMessageBeanList = safeBoxMessageBeanList;
        dbManager = SecureCommDBManager.getInstance(account);

    }

    /**
     * Callbacks for taps on a card's content area or on its more button; each one receives the
     * tapped view and the bound message. Every call site checks for a null listener first, so taps
     * do nothing while no listener is set.
     */
    public interface OnItemClickListener {
        void onSafeBoxFileClick(View view, SafeBoxMessageBean safeBoxMessageBean);

        void onSafeBoxVideoClick(View view, SafeBoxMessageBean safeBoxMessageBean);

        void onSafeBoxImageClick(View view, String url, SafeBoxMessageBean safeBoxMessageBean);

        void onSafeBoxTextClick(View view, SafeBoxMessageBean safeBoxMessageBean);

        void onSafeBoxVoiceClick(View view, SafeBoxMessageBean safeBoxMessageBean);

        void onMoreClick(View view, SafeBoxMessageBean safeBoxMessageBean);
    }

    /**
     * Inserts at the given index and notifies only that slot. The index must lie between 0 and the
     * current size, or the list throws.
     */
    public void add(int position, SafeBoxMessageBean safeBoxMessageBean) {
        mSafeBoxMessageBeanList.add(position, safeBoxMessageBean);
        notifyItemInserted(position);
    }

    /**
     * Finds the first equal entry with indexOf and changes nothing when it is absent (-1). After
     * the removal, everything from that position onward is rebound so that the cards below it
     * update. For example, removing index 2 from five entries notifies a removal at 2 and then a
     * range change starting at 2 that covers 4 items.
     */
    public void remove(SafeBoxMessageBean im) {
        if (mSafeBoxMessageBeanList == null)
            return;
        int position = mSafeBoxMessageBeanList.indexOf(im);
        if (position > -1) {
            mSafeBoxMessageBeanList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mSafeBoxMessageBeanList.size());
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void removeOnItemClickListener() {
        this.mOnItemClickListener = null;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Keeps only the first listener; later calls have no effect until removeOnLoadMoreListener
     * clears it.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    public void removeOnLoadMoreListener() {
        this.onLoadMoreListener = null;
    }

    /**
     * Attaches a scroll listener to the given RecyclerView. Its layout manager must be a
     * LinearLayoutManager, or the cast on the next lines fails.
     */
    public void setLoadMore(RecyclerView recyclerView) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Fires once the last visible position is within visibleThreshold of the end. For
                // example, with 20 items and position 15 last visible, 20 <= 15 + 5 holds and the
                // listener is called. isLoading is set even when no listener is registered, so
                // later scrolls stay quiet until setLoaded runs.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Holds the views of item_safe_box_card. A single card layout carries every content kind, and
     * binding makes only the area for the message type visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImg;
        TextView safeBoxSenderTxt, safeBoxSendTimeTxt, safeBoxSaveTimeTxt;
        ImageButton moreBtn;

        ImageView safeBoxImageContentImg;

        TextView safeBoxMsgContentTxt;

        ConstraintLayout safeBoxVideoContent;
        ImageView safeBoxVideoImg;
        ImageView safeBoxVideoStatus;
        TextView safeBoxVideoDuration;
        ProgressBar safeBoxSyncProgress;

        ConstraintLayout safeBoxFileContent;
        ImageView safeBoxFileImg;
        TextView safeBoxFileNameStr, safeBoxFileSizeStr;

        public ViewHolder(View v) {
            super(v);
            avatarImg = v.findViewById(R.id.postCreatorImg);
            safeBoxSenderTxt = v.findViewById(R.id.postCreatorTxt);
            safeBoxSendTimeTxt= v.findViewById(R.id.postCreateTimeTxt);
            safeBoxSaveTimeTxt= v.findViewById(R.id.safeBoxSaveTimeTxt);
            moreBtn = v.findViewById(R.id.moreBtn);

            safeBoxImageContentImg = v.findViewById(R.id.safeBoxImageContentImg);

            safeBoxMsgContentTxt = v.findViewById(R.id.safeBoxMsgContentTxt);

            safeBoxVideoContent = v.findViewById(R.id.safeBoxVideoContent);
            safeBoxVideoImg = v.findViewById(R.id.safeBoxVideoImg);
            safeBoxVideoStatus = v.findViewById(R.id.safeBoxVideoStatus);
            safeBoxVideoDuration = v.findViewById(R.id.safeBoxVideoDuration);
            // This sync progress bar is shared by the text, image, video and file renderers.
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxVideoSyncProgress);

            safeBoxFileContent = v.findViewById(R.id.safeBoxFileContent);
            safeBoxFileImg = v.findViewById(R.id.safeBoxFileImg);
            safeBoxFileNameStr =v.findViewById(R.id.safeBoxFileNameStr);
            safeBoxFileSizeStr =v.findViewById(R.id.safeBoxFileSizeStr);
        }
    }

    /**
     * Row used for a null list entry; it shows only a progress bar.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the card layout for items and the progress layout for loading rows;
        // getItemViewType only produces these two values.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_box_card, parent, false);
            return new ViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            // Holders are recycled, so the content areas are hidden first; without this step a
            // card could keep showing a previous message's image, text, video or file block.
            clearAllContent(viewHolder);
            SafeBoxMessageBean safeBoxMessageBean = mSafeBoxMessageBeanList.get(position);

            try {
                // A group message looks up the sender contact directly by account name, while a
                // one-to-one message finds the contact through its chat room record. In both cases
                // the user's own messages use the stored nickname and the user's own thumbnail.
                if(safeBoxMessageBean.isGroup()){
                    if (safeBoxMessageBean.getSender().equals(account)) {
                        viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                        setOwnChatRoomThumbView(viewHolder);
                    } else {
                        // Any exception from here on, for example one caused by a contact that is
                        // not found, is caught below and stops the rest of this card from being
                        // filled.
                        Contact contact = dbManager.getContactByAccountName(safeBoxMessageBean.getSender());
                        viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                        setChatRoomThumbView(contact, viewHolder);
                    }
                }else{
                    ChatRoom chatRoom = dbManager.getChatRoomByID(safeBoxMessageBean.getChatRoomId());
                    // When no chat room matches, the sender name and avatar are left as the
                    // recycled holder had them.
                    if (chatRoom != null) {
                        Contact contact = dbManager.getContactById(chatRoom.getContactId());

                        if (safeBoxMessageBean.getSender().equals(account)) {
                            viewHolder.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                            setOwnChatRoomThumbView(viewHolder);
                        } else {
                            viewHolder.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                            setChatRoomThumbView(contact, viewHolder);
                        }
                    }
                }

                // For a group, the line starts with the group name and a space, followed by the
                // text_sent string, a colon and the formatted server time; other messages get only
                // the label and the time.
                String sendTimeString = "";
                if (safeBoxMessageBean.isGroup()) {
                    GroupInfo groupInfo = dbManager.getGroupInfoById(safeBoxMessageBean.getChatRoomId());
                    if (groupInfo != null) {
                        sendTimeString = groupInfo.getGroupName() + " ";
                    }
                }
                sendTimeString += ctx.getString(R.string.text_sent) +": " + MessageDateTimeConverter.getSafeBoxDateTimeString(safeBoxMessageBean.getServerTime());
                viewHolder.safeBoxSendTimeTxt.setText(sendTimeString);

                // The saved time comes from getTime, which is separate from the server send time
                // used above.
                String saveTimeString =ctx.getString(R.string.text_save_at) + " "+ MessageDateTimeConverter.getSafeBoxDateTimeString(safeBoxMessageBean.getTime());
                viewHolder.safeBoxSaveTimeTxt.setText(saveTimeString);


                handleContentByMsgType(viewHolder, safeBoxMessageBean);

                // The more button is visible only while the app's current activity is a
                // MainActivity; in any other activity it is hidden.
                Activity activity = SecureCommApplication.getInstance().getCurrentActivity();
                viewHolder.moreBtn.setVisibility(isCurrentMainActivity(activity) ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (holder instanceof ViewHolderLoading) {
            ViewHolderLoading viewHolderLoading = (ViewHolderLoading) holder;
            viewHolderLoading.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Chooses a renderer by message type: 0 for text, 2 for image, 6 for video and 8 for file. Any
     * other type leaves the four content areas hidden after clearAllContent.
     */
    private void handleContentByMsgType(ViewHolder viewHolder, SafeBoxMessageBean safeBoxMessageBean) {
        int msgType = safeBoxMessageBean.getMessageType();
        String msgContent = safeBoxMessageBean.getMsg();
        MsgContentBean msgContentBean = new MsgContentBean(msgContent, msgType, 0);
        switch (msgType) {
            //text
            case 0:
                try {
                    viewHolder.safeBoxMsgContentTxt.setVisibility(View.VISIBLE);
                    viewHolder.safeBoxMsgContentTxt.setText(msgContentBean.getMsg());

                    viewHolder.safeBoxMsgContentTxt.setOnClickListener(view -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onSafeBoxTextClick(view, safeBoxMessageBean);
                        }
                    });

                    viewHolder.moreBtn.setOnClickListener(view -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onMoreClick(view, safeBoxMessageBean);
                        }
                    });

                    // A download status of 100 hides the sync bar. Any other status shows the bar
                    // only when ENABLE_SAFEBOX_CLOUD is set.
                    if(safeBoxMessageBean.getDownLoadStatus()==100){
                        viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                    }else{
                        if(ConstantUtil.ENABLE_SAFEBOX_CLOUD){
                            viewHolder.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                        }else{
                            viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // The failure is recorded to Crashlytics, and the card keeps whatever had
                    // already been set before the exception.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            //image
            case 2:
                try {
                    viewHolder.safeBoxImageContentImg.setVisibility(View.VISIBLE);
                    setSafeBoxImageContent(msgContent, viewHolder, safeBoxMessageBean);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            //video
            case 6:
                try {
                    viewHolder.safeBoxVideoContent.setVisibility(View.VISIBLE);
                    setSafeBoxVideoContent(msgContent, viewHolder, safeBoxMessageBean);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            //file
            case 8:
                try {
                    viewHolder.safeBoxFileContent.setVisibility(View.VISIBLE);
                    setSafeBoxFileContent(msgContent, viewHolder, safeBoxMessageBean);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
    }

    private void clearAllContent(ViewHolder viewHolder) {
        viewHolder.safeBoxImageContentImg.setVisibility(View.GONE);

        viewHolder.safeBoxMsgContentTxt.setVisibility(View.GONE);

        viewHolder.safeBoxVideoContent.setVisibility(View.GONE);

        viewHolder.safeBoxFileContent.setVisibility(View.GONE);
    }

    /**
     * The own "l" thumbnail is used only when a thumb key is stored, the file exists and the cache
     * returns a bitmap. Every other case falls back to ImageCache.getPhoto with the account and
     * the nickname.
     */
    private void setOwnChatRoomThumbView(ViewHolder viewHolder) {
        String loginUserThumbPathPath = PreferenceUtil.getInstance().getThumbKey(account);
        if (!loginUserThumbPathPath.isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap myThumbPath = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (myThumbPath != null) {
                viewHolder.avatarImg.setImageBitmap(myThumbPath);
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                viewHolder.avatarImg.setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            viewHolder.avatarImg.setImageBitmap(photo);
        }
    }

    /**
     * Same pattern for another sender: the "s" thumbnail is used only when the contact has a
     * non-empty photo key, the photo file exists and the cache returns a bitmap. Otherwise
     * getPhoto builds an image from the account name and the display name.
     */
    private void setChatRoomThumbView(Contact senderContact, ViewHolder viewHolder) {
        String contactThumbPathPath = senderContact.getPhotoKey();
        if (contactThumbPathPath != null && !contactThumbPathPath.isEmpty() &&
                PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(senderContact.getAccountName(), "s", account))) {
            Bitmap thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(senderContact.getAccountName(),
                    "s", account), String.valueOf(thumbSize));
            if (thumbBitmap != null) {
                viewHolder.avatarImg.setImageBitmap(thumbBitmap);
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(senderContact.getAccountName(),
                        senderContact.getNameForDisplay());
                viewHolder.avatarImg.setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getPhoto(senderContact.getAccountName(),
                    senderContact.getNameForDisplay());
            viewHolder.avatarImg.setImageBitmap(photo);
        }
    }

    /**
     * Parses the content leniently as a JSON object and reads image_path. There are three
     * outcomes. If the file exists, it is shown with a tap handler. If the path is present but the
     * file is missing, a placeholder colour is shown and a download is requested. If there is no
     * image_path, only the placeholder is shown.
     */
    private void setSafeBoxImageContent(String msgContent, ViewHolder viewHolder, SafeBoxMessageBean safeBoxMessageBean) {
        try{
            boolean downloadFinished=false;
            JsonReader reader = new JsonReader(new StringReader(msgContent));
            reader.setLenient(true);
            JsonParser parser = new JsonParser();

            JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
            MsgContentBean msgContentBean = new MsgContentBean(msgContent, 2, 1);

            if (jsonObject.has("image_path")) {
                File file = new File(jsonObject.get("image_path").getAsString());
                if (file.exists()) {
                    downloadFinished=true;
                    String filePath = file.getPath();
                    Tools.displayImageFromFilePath(ctx, viewHolder.safeBoxImageContentImg, filePath);
                    viewHolder.safeBoxImageContentImg.setOnClickListener(view -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onSafeBoxImageClick(view, filePath, safeBoxMessageBean);
                        }
                    });
                }else {
                    downloadFinished=false;
                    viewHolder.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                    viewHolder.safeBoxImageContentImg.setOnClickListener(null);
                    // A download is requested only when this message id is not already in the
                    // account's unfinished safe-box list.
                    if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(safeBoxMessageBean.getId())) {
                        SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                    }
                }
            }else{
                downloadFinished=false;
                viewHolder.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                viewHolder.safeBoxImageContentImg.setOnClickListener(null);
            }

            // While the image is not on disk and cloud sync is on, the sync bar shows and taps are
            // cleared; with sync off, the bar stays hidden.
            if(downloadFinished){
                viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            }else{
                if(ConstantUtil.ENABLE_SAFEBOX_CLOUD){
                    viewHolder.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                    viewHolder.safeBoxImageContentImg.setOnClickListener(null);
                }else{
                    viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            viewHolder.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, safeBoxMessageBean);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any parse or display failure deletes this safe-box record from the database. The
            // adapter's own list is not changed here, so the entry stays in it.
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
        }

    }

    /**
     * Shows the video thumbnail and enables taps only while the video file is present; otherwise a
     * download is requested. It then sets the duration label, the status icon and the more button.
     * Failures delete the record, as the image renderer does.
     */
    private void setSafeBoxVideoContent(String msgContent, ViewHolder viewHolder, SafeBoxMessageBean safeBoxMessageBean) {
        try {
            MsgContentBean msgContentBean = new MsgContentBean(msgContent, 6, 1);
            File file = null;

            file = new File(msgContentBean.getThumb_path());
            String filePath = file.getPath();
            // When the message carries no thumbnail path and the video file exists, a frame is
            // taken from the video and saved. The new path is also written back to the record.
            if (filePath.isEmpty() && new File(msgContentBean.getVideo_path()).exists()) {
                filePath = getVideoThumbPath(safeBoxMessageBean);
            }
            // The path shown here is either the stored thumbnail path or a frame just generated by
            // getVideoThumbPath.
            Tools.displayImageFromFilePath(ctx, viewHolder.safeBoxVideoImg, filePath);


            File videoFile = new File(msgContentBean.getVideo_path());
            if (videoFile.exists()) {
                viewHolder.safeBoxVideoContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxVideoClick(view, safeBoxMessageBean);

                    }
                });
            } else {
                viewHolder.safeBoxVideoContent.setOnClickListener(null);
                viewHolder.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(safeBoxMessageBean.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                }
            }

            // The duration is in milliseconds and is shown as mm:ss. For example, 125000 ms is 125
            // seconds, which gives sec 5 and min 2 and the label 02:05. Minutes are not capped at
            // 59, so 3720000 ms is shown as 62:00.
            if (msgContentBean.getVideo_duration() > 0) {
                long duration = msgContentBean.getVideo_duration();
                long mSec = duration;
                long sec = (int) (mSec / 1000) % 60;
                long min = (int) (mSec / (1000 * 60));
                String videoDurationStr = String.format("%02d", min) + ":" + String.format("%02d", sec);

                viewHolder.safeBoxVideoDuration.setVisibility(View.VISIBLE);
                viewHolder.safeBoxVideoDuration.setText(videoDurationStr);
            } else {
                viewHolder.safeBoxVideoDuration.setVisibility(View.GONE);
            }

            // Status 100 shows the play icon and hides the sync bar. Otherwise, with cloud sync
            // on, the icon hides and the bar shows; with sync off, the icon stays visible and the
            // bar stays hidden.
            if (safeBoxMessageBean.getDownLoadStatus() == 100) {
                viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                viewHolder.safeBoxVideoStatus.setImageResource(R.drawable.img_video_play);
                viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    viewHolder.safeBoxVideoStatus.setVisibility(View.INVISIBLE);
                    viewHolder.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                    viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            viewHolder.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, safeBoxMessageBean);

                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
        }
    }

    /**
     * Fills the file card with an icon chosen from the file name, the name itself and a size
     * label. Taps are handled only while the file is on disk, and a missing file leads to a
     * download request.
     */
    private void setSafeBoxFileContent(String msgContent, ViewHolder viewHolder, SafeBoxMessageBean safeBoxMessageBean) {
        try {
            MsgContentBean msgContentBean = new MsgContentBean(msgContent, 8, 1);
            JsonReader reader = new JsonReader(new StringReader(msgContent));
            reader.setLenient(true);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
            int expire_days=0;
            if(jsonObject.get("expired") != null) {
                expire_days=jsonObject.get("expired").getAsInt();
            }

            String fileNameStr=msgContentBean.getFile_name();

            handleFileThumb(viewHolder, fileNameStr);

            viewHolder.safeBoxFileNameStr.setText(fileNameStr);

            File file = new File(msgContentBean.getFile_path());
            if (file.exists()) {
                viewHolder.safeBoxFileContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxFileClick(view, safeBoxMessageBean);
                    }
                });
            } else {
                viewHolder.safeBoxFileContent.setOnClickListener(null);
                viewHolder.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(safeBoxMessageBean.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                }
            }

            // The size is formatted by DataGenerator.getLocaleFormatSize. A zero or negative size
            // hides the label, but INVISIBLE keeps its space in the layout.
            if (msgContentBean.getFile_size() > 0) {
                double dblSize = msgContentBean.getFile_size();
                viewHolder.safeBoxFileSizeStr.setText(DataGenerator.getLocaleFormatSize(dblSize));
                viewHolder.safeBoxFileSizeStr.setVisibility(View.VISIBLE);
            } else {
                // A size above zero sets the label back to visible on later binds of this holder.
                viewHolder.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
            }

            // Unlike the text and video cards, the sync bar here depends on whether the file is on
            // disk, not on the download status.
            if (file.exists()) {
                viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    viewHolder.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            viewHolder.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, safeBoxMessageBean);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
        }
    }


    /**
     * Fills the file card for a voice message. The shown name is built from the server time, the
     * icon is chosen from the stored voice file's own name, and taps go to onSafeBoxVoiceClick
     * only while that file exists.
     */
    private void setSafeBoxVoiceContent(String msgContent, ViewHolder viewHolder, SafeBoxMessageBean safeBoxMessageBean) {
        try {
            MsgContentBean msgContentBean = new MsgContentBean(msgContent, 3, 1);
            JsonReader reader = new JsonReader(new StringReader(msgContent));
            reader.setLenient(true);
            JsonParser parser = new JsonParser();
            int expire_days;
            JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
            if(jsonObject.get("expired") != null) {
                expire_days=jsonObject.get("expired").getAsInt();
            }

            File file = new File(msgContentBean.getVoice_path());

            // For example, if Tools.getDateTimeFileNameStr returns D for the server time, the
            // shown name is letstalk_audio_D.mp4.
            String fileNameStr= "letstalk_audio_" + Tools.getDateTimeFileNameStr(safeBoxMessageBean.getServerTime()) + ".mp4";
            viewHolder.safeBoxFileNameStr.setText(fileNameStr);

            handleFileThumb(viewHolder, file.getName());

            if (file.exists()) {
                viewHolder.safeBoxFileContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxVoiceClick(view, safeBoxMessageBean);
                    }
                });
            } else {
                viewHolder.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(safeBoxMessageBean.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                }
            }

            if (msgContentBean.getFile_size() > 0) {
                double dblSize = msgContentBean.getFile_size();
                viewHolder.safeBoxFileSizeStr.setText(DataGenerator.getLocaleFormatSize(dblSize));
            } else {
                viewHolder.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
            }

            if (file.exists()) {
                viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    viewHolder.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            viewHolder.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, safeBoxMessageBean);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
        }
    }

    /**
     * Matches by substring rather than by ending, and checks in the order written, so the first
     * match wins. For example, report.docx matches the .doc test, and a.pdf.zip contains .pdf and
     * gets the PDF icon. The tests are case-sensitive, so REPORT.PDF falls through to the generic
     * icon.
     */
    private void handleFileThumb(ViewHolder viewHolder, String fileName) {
        //set different type thumb

        if(fileName.contains(".doc") || fileName.contains(".docx")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_doc);
        }else if(fileName.contains(".pdf")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_pdf);
        }else if(fileName.contains(".rec")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_rec);
        }else if(fileName.contains(".xls")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_xls);
        }else if(fileName.contains(".zip")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_zip);
        } else if(fileName.contains(".ppt")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_files_ppt);
        }else if(fileName.contains(".txt")){
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_files_txt);
        }else{
            viewHolder.safeBoxFileImg.setImageResource(R.drawable.ic_files_file);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return mSafeBoxMessageBeanList == null ? 0 : mSafeBoxMessageBeanList.size();
    }


    @Override
    public int getItemViewType(int position) {
        // A null entry at any position is drawn as the loading row, not as a card.
        return mSafeBoxMessageBeanList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Clears the flag that the scroll listener sets, so the next scroll near the end can call
     * onLoadMore again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setItems(List<SafeBoxMessageBean> safeBoxMessageBeanList) {
        this.mSafeBoxMessageBeanList = safeBoxMessageBeanList;
        notifyDataSetChanged();
    }

    /**
     * Takes the frame at time 0 from the video and saves it next to the video as a JPEG. It stores
     * the new path in the message content, writes that content back to the database record and
     * returns the path. If saving fails, the returned and stored path is an empty string.
     */
    private String getVideoThumbPath(SafeBoxMessageBean safeBoxMessageBean) {
        MsgContentBean msgContentBean = new MsgContentBean(safeBoxMessageBean.getMsg(), 6, 1);
        String videoPath = msgContentBean.getVideo_path();
        Bitmap thumb = VideoRecordUtil.getThumbAtTime(videoPath, 0L);
        String thumbPath = getSaveImagePath(videoPath, thumb);
        msgContentBean.setThumb_path(thumbPath);
        SecureCommDBManager.getInstance(account).updateSafeBoxMessageById(safeBoxMessageBean.getId(), msgContentBean.getOriContentForce());
        return thumbPath;
    }

    /**
     * Names the thumbnail "thumb" plus the video's base name plus .jpg, in the video's folder; for
     * example, /x/clip.mp4 gives /x/thumbclip.jpg. The image is written at JPEG quality 85 and
     * replaces any existing file of that name. An IOException makes the method return an empty
     * string.
     */
    private String getSaveImagePath(String videoPath, Bitmap bmp) {
        final File srcFile = new File(videoPath);
        String thumbName = "thumb" + FilenameUtils.removeExtension(srcFile.getName()) + ".jpg";
        final File file = new File(srcFile.getParent(), thumbName);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.toString();
    }

    /**
     * A null activity fails the instanceof test and yields false.
     */
    private boolean isCurrentMainActivity(Activity activity) {
        if (activity instanceof MainActivity) {
            return true;
        }
        return false;
    }
}
