package com.cymevia.securecomm.ui2.view.adapter;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ShareOldMessageActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ShareOldMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    private ShareOldMessageActivity mChatRoomActivity;
    private OnMediaClickListener mediaClickListener;
    private int leftTextMaxWidthPx;
    private JsonParser jsonParser;
    private long targetGlobalId;
    private boolean highLight;
    private int textEditColor;
    private int textDefaultColor;
    private String account;
    private SecureCommDBManager mDBManager;
    private static float defaultSize = -1.0f;

    /**
     * Reads the boolean "is_parsed" from the message JSON. A missing or non-boolean value gives
     * false, but a parse error or a root that is not an object is thrown to the caller.
     */
    private boolean checkMsgIsParsed(String remoteMsg) {
        JsonReader reader = new JsonReader(new StringReader(remoteMsg));
        reader.setLenient(true);
        JsonElement rootJsonElement = new JsonParser().parse(reader);
        JsonObject messageContentOfRoot = rootJsonElement.getAsJsonObject();

        boolean isParsed = false;
        try {
            if (messageContentOfRoot.has("is_parsed")) {
                isParsed = messageContentOfRoot.get("is_parsed").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isParsed;
    }

    /**
     * Reads the boolean "has_url" the same way, with the same false default and the same thrown
     * parse errors.
     */
    private boolean checkMsgHasLink(String remoteMsg) {
        JsonReader reader = new JsonReader(new StringReader(remoteMsg));
        reader.setLenient(true);
        JsonElement rootJsonElement = new JsonParser().parse(reader);
        JsonObject messageContentOfRoot = rootJsonElement.getAsJsonObject();

        boolean isExist = false;
        try {
            if (messageContentOfRoot.has("has_url")) {
                isExist = messageContentOfRoot.get("has_url").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * "urlLinks" holds a JSON string that is parsed again. Its keys are expected to be
     * link0..link(n-1); a missing key is looked up as an empty string.
     */
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject parentJsonObject) {
        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = new ArrayList<>();

        if (parentJsonObject.has("urlLinks")) {
            String urlLinks = parentJsonObject.get("urlLinks").getAsString();
            JsonReader reader = new JsonReader(new StringReader(urlLinks));
            reader.setLenient(true);
            JsonElement jsonElement = new JsonParser().parse(reader);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The loop runs over the key count, so a gap in the numbering skips the last link.
            for (int i = 0; i < jsonObject.size(); i++) {
                String mKey = "link" + i;
                String mUrlLink = "";
                if (jsonObject.has(mKey))
                    mUrlLink = jsonObject.get(mKey).getAsString();
                UrlPreviewLinksBean bean = mDBManager.getUrlPreviewLinkByUrl(mUrlLink);
                urlPreviewLinksBeanList.add(bean);
            }
        }

        return urlPreviewLinksBeanList;
    }

    /**
     * Builds a JSON object of scheme-less links keyed link0, link1, and so on, and starts a
     * preview fetch for each link not yet stored.
     */
    private JsonObject generateUrlLinksJsonObject(FrameLayout previewContainerView, List<String> urlLinkList) {
        JsonObject urlLinksJsonObject = new JsonObject();

        // At most 5 links get a preview
        int count;
        if (urlLinkList.size() < 5)
            count = urlLinkList.size();
        else
            count = 5;

        TextCrawler textCrawler = new TextCrawler();
        for (int i = 0; i < count; i++) {
            try {
                String mKey = "link" + i;
                String mUrlLink = urlLinkList.get(i);
                if (mUrlLink.startsWith("http://"))
                    mUrlLink = mUrlLink.replace("http://", "");
                else if (mUrlLink.startsWith("https://"))
                    mUrlLink = mUrlLink.replace("https://", "");

                LinkPreviewCallback callback = new LinkPreviewCallback() {
                    @Override
                    public void onPre() {

                    }

                    @Override
                    public void onPos(SourceContent sourceContent, boolean b) {
                        // Only a preview with both a title and a description is saved; anything
                        // else is dropped without retry.
                        if (!sourceContent.getTitle().isEmpty() && !sourceContent.getDescription().isEmpty()) {
                            // The scheme is stripped again so the saved key matches the
                            // scheme-less link used for lookups.
                            String url = sourceContent.getUrl();
                            if (url.startsWith("http://"))
                                url = url.replace("http://", "");
                            else if (url.startsWith("https://"))
                                url = url.replace("https://", "");

                            String title = sourceContent.getTitle();
                            String description = sourceContent.getDescription();
                            String imageUrl = sourceContent.getImages().isEmpty() ? "" : sourceContent.getImages().get(0);

                            mDBManager.saveUrlPreviewLinks(url, title, description, imageUrl);
                            notifyDataSetChanged();

                            // This reads urlLinksJsonObject as it stands when the callback runs,
                            // so it sees only the keys added by then.
                            List<UrlPreviewLinksBean> RealUrlPreviewLinksBeanList = getUrlPreviewLinksBeanList(urlLinksJsonObject);
                            if (RealUrlPreviewLinksBeanList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    previewContainerView.removeAllViews();
                                    addUrlPreviewLayout(previewContainerView, RealUrlPreviewLinksBeanList);
                                });
                            }
                        }
                    }
                };

                if (!mDBManager.checkUrlPreviewLinkIsExist(mUrlLink)) {
                    String mHttpsUrlLink = "https://" + mUrlLink;
                    String mHttpUrlLink = "http://" + mUrlLink;
                    // Both schemes are requested because the link is stored without one; the same
                    // callback may then fire twice and save the preview twice.
                    textCrawler.makePreview(callback, mHttpsUrlLink);
                    textCrawler.makePreview(callback, mHttpUrlLink);
                }

                // The key is added even when a preview already exists, so the object lists every
                // link tried, in order.
                urlLinksJsonObject.addProperty(mKey, mUrlLink);
            } catch (JsonSyntaxException e) {
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return urlLinksJsonObject;
    }

    /**
     * Adds one vertical list of preview cards. Items without both a title and a description are
     * skipped, so the list may be empty.
     */
    private void addUrlPreviewLayout(FrameLayout container, List<UrlPreviewLinksBean> urlPreviewLinksBeanList) {
        LinearLayout previewContainerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewContainerLayout.setLayoutParams(p);
        previewContainerLayout.setOrientation(LinearLayout.VERTICAL);

        for (UrlPreviewLinksBean item : urlPreviewLinksBeanList) {
            if (!item.getUrlTitle().isEmpty() && !item.getUrlDescription().isEmpty()) {
                View previewLayout = LayoutInflater.from(context).inflate(R.layout.url_preview_layout, container, false);
                previewLayout.setOnClickListener(view -> {
                    String mUrlLink = item.getUrlLink();
                    if (!mUrlLink.startsWith("http://") && !mUrlLink.startsWith("https://"))
                        mUrlLink = "http://" + mUrlLink;
                    mediaClickListener.onUrlPreviewClick(mUrlLink);
                });

                TextView urlPreviewTitleTxt = previewLayout.findViewById(R.id.urlPreviewTitleTxt);
                TextView urlPreviewDesTxt = previewLayout.findViewById(R.id.urlPreviewDesTxt);
                ImageView urlPreviewImage = previewLayout.findViewById(R.id.urlPreviewImage);

                urlPreviewTitleTxt.setText(item.getUrlTitle());
                urlPreviewDesTxt.setText(item.getUrlDescription());

                Tools.displayImageFromUrl(context, urlPreviewImage, item.getImageUrl());

                // An empty image URL hides the image view, so no blank area is shown.
                if (item.getImageUrl().isEmpty())
                    urlPreviewImage.setVisibility(View.GONE);
                else
                    urlPreviewImage.setVisibility(View.VISIBLE);

                previewContainerLayout.addView(previewLayout);
            }
        }

        container.addView(previewContainerLayout);
    }

    private void handleMsgTypeMsg(ChatMessageHolder holder, ChatMessage message, MsgContentBean msgContentBean, View item) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        // The holder is reused, so size, line limit, drawables and widths are reset before
        // anything is set for this message.
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.replyFrame.setVisibility(View.GONE);

        String text;
        try {
            // Falls back to the raw message when it is not a JSON object with a string "msg".
            text = jsonParser.parse(message.getMsg()).getAsJsonObject().get("msg").getAsString();
        } catch (Exception e) {
            text = message.getMsg();
        }

        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        //>>> Forward handle Begin <<<
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        //>>> Forward handle End <<<

        //>>> quote/reply msg handle begin <<<
        handleQuoteMsg(holder, msgContentBean, false);
        //>>> quote/reply msg handle End <<<

        switch (msgContentBean.getParseMode()) {
            // HTML is rendered with compact mode where supported; older platforms use the
            // single-argument form.
            case "HTML":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageLeft.setText(Html.fromHtml(msgContentBean.getMsg(), Html.FROM_HTML_MODE_COMPACT |
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
                } else {
                    holder.textMessageLeft.setText(Html.fromHtml(msgContentBean.getMsg()));
                }
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                break;
        }

        //>>> double sized emoji Begin <<<
        if (text.length() > 0 && RegexUtil.isEmojiCharacter(text.charAt(0))) {
            int emojiCount = 0;
            for (int i = 0; i < text.length(); i++) {
                int mode = Character.getType(text.charAt(i));
                if (mode != Character.SURROGATE && mode != Character.OTHER_SYMBOL) {
                    emojiCount = 3;
                    break;
                }

                if (++emojiCount > 2) {
                    break;
                }
            }
            // Only exactly two symbol chars count: one emoji made of a surrogate pair, or two
            // single-char symbols. Any other char sets the count to 3, and a third char pushes it
            // past 2.
            if (emojiCount == 2) {
                // This doubles the size already set above, so a CUSTOM_STYLE size is doubled too.
                // For example, 16px becomes 32px.
                float size = holder.textMessageLeft.getTextSize() * 2.0f;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // A highlighted target message keeps its background, and so do forwarded and
                // quoted ones, which need their frame.
                if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                    // keep the background of the highlighted message
                } else if (msgContentBean.getForwardFrom().isEmpty() && !msgContentBean.isQuoteMsg()) {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }
        //>>> double sized emoji End <<<
        checkKeywordAnimation(message, text);

        //>>> handle replyKeyboard/Button <<<
        try {
            JsonObject rootObj = jsonParser.parse(message.getMsg()).getAsJsonObject();

            if (rootObj.has("reply_markup")) {
                JsonObject replyMarkupObj = rootObj.get("reply_markup").getAsJsonObject();
                JsonArray actionsArray = replyMarkupObj.get("actions").getAsJsonArray();

                // There are exactly six button slots, found by the ids replyBtnFrame1..6 and
                // replyBtn1..6; actions past the sixth are ignored.
                for (int i = 0; i < 6; i++) {
                    Resources res = item.getResources();
                    int indexNumber = i + 1;
                    LinearLayout replyBtnFrame = item.findViewById(res.getIdentifier("replyBtnFrame" + indexNumber, "id", context.getPackageName()));

                    // Unused slots are hidden, so a recycled row never shows buttons from an
                    // earlier message.
                    if (i < actionsArray.size()) {
                        JsonObject actionObj = actionsArray.get(i).getAsJsonObject();
                        String type = actionObj.get("type").getAsString();
                        String label = actionObj.get("label").getAsString();

                        // Only uri, postback, open_web and open_text_input carry data; any other
                        // type sends an empty string.
                        String data = "";
                        if (type.equals("uri")) {
                            data = actionObj.get("uri").getAsString();
                        } else if (type.equals("postback")
                                || type.equals("open_web")
                                || type.equals("open_text_input")) {
                            data = actionObj.get("data").getAsString();
                        }

                        Button replyBtn = item.findViewById(item.getResources().getIdentifier("replyBtn" + indexNumber, "id", context.getPackageName()));
                        replyBtn.setText(label);
                        String finalData = data;
                        replyBtn.setOnClickListener(view -> {
                            if (mediaClickListener != null) {
                                mediaClickListener.onReplyClick(type, finalData, label);
                            }
                        });

                        replyBtnFrame.setVisibility(View.VISIBLE);
                    } else {
                        replyBtnFrame.setVisibility(View.GONE);
                    }
                }

                // The button row is at least as wide as the message text, so the buttons do not
                // shrink below the bubble.
                holder.replyFrame.setMinimumWidth(getTextWidth(holder.textMessageLeft.getText().toString(), holder.textMessageLeft.getTextSize()));
                holder.replyFrame.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.replyFrame.setVisibility(View.GONE);
        }

        //>>> handle urlPreview <<<
        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // The preview starts hidden and is shown only when the message was parsed, has a link
            // and yields at least one stored preview.
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);

                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutLeft(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                }
            }
        }
    }

    private void handleMsgTypeCallOwn(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);

        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.frameQuoteRight.setVisibility(View.GONE);
        holder.framePostCommentRight.setVisibility(View.GONE);

        holder.textRead.setVisibility(View.INVISIBLE);
        holder.imgProgress.setVisibility(View.GONE);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        holder.textForwardFrameRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // Call status: 0 canceled, 1 declined, 2 missed, 3 no answer, 4 answered (message holds the duration)
        String text = "";
        // Any other status leaves the text empty and keeps whatever drawable the reused view had.
        switch (message.getStatus()) {
            case 2:
                text = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                text = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 0:
                text = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                // For an answered call the message body is the duration. A body that is not a
                // number throws here.
                long countdown = Long.parseLong(message.getMsg());
                text = Tools.getCountDownString(countdown);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
            case 3:
                text = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
        }

        holder.textMessageRight.setTextColor(textDefaultColor);
        holder.textMessageRight.setText(text);
    }

    private void handleMsgTypeCall(ChatMessageHolder holder, ChatMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);

        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        // Call status: 0 canceled, 1 declined, 2 missed, 3 no answer, 4 answered (message holds the duration)
        String text = "";
        switch (message.getStatus()) {
            case 2:
                text = mChatRoomActivity.getString(R.string.call_history_missed);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 1:
                text = mChatRoomActivity.getString(R.string.call_history_declined);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 0:
                text = mChatRoomActivity.getString(R.string.call_history_canceled);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
            case 4:
                // Same rule as for own calls: the body must be a number for an answered call.
                long countdown = Long.parseLong(message.getMsg());
                text = Tools.getCountDownString(countdown);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_call, 0, 0, 0);
                break;
            case 3:
                text = mChatRoomActivity.getString(R.string.call_history_no_answer);
                holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_cancelled, 0, 0, 0);
                break;
        }

        holder.textMessageLeft.setTextColor(textDefaultColor);
        holder.textMessageLeft.setText(text);
    }

    /**
     * Returns true when the image frame was widened to the minimum so the text fits. The caller
     * then treats the text width as empty.
     */
    private boolean handleImageAndTextWidth(boolean isRight, ChatMessageHolder holder, ChatMessage message, int textLength, int imageWidth) {
        boolean emptyTextWidth = false;

        RelativeLayout imageFrame;
        TextView imageMsg;
        if (isRight) {
            imageFrame = holder.imageDetailFrameRightLayout;
            imageMsg = holder.imageMsgRight;
        } else {
            imageFrame = holder.imageDetailFrameLeftLayout;
            imageMsg = holder.imageMsgLeft;
        }

        float scale = context.getResources().getDisplayMetrics().density;
        // The minimum is 234dp in pixels. For example, at density 2.0 it is 468px.
        int minWidthPx = (int) (234 * scale);

        // The frame is widened only when the image is narrower than both the text and the minimum.
        // Otherwise the image keeps its own width.
        if (imageWidth < textLength && imageWidth < minWidthPx) {
            imageFrame.getLayoutParams().width = minWidthPx;
            imageMsg.getLayoutParams().width = minWidthPx;

            int type = getForwardType(message);
            // Type 0 gets the gray dialog frame; any other forward type gets the image background
            // color.
            if (type == 0) {
                imageFrame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                imageFrame.setBackgroundResource(R.color.imageMsgBackground);
            }
            emptyTextWidth = true;
        } else {
            imageFrame.getLayoutParams().width = imageWidth;
            imageFrame.setBackgroundResource(R.color.transparent);
            imageMsg.getLayoutParams().width = imageWidth;
        }

        return emptyTextWidth;
    }

}
