package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Renders group chat rows. checkedKeywordList and noLinkMsgMap live as long as the adapter, so
 * what they record lasts across rebinds.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    private Handler mHandler;

    private static float defaultSize = -1;
    private int PADDING_BUBBLE;

    private int textDefaultColor;
    private int textEditColor;
    private int rightTextMaxWidthPx;
    private boolean fNeedRefresh = false;
    private HashMap<Long, Integer> messageReadCount = new HashMap<Long, Integer>();
    private boolean highLight= false;
    private long targetGlobalId;
    private String account;
    private EventListener listener;

    private ArrayList<Long> checkedKeywordList = new ArrayList<Long>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<Long, String>();

    private BaseActivity context;
    private ImageCache imageCache;

    /**
     * Binds the sender's own message on the right side. The holder may still carry another
     * message's state, so every property is reset before being set.
     */
    private void handleMsgTypeMsgOwn(final GroupChatMessageHolder holder, GroupChatMessage item, MsgContentBean msgContentBean) {

        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);


        // These resets keep a doubled emoji size or a custom font from carrying over to the next
        // message bound to this holder.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize); //Reset text size
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE); //Reset line number
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);  //Reset text drawable-end
        holder.textMessageRight.setMinWidth(0);  //Reset Min width
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx); //Reset Max width

        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textDelMessageRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textHtmlMessageRight.setVisibility(View.GONE);

        if (item.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }

        handleRightForwardedMsgUI(holder, item, holder.textMessageFrameRight);
        handleQuoteMsg(holder, msgContentBean, true);
        switch (msgContentBean.getParseMode()) {
            case "CUSTOM_STYLE":
                holder.textMessageRight.setText(msgContentBean.getMsg());
                // Sizes are in SP here, unlike the pixel reset above, so the custom size scales
                // with the system font setting.
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
            case "HTML":
                holder.textHtmlMessageRight.setVisibility(View.VISIBLE);
                holder.textMessageRight.setVisibility(View.GONE);
                String htmlText = transferHtmlTag(msgContentBean.getMsg());

                // The flags overload of fromHtml needs API 24 (N). Older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageRight.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                } else {
                    holder.textHtmlMessageRight.setText(Html.fromHtml(htmlText), TextView.BufferType.SPANNABLE);
                }

                handleHtmlBackground(holder, true);
                break;
            default:
                if (msgContentBean.getLocationInfo() != null) {
                    holder.mapViewLayoutRight.setVisibility(View.VISIBLE);
                    holder.mapViewRight.setTag(msgContentBean.getLocationInfo());
                    File imgDir = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), 0);
                    final String locationImageName = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
                    final File mapImage = new File(imgDir, locationImageName);
                    if(mapImage.exists()){
                        SecureKeyUtil.getInstance();
                        // The cache key is the Base64 of the snapshot file's absolute path. The
                        // same path always gives the same key.
                        String key = SecureKeyUtil.encodeMessageToBase64(String.valueOf(mapImage.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        holder.mapImageViewRight.setVisibility(View.VISIBLE);
                        if (bitmap == null) {
                            int cornerImageWidth = holder.mapViewLayoutRight.getLayoutParams().width;
                            int cornerImageHeight = holder.mapViewLayoutRight.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewRight).executeOnExecutor(Executors.getInstance(), mapImage.getAbsolutePath(), String.valueOf(cornerImageWidth), String.valueOf(cornerImageHeight), String.valueOf(0), String.valueOf(0));
                        } else {
                            // The suffix uses the same two zeros passed as the last task arguments
                            // above. For example, key "abc" gives "abc_0_0".
                            String cornerKey = key + "_" + String.valueOf(0) + "_" + String.valueOf(0);
                            Bitmap roundBitmap = imageCache.getBitmapFromCache(cornerKey);
                            if (roundBitmap == null) {
                                // The corner radius is 8dp in pixels. At density 2.0 that is 16
                                // px.
                                roundBitmap = Tools.getRoundedCornerBitmap(bitmap, (int) (8 * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), false, false);
                            }
                            holder.mapImageViewRight.setImageBitmap(roundBitmap);
                        }
                    }else{
                        // With no saved snapshot, a live MapView is shown. onCreate must run
                        // before getMapAsync. The ready callback takes a snapshot and writes it to
                        // mapImage, so later binds take the file branch.
                        holder.mapViewRight.onCreate(null);
                        holder.mapViewRight.setVisibility(View.VISIBLE);
                        holder.mapViewRight.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, true);
                                takeMapScreenShot(holder, mapImage.getAbsolutePath(), true);
                            }
                        });
                    }

                    holder.textMessageFrameRight.setPadding(0, 0, 0, 0);
                    holder.textMessageRight.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageRight.setText(msgContentBean.getMsg());
        }

        // A message is enlarged only if it is exactly two chars and both are OTHER_SYMBOL or
        // SURROGATE. A single emoji outside the BMP is one surrogate pair, so cnt is 2. Any other
        // char type, or a third symbol char, forces cnt to 3.
        String msg = msgContentBean.getMsg();
        //EMOJI
        if (msg.length() > 0) {
            if (RegexUtil.isEmojiCharacter(msg.charAt(0))) {
                int cnt = 0;
                for (int i = 0; i < msg.length(); i++) {
                    final int type = Character.getType(msg.charAt(i));
                    if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                        cnt++;
                        if (cnt > 2) {
                            break;
                        }
                    } else {
                        cnt = 3;
                        break;
                    }
                }
                if (cnt == 2) {
                    // This doubles the size already set in this bind, for example 42 px to 84 px.
                    // It does not grow on rebind because of the reset above.
                    holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * holder.textMessageRight.getTextSize());
                    if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                        //keep highlight bg
                    } else if ((!(!msgContentBean.getForwardFrom().isEmpty() || msgContentBean.isQuoteMsg()))) {
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }
        checkKeywordAnimation(item, msg);

        // fromDevice values 3 and 4 replace the read indicator with a fixed icon.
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
            // Statuses 1 to 3 show the read count or the burn timer, 0 shows the sending state,
            // and any other status only clears the text.
            switch (item.getStatus()) {
                case 1:
                case 2:
                case 3:
                    int count = getMessageReadCount(item);
                    if (count == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (item.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (item.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(item.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts are capped for display, so 150 shows as " 99+". The leading
                            // space separates the number from the drawable.
                            holder.textRead.setText(count > 99 ? " " + "99+" : " " + String.valueOf(count));
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }

                    }
                    break;
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Sending for more than 15 minutes counts as failed
                    if (SyncTimeUtil.getTime() - item.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // Only one 10-second refresh is pending at a time, whatever the number of
                        // sending rows. Each refresh rebinds them, so a still-sending row
                        // schedules the next one. A row switches to the failure icon once 15
                        // minutes have passed.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        // The preview starts hidden and is shown only for a parsed message with a link and a
        // non-empty list. An unparsed message is passed to parseMsg instead. When that returns
        // true, its id is recorded once.
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> list = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (list.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, list);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            } else {
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Returns silently until the map is ready and the view's tag holds the LatLng set during
     * binding.
     */
    private void setMapLocation(GroupChatMessageHolder holder, boolean isSelf) {
        if (null == holder.map) {
            return;
        }
        MapView mapView = isSelf ? holder.mapViewRight : holder.mapViewLeft;
        LatLng location = (LatLng) mapView.getTag();
        if (null == location) {
            return;
        }

        holder.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        holder.map.addMarker(new MarkerOptions().position(location));
        holder.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The snapshot is taken only after the map has loaded. The bitmap is shown and saved as JPEG
     * at quality 80. On an IOException the image stays shown but no file is written, so the next
     * bind loads the live map again.
     */
    private void takeMapScreenShot(GroupChatMessageHolder holder, String mapImagePath, boolean isSelf) {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                ImageView mapImageView = isSelf ? holder.mapImageViewRight : holder.mapImageViewLeft;
                MapView mapView = isSelf ? holder.mapViewRight : holder.mapViewLeft;
                mapImageView.setImageBitmap(bitmap);
                mapImageView.setVisibility(View.VISIBLE);
                try (FileOutputStream fos = new FileOutputStream(mapImagePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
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
     * Only one effect plays per message, checked in order: birthday, then love, then Halloween.
     * The Halloween effect also needs the per-account preference.
     */
    private void checkKeywordAnimation(GroupChatMessage item, String msg) {
        if (checkShowKeyword(item)) {
            if (isBirthdayKeyword(msg)) {
                showLottieAnimation("birthday.json");
            } else if (isLoveKeyword(msg)) {
                showLottieAnimation("love.json");
            } else if (isHalloweenKeyword(msg)) {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(account)) {
                    showSpecialEffectByLocale();
                }
            }
        }
    }

    /**
     * Gate so a message triggers keyword effects at most once. The id list blocks repeats in this
     * adapter, and clearing the item's flag blocks them elsewhere too.
     */
    private boolean checkShowKeyword(GroupChatMessage item) {
        if (item.getNeedCheckedKeyword() == 0) {
            return false;
        }
        if (checkedKeywordList.contains(item.getId())) {
            return false;
        } else {
            checkedKeywordList.add(item.getId());
            item.setNeedCheckedKeyword(0);
            return true;
        }
    }

    private boolean isLoveKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_LOVE) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBirthdayKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_BIRTHDAY) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isHalloweenKeyword(String msg) {
        for (String s : ConstantUtil.KEYWORDS_HALLOWEEN) {
            if (msg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private void showLottieAnimation(String fileName) {
        listener.onShowLottieAnimation(fileName);
    }

    private void showSpecialEffect(String url) {
        listener.onShowSpecialEffect(url);
    }

    /**
     * Language code 1 picks the tw_ files and any other code picks en_. A random number outside 1
     * to 3 leaves url empty.
     */
    private void showSpecialEffectByLocale() {
        String url = "";
        int randomNum = Tools.getRandomNumber(1, 3);
        int currentLanguageCode = AppLanguageModel.getCurrentLocale();

        if (currentLanguageCode == 1) {
            switch (randomNum) {
                case 1:
                    url = "tw_halloween01.json";
                    break;
                case 2:
                    url = "tw_halloween02.json";
                    break;
                case 3:
                    url = "tw_halloween03.json";
                    break;
            }
        } else {
            switch (randomNum) {
                case 1:
                    url = "en_halloween01.json";
                    break;
                case 2:
                    url = "en_halloween02.json";
                    break;
                case 3:
                    url = "en_halloween03.json";
                    break;
            }
        }

        listener.onShowSpecialEffect(url);
    }

    /**
     * Reads the is_parsed flag, which is false when the field is absent. A message that does not
     * parse to a JSON object throws from the parse, which sits outside the try.
     */
    private boolean checkMsgIsParsed(String msg){
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonObject element = new JsonParser().parse(reader).getAsJsonObject();
        boolean checkParsed = false;
        try{
            if(element.getAsJsonObject().has("is_parsed")){
                checkParsed = element.getAsJsonObject().get("is_parsed").getAsBoolean();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return checkParsed;
    }

    /**
     * Same rules as checkMsgIsParsed, applied to the has_url field.
     */
    private boolean checkMsgHasLink(String msg){
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonObject element = new JsonParser().parse(reader).getAsJsonObject();
        boolean hasLink = false;
        try{
            if(element.getAsJsonObject().has("has_url")){
                hasLink = element.getAsJsonObject().get("has_url").getAsBoolean();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return hasLink;
    }
}
