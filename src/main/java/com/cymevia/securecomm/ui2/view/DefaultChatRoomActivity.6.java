package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private int mFirstVisibleMessagePosition=-1;

    private JsonParser jsonParser = new JsonParser();

    private SendMessagePresenter sendMessagePresenter;

    private Contact contact;
    private ChatRoom chatRoom;
    private SecureCommDBManager dbManager;
    /**
     * 是否不是從最新訊息開始取訊息
     */
    private boolean isLoadDataNotFromNewest;
    /**
     * 是否已載入到最新的訊息
     */
    private boolean isAddNewestMessage;
    /**
     * 是否已載入到最舊的訊息
     */
    private boolean isAddOldestMessage;

    private ChatMessageAdapter adapter;

    private Handler mHandler;

    private UiHandler uiHandler;

    private int visibleItemCount;

    private ArrayList<ChatMessage> targetMessageList = new ArrayList<>();
    /**
     * 紀錄要搜尋與跳到的訊息
     * 1=釘選訊息
     * 2=搜尋訊息
     * 3=提醒訊息
     */
    private int scrollType = 1;
    private long scrollToMsgId = -1L;
    /**
     * 最後一次搜尋訊息時間點
     */
    private long lastLoadMsgTime = 0;

    /**
     * Fills the quote bar for a quoted or edited message and returns its plain text. The text
     * comes from the "msg" key of the message JSON, with HTML stripped when parse_mode is "HTML".
     * If parsing fails, the raw message is returned instead. As a side effect, the JSON with "msg"
     * replaced by the type label is written onto quoteEditMessage, which must already hold a
     * ChatMessage.
     */
    private String handleQuoteByMsgType(int msgType, ChatMessage quoteMessage) {
        // The view is reset first so a previous quote's image, text or icon does not carry over.
        // Types not handled below end with empty text and no image.
        imagePhotoQuote.setVisibility(View.GONE);
        String text = "";
        textQuoteContent.setText(text);
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // Stays an empty object if parsing fails, so the cases below then store a JSON holding
        // only their "msg" label.
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject = jsonParser.parse(quoteMessage.getMsg()).getAsJsonObject();
            if (jsonObject.has("msg")) {
                text = jsonObject.get("msg").getAsString();
            }
            if (jsonObject.has("parse_mode")) {
                String parseMode = jsonObject.get("parse_mode").getAsString();
                if (parseMode.equals("HTML")) {
                    // The flagged overload exists only from API 24. Older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                    } else {
                        text = Html.fromHtml(text).toString();
                    }
                }
            }
        } catch (Exception ex) {
            text = quoteMessage.getMsg();
        }
        switch (msgType) {
            case 2:
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                jsonObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    // A lenient reader accepts loosely formed JSON. A missing "thumb_path", a
                    // non-object or any other failure falls into the expired-icon branch.
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject thumbObject = parser.parse(myreader).getAsJsonObject();
                    File thumbFile = new File(thumbObject.get("thumb_path").getAsString());
                    if (thumbFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        // The cache is looked up by the Base64 of the absolute path bytes, so it
                        // only hits if the bitmap was stored under the same key.
                        String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                        Bitmap imageBitmap = ImageCache.getInstance().getBitmapFromCache(imageKey);
                        GlideApp.with(this)
                                .asBitmap()
                                .load(imageBitmap)
                                .transform(new MultiTransformation<>(new CenterCrop()
                                        , new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                    }
                } catch (Exception ex) {
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                    imagePhotoQuote.setImageResource(R.drawable.expired_icon_2);
                }
                break;
            case 3:
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject voiceObject = parser.parse(myreader).getAsJsonObject();
                    long durationLong = voiceObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(durationLong));
                    jsonObject.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(durationLong));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception ex) {
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    jsonObject.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            case 6:
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                jsonObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject videoObject = parser.parse(myreader).getAsJsonObject();
                    File thumbFile = new File(videoObject.get("thumb_path").getAsString());
                    if (thumbFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String imageKey = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbFile.getAbsolutePath()).getBytes());
                        Bitmap imageBitmap = ImageCache.getInstance().getBitmapFromCache(imageKey);
                        GlideApp.with(this)
                                .asBitmap()
                                .load(imageBitmap)
                                .transform(new MultiTransformation<>(new CenterCrop()
                                        , new GlideRoundTransform(4)))
                                .into(imagePhotoQuote);
                    } else {
                        imagePhotoQuote.setBackgroundResource(R.drawable.image_background);
                        imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                    }
                } catch (Exception ex) {
                    imagePhotoQuote.setBackgroundResource(R.drawable.image_background);

                    imagePhotoQuote.setImageResource(R.drawable.video_expired_icon_2);
                }
                break;
            case 33:
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                jsonObject.addProperty("msg", getString(R.string.quote_type_sticker));
                // The image is shown only when the content is valid and the sticker file exists.
                // Otherwise it stays hidden from the reset above.
                MsgContentBean contentBean = new MsgContentBean(quoteMessage.getMsg(), quoteMessage.getMsgType(), 0);
                if (contentBean.IsValid()) {
                    File picFile = new File(GlobalData.getStickerPath(contentBean.getProductId(), contentBean.getStickerId()));
                    if (picFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(this,
                                imagePhotoQuote, picFile.getAbsolutePath());
                    }
                }

                break;
            case 7:
                textQuoteContent.setText(getString(R.string.btn_gif));
                jsonObject.addProperty("msg", getString(R.string.btn_gif));
                // Unlike the other cases, this reads getOriMsg() rather than getMsg() and is not
                // inside a try block. getOriMsg() must therefore hold a JSON object, or the
                // exception leaves this method.
                JsonObject gifTypeJson = jsonParser.parse(quoteMessage.getOriMsg()).getAsJsonObject();
                if (gifTypeJson.has("gif_key") && gifTypeJson.has("gif_url")) {
                    String imageData = gifTypeJson.get("gif_url").getAsString();
                    imagePhotoQuote.setVisibility(View.VISIBLE);

                    GlideApp.with(this)
                            .asBitmap()
                            .load(imageData)
                            .transform(new MultiTransformation<>(new CenterCrop()
                                    , new GlideRoundTransform(4)))
                            .into(imagePhotoQuote);

                }

                break;
            case 8:
                try {
                    JsonReader myreader = new JsonReader(new StringReader(quoteMessage.getMsg()));
                    myreader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject fileObject = parser.parse(myreader).getAsJsonObject();
                    textQuoteContent.setText(fileObject.get("file_name").getAsString());
                    jsonObject.addProperty("msg", fileObject.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception ex) {
                    // On failure the stored "msg" keeps the extracted text, since only the label
                    // shown here changes.
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            case 0:
                textQuoteContent.setText(text);
                break;
        }
        ((ChatMessage) quoteEditMessage).setMsg(jsonObject.toString());
        return text;
    }

    /**
     * The target is set before the menu is shown. A non-ChatMessage only opens the edit menu and
     * leaves the fields untouched.
     */
    public void onEditClick(Object v) {
        quoteEditMessage = v;
        showMenu(MenuState.EditMenu);
        if (v instanceof ChatMessage) {
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonObject jsonObject = jsonParser.parse(((ChatMessage) v).getMsg()).getAsJsonObject();
                if (jsonObject.has("msg")) {
                    textQuoteContent.setText(jsonObject.get("msg").getAsString());
                    editMessage.setText(jsonObject.get("msg").getAsString());
                    // Puts the cursor at the end so typing continues the existing text.
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception ex) {
                textQuoteContent.setText(((ChatMessage) v).getMsg());
                editMessage.setText(((ChatMessage) v).getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    private void onPinClick(ChatMessage msg) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_pin_msg, null, this);
        // Reads the contact again by id so the send uses the stored row rather than the copy held
        // in this activity.
        Contact contact1 = dbManager.getContactById(contact.getId());
        sendMessagePresenter.sendMessage(contact1, null, msg, "", 30);
    }

    /**
     * Copies a message into the safe box. Fields are read here on the calling thread and passed to
     * a worker thread. orderId is the current time in milliseconds, so later saves sort after
     * earlier ones.
     */
    private void onSafeBoxClick(ChatMessage msg) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);

        long tempId = -1;
        long localId = msg.getGlobalId();
        long serverTime = msg.getServerTime();
        int msgType = msg.getMsgType();
        String content = msg.getMsg();
        long roomId = msg.getChatRoomId();
        long orderId = System.currentTimeMillis();
        String senderAccount = msg.getOwner();

        (new Thread(() -> {
            try {
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(localId, tempId, serverTime, msgType, content, roomId, orderId,
                        senderAccount, 1, false, "", 0L);
                SafeBoxMessageBean safeBoxMessageBean = new SafeBoxMessageBean(id, localId, tempId, serverTime, msgType, content, roomId,
                        orderId, senderAccount, 1, false, "", 0L);
                // The database row is saved first so its id can be attached to the bean used by
                // the type-specific save.
                handleSafeBoxByMsgType(msgType, msg, safeBoxMessageBean); //检测是否是多媒体等类型保存
            } catch (Exception ex) {
                showErrorToast();
                ex.printStackTrace();
            }
        })).start();
    }

    /**
     * Runs on the worker thread. The success toast appears before the media copy or upload, so a
     * failure there is only logged and never reported to the user. Types other than 0, 2, 3, 6 and
     * 8 get only the row saved by the caller.
     */
    private String handleSafeBoxByMsgType(int msgType, ChatMessage chatMessage, SafeBoxMessageBean safeBoxMessageBean) {
        // Context.getDir creates the private directory if absent, so it exists before any file is
        // copied into it.
        getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (msgType) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 3:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVoice(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(chatMessage, safeBoxMessageBean, account);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                    // The status is set only after the upload call returns without throwing.
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessageBean.getId(), 100);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
        return "";
    }

    /**
     * If the pinned message's server time lies within the loaded range, it is found by matching
     * server time and selected in place. Otherwise a new window is loaded around it. The range
     * check reads the first and last items, so the adapter must not be empty. The first item with
     * an equal server time is the one selected.
     */
    @Override
    public void scrollToPinMessage(long globalId) {
        ChatMessage pinMessage = dbManager.getMessageByGlobalId(globalId, true);
        if (pinMessage == null) {
            // A deleted pin clears any highlight before the dialog is shown.
            adapter.highLightTargetMessage(false, 0);
            new AlertDialog.Builder(DefaultChatRoomActivity.this).setTitle("")
                    .setMessage(getString(R.string.pin_message_disappeared))
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            return;
        }
        if (pinMessage.getServerTime() >= ((ChatMessage) adapter.getItem(0)).getServerTime() &&
                pinMessage.getServerTime() <= ((ChatMessage) adapter.getItem(adapter.getCount() - 1)).getServerTime()) {
            for (int idx = 0; idx < adapter.getCount(); idx++) {
                if (pinMessage.getServerTime() == ((ChatMessage) adapter.getItem(idx)).getServerTime()) {
                    adapter.highLightTargetMessage(true, globalId);
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(idx);
                    break;
                }
            }
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        } else {
            int newQueryResult;

            // The window no longer starts from the newest message, so later paging must treat both
            // ends as open.
            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, globalId);
            targetMessageList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(),
                    20);
            // Fewer than 20 older rows means the start of the conversation has been reached.
            isAddOldestMessage = targetMessageList.size() < 20;
            // The target goes after the older rows and before the newer rows appended by the next
            // call.
            targetMessageList.add(pinMessage);
            newQueryResult = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(),
                    pinMessage.getTrTime(), 20, targetMessageList);
            // A full page of 20 means there may be more newer messages. Anything less means the
            // newest was reached.
            if (newQueryResult >= 20)
                isAddNewestMessage = false;
            else
                isAddNewestMessage = true;

            // Failed sends are appended only when the window reaches the newest end, where they
            // belong.
            if (isAddNewestMessage)
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            this.lastLoadMsgTime = System.currentTimeMillis();
            adapter.setContact(contact);
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            // Index of the target inside the window. For example, 20 older, the target and 5 newer
            // make 26 items, and 26 - 1 - 5 = 20. The 100 ms delay lets the list take the new data
            // before it is selected.
            mHandler.postDelayed(() -> messageList.setSelection(targetMessageList.size() - 1 - newQueryResult), 100);
            scrollToBottomBtnVisibility(mFirstVisibleMessagePosition, visibleItemCount, adapter.getCount());
        }
    }

    @Override
    public void deleteTask(final String scheduleId) {
        showProgressDialog();
        (new Thread(() -> sendMessagePresenter.deleteScheduleMessage(scheduleId))).start();
    }

    @Override
    public void onSchedulePromptClicked() {
        goToScheduleDetailPage();
    }

    /**
     * The value is looked up with getMessageById. Messages of type 400 or 401 count as not found.
     * Unlike the pin path, this always reloads a window around the target.
     */
    public void scrollToSearchMessage(long serverTime) {
        ChatMessage pinMessage = dbManager.getMessageById(serverTime);

        if (pinMessage != null && pinMessage.getMsgType() != 400
                && pinMessage.getMsgType() != 401) {
            int newQueryResult;

            isLoadDataNotFromNewest = true;
            adapter.highLightTargetMessage(true, pinMessage.getGlobalId());
            targetMessageList = dbManager.getOlderMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(), pinMessage.getTrTime(),
                    20);
            isAddOldestMessage = targetMessageList.size() < 20;
            targetMessageList.add(pinMessage);
            newQueryResult = dbManager.getNewerMessagesByServerTime(chatRoom.getId(),
                    pinMessage.getServerTime(),
                    pinMessage.getTrTime(), 20, targetMessageList);
            if (newQueryResult >= 20)
                isAddNewestMessage = false;
            else
                isAddNewestMessage = true;

            if (isAddNewestMessage)
                dbManager.getFailedMessages(chatRoom.getId(), targetMessageList);
            this.lastLoadMsgTime = System.currentTimeMillis();
            adapter.setChatMessage(targetMessageList, getSendRead(), -1, true);
            mHandler.postDelayed(() -> {
                // Selection happens only once the list holds at least that many rows.
                if (messageList.getCount() > targetMessageList.size() - 1 - newQueryResult)
                    messageList.setSelection(targetMessageList.size() - 1 - newQueryResult);
            }, 100);
            // Cleared only on success, so a failed jump leaves the pending id as it was.
            this.scrollToMsgId = -1L;
        } else {
            String scrollString = "";
            // Any scrollType other than 1, 2 or 3 shows the dialog with an empty message.
            switch (scrollType) {
                case 1:
                    scrollString = getString(R.string.pin_message_disappeared);
                    break;
                case 2:
                    scrollString = getString(R.string.search_message_disappeared);
                    break;
                case 3:
                    scrollString = getString(R.string.remind_message_disappeared);
                    break;
            }
            new AlertDialog.Builder(DefaultChatRoomActivity.this).setTitle("")
                    .setMessage(scrollString)
                    .setPositiveButton(getString(R.string.btn_ok), null).show();
            uiHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onCheckChange(int checked) {
        // The button label is the action plus the count, e.g. "Forward (3)". With zero checked,
        // the button is disabled and greyed out.
        String checkmenuString=getString((currentState==MenuState.DeleteMenu)?R.string.btn_delete:R.string.forward) + " (" + checked + ")";
        moreButton.setText(checkmenuString);
        moreButton.setEnabled(checked > 0);
        moreButton.setBackgroundResource(checked > 0 ? R.drawable.square_button_selector : R.drawable.disable_square_button_selector);
    }

    /**
     * Returns true if any of these hold: the account-wide no-read setting is 1, the contact is
     * noRead, the contact is a bot, or the contact is not a friend.
     */
    private boolean getSendRead() {
        return PreferenceUtil.getInstance().getNoRead(account) == 1 || this.contact.noRead()
                || contact.isBotAccount()
                || !this.contact.isFriend();
    }

    @Override
    protected void selectLastItem() {
        // Scrolls only when already at the last message, delayed 300 ms so new rows are laid out
        // first.
        if (isAtLastMessage())
            uiHandler.sendEmptyMessageDelayed(3, 300);
    }

    @Override
    protected void updateInputText() {
        // Saves the draft per room. Keys already in the stored JSON are kept, and only "type" and
        // "text" are overwritten. A non-empty stored value must be a JSON object, or parsing
        // throws.
        if (chatRoom != null) {
            if (!chatRoom.getInputText().isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), currentMode);
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", currentMode);
                jsonObject.addProperty("text", editMessage.getText().toString());
                dbManager.updateInputText(chatRoom.getId(), jsonObject.toString(), currentMode);
            }
        }
    }
}
