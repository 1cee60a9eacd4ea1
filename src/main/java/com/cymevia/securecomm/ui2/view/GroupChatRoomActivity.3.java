package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.giphy.sdk.core.models.Media;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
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

public class GroupChatRoomActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG = GroupChatRoomActivity.class.getSimpleName();
    /**
     * Maximum number of characters in one plain text send.
     */
    private static final int GROUP_MESSAGE_LIMIT = 5000;

    private boolean fCreate = true;
    public GroupInfo groupInfo;

    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<TypingMessageBean>();

    private JsonParser jsonParser = new JsonParser();
    /**
     * The action button counts the selected messages and stays disabled at zero, labelled for
     * either delete or forward depending on the menu state.
     */
    @Override
    public void onCheckChange(int selectItemCount) {
        String strDelete = getString(currentState == MenuState.DeleteMenu ? R.string.btn_delete : R.string.forward) +
                " (" + selectItemCount + ")";
        moreButton.setText(strDelete);
        moreButton.setEnabled(selectItemCount > 0);
        moreButton.setBackgroundResource(selectItemCount > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    /**
     * Fills the quote preview for a message and rewrites quoteEditMessage's msg JSON so its "msg"
     * holds the shown label. quoteEditMessage must be a GroupChatMessage or the cast at the end
     * throws. The returned text is the parsed "msg" for every type, not the label.
     */
    private String handleQuoteByMsgType(int msgType, GroupChatMessage message) {
        String content = "";

        // Views are reset first so icons or thumbnails from a previously quoted message do not
        // carry over.
        textQuoteTitle.setText(getMessageOwnerDisplayName(message));
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText("");
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        JsonObject msgFormObject = new JsonObject();
        try {
            // If the payload is not a JSON object, content falls back to the raw msg and
            // msgFormObject stays an empty object that only the type labels fill.
            JsonObject jObject = jsonParser.parse(message.getMsg()).getAsJsonObject();
            msgFormObject = jObject;
            if(jObject.has("msg")){
                content = jObject.get("msg").getAsString();
            }
            if(jObject.has("parse_mode")){
                String parseMode = jObject.get("parse_mode").getAsString();
                // HTML bodies are reduced to plain text. FROM_HTML_MODE_COMPACT exists only from
                // API 24, so older devices use the single-argument form.
                if(parseMode.equals("HTML")){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Spanned htmlText = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
                        content = htmlText.toString();
                    }else{
                        Spanned htmlText = Html.fromHtml(content);
                        content = htmlText.toString();
                    }
                }
            }
        }catch (Exception e){
            content = message.getMsg();
        }


        switch (msgType){
            case 0:
                textQuoteContent.setText(content);
                break;
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                msgFormObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    // Media payloads are read leniently, so slightly malformed JSON still yields a
                    // thumbnail path or duration.
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    String thumbPath = jsonObject.get("thumb_path").getAsString();
                    File thumb = new File(thumbPath);
                    if(thumb.exists()){
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // The bitmap cache key is the Base64 of the thumbnail's absolute path
                        // bytes. The image comes from ImageCache, not from the file on disk.
                        String bitmapName = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumb.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(bitmapName);
                        GlideApp.with(this).asBitmap().load(bitmap).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                    }else{
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 3:
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonElement voiceDuration = new JsonParser().parse(reader).getAsJsonObject().get("voice_duration");
                    long duration = voiceDuration.getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));
                    msgFormObject.addProperty("msg",  getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(duration));

                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }catch (Exception e){
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    msgFormObject.addProperty("msg",  getString(R.string.remind_msg_voice));

                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                msgFormObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    String thumbPath = jsonObject.get("thumb_path").getAsString();
                    File thumb = new File(thumbPath);
                    if(thumb.exists()){
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String bitmapName = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumb.getAbsolutePath()).getBytes());
                        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(bitmapName);
                        GlideApp.with(this).asBitmap().load(bitmap).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                    }else{
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                msgFormObject.addProperty("msg",  getString(R.string.quote_type_sticker));

                MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                // The sticker preview appears only for a valid bean whose file exists on disk.
                // Otherwise the image stays hidden from the reset above.
                if (msgContentBean.IsValid()) {
                    File file = new File(GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId()));
                    if (file.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this, imagePhotoQuote, file.getAbsolutePath());
                    }
                }
                break;
            case 8:
                try {
                    JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                    reader.setLenient(true);
                    JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
                    textQuoteContent.setText(object.get("file_name").getAsString());
                    msgFormObject.addProperty("msg",  object.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception e) {
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                msgFormObject.addProperty("msg",  getString(R.string.btn_gif));
                // GIF details come from getOriMsg, not getMsg. A preview needs both gif_key and
                // gif_url.
                JsonObject gifObject = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
                if(gifObject.has("gif_key") && gifObject.has("gif_url")){
                    String url = gifObject.get("gif_url").getAsString();

                    imagePhotoQuote.setVisibility(View.VISIBLE);
                    GlideApp.with(this).asBitmap().load(url).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imagePhotoQuote);
                }
                break;
        }
        ((GroupChatMessage)quoteEditMessage).setMsg(msgFormObject.toString());
        return content;
    }

    @Override
    public void OnMessageArrive(String topic, String message) {
        // Groups with more than 100 members ignore every websocket message here, so typing
        // indicators are never shown in them.
        if(groupInfo.getMemberCount() > 100){
            return;
        }

        if(topic.equals(WebSocketManager.TOPIC_USER_TYPING)){
            long target = 0;
            String type = "";
            long from = 0;
            try {
                JSONObject jsonObject = new JSONObject(message);
                if(!jsonObject.isNull("target")){
                    target = jsonObject.getLong("target");
                }
                if(!jsonObject.isNull("type")){
                    type = jsonObject.getString("type");
                }
                if(!jsonObject.isNull("from")){
                    from = jsonObject.getLong("from");
                }
            } catch (Exception e) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
                from = 0;
            }
            // A from of 0 means the field was missing or the payload failed to parse. Such events,
            // our own echoes, untargeted events and events for other groups are all dropped below.
            if(from == 0){
                return;
            }
            if(from == PreferenceUtil.getInstance().getAccountId(account)){
                return;
            }
            if (target == 0) {
                return;
            }

            if (target != groupInfo.getId()) {
                return;
            }
            if (type.equals(WebSocketManager.CHATROOM_TYPE1)) {
                // A value of -1 means our last send time has not been read yet. It is loaded once
                // from the database and becomes 0 when we have never sent in this group.
                if(lastSendTime == -1){
                    GroupChatMessage groupChatMessage = (GroupChatMessage) dbManager.getLastSelfMessage(groupInfo);
                    if (groupChatMessage == null) {
                        lastSendTime = 0;
                    }else{
                        lastSendTime = groupChatMessage.getServerTime();
                    }
                }
                Contact contact = GlobalData.getInstance(account).getContact(from);
                if (contact != null) {
                    long read = dbManager.getGroupReadServerTime(groupInfo.getId(), contact.getAccountName());
                    // A known contact's typing is shown only if they have read up to our last sent
                    // message. With lastSendTime 5000 and read 4000, the event is dropped.
                    if (lastSendTime == -1 || read < lastSendTime) {
                        return;
                    }
                }
                boolean includeFromTyping = false;
                TypingMessageBean typingMessageBean = new TypingMessageBean();
                typingMessageBean.target = target;
                typingMessageBean.from = from;
                typingMessageBean.receive_time = System.currentTimeMillis();
                try {
                    // One pass refreshes this sender's entry and prunes other senders silent for
                    // more than 5 s. An entry received at 10000 ms is removed once now is past
                    // 15000 ms. Stale entries are pruned only when some typing event arrives.
                    ListIterator<TypingMessageBean> it = mTypingMessageList.listIterator();
                    while (it.hasNext()) {
                        TypingMessageBean msg = it.next();
                        if(msg.from == from){
                            // refresh receiving time.
                            it.set(typingMessageBean);
                            includeFromTyping = true;
                        }else if(msg.receive_time + 5 * 1000 < System.currentTimeMillis()){
                            // remove it if no receiving more than 5 seconds.
                            it.remove();
                        }
                    }
                    // A sender seen for the first time is appended, so the list holds at most one
                    // entry per sender.
                    if(!includeFromTyping){
                        mTypingMessageList.add(typingMessageBean);
                    }
                    // myUiHandler is restarted after every change to the typing list.
                    myUiHandler.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    void selectLastItem() {
        // Scrolls only when the user was already at the last message. The 300 ms delay lets the
        // list settle first.
        if (fAtLastMessage) {
            uiHandler.sendEmptyMessageDelayed(3, 300);
        }
    }

    private final MyUiHandler myUiHandler = new MyUiHandler(this);

    private TextView textUnreadCount;
    private int unreadCount = 0;

    private HashMap<Integer,Long> sendMessage;
    private boolean hasUnsended = false;

    /**
     * Saves the draft as JSON with the mode and text. An existing non-empty draft must be a JSON
     * object, and its other keys are kept.
     */
    @Override
    void updateInputText() {
        if(groupInfo != null) {
            if (!groupInfo.getInputText().isEmpty()) {
                JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
                obj.addProperty("type", currentMode);
                obj.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), obj.toString());
            } else {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", currentMode);
                obj.addProperty("text", editMessage.getText().toString());
                dbManager.updateGroupInputText(groupInfo.getId(), obj.toString());
            }
        }
    }

    /**
     * Read receipts are off if either the account-wide setting is 1 or the group itself has them
     * off.
     */
    private boolean getIsNoReadEnable(){
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || groupInfo.noRead();
    }

    /**
     * Text over GROUP_MESSAGE_LIMIT characters is refused before any logging of the send. A
     * 5001-character message only shows a toast and keeps the input.
     */
    @Override
    void sendMessage(float fontSize) {
        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if(fontSize > -1){
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }
        if(editMessage.getText().toString().length() > GROUP_MESSAGE_LIMIT){
            showTextLimitToast();
            return;
        }

        // A fontSize of -1 means no custom size was chosen.
        if(fontSize != -1){
            Tools.setMarketingMissionLog(9, account);
        }
        Tools.setMarketingMissionLog(37, account);
        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), null, fontSize, null);
        editMessage.setText("");
        hasUnsended = false;
    }

    @Override
    void sendGifMessage(Media gif) {
        Log.writeEventLogToFireBase(Log.K_group_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);
        // The GIF history is a comma-separated id list with the newest first. Sending "a" with
        // history "b,a," moves it to the front, giving "a,b,".
        String hisList = PreferenceUtil.getInstance().getGifIdList();
        if(hisList.isEmpty()){
            PreferenceUtil.getInstance().setGifIdList(gif.getId() + ",");
        }else{
            if(hisList.contains(gif.getId())){
                hisList = hisList.replaceAll(gif.getId() + ",", "");
                PreferenceUtil.getInstance().setGifIdList(gif.getId() + "," + hisList);
            }else{
                PreferenceUtil.getInstance().setGifIdList(gif.getId() + "," + hisList);
            }
        }
        sendGroupMessagePresenter.sendGifMessage(groupInfo, gif);
        getMyDefaultGif();
        hasUnsended = false;
    }


    @Override
    void sendQuoteMessage(float fontSize) {
        // Without a quoted message there is nothing to reply to, so nothing is sent and the input
        // is kept.
        if (quoteEditMessage == null) {
            return;
        }

        Log.writeEventLogToFireBase(Log.K_group_send_text_msg, null, this);
        if(fontSize > -1){
            Log.writeEventLogToFireBase(Log.k_group_send_font_size_text, null, this);
        }

        sendGroupMessagePresenter.sendTextMessage(groupInfo, editMessage.getText().toString(), (GroupChatMessage) quoteEditMessage, fontSize, null);
        editMessage.setText("");
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    private boolean isLoadDataNotFromNewest;

    private SecureCommDBManager dbManager;

    private SendGroupMessagePresenter sendGroupMessagePresenter;


    private List<GroupChatMessage> targetMessageList = new ArrayList<>();

    /**
     * Runs the database reads on the calling thread and posts only the view updates to the UI
     * thread.
     */
    private static void handleRefreshChatList(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messageList){
        if(activity.groupInfo == null) {
            return;
        }
        // The speaker filter applies only when a speaker account is set. An empty account loads
        // the whole group.
        if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
            activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), messageList, activity.speakerAccount);
        }else{
            activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), messageList);
        }
        activity.targetMessageList = messageList;
        GroupChatMessage lastSpeakerMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);

        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(lastSpeakerMessage);
            activity.updateDisplayCount(messageList.size(), false, true);
            ((GroupChatMessageAdapter) activity.messageList.getAdapter()).setChatMessage(messageList, activity.getIsNoReadEnable(), -1, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            activity.messageList.setSelection(activity.messageList.getAdapter().getCount() - 1);
            // A newest message from someone else clears the typing indicators.
            if (messageList.size() > 0 && !messageList.get(messageList.size() - 1).getOwner().equals(activity.account)) {
                activity.mTypingMessageList.clear();
                activity.myUiHandler.start();
            }
        });
    }

    private static void handleRefreshChatListToUnread(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messages){
        if(activity.groupInfo == null) {
            return;
        }
        int scrollTo;

        // With more than 20 unread, only 20 messages are loaded starting at the first unread one.
        // The list is then marked as not showing the newest messages, so the down-arrow button is
        // shown.
        if(activity.dbManager.getGroupMessagesUnReadCount(activity.groupInfo.getId()) > 20){
            if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
                scrollTo = activity.dbManager.getGroupMessagesFromUnReadByAccount(activity.groupInfo.getId(), 20, messages, activity.speakerAccount);
            }else{
                scrollTo = activity.dbManager.getGroupMessagesFromUnRead(activity.groupInfo.getId(), 20, messages);
            }
            activity.isLoadDataNotFromNewest = true;
        }else{
            if(activity.filterBySpeaker && !activity.speakerAccount.isEmpty()){
                scrollTo = activity.dbManager.getGroupMessagesByAccount(activity.groupInfo.getId(), activity.getDisplayCount(), messages, activity.speakerAccount);
            }else{
                scrollTo = activity.dbManager.getGroupMessages(activity.groupInfo.getId(), activity.getDisplayCount(), messages);
            }
        }
        activity.targetMessageList = messages;
        GroupChatMessage lastSpeakerMessage = activity.dbManager.getSpeakerLastGroupMessage(activity.groupInfo.getId(), activity.speakerAccount);

        final int selectIndex = scrollTo;
        activity.runOnUiThread(() -> {
            activity.setSpeakerLastMessage(lastSpeakerMessage);
            activity.updateDisplayCount(messages.size(), false, true);
            ((GroupChatMessageAdapter) activity.messageList.getAdapter()).setChatMessage(messages, activity.getIsNoReadEnable(), selectIndex, true, activity.speakerAccount);
            activity.textUnreadCount.setVisibility(View.INVISIBLE);
            // A scroll index of -1 means no unread anchor, so the list jumps to the last message.
            if(selectIndex == -1){
                activity.messageList.setSelection(messages.size() - 1);
            }else{
                activity.messageList.setSelection(selectIndex);
            }
            activity.fCreate = false;
            // Fewer than 20 loaded rows cannot fill the screen, so the list is extended right
            // away.
            if (messages.size() < 20) {
                activity.extendMessageList(true, true);
            }

            // Check if show down arrow button.
            if(activity.isLoadDataNotFromNewest){
                activity.showBottomBtnVisibility();
            }
        });
    }

    private static void handleRefreshChatListWithoutScrollToBottom(GroupChatRoomActivity activity, ArrayList<GroupChatMessage> messages){
        if(activity.groupInfo == null) {
            return;
        }
        activity.refreshTargetMessageList();
        ArrayList<GroupChatMessage> newestMessageList = new ArrayList<>();

        // Only the newest message is fetched, to publish the read count, and the scroll position
        // is left untouched.
        activity.dbManager.getGroupMessages(activity.groupInfo.getId(), 1, newestMessageList);
        activity.onPublishReadCountMessage(true, newestMessageList, 0);
        activity.runOnUiThread(() -> {
            if(activity.unreadCount > 0){
                activity.textNewMessageCount.setVisibility(View.VISIBLE);
                activity.textNewMessageCount.setText(String.valueOf(activity.unreadCount));
            }else{
                activity.textNewMessageCount.setVisibility(View.GONE);
            }
        });
    }

    private UiHandler uiHandler;

    private void goInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("PARAM_IS_INVITE", true);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        // The invite screen starts with an empty contact list for this group.
        intent.putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
        goActivity(intent);
    }

    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    /**
     * -1 until the first typing event loads it, and 0 when we have never sent a message here.
     */
    private long lastSendTime = -1L;
}
