package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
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

/**
 * Binds shared-post cards and URL previews in chat rows. Methods without a suffix fill the
 * left-hand views, and the "Own" and "Right" variants fill the matching right-hand views.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {
    private String account;

    private BaseActivity context;
    private OnMediaClickListener mediaClickListener;

    private SecureCommDBManager mDBManager;
    private ImageCache imageCache;

    private void handlePreviewImage(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.isNoteHaveImage()) {

            String noteImageName = bean.getNoteImageName();
            String fileType = "";

            if (noteImageName.contains(".")) {

                // The extension runs from the last dot: "a.b.pdf" gives ".pdf", and a name with no
                // dot gives "".
                fileType = noteImageName.substring(noteImageName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            // Placeholder colour and spinner are set before the lookup, so a recycled row does not
            // show the previous post's image while this one loads.
            holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);
            // The dark mask is shown only when text or a like count sits over the image.
            if (TextUtils.isEmpty(bean.getNoteMsg()) && bean.getNoteLikeCount() == 0) {

                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            }

            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            getPostPreviewImage(holder, bean);
        } else if (bean.isNoteHaveFile()) {
            String noteFileName = bean.getNoteFileName();
            String fileType = "";

            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            // The switch is case-sensitive, so "Report.PDF" gives ".PDF", which matches no case
            // and keeps the generic icon. Names with no extension keep it too.
            int resourceId = R.drawable.ic_files_file;
            switch (fileType) {
                case ".rec":
                    resourceId = R.drawable.ic_files_rec;
                    break;
                case ".pdf":
                    resourceId = R.drawable.ic_files_pdf;
                    break;
                case ".doc":
                case ".docx":
                    resourceId = R.drawable.ic_files_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resourceId = R.drawable.ic_files_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    resourceId = R.drawable.ic_files_ppt;
                    break;
                case ".txt":
                    resourceId = R.drawable.ic_files_txt;
                    break;
                case ".zip":
                    resourceId = R.drawable.ic_files_zip;
                    break;
            }
            holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
            holder.sharePostDocumentImgLeft.setImageResource(resourceId);

            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
            holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            holder.sharePostImgLeft.setImageResource(R.drawable.share_post_msg_file_background);
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
        } else {
            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
            holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            // A post with neither image nor file shows the themed forward background, resolved
            // from a theme attribute.
            holder.sharePostImgLeft.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
        }
    }

    /**
     * Finds the preview image already unzipped under the private post folder, at
     * <noteId>/<imageObjectId>/. If it is there, it is shown from the cache or decoded off the UI
     * thread. Otherwise the post file is downloaded and unzipped, and success refreshes the whole
     * list so the next bind finds the file. A failed download leaves the placeholder and spinner
     * set by handlePreviewImage.
     */
    private void getPostPreviewImage(ChatMessageHolder holder, MsgContentBean bean) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {


                notifyDataSetChanged();


            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File pfd = context.getDir(ConstantUtil.getFilePath(account, "post"), context.MODE_PRIVATE);
        File pd = new File(pfd, String.valueOf(bean.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(bean.getNoteId(), bean.getNoteImageObjectId(), bean.getNoteImageCreatorId(), bean.getNoteImageName(), bean.getNoteImageSize(), 0l);
        // Each path that does not return falls through to the download below: no note folder, no
        // object folder, an empty object folder, or a first entry that is not a regular file.
        if (pd.exists() && pd.isDirectory()) {


            File file1 = new File(pd, bean.getNoteImageObjectId());
            if (file1.exists() && file1.isDirectory()) {

                // An empty object folder is deleted and the download below then starts, as if the
                // folder never existed.
                if (file1.listFiles().length == 0) {

                    file1.delete();
                } else {
                    // Only the first entry is used, and File.listFiles gives no order, so the
                    // folder is expected to hold a single image.
                    File imageFile = file1.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {


                        // A download of this post file is still running. Return without starting
                        // another and leave the caller's placeholder and spinner as they are.
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {

                            return;
                        }

                        // Cache key is Base64 of the absolute path plus "_share". The suffix keeps
                        // this entry apart from any entry keyed on the bare path.
                        String imgKey = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() + "_share");Bitmap bitmap = null;

                        bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                        if (bitmap != null) {

                            holder.sharePostImgLeft.setImageBitmap(bitmap);
                            // The image tag follows what the view should show: empty for a cached
                            // bitmap, or the file path while an asynchronous decode is pending.
                            holder.sharePostImgLeft.setTag("");
                            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                        } else {
                            // Sizes come from the layout params, not the measured size, so they
                            // exist before layout. With MATCH_PARENT or WRAP_CONTENT they are -1
                            // or -2, not pixels.
                            int mWidth = holder.sharePostImgLeft.getLayoutParams().width;
                            int mHeight = holder.sharePostImgLeft.getLayoutParams().height;
                            holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
                            holder.sharePostImgLeft.setTag(imageFile.getAbsolutePath());
                            // All task arguments are strings, so a 200x150 slot passes "200" and
                            // "150".
                            imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft).executeOnExecutor(Executors.getInstance(), new String[]{imageFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(0), String.valueOf(1), "share", "8"});
                        }
                        // Both the cache path and the decode path return here. The download below
                        // runs only when no usable local file exists.
                        return;
                    }
                }
            }}
        // The listener's notifyDataSetChanged rebinds every row, which re-enters this method once
        // the unzipped file is in place.
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postFileBean, bean.getNoteImageZipPassword(), 0, null, account);
    }

    private void setThumbView(ChatMessageHolder holder, MsgContentBean bean) {
        holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgLeft.setClipToOutline(true);


        Bitmap bitmap;
        // The creator name must be non-null here, since equals is called on it.
        if (bean.getNoteCreatorName().equals(account)) {

            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (bitmap != null) {

                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                }

            } else {

                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
            }
        } else {

            // A contact seen for the first time is stored with time 0, and its profile is
            // requested.
            Contact contact = getOrCreateContact(bean.getNoteCreatorName(),0);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {

                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
            } else {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));

                if (bitmap != null) {

                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                } else {

                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgLeft.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Uses the mDBManager field and requests a profile only for an account other than the
     * signed-in one.
     */
    private Contact getOrCreateContact(String accountName) {

        Contact contact = mDBManager.getContactByAccountName(accountName);

        if (contact == null) {

            contact = mDBManager.addContact(accountName, accountName, "", 0, false, false);

            if (!accountName.equals(account)) {

                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    /**
     * Goes through SecureCommDBManager.getInstance(account) and requests a profile for every newly
     * added contact, including the signed-in account.
     */
    private Contact getOrCreateContact(String accountName, long time) {

        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);

        if (contact == null) {

            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", time, false,false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    /**
     * INVISIBLE keeps the like frame's space in the layout, so the card does not shift between
     * posts with and without likes.
     */
    private void handleLikeCount(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtLeft.setText(String.valueOf(bean.getNoteLikeCount()));
            // Copies the content text's current colour, so this must run after that colour is set
            // for this row. Otherwise a recycled row's old colour is copied.
            holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
        } else {
            holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Text order: the note message, else the file name, else empty. A message gets the post colour
     * only when the note also has a file or image.
     */
    private void handlePostTextOwn(ChatMessageHolder holder, MsgContentBean bean) {
        // getNoteMsg must be non-null here, whereas the preview code uses TextUtils.isEmpty, which
        // accepts null.
        if (!bean.getNoteMsg().isEmpty()) {
            if (bean.isNoteHaveFile() || bean.isNoteHaveImage()) {

                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            holder.sharePostContentTxtRight.setText(bean.getNoteMsg());
        } else if (bean.isNoteHaveFile()) {
            holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));

            // The name is trimmed and lowercased before display: " Report.PDF" shows as
            // "report.pdf" followed by the appended character.
            String noteFileName = bean.getNoteFileName().trim().toLowerCase();
            String fileType = "";
            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }
            // The escape is one surrogate pair, so a single character (two UTF-16 chars) is
            // appended after the name.
            holder.sharePostContentTxtRight.setText(noteFileName + "\uD83D\uDCCE");
        } else {

            holder.sharePostContentTxtRight.setText("");
        }
    }

    private void handlePreviewImageOwn(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.isNoteHaveImage()) {

            String noteImageName = bean.getNoteImageName();
            String fileType = "";

            if (noteImageName.contains(".")) {

                fileType = noteImageName.substring(noteImageName.lastIndexOf("."));
            } else {
                fileType = "";
            }


            holder.sharePostDocumentImgRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(bean.getNoteMsg()) && bean.getNoteLikeCount() == 0) {

                holder.sharePostImgMaskRight.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
            }

            holder.sharePostImgRight.setVisibility(View.VISIBLE);
            getPostPreviewImageOwn(holder, bean);

        } else if (bean.isNoteHaveFile()) {
            String noteFileName = bean.getNoteFileName();
            String fileType = "";

            if (noteFileName.contains(".")) {

                fileType = noteFileName.substring(noteFileName.lastIndexOf("."));
            } else {
                fileType = "";
            }

            int resourceId = R.drawable.ic_files_file;
            switch (fileType) {
                case ".rec":
                    resourceId = R.drawable.ic_files_rec;
                    break;
                case ".pdf":
                    resourceId = R.drawable.ic_files_pdf;
                    break;
                case ".doc":
                case ".docx":
                    resourceId = R.drawable.ic_files_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resourceId = R.drawable.ic_files_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    resourceId = R.drawable.ic_files_ppt;
                    break;
                case ".txt":
                    resourceId = R.drawable.ic_files_txt;
                    break;
                case ".zip":
                    resourceId = R.drawable.ic_files_zip;
                    break;
            }

            holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
            holder.sharePostDocumentImgRight.setImageResource(resourceId);

            holder.sharePostProgressBarRight.setVisibility(View.GONE);
            holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
            holder.sharePostImgRight.setImageResource(R.drawable.share_post_msg_file_background);
            holder.sharePostImgRight.setVisibility(View.VISIBLE);
        } else {
            holder.sharePostDocumentImgRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setVisibility(View.VISIBLE);
            holder.sharePostProgressBarRight.setVisibility(View.GONE);
            holder.sharePostImgMaskRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
        }
    }

    /**
     * Mirror of getPostPreviewImage for the right-hand views of the user's own messages; the same
     * folder, busy check and cache key rules apply.
     */
    private void getPostPreviewImageOwn(ChatMessageHolder holder, MsgContentBean bean) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {


                notifyDataSetChanged();


            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        File pfd = context.getDir(ConstantUtil.getFilePath(account, "post"), context.MODE_PRIVATE);
        File pd = new File(pfd, String.valueOf(bean.getNoteId()));
        PostFileBean postFileBean = new PostFileBean(bean.getNoteId(), bean.getNoteImageObjectId(), bean.getNoteImageCreatorId(), bean.getNoteImageName(), bean.getNoteImageSize(), 0l);
        if (pd.exists() && pd.isDirectory()) {


            File file1 = new File(pd, bean.getNoteImageObjectId());
            if (file1.exists() && file1.isDirectory()) {

                if (file1.listFiles().length == 0) {

                    file1.delete();
                } else {
                    File imageFile = file1.listFiles()[0];
                    if (imageFile.exists() && imageFile.isFile()) {


                        if (FileManager.getInstance().checkPostDownloadIsBusy(postFileBean)) {

                            return;
                        }

                        String imgKey = SecureKeyUtil.getInstance().encodeStringToBase64(imageFile.getAbsolutePath() + "_share");Bitmap bitmap = null;

                        bitmap = ImageCache.getInstance().getBitmapFromCache(imgKey);
                        if (bitmap != null) {

                            holder.sharePostImgRight.setImageBitmap(bitmap);
                            holder.sharePostImgRight.setTag("");
                            holder.sharePostProgressBarRight.setVisibility(View.GONE);
                        } else {
                            int mWidth = holder.sharePostImgRight.getLayoutParams().width;
                            int mHeight = holder.sharePostImgRight.getLayoutParams().height;
                            holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                            holder.sharePostImgRight.setTag(imageFile.getAbsolutePath());
                            imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight).executeOnExecutor(Executors.getInstance(), new String[]{imageFile.getAbsolutePath(), String.valueOf(mWidth), String.valueOf(mHeight), String.valueOf(0), String.valueOf(1), "share", "8"});
                        }
                        return;
                    }
                }
            }}
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postFileBean, bean.getNoteImageZipPassword(), 0, null, account);
    }

    private void setThumbViewOwn(ChatMessageHolder holder, MsgContentBean bean) {
        holder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgRight.setClipToOutline(true);


        Bitmap bitmap;
        if (bean.getNoteCreatorName().equals(account)) {

            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (bitmap != null) {

                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }

            } else {

                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgRight.setImageBitmap(bitmap);
            }
        } else {

            Contact contact = getOrCreateContact(bean.getNoteCreatorName(),0);
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {

                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgRight.setImageBitmap(bitmap);
            } else {

                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));

                if (bitmap != null) {

                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                } else {

                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgRight.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void handleLikeCountOwn(ChatMessageHolder holder, MsgContentBean bean) {
        if (bean.getNoteLikeCount() > 0) {
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(bean.getNoteLikeCount()));
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the first link is previewed, so the list must hold at least one entry. The preview is
     * hidden when the title or description is empty.
     */
    private void handleUrlPreviewLinkLayoutLeft( ChatMessageHolder holder, List<UrlPreviewLinksBean> urlLinkList) {

        UrlPreviewLinksBean url = urlLinkList.get(0);
        if (url.getUrlTitle().isEmpty() || url.getUrlDescription().isEmpty()) {

            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
        }else {

        holder.urlPreviewLayoutLeft.setOnClickListener(v -> {

            String link = url.getUrlLink();
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "https://" + link;
            }

            mediaClickListener.onUrlPreviewClick(link);

        });

        holder.urlPreviewTitleTxtLeft.setText(url.getUrlTitle());
        holder.urlPreviewDesTxtLeft.setText(url.getUrlDescription());

        String imageUrl = url.getImageUrl();
        if (imageUrl.startsWith("http://")) {

            imageUrl = imageUrl.replace("http://", "https://");
        }

        try{

            Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, imageUrl);
        }catch (Exception e){

            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }


        // Visibility is decided by the URL as received, not the rewritten one. An empty URL hides
        // the image.
        if (url.getImageUrl().isEmpty()) {

            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }else {

            holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
        }
        }



    }

    /**
     * Mirror of handleUrlPreviewLinkLayoutLeft for the right-hand views, with the same
     * first-entry, scheme and visibility rules.
     */
    private void handleUrlPreviewLinkLayoutRight( ChatMessageHolder holder, List<UrlPreviewLinksBean> urlLinkList) {

        UrlPreviewLinksBean url = urlLinkList.get(0);
        if (url.getUrlTitle().isEmpty() || url.getUrlDescription().isEmpty()) {

            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        }else{

            holder.urlPreviewLayoutRight.setOnClickListener(v -> {
                String link = url.getUrlLink();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }

                mediaClickListener.onUrlPreviewClick(link);

            });


            holder.urlPreviewTitleTxtRight.setText(url.getUrlTitle());
            holder.urlPreviewDesTxtRight.setText(url.getUrlDescription());

            String imageUrl = url.getImageUrl();
            if (imageUrl.startsWith("http://")) {

                imageUrl = imageUrl.replace("http://", "https://");
            }

            try{

                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, imageUrl);
            }catch (Exception e){

                holder.urlPreviewImageRight.setVisibility(View.GONE);

            }
            if (url.getImageUrl().isEmpty()) {

                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }else {

                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        }



    }
}
