package com.cymevia.securecomm.ui2.view.adapter;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for broadcast message rows. Messages sent by the account are laid out on the right, and
 * messages from others on the left.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {
    private static float defaultSize = -1;

    // Left & Right message's max width
    private int rightTextMaxWidthPx;
    private int leftTextMaxWidthPx;

    // Edit message text color
    private int textEditColor;
    private int textDefaultColor;

    // The activity of this adapter
    private BaseActivity context;

    /**
     * True while a delayed full refresh is pending for messages still being sent.
     */
    private boolean fNeedRefresh = false;

    // Main handler
    private Handler mHandler;

    // Highlight
    private boolean highLight;
    private long targetGlobalId;

    // Database manager
    private SecureCommDBManager mDBManager;
    private OnMediaClickListener mediaClickListener;
    private String account;

    /**
     * Hides both quote views for the given side. The left handler shows its quote again afterwards
     * when the message is a quote.
     */
    private void handleQuoteMsg(BroadcastMessageHolder holder, MsgContentBean msgBean, boolean right) {
        RelativeLayout frameQuote = (right ? holder.frameQuoteRight : holder.frameQuoteLeft);
        LinearLayout layoutQuoteRef = (right ? holder.layoutQuoteRight : holder.layoutQuoteLeft);

        layoutQuoteRef.setVisibility(View.GONE);
        frameQuote.setVisibility(View.GONE);
    }

    /**
     * Binds a text message sent by this account: text, emoji sizing, send and read state, and URL
     * previews.
     */
    private void handleMsgTypeMsgOwn(final BroadcastMessageHolder holder, BroadcastMessage message, final MsgContentBean msgBean) {
        // Text message
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        // Resets the size, lines, drawables and width first, because a recycled view may still
        // carry a doubled or custom size from another message.
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setVisibility(View.VISIBLE);

        // delText
        holder.textDelMessageRight.setVisibility(View.GONE);

        // Edit message
        if (message.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }

        // Forwarded message
        handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);

        // Quote message
        handleQuoteMsg(holder, msgBean, true);

        // Text content
        switch (msgBean.getParseMode()) {
            case "HTML":
                // From API 24 the flags put line breaks around block elements such as lists, divs,
                // quotes, paragraphs and headings. Older versions use the one-argument legacy
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageRight.setText
                            (Html.fromHtml(msgBean.getMsg(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                                    Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.textMessageRight.setText(Html.fromHtml(msgBean.getMsg()));
                }
                break;
            case "CUSTOM_STYLE":
                holder.textMessageRight.setText(msgBean.getMsg());
                holder.textMessageRight.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        msgBean.getCustomFontSize());
                break;
            default:
                holder.textMessageRight.setText(msgBean.getMsg());
                break;
        }

        // Double the text size when the message is a single emoji
        String msgWithoutTags = msgBean.getMsg();
        if (msgWithoutTags.length() > 0) {
            char firstChar = msgWithoutTags.charAt(0);
            if (RegexUtil.isEmojiCharacter(firstChar)) {
                // Only a message of exactly two chars that are each a surrogate or an OTHER_SYMBOL
                // is doubled. Any other char forces the count to 3, and a third symbol char stops
                // the loop. Example: one emoji stored as a surrogate pair gives 2 and is doubled.
                // A single BMP symbol gives 1, two pair-emoji give 3, and emoji plus a letter
                // gives 3, so none of these are doubled.
                int emojiCharCount = 0;
                for (int i = 0; i < msgWithoutTags.length(); i++) {
                    char curChar = msgWithoutTags.charAt(i);
                    int type = Character.getType(curChar);
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        emojiCharCount += 1;
                        if (emojiCharCount > 2) {
                            break;
                        }
                    } else {
                        emojiCharCount = 3;
                        break;
                    }
                }

                if (emojiCharCount == 2) {
                    // Doubles whatever size is current, so a CUSTOM_STYLE size set above is
                    // doubled too. Example: a 16 px size becomes 32 px.
                    float textSize = holder.textMessageRight.getTextSize();
                    textSize *= 2;
                    holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // Remove background
                    if (!(highLight && holder.message.getGlobalId() == targetGlobalId) &&
                            msgBean.getForwardFrom().isEmpty() &&
                            !msgBean.isQuoteMsg()) {
                        holder.textMessageFrameRight.setBackground(null);
                    }
                }
            }
        }

        // Send result
        switch (message.getFromDevice()) {
            // A fromDevice of 3 shows the schedule icon whatever the status is, and blanks the
            // read text.
            case 3:
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.textRead.setText("");
                holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                holder.imgProgress.setVisibility(View.VISIBLE);
                break;
            default:

                switch (message.getStatus()) {
                    case 0:
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.imgProgress.setVisibility(View.VISIBLE);
                        if (!GlobalData.getInstance(account).getHandlingBroadcastHashmap().containsKey(message.getId())) {
                            holder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
                            // Only one delayed refresh is pending at a time. After 10 s the flag
                            // clears and the whole list redraws, so a message still in the
                            // handling map is checked again and switches to the failure icon once
                            // it leaves the map.
                            if (!fNeedRefresh) {
                                fNeedRefresh = true;
                                mHandler.postDelayed(() -> {
                                    fNeedRefresh = false;
                                    notifyDataSetChanged();
                                }, 10000L);
                            }
                            holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        }
                        break;
                    // Status 1 also shows the remind image, then falls through into the status 2
                    // handling.
                    case 1:
                        holder.rightRemindImg.setVisibility(View.VISIBLE);
                    case 2:
                        holder.imgProgress.setVisibility(View.GONE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);

                            String timeLeft = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            holder.textRead.setText(timeLeft);
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                                    0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 3:
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            String timeLeft = message.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            holder.textRead.setText(timeLeft);
                        } else {
                            int memberCount = 0;
                            if (message.getReadMember() != null && !message.getReadMember().isEmpty()) {
                                // Read members are comma-separated. Example: "a,b,c" counts 3. A
                                // null or empty value counts 0.
                                memberCount = message.getReadMember().split(",").length;
                            }
                            holder.textRead.setText(" " + memberCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                        break;
                    default:
                        holder.textRead.setText("");
                        break;
                }
                break;
        }

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // The stored message is a JSON object that also carries the preview flags. The text
            // that links are taken from comes from msgBean, not from this raw string.
            String msg = holder.message.getMsg();

            JsonReader jsonReader = new JsonReader(new StringReader(msg));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();

            try {
                JsonElement jsonTree = jsonParser.parse(jsonReader);
                JsonObject asJsonObject = jsonTree.getAsJsonObject();
                holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

                //check ว่ามีการ check แล้วรึยัง
                if (checkMsgIsParsed(msg)) {
                    //เช็คอีกทีว่ามี link รึป่าว
                    if (checkMsgHasLink(msg)) {

                        holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);

                        // The database lookups run off the UI thread. The preview views are
                        // rebuilt on the UI thread, and old views are removed first so rebinding
                        // does not stack previews.
                        new Thread(() -> {
                            //ดึงข้อมูล link ออกมา
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(asJsonObject);
                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    holder.urlPreviewFrameLayoutRight.removeAllViews();
                                    addUrlPreviewLayout(holder.urlPreviewFrameLayoutRight, curUrlLinkList);
                                });
                            }
                        }).start();
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    //เช็ค url
                    //เช็ค ข้อมูลของ url ดูว่ามีมาลง db ยัง

                    List<String> links = Tools.extractLinks(msgBean.getMsg());
                    // The flag is written before the link check, so a message with no links is
                    // also marked as parsed and is not scanned again.
                    asJsonObject.addProperty("is_parsed", true);

                    if (links.size() != 0) {
                        asJsonObject.addProperty("has_url", true);
                        JsonObject jsonObject = generateUrlLinksJsonObject(holder.urlPreviewFrameLayoutRight, links);
                        // urlLinks is stored as a JSON string nested inside the message JSON, so
                        // readers must call getAsString and parse it again.
                        asJsonObject.addProperty("urlLinks", jsonObject.toString());
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                        asJsonObject.addProperty("has_url", false);
                    }

                    mDBManager.updateBroadcastMessageById(holder.message.getId(), asJsonObject.toString());
                }

            } catch (JsonSyntaxException jsonSyntaxException) {

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A missing key yields false. A value that cannot be read as a boolean is caught and also
     * yields false. A parse failure here is not caught and propagates to the caller.
     */
    private boolean checkMsgIsParsed(String msg) {
        boolean isParsed = false;
        JsonReader jsonReader = new JsonReader(new StringReader(msg));
        jsonReader.setLenient(true);

        JsonParser jsonParser = new JsonParser();

        JsonElement jsonTree = jsonParser.parse(jsonReader);
        JsonObject asJsonObject = jsonTree.getAsJsonObject();
        try {
            if (asJsonObject.has("is_parsed")) {
                isParsed = asJsonObject.get("is_parsed").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isParsed;
    }

    //เช็คว่าในข้อความมี link รึป่าว
    private boolean checkMsgHasLink(String msg) {
        boolean hasLink = false;
        JsonReader jsonReader = new JsonReader(new StringReader(msg));
        jsonReader.setLenient(true);

        JsonParser jsonParser = new JsonParser();

        JsonElement jsonTree = jsonParser.parse(jsonReader);
        JsonObject asJsonObject = jsonTree.getAsJsonObject();
        try {
            if (asJsonObject.has("has_url")) {
                hasLink = asJsonObject.get("has_url").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasLink;
    }

    //ดึง url ออกจาก jsonObject
    private List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(JsonObject jsonObject) {

        List<UrlPreviewLinksBean> curUrlLinkList = new ArrayList<>();

        // The keys are link0 through link(n-1), with n being the object's size. Example:
        // {"link0":"a.com","link1":"b.org"} gives two lookups. A missing key is looked up as "".
        if (jsonObject.has("urlLinks")) {

            // The value is itself a JSON text, so it is parsed a second time.
            String urlLinksString = jsonObject.get("urlLinks").getAsString();

            JsonReader jsonReader = new JsonReader(new StringReader(urlLinksString));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonTree = jsonParser.parse(jsonReader);
            JsonObject jObj = jsonTree.getAsJsonObject();

            for (int i = 0; i < jObj.size(); i++) {
                String linkName = "link" + i;

                String linkUrl = "";
                if (jObj.has(linkName)) {
                    linkUrl = jObj.get(linkName).getAsString();
                }
                // ดึงข้อมูลจาก database
                UrlPreviewLinksBean urlPreviewLinksBean = mDBManager.getUrlPreviewLinkByUrl(linkUrl);
                curUrlLinkList.add(urlPreviewLinksBean);
            }
        }
        return curUrlLinkList;
    }

    /**
     * Builds the link0 to link4 object for a message and starts preview fetches for links that are
     * not cached yet.
     */
    private JsonObject generateUrlLinksJsonObject(FrameLayout frameLayout, List<String> links) {
        JsonObject jsonObject = new JsonObject();
        TextCrawler textCrawler = new TextCrawler();

        // At most 5 links per message are recorded and previewed.
        int loopCount = 5;//จำกัด link ไว้แค่
        if (links.size() < 5) {
            loopCount = links.size();
        }
        for (int i = 0; i < loopCount; i++) {
            try {
                String linkName = "link" + i;
                String link = links.get(i);

                if (link.startsWith("http://")) {
                    link = link.replace("http://", "");
                } else if (link.startsWith("https://")) {
                    link = link.replace("https://", "");
                }

                LinkPreviewCallback linkPreviewCallback = new LinkPreviewCallback() {
                    @Override
                    public void onPre() {
                    }

                    @Override
                    public void onPos(SourceContent sourceContent, boolean isNull) {
                        // Only pages that have both a title and a description are saved. Pages
                        // without them never get a database row.
                        if (!sourceContent.getTitle().isEmpty() && !sourceContent.getDescription().isEmpty()) {
                            String urlSource = sourceContent.getUrl();
                            // The fetched URL is stripped the same way, so the saved row matches
                            // the key kept in urlLinks.
                            if (urlSource.startsWith("http://")) {
                                urlSource = urlSource.replace("http://", "");
                            } else if (urlSource.startsWith("https://")) {
                                urlSource = urlSource.replace("https://", "");
                            }
                            // A page may have no image
                            String imageUrl = sourceContent.getImages().isEmpty() ? ""
                                    : sourceContent.getImages().get(0);
                            //save เข้า database
                            mDBManager.saveUrlPreviewLinks(urlSource, sourceContent.getTitle(),
                                    sourceContent.getDescription(), imageUrl);

                            // Redrawing the list makes other rows that share this link pick up the
                            // new row.
                            notifyDataSetChanged();
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(jsonObject);

                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    frameLayout.removeAllViews();
                                    addUrlPreviewLayout(frameLayout, curUrlLinkList);
                                });
                            }
                        }
                    }
                };

                // Nothing is fetched for a link that already has a cached row. Otherwise both the
                // https and the http form are requested, and the callback may run for each.
                if (!mDBManager.checkUrlPreviewLinkIsExist(link)) {

                    String linkHttps = "https://" + link;
                    String linkHttp = "http://" + link;

                    textCrawler.makePreview(linkPreviewCallback, linkHttps);
                    textCrawler.makePreview(linkPreviewCallback, linkHttp);
                }


                jsonObject.addProperty(linkName, link);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return jsonObject;
    }

    private void addUrlPreviewLayout(FrameLayout frameLayout, List<UrlPreviewLinksBean> curUrlLinkList) {

        // UI components
        LinearLayout linearLayout = new LinearLayout(context);
        // All previews for a message are stacked in one vertical container, which is added to the
        // frame.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (UrlPreviewLinksBean bean : curUrlLinkList) {

            // Beans lacking a title or description are skipped, so the list may render no rows at
            // all.
            if (!bean.getUrlTitle().isEmpty() && !bean.getUrlDescription().isEmpty()) {
                View urlPreview = LayoutInflater
                        .from(context)
                        .inflate(R.layout.url_preview_layout, frameLayout, false);

                urlPreview.setOnClickListener(view4 -> {
                    String urlLink = bean.getUrlLink();
                    if (!(urlLink.startsWith("http://") || urlLink.startsWith("https://"))) {
                        urlLink = "http://" + urlLink;
                    }
                    mediaClickListener.onUrlPreviewClick(urlLink);
                });

                TextView urlPreviewTitle = urlPreview.findViewById(R.id.urlPreviewTitleTxt);
                TextView urlPreviewDescription = urlPreview.findViewById(R.id.urlPreviewDesTxt);
                ImageView urlPreviewImg = urlPreview.findViewById(R.id.urlPreviewImage);

                urlPreviewTitle.setText(bean.getUrlTitle());
                urlPreviewDescription.setText(bean.getUrlDescription());

                // Picture
                Tools.displayImageFromUrl(context, urlPreviewImg, bean.getImageUrl());

                // The image view is hidden when the bean has no image URL, because a page may have
                // no image.
                if (bean.getImageUrl().isEmpty()) {
                    urlPreviewImg.setVisibility(View.GONE);
                } else {
                    urlPreviewImg.setVisibility(View.VISIBLE);
                }

                // add to LinearLayout ใน linearlayout
                linearLayout.addView(urlPreview);
            }
        }

        frameLayout.addView(linearLayout);
    }


    private void handleMsgTypeMsg(final BroadcastMessageHolder holder, BroadcastMessage message, MsgContentBean msgBean) {
        // Text message
        showContentFrameByType(holder, holder.textMessageFrameLeft);
        enableDialogLeftFrame(holder, holder.textMessageFrameLeft);
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);
        holder.textMessageLeft.setVisibility(View.VISIBLE);

        // delText
        holder.textDelMessageLeft.setVisibility(View.GONE);

        // Edit message
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }

        // Forwarded message
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

        // Quote message
        handleQuoteMsg(holder, msgBean, false);
        // Runs after handleQuoteMsg has hidden the frame, so only quote messages show it again.
        if (msgBean.isQuoteMsg()) {
            // Set it visible
            holder.frameQuoteLeft.setVisibility(View.VISIBLE);
            holder.textQuoteTitleLeft.setText(msgBean.getQuoteDisplayName());
            holder.textQuoteContentLeft.setText(msgBean.getQuoteContent());
        } else {
            holder.frameQuoteLeft.setVisibility(View.GONE);
        }

        // Text content
        switch (msgBean.getParseMode()) {
            case "HTML":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textMessageLeft.setText
                            (Html.fromHtml(msgBean.getMsg(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                                    Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.textMessageLeft.setText(Html.fromHtml(msgBean.getMsg()));
                }
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgBean.getMsg());
                holder.textMessageLeft.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        msgBean.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(msgBean.getMsg());
                break;
        }

        // Double the text size when the message is a single emoji
        String msgWithoutTags = msgBean.getMsg();
        if (msgWithoutTags.length() > 0) {
            char firstChar = msgWithoutTags.charAt(0);
            if (RegexUtil.isEmojiCharacter(firstChar)) {
                // Same rule as the right side: only a count of exactly 2 enlarges the text.
                // Example: one surrogate-pair emoji is doubled, but a lone BMP symbol or any
                // letter is not.
                int emojiCharCount = 0;
                for (int i = 0; i < msgWithoutTags.length(); i++) {
                    char curChar = msgWithoutTags.charAt(i);
                    int type = Character.getType(curChar);
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        emojiCharCount += 1;
                        if (emojiCharCount > 2) {
                            break;
                        }
                    } else {
                        emojiCharCount = 3;
                        break;
                    }
                }

                if (emojiCharCount == 2) {
                    float textSize = holder.textMessageLeft.getTextSize();
                    textSize *= 2;
                    holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // Remove background
                    if (!(highLight && holder.message.getGlobalId() == targetGlobalId) &&
                            msgBean.getForwardFrom().isEmpty() &&
                            !msgBean.isQuoteMsg()) {
                        holder.textMessageFrameLeft.setBackground(null);
                    }
                }
            }
        }

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            String msg = holder.message.getMsg();
            JsonReader jsonReader = new JsonReader(new StringReader(msg));
            jsonReader.setLenient(true);

            JsonParser jsonParser = new JsonParser();
            try {
                JsonElement jsonTree = jsonParser.parse(jsonReader);
                JsonObject asJsonObject = jsonTree.getAsJsonObject();
                holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

                //check ว่ามีการ check แล้วรึยัง
                if (checkMsgIsParsed(msg)) {
                    //เช็คอีกทีว่ามี link รึป่าว
                    if (checkMsgHasLink(msg)) {

                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);

                        new Thread(() -> {
                            //ดึงข้อมูล link ออกมา
                            List<UrlPreviewLinksBean> curUrlLinkList = getUrlPreviewLinksBeanList(asJsonObject);
                            if (curUrlLinkList.size() > 0) {
                                context.runOnUiThread(() -> {
                                    holder.urlPreviewFrameLayoutLeft.removeAllViews();
                                    addUrlPreviewLayout(holder.urlPreviewFrameLayoutLeft, curUrlLinkList);
                                });
                            }
                        }).start();
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                } else {
                    //เช็ค url
                    //เช็ค ข้อมูลของ url ดูว่ามีมาลง db ยัง

                    List<String> links = Tools.extractLinks(msgBean.getMsg());
                    asJsonObject.addProperty("is_parsed", true);

                    if (links.size() != 0) {
                        asJsonObject.addProperty("has_url", true);
                        JsonObject jsonObject = generateUrlLinksJsonObject(holder.urlPreviewFrameLayoutLeft, links);
                        asJsonObject.addProperty("urlLinks", jsonObject.toString());
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                        asJsonObject.addProperty("has_url", false);
                    }

                    mDBManager.updateBroadcastMessageById(holder.message.getId(), asJsonObject.toString());
                }

            } catch (JsonSyntaxException jsonSyntaxException) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleMsgTypeCallOwn(final BroadcastMessageHolder holder, BroadcastMessage message) {
        showContentFrameByType(holder, holder.textMessageFrameRight);

        // Forwarded message
        holder.textForwardFrameRight.setVisibility(View.GONE);

        //Url
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        // Text
        SpannableStringBuilder builder
                = new SpannableStringBuilder();
        // Each case prepends one space, and the ImageSpan at range 0 to 1 draws its icon in place
        // of that space.
        switch (message.getStatus()) {
            case 0:
                // VOIP_CANCEL
                builder.append(" ").append(context.getString(R.string.call_history_canceled));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 1:
                // VOIP_DECLINE;
                builder.append(" ").append(context.getString(R.string.call_history_declined));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 2:
                // VOIP_MISS_CALL;
                builder.append(" ").append(context.getString(R.string.call_history_missed));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 3:
                // VOIP_NO_ANSWER;
                builder.append(" ").append(context.getString(R.string.call_history_no_answer));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_cancelled),
                        0, 1, 0);
                break;
            case 4:
                // VOIP_COMPLETE;
                builder.append(" ").append(getCountDownString(Long.parseLong(message.getMsg())));
                builder.setSpan(new ImageSpan(context, R.drawable.recording_call),
                        0, 1, 0);
                break;
            default:
                break;
        }
        holder.textMessageRight.setText(builder);
    }

    private void handleMsgTypeCall(final BroadcastMessageHolder holder) {
        showContentFrameByType(holder, holder.textMessageFrameLeft);

        // Quote message
        holder.frameQuoteLeft.setVisibility(View.GONE);

        // Forwarded message
        holder.textForwardFrameLeft.setVisibility(View.GONE);

        //Url
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        // Text
        SpannableStringBuilder builder
                = new SpannableStringBuilder();
        // Incoming call rows always show empty text.
        holder.textMessageLeft.setText(builder);
    }

}
