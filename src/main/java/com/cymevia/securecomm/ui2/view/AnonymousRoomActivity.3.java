package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.giphy.sdk.core.models.Media;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONObject;

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG;

    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;
    /**
     * True when the loaded page starts at the first unread message instead of the newest one.
     */
    private boolean isLoadDataNotFromNewest;
    private HashMap<Integer, Long> sendMessage;
    private TextView textUnreadCount;
    private UiHandler uiHandler;
    private int unreadCount = 0;
    private boolean fCreate = true;
    /**
     * Recent typing events, at most one per sender; see OnMessageArrive.
     */
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    private JsonParser jsonParser = new JsonParser();
    private List<GroupChatMessage> targetMessageList = new ArrayList();
    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private String handleQuoteByMsgType(int msgtype, GroupChatMessage quoteChatMsg) {
        String content = "";
        textQuoteTitle.setText(getMessageOwnerDisplayName(quoteChatMsg));
        // Clears the image and icon left by a previously quoted message before this message's type
        // sets its own.
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText(content);
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // Starts empty, so if the parse below throws, only the properties the switch adds end up
        // in the quoted message.
        JsonObject object = new JsonObject();
        try {
            object = jsonParser.parse(quoteChatMsg.getMsg()).getAsJsonObject();
            if (object.has("msg")) {
                content = object.get("msg").getAsString();
            }
            if (object.has("parse_mode") && object.get("parse_mode").getAsString().equals("HTML")) {
                // The two-argument fromHtml exists only on API 24 and up. toString() drops the
                // markup and keeps the plain text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    content = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    content = Html.fromHtml(content).toString();
                }
            }
        } catch (Exception e) {
            // Falls back to the raw stored text when the body is not a JSON object.
            content = quoteChatMsg.getMsg();
        }
        switch (msgtype) {
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                object.addProperty("msg", getString(R.string.btn_gif));
                JsonObject jsonObj1 = jsonParser.parse(quoteChatMsg.getOriMsg()).getAsJsonObject();
                if (jsonObj1.has("gif_key") && jsonObj1.has("gif_url")) {
                    String gif_url = jsonObj1.get("gif_url").getAsString();
                    imagePhotoQuote.setVisibility(View.VISIBLE);
                    GlideApp.with(this)
                            .asBitmap()
                            .load(gif_url)
                            .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                            .into(imagePhotoQuote);
                }
                break;
            case 3:
                try {
                    JsonReader voiceMsgReader = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    // Lenient mode lets the stored body parse even when it is not strict JSON.
                    voiceMsgReader.setLenient(true);
                    JsonObject voiceObject = new JsonParser().parse(voiceMsgReader).getAsJsonObject();
                    long duration = voiceObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    object.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception e) {
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    object.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                object.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader readerPhoto = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerPhoto.setLenient(true);
                    JsonObject jsonObjectPhoto = new JsonParser().parse(readerPhoto).getAsJsonObject();
                    File imgFile = new File(jsonObjectPhoto.get("thumb_path").getAsString());
                    if (imgFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // Cache key is the Base64 of the thumbnail's absolute path bytes. The same
                        // key scheme is used for video thumbnails below.
                        String parseKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                        Bitmap img = ImageCache.getInstance().getBitmapFromCache(parseKey);

                        GlideApp.with(this)
                                .asBitmap()
                                .load(img)
                                .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        // A missing thumbnail file shows the expired placeholder instead.
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 8:
                try {
                    JsonReader readerFile = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerFile.setLenient(true);
                    JsonObject jsonObjectFile = new JsonParser().parse(readerFile).getAsJsonObject();
                    textQuoteContent.setText(jsonObjectFile.get("file_name").getAsString());
                    object.addProperty("msg", jsonObjectFile.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception fileexception) {
                    // When the file body cannot be read, the preview shows "expired" and "msg" is
                    // not overwritten.
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;

            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                object.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader readerVideo = new JsonReader(new StringReader(quoteChatMsg.getMsg()));
                    readerVideo.setLenient(true);
                    JsonObject jsonObjectVideo = new JsonParser().parse(readerVideo).getAsJsonObject();
                    File imgFile = new File(jsonObjectVideo.get("thumb_path").getAsString());
                    if (imgFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String parseKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(imgFile.getAbsolutePath()).getBytes());
                        Bitmap img = ImageCache.getInstance().getBitmapFromCache(parseKey);

                        GlideApp.with(this)
                                .asBitmap()
                                .load(img)
                                .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                object.addProperty("msg", getString(R.string.quote_type_sticker));
                MsgContentBean msgContentBean = new MsgContentBean(quoteChatMsg.getMsg(), quoteChatMsg.getMsgType(), 0);
                if (msgContentBean.IsValid()) {
                    // The sticker shows only when the body is valid and its file exists on disk.
                    // Otherwise the image stays hidden from the reset above.
                    File sticker = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                    if (sticker.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this, imagePhotoQuote, sticker.getAbsolutePath());
                    }
                }
                break;
            case 0:
                textQuoteContent.setText(content);
                break;
            default:
        }
        ((GroupChatMessage) quoteEditMessage).setMsg(object.toString());
        return content;
    }

    @Override
    public void onCheckChange(int total) {
        // Label shows the action and the count, e.g. 3 checked gives "Delete (3)" or "Forward
        // (3)". The button is disabled at 0.
        String text = getString(currentState == BaseChatRoomActivity.MenuState.DeleteMenu ? R.string.btn_delete : R.string.forward) + " (" + total + ")";
        moreButton.setText(text);
        moreButton.setEnabled(total > 0);
        moreButton.setBackgroundResource(total > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    private final MyUiHandler myUiHandler = new MyUiHandler(AnonymousRoomActivity.this);
    private boolean hasUnsended = false;
    public boolean filterBySpeaker = false;
    /**
     * Used to filter the list only when filterBySpeaker is set and this is non-empty.
     */
    public String speakerAccount = "";

    @Override
    public void OnMessageArrive(String topic, String message) {
        // Groups with more than 100 members ignore every WebSocket message, so no typing indicator
        // is shown there.
        if (groupInfo.getMemberCount() > 100) return;
        if (topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            long target =0;
            String type = "";
            long from = 0;
            try {
                JSONObject obj = new JSONObject(message);
                if (!obj.isNull("target")) {
                    target = obj.getLong("target");
                }

                if (!obj.isNull("type")) {
                    type = obj.getString("type");
                }
                if (!obj.isNull("from")) {
                    from = obj.getLong("from");
                }
            } catch (Exception e) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
            }
            // Missing fields or a parse error leave from/target at 0 and type empty, which this
            // check rejects. Our own typing and other rooms' typing are ignored too.
            if (from != 0 &&
                    from != PreferenceUtil.getInstance().getAccountId(account) &&
                    target != 0 &&
                    target == groupInfo.getId() &&
                    type.equals(WebSocketManager.CHATROOM_TYPE1)
            ) {
                // -1 means the time of our own last message has not been loaded yet. It is loaded
                // once, and becomes 0 when we have never posted in this group.
                if(lastSendTime == -1){
                    GroupChatMessage groupChatMessage = (GroupChatMessage) dbManager.getLastSelfMessage(groupInfo);
                    if(groupChatMessage == null){
                        lastSendTime = 0;
                    } else {
                        lastSendTime = groupChatMessage.getServerTime();
                    }
                }
                Contact contact = GlobalData.getInstance(account).getContact(from);
                // For a known contact, typing is ignored until that contact has read up to our
                // last message. Unknown senders skip this check.
                if(contact != null){
                    long lastReadTime = dbManager.getGroupReadServerTime(groupInfo.getId(),contact.getAccountName());
                    if(lastSendTime == -1 || lastReadTime < lastSendTime){
                        return;
                    }
                }
                boolean update = false;
                TypingMessageBean mtemp = new TypingMessageBean();
                mtemp.target = target;
                mtemp.from = from;
                mtemp.receive_time = System.currentTimeMillis();
                try {
                    // One entry per sender: a repeat from the same sender replaces its entry and
                    // resets its 5000 ms window. Entries from other senders older than 5000 ms are
                    // dropped on this pass.
                    ListIterator<TypingMessageBean> itr = mTypingMessageList.listIterator();
                    while (itr.hasNext()) {
                        TypingMessageBean oldTemp = itr.next();
                        if (oldTemp.from == from) {
                            itr.set(mtemp);
                            update = true;
                        } else {
                            if (oldTemp.receive_time + 5000 < System.currentTimeMillis()) {
                                itr.remove();
                            }
                        }
                    }
                    if (!update) {
                        mTypingMessageList.add(mtemp);
                    }
                    myUiHandler.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Sentinel -1 means "not loaded yet"; see OnMessageArrive.
     */
    private long lastSendTime = -1;


    /**
     * Database reads run on the calling thread; all view changes are posted to the UI thread. The
     * speaker filter applies only when speakerAccount is non-empty.
     */
    private static void handleRefreshChatList(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
            activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), list, activity.speakerAccount);
        } else {
            activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), list);
        }
        activity.targetMessageList = list;
        final GroupChatMessage speakerLastMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(speakerLastMessage);
            activity.updateDisplayCount(list.size(), false, true);
            GroupChatMessageAdapter adapterTemp = (GroupChatMessageAdapter) activity.messageList.getAdapter();
            adapterTemp.setChatMessage(list, activity.getIsNoReadEnable(), -1, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            activity.messageList.setSelection(activity.messageList.getAdapter().getCount() - 1);
            // A newest message from someone else clears every typing entry, and the handler
            // redraws the indicator.
            if (list.size() > 0 && !list.get(list.size() - 1).getOwner().equals(activity.account)) {
                activity.mTypingMessageList.clear();
                activity.myUiHandler.start();
            }
        });
    }

    private static void handleRefreshChatListToUnread(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        int unreadCount = activity.dbManager.getGroupMessagesUnReadCount(activity.groupInfo.getId());
        int firstUnread = -1;
        // With more than 20 unread, only 20 messages starting at the first unread are loaded. The
        // list then no longer ends at the newest message, so the bottom button is shown.
        if (unreadCount > 20) {
            if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
                firstUnread = activity.dbManager.getGroupMessagesFromUnReadByAccount(activity.groupInfo.getId(), 20, list, activity.speakerAccount);
            } else {
                firstUnread = activity.dbManager.getGroupMessagesFromUnRead(activity.groupInfo.getId(), 20, list);
            }
            activity.isLoadDataNotFromNewest = true;
        } else {
            if (activity.filterBySpeaker && activity.speakerAccount.isEmpty() == false) {
                firstUnread = activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), list, activity.speakerAccount);
            } else {
                firstUnread = activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), list);
            }
        }
        activity.targetMessageList = list;
        final GroupChatMessage speakerLastMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);
        // Copied into a final local because firstUnread is reassigned above, and the lambda needs
        // an effectively final value.
        final int first = firstUnread;
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(speakerLastMessage);
            activity.updateDisplayCount(list.size(), false, true);
            GroupChatMessageAdapter adapterTemp = (GroupChatMessageAdapter) activity.messageList.getAdapter();
            adapterTemp.setChatMessage(list, activity.getIsNoReadEnable(), first, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            // -1 means there is no unread position, so the view jumps to the last loaded message.
            if (first == -1) {
                activity.messageList.setSelection(list.size() - 1);
            } else {
                activity.messageList.setSelection(first);
            }
            activity.fCreate = false;
            // Fewer than 20 rows cannot fill the screen, so older messages are appended.
            if (list.size() < 20) {
                activity.extendMessageList(true, true);
            }
            if (activity.isLoadDataNotFromNewest) {
                activity.showBottomBtnVisibility();
            }
        });
    }

    private static void handleRefreshChatListWithoutScrollToBottom(final AnonymousRoomActivity activity, ArrayList<GroupChatMessage> list) {
        if (activity.groupInfo == null) return;
        activity.refreshTargetMessageList();
        // The passed list is discarded. Only the single newest message is fetched, for the
        // read-count publish.
        list = new ArrayList<>();
        activity.dbManager.getGroupMessages(activity.groupInfo.getId(), 1, list);
        activity.onPublishReadCountMessage(true, list, 0);
        activity.runOnUiThread(() -> {
            if (activity.unreadCount > 0) {
                activity.textNewMessageCount.setVisibility(View.VISIBLE);
                activity.textNewMessageCount.setText(String.valueOf(activity.unreadCount));
            } else {
                activity.textNewMessageCount.setVisibility(View.GONE);
            }
        });
    }


    private boolean getIsNoReadEnable() {
        // Read receipts are off if either the account setting equals 1 or this group has them
        // disabled.
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || groupInfo.noRead();
    }


    private void goInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("PARAM_IS_INVITE", true);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        // Invite starts with no preselected contacts.
        intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<String>());
        goActivity(intent);
    }

    @Override
    void selectLastItem() {
        // Scrolls only when the user is already at the last message, after a 300 ms delay.
        if (fAtLastMessage) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    @Override
    void updateInputText() {
        if (groupInfo != null) {
            // An existing draft's JSON is kept, and only "type" and "text" are overwritten. Any
            // other stored keys survive.
            if (!groupInfo.getInputText().isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(groupInfo.getInputText()).getAsJsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), object.toString());
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("type", currentMode);
                object.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), object.toString());
            }
        }
    }

    @Override
    void sendMessage(float fontSize) {
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        // -1 means no font size was chosen. Only a chosen size logs the font-size event and its
        // mission entry.
        if (fontSize > -1) {
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }

        // The 5000-character limit is checked after the send events are logged, so a rejected send
        // still records them.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
            return;
        }
        if (fontSize != -1)
            Tools.setMarketingMissionLog(9, account);
        Tools.setMarketingMissionLog(37, account);
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), null, fontSize, null);
        editMessage.setText("");
        hasUnsended = false;
    }

    @Override
    void sendGifMessage(Media media) {
        Log.writeEventLogToFireBase(Log.K_group_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);

        // Recent GIF ids are stored newest first, each followed by a comma. For example, with
        // "a,b," sending b gives "b,a,", and sending c gives "c,a,b,".
        String gif_id_list = PreferenceUtil.getInstance().getGifIdList();
        if (gif_id_list.isEmpty()) {
            PreferenceUtil.getInstance().setGifIdList(media.getId() + ",");
        } else if (gif_id_list.contains(media.getId())) {
            gif_id_list = gif_id_list.replaceAll(media.getId() + ",", "");
            PreferenceUtil.getInstance().setGifIdList(media.getId() + "," + gif_id_list);
        } else {
            PreferenceUtil.getInstance().setGifIdList(media.getId() + "," + gif_id_list);
        }

        sendGroupMessagePresenter.sendGifMessage(groupInfo, media);
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float fontSize) {
        // Without a message to quote this returns silently, and the input text is kept.
        if(quoteEditMessage == null) return;
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if (fontSize > -1) {
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), (GroupChatMessage) quoteEditMessage, fontSize, null);
        editMessage.setText("");
        // Sending a quote closes the quote bar by returning the menu to its normal state.
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

}
