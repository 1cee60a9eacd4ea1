/*
 * Renders one post's detail screen in a RecyclerView: a post card, then its comment rows, with
 * null entries drawn as loading spinners. The runtime class of each list element picks the row
 * type, and so the holder and the bind branch. The post card shows the text, the like, chat,
 * share, previous and next icons, a gallery of images and videos, a horizontal strip of files, and
 * a link preview. Callers feed data through the setters, which store copies, set one-shot flags
 * and notify item 0 or the whole list; bind reads each flag and then resets it. User actions leave
 * through OnItemClickListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves three row kinds from one mixed list. The post card is rebuilt on every bind of item 0, so
 * its state lives in adapter fields rather than in the holder. Those fields are the gallery items,
 * the file list, the navigation index and the refresh flags.
 */
public class PostDetail2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. A
     * PostBean element maps to the post card; any other non-null element maps to a comment row.
     */
    private final int VIEW_TYPE_POST_DETAIL = 0;
    private final int VIEW_TYPE_POST_COMMENT = 1;

    /**
     * Loading rows are produced by null elements in postDetailList, not by a separate flag.
     */
    private final int VIEW_TYPE_LOADING = 2;
    private static final String TAG = PostDetail2Adapter.class.getSimpleName();
    public boolean canComment;
    /**
     * Mixed row data: a PostBean at index 0 when present, then comment objects, and null for
     * loading rows. getPostData, setIsLike and the gallery click handler all read index 0 as the
     * post.
     */
    private List<Object> postDetailList;

    /**
     * Raw attachments for the gallery, stored as a copy by setImageItems. setImageContent filters
     * them by file extension on each bind and writes a file type and URL back onto these same bean
     * objects.
     */
    private List<PostFileBean> imageItems = new ArrayList<>();
    /**
     * Attachments for the horizontal file strip. An empty list hides the strip on every bind,
     * whatever the flag below says.
     */
    private List<PostFileBean> postFileBeanList = new ArrayList<>();
    /**
     * One-shot flag set by setFileItems. The next post-card bind consumes it to create or update
     * postFileAdapter, then clears it, so later binds leave the strip's adapter alone.
     */
    private boolean needRefreshFileLayout = false;
    /**
     * Read only in the ViewHolderPostDetail constructor, so it hides the arrows only on post
     * holders created after hidePreNextButton() is called.
     */
    private boolean hidePreNextButton = false;

    private int currentPos = 0;
    RecyclerView recyclerView;

    private Context mContext;
    /**
     * Cast from the constructor's Context, so the constructor throws ClassCastException when given
     * a Context that is not an Activity.
     */
    private Activity mActivity;
    /**
     * Account the adapter was built for. It is compared with comment authors to spot the user's
     * own comments, and it scopes the database, MQTT and preference lookups.
     */
    private String account;


    /**
     * Lets setIsLike skip the costly gallery rebuild for one bind. When bind finds it false, bind
     * sets it back to true, so every later bind rebuilds the gallery again.
     */
    private boolean isNeedRefreshImg = true;

    /**
     * Passed as a string size key to ImageCache.getBitmap when loading a commenter's thumbnail.
     */
    private static final int thumbSize = 46;
    /**
     * Sibling posts used only to find the last index for the next arrow; replaced by
     * handlePreNextEnable.
     */
    private ArrayList<PostBean> postBeanList = new ArrayList<>();
    /**
     * Position of the shown post within postBeanList. -1 means no navigation data, and then bind
     * leaves the arrows' enabled state and tint as first drawn.
     */
    private int nowIndex = -1;
    /**
     * Created lazily on the first bind that consumes needRefreshFileLayout. It is held here so
     * later file updates call setDataList instead of building a new adapter.
     */
    PostFileAdapter postFileAdapter;
    PostFileAdapter postPhotoAdapter;

    /**
     * Receiver for every user action raised by the rows. The post-card buttons, the comment
     * long-press and the gallery and link clicks call it without checking for null.
     */
    private OnItemClickListener mOnItemClickListener;


    /**
     * Copies dataList, so later changes to the caller's list are not seen until setData is called.
     * The elements themselves are shared, so setIsLike changes the caller's PostBean too.
     */
    public PostDetail2Adapter(Context context, List<Object> dataList, RecyclerView recyclerView, String account) {
        mContext = context;
        mActivity = (Activity) mContext;
        this.account = account;
        postDetailList = new ArrayList<>(dataList);
        this.recyclerView = recyclerView;
    }

    /**
     * Callbacks the host implements. The card buttons fire the prev, next, like, share and comment
     * events. Gallery taps fire socialGalleryImgClick or goImageFullScreen, and file-strip taps
     * fire goImageFullScreen, onHandleNoteFile or goVideoPlayer by file type. Comment long-press
     * fires showCommentSheet, and preview taps fire onUrlPreviewClick.
     */
    public interface OnItemClickListener {
        void goImageFullScreen(View v, PostFileBean postFileBean);
        void socialGalleryImgClick(PostFileBean postFileBean, ArrayList<PostFileBean> managedList);
        void onPrevPostClicked();
        void onNextPostClicked();
        void onLikeClicked();
        void onShareClicked();
        void onCommentClicked();
        void showCommentSheet(long creatorId, long replyId);
        void onLikeDetailClicked();
        void onHandleNoteFile(PostFileBean postFileBean);
        void goVideoPlayer(PostFileBean postFileBean);
        void onUrlPreviewClick(String urlLink);
        void onShowErrorToast();
    }

    /**
     * Should be set before rows can be tapped, since the click lambdas read the field at click
     * time.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Stores the navigation state and redraws every row. For example, with 3 posts and nowIndex 2
     * the previous arrow stays enabled and the next arrow is disabled and greyed. With a single
     * post at index 0, both arrows are disabled.
     */
    public void handlePreNextEnable(int nowIndex, ArrayList<PostBean> postBeanList) {
        this.nowIndex = nowIndex;
        this.postBeanList = postBeanList;
        notifyDataSetChanged();
    }

    /**
     * Sets the flag without a notify call. Only post holders inflated afterwards hide their
     * arrows.
     */
    public void hidePreNextButton() {
        hidePreNextButton = true;
    }

    /**
     * Inflates the layout for each view type. Any code other than the three known ones falls back
     * to the list-card layout, wrapped in the post-detail holder, so that layout must contain the
     * same view ids.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_POST_DETAIL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_detail_card2, parent, false);
            return new ViewHolderPostDetail(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(view);
        }else if (viewType == VIEW_TYPE_POST_COMMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_comment_card, parent, false);
            return new ViewHolderComment(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_list_card, parent, false);
            return new ViewHolderPostDetail(view);
        }
    }

    /**
     * Delegates with null payloads; the three-argument bind never reads payloads, so both paths do
     * a full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, null);
    }

    /**
     * Classifies by element: null gives loading, PostBean gives post detail, and anything else is
     * treated as a comment.
     */
    @Override
    public int getItemViewType(int position) {
        if (postDetailList.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else if (postDetailList.get(position) instanceof PostBean) {
            return VIEW_TYPE_POST_DETAIL;
        } else{
            return VIEW_TYPE_POST_COMMENT;
        }
    }


    /**
     * Full rebind of one row. For the post card, the order matters: file strip, then text and
     * icons, then the gallery (unless skipped), then the link preview, then the arrow state, which
     * overrides the default arrow tint set earlier.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof ViewHolderPostDetail) {
            ViewHolderPostDetail postHolder = (ViewHolderPostDetail) holder;
            // Shallow copy: setImageContent changes the file type and URL of the shared
            // PostFileBean objects, which are the same objects held in imageItems.
            ArrayList<PostFileBean> managedList = new ArrayList<>(imageItems);

            // Strip visibility follows the current list on every bind, even when the adapter
            // itself is not refreshed this time.
            if (postFileBeanList.size() == 0) {
                postHolder.fileRecycleView.setVisibility(View.GONE);
            } else {
                postHolder.fileRecycleView.setVisibility(View.VISIBLE);
            }
            // Cleared before the work so the update runs exactly once per setFileItems call.
            if (needRefreshFileLayout) {
                needRefreshFileLayout = false;

                // First refresh: builds the adapter with the shared click listener and a
                // horizontal LinearLayoutManager. setHasFixedSize tells RecyclerView that content
                // changes do not change the strip's own size.
                if (postFileAdapter == null) {
                    postFileAdapter = new PostFileAdapter(postHolder.itemView.getContext(), postFileBeanList, false);
                    postFileAdapter.setClickListener(myFileClickListener);
                    LinearLayoutManager llm = new LinearLayoutManager(postHolder.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                    postHolder.fileRecycleView.setLayoutManager(llm);
                    postHolder.fileRecycleView.setHasFixedSize(true);
                    postHolder.fileRecycleView.setAdapter(postFileAdapter);
                } else {
                    postFileAdapter.setDataList(postFileBeanList);
                }
            }

            // Re-reads the element because this holder type also serves non-PostBean positions
            // through the fallback in onCreateViewHolder.
            Object obj = postDetailList.get(position);
            if (obj instanceof PostBean) {
                PostBean postBean = (PostBean) obj;
                postHolder.postDetailContentTxt.setText(postBean.getMsg());
                // Hides the text view for null or blank messages; for example, a message of three
                // spaces is treated as empty.
                if (postBean.getMsg() != null && !postBean.getMsg().trim().isEmpty()) {
                    postHolder.postDetailContentTxt.setVisibility(View.VISIBLE);
                } else {
                    postHolder.postDetailContentTxt.setVisibility(View.GONE);
                }


                // A liked post gets the filled heart; otherwise the outlined heart is tinted by
                // the theme attribute.
                if (postBean.getIsLiked()) {
                    postHolder.postLikeImg.setImageResource(R.drawable.icon_me_heart_filled);
                } else {
                    postHolder.postLikeImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_me_heart_outlined));
                }
                // Icons are redrawn with the theme tint on every bind. The prev and next arrows
                // are drawn here in their normal tint, and the navigation block below may grey
                // them out.
                postHolder.postChatImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_setting_chat));
                postHolder.postShareImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_setting_share));

                postHolder.postPrevImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_me_previous));
                postHolder.postNextImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_me_next));

                // Skips the gallery for a bind triggered by setIsLike, so a like toggle does not
                // reload images, and sets the flag back to true for the next bind.
                if (isNeedRefreshImg) {
                    setImageContent(postHolder, managedList, postBean.getRoomId());
                } else {
                    isNeedRefreshImg = true;
                }

                // Runs on every post bind, so a preview hidden or shown earlier is re-evaluated
                // from the current post.
                setUrlPreviewLink(postHolder, postBean);
            }

            // Runs only after handlePreNextEnable has supplied an index. Disabled arrows also
            // switch to the disabled-colour tint so the state is visible.
            if (nowIndex > -1) {
                if (nowIndex == 0) {
                    postHolder.postPrevImg.setEnabled(false);
                    postHolder.postPrevImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_btn_register_disable, R.drawable.ic_icon_me_previous));
                } else {
                    postHolder.postPrevImg.setEnabled(true);
                    postHolder.postPrevImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_me_previous));
                }

                // Compares with the last index of postBeanList; for 5 posts, nowIndex 4 disables
                // next.
                if (nowIndex == postBeanList.size() - 1) {
                    postHolder.postNextImg.setEnabled(false);
                    postHolder.postNextImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_btn_register_disable, R.drawable.ic_icon_me_next));
                } else {
                    postHolder.postNextImg.setEnabled(true);
                    postHolder.postNextImg.setImageDrawable(Tools.getVectorDrawableWithAttr(postHolder.itemView.getContext(), R.attr.color_bg_white_black, R.drawable.ic_icon_me_next));
                }
            }

        } else if (holder instanceof ViewHolderLoading) {
            ((ViewHolderLoading) holder).progressBar.setIndeterminate(true);
        }else if (holder instanceof ViewHolderComment) {
            ViewHolderComment commentHolder = (ViewHolderComment) holder;
            Object obj = postDetailList.get(position);
            // Comment rows accept only PostReplyBean; other object types leave the recycled views
            // showing whatever they held before.
            if (obj instanceof PostReplyBean) {
                PostReplyBean postComment = (PostReplyBean) obj;

                // May write a new contact row and start a profile request the first time an
                // unknown author's comment is drawn.
                Contact selectedContact = getOrCreateContact(postComment.getCreatorName());

                String timeAgo = Tools.getTimeAgoString(postComment.getCreateTime());
                setThumb(commentHolder.postReplyImg, selectedContact);

                // Header is the display name, a space, and the relative time string from
                // Tools.getTimeAgoString.
                String header = selectedContact.getNameForDisplay() + " " + timeAgo;
                String body = postComment.getMsg();

                commentHolder.postReplyTitleTxt.setText(header);
                commentHolder.postReplyContentTxt.setText(body);

                // Long press opens the comment sheet
                commentHolder.commentLayout.setOnLongClickListener(v -> {
                    mOnItemClickListener.showCommentSheet(postComment.getCreatorId(), postComment.getReplyId());
                    // Returning false reports the long click as not consumed after the sheet is
                    // requested.
                    return false;
                });
            }
        }
    }

    /**
     * Resolves a comment author to a Contact. The user's own account maps to Tools.getSelfContact.
     * Otherwise the database is searched by account name, and a missing author is added with the
     * account name as both names and then refreshed from the API.
     */
    private Contact getOrCreateContact(String accountName) {
        // Check for self-message
        if (accountName.equals(account)) {
            return Tools.getSelfContact(account);
        }

        // Retrieve existing contact
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        // The new contact starts with the account name as its display name until the requested
        // profile arrives.
        if (contact == null) {
            // Create a new contact if not found
            contact = SecureCommDBManager.getInstance(account)
                    .addContact(accountName, accountName, "", 0L, false, false);

            // Fire-and-forget: the contact returned now does not wait for this profile fetch.
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    /**
     * Picks the avatar source. A cached thumbnail file is used when a photo key exists and the
     * file is on disk. Otherwise, or if decoding yields null, a generated picture from
     * ImageCache.getPhoto is keyed by account and name.
     */
    private void setThumb(ImageView postReplyImg, Contact selectedContact) {
        if (selectedContact.getAccountName().equals(account)) {
            // Own account: checks the stored thumb key and the self thumbnail path, built with a
            // null contact name.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                postReplyImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                // A null bitmap here falls back to the generated picture, so the view never keeps
                // an earlier row's avatar.
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if (photo != null) {
                    postReplyImg.setImageBitmap(photo);
                } else {
                    postReplyImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            }
        } else {
            // Other authors: a null or empty photo key, or a missing thumbnail file, goes straight
            // to the generated picture.
            if (selectedContact.getPhotoKey() == null || selectedContact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(selectedContact.getAccountName(), "s", account))) {
                postReplyImg.setImageBitmap(ImageCache.getInstance().getPhoto(selectedContact.getAccountName(), selectedContact.getNameForDisplay()));
            } else {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(selectedContact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (photo != null) {
                    postReplyImg.setImageBitmap(photo);
                } else {
                    postReplyImg.setImageBitmap(ImageCache.getInstance().getPhoto(selectedContact.getAccountName(), selectedContact.getNameForDisplay()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list.
        return postDetailList == null ? 0 : postDetailList.size();
    }



    /**
     * Replaces all rows with a copy and redraws everything; the gallery and file-strip flags are
     * not changed.
     */
    public void setData(List<Object> dataList) {
        postDetailList = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    /**
     * Returns the post at index 0, or null when the list is empty or starts with a non-post row.
     */
    public PostBean getPostData() {
        if (postDetailList.size() > 0 && postDetailList.get(0) instanceof PostBean) {
            return (PostBean) postDetailList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Changes the shared PostBean in place, then redraws only item 0. Nothing happens when index 0
     * is not a post.
     */
    public void setIsLike(boolean isLike, int likeCount) {
        if (postDetailList.size() > 0 && postDetailList.get(0) instanceof PostBean) {
            PostBean p = (PostBean) postDetailList.get(0);
            p.setIsLiked(isLike);
            p.setLikeCount(likeCount);
            // Must be set before notifyItemChanged so the resulting bind sees it and skips the
            // gallery rebuild.
            isNeedRefreshImg = false;
            // The payload value is never inspected by this adapter's bind, which always does a
            // full bind of the card.
            notifyItemChanged(0, "payload0"); // Use payload
        }
    }

    /**
     * Copies the new gallery items and forces the next bind of item 0 to rebuild the gallery.
     */
    public void setImageItems(List<PostFileBean> imageItems) {
        this.imageItems = new ArrayList<>(imageItems);
        this.isNeedRefreshImg = true;
        notifyItemChanged(0, "payload0"); // Use payload
    }

    /**
     * Copies the new file list and arms needRefreshFileLayout so the next bind pushes it into the
     * file strip's adapter.
     */
    public void setFileItems(List<PostFileBean> postFileBeanList) {
        this.postFileBeanList = new ArrayList<>(postFileBeanList);
        this.needRefreshFileLayout = true;
        notifyItemChanged(0, "payload0"); // Use payload
    }

    /**
     * Builds one standalone flexbox cell for an attachment: a thumbnail from the local file path,
     * a play icon for type 2, and either a delete button in edit mode or a hidden one. Tapping the
     * cell reports onFileClick.
     */
    private ViewGroup createBaseFlexItem(Context context, PostFileBean data, PostFileAdapter.MyFileClickListener listener, boolean isEditMode) {
        // Inflated with a null parent, so the layout's root params are ignored and are replaced
        // just below.
        ViewGroup v = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.layout_flex_image_item, null, false);

        // Cell fills the flex slot with 4 dp margins at the start and end.
        FlexboxLayout.LayoutParams flexboxLayout = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        flexboxLayout.setMarginStart(Tools.dip2px(4));
        flexboxLayout.setMarginEnd(Tools.dip2px(4));
        v.setLayoutParams(flexboxLayout);

        // Type 2 is the video code that setImageContent writes onto video beans.
        if (data.getFileType() == 2) {
            // video, show the play icon
            View imagePlay = v.findViewById(R.id.imagePlay);
            imagePlay.setVisibility(View.VISIBLE);
        }

        ImageView imageView = v.findViewById(R.id.imageview);
        Tools.displayImageFromFilePathWithProgress(context, imageView, data.getFilePath(), 22.0f);
        // In edit mode the remove icon reports onFileDeleteClick for this bean; otherwise it is
        // hidden, so no delete click can fire.
        if (isEditMode) {
            View removeImg = v.findViewById(R.id.imageRemoveImg);
            removeImg.setOnClickListener(v2->{
                listener.onFileDeleteClick(data);
            });
        } else {
            View removeImg = v.findViewById(R.id.imageRemoveImg);
            removeImg.setVisibility(View.GONE);
        }
        // The cell's own click always reports onFileClick, in both modes.
        v.setOnClickListener(v2->{
            listener.onFileClick(data);
        });

        return v;
    }

    /**
     * Builds the gallery for the post card. It keeps only image and video attachments, tags each
     * with a type and URL, and chooses one of six layouts (A, B1, B2, C, D, E) by count. It sizes
     * the cells from the screen width and the stored image dimensions, and loads images from the
     * URL or from the local path depending on roomId.
     */
    private void setImageContent(ViewHolderPostDetail postHolder, List<PostFileBean> managedList, String roomId) {
        // Keep only images and videos
        ArrayList<PostFileBean> showImageList = new ArrayList<>();
        // Filters in order, so the gallery cells follow the order of managedList.
        for (PostFileBean file : managedList) {
            // Extension is taken after the last dot, trimmed and lowercased. For example,
            // "Photo.JPG " becomes ".jpg", "a.tar.gz" becomes ".gz" and is dropped, and a name
            // with no dot gives "" and is dropped.
            String extension = file.getFilename().trim();
            extension = extension.toLowerCase();
            if (extension.contains(".")) {
                extension = extension.substring(extension.lastIndexOf("."));
            } else {
                extension = "";
            }
            // Local codes 0 to 4 mark accepted image extensions and 5 marks .mp4. Every other
            // extension stays at -1 and is skipped.
            int fileType = -1;
            switch (extension) {
                case ".jpg":
                    fileType = 0; // Image
                    break;
                case ".png":
                    fileType = 1; // Image
                    break;
                case ".bmp":
                    fileType = 2; // Image
                    break;
                case ".jpeg":
                    fileType = 3; // Image
                    break;
                case ".gif":
                    fileType = 4; // Image
                    break;
                case ".mp4":
                    fileType = 5; // Video
                    break;
            }

            // All image extensions collapse to bean type 0 and .mp4 to type 2. These are the codes
            // the click listeners and the video overlays below test.
            if (fileType == 0 || fileType == 1 || fileType == 2 || fileType == 3 || fileType == 4) {
                // URL built from ServerConstant.POST_URL with the creator id and object id. It is
                // used only for room ids "0", "1" and "2".
                String url = String.format(ServerConstant.POST_URL, file.getCreatorId(), file.getObjectId());
                file.setFileType(0); // Image
                file.setFileUrl(url);
                showImageList.add(file);
            } else if (fileType == 5) {
                String url = String.format(ServerConstant.POST_URL, file.getCreatorId(), file.getObjectId());
                file.setFileType(2); // Video
                file.setFileUrl(url);
                showImageList.add(file);
            }
        }

        // Every cell size below is derived from this stored screen width in pixels.
        int screenWidth = PreferenceUtil.getInstance().getScreenWidth();

        // With no images or videos, the whole gallery frame is hidden.
        if (showImageList.size() > 0) {
            postHolder.socialGalleryLayout.setVisibility(View.VISIBLE);

            // Hides all six layout variants first, so a recycled card that showed another count
            // does not keep that layout visible.
            resetAllSocialGallery(postHolder);

            // Cell layout is chosen purely by how many images and videos passed the filter.
            switch (showImageList.size()) {
                case 1: {
                    // A
                    int imgWidthA = showImageList.get(0).getImgWidth();
                    int imgHeightA = showImageList.get(0).getImgHeight();
                    // Width is the screen minus 32 dp and 16 dp. At a density where these are 96
                    // and 48 px, a 1080 px screen gives 936.
                    int newWidthA = screenWidth - Tools.dpToPx(32) - Tools.dpToPx(16);
                    // Computed before the size check. A zero width yields Infinity or NaN rather
                    // than an exception, and that result is used only when both sizes are
                    // positive.
                    float scaleA = imgHeightA / (imgWidthA * 1.0f);
                    int newHeightA;
                    if (imgWidthA > 0 && imgHeightA > 0) {
                        newHeightA = (int)(newWidthA * scaleA);
                        // Height is clamped to between 160 dp and the screen width. For example, a
                        // 1000×500 image at width 936 gives 468, raised to 480 if 160 dp is 480
                        // px. A 500×2000 image gives 3744, cut to 1080.
                        if (newHeightA < Tools.dpToPx(160)) {
                            newHeightA = Tools.dpToPx(160);
                        }
                        int maxHeight = screenWidth;
                        if (newHeightA > maxHeight) {
                            newHeightA = maxHeight;
                        }
                    } else {
                        // Unknown or zero dimensions fall back to a square cell.
                        newHeightA = newWidthA;
                    }
                    postHolder.socialGalleryAImgLayout.getLayoutParams().width = newWidthA;
                    postHolder.socialGalleryAImgLayout.getLayoutParams().height = newHeightA;
                    postHolder.socialGalleryLayoutA.setVisibility(View.VISIBLE);
                    // Video items get a dim mask and a play icon; images clear both, undoing a
                    // recycled state.
                    if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryAImgMask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryAImgPlay.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryAImgMask.setVisibility(View.GONE);
                        postHolder.socialGalleryAImgPlay.setVisibility(View.GONE);
                    }
                    // Room ids "0", "1" and "2" load the server URL with 4 px rounded corners. Any
                    // other room id loads the local file path with a progress indicator.
                    if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryAImg, showImageList.get(0).getFileUrl(), 4);
                    } else {
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryAImg, showImageList.get(0).getFilePath(), 22.0f);
                    }

                    // The bean and the full filtered list ride on the view's tags so the shared
                    // onClickListener can find them when the view is tapped.
                    postHolder.socialGalleryAImg.setTag(R.id.tag_social_image_data, showImageList.get(0));
                    postHolder.socialGalleryAImg.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryAImg.setOnClickListener(onClickListener);
                    break;
                }
                case 2: {
                    // B
                    int imgWidthB1 = showImageList.get(0).getImgWidth();
                    int imgHeightB1 = showImageList.get(0).getImgHeight();
                    float scaleB1 = imgHeightB1 / (imgWidthB1 * 1.0f);
                    int imgWidthB2 = showImageList.get(1).getImgWidth();
                    int imgHeightB2 = showImageList.get(1).getImgHeight();
                    float scaleB2 = imgHeightB2 / (imgWidthB2 * 1.0f);

                    // All four dimensions must be positive before any ratio is used for sizing.
                    if (imgWidthB1 > 0 && imgHeightB1 > 0 && imgWidthB2 > 0 && imgHeightB2 > 0) {
                        // Both wider than tall: each gets the full width, with its height taken
                        // from its own ratio.
                        if (imgWidthB1 > imgHeightB1 && imgWidthB2 > imgHeightB2) {
                            // Both landscape: stacked layout
                            int newWidthB1 = screenWidth - Tools.dpToPx(32) - Tools.dpToPx(16);
                            int newHeightB1 = (int)(newWidthB1 * scaleB1);
                            int newWidthB2 = screenWidth - Tools.dpToPx(32) - Tools.dpToPx(16);
                            int newHeightB2 = (int)(newWidthB2 * scaleB2);
                            // If the stacked heights exceed one screen width, both become half of
                            // it. For example, two 1200×1000 images at width 936 give 780 each, a
                            // total of 1560, so both become 540.
                            if (newHeightB1 + newHeightB2 > screenWidth) {
                                newHeightB1 = (int)(screenWidth * 0.5f);
                                newHeightB2 = newHeightB1;
                            }

                            postHolder.socialGalleryB2Img1Layout.getLayoutParams().width = newWidthB1;
                            postHolder.socialGalleryB2Img1Layout.getLayoutParams().height = newHeightB1;
                            postHolder.socialGalleryB2Img2Layout.getLayoutParams().width = newWidthB2;
                            postHolder.socialGalleryB2Img2Layout.getLayoutParams().height = newHeightB2;
                            // Only one of the two-item layouts is shown; B1 is hidden while the
                            // stacked B2 is used.
                            postHolder.socialGalleryLayoutB1.setVisibility(View.GONE);
                            postHolder.socialGalleryLayoutB2.setVisibility(View.VISIBLE);
                            if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                                // Video
                                postHolder.socialGalleryB2Img1Mask.setVisibility(View.VISIBLE);
                                postHolder.socialGalleryB2Img1Play.setVisibility(View.VISIBLE);
                            } else {
                                postHolder.socialGalleryB2Img1Mask.setVisibility(View.GONE);
                                postHolder.socialGalleryB2Img1Play.setVisibility(View.GONE);
                            }
                            if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                                // Video
                                postHolder.socialGalleryB2Img2Mask.setVisibility(View.VISIBLE);
                                postHolder.socialGalleryB2Img2Play.setVisibility(View.VISIBLE);
                            } else {
                                postHolder.socialGalleryB2Img2Mask.setVisibility(View.GONE);
                                postHolder.socialGalleryB2Img2Play.setVisibility(View.GONE);
                            }
                            if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                                Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB2Img1, showImageList.get(0).getFileUrl(), 4);
                                Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB2Img2, showImageList.get(1).getFileUrl(), 4);
                            } else {
                                Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB2Img1, showImageList.get(0).getFilePath(), 22.0f);
                                Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB2Img2, showImageList.get(1).getFilePath(), 22.0f);
                            }

                            postHolder.socialGalleryB2Img1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                            postHolder.socialGalleryB2Img1.setTag(R.id.tag_social_image_data_list, showImageList);
                            postHolder.socialGalleryB2Img2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                            postHolder.socialGalleryB2Img2.setTag(R.id.tag_social_image_data_list, showImageList);
                            postHolder.socialGalleryB2Img1.setOnClickListener(onClickListener);
                            postHolder.socialGalleryB2Img2.setOnClickListener(onClickListener);
                        } else {
                            // Side by side: each cell is half of the screen minus 32 dp and 24 dp.
                            // With 96 and 72 px on a 1080 px screen, that is 456 px.
                            int newWidthB1 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(24)) / 2.0f);
                            int newHeightB1 = (int)(newWidthB1 * scaleB1);
                            int newWidthB2 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(24)) / 2.0f);
                            int newHeightB2 = (int)(newWidthB2 * scaleB2);
                            // Each height is clamped on its own to between 160 dp and the screen
                            // width, before the cells are matched below.
                            if (newHeightB1 < Tools.dpToPx(160)) {
                                newHeightB1 = Tools.dpToPx(160);
                            }
                            int maxHeight = screenWidth;
                            if (newHeightB1 > maxHeight) {
                                newHeightB1 = maxHeight;
                            }
                            if (newHeightB2 < Tools.dpToPx(160)) {
                                newHeightB2 = Tools.dpToPx(160);
                            }
                            if (newHeightB2 > maxHeight) {
                                newHeightB2 = maxHeight;
                            }
                            // Scale above 1 means portrait. If the first is portrait and the
                            // second is not exactly square, the second copies the first's size. If
                            // the first is landscape and the second portrait, the first copies the
                            // second's. A square first item (scale 1.0) keeps both sizes.
                            if ((scaleB1 > 1.0f && scaleB2 > 1.0f) || (scaleB1 > 1.0f && scaleB2 < 1.0f)) {
                                newWidthB2 = newWidthB1;
                                newHeightB2 = newHeightB1;
                            } else if (scaleB1 < 1.0f && scaleB2 > 1.0f) {
                                newHeightB1 = newHeightB2;
                                newWidthB1 = newWidthB2;
                            }

                            postHolder.socialGalleryB1Img1Layout.getLayoutParams().width = newWidthB1;
                            postHolder.socialGalleryB1Img1Layout.getLayoutParams().height = newHeightB1;
                            postHolder.socialGalleryB1Img2Layout.getLayoutParams().width = newWidthB2;
                            postHolder.socialGalleryB1Img2Layout.getLayoutParams().height = newHeightB2;
                            postHolder.socialGalleryLayoutB1.setVisibility(View.VISIBLE);
                            postHolder.socialGalleryLayoutB2.setVisibility(View.GONE);
                            if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                                // Video
                                postHolder.socialGalleryB1Img1Mask.setVisibility(View.VISIBLE);
                                postHolder.socialGalleryB1Img1Play.setVisibility(View.VISIBLE);
                            } else {
                                postHolder.socialGalleryB1Img1Mask.setVisibility(View.GONE);
                                postHolder.socialGalleryB1Img1Play.setVisibility(View.GONE);
                            }
                            if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                                // Video
                                postHolder.socialGalleryB1Img2Mask.setVisibility(View.VISIBLE);
                                postHolder.socialGalleryB1Img2Play.setVisibility(View.VISIBLE);
                            } else {
                                postHolder.socialGalleryB1Img2Mask.setVisibility(View.GONE);
                                postHolder.socialGalleryB1Img2Play.setVisibility(View.GONE);
                            }
                            if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                                Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB1Img1, showImageList.get(0).getFileUrl(), 4);
                                Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB1Img2, showImageList.get(1).getFileUrl(), 4);
                            } else {
                                Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB1Img1, showImageList.get(0).getFilePath(), 22.0f);
                                Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB1Img2, showImageList.get(1).getFilePath(), 22.0f);
                            }

                            postHolder.socialGalleryB1Img1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                            postHolder.socialGalleryB1Img1.setTag(R.id.tag_social_image_data_list, showImageList);
                            postHolder.socialGalleryB1Img2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                            postHolder.socialGalleryB1Img2.setTag(R.id.tag_social_image_data_list, showImageList);
                            postHolder.socialGalleryB1Img1.setOnClickListener(onClickListener);
                            postHolder.socialGalleryB1Img2.setOnClickListener(onClickListener);
                        }
                    } else {
                        // Unknown image sizes: side by side without resizing
                        postHolder.socialGalleryLayoutB1.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryLayoutB2.setVisibility(View.GONE);
                        if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                            // Video
                            postHolder.socialGalleryB1Img1Mask.setVisibility(View.VISIBLE);
                            postHolder.socialGalleryB1Img1Play.setVisibility(View.VISIBLE);
                        } else {
                            postHolder.socialGalleryB1Img1Mask.setVisibility(View.GONE);
                            postHolder.socialGalleryB1Img1Play.setVisibility(View.GONE);
                        }
                        if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                            // Video
                            postHolder.socialGalleryB1Img2Mask.setVisibility(View.VISIBLE);
                            postHolder.socialGalleryB1Img2Play.setVisibility(View.VISIBLE);
                        } else {
                            postHolder.socialGalleryB1Img2Mask.setVisibility(View.GONE);
                            postHolder.socialGalleryB1Img2Play.setVisibility(View.GONE);
                        }
                        if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                            Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB1Img1, showImageList.get(0).getFileUrl(), 4);
                            Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryB1Img2, showImageList.get(1).getFileUrl(), 4);
                        } else {
                            Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB1Img1, showImageList.get(0).getFilePath(), 22.0f);
                            Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryB1Img2, showImageList.get(1).getFilePath(), 22.0f);
                        }

                        postHolder.socialGalleryB1Img1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                        postHolder.socialGalleryB1Img1.setTag(R.id.tag_social_image_data_list, showImageList);
                        postHolder.socialGalleryB1Img2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                        postHolder.socialGalleryB1Img2.setTag(R.id.tag_social_image_data_list, showImageList);
                        postHolder.socialGalleryB1Img1.setOnClickListener(onClickListener);
                        postHolder.socialGalleryB1Img2.setOnClickListener(onClickListener);
                    }
                    break;
                }
                case 3: {
                    // C
                    int imgWidthC1 = showImageList.get(0).getImgWidth();
                    int imgHeightC1 = showImageList.get(0).getImgHeight();
                    int newWidthC1 = screenWidth - Tools.dpToPx(32) - Tools.dpToPx(16);
                    float scaleC1 = imgHeightC1 / (imgWidthC1 * 1.0f);
                    int newHeightC1;
                    if (imgWidthC1 > 0 && imgHeightC1 > 0) {
                        newHeightC1 = (int)(newWidthC1 * scaleC1);
                        if (newHeightC1 < Tools.dpToPx(160)) {
                            newHeightC1 = Tools.dpToPx(160);
                        }
                        // The first cell's height is capped at half the screen width here, tighter
                        // than the one-item cap, and floored at 160 dp.
                        int maxHeight = (int)(screenWidth * 0.5f);
                        if (newHeightC1 > maxHeight) {
                            newHeightC1 = maxHeight;
                        }
                    } else {
                        // Unknown dimensions give the first cell half the screen width as its
                        // height.
                        newHeightC1 = (int)(screenWidth * 0.5f);
                    }

                    postHolder.socialGalleryCImg1Layout.getLayoutParams().width = newWidthC1;
                    postHolder.socialGalleryCImg1Layout.getLayoutParams().height = newHeightC1;
                    // The lower pair are squares of half of the screen minus 32 dp and 24 dp; 456
                    // px on a 1080 px screen with 96 and 72 px insets.
                    newWidthC1 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(24)) / 2.0f);
                    newHeightC1 = newWidthC1;
                    // Only the heights of the second and third cells are assigned here; their
                    // widths stay as the layout gives them.
                    postHolder.socialGalleryCImg2Layout.getLayoutParams().height = newHeightC1;
                    postHolder.socialGalleryCImg3Layout.getLayoutParams().height = newHeightC1;

                    postHolder.socialGalleryLayoutC.setVisibility(View.VISIBLE);
                    if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryCImg1Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryCImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryCImg1Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryCImg1Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryCImg2Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryCImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryCImg2Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryCImg2Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(2) != null && showImageList.get(2).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryCImg3Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryCImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryCImg3Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryCImg3Play.setVisibility(View.GONE);
                    }

                    if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryCImg1, showImageList.get(0).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryCImg2, showImageList.get(1).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryCImg3, showImageList.get(2).getFileUrl(), 4);
                    } else {
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryCImg1, showImageList.get(0).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryCImg2, showImageList.get(1).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryCImg3, showImageList.get(2).getFilePath(), 22.0f);
                    }

                    postHolder.socialGalleryCImg1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                    postHolder.socialGalleryCImg1.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryCImg2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                    postHolder.socialGalleryCImg2.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryCImg3.setTag(R.id.tag_social_image_data, showImageList.get(2));
                    postHolder.socialGalleryCImg3.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryCImg1.setOnClickListener(onClickListener);
                    postHolder.socialGalleryCImg2.setOnClickListener(onClickListener);
                    postHolder.socialGalleryCImg3.setOnClickListener(onClickListener);
                    break;
                }
                case 4: {
                    // D
                    int imgWidthD1 = showImageList.get(0).getImgWidth();
                    int imgHeightD1 = showImageList.get(0).getImgHeight();
                    int newWidthD1 = screenWidth - Tools.dpToPx(32) - Tools.dpToPx(16);
                    float scaleD1 = imgHeightD1 / (imgWidthD1 * 1.0f);
                    int newHeightD1;
                    if (imgWidthD1 > 0 && imgHeightD1 > 0) {
                        newHeightD1 = (int)(newWidthD1 * scaleD1);
                        if (newHeightD1 < Tools.dpToPx(160)) {
                            newHeightD1 = Tools.dpToPx(160);
                        }
                        int maxHeight = (int)(screenWidth * 0.5f);
                        if (newHeightD1 > maxHeight) {
                            newHeightD1 = maxHeight;
                        }
                    } else {
                        newHeightD1 = (int)(screenWidth * 0.5f);
                    }

                    postHolder.socialGalleryDImg1Layout.getLayoutParams().width = newWidthD1;
                    postHolder.socialGalleryDImg1Layout.getLayoutParams().height = newHeightD1;
                    // Lower cells are a third of the screen minus two 32 dp insets. With 96 px
                    // insets on a 1080 px screen, that is 888 / 3 = 296 px.
                    newWidthD1 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(32)) / 3.0f);
                    newHeightD1 = newWidthD1;
                    postHolder.socialGalleryDImg2Layout.getLayoutParams().height = newHeightD1;
                    postHolder.socialGalleryDImg3Layout.getLayoutParams().height = newHeightD1;
                    postHolder.socialGalleryDImg4Layout.getLayoutParams().height = newHeightD1;

                    postHolder.socialGalleryLayoutD.setVisibility(View.VISIBLE);
                    if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryDImg1Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryDImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryDImg1Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryDImg1Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryDImg2Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryDImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryDImg2Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryDImg2Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(2) != null && showImageList.get(2).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryDImg3Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryDImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryDImg3Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryDImg3Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(3) != null && showImageList.get(3).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryDImg4Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryDImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryDImg4Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryDImg4Play.setVisibility(View.GONE);
                    }

                    if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryDImg1, showImageList.get(0).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryDImg2, showImageList.get(1).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryDImg3, showImageList.get(2).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryDImg4, showImageList.get(3).getFileUrl(), 4);
                    } else {
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryDImg1, showImageList.get(0).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryDImg2, showImageList.get(1).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryDImg3, showImageList.get(2).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryDImg4, showImageList.get(3).getFilePath(), 22.0f);
                    }

                    postHolder.socialGalleryDImg1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                    postHolder.socialGalleryDImg1.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryDImg2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                    postHolder.socialGalleryDImg2.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryDImg3.setTag(R.id.tag_social_image_data, showImageList.get(2));
                    postHolder.socialGalleryDImg3.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryDImg4.setTag(R.id.tag_social_image_data, showImageList.get(3));
                    postHolder.socialGalleryDImg4.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryDImg1.setOnClickListener(onClickListener);
                    postHolder.socialGalleryDImg2.setOnClickListener(onClickListener);
                    postHolder.socialGalleryDImg3.setOnClickListener(onClickListener);
                    postHolder.socialGalleryDImg4.setOnClickListener(onClickListener);
                    break;
                }
                case 5: {
                    // E
                    int imgWidthE1 = showImageList.get(0).getImgWidth();
                    int imgHeightE1 = showImageList.get(0).getImgHeight();
                    // No positive-size check here. A zero width makes the ratio Infinity or NaN,
                    // and the int cast turns these into Integer.MAX_VALUE or 0, which the clamps
                    // below then pull to the maximum height or to 160 dp.
                    float scaleE1 = imgHeightE1 / (imgWidthE1 * 1.0f);
                    int imgWidthE2 = showImageList.get(1).getImgWidth();
                    int imgHeightE2 = showImageList.get(1).getImgHeight();
                    float scaleE2 = imgHeightE2 / (imgWidthE2 * 1.0f);

                    int newWidthE1 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(24)) / 2.0f);
                    int newHeightE1 = (int)(newWidthE1 * scaleE1);
                    int newWidthE2 = (int)((screenWidth - Tools.dpToPx(32) - Tools.dpToPx(24)) / 2.0f);
                    int newHeightE2 = (int)(newWidthE2 * scaleE2);
                    if (newHeightE1 < Tools.dpToPx(160)) {
                        newHeightE1 = Tools.dpToPx(160);
                    }
                    // The cap is half the screen width, unlike the two-item side-by-side cap of a
                    // full screen width.
                    int maxHeight = (int)(screenWidth * 0.5);
                    if (newHeightE1 > maxHeight) {
                        newHeightE1 = maxHeight;
                    }
                    if (newHeightE2 < Tools.dpToPx(160)) {
                        newHeightE2 = Tools.dpToPx(160);
                    }
                    if (newHeightE2 > maxHeight) {
                        newHeightE2 = maxHeight;
                    }

                    // Same matching rule as the two-item case: a portrait first item drives the
                    // second's size unless the second is square, and a landscape first with a
                    // portrait second takes the second's size.
                    if ((scaleE1 > 1.0f && scaleE2 > 1.0f) || (scaleE1 > 1.0f && scaleE2 < 1.0f)) {
                        newWidthE2 = newWidthE1;
                        newHeightE2 = newHeightE1;
                    } else if (scaleE1 < 1.0f && scaleE2 > 1.0f) {
                        newHeightE1 = newHeightE2;
                        newWidthE1 = newWidthE2;
                    }

                    postHolder.socialGalleryEImg1Layout.getLayoutParams().width = newWidthE1;
                    postHolder.socialGalleryEImg1Layout.getLayoutParams().height = newHeightE1;
                    postHolder.socialGalleryEImg2Layout.getLayoutParams().width = newWidthE2;
                    postHolder.socialGalleryEImg2Layout.getLayoutParams().height = newHeightE2;
                    postHolder.socialGalleryLayoutE.setVisibility(View.VISIBLE);
                    // Exactly five items, so the "+N" overlay from a recycled larger gallery is
                    // hidden.
                    postHolder.socialGalleryEImg5TxtMask.setVisibility(View.GONE);
                    postHolder.socialGalleryEImg5Txt.setVisibility(View.GONE);
                    if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg1Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg1Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg1Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg2Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg2Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg2Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(2) != null && showImageList.get(2).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg3Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg3Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg3Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(3) != null && showImageList.get(3).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg4Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg4Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg4Play.setVisibility(View.GONE);
                    }
                    // The fifth cell shows its own video overlay only in the five-item case.
                    if (showImageList.get(4) != null && showImageList.get(4).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg5Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg5Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg5Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg5Play.setVisibility(View.GONE);
                    }

                    if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg1, showImageList.get(0).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg2, showImageList.get(1).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg3, showImageList.get(2).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg4, showImageList.get(3).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg5, showImageList.get(4).getFileUrl(), 4);
                    } else {
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg1, showImageList.get(0).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg2, showImageList.get(1).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg3, showImageList.get(2).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg4, showImageList.get(3).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg5, showImageList.get(4).getFilePath(), 22.0f);
                    }

                    postHolder.socialGalleryEImg1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                    postHolder.socialGalleryEImg1.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                    postHolder.socialGalleryEImg2.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg3.setTag(R.id.tag_social_image_data, showImageList.get(2));
                    postHolder.socialGalleryEImg3.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg4.setTag(R.id.tag_social_image_data, showImageList.get(3));
                    postHolder.socialGalleryEImg4.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg5.setTag(R.id.tag_social_image_data, showImageList.get(4));
                    postHolder.socialGalleryEImg5.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg1.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg2.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg3.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg4.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg5.setOnClickListener(onClickListener);
                    break;
                }
                // More than five items: the first five are shown in layout E, and the fifth
                // carries a "+N" label for the rest. No cell sizes are assigned here; each E cell
                // keeps the layout parameters it already has.
                default: {
                    // E with a "+N" overlay on the fifth image
                    postHolder.socialGalleryLayoutE.setVisibility(View.VISIBLE);

                    postHolder.socialGalleryEImg5TxtMask.setVisibility(View.VISIBLE);
                    postHolder.socialGalleryEImg5Txt.setVisibility(View.VISIBLE);
                    // N is the count beyond five; 8 items give "+3".
                    String moreCount = String.valueOf(showImageList.size() - 5);
                    postHolder.socialGalleryEImg5Txt.setText("+" + moreCount);
                    if (showImageList.get(0) != null && showImageList.get(0).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg1Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg1Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg1Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(1) != null && showImageList.get(1).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg2Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg2Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg2Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(2) != null && showImageList.get(2).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg3Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg3Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg3Play.setVisibility(View.GONE);
                    }
                    if (showImageList.get(3) != null && showImageList.get(3).getFileType() == 2) {
                        // Video
                        postHolder.socialGalleryEImg4Mask.setVisibility(View.VISIBLE);
                        postHolder.socialGalleryEImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.socialGalleryEImg4Mask.setVisibility(View.GONE);
                        postHolder.socialGalleryEImg4Play.setVisibility(View.GONE);
                    }
                    // The fifth cell's video mask and play icon are always hidden under the count
                    // overlay.
                    postHolder.socialGalleryEImg5Mask.setVisibility(View.GONE);
                    postHolder.socialGalleryEImg5Play.setVisibility(View.GONE);

                    if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg1, showImageList.get(0).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg2, showImageList.get(1).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg3, showImageList.get(2).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg4, showImageList.get(3).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(mContext, postHolder.socialGalleryEImg5, showImageList.get(4).getFileUrl(), 4);
                    } else {
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg1, showImageList.get(0).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg2, showImageList.get(1).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg3, showImageList.get(2).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg4, showImageList.get(3).getFilePath(), 22.0f);
                        Tools.displayImageFromFilePathWithProgress(mContext, postHolder.socialGalleryEImg5, showImageList.get(4).getFilePath(), 22.0f);
                    }

                    postHolder.socialGalleryEImg1.setTag(R.id.tag_social_image_data, showImageList.get(0));
                    postHolder.socialGalleryEImg1.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg2.setTag(R.id.tag_social_image_data, showImageList.get(1));
                    postHolder.socialGalleryEImg2.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg3.setTag(R.id.tag_social_image_data, showImageList.get(2));
                    postHolder.socialGalleryEImg3.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg4.setTag(R.id.tag_social_image_data, showImageList.get(3));
                    postHolder.socialGalleryEImg4.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg5.setTag(R.id.tag_social_image_data, showImageList.get(4));
                    postHolder.socialGalleryEImg5.setTag(R.id.tag_social_image_data_list, showImageList);
                    postHolder.socialGalleryEImg1.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg2.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg3.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg4.setOnClickListener(onClickListener);
                    postHolder.socialGalleryEImg5.setOnClickListener(onClickListener);
                    break;
                }
            }
        } else {
            postHolder.socialGalleryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the A, B1, B2, C, D and E containers; the caller then shows exactly one of them.
     */
    private void resetAllSocialGallery(ViewHolderPostDetail postHolder) {
        postHolder.socialGalleryLayoutA.setVisibility(View.GONE);
        postHolder.socialGalleryLayoutB1.setVisibility(View.GONE);
        postHolder.socialGalleryLayoutB2.setVisibility(View.GONE);
        postHolder.socialGalleryLayoutC.setVisibility(View.GONE);
        postHolder.socialGalleryLayoutD.setVisibility(View.GONE);
        postHolder.socialGalleryLayoutE.setVisibility(View.GONE);
    }

    /**
     * Logs the post, then rebuilds the link preview from the post's UrlPreviewLinksBean.
     */
    private void setUrlPreviewLink(ViewHolderPostDetail postHolder, PostBean postBean) {
        if (postBean != null) {
            Log.d(TAG, "setUrlPreviewLink, postBean: "+ postBean.toString());
        }
        // Hidden first, so that every early return below leaves no preview from a recycled card.
        postHolder.socialUrlPreviewFrame.setVisibility(View.GONE);
        handleUrlPreviewLinkLayout(postHolder, postBean.getUrlPreviewLinksBean());
    }

    /**
     * Shows the preview card only when a preview bean exists and both its title and description
     * are non-empty. It wires the tap and fills the title, description and image.
     */
    private void handleUrlPreviewLinkLayout(ViewHolderPostDetail postHolder, UrlPreviewLinksBean urlPreviewLinksBean) {
        // Check if all values set properly
        if (urlPreviewLinksBean == null) {
            return;
        }
        // Missing text: the image is hidden and the card stays hidden, as set by the caller.
        if (urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            postHolder.socialUrlPreviewImage.setVisibility(View.GONE);
            return;
        }
        postHolder.socialUrlPreviewFrame.setVisibility(View.VISIBLE);
        // The link is read when the tap happens, from the bean captured for this bind.
        postHolder.socialUrlPreviewLayout.setOnClickListener(v->{
            String urlLink = urlPreviewLinksBean.getUrlLink();
            if (!(urlLink.startsWith("http://") || urlLink.startsWith("https://"))) {
                urlLink = "https://" + urlLink;
            }
            mOnItemClickListener.onUrlPreviewClick(urlLink);
        });
        postHolder.socialUrlPreviewTitleTxt.setText(urlPreviewLinksBean.getUrlTitle());
        postHolder.socialUrlPreviewDesTxtRight.setText(urlPreviewLinksBean.getUrlDescription());
        String imageLink = urlPreviewLinksBean.getImageUrl();
        if (imageLink.startsWith("http://")) {
            imageLink = imageLink.replace("http://", "https://");
        }
        // An exception from the image loader hides the image and skips the visibility step below;
        // the title and description stay shown.
        try {
            Tools.displayImageFromUrl(mContext, postHolder.socialUrlPreviewImage, imageLink);
        } catch (Exception e) {
            postHolder.socialUrlPreviewImage.setVisibility(View.GONE);
            return;
        }

        // Visibility follows the bean's own image URL, not the rewritten one; an empty URL hides
        // the image.
        if (!urlPreviewLinksBean.getImageUrl().isEmpty()) {
            postHolder.socialUrlPreviewImage.setVisibility(View.VISIBLE);
        } else {
            postHolder.socialUrlPreviewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shared tap handler for every gallery cell. It reads the bean and list that setImageContent
     * stored on the view's tags and opens images, while video taps (type 2) do nothing here.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags come from the latest setImageContent for this view; a view never tagged yields
            // null for both values.
            PostFileBean postFileBean = (PostFileBean) v.getTag(R.id.tag_social_image_data);
            ArrayList<PostFileBean> managedList = (ArrayList<PostFileBean>) v.getTag(R.id.tag_social_image_data_list);
            // Video items are ignored here
            if (postFileBean == null || postFileBean.getFileType() != 2) {
                // Reads the room id from index 0, which must be the post, to pick the same two
                // paths that loading used.
                String roomId = ((PostBean) postDetailList.get(0)).getRoomId();
                if (roomId.equals("0") || roomId.equals("1") || roomId.equals("2")) {
                    // Hands the listener a fresh list, so the list stored on the view's tag is not
                    // exposed to changes made by the callee.
                    ArrayList<PostFileBean> showImageList = new ArrayList<>();
                    for (PostFileBean file : managedList) {
                        showImageList.add(file);
                    }
                    mOnItemClickListener.socialGalleryImgClick(postFileBean, showImageList);
                } else {
                    // Other rooms open the single tapped item full screen, with no view passed.
                    mOnItemClickListener.goImageFullScreen(null, postFileBean);
                }
            }
        }
    };

    /**
     * Receives taps from the file strip and from cells built by createBaseFlexItem.
     */
    PostFileAdapter.MyFileClickListener myFileClickListener = new PostFileAdapter.MyFileClickListener() {
        @Override
        public void onFileClick(PostFileBean postFileBean) {
            if (mOnItemClickListener != null) {
                // Routes by bean type: 0 opens full screen, 1 goes to the note handler and 2 opens
                // the video player. Any other type, or a missing listener, does nothing.
                if (postFileBean.getFileType() == 0) {
                    // Image
                    mOnItemClickListener.goImageFullScreen(null, postFileBean);
                } else if (postFileBean.getFileType() == 1) {
                    // Note File
                    mOnItemClickListener.onHandleNoteFile(postFileBean);
                } else if (postFileBean.getFileType() == 2) {
                    // Video
                    mOnItemClickListener.goVideoPlayer(postFileBean);
                }
            }
        }

        // Deletion is not handled in this adapter; the strip's adapter is built with false and
        // flex cells outside edit mode hide the button.
        @Override
        public void onFileDeleteClick(PostFileBean postFileBean) {
        }
    };

    /**
     * Holds every view of the post card: text, action icons, the six gallery variants, the file
     * strip and the link preview. The action icons' click handlers are wired once here, not on
     * each bind.
     */
    private class ViewHolderPostDetail extends RecyclerView.ViewHolder {
        private TextView postDetailContentTxt;
        private ImageView postLikeImg;
        private ImageView postShareImg;
        private ImageView postChatImg;
        private ImageView postPrevImg;
        private ImageView postNextImg;
        RecyclerView fileRecycleView;

        public ViewHolderPostDetail(View itemView) {
            super(itemView);

            postDetailContentTxt = itemView.findViewById(R.id.postDetailContentTxt);
            postLikeImg = itemView.findViewById(R.id.postLikeImg);
            postShareImg = itemView.findViewById(R.id.postShareImg);
            postChatImg = itemView.findViewById(R.id.postChatImg);
            postPrevImg = itemView.findViewById(R.id.postPrevImg);
            postNextImg = itemView.findViewById(R.id.postNextImg);
            socialGalleryLayout = itemView.findViewById(R.id.socialGalleryLayout);
            socialGalleryLayoutA = itemView.findViewById(R.id.socialGalleryLayoutA);
            socialGalleryAImgLayout = itemView.findViewById(R.id.socialGalleryAImgLayout);
            socialGalleryAImg = itemView.findViewById(R.id.socialGalleryAImg);
            socialGalleryAImgMask = itemView.findViewById(R.id.socialGalleryAImgMask);
            socialGalleryAImgPlay = itemView.findViewById(R.id.socialGalleryAImgPlay);
            socialGalleryAImgPlayTime = itemView.findViewById(R.id.socialGalleryAImgPlayTime);
            socialGalleryLayoutB1 = itemView.findViewById(R.id.socialGalleryLayoutB1);
            socialGalleryB1Img1Layout = itemView.findViewById(R.id.socialGalleryB1Img1Layout);
            socialGalleryB1Img1 = itemView.findViewById(R.id.socialGalleryB1Img1);
            socialGalleryB1Img1Mask = itemView.findViewById(R.id.socialGalleryB1Img1Mask);
            socialGalleryB1Img1Play = itemView.findViewById(R.id.socialGalleryB1Img1Play);
            socialGalleryB1Img1PlayTime = itemView.findViewById(R.id.socialGalleryB1Img1PlayTime);
            socialGalleryB1Img2Layout = itemView.findViewById(R.id.socialGalleryB1Img2Layout);
            socialGalleryB1Img2 = itemView.findViewById(R.id.socialGalleryB1Img2);
            socialGalleryB1Img2Mask = itemView.findViewById(R.id.socialGalleryB1Img2Mask);
            socialGalleryB1Img2Play = itemView.findViewById(R.id.socialGalleryB1Img2Play);
            socialGalleryB1Img2PlayTime = itemView.findViewById(R.id.socialGalleryB1Img2PlayTime);
            socialGalleryLayoutB2 = itemView.findViewById(R.id.socialGalleryLayoutB2);
            socialGalleryB2Img1Layout = itemView.findViewById(R.id.socialGalleryB2Img1Layout);
            socialGalleryB2Img1 = itemView.findViewById(R.id.socialGalleryB2Img1);
            socialGalleryB2Img1Mask = itemView.findViewById(R.id.socialGalleryB2Img1Mask);
            socialGalleryB2Img1Play = itemView.findViewById(R.id.socialGalleryB2Img1Play);
            socialGalleryB2Img1PlayTime = itemView.findViewById(R.id.socialGalleryB2Img1PlayTime);
            socialGalleryB2Img2Layout = itemView.findViewById(R.id.socialGalleryB2Img2Layout);
            socialGalleryB2Img2 = itemView.findViewById(R.id.socialGalleryB2Img2);
            socialGalleryB2Img2Mask = itemView.findViewById(R.id.socialGalleryB2Img2Mask);
            socialGalleryB2Img2Play = itemView.findViewById(R.id.socialGalleryB2Img2Play);
            socialGalleryB2Img2PlayTime = itemView.findViewById(R.id.socialGalleryB2Img2PlayTime);
            socialGalleryLayoutC = itemView.findViewById(R.id.socialGalleryLayoutC);
            socialGalleryCImg1Layout = itemView.findViewById(R.id.socialGalleryCImg1Layout);
            socialGalleryCImg1 = itemView.findViewById(R.id.socialGalleryCImg1);
            socialGalleryCImg1Mask = itemView.findViewById(R.id.socialGalleryCImg1Mask);
            socialGalleryCImg1Play = itemView.findViewById(R.id.socialGalleryCImg1Play);
            socialGalleryCImg1PlayTime = itemView.findViewById(R.id.socialGalleryCImg1PlayTime);
            socialGalleryCImg2Layout = itemView.findViewById(R.id.socialGalleryCImg2Layout);
            socialGalleryCImg2 = itemView.findViewById(R.id.socialGalleryCImg2);
            socialGalleryCImg2Mask = itemView.findViewById(R.id.socialGalleryCImg2Mask);
            socialGalleryCImg2Play = itemView.findViewById(R.id.socialGalleryCImg2Play);
            socialGalleryCImg2PlayTime = itemView.findViewById(R.id.socialGalleryCImg2PlayTime);
            socialGalleryCImg3Layout = itemView.findViewById(R.id.socialGalleryCImg3Layout);
            socialGalleryCImg3 = itemView.findViewById(R.id.socialGalleryCImg3);
            socialGalleryCImg3Mask = itemView.findViewById(R.id.socialGalleryCImg3Mask);
            socialGalleryCImg3Play = itemView.findViewById(R.id.socialGalleryCImg3Play);
            socialGalleryCImg3PlayTime = itemView.findViewById(R.id.socialGalleryCImg3PlayTime);
            socialGalleryLayoutD = itemView.findViewById(R.id.socialGalleryLayoutD);
            socialGalleryDImg1Layout = itemView.findViewById(R.id.socialGalleryDImg1Layout);
            socialGalleryDImg1 = itemView.findViewById(R.id.socialGalleryDImg1);
            socialGalleryDImg1Mask = itemView.findViewById(R.id.socialGalleryDImg1Mask);
            socialGalleryDImg1Play = itemView.findViewById(R.id.socialGalleryDImg1Play);
            socialGalleryDImg1PlayTime = itemView.findViewById(R.id.socialGalleryDImg1PlayTime);
            socialGalleryDImg2Layout = itemView.findViewById(R.id.socialGalleryDImg2Layout);
            socialGalleryDImg2 = itemView.findViewById(R.id.socialGalleryDImg2);
            socialGalleryDImg2Mask = itemView.findViewById(R.id.socialGalleryDImg2Mask);
            socialGalleryDImg2Play = itemView.findViewById(R.id.socialGalleryDImg2Play);
            socialGalleryDImg2PlayTime = itemView.findViewById(R.id.socialGalleryDImg2PlayTime);
            socialGalleryDImg3Layout = itemView.findViewById(R.id.socialGalleryDImg3Layout);
            socialGalleryDImg3 = itemView.findViewById(R.id.socialGalleryDImg3);
            socialGalleryDImg3Mask = itemView.findViewById(R.id.socialGalleryDImg3Mask);
            socialGalleryDImg3Play = itemView.findViewById(R.id.socialGalleryDImg3Play);
            socialGalleryDImg3PlayTime = itemView.findViewById(R.id.socialGalleryDImg3PlayTime);
            socialGalleryDImg4Layout = itemView.findViewById(R.id.socialGalleryDImg4Layout);
            socialGalleryDImg4 = itemView.findViewById(R.id.socialGalleryDImg4);
            socialGalleryDImg4Mask = itemView.findViewById(R.id.socialGalleryDImg4Mask);
            socialGalleryDImg4Play = itemView.findViewById(R.id.socialGalleryDImg4Play);
            socialGalleryDImg4PlayTime = itemView.findViewById(R.id.socialGalleryDImg4PlayTime);
            socialGalleryLayoutE = itemView.findViewById(R.id.socialGalleryLayoutE);
            socialGalleryEImg1Layout = itemView.findViewById(R.id.socialGalleryEImg1Layout);
            socialGalleryEImg1 = itemView.findViewById(R.id.socialGalleryEImg1);
            socialGalleryEImg1Mask = itemView.findViewById(R.id.socialGalleryEImg1Mask);
            socialGalleryEImg1Play = itemView.findViewById(R.id.socialGalleryEImg1Play);
            socialGalleryEImg1PlayTime = itemView.findViewById(R.id.socialGalleryEImg1PlayTime);
            socialGalleryEImg2Layout = itemView.findViewById(R.id.socialGalleryEImg2Layout);
            socialGalleryEImg2 = itemView.findViewById(R.id.socialGalleryEImg2);
            socialGalleryEImg2Mask = itemView.findViewById(R.id.socialGalleryEImg2Mask);
            socialGalleryEImg2Play = itemView.findViewById(R.id.socialGalleryEImg2Play);
            socialGalleryEImg2PlayTime = itemView.findViewById(R.id.socialGalleryEImg2PlayTime);
            socialGalleryEImg3Layout = itemView.findViewById(R.id.socialGalleryEImg3Layout);
            socialGalleryEImg3 = itemView.findViewById(R.id.socialGalleryEImg3);
            socialGalleryEImg3Mask = itemView.findViewById(R.id.socialGalleryEImg3Mask);
            socialGalleryEImg3Play = itemView.findViewById(R.id.socialGalleryEImg3Play);
            socialGalleryEImg3PlayTime = itemView.findViewById(R.id.socialGalleryEImg3PlayTime);
            socialGalleryEImg4Layout = itemView.findViewById(R.id.socialGalleryEImg4Layout);
            socialGalleryEImg4 = itemView.findViewById(R.id.socialGalleryEImg4);
            socialGalleryEImg4Mask = itemView.findViewById(R.id.socialGalleryEImg4Mask);
            socialGalleryEImg4Play = itemView.findViewById(R.id.socialGalleryEImg4Play);
            socialGalleryEImg4PlayTime = itemView.findViewById(R.id.socialGalleryEImg4PlayTime);
            socialGalleryEImg5 = itemView.findViewById(R.id.socialGalleryEImg5);
            socialGalleryEImg5Mask = itemView.findViewById(R.id.socialGalleryEImg5Mask);
            socialGalleryEImg5Play = itemView.findViewById(R.id.socialGalleryEImg5Play);
            socialGalleryEImg5TxtMask = itemView.findViewById(R.id.socialGalleryEImg5TxtMask);
            socialGalleryEImg5Txt = itemView.findViewById(R.id.socialGalleryEImg5Txt);
            fileRecycleView = itemView.findViewById(R.id.fileRecycleView);
            socialUrlPreviewFrame = itemView.findViewById(R.id.socialUrlPreviewFrame);
            socialUrlPreviewLayout = itemView.findViewById(R.id.socialUrlPreviewLayout);
            socialUrlPreviewTitleTxt = itemView.findViewById(R.id.socialUrlPreviewTitleTxt);
            socialUrlPreviewDesTxtRight = itemView.findViewById(R.id.socialUrlPreviewDesTxtRight);
            socialUrlPreviewImage = itemView.findViewById(R.id.socialUrlPreviewImage);
            socialImageRemoveImg = itemView.findViewById(R.id.socialImageRemoveImg);
            // The flag is read only at creation, so recycled holders keep whatever arrow
            // visibility they were built with.
            if (hidePreNextButton) {
                postPrevImg.setVisibility(View.GONE);
                postNextImg.setVisibility(View.GONE);
            }

            // Each action icon just forwards to the listener; the listener field is read at click
            // time.
            postNextImg.setOnClickListener(v -> {
                mOnItemClickListener.onNextPostClicked();
            });
            postPrevImg.setOnClickListener(v -> {
                mOnItemClickListener.onPrevPostClicked();
            });
            postLikeImg.setOnClickListener(v -> {
                mOnItemClickListener.onLikeClicked();
            });
            // Share icon visibility is a compile-time switch in ConstantUtil, fixed for the life
            // of the holder.
            postShareImg.setVisibility(ConstantUtil.ENABLE_SHARE_POST_MOMENT ? View.VISIBLE : View.GONE);
            postShareImg.setOnClickListener(v -> {
                mOnItemClickListener.onShareClicked();
            });
            postChatImg.setOnClickListener(v -> {
                mOnItemClickListener.onCommentClicked();
            });

        }

        // Post Content
        private FrameLayout socialGalleryLayout;
        /**
         * Layout A: one cell with a mask, play icon and time label.
         */
        private FrameLayout socialGalleryLayoutA;
        private RelativeLayout socialGalleryAImgLayout;
        private ImageView socialGalleryAImg;
        private ImageView socialGalleryAImgMask;
        private ImageView socialGalleryAImgPlay;
        private TextView socialGalleryAImgPlayTime;
        /**
         * Layout B1: two cells side by side.
         */
        private LinearLayout socialGalleryLayoutB1;
        private RelativeLayout socialGalleryB1Img1Layout;
        private ImageView socialGalleryB1Img1;
        private ImageView socialGalleryB1Img1Mask;
        private ImageView socialGalleryB1Img1Play;
        private TextView socialGalleryB1Img1PlayTime;
        private RelativeLayout socialGalleryB1Img2Layout;
        private ImageView socialGalleryB1Img2;
        private ImageView socialGalleryB1Img2Mask;
        private ImageView socialGalleryB1Img2Play;
        private TextView socialGalleryB1Img2PlayTime;
        /**
         * Layout B2: two full-width cells stacked.
         */
        private LinearLayout socialGalleryLayoutB2;
        private RelativeLayout socialGalleryB2Img1Layout;
        private ImageView socialGalleryB2Img1;
        private ImageView socialGalleryB2Img1Mask;
        private ImageView socialGalleryB2Img1Play;
        private TextView socialGalleryB2Img1PlayTime;
        private RelativeLayout socialGalleryB2Img2Layout;
        private ImageView socialGalleryB2Img2;
        private ImageView socialGalleryB2Img2Mask;
        private ImageView socialGalleryB2Img2Play;
        private TextView socialGalleryB2Img2PlayTime;
        /**
         * Layout C: one wide cell over two squares.
         */
        private LinearLayout socialGalleryLayoutC;
        private RelativeLayout socialGalleryCImg1Layout;
        private ImageView socialGalleryCImg1;
        private ImageView socialGalleryCImg1Mask;
        private ImageView socialGalleryCImg1Play;
        private TextView socialGalleryCImg1PlayTime;
        private RelativeLayout socialGalleryCImg2Layout;
        private ImageView socialGalleryCImg2;
        private ImageView socialGalleryCImg2Mask;
        private ImageView socialGalleryCImg2Play;
        private TextView socialGalleryCImg2PlayTime;
        private RelativeLayout socialGalleryCImg3Layout;
        private ImageView socialGalleryCImg3;
        private ImageView socialGalleryCImg3Mask;
        private ImageView socialGalleryCImg3Play;
        private TextView socialGalleryCImg3PlayTime;
        /**
         * Layout D: one wide cell over three squares.
         */
        private LinearLayout socialGalleryLayoutD;
        private RelativeLayout socialGalleryDImg1Layout;
        private ImageView socialGalleryDImg1;
        private ImageView socialGalleryDImg1Mask;
        private ImageView socialGalleryDImg1Play;
        private TextView socialGalleryDImg1PlayTime;
        private RelativeLayout socialGalleryDImg2Layout;
        private ImageView socialGalleryDImg2;
        private ImageView socialGalleryDImg2Mask;
        private ImageView socialGalleryDImg2Play;
        private TextView socialGalleryDImg2PlayTime;
        private RelativeLayout socialGalleryDImg3Layout;
        private ImageView socialGalleryDImg3;
        private ImageView socialGalleryDImg3Mask;
        private ImageView socialGalleryDImg3Play;
        private TextView socialGalleryDImg3PlayTime;
        private RelativeLayout socialGalleryDImg4Layout;
        private ImageView socialGalleryDImg4;
        private ImageView socialGalleryDImg4Mask;
        private ImageView socialGalleryDImg4Play;
        private TextView socialGalleryDImg4PlayTime;
        /**
         * Layout E: five cells. The fifth has no sized wrapper but has an extra mask and a text
         * label for the "+N" count.
         */
        private LinearLayout socialGalleryLayoutE;
        private RelativeLayout socialGalleryEImg1Layout;
        private ImageView socialGalleryEImg1;
        private ImageView socialGalleryEImg1Mask;
        private ImageView socialGalleryEImg1Play;
        private TextView socialGalleryEImg1PlayTime;
        private RelativeLayout socialGalleryEImg2Layout;
        private ImageView socialGalleryEImg2;
        private ImageView socialGalleryEImg2Mask;
        private ImageView socialGalleryEImg2Play;
        private TextView socialGalleryEImg2PlayTime;
        private RelativeLayout socialGalleryEImg3Layout;
        private ImageView socialGalleryEImg3;
        private ImageView socialGalleryEImg3Mask;
        private ImageView socialGalleryEImg3Play;
        private TextView socialGalleryEImg3PlayTime;
        private RelativeLayout socialGalleryEImg4Layout;
        private ImageView socialGalleryEImg4;
        private ImageView socialGalleryEImg4Mask;
        private ImageView socialGalleryEImg4Play;
        private TextView socialGalleryEImg4PlayTime;
        private ImageView socialGalleryEImg5;
        private ImageView socialGalleryEImg5Mask;
        private ImageView socialGalleryEImg5Play;
        private ImageView socialGalleryEImg5TxtMask;
        private TextView socialGalleryEImg5Txt;
        TextView socialGalleryEImg5PlayTime;

        /**
         * Link preview card; its frame's visibility is managed by setUrlPreviewLink and
         * handleUrlPreviewLinkLayout.
         */
        CardView socialUrlPreviewFrame;
        LinearLayout socialUrlPreviewLayout;
        TextView socialUrlPreviewTitleTxt;
        TextView  socialUrlPreviewDesTxtRight;
        ImageView socialUrlPreviewImage;
        ImageView socialImageRemoveImg;
    }

    /**
     * Row shown for null elements; bind only makes its progress bar indeterminate.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Comment row: avatar, "name time" header and body text. The long-press handler on
     * commentLayout is replaced on every bind, so it always refers to the comment currently bound.
     */
    private class ViewHolderComment extends RecyclerView.ViewHolder {
        private ConstraintLayout commentLayout;
        private ImageView postReplyImg;
        private TextView postReplyTitleTxt;
        private TextView postReplyContentTxt;

        public ViewHolderComment(View itemView) {
            super(itemView);

            commentLayout = itemView.findViewById(R.id.commentLayout);
            postReplyImg = itemView.findViewById(R.id.postReplyImg);
            postReplyTitleTxt = itemView.findViewById(R.id.postReplyTitleTxt);
            postReplyContentTxt = itemView.findViewById(R.id.postReplyContentTxt);
        }
    }

}
