/*
 * Binds a list of comment beans to a RecyclerView, turning each position into one of four rows: a
 * loading spinner for a null entry, a full comment, a "view more" link, or a blank placeholder.
 * When the moment flag is set, each top-level comment row hosts a nested instance of this adapter
 * for its child replies. That nested instance keeps the top-level adapter as its parent, so both
 * levels share one highlighted reply id. Taps and long presses go to OnItemClickListener. After
 * setLoadMore is called, scrolling near the end fires OnLoadMoreListener once, and it fires again
 * only after setLoaded.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class PostCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = PostCommentAdapter.class.getSimpleName();
    /**
     * Row kinds returned by getItemViewType and used by onCreateViewHolder to pick the holder
     * class.
     */
    private final int VIEW_TYPE_POST_COMMENT = 1, VIEW_TYPE_LOADING = 2, VIEW_TYPE_EMPTY = 3, VIEW_TYPE_MORE_ONLY = 4;
    /**
     * Passed as a string to ImageCache.getBitmap together with the thumbnail path.
     */
    private final static int thumbSize = 46;
    RecyclerView recyclerView;
    /**
     * Set to true once load-more fires and cleared only by setLoaded, so scrolling cannot trigger
     * a second load while one is pending.
     */
    private boolean isLoading = false;
    private int totalItemCount, firstVisibleItem, lastVisibleItem;
    /**
     * Load-more fires once the last visible row is within this many rows of the counted end; lists
     * of this size or smaller never trigger it.
     */
    private int visibleThreshold = 3;
    private List<PostReplyBean> postCommentList;
    private OnLoadMoreListener onLoadMoreListener;
    private String account;
    private OnItemClickListener mOnItemClickListener;
    private boolean isMoment;
    private boolean isCommentReply;
    /**
     * Set only on nested reply adapters; highlight state is then read from and written to this
     * parent instead of this instance.
     */
    private PostCommentAdapter parentAdapter;
    /**
     * Reply id whose content gets the highlight background; 0 highlights nothing unless some reply
     * really has id 0.
     */
    private long hightlightReplyId = 0;

    public PostCommentAdapter(boolean isMoment) {
        this.isMoment = isMoment;
    }

    public long getHightlightReplyId() {
        return hightlightReplyId;
    }

    /**
     * Rebinds every row, so the previously highlighted row loses its background and the new one
     * gains it.
     */
    public void setHightlightReplyId(long replyId) {
        this.hightlightReplyId = replyId;
        notifyDataSetChanged();
    }

    public PostCommentAdapter(List<PostReplyBean> postCommentList, RecyclerView recyclerView, boolean isMoment, String account) {
        this(postCommentList, recyclerView, isMoment, false, account);
    }

    public PostCommentAdapter(List<PostReplyBean> postCommentList, RecyclerView recyclerView, boolean isMoment, boolean isCommentReply, String account) {
        this(postCommentList, recyclerView, isMoment, isCommentReply, null, account);
    }

    public PostCommentAdapter(List<PostReplyBean> postCommentList, RecyclerView recyclerView, boolean isMoment, boolean isCommentReply, PostCommentAdapter parentAdapter, String account) {
        this.account = account;
        // Copied, so later changes to the caller's list do not shift positions without a notify
        // call.
        this.postCommentList = new ArrayList<>(postCommentList);
        this.recyclerView = recyclerView;
        this.isMoment = isMoment;
        this.isCommentReply = isCommentReply;
        this.parentAdapter = parentAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Only the first listener is kept; later calls are ignored.
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            viewHolder = new ViewHolderLoading(view);
        } else if (viewType == VIEW_TYPE_EMPTY) {
            // A bare layout with no child views, used for unreadable comments that are not at a
            // list end.
            FrameLayout layout = new FrameLayout(parent.getContext());
            viewHolder = new ViewHolderEmpty(layout);

        } else if (viewType == VIEW_TYPE_MORE_ONLY) {
            // Shares the reply layout, which must contain the moreComments text view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_comment_reply, parent, false);
            viewHolder = new ViewHolderMoreOnly(view);

        } else {
            View view;
            // Nested replies use the compact reply layout; top-level comments use the card layout.
            if (isCommentReply) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_comment_reply, parent, false);
            } else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_comment_card, parent, false);
            viewHolder = new ViewHolderComment(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Payloads are not used, so both overloads bind identically.
        onBindViewHolder(holder, position, null);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading spinner row. An unreadable comment becomes a "view
        // more" row only at the list ends: first position with earlier comments, or last position
        // with further next comments. Anywhere else it becomes a blank placeholder.
        if (postCommentList.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            if (!postCommentList.get(position).isCanReadComment()) {
                if ((position == 0 && postCommentList.get(position).isHasPreviousComments()) || (position == postCommentList.size() - 1 && postCommentList.get(position).isHasNextComments())) {
                    return VIEW_TYPE_MORE_ONLY;
                } else {
                    return VIEW_TYPE_EMPTY;
                }
            } else
                return VIEW_TYPE_POST_COMMENT;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof ViewHolderLoading) {
            ((ViewHolderLoading) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof ViewHolderComment) {
            ViewHolderComment viewHolderComment = (ViewHolderComment) holder;
            // Only readable comments reach this branch, so the bean's content can be shown.
            PostReplyBean postReplyBean = postCommentList.get(position);
            // The contact is built from the bean's own fields, not looked up in the database.
            Contact contact = getContactFromPostReply(postReplyBean);
            String time = Tools.getTimeAgoString(postReplyBean.getCreateTime());
            viewHolderComment.postReplyTimeTxt.setText(time);
            setThumb(viewHolderComment.postReplyImg, contact);
            String title = contact.getNameForDisplay();
            String text = postReplyBean.getMsg();
            viewHolderComment.postReplyTitleTxt.setText(title);
            viewHolderComment.postReplyContentTxt.setText(text);

            // Returning false reports the long click as not consumed.
            viewHolderComment.commentLayout.setOnLongClickListener(view -> {
                mOnItemClickListener.showCommentSheet(postReplyBean.getCreatorId(), postReplyBean.getReferReplyId(), postReplyBean.getReplyId());
                return false;
            });

            if (isMoment) {
                viewHolderComment.commentReplyTxt.setVisibility(View.VISIBLE);
                handleMomentViewHolder(viewHolderComment, postReplyBean, contact, position);
            } else
                viewHolderComment.commentReplyTxt.setVisibility(View.GONE);
        } else if (holder instanceof ViewHolderMoreOnly) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Top-level "view more" links are indented 16dp; inside a nested reply list they sit
            // flush.
            layoutParams.setMargins(isCommentReply ? 0 : Tools.dip2px(16), 0, 0, 0);

            ViewHolderMoreOnly viewHolderMoreOnly = (ViewHolderMoreOnly) holder;
            PostReplyBean postReplyBean = postCommentList.get(position);
            viewHolderMoreOnly.moreComments.setLayoutParams(layoutParams);
            viewHolderMoreOnly.moreComments.setText(isCommentReply ? R.string.text_view_more_replies : R.string.text_view_more_comments);

            // These listeners match the rule in getItemViewType. The first row pages previous
            // comments, and the last row pages next ones.
            if (position == 0 && postReplyBean.isHasPreviousComments()) {
                viewHolderMoreOnly.moreComments.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onPrevCommentBtnClick(postReplyBean);
                    }
                });
            } else if (position == postCommentList.size() - 1) {
                viewHolderMoreOnly.moreComments.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onNextCommentBtnClick(postReplyBean);
                    }
                });
            }
        }
    }

    /**
     * A creator counts as valid only when checkIsFriend holds.
     */
    private boolean checkCommentCreatorIsValid(long userId) {
        return checkIsFriend(userId);
    }

    private boolean checkIsFriend(long userId) {
        // Looked up in this account's database; true only when the contact exists, is a friend and
        // is not blocked.
        Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(userId);
        return ((contact != null) && contact.isFriend() && (!contact.getBlock()));
    }

    private void handleMomentViewHolder(ViewHolderComment viewHolderComment, PostReplyBean postReplyBean, Contact contact, int position) {
        // Tapping reply highlights the target first, then tells the listener which reply is being
        // answered.
        viewHolderComment.commentReplyTxt.setOnClickListener(view -> {
            // A nested reply (non-zero referReplyId) sets the highlight on the parent. The
            // parent's rebind then reaches this nested list through setData in its own
            // handleMomentViewHolder.
            if (parentAdapter != null && postReplyBean.getReferReplyId() != 0) {
                parentAdapter.setHightlightReplyId(postReplyBean.getReplyId());
            } else
                setHightlightReplyId(postReplyBean.getReplyId());

            mOnItemClickListener.onCommentReply(contact, postReplyBean.getReferReplyId(), postReplyBean.getReplyId());
        });

        // Nested rows read the parent's id, so at most one reply is highlighted across both
        // levels.
        long hightlightId = parentAdapter != null ? parentAdapter.getHightlightReplyId() : getHightlightReplyId();
        if (hightlightId == postReplyBean.getReplyId()) {
            // Both branches draw the same rounded shape and differ only in the theme color
            // attribute looked up by name.
            viewHolderComment.postReplyContentTxt.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(viewHolderComment.itemView.getContext(), "color_bg_reply_hightlight"), 4, 16, 16, 16));
        } else {
            viewHolderComment.postReplyContentTxt.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(viewHolderComment.itemView.getContext(), "color_chatroom_dialog_default"), 4, 16, 16, 16));
        }

        // Holders are recycled, so both links are hidden first and reshown only where this row
        // needs them.
        viewHolderComment.morePrevComments.setVisibility(View.GONE);
        viewHolderComment.moreNextComments.setVisibility(View.GONE);
        // Because the first check wins, a row that is both first and last can show only the
        // previous link.
        if (position == 0) {
            if (postReplyBean.isHasPreviousComments()) {
                viewHolderComment.morePrevComments.setVisibility(View.VISIBLE);
                viewHolderComment.morePrevComments.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onPrevCommentBtnClick(postReplyBean);
                    }
                });
            }
        } else if (position == getItemCount() - 1) {
            if (postReplyBean.isHasNextComments()) {
                viewHolderComment.moreNextComments.setVisibility(View.VISIBLE);
                viewHolderComment.moreNextComments.setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onNextCommentBtnClick(postReplyBean);
                    }
                });
            }
        }

        // Child replies are nested only under top-level comments, so the list is never more than
        // two levels deep.
        if (!isCommentReply) {
            if (postReplyBean.isCanReadComment() && postReplyBean.getChildReplyBeanList() != null && postReplyBean.getChildReplyBeanList().size() > 0) {
                viewHolderComment.commentReplyRecyclerView.setVisibility(View.VISIBLE);
                // A recycled holder already has a nested adapter; it only swaps in this comment's
                // replies instead of building a new one.
                if (viewHolderComment.commentReplyRecyclerView.getAdapter() == null) {
                    viewHolderComment.commentReplyRecyclerView.setLayoutManager(new LinearLayoutManager(viewHolderComment.commentReplyRecyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                    viewHolderComment.commentReplyRecyclerView.setHasFixedSize(true);
                    // Passes this adapter as parent and marks the child as a reply list, which
                    // selects the compact layout and suppresses deeper nesting.
                    PostCommentAdapter replyAdapter = new PostCommentAdapter(postReplyBean.getChildReplyBeanList(), viewHolderComment.commentReplyRecyclerView, isMoment, true, PostCommentAdapter.this, account);
                    replyAdapter.setOnItemClickListener(mOnItemClickListener);
                    viewHolderComment.commentReplyRecyclerView.setAdapter(replyAdapter);
                } else {
                    ((PostCommentAdapter) viewHolderComment.commentReplyRecyclerView.getAdapter()).setData(postReplyBean.getChildReplyBeanList());
                }
            } else {
                viewHolderComment.commentReplyRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    private Contact getContactFromPostReply(PostReplyBean postReplyBean) {
        Contact contact;
        // For the user's own comment, the locally stored nickname replaces the bean's display
        // name.
        if (postReplyBean.getCreatorName().equals(account)) {
            contact = new Contact(postReplyBean.getCreatorId(), postReplyBean.getCreatorName(), PreferenceUtil.getInstance().getNickName(account), postReplyBean.getPhotoKey());
        } else
            contact = new Contact(postReplyBean.getCreatorId(), postReplyBean.getCreatorName(), postReplyBean.getDisplayname(), postReplyBean.getPhotoKey());

        return contact;
    }

    private void setThumb(ImageView imageView, Contact contact) {
        // The user's own thumbnail path is built with a null first argument, while other users'
        // paths use their account name.
        if (contact.getAccountName().equals(account)) {
            // A cached bitmap is used only when a thumb key is stored and the file exists;
            // otherwise, or if decoding yields null, ImageCache.getPhoto builds a picture from the
            // account and name.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            }
        } else {
            // Same fallback chain as above, keyed on the contact's photo key and account name.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return postCommentList == null ? 0 : postCommentList.size();
    }

    public void setData(List<PostReplyBean> postCommentList) {
        // Copies the list and posts the notify call to the UI thread, so the data can be replaced
        // from a background thread.
        this.postCommentList = new ArrayList<>(postCommentList);
        AndroidUtilities.runOnUIThread(() -> {
            notifyDataSetChanged();
        });
    }

    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Requires a LinearLayoutManager. Each call adds another scroll listener, so it is meant to be
     * called once per RecyclerView.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                // findLastVisibleItemPosition returns -1 when no row is visible, and then nothing
                // is checked.
                if (lastVisibleItem != -1 && (totalItemCount > visibleThreshold)) {
                    // Hidden and "view more" rows are left out of the end count. Example: 20 rows
                    // with 2 hidden give 18; last visible 15 gives 18 <= 18 and triggers, while 14
                    // gives 18 <= 17 and does not.
                    int totalCountWithOutType3 = totalItemCount - getHideItemCount();
                    if (!isLoading && totalCountWithOutType3 <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so without a later setLoaded
                        // the check stays off.
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Walks the whole list on every scroll event. Null entries count as loading rows and are not
     * counted here.
     */
    private int getHideItemCount() {
        int hideItemCount = 0;
        for (int i = 0; i < postCommentList.size(); i++) {
            int type = getItemViewType(i);
            if (type == VIEW_TYPE_EMPTY || type == VIEW_TYPE_MORE_ONLY) {
                hideItemCount = hideItemCount + 1;
            }
        }
        return hideItemCount;
    }

    /**
     * Called from the scroll listener when the user nears the end of the list.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Receives the long-press sheet request, reply taps, and previous/next paging taps; the nested
     * adapter shares the same instance.
     */
    public interface OnItemClickListener {
        void showCommentSheet(long creatorId, long referReplyId, long replyId);

        void onCommentReply(Contact contact, long referReplyId, long replyId);

        void onPrevCommentBtnClick(PostReplyBean postReplyBean);

        void onNextCommentBtnClick(PostReplyBean postReplyBean);
    }

    /**
     * Looks up every sub-view of a comment row by id; the card and reply layouts both supply these
     * ids.
     */
    public static class ViewHolderComment extends RecyclerView.ViewHolder {
        private ConstraintLayout commentLayout;
        private ImageView postReplyImg;
        private TextView postReplyTitleTxt;
        private TextView postReplyContentTxt;
        private TextView postReplyTimeTxt;
        private TextView commentReplyTxt;
        private RecyclerView commentReplyRecyclerView;
        private TextView morePrevComments, moreNextComments;

        public ViewHolderComment(@NonNull View itemView) {
            super(itemView);

            commentLayout = itemView.findViewById(R.id.commentLayout);
            postReplyImg = itemView.findViewById(R.id.postReplyImg);
            postReplyTitleTxt = itemView.findViewById(R.id.postReplyTitleTxt);
            postReplyContentTxt = itemView.findViewById(R.id.postReplyContentTxt);
            postReplyTimeTxt = itemView.findViewById(R.id.postReplyTimeTxt);
            commentReplyTxt = itemView.findViewById(R.id.commentReplyTxt);
            commentReplyRecyclerView = itemView.findViewById(R.id.commentReplyRecyclerView);

            morePrevComments = itemView.findViewById(R.id.morePrevComments);
            moreNextComments = itemView.findViewById(R.id.moreNextComments);
        }

        /**
         * Exposes the nested reply list held by this row.
         */
        public RecyclerView getRecyclerView() {
            return commentReplyRecyclerView;
        }
    }

    public static class ViewHolderMoreOnly extends RecyclerView.ViewHolder {
        private TextView moreComments;

        public ViewHolderMoreOnly(@NonNull View itemView) {
            super(itemView);
            moreComments = itemView.findViewById(R.id.moreComments);
        }
    }

    /**
     * The spinner is set to indeterminate at bind time.
     */
    private static class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Carries no views of its own; it backs the blank placeholder row.
     */
    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        public ViewHolderEmpty(View view) {
            super(view);
        }
    }
}
