package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

/**
 * Adapter for group chat messages. It fills a reused GroupChatMessageHolder for each message type,
 * picking avatars from the image cache, the thumbnail files or Glide.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private String account;
    private JsonParser jsonParser;
    private EventListener listener;

    /**
     * While true, tapping an avatar does not open the contact card. This keeps avatar taps from
     * acting during message selection.
     */
    private boolean showCheckBox = false;
    /**
     * Only the contact whose account equals this value gets the speaker animation next to their
     * name.
     */
    private String speakerAccount = "";
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private int roundSize;
    private int textDefaultColor;

    /**
     * Draws a contact card in the left text bubble: an avatar on the left, the display name, and
     * an arrow on the right. The message body is JSON with display_name, user_name and photo_key.
     */
    private void handleMsgTypeContactInfo(GroupChatMessageHolder holder, GroupChatMessage msg) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.replyFrame.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        String display_name = "";
        String account_name = "";
        String photo_name = "";
        // A missing key makes get() return null and throws inside the try. Fields read before that
        // key keep their values, and the rest stay empty. The card is still drawn rather than
        // dropped.
        try {
            final JsonObject jsonObject = this.jsonParser.parse(msg.getMsg()).getAsJsonObject();
            display_name = jsonObject.get("display_name").getAsString();
            account_name = jsonObject.get("user_name").getAsString();
            photo_name = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Every branch below puts this arrow at the end of the text, so it is resolved once from
        // the theme attribute.
        Drawable arrowDrawable = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        // Accounts starting with "@" take their photo from the BotPhoto path on the persistence
        // domain, not from local thumbnail files.
        if (account_name.startsWith("@")) {
            if (!photo_name.isEmpty()) {
                String resourceUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_name;
                // The "38" tag selects the cached size variant. Other lookups in this class use
                // "18" for post and kanban thumbnails.
                Bitmap bitmap = ImageCache.getInstance().getBitmap(resourceUrl, String.valueOf(38));
                if (bitmap != null) {
                    // Scaling comes before rounding so roundSize applies to the final square of
                    // contactInfoPhotoSize pixels. Rounding first would scale the corner radius
                    // too.
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                } else {
                    // submit() has no view target, so the drawable is applied by hand in both
                    // callbacks. Each returns false so Glide still runs its own handling.
                    GlideApp.with(context).asBitmap().load(resourceUrl).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The cast needs drawable_avatar_offcial to resolve to a bitmap
                            // resource. A vector or other drawable type would throw a
                            // ClassCastException here.
                            Drawable drawable = context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                            Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), contactInfoPhotoSize, contactInfoPhotoSize, true);
                            bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The key is the Base64 of the same URL used for the lookup above,
                            // plus the "_38" suffix. The size tag here has to stay in step with
                            // the one in the getBitmap call.
                            String key = SecureKeyUtil.getInstance().encodeMessageToBase64(resourceUrl.getBytes()) + "_38";
                            ImageCache.getInstance().addBitmapToCache(key, resource);
                            // The unscaled bitmap goes into the cache first. The copy shown in the
                            // card is scaled and rounded afterwards.
                            resource = Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true);
                            resource = PictureUtil.getRoundedCornerBitmap(resource, roundSize);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resource);
                            holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                            return false;
                        }
                    }).submit();
                }
            } else {
                // Without a photo key the bot gets the themed official avatar and no network
                // request is made.
                Drawable drawable = context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else if (account_name.equals(this.account)) {
            // An empty thumb key means no stored photo. Every fallback here uses getPhoto with the
            // account and its nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()) {
                File f = new File(PictureUtil.getMyThumbPath("s", this.account));
                if (f.exists()) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else {
            // Other users: the card's photo_key only decides whether a local thumbnail is tried.
            // The fallback uses the card's user_name and display_name.
            if (!photo_name.isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(account_name, "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(account_name, "s", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                        bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                        bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                    bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                    bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account_name, display_name);
                bitmap = Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true);
                bitmap = PictureUtil.getRoundedCornerBitmap(bitmap, roundSize);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        }

        // A fixed width (min equals max) keeps every contact card the same size whatever the name
        // length. Names over two lines end with an ellipsis.
        holder.textMessageLeft.setMaxLines(2);
        holder.textMessageLeft.setEllipsize(TextUtils.TruncateAt.END);
        // The holder is reused, so color, size and width are set every time instead of relying on
        // the layout defaults.
        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(display_name);
        holder.textMessageLeft.setMinWidth(contactInfoSize);
        holder.textMessageLeft.setMaxWidth(contactInfoSize);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.frameQuoteLeft.setVisibility(View.GONE);
    }

    /**
     * Resets the holder to a plain left-side message: media frames hidden, right and center rows
     * hidden.
     */
    private void initMsgContent(GroupChatMessageHolder holder) {
        holder.imageFrameLeft.setVisibility(View.GONE);
        holder.videoFrameLeft.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.VISIBLE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
    }

    /**
     * For the viewer's own messages, note type 1 shows the reminder icon. The read label is made
     * INVISIBLE, not GONE, so the row keeps its layout.
     */
    private void handleNoteTypeOwn(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.getNoteType() == 1) {
            holder.rightRemindImg.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.INVISIBLE);
        } else {
            holder.rightRemindImg.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side counterpart of handleNoteTypeOwn. Any note type other than 1 hides the icon.
     */
    private void handleNoteType(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.getNoteType() == 1) {
            holder.leftRemindImg.setVisibility(View.VISIBLE);
        } else {
            holder.leftRemindImg.setVisibility(View.GONE);
        }
    }

    /**
     * Avatar for kanban posts, using the "18" size variant. The contact is looked up with a second
     * argument of 0L, unlike the other thumbnail helpers.
     */
    private void handleKanbanThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (msg.getOwner().equals(this.account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()) {
                // For the viewer's own thumbnail the path is built with a null account name.
                if (this.checkPhotoExists(PictureUtil.getThumbPath(null, "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            // Other owners go through the contact's photo key. A missing or empty key goes
            // straight to getPhoto.
            Contact contact = getOrCreateContact(msg.getOwner(), 0L);
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Avatar for posts. Bot contacts load through Glide, and others use the "18" cached thumbnail
     * or getPhoto.
     */
    private void handlePostThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        Contact contact = getOrCreateContact(msg.getOwner());
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                // Rounded with radius 4. A failed load shows the themed official avatar.
                GlideApp
                        .with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgPostMemberThumb);
            } else {
                holder.imgPostMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(18));
                    if (bitmap != null) {
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgPostMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        }
        // The contact is captured when the view is bound. Taps on the viewer's own avatar never
        // open a card.
        holder.imgPostMemberThumb.setOnClickListener(v -> {
            if (!this.showCheckBox) {
                if (!contact.getAccountName().equals(this.account))
                    this.listener.onShowContactCard(contact);
            }
        });
    }

    /**
     * Avatar beside a normal chat message. The click rule matches handlePostThumbView.
     */
    private void handleThumbView(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        Contact contact = getOrCreateContact(msg.getOwner());
        setThumbView(holder, contact, holder.message);
        holder.imgMemberThumb.setOnClickListener(v -> {
            if (!this.showCheckBox) {
                if (!contact.getAccountName().equals(this.account))
                    this.listener.onShowContactCard(contact);
            }
        });
    }

    /**
     * Read-to-delete messages show a countdown. A burn_time of 0 uses the ic_fire_norma icon, and
     * any other value uses ic_nav_fire.
     */
    private void handleIsReadToDeleteMsg(GroupChatMessageHolder holder, GroupChatMessage msg) {
        if (msg.isReadToDeleteMsg()) {
            holder.textCountDownTimeLeft.setVisibility(View.VISIBLE);
            if (msg.getBurn_time() == 0) {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
            } else {
                holder.textCountDownTimeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
            }
            // The remaining count is taken from SyncTimeUtil.getTime(), so the label only changes
            // when the view is bound again.
            holder.textCountDownTimeLeft.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
        } else {
            // INVISIBLE keeps the countdown's space so bubbles line up whether or not a message
            // burns.
            holder.textCountDownTimeLeft.setVisibility(View.INVISIBLE);
        }
    }

    private void handlePostUserName(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (msg.getMsgType() != 101 && msg.getMsgType() != 102 && msg.getMsgType() != 105
                && msg.getMsgType() != 103 && msg.getMsgType() != 104) {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        } else {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    private void handleImageThumb(GroupChatMessageHolder holder, GroupChatMessage msg) {
        holder.textUserName.setVisibility(View.VISIBLE);
        if (msg.getMsgType() != 101 && msg.getMsgType() != 102 && msg.getMsgType() != 105
                && msg.getMsgType() != 103 && msg.getMsgType() != 104) {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textUserName.setText(contact.getNameForDisplay());
            // The animation is reset on every bind so a reused holder does not keep showing it for
            // another sender.
            holder.speakerAnimation.setVisibility(contact.getAccountName().equals(this.speakerAccount) ? View.VISIBLE : View.GONE);
        } else {
            Contact contact = getOrCreateContact(msg.getOwner());
            holder.textUserName.setText(contact.getNameForDisplay());
            holder.speakerAnimation.setVisibility(contact.getAccountName().equals(this.speakerAccount) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null contact returns at once and leaves whatever image the reused holder already had. Chat
     * avatars use the "38" size variant.
     */
    private void setThumbView(GroupChatMessageHolder holder, Contact contact, GroupChatMessage msg) {
        if (contact == null) return;
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp
                        .with(context)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            } else {
                holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                // The thumbnail path depends on both the contact and the viewer account. A file
                // that is present but not cached still falls back to getPhoto.
                if (this.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(38));
                    if (bitmap != null) {
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(bitmap);
            }
        }
    }


}
