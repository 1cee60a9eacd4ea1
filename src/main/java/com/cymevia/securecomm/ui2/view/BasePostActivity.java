/*
 * Shared base for post screens. It builds removable flex tiles for attached media, with a preview
 * taken from a local path, then from the note's private post folder, then from the server. It
 * opens the full-screen viewer or the media editor, handing media lists over through GlobalData
 * keyed by note id. When the editor reports a change, it calls the subclass's refreshMediaItems.
 * It also builds the JSON strings used as post content and media info.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.flexbox.FlexboxLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.adapter.PostFileAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BasePostActivity extends BaseActivity {

    private static final String TAG = BasePostActivity.class.getSimpleName();

    /**
     * Builds one media tile with 4dp start and end margins. Tapping the remove icon reports
     * onFileDeleteClick, and tapping anywhere else on the tile reports onFileClick, both with the
     * same bean.
     */
    protected ViewGroup createBaseFlexItem(Context context, PostFileBean postFileData, PostFileAdapter.MyFileClickListener myFileClickListener) {

        Log.d(TAG, "createBaseFlexItem, postFileData: " + postFileData.toString());

        // Inflated with no parent, so the layout params must be set explicitly on the next lines;
        // -1 is MATCH_PARENT for both width and height.
        ViewGroup mBaseFlexItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_flex_image_item, null, false);
        FlexboxLayout.LayoutParams param = new FlexboxLayout.LayoutParams(-1, -1);

        param.setMarginStart(Tools.dip2px(4));
        param.setMarginEnd(Tools.dip2px(4));
        mBaseFlexItem.setLayoutParams(param);

        // file type 2 is a video
        if (postFileData.getFileType() == 2) {
            mBaseFlexItem.findViewById(R.id.imagePlay).setVisibility(View.VISIBLE);
        }

        ImageView previewImageView = mBaseFlexItem.findViewById(R.id.imageview);
        getPreviewImage(previewImageView, postFileData);

        mBaseFlexItem.findViewById(R.id.imageRemoveImg).setOnClickListener(view -> {
            myFileClickListener.onFileDeleteClick(postFileData);
        });
        mBaseFlexItem.setOnClickListener(view -> {
            myFileClickListener.onFileClick(postFileData);
        });
        return mBaseFlexItem;
    }

    /**
     * Picks the first source that exists. A non-empty file path is shown with 4px-radius corners.
     * Otherwise, the first entry listFiles returns from <post dir>/<noteId>/<objectId>/ is shown
     * without rounding. Otherwise, the image is loaded from ServerConstant.POST_URL filled with
     * the creator id and object id. Any exception is printed, and the view is left as it was.
     */
    private void getPreviewImage(ImageView imageView, PostFileBean postFile) {
        try {
            if (postFile.getFilePath() != null && !postFile.getFilePath().isEmpty()) {
                Tools.displayCornerImageFromFilePath(this, imageView, postFile.getFilePath(), 4);
                return;
            }
            // Context.getDir creates the folder if it is absent. The folder name comes from the
            // main account in PreferenceUtil, not from this activity's account field.
            File postPath = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "post"), Context.MODE_PRIVATE);
            File notePath = new File(postPath, String.valueOf(postFile.getNoteId()));
            if (notePath.exists() && notePath.isDirectory()) {
                File objectPath = new File(notePath, postFile.getObjectId());

                if(objectPath.exists() && objectPath.isDirectory()) {
                    File[] objectItems = objectPath.listFiles();
                    if(objectItems != null && objectItems.length > 0 && objectItems[0].exists() && objectItems[0].isFile()) {
                        Tools.displayImageFromFilePath(this, imageView, objectItems[0].getAbsolutePath());
                        return;
                    } else {
                        Tools.displayCornerImageFromUrl(this, imageView, String.format(ServerConstant.POST_URL, postFile.getCreatorId(), postFile.getObjectId()), 4);
                        return;
                    }
                } else {
                    Tools.displayCornerImageFromUrl(this, imageView, String.format(ServerConstant.POST_URL, postFile.getCreatorId(), postFile.getObjectId()), 4);
                    return;
                }
            } else {
                Tools.displayCornerImageFromUrl(this, imageView, String.format(ServerConstant.POST_URL, postFile.getCreatorId(), postFile.getObjectId()), 4);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a one-item list under the note id before launching the viewer with request code 3.
     * The action bar must exist and have a title, because its title is read with toString.
     */
    protected void goImageFullScreenActivity(PostFileBean postFile) {
        ArrayList<Image> displayImages = new ArrayList<>();
        Image focusImage = new Image();
        focusImage.imgPath = postFile.getFilePath();
        focusImage.noteId = postFile.getNoteId();
        displayImages.add(focusImage);
        GlobalData.getInstance(account).putPostImageList(focusImage.noteId, displayImages);
        Intent intent = new Intent(BasePostActivity.this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", focusImage);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        startActivityForResult(intent, 3);
    }

    /**
     * The viewer receives the full allPostFiles list, stored in GlobalData under the focused
     * file's note id, plus the PostFileBean itself as PARAM_MESSAGE, with media type 0.
     */
    protected void goImageFullScreenActivity(PostFileBean postFile, ArrayList<PostFileBean> allPostFiles) {
        ArrayList<Image> displayImages = new ArrayList<>();
        Image focusImage = new Image();
        focusImage.imgPath = postFile.getFilePath();
        focusImage.noteId = postFile.getNoteId();

        for (PostFileBean singlePostFile : allPostFiles)  {
            Image singleImage = new Image();
            singleImage.imgPath = singlePostFile.getFilePath();
            singleImage.noteId = singlePostFile.getNoteId();
            if (singleImage.imgPath != null)
                displayImages.add(singleImage);
        }

        GlobalData.getInstance(account).putChatroomPostImageList(postFile.getNoteId(), allPostFiles);
        Intent intent = new Intent(BasePostActivity.this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", postFile);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        intent.putExtra("PARAM_MEDIA_TYPE", 0);
        startActivityForResult(intent, 3);
    }

    /**
     * Stores the displayed, newly added and removed lists under the note id, so the editor can
     * read all three. Media type is 1 for video and 0 otherwise, and the editor's result comes
     * back through editPostMediaResult.
     */
    protected void goEditPostMediaActivity(PostFileBean postFile, ArrayList<PostFileBean> allPostFiles, ArrayList<PostFileBean> newMediaList, ArrayList<PostFileBean> removedMediaList, boolean isVideoType) {
        Image focusImage = new Image();
        focusImage.imgPath = postFile.getFilePath();
        focusImage.noteId = postFile.getNoteId();

        GlobalData.getInstance(account).putChatroomPostDisplayMediaItemsMap(postFile.getNoteId(), allPostFiles);
        GlobalData.getInstance(account).putChatroomPostNewMediaItemsMap(postFile.getNoteId(), newMediaList);
        GlobalData.getInstance(account).putChatroomPostRemoveMediaItemsMap(postFile.getNoteId(), removedMediaList);

        Intent intent = new Intent(this, EditPostMediaActivity.class);
        intent.putExtra("PARAM_POST_FILE", postFile);
        intent.putExtra("PARAM_MEDIA_TYPE", isVideoType ? 1 : 0);
        editPostMediaResult.launch(intent);
    }

    /**
     * Registered in a field initializer, so the registration happens during construction, before
     * the activity starts, as androidx requires. refreshMediaItems runs only on RESULT_OK with
     * non-null data and PARAM_UPDATE_MEDIA true; a missing note id arrives as 0.
     */
    ActivityResultLauncher<Intent> editPostMediaResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    Log.i(TAG, "editPostMediaResult, intent: " + data);
                    if (data != null) {
                        Log.i(TAG, "editPostMediaResult()-1");
                        boolean needUpdateMedia = data.getBooleanExtra("PARAM_UPDATE_MEDIA", false);
                        long noteId = data.getLongExtra("PARAM_NOTE_ID", 0L);
                        Log.i(TAG, "editPostMediaResult()-2, needUpdateMedia: " + needUpdateMedia);
                        if (needUpdateMedia) {
                            Log.i(TAG, "editPostMediaResult()-3");
                            refreshMediaItems(noteId);
                        }
                    }
                }
            }
    );

    /**
     * Subclasses reload the media shown for the given note after the editor reports changes.
     */
    abstract void refreshMediaItems(long noteId);

    /**
     * The content is only Base64-encoded (single line, no wrap), with an empty key. For example,
     * "hi" gives {"hash_content":"aGk=","hash_content_key":""}. A null message throws inside the
     * try, and the exception is swallowed, so "{}" is returned.
     */
    protected String createPublicPostPayload(String message) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("hash_content", Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
            payload.put("hash_content_key", "");
        } catch (Exception e) {

        }
        return payload.toString();
    }

    /**
     * The per-note content key and the post AES key are shuffled into two hex strings. Those
     * become the byte arguments for encryptAESMessage. If any step throws, null is returned, so
     * the caller can tell the failure from a payload.
     */
    protected String createEncodePostMsg(String noteId, String message) {
        JSONObject payload = new JSONObject();
        try {
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(noteId, account);
            String postAESKey = DataManager.getInstance().getPostAesKey(noteId);
            String[] postAESKeys = SecureKeyUtil.getInstance().keyShuffle(postAESKey, hashContentKey);
            String hashContent = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(postAESKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(postAESKeys[1]), message);

            // Only the derived content key goes into the payload; the post AES key fetched from
            // DataManager is not included.
            payload.put("hash_content", hashContent);
            payload.put("hash_content_key", hashContentKey);
        } catch (Exception e) {
            return null;
        }
        return payload.toString();
    }

    /**
     * A null value given to JSONObject.put removes the key, so a null zipPwd yields
     * {"msg":...,"parse_mode":""} with no zip_password. Failures are swallowed, and whatever was
     * put so far is returned.
     */
    protected String createMediaInfo(String msg, String zipPwd) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("msg", msg);
            payload.put("zip_password", zipPwd);
            payload.put("parse_mode", "");
        } catch (Exception e) {

        }
        return payload.toString();
    }

    /**
     * Nests the link preview under link_info. A null urlPreviewLinksBean throws on the first put,
     * and after the trace is printed, "{}" is returned.
     */
    protected String createMediaInfoAndLink(String msg, String zipPwd, UrlPreviewLinksBean urlPreviewLinksBean) {
        JSONObject linkInfo = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            linkInfo.put("link", urlPreviewLinksBean.getUrlLink());
            linkInfo.put("title", urlPreviewLinksBean.getUrlTitle());
            linkInfo.put("desc", urlPreviewLinksBean.getUrlDescription());
            linkInfo.put("image_link", urlPreviewLinksBean.getImageUrl());

            payload.put("msg", msg);
            payload.put("link_info", linkInfo);

            payload.put("zip_password", zipPwd);
            payload.put("parse_mode", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Produces just {"msg":...}; a null msg gives "{}".
     */
    protected String createMediaInfo(String msg) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("msg", msg);
        } catch (Exception e) {

        }
        return payload.toString();
    }

    /**
     * Same nested link_info as the zip variant, without the zip_password and parse_mode fields.
     */
    protected String createMediaInfoAndLink(String msg, UrlPreviewLinksBean urlPreviewLinksBean) {
        JSONObject linkInfo = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            linkInfo.put("link", urlPreviewLinksBean.getUrlLink());
            linkInfo.put("title", urlPreviewLinksBean.getUrlTitle());
            linkInfo.put("desc", urlPreviewLinksBean.getUrlDescription());
            linkInfo.put("image_link", urlPreviewLinksBean.getImageUrl());

            payload.put("msg", msg);
            payload.put("link_info", linkInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    protected boolean checkIsMoment(String uId) {
        return Tools.checkIsMoment(uId);
    }

    /**
     * Maps "0", "1" and "2" to their integers. Any other string, including null, returns 0, so "3"
     * and "0" give the same result.
     */
    protected int getMomentType(String content) {
        try {
            if (content != null) {
                if (content.equals("0")) {
                    return 0;
                } else if (content.equals("1")) {
                    return 1;
                } else if (content.equals("2")) {
                    return 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
