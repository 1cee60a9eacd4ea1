package com.cymevia.securecomm.ui2.view.adapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.List;

@SuppressLint({"StaticFieldLeak", "NonConstantResourceId", "RestrictedApi", "NotifyDataSetChanged"})
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private OnMediaClickListener mediaClickListener;
    private String account;
    private BaseActivity context;
    private ImageCache imageCache;
    public enum SelectType {
        None,
        Forward,
        Delete
    }

    // Shows the preview image of a shared post from the local cache under post dir, then note id,
    // then object id, using the first file there. If any level is absent, or the object-id folder
    // is empty, it downloads and unzips the post from S3 instead.
    private void getPostPreviewImageOwn(ChatMessageHolder holder, MsgContentBean contact) {
        AccountManager.OnResponseListener accountCallback = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object response) {

                // A finished download rebinds every row, so this method runs again and now finds
                // the unzipped file on disk.
                notifyDataSetChanged();

            }

            @Override
            public void onRequestFail(Exception e) {

            }
        };

        File filesDir = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File noteFile = new File(filesDir, String.valueOf(contact.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(contact.getNoteId(), contact.getNoteImageObjectId(), contact.getNoteImageCreatorId(), contact.getNoteImageName(), contact.getNoteImageSize(), 0L);
        boolean bNoDownload = false;

        if (noteFile.exists() && noteFile.isDirectory()) {
            File objectIdFile = new File(noteFile, contact.getNoteImageObjectId());
            if (objectIdFile.exists() && objectIdFile.isDirectory()) {
                // An empty object-id folder is removed so the download can recreate it cleanly.
                if (objectIdFile.listFiles().length == 0) {
                    objectIdFile.delete();
                    bNoDownload = true;
                } else {
                    File imageFile = objectIdFile.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {
                        // While a download for this post is still running, nothing is drawn and no
                        // second download is started. The next rebind after it finishes fills the
                        // image.
                        if (!FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {
                        // The "_share" suffix keeps this scaled bitmap under a different cache key
                        // from other renderings of the same file.
                        String bitCachePath = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() +"_share");
                            Bitmap originBitmap = ImageCache.getInstance().getBitmapFromCache(bitCachePath);
                            if (originBitmap != null) {
                                holder.sharePostImgRight.setImageBitmap(originBitmap);
                                // An empty tag marks the image as already filled from cache. The
                                // loading branch below tags it with the file path instead.
                                holder.sharePostImgRight.setTag("");
                                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                            } else {
                                int width = holder.sharePostImgRight.getLayoutParams().width;
                                int height = holder.sharePostImgRight.getLayoutParams().height;
                                // The progress bar's current visibility is kept in its tag before
                                // the task takes over the bar.
                                holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                                holder.sharePostImgRight.setTag(imageFile.getAbsolutePath());
                                imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight).executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(0), String.valueOf(1), "share","8");
                            }
                        }
                    } else {
                        bNoDownload = true;
                    }
                }
            } else {
                bNoDownload = true;
            }
        } else {
            bNoDownload = true;
        }
        // Failures only reach the empty onRequestFail, so the row keeps whatever it showed before.
        if (bNoDownload) {
            FileManager.getInstance().downloadAndUnZipPostFileFromS3(accountCallback, postFileBean, contact.getNoteImageZipPassword(), 0, null, account);
        }
    }

    // Picks the post creator's avatar. It uses the account's own thumbnail when the creator is
    // this account, otherwise the contact's. Either way it falls back to a generated photo from
    // the display name.
    private void setThumbViewOwn(ChatMessageHolder viewHolder, MsgContentBean bean) {
        viewHolder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        viewHolder.sharePostThumbImgRight.setClipToOutline(true);
        Bitmap bitmap;

        //my thumbview
        if (bean.getNoteCreatorName().equals(account)) {
            String thumbKey = PreferenceUtil.getInstance().getThumbKey(account);

            Bitmap bitmapContactThumb = null;
            // An empty thumb key or a missing file means no uploaded avatar, so the generated
            // photo is used. If the file exists but decoding returns null, the view is left as it
            // was.
            if (!thumbKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                // The size argument is "38", which is 48 minus 10.
                bitmapContactThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(48 - 10));
                if (bitmapContactThumb != null) {
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmapContactThumb);
                }
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
            }

        }

        //other thumbview
        else {
            // Creates a local contact record when the creator is not yet known, so the display
            // name is always available for the fallback photo.
            Contact contact = getOrCreateContact(bean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
            } else {
                Bitmap bitmapContactThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(48 - 10));
                if (bitmapContactThumb != null) {
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmapContactThumb);
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    viewHolder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void handleLikeCountOwn(ChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            // The count uses the same colour as the post text, so it follows whatever colour the
            // bubble applies.
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            // INVISIBLE rather than GONE keeps the like frame's space, so the bubble layout does
            // not shift between posts with and without likes.
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    // Binds the link preview for a left-side bubble. Only the first entry is shown, so the list
    // must not be empty.
    private void handleUrlPreviewLinkLayoutLeft(ChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {

        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        // Both a title and a description are required. Otherwise the whole preview is hidden.
        if (urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
        } else {
            holder.urlPreviewLayoutLeft.setOnClickListener(v -> {
                String link = urlPreviewLinksBean.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            holder.urlPreviewTitleTxtLeft.setText("" + urlPreviewLinksBean.getUrlTitle());
            holder.urlPreviewDesTxtLeft.setText("" + urlPreviewLinksBean.getUrlDescription());
            String imageUrl = urlPreviewLinksBean.getImageUrl();
            // Plain http image URLs are loaded over https.
            if (imageUrl.startsWith("http://")) {
                imageUrl = imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageLeft.setVisibility(View.GONE);
            }
            // Image visibility depends on whether the stored URL is empty, not on the rewritten
            // one.
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageLeft.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
            }
        }
    }

    // Mirror of handleUrlPreviewLinkLayoutLeft for a right-side bubble. Any change to one should
    // be made to both.
    private void handleUrlPreviewLinkLayoutRight(ChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {

        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        if (urlPreviewLinksBean.getUrlTitle().isEmpty() || urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        } else {
            holder.urlPreviewLayoutRight.setOnClickListener(v -> {
                String link = urlPreviewLinksBean.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            holder.urlPreviewTitleTxtRight.setText("" + urlPreviewLinksBean.getUrlTitle());
            holder.urlPreviewDesTxtRight.setText("" + urlPreviewLinksBean.getUrlDescription());
            String imageUrl = urlPreviewLinksBean.getImageUrl();
            if (imageUrl.startsWith("http://")) {
                imageUrl = imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkKeywordAnimation(ChatMessage chatMessage, String lottieFilePath) {

    }

    private void publishReadCountMessage(boolean bReadCountAllowed, boolean bRead) {

    }

    public interface EventListener {

        void onShowShareFunctionBottomSheet(ChatMessage chatMessage);

        void onContactCardThumbDetail(Contact contact);

        void onGoChatRoom(Contact leftContact, ChatRoom chatRoom, boolean bNew);

        void onShowLottieAnimation(String lottieAnimationContent);
    }
}
