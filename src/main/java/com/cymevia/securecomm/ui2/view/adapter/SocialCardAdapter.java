/*
 * Turns a list of posts into scrolling feed cards in a RecyclerView. Each card shows the creator's
 * name and avatar, a relative time with an audience icon, text cut at 100 characters with a tap
 * toggle, a gallery of up to five image or video tiles with a "+N" count, a horizontal list of
 * other attachments, like, comment, share and more controls, and an optional link preview.
 * onBindViewHolder runs one setter per part of the card in turn, and every user action goes to the
 * OnItemClickListener set by the host. Attachments are sorted by filename extension: images, and
 * mp4 files with a thumbnail object, go to the gallery, and everything else goes to the file list.
 * Opening a video or file first checks a per-account private folder keyed by note id and object
 * id, and downloads through FileManager when the file is not there. Paging comes from a scroll
 * listener installed by setLoadMore, which calls OnLoadMoreListener and stays blocked until
 * setLoaded is called.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.databinding.ItemSocialCardBinding;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SocialViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the post list, the host listeners and the scroll state used for paging. All card content
 * is written by hand through the holder's generated binding, after the binding variables are set
 * in OriginalViewHolder.bind.
 */
public class SocialCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SocialCardAdapter.class.getSimpleName();
    /**
     * Passed as a string to ImageCache.getBitmap, together with the avatar thumbnail path, in both
     * file branches of setCreatorThumb.
     */
    private final static int thumbSize = 46;
    /**
     * Read by getItemCount and onBindViewHolder. The constructor keeps the caller's list itself,
     * while setData swaps in a private copy.
     */
    private List<PostBean> items = new ArrayList();
    private OnItemClickListener mOnItemClickListener;
    private SocialViewModel socialViewModel;
    /**
     * Account whose nickname, thumbnail key and private post folder are used for own posts, for
     * the per-account file lookups and for FileManager downloads.
     */
    private String account;
    boolean fullTextMode = false;

    /**
     * Only the first listener given to setOnLoadMoreListener is kept; the scroll listener checks
     * it for null before calling.
     */
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Paging guard. The scroll listener sets it once more posts are requested, and only setLoaded
     * clears it, so continued scrolling near the end cannot request again while a page is pending.
     */
    private boolean isLoading = false;

    /**
     * How many items from the end the last visible row must reach before more posts are requested.
     * A list of this size or smaller never triggers paging.
     */
    private int visibleThreshold = 3;
    /**
     * Refreshed from the layout manager on every scroll event in setLoadMore.
     */
    private int lastVisibleItem, totalItemCount, firstVisibleItem;

    /**
     * Callbacks for the attachment list built in setFileContent. Tapping a file row goes through
     * handleNoteFile with no gallery list, so the file is opened from the local copy or downloaded
     * first.
     */
    private PostFileAdapter.MyFileClickListener fileClickListener = new PostFileAdapter.MyFileClickListener() {
        @Override
        public void onFileClick(PostFileBean bean) {
            handleNoteFile(bean,null);
        }

        @Override
        public void onFileDeleteClick(PostFileBean bean) {

        }
    };

    /**
     * Shared by every gallery tile. setImageContent stores each tile's PostFileBean and the post's
     * whole gallery list as view tags. fileType 2, which setImageContent gives to mp4 entries that
     * have a thumbnail, goes to handleNoteFile so the video is found locally or downloaded before
     * playback. Any other type goes straight to socialGalleryImgClick.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PostFileBean postFileBean = (PostFileBean) view.getTag(R.id.tag_social_image_data);
            ArrayList<PostFileBean> postFileBeanList = (ArrayList<PostFileBean>) view.getTag(R.id.tag_social_image_data_list);
            // The tagged list holds every gallery entry of the post, including those past the
            // fifth tile, so the host receives the full set whichever tile was tapped.
            if (postFileBean != null && postFileBean.getFileType() == 2) {
                handleNoteFile(postFileBean,postFileBeanList);
            } else {
                mOnItemClickListener.socialGalleryImgClick(postFileBean,postFileBeanList);
            }

        }
    };

    /**
     * Later calls are ignored, a null one included, so the first listener stays for the adapter's
     * lifetime.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The RecyclerView must already have a LinearLayoutManager, because it is cast here and
     * captured by the listener. Each call adds another scroll listener, so this is meant to be
     * called once per list.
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
                // findLastVisibleItemPosition returns -1 when no item is laid out, and that case
                // skips the paging check.
                if (lastVisibleItem != -1) {
                    // Example with the threshold of 3: with 20 items, last visible index 17 gives
                    // 20 <= 20 and requests more, while index 16 gives 20 <= 19, which is false,
                    // so it waits. The first condition keeps lists of 3 or fewer items from
                    // paging.
                    if (totalItemCount > visibleThreshold && !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so setLoaded has to be called
                        // before the check can fire again.
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * The host calls this after the requested page has been added, which re-arms the scroll check
     * in setLoadMore.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * The list is kept by reference, so the caller's later edits to it show up here and need a
     * notify call to reach the screen. ctx is declared at the end of the class.
     */
    public SocialCardAdapter(final Context context, final List<PostBean> items, final SocialViewModel socialViewModel, String account) {
        this.socialViewModel = socialViewModel;
        this.items = items;
        this.ctx = context;
        this.account = account;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Copies tempList, so later changes to the caller's list do not reach the adapter, then
     * rebinds every visible row.
     */
    public void setData(ArrayList<PostBean> tempList) {
        items = new ArrayList<>(tempList);
        notifyDataSetChanged();
    }

    /**
     * Every row uses the same card layout whatever the viewType; the inflated binding is kept by
     * the holder for all later setters.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemSocialCardBinding binding = ItemSocialCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new OriginalViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Holders are reused between posts, so the setters below set visibility and listeners on
        // their views again instead of relying on the layout defaults.
        if (holder instanceof OriginalViewHolder) {
            PostBean dataItem = items.get(position);
            OriginalViewHolder originalViewHolder = (OriginalViewHolder) holder;
            // Sets the data binding variables and applies them at once, before the hand-written
            // setters below write their views.
            originalViewHolder.bind(socialViewModel, dataItem);
            originalViewHolder.setPostBean(dataItem);
            // Stays null unless setPostFileAdapter gave the holder one. While it is null,
            // setFileContent builds a new file adapter for the row on each bind.
            PostFileAdapter postFileAdapter = originalViewHolder.getPostFileAdapter();
            // Own posts show the account's stored nickname; all others show the contact's display
            // name.
            setCreatorName(originalViewHolder, dataItem.isOwnerAccount() ?
                    PreferenceUtil.getInstance().getNickName(account) : dataItem.getContact().getNameForDisplay());
            setCreatorThumb(originalViewHolder, dataItem);
            setPostCreateTime(originalViewHolder, dataItem);
            setPostContent(originalViewHolder, dataItem ,false);
            setImageContent(originalViewHolder, dataItem);
            setFileContent(originalViewHolder, dataItem, postFileAdapter);
            setLikeImage(originalViewHolder, dataItem);
            setCommentImage(originalViewHolder, dataItem);
            setShareImage(originalViewHolder, dataItem);
            setMoreImage(originalViewHolder, dataItem, position);
            setLikeCommentLayout(originalViewHolder, dataItem);
            setUrlPreviewLink(originalViewHolder, dataItem);
        }
    }

    /**
     * Text longer than 100 characters is cut to its first 100 plus "..." with the more marker
     * shown, or shown whole in full mode. For example, a 150-character message shows 103
     * characters when collapsed. Shorter text is shown as is unless it is null, empty or the
     * literal string "null", all of which hide the whole block. The parameter shadows the field of
     * the same name, so the toggle state travels through the click listener.
     */
    private void setPostContent(final OriginalViewHolder holder, final PostBean dataItem, boolean fullTextMode) {

        String showTextContent = dataItem.getMsg();
        if(showTextContent != null && showTextContent.length() > 100 ) {
            if(fullTextMode) {
                holder.binding.socialContentLayout.setVisibility(View.VISIBLE);
                holder.binding.socialMsgContentTxt.setText(showTextContent);
                holder.binding.socialMsgContentMoreTxt.setVisibility(View.GONE);
            } else {
                holder.binding.socialContentLayout.setVisibility(View.VISIBLE);
                showTextContent = showTextContent.substring(0, 100) + "...";
                holder.binding.socialMsgContentTxt.setText(showTextContent);
                holder.binding.socialMsgContentMoreTxt.setVisibility(View.VISIBLE);
            }
        } else if(showTextContent != null && !showTextContent.equals("null") && !showTextContent.isEmpty()) {
            holder.binding.socialContentLayout.setVisibility(View.VISIBLE);
            holder.binding.socialMsgContentTxt.setText(showTextContent);
            holder.binding.socialMsgContentMoreTxt.setVisibility(View.GONE);
        } else {
            holder.binding.socialContentLayout.setVisibility(View.GONE);
        }

        try {
            // Each tap reports the click and then rebinds this card with the opposite mode. The
            // new listener captures the flipped value, so repeated taps alternate between
            // collapsed and full. Without an item listener set, tapping does nothing, and the
            // toggle does not run either.
            holder.binding.socialContentLayout.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemTextContentClick(v, dataItem);
                    setPostContent(holder, dataItem , !fullTextMode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setCreatorName(OriginalViewHolder holder, String name) {
        holder.binding.socialCreatorTxt.setText(name);
    }

    private void setPostCreateTime(OriginalViewHolder holder, PostBean post) {

        // Fills the format placeholder of the post-time string resource with the relative text
        // from Tools.getTimeAgoString for the post's creation time.
        String showTime = String.format(ctx.getResources().
                getString(R.string.text_post_time), Tools.getTimeAgoString(post.getCreateTime()));
        holder.binding.socialCreateTimeTxt.setText(showTime);

        // Room ids "0", "1" and "2" select the public, specific-friends and private icons, placed
        // to the left of the time text. Any other id sets no icon here.
        if(post.getRoomId().equals(String.valueOf(0))) {
            holder.binding.socialCreateTimeTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_sign_public,0,0, 0);
        } else if(post.getRoomId().equals(String.valueOf(1))) {
            holder.binding.socialCreateTimeTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_sign_specificfriends,0,0, 0);
        } else if(post.getRoomId().equals(String.valueOf(2))) {
            holder.binding.socialCreateTimeTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_sign_private,0,0, 0);
        }
    }

    /**
     * Sets the creator avatar. Own posts use the local thumbnail when a thumb key is set and the
     * file exists, and otherwise a generated photo from the account and nickname. Contacts follow
     * the same pattern with their photo key. Both fall back to the generated photo when the
     * cache returns no bitmap. A null contact returns before the click listener is attached.
     */
    private void setCreatorThumb(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        // For the own avatar, the thumbnail path comes from PictureUtil.getThumbPath with a null
        // account name. That file is used only when the stored thumb key is not empty and the file
        // exists on disk.
        if(liveSafeBeaconBean.isOwnerAccount()) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() &&
                    checkPhotoExists(PictureUtil.getThumbPath(null, "s",account))) {
                // A null bitmap from the cache falls back to the generated photo built from the
                // account and its nickname.
                Bitmap bitmap = ImageCache.getInstance().
                        getBitmap(PictureUtil.getThumbPath(null, "s",account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.binding.socialCreatorImg.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCache.getInstance().
                            getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    holder.binding.socialCreatorImg.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().
                        getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.binding.socialCreatorImg.setImageBitmap(bitmap);
            }
        } else {
            Contact contact = liveSafeBeaconBean.getContact();
            if(contact == null) {
                return;
            }
            // Unlike the own-post branch, this one tests the photo key for null before isEmpty,
            // and checks the file through PictureUtil rather than the local checkPhotoExists.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s",account))) {
                Bitmap bitmap = ImageCache.getInstance().
                        getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.binding.socialCreatorImg.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCache.getInstance().
                            getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.binding.socialCreatorImg.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().
                        getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.binding.socialCreatorImg.setImageBitmap(bitmap);
            }
        }

        // Attached after the avatar is chosen, and reports the whole post to the host.
        holder.binding.socialCreatorImg.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemCreatorImgClick(v, liveSafeBeaconBean);
            }
        });
    }

    /**
     * A plain File.exists test, which is also true when the path names a directory.
     */
    private boolean checkPhotoExists(String path) {
        File image = new File(path);
        return (image.exists());
    }

    /**
     * Builds the gallery list from the post's files in their stored order, then chooses the layout
     * by the list's size: A for one, B1 or B2 for two, C for three, D for four, and E for five or
     * more. The items are changed in place, since they are the post's own file beans. Images get
     * fileType 0 and a server URL formatted from ServerConstant.POST_URL with the creator id and
     * object id. Mp4 files with a thumbnail object get fileType 2 and the thumbnail's URL.
     */
    private void setImageContent(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        ArrayList<PostFileBean> imageList = new ArrayList<>();
        for (PostFileBean item : liveSafeBeaconBean.getFiles()) {
            // The extension is everything from the last dot, after trimming and lower-casing. "
            // Photo.JPG " gives ".jpg" (code 0), "a.tar.gz" gives ".gz" (code -1), and a name
            // without a dot gives "" (code -1).
            String extStr = item.getFilename().trim().toLowerCase();
            String ext = "";
            if (extStr.contains(".")) {
                ext = extStr.substring(extStr.lastIndexOf("."));
            }
            int returnInt;
            switch (ext) {
                case ".jpg":
                    returnInt = 0;
                    break;
                case ".png":
                    returnInt = 1;
                    break;
                case ".bmp":
                    returnInt = 2;
                    break;
                case ".jpeg":
                    returnInt = 3;
                    break;
                case ".gif":
                    returnInt = 4;
                    break;
                case ".mp4":
                    returnInt = 5;
                    break;
                default:
                    returnInt = -1;
            }

            // Codes 0 to 4 share one path, so the codes only separate image, mp4 and anything
            // else. Anything else is left for setFileContent.
            switch (returnInt) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    String imgFileUrl = String.format(ServerConstant.POST_URL, item.getCreatorId(), item.getObjectId());
                    item.setFileType(0);
                    item.setFileUrl(imgFileUrl);
                    imageList.add(item);
                    break;
                case 5:
                    // An mp4 with no thumbnail object gets no tile; setFileContent lists it as a
                    // file instead.
                    if (!item.getThumbObjId().isEmpty()) {
                        String videoMp4Url = String.format(ServerConstant.POST_URL, item.getCreatorId(), item.getObjectId());
                        String videoThumbUrl = String.format(ServerConstant.POST_URL, item.getCreatorId(), item.getThumbObjId());
                        item.setFileType(2);
                        // the gallery shows the video thumbnail
                        item.setFileUrl(videoThumbUrl);
                        imageList.add(item);
                    }
                    break;
                default:
            }
        }

        // Screen width from preferences is compared with dpToPx results, so it is in pixels. The
        // worked numbers below assume a width of 1080 and a dpToPx factor of 3, which gives
        // 32dp=96, 16dp=48, 24dp=72 and 160dp=480, for an inner width of 1080-96-48=936.
        int width = PreferenceUtil.getInstance().getScreenWidth();
        if (imageList.size() > 0) {
            holder.binding.socialGalleryLayout.setVisibility(View.VISIBLE);
            // Every layout variant is hidden first because holders are reused, then only the
            // variant for this count is shown.
            resetAllSocialGallery(holder);
            switch (imageList.size()) {
                case 1: {
                    // One tile spans the inner width, with its height set by the aspect ratio and
                    // clamped to at least 160dp and at most the screen width. Examples: a
                    // 4000x3000 image gives 936*0.75=702 and keeps it; 1000x3000 gives 2808,
                    // capped at 1080; 3000x500 gives 156, raised to 480.
                    int w = imageList.get(0).getImgWidth();
                    int h = imageList.get(0).getImgHeight();
                    int maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                    int minHImg = Tools.dpToPx(160);
                    float imgRatio = 0.5f;
                    if (w > 0 && h > 0) {
                        imgRatio = h / (float) w;
                        maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                        minHImg = Tools.dpToPx(160);
                        h = (int) (maxWImg * imgRatio);        //h 要等比放大或縮小，
                        if (h < minHImg) {                    // if h < minHImg, h = minHImg
                            h = minHImg;
                        }
                        if (h > width * 1) {                    // if h > maxHimg = width * 1， h = width * 1
                            h = width * 1;
                        }
                    } else {
                         // Unknown dimensions, zero or negative, give a square tile of the inner
                         // width, 936 in the example.
                         h = maxWImg;
                    }
                    holder.binding.socialGalleryAImgLayout.getLayoutParams().width = maxWImg;
                    holder.binding.socialGalleryAImgLayout.getLayoutParams().height = h;

                    holder.binding.socialGalleryLayoutA.setVisibility(View.VISIBLE);
                    // Video tiles, fileType 2, show the mask and play icon; other tiles hide both,
                    // which a reused holder needs.
                    if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2 ) {
                        holder.binding.socialGalleryAImgMask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryAImgPlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryAImgMask.setVisibility(View.GONE);
                        holder.binding.socialGalleryAImgPlay.setVisibility(View.GONE);
                    }

                    // Loads the URL set in the loop above with a corner argument of 4. The two
                    // tags let onClickListener find the tapped item and the whole list.
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryAImg, imageList.get(0).getFileUrl(), 4);
                    holder.binding.socialGalleryAImg.setTag(R.id.tag_social_image_data, imageList.get(0));
                    holder.binding.socialGalleryAImg.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryAImg.setOnClickListener(onClickListener);
                    break;
                }
                // Two tiles: when both sizes are known and both images are wider than tall, they
                // are stacked at full inner width (B2); otherwise they sit side by side (B1). Any
                // zero or negative dimension on either image sends it to B1 with the layout's own
                // sizes.
                case 2:
                {
                    //Using maxWidth calculate max height & width for image 1
                    int w1 = imageList.get(0).getImgWidth();
                    int h1 = imageList.get(0).getImgHeight();
                    int maxWImg = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //12dp spacing
                    int minHImg = Tools.dpToPx(160);

                    float imgRatio1 = h1 /(float) w1;

                    //Using maxWidth calculate max height & width for image 2
                    int w2 = imageList.get(1).getImgWidth();
                    int h2 = imageList.get(1).getImgHeight();
                    maxWImg = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(16))/2.0f);    //8dp spacing
                    minHImg = Tools.dpToPx(160);
                    float imgRatio2 = h2 /(float) w2;

                    if (w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0) {
                        if (w1 > h1 && w2 > h2) {
                            // both landscape: full width images, one below the other
                            int wImg1 = width - Tools.dpToPx(32) - Tools.dpToPx(16);
                            int hImg1 = (int) (wImg1 * imgRatio1);
                            int wImg2 = width - Tools.dpToPx(32) - Tools.dpToPx(16);
                            int hImg2 = (int) (wImg2 * imgRatio2);

                            // Stacked heights are capped together. If their sum passes the screen
                            // width, both become half of it: two 4000x3000 images give
                            // 702+702=1404 > 1080, so each gets 540.
                            if (hImg1 + hImg2 > width * 1) {
                                hImg1 = (int) (width * 0.5f);
                                hImg2 = hImg1;
                            }

                            holder.binding.socialGalleryB2Img1Layout.getLayoutParams().width = wImg1;
                            holder.binding.socialGalleryB2Img1Layout.getLayoutParams().height = hImg1;
                            holder.binding.socialGalleryB2Img2Layout.getLayoutParams().width = wImg2;
                            holder.binding.socialGalleryB2Img2Layout.getLayoutParams().height = hImg2;

                            holder.binding.socialGalleryLayoutB1.setVisibility(View.GONE);
                            holder.binding.socialGalleryLayoutB2.setVisibility(View.VISIBLE);

                            if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2 ) {
                                holder.binding.socialGalleryB2Img1Mask.setVisibility(View.VISIBLE);
                                holder.binding.socialGalleryB2Img1Play.setVisibility(View.VISIBLE);
                            } else {
                                holder.binding.socialGalleryB2Img1Mask.setVisibility(View.GONE);
                                holder.binding.socialGalleryB2Img1Play.setVisibility(View.GONE);
                            }

                            if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2 ) {
                                holder.binding.socialGalleryB2Img2Mask.setVisibility(View.VISIBLE);
                                holder.binding.socialGalleryB2Img2Play.setVisibility(View.VISIBLE);
                            } else {
                                holder.binding.socialGalleryB2Img2Mask.setVisibility(View.GONE);
                                holder.binding.socialGalleryB2Img2Play.setVisibility(View.GONE);
                            }

                            Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB2Img1, imageList.get(0).getFileUrl(), 4);
                            Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB2Img2, imageList.get(1).getFileUrl(), 4);

                            holder.binding.socialGalleryB2Img1.setTag(R.id.tag_social_image_data, imageList.get(0));
                            holder.binding.socialGalleryB2Img1.setTag(R.id.tag_social_image_data_list, imageList);
                            holder.binding.socialGalleryB2Img2.setTag(R.id.tag_social_image_data, imageList.get(1));
                            holder.binding.socialGalleryB2Img2.setTag(R.id.tag_social_image_data_list, imageList);

                            holder.binding.socialGalleryB2Img1.setOnClickListener(onClickListener);
                            holder.binding.socialGalleryB2Img2.setOnClickListener(onClickListener);
                        } else {
                            // Side by side, each tile gets half of the width minus 32dp and 24dp:
                            // (1080-96-72)/2 = 456 in the example. Each height follows its own
                            // ratio and is clamped to between 160dp and the screen width.
                            int wImg1 = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //img1 width
                            int hImg1 = (int) (wImg1 * imgRatio1);
                            int wImg2 = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //img2 width
                            int hImg2 = (int) (wImg2 * imgRatio2);

                            if(hImg1 < Tools.dpToPx(160))
                                hImg1 =  Tools.dpToPx(160);
                            if(hImg1 > width * 1)
                                hImg1 =  width * 1;

                            if(hImg2 < Tools.dpToPx(160))
                                hImg2 =  Tools.dpToPx(160);
                            if(hImg2 > width * 1)
                                hImg2 =  width * 1;

                            // A portrait first image (ratio above 1) with a portrait or landscape
                            // second makes the second match the first. A landscape first with a
                            // portrait second makes the first match the second. The remaining
                            // cases here all involve a square image (ratio exactly 1) and keep
                            // their own heights. Example: 3000x4000 then 4000x3000 gives 608 and
                            // 342, which is raised to 480, and then the second becomes 608.
                            if( (imgRatio1 > 1 && imgRatio2 > 1) || (imgRatio1 > 1 && imgRatio2 < 1)) {   // 直 直  Or 直 橫
                                hImg2 = hImg1;
                                wImg2 = wImg1;
                            } else if( imgRatio1 < 1 && imgRatio2 > 1) {       // 橫 直
                                hImg1 = hImg2;
                                wImg1 = wImg2;
                            }

                            holder.binding.socialGalleryB1Img1Layout.getLayoutParams().width = wImg1;
                            holder.binding.socialGalleryB1Img1Layout.getLayoutParams().height = hImg1;
                            holder.binding.socialGalleryB1Img2Layout.getLayoutParams().width = wImg2;
                            holder.binding.socialGalleryB1Img2Layout.getLayoutParams().height = hImg2;

                            holder.binding.socialGalleryLayoutB1.setVisibility(View.VISIBLE);
                            holder.binding.socialGalleryLayoutB2.setVisibility(View.GONE);

                            if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2 ) {
                                holder.binding.socialGalleryB1Img1Mask.setVisibility(View.VISIBLE);
                                holder.binding.socialGalleryB1Img1Play.setVisibility(View.VISIBLE);
                            } else {
                                holder.binding.socialGalleryB1Img1Mask.setVisibility(View.GONE);
                                holder.binding.socialGalleryB1Img1Play.setVisibility(View.GONE);
                            }

                            if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2 ) {
                                holder.binding.socialGalleryB1Img2Mask.setVisibility(View.VISIBLE);
                                holder.binding.socialGalleryB1Img2Play.setVisibility(View.VISIBLE);
                            } else {
                                holder.binding.socialGalleryB1Img2Mask.setVisibility(View.GONE);
                                holder.binding.socialGalleryB1Img2Play.setVisibility(View.GONE);
                            }

                            Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB1Img1, imageList.get(0).getFileUrl(), 4);
                            Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB1Img2, imageList.get(1).getFileUrl(), 4);

                            holder.binding.socialGalleryB1Img1.setTag(R.id.tag_social_image_data, imageList.get(0));
                            holder.binding.socialGalleryB1Img1.setTag(R.id.tag_social_image_data_list, imageList);
                            holder.binding.socialGalleryB1Img2.setTag(R.id.tag_social_image_data, imageList.get(1));
                            holder.binding.socialGalleryB1Img2.setTag(R.id.tag_social_image_data_list, imageList);

                            holder.binding.socialGalleryB1Img1.setOnClickListener(onClickListener);
                            holder.binding.socialGalleryB1Img2.setOnClickListener(onClickListener);
                        }
                    } else {
                        // unknown image sizes: keep the layout's own sizes
                        holder.binding.socialGalleryLayoutB1.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryLayoutB2.setVisibility(View.GONE);

                        if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2 ) {
                            holder.binding.socialGalleryB1Img1Mask.setVisibility(View.VISIBLE);
                            holder.binding.socialGalleryB1Img1Play.setVisibility(View.VISIBLE);
                        } else {
                            holder.binding.socialGalleryB1Img1Mask.setVisibility(View.GONE);
                            holder.binding.socialGalleryB1Img1Play.setVisibility(View.GONE);
                        }

                        if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2 ) {
                            holder.binding.socialGalleryB1Img2Mask.setVisibility(View.VISIBLE);
                            holder.binding.socialGalleryB1Img2Play.setVisibility(View.VISIBLE);
                        } else {
                            holder.binding.socialGalleryB1Img2Mask.setVisibility(View.GONE);
                            holder.binding.socialGalleryB1Img2Play.setVisibility(View.GONE);
                        }

                        Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB1Img1, imageList.get(0).getFileUrl(), 4);
                        Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryB1Img2, imageList.get(1).getFileUrl(), 4);

                        holder.binding.socialGalleryB1Img1.setTag(R.id.tag_social_image_data, imageList.get(0));
                        holder.binding.socialGalleryB1Img1.setTag(R.id.tag_social_image_data_list, imageList);
                        holder.binding.socialGalleryB1Img2.setTag(R.id.tag_social_image_data, imageList.get(1));
                        holder.binding.socialGalleryB1Img2.setTag(R.id.tag_social_image_data_list, imageList);

                        holder.binding.socialGalleryB1Img1.setOnClickListener(onClickListener);
                        holder.binding.socialGalleryB1Img2.setOnClickListener(onClickListener);
                    }
                    break;
                }
                // Three tiles: the first spans the inner width, with a height from its ratio
                // clamped to between 160dp and half the screen width. The cap is applied after the
                // minimum, so it wins when half the width is under 160dp. In the example the range
                // is 480 to 540, so a 4000x3000 image (702) gets 540.
                case 3: {
                    int w = imageList.get(0).getImgWidth();
                    int h = imageList.get(0).getImgHeight();
                    int maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                    int minHImg = Tools.dpToPx(160);
                    float imgRatio = h / (float) w;
                    if (w > 0 && h > 0) {
                        maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                        minHImg = Tools.dpToPx(160);
                        h = (int) (maxWImg * imgRatio);        //h 要等比放大或縮小，
                        if (h < minHImg) {                    // if h < minHImg, h = minHImg
                            h = minHImg;
                        }
                        if (h > (int) (width * 0.5f)) {       // if h > maxHimg = width * 0.5， h = width * 0.5
                            h = (int) (width * 0.5f);
                        }
                    } else {
                        // Unknown dimensions give half the screen width, 540 in the example.
                        h = (int) (width * 0.5f);
                    }

                    holder.binding.socialGalleryCImg1Layout.getLayoutParams().width = maxWImg;
                    holder.binding.socialGalleryCImg1Layout.getLayoutParams().height = h;
                    // The two lower tiles share a height of (width - 32dp - 24dp)/2, which is 456
                    // in the example; their widths come from the layout.
                    int subHeight = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);
                    holder.binding.socialGalleryCImg2Layout.getLayoutParams().height = subHeight;
                    holder.binding.socialGalleryCImg3Layout.getLayoutParams().height = subHeight;

                    holder.binding.socialGalleryLayoutC.setVisibility(View.VISIBLE);
                    if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2) {
                        holder.binding.socialGalleryCImg1Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryCImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryCImg1Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryCImg1Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2) {
                        holder.binding.socialGalleryCImg2Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryCImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryCImg2Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryCImg2Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(2)!=null && imageList.get(2).getFileType() == 2) {
                        holder.binding.socialGalleryCImg3Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryCImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryCImg3Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryCImg3Play.setVisibility(View.GONE);
                    }

                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryCImg1, imageList.get(0).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryCImg2, imageList.get(1).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryCImg3, imageList.get(2).getFileUrl(), 4);

                    holder.binding.socialGalleryCImg1.setTag(R.id.tag_social_image_data, imageList.get(0));
                    holder.binding.socialGalleryCImg1.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryCImg2.setTag(R.id.tag_social_image_data, imageList.get(1));
                    holder.binding.socialGalleryCImg2.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryCImg3.setTag(R.id.tag_social_image_data, imageList.get(2));
                    holder.binding.socialGalleryCImg3.setTag(R.id.tag_social_image_data_list, imageList);

                    holder.binding.socialGalleryCImg1.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryCImg2.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryCImg3.setOnClickListener(onClickListener);
                    break;
                }
                // Four tiles size the first one exactly like the three-tile case. The three below
                // share a height of (width - 32dp - 32dp)/3, which is (1080-192)/3 = 296 in the
                // example.
                case 4: {
                    int w = imageList.get(0).getImgWidth();
                    int h = imageList.get(0).getImgHeight();
                    int maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                    int minHImg = Tools.dpToPx(160);
                    float imgRatio = h / (float) w;
                    if (w > 0 && h > 0) {
                        maxWImg = width - Tools.dpToPx(32) - Tools.dpToPx(16);    //get max width
                        minHImg = Tools.dpToPx(160);
                        h = (int) (maxWImg * imgRatio);        //h 要等比放大或縮小，
                        if (h < minHImg) {                    // if h < minHImg, h = minHImg
                            h = minHImg;
                        }
                        if (h > (int) (width * 0.5f)) {       // if h > maxHimg = width * 0.5， h = width * 0.5
                            h = (int) (width * 0.5f);
                        }
                    } else {
                        h = (int) (width * 0.5f);
                    }

                    holder.binding.socialGalleryDImg1Layout.getLayoutParams().width = maxWImg;
                    holder.binding.socialGalleryDImg1Layout.getLayoutParams().height = h;
                    int subHeight = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(32))/3.0f);
                    holder.binding.socialGalleryDImg2Layout.getLayoutParams().height = subHeight;
                    holder.binding.socialGalleryDImg3Layout.getLayoutParams().height = subHeight;
                    holder.binding.socialGalleryDImg4Layout.getLayoutParams().height = subHeight;

                    holder.binding.socialGalleryLayoutD.setVisibility(View.VISIBLE);

                    if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2) {
                        holder.binding.socialGalleryDImg1Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryDImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryDImg1Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryDImg1Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2) {
                        holder.binding.socialGalleryDImg2Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryDImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryDImg2Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryDImg2Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(2)!=null && imageList.get(2).getFileType() == 2) {
                        holder.binding.socialGalleryDImg3Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryDImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryDImg3Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryDImg3Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(3)!=null && imageList.get(3).getFileType() == 2) {
                        holder.binding.socialGalleryDImg4Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryDImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryDImg4Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryDImg4Play.setVisibility(View.GONE);
                    }

                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryDImg1, imageList.get(0).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryDImg2, imageList.get(1).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryDImg3, imageList.get(2).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryDImg4, imageList.get(3).getFileUrl(), 4);

                    holder.binding.socialGalleryDImg1.setTag(R.id.tag_social_image_data, imageList.get(0));
                    holder.binding.socialGalleryDImg1.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryDImg2.setTag(R.id.tag_social_image_data, imageList.get(1));
                    holder.binding.socialGalleryDImg2.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryDImg3.setTag(R.id.tag_social_image_data, imageList.get(2));
                    holder.binding.socialGalleryDImg3.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryDImg4.setTag(R.id.tag_social_image_data, imageList.get(3));
                    holder.binding.socialGalleryDImg4.setTag(R.id.tag_social_image_data_list, imageList);

                    holder.binding.socialGalleryDImg1.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryDImg2.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryDImg3.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryDImg4.setOnClickListener(onClickListener);
                    break;
                }
                // Five tiles: the top two are sized like the side-by-side pair, 456 wide in the
                // example, but their heights are capped at half the screen width instead of the
                // full width. The other three keep the layout's own sizes.
                case 5:
                {
                    //Using maxWidth calculate max height & width for image 1
                    int w = imageList.get(0).getImgWidth();
                    int h = imageList.get(0).getImgHeight();
                    int maxWImg = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //12dp spacing
                    int minHImg = Tools.dpToPx(160);

                    float imgRatio1 = h /(float) w;

                    //Using maxWidth calculate max height & width for image 2
                    w = imageList.get(1).getImgWidth();
                    h = imageList.get(1).getImgHeight();
                    maxWImg = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(16))/2.0f);    //8dp spacing
                    minHImg = Tools.dpToPx(160);
                    float imgRatio2 = h /(float) w;

                    int wImg1 = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //img1 width
                    int hImg1 = (int) (wImg1 * imgRatio1);
                    int wImg2 = (int) ((width - Tools.dpToPx(32) - Tools.dpToPx(24))/2.0f);    //img2 width
                    int hImg2 = (int) (wImg2 * imgRatio2);

                    if(hImg1 < Tools.dpToPx(160))
                        hImg1 =  Tools.dpToPx(160);
                    if(hImg1 > (int) (width * 0.5))
                        hImg1 =  (int) (width * 0.5);

                    if(hImg2 < Tools.dpToPx(160))
                        hImg2 =  Tools.dpToPx(160);
                    if(hImg2 > (int) (width * 0.5))
                        hImg2 =  (int) (width * 0.5);

                    // The same matching rule as the two-tile pair: portrait first sets both, and
                    // landscape first with portrait second takes the second's size.
                    if( (imgRatio1 > 1 && imgRatio2 > 1) || (imgRatio1 > 1 && imgRatio2 < 1)) {   // 直 直  Or 直 橫
                        hImg2 = hImg1;
                        wImg2 = wImg1;
                    } else if( imgRatio1 < 1 && imgRatio2 > 1) {       // 橫 直
                        hImg1 = hImg2;
                        wImg1 = wImg2;
                    }

                    holder.binding.socialGalleryEImg1Layout.getLayoutParams().width = wImg1;
                    holder.binding.socialGalleryEImg1Layout.getLayoutParams().height = hImg1;
                    holder.binding.socialGalleryEImg2Layout.getLayoutParams().width = wImg2;
                    holder.binding.socialGalleryEImg2Layout.getLayoutParams().height = hImg2;

                    holder.binding.socialGalleryLayoutE.setVisibility(View.VISIBLE);

                    // The "+N" overlay is used only when there are more than five items, and is
                    // hidden again here for reused holders.
                    holder.binding.socialGalleryEImg5TxtMask.setVisibility(View.GONE);
                    holder.binding.socialGalleryEImg5Txt.setVisibility(View.GONE);

                    if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2) {
                        holder.binding.socialGalleryEImg1Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg1Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg1Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2) {
                        holder.binding.socialGalleryEImg2Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg2Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg2Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(2)!=null && imageList.get(2).getFileType() == 2) {
                        holder.binding.socialGalleryEImg3Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg3Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg3Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(3)!=null && imageList.get(3).getFileType() == 2) {
                        holder.binding.socialGalleryEImg4Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg4Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg4Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(4)!=null && imageList.get(4).getFileType() == 2) {
                        holder.binding.socialGalleryEImg5Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg5Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg5Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg5Play.setVisibility(View.GONE);
                    }

                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg1, imageList.get(0).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg2, imageList.get(1).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg3, imageList.get(2).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg4, imageList.get(3).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg5, imageList.get(4).getFileUrl(), 4);

                    holder.binding.socialGalleryEImg1.setTag(R.id.tag_social_image_data, imageList.get(0));
                    holder.binding.socialGalleryEImg1.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg2.setTag(R.id.tag_social_image_data, imageList.get(1));
                    holder.binding.socialGalleryEImg2.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg3.setTag(R.id.tag_social_image_data, imageList.get(2));
                    holder.binding.socialGalleryEImg3.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg4.setTag(R.id.tag_social_image_data, imageList.get(3));
                    holder.binding.socialGalleryEImg4.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg5.setTag(R.id.tag_social_image_data, imageList.get(4));
                    holder.binding.socialGalleryEImg5.setTag(R.id.tag_social_image_data_list, imageList);

                    holder.binding.socialGalleryEImg1.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg2.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg3.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg4.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg5.setOnClickListener(onClickListener);
                    break;
                }
                default:
                {
                    // more than five: show the first five and the count of the rest
                    holder.binding.socialGalleryLayoutE.setVisibility(View.VISIBLE);
                    holder.binding.socialGalleryEImg5TxtMask.setVisibility(View.VISIBLE);
                    holder.binding.socialGalleryEImg5Txt.setVisibility(View.VISIBLE);
                    // Example: eight gallery items show five tiles with "+3" over the fifth. The
                    // fifth tile's video mask and play icon are hidden under the count, and no
                    // tile sizes are set in this case.
                    holder.binding.socialGalleryEImg5Txt.setText("+" + String.valueOf(imageList.size() - 5));

                    if (imageList.get(0)!=null && imageList.get(0).getFileType() == 2) {
                        holder.binding.socialGalleryEImg1Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg1Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg1Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg1Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(1)!=null && imageList.get(1).getFileType() == 2) {
                        holder.binding.socialGalleryEImg2Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg2Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg2Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg2Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(2)!=null && imageList.get(2).getFileType() == 2) {
                        holder.binding.socialGalleryEImg3Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg3Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg3Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg3Play.setVisibility(View.GONE);
                    }

                    if (imageList.get(3)!=null && imageList.get(3).getFileType() == 2) {
                        holder.binding.socialGalleryEImg4Mask.setVisibility(View.VISIBLE);
                        holder.binding.socialGalleryEImg4Play.setVisibility(View.VISIBLE);
                    } else {
                        holder.binding.socialGalleryEImg4Mask.setVisibility(View.GONE);
                        holder.binding.socialGalleryEImg4Play.setVisibility(View.GONE);
                    }

                    holder.binding.socialGalleryEImg5Mask.setVisibility(View.GONE);
                    holder.binding.socialGalleryEImg5Play.setVisibility(View.GONE);

                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg1, imageList.get(0).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg2, imageList.get(1).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg3, imageList.get(2).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg4, imageList.get(3).getFileUrl(), 4);
                    Tools.displayCornerImageFromUrl(ctx, holder.binding.socialGalleryEImg5, imageList.get(4).getFileUrl(), 4);

                    // Every tile still carries the full list, so the host can reach the items
                    // beyond the fifth from any tile.
                    holder.binding.socialGalleryEImg1.setTag(R.id.tag_social_image_data, imageList.get(0));
                    holder.binding.socialGalleryEImg1.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg2.setTag(R.id.tag_social_image_data, imageList.get(1));
                    holder.binding.socialGalleryEImg2.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg3.setTag(R.id.tag_social_image_data, imageList.get(2));
                    holder.binding.socialGalleryEImg3.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg4.setTag(R.id.tag_social_image_data, imageList.get(3));
                    holder.binding.socialGalleryEImg4.setTag(R.id.tag_social_image_data_list, imageList);
                    holder.binding.socialGalleryEImg5.setTag(R.id.tag_social_image_data, imageList.get(4));
                    holder.binding.socialGalleryEImg5.setTag(R.id.tag_social_image_data_list, imageList);

                    holder.binding.socialGalleryEImg1.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg2.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg3.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg4.setOnClickListener(onClickListener);
                    holder.binding.socialGalleryEImg5.setOnClickListener(onClickListener);
                    break;
                }
            }
        } else {
            // A post with no images and no mp4 files with thumbnails hides the whole gallery
            // block.
            holder.binding.socialGalleryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the attachments the gallery leaves out: files whose extension is none of the five
     * image types or mp4, and mp4 files with no thumbnail object. Each is marked fileType 1 with
     * its delete button hidden. A null post or an empty result hides the file block.
     */
    private void setFileContent(OriginalViewHolder holder, PostBean liveSafeBeaconBean, PostFileAdapter adapter) {
        List<PostFileBean> fileList = new ArrayList<>();
        if(liveSafeBeaconBean != null) {
            for (PostFileBean item : liveSafeBeaconBean.getFiles()) {
                String extStr = item.getFilename().trim().toLowerCase();
                String ext = "";
                if (extStr.contains(".")) {
                    ext = extStr.substring(extStr.lastIndexOf("."));
                }
                int returnInt;
                switch (ext) {
                    case ".jpg":
                        returnInt = 0;
                        break;
                    case ".png":
                        returnInt = 1;
                        break;
                    case ".bmp":
                        returnInt = 2;
                        break;
                    case ".jpeg":
                        returnInt = 3;
                        break;
                    case ".gif":
                        returnInt = 4;
                        break;
                    case ".mp4":
                        returnInt = 5;
                        break;
                    default:
                        returnInt = -1;
                }

                switch (returnInt) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        break;
                    case 5:
                        if (item.getThumbObjId().isEmpty()) {
                            item.setFileType(1);
                            item.setNeedShowDeleteBtn(false);
                            fileList.add(item);
                        }
                        break;
                    default:
                        item.setFileType(1);
                        item.setNeedShowDeleteBtn(false);
                        fileList.add(item);
                }
            }
        }

        if (fileList.size() == 0) {
            holder.binding.socialFileLayout.setVisibility(View.GONE);
        } else {
            holder.binding.socialFileLayout.setVisibility(View.VISIBLE);
            // A holder without an adapter gets a new horizontal PostFileAdapter wired to
            // fileClickListener. A holder that already has one only receives the new list.
            if(adapter == null) {
                PostFileAdapter postFileAdapter = new PostFileAdapter(ctx, fileList, false);
                postFileAdapter.setClickListener(fileClickListener);
                LinearLayoutManager linearLayoutManager =
                        new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
                holder.binding.fileRecycleView.setLayoutManager(linearLayoutManager);
                holder.binding.fileRecycleView.setHasFixedSize(true);
                holder.binding.fileRecycleView.setAdapter(postFileAdapter);
            } else {
                adapter.setDataList(fileList);
            }
        }
    }

    /**
     * Opens a tapped video or file. If the object is already stored at the private post directory,
     * under its note id and object id, it goes to the host at once; otherwise it is downloaded
     * first. Videos have the local path stored on the bean before socialGalleryVideoClick, and
     * other files go to onOpenFile with their display filename. postFileBeans is null when the
     * call comes from the attachment list.
     */
    private void handleNoteFile(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeans) {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            int retry = 0;
            @Override
            public void onRequestSuccess(final Object result) {
                // Hides the progress shown by getNoteFile. The host callbacks that follow run on a
                // new background thread, not on the main thread.
                mOnItemClickListener.onHideRefreshProgress();
                new Thread(() -> {
                    try {
                        // The download result is taken as the saved file's path, and for videos it
                        // is stored on the bean before the callback.
                        File photoFile = new File((String) result);
                        postFileBean.setFilePath(photoFile.getAbsolutePath());
                        if (postFileBean.getFileType() == 2) {
                            mOnItemClickListener.socialGalleryVideoClick(postFileBean,postFileBeans);
                        } else {
                            mOnItemClickListener.onOpenFile(photoFile,postFileBean.getFilename());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                // On failure the progress is only hidden; nothing is opened and no message is
                // shown here.
                mOnItemClickListener.onHideRefreshProgress();
            }
        };

        // Context.getDir creates the private directory when it is missing; the note folder under
        // it is only checked here, never created.
        File directory = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(account,"post"), Context.MODE_PRIVATE);
        File folder = new File(directory, String.valueOf(postFileBean.getNoteId()));
        try {
            // An exception while checking the local copy is printed and the flow falls through to
            // a download.
            if (folder.exists() && folder.isDirectory()) {
                File photoFile = new File(folder, postFileBean.getObjectId());
                if (photoFile.exists() && photoFile.isFile()) {
                    if (postFileBean.getFileType() == 2) {
                        postFileBean.setFilePath(photoFile.getAbsolutePath());
                        mOnItemClickListener.socialGalleryVideoClick(postFileBean,postFileBeans);
                    } else {
                        mOnItemClickListener.onOpenFile(photoFile,postFileBean.getFilename());
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getNoteFile(onResponseListener, postFileBean);
    }

    /**
     * Shows the host's progress first; the listener built in handleNoteFile hides it on both
     * success and failure.
     */
    private void getNoteFile(AccountManager.OnResponseListener onResponseListener, PostFileBean postFileBean) {
        mOnItemClickListener.onShowRefreshProgress();
        // show progress, hide it in onRequestSuccess or onRequestFail
        FileManager.getInstance().downloadPostFile(onResponseListener, postFileBean, null,
                true,account);
    }

    /**
     * Hides each of the six gallery variants; the outer gallery container is shown or hidden by
     * setImageContent.
     */
    private void resetAllSocialGallery(OriginalViewHolder holder) {
        holder.binding.socialGalleryLayoutA.setVisibility(View.GONE);
        holder.binding.socialGalleryLayoutB1.setVisibility(View.GONE);
        holder.binding.socialGalleryLayoutB2.setVisibility(View.GONE);
        holder.binding.socialGalleryLayoutC.setVisibility(View.GONE);
        holder.binding.socialGalleryLayoutD.setVisibility(View.GONE);
        holder.binding.socialGalleryLayoutE.setVisibility(View.GONE);
    }

    /**
     * A tap reports the like first and then flips the local state right away. The count drops by
     * one if the post was liked and rises by one otherwise, so 5 and liked becomes 4 and not
     * liked. The heart and the counts line are redrawn without a rebind. Nothing changes when no
     * item listener is set.
     */
    private void setLikeImage(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        setLikeImageUI(holder, liveSafeBeaconBean.getIsLiked());

        holder.binding.socialLikeImg.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLikeClick(v, liveSafeBeaconBean);

                int likeCount = liveSafeBeaconBean.getLikeCount();
                if (liveSafeBeaconBean.getIsLiked()) {
                    likeCount = likeCount - 1;
                } else {
                    likeCount = likeCount + 1;
                }
                liveSafeBeaconBean.setLikeCount(likeCount);
                liveSafeBeaconBean.setIsLiked(!liveSafeBeaconBean.getIsLiked());

                setLikeImageUI(holder, liveSafeBeaconBean.getIsLiked());
                setLikeCommentLayoutUI(holder, liveSafeBeaconBean);
            }
        });
    }

    /**
     * Liked shows the filled heart resource. Unliked shows the outlined vector tinted through
     * Tools with the theme attribute.
     */
    private void setLikeImageUI(OriginalViewHolder holder, boolean liked) {
        if (liked) {
            holder.binding.socialLikeImg.setImageResource(R.drawable.icon_me_heart_filled);
        } else {
            holder.binding.socialLikeImg.setImageDrawable(Tools.getVectorDrawableWithAttr(ctx, R.attr.color_bg_white_black, R.drawable.ic_icon_me_heart_outlined));
        }
    }

    /**
     * The icon is tinted through the same theme attribute as the other action icons. A tap passes
     * the post to onItemChatClick.
     */
    private void setCommentImage(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        holder.binding.socialChatImg.setImageDrawable(Tools.getVectorDrawableWithAttr(ctx, R.attr.color_bg_white_black, R.drawable.ic_icon_setting_chat));

        holder.binding.socialChatImg.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemChatClick(v, liveSafeBeaconBean);
            }
        });
    }

    /**
     * Visibility follows the ConstantUtil.ENABLE_SHARE_POST_MOMENT flag, the same for every post.
     */
    private void setShareImage(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        holder.binding.socialShareImg.setVisibility(ConstantUtil.ENABLE_SHARE_POST_MOMENT? View.VISIBLE : View.GONE);
        holder.binding.socialShareImg.setImageDrawable(Tools.getVectorDrawableWithAttr(ctx, R.attr.color_bg_white_black, R.drawable.ic_icon_setting_share));
        holder.binding.socialShareImg.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemShareClick(v, liveSafeBeaconBean);
            }
        });
    }

    /**
     * The more menu is shown only on own posts. The adapter position passed to the host is the one
     * captured when this card was bound.
     */
    private void setMoreImage(OriginalViewHolder holder, PostBean liveSafeBeaconBean, int position) {
        holder.binding.socialMoreImg.setImageDrawable(Tools.getVectorDrawableWithAttr(ctx, R.attr.color_bg_white_black, R.drawable.ic_icon_navigation_more_android));

        if (liveSafeBeaconBean.isOwnerAccount()) {
            holder.binding.socialMoreImg.setVisibility(View.VISIBLE);
        } else {
            holder.binding.socialMoreImg.setVisibility(View.GONE);
        }
        holder.binding.socialMoreImg.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemMoreClick(v, liveSafeBeaconBean, position);
            }
        });
    }

    private void setLikeCommentLayout(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        setLikeCommentLayoutUI(holder, liveSafeBeaconBean);
        holder.binding.socialCommentTxt.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLikeCommentClick(v, liveSafeBeaconBean);
            }
        });
    }

    /**
     * The like word is item_like for 0 or 1 likes and item_likes above that; the comment word is
     * plural only above 1. Example: 1 like and 3 replies give "1 " + item_like + ", 3 " +
     * item_comments. When the feature check in Tools returns true, only the like part is shown.
     */
    private void setLikeCommentLayoutUI(OriginalViewHolder holder, PostBean liveSafeBeaconBean) {
        String showLikeCommentCount = "";
        if (Tools.isMeZengerFeature()) {
            showLikeCommentCount = liveSafeBeaconBean.getLikeCount() + " " +
                    ctx.getString(liveSafeBeaconBean.getLikeCount() <= 1 ? R.string.item_like : R.string.item_likes);
        }else {
            showLikeCommentCount = liveSafeBeaconBean.getLikeCount() + " " +
                    ctx.getString(liveSafeBeaconBean.getLikeCount() <= 1 ? R.string.item_like : R.string.item_likes)
                    + ", " + liveSafeBeaconBean.getReplyCount() + " " +
                    ctx.getString(liveSafeBeaconBean.getReplyCount() > 1 ? R.string.item_comments : R.string.item_comment);
        }
        holder.binding.socialCommentTxt.setText(showLikeCommentCount);
    }

    /**
     * Hides the preview frame first so a reused holder never keeps an earlier post's preview.
     * handleUrlPreviewLinkLayout shows it again only for a complete preview.
     */
    private void setUrlPreviewLink(OriginalViewHolder holder, PostBean postBean) {
        if( postBean != null ) {
            Log.d(TAG,"setUrlPreviewLink, postBean: " + postBean.toString());
        }
        holder.binding.socialUrlPreviewFrame.setVisibility(View.GONE);
        handleUrlPreviewLinkLayout(holder, postBean.getUrlPreviewLinksBean());
    }

    /**
     * Null preview data leaves the frame hidden. A preview missing its title or its description
     * also stays hidden, with its image hidden too.
     */
    private void handleUrlPreviewLinkLayout(OriginalViewHolder holder, UrlPreviewLinksBean urlPreviewLinksBean) {
        if (urlPreviewLinksBean == null)
            return;
        if(urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.binding.socialUrlPreviewImage.setVisibility(View.GONE);
        } else {
            holder.binding.socialUrlPreviewFrame.setVisibility(View.VISIBLE);

            holder.binding.socialUrlPreviewLayout.setOnClickListener(v -> {
                String url = urlPreviewLinksBean.getUrlLink();
                if (!(url.startsWith("http://")) && !(url.startsWith("https://"))) {
                    url = "https://" + url;
                }
                mOnItemClickListener.onUrlPreviewClick(url);
            });

            holder.binding.socialUrlPreviewTitleTxt.setText(urlPreviewLinksBean.getUrlTitle());
            holder.binding.socialUrlPreviewDesTxtRight.setText(urlPreviewLinksBean.getUrlDescription());

            String urlPreviewLogoUrl = urlPreviewLinksBean.getImageUrl();
            if (urlPreviewLogoUrl.startsWith("http://")) {
                urlPreviewLogoUrl = urlPreviewLogoUrl.replace("http://","https://");
            }
            try {
                Tools.displayImageFromUrlHandleExpire(ctx, holder.binding.socialUrlPreviewImage, urlPreviewLogoUrl);
            } catch (Exception exception) {
                holder.binding.socialUrlPreviewImage.setVisibility(View.GONE);
            }

            // The image's final visibility depends only on whether the stored image URL is empty,
            // and is set after the load attempt above.
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.binding.socialUrlPreviewImage.setVisibility(View.GONE);
            } else {
                holder.binding.socialUrlPreviewImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both wrappers forward the view and item to their preview loaders below.
     */
    private void loadImage(ImageView holder, PostFileBean item, int position) {
        getPreviewImage(holder, item);
    }

    private void loadImageThumb(ImageView holder, PostFileBean item, int position) {
        getPreviewImageThumb(holder, item);
    }

    /**
     * Shows a post file in an ImageView. A copy stored under the note id and object id is shown
     * directly, with its path recorded on the bean. Otherwise downloadPostFile fetches it, and on
     * success the display is posted back to the UI thread. A failure leaves the view as it was.
     */
    private void getPreviewImage(ImageView holder,PostFileBean postFileBean) {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            int retry = 0;
            @Override
            public void onRequestSuccess(final Object result) {

                // The work moves to a new thread, and the view update goes back through
                // AndroidUtilities.runOnUIThread because views are changed on the UI thread.
                new Thread(() -> {
                    try {
                        File photoFile = new File(result.toString());
                        AndroidUtilities.runOnUIThread(() -> {
                            Tools.displayImageFromFilePathWithProgress(ctx, holder, photoFile.toString(),22);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File directory = ctx.getDir(ConstantUtil.getFilePath(account,"post"), Context.MODE_PRIVATE);
        File folder = new File(directory, String.valueOf(postFileBean.getNoteId()));
        try {
            if (folder.exists() && folder.isDirectory()) {
                File photoFile = new File(folder, postFileBean.getObjectId());
                if (photoFile.exists() && photoFile.isFile()) {
                    postFileBean.setFilePath(photoFile.toString());

                    Tools.displayImageFromFilePathWithProgress(ctx, holder, photoFile.toString(),22);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getImageFile(onResponseListener, postFileBean);
    }

    private void getImageFile(AccountManager.OnResponseListener onResponseListener, PostFileBean postFileBean) {
        FileManager.getInstance().downloadPostFile(onResponseListener, postFileBean, null,
                true,account);
    }

    /**
     * Uses the same local-then-download path as getPreviewImage, but a miss is fetched with
     * downloadPostThumbFile. The local check still looks for the object id.
     */
    private void getPreviewImageThumb(ImageView holder,PostFileBean postFileBean) {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            int retry = 0;
            @Override
            public void onRequestSuccess(final Object result) {

                new Thread(() -> {
                    try {
                        File photoFile = new File(result.toString());
                        AndroidUtilities.runOnUIThread(() -> {
                            Tools.displayImageFromFilePathWithProgress(ctx, holder, photoFile.toString(),22);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File directory = ctx.getDir(ConstantUtil.getFilePath(account,"post"), Context.MODE_PRIVATE);
        File folder = new File(directory, String.valueOf(postFileBean.getNoteId()));
        try {
            if (folder.exists() && folder.isDirectory()) {
                File photoFile = new File(folder, postFileBean.getObjectId());
                if (photoFile.exists() && photoFile.isFile()) {
                    postFileBean.setFilePath(photoFile.toString());

                    Tools.displayImageFromFilePathWithProgress(ctx, holder, photoFile.toString(),22);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getImageThumbFile(onResponseListener, postFileBean);
    }

    /**
     * Same arguments as getImageFile, sent to FileManager's thumbnail download.
     */
    private void getImageThumbFile(AccountManager.OnResponseListener onResponseListener, PostFileBean postFileBean) {
        FileManager.getInstance().downloadPostThumbFile(onResponseListener, postFileBean, null,
                true,account);
    }

    /**
     * Host callbacks for every action on a card. onOpenFile(File, String) and
     * socialGalleryVideoClick arrive on a background thread when the file had to be downloaded
     * first, and on the calling thread when it was already stored locally.
     */
    public interface OnItemClickListener {
        void onItemLikeCommentClick(View view, PostBean liveSafeBeaconBean);
        void onItemLikeClick(View view, PostBean liveSafeBeaconBean);
        void onItemChatClick(View view, PostBean liveSafeBeaconBean);
        void onItemShareClick(View view, PostBean liveSafeBeaconBean);
        void onItemMoreClick(View view, PostBean liveSafeBeaconBean, int position);
        void onItemCreatorImgClick(View view, PostBean liveSafeBeaconBean);
        void onItemTextContentClick(View view, PostBean liveSafeBeaconBean);
        void onOpenFile(File file);
        void onOpenFile(File file, String fileName);
        void onPlayVideo(String url, PostFileBean postFileBean);
        void onShowRefreshProgress();
        void onHideRefreshProgress();
        void onUrlPreviewClick(String url);
        /**
         * imageList is the post's full gallery list, read from the tapped tile's tag.
         */
        void socialGalleryImgClick(PostFileBean postFileBean, ArrayList<PostFileBean> imageList);
        void socialGalleryVideoClick(PostFileBean postFileBean, ArrayList<PostFileBean> imageList);
    }

    /**
     * Wraps one card's generated binding, which the adapter's setters use directly. postBean is
     * replaced on every bind through setPostBean.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemSocialCardBinding binding;
        PostBean postBean;
        private PostFileAdapter postFileAdapter;

        public void setPostBean(PostBean postBean) {
            this.postBean = postBean;
        }

        public PostBean getPostBean() {
            return postBean;
        }

        /**
         * Read in onBindViewHolder; while it is null, setFileContent builds a new file adapter on
         * each bind.
         */
        public PostFileAdapter getPostFileAdapter() {
            return postFileAdapter;
        }

        public void setPostFileAdapter(PostFileAdapter postFileAdapter) {
            this.postFileAdapter = postFileAdapter;
        }

        OriginalViewHolder(ItemSocialCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * executePendingBindings applies the binding expressions now, within this bind, instead of
         * on a later frame after the adapter's setters have run.
         */
        void bind(SocialViewModel socialViewModel, PostBean postBean) {
            binding.setViewModel(socialViewModel);
            binding.setSocialData(postBean);
            binding.executePendingBindings();
        }
    }

    /**
     * Used for resources, image loading and the private post directory in the preview loaders; set
     * in the constructor.
     */
    private Context ctx;
    /**
     * Paging hook called by the scroll listener from setLoadMore; further requests wait until
     * setLoaded is called.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
