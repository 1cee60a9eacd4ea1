package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This adapter binds chat rows into ChatMessageHolder views. It also starts and tracks S3
 * downloads of preview images, writing the local path back into the stored message.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    /**
     * These are the URLs of downloads in progress. Entries are removed from inside the download
     * callbacks. The synchronized wrapper makes each single add or remove atomic, but not a
     * check-then-add sequence.
     */
    private List<String> downloadFile = Collections.synchronizedList(new ArrayList<>());

    private int roundSize;
    private int contactInfoPhotoSize;
    private int contactInfoSize;
    private int textDefaultColor;
    private String account;
    private SecureCommDBManager mDBManager;
    private JsonParser jsonParser;

    private void handleMsgTypeContactInfo(ChatMessageHolder holder, ChatMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        String display_name = "";
        String user_name = "";
        String photo_key = "";
        // The fields are read in order and default to "". If a key is missing or the JSON is bad,
        // the exception leaves that field and every later one empty. For example, with no
        // "user_name", both user_name and photo_key stay "", and the generic contact branch runs
        // with an empty name.
        try {
            JsonObject msgObj = jsonParser.parse(msg.getMsg()).getAsJsonObject();
            display_name = msgObj.get("display_name").getAsString();
            user_name = msgObj.get("user_name").getAsString();
            photo_key = msgObj.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable drArrow = Tools.getVectorDrawableWithAttr(
                context,
                R.attr.color_arrow_base,
                R.drawable.ic_icon_arrow_right
        );
        // The avatar source depends on user_name. A leading "@" means a bot photo from the
        // persistence domain. The current account uses its own thumb. Anyone else uses the contact
        // thumb, or a generated photo when there is no key or the small thumb file is missing.
        if (user_name.startsWith("@")) {
            if (!photo_key.isEmpty()) {
                String target = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_key;
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(target, String.valueOf(38));
                // createScaledBitmap cannot take a recycled bitmap, so a recycled cache entry is
                // treated as a miss and reloaded.
                if (targetBitmap != null && !targetBitmap.isRecycled()) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    // submit() has no view target, so the avatar is applied only by this listener.
                    // Both callbacks return false, which lets Glide finish its normal handling.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(target)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> glideTarget, boolean isFirstResource) {
                                    // The fallback avatar attribute must resolve to a
                                    // BitmapDrawable, or this cast throws inside the Glide
                                    // callback.
                                    Bitmap offical_avatar = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                                            Bitmap.createScaledBitmap(offical_avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                            roundSize
                                    );
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> glideTarget, DataSource dataSource, boolean isFirstResource) {
                                    SecureKeyUtil.getInstance();
                                    // The cache key is the Base64 of the URL plus "_38", matching
                                    // the "38" size tag passed to getBitmap above. Change the two
                                    // together.
                                    String key = SecureKeyUtil.encodeMessageToBase64(target.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(key, resource);
                                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                                            Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true),
                                            roundSize
                                    );
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                                    return false;
                                }
                            })
                            .submit();
                }
            } else {
                Bitmap offical_avatar = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(offical_avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            }
        } else if (user_name.equals(account)) {
            // If there is no thumb key or the small thumb file is missing, the generated photo
            // from account and nickname is used.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));

                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            } else {
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (targetBitmap != null) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                }
            }
        } else {
            if (photo_key.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(user_name, "s", account))) {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(user_name, display_name);


                Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                        Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                        roundSize
                );
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
            } else {
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(user_name, "s", account), String.valueOf(38));
                if (targetBitmap != null) {
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                } else {
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(user_name, display_name);
                    Bitmap roundedCornerBitmap = PictureUtil.getRoundedCornerBitmap(
                            Bitmap.createScaledBitmap(targetRoundCornerBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true),
                            roundSize
                    );
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, drArrow, null);
                }
            }
        }

        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        // If parsing failed, this is "", so the card shows only the avatar and the arrow.
        holder.textMessageLeft.setText(display_name);
        // Equal min and max widths fix the card to contactInfoSize whatever the name length is.
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
    }

    private void handleMsgTypeDeleteMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        // If setting the string throws, a single space is shown instead.
        try {
            holder.textDelMessageLeft.setText(R.string.removed_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeExpiredMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.expired_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleMsgTypeDecodeFail(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            holder.textDelMessageLeft.setText(R.string.decode_fail_message);
        } catch (Exception e) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleNoteTypeOwn(ChatMessageHolder holder, ChatMessage chatMessage) {
        // Note type 1 shows the remind icon and hides the read mark, using INVISIBLE so the row
        // keeps its space. Other values hide only the remind icon and leave textRead unchanged.
        if (chatMessage.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleNoteType(ChatMessageHolder holder, ChatMessage chatMessage) {
        if (chatMessage.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleMsgIsReadToDelete(ChatMessageHolder holder, ChatMessage chatMessage) {
        if (chatMessage.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);

            // A burn_time of 0 selects the ic_fire_norma icon, and any other value selects
            // ic_nav_fire.
            if (chatMessage.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
            }

            // The countdown text uses the synced clock rather than the device clock.
            long now = SyncTimeUtil.getTime();
            holder.textCountDownTimeLeft.setText(chatMessage.getReadToDeleteCountString(now));
        } else {
            // INVISIBLE keeps the countdown's space in the layout, so non-burning rows line up
            // with burning ones.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);

        }
    }
    private void setThumbView(ChatMessageHolder holder,Contact contact){
        if(contact.isBotAccount()) {
            // Bot avatars load through Glide with a 4-radius round transform. A failed load or an
            // empty key shows the official avatar attribute instead.
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {

                GlideApp.with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" +  contact.getPhotoKey())
                        .error(Tools.getResourceId(context,R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context,R.attr.drawable_avatar_offcial));
            }
        }else {
            // A non-bot contact gets the cached thumb only when the photo key is set and the small
            // thumb file exists. It falls back to the generated photo when the cache returns null.
            if(contact.getPhotoKey()!=null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))){
                Bitmap targetBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if(targetBitmap !=null){
                    holder.imgMemberThumb.setImageBitmap(targetBitmap);
                }else{
                    Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(targetRoundCornerBitmap);
                }
            }else {
                Bitmap targetRoundCornerBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(targetRoundCornerBitmap);
            }
        }
    }
    private void setFeedbackRecord(ChatMessageHolder holder , ChatMessage chatMessage){
        LinearLayout feedbackRecord;
        TextView agreeCountText;
        TextView disagreeCountText;
        TextView heartCountText;
        ImageView agreeImg;
        ImageView disagreeImg;
        ImageView heartImg;
        // Own messages use the right-hand views. A null owner or any other account uses the
        // left-hand ones.
        if((chatMessage.getOwner() != null) && (chatMessage.getOwner().equals(account))){
            feedbackRecord = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        }else{
            feedbackRecord = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // The reaction bar shows only for messages with a positive global id, a non-empty record
        // and at least one nonzero count. Every view's visibility is set on every path, so a
        // reused holder keeps nothing from its previous message.
        if(chatMessage.getGlobalId() > 0 && !chatMessage.getFeedbackRecord().isEmpty()){
            FeedbackRecordBean feedbackRecordBean = new FeedbackRecordBean(chatMessage.getFeedbackRecord());
            if(feedbackRecordBean.getAgreeCount()==0 && feedbackRecordBean.getDisagreeCount() == 0 && feedbackRecordBean.getHeartCount() ==0){
                feedbackRecord.setVisibility(View.GONE);
            }else{
                // Numbers appear only when the total is above 1. Agree=1 with the others at 0
                // gives a total of 1, so only the agree icon shows. Agree=1 with heart=1 gives a
                // total of 2, so both icons show "1".
                int countOfFeedback = feedbackRecordBean.getAgreeCount()+feedbackRecordBean.getDisagreeCount()+feedbackRecordBean.getHeartCount();
                if(feedbackRecordBean.getAgreeCount()==0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                }
                else {
                    agreeImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        agreeCountText.setText(String.valueOf(feedbackRecordBean.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    }else{
                        agreeCountText.setVisibility(View.GONE);
                    }


                }

                if(feedbackRecordBean.getDisagreeCount()==0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                }
                else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        disagreeCountText.setText(String.valueOf(feedbackRecordBean.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    }else{
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }

                if(feedbackRecordBean.getHeartCount()==0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                }
                else {
                    heartImg.setVisibility(View.VISIBLE);
                    if(countOfFeedback >1){
                        heartCountText.setText(String.valueOf(feedbackRecordBean.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    }else{
                        heartCountText.setVisibility(View.GONE);
                    }
                }

                feedbackRecord.setVisibility(View.VISIBLE);
            }
        }else{
            feedbackRecord.setVisibility(View.GONE);
        }
    }

    private void getPreviewImage(ChatMessageHolder holder, String file_url){
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {

            int retry = 0;

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                    // Lenient mode lets the stored message parse even when it is not strict JSON.
                    reader.setLenient(true);
                    JsonObject msgObj = new JsonParser().parse(reader).getAsJsonObject();
                    if (msgObj.has("zip_password")) {
                        ZipUtil.extractAll((String) response, response + "_folder", msgObj.get("zip_password").getAsString());

                        File zipOutputFile = new File(response + "_folder");
                        // The first name that list() returns is taken as the image. If the folder
                        // is empty or missing, this throws, the catch below swallows it, and no
                        // thumb_path is written.
                        File imgFile = new File(zipOutputFile, zipOutputFile.list()[0]);

                        msgObj.addProperty("thumb_path", imgFile.getAbsolutePath());
                        // This only marks the downloaded archive for deletion when the VM exits.
                        // It stays on disk until then.
                        new File(response.toString()).deleteOnExit();
                    } else {
                        msgObj.addProperty("thumb_path", response.toString());
                    }
                    // The message JSON is rewritten with thumb_path added, and
                    // notifyDataSetChanged then rebinds the rows so they can show the local file.
                    mDBManager.updateMessageById(holder.message.getId(), msgObj.toString());
                    // The status is updated only for the current account's own messages, and only
                    // for msg types 2 and 6. Every other type keeps its status.
                    if (holder.message.getOwner().equals(account)) {
                        if (holder.message.getMsgType() == 2) {
                            mDBManager.updateMessageStatusIfNewer(holder.message.getId(), 3);
                        } else if (holder.message.getMsgType() == 6) {
                            mDBManager.updateMessageStatusIfNewer(holder.message.getId(), 4);
                        }
                    }
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //remove wait download items
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // The retry counter lives on this listener, and the same listener is passed back
                // in with "this", so all attempts share one count. The check runs before the
                // increment: retries happen at 0, 1 and 2, so there are at most four downloads in
                // total. FileNotFoundException is never retried.
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                } else {
                    //remove wait download items
                    downloadFile.remove(file_url);
                }
                retry++;
            }
        }, file_url, null, account);
    }



}
