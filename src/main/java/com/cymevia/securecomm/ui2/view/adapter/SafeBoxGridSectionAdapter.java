/*
 * Feeds a staggered-grid RecyclerView with one account's saved safe-box messages. Each item gets a
 * card layout chosen from its message type (text, photo, video, file or voice), and the adapter
 * also builds full-width section headers and a loading row. Binding reads each bean's JSON content
 * string and shows the local file when it exists. When the file is missing, binding shows a
 * placeholder, calls SyncKeepModel's downloadUnFinishedSafeBoxFileTask and, with
 * ENABLE_SAFEBOX_CLOUD on, shows a sync spinner; the media and file binders delete a bean's
 * database row when reading its content throws. Clicks go to one OnItemClickListener, and
 * scrolling near the end calls an OnLoadMoreListener until setLoaded clears isLoading. The adapter
 * holds the caller's list object, so add, remove and setItems change that list and then notify the
 * view.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class SafeBoxGridSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SummaryChatCardAdapter";
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; each value
     * maps to exactly one layout and one holder class, so the values only need to be distinct.
     */
    private final int VIEW_SECTION = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_PHOTO_ITEM = 2;
    private final int VIEW_TYPE_VIDEO_ITEM = 3;
    private final int VIEW_TYPE_TEXT_ITEM = 4;
    private final int VIEW_TYPE_FILE_ITEM = 5;

    /**
     * Passed as a string to ImageCache.getBitmap when loading avatar thumbnails for the combined
     * card.
     */
    private static final int thumbSize = 46;

    /**
     * The caller's list itself, not a copy; every bind indexes into it, so its size must not
     * change without a matching notify call.
     */
    private List<SafeBoxMessageBean> mSafeBoxMessageBeanList;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when a load-more request fires and cleared only by setLoaded, so the scroll listener
     * asks for at most one page at a time.
     */
    private boolean isLoading = false;
    private SecureCommDBManager dbManager;
    private String account;
    /**
     * How close to the end, in positions, the scroll may reach before the next page is requested;
     * setLoadMore has a worked case.
     */
    private int visibleThreshold = 5;
    /**
     * Scratch values overwritten on every scroll callback in setLoadMore and not read anywhere
     * else.
     */
    private int lastVisibleItems[];
    private int totalItemCount;
    /**
     * Supplies the text_sent label that starts the send-time line on the combined card.
     */
    private ResourceProvider mResourceProvider;

    /**
     * The database manager is fetched once for the given account, so one adapter serves one
     * account for its whole life; a null item list is read as empty by getItemCount.
     */
    public SafeBoxGridSectionAdapter(List<SafeBoxMessageBean> items, String account) {
        super();
        mResourceProvider = SecureCommApplication.getInstance().getResourceProvider();
        this.account = account;
        mSafeBoxMessageBeanList = items;
        dbManager = SecureCommDBManager.getInstance(account);
    }

    /**
     * Inserts into the shared list and animates one insertion; position must lie between 0 and the
     * current size, or List.add throws IndexOutOfBoundsException.
     */
    public void add(int position, SafeBoxMessageBean postBean) {
        mSafeBoxMessageBeanList.add(position, postBean);
        notifyItemInserted(position);
    }

    public void remove(SafeBoxMessageBean postBean) {
        if (mSafeBoxMessageBeanList == null) {
            return;
        }

        // Lookup uses equals, so the first bean equal to postBean is removed; -1 means the bean is
        // absent and nothing is notified.
        int position = mSafeBoxMessageBeanList.indexOf(postBean);
        if (position > -1) {
            mSafeBoxMessageBeanList.remove(position);
            notifyItemRemoved(position);
            // Asks for a rebind starting at the removed index, with the new list size passed as
            // the item count.
            notifyItemRangeChanged(position, mSafeBoxMessageBeanList.size());
        }
    }

    /**
     * Message type is checked before the section flag, so a bean flagged as a section but typed 0,
     * 2, 3, 6 or 8 is drawn as a content card. Examples: type 6 gives VIEW_TYPE_VIDEO_ITEM, and
     * type 5 with section set gives VIEW_SECTION. Type 5 without the flag gives VIEW_TYPE_LOADING.
     * Types 3 and 8 share the file card and are told apart again in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int msgType = mSafeBoxMessageBeanList.get(position).getMessageType();
        if (msgType == 0) return VIEW_TYPE_TEXT_ITEM;
        else if (msgType == 2) return VIEW_TYPE_PHOTO_ITEM;
        else if (msgType == 3 || msgType == 8) return VIEW_TYPE_FILE_ITEM;
        else if (msgType == 6) return VIEW_TYPE_VIDEO_ITEM;
        else if (mSafeBoxMessageBeanList.get(position).section) return VIEW_SECTION;
        else return VIEW_TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false because RecyclerView attaches item views
        // itself; getItemViewType only returns the six constants, so each call is served by one of
        // these branches.
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_SECTION) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board_card_calendar_section, parent, false);
            vh = new SectionViewHolder(v);
        } else if (viewType == VIEW_TYPE_PHOTO_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_box_photo_card, parent, false);
            vh = new PhotoViewHolder(v);
        } else if (viewType == VIEW_TYPE_VIDEO_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_box_video_card, parent, false);
            vh = new VideoViewHolder(v);
        } else if (viewType == VIEW_TYPE_TEXT_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_box_text_card, parent, false);
            vh = new TextViewHolder(v);
        } else if (viewType == VIEW_TYPE_FILE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safe_box_file_card, parent, false);
            vh = new FileViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            vh = new ViewHolderLoading(v);
        } else
            vh = null;
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bean is read once per bind and captured by the click lambdas set below, so a click
        // reports the bean that was bound to that card.
        SafeBoxMessageBean item = mSafeBoxMessageBeanList.get(position);

        // Holders are told apart by class, and each branch touches only the views its layout has.
        // Each branch catches its own exceptions, so one bad bean does not stop the bind, and the
        // span setting at the end still runs.
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            // Recycled holders keep the previous bean's visibility, so every content area is
            // hidden first and handleContentByMsgType shows only the one this type needs.
            clearAllContent(vh);
            try {
                // One-to-one items find the contact through the chat room, while group items look
                // up the sender's account directly. In both cases the account's own messages show
                // the stored nickname and its own avatar. A null chat room leaves sender and
                // avatar untouched; if a contact lookup returns null, the call on it throws and
                // the catch below skips the rest of this card.
                if (!item.isGroup()) {
                    ChatRoom chatRoom = dbManager.getChatRoomByID(item.getChatRoomId());
                    if (chatRoom != null) {
                        Contact contact = dbManager.getContactById(chatRoom.getContactId());
                        if (item.getSender().equals(account)) {
                            vh.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                            setOwnChatRoomThumbView(vh);
                        } else {
                            vh.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                            setChatRoomThumbView(contact, vh);
                        }
                    }
                } else {
                    if (item.getSender().equals(account)) {
                        vh.safeBoxSenderTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                        setOwnChatRoomThumbView(vh);
                    } else {
                        Contact contact = dbManager.getContactByAccountName(item.getSender());
                        vh.safeBoxSenderTxt.setText(contact.getNameForDisplay());
                        setChatRoomThumbView(contact, vh);
                    }
                }

                // Empty for one-to-one items and for groups whose info is missing; otherwise it is
                // the group name plus a space, so the line reads group name, space, the text_sent
                // string, ': ', then the formatted server time.
                String groupName = "";
                if (item.isGroup()) {
                    GroupInfo groupInfo = dbManager.getGroupInfoById(item.getChatRoomId());
                    if (groupInfo != null) {
                        groupName = groupInfo.getGroupName() + " ";
                    }
                }

                String sentLabel = groupName + mResourceProvider.getString(R.string.text_sent);
                String sendDateTime = MessageDateTimeConverter.getDetailDateTimeString(item.getServerTime());
                String sendTimeStr = sentLabel + ": " + sendDateTime;

                vh.safeBoxSendTimeTxt.setText(sendTimeStr);
                // The save time uses the bean's own time field, while the send line above uses the
                // server time.
                String saveTimeStr = MessageDateTimeConverter.getDetailDateTimeString(item.getTime());
                vh.safeBoxSaveTimeTxt.setText(saveTimeStr);

                handleContentByMsgType(vh, item);

                // The more button is shown only when the app's current activity is a MainActivity;
                // any other host hides it with GONE.
                int visible = isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity()) ? View.VISIBLE : View.GONE;
                vh.moreBtn.setVisibility(visible);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder vh = (PhotoViewHolder) holder;
            try {
                String timeDisplay = MessageDateTimeConverter.getDetailDateTimeString(item.getTime());
                vh.safeBoxSaveTimeTxt.setText(timeDisplay);
                // Photo and video cards set the save time to white; text and file cards keep the
                // colour from their layout.
                vh.safeBoxSaveTimeTxt.setTextColor(ContextCompat.getColor(vh.holderContext, R.color.colorWhite));

                int visible = isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity()) ? View.VISIBLE : View.GONE;
                vh.moreBtn.setVisibility(visible);

                handleSafeBoxImageContent((PhotoViewHolder) holder, item);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder vh = (VideoViewHolder) holder;
            try {
                String timeDisplay = MessageDateTimeConverter.getDetailDateTimeString(item.getTime());
                vh.safeBoxSaveTimeTxt.setText(timeDisplay);
                vh.safeBoxSaveTimeTxt.setTextColor(ContextCompat.getColor(vh.holderContext, R.color.colorWhite));

                int visible = isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity()) ? View.VISIBLE : View.GONE;
                vh.moreBtn.setVisibility(visible);

                handleSafeBoxVideoContent((VideoViewHolder) holder, item);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if (holder instanceof TextViewHolder) {
            TextViewHolder vh = (TextViewHolder) holder;
            try {
                String timeDisplay = MessageDateTimeConverter.getDetailDateTimeString(item.getTime());
                vh.safeBoxSaveTimeTxt.setText(timeDisplay);

                int visible = isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity()) ? View.VISIBLE : View.GONE;
                vh.moreBtn.setVisibility(visible);

                handleSafeBoxTextContent((TextViewHolder) holder, item);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if (holder instanceof FileViewHolder) {
            FileViewHolder vh = (FileViewHolder) holder;
            try {
                String timeDisplay = MessageDateTimeConverter.getDetailDateTimeString(item.getTime());
                vh.safeBoxSaveTimeTxt.setText(timeDisplay);

                int visible = isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity()) ? View.VISIBLE : View.GONE;
                vh.moreBtn.setVisibility(visible);

                // The file card serves both type 3 and type 8, as getItemViewType maps them
                // together; type 3 goes to the voice binder and anything else to the file binder.
                if (item.getMessageType() == 3) {
                    setSafeBoxVoiceContent(item.getMsg(), vh, item);
                } else {
                    handleSafeBoxFileContent((FileViewHolder) holder, item);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).title_section.setText(item.getMsg());

        } else if (holder instanceof ViewHolderLoading) {
            ((ViewHolderLoading) holder).progressBar.setIndeterminate(true);
        }

        // Section beans span every column of the staggered grid and all other beans take one
        // column. The cast needs the RecyclerView to use a StaggeredGridLayoutManager. Both
        // branches set the flag, so a recycled view never keeps a stale span.
        if (item.section) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        } else {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(false);
        }
    }

    /**
     * Fills the content area of the combined ViewHolder card. Only types 0, 2, 6 and 8 have a
     * case; any other type, including 3, leaves every content view hidden by clearAllContent. Each
     * case makes its view visible before filling it, and a failure is printed and recorded to
     * Crashlytics, so the rest of the card stays bound.
     */
    private void handleContentByMsgType(SafeBoxGridSectionAdapter.ViewHolder vh, SafeBoxMessageBean item) {
        String msgBeanStr = item.getMsg();
        int msgType = item.getMessageType();
        switch (msgType) {
            case 0:
                try {
                    vh.safeBoxMsgContentTxt.setVisibility(View.VISIBLE);
                    this.setSafeBoxMsgContent(msgBeanStr, vh, item);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    vh.safeBoxImageContentImg.setVisibility(View.VISIBLE);
                    this.setSafeBoxImageContent(msgBeanStr, vh, item);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    vh.safeBoxFileContent.setVisibility(View.VISIBLE);
                    this.setSafeBoxFileContent(msgBeanStr, vh, item);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    vh.safeBoxVideoContent.setVisibility(View.VISIBLE);
                    this.setSafeBoxVideoContent(msgBeanStr, vh, item);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * The text is taken through MsgContentBean instead of showing the raw string. Both listeners
     * check mOnItemClickListener at click time, so a listener set after binding still receives the
     * click.
     */
    private void setSafeBoxMsgContent(String msgBeanStr, ViewHolder vh, SafeBoxMessageBean item) {
        int msgType = item.getMessageType();
        String msgContent = item.getMsg();
        MsgContentBean mMsgContentBean = new MsgContentBean(msgContent, msgType, 0);
        vh.safeBoxMsgContentTxt.setText(mMsgContentBean.getMsg());
        vh.safeBoxMsgContentTxt.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onSafeBoxTextClick(view, item);
            }
        });
        vh.moreBtn.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onMoreClick(view, item);
            }
        });

        // Spinner rule shared by the text binders: it is hidden when the download status is 100,
        // and otherwise shown only when ENABLE_SAFEBOX_CLOUD is on.
        if (item.getDownLoadStatus() == 100) {
            vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
        } else if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
            vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
        } else {
            vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden content areas take no space in the card.
     */
    private void clearAllContent(SafeBoxGridSectionAdapter.ViewHolder vh) {
        vh.safeBoxImageContentImg.setVisibility(View.GONE);
        vh.safeBoxMsgContentTxt.setVisibility(View.GONE);
        vh.safeBoxVideoContent.setVisibility(View.GONE);
        vh.safeBoxFileContent.setVisibility(View.GONE);
    }

    /**
     * Own avatar: the cached "l" thumbnail at thumbSize is used when a thumb key is stored and its
     * file exists. If either is missing, or the cache returns null, it falls back to
     * ImageCache.getPhoto with the account and nickname.
     */
    private void setOwnChatRoomThumbView(SafeBoxGridSectionAdapter.ViewHolder vh) {
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bmp != null) {
                vh.avatarImg.setImageBitmap(bmp);
            } else {
                bmp = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                vh.avatarImg.setImageBitmap(bmp);
            }
        } else {
            Bitmap bmp = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            vh.avatarImg.setImageBitmap(bmp);
        }
    }

    /**
     * Contact avatar, with the same fallback order as setOwnChatRoomThumbView. It differs in using
     * the contact's "s" thumbnail, checking the photo key for null as well as empty, and testing
     * the file with PictureUtil.checkPhotoExists.
     */
    private void setChatRoomThumbView(Contact contact, SafeBoxGridSectionAdapter.ViewHolder vh) {
        if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            Bitmap bmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bmp != null) {
                vh.avatarImg.setImageBitmap(bmp);
            } else {
                bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                vh.avatarImg.setImageBitmap(bmp);
            }
        } else {
            Bitmap bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            vh.avatarImg.setImageBitmap(bmp);
        }
    }

    /**
     * Image content for the combined card, parsed with a lenient JsonReader so loosely formed
     * content still reads; getAsJsonObject throws when the top-level value is not an object, which
     * sends the bind to the catch.
     */
    private void setSafeBoxImageContent(String msgBeanStr, ViewHolder vh, SafeBoxMessageBean item) {
        try {
            boolean isImageLoaded = false;
            JsonReader jsonreader = new JsonReader(new StringReader(msgBeanStr));
            jsonreader.setLenient(true);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonreader).getAsJsonObject();
            new MsgContentBean(msgBeanStr, 2, 1);

            // Without an image_path key nothing is drawn and isImageLoaded stays false, so the
            // spinner rule below treats the card as not yet synced.
            if (jsonObject.has("image_path")) {
                File image_path = new File(jsonObject.get("image_path").getAsString());

                if (image_path.exists()) {
                    isImageLoaded = true;

                    String imagePath = image_path.getPath();

                    Tools.displayImageFromFilePath(vh.holderContext, vh.safeBoxImageContentImg, imagePath);

                    vh.safeBoxImageContentImg.setOnClickListener(view -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onSafeBoxImageClick(view, imagePath, item);
                        }
                    });
                } else {
                    // Missing file: a placeholder colour is shown, and a download task is queued
                    // only when the bean's id is not already in the account's unfinished list.
                    vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                    if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                        SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                    }
                }
            }

            if (isImageLoaded) {
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                    // While the spinner shows, the image click is removed, so a recycled view does
                    // not open an earlier bean's image.
                    vh.safeBoxImageContentImg.setOnClickListener(null);
                } else {
                    vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            // Any failure, such as content that is not a JSON object, deletes this bean's row from
            // the account's database; the adapter's list and the displayed card are not changed
            // here.
            e.printStackTrace();
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }

    }

    /**
     * Video content for the combined card. The thumbnail path comes from the content; when it is
     * empty, a frame is made by getVideoThumbPath, which can still return an empty path when the
     * video file is missing.
     */
    private void setSafeBoxVideoContent(String msgBeanStr, ViewHolder vh, SafeBoxMessageBean item) {
        try {
            int msgType = 6;
            MsgContentBean videoContentBean = new MsgContentBean(msgBeanStr, msgType, 1);

            File thumb_path = new File(videoContentBean.getThumb_path());

            String thumbImgPath = thumb_path.getPath();

            if (thumbImgPath.isEmpty()) {
                thumbImgPath = getVideoThumbPath(item);
            }

            Tools.displayImageFromFilePath(vh.holderContext, vh.safeBoxVideoImg, thumbImgPath);

            File video_path = new File(videoContentBean.getVideo_path());


            // The video click is set only when the file is on disk. Otherwise the placeholder
            // colour goes on the image view, and a download is queued unless the id is already
            // listed as unfinished.
            if (video_path.exists()) {
                vh.safeBoxVideoContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxVideoClick(view, item);
                    }
                });
            } else {
                vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                }
            }

            // Duration is in milliseconds. For example, 125000 gives totalSecs 125, minutes 2 and
            // seconds 5, shown as 02:05. 3725000 gives 62:05, because minutes are never folded
            // into hours. Zero or less hides the label with GONE.
            if (videoContentBean.getVideo_duration() > 0) {
                long totalSecs = (int) (videoContentBean.getVideo_duration() / 1000);
                int minutes = (int) (videoContentBean.getVideo_duration() / 1000 / 60);
                long seconds = totalSecs % 60;

                String durationTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

                vh.safeBoxVideoDuration.setVisibility(View.VISIBLE);

                vh.safeBoxVideoDuration.setText(durationTime);
            } else {
                vh.safeBoxVideoDuration.setVisibility(View.GONE);
            }

            // Status 100 shows the play icon and hides the spinner. Otherwise, with
            // ENABLE_SAFEBOX_CLOUD on, the icon is hidden and the spinner shown; with it off, the
            // icon view stays visible and the spinner hidden.
            if (item.getDownLoadStatus() == 100) {
                vh.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                vh.safeBoxVideoStatus.setImageResource(R.drawable.img_video_play);
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                vh.safeBoxVideoStatus.setVisibility(View.INVISIBLE);
                vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
            } else {
                vh.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            }

            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            // The error goes to the log and Crashlytics before the row is deleted; unlike the
            // image binder, no stack trace is printed here.
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }

    }

    /**
     * File content for the combined card. MsgContentBean supplies the name, path and size, and the
     * raw JSON is parsed a second time only to read "expired".
     */
    private void setSafeBoxFileContent(String msgBeanStr, ViewHolder vh, SafeBoxMessageBean item) {
        try {
            int msgType = 8;
            MsgContentBean fileContentBean = new MsgContentBean(msgBeanStr, msgType, 1);

            JsonReader jsonreader = new JsonReader(new StringReader(msgBeanStr));
            jsonreader.setLenient(true);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonreader).getAsJsonObject();
            // The value is read and dropped, so the only effect is that a non-integer value makes
            // getAsInt throw, which sends the bind to the catch and deletes the row.
            if (jsonObject.get("expired") != null) {
                jsonObject.get("expired").getAsInt();
            }

            String fileName = fileContentBean.getFile_name();

            // The icon is chosen from the file name by Tools.getFileIconResourceBig, not by
            // handleFileThumb.
            vh.safeBoxFileImg.setImageResource(Tools.getFileIconResourceBig(fileName));
            vh.safeBoxFileNameStr.setText(fileName);

            File file_path = new File(fileContentBean.getFile_path());

            if (file_path.exists()) {
                vh.safeBoxFileContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxFileClick(view, item);
                    }
                });
            } else {
                vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                }
            }

            // Sizes of zero or less hide the size text with INVISIBLE, which keeps its space in
            // the layout.
            if (fileContentBean.getFile_size() > 0) {
                String sizeStr = DataGenerator.getLocaleFormatSize(fileContentBean.getFile_size());
                vh.safeBoxFileSizeStr.setText(sizeStr);
            } else {
                vh.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
            }

            // Here the spinner depends on whether the file is on disk, not on the download status
            // that the text and video binders check.
            if (file_path.exists()) {
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                } else {
                    vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }
    }

    /**
     * Voice content on the file card. The displayed name is built from the server time rather than
     * read from the content: "letstalk_audio_" plus Tools.getDateTimeFileNameStr of the server
     * time plus ".mp4". The icon follows the real voice file's name.
     */
    private void setSafeBoxVoiceContent(String msgBeanStr, FileViewHolder vh, SafeBoxMessageBean item) {
        try {
            int msgType = 3;
            MsgContentBean voiceContentBean = new MsgContentBean(msgBeanStr, msgType, 1);

            JsonReader jsonreader = new JsonReader(new StringReader(msgBeanStr));
            jsonreader.setLenient(true);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonreader).getAsJsonObject();
            if (jsonObject.get("expired") != null) {
                jsonObject.get("expired").getAsInt();
            }

            File file_path = new File(voiceContentBean.getVoice_path());

            String voiceFileName = "letstalk_audio_" + Tools.getDateTimeFileNameStr(item.getServerTime()) + ".mp4";
            vh.safeBoxFileNameStr.setText(voiceFileName);

            vh.safeBoxFileImg.setImageResource(Tools.getFileIconResourceBig(file_path.getName()));

            if (file_path.exists()) {
                vh.safeBoxFileContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxVoiceClick(view, item);
                    }
                });
            } else {
                // Clearing the listener stops a recycled card from opening another bean's voice
                // file while this one is missing.
                vh.safeBoxFileContent.setOnClickListener(null);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                }
            }

            if (voiceContentBean.getFile_size() > 0) {
                String sizeStr = DataGenerator.getLocaleFormatSize(voiceContentBean.getFile_size());
                vh.safeBoxFileSizeStr.setText(sizeStr);
                // Visibility is set back here because a recycled holder may have hidden the size
                // for an earlier bean with no size.
                vh.safeBoxFileSizeStr.setVisibility(View.VISIBLE);
            } else {
                vh.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
            }

            if (file_path.exists()) {
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                } else {
                    vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }

    }

    /**
     * Picks an icon by substring match, tested in order so the first hit wins. For example,
     * "report.pdf.zip" contains ".pdf" and gets the pdf icon, ".xlsx" matches ".xls" and ".pptx"
     * matches ".ppt". A path with no match gets the generic file icon.
     */
    private void handleFileThumb(ViewHolder vh, String imgPathName) {
        if (imgPathName.contains(".doc") || imgPathName.contains(".docx")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_doc);
        } else if (imgPathName.contains(".pdf")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_pdf);
        } else if (imgPathName.contains(".rec")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_rec);
        } else if (imgPathName.contains(".xls")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_xls);
        } else if (imgPathName.contains(".zip")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_zip);
        } else if (imgPathName.contains(".ppt")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_ppt);
        } else if (imgPathName.contains(".txt")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_txt);
        } else {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_file);
        }
    }

    /**
     * Same mapping as the overload above, but for the file card holder; the two need the same
     * change whenever an icon is added.
     */
    private void handleFileThumb(FileViewHolder vh, String imgPathName) {
        if (imgPathName.contains(".doc") || imgPathName.contains(".docx")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_doc);
        } else if (imgPathName.contains(".pdf")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_pdf);
        } else if (imgPathName.contains(".rec")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_rec);
        } else if (imgPathName.contains(".xls")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_xls);
        } else if (imgPathName.contains(".zip")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_img_file_zip);
        } else if (imgPathName.contains(".ppt")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_ppt);
        } else if (imgPathName.contains(".txt")) {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_txt);
        } else {
            vh.safeBoxFileImg.setImageResource(R.drawable.ic_files_file);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any data arrives.
        return mSafeBoxMessageBeanList == null ? 0 : mSafeBoxMessageBeanList.size();
    }

    /**
     * Callbacks fired by the listeners set while binding; each passes the bean bound to that card,
     * and onSafeBoxImageClick also gets the image path that was found on disk.
     */
    public interface OnItemClickListener {
        void onMoreClick(View view, SafeBoxMessageBean postMessageBean);

        void onSafeBoxTextClick(View view, SafeBoxMessageBean postMessageBean);

        void onSafeBoxImageClick(View view, String imgPath, SafeBoxMessageBean postMessageBean);

        void onSafeBoxVideoClick(View view, SafeBoxMessageBean postMessageBean);

        void onSafeBoxFileClick(View view, SafeBoxMessageBean postMessageBean);

        void onSafeBoxVoiceClick(View view, SafeBoxMessageBean postMessageBean);
    }

    /**
     * Replaces any earlier click listener; lambdas already attached to views read this field at
     * click time, so they use the new listener as well.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Clicks after this do nothing, because every click lambda checks the field for null first.
     */
    public void removeOnItemClickListener() {
        this.mOnItemClickListener = null;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Only the first listener is kept; to swap it, call removeOnLoadMoreListener first.
     */
    public void setOnLoadMoreListener(final OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * Lets setOnLoadMoreListener accept a new listener; isLoading is left as it is.
     */
    public void removeOnLoadMoreListener() {
        this.onLoadMoreListener = null;
    }

    /**
     * The RecyclerView's layout manager must be a StaggeredGridLayoutManager or the cast throws
     * ClassCastException; each call adds another scroll listener to the view.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = staggeredGridLayoutManager.getItemCount();
                // Passing null makes the layout manager allocate a new array holding one position
                // per span.
                lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(null);

                // Only the first span's last visible position is compared. Example: 40 items with
                // span 0 showing up to position 36 gives 40 <= 41, so a page is requested. With 20
                // items and position 10 it is 20 <= 15, so nothing happens. isLoading turns true
                // even with no listener, which blocks later requests until setLoaded.
                if (!isLoading && totalItemCount <= lastVisibleItems[0] + visibleThreshold) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Call after the requested page has been added to the list, so the next scroll near the end
     * can ask again.
     */
    public void setLoaded() {
        this.isLoading = false;
    }

    /**
     * Holder for the combined card, which shows the sender, avatar, send and save times and one
     * content area. Its spinner field is bound to the safeBoxVideoSyncProgress id, and any id the
     * layout lacks leaves that field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context holderContext;
        ImageView avatarImg;
        TextView safeBoxSenderTxt;
        TextView safeBoxSendTimeTxt;
        TextView safeBoxSaveTimeTxt;
        ImageView safeBoxImageContentImg;
        TextView safeBoxMsgContentTxt;
        ConstraintLayout safeBoxVideoContent;
        ImageView safeBoxVideoImg;
        ImageView safeBoxVideoStatus;
        TextView safeBoxVideoDuration;
        ProgressBar safeBoxSyncProgress;
        ConstraintLayout safeBoxFileContent;
        ImageView safeBoxFileImg;
        TextView safeBoxFileNameStr;
        TextView safeBoxFileSizeStr;
        ImageButton moreBtn;

        public ViewHolder(View v) {
            super(v);
            holderContext = v.getContext();
            avatarImg = v.findViewById(R.id.postCreatorImg);
            safeBoxSenderTxt = v.findViewById(R.id.postCreatorTxt);
            safeBoxSendTimeTxt = v.findViewById(R.id.postCreateTimeTxt);
            safeBoxSaveTimeTxt = v.findViewById(R.id.safeBoxSaveTimeTxt);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxImageContentImg = v.findViewById(R.id.safeBoxImageContentImg);
            safeBoxMsgContentTxt = v.findViewById(R.id.safeBoxMsgContentTxt);
            safeBoxVideoContent = v.findViewById(R.id.safeBoxVideoContent);
            safeBoxVideoImg = v.findViewById(R.id.safeBoxVideoImg);
            safeBoxVideoStatus = v.findViewById(R.id.safeBoxVideoStatus);
            safeBoxVideoDuration = v.findViewById(R.id.safeBoxVideoDuration);
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxVideoSyncProgress);
            safeBoxFileContent = v.findViewById(R.id.safeBoxFileContent);
            safeBoxFileImg = v.findViewById(R.id.safeBoxFileImg);
            safeBoxFileNameStr = v.findViewById(R.id.safeBoxFileNameStr);
            safeBoxFileSizeStr = v.findViewById(R.id.safeBoxFileSizeStr);
        }
    }

    /**
     * Inner holder for the loading row, whose progress bar onBindViewHolder sets to indeterminate.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Swaps in the caller's list and redraws every row with notifyDataSetChanged, which skips item
     * animations; a null list shows no rows.
     */
    public void setItems(List<SafeBoxMessageBean> items) {
        this.mSafeBoxMessageBeanList = items;
        notifyDataSetChanged();
    }

    /**
     * Section header row; its title is the bean's msg text, and onBindViewHolder makes the row
     * span the full width.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title_section;

        public SectionViewHolder(View view) {
            super(view);
            title_section = view.findViewById(R.id.title_section);
        }
    }

    /**
     * Makes and stores a video thumbnail. It returns an empty path when the video file is missing.
     * Otherwise it grabs the frame at time 0, writes it through getSaveImagePath, and saves the
     * content with the new thumb_path to this id's database row, so a later load of that row finds
     * the path set. The bean held in the adapter's list is not modified here.
     */
    private String getVideoThumbPath(SafeBoxMessageBean item) {
        int msgType = 6;
        MsgContentBean videoContentBean = new MsgContentBean(item.getMsg(), msgType, 1);

        String tmpVideoPlayPath = videoContentBean.getVideo_path();

        String thumbImgPath = "";

        if (!new File(tmpVideoPlayPath).exists()) {
            return thumbImgPath;
        }

        Bitmap bitmap = VideoRecordUtil.getThumbAtTime(tmpVideoPlayPath, 0L);

        thumbImgPath = getSaveImagePath(tmpVideoPlayPath, bitmap);

        videoContentBean.setThumb_path(thumbImgPath);

        SecureCommDBManager.getInstance(account).updateSafeBoxMessageById(item.getId(), videoContentBean.getOriContentForce());

        return thumbImgPath;
    }

    // Writes the frame as "thumb<video name>.jpg" next to the video file
    private String getSaveImagePath(String tmpVideoPlayPath, Bitmap bitmap) {
        File sourceFile = new File(tmpVideoPlayPath);
        String fileName = "thumb" + FilenameUtils.removeExtension(sourceFile.getName()) + ".jpg";
        File targetFile = new File(sourceFile.getParent(), fileName);

        // JPEG at quality 85. An IOException is printed and an empty path is returned, so the
        // thumbnail is made again on a later bind. A null bitmap throws
        // NullPointerException, which is not caught here.
        try (FileOutputStream out = new FileOutputStream(targetFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return targetFile.toString();
    }

    /**
     * instanceof is false for null, so having no current activity also hides the more button.
     */
    private boolean isCurrentMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }

    /**
     * Holder for the text card; onBindViewHolder puts its click on the whole safeBoxContent frame
     * rather than on the text view.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder {
        Context holderContext;
        FrameLayout safeBoxContent;
        TextView safeBoxSaveTimeTxt;
        ImageButton moreBtn;
        TextView safeBoxMsgContentTxt;
        ProgressBar safeBoxSyncProgress;

        public TextViewHolder(View v) {
            super(v);
            holderContext = v.getContext();
            safeBoxContent = v.findViewById(R.id.safeBoxContent);
            safeBoxSaveTimeTxt = v.findViewById(R.id.safeBoxSaveTimeTxt);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxMsgContentTxt = v.findViewById(R.id.safeBoxMsgContentTxt);
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxVideoSyncProgress);
        }
    }

    /**
     * Photo card binder, the counterpart of setSafeBoxImageContent for the photo holder. Clicks go
     * on the whole safeBoxContent frame, and a missing image_path key also shows the placeholder
     * colour. The more button is tinted white.
     */
    private void handleSafeBoxImageContent(PhotoViewHolder vh, SafeBoxMessageBean item) {
        String msgBeanStr = item.getMsg();
        try {
            boolean isImageLoaded = false;
            JsonReader jsonreader = new JsonReader(new StringReader(msgBeanStr));
            jsonreader.setLenient(true);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonreader).getAsJsonObject();
            new MsgContentBean(msgBeanStr, 2, 1);

            if (jsonObject.has("image_path")) {
                File image_path = new File(jsonObject.get("image_path").getAsString());

                if (image_path.exists()) {
                    isImageLoaded = true;

                    String imagePath = image_path.getPath();

                    Tools.displayImageFromFilePath(vh.holderContext, vh.safeBoxImageContentImg, imagePath);

                    vh.safeBoxContent.setOnClickListener(view -> {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onSafeBoxImageClick(view, imagePath, item);
                        }
                    });
                } else {
                    vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                    if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                        SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                    }
                }
            } else {
                vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
            }

            if (isImageLoaded) {
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                    vh.safeBoxContent.setOnClickListener(null);
                } else {
                    vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            // The more icon is recoloured on every bind; the text and file cards keep the icon
            // from their layout.
            vh.moreBtn.setImageDrawable(Tools.getVectorDrawableWithColor(R.color.colorWhite, R.drawable.ic_icon_navigation_more_android));
            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }

    }

    /**
     * Holder for the photo card; its spinner comes from the safeBoxSyncProgress id.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        Context holderContext;
        FrameLayout safeBoxContent;
        ImageView safeBoxImageContentImg;
        TextView safeBoxSaveTimeTxt;
        ImageButton moreBtn;
        ProgressBar safeBoxSyncProgress;

        public PhotoViewHolder(View v) {
            super(v);
            holderContext = v.getContext();
            safeBoxContent = v.findViewById(R.id.safeBoxContent);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxSaveTimeTxt = v.findViewById(R.id.safeBoxSaveTimeTxt);
            safeBoxImageContentImg = v.findViewById(R.id.safeBoxImageContentImg);
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxSyncProgress);
        }
    }

    /**
     * Text card binder with the same spinner rule as setSafeBoxMsgContent, and the text click on
     * the whole content frame. It has no try block, so an exception here is caught by
     * onBindViewHolder and nothing is deleted.
     */
    private void handleSafeBoxTextContent(TextViewHolder vh, SafeBoxMessageBean item) {
        String msgContent = item.getMsg();
        int msgType = item.getMessageType();
        MsgContentBean msgContentBean = new MsgContentBean(msgContent, msgType, 0);
        vh.safeBoxMsgContentTxt.setText(msgContentBean.getMsg());
        vh.moreBtn.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onMoreClick(view, item);
            }
        });

        if (item.getDownLoadStatus() == 100) {
            vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
        } else if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
            vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
        } else {
            vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
        }

        vh.safeBoxContent.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onSafeBoxTextClick(view, item);
            }
        });
    }

    /**
     * Holder for the video card; safeBoxImageContentImg only receives the placeholder colour when
     * the video file is missing.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        Context holderContext;
        FrameLayout safeBoxContent;
        ImageButton moreBtn;
        ImageView safeBoxImageContentImg;
        TextView safeBoxSaveTimeTxt;
        ConstraintLayout safeBoxVideoContent;
        ImageView safeBoxVideoImg;
        ImageView safeBoxVideoStatus;
        TextView safeBoxVideoDuration;
        ProgressBar safeBoxSyncProgress;

        public VideoViewHolder(View v) {
            super(v);
            holderContext = v.getContext();
            safeBoxContent = v.findViewById(R.id.safeBoxContent);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxImageContentImg = v.findViewById(R.id.safeBoxImageContentImg);
            safeBoxSaveTimeTxt = v.findViewById(R.id.safeBoxSaveTimeTxt);
            safeBoxVideoContent = v.findViewById(R.id.safeBoxVideoContent);
            safeBoxVideoImg = v.findViewById(R.id.safeBoxVideoImg);
            safeBoxVideoStatus = v.findViewById(R.id.safeBoxVideoStatus);
            safeBoxVideoDuration = v.findViewById(R.id.safeBoxVideoDuration);
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxSyncProgress);
        }
    }

    /**
     * Video card binder that follows the same flow and duration format as setSafeBoxVideoContent;
     * here the click sits on the safeBoxContent frame and is cleared when the video file is
     * missing.
     */
    private void handleSafeBoxVideoContent(VideoViewHolder vh, SafeBoxMessageBean item) {
        try {
            String msgContent = item.getMsg();
            int msgType = 6;
            MsgContentBean videoContentBean = new MsgContentBean(msgContent, msgType, 1);

            File thumb_path = new File(videoContentBean.getThumb_path());

            String thumbImgPath = thumb_path.getPath();

            // An empty thumb path in the content makes this bind extract a frame from the video
            // and update the database row.
            if (thumbImgPath.isEmpty()) {
                thumbImgPath = getVideoThumbPath(item);
            }

            Tools.displayImageFromFilePath(vh.holderContext, vh.safeBoxVideoImg, thumbImgPath);

            File video_path = new File(videoContentBean.getVideo_path());


            if (video_path.exists()) {
                vh.safeBoxContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxVideoClick(view, item);
                    }
                });
            } else {
                // Removing the listener keeps a recycled card from opening another bean's video
                // while this file is missing.
                vh.safeBoxContent.setOnClickListener(null);
                vh.safeBoxImageContentImg.setImageResource(R.color.colorBlackAlpha_DE);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                }
            }

            if (videoContentBean.getVideo_duration() > 0) {
                long totalSecs = (int) (videoContentBean.getVideo_duration() / 1000);
                int minutes = (int) (videoContentBean.getVideo_duration() / 1000 / 60);
                long seconds = totalSecs % 60;

                String durationTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

                vh.safeBoxVideoDuration.setVisibility(View.VISIBLE);

                vh.safeBoxVideoDuration.setText(durationTime);
            } else {
                vh.safeBoxVideoDuration.setVisibility(View.GONE);
            }

            if (item.getDownLoadStatus() == 100) {
                vh.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                vh.safeBoxVideoStatus.setImageResource(R.drawable.img_video_play);
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                vh.safeBoxVideoStatus.setVisibility(View.INVISIBLE);
                vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
            } else {
                vh.safeBoxVideoStatus.setVisibility(View.VISIBLE);
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            }

            vh.moreBtn.setImageDrawable(Tools.getVectorDrawableWithColor(R.color.colorWhite, R.drawable.ic_icon_navigation_more_android));
            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }

    }

    /**
     * File card binding for type 8; type 3 on the file card goes to setSafeBoxVoiceContent. A
     * non-numeric "expired" value or any other exception deletes the message from the database.
     */
    private void handleSafeBoxFileContent(FileViewHolder vh, SafeBoxMessageBean item) {
        String msgBeanStr = item.getMsg();
        try {
            int msgType = 8;
            MsgContentBean fileContentBean = new MsgContentBean(msgBeanStr, msgType, 1);

            JsonReader jsonreader = new JsonReader(new StringReader(msgBeanStr));
            jsonreader.setLenient(true);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(jsonreader).getAsJsonObject();
            if (jsonObject.get("expired") != null) {
                jsonObject.get("expired").getAsInt();
            }

            String fileName = fileContentBean.getFile_name();

            vh.safeBoxFileImg.setImageResource(Tools.getFileIconResourceBig(fileName));
            vh.safeBoxFileNameStr.setText(fileName);

            File file_path = new File(fileContentBean.getFile_path());

            if (file_path.exists()) {
                vh.safeBoxFileContent.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onSafeBoxFileClick(view, item);
                    }
                });
            } else {
                // A missing file leaves the card unclickable, and a download is queued if the id
                // is not already listed as unfinished.
                vh.safeBoxFileContent.setOnClickListener(null);
                if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(item.getId())) {
                    SyncKeepModel.getInstance(account).downloadUnFinishedSafeBoxFileTask(item.getId(), account);
                }
            }

            if (fileContentBean.getFile_size() > 0) {
                String sizeStr = DataGenerator.getLocaleFormatSize(fileContentBean.getFile_size());
                vh.safeBoxFileSizeStr.setText(sizeStr);
                vh.safeBoxFileSizeStr.setVisibility(View.VISIBLE);
            } else {
                vh.safeBoxFileSizeStr.setVisibility(View.INVISIBLE);
            }

            if (file_path.exists()) {
                vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
            } else {
                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                    vh.safeBoxSyncProgress.setVisibility(View.VISIBLE);
                } else {
                    vh.safeBoxSyncProgress.setVisibility(View.INVISIBLE);
                }
            }

            vh.moreBtn.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClick(view, item);
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(item.getId());
        }
    }

    /**
     * Holder for the file card, used by both file and voice beans; its spinner comes from the
     * safeBoxVideoSyncProgress id, and its clickable area is a RelativeLayout.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        Context holderContext;
        TextView safeBoxSaveTimeTxt;
        ImageButton moreBtn;
        ProgressBar safeBoxSyncProgress;
        RelativeLayout safeBoxFileContent;
        ImageView safeBoxFileImg;
        TextView safeBoxFileNameStr;
        TextView safeBoxFileSizeStr;

        public FileViewHolder(View v) {
            super(v);
            holderContext = v.getContext();
            safeBoxSaveTimeTxt = v.findViewById(R.id.safeBoxSaveTimeTxt);
            moreBtn = v.findViewById(R.id.moreBtn);
            safeBoxSyncProgress = v.findViewById(R.id.safeBoxVideoSyncProgress);
            safeBoxFileContent = v.findViewById(R.id.safeBoxFileContent);
            safeBoxFileImg = v.findViewById(R.id.safeBoxFileImg);
            safeBoxFileNameStr = v.findViewById(R.id.safeBoxFileNameStr);
            safeBoxFileSizeStr = v.findViewById(R.id.safeBoxFileSizeStr);
        }
    }
}
