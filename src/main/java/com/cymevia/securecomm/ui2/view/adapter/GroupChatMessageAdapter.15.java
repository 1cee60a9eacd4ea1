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
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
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
import java.util.HashMap;

/**
 * 群聊消息适配器
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter{
    private final String TAG = GroupChatMessageAdapter.class.getSimpleName();
    private BaseActivity context;
    private String account;
    private boolean fNeedRefresh = false;
    private Handler mHandler;

    private int textDefaultColor;
    private int contactInfoSize;
    private int contactInfoPhotoSize;
    private int roundSize;
    private JsonParser jsonParser;

    private HashMap<Long, Integer> messageReadCount = new HashMap<>();

    /**
     * Binds an own sticker message on the right side, then the sending, failure, read-count or
     * read-to-delete indicators.
     */
    private void handleMsgTypeStickerOwn(GroupChatMessageHolder holder,
                                         GroupChatMessage message,
                                         MsgContentBean msgContentBean, boolean isMyMsg) {
        showContentFrameByType(holder, holder.stickerFrameRight);

        // textRead starts hidden so a recycled holder shows no stale read state before the status
        // branches set it.
        holder.textRead.setVisibility(View.INVISIBLE);

        if(msgContentBean.IsValid()){
            handleStickerQuoteMsg(holder, msgContentBean,true);

            String stickerPath = GlobalData.getStickerPathByType(msgContentBean.getProductId(), msgContentBean.getStickerId());
            File file = new File(stickerPath);
            if (file.exists()){
                if(Tools.isImageFileReadable(file)){
                    // 180 dp converted to pixels, e.g. density 2.0 gives 360 px on each side.
                    holder.stickerRight.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerRight.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerRight.setFailureListener(e -> Log.d(TAG, e.getMessage()));
                    Tools.displaySticker(context, holder.stickerRight, file.getAbsolutePath());
                }

            }else{
                // The tag and image are cleared before the download starts, so a recycled holder
                // does not keep showing another sticker. A successful download only triggers a
                // rebind, which then finds the file on disk.
                holder.stickerRight.setTag("");
                holder.stickerRight.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception obj) {
                        Log.i(TAG, "onRequestFail: " + obj.toString());
                    }
                }, msgContentBean.getProductId(), msgContentBean.getStickerId(), null,account);
            }
        }

        // fromDevice values 3 and 4 return before the status switch. Such rows never show a read
        // count or countdown, only the given icon.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                //15分鐘以上時轉為傳送失敗
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // fNeedRefresh lets only one delayed refresh be pending at a time, however
                    // many pending rows are bound. The refresh runs 10 * 1000 = 10,000 ms later
                    // and clears the flag first, so the next bind can schedule another. It stops
                    // once no row is still pending and under 15 minutes old.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }

                break;
            case 1:
            case 2:
            case 3:
                int readCount = getMessageReadCount(message);
                if (readCount == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    // With no reads yet, a read-to-delete message still shows the fire icon and
                    // countdown. Otherwise the icon is cleared so a recycled row does not keep the
                    // previous row's read icon.
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        // Counts above 99 are capped, e.g. 150 shows " 99+" and 7 shows " 7". The
                        // leading space separates the text from the read icon on its left.
                        holder.textRead.setText(readCount > 99 ? " 99+" : " "+ readCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            // Only the text is cleared here. The visibility and icons of textRead and imgProgress
            // stay as the previous binding left them.
            default:
                holder.textRead.setText("");
                break;
        }
    }

    /**
     * Binds a received sticker on the left. It shows no read state, and the stickerId and
     * productId decide the file path.
     */
    private void handleMsgTypeSticker(GroupChatMessageHolder holder,
                                      GroupChatMessage message,
                                      MsgContentBean msgContentBean, boolean isMyMsg) {
        showContentFrameByType(holder, holder.stickerFrameLeft);

        if(msgContentBean.IsValid()){
            handleStickerQuoteMsg(holder, msgContentBean,false);

            String stickerPath = GlobalData.getStickerPathByType(msgContentBean.getProductId(), msgContentBean.getStickerId());
            File file = new File(stickerPath);
            if (file.exists()) {
                if(Tools.isImageFileReadable(file)){
                    holder.stickerLeft.getLayoutParams().width = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerLeft.getLayoutParams().height = (int) (180 * context.getResources().getDisplayMetrics().density);
                    holder.stickerLeft.setFailureListener(e -> Log.d(TAG, e.getMessage()));

                    Tools.displaySticker(context, holder.stickerLeft, file.getAbsolutePath());
                }else{
                    Log.d(TAG, "wait for download sticker");
                    holder.stickerLeft.setImageResource(android.R.color.transparent);
                    AndroidUtilities.runOnUIThread(this::notifyDataSetChanged, 300);
                }
            } else {
                // Clears the recycled view before downloading. The rebind after success draws the
                // sticker from disk.
                holder.stickerLeft.setTag("");
                holder.stickerLeft.setImageResource(android.R.color.transparent);
                FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object obj) {
                        handleNotifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFail(Exception obj) {
                        Log.i(TAG, "onRequestFail: "+ obj.toString());
                    }
                }, msgContentBean.getProductId(), msgContentBean.getStickerId(), null,account);
            }
        }
    }


    /**
     * Binds an own contact-card message: an avatar from the JSON body, the display name and an
     * arrow, then the same status indicators as other own messages.
     */
    private void handleMsgTypeContactInfoOwn(GroupChatMessageHolder holder, GroupChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);

        // The quote, comment, forward and URL-preview frames are hidden because a contact card
        // shows none of them and the holder may be reused from a text message.
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.textMessageRight.setTextColor(textDefaultColor);

        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String userId = "";
        String displayName = "";
        String avatarKey = "";
        // The fields are read in order display_name, user_name, photo_key. A missing key makes
        // getAsString throw. The exception is recorded, and that field and the ones after it keep
        // their empty defaults, while earlier ones keep what was parsed.
        try {
            JsonObject jsonObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            displayName = jsonObject.get("display_name").getAsString();
            userId = jsonObject.get("user_name").getAsString();
            avatarKey = jsonObject.get("photo_key").getAsString();
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Drawable arrowDrawable = Tools.getVectorDrawableWithAttr(context, R.attr.color_arrow_base, R.drawable.ic_icon_arrow_right);

        // A userId starting with "@" loads its photo from the persistence domain under
        // "BotPhoto/". An empty photo key goes straight to the themed default avatar without any
        // network load.
        if(userId.startsWith("@")){
            if(!avatarKey.isEmpty()){
                String path = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/"+ avatarKey;
                Bitmap bitmap  =ImageCache.getInstance().getBitmap(path, String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    // With submit() and no view target, the listener is the only place the result
                    // reaches the view. It sets the drawable whenever the load finishes, after
                    // this method has returned.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(path)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // On load failure the themed default avatar is shown instead.
                                    // The cast requires that attribute to resolve to a bitmap
                                    // drawable.
                                    Bitmap defaultBitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(defaultBitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                                    // Returning false leaves Glide's own handling of the result
                                    // unchanged.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // The cache entry is written under the encoded path plus
                                    // "_38". Keep the suffix in step with the size "38" passed to
                                    // getBitmap above, or later binds will miss the cache and
                                    // reload.
                                    String url = SecureKeyUtil.getInstance().encodeMessageToBase64(path.getBytes()) + "_38";
                                    ImageCache.getInstance().addBitmapToCache(url, resource);

                                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(resource, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                                    return false;
                                }
                            }).submit();
                }
            }else{
                Bitmap bitmap = ((BitmapDrawable) context.getDrawable(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))).getBitmap();
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            }
        }
        else if(userId.equals(account)){
            // With no thumb key or no small thumb on disk, the own avatar is generated from
            // account and nickname. Otherwise the large thumb is looked up in the cache at size
            // 38, and a miss falls back to the generated avatar.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !new File(PictureUtil.getMyThumbPath("s", account)).exists()) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }
            }
        }
        else {
            // Other users fall back to an avatar generated from userId and displayName when there
            // is no photo key or no small thumb on disk, and also when the cache misses.
            if (avatarKey.isEmpty() || !checkPhotoExists(PictureUtil.getThumbPath(userId, "s",account))) {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(userId, displayName);
                Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(userId, "s", account), String.valueOf(38));
                if(bitmap!=null){
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }else{
                    bitmap = ImageCache.getInstance().getPhoto(userId, displayName);
                    Drawable photoDrawable = new BitmapDrawable(context.getResources(), PictureUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, contactInfoPhotoSize, contactInfoPhotoSize,true), roundSize));
                    holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, arrowDrawable, null);
                }
            }
        }
        // Contact cards have a fixed width (min equals max), at most two lines ending in an
        // ellipsis, and 16 sp text. The width and text size stay set on the view once it is
        // reused.
        holder.textMessageRight.setMaxLines(2);
        holder.textMessageRight.setEllipsize(TextUtils.TruncateAt.END);

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(displayName);

        holder.textMessageRight.setMinWidth(contactInfoSize);
        holder.textMessageRight.setMaxWidth(contactInfoSize);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Same early returns for fromDevice 3 and 4 as in the sticker branch. Everything before
        // this line, the card itself, is still bound.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        if (message.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
            return;
        }

        switch (message.getStatus()) {
            case 0:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.imgProgress.setVisibility(View.VISIBLE);
                //15分鐘以上時轉為傳送失敗
                if (SyncTimeUtil.getTime() - message.getTrTime() > 15 * 60 * 1000) {
                    holder.imgProgress.setImageResource(R.drawable.chta_failure);
                } else {
                    // Same single pending refresh as in the sticker branch. Both branches share
                    // the one fNeedRefresh flag, so they never stack timers.
                    if (!fNeedRefresh) {
                        fNeedRefresh = true;
                        mHandler.postDelayed(() -> {
                            fNeedRefresh = false;
                            notifyDataSetChanged();
                        }, 10 * 1000);
                    }
                    holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                }
                break;
            case 1:
            case 2:
            case 3:
                int readCount = getMessageReadCount(message);
                if (readCount == 0) {
                    holder.imgProgress.setVisibility(View.GONE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }

                } else {
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if(message.isReadToDeleteMsg()){
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    }else{
                        holder.textRead.setText(readCount > 99 ? " 99+" : " "+ readCount);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                }
                break;
            default:
                holder.textRead.setText("");
                break;
        }
    }

}
