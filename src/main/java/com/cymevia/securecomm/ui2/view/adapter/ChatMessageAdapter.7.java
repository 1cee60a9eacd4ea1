package com.cymevia.securecomm.ui2.view.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessageAdapter extends BaseMessageAdapter {

    /**
     * Static, so all adapter instances share it. It is applied as a px size.
     */
    private static float defaultSize = -1;
    private ImageCache imageCache;
    private JsonParser jsonParser;
    private DefaultChatRoomActivity mChatRoomActivity;
    private EventListener listener;
    private OnMediaClickListener mediaClickListener;
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    /**
     * Maps a message id to the message text at the time parseMsg returned true for it.
     */
    private HashMap<Long,String> noLinkMsgMap = new HashMap<>();
    private BaseActivity context;
    private int textDefaultColor;
    private int textEditColor;
    private int PADDING_BUBBLE;
    private int leftTextMaxWidthPx;
    private String account;

    // For highlight feature
    private boolean highLight;
    private long targetGlobalId;

    // 網址預覽
    private SecureCommDBManager mDBManager;

    /**
     * Returns true at most once per message id. Both the id list and the message flag are set, so
     * rebinding the same row does not replay the effect.
     */
    private boolean checkShowKeyword(ChatMessage message) {

        // check for keyword
        if (message.getNeedCheckedKeyword() == 0)
            return false;
        if (checkedKeywordList.contains(message.getId()))
            return false;

        checkedKeywordList.add(message.getId());
        message.setNeedCheckedKeyword(0);

        return true;
    }

    /**
     * Plain case-sensitive substring match, and the first hit ends the loop. The birthday and
     * Halloween checks below work the same way.
     */
    private boolean isLoveKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_LOVE;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private boolean isBirthdayKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_BIRTHDAY;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private boolean isHalloweenKeyword(String msg) {
        boolean detected = false;

        String[] keywords = ConstantUtil.KEYWORDS_HALLOWEEN;
        for (String keyword : keywords) {
            if (msg.contains(keyword)) {

                detected = true;
                break;
            }
        }
        return detected;
    }

    private void showLottieAnimation(String resName) {
        listener.onShowLottieAnimation(resName);
    }

    private void showSpecialEffect(String resName) {
        listener.onShowSpecialEffect(resName);
    }

    /**
     * Locale 1 picks the tw_ files and every other locale the en_ files. A random value outside
     * 1..3 leaves resName empty, and that is still passed on.
     */
    private void showSpecialEffectByLocale() {
        int n = Tools.getRandomNumber(1, 3);
        String resName = "";
        if (AppLanguageModel.getCurrentLocale() == 1) {
            switch (n) {
                case 1:
                    resName = "tw_halloween01.json";
                    break;
                case 2:
                    resName = "tw_halloween02.json";
                    break;
                case 3:
                    resName = "tw_halloween03.json";
                    break;
            }
        } else {
            switch (n) {
                case 1:
                    resName = "en_halloween01.json";
                    break;
                case 2:
                    resName = "en_halloween02.json";
                    break;
                case 3:
                    resName = "en_halloween03.json";
                    break;
            }
        }
        listener.onShowSpecialEffect(resName);
    }

    /**
     * Parsing runs outside the try, so input that is not a JSON object throws to the caller. Only
     * reading is_parsed falls back to false.
     */
    private boolean checkMsgIsParsed(String jsonStr){
        boolean isParsed =false;
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        reader.setLenient(true);
        JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
        try {
            if (object.has("is_parsed")) {
                isParsed = object.get("is_parsed").getAsBoolean();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isParsed;
    }

    private boolean checkMsgHasLink(String jsonStr){
        boolean hasLink =false;
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        reader.setLenient(true);
        JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
        try {
            if (object.has("has_url")) {
                hasLink = object.get("has_url").getAsBoolean();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return hasLink;
    }

    /**
     * Links are read as keys link0..link(n-1), where n is the object's size. For
     * {"link1":..,"link2":..}, link0 is looked up with "" and link2 is never read. The list always
     * holds n entries, whatever the lookup returns.
     */
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject object){
        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = new ArrayList<>();
        if (object.has("urlLinks")){
            String urlLinks = object.get("urlLinks").getAsString();
            JsonReader reader = new JsonReader(new StringReader(urlLinks));
            reader.setLenient(true);
            JsonObject urlObject = new JsonParser().parse(reader).getAsJsonObject();
            for (int i = 0 ; i < urlObject.size(); i++ ){
                String linkKey = "link"+i;
                String linkValue = "";
                if (urlObject.has(linkKey))
                 linkValue = urlObject.get(linkKey).getAsString();
                UrlPreviewLinksBean urlPreviewLinksBean = mDBManager.getUrlPreviewLinkByUrl(linkValue);
                urlPreviewLinksBeanList.add(urlPreviewLinksBean);
            }
        }
        return urlPreviewLinksBeanList;
    }

    private void handleMsgTypeMsg(ChatMessageHolder holder, ChatMessage message, MsgContentBean bean, View v) {
        // The holder is recycled, so every left-side view this type may touch is reset before
        // content is applied.
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);

        // Falls back to the raw stored string when it is not JSON or has no "msg" field. This
        // value drives only emoji sizing and keyword effects.
        String msg = message.getMsg();
        try {
            JsonElement jsonElement = jsonParser.parse(message.getMsg());
            msg = jsonElement.getAsJsonObject().get("msg").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        handleQuoteMsg(holder, bean, false);

        switch (bean.getParseMode()) {
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(bean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, bean.getCustomFontSize());
                break;
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                String html = transferHtmlTag(bean.getMsg());

                // The flags overload of Html.fromHtml exists only from API 24. Older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(html));
                }

                handleHtmlBackground(holder, false);
                break;

            default:
                if (bean.getLocationInfo() != null) {

                    holder.mapViewLayoutLeft.setVisibility(View.VISIBLE);
                    holder.mapViewLeft.setTag(bean.getLocationInfo());

                    // A saved screenshot of the location, kept in the main account's private media
                    // dir, is shown instead of a live map when the file exists.
                    File dir = SecureCommApplication.getContext().
                            getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
                    File image = new File(dir, Tools.getLocationImagePath(bean.getLocationInfo()));
                    if (image.exists()){
                        // The cache key is the Base64 of the file's absolute path. The rounded
                        // variant below appends "_0_0" to it.
                        String cacheKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(image.getAbsolutePath()).getBytes());
                        Bitmap mapImage = ImageCache.getInstance().getBitmapFromCache(cacheKey);
                        holder.mapImageViewLeft.setVisibility(View.VISIBLE);

                        if (mapImage == null) {
                            int width = holder.mapViewLayoutLeft.getLayoutParams().width;
                            int height = holder.mapViewLayoutLeft.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewLeft).executeOnExecutor(Executors.getInstance(),
                                    image.getAbsolutePath(), String.valueOf(width), String.valueOf(height), String.valueOf(0), String.valueOf(0));
                        } else {
                            String cacheKey1 = cacheKey + "_" + String.valueOf(0) + "_" + String.valueOf(0);
                            Bitmap photo = imageCache.getBitmapFromCache(cacheKey1);
                            if (photo == null) {
                                float dpi = SecureCommApplication.getContext().getResources().getDisplayMetrics().density;
                                // Corner radius is 8dp, for example 24px at density 3.0.
                                photo = Tools.getRoundedCornerBitmap(mapImage, (int)(8 * dpi), false, false);
                                // do not save photo cache here
                            }
                            holder.mapImageViewLeft.setImageBitmap(photo);
                        }
                    } else {
                        // With no screenshot on disk, a live MapView is created. Once the map is
                        // ready, its screenshot is taken with the same path the branch above
                        // checks.
                        holder.mapViewLeft.onCreate(null);
                        holder.mapViewLeft.setVisibility(View.VISIBLE);
                        holder.mapViewLeft.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, false);
                                takeMapScreenShot(holder, image.getAbsolutePath(), false);
                            }
                        });
                    }

                    // For location messages the padding moves from the frame to the text, so the
                    // map can fill the bubble edge to edge.
                    holder.textMessageFrameLeft.setPadding(0, 0, 0, 0);
                    holder.textMessageLeft.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageLeft.setText(bean.getMsg());
                break;
        }

        // Emoji enlargement is decided on the text read from the "msg" field, not on the displayed
        // bean text. It only applies when that text starts with an emoji character.
        if (msg.length() > 0 && RegexUtil.isEmojiCharacter(msg.charAt(0))) {
            int emojiTotalLength = 0;
            for (int i = 0; i < msg.length(); i++) {
                // Counts UTF-16 chars, not code points. One emoji outside the BMP is a surrogate
                // pair and counts 2, so "😀" gives 2 and is enlarged. "😀😀" reaches 3 and stops, so
                // it stays normal size. Any char of another type sets 3, which also blocks
                // enlargement.
                int type = Character.getType(msg.charAt(i));
                if (type == 19 || type == 28) {
                    // 19:  Character.SURROGATE
                    // 28:  Character.OTHER_SYMBOL
                    emojiTotalLength++;
                    if (emojiTotalLength > 2) {
                        break;
                    }
                } else {
                    emojiTotalLength = 3;
                    break;
                }
            }

            // enlarge only when the text is exactly two such chars
            if (emojiTotalLength == 2) {
                // Doubles whatever size the switch above left, in px. That is defaultSize for
                // plain text, or the custom sp size already converted to px.
                float emojiTextSize = holder.textMessageLeft.getTextSize() * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiTextSize);
                // The bubble background is kept for the highlighted target message and for
                // forwarded or quoted messages. It is removed only for a plain enlarged emoji.
                if (highLight && holder.message.getGlobalId() == targetGlobalId) {

                } else if (!bean.getForwardFrom().isEmpty() || bean.isQuoteMsg()) {

                } else {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }

        checkKeywordAnimation(message, msg);

        try {
            JsonObject msgJson = jsonParser.parse(message.getMsg()).getAsJsonObject();

            if (msgJson.has("reply_markup")) {
                JsonObject replyMarkupJson = msgJson.get("reply_markup").getAsJsonObject();
                JsonArray replyActions = replyMarkupJson.get("actions").getAsJsonArray();

                // There are exactly six button slots, with ids replyBtnFrame1..6 resolved by name.
                // Actions past the sixth are ignored, and slots past the action count are hidden.
                for (int i = 0; i < 6; i++) {
                    LinearLayout btnFrame = v.findViewById(v.getResources().
                            getIdentifier("replyBtnFrame" + (i + 1), "id", context.getPackageName()));
                    if (i < replyActions.size()) {
                        final JsonObject replyAction = replyActions.get(i).getAsJsonObject();
                        final String type = replyAction.get("type").getAsString();
                        final String label = replyAction.get("label").getAsString();
                        // Action types other than uri and the four listed ones are sent to the
                        // click listener with empty data.
                        String buffer = "";

                        if (type.equals("uri")) {
                            buffer = replyAction.get("uri").getAsString();
                        } else if (type.equals("postback") ||
                                type.equals("open_web") ||
                                type.equals("open_text_input") ||
                                type.equals("open_qr_code_token")) {
                            buffer = replyAction.get("data").getAsString();
                        }
                        // Copied into a final local so the click lambda can capture it.
                        final String data = buffer;

                        Button btn = v.findViewById(v.getResources().
                                getIdentifier("replyBtn" + (i + 1), "id", context.getPackageName()));
                        btn.setText(label);
                        btn.setOnClickListener(view -> {
                            if (this.mediaClickListener != null) {
                                this.mediaClickListener.onReplyClick(type, data, label);
                            }
                        });

                        FrameLayout emptyFrame = v.findViewById(v.getResources().
                                getIdentifier("replyEmptyFrame" + (i + 1), "id", context.getPackageName()));
                        // A spacer follows every shown button except the last. With 3 actions,
                        // spacers 1 and 2 are visible and 3 is gone.
                        emptyFrame.setVisibility((i < replyActions.size()-1) ? View.VISIBLE : View.GONE);

                        btnFrame.setVisibility(View.VISIBLE);
                    } else {
                        btnFrame.setVisibility(View.GONE);
                    }
                }

                // Keeps the button row at least as wide as the message text above it.
                holder.replyFrame.setMinimumWidth(getTextWidth(holder.textMessageLeft.getText().toString(), holder.textMessageLeft.getTextSize()));
                holder.replyFrame.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.replyFrame.setVisibility(View.GONE);
        }

        // 網址預覽
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW){
            // The preview is hidden first, then shown only when the message is already parsed, has
            // a link and yields a non-empty list. On the first bind of an unparsed message it
            // stays hidden.
            if (!isBotSendHtml(bean, message)){
                holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())){
                    if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())){
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);
                        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                        if (urlPreviewLinksBeanList.size() > 0){
                            handleUrlPreviewLinkLayoutLeft(holder, urlPreviewLinksBeanList);
                        }else {
                            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                        }
                    }else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                }else {
                    if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                        // Each message id is recorded once, with the text it had when parseMsg
                        // returned true.
                        if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                            noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                        }
                    }
                }
            }
        }
    }

    private void handleMsgTypeCallOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);
        holder.textRead.setVisibility(View.INVISIBLE);
        holder.imgProgress.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        String msg = "";
        // Statuses 0 to 3 show a fixed string with the cancelled icon. Status 4 treats the message
        // body as a number for the countdown text and throws if it is not numeric. Any other
        // status leaves msg empty and keeps the drawable set by the previous bind.
        switch (message.getStatus()) {
            case 0:
                msg = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                msg = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 2:
                msg = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 3:
                msg = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                msg = Tools.getCountDownString(Long.parseLong(message.getMsg()));
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
        }

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(msg);
    }

    private void handleMsgTypeCall(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultSize);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        String msg = "";
        // Same status mapping as the right-side call record, applied to the left-side views.
        switch (message.getStatus()) {
            case 0:
                msg = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                msg = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 2:
                msg = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 3:
                msg = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                msg = Tools.getCountDownString(Long.parseLong(message.getMsg()));
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
        }

        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(msg);
    }

    private boolean handleImageAndTextWidth(boolean isRight, ChatMessageHolder holder, ChatMessage message, int maxWidth, int originalWidth) {
        boolean ret = false;

        RelativeLayout imageDetailFrameLayout = isRight ? holder.imageDetailFrameRightLayout : holder.imageDetailFrameLeftLayout;
        TextView imageMsg = isRight ? holder.imageMsgRight : holder.imageMsgLeft;

        // Default image-message width is 234dp, for example 468px at density 2.0.
        int defaultImageMsgWidth = (int)(234 * context.getResources().getDisplayMetrics().density);
        // Images wider than maxWidth or the default take their own width with a transparent
        // background, and the method returns false. Otherwise the default width and a background
        // chosen by forward type are applied, and it returns true.
        if (originalWidth > maxWidth || originalWidth > defaultImageMsgWidth) {
            imageDetailFrameLayout.getLayoutParams().width = originalWidth;
            imageDetailFrameLayout.setBackgroundResource(R.color.transparent);
            imageMsg.getLayoutParams().width = originalWidth;
        } else {
            imageDetailFrameLayout.getLayoutParams().width = defaultImageMsgWidth;
            imageMsg.getLayoutParams().width = defaultImageMsgWidth;
            if (getForwardType(message) == 0)
                imageDetailFrameLayout.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            else
                imageDetailFrameLayout.setBackgroundResource(R.color.imageMsgBackground);

            imageDetailFrameLayout.requestLayout();
            imageMsg.requestLayout();

            ret = true;
        }

        return ret;
    }
}
