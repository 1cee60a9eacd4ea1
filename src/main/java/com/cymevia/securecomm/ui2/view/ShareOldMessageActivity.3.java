package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareOldMessageActivity extends BaseChatRoomActivity
        implements MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {


    private JsonParser jsonParser = new JsonParser();
    private Contact contact;
    private SendMessagePresenter sendMessagePresenter;
    private SecureCommDBManager dbManager;

    /**
     * Fetches a post by noteId and opens its detail screen. Status 1 builds the PostBean, 800
     * shows a "post not found" dialog, and any other status shows an error toast with that status.
     * A parse failure shows -2 and a request failure shows -1. The progress dialog is hidden on
     * every path.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId){

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject res = (JSONObject) obj;
                try {
                    int status = res.getInt("status");
                    if(status == 1){
                        JSONObject noteJsonObject = res.getJSONObject("note");
                        long postNoteId = noteJsonObject.getLong("noteId");
                        String roomId = noteJsonObject.getString("roomId");
                        long creatorId = noteJsonObject.getLong("creatorId");
                        String creatorName = noteJsonObject.getString("creatorName");
                        String payload = noteJsonObject.getString("payload");
                        int postClass = noteJsonObject.getInt("class");
                        long createTime = noteJsonObject.getLong("createTime");
                        long modifyTime = noteJsonObject.getLong("modifyTime");
                        long expireTime = noteJsonObject.getLong("expireTime");
                        // likeCount and isLiked are optional and default to 0 and false. Every
                        // other field read here is required: a missing one throws JSONException,
                        // which ends in the -2 error toast.
                        int likeCount = 0;
                        if(noteJsonObject.has("likeCount")){
                            likeCount = noteJsonObject.getInt("likeCount");
                        }
                        boolean isLike = false;
                        if(noteJsonObject.has("isLiked")){
                            isLike = noteJsonObject.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> storeFiles = new ArrayList<>();
                        // "files" is required as well. An empty array gives a post with an empty
                        // file list.
                        JSONArray filesJsonArray=noteJsonObject.getJSONArray("files");
                        if(filesJsonArray!=null && filesJsonArray.length()>0){
                            for(int i = 0; i < filesJsonArray.length(); i++){
                                JSONObject o = filesJsonArray.getJSONObject(i);
                                long fileNoteId = o.getLong("noteId");
                                String fileId = o.getString("objectId");
                                long fileCreatorId = o.getLong("creatorId");
                                String filename = o.getString("filename");
                                long fileSize = o.getLong("size");
                                long fileCreateTime = o.getLong("createTime");
                                storeFiles.add(new PostFileBean(fileNoteId, fileId, fileCreatorId, filename, fileSize, fileCreateTime));
                            }
                        }
                        // A post is the user's own when its creator id equals this account's id.
                        // Own posts get a null creator contact.
                        final boolean isOwnPost = PreferenceUtil.getInstance().getAccountId(account) == creatorId?true:false;
                        Contact creatorContact = null;
                        if(!isOwnPost){
                            creatorContact = getOrCreateContact(creatorName, creatorId);
                        }
                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(postNoteId);
                        PostBean postBean = new PostBean(postNoteId, roomId, creatorId, payload, null, postClass, createTime, modifyTime, storeFiles, creatorContact, readTime, isOwnPost, likeCount, isLike, expireTime);
                        ArrayList<PostBean> postBeanList = new ArrayList<>();
                        postBeanList.add(postBean);

                        // GlobalData gets both the single bean and a one-element list holding it,
                        // so the detail screen opened next has only this post in its list. Both
                        // are set before navigating.
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(postBeanList);
                        hideProgressDialog();
                        gotoPostDetailActivity(postNoteId,roomId);
                    }else if(status == 800){
                        hideProgressDialog();
                        // The dialog is posted to the UI thread because this callback is not
                        // assumed to run on it.
                        runOnUiThread(() -> {
                            new AlertDialog.Builder(ShareOldMessageActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .show();
                        });
                    }else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(onResponseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Looks the creator up by account name. On a miss, it inserts a contact that uses the name for
     * both name fields and asks MQTT to fetch the profile. The new row is returned at once, before
     * that profile arrives.
     */
    private Contact getOrCreateContact(String creatorName, long creatorId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
        if(contact == null){
            contact = SecureCommDBManager.getInstance(account).addContact(creatorName, creatorName, "", creatorId, false, false);
            // mqtt get user profile from api
            MqttClientManager.getInstance(account).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

    /**
     * Opens a post shared in chat. If noteId is already in mPostData, the loaded list is reused
     * with no request, and only the first match is used. Otherwise the post is fetched from the
     * server.
     */
    private void handleMsgTypeNewPost(ChatMessage chatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        long noteId = msgContentBean.getNoteId();
        boolean isPostExist = false;
        if (mPostData != null && mPostData.size() > 0) {
            for (PostBean postBean : mPostData) {
                if (postBean.getNoteId() == noteId) {
                    isPostExist = true;
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId,false);
                    break;
                }
            }
        }

        if (!isPostExist) {
            // Hidden again in every branch of the fetch callback.
            showProgressDialog();
            getNewPostDataAndGotoPostDetailActivity(noteId);
        }
    }

    /**
     * Fills the quote preview for a message and writes the quote JSON back onto quoteEditMessage.
     * Returns the "msg" field, the raw text when the message is not JSON, or "" when the JSON has
     * no "msg".
     */
    private String handleQuoteByMsgType(int msgType, ChatMessage chatMessage) {
        // Reset first so that an image or icon from a previous quote does not linger.
        imagePhotoQuote.setVisibility(View.GONE);
        textQuoteContent.setText("");
        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        JsonObject newQuoteJsonObject = new JsonObject();
        String msg = "";
        try {
            JsonElement jsonElement = jsonParser.parse(chatMessage.getMsg());
            newQuoteJsonObject = jsonElement.getAsJsonObject();
            if (newQuoteJsonObject.has("msg")) {
                msg = newQuoteJsonObject.get("msg").getAsString();
            }
        } catch (Exception ex) {
            msg = chatMessage.getMsg();
        }

        // Types not listed here leave the preview blank and write back only the parsed object.
        switch (msgType) {
            case 0: {
                textQuoteContent.setText(msg);
                break;
            }
            case 8: {
                try {
                    // The lenient reader also accepts slightly malformed JSON. A missing
                    // "file_name" or a parse error shows "expired" with the file icon.
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    textQuoteContent.setText(jsonObject.get("file_name").getAsString());
                    newQuoteJsonObject.addProperty("msg", jsonObject.get("file_name").getAsString());
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                } catch (Exception ex) {
                    textQuoteContent.setText("expired");
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
                }
                break;
            }
            case 2: {
                textQuoteContent.setText(getString(R.string.quote_type_photo));
                newQuoteJsonObject.addProperty("msg", getString(R.string.quote_type_photo));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    // The thumbnail comes from the in-memory ImageCache, keyed by the Base64 of
                    // the absolute path's bytes. It is only looked up when the file still exists;
                    // otherwise, or on any parse error, the expired icon is shown.
                    File thumbPathFile = new File(jsonObject.get("thumb_path").getAsString());
                    if (thumbPathFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbPathFile.getAbsolutePath()).getBytes());
                        Bitmap thumbBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        GlideApp.with(ShareOldMessageActivity.this)
                                .asBitmap()
                                .load(thumbBitmap)
                                .transform(new MultiTransformation(
                                        new CenterCrop(),
                                        new GlideRoundTransform(4)
                                ))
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
            }
            case 3: {
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    long voiceDuration = jsonObject.get("voice_duration").getAsLong();
                    textQuoteContent.setText(getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(voiceDuration));
                    newQuoteJsonObject.addProperty("msg", getString(R.string.remind_msg_voice) + " " + Tools.getCountDownString(voiceDuration));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(ShareOldMessageActivity.this, R.attr.drawable_src_voice_message), 0, 0, 0);
                } catch (Exception e) {
                    // Fallback without a duration when "voice_duration" is missing or unreadable.
                    textQuoteContent.setText(getString(R.string.remind_msg_voice));
                    newQuoteJsonObject.addProperty("msg", getString(R.string.remind_msg_voice));
                    textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(Tools.getResourceId(ShareOldMessageActivity.this, R.attr.drawable_src_voice_message), 0, 0, 0);
                }
                break;
            }
            case 6: {
                textQuoteContent.setText(getString(R.string.btn_video_gallery));
                newQuoteJsonObject.addProperty("msg", getString(R.string.btn_video_gallery));
                imagePhotoQuote.setVisibility(View.VISIBLE);
                try {
                    JsonReader reader = new JsonReader(new StringReader(chatMessage.getMsg()));
                    reader.setLenient(true);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                    File thumbPathFile = new File(jsonObject.get("thumb_path").getAsString());
                    if (thumbPathFile.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        String key = SecureKeyUtil.getInstance().encodeMessageToBase64(String.valueOf(thumbPathFile.getAbsolutePath()).getBytes());
                        Bitmap thumbBitmap = ImageCache.getInstance().getBitmapFromCache(key);
                        GlideApp.with(ShareOldMessageActivity.this)
                                .asBitmap()
                                .load(thumbBitmap)
                                .transform(new MultiTransformation(
                                        new CenterCrop(),
                                        new GlideRoundTransform(4)
                                ))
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
            }
            case 33: {
                textQuoteContent.setText(getString(R.string.quote_type_sticker));
                newQuoteJsonObject.addProperty("msg", getString(R.string.quote_type_sticker));
                MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType(), 0);
                // The image is shown only for a valid bean whose sticker file is on disk.
                // Otherwise the preview is text only and the image view stays hidden.
                if (msgContentBean.IsValid()) {
                    String path = GlobalData.getStickerPath(msgContentBean.getProductId(), msgContentBean.getStickerId());
                    File file = new File(path);
                    if (file.exists()) {
                        imagePhotoQuote.setBackgroundResource(android.R.color.transparent);
                        imagePhotoQuote.setVisibility(View.VISIBLE);
                        Tools.displayImageFromFilePathWithNoGlide(ShareOldMessageActivity.this,
                                imagePhotoQuote,
                                file.getAbsolutePath()
                        );
                    }
                }
                break;
            }
            case 7: {
                textQuoteContent.setText(getString(R.string.btn_gif));
                newQuoteJsonObject.addProperty("msg", getString(R.string.btn_gif));
                // Unlike the other cases, this parses getOriMsg() rather than getMsg(), and it
                // sits outside any try block, so a malformed payload throws out of this method to
                // the caller.
                JsonElement jsonElement = jsonParser.parse(chatMessage.getOriMsg());
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Without both keys the preview is text only.
                if (!jsonObject.has("gif_key") || !jsonObject.has("gif_url"))
                    break;
                String gifUrl = jsonObject.get("gif_url").getAsString();
                imagePhotoQuote.setVisibility(View.VISIBLE);
                GlideApp.with(this).asBitmap()
                        .load(gifUrl)
                        .transform(new MultiTransformation(
                                new CenterCrop(),
                                new GlideRoundTransform(4)
                        ))
                        .into(imagePhotoQuote);
                break;
            }
        }

        ((ChatMessage) quoteEditMessage).setMsg(newQuoteJsonObject.toString());

        return msg;
    }

    /**
     * Stores the message and opens the edit menu. For a ChatMessage, the quote and the input box
     * are filled from its "msg" field, or from the raw text when it is not JSON. JSON without
     * "msg" leaves both unchanged.
     */
    public void onEditClick(Object quoteEditMessage) {
        this.quoteEditMessage = quoteEditMessage;
        showMenu(MenuState.EditMenu);
        if(quoteEditMessage instanceof ChatMessage){
            textQuoteTitle.setText(R.string.edit_message);
            try {
                JsonElement jsonElement = jsonParser.parse(((ChatMessage) quoteEditMessage).getMsg());
                JsonObject newQuoteJsonObject = jsonElement.getAsJsonObject();
                if (newQuoteJsonObject.has("msg")) {
                    textQuoteContent.setText(newQuoteJsonObject.get("msg").getAsString());
                    editMessage.setText(newQuoteJsonObject.get("msg").getAsString());
                    // Cursor at the end so that typing appends to the existing text.
                    editMessage.setSelection(editMessage.getText().length());
                }
            } catch (Exception ex) {
                textQuoteContent.setText(((ChatMessage) quoteEditMessage).getMsg());
                editMessage.setText(((ChatMessage) quoteEditMessage).getMsg());
                editMessage.setSelection(editMessage.getText().length());
            }
        }
    }

    /**
     * Re-reads the contact from the database by id, so the send uses its stored state rather than
     * the copy held by this activity.
     */
    private void onPinClick(ChatMessage chatMessage) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_pin_msg, null, ShareOldMessageActivity.this);
        Contact contact = dbManager.getContactById(this.contact.getId());

        sendMessagePresenter.sendMessage(contact, null, chatMessage, "", 30);
    }

    /**
     * Copies a message into the safe box. It is blocked with a dialog when the safe box is
     * disabled. Otherwise it flags that the safe box password confirmation should be shown, then
     * saves on a new thread.
     */
    private void onSafeBoxClick(ChatMessage chatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        PreferenceUtil.getInstance().setIsNeedShowSafeBoxConfirmPasswordDialog(account, true);
        Tools.setMarketingMissionLog(12L, account);
        // Values are read on the calling thread, before the worker starts.
        long chatId = chatMessage.getGlobalId();
        long serverTime = chatMessage.getServerTime();
        int msgType = chatMessage.getMsgType();
        String msg = chatMessage.getMsg();
        long roomId = chatMessage.getChatRoomId();
        // Local device time at the click, not the server time.
        long createdTime = System.currentTimeMillis();
        String ownerName = chatMessage.getOwner();

        new Thread(() -> {
            try {
                long safeBoxId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                        chatId,
                        -1,
                        serverTime,
                        msgType,
                        msg,
                        roomId,
                        createdTime,
                        ownerName,
                        1,
                        false, "", 0);
                // The bean repeats exactly the values just saved, plus the new row id, so the
                // per-type step works on the stored record.
                handleSafeBoxByMsgType(msgType, chatMessage, new SafeBoxMessageBean(safeBoxId, chatId, -1, serverTime,
                        msgType, msg, roomId, createdTime, ownerName, 1,
                        false, "", 0));
            } catch (Exception e) {
                // Any exception from the save or the per-type step ends here.
                showErrorToast();
                e.printStackTrace();
            }


        }).start();
    }

    /**
     * Runs on the worker thread started by onSafeBoxClick. The success toast is shown before the
     * per-type work, so it appears even when a later step fails. Always returns "".
     */
    private String handleSafeBoxByMsgType(int msgType, ChatMessage chatMessage, SafeBoxMessageBean messageBean) {
        // Context.getDir creates the directory when it is missing.
        getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        showSavedSuccessfullyToast();
        switch (msgType) {
            case 2: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            case 6: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            case 8: {
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(chatMessage, messageBean, account);
                } catch (Exception ex) {
                    // File failures are only printed, not sent to Crashlytics.
                    ex.printStackTrace();
                }
                break;
            }
            // The status is set to 100 only after uploadSafeBoxFileTask returns. If the upload
            // throws, the row keeps the status it was saved with.
            case 0: {
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(messageBean.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(messageBean.getId(), 100);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            // Other types are saved as a row with no further processing.
            default:
                break;
        }
        return "";
    }

}
