/*
 * Turns a list of PostBean entries into RecyclerView rows of three kinds: a null entry becomes a
 * spinner, a post with note id 0 becomes a tutorial card, and any other post becomes a full card
 * with avatar, creator name, time, title and an attachment preview. For the preview, the first
 * image attachment is looked up as an already extracted file under the account's private post
 * directory. If that file is missing, it is downloaded through FileManager and unzipped with the
 * post's password on a background thread. The whole list is then refreshed so the next bind finds
 * the extracted file. Row clicks and failed downloads call the listener from
 * setOnItemClickListener directly, so it must be set before either can happen.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class PostCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed as text to ImageCache.getBitmap together with the creator's small thumbnail path.
     */
    private static final int thumbSize = 46;
    /**
     * Held by reference, not copied, so add and remove change the caller's list as well.
     */
    private List<PostBean> postBeans;
    private SecureCommDBManager dbManager;
    private Context mContext;
    private Activity activity;

    private String account;
    private long imageSize;
    /**
     * These three values come from getItemViewType and are matched in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_TUTORIAL = 2;
    private boolean isLoading = false;
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;
    private static final String TAG = "SummaryChatCardAdapter";
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onPostCardListItemClicked(View view, PostBean postBean);
        void onShowErrorToast();
    }

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException here; the
     * activity is later used to return to the UI thread after extraction.
     */
    public PostCardListAdapter(Context mContext, List<PostBean> postBeans, RecyclerView recyclerView, String account) {
        this.mContext = mContext;
        this.activity = (Activity) mContext;
        this.account = account;
        this.postBeans = postBeans;
        // Converts 88dp to whole pixels, rounding half up: at density 2.0, 88 * 2.0 + 0.5 = 176.5,
        // which truncates to 176. At density 2.75 it gives 242.5, which truncates to 242.
        imageSize = (int) ((mContext.getResources().getDisplayMetrics().density * 88) + 0.5f);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_list_card, parent, false);
            return new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(view);
        } else if (viewType == VIEW_TYPE_TUTORIAL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial_post_card, parent, false);
            return new ViewHolderTutorial(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_list_card, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (postBeans.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else if (postBeans.get(position).getNoteId() == 0) {
            // A post without a note id is the tutorial card
            return VIEW_TYPE_TUTORIAL;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder mViewHolder = (ViewHolder) holder;
            PostBean postBean = postBeans.get(position);
            // Records which post this recycled holder now shows; the download callback compares
            // against it before extracting.
            mViewHolder.setPostBean(postBean);

            mViewHolder.postCardListItemLayout.setOnClickListener(v -> mOnItemClickListener.onPostCardListItemClicked(v, postBean));

            setCreatorThumb(postBean, mViewHolder);
            Contact contact = postBean.getContact();
            // Own posts show the nickname stored in preferences for this account. Other posts show
            // the contact's display name, or an empty string when the post has no contact.
            String creatorName = postBean.isOwnerAccount() ? PreferenceUtil.getInstance().getNickName(account) : (contact == null ? "" : contact.getNameForDisplay());
            String createTime = MessageDateTimeConverter.getSafeBoxDateTimeString(postBean.getCreateTime());
            setPostTitle(postBean.getMsg(), mViewHolder);
            setPostCreatorName(creatorName, mViewHolder);
            setPostCreateTime(createTime, mViewHolder);
            setPostImagePreviewLayout(postBean, mViewHolder);
        } else if(holder instanceof ViewHolderLoading) {
            ViewHolderLoading loadingViewHolder = (ViewHolderLoading) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof ViewHolderTutorial) {
            ViewHolderTutorial tutorialViewHolder = (ViewHolderTutorial) holder;
            PostBean postBean = postBeans.get(position);
            tutorialViewHolder.setPostBean(postBean);

            tutorialViewHolder.postCardListItemLayout.setOnClickListener(v -> mOnItemClickListener.onPostCardListItemClicked(v, postBean));
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return postBeans == null ? 0 : postBeans.size();
    }

    /**
     * Replaces the list reference and redraws every row. No item animations run, because no
     * positions are given.
     */
    public void setData(List<PostBean> postBeans) {
        this.postBeans = postBeans;
        this.notifyDataSetChanged();
    }

    /**
     * Takes the new list and picks a notification by comparing its size with position + 1. With
     * position 5: size 10 gives an insert at 5, size 6 gives a change at 5, and size 5 gives a
     * removal of one row at 5.
     */
    public void addData(List<PostBean> data, int position) {
        postBeans=data;
        if(data.size() > position+1)
            notifyItemInserted(position);
        else if(data.size() == position+1)
            notifyItemChanged(position);
        else
            notifyItemRangeRemoved(position,1);
    }

    /**
     * Inserts into the shared list and animates just that row.
     */
    public void add(int position, PostBean item) {
        postBeans.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Finds the item with indexOf, which uses equals. After the removal, every row from that
     * position onward is rebound so they pick up their shifted positions.
     */
    public void remove(PostBean item) {
        int position = postBeans.indexOf(item);
        postBeans.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, postBeans.size());
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Full post card holder. postBean tracks the post currently bound, because holders are reused
     * for other positions while downloads are still running.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout postCardListItemLayout;
        ImageView postCreatorImg;
        TextView postTitleTxt, postCreatorTxt, postCreateTimeTxt;
        RelativeLayout postListImgPreviewLayout;
        ImageView postListImgPreview;
        TextView postListFileCountTxt;
        ImageView postListImgMask;
        PostBean postBean;

        public void setPostBean(PostBean postBean) {
            this.postBean = postBean;
        }

        public PostBean getPostBean() {
            return postBean;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            postCardListItemLayout = itemView.findViewById(R.id.postCardListItemLayout);
            postCreatorImg = itemView.findViewById(R.id.postCreatorImg);
            postTitleTxt = itemView.findViewById(R.id.postTitleTxt);
            postCreatorTxt = itemView.findViewById(R.id.postCreatorTxt);
            postCreateTimeTxt = itemView.findViewById(R.id.postCreateTimeTxt);

            postListImgPreviewLayout = itemView.findViewById(R.id.postListImgPreviewLayout);
            postListImgPreview = itemView.findViewById(R.id.postListImgPreview);
            postListFileCountTxt = itemView.findViewById(R.id.postListFileCountTxt);
            postListImgMask = itemView.findViewById(R.id.postListImgMask);
        }
    }

    /**
     * Holder for a null entry; binding only switches its progress bar to indeterminate mode.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Tutorial card holder; only its root layout is wired, to report clicks.
     */
    private class ViewHolderTutorial extends RecyclerView.ViewHolder {
        ConstraintLayout postCardListItemLayout;
        PostBean postBean;

        public void setPostBean(PostBean postBean) {
            this.postBean = postBean;
        }

        public PostBean getPostBean() {
            return postBean;
        }

        public ViewHolderTutorial(View itemView) {
            super(itemView);
            postCardListItemLayout = itemView.findViewById(R.id.postCardListItemLayout);

        }
    }

    /**
     * Picks an avatar. When the account's thumb key is set (for own posts) or the contact has a
     * photo key, and the small "s" thumbnail file exists on disk, the thumbnail is decoded through
     * ImageCache. If decoding returns null, or those checks fail, the photo ImageCache.getPhoto
     * generates from the account and name is used instead. For a post without a contact, the image
     * view is left untouched.
     */
    private void setCreatorThumb(PostBean postBean, ViewHolder holder) {
        if (postBean.isOwnerAccount()) {
            Bitmap photo;
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if(photo != null)
                    holder.postCreatorImg.setImageBitmap(photo);
                else
                    holder.postCreatorImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.postCreatorImg.setImageBitmap(photo);
            }
        } else {
            Contact contact = postBean.getContact();
            if(contact == null) return;
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap photo;
                photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if(photo != null) {
                    holder.postCreatorImg.setImageBitmap(photo);
                } else {
                    photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.postCreatorImg.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.postCreatorImg.setImageBitmap(photo);
            }
        }
    }

    /**
     * Checks existence only; a directory at that path also counts as present.
     */
    private boolean checkPhotoExists(String Path) {
        File f = new File(Path);
        return f.exists();
    }

    private void setPostTitle(String postTitle, ViewHolder holder) {
        holder.postTitleTxt.setText(postTitle);
    }

    private void setPostCreatorName(String creatorName, ViewHolder holder) {
        holder.postCreatorTxt.setText(creatorName);
    }

    private void setPostCreateTime(String createTime, ViewHolder holder) {
        holder.postCreateTimeTxt.setText(createTime);
    }

    /**
     * setClipToOutline makes the preview and its mask clip their drawing to the view's outline.
     * The preview layout is made visible here first; handlePreviewImage may hide it again when
     * there are no files.
     */
    private void setPostImagePreviewLayout(PostBean postBean, ViewHolder holder) {
        holder.postListImgPreviewLayout.setVisibility(View.VISIBLE);
        holder.postListImgPreview.setClipToOutline(true);
        holder.postListImgMask.setClipToOutline(true);
        handlePreviewImage(holder, postBean);
    }

    /**
     * Every branch sets visibility, background and image explicitly, because a recycled holder
     * still carries the state of the post it showed before.
     */
    private void handlePreviewImage(ViewHolder holder, PostBean postBean) {
        Boolean isHasImg = false;
        if (postBean.getFiles() == null || postBean.getFiles().size() == 0) {
            holder.postListImgPreviewLayout.setVisibility(View.INVISIBLE);
            holder.postListImgPreviewLayout.setBackgroundResource(R.color.transparent);
            holder.postListImgPreview.setImageResource(android.R.color.transparent);
            holder.postListImgPreview.setVisibility(View.GONE);
            holder.postListFileCountTxt.setVisibility(View.GONE);
            holder.postListImgMask.setVisibility(View.GONE);
            return;
        } else {
            int filesNums = postBean.getFiles().size();
            if(postBean.getFiles().size()>1){
                holder.postListFileCountTxt.setVisibility(View.VISIBLE);
                holder.postListImgMask.setVisibility(View.VISIBLE);
                // The badge shows the total number of files, so a post with 3 files displays "+3";
                // a post with a single file has no badge or mask.
                holder.postListFileCountTxt.setText("+" + String.valueOf(filesNums));
            } else {
                holder.postListFileCountTxt.setVisibility(View.GONE);
                holder.postListImgMask.setVisibility(View.GONE);
            }
            holder.postListImgPreview.setVisibility(View.VISIBLE);
            // Preview the first image attachment, if there is one
            for (PostFileBean postFileBean : postBean.getFiles()) {
                // The extension is taken from the last dot of the trimmed, lowercased name, so
                // "Trip.Final.JPG" yields ".jpg". A name without a dot keeps the empty extension,
                // which matches no case.
                String filename = postFileBean.getFilename().trim().toLowerCase();
                String fileExtension = "";
                if (filename.contains(".")) {
                    fileExtension = filename.substring(filename.lastIndexOf("."));
                }


                switch (fileExtension) {
                    case ".bmp":
                    case ".png":
                    case ".jpg":
                    case ".jpeg":
                    case ".gif":
                        isHasImg = true;

                        holder.postListImgPreviewLayout.setVisibility(View.VISIBLE);
                        holder.postListImgPreviewLayout.setBackgroundColor(Tools.getAttrColor(mContext, R.attr.color_bg_post_white));
                        holder.postListImgPreview.setImageResource(android.R.color.transparent);
                        holder.postListImgPreview.setVisibility(View.VISIBLE);
                        // Only the first image-type attachment is previewed; the flag ends the
                        // loop right after it.
                        getPreviewImage(holder, postBean, postFileBean);
                        break;
                }
                if (isHasImg)
                    break;
            }

            // No image attachment: show the icon of the first file
            if (!isHasImg) {
                // When no attachment has an image extension, the icon for the first file's name is
                // shown at its natural size on a selected-style background.
                int fileIcon = Tools.getFileIconResource(postBean.getFiles().get(0).getFilename().trim().toLowerCase());
                holder.postListImgPreviewLayout.setBackgroundResource(R.drawable.button_selected);
                holder.postListImgPreviewLayout.setVisibility(View.VISIBLE);
                holder.postListImgPreview.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.postListImgPreview.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.postListImgPreview.setImageResource(fileIcon);
            }
        }
    }

    /**
     * Looks first for an extracted copy at the account's private post directory, then the note id
     * folder, then the object id folder, and loads the first entry found there. Otherwise it
     * starts a download whose listener unzips the result.
     */
    private void getPreviewImage(ViewHolder holder, PostBean postBean, PostFileBean postFileBean) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            // One counter per listener instance, so it counts all failed attempts for this
            // attachment. Failures with counters 0, 1 and 2 each start another download; the
            // fourth failure, or any FileNotFoundException, shows the error toast.
            int retry = 0;

            @Override
            public void onRequestSuccess(Object jsonObject) {
                // The holder may have been rebound to another post meanwhile
                if (holder.getPostBean().getNoteId() != postBean.getNoteId())
                    return;

                // Unzipping runs off the UI thread; the callback's result is used as the path of
                // the downloaded zip.
                new Thread(() -> {
                    try {
                        // The archive is extracted only when the post has a zip password. Without
                        // one, nothing is unpacked and no refresh is triggered.
                        if (postBean.getZipPassword() != null) {
                            File originZip = new File((String) jsonObject);
                            // The output directory is named after the file's object id and sits
                            // beside the zip. That matches the note-id/object-id layout checked
                            // above when the zip lies in the note's folder.
                            File outputAESFile = new File(originZip.getParent(), postFileBean.getObjectId());

                            ZipUtil.extractAll((String) jsonObject, outputAESFile.getAbsolutePath(), postBean.getZipPassword());

                            // The refresh makes the row rebind, so getPreviewImage now finds the
                            // extracted file and calls loadImage.
                            activity.runOnUiThread(() -> {
                                notifyDataSetChanged();
                            });
                            // deleteOnExit only schedules removal of the zip for when the virtual
                            // machine exits, not right away.
                            new File(jsonObject.toString()).deleteOnExit();

                        }
                    } catch (Exception e) {
                        // Any extraction error is only printed; the row keeps its transparent
                        // placeholder.
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    getImageFile(this, postFileBean);
                } else {
                    mOnItemClickListener.onShowErrorToast();
                }
                retry++;
            }
        };

        // getDir with MODE_PRIVATE returns the app-private directory for this account's post path,
        // creating it if it is absent.
        File cacheDir = mContext.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File parentFolder = new File(cacheDir, String.valueOf(postFileBean.getNoteId()));
        try {
            if (parentFolder.exists() && parentFolder.isDirectory()) {
                File file = new File(parentFolder, postFileBean.getObjectId());
                if (file.exists() && file.isDirectory()) {
                    // If the object id directory is empty, this indexing throws. The catch below
                    // then falls through to downloading, like any other lookup failure.
                    File attachmentFile = file.listFiles()[0];
                    if (attachmentFile.exists() && attachmentFile.isFile()) {
                        loadImage(holder, attachmentFile.getAbsolutePath());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getImageFile(responseListener, postFileBean);
    }

    /**
     * The cache key is the Base64 of the file path plus "_p". On a hit, the bitmap is set at once
     * and the view's tag is cleared.
     */
    private void loadImage(ViewHolder holder, String outputAESFileName) {
        String hashKey = SecureKeyUtil.getInstance().encodeStringToBase64(outputAESFileName + "_p");
        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(hashKey);
        if (bitmap == null) {
            // On a miss, the view is tagged with the requested path and ImageCache starts an
            // asynchronous task on the shared executor. The task receives the path, imageSize as
            // both width and height, and the fixed arguments "1", "1", "p" and "4".
            holder.postListImgPreview.setTag(outputAESFileName);
            ImageCache.getInstance().newPostCardViewTask(holder.postListImgPreview, null).executeOnExecutor(Executors.getInstance(), new String[]{
                    outputAESFileName, String.valueOf(imageSize), String.valueOf(imageSize),
                    String.valueOf(1), String.valueOf(1),
                    "p", "4"
            });
        } else {
            holder.postListImgPreview.setImageBitmap(bitmap);
            holder.postListImgPreview.setTag("");
        }
    }

    /**
     * Hands the download to FileManager for this account; success and failure arrive through the
     * supplied listener, which is how the retries reuse the same counter.
     */
    private void getImageFile(AccountManager.OnResponseListener responseListener, PostFileBean postFileBean) {
        FileManager.getInstance().downloadPostFile(responseListener, postFileBean, null, account);
    }
}
