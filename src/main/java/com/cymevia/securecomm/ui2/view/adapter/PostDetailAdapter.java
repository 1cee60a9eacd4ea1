/*
 * Shows one post and its replies in a RecyclerView, with the post card at index 0 followed by
 * reply rows and, optionally, a null entry that renders as a progress spinner. The post card also
 * holds a swipeable image pager and a list of attached files. Images and files are kept on the
 * adapter, not on the post. Their setters store a copy, raise a one-shot flag and rebind item 0,
 * and the next post-card bind consumes the flag. User actions on the card and on replies are
 * forwarded to the single OnItemClickListener, which must be set before any view is tapped.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a holder by the runtime type of each list entry and binds text, thumbnails, counts and
 * click forwarding onto it.
 */
public class PostDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed as a string to ImageCache.getBitmap for every avatar this adapter loads.
     */
    private static final int thumbSize = 46;
    private static final String TAG = "PostDetailAdapter";


    private OnItemClickListener mOnItemClickListener;


    /**
     * The three values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_TYPE_POST_DETAIL = 0;
    private final int VIEW_TYPE_POST_COMMENT = 1;
    private final int VIEW_TYPE_LOADING = 2;


    /**
     * Adapter-level copies shared with whichever post-card holder binds next; they are replaced
     * wholesale by setImageItems and setFileItems, never edited in place.
     */
    private List<Image> imageItems = new ArrayList<>();
    private List<PostFileBean> postFileBeanList = new ArrayList<>();
    /**
     * One-shot flags: set by the setters and cleared by the first post-card bind that acts on
     * them, so the slider items and file rows are rebuilt only once per change.
     */
    private boolean needRefreshImg = false;
    private boolean needRefreshFileLayout = false;
    /**
     * The last page selected in the image pager; it drives the counter text and is restored when a
     * new post-card holder is created.
     */
    private int currentPos = 0;
    /**
     * Set by resetImageSliderPosition without any notify call, so it only takes effect on the next
     * bind of the post card.
     */
    private boolean needResetImageSliderPos = false;
    private Context mContext;
    private Activity mActivity;

    private String account;


    // First item is the PostBean, the rest are replies (null marks loading)
    private List<Object> postDetailList;

    /**
     * ViewPager adapter for the post images; each page inflates item_slider_image, hides its
     * remove button and loads the picture from Image.imgPath.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private interface OnItemClickListener {
            public void onItemClick(View view, Image obj);
        }

        private Activity act;
        private List<Image> items;

        private PostDetailAdapter.AdapterImageSlider.OnItemClickListener onItemClickListener;

        public void setOnItemClickListener(PostDetailAdapter.AdapterImageSlider.OnItemClickListener mItemClickListener) {
            this.onItemClickListener = mItemClickListener;
        }


        private AdapterImageSlider(Activity activity, List<Image> items) {
            act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Image getItem(int pos) {
            return items.get(pos);
        }

        /**
         * Swaps the list reference and notifies; together with getItemPosition returning
         * POSITION_NONE, this makes the pager rebuild every page.
         */
        public void setItems(List<Image> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Both this method and destroyItem cast the page object to RelativeLayout, so the root of
         * item_slider_image must stay a RelativeLayout.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Image o = items.get(position);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image, container, false);

            // Taps call onItemClickListener directly, so a listener has to be set before any page
            // is tapped.
            v.setOnClickListener(view -> onItemClickListener.onItemClick(view, o));

            ImageView image = v.findViewById(R.id.image);

            ImageView deleteImg = v.findViewById(R.id.imageRemoveImg);
            deleteImg.setVisibility(View.GONE);
            Tools.displayImageFromFilePathWithProgress(act, image, o.imgPath);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        /**
         * POSITION_NONE tells ViewPager that no existing page is still valid, forcing every page
         * to be destroyed and re-instantiated after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Callbacks for the post card's like, share, comment and image actions, long-presses on a
     * reply, and taps on an attached file; onShowErrorToast is not called from this adapter.
     */
    public interface OnItemClickListener {
        public void onLikeDetailClicked();
        public void onLikeClicked();
        public void onShareClicked();
        public void onCommentClicked();
        public void onShowErrorToast();
        public void goImageFullScreen(final View v, final Image ob);
        public void showCommentSheet(long creatorId, long replyId);
        public void onHandleNoteFile(PostFileBean postFile);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }



    /**
     * Controls whether the add-comment row is shown and, together with the post's like/comment
     * readiness, whether the like/comment summary row is visible; it is read only during binding.
     */
    public boolean canComment = false;
    RecyclerView recyclerView;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PostDetailAdapter(Context context, List<Object> postDetailList, RecyclerView recyclerView, String account) {
        this.mContext = context;
        // The context must be an Activity; it is reused to inflate slider pages.
        this.mActivity = (Activity) context;
        this.account = account;
        // A shallow copy, so later changes to the caller's list do not affect the adapter, but the
        // PostBean object itself is still shared with the caller.
        this.postDetailList = new ArrayList<>(postDetailList);
        this.recyclerView = recyclerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == VIEW_TYPE_POST_DETAIL) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_post_detail_card, parent, false);
            return new ViewHolderPostDetail(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(v);
        } else if (viewType == VIEW_TYPE_POST_COMMENT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_post_comment_card, parent, false);
            return new ViewHolderComment(v);
        }
        // Only reached for a view type other than the three constants; the list-card layout is
        // then wrapped in a post-detail holder.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_list_card, parent, false);
        return new ViewHolderPostDetail(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Payloads are never read by the three-argument overload, so both entry points run the
        // same full bind.
        onBindViewHolder(holder, position, null);
    }

    /**
     * Shows the stored thumbnail only when a thumb key is saved and the file exists, and otherwise
     * a generated photo from the nickname; if the cached bitmap comes back null, the view keeps
     * its current image.
     */
    private void setOwnerThumb(ImageView thumbImg) {
        if(PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
            thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
            if(thumb!=null) {
                thumbImg.setImageBitmap(thumb);
            }
        }
    }

    /**
     * A null entry means loading, a PostBean means the post card, and any other non-null object is
     * bound as a reply.
     */
    @Override
    public int getItemViewType(int position) {
        if(postDetailList.get(position) == null) {
            return VIEW_TYPE_LOADING;
        }
        if(postDetailList.get(position) instanceof PostBean) {
            return VIEW_TYPE_POST_DETAIL;
        } else  {
            return VIEW_TYPE_POST_COMMENT;
        }
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {

        if(holder instanceof ViewHolderPostDetail) {
            ViewHolderPostDetail vHolder = (ViewHolderPostDetail) holder;
            // Visibility is set on every bind, but the pager's items are swapped only when
            // needRefreshImg is set.
            vHolder.imageSlideLayout.setVisibility(imageItems.size()>0?View.VISIBLE: View.GONE);
            // The slider's list is replaced here because setImageItems swaps in a new list object
            // that the holder's pager does not yet reference.
            if(needRefreshImg) {
                vHolder.adapterImageSlider.setItems(imageItems);
                int size = imageItems.size();
                needRefreshImg = false;
                addBottomNumber(vHolder, imageItems.size(), currentPos);
            }

            if(needResetImageSliderPos) {
                vHolder.viewPager.setCurrentItem(0);
                needResetImageSliderPos = false;
            }

            //Need to check for files in the post..
            if(postFileBeanList.size()>0) {
                vHolder.fileListLayout.setVisibility(View.VISIBLE);
            }else {
                vHolder.fileListLayout.setVisibility(View.GONE);
            }

            // Rows are cleared before they are rebuilt, so the frame always holds exactly one
            // generated file container after a refresh.
            if(needRefreshFileLayout) {
                needRefreshFileLayout = false;
                vHolder.fileListLayout.removeAllViews();
                addPostFileLayout(vHolder.fileListLayout, postFileBeanList);
            }

            vHolder.postAddCommentLayout.setVisibility(canComment?View.VISIBLE: View.GONE);
            Object showData = postDetailList.get(position);


            if(showData instanceof PostBean) {
                PostBean postBean = (PostBean) showData;
                vHolder.postDetailContentTxt.setText(postBean.getMsg());
                vHolder.postLikeImgBtn.setSelected(((PostBean) showData).getIsLiked());
                // INVISIBLE, not GONE, keeps the row's space in the layout while the like/comment
                // info is not ready.
                vHolder.postLikeCommentLayout.setVisibility(postBean.getIsLikeCommentInfoReady() && canComment ? View.VISIBLE : View.INVISIBLE);

                // Every entry after index 0 counts as a comment, except a trailing null loading
                // marker. For example, [post, reply, reply] gives 2.
                int commentCount = postDetailList.size()-1;
                if(postDetailList.get(postDetailList.size()-1) == null) {
                    commentCount--;
                }
                String likeCommentText = "";
                // Builds the summary from whichever counts are positive; for example, likeCount 3
                // with commentCount 1 gives "3 " + item_likes + ", 1 " + item_comment, while zero
                // for both leaves the text empty.
                if(postBean.getLikeCount()>0 && commentCount>0) {
                    likeCommentText = postBean.getLikeCount()
                            + " "
                            + mContext.getString(postBean.getLikeCount()<=1?R.string.item_like:R.string.item_likes)
                            + ", "
                            + commentCount
                            + " "
                            + mContext.getString(commentCount<=1?R.string.item_comment:R.string.item_comments);
                } else if(postBean.getLikeCount()>0) {
                    likeCommentText = postBean.getLikeCount()
                            + " "
                            + mContext.getString(postBean.getLikeCount()<=1?R.string.item_like:R.string.item_likes);
                } else if(commentCount>0) {
                    likeCommentText = commentCount
                            + " "
                            + mContext.getString(commentCount<=1?R.string.item_comment:R.string.item_comments);
                }

                vHolder.postLikeCommentTxt.setText(likeCommentText);
            }
        } else if(holder instanceof ViewHolderLoading) {
            ViewHolderLoading vHolder = (ViewHolderLoading) holder;
            vHolder.progressBar.setIndeterminate(true);
        } else if(holder instanceof ViewHolderComment) {
            ViewHolderComment vHolder = (ViewHolderComment) holder;
            Object showData = postDetailList.get(position);

            if(showData instanceof PostReplyBean) {
                PostReplyBean replyBean = (PostReplyBean) showData;
                // Resolves the reply author's display name and avatar, creating a local contact on
                // first sight of an unknown name.
                Contact contact = getOrCreateContact(replyBean.getCreatorName());
                String timeTxt = MessageDateTimeConverter.getSafeBoxDateTimeString(replyBean.getCreateTime());
                setThumb(vHolder.postReplyImg, contact);

                String titleTxt = contact.getNameForDisplay() + " " + timeTxt;
                String contentTxt = replyBean.getMsg();

                vHolder.postReplyTitleTxt.setText(titleTxt);
                vHolder.postReplyContentTxt.setText(contentTxt);
                // The long-press opens the comment sheet for this reply's creator and reply id;
                // returning false reports the long click as not consumed.
                vHolder.commentLayout.setOnLongClickListener(view -> {
                    mOnItemClickListener.showCommentSheet(replyBean.getCreatorId(), replyBean.getReplyId());
                    return false;
                });
            }
        }
    }

    /**
     * Displays a one-based counter only when there are at least two images; for example, total 3
     * and current 0 show "1" and "3". With one image or none, the row is made INVISIBLE, so it
     * keeps its space.
     */
    private void addBottomNumber(ViewHolderPostDetail vHolder, int total, int current) {
        if (total > 1) {
            vHolder.layout_numbers.setVisibility(View.VISIBLE);
            vHolder.textTotalCount.setText(String.valueOf(total));
            vHolder.textCurrentCount.setText(String.valueOf(current+1));
        } else {
            vHolder.layout_numbers.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A name equal to the signed-in account maps to the self contact. Any other name is looked up
     * in the database, and if it is missing, a contact is added with the name as both account and
     * nickname and a profile fetch is requested over MQTT.
     */
    private Contact getOrCreateContact(String nick) {
        if(nick.equals(account)) {
            return Tools.getSelfContact(account);
        }

        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(nick);
        if(contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(nick, nick, "", 0L, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(nick);
        }

        return contact;
    }

    /**
     * The owner's branch matches setOwnerThumb but falls back to the generated photo when the
     * cached bitmap is null. Other contacts use their saved thumbnail only if the photo key is
     * non-null and non-empty and the file exists.
     */
    private void setThumb(ImageView thumbImg, Contact contact) {
        if(contact.getAccountName().equals(account)) {
            if(PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if(thumb!=null) {
                    thumbImg.setImageBitmap(thumb);
                } else {
                    thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            }
        } else {
            if(contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if(thumb != null) {
                    thumbImg.setImageBitmap(thumb);
                } else {
                    thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                }
            } else {
                thumbImg.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if(postDetailList == null) {
            return  0;
        } else {
            return postDetailList.size();
        }
    }

    /**
     * Replaces the whole list with a copy and rebinds everything. Images and files are not part of
     * this list, so they keep their current values.
     */
    public void setData(List<Object> postDetailList) {
        this.postDetailList = new ArrayList<>(postDetailList);
        notifyDataSetChanged();
    }

    /**
     * Returns null when the list is empty or index 0 is not a PostBean, such as when only a
     * loading marker is present.
     */
    public PostBean getPostData() {
        if(postDetailList.size()>0 && postDetailList.get(0) instanceof PostBean) {
            return (PostBean) postDetailList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Mutates the shared PostBean in place and rebinds only index 0, which refreshes the like
     * button state and the like/comment summary text.
     */
    public void setIsLike(boolean isLiked, int likeCount) {
        if(postDetailList.size()>0 && postDetailList.get(0) instanceof PostBean) {

            PostBean p = (PostBean) postDetailList.get(0);
            p.setIsLiked(isLiked);
            p.setLikeCount(likeCount);

            notifyItemChanged(0, "payload0");
        }
    }


    // The class that holds a particular item in the list
    private class ViewHolderPostDetail extends RecyclerView.ViewHolder {

        private LinearLayout layout_numbers, imageSlideLayout;
        private TextView textCurrentCount, textTotalCount;
        private ViewPager viewPager;
        private AdapterImageSlider adapterImageSlider;

        private ImageView postTutorialImg, postCreatorImg;
        private TextView postTutorialNameTxt, postDetailContentTxt, postLikeCommentTxt;
        private ImageButton postLikeImgBtn, postShareImgBtn;
        private ArrayList<PostBean> postBeanList;

        private RelativeLayout postLikeCommentLayout, postAddCommentLayout;
        private FrameLayout fileListLayout;

        @SuppressLint("ClickableViewAccessibility")
        public ViewHolderPostDetail(View v) {
            super(v);

            //Set image slide card panel
            layout_numbers = v.findViewById(R.id.layout_numbers);
            textCurrentCount = v.findViewById(R.id.textCurrentCount);
            textTotalCount = v.findViewById(R.id.textTotalCount);
            imageSlideLayout = v.findViewById(R.id.imageSlideLayout);
            imageSlideLayout.setVisibility(View.GONE);

            viewPager = v.findViewById(R.id.pager);
            postDetailContentTxt = v.findViewById(R.id.postDetailContentTxt);
            postTutorialImg = v.findViewById(R.id.postTutorialImg);

            // The slider starts on the adapter's current imageItems list; later replacements reach
            // it only through the needRefreshImg branch of the bind.
            this.adapterImageSlider = new AdapterImageSlider(mActivity, new ArrayList<>());
            this.adapterImageSlider.setItems(imageItems);
            this.adapterImageSlider.setOnItemClickListener((view, obj) -> {
                mOnItemClickListener.goImageFullScreen(view, obj);
            });
            this.viewPager.setAdapter(adapterImageSlider);

            postCreatorImg = v.findViewById(R.id.postCreatorImg);
            postLikeImgBtn = v.findViewById(R.id.postLikeImgBtn);
            postShareImgBtn = v.findViewById(R.id.postShareImgBtn);

            postAddCommentLayout = v.findViewById(R.id.postAddCommentLayout);
            postLikeCommentTxt = v.findViewById(R.id.postLikeCommentTxt);
            postLikeCommentLayout = v.findViewById(R.id.postLikeCommentLayout);

            postLikeCommentTxt.setOnClickListener(view -> {
                mOnItemClickListener.onLikeDetailClicked();
            });

            postLikeImgBtn.setOnClickListener(view -> {
               mOnItemClickListener.onLikeClicked();
            });

            postShareImgBtn.setOnClickListener(view -> {
               mOnItemClickListener.onShareClicked();
            });

            postAddCommentLayout.setOnClickListener(view -> {
               mOnItemClickListener.onCommentClicked();
            });

            // The creator avatar is set once, when the holder is created, and is not refreshed on
            // later binds.
            setOwnerThumb(postCreatorImg);

            // Restores the last viewed page when this holder is created, such as when the post
            // card is recreated after scrolling away.
            if(imageItems.size()>0) {
                viewPager.setCurrentItem(currentPos);
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Writes the selected page back to the adapter-wide currentPos so that the
                    // counter and future holders share it.
                    currentPos = position;
                    addBottomNumber(ViewHolderPostDetail.this, adapterImageSlider.getCount(), position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            fileListLayout = v.findViewById(R.id.fileListLayout);

        }
    }

    /**
     * Holder for the null loading entry; binding only switches the progress bar to indeterminate
     * mode.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ViewHolderLoading(View v) {
            super(v);
            progressBar = v.findViewById(R.id.itemProgressbar);
        }
    }


    /**
     * Holder for a reply row: avatar, "name time" title, and message text, with the long-press
     * handler attached during binding.
     */
    private class ViewHolderComment extends RecyclerView.ViewHolder {

        private ConstraintLayout commentLayout;
        private ImageView postReplyImg;
        private TextView postReplyTitleTxt, postReplyContentTxt;

        public ViewHolderComment(View v) {
            super(v);

            commentLayout = v.findViewById(R.id.commentLayout);
            postReplyImg = v.findViewById(R.id.postReplyImg);
            postReplyTitleTxt = v.findViewById(R.id.postReplyTitleTxt);
            postReplyContentTxt = v.findViewById(R.id.postReplyContentTxt);

        }
    }

    /**
     * Stores a copy and marks the slider for refresh; the post card must exist at index 0 for the
     * change to appear.
     */
    public void setImageItems(List<Image> items) {
        this.imageItems = new ArrayList<>(items);
        needRefreshImg = true;
        notifyItemChanged(0, "payload0");
    }

    /**
     * Same pattern as setImageItems: a copied list, a one-shot flag, and a rebind of index 0 to
     * rebuild the file rows.
     */
    public void setFileItems(List<PostFileBean> items) {
        this.postFileBeanList = new ArrayList<>(items);
        needRefreshFileLayout = true;
        notifyItemChanged(0, "payload0");
    }

    /**
     * Stacks one inflated row per file in a vertical LinearLayout added to the frame; each row
     * shows the name, a size label and an icon chosen from the filename, and tapping it forwards
     * that file.
     */
    private void addPostFileLayout(FrameLayout fileListLayout, List<PostFileBean> files) {
        LinearLayout textLinearLayout = new LinearLayout(mContext);
        textLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textLinearLayout.setOrientation(LinearLayout.VERTICAL);

        for(PostFileBean file : files) {
            // Files with an empty name get no row, so a list containing only such files leaves an
            // empty container inside a visible frame.
            if(!file.getFilename().isEmpty()) {

                View fileLayoutView = LayoutInflater.from(mContext).inflate(R.layout.post_file_layout, fileListLayout, false);
                fileLayoutView.setOnClickListener(view -> {
                    mOnItemClickListener.onHandleNoteFile(file);
                });

                TextView postFileTitleTxt = fileLayoutView.findViewById(R.id.postFileTitleTxt);
                TextView postFileSize = fileLayoutView.findViewById(R.id.postFileSize);
                ImageView postFileImage = fileLayoutView.findViewById(R.id.postFileImage);
                ImageView postFileRemove = fileLayoutView.findViewById(R.id.postFileRemove);
                postFileRemove.setVisibility(View.GONE);
                postFileTitleTxt.setText(file.getFilename());

                postFileSize.setText(mContext.getString(R.string.size) + ": " + Tools.getFileSizeDisplay(file.getSize()));
                postFileImage.setImageResource(Tools.getFileIconResource(file.getFilename()));

                textLinearLayout.addView(fileLayoutView);
            }
        }

        fileListLayout.addView(textLinearLayout);
    }

    /**
     * Only sets the flag; callers need a later bind of item 0, such as from setImageItems, for the
     * pager to return to page 0.
     */
    public void resetImageSliderPosition() {
        this.needResetImageSliderPos = true;
    }


}
