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

/**
 * Messages whose owner equals `account` are treated as the user's own. Size fields are passed
 * straight to bitmap scaling and view widths.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private JsonParser jsonParser;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private int roundSize;
    private SecureCommDBManager mDBManager;
    private int textDefaultColor;
    private String account;


    /**
     * Renders a shared contact card: avatar on the left, arrow on the right, display name as the
     * text. The avatar comes from the BotPhoto path, the user's own thumbnail, the contact's
     * thumbnail, or a generated photo, in that order of checks.
     */
    private void handleMsgTypeContactInfo(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);

        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        String main_text = "";
        // This local shadows the field; `this.account` below always means the field.
        String account = "";
        String photoKey = "";
        // Fields are read in order. A missing or non-string field throws, which leaves it and
        // every later field as "", so the card falls back to the generated avatar and possibly a
        // blank name.
        try {
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            main_text = jsonObject.get("display_name").getAsString();
            account = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception E) {
            FirebaseCrashlytics.getInstance().recordException(E);
        }

        Drawable drGo = Tools.getVectorDrawableWithAttr(context, com.cymevia.securecomm.R.attr.color_arrow_base, com.cymevia.securecomm.R.drawable.ic_icon_arrow_right);
        // Accounts beginning with "@" load their picture from the BotPhoto path. With no photo key
        // they use the themed avatar.
        if (account.startsWith("@")) {
            if (!photoKey.isEmpty()) {
                String pictureFileName = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                Bitmap bitmap = ImageCache.getInstance().getBitmap(pictureFileName, String.valueOf(38));
                // A recycled bitmap cannot be scaled, so it is treated like a cache miss.
                if (bitmap != null && !bitmap.isRecycled()) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                } else {
                    // The request is only submitted, with no target. The listener itself draws the
                    // result, and returning false lets Glide finish its normal handling.
                    GlideApp.with(context).asBitmap().load(pictureFileName).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The cast requires the themed avatar attribute to resolve to a bitmap
                            // drawable.
                            Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))).getBitmap();
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            SecureKeyUtil.getInstance();
                            // The cache key is the Base64 of the URL bytes followed by "_38",
                            // where 38 is the same size passed to getBitmap above.
                            String search = SecureKeyUtil.encodeMessageToBase64(pictureFileName.getBytes()) + "_" + 38;
                            ImageCache.getInstance().addBitmapToCache(search, resource);
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                            return false;
                        }
                    }).submit();
                }

            } else {
                Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else if (account.equals(this.account)) {
            // The user's own thumbnail is used only when a thumb key is stored and the "s" file
            // exists. Otherwise a photo is generated from the account and nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty() && new File(PictureUtil.getMyThumbPath("s", this.account)).exists()) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", this.account), String.valueOf(38));
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);

                } else {
                    Bitmap photoBitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
                }
            } else {
                Bitmap photoBitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(account, "s", this.account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(account, "s", this.account), String.valueOf(38));
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            } else {
                Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, main_text);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);
            }
        } else {
            Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, main_text);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photoBitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, drGo, null);

        }

        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(main_text);
        // Equal min and max widths give every contact card the same width.
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
    }

    /**
     * The body text is hidden and a placeholder line is shown in its place; the expired and
     * decode-fail handlers follow the same pattern.
     */
    private void handleMsgTypeDeleteMsg(ChatMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.VISIBLE);
        try {
            // If the string resource cannot be resolved, a single space is shown instead.
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.removed_message);
        } catch (Exception E) {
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
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.expired_message);
        } catch (Exception E) {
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
            holder.textDelMessageLeft.setText(com.cymevia.securecomm.R.string.decode_fail_message);
        } catch (Exception E) {
            holder.textDelMessageLeft.setText(" ");
        }
    }

    private void handleNoteTypeOwn(ChatMessageHolder holder, ChatMessage message) {
        // Note type 1 shows the remind icon and hides the read marker with INVISIBLE, which keeps
        // its layout space. Other values hide the icon and leave the read marker as it was.
        if (message.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleNoteType(ChatMessageHolder holder, ChatMessage message) {
        if (message.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    private void handleMsgIsReadToDelete(ChatMessageHolder holder, ChatMessage message) {
        if (message.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            // A burn time of 0 picks ic_fire_norma; any other value picks ic_nav_fire.
            if (message.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(com.cymevia.securecomm.R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(com.cymevia.securecomm.R.drawable.ic_nav_fire, 0, 0, 0);
            }

            // The countdown is measured against the synced time, not the device clock.
            holder.textCountDownTimeLeft.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            // INVISIBLE keeps the space reserved so the row does not shift.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accounts flagged as bot load through Glide with a radius-4 rounded transform, falling back
     * to the themed avatar on error. Other contacts use the cached "s" thumbnail when it exists,
     * or else a generated photo.
     */
    private void setThumbView(ChatMessageHolder holder, Contact contact) {
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4)).into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, com.cymevia.securecomm.R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(photo);
            }
        }
    }

    private void setFeedbackRecord(ChatMessageHolder holder, ChatMessage message) {
        LinearLayout recordFrame;
        TextView agreeCountText;
        TextView disagreeCountText;
        TextView heartCountText;
        ImageView agreeImg, disagreeImg, heartImg;
        // Own messages draw the reactions on the right-hand views, all others on the left.
        if (message.getOwner().equals(account)) {
            recordFrame = holder.rightRecordFrame;
            agreeCountText = holder.rightAgreeCountText;
            disagreeCountText = holder.rightDisagreeCountText;
            heartCountText = holder.rightHeartCountText;
            agreeImg = holder.rightAgreeImg;
            disagreeImg = holder.rightDisagreeImg;
            heartImg = holder.rightHeartImg;
        } else {
            recordFrame = holder.leftRecordFrame;
            agreeCountText = holder.leftAgreeCountText;
            disagreeCountText = holder.leftDisagreeCountText;
            heartCountText = holder.leftHeartCountText;
            agreeImg = holder.leftAgreeImg;
            disagreeImg = holder.leftDisagreeImg;
            heartImg = holder.leftHeartImg;
        }
        // Messages without a positive global id or with an empty record never show the reaction
        // bar.
        if (message.getGlobalId() > 0 && !message.getFeedbackRecord().isEmpty()) {
            FeedbackRecordBean recordBean = new FeedbackRecordBean(message.getFeedbackRecord());
            if (recordBean.getAgreeCount() == 0 && recordBean.getDisagreeCount() == 0 && recordBean.getHeartCount() == 0) {
                recordFrame.setVisibility(View.GONE);
            } else {
                // Counts only appear when there are at least two reactions in total. For example,
                // agree 1 with nothing else shows just the icon, while agree 1 and heart 1 shows
                // both icons with "1".
                int totalCount = recordBean.getAgreeCount() + recordBean.getDisagreeCount() + recordBean.getHeartCount();
                if (recordBean.getAgreeCount() == 0) {
                    agreeImg.setVisibility(View.GONE);
                    agreeCountText.setVisibility(View.GONE);
                } else {
                    agreeImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        agreeCountText.setText(String.valueOf(recordBean.getAgreeCount()));
                        agreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        agreeCountText.setVisibility(View.GONE);
                    }
                }

                if (recordBean.getDisagreeCount() == 0) {
                    disagreeCountText.setVisibility(View.GONE);
                    disagreeImg.setVisibility(View.GONE);
                } else {
                    disagreeImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        disagreeCountText.setText(String.valueOf(recordBean.getDisagreeCount()));
                        disagreeCountText.setVisibility(View.VISIBLE);
                    } else {
                        disagreeCountText.setVisibility(View.GONE);
                    }
                }

                if (recordBean.getHeartCount() == 0) {
                    heartImg.setVisibility(View.GONE);
                    heartCountText.setVisibility(View.GONE);
                } else {
                    heartImg.setVisibility(View.VISIBLE);
                    if (totalCount > 1) {
                        heartCountText.setText(String.valueOf(recordBean.getHeartCount()));
                        heartCountText.setVisibility(View.VISIBLE);
                    } else {
                        heartCountText.setVisibility(View.GONE);
                    }
                }

                recordFrame.setVisibility(View.VISIBLE);
            }
        } else {
            recordFrame.setVisibility(View.GONE);
        }
    }

    private void getPreviewImage(ChatMessageHolder holder, String file_url) {
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object data) {
                try {
                    // Lenient parsing accepts stored message JSON that is not strictly
                    // well-formed.
                    JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    if (jsonObject.has("zip_password")) {
                        ZipUtil.extractAll((String) data, data + "_folder", jsonObject.get("zip_password").getAsString());
                        File file_folder = new File(data + "_folder");
                        // The first entry listed in the extracted folder becomes the thumbnail. If
                        // the folder is empty this throws, the catch below absorbs it, and the
                        // stored message is never updated.
                        jsonObject.addProperty("thumb_path", new File(file_folder, file_folder.list()[0]).getAbsolutePath());
                        new File(data.toString()).deleteOnExit();
                    } else
                        jsonObject.addProperty("thumb_path", data.toString());
                    mDBManager.updateMessageById(holder.message.getId(), jsonObject.toString());
                    // Only own messages get a status change: type 2 moves to status 3 and type 6
                    // to status 4. Other types keep their status.
                    if (holder.message.getOwner().equals(account)) {
                        if (holder.message.getMsgType() == 2)
                            mDBManager.updateMessageStatusIfNewer(holder.message.getId(), 3);
                        else if (holder.message.getMsgType() == 6)
                            mDBManager.updateMessageStatusIfNewer(holder.message.getId(), 4);
                    }
                    // Every row is redrawn so the holder picks up the new thumb_path.
                    notifyDataSetChanged();

                } catch (Exception E) {
                    E.printStackTrace();
                } finally {
                    // Runs whether or not parsing succeeded, so the URL never stays in
                    // downloadFile after a successful download.
                    downloadFile.remove(file_url);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // Retry up to three times unless the file does not exist
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    // The same listener is reused for the repeat request.
                    FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                } else {
                    downloadFile.remove(file_url);
                }
                // The counter goes up after the re-request, and `this` is passed back in, so the
                // count carries across attempts. Failures at retry 0, 1 and 2 re-request; the
                // fourth failure gives up, so there are four downloads at most.
                retry++;
            }
        }, file_url, null, account);
    }

    /**
     * URLs of thumbnail downloads in progress. Each entry is removed when the download finishes or
     * the retries stop.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();

}
