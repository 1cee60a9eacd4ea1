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
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;

    private SecureCommDBManager mDBManager;
    private JsonParser jsonParser;

    /**
     * URLs of thumbnail downloads. An entry is removed when its download fails for good.
     */
    private ArrayList<String> downloadFile = new ArrayList<>();

    private String account;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private int roundSize;
    private int textDefaultColor;
    /**
     * Owner account name mapped to the Contact found for it.
     */
    private HashMap<String, Contact> contactMap = new HashMap<>();

    /**
     * Resets the bubble to a plain left message, so that a reused holder does not keep the image,
     * video or right bubble of an earlier message.
     */
    private void initMsgContent(BroadcastMessageHolder holder) {
        holder.imageFrameLeft.setVisibility(View.GONE);
        holder.videoFrameLeft.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.VISIBLE);
        holder.rightMessage.setVisibility(View.GONE);
    }

    /**
     * Renders a shared contact card as a left text bubble: a rounded avatar square of
     * contactInfoPhotoSize, the display name, and a right arrow.
     */
    private void handleMsgTypeContactInfo(BroadcastMessageHolder holder, BroadcastMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        String displayName = "";
        String userName = "";
        String photoKey = "";
        // Fields are read in order. If one is missing or malformed, the ones before it keep their
        // parsed values and the rest keep their defaults. The error is reported and never thrown.
        try {
            JsonObject json = jsonParser.parse(msg.getMsg()).getAsJsonObject();
            displayName = json.get("display_name").getAsString();
            userName = json.get("user_name").getAsString();
            photoKey = json.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable icArrow = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        // A user name starting with "@" takes the bot path, with the photo under BotPhoto/ on the
        // persistence domain. A missing photo key, or a failed load, falls back to the official
        // avatar.
        if (userName.startsWith("@")) {
            if (!photoKey.isEmpty()) {
                String photoUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                Bitmap photo = ImageCache.getInstance().getBitmap(photoUrl, String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(photoUrl)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap,
                                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                                    // Returning false lets Glide go on with its normal handling.
                                    // Because submit() has no view target, the drawable is set
                                    // right here instead.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // The cache key is the Base64 of the URL plus "_38". The
                                    // lookup above passes the same URL and "38", so the two must
                                    // stay in step or later binds will miss this entry.
                                    String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(photoUrl.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(cacheKey, resource);
                                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource,
                                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                                    return false;
                                }
                            }).submit();
                }
            } else {
                Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        } else if (userName.equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    Bitmap myPhoto = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(myPhoto,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                }
            } else {
                Bitmap myPhoto = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(myPhoto,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        } else {
            // The local thumbnail is used only when the card carries a photo key and the small
            // thumb file exists. Otherwise a photo is generated from the user name and display
            // name.
            if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(userName, "s", account))) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userName, "s", account), String.valueOf(38));
                if (photo != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                } else {
                    Bitmap contactThumb = ImageCache.getInstance().getPhoto(userName, displayName);
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactThumb,
                                    contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
                }
            } else {
                Bitmap contactThumb = ImageCache.getInstance().getPhoto(userName, displayName);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactThumb,
                                contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, icArrow, null);
            }
        }
        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(displayName);
        // Setting the same min and max width fixes the card at contactInfoSize. Long names are cut
        // to two lines with an ellipsis.
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        holder.frameQuoteLeft.setVisibility(View.GONE);
    }

    private void handleThumbView(BroadcastMessageHolder holder, BroadcastMessage msg) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        Contact contact;
        // Contacts are cached per owner, so the database lookup runs once per owner while a
        // contact is found.
        if (contactMap.get(msg.getOwner()) == null) {
            contact = getOrCreateContact(msg.getOwner());
            contactMap.put(msg.getOwner(), contact);
        } else {
            contact = contactMap.get(msg.getOwner());
        }
        setThumbView(holder, contact, holder.message);
        holder.imgMemberThumb.setOnClickListener((v) -> showContactCard(contact));
    }

    private void handleIsReadToDeleteMsg(BroadcastMessageHolder holder, BroadcastMessage msg) {
        if (msg.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            // A burn time of zero gets the plain fire icon, and any other value gets the nav fire
            // icon. The countdown text uses the synced clock, not the device clock.
            if (msg.getBurn_time() == 0L)
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            else
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);

            holder.textCountDownTimeLeft.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            // INVISIBLE keeps the countdown's space in the layout, so bubbles stay aligned.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    private void handleImageThumb(BroadcastMessageHolder holder, BroadcastMessage msg) {
        holder.textUserName.setVisibility(View.VISIBLE);

        if (msg.getMsgType() == 101 || msg.getMsgType() == 102 ||
                msg.getMsgType() == 105 || msg.getMsgType() == 103 ||
                msg.getMsgType() == 104) {
            // HashMap stores a null owner, but a stored null reads back as null, so an owner
            // without a contact is queried again on every bind.
            if (contactMap.get(msg.getOwner()) == null) {
                Contact owner = mDBManager.getContactByAccountName(msg.getOwner());
                contactMap.put(msg.getOwner(), owner);
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            } else {
                Contact owner = contactMap.get(msg.getOwner());
                holder.textUserName.setText(owner.getNameForDisplay());
            }
        } else {
            // Only found contacts are cached here. Unknown owners are shown by their raw owner
            // name and are looked up again on the next bind.
            if (contactMap.get(msg.getOwner()) == null) {
                Contact owner = mDBManager.getContactByAccountName(msg.getOwner());
                if (owner != null) {
                    contactMap.put(msg.getOwner(), owner);
                }
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            } else {
                Contact owner = contactMap.get(msg.getOwner());
                if (owner != null)
                    holder.textUserName.setText(owner.getNameForDisplay());
                else
                    holder.textUserName.setText(msg.getOwner());
            }
        }
    }


    /**
     * Bot accounts load their photo by URL with 4-pixel rounded corners, falling back to the
     * official avatar on error. Other contacts use the cached small thumb, or a generated photo
     * when the key, file or cached bitmap is missing.
     */
    private void setThumbView(BroadcastMessageHolder holder, Contact contact, BroadcastMessage msg) {
        // A null contact leaves the thumbnail as it was.
        if (contact == null)
            return;

        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                String photoKey = contact.getPhotoKey();
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                GlideApp.with(context)
                        .load(url)
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(38));
                if (photo != null) {
                    holder.imgMemberThumb.setImageBitmap(photo);
                } else {
                    Bitmap contactThumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(contactThumb);
                }
            } else {
                Bitmap contactThumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(contactThumb);
            }
        }

    }


    /**
     * Starts one download per call, with up to 3 retries after the first attempt, so at most 4
     * requests. The retry counter lives in this listener instance, and each retry passes the same
     * instance back, so the count carries over between attempts.
     */
    private void getPreviewImage(BroadcastMessageHolder holder, String file_url) {
        FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object response) {
                try {
                    // The message text is parsed leniently, so JSON that a strict reader would
                    // reject is still accepted here.
                    JsonReader jsonReader = new JsonReader(new StringReader(holder.message.getMsg()));
                    jsonReader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(jsonReader).getAsJsonObject();
                    // A zip_password key means the download is an encrypted zip. It is extracted
                    // to "<path>_folder", and the first entry of that folder is used as the
                    // thumbnail. With no key, the downloaded file is used directly.
                    if (json.has("zip_password")) {
                        ZipUtil.extractAll((String) response, response + "_folder",
                                json.get("zip_password").getAsString());
                        File file = new File(response + "_folder");
                        File path = new File(file, file.list()[0]);
                        json.addProperty("thumb_path", path.getAbsolutePath());
                        File fi = new File(response.toString());
                        // The zip is only scheduled for deletion when the process exits. It stays
                        // on disk until then.
                        fi.deleteOnExit();
                    } else {
                        json.addProperty("thumb_path", response.toString());
                    }
                    // The thumb_path is written back into the stored message JSON, so later binds
                    // can use the local file without downloading it again.
                    mDBManager.updateBroadcastMessageById(holder.message.getId(), json.toString());

                    // Status is bumped only for the user's own messages: type 2 goes to 3 and type
                    // 6 goes to 4. It changes only if the stored status is older.
                    if (holder.message.getOwner().equals(account)) {
                        if (holder.message.getMsgType() == 2) {
                            mDBManager.updateBroadcastMessageStatusIfNewer(holder.message.getId(), 3);
                        } else if (holder.message.getMsgType() == 6) {
                            mDBManager.updateBroadcastMessageStatusIfNewer(holder.message.getId(), 4);
                        }
                    }
                    // Rebinds every row so that the new thumb_path is picked up.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (retry < 3) {
                    // A missing file is not retried. The URL is dropped from downloadFile at once,
                    // just as it is once the retries run out.
                    if (e instanceof FileNotFoundException) {
                        downloadFile.remove(file_url);
                    } else {
                        FileManager.getInstance().downloadFileFromS3(this, file_url, null, account);
                    }
                    retry++;
                } else {
                    downloadFile.remove(file_url);
                }
            }
        }, file_url, null, account);
    }

    private void setFeedbackRecord(BroadcastMessageHolder holder, BroadcastMessage msg) {
        LinearLayout recordFrame;
        TextView recordLeftAgreeCount;
        TextView recordLeftDisagreeCount;
        TextView recordLeftHeartCount;
        ImageView recordLeftAgree;
        ImageView recordLeftDisagree;
        ImageView recordLeftHeart;
        // Own messages use the right-side views, and all others use the left side. The local names
        // say Left in both cases.
        if (msg.getOwner().equals(account)) {
            recordFrame = holder.rightRecordFrame;
            recordLeftAgreeCount = holder.rightAgreeCountText;
            recordLeftDisagreeCount = holder.rightDisagreeCountText;
            recordLeftHeartCount = holder.rightHeartCountText;
            recordLeftAgree = holder.rightAgreeImg;
            recordLeftDisagree = holder.rightDisagreeImg;
            recordLeftHeart = holder.rightHeartImg;
        } else {
            recordFrame = holder.leftRecordFrame;
            recordLeftAgreeCount = holder.leftAgreeCountText;
            recordLeftDisagreeCount = holder.leftDisagreeCountText;
            recordLeftHeartCount = holder.leftHeartCountText;
            recordLeftAgree = holder.leftAgreeImg;
            recordLeftDisagree = holder.leftDisagreeImg;
            recordLeftHeart = holder.leftHeartImg;
        }

        // Reactions are shown only for messages that have a global id above zero and a non-empty
        // record. All-zero counts hide the whole frame.
        if (msg.getGlobalId() > 0 && !msg.getFeedbackRecord().isEmpty()) {
            FeedbackRecordBean feedbackRecord = new FeedbackRecordBean(msg.getFeedbackRecord());
            if (feedbackRecord.getAgreeCount() == 0 && feedbackRecord.getDisagreeCount() == 0 && feedbackRecord.getHeartCount() == 0) {
                recordFrame.setVisibility(View.GONE);
            } else {
                int totalRecord = feedbackRecord.getAgreeCount() + feedbackRecord.getDisagreeCount() + feedbackRecord.getHeartCount();
                if (feedbackRecord.getAgreeCount() == 0) {
                    recordLeftAgree.setVisibility(View.GONE);
                    recordLeftAgreeCount.setVisibility(View.GONE);
                } else {
                    recordLeftAgree.setVisibility(View.VISIBLE);
                    // Counts appear only when there is more than one reaction in total. One agree
                    // alone shows just the icon; one agree plus one heart (total 2) shows "1"
                    // beside each icon.
                    if (totalRecord > 1) {
                        recordLeftAgreeCount.setText(String.valueOf(feedbackRecord.getAgreeCount()));
                        recordLeftAgreeCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftAgreeCount.setVisibility(View.GONE);
                }
                if (feedbackRecord.getDisagreeCount() == 0) {
                    recordLeftDisagreeCount.setVisibility(View.GONE);
                    recordLeftDisagree.setVisibility(View.GONE);
                } else {
                    recordLeftDisagree.setVisibility(View.VISIBLE);
                    if (totalRecord > 1) {
                        recordLeftDisagreeCount.setText(String.valueOf(feedbackRecord.getDisagreeCount()));
                        recordLeftDisagreeCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftDisagreeCount.setVisibility(View.GONE);
                }
                if (feedbackRecord.getHeartCount() == 0) {
                    recordLeftHeart.setVisibility(View.GONE);
                    recordLeftHeartCount.setVisibility(View.GONE);
                } else {
                    recordLeftHeart.setVisibility(View.VISIBLE);
                    if (totalRecord > 1) {
                        recordLeftHeartCount.setText(String.valueOf(feedbackRecord.getHeartCount()));
                        recordLeftHeartCount.setVisibility(View.VISIBLE);
                    } else
                        recordLeftHeartCount.setVisibility(View.GONE);
                }
                recordFrame.setVisibility(View.VISIBLE);
            }
        } else {
            recordFrame.setVisibility(View.GONE);
        }
    }


}
