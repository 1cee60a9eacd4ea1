package com.cymevia.securecomm.ui2.view.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Binds chat message rows. Views come in left and right pairs, and a reused holder can still carry
 * settings from an earlier message, so each bind resets the views it touches.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {

    private static float defaultSize = -1.0F;
    private int PADDING_BUBBLE;
    private int rightTextMaxWidthPx;
    private int textDefaultColor;
    private int textEditColor;

    private ImageCache imageCache;
    private long targetGlobalId;
    private boolean fNeedRefresh = false;
    private HashMap<Long, ChatMessage> quoteMessageMap = new HashMap<>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    private ArrayList<ChatMessage> chatList;
    private BaseActivity context;
    private String account;
    private Handler mHandler;
    private SecureCommDBManager mDBManager;
    private boolean highLight = false;

    private JsonParser jsonParser;

    private void handleStickerQuoteMsg(ChatMessageHolder holder, MsgContentBean bean, boolean right) {
        RelativeLayout frameStickerQuote = right ? holder.frameStickerQuoteRight : holder.frameStickerQuoteLeft;
        LinearLayout layoutStickerQuote = right ? holder.layoutStickerQuoteRight : holder.layoutStickerQuoteLeft;
        TextView textStickerQuoteTitle = right ? holder.textStickerQuoteTitleRight : holder.textStickerQuoteTitleLeft;
        TextView textStickerQuoteContent = right ? holder.textStickerQuoteContentRight : holder.textStickerQuoteContentLeft;
        TextView textStickerQuote = right ? holder.textStickerQuoteUnavailableRight : holder.textStickerQuoteUnavailableLeft;
        ImageView imageStickerQuote = right ? holder.imageStickerQuoteRight : holder.imageStickerQuoteLeft;
        RelativeLayout stickerFrame = right ? holder.stickerFrameRight : holder.stickerFrameLeft;

        if (bean.isQuoteMsg()) {
            layoutStickerQuote.setVisibility(View.VISIBLE);
            frameStickerQuote.setVisibility(View.VISIBLE);
            textStickerQuote.setVisibility(View.GONE);
            if (right) {
                enableDialogRightFrame(holder, stickerFrame);
            } else {
                enableDialogLeftFrame(holder, stickerFrame);
            }

            ChatMessage quoteChatMessage = null;
            // The map also stores a null result from the database. A quote that was not found is
            // then shown as unavailable on later binds without another lookup.
            if (!quoteMessageMap.containsKey(bean.getQuoteGlobalId())) {
                boolean bQuote = false;
                for (ChatMessage tempMessage : chatList) {
                    if (tempMessage.getGlobalId() == bean.getQuoteGlobalId()) {
                        bQuote = true;
                        quoteChatMessage = tempMessage;
                        quoteMessageMap.put(bean.getQuoteGlobalId(), tempMessage);
                        break;
                    }
                }

                if (!bQuote) {
                    ChatMessage tempChatMessage = mDBManager.getMessageByGlobalId(bean.getQuoteGlobalId(), true);
                    quoteMessageMap.put(bean.getQuoteGlobalId(), tempChatMessage);
                    quoteChatMessage = tempChatMessage;
                }
            } else {
                quoteChatMessage = quoteMessageMap.get(bean.getQuoteGlobalId());
            }
            // These conditions show the "unavailable" placeholder instead of the quote: no quoted
            // message, hash type 4, an id below 1, or message types 400, 401 and 402.
            if (quoteChatMessage == null
                    || quoteChatMessage.getHashType() == 4
                    || bean.getQuoteGlobalId() < 1
                    || quoteChatMessage.getMsgType() == 400
                    || quoteChatMessage.getMsgType() == 401
                    || quoteChatMessage.getMsgType() == 402) {
                layoutStickerQuote.setVisibility(View.GONE);
                textStickerQuote.setVisibility(View.VISIBLE);
            } else {
                textStickerQuoteTitle.setText(bean.getQuoteDisplayName());
                textStickerQuoteContent.setText(bean.getQuoteContent());
                // Clears a voice or file icon left on this view by an earlier bind.
                textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                textStickerQuote.setVisibility(View.GONE);
                imageStickerQuote.setVisibility(View.GONE);
                switch (quoteChatMessage.getMsgType()) {
                    case 0: {
                        break;
                    }
                    // voice
                    case 3: {

                        textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    }
                    // file
                    case 8: {

                        textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    }
                    // video thumbnails
                    case 2:
                    case 6: {
                        imageStickerQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteChatMessage.getMsg()));
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            // Any parse failure, a missing "thumb_path" key, or a non-object value
                            // ends in the catch block, which shows the placeholder.
                            JsonObject json = parser.parse(reader).getAsJsonObject();
                            File videoFile = new File(json.get("thumb_path").getAsString());
                            if (videoFile.exists()) {
                                frameStickerQuote.setBackgroundResource(android.R.color.transparent);
                                int nSize = imageStickerQuote.getLayoutParams().width;
                                int mSize = imageStickerQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageStickerQuote)
                                        .executeOnExecutor(Executors.getInstance(), videoFile.getAbsolutePath(),
                                                String.valueOf(nSize), String.valueOf(mSize),
                                                String.valueOf(1), String.valueOf(1));
                            } else {
                                layoutStickerQuote.setVisibility(View.GONE);
                                textStickerQuote.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // sticker
                    case 33: {
                        imageStickerQuote.setVisibility(View.VISIBLE);
                        MsgContentBean msgContentBean = new MsgContentBean(quoteChatMessage.getMsg(), quoteChatMessage.getMsgType(), 0);
                        // The check is made on the bean of the message being bound. The sticker
                        // path comes from the quoted message's product and sticker ids.
                        if (bean.IsValid()) {
                            File file = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                            if (file.exists()) {
                                imageStickerQuote.setBackgroundResource(android.R.color.transparent);
                                Tools.displayImageFromFilePathWithNoGlide(context, imageStickerQuote, file.getAbsolutePath());
                            } else {
                                layoutStickerQuote.setVisibility(View.GONE);
                                textStickerQuote.setVisibility(View.VISIBLE);
                            }

                        } else {
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // GIF
                    case 7: {
                        JsonObject jsonObject = jsonParser.parse(quoteChatMessage.getOriMsg()).getAsJsonObject();
                        // A GIF quote needs "gif_key" to be shown. If "gif_key" is present but
                        // "gif_url" is missing, the image stays hidden and only the title and text
                        // appear.
                        if (jsonObject.has("gif_key")) {
                            if (jsonObject.has("gif_url")) {
                                String url = jsonObject.get("gif_url").getAsString();
                                imageStickerQuote.setVisibility(View.VISIBLE);
                                // Glide keeps its request in the view's tag and rejects a view
                                // whose tag was set by other code, so the tag is cleared first.
                                imageStickerQuote.setTag(null);
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(url)
                                        .transform(new MultiTransformation<>(new CenterCrop(), new GlideRoundTransform(4)))
                                        .into(imageStickerQuote);
                            }

                        } else {
                            layoutStickerQuote.setVisibility(View.GONE);
                            textStickerQuote.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            // Without a quote, the sticker is drawn with no frame or bubble background.
            frameStickerQuote.setVisibility(View.GONE);
            stickerFrame.setBackgroundResource(android.R.color.transparent);
        }
    }


    private void handleMsgTypeMsgOwn(final ChatMessageHolder holder, ChatMessage curMessage, final MsgContentBean msgContentBean) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        // Resets the size that a CUSTOM_STYLE message or the emoji doubling below may have left on
        // this reused view.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textHtmlMessageRight.setVisibility(View.GONE);
        if (curMessage.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }
        handleRightForwardedMsgUI(holder, curMessage, holder.textMessageFrameRight);
        handleQuoteMsg(holder, msgContentBean, true);
        if (msgContentBean.getParseMode().equals("HTML")) {
            holder.textMessageRight.setVisibility(View.GONE);
            holder.textHtmlMessageRight.setVisibility(View.VISIBLE);
            String htmlString = transferHtmlTag(msgContentBean.getMsg());
            // The flagged fromHtml overload exists from API 24 on. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                holder.textHtmlMessageRight.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.textHtmlMessageRight.setText(Html.fromHtml(htmlString));
            }
            handleHtmlBackground(holder, true);
        } else if (msgContentBean.getParseMode().equals("CUSTOM_STYLE")) {
            holder.textMessageRight.setText(msgContentBean.getMsg());
            holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
        } else if (msgContentBean.getLocationInfo() != null) {
            // If the location has a saved snapshot file, that file is shown. If it does not, a
            // live MapView is shown and its snapshot is written to the file, so later binds can
            // show the image.
            holder.mapViewLayoutRight.setVisibility(View.VISIBLE);
            // setMapLocation reads the position back from this tag.
            holder.mapViewRight.setTag(msgContentBean.getLocationInfo());
            File localFile = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
            String path = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
            File mapImageFile = new File(localFile, path);
            if (mapImageFile.exists()) {
                String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(mapImageFile.getAbsolutePath()).getBytes());
                Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                holder.mapImageViewRight.setVisibility(View.VISIBLE);
                if (bitmap != null) {
                    // A missing rounded copy is made from the cached bitmap with an 8dp corner,
                    // e.g. 16px at density 2.0.
                    String cornerKey = key + "_0_0";
                    Bitmap bitmapCorner = imageCache.getBitmapFromCache(cornerKey);
                    if (bitmapCorner == null) {
                        DisplayMetrics dm = SecureCommApplication.getContext().getResources().getDisplayMetrics();
                        int corner = (int) (8.0f * dm.density);
                        bitmapCorner = Tools.getRoundedCornerBitmap(bitmap, corner, false, false);
                    }

                    holder.mapImageViewRight.setImageBitmap(bitmapCorner);
                } else {
                    int nSizeWidth = holder.mapViewLayoutRight.getLayoutParams().width;
                    int nSizeHeight = holder.mapViewLayoutRight.getLayoutParams().height;

                    imageCache.newTask(context, holder.mapImageViewRight)
                            .executeOnExecutor(Executors.getInstance(), mapImageFile.getAbsolutePath(), String.valueOf(nSizeWidth),
                                    String.valueOf(nSizeHeight),
                                    String.valueOf(0), String.valueOf(0));
                }
            } else {
                // A MapView must get onCreate before getMapAsync will deliver a map.
                holder.mapViewRight.onCreate(null);
                holder.mapViewRight.setVisibility(View.VISIBLE);
                holder.mapViewRight.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        MapsInitializer.initialize(context);

                        holder.map = map;
                        setMapLocation(holder, true);
                        takeMapScreenShot(holder, mapImageFile.getAbsolutePath(), true);
                    }
                });

            }

            holder.textMessageFrameRight.setPadding(0, 0, 0, 0);
            holder.textMessageRight.setText(msgContentBean.getMsg());
            holder.textMessageRight.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
        } else {
            holder.textMessageRight.setText(msgContentBean.getMsg());
        }
        final String text = msgContentBean.getMsg();
        // A message of exactly two emoji-range chars is drawn double size
        if (text.length() > 0 && RegexUtil.isEmojiCharacter(text.charAt(0))) {
            // The count stops at 3 on the first character that is not a symbol or surrogate, or
            // once it passes 2. A single emoji outside the BMP is two surrogate chars and counts
            // 2, so it is doubled. Two such emoji are four chars, reach 3 and stay normal size.
            int emoticonCount = 0;
            for (int i = 0; i < text.length(); i++) {
                int type = Character.getType(text.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    emoticonCount++;
                    if (emoticonCount > 2) {
                        break;
                    }
                } else {
                    emoticonCount = 3;
                    break;
                }
            }
            if (emoticonCount == 2) {
                // getTextSize is in pixels, so a 16px text becomes 32px. This also doubles a
                // CUSTOM_STYLE size set above.
                final float textSize = holder.textMessageRight.getTextSize();
                final float emoji = textSize * 2;
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, emoji);

                // The bubble background is kept for the highlighted target message and for
                // forwarded or quoted messages, so only a plain, unhighlighted emoji message is
                // drawn without a bubble.
                if (!highLight || holder.message.getGlobalId() != targetGlobalId) {
                    if (msgContentBean.getForwardFrom().isEmpty() && !msgContentBean.isQuoteMsg()) {
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }

        checkKeywordAnimation(curMessage, msgContentBean.getMsg());
        /* Show Message Progress */
        int isSend = curMessage.getStatus();
        // Device values 3 and 4 replace the read status display with fixed icons, whatever the
        // message status is.
        if (curMessage.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (curMessage.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (isSend) {
                // sending
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    long checkDate = SyncTimeUtil.getTime() - curMessage.getTrTime();
                    // 900000 ms is 15 minutes. An unsent message older than that shows the failure
                    // icon and schedules no more refreshes.
                    if (checkDate > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // At most one delayed refresh is pending at a time. The refresh
                            // re-sorts, rebinds and so reaches this branch again, so a message
                            // stuck at status 0 re-arms a refresh every 10 s (10000 ms) until it
                            // passes the 15-minute cut-off or its status changes.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // For delivered read-to-delete messages the countdown is shown. Otherwise the
                    // read text is hidden.
                    if (curMessage.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(curMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                // read
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    if (curMessage.isReadToDeleteMsg()) {
                        holder.textRead.setText(curMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // Other status values only clear the text. The icon and its visibility keep
                // whatever this reused holder last showed.
                default:
                    holder.textRead.setText("");
                    break;
            }

        }



        //Show the preview of url and hyperlinks
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // Hidden first, so a reused row never shows the preview of an earlier message.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);

                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    // A message with links but an empty preview list shows no preview frame.
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            } else {
                // A message that has not been parsed yet gets no preview on this bind. It is
                // parsed here, and a true result records the message id in noLinkMsgMap, once per
                // id.
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }
    /**
     * Does nothing until the map is ready or when the view has no LatLng tag. Centres the map at
     * zoom 15 and adds one marker.
     */
    private void setMapLocation(ChatMessageHolder holder, boolean right) {
        if (holder.map == null) {
            return;
        }
        MapView mapView = right ? holder.mapViewRight : holder.mapViewLeft;
        LatLng location = (LatLng) mapView.getTag();
        if (location == null) {
            return;
        }

        holder.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        holder.map.addMarker(new MarkerOptions().position(location));
        holder.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The snapshot is requested only after the map has loaded, so the captured image includes the
     * map tiles. The JPEG is written at quality 80 over any existing file. If the write fails, the
     * bitmap is still shown, and the next bind falls back to the live map.
     */
    private void takeMapScreenShot(ChatMessageHolder holder, String imageFilePath, boolean right) {
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                ImageView mapImageView = right ? holder.mapImageViewRight : holder.mapImageViewLeft;
                MapView mapView = right ? holder.mapViewRight : holder.mapViewLeft;

                mapImageView.setImageBitmap(bitmap);
                mapImageView.setVisibility(View.VISIBLE);
                try (FileOutputStream out = new FileOutputStream(imageFilePath)) {
                    // Write a image to a file
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        holder.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                holder.map.snapshot(callback);
            }
        });
    }

    /**
     * The checks run in order, and at most one effect plays: birthday first, then love, then
     * Halloween. The Halloween effect also needs the per-account preference to be on.
     */
    private void checkKeywordAnimation(ChatMessage message, String msgContent) {
        if (!checkShowKeyword(message)) {
            return;
        }

        if (isBirthdayKeyword(msgContent)) {
            showLottieAnimation("birthday.json");
        } else if (isLoveKeyword(msgContent)) {
            showLottieAnimation("love.json");
        } else if (isHalloweenKeyword(msgContent)) {
            if (!PreferenceUtil.getInstance().getIsEnableHalloweenUi((account))) {
                return;
            }
            showSpecialEffectByLocale();
        }
    }

}
