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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for chat rows. The methods here bind sticker and contact-card messages: own messages on
 * the right side of the holder with a delivery indicator, incoming ones on the left.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {

    private final String TAG = ChatMessageAdapter.class.getSimpleName();
    /**
     * True while one delayed refresh is queued. It is shared by every row, so binding many pending
     * messages still queues only one refresh.
     */
    private boolean fNeedRefresh = false;
    private Handler mHandler;
    private String account;

    private int roundSize;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private JsonParser jsonParser;
    private int textDefaultColor;
    private BaseActivity context;
    /**
     * Sorted in place by the delayed refresh, so ChatMessage must be Comparable.
     */
    private ArrayList<ChatMessage> chatList;


    /**
     * Binds an own sticker message. fFromBinder clears the previous image before the new sticker
     * loads. An invalid bean shows the expired overlay instead. The indicator below depends on
     * fromDevice first and on status second.
     */
    private void handleMsgTypeStickerOwn(ChatMessageHolder view, ChatMessage chatmessage, MsgContentBean bean, boolean fFromBinder) {
        int status = chatmessage.getStatus();

        showContentFrameByType(view, view.stickerFrameRight);

        // Hidden first; the status switch below shows it again only for the cases that need it.
        view.textRead.setVisibility(View.INVISIBLE);

        if (bean.IsValid()) {
            handleStickerQuoteMsg(view, bean, true);

            // Stops any animation left on a reused view before the next sticker is shown.
            view.stickerRight.cancelAnimation();
            String spath = GlobalData.getStickerPathByType(bean.getProductId(), bean.getStickerId());
            File fpath = new File(spath);
            if (fpath.exists()) {
                if (Tools.isImageFileReadable(fpath)) {
                    view.stickerRight.setBackgroundResource(android.R.color.transparent);
                    // Clears the image only when called from binding, so the holder does not show
                    // the last sticker while the new one loads.
                    if (fFromBinder) {
                        view.stickerRight.setImageResource(android.R.color.transparent);
                    }

                    // 180 dp converted to pixels, e.g. density 2.0 gives 360 px. The cast
                    // truncates any fraction.
                    view.stickerRight.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    view.stickerRight.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);

                    view.stickerRight.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, view.stickerRight, fpath.getAbsolutePath());
                }
            } else {
                view.stickerRight.setTag("");
                // Downloads a missing sticker. On success the whole list is rebound, and the file
                // is found on the next pass. A rebind before the file exists calls downloadSticker
                // again.
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        Log.i(TAG, "onRequestFail: " + exception.toString());
                    }
                }, bean.getProductId(), bean.getStickerId(), null, account);
            }
        } else {
            // Invalid content shows the mask and the expired icon over the sticker frame.
            view.imgRightMask.setVisibility(View.VISIBLE);
            view.expiredRightContainer.setVisibility(View.VISIBLE);
            view.imageExpiredRight.setImageResource(R.drawable.expired_icon);
        }

        // fromDevice 3 and 4 take priority over status. They hide the read text and show a fixed
        // icon.
        if (chatmessage.getFromDevice() == 3) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatmessage.getFromDevice() == 4) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (status) {
                case 0:
                    view.textRead.setVisibility(View.INVISIBLE);
                    view.imgProgress.setVisibility(View.VISIBLE);

                    // 900000 ms is 15 minutes. Status 0 older than that, measured on the synced
                    // clock, shows the failure icon. Otherwise a refresh is queued so the row is
                    // checked again later.
                    if (SyncTimeUtil.getTime() - chatmessage.getTrTime() > 900000) { //15 minutes
                        view.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only the first pending row queues the callback. The flag is cleared
                        // inside the runnable before notifyDataSetChanged, so the rebind that
                        // follows can queue the next one.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // After 10000 ms (10 s) the list is re-sorted and redrawn. This
                            // repeats every 10 s while any row stays pending and younger than 15
                            // minutes.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        view.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }

                    break;
                case 1:
                    view.imgProgress.setVisibility(View.GONE);

                    // A read-to-delete message shows the fire icon and a countdown taken from the
                    // synced time. Otherwise the read text and its icon are cleared.
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setVisibility(View.VISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setVisibility(View.INVISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                case 2:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    view.textRead.setText("");

                    break;
                case 3:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setText("");
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    view.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * Binds an incoming sticker. There is no status indicator, and an invalid bean leaves only the
     * empty frame showing.
     */
    private void handleMsgTypeSticker(ChatMessageHolder view, MsgContentBean bean, boolean fFromBinder) {

        showContentFrameByType(view, view.stickerFrameLeft);


        if (bean.IsValid()) {
            handleStickerQuoteMsg(view, bean, false);

            view.stickerLeft.cancelAnimation();
            String spath = GlobalData.getStickerPathByType(bean.getProductId(), bean.getStickerId());
            File fpath = new File(spath);

            if (fpath.exists()) {
                if (Tools.isImageFileReadable(fpath)) {
                    view.stickerLeft.setBackgroundResource(android.R.color.transparent);
                    if (fFromBinder) {
                        view.stickerLeft.setImageResource(android.R.color.transparent);
                    }

                    view.stickerLeft.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    view.stickerLeft.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);

                    view.stickerLeft.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, view.stickerLeft, fpath.getAbsolutePath());
                } else {
                    // The file exists but cannot be read yet. The image is blanked and the list is
                    // rebound after 300 ms. This repeats until the file reads.
                    Log.d(TAG, "wait for download sticker");

                    view.stickerLeft.setImageResource(android.R.color.transparent);

                    AndroidUtilities.runOnUIThread(() -> {
                        notifyDataSetChanged();
                    }, 300);
                }
            } else {
                view.stickerLeft.setTag("");
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        Log.i(TAG, "onRequestFail: " + exception.toString());
                    }
                }, bean.getProductId(), bean.getStickerId(), null, account);
            }
        }
    }

    // The message body is JSON holding "display_name", "user_name" and "photo_key".
    // Photos are cached under the size tag 38.
    private void handleMsgTypeContactInfoOwn(final ChatMessageHolder view, final ChatMessage chatmessage) {
        showContentFrameByType(view, view.textMessageFrameRight);
        enableDialogRightFrame(view, view.textMessageFrameRight);

        // Resets state left by a reused holder. A contact card has no quote, comment, forward or
        // URL preview.
        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.textMessageRight.setTextColor(textDefaultColor);

        view.frameQuoteRight.setVisibility(View.GONE);
        view.framePostCommentRight.setVisibility(View.GONE);
        view.textForwardFrameRight.setVisibility(View.GONE);
        view.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String display_name = "";
        String user_id = "";
        String photo_key = "";
        // The keys are read in order. If one is missing or the body is not an object, the keys
        // after it keep "". The error is only recorded, so binding goes on with those defaults.
        try {
            String message = chatmessage.getMsg();
            JsonElement root = jsonParser.parse(message);
            JsonObject jsonObject = root.getAsJsonObject();
            display_name = jsonObject.get("display_name").getAsString();
            user_id = jsonObject.get("user_name").getAsString();
            photo_key =  jsonObject.get("photo_key").getAsString();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Every branch below puts this arrow on the trailing side.
        final Drawable drawableTrailing = Tools.getVectorDrawableWithAttr(this.context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // An id starting with "@" loads its photo from the persistence domain under "BotPhoto/"
        // plus photo_key. With no key, the themed official avatar is used.
        if(user_id.startsWith("@")){
            if(!photo_key.isEmpty()){
                String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photo_key;
                Bitmap bitmapCache = ImageCache.getInstance().getBitmap(url, String.valueOf(38));
                if (bitmapCache != null) {
                    // Each leading photo is scaled to a contactInfoPhotoSize square, then rounded
                    // with roundSize.
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //set default and download from server
                    // Loads a photo that is not cached. Both callbacks return false, so Glide goes
                    // on with its own handling after the drawable is set here.
                    GlideApp.with(this.context)
                            .asBitmap()
                            .load(url).addListener(
                            new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Load failure falls back to the themed official avatar. The
                                    // cast requires that attribute to resolve to a BitmapDrawable.
                                    Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Drawable drawableLeading = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);


                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    SecureKeyUtil.getInstance();
                                    // The result is cached under the Base64 of the URL bytes plus
                                    // "_38". The lookup above passes the raw URL and the tag 38.
                                    String key = SecureKeyUtil.encodeMessageToBase64(url.getBytes());
                                    ImageCache.getInstance().addBitmapToCache(key + "_38", bitmap);

                                    Drawable drawableLeading = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);

                                    return false;
                                }
                            }
                    ).submit();
                }
            } else {
                Bitmap photo = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
            }
        } else {
            // For the user's own card, the thumbnail is used only when a thumb key is stored and
            // the "s" thumbnail file exists. The cached bitmap is looked up by the "l" path.
            if(user_id.equals(account)){

                if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                    // Default photo built from the account and its nickname.
                    Bitmap photo = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //my thumb path
                    Bitmap bitmapCache = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                    if (bitmapCache != null) {
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    } else { //set default
                        Bitmap photo = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    }
                }
            } else {
                // For another user, an empty photo_key or a missing "s" thumbnail falls back to a
                // photo built from user_id and display_name.
                if (photo_key.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(user_id, "s", account))) {
                    Bitmap photo = ImageCache.getInstance().getPhoto(user_id, display_name);
                    Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                    view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                } else { //thumb path
                    Bitmap bitmapCache = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(user_id, "s", account), String.valueOf(38));
                    if (bitmapCache != null) {
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmapCache, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    } else { //set default
                        Bitmap photo = ImageCache.getInstance().getPhoto(user_id, display_name);
                        Drawable drawableLeading = new BitmapDrawable(this.context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, contactInfoPhotoSize, contactInfoPhotoSize, true), roundSize));
                        view.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(drawableLeading, null, drawableTrailing, null);
                    }
                }
            }
        }

        view.textMessageRight.setMaxLines(2);
        view.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);
        view.textMessageRight.setTextColor(textDefaultColor);
        view.textMessageRight.setText(display_name);
        // Equal min and max widths fix every contact card at contactInfoSize. Longer names wrap to
        // two lines and then end in an ellipsis.
        view.textMessageRight.setMinWidth(contactInfoSize);
        view.textMessageRight.setMaxWidth(contactInfoSize);
        view.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        int status = chatmessage.getStatus();
        // Same delivery indicator rules as for own stickers: fromDevice 3 and 4 first, then
        // status. A status-0 row here shares the single refresh flag.
        if (chatmessage.getFromDevice() == 3) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatmessage.getFromDevice() == 4) {
            view.textRead.setVisibility(View.INVISIBLE);
            view.textRead.setText("");
            view.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            view.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (status) {
                case 0:
                    view.textRead.setVisibility(View.INVISIBLE);
                    view.imgProgress.setVisibility(View.VISIBLE);

                    // Older than 15 minutes (900000 ms) on the synced clock shows the failure
                    // icon. Otherwise the shared 10 s refresh is queued.
                    if (SyncTimeUtil.getTime() - chatmessage.getTrTime() > 900000) { //15 minutes
                        view.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        view.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    view.imgProgress.setVisibility(View.GONE);

                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setVisibility(View.VISIBLE);
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    view.textRead.setText("");

                    break;
                case 3:
                    view.imgProgress.setVisibility(View.GONE);
                    view.textRead.setVisibility(View.VISIBLE);
                    if (chatmessage.isReadToDeleteMsg()) {
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        view.textRead.setText(chatmessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        view.textRead.setText("");
                        view.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }

                    break;
                default:
                    view.textRead.setText("");
                    break;
            }
        }
    }

}
