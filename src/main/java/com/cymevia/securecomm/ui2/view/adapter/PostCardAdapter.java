/*
 * Backs a RecyclerView of post cards. Position 0 is an add slot, position 1 may be a tutorial
 * slot, then come one card per PostBean, empty filler cards up to five slots, and a trailing
 * "more" slot once the list holds twenty or more posts. createTutorial sets showTutorial, offset
 * and showMoreItem from the list and a preference flag; getItemCount and getItemViewType read
 * them, and a card's post is found at list index position - offset. A card's preview comes from
 * the image cache, a background decode task, or a download whose success callback calls
 * notifyItemChanged so the card binds again. Every slot's clicks pass through one shared
 * debouncing listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.holder.PostViewHolder;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class PostCardAdapter extends RecyclerView.Adapter<PostViewHolder> {
    private static final String TAG = PostCardAdapter.class.getCanonicalName();
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder picks a layout from them,
     * and onBindHolder recomputes the type from the position instead of reading it from the
     * holder.
     */
    public static final int VIEW_TYPE_ADD_ITEM = 0;
    public static final int VIEW_TYPE_MORE_ITEM = 1;
    public static final int VIEW_TYPE_CARD_ITEM = 2;
    public static final int VIEW_TYPE_TUTORIAL_ITEM = -1;
    public static final int VIEW_TYPE_EMPTY_ITEM = -2;
    private Context mContext;
    /**
     * Account name used for the private storage folder, thumbnail paths and the download call.
     */
    private String account;
    private ArrayList<PostBean> list;
    private ImageCache imageCache;
    private View.OnClickListener mOnClickListener;
    /**
     * One timestamp for the whole adapter, so the debounce spans all cards, not each card on its
     * own.
     */
    private long mLastClickTime = 0L;
    /**
     * Passed as a string size argument to ImageCache.getBitmap when loading avatar thumbnails.
     */
    private static final int thumbSize = 20;
    /**
     * createTutorial turns on the trailing "more" slot when list.size() is at least this value.
     */
    public static final int showMoreButtonSize = 20;
    /**
     * Minimum number of slots; getItemCount pads short lists with empty cards up to this count.
     */
    private static final int showItemCount = 5;
    private boolean showMoreItem;
    /**
     * Number of leading slots before the first post: 1 for the add slot alone, 2 when the tutorial
     * slot follows it.
     */
    private int offset = 1;
    private boolean showTutorial;
    /**
     * Suffix added after a file name when that name is shown as the card text.
     */
    private static final String clip = "\uD83D\uDCCE";
    /**
     * Selects the "s" or "l" variant in cache keys and decode tasks, and the small or normal
     * border drawable.
     */
    private boolean isThumbnail = false;
    /**
     * Controls the add slot's layout, whether empty cards get the click listener and whether their
     * add icon shows.
     */
    private boolean isEditable;
    private PostCardClickListener mPostClickListener = new PostCardClickListener() {
        @Override
        public void onPostCardClick(View v, PostViewHolder holder) {
            // Example: a click at 1000 ms passes; one at 1300 ms is dropped without moving
            // mLastClickTime, so one at 1600 ms passes again.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // A click is ignored while the holder's preview is downloading or decoding, yet it
            // still resets the debounce window.
            if (!holder.isLoading)
                mOnClickListener.onClick(v);
        }
    };


    public PostCardAdapter(Context context, ArrayList<PostBean> list, String account, View.OnClickListener onClickListener, boolean isThumbnail) {
        // Delegates with isEditable set to true.
        this(context, list, account, onClickListener, isThumbnail, true);
    }

    public PostCardAdapter(Context context, ArrayList<PostBean> list, String account, View.OnClickListener onClickListener, boolean isThumbnail, boolean isEditable) {
        this.list = list;
        this.mContext = context;
        this.account = account;
        imageCache = ImageCache.getInstance();
        this.mOnClickListener = onClickListener;
        this.isThumbnail = isThumbnail;
        this.isEditable = isEditable;
        // Must run after list is assigned, because it reads list.size() to set showMoreItem.
        createTutorial();
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The "more" slot shares the option card layout with the editable add slot; its image is
        // set only at bind time.
        PostViewHolder holder = null;
        if (viewType == VIEW_TYPE_ADD_ITEM) {
            //add item
            View view = LayoutInflater.from(parent.getContext()).inflate(isEditable?R.layout.item_post_option_card:R.layout.item_post_empty_frame, parent, false);
            holder = new PostViewHolder(view, mPostClickListener);
        } else if (viewType == VIEW_TYPE_MORE_ITEM) {
            //more item
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_option_card, parent, false);
            holder = new PostViewHolder(view, mPostClickListener);
        } else if (viewType == VIEW_TYPE_TUTORIAL_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_tutorial_card, parent, false);
            holder = new PostViewHolder(view, mPostClickListener);
        } else if (viewType == VIEW_TYPE_EMPTY_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_empty_card, parent, false);
            // When not editable, empty cards are built with a null click listener instead of the
            // shared one.
            holder = new PostViewHolder(view, isEditable?mPostClickListener:null);
        } else {
            //card item
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_message_cards, parent, false);
            holder = new PostViewHolder(view, mPostClickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The payload is only logged; every rebind, including the one a finished download
        // triggers, runs the full bind.
        Log.i(TAG, "payload " + payloads.toString());
        onBindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // Example with offset 1: 0 posts gives 5 slots; 3 posts give 3+1=4, which is padded to 5;
        // 10 posts give 11; 25 posts also add the "more" slot, giving 27.
        if (list.size() == 0) {
            return showItemCount;
        } else if (list.size() + offset <= showItemCount) {
            return showItemCount;
        } else {
            if (showMoreItem) {
                return list.size()   + offset + 1;
            } else
                return list.size()   + offset;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order: add slot, tutorial, "more" at the last position, then empty for
        // positions past the list. Example with offset 2 and 2 posts: positions 0 and 1 are add
        // and tutorial, 2 and 3 are cards for index 0 and 1, and 4 is empty because 4-2=2 > 1.
        if (position == 0)
            return VIEW_TYPE_ADD_ITEM;
        if (showTutorial && position == 1)
            return VIEW_TYPE_TUTORIAL_ITEM;
        if (showMoreItem && position == getItemCount() - 1)
            return VIEW_TYPE_MORE_ITEM;
        // An empty list makes every remaining slot an empty card.
        if (list.size() == 0 || (position -offset) > list.size() -1 ) {
            return VIEW_TYPE_EMPTY_ITEM;
        }
        return VIEW_TYPE_CARD_ITEM;
    }

    private void onBindHolder(@NonNull PostViewHolder holder, int position) {

        if (getItemViewType(position) == VIEW_TYPE_ADD_ITEM) {
            //add item
            holder.textPost.setText("");
        } else if (getItemViewType(position) == VIEW_TYPE_TUTORIAL_ITEM) {
            handleTutorial(holder);
        } else if (getItemViewType(position) == VIEW_TYPE_EMPTY_ITEM) {
            handleEmpty(holder);
        } else if (getItemViewType(position) == VIEW_TYPE_MORE_ITEM) {
            holder.imagePost.setImageResource(R.drawable.post_more_selector);
            holder.textPost.setText("");
        } else {
            // This index is in range, because getItemViewType gives the card type only when
            // position - offset is at most list.size()-1.
            holder.postBean = list.get(position - offset);
            // Order matters: handlePreviewImage decides on the mask from the text set here, and
            // handleLikeCount copies the text color set here.
            handlePostText(holder);
            handlePreviewImage(holder);
            handlePreviewBorder(holder);
            setThumbView(holder);
            handleLikeCount(holder);
        }
    }

    public void setThumbnail(boolean isTm) {
        // Rebinds every slot only when the mode actually changes, so cache keys and border
        // drawables switch to the other variant.
        if (isThumbnail != isTm) {
            this.isThumbnail = isTm;
            notifyDataSetChanged();
        }

    }

    private void handlePreviewBorder(PostViewHolder holder) {
        PostBean bean = holder.postBean;
        boolean isNeesUpdate = false;
        // posts modified more than a week ago get no border
        if (SyncTimeUtil.getTime() - bean.getModifyTime() > 604800000L) {
            isNeesUpdate = true;
        }

        // A post is new when its modify time is later than its read time. Posts by the own account
        // never get the border. The age limit of 604800000 ms is 7 days: a post modified 3 days
        // ago and unread shows the border, and one modified 8 days ago does not.
        boolean isNew = bean.getModifyTime() > bean.getReadTime();
        if (isNew && !bean.isOwnerAccount() && !isNeesUpdate) {
                holder.imageBorder.setVisibility(View.VISIBLE);
            if (isThumbnail) holder.imageBorder.setImageResource(R.drawable.ic_img_post_gradient_s); else holder.imageBorder.setImageResource(R.drawable.ic_img_post_gardient_n);

        } else {
            holder.imageBorder.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the card text. With files and a non-blank message, it shows the message. With files
     * and a blank message, it shows the first non-image file name plus the clip suffix. Without
     * files, it shows the message in the menu text color.
     */
    private void handlePostText(PostViewHolder holder) {
        PostBean bean = holder.postBean;
        boolean hasFile = bean.getFiles() != null && bean.getFiles().size() > 0;
        if (hasFile) {
            if (!StringUtil.isBlank(bean.getMsg())) {
                holder.textPost.setText(bean.getMsg());
                holder.textPost.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_post));
            }else { //when no messageText ->show fileName
                for (PostFileBean fileBean : bean.getFiles()) {
                    // The name is trimmed and lowercased, so the extension match ignores case. The
                    // name shown is the lowercased form too.
                    String str = fileBean.getFilename().trim().toLowerCase();
                    String mimetype = "";
                    if (str.contains("."))
                        mimetype = str.substring(str.lastIndexOf("."));
                    switch (mimetype) {

                        case ".jpg":
                            break;
                        case ".png":
                            break;
                        case ".bmp":
                            break;
                        case ".jpeg":
                            break;
                        case ".gif":

                            break;
                        default:
                            // Example: files "A.JPG" and " Report.pdf " give "report.pdf" plus the
                            // clip suffix, because the image is skipped and the loop stops at the
                            // first other file.
                            holder.textPost.setText(str + clip);
                            holder.textPost.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_post));
                            return;

                    }
                }
                // Reached only when every file is an image, so the blank message is shown.
                holder.textPost.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_post));
                holder.textPost.setText(bean.getMsg());
            }
        } else {
            holder.textPost.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_menu));
            holder.textPost.setText(bean.getMsg());
        }

    }

    /**
     * Holders are recycled, so every view this method touches is reset on each bind. With no
     * preview file, the card shows a plain background with its border. Otherwise the extension is
     * mapped to a code: 0-4 load an image preview, and the rest show a document icon.
     */
    private void handlePreviewImage(PostViewHolder holder) {
        PostBean bean = holder.postBean;
        ImageView postImageView = holder.imagePost;
        postImageView.setClipToOutline(true);
        holder.imageMask.setClipToOutline(true);
        holder.imageDocument.setClipToOutline(true);
        holder.imagePostBorder.setVisibility(View.GONE);

        if (bean.getTargetPreviewFile() == null) {
            holder.imageDocument.setVisibility(View.GONE);
            holder.imagePost.setImageResource(Tools.getResourceId(mContext, R.attr.drawable_bg_post));
            holder.imagePost.setTag("");
            holder.imageMask.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.isLoading = false;
            holder.imagePostBorder.setVisibility(View.VISIBLE);
            holder.framePostCardViewBackground.setVisibility(View.GONE);
        } else {
            if (bean.getFiles().size() > 1) {
                // A post with more than one file shows the stacked background frame.
                holder.framePostCardViewBackground.setVisibility(View.VISIBLE);
            } else {
                holder.framePostCardViewBackground.setVisibility(View.GONE);
            }

            String filePath = bean.getTargetPreviewFile().getFilename().trim().toLowerCase();

            String mimetype = "";

            // First holds a local extension code (-1 when unknown); in the document branch it is
            // replaced by a drawable resource id.
            int resId = 0;
            if (filePath.contains("."))
                mimetype = filePath.substring(filePath.lastIndexOf("."));
            switch (mimetype) {
                case ".jpg":
                    resId = 0;
                    break;
                case ".png":
                    resId = 1;
                    break;
                case ".bmp":
                    resId = 2;
                    break;
                case ".jpeg":
                    resId = 3;
                    break;
                case ".gif":
                    resId = 4;
                    break;
                case ".pdf":
                    resId = 5;
                    break;
                case ".xlsx":
                    resId = 6;
                    break;
                case ".xls":
                    resId = 7;
                    break;
                case ".csv":
                    resId = 8;
                    break;
                case ".doc":
                    resId = 9;
                    break;
                case ".docx":
                    resId = 10;
                    break;
                case ".ppt":
                    resId = 11;
                    break;
                case ".pptx":
                    resId = 12;
                    break;
                case ".zip":
                    resId = 13;
                    break;
                case ".txt":
                    resId = 14;
                    break;
                case ".rec":
                    resId = 15;
                    break;
                default:
                    resId = -1;
                    break;


            }
            switch (resId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    holder.imageDocument.setVisibility(View.GONE);
                    postImageView.setImageDrawable(new ColorDrawable(Tools.getAttrColor(mContext, R.attr.color_bg_black_0D)));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // The mask shows only when text or a like count will be drawn over the image,
                    // which relies on handlePostText having run first.
                    if (!TextUtils.isEmpty(holder.textPost.getText()) || bean.getLikeCount() != 0)
                        holder.imageMask.setVisibility(View.VISIBLE);
                    else
                        holder.imageMask.setVisibility(View.GONE);
                    // Sets the bitmap from the cache, starts a decode, or starts a download,
                    // depending on what is on disk.
                    getPreviewImage(holder, bean.getTargetPreviewFile());
                    break;
                default:
                    // Codes 13 and 15 and the unknown code -1 get their own icons; -1 falls to the
                    // generic file icon.
                    switch (resId) {
                        case 5://pdf
                            resId = R.drawable.ic_files_pdf;
                            break;
                        case 6: //xlsx
                        case 7: //xls
                        case 8: //csv
                            resId = R.drawable.ic_files_xls;
                            break;
                        case 9: //doc
                        case 10: //docx
                            resId = R.drawable.ic_files_doc;
                            break;
                        case 11: //ppt
                        case 12: //pptx
                            resId = R.drawable.ic_files_ppt;
                            break;
                        case 14: //txt
                            resId = R.drawable.ic_files_txt;
                            break;
                        case 13: //zip
                            resId = R.drawable.ic_files_zip;
                            break;
                        case 15: //rec
                            resId = R.drawable.ic_files_rec;
                            break;
                        default:
                            resId = R.drawable.ic_files_file;
                            break;
                    }
                    holder.imageDocument.setVisibility(View.VISIBLE);
                    holder.imageDocument.setImageResource(resId);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.isLoading = false;
                    holder.imageMask.setVisibility(View.VISIBLE);
                    holder.imagePost.setImageDrawable(new ColorDrawable(Tools.getAttrColor(mContext, R.attr.color_bg_post)));
                    // Clears any file path a previous bind left in the tag.
                    holder.imagePost.setTag("");

                    break;
            }
        }
    }

    /**
     * INVISIBLE keeps the like frame's layout space when there are no likes. The count uses the
     * text color that handlePostText set on textPost.
     */
    private void handleLikeCount(PostViewHolder holder) {
        PostBean bean = holder.postBean;
        if (bean.getLikeCount() > 0) {
            holder.frameLike.setVisibility(View.VISIBLE);
            holder.textLikeCount.setText(String.valueOf(bean.getLikeCount()));
            holder.textLikeCount.setTextColor(holder.textPost.getCurrentTextColor());
        } else {
            holder.frameLike.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks for the unzipped file under the account's private "post" folder, then noteId, then
     * objectId, then the first entry. The while body runs at most once, since each path through it
     * returns or breaks. When no usable file is found (missing folder, empty folder, or first
     * entry not a file), the method falls through to the download.
     */
    private void getPreviewImage(PostViewHolder holder, PostFileBean postFileBean) {

        if (postFileBean.isUnZipFail()) {
            holder.imagePost.setImageResource(android.R.color.transparent);
            holder.imagePost.setTag("");
            holder.progressBar.setVisibility(View.GONE);
            holder.isLoading = false;
            // Shows a fixed failure text in place of the post text and ends the loading state.
            holder.textPost.setText("UnZipFail");

            return;
        }

        // Captured so the failure callback can tell whether the holder has been rebound to another
        // post since the download started.
        PostBean postBean = holder.postBean;
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            int i = 0;

            @Override
            public void onRequestSuccess(Object object) {
                // The object is the adapter position passed to the download call. Rebinding that
                // position finds the unzipped file on disk and loads it from there.
                int position = (int) object;
                notifyItemChanged(position, "payload " + position);
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed download or unzip ends the card's loading, unless the holder shows
                // another post by now.
                if (holder.postBean == postBean) {
                    holder.isLoading = false;
                    holder.progressBar.setVisibility(View.GONE);
                }
            }

        };

        File folder = mContext.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File folderChild = new File(folder, String.valueOf(postFileBean.getNoteId()));
        while (folderChild.exists() && folderChild.isDirectory()) {
            //checkFolder
            folderChild = new File(folderChild, postFileBean.getObjectId());
            if (folderChild.exists() && folderChild.isDirectory()) {
                //checkFile
                if (folderChild.listFiles().length == 0) {
                    // An empty objectId folder is deleted, and the download below fetches the file
                    // again.
                    folderChild.delete();
                    break;
                }
                // Only the first entry that listFiles returns is used as the preview file.
                File file = folderChild.listFiles()[0];
                if (file.exists() && file.isFile()) {
                    if (FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {
                        // A download for this file is still running, so the method returns and the
                        // holder keeps its current loading state.
                        return;
                    }
                    // The key combines the path with the size variant, so thumbnail and full-size
                    // bitmaps of one file are cached apart.
                    String fileHashKey = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_" + (isThumbnail ? "s" : "l"));
                    Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(fileHashKey);
                    if (bitmap == null) {
                        // The view's layout-param size is passed to the decode task as its target
                        // width and height.
                        int w = holder.imagePost.getLayoutParams().width;
                        int h = holder.imagePost.getLayoutParams().height;
                        // The progress bar's tag holds its last seen visibility. When a layout
                        // pass finds it changed to GONE, the load has ended and clicks are allowed
                        // again. A listener that sees the bar GONE removes itself.
                        holder.progressBar.setTag(holder.progressBar.getVisibility());
                        ViewTreeObserver visibilitychangeObserver = holder.progressBar.getViewTreeObserver();
                        visibilitychangeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int currentVisibility = holder.progressBar.getVisibility();
                                // The tag was set to a boxed int just above, so the cast holds
                                // each time the listener runs.
                                if ((int) holder.progressBar.getTag() != currentVisibility) {
                                    holder.progressBar.setTag(holder.progressBar.getVisibility());
                                    if (holder.progressBar.getVisibility() == View.GONE) {
                                        holder.isLoading = false;
                                    }
                                }
                                if (currentVisibility == View.GONE) {
                                    holder.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                        // The image view's tag is set to the file path before the decode task
                        // receives that view.
                        holder.imagePost.setTag(file.getAbsolutePath());
                        imageCache.newPostCardViewTask(holder.imagePost, holder.progressBar)
                                .executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(w), String.valueOf(h), String.valueOf(1), String.valueOf(1), (isThumbnail ? "s" : "l"), String.valueOf(8));
                    } else {
                        holder.imagePost.setImageBitmap(bitmap);
                        holder.imagePost.setTag("");
                        holder.progressBar.setVisibility(View.GONE);
                        holder.isLoading = false;
                    }

                    return;
                }
            }

            break;
        }
        //Download files
        holder.isLoading = true;
        // The adapter position passed here comes back in onRequestSuccess as the position to
        // refresh.
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postFileBean, holder.postBean.getZipPassword(), holder.getAdapterPosition(), null, account);
    }

    private void setThumbView(PostViewHolder holder) {
        // Own posts use the account's thumb, and other posts use the contact's. If no photo key is
        // stored or the thumb file is missing, getPhoto builds an image from the account and
        // display name. Otherwise the cached thumb is loaded at thumbSize, falling back to
        // getPhoto when that returns null.
        holder.imageThumb.setClipToOutline(true);

        if (holder.postBean.isOwnerAccount()) {
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap ownThumb = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imageThumb.setImageBitmap(ownThumb);

            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap((PictureUtil.getThumbPath(null, "s", account)), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imageThumb.setImageBitmap(bitmap);
                } else {
                    holder.imageThumb.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            }
        } else {
            // A null or empty photo key, or a missing thumb file, sends the contact to the
            // generated photo.
            if (holder.postBean.getContact().getPhotoKey() == null || holder.postBean.getContact().getPhotoKey().isEmpty() ||
                    !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.postBean.getContact().getAccountName(), "s", account))) {

                Bitmap photo = ImageCache.getInstance().getPhoto(holder.postBean.getContact().getAccountName(), holder.postBean.getContact().getNameForDisplay());

                holder.imageThumb.setImageBitmap(photo);

            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap((PictureUtil.getThumbPath(holder.postBean.getContact().getAccountName(), "s", account)), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imageThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(holder.postBean.getContact().getAccountName(), holder.postBean.getContact().getNameForDisplay());
                    holder.imageThumb.setImageBitmap(photo);
                }
            }
        }
    }

    public void setDataList(ArrayList<PostBean> list)
    {
        this.list = list;
        // Recomputes offset and showMoreItem before notifying, so getItemCount and getItemViewType
        // see the new list's layout.
        createTutorial();
        notifyDataSetChanged();
    }

    private boolean checkPhotoExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public boolean isShowMoreItem() {
        return showMoreItem;
    }

    /**
     * Lets callers turn an adapter position into a list index, since posts begin at this position.
     */
    public int getOffset() {
        return offset;
    }

    public ArrayList<PostBean> getDataList() {
        return list;
    }

    private void createTutorial() {
        // Example: 20 posts with the tutorial give offset 2 and 20+2+1=23 slots, and position 22
        // is the "more" slot.
        showMoreItem = list.size() >= showMoreButtonSize ? true : false;
        // The tutorial slot shows while this preference flag is false, which moves every post one
        // position later.
        if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt()) {
            showTutorial = true;
            offset = 2;
        } else {
            showTutorial = false;
            offset = 1;
        }
    }

    private void handleTutorial(PostViewHolder holder) {
        // Tutorial content comes from its layout; binding only sets outline clipping.
        holder.imagePost.setClipToOutline(true);
        holder.imageMask.setClipToOutline(true);
        holder.imageThumb.setClipToOutline(true);
    }

    private void handleEmpty(PostViewHolder holder) {
        holder.imagePost.setClipToOutline(true);
        holder.imageMask.setClipToOutline(true);
        holder.imageThumb.setClipToOutline(true);
        // Not every holder has imageAdd, so it is null-checked before its visibility follows
        // isEditable.
        if (holder.imageAdd!=null)
        {
            holder.imageAdd.setVisibility(isEditable? View.VISIBLE:View.GONE);
        }
    }

    /**
     * Passed to each holder in onCreateViewHolder; the adapter's one instance debounces clicks and
     * forwards them to mOnClickListener.
     */
    public interface PostCardClickListener {
        void onPostCardClick(View view, PostViewHolder viewHolder);
    }
}
