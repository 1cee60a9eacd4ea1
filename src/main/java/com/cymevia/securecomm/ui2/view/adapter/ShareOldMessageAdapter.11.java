package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ShareOldMessageAdapter extends BaseMessageAdapter {

    private Handler mHandler;
    private int roundSize;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private ArrayList<ChatMessage> chatList;
    private int textDefaultColor;

    private BaseActivity context;
    private boolean fNeedRefresh = false;
    private JsonParser jsonParser;
    private String account;

    /**
     * Binds a contact-card message sent by this account. The JSON payload gives the card's name,
     * user id and photo key. The avatar comes from the bot photo store, this account's own thumb
     * or the contact's thumb, and it is scaled to contactInfoPhotoSize and rounded by roundSize.
     */
    private void handleMsgTypeContactInfoOwn(ChatMessageHolder holder, ChatMessage item) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);

        // Clear drawables left over from a previously bound message before the avatar is chosen.
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // These stay empty when parsing fails, so an unreadable payload still renders, with an
        // empty name and a generated avatar.
        String name = "";
        String uid = "";
        String photoKey = "";
        try {
            // If a key is missing, get returns null and getAsString throws. The fields already
            // read keep their values and the rest stay empty.
            JsonObject jsonObject = jsonParser.parse(item.getMsg()).getAsJsonObject();
            name = jsonObject.get("display_name").getAsString();
            uid = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Drawable arrowDrawable =  Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // Names starting with "@" are bots; their photos come from the bot photo store
        if (uid.startsWith("@")) {

            if (!photoKey.isEmpty()) {
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;

                Bitmap contactInfoAvatar = ImageCache.getInstance().getBitmap(url, String.valueOf(38));
                if (contactInfoAvatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    // submit() is used without a view target, so only the listener callbacks put
                    // the avatar on the holder. Until one of them fires, the text has no left
                    // drawable.
                    GlideApp.with(context).asBitmap().load(url).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed bot photo download falls back to the themed official
                            // avatar.
                            Bitmap contactInfoAvatar = ((BitmapDrawable) context.getDrawable(
                                    Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                                    PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                            holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                            // Returning false lets Glide finish its own handling of the request
                            // after the fallback avatar is set.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The "_38" suffix pairs with the "38" size tag used for the cache
                            // lookup above. Change both together or later lookups will miss.
                            String key = SecureKeyUtil.getInstance().encodeMessageToBase64(url.getBytes())+ "_38";
                            ImageCache.getInstance().addBitmapToCache(key, resource);

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                                    PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                            holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                            return false;
                        }
                    }).submit();
                }
            } else {
                Bitmap contactInfoAvatar = ((BitmapDrawable) context.getDrawable(
                        Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(contactInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else if (uid.equals(account)) {
            // The cached own photo is looked up only when a thumb key is stored and the small
            // thumb file exists. Otherwise a photo is built from the account and nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && (new File(PictureUtil.getMyThumbPath("s", account))).exists()) {
                String path = PictureUtil.getMyThumbPath("l", account);
                Bitmap avatar = ImageCache.getInstance().getBitmap(path, String.valueOf(38));

                if (avatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        } else {
            // Other contacts use their cached thumb only when the payload has a photo key and the
            // thumb file is present.
            if (!photoKey.isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(uid, "s", account))) {
                String path = PictureUtil.getThumbPath(uid, "s", account);
                Bitmap avatar = ImageCache.getInstance().getBitmap(path, String.valueOf(38));

                if (avatar != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(avatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);

                } else {
                    Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(uid, name);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                            PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
                }
            } else {
                Bitmap chatInfoAvatar = ImageCache.getInstance().getPhoto(uid, name);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                        PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(chatInfoAvatar, contactInfoPhotoSize, contactInfoPhotoSize, true),roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, arrowDrawable, null);
            }
        }

        // Long names are cut to two lines with a trailing ellipsis.
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(name);
        // Equal min and max widths keep every contact card the same width whatever the name
        // length.
        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);

        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // fromDevice values 3 and 4 show a fixed icon in place of the delivery status, and the
        // read label is hidden.
        if (item.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (item.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (item.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);

                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Sending for longer than 15 minutes counts as failed
                    if (SyncTimeUtil.getTime() - item.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Refresh the list once later so the sending state gets updated
                        if (!fNeedRefresh) {
                            // The flag allows only one pending refresh for the whole adapter,
                            // however many sending messages are bound. The delay is 10000 ms, or
                            // 10 s.
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                // Reset the flag before rebinding, so a message still sending can
                                // schedule the next refresh.
                                fNeedRefresh = false;
                                // Sort before notifying, so rows whose state changed are shown in
                                // the new order.
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // A read-to-delete message shows its remaining countdown, worked out from the
                    // synced time. Any other message hides the read label.
                    if (item.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // A read-to-delete message gets the fire icon and countdown. Any other message
                    // gets the read icon with no text.
                    if (item.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // Any other status only clears the text. Visibility and icons from the earlier
                // binding stay as they were.
                default:
                    holder.textRead.setText("");
            }
        }
    }

}
