/*
 * Adds link previews to chat and group chat messages whose bodies are JSON objects, and reads them
 * back for display. getInstance keeps one object per account, and each object has its own
 * background thread. parseMsg extracts a message's links and either marks a link-free body as
 * parsed in memory or posts a ParseLinksRunnable to that thread. The runnable crawls the first
 * link and saves its preview row; through CallBackListener the stored body is then rewritten with
 * is_parsed, has_url and urlLinks, and a refresh event is queued. getUrlPreviewLinksBeanList and
 * getUrlPreviewLayout turn urlLinks back into preview rows and views, sharing a DataManager cache
 * that the runnable clears on every new save.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParseLinksUtil {
    public static final String TAG = ParseLinksUtil.class.getSimpleName();

    /**
     * Keyed by account string and filled lazily by getInstance; nothing in this class removes an
     * entry.
     */
    private static HashMap<String, ParseLinksUtil> instanceMap = new HashMap<>();

    /**
     * Ids of messages already passed to parseMsg; an id is added before the body is parsed and
     * never removed here, so each id is handled at most once per instance, even when parsing
     * throws.
     */
    private ArrayList<Long> isParsingMsgIdList = new ArrayList<>();
    /**
     * Group ids are kept apart so a one-to-one id and a group id with the same value don't block
     * each other.
     */
    private ArrayList<Long> isParsingGroupMsgIdList = new ArrayList<>();

    /**
     * Bound to mHandlerThread's looper, so posted runnables run one after another in post order on
     * that single thread.
     */
    private Handler mBackgroundHandler;

    private HandlerThread mHandlerThread;

    private String account;

    private ParseLinksUtil(String account) {
        startHandlerThread();
        this.account = account;
    }

    /**
     * Creates an instance when the account has no entry or maps to null, then returns the mapped
     * one, so two calls with "a" give the same object and the same background thread.
     */
    public static ParseLinksUtil getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            ParseLinksUtil instance = new ParseLinksUtil(account);
            instanceMap.put(account, instance);
        }
        return instanceMap.get(account);
    }

    /**
     * Returns true only when the body has no links; the flags are then set on the passed object
     * alone and nothing is written to the database here. It returns false for other types, for an
     * id already seen, for a queued crawl whose result arrives later through the callback, and for
     * any exception, such as a body that is not a JSON object.
     */
    public boolean parseMsg(Object tempObject) {
        final Object chatMessage = tempObject;
        // One-element arrays let the anonymous callback read and update these values, which plain
        // locals captured by an inner class cannot allow.
        final int[] currentUrlSize = {0};
        final String[] chatMessageMsg = new String[1];
        MsgContentBean msgContent;
        boolean isGroup;
        final long msgId;
        if (chatMessage instanceof ChatMessage) {
            isGroup = false;
            msgId = ((ChatMessage) chatMessage).getId();
            if (isParsingMsgIdList.contains(msgId)) {
                return false;
            }
            isParsingMsgIdList.add(msgId);
            chatMessageMsg[0] = ((ChatMessage) chatMessage).getMsg();
            msgContent = new MsgContentBean(chatMessageMsg[0], ((ChatMessage) chatMessage).getMsgType());
        } else if (chatMessage instanceof GroupChatMessage) {
            isGroup = true;
            msgId = ((GroupChatMessage) chatMessage).getId();
            if (isParsingGroupMsgIdList.contains(msgId)) {
                return false;
            }
            isParsingGroupMsgIdList.add(msgId);
            chatMessageMsg[0] = ((GroupChatMessage) chatMessage).getMsg();
            msgContent = new MsgContentBean(chatMessageMsg[0], ((GroupChatMessage) chatMessage).getMsgType());
        } else {
            return false;
        }

        final boolean[] finalIsGroup = {isGroup};
        try {
            JsonReader reader = new JsonReader(new StringReader(chatMessageMsg[0]));
            reader.setLenient(true);
            JsonParser parser = new JsonParser();
            // getAsJsonObject throws when the body is not a JSON object; the catch below then
            // returns false, with the id already recorded.
            final JsonObject oriJsonObject = parser.parse(reader).getAsJsonObject();
            // Links are taken from the MsgContentBean text rather than from the parsed JSON
            // object.
            final List<String> parseLinks = Tools.extractLinks(msgContent.getMsg());
            CallBackListener callBackListener = new CallBackListener() {
                @Override
                public void onParseSuccess(JsonObject urlLinksJsonObject) {
                    // Acts only when the reported link count has grown: the first report with one
                    // link moves currentUrlSize from 0 to 1, and a later report with the same
                    // count is ignored.
                    if (urlLinksJsonObject.size() > currentUrlSize[0]) {
                        currentUrlSize[0] = urlLinksJsonObject.size();
                        // Only the first extracted link is recorded, matching the runnable, which
                        // crawls at most one link.
                        SecureCommDBManager.getInstance(account).saveLinkMessages(parseLinks.get(0), msgId, finalIsGroup[0]);
                        ChatMessage chatMsg = null;
                        GroupChatMessage groupChatMessage = null;
                        if (chatMessage instanceof ChatMessage) {
                            // The message is reread and the update is dropped when its stored body
                            // no longer equals the body captured at queue time, so a changed body
                            // is not overwritten.
                            chatMsg = SecureCommDBManager.getInstance(account).getMessageById(((ChatMessage) chatMessage).getId());
                            if (!chatMsg.getMsg().equals(((ChatMessage) chatMessage).getMsg())) {
                                return;
                            }
                            chatMessageMsg[0] = chatMsg.getMsg();
                        } else if (chatMessage instanceof GroupChatMessage) {
                            groupChatMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(((GroupChatMessage) chatMessage).getId());
                            if (!groupChatMessage.getMsg().equals(((GroupChatMessage) chatMessage).getMsg())) {
                                return;
                            }
                            chatMessageMsg[0] = groupChatMessage.getMsg();
                        }
                        // The rebuilt body starts from the reread string, which at this point
                        // equals the captured one.
                        JsonReader reader = new JsonReader(new StringReader(chatMessageMsg[0]));
                        reader.setLenient(true);
                        JsonParser parser = new JsonParser();
                        JsonObject object = parser.parse(reader).getAsJsonObject();
                        object.addProperty("is_parsed", true);
                        if (urlLinksJsonObject.size() > 0) {
                            object.addProperty("has_url", true);
                            // urlLinks is stored as a JSON string inside the body, so readers must
                            // parse it a second time, as getUrlPreviewLinksBeanList does.
                            object.addProperty("urlLinks", urlLinksJsonObject.toString());
                        } else {
                            object.addProperty("has_url", false);
                        }
                        if (chatMessage instanceof ChatMessage) {
                            // The refresh topic needs the contact's account name, e.g.
                            // RefreshMessageContent + "/contact/" + accountName + "/" + globalId.
                            String accountName = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) chatMessage).getChatRoomId()).getAccountName();
                            SecureCommDBManager.getInstance(account).updateMessageById(msgId, object.toString());
                            MqttClientManager.getInstance(account).addEventQueue(account,
                                    MqttMessageUtil.RefreshMessageContent + "/contact/" + accountName + "/" + ((ChatMessage) chatMessage).getGlobalId(), "");

                        } else if (chatMessage instanceof GroupChatMessage) {
                            SecureCommDBManager.getInstance(account).updateGroupMessageById(msgId, object.toString());
                            // Group topics use the group id in place of the account name.
                            MqttClientManager.getInstance(account).addEventQueue(account,
                                    MqttMessageUtil.RefreshMessageContent + "/group/" + ((GroupChatMessage) chatMessage).getGroupId()
                                            + "/" + ((GroupChatMessage) chatMessage).getGlobalId(), "");
                        }
                    }
                }

                @Override
                public void onParseFail() {
                    // The failure is written from the body captured at queue time, and is dropped
                    // when the reread body differs, as on success.
                    oriJsonObject.addProperty("is_parsed", true);
                    oriJsonObject.addProperty("has_url", false);
                    if (chatMessage instanceof ChatMessage) {
                        if (!SecureCommDBManager.getInstance(account).getMessageById(msgId).getMsg().equals(((ChatMessage) chatMessage).getMsg())) {
                            return;
                        }
                        SecureCommDBManager.getInstance(account).updateMessageById(msgId, oriJsonObject.toString());
                    } else if (chatMessage instanceof GroupChatMessage) {
                        if (!SecureCommDBManager.getInstance(account).getGroupMessageById(msgId).getMsg().equals(((GroupChatMessage) chatMessage).getMsg())) {
                            return;
                        }
                        SecureCommDBManager.getInstance(account).updateGroupMessageById(msgId, oriJsonObject.toString());
                    }
                }
            };
            // With links present, the crawl runs on the background thread and the result is
            // written to the database later, so false is returned now.
            if (parseLinks.size() != 0) {
                doParseLinks(parseLinks, callBackListener);
                return false;
            } else {
                oriJsonObject.addProperty("is_parsed", true);
                oriJsonObject.addProperty("has_url", false);
                if (chatMessage instanceof ChatMessage) {
                    ((ChatMessage) chatMessage).setMsg(oriJsonObject.toString());
                } else if (chatMessage instanceof GroupChatMessage) {
                    ((GroupChatMessage) chatMessage).setMsg(oriJsonObject.toString());
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void doParseLinks(List<String> parseLinks, CallBackListener callBackListener) {
        // Because the single handler thread runs runnables in order, a crawl still waiting for its
        // callback holds back every crawl posted after it.
        mBackgroundHandler.post(new ParseLinksRunnable(account, parseLinks, callBackListener));
    }

    private static class ParseLinksRunnable implements Runnable {

        private List<String> parseLinks;
        private CallBackListener callBackListener;
        /**
         * Maps a tag such as "link0" to the URL exactly as extracted, scheme included.
         */
        private HashMap<String, String> tagLinkMap = new HashMap<>();
        /**
         * Collects tag-to-URL pairs and is handed by reference to each onParseSuccess call.
         */
        JsonObject urlLinksJsonObject = new JsonObject();
        private String account;
        /**
         * Set by run() and cleared by the crawler callback, which may run on another thread;
         * volatile makes the cleared value visible to the polling loop.
         */
        private volatile boolean isWaitingRes = false;

        ParseLinksRunnable(String account, List<String> parseLinks, CallBackListener callBackListener) {
            this.parseLinks = parseLinks;
            this.account = account;
            this.callBackListener = callBackListener;
        }

        @Override
        public void run() {
            TextCrawler textCrawler = new TextCrawler();
            // Caps the loop at one link: three extracted links give length 1, and an empty list
            // gives 0.
            int length = parseLinks.size() > 1 ? 1 : parseLinks.size();
            for (int i = 0; i < length; i++) {
                try {
                    // Tags "link0", "link1" and so on are the keys getUrlPreviewLinksBeanList
                    // later looks up.
                    final String tag = "link" + i;
                    final String linkUrl = parseLinks.get(i);
                    LinkPreviewCallback callback = new LinkPreviewCallback() {
                        @Override
                        public void onPre() {

                        }

                        @Override
                        public void onPos(SourceContent sourceContent, boolean isNull) {
                            try {
                                // A preview needs both a title and a description; otherwise the
                                // message is marked parsed with has_url false through onParseFail.
                                if (!sourceContent.getTitle().isEmpty() && !sourceContent.getDescription().isEmpty()) {
                                    // The crawled branch stores the URL with its scheme, while the
                                    // cached branch below stores it without the scheme, so
                                    // urlLinks may hold either form.
                                    urlLinksJsonObject.addProperty(tag, tagLinkMap.get(tag));
                                    if (sourceContent.getImages() != null && sourceContent.getImages().size() > 0) {
                                        SecureCommDBManager.getInstance(account).saveUrlPreviewLinks(tagLinkMap.get(tag),
                                                sourceContent.getTitle(), sourceContent.getDescription(), sourceContent.getImages().get(0));
                                        // Clearing the shared cache makes later reads fetch beans
                                        // from the database again, including URLs cached earlier
                                        // as null.
                                        DataManager.getInstance().getUrlPreviewLinksBeanHashMap().clear();
                                        callBackListener.onParseSuccess(urlLinksJsonObject);
                                    } else {
                                        SecureCommDBManager.getInstance(account).saveUrlPreviewLinks(tagLinkMap.get(tag),
                                                sourceContent.getTitle(), sourceContent.getDescription(), "");
                                        DataManager.getInstance().getUrlPreviewLinksBeanHashMap().clear();
                                        callBackListener.onParseSuccess(urlLinksJsonObject);
                                    }
                                } else {
                                    callBackListener.onParseFail();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Cleared in finally so the polling loop in run() ends even when
                                // saving or the callback throws.
                                isWaitingRes = false;
                            }
                        }
                    };

                    String resultLink;
                    if (linkUrl.startsWith("http://")) {
                        resultLink = linkUrl.replace("http://", "");
                    } else if (linkUrl.startsWith("https://")) {
                        resultLink = linkUrl.replace("https://", "");
                    } else {
                        resultLink = linkUrl;
                    }

                    tagLinkMap.put(tag, linkUrl);
                    if (!SecureCommDBManager.getInstance(account).checkUrlPreviewLinkIsExist(resultLink)) {
                        // The flag is set before makePreview, so a callback that clears it before
                        // the loop starts is not missed.
                        isWaitingRes = true;
                        textCrawler.makePreview(callback, linkUrl);
                    } else {
                        // A stored preview skips crawling, and success is reported at once with
                        // the URL minus its scheme.
                        urlLinksJsonObject.addProperty(tag, resultLink);
                        callBackListener.onParseSuccess(urlLinksJsonObject);
                    }
                    // wait for the crawler callback before the next link
                    while (isWaitingRes) {
                        // Polls every 100 ms with no time limit, so this thread and every later
                        // posted runnable wait until the callback runs.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception ends the whole run; the message is then left unmarked by this
                    // crawl.
                    return;
                }
            }
            return;
        }
    }

    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the Handler is always
        // bound to that thread.
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    public interface CallBackListener {
        void onParseSuccess(JsonObject urlLinksJsonObject);

        void onParseFail();
    }

    public static long getTime() {
        // Shifts the device clock by the difference kept in PreferenceUtil, e.g. 1,000,500 ms
        // minus a difference of 500 gives 1,000,000.
        return System.currentTimeMillis() - PreferenceUtil.getInstance().getTimeDiff();
    }

    /**
     * Builds one vertical container and inflates a preview row only for beans that have both a
     * title and a description; other beans add nothing.
     */
    public LinearLayout getUrlPreviewLayout(Context context, List<UrlPreviewLinksBean> urlPreviewLinksBeans, OnMediaClickListener onMediaClickListener) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (UrlPreviewLinksBean bean : urlPreviewLinksBeans) {
            if (!bean.getUrlTitle().isEmpty() && !bean.getUrlDescription().isEmpty()) {
                View view = LayoutInflater.from(context).inflate(R.layout.url_preview_layout, null, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String resultString;
                        String urlLink = bean.getUrlLink();
                        if (urlLink.startsWith("http://") || urlLink.startsWith("https://")) {
                            resultString = urlLink;
                        } else {
                            resultString = "https://" + urlLink;
                        }
                        onMediaClickListener.onUrlPreviewClick(resultString);
                    }
                });
                TextView textViewTitle = view.findViewById(R.id.urlPreviewTitleTxt);
                TextView textViewDes = view.findViewById(R.id.urlPreviewDesTxt);
                ImageView imageViewPic = view.findViewById(R.id.urlPreviewImage);
                textViewTitle.setText(bean.getUrlTitle());
                textViewDes.setText(bean.getUrlDescription());
                String imageUrl = bean.getImageUrl();
                if (imageUrl.startsWith("http://")) {
                    // An http image address is requested over https.
                    imageUrl = imageUrl.replace("http://", "https://");
                }
                Tools.displayImageFromUrl(context, imageViewPic, imageUrl);

                // The image is hidden when the stored image URL is empty, as it is for previews
                // saved without images.
                if (bean.getImageUrl().isEmpty()) {
                    imageViewPic.setVisibility(View.GONE);
                } else {
                    imageViewPic.setVisibility(View.VISIBLE);

                }
                linearLayout.addView(view);
            }
        }
        return linearLayout;
    }

    /**
     * Reads the tags "link0" up to one less than the urlLinks entry count. A missing tag is looked
     * up as "". Beans come from the DataManager cache, falling back to the database, and even a
     * null result is cached. A bean that is null or lacks a title or description is dropped and
     * its row deleted. A body that is not a JSON object throws, since nothing here catches it.
     */
    public List<UrlPreviewLinksBean> getUrlPreviewLinksBeanList(String msg) {
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(reader).getAsJsonObject();
        List<UrlPreviewLinksBean> urlPreviewLinksBeanList = new ArrayList<>();
        if (object.has("urlLinks")) {
            String urlLinksStr = object.get("urlLinks").getAsString();
            JsonReader urlReader = new JsonReader(new StringReader(urlLinksStr));
            urlReader.setLenient(true);
            JsonParser urlParser = new JsonParser();
            JsonObject urlObject = urlParser.parse(urlReader).getAsJsonObject();
            for (int i = 0; i < urlObject.size(); i++) {
                String tag = "link" + i;
                String linkUrl = "";
                if (urlObject.has(tag)) {
                    linkUrl = urlObject.get(tag).getAsString();
                }
                UrlPreviewLinksBean bean;
                if (DataManager.getInstance().getUrlPreviewLinksBeanHashMap().containsKey(linkUrl)) {
                    bean = (UrlPreviewLinksBean) DataManager.getInstance().getUrlPreviewLinksBeanHashMap().get(linkUrl);
                } else {
                    bean = SecureCommDBManager.getInstance(account).getUrlPreviewLinkByUrl(linkUrl);
                    DataManager.getInstance().getUrlPreviewLinksBeanHashMap().put(linkUrl, bean);
                }
                if (bean == null || bean.getUrlTitle().isEmpty() || bean.getUrlDescription().isEmpty()) {
                    SecureCommDBManager.getInstance(account).deleteUrlPreviewLinkByUrl(linkUrl);
                } else {
                    urlPreviewLinksBeanList.add(bean);
                }
            }
        }
        return urlPreviewLinksBeanList;
    }

    /**
     * A missing or non-boolean is_parsed gives false, while a body that is not a JSON object
     * throws before the try.
     */
    public boolean checkMsgIsParsed(String msg) {
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(reader).getAsJsonObject();
        boolean isParsed = false;
        try {
            if (object.has("is_parsed")) {
                isParsed = object.get("is_parsed").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isParsed;
    }

    /**
     * A missing or non-boolean has_url gives false, while a body that is not a JSON object throws
     * before the try.
     */
    public boolean checkMsgHasLink(String msg) {
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(reader).getAsJsonObject();
        boolean hasUrl = false;
        try {
            if (object.has("has_url")) {
                hasUrl = object.get("has_url").getAsBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasUrl;
    }
}
