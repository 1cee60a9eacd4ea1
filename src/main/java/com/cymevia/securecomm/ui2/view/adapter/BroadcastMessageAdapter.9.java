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
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

public class BroadcastMessageAdapter extends BaseMessageAdapter {

    private boolean fNeedRefresh = false;
    private BaseActivity context;
    private Handler mHandler ;
    private int contactInfoPhotoSize;
    private int roundSize;
    private JsonParser jsonParser;
    private String account;
    private int textDefaultColor;
    private int contactInfoSize;
    /**
     * Renders a contact card from the own side of the chat. The message body is JSON with
     * display_name, user_name and photo_key. The photo goes on the left, an arrow on the right,
     * and the status row is set per message status.
     */
    private void handleMsgTypeContactInfoOwn(BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        // clear
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);

        // Quote, forward and URL preview frames from a reused holder are hidden; a contact card
        // never shows them.
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String displayName = "";
        String userName = "";
        String photoKey = "";
        try {
            // A missing key makes get() return null and throws, which is caught here. Fields read
            // before the failing key keep their values and the rest stay empty. An empty user name
            // then falls through to the last branch unless the account is also empty.
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            displayName = jsonObject.get("display_name").getAsString();
            userName = jsonObject.get("user_name").getAsString();
            photoKey = jsonObject.get("photo_key").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable drGo = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);
        // A user name starting with "@" takes the BotPhoto path on the persistence domain instead
        // of the local thumbnails.
        if (userName.startsWith("@")) {
            if (!photoKey.isEmpty()) {            
                String imagePath = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey;
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(imagePath, String.valueOf(38));
                if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {                
                    // On a cache miss, the photo is loaded asynchronously. Both callbacks set the
                    // drawable themselves and return false, so Glide's normal handling still runs.
                    GlideApp.with(context).asBitmap().load(imagePath).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // If the download fails, the official avatar from the theme attribute
                            // is shown.
                            Bitmap temp2 = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                            BitmapDrawable resource = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(temp2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(resource, null, drGo, null);
                        return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The key is the Base64 of the image path plus "_38", the same size
                            // string passed to getBitmap above. Change both together.
                            String fileImageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(imagePath.getBytes()) + "_" + 38;
                            ImageCache.getInstance().addBitmapToCache(fileImageKey, resource);
                            BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                            holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                            return false;
                        }
                    }).submit();
                }
            } else {
                //settings option default
                Bitmap temp2 = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(temp2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
            }
        } else if (userName.equals(account)){
            // For the own account, the cached thumbnail is used only when a thumb key is stored
            // and the small thumb file exists. Otherwise the photo is built from the nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if (roundedBitmap2 != null) {
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {
                    roundedBitmap2 = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            } else {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
            }
        } else {
            // Other users use their local small thumbnail only when the card carries a photo key
            // and that file exists.
            if (!photoKey.isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(userName, "s", account))) {
                Bitmap roundedBitmap2 = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userName, "s", account), String.valueOf(38));
                    if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                } else {
                    roundedBitmap2 = ImageCache.getInstance().getPhoto(userName, displayName);
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            } else {
                //setting default photo
                Bitmap roundedBitmap2 = ImageCache.getInstance().getPhoto(userName, displayName);
                if (roundedBitmap2 != null) {
                    BitmapDrawable btmDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(roundedBitmap2, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(btmDrawable, null, drGo, null);
                }
            }
        }
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(displayName);
        // Equal min and max width give every contact card the same fixed width. Long names are cut
        // to two lines with an ellipsis.
        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    
        // Status 1 has no break and falls through into case 2, so it shows the reminder icon and
        // then applies all of the status 2 handling.
        switch (message.getStatus()) {
            case 1:
                holder.rightRemindImg.setVisibility(View.VISIBLE);
            case 2:
                holder.imgProgress.setVisibility(View.GONE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.textRead.setVisibility(View.INVISIBLE);
                }
                break;
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                // A status 0 message whose id is no longer in the handling map is treated as
                // failed. While it is still listed, it shows as sending and a full refresh is
                // scheduled.
                if(!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // Only one delayed refresh is pending at a time across all rows. Other sending
                    // rows bound within those 10 seconds reuse it instead of posting their own.
                    if(!fNeedRefresh){
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 3:
                holder.imgProgress.setVisibility(View.GONE);
                holder.textRead.setVisibility(View.VISIBLE);
                if (message.isReadToDeleteMsg()) {
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                } else {
                    int readCount = 0;
                    if (!(message.getReadMember() == null || message.getReadMember().isEmpty())) {
                        // The read count is the number of comma-separated members. For example,
                        // "a,b,c" gives 3, and "a,b," also gives 2 because split drops trailing
                        // empty entries.
                        readCount = message.getReadMember().split(",").length;
                    }
                    // The leading space separates the count from the read icon.
                    holder.textRead.setText(" " + readCount);
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                }
                break;
            default:
                // Unknown statuses only clear the read text.
                holder.textRead.setText("");
                break;
        }
    }
}
