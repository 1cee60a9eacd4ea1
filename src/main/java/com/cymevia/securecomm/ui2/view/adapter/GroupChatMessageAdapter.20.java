package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The Left and Right sets of holder views form the two sides of a shared-post card. The methods
 * ending in Own fill the Right views, and the others fill the Left.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;

    private ImageCache imageCache;
    private String account;
    private OnMediaClickListener mediaClickListener;
    /**
     * Read counts keyed by a message's global id.
     */
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    /**
     * Null until refreshReceiverList is first called.
     */
    private ArrayList<String> receiverList;

    /**
     * Fills the Left post card. An image post gets a placeholder and spinner, then its preview is
     * loaded. A file post gets a type icon over a fixed background. Any other post gets the themed
     * forward background. Every branch sets all four views because holders are reused.
     */
    private void handlePreviewImage(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.isNoteHaveImage()) {
            String fileName = msgContentBean.getNoteImageName();
            String extension = "";
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            }

            holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
            // The neutral color replaces any bitmap left from a previous row on this reused holder
            // until this post's preview loads.
            holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);

            // The mask is shown only when a caption or a like count will sit on the card.
            // TextUtils treats a null caption as empty here.
            if (TextUtils.isEmpty(msgContentBean.getNoteMsg()) && msgContentBean.getNoteLikeCount() == 0) {
                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
            }
            holder.sharePostImgLeft.setVisibility(View.VISIBLE);

            getPostPreviewImage(holder, msgContentBean);
        } else {
            if (msgContentBean.isNoteHaveFile()) {
                String fileName = msgContentBean.getNoteFileName();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                int fileResource = R.drawable.ic_files_file;

                // Matching is exact and case-sensitive. "a.PDF" yields ".PDF", which hits no case
                // and keeps the generic file icon. A name without a dot yields "" and gets the
                // generic icon too.
                switch (extension) {
                    case ".pdf":
                        fileResource = R.drawable.ic_files_pdf;
                        break;

                    case ".xlsx":
                    case ".xls":
                    case ".csv":
                        fileResource = R.drawable.ic_files_xls;
                        break;

                    case ".doc":
                    case ".docx":
                        fileResource = R.drawable.ic_files_doc;
                        break;

                    case ".txt":
                        fileResource = R.drawable.ic_files_txt;
                        break;

                    case ".zip":
                        fileResource = R.drawable.ic_files_zip;
                        break;

                    case ".ppt":
                    case ".pptx":
                        fileResource = R.drawable.ic_files_ppt;
                        break;

                    case ".rec":
                        fileResource = R.drawable.ic_files_rec;
                        break;
                }

                holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
                holder.sharePostDocumentImgLeft.setImageResource(fileResource);
                holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
                holder.sharePostImgLeft.setImageResource(R.drawable.share_post_msg_file_background);
                holder.sharePostImgLeft.setVisibility(View.VISIBLE);
            } else {
                holder.sharePostDocumentImgLeft.setVisibility(View.GONE);

                holder.sharePostImgLeft.setVisibility(View.VISIBLE);
                holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                holder.sharePostImgMaskLeft.setVisibility(View.GONE);
                holder.sharePostImgLeft.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
            }
        }
    }

    /**
     * Looks for a cached preview at <private post dir>/<noteId>/<imageObjectId>/<first file>. If
     * that file exists and no download for the post is running, the bitmap comes from the memory
     * cache or from a new decode task. If the object directory is empty, it is deleted and the
     * method falls through to the download. A missing post directory, object directory or file
     * also falls through to the download.
     */
    private void getPostPreviewImage(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // response listener
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            // On success the whole list is rebound. On that next pass this method finds the
            // unzipped file on disk and takes the decode path instead of downloading.
            @Override
            public void onRequestSuccess(Object data) {
                // notify data changed
                GroupChatMessageAdapter.this.notifyDataSetChanged();
            }

            // On failure the placeholder and spinner set by handlePreviewImage stay. Any later
            // bind of this row calls the download again, because the file is still absent.
            @Override
            public void onRequestFail(Exception e) {
                // do nothing
            }
        };

        // path
        File postFilePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File postPath = new File(postFilePath, String.valueOf(msgContentBean.getNoteId()));

        // postbean
        PostFileBean postBean = new PostFileBean(msgContentBean.getNoteId(), msgContentBean.getNoteImageObjectId(),
                msgContentBean.getNoteImageCreatorId(), msgContentBean.getNoteImageName(), msgContentBean.getNoteImageSize(),
                0L);

        // check file
        if (postPath.exists() && postPath.isDirectory()) {
            File path = new File(postPath, msgContentBean.getNoteImageObjectId());
            if (path.exists() && path.isDirectory()) {
                // check file
                if (path.listFiles().length == 0) {
                    // delete empty directory
                    path.delete();
                } else {
                    // Only the first entry returned is used. File.listFiles guarantees no order,
                    // so when a directory holds more than one entry, the pick among them is
                    // arbitrary.
                    File file = path.listFiles()[0];
                    if (file.exists() && file.isFile()) {
                        // check download task busy
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postBean)) {
                            // task busy, return
                            return;
                        }

                        // cache key
                        String filePath = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_share");
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(filePath);
                        if (bitmap != null) {
                            holder.sharePostImgLeft.setImageBitmap(bitmap);
                            // Replaces any path tag left on this reused view by an earlier bind,
                            // since the cached bitmap is shown directly.
                            holder.sharePostImgLeft.setTag("");
                            holder.sharePostProgressBarLeft.setVisibility(View.GONE);
                            return;
                        }
                        // These are the sizes declared in the layout, not measured ones. A
                        // match_parent or wrap_content value would arrive here as -1 or -2.
                        int width = holder.sharePostImgLeft.getLayoutParams().width;
                        int height = holder.sharePostImgLeft.getLayoutParams().height;
                        // Both tags are written before the task starts, and the task is handed
                        // these same two views.
                        holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
                        holder.sharePostImgLeft.setTag(file.getAbsolutePath());
                        imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft)
                                .executeOnExecutor(Executors.getInstance(),
                                        file.getAbsolutePath(),
                                        String.valueOf(width),
                                        String.valueOf(height),
                                        String.valueOf(0),
                                        String.valueOf(1),
                                        "share",
                                        "8");
                        return;
                    }
                }
            }
        }

        // download file
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postBean, msgContentBean.getNoteImageZipPassword(),
                0, null, account);
    }

    /**
     * Left card avatar. The adapter's own account uses the stored thumbnail when a thumb key is
     * set and the file exists. Otherwise it uses ImageCache.getPhoto with the nickname. Other
     * creators go through their contact record.
     */
    private void setThumbView(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // display thumb view
        holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
        // Clips drawing to the view's outline, so the avatar takes the shape of its background.
        holder.sharePostThumbImgLeft.setClipToOutline(true);

        if (msgContentBean.getNoteCreatorName().equals(account)) {
                if (!(PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) &&
                        checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                    Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                    if (thumbBimap != null) {
                        holder.sharePostThumbImgLeft.setImageBitmap(thumbBimap);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    holder.sharePostThumbImgLeft.setImageBitmap(photo);
                }


        } else {
            // get contact
            Contact contact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgLeft.setImageBitmap(thumbBimap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgLeft.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgLeft.setImageBitmap(photo);
            }
        }
    }

    /**
     * The parameter shadows the field here: account is the contact being looked up, while
     * this.account is the adapter's own account, which selects the GlobalData, database and MQTT
     * instances. A contact missing from GlobalData is inserted with its account name as the
     * display name and an empty third field, and its profile is requested. An existing contact
     * never triggers a profile request from here.
     */
    private Contact getOrCreateContact(String account, long chatLogId) {
        Contact contact = GlobalData.getInstance(this.account).getContact(account);
        if (contact == null) {
            // contact not exist, create contact and request its profile
            contact = SecureCommDBManager.getInstance(this.account).addContact(account, account, "",
                    chatLogId, false, false);

            MqttClientManager.getInstance(this.account).getUserProfileFromAPI(account);
        }
        return contact;
    }


    /**
     * INVISIBLE rather than GONE keeps the like frame's space reserved, so the card layout does
     * not shift between posts with and without likes.
     */
    private void handleLikeCount(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            // display like count
            holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtLeft.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            // Copies the caption's current color. For the Right card that color is set in
            // handlePostTextOwn, so this must run after it, or it picks up a stale color from a
            // reused row.
            holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
        } else {
            // invisible like count
            holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caption color depends on whether the post carries a file or an image. getNoteMsg() must not
     * be null here. With no caption, a file post shows its trimmed, lowercased name with a
     * trailing symbol: " Report.PDF" shows as "report.pdf" followed by the symbol.
     */
    private void handlePostTextOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (!msgContentBean.getNoteMsg().isEmpty()) {
            if (msgContentBean.isNoteHaveFile() || msgContentBean.isNoteHaveImage()) {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            // display post content
            holder.sharePostContentTxtRight.setText(msgContentBean.getNoteMsg());
        } else {
            // check file
            if (msgContentBean.isNoteHaveFile()) {
                holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
                String fileName = msgContentBean.getNoteFileName().trim().toLowerCase();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                // display file
                String attachText = fileName + "\ud83d\udcce";
                holder.sharePostContentTxtRight.setText(attachText);
            } else {
                // clear post content
                holder.sharePostContentTxtRight.setText("");
            }
        }

    }

    /**
     * Right-hand counterpart of handlePreviewImage. The two must stay in step, because each row
     * uses one side or the other.
     */
    private void handlePreviewImageOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // check image
        if (msgContentBean.isNoteHaveImage()) {
            String fileName = msgContentBean.getNoteImageName();
            String extension = "";
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            }
            // display progress bar, hide file
            holder.sharePostDocumentImgRight.setVisibility(View.GONE);
            holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
            holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
            // check image caption or like
            if (TextUtils.isEmpty(msgContentBean.getNoteMsg()) && msgContentBean.getNoteLikeCount() == 0) {
                holder.sharePostImgMaskRight.setVisibility(View.GONE);
            } else {
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
            }
            holder.sharePostImgRight.setVisibility(View.VISIBLE);

            //get post preview image
            getPostPreviewImageOwn(holder, msgContentBean);
        } else {
            // check file
            if (msgContentBean.isNoteHaveFile()) {
                String fileName = msgContentBean.getNoteFileName();
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                int fileResource = R.drawable.ic_files_file;

                switch (extension) {
                    case ".pdf":
                        fileResource = R.drawable.ic_files_pdf;
                        break;

                    case ".xlsx":
                    case ".xls":
                    case ".csv":
                        fileResource = R.drawable.ic_files_xls;
                        break;

                    case ".doc":
                    case ".docx":
                        fileResource = R.drawable.ic_files_doc;
                        break;

                    case ".txt":
                        fileResource = R.drawable.ic_files_txt;
                        break;

                    case ".zip":
                        fileResource = R.drawable.ic_files_zip;
                        break;

                    case ".ppt":
                    case ".pptx":
                        fileResource = R.drawable.ic_files_ppt;
                        break;

                    case ".rec":
                        fileResource = R.drawable.ic_files_rec;
                        break;
                }

                // display file, hide progress bar
                holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
                holder.sharePostDocumentImgRight.setImageResource(fileResource);
                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
                holder.sharePostImgRight.setImageResource(R.drawable.share_post_msg_file_background);
                holder.sharePostImgRight.setVisibility(View.VISIBLE);
            } else {
                // invisible file and image, display default image
                holder.sharePostDocumentImgRight.setVisibility(View.GONE);
                holder.sharePostImgRight.setVisibility(View.VISIBLE);
                holder.sharePostProgressBarRight.setVisibility(View.GONE);
                holder.sharePostImgMaskRight.setVisibility(View.GONE);
                holder.sharePostImgRight.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
            }

        }
    }

    /**
     * Right-hand counterpart of getPostPreviewImage, using the same on-disk layout, cache key and
     * download path.
     */
    private void getPostPreviewImageOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // response listener
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // notify data changed
                GroupChatMessageAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onRequestFail(Exception e) {
                // do nothing
            }
        };

        // path
        File postFilePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
        File postPath = new File(postFilePath, String.valueOf(msgContentBean.getNoteId()));

        // postbean
        PostFileBean postBean = new PostFileBean(msgContentBean.getNoteId(), msgContentBean.getNoteImageObjectId(),
                msgContentBean.getNoteImageCreatorId(), msgContentBean.getNoteImageName(), msgContentBean.getNoteImageSize(),
                0L);

        // check file
        if (postPath.exists() && postPath.isDirectory()) {
            File path = new File(postPath, msgContentBean.getNoteImageObjectId());
            if (path.exists() && path.isDirectory()) {
                // check file
                if (path.listFiles().length == 0) {
                    // delete empty directory
                    path.delete();
                } else {
                    File file = path.listFiles()[0];
                    if (file.exists() && file.isFile()) {
                        // check download task busy
                        if (FileManager.getInstance().checkPostDownloadIsBusy(postBean)) {
                            // task busy, return
                            return;
                        }

                        // cache key
                        String filePath = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_share");
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(filePath);
                        if (bitmap != null) {
                            holder.sharePostImgRight.setImageBitmap(bitmap);
                            holder.sharePostImgRight.setTag("");
                            holder.sharePostProgressBarRight.setVisibility(View.GONE);
                            return;
                        }
                        int width = holder.sharePostImgRight.getLayoutParams().width;
                        int height = holder.sharePostImgRight.getLayoutParams().height;
                        holder.sharePostProgressBarRight.setTag(holder.sharePostProgressBarRight.getVisibility());
                        holder.sharePostImgRight.setTag(file.getAbsolutePath());
                        imageCache.newPostCardViewTask(holder.sharePostImgRight, holder.sharePostProgressBarRight)
                                .executeOnExecutor(Executors.getInstance(),
                                        file.getAbsolutePath(),
                                        String.valueOf(width),
                                        String.valueOf(height),
                                        String.valueOf(0),
                                        String.valueOf(1),
                                        "share",
                                        "8");
                        return;
                    }
                }
            }
        }

        // download file
        FileManager.getInstance().downloadAndUnZipPostFileFromS3(listener, postBean, msgContentBean.getNoteImageZipPassword(),
                0, null, account);
    }

    /**
     * Right-hand counterpart of setThumbView.
     */
    private void setThumbViewOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        // display thumb view
        holder.sharePostThumbImgRight.setVisibility(View.VISIBLE);
        holder.sharePostThumbImgRight.setClipToOutline(true);

        if (msgContentBean.getNoteCreatorName().equals(account)) {
            if (!(PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) &&
                    checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgRight.setImageBitmap(thumbBimap);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.sharePostThumbImgRight.setImageBitmap(photo);
            }


        } else {
            // get contact
            Contact contact = getOrCreateContact(msgContentBean.getNoteCreatorName(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap thumbBimap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (thumbBimap != null) {
                    holder.sharePostThumbImgRight.setImageBitmap(thumbBimap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.sharePostThumbImgRight.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.sharePostThumbImgRight.setImageBitmap(photo);
            }
        }
    }

    /**
     * Right-hand counterpart of handleLikeCount.
     */
    private void handleLikeCountOwn(GroupChatMessageHolder holder, MsgContentBean msgContentBean) {
        if (msgContentBean.getNoteLikeCount() > 0) {
            // display like count
            holder.sharePostLikeFrameRight.setVisibility(View.VISIBLE);
            holder.sharePostLikeCountTxtRight.setText(String.valueOf(msgContentBean.getNoteLikeCount()));
            holder.sharePostLikeCountTxtRight.setTextColor(holder.sharePostContentTxtRight.getCurrentTextColor());
        } else {
            // invisible like count
            holder.sharePostLikeFrameRight.setVisibility(View.INVISIBLE);
        }
    }

    public void refreshReceiverList(GroupInfo groupInfo) {
        String member = Tools.getReceiverFromMemberList(groupInfo == null ? "" : groupInfo.getMemberList());
        // String.split never returns an empty array here. An empty string yields one empty entry,
        // and trailing empties are dropped: "a,b," gives [a, b]. Wrapping in ArrayList makes the
        // fixed-size Arrays.asList result mutable.
        String[] tempList = member.split(",");
        receiverList = new ArrayList<>(Arrays.asList(tempList));
    }

    /**
     * Only counts already stored are returned. An id with no entry reads as 0, and the containsKey
     * check avoids unboxing a null.
     */
    public int getMessageReadCount(GroupChatMessage chatMessage) {
        if (messageReadCount.containsKey(chatMessage.getGlobalId())) {
            return messageReadCount.get(chatMessage.getGlobalId());
        }
        return 0;
    }


    /**
     * Only the first link gets a preview, and the list must not be empty, since get(0) would
     * throw. A link missing either its title or its description hides the whole preview layout.
     */
    private void handleUrlPreviewLinkLayoutLeft(GroupChatMessageHolder holder, List<UrlPreviewLinksBean> listURLContent) {
        // get first url data
        UrlPreviewLinksBean urlBean = listURLContent.get(0);

        // check title and description
        if(urlBean.getUrlTitle().isEmpty() || urlBean.getUrlDescription().isEmpty()){
            holder.urlPreviewLayoutLeft.setVisibility(View.GONE);
            return;
        }

        // set onclick
        holder.urlPreviewLayoutLeft.setOnClickListener(v -> {
            String formatUrl = urlBean.getUrlLink();
            if (!formatUrl.startsWith("http://") && !formatUrl.startsWith("https://")) {
                formatUrl = "https://" + formatUrl;
            }
            mediaClickListener.onUrlPreviewClick(formatUrl);
        });

        // set title, des
        holder.urlPreviewTitleTxtLeft.setText(urlBean.getUrlTitle());
        holder.urlPreviewDesTxtLeft.setText(urlBean.getUrlDescription());

        // set url image, show if has
        String strUrl = urlBean.getImageUrl();
        // Image URLs over plain http are requested over https instead.
        if (strUrl.startsWith("http://")) {
            strUrl = strUrl.replace("http://", "https://");
        }
        try {
            Tools.displayImageFromUrl(context, holder.urlPreviewImageLeft, strUrl);
        } catch (Exception e) {
            // hide image
            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        }

        // Set on every bind so a preview without an image hides a view that a previous row left
        // visible.
        if (urlBean.getImageUrl().isEmpty()) {
            holder.urlPreviewImageLeft.setVisibility(View.GONE);
        } else {
            holder.urlPreviewImageLeft.setVisibility(View.VISIBLE);
        }

    }
}
